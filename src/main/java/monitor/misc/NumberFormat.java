package monitor.misc;

/**
 * An enum that represents different number formats.
 */
public enum NumberFormat {
	SIGNED_DECIMAL(10, true, ""),
	UNSIGNED_DECIMAL(10, false, ""),
	SIGNED_HEXADECIMAL(16, true, "0x"),
	UNSIGNED_HEXADECIMAL(16, false, "0x"),
	/**
	 * Octal uses a leading zero as its prefix, as in Java literals.
	 */
	SIGNED_OCTAL(8, true, "0"),
	UNSIGNED_OCTAL(8, false, "0"),
	SIGNED_BINARY(2, true, "0b"),
	UNSIGNED_BINARY(2, false, "0b");

	/** The radix of the number format. */
	private final int radix;
	
	/** 
	 * {@code true} if the number format is considered a signed number,
	 * {@code false} otherwise.
	 */
	private final boolean signed;
	
	/** The string prefix of the number format, {@code ""} if none. */
	private final String prefix;

	/** Read only access to the radix of this number format. */
	public int getRadix() {
		return radix;
	}
	
	/** Read only access to the whether this number format is signed. */
	public boolean isSigned() {
		return signed;
	}
	
	/** Read only access to the string prefix of this number format. */
	public String getPrefix() {
		return prefix;
	}
	
	/** 
	 * Returns the appropriate NumberFormat from the radix and 
	 * signs specified.
	 * @param radix		The radix of the number format.
	 * @param signed	{@code true} if the number format is signed,
	 * 					{@code false} otherwise. 
	 * @return			The number format specified.
	 */
	public static NumberFormat fromParameters(int radix, boolean signed) {
		// Only radices 2, 8, 10 and 16 map to a format; any other value throws.
		switch(radix) {
		case 2:		return signed ? SIGNED_BINARY		: UNSIGNED_BINARY;
		case 8:		return signed ? SIGNED_OCTAL		: UNSIGNED_OCTAL;
		case 10:	return signed ? SIGNED_DECIMAL		: UNSIGNED_DECIMAL;
		case 16:	return signed ? SIGNED_HEXADECIMAL	: UNSIGNED_HEXADECIMAL;
		}
		
		throw new IllegalArgumentException("Unrecogonized radix.");
	}
	
	/** Creates an number format with a radix, signing, and prefix. */
	NumberFormat(int radix, boolean signed, String prefix) {
		this.radix = radix;
		this.signed = signed;
		this.prefix = prefix;
	}
}
