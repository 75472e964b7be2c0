package monitor.architecture.nios2.config;

import java.io.File;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Program configuration class for Nios II architecture project.
 */
public class ProgramConfig {

   private ProgramType progType;      // Program type.
   private String[] sourceFiles;      // Source files. (ASM, C or C++)
   private String startSymbol;        // Program start symbol. (ASM)
   private String compilerFlags;      // Compiler options. (C or C++)
   private boolean emulateUnimplInstructions;  // Emulate unimplemented instructions flag. (C or C++)
   private String elfFileName;        // ELF file name.
   private String srecFileName;       // SREC file name.
   private boolean changed;           // Has configuration been changed since last load/save?
   
   /**
    * Create a new default ProgramConfig instance.
    */
   public ProgramConfig() {
      super();
   }
   
   /**
    * Has configuration been changed since last load or save?
    * @return The changed flag.
    */
   public boolean hasChanged() {
      return changed;
   }

   /**
    * Determines if the program configuration is valid.
    * @return Is the configuration valid?
    */
   public boolean isValid() {
      return this.progType != null;
   }
   
   /**
    * Determines if the program configuration is compilable.
    * @return Is the program compilable?
    */
   public boolean isCompilable() {
      if (!isValid())
         return false;

      switch (this.progType)
      {
         case ASSEMBLY:
         case C:
         case CPP:
            // Source projects need at least one source file to compile; an empty array returns
            // false just as null does.
            return this.sourceFiles != null && this.sourceFiles.length > 0;
         
         case ELF:
            // An ELF project compiles its ELF file, so it needs a non-empty ELF name.
            return this.elfFileName != null && this.elfFileName.length() > 0;

         case SREC:
            return false; // Already compiled
            
         default:
            // Only reached when a ProgramType constant has no case above.
            throw new IllegalStateException("Invalid program type.");
      }
   }

   /**
    * Determines if the program configuration is loadable.
    * @return Is the program loadable?
    */
   public boolean isLoadable() {
      if (!isValid())
         return false;

      switch (this.progType)
      {
         case ASSEMBLY:
         case C:
         case CPP:
         case ELF:
            // Everything except SREC is loaded through both the ELF and the SREC output, so both
            // names must be set.
            return this.elfFileName != null && this.srecFileName != null;

         case SREC:
            return this.srecFileName != null;
            
         default:
            throw new IllegalStateException("Invalid program type.");
      }
   }

   /**
    * Set the program type.
    * @param progType The program type.
    */
   public void setProgramType(ProgramType progType) {
      // The flag is OR-ed, so setting the same type again never clears an earlier change.
      this.changed |= this.progType != progType;
      this.progType = progType;
   }

   /**
    * Get the program type.
    * @return The program type.
    */
   public ProgramType getProgramType() {
      return this.progType;
   }

   /**
    * Set the array of source file paths (ASM, C or C++).
    * @param sourceFiles The source file path array.  Relative paths should
    *                    be relative to the current working directory.
    */
   public void setSourceFiles(String[] sourceFiles) {
      // Differing length or no previous array marks the config changed; the element loop below
      // runs only when the lengths match, so indexing the old array stays in bounds. A null
      // argument throws NullPointerException here.
      this.changed |= this.sourceFiles == null || 
                      this.sourceFiles.length != sourceFiles.length;
      
      if (!this.changed) {
         // The loop stops at the first differing path. A null entry in the new array throws, and
         // once changed is already set the loop is skipped, so the flag only ever rises here.
         for (int i = 0; i < sourceFiles.length && !this.changed; i++)
            this.changed |= !sourceFiles[i].equals(this.sourceFiles[i]);
      }

      this.sourceFiles = sourceFiles;
   }
   
   /**
    * Get the array of source file paths (ASM, C or C++).
    * @return The source file path array.
    */
   public String[] getSourceFiles() {
      return this.sourceFiles;
   }

   /**
    * Set the start symbol (ASM project).
    * @param startSymbol The start symbol.
    */
   public void setStartSymbol(String startSymbol) {
      // A null previous value always counts as a change, even when the new value is also null.
      this.changed |= this.startSymbol == null || 
                      !this.startSymbol.equals(startSymbol);

      this.startSymbol = startSymbol;
   }

   /**
    * Get the start symbol (ASM project).
    * @return The start symbol.
    */
   public String getStartSymbol() {
      return this.startSymbol;
   }

