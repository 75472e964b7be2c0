package monitor.ui.components;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer that aligns text within the cell to the right, left or center.
 */

@SuppressWarnings("serial")
public class AlignedCellRenderer extends DefaultTableCellRenderer {
	/**
	 * The value is passed directly to setHorizontalAlignment, so it should be a SwingConstants
	 * alignment such as LEFT, CENTER or RIGHT.
	 */
	public AlignedCellRenderer(int align) {
		setHorizontalAlignment(align);
	}
}
