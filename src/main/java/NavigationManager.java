/**
 * Shows a connection progress screen. connect displays a message, starts canvas.connection in the
 * given mode and spawns a thread that redraws a progress bar every 200 ms while the connection
 * runs. The thread then reloads the screen on success, returns to the parent after a requested
 * stop, or shows an error text. The right soft key asks for a stop during the attempt; once the
 * thread has ended, any key returns to the parent.
 */
public final class NavigationManager extends Widget implements Runnable {
	private int connectMode;

	public NavigationManager(HockeyCanvas canvas) {
		super(canvas);
	}

	// nothing happens here
	protected final void activate(Widget parent) {
	}

	protected final void connect(Widget parent, int mode, String name) {
		this.parent = parent;
		canvas.activeScreen = this;
		connectMode = mode;

		if (mode == 1) {
			showMessage(ResourceHelper.getString(161),
					true);
		} else {
			showMessage(ResourceHelper.getString(162)
					+ " " + name + "...", true);
		}

		canvas.connection.start(mode);
		thread = new Thread(this);
		thread.start();
	}

	public final void onKey(int key, int type) {
		if (!thread.isAlive()) {
			// connection attempt already finished
			parent.activate(null);
			return;
		}

		if (key == canvas.rightSoftKey) {
			if (canvas.connection.isStopRequested()) {
				return;
			}
			showMessage(ResourceHelper.getString(163), false);
			canvas.connection.requestStop();

			if (connectMode == 1) {
				canvas.connection.stop();
			}
		}
	}

	public final void run() {

		int timer = 0;
		do {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			++timer;
			// The progress is timer times 5, rising to 100; resetting timer to 15 then keeps the
			// bar cycling between 80 and 100 percent.
			drawProgress(timer * 100 / 20);
			if (timer >= 20) {
				timer = 15;
			}
			canvas.flushScreen();
		} while (canvas.connection.isRunning());
		if (canvas.connection.isConnected()) {
			canvas.reloadScreen();
			return;
		}
		if (canvas.connection.isStopRequested()) {
			parent.activate(null);
			return;
		}

		canvas.drawBackground();
		if (timer < 2) {
			canvas.showTextId(164, true);
		} else {
			canvas.showTextId(165, true);
		}
	}
}
