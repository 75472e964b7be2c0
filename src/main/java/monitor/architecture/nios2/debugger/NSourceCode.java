package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.nios2.Nios2;

/**
 * The source lines of the program's ELF file, from its line-number information as the tool kit's
 * ELF reader decodes it (nios2-elf-readelf --debug-dump=decodedline) and from the source files it
 * names.
 */
public class NSourceCode extends SourceCode {

    // ============================== PRIVATE STATIC CONSTANTS ==============================

    /**
     * A line table row: file name, line number ("-" at a sequence end), address, e.g.
     * "test.s    4    0x10000000    x"; address 0 is printed as "0".
     */
    private static final Pattern ROW_PATTERN =
            Pattern.compile("(\\S+)\\s+(\\d+|-)\\s+(?:0x)?([0-9a-fA-F]+)(?:\\s.*)?");

    /**
     * The file the rows below belong to: "CU: ./test.s:", "/src/test.s:" or "./test.s:[++]".
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("(?:CU: )?(.+):(?:\\[\\+\\+\\])?");

    // ============================== CONSTRUCTORS ==============================

    public NSourceCode(NDebugger debugger) {
        super(debugger);
    }

    // ============================== IMPLEMENTED PUBLIC METHODS ==============================

    /**
     * Maps each address in the ELF's line table to the source lines shown above its instruction:
     * the lines of its file after the line shown last for that file up to its own line, so labels
     * and comments appear before the instruction that follows them. A row going back in its file
     * shows its own line only; a row repeating the line shown last adds nothing. Source files are
     * looked up as named, then beside the ELF file; rows of a file not found are left out.
     * @return false with no ELF file, when the reader fails or when no line maps to an address.
     */
    @Override
    public boolean importSourceCode() {
        Nios2 arch = (Nios2)debugger.getArchitecture();
        String elfFileName = arch.getProgramConfig().getELFFileName();
        if (elfFileName == null)
            return false;
        // getAbsoluteFile first, so that an ELF name without a directory still has a parent
        // directory to search.
        File elfDir = new File(elfFileName).getAbsoluteFile().getParentFile();

        // A file that could not be read is kept as a null entry, so each source file is read at
        // most once per import.
        Map<String, String[]> sourceFiles = new HashMap<String, String[]>();
        // The line shown last for each file. The next row of that file continues from here.
        Map<String, Integer> lastLines = new HashMap<String, Integer>();
        try {
            Process readelfProc = arch.executeCommand(new String[] {
                    "nios2-elf-readelf", "--debug-dump=decodedline", "--wide", elfFileName}).start();
            BufferedReader readelfIn = new BufferedReader(new InputStreamReader(readelfProc.getInputStream()));

            // Lines that are neither rows nor file names. They are logged only when the reader
            // exits with an error.
            String msgs = "";
            String fileName = null;
            String str;
            while ((str = readelfIn.readLine()) != null) {
                Matcher row = ROW_PATTERN.matcher(str);
                Matcher file = FILE_PATTERN.matcher(str);
                // Rows before any file name are dropped, because their file can not be resolved.
                if (row.matches() && fileName != null) {
                    if (row.group(2).equals("-"))
                        continue;
                    // A row names its file without the directory; a row of another file than the
                    // last one named is looked up beside that one.
                    String rowFileName = new File(fileName).getName().equals(row.group(1))
                            ? fileName : new File(new File(fileName).getParentFile(), row.group(1)).getPath();
                    String[] source = sourceFiles.get(rowFileName);
                    // The containsKey check tells a file already found unreadable (null entry)
                    // from one not tried yet.
                    if (source == null && !sourceFiles.containsKey(rowFileName)) {
                        source = readSourceFile(rowFileName, elfDir);
                        sourceFiles.put(rowFileName, source);
                    }
                    int line = Integer.parseInt(row.group(2));
                    Integer lastLine = lastLines.get(rowFileName);
                    // Line 0 stands for code without a source line.
                    if (source == null || line < 1 || line > source.length
                            || (lastLine != null && line == lastLine))
                        continue;
                    int firstLine = lastLine == null ? 1 : (line > lastLine ? lastLine + 1 : line);
                    // This is updated when a row goes back too, so the next row continues from the
                    // line it showed.
                    lastLines.put(rowFileName, line);
                    // copyOfRange excludes its end index, so indices firstLine-1 to line-1 give
                    // lines firstLine to line.
                    addSourceCodeLines(new BigInteger(row.group(3), 16),
                            Arrays.copyOfRange(source, firstLine - 1, line));
                } else if (file.matches() && !str.startsWith("Contents of ")) {
                    fileName = file.group(1);
                } else if (!row.matches()) {
                    msgs += str + '\n';
                }
            }
            readelfIn.close();

            if (readelfProc.waitFor() != 0) {
                Logger.error(msgs.trim());
                return false;
            }
        } catch (Exception e) {
            Logger.error("ERROR: Could not read source code lines from " + elfFileName + ". (" + e + ")");
            return false;
        }

        // True only if at least one address got source lines.
        return !sourceCodeMap.isEmpty();
    }

    // ============================== METHODS ==============================

    /**
     * Reads a source file, named as the line table names it or else found beside the ELF file.
     * @return Its lines, or null if it can not be read.
     */
    private String[] readSourceFile(String fileName, File elfDir) {
        File file = new File(fileName);
        // The name is tried as the line table gives it (relative to the working directory), then
        // relative to the ELF's directory.
        if (!file.isFile())
            file = new File(elfDir, fileName);
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = in.readLine()) != null)
                lines.add(line);
            in.close();
            return lines.toArray(new String[lines.size()]);
        } catch (Exception e) {
            // Any read failure gives null, which the caller caches and treats as a file to leave
            // out.
            return null;
        }
    }

    /**
     * Adds lines to those shown above an address; several rows can share one address.
     */
    private void addSourceCodeLines(BigInteger address, String[] lines) {
        String[] oldLines = sourceCodeMap.get(address);
        if (oldLines != null) {
            // New lines go after those already shown, so rows sharing an address keep their table
            // order.
            String[] allLines = Arrays.copyOf(oldLines, oldLines.length + lines.length);
            System.arraycopy(lines, 0, allLines, oldLines.length, lines.length);
            lines = allLines;
        }
        sourceCodeMap.put(address, lines);
    }
}
