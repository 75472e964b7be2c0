/*
 * Text pane that wraps lines only after setLineWrap(true), by tracking the viewport width, and
 * scrolls in steps taken from the current font. The constructor and every font change recompute
 * the steps: one line height vertically and one space width horizontally.
 */
package monitor.ui.components;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextPane;
import javax.swing.SwingConstants;

/**
 * Automatic line wrapping support.
 */

@SuppressWarnings("serial")
public class TextPane extends JTextPane implements PropertyChangeListener {
	public TextPane() {
		addPropertyChangeListener( "font", this);
		calculateScrollIncrements();
	}
	
	public void setLineWrap( boolean lineWrap) {
		this.lineWrap = lineWrap;
		revalidate();
	}
	
	@Override
	public boolean getScrollableTracksViewportWidth() {
		// Tracking the viewport width makes text wrap at its edge; false lets lines run on and
		// scroll horizontally.
		return lineWrap;
	}
	
	@Override
	public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction) {
		switch (orientation) {
		case SwingConstants.HORIZONTAL: return horzScrollIncrement;
		case SwingConstants.VERTICAL: return vertScrollIncrement;
		}
		return -1;
	}
	
	@Override
	public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction) {
		switch (orientation) {
		case SwingConstants.HORIZONTAL:
			// Rounds the visible extent down to whole steps: a view 205 pixels high with 16-pixel
			// lines scrolls 192 pixels.
			return visibleRect.width  / horzScrollIncrement * horzScrollIncrement;
		case SwingConstants.VERTICAL:
			return visibleRect.height / vertScrollIncrement * vertScrollIncrement;
		}
		return -1;
	}
	
	public void propertyChange( PropertyChangeEvent evt) {
		calculateScrollIncrements();
	}
	
	private void calculateScrollIncrements()
	{
		FontMetrics fontMetrics = getFontMetrics( getFont());
		vertScrollIncrement = fontMetrics.getHeight();
		horzScrollIncrement = fontMetrics.charWidth( ' ');
	}
	
	private int vertScrollIncrement,
				horzScrollIncrement;
	private boolean lineWrap = false;
}
