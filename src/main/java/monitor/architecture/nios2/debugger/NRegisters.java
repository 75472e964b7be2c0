package monitor.architecture.nios2.debugger;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.gdb.GDBRegisters;
import monitor.architecture.nios2.debugger.instruction.NInstruction;

/**
 * The Nios II registers by GDB register id: 0 to 31 the general-purpose registers, 32 the pc and
 * 33 to 38 the control registers status, estatus, bstatus, ienable, ipending and cpuid. A "g" reply
 * holds more registers than these; the extra ones are not kept.
 */
public class NRegisters extends GDBRegisters {

    // ============================== PRIVATE STATIC CONSTANTS ==============================

    private static final int REGISTER_COUNT = 39;

    /**
     * The pc follows the 32 general registers; ids above it are control registers.
     */
    private static final int PC_ID = 32;

    // ============================== CONSTRUCTORS ==============================

    public NRegisters(NDebugger debugger) {
        // 39 = 32 general registers + pc + 6 control registers; registers in a reply beyond these
        // are dropped.
        super(debugger, REGISTER_COUNT);
    }

    // ============================== IMPLEMENTED PUBLIC METHODS ==============================

    /**
     * The names are those the disassembly shows, e.g. "zero", "sp", "pc", "status".
     */
    @Override
    public String getName(int regId) {
        // e.g. id 33 maps to control register 0 (status), and 38 to 5 (cpuid).
        if (regId < PC_ID)
            return NInstruction.getRegisterName(regId);
        else if (regId == PC_ID)
            return "pc";
        else
            return NInstruction.getControlRegisterName(regId - PC_ID - 1);
    }

    @Override
    public int getProgramCounter() {
        return PC_ID;
    }

    /**
     * r0 always reads zero, and ipending (37) and cpuid (38) are read-only, so a write to them
     * changes nothing.
     */
    @Override
    public boolean isEditable(int regId) {
        return regId != 0 && regId != 37 && regId != 38;
    }

    // ============================== METHODS ==============================

    /**
     * A stop reply need not carry every register; a register it leaves out (null) keeps its
     * value.
     */
    @Override
    protected void setValueInternal(int regId, BigInteger newValue) {
        // Skipping null keeps the last value read for that register.
        if (newValue != null)
            super.setValueInternal(regId, newValue);
    }
}
