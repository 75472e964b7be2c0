/*
 * Swing panel that edits where one section is placed: a titled border naming the section, a combo
 * box of memory devices and a text field for the start offset. Callers fill the combo with
 * clearMemoryDevices then setMemoryDevices, pick an entry with setMemoryDevice, and read the
 * choice back with getMemoryDevice and getStartOffset. The offset comes back as the raw text
 * typed, not parsed. setSectionName relies on the border installed by initComponents staying a
 * TitledBorder.
 */
package monitor.architecture.nios2.ui;

import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Panel for choosing the memory device and start offset of a section.
 */ 
public class SectionConfigPnl extends JPanel
{
    /** Creates new form SectionConfigPnl */
    public SectionConfigPnl()
    {
        initComponents();
    }

    public void setSectionName(String sectionName)
    {
        // The cast holds only while the border set in initComponents is kept; installing a border
        // that is not a TitledBorder makes this throw ClassCastException.
        TitledBorder border = (TitledBorder)getBorder();
        border.setTitle(sectionName + " section");
    }
    
    public void clearMemoryDevices()
    {
        cbMemoryDevice.removeAllItems();
    }
    
    /**
     * Items are appended, not replaced, so calling this again without clearMemoryDevices first
     * leaves repeated devices in the list.
     */
    public void setMemoryDevices(List<?> memoryDevices)
    {
        Iterator<?> iter = memoryDevices.iterator();
        while (iter.hasNext())
            cbMemoryDevice.addItem(iter.next());
    }
    
    public void setMemoryDevice(Object memoryDevice)
    {
        // A null device falls back to the first entry, and setSelectedIndex(0) throws
        // IllegalArgumentException on an empty combo, so devices must be loaded first. A non-null
        // item that is not in the list leaves the current selection unchanged because the combo is
        // not editable.
        if (memoryDevice != null)
            cbMemoryDevice.setSelectedItem(memoryDevice);
        else
            cbMemoryDevice.setSelectedIndex(0);
    }
    
    public Object getMemoryDevice()
    {
        // Returns null when the combo has no selection, for example right after
        // clearMemoryDevices.
        return cbMemoryDevice.getSelectedItem();
    }
    
    public void setStartOffset(String startOffset)
    {
        txtStartOffset.setText(startOffset);
    }
    
    public String getStartOffset()
    {
        return txtStartOffset.getText();
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        // JPanel does not pass its enabled state on to child components, so both editors are
        // switched explicitly; the labels keep their own state.
        super.setEnabled(enabled);
        cbMemoryDevice.setEnabled(enabled);
        txtStartOffset.setEnabled(enabled);
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {//GEN-BEGIN:initComponents
        lblMemoryDevice = new JLabel();
        cbMemoryDevice = new JComboBox<>();
        lblStartOffset = new JLabel();
        txtStartOffset = new NumericalTextField(16, false);

        // Placeholder title shown until setSectionName replaces it.
        setBorder(BorderFactory.createTitledBorder("<section name> section"));
        lblMemoryDevice.setText("Memory device:");
        lblStartOffset.setText("Start offset in device (hex):");
        // The offset starts at zero so getStartOffset has a value before any caller sets one.
        txtStartOffset.setText("0");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Two columns: labels on the left, and editors on the right with a preferred width of 146
        // that stretch as the panel widens.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblStartOffset)
                    .add(lblMemoryDevice))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(cbMemoryDevice, 0, 146, Short.MAX_VALUE)
                    .add(txtStartOffset, GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each label shares a baseline with its editor, and the last container gap absorbs extra
        // height so the rows stay at the top.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblMemoryDevice)
                    .add(cbMemoryDevice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblStartOffset)
                    .add(txtStartOffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents
    // </editor-fold>
    JComboBox cbMemoryDevice;
    JLabel lblMemoryDevice;
    JLabel lblStartOffset;
    JTextField txtStartOffset;
}
