/*
 * Keeps a block-wise cache of the debugged target's memory in a MemoryCollection and serves reads
 * and writes through it. Reads first call mapAddressRange, which rounds the span out to whole
 * blocks and fetches only the blocks that still hold unmapped addresses from the Debugger. The
 * requested elements are then cut out of the cached words. Writes go straight to the Debugger in
 * chunks of at most one block. After that, the touched words are flagged for requery, read back
 * into the cache, and every registered MemoryListener is told which word-aligned range changed.
 */
package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import monitor.architecture.Endianess;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.ui.EventListenerList;

public class Memory {
    
    /**
     * Walks a span of cached elements; reset with a range throws MemoryAddressException when that
     * range is not usable, and advance skips numValues elements without returning them.
     */
    public interface ContentIterator
    {
        public void reset();
        public void reset(BigInteger address, BigInteger endAddress) throws MemoryAddressException;
        
        public boolean hasNext();
        public BigInteger nextValue();
        
        public void advance(int numValues);
    }
    
    /**
     * Walks a span element by element like ContentIterator, but nextDiff yields a boolean per
     * element instead of its value.
     */
    public interface DiffIterator
    {
        public void reset();
        public void reset(BigInteger address, BigInteger endAddress) throws MemoryAddressException;
        
        public boolean hasNext();
        public boolean nextDiff();
        
        public void advance(int numValues);
    }
    
    public enum DiffMode
    {
        DO_DIFF,
        NO_DIFF,
        FREEZE_DIFF
    }
    
    
    protected final int maxMemoryBlocks;
    protected final int bytesPerBlock;
    protected Debugger debugger;
    /**
     * Cache of fetched words, shared with every iterator this class hands out.
     */
    protected MemoryCollection memory;
    protected final int wordSize;
    /**
     * Masks used with andNot to round addresses down to a word or block boundary, which only works
     * when wordSize and bytesPerBlock are powers of two.
     */
    protected final BigInteger wordMinusOne;
    protected final BigInteger bytesPerBlockMinusOne;
    private EventListenerList<MemoryListener> memoryListeners;
    
    
    public Memory(Debugger dbg)
    {
        // Defaults to 1024-byte blocks and at most 32768 cached blocks.
        this(dbg, 1024, 32768);
    }
    
    public Memory(
        Debugger dbg,
        int numBytesPerBlock,
        int maxBlocks
    ) {
        debugger = dbg;
        memory = new MemoryCollection(dbg, numBytesPerBlock, maxBlocks);
        memoryListeners = new EventListenerList<MemoryListener>();
        bytesPerBlock = numBytesPerBlock;
        maxMemoryBlocks = maxBlocks;
        wordSize = dbg.getArchitecture().getMemoryWordSize();
        wordMinusOne = BigInteger.valueOf(wordSize - 1);
        bytesPerBlockMinusOne = BigInteger.valueOf(getBytesPerBlock() - 1);
    }
    
    
    public Debugger getDebugger()
    {
        return debugger;
    }
    
    
    public void addMemoryListener(MemoryListener listener)
    {
        memoryListeners.addListener(listener);
    }
    
    public boolean removeMemoryListener(MemoryListener listener)
    {
        return memoryListeners.removeListener(listener);
    }
    

    public void clear()
    {
        // Only the cache is reset; listeners are not notified.
        memory.clear();
    }
    
    
    public BigInteger getValue(
        BigInteger address,
        int byteDataTypeSize
    ) throws MemoryAddressException, DebuggerException {
        // The range mapped below covers just the element's bytes, but mapAddressRange widens it to
        // whole blocks.
        memory.checkAlignment(address, byteDataTypeSize);
        
        try
        {
            mapAddressRange(address, address.add(BigInteger.valueOf(byteDataTypeSize)));
        }
        catch (DebuggerException e)
        {
            // Only failures with an underlying cause are propagated
            if(e.getCause() != null)
                throw e;
        }
        
        // Rounds down to the containing word, so with a word size of 4 the address 0x1003 reads
        // the word at 0x1000.
        BigInteger wordAddress = address.andNot(wordMinusOne);
        BigInteger wordValue = memory.getWord(wordAddress);
        // A negative word, such as UNMAPPED_VALUE or INVALID_VALUE, is passed back unchanged
        // instead of being sliced.
        if(wordValue.signum() >= 0)
        {
            // The element is picked by the architecture's endianess: with a word size of 4, reading
            // 1 byte at offset 1 shifts right by 1 * 8 = 8 bits on a little-endian architecture and
            // by (4 - (1 + 1)) * 8 = 16 bits on a big-endian one, then masks with 0xFF.
            int byteOffset = address.subtract(wordAddress).intValue();
            if(debugger.getArchitecture().getEndianess() == Endianess.BIG)
                byteOffset = wordSize - (byteOffset + byteDataTypeSize);
            // All ones over the element's width, so a 2-byte element gets (1 << 16) - 1 = 0xFFFF.
            BigInteger valueMask = BigInteger.ONE.shiftLeft(byteDataTypeSize *8).subtract(BigInteger.ONE);
            return wordValue.shiftRight(byteOffset * 8).and(valueMask);
        }
        return wordValue;
    }
    
