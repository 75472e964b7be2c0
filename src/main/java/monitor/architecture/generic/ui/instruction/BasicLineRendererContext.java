/*
 * Draws a line's text into a Graphics object on a fixed grid of character columns. The constructor
 * measures a plain version of the current font once. Each renderText call draws at column pos on
 * the ascent baseline and then advances pos by the text length. Hoverables are not supported, and
 * reset returns to column zero and the plain font before the next line.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import monitor.Globals;

/**
 * A LineRendererContext that provides support for positional renderers
 * which do not support hoverables.
 *
 */
public class BasicLineRendererContext
	extends LineRendererContext
{
	protected final Graphics g;
	
	protected final Font baseFont;

	protected int pos;

	public final int charWidth;
	public final int charAscent;
	public final int charHeight;

	public BasicLineRendererContext( final Component comp, final Graphics g ) {
		this.g = g;
		// Bold or italic is stripped here, so every setFontStyle call derives from the plain face
		// rather than stacking styles.
		this.baseFont = g.getFont().deriveFont( Font.PLAIN );

		this.pos = 0;

		g.setFont( baseFont );
		final FontMetrics fm = comp.getFontMetrics( baseFont );
		this.charWidth = fm.charWidth( ' ' );
		this.charAscent = fm.getMaxAscent(); 
		this.charHeight = fm.getHeight();
	}
	
	public InstructionDisplay getInstructionDisplay() {
		return Globals.gArch.getUserInterface().getInstructionDisplay();
	}

	public void setColor( final Color color ) {
		g.setColor( color );
	}

	public void setFontStyle( final int style ) {
		g.setFont( baseFont.deriveFont( style ) );
	}

	public int getPosition() {
		return pos;
	}

	public void renderText( final String text ) {
		// Every column is one space wide: with charWidth 8 and pos 5 the text starts at x = 40.
		g.drawString( text, pos*charWidth, charAscent );
		pos += text.length();
	}

	public void skipCharacters( final int charsToSkip ) {
		pos += charsToSkip;
	}

	public void addHoverable( final int leftPos, final int rightPos, final Hoverable hoverable ) {
		throw new UnsupportedOperationException();
	}

	public boolean hasHoverableSupport() {
		return false;
	}

	public void reset() {
		pos = 0;
		g.setFont( baseFont );
	}
}
