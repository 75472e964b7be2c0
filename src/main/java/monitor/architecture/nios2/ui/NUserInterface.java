package monitor.architecture.nios2.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.architecture.nios2.ui.register.NRegisterWindow;
import monitor.misc.FileExtensionFilter;
import monitor.ui.BreakpointWindow;
import monitor.ui.ComponentFactory;
import monitor.ui.DisassemblyWindow;
import monitor.ui.ErrorLogWindow;
import monitor.ui.MainWindow;
import monitor.ui.MemoryWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.MessageWindow;
import monitor.ui.TerminalWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.TraceWindow;
import monitor.ui.WatchWindow;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.memory.MemoryView;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingConstants;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.activation.ActiveDockableTracker;

public class NUserInterface extends UserInterface {

    // Event constants
    public static final Object
        EVENT_CONFIG_SYSTEM   = new Object(),
        EVENT_CONFIG_PROGRAM  = new Object(),
        EVENT_TUTORIAL        = new Object();

    // Component name constants
    public static final String COMP_BREAKPOINTS_NAME = "breakpoints";
    public static final String COMP_DISASSEMBLY_NAME = "disassembly";
    public static final String COMP_MEMORY_NAME = "memory";
    public static final String COMP_INFO_ERRORS_NAME = "info_and_errors";
    public static final String COMP_GDB = "gdb";
    public static final String COMP_REGISTERS_NAME = "registers";
    public static final String COMP_TERMINAL_NAME = "terminal";
    public static final String COMP_TRACE_NAME = "trace";
    public static final String COMP_WATCHES_NAME = "watches";

    // The architecture class associated with this user interface
    private Nios2 arch;

    public NUserInterface(Nios2 arch) {
        super(arch);
        
        this.arch = arch;
    }

    //*************************** onSession EVENTS *****************************//

    public void onSessionPreStart(Architecture arch) {
        // The GDB window is fetched by name from the component factory, so registerComponents must
        // already have registered COMP_GDB.
        super.onSessionPreStart(arch);
        
        // Register the MessageWindow (GDB) to receive the output from GDB
        ((NDebugger)arch.getDebugger()).registerLoggerOutput(
            (Logger.Output)uiManager.getComponentFactory().getComponent(COMP_GDB)
        );
    }

    /**
     * Unregisters the same GDB window registered in onSessionPreStart, so output stops reaching it
     * once the session ends.
     */
    public void onSessionEnd(Architecture arch) {
        super.onSessionEnd(arch);

        // Stop output from GDB being sent to the GDB window.
        ((NDebugger)arch.getDebugger()).unregisterLoggerOutput(
            (Logger.Output)uiManager.getComponentFactory().getComponent(COMP_GDB)
        );
    }

    public void cleanup() {
        // nothing yet!
    }

    //********************** DISPLAY INTERFACE METHODS *************************//

    public InstructionDisplay getInstructionDisplay() {
        // Retrieve the disassembly window from the component factory
        DisassemblyWindow wnd = (DisassemblyWindow)uiManager.getComponentFactory().getComponent(
            COMP_DISASSEMBLY_NAME
        );
        // The cast assumes the component registered under COMP_DISASSEMBLY_NAME is a
        // DisassemblyWindow, as registerComponents sets up.
        return wnd.getDisassemblyView();
    }
    
    public MemoryDisplay getMemoryDisplay() {
        MemoryWindow wnd = (MemoryWindow)uiManager.getComponentFactory().getComponent(
            COMP_MEMORY_NAME
        );
        // The cast assumes the component registered under COMP_MEMORY_NAME is a MemoryWindow.
        return wnd.getMemoryView();
    }

    //************************** DOCKING MANAGER ******************************//

