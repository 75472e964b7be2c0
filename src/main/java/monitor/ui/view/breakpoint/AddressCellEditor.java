package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;

import monitor.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;
import monitor.ui.components.TextFieldCellEditor;

/**
 * Edits a breakpoint address as hexadecimal text. The edited value is returned as a String.
 */
@SuppressWarnings("serial")
public class AddressCellEditor extends TextFieldCellEditor {
	/**
	 * The field must accept hexadecimal digits, since the text it gets has no prefix.
	 */
	public AddressCellEditor(NumericalTextField field) {
		super(field);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The address is shown without prefix, since the field takes hexadecimal digits only.
		// The placeholder row of a new breakpoint has no address yet.
		String text = (value == null) ? "" : Globals.gArch.convertMemoryAddressValueToString(
				(BigInteger)value, NumberFormat.UNSIGNED_HEXADECIMAL, false, false);
		// The editor is handed the text rather than the BigInteger, so the field opens on bare hex
		// digits and its value comes back as a String the caller must parse.
		return super.getTableCellEditorComponent(table, text, isSelected, row, column);
	}
}
