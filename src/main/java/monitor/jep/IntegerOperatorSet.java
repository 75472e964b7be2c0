/*
 * Replaces JEP's standard operators with commands that work on BigInteger values, so expressions
 * are evaluated in exact integer arithmetic. The constructor assigns each inherited OP_ field a
 * new Operator bound to one of the nested PostfixMathCommand classes. Every command follows the
 * same protocol: call checkStack, pop its operands with the rightmost on top, and push one result.
 * The result is a BigInteger for arithmetic and a Boolean for comparisons and logic. Arithmetic
 * and comparison operands must be BigInteger; only LogicalAnd and LogicalOr also accept Boolean.
 */
package monitor.jep;

import java.math.BigInteger;
import java.util.Stack;

import org.nfunk.jep.Operator;
import org.nfunk.jep.OperatorSet;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * Used to override the implementations of standard JEP operators.
 *
 */ 
class IntegerOperatorSet extends OperatorSet
{
	public IntegerOperatorSet()
	{
		// Each assignment overwrites the field set up by OperatorSet, so the parser binds these
		// BigInteger commands to the listed symbols.
		OP_ADD = new Operator("Add", "+", new Add());
		OP_AND = new Operator("And", "&&", new LogicalAnd());
		OP_DIVIDE = new Operator("Divide", "/", new Divide());
		OP_EQ = new Operator("Eq", "==", new Eq());
		OP_GE = new Operator("Ge", ">=", new Ge());
		OP_GT = new Operator("Gt", ">", new Gt());
		OP_LE = new Operator("Le", "<=", new Le());
		OP_LT = new Operator("Lt", "<", new Lt());
		OP_MOD = new Operator("Mod", "%", new Mod());
		OP_MULTIPLY = new Operator("Multiply", "*", new Multiply());
		OP_NE = new Operator("Ne", "!=", new Ne());
		OP_NOT = new Operator("Not", "!", new Not());
		OP_OR = new Operator("Or", "||", new LogicalOr());
		OP_POWER = new Operator("Power", "^", new Power());
		OP_SUBTRACT = new Operator("Subtract", "-", new Subtract());
		// Shares the "/" symbol with OP_DIVIDE but wraps the one-operand UDivide.
		OP_UDIVIDE = new Operator("UDivide", "/", new UDivide());
		OP_UMINUS = new Operator("UMinus", "-", new UMinus());
	}
	
	
	/*************************************
	 ********** Inner Classes ************
	 *************************************/
	
	/**
	 * Performs addition on BigInteger operands.
	 */
	private static class Add extends PostfixMathCommand
	{
		public Add()
		{
			// -1 marks a variable operand count, with the count for each call held in
			// curNumberOfParameters; unlike the other variadic commands, no at-least-two check is
			// added here.
			numberOfParameters = -1;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger sum = BigInteger.ZERO;
			// Addition is commutative, so operands are summed in pop order.
			for (int i=0; i<curNumberOfParameters; i++)
				sum = sum.add((BigInteger)stack.pop());
			stack.push(sum);
		}
	}
	
	/**
	 * Performs logical AND on two or more BigInteger or Boolean operands.
	 */
	private static class LogicalAnd extends PostfixMathCommand
	{
		public LogicalAnd()
		{
			numberOfParameters = -1;
		}
        
