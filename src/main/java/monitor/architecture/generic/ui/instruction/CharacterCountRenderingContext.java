package monitor.architecture.generic.ui.instruction;

import java.awt.Color;

/**
 * A LineRendererContext that provides support for positional renderers
 * which do not support hoverables. It does not actually render anything, and can
 * be used to discover the number of characters that would be rendered by a given
 * LineRenderer.
 *
 */
public class CharacterCountRenderingContext
	extends LineRendererContext
{
	/**
	 * The position counts characters only, so it can be used to measure how wide a rendered line
	 * would be.
	 */
	protected int pos = 0;

	public InstructionDisplay getInstructionDisplay() {
		// Renderers that call this method through this context receive null, so they must handle a
		// null display.
		return null;
	}

	public void setColor( final Color color ) {
	}

	public void setFontStyle( final int style ) {
	}

	public int getPosition() {
		return pos;
	}

	public void renderText( final String text ) {
		// This advances the position exactly as BasicLineRendererContext does, which keeps the
		// counts consistent with what actually gets drawn.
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
	}
}
