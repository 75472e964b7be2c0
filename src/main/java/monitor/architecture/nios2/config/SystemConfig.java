package monitor.architecture.nios2.config;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * System configuration class for Nios II architecture project.
 */
public class SystemConfig {

   private PTFFile sysPTF;  // System PTF file.
   private String cable;    // JTAG cable.
   private String cpuDevice;  // CPU device.
   private int cpuDeviceJTAGHubInstanceID;  // CPU device JTAG hub instance ID.
   private String textMemoryDevice;    // Text ELF section's memory device.
   private long textMemoryStartOffset; // Text ELF section's memory start offset.
   private String dataMemoryDevice;    // Data ELF section's memory device.
   private long dataMemoryStartOffset; // Data ELF section's memory start offset.
   private String terminalDevice;   // Terminal device.
   private int terminalDeviceID;    // Terminal device ID.
   private boolean changed;         // Has configuration been changed since last load/save?

   /**
    * Create a new default SystemConfig instance.
    */
   public SystemConfig() {
      changed = false;
   }
   
   /**
    * Has configuration been changed since last load or save?
    * @return The changed flag.
    */
   public boolean hasChanged() {
      return changed;
   }

   /**
    * Set the target system PTF file.
    * @param sysPTF The system PTF file to use with this configuration.
    */
   public void setSystemPTF(PTFFile sysPTF) {
      // The flag is set and the old PTF dropped before validation, so a rejected PTF still leaves
      // the config changed and with no PTF.
      this.changed = true;
      this.sysPTF = null;

      // Sys PTF file must contain exactly 1 system node.
      if (!isValidSystemPTF(sysPTF))
         throw new IllegalArgumentException("Specified PTF file is not a valid Nios II system PTF.");
      
      this.sysPTF = sysPTF;
   }
   
   /**
    * Get the target system PTF file.
    * @return The system PTF file associated with this configuration.
    */
   public PTFFile getSystemPTF() {
      return this.sysPTF;
   }
 
   /**
    * Set the JTAG cable.
    * @param cable The name of the cable to use.
    */
   public void setCable(String cable) {
      // A null previous value always counts as a change, even when the new value is also null; the
      // other string setters follow this same rule.
      this.changed |= this.cable == null || !this.cable.equals(cable);
      this.cable = cable;
   }
   
   /**
    * Get the JTAG cable.
    * @return The name of the cable.
    */
   public String getCable() {
      return this.cable;
   }
   
   /**
    * Set the CPU device.
    * @param cpuDevice The name of the CPU device.
    */
   public void setCPUDevice(String cpuDevice) {
      this.changed |= this.cpuDevice == null || !this.cpuDevice.equals(cpuDevice);
      this.cpuDevice = cpuDevice;
   }
   
   /**
    * Get the CPU device.
    * @return The name of the CPU device.
    */
   public String getCPUDevice() {
      return this.cpuDevice;
   }
   
   /**
    * Set the CPU device JTAG hub instance ID.
    * @param cpuDeviceJTAGHubInstanceID The CPU device JTAG hub instance ID.
    */
   public void setCPUDeviceJTAGHubInstanceID(int cpuDeviceJTAGHubInstanceID) {
      this.changed |= this.cpuDeviceJTAGHubInstanceID != cpuDeviceJTAGHubInstanceID;
      this.cpuDeviceJTAGHubInstanceID = cpuDeviceJTAGHubInstanceID;
   }
   
   /**
    * Get the CPU device JTAG hub instance ID.
    * @return The CPU device JTAG hub instance ID.
    */
   public int getCPUDeviceJTAGHubInstanceID() {
      return this.cpuDeviceJTAGHubInstanceID;
   }

   /**
    * Set text ELF section's memory device.
    * @param textMemoryDevice The text ELF section's memory device.
    */
   public void setTextMemoryDevice(String textMemoryDevice) {
      this.changed |= this.textMemoryDevice == null || 
                      !this.textMemoryDevice.equals(textMemoryDevice);

      this.textMemoryDevice = textMemoryDevice;
   }
   
