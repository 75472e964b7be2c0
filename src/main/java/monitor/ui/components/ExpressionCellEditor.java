/*
 * Edits an Expression cell through a modal dialog opened from an "Edit..." button instead of
 * in-place typing. getTableCellEditorComponent stores the cell's expression text and returns the
 * button. Pressing the button runs startEdit, which shows the dialog at the mouse pointer and then
 * stops or cancels editing according to the dialog's result. getCellEditorValue returns the stored
 * string rather than an Expression.
 */
package monitor.ui.components;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import monitor.Globals;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.ui.EditExpressionDialog;

/**
 * A cell editor that uses a popup window for editing expressions.
 */

public class ExpressionCellEditor extends AbstractCellEditor implements TableCellEditor {
	public ExpressionCellEditor( String title) {
		this.title = title;
		
		btnEdit = new JButton();
		btnEdit.setText( "Edit...");
		btnEdit.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				startEdit();
			}
		});
	}
	
	public Object getCellEditorValue() {
		return exprStr;
	}
	
	public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int col) {
		exprStr = ((Expression)value).getExpressionString();
		return btnEdit;
	}
	
	@Override
	public boolean isCellEditable( EventObject e) {
		// Editing started by the mouse needs a double click; keyboard and other events start it at
		// once.
		if (e instanceof MouseEvent)
			return ((MouseEvent)e).getClickCount() >= 2;
		
		return true;
	}
	
	public void startEdit() {
		// The dialog is built on the first edit and reused afterwards; its owner is the component
		// registered as "debug_client_main_window".
		if (editDlg == null) {
			editDlg = new EditExpressionDialog(
					(JFrame)Globals.gUIManager.getComponentFactory().getComponent( "debug_client_main_window"),
					true, title);
		}

		MouseInfo.getPointerInfo().getLocation();
		editDlg.setExpressionString( exprStr);
		editDlg.setLocation( MouseInfo.getPointerInfo().getLocation());
		editDlg.setVisible( true);
		// Any other dialog action leaves editing neither stopped nor cancelled.
		switch (editDlg.getAction()) {
		case OK:
			exprStr = editDlg.getExpressionString();
			stopCellEditing();
			break;
			
		case CANCEL:
			cancelCellEditing();
			break;
			
		default:
			break;
		}
	}
	
	protected JButton btnEdit;
	protected String title;
	protected EditExpressionDialog editDlg;
	protected String exprStr;
}
