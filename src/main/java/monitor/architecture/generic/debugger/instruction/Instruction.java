package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * One instruction decoded from the word in memory at an address. Subclasses decode the word for
 * their architecture; the word may be null when it could not be read.
 */
public abstract class Instruction
{
    /**
     * Both fields are final and BigInteger is immutable, so a decoded instruction never changes.
     */
    protected final BigInteger address;
    protected final BigInteger word;

    /**
     * This constructor only stores the word, null included; subclasses decode it themselves.
     */
    public Instruction(BigInteger address, BigInteger word)
    {
        this.address = address;
        this.word = word;
    }

    public BigInteger getAddress()
    {
        return address;
    }

    /**
     * Returns the instruction word, or null if no word is kept.
     */
    public BigInteger getWord()
    {
        return word;
    }

    /**
     * Tests the instruction against a type code: 0 = unconditional branch, 1 = conditional branch,
     * 2 = indirect jump, call or return, 3 = any control transfer, 4 = store, 5 = load.
     */
    public abstract boolean isType(int type);

    public abstract int getOpCode();

    public abstract String getOpCodeAsString();

    /**
     * Returns the fields to display, in display order, for an InstructionLineRenderer.
     */
    public abstract DisplayInfo getDisplayInfo();
}
