/*
 * Draws a breakpoint's enabled flag as a centred check box with no painted border. One instance
 * renders every cell it is given, so each call sets its colours and tick again from that cell's
 * values.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the enabled state of a breakpoint as a check box.
 */
@SuppressWarnings("serial")
public class EnabledCellRenderer extends JCheckBox implements TableCellRenderer {
	public EnabledCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(false);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// A null value shows unticked; any other value must be a Boolean.
		setSelected(value != null && ((Boolean)value).booleanValue());
		return this;
	}
}
