/*
 * Caches decoded instructions in fixed-size, aligned blocks keyed by block base address, and holds
 * at most maxBlocks of them. An address splits into a base, found by masking off the low bits, and
 * a slot index inside that block's array. Writes create blocks on demand and move them to the back
 * of a recency queue. When a new block is needed, the oldest are dropped first. Reads never create
 * blocks or change recency.
 */
package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.misc.NumberFormat;

public class InstructionCollection {
    protected final Debugger debugger;
    /**
     * Maps each block base address to its array of instrsPerBlock slots; a null slot means nothing
     * was stored there.
     */
    protected Map<BigInteger, Instruction[]> instrBlockMap;
    /**
     * Holds base addresses from least to most recently written, always changed together with the
     * map's keys.
     */
    protected LinkedList<BigInteger> instrBlockQueue;
    protected final int instrsPerBlock;
    protected final int instrWordSize;
    protected final BigInteger instrWordSizeBI;
    protected final BigInteger bytesPerBlockBI;
    protected final int maxBlocks;
    /**
     * Clears the in-block bits. For example, 16 instructions of 4 bytes give ~63, so 0x1234 has
     * base 0x1200 and slot 0x34/4 = 13.
     */
    protected final BigInteger baseAddressMask;

    public InstructionCollection(Debugger debugger, int instrsPerBlock, int maxBlocks)
    {
        // The base mask needs the block byte size to be a power of two, and this check covers the
        // count part of that size.
        if(!Util.isPowerOf2(instrsPerBlock))
            throw new IllegalArgumentException("Number of instructions per block is not a power of two.");

        this.instrBlockMap = new HashMap<BigInteger, Instruction[]>();
        this.instrBlockQueue = new LinkedList<BigInteger>();
        this.debugger = debugger;
        this.instrsPerBlock = instrsPerBlock;
        this.maxBlocks = maxBlocks;
        instrWordSize = debugger.getArchitecture().getInstructionSize();
        instrWordSizeBI = BigInteger.valueOf(instrWordSize);
        bytesPerBlockBI = BigInteger.valueOf(instrsPerBlock * instrWordSize);
        baseAddressMask = BigInteger.valueOf(~((instrsPerBlock * instrWordSize) - 1));
    }

    public Debugger getDebugger()
    {
        return debugger;
    }

    public void clear()
    {
        instrBlockMap.clear();
        instrBlockQueue.clear();
    }

    public void checkAlignment(BigInteger address)
    throws InstructionAddressException
    {
        // Only the low 32 bits are tested, which is enough for the low bits. The mask test treats
        // the word size as a power of two.
        if((address.intValue() & (instrWordSize - 1)) != 0)
            throw new InstructionAddressException("Address value " + debugger.getArchitecture().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + " is not aligned to " + instrWordSize + "-byte boundary.");
    }

