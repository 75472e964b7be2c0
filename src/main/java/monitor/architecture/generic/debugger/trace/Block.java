package monitor.architecture.generic.debugger.trace;

/**
 * A block of the trace: an instruction range, a marker, or a group of other blocks. A new block
 * has a negative id until the sequence gives it one, and counts the references to it from the
 * sequences holding it.
 */
public abstract class Block {
	
	/**
	 * Stays -1 until the sequence sets an id; toShortString then shows "#-1".
	 */
	private int id = -1;
	private int refCount = 0;
	
	protected Block() {
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public abstract BlockType getType();
	
	public void incrRefCount() {
		refCount++;
	}
	
	/**
	 * @return The reference count after the decrement.
	 */
	public int decrRefCount() {
		// Pre-decrement returns the new count, so a caller sees 0 when the last reference goes.
		return --refCount;
	}
	
	public int getRefCount() {
		return refCount;
	}
	
	public String toShortString() {
		return "#" + id;
	}
	
	public String toString() {
		return "(id=" + id + ", refs=" + refCount + ")";
	}
}
