/*
 * Holds listeners of one type and calls a reflected method on each of them on the Swing event
 * dispatch thread. Adds and removes made while a pass is running go to a copy of the list, which
 * replaces the live list once the pass ends, so the iteration never sees the list change.
 */
package monitor.ui;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class EventListenerList<Listener> {
	public EventListenerList() {
		listeners = new Vector<Listener>(1);
		modListeners = null;
		invocationInProgress = false;
	}
	
	public void addListener(Listener listener) {
		if (invocationInProgress) {
			// The first change during a pass copies the current list; later changes in the same
			// pass edit that same copy.
			if (modListeners == null)
				modListeners = new Vector<Listener>(listeners);
			
			modListeners.add(listener);
		} else {
			listeners.add(listener);
		}
	}
	
	public boolean removeListener(Listener listener) {
		if (invocationInProgress) {
			if (modListeners == null)
				modListeners = new Vector<Listener>(listeners);
			
			return modListeners.remove(listener);
		} else {
			return listeners.remove(listener);
		}
	}
	
	public void invoke(Method method, Object... methodParams) {
		invoke(true, method, methodParams);
	}
	
	/** Invokes a specified listener via a reflected method. Warning, no method arguments
	 * validity checking is done, so this method can throw exceptions.
	 * @param method The method to invoke.
	 * @param methodParams The parameters by which to invoke the method.
	 */
	public void invoke(boolean block, Method method, Object... methodParams) {
		// Non-blocking calls are queued on the dispatch thread and return at once.
		if (!block) {
			SwingUtilities.invokeLater(new EventInvokeThread(method, methodParams));
		} else {
			Toolkit.getDefaultToolkit().getSystemEventQueue();
			
			// On the dispatch thread the listeners are called directly, because invokeAndWait
			// cannot be called from that thread.
			if (EventQueue.isDispatchThread())
				invokeInternal(method, methodParams);
			else {
				try {
					SwingUtilities.invokeAndWait(new EventInvokeThread(method, methodParams));
				} catch (Exception e) {
					// Interruption or a listener failure on the dispatch thread surfaces as an
					// unchecked exception.
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	private void invokeInternal(Method method, Object... methodParams) {
		invocationInProgress = true;
		
		Iterator<Listener> listenerIter = listeners.iterator();
		while (listenerIter.hasNext()) {
			Listener listener = listenerIter.next();
			try {
				method.invoke(listener, methodParams);
			} catch (Exception e) {
				// A failing listener stops the pass, so later listeners are not called.
				throw new RuntimeException(e);
			}
		}
		invocationInProgress = false;
		// Applies the changes that were deferred during the pass.
		if (modListeners != null) {
			listeners = modListeners;
			modListeners = null;
		}
	}
	
	/**
	 * Carries the method and its arguments to the dispatch thread.
	 */
	private class EventInvokeThread implements Runnable {
		public EventInvokeThread(Method method, Object[] methodParams) {
			this.method = method;
			this.methodParams = methodParams;
		}
		
		public void run() {
			EventListenerList.this.invokeInternal(method, methodParams);
		}
		
		private final Method method;
		private final Object[] methodParams;
	}
	
	private Vector<Listener> listeners;
	private Vector<Listener> modListeners;
	private boolean invocationInProgress;
}
