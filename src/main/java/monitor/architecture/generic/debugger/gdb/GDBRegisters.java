/*
 * Keeps register values in sync with a GDB target: a refresh reads every register through the
 * owning debugger's "g" command, and updateAllValues stores a whole array by register index, as
 * the debugger also does with values parsed from stop replies.
 */
package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;

public abstract class GDBRegisters extends Registers
{
	// **** FIELDS ****
	
	private GDBDebugger debugger;
	
	
	// **** CONSTRUCTORS ****
	
	public GDBRegisters(GDBDebugger debugger, int registerCount) 
	{
		// Call parent constructor
		super(debugger, registerCount);
		
		// Store member variables
		this.debugger = debugger;
	}

	
	// **** METHODS ****
	
	@Override
	public void refreshAllValues() throws DebuggerException
	{
		updateAllValues(debugger.readAllRegisterValues());
	}
	
	
	/**
	 * Array index is the register id; entries a stop reply omitted arrive as null and are passed
	 * on unchanged.
	 */
	public void updateAllValues(/*Unsigned*/ BigInteger[] regValues) 
	{
		for (int regId = 0; regId < regValues.length; regId++)
		{
			setValueInternal(regId, regValues[regId]);
		}
	}
}
