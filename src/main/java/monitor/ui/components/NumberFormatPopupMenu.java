/*
 * Adds radio items for radix 2, 8, 10 and 16 plus a signed checkbox to the given popup menu and
 * reports each choice to the subclass through numberFormatSelected. Radio items are indexed in
 * step with RADICES and DESCRIPTIONS, so both arrays must keep the same length and order.
 * selectNumberFormat sets every item from a NumberFormat, while menu clicks change one setting and
 * read the other from the current selection.
 */
package monitor.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

/**
 * Popup menu for selecting a number format (i.e. radix and signed/unsigned).
 */

public abstract class NumberFormatPopupMenu {
	public NumberFormatPopupMenu( JPopupMenu popupMenu) {
		menuBuilder = new MenuBuilder( popupMenu);

		menuItemsRadix = new JRadioButtonMenuItem[RADICES.length];
		for (int i = 0; i < menuItemsRadix.length; i++) {
			final int index = i;
			menuItemsRadix[i] = new JRadioButtonMenuItem( DESCRIPTIONS[i]);
			// index is copied into a final local so each listener reports its own position.
			menuItemsRadix[i].addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e) { radixActionPerformed( index, e); }});
			menuBuilder.addMenuItem( menuItemsRadix[i]);
		}

		menuBuilder.addSeparator();

		menuItemSigned = new JCheckBoxMenuItem( "Signed representation");
		menuItemSigned.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e) { signedActionPerformed( e); }});
		menuBuilder.addMenuItem( menuItemSigned);
	}

	public MenuBuilder getMenuBuilder() {
		return menuBuilder;
	}

	public void selectNumberFormat( NumberFormat numberFormat) {
		int radix = -1;
		for (int i = 0; i < RADICES.length; i++) {
			if (RADICES[i] == numberFormat.getRadix()) {
				radix = RADICES[i];
				menuItemsRadix[i].setSelected( true);
			} else
				menuItemsRadix[i].setSelected( false);
		}
		// A radix missing from RADICES throws, but only after all radio items have been
		// deselected.
		if (radix == -1)
			throw new IllegalStateException( "No radix is selected.");

		boolean signed = numberFormat.isSigned();
		menuItemSigned.setSelected( signed);

		// Setting the format from code also fires numberFormatSelected, so subclasses see it like
		// a user choice.
		numberFormatSelected( radix, signed);
	}

	protected void radixActionPerformed( int index, ActionEvent e) {
		// Exclusivity among the radio items is kept by hand here.
		for (int j = 0; j < menuItemsRadix.length; j++)
			menuItemsRadix[j].setSelected( j == index);
		numberFormatSelected( RADICES[index], menuItemSigned.isSelected());
	}

	protected void signedActionPerformed( ActionEvent e) {
		int radix = -1;
		for (int i = 0; i < menuItemsRadix.length; i++) {
			if (menuItemsRadix[i].isSelected()) {
				radix = RADICES[i];
				break;
			}
		}
		// Throws if the signed item is clicked while no radio item is selected.
		if (radix == -1)
			throw new IllegalStateException( "No radix is selected.");

		numberFormatSelected( radix, menuItemSigned.isSelected());
	}

	protected abstract void numberFormatSelected( int radix, boolean signed);

	protected JRadioButtonMenuItem[] menuItemsRadix;
	protected JCheckBoxMenuItem menuItemSigned;
	protected MenuBuilder menuBuilder;

	public static final int RADICES[] = { 2, 8, 10, 16 };
	public static final String DESCRIPTIONS[] = { "Binary", "Octal", "Decimal", "Hexadecimal" };
}
