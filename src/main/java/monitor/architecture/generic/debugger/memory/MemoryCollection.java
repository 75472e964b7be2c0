/*
 * Caches debugger memory as fixed-size, power-of-two blocks of words keyed by block base address,
 * evicting the least recently touched blocks once a count limit is reached. Writes go through
 * addWord/addWords, which split an address into block base and word offset, create or promote the
 * block, store the word, clear its requery bit and, in diff mode, mark changed bytes. Readers use
 * getWord/getWords, findBlocksWithUnmappedAddresses to learn which blocks still need fetching, or
 * the two iterators, which walk a span in element-sized steps over word values or per-byte diff
 * bits. All state lives in the block map and its recency queue, which must always hold the same
 * base addresses.
 */
package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.debugger.Debugger;
import monitor.misc.NumberFormat;

public class MemoryCollection {
  
  ////////////////
  // Data Members
  ////////////////
  protected Debugger debugger;
  /**
   * Base address to block; every key here also appears once in memBlockQueue.
   */
  protected Map<BigInteger, MemoryBlock> memBlockMap;
  /**
   * Recency order of base addresses: least recently touched first, most recent last; trimming
   * removes from the front.
   */
  protected LinkedList<BigInteger> memBlockQueue;
  protected final int wordSize;
  protected final BigInteger wordSizeBI;
  protected final int maxBlocks;
  protected final int bytesPerBlock;
  protected final BigInteger bytesPerBlockBI;
  /**
   * Clears the in-block bits of an address: for 512-byte blocks the mask is ~511, a negative value
   * whose sign extension keeps every high bit of an arbitrarily large BigInteger address.
   */
  protected final BigInteger baseAddressMask;
  /**
   * Starts as NO_DIFF; changed only through setOperationMode.
   */
  protected Memory.DiffMode diffMode;
  
  ////////////
  // Constants
  ////////////
  public static final int BYTES_PER_BLOCK = 512;
  public static final int DEFAULT_MAX_BLOCKS = 16384*4;
  
  /////////////
  // Constructor
  /////////////
  public MemoryCollection(Debugger debugger, int bytesPerBlock, int maxBlocks) {
    this.debugger = debugger;
    this.bytesPerBlock = bytesPerBlock;
    this.wordSize = debugger.getArchitecture().getMemoryWordSize();
    // Blocks must exceed 32 bytes, so a block holds more than 32 per-byte diff bits, filling at
    // least one int.
    if (bytesPerBlock <= 32)
      throw new IllegalArgumentException("Bytes per memory bloc must be greater than 32 bytes.");
    // Mask test for divisibility, equivalent to a remainder check when the word size is a power of
    // two; 512 with 4-byte words passes.
    if (((bytesPerBlock & (wordSize - 1)) != 0))
      throw new IllegalArgumentException("Bytes per memory block must be a multiple of the architecture memory word size.");
    if (!Util.isPowerOf2(bytesPerBlock))
      throw new IllegalArgumentException("Bytes per memory block is not a power of two.");
    this.maxBlocks = maxBlocks;
    this.diffMode = Memory.DiffMode.NO_DIFF;
    this.wordSizeBI = BigInteger.valueOf(wordSize);
    this.bytesPerBlockBI = BigInteger.valueOf(bytesPerBlock);
    this.memBlockMap = new HashMap<BigInteger, MemoryBlock>();
    this.memBlockQueue = new LinkedList<BigInteger>();
    // Example with 512 bytes per block: address 0x1234 masks to base 0x1200, leaving byte offset
    // 0x34, which is word 13 for 4-byte words.
    this.baseAddressMask = BigInteger.valueOf(~(bytesPerBlock - 1));
  }
  
  ////////////
  // Methods
  ////////////
  public void clear() {
    // Map and queue are cleared together so neither keeps addresses the other lacks.
    memBlockMap.clear();
    memBlockQueue.clear();
  }
  
  public void checkAlignment(BigInteger address, int memElemSize) throws MemoryAddressException {
    // Only the low 32 bits of the address are tested, enough for element sizes that are small
    // powers of two; size 4 rejects 0x1002 because 0x1002 & 3 is 2.
    if ((address.intValue()  & (memElemSize - 1)) != 0)
      throw new MemoryAddressException("Address value " + 
          debugger.getArchitecture().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + 
          " is not aligned to " + memElemSize + "-byte boundary.");
  }
  
