package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Base of the Nios II instruction formats. Every format keeps its 6-bit opcode in bits 0-5 of the
 * word; the register names and ids are those the Nios II expression evaluator uses.
 */
public abstract class NInstruction extends Instruction
{
  
  public static final int OP_CODE_OFFSET = 0;
  public static final int OP_CODE_MASK = 0x3F;
  
  public NInstruction(BigInteger address, BigInteger word)
  {
    super(address, word);
  }
  
  @Override
  public int getOpCode()
  {
    // Bits 0-5 for every format. For example, 0x3A marks an R-type word.
    return (getWord().intValue() >> OP_CODE_OFFSET) & OP_CODE_MASK;
  }
  
  /**
   * Returns the display name of general-purpose register regNum (0-31), using the alias where the
   * register has one, e.g. "zero" for r0 and "sp" for r27.
   */
  public static String getRegisterName(int regNum)
  {
    // regNum must be 0-31. Any other value throws ArrayIndexOutOfBoundsException.
    return REGISTER_NAMES[regNum];
  }
  
  /**
   * General-purpose registers 0-31 have the register ids 0-31.
   */
  public static int getRegisterId(int regNum)
  {
    return regNum;
  }
  
  /**
   * Returns the name of control register regNum; control registers without a name of their own are
   * shown as "ctl" and the number.
   */
  public static String getControlRegisterName(int regNum)
  {
    // regNum must not be negative. From 6 upward the name is built, e.g. 7 gives "ctl7".
    if (regNum < CONTROL_REGISTER_NAMES.length)
      return CONTROL_REGISTER_NAMES[regNum];
    return "ctl" + regNum;
  }
  
  /**
   * Control registers 0-5 (status to cpuid) have the register ids 33-38. Any other control
   * register has no register id, and -1 is returned.
   */
  public static int getControlRegisterId(int regNum)
  {
    // For example, ipending (4) has id 37.
    if (regNum < CONTROL_REGISTER_NAMES.length)
      return CONTROL_REGISTER_ID_BASE + regNum;
    return -1;
  }
  
  private static final String [] REGISTER_NAMES = {
      "zero", "r1", "r2", "r3", "r4", "r5", "r6", "r7",
      "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
      "r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
      "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra" };
  
  private static final String [] CONTROL_REGISTER_NAMES = {
      "status", "estatus", "bstatus", "ienable", "ipending", "cpuid" };
  
  /**
   * Register id of control register 0 (status); pc is id 32.
   */
  private static final int CONTROL_REGISTER_ID_BASE = 33;
  
  /**
   * The display layout of one opcode: its mnemonic and its fields in display order, described by
   * the format's own field enum F. The numeric field type codes are set once the whole table of
   * the format has been built.
   */
  protected static class InternalDisplayInfo<F>
  {
    private final String opCodeString;
    private final F [] fields;
    /**
     * This is null until setFieldTypes is called after the table of the format is built.
     */
    private int [] fieldTypes;
    
    public InternalDisplayInfo(String opCodeString, F [] fields)
    {
      this.opCodeString = opCodeString;
      this.fields = fields;
    }
    
    public String getOpCodeString()
    {
      return opCodeString;
    }
    
    public F [] getFields()
    {
      // The shared array itself is returned. Callers read it and must not change it, because every
      // instruction of the opcode uses it.
      return fields;
    }
    
    public void setFieldTypes(int [] fieldTypes)
    {
      this.fieldTypes = fieldTypes;
    }
    
    public int [] getFieldTypes()
    {
      return fieldTypes;
    }
  }
  
}
