/*
 * Single-steps a loaded program with the Trace window shown, and checks the list of blocks its
 * trace panel renders. Each step waits until the debugger is paused and idle, so the trace has
 * caught up before any check. shown walks the top-level children of the render tree and writes
 * each block's type. For an instruction block it also writes the hex address of the block's first
 * instruction. The test then uses the context menu to hide debug events, clear the trace, and
 * disable and re-enable tracing, checking the list after each change.
 */
package monitor.ui.view.trace;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;



import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NodeLinkedList;
import monitor.misc.Tree;
import monitor.ui.UIManager;

import org.junit.jupiter.api.Test;

// The trace on test.srec: addi r2,r0,5 / loop: addi r2,r2,1 / br loop.
class TraceJobsTest {
	static Debugger dbg;

	// What the Trace window shows: each top-level block's type, and an instruction block's address.
	static String shown(TraceView view) throws Exception {
		idle();
		return onEdt(() -> {
			StringBuilder s = new StringBuilder();
			SequenceRenderInfo info = view.traceRenderPanel.seqRenderInfo;
			// When there is no render info or the root has no children, the result is the empty
			// string, which is how an empty trace is asserted.
			if (info != null && !info.getRenderTree().getRootNode().isLeaf())
				for (NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> n = info.getRenderTree().getRootNode().getChildList().getHead(); n != null; n = n.getNext()) {
					BlockRenderInfo block = n.value.value.getBlockRenderInfo();
					// Blocks without instructions, such as command blocks, are written as their
					// type alone.
					s.append(block.getBlock().getType()).append(block.getInstructions() != null
							? " " + block.getInstructions()[0].getAddress().toString(16) : "").append(';');
				}
			return s.toString();
		});
	}

	static void step(Object event) throws Exception {
		action(event);
		waitFor(() -> !dbg.areDebugActionsInProgress() && "Paused".equals(dbg.getStatus()), "paused");
		idle();
	}

	@Test
	void trace() throws Exception {
		start();
		configure("/monitor/prog/test.srec");
		load();
		dbg = arch.getDebugger();
		TraceView view = find(Globals.gUIManager.getMainWindow().getFrame(), TraceView.class, v -> true);
		onEdt(() -> { UIManager.getDockableWindow(view).display(); return null; });
		// The three steps run addi at 0x10000000, addi at 0x10000004 and br at 0x10000008, and
		// each instruction block follows its single-step command block.
		for (int i = 0; i < 3; i++)
			step(UserInterface.EVENT_DBG_SINGLE_STEP);
		assertEquals("SINGLE_STEP_COMMAND;INSTRUCTION 10000000;SINGLE_STEP_COMMAND;INSTRUCTION 10000004;"
				+ "SINGLE_STEP_COMMAND;INSTRUCTION 10000008;", shown(view));
		// Context menu: without debug events, cleared, disabled, enabled again.
		onEdt(() -> { view.menuItemShowDebugEvents.doClick(); return null; });
		// With debug events hidden, the command blocks drop out and only the instruction blocks
		// are left.
		assertEquals("INSTRUCTION 10000000;INSTRUCTION 10000004;INSTRUCTION 10000008;", shown(view));
		onEdt(() -> { view.menuItemClearSequences.doClick(); return null; });
		assertEquals("", shown(view));
		onEdt(() -> { view.menuItemDisableTrace.doClick(); return null; });
		// With tracing disabled, this step runs the addi at 0x10000004 and nothing is recorded.
		step(UserInterface.EVENT_DBG_SINGLE_STEP);
		assertEquals("", shown(view));
		onEdt(() -> { view.menuItemEnableTrace.doClick(); return null; });
		step(UserInterface.EVENT_DBG_SINGLE_STEP);
		// After tracing is re-enabled, this step runs br at 0x10000008. Debug events are still
		// hidden, so no command block is shown.
		assertEquals("INSTRUCTION 10000008;", shown(view));
	}
}
