/*
 * Runs two single steps and a continue on a FakeTargetDebugger with tracing on and compares the
 * two trace sequences. DEBUG keeps the command markers, each instruction by its start address, a
 * gap and the breakpoint stop; PURE keeps only the instructions and the gap. blocks walks a
 * sequence's linked list and maps each instruction block to its start address, so that whole lists
 * can be compared with equals.
 */
package monitor.architecture.nios2.debugger.trace;

import static monitor.architecture.generic.debugger.trace.MarkerBlock.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import monitor.Globals;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.FakeTargetDebugger;
import monitor.misc.NodeLinkedList;

import org.junit.jupiter.api.Test;

class NTraceTest {

    /** The blocks of a sequence: markers as they are, instructions by their address. */
    private static List<Object> blocks(Trace trace, Trace.SequenceType type) {
        List<Object> blocks = new ArrayList<Object>();
        for (NodeLinkedList.Node<Block> node = trace.getSequence(type).getList().getHead(); node != null; node = node.getNext())
            blocks.add(node.value instanceof InstructionBlock ? ((InstructionBlock)node.value).getStartAddress().intValue() : node.value);
        return blocks;
    }

    @Test
    void stepsAndContinueAddTheInstructionsSeenBetweenTheMarkers() throws Exception {
        Nios2 arch = new Nios2();
        arch.init(new String[0]);
        // Set before the debugger is built, for code that reaches the architecture through
        // Globals.
        Globals.gArch = arch;
        // test.elf: 0x10000000 addi, 0x10000004 loop: addi, 0x10000008 br loop.
        FakeTargetDebugger dbg = new FakeTargetDebugger(arch, 0x10000004, 0x10000008, 0x10000004);
        // Reads the fake's registers first, so the pc is known to be 0x10000000 before the first
        // step.
        dbg.getRegisters().refreshAllValues();
        Trace trace = dbg.getTrace();
        trace.setEnabled(true);

        dbg.singleStepExec();
        dbg.singleStepExec();
        dbg.continueExec();
        // Waits up to about five seconds for PURE to reach its four entries before anything is
        // compared.
        for (int i = 0; i < 100 && blocks(trace, Trace.SequenceType.PURE).size() < 4; i++)
            Thread.sleep(50);

        // Each step records the instruction at the pc it started from, 0x10000000 and then
        // 0x10000004. The continue starts at 0x10000008 and stops at the third stop PC,
        // 0x10000004. What ran in between is not seen, so a gap marker comes next, then the
        // breakpoint marker.
        assertEquals(List.of(SINGLE_STEP_CMD_MARKER, 0x10000000, SINGLE_STEP_CMD_MARKER, 0x10000004,
                CONTINUE_CMD_MARKER, 0x10000008, GAP_MARKER, BREAKPOINT_MARKER),
                blocks(trace, Trace.SequenceType.DEBUG));
        assertEquals(List.of(0x10000000, 0x10000004, 0x10000008, GAP_MARKER),
                blocks(trace, Trace.SequenceType.PURE));
    }
}
