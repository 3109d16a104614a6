import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ExHockeyMidlet extends MIDlet {
	private Display display;

	private HockeyCanvas mainScreen = null;

	protected void startApp() {
		// startApp also runs on resume from pause; the canvas built the first time is kept.
		if (mainScreen != null) {
			return;
		}

		display = Display.getDisplay(this);

		mainScreen = new HockeyCanvas(this);

		display.setCurrent(mainScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
