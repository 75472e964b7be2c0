/*
 * Provides overwrite-mode editing for a styled terminal document: replaceCharAt puts one character
 * at an offset, overwriting the existing character unless it is a line break or the offset is at
 * the end, and returns what it overwrote.
 */
package monitor.ui.view.terminal;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

class TerminalDocument extends DefaultStyledDocument
{
    public TerminalDocument()
    {
    }
    
    char replaceCharAt(int offset, char ch)
        throws BadLocationException
    {
        int len = 0;
        char chPrev = Character.UNASSIGNED;
        if (offset < getLength())
        {
            chPrev = getText(offset, 1).charAt(0);
            // A newline is not overwritten, so writing at a line's end inserts before it and the
            // line break is kept; the return value is then Character.UNASSIGNED (0), as it is at
            // the end of the text.
            if (chPrev != '\n')
            {
                len = 1;
            }
            else
            {
                chPrev = Character.UNASSIGNED;
            }
        }
        
        if (len > 0)
        {
            super.replace(offset, len, String.valueOf(ch), null);
        }
        else
        {
            super.insertString(offset, String.valueOf(ch), null);
        }
        
        return chPrev;
    }
}
