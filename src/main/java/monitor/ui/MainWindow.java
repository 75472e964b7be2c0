package monitor.ui;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;

/**
 * The main application window: its frame, menu bar, toolbar and the docking port that the
 * dockable windows attach to.
 */
public interface MainWindow
{
	public DockingPort getDockingPort();

	public JMenuBar getMainMenuBar();

	public JToolBar getMainToolBar();

	/**
	 * SystemConfigDlg centres on the bounds of its parent Frame, so that parent must be non-null.
	 */
	public JFrame getFrame();

	public void setTitleText(String title);

	// The wait cursor is swapped in around long operations.
	public Cursor getCursor();

	public void setCursor(Cursor cursor);
}
