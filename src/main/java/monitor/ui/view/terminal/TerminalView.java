package monitor.ui.view.terminal;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.event.SessionListener;

public class TerminalView extends javax.swing.JPanel implements TerminalListener, SessionListener, KeyListener,
        FocusListener {

    protected TerminalDocument doc;  // The document modeling the terminal screen buffer text.
    protected Caret caret;  // The caret indicating the cursor position on the terminal.
    // Information about each line on the terminal screen.
    protected Vector<LineInfo> lineInfo;
    // The position of the cursor on the terminal's virtual screen.
    // Note: these values start with 0.
    // Note: cursorRow also acts as an index into 'lineInfo'.
    protected int cursorRow, cursorCol;
    // Saved position of the cursor, e.g. from an escape seq.
    protected int savedCursorRow, savedCursorCol;
    // If the caller want's us to echo input?
    protected boolean echoInput;
    // True if the user is allowed to enter input into the terminal.
    protected boolean allowInput;

    protected static class TerminalCaret extends BasicTextUI.BasicCaret {

        /**
         * Mouse clicks must not move the caret, because the caret is kept at cursorRow and
         * cursorCol, which only terminal characters and commands change.
         */
        protected void positionCaret(MouseEvent e) {
            // We overwrite this function to ignore mouse events on the caret.
        }

    }

    /**
     * Escape sequences for special keys. The key is the key code of the KeyEvent.
     */
    protected static final HashMap<Integer, String> KEY_ESCAPE_SEQS = new HashMap<Integer, String>();
    static {
        // Character 27 is ESC; these are the standard ANSI cursor key sequences.
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_UP, ( (char) 27) + "[A");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_DOWN, ( (char) 27) + "[B");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_RIGHT, ( (char) 27) + "[C");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_LEFT, ( (char) 27) + "[D");
    }

    /** Creates new form TerminalView */
    public TerminalView() {
        initComponents();
        this.scrollPane.getViewport().setBackground(this.getBackground());
        this.terminalText.setLineWrap(true);
        this.mnuOpt_LineWrap.setSelected(true);
        this.echoInput = false;
        this.mnuOpt_EchoInput.setSelected(false);
        this.caret = new TerminalCaret();
        // The blink rate is copied from the default caret before that caret is replaced.
        this.caret.setBlinkRate(this.terminalText.getCaret().getBlinkRate());
        this.doc = new TerminalDocument();
        this.terminalText.setDocument(this.doc);
        this.terminalText.setCaret(this.caret);
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.lineInfo = new Vector<LineInfo>();
        // lineInfo always holds at least one row, and cursorRow indexes into it.
        this.lineInfo.add(new LineInfo(0));
        this.terminalText.addKeyListener(this);
        addFocusListener(this);
        Globals.gArch.addSessionListener(this);
        // Input stays off until a session starts with a terminal.
        this.allowInput = false;
    }

    /**
     * Implementation of the FocusListener.
     * @param e
     */
    public void focusGained(FocusEvent e) {
        // Focus is forwarded to the text pane because the key listener is registered there.
        this.terminalText.requestFocusInWindow();
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Implementation for SessionListener.
     * @param arch
     */
    public void onSessionPreStart(Architecture arch) {
        // The screen is cleared before the session starts so output from a previous session does
        // not remain.
        clear();
    }

    /**
     * Implementation for SessionListener.
     * @param arch 
     */
    public void onSessionStart(Architecture arch) {
        Terminal terminal = arch.getDebugger().getTerminal();
        if (terminal != null) {
            // The view receives output and accepts input only when the debugger provides a
            // terminal.
            terminal.addTerminalListener(this);
            this.allowInput = true;
        }
    }

    /**
     * Implementation for SessionListener.
     * @param arch 
     */
    public void onSessionPreEnd(Architecture arch) {
    }

    /**
     * Implementation for SessionListener.
     * @param arch 
     */
    public void onSessionEnd(Architecture arch) {
        Terminal terminal = arch.getDebugger().getTerminal();
        if (terminal != null) {
            terminal.removeTerminalListener(this);
            this.allowInput = false;
        }
    }

    /**
     * Implementation for SessionListener.
     * @param arch 
     */
    public void onSessionClear(Architecture arch) {
        clear();
    }

    /**
     * Implemenets TerminalListener.
     * The character ch is shown at the cursor position and the cursor is incremented. The line
     * only becomes longer if the character has been written into an EMPTY field. Otherwise, the
     * character is just replaced.
     * Special characters such as \b and \n are treated accordingly.
     * 
     * Note: This implementation allows for more than 80 or even 160 columns!
     * 
     * @param terminal
     * @param ch
     */
    public void onTerminalChar(Terminal terminal, char ch) {
        // Move caret to current position.
        moveCaretTo(this.cursorRow, this.cursorCol);
        // The moveCaretTo call above creates missing rows and pads the line up to the cursor
        // column, so the document offsets used below exist.
        if(ch == '\b') {
            // Note: char '\b' is equivalent with a backspace key.
            if(this.cursorCol > 0) {
                // moveCaretTo updates cursorCol, so from here on cursorCol is the column of the
                // character being removed.
                moveCaretTo(this.cursorRow, this.cursorCol - 1);
                LineInfo li = this.lineInfo.get(this.cursorRow);
                li.changeLength(-1);
                // Only a character inside the written text reduces realLength; removing padding
                // leaves it unchanged.
                if(this.cursorCol < li.getRealLength()) {
                    li.changeRealLength(-1);
                }
                updateLinesBeginPos(this.cursorRow);
                try {
                    this.doc.remove(li.getBeginPos() + this.cursorCol, 1);
                }
                catch(BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - backspace character (" + e + ")");
                }
            }
            else if(this.cursorRow > 0) {
                // We need to remove the newline character at the end of the previous line.
                LineInfo liAbove = this.lineInfo.get(this.cursorRow -1);
                LineInfo li = this.lineInfo.get(this.cursorRow);
                try {
                    // The newline sits just before the current row's start. The row above must be
                    // trimmed before its length grows by the merged text, because the trim loop
                    // removes characters from the end of the row above's old content.
                    doc.remove(li.getBeginPos() - 1, 1);
                    this.lineInfo.removeElementAt(this.cursorRow);
                    // Remove excess characters at the end of 'liAbove' (they should be whitespaces).
                    while(liAbove.getLength() > liAbove.getRealLength()) {
                        doc.remove(liAbove.getBeginPos() + liAbove.getLength() - 1, 1);
                        liAbove.changeLength(-1);
                    }
                    moveCaretTo(this.cursorRow - 1, liAbove.getLength());
                    liAbove.changeLength(li.getLength());
                    liAbove.changeRealLength(li.getRealLength());
                    // cursorRow already points at the row above here, since moveCaretTo changed
                    // it.
                    updateLinesBeginPos(this.cursorRow);
                }
                catch(BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - backspace newline (" + e + ")");
                }
            }
        }
        else if(ch == 127) {
            // Note: char 127 is equivalent with a delete key.
            LineInfo li = this.lineInfo.get(this.cursorRow);
            // At or beyond realLength only padding or nothing lies under the cursor, so delete
            // joins the next row instead. On the last row it does nothing.
            if(this.cursorCol < li.getRealLength()) {
                // Remove the character at the cursor position.
                try {
                    doc.remove(li.getBeginPos() + this.cursorCol, 1);
                    li.changeLength(-1);
                    li.changeRealLength(-1);
                    updateLinesBeginPos(this.cursorRow);
                }
                catch(BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + e + ")");
                }
            }
            else if(this.cursorRow < this.lineInfo.size() - 1) {
                // We need to remove the newline character at the end of the current line.
                LineInfo liBelow = this.lineInfo.get(this.cursorRow +1);
                try {
                    // Remove excess characters at the end of 'li' (they should be whitespaces).
                    li.setRealLength(this.cursorCol);
                    while(li.getLength() > li.getRealLength()) {
                        doc.remove(li.getBeginPos() + li.getLength() - 1, 1);
                        li.changeLength(-1);
                    }
                    doc.remove(liBelow.getBeginPos() - 1, 1);
                    this.lineInfo.removeElementAt(this.cursorRow + 1);
                    li.changeLength(liBelow.getLength());
                    li.changeRealLength(liBelow.getRealLength());
                    updateLinesBeginPos(this.cursorRow);
                }
                catch(BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + e + ")");
                }
            }
        }
        else if(ch == '\n') {
            // Simply move caret to next row.
            moveCaretTo(this.cursorRow + 1, 0);
        }
        else if(ch == '\r') {
            // Do nothing.
        }
        else {
            try {
                int curPos = this.lineInfo.get(this.cursorRow).getBeginPos() + this.cursorCol;
                char chPrev = this.doc.replaceCharAt(curPos, ch);
                // The caret is placed directly rather than through moveCaretTo, so no padding or
                // row creation happens for the column after the written character.
                this.caret.setDot(curPos + 1);
                this.terminalText.repaint();
                // A returned '\0' is taken to mean the position held no character yet, so the line
                // grows. Any other previous character is overwritten in place and both lengths
                // stay the same.
                if(chPrev == '\0') {
                    // We are replacing an empty character. This means the line becomes longer.
                    LineInfo curLi = this.lineInfo.get(this.cursorRow);
                    curLi.changeLength(1);
                    // Writing into padding makes everything up to the cursor count as written
                    // text. For example, realLength 3 and a write at column 7 give realLength 8.
                    curLi.setRealLength(Math.max(curLi.getRealLength() + 1, this.cursorCol + 1));
                    updateLinesBeginPos(this.cursorRow);
                }
                // Increment cursor-position
                this.cursorCol++;
            }
            catch(BadLocationException e) {
                Logger.error("ERROR: onTerminalChar - character replacement (" + e + ")");
            }
        }
    }

    /**
     * Implemenets TerminalListener.
     * Executes the commands parsed from the incoming terminal text.
     * @param terminal
     * @param cmd
     */
    public void onTerminalCommand(Terminal terminal, Command cmd) {
        String[] params = cmd.getParams();
        try {
            switch(cmd.getType()) {
                case ENABLE_LINE_WRAP:
                    this.terminalText.setLineWrap(true);
                    break;
                case DISABLE_LINE_WRAP:
                    this.terminalText.setLineWrap(false);
                    break;
                case ERASE_SCREEN:
                    // The screen returns to a single empty row at offset 0, the same state the
                    // constructor and clear() set up.
                    this.doc.remove(0, this.doc.getLength());
                    caret.setDot(0);
                    this.lineInfo.clear();
                    this.lineInfo.add(new LineInfo(0));
                    this.cursorRow = 0;
                    this.cursorCol = 0;
                    break;
                case CURSOR_UP:
                {
                    if(this.cursorRow > 0) {
                        int delta = 1;
                        if(params.length > 0 && params[0].length() > 0) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            }
                            catch(NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Up command.");
                                // This break leaves the switch, so an unparsable count moves
                                // nothing.
                                break;
                            }
                        }
                        // A delta larger than the current row is clamped to row 0 by moveCaretTo.
                        // The guard only skips the command on the top row.
                        moveCaretTo(this.cursorRow - delta, this.cursorCol);
                    }
                    break;
                }
                case CURSOR_DOWN:
                {
                    int delta = 1;
                    if(params.length > 0 && params[0].length() > 0) {
                        try {
                            delta = Integer.parseInt(params[0]);
                        }
                        catch(NumberFormatException e) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Down command.");
                            break;
                        }
                    }
                    // Moving below the last row appends new empty rows.
                    moveCaretTo(this.cursorRow + delta, this.cursorCol);
                    break;
                }
                case CURSOR_LEFT:
                {
                    if(this.cursorCol > 0) {
                        int delta = 1;
                        if(params.length > 0 && params[0].length() > 0) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            }
                            catch(NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Left command.");
                                break;
                            }
                        }
                        moveCaretTo(this.cursorRow, this.cursorCol - delta);
                    }
                    break;
                }
                case CURSOR_RIGHT:
                {
                    int delta = 1;
                    if(params.length > 0 && params[0].length() > 0) {
                        try {
                            delta = Integer.parseInt(params[0]);
                        }
                        catch(NumberFormatException e) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Right command.");
                            break;
                        }
                    }
                    moveCaretTo(this.cursorRow, this.cursorCol + delta);
                    break;
                }
                case CURSOR_POSITION:
                    try {
                        int row = Integer.parseInt(cmd.getParam(0));
                        int col = Integer.parseInt(cmd.getParam(1));
                        // Both parameters go to moveCaretTo unchanged, so they are taken as
                        // 0-based.
                        moveCaretTo(row, col);
                    }
                    catch(NumberFormatException e) {
                        Logger.error("ERROR: Terminal: received invalid Cursor Position command.");
                        break;
                    }
                    break;
                case CURSOR_HOME:
                {
                    int row = 0;
                    int col = 0;
                    // If any parameter is present, both row and column are parsed.
                    if(cmd.getParams().length > 0) {
                        try {
                            row = Integer.parseInt(cmd.getParam(0));
                            col = Integer.parseInt(cmd.getParam(1));
                        }
                        catch(NumberFormatException e) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Home command.");
                            break;
                        }
                    }
                    moveCaretTo(row, col);
                    break;
                }
                case SAVE_CURSOR_POS:
                    this.savedCursorRow = this.cursorRow;
                    // Only one position is saved, and a second save overwrites it. clear() does
                    // not reset it.
                    this.savedCursorCol = this.cursorCol;
                    break;
                case UNSAVE_CURSOR_POS:
                    moveCaretTo(this.savedCursorRow, this.savedCursorCol);
                    break;
                case ERASE_TO_LINE_END:
                {
                    LineInfo li = this.lineInfo.get(this.cursorRow);
                    // Everything from the cursor to the end of the line is cut, and realLength is
                    // capped so it never exceeds the new length.
                    int len = li.getLength() - cursorCol;
                    this.doc.replace(li.getBeginPos() + this.cursorCol,
                            len, "", null);
                    li.setLength(this.cursorCol);
                    li.setRealLength(Math.min(li.getRealLength(), this.cursorCol));
                    updateLinesBeginPos(this.cursorRow);
                    break;
                }
                case ERASE_TO_LINE_START:
                {
                    LineInfo li = this.lineInfo.get(this.cursorRow);

                    StringBuilder strSpaces = new StringBuilder(this.cursorCol);
                    for(int i = 0; i < this.cursorCol; i++) strSpaces.append(' ');
                    // The line keeps its length, so no begin positions change; realLength is left
                    // as it was.
                    this.doc.replace(li.getBeginPos(), this.cursorCol, strSpaces.toString(), null);
                    break;
                }
                case ERASE_LINE:
                {
                    LineInfo li = this.lineInfo.get(this.cursorRow);

                    StringBuilder strSpaces = new StringBuilder(this.cursorCol);
                    for(int i = 0; i < this.cursorCol; i++) strSpaces.append(' ');
                    // The line is rebuilt as cursorCol spaces, so the cursor column still exists
                    // after the erase. For example, a cursor at column 4 leaves four spaces and
                    // realLength 0.
                    this.doc.replace(li.getBeginPos(), li.getLength(), strSpaces.toString(), null);
                    li.setLength(this.cursorCol);
                    li.setRealLength(0);
                    updateLinesBeginPos(this.cursorRow);
                    moveCaretTo(this.cursorRow, this.cursorCol);
                    break;
                }
                case ERASE_TO_SCREEN_BOTTOM:
                {
                    LineInfo li = this.lineInfo.get(this.cursorRow);

                    StringBuilder strSpaces = new StringBuilder(this.cursorCol);
                    for(int i = 0; i < this.cursorCol; i++) strSpaces.append(' ');
                    // Everything from the start of the current row to the end of the document is
                    // replaced. That is why the following LineInfo entries are dropped and no
                    // begin positions need updating.
                    this.doc.replace(li.getBeginPos(), this.doc.getLength() - li.getBeginPos(),
                            strSpaces.toString(), null);
                    li.setLength(this.cursorCol);
                    li.setRealLength(0);
                    // Remove all lines following the current.
                    while(this.lineInfo.size() > this.cursorRow + 1) this.lineInfo.remove(this.cursorRow + 1);
                    moveCaretTo(this.cursorRow, this.cursorCol);
                    break;
                }
                case ERASE_TO_SCREEN_TOP:
                {
                    LineInfo li = this.lineInfo.get(this.cursorRow);

                    StringBuilder strReplace = new StringBuilder(this.cursorRow + this.cursorCol);
                    for(int r = 0; r < this.cursorRow; r++) {
                        strReplace.append('\n');
                        this.lineInfo.get(r).setLength(0);
                    }
                    for(int i = 0; i < this.cursorCol; i++) strReplace.append(' ');
                    // Earlier rows become empty rows joined by newlines. For example, row 2,
                    // column 3 turns the range into two newlines plus three spaces, so row 2
                    // starts at offset 2.
                    this.doc.replace(0, li.getBeginPos() + li.getLength(), strReplace.toString(), null);
                    li.setLength(this.cursorCol);
                    li.setRealLength(0);
                    // Row 0 always starts at 0, so recomputing from there gives every row a
                    // correct start.
                    updateLinesBeginPos(0); // TODO: we don't need to update all of the remaining.
                    moveCaretTo(this.cursorRow, this.cursorCol);
                    break;
                }
                case QUERY_CURSOR_POSITION:
                    StringBuilder strResponse = new StringBuilder();
                    strResponse.append(((char) 27));
                    strResponse.append('[');
                    // Row and column are sent as the 0-based values held here. For example, row 2,
                    // column 5 produces ESC[2;5R.
                    strResponse.append(this.cursorRow);
                    strResponse.append(';');
                    strResponse.append(this.cursorCol);
                    strResponse.append('R');
                    terminal.sendText(strResponse.toString());
                    break;
                default:
                    break;
            }
        }
        catch(BadLocationException e) {
            Logger.error("ERROR: onTerminalCommand - BadLocationException (" + e + ")");
        }
    }

    /**
     * Implementation of KeyListener.
     * Sends escape sequences for special keys and consumes editing and navigation keys.
     * @param e
     */
    public void keyPressed(KeyEvent e) {
        if(!this.allowInput) {
            e.consume();
            return;
        }
        int keyCode = e.getKeyCode();
        // For normal characters we receive a keyTyped event; but for special
        // keys we need to send an escape sequence.
        String escapeSeq = KEY_ESCAPE_SEQS.get(keyCode);
        if(escapeSeq != null) {
            // Arrow keys send the usual ANSI cursor sequences to the target instead of moving the
            // caret locally. allowInput is only true after a session start found a terminal.
            Globals.gArch.getDebugger().getTerminal().sendText(escapeSeq);
            e.consume();
        }
        else {
            switch(keyCode) {
                // These keys would otherwise edit or move within the text pane. The screen content
                // must change only through terminal output and echo so it stays in step with
                // lineInfo.
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_END:
                case KeyEvent.VK_TAB:
                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN:
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_INSERT:
                    // All of those keys just get consumed.
                    e.consume();
                    break;
            }
        }
    }

    /**
     * Implementation of KeyListener.
     * Sends the typed character to the terminal and echoes it if enabled.
     * 
     * @param e
     */
    public void keyTyped(KeyEvent e) {
        if(!this.allowInput) {
            e.consume();
            return;
        }
        char ch = e.getKeyChar();
        // Every typed character goes to the target. With echo on it is also drawn through
        // onTerminalChar, so typed backspace and delete characters edit the screen like received
        // ones.
        Globals.gArch.getDebugger().getTerminal().sendText(String.valueOf(ch));
        if(this.echoInput) onTerminalChar(Globals.gArch.getDebugger().getTerminal(), ch);
        e.consume();
    }

    /**
     * Implementation of KeyListener.
     * We simply consume all but character events.
     * @param e
     */
    public void keyReleased(KeyEvent e) {
        e.consume();
    }

    /**
     * Clears the screen buffer.
     */
    public void clear() {
        this.cursorRow = 0;
        this.cursorCol = 0;
        // A new Vector replaces the old one and the text is emptied. The saved cursor position and
        // the echo and input flags are kept.
        this.lineInfo = new Vector<LineInfo>();
        this.lineInfo.add(new LineInfo(0));
        this.terminalText.setText("");
    }

    /**
     * Moves the caret to the specified position.
     * @param row  The row to which the caret should be moved. Starts with 0.
     * @param col  The column to which the caret should be moved. Note that there is no maximum.
     */
    private void moveCaretTo(int row, int col) {
        // Negative targets are clamped to 0. There is no upper limit; rows and columns are created
        // as needed.
        row = Math.max(0, row);
        col = Math.max(0, col);
        if(row >= this.lineInfo.size()) {
            int linesToCreate = row - this.lineInfo.size() + 1;
            for(int l = 0; l < linesToCreate; l++) {
                int endOffset = this.doc.getLength();
                try {
                    this.doc.insertString(endOffset, "\n", null);
                    // Each new row starts right after the newline just appended. For example, a
                    // 10-character document gains rows starting at 11, then at 12.
                    this.lineInfo.add(new LineInfo(endOffset + 1));
                }
                catch(BadLocationException e) {
                    Logger.error("ERROR: BadLocationException - moveCaretTo (" + e + ")");
                }

            }
        }
        ensureLineHasMinCols(row, col);
        int pos = this.lineInfo.get(row).getBeginPos() + col;
        // cursorRow and cursorCol are updated after the caret, so the caret and the fields agree
        // once this returns.
        this.caret.setDot(pos);
        this.terminalText.repaint();
        this.cursorRow = row;
        this.cursorCol = col;
    }

    /**
     * Ensures that the given line has at least the specified number of columns.
     * @param row
     * @param cols
     */
    private void ensureLineHasMinCols(int row, int cols) {
        LineInfo li = this.lineInfo.get(row);
        if(li.getLength() < cols) {
            // Fill up the current line with spaces so we exactly have 'cols' columns.
            int diff = cols - li.getLength();
            StringBuilder strSpace = new StringBuilder(diff);
            for(int i = 0; i < diff; i++)
                strSpace.append(' ');
            try {
                this.doc.insertString(li.getBeginPos() + li.getLength(), strSpace.toString(), null);
            }
            catch(BadLocationException e) {
                Logger.error("ERROR: BadLocationException - ensureLineHasMinCols (" + e + ")");
            }
            li.changeLength(diff);
            // Rows below shift by the amount of padding added.
            updateLinesBeginPos(row);
        }
    }

    /**
     * Updates the 'beginPos' of all lines following 'row'.
     * @param row  The starting row; everything after this row is updated.
     */
    private void updateLinesBeginPos(int row) {
        LineInfo li = this.lineInfo.get(row);
        // Lines are separated by exactly one newline, so each following row starts at the previous
        // start plus its length plus one. For example, a row at 0 with length 5 puts the next row
        // at 6. The given row's own beginPos must already be correct.
        int pos = li.getBeginPos() + li.getLength() + 1;
        for(int r = row +1; r < this.lineInfo.size(); r++) {
            li = this.lineInfo.get(r);
            li.setBeginPos(pos);
            pos += li.getLength() + 1;
        }
    }

    /**
     * Debug: print information about the lines.
     */

    protected void _DBG_LINE_INFO() { // Just for DEBUG!
        Logger.debug("DBG_LINE_INFO:");
        Iterator<LineInfo> iter = this.lineInfo.iterator();
        while(iter.hasNext()) {
            Logger.debug("\t" + iter.next().toString());
        }
        Logger.debug("row=" + this.cursorRow + ";col=" + this.cursorCol);
    }

    /**
     * Contains information regarding the current line.
     */
    protected static class LineInfo {

        /** The beginning of the line within the text. */
        private int beginPos;

        private int length;  // The length of the text in the document.
        /**
         * Length also counts padding spaces inserted to reach a cursor column, while realLength
         * counts only written text. When rows are joined, padding beyond realLength is discarded.
         */
        private int realLength;  // The length of the actually entered text.

        /**
         * Initializes the LineInfo for the specified line, assuming an empty line.
         * @param beginPos  The beginning of the line within the text.
         */
        public LineInfo(int beginPos) {
            this.beginPos = beginPos;
            // realLength also starts at 0, from the field default.
            this.length = 0;
        }

        public void setBeginPos(int beginPos) {
            this.beginPos = beginPos;
        }

        public int getBeginPos() {
            return this.beginPos;
        }

        public int getLength() {
            return this.length;
        }

        public void changeLength(int change) {
            this.length += change;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public int getRealLength() {
            return this.realLength;
        }

        public void changeRealLength(int change) {
            this.realLength += change;
        }

        public void setRealLength(int realLength) {
            this.realLength = realLength;
        }

        @Override
        public String toString() {
            return "begin-offset=" + getBeginPos() + ";length=" + getLength() + ";real-length=" +
                    getRealLength();
        }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mnuPopup = new javax.swing.JPopupMenu();
        mnuOpt_LineWrap = new javax.swing.JCheckBoxMenuItem();
        mnuOpt_EchoInput = new javax.swing.JCheckBoxMenuItem();
        mnuOpt_Sep1 = new javax.swing.JSeparator();
        mnuOpt_CopyAll = new javax.swing.JMenuItem();
        mnuOpt_Sep2 = new javax.swing.JSeparator();
        mnuOpt_Clear = new javax.swing.JMenuItem();
        scrollPane = new javax.swing.JScrollPane();
        terminalText = new monitor.ui.components.TextPane();

        mnuOpt_LineWrap.setMnemonic('W');
        mnuOpt_LineWrap.setText("Line wrap");
        mnuOpt_LineWrap.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_LineWrapActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_LineWrap);

        mnuOpt_EchoInput.setMnemonic('E');
        mnuOpt_EchoInput.setText("Echo input");
        mnuOpt_EchoInput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_EchoInputActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_EchoInput);
        mnuPopup.add(mnuOpt_Sep1);

        mnuOpt_CopyAll.setMnemonic('a');
        mnuOpt_CopyAll.setText("Copy all");
        mnuOpt_CopyAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_CopyAllActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_CopyAll);
        mnuPopup.add(mnuOpt_Sep2);

        mnuOpt_Clear.setMnemonic('C');
        mnuOpt_Clear.setText("Clear");
        mnuOpt_Clear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_ClearActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_Clear);

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N

        scrollPane.setComponentPopupMenu(mnuPopup);

        terminalText.setComponentPopupMenu(mnuPopup);
        terminalText.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        scrollPane.setViewportView(terminalText);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void mnuOpt_CopyAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOpt_CopyAllActionPerformed
        this.terminalText.selectAll();
        this.terminalText.copy();
        // selectAll moves the caret, so it is put back at the terminal cursor.
        moveCaretTo(this.cursorRow, this.cursorCol);
    }//GEN-LAST:event_mnuOpt_CopyAllActionPerformed

    private void mnuOpt_EchoInputActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOpt_EchoInputActionPerformed
        this.echoInput = this.mnuOpt_EchoInput.isSelected();
    }//GEN-LAST:event_mnuOpt_EchoInputActionPerformed

    private void mnuOpt_ClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOpt_ClearActionPerformed
        clear();
    }//GEN-LAST:event_mnuOpt_ClearActionPerformed

    private void mnuOpt_LineWrapActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOpt_LineWrapActionPerformed
        this.terminalText.setLineWrap(this.mnuOpt_LineWrap.isSelected());
    }//GEN-LAST:event_mnuOpt_LineWrapActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    javax.swing.JMenuItem mnuOpt_Clear;
    javax.swing.JMenuItem mnuOpt_CopyAll;
    javax.swing.JCheckBoxMenuItem mnuOpt_EchoInput;
    javax.swing.JCheckBoxMenuItem mnuOpt_LineWrap;
    javax.swing.JSeparator mnuOpt_Sep1;
    javax.swing.JSeparator mnuOpt_Sep2;
    javax.swing.JPopupMenu mnuPopup;
    javax.swing.JScrollPane scrollPane;
    monitor.ui.components.TextPane terminalText;
    // End of variables declaration//GEN-END:variables

}
