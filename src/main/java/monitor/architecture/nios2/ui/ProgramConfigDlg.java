/*
 * A Swing dialog that lets the user describe a Nios II program in one of three ways: as assembly
 * or C sources, as a ready ELF file, or as an SREC file with an optional ELF file. It hands the
 * result back as a ProgramConfig. The constructor builds the widgets, centers the dialog and fills
 * the fields from an existing configuration. The caller then calls showDialog, which returns OK or
 * CANCEL as set by the button handlers. Changing the program type swaps which file and option
 * panels are visible. Each swap is wrapped in preHeightChange and postHeightChange, so the height
 * follows pack() while the width the user chose is kept. On OK the fields are checked and copied
 * into the configuration, and ELF and SREC names are guessed from the first source file or the ELF
 * path.
 */
package monitor.architecture.nios2.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import monitor.FileExtFilter;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.ui.components.FileChooser;

/**
 * The dialog registers itself as its own component listener so it can clamp the height on every
 * resize. The listener is detached and re-attached around the size changes the dialog makes
 * itself.
 */
public class ProgramConfigDlg extends javax.swing.JDialog implements ComponentListener {
    /**
     * Result reported by showDialog. It is reset to CANCEL on each call and set to OK only at the
     * end of the OK handler, after its checks pass, so closing the window through its frame also
     * reads as CANCEL.
     */
    private DlgAction dlgActionTaken;
    /**
     * The configuration being edited. When the caller passed one in, this is that same object, and
     * OK writes into it in place. Otherwise it stays null until OK creates a new one, so after
     * CANCEL getProgramConfig can return null.
     */
    private ProgramConfig progConfig;
    /**
     * Supplies the system PTF file whose folder is searched for generated C sources when the C
     * type is chosen.
     */
    private SystemConfig curSysConfig;
    private Nios2 nios2;
    /**
     * Holds the source file path strings in display order. The OK handler uses the first entry to
     * guess the ELF and SREC names.
     */
    private DefaultListModel sourceFileListModel;
    /**
     * One chooser is shared by the SREC, ELF and source-file buttons, so each handler sets the
     * title, filters and multi-selection again before showing it.
     */
    private JFileChooser sourceFileChooser;
    /**
     * Positions in the program type combo box, whose model lists Assembly, C, ELF and SREC in that
     * order. These constants must stay in step with the string array given to the combo model.
     */
    private static final int PROG_TYPE_INDEX_ASSEMBLY = 0;
    private static final int PROG_TYPE_INDEX_C = 1;
    /**
     * Because -1 matches no list entry, selecting it clears the combo selection. An empty
     * selection, for which getSelectedIndex returns -1, is read back as C++ by the type-change and
     * OK handlers.
     */
    private static final int PROG_TYPE_INDEX_CPP = -1;						// C++ is not offered in the program type list.
    private static final int PROG_TYPE_INDEX_ELF = 2;
    private static final int PROG_TYPE_INDEX_SREC = 3;
    
