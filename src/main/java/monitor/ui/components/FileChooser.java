/*
 * File chooser whose open and save dialogs start in a directory kept by Globals.gUIManager and, on
 * approval, store the directory they ended in, so each instance resumes where the last approved
 * dialog left off.
 */
package monitor.ui.components;

import java.awt.Component;

import javax.swing.JFileChooser;

import monitor.Globals;

/**
 * Modified version that is aware about the last current directory.
 *
 */

@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {
	@Override
	public int showOpenDialog( Component parent) {
		setCurrentDirectory( Globals.gUIManager.getFileChooserCurrentDirectory());
		int rv = super.showOpenDialog( parent);
		// Cancel or error leaves the shared directory unchanged.
		if (rv == APPROVE_OPTION)
			Globals.gUIManager.setFileChooserCurrentDirectory( getCurrentDirectory());
		return rv;
	}
	
	@Override
	public int showSaveDialog( Component parent) {
		setCurrentDirectory( Globals.gUIManager.getFileChooserCurrentDirectory());
		int rv = super.showSaveDialog( parent);
		if (rv == APPROVE_OPTION)
			Globals.gUIManager.setFileChooserCurrentDirectory( getCurrentDirectory());
		return rv;
	}
}
