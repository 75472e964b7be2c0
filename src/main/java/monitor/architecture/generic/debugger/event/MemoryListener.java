package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.memory.Memory;

/**
 * Notified when memory values in an address range change. Called by reflection.
 */
public interface MemoryListener {
	/**
	 * The addresses are BigInteger, so any address width fits.
	 */
	public void onMemoryValueChanged(Memory memory, BigInteger startAddress, BigInteger endAddress);
}
