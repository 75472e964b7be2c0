/*
 * Message window that also brings itself forward and scrolls to the newest entry whenever an
 * error-type message is logged.
 */
package monitor.ui;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;

public class ErrorLogWindow extends MessageWindow {
	public ErrorLogWindow(String id, String title) {
		super(id, title);
	}
	
	public ErrorLogWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
	}
	
	public void log(Object msgType, String msg, Color msgCl) {
		super.log(msgType, msg, msgCl);
		
		// Compared by reference, so only the exact MSG_ERROR object triggers display.
		if (msgType == Logger.MSG_ERROR) {
			display();
			scrollToBottom();
		}
	}
}
