package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.UIManager;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.CodeView.LineInformation;

import org.jdesktop.layout.GroupLayout;

/**
 * Code visualization panel
 */
public class DisassemblyView extends JPanel
	implements
		DebugEventListener, SessionListener, RegisterListener,
		AdjustmentListener, MouseWheelListener, MouseListener, KeyListener,
		InstructionDisplay
{
	/**
	 * Where a batch of disassembled lines is spliced into the line list: before the existing lines
	 * (HEAD) or after them (TAIL).
	 */
	protected static enum Where { HEAD, TAIL }

	/**
	 * Address of the first instruction line at or below the top of the view. Source and label
	 * lines above it do not change it.
	 */
	protected BigInteger topVisibleInstructionAddress;
	/**
	 * Program counter value used to mark the current instruction. It is null while the target is
	 * running (set in onContinueStart).
	 */
	protected BigInteger currentInstructionAddress;
	protected boolean showSourceCode;

	protected JScrollBar vertScrollBar;
	protected JScrollBar horzScrollBar;
	protected CodeView codeView;
	protected LeftBar leftBar;

	protected int charWidth;
	protected int charHeight;

	// NOTE: used to keep track of when the vertical scroll bar is
	// updated so we can properly determine scroll direction
	protected int lastVertScrollValue;

	/**
	 * These menu items are created by createCodeViewPopupMenu, so they are null until the
	 * constructor has called it.
	 */
	protected JCheckBoxMenuItem menuItemShowInstrWords;
	protected JCheckBoxMenuItem menuItemShowSourceCode;

	protected GotoInstructionPanel gotoInstrPnl;

	/**
	 * Navigation history used by Alt+Left and Alt+Right, like browser back and forward.
	 * currentVisitedAddressNode points at the entry being shown, or is null when the history is
	 * empty.
	 */
	protected NodeLinkedList<BigInteger> visitedAddresses;
	protected NodeLinkedList.Node<BigInteger> currentVisitedAddressNode;

	/**
	 * Identity key for the goto action in the UI manager. Only reference equality is used, so it
	 * must stay a unique object per view.
	 */
	public final Object EVENT_GOTO_INSTRUCTION;
	
	/**
	 * Create the code visualization panel
	 */
	public DisassemblyView()
	{
		// Do the basic layout
		initComponents();
		initLayout();

		// Session callbacks enable the view and attach the debugger and register listeners. Until
		// a session starts, the view stays disabled.
		Globals.gArch.addSessionListener(this);

		// This is needed in order to properly setup the scrollbar
		// extents on resize (since the component as a whole /might/
		// be resized before the internal codeView).
		codeView.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// The scrollbar extents and the number of filled lines depend on the code view's
				// own size, not on this panel's size.
				codeViewResized(e);
			}
		});

		// Scrolling
		codeView.addMouseWheelListener(this);
		leftBar.addMouseWheelListener(this);
		vertScrollBar.addMouseWheelListener(this);

		// Useful events
		horzScrollBar.addAdjustmentListener(this);
		vertScrollBar.addAdjustmentListener(this);
		this.addMouseListener(this);
		codeView.addMouseListener(this);
		leftBar.addMouseListener(this);
		vertScrollBar.addMouseListener(this);
		horzScrollBar.addMouseListener(this);
		codeView.addKeyListener(this);
		horzScrollBar.addKeyListener(this);
		vertScrollBar.addKeyListener(this);

		// Initialize internal parameters
		FontMetrics fm = this.getFontMetrics(this.getFont());
		// The font is monospaced (set in initComponents), so a single character width is enough
		// for horizontal unit and block steps.
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();
		horzScrollBar.setUnitIncrement(charWidth);
		// The vertical bar is not a position indicator. It is a relative scroller centred on 0,
		// and its value is the number of lines to move from the last value. A range of -4096 to
		// 4096 limits a single drag to 4096 lines either way.
		vertScrollBar.setValues(0, 1, -4096, 4096);

		showSourceCode = true;

		leftBar.setEnabled(false);

		// This must be created before registerAndInitEvents and createCodeViewPopupMenu, which
		// both look up the action by this key.
		EVENT_GOTO_INSTRUCTION = new Object();
		registerAndInitEvents();

		// Setup the code-view popup menu
		JPopupMenu codeViewPopupMenu = createCodeViewPopupMenu();
		codeView.setComponentPopupMenu(codeViewPopupMenu);
		// These controls stay disabled until onSessionStart, because there is nothing to
		// disassemble before a session exists.
		menuItemShowInstrWords.setEnabled(false);
		menuItemShowSourceCode.setEnabled(false);

		gotoInstrPnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(false);

		// The history starts empty. The first displayInstruction call creates its first node.
		visitedAddresses = new NodeLinkedList<BigInteger>();
		currentVisitedAddressNode = null;
	}

	/**
	 * Display the specified instruction
	 * 
	 * Required by InstructionDisplay
	 */
	@Override
	public void displayInstruction(BigInteger address)
	{
		try
		{
			showInstructionAtTop(address, true);
			codeView.requestFocusInWindow();

			// Add the address to the visited list as a branch.
			// Unlink the nodes from the current node to the tail on the visited addresses list.
			if (currentVisitedAddressNode != null &&
				currentVisitedAddressNode.getNext() != null)
			{
				// Visiting a new address drops the forward history. For example, with history A B
				// C and the current entry at A, showing D leaves A D.
				visitedAddresses.unlink(currentVisitedAddressNode.getNext(), visitedAddresses.getTail());
			}
			currentVisitedAddressNode = visitedAddresses.addToTail(address);

			// Update the display
			updateDisplay();

			// Show the window if needed.
			DockableWindow dockableWnd = UIManager.getDockableWindow(this);
			if (dockableWnd != null)
				dockableWnd.display();
		}
		catch (InstructionAddressException e)
		{
			// This should never happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Handle session events
	 */
	@Override
	public void onSessionPreStart(Architecture arch) { }
	/**
	 * Listeners are added here and removed in onSessionEnd. The two must stay paired, or events
	 * would be delivered twice after a restart.
	 */
	@Override
	public void onSessionStart(Architecture arch)
	{
		Debugger debugger = arch.getDebugger();
		Registers registers = debugger.getRegisters();
		debugger.addDebugEventListener(this);
		registers.addRegisterListener(this);
		leftBar.setEnabled(true);
		gotoInstrPnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(true);
		menuItemShowInstrWords.setEnabled(true);
		menuItemShowSourceCode.setEnabled(true);

		// Any lines from a previous session are dropped before the view is rebuilt at the program
		// counter.
		NodeLinkedList<LineInformation> lineList = codeView.getLineList();
		lineList.clear();

		currentInstructionAddress = registers.getValue(registers.getProgramCounter());
		try
		{
			showInstructionAtTop(currentInstructionAddress, true);
		}
		catch (InstructionAddressException e)
		{
			// This should never happen.
			throw new RuntimeException(e);
		}
	}
	@Override
	public void onSessionPreEnd(Architecture arch) { }
	@Override
	public void onSessionEnd(Architecture arch)
	{
		Debugger debugger = arch.getDebugger();
		Registers registers = debugger.getRegisters();
		debugger.removeDebugEventListener(this);
		registers.removeRegisterListener(this);
		leftBar.setEnabled(false);
	}
	@Override
	public void onSessionClear(Architecture arch)
	{
		// The history nodes refer to the ended session, so the history is reset together with the
		// line list.
		visitedAddresses.clear();
		currentVisitedAddressNode = null;
		menuItemShowInstrWords.setEnabled(false);
		menuItemShowSourceCode.setEnabled(false);
		gotoInstrPnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(false);
		codeView.getLineList().clear();
		updateDisplay();
	}

	/**
	 * Called whenever the value of a register changes
	 * 
	 * Tracks the program counter and repaints the code view.
	 */
	@Override
	public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue)
	{
		// Only program counter changes move the current instruction marker. This repaints without
		// rescrolling. onDebugActionEnd is what brings the marker into view.
		if (regId == registers.getProgramCounter())
		{
			currentInstructionAddress = newValue;
			codeView.repaint();
		}
	}

	/**
	 * Handle scrolling for the scrollbars
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// Forward the information to the components
		Object src = e.getSource();
		if (src == horzScrollBar)
		{
			// The offset is negative so that a larger scroll value shifts the text to the left.
			codeView.setHorizontalOffset(-e.getValue());
			updateDisplay();
		}
		else if (src == vertScrollBar)
		{
			int newValue = e.getValue();
			// The vertical bar's value is relative, so only the change since the last event is
			// applied. For example, dragging from 0 to 3 and then to 5 scrolls 3 lines and then 2
			// lines.
			scrollCodeViewByLines(newValue-lastVertScrollValue);
			if (!e.getValueIsAdjusting())
			{
				// Once the drag ends, the bar is recentred at 0. The event this fires has a delta
				// of 0 - 0 = 0, which scrollCodeViewByLines ignores.
				lastVertScrollValue = 0;
				vertScrollBar.setValue(0); // NOTE: trigger event
				// Trimming waits until the adjustment has finished, so lines fetched during a drag
				// are kept and reused while it continues.
				trimLineList();
			}
			else
			{
				lastVertScrollValue = newValue;
			}
		}
	}

	/**
	 * Handle mouse wheel events
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		Object src = e.getSource();
		if (src == codeView ||
			src == leftBar  ||
			src == vertScrollBar)
		{
			// Setting the value to the wheel units scrolls by that many lines. For example, 3
			// units scrolls 3 lines down and -3 scrolls 3 lines up. The bar is recentred at 0 by
			// adjustmentValueChanged.
			vertScrollBar.setValue(e.getUnitsToScroll());
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) { }
	@Override
	public void mouseEntered(MouseEvent e) { }
	@Override
	public void mouseExited(MouseEvent e) { }
	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.getButton() == MouseEvent.BUTTON1)
			codeView.requestFocusInWindow();
	}
	@Override
	public void mouseReleased(MouseEvent e) { }

	/**
	 * Keyboard navigation
	 */
	@Override
	public void keyPressed(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
		case KeyEvent.VK_PAGE_UP	:
			// Vertical keys set a relative value, as the wheel does. Page Up moves up by the block
			// increment, which updateScrollBarExtents sets to the number of visible text rows.
			vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
			break;
		case KeyEvent.VK_PAGE_DOWN	:
			vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
			break;
		case KeyEvent.VK_LEFT	:
			// Alt+Left steps back through the history. It only ensures visibility, so the history
			// itself is not changed.
			if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
			{
				if (currentVisitedAddressNode != null &&
					currentVisitedAddressNode.getPrev() != null)
				{
					currentVisitedAddressNode = currentVisitedAddressNode.getPrev();
					try
					{
						ensureInstructionIsVisible(currentVisitedAddressNode.value);
					}
					catch (InstructionAddressException ex)
					{
						// this should NEVER happen
						throw new RuntimeException(ex);
					}
				}
			}
			else
				horzScrollBar.setValue(horzScrollBar.getValue()-horzScrollBar.getUnitIncrement());
			break;
		case KeyEvent.VK_UP		:
			vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
			break;
		case KeyEvent.VK_RIGHT	:
			// Alt+Right steps forward through the history, if a later entry exists.
			if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
			{
				if (currentVisitedAddressNode != null &&
					currentVisitedAddressNode.getNext() != null)
				{
					currentVisitedAddressNode = currentVisitedAddressNode.getNext();
					try
					{
						ensureInstructionIsVisible(currentVisitedAddressNode.value);
					}
					catch (InstructionAddressException ex)
					{
						// this should NEVER happen
						throw new RuntimeException(ex);
					}
				}
			}
			else
				horzScrollBar.setValue(horzScrollBar.getValue()+horzScrollBar.getUnitIncrement());
			break;
		case KeyEvent.VK_DOWN	:
			vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
			break;
		}
	}
	@Override
	public void keyReleased(KeyEvent e) { }
	@Override
	public void keyTyped(KeyEvent e) { }

	/**
	 * Debugging events
	 * 
	 * Required by DebugEventListener
	 */
	@Override
	public void onDebugActionStart(Debugger debugger)
	{
		leftBar.setEnabled(false);
	}
	@Override
	public void onDebugActionEnd(Debugger debugger)
	{
		Registers registers = debugger.getRegisters();
		currentInstructionAddress = registers.getValue(registers.getProgramCounter());
		boolean requireUpdate;
		try
		{
			// The display only needs a repaint when ensureInstructionIsVisible did not already
			// rebuild or scroll the view.
			requireUpdate = !ensureInstructionIsVisible(currentInstructionAddress);
		}
		catch (InstructionAddressException e)
		{
			// This should never happen.
			throw new RuntimeException(e);
		}
		if (requireUpdate)
			updateDisplay();
		leftBar.setEnabled(true);
	}
	@Override
	public void onSingleStepStart(Debugger debugger) { }
	@Override
	public void onSingleStepEnd(Debugger debugger) { }
	@Override
	public void onContinueStart(Debugger debugger)
	{
		// While the target runs there is no valid program counter, so the current instruction
		// marker is cleared.
		currentInstructionAddress = null;
		updateDisplay();
	}
	@Override
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) { }
	@Override
	public void onSystemReset(Debugger debugger) { }

	/**
	 * Show the "goto instruction" panel.
	 */
	public void showGotoInstructionPanel()
	{
		gotoInstrPnl.activate();
	}

	/**
	 * Handle the goto instruction event
	 */
	public void handleGotoInstrEvent(Object eventId, ActionEvent event)
	{
		// This is called by the UI manager through the method name registered in
		// registerAndInitEvents, so renaming the method breaks the binding.
		if (eventId == EVENT_GOTO_INSTRUCTION)
		{
			// Show the window first if needed
			DockableWindow dockableWnd = UIManager.getDockableWindow(this);
			if (dockableWnd != null)
				dockableWnd.display();
			showGotoInstructionPanel();
		}
	}
	
	/********************************************
	 * INTERNAL (PROTECTED + PRIVATE) INTERFACE *
	 ********************************************/
	
	/**
	 * Set maximum buffer width
	 */
	protected void setMaxCodeViewWidth(int maxWidth)
	{
		horzScrollBar.setMaximum(maxWidth);
		updateScrollBarExtents();
	}
	
	/**
	 * Return the address of the current instruction (at PC)
	 */
	protected BigInteger getCurrentInstructionAddress()
	{
		return currentInstructionAddress;
	}

	/**
	 * Return the address of the topmost instruction visible
	 */
	protected BigInteger getTopVisibleInstructionAddress()
	{
		return topVisibleInstructionAddress;
	}

	/**
	 * The history entry being shown, or null when nothing has been visited.
	 */
	protected BigInteger getHighlightedInstructionAddress()
	{
		return (currentVisitedAddressNode != null) ? currentVisitedAddressNode.value : null;
	}
	
	/**
	 * Show an instruction at the top of the disassembly area.
	 */
	public void showInstructionAtTop(BigInteger address, boolean showSourceAtTop)
		throws InstructionAddressException
	{
		// Replace the disassembly area
		NodeLinkedList<LineInformation> lineList = codeView.getLineList();
		lineList.clear();

		// The view is filled with one instruction slot per displayable line, and at least one
		// slot. Source and label lines do not use address space. For example, 30 lines with 4-byte
		// instructions give address + 120, clamped to the maximum memory address.
		BigInteger endAddress = address
			.add(BigInteger.valueOf(
				(Math.max(1, codeView.getLinesToShow()))*Globals.gArch.getInstructionSize())).min(Globals.gArch.getMaxMemoryAddress());
		addLines(lineList, address, endAddress, Where.HEAD);

		topVisibleInstructionAddress = address;

		// Set the top line node
		if (!showSourceAtTop)
		{
			// Skip any initial source lines and start at the very
			// first instruction (line type 2)
			NodeLinkedList.Node<LineInformation> curNode = lineList.getHead();
			// This assumes the list holds at least one instruction line (type 2). Otherwise the
			// walk would run past the tail.
			while (curNode.value.type != 2)
				curNode = curNode.getNext();
			codeView.setTopLineNode(curNode);
		}
		else
		{
			codeView.setTopLineNode(lineList.getHead());
		}

		// Update the display
		updateDisplay();
	}

	/**
	 * Scroll the code view by the specified number of lines
	 * 
	 * @param lines   positive values scroll downward
	 */
	void scrollCodeViewByLines(int lines)
	{
		if (lines == 0)
			return;
		
		NodeLinkedList<LineInformation> lineList = codeView.getLineList();
		NodeLinkedList.Node<LineInformation> topLineNode = codeView.getTopLineNode();
		if (topLineNode == null)
			return;

		if (lines < 0)
		{
			// The user is scrolling up. Add more lines to the head
			// of the linked list of lines.
			lines = -lines;
			
			// How many lines do we have above the current top line?
			NodeLinkedList.Node<LineInformation> curNode;
			// Counts the lines already held above the top line, so that only the shortfall is
			// disassembled.
			int linesAbove= 0;
			for (curNode = lineList.getHead(); curNode != topLineNode; curNode = curNode.getNext())
				++linesAbove;

			// Skip any initial source lines and start at the very
			// top-most instruction
			for (curNode = lineList.getHead(); curNode.value.type != 2; curNode = curNode.getNext())
				;
			BigInteger topInstructionAddress = ((Instruction) curNode.value.obj).getAddress();
			
			// Add lines above if needed
			if (linesAbove < lines && topInstructionAddress.signum() > 0)
			{
				// This asks for one instruction per missing line, with the start clamped at 0. For
				// example, with the top instruction at 0x10, 4-byte instructions and 6 missing
				// lines, the start is max(0, 0x10 - 24) = 0.
				BigInteger startAddress = BigInteger.ZERO.max( 
					topInstructionAddress.subtract(BigInteger.valueOf((lines-linesAbove)*Globals.gArch.getInstructionSize())));
				try
				{
					addLines(lineList, startAddress, topInstructionAddress, Where.HEAD);
				}
				catch (InstructionAddressException e)
				{
					// should NEVER happen
					throw new RuntimeException(e);
				}
			}

			// Now set the new top line node.
			while (lines-- > 0 && topLineNode.getPrev() != null)
			{
				topLineNode = topLineNode.getPrev();
				if (topLineNode.value.type == 2)
					topVisibleInstructionAddress = ((Instruction) topLineNode.value.obj).getAddress();
			}
		}
		else
		{
			// This starts at minus the visible line count, so after the loop it holds only the
			// lines beyond the bottom of the view.
			int linesBelow = -codeView.getLinesToShow();
			NodeLinkedList.Node<LineInformation> curNode;
			for (curNode = lineList.getTail(); curNode != topLineNode; curNode = curNode.getPrev())
				++linesBelow;

			// Skip any tail source lines and start at the very
			// lowest instruction
			for (curNode = lineList.getTail(); curNode.value.type != 2; curNode = curNode.getPrev())
				;
			BigInteger bottomInstructionAddress = ((Instruction) curNode.value.obj).getAddress();
			
			// Add lines below if needed
			if (linesBelow < lines && bottomInstructionAddress.compareTo(Globals.gArch.getMaxMemoryAddress()) < 0)
			{
				BigInteger startAddress = bottomInstructionAddress.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
				BigInteger endAddress =
					Globals.gArch.getMaxMemoryAddress().min(startAddress.add(BigInteger.valueOf((lines-linesBelow)*Globals.gArch.getInstructionSize())));
				try
				{
					addLines(lineList, startAddress, endAddress, Where.TAIL);
				}
				catch (InstructionAddressException e)
				{
					// should NEVER happen
					throw new RuntimeException(e);
				}
			}
			
			// Now set the new top line node.
			while (lines-- > 0 && topLineNode.getNext() != null)
			{
				topLineNode = topLineNode.getNext();
				if (topLineNode.value.type == 2)
					topVisibleInstructionAddress = ((Instruction) topLineNode.value.obj).getAddress();
			}

			// A source line is at the top. Get the first full instruction
			// after it.
			if (topLineNode.value.type != 2)
			{
				for (curNode = topLineNode.getNext(); curNode.value.type != 2; curNode = curNode.getNext())
					;
				topVisibleInstructionAddress = ((Instruction) curNode.value.obj).getAddress();
			}
		}

		// Update the display
		codeView.setTopLineNode(topLineNode);
		updateDisplay();
	}
	
	/**
	 * Ensure that the specified instruction is visible
	 * 
	 * @param address
	 * @return true, when the view was changed to show the instruction
	 */
	protected boolean ensureInstructionIsVisible(BigInteger address)
		throws InstructionAddressException
	{
		// Is the address located before the first visible instruction?
		if (address.compareTo(topVisibleInstructionAddress) < 0)
		{
			showInstructionAtTop(address, false);
			return true;
		}

		// Is the address after the last visible instruction?
		BigInteger bottomInstructionAddress = topVisibleInstructionAddress;
		NodeLinkedList.Node<LineInformation> curNode = codeView.getTopLineNode();
		{
			int line = 0;
			while (curNode != null && line < codeView.getCompleteLinesToShow())
			{
				if (curNode.value.type == 2)
					bottomInstructionAddress = ((Instruction) curNode.value.obj).getAddress();
				curNode = curNode.getNext();
				++line;
			}
		}
		if (address.compareTo(bottomInstructionAddress) > 0)
		{
			// If the instruction is already in the line list below the view,
			// scroll down until it is the last visible line.
			int lineCount = 1;
			// The loop is skipped when the list ends exactly at the bottom of the view.
			while (curNode != null)
			{
				if (curNode != null &&
					curNode.value.type == 2 &&
					((Instruction) curNode.value.obj).getAddress().equals(address))
				{
					scrollCodeViewByLines(lineCount);
					trimLineList();
					return true;
				}
				curNode = curNode.getNext();
				++lineCount;
				if (curNode == null)
					break;
			}
			
			// Not in the line list; rebuild it around the instruction and
			// scroll so that the instruction is at the bottom.
			showInstructionAtTop(address, false);
			scrollCodeViewByLines(-(codeView.getCompleteLinesToShow()-1));
			trimLineList();
			return true;
		}

		return false;
	}
	
	/**
	 * Update scroll bar extents according to the component size
	 * and scroll value.
	 */
	private void updateScrollBarExtents()
	{
		/**
		 * Setup horizontal scroller
		 */
		int horzVisibleWidth = codeView.getSize().width;
		int horzMax = horzScrollBar.getMaximum();
		int horzValue = horzScrollBar.getValue();
		// This keeps the horizontal value inside the range when the view grows or the content
		// shrinks.
		if (horzValue+horzVisibleWidth > horzMax)
			horzScrollBar.setValue(horzMax-horzVisibleWidth);
		horzScrollBar.setVisibleAmount(horzVisibleWidth);
		// Align block movement to character boundaries
		horzScrollBar.setBlockIncrement(Math.max(1, (horzVisibleWidth/charWidth)*charWidth));

		/**
		 * Setup vertical scroller
		 * 
		 * NOTE: since the vertical scrollbar is continuously updated,
		 * there is no need to setup the max/min values
		 */
		int vertVisibleWidth = codeView.getSize().height;
		// Page steps equal the number of text rows that fit, and at least 1.
		vertScrollBar.setBlockIncrement(Math.max(1, vertVisibleWidth/charHeight));
	}

	/**
	 * Event handler for resizing events
	 */
	private void codeViewResized(ComponentEvent e)
	{
		updateScrollBarExtents();

		// Do some sanity checks to ensure the instruction lines fill
		// the screen properly.
		codeView.componentResized(e);
		NodeLinkedList<LineInformation> lineList = codeView.getLineList();
		NodeLinkedList.Node<LineInformation> topLineNode = codeView.getTopLineNode();
		final int linesToShow = codeView.getLinesToShow();
		
		// This counts the lines from the top line through the tail, inclusive.
		int linesAvailable = 1;
		NodeLinkedList.Node<LineInformation> curNode;
		for (curNode = lineList.getTail(); curNode != topLineNode; curNode = curNode.getPrev())
			++linesAvailable;
		if (linesAvailable < linesToShow)
		{
			curNode = lineList.getTail();
			if (curNode != null)
			{
				// Skip any trailing source lines and start at the very
				// last instruction
				for (curNode = lineList.getTail(); curNode.value.type != 2; curNode = curNode.getPrev())
					;
				BigInteger bottomInstructionAddress = ((Instruction) curNode.value.obj).getAddress();

				// Add more instructions if needed
				if (bottomInstructionAddress.compareTo(Globals.gArch.getMaxMemoryAddress().subtract(BigInteger.valueOf(Globals.gArch.getInstructionSize()))) < 0)
				{
					BigInteger startAddress = bottomInstructionAddress.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
					BigInteger endAddress = Globals.gArch.getMaxMemoryAddress().min(
						startAddress.add(BigInteger.valueOf((linesToShow-linesAvailable)*Globals.gArch.getInstructionSize())));
					try
					{
						addLines(lineList, startAddress, endAddress, Where.TAIL);
					}
					catch (InstructionAddressException ex)
					{
						// should NEVER happen
						throw new RuntimeException(ex);
					}
				}
			}
		}

		updateDisplay();
	}

	/**
	 * Register events and initialize the events' default action (if needed)
	 * and bindings.
	 */
	protected void registerAndInitEvents()
	{
		try
		{
			// The handler is bound by its method name through reflection, so handleGotoInstrEvent
			// must keep its name and signature.
			Globals.gUIManager.registerEventHandler(EVENT_GOTO_INSTRUCTION, this, "handleGotoInstrEvent");
		}
		catch (NoSuchMethodException e)
		{
			// should NEVER happen
			throw new RuntimeException(e);
		}
		Action action = Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION);
		action.putValue(Action.NAME, "Goto instruction...");
		action.putValue(Action.SHORT_DESCRIPTION, "Specify an instruction address or label to display in the disassembly view.");
		// The action stays disabled until a session starts.
		action.setEnabled(false);
	}

	/**
	 * Create the code view popup menu (read: context menu)
	 */
	protected JPopupMenu createCodeViewPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

		// Show instruction words
		menuItemShowInstrWords = new JCheckBoxMenuItem("Show instruction words", true);
		menuItemShowInstrWords.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				codeView.setShowInstructionWords(menuItemShowInstrWords.isSelected());
				updateDisplay();
			}
		});
		menuBuilder.addMenuItem(menuItemShowInstrWords);

		// Show source code
		menuItemShowSourceCode = new JCheckBoxMenuItem("Show source code", true);
		menuItemShowSourceCode.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showSourceCode = menuItemShowSourceCode.isSelected();

				// Rebuild the lines starting at the first instruction at the
				// top of the view and restore the scroll position
				NodeLinkedList.Node<LineInformation> curNode = codeView.getTopLineNode();
				if (curNode == null)
					return;
				int linesDiff = 0;
				while (curNode.value.type != 2)
				{
					curNode = curNode.getNext();
					++linesDiff;
				}
				try
				{
					showInstructionAtTop(((Instruction) curNode.value.obj).getAddress(), false);
				}
				catch (InstructionAddressException ex)
				{
					// should NEVER happen
					throw new RuntimeException(ex);
				}
				scrollCodeViewByLines(-linesDiff);
			}
		});
		menuBuilder.addMenuItem(menuItemShowSourceCode);
		menuBuilder.addSeparator();

		// Associate with the "goto instruction" event
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION));

		return popupMenu;
	}

	/**
	 * Update display
	 */
	protected void updateDisplay()
	{
		codeView.repaint();
		leftBar.syncWithLineList(codeView.getTopLineNode());
	}

	/**
	 * Add lines from a region to the codeview
	 * 
	 * @throws InstructionAddressException
	 */
	protected NodeLinkedList.Node<LineInformation> addLines(
		NodeLinkedList<LineInformation> lineList,
		BigInteger startAddress,
		BigInteger endAddress,
		Where where)
		throws InstructionAddressException
	{
		Disassembler disassembler = Globals.gArch.getDebugger().getDisassembler();
		// If the disassembler fails with a DebuggerException, the region is still shown, filled
		// with InvalidInstruction placeholders.
		Instruction[] instrs = null;
		try
		{
			instrs = disassembler.disassemble(startAddress, endAddress);
		}
		catch (DebuggerException e)
		{
			// fall back to invalid instructions below
		}
		catch (MemoryAddressException e)
		{
			// should NEVER happen
			throw new RuntimeException(e);
		}

		if (instrs == null)
			instrs = new Instruction[(endAddress.subtract(startAddress).intValue())/Globals.gArch.getInstructionSize()];
		
		// Replace null instructions with InvalidInstruction instances.
		BigInteger curAddress = startAddress;
		BigInteger addressIncrement = BigInteger.valueOf(Globals.gArch.getInstructionSize());
		for (int i = 0; i < instrs.length; ++i)
		{
			// Each slot gets its own address, so later address lookups and scrolling still work on
			// unreadable memory.
			if (instrs[i] == null)
				instrs[i] = new InvalidInstruction(curAddress);
			curAddress = curAddress.add(addressIncrement);
		}

		// Add instructions
		switch (where)
		{
		case HEAD:
			return addLinesToHead(lineList, instrs);
		case TAIL:
			return addLinesToTail(lineList, instrs);
		default:
			return null;
		}
	}
	
	/**
	 * Add lines to the head of the code view
	 */
	protected NodeLinkedList.Node<LineInformation> addLinesToHead(
		NodeLinkedList<LineInformation> lineList, Instruction[] instrs)
	{
		NodeLinkedList.Node<LineInformation> nodePrev = null;
		for (int instrIndex = 0; instrIndex < instrs.length; ++instrIndex)
		{
			LineInformation lineInfo = new LineInformation(2, instrs[instrIndex]);
			NodeLinkedList.Node<LineInformation> newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
			// Each instruction goes right after the previous one in the batch, so the new head
			// block keeps ascending address order ahead of the existing lines.
			lineList.addAfter(nodePrev, newNode);

			// Label and source lines are inserted before the instruction node, so they fall
			// between it and the previous instruction.
			addAdditionalInstructionLines(lineList, instrs[instrIndex], newNode);

			nodePrev = newNode;
		}
		return lineList.getHead();
	}

	/**
	 * Add lines to the tail of the code view
	 */
	protected NodeLinkedList.Node<LineInformation> addLinesToTail(
		NodeLinkedList<LineInformation> lineList, Instruction[] instrs)
	{
		NodeLinkedList.Node<LineInformation> firstAdded = null;
		for (int instrIndex = 0; instrIndex < instrs.length; ++instrIndex)
		{
			LineInformation lineInfo = new LineInformation(2, instrs[instrIndex]);
			NodeLinkedList.Node<LineInformation> newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
			lineList.addToTail(newNode);

			addAdditionalInstructionLines(lineList, instrs[instrIndex], newNode);

			if (firstAdded == null)
				firstAdded = newNode;
		}
		// This returns the first instruction node added, not a source line. It is null when instrs
		// is empty.
		return firstAdded;
	}

	/**
	 * Add additional instruction lines (source code, symbols, etc) given a newly added
	 * instruction
	 */
	protected void addAdditionalInstructionLines(NodeLinkedList<LineInformation> lineList, Instruction instr, NodeLinkedList.Node<LineInformation> instrNode)
	{
		if (instr == null)
			return;

		NodeLinkedList.Node<LineInformation> lastNodeAdded = instrNode;

		// Label (line type 0)
		String symbol = Globals.gArch.getDebugger().getSymbols().lookupSymbol(instr.getAddress());
		if (symbol != null)
		{
			LineInformation lineInfo = new LineInformation(0, symbol);
			NodeLinkedList.Node<LineInformation> newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
			lineList.addBefore(lastNodeAdded, newNode);
			lastNodeAdded = newNode;
		}

		// Source code (line type 1)
		if (showSourceCode)
		{
			String[] sourceCode = Globals.gArch.getDebugger().getSourceCode().getSourceCodeLines(instr.getAddress());
			if (sourceCode != null)
			{
				// Source lines are walked backwards because each one is inserted before the line
				// added just before it.
				for (int line = sourceCode.length-1; line >= 0; --line)
				{
					LineInformation lineInfo = new LineInformation(1, sourceCode[line]);
					NodeLinkedList.Node<LineInformation> newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
					lineList.addBefore(lastNodeAdded, newNode);
					lastNodeAdded = newNode;
				}
			}
		}
	}

	/**
	 * Remove non-visible lines from the head and tail of the line-list
	 */
	protected void trimLineList()
	{
		NodeLinkedList<LineInformation> lineList = codeView.getLineList();

		// Remove everything up to the topmost instruction
		NodeLinkedList.Node<LineInformation> node = codeView.getTopLineNode();
		if (node == null)
			return;
		// Walks back from the top line to just after the previous instruction, so the label and
		// source lines that belong to the top instruction are kept.
		while (true)
		{
			NodeLinkedList.Node<LineInformation> nodePrev = node.getPrev();
			if (nodePrev == null ||
				nodePrev.value.type == 2)
			{
				break;
			}
			node = nodePrev;
		}
		if (node != null && node.getPrev() != null)
			lineList.unlink(lineList.getHead(), node.getPrev());

		// Remove everything after the bottom most visible instruction
		final int linesToShow = codeView.getLinesToShow();
		{
			node = codeView.getTopLineNode();
			int line = 0;
			while (node != null && line < linesToShow)
			{
				node = node.getNext();
				++line;
			}

			// Get the next instruction after the node (since we only slide on a per
			// instruction level)
			while (node != null && node.value.type != 2)
				node = node.getNext();
		}
		if (node != null && node.getNext() != null)
			lineList.unlink(node.getNext(), lineList.getTail());
	}

	/**
	 * Initialize the layout of the component
	 */
	protected void initLayout()
	{
		// Create the basic components
		vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
		horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
		codeView = new CodeView(this);
		leftBar = new LeftBar();
		gotoInstrPnl = new GotoInstructionPanel(this);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);

		// Calculate the dimensions of the different areas (non-flexible)
		final int leftColWidth = leftBar.getPreferredSize().width;
		final int rightColWidth = vertScrollBar.getPreferredSize().width;
		final int bottomRowHeight = horzScrollBar.getPreferredSize().height;

		// Horizontal layout
		GroupLayout.SequentialGroup horzTopGroup = layout.createSequentialGroup();
		horzTopGroup.add(gotoInstrPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		GroupLayout.SequentialGroup horzMidGroup = layout.createSequentialGroup();
		horzMidGroup.add(leftBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		horzMidGroup.add(codeView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		horzMidGroup.add(vertScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		
		GroupLayout.SequentialGroup horzBotGroup = layout.createSequentialGroup();
		// These fixed gaps line the horizontal scrollbar up with the code view, between the left
		// bar and the vertical scrollbar.
		horzBotGroup.add(leftColWidth, leftColWidth, leftColWidth);
		horzBotGroup.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		horzBotGroup.add(rightColWidth, rightColWidth, rightColWidth);

		GroupLayout.ParallelGroup horzGroup = layout.createParallelGroup();
		horzGroup.add(horzTopGroup);
		horzGroup.add(horzMidGroup);
		horzGroup.add(horzBotGroup);
		
		layout.setHorizontalGroup(horzGroup);

		// Vertical layout
		GroupLayout.SequentialGroup vertTopGroup = layout.createSequentialGroup();
		vertTopGroup.add(gotoInstrPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

		GroupLayout.ParallelGroup vertMidGroup = layout.createParallelGroup();
		vertMidGroup.add(leftBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vertMidGroup.add(codeView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vertMidGroup.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		GroupLayout.ParallelGroup vertBotGroup = layout.createParallelGroup();
		vertBotGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);
		vertBotGroup.add(horzScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		vertBotGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);
		
		GroupLayout.SequentialGroup vertGroup = layout.createSequentialGroup();
		vertGroup.add(vertTopGroup);
		vertGroup.add(vertMidGroup);
		vertGroup.add(vertBotGroup);

		layout.setVerticalGroup(vertGroup);
	}
	
	/**
	 * This checks that the instruction lines in the list step by exactly one instruction size, and
	 * logs every gap it finds. It assumes the list holds at least one instruction line.
	 */
	private void _DBG_VERIFY_LINE_LIST()
	{
		NodeLinkedList.Node<LineInformation> curNode;
		for (curNode = codeView.getLineList().getHead(); curNode.value.type != 2; curNode = curNode.getNext())
			;
		BigInteger instrAddress = ((Instruction) curNode.value.obj).getAddress();
		curNode = curNode.getNext();
		instrAddress = instrAddress.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
		while (curNode != null)
		{
			if (curNode.value.type == 2)
			{
				BigInteger instrAddress2 = ((Instruction) curNode.value.obj).getAddress(); 
				if (!instrAddress2.equals(instrAddress))
				{
					Logger.error("DEBUG ERROR: missing instruction address @ " +
						Globals.gArch.convertMemoryAddressValueToString(instrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
						"; found " + Globals.gArch.convertMemoryAddressValueToString(instrAddress2, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + "instead.");
				}
				instrAddress = instrAddress.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
			}
			curNode = curNode.getNext();
		}
	}

	  private void initComponents() {
	    setLayout(null);
	    setBackground(new Color(255, 255, 255));
	    // The font must be monospaced: character width and height drive scrolling and layout.
	    setFont(new Font("Monospaced", 0, 12));
	  }

}
