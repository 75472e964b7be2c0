/*
 * Breakpoint kind reported with type code 2 at a memory address; the registry's createBreakpoint
 * builds it for that code.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

public class WriteWatchpoint extends Breakpoint {
	public WriteWatchpoint(Breakpoints breakpoints, BigInteger address) {
		super(breakpoints, address);
	}
	
	public int getType() {
		return 2;
	}
	
	protected boolean internalTest(Debugger debugger) {
		return false;
	}
}
