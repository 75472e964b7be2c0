/*
 * Dockable window titled Memory, filled by default with a new MemoryView, which getMemoryView
 * returns by casting the content panel.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.memory.MemoryView;

public class MemoryWindow extends DockableWindow {
	public MemoryWindow(String id) {
		this(id, new MemoryView());
	}
	
	public MemoryWindow(String id, JPanel pnlContent) {
		super(id, "Memory", pnlContent);
	}
	
	public String getTabText() {
		return "Memory";
	}
	
	public MemoryView getMemoryView() {
		return (MemoryView)getContentPanel();
	}
}
