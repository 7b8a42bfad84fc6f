/**
 * A recorded statistics line.
 */
public class NamedRecord extends Timestamped {
	public final String label;

	/**
	 * Timestamp and sequence go to Timestamped; the label is stored as given.
	 */
	public NamedRecord(long timestamp, int sequence, String label) {
		super(timestamp, sequence);
		this.label = label;
	}
}
