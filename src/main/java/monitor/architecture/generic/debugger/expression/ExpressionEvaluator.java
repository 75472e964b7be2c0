/*
 * Evaluates debugger expressions with a JEP integer parser whose variables mirror register values
 * and whose memN functions read target memory. The constructor defines one variable per register
 * name mapping at zero, adds a memN function per memory element size of the architecture, and
 * publishes a syntax help text to the UI. Register values reach the parser one at a time through
 * onRegisterValueChanged or all at once through updateRegisterValues. canParse, evaluate and
 * evaluateCondition each reparse their string on the one shared parser, replacing whatever
 * expression it held before. Subclasses supply the register names by overriding
 * getRegisterNameMappings.
 */
package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.jep.IntegerJEP;
import monitor.misc.NumberFormat;
import monitor.ui.EditExpressionDialog;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class ExpressionEvaluator implements RegisterListener
{
    public ExpressionEvaluator (Debugger debugger)
    {
        this.debugger = debugger;
        
        parser = new IntegerJEP ();
        
        
        // Register to listen for register value changes
        debugger.getRegisters ().addRegisterListener (this);
        
        
        // Create memory object for performing debugger actions
        Memory dbgMemory = debugger.getMemory ();
        // A separate Memory with the same block size and block limit as the debugger's;
        // MemoryAccessFunction reads from it instead of the debugger's own memory while debug
        // actions are in progress.
        memory = new Memory (debugger, dbgMemory.getBytesPerBlock (), dbgMemory.getMaxMemoryBlocks ());
        
        
        // Initialise register values & add to parser
        for (Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings ().iterator ();
             regNameMappingIter.hasNext ();)
        {
            RegisterNameMapping regNameMapping = regNameMappingIter.next ();
            // Every mapped name is defined from the start, so an expression naming a register
            // parses before any value has arrived; values begin at zero.
            parser.addVariable (regNameMapping.name, BigInteger.ZERO);
        }


        
        // Add functions to parser for accessing memory
        int[] memElemSizes = debugger.getArchitecture ().getMemoryElementSizes ();
        for (int i=0; i<memElemSizes.length; i++)
        {
            int memElemSize = memElemSizes [i];
            
            // Function names count bits: an element size of 4 bytes gives mem32, and 1 byte gives
            // mem8.
            parser.addFunction ("mem" + (memElemSize * 8), new MemoryAccessFunction (memElemSize));
        }
        
        
        // Configure user interface with UI elements relating to expression evaluation
        String syntaxDesc = getExpressionSyntaxString ();
        debugger.getArchitecture ().getUserInterface ().setString (EditExpressionDialog.STR_EXPRESSION_SYNTAX_DESCRIPTION, syntaxDesc);
    }
    
    
    
    
    // RegisterListener interface methods
    public void onRegisterValueChanged (Registers register, int regId, BigInteger oldVavlue, BigInteger newValue)
    {
        // Update register value
        for (Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings ().iterator ();
            regNameMappingIter.hasNext ();)
       {
           RegisterNameMapping regNameMapping = regNameMappingIter.next ();
           // There is no early exit: several names may map to the same regId, and each of them is
           // updated.
           if (regNameMapping.regId == regId)
               parser.addVariable (regNameMapping.name, newValue);
       }
    }
    
    
    
    
    
    public Debugger getDebugger ()
    {
        return debugger;
    }
    
    
    
    public Memory getMemory ()
    {
        return memory;
    }
    
    
    
    
    
    // Public methods to evaluate expression (if possible)
    
    // Returns null if expression can be parsed, otherwise contains error.
    public String canParse (String expr)
    {
        // An empty string is accepted without touching the parser.
        if (expr.length () == 0)
            return null;
        
        parser.parseExpression (expr);
        return parser.getErrorInfo ();
    }
    
    
    
    public Object evaluate (String expr)
    {
        // Reparses on every call, so the result reflects the register variables as they are now.
        parser.parseExpression (expr);
        return parser.getValueAsObject ();
    }
    
    
    
    /**
     * An empty condition and a null result both count as true; a Boolean result is used as it is,
     * and any other result type, numbers included, counts as false.
     */
    public boolean evaluateCondition (String conditionStr)
    {
        if (conditionStr.equals (""))
            return true;
        
        parser.parseExpression (conditionStr);
        
        Object result = parser.getValueAsObject ();
        if (result == null)
            return true;
        
        if (result instanceof Boolean)
            return ((Boolean) result).booleanValue ();
        else
            return false;
    }
    
    
    
    /**
     * Unlike onRegisterValueChanged, this copies every mapped register in one pass, reading each
     * value by its regId.
     */
    public void updateRegisterValues (Registers registers)
    {
        // Copy register values from registers object to parser for use in evaluating expressions
        for (Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings ().iterator ();
             regNameMappingIter.hasNext ();)
        {
            RegisterNameMapping regNameMapping = regNameMappingIter.next ();
            parser.addVariable (regNameMapping.name, registers.getValue (regNameMapping.regId));
        }
    }
    
    
    
    public void refreshValues ()
    {
        // Only the evaluator's private Memory is affected, the one that memN functions read while
        // debug actions are in progress.
        memory.setOperationMode (true, Memory.DiffMode.NO_DIFF);
    }
    
    
    

    
    /**
     * Ties a name usable in expressions to a register id in the Registers object.
     */
    public static class RegisterNameMapping
    {
        public RegisterNameMapping (String name, int regId)
        {
            this.name = name;
            this.regId = regId;
        }
        
        
        public final String name;
        public final int    regId;
    }
    
    
    /**
     * The base version has no registers, so the parser gets no register variables; because the
     * constructor calls it, an override runs before any subclass field initialisers.
     */
    protected List<RegisterNameMapping> getRegisterNameMappings ()
    {
        return Collections.emptyList ();
    }
    
    
    protected String getExpressionSyntaxString ()
    {
        StringBuilder str = new StringBuilder ();
        
        str.append ("Syntax\n");
        str.append ("\tRegister values:\n");
        str.append ("\t\t");
        Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings ().iterator ();
        // Shows at most three register names, followed by "..." even when there are fewer.
        for (int i=0; (regNameMappingIter.hasNext ()) && (i<3); i++)
        {
            RegisterNameMapping regNameMapping = regNameMappingIter.next ();
            str.append (regNameMapping.name);
            str.append (", ");
        }
        str.append ("...\n");

        str.append ("\n\tNumber formats:\n");
        str.append ("\t\tdecimal: ###\n");
        str.append ("\t\thexadecimal: 0x###\n");
        str.append ("\t\toctal: 0###\n");
        str.append ("\t\tbinary: 0b###\n");
        
        str.append ("\n\tOperators:\n");
        str.append ("\t\t==, !=, <, >, <=, >=, &&, ||\n");
        str.append ("\t\t+, -, *, /, %\n");
        
        int[] memElemSizes = debugger.getArchitecture ().getMemoryElementSizes ();
        str.append ("\n\tAccessing memory:\n");
        for (int j=0; j<memElemSizes.length; j++)
        {
            // Example: a 2-byte element gives "mem16( address ): " followed by the architecture's
            // name for that size.
            str.append ("\t\tmem").append (memElemSizes [j] * 8).append ("( address ): ");
            str.append (debugger.getArchitecture ().getMemoryElementSizeName (memElemSizes [j])).append (" value at address\n");
        }
        
        return str.toString ();
    }
    
    
    
    
    // Member variables
    protected final Debugger   debugger;
    protected Memory           memory;
    
    protected final JEP        parser;
    
    
    
    /**
     * Exposes a one-argument memory read to JEP: run pops the address off the stack and pushes the
     * value read in its place.
     */
    protected class MemoryAccessFunction extends PostfixMathCommand
    {
        public MemoryAccessFunction (int nBytes)
        {
            this.numberOfParameters = 1;
            this.nBytes = nBytes;
        }
        
        
        public void run (Stack inStack) throws ParseException
        {
            checkStack (inStack); // check the stack
            Object addressParam = inStack.pop ();
            // Only a BigInteger address is accepted; any other operand type fails the evaluation
            // with a ParseException.
            if (addressParam instanceof BigInteger)
            {
                BigInteger  address = (BigInteger) addressParam;
                BigInteger  value;
                
                // While debug actions are in progress, read from the evaluator's own memory object.
                Memory memoryToUse = debugger.areDebugActionsInProgress () ? memory : debugger.getMemory ();
                
                try
                {
                    value = memoryToUse.getValue (address, nBytes);
                }
                catch (MemoryAddressException e)
                {
                    // A failed read does not stop evaluation: the error is logged and
                    // Memory.UNMAPPED_VALUE is pushed instead of a value.
                    Logger.error ("ERROR: Memory address '" + debugger.getArchitecture ().convertMemoryAddressValueToString (address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + "' is not aligned to " + nBytes + "-byte boundary. Can not evaluate condition.");
                    value = Memory.UNMAPPED_VALUE;
                }
                catch (DebuggerException e)
                {
                    Logger.error ("ERROR: Error reading from memory address '" + debugger.getArchitecture ().convertMemoryAddressValueToString (address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". Can not evaluate condition. (" + e + ")");
                    value = Memory.UNMAPPED_VALUE;
                }
                
                inStack.push (value);
            }
            else
                throw new ParseException ("Invalid parameter type");
        }


        /**
         * Bytes read per call, which is also the alignment that the error message reports.
         */
        protected final int nBytes;
    }
}
