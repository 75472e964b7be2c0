package monitor.architecture.nios2.debugger.trace;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.debugger.trace.Sequence;

/**
 * A Nios II trace sequence, extended one debug action at a time with the instructions the debugger
 * saw executed.
 */
public class NSequence extends Sequence {

    // ============================== PRIVATE FIELDS ==============================

    private final BigInteger instrSize;

    // ============================== CONSTRUCTORS ==============================

    public NSequence(String debugName, int instrSize) {
        super(debugName);
        // Kept as a BigInteger so each instruction block can end at its address plus the size.
        this.instrSize = BigInteger.valueOf(instrSize);
    }

    // ============================== METHODS ==============================

    /**
     * Adds one debug action to the tail of the sequence, then splits blocks at the branch
     * destinations and compresses the trace.
     * @param beginBlock Marker of the command, or null to leave it out.
     * @param addresses Addresses of the instructions executed, in order; each becomes a one
     *                  instruction block. A null address stands for instructions that ran unseen
     *                  and becomes a GAP_MARKER.
     * @param endBlock Marker of what stopped the execution, or null to leave it out.
     * @param branchDestAddresses Destinations of the branches among the instructions.
     */
    public void addAction(Block beginBlock, BigInteger[] addresses, Block endBlock,
                          Set<BigInteger> branchDestAddresses) {
        // Blocks added from here on get ids from newIdsStart. This is how addInstrBlock and
        // doPostProcessing tell this action's blocks from earlier ones.
        int newIdsStart = nextBlockId;
        Set<Block> recmprCandidates = new HashSet<Block>();

        // The order is the begin marker, then the instructions and gaps, then the end marker.
        if (beginBlock != null)
            addBlock(beginBlock);
        for (BigInteger address : addresses) {
            if (address == null)
                addBlock(MarkerBlock.GAP_MARKER);
            else
                addInstrBlock(new InstructionBlock(address, address.add(instrSize)),
                              newIdsStart, recmprCandidates);
        }
        if (endBlock != null)
            addBlock(endBlock);

        doPostProcessing(newIdsStart, branchDestAddresses, recmprCandidates);
    }
}
