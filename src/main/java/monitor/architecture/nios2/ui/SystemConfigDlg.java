/*
 * Edits a Nios II system configuration in a Swing dialog and returns either the edited result or
 * the configuration passed in. The constructor builds the widgets, fills the cable list from a
 * cache shared by all instances, and shows the current configuration by loading its PTF into the
 * lists and selecting its values. Browse reads a new PTF into sysConfig and refills the processor,
 * memory and terminal lists from it. OK checks the fields, copies them into sysConfig and records
 * OK. Callers construct the dialog, call showDialog, then call getSystemConfig; sysConfig and
 * dlgActionTaken carry the state between these steps.
 */
package monitor.architecture.nios2.ui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.config.CachedCableStrings;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.misc.Tree;
import monitor.ui.components.FileChooser;

/**
 * Dialog for editing a Nios II system configuration: system PTF file, JTAG cable, processor, the
 * memory devices of the text and data sections, and the optional terminal device. It edits a copy
 * of the configuration passed in, so the current one stays untouched unless OK is pressed.
 */
public class SystemConfigDlg extends javax.swing.JDialog {
    /**
     * Reset to CANCEL by showDialog and set to OK only after btnOkActionPerformed has filled
     * sysConfig.
     */
    private DlgAction dlgActionTaken;
    /**
     * The configuration given to the constructor, possibly null; getSystemConfig returns it
     * unchanged unless OK was pressed.
     */
    private SystemConfig curSysConfig;
    /**
     * A fresh SystemConfig. Its PTF is set by the constructor or by Browse, and every other field
     * is written only by btnOkActionPerformed.
     */
    private SystemConfig sysConfig;
    /**
     * Kept for the life of the dialog and reused on each Browse click, so its filters are set up
     * again on every click.
     */
    private JFileChooser ptfFileChooser;
    /**
     * The cable list is enumerated once per program run (jtagconfig is slow); the Refresh button
     * enumerates it again.
     */
    private static CachedCableStrings cachedCableStrings;
    
    /**
     * Always item 0 of cbTerminal, so any code treats "selected index > 0" as "a terminal device
     * is chosen".
     */
    private static final String TERMINAL_NONE = "(none)";
    
