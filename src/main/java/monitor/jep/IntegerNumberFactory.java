package monitor.jep;

import java.math.BigInteger;

import org.nfunk.jep.type.Complex;
import org.nfunk.jep.type.NumberFactory;

/**
 * BigInteger NumberFactory.
 *
 */
class IntegerNumberFactory implements NumberFactory
{
    // Creates a new NumberFactory
	public IntegerNumberFactory()
	{
	}
	
	// Creates a number given a boolean value
	public Object createNumber(boolean value)
	{
	    return BigInteger.valueOf((value ? 1L : 0L));
	}

	// Creates a number given a complex value
	public Object createNumber(Complex value)
	{
		// Complex values cannot be represented, so parsing a complex literal fails with this
		// exception.
		throw new UnsupportedOperationException("Complex numbers are not supported.");
	}

	// Creates a number given a double value
	public Object createNumber(double value)
	{
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and
		// values outside the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
		return BigInteger.valueOf((long)value);
	}

	// Creates a number given a float value
	public Object createNumber(float value)
	{
		return BigInteger.valueOf((long)value);
	}

	// Creates a number given an integer value
	public Object createNumber(int value)
	{
		return BigInteger.valueOf(value);
	}

	// Creates a number given a Number object
	public Object createNumber(Number value)
	{
	    // A BigInteger is returned as is. Any other Number goes through longValue, which drops
	    // fractions and can truncate large values.
	    if (value instanceof BigInteger)
	        return value;
	    else
	        return BigInteger.valueOf(value.longValue());
	}

	// Creates a number given a short value
	public Object createNumber(short value)
	{
		return BigInteger.valueOf(value);
	}

	// Creates a number given a string value
	public Object createNumber(String value)
	{
		// Accepts decimal integer text only. Input like "1.5" or "0x10" throws
		// NumberFormatException.
		return new BigInteger(value);
	}

	// Returns a value of -1
	public Object getMinusOne()
	{
		return BigInteger.valueOf(-1L);
	}

	// Returns a value of 1
	public Object getOne()
	{
		return BigInteger.valueOf(1L);
	}

	// Returns a value of 2
	public Object getTwo()
	{
		return BigInteger.valueOf(2L);
	}

	// Returns a value of 0
	public Object getZero()
	{
		return BigInteger.valueOf(0L);
	}
}
