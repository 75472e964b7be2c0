package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Notified of the debugger's actions. The methods are called by reflection, so their names and
 * parameters must not change.
 */
public interface DebugEventListener {
	public void onDebugActionStart(Debugger debugger);
	public void onDebugActionEnd(Debugger debugger);
	public void onSingleStepStart(Debugger debugger);
	public void onSingleStepEnd(Debugger debugger);
	public void onContinueStart(Debugger debugger);
	public void onContinueEnd(Debugger debugger, boolean forcedHalt);
	/**
	 * A system reset has no start/end pair; it is reported by this single call.
	 */
	public void onSystemReset(Debugger debugger);
}
