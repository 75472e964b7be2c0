/*
 * Supplies the Nios II register names that expressions may use, mapping each name to a register
 * index for the generic expression evaluator. The evaluator gets the list through
 * getRegisterNameMappings, which hands out one shared static list.
 */
package monitor.architecture.nios2.debugger;

import java.util.Arrays;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

public class NExpressionEvaluator extends ExpressionEvaluator {

    /**
     * Only passes the debugger to the base evaluator; all name lookup comes from the list below.
     */
    public NExpressionEvaluator(Debugger debugger) {
        super(debugger);
    }

    @Override
    protected List<RegisterNameMapping> getRegisterNameMappings() {
        // Returns the same static list on every call rather than building a new one.
        return REGISTER_NAME_MAPPINGS;
    }

    /**
     * General-purpose registers appear as r0 to r31 with indices 0 to 31, and some also under an
     * alias with the same index, so both "sp" and "r27" resolve to 27 and "zero" resolves to 0
     * like "r0". The program counter is index 32, and status, estatus, bstatus, ienable, ipending
     * and cpuid follow at 33 to 38. Arrays.asList makes the list fixed-size: entries can be
     * replaced but not added or removed.
     */
    protected static final List<RegisterNameMapping> REGISTER_NAME_MAPPINGS =
            Arrays.asList(
                    new RegisterNameMapping("pc", 32),
                    new RegisterNameMapping("r1", 1),
                    new RegisterNameMapping("r2", 2),
                    new RegisterNameMapping("r0", 0),
                    new RegisterNameMapping("zero", 0),
                    new RegisterNameMapping("r3", 3),
                    new RegisterNameMapping("r4", 4),
                    new RegisterNameMapping("r5", 5),
                    new RegisterNameMapping("r6", 6),
                    new RegisterNameMapping("r7", 7),
                    new RegisterNameMapping("r8", 8),
                    new RegisterNameMapping("r9", 9),
                    new RegisterNameMapping("r10", 10),
                    new RegisterNameMapping("r11", 11),
                    new RegisterNameMapping("r12", 12),
                    new RegisterNameMapping("r13", 13),
                    new RegisterNameMapping("r14", 14),
                    new RegisterNameMapping("r15", 15),
                    new RegisterNameMapping("r16", 16),
                    new RegisterNameMapping("r17", 17),
                    new RegisterNameMapping("r18", 18),
                    new RegisterNameMapping("r19", 19),
                    new RegisterNameMapping("r20", 20),
                    new RegisterNameMapping("r21", 21),
                    new RegisterNameMapping("r22", 22),
                    new RegisterNameMapping("r23", 23),
                    new RegisterNameMapping("r24", 24),
                    new RegisterNameMapping("et", 24),
                    new RegisterNameMapping("r25", 25),
                    new RegisterNameMapping("bt", 25),
                    new RegisterNameMapping("r26", 26),
                    new RegisterNameMapping("gp", 26),
                    new RegisterNameMapping("r27", 27),
                    new RegisterNameMapping("sp", 27),
                    new RegisterNameMapping("r28", 28),
                    new RegisterNameMapping("fp", 28),
                    new RegisterNameMapping("r29", 29),
                    new RegisterNameMapping("ea", 29),
                    new RegisterNameMapping("r30", 30),
                    new RegisterNameMapping("ba", 30),
                    new RegisterNameMapping("r31", 31),
                    new RegisterNameMapping("ra", 31),
                    new RegisterNameMapping("status", 33),
                    new RegisterNameMapping("estatus", 34),
                    new RegisterNameMapping("bstatus", 35),
                    new RegisterNameMapping("ienable", 36),
                    new RegisterNameMapping("ipending", 37),
                    new RegisterNameMapping("cpuid", 38));
}
