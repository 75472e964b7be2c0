/*
 * Cell editor for register values, built on a numerical text field that uses the table's font and
 * a thin black border. Each time editing starts, it sets the field to the model's current radix
 * and signedness. It then converts the raw BigInteger to text through the architecture, so the
 * user edits the value in the format shown in the table.
 */
package monitor.ui.view.register;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.border.LineBorder;

import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

public class ValueEditor extends DefaultCellEditor
{

    private NumericalTextField textField;


    public ValueEditor(JTable table)
    {
        super(new NumericalTextField(0, false));

        // DefaultCellEditor stores the passed component in editorComponent, and the cast gets back
        // the concrete type needed for setNumberFormat.
        textField = (NumericalTextField) editorComponent;
        textField.setFont(table.getFont());
        textField.setBorder(new LineBorder(Color.BLACK, 1));
    }


    @Override
    public Component getTableCellEditorComponent(JTable table,
        Object value, boolean isSelected, int row, int column)
    {
        // Format the number according to the current format
        TableModel tableModel = (TableModel) table.getModel();
        NumberFormat numberFormat = tableModel.getNumberFormat();
        textField.setNumberFormat(numberFormat.getRadix(), numberFormat.isSigned());

        // This matches CellRenderer's conversion except that the fourth argument is false here
        // where the renderer passes true.
        value = tableModel.getRegisters().getDebugger().getArchitecture().
            convertRegisterValueToString((BigInteger) value, numberFormat,
            numberFormat.getRadix() != 10, false);

        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

}
