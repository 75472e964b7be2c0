/*
 * Checked exception the instruction cache throws when an address is misaligned or a span is
 * reversed.
 */
package monitor.architecture.generic.debugger.instruction;

public class InstructionAddressException extends Exception {
    public InstructionAddressException()
    {
        super();
    }

    public InstructionAddressException(String msg)
    {
        super(msg);
    }
}