    public boolean initDockingLayout(DockingPort dockingPort) {
        // Disassembly window docked in dockingPort in the center of the
        // dockingPort
        Dockable disassembly = uiManager.getDockable(COMP_DISASSEMBLY_NAME);
        // The disassembly goes in first because every other window below is docked relative to it
        // or to a window docked beside it.
        DockingManager.dock(disassembly, dockingPort, DockingConstants.CENTER_REGION);
        // Breakpoint window docked in disassembly in the center of the disassembly
        Dockable breakpoint = uiManager.getDockable(COMP_BREAKPOINTS_NAME);
        // Docking into the centre region of an existing dockable stacks the windows as tabs in the
        // same area.
        disassembly.dock(breakpoint, DockingConstants.CENTER_REGION);
        // Memory window docked in disassembly in the center of the disassembly
        Dockable memory = uiManager.getDockable(COMP_MEMORY_NAME);
        disassembly.dock(memory, DockingConstants.CENTER_REGION);
        // Watch window docked in disassembly in the center of the disassembly
        Dockable watch = uiManager.getDockable(COMP_WATCHES_NAME);
        disassembly.dock(watch, DockingConstants.CENTER_REGION);
        // Trace window docked in disassembly in the center of the disassembly
        Dockable trace = uiManager.getDockable(COMP_TRACE_NAME);
        disassembly.dock(trace, DockingConstants.CENTER_REGION);
        // Terminal window immediately below the disassembly window, occupying
        // 70% of the vertical area.
        Dockable terminal = uiManager.getDockable(COMP_TERMINAL_NAME);
        disassembly.dock(terminal, DockingConstants.SOUTH_REGION);
        // A proportion of 0.7 gives 70% of the vertical space to the region above the terminal.
        DockingManager.setSplitProportion(terminal, 0.7f);
        // Information and error message window immediately to the right of the
        // terminal window occupying half the horizontal area.
        final Dockable generalMsgs = uiManager.getDockable(COMP_INFO_ERRORS_NAME);
        terminal.dock(generalMsgs, DockingConstants.EAST_REGION);
        // The messages window takes half of the area it shares with the terminal.
        DockingManager.setSplitProportion(generalMsgs, 0.5f);
        // Setting the terminal split again after the messages window is docked beside it pulls the
        // vertical split back to an even half, overriding the 0.7 given above; moving this line
        // before the east dock would leave the 0.7 split in place.
        DockingManager.setSplitProportion(terminal, 0.5f); // undo the code above somewhat
        // GDB message window docked in the information and error window in the
        // center of that window.
        Dockable gdbMsgs = uiManager.getDockable(COMP_GDB);
        generalMsgs.dock(gdbMsgs, DockingConstants.CENTER_REGION);
        // The Debug message window (started with -debug) goes in the same place.
        Dockable debugMsgs = uiManager.getDockable(COMP_DEBUG_MSGS_NAME);
        if (debugMsgs != null)
            generalMsgs.dock(debugMsgs, DockingConstants.CENTER_REGION);
        // Register window docked on the right side of the window occupying 80%
        // of the horizontal area.
        Dockable registers = uiManager.getDockable(COMP_REGISTERS_NAME);
        // The registers are docked east of the disassembly after the terminal, so the split spans
        // the area already holding the terminal row.
        disassembly.dock(registers, DockingConstants.EAST_REGION);
        // A proportion of 0.8 leaves 80% of the width to the left side and 20% to the registers.
        DockingManager.setSplitProportion(registers, 0.8f);
        // Force the disassembly window and message window to active (putting
        // these on top of the stack)
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The disassembly is activated before the messages window, so the messages window
                // is the last one requested active.
                ActiveDockableTracker.requestDockableActivation(disassembly.getComponent(), disassembly, true);
                ActiveDockableTracker.requestDockableActivation(generalMsgs.getComponent(), generalMsgs, true);
            }
        });
        return true;
    }

    //************************ UI COMPONENT BUILDERS ***************************//

    public boolean buildToolBar(ToolBarBuilder toolBarBuilder) {
        // Add the default toolbar items
        return buildConfigToolBar(toolBarBuilder) &&
               buildActionsToolBar(toolBarBuilder);
    }

    //*************************** EVENT HANDLERS *******************************//

    public void handleConfigEvent(Object eventId, ActionEvent event) {
        Component mainComp = uiManager.getComponentFactory().getComponent("debug_client_main_window");
        // Event ids are plain Object instances compared by identity, so only the constants
        // declared in this class match here.
        if (eventId == EVENT_CONFIG_SYSTEM) {
            // Show the dialog to configure the system.
            SystemConfigDlg dlg = new SystemConfigDlg(
                (Frame)mainComp, true, arch, arch.getSystemConfig()
            );
            // The new configuration is applied only when the dialog closes with OK; any other
            // result leaves the current one unchanged.
            if (dlg.showDialog() == SystemConfigDlg.DlgAction.OK) {
                arch.setSystemConfig(dlg.getSystemConfig());
                // If the system configuration changed, clear the session
                if (arch.hasConfigChanged()) {
                    // The session is cleared only when the architecture reports a changed
                    // configuration, so confirming an unchanged dialog keeps the session.
                    arch.clearSession();
                }
            }
        } else if (eventId == EVENT_CONFIG_PROGRAM) {
            // Show the dialog to configure the program.
            ProgramConfigDlg dlg = new ProgramConfigDlg(
                (Frame)mainComp, true, arch, arch.getProgramConfig(),
                arch.getSystemConfig()
            );
            if (dlg.showDialog() == ProgramConfigDlg.DlgAction.OK) {
                arch.setProgramConfig(dlg.getProgramConfig());
                // If the configuration changed, clear the session
                if (arch.hasConfigChanged()) {
                    arch.clearSession();
                }
            }
        }
        // Call the super handler (handle the generic actions too!)
        super.handleConfigEvent(eventId, event);
    }

    public void handleTutorialEvent(Object eventId, ActionEvent event) {
        if (eventId == EVENT_TUTORIAL) {
            // The tutorial is looked up under the Nios installation directory, which init requires
            // to be non-null before the interface starts.
            String tutorialFile = arch.getNiosInstallDir() + File.separator +
                "bin" + File.separator +
                "monitor" + File.separator +
                "help" + File.separator +
                "tutorial.pdf";
            try {
                // Opens the PDF through rundll32 and the Windows URL handler, so this only works
                // on Windows; a launch failure surfaces as an IOException.
                Runtime.getRuntime().exec(new String[] {
                    "rundll32", "url.dll,FileProtocolHandler", tutorialFile
                });
            } catch (IOException e) {
                // On failure the user gets an error dialog naming the exception instead of a
                // silent return.
                JOptionPane.showMessageDialog(
                    uiManager.getComponentFactory().getComponent("debug_client_main_window"),
                    "Error launching PDF reader. (" + e + ")",
                    getString(STR_PROGRAM_BASE_NAME),
                    JOptionPane.ERROR_MESSAGE
                );
                return;
            }
        }
    }

    /**
     * Always returns true, even for other event ids, so the caller treats the event as handled
     * either way.
     */
    protected boolean handleDbgResetSystemEvent(Object eventId, final ActionEvent event) {
        if (eventId == EVENT_DBG_RESET_SYSTEM) {
            // Execute the system reset in a worker task.
            Thread resetThread = new Thread() {
                public void run() {
                    onCompileLoadStart(eventId, event);
                    MainWindow mainWindow = uiManager.getMainWindow();
                    Cursor cursor = mainWindow.getCursor();
                    mainWindow.setCursor(uiManager.getWaitCursor());

                    // Go ahead and reset the system
                    boolean success = arch.resetSystem();
                    // The cursor saved before the reset is put back whether or not the reset
                    // succeeded.
                    mainWindow.setCursor(cursor);

                    // The result of the reset is passed on so the compile/load end handling can
                    // report failure.
                    onCompileLoadEnd(eventId, event, success);
                }
            };	
            // As a daemon thread, a reset still in progress does not keep the JVM alive when the
            // application exits.
            resetThread.setDaemon(true);
            resetThread.start();
        }
        return true;
    }

    //*************************** INITIALIZATION *******************************//

    protected boolean registerComponents() {
        // Register the Nios components
        if (!super.registerComponents())
            return false;
        ComponentFactory compFactory = uiManager.getComponentFactory();
        try {
            // Use the constructors taking the component name (String componentName -> public X(String))
            compFactory.registerComponent(COMP_BREAKPOINTS_NAME, BreakpointWindow.class.getConstructor(
                new Class[] { String.class }
            ));
            compFactory.registerComponent(COMP_DISASSEMBLY_NAME, DisassemblyWindow.class.getConstructor(
                new Class[] { String.class }
            ));
            compFactory.registerComponent(COMP_MEMORY_NAME, MemoryWindow.class.getConstructor(
                new Class[] { String.class }
            ));
            compFactory.registerComponent(COMP_REGISTERS_NAME, NRegisterWindow.class.getConstructor(
                new Class[] { String.class }
            ));
            compFactory.registerComponent(COMP_TERMINAL_NAME, TerminalWindow.class.getConstructor(
                new Class[] { String.class }
            ));
            compFactory.registerComponent(COMP_TRACE_NAME, TraceWindow.class.getConstructor(
                new Class[] { String.class }
            ));
            compFactory.registerComponent(COMP_WATCHES_NAME, WatchWindow.class.getConstructor(
                new Class[] { String.class }
            ));
            // Use the window constructor which takes a String componentName
            // and a String windowTitle -> public X(String, String)
            compFactory.registerComponent(COMP_INFO_ERRORS_NAME, ErrorLogWindow.class.getConstructor(
                new Class[] { String.class, String.class }
            ), "Info & Errors");
            compFactory.registerComponent(COMP_GDB, MessageWindow.class.getConstructor(
                new Class[] { String.class, String.class }
            ), "GDB server");
        } catch (NoSuchMethodException e) {
            // A missing constructor means a window class no longer matches the signature expected
            // here; it is rethrown unchecked because startup cannot continue without the window.
            throw new RuntimeException("Error registering component.", e);
        }
        return true;
    }

    /**
     * Every Logger and debugger message type is sent to the single Info & Errors window, each with
     * its own colour.
     */
    protected boolean registerLoggerInterfaces() {
        // Register any additional logger interfaces.
        if (!super.registerLoggerInterfaces())
            return false;

        ComponentFactory compFactory = uiManager.getComponentFactory();

        // Retreive the info & errors window
        Logger.Output infoErrors = (Logger.Output)compFactory.getComponent(COMP_INFO_ERRORS_NAME);
        // Logger output messages
        Logger.registerMessageType(Logger.MSG_INFO, infoErrors, Logger.MSG_INFO_COLOR);
        Logger.registerMessageType(Logger.MSG_WARNING, infoErrors, Logger.MSG_WARNING_COLOR);
        Logger.registerMessageType(Logger.MSG_ERROR, infoErrors, Logger.MSG_ERROR_COLOR);

        // Debugger output messges
        Logger.registerMessageType(DebuggerOutput.INFO, infoErrors, DebuggerOutput.DEFAULT_INFO_COLOR);
        Logger.registerMessageType(DebuggerOutput.WARNING, infoErrors, DebuggerOutput.DEFAULT_WARNING_COLOR);
        Logger.registerMessageType(DebuggerOutput.ERROR, infoErrors, DebuggerOutput.DEFAULT_ERROR_COLOR);
        Logger.registerMessageType(DebuggerOutput.FORCED_HALT, infoErrors, DebuggerOutput.DEFAULT_FORCED_HALT_COLOR);
        Logger.registerMessageType(DebuggerOutput.BREAKPOINT, infoErrors, DebuggerOutput.DEFAULT_BREAKPOINT_COLOR);
        return true;
    }

    /**
     * Every window used in initDockingLayout must be registered here, otherwise getDockable finds
     * nothing for that name.
     */
    protected boolean registerDockableWindows() {
        // Retreive all the components from the component factory and
        // register them as dockables with the UiManager.
        ComponentFactory compFactory = uiManager.getComponentFactory();
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_DISASSEMBLY_NAME));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_BREAKPOINTS_NAME));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_MEMORY_NAME));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_WATCHES_NAME));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_TRACE_NAME));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_REGISTERS_NAME));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_INFO_ERRORS_NAME));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_GDB));
        uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_TERMINAL_NAME));
        if (compFactory.getComponent(COMP_DEBUG_MSGS_NAME) != null)
            uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_DEBUG_MSGS_NAME));
        return true;
    }

    protected boolean registerEventHandlers() {
        // Register this user interface object as the event handler for all
        // of the configuration events.
        if (!super.registerEventHandlers())
            return false;
        try {
            // Pass in a generic Object event ("handleConfigEvent")
            uiManager.registerEventHandler(EVENT_CONFIG_SYSTEM, this,
            "handleConfigEvent");
            uiManager.registerEventHandler(EVENT_CONFIG_PROGRAM, this,
            "handleConfigEvent");

            // Register the tutorial handler
            uiManager.registerEventHandler(EVENT_TUTORIAL, this,
            "handleTutorialEvent");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    protected boolean initEventActions() {
        // Initialize information about the additional event actions used by
        // the NIOS user interface.
        if (!super.initEventActions())
            return false;

        Action action;
        // Configure the event actions for system and program configuration
        // window
        action = uiManager.getEventAction(EVENT_CONFIG_SYSTEM);
        action.putValue(Action.NAME, "Configure system...");
        action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II system.");
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        action.putValue(
            Action.SMALL_ICON,
            new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_system.gif"))
        );

        action = uiManager.getEventAction(EVENT_CONFIG_PROGRAM);
        action.putValue(Action.NAME, "Configure program...");
        action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II program.");
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
        action.putValue(
            Action.SMALL_ICON,
            new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_program.gif"))
        );
        // Program configuration starts disabled; postEventUpdateUI enables it once a valid system
        // configuration exists.
        action.setEnabled(false); // Update later

        // Tutorial action
        action = uiManager.getEventAction(EVENT_TUTORIAL);
        action.putValue(Action.NAME, "Tutorial");
        action.putValue(Action.SHORT_DESCRIPTION,
            "Display the tutorial for the Altera Debug Client [Nios II]."
        );

        // Save and Save As start disabled and are enabled later only when a valid system
        // configuration is present.
        action = uiManager.getEventAction(EVENT_CONFIG_SAVE);
        action.setEnabled(false);
        action = uiManager.getEventAction(EVENT_CONFIG_SAVE_AS);
        action.setEnabled(false);

        action = uiManager.getEventAction(EVENT_DBG_END_SESSION);
        action.putValue(Action.NAME, "Disconnect");
        action.putValue(Action.SHORT_DESCRIPTION, "Disconnect from current GDB session.");

        action = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
        action.putValue(Action.NAME, "Reconnect");
        action.putValue(Action.SHORT_DESCRIPTION, "Start a GDB session using settings from last session.");

        return true;
    }

    protected boolean initStringTable() {
        // Register all the strings with this string table
        if (!super.initStringTable())
            return false;

        // Create the active debugger session message
        setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG,
            "There is currently an active " +
            arch.getName() + " debugging session.\n" +
            "Click Yes to disconnect from the current session and proceed with " +
            "the load operation or No to cancel the load operation."
        );
        // Set the active debugger session title
        setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE,
            getString(STR_PROGRAM_BASE_NAME) + " - Disconnect current debugging session?"
        );
        setString(STR_PROG_COMPILE_ERRORS,
        "Errors were encountered during the compilation process. Please see the Info & Errors window for more details.");
        setString(STR_PROG_LOAD_ERRORS,
        "Errors were encountered during the loading process. Please see the Info & Errors window for more details.");
        return true;
    }

    /**
     * Supplies the Nios II specific instruction display manager in place of the generic one.
     */
    protected InstructionDisplayManager createInstructionDisplayManager() {
        // Return the Nios II instruction display manager
        return new NInstructionDisplayManager();
    }

    //***************************** MENU BUILDER *******************************//

    protected boolean buildAppMenus(MenuBuilder menuBuilder) {
        // Build main window specific menus.
        return
            buildMonitorMenu(menuBuilder) &&
            buildNiosMenu(menuBuilder) &&
            buildActionsMenu(menuBuilder);
    }

    protected boolean buildActionsMenu(MenuBuilder menuBuilder) {
        if (!super.buildActionsMenu(menuBuilder))
            return false;

        // Reopen the "Actions menu"
        menuBuilder.reopenMenu();
        menuBuilder.addSeparator();

        // Add the actions items specific to the "disassembly" and "memory"
        // windows

        // Retrieve the disassembly view
        DisassemblyWindow disassemblyWnd = (DisassemblyWindow)uiManager.getComponentFactory().getComponent(
            COMP_DISASSEMBLY_NAME
        );
        DisassemblyView disassemblyView = disassemblyWnd.getDisassemblyView();
        // Retrieve the event actions
        menuBuilder.addMenuItem(uiManager.getEventAction(disassemblyView.EVENT_GOTO_INSTRUCTION));

        menuBuilder.addSeparator();

        // Retrieve the memory view
        MemoryWindow memoryWnd = (MemoryWindow)uiManager.getComponentFactory().getComponent(
            COMP_MEMORY_NAME
        );
        MemoryView memoryView = memoryWnd.getMemoryView();
        // Retrieve the event actions
        menuBuilder.addMenuItem(uiManager.getEventAction(memoryView.EVENT_GOTO_ADDRESS));
        menuBuilder.addMenuItem(uiManager.getEventAction(memoryView.EVENT_FILL));
        menuBuilder.addMenuItem(uiManager.getEventAction(memoryView.EVENT_LOAD_FILE));

        // Close the menu
        menuBuilder.endMenu();
        return true;
    }

    /**
     * The windows menu is built here in full rather than extending the superclass menu.
     */
    protected boolean buildWindowsMenu(MenuBuilder menuBuilder) {
        // Build the "Windows" menu

        // Begin the Windows menu
        menuBuilder.beginMenu("Windows");
        // Retrieve the component factory
        ComponentFactory compFactory = uiManager.getComponentFactory();
        // Retrieve the dockable components from the component factory and insert
        // them into the menu.
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_DISASSEMBLY_NAME)).getMenuItem());
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_BREAKPOINTS_NAME)).getMenuItem());
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_MEMORY_NAME)).getMenuItem());
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_WATCHES_NAME)).getMenuItem());
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_TRACE_NAME)).getMenuItem());
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_REGISTERS_NAME)).getMenuItem());
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_TERMINAL_NAME)).getMenuItem());

        // Message window submenu
        menuBuilder.beginMenu("Message windows");

        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_INFO_ERRORS_NAME)).getMenuItem());
        menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_GDB)).getMenuItem());
        if (compFactory.getComponent(COMP_DEBUG_MSGS_NAME) != null)
            menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(COMP_DEBUG_MSGS_NAME)).getMenuItem());

        menuBuilder.endMenu();
        menuBuilder.endMenu();
        return true;
    }

    protected boolean buildHelpMenu(MenuBuilder menuBuilder) {
        // Add the Nios II specific items to the help menu
        if (!super.buildHelpMenu(menuBuilder))
            return false;

        // Reopen the help menu
        menuBuilder.reopenMenu();
        // tutorial item and separator go at the top
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_TUTORIAL), 0);
        menuBuilder.addSeparator(1);
        // Close the menu
        menuBuilder.endMenu();

        return true;
    }

    //***************************** UI INTERFACE *******************************//

    public boolean init(JFrame mainFrame) {
        // Nios specific initialization. Look for the nios installation dir
        if (arch.getQuartusInstallDir() == null) {
            JOptionPane.showMessageDialog(
                mainFrame, "Environment variable QUARTUS_ROOTDIR not found. Ensure that Quartus II is installed and has been run at least once."
            );
            return false;
        }
        if (arch.getNiosInstallDir() == null) {
            JOptionPane.showMessageDialog(
                mainFrame, "Environment varilable SOPC_KIT_NIOS2 not found. Ensure that Nios II is installed."
            );
            return false;
        }
        // Call the super init now
        return super.init(mainFrame);
    }

    //**************************** POST EVENT UPDATE ***************************//

    protected FileExtensionFilter[] getConfigFileExtFilters() {
        // Return the filter for Nios II ncf files (nios configuration files)
        return new FileExtensionFilter[] {
            new FileExtensionFilter("Nios II Configuration File (*.ncf)", "ncf")
        };
    }

    /**
     * Runs after every event to recompute which actions are enabled from the current
     * configuration, compile/load state and debugger state.
     */
    protected void postEventUpdateUI(Object eventId, ActionEvent event) {
        super.postEventUpdateUI(eventId, event);
        // Update the state of the actions

        // Update config actions
        boolean
            validSysConfig = arch.getSystemConfig() != null &&
                             arch.getSystemConfig().isValid(),
            compilable = arch.getProgramConfig() != null &&
                         arch.getProgramConfig().isCompilable(),
            loadable = arch.getProgramConfig() != null &&
                       arch.getProgramConfig().isLoadable(),
            isCompilingLoading = isCompilingLoading(),
            isSessionActive = arch.getDebugger() != null &&
                              arch.getDebugger().isInSession(),
            nonStoppableDbgAction = arch.getDebugger() != null &&
                                    arch.getDebugger().areDebugActionsInProgress() &&
                                    !arch.getDebugger().areDebugActionsStoppable();

        // New, load and system configuration are locked while compiling or loading, or while a
        // debug session is active.
        uiManager.getEventAction(EVENT_CONFIG_NEW).setEnabled(
            !isCompilingLoading && !isSessionActive
        );
        uiManager.getEventAction(EVENT_CONFIG_LOAD).setEnabled(
            !isCompilingLoading && !isSessionActive
        );
        uiManager.getEventAction(EVENT_CONFIG_SAVE).setEnabled(
            validSysConfig
        );
        uiManager.getEventAction(EVENT_CONFIG_SAVE_AS).setEnabled(
            validSysConfig
        );
        uiManager.getEventAction(EVENT_CONFIG_SYSTEM).setEnabled(
            !isCompilingLoading && !isSessionActive
        );
        // The program configuration also needs a valid system configuration, since its dialog is
        // built from the system configuration.
        uiManager.getEventAction(EVENT_CONFIG_PROGRAM).setEnabled(
            validSysConfig && !isCompilingLoading && !isSessionActive
        );
        uiManager.getEventAction(EVENT_PROG_COMPILE).setEnabled(
            compilable && !isCompilingLoading && !nonStoppableDbgAction
        );
        uiManager.getEventAction(EVENT_PROG_LOAD).setEnabled(
            loadable && !isCompilingLoading && !nonStoppableDbgAction
        );
        uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD).setEnabled(
            compilable && !isCompilingLoading && !nonStoppableDbgAction
        );
    }

    //********************************* HELPERS ********************************//

    private boolean buildNiosMenu(MenuBuilder menuBuilder) {
        // Create the Nios II menu
        menuBuilder.beginMenu("Nios II");
        // Configuration items
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SYSTEM));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_PROGRAM));
        // End the menu
        menuBuilder.endMenu();
        return true;
    }

    /**
     * Adds the system and program configuration buttons followed by a separator, ahead of the
     * action buttons added in buildToolBar.
     */
    private boolean buildConfigToolBar(ToolBarBuilder toolBarBuilder) {
        // Configuration events
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_CONFIG_SYSTEM));
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_CONFIG_PROGRAM));
        toolBarBuilder.addSeparator();
        return true;
    }

}