   /**
    * Get text ELF section's memory device.
    * @return The text ELF section's memory device.
    */
   public String getTextMemoryDevice() {
      return this.textMemoryDevice;
   }

   /**
    * Set text ELF section's memory start offset.
    * @param textMemoryStartOffset The text ELF section's memory start offset.
    */
   public void setTextMemoryStartOffset(long textMemoryStartOffset) {
      this.changed |= this.textMemoryStartOffset != textMemoryStartOffset;
      this.textMemoryStartOffset = textMemoryStartOffset;
   }
   
   /**
    * Get text ELF section's memory start offset.
    * @return The text ELF section's memory start offset.
    */
   public long getTextMemoryStartOffset() {
      return this.textMemoryStartOffset;
   }

   /**
    * Set data ELF section's memory device.
    * @param dataMemoryDevice The data ELF section's memory device.
    */
   public void setDataMemoryDevice(String dataMemoryDevice) {
      this.changed |= this.dataMemoryDevice == null || 
                      !this.dataMemoryDevice.equals(dataMemoryDevice);

      this.dataMemoryDevice = dataMemoryDevice;
   }
   
   /**
    * Get data ELF section's memory device.
    * @return The data ELF section's memory device.
    */
   public String getDataMemoryDevice() {
      return this.dataMemoryDevice;
   }

   /**
    * Set data ELF section's memory start offset.
    * @param dataMemoryStartOffset The data ELF section's memory start offset.
    */
   public void setDataMemoryStartOffset(long dataMemoryStartOffset) {
      this.changed |= this.dataMemoryStartOffset != dataMemoryStartOffset;
      this.dataMemoryStartOffset = dataMemoryStartOffset;
   }
   
   /**
    * Get data ELF section's memory start offset.
    * @return The data ELF section's memory start offset.
    */
   public long getDataMemoryStartOffset() {
      return this.dataMemoryStartOffset;
   }

   /**
    * Set the terminal device.
    * @param terminalDevice The name of the terminal device.
    */
   public void setTerminalDevice(String terminalDevice) {
      this.changed |= this.terminalDevice == null || 
                      !this.terminalDevice.equals(terminalDevice);
      
      this.terminalDevice = terminalDevice;
   }
   
   /**
    * Get the terminal device.
    * @return The name of the terminal device.
    */
   public String getTerminalDevice() {
      return this.terminalDevice;
   }
   
   /**
    * Set the terminal device ID.
    * @param terminalDeviceID The terminal device ID.
    */
   public void setTerminalDeviceID(int terminalDeviceID) {
      this.changed |= this.terminalDeviceID != terminalDeviceID;
      this.terminalDeviceID = terminalDeviceID;
   }
   
   /**
    * Get the terminal device ID.
    * @return The terminal device ID.
    */
   public int getTerminalDeviceID() {
      return this.terminalDeviceID;
   }

   /**
    * Determines if the system configuration is valid.
    * @return Is the configuration valid?
    */
   public boolean isValid() {
      // JTAG Hub instance IDs default to 0 and are not checked here.
      return this.sysPTF != null && this.cable != null && this.cpuDevice != null &&
             this.textMemoryDevice != null && this.dataMemoryDevice != null;
         // Terminal device is optional and excluded for validation purposes.
   }

