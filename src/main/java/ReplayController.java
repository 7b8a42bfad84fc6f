import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class ReplayController implements IEventObserver {
	private static String currentMarker = " <<<";

	private String stringId;

	private String title = "AppletPlayer";

	private boolean dumpImages;

	private volatile File file;

	private volatile File tagFile;

	private volatile String tagText = "";

	private volatile File logFile;

	private volatile String logText = "";
	/**
	 * @param dumpImages the dumpImages to set
	 */
	public void setDumpImages(boolean dumpImages) {
		this.dumpImages = dumpImages;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;

		this.tagFile = file == null ? null : new File(file.getPath() + ".tag");
		this.logFile = file == null ? null : new File(file.getPath() + ".log");

		this.title = file == null ? null : file.getName();
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: java ReplayController <recording.kar>");
			return;
		}

		ReplayController player = new ReplayController();
		player.loadFile(new File(args[0]).getAbsoluteFile());
		if (player.ui != null)
			player.ui.frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
	}

	public ReplayController() {
		specialKeyCodes.add(KeyEvent.VK_UP);
		specialKeyCodes.add(KeyEvent.VK_DOWN);
		specialKeyCodes.add(KeyEvent.VK_RIGHT);
		specialKeyCodes.add(KeyEvent.VK_LEFT);
		specialKeyCodes.add(KeyEvent.VK_PAGE_UP);
		specialKeyCodes.add(KeyEvent.VK_PAGE_DOWN);
		specialKeyCodes.add(KeyEvent.VK_HOME);
		specialKeyCodes.add(KeyEvent.VK_END);
		specialKeyCodes.add(KeyEvent.VK_PAUSE);
		specialKeyCodes.add(KeyEvent.VK_PRINTSCREEN);
		specialKeyCodes.add(KeyEvent.VK_NUM_LOCK);
		specialKeyCodes.add(KeyEvent.VK_SHIFT);
		specialKeyCodes.add(KeyEvent.VK_CAPS_LOCK);
		specialKeyCodes.add(KeyEvent.VK_ESCAPE);
		specialKeyCodes.add(KeyEvent.VK_ALT);
		specialKeyCodes.add(KeyEvent.VK_TAB);
		specialKeyCodes.add(KeyEvent.VK_BACK_SPACE);
		specialKeyCodes.add(KeyEvent.VK_DELETE);
		specialKeyCodes.add(KeyEvent.VK_ENTER);
		specialKeyCodes.add(KeyEvent.VK_CONTROL);
	}

	public Vector imageEvents = new Vector();

	public Vector inputEvents = new Vector();

	public Vector allEvents = new Vector();

	// orders events by their sequence number
	public Comparator<Timestamped> timeComparator = new Comparator() {
		public int compareSequence(Timestamped lnk, Timestamped lnk1) {
			int c = lnk.getSequence();
			int c1 = lnk1.getSequence();
			if (c < c1)
				return -1;

			if (c == c1)
				return 0;
			else
				return 1;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareSequence((Timestamped) o1, (Timestamped) o2);
		}
	};

	public boolean treat(IEventToken ev) {
		if (ev instanceof Protocol) {
			try {
				handleProtocol((Protocol) ev);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		return false;
	}

	public void handleProtocol(Protocol protocol) {
		if (protocol.isType("DV_SHOW")) {
			stopReplay();

			imageEvents.clear();
			inputEvents.clear();

			stringId = protocol.getString("STRING_ID");

			String protocolString = protocol.getString("PROTOCOL_DATA");
			Vector events = new Vector();
			Vector eventsV = protocol.getArray("TEXT");
			for (int i = 0; i < eventsV.size(); i++)
				events.add(eventsV.elementAt(i));

			Vector metadata = protocol.getArray("METADATA");

			tagText = "";
			logText = "";
			if (tagFile != null && tagFile.isFile())
				tagText = readFile(tagFile);

			if (this.logFile != null && this.logFile.isFile())
				logText = readFile(this.logFile);
			else
			if (metadata != null) {
				StringBuilder tagText = new StringBuilder();
				for (Object metadatum : metadata) {
					if (tagText.length() > 0)
						tagText.append("\n");

					tagText.append(metadatum);
				}
				this.tagText = tagText.toString();
			}

			Protocol transcoder = Protocol.getTranscoder(protocolString);
			Protocol ev = null;
			for (int i = 0; i < events.size(); i++) {
				String line = (String) events.elementAt(i);
				if (!"Start".equals(line)) {
					try {
						ev = transcoder.decode(line, 0);
						handleProtocol(ev);
					} catch (Exception ex) {
						System.err.println("Error while processing: " + i + ": " + line);
						ex.printStackTrace();
					}
				}
			}

			allEvents.clear();
			allEvents.addAll(imageEvents);
			allEvents.addAll(inputEvents);
			System.out.println("allEvents: " + allEvents.size());
			Collections.sort(allEvents, timeComparator);

			openWindow();
		} else {
			float delay;
			try {
				delay = protocol.getInt("UPLOAD_DELAY_MS") / 1000.0F;
			} catch (RuntimeException ex) {
				delay = -1.0F;
			}

			parseInputEvents(protocol.getArray("EVENT"), delay);
			parseWindowEvents(protocol.getArray("WINDOW"), delay);
			parseStatEvents(protocol.getArray("STAT1"), delay);
		}
	}

	public String readFile(File textFile) {
		StringBuilder tt = new StringBuilder();
		try {
			BufferedReader isr = new BufferedReader(new InputStreamReader(new FileInputStream(textFile), "UTF-8"));
			try {
				String l;
				while ((l = isr.readLine()) != null) {
					if (tt.length() > 0)
						tt.append("\n");

					tt.append(l);
				}
			} finally {
				isr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tt.toString();
	}

	public void stopReplay() {
		if (ui != null) {
			ui.running = false;
			ui.updatePlayButton();
		}
	}

	public void openWindow() {
		if (ui == null)
			ui = new ReplayWindow();
		else {
			ui.resetReplay();
			SwingHelper.runInUi(new Runnable() {
				public void run() {
					ui.frame.setVisible(true);
					ui.frame.setState(JFrame.NORMAL);
					SwingHelper.toFront(ui.frame);
				}
			});
		}
	}

	private final void parseInputEvents(Vector events, float delay) {
		for (int i = 0; i < events.size(); i++) {
			Protocol event = (Protocol) events.elementAt(i);
			int timestamp = event.getInt("INT_TIME_MILLIS");
			short type = event.getShort("EVENT_ID");
			int windowId = event.getInt("WINDOW_ID");
			int value = event.getInt("INT_VALUE");
			short mouseX = event.getShort("MOUSEX");
			short mouseY = event.getShort("MOUSEY");
			RecordedInputEvent res = new RecordedInputEvent(timestamp, type, windowId, value, mouseX, mouseY, event.getInt("EVENT_SEQ"));
			res.setDelay(delay);
			inputEvents.add(res);
		}
	}

	public boolean isPrintable(char keyChar) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(keyChar);
		return  (!Character.isISOControl(keyChar) &&
				keyChar != KeyEvent.CHAR_UNDEFINED &&
				block != null &&
				block != Character.UnicodeBlock.SPECIALS);
	}

	private final void parseWindowEvents(Vector events, float delay) {
		for (int i = 0; i < events.size(); i++) {
			Protocol event = (Protocol) events.elementAt(i);
			long timestamp = event.getInt("INT_TIME_MILLIS");
			int identityHash = event.getInt("WINDOW_ID");
			String title = event.getString("TITLE");
			short x = event.getShort("WINDOWX");
			short y = event.getShort("WINDOWY");
			boolean isDiff = event.getBoolean("IS_DIFF");
			String binData = event.getString("BIN_DATA");
			byte[] data = null;
			long lockTime = 0;
			long procTime = 0;

			if (event.contains("LOCKTIME"))
				lockTime = event.getLong("LOCKTIME");

			if (event.contains("PROCTIME"))
				procTime = event.getLong("PROCTIME");

			if (binData != null) {
				data = new byte[binData.length()];
				binData.getBytes(0, data.length, data, 0);
			}

			short zIndex = event.getShort("ZINDEX");

			WindowRecord res = new WindowRecord(timestamp, identityHash, title, x, y, -1, -1, isDiff ? null : data, isDiff ? data : null, zIndex,
					event.getInt("EVENT_SEQ"));
			res.setDelay(delay);
			res.setLockTime(lockTime);
			res.setProcTime(procTime);
			imageEvents.add(res);
		}
	}

	private final void parseStatEvents(Vector events, float delay) {
		for (int i = 0; i < events.size(); i++) {
			Protocol event = (Protocol) events.elementAt(i);
			long timestamp = event.getInt("INT_TIME_MILLIS");

			String info = event.getString("TITLE");
			NamedRecord res = new NamedRecord(timestamp, event.getInt("EVENT_SEQ"), info);
			res.setDelay(delay);
			imageEvents.add(res);
		}
	}

	private final String describeKey(RecordedInputEvent etyped, boolean forDisplay) {
		String res = "";
		if (etyped.type == KeyEvent.KEY_TYPED) {
			char keyChar = (char) etyped.value;

			if (isPrintable(keyChar)) {
				res = "" + keyChar;
			}
			else if (forDisplay) {
				if (keyChar == '\n')
					res = "<" + KeyEvent.getKeyText(KeyEvent.VK_ENTER).toUpperCase() + ">";
				else {
					res = "#" + etyped.value;
				}
			}
		}
		else if (etyped.type == KeyEvent.KEY_PRESSED || etyped.type == KeyEvent.KEY_RELEASED) {
			if (specialKeyCodes.contains(etyped.value)) {
				res = "<" + KeyEvent.getKeyText(etyped.value).toUpperCase() + ">";
			}
			else if (forDisplay) {
				String descr = KeyEvent.getKeyText(etyped.value);
				if (descr.length() == 1 && isPrintable(descr.charAt(0))) {
					res = descr;
				}
				else {
					res = "*" + etyped.value;
				}
			}
		}
		return res;
	}

	public boolean loadFile(File file) {
		System.out.println("Loading file: " + file);
		try {
			StringBuilder header = new StringBuilder(200000);
			InputStream fis = new BufferedInputStream(new FileInputStream(file));
			Protocol p;
			try {
				int i = 0;
				String definition = null;
				while ((i = fis.read()) != -1) {
					if (i == '\n') {
						definition = header.toString();
						break;
					}

					header.append((char) i);
				}

				if (definition == null)
					throw new Exception("Corrupted input file: no protocol definition found!");

				p = Protocol.getTranscoder(definition).newProtocol("DV_SHOW");
				p.setString("PROTOCOL_DATA", definition);

				// binary format:
				// Protocol 1.2.3.....\n
				// LEN1:BLOCK1
				// LEN2:BLOCK2
				// LEN3:BLOCK3
				int blockLimit = 0;
				StringBuilder lenBuf = new StringBuilder();
				StringBuilder block = new StringBuilder();
				while ((i = fis.read()) != -1) {
					if (blockLimit == 0) {
						if (i == '\n') {
							continue;
						}

						if (i == ':') {
							blockLimit = Integer.parseInt(lenBuf.toString());
							lenBuf.setLength(0);
							block.setLength(0);
							continue;
						}

						lenBuf.append((char) i);
						continue;
					}

					block.append((char) i);
					blockLimit--;

					if (blockLimit == 0) {
						p.addToArray("TEXT", block.toString());
					}
				}
			} finally {
				fis.close();
			}

			setFile(file);
			handleProtocol(p);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static Pattern statLinePattern = Pattern.compile("([0-9]{13,14}) =  bps:([0-9]+), bytes:([0-9]+), time:([0-9]+), atime:([0-9]+), abytes:([0-9]+), peakb:([0-9]+), retries:([0-9]+)");
	public static Pattern receivedPartPattern = Pattern.compile("([0-9]{13,14}) = Received part, record to send delay ms: [0-9]+");
	static private final String DEFAULT_FILTER_TEXT = "Playlist Regex-Filter (Names + Tags)";
	private class ReplayWindow implements ChangeListener, WindowListener, ListSelectionListener, ActionListener {

		public void playSelected(DefaultTableModel dtm, final JTable w) {
			int selectedRow = w.getSelectedRow();

			markPlaying(dtm, selectedRow);
			String fn = (String) dtm.getValueAt(selectedRow, 0);
			if (loadFile(new File(file.getParentFile(), fn)))
				togglePlay();
		}

		private final void markPlaying(DefaultTableModel dtm, int row) {
			for (int i = 0; i < dtm.getRowCount(); i++) {
				String value = (String) dtm.getValueAt(i, 1);
				if (i == row)
					dtm.setValueAt(currentMarker, row, 1);
				else
				if (value.equals(currentMarker))
					dtm.setValueAt("", i, 1);
			}
			playlistTable.repaint();
		}

		public final JFrame frame = new JFrame();

		public final JList eventList;

		public final JTextField recordingIdField;

		public final JTextField delayField;

		public final JTextField windowFilterField;

		public final JTextField nameFilterField;

		public final JComboBox speedBox;

		public final JButton playButton;

		public final JSlider progressSlider;

		public final JTextArea outputArea;

		public final JTable eventTable;

		public final JScrollPane canvasScroll;

		public final Hashtable images;

		public final Hashtable<Integer, WindowRecord> windows;

		public volatile int cursorX = -1;

		public volatile int cursorY = -1;

		public volatile boolean keyHeld = true;

		public volatile boolean running = false;

		public volatile int currentIndex = 0;

		public boolean boundsInitialized = false;

		public int minX = 0;

		public int minY = 0;

		public int maxX = 0;

		public int maxY = 0;

		public int missingSeqCount = 0;

		public List<Object[]> pointerTrail = new CopyOnWriteArrayList();

		public volatile int lastKeyCode = -1;

		public volatile long currentTime;

		public volatile boolean fitToWindow = true;

		public volatile int selectedIndex = 0;

		/** The event index of each row of the event table; missing rows point at the event after them. */
		private final List<Integer> rowEvents = new Vector<Integer>();

		public AtomicInteger pendingUpdates = new AtomicInteger();

		private volatile boolean updatePending;

		private int lastWindowId = -1;

		private Font labelFont = new Font("arial", Font.BOLD, 14);

		private long firstTime;

		private JSplitPane mainSplit;

		private JSplitPane sideSplit;

		private JTextArea tagArea;

		private Thread replayThread;

		private JTable playlistTable;

		public final Comparator zOrderComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof WindowRecord && o2 instanceof WindowRecord) {
					WindowRecord wr1 = (WindowRecord) o1;
					WindowRecord wr2 = (WindowRecord) o2;
					return -new Integer(wr1.focusTime).compareTo(new Integer(wr2.focusTime));
				}

				return 0;
			}
		};
		private JPopupMenu playlistMenu;

		private JPopupMenu eventMenu;

		private JTextField playlistFilterField;
		
		private ReplayWindow() {
			frame.setContentPane(mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT));
			mainSplit.setContinuousLayout(true);
			mainSplit.setOneTouchExpandable(true);
			mainSplit.setDividerSize(10);
			mainSplit.setDividerLocation(750);
			mainSplit.setResizeWeight(1);

			 JPanel mainPanel = new JPanel(new BorderLayout());
			 JPanel leftPanel = new JPanel(new BorderLayout());
			leftPanel.add(mainPanel, BorderLayout.CENTER);
			mainSplit.add(leftPanel);

			sideSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			sideSplit.setContinuousLayout(true);
			sideSplit.setOneTouchExpandable(true);
			sideSplit.setDividerSize(10);

			if (file == null) {
				sideSplit.setResizeWeight(0.0);
				final JLabel msgLabel = new JLabel("  No playlist in applet mode.");
				sideSplit.add(msgLabel);
			}
			else {
				sideSplit.setResizeWeight(0.5);

				final DefaultTableModel dtm = new DefaultTableModel(new String[] { "Playlist", "Info" }, 0) {
					private static final long serialVersionUID = 6802770086201491824L;

					@Override
					public boolean isCellEditable(int row, int column) {
						return false;
					}
				};

				playlistMenu = new JPopupMenu();
				final JMenuItem miScan = new JMenuItem("Scan");
				playlistMenu.add(miScan);
				miScan.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						final int[] selectedRows = playlistTable.getSelectedRows();
						new Thread(new Runnable() {public void run() {
							for (int i = 0; i < selectedRows.length; i++) {
								final int row = selectedRows[i];
								try {
									SwingUtilities.invokeAndWait(new Runnable() {public void run() {
										markPlaying(dtm, row);
										String fn = (String) dtm.getValueAt(row, 0);
										loadFile(new File(file.getParentFile(), fn));
									}});
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								try {Thread.sleep(10);} catch (InterruptedException e1) {}
							}
						}}).start();
					}

				});

				final JMenuItem miHidePerm = new JMenuItem("Hide permanently");
				playlistMenu.add(miHidePerm);
				miHidePerm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						final int[] selectedRows = playlistTable.getSelectedRows();
						for (int i = 0; i < selectedRows.length; i++) {
							markPlaying(dtm, selectedRows[i]);
							String fn = (String) dtm.getValueAt(selectedRows[i], 0);
							if (loadFile(new File(file.getParentFile(), fn)))
								setTagValue("player.hide", "true");
							try {Thread.sleep(10);} catch (InterruptedException e1) {}
						}
						refreshPlaylist();
					}

				});

				final JMenuItem miMassTag = new JMenuItem("Mass Tag");
				playlistMenu.add(miMassTag);
				miMassTag.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String input = JOptionPane.showInputDialog("Please input tag = value");
						String[] tagAndValue = input == null ? null : input.split("=");
						if (tagAndValue == null || tagAndValue.length < 2)
							return;
						final int[] selectedRows = playlistTable.getSelectedRows();
						for (int i = 0; i < selectedRows.length; i++) {
							markPlaying(dtm, selectedRows[i]);
							String fn = (String) dtm.getValueAt(selectedRows[i], 0);
							if (loadFile(new File(file.getParentFile(), fn)))
								setTagValue(tagAndValue[0].trim(), tagAndValue[1].trim());
							try {Thread.sleep(10);} catch (InterruptedException e1) {}
						}
						refreshPlaylist();
					}
				});

				playlistTable = new JTable(dtm);
				playlistTable.getColumnModel().getColumn(0).setPreferredWidth(300);
				playlistTable.getColumnModel().getColumn(1).setPreferredWidth(50);
				playlistTable.setComponentPopupMenu(playlistMenu);
				playlistTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

				playlistTable.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent ke) {
						if (ke.getKeyCode() == KeyEvent.VK_SPACE) {
							ke.consume();
							togglePlay();
							return;
						}

						if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
							ke.consume();
							playSelected(dtm, playlistTable);
							return;
						}

						super.keyPressed(ke);
					}
				});

				playlistTable.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						if (e.getClickCount() == 2) {
							playSelected(dtm, playlistTable);
						}
					}
				});

				JScrollPane playlistScroll = new JScrollPane(playlistTable);

				playlistScroll.setPreferredSize(new Dimension(300, 300));
				playlistFilterField = new JTextField(DEFAULT_FILTER_TEXT);
				playlistFilterField.setPreferredSize(new Dimension(100, 25));
				playlistFilterField.getDocument().addDocumentListener(new DocumentListener() {
					private String lastText = "";
					public void removeUpdate(DocumentEvent e) {
						if (!lastText.equals(playlistFilterField.getText())) {
							if (!playlistFilterField.getText().equals(DEFAULT_FILTER_TEXT)) {
								SwingHelper.scheduler.cancel("updatePlaylistAsync");
								SwingHelper.scheduler.add(new DelayedTask(500L, "updatePlaylistAsync", new Runnable() { public void run() {
									refreshPlaylist();
								}}));
								lastText = playlistFilterField.getText();
							}
						}
					}

					public void insertUpdate(DocumentEvent e) {
						if (!lastText.equals(playlistFilterField.getText())) {
							if (!playlistFilterField.getText().equals(DEFAULT_FILTER_TEXT)) {
								SwingHelper.scheduler.cancel("updatePlaylistAsync");
								SwingHelper.scheduler.add(new DelayedTask(500L, "updatePlaylistAsync", new Runnable() { public void run() {
									refreshPlaylist();
								}}));
								lastText = playlistFilterField.getText();
							}
						}
					}

					public void changedUpdate(DocumentEvent e) {
						if (!lastText.equals(playlistFilterField.getText())) {
							if (!playlistFilterField.getText().equals(DEFAULT_FILTER_TEXT)) {
								SwingHelper.scheduler.cancel("updatePlaylistAsync");
								SwingHelper.scheduler.add(new DelayedTask(500L, "updatePlaylistAsync", new Runnable() { public void run() {
									refreshPlaylist();
								}}));
								lastText = playlistFilterField.getText();
							}
						}
					}

				});


				playlistFilterField.addFocusListener(new FocusListener() {
					public void focusLost(FocusEvent e) {
						if (playlistFilterField.getText().isEmpty()) {
							playlistFilterField.setText(DEFAULT_FILTER_TEXT);
							playlistFilterField.setForeground(Color.LIGHT_GRAY);
						}
					}
					public void focusGained(FocusEvent e) {
						if (playlistFilterField.getText().equals(DEFAULT_FILTER_TEXT)) {
							playlistFilterField.setText("");
							playlistFilterField.setForeground(Color.BLACK);
						}
					}
				});

				JPanel playlistPanel = new JPanel(new BorderLayout());
				playlistPanel.add(playlistScroll, BorderLayout.CENTER);
				playlistPanel.add(playlistFilterField, BorderLayout.NORTH);
				sideSplit.add(playlistPanel);

				refreshPlaylist();
			}

			sideSplit.setPreferredSize(new Dimension(300, 200));
			leftPanel.add(sideSplit, BorderLayout.WEST);

			tagArea = new JTextArea(getTagText(ReplayController.this));
			tagArea.setEditable(file != null);

			setTagText(ReplayController.this, tagArea.getText());
			tagArea.getDocument().addUndoableEditListener(new UndoHandler(tagArea));
			tagArea.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					saveTags();
				}

				public void insertUpdate(DocumentEvent e) {
					saveTags();
				}

				public void changedUpdate(DocumentEvent e) {
					saveTags();
				}

				private final void saveTags() {
					if (getTagFile(ReplayController.this) != null) {
						final String text = tagArea.getText();
						if (!text.equals(getTagText(ReplayController.this)) && !text.isEmpty()) {
							final File f = getTagFile(ReplayController.this);

							SwingHelper.scheduler.cancel("saveTagsAsync");
							SwingHelper.scheduler.add(new DelayedTask(500L, "saveTagsAsync", new Runnable() { public void run() {
								setTagText(ReplayController.this, text);
								writeTagText(ReplayController.this, text, f);
							}}));
						}
					}
				}
			});

			JScrollPane tagsPane = new JScrollPane(tagArea);
			sideSplit.add(tagsPane);

			eventList = new JList(new DefaultListModel());
			new JScrollPane(eventList).setPreferredSize(new Dimension(300, 400));

			outputArea = new JTextArea();
			outputArea.setEditable(false);

			delayField = new JTextField("Delay: ");
			delayField.setEditable(false);

			recordingIdField = new JTextField("RecordingID: ");
			recordingIdField.setEditable(false);

			windowFilterField = new JTextField("F:,W:");

			nameFilterField = new JTextField(".*");

			progressSlider = new JSlider();

			playButton = new JButton();
			speedBox = new JComboBox(new Object[] { "1x", "2x", "3x", "5x", "10x" });
			speedBox.setSelectedIndex(2);

			final DefaultTableModel eventsModel = new DefaultTableModel(new String[] { "Timestamp", "Description" }, 0) {
				private static final long serialVersionUID = 1937121060627812101L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};

			nameFilterField.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					scheduleUpdate();
				}

				public void insertUpdate(DocumentEvent e) {
					scheduleUpdate();
				}

				public void changedUpdate(DocumentEvent e) {
					scheduleUpdate();
				}

				private final void scheduleUpdate() {
					SwingHelper.scheduler.cancel("updateEvtlistAsync");
					SwingHelper.scheduler.add(new DelayedTask(500L, "updateEvtlistAsync", new Runnable() {

						public void run() {
							rebuildEvents(eventsModel);
						}}));
				}
			});
			eventMenu = new JPopupMenu();
			JMenuItem miCopyEvent = new JMenuItem("Copy");
			eventMenu.add(miCopyEvent);
			miCopyEvent.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int[] selectedNodes = eventTable.getSelectedRows();
					StringBuilder dmbuf = new StringBuilder();
					for (int i : selectedNodes) {
						dmbuf.append(eventsModel.getValueAt(i, 0) + "\t" + eventsModel.getValueAt(i, 1) + "\n");
					}
					StringSelection ss = new StringSelection(dmbuf.toString());
					SwingHelper.toolkit().getSystemClipboard().setContents(ss, null);
				}
			});

			eventTable = new JTable(eventsModel);

			eventTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			eventTable.setComponentPopupMenu(eventMenu);

			eventTable.getSelectionModel().addListSelectionListener(ReplayWindow.this);

			TableColumnModel ciTable = eventTable.getColumnModel();
			ciTable.getColumn(0).setPreferredWidth(50);
			ciTable.getColumn(1).setPreferredWidth(100);

			progressSlider.addChangeListener(this);

			images = new Hashtable();
			windows = new Hashtable();
			frame.addWindowListener(this);
			playButton.addActionListener(this);

			replayThread = new Thread("ReplayThread") {
				public void run() {
					while (true) {
						try {
							while (true) {
								while (!running) {
									sleep(100);
								}

								Timestamped nxt = null;

								int i = currentIndex;
								if (i >= allEvents.size() - 1)
									i = 0;

								// detect replay start
								if (i == 0) {
									pointerTrail.clear();
									cursorX = 0;
									cursorY = 0;
								}

								int speed = Integer.parseInt(speedBox.getSelectedItem().toString().replace("x", "").trim());

								long lastTimestamp = (i < allEvents.size() && i > -1 ? allEvents.get(i) : null) == null ? 0
										: ((Timestamped) (i < allEvents.size() && i > -1 ? allEvents.get(i) : null)).getTimestamp();
								while ((nxt = (Timestamped) (i < allEvents.size() && i > -1 ? allEvents.get(i) : null)) != null) {
									checkFrameState();
									if (!running)
										break;

									if (nxt.getTimestamp() > 0) {
										long timeSpan = Math.min(1000, (nxt.getTimestamp() - lastTimestamp) / speed);
										lastTimestamp = nxt.getTimestamp();
										if (timeSpan > 0)
											sleep(timeSpan);
									}

									checkFrameState();
									if (!running)
										break;

									selectedIndex = i++;
									scheduleSeek();
								}

								stopReplay();
							}
						} catch (InterruptedException e1) {
						}
					}
				}

				public void checkFrameState() {
					if (!frame.isShowing() || frame.getState() == JFrame.ICONIFIED) {
						running = false;
					}
				}
			};

			replayThread.start();
			resetReplay();

			final JPanel canvas = new JPanel() {
						private static final long serialVersionUID = -1199992554898917515L;

						public void paintComponent(Graphics _g) {
							Graphics2D g = (Graphics2D) _g;
							super.paintComponent(_g);
							if (fitToWindow) {
								int reqWidth = (maxX - minX);
								int reqHeight = (maxY - minY);

								double scale = Math.min((double) getWidth() / reqWidth, (double) getHeight() / reqHeight);
								scale = Math.min(1d, scale);
								g.scale(scale, scale);
							}
							_g.translate(-minX, -minY);

							paintOverlay(_g);
						}

						private final void paintOverlay(final Graphics _g) {
							try {
								Graphics2D g = (Graphics2D) _g;
								GraphicsHelper.setAlpha(g, 0.95f);
								Vector wins = new Vector();
								Enumeration windowEnum = windows.elements();
								while (windowEnum.hasMoreElements()) {
									wins.add(windowEnum.nextElement());
								}

								Collections.sort(wins, zOrderComparator);

								String[] filter = windowFilterField.getText().split(",");
								for (int i = wins.size() - 1; i >= 0; i--) {
									int id = ((WindowRecord) wins.elementAt(i)).identityHash;
									Image image = (Image) images.get(id);
									WindowRecord rec = windows.get(id);
									if (image != null && rec != null && (rec.diffSnapshot != null || rec.fullSnapshot != null) && !ReplayController.containsEntry(filter, rec.title)) {
										g.drawImage(image, (int) (rec.x * 0.75f), (int) (rec.y * 0.75f), null);
									}
								}

								int lastButton = 0;
								Point lastMove = null;
								int lastType = 0;

								HashMap<Integer, Color> buttonColors = new HashMap<Integer, Color>();
								buttonColors.put(0, Color.black);
								buttonColors.put(1, Color.red);
								buttonColors.put(2, Color.orange);
								buttonColors.put(3, Color.blue);
								HashMap<Integer, Color> buttonFillColors = new HashMap<Integer, Color>();
								buttonFillColors.put(0, Color.WHITE);
								buttonFillColors.put(1, Color.pink);
								buttonFillColors.put(2, Color.yellow);
								buttonFillColors.put(3, Color.cyan);
								for (Object[] trailPart : pointerTrail) {
									Long timestamp = (Long) trailPart[0];
									Point p = (Point) trailPart[1];
									RecordedInputEvent nxt = (RecordedInputEvent) trailPart[2];
									if (timestamp > currentTime - 15000  && timestamp < currentTime) {
										// fade out over 15 seconds
										float alpha = (255 - Math.max(0, Math.min(255, (int) (255l * (currentTime - timestamp) / 15000))))/(float)255;
										GraphicsHelper.setAlpha(g, alpha);
										int trailX = (int) (p.x * 0.75f);
										int trailY = (int) (p.y * 0.75f);
										int button = nxt.value != 0 ? nxt.value : lastButton;
										lastButton = button;
										boolean down = nxt.type == MouseEvent.MOUSE_DRAGGED;

										if (down == false) {
											g.setColor(buttonFillColors.get(button));
											g.fillPolygon(new int[]{trailX, trailX + 14, trailX}, new int[]{trailY, trailY + 14, trailY + 20}, 3);
											g.setColor(buttonColors.get(button));
											g.drawPolygon(new int[]{trailX, trailX + 14, trailX}, new int[]{trailY, trailY + 14, trailY + 20}, 3);
											g.drawLine(trailX + 7, trailY + 17, trailX + 10 + 1, trailY + 25);
										}
										Stroke oldStroke = g.getStroke();
										g.setStroke(new BasicStroke(2.0f));
										if (down && lastMove != null) {
											g.setColor(buttonColors.get(button));
											g.drawLine((int) (lastMove.x * 0.75f), (int) (lastMove.y * 0.75f), (int) (p.x * 0.75f), (int) (p.y * 0.75f));
										}
										else {
											// draw mouse buttons: left, right, middle
											g.setFont(SwingHelper.getFont(true, false, 12));
											trailX -= 7;
											if (button == 1) {
												g.setColor(buttonFillColors.get(button));
												g.fillRect(trailX + 28, trailY + 7, 16, 20);
											}
											g.setColor(button == 1 ? buttonColors.get(button) : Color.LIGHT_GRAY);
											g.drawRect(trailX + 28, trailY + 7, 16, 20);
											g.setColor(button == 1 ? Color.black : Color.LIGHT_GRAY);
											g.drawString("L", trailX + 28 + 4 + 1, trailY + 20 + 2);
											trailX += 18;

											if (button == 3) {
												g.setColor(buttonFillColors.get(button));
												g.fillRect(trailX + 28, trailY + 7, 16, 20);
											}
											g.setColor(button == 3 ? buttonColors.get(button) : Color.LIGHT_GRAY);
											g.drawRect(trailX + 28, trailY + 7, 16, 20);
											g.setColor(button == 3 ? Color.black : Color.LIGHT_GRAY);
											g.drawString("R", trailX + 28 + 4 + 1, trailY + 20 + 2);
											trailX -= 9;
											trailY += 22;

											if (button == 2) {
												g.setColor(buttonFillColors.get(button));
												g.fillRect(trailX + 28, trailY + 7, 16, 20);
											}
											g.setColor(button == 2 ? buttonColors.get(button) : Color.LIGHT_GRAY);
											g.drawRect(trailX + 28, trailY + 7, 16, 20);
											g.setColor(button == 2 ? Color.black : Color.LIGHT_GRAY);
											g.drawString("M", trailX + 28 + 4 - 1, trailY + 20 + 2);
										}

										g.setStroke(oldStroke);

										lastMove = lastType != 0 ? p : null;
										lastType = down ? 1 : 0;
									}
								}

								//draw cursor
								GraphicsHelper.setAlpha(g, 1f);
								int transX = (int) (cursorX * 0.75f);
								int transY = (int) (cursorY * 0.75f);

								Stroke oldStroke = g.getStroke();
								g.setStroke(new BasicStroke(4f));
								g.setColor(Color.WHITE);
								g.drawPolygon(new int[]{transX, transX + 14, transX}, new int[]{transY, transY + 14, transY + 20}, 3);

								g.drawLine(transX + 7, transY + 17, transX + 10 + 1, transY + 25);

								g.setStroke(new BasicStroke(2f));
								g.setColor(Color.BLACK);
								g.drawPolygon(new int[]{transX, transX + 14, transX}, new int[]{transY, transY + 14, transY + 20}, 3);

								g.drawLine(transX + 7, transY + 17, transX + 10 + 1, transY + 25);

								g.setStroke(oldStroke);
								
								g.setPaintMode();

								int rqW = (maxX - minX);
								int rqH = (maxY - minY);

								if (fitToWindow) {
									// adjust to the space of the scroll pane instead of the content size
									rqW = (int) canvasScroll.getSize().getWidth() - 10;
									rqH = (int) canvasScroll.getSize().getHeight() - 10;
								}

								if (rqW != getWidth() || rqH != getHeight()) {
									setMinimumSize(new Dimension(rqW, rqH));
									setSize(new Dimension(rqW, rqH));
									setPreferredSize(new Dimension(rqW, rqH));

									invalidate();

									repaint();
								}
							} finally {
								GraphicsHelper.setAlpha(_g, 1f);
							}
						}
					};
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			canvasScroll = new JScrollPane(canvas);
			MouseAdapter canvasMouse = new MouseAdapter() {
				private Point lastMove;

				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						fitToWindow = !fitToWindow;
						canvas.repaint();
					}
				}

				public void mousePressed(MouseEvent e) {
					lastMove = e.getLocationOnScreen();
				}

				public void mouseDragged(MouseEvent e) {
					Point currentMove = e.getLocationOnScreen();

					JViewport viewport = canvasScroll.getViewport();
					Point p = viewport.getViewPosition();
					Dimension viewSize = viewport.getViewSize();
					Dimension size = viewport.getSize();
					p.move(
							Math.max(0, (Math.min(p.x - currentMove.x + lastMove.x, viewSize.width - size.width)))
							,
							Math.max(0, (Math.min(p.y - currentMove.y + lastMove.y, viewSize.height - size.height))));

					viewport.setViewPosition(p);
					lastMove = currentMove;
				}
			};
			canvas.addMouseMotionListener(canvasMouse);
			canvas.addMouseListener(canvasMouse);
			mainPanel.add(canvasScroll, BorderLayout.CENTER);

			playButton.setPreferredSize(new Dimension(70, 27));

			JPanel progressPanel = new JPanel(new BorderLayout());

			JPanel sliderPanel = new JPanel(new BorderLayout());
			sliderPanel.add(progressSlider, BorderLayout.CENTER);
			sliderPanel.add(playButton, BorderLayout.WEST);
			sliderPanel.add(speedBox, BorderLayout.EAST);

			progressPanel.add(sliderPanel, BorderLayout.SOUTH);

			JScrollPane consolePane = new JScrollPane(outputArea);
			consolePane.setPreferredSize(new Dimension(200, 100));

			progressPanel.add(consolePane, BorderLayout.CENTER);

			mainPanel.add(progressPanel, BorderLayout.SOUTH);

			JScrollPane tableContainer = new JScrollPane(eventTable);
			tableContainer.setPreferredSize(new Dimension(250, 500));

			 JPanel rightPanel = new JPanel(new BorderLayout());

			 JPanel sidePanel = new JPanel(new GridLayout(0, 1));

			recordingIdField.setText(getStringId(ReplayController.this) == null ? "-" : getStringId(ReplayController.this));
			recordingIdField.setFont(recordingIdField.getFont().deriveFont(Font.BOLD));
			sidePanel.add(recordingIdField);
			sidePanel.add(delayField);
			sidePanel.add(nameFilterField);

			rightPanel.add(sidePanel, BorderLayout.NORTH);
			rightPanel.add(tableContainer, BorderLayout.CENTER);

			mainSplit.add(rightPanel);

			frame.setSize(1024, 750);
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					running = false;
					frame.setVisible(false);
				}
			});

			SwingHelper.runLater(new Runnable() {
				public void run() {
					frame.setVisible(true);
					
					mainSplit.setDividerLocation(1.0);

					if (file == null)
						sideSplit.setDividerLocation(30);
					else
						sideSplit.setDividerLocation(.5);
				}});
		}

		public void windowActivated(WindowEvent e) {

		}

		public void windowClosed(WindowEvent e) {
			Enumeration imageEnum = images.elements();
			while (imageEnum.hasMoreElements()) {
				BufferedImage obj = (BufferedImage) imageEnum.nextElement();
				if (obj != null)
					obj.flush();
			}
		}

		public void windowClosing(WindowEvent e) {

		}

		public void windowDeactivated(WindowEvent e) {

		}

		public void windowDeiconified(WindowEvent e) {

		}

		public void windowIconified(WindowEvent e) {

		}

		public void windowOpened(WindowEvent e) {

		}

		private final void resetReplay() {
			running = false;
			replayThread.interrupt();
			currentIndex = 0;
			minX = 0;
			minY = 0;
			maxX = 0;
			maxY = 0;
			missingSeqCount = 0;
			updatePlayButton();
			images.clear();
			windows.clear();
			pointerTrail.clear();
			cursorX = 0;
			cursorY = 0;
			frame.setTitle(title);
			recordingIdField.setText(stringId == null ? "-" : stringId);
			tagArea.setText(tagText);
			outputArea.setText("");
			progressSlider.setMaximum(allEvents.size());

			rebuildEvents((DefaultTableModel) eventTable.getModel());

			updateRetries();

			seekTo(0);
		}

		private final void updateRetries() {
			if (logText.length() > 3) {
				int result = 0;
				String[] lines = logText.split("\n");
				for (String l : lines) {
					Matcher m = statLinePattern.matcher(l);
					if (m.matches()) {
						result += Integer.valueOf(m.group(8));
					}
				}
				if (result > 0) {
					setTagValue("stat.retries", result);
				}
			}
		}

		private final void rebuildEvents(DefaultTableModel m) {
			m.setRowCount(0);
			rowEvents.clear();

			long max_inQue = 0;
			long sum_inQue = 0;
			missingSeqCount = 0;

			long sum_lockTime = 0;
			long max_lockTime = 0;
			long sum_procTime = 0;
			long max_procTime = 0;
			long max_diff = 0;
			long last = 0;
			int lastSeq = 1;
			int statCount = 0;
			String lastTs = null;
			Pattern filter;
			try {
				filter = nameFilterField.getText().isEmpty() ? null : Pattern.compile(nameFilterField.getText(), Pattern.CASE_INSENSITIVE);
			}
			catch (Exception ex) {
				m.addRow(new String[] { ex.getClass().getName(), ex.getMessage() });
				return;
			}
			for (int i = 0; i < allEvents.size(); i++) {
				Timestamped ev = (Timestamped) allEvents.elementAt(i);
				long now = ev.getTimestamp();
				String timeStr = lastTs = new DecimalFormat("000,000").format(now);

				long diff = now - last;
				int inQue = (int) (ev.getDelay() * 1000.0F);
				max_diff = Math.max(max_diff, diff);
				max_inQue = Math.max(max_inQue, inQue);
				sum_inQue += inQue;
				boolean isMouseEvent = false;
				String[] txt;
				if (ev instanceof WindowRecord) {
					WindowRecord wr = (WindowRecord) ev;
					if (wr.x < -10000)
						wr.x = 0;

					if (wr.y < -10000)
						wr.y = 0;

					isMouseEvent = wr.diffSnapshot == null && wr.fullSnapshot == null;
					addMissingRows(lastSeq, ev.getSequence(), filter, i);
					String hdrTxt  = String.format("%03d: %s ms (%s ms inQue) %s %s ms (lock) %s ms (proc)", ev.getSequence(), timeStr, inQue, diff<0 ? " Shift" : "", wr.getLockTime(), wr.getProcTime());
					txt = new String[] { hdrTxt, (isMouseEvent ? "CLOSED: " : "") + wr.title };

					statCount++;
					sum_lockTime += wr.getLockTime();
					sum_procTime += wr.getProcTime();
					max_lockTime = Math.max(max_lockTime, wr.getLockTime());
					max_procTime = Math.max(max_procTime, wr.getProcTime());
				}
				else if (ev instanceof RecordedInputEvent) {
					String descr = "";

					RecordedInputEvent etyped = (RecordedInputEvent) ev;
					if (etyped.type == KeyEvent.KEY_PRESSED || etyped.type == KeyEvent.KEY_TYPED || etyped.type == KeyEvent.KEY_RELEASED)
						descr = " [" + describeKeyFor(ReplayController.this, etyped, true) + "]";
					addMissingRows(lastSeq, ev.getSequence(), filter, i);
					String hdrTxt  = String.format("%03d: %s ms (%sms inQue) %s", ev.getSequence(), timeStr, inQue, diff<0 ? " Shift" : "");
					txt = new String[] { hdrTxt, eventName(etyped.type) + " " + descr + " " + etyped.type };
				}
				else if (ev instanceof NamedRecord) {
					NamedRecord nr = (NamedRecord) ev;
					addMissingRows(lastSeq, ev.getSequence(), filter, i);
					String hdrTxt  = String.format("%03d: %s ms (%sms inQue) %s", ev.getSequence(), timeStr, inQue, diff<0 ? " Shift" : "");
					txt = new String[] { hdrTxt, nr.label };
				}
				else {
					txt = new String[] { ev.getSequence() + ": " + timeStr + "ms ", "unknown" };
				}
				lastSeq = ev.getSequence();
				addRowIfMatches(txt, filter, i);

				last = now;
			}

			if (missingSeqCount > 0)
				setTagValue("error.missingSeqs", missingSeqCount);

			setTagValue("stat.lastTs", lastTs);

			setTagValue("stat.maxDiff", max_diff);
			setTagValue("stat.maxInQue", max_inQue);
			if (allEvents.size() > 0)
				setTagValue("stat.avrInQue", ((int) sum_inQue) / allEvents.size());

			if (statCount > 0) {
				setTagValue("stat.avrLockTime", sum_lockTime / statCount);
				setTagValue("stat.avrProcTime", sum_procTime / statCount);
				setTagValue("stat.maxLockTime", max_lockTime);
				setTagValue("stat.maxProcTime", max_procTime);
				setTagValue("stat.sumLockTime", sum_lockTime);
				setTagValue("stat.sumProcTime", sum_procTime);
			}
		}

		private void setTagValue(String key, Object value) {
			StringBuilder newTags = new StringBuilder();
			for (String tag : tagText.split("\n")) {
				if (tag.contains(key)) {
					if (tag.equals(key + " = " + value.toString()))
						return;
				} else {
					newTags.append(tag);
					newTags.append("\n");
				}
			}
			newTags.append(key);
			newTags.append(" = ");
			newTags.append(value);
			newTags.append("\n");
			tagText = newTags.toString();

			tagArea.setText(tagText);

			if (file != null) {
				writeText(tagText, tagFile);
			}
		}

		private final void addMissingRows(int lastSeq, int nextSeq, Pattern filter, int eventIndex) {
			for (int i = lastSeq + 1; i < nextSeq; i++) {
				addRowIfMatches(new String[] { i + ": missing", "missing" }, filter, eventIndex);
				missingSeqCount++;
			}
		}

		private final void addRowIfMatches(String[] txt, Pattern filter, int eventIndex) {
			DefaultTableModel m = (DefaultTableModel) eventTable.getModel();
			if (filter != null) {
				if (filter.matcher(TextHelper.join(txt, ' ')).find()) {
					rowEvents.add(eventIndex);
					m.addRow(txt);
				}
			}
			else {
				rowEvents.add(eventIndex);
				m.addRow(txt);
			}
		}

		private final void updatePlayButton() {
			if (running)
				playButton.setText("Pause");
			else
				playButton.setText("Play");

			if (playlistTable != null)
			SwingHelper.runLater(new Runnable() {
				public void run() {
					SwingHelper.toFront(playlistTable);
				}
			});
		}

		private final synchronized void togglePlay() {
			running = !running;
			updatePlayButton();
			replayThread.interrupt();
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == playButton) {
				togglePlay();
			}
		}

		public void valueChanged(ListSelectionEvent e) {
			if (boundsInitialized) {
				int row = eventTable.getSelectedRow();
				selectedIndex = row < 0 || row >= rowEvents.size() ? row : rowEvents.get(row);
				scheduleSeek();
			}
		}

		public void stateChanged(final ChangeEvent e) {
			if (boundsInitialized) {
				selectedIndex = progressSlider.getValue();
				scheduleSeek();
			}
		}

		private final void scheduleSeek() {
			if (pendingUpdates.get() >= 1) {
				// ignore, fake 1-element queue
				updatePending = true;
				return;
			}

			pendingUpdates.incrementAndGet();
			SwingHelper.runLater(new Runnable() {
				public void run() {
					try {
						updatePending = false;

						if (selectedIndex == currentIndex)
							return; // no change

						int target = selectedIndex;

						seekTo(target);

						if (currentIndex < target) {
							applyRange(currentIndex, target);
							currentIndex = target;

							frame.repaint();
						} else
						if (currentIndex > target) {
							Enumeration imageEnum = images.elements();
							while (imageEnum.hasMoreElements()) {
								DataBuffer buffer = ((BufferedImage) imageEnum.nextElement()).getRaster().getDataBuffer();
								for (int i = 0; i < buffer.getSize(); i++)
									buffer.setElem(i, 0xffffff);
							}

							((DefaultListModel) eventList.getModel()).removeAllElements();
							lastKeyCode = -1;
							outputArea.setText("");
							currentIndex = 0;
							applyRange(0, target);
							currentIndex = target;

							frame.repaint();
						}
					} finally {
						pendingUpdates.decrementAndGet();
						if (updatePending) {
							updatePending = false;
							SwingHelper.runLater(this);
						}
					}
				}
			});
		}

		public void seekTo(int newValue) {
			progressSlider.setValue(newValue);
			int row = rowEvents.lastIndexOf(newValue);
			if (row < 0)
				return;
			eventTable.getSelectionModel().setSelectionInterval(row, row);

			eventTable.scrollRectToVisible(eventTable.getCellRect(row, 1, true));
		}

		private final synchronized void applyRange(int start, int i) {
			if (currentIndex >= i)
				return;

			start = Math.max(start, currentIndex + 1);
			for (; start < Math.min(i + 1, allEvents.size()); start++) {
				Object obj = allEvents.get(start);
				if (obj instanceof WindowRecord)
					applyImage((WindowRecord) obj, start);
				else
				if (obj instanceof RecordedInputEvent)
					applyEvent((RecordedInputEvent) obj, start);

				if (obj instanceof Timestamped) {
					currentTime = ((Timestamped) obj).getTimestamp();
					frame.setTitle(title + " - " + currentTime + "ms");
				}
			}
		}

		private final synchronized void applyEvent(RecordedInputEvent nxt, int i) {
			if (i <= currentIndex) {
				System.out.println("skipped apply EVENT: " + i + "/" + currentIndex);
				return;
			}

			delayField.setText("Delay: " + nxt.getDelay() + " sec");

			boolean retain = false;

			setWindowFocusTime(nxt.windowId, nxt.timestamp);

			switch (nxt.type) {
			case -1:
			case MouseEvent.MOUSE_CLICKED:
			case MouseEvent.MOUSE_PRESSED:
			case MouseEvent.MOUSE_DRAGGED:
				retain = true;
			case MouseEvent.MOUSE_RELEASED:
			case MouseEvent.MOUSE_MOVED:
				if (nxt.mouseX != -1 && nxt.mouseY != -1) {
					WindowRecord w = findWindowFor(nxt, i);
					if (w != null) {
						cursorX = nxt.mouseX + w.x;
						cursorY = nxt.mouseY + w.y;
						if (retain) {
							pointerTrail.add(new Object[] { Long.valueOf(nxt.timestamp), new Point(cursorX, cursorY), nxt });
						}
					}
				}
				break;
			case KeyEvent.KEY_TYPED:
				retain = keyHeld;

				if (nxt.value == '\n')
					outputArea.append("\n");
				else
					outputArea.append(describeKeyFor(ReplayController.this, nxt, false));

				lastKeyCode = -1;
				break;
			case KeyEvent.KEY_PRESSED:
				retain = keyHeld;
					String k_pressed = KeyEvent.getKeyText(nxt.value);
					DefaultListModel keyModel = (DefaultListModel) eventList.getModel();
					keyModel.addElement(nxt.windowId + ": " + eventName(nxt.type) + ":" + k_pressed);
					if (lastKeyCode != nxt.value && specialKeyCodes.contains(nxt.value)) {
						lastKeyCode = nxt.value;
						outputArea.append(describeKeyFor(ReplayController.this, nxt, false));
					}
				break;
			case KeyEvent.KEY_RELEASED:
				retain = keyHeld;
				break;
			}

			keyHeld = retain;
			frame.repaint();
		}

		private final void setWindowFocusTime(int windowId, long timestamp) {
			if (windows.containsKey(windowId)) {
				if (lastWindowId != windowId) {
					lastWindowId = windowId;
				}
				windows.get(windowId).focusTime = relativeTime(timestamp);
			}
		}

		private final WindowRecord findWindowFor(RecordedInputEvent nxt, int i) {
			for (; i >= 0; i--) {
				Object obj = allEvents.elementAt(i);
				if (obj instanceof WindowRecord) {
					WindowRecord wr = (WindowRecord) obj;
					if (wr.identityHash == nxt.windowId) {
						return wr;
					}
				}
			}

			return new WindowRecord(0, 0, "", 0, 0, 0, 0, null, null, 0, 0);
		}

		private final String eventName(int type) {
			String type_info = "Unknown";
			switch (type) {
				case KeyEvent.KEY_PRESSED:
					type_info = "KeyPress";
					break;
				case KeyEvent.KEY_RELEASED:
					type_info = "KeyRelease";
					break;
				case KeyEvent.KEY_TYPED:
					type_info = "KeyTyped";
					break;
				case MouseEvent.MOUSE_CLICKED:
					type_info = "MouseClick";
					break;
				case MouseEvent.MOUSE_PRESSED:
					type_info = "MousePressed";
					break;
				case MouseEvent.MOUSE_RELEASED:
					type_info = "MouseReleased";
					break;
				case MouseEvent.MOUSE_MOVED:
					type_info = "MouseMoved";
					break;
				case MouseEvent.MOUSE_ENTERED:
					type_info = "MouseEnter";
					break;
				case MouseEvent.MOUSE_EXITED:
					type_info = "MouseExit";
					break;
				case MouseEvent.MOUSE_DRAGGED:
					type_info = "MouseDrag";
					break;
				case MouseEvent.MOUSE_WHEEL:
					type_info = "MouseWheel";
					break;
				case -1:
					type_info = "MouseClick";
					break;
			}
			return type_info;
		}


		private final void applyImage(WindowRecord r, int i) {
			if (i <= currentIndex) {
				System.out.println("skipped apply IMG: " + i + "/" + currentIndex);
				return;
			}

			try {
				delayField.setText("Delay: " + r.getDelay() + " sec");

				updateWindowState(r);

				if (r.diffSnapshot == null && r.fullSnapshot == null)
					return;
				else {
					boolean isDiff = r.diffSnapshot != null;
					if (!isDiff && r.fullSnapshot == null) {
						BufferedImage os = (BufferedImage) images.get(r.identityHash);
						if (os != null) {
							DataBuffer b = os.getRaster().getDataBuffer();
							for (int i1 = 0; i1 < b.getSize(); i1++)
								b.setElem(i1, 0xffffff);
						}
						return;
					}
					else {
						byte[] buf = isDiff ? r.diffSnapshot : r.fullSnapshot;

						if (dumpImages) {
							new File("replay").mkdirs();
							File outFile = new File("replay/replay_img" + i + "."
									+ r.sequence + (isDiff ? ".diff" : "") + ".png");
							System.out.println("outFile: " + outFile.getAbsoluteFile());
							try (FileOutputStream out = new FileOutputStream(outFile)) {
								out.write(buf);
							}
						}

						DataBuffer b;

						try (ByteArrayInputStream in = new ByteArrayInputStream(buf)) {
							Image myImage = ImageIO.read(in);
							if (myImage == null) {
								printDebugInfo(r, i);
								System.err.println("Error: no valid image data.");
								return;
							}

							int imgWidth = myImage.getWidth(null);
							int imgHeight = myImage.getHeight(null);

							int newMaxX = (int) (r.x * 0.75f) + imgWidth;
							int newMaxY = (int) (r.y * 0.75f) + imgHeight;
							if (!boundsInitialized) {
								maxX = newMaxX;
								maxY = newMaxY;
								minX = (int) (r.x * 0.75f);
								minY = (int) (r.y * 0.75f);
								boundsInitialized = true;
							} else {
								maxX = Math.max(maxX, newMaxX);
								maxY = Math.max(maxY, newMaxY);
								minX = Math.min(minX, (int) (r.x * 0.75f));
								minY = Math.min(minY, (int) (r.y * 0.75f));
							}

							updateWindowState(r);
							BufferedImage os = (BufferedImage) images.get(r.identityHash);

							if (os == null ||
									(os.getWidth() < imgWidth || os.getHeight() < imgHeight)) {
								int reqWidth = os == null ? imgWidth : Math.max(imgWidth, os.getWidth());
								int reqHeight = os == null ? imgHeight : Math.max(imgHeight, os.getHeight());
								BufferedImage img = new BufferedImage(reqWidth, reqHeight, BufferedImage.TYPE_INT_ARGB);
								if (os != null) {
									// resize but keep content!
									Graphics2D g = img.createGraphics();
									g.drawImage(os, 0, 0, null);
									g.dispose();
									os.flush();
								}
								os = img;
								images.put(r.identityHash, os);
							}

							if (isDiff) {
								BufferedImage diff = new BufferedImage(myImage.getWidth(null), myImage
										.getHeight(null), BufferedImage.TYPE_INT_ARGB);
								Graphics2D g = diff.createGraphics();
								g.drawImage(myImage, 0, 0, null);
								g.dispose();

								// diff: opaque black pixels become transparent
								b = diff.getRaster().getDataBuffer();
								for (int i1 = 0; i1 < b.getSize(); i1++) {
									int rgb = b.getElem(i1);
									if (rgb == 0xff000000) {
										b.setElem(i1, 0xffffff);
									}
								}
								myImage.flush();
								myImage = diff;
							}

							Graphics2D g = os.createGraphics();
							g.drawImage(myImage, 0, 0, null);
							String winXY = r.x + "/" + r.y;

							g.setFont(labelFont);
							FontMetrics fmrc = g.getFontMetrics();

							Rectangle2D sbounds = fmrc.getStringBounds(winXY, g);
							int yOffset = fmrc.getAscent() + 3 + 3;
							g.setColor(Color.YELLOW);
							g.fillRect(3, yOffset - 3 - fmrc.getAscent(), (int) sbounds.getWidth() + 6, (int) sbounds.getHeight() + 6);
							g.setColor(Color.RED);
							g.drawString(winXY, 6, yOffset);
							g.dispose();
							myImage.flush();
						}
					}
				}
			} catch (Exception ex) {
				printDebugInfo(r, i);
				ex.printStackTrace();
			}

		}

		private final void printDebugInfo(WindowRecord r, int i) {
			byte[] buf = r.diffSnapshot != null ? r.diffSnapshot : r.fullSnapshot;
			System.err.print("DebugInfos: " + "index: " + i + ", seq: " + r.sequence + ", data: [" + (buf == null ? null : buf.length + "") + "]{" + "{"
					+ (buf == null ? null : new String(buf).replaceAll("[\u0000-\u001f]", "."))
					+ "}} ");
		}

		private final void updateWindowState(WindowRecord r) {
			if (windows.containsKey(r.identityHash)) {
				r.focusTime = windows.get(r.identityHash).focusTime;
			}
			else {
				r.focusTime = relativeTime(r.timestamp);
			}

			windows.put(r.identityHash, r);
		}

		private final int relativeTime(long timestamp) {
			if (firstTime == 0)
				firstTime = timestamp;

			return (int) (timestamp - firstTime);
		}

		public void refreshPlaylist() {
			final File parent = file.getParentFile();
			String pattern = playlistFilterField.getText();
			boolean flt_negative;

			if (DEFAULT_FILTER_TEXT.equals(pattern)) {
				pattern = "";
				playlistFilterField.setForeground(Color.LIGHT_GRAY);
			} else
				playlistFilterField.setForeground(Color.BLACK);

			final Pattern filter;
			{
			Pattern fltd = null;
			try {
				flt_negative = pattern.startsWith("!");
				if (flt_negative) {
					// remove leading ! for regex
					pattern = pattern.substring(1, pattern.length());
				}
				fltd = Pattern.compile(pattern, Pattern.MULTILINE);
				playlistFilterField.setBackground(Color.WHITE);
			} catch (Exception ex) { // invalid pattern
				playlistFilterField.setBackground(new Color(0xff7f7f));
				return;
			}
			filter = fltd;
			}

			File[] files = parent.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isFile() &&
							pathname.getName().toLowerCase().endsWith(".kar")) {
						File tagFile = new File(pathname.getPath() + ".tag");
						String tagString = null;
						if (tagFile.isFile()) {
							tagString = readFile(tagFile);
						}

						if (tagString != null && tagString.contains("player.hide = true"))
							return false;
						else
						if (filter == null)
							return false;
						else
						if (!flt_negative && filter.matcher(pathname.getName()).find())
							return true;
						else
						if (tagString != null && filter.matcher(tagString).find() == !flt_negative)
							return true;
					}

					return false;
				}
			});

			Arrays.sort(files);

			DefaultTableModel dtm = (DefaultTableModel) playlistTable.getModel();
			dtm.setRowCount(0);

			JTableHeader tableHeader = playlistTable.getTableHeader();
			tableHeader.getColumnModel().getColumn(0).setHeaderValue("Playlist (" + files.length + ")");
			tableHeader.repaint();

			for (File f : files) {
				dtm.addRow(new String[] { f.getName(), getFile(ReplayController.this).equals(f) ? getCurrentMarker() : "" });
			}
		}
	}

	private ReplayWindow ui;

	private final Set<Integer> specialKeyCodes = new HashSet<Integer>();

	public static ReplayWindow getUi(ReplayController player) {
		return player.ui;
	}

	public static File getFile(ReplayController player) {
		return player.file;
	}

	public static String getCurrentMarker() {
		return currentMarker;
	}

	public static String getTagText(ReplayController player) {
		return player.tagText;
	}

	public static String setTagText(ReplayController player, String tagText) {
		return player.tagText = tagText;
	}

	public static File getTagFile(ReplayController player) {
		return player.tagFile;
	}

	public static void writeTagText(ReplayController player, String text, File file) {
		player.writeText(text, file);
	}

	private void writeText(final String text, final File file) {
		try {
			BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			try {
				osw.write(text);

				System.out.println("Saved Tags: " + file.getAbsolutePath());
			} finally {
				osw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean containsTrimmed(String[] list, String string) {
		String strim = string.trim();
		for (String entry : list) {
			if (entry.trim().equals(strim))
				return true;
		} return false;
	}

	public static boolean containsEntry(String[] filter, String title) {
		return containsTrimmed(filter, title);
	}

	public static String getStringId(ReplayController player) {
		return player.stringId;
	}

	public static String getTitle(ReplayController player) {
		return player.title;
	}

	public static String getLogText(ReplayController player) {
		return player.logText;
	}

	public static String describeKeyFor(ReplayController player, RecordedInputEvent nxt, boolean forDisplay) {
		return player.describeKey(nxt, forDisplay);
	}

	public static Set getSpecialKeyCodes(ReplayController player) {
		return player.specialKeyCodes;
	}

	public static boolean isDumpImages(ReplayController player) {
		return player.dumpImages;
	}
}
