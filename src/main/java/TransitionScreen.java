/*
 * Runs an alien selection screen. The left and right keys cycle alien types, and a render thread
 * redraws the mugshot screen when flagged, animating cassette reels and two lights every 25 ms.
 * Fire or the left soft key ends the screen only when the selected type is allowed, while the
 * right soft key always ends it. Images load lazily inside the loop and are cleared after it, so
 * each showing reloads them. Control then passes to next or to parent depending on the last
 * command.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionScreen extends Widget implements Runnable {

	Alien alien;
	private Image title;
	private Image[] lights = new Image[2];
	private Image[] cassetteFrames = new Image[3];
	private int frameTick;
	int allowedMask;
	private int pendingCommand;
	private boolean needsRefresh;

	public TransitionScreen(HockeyCanvas canvas) {
		super(canvas);
	}

	public final void onKey(int key, int type) {
		switch (type) {
		case Canvas.LEFT:
			alien.prevType();
			// The key handler only raises the flag; the mugshot is redrawn on the render thread.
			needsRefresh = true;
			return;
		case Canvas.RIGHT:
			alien.nextType();
			needsRefresh = true;
			return;
		}

		pendingCommand = key;

		if (key == canvas.leftSoftKey || type == Canvas.FIRE) {
			if (isAlienAllowed()) {
				pendingCommand = canvas.leftSoftKey;
				active = true;
				return;
			}
		}

		if (key == canvas.rightSoftKey) {
			pendingCommand = canvas.rightSoftKey;
			active = true;
		}
	}

	protected final void onReturn(Widget parent) {
		this.parent = parent;
		onShow();
	}

	protected final void onShow() {
		active = false;

		needsRefresh = true;

		thread = new Thread(this);
		thread.start();
	}

	// nothing happens here
	protected final void activate(Widget parent) {
	}

	private boolean isAlienAllowed() {
		// is the selected alien unlocked?
		if ((allowedMask & (1 << alien.getAlienType())) != 0) {
			return true;
		}
		return false;
	}

	public final void run() {
		while (!active) {
			// render loop
			++frameTick;

			Graphics g = canvas.graphics;

			if (title == null) {
				title = ResourceHelper.loadImage("chooseAlien");
			}

			if (cassetteFrames[0] == null) {
				for (int i = 0; i < cassetteFrames.length; ++i) {
					// These frames are shown in turn for 4 ticks each, selected by frameTick
					// shifted by 2 modulo 3.
					cassetteFrames[i] = ResourceHelper.loadImage("casette_" + (i + 1));
				}
				// 2 lights
				lights[0] = ResourceHelper.loadImage("chooseAlienLights_1");
				lights[1] = ResourceHelper.loadImage("chooseAlienLights_2");
			}

			if (needsRefresh) {
				alien.drawMugshotScreen(canvas, title, isAlienAllowed());
				needsRefresh = false;
			}

			int tileX = (canvas.getWidth() - title.getWidth()) / 2;
			int baseY = (canvas.getHeight() - title.getHeight()) / 2;
			int tileY = baseY + HockeyCanvas.scaleHeight(78);
			if (canvas.getScreenTier() == 0) {
				// Screen tier 0 moves the reels 13 pixels higher.
				tileY -= 13;
			}
			int yLights = baseY + HockeyCanvas.scaleHeight(257);

			// blink cassette reels
			g.drawImage(cassetteFrames[(frameTick >> 2) % 3], tileX + HockeyCanvas.scaleWidth(134), tileY,
					Graphics.TOP | Graphics.LEFT);

			// alternate 2 diode states
			g.drawImage(lights[(frameTick >> 2) % 2], tileX + HockeyCanvas.scaleWidth(46), yLights,
					Graphics.TOP | Graphics.LEFT);
			// Both lights use the same frame, so they blink together.
			g.drawImage(lights[(frameTick >> 2) % 2], tileX + HockeyCanvas.scaleWidth(170), yLights,
					Graphics.TOP | Graphics.LEFT);

			// draw softkeys
			if (isAlienAllowed()) {
				canvas.drawLabel(131, 0, 0x33A0B5);
			}
			canvas.drawLabel(132, 1, 0x33A0B5);

			canvas.flushScreen();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
		}

		// unload the images
		title = null;
		// Nulling the first frame makes the next run reload all frames and both lights.
		for (int i = 0; i < cassetteFrames.length; ++i) {
			cassetteFrames[i] = null;
		}
		lights[0] = null;
		lights[1] = null;

		if (pendingCommand == canvas.leftSoftKey && next != null) {
			next.onReturn(this);
			return;
		}

		if (pendingCommand == canvas.rightSoftKey) {
			parent.activate(this);
		}

	}
}
