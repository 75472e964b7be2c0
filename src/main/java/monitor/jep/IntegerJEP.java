package monitor.jep;

import org.nfunk.jep.JEP;

/**
 * A JEP parser that evaluates expressions on BigInteger values: its numbers are made by
 * IntegerNumberFactory and its operators are those of IntegerOperatorSet.
 */
public class IntegerJEP extends JEP
{
	public IntegerJEP()
	{
		// No traversal, no undeclared variables, no implicit multiplication.
		super(false, false, false, new IntegerNumberFactory());
		// Set after super() so the BigInteger operators replace the default operator set.
		opSet = new IntegerOperatorSet();
	}
}
