/*
 * Caches the cable names from one CableEnumerator run, so the external command runs only on the
 * first request or after clearCache.
 */
package monitor.architecture.nios2.config;

import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;

public class CachedCableStrings {
	private String[] cables;
	private Nios2 nios2;

	public CachedCableStrings( final Architecture arch ) {
		nios2 = (Nios2) arch;
	}

	public String[] getCableStrings() {
		if (cables == null) {
			cables = new CableEnumerator( nios2 ).toArray();
		}
		return cables;
	}

	public void clearCache() {
		cables = null;
	}
}
