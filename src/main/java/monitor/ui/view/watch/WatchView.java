package monitor.ui.view.watch;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

public class WatchView extends JPanel
		implements TableModelListener, SessionListener, DebugEventListener, MemoryListener, RegisterListener
{
	protected JPanel pnlContent;
	protected Table tblWatches;

	protected WatchTableModel tblModel;
	protected List<Watch> watches;
	protected ExpressionCellEditor exprCellEditor;

	protected JMenuItem menuItemHeaderAdd;
	protected JMenuItem menuItemBodyAdd;
	protected JMenuItem menuItemRemove;
	protected JMenu menuNumberFormat;
	protected NumberFormatPopupMenu numberFormatPopupMenu;
	
	protected Point popupMenuPoint;

	
	/**
	 * Instantiates a new watch view.
	 */
	public WatchView()
	{
		// Must run first because it creates scrollPane, which is used a few lines below.
		initComponents();

		// The list is created before the model because the model is built on this same list. Every
		// add or remove on watches must be followed by a matching fire call on tblModel.
		this.watches = new Vector<Watch>();

		// Creates pnlContent and tblWatches, so every use of tblWatches has to come after this
		// call.
		this.initLayout();
		scrollPane.setViewportView (pnlContent);
		scrollPane.getViewport ().setBackground (this.getBackground ());

		
		// Tell the table that it's model will be a WatchTableModel
		this.tblModel = new WatchTableModel (this.watches);
		this.tblModel.setAllowEdits (true);
		this.tblModel.addTableModelListener (this);
		// Auto-resize is off so the widths set by sizeColumnToFit are kept instead of being spread
		// over the viewport.
		this.tblWatches.setAutoResizeMode (Table.AUTO_RESIZE_OFF);
		this.tblWatches.setFont (this.getFont ());
		this.tblWatches.getTableHeader ().setReorderingAllowed (false);
		this.tblWatches.setModel (this.tblModel);

		// Tell the table to use an ExpressionCellEditor to edit our strings
		this.exprCellEditor = new ExpressionCellEditor ("Edit watch expression");
		// Column 0 holds the editable expression and column 1 the evaluated value.
		this.tblWatches.getColumnModel ().getColumn (0).setCellEditor (this.exprCellEditor);

		// Tell the table to use an ExpressionCellRenderer to render our strings
		this.tblWatches.getColumnModel ().getColumn (0).setCellRenderer (new ExpressionCellRenderer ());
		this.tblWatches.getColumnModel ().getColumn (1).setCellRenderer (new WatchValueRenderer ());

		// Have the table resize itself to fit it's contents
		this.tblWatches.sizeColumnToFit (0);
		this.tblWatches.sizeColumnToFit (1);

		// Bind a key listener
		this.tblWatches.addKeyListener (new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_DELETE)
					deleteWatchOnRow (tblWatches.getSelectedRow());
			}
		});

		// Listen for session actions
		Globals.gArch.addSessionListener (this);

		// Create the popup menu items
		this.createMenuItems ();

		// Create the popup menus
		JPopupMenu tableHeaderPopupMenu = this.createTableHeaderPopupMenu();
		this.tblWatches.getTableHeader ().setComponentPopupMenu (tableHeaderPopupMenu);
		
		JPopupMenu tableBodyPopupMenu = this.createTableBodyPopupMenu();
		this.tblWatches.setComponentPopupMenu (tableBodyPopupMenu);

		// Disable the popup menu items by default
		this.menuItemHeaderAdd.setEnabled (false);
		this.menuItemBodyAdd.setEnabled (false);
		this.menuItemRemove.setEnabled (false);
		this.menuNumberFormat.setEnabled (false);

	}


	/* (non-Javadoc)
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */

	public void tableChanged (TableModelEvent e)
	{
		// Resize the table to fit contents
		this.tblWatches.sizeColumnToFit (0, false);
		this.tblWatches.sizeColumnToFit (1, false);
	}


	public void onSessionPreStart (Architecture arch)
	{
		// Do nothing...
	}


	public void onSessionStart (Architecture arch)
	{
		// Register the listener to debug events
		Debugger debugger = arch.getDebugger ();
		// Listening to debug, memory and register events keeps the values current. onSessionEnd
		// removes each of these three listeners again.
		debugger.addDebugEventListener (this);
		debugger.getMemory ().addMemoryListener (this);
		debugger.getRegisters ().addRegisterListener (this);

		// Enable the popup menu items
		this.menuItemHeaderAdd.setEnabled (true);
		this.menuItemBodyAdd.setEnabled (true);
		this.menuItemRemove.setEnabled (true);
		this.menuNumberFormat.setEnabled (true);

		// Update watches
		this.updateWatches (true);
	}


	public void onSessionPreEnd (Architecture arch)
	{
		// Do nothing...
	}


	public void onSessionEnd (Architecture arch)
	{
		// Unregister the listener to debug events
		Debugger debugger = arch.getDebugger ();
		// Each listener added in onSessionStart is removed here. The menu items are only disabled
		// later, in onSessionClear.
		debugger.removeDebugEventListener (this);
		debugger.getMemory ().removeMemoryListener (this);
		debugger.getRegisters ().removeRegisterListener (this);
	}


	/* (non-Javadoc)
	 * @see monitor.architecture.generic.event.SessionListener#onSessionClear(monitor.architecture.generic.Architecture)
	 */
	
	@Override
	public void onSessionClear (Architecture arch)
	{
		// Disable the popup menu items
		this.menuItemHeaderAdd.setEnabled (false);
		this.menuItemBodyAdd.setEnabled (false);
		this.menuItemRemove.setEnabled (false);
		this.menuNumberFormat.setEnabled (false);

		// Remove all watches
		this.watches.clear ();

		// Invalidate the view
		this.updateWatches (true);
	}


	public void onDebugActionStart (Debugger debugger)
	{
		// Disable the popup menu items
		this.menuItemHeaderAdd.setEnabled (false);
		// Only the add items are disabled during a debug action; Remove and Format stay usable.
		this.menuItemBodyAdd.setEnabled (false);

		// Disable watch editing
		this.tblModel.setAllowEdits (false);
	}


	public void onDebugActionEnd (Debugger debugger)
	{
		// Enable the popup menu items
		this.menuItemHeaderAdd.setEnabled (true);
		this.menuItemBodyAdd.setEnabled (true);

		// Enable watch editing
		this.tblModel.setAllowEdits (true);
		
		// Update watches
		this.updateWatches (true);						
	}


	public void onSingleStepStart (Debugger debugger)
	{
		// Do nothing...
	}


	public void onSingleStepEnd (Debugger debugger)
	{
		// Do nothing...
	}


	public void onContinueStart (Debugger debugger)
	{
		// Do nothing...
	}


	public void onContinueEnd (Debugger debugger, boolean forcedHalt)
	{
		// Do nothing...
	}


	public void onSystemReset (Debugger debugger)
	{
		// A reset passes true, just like the end of a session start or debug action, and so lets
		// each watch reset its diff state.
		this.updateWatches (true);
	}


	public void onMemoryValueChanged (Memory memory, BigInteger startAddress, BigInteger endAddress)
	{
		// Update watches
		this.updateWatches (false);
	}
	
	
	public void onRegisterValueChanged (Registers registers, int regId, BigInteger oldValue, BigInteger newValue)
	{
		// Update watches
		this.updateWatches (false);
	}


	/** Updates the status of all watches. */
	protected void updateWatches (boolean allowDiffReset)
	{
		// Every watch is updated first and the table is notified once, so the view is not
		// repainted for each row.
		Iterator<Watch> iter = this.watches.iterator();
		while (iter.hasNext())
			iter.next().update(allowDiffReset);
		
		tblModel.fireTableDataChanged();
	}

	
	/**
	 * Creates the popup menu items for this watch view.
	 */
	protected void createMenuItems()
	{
		// Create a new menu item and assign an action listener to it
		this.menuItemHeaderAdd = new JMenuItem ("Add");
		this.menuItemHeaderAdd.addActionListener (new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{ addWatch (); }
		});

		// Create a new menu item and assign an action listener to it
		this.menuItemBodyAdd = new JMenuItem ("Add");
		this.menuItemBodyAdd.addActionListener (new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{ addWatch(); }
		});

		// Create a new menu item and assign an action listener to it
		this.menuItemRemove = new JMenuItem ("Remove");
		this.menuItemRemove.addActionListener (new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{ int row = tblWatches.rowAtPoint (popupMenuPoint); deleteWatchOnRow (row); }
		});

		// Create a number format menu
		this.menuNumberFormat = new JMenu ("Format");
		// The anonymous subclass supplies numberFormatSelected, which applies the chosen format to
		// the watch under the popup.
		this.numberFormatPopupMenu = new WatchFormatPopupMenu (menuNumberFormat.getPopupMenu())
		{
			@Override
			protected void numberFormatSelected (int radix, boolean signed)
			{
				int row = tblWatches.rowAtPoint (popupMenuPoint);
				// No row under the pointer
				if (row < 0)
					return;
				// A radix of 0 means automatic formatting
				NumberFormat numberFormat =
						(radix != 0) ? NumberFormat.fromParameters (radix, signed) : null;

				// A null NumberFormat marks the watch as auto-formatted; only this row is
				// repainted.
				watches.get (row).setNumberFormat (numberFormat);
				tblModel.fireTableRowsUpdated (row, row);
			}
		};
	}


	/**
	 * Create a JPopupMenu for this watch view.
	 *
	 * @return the JPopupMenu
	 */
	protected JPopupMenu createTableHeaderPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu ();
		MenuBuilder menuBuilder = new MenuBuilder (popupMenu);
		
		// Add menu items to controller's popup menu
		menuBuilder.addMenuItem (this.menuItemHeaderAdd);
		
		return popupMenu;
	}
	

	/**
	 * Create a JPopupMenu for this watch view.
	 *
	 * @return the JPopupMenu
	 */
	protected JPopupMenu createTableBodyPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu ();
		MenuBuilder menuBuilder = new MenuBuilder (popupMenu);
		
		// Add menu items to controller's popup menu
		menuBuilder.addMenuItem (this.menuItemBodyAdd);
		menuBuilder.addMenuItem (this.menuItemRemove);
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem (this.menuNumberFormat);
		
		popupMenu.addPopupMenuListener (new PopupMenuListener() {

			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Remember location for later
				popupMenuPoint = MouseInfo.getPointerInfo().getLocation();

				// Convert it to a table point
				SwingUtilities.convertPointFromScreen (popupMenuPoint, tblWatches);
				
				// Find out what row that is
				int row = tblWatches.rowAtPoint (popupMenuPoint);
				
				// The Format submenu is set to this watch's current format before it is shown, and
				// Auto is shown for a null format.
				if (row >= 0)
					numberFormatPopupMenu.selectNumberFormat (watches.get(row).getNumberFormat());
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
			public void popupMenuCanceled(PopupMenuEvent e) { }

		});
		
		return popupMenu;
	}
	

	/** Adds a new watch to the watch list. */
	protected void addWatch()
	{
		// Add a new watch to the watch manager's list
		watches.add (new Watch());
		// New watches are always appended, so the new row is the last index. For example, with 3
		// watches the new one is row 3.
		int row = watches.size() - 1;
		
		// Notify listeners that they need to update themselves
		tblModel.fireTableRowsInserted (row, row);
		
		// Request the focus on the new entry and start editing
		SwingUtilities.invokeLater (new Runnable()
		{
			public void run ()
			{
				tblWatches.requestFocusInWindow ();
				tblWatches.editCellAt (row, 0);
				tblWatches.invalidate ();
				tblWatches.repaint ();
				
				exprCellEditor.startEdit ();
			}
		});
	}
	
	
	/**
	 * Deletes a watch from the watch list at the specified row.
	 *
	 * @param row
	 *            the row to remove a watch from
	 */
	protected void deleteWatchOnRow (int row)
	{
		// No row selected or under the pointer
		if (row < 0)
			return;

		// Remove the watch from the watch manager's list
		watches.remove (row);
		
		// Notify listeners that they need to update themselves		
        tblModel.fireTableRowsDeleted (row, row);
	}


	protected void initLayout()
	{
		this.pnlContent = new JPanel();
		this.pnlContent.setOpaque (false);

		this.tblWatches = new Table();

		GroupLayout layout = new GroupLayout (pnlContent);
		pnlContent.setLayout (layout);

		layout.setHorizontalGroup
		(
			layout.createSequentialGroup ()
			.addContainerGap()
			.add (layout.createParallelGroup ()
				.add (this.tblWatches.getTableHeader(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.add (this.tblWatches, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
			)
			.addContainerGap()
		);

		layout.setVerticalGroup
		(
			layout.createSequentialGroup ()
			.addContainerGap()
			.add (this.tblWatches.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
			.add (this.tblWatches, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
			.addContainerGap()
		);
	}
	

	protected abstract static class WatchFormatPopupMenu extends NumberFormatPopupMenu
	{
		protected JRadioButtonMenuItem menuItemAuto;
		
		/**
		 * Create a WatchFormatPopupMenu
		 *
		 * @param popupMenu
		 *            the JPopupMenu to build upon
		 */
		public WatchFormatPopupMenu (JPopupMenu popupMenu)
		{
			super (popupMenu);

			// Auto is appended after a separator, below the radix items built by the superclass.
			this.menuBuilder.addSeparator();

			this.menuItemAuto = new JRadioButtonMenuItem ("Auto");
			this.menuItemAuto.addActionListener (new ActionListener()
			{ public void actionPerformed(ActionEvent e)
			{ autoFormatActionPerformed (e); } });
			this.menuBuilder.addMenuItem (this.menuItemAuto);
		}
		
		/* (non-Javadoc)
		 * @see monitor.ui.components.NumberFormatPopupMenu#selectNumberFormat(monitor.misc.NumberFormat)
		 */

		@Override
		public void selectNumberFormat (NumberFormat numberFormat)
		{
			if (numberFormat != null)
			{
				super.selectNumberFormat (numberFormat);
			}
			else
			{
				// Set the auto menu item as being selected
				for (int i = 0; i < this.menuItemsRadix.length; i++)
					this.menuItemsRadix[i].setSelected (false);
				this.menuItemAuto.setSelected (true);
			}
			
		}

		
		/* (non-Javadoc)
		 * @see monitor.ui.components.NumberFormatPopupMenu#radixActionPerformed(int, java.awt.event.ActionEvent)
		 */

		@Override
		protected void radixActionPerformed (int index, ActionEvent e)
		{
			super.radixActionPerformed (index, e);
			
			// Unselect the auto menu item since the user wants to format watches manually
			menuItemAuto.setSelected (false);
		}

		
		/* (non-Javadoc)
		 * @see monitor.ui.components.NumberFormatPopupMenu#signedActionPerformed(java.awt.event.ActionEvent)
		 */

		@Override
		protected void signedActionPerformed (ActionEvent e)
		{
			try { super.signedActionPerformed (e); } catch ( IllegalStateException ex ) { }
		}


		/**
		 * Handles an auto format action.
		 *
		 * @param e
		 *            <code>ActionEvent</code>
		 */
		protected void autoFormatActionPerformed (ActionEvent e)
		{
			for (int i = 0; i < this.menuItemsRadix.length; i++)
				this.menuItemsRadix[i].setSelected (false);
			this.menuItemAuto.setSelected (true);

			// A radix of 0 selects automatic formatting
			this.numberFormatSelected (0, false);
		}

	}
	
    private void initComponents() {
        scrollPane = new javax.swing.JScrollPane();
        
        // The white background is reused by the viewport in the constructor, so the area below the
        // table matches.
        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12));
        scrollPane.setBackground(new java.awt.Color(255, 255, 255));
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }

    javax.swing.JScrollPane scrollPane;
}
