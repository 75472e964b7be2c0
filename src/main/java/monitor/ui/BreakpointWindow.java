/*
 * Dockable window titled Breakpoints; the one-argument constructor fills it with a new
 * BreakpointView.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.breakpoint.BreakpointView;

public class BreakpointWindow extends DockableWindow {
	public BreakpointWindow(String id) {
		this(id, new BreakpointView());
	}
	
	public BreakpointWindow(String id, JPanel pnlContent) {
		super(id, "Breakpoints", pnlContent);
	}
	
	public String getTabText() {
		return "Breakpoints";
	}
}