   /**
    * Set the ELF file name.
    * @param elfFileName The ELF file name, or an empty string for no ELF
    *                    file.  Relative paths should be relative to the
    *                    current working directory.
    */
   public void setELFFileName(String elfFileName) {
      // Only ELF and SREC projects count an ELF name change as a change; for source projects the
      // ELF name is set from files found beside the sources, so setting it does not mark the
      // config as edited.
      this.changed |= (this.progType == ProgramType.ELF || 
                       this.progType == ProgramType.SREC) &&
                      (this.elfFileName == null ||
                       !this.elfFileName.equals(elfFileName));

      // An empty string is stored as null, so a later isLoadable sees no ELF file. The argument
      // must not be null, because length() is called on it.
      this.elfFileName = elfFileName.length() > 0 ? elfFileName : null;
   }

   /**
    * Get the ELF file name.
    * @return The ELF file name, or null for no ELF file.
    */
   public String getELFFileName() {
      return this.elfFileName;
   }

   /**
    * Set the SREC file name (SREC project).
    * @param srecFileName The SREC file name, or an empty string for no SREC
    *                     file.  Relative paths should be relative to the
    *                     current working directory.
    */
   public void setSRECFileName(String srecFileName) {
      // Only SREC projects count the SREC name as a user setting; for every other type it is
      // derived and leaves the changed flag alone.
      this.changed |= (this.progType == ProgramType.SREC) && 
                      (this.srecFileName == null ||
                       !this.srecFileName.equals(srecFileName));

      // An empty string becomes null, in the same way as the ELF name.
      this.srecFileName = srecFileName.length() > 0 ? srecFileName : null;
   }

   /**
    * Get the SREC file name (SREC project).
    * @return The SREC file name, or null for no SREC file.
    */
   public String getSRECFileName() {
      return this.srecFileName;
   }
   
   /**
    * Set the compiler flags (C or C++ project).
    * @param compilerFlags The compiler flags.
    */
   public void setCompilerFlags(String compilerFlags) {
      this.changed |= this.compilerFlags == null || 
                      !this.compilerFlags.equals(compilerFlags);

      this.compilerFlags = compilerFlags;
   }

   /**
    * Get the compiler flags (C or C++ project).
    * @return The compiler flags.
    */
   public String getCompilerFlags() {
      return this.compilerFlags;
   }

   /**
    * Set the emulate unimplemented instructions flag.
    * @param emulateUnimplInstructions The emulate unimplemented instructions flag.
    */
   public void setEmulateUnimplInstructions(boolean emulateUnimplInstructions) {
      this.changed |= this.emulateUnimplInstructions != emulateUnimplInstructions;
      this.emulateUnimplInstructions = emulateUnimplInstructions;
   }

   /**
    * Get the emulate unimplemented instructions flag.
    * @return The emulate unimplemented instructions flag.
    */
   public boolean getEmulateUnimplInstructions() {
      return this.emulateUnimplInstructions;
   }
   
   /**
    * Save the program configuration to a DOM document.
    * @param doc The DOM document.
    * @param parent The parent element to append the program element to.
    * @return true if the configuration was saved successfully.  false if it
    *         was not and the changed state will not be cleared.
    */
   public boolean save(Document doc, Element parent) {
      // An invalid config writes nothing to the document and keeps the changed flag set.
      if (isValid())
      {
         final Element elemProg = (Element)parent.appendChild(doc.createElement(PROGRAM_ELEMENT));
         
         final Element elemProgType = (Element)elemProg.appendChild(doc.createElement(PROGRAM_TYPE_ELEMENT));
         elemProgType.appendChild(doc.createTextNode(this.progType.name()));
         
         final Element elemOptions = (Element)elemProg.appendChild(doc.createElement(OPTIONS_ELEMENT));
         switch (this.progType)
         {
            case ASSEMBLY:
            case C:
            case CPP:
               final Element elemSrcFiles = (Element)elemOptions.appendChild(doc.createElement(SOURCE_FILES_ELEMENT));
               if (this.sourceFiles != null)
               {
                  for (int i = 0; i < this.sourceFiles.length; i++)
                  {
                     final Element elemSrcFile = (Element)elemSrcFiles.appendChild(doc.createElement(SOURCE_FILE_ELEMENT));
                     // The filepath attribute marks this text as a file path for whatever reads
                     // the document; the PTF element is marked the same way.
                     elemSrcFile.setAttribute("filepath", "true");
                     elemSrcFile.appendChild(doc.createTextNode(this.sourceFiles[i]));
                  }
               }
               break;
               
            case ELF:
            case SREC:
               final Element elemELFFile = (Element)elemOptions.appendChild(doc.createElement("elf_file"));
               // A null ELF name is written as empty text so the element always has a text node,
               // and load turns empty text back into null.
               elemELFFile.appendChild(doc.createTextNode(this.elfFileName != null ? this.elfFileName : ""));
               break;
         }
         
         // The second switch adds the type-specific options after the file options, so ELF and
         // SREC both get elf_file and SREC also gets srec_file.
         switch (this.progType)
         {
            case ASSEMBLY:
               final Element elemStartSym = (Element)elemOptions.appendChild(doc.createElement(START_SYMBOL_ELEMENT));
               // A null start symbol passes null to createTextNode; load requires a text node, so
               // such a file will not load again.
               elemStartSym.appendChild(doc.createTextNode(this.startSymbol));
               break;
               
            case C:
            case CPP:
               final Element elemCompilerFlags = (Element)elemOptions.appendChild(doc.createElement(COMPILER_FLAGS_ELEMENT));
               elemCompilerFlags.appendChild(doc.createTextNode(this.compilerFlags));
               
               final Element elemEmulate = (Element)elemOptions.appendChild(doc.createElement(EMULATE_UNIMPL_INSTRS_ELEMENT));
               elemEmulate.appendChild(doc.createTextNode(String.valueOf(this.emulateUnimplInstructions)));
               break;
               
            case SREC:
               final Element elemSRECFile = (Element)elemOptions.appendChild(doc.createElement("srec_file"));
               elemSRECFile.appendChild(doc.createTextNode(this.srecFileName != null ? this.srecFileName : ""));
               break;
         }
         
         this.changed = false;
         return true;
      }
      else
         return false;
   }
   
