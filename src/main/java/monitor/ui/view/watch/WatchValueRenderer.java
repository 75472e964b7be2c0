/*
 * Draws the value column of the watch table. Changed values are drawn in red. BigInteger values
 * are masked to the architecture's word size and formatted with the watch's number format, or
 * signed decimal if none is set. Other values use toString, and a null value shows "<error>". The
 * resulting text goes to the default renderer, which applies selection and focus styling.
 */
package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.Util;
import monitor.misc.NumberFormat;

/**
 * Cell renderer for the watch value field.
 *
 */
class WatchValueRenderer extends DefaultTableCellRenderer
{
	/**
	 * Constructor.
	 */
	public WatchValueRenderer()
	{
	}


	@Override
	public Component getTableCellRendererComponent(JTable table,
												   Object watchObj,
												   boolean isSelected,
												   boolean hasFocus,
												   int row,
												   int col)
	{
		setFont(table.getFont());

		// The cast needs the model's value column to return the Watch object and not the raw
		// value.
		Watch watch = (Watch) watchObj;
		Object value = watch.getValue();

		// A watch's change flag stays set through updates that disallow reset, so the red colour
		// lasts until an update that allows reset.
		setForeground(watch.hasChanged() ? Color.RED : table.getForeground());

		String text = null;
		if (value != null)
		{
			if (value instanceof BigInteger)
			{
				BigInteger numValue = (BigInteger) value;
				// With a 2-byte word the mask is (1 << 16) - 1 = 0xFFFF, so -1 becomes 65535, and
				// the formatter then decides how to show the sign.
				numValue = numValue.and( BigInteger.ONE.shiftLeft( Globals.gArch.getMemoryWordSize() * 8 ).subtract(BigInteger.ONE) );		// Unsigned range (to mask off sign bit)
				NumberFormat numberFormat = watch.getNumberFormat();
				if (numberFormat == null)
					numberFormat = NumberFormat.SIGNED_DECIMAL;		/*XXX: proper default for non-hardware specific*/
				text = Util.convertToString(numValue,
											Globals.gArch.getMemoryWordSize(),
											numberFormat,
											numberFormat.getRadix() != 10,		/*XXX: proper check on NumberFormat*/
											true);
			}
			else
			{
				text = value.toString();
			}
		}
		else
			text = "<error>";


		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, col);
	}
}
