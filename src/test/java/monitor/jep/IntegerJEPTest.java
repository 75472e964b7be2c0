/*
 * Parses expressions with IntegerJEP and checks the result types: arithmetic gives BigInteger,
 * comparisons and logic give Boolean, and variables are given as BigInteger. An unknown name gives
 * a null value and sets the error info.
 */
package monitor.jep;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class IntegerJEPTest {
	private final IntegerJEP parser = new IntegerJEP();

	private Object eval(String expr) {
		parser.parseExpression(expr);
		return parser.getValueAsObject();
	}

	@Test
	void arithmeticStaysExactOnBigIntegers() {
		parser.addVariable("pc", new BigInteger("10000000", 16));
		assertEquals(new BigInteger("10000004", 16), eval("pc + 4"));
		// Beyond a double's 53-bit mantissa: no rounding.
		assertEquals(new BigInteger("18014398509481985"), eval("18014398509481984 + 1"));
		// Integer division: 7 / 2 truncates to 3.
		assertEquals(BigInteger.valueOf(3), eval("7 / 2"));
		assertEquals(BigInteger.valueOf(-5), eval("-5"));
	}

	@Test
	void comparisonsAndLogicGiveBooleans() {
		parser.addVariable("r2", BigInteger.valueOf(5));
		assertEquals(Boolean.TRUE, eval("r2 == 5"));
		// With r2 = 5, r2 < 5 fails, so the conjunction is false.
		assertEquals(Boolean.FALSE, eval("r2 > 3 && r2 < 5"));
		assertEquals(Boolean.TRUE, eval("r2 != 5 || r2 >= 5"));
	}

	@Test
	void unknownNamesAreReportedAsErrors() {
		assertNull(eval("nosuchreg + 1"));
		assertNotNull(parser.getErrorInfo());
	}
}
