/*
 * Decodes one 32-bit immediate-format Nios II instruction word for the debugger's disassembly
 * view. The constructor hands the address and word to NInstruction. The getters slice register A,
 * register B and a 16-bit immediate out of the word, while the opcode comes from the superclass.
 * Two static tables, filled once at class load in textual order, drive the display:
 * opCodeDispInfoMap gives each opcode its mnemonic and an ordered list of Fields, and
 * fieldTypesMap turns each Fields into the integer code DisplayInfo expects. getDisplayInfo walks
 * an opcode's list and computes one value per entry from the word, and isType classifies loads,
 * stores and branches by opcode.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.misc.UniqueArrayCollection;

public class IType extends NInstruction
{
  
  /**
   * Bit layout read by the getters: the immediate occupies bits 6..21 (16 bits), register B bits
   * 22..26 and register A bits 27..31, each register field 5 bits wide; bits 0..5 are not read by
   * these getters.
   */
  public static final int IMM_OFFSET = 6;
  public static final int IMM_MASK = 0xFFFF;
  
  public static final int REG_A_OFFSET = 27;
  public static final int REG_A_MASK = 0x1F;
  
  public static final int REG_B_OFFSET = 22;
  public static final int REG_B_MASK = 0x1F;
  
  /**
   * Opcode values as returned by getOpCode; each constant declared here has a mnemonic and field
   * layout registered in opCodeDispInfoMap, which getDisplayInfo and getOpCodeAsString rely on.
   */
  public static final int OP_LDBU = 3;
  public static final int OP_ADDI = 4;
  public static final int OP_STB = 5;
  public static final int OP_BR = 6;
  public static final int OP_LDB = 7;
  public static final int OP_CMPGEI = 8;
  public static final int OP_LDHU = 11;
  public static final int OP_ANDI = 12;
  public static final int OP_STH = 13;
  public static final int OP_BGE = 14;
  public static final int OP_LDH = 15;
  public static final int OP_CMPLTI = 16;
  public static final int OP_ORI = 20;
  public static final int OP_STW = 21;
  public static final int OP_BLT = 22;
  public static final int OP_LDW = 23;
  public static final int OP_CMPNEI = 24;
  public static final int OP_FLUSHDA = 27;
  public static final int OP_XORI = 28;
  public static final int OP_BNE = 30;
  public static final int OP_CMPEQI = 32;
  public static final int OP_LDBUIO = 35;
  public static final int OP_MULI = 36;
  public static final int OP_STBIO = 37;
  public static final int OP_BEQ = 38;
  public static final int OP_LDBIO = 39;
  public static final int OP_CMPGEUI = 40;
  public static final int OP_LDHUIO = 43;
  public static final int OP_ANDHI = 44;
  public static final int OP_STHIO = 45;
  public static final int OP_BGEU = 46;
  public static final int OP_LDHIO = 47;
  public static final int OP_CMPLTUI = 48;
  public static final int OP_INITD = 51;
  public static final int OP_ORHI = 52;
  public static final int OP_STWIO = 53;
  public static final int OP_BLTU = 54;
  public static final int OP_LDWIO = 55;
  public static final int OP_FLUSHD = 59;
  public static final int OP_XORHI = 60;
  
  public IType(BigInteger address, BigInteger word)
  {
    super(address, word);
  }
  
  @Override
  public String getOpCodeAsString()
  {
    // Only opcodes registered in opCodeDispInfoMap are valid here: for any other value get returns
    // null and the chained call throws NullPointerException.
    return opCodeDispInfoMap.get(getOpCode()).getOpCodeString();
  }
  
  @Override
  public boolean isType(int type)
  {
    // Instruction type codes as defined by the generic instruction model
    switch (getOpCode())
    {
      // All ten loads, plain and IO, answer only for code 5, whatever their width or signedness.
      case OP_LDBU:
      case OP_LDB:
      case OP_LDHU:
      case OP_LDH:
      case OP_LDW:
      case OP_LDBUIO:
      case OP_LDBIO:
      case OP_LDHUIO:
      case OP_LDHIO:
      case OP_LDWIO:
        return type == 5;
      // The six stores answer only for code 4.
      case OP_STB:
      case OP_STH:
      case OP_STW:
      case OP_STBIO:
      case OP_STHIO:
      case OP_STWIO:
        return (type == 4);
      // br matches two codes: the 3 it shares with the conditional branches below, and 0, which
      // none of them match; so asking for 3 selects every branch, while 0 or 1 separates br from
      // the compare-and-branch opcodes.
      case OP_BR:
        return type == 3 || type == 0;
      case OP_BGE:
      case OP_BLT:
      case OP_BNE:
      case OP_BEQ:
      case OP_BGEU:
      case OP_BLTU:
        return type == 3 || type == 1;
      // Arithmetic, compare, logic and cache opcodes, and any unlisted opcode, match no type.
      default:
        return false;
    }
  }
  
  /**
   * Values are built left to right and stay position-aligned with info.getFieldTypes() so
   * DisplayInfo can pair each value with its code; some entries depend on neighbours: an
   * *_AS_ADDRESS entry reads the size marker after it, and ADDRESS_LINK reads a flag set by an
   * earlier OFFSET.
   */
  @Override
  public DisplayInfo getDisplayInfo()
  {
    Fields [] fields;
    InternalDisplayInfo<Fields> info;
    Object [] fieldValues;
    int i, memSize;
    boolean hasOffset;
    
    info = opCodeDispInfoMap.get(getOpCode());
    fields = info.getFields();
    fieldValues = new Object[fields.length];
    // Records whether an OFFSET entry has already been seen in this list, which changes how a
    // later ADDRESS_LINK is rendered.
    hasOffset = false;
    
    for (i = 0; i < fieldValues.length; i++)
    {
      switch (fields[i])
      {
        // Size markers carry no value of their own because their size is folded into the preceding
        // *_AS_ADDRESS entry, so the slot stays null while its code still holds the matching
        // position.
        case MEM_SIZE_BYTE:
        case MEM_SIZE_HALF_WORD:
        case MEM_SIZE_WORD:
          fieldValues[i] = null;
          break;
        case OP_CODE_STRING:
          fieldValues[i] = info.getOpCodeString();
          break;
        case UNSIGNED_IMM:
          fieldValues[i] = BigInteger.valueOf(getImmValue());
          break;
        case SIGNED_IMM:
          // The cast to short sign-extends the 16-bit immediate: raw 0xFFFF gives -1 here, whereas
          // UNSIGNED_IMM above shows 65535.
          fieldValues[i] = BigInteger.valueOf((short)getImmValue());
          break;
        case REGISTER_A:
          fieldValues[i] = getRegisterA();
          break;
        case REGISTER_A_WITH_OFFSET:
          // Packs the register number into bits 0..7 and the raw immediate into bits 16..31 of one
          // Integer, leaving bits 8..15 zero; since the immediate fills the top half, an
          // arithmetic right shift by 16 yields the signed offset again.
          fieldValues[i] = ((getRegisterA() & 0xFF) | (getImmValue() << 16));
          break;
        case REGISTER_A_WITH_OFFSET_AS_ADDRESS:
          // memSize stays 0 if the next entry is not a size marker; the lookahead at i + 1 also
          // requires that an *_AS_ADDRESS entry is never last in its list, or the index runs past
          // the array. Every table layout below places a size marker right after it.
          memSize = 0;
          switch(fields[i + 1])
          {
            case MEM_SIZE_BYTE:
              memSize = 1;
              break;
            case MEM_SIZE_HALF_WORD:
              // Half-word size is derived by halving the architecture word size, so it follows
              // whatever getMemoryWordSize reports.
              memSize = Globals.gArch.getMemoryWordSize()/2;
              break;
            case MEM_SIZE_WORD:
              memSize = Globals.gArch.getMemoryWordSize();
              break;
          }
          // Same packing as REGISTER_A_WITH_OFFSET plus the access size in bytes in bits 8..15.
          // Example with word size 4, register 5 and immediate 0xFFFC: 5 | (4 << 8) | (0xFFFC <<
          // 16) = 0xFFFC0405, a negative int whose top half reads back as offset -4.
          fieldValues[i] = ((getRegisterA() & 0xFF) | (memSize << 8) | (
              (getImmValue()) << 16));
          break;
        case REGISTER_B:
          fieldValues[i] = getRegisterB();
          break;
        case REGISTER_B_WITH_OFFSET:
          // Mirror of the register A case, with register B's number in bits 0..7.
          fieldValues[i] = ((getRegisterB() & 0xFF) | (getImmValue() << 16));
          break;
        case REGISTER_B_WITH_OFFSET_AS_ADDRESS:
          memSize = 0;
          switch(fields[i + 1])
          {
            case MEM_SIZE_BYTE:
              memSize = 1;
              break;
            case MEM_SIZE_HALF_WORD:
              memSize = Globals.gArch.getMemoryWordSize()/2;
              break;
            case MEM_SIZE_WORD:
              memSize = Globals.gArch.getMemoryWordSize();
              break;
          }
          fieldValues[i] = ((getRegisterB() & 0xFF) | (memSize << 8) | (
              (getImmValue()) << 16 ));
          break;
        case OFFSET:
          // The branch displacement as a signed int: raw 0xFFF8 becomes -8.
          fieldValues[i] = (int) ((short) getImmValue());
          hasOffset = true;
          break;
        case ADDRESS_LINK:
          // After an OFFSET the link is the branch target, measured from the instruction following
          // this one. Example with instruction size 4: address 0x1000 and offset -8 give 0x1000 +
          // 4 - 8 = 0xFFC. Without a prior OFFSET the raw unsigned immediate is shown; every
          // branch layout in the table lists OFFSET before ADDRESS_LINK.
          if (hasOffset)
          {
            fieldValues[i] = (getAddress().add(BigInteger.valueOf(
                Globals.gArch.getInstructionSize() + ((short)getImmValue()))));
          }
          else
          {
            fieldValues[i] = BigInteger.valueOf(getImmValue());
          }
          break;
        default:
          // Reached only if a Fields constant is added without a case here, since each current
          // constant has one.
          throw new RuntimeException("Invalid I-type field.");
      }
    }
    
    // These codes were stored by the second static block, which runs setFieldTypes for every
    // registered opcode at class load.
    return new DisplayInfo(info.getFieldTypes(), fieldValues);
  }
  
  public int getImmValue()
  {
    // intValue keeps the low 32 bits of the word; the mask discards any sign bits the arithmetic
    // shift brings in, so the result is always 0..65535.
    return ((getWord().intValue() >> IMM_OFFSET) & IMM_MASK);
  }
  
  public int getRegisterA()
  {
    // Shifting by 27 leaves exactly the top 5 bits; for a word with bit 31 set the arithmetic
    // shift fills with ones, which the mask removes, e.g. 0xF8000000 gives 31.
    return (getWord().intValue() >> REG_A_OFFSET) & REG_A_MASK;
  }
  
  public int getRegisterB()
  {
    // Register B is bits 22..26, so the result is in 0..31.
    return (getWord().intValue() >> REG_B_OFFSET) & REG_B_MASK;
  }
  
  /**
   * Kinds of display slot an opcode layout may contain; getDisplayInfo computes a value per kind,
   * and fieldTypesMap maps each kind to a DisplayInfo code.
   */
  private enum Fields
  {
    OP_CODE_STRING,
    UNSIGNED_IMM, SIGNED_IMM,
    REGISTER_A, REGISTER_A_WITH_OFFSET,
    REGISTER_A_WITH_OFFSET_AS_ADDRESS,
    REGISTER_B, REGISTER_B_WITH_OFFSET,
    REGISTER_B_WITH_OFFSET_AS_ADDRESS,
    OFFSET, ADDRESS_LINK,
    MEM_SIZE_BYTE, MEM_SIZE_HALF_WORD,
    MEM_SIZE_WORD;
  }
  
  /**
   * Every Fields constant has an entry; the second static block unboxes these values, so a missing
   * entry would throw NullPointerException during class initialization.
   */
  private static final Map<Fields, Integer> fieldTypesMap =
      new HashMap<Fields, Integer>();
  
  static
  {
    // Display field type codes understood by DisplayInfo
    fieldTypesMap.put(Fields.OP_CODE_STRING, 0);
    // Signed and unsigned immediates share code 7, and both registers share codes 1, 2 and 3, so
    // these kinds differ in the display only by value and position, not by code.
    fieldTypesMap.put(Fields.UNSIGNED_IMM, 7);
    fieldTypesMap.put(Fields.SIGNED_IMM, 7);
    fieldTypesMap.put(Fields.REGISTER_A, 1);
    fieldTypesMap.put(Fields.REGISTER_A_WITH_OFFSET, 2);
    fieldTypesMap.put(Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, 3);
    fieldTypesMap.put(Fields.REGISTER_B, 1);
    fieldTypesMap.put(Fields.REGISTER_B_WITH_OFFSET, 2);
    fieldTypesMap.put(Fields.REGISTER_B_WITH_OFFSET_AS_ADDRESS, 3);
    fieldTypesMap.put(Fields.OFFSET, 10);
    fieldTypesMap.put(Fields.ADDRESS_LINK, 9);
    // The three size markers share one code that no other field uses.
    fieldTypesMap.put(Fields.MEM_SIZE_BYTE, -2147483647);
    fieldTypesMap.put(Fields.MEM_SIZE_HALF_WORD, -2147483647);
    fieldTypesMap.put(Fields.MEM_SIZE_WORD, -2147483647);
  }
  
  /**
   * Maps an opcode to its mnemonic, its ordered field layout and, once the block below has
   * finished, the matching int codes.
   */
  private static final Map<Integer, InternalDisplayInfo<Fields>>
    opCodeDispInfoMap;
  
  /**
   * Must run after the fieldTypesMap block, which static initializers guarantee by executing in
   * textual order; placed earlier, it would read fieldTypesMap before it is assigned and filled.
   */
  static
  {
    opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();
    
    // Each layout array is passed through this collection, and the array it returns is the one
    // stored.
    UniqueArrayCollection<Fields> fieldsArrays =
        new UniqueArrayCollection<Fields>();
    
    // Non-IO loads and stores: register B, then register A plus offset rendered as an address,
    // then a size marker that getDisplayInfo reads through its lookahead.
    opCodeDispInfoMap.put(OP_LDBU, new InternalDisplayInfo<Fields>(
        "ldbu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE })));
    // Immediate arithmetic and compare layouts list register B before register A; addi, cmpgei,
    // cmplti, cmpnei, cmpeqi and muli show the immediate signed.
    opCodeDispInfoMap.put(OP_ADDI, new InternalDisplayInfo<Fields>(
        "addi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.SIGNED_IMM })));
    opCodeDispInfoMap.put(OP_STB, new InternalDisplayInfo<Fields>(
        "stb", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE })));
    // Branch layouts put OFFSET before ADDRESS_LINK so the link is computed as a target address;
    // br has no registers, while the conditional branches list register A before B.
    opCodeDispInfoMap.put(OP_BR, new InternalDisplayInfo<Fields>(
        "br", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.OFFSET, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_LDB, new InternalDisplayInfo<Fields>(
        "ldb", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE })));
    opCodeDispInfoMap.put(OP_CMPGEI, new InternalDisplayInfo<Fields>(
        "cmpgei", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.SIGNED_IMM })));
    opCodeDispInfoMap.put(OP_LDHU, new InternalDisplayInfo<Fields>(
        "ldhu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS,
            Fields.MEM_SIZE_HALF_WORD })));
    // andi, ori, xori, andhi, orhi, xorhi and the unsigned compares show the immediate unsigned.
    opCodeDispInfoMap.put(OP_ANDI, new InternalDisplayInfo<Fields>(
        "andi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    opCodeDispInfoMap.put(OP_STH, new InternalDisplayInfo<Fields>(
        "sth", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS,
            Fields.MEM_SIZE_HALF_WORD })));
    opCodeDispInfoMap.put(OP_BGE, new InternalDisplayInfo<Fields>(
        "bge", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,
            Fields.OFFSET, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_LDH, new InternalDisplayInfo<Fields>(
        "ldh", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS,
            Fields.MEM_SIZE_HALF_WORD })));
    opCodeDispInfoMap.put(OP_CMPLTI, new InternalDisplayInfo<Fields>(
        "cmplti", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.SIGNED_IMM })));
    opCodeDispInfoMap.put(OP_ORI, new InternalDisplayInfo<Fields>(
        "ori", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    opCodeDispInfoMap.put(OP_STW, new InternalDisplayInfo<Fields>(
        "stw", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS,
            Fields.MEM_SIZE_WORD })));
    opCodeDispInfoMap.put(OP_BLT, new InternalDisplayInfo<Fields>(
        "blt", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,
            Fields.OFFSET, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_LDW, new InternalDisplayInfo<Fields>(
        "ldw", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS,
            Fields.MEM_SIZE_WORD })));
    opCodeDispInfoMap.put(OP_CMPNEI, new InternalDisplayInfo<Fields>(
        "cmpnei", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.SIGNED_IMM })));
    // Cache operations show only register A with its offset, packed without a size.
    opCodeDispInfoMap.put(OP_FLUSHDA, new InternalDisplayInfo<Fields>(
        "flushda", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_XORI, new InternalDisplayInfo<Fields>(
        "xori", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    opCodeDispInfoMap.put(OP_BNE, new InternalDisplayInfo<Fields>(
        "bne", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,
            Fields.OFFSET, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_CMPEQI, new InternalDisplayInfo<Fields>(
        "cmpeqi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.SIGNED_IMM })));
    // IO loads and stores use plain REGISTER_A_WITH_OFFSET with no size marker, so their packed
    // value has zero in bits 8..15.
    opCodeDispInfoMap.put(OP_LDBUIO, new InternalDisplayInfo<Fields>(
        "ldbuio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_MULI, new InternalDisplayInfo<Fields>(
        "muli", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.SIGNED_IMM })));
    opCodeDispInfoMap.put(OP_STBIO, new InternalDisplayInfo<Fields>(
        "stbio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_BEQ, new InternalDisplayInfo<Fields>(
        "beq", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,
            Fields.OFFSET, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_LDBIO, new InternalDisplayInfo<Fields>(
        "ldbio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_CMPGEUI, new InternalDisplayInfo<Fields>(
        "cmpgeui", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    opCodeDispInfoMap.put(OP_LDHUIO, new InternalDisplayInfo<Fields>(
        "ldhuio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_ANDHI, new InternalDisplayInfo<Fields>(
        "andhi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    opCodeDispInfoMap.put(OP_STHIO, new InternalDisplayInfo<Fields>(
        "sthio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_BGEU, new InternalDisplayInfo<Fields>(
        "bgeu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,
            Fields.OFFSET, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_LDHIO, new InternalDisplayInfo<Fields>(
        "ldhio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_CMPLTUI, new InternalDisplayInfo<Fields>(
        "cmpltui", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    opCodeDispInfoMap.put(OP_INITD, new InternalDisplayInfo<Fields>(
        "initd", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_ORHI, new InternalDisplayInfo<Fields>(
        "orhi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    opCodeDispInfoMap.put(OP_STWIO, new InternalDisplayInfo<Fields>(
        "stwio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_BLTU, new InternalDisplayInfo<Fields>(
        "bltu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,
            Fields.OFFSET, Fields.ADDRESS_LINK })));
    opCodeDispInfoMap.put(OP_LDWIO, new InternalDisplayInfo<Fields>(
        "ldwio", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B,
            Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_FLUSHD, new InternalDisplayInfo<Fields>(
        "flushd", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_A_WITH_OFFSET })));
    opCodeDispInfoMap.put(OP_XORHI, new InternalDisplayInfo<Fields>(
        "xorhi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,
            Fields.UNSIGNED_IMM })));
    
    // Converts each layout into its int code array once, so getDisplayInfo hands codes to
    // DisplayInfo without lookups; HashMap iteration order does not matter because each entry is
    // processed independently.
    UniqueArrayCollection<Integer> fieldTypesArrays =
        new UniqueArrayCollection<Integer>();
    Collection<InternalDisplayInfo<Fields>> dispInfos =
        opCodeDispInfoMap.values();
    Iterator<InternalDisplayInfo<Fields>> iter = dispInfos.iterator();
    
    while (iter.hasNext())
    {
      InternalDisplayInfo<Fields> dispInfo = iter.next();
      Fields[] fields = dispInfo.getFields();
      Integer[] fieldTypes = new Integer[fields.length];
      for (int i = 0; i < fields.length; i++)
        fieldTypes[i] = fieldTypesMap.get(fields[i]);
      // As with the layouts, the array returned by the collection replaces the freshly built one
      // before unboxing.
      fieldTypes = fieldTypesArrays.getArray(fieldTypes);
      int [] fieldTypesArray = new int[fieldTypes.length];
      for (int i = 0; i < fieldTypesArray.length; i++)
        fieldTypesArray[i] = fieldTypes[i];
      dispInfo.setFieldTypes(fieldTypesArray);
    }
  }
  
}
