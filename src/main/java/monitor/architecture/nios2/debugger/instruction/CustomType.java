package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;

/**
 * Decodes and formats the custom instruction (opcode 0x32): the custom instruction number N in
 * bits 6-13 and three register fields, each of which names either a processor register or a
 * register of the custom logic, as the readra, readrb and writerc bits select.
 */
public class CustomType extends NInstruction
{
  
  /**
   * Opcode 0x32, in bits 0-5 like every format.
   */
  public static final int OP_CUSTOM = 0x32;
  
  public static final int N_OFFSET = 6;
  /**
   * Eight bits, so N is 0-255. For example, word 0xF2 has opcode 0x32 and N = (0xF2 >> 6) & 0xFF =
   * 3.
   */
  public static final int N_MASK = 0xFF;
  
  /**
   * When set, these bits make rC, rB and rA processor registers. When clear, they are registers of
   * the custom logic.
   */
  public static final int WRITE_RC_OFFSET = 14;
  public static final int READ_RB_OFFSET = 15;
  public static final int READ_RA_OFFSET = 16;
  
  public static final int REG_A_OFFSET = 27;
  public static final int REG_A_MASK = 0x1F;
  
  public static final int REG_B_OFFSET = 22;
  public static final int REG_B_MASK = 0x1F;
  
  public static final int REG_C_OFFSET = 17;
  public static final int REG_C_MASK = 0x1F;
  
  public CustomType(BigInteger address, BigInteger word)
  {
    super(address, word);
  }
  
  @Override
  public String getOpCodeAsString()
  {
    return dispInfo.getOpCodeString();
  }
  
  @Override
  public boolean isType(int type)
  {
    // A custom instruction is no branch, load or store as far as the processor is concerned.
    return false;
  }
  
  @Override
  public DisplayInfo getDisplayInfo()
  {
    // The layout is shared by all custom words, but the types are built per call, because they
    // depend on this word's readra, readrb and writerc bits.
    Fields [] fields = dispInfo.getFields();
    Object [] fieldValues = new Object[fields.length];
    int [] fieldTypes = new int[fields.length];
    
    for (int i = 0; i < fieldValues.length; i++)
    {
      switch (fields[i])
      {
        case OP_CODE_STRING:
          fieldValues[i] = dispInfo.getOpCodeString();
          // 0 is the opcode string and 6 the custom number N, both as DisplayInfo codes.
          fieldTypes[i] = 0;
          break;
        case N:
          fieldValues[i] = getN();
          fieldTypes[i] = 6;
          break;
        // Each register shows as a processor register (type 1) when its bit is set, else as a
        // custom register (type 5), e.g. "c3".
        case REGISTER_C:
          fieldValues[i] = getRegisterC();
          fieldTypes[i] = isBitSet(WRITE_RC_OFFSET) ? 1 : 5;
          break;
        case REGISTER_A:
          fieldValues[i] = getRegisterA();
          fieldTypes[i] = isBitSet(READ_RA_OFFSET) ? 1 : 5;
          break;
        case REGISTER_B:
          fieldValues[i] = getRegisterB();
          fieldTypes[i] = isBitSet(READ_RB_OFFSET) ? 1 : 5;
          break;
        default:
          throw new RuntimeException("Invalid custom instruction field.");
      }
    }
    
    return new DisplayInfo(fieldTypes, fieldValues);
  }
  
  public int getN()
  {
    return (getWord().intValue() >> N_OFFSET) & N_MASK;
  }
  
  public int getRegisterA()
  {
    // intValue keeps the low 32 bits of the word. The sign extension that >> gives for bit 31 is
    // cut off by the 5-bit mask.
    return (getWord().intValue() >> REG_A_OFFSET) & REG_A_MASK;
  }
  
  public int getRegisterB()
  {
    return (getWord().intValue() >> REG_B_OFFSET) & REG_B_MASK;
  }
  
  public int getRegisterC()
  {
    return (getWord().intValue() >> REG_C_OFFSET) & REG_C_MASK;
  }
  
  private boolean isBitSet(int offset)
  {
    return ((getWord().intValue() >> offset) & 1) != 0;
  }
  
  private enum Fields
  {
    OP_CODE_STRING, N, REGISTER_C, REGISTER_A, REGISTER_B;
  }
  
  /**
   * The single layout, in assembler order: custom N, rC, rA, rB. The field types depend on the
   * readra, readrb and writerc bits of each word, so getDisplayInfo sets them per instruction.
   */
  private static final InternalDisplayInfo<Fields> dispInfo =
      new InternalDisplayInfo<Fields>("custom", new Fields[] {
          Fields.OP_CODE_STRING, Fields.N, Fields.REGISTER_C,
          Fields.REGISTER_A, Fields.REGISTER_B });
  
}