        public boolean checkNumberOfParameters(int n)
        {
            // Operand lists shorter than two are rejected.
            return n >= 2;
        }
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			boolean result = true;
            // Every operand is popped and tested, with no short-circuit, so the stack stays
            // balanced; a nonzero BigInteger counts as true, so 3 && 0 pushes false.
            for (int i=0; i<curNumberOfParameters; i++)
            {
                Object operand = stack.pop();
                if (operand instanceof BigInteger)
                    result &= (((BigInteger)operand).compareTo(BigInteger.ZERO) != 0);
                else if (operand instanceof Boolean)
                    result &= ((Boolean)operand).booleanValue();
                else
                    throw new ParseException("Invalid operand type for logical AND operation.");
            }
            // Pushes a Boolean through autoboxing, not a BigInteger.
            stack.push(result);
		}
	}
	
	/**
	 * Performs division on two or more BigInteger operands.
	 */
	private static class Divide extends PostfixMathCommand
	{
		public Divide()
		{
			numberOfParameters = -1;
		}
        
        public boolean checkNumberOfParameters(int n)
        {
            return n >= 2;
        }
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger[] operands = new BigInteger[curNumberOfParameters];
            // Filling the array from the end restores left-to-right order, since the last operand
            // sits on top of the stack.
            for (int i=operands.length-1; i>=0; i--)
                operands[i] = (BigInteger)stack.pop();
            
            BigInteger result = operands[0];
            // Divides left to right, truncating toward zero: 20/3/2 gives 6 and then 3, and -7/2
            // gives -3. A zero divisor throws ArithmeticException.
            for (int i=1; i<operands.length; i++)
                result = result.divide(operands[i]);
            
			stack.push(result);
		}
	}
	
	/**
	 * Performs the == comparison on two BigInteger operands (i.e. left == right).
	 */
	private static class Eq extends PostfixMathCommand
	{
		public Eq()
		{
			numberOfParameters = 2;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger right = (BigInteger)stack.pop();
			BigInteger left = (BigInteger)stack.pop();
            
			// The Boolean result can feed LogicalAnd or LogicalOr but not the arithmetic commands,
			// which cast their operands to BigInteger.
			stack.push(left.compareTo(right) == 0);
		}
	}
	
	/**
	 * Performs the >= comparison on two BigInteger operands (i.e. left >= right).
	 */
	private static class Ge extends PostfixMathCommand
	{
		public Ge()
		{
			numberOfParameters = 2;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			// Right is popped first because it was pushed last.
			BigInteger right = (BigInteger)stack.pop();
			BigInteger left = (BigInteger)stack.pop();
            
			stack.push(left.compareTo(right) >= 0);
		}
	}
	
	/**
	 * Performs the > comparison on two BigInteger operands (i.e. left > right).
	 */
	private static class Gt extends PostfixMathCommand
	{
		public Gt()
		{
			numberOfParameters = 2;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger right = (BigInteger)stack.pop();
			BigInteger left = (BigInteger)stack.pop();
            
			stack.push(left.compareTo(right) > 0);
		}
	}
	
	/**
	 * Performs the <= comparison on two BigInteger operands (i.e. left <= right).
	 */
	private static class Le extends PostfixMathCommand
	{
		public Le()
		{
			numberOfParameters = 2;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger right = (BigInteger)stack.pop();
			BigInteger left = (BigInteger)stack.pop();
            
			stack.push(left.compareTo(right) <= 0);
		}
	}
	
	/**
	 * Performs the < comparison on two BigInteger operands (i.e. left < right).
	 */
	private static class Lt extends PostfixMathCommand
	{
		public Lt()
		{
			numberOfParameters = 2;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger right = (BigInteger)stack.pop();
			BigInteger left = (BigInteger)stack.pop();
            
			stack.push(left.compareTo(right) < 0);
		}
	}
	
	/**
	 * Gets the modulus (remainder) on two or more BigInteger operands.
	 */
	private static class Mod extends PostfixMathCommand
	{
		public Mod()
		{
			numberOfParameters = -1;
		}
        
        public boolean checkNumberOfParameters(int n)
        {
            return n >= 2;
        }
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger[] operands = new BigInteger[curNumberOfParameters];
            for (int i=operands.length-1; i>=0; i--)
                operands[i] = (BigInteger)stack.pop();
            
            BigInteger result = operands[0];
            // remainder keeps the dividend's sign: -7 % 3 gives -1 and 7 % -3 gives 1; a zero
            // divisor throws ArithmeticException.
            for (int i=1; i<curNumberOfParameters; i++)
                result = result.remainder(operands[i]);
            
			stack.push(result);
		}
	}
	
	/**
	 * Performs multiplication on two or more BigInteger operands.
	 */
	private static class Multiply extends PostfixMathCommand
	{
		public Multiply()
		{
			numberOfParameters = -1;
		}
        
        public boolean checkNumberOfParameters(int n)
        {
            return n >= 2;
        }
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			// Multiplication is commutative, so the first pop seeds the product and the rest
			// multiply in pop order.
			BigInteger product = (BigInteger)stack.pop();
			for (int i=1; i<curNumberOfParameters; i++)
				product = product.multiply((BigInteger)stack.pop());
			
			stack.push(product);
		}
	}
	
	/**
	 * Performs the != comparison on two BigInteger operands (i.e. left != right).
	 */
	private static class Ne extends PostfixMathCommand
	{
		public Ne()
		{
			numberOfParameters = 2;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger right = (BigInteger)stack.pop();
			BigInteger left = (BigInteger)stack.pop();
            
			stack.push(left.compareTo(right) != 0);
		}
	}
	
	/**
	 * Inverts a BigInteger value.  If the value is zero, true is pushed onto the stack; otherwise false is pushed
	 * onto the stack.
	 */
	private static class Not extends PostfixMathCommand
	{
		public Not()
		{
			numberOfParameters = 1;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			// The operand must be a BigInteger; zero gives true and any other value gives false,
			// so !5 pushes false.
			BigInteger operand = (BigInteger)stack.pop();
			
            stack.push(operand.compareTo(BigInteger.ZERO) == 0);
		}
	}
	
	/**
	 * Performs logical OR on two or more BigInteger or Boolean operands.
	 */
	private static class LogicalOr extends PostfixMathCommand
	{
		public LogicalOr()
		{
			numberOfParameters = -1;
		}
        
        public boolean checkNumberOfParameters(int n)
        {
            return n >= 2;
        }
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			boolean result = false;
            // As in LogicalAnd, all operands are popped; any nonzero BigInteger or true Boolean
            // makes the result true.
            for (int i=0; i<curNumberOfParameters; i++)
            {
                Object operand = stack.pop();
                if (operand instanceof BigInteger)
                    result |= (((BigInteger)operand).compareTo(BigInteger.ZERO) != 0);
                else if (operand instanceof Boolean)
                    result |= ((Boolean)operand).booleanValue();
                else
                    throw new ParseException("Invalid operand type for logical OR operation.");
            }
            stack.push(result);
		}
	}
	
	/**
	 * Raises a BigInteger operand to a power.
	 */
	private static class Power extends PostfixMathCommand
	{
		public Power()
		{
			numberOfParameters = -1;
		}
        
        public boolean checkNumberOfParameters(int n)
        {
            return n >= 2;
        }
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

            BigInteger[] operands = new BigInteger[curNumberOfParameters];
            for (int i=operands.length-1; i>=0; i--)
                operands[i] = (BigInteger)stack.pop();
            
            BigInteger result = operands[0];
            for (int i=1; i<curNumberOfParameters; i++)
                result = result.pow(operands[i].intValue());
            
			stack.push(result);
		}
	}
	
	/**
	 * Performs subtraction on two or more BigInteger operands.
	 */
	private static class Subtract extends PostfixMathCommand
	{
		public Subtract()
		{
			numberOfParameters = -1;
		}
        
        public boolean checkNumberOfParameters(int n)
        {
            return n >= 2;
        }
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			// Works from the top of the stack down: with a, b, c pushed, the loop gives 0 - c - b
			// and the last pop adds a, giving a - b - c.
			BigInteger result = BigInteger.ZERO;
            for (int i=1; i<curNumberOfParameters; i++)
                result = result.subtract((BigInteger)stack.pop());
            
            result = result.add((BigInteger)stack.pop());
            
			stack.push(result);
		}
	}
	
	/**
	 * Performs unary division (1/n) on a single BigInteger operand.
	 */
	private static class UDivide extends PostfixMathCommand
	{
		public UDivide()
		{
			numberOfParameters = 1;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger operand = (BigInteger)stack.pop();
            
			// Integer division of one: 1 and -1 give themselves, any larger magnitude gives 0, and
			// 0 throws ArithmeticException.
			stack.push(BigInteger.ONE.divide(operand));
		}
	}
	
	/**
	 * Negates a single BigInteger operand.
	 */
	private static class UMinus extends PostfixMathCommand
	{
		public UMinus()
		{
			numberOfParameters = 1;
		}
        
		public void run(Stack stack)
			throws ParseException
		{
			checkStack(stack);

			BigInteger operand = (BigInteger)stack.pop();
            
			// negate returns a value with the opposite sign, and zero stays zero.
			stack.push(operand.negate());
		}
	}
}
