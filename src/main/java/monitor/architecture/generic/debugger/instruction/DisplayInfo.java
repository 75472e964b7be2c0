package monitor.architecture.generic.debugger.instruction;

/**
 * The display fields of an instruction: a type code per field and the field values, index by
 * index. The type codes are read by the architecture's InstructionLineRenderer, which knows what
 * value class each code carries.
 */
public class DisplayInfo
{
    protected final int[] fieldTypes;
    protected final Object[] fieldValues;

    /**
     * The arrays are kept as given, not copied; entry i of each describes the same field.
     */
    public DisplayInfo(int[] fieldTypes, Object[] fieldValues)
    {
        this.fieldTypes = fieldTypes;
        this.fieldValues = fieldValues;
    }

    public int[] getFieldTypes()
    {
        return fieldTypes;
    }

    public Object[] getFieldValues()
    {
        return fieldValues;
    }
}
