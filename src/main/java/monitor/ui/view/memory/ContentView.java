package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.PlainDocument;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

/**Memory view content panel; displays addresses, memory values and their equivalent characters, and supports editing
 * values in place.
 */
public class ContentView extends JPanel {

    /**Object, to be locked when attempting to access rendering parameters.*/
    protected Lock renderLock;


    /**Owning memory view.*/
    protected final MemoryView memoryView;

    /** Dimension of view at time of rendering.*/
    protected Dimension renderDimensions;
    /**Address of topmost visible line.*/
    protected BigInteger topAddress;
    /**Width at time of rendering.*/
    protected int renderWidth;

    /**Individual element size in bytes.*/
    protected int memElemSize;
    /**Number of characters needed to display one element, according to current mode and size.*/
    protected int numCharsPerMemElem;
    /**Number of characters needed to display a word, according to current mode and size, including separations between elements.*/
    protected int numCharsPerWordCol;
    /**Number of characters needed to display a word in the character display field, including separation between elements.*/
    protected int numCharsPerCharCol;
    /**Number of words per line, at current component size.*/
    protected int numWordsPerLine;
    /**Number of words in the character display per line, at current component size.*/
    protected int numVisibleCharWordsPerLine;
    /**Number of words per line, if a positive value was specified by the user.*/
    protected int userNumWordsPerLine;
    /**Current numerical display format.*/
    protected NumberFormat numberFormat;
    /**If true, show equivalent characters*/
    protected boolean showEquivChars;
    /**Number of lines to fill the view, according to the current font size.*/
    protected int numLinesToShow;
    /**Number of complete lines fitting the view, according to the current font size.*/
    protected int numCompleteLinesToShow;
    /**Horizontal display offset, in pixels.*/
    protected int horzOffset;
    /**If true, display left-to-right; if false, display right-to-left.*/
    protected boolean leftToRight;

    /**If non-null, an iterator over the displayed memory content starting at topAddress.*/
    protected Memory.ContentIterator contentIter;
    /**A diff iterator synchronized with contentIter that indicates whether each value has changed.*/
    protected Memory.DiffIterator diffIter;

    /**Argument to editingComplete()/editingCanelled(),which describes the absolute address of the memory content in the edited word.*/
    protected BigInteger editingAddress;
    /**Argument to editingComplete()/editingCanelled(), which is true when editing value region content and false when editing
     * character region content.*/
    protected boolean editingValue;
    /**Edit region on top of cell being edited.*/
    protected EditingTextField editingTextField;


    /**Current object to be notifed when editing is completed.*/
    protected EditingNotification editNotify;


    /**Character width.*/
    protected final int charWidth;
    /**Character height.*/
    protected final int charHeight;
    /**Character ascent.*/
    protected final int charAscent;

    /**Number of characters to display for the address column.*/
    protected final int numAddressChars;
    /**Memory word size.*/
    protected final int wordSize;

    /**Updating message.*/
    protected static final String UPDATING_CONTENT = "Updating...";

    /**Value for userNumWordsPerLine that causes the number of words per line to be determined automatically on rendering.*/
    protected static final int AUTO_NUM_WORDS_PER_LINE = -1;


    /**Construct a new content view.*/
    public ContentView(MemoryView memoryView,EditingNotification editNotify) {
        // Font and background are set first, because the font metrics read below and the editing
        // field's font both come from getFont().
        initComponents();

        //set up fields
        this.memoryView=memoryView;
        this.editNotify=editNotify;
        renderLock=new ReentrantLock();
        numWordsPerLine=0;
        userNumWordsPerLine=AUTO_NUM_WORDS_PER_LINE;
        numberFormat=NumberFormat.UNSIGNED_HEXADECIMAL;
        showEquivChars=false;
        leftToRight=true;

        //get current font metrics
        FontMetrics fm=getFontMetrics(getFont());
        // Every column width is a multiple of the width of a space, which only holds for the
        // Monospaced font set in initComponents().
        charWidth=fm.charWidth(' ');
        charHeight=fm.getHeight();
        charAscent=fm.getMaxAscent();

        //create editing text field
        editingTextField=new EditingTextField();
        editingTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        editingTextField.setBorder(new LineBorder(Color.BLACK));
        editingTextField.setFont(getFont());
        editingTextField.setVisible(false);
        add(editingTextField);

        //set focus attributes
        setFocusable(true);
        setRequestFocusEnabled(true);

        //set derived fields
        wordSize=Globals.gArch.getMemoryWordSize();
        // Address column width in characters: two hex digits per address byte, plus the hex
        // prefix, plus a three-character gap. For a 4-byte address this is 8 + prefix length + 3.
        numAddressChars=Globals.gArch.getMemoryAddressSize()*2+
                        NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()+3;
    }

    /**Get the render width.*/
    public int getRenderWidth() {
        return renderWidth;
        }

    /**Get reference to render lock.*/
    public Lock getRenderLock() {
        return renderLock;
        }

    /**Return memory element size.*/
    public int getMemoryElementSize() {
        return memElemSize;
        }

    /**Get top displayed address.*/
    public BigInteger getTopAddress() {
        return topAddress;
        }
    /**Get number of words per line; the user-specified number, if any, or the current calculated value otherwise.*/
    public int getNumWordsPerLine() {
        // AUTO_NUM_WORDS_PER_LINE (-1) means the value computed from the current width is used
        // instead of a user value.
        return (userNumWordsPerLine==-1?numWordsPerLine:userNumWordsPerLine);
        }
    /**Get number of lines to show.*/
    public int getNumLinesToShow() {
        return numLinesToShow;
        }

    /**Get number of complete lines to show.*/
    public int getNumCompleteLinesToShow() {
        return numCompleteLinesToShow;
        }

    /**Get the number format.*/
    public NumberFormat getNumberFormat() {
        return numberFormat;
        }

    /**Get whether equiv chars  should be shown.*/
    public boolean isShowEquivChars() {
        return showEquivChars;
        }

    /**Get whether display is left-to-right.*/
    public boolean isLeftToRight() {
        return leftToRight;
        }

    /**Get content iterator.*/
    public Memory.ContentIterator getContentIterator() {
        return contentIter;
        }
    /**Get diff iterator.*/
    public Memory.DiffIterator getDiffIterator() {
        return diffIter;
        }

    /**Get horizontal offset in pixels.*/
    public int getHorzOffset() {
        return horzOffset;
        }

