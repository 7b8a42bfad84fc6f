/**
 * A recorded key or mouse event: type is the AWT event id, x the window id,
 * y the key code, key char or mouse button, screenX/screenY the mouse position in the window.
 */
public class RecordedInputEvent extends Timestamped {
	public final int type;

	public final int x;

	public final int y;

	public final int screenX;

	public final int screenY;

	public RecordedInputEvent(long timestamp, int type, int x, int y, int screenX, int screenY, int sequence) {
		super(timestamp, sequence);
		this.type = type;
		this.x = x;
		this.y = y;
		this.screenX = screenX;
		this.screenY = screenY;
	}
}
