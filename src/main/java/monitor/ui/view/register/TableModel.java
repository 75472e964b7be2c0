/*
 * Presents a Registers object to a Swing table as two columns, register name and value. Rows map
 * one-to-one onto register ids. The model also holds the display number format and an editing
 * switch that the view turns on and off. Reads return the name, or the raw BigInteger value, and
 * leave formatting to the renderer and editor. Writes parse text in the current format and pass
 * the result to the registers, and failures are only logged. When Registers is null the table has
 * zero rows.
 */
package monitor.ui.view.register;

import java.math.BigInteger;

import javax.swing.table.AbstractTableModel;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

public class TableModel extends AbstractTableModel
{

    public static final int COL_REGISTER_NAME = 0;
    public static final int COL_REGISTER_VALUE = 1;


    /**
     * Identity mapping: row 3 is register id 3. This method and mapRegIdToRowIndex must stay
     * inverses, because the renderer, the editor and the view translate in both directions.
     */
    public int mapRowIndexToRegId(int row)
    {
        return row;
    }


    public int mapRegIdToRowIndex(int regId)
    {
        return regId;
    }


    public int getDisplayRegisterCount()
    {
        // Unlike getRowCount, this requires registers to be bound.
        return registers.getCount();
    }


    public void setRegisters(Registers registers)
    {
        this.registers = registers;
        // A full data change makes the table re-read the row count and every cell.
        fireTableDataChanged();
    }


    public Registers getRegisters()
    {
        return registers;
    }


    public void setEditingEnabled(boolean editingEnabled)
    {
        this.editingEnabled = editingEnabled;
    }


    public boolean getEditingEnabled()
    {
        return editingEnabled;
    }


    @Override
    public String getColumnName(int column)
    {
        return DEFAULT_COLUMN_NAMES[column];
    }


    public int getRowCount()
    {
        return registers != null ? registers.getCount() : 0;
    }


    public int getColumnCount()
    {
        return DEFAULT_COLUMN_NAMES.length;
    }


    @Override
    public boolean isCellEditable(int row, int col)
    {
        // All three conditions must hold, and the register's own editability is only checked for
        // the value column. When editingEnabled is false, no cell can start an edit.
        return editingEnabled && col == COL_REGISTER_VALUE &&
            registers.isEditable(mapRowIndexToRegId(row));
    }


    public NumberFormat getNumberFormat()
    {
        return numberFormat;
    }


    public void setNumberFormat(NumberFormat numberFormat)
    {
        this.numberFormat = numberFormat;
        // Fired as a full change so that every value cell is drawn again in the new format.
        fireTableDataChanged();
    }


    /**
     * The value column returns the raw BigInteger, which CellRenderer and ValueEditor turn into
     * text.
     */
    public Object getValueAt(int row, int column)
    {
        int regId = mapRowIndexToRegId(row);
        if (column == COL_REGISTER_NAME)
            return registers.getName(regId);
        else if (column == COL_REGISTER_VALUE)
            return registers.getValue(regId);
        else
            throw new IllegalArgumentException("Invalid column index.");
    }


    @Override
    public void setValueAt(Object value, int row, int column)
    {
        // Writes to any column other than the value column are ignored silently.
        if (column != COL_REGISTER_VALUE)
            return;

        // Interpret text input
        BigInteger regValue;

        try
        {
            // DefaultCellEditor with a text field returns its text as the value, which is why the
            // String cast holds for edits.
            regValue = registers.getDebugger().getArchitecture()
                .convertStringToRegisterValue((String) value, numberFormat);
        }
        catch (NumberFormatException e)
        {
            // Invalid text is logged and dropped; registers.setValue is never called, so the
            // register keeps its old value.
            Logger.error("ERROR: Register value '" + value + "' is not valid. (" + e + ")");
            return;
        }

        // Set the register's value
        try
        {
            // No table event is fired here; RegisterView repaints the row from its register-change
            // callback.
            registers.setValue(mapRowIndexToRegId(row), regValue);
        }
        catch (DebuggerException e)
        {
            Logger.error("ERROR: Could not set register value. (" + e + ")");
            return;
        }
    }


    private Registers registers;
    private boolean editingEnabled;
    private NumberFormat numberFormat;

    /**
     * The order must match COL_REGISTER_NAME and COL_REGISTER_VALUE, and the array length is the
     * column count.
     */
    public static final String[] DEFAULT_COLUMN_NAMES = { "Reg", "Value" };

}
