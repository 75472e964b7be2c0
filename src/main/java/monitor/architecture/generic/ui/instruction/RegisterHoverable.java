package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

/**
 * RegisterHoverable shows, as its tooltip, the name and the current value
 * of a register.
 *
 */
public class RegisterHoverable
	extends Hoverable
{
	protected final int regId;

	/**
	 * A negative regId stands for a register the debugger has no id for; it gets no tooltip.
	 */
	public RegisterHoverable( final int regId ) {
		this.regId = regId;
	}

	public String getToolTipText() {
		// Checked first so a negative id never reaches the register lookup.
		if (regId < 0) {
			return null;
		}
		// Globals.gArch must be set before any tooltip is requested.
		final Registers registers = Globals.gArch.getDebugger().getRegisters();

		// The value is read each time the tooltip is requested, so it is always current.
		final BigInteger value = registers.getValue( regId );
		return registers.getName( regId ) + ": " + Globals.gArch.convertRegisterValueToString(
			value, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
		);
	}
}
