package monitor.ui.view.memory;

import java.math.BigInteger;

/**
 * Notified when the editing of a memory cell ends. The notifier decides whether the edit may end.
 */
public interface EditingNotification {
	/**
	 * Called when an edit is confirmed. isValue is true for the value region and false for the
	 * character region.
	 * 
	 * @return false to keep the edit field open.
	 */
	public boolean editingComplete(BigInteger editedAddress, String editedValue, boolean isValue);
	
	/**
	 * Called when an edit is cancelled.
	 * 
	 * @return false to keep the edit field open.
	 */
	public boolean editingCancelled(BigInteger editedAddress, boolean isValue);
}