    public ContentIterator getValues(
        BigInteger address,
        BigInteger endAddress,
        int byteDataTypeSize
    )
        throws MemoryAddressException, DebuggerException
    {
        memory.checkSpan(address, endAddress, byteDataTypeSize);
        
        try
        {
            // The whole span is fetched in one call, so each missing block is read from the
            // debugger only once per iteration setup.
            mapAddressRange(address, endAddress);
        }
        catch (DebuggerException e)
        {
            // As in getValue, a failure without a cause still lets the iterator be built over
            // whatever is cached.
            if(e.getCause() != null)
                throw e;
        }
        
        return memory.getContentIterator(address, endAddress, byteDataTypeSize);
    }
    
    public ContentIterator getValues(
        BigInteger address,
        int numElements,
        int byteDataTypeSize
    )
        throws MemoryAddressException, DebuggerException
    {
        // The end is the start plus numElements * byteDataTypeSize, computed in int arithmetic
        // before widening.
        return getValues(address, address.add(BigInteger.valueOf(numElements * byteDataTypeSize)), byteDataTypeSize);
    }
    
    
    public void setValue(
        BigInteger address,
        BigInteger value,
        int byteDataTypeSize
    ) throws MemoryAddressException, DebuggerException {
        memory.checkAlignment(address, byteDataTypeSize);
        // The target is written first; the cache is only invalidated after the write succeeded.
        debugger.writeMemoryValues(address, new BigInteger[] { value }, byteDataTypeSize);
        
        BigInteger wordAddress = address.andNot(wordMinusOne);
        BigInteger wordAddressEnd = wordAddress.add(memory.wordSizeBI);
        // Only the single word holding the element is refreshed, not its whole block.
        memory.setRequeryFlags(wordAddress, wordAddressEnd, true);
        
        mapAddressRangeQuick(wordAddress, wordAddressEnd);
        onMemoryValueChanged(wordAddress, wordAddressEnd);
    }
    
    public void setValues(
        BigInteger address,
        BigInteger[] values,
        int byteDataTypeSize
    ) throws MemoryAddressException, DebuggerException {
        setValues(address, Arrays.asList(values), byteDataTypeSize);
    }
    
