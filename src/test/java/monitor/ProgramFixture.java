package monitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * Test helper: starts the program once per test JVM as its start command does (monitor.Main),
 * sets up the test system and program, and drives the program's actions on the event thread.
 * Sessions run on the board and GDB server stand-ins under stubs/.
 */
public final class ProgramFixture {
	/**
	 * Set by the first start and shared by every test in the JVM.
	 */
	public static Nios2 arch;

	/** Starts the program with the given arguments, once per JVM. */
	public static synchronized Nios2 start(String... args) throws Exception {
		// Later calls ignore their arguments and return the program already running.
		if (arch == null) {
			Main.main(args);
			arch = (Nios2)Globals.gArch;
			// Waits until the frame is showing, which need not be so when main returns.
			waitFor(() -> Globals.gUIManager.getMainWindow() != null
					&& Globals.gUIManager.getMainWindow().getFrame().isShowing(), "main window");
		}
		return arch;
	}

	public static File resource(String name) throws Exception {
		// The resource must be a file on disk, since its URI becomes a File.
		return new File(ProgramFixture.class.getResource(name).toURI());
	}

	/** The test system (memory at 0x10000000) and an SREC program, as the two dialogs set them. */
	public static void configure(String srecResource) throws Exception {
		SystemConfig sys = new SystemConfig();
		sys.setSystemPTF(new PTFFile(resource("/monitor/architecture/nios2/system.ptf").getPath()));
		sys.setCable("QEMU Nios II board [loopback-0]");
		sys.setCPUDevice("cpu");
		sys.setCPUDeviceJTAGHubInstanceID(0);
		sys.setTextMemoryDevice("onchip_memory/s1");
		sys.setTextMemoryStartOffset(0);
		sys.setDataMemoryDevice("onchip_memory/s1");
		sys.setDataMemoryStartOffset(0x1000);
		ProgramConfig prog = new ProgramConfig();
		prog.setProgramType(ProgramType.SREC);
		prog.setSRECFileName(resource(srecResource).getPath());
		// The settings and the title update run on the event thread, where the configuration
		// dialogs would run them.
		onEdt(() -> {
			arch.setSystemConfig(sys);
			arch.setProgramConfig(prog);
			arch.getUserInterface().updateMainTitle();
			return null;
		});
	}

	/** Starts a session on the program as the Load action does, and waits until it is paused. */
	public static void load() throws Exception {
		action(monitor.architecture.generic.ui.UserInterface.EVENT_PROG_LOAD);
		// A session alone is not enough; the status text must read Paused.
		waitFor(() -> arch.getDebugger() != null && arch.getDebugger().isInSession()
				&& "Paused".equals(arch.getDebugger().getStatus()), "session paused");
		idle();
	}

	/** Fires a menu/toolbar action on the event thread. */
	public static void action(Object eventId) throws Exception {
		SwingUtilities.invokeAndWait(() -> Globals.gUIManager.getEventAction(eventId)
				.actionPerformed(new ActionEvent(arch, ActionEvent.ACTION_PERFORMED, "")));
	}

	/** Fires an action that opens a modal dialog; returns once it is queued. */
	public static void actionLater(Object eventId) {
		// invokeAndWait would hold the test thread until the modal dialog closed, but only the
		// test thread can answer it.
		SwingUtilities.invokeLater(() -> Globals.gUIManager.getEventAction(eventId)
				.actionPerformed(new ActionEvent(arch, ActionEvent.ACTION_PERFORMED, "")));
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			// Exceptions are carried back and rethrown as they are, instead of arriving wrapped by
			// invokeAndWait.
			try { result.set(call.call()); } catch (Exception e) { failure.set(e); }
		});
		if (failure.get() != null) throw failure.get();
		return result.get();
	}

	/** Lets queued event-thread work and debugger threads settle. */
	public static void idle() throws Exception {
		// The sleep gives other threads time to post work. The empty invokeAndWait returns only
		// after everything queued before it has run.
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
	}

	public static void waitFor(BooleanSupplier condition, String what) throws Exception {
		// 300 polls 50 ms apart: about 15 seconds before failing.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The first component below root (depth first) that matches. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for (Component c : root.getComponents()) {
			// A component is tested before its children, so an outer match wins over a nested one.
			if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container)c, type, match);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits for a shown modal dialog whose title contains the text. */
	public static JDialog dialog(String title) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog)w).getTitle().contains(title))
					found.set((JDialog)w);
			return found.get() != null;
		}, "dialog " + title);
		return found.get();
	}

	/** Clicks the button with the given text in the dialog. */
	public static void click(Container root, String text) throws Exception {
		AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
		if (button == null) throw new AssertionError("no button " + text);
		// A modal dialog shown from within the click would hold this call until that dialog
		// closes.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	private ProgramFixture() {
	}
}
