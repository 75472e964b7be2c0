package monitor.architecture.nios2.debugger;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.nios2.Nios2;

/**
 * An NDebugger whose GDB connection is answered in memory: the three words of test.elf at
 * 0x10000000 ("m"), 49 registers ("g", little-endian, pc starting at 0x10000000) and, for each
 * "s" or "c", the next of the given stop PCs as a T reply that carries only the pc.
 */
public class FakeTargetDebugger extends NDebugger {
    /**
     * Index 32 is the pc; a test may set any register before it reads them.
     */
    public final int[] regs = new int[49];
    private final Deque<Integer> stopPCs;

    public FakeTargetDebugger(Nios2 arch, Integer... stopPCs) {
        super(arch);
        // Stop PCs are used in order, one for each step or continue.
        this.stopPCs = new ArrayDeque<Integer>(Arrays.asList(stopPCs));
        regs[32] = 0x10000000;
        gdbConn = new Connection() {
            @Override
            public String sendCommand(String command) {
                StringBuilder reply = new StringBuilder();
                switch (command.charAt(0)) {
                case 'g':
                    for (int value : regs)
                        reply.append(le(value));
                    return reply.toString();
                case 's':
                case 'c':
                    // Each step or continue takes the next stop PC, so a test must give one for
                    // each.
                    regs[32] = FakeTargetDebugger.this.stopPCs.poll();
                    // Signal 05, with register 0x20 (32, the pc) as its only value.
                    return "T0520:" + le(regs[32]) + ";thread:01;";
                case 'm':
                    String[] args = command.substring(1).split(",");
                    // "mADDR,LEN", both in hex; m10000004,8 answers with the second and third
                    // words.
                    int address = Integer.parseUnsignedInt(args[0], 16);
                    for (int i = 0; i < Integer.parseInt(args[1], 16); i += 4) {
                        // Words outside the three program words read as zero.
                        int index = (address + i - 0x10000000) / 4;
                        reply.append(le(index >= 0 && index < 3 ? new int[] {0x00800144, 0x10800044, 0x003FFE06}[index] : 0));
                    }
                    return reply.toString();
                default:
                    return "";
                }
            }
        };
    }

    /**
     * Hex of the value's bytes in memory order: 0x10000000 gives "00000010".
     */
    private static String le(int value) {
        return String.format("%08x", Integer.reverseBytes(value));
    }
}
