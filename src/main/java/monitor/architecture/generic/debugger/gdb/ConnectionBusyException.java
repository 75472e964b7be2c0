package monitor.architecture.generic.debugger.gdb;

import monitor.architecture.generic.debugger.DebuggerException;

/**
 * Thrown when a command is sent while another command still holds the connection.
 */
@SuppressWarnings("serial")
public class ConnectionBusyException extends DebuggerException {
	/**
	 * The message is fixed, so every busy case reads the same.
	 */
	public ConnectionBusyException() {
		super("The connection is busy with another command.");
	}
}
