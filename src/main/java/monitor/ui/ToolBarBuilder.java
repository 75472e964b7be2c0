/*
 * Adds icon-only action buttons and separators to a toolbar. The last two components are kept as a
 * glue and a right-aligned separator.
 */
package monitor.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class ToolBarBuilder
{

	private JToolBar toolBar;

	public ToolBarBuilder(JToolBar toolBar) {
		this.toolBar = toolBar;

		// Glue pushes the trailing separator to the right; items are inserted before the glue
		toolBar.add(Box.createHorizontalGlue());

		JToolBar.Separator sep = new JToolBar.Separator();
		sep.setAlignmentX(Component.RIGHT_ALIGNMENT);
		toolBar.add(sep);
	}

	public void addSeparator() {
		addSeparator(-1);
	}

	public void addSeparator(int index) {
		// An index of -1 inserts just before the glue and trailing separator, so a fresh toolbar
		// (count 2) takes the item at 0, and the next item goes at 1.
		toolBar.add(new JToolBar.Separator(), index == -1 ? toolBar.getComponentCount() - 2 : index);
	}

	public void addButton(Action action) {
		addButton(action, -1);
	}
	public void addButton(Action action, int index) {
		JButton btn = new JButton(action);
		// Clearing the text leaves only the action's icon, if it has one.
		btn.setText("");
		btn.setFocusPainted(false);
		toolBar.add(btn, index == -1 ? toolBar.getComponentCount() - 2 : index);
	}
}
