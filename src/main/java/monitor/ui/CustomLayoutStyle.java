/*
 * Layout style that returns 3 pixels for every preferred gap and container gap, whatever the type
 * or components; register installs it as the shared instance that GroupLayouts use for default
 * gaps.
 */
package monitor.ui;

import java.awt.Container;

import javax.swing.JComponent;

import org.jdesktop.layout.LayoutStyle;

public class CustomLayoutStyle extends LayoutStyle {

	@Override
	public int getPreferredGap(JComponent component1, JComponent component2,
			int type, int position, Container container) {
		switch (type) {
		case RELATED:
			return 3;
		case INDENT:
			return 3;
		case UNRELATED:
			return 3;
		default:
			return 3;
		}
	}

	@Override
	public int getContainerGap(JComponent component, int position,
			Container container) {
		return 3;
	}
	
	public static void register() { LayoutStyle.setSharedInstance(new CustomLayoutStyle()); }
	
	/**
	 * Private, so register is the only way to create one.
	 */
	private CustomLayoutStyle() {}

}
