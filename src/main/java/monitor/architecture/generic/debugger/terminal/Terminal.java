package monitor.architecture.generic.debugger.terminal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.EventListenerList;

/**
 * The <code>Terminal</code> class is used by the {@link Debugger} class to 
 * interact with the architecture's terminal. Different classes implement this
 * interface to handle different architecture's terminal.
 */
public abstract class Terminal implements Runnable, SessionListener {
	
	/**
	 * Shared between the read thread and whichever thread calls stop(); volatile so the read loop
	 * sees the change.
	 */
	protected final Debugger   debugger;
	
	protected BufferedInputStream termIn;
	protected OutputStream        termOut;
	
	private volatile boolean stop;
	
	protected Thread readThread;
	
	protected EventListenerList<TerminalListener> terminalListeners;
	
	protected boolean       inEscapeSeq;
	protected StringBuilder escapeSeq;
	protected Matcher       escapeSeqMatcher;
	
	protected long rateMeasureStartTime;
	protected int  rateMeasureCharCount;
	
	public Terminal(Debugger debugger) {
		this.debugger = debugger;
		this.stop = false;
		this.terminalListeners = new EventListenerList<TerminalListener>();
		// Registers with the architecture's session listeners; onSessionClear removes it again.
		debugger.getArchitecture().addSessionListener(this);
	}
	
	public Debugger getDebugger() {
		return debugger;
	}
	
	public void onSessionPreStart(Architecture arch) {
	}

	public void onSessionStart(Architecture arch) {
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		// A session end shuts down the backend and waits for the read thread, through stop().
		stop();
	}

	public void onSessionClear(Architecture arch) {
		arch.removeSessionListener(this);
	}
	
	/**
	 * Registers a {@link TerminalListener} object.
	 */
	public void addTerminalListener(TerminalListener listener) {
		terminalListeners.addListener(listener);
	}

	/**
	 * Removes a {@link TerminalListener} object.
	 * 
	 * @return <code>true</code> if the listener is removed, or <code>false</code> if
	 *         the listener is not found.
	 */
	public boolean removeTerminalListener(TerminalListener listener) {
		return terminalListeners.removeListener(listener);
	}
	
	/**
	 * Sends text to the terminal as input.
	 */
	public void sendText(String text) {
		// Before launch() the stream is null and the text is dropped without error.
		if(termOut!=null) {
			try {
				for(int i=0; i<text.length(); i++) {
					// OutputStream.write(int) keeps only the low 8 bits, so characters above 255
					// lose their high byte.
					termOut.write(text.charAt(i));
				}
				termOut.flush();
				
			} catch(IOException e) {
				Logger.error( "ERROR: Could not write text to terminal. (" 
						+ e +")" );
			}
		}
	}
	
	/**
	 * Launches the terminal. The backend is launched first; if that succeeds,
	 * its input and output streams are taken and a daemon thread is started
	 * that reads from the input stream.
	 * 
	 * @return <code>false</code> if the backend could not be launched.
	 */
	public boolean launch() {
		if(!launchBackend()) {
			return false;
		}
		termIn = getInputStream();
		termOut = getOutputStream();
		// Reset so a terminal stopped earlier can be launched again.
		stop = false;
		readThread = new Thread(this, "Terminal.run");
		// Daemon, so a read thread still running does not keep the JVM alive.
		readThread.setDaemon(true);
		readThread.start();
		return true;
	}
	
	/**
	 * Launches the backend interface for the terminal. 
	 */
	protected abstract boolean launchBackend();
	
	/**
	 * Gets the input stream for the terminal.
	 */
	protected abstract BufferedInputStream getInputStream();
	
	/**
	 * Gets the output stream for the terminal.
	 */
	protected abstract OutputStream getOutputStream();
	
