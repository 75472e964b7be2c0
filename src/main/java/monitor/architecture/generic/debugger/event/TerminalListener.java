package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;

/**
 * Notified of each character and each escape command the terminal receives. Called by reflection.
 */
public interface TerminalListener {
	/**
	 * Plain characters and parsed escape commands arrive through separate methods.
	 */
	public void onTerminalChar(Terminal terminal, char ch);
	public void onTerminalCommand(Terminal terminal, Command cmd);
}
