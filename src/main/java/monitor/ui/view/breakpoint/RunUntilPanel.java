package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Shows an editable table model for a run until condition that can and will be parsed upon changing the table model.
 */
public class RunUntilPanel extends JPanel 
	implements TableModelListener, SessionListener, DebugEventListener {
	// GUI members
	protected JLabel lblDescription;
	/**
	 * The expand/collapse button toggles whether the table and its header are shown; see
	 * toggleTableVisibility.
	 */
	protected ExpandCollapseButton btnExpandCollapse;
	protected Table table;
	protected RunUntilTableModel tableModel;
	
	// States
	protected boolean allowRun;

	/** Creates new RunUntilPanel. */
	public RunUntilPanel() {
		initComponents();
		initLayout();
		
		// Initialize the event handlers
		btnExpandCollapse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { toggleTableVisibility(); }
		});
		
		// Running stays disabled until a session starts and onSessionStart enables it.
		allowRun = false;
		
		// The table model must be built after initLayout, because it is attached to the table
		// created there.
		initTableModel();
		
		// Register to the list of session and debug event listeners
		Globals.gArch.addSessionListener(this);
		// The debugger may not exist yet; in that case onSessionPreStart registers this listener
		// when a session begins.
		if(Globals.gArch.getDebugger() != null) {
			Globals.gArch.getDebugger().addDebugEventListener(this);
		}
	}
	
	public void setDescription(String description) {
		lblDescription.setText(description);
	}
	
	/** Initializes the table model by setting valid default expressions. */
	protected void initTableModel() {
		// Initialize the table model with an empty Expression
		tableModel = new RunUntilTableModel();
		table.setModel(tableModel);
		tableModel.addTableModelListener(this);
		tableModel.setEnableRun(allowRun);
		
		// Initialize the cell renderers
		table.getColumnModel().getColumn(0).setCellRenderer(new ExpressionCellRenderer());
		
		ButtonCell btnRun = new ButtonCell();
		btnRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run();
			}
		});
		table.getColumnModel().getColumn(1).setCellRenderer(btnRun);
		
		// Initialize the cell editor
		table.getColumnModel().getColumn(0).setCellEditor(new ExpressionCellEditor("Run Until Expression"));
		// The same ButtonCell serves as renderer and editor, because a click only reaches its
		// action listener while the cell is being edited.
		table.getColumnModel().getColumn(1).setCellEditor(btnRun); // the cell editor handles the run command
		
		// Size the columns
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.sizeColumnToFit(0);
		table.sizeColumnToFit(1);
	}
	/** @see javax.swing.event.TableModelListener */
	public void tableChanged(TableModelEvent e) {
		// Refits both columns after every edit so the condition text and the Run button stay fully
		// visible with auto resize turned off.
		table.sizeColumnToFit(0, false);
		table.sizeColumnToFit(1, false);
	}
	
	// SessionListener
	/** @see monitor.architecture.generic.event.SessionListener */
	public void onSessionPreStart(Architecture arch) { arch.getDebugger().addDebugEventListener(this); }
	public void onSessionStart(Architecture arch) { setAllowRun(true); }
	public void onSessionPreEnd(Architecture arch) { }
	/**
	 * Unregisters from the debugger at session end and disables Run, so no run can start without a
	 * session.
	 */
	public void onSessionEnd(Architecture arch) { arch.getDebugger().removeDebugEventListener(this); setAllowRun(false); }
	public void onSessionClear(Architecture arch) { }
	
	// DebugEventListener
	/** @see monitor.architecture.generic.debugger.event.DebugEventListener */
	public void onDebugActionStart(Debugger debugger) { setAllowRun(false); }
	/**
	 * Run is disabled for the whole length of a debug action and enabled again when it ends.
	 */
	public void onDebugActionEnd(Debugger debugger) { setAllowRun(true); }
	public void onSingleStepStart(Debugger debugger) { }
	public void onSingleStepEnd(Debugger debugger) { }
	public void onContinueStart(Debugger debugger) { }
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) { }
	public void onSystemReset(Debugger debugger) { }
	
	/** Sets whether a run command can be executed, including by toggling the Run button on the ButtonCell. */
	private void setAllowRun(boolean allowRun) {
		this.allowRun = allowRun;
		tableModel.setEnableRun(allowRun);
	}
	
	private void initLayout() {
		lblDescription = new JLabel();
		btnExpandCollapse = new ExpandCollapseButton();
		table = new Table();
		JTableHeader tableHeader = table.getTableHeader();
		
		table.setFont(getFont());
		// Column reordering is disabled because the renderers and editors are attached to fixed
		// column positions 0 and 1.
		tableHeader.setReorderingAllowed(false); // prevent modification of the columns
		
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		
		// The height of the toggle buttons including description and table stuff is based on the label's height
		int height = lblDescription.getFontMetrics(lblDescription.getFont()).getHeight() | 0x01; // round up to next odd number
		
		// Setup the top of the component (just the label)
		GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup()
										.add(btnExpandCollapse, height, height, height)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		GroupLayout.ParallelGroup horzTableParGroup = layout.createParallelGroup()
										.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		
		// The table can be hidden so it is offset further to the right by the expand collapse button
		GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup()
										.add(height, height, height)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(horzTableParGroup);
		
		// The top of the component and the table itself are aligned
		layout.setHorizontalGroup(
			layout.createSequentialGroup()
				  .addContainerGap()
				  .add(layout.createParallelGroup()
				  						 .add(horzTopSeqGroup)
				  						 .add(horzBotSeqGroup))
				  .addContainerGap()
		);
		
		// The expand collapse button just slightly offsets the vertical elements of the table and it's label
		GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup().add(btnExpandCollapse, height, height, height);
		// Header and table follow the label in the right-hand column, while the button stays alone
		// on the left.
		GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup()
										.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.UNRELATED)
										.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
										.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				  .addContainerGap()
				  .add(layout.createParallelGroup()
				    			  .add(vertLeftSeqGroup)
				  				  .add(vertRightSeqGroup))
				  .addContainerGap()
		);
	}
	
	/** Toggles the visibility of the table. */
	protected void toggleTableVisibility() {
		// The header follows the table's new visibility so that both hide and show together.
		table.setVisible(!table.isVisible());
		table.getTableHeader().setVisible(table.isVisible());
		
		// Toggle the draw expand/collapse
		btnExpandCollapse.setDrawExpand(!table.isVisible());
	}
	
	/** Commands a run until command with the Expression retrieved from the RunUntilTableModel. */
	protected void run() {
		// Row 0, column 0 always holds the Expression, since the model has exactly one row.
		final Expression haltCondition = (Expression)tableModel.getValueAt(0,0);
		
		// Only start a new daemon thread to evaluate the expression if it has been parsed
		if(haltCondition.isParsed()) {
			// Don't lock up the user interface and so run the halt expression as a daemon thread
			Thread thread = new Thread() {
				public void run() {
					try {
						// Runs on a separate daemon thread so the user interface stays responsive
						// and the thread does not keep the JVM alive on exit.
						Globals.gArch.getDebugger().runUntilExec(haltCondition);
					} catch(DebuggerException e) {
						Logger.error("ERROR: Could not execute run until command. (" + e + ")");
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void initComponents() {
		// The null layout is replaced by the GroupLayout that initLayout installs.
		setLayout(null);
		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", Font.PLAIN, 12));
	}
}
