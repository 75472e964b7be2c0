package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.misc.NumberFormat;

/**
 * InstructionDisplay instructions that point to another instruction
 * (jump, branch, call) can be instantiated with this type of Clickable
 * for which clicking on this Clickable will goto the instruction it points
 * to in the Instruction display window.
 *
 */
public class InstructionClickable
	extends Clickable
{
	protected final InstructionDisplay instrDisplay;
	protected final BigInteger address;
	protected String toolTipText; // Cache tool tip text

	public InstructionClickable( final InstructionDisplay instrDisplay, final BigInteger address ) {
		this.instrDisplay = instrDisplay;
		this.address = address;
	}

	public void clicked() {
		instrDisplay.displayInstruction( address );
	}

	public String getToolTipText() {
		// The text is built once and then cached, so a symbol that is added or renamed later will
		// not show up in the tooltip.
		if (toolTipText == null) {
			final String symbol = Globals.gArch.getDebugger().getSymbols().lookupSymbol( address );
			final String addressStr = Globals.gArch.convertMemoryAddressValueToString(
				address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
			);
			// The symbol label is preferred when one exists; otherwise only the hexadecimal
			// address is shown.
			if (symbol != null) {
				toolTipText = "Goto instruction label '" + symbol + "' (" + addressStr + ")";
			}
			else {
				toolTipText = "Goto instruction address " + addressStr;
			}
		}
		return toolTipText;
	}

	public BigInteger getAddress() {
		return address;
	}
}
