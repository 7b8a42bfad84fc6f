/**
 * A recorded window: fullSnapshot holds a full PNG, diffSnapshot a diff PNG, neither a closed window.
 * The lock and processing times of the snapshot are in ms; focusTime orders the windows, the last used on top;
 * width, height and zIndex are not kept, as nothing reads them.
 */
public class WindowRecord extends Timestamped {
	public final int identityHash;

	public final String title;

	public int x;

	public int y;

	public final byte[] fullSnapshot;

	public final byte[] diffSnapshot;

	public int focusTime;

	private long lockTime;

	private long procTime;

	public WindowRecord(long timestamp, int identityHash, String title, int x, int y, int width, int height,
			byte[] fullSnapshot, byte[] diffSnapshot, int zIndex, int sequence) {
		super(timestamp, sequence);
		this.identityHash = identityHash;
		this.title = title;
		this.x = x;
		this.y = y;
		this.fullSnapshot = fullSnapshot;
		this.diffSnapshot = diffSnapshot;
	}

	public long getLockTime() {
		return lockTime;
	}

	public void setLockTime(long lockTime) {
		this.lockTime = lockTime;
	}

	public long getProcTime() {
		return procTime;
	}

	public void setProcTime(long procTime) {
		this.procTime = procTime;
	}
}
