package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;

/**
 * Notified when breakpoints are added, removed, enabled or disabled. Called by reflection.
 */
public interface BreakpointListener {
	/**
	 * Each method is found by name through reflection, so renaming it or changing its parameters
	 * stops its calls.
	 */
	public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint);
	public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint);
	public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint);
}