  /**
   * Spans are half-open: endAddress is excluded, so equal addresses give zero elements.
   */
  public void checkSpan(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
    checkAlignment(startAddress, memElemSize);
    checkAlignment(endAddress, memElemSize);
    if (endAddress.compareTo(startAddress) < 0)
      throw new MemoryAddressException(
          "End address " + 
          debugger.getArchitecture().convertMemoryAddressValueToString(endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + 
          " occurs before the start address " + 
          debugger.getArchitecture().convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + 
          ".");
  }
  
  
  /**
   * Stores one word, creating or promoting its block; negative values are ignored, leaving the old
   * value and its requery bit unchanged.
   */
  public void addWord(BigInteger address, BigInteger value) throws MemoryAddressException {
    checkAlignment(address, wordSize);
    BigInteger baseAddress = address.and(baseAddressMask);
    int offset = address.subtract(baseAddress).intValue() / wordSize;
    MemoryBlock memBlock = getMemoryBlockFromBaseAddress(baseAddress);
    if (value.signum() >= 0) {
      // Diffs are recorded only when a mapped value is replaced by a different one; the identity
      // check treats the shared unmapped constant as having no old content.
      if (diffMode == Memory.DiffMode.DO_DIFF && memBlock.values[offset] != Memory.UNMAPPED_VALUE && !memBlock.values[offset].equals(value))
        doDiff(memBlock, offset, memBlock.values[offset], value);    
      memBlock.values[offset] = value;
      // A freshly written word is current, so it no longer needs to be fetched again.
      memBlock.clearRequery(offset);
    }
  }  
  
  public void addWords(BigInteger startAddress, BigInteger endAddress, BigInteger []words) throws MemoryAddressException {
    checkSpan(startAddress, endAddress, wordSize);
    // The count must equal the half-open span length in words: 0x100 to 0x110 with 4-byte words
    // needs exactly 4 entries.
    if (words.length != (endAddress.subtract(startAddress).intValue() / wordSize)) 
      throw new IllegalArgumentException("Number of memory words provided does not match memory region size.");
    BigInteger curAddress = startAddress;
    BigInteger curBaseAddress = null;
    MemoryBlock curMemBlock = null;
    for (int wordIndex = 0; wordIndex < words.length; wordIndex++) {
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      // The block is looked up only when the address crosses into a new block, so one call touches
      // the map and queue once per block, not per word.
      if (!baseAddress.equals(curBaseAddress)) {
        curBaseAddress = baseAddress;
        curMemBlock = getMemoryBlockFromBaseAddress(curBaseAddress);
      }
      if (words[wordIndex].signum() >= 0) {
        int offset = curAddress.subtract(curBaseAddress).intValue() / wordSize;
        if (diffMode == Memory.DiffMode.DO_DIFF && curMemBlock.values[offset] != Memory.UNMAPPED_VALUE && !curMemBlock.values[offset].equals(words[wordIndex]))
          doDiff(curMemBlock, offset, curMemBlock.values[offset], words[wordIndex]);
        curMemBlock.values[offset] = words[wordIndex];
        curMemBlock.clearRequery(offset);
      }
      curAddress = curAddress.add(wordSizeBI);
    }    
  } 
  
  /**
   * Read-only: a missing block gives the unmapped value without creating the block or changing the
   * recency order.
   */
  public BigInteger getWord(BigInteger address) throws MemoryAddressException {
    checkAlignment(address, wordSize);
    BigInteger baseAddress = address.and(baseAddressMask);
    MemoryBlock memBlock = memBlockMap.get(baseAddress);
    if (memBlock == null)
      return Memory.UNMAPPED_VALUE;
    int offset = address.subtract(baseAddress).intValue() / wordSize;
    return memBlock.values[offset];
  }
  
  public BigInteger[] getWords(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
    checkSpan(startAddress, endAddress, wordSize);
    int wordCount = endAddress.subtract(startAddress).intValue() / wordSize;
    BigInteger values[] = new BigInteger[wordCount];
    BigInteger curAddress = startAddress;
    BigInteger curBaseAddress = null;
    MemoryBlock curMemBlock = null;
    // Unlike addWords, missing blocks are filled with the unmapped value instead of being created.
    for (int index = 0; index < wordCount; index++) {
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      if (!baseAddress.equals(curBaseAddress)) {
        curBaseAddress = baseAddress;
        curMemBlock = memBlockMap.get(curBaseAddress);
      }
      if (curMemBlock != null) {
        int offset = curAddress.subtract(curBaseAddress).intValue() / wordSize;
        values[index] = curMemBlock.values[offset];
      }
      else
        values[index] = Memory.UNMAPPED_VALUE;
      curAddress = curAddress.add(wordSizeBI);
    }
    return values;
  }  
  
  /**
   * Creates any missing block along the span, because the requery bits live in the block; new
   * blocks already have every bit set.
   */
  public void setRequeryFlags(BigInteger startAddress, BigInteger endAddress, boolean requery) throws MemoryAddressException {
    checkSpan(startAddress, endAddress, wordSize);
    int wordCount = endAddress.subtract(startAddress).intValue() / wordSize;
    BigInteger curAddress = startAddress;
    BigInteger curBaseAddress = null;
    MemoryBlock curMemBlock = null;
    for (int index = 0; index < wordCount; index++) {
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      if (!baseAddress.equals(curBaseAddress)) {
        curBaseAddress = baseAddress;
        curMemBlock = getMemoryBlockFromBaseAddress(curBaseAddress);
      }
      int offset = curAddress.subtract(curBaseAddress).intValue() / wordSize;
      if (requery) 
        curMemBlock.setRequery(offset);
      else
        curMemBlock.clearRequery(offset);
      curAddress = curAddress.add(wordSizeBI);
    }
  }
  
  /**
   * Reports each block base in the span that is absent, holds an unmapped word or has a word
   * marked for requery; returns null rather than an empty array when none are found.
   */
  public BigInteger[] findBlocksWithUnmappedAddresses(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
    checkSpan(startAddress, endAddress, wordSize);
    Vector<BigInteger> unmappedBlocks = new Vector<BigInteger>();
    BigInteger curBaseAddress = null;
    MemoryBlock curMemBlock = null;
    for(BigInteger curAddress = startAddress; curAddress.compareTo(endAddress) < 0; ) { 
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      if (!baseAddress.equals(curBaseAddress)) {
        curBaseAddress = baseAddress;
        curMemBlock = memBlockMap.get(curBaseAddress);
      }
      if (curMemBlock == null) {
        unmappedBlocks.add(curBaseAddress);
        // After a block is reported, the scan jumps to the next block base so each block is listed
        // once; from 0x134 with 512-byte blocks it moves to 0x200. The first reported base can lie
        // below startAddress.
        curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
        continue;
      }
      int offset = curAddress.subtract(curBaseAddress).intValue() / wordSize;
      if (curMemBlock.values[offset] == Memory.UNMAPPED_VALUE || curMemBlock.needRequery(offset)) {
        unmappedBlocks.add(curBaseAddress);
        curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
        continue;
      }  
      curAddress = curAddress.add(wordSizeBI);
    }
    if (unmappedBlocks.size() > 0) {
      BigInteger []rv = new BigInteger[unmappedBlocks.size()];
      for (int i = 0; i < rv.length; i++)
        rv[i] = unmappedBlocks.elementAt(i);
      return rv;
    }
    return null;
  } 

  public void setOperationMode(boolean requeryExisting, Memory.DiffMode diffMode) {
    // Walking the blocks is needed only to mark requery or to reset or drop recorded diffs;
    // switching to FREEZE_DIFF keeps existing diffs untouched.
    boolean needIteration = requeryExisting || (this.diffMode == Memory.DiffMode.DO_DIFF && diffMode != Memory.DiffMode.FREEZE_DIFF)
        || (this.diffMode == Memory.DiffMode.FREEZE_DIFF && diffMode == Memory.DiffMode.NO_DIFF);
    if (needIteration) {
      Iterator<MemoryBlock> iter = memBlockMap.values().iterator();
      while (iter.hasNext()) {
        MemoryBlock memBlock = iter.next();
        if( requeryExisting )
          memBlock.setRequery(); 
        // Mode transitions: DO_DIFF to DO_DIFF zeroes recorded diff bits but keeps their arrays;
        // DO_DIFF or FREEZE_DIFF to NO_DIFF drops the arrays; DO_DIFF to FREEZE_DIFF keeps them as
        // they are.
        if( this.diffMode == Memory.DiffMode.DO_DIFF && diffMode == Memory.DiffMode.DO_DIFF)            
          memBlock.resetDiff();
        else if( this.diffMode != Memory.DiffMode.NO_DIFF && diffMode == Memory.DiffMode.NO_DIFF )
          memBlock.destroyDiff();
      }
    }
    this.diffMode = diffMode;
  }
  
  /**
   * Merges another collection with the same block size: blocks already present are overwritten
   * word by word, which records diffs and clears requery bits; absent blocks are adopted as the
   * same objects, so both collections then share them.
   */
  public void updateWith(MemoryCollection m) {
    if (this.bytesPerBlock != m.bytesPerBlock)
      throw new IllegalArgumentException("Memory collection bytes per block mismatch.");
    Iterator<Map.Entry<BigInteger, MemoryBlock>> iter = m.memBlockMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<BigInteger, MemoryBlock> mEntry = iter.next();
      BigInteger baseAddress = mEntry.getKey();
      MemoryBlock memBlock = mEntry.getValue();
      if (memBlockMap.containsKey(baseAddress)) {
        try {
          addWords(baseAddress, baseAddress.add(bytesPerBlockBI), memBlock.values);
        } catch (MemoryAddressException e) {
          // Bases and spans taken from the other map are block-aligned, so an alignment failure
          // here is rethrown unchecked rather than declared.
          throw new RuntimeException(e);
        }
      }
      else {
        memBlockMap.put(baseAddress, memBlock);
        memBlockQueue.addLast(baseAddress);
        if( diffMode == Memory.DiffMode.NO_DIFF )
          memBlock.destroyDiff();
      }
    }
    // Adopted blocks bypass the per-insertion trim, so the limit is enforced once after the merge,
    // dropping the oldest entries first.
    trimMemoryBlocks();
  }  
  
