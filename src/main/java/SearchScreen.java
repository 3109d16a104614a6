import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;

public class SearchScreen extends Widget implements Runnable, StatusListener {

	private int state;
	private ServiceFinder finder = new ServiceFinder(this);
	private Menu resultList;
	// 0: printers, 1: computers, 2: connect to a known player
	int mode;
	// device address used when connecting to a player
	String address;

	public SearchScreen(HockeyCanvas canvas) {
		super(canvas);
		resultList = new Menu(canvas, this, 157, 132);
	}

	// nothing happens here
	protected final void activate(Widget parent) {
	}

	protected final void onShow() {
		state = 0;
		if (mode == 2) {
			showMessage(ResourceHelper.getString(174)
					+ " " + canvas.getShortName() + "...", true);
		} else {
			showMessage(ResourceHelper.getString(175),
					true);
		}

		// Modes 1 and 2 look for this one service UUID; mode 0 looks for OBEX object push instead.
		UUID ow = new UUID("9E809D40A48B11DBB37A0800200C9A66", false);

		try {
			switch (mode) {
			case 0:
				// OBEX object push
				finder.search(1, new UUID(0x1105L), 1);
				break;
			case 1:
				finder.search(1, ow, 2);
				break;
			case 2:
				// Mode 2 skips device discovery: it sets the finder state by hand and asks only
				// the one known address for services.
				finder.uuid = ow;
				finder.searchType = 2;
				finder.searchDone = false;
				finder.reset();
				BtDevice device = new BtDevice(address);
				UUID[] uuids = { ow };
				// service name attribute
				int[] attrs = { 256 };
				// The transaction id is kept in the finder, which is also the listener receiving
				// the service callbacks.
				finder.transactionId = LocalDevice.getLocalDevice().getDiscoveryAgent()
						.searchServices(attrs, uuids, device, finder);
				finder.startTime = System.currentTimeMillis();
				break;
			}
		} catch (Exception e) {
			// No polling thread is started on failure; state 2 makes the next key return to the
			// parent.
			state = 2;
			drawBackground();
			canvas.showTextId(164, true);
			return;
		}

		thread = new Thread(this);
		thread.start();
	}

	public final void onKey(int key, int type) {
		if (state == 2) {
			// we are displaying a message
			parent.activate(this);
			return;
		}

		if (key == canvas.rightSoftKey) {
			if (state == 0) {
				// search in progress
				if (finder.stopping) {
					// already stopping
					return;
				}
				showMessage(ResourceHelper.getString(163),
						false);
				finder.stop();
			}
		}
	}

	public final void onSelect(Menu menu, int index, int itemCode) {
		DeviceInfo di = finder.getDevice(index);
		// open client connection
		if (mode == 1) {
			canvas.connection.setAddress(di.href);
			canvas.connectToPlayer(di);
		} else {
			canvas.activeScreen = this;
			showMessage(ResourceHelper.getString(173)
					+ " " + di.getDisplayName() + "...", true);
			state = 1;
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void drawBackground() {
		canvas.drawBackground();
	}

	public void run() {
		try {
			// onSelect starts this thread with state 1; that thread ends here at once.
			if (state != 0) {
				// only the search is polled here
				return;
			}

			// searching
			do {
				// Polls every 500 ms until the finder clears its searching flag.
				Thread.sleep(500);
				drawProgress(finder.getProgress());
				finder.poll();
				canvas.flushScreen();
			} while (finder.searching);

			// search finished
			if (finder.failed) {
				// error(s)
				state = 2;
				drawBackground();
				canvas.showTextId(164, true);
				return;
			}

			// stopped without results, return to the parent
			if (finder.stopping && finder.results.size() == 0) {
				// Stopped with nothing found: no message, just a short pause before going back.
				Thread.sleep(200);
				parent.activate(this);
				return;
			}

			// not found
			if (finder.results.size() == 0) {
				state = 2;
				drawBackground();
				if (mode != 1) {
					canvas.showTextId(171,
							true);
				} else {
					canvas.showTextId(172,
							true);
				}

				return;
			}

			// connect to the found player in client mode
			if (mode == 2) {
				// Only the first result is used when connecting to a known player.
				DeviceInfo di = finder.getDevice(0);

				di.playerName = canvas.getShortName();
				canvas.connection.setAddress(di.href);
				canvas.connectToPlayer(di);
				return;
			}

			// display player list
			resultList.clearItems();
			for (int i = 0; i < finder.results.size(); i++) {
				DeviceInfo di = finder.getDevice(i);
				resultList.addItem(di.getDisplayName());
			}

			resultList.show(canvas.bluetoothMenu);

		} catch (Exception e) {
			// Any exception ends on a text screen; state 2 makes the next key go back.
			canvas.showText(e.toString().toUpperCase(), true);
			state = 2;
		}
	}
}
