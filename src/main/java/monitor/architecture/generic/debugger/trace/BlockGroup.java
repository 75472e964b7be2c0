package monitor.architecture.generic.debugger.trace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A block made up of other blocks.
 */
public abstract class BlockGroup extends Block {
	
	protected BlockGroup() {
	}
	
	/**
	 * All groups report this type unless a subclass overrides it.
	 */
	public BlockType getType() {
		return BlockType.INSTRUCTION_GROUP;
	}
	
	public abstract boolean contains(Block blockCheck);
	
	/**
	 * Checks whether any block of the given collection is contained in this group.
	 */
	public boolean containsOneOf(Collection<Block> blocksCheck) {
		// An empty collection gives false.
		Iterator<Block> iter = blocksCheck.iterator();
		while(iter.hasNext()) {
			if(contains(iter.next())) {
				return true;
			}
		}
		return false;
	}
	
	public abstract int getExpandedLength();
	
	public abstract List<Block> expand();
	
	public Iterator<Block> expandIterator() {
		return expand().iterator();
	}
	
	public abstract int hashCode();
	
	public abstract boolean equals(Object o);
}
