/*
 * Breakpoint on code, with type code 0. It keeps the disassembled instruction at its address and
 * rejects addresses not aligned to the architecture's instruction size. It hits when the program
 * counter holds exactly that address.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.instruction.Instruction;

public class InstructionBreakpoint extends Breakpoint {
	protected Instruction instr;
	
	public InstructionBreakpoint(Breakpoints breakpoints, BigInteger address, Instruction instr) throws BreakpointAddressException {
		super(breakpoints, address);
		// The address must be aligned to the instruction size.
		if( !address.and(BigInteger.valueOf(breakpoints.getDebugger().getArchitecture().getInstructionSize() - 1)).equals(BigInteger.ZERO) ) {
			// With an instruction size of 4 the mask is 3, so 0x1002 leaves 2 and lands here while
			// 0x1004 passes.
			throw new BreakpointAddressException();
		}
		this.instr = instr;
	}
	
	public Instruction getInstruction() {
		return instr;
	}
	
	public int getType() {
		return 0;
	}
	
	protected boolean internalTest(Debugger debugger) {
		Registers registers = debugger.getRegisters();
		return registers.getValue(registers.getProgramCounter()).equals(address);
	}
}