    public void setValues(
        BigInteger address,
        List<BigInteger> values,
        int byteDataTypeSize
    ) throws MemoryAddressException, DebuggerException {
        memory.checkAlignment(address, byteDataTypeSize);
        
        BigInteger curAddress = address;
        int valuesLeft = values.size();
        BigInteger[] valuesToWrite = null;
        
        try
        {
            Iterator<BigInteger> valueIter = values.iterator();
            int numValuesToWrite;
            
            while(valuesLeft > 0)
            {
                // Chunks hold at most one block of bytes, so with 1024-byte blocks, 4-byte
                // elements and 300 values the loop writes 256 values and then 44.
                numValuesToWrite = Math.min(memory.bytesPerBlock, valuesLeft * byteDataTypeSize) / byteDataTypeSize;
                // The buffer is reused while the chunk size stays the same, so normally only the
                // last, shorter chunk allocates again.
                if(valuesToWrite == null || numValuesToWrite != valuesToWrite.length)
                    valuesToWrite = new BigInteger[numValuesToWrite];
                
                for(int i=0; i<numValuesToWrite; i++)
                    valuesToWrite[i] = valueIter.next();
                
                debugger.writeMemoryValues(curAddress, valuesToWrite, byteDataTypeSize);
                
                curAddress = curAddress.add(BigInteger.valueOf(numValuesToWrite * byteDataTypeSize));
                valuesLeft -= numValuesToWrite;
            }
        }
        finally
        {
            // Runs even when a write throws, so the whole requested span is requeried and
            // announced regardless of how much was written.
            BigInteger wordStartAddress = address.andNot(wordMinusOne);
            // The end is rounded up to a word, so at 0x1002 with three 2-byte values the refreshed
            // range is 0x1000 to 0x1008.
            BigInteger wordEndAddress = address
                    .add(BigInteger.valueOf(byteDataTypeSize * values.size()))
                    .add(wordMinusOne)
                    .andNot(wordMinusOne);
            memory.setRequeryFlags(wordStartAddress, wordEndAddress, true);
            
            mapAddressRangeQuick(wordStartAddress, wordEndAddress);
            onMemoryValueChanged(wordStartAddress, wordEndAddress);
        }
    }
    
    
    
    public void setValues(
        BigInteger address,
        BigInteger endAddress,
        BigInteger[] values
    )
        throws MemoryAddressException, DebuggerException
    {
        setValues(address, endAddress, Arrays.asList(values));
    }
    
    public void setValues(
        BigInteger address,
        BigInteger endAddress,
        List<BigInteger> values
    )
        throws MemoryAddressException, DebuggerException
    {
        // The element size is derived from the span: 12 bytes for 3 values gives 4-byte elements,
        // while 10 bytes for 3 values is rejected; an empty list makes the modulo throw
        // ArithmeticException.
        int diff = endAddress.subtract(address).intValue();
        if(diff % values.size() != 0)
            throw new MemoryAddressException("Parameters result in incomplete values in address span.");
        setValues(address, values, diff / values.size());
    }
    
    
    public void fillValues(
        BigInteger address,
        long numValues,
        BigInteger fillValue,
        int byteDataTypeSize
    ) throws MemoryAddressException, DebuggerException {
        memory.checkAlignment(address, byteDataTypeSize);
        
        BigInteger curAddress = address;
        long valuesLeft = numValues;
        BigInteger[] fillValues = null;
        
        try
        {
            int numValuesToWrite;
            
            while(valuesLeft > 0)
            {
                // Each chunk is at most one block's worth of elements, so 1024-byte blocks with
                // 4-byte elements give chunks of 256.
                numValuesToWrite = (int) Math.min(memory.bytesPerBlock / byteDataTypeSize, valuesLeft);
                if(fillValues == null || numValuesToWrite != fillValues.length)
                    fillValues = new BigInteger[numValuesToWrite];
                
                // Every slot refers to the same fillValue object.
                for(int i=0; i<numValuesToWrite; i++)
                    fillValues[i] = fillValue;
                
                debugger.writeMemoryValues(curAddress, fillValues, byteDataTypeSize);
                
                curAddress = curAddress.add(BigInteger.valueOf(numValuesToWrite * byteDataTypeSize));
                valuesLeft -= numValuesToWrite;
            }
        }
        finally
        {
            BigInteger wordStartAddress = address.andNot(wordMinusOne);
            // The product is computed in long arithmetic because numValues is a long.
            BigInteger wordEndAddress = address
                    .add(BigInteger.valueOf(byteDataTypeSize * numValues))
                    .add(wordMinusOne)
                    .andNot(wordMinusOne);
            memory.setRequeryFlags(wordStartAddress, wordEndAddress, true);
            
            mapAddressRangeQuick(wordStartAddress, wordEndAddress);
            onMemoryValueChanged(wordStartAddress, wordEndAddress);
        }
    }
    
    
    public void fillValues(
        BigInteger address,
        BigInteger endAddress,
        BigInteger fillValue,
        int byteDataTypeSize
    )
        throws MemoryAddressException, DebuggerException
    {
        // The count is the span divided by the element size, so 16 bytes of 4-byte elements fills
        // 4 values.
        memory.checkSpan(address, endAddress, byteDataTypeSize);
        fillValues(
            address,
            endAddress.subtract(address).longValue() / byteDataTypeSize,
            fillValue,
            byteDataTypeSize);
    }
    
    
    public void setOperationMode(boolean autoRequery, DiffMode diffMode)
    {
        memory.setOperationMode(autoRequery, diffMode);
    }
    
    
    public void updateWith(Memory src)
    {
        // Only the caches are merged; no listener is notified.
        memory.updateWith(src.memory);
    }
    
    
    public DiffIterator getDiffIterator(
        BigInteger address,
        BigInteger endAddress,
        int byteDataTypeSize
    )
        throws MemoryAddressException
    {
        // Unlike getValues, no missing blocks are fetched first, so the iterator sees only what is
        // already cached.
        return memory.getDiffIterator(address, endAddress, byteDataTypeSize);
    }

    
    public ContentIterator getContentIterator(
        BigInteger address,
        BigInteger endAddress,
        int byteDataTypeSize
    )
        throws MemoryAddressException
    {
        return memory.getContentIterator(address, endAddress, byteDataTypeSize);
    }
    
    
    public int getBytesPerBlock()
    {
        return bytesPerBlock;
    }
    
