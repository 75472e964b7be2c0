/*
 * Starts the user interface and routes actions to handler methods. init registers the main and
 * splash window constructors with a ComponentFactory and sets the Plastic 3D look and feel. It
 * then configures FlexDock floating and perspective persistence and hands control to
 * Globals.gArch's user interface for preInit. run then shows the splash, builds the main frame,
 * and sets up the registered dockables, docking layout, menus and toolbar in that order, disposing
 * the frame on the first failure. Each event id owns one shared Action, whose handlers are invoked
 * reflectively in registration order.
 */
package monitor.ui;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import monitor.Globals;
import monitor.ui.docking.DockableFactory;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.floating.policy.DefaultFloatPolicy;
import org.flexdock.docking.floating.policy.FloatPolicyManager;
import org.flexdock.perspective.Perspective;
import org.flexdock.perspective.PerspectiveFactory;
import org.flexdock.perspective.PerspectiveManager;

public class UIManager
{
	/**
	 * These two keys register and later look up the windows in compFactory.
	 */
	public static final String COMP_MAIN_WINDOW = "debug_client_main_window";
	public static final String COMP_SPLASH_WINDOW = "debug_client_splash_window";
	private ComponentFactory compFactory;
	private Cursor waitCursor;
	private Vector<DockableWindow> dockableWindows;
	private MainWindow mainWndI;
	/**
	 * Holds one entry per event id, created lazily by getEventInfo and matched by the id's
	 * equals/hashCode.
	 */
	private Map<Object, EventIdInfo> eventMap;

	public ComponentFactory getComponentFactory() {
		return compFactory;
	}

	public MainWindow getMainWindow() {
		return mainWndI;
	}

	/**
	 * Returns null when no directory has been stored yet.
	 */
	public File getFileChooserCurrentDirectory() {
		String dir = Globals.gArch.getUserInterface().getPersistentProperty(PROPERTY_FILE_CHOOSER_DIRECTORY);
		return dir != null ? new File(dir) : null;
	}

	/**
	 * Stores the canonical path; if that fails with IOException, the previously stored value is
	 * kept. A null argument throws NullPointerException.
	 */
	public void setFileChooserCurrentDirectory(File fileChooserCurDir) {
		try {
			Globals.gArch.getUserInterface().addPersistentProperty(PROPERTY_FILE_CHOOSER_DIRECTORY, fileChooserCurDir.getCanonicalPath());
		}
		catch (IOException ioe) {
		}
	}

	public Cursor getWaitCursor() {
		return waitCursor;
	}

