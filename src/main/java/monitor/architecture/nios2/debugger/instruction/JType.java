package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.misc.UniqueArrayCollection;

/**
 * Decodes and formats J-type instructions (call, jmpi): a 26-bit immediate in bits 6-31 that gives
 * the target address within the 256 MB region of the instruction.
 */
public class JType extends NInstruction
{
  
  public static final int IMM_OFFSET = 6;
  /**
   * 26 bits: the immediate occupies bits 6-31.
   */
  public static final int IMM_MASK = 0x3FFFFFF;
  
  /**
   * The target keeps the top four bits of the instruction's own address.
   */
  public static final long REGION_MASK = 0xF0000000L;
  
  public static final int OP_CALL = 0;
  public static final int OP_JMPI = 1;
  
  public JType(BigInteger address, BigInteger word)
  {
    super(address, word);
  }
  
  @Override
  public String getOpCodeAsString()
  {
    // Only OP_CALL and OP_JMPI have an entry; NInstructionFactory builds a JType for no other.
    return opCodeDispInfoMap.get(getOpCode()).getOpCodeString();
  }
  
  @Override
  public boolean isType(int type)
  {
    // Instruction type codes as defined by the generic instruction model: both are direct,
    // unconditional control transfers.
    switch (getOpCode())
    {
      case OP_CALL:
      case OP_JMPI:
        return type == 3 || type == 0;
      default:
        return false;
    }
  }
  
  @Override
  public DisplayInfo getDisplayInfo()
  {
    InternalDisplayInfo<Fields> info = opCodeDispInfoMap.get(getOpCode());
    Fields [] fields = info.getFields();
    Object [] fieldValues = new Object[fields.length];
    
    for (int i = 0; i < fieldValues.length; i++)
    {
      switch (fields[i])
      {
        case OP_CODE_STRING:
          fieldValues[i] = info.getOpCodeString();
          break;
        case IMM:
          // The raw immediate counts words. ADDRESS_LINK shows the byte address it leads to.
          fieldValues[i] = BigInteger.valueOf(getImmValue());
          break;
        case ADDRESS_LINK:
          fieldValues[i] = getTargetAddress();
          break;
        default:
          throw new RuntimeException("Invalid J-type field.");
      }
    }
    
    // The types were set once in the static block, and this array is shared by every call and
    // every JType.
    return new DisplayInfo(info.getFieldTypes(), fieldValues);
  }
  
  public int getImmValue()
  {
    // The unsigned shift keeps bit 31 out of the sign, so the 26-bit field comes out unsigned.
    return (getWord().intValue() >>> IMM_OFFSET) & IMM_MASK;
  }
  
  /**
   * The immediate counts words: at address 0x10000100 an immediate of 0x40 gives the target
   * 0x10000000 | (0x40 * 4) = 0x10000100.
   */
  public BigInteger getTargetAddress()
  {
    // The immediate shifted by two is at most 0x0FFFFFFC, so it never reaches the four region bits
    // kept from the address.
    return getAddress().and(BigInteger.valueOf(REGION_MASK)).or(
        BigInteger.valueOf(((long)getImmValue()) << 2));
  }
  
  private enum Fields
  {
    OP_CODE_STRING, IMM, ADDRESS_LINK;
  }
  
  /**
   * Field type codes for each field. The opcode table block reads them, so this map must be filled
   * first.
   */
  private static final Map<Fields, Integer> fieldTypesMap =
      new HashMap<Fields, Integer>();
  
  /**
   * This block must run before the opcode table block below, because that block reads this map.
   */
  static
  {
    // Display field type codes understood by DisplayInfo
    fieldTypesMap.put(Fields.OP_CODE_STRING, 0);
    fieldTypesMap.put(Fields.IMM, 8);
    fieldTypesMap.put(Fields.ADDRESS_LINK, 9);
  }
  
  private static final Map<Integer, InternalDisplayInfo<Fields>>
    opCodeDispInfoMap;
  
  static
  {
    opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();
    
    UniqueArrayCollection<Fields> fieldsArrays =
        new UniqueArrayCollection<Fields>();
    
    opCodeDispInfoMap.put(OP_CALL, new InternalDisplayInfo<Fields>(
        "call", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.IMM, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_JMPI, new InternalDisplayInfo<Fields>(
        "jmpi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.IMM, Fields.ADDRESS_LINK })));
    
    UniqueArrayCollection<Integer> fieldTypesArrays =
        new UniqueArrayCollection<Integer>();
    Collection<InternalDisplayInfo<Fields>> dispInfos =
        opCodeDispInfoMap.values();
    Iterator<InternalDisplayInfo<Fields>> iter = dispInfos.iterator();
    
    // Fills in the types of every layout. Until this has run, getFieldTypes returns null and
    // getDisplayInfo would pass null to DisplayInfo.
    while (iter.hasNext())
    {
      InternalDisplayInfo<Fields> dispInfo = iter.next();
      Fields[] fields = dispInfo.getFields();
      Integer[] fieldTypes = new Integer[fields.length];
      for (int i = 0; i < fields.length; i++)
        fieldTypes[i] = fieldTypesMap.get(fields[i]);
      fieldTypes = fieldTypesArrays.getArray(fieldTypes);
      // Unboxed, because InternalDisplayInfo keeps the types as int[].
      int [] fieldTypesArray = new int[fieldTypes.length];
      for (int i = 0; i < fieldTypesArray.length; i++)
        fieldTypesArray[i] = fieldTypes[i];
      dispInfo.setFieldTypes(fieldTypesArray);
    }
  }
  
}
