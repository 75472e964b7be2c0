/*
 * Breakpoint kind reported with type code 3 at a memory address; the registry's createBreakpoint
 * builds it for that code.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

public class AccessWatchpoint extends Breakpoint {
	public AccessWatchpoint(Breakpoints breakpoints, BigInteger address) {
		super(breakpoints, address);
	}
	
	public int getType() {
		return 3;
	}
	
	protected boolean internalTest(Debugger debugger) {
		return false;
	}
}
