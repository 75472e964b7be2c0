package monitor.architecture.generic.ui.instruction;

/**
 * A LineRenderer renders one line of a given kind (label, source code,
 * instruction) to a LineRendererContext.
 *
 */
public interface LineRenderer<T> {
	/**
	 * For instruction lines value may be null, so implementations must handle it.
	 */
	public void render( final LineRendererContext context, final T value );
}
