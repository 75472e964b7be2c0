/*
 * Dockable panel titled and tabbed "Registers"; the one-argument constructor wraps a new
 * RegisterView.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.register.RegisterView;

public class RegisterWindow extends DockableWindow
{
	public RegisterWindow(String id) {
		this(id, new RegisterView());
	}

	public RegisterWindow(String id, JPanel pnlContent) {
		super(id, "Registers", pnlContent);
	}

	@Override public String getTabText() {
		return "Registers";
	}
}
