package monitor.architecture.generic.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.FileExtensionFilter;
import monitor.ui.AboutDialog;
import monitor.ui.MainWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.MessageWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingPort;

/**
 * Manages the user interface common to all architectures.
 */
public abstract class UserInterface implements SessionListener, StatusListener, DebugEventListener {

	/*
	 * Basic data members.
	 */
	protected File persistentPropertiesFile;
	private Properties persistentProperties;
	protected Architecture arch = null;
	protected UIManager uiManager;
	protected JFrame mainFrame = null;
	protected String configFileName;
	protected FileChooser configFileChooser;
	protected boolean isCompilingLoading;
	private boolean isStartingSession;
	protected boolean isSingleStep;
	protected boolean isContinue;
	private Map<Object, String> stringMap;
	private Map<String, Object> properties;
	protected InstructionDisplayManager instructionDisplayManager;
	
	/*
	 * Constants.
	 */
	public static final String PROPERTY_SHOW_DEBUG_WINDOW = "show_debug_window";
	public static final String COMP_DEBUG_MSGS_NAME = "debug_msgs";
	
	/**
	 * Creates the user interface for an architecture.
	 * 
	 * @param arch The architecture being used.
	 */
	public UserInterface(Architecture arch) {
		
		// Store the architecture and create the property and string tables.
		this.arch = arch;
		this.properties = new HashMap<>();
		this.stringMap = new HashMap<>();
		this.persistentProperties = new Properties();
		this.isCompilingLoading = false;
		this.setProperty(PROPERTY_SHOW_DEBUG_WINDOW, false);
		
		// Listen for session events.
		arch.addSessionListener(this);
	}
	
	/**
	 * Retrieves the architecture being used.
	 * 
	 * @return The architecture being used.
	 */
	public Architecture getArchitecture() { return arch; }
	
	/**
	 * Cleanup any resources before exiting.
	 */
	public abstract void cleanup();
	
	/**
	 * Perform initialization that doesn't need the main frame created.
	 * 
	 * @param args The command line arguments.
	 * @param uiManager The UI manager.
	 * @return True if initialization completed successfully, false if not.
	 */
	public boolean preInit(String[] args, UIManager uiManager) {
		
		// Store the UI manager.
		this.uiManager = uiManager;
		
		// Process the arguments.
		for (int i = 0; i < args.length; i++)
			if (args[i].equalsIgnoreCase("-debug"))
				this.setProperty(PROPERTY_SHOW_DEBUG_WINDOW, true);
		
		// Initialize this user interface.
		return initPersistentProperties() && initStringTable() && registerComponents() && registerLoggerInterfaces();
	}
	
	/**
	 * Initialize this architecture's UI.
	 * 
	 * @param mainFrame The frame that contains all other UI components.
	 * @return True if initialization completed successfully, false if not.
	 */
	public boolean init(JFrame mainFrame) {
		
		// Store references.
		this.mainFrame = mainFrame;
		
		// Set the main title text.
		this.updateMainTitle();
		
		// Add a window listener to handle a window closing event.
		mainFrame.addWindowListener(new WindowAdapter() {
		    // cleanup runs only when handleExitEvent disposed the frame, so a cancelled exit
		    // keeps the resources in place.
		    public void windowClosing(WindowEvent e) {
		    	handleExitEvent(EVENT_EXIT, null);
		    	if (!mainFrame.isDisplayable())
		    		cleanup();
		    }
		});
		
		// Create the single instruction display manager.
		this.instructionDisplayManager = createInstructionDisplayManager();
		
		// Initialize UI elements.
		return registerDockableWindows() && registerEventHandlers() && initEventActions();
	}
	
	/**
	 * Build the menus.
	 * 
	 * @param menuBuilder A menu builder.
	 * @return True if the menus were built successfully, false if not.
	 */
	public boolean buildMenus(MenuBuilder menuBuilder) { return buildAppMenus(menuBuilder) && buildWindowsMenu(menuBuilder) && buildHelpMenu(menuBuilder); }
	
	/**
	 * Build the toolbar.
	 * 
	 * @param toolBarBuilder A toolbar builder.
	 * @return True if the toolbar was built successfully, false if not.
	 */
	public boolean buildToolBar(ToolBarBuilder toolBarBuilder) { return buildActionsToolBar(toolBarBuilder); }
	
	/**
	 * Initialize the docking layout that will be used. By default does nothing, but subclasses can override this method.
	 * 
	 * @param dockingPort Primary docking port.
	 * @return True if initialization succeeded, false if not.
	 */
	public boolean initDockingLayout(DockingPort dockingPort) { return true; }
	
	/**
	 * Sets a property.
	 * 
	 * @param name Property name.
	 * @param value Property value.
	 */
	public void setProperty(String name, Object value) { properties.put(name, value); }
	
	/**
	 * Returns the value of a property.
	 * 
	 * @param name Property name.
	 * @return Property value.
	 */
	public Object getProperty(String name) { return properties.get(name); }
	
	/**
	 * Sets a string to a string ID in the string table.
	 * 
	 * @param id String ID.
	 * @param str String value.
	 */
	public void setString(Object id, String str) { stringMap.put(id, str); }
	
	/**
	 * Returns string value of a string ID in the string table.
	 * 
	 * @param id String ID.
	 * @return String value.
	 */
	public String getString(Object id) { return stringMap.get(id); }
	
	/**
	 * Returns  whether a compilation or loading operation is in progress.
	 * 
	 * @return Whether a compilation or loading operation is in progress.
	 */
	public boolean isCompilingLoading() { return isCompilingLoading; }
	
	/**
	 * Get the number of spaces a tab is worth.
	 * 
	 * @return The number of spaces a tab is worth.
	 */
	public int getTabSize() { return 4; }
	
	/**
	 * Retrieves the architecture-dependent instruction display dockable window.
	 * 
	 * @return The architecture-dependent instruction display dockable window.
	 */
	public abstract InstructionDisplay getInstructionDisplay();
	
	/**
	 * Retrieves the architecture-dependent memory display dockable window.
	 * 
	 * @return The architecture-dependent memory display dockable window.
	 */
	public abstract MemoryDisplay getMemoryDisplay();
	
