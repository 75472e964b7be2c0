/*
 * Renders a source line in one color, drawing text runs as they are and turning each tab into a
 * skip to the next multiple of tabSize columns.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.util.StringTokenizer;

/**
 * SourceCodeLineRenderer provides a mechanism that can render a string containing
 * source code, taking care of tabs.
 *
 */
public class SourceCodeLineRenderer
	implements LineRenderer<String>
{
	protected final Color color;
	protected final int tabSize;
	
	public SourceCodeLineRenderer() {
		this( DEFAULT_SOURCE_CODE_COLOR, DEFAULT_TAB_SIZE );
	}

	public SourceCodeLineRenderer( final Color color, final int tabSize ) {
		this.color = color;
		this.tabSize = tabSize;
	}

	public void render( final LineRendererContext context, final String sourceCode ) {
		context.setColor( color );
		final StringTokenizer tokens = new StringTokenizer( sourceCode, "\t", true );
		while (tokens.hasMoreTokens()) {
			final String token = tokens.nextToken();
			if (token.equals( "\t" )) {
				final int curPos = context.getPosition();
				// With tabSize 4 and position 6 this skips 4 - 2 = 2 columns to 8; at position 8 a
				// tab skips a full 4.
				context.skipCharacters( tabSize - (curPos % tabSize) );
			}
			else {
				context.renderText( token );
			}
		}
	}

	public static final Color DEFAULT_SOURCE_CODE_COLOR = new Color( 128, 64, 64 );
	public static final int DEFAULT_TAB_SIZE = 4;
}
