package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.FileExtensionFilter;
import monitor.misc.NumberFormat;
import monitor.ui.MainWindow;
import monitor.ui.components.FileChooser;
import monitor.ui.components.NumericalTextField;

/**
 * A component for loading data (e.g., memory image) from an external file using
 * files.
 */
public class LoadFilePanel extends javax.swing.JPanel implements SessionListener, DebugEventListener
{
    /** The memory view object containing this panel. */
    protected final MemoryView memoryView;
    
    /** The file chooser data dialog for selecting files. */
    protected final FileChooser fileChooser;
    
    /** The file filter used to determine Intel HEX-format files. */
    protected final FileFilter hexFileFilter;
    
    /** The file filter used to determine binary files. */
    protected final FileFilter binaryFileFilter;
    
    /** The file filter used to determine delimited hex value files. */
    protected final FileFilter delimHexFileFilter;
    
    
    /** Creates new form LoadFilePanel */
    public LoadFilePanel(MemoryView memoryView)
    {
	super();
	initComponents();
		
	// Initialize data members
	this.memoryView = memoryView;
	txtDelimChar.setDocument(new PlainDocument() {
	    public void insertString(int offs, String str, AttributeSet attrs)
		throws BadLocationException
	    {
		// Text is only accepted while the field is empty, and only its first character is kept.
		// This limits the field to one character, even when text is pasted.
		if (getLength() == 0 && str.length() > 0)
		    super.insertString(offs, str.substring(0,1), attrs);
	    }
	});
	// Setting a new document discards the text set in initComponents, so the default delimiter has
	// to be set again here.
	txtDelimChar.setText(",");
	fileChooser = new FileChooser();
	
	// Set preferences for the file chooser dialog
	fileChooser.setDialogTitle("Select file to load");
	fileChooser.setApproveButtonText("Select");
	// Without the "all files" filter, every choosable filter maps to one of the three loaders.
	fileChooser.setAcceptAllFileFilterUsed(false);
	    
	// Add file filters to the file chooser dialog
	delimHexFileFilter = new FileFilter() {
	    // Every file is accepted. The filter object itself only records which loader the user
	    // chose, and it is compared by identity later.
	    public boolean accept(File f) { return true; }
	    public String getDescription() { return "Delimited hexadecimal value file (*.*)"; }
	};
	fileChooser.addChoosableFileFilter(delimHexFileFilter);
	
	hexFileFilter = new FileExtensionFilter("Intel HEX-format file (*.hex)", "hex");
	fileChooser.addChoosableFileFilter(hexFileFilter);
	
	binaryFileFilter = new FileFilter() {
	    public boolean accept(File f) { return true; }
	    public String getDescription() { return "Binary files (*.*)"; }
	};
	fileChooser.addChoosableFileFilter(binaryFileFilter);
	
	// Select the delimited hex value file filter by default
	fileChooser.setFileFilter(delimHexFileFilter);
	
	// Listen for session events
	Globals.gArch.addSessionListener(this);
	
	// Hide the delimited hex value fields until a file is selected
	lblDelimChar.setVisible(false);
	txtDelimChar.setVisible(false);
	lblValueByteSize.setVisible(false);
	txtValueByteSize.setVisible(false);
    }
    
    
    // Implement SessionListener interface methods
    public void onSessionPreStart(Architecture arch)  { arch.getDebugger().addDebugEventListener(this); }
    public void onSessionStart(Architecture arch)  { }
    public void onSessionPreEnd(Architecture arch)  { }
    public void onSessionEnd(Architecture arch)  { arch.getDebugger().removeDebugEventListener(this); }
    public void onSessionClear(Architecture arch)  { }
    
    
    // Implement DebugEventListener interface methods
    public void onDebugActionStart(Debugger debugger)  { setEnabled(isEnabled()); }
    public void onDebugActionEnd(Debugger debugger)  { setEnabled(isEnabled()); }
    public void onSingleStepStart(Debugger debugger) { }
    public void onSingleStepEnd(Debugger debugger) { }
    public void onContinueStart(Debugger debugger) { }
    public void onContinueEnd(Debugger debugger, boolean forcedHalt) { }
    public void onSystemReset(Debugger debugger) { }
    
    
    public void setEnabled(boolean enabled)
    {
	// Enable or disable individual components
	Component[] comps = getComponents();
	for (int i = 0; i < comps.length; i++)
	    comps[i].setEnabled(comps[i] == btnHide ? true : enabled); // Do not disable the "Hide" button
	// Load stays disabled while debug actions are in progress, including a load that is already
	// running.
	btnLoad.setEnabled(enabled && !Globals.gArch.getDebugger().areDebugActionsInProgress());
	
	// Call base-class implementation
	super.setEnabled(enabled);
    }
    
