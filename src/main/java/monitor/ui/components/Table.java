/*
 * Table that ignores F2 as an edit key and can size one column to its header and cell contents.
 * sizeColumnToFit renders the header and each row with their own renderers, then applies the
 * smallest minimum width, the largest preferred width plus 2 and the largest current width plus 2.
 */
package monitor.ui.components;

import java.awt.Component;

import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Modified version with support for automatic column sizing.
 */

@SuppressWarnings("serial")
public class Table extends JTable {
	public Table() {
		/* Disable starting cell editing with F2.
		 */
		InputMap inputMap = new InputMap();
		// Chaining to the existing map keeps every other binding, and mapping F2 to "none"
		// overrides only that key.
		inputMap.setParent( getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
		inputMap.put( KeyStroke.getKeyStroke( "F2"), "none");
		setInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);
	}

	public void sizeColumnToFit( int colIndex) {
		sizeColumnToFit( colIndex, true);
	}

	public void sizeColumnToFit( int colIndex, boolean allowReduction) {
		TableModel model = getModel();
		TableColumn col = getColumnModel().getColumn( colIndex);
		TableCellRenderer cellRenderer = col.getHeaderRenderer();
		if (cellRenderer == null)
			cellRenderer = getTableHeader().getDefaultRenderer();
		Component c = cellRenderer.getTableCellRendererComponent( this, col.getHeaderValue(),
			false, false, 0, colIndex);
		int minWidth = c.getMinimumSize().width;
		int prefWidth = c.getPreferredSize().width;
		int width = c.getWidth();

		cellRenderer = col.getCellRenderer();
		if (cellRenderer == null)
			cellRenderer = getDefaultRenderer( model.getColumnClass( colIndex));
		for (int row = 0; row < model.getRowCount(); row++) {
			c = cellRenderer.getTableCellRendererComponent( this, model.getValueAt( row, colIndex),
				false, false, row, colIndex);

			int cellMinWidth = c.getMinimumSize().width;
			int cellPrefWidth = c.getPreferredSize().width;
			int cellWidth = c.getWidth();
			if (cellMinWidth < minWidth)
				minWidth = cellMinWidth;
			if (cellPrefWidth > prefWidth)
				prefWidth = cellPrefWidth;
			if (cellWidth > width)
				width = cellWidth;
		}

		// With allowReduction false the column changes only when content needs more room or a
		// smaller minimum: with preferred width 100, content preferring 78 gives 80 and nothing
		// changes if the other tests also fail, while content preferring 118 gives 120 and all
		// three widths are reset.
		if (allowReduction || minWidth < col.getMinWidth() || prefWidth + 2 > col.getPreferredWidth() || width + 2 > col.getWidth()) {
			col.setMinWidth( minWidth);
			col.setPreferredWidth( prefWidth + 2);
			col.setWidth( width + 2);
		}
	}


}
