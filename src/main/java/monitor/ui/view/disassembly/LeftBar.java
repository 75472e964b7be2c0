/*
 * Draws a narrow gutter beside the disassembly listing that marks breakpoints and lets the user
 * add, toggle, enable, disable or remove them with the mouse. A caller passes in the first visible
 * line node through syncWithLineList, and paint walks the linked lines from there, one row of
 * lineHeight pixels each. A circle goes on every row whose entry has type 2 and has a type-0
 * breakpoint at its instruction's address. A left click toggles that breakpoint, and a right click
 * opens a popup whose actions use the address saved by the click. Session and debug-action
 * callbacks turn the menu items on and off, and the left-click toggle checks that same enabled
 * state.
 */
package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

import org.jdesktop.layout.GroupLayout;

class LeftBar extends JPanel implements MouseListener, BreakpointListener, SessionListener, DebugEventListener {

	/**
	 * Diameter of the breakpoints circle
	 */
	protected int circleDiameter;
	
	/**
	 * Height of a line
	 */
	protected int lineHeight;
	
	/**
	 * Vertical offset from top to circle
	 */
	protected int vertOffset;
	
	/**
	 * Top line of instruction list
	 */
	protected NodeLinkedList.Node<CodeView.LineInformation> topLineNode;

	/**
	 * Indicate instruction over which the mouse was clicked
	 */
	protected BigInteger mouseAtInstrAddress;
	
	/**
	 * Popup menu for breakpoint actions
	 */
	protected JPopupMenu breakpointPopupMenu;

	/**
	 * Menu item in popup
	 */
	protected JMenuItem menuItemAdd;
	
	/**
	 * Menu item in popup
	 */
	protected JMenuItem menuItemRemove;
	
	/**
	 * Menu item in popup
	 */
	protected JMenuItem menuItemEnable;
	
	/**
	 * Menu item in popup
	 */
	protected JMenuItem menuItemDisable;
	
    /**
     * Registers only for session events here; debugger and breakpoint listeners are added in
     * onSessionStart, once a debugger exists. The popup must be built before its items are
     * disabled, because createBreakpointPopupMenu is what assigns the item fields.
     */
    public LeftBar() {
        initComponents();
        addMouseListener(this);
        Globals.gArch.addSessionListener(this);

        breakpointPopupMenu = createBreakpointPopupMenu();
        menuItemAdd.setEnabled(false);
        menuItemEnable.setEnabled(false);
        menuItemDisable.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }
    
