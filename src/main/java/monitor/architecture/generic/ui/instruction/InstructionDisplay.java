package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

/**
 * A view that displays disassembled instructions.
 */
public interface InstructionDisplay {
	/**
	 * Displays the instruction at the specified address.
	 */
	public void displayInstruction(BigInteger address);
}
