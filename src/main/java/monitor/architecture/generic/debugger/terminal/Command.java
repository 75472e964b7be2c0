package monitor.architecture.generic.debugger.terminal;

/**
 * A command parsed from an escape sequence received by the terminal, with its parameters as they
 * appeared in the sequence.
 */
public class Command {
	/**
	 * The known escape commands.
	 */
	public enum Type {
		ERASE_SCREEN,
		ENABLE_LINE_WRAP,
		DISABLE_LINE_WRAP,
		CURSOR_UP,
		CURSOR_DOWN,
		CURSOR_RIGHT,
		CURSOR_LEFT,
		CURSOR_POSITION,
		CURSOR_HOME,
		SAVE_CURSOR_POS,
		UNSAVE_CURSOR_POS,
		ERASE_TO_LINE_END,
		ERASE_TO_LINE_START,
		ERASE_LINE,
		ERASE_TO_SCREEN_BOTTOM,
		ERASE_TO_SCREEN_TOP,
		QUERY_CURSOR_POSITION
	}
	
	private final Type type;
	/**
	 * Parameters stay strings as they appeared; a numeric one must be parsed by the reader.
	 */
	private final String[] params;
	
	public Command(Type type, String[] params) {
		this.type = type;
		this.params = params;
	}
	
	public Type getType() {
		return type;
	}
	
	public String[] getParams() {
		return params;
	}
	
	/**
	 * An index past the last parameter throws ArrayIndexOutOfBoundsException.
	 */
	public String getParam(int index) {
		return params[index];
	}
}
