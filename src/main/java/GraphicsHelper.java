import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class GraphicsHelper {
	/** Paints with the given opacity (0 to 1) from then on. */
	public static void setAlpha(Graphics graphics, float alpha) {
		((Graphics2D) graphics).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
	}
}