    /**Update the properties necessary to interpret and render the window's contents.*/
    public void setRenderParameters(Memory.ContentIterator contentIter,Memory.DiffIterator diffIter,int memElemSize,int numWordsPerLine,
                                    NumberFormat numberFormat,boolean showEquivChars,boolean leftToRight,int horzOffset,
                                    BigInteger topAddress) {
        renderLock.lock();
        try {
            //update display parameters
            final int horzOffsetDelta=horzOffset-this.horzOffset;
            // On the first call there is no previous top address, so the delta is zero and an open
            // edit field stays where it is.
            final BigInteger topAddressDelta=(this.topAddress!=null?topAddress.subtract(this.topAddress):BigInteger.ZERO);
            // One line is taken by the column headers, so it is subtracted. With height 100 and
            // charHeight 15, ceil(6.67)-1 gives 6 lines to show, and floor(6.67)-1 gives 5
            // complete lines.
            numLinesToShow=Math.max(0,(int)Math.ceil((float)getSize().height/charHeight)-1);
            numCompleteLinesToShow=Math.max(0,(int)Math.floor((float)getSize().height/charHeight)-1);
            this.contentIter=contentIter;
            this.diffIter=diffIter;
            this.memElemSize=memElemSize;
            userNumWordsPerLine=numWordsPerLine;
            this.numberFormat=numberFormat;
            this.showEquivChars=showEquivChars;
            this.leftToRight=leftToRight;
            this.horzOffset=horzOffset;
            this.topAddress=topAddress;
            renderDimensions=getSize();
            // This must run after all fields above are assigned, since it reads memElemSize,
            // numberFormat, showEquivChars and the component size.
            calculateRenderingParameters();

            //if a value is being edited, move the field along with the scrolled content
            if (editingTextField.isVisible() && editingValue) {
                Point curLoc=editingTextField.getLocation();
                BigInteger addressSpanPerLine=BigInteger.valueOf(getNumWordsPerLine()*Globals.gArch.getMemoryWordSize());
                // Converts the scroll amount into whole lines. With 4 words of 4 bytes per line
                // the span is 16, so a delta of 32 moves the field up 2 lines; a negative delta
                // moves it down.
                final int lineDelta=topAddressDelta.divide(addressSpanPerLine).intValue();
                editingTextField.setLocation(curLoc.x+horzOffsetDelta,(curLoc.y+=-lineDelta*charHeight));
                }
            }
        finally {
            renderLock.unlock();
            }
        }

    /**Ensure that the given address is visible.  This scrolls the memory if necessary such that the given address is visible within
     * the current viewport.
     */
    public void ensureAddressIsVisible(final BigInteger address) {
        // The top address is always aligned to a line start. When scrolling down, the address
        // lands on the last complete line. With a span of 16, 5 complete lines and address 0x100,
        // the top becomes 0x100 - 4*16 = 0xC0.
        BigInteger addressSpan=BigInteger.valueOf(getNumWordsPerLine()*wordSize);
        // topAddress must be set, i.e. setRenderParameters must have run, or this dereferences
        // null.
        if (address.compareTo(topAddress)<0) {
            //address is above visible range; scroll up
            topAddress=address.subtract(address.remainder(addressSpan));
            }
        else if (address.compareTo(topAddress.add(addressSpan.multiply(BigInteger.valueOf(numCompleteLinesToShow))))>=0) {
            //address is below visible range; scroll down
            topAddress=address.subtract(address.remainder(addressSpan));
            topAddress=topAddress.subtract(addressSpan.multiply(BigInteger.valueOf(numCompleteLinesToShow-1)));
            }

        //horizontal visibility logic only cares about the value area, not the character display area
        Rectangle valueRegionClipRect=getValueRegionClipRect();
        int valueRegionClipRectRight=valueRegionClipRect.x+valueRegionClipRect.width;

        //if address is visible horizontally, everything is fine
        int addressOffset=address.remainder(addressSpan).intValue();
        int wordOffset=addressOffset/wordSize;
        int wordAddressOffset=addressOffset%wordSize;
        int elemOffset=wordAddressOffset/memElemSize;
        int left,right;
        if (leftToRight) {
            left=(numAddressChars+wordOffset*(numCharsPerWordCol+WORD_COL_GAP)+
                  elemOffset*(numCharsPerMemElem+ELEM_COL_GAP))*charWidth;
            right=left+(showEquivChars?numCharsPerWordCol:numCharsPerMemElem)*charWidth;
            }
        else {
            right=Math.max(renderDimensions.width,renderWidth)-
                  (numAddressChars+wordOffset*(numCharsPerWordCol+WORD_COL_GAP)+
                   elemOffset*(numCharsPerMemElem+ELEM_COL_GAP))*charWidth;
            left=right-(showEquivChars?numCharsPerWordCol:numCharsPerMemElem)*charWidth;
            }
        left+=horzOffset;
        right+=horzOffset;
        int diff=0;
        // When the word straddles both clip edges, neither edge check applies and the horizontal
        // offset is left unchanged.
        if (left>=valueRegionClipRect.x || right<=valueRegionClipRectRight) {
            if (left<valueRegionClipRect.x)
                diff=valueRegionClipRect.x-left;            //left edge of word is not visible yet
            else if (right>valueRegionClipRectRight)
                diff=valueRegionClipRectRight-right;        //right edge of word is not visible yet
            }
        // Only the field is updated. The caller is responsible for repainting or propagating the
        // new offset.
        horzOffset+=diff;
        }

    /**Display text field over the given location with the current value if it is editable, and return true if editing was started.*/
    public boolean beginEdit(int x,int y) {
        //check if the click occurred on column headers, which make no sense to edit
        if (y/charHeight<1)
            return false;

        //if the click occurred in the address column, it doesn't make sense
        if (leftToRight && x<numAddressChars*charWidth)
            return false;
        else if (!leftToRight && x>renderDimensions.width-numAddressChars*charWidth)
            return false;

        //if it's in value column, start editing value word/element
        Rectangle valueRegionClipRect=getValueRegionClipRect();
        boolean inValueRegion=x>=valueRegionClipRect.x && x<valueRegionClipRect.x+valueRegionClipRect.width;
        if (inValueRegion)
            return beginEditValueRegion(x,y,valueRegionClipRect);

        //if it's in character column, start editing value word (but must account for character grouping)
        else if (showEquivChars) {
            Rectangle charDisplayClipRect=getCharDisplayClipRect(valueRegionClipRect);
            return beginEditCharDisplayRegion(x,y,valueRegionClipRect,charDisplayClipRect);
            }
        return false;
        }

