/*
 * Scrollable view that lists one BreakpointSetPanel for each breakpoint type the debugger reports,
 * followed by a run-until panel. On each onSessionPreStart, the content panel inside the scroll
 * pane is emptied and rebuilt for the new architecture, with the panels stacked vertically at
 * their preferred sizes. Key presses on the view move the viewport by the scroll bars' unit or
 * block increments. A mouse press on the view or on the content takes the focus so that those keys
 * arrive. ContentPanel keeps its own preferred size instead of stretching to the viewport and
 * supplies character-sized increments.
 */
package monitor.ui.view.breakpoint;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.components.ScrollPane;
import monitor.ui.components.Viewport;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class BreakpointView extends JPanel implements SessionListener, KeyListener, MouseListener {
    private JScrollBar horzScrollBar;
    private JScrollBar vertScrollBar;
    private ContentPanel pnlContent;
    /**
     * Package-private; initComponents creates it before the constructor installs the content panel
     * in it.
     */
    JScrollPane scrollPane;

    /**
     * Creates new form BreakpointView
     */
    public BreakpointView() {
        initComponents();
        
        pnlContent = new ContentPanel(getFont());
        // Not opaque, so the viewport background set next shows through it.
        pnlContent.setOpaque(false);
        scrollPane.setViewportView(pnlContent);
        scrollPane.getViewport().setBackground(getBackground());
        
        // Kept so that keyPressed can read their increments.
        horzScrollBar = scrollPane.getHorizontalScrollBar();
        vertScrollBar = scrollPane.getVerticalScrollBar();

        Globals.gArch.addSessionListener(this);
        
        addKeyListener(this);
        addMouseListener(this);
        pnlContent.addMouseListener(this);
    }

    // 
    // SessionListener methods. The breakpoint panels are rebuilt before each session starts.
    //
    public void onSessionPreStart(Architecture arch) {
        // The old panels are dropped before new ones are built for the architecture about to
        // start.
        pnlContent.removeAll();
        // The old GroupLayout still names the removed panels, so it is cleared before revalidating
        // and before initContentPanel installs a fresh one.
        pnlContent.setLayout(null);
        pnlContent.revalidate();
        initContentPanel(arch);
    }
    
    public void onSessionStart(Architecture arch) {
    }
    
    public void onSessionPreEnd(Architecture arch) {
    }
    
    public void onSessionEnd(Architecture arch) {
    }
    
    public void onSessionClear(Architecture arch) {
        // Leaves the existing panels in place and only drops their layout.
        pnlContent.setLayout(null);
        pnlContent.revalidate();
    }

    protected void initContentPanel(Architecture arch) {
        GroupLayout layout = new GroupLayout(pnlContent);
        pnlContent.setLayout(layout);
        
        // Breakpoint panels
        int[] breakpointTypes = arch.getDebugger().getBreakpointTypes();
        // One panel per type, in the order the debugger lists them, which is also their
        // top-to-bottom order.
        BreakpointSetPanel[] breakpointSetPanels = new BreakpointSetPanel[breakpointTypes.length];
        for (int i = 0; i < breakpointTypes.length; i++) {
            int breakpointType = breakpointTypes[i];
            
            // Type 0 gets the InstructionBreakpointSetPanel subclass; every other type gets the
            // base panel.
            if (breakpointType == 0) {
                // Special case: instruction breakpoint set panel is non-standard
                breakpointSetPanels[i] = new InstructionBreakpointSetPanel(breakpointType);
            } else {
                breakpointSetPanels[i] = new BreakpointSetPanel(breakpointType);
            }
            
            String breakpointTypeName = arch.getDebugger().getBreakpointTypeName(breakpointType);
            // Capitalises only the first letter, so a name "watch" becomes "Watch:"; substring(0,
            // 1) needs the name to be non-empty.
            breakpointTypeName = breakpointTypeName.substring(0, 1).toUpperCase() + breakpointTypeName.substring(1);
            breakpointSetPanels[i].setDescription(breakpointTypeName + ":");
        }
        
        // Run until... panel
        RunUntilPanel runUntilPanel = new RunUntilPanel();
        runUntilPanel.setDescription("Run until:");
        
        // horizontal groups
        GroupLayout.ParallelGroup horzGroup = layout.createParallelGroup();
        // Every panel sits at its preferred width in one parallel group, so the content is as wide
        // as the widest panel.
        for (int i = 0; i < breakpointSetPanels.length; i++) {
            horzGroup.add(breakpointSetPanels[i], GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        }
        
        horzGroup.add(runUntilPanel, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        
        layout.setHorizontalGroup(horzGroup);
        
        // vertical group
        GroupLayout.SequentialGroup vertGroup = layout.createSequentialGroup();
        // A related gap follows each breakpoint panel, the last one included, so the run-until
        // panel is spaced like the rest.
        for (int i = 0; i < breakpointSetPanels.length; i++) {
            vertGroup.add(breakpointSetPanels[i], GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
            
            vertGroup.addPreferredGap(LayoutStyle.RELATED);
        }
        
        vertGroup.add(runUntilPanel, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        
        layout.setVerticalGroup(vertGroup);
        pnlContent.revalidate();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Starts from the current view position; keys other than the six handled leave it
        // unchanged, and scrollTo is still called with it.
        Point viewPos = scrollPane.getViewport().getViewPosition();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_PAGE_UP:
                // Page keys use the vertical bar's block increment, and arrow keys use the unit
                // increment on the matching axis; the sign of the direction argument matches the
                // way the view moves.
                viewPos.y -= vertScrollBar.getBlockIncrement(-1);
                break;
            case KeyEvent.VK_PAGE_DOWN:
                viewPos.y += vertScrollBar.getBlockIncrement(1);
                break;
            case KeyEvent.VK_LEFT:
                viewPos.x -= horzScrollBar.getUnitIncrement(-1);
                break;
            case KeyEvent.VK_UP:
                viewPos.y -= vertScrollBar.getUnitIncrement(-1);
                break;
            case KeyEvent.VK_RIGHT:
                viewPos.x += horzScrollBar.getUnitIncrement(1);
                break;
            case KeyEvent.VK_DOWN:
                viewPos.y += vertScrollBar.getUnitIncrement(1);
                break;
        }
        
        ((Viewport) scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
    }
    
    @Override
    public void keyReleased(KeyEvent e) {
    }
    
    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Take the focus so that the arrow keys scroll the scrollpane
        requestFocusInWindow();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Scroll increments come from the font metrics given at construction: one space wide
     * horizontally, one line high vertically, and a whole visible rectangle per block.
     */
    private static class ContentPanel extends JPanel implements Scrollable {
        private int charHeight;
        private int charWidth;
        
        public ContentPanel(Font font) {
            FontMetrics fm = getFontMetrics(font);
            charWidth = fm.charWidth(' ');
            charHeight = fm.getHeight();
        }
        
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle rect, int orientation, int direction) {
            switch (orientation) {
                case SwingConstants.HORIZONTAL:
                    return rect.width;
                case SwingConstants.VERTICAL:
                    return rect.height;
            }
            
            // Reached only for an orientation other than the two SwingConstants values.
            return -1;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Returning false from both tracking methods keeps the panel at its preferred size, so
            // the scroll pane shows scroll bars once the panels outgrow the viewport.
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle rect, int orientation, int direction) {
            switch (orientation) {
                case SwingConstants.HORIZONTAL:
                    return charWidth;
                case SwingConstants.VERTICAL:
                    return charHeight;
            }
            
            return -1;
        }
    }

    private void initComponents() {

        // keyPressed casts this pane's viewport to Viewport, so the pane must keep supplying that
        // subclass.
        scrollPane = new ScrollPane();

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12));

        scrollPane.setFont(new java.awt.Font("Monospaced", 0, 12));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // 440 by 197 is only the preferred size; the scroll pane may shrink to its default minimum
        // and grow without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
        );
    }
}
