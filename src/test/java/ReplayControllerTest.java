/*
 * Builds recordings with Recording, writes them to temporary files or hands them over as DV_SHOW
 * messages, opens them in ReplayController and checks the viewer window through its Swing
 * components. Components are located by exact class and depth-first position, so each index (first
 * JTable the playlist, last the event list, text fields counted from the end) ties a test to the
 * window layout. Changes go through edt, and settle lets delayed reactions finish before any
 * assertion reads the window. closeWindows disposes every frame after each test so that title
 * lookups see only the current viewer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import base.event.IEventToken;
import base.module.Protocol;

/**
 * Drives the viewer's real window under a display (xvfb-run).
 */
public class ReplayControllerTest {
	/**
	 * LIGHT is the background and DARK the 30x30 square at 40/40 of the first full snapshot;
	 * canvas pixels are compared against them with a tolerance.
	 */
	private static final Color LIGHT = new Color(200, 220, 255);

	private static final Color DARK = new Color(30, 60, 120);

	/**
	 * Each test gets a fresh folder, so the .tag and .log files written beside recordings never
	 * carry over to another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A full snapshot, a mouse click, a diff snapshot with a red square, typed keys and stat lines. */
	private static Recording standard() throws IOException {
		// Sequence numbers follow call order: stat 1, window 2, events 3 to 5, window 6, events 7
		// to 10, stat 11; the last timestamp, 1000, gives stat.lastTs 001,000 and the title suffix
		// 1000ms.
		return new Recording()
				.stat(0, "Recording started")
				.window(100, "Order Form", Recording.png(400, 300, LIGHT, DARK), false)
				.event(200, 503, 0, 300, 250)
				.event(300, 501, 1, 300, 250)
				.event(350, 502, 1, 300, 250)
				.window(400, "Order Form", Recording.png(400, 300, Color.BLACK, Color.RED), true)
				.event(500, 400, 'H', 0, 0)
				.event(600, 400, 'i', 0, 0)
				.event(700, 401, KeyEvent.VK_SHIFT, 0, 0)
				.event(800, 400, '\n', 0, 0)
				.stat(1000, "bps:100, retries:0");
	}

	private File open(Recording recording, String name) throws Exception {
		// The file is returned so callers can read the .tag file the controller writes beside it.
		File file = recording.write(new File(tmp.getRoot(), name));
		new ReplayController().loadFile(file);
		return file;
	}

	@After
	public void closeWindows() throws Exception {
		// Disposal runs on the event thread, and invokeAndWait makes the next test start only
		// after every frame is gone.
		edt(new Runnable() {
			public void run() {
				for (Frame f : Frame.getFrames())
					f.dispose();
			}
		});
	}

	private static void edt(Runnable runnable) throws Exception {
		// Blocks until the runnable has run, so the next line sees its effect; calling this from
		// the event thread itself throws an Error.
		SwingUtilities.invokeAndWait(runnable);
	}

	/** Waits for the delayed tasks (0.5 s) and the event thread. */
	private static void settle() throws Exception {
		// 900 ms outlasts the delayed tasks; the empty runnable then waits until all events queued
		// before it have been handled.
		Thread.sleep(900);
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	private static JFrame frame(String title) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s; titles are matched by prefix because playing
		// appends a suffix such as " - 1000ms".
		for (int i = 0; i < 100; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof JFrame && f.isShowing() && f.getTitle().startsWith(title))
					return (JFrame) f;
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	/** The components of a type in the window, depth first; index -1 is the last. */
	private static <T> T find(Container root, Class<T> type, int index) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		// A negative index counts from the end: with three text fields, -3 gives index 0 and -1
		// gives index 2.
		return found.get(index < 0 ? found.size() + index : index);
	}