    /**Display text field over the given location with the current value if it is editable, in value region,
     * and return true if editing was started.
     */
    protected boolean beginEditValueRegion(int x,int y,Rectangle valueRegionClipRect) {
        //retrieve value word location for first section of Y coordinate (convert to address)
        int valueY=y-charHeight;
        // Counts value rows from 0, with the header row already removed.
        int lineNumber=valueY/charHeight;

        //retrieve element location within word in section of X coordinate after address section
        int valueX=x-horzOffset;
        if (!leftToRight)
            valueX=Math.max(renderDimensions.width,renderWidth)-valueX;
        valueX-=(numAddressChars)*charWidth;
        int wordColWidth=(numCharsPerWordCol+WORD_COL_GAP)*charWidth;
        int wordOffsetOnLine=valueX/wordColWidth;
        int wordColPixelOffset=valueX%wordColWidth;
        // Clicks past the last word, or inside the gap between words or between elements, select
        // nothing.
        if (wordOffsetOnLine>=getNumWordsPerLine())
            return false;
        if (wordColPixelOffset>=wordColWidth-WORD_COL_GAP*charWidth)
            return false;
        int elemColWidth=(numCharsPerMemElem+ELEM_COL_GAP)*charWidth;
        int elemOffsetInWord=wordColPixelOffset/elemColWidth;
        int elemColPixelOffset=wordColPixelOffset%elemColWidth;
        if (elemColPixelOffset>=elemColWidth-ELEM_COL_GAP*charWidth)
            return false;

        //retrieve address of selected element
        BigInteger addressSpanPerLine=BigInteger.valueOf(getNumWordsPerLine()*wordSize);
        BigInteger address=topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber)));
        address=address.add(BigInteger.valueOf(wordOffsetOnLine*wordSize+elemOffsetInWord*memElemSize));
        // Lines can extend past the last memory address, and cells there are not editable.
        if (address.compareTo((Globals.gArch.getMaxMemoryAddress()))>0)
            return false;

        //prepare editing text field based on the value to edit and with the value word to edit
        editingAddress=address;
        editingValue=true;
        int left=wordOffsetOnLine*wordColWidth+elemOffsetInWord*elemColWidth+numAddressChars*charWidth+horzOffset;
        int right=left+numCharsPerMemElem*charWidth;
        int horzDiff=0;

        //compute bounds, taking the horizontal offset into account
        if (leftToRight) {
            left=wordOffsetOnLine*wordColWidth+elemOffsetInWord*elemColWidth+numAddressChars*charWidth+horzOffset;
            right=left+numCharsPerMemElem*charWidth;
            }
        else {
            right=Math.max(renderDimensions.width,renderWidth)-wordOffsetOnLine*wordColWidth-elemOffsetInWord*elemColWidth-
                  numAddressChars*charWidth+horzOffset;
            left=right-numCharsPerMemElem*charWidth;
            }

        //ensure value word is actually visible (maybe right/left edge is invisible if window is scrolled horizontally)
        if (valueRegionClipRect.width>=numCharsPerMemElem*charWidth) {
            //value word size can be shown completely; check if it is out of bounds
            if (left<valueRegionClipRect.x)
                horzDiff=valueRegionClipRect.x-left;            //left edge of word is not visible yet
            //note the else; we never want to scroll *both* ways
            else if (right>valueRegionClipRect.x+valueRegionClipRect.width)
                horzDiff=-(right-(valueRegionClipRect.x+valueRegionClipRect.width));
            }
        horzOffset+=horzDiff;
        left+=horzDiff;
        right+=horzDiff;

        //compute yet more bounds
        int top=(lineNumber+1)*charHeight;
        int bottom=top+charHeight;

        //if the edited line is cut off at the bottom and the view has room for more than one line, scroll by one line
        if (valueRegionClipRect.height-charHeight>=charHeight && bottom>valueRegionClipRect.y+valueRegionClipRect.height) {
            topAddress=topAddress.add(addressSpanPerLine);
            top-=charHeight;
            bottom-=charHeight;
            }

        //okay, now that we know the element is properly visible, set parameters
        editingTextField.setBounds(left-1,top-1,right-left+3,bottom-top+2);
        editingTextField.setNumberFormat(numberFormat.getRadix(),numberFormat.isSigned());

        //retrieve memory value being edited
        contentIter.reset();
        // The iterator counts elements, not bytes. With 4 words per line, a word size of 4 and
        // 1-byte elements, line 2, word 1, element 3 gives 2*16 + 1*4 + 3 = 39.
        contentIter.advance(lineNumber*(getNumWordsPerLine()*(wordSize/memElemSize))+wordOffsetOnLine*(wordSize/memElemSize)+
                            elemOffsetInWord);
        BigInteger value=contentIter.nextValue();
        // A negative value marks content that could not be read; paintValues shows it as "?".
        if (value.signum()<0)
            return false;   //don't edit invalid content

        //set text field value and display it
        String valueStr=Util.convertToString(value,memElemSize,numberFormat,numberFormat.getRadix()!=10,false);
        editingTextField.setText(valueStr);
        editingTextField.setVisible(true);
        editingTextField.requestFocusInWindow();
        editingTextField.selectAll();
        return true;
        }

    /**Display text field over the given location with the current value if it is editable, in character display region,
     * and return true if editing was started.
     */
    protected boolean beginEditCharDisplayRegion(int x, int y, Rectangle valueRegionClipRect, Rectangle charDisplayClipRect) {
        //retrieve value word location for first section of Y coordinate (convert to address)
        int relX = x - charDisplayClipRect.x;
        // Both coordinates are relative to the character region, and y excludes the header row.
        int relY = y - charDisplayClipRect.y - charHeight;
        int lineNumber = relY / charHeight;

        //retrieve word location within word in section of X coordinate after address section
        int dispY = relY;
        int dispX;
        if (leftToRight)
            dispX = relX;
        else
            dispX = charDisplayClipRect.width - relX;
        // Skips the gap that separates the character region from the value column.
        dispX -= CHAR_DISP_COL_GAP * charWidth;
        // The character region may start at a later word than the line start when the values are
        // scrolled horizontally, so its word index is shifted by this amount.
        int firstWordIndex = calculateCharacterDisplayFirstWordIndex(valueRegionClipRect.width);
        int wordColWidth = (numCharsPerCharCol + WORD_COL_GAP) * charWidth;
        int wordOffsetOnLine = dispX / wordColWidth;
        int wordColPixelOffset = dispX % wordColWidth;
        if (wordOffsetOnLine >= numVisibleCharWordsPerLine || wordOffsetOnLine + firstWordIndex >= getNumWordsPerLine())
            return false;
        if (wordColPixelOffset >= wordColWidth - WORD_COL_GAP * charWidth)
            return false;
        // In the character region each byte takes one character, so an element is memElemSize
        // characters wide.
        int elemColWidth = (memElemSize + ELEM_COL_GAP) * charWidth;
        int elemOffsetInWord = wordColPixelOffset / elemColWidth;
        int elemColPixelOffset = wordColPixelOffset % elemColWidth;
        if (elemColPixelOffset >= elemColWidth - ELEM_COL_GAP * charWidth)
            return false;

        //retrieve address of the element we're trying to edit (note that we do not try to determine which character exactly)
        BigInteger addressSpanPerLine = BigInteger.valueOf(getNumWordsPerLine() * wordSize);
        BigInteger address = topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lineNumber)));
        // firstWordIndex is added because word 0 of the character region is not necessarily word 0
        // of the line.
        address = address.add(
                BigInteger.valueOf((wordOffsetOnLine + firstWordIndex) * wordSize + elemOffsetInWord * memElemSize));
        if (address.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0)
            return false;

        //prepare editing text field based on the value to edit and with the value word to edit
        editingAddress = address;
        editingValue = false;
        int left, right;
        if (leftToRight) {
            left = charDisplayClipRect.x + CHAR_DISP_COL_GAP * charWidth +
                   (wordOffsetOnLine * (numCharsPerCharCol + WORD_COL_GAP) + elemOffsetInWord * (memElemSize + ELEM_COL_GAP)) *
                   charWidth;
            right = left + memElemSize * charWidth;
            }
        else {
            right = charDisplayClipRect.x + charDisplayClipRect.width - CHAR_DISP_COL_GAP * charWidth -
                    (wordOffsetOnLine * (numCharsPerCharCol + WORD_COL_GAP) + elemOffsetInWord * (memElemSize + ELEM_COL_GAP)) *
                    charWidth;
            left = right - memElemSize * charWidth;
            }

        //compute yet more bounds, and adjust layout if necessary
        int top = (lineNumber + 1) * charHeight;
        int bottom = top + charHeight;
        if (charDisplayClipRect.height - charHeight >= charHeight && bottom > charDisplayClipRect.y + charDisplayClipRect.height) {
            topAddress = topAddress.add(addressSpanPerLine);
            top -= charHeight;
            bottom -= charHeight;
            }

        //set editormode and bounds
        editingTextField.setBounds(left - 1, top - 1, right - left + 3, bottom - top + 2);
        // Swaps in a plain document so that any character can be typed, not just digits.
        editingTextField.setCharacterMode();

        //retrieve value being edited
        contentIter.reset();
        contentIter.advance(lineNumber * (getNumWordsPerLine() * (wordSize / memElemSize)) +
                            (wordOffsetOnLine + firstWordIndex) * (wordSize / memElemSize) + elemOffsetInWord);
        BigInteger value = contentIter.nextValue();
        if (value.signum() < 0)
            return false;   //don't edit invalid content

        //set text field value and display it
        String valueStr = convertToCharacters(value, memElemSize);
        editingTextField.setText(valueStr);
        editingTextField.setVisible(true);
        editingTextField.requestFocusInWindow();
        editingTextField.selectAll();
        return true;
        }

    /**Immediately stop editing.*/
    protected void stopEditing() {
        editingAddress=null;
        // Clearing editingAddress first makes a later focus loss skip the commit.
        editingTextField.setVisible(false);
        }

    /**Paint the memory contents.*/
    public void paint(Graphics g) {
        //set font
        g.setFont(getFont());

        //fill background
        Dimension size=getSize();
        g.setColor(getBackground());
        g.fillRect(0,0,size.width,size.height);

        //draw content in foreground color
        g.setColor(getForeground());

        //nothing to draw until render parameters are available for the current size
        if (contentIter==null || diffIter==null || !size.equals(renderDimensions))
            return;

        // tryLock keeps painting from blocking while parameters are being replaced. In that case
        // only the "Updating..." message is drawn.
        if (renderLock.tryLock()) {
            try {
                //paint address bar (explicit screen coordinates)
                paintAddressBar(g);

                //create a secondary region for headers and values, which is positioned by current horizontal offset
                Graphics gValues=g.create();
                Rectangle valueRegionClipRect=getValueRegionClipRect();
                gValues.setClip(valueRegionClipRect);
                // Headers and values are drawn in unscrolled coordinates; the translation applies
                // the horizontal scroll, and the clip keeps them out of the address and character
                // columns.
                gValues.translate(horzOffset,0);

                //paint headers and contents in value region
                paintHeader(gValues);
                paintValues(gValues);

                //also paint character display region if enabled
                if (showEquivChars) {
                    final int valueRegionWidth=valueRegionClipRect.width;
                    Graphics gChars=g.create();
                    Rectangle charDisplayClipRect=getCharDisplayClipRect(valueRegionClipRect);
                    gChars.setClip(charDisplayClipRect);
                    // The character region is not translated; it chooses its first word from
                    // horzOffset instead.
                    paintCharacterDisplay(gChars,valueRegionClipRect.width);
                    }

                //finally, repaint editing text field if applicable
                if (editingTextField.isVisible())
                    editingTextField.repaint();
                }
            finally {
                renderLock.unlock();
                }
            }
        else {
            //display message
            g.drawString(UPDATING_CONTENT,(size.width-UPDATING_CONTENT.length()*charWidth)/2,(size.height-charHeight)/2+charAscent);
            }
        }

    /**Get value region clip rectangle, in screen coordinates.*/
    protected Rectangle getValueRegionClipRect() {
        //compute left and right edge of value column (exclude address column and character column if applicable)
        int leftClip,rightClip;
        Dimension size=getSize();
        if (leftToRight) {
            leftClip=numAddressChars*charWidth;
            if (showEquivChars) {
                // The character region width is the visible char words with their gaps plus the
                // gap to the value column.
                final int numCharDisplayChars=numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)-
                                              CHAR_DISP_COL_GAP+CHAR_DISP_COL_GAP;
                final int leftClipForCharDisplay=size.width-numCharDisplayChars*charWidth;
                final int rightClipForValueColumn=leftClip+
                                                  (getNumWordsPerLine()*(numCharsPerWordCol+WORD_COL_GAP)-WORD_COL_GAP)*charWidth;
                // The value region ends either where the character region begins or where the last
                // word ends, whichever comes first.
                rightClip=Math.min(leftClipForCharDisplay,rightClipForValueColumn);
                }
            else
                rightClip=size.width;
            }
        else {
            rightClip=size.width-numAddressChars*charWidth;
            if (showEquivChars) {
                final int numCharDisplayChars=numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)-
                                              CHAR_DISP_COL_GAP+CHAR_DISP_COL_GAP;
                final int leftClipForValueColumn=rightClip-
                                                 (getNumWordsPerLine()*(numCharsPerWordCol+WORD_COL_GAP)-WORD_COL_GAP)*charWidth;
                final int rightClipForCharDisplay=numCharDisplayChars*charWidth;
                leftClip=Math.max(rightClipForCharDisplay,leftClipForValueColumn);
                }
            else
                leftClip=0;
            }
        // Height comes from renderDimensions, which paint() only uses when it equals the current
        // size.
        return new Rectangle(leftClip,0,rightClip-leftClip,renderDimensions.height);
        }

    /**Get character display clip rectangle, in screen coordinates.*/
    protected Rectangle getCharDisplayClipRect(Rectangle valueRegionClipRect) {
        if (leftToRight) {
            final int left=valueRegionClipRect.x+valueRegionClipRect.width;
            final int right=renderDimensions.width;
            return new Rectangle(left,0,right,renderDimensions.height);
            }

        //otherwise, right-to-left
        final int right=valueRegionClipRect.x;
        final int left=0;
        return new Rectangle(left,0,right,renderDimensions.height);
        }

    /**Paint address bar on the left of the window.*/
    protected void paintAddressBar(Graphics g) {
        Dimension size=getSize();
        //display addresses for each value in the left column
        g.setColor(ADDRESS_COLOR);

        BigInteger curAddress=topAddress;
        BigInteger maxAddress=Globals.gArch.getMaxMemoryAddress();
        BigInteger addressIncrement=BigInteger.valueOf(getNumWordsPerLine()*Globals.gArch.getMemoryWordSize());
        int leftX;
        if (leftToRight)
            leftX=0;
        else
            leftX=size.width-(numAddressChars-ADDRESS_COL_GAP)*charWidth;
        int topY=charHeight;
        // Stops at the maximum memory address, so rows past the end of memory get no address.
        for (int i=0;i<numLinesToShow && curAddress.compareTo(maxAddress)<=0;curAddress=curAddress.add(addressIncrement),++i) {
            g.drawString(Globals.gArch.convertMemoryAddressValueToString(curAddress,NumberFormat.UNSIGNED_HEXADECIMAL,true,true),
                         leftX,topY+charAscent);
            topY+=charHeight;
            }

        //draw line separating value column from addresses, in the middle of the address column gap
        g.setColor(ADDRESS_COL_LINE_COLOR);
        int colLineX;
        if (leftToRight)
            colLineX=(numAddressChars*2-ADDRESS_COL_GAP)*charWidth/2;
        else
            colLineX=size.width-(numAddressChars*2-ADDRESS_COL_GAP)*charWidth/2;
        g.drawLine(colLineX,0,colLineX,getSize().height);

        //draw top-left value header indicator
        g.setColor(HEADER_COLOR);
        int headerLineLeftX;
        if (leftToRight)
            headerLineLeftX=0;
        else
            headerLineLeftX=size.width-numAddressChars*charWidth;
        // The header underline spans the address column plus the gap, joining the value header
        // line.
        g.drawLine(headerLineLeftX,charHeight-1,headerLineLeftX+(numAddressChars+ADDRESS_COL_GAP)*charWidth,charHeight-1);
        }

    /**Paint headers above the value contents.  Note that the graphics object is modified.*/
    protected void paintHeader(Graphics g) {
        //draw headers above the value(s)
        g.setColor(HEADER_COLOR);
        final int numWordsPerLine=getNumWordsPerLine();

        //set up offset, x coordinates and deltas
        int offset=0,refX,refDeltaX;
        if (leftToRight) {
            refX=numAddressChars*charWidth;
            refDeltaX=(numCharsPerWordCol+WORD_COL_GAP)*charWidth;
            }
        else {
            refX=Math.max(getSize().width,renderWidth)-numAddressChars*charWidth;
            refDeltaX=-(numCharsPerWordCol+WORD_COL_GAP)*charWidth;
            }
        int dividingLineX1=refX;
        for (int i=0;i<numWordsPerLine;++i) {
            // Header labels are byte offsets from the line start in hex, e.g. +0x0, +0x4, +0x8 for
            // 4-byte words.
            String offsetStr="+0x"+Util.intToHex(offset,0);
            int leftX;
            if (leftToRight)
                leftX=refX;
            else
                leftX=refX-offsetStr.length()*charWidth;
            g.drawString(offsetStr,leftX,charAscent);
            offset+=wordSize;
            refX+=refDeltaX;
            }

        //draw horizontal bar that extends above the entire value part (except for the last separator)
        int dividingLineX2=refX+(refDeltaX>0?-1:1)*WORD_COL_GAP*charWidth;
        g.drawLine(dividingLineX1,charHeight-1,dividingLineX2,charHeight-1);
        }

    /**Paint values in the memory.  Note that the graphics object is modified.*/
    protected void paintValues(Graphics g) {
        Rectangle clip=g.getClipBounds();
        final int numWordsPerLine=getNumWordsPerLine();
        final int numElemsPerWord=wordSize/memElemSize;

        //set up values
        int startX,wordDeltaX,elemDeltaX;
        int firstWordOnLine,lastWordOnLine;
        contentIter.reset();
        diffIter.reset();

        //if we're in left-to-right mode,
        if (leftToRight) {
            startX=numAddressChars*charWidth;
            wordDeltaX=(numCharsPerWordCol+WORD_COL_GAP)*charWidth;
            elemDeltaX=(numCharsPerMemElem+ELEM_COL_GAP)*charWidth;
            // First word whose right edge reaches into the clip. With startX 130, a 35-pixel word,
            // a 14-pixel gap and clip.x 200, this is ceil((200-130-35)/49) = 1. The clip is
            // already shifted by the translation in paint().
            firstWordOnLine=(int)Math.ceil((double)(clip.x-startX-numCharsPerWordCol*charWidth)/((numCharsPerWordCol+WORD_COL_GAP)*
                                                                                                 charWidth));
            // Last word whose left edge lies inside the clip, capped at the last word of the line.
            lastWordOnLine=Math.min(getNumWordsPerLine()-1,((clip.x+clip.width-startX)/((numCharsPerWordCol+WORD_COL_GAP)*charWidth)));
            }

        //otherwise,
        else {
            startX=Math.max(getSize().width,renderWidth)-numAddressChars*charWidth;
            wordDeltaX=-(numCharsPerWordCol+WORD_COL_GAP)*charWidth;
            elemDeltaX=-(numCharsPerMemElem+ELEM_COL_GAP)*charWidth;
            // Same as above, mirrored: deltas are negative and words grow leftward from startX.
            firstWordOnLine=(int)Math.ceil((double)(clip.x+clip.width-startX+numCharsPerWordCol*charWidth)/
                                                -((numCharsPerWordCol+WORD_COL_GAP)*charWidth));
            lastWordOnLine=Math.min(getNumWordsPerLine()-1,((clip.x-startX)/-((numCharsPerWordCol+WORD_COL_GAP)*charWidth)));
            }

        //skip iterators to first visible position
        contentIter.advance(firstWordOnLine*numElemsPerWord);
        diffIter.advance(firstWordOnLine*numElemsPerWord);

        //paint selected element background if it is visible
        int topY=charHeight;
        final BigInteger highlightedAddress=memoryView.getHighlightedAddress(memElemSize);
        // Addresses above the top line are not highlighted.
        if (highlightedAddress!=null && highlightedAddress.compareTo(topAddress)>=0) {
            //line of the highlighted address, starting at 0
            final BigInteger addressSpan=BigInteger.valueOf(numWordsPerLine*wordSize);
            final int lineNum=highlightedAddress.subtract(topAddress).divide(addressSpan).intValue();
            if (lineNum<numLinesToShow) {
                g.setColor(VALUE_HIGHLIGHT_COLOR);
                //calculate X for destination position
                final int addressOffset=highlightedAddress.remainder(addressSpan).intValue();
                final int wordOffset=addressOffset/wordSize;
                if (wordOffset>=firstWordOnLine && wordOffset<=lastWordOnLine) {
                    final int wordAddressOffset=addressOffset%wordSize;
                    final int elemOffset=wordAddressOffset/memElemSize;
                    final int x1=startX+wordOffset*wordDeltaX+elemOffset*elemDeltaX;
                    // The element delta includes the gap after the element. Subtracting that gap
                    // (in either direction) makes the highlight cover only the digits.
                    final int x2=x1+elemDeltaX+(elemDeltaX<0?1:-1)*ELEM_COL_GAP*charWidth;
                    g.fillRect(Math.min(x1,x2),topY+lineNum*charHeight,Math.abs(x2-x1),charHeight);
                    }
                }
            }

        for (int line=0;line<numLinesToShow && contentIter.hasNext();++line) {
            //params for this line
            int wordX=startX+firstWordOnLine*wordDeltaX;

            //for each visible word on this line...
            for (int word=firstWordOnLine;word<=lastWordOnLine;++word) {
                //...draw each element, starting at current wordX
                int elemX=wordX;
                for (int elem=0;elem<numElemsPerWord;++elem) {
                    BigInteger value=contentIter.nextValue();
                    String valueStr=(value.signum()>=0?Util.convertToString(value,memElemSize,numberFormat,
                                                                            numberFormat.getRadix()!=10,false)
                                                      :"?");
                    int leftX;
                    if (leftToRight)
                        leftX=elemX+(numCharsPerMemElem-valueStr.length())*charWidth;    //right-justify string
                    else
                        leftX=elemX-valueStr.length()*charWidth;
                    g.setColor(diffIter.nextDiff()?DIFF_VALUE_COLOR:VALUE_COLOR);
                    g.drawString(valueStr,leftX,topY+charAscent);
                    elemX+=elemDeltaX;
                    }
                wordX+=wordDeltaX;
                }

            //skip the elements of the words that are not visible
            int wordsNotRendered=numWordsPerLine-(lastWordOnLine-firstWordOnLine+1);
            int elemsNotRendered=wordsNotRendered*numElemsPerWord;
            contentIter.advance(elemsNotRendered);
            diffIter.advance(elemsNotRendered);

            topY+=charHeight;
            }
        }

    /**Calculate the index of the first word shown in the character display, given the value region width.*/
    protected int calculateCharacterDisplayFirstWordIndex(int valueRegionWidth) {
        //use current horizontal offset to determine which word is displayed first
        final int valueHorzOffset=-horzOffset;
        // Word positions follow the value column's widths, so the character region scrolls word by
        // word with the values.
        int wordColWidth=(numCharsPerWordCol+WORD_COL_GAP)*charWidth;
        int wordIndex;
        if (leftToRight)
            wordIndex=(valueHorzOffset+wordColWidth-1)/wordColWidth;
        else {
            int entireValueRegionWidth=getNumWordsPerLine()*wordColWidth-WORD_COL_GAP*charWidth;
            // Right-to-left counts words from the far end of the full value width. The hidden part
            // is the full width minus the scrolled offset and the visible width.
            wordIndex=(entireValueRegionWidth-(valueHorzOffset+valueRegionWidth)+wordColWidth-1)/wordColWidth;
            }
        return wordIndex;
        }

    /**Paint character display.  Note that the graphics object is modified.*/
    protected void paintCharacterDisplay(Graphics g,int valueRegionWidth) {
        Rectangle clip=g.getClipBounds();

        //determine first word to display from the current horizontal offset
        int firstWordIndex=calculateCharacterDisplayFirstWordIndex(valueRegionWidth);

        //graphics for the character content, clipped to exclude the column gap
        Graphics gContent=g.create();

        //set up values
        contentIter.reset();
        diffIter.reset();

        final int numWordsPerLine=getNumWordsPerLine();
        final int numElemsPerWord=wordSize/memElemSize;

        //set up invariant drawing parameters
        int firstWordOnLine=firstWordIndex,lastWordOnLine=Math.min(numWordsPerLine-1,firstWordOnLine+numVisibleCharWordsPerLine-1);
        int refStartX,refWordDeltaX,refElemDeltaX;
        if (leftToRight) {
            refStartX=clip.x+CHAR_DISP_COL_GAP*charWidth;
            refWordDeltaX=(numCharsPerCharCol+WORD_COL_GAP)*charWidth;
            refElemDeltaX=(memElemSize+ELEM_COL_GAP)*charWidth;
            // Content is clipped to exclude the gap, so characters cannot overdraw the separating
            // line drawn at the end.
            gContent.setClip(refStartX,clip.y,clip.x+clip.width-refStartX,clip.height);
            }
        else {
            refStartX=clip.x+clip.width-CHAR_DISP_COL_GAP*charWidth;
            refWordDeltaX=-(numCharsPerCharCol+WORD_COL_GAP)*charWidth;
            refElemDeltaX=-(memElemSize+ELEM_COL_GAP)*charWidth;
            gContent.setClip(clip.x,clip.y,refStartX-clip.x,clip.height);
            }

        //paint selected element background if it is visible
        int topY=charHeight;
        final BigInteger highlightedAddress=memoryView.getHighlightedAddress(memElemSize);
        if (highlightedAddress!=null && highlightedAddress.compareTo(topAddress)>=0) {
            //line of the highlighted address, starting at 0
            final BigInteger addressSpan=BigInteger.valueOf(numWordsPerLine*wordSize);
            final int lineNum=highlightedAddress.subtract(topAddress).divide(addressSpan).intValue();
            if (lineNum<numLinesToShow) {
                g.setColor(VALUE_HIGHLIGHT_COLOR);
                //calculate X for destination position
                final int addressOffset=highlightedAddress.remainder(addressSpan).intValue();
                final int wordOffset=addressOffset/wordSize;
                // The highlight is drawn directly on g, before the content, so it sits behind the
                // characters.
                if (wordOffset>=firstWordIndex && wordOffset<firstWordIndex+numWordsPerLine) {
                    final int relWordOffset=wordOffset-firstWordIndex;
                    final int wordAddressOffset=addressOffset%wordSize;
                    final int elemOffset=wordAddressOffset/memElemSize;
                    final int x1=refStartX+relWordOffset*refWordDeltaX+elemOffset*refElemDeltaX;
                    final int x2=x1+refElemDeltaX+(refElemDeltaX<0?1:-1)*ELEM_COL_GAP*charWidth;
                    g.fillRect(Math.min(x1,x2),topY+lineNum*charHeight,Math.abs(x2-x1),charHeight);
                    }
                }
            }

        //draw values line by line (invariant: iterators point to first visible word of next line)
        //skip iterators to first visible position
        contentIter.advance(firstWordOnLine*numElemsPerWord);
        diffIter.advance(firstWordOnLine*numElemsPerWord);

        for (int line=0;line<numLinesToShow && contentIter.hasNext();++line) {
            //params for this line
            int wordX=refStartX;

            //for each visible word on this line...
            for (int word=firstWordOnLine;word<=lastWordOnLine;++word) {
                //...draw each element, starting at current wordX
                int elemX=wordX;
                for (int elem=0;elem<numElemsPerWord;++elem) {
                    BigInteger value=contentIter.nextValue();
                    String valueStr=convertToCharacters(value,memElemSize);
                    int leftX;
                    if (leftToRight)
                        leftX=elemX;
                    else
                        leftX=elemX-valueStr.length()*charWidth;
                    gContent.setColor(diffIter.nextDiff()?DIFF_VALUE_COLOR:VALUE_COLOR);
                    gContent.drawString(valueStr,leftX,topY+charAscent);
                    elemX+=refElemDeltaX;
                    }

                wordX+=refWordDeltaX;
                }

            //skip the elements of the words that are not visible
            int wordsNotRendered=numWordsPerLine-(lastWordOnLine-firstWordOnLine+1);
            int elemsNotRendered=wordsNotRendered*numElemsPerWord;
            contentIter.advance(elemsNotRendered);
            diffIter.advance(elemsNotRendered);

            topY+=charHeight;
            }

        //draw headers above the value(s)
        g.setColor(HEADER_COLOR);
        g.drawLine(clip.x,charHeight-1,clip.x+clip.width,charHeight-1);
        // The header shows only the byte offset of the first displayed word, e.g. +0x8 when it
        // starts at word 2 of 4-byte words.
        String headerText="+0x"+Util.intToHex(firstWordIndex*wordSize,0);
        if (leftToRight)
            g.drawString(headerText,clip.x+CHAR_DISP_COL_GAP*charWidth,charAscent);
        else
            g.drawString(headerText,clip.x+clip.width-(CHAR_DISP_COL_GAP+headerText.length())*charWidth,charAscent);

        //draw vertical line separating character display from value column
        int colLineX;
        if (leftToRight)
            colLineX=clip.x+CHAR_DISP_COL_GAP*charWidth/2;
        else
            colLineX=clip.x+clip.width-CHAR_DISP_COL_GAP*charWidth/2;

        g.setColor(CHAR_DISP_LINE_COLOR);
        g.drawLine(colLineX,0,colLineX,getSize().height);
        }

    /**Calculate the number of words per line to be displayed in the panel, taking the component size, the size and the number of
     * characters per word into account.
     */
    protected int calculateNumWordsPerLineToShow() {
        //take total remaining value width, factoring in separators, to determine how much we can display
        //at least one word is always shown
        final Dimension size=getSize();
        final int sizeForContent=size.width-numAddressChars*charWidth;
        int numWords;
        if (!showEquivChars)
            numWords=(sizeForContent/charWidth+WORD_COL_GAP)/(numCharsPerWordCol+WORD_COL_GAP);
        else {
            final int wordColChars=numCharsPerWordCol+WORD_COL_GAP;
            final int charColChars=numCharsPerCharCol+WORD_COL_GAP;
            //each word takes a value column and a character column
            numWords=(sizeForContent/charWidth+2*WORD_COL_GAP-CHAR_DISP_COL_GAP)/(wordColChars+charColChars);
            }
        // At least one word is returned, even when the view is too narrow for it.
        return Math.max(1,numWords);
        }

    /**Calculate the number of words per line to be displayed in the character display, taking the component size, the size and the
     * number of characters per word into account.
     */
    protected int calculateNumCharWordsPerLineToShow() {
        //reserve room for a character display of all words per line, and count the value words that fit in the rest
        final Dimension size=getSize();
        final int sizeForContent=size.width-numAddressChars*charWidth;
        // Room is reserved for characters of all words per line; what remains decides how many
        // value words are visible.
        final int sizeForCharDisplay=(numWordsPerLine*(numCharsPerCharCol+WORD_COL_GAP)-WORD_COL_GAP+CHAR_DISP_COL_GAP)*charWidth;
        final int sizeForValues=sizeForContent-sizeForCharDisplay;
        final int numVisibleWords=(sizeForValues/charWidth+WORD_COL_GAP)/(numCharsPerWordCol+WORD_COL_GAP);
        return Math.min(getNumWordsPerLine(),numVisibleWords);
        }

    /**Calculate rendering parameters (column widths, words per line and render width) from the size, the element size and the
     * number format.
     */
    protected void calculateRenderingParameters() {
        //calculate number of characters per memory element: digits needed for the largest unsigned value in the current radix
        numCharsPerMemElem=(int)Math.ceil(Math.log(BigInteger.ONE.shiftLeft(memElemSize*8).subtract(BigInteger.ONE).doubleValue())/
                Math.log(numberFormat.getRadix()));
        if (numberFormat.isSigned())
            ++numCharsPerMemElem;   //increase by 1 for sign
        // Elements of a word are separated by ELEM_COL_GAP only between them. For 4 one-byte hex
        // elements: 4*(2+1)-1 = 11.
        this.numCharsPerWordCol=(this.wordSize/memElemSize)*(numCharsPerMemElem+ELEM_COL_GAP)-ELEM_COL_GAP;
        // One character per byte plus a gap between elements. For a 4-byte word of 1-byte
        // elements: 3*1 + 4 = 7.
        numCharsPerCharCol=(this.wordSize/memElemSize-1)*ELEM_COL_GAP+this.wordSize;
        numWordsPerLine=calculateNumWordsPerLineToShow();
        numVisibleCharWordsPerLine=calculateNumCharWordsPerLineToShow();

        //calculate width in characters necessary for the content that will be displayed
        final int actualNumWordsPerLine=getNumWordsPerLine();
        //the number of characters to display a word is its size in memory elements multiplied by the number of characters per memory
        //element, plus the number of inter-memory-element separators
        final int wordSize=Globals.gArch.getMemoryWordSize();
        final int charsPerWord=((wordSize/memElemSize)*numCharsPerMemElem);
        final int numCharsPerWordCol=charsPerWord+(wordSize/memElemSize-1)*ELEM_COL_GAP;
        //total display width is address column width, word size, and word column separators
        if (!showEquivChars)
            renderWidth=(numAddressChars+actualNumWordsPerLine*(numCharsPerWordCol+WORD_COL_GAP)-WORD_COL_GAP)*charWidth;
        else
            renderWidth=(numAddressChars+actualNumWordsPerLine*(numCharsPerWordCol+WORD_COL_GAP)+
                         numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)-2*WORD_COL_GAP+CHAR_DISP_COL_GAP)*charWidth;
        }

    /**Encode the given big integer value to a character string of the given length.*/
    public static String convertToCharacters(BigInteger value,int numBytes) {
        // toByteArray is big-endian and minimal, and adds a leading 0x00 when a positive value has
        // its top bit set.
        byte[] valueBytes=value.toByteArray();
        // When the array is shorter than numBytes, the missing leading bytes are padded with the
        // sign byte.
        byte signByte=(byte)(valueBytes.length>0 && (valueBytes[0]&0x80)!=0 ? 0xff : 0x00);
        StringBuffer str=new StringBuffer(numBytes);
        for (int b=0;b<numBytes;++b) {
            // When the array is longer than numBytes, indexes start past 0, so only the low
            // numBytes bytes are kept. For value 0xFF and 1 byte, the array is [0x00, 0xFF] and
            // only 0xFF is used.
            int valueBytesIndex=b-(numBytes-valueBytes.length);
            byte byteValue=(valueBytesIndex>=0?valueBytes[valueBytesIndex]:signByte);
            // Casting a byte to char sign-extends, so bytes 0x80 to 0xFF become characters U+FF80
            // to U+FFFF.
            str.append((char)byteValue);
            }
        return str.toString();
        }

    /**Decode the given big integer value.*/
    public static BigInteger convertFromCharacters(String valueStr) {
        // One extra leading byte is allocated so the byte array is read as non-negative.
        byte[] valueBytes=new byte[valueStr.length()+1];
        valueBytes[0]=0x00;     //leading zero byte keeps the value non-negative
        for (int i=0;i<valueStr.length();++i)
            valueBytes[i+1]=(byte)valueStr.charAt(i);
        return new BigInteger(valueBytes);
        }


    /**Text field for editing the current value.*/
    protected class EditingTextField extends NumericalTextField implements FocusListener,KeyListener {
        /**If true, don't commit on next loss of focus.*/
        protected boolean discardNextFocusLost;

        /**Construct new editing text field.*/
        public EditingTextField() {
            // Starts with an empty field; the radix is set through setNumberFormat before value
            // editing.
            super(0,false);
            addFocusListener(this);
            addKeyListener(this);
            }

        /**Set character mode, i.e. allow all characters to be entered.*/
        public void setCharacterMode() {
            setDocument(new PlainDocument());
            }

        /**When focus is gained, do nothing.*/
        public void focusGained(FocusEvent e) {
            }

        /**When focus is lost, commit editing.  If focus change was the result of pressing enter or escape, do nothing.*/
        public void focusLost(FocusEvent e) {
            // Enter and Escape already finished the edit, so the focus loss that follows must not
            // commit a second time.
            if (discardNextFocusLost) {
                discardNextFocusLost=false;
                return;
                }
            // A null editingAddress means no edit is open, so a stray focus loss does nothing.
            if (editingAddress!=null)
                commitEdit();
            }

        /**Commit editing when enter is pressed and cancel it when escape is pressed; the next loss of focus is then ignored.*/
        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    discardNextFocusLost=true;
                    commitEdit();
                    e.consume();
                    break;
                case KeyEvent.VK_ESCAPE:
                    discardNextFocusLost=true;
                    cancelEdit();
                    e.consume();
                    break;
                }
            }

        /**When key is released, do nothing.*/
        public void keyReleased(KeyEvent e) {
            }

        /**When key is typed, do nothing.*/
        public void keyTyped(KeyEvent e) {
            }

        /**Commit the current edit.  If editinComplete() indicates that editing may not be terminated yet, reactivate the edit field.*/
        protected void commitEdit() {
            // The notifier decides whether the text is accepted; on false the field stays open
            // with the user's text.
            if (editNotify.editingComplete(editingAddress,getText(),editingValue)) {
                stopEditing();
                }
            else {
                //re-select text so user can correct in place
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requestFocusInWindow();
                        selectAll();
                        }
                    });
                }
            }

        /**Cancel the current edit.  If editingCancelled() indicates that editing may not be terminated yet, reactivate the edit
         * field.
         */
        protected void cancelEdit() {
            // Cancelling can also be refused by the notifier, which keeps the field open.
            if (editNotify.editingCancelled(editingAddress,editingValue))
                stopEditing();
            else {
                //re-select text so user can correct in place
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requestFocusInWindow();
                        selectAll();
                        }
                    });
                }
            }
        }


    //colors
    /**Color from which the addresses are drawn.*/
    public static final Color ADDRESS_COLOR=new Color(0,0,128);
    /**Color for the line separating address column from value column.*/
    public static final Color ADDRESS_COL_LINE_COLOR=new Color(225,225,255);
    /**Color for the line separating value column from character column.*/
    public static final Color CHAR_DISP_LINE_COLOR=Color.BLACK;
    /**Color for header line and value headers.*/
    public static final Color HEADER_COLOR=new Color(160,160,160);
    /**Color for the background behind the highlighted element.*/
    public static final Color VALUE_HIGHLIGHT_COLOR=new Color(255,225,255);
    /**Color to draw unchanged values with.*/
    public static final Color VALUE_COLOR=Color.BLACK;
    /**Color to draw changed values with.*/
    public static final Color DIFF_VALUE_COLOR=Color.RED;


    /**Number of characters to separate address column from the rest.*/
    public static final int ADDRESS_COL_GAP=3;

    /**Number of characters to separate value column from character display column.*/
    public static final int CHAR_DISP_COL_GAP=3;

    /**Number of characters between two words.*/
    public static final int WORD_COL_GAP=3;

    /**Number of characters between two memory elements.*/
    public static final int ELEM_COL_GAP=1;

    //component initialization
    private void initComponents() {
        // A null layout lets setBounds place the editing field exactly over the cell.
        setLayout(null);
        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        }
    }
