/*
 * Dockable window that acts as a logger output, appending each message in its colour to a message
 * view; the tab shows the window title.
 */
package monitor.ui;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.MessageView;

public class MessageWindow extends DockableWindow implements Logger.Output {
	public MessageWindow(String id, String title) {
		this(id, title, new MessageView());
	}
	
	public MessageWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
		
		// The content panel must be a MessageView, or this cast throws.
		msgView = (MessageView)pnlContent;
	}
	
	public void log(Object msgType, String msg, Color msgCl) {
		msgView.addMessage(msg, msgCl);
	}
	
	public String getTabText() { return getTitle(); }
	
	public void scrollToBottom() { msgView.scrollToBottom(); }
	
	private MessageView msgView;
}
