package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.trace.Trace;

/**
 * Notified when the trace starts and completes an update. Called by reflection.
 */
public interface TraceListener {
	/**
	 * The start and complete calls bracket one update of the trace.
	 */
	public void onTraceUpdateStart(Trace trace);
	public void onTraceUpdateComplete(Trace trace);
}
