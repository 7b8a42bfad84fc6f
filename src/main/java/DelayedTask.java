import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs a task once on the event thread after its delay, unless cancelled by name first.
 */
public class DelayedTask extends Timer {
	private static final long serialVersionUID = 1L;

	public final String name;

	public DelayedTask(long delayMs, String name, final Runnable runnable) {
		super((int) delayMs, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runnable.run();
			}
		});
		this.name = name;
		setRepeats(false);
	}
}