    /**
     * How the dialog was closed, as returned by showDialog.
     */
    public static enum DlgAction { OK, CANCEL }
    
    
    /**
     * setVisible blocks until dispose only when the dialog is modal, so only then does the
     * returned value reflect the button pressed. The value is reset first, so a close without a
     * button yields CANCEL.
     */
    public DlgAction showDialog() {
	dlgActionTaken = DlgAction.CANCEL;
	setVisible(true);
	return dlgActionTaken;
    }
    
    
    /**
     * Returns the edited or newly created configuration. Read it after showDialog returns OK.
     */
    public ProgramConfig getProgramConfig() {
	return progConfig;
    }
    
    
    /**
     * Builds the widgets, then sizes and fills them. arch must be a Nios2 or the cast throws
     * ClassCastException. parent must be non-null, because its bounds are used for centering.
     */
    public ProgramConfigDlg(Frame parent, boolean modal, Architecture arch, ProgramConfig curProgConfig, SystemConfig sysConfig) {
        super(parent, modal);
        initComponents();
        
        nios2 = (Nios2)arch;
        curSysConfig = sysConfig;
        
        // Center the dialog on it's parent.
	Rectangle parentRect = parent.getBounds();
        Rectangle thisRect = this.getBounds();
        // Centering example: a parent at x=100 with width 800 and a dialog of width 400 gives x =
        // (800-400)/2 + 100 = 300. The same is done vertically.
        thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
        thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
        this.setBounds(thisRect);
        
        // Set the minimum size to the initial size (which is adjusted automatically by the pack() call in initComponents()).
        this.setMinimumSize(thisRect.getSize());
        // The listener is registered only after the minimum size is set, so componentResized
        // clamps against the packed size from the start.
        this.addComponentListener(this);
        
        sourceFileChooser = new FileChooser();
        sourceFileListModel = new DefaultListModel();
        lstSourceFiles.setModel(sourceFileListModel);
        
        // Update the dialog appearance for the initially selected program type, which is assembly.
        // Save and restore the original size of the dialog.
	Object heightChangeSavedState = preHeightChange();
        pnlSourceFiles.setVisible(true);
        pnlELFFile.setVisible(false);
        pnlSRECFile.setVisible(false);
        pnlAssemblyOptions.setVisible(true);
        pnlCOptions.setVisible(false);
        pack();
	postHeightChange(heightChangeSavedState);
	
	// Default compiler flags for new configurations. They are replaced below when a C or C++
	// configuration is loaded, and the type-change handler may append an include flag to this
	// text.
	txtGCCFlags.setText("-O1 -ffunction-sections -fdata-sections -fverbose-asm -fno-inline");
        
        // If an initial program is specified, show its contents in the dialog.
        if( curProgConfig != null) {
            // Keeps the caller's object, so OK updates it rather than a copy.
            progConfig = curProgConfig;
            
            // Set the program type combobox.
            switch( curProgConfig.getProgramType()) {
                case ASSEMBLY:
                    cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_ASSEMBLY);
                    break;
                case C:
                    cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_C);
                    break;
                case CPP:
                    cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_CPP);
                    break;
                case ELF:
                    cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_ELF);
                    break;
                case SREC:
                    cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_SREC);
                    break;
            }
            
            // Set the program type options.
            switch( curProgConfig.getProgramType()) {
                case ASSEMBLY:
                    txtStartSymbol.setText(curProgConfig.getStartSymbol());
                    String[] sourceFiles = curProgConfig.getSourceFiles();
                    // For assembly the list is still empty here: index 0 is already selected, so
                    // no type-change event ran. The stored files are appended without a duplicate
                    // check.
                    for(int i=0; i < sourceFiles.length; i++)
			sourceFileListModel.addElement(sourceFiles[i]);
                    break;
                case C:
                case CPP:
                    txtGCCFlags.setText(curProgConfig.getCompilerFlags());
                    chkEmulateUnimplInstrs.setSelected(curProgConfig.getEmulateUnimplInstructions());
                    sourceFiles = curProgConfig.getSourceFiles();
                    // The type-change handler may already have added generated files. indexOf
                    // skips any saved entry that matches one of them by exact string equality, so
                    // the list gets no duplicates.
                    for(int i=0; i < sourceFiles.length; i++) {
			int idx = sourceFileListModel.indexOf(sourceFiles[i]); 
			if(idx == -1)
                    	    sourceFileListModel.addElement(sourceFiles[i]);
                    }
                    break;
                case ELF:
                    // An ELF configuration restores only the ELF path. The source list and options
                    // keep their defaults.
                    txtELFFile.setText(curProgConfig.getELFFileName());
                    break;
                case SREC:
                    // For SREC both the ELF and the SREC fields are visible, so both are restored.
                    txtELFFile.setText(curProgConfig.getELFFileName());
                    txtSRECFile.setText(curProgConfig.getSRECFileName());
                    break;
            }
        }
    }

    
    
    /**
     * Nothing to do on hide; the method only fulfils the ComponentListener interface.
     */
    public void componentHidden(ComponentEvent e) {
    }
    
    
    public void componentMoved(ComponentEvent e) { }
    
    
    // Only resizing the dialog horizontally is allowed.
    public void componentResized(ComponentEvent e) {
        // The width may grow but not drop below the minimum width, and the height is always forced
        // to the minimum height. Example: with a minimum of 480x300, a drag to 420x500 becomes
        // 480x300. The setSize below triggers another resize, which then leaves the size
        // unchanged.
        Dimension newSize = e.getComponent().getSize();
        Dimension minSize = e.getComponent().getMinimumSize();
        
        if(newSize.width < minSize.width)
            newSize.width = minSize.width;
        newSize.height = minSize.height;
        
        e.getComponent().setSize(newSize);
    }
    
    
    // Use JDialog::pack() to calculate the minimum height.
    public void componentShown(ComponentEvent e) {
        // Re-packing when the dialog appears makes the height match the preferred layout. The
        // resize this causes is then clamped by componentResized.
        pack();
    }
    

    
    // This method saves the current dialog width before adjusting its height (and adjusting the minimum height is consequent).
    private Object preHeightChange() {
	// Remove the component listener for the resizing that is caused internally.
        this.removeComponentListener(this);
	
	// Removing the listener stops componentResized from forcing the old minimum height onto the
	// pack() that follows. The width is returned boxed as an Integer, and postHeightChange casts
	// it back.
	return getSize().width;
    }
    
    
    // This method sets the minimum dialog height to the current height (which is calculated using JDialog::pack()) and resizes the
    // dialog back to the dialog width saved before the height change.
    private void postHeightChange(Object savedState) {
	// The height pack() just produced becomes the new minimum. A type with fewer visible panels
	// can then shrink the dialog, and one with more panels makes it taller.
	Dimension minSize = this.getMinimumSize();
        minSize.height = this.getSize().height;
        this.setMinimumSize(minSize);
	
	// The listener is re-attached before setSize, so this last resize and all later user resizes
	// are clamped again.
	this.addComponentListener(this);
	
	// Restores the saved width at the new height. Example: with a saved width of 600 and pack()
	// giving 450x320, the result is 600x320. If the saved width is below the minimum width,
	// componentResized raises it.
	setSize(new Dimension(((Integer)savedState).intValue(), minSize.height));
    }
    
    
    // This method determines if a file is already in the source file list, based on the canonical path of the input file.
    // For each file, the canonical path IS resolved, but for each file in the source file list, it's NOT.
    // If the canonical path of the input file can't be resolved, a message is displayed to the user.
    private boolean fileAlreadyExistsInSourceFileList(File file) {
	String fileName;
	try {
	    // A canonical path makes paths that differ only by "." or ".." or links resolve to one
	    // string. Entries added through this dialog's choosers and the auto-detection are stored
	    // in that form, so they match here; entries loaded from a saved configuration match only
	    // if they were stored the same way.
	    fileName = file.getCanonicalPath();
	} catch (IOException e) {
	    JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \"" + file.getAbsolutePath() + ""
		    + "\". Cannot add file. (" + e + ")", "Nios II Program Configuration", JOptionPane.WARNING_MESSAGE);
	    // Returning true on failure makes every caller skip the file, as the message tells the
	    // user.
	    return true;
	}

	// A linear scan with exact, case-sensitive String equality, so the cost grows with the list
	// length.
	for(int i=0; i < sourceFileListModel.getSize(); i++) {
	    if(fileName.equals((String)sourceFileListModel.getElementAt(i)))
		return true;
	}

	return false;
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        optButtonGroup = new javax.swing.ButtonGroup();
        pnlProgramType = new javax.swing.JPanel();
        cbProgramType = new javax.swing.JComboBox();
        pnlFiles = new javax.swing.JPanel();
        pnlSourceFiles = new javax.swing.JPanel();
        scrollpane = new javax.swing.JScrollPane();
        lstSourceFiles = new javax.swing.JList();
        btnDown = new javax.swing.JButton();
        btnUp = new javax.swing.JButton();
        btnRemoveSourceFile = new javax.swing.JButton();
        btnAddSourceFile = new javax.swing.JButton();
        lblSourceFilesNote = new javax.swing.JLabel();
        pnlELFFile = new javax.swing.JPanel();
        lblELFFile = new javax.swing.JLabel();
        btnELFBrowse = new javax.swing.JButton();
        txtELFFile = new javax.swing.JTextField();
        pnlSRECFile = new javax.swing.JPanel();
        lblSRECFile = new javax.swing.JLabel();
        btnSRECBrowse = new javax.swing.JButton();
        txtSRECFile = new javax.swing.JTextField();
        jTextArea1 = new javax.swing.JTextArea();
        pnlOptions = new javax.swing.JPanel();
        pnlAssemblyOptions = new javax.swing.JPanel();
        lblStartSymbol = new javax.swing.JLabel();
        txtStartSymbol = new javax.swing.JTextField();
        pnlCOptions = new javax.swing.JPanel();
        lblGCCFlags = new javax.swing.JLabel();
        txtGCCFlags = new javax.swing.JTextField();
        lblEmulateUnimplInstrs = new javax.swing.JLabel();
        chkEmulateUnimplInstrs = new javax.swing.JCheckBox();
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Nios II Program Configuration");

        pnlProgramType.setBorder(javax.swing.BorderFactory.createTitledBorder("Program type"));

        // The order of these entries defines the PROG_TYPE_INDEX constants.
        cbProgramType.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Assembly", "C", "ELF", "SREC" }));
        // A JComboBox sends an item event for the deselected item and one for the newly selected
        // item, so the handler can run twice for one change. Both runs read the current index.
        cbProgramType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cbProgramTypeItemStateChanged(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlProgramTypeLayout = new org.jdesktop.layout.GroupLayout(pnlProgramType);
        pnlProgramType.setLayout(pnlProgramTypeLayout);
        pnlProgramTypeLayout.setHorizontalGroup(
            pnlProgramTypeLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlProgramTypeLayout.createSequentialGroup()
                .addContainerGap()
                .add(cbProgramType, 0, 429, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlProgramTypeLayout.setVerticalGroup(
            pnlProgramTypeLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlProgramTypeLayout.createSequentialGroup()
                .add(cbProgramType, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlFiles.setBorder(javax.swing.BorderFactory.createTitledBorder("Files"));

        scrollpane.setViewportView(lstSourceFiles);

        btnDown.setMnemonic('D');
        btnDown.setText("Down");
        // Up and Down share one handler, which tells them apart by the event source.
        btnDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpDownActionPerformed(evt);
            }
        });

        btnUp.setMnemonic('U');
        btnUp.setText("Up");
        btnUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpDownActionPerformed(evt);
            }
        });

        btnRemoveSourceFile.setMnemonic('R');
        btnRemoveSourceFile.setText("Remove");
        btnRemoveSourceFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveSourceFileActionPerformed(evt);
            }
        });

        btnAddSourceFile.setMnemonic('A');
        btnAddSourceFile.setText("Add...");
        btnAddSourceFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddSourceFileActionPerformed(evt);
            }
        });

        // The note refers to the OK handler, which derives the .elf and .srec names from the first
        // list entry.
        lblSourceFilesNote.setText("First source file is used to determine ELF and SREC file name.");

        org.jdesktop.layout.GroupLayout pnlSourceFilesLayout = new org.jdesktop.layout.GroupLayout(pnlSourceFiles);
        pnlSourceFiles.setLayout(pnlSourceFilesLayout);
        pnlSourceFilesLayout.setHorizontalGroup(
            pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSourceFilesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(lblSourceFilesNote)
                    .add(pnlSourceFilesLayout.createSequentialGroup()
                        .add(scrollpane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 343, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(btnAddSourceFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                            .add(btnRemoveSourceFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                            .add(btnUp, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                            .add(btnDown, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))))
                .addContainerGap())
        );
        pnlSourceFilesLayout.setVerticalGroup(
            pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSourceFilesLayout.createSequentialGroup()
                .add(lblSourceFilesNote)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlSourceFilesLayout.createSequentialGroup()
                        .add(btnAddSourceFile)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnRemoveSourceFile)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 28, Short.MAX_VALUE)
                        .add(btnUp)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnDown))
                    .add(scrollpane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        lblELFFile.setText("ELF file name:");

        btnELFBrowse.setMnemonic('B');
        btnELFBrowse.setText("Browse...");
        btnELFBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnELFBrowseActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlELFFileLayout = new org.jdesktop.layout.GroupLayout(pnlELFFile);
        pnlELFFile.setLayout(pnlELFFileLayout);
        pnlELFFileLayout.setHorizontalGroup(
            pnlELFFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlELFFileLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblELFFile)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtELFFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnELFBrowse)
                .addContainerGap())
        );
        pnlELFFileLayout.setVerticalGroup(
            pnlELFFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlELFFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(txtELFFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(lblELFFile)
                .add(btnELFBrowse))
        );

        lblSRECFile.setText("SREC file name:");

        btnSRECBrowse.setMnemonic('r');
        btnSRECBrowse.setText("Browse...");
        btnSRECBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSRECBrowseActionPerformed(evt);
            }
        });

        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setFont(new java.awt.Font("Tahoma", 0, 11));
        jTextArea1.setRows(2);
        // This text sits inside the SREC panel, so it is shown only when the SREC type is
        // selected.
        jTextArea1.setText("\nSpecify a ELF file to load symbols and source code. A ELF file is not required.");
        jTextArea1.setBorder(null);
        jTextArea1.setFocusable(false);
        jTextArea1.setOpaque(false);
        jTextArea1.setRequestFocusEnabled(false);

        org.jdesktop.layout.GroupLayout pnlSRECFileLayout = new org.jdesktop.layout.GroupLayout(pnlSRECFile);
        pnlSRECFile.setLayout(pnlSRECFileLayout);
        pnlSRECFileLayout.setHorizontalGroup(
            pnlSRECFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSRECFileLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSRECFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlSRECFileLayout.createSequentialGroup()
                        .add(lblSRECFile)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(txtSRECFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnSRECBrowse))
                    .add(jTextArea1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        pnlSRECFileLayout.setVerticalGroup(
            pnlSRECFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSRECFileLayout.createSequentialGroup()
                .add(pnlSRECFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnSRECBrowse)
                    .add(txtSRECFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lblSRECFile))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jTextArea1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        org.jdesktop.layout.GroupLayout pnlFilesLayout = new org.jdesktop.layout.GroupLayout(pnlFiles);
        pnlFiles.setLayout(pnlFilesLayout);
        pnlFilesLayout.setHorizontalGroup(
            pnlFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSRECFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlELFFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlSourceFiles, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertically the source panel comes first, then the SREC panel and then the ELF panel.
        pnlFilesLayout.setVerticalGroup(
            pnlFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlFilesLayout.createSequentialGroup()
                .add(pnlSourceFiles, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSRECFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlELFFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));

        lblStartSymbol.setText("Start symbol:");

        // Default start symbol for assembly programs. OK rejects an empty value.
        txtStartSymbol.setText("_start");

        org.jdesktop.layout.GroupLayout pnlAssemblyOptionsLayout = new org.jdesktop.layout.GroupLayout(pnlAssemblyOptions);
        pnlAssemblyOptions.setLayout(pnlAssemblyOptionsLayout);
        pnlAssemblyOptionsLayout.setHorizontalGroup(
            pnlAssemblyOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlAssemblyOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblStartSymbol)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtStartSymbol, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlAssemblyOptionsLayout.setVerticalGroup(
            pnlAssemblyOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlAssemblyOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblStartSymbol)
                .add(txtStartSymbol, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        lblGCCFlags.setText("Additional compiler flags:");

        lblEmulateUnimplInstrs.setText("Emulate unimplemented instructions:");

        // Emulation starts checked for configurations that do not override it.
        chkEmulateUnimplInstrs.setSelected(true);
        chkEmulateUnimplInstrs.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkEmulateUnimplInstrs.setMargin(new java.awt.Insets(0, 0, 0, 0));

        org.jdesktop.layout.GroupLayout pnlCOptionsLayout = new org.jdesktop.layout.GroupLayout(pnlCOptions);
        pnlCOptions.setLayout(pnlCOptionsLayout);
        pnlCOptionsLayout.setHorizontalGroup(
            pnlCOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlCOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlCOptionsLayout.createSequentialGroup()
                        .add(lblGCCFlags)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(txtGCCFlags, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 306, Short.MAX_VALUE))
                    .add(pnlCOptionsLayout.createSequentialGroup()
                        .add(lblEmulateUnimplInstrs)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(chkEmulateUnimplInstrs)))
                .addContainerGap())
        );
        pnlCOptionsLayout.setVerticalGroup(
            pnlCOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlCOptionsLayout.createSequentialGroup()
                .add(pnlCOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblGCCFlags)
                    .add(txtGCCFlags, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblEmulateUnimplInstrs)
                    .add(chkEmulateUnimplInstrs)))
        );

        org.jdesktop.layout.GroupLayout pnlOptionsLayout = new org.jdesktop.layout.GroupLayout(pnlOptions);
        pnlOptions.setLayout(pnlOptionsLayout);
        pnlOptionsLayout.setHorizontalGroup(
            pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnlAssemblyOptions, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlCOptions, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pnlOptionsLayout.setVerticalGroup(
            pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlOptionsLayout.createSequentialGroup()
                .add(pnlAssemblyOptions, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlCOptions, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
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
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlFiles, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlOptions, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlProgramType, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
                .add(pnlProgramType, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlFiles, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlOptions, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap())
        );

        // This pack() fixes the initial size, which the constructor then takes as the minimum
        // size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnSRECBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSRECBrowseActionPerformed
        FileFilter fileFilter = new FileExtensionFilter("SREC files (*.srec)", "srec");
        sourceFileChooser.setDialogTitle("Select SREC file");
        sourceFileChooser.setApproveButtonText("Select");
	// The shared chooser's filters are rebuilt. Accept-all is turned off so the reset leaves no
	// filters, the SREC filter is added, accept-all is turned back on, and the SREC filter is made
	// current.
	sourceFileChooser.setAcceptAllFileFilterUsed(false);
	sourceFileChooser.resetChoosableFileFilters();
        sourceFileChooser.addChoosableFileFilter(fileFilter);
	sourceFileChooser.setAcceptAllFileFilterUsed(true);
        sourceFileChooser.setFileFilter(fileFilter);
	sourceFileChooser.setMultiSelectionEnabled(false);
	
	// Only APPROVE_OPTION acts. Cancel or an error leaves the field unchanged.
	switch(sourceFileChooser.showOpenDialog(this)) {
	case JFileChooser.APPROVE_OPTION:
	    File srecFile = sourceFileChooser.getSelectedFile();
				
	    try {
		// Stores the canonical path. If it cannot be resolved, only a warning is shown and the
		// field keeps its previous text.
		txtSRECFile.setText(srecFile.getCanonicalPath());
	    } catch (IOException e) {
		JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \"" + srecFile.getAbsolutePath() + "\".",
			"Nios II Program Configuration", JOptionPane.WARNING_MESSAGE);
	    }

	    break;
	}
    }//GEN-LAST:event_btnSRECBrowseActionPerformed

    /**
     * Same flow as the SREC browse handler, with an .elf filter that fills txtELFFile.
     */
    private void btnELFBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnELFBrowseActionPerformed
        FileFilter fileFilter = new FileExtensionFilter("ELF files (*.elf)", "elf");
        sourceFileChooser.setDialogTitle("Select ELF file");
        sourceFileChooser.setApproveButtonText("Select");
	sourceFileChooser.setAcceptAllFileFilterUsed(false);
	sourceFileChooser.resetChoosableFileFilters();
        sourceFileChooser.addChoosableFileFilter(fileFilter);
	sourceFileChooser.setAcceptAllFileFilterUsed(true);
        sourceFileChooser.setFileFilter(fileFilter);
	sourceFileChooser.setMultiSelectionEnabled(false);
	
	switch(sourceFileChooser.showOpenDialog(this)) {
	case JFileChooser.APPROVE_OPTION:
	    File elfFile = sourceFileChooser.getSelectedFile();
				
	    try {
		txtELFFile.setText(elfFile.getCanonicalPath());
	    } catch (IOException e) {
		JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \"" + elfFile.getAbsolutePath() + "\".",
			"Nios II Program Configuration", JOptionPane.WARNING_MESSAGE);
	    }

	    break;
	}
    }//GEN-LAST:event_btnELFBrowseActionPerformed

    private void btnUpDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUpDownActionPerformed
	// JList returns selected indices in ascending order, and the edge checks and the removal loop
	// below rely on that.
	int[] selIndices = lstSourceFiles.getSelectedIndices();
	
	// Don't move if nothing selected.
	if(selIndices.length == 0)
	    return;
	
	int moveAmount;
	// A selected block that touches the top or bottom edge is not moved at all, so no item wraps
	// around or leaves the list.
	if(evt.getSource() == btnUp) {
	    // Don't move if first item is selected.
	    if(selIndices[0] == 0)
		return;
	    moveAmount = -1;
	} else if(evt.getSource() == btnDown) {
	    // Don't move if last item is selected.
	    if(selIndices[selIndices.length-1] == sourceFileListModel.getSize()-1)
		return;
	    moveAmount = 1;
	} else {
	    // Reached only if this handler is attached to some other component.
	    throw new IllegalStateException("Invalid source for btnUpDownActionPerformed.");
	}
	
	// Save selection while removing and inserting.
	Object[] selObjs = new Object[selIndices.length];
	for(int i=0; i < selIndices.length; i++)
	    selObjs[i] = sourceFileListModel.getElementAt(selIndices[i]);
	
	// Removal runs from the highest index down so the lower indices stay valid. Each saved index
	// is shifted by the move amount to its target slot.
	for(int i=selIndices.length-1; i >= 0; i--) {
	    sourceFileListModel.removeElementAt(selIndices[i]);
	    selIndices[i] += moveAmount;
	}
	
	// Insertion runs in ascending order, so each target index holds against the list as rebuilt so
	// far. Example: in A B C D with B and D selected, moving up removes D and then B, leaving A C.
	// Inserting B at 0 gives B A C, and inserting D at 2 gives B A D C.
	for(int i=0; i < selIndices.length; i++)
	    sourceFileListModel.add(selIndices[i], selObjs[i]);

	// Reselect.
	lstSourceFiles.setSelectedIndices(selIndices);
    }//GEN-LAST:event_btnUpDownActionPerformed

    private void cbProgramTypeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_cbProgramTypeItemStateChanged
	// The resize listener is detached before any panel visibility changes, so the intermediate
	// layouts are not clamped.
	Object heightChangeSavedState = preHeightChange();
	
        int selIndex = cbProgramType.getSelectedIndex();
	// The source list shows for Assembly, C and C++. The ELF field shows for ELF and SREC, and the
	// SREC field only for SREC.
	pnlSourceFiles.setVisible(selIndex == PROG_TYPE_INDEX_ASSEMBLY || selIndex == PROG_TYPE_INDEX_C || selIndex == PROG_TYPE_INDEX_CPP);
	pnlELFFile.setVisible(selIndex == PROG_TYPE_INDEX_ELF || selIndex == PROG_TYPE_INDEX_SREC);
	pnlSRECFile.setVisible(selIndex == PROG_TYPE_INDEX_SREC);
	
	// Adjust options.
	pnlAssemblyOptions.setVisible(selIndex == PROG_TYPE_INDEX_ASSEMBLY);
	// Assembly shows the start-symbol option, while C and C++ show the compiler flags and the
	// emulation checkbox. ELF and SREC show neither.
	pnlCOptions.setVisible(selIndex == PROG_TYPE_INDEX_C || selIndex == PROG_TYPE_INDEX_CPP);
	
	// If C or C++ program is selected, fill the source files list with the Nios II auto-generated files.
	if(selIndex == PROG_TYPE_INDEX_C || selIndex == PROG_TYPE_INDEX_CPP) {
	    // Attempt to automatically detect and add the C source files.
	    PTFFile ptfFile = curSysConfig.getSystemPTF(); 
	    // The PTF directory is found by cutting at the last platform separator. A name with no
	    // separator is logged, and the auto-add is skipped.
	    String ptfFilePath = ptfFile.getFileName();
	    int lastIndex = ptfFilePath.lastIndexOf(File.separatorChar);

	    if(lastIndex == -1) {
		Logger.error("Cannot parse PFT file path");
	    } else {
		// app_software/include folder.
		String destFileDir = ptfFilePath.substring(0, lastIndex) + File.separator + "app_software" +
		    File.separator + "include" + File.separator;
		// Example: a PTF at /proj/system.ptf gives /proj/app_software/include/ with a trailing
		// separator. If that folder does not exist, nothing is added.
		File destDir = new File(destFileDir);
		if(destDir.exists()) {
		    FileExtFilter cSrcFilter = new FileExtFilter("c", "cpp");
		    // Collects the files that the c/cpp extension filter accepts from that folder.
		    File[] filesToAdd = destDir.listFiles(cSrcFilter);
		    boolean added = false;
		    for(int i=0; i < filesToAdd.length; i++) {
			// The duplicate check stops repeated type changes, and the two events per change, from
			// listing the same file twice.
			if( !fileAlreadyExistsInSourceFileList( filesToAdd[i])) {
			    try {
				sourceFileListModel.addElement(filesToAdd[i].getCanonicalPath());
				added = true;
			    } catch (IOException e) {
				JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \"" + filesToAdd[i].getAbsolutePath()
					+ "\". Skipping.", "Nios II Program Configuration", JOptionPane.WARNING_MESSAGE);
			    }
			}
		    }
		    
		    // The include flag is appended only when at least one new file was added. Switching
		    // back to C while those files are still listed therefore does not append it again.
		    if(added) {
			// After addition, add this directory to the Additional compiler flags.
			String includePath = " -I\"" + destFileDir.replace('\\', '/') + "\"";
			txtGCCFlags.setText(txtGCCFlags.getText() + includePath);
		    }
		}
	    }
	}
	
	// Re-packs after the visibility changes so the height fits the visible panels before
	// postHeightChange takes it as the minimum.
	pack();
	
	postHeightChange(heightChangeSavedState);
    }//GEN-LAST:event_cbProgramTypeItemStateChanged

    private void btnRemoveSourceFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveSourceFileActionPerformed
	// The indices are ascending, and with nothing selected the loop does nothing.
	int[] selIndices = lstSourceFiles.getSelectedIndices();
	// Iterate backward so removing an item does not disturb the order of deletion.
	for(int i=selIndices.length-1; i >= 0; i--)
	    sourceFileListModel.removeElementAt(selIndices[i]);
    }//GEN-LAST:event_btnRemoveSourceFileActionPerformed

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
	// A fresh configuration is created only when the constructor received none.
	if(progConfig == null)
	    progConfig = new ProgramConfig();
	
	// An empty combo selection (-1) lands on the C++ case through PROG_TYPE_INDEX_CPP.
	switch(cbProgramType.getSelectedIndex()) {
	case PROG_TYPE_INDEX_CPP:
	    progConfig.setProgramType(ProgramType.CPP);
	    break;
	case PROG_TYPE_INDEX_ASSEMBLY:
	    progConfig.setProgramType(ProgramType.ASSEMBLY);
	    break;
	case PROG_TYPE_INDEX_C:
	    progConfig.setProgramType(ProgramType.C);
	    break;
	case PROG_TYPE_INDEX_ELF:
	    progConfig.setProgramType(ProgramType.ELF);
	    break;
	case PROG_TYPE_INDEX_SREC:
	    progConfig.setProgramType(ProgramType.SREC);
	    break;
	}
	
	// Options.
	switch(progConfig.getProgramType()) {
	case ASSEMBLY:
	    String startSymbol = txtStartSymbol.getText();
	    // An empty start symbol shows an error and returns before dlgActionTaken is set, so the
	    // dialog stays open for correction.
	    if(startSymbol.length() == 0) {
		JOptionPane.showMessageDialog(this, "Specify a start symbol.",
			    "Nios II Program Configuration", JOptionPane.ERROR_MESSAGE);
		return;
	    } else {
		progConfig.setStartSymbol(startSymbol);
	    }
	    break;
	case C:
	case CPP:
	    // C and C++ take the flags text exactly as shown, including any include flag added by
	    // auto-detection.
	    progConfig.setCompilerFlags(txtGCCFlags.getText());
	    progConfig.setEmulateUnimplInstructions(chkEmulateUnimplInstrs.isSelected());
	    
	    break;
	case ELF:
	    progConfig.setELFFileName(txtELFFile.getText());
	    
	    // Attempt to detect SREC file.
	    {
		// Guesses an SREC path by replacing the ELF extension. A dot counts as the extension only
		// if it comes after the last backslash. Example: C:\out\prog.elf gives C:\out\prog.srec,
		// while C:\my.dir\prog gives C:\my.dir\prog.srec. The result is set only if that file
		// exists.
		String fileName = progConfig.getELFFileName();
		int lastDot = fileName.lastIndexOf('.');
		int lastSlash = fileName.lastIndexOf('\\');
		if(lastDot != -1 && lastDot > lastSlash)
		    fileName = fileName.substring(0, lastDot);
		String srecFileName = fileName + ".srec";
		if((new File(srecFileName)).exists())
		    progConfig.setSRECFileName(srecFileName);
	    }
	    break;
	case SREC:
	    // SREC copies both fields as typed, and the ELF path may be empty.
	    progConfig.setSRECFileName(txtSRECFile.getText());
	    progConfig.setELFFileName(txtELFFile.getText());
	    break;
	}
	
	// Source files.
	switch(progConfig.getProgramType()) {
	case ASSEMBLY:
	case C:
	case CPP:
	    // Fill program config obj with the source files from the list.
	    String[] sourceFiles = new String[ sourceFileListModel.getSize()];
	    // List order is kept, so the first displayed entry stays first in the configuration.
	    for(int i=0; i < sourceFileListModel.getSize(); i++) {
		sourceFiles[i] = (String)sourceFileListModel.getElementAt(i);
	    }
	    progConfig.setSourceFiles(sourceFiles);
	    
	    // Attempt to detect ELF and SREC file.
	    if(sourceFiles.length > 0) {
		// The same extension swap is applied to the first source. Example: C:\src\main.c probes
		// C:\src\main.elf and C:\src\main.srec. Each is set only if its file exists; otherwise the
		// configuration keeps its previous value.
		String fileName = sourceFiles[0];
		int lastDot = fileName.lastIndexOf('.');
		int lastSlash = fileName.lastIndexOf('\\');
		if(lastDot != -1 && lastDot > lastSlash)
		    fileName = fileName.substring(0, lastDot);
		
		String elfFileName = fileName + ".elf";
		if((new File(elfFileName)).exists())
		    progConfig.setELFFileName(elfFileName);
		
		String srecFileName = fileName + ".srec";
		if((new File(srecFileName)).exists())
		    progConfig.setSRECFileName(srecFileName);
	    }
	    break;
	}
	
	// Reached only after every check passes. dispose ends the modal setVisible inside showDialog.
	dlgActionTaken = DlgAction.OK;
	dispose();
    }//GEN-LAST:event_btnOkActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
	// Leaves progConfig as it was. A passed-in configuration stays unchanged because fields are
	// copied only on OK.
	dlgActionTaken = DlgAction.CANCEL;
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnAddSourceFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddSourceFileActionPerformed
	// With ELF or SREC selected, no case matches and the filter stays null. The button sits in the
	// source panel, which is hidden for those types.
	FileFilter fileFilter = null;
	switch(cbProgramType.getSelectedIndex()) {
	case PROG_TYPE_INDEX_CPP:
	    fileFilter = new FileExtensionFilter("C++ files (*.cpp, *.h, *.hpp)", "cpp", "h", "hpp");
	    break;
	case PROG_TYPE_INDEX_ASSEMBLY:
	    fileFilter = new FileExtensionFilter("Assembly files (*.s)", "s");
	    break;
	case PROG_TYPE_INDEX_C:
	    fileFilter = new FileExtensionFilter("C files (*.c, *.h)", "c", "h");
	    break;
	}
        sourceFileChooser.setDialogTitle("Select source files");
        sourceFileChooser.setApproveButtonText("Select");
	sourceFileChooser.setAcceptAllFileFilterUsed(false);
	sourceFileChooser.resetChoosableFileFilters();
        sourceFileChooser.addChoosableFileFilter(fileFilter);
	sourceFileChooser.setAcceptAllFileFilterUsed(true);
        sourceFileChooser.setFileFilter(fileFilter);
	// Multi-selection is on only here; both browse handlers turn it off on the shared chooser.
	sourceFileChooser.setMultiSelectionEnabled(true);
	
	switch(sourceFileChooser.showOpenDialog(this)) {
	case JFileChooser.APPROVE_OPTION:
	    File[] filesToAdd = sourceFileChooser.getSelectedFiles();
				
	    // For each file, test if it wasn't already added.
	    for(int i=0; i < filesToAdd.length; i++) {
		// Each chosen file is checked against the list by canonical path and added in canonical
		// form, so picking a file that is already listed keeps one entry.
		if( ! fileAlreadyExistsInSourceFileList(filesToAdd[i])) {
		    try {
			sourceFileListModel.addElement(filesToAdd[i].getCanonicalPath());
		    } catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \"" + filesToAdd[i].getAbsolutePath()
				+ "\". Skipping.", "Nios II Program Configuration", JOptionPane.WARNING_MESSAGE);
		    }
		}
	    }

	    break;
	}
    }//GEN-LAST:event_btnAddSourceFileActionPerformed
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    javax.swing.JButton btnAddSourceFile;
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnDown;
    javax.swing.JButton btnELFBrowse;
    javax.swing.JButton btnOk;
    javax.swing.JButton btnRemoveSourceFile;
    javax.swing.JButton btnSRECBrowse;
    javax.swing.JButton btnUp;
    /**
     * Its index is always read through the PROG_TYPE_INDEX constants.
     */
    javax.swing.JComboBox cbProgramType;
    javax.swing.JCheckBox chkEmulateUnimplInstrs;
    javax.swing.JTextArea jTextArea1;
    javax.swing.JLabel lblELFFile;
    javax.swing.JLabel lblEmulateUnimplInstrs;
    javax.swing.JLabel lblGCCFlags;
    javax.swing.JLabel lblSRECFile;
    javax.swing.JLabel lblSourceFilesNote;
    javax.swing.JLabel lblStartSymbol;
    /**
     * Displays sourceFileListModel, set in the constructor. Its multiple selection drives Up, Down
     * and Remove.
     */
    javax.swing.JList lstSourceFiles;
    javax.swing.ButtonGroup optButtonGroup;
    javax.swing.JPanel pnlAssemblyOptions;
    javax.swing.JPanel pnlCOptions;
    javax.swing.JPanel pnlELFFile;
    javax.swing.JPanel pnlFiles;
    javax.swing.JPanel pnlOptions;
    javax.swing.JPanel pnlProgramType;
    javax.swing.JPanel pnlSRECFile;
    javax.swing.JPanel pnlSourceFiles;
    javax.swing.JScrollPane scrollpane;
    javax.swing.JTextField txtELFFile;
    /**
     * Holds the user's flags plus any -I path added when generated sources are found.
     */
    javax.swing.JTextField txtGCCFlags;
    javax.swing.JTextField txtSRECFile;
    javax.swing.JTextField txtStartSymbol;
    // End of variables declaration//GEN-END:variables
    
}
