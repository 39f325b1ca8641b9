package app.viewer;

import java.awt.Color;

/**
 * Paint context handed to every draw call of one image view: the outline mode, the relative
 * stroke width (below 1 for the faded neighbour drawings) and the room already taken by overlays.
 */
public class Viewport {

	protected boolean outlined = false;
	/**
	 * Below 1 also fades colours in mapColor.
	 */
	protected float strokeWidth = 1.0f;
	protected int reservedWidth = 0;
	protected int reservedHeight = 0;

	public Viewport() {
	}

	public boolean isOutlined() {
		return outlined;
	}

	public void setOutlined(boolean outlined) {
		this.outlined = outlined;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	/** Colours drawn with a reduced stroke width are faded by the same ratio. */
	public Color mapColor(Color color) {
		if (color == null || strokeWidth >= 1.0f)
			return color;
		// Example: alpha 200 at width 0.5 gives 100; a negative width gives alpha 0.
		int alpha = Math.round(color.getAlpha() * Math.max(0f, strokeWidth));
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	/** Keeps the given height free at the bottom of the view. */
	public void reserveHeight(int height) {
		// Keeps the largest request; a smaller later one never shrinks the reserved height.
		reservedHeight = Math.max(reservedHeight, height);
	}

	public int getReservedWidth() {
		return reservedWidth;
	}

	public int getMarginX() {
		return reservedWidth;
	}

	public int getMarginY() {
		return reservedHeight;
	}
}
