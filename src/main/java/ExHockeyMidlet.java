import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ExHockeyMidlet extends MIDlet {
	private Display display;

	private HockeyCanvas mainScreen = null;

	protected void startApp() {
		// startApp also runs on resume from pause; the canvas built the first time is kept and
		// told that it shows again.
		if (mainScreen != null) {
			mainScreen.showNotify();
			return;
		}

		display = Display.getDisplay(this);

		mainScreen = new HockeyCanvas(this);

		display.setCurrent(mainScreen);
	}

	protected void pauseApp() {
		// a host may pause the MIDlet without hiding the canvas; the game pauses as when hidden
		mainScreen.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
