package monitor.ui.docking;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import monitor.ui.components.PaintableButton;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Custom title bar for dockable window.
 */
public class TitleBar extends JPanel {

    /* Title displayed in the center of this bar. */
    private JLabel lblTitle;

    /* Minimize dockable window button. */
    private MinimizeButton btnMinimize;

    /* Close dockable window button. */
    private CloseButton btnClose;

    /**
     * Basic constructor. Sets a blank title.
     */
    public TitleBar() {
        // A single space rather than an empty string keeps the label at full text height before a
        // title is set.
        this(" ");
    }

    /**
     * Basic initializing constructor.
     *
     * @param title The initial title.
     */
    public TitleBar(String title) {
        initComponents();

        // Set background to the active caption color always.
        setBackground(UIManager.getColor("activeCaption"));

        // Title label.
        lblTitle = new JLabel();
        // Label colors and font come from the look and feel, so they follow the platform's active
        // caption style.
        lblTitle.setForeground(UIManager.getColor("activeCaptionText"));
        lblTitle.setFont(UIManager.getFont("InternalFrame.titleFont"));
        lblTitle.setText(title);

        // Minimize button.
        btnMinimize = new MinimizeButton();

        // Close button.
        btnClose = new CloseButton();

        // Calculate an odd number whose value is slightly larger than the title font height (odd for centered painting).
        int height = lblTitle.getFontMetrics(lblTitle.getFont()).getHeight() | 0x01;

        // Both buttons are fixed squares of the computed height, so the title label is the only
        // element that stretches horizontally.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .add(lblTitle, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnMinimize, height, height, height)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnClose, height, height, height)
                .addContainerGap());
        // The label and buttons share one fixed row height, with container gaps above and below.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup()
                .add(lblTitle, height, height, height)
                .add(btnMinimize, height, height, height)
                .add(btnClose, height, height, height))
                .addContainerGap());
    }

    /**
     * Sets the title of the dockable bar.
     *
     * @param title The title.
     */
    public void setTitle(String title) {
        lblTitle.setText(title);
    }

    /**
     * Gets the current title from the title bar.
     * @return The current title.
     */
    public String getTitle() {
        return lblTitle.getText();
    }

    /**
     * Gets the minimize button.
     * @return The minimize button.
     */
    public PaintableButton getMinimizeButton() {
        return btnMinimize;
    }

    /**
     * Gets the close button.
     * @return The close button.
     */
    public PaintableButton getCloseButton() {
        return btnClose;
    }

    /**
     * Toggles minimize button draw state.
     * @param minimized Whether the minimize button should reflect that its respective dockable window is minimized.
     */
    public void setMinimized(boolean minimized) {
        // The button shows its minimize graphic only when the window is not minimized, and shows
        // the restore graphic when it is.
        btnMinimize.setDrawMinimize(!minimized);
    }

    /**
     * Toggles visibility of minimize button.
     * @param showMinimize Whether to show minimize button.
     */
    public void setMinimizeVisible(boolean showMinimize) {
        btnMinimize.setVisible(showMinimize);
    }

    /**
     * Button to close the dockable window.
     */
    private static class CloseButton extends PaintableButton {

        /* Spacing between button edge and painted button graphic. */
        private static final int OFFSET = 2;

        /**
         * Basic constructor.
         */
        public CloseButton() {

        }

        /**
         * Paints the button.
         * @param g The Graphics object into which we paint.
         */
        @Override
        public void paint(Graphics g) {
            // The button background is painted first, and the cross is drawn on top.
            super.paint(g);

            // Translate graphics origin to the interior rectangle left-upper corner.
            Rectangle interiorRect = getInteriorRectangle();
            // Drawing coordinates below are relative to the interior rectangle, and the
            // translation stays in effect for the rest of this paint call.
            g.translate(interiorRect.x, interiorRect.y);

            // Draw X between full rectangle.
            int x1 = OFFSET;
            // The minus 1 turns a width into the last pixel index, so with a width of 11 the cross
            // runs from 2 to 8.
            int x2 = interiorRect.width - OFFSET - 1;
            int y1 = OFFSET;
            int y2 = interiorRect.height - OFFSET - 1;
            g.setColor(UIManager.getColor("activeCaptionText"));
            g.drawLine(x1,y1,x2,y2);
            g.drawLine(x2,y1,x1,y2);
        }
    }

    /**
     * Minimize button to toggle the minimized state of the dockable window.
     */
    private static class MinimizeButton extends PaintableButton {

        /* Button draw state. */
        private boolean drawMinimize = true;

        /* Spacing between button edge and painted button graphic. */
        private static final int OFFSET = 2;

        /**
         * Basic constructor.
         */
        public MinimizeButton() {

        }

        /**
         * Paints the button.
         * @param g The Graphics object into which we paint.
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);

            // Translate graphics origin to the interior rectangle left-upper corner.
            Rectangle interiorRect = getInteriorRectangle();
            g.translate(interiorRect.x, interiorRect.y);

            // Set color.
            g.setColor(UIManager.getColor("activeCaptionText"));

            // Draw appropriate graphic.
            if (drawMinimize) {

                // Draw double-thick line at button base.
                int x1 = OFFSET;
                // With a width of 11 the bar spans x from 2 to 8; the two lines at y and y-1 make
                // it two pixels thick.
                int x2 = interiorRect.width - OFFSET - 1;
                int y = interiorRect.height - OFFSET - 1;
                g.drawLine(x1, y, x2, y);
                g.drawLine(x1, y-1, x2, y-1);

            } else {

                // Draw hollow box with a double-thick upper edge.
                int x1 = OFFSET;
                int x2 = interiorRect.width - OFFSET - 1;
                int y1 = OFFSET;
                int y2 = interiorRect.height - OFFSET - 1;
                // drawRect takes a width and height, so x2-x1 sets the right edge exactly at x2.
                g.drawRect(x1,y1, x2-x1,y2-y1);
                // A second line just below the top edge doubles its thickness, like a window title
                // band.
                g.drawLine(x1,y1+1,x2,y1+1);

            }
        }

        /**
         * Sets whether the button will draw a minimize or maximize image.
         * @param drawMinimize Whether to draw a minimize style image. False to draw a maximize style image.
         */
        public void setDrawMinimize(boolean drawMinimize) {

            // A repaint is requested only when the state changes, so repeated calls with the same
            // value cost nothing.
            if (drawMinimize != this.drawMinimize) {
                this.drawMinimize = drawMinimize;
                repaint();
            }
        }

    }

    private void initComponents() {
        setLayout(null);
    }

}
