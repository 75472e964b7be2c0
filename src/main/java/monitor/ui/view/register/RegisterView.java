/*
 * Panel that shows the current debugger's registers in a two-column table and follows the session
 * and debugger lifecycle through listener callbacks. The constructor builds the table with this
 * package's model, editor and renderer, selects hexadecimal, and subscribes only to session
 * events. Session start attaches to the debugger and its registers, binds them to the model,
 * enables editing and installs the number-format popup. Session end detaches these listeners, and
 * session clear unbinds the registers and removes the popup. Editing is cancelled and switched off
 * at session pre-end and during each debug action, and a register change repaints only its own
 * row.
 */
package monitor.ui.view.register;

import java.awt.Font;
import java.math.BigInteger;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

public class RegisterView extends JPanel implements DebugEventListener, RegisterListener,
        SessionListener, TableModelListener
{

    public RegisterView()
    {
        initComponents();

        // Gives the empty area below the last row the same colour as the table.
        scrollPane.getViewport().setBackground(table.getBackground());

        Globals.gArch.addSessionListener(this);

        tableModel = createTableModel();
        tableModel.addTableModelListener(this);
        table.setModel(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        // No registers are bound yet, so the table sees zero rows at this point.
        tableModel.fireTableDataChanged();
        table.sizeColumnToFit(TableModel.COL_REGISTER_NAME, true);
        table.sizeColumnToFit(TableModel.COL_REGISTER_VALUE, true);

        // Only the value column gets an editor, which matches TableModel allowing edits in that
        // column alone.
        table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).setCellEditor(
            new ValueEditor(table));

        // A single renderer serves both columns and changes its behaviour by column index.
        TableCellRenderer cellRenderer = new CellRenderer();
        table.getColumnModel().getColumn(TableModel.COL_REGISTER_NAME).setCellRenderer(
            cellRenderer);
        table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).setCellRenderer(
            cellRenderer);

        createNumberFormatPopupMenu();
        // The model's format is set through the overridden numberFormatSelected, so this call must
        // come after the menu object is created on the previous line.
        numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);
    }


    public void tableChanged(TableModelEvent event)
    {
        // Any model change, including a format switch, can change how wide the values are, so the
        // value column is refitted every time.
        table.sizeColumnToFit(TableModel.COL_REGISTER_VALUE, true);
    }


    public void onSessionPreStart(Architecture arch)
    {
    }


    public void onSessionStart(Architecture arch)
    {
        // Listeners are attached to each session's own debugger and removed again in onSessionEnd,
        // so events from a finished session stop reaching this view.
        arch.getDebugger().addDebugEventListener(this);
        arch.getDebugger().getRegisters().addRegisterListener(this);

        tableModel.setRegisters(arch.getDebugger().getRegisters());
        table.sizeColumnToFit(TableModel.COL_REGISTER_NAME, true);
        tableModel.setEditingEnabled(true);

        // The popup is only present while a session is active; onSessionClear removes it.
        scrollPane.setComponentPopupMenu(mnuNumberFormat);
        table.setComponentPopupMenu(mnuNumberFormat);
    }


    public void onSessionPreEnd(Architecture arch)
    {
        // The open edit is cancelled before editing is disabled, so half-typed text is thrown away
        // instead of written to the registers of a session that is ending.
        cancelEditing();
        tableModel.setEditingEnabled(false);
    }


    public void onSessionEnd(Architecture arch)
    {
        arch.getDebugger().removeDebugEventListener(this);
        arch.getDebugger().getRegisters().removeRegisterListener(this);
    }


    public void onSessionClear(Architecture arch)
    {
        // A null Registers makes the model report zero rows, so the table empties instead of
        // reading from the old session.
        tableModel.setRegisters(null);

        scrollPane.setComponentPopupMenu(null);
        table.setComponentPopupMenu(null);
    }


    public void onRegisterValueChanged(Registers registers, int regId,
        BigInteger oldValue, BigInteger newValue)
    {
        // The row comes from the model's mapping, so a model with a different row order still
        // repaints the correct row.
        int row = tableModel.mapRegIdToRowIndex(regId);
        tableModel.fireTableRowsUpdated(row, row);
    }


    public void onDebugActionStart(Debugger debugger)
    {
        // Same cancel-then-disable order as onSessionPreEnd; editing stays off until
        // onDebugActionEnd turns it back on.
        cancelEditing();
        tableModel.setEditingEnabled(false);
    }


    public void onDebugActionEnd(Debugger debugger)
    {
        tableModel.setEditingEnabled(true);
    }


    public void onSingleStepStart(Debugger debugger)
    {
    }


    public void onSingleStepEnd(Debugger debugger)
    {
    }


    public void onContinueStart(Debugger debugger)
    {
    }


    public void onContinueEnd(Debugger debugger, boolean forcedHalt)
    {
    }


    public void onSystemReset(Debugger debugger)
    {
    }


    /**
     * Overridable factory, called once from the constructor before the model is attached to the
     * table.
     */
    protected TableModel createTableModel()
    {
        return new TableModel();
    }


    protected void createNumberFormatPopupMenu()
    {
        numberFormatPopupMenu = new NumberFormatPopupMenu(mnuNumberFormat)
        {
            @Override
            protected void numberFormatSelected(int radix, boolean signed)
            {
                // setNumberFormat fires a full data change, which calls tableChanged, which refits
                // the value column.
                tableModel.setNumberFormat(NumberFormat.fromParameters(radix, signed));
            }
        };
    }


    protected void cancelEditing()
    {
        // Uses the ValueEditor that the constructor installed on this column.
        table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).
            getCellEditor().cancelCellEditing();
    }


    private void initComponents()//GEN-BEGIN:initComponents
    {
        mnuNumberFormat = new JPopupMenu();
        scrollPane = new JScrollPane();
        table = new Table();

        // Empty model that the constructor replaces with the one from createTableModel.
        table.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        // Auto-resize is off so the fitted column widths are kept; when they are wider than the
        // viewport, the scroll pane scrolls horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setFont(new Font("Monospaced", 0, 12));
        scrollPane.setViewportView(table);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
        );
    }//GEN-END:initComponents


    JPopupMenu mnuNumberFormat;
    JScrollPane scrollPane;
    Table table;

    /**
     * CellRenderer and ValueEditor reach this model through table.getModel() and cast it to
     * TableModel.
     */
    protected TableModel tableModel;
    protected NumberFormatPopupMenu numberFormatPopupMenu;

}