	/**
	 * Handles an Exit event.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 */
	public void handleExitEvent(Object eventId, ActionEvent event) {
		
		// Event IDs are compared by identity, so only the exact constant objects declared at the
		// bottom of this class match; an equal but different object is ignored.
		if (eventId == EVENT_EXIT) {
			
			// If the configuration has changed, query if the user wants to save it.
			if (arch.hasConfigChanged())
				switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT), getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE), JOptionPane.YES_NO_CANCEL_OPTION)) {

				// If the user chooses to save the configuration, do so.
				case JOptionPane.YES_OPTION:
					// A failed or cancelled save here stops the exit, so unsaved changes are
					// kept. Choosing No, or closing the dialog, falls through to exit.
					if (!this.handleConfigSaveEvent(eventId, event))
						return;
					break;
					
				// If the user chooses to not exit, return without exiting.
				case JOptionPane.CANCEL_OPTION:
					// Cancel also keeps the application running.
					return;
				}
			
			// End any active debugging session.
			if (arch.getDebugger() != null && arch.getDebugger().isInSession())
				arch.endSession();
			
			// Store persistent properties.
			this.storePersistentProperties();
			
			// Dispose the main window.
			mainFrame.dispose();	
		}
	}
	
	/**
	 * Handles the About event.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 */
	public void handleAboutEvent(Object eventId, ActionEvent event) {
		
		if (eventId == EVENT_ABOUT)
			new AboutDialog(mainFrame, true).setVisible(true);
	}

	/**
	 * Handles configuration events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 */
	public void handleConfigEvent(Object eventId, ActionEvent event) {
		
		// Perform the appropriate configuration event action.
		if (eventId == EVENT_CONFIG_NEW) {
			
			// If the configuration has changed, query if the user wants to save it.
			if (arch.hasConfigChanged())
				switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), getString(STR_CONFIG_CHANGED_ASK_BEFORE_NEW_CONFIG), getString(STR_CONFIG_CHANGED_ASK_BEFORE_NEW_CONFIG_TITLE), JOptionPane.YES_NO_CANCEL_OPTION)) {

				// If the user chooses to save the configuration, do so.
				case JOptionPane.YES_OPTION:
					// A failed or cancelled save keeps the current configuration.
					if (!this.handleConfigSaveEvent(EVENT_CONFIG_SAVE, event))
						return;
					break;
					
				// If the user chooses to keep the current configuration, return without a new one.
				case JOptionPane.CANCEL_OPTION:
					return;
				}
			
			arch.newConfig();
			arch.clearSession();
			configFileName = null;
		}
		else if (eventId == EVENT_CONFIG_LOAD) {
			if (this.handleConfigLoadEvent(eventId, event))
				arch.clearSession();
		}
		else if (eventId == EVENT_CONFIG_SAVE)
			this.handleConfigSaveEvent(eventId, event);
		else if (eventId == EVENT_CONFIG_SAVE_AS)
			this.handleConfigSaveAsEvent(eventId, event);
		
		// Perform common event handling routines.
		this.postEventUpdateUI(eventId, event);
	}
	
	/**
	 * Handles configuration load events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if a new configuration was loaded, false if not.
	 */
	protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event) {
		
		if (eventId == EVENT_CONFIG_LOAD) {

			// Get the main window interface.
			MainWindow mainWndI = uiManager.getMainWindow();
			JFrame mainFrame = mainWndI.getFrame();
			
			// If the configuration has changed, query if the user wants to save it.
			if (arch.hasConfigChanged())
				switch (JOptionPane.showConfirmDialog(mainFrame, getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG), getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE), JOptionPane.YES_NO_CANCEL_OPTION)) {

				// If the user chooses to save the configuration, do so.
				case JOptionPane.YES_OPTION:
					// The load proceeds only if the save succeeded; handleConfigEvent refreshes
					// the UI afterwards.
					if (!this.handleConfigSaveEvent(EVENT_CONFIG_SAVE, event))
						return false;
					break;
					
				// If the user chooses to not load a configuration, return without loading a configuration.
				case JOptionPane.CANCEL_OPTION:
					// Closing the dialog returns CLOSED_OPTION, which matches neither case, so it
					// behaves like No and the load continues.
					return false;
				}
			
			// Show the open file dialog for the configuration file.
			FileChooser fileChooser = getConfigFileChooser();
			if (fileChooser.showOpenDialog(mainFrame) == FileChooser.APPROVE_OPTION) {
		        
				// Start from a fresh configuration.
				arch.newConfig();
				configFileName = null;
		        
				// Get the canonical file path.
		        String fileName;
		        try { fileName = fileChooser.getSelectedFile().getCanonicalPath(); }
		        catch (IOException e) {
		        	JOptionPane.showMessageDialog(mainFrame, "Could not resolve configuration file path. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Load configuration", JOptionPane.ERROR_MESSAGE);
		        	return false;
		        }
		        
		        // If the selected file can't be used, check its extensions to see if a valid file can be found with an extension.
		        File file = new File(fileName);
		        // This lets the user type a name without its extension: for "cfg" with extensions
		        // {"xml"} the file cfg.xml is tried. The first existing match in filter order
		        // wins; if none exists the original name is passed to loadConfig, which reports
		        // the error.
		        if (!file.exists() || !file.isFile()) {
		        	FileFilter fileFilter = fileChooser.getFileFilter();
		        	if (fileFilter instanceof FileExtensionFilter) {
			        	String[] fileExts = ((FileExtensionFilter) fileFilter).getFileExtensions();
			        	for (int i = 0; i < fileExts.length; i++) {
			        		String newFilePath = fileName + '.' + fileExts[i];
			        		File newFile = new File(newFilePath);
			        		if (newFile.exists() && newFile.isFile()) {
			        			fileName = newFilePath;
			        			fileChooser.setSelectedFile(newFile);
			        			break;
			        		}
			        	}
		        	}
		        }
		        
		        // Attempt to load the configuration, keeping track of the old cursor.
		        Cursor cursor = mainWndI.getCursor();
		        mainWndI.setCursor(uiManager.getWaitCursor());
		        // The finally block restores the cursor on both the success and the error path.
		        try { arch.loadConfig(fileName); }
		        catch (Exception e) {
		        	JOptionPane.showMessageDialog(mainFrame, "Error loading configuration file. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Load configuration", JOptionPane.ERROR_MESSAGE);
		        	return false;
		        }
		        finally { mainWndI.setCursor(cursor); }
		        
		        // Update the configuration filename.
		        configFileName = fileName;
		        
		        // A new configuration was successfully loaded.
		        return true;
			}
		}
		
		// A new configuration was not loaded.
		return false;
	}
	
	/**
	 * Handles configuration save events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if the configuration was saved, false if not.
	 */
	protected boolean handleConfigSaveEvent(Object eventId, ActionEvent event) {
		
		// EVENT_EXIT is accepted so the exit prompt can reuse this save path; with no file name
		// yet it falls through to Save As, which accepts EVENT_EXIT too.
		if (eventId == EVENT_CONFIG_SAVE || eventId == EVENT_EXIT) {
				
			// If the configuration filename is not defined, defer processing to the handler for Save As events.
			if (configFileName == null)
				return this.handleConfigSaveAsEvent(eventId, event);
			
			// Attempt to save the configuration, keeping track of the old cursor.
	        MainWindow mainWndI = uiManager.getMainWindow();
			Cursor cursor = mainWndI.getCursor();
	        mainWndI.setCursor(uiManager.getWaitCursor());
	        try { arch.saveConfig(configFileName); }
	        catch (Exception e) {
	        	JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), "Error saving configuration file. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);
	        	return false;
	        }
	        finally { mainWndI.setCursor(cursor); }
	        
	        // The configuration was successfully saved.
	        return true;
		}
		
		// The configuration was not saved.
		return false;
	}
	
	/**
	 * Handles configuration save as events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if the configuration was saved, false if not.
	 */
	protected boolean handleConfigSaveAsEvent(Object eventId, ActionEvent event) {
		
		// Both EVENT_CONFIG_SAVE and EVENT_EXIT are accepted because handleConfigSaveEvent
		// forwards its own event ID here when no file name has been set.
		if (eventId == EVENT_CONFIG_SAVE_AS || eventId == EVENT_CONFIG_SAVE || eventId == EVENT_EXIT) {
				
			// Get the main window interface.
			MainWindow mainWndI = uiManager.getMainWindow();
			JFrame mainFrame = mainWndI.getFrame();

			// Show the save file dialog for the configuration file.
			FileChooser fileChooser = getConfigFileChooser();
			if (fileChooser.showSaveDialog(mainFrame) == FileChooser.APPROVE_OPTION) {
		        
				// Get the canonical file path.
		        String fileName;
		        try { fileName = fileChooser.getSelectedFile().getCanonicalPath(); }
		        catch (IOException e) {
		        	JOptionPane.showMessageDialog(mainFrame, "Could not resolve configuration file path. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);
		        	return false;
		        }
		        
		        // If the file path has no extension, add one to it.
		        int lastSep = fileName.lastIndexOf(File.separatorChar);
		        int lastDot = fileName.lastIndexOf('.');
		        if (lastDot < lastSep) {
		        	FileFilter fileFilter = fileChooser.getFileFilter();
		        	if (fileFilter instanceof FileExtensionFilter)
		        		fileName += '.' + ((FileExtensionFilter) fileFilter).getFileExtensions()[0];
		        }
	        
		        // Attempt to save the configuration, keeping track of the old cursor.
		        Cursor cursor = mainWndI.getCursor();
		        mainWndI.setCursor(uiManager.getWaitCursor());
		        try { arch.saveConfig(fileName); }
		        catch (Exception e) {
		        	JOptionPane.showMessageDialog(mainFrame, "Error saving configuration file. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);
		        	return false;
		        }
		        finally { mainWndI.setCursor(cursor); }
		        
		        // Update the configuration filename.
		        configFileName = fileName;
		        
		        // The configuration was successfully saved.
		        return true;
			}
		}
		
		// The configuration was not saved.
		return false;
	}
	
	/**
	 * Handles program events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 */
	public void handleProgEvent(Object eventId, ActionEvent event) {
		
		// Compile and load run on a background thread; the flags are captured as finals so the
		// anonymous thread can read them.
		if (eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_LOAD || eventId == EVENT_PROG_COMPILE_LOAD) {
			
			final boolean compile = eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_COMPILE_LOAD;
			final boolean load = eventId == EVENT_PROG_LOAD || eventId == EVENT_PROG_COMPILE_LOAD;
			
			// If the event will cause a compile or load operation, but there is already an active debugging session,
			// query if the user wants to end the current session before compiling or loading.
			if (load && arch.getDebugger() != null && arch.getDebugger().isInSession())
				switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG), getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE), JOptionPane.YES_NO_OPTION)) {

				// If the user chooses to end the current session, do so.
				case JOptionPane.YES_OPTION:
					// End-session is called directly here, not through handleDbgEvent, so the UI
					// is updated only later by onCompileLoadStart.
					if (!this.handleDbgEndSessionEvent(EVENT_DBG_END_SESSION, null))
						return;
					break;
					
				// If the user chooses to not end the current debugging session, return without compiling or loading.
				case JOptionPane.NO_OPTION:
					// Closing the dialog matches neither case and proceeds with the compile or
					// load as if Yes had been skipped, leaving the session running.
					return;
				}
			
	        // Indicate that a compilation and/or loading operation has started and update the UI.
	        this.onCompileLoadStart(eventId, event);
	        
			// Create a new thread to perform the compilation and/or loading.
	        // Keep track of the old cursor.
	        final Cursor cursor = uiManager.getMainWindow().getCursor();
	        uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
	        Thread compileLoadThread = new Thread() {
	        	// This runs off the event dispatch thread, so the cursor change, dialogs and the
	        	// UI update in onCompileLoadEnd are handed to the event dispatch thread.
	        	public void run() {
	        		
	    	        // Perform the compilation and/or loading.
	    	        boolean success = true;
	    	        if (compile) {
	    		        success &= arch.compileProgram();
	    		        if (!success) runOnEventThread(() -> JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), getString(STR_PROG_COMPILE_ERRORS), getString(STR_PROG_COMPILE_ERRORS_TITLE), JOptionPane.ERROR_MESSAGE));
	    	        }
	    	        // Loading is skipped when compilation failed, so a failed compile never starts
	    	        // a session.
	    	        if (load && success) {
	    		        success &= arch.startSession();
	    		        if (!success) runOnEventThread(() -> JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), getString(STR_PROG_LOAD_ERRORS), getString(STR_PROG_LOAD_ERRORS_TITLE), JOptionPane.ERROR_MESSAGE));
	    	        }
	    	        final boolean result = success;
	    	        
	    	        // Restore the cursor, indicate that the compilation or loading operation has finished and update the UI.
	    	        runOnEventThread(() -> {
	    	        	uiManager.getMainWindow().setCursor(cursor);
	    	        	onCompileLoadEnd(eventId, event, result);
	    	        });
	        	}
	        };
	        // Daemon threads do not keep the JVM alive, so exiting during a compile or load ends
	        // it without waiting.
	        compileLoadThread.setDaemon(true);
	        compileLoadThread.start();
		}
		else
			this.postEventUpdateUI(eventId, event);
	}
	
	/**
	 * Runs a task on the event dispatch thread and waits for it to finish.
	 * 
	 * @param task The task to run.
	 */
	private static void runOnEventThread(Runnable task) {
		try { SwingUtilities.invokeAndWait(task); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		catch (InvocationTargetException e) { throw new RuntimeException(e.getCause()); }
	}
	
	/**
	 * Handles debugging events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 */
	public void handleDbgEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_DBG_END_SESSION)
			this.handleDbgEndSessionEvent(eventId, event);
		else if (eventId == EVENT_DBG_RESTART_SESSION)
			this.handleDbgRestartSessionEvent(eventId, event);
		else if (eventId == EVENT_DBG_SINGLE_STEP)
			this.handleDbgSingleStepEvent(eventId, event);
		else if (eventId == EVENT_DBG_CONTINUE)
			this.handleDbgContinueEvent(eventId, event);
		else if (eventId == EVENT_DBG_STOP) {
			// Stop and restart run on the calling thread, unlike single step and continue, which
			// each get a background thread. getDebugger is assumed non-null because these actions
			// are enabled only while a debugger is in session.
			try { arch.getDebugger().stopExec(); }
			catch (DebuggerException e) { Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform stop operation. (" + e + ")"); }
		}
		else if (eventId == EVENT_DBG_RESTART) {
			try { arch.getDebugger().restartExec(); }
			catch (DebuggerException e) { Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform restart operation. (" + e + ")"); }
		}
		else if (eventId == EVENT_DBG_RESET_SYSTEM)
			this.handleDbgResetSystemEvent(eventId, event);
		// This UI update runs right after the background operations are only started, so it
		// reflects the state before they take effect; the listener callbacks below refresh it
		// again.
		this.postEventUpdateUI(eventId, event);
	}
	
	/**
	 * Handles debugging end session events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if event processing was successful, false if not.
	 */
	protected boolean handleDbgEndSessionEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_DBG_END_SESSION) {
			MainWindow mainWndI = uiManager.getMainWindow();
			Cursor cursor = mainWndI.getCursor();
	        mainWndI.setCursor(uiManager.getWaitCursor());
	        // endSession is retried every 100 ms until it succeeds; a run in progress is stopped by
	        // the first try and has ended by a later one. After each 50 failed tries (5 seconds) the
	        // user is asked whether to try again, and declining gives up without ending the session.
	        int tries = 0;
	        while (true)
		        if (arch.endSession()) break;
		        else if (++tries % 50 == 0 && JOptionPane.showConfirmDialog(mainWndI.getFrame(), "Could not end the debugging session. Try again?", getString(STR_PROGRAM_BASE_NAME) + " - End session", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
		        	mainWndI.setCursor(cursor);
		        	return false;
		        }
		        else
					try { Thread.sleep(100); }
					catch (InterruptedException e) { /* No exception handling necessary here. */ }
	        mainWndI.setCursor(cursor);
		}
		// True unless the user gave up ending the session.
		return true;
	}
	
	/**
	 * Handles the debugging reset system event.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if event processing was successful, false if not.
	 */
	protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_DBG_RESET_SYSTEM) {
			// The reset runs on a daemon thread; the UI update comes from onSystemReset rather
			// than here.
			Thread resetThread = new Thread() {
				public void run() {
					MainWindow mainWindow = uiManager.getMainWindow();
					Cursor cursor = mainWindow.getCursor();
			        mainWindow.setCursor(uiManager.getWaitCursor());
			        arch.resetSystem();
			        mainWindow.setCursor(cursor);
				}
			};
			resetThread.setDaemon(true);
			resetThread.start();
		}
		return true;
	}
	
	/**
	 * Handles debugging restart session events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if event processing was successful, false if not.
	 */
	protected boolean handleDbgRestartSessionEvent(Object eventId, ActionEvent event) {
		// Restart shares the compile and load busy flag so the same actions stay disabled while
		// the session restarts.
		if (eventId == EVENT_DBG_RESTART_SESSION) {

	        // Indicate that a loading operation has started and update the UI.
	        this.onCompileLoadStart(eventId, event);
	        
			// Create a new thread to perform the loading.
	        // Keep track of the old cursor.
	        final Cursor cursor = uiManager.getMainWindow().getCursor();
	        uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
	        Thread restartThread = new Thread() {
	        	// As for compile and load, the dialog and the UI update are handed to the event
	        	// dispatch thread.
	        	public void run() {
	        		
	    	        // Perform the loading.
	        		boolean success = arch.restartSession();
	    		    if (!success) runOnEventThread(() -> JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), getString(STR_PROG_LOAD_ERRORS), getString(STR_PROG_LOAD_ERRORS_TITLE), JOptionPane.ERROR_MESSAGE));
	    	        
	    	        // Restore the cursor, indicate that the loading operation has finished and update the UI.
	    	        runOnEventThread(() -> {
	    	        	uiManager.getMainWindow().setCursor(cursor);
	    	        	onCompileLoadEnd(eventId, event, success);
	    	        });
	        	}
	        };
	        restartThread.setDaemon(true);
	        restartThread.start();
	        
		}
		return true;
	}
	
	/**
	 * Handles debugger single step events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if event processing was successful, false if not.
	 */
	protected boolean handleDbgSingleStepEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_DBG_SINGLE_STEP) {
			Thread singleStepThread = new Thread() {
				public void run() {
					try { arch.getDebugger().singleStepExec(); }
					catch (DebuggerException e) { Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform single step operation. (" + e + ")"); }
				}
			};
			singleStepThread.setDaemon(true);
			singleStepThread.start();
		}
		return true;
	}
	
	/**
	 * Handles debugger continue events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @return True if event processing was successful, false if not.
	 */
	protected boolean handleDbgContinueEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_DBG_CONTINUE) {
			Thread continueThread = new Thread() {
				public void run() {
					try { arch.getDebugger().continueExec(); }
					catch (DebuggerException e) { Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform continue operation. (" + e + ")"); }
				}
			};
			continueThread.setDaemon(true);
			continueThread.start();
		}
		return true;
	}
	
	/**
	 * Update the main UI title text.
	 */
	public void updateMainTitle() {
		
		// Get the debugger, if available.
		Debugger debugger = arch.getDebugger();
		
		// Set the main window title text.
		// First append the program title.
		StringBuilder title = new StringBuilder(getString(STR_PROGRAM_BASE_NAME));
		// Title layout: "base - file* : status". Example: with config /x/cpu.cfg modified and a
		// debugger present this gives "base - cpu.cfg* : " followed by the debugger title string.
		// The separator appears only when something follows it.
		if (configFileName != null || debugger != null)
			title.append(" - ");
		
		// If the configuration filename is defined, append it and a placeholder to indicate if the configuration has changed.
		if (configFileName != null) {
			// lastIndexOf returns -1 when there is no separator, so +1 keeps the whole name.
			title.append(configFileName.substring(configFileName.lastIndexOf(File.separatorChar) + 1));
			if (arch.hasConfigChanged())
				title.append("*");
			if (debugger != null)
				title.append(" : ");
		}
		
		// If the debugger is available, retrieve the debugger status and append it.
		if (debugger != null)
			title.append(debugger.getTitleString());
		
		// Update the main window title text.
		MainWindow mainWndI = (MainWindow) uiManager.getComponentFactory().getComponent("debug_client_main_window");
		mainWndI.setTitleText(title.toString());
	}
	
	/**
	 * Initialize the string table.
	 * 
	 * @return True if the string table was initialized successfully, false if not.
	 */
	protected boolean initStringTable() {
		
		// The title strings below read STR_PROGRAM_BASE_NAME, so it must be set first.
		setString(STR_PROGRAM_BASE_NAME, "Altera Debug Client [" + arch.getName() + "]");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_NEW_CONFIG, "The current " + arch.getName() + " configuration has been modified.\nClick Yes to save changes and then start a new configuration, No to continue without saving, or Cancel to keep the current configuration.");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_NEW_CONFIG_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save configuration changes before new configuration?");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG, "The current " + arch.getName() + " configuration has been modified.\nClick Yes to save changes and then load a new configuration, No to continue without saving, or Cancel to not load a new configuration.");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save configuration changes before load?");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT, "The current " + arch.getName() + " configuration has been modified.\nClick Yes to save changes and exit, No to exit without saving, or Cancel to not exit.");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save configuration changes before exit?");
		setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG, "There is currently an active " + arch.getName() + " debugging session.\nClick Yes to end the current session and proceed with the load operation or No to cancel the load operation.");
		setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - End current debugging session?");
		setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process.");
		setString(STR_PROG_COMPILE_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Compilation errors");
		setString(STR_PROG_LOAD_ERRORS, "Errors were encountered during the loading process.");
		setString(STR_PROG_LOAD_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Loading errors");
		
		return true;
	}
	
	/**
	 * Register UI components.
	 * 
	 * @return True if components were registered successfully, false if not.
	 */
	protected boolean registerComponents() {
		
		// Register the debug messages window component. (Dockable window)
		if ((Boolean) this.getProperty(PROPERTY_SHOW_DEBUG_WINDOW))
			try { uiManager.getComponentFactory().registerComponent(COMP_DEBUG_MSGS_NAME, MessageWindow.class.getConstructor(String.class, String.class), "Debug"); }
			catch (NoSuchMethodException e) { throw new RuntimeException("Error registering Debug messages component.", e); }
		
		return true;
	}
	
	/**
	 * Register the message interfaces with the logger.
	 * 
	 * @return True if the interfaces were registered successfully, false if not.
	 */
	protected boolean registerLoggerInterfaces() {
		
		Logger.Output outputI;
		
		// The component exists only when registerComponents registered it, that is, when -debug
		// was given; otherwise the debug message type is not registered.
		outputI = (Logger.Output) uiManager.getComponentFactory().getComponent(COMP_DEBUG_MSGS_NAME);
		if (outputI != null) Logger.registerMessageType(Logger.MSG_DEBUG, outputI, Logger.MSG_DEBUG_COLOR);
		
		return true;
	}
	
	/**
	 * Register dockable windows.
	 * 
	 * @return True if the dockable windows were registered successfully, false if not.
	 */
	protected boolean registerDockableWindows() { return true; }
	
	/**
	 * Registers event handlers.
	 * 
	 * @return True if event handlers were registered successfully, false if not.
	 */
	protected boolean registerEventHandlers() {
		
		// Handlers are looked up by method name, so renaming any handle* method breaks
		// registration at startup with an unchecked exception.
		try {
			uiManager.registerEventHandler(EVENT_EXIT, this, "handleExitEvent");
			uiManager.registerEventHandler(EVENT_ABOUT, this, "handleAboutEvent");
			uiManager.registerEventHandler(EVENT_CONFIG_NEW, this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_CONFIG_LOAD, this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_CONFIG_SAVE, this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_CONFIG_SAVE_AS, this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_PROG_COMPILE, this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_PROG_LOAD, this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_PROG_COMPILE_LOAD, this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_DBG_SINGLE_STEP, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_CONTINUE, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESTART, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_STOP, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESET_SYSTEM, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_END_SESSION, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESTART_SESSION, this, "handleDbgEvent");
			return true;
		}
		catch (NoSuchMethodException e) { throw new RuntimeException(e); }
	}
	
	/**
	 * Initialize event actions.
	 * 
	 * @return True if the event action were initialized successfully, false if not.
	 */
	protected boolean initEventActions() {
		
		// Initialize the Exit event action.
		Action action = uiManager.getEventAction(EVENT_EXIT);
		action.putValue(Action.NAME, "Exit");
		action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
		action.putValue(Action.SHORT_DESCRIPTION, "Exit the Altera Debug Client.");
		
		// Initialize the About event action.
		action = uiManager.getEventAction(EVENT_ABOUT);
		action.putValue(Action.NAME, "About");
		action.putValue(Action.SHORT_DESCRIPTION, "Display information about the Altera Debug Client.");
		
		// Initialize the Configuration New event action.
		action = uiManager.getEventAction(EVENT_CONFIG_NEW);
		action.putValue(Action.NAME, "New configuration");
		action.putValue(Action.SHORT_DESCRIPTION, "Start from a fresh configuration.");
		
		// Initialize the Configuration Load event action.
		action = uiManager.getEventAction(EVENT_CONFIG_LOAD);
		action.putValue(Action.NAME, "Load configuration...");
		action.putValue(Action.SHORT_DESCRIPTION, "Load a configuration file.");
		
		// Initialize the Configuration Save event action.
		action = uiManager.getEventAction(EVENT_CONFIG_SAVE);
		action.putValue(Action.NAME, "Save configuration");
		action.putValue(Action.SHORT_DESCRIPTION, "Save the current configuration to the last saved configuration file.");
		
		// Initialize the Configuration Save As event action.
		action = uiManager.getEventAction(EVENT_CONFIG_SAVE_AS);
		action.putValue(Action.NAME, "Save configuration as...");
		action.putValue(Action.SHORT_DESCRIPTION, "Select configuration file name and save configuration.");
		
		// Initialize the Program Compile event action.
		action = uiManager.getEventAction(EVENT_PROG_COMPILE);
		action.putValue(Action.NAME, "Compile");
		action.putValue(Action.SHORT_DESCRIPTION, "Compile the current program configuration.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		// getResource returns null for a missing icon file, so each icon path must exist on the
		// classpath.
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/compile.gif")));
		// Actions start disabled; postEventUpdateUI enables the debugging ones by session state.
		// The compile and load actions are never enabled here.
		action.setEnabled(false);
		
		// Initialize the Program Load event action.
		action = uiManager.getEventAction(EVENT_PROG_LOAD);
		action.putValue(Action.NAME, "Load");
		action.putValue(Action.SHORT_DESCRIPTION, "Load the current program configuration and start the debugging session.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/load.gif")));
		action.setEnabled(false);
		
		// Initialize the Program Compile/Load event action.
		action = uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD);
		action.putValue(Action.NAME, "Compile & Load");
		action.putValue(Action.SHORT_DESCRIPTION, "Compile & load the current program configuration and start the debugging session.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/compile_load.gif")));
		action.setEnabled(false);
		
		// Initialize the Debugger Single step event action.
		action = uiManager.getEventAction(EVENT_DBG_SINGLE_STEP);
		action.putValue(Action.NAME, "Single step");
		action.putValue(Action.SHORT_DESCRIPTION, "Single step one instruction.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/single_step.gif")));
		action.setEnabled(false);
		
		// Initialize the Debugger Continue event action.
		action = uiManager.getEventAction(EVENT_DBG_CONTINUE);
		action.putValue(Action.NAME, "Continue");
		action.putValue(Action.SHORT_DESCRIPTION, "Continue program execution from current instruction.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/continue.gif")));
		action.setEnabled(false);
		
		// Initialize the Debugger Stop event action.
		action = uiManager.getEventAction(EVENT_DBG_STOP);
		action.putValue(Action.NAME, "Stop");
		action.putValue(Action.SHORT_DESCRIPTION, "Stop program execution at current point.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/stop.gif")));
		action.setEnabled(false);
		
		// Initialize the Debugger Restart event action.
		action = uiManager.getEventAction(EVENT_DBG_RESTART);
		action.putValue(Action.NAME, "Restart");
		action.putValue(Action.SHORT_DESCRIPTION, "Restart program execution at initial address.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/restart.gif")));
		action.setEnabled(false);
		
		// Initialize the Debugger Reset System event action.
		action = uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM);
		action.putValue(Action.NAME, "Reset system");
		action.putValue(Action.SHORT_DESCRIPTION, "Reset the entire system/processor.");
		action.setEnabled(false);
		
		// Initialize the Debugger End Session event action.
		action = uiManager.getEventAction(EVENT_DBG_END_SESSION);
		action.putValue(Action.NAME, "End session");
		action.putValue(Action.SHORT_DESCRIPTION, "End current debugging session.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/end_session.gif")));
		action.setEnabled(false);
		
		// Initialize the Debugger Restart Session event action.
		action = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
		action.putValue(Action.NAME, "Restart session");
		action.putValue(Action.SHORT_DESCRIPTION, "Restart debugging using the same settings as last session.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/restart_session.gif")));
		action.setEnabled(false);
		
		return true;
	}
	
	/**
	 * Builds the application's menus, except for the Windows and Help menus.
	 * 
	 * @param menuBuilder A menu builder.
	 * @return True if the menus were built successfully, false if not.
	 */
	protected boolean buildAppMenus(MenuBuilder menuBuilder) { return buildMonitorMenu(menuBuilder) && buildActionsMenu(menuBuilder); }
	
	/**
	 * Builds the Monitor menu.
	 * 
	 * @param menuBuilder A menu builder.
	 * @return True if the menu was built successfully, false if not.
	 */
	protected boolean buildMonitorMenu(MenuBuilder menuBuilder) {
		
		// Build the Monitor menu.
		menuBuilder.beginMenu("Monitor");
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_NEW));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_LOAD));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SAVE));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SAVE_AS));
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_EXIT));
		menuBuilder.endMenu();
		
		return true;
	}
	
	/**
	 * Builds the Actions menu.
	 * 
	 * @param menuBuilder A menu builder.
	 * @return True if the menu was built successfully, false if not.
	 */
	protected boolean buildActionsMenu(MenuBuilder menuBuilder) {
		
		// Build the Actions menu.
		menuBuilder.beginMenu("Actions");
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_PROG_COMPILE));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_PROG_LOAD));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD));
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_SINGLE_STEP));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_CONTINUE));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_STOP));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESTART));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM));
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_END_SESSION));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESTART_SESSION));
		menuBuilder.endMenu();
		
		return true;
	}
	
	/**
	 * Build the Windows menu.
	 * 
	 * @param menuBuilder A menu builder.
	 * @return True if the menu was built successfully, false if not.
	 */
	protected boolean buildWindowsMenu(MenuBuilder menuBuilder) {
		
		// Build the Windows menu.
		menuBuilder.beginMenu("Windows");
		Iterator<DockableWindow> dockableWndIter = uiManager.getRegisteredDockableWindows().iterator();
		while (dockableWndIter.hasNext()) {
			DockableWindow dockableWnd = dockableWndIter.next();
			menuBuilder.addMenuItem(dockableWnd.getMenuItem());
		}
		menuBuilder.endMenu();
		
		return true;
	}
	
	/**
	 * Build the Help menu.
	 * 
	 * @param menuBuilder A menu builder.
	 * @return True if the menu was built successfully, false if not.
	 */
	protected boolean buildHelpMenu(MenuBuilder menuBuilder) {
		
		// Build the Help menu.
		menuBuilder.beginMenu("Help");
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_ABOUT));
		menuBuilder.endMenu();
		
		return true;
	}
	
	/**
	 * Build the Actions toolbar.
	 * 
	 * @param toolBarBuilder A toolbar builder.
	 * @return True if the toolbar was built successfully, false if not.
	 */
	protected boolean buildActionsToolBar(ToolBarBuilder toolBarBuilder) {
		
		// Build the Actions toolbar.
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_PROG_COMPILE));
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_PROG_LOAD));
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD));
		toolBarBuilder.addSeparator();
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_SINGLE_STEP));
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_CONTINUE));
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_STOP));
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_RESTART));
		toolBarBuilder.addSeparator();
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_END_SESSION));
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_RESTART_SESSION));
		
		return true;
	}
	
	/**
	 * Returns the file extension filters used for configuration files.
	 * 
	 * @return File extension filters used for configuration files.
	 */
	protected abstract FileExtensionFilter[] getConfigFileExtFilters();
	
	/**
	 * Returns a configuration file chooser object.
	 * 
	 * @return A configuration file chooser object.
	 */
	protected FileChooser getConfigFileChooser() {
		// The chooser is created once and reused so its directory and filter choice carry over
		// between dialogs.
		if (configFileChooser == null) {
			configFileChooser = new FileChooser();
			FileExtensionFilter[] fileExts = getConfigFileExtFilters();
			for (int i = 0; i < fileExts.length; i++)
				configFileChooser.addChoosableFileFilter(fileExts[i]);
			configFileChooser.setAcceptAllFileFilterUsed(true);
			// Index 0 is the first extension filter added above, so that filter, not accept-all,
			// is preselected. This needs getConfigFileExtFilters to return at least one filter.
			configFileChooser.setFileFilter(configFileChooser.getChoosableFileFilters()[0]);
			configFileChooser.setMultiSelectionEnabled(false);
		}
		return configFileChooser;
	}
	
	/**
	 * Performs common UI updates on all events.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 */
	protected void postEventUpdateUI(Object eventId, ActionEvent event) {
		
		// Update the main window title.
		this.updateMainTitle();
		
		// Get the debugger, if available.
		Debugger debugger = arch.getDebugger();
		
		// End Session
		uiManager.getEventAction(EVENT_DBG_END_SESSION).setEnabled(debugger != null && debugger.isInSession() && !this.isCompilingLoading() && (!debugger.areDebugActionsInProgress() || debugger.areDebugActionsStoppable()));
		
		// Restart Session
		uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(debugger != null && !debugger.isInSession() && !isStartingSession && !isCompilingLoading());
		
		// Single step
		uiManager.getEventAction(EVENT_DBG_SINGLE_STEP).setEnabled(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && !this.isCompilingLoading());
		
		// Continue
		uiManager.getEventAction(EVENT_DBG_CONTINUE).setEnabled(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && !this.isCompilingLoading());
		
		// Stop
		uiManager.getEventAction(EVENT_DBG_STOP).setEnabled(debugger != null && debugger.isInSession() && debugger.areDebugActionsInProgress() && !this.isCompilingLoading() && (this.isSingleStep || isContinue));
		
		// Reset System
		uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM).setEnabled(debugger != null && debugger.isInSession() && !this.isCompilingLoading());
		
		// Restart
		uiManager.getEventAction(EVENT_DBG_RESTART).setEnabled(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && !this.isCompilingLoading());
	}
	
	/**
	 * Called when a compilation or loading operation begins.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 */
	protected void onCompileLoadStart(Object eventId, ActionEvent event) {
		this.isCompilingLoading = true;
		this.postEventUpdateUI(eventId, event);
	}
	
	/**
	 * Called when a compilation or loading operation ends.
	 * 
	 * @param eventId The event ID.
	 * @param event The action event.
	 * @param success True if the compilation or loading was successful, false if not.
	 */
	protected void onCompileLoadEnd(Object eventId, ActionEvent event, boolean success) {
		this.isCompilingLoading = false;
		this.postEventUpdateUI(eventId, event);
	}
	
	/**
	 * Indicates that a session pre-start has occurred.
	 * 
	 * @param arch The architecture associated with the session.
	 */
	public void onSessionPreStart(Architecture arch) {
		// Listeners are added per session and removed in onSessionEnd, so each debugger gets this
		// UI as a listener once per session.
		arch.getDebugger().addStatusListener(this);
		arch.getDebugger().addDebugEventListener(this);
		// isStartingSession keeps Restart session disabled between pre-start and start.
		this.isStartingSession = true;
		this.postEventUpdateUI(null, null);
	}
	
	/**
	 * Indicates that a session start has occurred.
	 * 
	 * @param arch The architecture associated with the session.
	 */
	public void onSessionStart(Architecture arch) {
		this.isStartingSession = false;
		this.postEventUpdateUI(null, null);
	}
	
	/**
	 * Indicates that a session pre-end has occurred.
	 * 
	 * @param arch The architecture associated with the session.
	 */
	public void onSessionPreEnd(Architecture arch) { }
	
	/**
	 * Indicates that a session end has occurred.
	 * 
	 * @param arch The architecture associated with the session.
	 */
	public void onSessionEnd(Architecture arch) {
		// This pairs with the registration in onSessionPreStart.
		arch.getDebugger().removeStatusListener(this);
		arch.getDebugger().removeDebugEventListener(this);
	}
	
	/**
	 * Indicates that a session clear has occurred.
	 * 
	 * @param arch The architecture associated with the session.
	 */
	public void onSessionClear(Architecture arch) { }
	
	/**
	 * Called when a debug action starts.
	 * 
	 * @param debugger Debugger associated with the debug action.
	 */
	public void onDebugActionStart(Debugger debugger) {
		this.postEventUpdateUI(null, null);
	}
	
	/**
	 * Called when a debug action ends.
	 * 
	 * @param debugger Debugger associated with the debug action.
	 */
	public void onDebugActionEnd(Debugger debugger) {
		this.postEventUpdateUI(null, null);
	}
	
	/**
	 * Called when a single step operation starts.
	 * 
	 * @param debugger Debugger associated with the single step operation.
	 */
	public void onSingleStepStart(Debugger debugger) {
		this.isSingleStep = true;
		this.postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
	}
	
	/**
	 * Called when a single step operation ends.
	 * 
	 * @param debugger Debugger associated with the single step operation.
	 */
	public void onSingleStepEnd(Debugger debugger) {
		this.isSingleStep = false;
		this.postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
	}
	
	/**
	 * Called when a continue operation starts.
	 * 
	 * @param debugger Debugger associated with the continue operation.
	 */
	public void onContinueStart(Debugger debugger) {
		this.isContinue = true;
		this.postEventUpdateUI(EVENT_DBG_CONTINUE, null);
	}
	
	/**
	 * Called when a continue operation ends.
	 * 
	 * @param debugger Debugger associated with the continue operation.
	 * @param forcedHalt Whether the continue operation was halted.
	 */
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		this.isContinue = false;
		this.postEventUpdateUI(EVENT_DBG_CONTINUE, null);
	}
	
	/**
	 * Called when the system is reset.
	 * 
	 * @param debugger Debugger associated with the system reset.
	 */
	public void onSystemReset(Debugger debugger) {
		this.postEventUpdateUI(EVENT_DBG_RESET_SYSTEM, null);
	}
	
	/**
	 * Called when the status of the debugger changes.
	 * 
	 * @param debugger The debugger whose status changed.
	 * @param message Status message.
	 */
	public void onStatusChanged(Debugger debugger, String message) {
		this.updateMainTitle();
	}
	
	/**
	 * Returns the single instruction display manager.
	 * 
	 * @return The single instruction display manager.
	 */
	public InstructionDisplayManager getInstructionDisplayManager() { return instructionDisplayManager; }
	
	/**
	 * Create the single instruction display manager.
	 * 
	 * @return The single instruction display manager.
	 */
	protected abstract InstructionDisplayManager createInstructionDisplayManager();
	
	/**
	 * Initialize persistent properties from the monitor.properties file, if one exists.
	 * 
	 * @return Always true.
	 */
	protected boolean initPersistentProperties() {
		
		// Get the location of the Debug Client main .jar file.
		URI persistentPropertiesURI;
		// The location is the code source of this class: a .jar file when run from a jar, or a
		// class directory otherwise. A malformed URI silently disables persistent properties, and
		// storePersistentProperties then writes nothing because persistentPropertiesFile stays
		// null.
		try { persistentPropertiesURI = UserInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI(); }
		catch (URISyntaxException e) { return true; }
		
		// Create a file with a canonical path specified by the URI.
		persistentPropertiesFile = new File(persistentPropertiesURI);
		// For a jar at /opt/app/monitor.jar this yields /opt/app/ after trimming, so the file
		// becomes /opt/app//monitor.properties; the doubled separator is accepted by java.io.File.
		// For a class directory the path has no trailing separator and one is added.
		String fileName;
		try { fileName = persistentPropertiesFile.getCanonicalPath(); }
		catch (IOException e) {
			// Clearing the field here, not only returning, keeps storePersistentProperties from
			// writing to a path that could not be resolved.
			persistentPropertiesFile = null;
			return true;
		}
		
		// If the file path ends with a .jar extension, omit the .jar file name and keep its directory.
		if (fileName.endsWith(".jar"))
			fileName = fileName.substring(0, fileName.lastIndexOf(File.separatorChar) + 1);
		
		// Create a file that specifies the monitor.properties file in the same directory.
		persistentPropertiesFile = new File(fileName + File.separator + "monitor.properties");
		
		// Open the persistent properties file for reading.
		FileInputStream in;
		// A missing properties file is the normal first-run case; the empty table is kept and the
		// file is still created on exit.
		try { in = new FileInputStream(persistentPropertiesFile); }
		catch (FileNotFoundException e) { return true;	}
		
		// Read the persistent properties and close the reader stream.
		try {
			// Any read or parse error leaves whatever entries were loaded before the failure and
			// skips close(), so the stream is left open in that case.
			persistentProperties.loadFromXML(in);
			in.close();
		}
		catch (IOException e) { }
		
		return true;
	}
	
	/**
	 * Store persistent properties.
	 */
	protected void storePersistentProperties() {
		
		// If the persistent properties file does not exist, there is nothing do do.
		if (persistentPropertiesFile == null)
			return;
		
		// Open the persistent properties file for writing.
		FileOutputStream out;
		// Opening for output truncates the existing file before anything is written; if storeToXML
		// then fails, the previous contents are lost.
		try { out = new FileOutputStream(persistentPropertiesFile); }
		catch (FileNotFoundException e) {
			return;
		}
		
		// Write the persistent properties and close the writer stream.
		try {
			// XML format is used for both load and store, so the file must stay in the
			// java.util.Properties XML layout to be readable on the next start.
			persistentProperties.storeToXML(out, null);
			out.close();
		}
		catch (IOException e) { }
	}
	
	/**
	 * Add a persistent property.
	 * 
	 * @param name The name of the persistent property.
	 * @param value The value of the persistent property.
	 */
	public void addPersistentProperty(String name, String value) {
		persistentProperties.put(name, value);
	}
	
	/**
	 * Retrieve a persistent property.
	 * 
	 * @param name The name of the persistent property.
	 * @return The value of the persistent property.
	 */
	public String getPersistentProperty(String name) {
		// The cast assumes every value was added through addPersistentProperty or loaded from XML,
		// both of which yield strings. Returns null for an unknown name.
		return (String) persistentProperties.get(name);
	}
	
	/*
	 * Constants.
	 */
	public static final Object EVENT_EXIT = new Object();
	public static final Object EVENT_ABOUT = new Object();
	public static final Object EVENT_CONFIG_NEW = new Object();
	public static final Object EVENT_CONFIG_LOAD = new Object();
	public static final Object EVENT_CONFIG_SAVE = new Object();
	public static final Object EVENT_CONFIG_SAVE_AS = new Object();
	public static final Object EVENT_PROG_COMPILE = new Object();
	public static final Object EVENT_PROG_LOAD = new Object();
	public static final Object EVENT_PROG_COMPILE_LOAD = new Object();
	public static final Object EVENT_DBG_SINGLE_STEP = new Object();
	public static final Object EVENT_DBG_CONTINUE = new Object();
	public static final Object EVENT_DBG_RESTART = new Object();
	public static final Object EVENT_DBG_STOP = new Object();
	public static final Object EVENT_DBG_RESET_SYSTEM = new Object();
	public static final Object EVENT_DBG_END_SESSION = new Object();
	public static final Object EVENT_DBG_RESTART_SESSION = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_NEW_CONFIG = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_NEW_CONFIG_TITLE = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE = new Object();
	public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG = new Object();
	public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE = new Object();
	public static final Object STR_PROG_COMPILE_ERRORS = new Object();
	public static final Object STR_PROG_COMPILE_ERRORS_TITLE = new Object();
	public static final Object STR_PROG_LOAD_ERRORS = new Object();
	public static final Object STR_PROG_LOAD_ERRORS_TITLE = new Object();
	public static final Object STR_PROGRAM_BASE_NAME = new Object();
}
