/*
 * Kinds of trace block, reported by each block's getType.
 */
package monitor.architecture.generic.debugger.trace;

public enum BlockType {
	INSTRUCTION,
	INSTRUCTION_GROUP,
	GAP,
	SINGLE_STEP_COMMAND,
	CONTINUE_COMMAND,
	BREAKPOINT,
	USER_HALT
}
