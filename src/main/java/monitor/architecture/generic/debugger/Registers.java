package monitor.architecture.generic.debugger;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.ui.EventListenerList;

/**
 * A cache of debuggee register values indexed by register ID, in the range 0 to count-1. A write
 * goes to the debuggee first, and the value kept is the one read back.
 */
public abstract class Registers {
	/**
	 * Debugger that owns this Registers instance.
	 */
	protected Debugger debugger;
	/**
	 * Array of register values, indexed by register ID.
	 */
	protected BigInteger[] values;
	/**
	 * Changed status of the registers per register
	 * index, indexed same as values.
	 */
	protected boolean[] changed;
	/**
	 * List of RegisterListener objects notified of register events.
	 */
	private EventListenerList<RegisterListener> registerListeners;
	
	/**
	 * Creates a new Registers object.
	 * @param debugger Debugger instance.
	 * @param registerCount Number of registers.
	 */
	public Registers(Debugger debugger, int registerCount) {
		this.debugger = debugger;
		
		values = new BigInteger[registerCount];
		for(int i = 0; i < values.length; ++i) {
			// The cache starts at zero, not null, so equals() in setValue and setValueInternal
			// never sees a null stored value.
			values[i] = BigInteger.ZERO;
		}
		changed = new boolean[registerCount];
		
		registerListeners = new EventListenerList<RegisterListener>();
	}
	
	public Debugger getDebugger() {
		return debugger;
	}
	
	/**
	 * Gets the name of the register with the specified index.
	 * @param regId Index of the register.
	 * @return Name of the register.
	 */
	public abstract String getName(int regId);
	/**
	 * Gets the register ID of the program counter register.
	 * @return Register ID of the program counter register.
	 */
	public abstract int getProgramCounter();
	/**
	 * Is the register with the specified ID editable?
	 * @param regId Register ID.
	 * @return Is the register editable?
	 */
	public abstract boolean isEditable(int regId);
	
	public int getCount() {
		return values.length;
	}
	
	public BigInteger getValue(int regId) {
		return values[regId];
	}

	public boolean setValue(int regId, BigInteger newValue) throws DebuggerException {
		// Writing a value equal to the cached one skips the debuggee entirely. Passing null throws
		// NullPointerException inside writeRegisterValue or the read, depending on the subclass.
		if(!values[regId].equals(newValue)) {
			debugger.writeRegisterValue(regId, newValue);
			// Read the value back from the debuggee to be sure
			// (not all write operations are translated 100% the same)
			newValue = debugger.readRegisterValue(regId);
			setValueInternal(regId, newValue);
		}
		// This always returns true. Failures are reported only through DebuggerException.
		return true;
	}
	
	/**
	 * Has a register's value changed?
	 * @param regId Register ID.
	 * @return Has the register's value changed?
	 */
	public boolean hasChanged(int regId) {
		return changed[regId];
	}
	
	/**
	 * Set the changed state of a register.
	 * @param regId Register ID.
	 * @param changed New changed state.
	 */
	public void setChanged(int regId, boolean changed) {
		this.changed[regId] = changed;
	}
	
	/**
	 * Clears the changed flag of all registers.
	 */
	public void clearChangedFlags() {
		for(int i = 0; i < changed.length; ++i) {
			changed[i] = false;
		}
	}
	
	public void addRegisterListener(RegisterListener listener) {
		registerListeners.addListener(listener);
	}
	
	public boolean removeRegisterListener(RegisterListener listener) {
		return registerListeners.removeListener(listener);
	}
	
	public void refreshAllValues() throws DebuggerException {
		for(int regId = 0; regId < values.length; ++regId) {
			// The flag is reset first, so after a refresh it marks only the registers that differ
			// from the previous cached value.
			changed[regId] = false;
			setValueInternal(regId, debugger.readRegisterValue(regId));
		}
	}
	
	/**
	 * Sets a new value for the specified register.
	 * This is intended to be used to update the register's
	 * display value from the debuggee when needed.
	 * @param regId Register ID.
	 * @param newValue New register's value.
	 */
	protected void setValueInternal(int regId, BigInteger newValue) {
		// Both the changed flag and the listener event fire only when the value really differs.
		// The flag stays set until it is cleared explicitly.
		if(!values[regId].equals(newValue)) {
			changed[regId] = true;
			BigInteger oldValue = values[regId];
			values[regId] = newValue;
			onRegisterValueChanged(regId, oldValue, newValue);
		}
	}
	
	protected void onRegisterValueChanged(int regId, BigInteger oldValue, BigInteger newValue) {
		try {
			registerListeners.invoke(
					RegisterListener.class.getMethod(
						"onRegisterValueChanged", Registers.class, int.class, BigInteger.class, BigInteger.class),
					this, regId, oldValue, newValue);
		}
		catch(NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
}
