/*
 * Checked exception declared by the debugger's register, memory and execution methods;
 * initRegisters catches it, logs it and aborts session start.
 */
package monitor.architecture.generic.debugger;

public class DebuggerException extends Exception {
	public DebuggerException() {
		
	}
	
	public DebuggerException(String msg) {
		super(msg);
	}
	
	public DebuggerException(Throwable cause) {
		super(cause);
	}
	
	public DebuggerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
