package monitor.misc;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * A generic class that handles the elimination of duplicate
 * {@link Array} objects made under equal paramters.
 * <p>
 * For example, if you have the "arrays" {1, 2, 3} and you
 * called {@code getArray} with the following integer arrays separately,
 * the method would return one of the source arrays rather
 * than passing along a duplicate array.
 * <ul>
 * <li>{1, 2, 3} (same "array")
 * <li>{1, 2, 3} (new "array")
 * <li>{1, 2, 3} (another new "array")
 * <li>new int[] {1, 2, 3} (another new "array")
 * </ul>
 */
public class UniqueArrayCollection<E> {
	
	/** A list of all unique {@link Array} objects. */
	private Vector<E[]> uniqueArrays = new Vector<E[]>();
	
	/**
	 * Returns a unique {@link Array} object equivalent to the
	 * array entered as a parameter.
	 * @param elements	The array to find a unique array using.
	 */
	public E[] getArray(E... elements) {
		for(Iterator<E[]> iter = uniqueArrays.iterator(); iter.hasNext();) {
			E[] array = iter.next();
			if(Arrays.equals(array, elements))
				return array;
		}
		
		// The first array with given contents is stored as is and returned on later equal
		// requests, so callers must not change it.
		uniqueArrays.add(elements);
		return elements;
	}
}
