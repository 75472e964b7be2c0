/*
 * Presents the breakpoints of one type, taken from the global architecture's debugger, as table
 * rows, with an optional trailing placeholder row for entering a new breakpoint. The columnList
 * maps each view column to a column id: the three editable ids are handled here, and any other id
 * goes to the overridable getNonEditable hooks. The row array is rebuilt from the debugger on
 * construction, on session start and clear, and on add, remove or enable events for this type.
 * Breakpoint events arrive only between session start and end, because the listener is registered
 * and removed there.
 */
package monitor.architecture.generic.ui.breakpoint;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;

public class BreakpointTableModel extends AbstractTableModel implements BreakpointListener, SessionListener {
	/**
	 * Sorted snapshot rebuilt by updateBreakpointList; rows below its length map directly to its
	 * indexes, and the placeholder row is never stored in it.
	 */
	protected Breakpoint[] breakpoints;
	/**
	 * When true, one extra row past the end of breakpoints stands for a breakpoint not yet
	 * created.
	 */
	protected boolean addingNew;
	protected boolean allowEdits;
	
	protected final int type;
	protected String typeName;
	/**
	 * Entries are column ids, indexed by view column.
	 */
	protected final int[] columnList;
	
	/**
	 * Ids other than these three are treated as read-only and resolved through the getNonEditable
	 * hooks.
	 */
	public static final int COL_ENABLED = -1;
	public static final int COL_ADDRESS = -2;
	public static final int COL_CONDITION = -3;
	
	public BreakpointTableModel(int type, int[] columnList) {
		this.type = type;
		this.columnList = columnList;
		
		Globals.gArch.addSessionListener(this);
		
		updateBreakpointList();
	}
	
	
	/**
	 * Returns the first view column holding the id, or -1 if the id is not shown.
	 */
	public int getColumnIndex(int colId) {
		for ( int i = 0; i < columnList.length; i++ )
			if ( columnList[i] == colId )
				return i;
		return -1;
	}
	
	public int getBreakpointType() {
		return type;
	}
	
