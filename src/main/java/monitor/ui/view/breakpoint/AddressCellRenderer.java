package monitor.ui.view.breakpoint;

import java.math.BigInteger;

import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.AlignedCellRenderer;

/**
 * Renders a breakpoint address in hexadecimal. The placeholder row of a new breakpoint has no
 * address and shows an empty cell.
 */
@SuppressWarnings("serial")
public class AddressCellRenderer extends AlignedCellRenderer {
	public AddressCellRenderer() {
		// Right alignment lines up addresses of different lengths by their last digit.
		super(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		// Null is the placeholder row. Any other value must be a BigInteger, or the cast fails.
		setText((value == null) ? "" : Globals.gArch.convertMemoryAddressValueToString(
				(BigInteger)value, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
	}
}
