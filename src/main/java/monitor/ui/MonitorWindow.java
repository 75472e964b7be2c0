/*
 * Builds the main application frame, with a fixed icon, an empty menu bar, and a non-floatable
 * rollover toolbar above a docking port. The frame's preferred size is at least 800 by 600, and it
 * is centered on screen. Other code fills the menu bar, toolbar and docking port after
 * construction, through the getters. Disposing the frame ends the whole process.
 */
package monitor.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;
import org.jdesktop.layout.GroupLayout;

public class MonitorWindow extends JFrame implements MainWindow
{
	private DockingPort dockingPort;
	private JToolBar toolBar;
	private String status;
	private JMenuBar menuBar;

	public DockingPort getDockingPort() {
		return dockingPort;
	}

	public JMenuBar getMainMenuBar() {
		return menuBar;
	}

	public JToolBar getMainToolBar() {
		return toolBar;
	}

	public JFrame getFrame() {
		return this;
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

    /**
     * The order matters because centering reads the current bounds, so it must follow the final
     * pack() in initLayout.
     */
    public MonitorWindow(String id)
    {
	setIconImage(new ImageIcon(MonitorWindow.class.getResource("/monitor/chip.gif")).getImage());

        initComponents();
	initLayout();
        centerOnScreen();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {

	menuBar = new javax.swing.JMenuBar();

        // The null layout is only temporary; initLayout replaces it with a GroupLayout.
        getContentPane().setLayout(null);

        // Clicking the close box on its own neither hides nor disposes the frame; only an explicit
        // dispose() closes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Altera Debug Client");
        setJMenuBar(menuBar);

        pack();
    }

	/**
	 * Exits the JVM with status 0 after releasing the frame, so each failure path in UIManager.run
	 * that disposes this frame also ends the process.
	 */
	@Override public void dispose() {
		super.dispose();
		System.exit(0);
	}

    /**
     * Centers using the packed bounds, for example a 1920x1080 screen and an 800x650 frame give x
     * = 560 and y = 215.
     */
    private void centerOnScreen() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        Rectangle thisRect = getBounds();
        thisRect.x = (screenSize.width - thisRect.width) / 2;
        thisRect.y = (screenSize.height - thisRect.height) / 2;
        setBounds(thisRect);
    }

	private void initLayout() {
		DefaultDockingPort defDockingPort = new DefaultDockingPort();
		dockingPort = defDockingPort;
		toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);

        // These become the preferred length of an expandable gap, so the packed content is at
        // least 800 wide and 600 high.
        final int w = 800;
        final int h = 600;

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
            .add(toolBar)
            .add(defDockingPort)
            .add(0, w, Short.MAX_VALUE)
        );
        // The toolbar is pinned to its preferred height, and the docking port stacked below it
        // takes the remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup()
            .add(layout.createSequentialGroup()
                .add(toolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(defDockingPort)
            )
            .add(0, h, Short.MAX_VALUE)
        );
	// Packs again so that the bounds reflect the new layout before centerOnScreen runs.
	pack();
	}

}
