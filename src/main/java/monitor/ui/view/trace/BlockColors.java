/*
 * Builds a fixed palette of HSL colors once, at class load, into BLOCK_COLORS for callers to
 * index. The loops vary hue fastest, then saturation, then luminance, so neighbouring indices
 * mostly differ in hue.
 */
package monitor.ui.view.trace;

import java.awt.Color;

import monitor.misc.HSLColor;

/**
 * Predefined list of colors to use 
 * for rendering a block list.
 *
 */
public class BlockColors
{
    private final static float HUE_INCREMENT = 0.08f;
    private final static float HUE_START = 0.0f;
    private final static float HUE_END = 0.88f;
    private final static int HUE_COUNT = 12;
    
    private final static float SAT_INCREMENT = -0.2f;
    private final static float SAT_START = 1.0f;
    private final static float SAT_END = 0.2f;
    private final static int SAT_COUNT = 5;
    
    private final static float LUM_INCREMENT = -0.1f;
    private final static float LUM_START = 0.9f;
    private final static float LUM_END = 0.6f;
    private final static int LUM_COUNT = 3;
    
    /**
     * Product of the three counts, 12 * 5 * 3 = 180, which sizes the array the static block fills.
     */
    public final static int NUM_COLORS = HUE_COUNT * SAT_COUNT * LUM_COUNT;
    
    public final static Color[] BLOCK_COLORS = new Color[NUM_COLORS];
    
    static
    {
        int index = 0;
        float hue, sat, lum;
        
        for (lum = LUM_START; lum >= LUM_END; lum += LUM_INCREMENT)
        {
            for (sat = SAT_START; sat >= SAT_END; sat += SAT_INCREMENT)
            {
                for (hue = HUE_START; hue <= HUE_END; hue += HUE_INCREMENT)
                {
                    // The index advances once per color, so each early run of entries shares
                    // luminance and saturation and steps through the hues.
                    BLOCK_COLORS[index++] = new HSLColor(hue, sat, lum);
                }
            }
        }
    }
    
    private BlockColors()
    {
    }
}
