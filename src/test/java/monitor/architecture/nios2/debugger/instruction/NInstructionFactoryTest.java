/*
 * Decodes 32-bit Nios II words with NInstructionFactory and renders them with
 * NInstructionLineRenderer into a context that only collects text; the expected strings show the
 * mnemonic padded to eight columns, followed by the operands. Other tests read a decoded
 * instruction's field values or its type checks directly.
 */
package monitor.architecture.nios2.debugger.instruction;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;
import monitor.architecture.generic.ui.instruction.Hoverable;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.architecture.nios2.ui.instruction.NInstructionLineRenderer;

import org.junit.jupiter.api.Test;

/** Decodes hand-encoded words as the disassembly view does and checks the rendered text. */
class NInstructionFactoryTest
{
  private static Instruction decode(long address, long word)
  {
    return new NInstructionFactory().createInstruction(BigInteger.valueOf(address), BigInteger.valueOf(word));
  }

  private static String render(long word)
  {
    final StringBuilder text = new StringBuilder();
    // Collects rendered text in a StringBuilder: colour and font calls do nothing, skipCharacters
    // becomes spaces, and hoverables are reported as unsupported.
    LineRendererContext context = new LineRendererContext() {
      public InstructionDisplay getInstructionDisplay() { return null; }
      public void setColor(Color color) {}
      public void setFontStyle(int style) {}
      public int getPosition() { return text.length(); }
      public void reset() { text.setLength(0); }
      public void renderText(String s) { text.append(s); }
      public void skipCharacters(int n) { text.append(" ".repeat(n)); }
      public void addHoverable(int l, int r, Hoverable h) { throw new UnsupportedOperationException(); }
      public boolean hasHoverableSupport() { return false; }
    };
    new NInstructionLineRenderer().render(context, decode(0x1000, word));
    return text.toString();
  }

  @Test
  void rendersIType()
  {
    assertEquals("addi    r2, zero, 0x5", render(0x00800144L));
  }

  @Test
  void rendersRType()
  {
    assertEquals("break   0x0", render(0x003da03aL));
  }

  @Test
  void decodesJTypeTarget()
  {
    // call with a 26-bit immediate of 0x100: the target keeps the top four address bits.
    Object[] values = decode(0x20000000L, 0x100 << 6).getDisplayInfo().getFieldValues();
    // The word 0x100 << 6 is 0x4000, which is opcode 0 (call) with IMM26 0x100. The target joins
    // the top four bits of 0x20000000 to 0x100 << 2, which gives 0x20000400.
    assertArrayEquals(new Object[] {"call", BigInteger.valueOf(0x100), BigInteger.valueOf(0x20000400L)}, values);
  }

  @Test
  void rendersCustomWithProcessorAndCustomRegisters()
  {
    // custom 5: writerc and readra set, readrb clear
    assertEquals("custom  5, r2, r3, c4", render((3L << 27) | (4 << 22) | (2 << 17) | (1 << 16) | (1 << 14) | (5 << 6) | 0x32));
  }

  @Test
  void classifiesBranchLoadAndStore()
  {
    // Each word is a bare opcode with every other field zero: 0x1e, 0x17 and 0x15 are bne, ldw and
    // stw.
    Instruction bne = decode(0, 0x1e), ldw = decode(0, 0x17), stw = decode(0, 0x15);
    assertTrue(bne.isType(1) && bne.isType(3) && !bne.isType(0));
    assertTrue(ldw.isType(5) && !ldw.isType(4));
    assertTrue(stw.isType(4) && !stw.isType(5));
  }

  @Test
  void unknownOpcodeOrExtensionIsInvalid()
  {
    assertInstanceOf(InvalidInstruction.class, decode(0, 0x02));
    // 0x3a selects the R-type group with an extension field of 0. Like the unknown opcode 0x02, it
    // decodes to InvalidInstruction, which renders as "?".
    assertInstanceOf(InvalidInstruction.class, decode(0, 0x3a));
    assertEquals("?", render(0x02));
  }
}