	/**
	 * The method is designed to run in a second thread. It reads characters
	 * from <code>termIn</code>, parses escape sequences and passes plain
	 * characters and recognized commands on to the registered listeners.
	 */
	public void run() {
		try {
			inEscapeSeq = false;
			escapeSeq = new StringBuilder();
			int ch;
			rateMeasureStartTime = System.currentTimeMillis();
			while(!stop) {
				// Polls available() instead of blocking in read(), so the stop flag is rechecked
				// about every millisecond.
				while(termIn.available()<1 && !stop) {
					// Wait for input without busy-looping
					try {
						Thread.sleep(1);
					} catch(InterruptedException e) {
					}
				}
				
				if(stop) return;
				
				ch = termIn.read();
				if(ch==-1) {
					Logger.warning("WARNING: EOF reached in terminal input stream.");
					return;
				}
				
				// Every byte counts toward the rate limit, including escape-sequence bytes.
				rateMeasureCharCount++;
				
				if(inEscapeSeq) {
					// The buffer holds only the bytes after ESC. The ESC itself is never stored.
					escapeSeq.append((char)ch);
					
					// Check if we have ended escape sequence
					int match = matchEscapeSeq();
					// On PARTIAL_MATCH nothing is emitted and reading continues.
					if(match!=PARTIAL_MATCH) {
						if(match==NO_MATCH) {
							// Unknown escape sequence; output directly
							for(int i=0; i<escapeSeq.length(); i++) {
								onTerminalChar(escapeSeq.charAt(i));
							}
							inEscapeSeq = false;
						} else {
							final CommandInfo ci = COMMAND_INFO[match];
							String[] params = null;
							if(ci.paramIndex!=null) {
								params = new String[ci.paramIndex.length];
								for(int p=0; p<params.length; p++) {
									// Groups come from the matcher that matchEscapeSeq stored. For
									// "[A" the count group is an empty string, and for "[5A" it is
									// "5".
									params[p] = escapeSeqMatcher.group(ci.paramIndex[p]);
								}
							}
							Command cmd = new Command(ci.type, params);
							onTerminalCommand(cmd);
							inEscapeSeq = false;
						}
					}
				} else if(ch==27) {
					inEscapeSeq = true;
					// Starts a new sequence, dropping any unfinished one.
					escapeSeq.delete(0, escapeSeq.length());
				} else {
					onTerminalChar((char)ch);
				}
				
				long curTime = System.currentTimeMillis();
				long deltaTime = curTime - rateMeasureStartTime;
				
				// Throttles when more than one character arrives per 3 ms on average. For example,
				// 200 characters in 500 ms gives 600 > 500, so the loop sleeps 100 ms and starts a
				// new window.
				if(rateMeasureCharCount*3 > deltaTime) {
					// Don't allow the user to flood screen with characters
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {
					}
					rateMeasureStartTime = curTime;
					rateMeasureCharCount = 0;
				} else if(deltaTime>500) {
					// Reset tests
					rateMeasureStartTime = curTime;
					rateMeasureCharCount = 0;
				}
			}
		} catch(IOException e) {
			// stop() closes the streams, so an exception after stop is part of shutdown and is not
			// logged.
			if(!stop) Logger.error( "ERROR: I/O exception while reading from " +
					"Nios II terminal. ("+ e + ")" );
		}
	}
	