	/**
	 * Must run before run, registerDockable and the event methods, which use the fields created
	 * here. Returns false after an error dialog if the look and feel fails, or when preInit
	 * refuses. Missing constructors throw instead.
	 */
	public boolean init(String[] args) {
		compFactory = new ComponentFactory();
		try {
			compFactory.registerComponent(COMP_MAIN_WINDOW, MonitorWindow.class.getConstructor(new Class[] {String.class}));
			compFactory.registerComponent(COMP_SPLASH_WINDOW, SplashWindow.class.getConstructor(new Class[] {String.class, String.class}), "Starting the Altera Debug Client...");
  	}
		catch (NoSuchMethodException e) {
			throw new RuntimeException("Error registering default components.", e);
		}

		try {
			javax.swing.UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Error setting look & feel (" + e + ")", "", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		CustomLayoutStyle.register();
		initDocking();

		// These are created before preInit receives this manager, so preInit can already register
		// dockables and event handlers.
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		dockableWindows = new Vector<DockableWindow>();
		eventMap = new HashMap<Object, EventIdInfo>();

		if (!Globals.gArch.getUserInterface().preInit(args, this)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false at the first failing step; the splash is disposed only on success.
	 */
	public boolean run() {
		JWindow splashWnd = (JWindow)compFactory.getComponent(COMP_SPLASH_WINDOW);
		if (splashWnd != null) {
			splashWnd.setVisible(true);
		}

		JFrame mainFrame = (JFrame)compFactory.getComponent(COMP_MAIN_WINDOW);
		mainWndI = (MainWindow)mainFrame;

		// Let the user interface do initialization
		if (!Globals.gArch.getUserInterface().init(mainFrame)) {
			// With the registered MonitorWindow, dispose() also exits the process.
			mainFrame.dispose();
			return false;
		}

		// Runs before initDockingLayout so that every registered window has its docking set up
		// before the layout is applied.
		initDockables();

		if (!Globals.gArch.getUserInterface().initDockingLayout(mainWndI.getDockingPort())) {
			mainFrame.dispose();
			return false;
		}

		if (!Globals.gArch.getUserInterface().buildMenus(new MenuBuilder(mainWndI.getMainMenuBar()))) {
			mainFrame.dispose();
			return false;
		}
		if (!Globals.gArch.getUserInterface().buildToolBar(new ToolBarBuilder(mainWndI.getMainToolBar()))) {
			mainFrame.dispose();
			return false;
		}

		mainFrame.setVisible(true);

		// Dispose of the splash window.
		if (splashWnd != null) {
			splashWnd.dispose();
		}
		return true;
	}

	public void registerDockable(DockableWindow dockableWnd) {
		DockingManager.getDockable(dockableWnd.getPersistentId());
		// Duplicates are kept, and only windows added before run are initialized by initDockables.
		dockableWindows.add(dockableWnd);
	}

	public List<DockableWindow> getRegisteredDockableWindows() {
		// Read-only view of the live list, so later registrations show through it.
		return Collections.unmodifiableList(dockableWindows);
	}

	public Dockable getDockable(String id) {
		return DockingManager.getDockable(compFactory.getComponent(id));
	}

	/**
	 * Creates the entry on first use, so an action can be bound to menus or buttons before any
	 * handler is registered.
	 */
	public Action getEventAction(Object eventId) {
		return getEventInfo(eventId).action;
	}

	public void registerEventHandler(final Object eventId, Object instance, String methodName) throws NoSuchMethodException {
		EventIdInfo eventInfo = getEventInfo(eventId);
		// The method must be public, named methodName, and take (Object, ActionEvent), or
		// NoSuchMethodException is thrown. Registering the same handler twice makes it run twice.
		eventInfo.eventHandlers.add(new EventHandler(instance, instance.getClass().getMethod(methodName, new Class[] {Object.class, ActionEvent.class})));
	}

	/**
	 * Walks up from comp's parent and does not test comp itself; returns null when no ancestor is
	 * a DockableWindow.
	 */
	public static DockableWindow getDockableWindow(Component comp) {
		Component parent = comp.getParent();
		while (parent != null && !(parent instanceof DockableWindow)) {
			parent = parent.getParent();
		}
		return (DockableWindow)parent;
	}

    private void initDocking() {
        DockingManager.setFloatingEnabled(true);
        FloatPolicyManager.getInstance().addPolicy(DefaultFloatPolicy.getInstance());
        DockingManager.setDockableFactory(new DockableFactory());
        DockingManager.setDefaultPersistenceKey(DOCKING_PERSISTENCE_KEY);
        DockingManager.setAutoPersist(true);

        PerspectiveManager pm = PerspectiveManager.getInstance();
        PerspectiveManager.setRestoreFloatingOnLoad(true);
        // Supplies perspectives on demand, each named by its persistent id and given an initial
        // sequence.
        PerspectiveManager.setFactory(new PerspectiveFactory() {
            public Perspective getPerspective(String persistentId) {
                Perspective p = new Perspective(persistentId, persistentId);
                p.getInitialSequence(true);
                return p;
            }
        });
        
        pm.loadPerspective(CURRENT_PERSPECTIVE_NAME, true);
    }

	private void initDockables() {
		Iterator<DockableWindow> dockableWndIter = dockableWindows.iterator();
		while (dockableWndIter.hasNext()) {
			DockableWindow dockableWnd = dockableWndIter.next();
			// Each window gets its own new check-box menu item, labelled with its title.
			JCheckBoxMenuItem wndMenuItem = new JCheckBoxMenuItem(dockableWnd.getTitle());
			dockableWnd.initDocking(wndMenuItem);
		}
	}

	private EventIdInfo getEventInfo(final Object eventId) {
		EventIdInfo eventInfo = eventMap.get(eventId);
		if (eventInfo == null) {
			Action action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					handleEvent(eventId, e);
				}};
			eventInfo = new EventIdInfo(action);
			eventMap.put(eventId, eventInfo);
		}
		return eventInfo;
	}

	/**
	 * Calls each handler with the event id and event. The first exception, including one thrown
	 * inside a handler, is rethrown as a RuntimeException and skips the remaining handlers.
	 */
	private void handleEvent(final Object eventId, ActionEvent event) {
		final EventIdInfo eventInfo = eventMap.get(eventId);
		if (eventInfo != null) {
			Iterator<EventHandler> eventHandlerIter = eventInfo.eventHandlers.iterator();
			while (eventHandlerIter.hasNext()) {
				EventHandler eventHandler =  eventHandlerIter.next();
				try {
					eventHandler.method.invoke(eventHandler.instance, new Object[] {eventId, event});
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Pairs a receiver object with the reflected handler method to call on it.
	 */
	private static class EventHandler
	{
		public final Object instance;
		public final Method method;

		public EventHandler(Object instance, Method method) {
			this.instance = instance;
			this.method = method;
		}
	}

	/**
	 * The per-event-id record, holding the one shared Action and its ordered handler list.
	 */
	private static class EventIdInfo
	{
		public final List<EventHandler> eventHandlers;
		public final Action action;

		public EventIdInfo(Action action) {
			eventHandlers = new Vector<EventHandler>(1);
			this.action = action;
		}
	}

	/**
	 * These are the persistence key, the perspective name, and the persistent-property key used
	 * for the file chooser directory.
	 */
	private static final String DOCKING_PERSISTENCE_KEY = "altera-nios-monitor";
	private static final String CURRENT_PERSPECTIVE_NAME = "monitor";
	private static final String PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";
}
