/*
 * Placeholder instruction for an address whose word is invalid or was never read, optionally
 * keeping the raw word. It matches no type, reports opcode -1 and mnemonic "?", and displays as a
 * single field holding "?".
 */
package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

public final class InvalidInstruction extends Instruction {
    public InvalidInstruction(BigInteger address)
    {
        super(address, null);
    }

    public InvalidInstruction(BigInteger address, BigInteger word)
    {
        super(address, word);
    }

    @Override
    public boolean isType(int type)
    {
        return false;
    }

    @Override
    public int getOpCode()
    {
        return -1;
    }

    @Override
    public String getOpCodeAsString()
    {
        return "?";
    }

    @Override
    public DisplayInfo getDisplayInfo()
    {
        return new DisplayInfo(FIELD_TYPES, FIELD_VALUES);
    }

    public static final int[] FIELD_TYPES = {Integer.MIN_VALUE};
    public static final String[] FIELD_VALUES = {"?"};
}
