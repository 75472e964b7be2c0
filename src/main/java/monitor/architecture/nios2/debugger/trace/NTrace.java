package monitor.architecture.nios2.debugger.trace;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.instruction.IType;

/**
 * The Nios II trace. The target records no trace of its own, so the trace holds the instructions
 * the debugger saw executed: for a single step the instruction at the PC before the step; for a
 * continue the instruction at the starting PC and a gap for what ran unseen. The instruction at the
 * stop PC has not run yet: the action that executes it lists it. The debug sequence keeps the
 * command and stop markers, the pure sequence does not.
 */
public class NTrace extends Trace {

    // ============================== PRIVATE FIELDS ==============================

    /** PC where the current debug action started, or null if none was noted. */
    private BigInteger startPC;

    /** Actions ended but not yet added to the sequences, oldest first. */
    private final LinkedList<Action> pendingActions = new LinkedList<Action>();

    // ============================== CONSTRUCTORS ==============================

    public NTrace(NDebugger debugger) {
        super(debugger);
    }

    // ============================== IMPLEMENTED METHODS ==============================

    @Override
    protected Sequence createSequence(String name) {
        return new NSequence(name, debugger.getArchitecture().getInstructionSize());
    }

    /**
     * Notes the PC where the next debug action starts.
     */
    @Override
    protected boolean resetTraceBuffer() {
        Registers registers = debugger.getRegisters();
        // The PC is read before the action runs, because afterwards it holds the stop PC instead.
        startPC = registers.getValue(registers.getProgramCounter());
        // The PC is noted even when tracing is disabled, so that enabling it mid-session still
        // gives the next action its start.
        return enabled;
    }

    /**
     * Keeps the action that just ended, with the PC at its start, before the update
     * thread is asked to process it: the update thread may run later, when the registers already
     * belong to the next action, and it processes only the latest of several requests.
     */
    @Override
    protected void update(Block beginBlock, Block endBlock) {
        synchronized (pendingActions) {
            // The lock is needed because doTraceProcessing polls this list on the update thread.
            pendingActions.add(new Action(beginBlock, startPC, endBlock));
        }
        // An action that ends without a new resetTraceBuffer call then records no start
        // instruction rather than a stale one.
        startPC = null;
        // The action is queued before the request, so the processing it triggers always finds it.
        super.update(beginBlock, endBlock);
    }

    /**
     * Adds every pending action to the sequences; each action carries its own markers, so the
     * markers given here are those of the last one.
     */
    @Override
    protected void doTraceProcessing(Block beginBlock, Block endBlock) {
        while (true) {
            Action action;
            synchronized (pendingActions) {
                // Only the poll is under the lock, so update is not held up while actions are
                // added to the sequences.
                action = pendingActions.poll();
            }
            if (action == null)
                return;

            List<BigInteger> addresses = new ArrayList<BigInteger>();
            // Without a noted start PC the action adds no instruction, only its markers and gap.
            if (action.startPC != null)
                addresses.add(action.startPC);
            // A step from 0x100 gives [0x100]. A continue from 0x100 gives [0x100, gap], because
            // what ran after the first instruction is unseen.
            if (action.beginBlock == MarkerBlock.CONTINUE_CMD_MARKER)
                addresses.add(null);
            Set<BigInteger> branchDestAddresses = new HashSet<BigInteger>();
            // Only the start instruction can be a branch here, since a gap has no address.
            for (BigInteger address : addresses) {
                if (address != null)
                    addBranchDestAddress(address, branchDestAddresses);
            }

            // Both sequences get the same addresses. The pure sequence gets no markers.
            BigInteger[] addressArray = addresses.toArray(new BigInteger[addresses.size()]);
            ((NSequence)debugSeq).addAction(action.beginBlock, addressArray, action.endBlock,
                                            branchDestAddresses);
            ((NSequence)pureSeq).addAction(null, addressArray, null, branchDestAddresses);
        }
    }

    // ============================== METHODS ==============================

    /**
     * Adds the destination of the branch at an address (an instruction of type 0, unconditional,
     * or 1, conditional branch), relative to the next instruction. An instruction that can not be
     * read now adds nothing.
     */
    private void addBranchDestAddress(BigInteger address, Set<BigInteger> branchDestAddresses) {
        Instruction instr;
        try {
            // The instruction is read from memory as it is now, after the action has run.
            instr = debugger.getDisassembler().disassemble(address);
        } catch (DebuggerException | InstructionAddressException | MemoryAddressException e) {
            return;
        }
        if (instr instanceof IType && (instr.isType(0) || instr.isType(1))) {
            // The cast to short sign-extends the 16-bit immediate. For example, a branch at 0x1000
            // with immediate 0xFFF0 (-16) and size 4 gives 0x1000 + 4 - 16 = 0xFF4.
            branchDestAddresses.add(address.add(BigInteger.valueOf(
                    debugger.getArchitecture().getInstructionSize() + (short)((IType)instr).getImmValue())));
        }
    }

    /**
     * One ended debug action: its markers and the PC at its start.
     */
    private static class Action {
        /**
         * The fields are final, so an action queued by one thread is seen complete by the update
         * thread.
         */
        final Block beginBlock;
        final BigInteger startPC;
        final Block endBlock;

        Action(Block beginBlock, BigInteger startPC, Block endBlock) {
            this.beginBlock = beginBlock;
            this.startPC = startPC;
            this.endBlock = endBlock;
        }
    }
}
