/*
 * Modal dialog that shows a title, a read-only wrapped text pane holding the license text, and a
 * Close button that disposes it. The constructor first builds and packs the components, so the
 * packed size is known when it centres the dialog over the parent frame. It then fills the text
 * pane line by line from a classpath resource. If any step of that loading fails, a fixed fallback
 * message replaces the text.
 */
package monitor.ui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.text.Document;
import javax.swing.text.Position;

import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class AboutDialog extends JDialog {

	public AboutDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		
		// The parent must not be null, since its bounds are read directly to place the dialog.
		Rectangle parentRect = parent.getBounds();
		Rectangle thisRect = getBounds();
		
		// Centres each axis on the parent: a parent at x=100 and 800 wide with a 500-wide dialog
		// gives x = (800-500)/2 + 100 = 250; a dialog wider than its parent gets a negative offset
		// and overhangs both sides.
		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		
		setBounds(thisRect);
		
		// Load the license text
		try {
			// A missing resource gives a null stream, which makes the reader constructor throw;
			// the catch below then shows the fallback text. Bytes are decoded with the platform
			// default charset.
			BufferedReader licenseIn = new BufferedReader(new InputStreamReader(AboutDialog.class.getResourceAsStream("/monitor/license.txt")));
			Document doc = licText.getDocument();
			Position docEnd = doc.getEndPosition();
			String line;
			
			while ((line = licenseIn.readLine()) != null) {
				// The document's end position sits one past its implicit trailing newline, so
				// getOffset() - 1 is the end of the real content; re-reading the offset before
				// each insert appends in order. readLine strips line terminators, so the newline
				// is inserted again separately.
				doc.insertString(docEnd.getOffset() - 1, line, null);
				doc.insertString(docEnd.getOffset() - 1, "\n", null);
			}
			
			licenseIn.close();
		} catch (Exception e) {
			licText.setText("Could not load license file. Please see the license file that accompanies the installation.");
		}
		
		licText.setLineWrap(true);
	}

	private void initComponents() {
		lblTitle = new JLabel();
		btnClose = new JButton();
		licScrollPane = new JScrollPane();
		licText = new TextPane();

		// setModal(true) here overrides the modal flag passed to the constructor, so the dialog is
		// always modal.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Contoso Debug Client");
		setModal(true);
		lblTitle.setText("Contoso Debug Client 2.2");

		btnClose.setText("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCloseActionPerformed(evt);
			}
		});

		licText.setEditable(false);
		licScrollPane.setViewportView(licText);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The scroll pane starts 466 wide and absorbs all extra width, while the Close button is
		// right-aligned in the same column.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																licScrollPane,
																GroupLayout.DEFAULT_SIZE,
																466,
																Short.MAX_VALUE)
														.add(lblTitle)
														.add(GroupLayout.TRAILING,
																btnClose))
										.addContainerGap()));
		// Stacks the title, the license pane (preferred height 309) and the button; only the
		// license pane grows vertically.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(lblTitle)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(licScrollPane,
												GroupLayout.DEFAULT_SIZE,
												309, Short.MAX_VALUE)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(btnClose).addContainerGap()));

		// Packing here lets the constructor read the final size for centring.
		pack();
	}

	private void btnCloseActionPerformed(ActionEvent evt) {
		dispose();
	}

	JButton btnClose;

	JLabel lblTitle;

	JScrollPane licScrollPane;

	TextPane licText;

}
