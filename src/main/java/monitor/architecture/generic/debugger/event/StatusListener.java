package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Notified when the debugger's status text changes. Called by reflection.
 */
public interface StatusListener {
	/**
	 * The status is the whole new text, not a change to it.
	 */
	public void onStatusChanged(Debugger debugger, String status);
}
