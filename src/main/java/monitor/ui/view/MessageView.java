package monitor.ui.view;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import monitor.Logger;

/**
 * Scrollable view of messages.
 */
public class MessageView extends JPanel implements KeyListener {

    /*
     * Scroll bar for scrollPane.
     */
    private javax.swing.JScrollBar vertScrollBar;

    /*
     * Document for txtMessages.
     */
    private Document docMessages;

    javax.swing.JMenuItem mnuClear;
    javax.swing.JMenuItem mnuCopy;
    javax.swing.JMenuItem mnuCopyAll;
    javax.swing.JSeparator mnuSep;
    javax.swing.JPopupMenu popupMenu;
    javax.swing.JScrollPane scrollPane;
    monitor.ui.components.TextPane txtMessages;

    /**
     * Basic constructor.
     */
    public MessageView() {

        // Build default components.
        initComponents();
        // Cached once, so the scroll pane's scroll bar and the text pane's document must not be
        // replaced after construction.
        vertScrollBar = scrollPane.getVerticalScrollBar();
        docMessages = txtMessages.getDocument();
        txtMessages.addKeyListener(this);

        // Set scrollPane background to same color as the message pane.
        scrollPane.getViewport().setBackground(txtMessages.getBackground());

    }

    /**
     * KeyListener implementation.
     * @param e The keyboard event.
     */
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();
        if (src == txtMessages) {
            switch (e.getKeyCode()) {

                // Scroll up.
                case KeyEvent.VK_PAGE_UP: {
                    // A negative block increment pages up; the helper clamps the result so it
                    // never scrolls past the top.
                    scrollViewport(0,-txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(),1,0));
                    // Consuming the key stops the text pane from moving its caret as well, so
                    // arrow and page keys only scroll the view.
                    e.consume();
                    break;
                }

                // Scroll down.
                case KeyEvent.VK_PAGE_DOWN: {
                    scrollViewport(0,txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(),1,0));
                    e.consume();
                    break;
                }

