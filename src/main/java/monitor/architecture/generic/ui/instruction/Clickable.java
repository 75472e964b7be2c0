package monitor.architecture.generic.ui.instruction;

/**
 * A Clickable is a Hoverable that also performs an action when the user
 * clicks on it in the instruction display.
 *
 */
public abstract class Clickable
	extends Hoverable
{
	/**
	 * Subclasses supply the click action; the tooltip part comes from Hoverable.
	 */
	public abstract void clicked();
}
