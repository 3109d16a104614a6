/*
 * Shows scrolling wrapped text over a centred background, with an optional two-frame cursor and
 * soft-key labels. setItems picks a font by canvas width and wraps the text into rows. onShow
 * resets the state, draws once and starts a thread that redraws every 25 ms until a key sets
 * active. In layoutMode 2 with alpha support, the screen fades in on entry and darkens before
 * leaving. The thread then drops its images and rows and passes control to next or parent.
 * scrollIndex is changed by key events and read by the render thread, so both guard it with
 * synchronized.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StoryScreen extends Widget implements Runnable {
	Image background;
	private Image topImage, bottomImage;
	private Vector items = new Vector();
	private Vector itemOffsets = new Vector();
	private Image upArrow, downArrow;
	Image[] cursorFrames = new Image[2];
	private int scrollIndex = 0;
	private int rowHeight, visibleRows;
	/**
	 * A value of 2 skips the text area, and 3 skips the background fill and offsets each row by
	 * its entry in itemOffsets.
	 */
	int layoutMode;
	private int frameCount;
	private int tick;
	int cursorX, cursorY;
	private int lastCommand, topMargin, itemWidth, areaHeight;
	int backgroundColor;
	private BitmapFont font;
	// transitionMode 1: overlay clearing, 2: idle, 3: overlay darkening
	private int transitionMode, alpha, transitionFrames;

	public StoryScreen(HockeyCanvas canvas) {
		super(canvas);
		this.downArrow = ResourceHelper.getImage("downArrow", false);
		this.upArrow = ResourceHelper.getTile("downArrow", Sprite.TRANS_ROT180, false);
		// Opaque white, with the alpha byte set.
		backgroundColor = 0xFFFFFFFF;
	}

	public final void setItems(String string, int topMargin, int itemWidth, int height) {
		this.itemWidth = itemWidth;
		this.topMargin = topMargin;
		this.areaHeight = height;
		// Widths below 176 use the medium font, 176 to 239 the small font, and 240 or more the
		// large font.
		font = canvas.getWidth() < 176 ? canvas.mediumFontWhite
				: (canvas.getWidth() < 240 && canvas.getWidth() >= 176) ? canvas.smallFontWhite
						: canvas.largeFontWhite;
		WrappedText dummyLine = font.layout("A");
		// Row height is measured from the layout of a single character.
		rowHeight = dummyLine.lineHeight;

		ResourceHelper.wrapText(string, font, itemWidth, items, itemOffsets);
	}

	// nothing happens here
	protected final void activate(Widget parent) {
	}

	protected final void onShow() {
		scrollIndex = 0;
		frameCount = 0;
		active = false;
		alpha = 0xFF;
		transitionMode = 1;
		transitionFrames = 10;
		render();
		thread = new Thread(this);
		thread.start();
	}

	public final void onKey(int key, int type) {
		switch (type) {
		case Canvas.UP:
			// scroll up
			synchronized (this) {
				if (scrollIndex > 0) {
					--scrollIndex;
				}
			}
			return;
		case Canvas.DOWN:
			// scroll down
			synchronized (this) {
				// visibleRows is only computed in render; onShow renders before the thread starts,
				// so it is set by the time keys arrive.
				if (scrollIndex < items.size() - visibleRows) {
					++scrollIndex;
				}
			}
			return;
		}
		lastCommand = key;

		if (key == canvas.leftSoftKey || type == Canvas.FIRE) {
			if (next != null) {
				// FIRE is recorded as the left soft key, so run treats both the same way.
				lastCommand = canvas.leftSoftKey;
				active = true;
			}
		}

		if (key == canvas.rightSoftKey) {
			if (parent != null) {
				active = true;
			}
		}

	}

	private void render() {
		Graphics g = canvas.graphics;

		int screenX = 0;
		int screenY = 0;
		if (layoutMode != 3) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			screenY = (canvas.getHeight() - background.getHeight()) / 2;
			screenX = (canvas.getWidth() - background.getWidth()) / 2;
			g.drawImage(background, screenX, screenY, Graphics.TOP | Graphics.LEFT);
		}

		if (layoutMode != 2) {
			// Leaves room for two arrows plus 2 pixels each, e.g. area 200, arrow 8 and row 15
			// give (200 - 20) / 15 = 12 rows.
			visibleRows = (areaHeight - ((downArrow.getHeight() + 2) << 1)) / rowHeight;
			if (visibleRows > items.size()) {
				visibleRows = items.size();
			}

			// draw the scroll arrows
			if (scrollIndex > 0) {
				g.drawImage(upArrow, canvas.getWidth() / 2, screenY + topMargin, Graphics.TOP | Graphics.HCENTER);
			}
			int offset = screenY + topMargin + (areaHeight - (visibleRows * rowHeight)) / 2;
			// An odd remainder rounds the centring down by half, so one pixel is added, e.g. rows
			// 13 by 13 in 200 leave 31 and give 15 + 1.
			if (((areaHeight - (visibleRows * rowHeight)) % 2) == 1) {
				offset++;
			}
			int leftMargin = (canvas.getWidth() - itemWidth) / 2;
			// Stays 0 for every row unless layoutMode is 3.
			Integer itemOffset = new Integer(0);

			// draw items
			WrappedText line;
			synchronized (this) {
				for (int i = scrollIndex; i < scrollIndex + visibleRows; i++) {
					line = font.layout((String) items.elementAt(i));
					if (layoutMode == 3) {
						itemOffset = (Integer) itemOffsets.elementAt(i);
					}
					line.draw(leftMargin + itemOffset.intValue(), offset + (rowHeight * (i - scrollIndex)), g);
				}
			}

			if (scrollIndex < items.size() - visibleRows) {
				g.drawImage(downArrow, canvas.getWidth() / 2, screenY + topMargin + areaHeight, Graphics.BOTTOM
						| Graphics.HCENTER);
			}

		}

		if (cursorFrames[0] != null) {
			// The tick is shifted by 2, so the cursor frame changes every 4 ticks, about 100 ms at
			// the 25 ms loop delay.
			g.drawImage(cursorFrames[(tick >> 2) % 2], screenX + cursorX, screenY + cursorY, Graphics.TOP
					| Graphics.LEFT);
		}

		// show softkeys
		if (next != null) {
			canvas.drawLabel(130, 0, 0xEB0005);
		}

		if (parent != null) {
			canvas.drawLabel(132, 1, 0xEB0005);
		}

		if (layoutMode == 2 && canvas.alphaSupported) {
			renderFade();
		}

		canvas.flushScreen();
		++frameCount;
	}

	private void renderFade() {
		Graphics g = canvas.graphics;

		switch (transitionMode) {
		case 1:
			if (transitionFrames > 0) {
				--transitionFrames;

				// One image of an eighth of the screen in each direction is tiled 8 by 8 rather
				// than allocating a full-screen pixel array.
				int width = (canvas.getWidth() >> 3);
				int height = (canvas.getHeight() >> 3);

				int[] fadeRgb = new int[width * height];

				if (alpha > 0) {
					// From 255, alpha drops 25 per frame, reaching 5 after the 10 frames.
					alpha -= 25;
				} else {
					alpha = 0x00;
				}

				int fadeColor = alpha << 24;
				for (int i = fadeRgb.length; --i >= 0;) {
					fadeRgb[i] = fadeColor;
				}

				Image fadeImage = Image.createRGBImage(fadeRgb, width, height, true);
				for (int i = 8; --i >= 0;) {
					for (int j = 8; --j >= 0;) {
						g.drawImage(fadeImage, width * i, height * j, 0);
					}
				}
				return;
			}
			transitionMode = 2;
			return;
		case 3:
			if (transitionFrames > 0) {
				--transitionFrames;

				int width = (canvas.getWidth() >> 2);
				int height = (canvas.getHeight() >> 2);

				int[] fadeRgb = new int[width * height];

				if (alpha < 0xFF) {
					// From 0, alpha rises 25 per frame, reaching 250 after the 10 frames.
					alpha += 25;
				} else {
					alpha = 0xFF;
				}

				int fadeColor = alpha << 24;
				for (int i = fadeRgb.length; --i >= 0;) {
					fadeRgb[i] = fadeColor;
				}

				Image fadeImage = Image.createRGBImage(fadeRgb, width, height, true);
				for (int i = 4; --i >= 0;) {
					for (int j = 4; --j >= 0;) {
						g.drawImage(fadeImage, width * i, height * j, 0);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	public final void run() {
		while (!active) {
			// render loop
			++tick;
			render();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
		}

		// transitionMode becomes 2 only inside renderFade, so this wait runs only when render
		// calls renderFade, which counts transitionFrames down and ends the loop.
		if (transitionMode == 2) {
			transitionMode = 3;
			transitionFrames = 10;
			alpha = 0x00;
			while (transitionFrames > 0) {
				render();
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
				}
			}
		}

		// Released images are reloaded by the owner before the next showing.
		background = null;
		topImage = null;
		bottomImage = null;

		transitionFrames = 10;

		items.removeAllElements();

		if (canvas.platform == 8
				|| canvas.platform == 6) {
			System.gc();
		}

		if (lastCommand == canvas.leftSoftKey && next != null) {
			next.onReturn(this);
			return;
		}

		if (lastCommand == canvas.rightSoftKey) {
			parent.activate(this);
		}
	}

	public final int scaleToScreen(int pos) {
		// Maps pos on a 300-unit scale to the background height, rounding when the remainder
		// exceeds 150, e.g. height 208 and pos 1 give 0 remainder 208, so the result is 1.
		int unroundedScreenValue = pos * background.getHeight() / 300;
		if (((pos * background.getHeight()) % 300) > 150) {
			return unroundedScreenValue + 1;
		}
		return unroundedScreenValue;
	}

}