   /**
    * Load the program configuration from a DOM document.
    * @param doc The DOM document.
    * @param parent The parent element to look for the program element under.
    * @throws ConfigurationSerializeException One or more properties could 
    *         not be loaded.
    */
   public void load(Document doc, Element parent) throws ConfigurationSerializeException {
      // Passing -1 skips the count check, so zero program elements can be accepted as "nothing to
      // load". getElementsByTagName searches every depth below parent, not only its direct
      // children.
      final NodeList progNodeList = getElementsByTagName(parent, 
                                                         PROGRAM_ELEMENT, -1);
      if (progNodeList.getLength() == 0)
         return; // No program configuration

      if (progNodeList.getLength() > 1)
         throw new ConfigurationSerializeException(
            "Invalid program configuration. Expected 1 'program' element(s).");
      
      final Element elemProg = (Element)progNodeList.item(0);

      final Element elemProgType = (Element)getElementsByTagName(elemProg,
                                                                 PROGRAM_TYPE_ELEMENT, 1).item(0);
      final String progTypeStr = getElementText(elemProgType);
      try {
         // valueOf is exact and case-sensitive, so the stored text must match a constant name as
         // written by save.
         this.progType = Enum.valueOf(ProgramType.class, progTypeStr);
      }
      catch (IllegalArgumentException e) {
         throw new ConfigurationSerializeException("Invalid program type '" + 
            progTypeStr + "'.");
      }
      
      final Element elemOptions = (Element)getElementsByTagName(elemProg, 
                                                                OPTIONS_ELEMENT, 1).item(0);

      switch (this.progType)
      {
         case ASSEMBLY:
         case C:
         case CPP:
            final Element elemSrcFiles = (Element)getElementsByTagName(elemOptions, 
                                                                       SOURCE_FILES_ELEMENT, 1).item(0);
            final NodeList srcFilesList = getElementsByTagName(elemSrcFiles, 
                                                               SOURCE_FILE_ELEMENT,
                                                               -1);
            this.sourceFiles = new String[srcFilesList.getLength()];
            for (int i = 0; i < this.sourceFiles.length; i++)
            {
               final Element elemSrcFile = (Element)srcFilesList.item(i);
               this.sourceFiles[i] = getElementText(elemSrcFile);
            }
            
            // Output file names come from the first source file, not from the document. For
            // example "dir\\prog.c" gives "dir\\prog.elf" and "dir\\prog.srec", and each is kept
            // only if it exists on disk.
            if (this.sourceFiles.length > 0)
            {
               // Look for corresponding ELF or SREC file to automatically find
               // when first loading
               String fileName = this.sourceFiles[0];
               int lastDot = fileName.lastIndexOf('.');
               int lastSlash = fileName.lastIndexOf('\\');
               // The dot must come after the last backslash, so a dot in a folder name is not
               // taken for an extension; "a.b\\prog" stays "a.b\\prog".
               if (lastDot != -1 && lastDot > lastSlash)
                  fileName = fileName.substring(0, lastDot);

               final String elfFileName = fileName + ".elf";
               // If the file does not exist, the earlier ELF name stays as it was, because nothing
               // clears it here.
               if (new File(elfFileName).exists())
                  this.elfFileName = elfFileName;

               final String srecFileName = fileName + ".srec";
               if (new File(srecFileName).exists())
                  this.srecFileName = srecFileName;
            }
            break;
            
         case ELF:
         case SREC:
            final Element elemELFFile = (Element)getElementsByTagName(elemOptions, 
                                                                      ELF_FILE_ELEMENT, 1).item(0);
            this.elfFileName = elemELFFile.getTextContent();
            // Empty text maps back to null, matching how save wrote a missing name.
            if (this.elfFileName.length() == 0)
               this.elfFileName = null;
            break;
      }
           
      switch (this.progType)
      {
         case ASSEMBLY:
            final Element elemStartSym = (Element)getElementsByTagName(elemOptions,
                                                                       START_SYMBOL_ELEMENT, 1).item(0);
            this.startSymbol = getElementText(elemStartSym);
            break;
            
         case C:
         case CPP:
            final Element elemCompilerFlags = (Element)getElementsByTagName(elemOptions,
                                                                            COMPILER_FLAGS_ELEMENT, 1).item(0);
            this.compilerFlags = elemCompilerFlags.getTextContent();
           
            final Element elemEmulate = (Element)getElementsByTagName(elemOptions,
                                                                      EMULATE_UNIMPL_INSTRS_ELEMENT, 1).item(0);
            // Boolean.valueOf gives false for any text other than "true" (case-insensitive), and
            // never throws.
            this.emulateUnimplInstructions = Boolean.valueOf(getElementText(elemEmulate));
            break;

         case SREC:
            final Element elemSRECFile = (Element)getElementsByTagName(elemOptions, 
                                                                       "srec_file", 1).item(0);
            this.srecFileName = elemSRECFile.getTextContent();
            if (this.srecFileName.length() == 0)
               this.srecFileName = null;
            break;
      }

      // Load clears the flag only after every required element has been read; if an exception is
      // thrown, fields assigned before it stay set.
      this.changed = false;
   }

