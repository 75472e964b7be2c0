package monitor.architecture.nios2.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;

/**
 * The <code>NInstructionDisplayManager</code> class supplies the Nios II instruction line renderer
 * to the <code>InstructionDisplay</code> windows.
 * 
 */ 
public class NInstructionDisplayManager extends InstructionDisplayManager
{
    /**
     * Called from the superclass field initialiser, so it must not use fields of this class.
     */
    protected LineRenderer<? extends Instruction> createInstructionLineRenderer()
    {
        // Each call returns a new renderer, and no field of this class is read.
        return new NInstructionLineRenderer();
    }
}
