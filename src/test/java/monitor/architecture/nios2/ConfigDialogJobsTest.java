/*
 * Drives the Nios II system and program configuration dialogs through the started program's
 * actions, as a user would. It checks the configuration each dialog leaves in the architecture and
 * which actions become enabled. The dialogs are modal, so anything that opens one is queued with
 * invokeLater. The test then waits for the dialog by its title before filling it in and confirming
 * it. The program test first sets a known system and SREC program through the fixture, then
 * switches the program type twice.
 */
package monitor.architecture.nios2;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.ui.NUserInterface;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The two configuration dialogs, opened from the Nios II menu's actions.
class ConfigDialogJobsTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    // Picks a file in the file chooser opened by the button beside the label.
    static void choose(JDialog dlg, String label, String button, String chooserTitle, File file) throws Exception {
        // The button is looked for only inside the label's parent panel, so the one beside that
        // label is chosen rather than a button with the same text elsewhere in the dialog.
        Container panel = find(dlg, JLabel.class, l -> label.equals(l.getText())).getParent();
        // Queued rather than waited for, because the click opens a modal file chooser that would
        // block invokeAndWait.
        SwingUtilities.invokeLater(() -> find(panel, AbstractButton.class, b -> button.equals(b.getText())).doClick());
        JFileChooser chooser = find(dialog(chooserTitle), JFileChooser.class, c -> true);
        // Selecting and approving in one event-thread task closes the chooser with this file as
        // its choice.
        SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFiles(new File[] { file }); chooser.approveSelection(); });
    }

    static boolean enabled(Object eventId) {
        return Globals.gUIManager.getEventAction(eventId).isEnabled();
    }

    @Test
    void configureSystemFromNiosMenu() throws Exception {
        assertFalse(enabled(NUserInterface.EVENT_CONFIG_PROGRAM));
        // Matched by its Action, so this is whichever menu or toolbar button carries the system
        // configuration action.
        AbstractButton tool = find(Globals.gUIManager.getMainWindow().getFrame(), AbstractButton.class,
                b -> b.getAction() == Globals.gUIManager.getEventAction(NUserInterface.EVENT_CONFIG_SYSTEM));
        SwingUtilities.invokeLater(tool::doClick);
        JDialog dlg = dialog("Nios II System Configuration");
        choose(dlg, "System PTF file:", "Browse...", "Select system PTF file", resource("/monitor/architecture/nios2/system.ptf"));
        // Gives the dialog time to take in the PTF file before OK is pressed; the cable, CPU and
        // memory values asserted below come from the dialog, not from the test.
        idle();
        click(dlg, "OK");
        idle();
        SystemConfig sys = arch.getSystemConfig();
        assertTrue(sys.isValid());
        assertEquals("QEMU Nios II board [loopback-0]", sys.getCable());
        assertEquals("cpu", sys.getCPUDevice());
        assertEquals("onchip_memory/s1", sys.getTextMemoryDevice());
        assertTrue(arch.hasConfigChanged());
        assertTrue(enabled(NUserInterface.EVENT_CONFIG_PROGRAM));
    }

    @Test
    void configureProgramFromNiosMenu() throws Exception {
        configure("/monitor/prog/test.srec");
        actionLater(NUserInterface.EVENT_CONFIG_PROGRAM);
        JDialog dlg = dialog("Nios II Program Configuration");
        JComboBox<?> type = find(dlg, JComboBox.class, c -> true);
        SwingUtilities.invokeAndWait(() -> type.setSelectedItem("Assembly"));
        File source = resource("/monitor/prog/test.s");
        // Picking test.s also sets the ELF name: test.s gives test.elf in the same folder, as
        // asserted below.
        choose(dlg, "First source file is used to determine ELF and SREC file name.", "Add...", "Select source files", source);
        idle();
        click(dlg, "OK");
        idle();
        ProgramConfig prog = arch.getProgramConfig();
        assertEquals(ProgramType.ASSEMBLY, prog.getProgramType());
        assertArrayEquals(new String[] { source.getCanonicalPath() }, prog.getSourceFiles());
        // The start symbol is never entered here; _start is what the dialog leaves.
        assertEquals("_start", prog.getStartSymbol());
        assertEquals(resource("/monitor/prog/test.elf").getCanonicalPath(), prog.getELFFileName());
        assertTrue(enabled(UserInterface.EVENT_PROG_COMPILE));

        // Reopened, it shows the program; an ELF program finds its SREC beside it.
        actionLater(NUserInterface.EVENT_CONFIG_PROGRAM);
        JDialog again = dialog("Nios II Program Configuration");
        JComboBox<?> typeAgain = find(again, JComboBox.class, c -> true);
        assertEquals("Assembly", typeAgain.getSelectedItem());
        // Switching to ELF and browsing to test.elf makes the dialog set test.srec beside it as
        // the SREC name.
        SwingUtilities.invokeAndWait(() -> typeAgain.setSelectedItem("ELF"));
        choose(again, "ELF file name:", "Browse...", "Select ELF file", resource("/monitor/prog/test.elf"));
        click(again, "OK");
        idle();
        assertEquals(ProgramType.ELF, arch.getProgramConfig().getProgramType());
        assertEquals(resource("/monitor/prog/test.srec").getCanonicalPath(), arch.getProgramConfig().getSRECFileName());
    }
}
