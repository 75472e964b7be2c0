/*
 * Lists JTAG cables by running jtagconfig.exe from the bin folder of the install directory
 * reported by the Nios2 architecture with "--enum". It keeps the text after the "N) " prefix of
 * each matching output line. Enumeration runs once, in the constructor; the Enumeration methods
 * then walk that fixed list, and toArray copies it into an array.
 */
package monitor.architecture.nios2.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;

public class CableEnumerator
	implements Enumeration<String>
{
	private Vector<String> cables;
	private Enumeration<String> cablesEnumeration;
	private boolean error;
	private final String JTAGCONFIG_COMMAND;

	public CableEnumerator( final Architecture arch ) {
		// Throws ClassCastException if arch is not a Nios2.
		final Nios2 nios2 = (Nios2) arch;
	
		JTAGCONFIG_COMMAND = nios2.getQuartusInstallDir() + File.separator
			+ "bin" + File.separator + "jtagconfig.exe";

		error = false;
		enumCables();
	}

	/**
	 * Determines whether or not cables were successfully enumerated.
	 */
	public boolean isValid() {
		return !error;
	}

	public boolean hasMoreElements() {
		return cablesEnumeration.hasMoreElements();
	}

	public String nextElement() {
		return cablesEnumeration.nextElement();
	}

	public String[] toArray() {
		return cables.toArray( new String[cables.size()] );
	}

	private void enumCables() {
		final Runtime rt = Runtime.getRuntime();
		cables = new Vector<String>();
		try {		
			final Process jtagconfig = rt.exec( new String[] { JTAGCONFIG_COMMAND, "--enum" } );

			final BufferedReader in = new BufferedReader(
				new InputStreamReader( jtagconfig.getInputStream() )
			);

			// An output line "1) SomeCable [USB-0]" yields "SomeCable [USB-0]"; lines without a
			// numbered prefix are ignored.
			final Pattern cablePattern = Pattern.compile( "\\d+\\) (.+)" );
			String line;
			while ((line = in.readLine()) != null) {
				final Matcher m = cablePattern.matcher( line );
				if (m.matches()) {
					cables.add( m.group( 1 ) );
				}
			}
		}
		catch (final Exception e) {
			Logger.error(
				"ERROR: Error enumerating JTAG cables. (" + e + ")"
			);
			// The list keeps any names read before the failure, and isValid now returns false.
			error = true;
		}

		// This is set even after a failure, so hasMoreElements and nextElement work on whatever
		// was collected.
		cablesEnumeration = cables.elements();
	}
}
