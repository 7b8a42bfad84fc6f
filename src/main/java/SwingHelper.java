/*
 * Static Swing helpers. They provide a shared Scheduler that keeps at most one one-shot
 * DelayedTask per name, run code on the event thread, bring a component's window to the front, and
 * return the default toolkit or a Dialog font. Scheduler state sits in one map guarded by the
 * instance lock, so tasks can be added or cancelled from any thread.
 */
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class SwingHelper {
	/** Keeps one pending DelayedTask a name: a newer one, or cancel(name), drops the one before. */
	public static class Scheduler {
		/**
		 * Key is the task name; a task stays here after it fires until a later add or cancel for
		 * the same name removes it.
		 */
		private final Map<String, DelayedTask> pending = new HashMap<String, DelayedTask>();

		public synchronized void add(DelayedTask task) {
			// The older task must be stopped before put replaces it in the map, or its timer would
			// still fire with no entry left to cancel it.
			cancel(task.name);
			pending.put(task.name, task);
			task.start();
		}

		public synchronized void cancel(String name) {
			// An unknown name removes nothing and does nothing; stopping a one-shot timer that has
			// already fired is harmless.
			DelayedTask task = pending.remove(name);
			if (task != null)
				task.stop();
		}
	}

	public static final Scheduler scheduler = new Scheduler();

	public static void runLater(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	public static void runInUi(Runnable runnable) {
		// On the event thread the runnable runs at once, before this method returns, so the
		// caller's order of steps is kept; elsewhere it is queued.
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	public static void toFront(Component component) {
		// A component inside no window gives a null ancestor, and then only the focus request is
		// made.
		Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
		if (window != null)
			window.toFront();
		component.requestFocus();
	}

	public static Toolkit toolkit() {
		return Toolkit.getDefaultToolkit();
	}

	public static Font getFont(boolean bold, boolean italic, int size) {
		// The style bits are OR'ed, so bold and italic together give BOLD|ITALIC and neither gives
		// PLAIN.
		return new Font(Font.DIALOG, (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN), size);
	}
}
