package monitor.ui.view.trace;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.MenuBuilder;
import monitor.ui.components.Viewport;

/**
 * Trace pane.
 *
 */
public class TraceView extends
		JPanel implements SessionListener, DebugEventListener, TraceListener, KeyListener, MouseListener
{
	/**
	 * Alphanumeric character width in pixels.
	 */
	protected final int							charWidth;
	/**
	 * Height of a character in pixels.
	 */
	protected final int							charHeight;
	/**
	 * Max ascent of a character in pixels.
	 */
	protected final int							charAscent;
	/**
	 * Sequence rendering info for debug trace.
	 *
	 * Allows toggling between rendering of the debug trace and the pure behaviour trace with a
	 * fast load speed.
	 */
	protected SequenceRenderInfo				debugSeqRenderInfo;
	/**
	 * Sequence rendering info for pure trace.
	 *
	 * Allows toggling between rendering of the debug trace and the pure behaviour trace with a
	 * fast load speed.
	 */
	protected SequenceRenderInfo				pureSeqRenderInfo;
	/**
	 * Trace rendering panel.
	 */
	protected TraceRenderPanel					traceRenderPanel;
	/**
	 * Horizontal scroll bar for the scroll pane.
	 */
	protected JScrollBar						horzScrollBar;
	/**
	 * Vertical scroll bar for the scroll pane.
	 */
	protected JScrollBar						vertScrollBar;
	/**
	 * Indicate to show the debug sequence.
	 *
	 * <p>If true, show debug events; else show pure events yielded from the
	 * program (i.e. pure trace).
	 */
	protected boolean							showDebugSeq;
	/**
	 * Checkbox menu item for whether to show debugger-specific actions.
	 */
	protected JCheckBoxMenuItem					menuItemShowDebugEvents;
	/**
	 * Menu item allowing enabling of the trace.
	 */
	protected JMenuItem							menuItemEnableTrace;
	/**
	 * Menu item allowing disabling of the trace.
	 */
	protected JMenuItem							menuItemDisableTrace;
	/**
	 * Menu item allowing clearing of the trace.
	 */
	protected JMenuItem							menuItemClearSequences;


	/**
	 * Constructor.
	 */
	public TraceView()
	{
		initComponents();

		// Set up components that GUI editor cannot handle
		traceRenderPanel = new TraceRenderPanel();
		// The render panel is placed in the scroll pane here because initComponents only creates
		// the scroll pane itself.
		scrollPane.setViewportView(traceRenderPanel);
		// Painting the viewport in the panel's background colour keeps the area beyond a small
		// trace from showing a different colour.
		scrollPane.getViewport().setBackground(traceRenderPanel.getBackground());
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		horzScrollBar = scrollPane.getHorizontalScrollBar();
		vertScrollBar = scrollPane.getVerticalScrollBar();

		// Character metrics come from the monospaced font set in initComponents, so this must run
		// after it; a space's width serves as the width of every character.
		FontMetrics fm = getFontMetrics(getFont());
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();
		charAscent = fm.getMaxAscent();

		// Registers for session events only; debugger and trace listeners are attached per session
		// in onSessionStart and removed in onSessionEnd.
		Globals.gArch.addSessionListener(this);
		addKeyListener(this);
		addMouseListener(this);
		traceRenderPanel.addMouseListener(this);
		scrollPane.addMouseListener(this);
		// The popup menu creates the menu items, so the menu item setup below depends on this call
		// coming first.
		JPopupMenu popupMenu = createPopupMenu();
		traceRenderPanel.setComponentPopupMenu(popupMenu);

		// Until a session starts there is no trace to act on, so every trace menu item starts
		// disabled, with only the enable item shown.
		showDebugSeq = true;
		menuItemShowDebugEvents.setSelected(showDebugSeq);
		menuItemShowDebugEvents.setEnabled(false);
		menuItemEnableTrace.setEnabled(false);
		menuItemEnableTrace.setVisible(true);
		menuItemDisableTrace.setEnabled(false);
		menuItemDisableTrace.setVisible(false);
		menuItemClearSequences.setEnabled(false);
	}


	@Override
	public void onSessionPreStart(Architecture arch)
	{
	}


	@Override
	public void onSessionStart(Architecture arch)
	{
		// The trace listener is added to the trace of this session; onSessionEnd removes it from
		// the same debugger's trace.
		arch.getDebugger().addDebugEventListener(this);

		Trace trace = arch.getDebugger().getTrace();
		trace.addTraceListener(this);

		menuItemShowDebugEvents.setEnabled(true);
		menuItemEnableTrace.setEnabled(true);
		// Exactly one of the enable and disable items is visible, matching the current trace
		// state.
		menuItemEnableTrace.setVisible(!trace.isEnabled());
		menuItemDisableTrace.setEnabled(true);
		menuItemDisableTrace.setVisible(trace.isEnabled());
		menuItemClearSequences.setEnabled(true);

		// Render info from a previous session is dropped so that an old sequence cannot be shown
		// against the new debugger.
		debugSeqRenderInfo = null;
		pureSeqRenderInfo = null;

		setSequenceRenderingInfo(null);
	}

	@Override
	public void onSessionPreEnd(Architecture arch)
	{
	}

	@Override
	public void onSessionEnd(Architecture arch)
	{
		arch.getDebugger().removeDebugEventListener(this);

		Trace trace = arch.getDebugger().getTrace();
		trace.removeTraceListener(this);

		menuItemShowDebugEvents.setEnabled(false);
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}

	@Override
	public void onSessionClear(Architecture arch)
	{
		debugSeqRenderInfo = null;
		pureSeqRenderInfo = null;

		setSequenceRenderingInfo(null);
	}


	@Override
	public void onTraceUpdateStart(Trace trace)
	{
		traceRenderPanel.setUpdateInProgress(true);
		// The repaint lets the panel draw its update-in-progress state even when the update was
		// started outside a UI action.
		traceRenderPanel.repaint();				// Update view manually (in case this was done in background)

		// Trace commands are blocked while the trace is being rebuilt, and re-enabled in
		// onTraceUpdateComplete.
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}


	@Override
	public void onTraceUpdateComplete(Trace trace)
	{
		// Both sequences are prepared on every update so that toggling "Show debug events" only
		// swaps which one is shown and does not rebuild anything.
		debugSeqRenderInfo = generateRenderInfo(trace.getSequence(Trace.SequenceType.DEBUG));
		debugSeqRenderInfo.calculateRenderDimensions();
		pureSeqRenderInfo = generateRenderInfo(trace.getSequence(Trace.SequenceType.PURE));
		pureSeqRenderInfo.calculateRenderDimensions();

		traceRenderPanel.setUpdateInProgress(false);
		setSequenceRenderingInfo(showDebugSeq ? debugSeqRenderInfo : pureSeqRenderInfo);

		menuItemEnableTrace.setEnabled(true);
		menuItemDisableTrace.setEnabled(true);
		menuItemClearSequences.setEnabled(true);
	}


	@Override
	public void onDebugActionStart(Debugger debugger)
	{
	}

	@Override
	public void onDebugActionEnd(Debugger debugger)
	{
	}

	@Override
	public void onSingleStepStart(Debugger debugger)
	{
		// Trace commands are blocked while a step or continue runs, and re-enabled when it ends.
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}

	@Override
	public void onSingleStepEnd(Debugger debugger)
	{
		menuItemEnableTrace.setEnabled(true);
		menuItemDisableTrace.setEnabled(true);
		menuItemClearSequences.setEnabled(true);
	}

	@Override
	public void onContinueStart(Debugger debugger)
	{
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}

	@Override
	public void onContinueEnd(Debugger debugger, boolean forcedHalt)
	{
		menuItemEnableTrace.setEnabled(true);
		menuItemDisableTrace.setEnabled(true);
		menuItemClearSequences.setEnabled(true);
	}

	@Override
	public void onSystemReset(Debugger debugger)
	{
	}


	@Override
	public void keyPressed(KeyEvent e)
	{
		Point viewPos = scrollPane.getViewport().getViewPosition();

		switch (e.getKeyCode())
		{
		// Every step size, horizontal ones included, comes from the vertical scroll bar, so one
		// key press moves by the same unit in either direction.
		case KeyEvent.VK_UP		: viewPos.y -= vertScrollBar.getUnitIncrement(-1) ; break;
		case KeyEvent.VK_DOWN	: viewPos.y += vertScrollBar.getUnitIncrement(1) ; break;
		case KeyEvent.VK_LEFT	: viewPos.x -= vertScrollBar.getUnitIncrement(-1) ; break;
		case KeyEvent.VK_RIGHT	: viewPos.x += vertScrollBar.getUnitIncrement(1) ; break;
		case KeyEvent.VK_PAGE_UP		: viewPos.y -= vertScrollBar.getBlockIncrement(-1) ; break;
		case KeyEvent.VK_PAGE_DOWN		: viewPos.y += vertScrollBar.getBlockIncrement(1) ; break;
		}

		((Viewport) scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
	}


	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Taking focus on a click is what lets the key listener receive arrow and page keys.
		requestFocusInWindow();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}


	protected JPopupMenu createPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

		menuItemShowDebugEvents = new JCheckBoxMenuItem("Show debug events");
		menuItemShowDebugEvents.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showDebugSeq = menuItemShowDebugEvents.isSelected();
				// Either render info may still be null before the first trace update; null leaves
				// the panel empty.
				setSequenceRenderingInfo(showDebugSeq ? debugSeqRenderInfo : pureSeqRenderInfo);
			}
		});
		menuBuilder.addMenuItem(menuItemShowDebugEvents);

		menuItemEnableTrace = new JMenuItem("Enable trace");
		menuItemEnableTrace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Trace trace = Globals.gArch.getDebugger().getTrace();
				if (trace != null)
				{
					trace.setEnabled(true);
					// The menu items are swapped only when the trace actually took the new state.
					if (trace.isEnabled())
					{
						menuItemEnableTrace.setVisible(false);
						menuItemDisableTrace.setVisible(true);
					}
				}
			}
		});
		menuBuilder.addMenuItem(menuItemEnableTrace);

		menuItemDisableTrace = new JMenuItem("Disable trace");
		menuItemDisableTrace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Trace trace = Globals.gArch.getDebugger().getTrace();
				if (trace != null)
				{
					trace.setEnabled(false);
					if (!trace.isEnabled())
					{
						menuItemEnableTrace.setVisible(true);
						menuItemDisableTrace.setVisible(false);
					}
				}
			}
		});
		menuBuilder.addMenuItem(menuItemDisableTrace);

		menuItemClearSequences = new JMenuItem("Clear trace sequences");
		menuItemClearSequences.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Trace trace = Globals.gArch.getDebugger().getTrace();
				if (trace != null)
				{
					// Both cached render infos are dropped along with the trace data so a later
					// toggle cannot show sequences that were cleared.
					trace.clear();
					debugSeqRenderInfo = null;
					pureSeqRenderInfo = null;
					setSequenceRenderingInfo(null);
				}
			}
		});
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuItemClearSequences);

		return popupMenu;
	}


	/**
	 * Generate the rendering information based for the specified sequence for this view.
	 *
	 * @param seq sequence
	 * @return rendering information
	 */
	protected SequenceRenderInfo generateRenderInfo(Sequence	seq)
	{
		return new SequenceRenderInfo(Globals.gArch.getDebugger(),
									  seq,
									  charWidth,
									  charHeight,
									  charAscent);
	}


	/**
	 * Set the sequence rendering info for this view.
	 *
	 * <p>Removes any old rendering info instance used in this view.
	 *
	 * <p>After rendering info is set, the current view position is retained.
	 *
	 * <p>Must be called from the UI thread.
	 *
	 * @param seqRenderInfo sequence rendering information
	 */
	protected void setSequenceRenderingInfo(SequenceRenderInfo	seqRenderInfo)
	{
		// The view position is captured before the panel changes size, so it can be restored
		// afterwards.
		final Point orgViewPos = scrollPane.getViewport().getViewPosition();

		traceRenderPanel.setSequenceRenderingInfo(seqRenderInfo);

		traceRenderPanel.revalidate();
		traceRenderPanel.repaint();

		// The scroll is deferred so it runs after revalidate has laid out the panel at its new
		// size; scrolling now would be limited by the old size.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				((Viewport) scrollPane.getViewport()).scrollTo(orgViewPos.x, orgViewPos.y);
			}});
	}


	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        scrollPane = new monitor.ui.components.ScrollPane();

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12));

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables

}
