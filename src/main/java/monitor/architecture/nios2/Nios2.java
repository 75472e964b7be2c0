package monitor.architecture.nios2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import monitor.Logger;
import monitor.architecture.Endianess;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.ui.NUserInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////

// The Nios II architecture: its machine facts, its system and program configurations (kept in
// .ncf files), and the Nios II tool kit that compiles and loads its programs.
public class Nios2 extends Architecture
{
    public String getName()
    {
        return "Nios II";
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public UserInterface getUserInterface()
    {
        return userInterface;
    }

    /**
     * Never fails: a missing environment variable only leaves its install folder null.
     */
    public boolean init(String[] args)
    {
        // The user interface reports a missing install folder when it starts (NUserInterface.init).
        quartusInstallDir = System.getenv("QUARTUS_ROOTDIR");
        niosInstallDir = System.getenv("SOPC_KIT_NIOS2");

        userInterface = new NUserInterface(this);

        return true;
    }

    public void cleanup()
    {
        // Nothing to release; the user interface cleans up its own windows.
    }

    // The Quartus II install folder (QUARTUS_ROOTDIR), or null when it is not set.
    public String getQuartusInstallDir()
    {
        return quartusInstallDir;
    }

    // The Nios II tool kit install folder (SOPC_KIT_NIOS2), or null when it is not set.
    public String getNiosInstallDir()
    {
        return niosInstallDir;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public int getMemoryWordSize()
    {
        // A memory word is 4 bytes.
        return 4;
    }

    /**
     * Addresses are 4 bytes, so they span 32 bits.
     */
    public int getMemoryAddressSize()
    {
        return 4;
    }

    public Endianess getEndianess()
    {
        return Endianess.LITTLE;
    }

    public int[] getMemoryElementSizes()
    {
        // The byte size comes first, which gives the memory view its character mode.
        return new int[] { 1, 2, 4 };
    }

    /**
     * Accepts only the sizes getMemoryElementSizes returns; any other size throws.
     */
    public String getMemoryElementSizeName(int sizeBytes)
    {
        switch (sizeBytes)
        {
            case 1:
                return "byte";
            case 2:
                return "halfword";
            case 4:
                return "word";
            default:
                throw new IllegalArgumentException("Invalid memory element size " + sizeBytes + ".");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public SystemConfig getSystemConfig()
    {
        return systemConfig;
    }

    /**
     * configChanged only turns true here; newConfig, loadConfig and saveConfig reset it. Setting
     * the same unedited object leaves it as it was.
     */
    public void setSystemConfig(SystemConfig config)
    {
        // Another configuration object, or the same one edited, is a change.
        configChanged |= config != systemConfig || (config != null && config.hasChanged());
        systemConfig = config;
    }

    public ProgramConfig getProgramConfig()
    {
        return programConfig;
    }

    public void setProgramConfig(ProgramConfig config)
    {
        configChanged |= config != programConfig || (config != null && config.hasChanged());
        programConfig = config;
    }

    /**
     * Drops both configurations; an empty configuration counts as unchanged.
     */
    public void newConfig()
    {
        systemConfig = null;
        programConfig = null;
        configChanged = false;
    }

    public void loadConfig(String fileName) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
        Element root = doc.getDocumentElement();

        // Both configurations are read fully before either field is set, so a failing parse or
        // load leaves the current ones in place.
        SystemConfig sysConfig = new SystemConfig();
        sysConfig.load(doc, root);
        ProgramConfig progConfig = new ProgramConfig();
        progConfig.load(doc, root);

        // A file without a program element leaves the program unconfigured.
        systemConfig = sysConfig;
        programConfig = progConfig.isValid() ? progConfig : null;
        configChanged = false;
    }

    /**
     * Throws without writing the file when the system configuration is missing or incomplete;
     * configChanged then stays as it was.
     */
    public void saveConfig(String fileName) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element)doc.appendChild(doc.createElement(NCF_ROOT_ELEMENT));

        if (systemConfig == null || !systemConfig.save(doc, root))
        {
            throw new ConfigurationSerializeException("The system configuration is not complete.");
        }
        // An unconfigured program is simply left out of the file.
        if (programConfig != null)
        {
            programConfig.save(doc, root);
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indenting adds line breaks, so the saved file can be read and edited by hand.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));

        // Cleared only after the file was written, so a failed write still counts as unsaved.
        configChanged = false;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Makes an unstarted process for a tool of the tool kit: the kit's bin folders come first on its
    // PATH, and its error output is merged into its standard output.
    public ProcessBuilder executeCommand(String[] command)
    {
        // The Nios kit's bin folder comes before the Quartus one, so its tools win when both
        // folders hold one.
        List<String> binDirs = new ArrayList<String>();
        if (getNiosInstallDir() != null)
        {
            binDirs.add(getNiosInstallDir() + File.separator + "bin");
        }
        if (getQuartusInstallDir() != null)
        {
            binDirs.add(getQuartusInstallDir() + File.separator + "bin");
        }

        StringBuilder path = new StringBuilder();
        for (String binDir : binDirs)
        {
            path.append(binDir).append(File.pathSeparator);
        }
        // With both folders set the result is "nios/bin;quartus/bin;" plus the inherited PATH; a
        // missing PATH leaves only the folders.
        String inheritedPath = System.getenv("PATH");
        path.append(inheritedPath != null ? inheritedPath : "");

        // ProcessBuilder looks a bare program name up on this process's PATH, not on the child's,
        // so a tool found in a bin folder is given by its full path.
        String[] args = command.clone();
        // A name that already holds a separator is used as given. args is a copy, so the caller's
        // array is untouched; command must hold at least one element.
        if (args[0].indexOf(File.separatorChar) == -1)
        {
            // Where the platform gives executable extensions (PATHEXT), the name is tried with them first.
            List<String> names = new ArrayList<String>();
            String pathExt = System.getenv("PATHEXT");
            if (pathExt != null)
            {
                // On Windows, e.g. ".COM;.EXE" makes "nios2-elf-gcc.COM" and "nios2-elf-gcc.EXE"
                // candidates. Empty parts are skipped.
                for (String ext : pathExt.split(File.pathSeparator))
                {
                    if (ext.length() > 0)
                    {
                        names.add(args[0] + ext);
                    }
                }
            }
            // The bare name is tried last, so where PATHEXT is unset it is the only candidate.
            names.add(args[0]);
            // Stops at the first executable match. With none, args[0] stays bare and is looked up
            // on this process's PATH.
            search:
            for (String binDir : binDirs)
            {
                for (String name : names)
                {
                    File tool = new File(binDir, name);
                    if (tool.isFile() && tool.canExecute())
                    {
                        args[0] = tool.getPath();
                        break search;
                    }
                }
            }
        }

        ProcessBuilder procBuilder = new ProcessBuilder(args);
        // The child's PATH is replaced outright by the bin folders followed by the inherited PATH.
        procBuilder.environment().put("PATH", path.toString());
        // Merging the error output lets runTool read a single stream.
        procBuilder.redirectErrorStream(true);
        return procBuilder;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public boolean compileProgram()
    {
        // Returns false as soon as a tool fails or a base address is missing; the ELF and SREC
        // names are set only when every step succeeds.
        ProgramConfig progConfig = programConfig;

        switch (progConfig.getProgramType())
        {
            case ASSEMBLY:
            case C:
            case CPP:
            {
                // The outputs are named after the first source file, as ProgramConfig.load finds them.
                String[] sourceFiles = progConfig.getSourceFiles();
                String elfFileName = removeExtension(sourceFiles[0]) + ".elf";
                String srecFileName = removeExtension(sourceFiles[0]) + ".srec";

                // The sections start at their memory devices' base addresses plus the offsets.
                Long textBase = getMemoryDeviceBaseAddress(systemConfig.getTextMemoryDevice());
                Long dataBase = getMemoryDeviceBaseAddress(systemConfig.getDataMemoryDevice());
                if (textBase == null || dataBase == null)
                {
                    return false;
                }
                // Example: a base of 0x1000 plus an offset of 0x20 gives "0x00001020".
                String textAddress = String.format("0x%08x", textBase + systemConfig.getTextMemoryStartOffset());
                String dataAddress = String.format("0x%08x", dataBase + systemConfig.getDataMemoryStartOffset());

                List<String> objectFiles = new ArrayList<String>();
                List<String> link = new ArrayList<String>();
                // Assembly is linked with nios2-elf-ld directly, so the entry point is given with
                // -e and the addresses without -Wl.
                if (progConfig.getProgramType() == ProgramType.ASSEMBLY)
                {
                    for (String sourceFile : sourceFiles)
                    {
                        // e.g. "dir\start.s" is assembled to "dir\start.o", next to its source.
                        String objectFile = removeExtension(sourceFile) + ".o";
                        if (!runTool("nios2-elf-as", "-g", "-o", objectFile, sourceFile))
                        {
                            return false;
                        }
                        objectFiles.add(objectFile);
                    }

                    link.add("nios2-elf-ld");
                    link.add("-e");
                    link.add(progConfig.getStartSymbol());
                    link.add("-Ttext=" + textAddress);
                    link.add("-Tdata=" + dataAddress);
                }
                else
                {
                    String compiler = progConfig.getProgramType() == ProgramType.CPP ? "nios2-elf-g++" : "nios2-elf-gcc";
                    List<String> flags = new ArrayList<String>();
                    flags.add("-g");
                    if (progConfig.getEmulateUnimplInstructions())
                    {
                        // Multiply and divide are left to library routines, for processors
                        // without them.
                        flags.add("-mno-hw-mul");
                        flags.add("-mno-hw-mulx");
                        flags.add("-mno-hw-div");
                    }
                    // User flags follow the built-in ones on every compile and on the link.
                    flags.addAll(splitFlags(progConfig.getCompilerFlags()));

                    for (String sourceFile : sourceFiles)
                    {
                        String objectFile = removeExtension(sourceFile) + ".o";
                        List<String> compile = new ArrayList<String>();
                        compile.add(compiler);
                        compile.addAll(flags);
                        compile.add("-c");
                        compile.add("-o");
                        compile.add(objectFile);
                        compile.add(sourceFile);
                        if (!runTool(compile.toArray(new String[compile.size()])))
                        {
                            return false;
                        }
                        objectFiles.add(objectFile);
                    }

                    // The compiler driver links too, with the same flags as the compiles; the
                    // section addresses reach the linker through -Wl.
                    link.add(compiler);
                    link.addAll(flags);
                    link.add("-Wl,-Ttext=" + textAddress);
                    link.add("-Wl,-Tdata=" + dataAddress);
                }
                link.add("-o");
                link.add(elfFileName);
                link.addAll(objectFiles);
                // The SREC is made only after a successful link, from the new ELF.
                if (!runTool(link.toArray(new String[link.size()])) ||
                    !runTool("nios2-elf-objcopy", "-O", "srec", elfFileName, srecFileName))
                {
                    return false;
                }

                progConfig.setELFFileName(elfFileName);
                progConfig.setSRECFileName(srecFileName);
                return true;
            }

            // Only the SREC is derived, e.g. "prog.elf" gives "prog.srec"; the ELF keeps its
            // configured name.
            case ELF:
            {
                String elfFileName = progConfig.getELFFileName();
                String srecFileName = removeExtension(elfFileName) + ".srec";
                if (!runTool("nios2-elf-objcopy", "-O", "srec", elfFileName, srecFileName))
                {
                    return false;
                }

                progConfig.setSRECFileName(srecFileName);
                return true;
            }

            default:
                // An SREC program is already compiled.
                return true;
        }
    }

    protected boolean loadProgram()
    {
        // createDebugger makes an NDebugger, which this cast relies on.
        return ((NDebugger)debugger).loadProgram();
    }

    protected Debugger createDebugger()
    {
        return new NDebugger(this);
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Runs a tool to its end. Its command line and output go to the Info & Errors window; a tool
    // that cannot be run or exits with a non-zero status is reported as an error.
    private boolean runTool(String... command)
    {
        // The command line is logged before the run, so it shows even when the tool cannot start.
        Logger.info(String.join(" ", command));

        try
        {
            Process proc = executeCommand(command).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            // The output is read to its end before waitFor, so a tool that fills the pipe is not
            // left waiting for a reader.
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null)
            {
                if (output.length() > 0)
                {
                    output.append('\n');
                }
                output.append(line);
            }
            in.close();

            int exitValue = proc.waitFor();
            if (exitValue != 0)
            {
                // The output goes to the error log, followed by e.g. "ERROR: nios2-elf-gcc failed
                // (exit status 1).".
                Logger.error(output + (output.length() > 0 ? "\n" : "") +
                    "ERROR: " + command[0] + " failed (exit status " + exitValue + ").");
                return false;
            }

            // A silent tool that succeeds logs nothing but its command line.
            if (output.length() > 0)
            {
                Logger.info(output.toString());
            }
            return true;
        }
        catch (IOException e)
        {
            Logger.error("ERROR: Could not run " + command[0] + ". (" + e + ")");
            return false;
        }
        catch (InterruptedException e)
        {
            Logger.error("ERROR: Interrupted while running " + command[0] + ".");
            return false;
        }
    }

    // Finds the base address of a memory device named "module/slave" in the system PTF, or logs an
    // error and returns null.
    private Long getMemoryDeviceBaseAddress(String memoryDevice)
    {
        PTFFile sysPTF = systemConfig.getSystemPTF();
        // e.g. "onchip/s1" gives module "onchip" and slave "s1". Long.decode then reads both
        // 0x-prefixed hex and decimal text.
        int slash = memoryDevice.indexOf('/');
        try
        {
            String baseAddress = sysPTF.getSystemNode().value.getPropertyAt(
                "MODULE " + memoryDevice.substring(0, slash) + "\\SLAVE " + memoryDevice.substring(slash + 1) +
                "\\SYSTEM_BUILDER_INFO\\Base_Address");
            return Long.decode(baseAddress);
        }
        catch (RuntimeException e)
        {
            // No slash, no such slave, or no readable base address.
            Logger.error("ERROR: No base address for memory device '" + memoryDevice + "' in system PTF '" +
                sysPTF.getFileName() + "'.");
            return null;
        }
    }

    // Drops the extension as ProgramConfig.load does: "dir\\prog.s" gives "dir\\prog".
    private static String removeExtension(String fileName)
    {
        // A dot before the last backslash belongs to a folder name, e.g. "a.b\prog" stays as it
        // is.
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot != -1 && lastDot > fileName.lastIndexOf('\\'))
        {
            return fileName.substring(0, lastDot);
        }
        return fileName;
    }

    // Splits compiler flags at white space outside double quotes, dropping the quotes, so
    // -I"C:/my dir/include" stays one argument.
    private static List<String> splitFlags(String flags)
    {
        // flags must not be null; empty or blank text gives an empty list.
        List<String> args = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        boolean inQuotes = false;
        boolean hasArg = false;
        // Example: -O2 -I"C:/my dir" "" gives -O2, -IC:/my dir and an empty argument, because a
        // quote alone marks an argument.
        for (char ch : flags.toCharArray())
        {
            if (ch == '"')
            {
                inQuotes = !inQuotes;
                hasArg = true;
            }
            else if (Character.isWhitespace(ch) && !inQuotes)
            {
                if (hasArg)
                {
                    args.add(arg.toString());
                    arg.setLength(0);
                    hasArg = false;
                }
            }
            else
            {
                arg.append(ch);
                hasArg = true;
            }
        }
        // An unclosed quote keeps the rest of the text as one last argument.
        if (hasArg)
        {
            args.add(arg.toString());
        }
        return args;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // The root element of an .ncf (Nios II Configuration File) document.
    private static final String NCF_ROOT_ELEMENT = "nios2_configuration";

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private NUserInterface userInterface;
    /**
     * Both folders are null when their environment variables are unset; they are read once, in
     * init.
     */
    private String quartusInstallDir;
    private String niosInstallDir;
    private SystemConfig systemConfig;
    private ProgramConfig programConfig;

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
}
