package monitor.architecture.generic.debugger.trace;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.ui.EventListenerList;

/**
 * This base class is responsible for maintaining the {@link Sequence
 * trace sequences} as well as keeping them synchronized with the debugger.
 * <p>
 * Updates requested through {@link #update(Block, Block)} are processed
 * on the {@link UpdateThread update thread}.
 */
public abstract class Trace implements DebugEventListener {	
	/** The debugger whose events trigger trace updates. */
	protected final Debugger debugger;
	/** Whether the trace is enabled. */
	protected boolean enabled;
	/** The sequence updating thread. */
	protected UpdateThread updateThread;
	/** The debug sequence. */
	protected Sequence debugSeq;
	/** The pure trace. */
	protected Sequence pureSeq;
	
	/** The trace listeners. */
	private EventListenerList<TraceListener> traceListeners;
	
	
	/**
	 * Creates a new trace and registers it with the provided debugger.
	 * 
	 * @param debugger
	 *            the debugger whose events trigger updates of the trace.
	 */
	public Trace(Debugger debugger) {
		this.debugger = debugger;
		
		// Initialize state.
		enabled = false;
		traceListeners = new EventListenerList<>();
		
		// Create the traces.
		debugSeq = createSequence("debug");
		pureSeq = createSequence("pure");		
		
		// Listen to debug events.
		debugger.addDebugEventListener(this);
		
		// Create update thread.
		updateThread = new UpdateThread();
		// As a daemon, this thread, whose run loop never exits, does not keep the JVM alive.
		updateThread.setDaemon(true);
		updateThread.start();
	}
	
	/**
	 * Adds a trace listener.
	 * 
	 * @param listener
	 *            the trace listener to add.
	 */
	public void addTraceListener(TraceListener listener) {
		traceListeners.addListener(listener);
	}
	
	/**
	 * Removes a trace listener.
	 * 
	 * @param listener
	 *            the trace listener to remove.
	 * @return <code>true</code> if the listener was removed,
	 *         <code>false</code> if it was not in the set of listeners.
	 */
	public boolean removeTraceListener(TraceListener listener) {
		return traceListeners.removeListener(listener);
	}

	/**
	 * Clears the trace.
	 */
	public void clear() {
		debugSeq.clear();
		pureSeq.clear();
		
		// The local sequences are cleared regardless of state. The architecture buffer is reset
		// only while recording is enabled.
		if ( enabled )
			// A trace recording was in progress on the architecture, clear the
			// trace by executing the trace reset function.
			resetTraceBuffer();
	}
	
	/**
	 * Called when an architecture is launched.  Clears the trace.
	 */
	public void launch() {
		debugSeq.clear();
		pureSeq.clear();
	}
	
	/**
	 * Sets whether the trace is enabled.
	 * 
	 * @param enabled
	 *            the new enabled status.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Gets whether the trace is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onDebugActionStart(Debugger debugger) {
		// Nothing to do.
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onDebugActionEnd(Debugger debugger) {
		// Nothing to do.
	}
	
	/**
	 * If enabled, the trace recording is reset.
	 */
	@Override
	public void onSingleStepStart(Debugger debugger) {
		if ( enabled ) {
			// Reset trace buffer for tracing this instruction.
			resetTraceBuffer();
		}
	}
	
	/**
	 * If enabled, the trace is updated.
	 */
	@Override
	public void onSingleStepEnd(Debugger debugger) {
		if ( enabled ) {
			// Perform trace update.
			update(MarkerBlock.SINGLE_STEP_CMD_MARKER, null);
		}
	}
	
	/**
	 * If enabled, the trace recording is reset.
	 */
	@Override
	public void onContinueStart(Debugger debugger) {
		if ( enabled ) {
			// Reset trace buffer for tracing this run.
			resetTraceBuffer();
		}
	}
	
