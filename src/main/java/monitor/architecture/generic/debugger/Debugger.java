package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Vector;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.ui.EventListenerList;

/**
 * Abstract base for an architecture's debugger. It owns the per-session helper objects, tracks a
 * stack of in-progress debug actions, and forwards status and debug events to listeners.
 */
public abstract class Debugger {
	/**
	 * Is there a debug session in progress?
	 */
	private boolean inSession;
	/**
	 * Debug session status identifier string. If not null, it is
	 * shown in brackets in the title string.
	 */
	private String status;
	/**
	 * Listener objects notified of status changes.
	 */
	private EventListenerList<StatusListener> statusListeners;
	
	protected Symbols symbols;
	protected SourceCode sourceCode;
	protected Registers registers;
	protected Memory memory;
	protected Disassembler disassembler;
	protected ExpressionEvaluator expressionEvaluator;
	protected Memory expressionEvaluatorMemory;
	protected Breakpoints breakpoints;
	protected Terminal terminal;
	protected Trace trace;
	
	/**
	 * Value captured from program counter before first instruction
	 * is executed in the debug session.
	 */
	protected BigInteger initialPCValue;
	
	/**
	 * List of currently active debugger actions, meant to
	 * contain whether the current action can be stopped or requires
	 * a reset.
	 */
	private Vector<Boolean> dbgActionsStoppable;
	/**
	 * List of DebugEventListener objects notified of debug events.
	 */
	private EventListenerList<DebugEventListener> debugEventListeners;
	
	/**
	 * Debugger architecture.
	 */
	protected Architecture arch;
	
	/**
	 * The listener lists and action stack are created before createDebuggerObjects(), so
	 * overridden factory methods that run during construction can already register listeners.
	 * Subclass fields are not yet initialized at that point.
	 */
	public Debugger(Architecture arch) {
		this.arch = arch;
		
		inSession = false;
		statusListeners = new EventListenerList<StatusListener>();
		debugEventListeners = new EventListenerList<DebugEventListener>();
		dbgActionsStoppable = new Vector<Boolean>();
		
		createDebuggerObjects();
	}
	
	public Architecture getArchitecture() {
		return arch;
	}
	
	/**
	 * Gets the title bar status string in bracketed form or
	 * an empty string if there is no status to display.
	 * @return Formatted status string ("[Status]" or empty).
	 */
	public String getTitleString() {
		// With status "Paused" this returns "[Paused]". Before any status is set it returns an
		// empty string.
		return status != null ? "[" + status + "]" : "";
	}
	
	/**
	 * Creates various object required for debugging.
	 * Should be called by the object constructor.
	 * Subclasses that need to modify the list of
	 * created objects should override this method.
	 */
	protected void createDebuggerObjects() {
		// The objects are created in this order, but none of them is initialized here. The init*
		// steps run later, from initDebuggerObjects().
		symbols = createSymbols();
		sourceCode = createSourceCode();
		registers = createRegisters();
		memory = createMemory();
		disassembler = createDisassembler();
		expressionEvaluator = createExpressionEvaluator();
		// This is a second, separate instance from createMemory(), so evaluator scratch writes
		// never go into the displayed memory object.
		expressionEvaluatorMemory = createMemory(); // Worker memory for the expression evaluator
		breakpoints = createBreakpoints();
		terminal = createTerminal();
		trace = createTrace();
	}
	
