/*
 * Scroll pane that gets a Viewport instead of a plain JViewport, because JScrollPane obtains its
 * viewport through createViewport; the constructors only forward to JScrollPane.
 */
package monitor.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Modified version that allows to control the viewport using <code>Viewport</code>.
 */

@SuppressWarnings("serial")
public class ScrollPane extends JScrollPane {
	public ScrollPane() {
	}

	public ScrollPane( Component view) {
		super( view);
	}

	public ScrollPane( Component view, int vsbPolicy, int hsbPolicy) {
		super( view, vsbPolicy, hsbPolicy);
	}

	public ScrollPane( int vsbPolicy, int hsbPolicy) {
		super( vsbPolicy, hsbPolicy);
	}

	@Override
	protected JViewport createViewport() {
		return new Viewport();
	}
}
