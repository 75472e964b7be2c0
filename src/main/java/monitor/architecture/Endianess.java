package monitor.architecture;

/**
 * The byte order of an architecture's memory words.
 */
public enum Endianess
{
	/**
	 * Little endian puts the least significant byte at the lowest address.
	 */
	LITTLE,
	BIG
}
