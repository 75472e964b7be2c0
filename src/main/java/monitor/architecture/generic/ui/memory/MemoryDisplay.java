package monitor.architecture.generic.ui.memory;

import java.math.BigInteger;

/**
 * A view that displays memory contents.
 */
public interface MemoryDisplay {
	/**
	 * Displays the memory starting at the specified address.
	 */
	public void displayAddress(BigInteger address);
}
