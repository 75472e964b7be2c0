package monitor.ui.view.breakpoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.JMenuItem;
import javax.swing.event.TableModelEvent;

import monitor.Globals;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.ui.MenuBuilder;

/**
 * The panel used to display a sorted set of InstructionBreakpoints.
 */
public class InstructionBreakpointSetPanel extends BreakpointSetPanel {
	// Popup menu items
	protected JMenuItem menuItemGotoInstr;
	
	/**
	 * Creates a new InstructionBreakpointSetPanel that manages the view of the BreakpointSet with the specified type.
	 * @param type The type of the BreakpointSet to manage.
	 */
	public InstructionBreakpointSetPanel(int type) {
		super(type);
	}

	/** @see javax.swing.event.TableModelListener */
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		
		// The column index is looked up again on every change because the model maps column ids to
		// positions, so the instruction column's position is not fixed.
		int instrColIndex = tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		// Refits the instruction column after each model change so that newly added or edited
		// instructions are not clipped.
		table.sizeColumnToFit(instrColIndex, true);
	}
	
	/**
	 * @see monitor.ui.view.breakpoint.BreakpointSetPanel#createTableModel()
	 */
	protected BreakpointTableModel createTableModel() {
		// Column ids of the base model, with the instruction column in third place
		return new InstructionBreakpointTableModel(type, new int[] {
			-1,
			-2,
			InstructionBreakpointTableModel.COL_INSTRUCTION,
			-3,
		});
	}
	
	/**
	 * @see monitor.ui.view.breakpoint.BreakpointSetPanel#initTable()
	 */
	protected void initTable() {
		super.initTable();
		
		int instrColIndex = tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		table.setDefaultRenderer(tableModel.getColumnClass(instrColIndex), new InstructionCellRenderer());
		// Sizes the instruction column only after the renderer is installed, because the fitted
		// width depends on the width the renderer reports.
		table.sizeColumnToFit(tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION));
	}

	/**
	 * @see monitor.ui.view.breakpoint.BreakpointSetPanel#createTableBodyPopupMenu()
	 */
	protected MenuBuilder createTableBodyPopupMenu() {
		// Extends the base popup menu, so the base entries keep their order and the goto entry is
		// appended after a separator.
		MenuBuilder menuBuilder = super.createTableBodyPopupMenu();
		
		menuItemGotoInstr = new JMenuItem("Goto instruction");
		menuItemGotoInstr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gotoInstructionActionPerformed();
			}
		});
		
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuItemGotoInstr);
		
		return menuBuilder;
	}
	
	/** The action performed by the Goto Instruction menu item. */
	protected void gotoInstructionActionPerformed() {
		// Uses the point where the popup was opened rather than the current selection, so the row
		// is the one the user clicked on.
		int row = table.rowAtPoint(popupMenuPoint);
		Breakpoint breakpoint = tableModel.getBreakpoint(row);
		
		// The row may match no breakpoint, for example when the click was below the last row;
		// nothing is displayed in that case.
		if(breakpoint != null) {
			BigInteger address = breakpoint.getAddress();
			Globals.gArch.getUserInterface().getInstructionDisplay().displayInstruction(address);
		}
	}
	
	/**
	 * A table model that extends on BreakpointTableModel by adding in columns that contain the associated Instruction for each breakpoint.
	 * 
	 */
	protected static class InstructionBreakpointTableModel extends BreakpointTableModel {
		/**
		 * This id must not collide with the negative ids of the base model columns; the panel uses
		 * it to find the column's position.
		 */
		public static final int COL_INSTRUCTION = 1;

		public InstructionBreakpointTableModel(int type, int[] columnList) {
			super(type, columnList);
		}
		
		/** @see monitor.architecture.generic.ui.breakpoint.BreakpointTableModel#getNonEditableColumnName(int) */
		protected String getNonEditableColumnName(int id) {
			switch(id) {
				case COL_INSTRUCTION: return "Instruction";
				default: return super.getNonEditableColumnName(id);
			}
		}
		
		/** @see monitor.architecture.generic.ui.breakpoint.BreakpointTableModel#getNonEditableColumnClass(int) */
		protected Class<?> getNonEditableColumnClass(int id) {
			switch(id) {
				case COL_INSTRUCTION: return Instruction.class;
				default: return super.getNonEditableColumnClass(id);
			}
		}
		
		/** @see monitor.architecture.generic.ui.breakpoint.BreakpointTableModel#getNonEditableValueAt(monitor.architecture.generic.debugger.breakpoint.Breakpoint, int) */
		protected Object getNonEditableValueAt(Breakpoint breakpoint, int colId) {
			switch(colId) {
				// The cast assumes that every breakpoint in this model is an
				// InstructionBreakpoint; a null breakpoint gives an empty cell.
				case COL_INSTRUCTION: return (breakpoint != null) ? ((InstructionBreakpoint)breakpoint).getInstruction() : null;
				default: return super.getNonEditableValueAt(breakpoint, colId);
			}
		}
	}
}
