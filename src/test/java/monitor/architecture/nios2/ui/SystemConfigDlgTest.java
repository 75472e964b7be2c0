/*
 * Drives SystemConfigDlg on the Swing event thread from the test thread. open builds the dialog
 * with invokeAndWait, then posts the modal showDialog as a FutureTask with invokeLater, so the
 * test thread stays free and later reads the DlgAction from the task. choosePTF and await handle
 * the modal file chooser and message boxes the same way, by polling Window.getWindows. The tests
 * cover a confirmed configuration and its reopening, Cancel returning the configuration passed in,
 * and the refusal of an invalid PTF and of OK without one.
 */
package monitor.architecture.nios2.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the modal dialog as a user would: Browse, the file chooser, the fields, OK or Cancel.
class SystemConfigDlgTest {
    /**
     * Static and set once in BeforeAll, so every test shares one initialised architecture, which
     * is also published as Globals.gArch.
     */
    static Nios2 arch;
    static final JFrame frame = new JFrame();
    SystemConfigDlg dlg;
    /**
     * Completes with the dialog's action once the modal showDialog returns.
     */
    FutureTask<SystemConfigDlg.DlgAction> shown;

    @BeforeAll
    static void setUp() {
        Globals.gArch = arch = new Nios2();
        arch.init(new String[0]);
    }

    void open(SystemConfig cur) throws Exception {
        SwingUtilities.invokeAndWait(() -> dlg = new SystemConfigDlg(frame, true, arch, cur));
        // showDialog blocks until the dialog closes, so it is posted with invokeLater;
        // invokeAndWait would hold the test thread until then.
        shown = new FutureTask<>(dlg::showDialog);
        SwingUtilities.invokeLater(shown);
        // Polls every 20 ms until the dialog is visible, so the later steps find its components on
        // screen.
        while (!dlg.isShowing())
            Thread.sleep(20);
    }

    void choosePTF(File file) throws Exception {
        // Posted with invokeLater because the click opens the modal chooser and does not return
        // until the chooser closes.
        SwingUtilities.invokeLater(dlg.btnPTFBrowse::doClick);
        JFileChooser chooser = await(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
    }

    // Waits for a shown dialog (file chooser or message) holding a component of the given type.
    static <T extends Component> T await(Class<T> type) throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds. A dialog matches when the first component
        // of its content pane has the requested type, as a JFileChooser or a JOptionPane does.
        for (int i = 0; i < 250; i++, Thread.sleep(20))
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog)w).getContentPane().getComponentCount() > 0
                        && type.isInstance(((JDialog)w).getContentPane().getComponent(0)))
                    return type.cast(((JDialog)w).getContentPane().getComponent(0));
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static File ptf() throws Exception {
        return new File(SystemConfigDlgTest.class.getResource("/monitor/architecture/nios2/system.ptf").toURI());
    }

    @Test
    void filledAndConfirmedReturnsValidConfigThatReopens() throws Exception {
        open(new SystemConfig());
        choosePTF(ptf());
        SwingUtilities.invokeAndWait(() -> {
            dlg.spnCPUJTAGID.setValue(1);
            dlg.pnlDataSection.setMemoryDevice("sram/avalon_sram_slave");
            dlg.pnlDataSection.setStartOffset("8000");
            dlg.btnOk.doClick();
        });
        assertEquals(SystemConfigDlg.DlgAction.OK, shown.get(10, TimeUnit.SECONDS));
        SystemConfig cfg = dlg.getSystemConfig();
        assertTrue(cfg.isValid());
        // The chosen file comes back by its canonical path.
        assertEquals(ptf().getCanonicalPath(), cfg.getSystemPTF().getFileName());
        // No cable was picked, so the first entry of the cable list is expected.
        assertEquals(dlg.cbCable.getItemAt(0), cfg.getCable());
        assertEquals("cpu", cfg.getCPUDevice());
        assertEquals(1, cfg.getCPUDeviceJTAGHubInstanceID());
        assertEquals("onchip_memory/s1", cfg.getTextMemoryDevice());
        assertEquals("sram/avalon_sram_slave", cfg.getDataMemoryDevice());
        // The "8000" typed as the start offset is read as hex, giving 0x8000.
        assertEquals(0x8000, cfg.getDataMemoryStartOffset());
        assertNull(cfg.getTerminalDevice());

        // Reopened, the dialog shows the configuration, so OK at once keeps every choice.
        open(cfg);
        SwingUtilities.invokeAndWait(dlg.btnOk::doClick);
        assertEquals(SystemConfigDlg.DlgAction.OK, shown.get(10, TimeUnit.SECONDS));
        SystemConfig again = dlg.getSystemConfig();
        // OK builds a new SystemConfig rather than returning the one passed to open.
        assertNotSame(cfg, again);
        assertEquals(1, again.getCPUDeviceJTAGHubInstanceID());
        assertEquals("sram/avalon_sram_slave", again.getDataMemoryDevice());
        assertEquals(0x8000, again.getDataMemoryStartOffset());
    }

    @Test
    void cancelledReturnsOldConfig() throws Exception {
        SystemConfig old = new SystemConfig();
        open(old);
        choosePTF(ptf());
        SwingUtilities.invokeAndWait(dlg.btnCancel::doClick);
        assertEquals(SystemConfigDlg.DlgAction.CANCEL, shown.get(10, TimeUnit.SECONDS));
        // Cancel returns the very object passed to open, and the PTF chosen before the cancel is
        // not written into it.
        assertSame(old, dlg.getSystemConfig());
        assertNull(old.getSystemPTF());
    }

    @Test
    void invalidPTFIsRefused(@TempDir Path dir) throws Exception {
        // A PTF holding only one CPU module; choosing it brings up an error message.
        File bad = Files.writeString(dir.resolve("bad.ptf"), "MODULE cpu { class = \"altera_nios2\"; }\n").toFile();
        open(null);
        choosePTF(bad);
        JOptionPane error = await(JOptionPane.class);
        assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
        // Setting the option pane's value closes the message as pressing OK would.
        SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
        assertEquals("", dlg.txtPTFFile.getText());

        // Without a PTF, OK is refused too and the dialog stays open.
        SwingUtilities.invokeLater(dlg.btnOk::doClick);
        // The click was posted with invokeLater because it opens a modal message, which await then
        // finds.
        JOptionPane refused = await(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> refused.setValue(JOptionPane.OK_OPTION));
        assertTrue(dlg.isShowing());
        SwingUtilities.invokeAndWait(dlg.btnCancel::doClick);
        assertEquals(SystemConfigDlg.DlgAction.CANCEL, shown.get(10, TimeUnit.SECONDS));
    }
}