	private static <T> void collect(Component c, Class<T> type, List<T> found) {
		// The class must match exactly, so subclasses, anonymous ones included, are never counted
		// and do not shift the indexes.
		if (c.getClass() == type)
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, found);
	}

	private static JTable events(JFrame f) {
		// The event list is the last JTable in the window, the playlist the first.
		return find(f, JTable.class, -1);
	}

	private static JTable playlist(JFrame f) {
		return find(f, JTable.class, 0);
	}

	private static List<String> column(JTable table, int column) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < table.getRowCount(); i++)
			res.add((String) table.getValueAt(i, column));
		return res;
	}

	private static String read(File file) throws IOException {
		// Reads the whole file at once, so a test always sees what was last written.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static void write(File file, String text) throws IOException {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	/** Plays at 10x and waits until the button reads Play again. */
	private static void playToEnd(JFrame f) throws Exception {
		// The first combo box sets the replay speed and the first button toggles between Play and
		// Pause.
		find(f, JComboBox.class, 0).setSelectedItem("10x");
		JButton play = find(f, JButton.class, 0);
		play.doClick();
		assertEquals("Pause", play.getText());
		// Waits up to 100 times 50 ms; if the text is still not Play after settle, the final
		// assertion fails.
		for (int i = 0; i < 100 && !play.getText().equals("Play"); i++)
			Thread.sleep(50);
		settle();
		assertEquals("Play", play.getText());
	}

	private static void select(final JTable table, final int first, final int last) throws Exception {
		edt(new Runnable() {
			public void run() {
				// Selection changes are made on the event thread, where the controller's selection
				// listeners react to them.
				table.setRowSelectionInterval(first, last);
			}
		});
	}

	/** The canvas as painted now, at its scale. */
	private static BufferedImage paintCanvas(JFrame f) throws Exception {
		// The viewport's view is the canvas, which is painted into an image of its current size,
		// so pixel coordinates are in the canvas's own scale.
		final JPanel canvas = (JPanel) find(f, JViewport.class, 0).getView();
		final BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(new Runnable() {
			public void run() {
				canvas.paint(img.createGraphics());
			}
		});
		return img;
	}

	private static boolean isNear(Color expected, int rgb) {
		Color c = new Color(rgb);
		// Each channel may be off by up to 19, because scaling blends pixels at the edges of the
		// square.
		return Math.abs(c.getRed() - expected.getRed()) < 20 && Math.abs(c.getGreen() - expected.getGreen()) < 20
				&& Math.abs(c.getBlue() - expected.getBlue()) < 20;
	}

	@Test
	public void startOpensTheRecordingGivenByARelativePath() throws Exception {
		// The gap skips sequence 12 and the closed window, with no PNG, takes 13, giving the rows
		// "missing" and "CLOSED: Order Form". The file sits in the working directory because the
		// test passes a relative path.
		File file = standard().gap().window(900, "Order Form", null, false).write(new File("cli.kar"));
		write(new File("cli.kar.tag"), "user = me");
		try {
			ReplayController.main(new String[] { "cli.kar" });
			JFrame f = frame("cli.kar");
			assertEquals(Arrays.asList("Recording started", "Order Form", "MouseMoved  503", "MousePressed  501",
					"MouseReleased  502", "Order Form", "KeyTyped  [H] 400", "KeyTyped  [i] 400", "KeyPress  [<SHIFT>] 401",
					"KeyTyped  [<ENTER>] 400", "bps:100, retries:0", "missing", "CLOSED: Order Form"), column(events(f), 1));
			// The first column of row 11 ties the missing row to the skipped sequence number 12.
			assertEquals("12: missing", events(f).getValueAt(11, 0));
			// The second text area holds the tags, which start with the content of the .tag file;
			// the first holds the replayed typed text.
			assertTrue(find(f, JTextArea.class, 1).getText().startsWith("user = me\n"));
			// The third text field from the end shows the recording id, which is "-" for a file
			// opened from disk.
			assertEquals("-", find(f, JTextField.class, -3).getText());
			assertEquals(Arrays.asList("cli.kar"), column(playlist(f), 0));
		} finally {
			// The working directory is not cleaned up by the rule, so both files are removed here
			// even when an assertion fails.
			file.delete();
			new File("cli.kar.tag").delete();
		}
	}

	@Test
	public void startWithoutPathOrProtocolLineOpensNothing() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		// Both streams go to one buffer, so the usage text and the corruption message can be
		// checked together.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
		try {
			// Without arguments, only the usage text is expected and no window.
			ReplayController.main(new String[0]);
			File corrupt = tmp.newFile("corrupt.kar");
			// No "Protocol" line precedes the block, which is expected to be reported as
			// "Corrupted input file".
			write(corrupt, "12:{\"TYPE\":\"X\"}");
			ReplayController.main(new String[] { corrupt.getPath() });
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		assertTrue(out.toString().startsWith("Usage: "));
		assertTrue(out.toString().contains("Corrupted input file"));
		// Gives any window time to appear before checking that none is showing.
		Thread.sleep(500);
		for (Frame f : Frame.getFrames())
			assertFalse(f.isShowing());
	}

	private static Protocol show(String id, Recording recording, String metadata) {
		// Mirrors a file's layout without length prefixes: PROTOCOL_DATA holds the definition
		// line, TEXT the "Start" block and then the upload block, METADATA the tag text, and
		// STRING_ID the id shown in the window.
		Protocol p = Protocol.getTranscoder("Protocol 1.0").newProtocol("DV_SHOW");
		p.setString("PROTOCOL_DATA", "Protocol 1.0");
		p.setString("STRING_ID", id);
		p.addToArray("TEXT", "Start");
		p.addToArray("TEXT", recording.block());
		p.addToArray("METADATA", metadata);
		return p;
	}

	@Test
	public void hostHandsOverRecordings() throws Exception {
		ReplayController player = new ReplayController();
		player.setTitle("Host view");
		// treat returns true for a DV_SHOW message.
		assertTrue(player.treat(show("rec-1", standard(), "user = host")));
		JFrame f = frame("Host view");
		assertEquals("  No playlist in applet mode.", find(f, JLabel.class, 0).getText());
		JTextArea tags = find(f, JTextArea.class, 1);
		// Tags begin with the handed-over metadata, followed by the stat lines computed from the
		// recording, such as lastTs 1000 written as 001,000.
		assertTrue(tags.getText().startsWith("user = host\nstat.lastTs = 001,000\n"));
		// Tags from the host are read-only, unlike tags loaded from a file.
		assertFalse(tags.isEditable());
		assertEquals("rec-1", find(f, JTextField.class, -3).getText());
		// Eleven rows: two stats, two windows and seven events.
		assertEquals(11, events(f).getRowCount());

		// A second message into the same player replaces the rows, tags and id instead of adding
		// to them.
		assertTrue(player.treat(show("rec-2", new Recording().stat(5, "other"), "user = second")));
		settle();
		assertEquals(Arrays.asList("other"), column(events(f), 1));
		assertTrue(tags.getText().startsWith("user = second\n"));
		assertEquals("rec-2", find(f, JTextField.class, -3).getText());
		// A token that is not a Protocol is expected to be refused with false.
		assertFalse(player.treat(new IEventToken() {
		}));
	}

	@Test
	public void playReplaysToTheEnd() throws Exception {
		open(standard(), "a.kar");
		JFrame f = frame("a.kar");
		playToEnd(f);
		// H and i are typed as they are, the Shift key press is shown as <SHIFT> and the typed
		// Enter as a newline.
		assertEquals("Hi<SHIFT>\n", find(f, JTextArea.class, 0).getText());
		assertEquals("a.kar - 1000ms", f.getTitle());
		// 0.25 sec comes from UPLOAD_DELAY_MS 250 in the upload block.
		assertEquals("Delay: 0.25 sec", find(f, JTextField.class, -2).getText());
	}

	@Test
	public void pauseAndCloseStopTheReplay() throws Exception {
		open(standard(), "a.kar");
		JFrame f = frame("a.kar");
		// At 1x the items span 1000 ms, so pausing after 150 ms stops the replay partway through.
		find(f, JComboBox.class, 0).setSelectedItem("1x");
		JButton play = find(f, JButton.class, 0);
		play.doClick();
		Thread.sleep(150);
		play.doClick();
		Thread.sleep(200);
		// If the title is unchanged 400 ms later, the replay really stopped and is not merely
		// showing Play.
		String title = f.getTitle();
		Thread.sleep(400);
		assertEquals("Play", play.getText());
		assertEquals(title, f.getTitle());

		play.doClick();
		Thread.sleep(150);
		// Closes the window while the replay runs, as the window manager would.
		f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		Thread.sleep(500);
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long before = replayCpuTime(threads);
		Thread.sleep(1000);
		// CPU time is in nanoseconds, so the threads named ReplayThread may use at most 0.2 s in
		// the second after closing.
		assertTrue(replayCpuTime(threads) - before < 200000000L);
		assertEquals("Play", play.getText());
	}

	private static long replayCpuTime(ThreadMXBean threads) {
		long sum = 0;
		// Sums over every live thread named ReplayThread, in case the controller started more than
		// one.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ReplayThread"))
				sum += threads.getThreadCpuTime(t.getId());
		return sum;
	}

	@Test
	public void selectingAnEventSeeksBackwardAndForward() throws Exception {
		open(standard(), "a.kar");
		JFrame f = frame("a.kar");
		playToEnd(f);
		// Row 1 is the first window, so seeking back clears the typed text and shows the full
		// snapshot with its dark square at 55/55.
		select(events(f), 1, 1);
		settle();
		assertEquals("", find(f, JTextArea.class, 0).getText());
		BufferedImage img = paintCanvas(f);
		assertTrue(isNear(DARK, img.getRGB(55, 55)));
		assertTrue(isNear(LIGHT, img.getRGB(100, 200)));

		// Row 7 is the typed i, so replay runs through that row, giving "Hi", and applies the diff
		// snapshot.
		select(events(f), 7, 7);
		settle();
		assertEquals("Hi", find(f, JTextArea.class, 0).getText());
		img = paintCanvas(f);
		// The diff's red square replaces the dark one while 100/200 stays light, so the diff's
		// black background is expected to leave the full snapshot's pixels visible.
		assertTrue(isNear(Color.RED, img.getRGB(55, 55)));
		assertTrue(isNear(LIGHT, img.getRGB(100, 200)));

		// The last text field filters the event rows by name.
		find(f, JTextField.class, -1).setText("keytyped");
		settle();
		// Filtered row 2 is the typed Enter, so seeking follows the row's event in the whole
		// recording, which gives "Hi<SHIFT>\n".
		select(events(f), 2, 2);
		settle();
		assertEquals("Hi<SHIFT>\n", find(f, JTextArea.class, 0).getText());
	}

	@Test
	public void nameFilterKeepsMatchingRows() throws Exception {
		// The gap leaves sequence 12 out before the last stat, and the tag file is expected to
		// count it as one missing sequence.
		File file = open(standard().gap().stat(1100, "end"), "a.kar");
		JFrame f = frame("a.kar");
		JTextField filter = find(f, JTextField.class, -1);
		// The lower-case filter matches "KeyTyped", so the name filter ignores case.
		filter.setText("keytyped");
		settle();
		assertEquals(Arrays.asList("KeyTyped  [H] 400", "KeyTyped  [i] 400", "KeyTyped  [<ENTER>] 400"), column(events(f), 1));
		assertTrue(read(new File(file.getPath() + ".tag")).contains("error.missingSeqs = 1\n"));

		// An invalid regex is expected to leave one row naming the exception class instead of a
		// list.
		filter.setText("([");
		settle();
		assertEquals(1, events(f).getRowCount());
		assertEquals("java.util.regex.PatternSyntaxException", events(f).getValueAt(0, 0));
	}

	@Test
	public void statisticsBecomeTags() throws Exception {
		// The gap and the extra stat give missingSeqs 1 and lastTs 1100, written as 001,100.
		File file = standard().gap().stat(1100, "end").write(new File(tmp.getRoot(), "a.kar"));
		// Only the two stat lines with retries count: 2 + 3 gives stat.retries = 5, while the
		// delay line contributes nothing.
		write(new File(file.getPath() + ".log"),
				"1700000000000 =  bps:100, bytes:2000, time:20, atime:10, abytes:1000, peakb:300, retries:2\n"
						+ "1700000000001 = Received part, record to send delay ms: 40\n"
						+ "1700000000002 =  bps:100, bytes:2000, time:20, atime:10, abytes:1000, peakb:300, retries:3\n");
		new ReplayController().loadFile(file);
		String tags = read(new File(file.getPath() + ".tag"));
		// maxDiff 200 is the largest step between timestamps (800 to 1000); inQue 250 is
		// UPLOAD_DELAY_MS; lock time is 4 for both windows, so sum 8 and average 4; proc times are
		// 10 + sequence, 12 and 16, so sum 28, average 14 and maximum 16. The file starts with an
		// empty line because no .tag file existed.
		assertEquals("\nerror.missingSeqs = 1\nstat.lastTs = 001,100\nstat.maxDiff = 200\nstat.maxInQue = 250\n"
				+ "stat.avrInQue = 250\nstat.avrLockTime = 4\nstat.avrProcTime = 14\nstat.maxLockTime = 4\n"
				+ "stat.maxProcTime = 16\nstat.sumLockTime = 8\nstat.sumProcTime = 28\nstat.retries = 5\n", tags);
		// The tag area shows exactly what was saved to the file.
		assertEquals(tags, find(frame("a.kar"), JTextArea.class, 1).getText());
	}

	@Test
	public void eachRecordingKeepsItsOwnTags() throws Exception {
		File a = standard().write(new File(tmp.getRoot(), "a.kar"));
		write(new File(a.getPath() + ".tag"), "user = mine\nplayer.hide = true");
		write(new File(a.getPath() + ".log"),
				"1700000000000 =  bps:100, bytes:2000, time:20, atime:10, abytes:1000, peakb:300, retries:4\n");
		File c = standard().write(new File(tmp.getRoot(), "c.kar"));
		ReplayController player = new ReplayController();
		player.loadFile(a);
		// Loading a second file in the same player must start from that file's own tags and log,
		// with nothing carried over from a.kar.
		player.loadFile(c);
		String tags = read(new File(c.getPath() + ".tag"));
		assertFalse(tags.contains("user = mine"));
		assertFalse(tags.contains("player.hide"));
		assertFalse(tags.contains("stat.retries"));
	}

	@Test
	public void tagEditsAreSavedAndUndone() throws Exception {
		File file = open(standard(), "a.kar");
		final JTextArea tags = find(frame("a.kar"), JTextArea.class, 1);
		File tagFile = new File(file.getPath() + ".tag");
		edt(new Runnable() {
			public void run() {
				// The insert runs on the event thread, like typing, and after settle the tags are
				// expected to be saved to the .tag file.
				tags.insert("owner = qa\n", 0);
			}
		});
		settle();
		assertTrue(read(tagFile).startsWith("owner = qa\n"));
		// Ctrl+Z must also save, so the file loses the inserted line again, and Ctrl+Y saves it
		// back.
		press(tags, "control Z");
		assertFalse(read(tagFile).contains("owner = qa"));
		press(tags, "control Y");
		assertTrue(read(tagFile).startsWith("owner = qa\n"));
	}

	private static void press(final JTextArea area, final String key) throws Exception {
		edt(new Runnable() {
			public void run() {
				// Looks up the action bound to the key stroke and runs it directly with a null
				// event; this works because the undo and redo actions never read the event.
				Object action = area.getInputMap().get(KeyStroke.getKeyStroke(key));
				area.getActionMap().get(action).actionPerformed(null);
			}
		});
		settle();
	}

	private File playlistFolder() throws Exception {
		// Written out of order, and d.kar is hidden by its tag and notes.txt is not a recording,
		// so the playlist is expected to list a, b and c sorted.
		for (String name : new String[] { "c.kar", "a.kar", "b.kar", "d.kar" })
			standard().write(new File(tmp.getRoot(), name));
		write(new File(tmp.getRoot(), "b.kar.tag"), "user = bob");
		write(new File(tmp.getRoot(), "d.kar.tag"), "player.hide = true");
		tmp.newFile("notes.txt");
		File a = new File(tmp.getRoot(), "a.kar");
		new ReplayController().loadFile(a);
		return a;
	}

	@Test
	public void playlistFiltersAndOpensRecordings() throws Exception {
		playlistFolder();
		JFrame f = frame("a.kar");
		final JTable list = playlist(f);
		assertEquals("Playlist (3)", list.getColumnModel().getColumn(0).getHeaderValue());
		assertEquals(Arrays.asList("a.kar", "b.kar", "c.kar"), column(list, 0));
		// The " <<<" mark shows which recording is open.
		assertEquals(Arrays.asList(" <<<", "", ""), column(list, 1));

		JTextField filter = find(f, JTextField.class, 0);
		// The filter matches both names and tags: "bob" hits b.kar's tag and "^c" the name c.kar.
		filter.setText("bob|^c");
		settle();
		assertEquals(Arrays.asList("b.kar", "c.kar"), column(list, 0));
		// A leading "!" inverts the match, leaving only a.kar once b.kar and c.kar match "bob"...
		// no, only b.kar matches "bob" here, so the other two remain unless further filtered.
		filter.setText("!bob");
		settle();
		assertEquals(Arrays.asList("a.kar"), column(list, 0));
		// An invalid regex is expected to turn the field's background red, 0xff7f7f.
		filter.setText("([");
		settle();
		assertEquals(new Color(0xff7f7f), filter.getBackground());
		filter.setText("");
		settle();
		// On losing focus, an empty filter shows its hint in light gray and keeps all rows.
		for (FocusListener l : filter.getFocusListeners())
			l.focusLost(new FocusEvent(filter, FocusEvent.FOCUS_LOST));
		assertEquals("Playlist Regex-Filter (Names + Tags)", filter.getText());
		assertEquals(Color.LIGHT_GRAY, filter.getForeground());
		assertEquals(3, list.getRowCount());

		select(list, 2, 2);
		edt(new Runnable() {
			public void run() {
				// A double click, click count 2, at 5/40 lies within the third row at the default
				// row height of 16, so c.kar opens and starts playing.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 40, 2, false));
			}
		});
		assertEquals(Arrays.asList("", "", " <<<"), column(list, 1));
		assertEquals("Pause", find(f, JButton.class, 0).getText());
		settle();
		assertTrue(f.getTitle().startsWith("c.kar - "));

		select(list, 1, 1);
		// Enter on a selected row opens that recording as well, moving the mark to b.kar.
		pressEnter(list);
		assertEquals(Arrays.asList("", " <<<", ""), column(list, 1));
	}

	private static void pressEnter(final JTable list) throws Exception {
		edt(new Runnable() {
			public void run() {
				for (KeyListener l : list.getKeyListeners())
					l.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
	}

	private static void clickMenu(JTable table, String text) {
		// Every popup component is cast to JMenuItem, so the menu must hold menu items only.
		for (Component c : table.getComponentPopupMenu().getComponents())
			if (((JMenuItem) c).getText().equals(text))
				((JMenuItem) c).doClick();
	}

	@Test
	public void playlistMenuScansHidesAndTags() throws Exception {
		File dir = playlistFolder().getParentFile();
		JFrame f = frame("a.kar");
		final JTable list = playlist(f);
		// Scan runs on rows 1 and 2, b.kar and c.kar, writing stat lines after their existing
		// tags.
		select(list, 1, 2);
		clickMenu(list, "Scan");
		Thread.sleep(1000);
		assertTrue(read(new File(dir, "b.kar.tag")).startsWith("user = bob\nstat.lastTs = 001,000\n"));
		assertTrue(read(new File(dir, "c.kar.tag")).contains("stat.lastTs = 001,000\n"));

		edt(new Runnable() {
			public void run() {
				list.setRowSelectionInterval(0, 1);
				// The menu click is queued with invokeLater, so invokeAndWait returns before the
				// modal dialog blocks the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						clickMenu(list, "Mass Tag");
					}
				});
			}
		});
		JDialog dialog = null;
		// Polls up to 5 s for the tag input dialog to show.
		for (int i = 0; i < 100 && dialog == null; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
			Thread.sleep(50);
		}
		JOptionPane input = find(dialog, JOptionPane.class, 0);
		input.setInputValue("owner = qa");
		// Setting the value closes the option pane as the OK button would, with the entered text
		// as the input.
		input.setValue(JOptionPane.OK_OPTION);
		settle();
		assertTrue(read(new File(dir, "a.kar.tag")).contains("owner = qa\n"));
		assertTrue(read(new File(dir, "b.kar.tag")).contains("owner = qa\n"));
		// Only the selected a.kar and b.kar get the tag.
		assertFalse(read(new File(dir, "c.kar.tag")).contains("owner"));

		// The new file is picked up when hiding refreshes the playlist, and it appears where b.kar
		// was.
		write(new File(dir, "broken.kar"), "12:{\"TYPE\":\"X\"}");
		select(list, 1, 1);
		clickMenu(list, "Hide permanently");
		assertTrue(read(new File(dir, "b.kar.tag")).contains("player.hide = true\n"));
		assertEquals(Arrays.asList("a.kar", "broken.kar", "c.kar"), column(list, 0));

		select(list, 1, 1);
		// Opening the broken file is expected not to start playing.
		pressEnter(list);
		assertEquals("Play", find(f, JButton.class, 0).getText());
	}

	@Test
	public void copyPutsSelectedEventsOnTheClipboard() throws Exception {
		open(standard(), "a.kar");
		JTable table = events(frame("a.kar"));
		select(table, 0, 1);
		clickMenu(table, "Copy");
		// Each line gives the sequence in three digits, the time as seconds,milliseconds, the
		// queue delay, and for windows the lock time 4 and the proc time 12, which is 10 plus
		// sequence 2, then a tab and the row name.
		assertEquals("001: 000,000 ms (250ms inQue) \tRecording started\n"
				+ "002: 000,100 ms (250 ms inQue)  4 ms (lock) 12 ms (proc)\tOrder Form\n",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void canvasTogglesActualSizeAndPans() throws Exception {
		// A 1600x1200 snapshot is larger than the view, so the canvas is first scaled down to fit.
		open(new Recording().stat(0, "start").window(100, "Big", Recording.png(1600, 1200, LIGHT, DARK), false), "big.kar");
		JFrame f = frame("big.kar");
		playToEnd(f);
		final JViewport viewport = find(f, JViewport.class, 0);
		final Component canvas = viewport.getView();
		assertTrue(canvas.getWidth() < viewport.getParent().getWidth());

		edt(new Runnable() {
			public void run() {
				// A double click switches the canvas to actual size, 1600 wide.
				canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			}
		});
		settle();
		assertEquals(1600, canvas.getWidth());
		edt(new Runnable() {
			public void run() {
				// The drag uses screen coordinates, 500/500 to 400/450, so the view moves by the
				// drag distance, to 100/50.
				canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 500, 500, 1, false, 1));
				canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, 5, 5, 400, 450, 1, false, 1));
			}
		});
		assertEquals(new java.awt.Point(100, 50), viewport.getViewPosition());
	}

	@Test
	public void dumpImagesWritesEachReplayedSnapshot() throws Exception {
		// The dump goes to "replay" under the working directory, so files from earlier runs are
		// removed first.
		File dump = new File("replay");
		for (File old : dump.exists() ? dump.listFiles() : new File[0])
			old.delete();
		File file = standard().write(new File(tmp.getRoot(), "a.kar"));
		ReplayController player = new ReplayController();
		player.setDumpImages(true);
		player.loadFile(file);
		playToEnd(frame("a.kar"));
		String[] names = dump.list();
		Arrays.sort(names);
		// Only the two window snapshots are written, one file each, with the diff marked in its
		// name.
		assertEquals(Arrays.asList("replay_img1.2.png", "replay_img5.6.diff.png"), Arrays.asList(names));
		// The diff PNG is expected to be written byte for byte as it was recorded.
		assertTrue(Arrays.equals(Recording.png(400, 300, Color.BLACK, Color.RED),
				Files.readAllBytes(new File(dump, "replay_img5.6.diff.png").toPath())));
	}
}
