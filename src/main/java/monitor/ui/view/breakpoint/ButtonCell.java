/*
 * Serves a single JButton as both renderer and editor for table cells, setting its text from the
 * cell value on every call. Every cell that uses one ButtonCell therefore shares that button's
 * enabled state and action listeners.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer and editor that shows a single shared button, so that
 * enabling or disabling it affects every cell that uses it.
 */
public class ButtonCell extends AbstractCellEditor
        implements TableCellRenderer, TableCellEditor {

    protected JButton button = new JButton();
    
    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }
    
    @Override
    public Object getCellEditorValue() {
        // The editor value is the button's text, which was set from the cell value, so an edit
        // leaves the value as it was.
        return button.getText();
    }
    
    /**
     * Returning false means that pressing the button does not change the table's row selection.
     */
    @Override
    public boolean shouldSelectCell(EventObject e) {
        // Always return false
        return false;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col) {
        // The cell value is cast, so it must be a String or null; since one button serves every
        // row, its text is overwritten on each call.
        button.setText((String) value);
        return button;
    }
    
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int col) {
        button.setText((String) value);
        return button;
    }
    
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }
}
