/*
 * Paints a scrolling list of disassembly lines and maps mouse positions back onto what was
 * painted. paint walks the shared lineList from topLineNode for at most linesToShow rows.
 * Instruction rows (type 2) get a fixed address column and an optional instruction-word column,
 * and every row goes to a LineRenderer through a GraphicsContext. While rendering, renderers
 * record Hoverable spans per row in lineHoverables, which mouseMoved and mouseClicked then search
 * to set tooltips and cursors and to fire Clickable actions. Hit testing therefore reflects the
 * last paint, and each paint reports the widest row back to the owning DisassemblyView.
 */
package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.Clickable;
import monitor.architecture.generic.ui.instruction.Hoverable;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;

import org.jdesktop.layout.GroupLayout;

@SuppressWarnings("serial")
class CodeView extends JPanel implements SessionListener, ComponentListener, MouseMotionListener,
					    MouseListener {
  /**
   * The full sequence of displayable lines. topLineNode is the node painted in row 0, and null
   * means nothing is drawn.
   */
  protected NodeLinkedList<LineInformation> lineList;
  protected NodeLinkedList.Node<LineInformation> topLineNode;
  //
  protected int linesToShow;
  /**
   * linesToShow also counts a partly visible last row, while completeLinesToShow counts only rows
   * that fit entirely (see calculateLinesToShow).
   */
  protected int completeLinesToShow;
  //
  protected final int addressColWidth;
  protected final int instrWordColWidth;
  protected final int charWidth;
  protected final int charHeight;
  protected final int charAscent;
  /**
   * Also moves the left clip used by paint and by both mouse handlers, so all three stay in step.
   */
  protected boolean showInstructionWords;
  //
  protected int horzOffset;
  //
  protected Map<Integer,List<Hoverable>> lineHoverables;
  //
  protected final DisassemblyView disassemblyView;
  
  /**
   * initComponents must run before the font metrics are read, because it installs the font the
   * widths are measured from.
   */
  public CodeView(DisassemblyView disassemblyView) {
    this.disassemblyView = disassemblyView;
    //
    initComponents();
    //
    this.lineList = new NodeLinkedList<LineInformation>();
    // Keyed by visible row index (0 for the top painted row), not by position in lineList.
    this.lineHoverables = new HashMap<Integer,List<Hoverable>>();
    //
    this.showInstructionWords = true;
    //
    this.horzOffset = 0;
    //
    FontMetrics fm = this.getFontMetrics(this.getFont());
    this.charWidth = fm.charWidth(' ');
    this.charHeight = fm.getHeight();
    this.charAscent = fm.getMaxAscent();
    //
    // Address column width
    {
      // For example, a 4-byte address gives 8 hex digits; with a 2-character prefix and the gap of
      // 3 that is 13 characters, or 91 pixels at a charWidth of 7.
      int numAddressColChars = Globals.gArch.getMemoryAddressSize()
			       * 2 // HEX
			       + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()
			       + CodeView.ADDRESS_COL_GAP;
      this.addressColWidth = numAddressColChars * this.charWidth;
    }
    // Instruction word column width
    {
      // For example, a 4-byte instruction gives 8 hex digits plus the gap of 3, so 11 characters.
      int numInstrWordColChars = Globals.gArch.getInstructionSize() * 2 // HEX
				 + CodeView.INSTRUCTION_WORD_COL_GAP;
      this.instrWordColWidth = numInstrWordColChars * this.charWidth;
    }
    //
    this.addComponentListener(this);
    this.addMouseListener(this);
    this.addMouseMotionListener(this);
    //
    Globals.gArch.addSessionListener(this);
  }
  
  
  public void onSessionPreStart(Architecture arch) {
  }
  
  public void onSessionStart(Architecture arch) {
  }
  
  public void onSessionPreEnd(Architecture arch) {
  }
  
  public void onSessionEnd(Architecture arch) {
  }
  
  /**
   * Drops the top node together with the list, so the next paint walks no stale nodes and the next
   * mouse event finds no spans.
   */
  public void onSessionClear(Architecture arch) {
    this.lineHoverables.clear();
    //
    this.topLineNode = null;
    this.lineList.clear();
  }
  
  public int getLinesToShow()
  {
    return this.linesToShow;
  }
  
  public int getCompleteLinesToShow()
  {
    return this.completeLinesToShow;
  }
  
  public NodeLinkedList<LineInformation> getLineList()
  {
    return this.lineList;
  }
  
  public NodeLinkedList.Node<LineInformation> getTopLineNode()
  {
    return this.topLineNode; 
  }
  
  public void setTopLineNode(NodeLinkedList.Node<LineInformation> topLineNode)
  {
    this.topLineNode = topLineNode;
  }
  
  
  public void componentHidden(ComponentEvent e) {
  }
  
  public void componentMoved(ComponentEvent e) {
  }
  
  /**
   * linesToShow stays 0 until the first resize, so paint draws no rows before the panel has been
   * sized.
   */
  public void componentResized(ComponentEvent e) {
    calculateLinesToShow();
  }
  
  public void componentShown(ComponentEvent e) {
  }
  
  
  public void mouseDragged(MouseEvent e) {
  }
  
  /**
   * x is shifted by the left clip and horzOffset into the same pixel space that addHoverable gives
   * the spans. For example, with charHeight 15, y = 47 falls in row 3.
   */
  public void mouseMoved(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    //
    boolean found = false;
    //
    int leftClip = this.addressColWidth + (this.showInstructionWords?this.instrWordColWidth:0);
    // Over the address or word column nothing can match, so the cursor and tooltip are reset
    // below.
    if (x >= leftClip) {
      x = x - this.horzOffset - leftClip;
      int lineNum = y / this.charHeight;
      //
      List<Hoverable> hoverables = this.lineHoverables.get(lineNum);
      if (hoverables != null) {
	Iterator<Hoverable> iter = hoverables.iterator();
	//
	while (iter.hasNext() && !found) {
	  Hoverable hoverable = iter.next();
	  //
	  switch (hoverable.testInSpan(x)) {
	    case IN:
	      this.setToolTipText(hoverable.getToolTipText());
	      //
	      if (hoverable instanceof Clickable)
		this.setCursor(CodeView.HAND_CURSOR);
	      else			 
		this.setCursor(null);
	      //
	      found = true;
	      //
	      break;
	  }
	}
      }
    }
    //
    if (!found) {
      // Reached when no span matched, clearing any tooltip or hand cursor left from an earlier
      // move.
      this.setCursor(null);
      this.setToolTipText(null);
    }
  }
  
  public void mouseClicked(MouseEvent e) {
    // Only the primary button triggers an action.
    if (e.getButton() == MouseEvent.BUTTON1) {
      int x = e.getX();
      int y = e.getY();
      //
      boolean found = false;
      //
      int leftClip = this.addressColWidth + (this.showInstructionWords?this.instrWordColWidth:0);
      if (x >= leftClip) {
	x = x - this.horzOffset - leftClip;
	int lineNum = y / this.charHeight;
	//
	List<Hoverable> hoverables = this.lineHoverables.get(lineNum);
	if (hoverables != null) {
	  Iterator<Hoverable> iter = hoverables.iterator();
	  //
	  while (iter.hasNext() && !found) {
	    Hoverable hoverable = iter.next();
	    //
	    if (hoverable instanceof Clickable) {
	      switch (hoverable.testInSpan(x)) {
		case IN:
		  ((Clickable)hoverable).clicked();
		  //
		  this.setCursor(null);
		  //
		  found = true;
		  //
		  break;
	      }
	    }
	  }
	}
      }
    }
  }
  
  public void mouseEntered(MouseEvent e) {
  }
  
  public void mouseExited(MouseEvent e) {
  }
  
  public void mousePressed(MouseEvent e) {
  }
  
  public void mouseReleased(MouseEvent e) {
  }
  
  
  /**
   * Draws the fixed columns on g, which is not translated, and the renderer output on gInstr,
   * which is clipped and shifted. The widest row plus the fixed columns is passed to
   * setMaxCodeViewWidth. lineHoverables is cleared first, so the spans always match the rows on
   * screen.
   */
  public void paint(Graphics g) {
    g.setFont(this.getFont());
    Dimension size = this.getSize();
    //
    g.setColor(this.getBackground());
    g.fillRect(0, 0, size.width, size.height);
    //
    g.setColor(this.getForeground());
    // Display instructions
    Graphics gInstr = g.create();
    this.lineHoverables.clear();
    // The context numbers rows from 0 and advances once per endLine, in step with the loop's line
    // counter.
    GraphicsContext lineRendererContext = new GraphicsContext(gInstr);
    lineRendererContext.setParameterValue("tab size",
				          Globals.gArch.getUserInterface().getTabSize());
    int leftClip = this.addressColWidth
		   + (this.showInstructionWords?this.instrWordColWidth:0);
    // The clip keeps horizontally shifted renderer output from drawing over the fixed columns.
    // Math.max avoids a negative width when the panel is narrower than those columns.
    gInstr.setClip(leftClip, 0,
		   Math.max(0, size.width - leftClip), size.height);
    gInstr.translate(leftClip, 0);
    // Apply horizontal offset
    gInstr.translate(this.horzOffset, 0);
    //
    int maxWidth = 0;
    NodeLinkedList.Node<LineInformation> curNode = this.topLineNode;
    InstructionDisplayManager instrDispManager = Globals.gArch.getUserInterface()
						 .getInstructionDisplayManager();
    for (int line = 0; curNode != null && line < this.linesToShow; line++) {
      // Begin rendering line
      lineRendererContext.beginLine();
      //
      LineInformation lineInfo = curNode.value;
      // Get line renderer
      LineRenderer lineRenderer = instrDispManager.getLineRenderer(lineInfo.type);
      //
      // Type 2: instruction line
      if (lineInfo.type == 2) {
	// Render address column (horizontally)
	Instruction instr = (Instruction)lineInfo.obj;
	// Current instruction?
	if (instr.getAddress().equals(this.disassemblyView.getCurrentInstructionAddress())) {
	  // The current instruction takes precedence: the highlight colour is only tried when the row
	  // is not the current one.
	  g.setColor(CodeView.CURRENT_INSTRUCTION_HIGHLIGHT_COLOR);
	  g.fillRect(0, (line * this.charHeight),
		     size.width, this.charHeight);
	}
	// Instruction highlighted?
	else if (instr.getAddress().equals(this.disassemblyView.getHighlightedInstructionAddress())) {
	  g.setColor(CodeView.INSTRUCTION_HIGHLIGHT_COLOR);
	  g.fillRect(0, (line * this.charHeight),
		     size.width, this.charHeight);
	}
	//
	g.setColor(CodeView.ADDRESS_COLOR);
	// Drawn on the untranslated g, so the address stays put while horzOffset scrolls the rest of
	// the row.
	g.drawString(Globals.gArch.convertMemoryAddressValueToString(instr.getAddress(),
								    NumberFormat.UNSIGNED_HEXADECIMAL,
								    true, true),
		     0, (line * this.charHeight) + this.charAscent);
	//
	if (this.showInstructionWords) {
	  g.setColor(CodeView.WORD_COLOR);
	  // A missing instruction word is shown as "?".
	  g.drawString(((instr != null) && (instr.getWord() != null)
			? Globals.gArch.convertInstructionValueToString(instr.getWord(),
									NumberFormat.UNSIGNED_HEXADECIMAL,
									true, false)
			: "?"),
		       this.addressColWidth,
		       (line * this.charHeight) + this.charAscent);
	}
      }
      //
      lineRenderer.render(lineRendererContext, lineInfo.obj);
      //
      int lineWidth = lineRendererContext.getPosition() * this.charWidth;
      // maxWidth is measured in pixels from the left clip and ignores horzOffset, so it is the
      // full content width.
      if (lineWidth > maxWidth)
	maxWidth = lineWidth;
      //
      gInstr.translate(0, this.charHeight);
      //
      curNode = curNode.getNext();
      //
      // End rendering line
      lineRendererContext.endLine();
    }
    // Display instruction address column line
    int colX = this.addressColWidth - CodeView.ADDRESS_COL_GAP * this.charWidth / 2;
    g.setColor(CodeView.INSTRUCTION_ADDRESS_COL_LINE_COLOR);
    g.drawLine(colX, 0,
	       colX, size.height);
    // Display instruction word column line
    if (this.showInstructionWords) {
      colX = this.addressColWidth + this.instrWordColWidth
	      - CodeView.INSTRUCTION_WORD_COL_GAP * this.charWidth / 2;
      g.setColor(CodeView.INSTRUCTION_WORD_COL_LINE_COLOR);
      g.drawLine(colX, 0,
		 colX, size.height);
    }
    //
    this.disassemblyView.setMaxCodeViewWidth(this.addressColWidth
					     + (this.showInstructionWords?this.instrWordColWidth:0)
					     + maxWidth);
  }
  
  public boolean areInstructionWordsShown() {
    return this.showInstructionWords;
  }
  
  /**
   * Only stores the flag; the change takes effect on the next paint and the next mouse event.
   */
  public void setShowInstructionWords(boolean showInstructionWords) {
    this.showInstructionWords = showInstructionWords;
  }
  
  /**
   * Content is drawn horzOffset pixels right of the clip edge, so a negative value brings text
   * further right into view.
   */
  public void setHorizontalOffset(int horzOffset) {
    this.horzOffset = horzOffset;
  }
  
  private void calculateLinesToShow() {
    // For example, a height of 100 with charHeight 15 gives linesToShow = ceil(6.67) = 7 and
    // completeLinesToShow = 6.
    this.linesToShow = (int)Math.ceil((float)this.getSize().height / this.charHeight);
    this.completeLinesToShow = this.getSize().height / this.charHeight;
  }
  
  
  /**
   * type picks the LineRenderer. For type 2, paint treats obj as an Instruction and adds the
   * address and word columns.
   */
  protected static class LineInformation {
    public final int type;
    public final Object obj;
    
    public LineInformation(int type, Object obj) {
      this.type = type;
      this.obj = obj;
    }
  }
  
  
  /**
   * Exposes character-cell positions to renderers. Text is drawn at baseline charAscent because
   * paint moves gInstr down one row after each line.
   */
  protected class GraphicsContext extends LineRendererContext {
    protected final Graphics g;
    protected final Font plainFont;
    protected int charPos;
    protected int lineNum;
    
    public GraphicsContext(Graphics g) {
      this.g = g;
      // Style changes are always derived from this plain base, so successive setFontStyle calls do
      // not combine.
      this.plainFont = g.getFont().deriveFont(Font.PLAIN);
    }
    
    /**
     * Clears spans already registered for this row, so the row is not hit-tested against stale
     * entries.
     */
    public void beginLine() {
      this.charPos = 0;
      //
      this.g.setFont(this.plainFont);
      //
      List<Hoverable> hoverables = lineHoverables.get(this.lineNum);
      if (hoverables != null)
	hoverables.clear();
    }
    
    /**
     * Must pair with beginLine, because addHoverable files spans under the current lineNum.
     */
    public void endLine() {
      this.lineNum++;
    }
    
    /**
     * Rows are delimited only by beginLine and endLine, which keep lineNum aligned with the paint
     * loop.
     */
    public void reset() {
      throw new UnsupportedOperationException("Use beginLine/endLine instead.");
    }
    
    //! @return The display
    public InstructionDisplay getInstructionDisplay() {
      return disassemblyView;
    }
    
    public void setColor(Color color) {
      this.g.setColor(color);
    }
    
    public void setFontStyle(int style) {
      this.g.setFont(this.plainFont.deriveFont(style));
    }
    
    //! @return The character position
    public int getPosition() {
      return this.charPos;
    }
    
    public void renderText(String text) {
      // Advances one cell per character, so the position assumes each character occupies charWidth
      // pixels.
      this.g.drawString(text, this.charPos * charWidth, charAscent);
      this.charPos += text.length();
    }
    
    public void skipCharacters(int charsToSkip) {
      this.charPos += charsToSkip;
    }
    
    public void addHoverable(int leftPos, int rightPos, Hoverable hoverable) {
      // Bounds are stored in pixels relative to the clip edge, excluding horzOffset, which matches
      // the x computed in the mouse handlers.
      hoverable.setBounds(leftPos * charWidth, rightPos * charWidth);
      //
      List<Hoverable> hoverables = lineHoverables.get(this.lineNum);
      if (hoverables == null) {
	// A row's list is created on its first span and then reused; beginLine and paint only clear
	// it.
	hoverables = new Vector<Hoverable>();
	lineHoverables.put(this.lineNum, hoverables);
      }
      hoverables.add(hoverable);
    }
    
    public boolean hasHoverableSupport() {
      return true;
    }
  }
  
  
  public static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
  /**
   * Gaps are counted in characters and converted to pixels with charWidth.
   */
  public static final int ADDRESS_COL_GAP = 3;
  public static final int INSTRUCTION_WORD_COL_GAP = 3;
  public static final Color CURRENT_INSTRUCTION_HIGHLIGHT_COLOR = new Color(255, 255, 172);
  public static final Color INSTRUCTION_HIGHLIGHT_COLOR = new Color(255, 225, 255);
  public static final Color INSTRUCTION_ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);
  public static final Color INSTRUCTION_WORD_COL_LINE_COLOR = new Color(225, 225, 225);
  public static final Color ADDRESS_COLOR = new Color(0, 0, 128);
  public static final Color WORD_COLOR = new Color(160, 160, 160);
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    // The font set here is the one the constructor measures for charWidth, charHeight and
    // charAscent.
    setBackground(new Color(255, 255, 255));
    setFont(new Font("Monospaced", 0, 12));
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(0, 545, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(0, 421, Short.MAX_VALUE)
    );
  }//GEN-END:initComponents
}
