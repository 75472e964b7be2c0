package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.ui.MainWindow;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A panel for filling a region of memory.
 *
 * @see MemoryView
 */
public class MemoryFillPanel extends JPanel implements SessionListener, DebugEventListener {

    /**
     * The memory view attached to this panel.
     */
    protected final MemoryView memoryView;
    /**
     * The format of the value field, given as a {@link NumberFormat}.
     */
    protected NumberFormat valueFormat;
    /**
     * The popup menu associated with the value format field.
     */
    protected NumberFormatPopupMenu valueFormatPopupMenu;

    /**
     * Creates a new memory fill panel.
     *
     * @param memoryView the memory view attached to this memory fill panel
     */
    public MemoryFillPanel(MemoryView memoryView) {
        // The generated components must exist before anything below touches txtValueFormat, cbSize
        // or the radio buttons.
        initComponents();

        this.memoryView = memoryView;

        // Set the popup menu on the value format field.
        JPopupMenu popupMenu = createValueFormatPopupMenu();
        txtValueFormat.setComponentPopupMenu(popupMenu);

        // Add all the memory element sizes to the element size combo
        // box.
        int[] memElemSizes = Globals.gArch.getMemoryElementSizes();
        // Combo box index i stands for memElemSizes[i]. updateValueField and
        // btnFillActionPerformed index getMemoryElementSizes() with the selected index, so the two
        // orders must stay the same.
        for (int i = 0; i < memElemSizes.length; i++) {
            String sizeName = Globals.gArch.getMemoryElementSizeName(
                    memElemSizes[i]);
            // Capitalises only the first letter and expects a non-empty name. For example, a size
            // of 2 named "word" becomes "Word (2-bytes)", and a size of 1 gets "-byte" with no
            // plural.
            sizeName = sizeName.substring(0, 1).toUpperCase() +
                    sizeName.substring(1);
            cbSize.addItem(sizeName + " (" + memElemSizes[i] +
                    "-byte" + (memElemSizes[i] == 1 ? "" : "s") + ")");
        }
        
        // Select the first memory size by default.
        cbSize.setSelectedIndex(0);

        // Set the initial value format field.
        valueFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
        // Keeps the popup's checked entry in step with the stored format. Only the format label is
        // refreshed here, not the value text.
        valueFormatPopupMenu.selectNumberFormat(valueFormat);
        updateValueFormatField();

        // Select the end address option as default.
        optEndAddress.setSelected(true);
        txtEndAddress.setEnabled(true);
        txtNumValues.setEnabled(false);

        // Attach this panel to listen to new sessions.
        Globals.gArch.addSessionListener(this);
    }

    /**
     * Attaches this panel to the debugger of the starting session.
     *
     * @param arch the architecture attached to this session listener
     */
    @Override
    public void onSessionPreStart(Architecture arch) {
        // Attach this panel as a debug event listener to the debugger
        // for the specified architecture reference.
        arch.getDebugger().addDebugEventListener(this);
    }
    
    /**
     * Nothing done on session start.
     *
     * @param arch the architecture attached to this session listener
     */
    @Override
    public void onSessionStart(Architecture arch) {
    }
    
    /**
     * Nothing done on session pre-end.
     *
     * @param arch the architecture attached to this session listener
     */
    @Override
    public void onSessionPreEnd(Architecture arch) {
    }

    /**
     * Detaches this panel from listening to the current session.
     *
     * @param arch the architecture attached to this session listener
     */
    @Override
    public void onSessionEnd(Architecture arch) {
        // Pairs with the listener added in onSessionPreStart, so a debugger is never left holding
        // this panel after its session ends.
        arch.getDebugger().removeDebugEventListener(this);
    }

    /**
     * Nothing done on session clear.
     *
     * @param arch the architecture attached to this session listener
     */
    @Override
    public void onSessionClear(Architecture arch) {
    }

