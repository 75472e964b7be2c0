/*
 * Dockable panel titled and tabbed "Watches"; the one-argument constructor wraps a new WatchView.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.watch.WatchView;

public class WatchWindow extends DockableWindow
{
	public WatchWindow(String id) {
		this(id, new WatchView());
	}

	public WatchWindow(String id, JPanel pnlContent) {
		super(id, "Watches", pnlContent);
	}

	@Override public String getTabText() {
		return "Watches";
	}
}