    public void activate()
    {
	// Show panel
	setVisible(true);
	
	// Set focus to the "Browse" button after showing the panel
	focusBrowseButton();
    }
    
    
    /**
     * Sets the focus on the Browse button.
     */
    public void focusBrowseButton()
    {
	// The focus request is deferred so that it runs after the panel has been shown or the dialog
	// has closed.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run()  { btnBrowse.requestFocusInWindow(); }
	});
    }
    
    public void focusAndSelectStartAddress()
    {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run()  { txtStartAddress.requestFocusInWindow(); txtStartAddress.selectAll(); }
	});
    }
    
    public void focusAndSelectDelimChar()
    {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run()  { txtDelimChar.requestFocusInWindow(); txtDelimChar.selectAll(); }
	});
    }
    
    public void focusAndSelectValueByteSize()
    {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run()  { txtValueByteSize.requestFocusInWindow(); txtValueByteSize.selectAll(); }
	});
    }
    
    
    /**
     * Loads data from a binary file into memory.
     * 
     * @param	file		the file containing the data to be loaded into memory.
     * @param	startAddress	the address to start writing data to.
     */
    protected void loadBinaryFile(File file, BigInteger startAddress) throws java.io.IOException
    {
	// Obtain references to required objects
	Memory memory = Globals.gArch.getDebugger().getMemory();
	int bytesPerBlock = memory.getBytesPerBlock();
	
	FileInputStream fileIn = new FileInputStream(file);
	try
	{
	    // Write data into memory
	    BigInteger maxEndAddress = Globals.gArch.getMaxMemoryAddress().add(BigInteger.ONE); // the maximum ending address (after the last memory address containing a value)
	    BigInteger curAddress = startAddress;
	    byte[] buffer = new byte[bytesPerBlock];
	    int bytesRead;
	    // A read may return fewer bytes than the buffer holds, especially for the last block. Only
	    // bytesRead entries are used.
	    while ((bytesRead = fileIn.read(buffer)) != -1)
	    {
		// Make sure that the current block will end within the max address range of the platform
		BigInteger endAddress = curAddress.add(BigInteger.valueOf(bytesRead));
		if (endAddress.compareTo(maxEndAddress) > 0)
		{
		    Logger.error("ERROR: File data exceeds address space; file loading halted.");
		    return;
		}
		
		// Write the data to memory
		BigInteger[] values = new BigInteger[bytesRead];
		for (int i = 0; i < bytesRead; i++)
		    values[i] = BigInteger.valueOf(buffer[i] & 0xFF);
		// A failed write stops the load. The error has already been logged in setMemoryValues.
		if (!setMemoryValues(memory, curAddress, Arrays.asList(values), 1)) break;
		
		// Increment the starting address for the next block
		curAddress = endAddress;
	    }
	}
	finally
	{
	    fileIn.close();
	}
    }
    
    
    /**
     * Loads data from a text file containing values delimited by a specific character.
     * 
     * @param	file		the file containing the data to be loaded into memory.
     * @param	startAddress	the address to start writing data to.
     * @param	delimChar	the character used to delimit values.
     * @param	valueByteSize	the size of one value, in bytes.
     */
    protected void loadDelimHexFile(File file, BigInteger startAddress, char delimChar, int valueByteSize) throws java.io.IOException
    {
	// Obtain references to required objects
	Memory memory = Globals.gArch.getDebugger().getMemory();
	int bytesPerBlock = memory.getBytesPerBlock();
	String delimCharStr = String.valueOf(delimChar);
	// Adding 2^(valueByteSize*8) to a negative value gives its unsigned bit pattern. For a 2-byte
	// value the offset is 65536, so "-1" becomes 65535 (0xFFFF).
	BigInteger offsetToMakeUnsigned = BigInteger.ONE.shiftLeft(valueByteSize * Byte.SIZE);
	
	BufferedReader fileIn = new BufferedReader(new FileReader(file));
	try
	{
	    // Write data into memory
	    BigInteger curAddress = startAddress;
	    List<BigInteger> cachedValues = new LinkedList<BigInteger>();
	    int cachedBytes = 0;
	    BigInteger curStartAddress = curAddress;
	    
	    for (String line = fileIn.readLine(); line != null; line = fileIn.readLine())
	    {
		// StringTokenizer skips empty tokens, so consecutive delimiters or blank lines produce no
		// values.
		StringTokenizer tokens = new StringTokenizer(line, delimCharStr);
		while (tokens.hasMoreTokens())
		{
		    // Check for exceeding the address space
		    if (curAddress.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0)
		    {
			Logger.error("ERROR: File data exceeds address space; file loading halted.");
			return;
		    }
		    
		    // Parse the value token
		    String token = tokens.nextToken();
		    BigInteger value;
		    try
		    {
			// Get value as a signed or unsigned integer based on whether or not value is negative
			if (token.length() > 0 && token.charAt(0) == '-')
			{
			    // Convert token value to a signed value
			    value = Util.convertFromString(token, valueByteSize, NumberFormat.SIGNED_HEXADECIMAL);
			    
			    // Make value unsigned (similar to two's complement)
			    if (value.signum() < 0)
				value = value.add(offsetToMakeUnsigned);
			}
			else
			{
			    // Convert token value to an unsigned value
			    value = Util.convertFromString(token, valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL);
			}
		    }
		    catch (NumberFormatException e)
		    {
			Logger.error("ERROR: Value element '" + token + "' is not a valid hexadecimal value.");
			return;
		    }
		    
		    // Cache the parsed value
		    cachedValues.add(value);
		    cachedBytes += valueByteSize;
		    
		    // Increment the address for the next value by the value size
		    curAddress = curAddress.add(BigInteger.valueOf(valueByteSize));
		    
		    // Write the data to memory if the maximum allocation unit is full
		    if (cachedBytes >= bytesPerBlock)
		    {
			if (!setMemoryValues(memory, curStartAddress, cachedValues, valueByteSize))
			    return;
			cachedValues.clear();
			cachedBytes = 0;
			curStartAddress = curAddress;
		    }
		}
	    }
	    
	    // Write the final data to memory, if any
	    if (cachedBytes > 0)
	    {
		if (!setMemoryValues(memory, curStartAddress, cachedValues, valueByteSize))
		    return;
	    }
	}
	finally
	{
	    fileIn.close();
	}
    }
    
    
    /**
     * Loads data from a HEX-format file into memory.
     * 
     * @param	file		the file containing the data to be loaded into memory.
     * @param	startAddress	the address to be added to all absolute segment base addresses.
     */
    protected void loadHexFile(File file, BigInteger startAddress) throws java.io.IOException
    {
	// Obtain references to required objects
	Memory memory = Globals.gArch.getDebugger().getMemory();
	
	BufferedReader fileIn = new BufferedReader(new FileReader(file));
	try
	{
	    // Parse and load records from file
	    BigInteger maxEndAddress = Globals.gArch.getMaxMemoryAddress().add(BigInteger.ONE); // the maximum ending address (after the last memory address containing a value)
	    BigInteger extAddress = BigInteger.ZERO;
	    Map<BigInteger, BigInteger[]> cachedData = new HashMap<BigInteger, BigInteger[]>();
	    
	    // Parse and cache records in the file
	    int cachedBytes = 0;
	    // This loop has no exit condition. It ends only at an EOF record or on an error. Reaching
	    // the end of the file (null) means the EOF record is missing, and that is treated as an
	    // error.
	    for (String line = fileIn.readLine(); ; line = fileIn.readLine())
	    {
		// Make sure the file does not end prematurely
		if (line == null)
		{
		    Logger.error("ERROR: Premature end-of-file encountered in Intel HEX-format file.");
		    return;
		}
		
		// Ignore whitespace at the end of the line
		int lastNonWhitespaceChar = line.length() - 1;
		for (; lastNonWhitespaceChar >= 0; lastNonWhitespaceChar--)
		{
		    char ch = line.charAt(lastNonWhitespaceChar);
		    if (ch != ' ' && ch != '\t')
			break;
		}
		// Trailing blanks and tabs are removed, and the line is lowercased. This is needed because
		// the record patterns only match lowercase hex digits with nothing after the checksum.
		line = line.substring(0, lastNonWhitespaceChar + 1).toLowerCase();
		    
		if (line.length() > 0 && line.charAt(0) == ':')
		{
		    // Attempt to match the record as a data record
		    Matcher m;
		    if ((m = HEX_DATA_RECORD.matcher(line)).matches())
		    {
			// Verify checksum
			if (!checkHexChecksum(line.substring(1, line.length() - 2), line.substring(line.length() - 2)))
			{
			    Logger.error("ERROR: Checksum error in data record in HEX file.");
			    return;
			}
			
			// Extract data from the data record
			short recordLength = Short.valueOf(m.group(1), 16);
			int address = Integer.parseInt(m.group(2), 16);
			String dataStr = m.group(3);
			// The regex accepts any number of data byte pairs, so the declared record length has
			// to be checked against the actual data here.
			if (dataStr.length() != recordLength * 2)
			{
			    Logger.error("ERROR: Number of actual data bytes differs from record length in data record in HEX file.");
			    return;
			}
			// The record's absolute address is the user start address, plus the current extended
			// address, plus the record's 16-bit offset. A data record before any extended address
			// record uses an extended address of zero.
			BigInteger recStartAddress = startAddress.add(extAddress.add(BigInteger.valueOf(address)));
			BigInteger[] values = new BigInteger[recordLength];
			for (int b = 0; b < recordLength; b++)
			    values[b] = new BigInteger(dataStr.substring(b*2, (b+1)*2), 16);
			
			// Add data to the cache
			cachedData.put(recStartAddress, values);
			cachedBytes += recordLength;
			
			// Write cached data if the record cache is full
			if (cachedBytes >= 8*memory.getBytesPerBlock())
			{
			    if (!writeHexCachedData(memory, cachedData))
				return;
			    cachedData.clear();
			    cachedBytes = 0;
			}
		    }
		    else if ((m = HEX_EXT_LINEAR_ADDR_RECORD.matcher(line)).matches())
		    {
			// Verify checksum
			if (!checkHexChecksum(line.substring(1, line.length() - 2), line.substring(line.length() - 2)))
			{
			    Logger.error("ERROR: Checksum error in extended linear address record in HEX file.");
			    return;
			}
			
			// Extract extended address from the extended linear address record
			extAddress = new BigInteger(m.group(1), 16).shiftLeft(16);
		    }
		    else if ((m = HEX_EOF_RECORD.matcher(line)).matches())
		    {
			// Verify checksum
			if (!checkHexChecksum(line.substring(1, line.length() - 2), line.substring(line.length() - 2)))
			{
			    Logger.error("ERROR: Checksum error in EOF record in HEX file.");
			    return;
			}
			
			// Write data that has yet to be written to memory
			if (!writeHexCachedData(memory, cachedData))
			    return;
			
			break; // finished reading file
		    }
		    else
		    {
			Logger.error("ERROR: Unrecognized record format in HEX file.");
			return;
		    }
		}
		else
		{
		    Logger.error("ERROR: Line in Intel HEX-format file does not start with ':'.");
		    return;
		}
	    }
	}
	finally
	{
	    fileIn.close();
	}
    }
    
    
    /**
     * Checks if the checksum for an Intel HEX-format record is correct.
     * 
     * @param	record		the main data of the record.
     * @param	checksum	the checksum to check.
     * 
     * @return	true if the checksum is correct; false otherwise.
     */
    protected boolean checkHexChecksum(String record, String checksum)
    {
	short sum = 0;
	for (int i = 0; i < record.length(); i += 2)
	{
	    short value = Short.valueOf(record.substring(i, i + 2), 16);
	    sum += value;
	}
	// The checksum is the two's complement of the low byte of the sum of all record bytes. For
	// example, the bytes 02 00 00 04 00 01 add up to 0x07, so the checksum is 0x100 - 0x07 = 0xF9.
	// Masking with 0xFF means that overflow in the short sum cannot change the result.
	short computedChecksum = (short)((~(sum & 0xFF) + 1) & 0xFF);
	return computedChecksum == Short.valueOf(checksum, 16).shortValue();
    }
    
    
    /**
     * Writes all the cached data currently buffered in the given map into memory.
     * 
     * @param	memory		the memory
     * @param	cachedData	the map associating data with an address
     * 
     * @return	true if all data was written; false otherwise.
     */
    protected boolean writeHexCachedData(Memory memory, Map<BigInteger, BigInteger[]> cachedData)
    {
	// Sort addresses
	Vector<BigInteger> startAddresses = new Vector<BigInteger>(cachedData.keySet());
	// Sorting ensures that each run starts at the smallest remaining address, so it is not started
	// partway through.
	Collections.sort(startAddresses);
	
	// Coalesce addresses that are sequential into one memory-setting call, then clear the map
	while (startAddresses.size() > 0)
	{
	    BigInteger startAddress = startAddresses.firstElement();
	    Vector<BigInteger> blockData = new Vector<BigInteger>();
	    Vector<BigInteger> processedAddresses = new Vector<BigInteger>();
	    // Starting at the lowest cached address, this follows records whose start address equals
	    // the previous record's end. Each contiguous run is sent as one write.
	    for (BigInteger curAddress = startAddress;
		 cachedData.get(curAddress) != null;
		 curAddress = curAddress.add(BigInteger.valueOf(cachedData.get(curAddress).length)))
	    {
		BigInteger[] data = cachedData.get(curAddress);
		blockData.ensureCapacity(blockData.size() + data.length);
		for (int i = 0; i < data.length; i++)
		    blockData.add(data[i]);
		processedAddresses.add(curAddress);
	    }
		    
	    // If a write fails, the method stops at once. Runs that were not processed stay in the
	    // map.
	    if (!setMemoryValues(memory, startAddress, blockData, 1))
		return false;
	    for (Iterator<BigInteger> addrIter = processedAddresses.iterator(); addrIter.hasNext(); )
	    {
		BigInteger addressToRemove = addrIter.next();
		// A BigInteger argument selects Vector.remove(Object), so the element itself is removed
		// rather than the element at an index.
		startAddresses.remove(addressToRemove);
		cachedData.remove(addressToRemove);
	    }
	}
	
	// Everything went fine, return true
	return true;
    }
    
    
    /**
     * Sets a list of values at an address in memory and handles any exceptions that occur.
     * 
     * @param	memory		the memory
     * @param	startAddress	the starting address
     * @param	values		the values
     * @param	valueByteSize	the size of the individual values in values list
     * 
     * @return	true if there were no exceptions; false otherwise.
     */
    protected boolean setMemoryValues(Memory memory, BigInteger startAddress, List<BigInteger> values, int valueByteSize)
    {
	try
	{
	    memory.setValues(startAddress, values, valueByteSize);
	    return true;
	}
	catch (MemoryAddressException e)
	{
	    Logger.error("ERROR: Could not set memory values due to memory address exception. (" + e + ")");
	    return false;
	}
	catch (DebuggerException e)
	{
	    Logger.error("ERROR: Could not set memory values. (" + e + ")");
	    return false;
	}
    }
    
    
    /**
     * A helper class used to load a file in a separate thread.
     */
    protected class FileLoadThread extends Thread
    {
	/** The file to load. */
	protected final File fileToLoad;
	
	/** The start loading address. */
	protected final BigInteger startAddress;
	
	/** The selected file filter corresponding with the file type. */
	protected final FileFilter selectedFileFilter;
	
	/** Miscellaneous file-dependent parameters. */
	protected final Object[] params;
	
	
	/**
	 * Constructs the file loading thread.
	 */
	public FileLoadThread(File fileToLoad, BigInteger startAddress, FileFilter selectedFileFilter, Object... params)
	{
	    this.fileToLoad = fileToLoad;
	    this.startAddress = startAddress;
	    this.selectedFileFilter = selectedFileFilter;
	    this.params = params;
	}
	
	@Override
	public void run()
	{
	    // Change the cursor
	    MainWindow mainWnd = Globals.gUIManager.getMainWindow();
	    Cursor cursor = mainWnd.getCursor();
	    mainWnd.setCursor(Globals.gUIManager.getWaitCursor());
	    
	    // Start a debug action
	    Debugger debugger = Globals.gArch.getDebugger();
	    // The debug action runs while the file is loading. The finally block ends it even if
	    // loading throws an IOException.
	    debugger.startDebugAction(false);
	    
	    // Load the file
	    try
	    {
		// Filters are compared by identity against this panel's own instances, so the instances
		// created in the constructor must be the ones used here.
		if (selectedFileFilter == binaryFileFilter)
		{
		    loadBinaryFile(fileToLoad, startAddress);
		}
		else if (selectedFileFilter == hexFileFilter)
		{
		    loadHexFile(fileToLoad, startAddress);
		}
		else if (selectedFileFilter == delimHexFileFilter)
		{
		    // The values in params are only present for the delimited format.
		    // btnLoadActionPerformed fills them with a one-character string and a supported byte
		    // size.
		    loadDelimHexFile(fileToLoad, startAddress, ((String)params[0]).charAt(0), (Integer)params[1]);
		}
		else
		{
		    Logger.error("ERROR: Unrecognized file type.");
		}
	    }
	    catch (java.io.IOException e)
	    {
		Logger.error("ERROR: Could not load file data into memory. (" + e + ")");
	    }
	    finally
	    {
		// Stop the debug action
		debugger.endDebugAction();
	    }
	    
	    // Restore the cursor
	    mainWnd.setCursor(cursor);
	}
    }
    
    
    /** Compiled regular expression used to match Intel HEX-format data records. */
    static public final Pattern HEX_DATA_RECORD = Pattern.compile(
	":([0-9a-f]{2})([0-9a-f]{4})00((?:[0-9a-f]{2})*)([0-9a-f]{2})"
    );
    /** Compiled regular expression used to match Intel HEX-format extended linear address records. */
    static public final Pattern HEX_EXT_LINEAR_ADDR_RECORD = Pattern.compile(
	":02000004([0-9a-f]{4})([0-9a-f]{2})"
    );
    /** Compiled regular expression used to match Intel HEX-format end-of-file records. */
    static public final Pattern HEX_EOF_RECORD = Pattern.compile(
	":00([0-9a-f]{4})01([0-9a-f]{2})"
    );
    
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents()
    {
        jTextField2 = new javax.swing.JTextField();
        btnHide = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jLabel2 = new javax.swing.JLabel();
        txtFileName = new javax.swing.JTextField();
        btnBrowse = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        lblFileType = new javax.swing.JLabel();
        jSeparator2 = new javax.swing.JSeparator();
        jLabel5 = new javax.swing.JLabel();
        txtStartAddress = new NumericalTextField(16, false);
        btnLoad = new javax.swing.JButton();
        lblDelimChar = new javax.swing.JLabel();
        txtDelimChar = new javax.swing.JTextField();
        lblValueByteSize = new javax.swing.JLabel();
        txtValueByteSize = new NumericalTextField(10, false);

        jTextField2.setText("jTextField2");

        setBorder(javax.swing.BorderFactory.createEtchedBorder());
        btnHide.setText("Hide");
        btnHide.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel1.setText("Load file");

        jLabel2.setText("Select a file:");

        txtFileName.setEditable(false);

        btnBrowse.setMnemonic('B');
        btnBrowse.setText("Browse...");
        btnBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });

        jLabel3.setText("File type:");

        lblFileType.setText(" ");

        jLabel5.setText("Start address (hex):");

        txtStartAddress.setFont(new java.awt.Font("Monospaced", 0, 12));

        btnLoad.setMnemonic('L');
        btnLoad.setText("Load");
        btnLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadActionPerformed(evt);
            }
        });

        lblDelimChar.setText("Delimiter character:");

        txtDelimChar.setFont(new java.awt.Font("Monospaced", 0, 12));
        txtDelimChar.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtDelimChar.setText(",");

        lblValueByteSize.setText("Value size (bytes):");

        txtValueByteSize.setFont(new java.awt.Font("Monospaced", 0, 12));
        txtValueByteSize.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtValueByteSize.setText("1");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jSeparator2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .add(txtFileName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .add(jSeparator1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 69, Short.MAX_VALUE)
                        .add(btnHide))
                    .add(layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 31, Short.MAX_VALUE)
                        .add(btnBrowse))
                    .add(layout.createSequentialGroup()
                        .add(jLabel3)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(lblFileType, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblDelimChar)
                            .add(lblValueByteSize))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(txtValueByteSize, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                            .add(txtDelimChar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, btnLoad)
                    .add(layout.createSequentialGroup()
                        .add(jLabel5)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(txtStartAddress, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel1)
                    .add(btnHide))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(btnBrowse))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtFileName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(lblFileType))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblDelimChar)
                    .add(txtDelimChar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblValueByteSize)
                    .add(txtValueByteSize, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jSeparator2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(txtStartAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnLoad)
                .addContainerGap(164, Short.MAX_VALUE))
        );
    }

    private void btnLoadActionPerformed(ActionEvent evt)
    {
        // Validate the file
	    if (txtFileName.getText().length() == 0)
	    {
	        JOptionPane.showMessageDialog(this,
					      "Please select a file to load.",
					      Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
					      JOptionPane.ERROR_MESSAGE);
		    focusBrowseButton();
		    return;
	    }
	    File fileToLoad = new File(txtFileName.getText());
	    if (!fileToLoad.exists())
	    {
	        JOptionPane.showMessageDialog(this,
					        "The specified file '" + txtFileName.getText() + "' does not exist.",
					        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
					        JOptionPane.ERROR_MESSAGE);
		    focusBrowseButton();
		    return;
	    }
	
	    // Validate the start address
	    BigInteger startAddress;
	    try
	    {
	        startAddress = Globals.gArch.convertStringToMemoryAddressValue(txtStartAddress.getText(),
		    							       NumberFormat.UNSIGNED_HEXADECIMAL);
	    }
	    catch (NumberFormatException e)
	    {
	        JOptionPane.showMessageDialog(this,
					        "Please enter a valid start address.",
					        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
					        JOptionPane.ERROR_MESSAGE);
		
		focusAndSelectStartAddress();
		return;
	    }
	    // The maximum address itself is a valid start. Only addresses beyond it are rejected.
	    if (startAddress.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0)
	    {
	        JOptionPane.showMessageDialog(this,
					        "Starting address exceeds maximum address value.",
					        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
					        JOptionPane.ERROR_MESSAGE);
		
		focusAndSelectStartAddress();
		return;
	    }
	
	    // Prepare for the file type; validate parameters related to the type
	    FileFilter selectedFileFilter = fileChooser.getFileFilter();
	    // The params array stays null for the HEX and binary formats, because only the delimited
	    // loader reads it.
	    Object[] params = null;
	    if (selectedFileFilter == delimHexFileFilter)
	    {
	        // Validate the delimiter character
		    params = new Object[2];
		    if (txtDelimChar.getText().length() != 1)
		    {
		        JOptionPane.showMessageDialog(this,
						        "Please enter a delimiter character.",
						        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
						        JOptionPane.ERROR_MESSAGE);
		
			    focusAndSelectDelimChar();
			    return;
		    }
		    params[0] = txtDelimChar.getText();
		
		    // Validate the value byte size
		    int valueByteSize;
		    try
		    {
		        valueByteSize = Integer.parseInt(txtValueByteSize.getText());
		    }
		    catch (NumberFormatException e)
		    {
		        JOptionPane.showMessageDialog(this,
					        "Please enter a size of one value element, in bytes.",
					        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
					        JOptionPane.ERROR_MESSAGE);
		
			    focusAndSelectValueByteSize();
			    return;
		    }
		    int[] memElemSizes = Globals.gArch.getMemoryElementSizes();
		    boolean valueByteSizeSupported = false;
		    // The loop stops at the first supported element size that matches.
		    for (int i = 0; i < memElemSizes.length && !valueByteSizeSupported; i++)
			    valueByteSizeSupported = (memElemSizes[i] == valueByteSize);
		    if (!valueByteSizeSupported)
		    {
		        StringBuffer supportedByteSizes = new StringBuffer();
			    // This builds a list such as "1, 2, or 4" for the sizes {1, 2, 4}, or just "1"
			    // when only one size is supported.
			    for (int i = 0; i < memElemSizes.length-1; i++)
			    {
			        supportedByteSizes.append(memElemSizes[i]);
				    supportedByteSizes.append(", ");
				}
			    if (memElemSizes.length > 1)
			        supportedByteSizes.append("or ");
			    supportedByteSizes.append(memElemSizes[memElemSizes.length - 1]);
			    JOptionPane.showMessageDialog(this,
						        "Please enter a valid value byte size supported by the " +
						        Globals.gArch.getName() + " architecture. " + "(" + supportedByteSizes +
						            " byte(s))",
					        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Load file",
					        JOptionPane.ERROR_MESSAGE);
		
			    focusAndSelectValueByteSize();
			    return;
		    }
		    params[1] = valueByteSize;
		}
	
	    // Load the data in a separate thread
	    Thread fileLoadThread = new FileLoadThread(fileToLoad, startAddress, selectedFileFilter, params);
	    // As a daemon thread, it does not keep the application running if the window is closed
	    // during a load.
	    fileLoadThread.setDaemon(true);
	    fileLoadThread.start();
    }

    private void btnBrowseActionPerformed(ActionEvent evt)
    {
        switch (fileChooser.showOpenDialog(this))
	    {
	        case FileChooser.APPROVE_OPTION:
		    	
		    // Set the selected file name
		    	String fileName;
		    try
		    {
		        // The canonical path is what gets shown and loaded later. If it cannot be
		        // resolved, the field is left unchanged.
		        fileName = fileChooser.getSelectedFile().getCanonicalPath();
		    }
		    catch (java.io.IOException e)
		    {
		        Logger.error("ERROR: Could not resolve file path. (" + e + ")");
		        break;
		    }
		    txtFileName.setText(fileName);
		    txtFileName.setCaretPosition(fileName.length());
		    txtFileName.setToolTipText(fileName);
		    
		    // Set focus to the address field
		    focusAndSelectStartAddress();
		    
		    // Update the file type label and show/hide file options
		    FileFilter selectedFileFilter = fileChooser.getFileFilter();
		    if (selectedFileFilter == hexFileFilter)
		        lblFileType.setText("Intel HEX-format");
		    else if (selectedFileFilter == binaryFileFilter)
		        lblFileType.setText("Binary format");
		    else if (selectedFileFilter == delimHexFileFilter)
		        lblFileType.setText("Delimited hex value format");
		    // The delimiter and value size fields only apply to the delimited hex format, so they
		    // are shown only for that format.
		    boolean showDelimHexFields = (selectedFileFilter == delimHexFileFilter);
		    lblDelimChar.setVisible(showDelimHexFields);
		    txtDelimChar.setVisible(showDelimHexFields);
		    lblValueByteSize.setVisible(showDelimHexFields);
		    txtValueByteSize.setVisible(showDelimHexFields);
		}
    }

    private void btnHideActionPerformed(ActionEvent evt)
    {
        setVisible(false);
    }

    // Variables declaration - do not modify
    javax.swing.JButton btnBrowse;
    javax.swing.JButton btnHide;
    javax.swing.JButton btnLoad;
    javax.swing.JLabel jLabel1;
    javax.swing.JLabel jLabel2;
    javax.swing.JLabel jLabel3;
    javax.swing.JLabel jLabel5;
    javax.swing.JSeparator jSeparator1;
    javax.swing.JSeparator jSeparator2;
    javax.swing.JTextField jTextField2;
    javax.swing.JLabel lblDelimChar;
    javax.swing.JLabel lblFileType;
    javax.swing.JLabel lblValueByteSize;
    javax.swing.JTextField txtDelimChar;
    javax.swing.JTextField txtFileName;
    javax.swing.JTextField txtStartAddress;
    javax.swing.JTextField txtValueByteSize;
    // End of variables declaration
    
}
