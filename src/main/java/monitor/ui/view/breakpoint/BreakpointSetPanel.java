/*
 * Shows one breakpoint type as a collapsible block: an expand/collapse button and a description
 * label on top, with a table backed by a BreakpointTableModel beneath them. The constructor builds
 * the layout, menu items, popup menus and key handling, then the model and table, in that order,
 * because each step uses fields the earlier ones create. Editing stays locked until a session
 * starts. Session and debug events then switch allowEdits and all three menu items together, and
 * the panel listens to the debugger's events only between session start and end. New rows come
 * from the table model, while deletions go through the global debugger's breakpoint set before the
 * table is told which row went.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumericalTextField;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Panel containing a table which has children corresponding to a set of
 * breakpoints, and which has some header data
 */
public class BreakpointSetPanel extends JPanel implements TableModelListener,
        CellEditorListener, SessionListener, DebugEventListener {
    /**
     * Breakpoint type shown by this panel; it is handed to the table model and fixed at
     * construction.
     */
    protected final int type;
    /**
     * Replaced only by initTableModel; this panel listens to it so that column widths are refitted
     * after each change.
     */
    protected BreakpointTableModel tableModel;
    protected JMenuItem menuItemRemove;
    /**
     * There are two separate Add items because a Swing component can have only one parent, so each
     * popup needs its own item: this one for the header menu and menuItemBodyAdd for the body
     * menu.
     */
    protected JMenuItem menuItemHeaderAdd;
    protected JMenuItem menuItemBodyAdd;
    /**
     * Pointer position in table coordinates, recorded when the body popup is about to show; the
     * Remove item uses it to find the row under the pointer.
     */
    protected Point popupMenuPoint;
    /**
     * Text field inside the address cell editor; addBreakpoint gives it focus so that typing goes
     * straight into a new row's address.
     */
    protected NumericalTextField addressField;
    protected JLabel lblDescription;
    protected ExpandCollapseButton btnExpandCollapse;
    /**
     * Mirrors the model's edit flag and is checked by the Delete key handler, so it should only
     * change through setAllowEdits, which keeps both in step.
     */
    protected boolean allowEdits;
    protected Table table;

    /**
     * Creates new form BreakpointSetPanel
     */
    public BreakpointSetPanel(int type) {
        this.type = type;
        // initComponents sets the font that initLayout and initTable copy onto the table and
        // address field, and initLayout creates the table that every later step uses, so these two
        // run first.
        initComponents();
        initLayout();

        // The menu items must exist before the popup builders below add them.
        createMenuItems();

        MenuBuilder tableHeaderPopupMenu = createTableHeaderPopupMenu();
        table.getTableHeader().setComponentPopupMenu((JPopupMenu) tableHeaderPopupMenu.getTopLevelComponent());

        MenuBuilder tableBodyPopupMenu = createTableBodyPopupMenu();
        table.setComponentPopupMenu((JPopupMenu) tableBodyPopupMenu.getTopLevelComponent());
        
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // If pressing delete, remove the currently selected breakpoint.
                if (e.getKeyCode() == KeyEvent.VK_DELETE && allowEdits) {
                    // getSelectedRow gives -1 when nothing is selected, and that case is skipped;
                    // with several rows selected, only the lowest selected index is removed.
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        deleteBreakpointOnRow(row);
                    }
                }
            }
        });

        btnExpandCollapse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleTableVisibility();
            }
        });

        // Edits stay off until onSessionStart; the flag is set before initTableModel, which copies
        // it into the model.
        allowEdits = false;

        Globals.gArch.addSessionListener(this);

        initTableModel();
        initTable();
        
        // Disable menu items when session not yet started
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }
    
    public void setDescription(String description) {
        lblDescription.setText(description);
    }

    protected void initTableModel() {
        // Goes through the overridable createTableModel so that a subclass can supply its own
        // column set.
        tableModel = createTableModel();
        tableModel.setAllowEdits(allowEdits);
        tableModel.addTableModelListener(this);
        table.setModel(tableModel);
    }
    
    /**
     * Create and return the concrete table model for this table
     * 
     * @return the table model
     */
    protected BreakpointTableModel createTableModel() {
        // The int array lists the column ids to show; initTable and tableChanged look columns up
        // by these ids, so an id this array lacks, such as -3, just skips its renderer, editor and
        // resizing.
        return new BreakpointTableModel(type, new int[]{
                -1,
                -2
        });
    }
    
    /**
     * Init the table for display and interaction
     */
    protected void initTable() {
        // Renderers and editors are registered per column class, not per column, so each id is
        // first mapped to its column's class; if two columns shared a class, the later
        // registration would win.
        int enabledColIndex = tableModel.getColumnIndex(-1);
        if (enabledColIndex != -1) {
            table.setDefaultRenderer(tableModel.getColumnClass(enabledColIndex), new EnabledCellRenderer());
        }

        int addressColIndex = tableModel.getColumnIndex(-2);
        if (addressColIndex != -1) {
            table.setDefaultRenderer(tableModel.getColumnClass(addressColIndex), new AddressCellRenderer());
        }
        
        int conditionColIndex = tableModel.getColumnIndex(-3);
        if (conditionColIndex != -1) {
            table.setDefaultRenderer(tableModel.getColumnClass(conditionColIndex), new ExpressionCellRenderer());
        }
        
        LineBorder txtFieldBorder = new LineBorder(Color.BLACK);
        // Gets the panel's monospaced font set in initComponents and a plain black line border.
        addressField = new NumericalTextField(16, false);
        addressField.setFont(getFont());
        addressField.setBorder(txtFieldBorder);

        // Hold this in a variable so that cancelCellEditing() can be called when the
        // focus is lost from one of the text fields.
        final AddressCellEditor addressEditor = new AddressCellEditor(addressField);
        addressEditor.addCellEditorListener(this);

        addressField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Leaving the field discards the typed text instead of committing it.
                addressEditor.cancelCellEditing();
            }
        });

        if (addressColIndex != -1) {
            table.setDefaultEditor(tableModel.getColumnClass(addressColIndex), addressEditor);
        }

        if (conditionColIndex != -1) {
            table.setDefaultEditor(tableModel.getColumnClass(conditionColIndex),
                    new ExpressionCellEditor("Edit breakpoint condition"));
        }

        // With auto-resize off, columns keep the widths that sizeColumnToFit gives them instead of
        // stretching, and the layout gives the table its preferred width.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        table.sizeColumnToFit(tableModel.getColumnIndex(-1));
        table.sizeColumnToFit(tableModel.getColumnIndex(-2));
    }

    //
    // Event handlers
    //
    @Override
    public void tableChanged(TableModelEvent e) {
        // Runs on every model change, including the fireTableDataChanged and fireTableRowsDeleted
        // calls in this class, so column widths follow the current content.
        int enabledColIndex = tableModel.getColumnIndex(-1);
        if (enabledColIndex != -1) {
            table.sizeColumnToFit(enabledColIndex, true);
        }

        int addressColIndex = tableModel.getColumnIndex(-2);
        if (addressColIndex != -1) {
            table.sizeColumnToFit(addressColIndex, false);
        }

        int conditionColIndex = tableModel.getColumnIndex(-3);
        if (conditionColIndex != -1) {
            table.sizeColumnToFit(conditionColIndex, false);
        }
    }

    @Override
    public void editingStopped(ChangeEvent e) {

    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        // Only cancellation is passed on to the model; a stopped edit needs nothing from this
        // panel.
        tableModel.editingCanceled();
    }

    @Override
    public void onSessionPreStart(Architecture arch) {
        
    }

    @Override
    public void onSessionStart(Architecture arch) {
        // Subscribed per session because the debugger comes from the session's architecture;
        // onSessionEnd removes the listener from the same debugger.
        arch.getDebugger().addDebugEventListener(this);

        // Allow edits
        setAllowEdits(true);

        menuItemHeaderAdd.setEnabled(true);
        menuItemBodyAdd.setEnabled(true);
        menuItemRemove.setEnabled(true);
    }
    
    @Override
    public void onSessionPreEnd(Architecture arch) {
    }

    @Override
    public void onSessionEnd(Architecture arch) {
        // Disable menu items when session has ended
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);

        // Once this returns, debug events from this debugger no longer reach the panel.
        arch.getDebugger().removeDebugEventListener(this);

        // Disallow edits
        setAllowEdits(false);
    }
    
    @Override
    public void onSessionClear(Architecture arch) {
        // don't care
    }

    /////////////////////////////////////////////////////////////////////////////
    // DebugListener

    @Override
    public void onDebugActionStart(Debugger debugger) {
        // Disallow edits
        setAllowEdits(false);

        // Disable menu items while a debug action is in progress.
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }

    /**
     * Undoes onDebugActionStart: edits and all three menu items are switched back on together.
     */
    @Override
    public void onDebugActionEnd(Debugger debugger) {
        // Allow edits
        setAllowEdits(true);
        
        menuItemHeaderAdd.setEnabled(true);
        menuItemBodyAdd.setEnabled(true);
        menuItemRemove.setEnabled(true);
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
    
    @Override
    public void onSystemReset(Debugger debugger) {
        // don't care
    }

    /**
     * Set whether breakpoints can be modified, added or removed
     * 
     * @param allowEdits whether edits are allowed
     */
    public void setAllowEdits(boolean allowEdits) {
        // Cancel address editing if in progress.
        int colAddressCol = tableModel.getColumnIndex(-2);
        if (colAddressCol != -1) {
            // This is the editor registered for the address column's class in initTable;
            // cancelling it first keeps an open address edit from outliving the switch to
            // read-only.
            table.getDefaultEditor(tableModel.getColumnClass(colAddressCol)).cancelCellEditing();
        }
        
        this.allowEdits = allowEdits;
        tableModel.setAllowEdits(allowEdits);
    }
    
    private void initLayout() {
        lblDescription = new JLabel();
        btnExpandCollapse = new ExpandCollapseButton();
        table = new Table();
        // The header is laid out as its own component because the table is not inside a scroll
        // pane, which is what would normally place the header.
        JTableHeader tableHeader = table.getTableHeader();

        table.setFont(getFont());
        tableHeader.setReorderingAllowed(false);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        
        // The height of the top row (button + lblDescription) is driven by the button.
        // Make the button's size equal to (and the height of) a label's text height
        int height = lblDescription.getFontMetrics(lblDescription.getFont()).getHeight() | 1;    // make odd
        
        // Example of the height above: a 16-pixel line height becomes 16|1 = 17, while 15 stays
        // 15. This value fixes the button as a square and also sets the blank gap that indents the
        // table under the label.
        GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup()
                .add(btnExpandCollapse, height, height, height)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        
        GroupLayout.ParallelGroup horzTableParGroup = layout.createParallelGroup()
                .add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        
        // A fixed gap as wide as the button, plus the same related gap as the top row, lines the
        // table's left edge up with the description label.
        GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup()
                .add(height, height, height)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(horzTableParGroup);
        
        // Both rows share one parallel group between container gaps, so the panel is as wide as
        // the wider of the label row and the indented table.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup()
                    .add(horzTopSeqGroup)
                    .add(horzBotSeqGroup)
                )
                .addContainerGap()
        );

        // The button keeps a fixed height, while the header and table on the right may grow from
        // their preferred heights up to Short.MAX_VALUE.
        GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup()
                .add(btnExpandCollapse, height, height, height);
        
        GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup()
                .add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
                
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup()
                    .add(vertLeftSeqGroup)
                    .add(vertRightSeqGroup)
                )
                .addContainerGap()
        );
    }
    
    private void toggleTableVisibility() {
        // The header is a separate component here, so it must be hidden along with the table; the
        // button then draws the expand sign while the table is hidden.
        table.setVisible(!table.isVisible());
        table.getTableHeader().setVisible(table.isVisible());
        btnExpandCollapse.setDrawExpand(!table.isVisible());
    }

    //////////////////////////////////////////////////////////////////////////////
    // Popup menu
    
    protected void createMenuItems() {
        // Menu items
        menuItemHeaderAdd = new JMenuItem("Add");
        menuItemHeaderAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addBreakpoint();
            }
        });

        menuItemBodyAdd = new JMenuItem("Add");
        menuItemBodyAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addBreakpoint();
            }
        });

        menuItemRemove = new JMenuItem("Remove");
        menuItemRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts on the row under the pointer when the popup opened, not on the selected
                // row.
                int row = table.rowAtPoint(popupMenuPoint);
                deleteBreakpointOnRow(row);
            }
        });
    }
    
    protected MenuBuilder createTableHeaderPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
        // The header menu offers only Add, since there is no row under the header to remove.
        menuBuilder.addMenuItem(menuItemHeaderAdd);
        return menuBuilder;
    }

    protected MenuBuilder createTableBodyPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
        menuBuilder.addMenuItem(menuItemRemove);
        menuBuilder.addMenuItem(menuItemBodyAdd);

        // Register a listener so that menu coordinates are known
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The popup event carries no location, so the screen pointer position is read as
                // the menu opens and converted into table coordinates.
                popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(popupMenuPoint, table);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        
        return menuBuilder;
    }

    protected void addBreakpoint() {
        // The model creates the row and returns its index; fireTableDataChanged then redraws the
        // whole table, which also triggers tableChanged to refit the columns.
        int row = tableModel.addNewBreakpoint();
        tableModel.fireTableDataChanged();
        
        // Start editing the new breakpoint's address later on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Deferred so that the table has processed the data change first. The table takes
                // focus, opens the address cell on the new row, and then hands focus to
                // addressField so that typing goes into the editor.
                table.requestFocusInWindow();
                table.editCellAt(row, tableModel.getColumnIndex(-2));
                table.revalidate();
                addressField.requestFocusInWindow();
            }
        });
    }

    final protected void deleteBreakpointOnRow(int row) {
        // getBreakpoint may give null for a row with no breakpoint behind it, and then nothing
        // happens.
        Breakpoint breakpoint = tableModel.getBreakpoint(row);
        if (breakpoint != null) {
            try {
                // Removal goes to the global debugger's breakpoint set, not to the model; a
                // DebuggerException is logged and not rethrown.
                Globals.gArch.getDebugger().getBreakpoints().removeBreakpoint(breakpoint);
            } catch (DebuggerException e) {
                Logger.error("ERROR: Could not remove breakpoint. (" + e + ")");
            }

            table.revalidate();
            // Tells listeners, including this panel's tableChanged, that exactly this one row went
            // away.
            tableModel.fireTableRowsDeleted(row, row);
        }
    }

    private void initComponents() {

        // initLayout later replaces this null layout with a GroupLayout.
        setLayout(null);
        
        // initLayout and initTable copy this 12-point monospaced font onto the table and the
        // address field.
        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12));
    }
}
