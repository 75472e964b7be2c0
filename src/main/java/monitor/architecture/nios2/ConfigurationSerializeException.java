/*
 * Checked exception that carries only a message string.
 */
package monitor.architecture.nios2;

public class ConfigurationSerializeException
	extends Exception
{
	public ConfigurationSerializeException( final String msg ) {
		super( msg );
	}
}
