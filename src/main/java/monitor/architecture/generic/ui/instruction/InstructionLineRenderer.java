package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Base class of the architecture specific renderers of instruction lines.
 * The instruction passed to render may be null if the word in memory does
 * not correspond to an actual instruction.
 *
 */
public abstract class InstructionLineRenderer
	implements LineRenderer<Instruction>
{
}