  public Memory.DiffIterator getDiffIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
    return new DiffIterator(startAddress, endAddress, memElemSize);
  }
  
  public Memory.ContentIterator getContentIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
    return new ContentIterator(startAddress, endAddress, memElemSize);
  }  
  
  ///////////////////
  // Helper Methods
  ///////////////////
  protected MemoryBlock getMemoryBlockFromBaseAddress(BigInteger baseAddress) {
    // Returns the block for a base, creating it when absent, and moves the base to the most recent
    // end of the queue.
    MemoryBlock memBlock = memBlockMap.get(baseAddress);
    if (memBlock == null) {
      // Trimming before insertion makes room, so the map never grows past maxBlocks.
      trimMemoryBlocks();
      memBlock = new MemoryBlock();
      memBlockMap.put(baseAddress, memBlock);
    }
    else memBlockQueue.remove(baseAddress);
    memBlockQueue.addLast(baseAddress);
    return memBlock;
  }
  
  private void trimMemoryBlocks() {
    while (memBlockQueue.size() >= maxBlocks) 
      memBlockMap.remove(memBlockQueue.removeFirst());
  }

  /**
   * XORs old and new values and marks a diff bit for each nonzero byte, counting from the least
   * significant byte. With 4-byte words at word offset 3, bytes 12 to 15 are covered; old
   * 0x11223344 and new 0x11FF3344 give 0x00CC0000, so only byte 14 is marked.
   */
  protected void doDiff(MemoryBlock memBlock, int offset, BigInteger oldValue, BigInteger newValue) {
    int byteOffset = offset*wordSize;
    BigInteger diff = oldValue.xor(newValue);
    for(int b = 0; b < wordSize; b++) {
      if(( diff.intValue() & 0xff ) != 0 )
        memBlock.markDiff(byteOffset);
      byteOffset++;
      diff = diff.shiftRight(8);
    }
  }
  
  ///////////////////
  // Inner Classes
  ///////////////////
  protected class MemoryBlock {
    /**
     * One entry per word; negative values are never stored by addWord or addWords, but adopted
     * blocks may hold whatever the source had.
     */
    public BigInteger []values;
    /**
     * One requery bit per word, packed 32 to an int: 512 bytes of 4-byte words gives 128 words in
     * 4 ints.
     */
    protected int []wordRequery;
    /**
     * One diff bit per byte, allocated on the first markDiff and null while no diff has been
     * recorded.
     */
    protected int []byteDiff;

    public MemoryBlock() {
      int nWords = bytesPerBlock/wordSize;
      values = new BigInteger[nWords];
      for (int i = 0; i < nWords; i++)
        values[i] = Memory.UNMAPPED_VALUE;
      wordRequery = new int[(nWords + 31) / 32];
      // New blocks start with every word marked for requery, so findBlocksWithUnmappedAddresses
      // reports them until each word is written.
      setRequery();
    }
    
    boolean needRequery(int offset) {
      // The index selects the int and the low five bits select the bit: offset 37 reads bit 5 of
      // int 1.
      return (wordRequery[offset >> 5] & (1 << (offset & 31))) != 0;
    }

    void clearRequery(int offset) {
      wordRequery[offset >> 5] &= ~(1 << (offset & 31));
    }

    void setRequery(int offset) {
      wordRequery[offset >> 5] |= 1 << (offset & 31);
    }

    void setRequery() {
      for (int i = 0; i < wordRequery.length; i++)
        wordRequery[i] = -1;
    }

    void destroyDiff() {
      byteDiff = null;
    }

    void resetDiff() {
      if( byteDiff != null )
        for (int i = 0; i < byteDiff.length; i++)
          byteDiff[i] = 0;
    }

    void clearDiff(int offset) {
      if( byteDiff != null )
        byteDiff[offset >> 5] &= ~(1 << (offset & 31));
    }

    void markDiff(int offset) {
      if (byteDiff == null)
        byteDiff = new int[(values.length*wordSize + 31) / 32];
      byteDiff[offset >> 5] |= 1 << (offset & 31);
    }

    int[] getDiff() {
      return byteDiff;
    }
  }
  
  /**
   * Walks a span in memElemSize-byte steps, reporting whether any byte of the current element
   * carries a diff bit.
   */
  protected class DiffIterator implements Memory.DiffIterator {
    private BigInteger startAddress;
    private BigInteger endAddress;
    private BigInteger curAddress;
    private int []diffBlock;
    private int diffOffset;
    private int diffShift;
    private int memElemSize;
    private int baseDiffMask;
    protected DiffIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
      this.memElemSize = memElemSize;
      // One bit per byte of an element, so a 4-byte element tests the mask 0xF at its bit
      // position.
      this.baseDiffMask = (1 << memElemSize)-1;
      reset(startAddress, endAddress);
    }
    @Override
    public void reset() {
      curAddress = startAddress;
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      MemoryBlock memBlock = memBlockMap.get(baseAddress);
      // Without a block or without recorded diffs, every element of this block reads as unchanged.
      diffBlock = memBlock != null ? memBlock.getDiff() : null;
      int byteOffset = startAddress.subtract(baseAddress).intValue();
      // Byte offset 100 within the block maps to int 3, bit 4 of the diff bitmap.
      diffOffset = byteOffset >> 5;
      diffShift = byteOffset & 31;
    }
    @Override
    public void reset(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
      checkSpan(startAddress, endAddress, memElemSize);
      this.startAddress = startAddress;
      this.endAddress = endAddress;
      reset();
    }
    @Override
    public boolean hasNext() {
      return curAddress.compareTo(endAddress) < 0;
    }
    @Override
    public boolean nextDiff() {
      if(hasNext()) {
        boolean diff;
        if( diffBlock != null )
          diff = (diffBlock[diffOffset] >> diffShift & baseDiffMask) != 0;
        else
          diff = false;
        advance(1);
        return diff;
      }
      throw new NoSuchElementException("End address reached in DiffIterator.");
    }
    @Override
    public void advance(int num) {
      curAddress = curAddress.add(BigInteger.valueOf(memElemSize*num));
      diffShift += memElemSize * num;
      // Carries whole ints out of the bit shift: with 4-byte elements, shift 28 plus 4 moves to
      // the next int at bit 0.
      diffOffset += diffShift/32;
      diffShift %= 32;
      // Passing the last diff int of a block switches to the block holding the new address and
      // wraps the index back into that block.
      if (diffOffset >= bytesPerBlock/32) {
        BigInteger baseAddress = curAddress.and(baseAddressMask);
        MemoryBlock memBlock = memBlockMap.get(baseAddress);
        diffBlock = memBlock != null ? memBlock.getDiff() : null;
        diffOffset %= bytesPerBlock/32;
      }
    }
  }
  
  /**
   * Walks a span in memElemSize-byte steps, extracting each element's value from the stored word
   * that contains it.
   */
  private class ContentIterator implements Memory.ContentIterator {
    private final boolean bigEndian;
    private final int wordSize;
    private BigInteger startAddress;
    private BigInteger endAddress;
    private BigInteger curAddress;
    private BigInteger []values;
    private int valueOffset;
    private int valueShift;
    private int memElemSize;
    private BigInteger baseValueMask;
    protected ContentIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
      this.memElemSize = memElemSize;
      this.bigEndian = debugger.getArchitecture().getEndianess() == Endianess.BIG;
      this.wordSize = debugger.getArchitecture().getMemoryWordSize();
      // Keeps the low memElemSize*8 bits: 0xFFFF for 2-byte elements.
      baseValueMask = BigInteger.valueOf((1L<<memElemSize*8)-1);
      reset(startAddress, endAddress);
    }
    @Override
    public void reset() {
      curAddress = startAddress;
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      MemoryBlock memBlock = memBlockMap.get(baseAddress);
      values = memBlock != null ? memBlock.values : null;
      int byteOffset = startAddress.subtract(baseAddress).intValue();
      valueOffset = byteOffset/wordSize;
      // valueShift counts bits within the word: byte offset 6 with 4-byte words gives word 1 and
      // shift 16.
      valueShift = (byteOffset & (wordSize - 1))*8;
    }
    @Override
    public void reset(BigInteger startAddress, BigInteger endAddress) throws MemoryAddressException {
      checkSpan(startAddress, endAddress, memElemSize);
      this.startAddress = startAddress;
      this.endAddress = endAddress;
      reset();
    }
    @Override
    public boolean hasNext() {
      return curAddress.compareTo(endAddress) < 0;
    }
    @Override
    public BigInteger nextValue() {
      if(hasNext()) {
        BigInteger value;
        if( values != null ) {
          // A negative stored word is returned whole, without shifting or masking.
          if(values[valueOffset].signum() < 0)
            value = values[valueOffset];
          else if( values != null ) {
            if( bigEndian )
              value = values[valueOffset].shiftRight((wordSize-memElemSize)*8-valueShift).and(baseValueMask);
            else
              value = values[valueOffset].shiftRight(valueShift).and(baseValueMask);
          }
          else
            value = Memory.UNMAPPED_VALUE;
        }
        else 
          value = Memory.UNMAPPED_VALUE;
        // Advancing after the read keeps curAddress pointing at the next unread element.
        advance(1);
        return value;
      }
      throw new NoSuchElementException("End address reached in ContentIterator.");
    }
    @Override
    public void advance(int num) {
      curAddress = curAddress.add(BigInteger.valueOf(memElemSize*num));
      valueShift += memElemSize*8 * num;
      // valueShift is in bits: with 4-byte words and 2-byte elements it steps 0, 16, then 32,
      // which moves to the next word at shift 0.
      valueOffset += valueShift/(wordSize*8);
      valueShift %= wordSize*8;
      // Passing the last word of a block loads the next block's values, or null when it is not
      // cached, and wraps the index back into that block.
      if (valueOffset >= bytesPerBlock/wordSize) {
        BigInteger baseAddress = curAddress.and(baseAddressMask);
        MemoryBlock memBlock = memBlockMap.get(baseAddress);
        values = memBlock != null ? memBlock.values : null;
        valueOffset %= bytesPerBlock/wordSize;
      }
    }
  }
}
