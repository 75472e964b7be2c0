/*
 * Dialog for editing an expression: a read-only syntax description sits above a monospaced edit
 * pane, with Ok and Cancel buttons. Callers set the initial text, show the dialog, and after it
 * closes read getAction and getExpressionString. Showing the dialog resets the action to CANCEL,
 * so only the Ok button records OK. Every way of closing goes through dispose, which captures the
 * edited text, so the text is available even after a cancel. It is null until the first dispose.
 */
package monitor.ui;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import monitor.Globals;
import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class EditExpressionDialog extends JDialog {
	public static enum Action {
		OK, CANCEL
	}
	
	/**
	 * Identity key handed to the user interface's getString to look up the syntax description
	 * text.
	 */
	public static final Object STR_EXPRESSION_SYNTAX_DESCRIPTION = new Object();
	
	public EditExpressionDialog(Frame parent, boolean modal, String title) {
		super(parent, modal);
		
		initComponents();
		setTitle(title);
		
		// Gives the viewport area below short text the same colour as the text pane, so the pane
		// looks uniform.
		scrollPane.getViewport().setBackground(txtExpr.getBackground());
		
		String text = Globals.gArch.getUserInterface().getString(STR_EXPRESSION_SYNTAX_DESCRIPTION);
		// Tabs become four spaces before display.
		lblSyntax.setText(text.replaceAll("\t", "    "));
		
		// Packed again because the syntax text was set after initComponents packed, which changes
		// the preferred height.
		pack();
	}
	
	public String getExpressionString() { return exprStr; }
	
	public void setExpressionString(String exprStr) { txtExpr.setText(exprStr); }
	
	/**
	 * Each time the dialog is shown the result starts as CANCEL, so closing by the window button
	 * or Cancel reports CANCEL.
	 */
	public void setVisible(boolean visible) {
		if (visible)
			action = Action.CANCEL;
		
		super.setVisible(visible);
	}
	
	/**
	 * Captures the text before disposing; DISPOSE_ON_CLOSE also routes the window close button
	 * through this override.
	 */
	public void dispose() {
		exprStr = txtExpr.getText();
		super.dispose();
	}
	
	public Action getAction() { return action; }

	private void initComponents() {
		lblSyntax = new JTextArea();
		btnCancel = new JButton();
		btnOk = new JButton();
		scrollPane = new JScrollPane();
		txtExpr = new TextPane();
		
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		lblSyntax.setEditable(false); 
		lblSyntax.setFont(new Font("Tahoma", 0, 11)); 
		lblSyntax.setTabSize(4);
		lblSyntax.setFocusable(false);
		// Non-opaque and unfocusable, the text area reads like a multi-line label.
		lblSyntax.setOpaque(false);
		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});
		btnOk.setMnemonic('O'); 
		btnOk.setText("Ok");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnOkActionPerformed(evt);
			}
		});
		txtExpr.setFont(new Font("Monospaced", 0, 12)); 
		scrollPane.setViewportView(txtExpr);
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The non-resizable parallel group gives the scroll pane and syntax text the width of the
		// widest member, with the buttons right-aligned beneath.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.TRAILING, false)
					.add(GroupLayout.LEADING, scrollPane)
					.add(GroupLayout.LEADING, lblSyntax)
					.add(layout.createSequentialGroup()
						.add(btnOk)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(btnCancel)))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The edit pane keeps a fixed height of 147.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(lblSyntax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(scrollPane, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(btnCancel)
					.add(btnOk))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		
		pack();
	}
	
	/**
	 * The action must be set before dispose so the caller sees OK after the dialog closes.
	 */
	private void btnOkActionPerformed(ActionEvent evt) {
		action = Action.OK;
		dispose();
	}
	
	private void btnCancelActionPerformed(ActionEvent evt) {
		dispose();
	}
	
	JButton btnCancel;
	JButton btnOk;
	JTextArea lblSyntax;
	JScrollPane scrollPane;
	TextPane txtExpr;
	
	/**
	 * Null until the dialog is first shown.
	 */
	protected Action action;
	protected String exprStr;
}
