package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Registers;

/**
 * Notified when a register value changes. Called by reflection.
 */
public interface RegisterListener {
	/**
	 * regId is the register's index in registers, as Registers.getName takes it.
	 */
	public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue);
}
