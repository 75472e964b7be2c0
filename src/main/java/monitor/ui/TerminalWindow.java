/*
 * Dockable panel titled and tabbed "Terminal"; the one-argument constructor wraps a new
 * TerminalView.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.terminal.TerminalView;

public class TerminalWindow extends DockableWindow
{
	public TerminalWindow(String id) {
		this(id, new TerminalView());
	}

	public TerminalWindow(String id, JPanel pnlContent) {
		super(id, "Terminal", pnlContent);
	}

	@Override public String getTabText() {
		return "Terminal";
	}
}
