package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;

/**
 * Creates the Nios II instruction object for a word by its opcode: JType for call and jmpi,
 * CustomType for custom, RType for opcode 0x3A and IType for the opcodes in IType's table. Any
 * other word, and an R-type word with an unknown extension, gives an InvalidInstruction.
 */
public class NInstructionFactory implements InstructionFactory
{
  
  public static final int OP_R_TYPE = 0x3A;
  
  public Instruction createInstruction(BigInteger address, BigInteger word)
  {
    // This is the same opcode extraction as NInstruction.getOpCode, done on the word before any
    // object exists.
    switch ((word.intValue() >> NInstruction.OP_CODE_OFFSET) & NInstruction.OP_CODE_MASK)
    {
      case JType.OP_CALL:
      case JType.OP_JMPI:
        // call is opcode 0 and jmpi opcode 1. No other opcode is J-type.
        return new JType(address, word);
      case CustomType.OP_CUSTOM:
        return new CustomType(address, word);
      case OP_R_TYPE:
      {
        // The word is fully decoded here just to test for an unknown extension, and decoded again
        // when it is displayed.
        RType rType = new RType(address, word);
        // RType displays an extension id missing from its table as a single invalid-opcode field
        // (type Integer.MIN_VALUE); such a word is no instruction.
        if (rType.getDisplayInfo().getFieldTypes()[0] == Integer.MIN_VALUE)
          return new InvalidInstruction(address, word);
        return rType;
      }
      // This list and IType's opcode table must match. An opcode left out here comes out invalid,
      // and one missing from the table throws in IType.
      case IType.OP_LDBU:
      case IType.OP_ADDI:
      case IType.OP_STB:
      case IType.OP_BR:
      case IType.OP_LDB:
      case IType.OP_CMPGEI:
      case IType.OP_LDHU:
      case IType.OP_ANDI:
      case IType.OP_STH:
      case IType.OP_BGE:
      case IType.OP_LDH:
      case IType.OP_CMPLTI:
      case IType.OP_ORI:
      case IType.OP_STW:
      case IType.OP_BLT:
      case IType.OP_LDW:
      case IType.OP_CMPNEI:
      case IType.OP_FLUSHDA:
      case IType.OP_XORI:
      case IType.OP_BNE:
      case IType.OP_CMPEQI:
      case IType.OP_LDBUIO:
      case IType.OP_MULI:
      case IType.OP_STBIO:
      case IType.OP_BEQ:
      case IType.OP_LDBIO:
      case IType.OP_CMPGEUI:
      case IType.OP_LDHUIO:
      case IType.OP_ANDHI:
      case IType.OP_STHIO:
      case IType.OP_BGEU:
      case IType.OP_LDHIO:
      case IType.OP_CMPLTUI:
      case IType.OP_INITD:
      case IType.OP_ORHI:
      case IType.OP_STWIO:
      case IType.OP_BLTU:
      case IType.OP_LDWIO:
      case IType.OP_FLUSHD:
      case IType.OP_XORHI:
        return new IType(address, word);
      default:
        // IType would throw on an opcode missing from its table.
        return new InvalidInstruction(address, word);
    }
  }
  
}
