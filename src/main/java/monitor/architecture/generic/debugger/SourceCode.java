package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps instruction addresses to source lines. The key must equal the BigInteger address exactly,
 * so the same value with a different representation will not match.
 */
public abstract class SourceCode {
	/**
	 * Debugger that owns this source code instance.
	 */
	protected Debugger debugger;
	/**
	 * Source code mapping from instruction
	 * addresses to lists of source code lines.
	 */
	protected Map<BigInteger, String[]> sourceCodeMap;
	
	public SourceCode(Debugger debugger) {
		this.debugger = debugger;
		
		sourceCodeMap = new HashMap<BigInteger, String[]>();
	}
	
	public Debugger getDebugger() {
		return debugger;
	}
	
	/**
	 * Populates the source code map.
	 * @return Did the operation complete without errors?
	 */
	public abstract boolean importSourceCode();
	
	/**
	 * Attempts retrieving a list of corresponding source code
	 * lines for a specified instruction address.
	 * If there is no source code available for the specified
	 * address, returns null.
	 * @param address Instruction address to retrieve source code for.
	 * @return List of source code lines.
	 */
	public String[] getSourceCodeLines(BigInteger address) {
		// Returns the stored array itself, not a copy.
		return sourceCodeMap.get(address);
	}
}
