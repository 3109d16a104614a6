/*
 * Draws a three-frame animated sprite at one horizontal bound of an area, with a one-pixel track
 * image tiled from the sprite out to the edge of the centred target-width region. setBounds must
 * run before load, because load calls updatePosition, which reads the bounds and the frames.
 * readState takes the frame index from a shared short stream. update marks the sprite's rectangle
 * dirty when that index changed, and render draws the sprite and its track. Until load runs,
 * animFrames is null, so the entity reports itself invisible and update and render do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Codec implements Entity {
	private VersusScreen screen;
	int y, minX, maxX, height;
	private int frame, drawnFrame;
	private int cx, cy;
	boolean alignRight;
	int playerWidth;
	int lastFrame = -1;
	Image[] animFrames;
	Image trackImage;
	String imagePrefix;

	public Codec(VersusScreen screen) {
		this.screen = screen;
		playerWidth = 0;
		frame = 0;
		// Starting different from frame makes the first update after load mark the sprite dirty.
		drawnFrame = 1;
	}

	public final void setBounds(int x1, int y, int x2, int h) {
		minX = x1;
		maxX = x2;
		this.y = y;
		height = h;
	}

	public final void load(int alienType, String imagePrefix) {
		playerWidth = 22;

		this.imagePrefix = imagePrefix;

		trackImage = ResourceHelper.getImage(imagePrefix + "1px");

		animFrames = new Image[3];
		for (int i = 0; i < animFrames.length; ++i) {
			animFrames[i] = ResourceHelper.getImage(imagePrefix + (i + 1));
		}

		updatePosition();
	}

	public final void update() {
		if (drawnFrame != frame && animFrames != null) {
			screen.addDirtyRect(cx, cy, animFrames[frame].getWidth(), animFrames[frame].getHeight());
			drawnFrame = frame;
		}
	}

	public final void render(Graphics g) {
		if (animFrames == null) {
			return;
		}
		g.drawImage(animFrames[frame], cx, cy, Graphics.TOP | Graphics.LEFT);

		// Half the spare canvas width, e.g. canvas 240 and target 176 give 32.
		int offset = ((screen.getCanvas().getWidth()) - screen.getCanvas().getTargetWidth()) >> 1;
		if (alignRight) {
			// Tiles the track one pixel at a time from the sprite's right edge to offset plus
			// target width (208 in that example).
			for (int x = cx + animFrames[frame].getWidth(); x < (offset + screen.getCanvas().getTargetWidth()); x++) {
				g.drawImage(trackImage, x, cy, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			for (int x = cx - 1; x > (offset); x--) {
				g.drawImage(trackImage, x, cy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	void updatePosition() {
		// use the bound nearer the middle (the goal mouth); the track runs out to the table's edge
		int cx = Math.abs(120 - maxX) > Math.abs(120 - minX) ? minX
				: maxX;
		// Coordinates are shifted left by 8 as computePuckScreen expects; it leaves its result in
		// puckScreenX and puckScreenY.
		screen.computePuckScreen(cx << 8, y << 8);
		if (cx > 120) {
			this.cx = screen.puckScreenX;
			alignRight = true;
		} else {
			// On the left side the sprite's right edge sits on the point and the track runs
			// leftward.
			this.cx = screen.puckScreenX - animFrames[frame].getWidth();
			alignRight = false;
		}
		// Centres the sprite vertically on the computed point.
		cy = screen.puckScreenY - animFrames[frame].getHeight() / 2;
	}

	public final int getY() {
		return y;
	}

	public final boolean isVisible() {
		return animFrames != null;
	}

	/**
	 * Consumes one entry of the frame stream and returns the next index; when not loaded it skips
	 * its entry unread.
	 */
	public final int readState(short[] frames, int index) {
		if (animFrames == null) {
			return index + 1;
		}
		frame = frames[index];
		return ++index;
	}
}