	@Override
	public int getColumnCount() {
		return columnList.length;
	}
	@Override
	public String getColumnName(int index) {
		switch ( columnList[index] ) {
		case COL_ENABLED	: return " ";
		case COL_ADDRESS	: return "Address";
		case COL_CONDITION	: return "Condition";
		}
		return getNonEditableColumnName(columnList[index]);
	}
	protected String getNonEditableColumnName(int id) {
		return "";
	}
	@Override
	public int getRowCount() {
		// For example, three breakpoints with a pending placeholder give four rows, the last being
		// the placeholder.
		int count = (breakpoints != null) ? breakpoints.length : 0;
		if ( addingNew )
			count += 1;
		return count;
	}
	@Override
	public Object getValueAt(int row, int col) {
		// The placeholder shows as enabled with no address or condition, and the hooks receive a
		// null breakpoint for it.
		boolean newBreakpoint = addingNew && (row >= breakpoints.length);
		
		switch ( columnList[col] ) {
		case COL_ENABLED	: return newBreakpoint ? true : breakpoints[row].isEnabled();
		case COL_ADDRESS	: return newBreakpoint ? null : breakpoints[row].getAddress();
		case COL_CONDITION	: return newBreakpoint ? null : breakpoints[row].getCondition();
		}
		
		return getNonEditableValueAt(newBreakpoint ? null : breakpoints[row], columnList[col]);
	}
	protected Object getNonEditableValueAt(Breakpoint breakpoint, int colId) {
		return null;
	}
	@Override
	public void setValueAt(Object value, int row, int col) {
		switch ( columnList[col] ) {
		case COL_ENABLED	:
			try {
				breakpoints[row].setEnabled((Boolean)value);
			}
			catch ( DebuggerException e ) {
				Logger.error("ERROR: Could not set enabled status of breakpoint. (" + e + ")");
			}
			return;
		case COL_ADDRESS	:
			String addressStr = (String)value;
			BigInteger address = null;
			boolean valid = false;
			// An empty string leaves valid false, so the placeholder is dropped or an existing row
			// is left unchanged.
			if ( addressStr.length() > 0 ) {
				try {
					address = Globals.gArch.convertStringToMemoryAddressValue(addressStr, NumberFormat.UNSIGNED_HEXADECIMAL);
					// The address must lie in 0..getMaxMemoryAddress() inclusive; a negative value
					// or one above the maximum is rejected.
					if ( (address.signum() < 0) || (address.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) )
						Logger.error("ERROR: Address '" + addressStr + "' is not in the address space.");
					else
						valid = true;
				}
				catch ( NumberFormatException e ) {
					Logger.error("ERROR: Address '" + addressStr + "' is not in the address space.");
				}
			}
			
			Breakpoints breakpointsMng = Globals.gArch.getDebugger().getBreakpoints();
			// addingNew is cleared whether or not the add succeeds; a successful add also fires
			// onBreakpointAdded, which rebuilds the array so the new breakpoint takes its sorted
			// place.
			if ( addingNew && (row >= breakpoints.length) ) {
				if ( valid ) {
					try {
						breakpointsMng.addBreakpoint(type, address);
					}
					catch ( BreakpointAddressException e ) {
						Logger.error("ERROR: Address '" + addressStr + "' does not meet alignment requirements.");
					}
					catch ( DebuggerException e ) {
						Logger.error("ERROR: Could not add breakpoint.");
					}
				}
				addingNew = false;
				fireTableDataChanged();
			}
			else if ( valid ) {
				// Moves the breakpoint by disabling the old one, adding a new one of the same
				// type, copying the old enabled state and then removing the old one; on an error,
				// the old breakpoint's enabled state is restored. Entering the same address does
				// nothing.
				Breakpoint oldBreakpoint = breakpoints[row];
				if ( !address.equals(oldBreakpoint.getAddress()) ) {
					boolean enabled = oldBreakpoint.isEnabled();
					try {
						oldBreakpoint.setEnabled(false);
						Breakpoint newBreakpoint = breakpointsMng.addBreakpoint(type, address);
						newBreakpoint.setEnabled(enabled);
						breakpointsMng.removeBreakpoint(oldBreakpoint);
					}
					catch ( BreakpointAddressException e ) {
						Logger.error("ERROR: Address '" + addressStr + "' does not meet alignment requirements.");
						try {
							oldBreakpoint.setEnabled(enabled);
						}
						catch ( DebuggerException ex ) { }
					}
					catch ( DebuggerException e ) {
						Logger.error("ERROR: Could not change breakpoint address.");
						try {
							oldBreakpoint.setEnabled(enabled);
						}
						catch ( DebuggerException ex ) { }
					}
					fireTableDataChanged();
				}
			}
			return;
		case COL_CONDITION	:
			String conditionStr = (String)value;
			// Edits the existing condition expression in place instead of replacing the Expression
			// object.
			breakpoints[row].getCondition().setExpressionString(conditionStr);
			fireTableDataChanged();
			return;
		}
		// Reached only for hook-resolved ids, which isCellEditable always reports as not editable.
		throw new IllegalStateException("Attempting to set value of a non-editable column.");
	}
	@Override
	public Class<?> getColumnClass(int col) {
		switch ( columnList[col] ) {
		case COL_ENABLED	: return Boolean.class;
		case COL_ADDRESS	: return BigInteger.class;
		case COL_CONDITION	: return Expression.class;
		}
		return getNonEditableColumnClass(columnList[col]);
	}
	protected Class<?> getNonEditableColumnClass(int id) {
		return Object.class;
	}
	@Override
	public boolean isCellEditable(int row, int col) {
		switch ( columnList[col] ) {
		case COL_ENABLED:
		case COL_ADDRESS:
		// All editable columns are gated by allowEdits, which starts false.
		case COL_CONDITION	: return allowEdits;
		}
		return false;
	}
	
	
	@Override
	public void onSessionPreStart(Architecture arch) {
		// Resolved before the session starts, from the debugger of the architecture that is
		// starting.
		typeName = arch.getDebugger().getBreakpointTypeName(type);
	}
	@Override
	public void onSessionStart(Architecture arch) {
		arch.getDebugger().getBreakpoints().addBreakpointListener(this);
		updateBreakpointList();
	}
	@Override
	public void onSessionPreEnd(Architecture arch) {
	}
	@Override
	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().getBreakpoints().removeBreakpointListener(this);
	}
	@Override
	public void onSessionClear(Architecture arch) {
		updateBreakpointList();
	}
	
	
	@Override
	public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint) {
		// Events for other breakpoint types are ignored, so each table only reacts to its own
		// type.
		if ( breakpoint.getType() == type )
			updateBreakpointList();
	}
	@Override
	public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint) {
		if ( breakpoint.getType() == type )
			updateBreakpointList();
	}
	@Override
	public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint) {
		if ( breakpoint.getType() == type )
			updateBreakpointList();
	}
	
	
	public void setAllowEdits(boolean allowEdits) {
		this.allowEdits = allowEdits;
	}
	
	public Breakpoint getBreakpoint(int row) {
		if ( row < breakpoints.length )
			return breakpoints[row];
		return null;
	}
	
	/**
	 * Returns the placeholder's row index, which is the row count before the flag is set.
	 */
	public int addNewBreakpoint() {
		int rowIndex = getRowCount();
		addingNew = true;
		fireTableDataChanged();
		return rowIndex;
	}
	/**
	 * Drops the placeholder without touching the debugger.
	 */
	public void editingCanceled() {
		if ( addingNew ) {
			addingNew = false;
			fireTableDataChanged();
		}
	}
	
	protected void updateBreakpointList() {
		// A missing debugger yields an empty array rather than null, so the row methods can still
		// read its length; addingNew is left unchanged.
		breakpoints = null;
		
		Debugger debugger = Globals.gArch.getDebugger();
		if ( debugger != null ) {
			Collection<Breakpoint> colBreakpoints = debugger.getBreakpoints().getBreakpoints(type);
			breakpoints = colBreakpoints.toArray(new Breakpoint[colBreakpoints.size()]);
			Arrays.sort(breakpoints);
		}
		else
			breakpoints = new Breakpoint[0];
		fireTableDataChanged();
	}
}