   /**
    * Save the system configuration to a DOM document.
    * @param doc The DOM document.
    * @param parent The parent element to append the system element to.
    * @return true if the configuration was saved successfully.  false if it
    *         was not and the changed state will not be cleared.
    */
   public boolean save(Document doc, Element parent) {
      if (isValid())
      {
         final Element elemSystem = (Element)parent.appendChild(doc.createElement(SYSTEM_ELEMENT));
         
         final Element elemSysPTF = (Element)elemSystem.appendChild(doc.createElement(SYSTEM_PTF_ELEMENT));
         elemSysPTF.setAttribute("filepath", "true");
         // Only the PTF file name is stored; load rebuilds the PTFFile by reading that file again.
         elemSysPTF.appendChild(doc.createTextNode(this.sysPTF.getFileName()));
         
         final Element elemCable = (Element)elemSystem.appendChild(doc.createElement(CABLE_ELEMENT));
         elemCable.appendChild(doc.createTextNode(this.cable));
         
         final Element elemCPU = (Element)elemSystem.appendChild(doc.createElement(CPU_ELEMENT));
         elemCPU.setAttribute(JTAG_ID_ATTRIBUTE, String.valueOf(this.cpuDeviceJTAGHubInstanceID));
         elemCPU.appendChild(doc.createTextNode(this.cpuDevice));
         
         // Text is written before data, but load matches sections by their name attribute, so the
         // order in the file does not matter.
         saveELFSection(doc, elemSystem, "text", this.textMemoryDevice, this.textMemoryStartOffset);
         saveELFSection(doc, elemSystem, "data", this.dataMemoryDevice, this.dataMemoryStartOffset);
         
         final Element elemTerminal = (Element)elemSystem.appendChild(doc.createElement(TERMINAL_ELEMENT));
         elemTerminal.setAttribute(JTAG_ID_ATTRIBUTE, String.valueOf(this.terminalDeviceID));
         // A missing terminal is written as empty text, and load then finds no text node and
         // treats it as having no terminal.
         elemTerminal.appendChild(doc.createTextNode(this.terminalDevice != null ? this.terminalDevice : ""));
         
         changed = false;
         return true;
      }
      else
         return false;
   }
   