	/**
	 * If enabled, the trace is updated.
	 */
	@Override
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		if ( enabled ) {
			// Perform trace update.
			update(MarkerBlock.CONTINUE_CMD_MARKER, forcedHalt ? MarkerBlock.USER_HALT_MARKER : MarkerBlock.BREAKPOINT_MARKER );
		}
	}
	
	/**
	 * If enabled, the trace is reset.
	 */
	@Override
	public void onSystemReset(Debugger debugger) {
		if ( enabled ) {
			// Reset trace due to system reset.
			resetTraceBuffer();
		}
	}



	/**
	 * Enumeration of the different {@link Sequence sequence} types that
	 * can be returned using {@link #getSequence(Trace.SequenceType)}
	 */
	public enum SequenceType {
		/** The trace visible to the debugger. */
		DEBUG,
		/** The pure trace. */
		PURE
	}
	
	/**
	 * Gets the correct sequence based on the provided sequence type.
	 * 
	 * @param type
	 *            the type of sequence to return.
	 * @return the trace specified by the provided type.
	 */
	public Sequence getSequence(Trace.SequenceType type) {
		switch (type) {
		case DEBUG	: return debugSeq;
		case PURE	: return pureSeq;
		// This is reachable only with a null type, which throws NullPointerException from the
		// switch first, or with a constant added to SequenceType later.
		default		: throw new IllegalArgumentException("Invalid sequence type.");
		}
	}
	
	
	/**
	 * Creates the type of trace specific to the architecture.
	 * 
	 * @param name
	 *            the name of the trace.
	 */
	protected abstract Sequence createSequence(String name);
	
	/**
	 * Reset the trace buffer on the architecture.
	 * 
	 * @return <code>true</code> if tracing is enabled, <code>false</code>
	 *         otherwise.
	 */
	protected abstract boolean resetTraceBuffer();

	
	
	/** Notifies trace listeners that an update has started. */
	protected void onTraceUpdateStart() {
		try {
			// Listener methods are looked up by name through reflection. Renaming them in
			// TraceListener surfaces only as this RuntimeException at runtime.
			traceListeners.invoke(TraceListener.class.getMethod("onTraceUpdateStart", Trace.class), this);
		}
		catch ( NoSuchMethodException e ) {
			throw new RuntimeException(e);
		}
	}
	
	/** Notifies trace listeners that an update has completed. */
	protected void onTraceUpdateComplete() {
		try {
			traceListeners.invoke(TraceListener.class.getMethod("onTraceUpdateComplete", Trace.class), this);
		}
		catch ( NoSuchMethodException e ) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Starts an update of the trace on the update thread.  The caller of this
	 * function should have previously called {@link #resetTraceBuffer} and
	 * <code>beginBlock</code> should correspond to the {@link MarkerBlock
	 * marker block} that caused the beginning of this possible update.  The
	 * caller must provide an <code>endBlock</code> if possible.
	 * 
	 * @param beginBlock
	 *            the block before the block that caused the trace update to
	 *            begin.
	 * @param endBlock
	 *            the block that stopped the execution, or <code>null</code>.
	 */
	protected void update(Block beginBlock, Block endBlock) {
		updateThread.startUpdate(beginBlock, endBlock);
	}
	
	/**
	 * Processes the correct information from the architecture and
	 * uses it to update the traces.
	 * 
	 * @param beginBlock
	 *            the first block of information that should be
	 *            used to update the trace sequence(s).
	 * @param endBlock
	 *            the last block of information that should be
	 *            used to update the trace sequence(s), may be
	 *            <code>null</code>.
	 */
	protected abstract void doTraceProcessing(Block beginBlock, Block endBlock);
	
	
	
	/**
	 * The sequence update thread.  Trace processing runs on this thread
	 * rather than on the thread that delivers debug events.
	 */
	private class UpdateThread extends Thread {
		private final Object updateStartObj;
		private volatile boolean updateStart;
		private volatile Block updateBeginBlock;
		private volatile Block updateEndBlock;
		
		public static final long TIME_BETWEEN_QUERY_ATTEMPTS = 10;
		
		public UpdateThread() {
			super("Trace.UpdateThread");
			updateStartObj = new Object();
		}
		
		@Override
		public void run() {
			Block l_beginBlock, l_endBlock;
			
			while ( true ) {
				synchronized ( updateStartObj ) {
					// Waiting in a loop guards against spurious wakeups, and an interrupt is
					// swallowed so the thread keeps waiting. The flag is set only under
					// updateStartObj, so a request made just before this wait is not lost.
					while ( !updateStart ) {
						try {
							updateStartObj.wait();
						}
						catch ( InterruptedException e ) { }
					}
					// Update start was just set to true.  Capture the block
					// markers.
					l_beginBlock = updateBeginBlock;
					l_endBlock = updateEndBlock;
					// Requests are coalesced: a second startUpdate arriving before this point
					// overwrites the first pair, and only the latest one is processed.
					updateStart = false;
				}
				
				// Block markers have been captured.  Start actual trace
				// processing.
				onTraceUpdateStart();
				// This runs outside the lock, so startUpdate never blocks on trace processing. A
				// request made while processing is running is picked up on the next loop pass.
				doTraceProcessing(l_beginBlock, l_endBlock);
				onTraceUpdateComplete();
			}
		}
		
		public void startUpdate(Block beginBlock, Block endBlock) {
			synchronized ( updateStartObj ) {
				updateBeginBlock = beginBlock;
				updateEndBlock = endBlock;
				updateStart = true;

				// There is only one waiting thread, so notifyAll wakes at most that one; notify
				// would do the same here.
				updateStartObj.notifyAll();
			}
		}
	}
	
}
