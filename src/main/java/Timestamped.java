/**
 * A recorded item, ordered by its sequence number; progress is its upload delay in seconds.
 */
public abstract class Timestamped {
	public final long timestamp;

	public final int sequence;

	private float progress;

	protected Timestamped(long timestamp, int sequence) {
		this.timestamp = timestamp;
		this.sequence = sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getSequence() {
		return sequence;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
}
