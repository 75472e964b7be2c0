/*
 * Represents one block occurring repeatCount times in a row while storing it only once. Length,
 * expansion, containment and reference counting all go to the wrapped block, recursing when that
 * block is itself a group.
 */
package monitor.architecture.generic.debugger.trace;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * A block repeated a number of times.
 */
public class RepeatBlock extends BlockGroup {
	
	protected Block block;
	protected int repeatCount;
	
	public RepeatBlock(Block block, int repeatCount) {
		this.block = block;
		this.repeatCount = repeatCount;
	}
	
	/**
	 * Containment is by identity, not equals, and searches nested groups recursively.
	 */
	public boolean contains(Block blockCheck) {
		if(block==blockCheck) return true;
		if(block instanceof BlockGroup) {
			return ((BlockGroup)block).contains(blockCheck);
		}
		return false;
	}
	
	public Block getBlock() {
		return block;
	}
	
	public int getRepeatCount() {
		return repeatCount;
	}
	
	/**
	 * The hash uses only the wrapped block's id, so repeats of the same block with different
	 * counts share a hash but are unequal.
	 */
	public int hashCode() {
		return block.getId();
	}
	
	public boolean equals(Object o) {
		if(o instanceof RepeatBlock) {
			RepeatBlock otherBlock = (RepeatBlock)o;
			return otherBlock.repeatCount == repeatCount 
				   && otherBlock.block.equals(block);
		} else {
			return false;
		}
	}
	
	public String toString() {
		return "REPEAT: (" + repeatCount+ " times)\n" 
			   + "    " + block.toString(); 
	}
	
	public String toShortString() {
		return block.toShortString() + "x" + repeatCount;
	}
	
	/**
	 * Counts leaf blocks after expansion: three repeats of a group that expands to four blocks
	 * give 12.
	 */
	public int getExpandedLength() {
		if(block instanceof BlockGroup) {
			return repeatCount * ((BlockGroup)block).getExpandedLength();
		}
		return repeatCount;
	}
	
	public List<Block> expand() {
		if(block instanceof BlockGroup) {
			List<Block> expandedBlock = ((BlockGroup)block).expand();
			Vector<Block> expandedAll = new Vector<Block>(repeatCount*expandedBlock.size());
			for(int i=0; i<repeatCount; i++) {
				expandedAll.addAll(expandedBlock);
			}
			return expandedAll;
		} else {
			// nCopies yields an immutable list holding the same block reference repeatCount times.
			return Collections.nCopies(repeatCount, block);
		}
	}
	
	/**
	 * The wrapped block is counted once per RepeatBlock, whatever the repeat count.
	 */
	public void incrRefCount() {
		block.incrRefCount();
		super.incrRefCount();
	}
	
	public int decrRefCount() {
		block.decrRefCount();
		return super.decrRefCount();
	}
}
