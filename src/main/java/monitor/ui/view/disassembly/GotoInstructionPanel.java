/*
 * Lets the user type a symbol name or a hex address and asks an InstructionDisplay to show that
 * instruction. The Go button and Enter in the text field both run btnGoActionPerformed. That
 * handler first tries a symbol lookup, and only when no symbol matches does it parse hex and check
 * range and alignment. Every rejection shows an error dialog and reselects the field without
 * changing the display. activate shows the panel and focuses the field, and Hide only makes it
 * invisible.
 */
package monitor.ui.view.disassembly;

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
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.misc.NumberFormat;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

@SuppressWarnings("serial")
public class GotoInstructionPanel extends JPanel implements KeyListener {
  /**
   * Receives the resolved address. The key listener is added only after this is set, so Enter
   * cannot reach the handler before it has a target.
   */
  protected final InstructionDisplay instrDisplay;
  //
  public GotoInstructionPanel(InstructionDisplay instrDisplay) {
    initComponents();
    //
    this.instrDisplay = instrDisplay;
    //
    this.txtInstr.addKeyListener(this);
  }
  
  
  public void keyPressed(KeyEvent e) {
    // Passes a null event, which the handler never reads.
    if (e.getKeyCode() == KeyEvent.VK_ENTER)
      this.btnGoActionPerformed(null);
  }
  
  public void keyReleased(KeyEvent e) {
  }
  
  public void keyTyped(KeyEvent e) {
  }
  
  
  /**
   * Hide stays enabled whatever the flag, so the panel can still be dismissed while the rest is
   * disabled.
   */
  public void setEnabled(boolean enabled) {
    Component[] comps = this.getComponents();
    for (int i = 0; i < comps.length; i++)
      comps[i].setEnabled(comps[i] == this.btnHide ? true : enabled);
    super.setEnabled(enabled);
  }
  
  public void activate() {
    this.setVisible(true);
    //
    focusAndSelectInstrField();
  }
  
  protected void focusAndSelectInstrField() {
    // Focus and selection are queued after pending events, such as those caused by setVisible, so
    // the field is showable when focus is requested.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
	GotoInstructionPanel.this.txtInstr.requestFocusInWindow();
	GotoInstructionPanel.this.txtInstr.selectAll();
      }
    });
  }
  
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    jLabel1 = new JLabel();
    jLabel2 = new JLabel();
    txtInstr = new JTextField();
    btnGo = new JButton();
    btnHide = new JButton();
    jSeparator1 = new JSeparator();

    this.setBorder(BorderFactory.createEtchedBorder());

    jLabel1.setFont(new Font("Tahoma", 1, 11));
    jLabel1.setText("Goto instruction");

    jLabel2.setText("Address (hex) or symbol name:");

    txtInstr.setFont(new Font("Monospaced", 0, 12));

    btnGo.setMnemonic('G');
    btnGo.setText("Go");
    btnGo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        GotoInstructionPanel.this.btnGoActionPerformed(evt);
      }
    });

    btnHide.setText("Hide");
    btnHide.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        GotoInstructionPanel.this.btnHideActionPerformed(evt);
      }
    });

    jSeparator1.setOrientation(SwingConstants.VERTICAL);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(jLabel1)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jLabel2)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(txtInstr, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(btnGo)
        .addPreferredGap(LayoutStyle.RELATED, 103, Short.MAX_VALUE)
        .add(btnHide)
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(GroupLayout.LEADING)
          .add(GroupLayout.TRAILING, jSeparator1, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
          .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(jLabel1)
            .add(btnHide)
            .add(jLabel2)
            .add(btnGo)
            .add(txtInstr, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        .addContainerGap())
    );
  }//GEN-END:initComponents

  /**
   * Ends in displayInstruction only when an address was found. Each failed check returns early
   * after its dialog.
   */
  private void btnGoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGoActionPerformed
    String value = this.txtInstr.getText();
    //
    BigInteger address = null;
    // Try lookup symbol
    address = Globals.gArch.getDebugger().getSymbols().lookupAddress(value);
    // Try parse hex
    if (address == null) {
      try {
	address = Globals.gArch.convertStringToMemoryAddressValue(value,
								 NumberFormat.UNSIGNED_HEXADECIMAL);
      } catch (NumberFormatException e) {
	// Text that is neither a known symbol nor parseable hex ends here.
	JOptionPane.showMessageDialog(this,
				      "Please enter a valid symbol name or a valid address value.",
				      Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME)
				      + " - Disassembly",
				      JOptionPane.ERROR_MESSAGE);
	// Reselecting lets the user overwrite the bad entry at once.
	this.focusAndSelectInstrField();
	//
	return;
      }
      //
      if (address.compareTo(Globals.gArch.getMaxMemoryAddress()) >= 0) {
	// The check uses >= 0, so an address equal to getMaxMemoryAddress is also rejected.
	JOptionPane.showMessageDialog(this,
				      "The address value '" + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix() + value
				      + "' exceeds the maximum address value ("
				      + Globals.gArch.convertMemoryAddressValueToString(Globals.gArch.getMaxMemoryAddress(),
									NumberFormat.UNSIGNED_HEXADECIMAL,
									true, true)
				      + ").",
				      Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME)
				      + " - Disassembly",
				      JOptionPane.ERROR_MESSAGE);
	this.focusAndSelectInstrField();
	//
	return;
      }
      //
      if (!address.and(BigInteger.valueOf(Globals.gArch.getInstructionSize() - 1))
	  .equals(BigInteger.ZERO)) {
	// Masks with instruction size minus one. For example, with size 4 the mask is 3, so an address
	// ending in hex 2 leaves 2 and is rejected, while one ending in hex 4 leaves 0 and passes.
	JOptionPane.showMessageDialog(this,
				      "The address value '" + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix() + value
				      + "' is not aligned on an instruction address boundary.",
				      Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME)
				      + " - Disassembly",
				      JOptionPane.ERROR_MESSAGE);
	this.focusAndSelectInstrField();
	//
	return;
      }
    }
    //
    this.instrDisplay.displayInstruction(address);
  }//GEN-LAST:event_btnGoActionPerformed

  private void btnHideActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnHideActionPerformed
    // Only hides the panel; the typed text stays for the next activate, which selects it.
    this.setVisible(false);
  }//GEN-LAST:event_btnHideActionPerformed
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  JButton btnGo;
  JButton btnHide;
  JLabel jLabel1;
  JLabel jLabel2;
  JSeparator jSeparator1;
  JTextField txtInstr;
  // End of variables declaration//GEN-END:variables
}
