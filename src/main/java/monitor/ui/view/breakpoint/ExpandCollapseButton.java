/*
 * Paints a minus sign over the normal button face and adds a vertical bar, making a plus, when
 * drawExpand is true. BreakpointSetPanel sets it to plus while its table is hidden.
 */
package monitor.ui.view.breakpoint;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.UIManager;

import monitor.ui.components.PaintableButton;

public class ExpandCollapseButton extends PaintableButton {
    private boolean drawExpand = false;
    private static final int OFFSET = 2;

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        
        Rectangle interiorRect = getInteriorRectangle();
        // Coordinates below are relative to the interior rectangle, and OFFSET keeps the strokes
        // two pixels in from each edge.
        g.translate(interiorRect.x, interiorRect.y);
        
        int x1 = OFFSET;
        // Example: an interior 13 pixels wide gives x1 = 2, x2 = 10 and xMid = 6, so the bar is
        // exactly centred; an even width leaves it half a pixel off.
        int xMid = interiorRect.width / 2;
        int x2 = interiorRect.width - OFFSET - 1;
        int y1 = OFFSET;
        int yMid = interiorRect.height / 2;
        int y2 = interiorRect.height - OFFSET - 1;

        g.setColor(UIManager.getColor("activeCaptionText"));
        g.drawLine(x1, yMid, x2, yMid);

        if (drawExpand) {
            g.drawLine(xMid, y1, xMid, y2);
        }
    }
    
    public void setDrawExpand(boolean drawExpand) {
        // Repaints only when the state actually changes.
        if (drawExpand != this.drawExpand) {
            this.drawExpand = drawExpand;
            repaint();
        }
    }
}
