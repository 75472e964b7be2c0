/*
 * Draws one decoded instruction as a line of colored text on a LineRendererContext. render indents
 * by the context's "tab size" parameter and prints a red "?" when there is no instruction.
 * Otherwise it walks the parallel field-type and field-value arrays of the instruction's
 * DisplayInfo, writing each field in its own color, and renderSeparators puts a space or a comma
 * between fields. When the context supports hoverables, register names, memory-address operands
 * and absolute address links get a hoverable over the text they occupy, bounded by the context
 * position read before and after drawing.
 */
package monitor.architecture.nios2.ui.instruction;

import java.awt.Color;
import java.awt.Font;
import java.math.BigInteger;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionClickable;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.architecture.generic.ui.instruction.RegisterHoverable;
import monitor.architecture.generic.ui.instruction.RegisterWithOffsetAsAddressHoverable;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.misc.NumberFormat;

/**
 * The <code>NInstructionLineRenderer</code> class is used to render instructions to the
 * <code>InstructionDisplay</code> window.
 * 
 */ 
public class NInstructionLineRenderer extends InstructionLineRenderer
{
    /**
     * Renders the instruction to the specified context.
     * 
     * @param   context      the <code>LineRendererContext</code> object to render to
     * @param   instruction  the <code>Instruction</code> object to render, or <code>null</code> if the word in memory
     *                       does not correspond to an actual instruction
     */
    public void render(LineRendererContext context, Instruction instruction)
    {
        Integer tabSizeInt = (Integer)context.getParameterValue("tab size");
        // A missing parameter means no indent.
        int tabSize = tabSizeInt != null ? tabSizeInt.intValue() : 0;
        context.skipCharacters(tabSize);
        
        // The indent is already applied, so the marker starts in the same column as a real
        // instruction.
        if (instruction == null)  // Print "?" for invalid opcode
        {
            context.setColor(INVALID_OP_CODE_COLOR);
            context.renderText("?");
            
            return;
        }
        
        DisplayInfo dispInfo = instruction.getDisplayInfo();
        int fieldTypes[] = dispInfo.getFieldTypes();
        Object fieldValues[] = dispInfo.getFieldValues();
        // -1 means no visible field has been drawn yet, which renderSeparators treats as needing
        // no separator.
        int prevFieldType = -1;
        
        for (int i=0; i<fieldTypes.length; i++)
        {
            // Hidden fields are skipped before prevFieldType is updated, so separators are chosen
            // as if these fields were absent.
            if (fieldTypes[i] == -2147483647)  // hidden field
                continue;
            
            renderSeparators(context, prevFieldType, fieldTypes[i]);
            
            switch (fieldTypes[i])
            {
                case -2147483648:  // invalid op code
                {
                    // Each case casts the value to the class it expects (String, Integer or
                    // BigInteger), so DisplayInfo must supply the matching class for each field
                    // type or a ClassCastException follows.
                    String text = (String)fieldValues[i];
                    
                    context.setColor(INVALID_OP_CODE_COLOR);
                    context.renderText(text);
                    
                    break;
                }
                case 0:  // op code
                {
                    String opCode = (String)fieldValues[i];
                    
                    context.setColor(OP_CODE_COLOR);
                    context.setFontStyle(Font.BOLD);
                    context.renderText(opCode);
                    // Bold is reset right away so the fields that follow render plain.
                    context.setFontStyle(Font.PLAIN);
                    
                    // Pads the opcode to MAX_OP_CODE_LENGTH columns so operands line up; a
                    // 3-letter opcode, for example, is followed by 4 skipped columns and then the
                    // one-space separator.
                    context.skipCharacters(MAX_OP_CODE_LENGTH - opCode.length());
                    
                    break;
                }
                case 1:  // register
                {
                    // The position is taken before drawing so the hoverable covers exactly the
                    // register name.
                    int startPos = context.getPosition();
                    int regNum = ((Integer)fieldValues[i]).intValue();
                    String reg = NInstruction.getRegisterName(regNum);
                    // The shown name and the id carried by the hoverable come from separate
                    // lookups on the same field number.
                    int regId = NInstruction.getRegisterId(regNum);
                    
                    context.setColor(REGISTER_COLOR);
                    context.renderText(reg);
                    
                    if (context.hasHoverableSupport())
                        context.addHoverable(startPos, context.getPosition(), new RegisterHoverable(regId));
                    
                    break;
                }
                case 4:  // control register
                {
                    int startPos = context.getPosition();
                    int regNum = ((Integer)fieldValues[i]).intValue();
                    String reg = NInstruction.getControlRegisterName(regNum);
                    int regId = NInstruction.getControlRegisterId(regNum);
                    
                    context.setColor(CONTROL_REGISTER_COLOR);
                    context.renderText(reg);
                    
                    if (context.hasHoverableSupport())
                        context.addHoverable(startPos, context.getPosition(), new RegisterHoverable(regId));
                    
                    break;
                }
                case 5:  // custom register
                {
                    // Custom registers are shown as "c" plus the number, so 5 gives "c5", and they
                    // get no hoverable.
                    String reg = "c" + ((Integer)fieldValues[i]).intValue();
                    
                    context.setColor(CUSTOM_REGISTER_COLOR);
                    context.renderText(reg);
                    
                    break;
                }
                case 6:  // custom instruction number
                {
                    // Only toString is used, so any value class works for this field.
                    String num = fieldValues[i].toString();
                    
                    context.setColor(CUSTOM_INSTRUCTION_NUM_COLOR);
                    context.renderText(num);
                    
                    break;
                }
                case 2:  // register with offset
                case 3:  // register with offset used as a memory address
                {
                    // Low byte: register number, next byte: memory access size, upper half: signed offset
                    int value = ((Integer)fieldValues[i]).intValue();
                    int regNum = (value & 0xff);
                    // The short cast sign-extends the upper 16 bits: 0xFFFC0204 yields register 4,
                    // size byte 2 and offset -4, drawn as -4 followed by the register name in
                    // parentheses.
                    int offsetVal = (short)((value >> 16) & 0xffff);
                    String reg = NInstruction.getRegisterName(regNum);
                    int regId = NInstruction.getRegisterId(regNum);
                    String offset = String.valueOf(offsetVal);
                    
                    // The start is taken before the offset so the hoverable spans the whole
                    // offset(register) text.
                    int startPos = context.getPosition();
                    
                    context.setColor(OFFSET_COLOR);
                    context.renderText(offset);
                    
                    context.setColor(Color.BLACK);
                    context.renderText("(");
                    
                    context.setColor(REGISTER_COLOR);
                    context.renderText(reg);
                    context.setColor(Color.BLACK);
                    context.renderText(")");
                    
                    if (context.hasHoverableSupport())
                    {
                        // Only type 3 gets a hoverable; type 2 draws the same text without one.
                        // The size byte is read only here, giving 2 for 0xFFFC0204.
                        if (fieldTypes[i] == 3)
                        {
                            int memSize = (value >> 8) & 0xff;
                            context.addHoverable(startPos, context.getPosition(), new RegisterWithOffsetAsAddressHoverable(regId, offsetVal, memSize));
                        }
                    }
                    
                    break;
                }
                case 7:  // immediate
                {
                    BigInteger immedValue = (BigInteger)fieldValues[i];
                    // The magnitude is formatted as unsigned hex and a minus sign is prepended, so
                    // a negative immediate reads as minus followed by hex rather than as a
                    // two's-complement pattern.
                    String immed = Util.convertToString(immedValue.abs(), 2, NumberFormat.UNSIGNED_HEXADECIMAL, false, true);
                    if (immedValue.signum() < 0)
                        immed = "-" + immed;
                    
                    context.setColor(IMMEDIATE_COLOR);
                    context.renderText(immed);
                    
                    break;
                }
                case 8:  // extended immediate
                {
                    BigInteger immedValue = (BigInteger)fieldValues[i];
                    // Same as type 7 except for the width and flag arguments passed to
                    // convertToString.
                    String immed = Util.convertToString(immedValue.abs(), 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
                    if (immedValue.signum() < 0)
                        immed = "-" + immed;
                    
                    context.setColor(IMMEDIATE_COLOR);
                    context.renderText(immed);
                    
                    break;
                }
                case 9:  // absolute address
                {
                    BigInteger addressVal = (BigInteger)fieldValues[i];
                    
                    /* Look up the label in the symbol table. */
                    String symbol = Globals.gArch.getDebugger().getSymbols().lookupSymbol(addressVal);
                    // The link text is "(address)", or "(address: symbol)" when the symbol table
                    // has a name for the address; Globals.gArch must be set up before rendering.
                    String addressLink = "(" + Globals.gArch.convertMemoryAddressValueToString(addressVal, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
                    if (symbol != null)
                        addressLink += ": " + symbol;
                    addressLink += ")";
                    
                    int startPos = context.getPosition();
                    
                    context.setColor(ADDRESS_LINK_COLOR);
                    context.renderText(addressLink);
                    
                    if (context.hasHoverableSupport())
                        context.addHoverable(startPos, context.getPosition(), new InstructionClickable(context.getInstructionDisplay(), addressVal));
                    
                    break;
                }
                case 10:  // relative offset
                {
                    int offsetValue = ((Integer)fieldValues[i]).intValue();
                    // Unlike immediates, the offset goes straight to the signed-hex formatter, so
                    // the sign comes from the formatter itself.
                    String offset = Util.convertToString(BigInteger.valueOf(offsetValue), 2, NumberFormat.SIGNED_HEXADECIMAL, false, true);
                    
                    context.setColor(OFFSET_COLOR);
                    context.renderText(offset);
                    
                    break;
                }
            }
            
            // Only drawn fields reach this line, so prevFieldType is always the type of the last
            // visible field.
            prevFieldType = fieldTypes[i];
        }
    }
    
    protected void renderSeparators(LineRendererContext context, int prev, int next)
    {
        String separator = null;
        
        // -1 is the start marker from render, so the first visible field gets no separator.
        if (prev == -1 || next == -1)
        {
            return;
        }
        else if (prev == 0 || prev == 9 || next == 9)  // Opcode and address links use a space character as separator.
        {
            // For example, an opcode followed by a register gets a space, a register followed by
            // an immediate gets ", ", and an address link gets a space on both sides.
            separator = " ";
        }
        else  // All other cases use comma.
        {
            separator = ", ";
        }
        
        // Separators are drawn in black whatever color the previous field used.
        context.setColor(Color.BLACK);
        context.renderText(separator);
    }
    
    
    /**
     * Colors per field kind; several are aliases, so changing REGISTER_COLOR or IMMEDIATE_COLOR
     * also recolors the types that share them.
     */
    public static final Color OP_CODE_COLOR = new Color(0x00, 0x80, 0x00);
    public static final Color INVALID_OP_CODE_COLOR = Color.RED;
    
    public static final Color REGISTER_COLOR = Color.BLUE;
    public static final Color CONTROL_REGISTER_COLOR = REGISTER_COLOR;
    public static final Color CUSTOM_REGISTER_COLOR = REGISTER_COLOR;
    
    /**
     * Same RGB as IMMEDIATE_COLOR but a separate constant, so it does not follow changes to
     * IMMEDIATE_COLOR.
     */
    public static final Color CUSTOM_INSTRUCTION_NUM_COLOR = new Color(0xc0, 0x40, 0x00);
    
    public static final Color IMMEDIATE_COLOR = new Color(0xc0, 0x40, 0);
    public static final Color OFFSET_COLOR = IMMEDIATE_COLOR;
    
    public static final Color ADDRESS_LINK_COLOR = new Color(0x88, 0x00, 0x88);  
    
    /**
     * Column width reserved for the opcode before its operands start.
     */
    public static final int MAX_OP_CODE_LENGTH = 7;
}
