package monitor.ui.docking;

import java.awt.Component;

import monitor.Globals;

import org.flexdock.docking.Dockable;

/**
 * Creates Dockable elements and components for dynamic docking components.
 */
public class DockableFactory implements org.flexdock.docking.DockableFactory {

    /**
     * Create a new dockable.
     * @param dockableId The dockable identifier.
     * @return Always null.
     */
    public Dockable getDockable(String dockableId) {
        // Every dockable is built by the caller and registered with its component, so the docking
        // manager never asks this factory to create one.
        return null;
    }

    /**
     * Create a new dockable component.
     * @param dockableId The dockable identifier.
     * @return The component.
     */
    public Component getDockableComponent(String dockableId) {
        // Restoring a persisted layout looks up components by dockable id, so the component
        // factory must know every id a layout may hold.
        return Globals.gUIManager.getComponentFactory().getComponent(dockableId);
    }

}
