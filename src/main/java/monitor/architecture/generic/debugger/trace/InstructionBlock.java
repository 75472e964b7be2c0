package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;

import monitor.Globals;
import monitor.misc.NumberFormat;

/**
 * Instruction block represent a continuous set of address that have been 
 * executed. Only the starting and ending address of the set is kept by a
 * <code>InstructionBlock</code> object. 
 */
public class InstructionBlock extends Block {
	
	private final BigInteger startAddress;
	/**
	 * Not final, since extendBlock moves it.
	 */
	private BigInteger endAddress;
	
	/**
	 * Creates an <code>InstructionBlock</code> with the specified starting
	 * and ending address.
	 * 
	 * @param startAddress
	 *        Starting address of the instruction block.
	 * @param endAddress
	 *        Ending address of the instruction block.
	 */
	public InstructionBlock(BigInteger startAddress, BigInteger endAddress) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
	}

	public String toString() {
		// Globals.gArch must be set before this is called.
		return "instructions " 
				+ Globals.gArch.convertMemoryAddressValueToString(
						startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) 
				+ " : "
				+ Globals.gArch.convertMemoryAddressValueToString(
						endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
				+ "    " + super.toString();
	}

	public String toShortString() {
		return super.toShortString();
	}
	
	public BlockType getType() {
		return BlockType.INSTRUCTION;
	}
	
	/**
	 * Gets the starting address of the instruction block.
	 * 
	 * @return
	 *         Starting address of the instruction block.
	 */
	public BigInteger getStartAddress() {
		return startAddress;
	}

	/**
	 * Gets the ending address of the instruction block.
	 * 
	 * @return
	 *         Ending address of the instruction block.
	 */
	public BigInteger getEndAddress() {
		return endAddress;
	}

	/**
	 * Gets a key value for identifying an {@code InstructionBlock}, for
	 * example in a {@link java.util.Map}. The value is built by shifting
	 * {@link #startAddress} left by
	 * {@code Globals.gArch.getMemoryWordSize()*8} bits and OR-ing
	 * {@link #endAddress} into it.
	 * 
	 * @return
	 *         A key value for identifying an {@code InstructionBlock}.
	 */
	public BigInteger getKey() {
		// The end address must fit in getMemoryWordSize()*8 bits, or it overlaps the start bits.
		// With a 4-byte word, start 0x1000 and end 0x1010 give 0x0000100000001010. The key changes
		// after extendBlock, so re-key any map entry after extending.
		return startAddress.shiftLeft(Globals.gArch.getMemoryWordSize()*8)
			   .or(endAddress);
	}

	/**
	 * Used to extend an existing instruction block.
	 * 
	 * @param newEndAddress
	 *        New ending address for {@code InstructionBlock}. It must not be
	 *        lower than the current ending address.
	 */
	public void extendBlock(BigInteger newEndAddress) {
		// An end equal to the current one is allowed and leaves the block unchanged.
		if(newEndAddress.compareTo(endAddress)<0) {
			throw new IllegalArgumentException("newEndAddress < endAddress!");
		}
		endAddress = newEndAddress;
	}
	
}
