package monitor.ui.components;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;

/**
 * A button without text whose subclasses paint their own graphic inside the button's border.
 */

@SuppressWarnings("serial")
public class PaintableButton extends JButton {
	/**
	 * Zero margin leaves the whole interior to the subclass's graphic. Not focusable, so clicking
	 * it never takes keyboard focus from other components.
	 */
	public PaintableButton() {
		setMargin( new Insets( 0, 0, 0, 0));
		setFocusable( false);
	}

	/**
	 * The area inside the button's border, in the button's coordinates.
	 */
	protected Rectangle getInteriorRectangle() {
		// Width or height comes out negative when the button is smaller than its border insets.
		Insets insets = getInsets();
		return new Rectangle( insets.left, insets.top,
				getWidth() - insets.left - insets.right,
				getHeight() - insets.top - insets.bottom);
	}
}
