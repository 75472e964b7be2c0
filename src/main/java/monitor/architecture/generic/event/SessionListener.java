package monitor.architecture.generic.event;

import monitor.architecture.generic.Architecture;

/**
 * Notified of the steps of a debugging session. Called by reflection.
 */
public interface SessionListener {
	/**
	 * Each session step has its own method, matched by name through reflection.
	 */
	public void onSessionPreStart(Architecture arch);
	public void onSessionStart(Architecture arch);
	public void onSessionPreEnd(Architecture arch);
	public void onSessionEnd(Architecture arch);
	public void onSessionClear(Architecture arch);
}