   /**
    * Call Element.getElementsByTagName and throw a ConfigurationSerializeException
    * if the element count does not match expected.
    * @throws ConfigurationSerializeException The element count does not match
    *         the expected value.
    */
   private NodeList getElementsByTagName(Element parent, String elementName,
                                         int numElements) throws ConfigurationSerializeException {
      NodeList nodeList = parent.getElementsByTagName(elementName);
      // -1 means any count is allowed; any other value must match exactly or the load fails.
      if (numElements != -1 && nodeList.getLength() != numElements)
         throw new ConfigurationSerializeException(
                 "Invalid program configuration. Expected " +  numElements + 
                 " '" + elementName + "' element(s).");
      return nodeList;
   }
   
   /**
    * Get the string for a text element.
    * @param element The text element.
    * @return The corresponding string.
    * @throws ConfigurationSerializeException There was no text element.
    */
   private String getElementText(Element element) throws ConfigurationSerializeException {
      // The first Text child is used, so comments or elements before it are skipped. An element
      // with no text at all, such as an empty one, throws instead of returning "".
      Node curChildNode = element.getFirstChild();
      
      while (curChildNode != null)
      {
         if (curChildNode instanceof Text)
            return curChildNode.getNodeValue();
         
         curChildNode = curChildNode.getNextSibling();
      }
      
      throw new ConfigurationSerializeException("Could not find text value " +
         "in element '" + element.getNodeName() + "'.");
   }
   
   // XML element strings
   public static final String PROGRAM_ELEMENT = "program";
   public static final String PROGRAM_TYPE_ELEMENT = "type";
   public static final String OPTIONS_ELEMENT = "options";
   public static final String SOURCE_FILES_ELEMENT = "source_files";
   public static final String SOURCE_FILE_ELEMENT = "source_file";
   public static final String ELF_FILE_ELEMENT = "elf_file";
   public static final String SREC_FILE_ELEMENT = "srec_file";
   public static final String START_SYMBOL_ELEMENT = "start_symbol";
   public static final String COMPILER_FLAGS_ELEMENT = "compiler_flags";
   public static final String EMULATE_UNIMPL_INSTRS_ELEMENT = "emulate_unimpl_instructions";
}
