/*
 * Dockable window titled Disassembly, filled by default with a new DisassemblyView;
 * getDisassemblyView casts the content panel, so it fails for any other panel type.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;

public class DisassemblyWindow extends DockableWindow {
	public DisassemblyWindow(String id) {
		this(id, new DisassemblyView());
	}
	
	public DisassemblyWindow(String id, JPanel pnlContent) {
		super(id, "Disassembly", pnlContent);
	}
	
	public DisassemblyView getDisassemblyView() {
		return (DisassemblyView)getContentPanel();
	}

	public String getTabText() {
		return "Disassembly";
	}
}
