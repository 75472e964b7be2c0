/*
 * Imports the symbol table of test.elf through an NDebugger built without a session and looks
 * symbols up both ways, from name to address and from address to name. NSourceCodeTest also uses
 * the debugger and testElf helpers.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Paths;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;

import org.junit.jupiter.api.Test;

class NSymbolsTest {

    /** A debugger for a program with the given ELF file ("" for none). */
    static NDebugger debugger(String elfFileName) {
        // Only the program configuration is set; reading the ELF file needs neither a system
        // configuration nor a session.
        Nios2 arch = new Nios2();
        arch.init(new String[0]);
        ProgramConfig config = new ProgramConfig();
        config.setELFFileName(elfFileName);
        arch.setProgramConfig(config);
        return new NDebugger(arch);
    }

    static String testElf() throws Exception {
        // The resource URL is converted to a file path because setELFFileName takes a file name.
        return Paths.get(NSymbolsTest.class.getResource("/monitor/prog/test.elf").toURI()).toString();
    }

    @Test
    void symbolsOfTheElfAreAtTheirAddresses() throws Exception {
        Symbols symbols = debugger(testElf()).getSymbols();
        assertTrue(symbols.importSymbols());
        assertEquals(BigInteger.valueOf(0x10000000), symbols.lookupAddress("_start"));
        assertEquals("loop", symbols.lookupSymbol(BigInteger.valueOf(0x10000004)));
    }

    @Test
    void noElfGivesNoSymbols() {
        // An empty ELF file name makes importSymbols return false.
        assertFalse(debugger("").getSymbols().importSymbols());
    }
}
