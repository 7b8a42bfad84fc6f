/**
 * A recorded window: snapshotA holds a full PNG, snapshotB a diff PNG, neither a closed window.
 * The start and end times are the lock and processing times of the snapshot in ms;
 * width, height and zIndex are not kept, as nothing reads them.
 */
public class WindowRecord extends Timestamped {
	public final int identityHash;

	public final String title;

	public int x;

	public int y;

	public final byte[] snapshotA;

	public final byte[] snapshotB;

	public int focusState;

	private long startTime;

	private long endTime;

	public WindowRecord(long timestamp, int identityHash, String title, int x, int y, int width, int height,
			byte[] snapshotA, byte[] snapshotB, int zIndex, int sequence) {
		super(timestamp, sequence);
		this.identityHash = identityHash;
		this.title = title;
		this.x = x;
		this.y = y;
		this.snapshotA = snapshotA;
		this.snapshotB = snapshotB;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
