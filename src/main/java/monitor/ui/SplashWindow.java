/*
 * Undecorated window that shows one centered line of text and is itself centered on screen. On
 * each side the label is padded by a fixed gap of half its preferred size plus the container gap.
 * For example, a 200x16 label gives width 400 and height 32, so the fixed gaps are 100 left and
 * right and 8 above and below.
 */
package monitor.ui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;

public class SplashWindow extends JWindow
{
	public SplashWindow(String id, String text)	{
		JLabel lbl = new JLabel(text, SwingConstants.CENTER);
		Dimension lblSize = lbl.getPreferredSize();

		GroupLayout layout = new GroupLayout(getContentPane());
		// JWindow.setLayout forwards to the content pane, which is the container this GroupLayout
		// was built for.
		setLayout(layout);
		final int width = 2 * lblSize.width;
		final int height = 2 * lblSize.height;

		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.add(width / 4, width / 4, width / 4)
				.add(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(width / 4, width / 4, width / 4)
				.addContainerGap()
		);
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.add(height / 4, height / 4, height / 4)
				.add(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(height / 4, height / 4, height / 4)
				.addContainerGap()
		);
		pack();

		// Uses the packed preferred size, so the position computed below is centered for the final
		// window size.
		Dimension size = getPreferredSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(size.width, size.height);
		setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}
}
