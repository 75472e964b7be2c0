/*
 * Dockable panel titled and tabbed "Trace"; the one-argument constructor wraps a new TraceView.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.trace.TraceView;

public class TraceWindow extends DockableWindow
{
	public TraceWindow(String id) {
		this(id, new TraceView());
	}

	public TraceWindow(String id, JPanel pnlContent) {
		super(id, "Trace", pnlContent);
	}

	@Override public String getTabText() {
		return "Trace";
	}
}
