/*
 * Swing panel that lets the user type a hexadecimal memory address and move a MemoryDisplay to it.
 * Pressing Enter in the address field and clicking Go both run the same handler. That handler
 * parses the text through the global architecture and shows an error dialog for text it cannot
 * parse or for values below zero or above the maximum address; any other value goes to the
 * display. After an error the field gets focus back with its text selected, so the user can retype
 * straight away. Hide only makes the panel invisible, and activate shows it again and refocuses
 * the field.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class GotoAddressPanel extends JPanel implements KeyListener
{

    /**
     * Receives each address that passes parsing and the range check; it is set once in the
     * constructor and used only by the Go handler.
     */
    protected MemoryDisplay memoryDisplay;


    public GotoAddressPanel(MemoryDisplay memoryDisplay)
    {
        initComponents();

        this.memoryDisplay = memoryDisplay;

        // This has to come after initComponents, because txtAddress does not exist before then;
        // the panel itself listens for Enter.
        txtAddress.addKeyListener(this);
    }


    /**
     * Disabling the panel greys out every direct child except btnHide, so the user can still close
     * the panel while it cannot be used. Passing true enables every child.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        Component[] comps = getComponents();

        for (int i = 0; i < comps.length; i++)
            comps[i].setEnabled(comps[i] == btnHide || enabled);

        super.setEnabled(enabled);
    }


    public void activate()
    {
        setVisible(true);
        // The panel is shown first, so it is already visible when the deferred focus request runs.
        focusAndSelectAddress();
    }


    public void keyPressed(KeyEvent e)
    {
        // Enter calls the Go handler with a null event, which the handler never reads; all other
        // keys are left to the text field.
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            btnGoActionPerformed(null);
    }


    public void keyReleased(KeyEvent e)
    {
    }


    public void keyTyped(KeyEvent e)
    {
    }


    protected void focusAndSelectAddress()
    {
        // requestFocusInWindow only works on a component that is showing. Deferring with
        // invokeLater lets the current event finish first, such as a modal error dialog closing or
        // a newly shown panel being laid out.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                txtAddress.requestFocusInWindow();
                txtAddress.selectAll();
            }
        });
    }


    private void initComponents()//GEN-BEGIN:initComponents
    {
        lbl = new JLabel();
        txtAddress = new NumericalTextField(16, false);
        btnGo = new JButton();
        btnHide = new JButton();
        jSeparator1 = new JSeparator();
        jLabel1 = new JLabel();

        setBorder(BorderFactory.createEtchedBorder());
        lbl.setFont(new Font("Tahoma", 1, 11));
        lbl.setText("Goto memory address");

        txtAddress.setFont(new Font("Monospaced", 0, 12));
        txtAddress.setHorizontalAlignment(JTextField.RIGHT);

        btnGo.setMnemonic('G');
        btnGo.setText("Go");
        btnGo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGoActionPerformed(evt);
            }
        });

        btnHide.setText("Hide");
        btnHide.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });

        jSeparator1.setOrientation(SwingConstants.VERTICAL);

        jLabel1.setText("Address (hex):");

        // Left to right the row holds the title, separator, caption, a 148-pixel address field,
        // Go, a stretchable gap of at least 83 pixels, then Hide. Extra width goes into that gap,
        // which keeps Hide at the right edge.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(lbl)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtAddress, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnGo)
                .addPreferredGap(LayoutStyle.RELATED, 83, Short.MAX_VALUE)
                .add(btnHide)
                .addContainerGap())
        );
        // All text components share one baseline; the separator starts at 23 pixels high and can
        // stretch with the panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jSeparator1, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(lbl)
                        .add(btnHide)
                        .add(jLabel1)
                        .add(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(btnGo)))
                .addContainerGap())
        );
    }//GEN-END:initComponents

    private void btnGoActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnGoActionPerformed
    {//GEN-HEADEREND:event_btnGoActionPerformed
        String text = txtAddress.getText();
        BigInteger addr = null;

        try
        {
            // Any parse failure comes back as NumberFormatException and is handled by the catch
            // below.
            addr = Globals.gArch.convertStringToMemoryAddressValue(text, NumberFormat.UNSIGNED_HEXADECIMAL);

            // The accepted range is zero to the maximum address, both ends included. With a
            // maximum of FFFF, the text FFFF is accepted and 10000 is rejected.
            if (addr.signum() < 0 || addr.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0)
            {
                JOptionPane.showMessageDialog(this,
                    "The address '" + text + "' is outside the valid address space range.",
                        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME)
                        + " - Goto memory address", JOptionPane.ERROR_MESSAGE);
                // Returning here skips displayAddress, so the display keeps its position, and
                // selecting the text lets the next keystroke replace the bad entry.
                focusAndSelectAddress();
                return;
            }
        }
        catch (NumberFormatException e)
        {
            JOptionPane.showMessageDialog(this,
                "The entry '" + text + "' is not a valid hexadecimal address string.",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME)
                    + " - Goto memory address", JOptionPane.ERROR_MESSAGE);
            // Same recovery as a range error: the display is left alone and the bad entry is
            // selected for retyping.
            focusAndSelectAddress();
            return;
        }

        // Reached only when the text parsed and lies inside the address space.
        memoryDisplay.displayAddress(addr);
    }//GEN-LAST:event_btnGoActionPerformed

    private void btnHideActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnHideActionPerformed
    {//GEN-HEADEREND:event_btnHideActionPerformed
        // The typed text stays in the field; activate selects it again later.
        setVisible(false);
    }//GEN-LAST:event_btnHideActionPerformed


    /**
     * These fields are built in initComponents, and setEnabled compares each child against btnHide
     * by identity.
     */
    JButton btnGo;
    JButton btnHide;
    JLabel jLabel1;
    JSeparator jSeparator1;
    JLabel lbl;
    JTextField txtAddress;

}
