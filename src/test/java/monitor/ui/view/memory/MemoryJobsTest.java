/*
 * Tests the memory view in a live session on test.srec, loaded at 0x10000000: browsing with goto
 * and history, editing a value and its characters, fill, loading files in three formats and the
 * display formats. The tests run in a fixed order and each first goes to its own address so that
 * its writes are checked where no earlier test wrote. Board contents are read back through the
 * debugger, and what the view shows is read by painting it into a recording graphics. menu walks
 * the content view's popup menu by item texts, and settle waits for any debugger work an action
 * started.
 */
package monitor.ui.view.memory;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DebugGraphics;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The memory window, with a session on the stand-in board (test.srec at 0x10000000).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MemoryJobsTest {
    /**
     * The view and its content view are looked up once after load and shared by all the tests.
     */
    static MemoryView view;
    static ContentView cv;

    @BeforeAll
    static void session() throws Exception {
        start();
        configure("/monitor/prog/test.srec");
        load();
        view = (MemoryView)arch.getUserInterface().getMemoryDisplay();
        cv = view.getContentView();
    }

    // Waits for a fill or load thread, then for the view to settle.
    static void settle() throws Exception {
        // The first idle lets the queued action start its thread, the wait covers the debugger
        // work, and the second idle lets the repaint after it run.
        idle();
        waitFor(() -> !arch.getDebugger().areDebugActionsInProgress(), "debug action end");
        idle();
    }

    static long board(long address) throws Exception {
        // Reads one 4-byte value; as a long, 32-bit values such as 0xcafef00d compare without a
        // sign change.
        return arch.getDebugger().readMemoryValues(BigInteger.valueOf(address), 1, 4)[0].longValue();
    }

    // What the view draws on its first value line: each text with its x position.
    static Map<String, Integer> shown() throws Exception {
        // A LinkedHashMap keeps the strings in the order they were drawn.
        Map<String, Integer> out = new LinkedHashMap<>();
        // The baseline of the second text row, the first line of values below the row above it.
        int y = cv.charHeight + cv.charAscent;
        BufferedImage img = new BufferedImage(cv.getWidth(), cv.getHeight(), BufferedImage.TYPE_INT_RGB);
        // A DebugGraphics that records instead of logging: drawString keeps only the strings on
        // that baseline, with the x of their first drawing, and create wraps every derived
        // graphics in Rec too, so strings drawn through them are also recorded.
        class Rec extends DebugGraphics {
            final Graphics in;
            Rec(Graphics in) { super(in); this.in = in; }
            public Graphics create() { return new Rec(in.create()); }
            public void drawString(String s, int x, int yy) { if (yy == y) out.putIfAbsent(s, x); }
        }
        onEdt(() -> { cv.paint(new Rec(img.createGraphics())); return null; });
        return out;
    }

    static void gotoAddress(String hex) throws Exception {
        action(view.EVENT_GOTO_ADDRESS);
        // The address is typed in hex without 0x, and Go jumps there.
        onEdt(() -> { view.gotoAddressPnl.txtAddress.setText(hex); view.gotoAddressPnl.btnGo.doClick(); return null; });
        idle();
    }

    static void key(Component c, int code, int modifiers) throws Exception {
        // The key event is dispatched straight to the component, so keyboard focus is not needed.
        onEdt(() -> { c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)); return null; });
        idle();
    }

    static void menu(String... path) throws Exception {
        onEdt(() -> {
            MenuElement m = cv.getComponentPopupMenu();
            // At each step an item is searched among the direct children when the first child is a
            // menu item, or otherwise among the children of the first child, the popup menu of a
            // submenu.
            for (String text : path)
                for (MenuElement e : m.getSubElements()[0] instanceof JMenuItem ? m.getSubElements() : m.getSubElements()[0].getSubElements())
                    if (((JMenuItem)e).getText().equals(text)) m = e;
            ((JMenuItem)m).doClick();
            return null;
        });
        // Some items start work in the debugger, so every menu click is followed by settle.
        settle();
    }

    @Test
    @Order(1)
    void browseGotoAddressAndHistory() throws Exception {
        gotoAddress("10000000");
        assertEquals(0x10000000L, cv.getTopAddress().longValue());
        assertTrue(shown().containsKey("00800144"));
        gotoAddress("10001000");
        assertEquals(0x10001000L, cv.getTopAddress().longValue());
        // Alt+Left goes back to 0x10000000, and the address highlighted as a 4-byte element is the
        // one navigated to.
        key(cv, KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
        assertEquals(0x10000000L, view.getHighlightedAddress(4).longValue());
        assertTrue(shown().containsKey("003ffe06"));
        key(cv, KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK);
        assertEquals(0x10001000L, view.getHighlightedAddress(4).longValue());
        long top = cv.getTopAddress().longValue();
        key(cv, KeyEvent.VK_DOWN, 0);
        // One Down key scrolls the view by one line, which holds 16 bytes here.
        assertEquals(top + 16, cv.getTopAddress().longValue());
    }

    // Double-clicks at x on the given value line, types the text into the edit field and presses Enter.
    static void edit(int x, int line, String text) throws Exception {
        onEdt(() -> {
            // A click count of 2 makes this a double-click, and y = (line + 1) * charHeight + 2
            // puts it two pixels into value line `line`, below the row above the values.
            cv.dispatchEvent(new MouseEvent(cv, MouseEvent.MOUSE_CLICKED, 0, 0, x, (line + 1) * cv.charHeight + 2, 2, false, MouseEvent.BUTTON1));
            assertTrue(cv.editingTextField.isVisible());
            cv.editingTextField.setText(text);
            return null;
        });
        // Enter confirms the edit, which writes to the board and hides the text field.
        key(cv.editingTextField, KeyEvent.VK_ENTER, 0);
        assertFalse(cv.editingTextField.isVisible());
    }

    @Test
    @Order(2)
    void editValueAndCharacter() throws Exception {
        gotoAddress("10000100");
        int w = cv.charWidth, word = (cv.numCharsPerWordCol + ContentView.WORD_COL_GAP) * w;
        // x = address characters + one word column with its gap + one character falls in the
        // second word of the line, so 0x10000100 + 4 = 0x10000104 is written.
        edit(cv.numAddressChars * w + word + w, 0, "cafef00d");
        assertEquals(0xcafef00dL, board(0x10000104));
        assertTrue(shown().containsKey("cafef00d"));
        menu("Show equivalent ASCII characters");
        // The character column starts after its gap, and two pixels in lands on the first word's
        // characters, those of 0x10000100.
        int charX = cv.getCharDisplayClipRect(cv.getValueRegionClipRect()).x + ContentView.CHAR_DISP_COL_GAP * w + 2;
        edit(charX, 0, "ABCD");
        // A, B, C and D are the ASCII bytes 0x41 to 0x44, which the board word reads back as
        // 0x41424344.
        assertEquals(0x41424344L, board(0x10000100));
        assertTrue(shown().containsKey("ABCD"));
        // The second click turns the character column off again for the later tests.
        menu("Show equivalent ASCII characters");
    }

    @Test
    @Order(3)
    void memoryFill() throws Exception {
        gotoAddress("10000200");
        action(view.EVENT_FILL);
        MemoryFillPanel p = view.memFillPnl;
        onEdt(() -> {
            assertTrue(p.isShowing());
            p.txtStartAddress.setText("10000204");
            p.txtEndAddress.setText("1000020c");
            // Index 1 gives a 2-byte element: beef is repeated, so each filled word reads
            // 0xbeefbeef.
            p.cbSize.setSelectedIndex(1);
            p.txtValue.setText("beef");
            p.btnFill.doClick();
            return null;
        });
        settle();
        // The word before the start address is left at 0.
        assertEquals(0, board(0x10000200));
        assertEquals(0xbeefbeefL, board(0x10000204));
        assertEquals(0xbeefbeefL, board(0x10000208));
        assertTrue(shown().containsKey("beefbeef"));
        click(p, "Hide");
    }

    // Browse, choose the file and its type in the file chooser, give the start address and Load.
    static void loadFile(File file, int type, String start) throws Exception {
        LoadFilePanel p = view.loadFilePnl;
        // Browse opens a modal file chooser, so the click is queued with invokeLater and the
        // chooser is then found inside its dialog.
        SwingUtilities.invokeLater(p.btnBrowse::doClick);
        JFileChooser fc = find(dialog("Select file to load"), JFileChooser.class, c -> true);
        onEdt(() -> {
            // type indexes the chooser's file filters, which the tests use as 0 delimited text, 1
            // Intel HEX and 2 binary.
            fc.setFileFilter(fc.getChoosableFileFilters()[type]);
            fc.setSelectedFile(file);
            fc.approveSelection();
            return null;
        });
        idle();
        onEdt(() -> { p.txtStartAddress.setText(start); p.btnLoad.doClick(); return null; });
        // Load runs as debugger work, so settle waits for it to finish.
        settle();
    }

    @Test
    @Order(4)
    void loadFileIntoMemory(@TempDir Path dir) throws Exception {
        gotoAddress("10000300");
        menu("Load file into memory...");
        assertTrue(view.loadFilePnl.isShowing());
        // Delimited hex, one-byte values, past one 1024-byte block.
        loadFile(Files.writeString(dir.resolve("data.txt"), "5,".repeat(1024) + "-1,7f\n").toFile(), 0, "10000800");
        assertEquals(0x05050505L, board(0x10000bfc));
        // With the two bytes above them still zero, ff and then 7f read as the word 0x7fff.
        assertEquals(0x7fffL, board(0x10000c00));
        // Intel HEX: extended linear address 0x1000, record at 0x300.
        loadFile(resource("/monitor/ui/view/memory/data.hex"), 1, "0");
        assertEquals(0x44332211L, board(0x10000300));
        // Only the low two bytes of 0x10000304 are checked, since only they come from the file.
        assertEquals(0xbbaaL, board(0x10000304) & 0xffff);
        assertTrue(shown().containsKey("44332211"));
        loadFile(resource("/monitor/ui/view/memory/data.bin"), 2, "10000400");
        assertEquals(0x7ffe0180L, board(0x10000400));
        assertEquals(0x55L, board(0x10000404));
        click(view.loadFilePnl, "Hide");
    }

    @Test
    @Order(5)
    void displayFormats() throws Exception {
        gotoAddress("10000000");
        menu("Switch to character mode");
        // Character mode shows single bytes, and the first byte, 0x44, is the character D.
        assertEquals(1, cv.getMemoryElementSize());
        assertTrue(shown().containsKey("D"));
        menu("Revert to previous mode");
        assertEquals(4, cv.getMemoryElementSize());
        assertTrue(shown().containsKey("00800144"));
        menu("View as", "Byte (1-byte)");
        assertTrue(shown().keySet().containsAll(List.of("44", "01", "80", "3f")));
        menu("Number format", "Decimal");
        menu("Number format", "Signed representation");
        Map<String, Integer> s = shown();
        // Signed decimal shows the first byte 0x44 as 68 and 0x80 as -128; 16 is the byte 0x10,
        // the top byte of the second word 0x10800044, at 0x10000007.
        assertTrue(s.keySet().containsAll(List.of("68", "-128", "16", "-2")));
        // Left-to-right puts 68, at the lower address, left of 16; after Right-to-left the order
        // flips.
        assertTrue(s.get("68") < s.get("16"));
        menu("Display order", "Right-to-left");
        s = shown();
        assertTrue(s.get("68") > s.get("16"));
        menu("Number of words per line", "1");
        assertEquals(1, cv.getNumWordsPerLine());
        // With one word per line the first value line no longer reaches the byte shown as 16, and
        // Auto brings the wider line back.
        assertFalse(shown().containsKey("16"));
        menu("Number of words per line", "Auto");
        assertTrue(shown().containsKey("-2"));
    }
}
