/*
 * Provides five shared marker blocks that stand for trace events rather than executed code, each
 * holding a block type, a display label and a fixed negative id. The constructor is private, so
 * code outside this class cannot create other markers and uses these constants instead.
 */
package monitor.architecture.generic.debugger.trace;

/**
 * A block marking an event in the trace, such as a gap or a command.
 */
public class MarkerBlock extends Block {
	
	private BlockType type;
	private String typeStr;
	
	/**
	 * The id is set once here through setId, so each marker always carries the matching constant
	 * below.
	 */
	private MarkerBlock(BlockType type, String typeStr, int id) {
		this.type = type;
		this.typeStr = typeStr;
		this.setId(id);
	}
	
	public BlockType getType() {
		return type;
	}
	
	/**
	 * Returns only the label, so GAP_MARKER prints as "gap".
	 */
	public String toString() {
		return typeStr;
	}
	
	/**
	 * Fixed ids for the shared markers, all negative and all distinct from one another.
	 */
	public final static int GAP_MARKER_ID = -2;
	public final static int SINGLE_STEP_CMD_MARKER_ID = -3;
	public final static int CONTINUE_CMD_MARKER_ID = -4;
	public final static int BREAKPOINT_MARKER_ID = -5;
	public final static int USER_HALT_MARKER_ID = -6;
	
	public final static MarkerBlock GAP_MARKER = new MarkerBlock(
			BlockType.GAP, "gap", GAP_MARKER_ID);
	public final static MarkerBlock SINGLE_STEP_CMD_MARKER = new MarkerBlock(
			BlockType.SINGLE_STEP_COMMAND, "single-step command", SINGLE_STEP_CMD_MARKER_ID);
	public final static MarkerBlock CONTINUE_CMD_MARKER = new MarkerBlock(
			BlockType.CONTINUE_COMMAND, "continue command", CONTINUE_CMD_MARKER_ID);
	public final static MarkerBlock BREAKPOINT_MARKER = new MarkerBlock(
			BlockType.BREAKPOINT, "breakpoint", BREAKPOINT_MARKER_ID);
	public final static MarkerBlock USER_HALT_MARKER = new MarkerBlock(
			BlockType.USER_HALT, "user halt", USER_HALT_MARKER_ID);
}
