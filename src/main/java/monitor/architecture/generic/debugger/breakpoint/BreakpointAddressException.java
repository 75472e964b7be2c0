/*
 * Checked exception signalling that a breakpoint cannot be placed at the requested address.
 */
package monitor.architecture.generic.debugger.breakpoint;

public class BreakpointAddressException extends Exception {
	public BreakpointAddressException() {
		
	}
	
	public BreakpointAddressException(String msg) {
		super(msg);
	}
}
