package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Two separate maps that importSymbols is expected to fill so they stay consistent. Nothing here
 * enforces that they mirror each other.
 */
public abstract class Symbols {
	/**
	 * Debugger that owns this symbol tables instance.
	 */
	protected Debugger debugger;
	/**
	 * List of instruction address to symbol mappings.
	 */
	protected Map<BigInteger, String> addrToSymMap;
	/**
	 * List of symbol to instruction address mappings.
	 */
	protected Map<String, BigInteger> symToAddrMap;
	
	public Symbols(Debugger debugger) {
		this.debugger = debugger;
		
		addrToSymMap = new HashMap<BigInteger, String>();
		symToAddrMap = new HashMap<String, BigInteger>();
	}
	
	/**
	 * Populates the symbol mapping maps.
	 * @return Did the operation complete without errors?
	 */
	public abstract boolean importSymbols();
	
	public Debugger getDebugger() {
		return debugger;
	}
	
	/**
	 * Returns the symbol name of the specified memory address
	 * or null if there is none for that address.
	 * @param address Instruction address to resolve.
	 * @return Symbol at the specified instruction address.
	 */
	public String lookupSymbol(BigInteger address) {
		// The lookup needs an exact address match. An address inside a symbol but not at its start
		// returns null.
		return addrToSymMap.get(address);
	}
	
	/**
	 * Returns the memory address of the specified symbol name
	 * or null if there is none for that symbol.
	 * @param symName Symbol name to resolve
	 * @return Address of the specified symbol.
	 */
	public BigInteger lookupAddress(String symName) {
		// Symbol names are case-sensitive keys. An unknown name returns null.
		BigInteger address = symToAddrMap.get(symName);
		
		return address != null ? address : null;
	}
}