    public int getMaxMemoryBlocks()
    {
        return maxMemoryBlocks;
    }
    
    
    public void mapAddressRange(BigInteger startAddress, BigInteger endAddress)
        throws MemoryAddressException, DebuggerException
    {
        // With 1024-byte blocks a request from 0x1234 to 0x1238 becomes 0x1000 to 0x1400, so whole
        // blocks are fetched at once.
        startAddress = startAddress.andNot(bytesPerBlockMinusOne);
        endAddress = endAddress.add(bytesPerBlockMinusOne).andNot(bytesPerBlockMinusOne);
        mapAddressRangeQuick(startAddress, endAddress);
    }
    
    
    /**
     * Fetches only the word-rounded range given, used after writes to refresh just the touched
     * words without reading whole blocks.
     */
    protected void mapAddressRangeQuick(BigInteger wordStartAddress, BigInteger wordEndAddress)
        throws MemoryAddressException, DebuggerException
    {
        wordStartAddress = wordStartAddress.andNot(wordMinusOne);
        wordEndAddress = wordEndAddress.add(wordMinusOne).andNot(wordMinusOne);
        // Gives null when every address in the range is already cached; otherwise it gives the
        // start address of each block with gaps.
        BigInteger[] unmappedBlocks = memory.findBlocksWithUnmappedAddresses(wordStartAddress, wordEndAddress);
        if(unmappedBlocks != null)
        {
            // Read each block that is not cached yet, clipped to the requested range
            for(int block=0; block<unmappedBlocks.length; block++)
            {
                String response = "";
                // Each read is clipped to the overlap of the requested range and the block, so a
                // partly requested block is not read in full.
                BigInteger blockStart = wordStartAddress.max(unmappedBlocks[block]);
                BigInteger blockEnd = wordEndAddress.min(unmappedBlocks[block].add(memory.bytesPerBlockBI));
                // Values are read at the architecture's word size, so they can be stored directly
                // as cached words.
                BigInteger[] values = debugger.readMemoryValues(
                    blockStart, blockEnd,
                    debugger.getArchitecture().getMemoryWordSize());
                memory.addWords(blockStart, blockEnd, values);
            }
        }
    }
    
    
    protected void onMemoryValueChanged(BigInteger startAddress, BigInteger endAddress)
    {
        try {
            // The listener method is looked up by reflection and invoked on each registered
            // listener with this memory and the changed range.
            memoryListeners.invoke(MemoryListener.class.getMethod(
                "onMemoryValueChanged", Memory.class, BigInteger.class, BigInteger.class),
                this, startAddress, endAddress);
        } catch (NoSuchMethodException e) {
            // The lookup names a method of the MemoryListener interface, so a missing method
            // signals a mismatch in that interface rather than a runtime condition.
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Value that is returned when the value of the respective address
     * is not cached yet.
     */
    public static final BigInteger UNMAPPED_VALUE = BigInteger.valueOf(-1);
    
    
    /**
     * Value that is returned when the value of the respective address
     * is invalid.
     */
    public static final BigInteger INVALID_VALUE = BigInteger.valueOf(-2);
}
