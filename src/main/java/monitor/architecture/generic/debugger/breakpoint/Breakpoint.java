/*
 * Base for every breakpoint kind. It holds the target address, an enabled flag and a condition,
 * and leaves the type code and the raw hit check to subclasses. Enabling goes through the owning
 * registry's debugger. test turns a raw hit into halt or continue using the condition.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.expression.Expression;

public abstract class Breakpoint implements Comparable<Breakpoint> {
	protected boolean enabled;
	protected Expression condition;
	protected final BigInteger address;
	protected final Breakpoints breakpoints;
	
	public Breakpoint(Breakpoints breakpoints, BigInteger address) {
		this.breakpoints = breakpoints;
		this.address = address;
		enabled = false;
		condition = new Expression();
	}
	
	protected abstract boolean internalTest(Debugger debugger);
	
	public BigInteger getAddress() {
		return address;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Orders by address alone, so breakpoints of different types at one address compare as equal.
	 */
	public int compareTo(Breakpoint other) {
		return getAddress().compareTo(other.getAddress());
	}
	
	public Expression getCondition() {
		return condition;
	}
	
	public abstract int getType();
	
	/**
	 * Acts only on a real change, and only once the debugger accepts it. A false return leaves the
	 * flag and listeners untouched, and a thrown exception leaves the flag unchanged.
	 */
	public void setEnabled(boolean enabled) throws DebuggerException {
		if( this.enabled != enabled ) {
			if( breakpoints.getDebugger().setBreakpointEnabledState(this, enabled) ) {
				this.enabled = enabled;
				breakpoints.onBreakpointEnabledChanged(this);
			}
		}
	}
	
	public static enum TestResult {
		HIT_AND_HALT,
		HIT_AND_CONTINUE,
		NO_HIT
	}
	
	public TestResult test(Debugger debugger) {
		if( isEnabled() ) {
			if( internalTest(debugger) ) {
				return condition.evaluateCondition() ? TestResult.HIT_AND_HALT : TestResult.HIT_AND_CONTINUE;
			}
		} else {
			return TestResult.NO_HIT;
		}
		return TestResult.NO_HIT;
	}
}
