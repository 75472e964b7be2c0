package monitor.ui.components;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;

/**
 * Modified version that can scroll to a position, kept within the view's bounds.
 */

@SuppressWarnings("serial")
public class Viewport extends JViewport {
	public Viewport() {
	}

	/**
	 * Scrolls the view so that (x, y) is the upper-left corner of the visible area. Positions past
	 * the view's edges are moved back inside them.
	 */
	public void scrollTo( int x, int y) {
		// Without a view there is nothing to scroll.
		if (getView() == null) return;
		Dimension viewSize = getViewSize();
		Dimension extentSize = getExtentSize();
		// Clamp to the upper limit first, then to 0, so a view smaller than the extent ends at 0.
		// Example: view 100 wide, extent 300, x 50 gives min(50, -200) = -200, then max(0, -200) =
		// 0.
		x = Math.max( 0, Math.min( x, viewSize.width - extentSize.width));
		y = Math.max( 0, Math.min( y, viewSize.height - extentSize.height));
		setViewPosition( new Point( x, y));
	}
}