                // Scroll left.
                case KeyEvent.VK_LEFT: {
                    // Orientation 0 asks for the horizontal increment and 1 for the vertical.
                    scrollViewport(-txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),0,0),0);
                    e.consume();
                    break;
                }

                // Scroll up.
                case KeyEvent.VK_UP: {
                    scrollViewport(0,-txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),1,0));
                    e.consume();
                    break;
                }

                // Scroll right.
                case KeyEvent.VK_RIGHT: {
                    scrollViewport(txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),0,0),0);
                    e.consume();
                    break;
                }

                // Scroll down.
                case KeyEvent.VK_DOWN: {
                    scrollViewport(0,txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),1,0));
                    e.consume();
                    break;
                }

            }
        }
    }

    /**
     * Scrolls to bottom.
     */
    public void scrollToBottom() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JViewport viewport = scrollPane.getViewport();
                // Deferred so the view height reflects text inserted in the same event.
                scrollViewport(0,viewport.getView().getHeight()-viewport.getHeight());
            }
        });

    }

    /**
     * Scrolls the viewport by the given amount.
     * @param amountX amountX Horizontal amount to scroll by.
     * @param amountY amountY Vertical amount to scroll by.
     */
    private void scrollViewport(int amountX, int amountY) {
        JViewport viewport = scrollPane.getViewport();
        Point viewPos = viewport.getViewPosition();
        // A view 500 high in a 200 high viewport gives a maximum of 300, the true end; a view
        // smaller than its viewport gives 0.
        int maxHorzValue = Math.max(0, viewport.getView().getWidth() - viewport.getWidth());
        int maxVertValue = Math.max(0, viewport.getView().getHeight() - viewport.getHeight());
        viewPos.x = Math.max(0,Math.min(maxHorzValue,viewPos.x + amountX));
        viewPos.y = Math.max(0,Math.min(maxVertValue,viewPos.y + amountY));
        viewport.setViewPosition(viewPos);
    }

    /**
     * KeyListener implementation.
     * @param e The keyboard event.
     */
    public void keyReleased(KeyEvent e) {

    }

    /**
     * KeyListener implementation.
     * @param e The keyboard event.
     */
    public void keyTyped(KeyEvent e) {

    }

    /**
     * Adds a message to the end of the message view stream.
     * @param msg The message to add.
     */
    public void addMessage(String msg) {
        addMessage(msg,getForeground());
    }

    /**
     * Adds a message to the end of the message view stream.
     * @param msg The message to add.
     * @param cl The color to use as the foreground color.
     */
    public void addMessage(final String msg, final java.awt.Color cl) {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                // Check whether the view is scrolled to the bottom.
                boolean vertAtMax = vertScrollBar.getValue()+vertScrollBar.getVisibleAmount() == vertScrollBar.getMaximum();

                // Insert string.
                try {
                    SimpleAttributeSet attrs = new SimpleAttributeSet();
                    StyleConstants.setForeground(attrs,cl);
                    // Always appends at the end of the document, with one newline per message.
                    docMessages.insertString(docMessages.getLength(),msg+"\n",attrs);
                } catch (BadLocationException e) {
                    // A failed insert is logged and dropped, and the scroll check still runs.
                    Logger.error("ERROR: BadLocationException in MessageView. (" + e + ")");
                }

                // Scroll to bottom if it was there before.
                if (vertAtMax) {
                    // The forced layout passes make the view and scroll bar sizes include the new
                    // line before scrolling to the bottom.
                    txtMessages.invalidate();
                    txtMessages.validate();
                    txtMessages.doLayout();
                    vertScrollBar.invalidate();
                    vertScrollBar.validate();
                    vertScrollBar.doLayout();
                    invalidate();
                    validate();
                    doLayout();
                    scrollToBottom();
                }

            }

        });

    }

    /**
     * Thread to scroll message view to bottom.
     */
    private class ScrollToBottom implements Runnable {

        /*
         * Vertical scroll bar from scroll pane.
         */
        private JScrollBar vertScrollBar;

        /**
         * Basic constructor.
         */
        public ScrollToBottom(JScrollBar vertScrollBar) {
            this.vertScrollBar = vertScrollBar;
        }

        /**
         * Scrolls messaging component to bottom.
         */
        public void run() {
            // Integer.MAX_VALUE is clamped by scrollViewport to the maximum view position.
            scrollViewport(0,Integer.MAX_VALUE);
        }
    }

    private void initComponents() {
        popupMenu = new javax.swing.JPopupMenu();
        mnuCopy = new javax.swing.JMenuItem();
        mnuCopyAll = new javax.swing.JMenuItem();
        mnuSep = new javax.swing.JSeparator();
        mnuClear = new javax.swing.JMenuItem();
        scrollPane = new javax.swing.JScrollPane();
        txtMessages = new monitor.ui.components.TextPane();

        mnuCopy.setMnemonic('C');
        mnuCopy.setText("Copy selection");
        mnuCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuCopyActionPerformed(evt);
            }
        });
        popupMenu.add(mnuCopy);

        mnuCopyAll.setMnemonic('a');
        mnuCopyAll.setText("Copy all");
        mnuCopyAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuCopyAllActionPerformed(evt);
            }
        });
        popupMenu.add(mnuCopyAll);

        popupMenu.add(mnuSep);

        mnuClear.setMnemonic('l');
        mnuClear.setText("Clear");
        mnuClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuClearActionPerformed(evt);
            }
        });
        popupMenu.add(mnuClear);

        setBackground(new java.awt.Color(255, 255, 255));
        scrollPane.setComponentPopupMenu(popupMenu);

        txtMessages.setComponentPopupMenu(popupMenu);
        txtMessages.setEditable(false);
        txtMessages.setFont(new java.awt.Font("Monospaced", 0, 12));
        scrollPane.setViewportView(txtMessages);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
        );
    }

    private void mnuCopyActionPerformed(ActionEvent evt) {
        txtMessages.copy();
    }

    private void mnuClearActionPerformed(ActionEvent evt) {
        // Clears the whole document, so every earlier message is removed.
        txtMessages.setText("");
    }

    private void mnuCopyAllActionPerformed(ActionEvent evt) {

        // Copy all, then restore the previous selection.
        int selStart = txtMessages.getSelectionStart();
        int selEnd = txtMessages.getSelectionEnd();
        txtMessages.selectAll();
        txtMessages.copy();
        // Puts back the selection the user had before the copy, or the caret position if there was
        // no selection.
        txtMessages.select(selStart,selEnd);

    }

}
