/*
 * Turns raw memory into decoded instructions on demand and caches them in an
 * InstructionCollection. Each disassemble call first runs mapAddressRange, then answers from the
 * cache. mapAddressRange reads from the debugger's memory every cache block in the range that is
 * absent or has an empty slot, and decodes it.
 */
package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;

public class Disassembler {
    protected final Debugger debugger;
    protected final InstructionFactory instrFactory;
    protected final int instrsPerBlock;
    protected final int maxBlocks;
    protected InstructionCollection instructions;

    /**
     * Derives instructions per block from the memory block size, so 64-byte blocks with 4-byte
     * instructions give 16. The cache holds as many blocks as memory reports.
     */
    public Disassembler(Debugger debugger, InstructionFactory instrFactory)
    {
        this(debugger, instrFactory, debugger.getMemory().getBytesPerBlock() / debugger.getArchitecture().getInstructionSize(), debugger.getMemory().getMaxMemoryBlocks());
    }

    public Disassembler(Debugger debugger, InstructionFactory instrFactory, int instrsPerBlock, int maxBlocks)
    {
        this.debugger = debugger;
        this.instrFactory = instrFactory;
        this.instrsPerBlock = instrsPerBlock;
        this.maxBlocks = maxBlocks;
        this.instructions = new InstructionCollection(debugger, instrsPerBlock, maxBlocks);
    }

    public int getInstructionsPerBlock()
    {
        return instrsPerBlock;
    }

    public int getMaxInstructionBlocks()
    {
        return maxBlocks;
    }

    public Instruction disassemble(BigInteger address)
    throws InstructionAddressException, MemoryAddressException, DebuggerException
    {
        try {
            // Maps one instruction word. A DebuggerException with no cause is swallowed, so the
            // cached entry, possibly null, is still returned; one that wraps a cause is rethrown.
            this.mapAddressRange(address, address.add(instructions.instrWordSizeBI));
        } catch(DebuggerException e) {
            if(e.getCause() != null)
                throw e;
        }

        return instructions.getInstruction(address);
    }

    public Instruction[] disassemble(BigInteger startAddress, BigInteger endAddress)
    throws InstructionAddressException, MemoryAddressException, DebuggerException
    {
        // Follows the same exception policy as the single-address form, and the range end is
        // exclusive.
        try {
            this.mapAddressRange(startAddress, endAddress);
        } catch(DebuggerException e) {
            if(e.getCause() != null)
                throw e;
        }

        return instructions.getInstructions(startAddress, endAddress);
    }

    public void mapAddressRange(BigInteger startAddress, BigInteger endAddress)
    throws InstructionAddressException, MemoryAddressException, DebuggerException
    {
        // Rejects a misaligned or reversed span before any memory is read.
        instructions.checkSpan(startAddress, endAddress);

        BigInteger unmappedBlocks[] = instructions.findBlocksWithUnmappedAddresses(startAddress, endAddress);

        if(unmappedBlocks != null)
            for(int block = 0; block < unmappedBlocks.length; block++) {
                // Reads the whole block, not just the requested part, one instruction-sized value
                // at a time, so neighbouring slots are filled too.
                Memory.ContentIterator valueIter = debugger.getMemory().getValues(unmappedBlocks[block], unmappedBlocks[block].add(instructions.bytesPerBlockBI), instructions.instrWordSize);
                BigInteger instrAddress = unmappedBlocks[block];

                while(valueIter.hasNext()) {
                    BigInteger memValue = valueIter.nextValue();

                    // The factory decodes non-negative words, and Memory.INVALID_VALUE becomes an
                    // InvalidInstruction. Any other negative value leaves the slot empty, though
                    // the address still advances.
                    if(memValue.signum() >= 0)
                        instructions.addInstruction(instrAddress, instrFactory.createInstruction(instrAddress, memValue));
                    else if(memValue.equals(Memory.INVALID_VALUE))
                        instructions.addInstruction(instrAddress, new InvalidInstruction(instrAddress));

                    instrAddress = instrAddress.add(instructions.instrWordSizeBI);
                }
            }
    }
}
