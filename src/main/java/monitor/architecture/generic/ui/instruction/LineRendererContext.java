package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract LineRenderer rendering context provides an architecture independent
 * mechanism for drawing the components of a line on the InstructionDisplay.
 * 
 */
public abstract class LineRendererContext {
	/**
	 * The map is created lazily on the first call to setParameterValue; until then every parameter
	 * reads as null.
	 */
	private Map<Object, Object> paramMap;

	/**
	 * The InstructionDisplay being rendered to.
	 * 
	 * @return The InstructionDisplay
	 */
	public abstract InstructionDisplay getInstructionDisplay();

	/**
	 * Sets the rendering color.
	 * 
	 * @param color The new rendering color.
	 */
	public abstract void setColor( Color color );

	/**
	 * Sets the rendering font style.
	 * 
	 * @param style The new font style.
	 */
	public abstract void setFontStyle( int style );

	/**
	 * Returns the current rendering position, which is usually measured in character
	 * units or some other discrete unit of measurement.  This method can be used
	 * in conjunction with renderText as renderText is responsible for keeping the
	 * rendering position up to date.
	 * 
	 * @return The current rendering position.
	 */
	public abstract int getPosition();

	/**
	 * Resets the LineRendererContext prior to rendering a new line.
	 */
	public abstract void reset();

	/**
	 * @param paramId
	 * 
	 * @return The value of the parameter with the given id.
	 */
	public Object getParameterValue( final Object paramId ) {
		// A missing key and a key stored with a null value both return null.
		return (paramMap != null) ? paramMap.get( paramId ) : null;
	}

	/**
	 * Sets the value of the parameter with the given id.
	 * 
	 * @param paramId
	 * @param paramValue
	 */
	public void setParameterValue( final Object paramId, final Object paramValue ) {
		if (paramMap == null) {
			paramMap = new HashMap<Object, Object>();
		}
		paramMap.put( paramId, paramValue );
	}

	/**
	 * Renders text at the current position and automatically updates the position.
	 */
	public abstract void renderText( final String text );

	// Note: charsToSkip can be negative to go in reverse.
	public abstract void skipCharacters( int charsToSkip );

	/**
	 * Contexts whose hasHoverableSupport returns false throw UnsupportedOperationException here,
	 * so callers should check support first.
	 */
	public abstract void addHoverable( final int leftPos, final int rightPos, final Hoverable hoverable );

	public abstract boolean hasHoverableSupport();
}
