/*
 * Imports the source of test.elf through a debugger without a session and checks that each address
 * gets the source lines leading up to its instruction, directives and labels included. With no ELF
 * file the import fails.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.SourceCode;

import org.junit.jupiter.api.Test;

class NSourceCodeTest {

    @Test
    void sourceLinesAreShownAboveTheirInstruction() throws Exception {
        SourceCode sourceCode = NSymbolsTest.debugger(NSymbolsTest.testElf()).getSourceCode();
        assertTrue(sourceCode.importSourceCode());
        // Everything from .text down to the first addi belongs to 0x10000000, and the loop label
        // belongs to 0x10000004.
        assertArrayEquals(new String[] {"\t.text", "\t.global _start", "_start:", "\taddi r2, r0, 5"},
                sourceCode.getSourceCodeLines(BigInteger.valueOf(0x10000000)));
        assertArrayEquals(new String[] {"loop:", "\taddi r2, r2, 1"},
                sourceCode.getSourceCodeLines(BigInteger.valueOf(0x10000004)));
    }

    @Test
    void noElfGivesNoSourceCode() {
        assertFalse(NSymbolsTest.debugger("").getSourceCode().importSourceCode());
    }
}
