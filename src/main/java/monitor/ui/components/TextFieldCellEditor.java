/*
 * Text-field cell editor that listens to keys on its own field and cancels editing, discarding the
 * typed value, when Escape is pressed; the other key callbacks do nothing.
 */
package monitor.ui.components;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Modified version that can cancel editing by hitting ESC.
 */

@SuppressWarnings("serial")
public class TextFieldCellEditor extends DefaultCellEditor implements KeyListener {
	public TextFieldCellEditor( JTextField textField)
	{ super( textField); textField.addKeyListener( this); }

	public void keyPressed( KeyEvent e)
	{ if (e.getKeyCode() == KeyEvent.VK_ESCAPE) cancelCellEditing(); }

	public void keyReleased( KeyEvent e)
	{}

	public void keyTyped( KeyEvent e)
	{}
}
