package monitor.architecture.generic.debugger;

import java.awt.Color;

/**
 * The message types that the debugger sends to the Logger, and their default colors. The ids are
 * plain Objects compared by identity, distinct from Logger's own, since both sets may be
 * registered to the same output.
 */
public final class DebuggerOutput {
	// Message types
	public static final Object INFO = new Object();
	public static final Object WARNING = new Object();
	public static final Object ERROR = new Object();
	public static final Object FORCED_HALT = new Object();
	public static final Object BREAKPOINT = new Object();
	// GDB packets sent and received
	public static final Object COMMAND = new Object();
	public static final Object RESPONSE = new Object();
	
	// Default colors of the message types
	public static final Color DEFAULT_INFO_COLOR = Color.BLACK;
	/**
	 * Orange (255, 83, 0), kept apart from the red used for errors.
	 */
	public static final Color DEFAULT_WARNING_COLOR = new Color(0xff, 0x53, 0);
	public static final Color DEFAULT_ERROR_COLOR = Color.RED;
	/**
	 * Dark green (0, 128, 0), kept apart from the black of plain info text.
	 */
	public static final Color DEFAULT_FORCED_HALT_COLOR = new Color(0, 0x80, 0);
	public static final Color DEFAULT_BREAKPOINT_COLOR = Color.BLUE;
	/**
	 * By default, commands share blue with breakpoints and responses share black with info.
	 */
	public static final Color DEFAULT_COMMAND_COLOR = Color.BLUE;
	public static final Color DEFAULT_RESPONSE_COLOR = Color.BLACK;
	
	// Keep class from being instantiated.
	private DebuggerOutput() {
	}
}
