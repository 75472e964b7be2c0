package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * This manager class is responsible for controlling how instructions are displayed
 * by InstructionDisplay objects. It provides the LineRenderer strategy objects
 * used for each line type.
 * 
 */
public abstract class InstructionDisplayManager {
	/**
	 * These fields are initialised by calling overridable factory methods during superclass
	 * construction. Subclass fields are not yet assigned at that point, so the overrides must not
	 * depend on them.
	 */
	protected LineRenderer<String> labelLineRenderer = createLabelLineRenderer();
	protected LineRenderer<String> sourceCodeLineRenderer = createSourceCodeLineRenderer();
	protected LineRenderer<? extends Instruction> instructionLineRenderer = createInstructionLineRenderer();

	public static final int LINE_TYPE_LABEL = 0;
	public static final int LINE_TYPE_SOURCE_CODE = 1;
	public static final int LINE_TYPE_INSTRUCTION = 2;

	/**
	 * Returns the LineRenderer for the given line type, or null for an
	 * unknown line type.
	 */
	public LineRenderer<?> getLineRenderer( final int lineType ) {
		// The line type constants are 0, 1 and 2; any other value returns null.
		switch (lineType) {
		case LINE_TYPE_LABEL:       return labelLineRenderer;
		case LINE_TYPE_SOURCE_CODE: return sourceCodeLineRenderer;
		case LINE_TYPE_INSTRUCTION: return instructionLineRenderer;
		default: return null;
		}
	}

	protected LineRenderer<String> createLabelLineRenderer() {
		return new LabelLineRenderer();
	}

	protected LineRenderer<String> createSourceCodeLineRenderer() {
		return new SourceCodeLineRenderer();
	}

	/**
	 * Returns an instance of a LineRenderer which renders instructions for the
	 * given architecture.
	 */
	protected abstract LineRenderer<? extends Instruction> createInstructionLineRenderer();
}
