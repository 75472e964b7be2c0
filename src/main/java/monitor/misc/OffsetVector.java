package monitor.misc;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * An extension of {@link Vector} that allows the indices to be
 * offset.
 */
public class OffsetVector<E> extends Vector<E> {
	
	/** The index offset of all GET commands of this vector. */
	private int indexOffset;
	
	/** Creates an empty {@link OffsetVector} with the specified index offset. */
	public OffsetVector(int indexOffset) {
		this.indexOffset = indexOffset;
	}
	
	/** 
	 * {@inheritDoc} 
	 * The specified index offset is then added after.
	 */
	public OffsetVector(int indexOffset, Collection<? extends E> c) {
		// The offset applies only to index arguments; this copy keeps the collection's own order.
		super(c);
		this.indexOffset = indexOffset;
	}

	/** 
	 * {@inheritDoc} 
	 * The specified index offset is then added after.
	 */
	public OffsetVector(int indexOffset, int initialCapacity) {
		super(initialCapacity);
		this.indexOffset = indexOffset;
	}

	/** 
	 * {@inheritDoc} 
	 * The specified index offset is then added after.
	 */
	public OffsetVector(int indexOffset, int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
		this.indexOffset = indexOffset;
	}
	
	/** {@inheritDoc} */
	@Override
	public void add(int index, E element) {
		// Each index is shifted by the offset before reaching Vector, so with offset -1 index 1
		// means stored position 0.
		super.insertElementAt(element, index + indexOffset);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return super.addAll(index + indexOffset, c);
	}

	/** {@inheritDoc} */
	@Override
	public E elementAt(int index) {
		return super.elementAt(index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		// Two vectors are equal only if their contents and offsets both match; hashCode is still
		// Vector's and ignores the offset.
		if(o instanceof OffsetVector) {
			OffsetVector otherVector = (OffsetVector)o;
			return super.equals(otherVector) && indexOffset == otherVector.indexOffset;
		}
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public E get(int index) {
		return super.get(index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int indexOf(Object elem, int index) {
		return super.indexOf(elem, index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int indexOf(Object elem) {
		return super.indexOf(elem, 0);
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object elem) {
		return indexOf(elem) >= 0;
	}

	/** {@inheritDoc} */
	@Override
	public void insertElementAt(E obj, int index) {
		super.insertElementAt(obj, index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int lastIndexOf(Object elem, int index) {
		return super.lastIndexOf(elem, index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int lastIndexOf(Object elem) {
		return super.lastIndexOf(elem, elementCount - 1);
	}

	/** {@inheritDoc} */
	@Override
	public E remove(int index) {
		return super.remove(index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public void removeElementAt(int index) {
		super.removeElementAt(index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean removeElement(Object obj) {
		int i = indexOf(obj);
		if (i >= 0) {
			super.removeElementAt(i);
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void removeRange(int fromIndex, int toIndex) {
		// Both bounds are shifted, so the removed span keeps its length.
		super.removeRange(fromIndex + indexOffset, toIndex + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public E set(int index, E element) {
		return super.set(index + indexOffset, element);
	}

	/** {@inheritDoc} */
	@Override
	public void setElementAt(E obj, int index) {
		super.setElementAt(obj, index + indexOffset);
	}

	/** {@inheritDoc} */
	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		// The returned sub list uses plain indices with no offset. It reads and writes the stored
		// elements through Vector's own get and set, as a sub list of this vector would read
		// through the overridden get and add the offset a second time.
		final int from = fromIndex + indexOffset;
		final int size = toIndex - fromIndex;
		Objects.checkFromToIndex(from, from + size, elementCount);
		return new AbstractList<E>() {
			@Override
			public E get(int index) {
				return OffsetVector.super.get(from + Objects.checkIndex(index, size));
			}
			@Override
			public E set(int index, E element) {
				return OffsetVector.super.set(from + Objects.checkIndex(index, size), element);
			}
			@Override
			public int size() {
				return size;
			}
		};
	}

	/** Sets the new index offset of this vector. */
	public void setIndexOffset(int indexOffset) {
		this.indexOffset = indexOffset;
	}
	
	/** Returns the index offset of this vector. */
	public int getIndexOffset() {
		return indexOffset;
	}
}
