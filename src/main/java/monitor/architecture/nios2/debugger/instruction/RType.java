/*
 * Decodes one 32-bit R-type instruction word into a mnemonic and operand values for display.
 * Shift-and-mask getters pull the opcode extension, a 5-bit immediate and three 5-bit register
 * numbers out of the word. A static table keyed by the extension value gives each recognised
 * instruction its mnemonic and an ordered list of operand fields. getDisplayInfo walks that list,
 * fills in a value for each field, and pairs the values with numeric field-type codes that the
 * static initialisers computed once at class load. The static blocks depend on running in textual
 * order, because the second one reads the map that the first one fills.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.misc.UniqueArrayCollection;

public class RType extends NInstruction {

	/**
	 * Each offset/mask pair selects one bit range of the word: extension bits 16..11, immediate
	 * bits 10..6, register A bits 31..27, B bits 26..22, C bits 21..17.
	 */
	public static final int OP_CODE_EXT_ID_OFFSET = 11;
	public static final int OP_CODE_EXT_ID_MASK = 0x3f;
	public static final int OP_CODE_EXT_IMM_OFFSET = 6;
	public static final int OP_CODE_EXT_IMM_MASK = 0x1f;
	public static final int REG_A_OFFSET = 27;
	public static final int REG_A_MASK = 0x1f;
	public static final int REG_B_OFFSET = 22;
	public static final int REG_B_MASK = 0x1f;
	public static final int REG_C_OFFSET = 17;
	public static final int REG_C_MASK = 0x1f;
	
	public RType(BigInteger address, BigInteger word) {
		super(address, word);
	}
	
	/**
	 * Looks up the table entry for this word's extension value and returns only its mnemonic, so
	 * it agrees with the first field that getDisplayInfo produces.
	 */
	public String getOpCodeAsString() {
		return opCodeDispInfoMap.get(getOpCodeExtId()).getOpCodeString();
	}
	
	/**
	 * Only callr, jmp, ret and eret answer true, and then only for type codes 2 and 3. Every other
	 * extension value, including one not in the table, answers false for any code.
	 */
	public boolean isType(int type) {
		switch(getOpCodeExtId()) {
		case RType.OP_EXT_CALLR:
		case RType.OP_EXT_JMP:
		case RType.OP_EXT_RET:
		case RType.OP_EXT_ERET:
			return(type == 3 || type == 2);
		default:
			return false;
		}	
	}
	
	/**
	 * Produces one value per entry in the instruction's field list, in table order, and pairs them
	 * with the type array that the static block stored for that entry. For example, add yields
	 * {"add", C, A, B} with types {0,1,1,1}.
	 */
	public DisplayInfo getDisplayInfo() {
		InternalDisplayInfo<Fields> info = opCodeDispInfoMap.get(getOpCodeExtId());
		// An extension value with no table entry gets the shared placeholder, so no caller sees a
		// partial result.
		if(info == null) {
			return INVALID_INSTRUCTION_DISPLAY_INFO;
		}
		Fields[] fields = info.getFields();
		Object[] fieldValues = new Object[fields.length];
		for(int i = 0; i < fieldValues.length; i++) {
			switch(fields[i]) {
			case OP_CODE_STRING:
				fieldValues[i] = info.getOpCodeString();
				break;
			// The immediate is wrapped as a BigInteger, while the same bits under CONTROL_REGISTER
			// stay a boxed Integer. The value type therefore follows the field, not the bits.
			case IMM:
				fieldValues[i] = BigInteger.valueOf(getImmValue());
				break;
			case CONTROL_REGISTER:
				fieldValues[i] = getImmValue();
				break;
			case REGISTER_A:
				fieldValues[i] = getRegisterA();
				break;
			case REGISTER_B:
				fieldValues[i] = getRegisterB();
				break;
			case REGISTER_C:
				fieldValues[i] = getRegisterC();
				break;
			// Every Fields constant has a case above, so this is reached only if a constant is
			// added to the enum without a matching case here.
			default:
				throw new RuntimeException(
						"Invalid R-type field."
					);
			}
		}
		return new DisplayInfo(info.getFieldTypes(), fieldValues);
	}
	
	/**
	 * Taking intValue keeps the low 32 bits. The arithmetic shift can drag in sign bits, and the
	 * mask removes them. For example, 0x31 << 11 = 0x18800 gives (0x18800 >> 11) & 0x3f = 0x31,
	 * which is add.
	 */
	public int getOpCodeExtId() {
		return (getWord().intValue() >> OP_CODE_EXT_ID_OFFSET) & OP_CODE_EXT_ID_MASK;
	}
	
	/**
	 * The result is always in 0..31 because of the 5-bit mask. rdctl and wrctl read this same
	 * range as the control register number.
	 */
	public int getImmValue() {
		return (getWord().intValue() >> OP_CODE_EXT_IMM_OFFSET) & OP_CODE_EXT_IMM_MASK;
	}
	
	/**
	 * Register A sits in the top bits, so a word such as 0xF8000000 is negative as an int. Then
	 * -134217728 >> 27 = -1, and the mask turns that into 31.
	 */
	public int getRegisterA() {
		return (getWord().intValue() >> REG_A_OFFSET) & REG_A_MASK;
	}
	
	public int getRegisterB() {
		return (getWord().intValue() >> REG_B_OFFSET) & REG_B_MASK;
	}
	
	public int getRegisterC() {
		return (getWord().intValue() >> REG_C_OFFSET) & REG_C_MASK;
	}
	
	/**
	 * Names the operand slots that a table entry can list. Each one maps to a value getter in
	 * getDisplayInfo and to a type code in fieldTypesMap.
	 */
	private enum Fields {
		OP_CODE_STRING, REGISTER_A, REGISTER_B, REGISTER_C, CONTROL_REGISTER, IMM;
	}
	
	/**
	 * Must be declared and filled before the static block that builds the per-instruction type
	 * arrays. Java runs static initialisers top to bottom, so moving this below that block would
	 * leave the map unset when it is read.
	 */
	private static final Map<Fields,Integer> fieldTypesMap = new HashMap<Fields,Integer>();
	static {
		// All three register fields share code 1. The opcode string, control register and
		// immediate get the distinct codes 0, 4 and 7.
		fieldTypesMap.put(Fields.OP_CODE_STRING, 0);
		fieldTypesMap.put(Fields.REGISTER_A, 1);
		fieldTypesMap.put(Fields.REGISTER_B, 1);
		fieldTypesMap.put(Fields.REGISTER_C, 1);
		fieldTypesMap.put(Fields.CONTROL_REGISTER, 4);
		fieldTypesMap.put(Fields.IMM, 7);
	}
	
	/**
	 * Values of the 6-bit extension field from getOpCodeExtId, each used as a key in
	 * opCodeDispInfoMap and, for four of them, matched in isType.
	 */
	public static final int OP_EXT_ADD = 0x31;
	public static final int OP_EXT_AND = 0xe;
	public static final int OP_EXT_BREAK = 0x34;
	public static final int OP_EXT_BRET = 0x9;
	public static final int OP_EXT_CALLR = 0x1d;
	public static final int OP_EXT_CMPEQ = 0x20;
	public static final int OP_EXT_CMPGE = 0x8;
	public static final int OP_EXT_CMPGEU = 0x28;
	public static final int OP_EXT_CMPLT = 0x10;
	public static final int OP_EXT_CMPLTU = 0x30;
	public static final int OP_EXT_CMPNE = 0x18;
	public static final int OP_EXT_DIV = 0x25;
	public static final int OP_EXT_DIVU = 0x24;
	public static final int OP_EXT_ERET = 0x1;
	public static final int OP_EXT_FLUSHI = 0xc;
	public static final int OP_EXT_FLUSHP = 0x4;
	public static final int OP_EXT_INITI = 0x29;
	public static final int OP_EXT_JMP = 0xd;
	public static final int OP_EXT_MUL = 0x27;
	public static final int OP_EXT_MULXSS = 0x1f;
	public static final int OP_EXT_MULXSU = 0x17;
	public static final int OP_EXT_MULXUU = 0x7;
	public static final int OP_EXT_NEXTPC = 0x1c;
	public static final int OP_EXT_NOR = 0x6;
	public static final int OP_EXT_OR = 0x16;
	public static final int OP_EXT_RDCTL = 0x26;
	public static final int OP_EXT_RET = 0x5;
	public static final int OP_EXT_ROL = 0x3;
	public static final int OP_EXT_ROLI = 0x2;
	public static final int OP_EXT_ROR = 0xb;
	public static final int OP_EXT_SLL = 0x13;
	public static final int OP_EXT_SLLI = 0x12;
	public static final int OP_EXT_SRA = 0x3b;
	public static final int OP_EXT_SRAI = 0x3a;
	public static final int OP_EXT_SRL = 0x1b;
	public static final int OP_EXT_SRLI = 0x1a;
	public static final int OP_EXT_SUB = 0x39;
	public static final int OP_EXT_SYNC = 0x36;
	public static final int OP_EXT_TRAP = 0x2d;
	public static final int OP_EXT_WRCTL = 0x2e;
	public static final int OP_EXT_XOR = 0x1e;
	
	/**
	 * Returned for any extension value missing from the table. It is a single type code of
	 * Integer.MIN_VALUE with the text "?", which sets it apart from every code in fieldTypesMap.
	 */
	private static final DisplayInfo INVALID_INSTRUCTION_DISPLAY_INFO =
			new DisplayInfo(
					new int[] {Integer.MIN_VALUE},
					new String[] {"?"}
				);
	
	/**
	 * Keyed by extension value. Each entry holds a mnemonic and a field order, and receives its
	 * type array later in the same static block.
	 */
	private static final Map<Integer,InternalDisplayInfo<Fields>> opCodeDispInfoMap =
			new HashMap<Integer,InternalDisplayInfo<Fields>>();
	
	static {
		// Each field list passes through this collection's getArray before it is stored, and the
		// returned array is the one the entry keeps.
		UniqueArrayCollection<Fields> fieldsArrays =
				new UniqueArrayCollection<Fields>();
		// Three-register forms list C, then A, then B. The order here is exactly the order in
		// which getDisplayInfo emits values.
		opCodeDispInfoMap.put(OP_EXT_ADD, new InternalDisplayInfo<Fields>("add", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_AND, new InternalDisplayInfo<Fields>("and", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_BREAK, new InternalDisplayInfo<Fields>("break", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.IMM})));
		opCodeDispInfoMap.put(OP_EXT_BRET, new InternalDisplayInfo<Fields>("bret", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING})));
		opCodeDispInfoMap.put(OP_EXT_CALLR, new InternalDisplayInfo<Fields>("callr", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_A})));
		opCodeDispInfoMap.put(OP_EXT_CMPEQ, new InternalDisplayInfo<Fields>("cmpeq", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_CMPGE, new InternalDisplayInfo<Fields>("cmpge", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_CMPGEU, new InternalDisplayInfo<Fields>("cmpgeu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_CMPLT, new InternalDisplayInfo<Fields>("cmplt", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_CMPLTU, new InternalDisplayInfo<Fields>("cmpltu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_CMPNE, new InternalDisplayInfo<Fields>("cmpne", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_DIV, new InternalDisplayInfo<Fields>("div", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_DIVU, new InternalDisplayInfo<Fields>("divu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_ERET, new InternalDisplayInfo<Fields>("eret", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING})));
		opCodeDispInfoMap.put(OP_EXT_FLUSHI, new InternalDisplayInfo<Fields>("flushi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_A})));
		opCodeDispInfoMap.put(OP_EXT_FLUSHP, new InternalDisplayInfo<Fields>("flushp", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING})));
		opCodeDispInfoMap.put(OP_EXT_INITI, new InternalDisplayInfo<Fields>("initi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_A})));
		opCodeDispInfoMap.put(OP_EXT_JMP, new InternalDisplayInfo<Fields>("jmp", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_A})));
		opCodeDispInfoMap.put(OP_EXT_MUL, new InternalDisplayInfo<Fields>("mul", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_MULXSS, new InternalDisplayInfo<Fields>("mulxss", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_MULXSU, new InternalDisplayInfo<Fields>("mulxsu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_MULXUU, new InternalDisplayInfo<Fields>("mulxuu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_NEXTPC, new InternalDisplayInfo<Fields>("nextpc", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C})));
		opCodeDispInfoMap.put(OP_EXT_NOR, new InternalDisplayInfo<Fields>("nor", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_OR, new InternalDisplayInfo<Fields>("or", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		// rdctl lists C before the control register, while wrctl below reverses this, with the
		// control register before A. Both read the control number from the immediate bits.
		opCodeDispInfoMap.put(OP_EXT_RDCTL, new InternalDisplayInfo<Fields>("rdctl", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.CONTROL_REGISTER})));
		opCodeDispInfoMap.put(OP_EXT_RET, new InternalDisplayInfo<Fields>("ret", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING})));
		opCodeDispInfoMap.put(OP_EXT_ROL, new InternalDisplayInfo<Fields>("rol", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		// The immediate-shift forms replace register B with IMM. The value still comes from bits
		// 10..6 and is emitted as a BigInteger.
		opCodeDispInfoMap.put(OP_EXT_ROLI, new InternalDisplayInfo<Fields>("roli", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM})));
		opCodeDispInfoMap.put(OP_EXT_ROR, new InternalDisplayInfo<Fields>("ror", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_SLL, new InternalDisplayInfo<Fields>("sll", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_SLLI, new InternalDisplayInfo<Fields>("slli", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM})));
		opCodeDispInfoMap.put(OP_EXT_SRA, new InternalDisplayInfo<Fields>("sra", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_SRAI, new InternalDisplayInfo<Fields>("srai", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM})));
		opCodeDispInfoMap.put(OP_EXT_SRL, new InternalDisplayInfo<Fields>("srl", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_SRLI, new InternalDisplayInfo<Fields>("srli", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM})));
		opCodeDispInfoMap.put(OP_EXT_SUB, new InternalDisplayInfo<Fields>("sub", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		opCodeDispInfoMap.put(OP_EXT_SYNC, new InternalDisplayInfo<Fields>("sync", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C})));
		opCodeDispInfoMap.put(OP_EXT_TRAP, new InternalDisplayInfo<Fields>("trap", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING})));
		opCodeDispInfoMap.put(OP_EXT_WRCTL, new InternalDisplayInfo<Fields>("wrctl", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.CONTROL_REGISTER, Fields.REGISTER_A})));
		opCodeDispInfoMap.put(OP_EXT_XOR, new InternalDisplayInfo<Fields>("xor", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B})));
		
		// Second pass, run after every entry exists: it converts each entry's field list into its
		// list of type codes.
		UniqueArrayCollection<Integer> fieldTypesArrays =
				new UniqueArrayCollection<Integer>();
		Collection<InternalDisplayInfo<Fields>> dispInfos =
				opCodeDispInfoMap.values();
		for(Iterator<InternalDisplayInfo<Fields>> iter = dispInfos.iterator();
				iter.hasNext();) {
			InternalDisplayInfo<Fields> dispInfo = iter.next();
			Fields[] fields = dispInfo.getFields();
			Integer[] fieldTypes = new Integer[fields.length];
			
			for(int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
				// Every Fields constant has a code in fieldTypesMap, so no element here is null,
				// and unboxing below cannot fail. For example, rdctl {OP_CODE_STRING, REGISTER_C,
				// CONTROL_REGISTER} becomes {0,1,4}.
				fieldTypes[fieldIndex] = fieldTypesMap.get(fields[fieldIndex]);
			}
			// The Integer array passes through the shared collection, and whatever array it
			// returns is the one copied into the int array below.
			fieldTypes = fieldTypesArrays.getArray(fieldTypes);
			int[] fieldTypesArray = new int[fieldTypes.length];
			for(int i = 0; i < fieldTypesArray.length; i++) {
				fieldTypesArray[i] = fieldTypes[i];
			}
			// After this call each entry's getFieldTypes has the same length as its fields array,
			// which getDisplayInfo relies on when it builds the paired result.
			dispInfo.setFieldTypes(fieldTypesArray);
		}
	}
	
}
