/*
 * Renders a label line as the label in this renderer's color followed by a black colon, which
 * advances the context position by the label length plus one.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;

/**
 * LabelLineRenderer is a generic label renderer suitable for most (all?)
 * architectures.
 *
 */
public class LabelLineRenderer
	implements LineRenderer<String>
{
	protected final Color color;

	public LabelLineRenderer() {
		this( DEFAULT_LABEL_COLOR );
	}

	public LabelLineRenderer( final Color color ) {
		this.color = color;
	}

	public void render( final LineRendererContext context, final String label ) {
		context.setColor( color );
		context.renderText( label );
		context.setColor( Color.BLACK );
		context.renderText( ":" );
	}

	public static final Color DEFAULT_LABEL_COLOR = new Color( 65, 0, 130 );
}
