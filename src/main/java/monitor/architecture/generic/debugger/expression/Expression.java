/*
 * Holds a user-entered debugger expression, rewrites its hexadecimal, octal and binary literals
 * into decimal, and hands the rewritten text to the debugger's ExpressionEvaluator.
 * setExpressionString stores the raw text and at once runs parse, which fills ppExprStr through
 * preprocess and then asks the evaluator whether that text parses, recording the outcome in
 * parsed. evaluate and evaluateCondition pass ppExprStr, never the raw text, to the evaluator.
 */
package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;

public class Expression
{
    public Expression ()
    {
        this.exprStr = "";
        this.ppExprStr = "";
    }
    

    
    public Object evaluate ()
    {
        return Globals.gArch.getDebugger ().getExpressionEvaluator ().evaluate (ppExprStr);
    }
    
    
    
    
    public boolean evaluateCondition ()
    {
        // An expression that failed to parse is never evaluated as a condition and counts as
        // false; evaluate above makes no such check.
        return parsed ? Globals.gArch.getDebugger ().getExpressionEvaluator ().evaluateCondition (ppExprStr) : false;
    }
    
    

    public boolean isParsed ()
    {
        return parsed;
    }
    
    public String getExpressionString () {
        return exprStr;
    }
    
    
    public String getSingleLineExpressionString () {
        return exprStr.replace ('\n', ' ');
    }
    
    
    public boolean setExpressionString (String exprStr)
    {
        this.exprStr = exprStr;
        parsed = false;
        parse ();
        return parsed;
    }
    
    
    
    private void parse ()
    {
        parsed = false;
        
        // Preprocess expression string (converts numbers to decimal)
        if (! preprocess ())
            return;
        
        // Parse preprocessed string
        String error = Globals.gArch.getDebugger ().getExpressionEvaluator ().canParse (ppExprStr);
        
        // The evaluator returns null for a parseable or empty string, and otherwise a message that
        // may span lines, logged here one line at a time.
        if (error != null)
        {
            Logger.error ("Error parsing expression string: ");
            StringTokenizer tokens = new StringTokenizer (error, "\n");
            while (tokens.hasMoreTokens ())
                Logger.error ("    " + tokens.nextToken ());
        }
        else
        {
            parsed = true;
        }
    }


    
    /**
     * Lowercasing first lets all three patterns use lowercase letters only, so 0X1F and 0B11 match
     * too; the whole expression, register names included, reaches the evaluator in lower case.
     * Stops at the first conversion that fails and returns false.
     */
    private boolean preprocess ()
    {
        // Convert the input string to lowercase (for ease of pattern recognition)
        ppExprStr = exprStr.toLowerCase ();
        
        // Example: "r1 == 0x1F" is lowercased to "r1 == 0x1f" and then becomes "r1 == 31".
        ppExprStr = preprocessNumber (ppExprStr, HEXADECIMAL_PATTERN, 16);
        if (ppExprStr == null)
            return false;
    
        
        // Octal needs a leading 0 and at least one more digit, so a lone "0" is left as it is,
        // while "017" becomes "15"; the \b guards mean only a 0 that starts a word is taken as a
        // prefix.
        ppExprStr = preprocessNumber (ppExprStr, OCTAL_PATTERN, 8);
        if (ppExprStr == null)
            return false;

        
        // Example: "0b101" becomes "5".
        ppExprStr = preprocessNumber (ppExprStr, BINARY_PATTERN, 2);
        if (ppExprStr == null)
            return false;

        return true;
    }
    
    
    /**
     * Builds the result piece by piece: text between matches is copied unchanged and each match is
     * replaced by the decimal form of its group-1 digits read in the given radix. firstToCopy
     * marks the end of the previous match, and the tail after the last match is appended after the
     * loop. Returns null if a digit string cannot be turned into a BigInteger.
     */
    private String preprocessNumber (String str, Pattern pattern, int radix)
    {
        StringBuilder strResult = new StringBuilder (str.length ());
    
        Matcher m = pattern.matcher (str);
        
        BigInteger value;
        String valueStr;
        
        int firstToCopy = 0;
        while (m.find ())
        {
            MatchResult match = m.toMatchResult ();
            
            valueStr = match.group (1);
            try
            {
                value = new BigInteger (valueStr, radix);
            }
            catch (NumberFormatException e)
            {
                Logger.error ("Numerical value '" + match.group () + "' exceeds allowable range.");
                return null;
            }
            
            strResult.append (str.substring (firstToCopy, match.start ()));
            strResult.append (value.toString ());
            
            firstToCopy = match.end ();
        }
        
        strResult.append (str.substring (firstToCopy, str.length ()));
        
        return strResult.toString ();
    }
    
    
    
    
    
    /**
     * Starts true, so a new Expression, whose strings are both empty, counts as parsed until
     * setExpressionString is called.
     */
    protected boolean parsed = true;
    protected String exprStr;
    protected String ppExprStr;
    
    /**
     * Group 1 of each pattern captures just the digits after the prefix, which is what
     * preprocessNumber converts.
     */
    protected static final Pattern HEXADECIMAL_PATTERN = Pattern.compile ("\\b0x([a-f0-9]+)\\b");
    protected static final Pattern OCTAL_PATTERN = Pattern.compile ("\\b0([0-7]+)\\b");
    protected static final Pattern BINARY_PATTERN = Pattern.compile ("\\b0b([0-1]+)\\b");
    
}
