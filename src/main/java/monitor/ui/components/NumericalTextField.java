/*
 * Right-aligned text field whose document silently drops typed or pasted characters that are not
 * digits of the chosen radix, keeping an optional leading minus. setNumberFormat installs a new
 * empty document, so existing text is lost.
 */
package monitor.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that allows only to input numbers in the selected radix (binary,
 * octal, decimal or hexadecimal).
 */

@SuppressWarnings("serial")
public class NumericalTextField extends JTextField {
	public NumericalTextField( int radix, boolean allowNegative) {
		setHorizontalAlignment( RIGHT);
		setNumberFormat( radix, allowNegative);
	}

	public void setNumberFormat( int radix, boolean allowNegative) {
		setDocument( new NumericalDocument( radix, allowNegative));
	}

	private static class NumericalDocument extends PlainDocument {
		public NumericalDocument( int radix, boolean allowNegative) {
			this.radix = radix;
			this.allowNegative = allowNegative;
			// Highest allowed digit character: radix 8 gives '7', radix 16 gives '9'.
			chDigitUpper = (char)('0' + Math.min( radix - 1, 9));
			// Highest allowed letter: radix 16 gives 'f'. For radix 10 or less the value is never
			// used, since letters are tested only when the radix exceeds 10.
			chAlphaUpper = (char)('a' + (radix - 11));
		}

		@Override
		public void insertString( int offset, String str, AttributeSet attrs) throws BadLocationException {
			if (str == null)
				return;

			StringBuilder strBuilder = new StringBuilder( str.length());
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char ch = Character.toLowerCase( chars[i]);
				// A minus is kept only when it would land at document position 0.
				if (allowNegative && ch == '-' && offset + i == 0)
					strBuilder.append( chars[i]);
				else if (ch >= '0' && ch <= chDigitUpper)
					strBuilder.append(  chars[i]);
				else if (radix > 10 && ch >= 'a' && ch <= chAlphaUpper)
					strBuilder.append(  chars[i]);
			}

			super.insertString( offset, strBuilder.toString(), attrs);
		}

		private int radix;
		private char chDigitUpper;
		private char chAlphaUpper;
		private boolean allowNegative;
	}
}
