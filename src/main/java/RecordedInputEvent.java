/**
 * A recorded key or mouse event: type is the AWT event id, value the key code, key char
 * or mouse button, mouseX/mouseY the mouse position in the window.
 */
public class RecordedInputEvent extends Timestamped {
	public final int type;

	public final int windowId;

	public final int value;

	public final int mouseX;

	public final int mouseY;

	public RecordedInputEvent(long timestamp, int type, int windowId, int value, int mouseX, int mouseY, int sequence) {
		super(timestamp, sequence);
		this.type = type;
		this.windowId = windowId;
		this.value = value;
		this.mouseX = mouseX;
		this.mouseY = mouseY;
	}
}
