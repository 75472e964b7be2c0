/*
 * Shows a scrollable window of debugger memory as rows of words, and lets the user change the
 * format, edit cells in place and step back and forth through visited addresses. The display
 * settings live in fields. setContentViewRenderParameters pushes them into ContentView, and
 * updateDisplay then resets the content and diff iterators to the visible range under the content
 * view's render lock and repaints. Session callbacks enable the controls, build the iterators and
 * show address zero, while debug-action callbacks block edits during debugger activity and refresh
 * afterwards. Mapping the visible range runs on the MemMapThread daemon, which
 * queryVisibleMemoryRegion signals and can wait on.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.math.BigInteger;
import java.util.concurrent.locks.Lock;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.UIManager;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
* Displays memory in the simulator.  Provides various user controls for
* modifying the content view in desired ways.
**/
public class MemoryView extends JPanel
    implements AdjustmentListener, DebugEventListener, SessionListener,
               MemoryListener, MouseListener, MouseWheelListener, KeyListener,
               EditingNotification, MemoryDisplay
{
  /**
  * The ContentView component which renders the memory.
  **/
  protected ContentView contentView;

  /**
  * The top address currently shown in the content view.
  **/
  protected BigInteger topAddress;

  /**
  * The memory element size (in bytes) currently shown by the content view.
  **/
  protected int memElemSize;

  /**
  * The number of memory element words rendered per line in the content view.
  **/
  protected int numWordsPerLine;

  /**
  * The number format currently used by the content view.
  **/
  protected NumberFormat numberFormat;

  /**
  * Whether to show characters that are equivalent to the hex. values in the
  * memory view.
  **/
  protected boolean showEquivChars;

  /**
  * The number of lines to show in the content view.
  **/
  private int numLinesToShow;

  /**
  * The pixel offset that the memory view is shifted to the left (because of
  * the horizontal scrollbar).
  **/
  protected int horzOffset;

  /**
  * Whether to display memory using the left-to-right display order, or
  * alternatively, the right-to-left display order.
  **/
  protected boolean leftToRight;

  /**
  * The current content iterator and diff. iterator for the (visible) range of
  * contents shown in the content view.  Updated whenver the content view is
  * updated.
  **/
  protected Memory.ContentIterator contentIter;
  /**
   * Both iterators are null before a session starts and after it is cleared, and
   * queryVisibleMemoryRegion, updateDisplay and scrolling all check for null and then skip the
   * memory work.
   */
  protected Memory.DiffIterator diffIter;

  /**
   * Its value is not a position but a pending line delta: adjustmentValueChanged scrolls by the
   * change since lastVertScrollValue and returns the bar to 0, inside the -4096..4096 range set in
   * the constructor.
   */
  protected JScrollBar vertScrollBar;
  /**
   * Its value is the left edge in pixels of the visible part of a rendered line; horzOffset holds
   * the negation of this value.
   */
  protected JScrollBar horzScrollBar;

  protected JMenu menuViewAs;
  /**
   * One item per entry of the architecture's memory element sizes, in the same order;
   * toggleCharMode treats index 0 as the byte view and matches items to sizes by index.
   */
  protected JRadioButtonMenuItem[] menuItemsViewAs;
  protected JMenu menuNumWordsPerLine;
  /**
   * Eight items: indices 0 to 6 select 1, 2, 4, 8, 16, 32 and 64 words, and index 7 selects Auto.
   */
  protected JRadioButtonMenuItem[] menuItemsNumWordsPerLine;
  protected JMenu menuNumberFormat;
  protected NumberFormatPopupMenu numberFormatPopupMenu;
  protected JMenu menuDisplayOrder;
  /**
   * Index 0 is left-to-right and index 1 is right-to-left.
   */
  protected JRadioButtonMenuItem[] menuItemsDisplayOrder;
  protected JCheckBoxMenuItem menuItemShowEquivChars;
  /**
   * Created in createPopupMenu only when the architecture's first memory element size is one byte.
   */
  protected JMenuItem menuItemCharMode;
  /**
   * True while character mode is active; the three cache fields hold the element size, display
   * order and equivalent-character setting that toggleCharMode restores on leaving it.
   */
  protected boolean inCharMode;
  protected int charModeCache_memElemSize;
  protected boolean charModeCache_leftToRight;
  protected boolean charModeCache_showEquivChars;

  /**
   * Built in initLayout, each with this view passed in; the fill and load panels start hidden and
   * all three start disabled.
   */
  protected GotoAddressPanel gotoAddressPnl;
  protected MemoryFillPanel memFillPnl;
  protected LoadFilePanel loadFilePnl;

  /**
  * Whether to allow memory values to be modified.  Should be false when
  * certain debugger events are occuring.
  **/
  protected boolean allowEdits;

  /**
  * A linked list of visited addresses.  The user can traverse this list by
  * moving left and right.
  **/
  protected NodeLinkedList<BigInteger> visitedAddresses;

  /**
  * The current node in visitedAddresses that indicates the current visited
  * address.
  **/
  protected NodeLinkedList.Node<BigInteger> currentVisitedAddressNode;

  /**
  * Font-related dimensional constants.
  **/
  protected final int charWidth;
  /**
   * charWidth is the width of a space in the panel font and sets the horizontal unit and page
   * steps; charHeight sets how many lines a vertical page step moves.
   */
  protected final int charHeight;

  /**
   * The top address, which is whatever was requested by the user, regardless
   * of whether it was the nearest multiple padding (as used internally).
   */
  protected BigInteger userTopAddress;

  /**
   * The vertical bar value seen at the previous adjustment of a drag; the difference to the new
   * value is the number of lines to scroll. It is zeroed when the drag ends.
   */
  protected int lastVertScrollValue;

  /**
   * Started in the constructor as a daemon thread, so it does not keep the JVM alive; its monitor
   * is also what queryVisibleMemoryRegion waits on for a mapping to finish.
   */
  protected MemMapThread memMapThread;

  /**
   * Identity tokens used as keys with the UI manager; each one maps to an Action and to a handler
   * method registered by name in registerAndInitEvents.
   */
  public final Object EVENT_GOTO_ADDRESS;
  public final Object EVENT_FILL;
  public final Object EVENT_LOAD_FILE;

  /**
   * Builds the components, wires the listeners, registers the actions and picks default settings
   * before any session exists, so all memory controls start disabled.
   */
  public MemoryView()
  {
    // Sets the monospaced font that the character metrics further down are measured from.
    initComponents();

    allowEdits = false;

    // Creates contentView, the scrollbars and the panels, which the listener wiring below relies
    // on.
    initLayout();

    gotoAddressPnl.setEnabled(false);

    memFillPnl.setEnabled(false);
    memFillPnl.setVisible(false); // Initially collapsed

    loadFilePnl.setEnabled(false);
    loadFilePnl.setVisible(false); // Initially collapsed

    // A resize changes how many lines fit, so the visible range must be recomputed and mapped
    // again.
    contentView.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e)
      { contentViewResized(e); }
    });

    // Mouse and key events from the content view and both scrollbars all come to this object, and
    // the handlers dispatch on the event source.
    addMouseListener(this);
    contentView.addMouseListener(this);
    horzScrollBar.addMouseListener(this);
    vertScrollBar.addMouseListener(this);

    contentView.addKeyListener(this);
    horzScrollBar.addKeyListener(this);
    vertScrollBar.addKeyListener(this);

    contentView.addMouseWheelListener(this);
    vertScrollBar.addMouseWheelListener(this);

    horzScrollBar.addAdjustmentListener(this);
    vertScrollBar.addAdjustmentListener(this);

    FontMetrics fm =  getFontMetrics(getFont());
    charWidth = fm.charWidth(' ');
    charHeight = fm.getHeight();
    horzScrollBar.setUnitIncrement(charWidth);
    // Value 0 with extent 1 over -4096..4096 keeps the bar centred so it can move both ways, and
    // each move is read as a line delta.
    vertScrollBar.setValues(0, 1, -4096, 4096);

    EVENT_GOTO_ADDRESS = new Object();
    EVENT_FILL = new Object();
    EVENT_LOAD_FILE = new Object();
    registerAndInitEvents();

    // createPopupMenu fetches the registered actions for its last three items, so it must run
    // after registerAndInitEvents.
    JPopupMenu popupMenu = createPopupMenu();
    contentView.setComponentPopupMenu(popupMenu);

    // The element size defaults to the architecture word size, and the last View-as item is marked
    // selected to go with it.
    memElemSize = Globals.gArch.getMemoryWordSize();
    menuItemsViewAs[menuItemsViewAs.length - 1].setSelected(true);

    numWordsPerLine = 4;
    // Index 2 is the 4-word item (1 << 2).
    menuItemsNumWordsPerLine[2].setSelected(true);

    numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
    numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);

    leftToRight = true;
    menuItemsDisplayOrder[0].setSelected(true);

    showEquivChars = false;
    menuItemShowEquivChars.setSelected(false);

    contentIter = null;
    diffIter = null;

    horzOffset = 0;
    topAddress = BigInteger.ZERO;

    // From here on, session callbacks decide when the controls are enabled.
    Globals.gArch.addSessionListener(this);

    memMapThread = new MemMapThread();
    memMapThread.setDaemon(true);
    memMapThread.start();

    // These stay disabled until onSessionStart enables them.
    menuViewAs.setEnabled(false);
    menuNumWordsPerLine.setEnabled(false);
    menuNumberFormat.setEnabled(false);
    menuDisplayOrder.setEnabled(false);
    menuItemCharMode.setEnabled(false);
    menuItemShowEquivChars.setEnabled(false);

    // Pushes the defaults with null iterators, so the content view has valid parameters before the
    // first session.
    setContentViewRenderParameters();

    visitedAddresses = new NodeLinkedList<>();
    currentVisitedAddressNode = null;
  }

  /**
   * Puts the address at the top, gives the view focus and appends the address to the visited
   * history. Any entries after the current node are unlinked first, so with history A, B, C and
   * the current node at A, displaying D leaves A, D.
   */
  public void displayAddress(BigInteger address)
  {
    showAddressAtTop(address);
    contentView.requestFocusInWindow();

    // Add the address to the chain of visited addresses:
    if (
      (currentVisitedAddressNode != null) &&
      (currentVisitedAddressNode.getNext() != null)
    )
    {
      visitedAddresses.unlink(
        currentVisitedAddressNode.getNext(),
        visitedAddresses.getTail()
      );
    }
    currentVisitedAddressNode = visitedAddresses.addToTail(address);

    updateDisplay();
  }

  public ContentView getContentView()
  { return contentView; }

  /**
   * Shows the given address at the top of the view. If possible, this will make
   * the displayed address exactly the given address. However, this may require
   * padding if a partial word would be displayed.
   */
  public void showAddressAtTop(BigInteger address)
  {
    // Only the words-per-line value is used below; the other two getters' results are discarded.
    int numWordsPerLine = contentView.getNumWordsPerLine();
    contentView.getMemoryElementSize();
    contentView.getNumLinesToShow();

    // The internal top address is the multiple of the line span nearest below
    // the specified address (ensures full words are displayed):
    BigInteger addressMultiple = BigInteger.valueOf(numWordsPerLine * 
                                                    Globals.gArch
                                                      .getMemoryWordSize());

    // Example: with 4 words per line and a 4-byte word the span is 16, so a request for 0x1234
    // keeps userTopAddress at 0x1234 and sets topAddress to 0x1230.
    userTopAddress = address;
    topAddress = userTopAddress.subtract(userTopAddress.remainder(
      addressMultiple));

    // The content view must receive the new top address before ensureAddressIsVisible, which reads
    // back the top address and horizontal offset it may have adjusted.
    setContentViewRenderParameters();
    ensureAddressIsVisible(userTopAddress);
    // Waits for the mapping thread, so the new region is mapped before the final refresh.
    queryVisibleMemoryRegion(false);
  }

  /**
   * Lets the content view adjust its own top address and horizontal offset, then copies both back
   * and moves the horizontal bar to the negated offset.
   */
  public void ensureAddressIsVisible(BigInteger address)
  {
    contentView.ensureAddressIsVisible(address);
    topAddress = contentView.getTopAddress();
    horzOffset = contentView.getHorzOffset();
    horzScrollBar.setValue(-horzOffset);
  }

  /**
   * Called by the content view when an edit is committed; false rejects the edit. isValue selects
   * between parsing a number in the current format and reading a run of characters.
   */
  @Override
  public boolean editingComplete(BigInteger editedAddress, String editedValue,
                                 boolean isValue)
  {
    if (isValue)
      return valueEditingComplete(editedAddress, editedValue);
    else
      return charEditingComplete(editedAddress, editedValue);
  }

  /**
   * Parses the text with the current element size and number format, checks that it lies in the
   * element's range and writes it to debugger memory. Each rejection shows a dialog or logs an
   * error and returns false.
   */
  protected boolean valueEditingComplete(BigInteger editedAddress,
                                         String editedValue)
  {
    BigInteger value;

    try
    {
      // A parse failure shows an error dialog and rejects the edit without writing anything.
      value = Util.convertFromString(editedValue, memElemSize, numberFormat);
    }
    catch (NumberFormatException ex)
    {
      JOptionPane.showMessageDialog(this, "Invalid memory value." ,
        Globals.gArch.getUserInterface().
          getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
        JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // For n-byte elements the signed range is -2^(8n-1) to 2^(8n-1)-1; for 2-byte elements the
    // lower bound computed here is -32768.
    if (numberFormat.isSigned())
    {
      BigInteger bound = BigInteger.ONE.shiftLeft(memElemSize * 8 - 1).negate();
      if (value.compareTo(bound) < 0)
      {
        // The bound is rendered in the current number format, so the message matches what the user
        // typed.
        String boundStr = Util.convertToString(bound, memElemSize,
                            numberFormat, (numberFormat.getRadix() != 10),
                            true);
        JOptionPane.showMessageDialog(this,
          "The memory value '" + numberFormat.getPrefix() + editedValue +
          "' exceeds the lowest possible value ("  + boundStr  + ").",
          Globals.gArch.getUserInterface().
            getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
          JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // Bound is now the upper limit:
      bound = bound.negate().subtract(BigInteger.ONE);
      // Negating and subtracting one turns the lower bound into the upper one, for example -32768
      // into 32767 for 2-byte elements.
      if (value.compareTo(bound) > 0)
      {
        String boundStr = Util.convertToString(bound, memElemSize,
                            numberFormat, (numberFormat.getRadix() != 10),
                            true);
        JOptionPane.showMessageDialog(this,
          "The memory value '" + numberFormat.getPrefix() + editedValue +
          "' exceeds the highest possible value (" + boundStr  + ").",
          Globals.gArch.getUserInterface().
            getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
          JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    else
    {
      // The unsigned upper limit is 2^(8n)-1, for example 255 for 1 byte; only this upper limit is
      // checked on this path.
      BigInteger bound = BigInteger.ONE.shiftLeft(memElemSize * 8).
                           subtract(BigInteger.ONE);
      if (value.compareTo(bound) > 0)
      {
        String boundStr = Util.convertToString(bound, memElemSize,
                            numberFormat, (numberFormat.getRadix() != 10),
                            true);
        JOptionPane.showMessageDialog(this,
          "The memory value '" + numberFormat.getPrefix() + editedValue +
          "' exceeds the highest possible value (" + boundStr  + ").",
          Globals.gArch.getUserInterface().
            getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
          JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    try {
      // Any exception from the write is logged with the address in unsigned hex, and the edit is
      // rejected.
      Globals.gArch.getDebugger().getMemory().setValue(editedAddress, value, memElemSize);
      return true;
    } catch (Exception e) {
      Logger.error("ERROR: Could not set memory value @ "
        + Globals.gArch.convertMemoryAddressValueToString(editedAddress,
                                                          NumberFormat.UNSIGNED_HEXADECIMAL,
                                                          true, true)
        + ". (" + e + ")");
      return false;
    }
  }

  /**
   * Accepts exactly one character per byte of the element, for example 4 characters for a 4-byte
   * element. It converts them with ContentView.convertFromCharacters and writes the result.
   */
  protected boolean charEditingComplete(BigInteger editedAddress,
                                        String editedValue)
  {
    if (editedValue.length() != memElemSize)
    {
      JOptionPane.showMessageDialog(this,
        "The string '" + editedValue + "' must have exactly " + memElemSize +
        " character" + ((memElemSize == 1) ? "" : "s") + ".",
        Globals.gArch.getUserInterface().
          getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
        JOptionPane.ERROR_MESSAGE);
      return false;
    }

    BigInteger value = ContentView.convertFromCharacters(editedValue);

        try {
            Globals.gArch.getDebugger().getMemory().setValue(editedAddress, value, memElemSize);
            return true;
        } catch (Exception e) {
            Logger.error("ERROR: Could not set memory value @ "
                + Globals.gArch.convertMemoryAddressValueToString(editedAddress,
                    NumberFormat.UNSIGNED_HEXADECIMAL,
                    true, true)
                + ". (" + e + ")");
            return false;
        }
  }

  /**
   * Cancelling always succeeds and writes nothing.
   */
  @Override
  public boolean editingCancelled(BigInteger editedAddress, boolean isValue) {
    return true;
  }

  @Override
  public void onSessionPreStart(Architecture arch) {
  }

  /**
   * Enables every control, subscribes to debugger and memory events and resets both top addresses
   * to zero.
   */
  @Override
  public void onSessionStart(Architecture arch) {
    gotoAddressPnl.setEnabled(true);
    Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(true);

    memFillPnl.setEnabled(true);
    Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(true);

    loadFilePnl.setEnabled(true);
    Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(true);

    arch.getDebugger().addDebugEventListener(this);
    arch.getDebugger().getMemory().addMemoryListener(this);

    menuViewAs.setEnabled(true);
    menuNumWordsPerLine.setEnabled(true);
    menuNumberFormat.setEnabled(true);
    menuDisplayOrder.setEnabled(true);
    menuItemCharMode.setEnabled(true);
    menuItemShowEquivChars.setEnabled(true);

    userTopAddress = BigInteger.ZERO;
    topAddress = BigInteger.ZERO;

    // The render parameters must be pushed first, because createContentIterators sizes its range
    // from the content view's top address, line count and words per line.
    setContentViewRenderParameters();

    createContentIterators();

    showAddressAtTop(userTopAddress);

    // Edits are allowed only once the iterators exist and the first region has been shown.
    allowEdits = true;
  }

  @Override
  public void onSessionPreEnd(Architecture arch) {
  }

  /**
   * Unsubscribes from the debugger and blocks edits, but leaves the goto panel, the menus and the
   * iterators in place; onSessionClear disables or drops those.
   */
  @Override
  public void onSessionEnd(Architecture arch) {
    memFillPnl.setEnabled(false);
    Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(false);

    loadFilePnl.setEnabled(false);
    Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(false);

    arch.getDebugger().removeDebugEventListener(this);
    arch.getDebugger().getMemory().removeMemoryListener(this);

    allowEdits = false;

    // Any edit in progress is abandoned.
    stopEditing();
  }

  /**
   * Drops the history and the iterators, so the updateDisplay call below repaints with no memory
   * content.
   */
  @Override
  public void onSessionClear(Architecture arch) {
    visitedAddresses.clear();
    currentVisitedAddressNode = null;

    gotoAddressPnl.setEnabled(false);
    Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(false);

    contentIter = null;
    diffIter = null;
    updateDisplay();

    menuViewAs.setEnabled(false);
    menuNumWordsPerLine.setEnabled(false);
    menuNumberFormat.setEnabled(false);
    menuDisplayOrder.setEnabled(false);
    menuItemCharMode.setEnabled(false);
    menuItemShowEquivChars.setEnabled(false);
  }

  /**
   * Memory can change while the debugger acts, so editing is closed and blocked until
   * onDebugActionEnd.
   */
  @Override
  public void onDebugActionStart(Debugger debugger) {
    allowEdits = false;
    stopEditing();
  }

  @Override
  public void onDebugActionEnd(Debugger debugger) {
    // Refreshes without waiting; the mapping thread calls updateDisplay itself when it finishes.
    queryVisibleMemoryRegion(true);
    allowEdits = true;
  }

  @Override
  public void onSingleStepStart(Debugger debugger) {
  }

  @Override
  public void onSingleStepEnd(Debugger debugger) {
  }

  @Override
  public void onContinueStart(Debugger debugger) {
  }

  @Override
  public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
  }

  /**
   * A reset can change any memory, so the visible region is mapped again without waiting.
   */
  @Override
  public void onSystemReset(Debugger debugger) {
    queryVisibleMemoryRegion(true);
  }

  /**
   * Any change repaints the whole visible range; the given address bounds are not used.
   */
  @Override
  public void onMemoryValueChanged(Memory memory, BigInteger startAddress, BigInteger endAddress) {
    updateDisplay();
  }

  /**
   * Handles both scrollbars: the horizontal value becomes the negated pixel offset, and the
   * vertical value is read as a line delta.
   */
  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {

      if (e.getSource() == horzScrollBar) {
          horzOffset = -(e.getValue());
          updateDisplay();
      } else if (e.getSource() == vertScrollBar) {
          int newValue = e.getValue();

          // The vertical scroll bar value is a relative line delta:
          scrollContentViewByLines(newValue - lastVertScrollValue);

          // Example: a drag from 0 to 3 and then to 5 scrolls 3 lines and then 2.
          // lastVertScrollValue is zeroed before setValue(0), so the event that call fires
          // computes a delta of 0 and scrolls nothing.
          if (!e.getValueIsAdjusting()) {
              // Reset to ensure that the user can scroll indefinitely (at least
              // one way).
              lastVertScrollValue = 0;
              vertScrollBar.setValue(0);
          } else {
              lastVertScrollValue = newValue;
          }
      }
  }

  /**
   * A double left click starts an in-place edit, but only while edits are allowed.
   */
  @Override
  public void mouseClicked(MouseEvent e) {
      Object src = e.getSource();

      if (src == contentView) {
          if ((e.getButton() == MouseEvent.BUTTON1) && allowEdits) {
              if (e.getClickCount() == 2) {
                  // beginEdit may scroll the cell into view, so the top address and horizontal bar
                  // are read back and the region is mapped again.
                  boolean isEditing = contentView.beginEdit(e.getX(), e.getY());
                  if (isEditing) {
                      topAddress = contentView.getTopAddress();
                      horzScrollBar.setValue(-(contentView.getHorzOffset()));
                      updateDisplay();
                      queryVisibleMemoryRegion(false);
                  }
              }
          }
      }
  }

  @Override public void mouseEntered(MouseEvent e) { }

  @Override public void mouseExited(MouseEvent e) { }

  /**
   * A left click anywhere gives focus to the content view, so its key handling works even after a
   * scrollbar took focus.
   */
  @Override
  public void mousePressed(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
          contentView.requestFocusInWindow(); // So that we can receive key events even if one of the scrollbars have the focus.
      }
  }

  @Override public void mouseReleased(MouseEvent e) { }

  /**
   * The wheel's unit count becomes a one-shot bar value, which adjustmentValueChanged turns into
   * that many lines; for example, 3 units scroll 3 lines down.
   */
  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
      Object src = e.getSource();

      if ((src == contentView) || (src == vertScrollBar)) {
          vertScrollBar.setValue(e.getUnitsToScroll());
      }
  }

  /**
   * Only keys on the content view are handled. Alt+Right and Alt+Left move through the visited
   * history without changing it, and plain arrows scroll sideways by one character width. Up/Down
   * and Page Up/Page Down set the vertical bar to a signed unit or page step.
   */
  @Override
  public void keyPressed(KeyEvent e) {
      Object src = e.getSource();

      if (src == contentView) {
          switch (e.getKeyCode()) {
              case KeyEvent.VK_RIGHT:
                  if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0) {
                      if ((currentVisitedAddressNode != null) &&
                              (currentVisitedAddressNode.getNext() != null)) {
                          currentVisitedAddressNode = currentVisitedAddressNode.getNext();
                          // Unlike displayAddress, this only brings the address into view rather
                          // than putting it at the top.
                          ensureAddressIsVisible(currentVisitedAddressNode .value);
                          updateDisplay();
                      }
                  } else
                      horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
                  break;
              case KeyEvent.VK_LEFT:
                  if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0) {
                      if ((currentVisitedAddressNode != null) &&
                              (currentVisitedAddressNode.getPrev() != null)) {
                          currentVisitedAddressNode = currentVisitedAddressNode.getPrev();
                          ensureAddressIsVisible(currentVisitedAddressNode .value);
                          updateDisplay();
                      }
                  } else
                      horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
                  break;
              case KeyEvent.VK_UP:
                  vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
                  break;
              case KeyEvent.VK_DOWN:
                  vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
                  break;
              case KeyEvent.VK_PAGE_UP:
                  vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
                  break;
              case KeyEvent.VK_PAGE_DOWN:
                  vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
                  break;
          }
      }
  }

  @Override public void keyReleased(KeyEvent e) { }

  @Override public void keyTyped(KeyEvent e) { }

  // --- UI EVENT HANDLERS ---

  public void handleGotoAddressEvent(Object eventId, ActionEvent event)
  {
    // Called by the UI manager through the method name registered in registerAndInitEvents; the id
    // check ignores other events. The dockable window is shown before the panel is activated.
    if (eventId == EVENT_GOTO_ADDRESS)
    {
      DockableWindow dockableWnd = UIManager.getDockableWindow(this);
      if (dockableWnd != null)
        dockableWnd.display();
      showGotoAddress();
    }
  }

  public void showGotoAddress()
  {
    gotoAddressPnl.activate();
  }

  /**
   * Same pattern as the goto handler, applied to the memory fill panel.
   */
  public void handleFillEvent(Object eventId, ActionEvent event)
  {
    if (eventId == EVENT_FILL)
    {
      DockableWindow dockableWnd = UIManager.getDockableWindow(this);
      if (dockableWnd != null)
        dockableWnd.display();
      showMemoryFill();
    }
  }

  public void showMemoryFill()
  {
    memFillPnl.activate();
  }

  /**
   * Same pattern as the goto handler, applied to the load-file panel.
   */
  public void handleLoadFileEvent(Object eventId, ActionEvent event)
  {
    if (eventId == EVENT_LOAD_FILE)
    {
      DockableWindow dockableWnd = UIManager.getDockableWindow(this);
      if (dockableWnd != null)
        dockableWnd.display();
      showLoadFile();
    }
  }

  public void showLoadFile()
  {
    loadFilePnl.activate();
  }

  /**
  * Returns the address currently highlighted by the memory view.
  * memElemSize is the memory element size, in bytes, with which the address
  * contents will be highlighted.
  **/
  protected BigInteger getHighlightedAddress(int memElemSize)
  {
    // Aligns down by clearing the low bits, which assumes a power-of-two size; for size 4, address
    // 0x1007 becomes 0x1004. Returns null when no address has been visited.
    if (currentVisitedAddressNode != null)
    {
      BigInteger highlightedAddress = currentVisitedAddressNode.value;
      // We're aligning highlighted address to memElemSize:
      return highlightedAddress.andNot(BigInteger.valueOf(memElemSize -1));
    }
    else
      return null;
  }

  // --- MEMORY VIEW GUI PRIVATE METHODS ---

  protected JPopupMenu createPopupMenu()
  {
    // Builds the context menu and stores each submenu in its field, so the session callbacks can
    // enable and disable them.
    JPopupMenu popupMenu = new JPopupMenu();
    MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

    menuViewAs = createViewAsMenu(menuBuilder);
    menuNumWordsPerLine = createNumWordsPerLineMenu(menuBuilder);
    menuNumberFormat = createNumberFormatMenu(menuBuilder);
    menuDisplayOrder = createDisplayOrderMenu(menuBuilder);

    int[] memElemSizes = Globals.gArch.getMemoryElementSizes();
    // Character mode is offered only when the byte size comes first, because entering it selects
    // View-as index 0.
    if (memElemSizes[0] == 1) // Contains byte view as first element
    {
      menuBuilder.addSeparator();

      menuItemCharMode = new JMenuItem();
      menuItemCharMode.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        { toggleCharMode(); }
      });
      menuBuilder.addMenuItem(menuItemCharMode);
      updateToggleCharModeMenuItem();
    }

    menuBuilder.addSeparator();

    menuItemShowEquivChars = new JCheckBoxMenuItem(
      "Show equivalent ASCII characters");
    menuItemShowEquivChars.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Changing this setting by hand leaves character mode without restoring the cached
        // settings.
        showEquivChars = menuItemShowEquivChars.isSelected();
        updateDisplay();
        // Switch from char mode if in it:
        inCharMode = false;
        updateToggleCharModeMenuItem();
      }
    });
    menuBuilder.addMenuItem(menuItemShowEquivChars);

    menuBuilder.addSeparator();

    menuBuilder.addMenuItem(Globals.gUIManager.
      getEventAction(EVENT_GOTO_ADDRESS));
    menuBuilder.addMenuItem(Globals.gUIManager.
      getEventAction(EVENT_FILL));
    menuBuilder.addMenuItem(Globals.gUIManager.
      getEventAction(EVENT_LOAD_FILE));

    return popupMenu;
  }

  /**
   * Builds one radio item per architecture element size; for a size named "half" of 2 bytes, the
   * label is "Half (2-bytes)".
   */
  protected JMenu createViewAsMenu(MenuBuilder menuBuilder)
  {
    JMenu menu = menuBuilder.beginMenu("View as");
    int[] memElemSizes = Globals.gArch.getMemoryElementSizes();
    menuItemsViewAs = new JRadioButtonMenuItem[memElemSizes.length];

    for (int i = 0; i < memElemSizes.length; i++) {
        final int memElemSize = memElemSizes[i];
        final int index = i;
        final MemoryView memView = this;

        String sizeName = Globals.gArch.getMemoryElementSizeName(memElemSize);
        // Capitalize the first letter:
        sizeName = sizeName.substring(0, 1).toUpperCase() + sizeName.substring(1);

        menuItemsViewAs[i] = new JRadioButtonMenuItem(
                sizeName + " (" + memElemSize + "-byte" + ((memElemSize != 1) ? "s" : "") + ")"
        );

        menuItemsViewAs[i].addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Choosing a size discards the iterators, pushes the new size, builds iterators
                // for it and maps the region again; it also leaves character mode.
                for (int j = 0; j < menuItemsViewAs.length; j++)
                    menuItemsViewAs[j].setSelected(j == index);
                memView.memElemSize = memElemSize;
                memView.contentIter = null;
                memView.diffIter = null;
                setContentViewRenderParameters();
                createContentIterators();
                queryVisibleMemoryRegion(true);
                // Switch from char mode if in it:
                inCharMode = false;
                updateToggleCharModeMenuItem();
            }
        });

        menuBuilder.addMenuItem(menuItemsViewAs[i]);
    }

    menuBuilder.endMenu();

    return menu;
  }

  protected JMenu createNumWordsPerLineMenu(MenuBuilder menuBuilder)
  {
    JMenu menu = menuBuilder.beginMenu("Number of words per line");

    menuItemsNumWordsPerLine = new JRadioButtonMenuItem[8]; // 7 fixed counts + "Auto"

    for (int i = 0; i <= 6; i++) // Powers of two from 1 to 64
    {
      final int index = i;
      final MemoryView memView = this;
      // Item i shows 1 << i words per line.
      final int numWordsPerLine = 1 << i;
      menuItemsNumWordsPerLine[i] = new JRadioButtonMenuItem(
        String.valueOf(numWordsPerLine));
      menuItemsNumWordsPerLine[i].addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          for (int i = 0; i < menuItemsNumWordsPerLine.length; i++)
            menuItemsNumWordsPerLine[i].setSelected(i == index);
          memView.numWordsPerLine = numWordsPerLine;
          setContentViewRenderParameters();
          queryVisibleMemoryRegion(true);
        }
      });
      menuBuilder.addMenuItem(menuItemsNumWordsPerLine[i]);
    }

    menuBuilder.addSeparator();

    final int autoIndex = 7;
    final MemoryView memView = this;
    menuItemsNumWordsPerLine[autoIndex] = new JRadioButtonMenuItem("Auto");
    menuItemsNumWordsPerLine[autoIndex].addActionListener(
                                          new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        for (int i = 0; i < menuItemsNumWordsPerLine.length; i++)
          menuItemsNumWordsPerLine[i].setSelected(i == autoIndex);
        // -1 is passed to the content view as the Auto setting, and unlike the fixed counts no new
        // mapping is requested here.
        memView.numWordsPerLine = -1;
        updateDisplay();
      }
    });
    menuBuilder.addMenuItem(menuItemsNumWordsPerLine[autoIndex]);

    menuBuilder.endMenu();

    return menu;
  }

  protected JMenu createNumberFormatMenu(MenuBuilder menuBuilder)
  {
    final MemoryView memView = this;

    // NumberFormatPopupMenu fills the submenu; its callback turns the chosen radix and signedness
    // into a NumberFormat, pushes it and maps the region again.
    JMenu menu = menuBuilder.beginMenu("Number format");
    numberFormatPopupMenu = new NumberFormatPopupMenu(menu.getPopupMenu())
        {
          @Override
          protected void numberFormatSelected(int radix, boolean signed)
          {
            memView.numberFormat = NumberFormat.
              fromParameters(radix, signed);
            setContentViewRenderParameters();
            queryVisibleMemoryRegion(true);
          }
        };
    menuBuilder.endMenu();

    return menu;
  }

  protected JMenu createDisplayOrderMenu(MenuBuilder menuBuilder)
  {
    JMenu menu = menuBuilder.beginMenu("Display order");

    final String[] DESCRIPTIONS = { "Left-to-right", "Right-to-left" };

    menuItemsDisplayOrder =
      new JRadioButtonMenuItem[DESCRIPTIONS.length];

    for (int i = 0; i < menuItemsDisplayOrder.length; i++)
    {
      final int index = i;
      final MemoryView memView = this;
      menuItemsDisplayOrder[i] = new JRadioButtonMenuItem(DESCRIPTIONS[i]);
      menuItemsDisplayOrder[i].addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          for (int i = 0; i < menuItemsDisplayOrder.length; i++)
            menuItemsDisplayOrder[i].setSelected(i == index);
          // Changing the order only repaints, because the same addresses stay visible.
          memView.leftToRight = (index == 0);
          updateDisplay();
          // Switch from char mode if in it:
          inCharMode = false;
          updateToggleCharModeMenuItem();
        }
      });
      menuBuilder.addMenuItem(menuItemsDisplayOrder[i]);
    }

    menuBuilder.endMenu();

    return menu;
  }

  /**
   * Requests mapping of the visible range from the background thread and refreshes the display;
   * with noWait false the caller blocks until that mapping completes.
   */
  protected void queryVisibleMemoryRegion(boolean noWait)
  {
    // The range is lines times words per line times word size bytes from the top, capped at one
    // past the maximum address; 10 lines of 4 four-byte words from 0x100 give 0x100 to 0x1A0.
    if ((contentIter != null) && (diffIter != null)) {
        BigInteger startAddress = contentView.getTopAddress();
        BigInteger endAddress = startAddress.add(BigInteger.valueOf(
                contentView.getNumLinesToShow() *
                        contentView.getNumWordsPerLine() *
                        Globals.gArch.getMemoryWordSize()
        ));
        BigInteger maxAddress = Globals.gArch.getMaxMemoryAddress();
        // Ensure iterator doesn't exceed the max address:
        if (endAddress.compareTo(maxAddress) > 0) {
            endAddress = maxAddress.add(BigInteger.ONE);
        }

        // Holding the thread's monitor from the request until wait() means the thread's completion
        // notifyAll cannot run before this caller is waiting.
        synchronized (memMapThread) {
            // This will offload the task of mapping user memory regions to the memory
            // mapping thread.
            memMapThread.startMapping(startAddress, endAddress);

            // Wait for the mapping thread to complete the mapping:
            if (!noWait) {
                try {
                    memMapThread.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    updateDisplay();
  }

  /**
  * Updates the memory view contents from the current memory state and others.
  **/
  protected void updateDisplay()
  {
    // Holds the content view's render lock while parameters, scrollbar extents and iterator ranges
    // change, which keeps the mapping thread, using the same lock, out meanwhile; repaint is
    // requested after release.
    Lock renderLock = contentView.getRenderLock();
    renderLock.lock();
    try
    {
      setContentViewRenderParameters();
      updateScrollBarExtents();
      if ((contentIter != null) && (diffIter != null))
      {
        BigInteger startAddress = contentView.getTopAddress();
        BigInteger endAddress;

        endAddress = startAddress.add(BigInteger.valueOf(
                       contentView.getNumLinesToShow() *
                       contentView.getNumWordsPerLine() *
                       Globals.gArch.getMemoryWordSize()));
        BigInteger maxAddress = Globals.gArch.getMaxMemoryAddress();
        // Ensure iterator doesn't exceed the max address:
        if (endAddress.compareTo(maxAddress) > 0)
          endAddress = maxAddress.add(BigInteger.ONE);

        try
        {
          // The existing iterators are reused over the new range rather than recreated.
          contentIter.reset(startAddress, endAddress);
          diffIter.reset(startAddress, endAddress);
        }
        catch (MemoryAddressException ex)
        {
          // This should never happen:
          throw new RuntimeException(ex);
        }
      }

    }
    finally
    { renderLock.unlock(); }

    contentView.repaint();
  }

  protected void setContentViewRenderParameters()
  {
    // Copies every display setting into the content view; callers run this before reading back its
    // top address, line count or words per line.
    contentView.setRenderParameters(
      contentIter, diffIter, memElemSize, numWordsPerLine,
      numberFormat, showEquivChars, leftToRight, horzOffset,
      topAddress
    );
  }

  /**
  * Initializes the memory view GUI components.
  **/
  protected void initLayout()
  {
    // The scrollbars start with an all-zero range; the constructor and updateScrollBarExtents set
    // real values later.
    vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
    horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);

    contentView = new ContentView(this, this);

    gotoAddressPnl = new GotoAddressPanel(this);

    memFillPnl = new MemoryFillPanel(this);
    loadFilePnl = new LoadFilePanel(this);

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);

    // Set the right column width using the vertical scroll bar's width and
    // the bottom row height using the horizontal scroll bar's height:
    int rightColWidth = vertScrollBar.getPreferredSize().width;
    int bottomRowHeight = horzScrollBar.getPreferredSize().height;

    // Horizontally, the goto panel spans the top. The middle row puts the fill and load panels,
    // the content view and the vertical bar side by side, and the bottom row pairs the horizontal
    // bar with a gap as wide as the vertical bar.
    GroupLayout.SequentialGroup horzTopGroup = layout.createSequentialGroup();
    horzTopGroup.add(gotoAddressPnl, 0, GroupLayout.PREFERRED_SIZE,
                     Short.MAX_VALUE);

    GroupLayout.SequentialGroup horzMidGroup = layout.createSequentialGroup();
    horzMidGroup.add(memFillPnl, GroupLayout.PREFERRED_SIZE,
                     GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
    horzMidGroup.add(loadFilePnl, GroupLayout.PREFERRED_SIZE,
                     GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
    horzMidGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE,
                     Short.MAX_VALUE);
    horzMidGroup.add(vertScrollBar, GroupLayout.PREFERRED_SIZE,
                     GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

    GroupLayout.SequentialGroup horzBotGroup = layout.createSequentialGroup();
    horzBotGroup.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE,
                     Short.MAX_VALUE);
    horzBotGroup.add(rightColWidth, rightColWidth, rightColWidth);

    layout.setHorizontalGroup(layout.createParallelGroup().add(horzTopGroup)
      .add(horzMidGroup).add(horzBotGroup));

    // Vertically, the three rows stack, and only the middle row stretches; the bottom gap matches
    // the horizontal bar's preferred height.
    GroupLayout.SequentialGroup vertTopGroup = layout.createSequentialGroup();
    vertTopGroup.add(gotoAddressPnl, GroupLayout.PREFERRED_SIZE,
                     GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

    GroupLayout.ParallelGroup vertMidGroup = layout.createParallelGroup();
    vertMidGroup.add(memFillPnl, 0, GroupLayout.PREFERRED_SIZE,
                     Short.MAX_VALUE);
    vertMidGroup.add(loadFilePnl, 0, GroupLayout.PREFERRED_SIZE,
                     Short.MAX_VALUE);
    vertMidGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE,
                     Short.MAX_VALUE);
    vertMidGroup.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE,
                     Short.MAX_VALUE);

    GroupLayout.ParallelGroup vertBotGroup = layout.createParallelGroup();
    vertBotGroup.add(horzScrollBar, GroupLayout.PREFERRED_SIZE,
                     GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
    vertBotGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);

    layout.setVerticalGroup(layout.createSequentialGroup().add(vertTopGroup)
      .add(vertMidGroup).add(vertBotGroup));
  }

  protected void registerAndInitEvents()
  {
    // Handlers are looked up by method name, so renaming a handle*Event method makes registration
    // throw NoSuchMethodException, which is rethrown unchecked.
    try
    {
      Globals.gUIManager.registerEventHandler
        (EVENT_GOTO_ADDRESS, this, "handleGotoAddressEvent");
      Globals.gUIManager.registerEventHandler
        (EVENT_FILL, this, "handleFillEvent");
      Globals.gUIManager.registerEventHandler
        (EVENT_LOAD_FILE, this, "handleLoadFileEvent");
    }
    catch (NoSuchMethodException ex)
    {
      // This should never happen:
      throw new RuntimeException(ex);
    }

    // All three actions start disabled; onSessionStart enables them.
    Action action = Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS);
    action.putValue(Action.NAME, "Goto memory address...");
    action.putValue(Action.SHORT_DESCRIPTION,
      "Specify a memory address to display in the memory view.");
    action.setEnabled(false);

    action = Globals.gUIManager.getEventAction(EVENT_FILL);
    action.putValue(Action.NAME, "Memory fill...");
    action.putValue(Action.SHORT_DESCRIPTION,
      "Specify a memory region to fill with a value.");
    action.setEnabled(false);

    action = Globals.gUIManager.getEventAction(EVENT_LOAD_FILE);
    action.putValue(Action.NAME, "Load file into memory...");
    action.putValue(Action.SHORT_DESCRIPTION,
      "Specify a file containing data to load into memory.");
    action.setEnabled(false);

  }

  /**
   * Entering character mode saves the element size, order and equivalent-character setting, then
   * forces one-byte elements, left-to-right and characters on. Leaving restores the saved values
   * and marks the View-as item whose size equals the restored size.
   */
  protected void toggleCharMode()
  {
    if (!inCharMode)
    {
      inCharMode = true;
      charModeCache_memElemSize = memElemSize;
      charModeCache_leftToRight = leftToRight;
      charModeCache_showEquivChars = showEquivChars;
      memElemSize = 1;
      for (int i = 0; i < menuItemsViewAs.length; i++)
        menuItemsViewAs[i].setSelected(i == 0);
      leftToRight = true;
      menuItemsDisplayOrder[0].setSelected(true);
      menuItemsDisplayOrder[1].setSelected(false);
      showEquivChars = true;
      menuItemShowEquivChars.setSelected(true);
    }
    else
    {
      int[] memElemSizes = Globals.gArch.getMemoryElementSizes();
      inCharMode = false;
      memElemSize = charModeCache_memElemSize;
      for (int i = 0; i < menuItemsViewAs.length; i++)
        menuItemsViewAs[i].setSelected(memElemSizes[i] == memElemSize);
      leftToRight = charModeCache_leftToRight;
      menuItemsDisplayOrder[0].setSelected(leftToRight);
      menuItemsDisplayOrder[1].setSelected(!leftToRight);
      showEquivChars = charModeCache_showEquivChars;
      menuItemShowEquivChars.setSelected(showEquivChars);
    }

    updateToggleCharModeMenuItem();

    setContentViewRenderParameters();
    // The iterators are rebuilt because the element size may have changed.
    createContentIterators();
    updateDisplay();
  }

  protected void updateToggleCharModeMenuItem()
  {
    menuItemCharMode.setText((inCharMode) ? "Revert to previous mode" :
                               "Switch to character mode");
  }

  protected void stopEditing()
  {
    contentView.stopEditing();
  }

  // --- MEMORY VIEW COMPONENT EVENT HANDLERS ---

  protected void contentViewResized(ComponentEvent e)
  {
    // The range is recomputed for the new line count before the region is mapped; the mapping is
    // not waited on.
    updateDisplay();
    queryVisibleMemoryRegion(true);
  }

  // --- LOCAL MEMORY VIEW HELPER METHODS

  /**
  * Wrapper method to create new content and diff. iterators encompassing
  * the range of addresses currently rendered in the content view.
  **/
  protected void createContentIterators()
  {
    // Both iterators cover the same range and use the content view's element size, so callers push
    // the render parameters first.
    BigInteger startAddress = contentView.getTopAddress();
    BigInteger endAddress = (startAddress.add(BigInteger.valueOf(
                               contentView.getNumLinesToShow() *
                               contentView.getNumWordsPerLine() *
                               Globals.gArch.getMemoryWordSize())));
    Memory memory = Globals.gArch.getDebugger().getMemory();

    try
    {
      contentIter = memory.getContentIterator(
        startAddress, endAddress,
        contentView.getMemoryElementSize()
      );
      diffIter = memory.getDiffIterator(
        startAddress, endAddress,
        contentView.getMemoryElementSize()
      );
    }
    catch (MemoryAddressException ex)
    {
      // This should never happen:
      throw new RuntimeException(ex);
    }
  }

  /**
   * Fits both scrollbars to the current view size and the rendered content width.
   */
  protected void updateScrollBarExtents()
  {
    Dimension size = contentView.getSize();

    int horzVisible = size.width;
    int horzValue = horzScrollBar.getValue();
    int horzMax = contentView.getRenderWidth();

    // Pulls the value back when the view would run past the content; with render width 800, view
    // 300 and value 600, the value becomes 500.
    if (horzValue + horzVisible > horzMax)
      horzScrollBar.setValue(horzMax - horzVisible);

    horzScrollBar.setMaximum(horzMax);
    horzScrollBar.setVisibleAmount(horzVisible);
    // The page step is the view width rounded down to whole characters; 305 px with 7-px
    // characters gives 301.
    horzScrollBar.setBlockIncrement((size.width / charWidth) * charWidth);

    // The vertical page step is counted in lines, matching the line-delta meaning of the vertical
    // bar.
    vertScrollBar.setBlockIncrement(size.height / charHeight);
  }

  /**
   * Moves topAddress by whole lines under the render lock and clamps it between 0 and the last
   * line start at or below the maximum address. With 16-byte lines, top 0x20 and -5 lines, the
   * result -0x30 is clamped to 0.
   */
  private void scrollContentViewByLines(int lines) {
      // Do nothing if the user has scrolled zero units (obviously).
      if (lines == 0)
          return;

      // If there is no content, disable scrolling.
      if (contentIter == null)
          return;

      Lock renderLock = contentView.getRenderLock();
      renderLock.lock();
      try {
          int numWordsPerLine = contentView.getNumWordsPerLine();
          BigInteger addressSpanPerLine = BigInteger.valueOf(numWordsPerLine *
                  Globals.gArch.getMemoryWordSize());
          // The maximum address rounded down to a line boundary; with 16-byte lines and a maximum
          // of 0xFFFF this is 0xFFF0.
          BigInteger lastAllowedTopAddress = Globals.gArch.getMaxMemoryAddress().divide(
                  addressSpanPerLine).multiply(addressSpanPerLine);
          BigInteger origTopAddress = topAddress;
          topAddress = topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lines)));

          // Checking for unsigned underflow:
          if (topAddress.signum() < 0)
              topAddress = BigInteger.ZERO;
              // Checking for overflow:
          else if (topAddress.compareTo(lastAllowedTopAddress) > 0)
              topAddress = lastAllowedTopAddress;

          // The exact address the user asked for is replaced by the line-aligned top.
          userTopAddress = topAddress;
      } finally {
          renderLock.unlock();
      }

      updateDisplay();
      // Unlike most refreshes, this one waits for the new range to be mapped.
      queryVisibleMemoryRegion(false);
  }
  
  /**
   * Background worker that maps address ranges in the debugger's memory on request and wakes any
   * waiting caller when each pass is done.
   */
  private class MemMapThread extends Thread
  {
    /**
     * Written by startMapping and read by run, both under memMapStartObj; a new request overwrites
     * a pending one, so only the latest range is mapped.
     */
    private volatile BigInteger startAddress, endAddress;
    private volatile boolean memMapStart;
    private final Object memMapStartObj;

    public MemMapThread()
    {
      super("MemoryView.MemMapThread");
      memMapStartObj = new Object();
    }

    @Override
    public void run()
    {
      while (true)
      {
        BigInteger l_startAddress, l_endAddress;
        synchronized (memMapStartObj)
        {
          // Waits for the request flag, then clears it and copies the range before releasing the
          // lock, so a request that arrives during mapping is kept for the next pass.
          while (!memMapStart)
          {
            try
            { memMapStartObj.wait(); }
            catch (InterruptedException ex)
            {}
          }
          memMapStart = false;
          l_startAddress = this.startAddress;
          l_endAddress = this.endAddress;
        }

        // Mapping runs under the content view's render lock, so it does not overlap updateDisplay
        // or scrolling; DebuggerException is ignored and the loop goes on.
        Lock renderLock = contentView.getRenderLock();
        renderLock.lock();
        try
        {
          Globals.gArch.getDebugger().getMemory().
            mapAddressRange(l_startAddress, l_endAddress);
        }
        catch (DebuggerException ex)
        {}
        catch (MemoryAddressException ex)
        {
          // This should never happen:
          throw new RuntimeException(ex);
        }
        finally
        { renderLock.unlock(); }

        // Wakes any caller of queryVisibleMemoryRegion that is waiting on this thread's monitor.
        synchronized (this)
        { notifyAll(); }

        // Refreshes so that newly mapped memory is drawn; this call runs on this worker thread.
        updateDisplay();

        try
        { Thread.sleep(1); }
        catch (InterruptedException ex)
        {}
      }
    }

    /**
     * Stores the range and sets the flag under the request lock, then wakes run.
     */
    public void startMapping(BigInteger startAddress, BigInteger endAddress)
    {
      synchronized (this.memMapStartObj)
      {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.memMapStart = true;
        memMapStartObj.notifyAll();
      }
    }
  }

  /**
  * Initializes the panel's base properties.
  **/
  private void initComponents()
  {
    // The null layout is replaced by GroupLayout in initLayout; the monospaced font set here is
    // what the constructor measures character sizes from.
    setLayout(null);

    setBackground(new java.awt.Color(255, 255, 255));
    setFont(new java.awt.Font("Monospaced", 0, 12));
  }


}
