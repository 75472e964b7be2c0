package monitor.ui.docking;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingStub;
import org.flexdock.docking.event.DockingEvent;
import org.flexdock.docking.event.DockingListener;
import org.flexdock.util.DockingUtility;
import org.jdesktop.layout.GroupLayout;

/**
 * The abstract base from which all dockable windows should extend. Provides the basic trimmings needed to turn a
 * generic JPanel into a dockable window.
 */
public abstract class DockableWindow extends JPanel implements DockingStub, DockingListener, FocusListener {

    /* The title bar of the window. */
    private TitleBar titleBar;

    /* Window content panel. */
    protected JPanel pnlContent;

    /* Menu item for this window. */
    private JCheckBoxMenuItem wndMenuItem;

    /* Identifier this dockable. */
    protected final String id;

    /**
     * Basic constructor. Creates this window, including the titles bar and content space.
     * @param id The ID of this dockable window.
     * @param title The initial title for this window.
     * @param pnlContent The panel around which this window should be wrapped.
     */
    public DockableWindow(String id, String title, JPanel pnlContent) {
        this.id = id;

        // Inject content panel and custom-drawn elements.
        this.pnlContent = pnlContent;
        // Runs before the layout is built, so its null layout is replaced by the GroupLayout set
        // below.
        initComponents();
        titleBar = new TitleBar(title);
        titleBar.getMinimizeButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                minimizeActionPerformed(e);
            }
        });
        titleBar.getCloseButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeActionPerformed(e);
            }
        });

        // Arrange components.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The title bar and content both stretch to the full width, and only the content grows
        // vertically while the title bar keeps its preferred height.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                .add(titleBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(GroupLayout.TRAILING, pnlContent, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(titleBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(pnlContent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // Register for focus events for content panel.
        this.addFocusListener(this);
    }

    /**
     * Returns the drag source for this window.
     * @return The drag source.
     */
    public Component getDragSource() {
        // The title bar is the only drag handle, so dragging from the content never starts a dock
        // move.
        return titleBar;
    }

    /**
     * Returns the window menu item for this window.
     * @return The window menu item.
     */
    public JCheckBoxMenuItem getMenuItem() {
        return wndMenuItem;
    }

    /**
     * Returns the frame drag source for this window.
     * @return The frame drag source.
     */
    public Component getFrameDragSource() {
        return titleBar;
    }

    /**
     * Returns the title of this dockable window.
     * @return The title of this dockable window.
     */
    public String getTitle() {
        return titleBar.getTitle();
    }

    /**
     * Sets the title of this dockable window.
     * @param title The title to set.
     */
    public void setTitle(String title) {
        titleBar.setTitle(title);
    }

    /**
     * Returns the content panel contained in this dockable window.
     * @return The content panel.
     */
    public JPanel getContentPanel() {
        return pnlContent;
    }

    /**
     * Implementation of FocusListener.focusLost().
     * @param e The focus event.
     */
    public void focusLost(FocusEvent e) {

    }

    /**
     * Implementation of FocusListener.focusGained().
     * @param e The focus event.
     */
    public void focusGained(FocusEvent e) {
        // Focus landing on the outer frame is passed to the content panel, so keyboard input
        // reaches the content rather than the wrapper.
        pnlContent.requestFocusInWindow();
    }

    /**
     * Initializes docking for the window by storing its menu item and registering for its actions.
     * @param wndMenuItem The menu item for the window.
     */
    public void initDocking(JCheckBoxMenuItem wndMenuItem) {
        // Store the window menu item.
        this.wndMenuItem = wndMenuItem;
        // Listeners are added on every call, so calling this twice with the same item would open
        // or close the window twice per click.
        this.wndMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                wndMenuItemActionPerformed(e);
            }
        });

        // Check whether the window is open or not.
        Dockable dockableThis = DockingManager.getDockable(this);
        // A minimized window counts as open, so its menu item stays checked.
        if (DockingManager.isDocked(dockableThis) || DockingUtility.isMinimized(dockableThis)) {
            this.wndMenuItem.setSelected(true);
        } else {
            this.wndMenuItem.setSelected(false);
        }

        // Make sure the minimize button reflects the current minimized state.
        titleBar.setMinimized(DockingUtility.isMinimized(dockableThis));

        // Register for docking events.
        dockableThis.addDockingListener(this);
    }

    /**
     * Closes the window.
     */
    public void close() {
        Dockable dockableThis = DockingManager.getDockable(this);
        DockingManager.close(dockableThis);
        // The menu item is null until initDocking has run, so close and display work before
        // docking is set up.
        if (wndMenuItem != null) {
            wndMenuItem.setSelected(false);
        }
    }

    /**
     * Opens the window.
     */
    public void display() {
        Dockable dockableThis = DockingManager.getDockable(this);
        DockingManager.display(dockableThis);
        if (wndMenuItem != null) {
            wndMenuItem.setSelected(true);
        }
    }

    /**
     * Toggles the window's minimize mode.
     */
    public void toggleMinimize() {
        Dockable dockableThis = DockingManager.getDockable(this);
        // The manager's state is queried each time rather than cached, so the button icon follows
        // the real state even if it was changed elsewhere.
        if (DockingUtility.isMinimized(dockableThis)) {
            DockingManager.setMinimized(dockableThis, false);
            titleBar.setMinimized(false);
        } else {
            DockingManager.setMinimized(dockableThis, true);
            titleBar.setMinimized(true);
        }
    }

    /**
     * Implementation of getPersistentId().
     * @return This dockable window's ID.
     */
    public String getPersistentId() {
        return id;
    }

    /**
     * Implementation of dockingCanceled().
     * @param evt The docking event.
     */
    public void dockingCanceled(DockingEvent evt) {

    }

    /**
     * Implementation of dockingComplete().
     * @param evt The docking event.
     */
    public void dockingComplete(DockingEvent evt) {
        // Assumes initDocking has already stored a menu item; before that, this throws on null.
        wndMenuItem.setSelected(true);
        titleBar.setMinimizeVisible(true);
    }

    /**
     * Implementation of dragStarted().
     * @param evt The docking event.
     */
    public void dragStarted(DockingEvent evt) {

    }

    /**
     * Implementation of dropStarted().
     * @param evt The docking event.
     */
    public void dropStarted(DockingEvent evt) {

    }

    /**
     * Implementation of undockingComplete().
     * @param evt The docking event.
     */
    public void undockingComplete(DockingEvent evt) {
        // Deferred so the floating check runs after the docking manager has finished placing the
        // window.
        SwingUtilities.invokeLater(new Thread(new PostUndockingThread(this)));
    }

    /**
     * Implementation of undockingStarted().
     * @param evt The docking event.
     */
    public void undockingStarted(DockingEvent evt) {

    }

    private void wndMenuItemActionPerformed(ActionEvent e) {
        Dockable dockableThis = DockingManager.getDockable(this);
        // The item's checked state has already flipped when this runs, so the new state decides
        // whether to open or close.
        if (wndMenuItem.isSelected()) {
            DockingManager.display(dockableThis);
        } else {
            DockingManager.close(dockableThis);
        }
    }

    private void minimizeActionPerformed(ActionEvent e) {
        toggleMinimize();
    }

    private void closeActionPerformed(ActionEvent e) {
        close();
    }

    private void initComponents() {
        setLayout(null);
        setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    }

    /*
     * Hides the minimize button when the window ends up floating after undocking.
     */
    private static class PostUndockingThread implements Runnable {

        private DockableWindow wnd;

        public PostUndockingThread(DockableWindow wnd) {
            this.wnd = wnd;
        }

        public void run() {
            // A floating window has its minimize button hidden, and any other placement shows it
            // again.
            if (DockingUtility.isFloating(DockingManager.getDockable(wnd))) {
                wnd.titleBar.setMinimizeVisible(false);
            } else {
                wnd.titleBar.setMinimizeVisible(true);
            }
        }

    }

}
