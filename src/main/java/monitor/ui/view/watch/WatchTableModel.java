/*
 * Presents a shared list of watches as a two-column table. Column 0 yields each watch's
 * Expression; column 1 yields the whole Watch, so the value renderer can read both its value and
 * its change flag. Only expression cells can be edited, and only while allowEdits is set; an edit
 * replaces the expression string, evaluates it at once and refreshes that row.
 */
package monitor.ui.view.watch;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for watch table.
 *
 */
class WatchTableModel extends AbstractTableModel
{
	static final int	COL_ID_EXPRESSION		= 0;
	static final int	COL_ID_VALUE			= 1;

	protected static final String[] COLUMN_NAMES = new String[] {
		"Expression",
		"Value",
	};

	/**
	 * List of watches this table model works on.
	 */
	protected List<Watch>	watches;

	/**
	 * Set to allow edits to the table.
	 */
	protected boolean		allowEdits;


	public WatchTableModel(List<Watch>	watches)
	{
		// The list is kept by reference, so the row count and cell contents follow later changes
		// to it.
		this.watches = watches;
	}


	@Override
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}


	@Override
	public String getColumnName(int col)
	{
		return COLUMN_NAMES[col];
	}


	@Override
	public int getRowCount()
	{
		return watches.size();
	}


	@Override
	public Object getValueAt(int row, int col)
	{
		Watch watch = watches.get(row);

        switch(col)
        {
        case COL_ID_EXPRESSION	: return watch.getExpression();
        // Returns the Watch itself rather than its value, because the value column's renderer
        // casts to Watch.
        case COL_ID_VALUE		: return watch;
        default					: return null;
        }
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		if (col == COL_ID_EXPRESSION)
		{
			String expr = (String) value;
			Watch watch = watches.get(row);
			watch.setExpressionString(expr);
			// setExpressionString has just cleared the old value, so this first evaluation never
			// marks the row as changed.
			watch.update(false);	// Force update so it shows on UI
			fireTableRowsUpdated(row, row);
		}
	}


    @Override
    public boolean isCellEditable(int row, int col)
    {
        return allowEdits && col == COL_ID_EXPRESSION;
    }

    public void setAllowEdits(boolean allowEdits)
    {
    	this.allowEdits = allowEdits;
    }
}