	/**
	 * Also sets the row metrics that paint and mouseClicked use, so the preferred size must be
	 * queried before either runs. For example, height 15 and ascent 12 give a diameter of min(12,
	 * 13) = 12, an offset of (15 - 12) / 2 = 1 and a width of 14, which leaves one pixel on each
	 * side of the circle.
	 */
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		lineHeight = fm.getHeight();
		circleDiameter = Math.min(fm.getAscent(), lineHeight-2);
		vertOffset = (lineHeight - circleDiameter) / 2;
		Dimension dimen = super.getPreferredSize();
		dimen.width = circleDiameter + 2;
		return dimen;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// After onSessionClear there is no line list, so the click is ignored.
		if (topLineNode == null) return;
		// Cleared on every click so that a click below the list or on a non-instruction row acts
		// on nothing, rather than on an earlier address.
		mouseAtInstrAddress = null;
		int y = e.getY();
		// Integer division maps the pixel to a row: y = 40 with lineHeight 15 gives row 2, so the
		// loop steps two nodes past the top node.
		int lineClicked = y / lineHeight;
		NodeLinkedList.Node<CodeView.LineInformation> curNode = topLineNode;
		int line = 0;
		while(curNode != null && line<lineClicked) {
			curNode = curNode.getNext();
			line++;
		}
		if (curNode != null) {
			// Only rows of type 2 carry an Instruction object, so only they have an address to act
			// on.
			if (curNode.value.type == 2) {
				Instruction instr = (Instruction)curNode.value.obj;
				mouseAtInstrAddress = instr.getAddress();
			}
		}
		if (mouseAtInstrAddress != null) {
			boolean changed = false;
			// The toggle works only while the Add item is enabled, which is between session start
			// and end and outside a running debug action.
			if ((e.getButton() == MouseEvent.BUTTON1) && menuItemAdd.isEnabled()) {
				// Toggle
				Breakpoints breakpoints = Globals.gArch.getDebugger().getBreakpoints();
				// A breakpoint that is enabled is removed, a disabled one is re-enabled, and a
				// missing one is added. So repeated left clicks cycle through none, enabled and
				// removed.
				Breakpoint breakpoint = breakpoints.getBreakpoint(0, mouseAtInstrAddress);
				try {
					if (breakpoint != null) {
						if (breakpoint.isEnabled()) {
							breakpoints.removeBreakpoint(breakpoint);
							changed = true;
						} else {
							breakpoint.setEnabled(true);
							changed = true;
						}
					} else {
						try {
							breakpoints.addBreakpoint(0, mouseAtInstrAddress);
							changed = true;
						} catch (BreakpointAddressException ex) {
							// We never should get this, so throw RuntimeException
							throw new RuntimeException(ex);
						}
					}
				} catch (DebuggerException ex) {
		    		// Returns without repainting, because the breakpoint state is unknown after
		    		// the failure.
		    		Logger.error("ERROR: Could not set breakpoint state. (" + ex + ")");
		    		return;
				}
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				// Show popup menu
				Breakpoint breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
				// Only the actions that fit the current state are shown: Add when there is no
				// breakpoint, otherwise Remove plus whichever of Enable or Disable would flip it.
				// The popup still opens outside a session, but its items stay disabled then.
				if (breakpoint == null) {
					menuItemAdd.setVisible(true);
					menuItemEnable.setVisible(false);
					menuItemDisable.setVisible(false);
					menuItemRemove.setVisible(false);
				} else {
					menuItemAdd.setVisible(false);
					menuItemRemove.setVisible(true);
					menuItemEnable.setVisible(!breakpoint.isEnabled());
					menuItemDisable.setVisible(breakpoint.isEnabled());
				}
				// The popup actions run later and read mouseAtInstrAddress, so they act on the
				// instruction under this right click.
				breakpointPopupMenu.show(this, e.getX(), e.getY());
			}
			if (changed) repaint();
		}
	}

	/**
	 * Only clicks are handled; the other MouseListener callbacks are required by the interface and
	 * do nothing.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
	
	@Override
	public void onSessionPreStart(Architecture arch) {
	}

	@Override
	public void onSessionStart(Architecture arch) {
		// Listeners are attached to the debugger of the architecture passed in and detached from
		// it in onSessionEnd, so each session's debugger is followed only while that session runs.
		arch.getDebugger().addDebugEventListener(this);
		arch.getDebugger().getBreakpoints().addBreakpointListener(this);
		menuItemAdd.setEnabled(true);
		menuItemEnable.setEnabled(true);
		menuItemDisable.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}

	@Override
	public void onSessionPreEnd(Architecture arch) {
	}

	@Override
	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().removeDebugEventListener(this);
		arch.getDebugger().getBreakpoints().removeBreakpointListener(this);
		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}

	@Override
	public void onSessionClear(Architecture arch) {
		// Dropping the top node makes paint draw just the background and makes mouseClicked ignore
		// input until syncWithLineList is called again.
		topLineNode = null;
		repaint();
	}

	@Override
	public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint) {
		// Only type-0 breakpoints are drawn in this gutter, so changes to other types need no
		// repaint.
		if (breakpoint.getType() == 0) {
			repaint();
		}
	}

	@Override
	public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint) {
		if (breakpoint.getType() == 0) {
			repaint();
		}
	}
	
	@Override
	public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint) {
		if (breakpoint.getType() == 0) {
			repaint();
		}
	}

	@Override
	public void onDebugActionStart(Debugger debugger) {
		// Breakpoint editing is blocked while a debug action runs. Disabling the items also stops
		// the left-click toggle, which checks menuItemAdd.
		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}

	@Override
	public void onDebugActionEnd(Debugger debugger) {
		menuItemAdd.setEnabled(true);
		menuItemEnable.setEnabled(true);
		menuItemDisable.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}

	/**
	 * Single-step, continue and reset events need no action here; only the debug-action start and
	 * end change this panel's state.
	 */
	@Override
	public void onSingleStepStart(Debugger debugger) {
	}

	@Override
	public void onSingleStepEnd(Debugger debugger) {
	}

	@Override
	public void onContinueStart(Debugger debugger) {
	}

	@Override
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
	}

	@Override
	public void onSystemReset(Debugger debugger) {
	}

    /**
     * Set the top node.
     */
    public void syncWithLineList(NodeLinkedList.Node<CodeView.LineInformation> topLineNode) {
    	// The node should be the first line visible in the listing, so that rows here line up with
    	// rows there. Paint then draws as many nodes as fit in the panel's height.
    	this.topLineNode = topLineNode;
    	repaint();
    }
	
	public void paint(Graphics g) {
		Dimension size = getSize();
    	g.setColor(getBackground());
    	// The whole panel is cleared first, since rows are drawn only for lines that carry a
    	// breakpoint.
    	g.fillRect(0, 0, size.width, size.height);
    	if (topLineNode != null) {
	    	int topY = 0;
			NodeLinkedList.Node<CodeView.LineInformation> curNode = topLineNode;
			// Stops at the end of the list or once a row would start below the visible height.
			while(curNode != null && topY < size.height) {
				if (curNode.value.type == 2) {
					Instruction instr = (Instruction)curNode.value.obj;
					Breakpoint breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(0, instr.getAddress());
					if (breakpoint != null) {
						// An enabled breakpoint is a filled circle and a disabled one is an
						// outline of the same size and colour. Both are drawn at x = 1 and centred
						// in the row: topY = 30, lineHeight 15 and diameter 12 give y = 31.
						if (breakpoint.isEnabled()) {
							g.setColor(BREAKPOINT_CIRCLE_COLOR);
					    	g.fillOval(1, topY + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);	
						} else {
							g.setColor(BREAKPOINT_CIRCLE_COLOR);
					    	g.drawOval(1, topY + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);	
						}
					}
				}
				curNode = curNode.getNext();
				topY += lineHeight;
			}
    	}
	}

	/**
	 * Assigns the four menu item fields as it builds the menu, so it has to run before any code
	 * touches them. The items' actions use mouseAtInstrAddress from the most recent click and call
	 * no repaint themselves. The panel redraws when the breakpoint listener callbacks above
	 * arrive.
	 */
	protected JPopupMenu createBreakpointPopupMenu() {
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
        menuItemAdd = new JMenuItem("Add");
        menuItemAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
		        	Globals.gArch.getDebugger().getBreakpoints().addBreakpoint(0, mouseAtInstrAddress);
				} catch (BreakpointAddressException ex) {
					throw new RuntimeException(ex); // We never should get this
				} catch (DebuggerException ex) {
		    		// The failing address is logged as unsigned hexadecimal through the
		    		// architecture's own formatter.
		    		Logger.error("ERROR: Could not add breakpoint @ " + Globals.gArch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
        });
        menuBuilder.addMenuItem(menuItemAdd);
        
        menuItemEnable = new JMenuItem("Enable");
        menuItemEnable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The breakpoint is looked up again at action time instead of being kept from the
				// click.
				Breakpoint breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
				try {
					breakpoint.setEnabled(true);
				} catch (DebuggerException ex) {
		    		Logger.error("ERROR: Could not enable breakpoint @ " + Globals.gArch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
        });
        menuBuilder.addMenuItem(menuItemEnable);
        
        menuItemDisable = new JMenuItem("Disable");
        menuItemDisable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Breakpoint breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
				try {
					breakpoint.setEnabled(false);
				} catch (DebuggerException ex) {
		    		Logger.error("ERROR: Could not djsable breakpoint @ " + Globals.gArch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
        });
        menuBuilder.addMenuItem(menuItemDisable);
        
        menuItemRemove = new JMenuItem("Remove");
        menuItemRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removal takes the breakpoint object, so it is first looked up by type 0 and the
				// clicked address.
				Breakpoint breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
				try {
		        	Globals.gArch.getDebugger().getBreakpoints().removeBreakpoint(breakpoint);
				} catch (DebuggerException ex) {
		    		Logger.error("ERROR: Could not remove breakpoint @ " + Globals.gArch.convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
				}
			}
        });
        menuBuilder.addMenuItem(menuItemRemove);
        
		return popupMenu;
	}

	/**
	 * Dark red, used for both the filled and the outlined circle.
	 */
	public static final Color BREAKPOINT_CIRCLE_COLOR = new Color(192, 0, 0);
	JPopupMenu mnuBreakpoint;
    JMenuItem mnuBreakpoint_Add;
    JMenuItem mnuBreakpoint_Disable;
    JMenuItem mnuBreakpoint_Enable;
    JMenuItem mnuBreakpoint_Remove;
    
    /**
     * Builds a separate popup with four items whose handlers are the empty methods below, and sets
     * the gutter's look. The monospaced 12-point font set here is the font whose metrics
     * getPreferredSize turns into row height and circle size.
     */
    private void initComponents() {
        mnuBreakpoint = new JPopupMenu();
        mnuBreakpoint_Add = new JMenuItem();
        mnuBreakpoint_Enable = new JMenuItem();
        mnuBreakpoint_Disable = new JMenuItem();
        mnuBreakpoint_Remove = new JMenuItem();

        mnuBreakpoint_Add.setMnemonic('A');
        mnuBreakpoint_Add.setText("Add breakpoint");
        mnuBreakpoint_Add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_AddActionPerformed(evt);
            }
        });

        mnuBreakpoint.add(mnuBreakpoint_Add);

        mnuBreakpoint_Enable.setMnemonic('E');
        mnuBreakpoint_Enable.setText("Enable breakpoint");
        mnuBreakpoint_Enable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_EnableActionPerformed(evt);
            }
        });

        mnuBreakpoint.add(mnuBreakpoint_Enable);

        mnuBreakpoint_Disable.setMnemonic('D');
        mnuBreakpoint_Disable.setText("Disable breakpoint");
        mnuBreakpoint_Disable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_DisableActionPerformed(evt);
            }
        });

        mnuBreakpoint.add(mnuBreakpoint_Disable);

        mnuBreakpoint_Remove.setMnemonic('R');
        mnuBreakpoint_Remove.setText("Remove breakpoint");
        mnuBreakpoint_Remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_RemoveActionPerformed(evt);
            }
        });

        mnuBreakpoint.add(mnuBreakpoint_Remove);

        setBackground(new Color(225, 225, 225));
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setFont(new Font("Monospaced", 0, 12));
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The layout asks for a width of 26, but getPreferredSize replaces the width with the
        // circle diameter plus 2.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 26, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 298, Short.MAX_VALUE)
        );
    }


    private void mnuBreakpoint_DisableActionPerformed(ActionEvent evt) {
    }

    private void mnuBreakpoint_EnableActionPerformed(ActionEvent evt) {
    }

    private void mnuBreakpoint_RemoveActionPerformed(ActionEvent evt) {
    }

    private void mnuBreakpoint_AddActionPerformed(ActionEvent evt) {
    }

}