	/**
	 * Stops the terminal interface. This method first signals the thread spawned
	 * by {@link #launch()} to stop by setting <code>stop</code> flag to
	 * <code>true</code>. It then stops the backend, closes <code>termIn</code>
	 * and <code>termOut</code> and waits for the read thread to finish.
	 */
	public void stop() {
		// termOut is set only by launch(), so a terminal that was never launched has nothing to
		// stop.
		if(termOut==null) return;
		// The flag must be set before the streams are closed, so the read thread treats the
		// resulting IOException as shutdown.
		stop = true;
		stopBackend();
		try {
			termIn.close();
			termOut.close();
		} catch(IOException e) {
		}
		// Wait for readThread to stop
		while(readThread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
			}
		}
	}
	
	/**
	 * Stops the terminal backend.
	 */
	protected abstract void stopBackend();
	
	/**
	 * Notifies the listeners of a plain character read from the terminal.
	 */
	protected void onTerminalChar(char ch) {
		try {
			// Listeners run on the read thread, once for each character.
			terminalListeners.invoke(false, TerminalListener.class.getMethod("onTerminalChar", 
					Terminal.class, Character.TYPE), new Object[]{this, ch});
		} catch(NoSuchMethodException e) {
			// Thrown only if TerminalListener lacks this exact signature.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Notifies the listeners of a command read from the terminal.
	 */
	protected void onTerminalCommand(Command cmd) {
		try {
			terminalListeners.invoke(false, TerminalListener.class.getMethod("onTerminalCommand", 
					Terminal.class, Command.class), new Object[]{this, cmd});
		} catch(NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Flag returned by {@link #matchEscapeSeq()} to indicate that the current
	 * escape sequence read so far partially matches a known sequence, and more
	 * characters need to be read.
	 */
	protected final static int PARTIAL_MATCH = -1;
	
	/**
	 * Flag returned by {@link #matchEscapeSeq()} to indicate that the current
	 * escape sequence read so far does not match any known sequence, and no more
	 * characters needs to be read.
	 */
	protected final static int NO_MATCH      = -2;
	
	/**
	 * Match the buffered escape sequence to known command sequences and sets up
	 * {@link #escapeSeqMatcher} appropriately.
	 * 
	 * @return Index of the command in {@link #COMMAND_INFO} array matching, or
	 *         one of the special values {@link #PARTIAL_MATCH} or
	 *         {@link #NO_MATCH}, when partially matching or does not match any
	 *         command.
	 */
	protected int matchEscapeSeq() {
		// Patterns are tried in order, and the first whole match decides. Every pattern ends its
		// groups with an empty alternative, so each prefix of a sequence matches. The last group
		// is null or empty until the final letter arrives. For example, "[2" gives PARTIAL_MATCH
		// on the ERASE_SCREEN pattern, and "[2J" gives index 0.
		String escapeSeq = this.escapeSeq.toString();
		for(int cmd=0; cmd<COMMAND_INFO.length; cmd++) {
			final CommandInfo ci = COMMAND_INFO[cmd];
			Matcher m = ci.pattern.matcher(escapeSeq);
			if(m.matches()) {
				// Check that last group is non-empty
				final String lastGroup = m.group(m.groupCount());
				if(lastGroup==null || lastGroup.length()<=0) return PARTIAL_MATCH;
				// Command is fully matching, since last group contains something
				escapeSeqMatcher = m;
				return cmd;
			}
		}
		return NO_MATCH;
	}
	
	/**
	 * Describes a known escape sequence: the command type, the pattern that
	 * matches it and the indices of the groups holding its parameters.
	 */
	protected static class CommandInfo {
		public final Command.Type type;
		public final Pattern pattern;
		public final int[] paramIndex;
		/**
		 * Called with no indices, varargs yields an empty array, never null. Parameterless
		 * commands therefore get a zero-length params array.
		 */
		public CommandInfo(Command.Type type, Pattern pattern, int... paramIndex) {
			this.type = type;
			this.pattern = pattern;
			this.paramIndex = paramIndex;
		}
	}
	
	/**
	 * Known escape sequences, tried in order.
	 */
	private final static CommandInfo[] COMMAND_INFO = {
		// command with no params
		new CommandInfo(Command.Type.ERASE_SCREEN, Pattern.compile("(\\[(2(J|)|))")),
		
		// line wrap commands with no params
		new CommandInfo(Command.Type.ENABLE_LINE_WRAP, Pattern.compile("(\\[(7(h|)|))")),
		new CommandInfo(Command.Type.DISABLE_LINE_WRAP, Pattern.compile("(\\[(7(l|)|))")),
		
		// command with one param
		new CommandInfo(Command.Type.CURSOR_UP, Pattern.compile("(\\[((\\d*|)(A|)|))"), 3),
		new CommandInfo(Command.Type.CURSOR_DOWN, Pattern.compile("(\\[((\\d*|)(B|)|))"), 3),
		new CommandInfo(Command.Type.CURSOR_RIGHT, Pattern.compile("(\\[((\\d*|)(C|)|))"), 3),
		new CommandInfo(Command.Type.CURSOR_LEFT, Pattern.compile("(\\[((\\d*|)(D|)|))"), 3),
		
		// commands with two params
		new CommandInfo(Command.Type.CURSOR_POSITION, Pattern.compile("(\\[((\\d+)(;((\\d+)(f|)|)|)|))"), 3, 6),
		new CommandInfo(Command.Type.CURSOR_HOME, Pattern.compile("(\\[((\\d+)(;((\\d+)(H|)|)|)|))"), 3, 6),
		new CommandInfo(Command.Type.CURSOR_HOME, Pattern.compile("(\\[(H|))")),
		
		// cursor save/restore commands
		new CommandInfo(Command.Type.SAVE_CURSOR_POS, Pattern.compile("(\\[(s|))")),
		new CommandInfo(Command.Type.UNSAVE_CURSOR_POS, Pattern.compile("(\\[(u|))")),
		new CommandInfo(Command.Type.SAVE_CURSOR_POS, Pattern.compile("(\\[(7|))")),
		new CommandInfo(Command.Type.UNSAVE_CURSOR_POS, Pattern.compile("(\\[(8|))")),
		
		// erase commands
		new CommandInfo(Command.Type.ERASE_TO_LINE_END, Pattern.compile("(\\[(K|))")),
		new CommandInfo(Command.Type.ERASE_TO_LINE_START, Pattern.compile("(\\[(1(K|)|))")),
		new CommandInfo(Command.Type.ERASE_LINE, Pattern.compile("(\\[(2(K|)|))")),
		new CommandInfo(Command.Type.ERASE_TO_SCREEN_BOTTOM, Pattern.compile("(\\[(J|))")),
		new CommandInfo(Command.Type.ERASE_TO_SCREEN_TOP, Pattern.compile("(\\[(1(J|)|))")),
		
		// cursor position query
		new CommandInfo(Command.Type.QUERY_CURSOR_POSITION, Pattern.compile("(\\[(6(n|)|))"))
	};
	
}
