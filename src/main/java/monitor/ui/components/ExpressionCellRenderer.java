/*
 * Shows an Expression cell as its single-line text in the table's font, coloured red while the
 * expression is not parsed; a null value shows as an empty cell in the table's normal foreground.
 */
package monitor.ui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * A cell renderer that can display <code>Expression</code> objects.
 */

@SuppressWarnings("serial")
public class ExpressionCellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		setFont( table.getFont());
		Expression expr = (Expression)value;
		setForeground( expr != null && !expr.isParsed() ? Color.RED : table.getForeground());
		String exprStr = expr != null ? expr.getSingleLineExpressionString() : "";
		// The string, not the Expression, is handed on so the default renderer uses it as the
		// label text.
		return super.getTableCellRendererComponent( table, exprStr, isSelected, hasFocus, row, col);
	}
}