	/**
	 * Initializes the debugger objects, one init step at a time.
	 * Subclasses that need different objects or init steps should
	 * override this method or the individual init methods.
	 * Return false here to abort debug session start.
	 * @return Were the debugger objects initialized successfully?
	 */
	protected boolean initDebuggerObjects() {
		// The order matters. initExpressionEvaluator reads the registers filled by initRegisters,
		// and storeInitialPCValue reads the program counter from them. Each step's name is
		// published as the status before it runs, so a failure leaves the failed step's name
		// showing.
		setStatus("Init symbols");
		if(!initSymbols()) {
			return false;
		}
		setStatus("Init source code");
		if(!initSourceCode()) {
			return false;
		}
		setStatus("Init registers");
		if(!initRegisters()) {
			return false;
		}
		setStatus("Init memory");
		if(!initMemory()) {
			return false;
		}
		setStatus("Init disassembler");
		if(!initDisassembler()) {
			return false;
		}
		setStatus("Init expression evaluator");
		if(!initExpressionEvaluator()) {
			return false;
		}
		setStatus("Init breakpoints");
		if(!initBreakpoints()) {
			return false;
		}
		setStatus("Init terminal");
		if(!initTerminal()) {
			return false;
		}
		setStatus("Init trace");
		if(!initTrace()) {
			return false;
		}
		setStatus("Init misc");
		// This must come after initRegisters. Before that, every register value is still the
		// BigInteger.ZERO set by the Registers constructor.
		if(!storeInitialPCValue()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Performs the necessary actions to begin a debug session
	 * and prepare it for interaction.
	 * Return false here to abort debug session start.
	 * @return Was the debug session started successfully?
	 */
	public boolean startSession() {
		// Only the flag is set here. initDebuggerObjects is not called from this method.
		inSession = true;
		
		return true;	
	}
	
	/**
	 * Performs the necessary actions to close the currently
	 * active debug session.
	 * Return false here to abort debug session end.
	 * @return Was the debug session ended successfully?
	 */
	public boolean endSession() {
		inSession = false;
		
		return true;
	}
	
	/**
	 * Is there a debug session active?
	 * @return Is a debug session active?
	 */
	public boolean isInSession() {
		return inSession;
	}
	
	public void addStatusListener(StatusListener listener) {
		statusListeners.addListener(listener);
	}
	
	public boolean removeStatusListener(StatusListener listener) {
		return statusListeners.removeListener(listener);
	}
	
	public String getStatus() {
		return status;
	}
	
	protected void setStatus(String status) {
		// Listeners are notified only when the text actually changes. Setting the same status
		// twice fires a single event, and setting null never fires one.
		if(this.status == null || !this.status.equals(status)) {
			this.status = status;
			onStatusChanged();
		}
	}
	
	private void onStatusChanged() {
		try {
			// The listener method is looked up by name and signature through reflection. Renaming
			// or changing the parameters of StatusListener.onStatusChanged turns this into a
			// RuntimeException at runtime, not a compile error.
			statusListeners.invoke(
					StatusListener.class.getMethod(
						"onStatusChanged", Debugger.class, String.class),
					this, status);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public Symbols getSymbols() {
		return symbols;
	}
	
	protected abstract Symbols createSymbols();
	
	/**
	 * Imports symbols. If no symbols could be loaded,
	 * a warning is logged and the debugging session
	 * continues anyway.
	 * @return Should the debugging session continue?
	 */
	protected boolean initSymbols() {
		// A failed import is only logged, so sessions can run without symbols. Callers of
		// lookupSymbol must then handle null.
		if(symbols.importSymbols()) {
			Logger.info("Symbols loaded.");
		}
		else {
			Logger.warning("WARNING: No symbols loaded.");
		}
		return true;
	}
	
	public SourceCode getSourceCode() {
		return sourceCode;
	}
	
	protected abstract SourceCode createSourceCode();
	
	/**
	 * Imports source code. If no source code could be loaded,
	 * a warning is logged and the debugging session
	 * continues anyway.
	 * @return Should the debugging session continue?
	 */
	protected boolean initSourceCode() {
		if(sourceCode.importSourceCode()) {
			Logger.info("Source code loaded.");
		}
		else {
			Logger.warning("WARNING: No source code loaded.");
		}
		return true;
	}
	
	public Registers getRegisters() {
		return registers;
	}
	
	public abstract void writeRegisterValue(int regId, BigInteger value) throws DebuggerException;
	public abstract BigInteger readRegisterValue(int regId) throws DebuggerException;
	
	protected abstract Registers createRegisters();
	
	/**
	 * Initializes register values.
	 * Reads the initial register values from the debuggee.
	 * If the values can not be retrieved, an error is logged
	 * and the debugging session is aborted.
	 * @return Should the debugging session continue?
	 */
	protected boolean initRegisters() {
		try {
			// If any single register read fails, the session start is aborted. Registers read
			// before the failure keep their new values.
			registers.refreshAllValues();
		}
		catch(DebuggerException ex) {
			Logger.error("ERROR: Could not retrieve initial register values. (" + ex + ")");
			return false;
		}
		// The initial read marks every nonzero register as changed. Clearing the flags here means
		// the first view shows no false changes.
		registers.clearChangedFlags();
		
		return true;
	}
	
	public Memory getMemory() {
		return memory;
	}
	
	public abstract void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize) throws DebuggerException;
	
	/**
	 * Writes memory values starting from the specified address
	 * and ending to the specified address (exclusive bound).
	 * The address span is divided evenly between the values.
	 * @throws DebuggerException 
	 */
	public void writeMemoryValues(BigInteger startAddress, BigInteger endAddress, BigInteger[] values) throws DebuggerException {
		// intValue() silently truncates spans above int range. For example, start 0x100, end 0x110
		// and 4 values gives a span of 16, which is written as 4-byte values. An empty values
		// array throws ArithmeticException.
		int addressSpan = endAddress.subtract(startAddress).intValue();
		if((addressSpan % values.length) != 0) {
			throw new IllegalArgumentException("Parameters results in incomplete values in address span.");
		}
		writeMemoryValues(startAddress, values, addressSpan / values.length);
	}
	
	public abstract BigInteger[] readMemoryValues(BigInteger startAddress, int valueCount, int valueByteSize) throws DebuggerException;
	
	/**
	 * Reads memory values starting from the specified address
	 * and ending to the specified address (exclusive bound).
	 * Reading is done in units of valueByteSize bytes.
	 * @throws DebuggerException 
	 */
	public BigInteger[] readMemoryValues(BigInteger startAddress, BigInteger endAddress, int valueByteSize) throws DebuggerException {
		// For example, start 0x100, end 0x108 and valueByteSize 2 reads 4 values. A span of 7 with
		// size 2 is rejected, and a valueByteSize of 0 throws ArithmeticException.
		int addressSpan = endAddress.subtract(startAddress).intValue();
		if((addressSpan % valueByteSize) != 0) {
			throw new IllegalArgumentException("Parameters results in incomplete values in address span.");
		}
		return readMemoryValues(startAddress, addressSpan / valueByteSize, valueByteSize);
	}
	
	protected abstract Memory createMemory();
	
	/**
	 * Initializes the memory system.
	 * @return Should the debugging session continue?
	 */
	protected boolean initMemory() {
		// Start out in diff mode
		memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		return true;
	}
	
	public Disassembler getDisassembler() {
		return disassembler;
	}
	
	protected abstract Disassembler createDisassembler();
	
	/**
	 * Initializes the disassembler system.
	 * @return Should the debugging session continue?
	 */
	protected boolean initDisassembler() {
		return true;
	}
	
	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}
	
	protected abstract ExpressionEvaluator createExpressionEvaluator();

	/**
	 * Initializes the expression evaluator
	 * with the currently loaded set of values.
	 * @return Should the debugging session continue?
	 */
	protected boolean initExpressionEvaluator() {
		// This runs after initRegisters so the evaluator starts with the freshly read values, not
		// the constructor's zeros.
		expressionEvaluator.updateRegisterValues(registers);
		return true;
	}
	
	public Breakpoints getBreakpoints() {
		return breakpoints;
	}
	
	/**
	 * Returns all the different types of breakpoints this
	 * debugger architecture supports.
	 * @return List of breakpoint types.
	 */
	public abstract int[] getBreakpointTypes();
	
	/**
	 * Returns the display name of the specified breakpoint type.
	 */
	public abstract String getBreakpointTypeName(int typeId);
	
	/**
	 * Sets a specific breakpoint's enabled state.
	 * @return Was the breakpoint type supported?
	 */
	public abstract boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException;
	
	protected abstract Breakpoints createBreakpoints();
	
	/**
	 * Initializes the breakpoint list and the
	 * system for controlling it.
	 * @return Should the debugging session continue?
	 */
	protected boolean initBreakpoints() {
		return true;
	}
	
	public Terminal getTerminal() {
		return terminal;
	}
	
	protected Terminal createTerminal() {
		return null;
	}
	
	/**
	 * Starts up the built-in terminal of the debugger
	 * if one has been created.
	 * @return Should the debugging session continue?
	 */
	protected boolean initTerminal() {
		if(terminal != null) {
			// Terminal and trace are optional. The default factories return null, so these steps
			// do nothing unless a subclass creates them.
			terminal.launch();
		}
		return true;
	}
	
	public Trace getTrace() {
		return trace;
	}
	
	protected Trace createTrace() {
		return null;
	}
	
	/**
	 * Starts up the built-in trace window of the debugger
	 * if one has been created.
	 * @return Should the debugging session continue?
	 */
	protected boolean initTrace() {
		if(trace != null) {
			trace.launch();
			trace.setEnabled(true);
		}
		return true;
	}
	
	protected boolean storeInitialPCValue() {
		initialPCValue = registers.getValue(registers.getProgramCounter());
		return true;
	}
	
	/**
	 * Executes one instruction of code and returns.
	 * The implementation should leave the system into a paused
	 * state where further operations on the registers and
	 * memory can be performed.
	 * @throws DebuggerException Thrown on debugger errors.
	 */
	public abstract void singleStepExec() throws DebuggerException;
	
	/**
	 * Begins continuous execution mode and returns.
	 * The implementation should leave the system into a paused
	 * state where further operations on the registers and
	 * memory can be performed.
	 * @throws DebuggerException Thrown on debugger errors.
	 */
	public abstract void continueExec() throws DebuggerException;
	
	/**
	 * Halts the execution of the debuggee system.
	 * The implementation should leave the system into a paused
	 * state where further operations on the registers and
	 * memory can be performed.
	 * @throws DebuggerException Thrown on debugger errors.
	 */
	public abstract void stopExec() throws DebuggerException;
	
	/**
	 * Executes one instruction of code and repeats the
	 * process until the specified expression is true.
	 * @throws DebuggerException Thrown on debugger errors.
	 */
	public abstract void runUntilExec(Expression event) throws DebuggerException;
	
	/**
	 * Resets the program counter to the value it had when the
	 * debug session was initialized.
	 * @throws DebuggerException Thrown on debugger errors.
	 */
	public void restartExec() throws DebuggerException {
		// If storeInitialPCValue has not run, initialPCValue is null and setValue throws
		// NullPointerException on the equals call.
		registers.setValue(registers.getProgramCounter(), initialPCValue);
	}
	
	/**
	 * Resets the system.
	 * @return Was the system successfully reset?
	 */
	public abstract boolean resetSystem();
	
	/**
	 * Actions nest like a stack. Every start must be paired with exactly one endDebugAction, or
	 * areDebugActionsInProgress stays true.
	 */
	public void startDebugAction(boolean stoppable) {
		dbgActionsStoppable.add(stoppable);
		onDebugActionStart();
	}
	
	public void endDebugAction() {
		// Pops the most recent action. Calling this with no action in progress throws
		// ArrayIndexOutOfBoundsException.
		dbgActionsStoppable.removeElementAt(dbgActionsStoppable.size() - 1);
		onDebugActionEnd();
	}
	
	public boolean areDebugActionsInProgress() {
		return dbgActionsStoppable.size() > 0;
	}
	
	/**
	 * This is true only if every active action is stoppable. One non-stoppable action means a
	 * reset is required. With no actions active, it returns true.
	 */
	public boolean areDebugActionsStoppable() {
		boolean stoppable = true;
		
		Iterator<Boolean> stoppableIter = dbgActionsStoppable.iterator();
		while(stoppableIter.hasNext()) {
			stoppable &= stoppableIter.next();
		}
		
		return stoppable;
	}
	
	public void addDebugEventListener(DebugEventListener listener) {
		debugEventListeners.addListener(listener);
	}
	
	public boolean removeDebugEventListener(DebugEventListener listener) {
		return debugEventListeners.removeListener(listener);
	}
	
	protected void onDebugActionStart() {
		// Clear any expression evaluator memory entries before processing
		expressionEvaluator.getMemory().clear();
		
		try {
			debugEventListeners.invoke(
					DebugEventListener.class.getMethod(
						"onDebugActionStart", Debugger.class),
					this);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void onDebugActionEnd() {
		// Update expression evaluator with new register values
		expressionEvaluator.updateRegisterValues(registers);
		
		try {
			debugEventListeners.invoke(
					DebugEventListener.class.getMethod(
						"onDebugActionEnd", Debugger.class),
					this);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void onSingleStepStart() {
		// The status is set before startDebugAction, so listeners for the action start already see
		// "Running".
		setStatus("Running");
		startDebugAction(true);
		
		try {
			debugEventListeners.invoke(
					DebugEventListener.class.getMethod(
						"onSingleStepStart", Debugger.class),
					this);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void onSingleStepEnd() {
		// The action is popped before the status changes to "Paused". This refreshes evaluator
		// registers first and then re-enters diff mode, so the next memory view is compared
		// against this stop point.
		endDebugAction();
		setStatus("Paused");
		memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		
		try {
			debugEventListeners.invoke(
					DebugEventListener.class.getMethod(
						"onSingleStepEnd", Debugger.class),
					this);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void onContinueStart() {
		setStatus("Running");
		startDebugAction(true);
		
		try {
			debugEventListeners.invoke(
					DebugEventListener.class.getMethod(
						"onContinueStart", Debugger.class),
					this);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void onContinueEnd(boolean forcedHalt) {
		endDebugAction();
		setStatus("Paused");
		memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		
		try {
			debugEventListeners.invoke(
					DebugEventListener.class.getMethod(
						"onContinueEnd", Debugger.class, boolean.class),
					this, forcedHalt);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void onSystemReset() {
		try {
			debugEventListeners.invoke(
					DebugEventListener.class.getMethod(
						"onSystemReset", Debugger.class),
					this);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
}