   /**
    * Load the system configuration from a DOM document.
    * @param doc The DOM document.
    * @param parent The parent element to look for the system element under.
    * @throws ConfigurationSerializeException One or more properties could 
    *         not be loaded.
    */
   public void load(Document doc, Element parent) throws ConfigurationSerializeException {
      // Unlike the program element, exactly one system element is required, so a document without
      // one fails to load.
      final Element elemSystem = (Element)getElementsByTagName(parent, 
                                                               SYSTEM_ELEMENT, 1).item(0);

      // System PTF
      final Element elemSysPTF = (Element)getElementsByTagName(elemSystem,
                                                             SYSTEM_PTF_ELEMENT, 1).item(0);
      final String ptfFileName = getElementText(elemSysPTF);
      try {
         sysPTF = new PTFFile(ptfFileName);
      }
      catch (Exception e) {
         throw new ConfigurationSerializeException("Error loading PTF file '" + 
            ptfFileName + "' associated with configuration. (" + e + ")");
      }
      
      final Element elemCable = (Element)getElementsByTagName(elemSystem,
                                                             CABLE_ELEMENT, 1).item(0);
      this.cable = getElementText(elemCable);
      
      // CPU device
      final Element elemCPU = (Element)getElementsByTagName(elemSystem,
                                                            CPU_ELEMENT, 1).item(0);
      try {
         // If the processor has no text, the device is cleared and the ID reset to 0. If only the
         // attribute is missing or not a number, the device name is kept and the ID becomes 0.
         this.cpuDevice = getElementText(elemCPU);
         this.cpuDeviceJTAGHubInstanceID = Integer.parseInt(elemCPU.getAttribute(JTAG_ID_ATTRIBUTE));
      }
      catch (ConfigurationSerializeException e) {
         this.cpuDevice = null;
         this.cpuDeviceJTAGHubInstanceID = 0;
      }
      catch (NumberFormatException e) {
         this.cpuDeviceJTAGHubInstanceID = 0;
      }
      
      // Terminal device
      final Element elemTerminal = (Element)getElementsByTagName(elemSystem,
                                                                 TERMINAL_ELEMENT, 1).item(0);
      try {
         this.terminalDevice = getElementText(elemTerminal);
         this.terminalDeviceID = Integer.parseInt(elemTerminal.getAttribute(JTAG_ID_ATTRIBUTE));
      }
      catch (ConfigurationSerializeException e) {
         // No terminal device configured.
         this.terminalDevice = null;
         // No terminal text gives ID -1. A bad ID attribute on a named terminal gives 0, because
         // those two failures are handled differently.
         this.terminalDeviceID = -1;
      }
      catch (NumberFormatException e) {
         this.terminalDeviceID = 0;
      }

      // ELF sections
      final NodeList elfSectionList = getElementsByTagName(elemSystem,
                                                           ELF_SECTION_ELEMENT, 2); // Only expect text and data sections.
      for (int i = 0; i < elfSectionList.getLength(); i++ )
      {
         final Element elemSection = (Element)elfSectionList.item(i);
         
         final Element elemMemDevice = (Element)getElementsByTagName(elemSection, 
                                                                     ELF_SECTION_MEM_DEVICE_ELEMENT, 1).item(0);
         final String memDevice = getElementText(elemMemDevice);

         final Element elemMemStartOffset = (Element)getElementsByTagName(elemSection,
                                                                          ELF_SECTION_MEM_START_OFFSET_ELEMENT, 1).item(0);
         final String memStartOffsetStr = getElementText(elemMemStartOffset);
         final long memStartOffset;
         try {
            // Offsets are stored in decimal form as written by String.valueOf, so hex text fails
            // here.
            memStartOffset = Long.parseLong(memStartOffsetStr);
         }
         catch (NumberFormatException e) {
            throw new ConfigurationSerializeException("ELF section memory start offset '" + 
               memStartOffsetStr + "' cannot be parsed.");
         }
         
         final String sectionName = elemSection.getAttribute("name");
         if (sectionName.equals("text"))
         {  
            this.textMemoryDevice = memDevice;
            this.textMemoryStartOffset = memStartOffset;
         }
         else if (sectionName.equals("data"))
         {  
            this.dataMemoryDevice = memDevice;
            this.dataMemoryStartOffset = memStartOffset;
         }
         else
         {
            throw new ConfigurationSerializeException("Unrecognized ELF " +
               "section name '" + sectionName + "'.");
         }
      }
      
      // The flag is cleared only once the whole system element has loaded.
      changed = false;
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
      if (numElements != -1 && nodeList.getLength() != numElements)
         throw new ConfigurationSerializeException(
                 "Invalid system configuration. Expected " +  numElements + 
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
   
   /**
    * Save an ELF section element.
    */
   private void saveELFSection(Document doc, Node parent, String sectionName, 
                               String memDevice, long memStartOffset) {
      final Element elemSection = (Element)parent.appendChild(doc.createElement(ELF_SECTION_ELEMENT));
      elemSection.setAttribute("name", sectionName);
         
      final Element elemMemDevice = (Element)elemSection.appendChild(doc.createElement(ELF_SECTION_MEM_DEVICE_ELEMENT));
      elemMemDevice.appendChild(doc.createTextNode(memDevice));   
         
      final Element elemMemStartOffset = (Element)elemSection.appendChild(doc.createElement(ELF_SECTION_MEM_START_OFFSET_ELEMENT));
      elemMemStartOffset.appendChild(doc.createTextNode(String.valueOf(memStartOffset)));
   }

   /**
    * Determines if a system PTF is valid.  This means the PTF root contains
    * exactly one SYSTEM node.
    * @param sysPTF The PTF to validate.
    * @return true if the PTF is a valid system PTF.  false if it is not.
    */
   private static boolean isValidSystemPTF(PTFFile sysPTF) {
      PTFFile.NodeInfo sysPTFRootNodeInfo = sysPTF.getTree().getRootNode().value;
      // The root must hold exactly one SYSTEM child; zero or several make the PTF unusable as a
      // system file.
      return sysPTFRootNodeInfo.getChildNodesOfType("SYSTEM").size() == 1;
   }
   
   // XML element strings
   public static final String SYSTEM_ELEMENT = "system";
   public static final String SYSTEM_PTF_ELEMENT = "system_ptf";
   public static final String CABLE_ELEMENT = "cable";
   public static final String CPU_ELEMENT = "processor";
   public static final String ELF_SECTION_ELEMENT = "elf_section";
   public static final String ELF_SECTION_MEM_DEVICE_ELEMENT = "memory_device";
   public static final String ELF_SECTION_MEM_START_OFFSET_ELEMENT = "memory_start_offset";
   public static final String TERMINAL_ELEMENT = "terminal";

   // XML element attribute strings
   public static final String JTAG_ID_ATTRIBUTE = "JTAGHubInstanceID";
}