    /**
     * Called when a debugger action starts.
     *
     * @param debugger the debugger that performed the debugger action
     */
    @Override
    public void onDebugActionStart(Debugger debugger) {
        // Re-applies the current enabled state so btnFill picks up the changed
        // areDebugActionsInProgress() result. The panel's own enabled flag stays as it was.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setEnabled(isEnabled());
            }
        });
    }

    /**
     * Called when a debugger action ends.
     *
     * @param debugger the debugger that performed the debugger action
     */
    @Override
    public void onDebugActionEnd(Debugger debugger) {
        // Same re-evaluation as at action start, so Fill becomes usable again once the action has
        // finished.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setEnabled(isEnabled());
            }
        });
    }

    /**
     * Nothing is done when a single step starts.
     *
     * @param debugger the debugger that performed the single step
     */
    @Override
    public void onSingleStepStart(Debugger debugger) {
        // The debug action start/end events will handle this.
    }

    /**
     * Nothing is done when a single step ends.
     *
     * @param debugger the debugger that performed the single step
     */
    @Override
    public void onSingleStepEnd(Debugger debugger) {
        // The debug action start/end events will handle this.
    }

    /**
     * Nothing is done when a continue operation starts.
     *
     * @param debugger the debugger that performed the continue operation
     */
    @Override
    public void onContinueStart(Debugger debugger) {
        // The debug action start/end events will handle this.
    }

    /**
     * Called when a continue operation ends.
     *
     * @param debugger the debugger that performed the continue
     *                 operation
     * @param forcedHalt <code>true</code> only if the continue
     *                    operation was forcefully halted by the user
     */
    @Override
    public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
        // The debug action start/end events will handle this.
    }

    /**
     * Called when a system reset occurs.
     *
     * @param debugger the debugger that reset the session
     */
    @Override
    public void onSystemReset(Debugger debugger) {
        // Nothing needs to be done here.
    }

    /**
     * Enables or disables the components in this panel.
     *
     * @param enabled <code>true</code> if this panel is enabled,
     *                <code>false</code> otherwise
     */
    @Override
    public void setEnabled(boolean enabled) {
        Component[] comps = getComponents();
        // The hide button stays enabled even when the panel is disabled, so the panel can always
        // be dismissed.
        for (int i = 0; i < comps.length; i++) {
            // Never disable the hide button
            comps[i].setEnabled(comps[i] == btnHide || enabled);
        }

        // The loop above enabled both range fields alike. These lines narrow it back to the field
        // chosen by the radio buttons, so they must come after the loop.
        txtEndAddress.setEnabled(enabled && optEndAddress.isSelected());
        txtNumValues.setEnabled(enabled && optNumValues.isSelected());
        // Fill stays disabled while any debug action runs, including a fill started from this
        // panel. This keeps a second fill from overlapping a running one.
        btnFill.setEnabled(enabled && 
                !Globals.gArch.getDebugger().areDebugActionsInProgress());

        // The superclass call comes last so that isEnabled() afterwards reports the requested
        // state.
        super.setEnabled(enabled);
    }
    
    /**
     * Activates this panel. This consists of showing the panel and
     * focusing the start address field.
     */
    public void activate() {
        setVisible(true);
        focusAndSelectStartAddress();
    }

    /**
     * Focus on the start address text field with its contents
     * selected.
     */
    public void focusAndSelectStartAddress() {
        // The focus request is deferred until pending events are processed, so it runs after any
        // visibility change made in the same event, such as in activate().
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                txtStartAddress.requestFocusInWindow();
                txtStartAddress.selectAll();
            }
        });
    }

    /**
     * Focus on the end address text field with its contents
     * selected.
     */
    public void focusAndSelectEndAddress() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                txtEndAddress.requestFocusInWindow();
                txtEndAddress.selectAll();
            }
        });
    }

    /**
     * Focus on the number of values text field with its contents
     * selected.
     */
    public void focusAndSelectNumValues() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                txtNumValues.requestFocusInWindow();
                txtNumValues.selectAll();
            }
        });
    }

    /**
     * Focus on the value text field with its contents selected.
     */
    public void focusAndSelectValue() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                txtValue.requestFocusInWindow();
                txtValue.selectAll();
            }
        });
    }
    
    /**
     * Creates the value format popup menu for this value format
     * text field.
     *
     * @return the popup menu created for this value format text field
     */
    protected JPopupMenu createValueFormatPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        // The old format is captured before valueFormat is overwritten, because the value text is
        // still written in the old format and must be parsed with it.
        valueFormatPopupMenu = new NumberFormatPopupMenu(popupMenu) {
            @Override
            protected void numberFormatSelected(int radix,
                    boolean signed) {
                // Save the old value format in case we have to update
                // the value field display.
                NumberFormat oldValueFormat = valueFormat;

                // Update the stored value format based on the format
                // selected.
                valueFormat =
                        NumberFormat.fromParameters(radix, signed);

                // Update the value format field.
                updateValueFormatField();

                // Update the value field.
                updateValueField(oldValueFormat);
            }
        };

        return popupMenu;
    }

    /**
     * Updates the value field based on the known value format.
     *
     * @param oldValueFormat the previous value format, to be used
     *                       for conversions to the new value format
     */
    protected void updateValueField(NumberFormat oldValueFormat) {
        // The element size comes from the combo box selection and decides the width used for the
        // conversion.
        int memElemSize = Globals.gArch.getMemoryElementSizes()[
                cbSize.getSelectedIndex()];

        // Convert the value field value from the old value format.
        BigInteger value;
        try {
            // The text is parsed with the previous format. Text that does not parse leaves the
            // field empty after the switch rather than keeping digits that are invalid in the new
            // radix.
            value = Util.convertFromString(txtValue.getText(),
                    memElemSize, oldValueFormat);
        } catch (NumberFormatException e) {
            value = null;
        }

        String newStr;
        if (value != null) {
            // The fourth argument is true for every radix except 10, the same choice made when
            // bound values are printed in btnFillActionPerformed.
            newStr = Util.convertToString(value, memElemSize,
                valueFormat, (valueFormat.getRadix() != 10), false);
        } else {
            newStr = "";
        }

        ((NumericalTextField) txtValue).setNumberFormat(
                valueFormat.getRadix(), valueFormat.isSigned());

        // The radix and signedness are set before the text, so the field is already in the new
        // format when the converted string arrives.
        txtValue.setText(newStr);
    }

    /**
     * Updates the value format field to reflect what number format
     * is being used.
     */
    protected void updateValueFormatField() {
        // Set the text of the value format field based on the
        // selected format.
        String text;
        switch (valueFormat) {
            case UNSIGNED_BINARY:
                text = "Unsigned binary";
                break;
            case SIGNED_BINARY:
                text = "Signed binary";
                break;
            case UNSIGNED_OCTAL:
                text = "Unsigned octal";
                break;
            case SIGNED_OCTAL:
                text = "Signed octal";
                break;
            case UNSIGNED_DECIMAL:
                text = "Unsigned decimal";
                break;
            case SIGNED_DECIMAL:
                text = "Signed decimal";
                break;
            case UNSIGNED_HEXADECIMAL:
                text = "Unsigned hexadecimal";
                break;
            case SIGNED_HEXADECIMAL:
                text = "Signed hexadecimal";
                break;
            // Reached only if NumberFormat gains a constant that has no label here.
            default:
                throw new IllegalStateException(
                        "Unknown number format.");
        }

        // Update the value format field.
        txtValueFormat.setText(text);
        // Scrolls back to the start so the beginning of the label shows in a narrow field.
        txtValueFormat.setCaretPosition(0);
    }

    /**
     * A thread that will perform the memory fill operation.
     */
    protected class FillThread extends Thread {

        /**
         * The panel that started this fill operation.
         */
        protected final MemoryFillPanel pnl;
        /**
         * The starting address of the range to have its values
         * filled, given as a <code>BigInteger</code>.
         */
        protected final BigInteger startAddress;
        /**
         * The ending address of the range to have its values
         * filled, given as a <code>BigInteger</code>. If this value
         * is <code>null</code>, then the fill operation will stop
         * based on the {@link #numValues} field.
         */
        protected final BigInteger endAddress;
        /**
         * The number of values to fill, beginning from the start
         * address. If {@link #endAddress} is not <code>null</code>,
         * then it will be ignored and its value should be set to -1.
         */
        protected final long numValues;
        /**
         * The value to be copied into the specified range of
         * addresses.
         */
        protected final BigInteger fillValue;
        /**
         * The size of the value in bytes.
         */
        protected final int fillValueByteSize;

        /**
         * Creates a new fill thread that will perform the memory
         * fill operation based on a range of addresses.
         *
         * @param pnl this panel
         * @param startAddress the starting address of the range to
         *                     have its values filled
         * @param endAddress the ending address of the range to
         *                   have its values filled
         * @param fillValue the value to be used in the fill
         * @param fillValueByteSize the size of the fill value in
         *                          bytes
         */
        public FillThread(MemoryFillPanel pnl,
                BigInteger startAddress, BigInteger endAddress,
                BigInteger fillValue, int fillValueByteSize) {
            this.pnl = pnl;
            this.startAddress = startAddress;
            this.endAddress = endAddress;
            this.fillValue = fillValue;
            this.fillValueByteSize = fillValueByteSize;
            // -1 marks the count as unused. run() checks endAddress first, so this constructor
            // always fills by range.
            this.numValues = -1;
        }

        /**
         * Creates a new fill thread that will perform the memory
         * fill operation based on a single address and a number
         * of values.
         *
         * @param pnl this panel
         * @param startAddress the starting address of the range to
         *                     have its values filled
         * @param numValues number of values to be filled
         * @param fillValue the value to be used in the fill
         * @param fillValueByteSize the size of the fill value in
         *                          bytes
         */
        public FillThread(MemoryFillPanel pnl,
                BigInteger startAddress, long numValues,
                BigInteger fillValue, int fillValueByteSize) {
            this.pnl = pnl;
            this.startAddress = startAddress;
            this.numValues = numValues;
            this.fillValue = fillValue;
            this.fillValueByteSize = fillValueByteSize;
            // A null endAddress is what sends run() to the count-based fill.
            this.endAddress = null;
        }

        /**
         * Runs the thread, performing the fill operation as
         * specified by the constructor
         * {@link #FillThread(MemoryFillPanel, BigInteger, BigInteger, BigInteger, int)}
         * or
         * {@link #FillThread(MemoryFillPanel, BigInteger, long, BigInteger, int)}.
         */
        @Override
        public void run() {
            // Save the previous cursor and then change the cursor to
            // wait. This will be the same cursor for the entire main
            // window.
            final MainWindow mainWnd = Globals.gUIManager.getMainWindow();
            // The cursor is saved before it is replaced so it can be restored afterwards, whatever
            // it was.
            final Cursor cursor = mainWnd.getCursor();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mainWnd.setCursor(Globals.gUIManager.getWaitCursor());
                }
            });

            // Perform the fill.
            Debugger debugger = Globals.gArch.getDebugger();
            // Starting a debug action fires the action-start event, which disables Fill on this
            // panel and on any other listener. The finally block guarantees the matching end
            // event, even on failure.
            debugger.startDebugAction(false);
            try {
                // Exactly one mode applies. If endAddress is null and numValues is -1, nothing is
                // filled, but the debug action still starts and ends.
                if (endAddress != null) {
                    // Fill from the start address to the end
                    // address.
                    debugger.getMemory().fillValues(startAddress,
                            endAddress, fillValue, fillValueByteSize);
                } else if (numValues != -1) {
                    // Fill for the specified number of values.
                    debugger.getMemory().fillValues(startAddress,
                            numValues, fillValue, fillValueByteSize);
                }
            } catch (MemoryAddressException e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(pnl,
                                "Memory address error.\n" +
                                e.getMessage(),
                                Globals.gArch.getUserInterface().getString(
                                UserInterface.STR_PROGRAM_BASE_NAME) +
                                " - Memory fill",
                                JOptionPane.ERROR_MESSAGE);
                        // An address error sends the user back to the start address, which is
                        // shared by both fill modes.
                        focusAndSelectStartAddress();
                    }
                });
            } catch (DebuggerException e) {
                // Other debugger failures are only logged. No dialog is shown.
                Logger.error("ERROR: Could not perform memory fill." +
                        " (" + e + ")");
            } finally {
                debugger.endDebugAction();
            }

            // Reset the cursor back to its previous state.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mainWnd.setCursor(cursor);
                }
            });
        }
    }

    // Variables declaration - do not modify
    ButtonGroup rangeTypeBtnGroup;
    JButton btnFill;
    JButton btnHide;
    JComboBox cbSize;
    JLabel jLabel1;
    JLabel jLabel2;
    JLabel jLabel3;
    JLabel jLabel4;
    JLabel jLabel5;
    JLabel jLabel6;
    JLabel jLabel7;
    JLabel jLabel8;
    JLabel jLabel9;
    JSeparator jSeparator1;
    JSeparator jSeparator2;
    JRadioButton optEndAddress;
    JRadioButton optNumValues;
    JTextField txtEndAddress;
    JTextField txtNumValues;
    JTextField txtStartAddress;
    JTextField txtValue;
    JTextField txtValueFormat;
    // End of variables declaration//GEN-END:variables

    /*
     * This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed"
    // desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        rangeTypeBtnGroup = new ButtonGroup();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        // Address fields accept hexadecimal digits, matching the UNSIGNED_HEXADECIMAL parsing in
        // btnFillActionPerformed.
        txtStartAddress = new NumericalTextField(16, false);
        txtEndAddress = new NumericalTextField(16, false);
        jSeparator1 = new JSeparator();
        jLabel4 = new JLabel();
        cbSize = new JComboBox();
        jLabel5 = new JLabel();
        txtValue = new NumericalTextField(0, false);
        btnHide = new JButton();
        btnFill = new JButton();
        jLabel6 = new JLabel();
        txtValueFormat = new JTextField();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jSeparator2 = new JSeparator();
        optEndAddress = new JRadioButton();
        optNumValues = new JRadioButton();
        jLabel3 = new JLabel();
        jLabel9 = new JLabel();
        // The count field accepts decimal digits, matching the Long.valueOf parsing of its text.
        txtNumValues = new NumericalTextField(10, false);

        setBorder(BorderFactory.createEtchedBorder());

        jLabel1.setText("Specify addresses in hexadecimal.");

        jLabel2.setHorizontalAlignment(4);
        jLabel2.setText("Start address:");

        txtStartAddress.setFont(new Font("Monospaced", 0, 12));
        txtStartAddress.setHorizontalAlignment(4);

        txtEndAddress.setFont(new Font("Monospaced", 0, 12));
        txtEndAddress.setHorizontalAlignment(4);

        jLabel4.setText("Size:");

        jLabel5.setText("Value:");

        txtValue.setFont(new Font("Monospaced", 0, 12));
        txtValue.setHorizontalAlignment(4);

        btnHide.setText("Hide");
        btnHide.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });

        btnFill.setMnemonic('F');
        btnFill.setText("Fill");
        btnFill.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnFillActionPerformed(evt);
            }
        });

        jLabel6.setText("Format:");

        txtValueFormat.setEditable(false);
        txtValueFormat.setText("Unsigned hexadecimal");
        txtValueFormat.setOpaque(false);

        jLabel7.setHorizontalAlignment(4);
        jLabel7.setText("Right-click on box to change format.");

        jLabel8.setFont(new Font("Tahoma", 1, 11));
        jLabel8.setText("Memory fill");

        rangeTypeBtnGroup.add(optEndAddress);
        // This panel's ButtonGroup keeps the two range options mutually exclusive. The constructor
        // applies the matching field enablement.
        optEndAddress.setSelected(true);
        optEndAddress.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        optEndAddress.setMargin(new Insets(0, 0, 0, 0));
        optEndAddress.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                optEndAddressActionPerformed(evt);
            }
        });

        rangeTypeBtnGroup.add(optNumValues);
        optNumValues.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        optNumValues.setMargin(new Insets(0, 0, 0, 0));
        optNumValues.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                optNumValuesActionPerformed(evt);
            }
        });

        jLabel3.setHorizontalAlignment(4);
        jLabel3.setText("End address:");

        jLabel9.setHorizontalAlignment(4);
        jLabel9.setText("# of values:");

        txtNumValues.setHorizontalAlignment(4);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                    .add(jLabel8)
                    .addPreferredGap(LayoutStyle.RELATED, 58, Short.MAX_VALUE)
                    .add(btnHide))
                .add(GroupLayout.TRAILING, jSeparator2, GroupLayout.DEFAULT_SIZE, 174,
                    Short.MAX_VALUE)
                .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                            .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(optNumValues, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(optEndAddress))
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel9, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)
                            .add(jLabel3, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)))
                        .add(jLabel2, GroupLayout.PREFERRED_SIZE, 89,
                            GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                        .add(txtEndAddress)
                        .add(txtStartAddress, GroupLayout.DEFAULT_SIZE, 81, Short.MAX_VALUE)
                        .add(txtNumValues)))
                .add(jLabel1, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel5)
                            .add(jLabel4)
                            .add(jLabel6))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(cbSize, 0, 101, Short.MAX_VALUE)
                            .add(txtValueFormat)
                            .add(txtValue, GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE)))
                    .add(btnFill)
                    .add(GroupLayout.LEADING, jLabel7)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(btnHide)
                    .add(jLabel8))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 14,
                    GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(txtStartAddress, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(optEndAddress)
                    .add(txtEndAddress, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel3))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(optNumValues)
                    .add(jLabel9)
                    .add(txtNumValues, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(cbSize, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(txtValue, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(txtValueFormat, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel7)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnFill)
                .addContainerGap(65, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Performs the memory fill operation.
     *
     * @param evt the action event triggered by the fill button
     */
    private void btnFillActionPerformed(ActionEvent evt) {
        // Convert the starting address into a BigInteger.
        BigInteger startAddress;
        try {
            // Addresses are always read as unsigned hexadecimal, whatever valueFormat is set to.
            startAddress = Globals.gArch.convertStringToMemoryAddressValue(
                    txtStartAddress.getText(), 
                    NumberFormat.UNSIGNED_HEXADECIMAL);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,
                "Please enter a valid start address.",
                Globals.gArch.getUserInterface().getString(
                    UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
            focusAndSelectStartAddress();
            return;
        }
        // Check if the starting address exceeds the maximum address.
        if (startAddress.compareTo(
                Globals.gArch.getMaxMemoryAddress()) > 0) {
            JOptionPane.showMessageDialog(this,
                "Starting address exceeds maximum address value.",
                Globals.gArch.getUserInterface().getString(
                    UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
            focusAndSelectStartAddress();
            return;
        }

        // Get the value for the end address field.
        BigInteger endAddress = null;
        // The end address is read and checked only in end-address mode. Otherwise endAddress stays
        // null, which selects the count-based thread.
        if (optEndAddress.isSelected()) {
            try {
                endAddress = Globals.gArch.convertStringToMemoryAddressValue(
                        txtEndAddress.getText(), 
                        NumberFormat.UNSIGNED_HEXADECIMAL);
            } catch (NumberFormatException e) {
                // Display an error message, focus on the text field,
                // and do not update anything.
                JOptionPane.showMessageDialog(this,
                    "Please enter a valid end address.",
                    Globals.gArch.getUserInterface().getString(
                        UserInterface.STR_PROGRAM_BASE_NAME) +
                        " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectEndAddress();
                return;
            }
            // Check if the end address exceeds the maximum address.
            if (endAddress.compareTo(
                    Globals.gArch.getMaxMemoryAddress()) > 0) {
                JOptionPane.showMessageDialog(this,
                    "Ending address exceeds maximum address value.",
                    Globals.gArch.getUserInterface().getString(
                        UserInterface.STR_PROGRAM_BASE_NAME) +
                        " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectEndAddress();
                return;
            }
            // Check if the start address exceeds the end address.
            if (startAddress.compareTo(endAddress) > 0) {
                // Equal start and end addresses pass this check. Only a start strictly greater
                // than the end is rejected.
                JOptionPane.showMessageDialog(this,
                    "Start address exceeds end address.",
                    Globals.gArch.getUserInterface().getString(
                        UserInterface.STR_PROGRAM_BASE_NAME) +
                        " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectStartAddress();
                return;
            }
        }

        // Get the value for the number of values field.
        long numValues = -1;
        // In end-address mode numValues stays -1, which FillThread treats as unused.
        if (optNumValues.isSelected()) {
            try {
                // The count is parsed as a decimal long.
                numValues = Long.valueOf(txtNumValues.getText());
            } catch (NumberFormatException e) {
                // Display an error message, focus on the text field,
                // and do not update anything.
                JOptionPane.showMessageDialog(this,
                    "Please enter a valid number of values.",
                    Globals.gArch.getUserInterface().getString(
                        UserInterface.STR_PROGRAM_BASE_NAME) +
                        " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectNumValues();
                return;
            }
        }

        // Get the value to be used in the fill.
        int valueByteSize =
                Globals.gArch.getMemoryElementSizes()[
                cbSize.getSelectedIndex()];
        BigInteger fillValue;
        try {
            // The value text is parsed in the current valueFormat with the selected element width.
            fillValue = Util.convertFromString(txtValue.getText(),
                    valueByteSize, valueFormat);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,
                "Invalid fill value.",
                Globals.gArch.getUserInterface().getString(
                UserInterface.STR_PROGRAM_BASE_NAME) +
                " - Memory fill", JOptionPane.ERROR_MESSAGE);
            focusAndSelectValue();
            return;
        }

        // Verify that the fill value is within the minimum and
        // maximum acceptable values if it is signed (two's
        // complement format).
        if (valueFormat.isSigned()) {
            // Check if it is lower than the bounds value.
            BigInteger bound = BigInteger.ONE.shiftLeft(
                    (valueByteSize * 8) - 1).negate();
            if (fillValue.compareTo(bound) < 0) {
                String boundStr = Util.convertToString(bound,
                        valueByteSize, valueFormat,
                        (valueFormat.getRadix() != 10), true);
                JOptionPane.showMessageDialog(this,
                    "Fill value '" + valueFormat.getPrefix() + 
                    txtValue.getText() + 
                    "' exceeds the lower bound value (" + boundStr + ").",
                    Globals.gArch.getUserInterface().getString(
                    UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectValue();
                return;
            }

            // Check if it exceeds the upper bound value.
            bound = bound.negate().subtract(BigInteger.ONE);
            if (fillValue.compareTo(bound) > 0) {
                String boundStr = Util.convertToString(bound,
                        valueByteSize, valueFormat,
                        (valueFormat.getRadix() != 10), true);
                JOptionPane.showMessageDialog(this,
                    "Fill value '" + valueFormat.getPrefix() + 
                    txtValue.getText() + 
                    "' exceeds the upper bound value (" + boundStr + ").",
                    Globals.gArch.getUserInterface().getString(
                    UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectValue();
                return;
            }
        } else {
            // Verify the fill value against the maximum unsigned
            // value.
            BigInteger bound = BigInteger.ONE.shiftLeft(
                    valueByteSize * 8).subtract(BigInteger.ONE);
            if (fillValue.compareTo(bound) > 0) {
                String boundStr = Util.convertToString(bound,
                        valueByteSize, valueFormat,
                        (valueFormat.getRadix() != 10), true);
                JOptionPane.showMessageDialog(this,
                    "Fill value '" + valueFormat.getPrefix() + 
                    txtValue.getText() + 
                    "' exceeds the upper bound value (" + boundStr + ").",
                    Globals.gArch.getUserInterface().getString(
                    UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectValue();
                return;
            }
        }

        // Create and start a new fill thread.
        Thread memFillThread = null;
        // The radio selection decided above means only one of endAddress and numValues is set,
        // which picks the constructor.
        if (endAddress != null) {
            memFillThread = new FillThread(this, startAddress, endAddress,
                fillValue, valueByteSize);
        } else if (numValues != -1) {
            memFillThread = new FillThread(this, startAddress, numValues,
                fillValue, valueByteSize);
        }
        // As a daemon, the fill thread does not keep the JVM alive after the application exits.
        // The work runs off the event thread so the UI stays responsive during a long fill.
        memFillThread.setDaemon(true);
        memFillThread.start();
    }

    /**
     * Handler for number of values radio button.
     *
     * @param evt the action event triggered by the number of values
     *            radio button
     */
    private void optNumValuesActionPerformed(ActionEvent evt) {
        txtEndAddress.setEnabled(false);
        txtNumValues.setEnabled(true);

        // Focus moves to the field that has just been enabled.
        focusAndSelectNumValues();
    }

    /**
     * Handler for end address radio button.
     *
     * @param evt the action event triggered by the end address
     *            radio button
     */
    private void optEndAddressActionPerformed(ActionEvent evt) {
        txtEndAddress.setEnabled(true);
        txtNumValues.setEnabled(false);

        // Focus moves to the field that has just been enabled.
        focusAndSelectEndAddress();
    }

    /**
     * Handler for hide button.
     *
     * @param evt the action event triggered by the hide button
     */
    private void btnHideActionPerformed(ActionEvent evt) {
        setVisible(false);
    }
}
