package monitor.ui.view.watch;

import monitor.architecture.generic.debugger.expression.Expression;
import monitor.misc.NumberFormat;

/**
 * A watch or "watched expression".
 *
 */
class Watch
{
	/**
	 * Expression to monitor.
	 */
	protected Expression	expr;
	/**
	 * Value of the expression last time it was evaluated.
	 */
	protected Object		exprValue;
	/**
	 * Indicate if the present value is different from the old value.
	 */
	protected boolean		valueDiff;
	/**
	 * Format to represent the value as, when applicable.
	 *
	 * <p>Can be null to indicate default format.
	 */
	protected NumberFormat	numberFormat = null;


	/**
	 * Default constructor.
	 */
	public Watch()
	{
		// Starts with a new expression and no value; the value stays null until update runs on a
		// parsed expression.
		expr = new Expression();
		exprValue = null;
		valueDiff = false;
	}


	public Expression getExpression()
	{
		return expr;
	}


	public Object getValue()
	{
		return exprValue;
	}

	public boolean hasChanged()
	{
		return valueDiff;
	}


	/**
	 * Update the watch to run the monitored expression.
	 *
	 * @param allowDiffReset whether to allow resets to non-diff states
	 */
	public void update(boolean allowDiffReset)
	{
		if (expr.isParsed())
		{
			Object newValue = expr.evaluate();

			// A change is reported only when both the old and the new value are non-null and
			// differ; a first evaluation or a null result never counts as a change.
			boolean diff = exprValue != null && newValue != null && !newValue.equals(exprValue);

			if (allowDiffReset)	
				valueDiff = diff;
			else
			{
				// Once diff turns true, keep it as such until allowDiffReset is true
				if (diff)
					valueDiff = diff;
			}

			exprValue = newValue;
		}
		else
		{
			// An unparsed expression clears both the value and the change flag whatever
			// allowDiffReset says.
			exprValue = null;
			valueDiff = false;
		}
	}


	public void setExpressionString(String exprStr)
	{
		expr.setExpressionString(exprStr);
		// A new expression string drops the old value, so the next update cannot mark it as
		// changed against the previous expression.
		exprValue = null;
		valueDiff = false;
	}


	public NumberFormat getNumberFormat()
	{
		return numberFormat;
	}


	public void setNumberFormat(NumberFormat numberFormat)
	{
		this.numberFormat = numberFormat;
	}
}
