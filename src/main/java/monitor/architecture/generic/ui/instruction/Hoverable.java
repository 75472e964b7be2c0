package monitor.architecture.generic.ui.instruction;

/**
 * A Hoverable is an area on the instruction display in which the mouse can be
 * moved over in order to show a tooltip.
 * 
 */
public abstract class Hoverable {

	public enum SpanTestResult {
		IN,
		LEFT,
		RIGHT
	}

	protected int left;
	protected int right;

	/**
	 * The span is half-open, [left, right). For example, with left = 2 and right = 5, x = 5 gives
	 * RIGHT. The result tells a caller which direction to search in.
	 */
	public SpanTestResult testInSpan( final int x ) {
		if (x < left) {
			return SpanTestResult.LEFT;
		}
		else if (x < right) {
			return SpanTestResult.IN;
		}
		else {
			return SpanTestResult.RIGHT;
		}
	}

	/**
	 * A null result means no tooltip is shown.
	 */
	public String getToolTipText() {
		return null;
	}

	/**
	 * The bounds are expected to satisfy left <= right; no check is made.
	 */
	public void setBounds( final int left, final int right ) {
		this.left = left;
		this.right = right;
	}
}