    public void checkSpan(BigInteger startAddress, BigInteger endAddress)
    throws InstructionAddressException
    {
        checkAlignment(startAddress);
        checkAlignment(endAddress);

        // Equal addresses are allowed and describe an empty span; ends are exclusive throughout
        // the class.
        if(endAddress.compareTo(startAddress) < 0)
            throw new InstructionAddressException("End address " + debugger.getArchitecture().convertMemoryAddressValueToString(endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + " occurs before the start address " + debugger.getArchitecture().convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ".");
    }

    public void addInstruction(BigInteger address, Instruction instr)
    throws InstructionAddressException
    {
        checkAlignment(address);

        BigInteger baseAddress = address.and(baseAddressMask);
        // Creates the block if it is absent and marks it most recently written.
        Instruction instrs[] = getInstructionBlockFromBaseAddress(baseAddress);
        int offset = address.subtract(baseAddress).intValue() / instrWordSize;

        instrs[offset] = instr;
    }

    public void addInstructions(BigInteger startAddress, BigInteger endAddress, Instruction instrs[])
    throws InstructionAddressException
    {
        addInstructions(startAddress, endAddress, Arrays.asList(instrs));
    }

    public void addInstructions(BigInteger startAddress, BigInteger endAddress, List<Instruction> instrs)
    throws InstructionAddressException
    {
        checkSpan(startAddress, endAddress);

        // The list must hold exactly one instruction per word in [start, end). For example, 0x100
        // to 0x110 with 4-byte words needs 4 instructions.
        if(instrs.size() != endAddress.subtract(startAddress).intValue() / instrWordSize)
            throw new IllegalArgumentException("Number of instructions provided does not match address region size.");

        BigInteger curBaseAddress = null;
        BigInteger curAddress = startAddress;
        Instruction[] curInstrBlock = null;
        Iterator<Instruction> instrIter = instrs.iterator();

        while(instrIter.hasNext()) {
            BigInteger baseAddress = curAddress.and(baseAddressMask);

            // Looks up a block only when the walk crosses into a new one, so it happens once per
            // block.
            if(!baseAddress.equals(curBaseAddress)) {
                curBaseAddress = baseAddress;
                curInstrBlock = getInstructionBlockFromBaseAddress(curBaseAddress);
            }

            int offset = curAddress.subtract(curBaseAddress).intValue() / instrWordSize;

            curInstrBlock[offset] = instrIter.next();
            curAddress = curAddress.add(instrWordSizeBI);
        }
    }

    public Instruction getInstruction(BigInteger address)
    throws InstructionAddressException
    {
        checkAlignment(address);

        BigInteger baseAddress = address.and(baseAddressMask);
        // Plain map read: no block is created and recency is not updated.
        Instruction instrs[] = instrBlockMap.get(baseAddress);

        if(instrs == null)
            return null;

        int offset = address.subtract(baseAddress).intValue() / instrWordSize;
        return instrs[offset];
    }

    public Instruction[] getInstructions(BigInteger startAddress, BigInteger endAddress)
    throws InstructionAddressException
    {
        checkSpan(startAddress, endAddress);

        int instrCount = endAddress.subtract(startAddress).intValue() / instrWordSize;
        Instruction[] instrs = new Instruction[instrCount];
        BigInteger curAddress = startAddress;
        BigInteger curBaseAddress = null;
        Instruction[] curInstrBlock = null;

        for(int index = 0; index < instrCount; index++) {
            BigInteger baseAddress = curAddress.and(baseAddressMask);

            if(!baseAddress.equals(curBaseAddress)) {
                curBaseAddress = baseAddress;
                curInstrBlock = instrBlockMap.get(curBaseAddress);
            }

            // An absent block yields InvalidInstruction objects, but an empty slot inside a
            // present block yields null.
            if(curInstrBlock != null) {
                int offset = curAddress.subtract(curBaseAddress).intValue() / instrWordSize;

                instrs[index] = curInstrBlock[offset];
            } else
                instrs[index] = new InvalidInstruction(curAddress);

            curAddress = curAddress.add(instrWordSizeBI);
        }

        return instrs;
    }

    public boolean isAddressMapped(BigInteger address)
    throws InstructionAddressException
    {
        checkAlignment(address);

        BigInteger baseAddress = address.and(baseAddressMask);
        Instruction[] instrBlock = instrBlockMap.get(baseAddress);

        if(instrBlock != null) {
            int offset = address.subtract(baseAddress).intValue() / instrWordSize;

            return instrBlock[offset] != null;
        } else
            return false;
    }

    /**
     * Returns, in address order, the base of each block that is absent or has an empty slot inside
     * the span, or null if there are none.
     */
    public BigInteger[] findBlocksWithUnmappedAddresses(BigInteger startAddress, BigInteger endAddress)
    throws InstructionAddressException
    {
        checkSpan(startAddress, endAddress);

        Vector<BigInteger> unmappedBlocks = new Vector<BigInteger>();

        BigInteger curBaseAddress = null;
        BigInteger curAddress = startAddress;
        Instruction[] curInstrBlock = null;

        while(curAddress.compareTo(endAddress) < 0) {
            BigInteger baseAddress = curAddress.and(baseAddressMask);

            if(!baseAddress.equals(curBaseAddress)) {
                curBaseAddress = baseAddress;
                curInstrBlock = instrBlockMap.get(baseAddress);
            }

            if(curInstrBlock == null) {
                unmappedBlocks.add(curBaseAddress);
                // Jumps to the next block start, so each base is reported at most once. With
                // 64-byte blocks, 0x48 plus 0x40 is 0x88, which masks to 0x80.
                curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
            } else {
                int offset = curAddress.subtract(curBaseAddress).intValue() / instrWordSize;

                if(curInstrBlock[offset] == null) {
                    unmappedBlocks.add(curBaseAddress);
                    curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
                } else
                    curAddress = curAddress.add(instrWordSizeBI);
            }
        }

        if(unmappedBlocks.size() > 0) {
            BigInteger rv[] = new BigInteger[unmappedBlocks.size()];

            for(int i = 0; i < rv.length; i++)
                rv[i] = unmappedBlocks.elementAt(i);

            return rv;
        } else
            return null;
    }

    protected Instruction[] getInstructionBlockFromBaseAddress(BigInteger baseAddress)
    {
        Instruction[] instrs = instrBlockMap.get(baseAddress);

        if(instrs == null) {
            // Evicts before inserting, so adding this block leaves at most maxBlocks in the map.
            trimInstructionBlocks();
            instrs = new Instruction[instrsPerBlock];
            instrBlockMap.put(baseAddress, instrs);
        } else
            instrBlockQueue.remove(baseAddress);

        instrBlockQueue.addLast(baseAddress);

        return instrs;
    }

    protected void trimInstructionBlocks()
    {
        // Drops the least recently written blocks from the front until one more fits.
        while(instrBlockQueue.size() >= maxBlocks)
            instrBlockMap.remove(instrBlockQueue.removeFirst());
    }
}
