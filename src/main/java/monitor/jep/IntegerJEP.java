package monitor.jep;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;

/**
 * A JEP parser that evaluates expressions on BigInteger values: its numbers are made by
 * IntegerNumberFactory and its operators are those of IntegerOperatorSet. Besides decimal numbers
 * it reads hexadecimal (0x###), binary (0b###) and octal (0###) ones.
 */
public class IntegerJEP extends JEP
{
	// A prefixed number that stands on its own, not inside a name such as "r0x1".
	private static final Pattern PREFIXED_NUMBER = Pattern.compile("\\b0(x[0-9a-fA-F]+|b[01]+|[0-7]+)\\b");

	public IntegerJEP()
	{
		// No traversal, no undeclared variables, no implicit multiplication.
		super(false, false, false, new IntegerNumberFactory());
		opSet = new IntegerOperatorSet();
	}

	/**
	 * JEP reads decimal numbers only, so prefixed numbers are turned into decimal ones first.
	 */
	@Override
	public Node parseExpression(String expression)
	{
		Matcher matcher = PREFIXED_NUMBER.matcher(expression);
		StringBuffer decimalExpression = new StringBuffer();
		while (matcher.find())
		{
			String digits = matcher.group(1);
			BigInteger value;
			if (digits.charAt(0) == 'x')
				value = new BigInteger(digits.substring(1), 16);
			else if (digits.charAt(0) == 'b')
				value = new BigInteger(digits.substring(1), 2);
			else
				value = new BigInteger(digits, 8);
			matcher.appendReplacement(decimalExpression, value.toString());
		}
		matcher.appendTail(decimalExpression);
		return super.parseExpression(decimalExpression.toString());
	}
}
