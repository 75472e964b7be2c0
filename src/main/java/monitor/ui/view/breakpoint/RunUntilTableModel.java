package monitor.ui.view.breakpoint;

import javax.swing.table.AbstractTableModel;

import monitor.architecture.generic.debugger.expression.Expression;

/** A TableModel with only one row for displaying the Expression of a run until command. */
class RunUntilTableModel extends AbstractTableModel {
	// Properties
	protected Expression condition;
	protected boolean enableRun;
	
	public RunUntilTableModel() {
		super();
		// The condition is created once and edited in place through setValueAt, so the same
		// Expression is always returned.
		condition = new Expression();
	}

	/** @see javax.swing.table.TableModel */
	public int getColumnCount() { return COLUMN_NAMES.length; }
	public String getColumnName(int index) { return COLUMN_NAMES[index]; }
	
	public int getRowCount() { return 1; }
	public Object getValueAt(int row, int col) {
		switch(col) {
			case COL_ID_CONDITION: return condition;
			case COL_ID_RUN: return "Run";
		}
		
		// Any column other than the two known ones yields null.
		return null;
	}
	
	/** @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int) */
	public void setValueAt(Object value, int row, int col) {
		// Edits to the Run column are ignored; the value passed for the condition column is cast
		// to String and stored as the expression text.
		if(col == COL_ID_CONDITION) { condition.setExpressionString((String)value); fireTableDataChanged(); }
	}
	
	/** Sets whether the Run command is allowed through the Run button. */
	public void setEnableRun(boolean enableRun) {
		this.enableRun = enableRun;
		// Only the Run cell, row 0 column 1, is repainted so that its enabled state is refreshed.
		fireTableCellUpdated(0, 1);
	}
	
	/** @see javax.swing.table.TableModel */
	public boolean isCellEditable(int row, int col) {
		// The condition cell can always be edited; the Run cell only while enableRun is set, which
		// is what blocks clicks during a debug action.
		return (col == 1) ? enableRun : true; // the Run button can be toggled through enableRun
	}
	
	// Column names
	protected static final String[] COLUMN_NAMES = {
		"Condition", "",
	};
	
	// Column indices
	public static final int COL_ID_CONDITION = 0;
	public static final int COL_ID_RUN = 1;
}
