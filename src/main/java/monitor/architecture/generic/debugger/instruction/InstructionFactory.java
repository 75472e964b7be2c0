package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * Creates the Instruction object for a word read from memory; used by the Disassembler.
 */
public interface InstructionFactory
{
    /**
     * Decodes the word at the given address. Never returns null: a word that decodes to no
     * instruction gives an InvalidInstruction.
     */
    public Instruction createInstruction(BigInteger address, BigInteger word);
}
