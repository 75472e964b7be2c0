/*
 * Registry of breakpoints for one debugger, indexed first by type code and then by address.
 * addBreakpoint creates the right subclass, stores it, enables it through the debugger and tells
 * listeners; removeBreakpoint runs these steps in reverse. As a session listener it re-applies
 * enabled breakpoints when a session starts. testBreakpoints reports the first breakpoint that
 * hits.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.EventListenerList;

public class Breakpoints implements SessionListener {
	protected final Debugger debugger;
	/**
	 * Each type holds at most one breakpoint per address; inner maps are created on first use and
	 * never dropped.
	 */
	protected Map<Integer, Map<BigInteger, Breakpoint>> breakpointsMap;
	protected EventListenerList<BreakpointListener> breakpointListeners;
	
	public Breakpoints(Debugger debugger) {
		this.debugger = debugger;
		this.breakpointListeners = new EventListenerList<BreakpointListener>();
		this.breakpointsMap = new HashMap<Integer, Map<BigInteger, Breakpoint>>();
		
		debugger.getArchitecture().addSessionListener(this);
	}
	
	public Debugger getDebugger() {
		return debugger;
	}
	
	public void onSessionPreStart(Architecture arch) { }
	
	/**
	 * Calls the debugger directly instead of setEnabled, because these flags already read true and
	 * setEnabled would skip them. A failure for one breakpoint is logged and the loop goes on; a
	 * false return is not checked here.
	 */
	public void onSessionStart(Architecture arch) {
		for( Iterator<Map<BigInteger, Breakpoint>> breakpointMapIter = breakpointsMap.values().iterator(); breakpointMapIter.hasNext(); ) {
			Map<BigInteger, Breakpoint> breakpointMap = breakpointMapIter.next();
			for( Iterator<Breakpoint> breakpointIter = breakpointMap.values().iterator(); breakpointIter.hasNext(); ) {
				Breakpoint breakpoint = breakpointIter.next();
				if( breakpoint.isEnabled() ) {
					try {
						debugger.setBreakpointEnabledState(breakpoint, true);
					} catch( DebuggerException e ) {
						Logger.error("ERROR: Could not enable " + debugger.getBreakpointTypeName(breakpoint.getType()) + " @ " + arch.convertMemoryAddressValueToString(breakpoint.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
					}
				}
			}
		}
	}
	
	public void onSessionPreEnd(Architecture arch) { }
	public void onSessionEnd(Architecture arch) { }
	
	/**
	 * Only unregisters from the architecture; the stored breakpoints and listeners stay as they
	 * are.
	 */
	public void onSessionClear(Architecture arch) {
		arch.removeSessionListener(this);
	}
	
	public void addBreakpointListener(BreakpointListener listener) {
		breakpointListeners.addListener(listener);
	}
	
	public boolean removeBreakpointListener(BreakpointListener listener) {
		return breakpointListeners.removeListener(listener);
	}
	
	/**
	 * createBreakpoint runs before any map change, so a rejected type or address leaves the
	 * registry untouched. An existing breakpoint at the same type and address is replaced in the
	 * map without being disabled or reported as removed.
	 */
	public Breakpoint addBreakpoint(int type, BigInteger address) throws DebuggerException, BreakpointAddressException {
		Breakpoint breakpoint = createBreakpoint(type, address);
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(type);
		if( breakpointMap == null ) {
			breakpointMap = new HashMap<BigInteger, Breakpoint>();
			breakpointsMap.put(type, breakpointMap);
		}
		breakpointMap.put(address, breakpoint);
		// The entry is stored before enabling. If setEnabled throws, the breakpoint stays
		// registered but disabled and no added event fires; if the debugger declines, it stays
		// disabled yet the added event still fires.
		breakpoint.setEnabled(true);
		onBreakpointAdded(breakpoint);
		return breakpoint;
	}
	
	/**
	 * Disabling first lets the debugger drop it while it is still registered, and if that throws
	 * the entry remains. A map for the breakpoint's type must already exist, since the lookup is
	 * used without a null check.
	 */
	public void removeBreakpoint(Breakpoint breakpoint) throws DebuggerException {
		breakpoint.setEnabled(false);
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(breakpoint.getType());
		breakpointMap.remove(breakpoint.getAddress());
		onBreakpointRemoved(breakpoint);
	}
	
	public Breakpoint getBreakpoint(int type, BigInteger address) {
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(type);
		if( breakpointMap != null ) {
			return breakpointMap.get(address);
		} else {
			return null;
		}
	}
	
	/**
	 * The view is backed by the live inner map, so later additions and removals show through it.
	 */
	public Collection<Breakpoint> getBreakpoints(int type) {
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(type);
		if( breakpointMap != null ) {
			return Collections.unmodifiableCollection(breakpointMap.values());
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Type codes 0 to 3 map to instruction, read, write and access breakpoints. For code 0 the
	 * instruction is disassembled first; a bad instruction address becomes
	 * BreakpointAddressException and a memory error is rethrown unchecked.
	 */
	protected Breakpoint createBreakpoint(int type, BigInteger address) throws DebuggerException, BreakpointAddressException {
		switch( type ) {
			case 0: {
				Instruction instr;
				try {
					instr = debugger.getDisassembler().disassemble(address);
				} catch( InstructionAddressException e ) {
					throw new BreakpointAddressException();
				} catch( MemoryAddressException e ) {
					throw new RuntimeException(e);
				}
				return new InstructionBreakpoint(this, address, instr);
			}
			case 1:
				return new ReadWatchpoint(this, address);
			case 2:
				return new WriteWatchpoint(this, address);
			case 3:
				return new AccessWatchpoint(this, address);
			default:
				throw new IllegalArgumentException("Unsupported breakpoint type.");
		}
	}
	
	public static class BreakpointTestResult {
		public final Breakpoint breakpoint;
		public final Breakpoint.TestResult testResult;
		
		public BreakpointTestResult(Breakpoint breakpoint, Breakpoint.TestResult testResult) {
			this.breakpoint = breakpoint;
			this.testResult = testResult;
		}
	}
	
	/**
	 * Only the type codes the debugger lists are scanned, in its order. Within a type the HashMap
	 * order applies, so which of two simultaneous hits wins is not fixed. The scan stops at the
	 * first result other than NO_HIT, HIT_AND_CONTINUE included.
	 */
	public BreakpointTestResult testBreakpoints() {
		int[] breakpointTypes = debugger.getBreakpointTypes();
		for( int i = 0; i < breakpointTypes.length; ++i ) {
			Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get(breakpointTypes[i]);
			if( breakpointMap != null ) {
				for( Iterator<Breakpoint> breakpointIter = breakpointMap.values().iterator(); breakpointIter.hasNext(); ) {
					Breakpoint breakpoint = breakpointIter.next();
					Breakpoint.TestResult testResult = breakpoint.test(debugger);
					if( testResult != Breakpoint.TestResult.NO_HIT ) {
						return new BreakpointTestResult(breakpoint, testResult);
					} 
				}
			}
		}
		return new BreakpointTestResult(null, Breakpoint.TestResult.NO_HIT);
	}

    public boolean hasBreakpoint(int type, BigInteger address) {
		Map<BigInteger, Breakpoint> breakpointMap = breakpointsMap.get( type );
        return breakpointMap != null && breakpointMap.get( address ) != null;
	}

    /**
     * The listener method is looked up reflectively by name on every call, and a missing method is
     * rethrown unchecked.
     */
    protected void onBreakpointAdded(Breakpoint breakpoint) {
        try {
            breakpointListeners.invoke( BreakpointListener.class.getMethod( "onBreakpointAdded", Breakpoints.class, Breakpoint.class ), this, breakpoint );
        } catch( NoSuchMethodException e ) {
            throw new RuntimeException( e );
        }
    }
	
	protected void onBreakpointRemoved(Breakpoint breakpoint) {
		try {
			breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointRemoved", Breakpoints.class, Breakpoint.class), this, breakpoint);
		} catch( NoSuchMethodException e ) {
			throw new RuntimeException(e);
		}
	}
	
	protected void onBreakpointEnabledChanged(Breakpoint breakpoint) {
		try {
			// The reflected name must match the BreakpointListener method, which differs from this
			// method's own name.
			breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointEnableChanged", Breakpoints.class, Breakpoint.class), this, breakpoint);
		} catch( NoSuchMethodException e ) {
			throw new RuntimeException(e);
		}	
	}
}
