/*
 * Renders both columns of the register table. Rows whose register is not editable get a darker
 * version of the table background. Names are left-aligned; values are right-aligned, turn red when
 * the register reports a change, and are converted from BigInteger to text in the model's current
 * number format. The renderer casts the table's model, so it only works with this package's
 * TableModel.
 */
package monitor.ui.view.register;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

public class CellRenderer extends DefaultTableCellRenderer
{

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        TableModel tableModel = (TableModel) table.getModel();
        Registers registers = tableModel.getRegisters();
        int regId = tableModel.mapRowIndexToRegId(row);

        // Shade read-only cells
        Color color = table.getBackground();
        // The background has to be set on every call because one renderer instance paints every
        // cell. Without the else branch, the dark shade from a read-only row would carry over into
        // the next editable row.
        if (!registers.isEditable(regId))
            setBackground(color.darker());
        else
            setBackground(color);

        // Set foreground on a per-column basis
        if (column == TableModel.COL_REGISTER_NAME)
        {
            setForeground(table.getForeground());
            setHorizontalAlignment(SwingConstants.LEFT);
        }
        else if (column == TableModel.COL_REGISTER_VALUE)
        {
            setForeground(!registers.hasChanged(regId) ?
                table.getForeground() : Color.RED);
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        // Format the value column
        if (column == TableModel.COL_REGISTER_VALUE)
        {
            NumberFormat numberFormat = tableModel.getNumberFormat();

            // The third argument is true for every radix except 10, so it is true for hexadecimal
            // and false for decimal. The fourth is true here and false in ValueEditor.
            value = registers.getDebugger().getArchitecture().convertRegisterValueToString(
                (BigInteger) value, numberFormat, numberFormat.getRadix() != 10, true);
        }

        // In DefaultTableCellRenderer, setBackground and setForeground record the unselected
        // colours. Selected cells therefore take the table's selection colours instead, and this
        // also hides the red change marker.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

}
