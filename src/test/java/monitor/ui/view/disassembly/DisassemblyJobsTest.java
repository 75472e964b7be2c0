/*
 * Tests the disassembly view on the three-instruction program, with the ELF file set before load
 * so that symbols such as _start and loop and source lines appear. The tests run in a fixed order
 * and share state: the single step in the first leaves the PC at loop and r2 at 5, which the hover
 * test relies on, and the goto and hover tests put START back at the top so row can find the
 * program's instructions afterwards. drawn reads what a component paints from a DebugGraphics log,
 * row maps an address to a visible line, and hover moves and optionally clicks the mouse over a
 * hoverable part of a line to read the tooltip. The last test sets, disables, re-enables and
 * removes a breakpoint from the left bar and runs the board into it.
 */
package monitor.ui.view.disassembly;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.swing.DebugGraphics;
import javax.swing.JComponent;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.instruction.Hoverable;
import monitor.architecture.generic.ui.instruction.InstructionClickable;
import monitor.architecture.generic.ui.instruction.RegisterHoverable;
import monitor.architecture.generic.ui.instruction.RegisterWithOffsetAsAddressHoverable;
import monitor.misc.NodeLinkedList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The disassembly window on test.srec (addi r2,r0,5 / loop: addi r2,r2,1 / br loop) with symbols
// and source lines from test.elf / test.s.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DisassemblyJobsTest {
	/**
	 * The addresses of the three instructions: addi r2,r0,5, the loop's addi and the br.
	 */
	static final BigInteger START = BigInteger.valueOf(0x10000000L), LOOP = START.add(BigInteger.valueOf(4)),
			BR = START.add(BigInteger.valueOf(8));
	static DisassemblyView view;
	static Debugger dbg;

	@BeforeAll
	static void session() throws Exception {
		start();
		configure("/monitor/prog/test.srec");
		// The ELF name is set on the event thread and before load, so the loaded session has the
		// symbol and source information.
		onEdt(() -> { arch.getProgramConfig().setELFFileName(resource("/monitor/prog/test.elf").getPath()); return null; });
		load();
		dbg = arch.getDebugger();
		view = find(Globals.gUIManager.getMainWindow().getFrame(), DisassemblyView.class, v -> true);
	}

	// The strings a component draws, "|"-separated; "*" marks the current instruction's highlight.
	static String drawn(JComponent c) throws Exception {
		return onEdt(() -> {
			// DebugGraphics with LOG_OPTION writes one log line per drawing call to its log
			// stream, which setLogStream redirects into this buffer; the log stream is static and
			// stays redirected after the call.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DebugGraphics.setLogStream(new PrintStream(out));
			// The image takes the component's current size, so the component must already be laid
			// out with a non-zero width and height.
			DebugGraphics g = new DebugGraphics(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
			g.setDebugOptions(DebugGraphics.LOG_OPTION);
			c.paint(g);
			StringBuilder s = new StringBuilder();
			for (String line : out.toString().split("\n")) {
				// A log line that mentions the highlight colour adds * in front of the next
				// string, which is how the current instruction is marked in the result.
				if (line.contains(CodeView.CURRENT_INSTRUCTION_HIGHLIGHT_COLOR.toString())) s.append('*');
				int i = line.indexOf("Drawing string: \"");
				// The text starts 17 characters after the match, the length of Drawing string: and
				// its opening quote, and ends at the last quote before at.
				if (i >= 0) s.append(line, i + 17, line.lastIndexOf("\" at")).append('|');
			}
			return s.toString();
		});
	}

	// The visible line showing the instruction at the address.
	static int row(BigInteger address) {
		// Counts every visible line from the top, labels and source lines included, so the result
		// is a screen row; lines of type 2 carry an Instruction in obj, as the cast relies on.
		NodeLinkedList.Node<CodeView.LineInformation> n = view.codeView.getTopLineNode();
		for (int line = 0; n != null; n = n.getNext(), line++)
			if (n.value.type == 2 && ((Instruction)n.value.obj).getAddress().equals(address)) return line;
		// Reached when no visible line holds the address, with the address in hex in the message.
		throw new AssertionError("not shown: " + address.toString(16));
	}

	static MouseEvent mouse(JComponent c, int id, int x, int y, int button) {
		// A single click with no modifiers and no popup trigger, stamped with the current time.
		return new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, button);
	}

	static void waitPaused() throws Exception {
		waitFor(() -> !dbg.areDebugActionsInProgress() && "Paused".equals(dbg.getStatus()), "paused");
		idle();
	}

	@Test
	@Order(1)
	void disassemblyAtThePC() throws Exception {
		String shown = drawn(view.codeView);
		// r0 is drawn as zero, and * stands right before 0x10000000 because the PC starts there;
		// the whole drawn text is the failure message.
		assertTrue(shown.contains("addi r2, r0, 5|_start|:|*0x10000000|00800144|addi| |r2|, |zero|, |0x5|"), shown);
		assertTrue(shown.contains("loop|:|0x10000004|10800044|addi|"), shown);
		action(UserInterface.EVENT_DBG_SINGLE_STEP);
		waitPaused();
		assertTrue(drawn(view.codeView).contains("*0x10000004|10800044|addi|"));
		// Context menu: instruction words off.
		onEdt(() -> { view.menuItemShowInstrWords.doClick(); return null; });
		// The instruction word column is switched on again afterwards, since hover computes
		// positions from instrWordColWidth.
		assertFalse(drawn(view.codeView).contains("10800044"));
		onEdt(() -> { view.menuItemShowInstrWords.doClick(); return null; });
	}

	@Test
	@Order(2)
	void gotoInstructionAndHistory() throws Exception {
		action(view.EVENT_GOTO_INSTRUCTION);
		assertTrue(view.gotoInstrPnl.isShowing());
		// Two jumps, first to the label loop and then to an address in hex without 0x, leave two
		// entries in the navigation history for Alt+Left and Alt+Right to walk.
		for (String to : new String[] { "loop", "10000100" })
			onEdt(() -> { view.gotoInstrPnl.txtInstr.setText(to); view.gotoInstrPnl.btnGo.doClick(); return null; });
		assertEquals(BigInteger.valueOf(0x10000100L), view.getTopVisibleInstructionAddress());
		KeyEvent altLeft = new KeyEvent(view.codeView, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		onEdt(() -> { view.codeView.dispatchEvent(altLeft); return null; });
		// Going back puts loop both at the top and under the highlight.
		assertEquals(LOOP, view.getTopVisibleInstructionAddress());
		assertEquals(LOOP, view.getHighlightedInstructionAddress());
		KeyEvent altRight = new KeyEvent(view.codeView, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		onEdt(() -> { view.codeView.dispatchEvent(altRight); return null; });
		assertEquals(BigInteger.valueOf(0x10000100L), view.getHighlightedInstructionAddress());
		// START goes back to the top so that the later tests find the program's instructions on
		// screen.
		onEdt(() -> { view.showInstructionAtTop(START, true); return null; });
	}

	// The tooltip the code view gives for the first hoverable of the given type on the line.
	static <T extends Hoverable> String hover(int line, Class<T> type, boolean click) throws Exception {
		CodeView cv = view.codeView;
		// Paints first, so the hoverables for the lines now on screen come from this paint.
		drawn(cv);
		return onEdt(() -> {
			// Instruction text starts after the address and word columns, shifted by the
			// horizontal offset; testInSpan takes x relative to that start.
			int left = cv.addressColWidth + cv.instrWordColWidth + cv.horzOffset;
			for (Hoverable h : cv.lineHoverables.get(line))
				if (type.isInstance(h)) {
					int x = left;
					while (h.testInSpan(x - left) != Hoverable.SpanTestResult.IN) x++;
					// One pixel below the top of the line keeps y inside that line's row.
					cv.mouseMoved(mouse(cv, MouseEvent.MOUSE_MOVED, x, line * cv.charHeight + 1, 0));
					if (click) cv.mouseClicked(mouse(cv, MouseEvent.MOUSE_CLICKED, x, line * cv.charHeight + 1, MouseEvent.BUTTON1));
					return cv.getToolTipText();
				}
			// No hoverable of that type on the line gives null.
			return null;
		});
	}

	@Test
	@Order(3)
	void hoverAndClickInTheCodeView() throws Exception {
		// r2 of "addi r2, r2, 1" (r2 = 5 after the first test's step), a load's address, the branch target.
		assertEquals("r2: 0x00000005", hover(row(LOOP), RegisterHoverable.class, false));
		// ldw r3, 4(zero), written where nothing was disassembled yet, shows its address's word.
		BigInteger ldw = BigInteger.valueOf(0x10000800L);
		// The word is written straight to memory and then shown at the top, so this address is
		// disassembled only now and the new instruction is what appears.
		onEdt(() -> { dbg.getMemory().setValue(ldw, BigInteger.valueOf(0x00C00117L), 4); view.showInstructionAtTop(ldw, false); return null; });
		// ldw r3, 4(zero) loads from 0 + 4, so the tooltip names address 4 and the word stored
		// there.
		assertEquals("0x00000004: 0x00000000", hover(row(ldw), RegisterWithOffsetAsAddressHoverable.class, false));
		onEdt(() -> { view.showInstructionAtTop(START, true); return null; });
		// Clicking the branch operand jumps to its target, so the highlight moves to loop.
		assertEquals("Goto instruction label 'loop' (0x10000004)", hover(row(BR), InstructionClickable.class, true));
		assertEquals(LOOP, view.getHighlightedInstructionAddress());
	}

	@Test
	@Order(4)
	void breakpointInTheLeftBar() throws Exception {
		LeftBar bar = view.leftBar;
		// Two pixels below the top of BR's row in the left bar; x = 3 lies inside the bar.
		int y = row(BR) * bar.lineHeight + 2;
		// A left click on a line without a breakpoint creates an enabled one at that address.
		onEdt(() -> { bar.mouseClicked(mouse(bar, MouseEvent.MOUSE_CLICKED, 3, y, MouseEvent.BUTTON1)); return null; });
		assertTrue(dbg.getBreakpoints().getBreakpoint(0, BR).isEnabled());
		// Context menu: Disable, then a click enables it again.
		onEdt(() -> { bar.mouseClicked(mouse(bar, MouseEvent.MOUSE_CLICKED, 3, y, MouseEvent.BUTTON3)); bar.menuItemDisable.doClick(); return null; });
		assertFalse(dbg.getBreakpoints().getBreakpoint(0, BR).isEnabled());
		onEdt(() -> { bar.mouseClicked(mouse(bar, MouseEvent.MOUSE_CLICKED, 3, y, MouseEvent.BUTTON1)); return null; });
		// The board stops there (Z1 reached it).
		action(UserInterface.EVENT_DBG_CONTINUE);
		waitPaused();
		// Register 32 holds the PC, so the board stopped at the re-enabled breakpoint.
		assertEquals(BR, dbg.getRegisters().getValue(32));
		onEdt(() -> { bar.mouseClicked(mouse(bar, MouseEvent.MOUSE_CLICKED, 3, y, MouseEvent.BUTTON1)); return null; });
		// A left click on an enabled breakpoint removes it altogether.
		assertNull(dbg.getBreakpoints().getBreakpoint(0, BR));
	}
}
