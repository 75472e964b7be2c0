/*
 * Builds a tooltip from the address formed by a register's current value plus a fixed offset,
 * followed by the memElemSize-byte memory value read there. Both the register and the memory are
 * read from the global debugger on each request, so the text follows the current machine state.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.misc.NumberFormat;

/**
 * RegisterWithOffsetAsAddressHoverable shows, as its tooltip, the address formed
 * by a register's value plus an offset, and the value of memory at that
 * address.
 *
 */
public class RegisterWithOffsetAsAddressHoverable
	extends Hoverable
{
	protected final int regId;
	protected final BigInteger offset;
	protected final int memElemSize;

	public RegisterWithOffsetAsAddressHoverable( final int regId, final int offset, final int memElemSize ) {
		this.regId = regId;
		// The offset may be negative: a register holding 0x1000 with offset -4 gives address
		// 0xFFC.
		this.offset = BigInteger.valueOf( offset );
		this.memElemSize = memElemSize;
	}

	public String getToolTipText() {
		final Debugger debugger = Globals.gArch.getDebugger();
	
		final BigInteger baseAddress = debugger.getRegisters().getValue( regId );
		final BigInteger address = baseAddress.add( offset );
		final String addressStr = Globals.gArch.convertMemoryAddressValueToString(
			address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
		);
		BigInteger memValue;
		try {
			memValue = debugger.getMemory().getValue( address, memElemSize );
		}
		catch (MemoryAddressException e) {
			return addressStr + " not aligned on a " + memElemSize + "-byte boundary";
		}
		catch (DebuggerException e) {
			return null;
		}
		// A negative value from the memory read is treated as a failed read rather than formatted
		// as a number.
		if (memValue.signum() < 0) {
			return addressStr + ": cannot read from memory address";
		}
		else {
			return addressStr + ": " + Util.convertToString(
				memValue, memElemSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
			);
		}
	}
}
