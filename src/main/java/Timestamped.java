/**
 * A recorded item, ordered by its sequence number, with its upload delay in seconds.
 */
public abstract class Timestamped {
	public final long timestamp;

	public final int sequence;

	private float delay;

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

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}
}
