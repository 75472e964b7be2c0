package monitor.misc;

import java.awt.Color;

/**
 * A class to handle working in HSL colors for {@link Color} objects.
 */
public class HSLColor extends Color {
	
	/**
	 * Creates an HSLColor.
	 * @param hue			The hue of the color.  This value should be between 0 and 1, inclusive.
	 * @param sat			The saturation of the color.  This value should be between 0 and 1, inclusive.
	 * @param lum			The luminance of the color.  This value should be between 0 and 1, inclusive.
	 */
	public HSLColor(float hue, float sat, float lum) {
		super(convert(hue, sat, lum));
	}
	
	/** Converts the specified HSL values into an integer value to feed into the constructor. */
	public static int convert(float hue, float sat, float lum) {
		float m2;
		if(lum <= 0.5f)
			m2 = lum * (sat + 1.0f);
		else
			m2 = lum + sat - lum * sat;
		
		// Standard HSL to RGB: for lum 0.25 and sat 1, m2 is 0.5 and m1 is 0.
		float m1 = 2.0f * lum - m2;
		// Red and blue sample the hue one third ahead and behind; hueToRGB wraps values outside 0
		// to 1 once.
		float fr = hueToRGB(m1, m2, hue + 1.0f / 3.0f);
		float fg = hueToRGB(m1, m2, hue);
		float fb = hueToRGB(m1, m2, hue - 1.0f / 3.0f);
		
		// Clamping keeps each channel in 0 to 255 even when inputs stray outside 0 to 1.
		int r = Math.min(255, Math.max(0, (int)(fr * 255.0f)));
		int g = Math.min(255, Math.max(0, (int)(fg * 255.0f)));
		int b = Math.min(255, Math.max(0, (int)(fb * 255.0f)));
		
		// Packs as 0xRRGGBB with no alpha bits, so the color is opaque.
		return (r << 16) | (g << 8) | b;
	}
	
    private static float hueToRGB(float m1, float m2, float hue) {
    	float value;
    	
    	// Wrap hue.
    	if(hue < 0.0f)
    		hue += 1.0f;
    	else if(hue > 1.0f)
    		hue -= 1.0f;
    	
    	// The four bands are sixths of the hue circle: rising ramp, plateau at m2, falling ramp
    	// until two thirds, then m1.
    	if(6.0f * hue < 1.0f)
        	value = m1 + (m2 - m1) * hue * 6.0f;
    	else if(2.0f * hue < 1.0f)
        	value = m2;
    	else if(3.0f * hue < 2.0f)
        	value = m1 + (m2 - m1) * (2.0f / 3.0f - hue) * 6.0f;
    	else
        	value = m1;
    	
    	return value;
    }
}
