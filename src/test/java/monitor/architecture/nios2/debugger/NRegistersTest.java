/*
 * Checks that NDebugger's registers, filled from a FakeTargetDebugger, take each value by register
 * number from the little-endian "g" reply, and that a step's stop reply, which names only the pc,
 * changes nothing else.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.nios2.Nios2;

import org.junit.jupiter.api.Test;

class NRegistersTest {

    @Test
    void gReplyAndStopReplyFillRegistersByIdInTargetByteOrder() throws Exception {
        Nios2 arch = new Nios2();
        arch.init(new String[0]);
        FakeTargetDebugger dbg = new FakeTargetDebugger(arch, 0x10000004);
        // The distinct values 0x100 + i for r0 to r31 expose a shifted or swapped slot; for
        // example, r2 must read 0x102.
        for (int i = 0; i < 32; i++)
            dbg.regs[i] = 0x100 + i;
        dbg.regs[38] = 0x12345678;
        Registers registers = dbg.getRegisters();

        registers.refreshAllValues();
        assertEquals(BigInteger.valueOf(0x102), registers.getValue(2));
        assertEquals(BigInteger.valueOf(0x12345678), registers.getValue(38));
        assertEquals(BigInteger.valueOf(0x10000000), registers.getValue(registers.getProgramCounter()));

        // The stop reply carries only the pc; the other registers keep their values.
        dbg.singleStepExec();
        // Register 32 is the pc slot, set from the fake's only stop PC.
        assertEquals(BigInteger.valueOf(0x10000004), registers.getValue(32));
        assertEquals(BigInteger.valueOf(0x102), registers.getValue(2));
    }
}
