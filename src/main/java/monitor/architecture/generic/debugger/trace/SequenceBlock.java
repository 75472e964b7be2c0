/*
 * Represents an ordered run of blocks kept in the array given to the constructor. Length,
 * expansion, containment and reference counting walk the array in order and recurse into any
 * nested group. The hash is computed once at construction.
 */
package monitor.architecture.generic.debugger.trace;

import java.util.List;
import java.util.Vector;

/**
 * A sequence of blocks.
 */
public class SequenceBlock extends BlockGroup {
	
	final protected Block[] blocks;
	final protected int hash;
	
	/**
	 * The hash is the XOR of the element ids, so order does not affect it: ids 5 and 3 give 6, and
	 * [a, a] gives 0 because equal ids cancel.
	 */
	public SequenceBlock(Block... blocks) {
		this.blocks = blocks;
		int hash = 0;
		for(int i=0; i<blocks.length; i++) {
			hash ^= blocks[i].getId();
		}
		this.hash = hash;
	}
	
	public Block getBlock(int i) {
		return blocks[i];
	}
	
	public Block[] getBlocks() {
		return blocks;
	}
	
	public int getLength() {
		return blocks.length;
	}

	/**
	 * A plain block counts as one and a group counts as its own expanded length, so [A, three
	 * repeats of B] gives 1 + 3 = 4.
	 */
	public int getExpandedLength() {
		int length = 0;
		for(int i=0; i<blocks.length; i++) {
			if(blocks[i] instanceof BlockGroup) {
				length += ((BlockGroup)blocks[i]).getExpandedLength();
			} else {
				length++;
			}
		}
		return length;
	}
	
	/**
	 * Checks each element by identity first, then searches inside it if it is a group.
	 */
	public boolean contains(Block blockCheck) {
		for(int i=0; i<blocks.length; i++) {
			if(blocks[i]==blockCheck) return true;
			if( blocks[i] instanceof BlockGroup
				&& ((BlockGroup)blocks[i]).contains(blockCheck)) return true;
		}
		return false;
	}
	
	/**
	 * Equal only when both sequences have the same length and their elements are equal position by
	 * position.
	 */
	public boolean equals(Object o) {
		if(o instanceof SequenceBlock) {
			SequenceBlock otherSeqBlock = (SequenceBlock)o;
			if(blocks.length==otherSeqBlock.blocks.length) {
				for(int i=0; i<blocks.length; i++) {
					if(!blocks[i].equals(otherSeqBlock.blocks[i])) return false;
				}
				return true;
			}
		}
		return false;
	}
	
	public int hashCode() {
		return hash;
	}
	
	public List<Block> expand() {
		Vector<Block> expanded = new Vector<Block>(2);
		SequenceBlock.expandSequence(this, expanded);
		return expanded;
	}
	
	/**
	 * Appends the expanded blocks of the given sequence to <code>expanded</code>.
	 */
	private static void expandSequence(SequenceBlock seqBlock, Vector<Block> expanded) {
		Block[] blocks = seqBlock.blocks;
		for(int i=0; i<blocks.length; i++) {
			if(blocks[i] instanceof BlockGroup) {
				// Nested sequences and repeats are flattened in place, keeping their order.
				expanded.addAll(((BlockGroup)blocks[i]).expand());
			} else {
				expanded.add(blocks[i]);
			}
		}
	}
	
	public String toString() {
		StringBuilder str = new StringBuilder("SEQUENCE:");
		for(int i=0; i<blocks.length; i++) {
			str.append("\n    ");
			str.append(blocks[i].toString());
		}
		str.append("\nEND SEQUENCE");
		return str.toString();
	}
	
	public String toShortString() {
		StringBuilder str = new StringBuilder(super.toShortString());
		str.append("[");
		// The index is advanced inside the body so a separator is added only between elements,
		// giving "[a, b]".
		for(int i=0; i<blocks.length;) {
			str.append(blocks[i].toShortString());
			if(++i<blocks.length) str.append(", ");
		}
		str.append("]");
		return str.toString();
	}
	
	/**
	 * Each array slot is counted, so a block listed twice is incremented twice before this
	 * sequence's own count.
	 */
	public void incrRefCount() {
		for(int i=0; i<blocks.length; i++) {
			blocks[i].incrRefCount();
		}
		super.incrRefCount();
	}
	
	public int decrRefCount() {
		for(int i=0; i<blocks.length; i++) {
			blocks[i].decrRefCount();
		}
		return super.decrRefCount();
	}
}
