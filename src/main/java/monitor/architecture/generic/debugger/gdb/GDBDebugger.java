package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;

/**
 * Debugger that drives a target over the GDB remote serial protocol. Continue and run-until are
 * emulated by repeated single steps, with breakpoints and conditions tested on the client side
 * after each step.
 */
public abstract class GDBDebugger extends Debugger
{
	// **** FIELDS ****
	
	protected Connection gdbConn;
		
	/**
	 * Set by stopExec and cleared by the step or continue loop that sees it. While it is set,
	 * UNKNOWN stop replies are not logged as errors, because the reply to an interrupt may not be
	 * a normal stop packet.
	 */
	protected boolean forcedHalt;
	/**
	 * Set by endSession while a debug action is in progress. The running step or continue loop
	 * clears it and returns at once, without parsing the reply or refreshing registers.
	 */
	protected boolean forcedDisconnect;
	
	
	// **** CONSTRUCTORS ****
	
	public GDBDebugger(Architecture arch)
	{
		// Call parent constructor
		super(arch);
	}
	
	
	// **** METHODS ****
	
	public Connection getConnection()
	{
		return gdbConn;
	}
	
	
	public void registerLoggerOutput(Logger.Output output) 
	{
		// Register output as a destination for messages of the COMMAND & RESPONSE types
		Logger.registerMessageType(DebuggerOutput.COMMAND, output, DebuggerOutput.DEFAULT_COMMAND_COLOR);
		Logger.registerMessageType(DebuggerOutput.RESPONSE, output, DebuggerOutput.DEFAULT_RESPONSE_COLOR);
	}
	
	
	public void unregisterLoggerOutput(Logger.Output output)
	{
		// Unregister output as a destination for messages of the COMMAND & RESPONSE types
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
	}
	
	
	/**
	 * Returns false without disconnecting if an action is still running. The running loop then
	 * sees forcedDisconnect and ends itself, so the caller must call endSession again to tear down
	 * the connection.
	 */
	@Override
	public boolean endSession()
	{
		// Check for debugger actions in progress
		if (areDebugActionsInProgress())
		{
			// Force disconnect and stop execution
			forcedDisconnect = true;
			try {stopExec();} catch (DebuggerException e) {Logger.log(DebuggerOutput.ERROR, "GDB ERROR: " + "Could not stop program execution. (" + e + ")");}
			
			return false;
		}
		else
		{
			// Disconnect connection, call base function, and return result
			disconnectConnection();
			return super.endSession();
		}
	}
	
	
	/**
	 * Little-endian targets get the value byte-swapped before sending, because the "P" packet
	 * carries register bytes in target memory order rather than as a big-endian number.
	 */
	@Override
	public void writeRegisterValue(int regId, /*Unsigned*/ BigInteger regValue) throws DebuggerException
	{
		// Check register value byte ordering
		if (arch.getEndianess() == Endianess.LITTLE)
		{
			// Byte swap register value
			regValue = arch.flipRegisterValueBytes(regValue);
		}
		
		// Construct command string
		String regIdStr = Util.intToHex(regId, 0);
		// The register id and value are sent as hex with no fixed width for the id, e.g.
		// "P1f=...".
		String regValueStr = arch.convertRegisterValueToString(regValue, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		String response = gdbConn.sendCommand("P" + regIdStr + "=" + regValueStr);
		// A null reply, "Exx" or an empty reply counts as failure. The error pattern's empty
		// alternative matches "", which GDB stubs send for unsupported packets.
		if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
		{
			throw new DebuggerException("Could not write register value. See GDB log for more details.");
		}
		
		// All is well
	}
	
	@Override
	public /*Unsigned*/ BigInteger readRegisterValue(int regId) throws DebuggerException
	{
		// Construct command string and send it
		String regIdStr = Util.intToHex(regId, 0);
		String response = gdbConn.sendCommand("p" + regIdStr);
		if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
		{	
			throw new DebuggerException("Could not read register value. See GDB log for more details.");
		}
		
		// Get register value
		/*Unsigned*/ BigInteger regValue = arch.convertStringToRegisterValue(response, NumberFormat.UNSIGNED_HEXADECIMAL);
		
		// Check register value byte ordering
		if (arch.getEndianess() == Endianess.LITTLE)
		{
			// Byte swap register value
			regValue = arch.flipRegisterValueBytes(regValue);
		}
		
		return regValue;
	}
	
	/**
	 * Reads every register with one "g" packet. The reply is one run of hex digits, with registers
	 * laid out back to back in register-id order.
	 */
	public /*Unsigned*/ BigInteger[] readAllRegisterValues() throws DebuggerException
	{
		// Send command string
		String response = gdbConn.sendCommand("g");
		if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
		{
			throw new DebuggerException("Could not read register values. See GDB log for more details.");
		}
		
		// Extract register values
		int regCount = registers.getCount();
		// Each register takes two hex digits per byte. For example, a 4-byte register takes 8
		// characters, so register i starts at index 8*i.
		int charsPerReg = arch.getRegisterSize() * 2;
		boolean isLittleEndian = (arch.getEndianess() == Endianess.LITTLE);
		// Extra trailing characters are ignored. Only a short reply is rejected, so a substring
		// past the end can never occur.
		if (response.length() < (charsPerReg * regCount))
		{
			throw new DebuggerException("Read register values response string is too short. See GDB log for more details.");
		}
		/*Unsigned*/ BigInteger[] values = new /*Unsigned*/ BigInteger[regCount];
		for (int i = 0, strIndex = 0; i < regCount; i++, strIndex += charsPerReg)
		{
			// Convert string to number
			String str = response.substring(strIndex, strIndex + charsPerReg);
			try
			{
				values[i] = arch.convertStringToRegisterValue(str, NumberFormat.UNSIGNED_HEXADECIMAL);
				
				// Check register value byte ordering
				if (isLittleEndian)
				{
					// Byte swap register value
					values[i] = arch.flipRegisterValueBytes(values[i]);
				}
			}
			catch (NumberFormatException e)
			{
				throw new DebuggerException("Register value is not a valid hexadecimal number. See GDB log for more details.", e);
			}
		}
		
		return values;
	}
	
	
	@Override
	public void singleStepExec() throws DebuggerException
	{
		// Signal start of single step
		onSingleStepStart();

		// Perform single step 
		String response = gdbConn.sendCommand("s"); 
		// The reply to an interrupted step is dropped when the session is ending. endDebugAction
		// is used instead of onSingleStepEnd, so no end-of-step processing runs.
		if (forcedDisconnect)
		{
			// Reset forcedDisconnect flag
			forcedDisconnect = false;
						
			// Skip all subsequent actions & signal the end of the single step
			endDebugAction();
			return;
		}
		if (forcedHalt)
		{
			Logger.log(DebuggerOutput.FORCED_HALT, "Single step forced halt.");
		}
		
		// Extract stop reply packet type start response string
		StopReplyPacketType type = parseStopReplyPacketType(response);
		switch (type)
		{
		 	case STOP: // Program stop 
				
		 		// Extract register values from stop reply packet string
		 		BigInteger[] regValues = extractStopReplyRegisterValues(response);
		 		if (regValues != null)
		 		{
		 			// Update register values
		 			((GDBRegisters)registers).updateAllValues(regValues);
		 		}
		 		else
		 		{
		 			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
		 		}
		 		
				break;
				
		 	case EXITED: // Program terminated normally 
				
				Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
				break;
				
		 	case TERMINATED: // Program terminated with a signal
				
		 		Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
		 		break;
		 		
		 	case UNKNOWN: // Unknown stop reply packet - this is a serious error
		 		
		 		if (!forcedHalt)
		 		{
		 			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
		 		}
				break;
        }
		// EXITED, TERMINATED and UNKNOWN replies carry no register block, so registers are re-read
		// with "g". The STOP reply's registers are trusted even if only some were present.
		if (type != StopReplyPacketType.STOP)
		{
			// Register values were not received from the stop reply packet - refresh all register values
			registers.refreshAllValues();
		}
		// Cleared only after the reply is handled, so a halt requested during this step still
		// suppresses the UNKNOWN error above.
		forcedHalt = false;
		
        // Signal end of single step
        onSingleStepEnd();
	}
	
	/**
	 * Emulated continue: single steps until a halt, breakpoint, exit or error. Each step costs a
	 * round trip and a breakpoint test.
	 */
	@Override
	public void continueExec() throws DebuggerException
	{
		// Signal start of continue
		onContinueStart();
		
		// Keep current registers and swap in new registers for use during continue
		GDBRegisters origRegisters = (GDBRegisters)registers;
		// A scratch register set is filled from each stop reply, so observers of the original set
		// are not updated on every step. The finally block restores the original set even if an
		// exception escapes.
		registers = (GDBRegisters)createRegisters();
		try
		{
			// Perform (emulated) continue
			boolean done = false;
			do
			{
				// Perform single step
				String response = gdbConn.sendCommand("s"); 
				if (forcedDisconnect)
				{
					// Skip all subsequent actions & signal the end of the continue
					forcedDisconnect = false;
					// Returns inside try, so the finally block still restores the original
					// registers. The final refreshAllValues is skipped in this case.
					onContinueEnd(true);
					return;
				}
				
				// Extract stop reply packet type start response string
				StopReplyPacketType type = parseStopReplyPacketType(response);
				switch (type)
				{
				 	case STOP: // Program stop 
						
				 		// Extract register values from stop reply packet string
				 		BigInteger[] regValues = extractStopReplyRegisterValues(response);
				 		if (regValues != null)
				 		{
				 			// Update register values
				 			((GDBRegisters)registers).updateAllValues(regValues);
				 			
				 			// Update program state
				 			expressionEvaluator.updateRegisterValues(registers);
				 			// The expression evaluator must see this step's registers before
				 			// testBreakpoints, because breakpoint conditions are evaluated through
				 			// it.
				 			expressionEvaluator.refreshValues();
				 			
				 			// Extract current program counter value
				 			BigInteger curPC = registers.getValue(registers.getProgramCounter());
				 			String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
				 			
				 			// Check for forced halt
				 			if (forcedHalt)
				 			{
				 				// Forced halt
				 				Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
				 				done = true;
				 			}
				 			else
				 			{
				 				// Test breakpoints
				 				Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();	
				 				// A step with no breakpoint hit keeps stepping, as does any
				 				// other non-halting result.
				 				if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT)
				 				{
				 					// No breakpoint was hit - continue stepping
				 					done = false;
				 				}
				 				else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)
				 				{
				 					// A breakpoint was hit - continue execution will halt
				 					Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
									String conditionStr = breakpointCondition.getSingleLineExpressionString();
				 					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));
				 					done = true;
				 				}
				 			}
				 		}
				 		else
				 		{
				 			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
				 			done = true;
				 		}
				 		
						break;
						
				 	case EXITED: // Program terminated normally - continue execution will halt 
						
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
						done = true;
						break;
						
				 	case TERMINATED: // Program terminated with a signal - continue execution will halt 
				 		
				 		Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
				 		done = true;
				 		break;
				 		
				 	case UNKNOWN: // Unknown stop reply packet - this is a serious error - continue execution will halt 
				 		
				 		if (!forcedHalt)
				 		{
				 			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
				 		}
				 		done = true;
				 		break;
		        }
			
			} while (!done);
			
		}
		finally
		{
			// Swap back in original registers
			registers = origRegisters;
		}

		// Update all register values
		registers.refreshAllValues();
				
		// Signal end of continue
		boolean cachedForcedHalt = forcedHalt;
		// The flag is cleared before the callback, and the cached value tells onContinueEnd
		// whether the stop was forced.
		forcedHalt = false;
		onContinueEnd(cachedForcedHalt);
	}
	
	/**
	 * Works like continueExec, but the halt condition is tested before breakpoints after each
	 * step.
	 */
	@Override
	public void runUntilExec(Expression haltCondition) throws DebuggerException
	{
		// Signal start of continue
		onContinueStart();
		
		// Keep current registers and swap in new registers for use during continue
		GDBRegisters origRegisters = (GDBRegisters)registers;
		registers = (GDBRegisters)createRegisters();
		try
		{
			// Perform (emulated) continue
			boolean done = false;
			do
			{
				// Perform single step
				String response = gdbConn.sendCommand("s"); 
				if (forcedDisconnect)
				{
					// Skip all subsequent actions & signal the end of the continue
					forcedDisconnect = false;
					onContinueEnd(true);
					return;
				}
				
				// Extract stop reply packet type start response string
				StopReplyPacketType type = parseStopReplyPacketType(response);
				switch (type)
				{
				 	case STOP: // Program stop 
						
				 		// Extract register values from stop reply packet string
				 		BigInteger[] regValues = extractStopReplyRegisterValues(response);
				 		if (regValues != null)
				 		{
				 			// Update register values
				 			((GDBRegisters)registers).updateAllValues(regValues);
				 			
				 			// Update program state
				 			expressionEvaluator.updateRegisterValues(registers);
				 			expressionEvaluator.refreshValues();
				 			
				 			// Extract current program counter value
				 			BigInteger curPC = registers.getValue(registers.getProgramCounter());
				 			String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
				 			
				 			// Check for forced halt
				 			if (forcedHalt)
				 			{
				 				// Forced halt
				 				Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
				 				done = true;
				 			}
				 			else
				 			{
				 				// Test break condition
				 				if (haltCondition.evaluateCondition())
				 				{	
				 					// Run until condition met - continue execution will halt
				 					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (Run until condition '" + haltCondition.getSingleLineExpressionString() + "' met.)");
				 					done = true;
				 				}
				 				else
				 				{
					 				// Test breakpoints
					 				Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();		
					 				if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)
					 				{
					 					// A breakpoint was hit - continue execution will halt
					 					Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
										String conditionStr = breakpointCondition.getSingleLineExpressionString();
					 					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));
					 					done = true;
					 				}
				 				}
				 			}
				 		}
				 		else
				 		{
				 			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
				 			done = true;
				 		}
				 		
						break;
						
				 	case EXITED: // Program terminated normally - continue execution will halt 
						
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
						done = true;
						break;
						
				 	case TERMINATED: // Program terminated with a signal - continue execution will halt 
				 		
				 		Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
				 		done = true;
				 		break;
				 		
				 	case UNKNOWN: // Unknown stop reply packet - this is a serious error - continue execution will halt 
				 		
				 		if (!forcedHalt)
				 		{
				 			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
				 		}
				 		done = true;
				 		break;
		        }
				
			} while (!done);
			
		}
		finally
		{
			// Swap back in original registers
			registers = origRegisters;
		}

		// Update all register values
		registers.refreshAllValues();
				
		// Signal end of continue
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		onContinueEnd(cachedForcedHalt);
	}
	
	@Override
	public void stopExec() throws DebuggerException
	{
		// Signal GDB to stop
		forcedHalt = true;
		// The flag must be set before the interrupt is sent, so the loop that receives the
		// interrupted reply treats it as a forced halt.
		gdbConn.sendCtrlC();
	}
	
	
	// **** MISCELLANEOUS ****
	
	protected boolean createConnection(int tcpOffset) 
	{
		// Check if connection already exists
		if (gdbConn == null)
		{
			// Attempt to start connection
			gdbConn = new Connection();
			// gdbConn stays assigned even if connect fails, so a second call throws until
			// disconnectConnection is called.
			return gdbConn.connect(tcpOffset);
		}
		else
		{
			// Connection already exists
			throw new IllegalStateException("GDB connection already exists.");
		}	
	}
	
	protected boolean createConnection(String hostName, int tcpPortNum) 
	{
		// Check if connection already exists
		if (gdbConn == null)
		{
			// Attempt to start connection
			gdbConn = new Connection();
			return gdbConn.connect(hostName, tcpPortNum);
		}
		else
		{
			// Connection already exists
			throw new IllegalStateException("GDB connection already exists.");
		}	
	}
	
	/**
	 * Throws a NullPointerException if no connection exists. Clearing the field lets
	 * createConnection be called again.
	 */
	protected void disconnectConnection()
	{
		// Disconnect connection
		gdbConn.disconnect();
		gdbConn = null;
	}
	
	
	protected enum StopReplyPacketType
	{
		STOP, 
		EXITED, 
		TERMINATED, 
		UNKNOWN
	}
	
	/**
	 * Classifies a stop reply by its first character. A null or empty reply is UNKNOWN.
	 */
	protected StopReplyPacketType parseStopReplyPacketType(String response)
	{
		// Extract stop reply packet start response string
		if (response != null && response.length() > 0)
		{
			switch (response.charAt(0))
			{
				case 'T': // Program stop 
					return StopReplyPacketType.STOP;
					
				case 'W': // Program terminated normally 
					return StopReplyPacketType.EXITED;
					
				case 'X': // Program terminated with a signal
					return StopReplyPacketType.TERMINATED;
			}
		}

		return StopReplyPacketType.UNKNOWN;
	}
	
	/**
	 * Parses a "T" stop reply, e.g. "T05" followed by "nn:value;" pairs. The first three
	 * characters (T plus a two-digit signal) are skipped, and the rest is split on ':' and ';'.
	 * Entries whose key is not hex, such as "thread", are skipped. Register ids at or past the
	 * count are also skipped. Registers absent from the reply stay null in the result. Returns
	 * null on a malformed reply.
	 */
	protected /*Unsigned*/ BigInteger[] extractStopReplyRegisterValues(String response)
	{
		// Sanity check GDB register value response string
		if (response.length() < 3) 
		{
			// Invalid response string length
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Invalid stop reply response string - insufficient length (check GDB log).");
			return null;
        }
		String head = response.substring(0, 3);
        if (head.charAt(0) != 'T')
        {
        	// Invalid header
        	Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Invalid stop reply register response string - unrecognized header (check GDB log).");
			return null;
        }
        
        // Extract register values from stop reply packet response string (assuming the GDB response string might not include all registers)
        /*Unsigned*/ BigInteger[] regValues = new /*Unsigned*/ BigInteger[registers.getCount()];
		boolean isLittleEndian = (arch.getEndianess() == Endianess.LITTLE);
        StringTokenizer tokens = new StringTokenizer(response.substring(3), ":;");
        while (tokens.hasMoreTokens())
        {
        	// Check for new register
        	String n, r;
        	try
        	{
	            n = tokens.nextToken();
	            r = tokens.nextToken();
        	}
        	catch (NoSuchElementException e)
        	{
        		// Mismatched name-value pairs - invalid GDB response string
            	Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Mismatched name-value pairs in stop reply register response string. See GDB log for more details. (" + e + ")");
    			return null;
        	}
            
            try
            {
            	// Check register id
            	int regId = Util.hexToInt(n);
            	// A negative id would throw ArrayIndexOutOfBoundsException here, because only the
            	// upper bound is checked.
            	if (regId >= registers.getCount())
            	{
            		// Skip
            		continue;
            	}
            	
            	// Add register & value to list
            	try
            	{
            		regValues[regId] = arch.convertStringToRegisterValue(r, NumberFormat.UNSIGNED_HEXADECIMAL);
            		if (isLittleEndian)
            		{
            			regValues[regId] = arch.flipRegisterValueBytes(regValues[regId]);
            		}
            	}
            	catch (NumberFormatException e)
            	{
            		// Register value is malformed - invalid GDB response string
            		Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Stop reply packet has malformed register value. See GDB log for more details. (" + e + ")");
        			return null;
            	}
            }
            catch (NumberFormatException e)
            {
            	// Not a register
            	continue;
            }
        }
        
        return regValues;
	}
	
	
	@Override
	public void writeMemoryValues(/*Unsigned*/ BigInteger startAddress, /*Unsigned*/ BigInteger[] values, int valueByteSize) throws DebuggerException 
	{
		// Convert values to String & send command
		StringBuilder cmdString = new StringBuilder("M");
		String addrStr = arch.convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		cmdString.append(addrStr);
		cmdString.append(",");
		// The length field is in bytes, not values. For example, 3 values of 2 bytes each give
		// "6".
		cmdString.append(Util.intToHex(values.length * valueByteSize, 0));
		cmdString.append(":");
		boolean littleEndian = (arch.getEndianess() == Endianess.LITTLE);
		for (int i = 0; i < values.length; i++)
		{
			/*Unsigned*/ BigInteger value = values[i];
			if (littleEndian)
			{
				// Each value is swapped within its own width, not the register width, so memory
				// bytes go out in target order.
				value = Util.flipBytes(value, valueByteSize);
			}			
			String str = Util.convertToString(value, valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
			cmdString.append(str);
		}
		String response = gdbConn.sendCommand(cmdString.toString());
		// Any reply other than exactly "OK" is a failure. A null reply throws NullPointerException
		// instead of DebuggerException.
		if (!response.equals("OK"))
		{
			throw new DebuggerException("Could not write memory values starting @ " + addrStr + ". See GDB log for more details.");
		}
	}
	
	@Override
	public /*Unsigned*/ BigInteger[] readMemoryValues(/*Unsigned*/ BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException 
	{
		// Construct command string
		StringBuilder cmdString = new StringBuilder("m");
		String addrStr = arch.convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		cmdString.append(addrStr);
		cmdString.append(",");
		cmdString.append(Util.intToHex(numValues * valueByteSize, 0));
		
		// Extract memory values from GDB response string
		/*Unsigned*/ BigInteger[] values = new /*Unsigned*/ BigInteger[numValues];
		// With no connection, every value reads as UNMAPPED_VALUE instead of throwing an
		// exception.
		if (gdbConn != null)
		{
			// Send command & check response
			String response = gdbConn.sendCommand(cmdString.toString());
			if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
			{
				throw new DebuggerException("Could not read memory values starting @ " + addrStr + ". See GDB log for more details.");
			}
			
			// Extract memory values from response string
			int index = 0;
			boolean littleEndian = (arch.getEndianess() == Endianess.LITTLE);
			for (int i = 0, responseIndex = 0; i < values.length; i++, responseIndex += valueByteSize * 2)
			{
				int endResponseIndex = responseIndex + valueByteSize * 2;
				// A reply shorter than requested fills only the trailing values with
				// INVALID_VALUE. Stubs can return partial data when a read crosses into unreadable
				// memory.
				if (endResponseIndex <= response.length())
				{
					values[i] = Util.convertFromString(response.substring(responseIndex, endResponseIndex), valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL);
					if (littleEndian)
					{
						values[i] = Util.flipBytes(values[i], valueByteSize);
					}
				}
				else
				{
					// Invalid address - memory does not exist or is unreadable 
					values[i] = Memory.INVALID_VALUE;
				}
			}
		}
		else
		{
			// No connection exists - all addresses unmapped
			for (int i = 0; i < values.length; i++)
			{
				values[i] = Memory.UNMAPPED_VALUE;
			}
		}
		
		return values;
	}
	
	
	@Override
	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException 
	{
		// Convert address to a hex string
		String addressStr = arch.convertMemoryAddressValueToString(breakpoint.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		
		// Select command string based on breakpoint type
		String cmd;
		// The Z/z kinds follow the protocol: 1 is a hardware breakpoint, 2 is a write watchpoint,
		// 3 is a read watchpoint and 4 is an access watchpoint. These differ from this class's
		// type numbers.
		switch (breakpoint.getType())
		{
			case 0: // Instruction breakpoint
				
				cmd = (enabled ? "Z" : "z") + "1," + addressStr + "," + arch.getInstructionSize();
				break;
				
			case 1: // Read watchpoint
				
				cmd = (enabled ? "Z" : "z") + "3," + addressStr + "," + arch.getMemoryWordSize();
				break;
				
			case 2: // Write watchpoint:
				
				cmd = (enabled ? "Z" : "z") + "2," + addressStr + "," + arch.getMemoryWordSize();
				break;
				
			case 3: // Access watchpoint
				
				cmd = (enabled ? "Z" : "z") + "4," + addressStr + "," + arch.getMemoryWordSize();
				break;
				
			default: // Unrecognized breakpoint type
				
				throw new UnsupportedOperationException("Unrecognized breakpoint type.");		
		}
		
		// Send command string and return whether it was successful
		String response = gdbConn.sendCommand(cmd);
		// Unlike the other commands, a failure here is reported by the return value rather than an
		// exception.
		return (response != null && response.equals("OK"));
	}
	
	@Override
	public int[] getBreakpointTypes()
	{
		return BREAKPOINT_TYPES;
	}
	
	@Override
	public String getBreakpointTypeName(int type)
	{
		int index;
		// A linear search is used, so the type values need not equal their array indices. Both
		// arrays must be kept the same length and in the same order.
		for (index = 0; index < BREAKPOINT_TYPES.length && BREAKPOINT_TYPES[index] != type; index++);
		if (index < BREAKPOINT_TYPES.length)
		{
			return BREAKPOINT_TYPE_NAMES[index];
		}
		else
		{
			throw new IllegalArgumentException("Invalid breakpoint type.");
		}
	}
	
	
	// **** STATIC FIELDS ****
	
	public static final Pattern GDB_RESPONSE_ERROR_PATTERN = Pattern.compile("(?:E\\d{2})|");
	
	public static final int[] BREAKPOINT_TYPES			= new int[] {0, 1, 2, 3};
	public static final String[] BREAKPOINT_TYPE_NAMES	= new String[] {"instruction breakpoint", "read watchpoint", "write watchpoint", "access watchpoint"};
}
