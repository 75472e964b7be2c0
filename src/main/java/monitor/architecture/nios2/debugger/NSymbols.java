package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.nios2.Nios2;

/**
 * The symbols of the program's ELF file, as the tool kit's symbol lister (nios2-elf-nm) prints
 * them.
 */
public class NSymbols extends Symbols {

    // ============================== PRIVATE STATIC CONSTANTS ==============================

    /**
     * One defined symbol: address, type letter, name, e.g. "10000000 T _start". Undefined symbols
     * are listed without an address and do not match.
     */
    private static final Pattern NM_LINE_PATTERN = Pattern.compile("([0-9a-fA-F]+) (\\S) (.+)");

    // ============================== CONSTRUCTORS ==============================

    public NSymbols(NDebugger debugger) {
        super(debugger);
    }

    // ============================== IMPLEMENTED PUBLIC METHODS ==============================

    /**
     * Lists the ELF's symbols with nios2-elf-nm. Where several symbols share an address, the
     * address shows the first one listed (nm lists them by name).
     * @return false with no ELF file, when the lister fails or when it lists no symbol.
     */
    @Override
    public boolean importSymbols() {
        Nios2 arch = (Nios2)debugger.getArchitecture();
        String elfFileName = arch.getProgramConfig().getELFFileName();
        if (elfFileName == null)
            return false;

        try {
            Process nmProc = arch.executeCommand(new String[] {"nios2-elf-nm", elfFileName}).start();
            BufferedReader nmIn = new BufferedReader(new InputStreamReader(nmProc.getInputStream()));

            String msgs = "";
            String str;
            while ((str = nmIn.readLine()) != null) {
                // Undefined symbols, blank lines and headers go to the messages.
                Matcher m = NM_LINE_PATTERN.matcher(str);
                if (m.matches()) {
                    BigInteger address = new BigInteger(m.group(1), 16);
                    String name = m.group(3);
                    // A name listed twice keeps the address listed last.
                    symToAddrMap.put(name, address);
                    // The first name listed for an address stays its display name.
                    if (!addrToSymMap.containsKey(address))
                        addrToSymMap.put(address, name);
                } else {
                    msgs += str + '\n';
                }
            }
            nmIn.close();

            // The messages are logged only on a nonzero exit. With a zero exit, lines that did not
            // match are dropped.
            if (nmProc.waitFor() != 0) {
                Logger.error(msgs.trim());
                return false;
            }
        } catch (Exception e) {
            Logger.error("ERROR: Could not read symbols from " + elfFileName + ". (" + e + ")");
            return false;
        }

        // False if nothing was listed, even when the lister exited normally.
        return !symToAddrMap.isEmpty();
    }
}
