/*
 * Checked exception for memory addresses or spans that cannot be used.
 */
package monitor.architecture.generic.debugger.memory;

public class MemoryAddressException extends Exception
{
    public MemoryAddressException()
    {
        super();
    }
    
    public MemoryAddressException(String msg)
    {
        super(msg);
    }
}