    /**
     * Outcome reported by showDialog and used by getSystemConfig to choose between the edited and
     * the original configuration.
     */
    public static enum DlgAction { OK, CANCEL }
    
    
    /**
     * The result is reset before showing, so closing the window through the title bar
     * (DISPOSE_ON_CLOSE) reports CANCEL.
     */
    public DlgAction showDialog() {
	dlgActionTaken = DlgAction.CANCEL;
	// For a modal dialog this call blocks until OK, Cancel or the window close disposes it. A
	// non-modal dialog returns at once with CANCEL.
	setVisible(true);
	return dlgActionTaken;
    }
    
    
    /**
     * Returns the edited copy after OK, otherwise the configuration passed in (which may be null).
     */
    public SystemConfig getSystemConfig() {
	// Before showDialog runs, dlgActionTaken is still null, so this returns curSysConfig.
	return (dlgActionTaken == DlgAction.OK) ? sysConfig : curSysConfig;
    }
    
    
    /**
     * arch must be a Nios2, or CachedCableStrings throws ClassCastException. parent must not be
     * null, since its bounds are used for centering.
     */
    public SystemConfigDlg(Frame parent, boolean modal, Architecture arch, SystemConfig curSysConfig) {
        super(parent, modal);
        // Must run first: every combo box, spinner and section panel used below is created here.
        initComponents();
        
        this.curSysConfig = curSysConfig;
        sysConfig = new SystemConfig();
        // Stored in a JFileChooser field, so it must be a JFileChooser subclass. Only the PTF
        // Browse button uses it.
        ptfFileChooser = new FileChooser();
        
        // Only the first dialog of the run creates the cache, so the arch passed to later dialogs
        // is not used for cables.
        if (cachedCableStrings == null)
            cachedCableStrings = new CachedCableStrings(arch);
        // The cable list must be filled before the current cable is selected below, because a
        // non-editable JComboBox ignores setSelectedItem for an item that is not in its list.
        fillCables();
        
        pnlTextSection.setSectionName("Text");
        pnlDataSection.setSectionName("Data");
        
        // Show the current configuration; its PTF was validated when it was set or loaded.
        if (curSysConfig != null && curSysConfig.getSystemPTF() != null) {
            // Putting the current PTF into the new config lets OK pass its PTF check without a
            // fresh Browse.
            sysConfig.setSystemPTF(curSysConfig.getSystemPTF());
            // Fills the lists before the selections below, for the same reason as fillCables: a
            // value missing from the new lists is left unselected, and the first entry stays
            // selected.
            fillFromPTF(curSysConfig.getSystemPTF());
            
            cbCable.setSelectedItem(curSysConfig.getCable());
            cbCPU.setSelectedItem(curSysConfig.getCPUDevice());
            spnCPUJTAGID.setValue(curSysConfig.getCPUDeviceJTAGHubInstanceID());
            pnlTextSection.setMemoryDevice(curSysConfig.getTextMemoryDevice());
            // Offsets are shown as bare hex, for example 4096 becomes "1000", which
            // btnOkActionPerformed parses back with radix 16.
            pnlTextSection.setStartOffset(Long.toHexString(curSysConfig.getTextMemoryStartOffset()));
            pnlDataSection.setMemoryDevice(curSysConfig.getDataMemoryDevice());
            pnlDataSection.setStartOffset(Long.toHexString(curSysConfig.getDataMemoryStartOffset()));
            if (curSysConfig.getTerminalDevice() != null) {
                // Selecting a terminal fires cbTerminalItemStateChanged, which enables the ID
                // spinner before its value is set. Without a terminal the list keeps "(none)" and
                // the spinner stays disabled.
                cbTerminal.setSelectedItem(curSysConfig.getTerminalDevice());
                spnTerminalJTAGID.setValue(curSysConfig.getTerminalDeviceID());
            }
        }
        
        // Sizes the dialog to its content, so the centering below uses the final width and height.
        pack();
        
        // Center the dialog on it's parent.
	Rectangle parentRect = parent.getBounds();
        Rectangle thisRect = this.getBounds();
        // Example: a parent at x 100 and width 800 with a dialog 400 wide gives (800 - 400) / 2 +
        // 100 = 300. A dialog wider than its parent gets a negative offset and sticks out on both
        // sides.
        thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
        thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
        this.setBounds(thisRect);
        // The packed size becomes the minimum, so the user can enlarge the dialog but cannot
        // shrink it below its layout.
        this.setMinimumSize(thisRect.getSize());
    }
    
    
    // This method fills the cable list from the cable cache, keeping the selected cable.
    private void fillCables() {
	// removeAllItems clears the selection, so it is saved first and restored after refilling.
	Object selCable = cbCable.getSelectedItem();
	cbCable.removeAllItems();
	String[] cables = cachedCableStrings.getCableStrings();
	for (int i = 0; i < cables.length; i++)
	    cbCable.addItem(cables[i]);
	// If the saved cable is no longer in the list, setSelectedItem leaves the selection that the
	// combo box made when its first item was added, or none if the list is empty.
	if (selCable != null)
	    cbCable.setSelectedItem(selCable);
    }
    
    
    // This method fills the processor, memory device and terminal lists with the modules of the
    // PTF's system: CPUs are modules of class altera_nios2, terminals modules of class
    // altera_avalon_jtag_uart, and memory devices are the slaves marked Is_Memory_Device, named
    // "module/slave".
    private void fillFromPTF(PTFFile ptf) {
	List<String> cpus = new ArrayList<String>();
	List<String> terminals = new ArrayList<String>();
	List<String> memoryDevices = new ArrayList<String>();
	
	// Every search starts from the system node. Only its direct MODULE children are examined, and
	// below them only SLAVE and SYSTEM_BUILDER_INFO children.
	PTFFile.NodeInfo sysNodeInfo = ptf.getSystemNode().value;
	for (Tree.Node<PTFFile.NodeInfo> moduleNode : sysNodeInfo.getChildNodesOfType("MODULE")) {
	    PTFFile.NodeInfo moduleNodeInfo = moduleNode.value;
	    String moduleClass = moduleNodeInfo.getPropertyValue("class");
	    // The class property must match exactly. A module of any other class, or with no class
	    // property, is neither a processor nor a terminal.
	    if ("altera_nios2".equals(moduleClass))
		cpus.add(moduleNodeInfo.getName());
	    else if ("altera_avalon_jtag_uart".equals(moduleClass))
		terminals.add(moduleNodeInfo.getName());
	    
	    // The slave scan runs for every module, whatever its class, so a CPU or UART module that
	    // has memory slaves also supplies memory devices.
	    for (Tree.Node<PTFFile.NodeInfo> slaveNode : moduleNodeInfo.getChildNodesOfType("SLAVE")) {
		for (Tree.Node<PTFFile.NodeInfo> infoNode : slaveNode.value.getChildNodesOfType("SYSTEM_BUILDER_INFO")) {
		    // The flag must be the exact string "1". A module "sdram" with a flagged slave "s1"
		    // yields "sdram/s1".
		    if ("1".equals(infoNode.value.getPropertyValue("Is_Memory_Device")))
			memoryDevices.add(moduleNodeInfo.getName() + "/" + slaveNode.value.getName());
		}
	    }
	}
	// The PTF tree keeps no order, so the lists are sorted by name.
	Collections.sort(cpus);
	// Sorting happens before the combo boxes are filled, so each list appears in name order.
	Collections.sort(terminals);
	Collections.sort(memoryDevices);
	
	// Drops the previous PTF's processors. A selection that was made before Browse is lost here.
	cbCPU.removeAllItems();
	for (String cpu : cpus)
	    cbCPU.addItem(cpu);
	
	cbTerminal.removeAllItems();
	// Added before the PTF's terminals to keep the "(none)" entry at index 0.
	cbTerminal.addItem(TERMINAL_NONE);
	for (String terminal : terminals)
	    cbTerminal.addItem(terminal);
	
	pnlTextSection.clearMemoryDevices();
	// The text and data panels receive the same device list, so both sections can use the same
	// device.
	pnlTextSection.setMemoryDevices(memoryDevices);
	pnlDataSection.clearMemoryDevices();
	pnlDataSection.setMemoryDevices(memoryDevices);
	
	// Shows the name held by the PTF object. For Browse this is the canonical path.
	txtPTFFile.setText(ptf.getFileName());
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlSystem = new javax.swing.JPanel();
        lblPTFFile = new javax.swing.JLabel();
        txtPTFFile = new javax.swing.JTextField();
        btnPTFBrowse = new javax.swing.JButton();
        lblCable = new javax.swing.JLabel();
        cbCable = new javax.swing.JComboBox();
        btnRefreshCables = new javax.swing.JButton();
        pnlProcessor = new javax.swing.JPanel();
        lblCPU = new javax.swing.JLabel();
        cbCPU = new javax.swing.JComboBox();
        lblCPUJTAGID = new javax.swing.JLabel();
        spnCPUJTAGID = new javax.swing.JSpinner();
        pnlTextSection = new SectionConfigPnl();
        pnlDataSection = new SectionConfigPnl();
        pnlTerminal = new javax.swing.JPanel();
        lblTerminal = new javax.swing.JLabel();
        cbTerminal = new javax.swing.JComboBox();
        lblTerminalJTAGID = new javax.swing.JLabel();
        spnTerminalJTAGID = new javax.swing.JSpinner();
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();

        // Closing through the title bar only disposes the dialog. Neither OK nor Cancel runs, so
        // showDialog returns the CANCEL it set beforehand.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Nios II System Configuration");

        pnlSystem.setBorder(javax.swing.BorderFactory.createTitledBorder("System"));

        lblPTFFile.setText("System PTF file:");

        // The PTF is read as soon as it is chosen, so the name is only set through Browse.
        txtPTFFile.setEditable(false);

        btnPTFBrowse.setMnemonic('B');
        btnPTFBrowse.setText("Browse...");
        btnPTFBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPTFBrowseActionPerformed(evt);
            }
        });

        lblCable.setText("JTAG cable:");

        btnRefreshCables.setMnemonic('R');
        btnRefreshCables.setText("Refresh");
        btnRefreshCables.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshCablesActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlSystemLayout = new org.jdesktop.layout.GroupLayout(pnlSystem);
        pnlSystem.setLayout(pnlSystemLayout);
        pnlSystemLayout.setHorizontalGroup(
            pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSystemLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(lblPTFFile)
                    .add(lblCable))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(txtPTFFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                    .add(cbCable, 0, 273, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(btnPTFBrowse, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                    .add(btnRefreshCables, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlSystemLayout.setVerticalGroup(
            pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSystemLayout.createSequentialGroup()
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblPTFFile)
                    .add(txtPTFFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnPTFBrowse))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblCable)
                    .add(cbCable, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnRefreshCables))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlProcessor.setBorder(javax.swing.BorderFactory.createTitledBorder("Processor"));

        lblCPU.setText("Processor:");

        lblCPUJTAGID.setText("JTAG hub instance ID:");

        // Starts at 0 with minimum 0, no maximum and step 1. The spinner holds Integer values,
        // which btnOkActionPerformed casts back to Integer.
        spnCPUJTAGID.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));

        org.jdesktop.layout.GroupLayout pnlProcessorLayout = new org.jdesktop.layout.GroupLayout(pnlProcessor);
        pnlProcessor.setLayout(pnlProcessorLayout);
        pnlProcessorLayout.setHorizontalGroup(
            pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlProcessorLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(lblCPU)
                    .add(lblCPUJTAGID))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(cbCPU, 0, 146, Short.MAX_VALUE)
                    .add(spnCPUJTAGID, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlProcessorLayout.setVerticalGroup(
            pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlProcessorLayout.createSequentialGroup()
                .add(pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblCPU)
                    .add(cbCPU, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblCPUJTAGID)
                    .add(spnCPUJTAGID, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlTerminal.setBorder(javax.swing.BorderFactory.createTitledBorder("Terminal"));

        lblTerminal.setText("JTAG UART:");

        // Before any PTF is loaded the terminal list holds only "(none)", so the index-0 rule
        // holds from the start.
        cbTerminal.setModel(new javax.swing.DefaultComboBoxModel(new String[] { TERMINAL_NONE }));
        cbTerminal.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cbTerminalItemStateChanged(evt);
            }
        });

        lblTerminalJTAGID.setText("JTAG hub instance ID:");

        spnTerminalJTAGID.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        // Disabled by default because "(none)" is the initial selection.
        // cbTerminalItemStateChanged turns the spinner on and off from then on.
        spnTerminalJTAGID.setEnabled(false);

        org.jdesktop.layout.GroupLayout pnlTerminalLayout = new org.jdesktop.layout.GroupLayout(pnlTerminal);
        pnlTerminal.setLayout(pnlTerminalLayout);
        pnlTerminalLayout.setHorizontalGroup(
            pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlTerminalLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(lblTerminal)
                    .add(lblTerminalJTAGID))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(cbTerminal, 0, 146, Short.MAX_VALUE)
                    .add(spnTerminalJTAGID, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlTerminalLayout.setVerticalGroup(
            pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlTerminalLayout.createSequentialGroup()
                .add(pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblTerminal)
                    .add(cbTerminal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblTerminalJTAGID)
                    .add(spnTerminalJTAGID, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlSystem, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlProcessor, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlTextSection, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlDataSection, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlTerminal, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(btnOk)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSystem, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlProcessor, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlTextSection, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlDataSection, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlTerminal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap())
        );

        // Gives the generated layout its preferred size. The constructor packs again after filling
        // the lists, because the new contents can change the widths.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnPTFBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPTFBrowseActionPerformed
        // A new filter is made on each click. The chooser keeps only the filters set up below.
        FileFilter fileFilter = new FileExtensionFilter("PTF files (*.ptf)", "ptf");
        ptfFileChooser.setDialogTitle("Select system PTF file");
        ptfFileChooser.setApproveButtonText("Select");
	// Turning accept-all off first makes resetChoosableFileFilters leave the list empty. The PTF
	// filter is then added first, and accept-all is appended after it by the next call but one.
	ptfFileChooser.setAcceptAllFileFilterUsed(false);
	ptfFileChooser.resetChoosableFileFilters();
        ptfFileChooser.addChoosableFileFilter(fileFilter);
	ptfFileChooser.setAcceptAllFileFilterUsed(true);
        // Makes the PTF filter the active one, even though "all files" stays selectable.
        ptfFileChooser.setFileFilter(fileFilter);
	ptfFileChooser.setMultiSelectionEnabled(false);
	
	// Only APPROVE_OPTION does anything. Cancelling the chooser, or an error inside it, leaves the
	// dialog unchanged.
	switch(ptfFileChooser.showOpenDialog(this)) {
	case JFileChooser.APPROVE_OPTION:
	    File ptfFile = ptfFileChooser.getSelectedFile();
	    PTFFile oldPTF = sysConfig.getSystemPTF();
	    
	    try {
		// The canonical path resolves relative parts and links. Getting it can throw IOException,
		// which the catch below handles.
		PTFFile ptf = new PTFFile(ptfFile.getCanonicalPath());
		// The PTF is set before the lists are refilled. If setSystemPTF throws, fillFromPTF is
		// skipped and the lists keep the previous PTF's entries.
		sysConfig.setSystemPTF(ptf);
		fillFromPTF(ptf);
	    } catch (Exception e) {
		// IOException, PTFFile.ParseException, or IllegalArgumentException from setSystemPTF.
		// A rejected PTF leaves the copy without one, so the previous PTF is set back.
		if (oldPTF != null)
		    sysConfig.setSystemPTF(oldPTF);
		// The message shows the absolute path of the chosen file and the exception text, for
		// example a parse error from PTFFile.
		JOptionPane.showMessageDialog(this, "Cannot use \"" + ptfFile.getAbsolutePath() + "\" as system PTF file. ("
			+ e.getMessage() + ")", "Nios II System Configuration", JOptionPane.ERROR_MESSAGE);
	    }
	    
	    break;
	}
    }//GEN-LAST:event_btnPTFBrowseActionPerformed

    private void btnRefreshCablesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshCablesActionPerformed
	// Clearing first makes the next getCableStrings call enumerate the cables again. fillCables
	// then keeps the selected cable if it is still present.
	cachedCableStrings.clearCache();
	fillCables();
    }//GEN-LAST:event_btnRefreshCablesActionPerformed

    private void cbTerminalItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_cbTerminalItemStateChanged
	// The instance ID only means something when a terminal device is chosen.
	spnTerminalJTAGID.setEnabled(cbTerminal.getSelectedIndex() > 0);
    }//GEN-LAST:event_cbTerminalItemStateChanged

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
	// Every required field is checked before the copy is changed; a missing one keeps the dialog
	// open, and dlgActionTaken stays CANCEL.
	String error = null;
	// Both offsets are given initial values because they are assigned only inside the try. Java's
	// definite-assignment rule would otherwise reject their use below.
	long textStartOffset = 0, dataStartOffset = 0;
	// The checks run in the order the fields appear on screen. Only the first failing check is
	// reported.
	if (sysConfig.getSystemPTF() == null)
	    error = "Select a system PTF file.";
	else if (cbCable.getSelectedItem() == null)
	    error = "Select a JTAG cable.";
	else if (cbCPU.getSelectedItem() == null)
	    error = "Select a processor.";
	else if (pnlTextSection.getMemoryDevice() == null || pnlDataSection.getMemoryDevice() == null)
	    error = "Select the memory devices of the text and data sections.";
	else {
	    try {
		// The text must be bare hex digits: "1000" gives 4096, while "0x1000", an empty string or
		// null throws NumberFormatException. A leading minus sign is accepted.
		textStartOffset = Long.parseLong(pnlTextSection.getStartOffset(), 16);
		dataStartOffset = Long.parseLong(pnlDataSection.getStartOffset(), 16);
	    } catch (NumberFormatException e) {
		// Shared by both parses, so a bad text offset skips the data offset and reports both
		// sections together.
		error = "Specify the start offsets of the text and data sections.";
	    }
	}
	if (error != null) {
	    JOptionPane.showMessageDialog(this, error, "Nios II System Configuration", JOptionPane.ERROR_MESSAGE);
	    return;
	}
	
	// All required selections were checked for null above, so these toString calls cannot fail on
	// a missing item.
	sysConfig.setCable(cbCable.getSelectedItem().toString());
	sysConfig.setCPUDevice(cbCPU.getSelectedItem().toString());
	// The value is an Integer because the spinner model was built with Integer values.
	sysConfig.setCPUDeviceJTAGHubInstanceID(((Integer)spnCPUJTAGID.getValue()).intValue());
	sysConfig.setTextMemoryDevice(pnlTextSection.getMemoryDevice().toString());
	sysConfig.setTextMemoryStartOffset(textStartOffset);
	sysConfig.setDataMemoryDevice(pnlDataSection.getMemoryDevice().toString());
	sysConfig.setDataMemoryStartOffset(dataStartOffset);
	// No terminal is stored as a null device with ID -1, as SystemConfig.load reads it.
	if (cbTerminal.getSelectedIndex() > 0) {
	    sysConfig.setTerminalDevice(cbTerminal.getSelectedItem().toString());
	    sysConfig.setTerminalDeviceID(((Integer)spnTerminalJTAGID.getValue()).intValue());
	} else {
	    sysConfig.setTerminalDevice(null);
	    sysConfig.setTerminalDeviceID(-1);
	}
	
	// Set before dispose, so the blocked showDialog call sees OK once it resumes.
	dlgActionTaken = DlgAction.OK;
	dispose();
    }//GEN-LAST:event_btnOkActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
	// Set explicitly so Cancel reports CANCEL even if OK was reached earlier in the same dialog.
	dlgActionTaken = DlgAction.CANCEL;
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnOk;
    javax.swing.JButton btnPTFBrowse;
    javax.swing.JButton btnRefreshCables;
    javax.swing.JComboBox cbCPU;
    javax.swing.JComboBox cbCable;
    javax.swing.JComboBox cbTerminal;
    javax.swing.JLabel lblCPU;
    javax.swing.JLabel lblCPUJTAGID;
    javax.swing.JLabel lblCable;
    javax.swing.JLabel lblPTFFile;
    javax.swing.JLabel lblTerminal;
    javax.swing.JLabel lblTerminalJTAGID;
    /**
     * Data section panel: holds the chosen memory device and the hex start offset of the data
     * section.
     */
    SectionConfigPnl pnlDataSection;
    javax.swing.JPanel pnlProcessor;
    javax.swing.JPanel pnlSystem;
    /**
     * Text section panel: holds the chosen memory device and the hex start offset of the text
     * section.
     */
    SectionConfigPnl pnlTextSection;
    javax.swing.JPanel pnlTerminal;
    javax.swing.JTextField txtPTFFile;
    javax.swing.JSpinner spnCPUJTAGID;
    javax.swing.JSpinner spnTerminalJTAGID;
    // End of variables declaration//GEN-END:variables
    
}
