/*
 * Runs a hockey game's top-level screen on a MIDP canvas. The first showNotify starts run on its
 * own thread, which sets up an off-screen frame buffer, optional Bluetooth objects, menus and
 * fonts. It then plays an intro and shows a sound on/off dialog, or goes straight to the menu on
 * one platform code. Drawing goes into frameBuffer through the shared graphics field, and
 * flushScreen or repaintRegion copy it to the display via paint. Key events go to activeScreen
 * when one is set; otherwise the state field picks how they are handled. Menu choices come back
 * through onSelect, and MIDI playback is kept in one player slot per track.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final public class HockeyCanvas extends Canvas implements Runnable, StatusListener {

	/**
	 * Graphics of frameBuffer, not of the display; it is null until run has started, so drawing
	 * methods must not be called before that.
	 */
	public Graphics graphics = null;
	private ExHockeyMidlet midlet = null;

	// 0: intro animation, -1: intro ended by a key, 1: sound dialog, 2: navigating, 3: menu or
	// about screen
	private int state = 0;

	int topMargin ;

	/**
	 * Lets showNotify start the setup thread once; later showNotify calls only resume
	 * activeScreen.
	 */
	private boolean startPending = true;
	/**
	 * Soft key codes stay 0 until detectSoftKeys, called from the constructor, finds them;
	 * keyPressed and keyReleased compare raw key codes against these.
	 */
	public int leftSoftKey  = 0;
	public int rightSoftKey = 0;

	private Menu mainMenu  ;
	private Menu optionsMenu  ;
	Menu bluetoothMenu = null ;
	VersusScreen versusScreen;

	private SearchScreen searchScreen = null;
	/**
	 * Stays null when the Bluetooth API class is missing; the delegation methods below then return
	 * their fallback values.
	 */
	BluetoothLink connection = null;

	/**
	 * When non-null this widget gets every key press and release, and the state switch in the key
	 * handlers is skipped.
	 */
	Widget activeScreen ;
	private StoryScreen storyScreen;

	private NavigationManager navigator = null;


	ScoreScreen scoreScreen = null;

private Image backgroundImage;
	BitmapFont largeFontWhite;
	private BitmapFont largeFontBlue;
	BitmapFont smallFontWhite;
	BitmapFont mediumFontWhite;
	private BitmapFont smallFontBlue;

	private String userName;

	/**
	 * The key currently held, or -1 after a release; drawDialog highlights the soft-key label
	 * whose code matches it.
	 */
	private int lastKey;
	int sideMargin;
	int platform;
	private boolean firstRun;

	private boolean paused = false;

	// width < 176: 0; 176 <= width < 240: 1; width >= 240: 2
	int screenTier;

	/**
	 * One slot per entry of midiFiles (the constructor resizes it to that length); playMusic keeps
	 * at most the currentTrack slot open.
	 */
	private Player [] players = new Player[3];
	boolean soundOn = false;

	/**
	 * Index into both players and midiFiles; it is set to 0 before music is restarted from the
	 * menu or the options menu.
	 */
	int currentTrack;
	int initialTrack = 2;

	private String[] midiFiles = {
		"/1.mid"    ,
		"/2.mid"    ,
		"/3.mid"    ,
	};

	public boolean alphaSupported;

	/**
	 * Off-screen image one pixel larger than the canvas in each direction; paint copies it to the
	 * screen at the origin.
	 */
	private Image frameBuffer;

	/**
	 * Starts run on a new thread only on the first show, so setup and the intro loop do not block
	 * the UI thread.
	 */
	protected final void showNotify(){
		if (startPending){
			startPending = false;
			new Thread(this).start();
		} else if (activeScreen != null){
			activeScreen.onResume();
		}
	}

	protected final void hideNotify(){
		if (  activeScreen != null ) {
			activeScreen.onHide();
		}
	}

	/**
	 * Setup order matters: the frame buffer and graphics must exist before any showText, and fonts
	 * and the Bluetooth objects before the menus are built. Each early return leaves a message on
	 * screen and no menu.
	 */
	public final void run() {
		frameBuffer = Image.createImage(
				getWidth() + 1,
				getHeight() + 1 );
		graphics = frameBuffer.getGraphics();

		Font bodyFont = Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL );

		graphics.setFont( bodyFont );

		// If the "star" image is missing, a text page is shown and setup stops before any menu or
		// Bluetooth object is created.
		Image starImage = ResourceHelper.getImage("star");
		if ( starImage == null ) {
			showTextId(
				180,
				true );

			return;
		} 

		// is Bluetooth available on this phone?
		try {
			// Probing for the class decides whether any Bluetooth objects exist; when it is
			// missing, connection, searchScreen, navigator, scoreScreen and bluetoothMenu all stay
			// null, and later code checks connection or bluetoothMenu before using them.
			Class.forName( "javax.bluetooth.UUID" );
				connection = new BluetoothLink( this );
				searchScreen = new SearchScreen( this );
				navigator = new NavigationManager( this );
				scoreScreen = new ScoreScreen( this );
				bluetoothMenu = new Menu( this, this, 141, 132 );
				bluetoothMenu.addItem( 142 );
				bluetoothMenu.addItem( 143 );
				bluetoothMenu.addItem( 144 );
				bluetoothMenu.addItem( 145 );
		} catch( ClassNotFoundException cnfe ) {
		}

		// The -1 arguments give the main menu no header text, unlike the options and Bluetooth
		// menus.
		mainMenu = new Menu( this, this, -1, -1 );
		storyScreen = new StoryScreen( this );
		storyScreen.layoutMode = 0;
		versusScreen = new VersusScreen( this );
		topMargin = scaleHeight( 8 );
		sideMargin = scaleWidth( 10 );
		
		optionsMenu = new Menu( this, this, 146, 132 );
		optionsMenu.addItem( 147 );
		optionsMenu.addItem( 148 );

		// Errors gathered by ResourceHelper during loading are shown upper-cased, and setup halts.
		if ( ResourceHelper.getLoadErrors().length() != 0 ) {
			showText(
				ResourceHelper.getLoadErrors().toUpperCase(),
				true );
			
			return;
		}

				platform = detectPlatform();

		// With no Bluetooth link on a first run, a message is shown in state 1; keyPressed then
		// exits the MIDlet on any key.
		if ( firstRun && connection == null ) {
			state = 1;
			showTextId(
				179,
				true );

			return;
		}

		// Platform code 4 skips both the intro and the sound dialog; buildMenu then runs with
		// soundOn still false.
		if ( platform != 4 ) {
			playIntro();
		}

		if ( !loadUserAndAddress() ) {
			return;
		}
		soundOn = false;

		if ( platform != 4 ) {
			state = 1;
			drawDialog();
		} else {
			buildMenu();
		}
	}

	// animated logo; any key press ends it early
	private void playIntro() {
		// State 0 means intro running; keyPressed sets it to -1, which the loop checks after each
		// frame.
		state = 0;

		Image[] frames = new Image[ 12 ];
		Image leftImage  = ResourceHelper.loadImage( "en", false );
		Image rightImage = ResourceHelper.loadImage( "e", false );
		Image logo       = ResourceHelper.loadImage( "logo" );
		for ( int i=0; i<frames.length; i++ ) {
			frames[ i ] = ResourceHelper.loadImage( "anima" + ( i+1 ), false );
		}

		graphics.setColor( 0xE5006D );
		graphics.fillRect( 0, 0, getWidth(), getHeight() );

		int gap   = scaleHeight( 18 );
		// Vertically centres the logo, the gap and the animation row as one block; for example, a
		// canvas 320 tall with a 100-pixel logo, an 18-pixel gap and a 40-pixel row gives logoY =
		// (320-100-18-40)/2 = 81.
		int logoY = ( getHeight() - logo.getHeight() - gap - leftImage.getHeight() )/2;
		graphics.drawImage( logo, getWidth()/2, logoY, Graphics.TOP | Graphics.HCENTER );

		int rowY     = logoY + ( logo.getHeight() + gap );
		int rowWidth = leftImage.getWidth() + frames[ 0 ].getWidth() + rightImage.getWidth();
		int rowX     = ( getWidth() - rowWidth )/2;

		// Runs frames.length + 12 = 24 steps: frame index is 0 for steps 0 to 5, rises to 11 at
		// step 16 and holds there, so the animation holds at both ends.
		for ( int step=0; step<frames.length + 12; step++ ) {
			int frame = step - 5;
			if ( frame < 0 ) {
				frame = 0;
			}
			if ( frame > frames.length - 1 ) {
				frame = frames.length - 1;
			}

			graphics.setColor( 0xE5006D );
			graphics.fillRect( rowX, rowY, rowWidth, frames[ 0 ].getHeight() );
			graphics.drawImage( leftImage, rowX, rowY, Graphics.TOP | Graphics.LEFT );
			// The animated frame is drawn 2 pixels above the row, between the left and right
			// images.
			graphics.drawImage( frames[ frame ], rowX + leftImage.getWidth(), rowY - 2, Graphics.TOP | Graphics.LEFT );
			graphics.drawImage( rightImage, rowX + leftImage.getWidth() + frames[ frame ].getWidth(), rowY, Graphics.TOP | Graphics.LEFT );
			flushScreen();

			// keyPressed moves state off 0, so any key press ends the loop after the current
			// frame is drawn.
			if ( state != 0 ) {
				break;
			}

			try {
				Thread.sleep( 100L );
			} catch ( InterruptedException ie ) {
			}
		}
	}

	/**
	 * Fills mainMenu and shows the first screen. On a first run it only gets here once a Bluetooth
	 * link exists (run returns earlier otherwise), so searchScreen is non-null for showSearch.
	 */
	private void buildMenu() {

		// The first-run branch opens the search screen over the menu and starts music itself,
		// instead of going through stopAll.
		if ( firstRun ) {
			if ( searchScreen != null ) {
				mainMenu.addItem( 133 );
			}

			mainMenu.addItem( 134 );
			mainMenu.addItem( 145 );
			mainMenu.addItem( 135 );
			mainMenu.addItem( 136 );
			mainMenu.addItem( 137 );

			state = 3;
			playMusic();
			showSearch( mainMenu );

			return;
		}

		// Item 138 is added only when the Bluetooth menu was built.
		if ( bluetoothMenu != null ) {
			mainMenu.addItem( 138 );
		}
		mainMenu.addItem( 139 );

		mainMenu.addItem( 140 );
		mainMenu.addItem( 134 );
		mainMenu.addItem( 135 );
		mainMenu.addItem( 136 );
		mainMenu.addItem( 137 );

		stopAll();
	}

	/**
	 * Frees the versus screen and its transition screen, then restarts the first music track if
	 * sound is on, and shows the main menu with no parent.
	 */
	public final void stopAll() {
		versusScreen.releaseResources() ;
		versusScreen.transitionScreen.releaseResources() ;
		if ( soundOn ) {
			currentTrack = 0;

			playMusic();
		}

		mainMenu.show( null );
	}

	/**
	 * Draws the sound dialog: a box 60% of the screen wide, holding the wrapped question and two
	 * soft-key labels on its bottom line, the left one left-aligned and the right one
	 * right-aligned.
	 */
	private void drawDialog() {
		drawBackground();

		BitmapFont font = getTitleFont();
		WrappedText text = font.layout( ResourceHelper.getString ( 166 ) );
		// For a 176-pixel-wide canvas this is 176*6/10 = 105, leaving 101 pixels for wrapped text
		// inside the 2-pixel border.
		int initialWidth = getWidth() *  6/10;

		text.wrap( initialWidth - 4, initialWidth - 4, 0, 1 );

		// Height fits the wrapped text, a scaled spacer, 12 pixels of padding and one text line
		// for the soft-key labels.
		int dialogHeight = text.totalHeight
				+ scaleHeight(10)
				+ 12
				+ text.lineHeight;
		int dialogWidth  = initialWidth;
		int dialogX      = ( getWidth() - dialogWidth )/2;
		int dialogY      = ( getHeight() - dialogHeight )/2;

		graphics.setColor( 0xFFFFFF );
		graphics.fillRect( dialogX, dialogY, dialogWidth, dialogHeight );

		// MIDP setColor uses only the low 24 bits, so the high byte of this value has no effect.
		graphics.setColor( 0xDD093048 );
		graphics.fillRect(
			dialogX + 2,
			dialogY + 2,
			dialogWidth  - 2*2,
			dialogHeight - 2*2 );

		text.draw( dialogX + dialogWidth/2,
				dialogY + 6,
				graphics );

		font = getTitleFont();
		text = font.layout( ResourceHelper.getString ( 155 ) );
		
		// Moves dialogY to the label line: the box bottom, less the label height and 6 pixels of
		// padding.
		dialogY += dialogHeight - text.totalHeight - 6;

		// The label of a held soft key gets an orange background, so it changes while the key is
		// down and returns on release.
		if ( lastKey == leftSoftKey ) {
			graphics.setColor( 0xFF9F29 );
			graphics.fillRect(
				dialogX + 6,
				dialogY,
				text.maxLineWidth,
				text.totalHeight );
		}

		text.draw( dialogX + 6,
				dialogY,
				graphics );
		
		
		text = getTitleFont().layout( ResourceHelper.getString (
				156 ) );
		// dialogX is moved only after the left label is drawn, so the right label ends 6 pixels
		// inside the box's right edge.
		dialogX += dialogWidth - 6 - text.maxLineWidth;

		if ( lastKey == rightSoftKey ) {
			graphics.setColor( 0xFF9F29 );
			graphics.fillRect(
				dialogX,
				dialogY,
				text.maxLineWidth,
				text.totalHeight );
		}

		text.draw( dialogX,
				dialogY,
				graphics );

		flushScreen();
	}

	public final void drawBackground() {
		if ( backgroundImage == null ) {
			backgroundImage = ResourceHelper.loadImage( "backGround" );
		}

		graphics.setColor( 0xDD093048 );
		graphics.fillRect(
			0,
			0,
			getWidth(),
			getHeight() );

		graphics.drawImage(
			backgroundImage,
			getWidth() /2, getHeight()/2,
			Graphics.VCENTER | Graphics.HCENTER );

	}

	/**
	 * Looks the text id up in the ResourceHelper string table and shows it with showText.
	 */
	public final void showTextId( int textId, boolean key ) {
		showText( ResourceHelper.getString( textId ), key );
	}

	/**
	 * Draws a white-bordered strip 90% of the screen wide, vertically centred over whatever is
	 * already in the frame buffer, then flushes it to the display.
	 */
	public final void showText( String text, boolean key ) {
		WrappedText textBox = getTitleFont().layout( text );
		// For a 240-pixel canvas the strip is 216 wide and text wraps at 212.
		int stripWidth = getWidth() * 9/10;

		textBox.wrap( stripWidth - 4, stripWidth - 4, 0, 1 );

		int stripMargin = scaleHeight( 5 );
		int stripHeight = textBox.totalHeight + 2*stripMargin;
		int stripX      = ( getWidth() - stripWidth )/2;
		int stripY      = ( getHeight() - stripHeight )/2;

		graphics.setColor( 0xFFFFFF );
		graphics.fillRect( stripX, stripY, stripWidth, stripHeight );

		graphics.setColor( 0xDD093048 );
		graphics.fillRect(
			stripX + 2,
			stripY + 2,
			stripWidth - 2*2,
			stripHeight - 2*2 );

		textBox.draw( 
				stripX + stripWidth/2, 
				stripY + stripMargin, 
				graphics );

		// When key is true, label text 130 is drawn at the bottom left as a soft-key hint.
		if ( key ){
			drawLabel(
				130,
				0,
				0x33A0B5 );
		}

		flushScreen();
	}

	private void exitMidlet() {
		midlet.notifyDestroyed();
	}

	/**
	 * Stores the raw key for drawDialog, then works out a game action; soft keys are forced to
	 * action 0.
	 */
	protected final void keyPressed( int key ) {
		lastKey = key;
		int actionKey = -1;
		try {
			// getGameAction can throw for codes that are not valid keys, such as some soft-key
			// codes; actionKey then stays -1.
			actionKey = getGameAction( key );
		} catch ( Exception ex ) {
		}

		if ( key == leftSoftKey  || key == rightSoftKey ) {
			actionKey = 0;
		}

		if ( activeScreen != null ) {
			activeScreen.onKey( key, actionKey );
			return;
		}

		switch ( state ) {
			// State -1 stops the intro loop; run then moves on by itself, so no further handling
			// is needed here.
			case 0: // let the intro finish; the dialog takes keys once it is shown
				
				state = -1;

				break;

			case 1: // sound dialog

				if ( firstRun && connection == null ) {
					exitMidlet();
					return;
				}

				// Platform code 6 takes the sound choice on key press; other platforms redraw the
				// dialog here to show the highlight and decide on release.
				if ( platform == 6 ) {
					handleSoftKey( key );
					return;
				}
				
				if ( key == leftSoftKey || key == rightSoftKey ) {
					drawDialog();
				}

				break;
				
			// State 3 is set after the about page or the first-run menu; any key then goes back to
			// the main menu through stopAll.
			case 3:
				stopAll();
		}
	}

	protected final void keyReleased( int key ) {
		// Clearing lastKey before any redraw means the next drawDialog shows no highlighted label.
		lastKey = -1;
		int actionKey = -1;
		try {
			actionKey = getGameAction( key );
		} catch ( Exception ex ) {
		}

		if ( key == leftSoftKey  || key == rightSoftKey ) {
			actionKey = 0;
		}

		if ( activeScreen != null ) {
			activeScreen.onKeyReleased( actionKey );
			return;
		}


		switch ( state ) {
			case 1: // sound dialog
				if ( platform != 6 ) {
					handleSoftKey( key );
				}
				break;
		}
	}

	/**
	 * Left soft key turns sound on, right leaves it off; either one builds the menu.
	 */
	private void handleSoftKey( int key ) {
		if ( key == leftSoftKey || key == rightSoftKey ) {
			soundOn = key == leftSoftKey;
			buildMenu();
		}
	}

	/**
	 * Probes two vendor-specific classes for fixed soft-key codes; otherwise it tries candidate
	 * left-key codes in order and takes the first whose key name contains "SOFT".
	 */
	private void detectSoftKeys() {
				leftSoftKey = 0;
		rightSoftKey = 0;

		try {
			Class.forName( "com.nokia.mid.ui.FullCanvas" );
			leftSoftKey  = -6;
			rightSoftKey = -7;
			return;
		} catch ( ClassNotFoundException nokia ) {
		}

		try {
			Class.forName( "com.siemens.mp.game.Light" );
			leftSoftKey  = -1;
			rightSoftKey = -4;
			return;
		} catch ( ClassNotFoundException siemens ) {
		}

		// kc and kl are parallel: a match on kc[i] sets the right soft key to kl[i], for example
		// -21 pairs with -22.
		int[] kc = {
				-6,
				-21,
				21,
				-202,
		};
		int[] kl = {
				-7,
				-22,
				22,
				-203,
		};

		for ( int i=0; i<kc.length; i++ ) {
			try {
				String name = getKeyName( kc[ i ] );

				if ( name.toUpperCase().indexOf( "SOFT" ) >= 0 ) {
					leftSoftKey  = kc[ i ]; 
					rightSoftKey = kl[ i ]; 
					
					// When no candidate matches, or getKeyName throws for each one, both codes
					// stay 0.
					return;
				}
			} catch ( Exception ex ) {
			}
		}
	}

	public final void forwardEvent(short code, int value) throws IOException {
		if ( connection != null ) {
			connection.send( code, value );
		}
	}

	public final boolean receiveState(Alien[] aliens, UfoEnemy ufoEnemy, ColumnWidget[] columnWidgets, Codec[] codecs) {
		if ( connection != null ) {
			return connection.receiveState( aliens, ufoEnemy, columnWidgets, codecs );
		}

		return false;
	}

	public final int getStatus(int id) {
		if ( connection != null ) {
			return connection.receiveValue( id );
		}

		return -1;
	}

	/**
	 * True when there is no link or the link reports being paused.
	 */
	public final boolean isOffline() {
		return connection == null || connection.isPaused() ;
	}

	public final boolean isRemoteClosed() {
		if ( connection != null ) {
			return connection.isRemoteClosed() ;
		}

		return false;
	}

	public final void disconnect() {
		if ( connection != null ) {
			connection.stop();
		}
	}

	/**
	 * Sets versus mode 1, records the device on the score screen, then has the navigator connect
	 * with the main menu as the screen to return to.
	 */
	public final void connectToPlayer(DeviceInfo dev) {
		versusScreen.gameMode = 1;
		scoreScreen.addScore( dev );
		navigator.connect( mainMenu, 0, dev.getDisplayName() );
	}

	private void showSearch( Widget superMenu ) {
		versusScreen.gameMode = 1;
		searchScreen.mode = 2;
		searchScreen.show( superMenu );
	}

		/**
		 * Returns a platform code: 8 when the left soft key is 21 or -21, otherwise a code from
		 * the upper-cased microedition.platform property, or 0 when it is null or matches nothing.
		 */
		private int detectPlatform() {
			int result;

			if ( leftSoftKey != -21 && leftSoftKey != 21 ) {
				result = 0;
				try {
					String pt = System.getProperty( "microedition.platform" );

					if ( pt != null ) {
						pt = pt.toUpperCase ();
						// Checks run in order; a value ending in JAVASDK gives 7 before any prefix
						// is tested.
						if ( pt.endsWith( "JAVASDK" ) ) {
							result = 7;
						} else if ( pt.startsWith( "NOKIA" ) ) {
							result = 1;
						} else if ( pt.startsWith( "SIE" ) ) {
							result = 5;
						} else if ( pt.startsWith( "SONYE" ) ) {
							result = 2;

							try {
								Class.forName( "javax.wireless.messaging.MessagePart" );
								result = 3;
							} catch ( ClassNotFoundException cnf ) {
							}
						} else if ( pt.startsWith( "MPP" ) ) {
							result = 4;
						} else {
							// For unmatched prefixes, a vendor vibration class gives 6, raised to
							// 9 if the messaging class is also present.
							try {
								Class.forName ("com.samsung.util.Vibration");
								result = 6;
								try {
									Class.forName( "javax.wireless.messaging.MessagePart" );
									result = 9;
								} catch ( ClassNotFoundException cnf ) {
								}
							} catch (Throwable t){
							}
						}
					}
				} catch ( Exception ex ) {
				}
			} else {
				result = 8;
			}

			return result;
		}

	/**
	 * Scales a length by the "coart" image height relative to 247, rounding to nearest. For
	 * example, unit 10 with an image 320 tall gives 3200/247 = 12 with remainder 236, which is
	 * above 123, so 13. With no image the unit is returned unchanged.
	 */
	public static int scaleHeight(int unit) {
		Image image = ResourceHelper.getImage("coart") ;
		if ( image == null ) {
			return unit ;
		}

		int result = unit * image.getHeight() / 247;
		if ( ( unit * image.getHeight() ) % 247 > 247/2 ) {
			result++;
		}

		return result;
	}

	/**
	 * Same rounding as scaleHeight but against the image width and 229; unit 10 on an image 229
	 * wide returns 10.
	 */
	public static int scaleWidth(int unit) {
		Image image = ResourceHelper.getImage("coart") ;
		if ( image == null ) {
			return unit ;
		}

		int result = unit * image.getWidth() / 229;
		if ( ( unit * image.getWidth() ) % 229 > 229/2 ) {
			result++;
		}

		return result;
	}


	/**
	 * Reads the user name and the connection address from
	 * /connectUrl.txt, where they are separated by '|'. Returns false
	 * once it has shown that the address is invalid.
	 */
	private boolean loadUserAndAddress() {
		// Only the first run reads the file; later calls succeed at once.
		if ( !firstRun ) {
			return true;
		}
		try {
			InputStream is = getClass().getResourceAsStream( "/connectUrl.txt" );
			InputStreamReader isr = new InputStreamReader( is );
			char [] array = new char[ 100 ];
			// Reads at most 100 characters in one call; text beyond that is ignored.
			int length = isr.read( array, 0, 100 );
			isr.close();

			int start      = 0;
			int i          = 0;
			int propertyNo = 0;

			while ( true ) {
				if ( i < length && array[ i ] != '|' ) {
					i++;
					continue;
				}

				// For the file text "sam|\n5abc", the first pass gives "sam" (stored as "SAM") and
				// the second gives "5abc", which starts with a digit and becomes the search
				// address.
				String thisProperty = new String( array, start, i - start ).trim();
				if ( propertyNo != 0 ) {
					if ( thisProperty.charAt( 0 ) >= '0' && thisProperty.charAt( 0 ) <= '9' ) {
						if ( searchScreen != null ) {
							searchScreen.address = thisProperty;
						}
						return true;
					}

					// A second field not starting with a digit shows this message and returns
					// false, which ends run before the sound dialog.
					showText( "INVALID CONNECTION ADDRESS", true );
					return false;
				}

				userName = thisProperty.toUpperCase();
				propertyNo++;

				// skip line breaks and spaces after the separator
				while ( ++i != length
						&& ( array[ i ] == '\n' || array[ i ] == '\r' || array[ i ] == ' ' ) ) {
				}
				start = i;

				// Reaching the end after the first field succeeds with only a user name and no
				// address.
				if ( i >= length ) {
					return true;
				}
			}
		} catch ( Exception ex ) {
		}
		return true;
	}

	public final void showStory(Widget superMenu) {
		storyScreen.backgroundColor = 0x680000;
		storyScreen.background = ResourceHelper.loadImage( "story" );
		int lightX = scaleWidth( 26 );
		int lightY = storyScreen.scaleToScreen( 256 );
		// Cursor frames are loaded and positioned only once; later calls keep the cursor where it
		// was.
		if ( storyScreen.cursorFrames == null || storyScreen.cursorFrames[ 0 ] == null ) {
			storyScreen.cursorX = lightX;
			storyScreen.cursorY = lightY;
			storyScreen.cursorFrames = new Image[ 2 ];
			for ( int i=0; i<storyScreen.cursorFrames.length; i++ ){
				storyScreen.cursorFrames[ i ] = ResourceHelper.loadImage( "storyLights_"+ ( i+1 ) );
			}
		}

		String story = ResourceHelper.getString ( 119 );
		// On a first run the story is prefixed with text 120 and the short user name.
		if ( firstRun ) {
			story = ResourceHelper.getString ( 120 )
					+ " " + getShortName()
					+ ".\n\n"
					+ story;
		}
		// Scales 180 by background width over 240, rounding up only when the remainder is above
		// 120; a background 130 wide gives 23400/240 = 97, remainder 120, so it stays 97.
		int scaledInitialLightStep = 180 * storyScreen.background.getWidth() / 240;
		if ( (180*storyScreen.background.getWidth())%240 > 120 ) {
			scaledInitialLightStep++;
		}

		storyScreen.setItems( 
				story,
				storyScreen.scaleToScreen( 68 ),
				scaledInitialLightStep,
				storyScreen.scaleToScreen( 179 ) );

		storyScreen.show(superMenu);
	}

	/**
	 * The font getters choose by canvas width at call time: below 176, 176 to 239, and 240 or
	 * more, with some getters merging two of these ranges.
	 */
	public final BitmapFont getTitleFont() {
		if ( getWidth() < 176 ) {
			return smallFontWhite;
		}

		return largeFontWhite;
	}

	public final BitmapFont getBodyFont() {
		if ( getWidth() < 176 ) {
			return mediumFontWhite;
		}

		return smallFontWhite;
	}

	public final BitmapFont getButtonFont() {
		if ( getWidth() < 176 ) {
			return smallFontBlue;
		}

		if ( getWidth() < 240 && getWidth() >= 176 ) {
			return mediumFontWhite;
		}

		return largeFontWhite;
	}

	public final BitmapFont getHeaderFont() {
		if ( getWidth() < 240 ) {
			return smallFontBlue;
		}

		return largeFontBlue;
	}

	public final BitmapFont getNameFont() {
		if ( getWidth() < 240 ) {
			return mediumFontWhite;
		}

		return largeFontWhite;
	}

	public final BitmapFont getFooterFont() {
		if ( getWidth() < 240 ) {
			return smallFontWhite;
		}

		return largeFontWhite;
	}

	// align: 0 = left, 1 = right
	public final void drawLabel( int i, int align, int color ) {
		String label = ResourceHelper.getString( i );
		WrappedText labelText = getBodyFont().layout( label );

		int actualX = sideMargin;
		int actualY = getHeight() - labelText.totalHeight + 1;
		int width = labelText.maxLineWidth;
		int height = labelText.totalHeight;

		if ( align == 1 ) {
			// Right alignment mirrors the left margin: x = canvas width - sideMargin - label
			// width.
			actualX = getWidth() - actualX - width;
		}

		graphics.setColor ( color );
		graphics.fillRect(
			actualX - 3,
			actualY,
			width + 4,
			height );

		graphics.setColor ( 0xFFFFFF );
		graphics.drawRect( actualX - 3, actualY, width + 4, height );

		labelText.draw( actualX, actualY, graphics );
	}

	/**
	 * Main-menu items are handled by item code, while the options and Bluetooth menus are handled
	 * by position.
	 */
	public final void onSelect(Menu owner, int index, int itemCode) {
		if ( owner == mainMenu ) {
			switch( itemCode ) {
				case 133:
					showSearch( mainMenu );
					return;
				case 134:
					showStory( mainMenu );
					return;
				case 135:
					// The options menu marks index 0 when sound is on and 1 when it is off,
					// matching the index == 0 test further down.
					if ( soundOn ) {
						optionsMenu.markedIndex = 0;
					} else {
						optionsMenu.markedIndex = 1;
					}
					optionsMenu.show( mainMenu );
					return;
				// Draws the about page directly into the frame buffer instead of showing a widget.
				case 136:
					drawBackground();
					
					Image icon = ResourceHelper.loadImage( "logoSmall" );
					int iconWidth = icon.getWidth();
					// The icon column adds 2 pixels on the smallest tier and a scaled 30 pixels on
					// the others.
					if ( this.getScreenTier() == 0 ) {
						iconWidth += 2;
					} else {
						iconWidth += scaleWidth( 30 );
					}
					BitmapFont titleFont = getTitleFont();
					WrappedText name = titleFont.layout(
							"NORTHWIND\n"
							+"INTERACTIVE\n"
							+"GAMES" );
					WrappedText url = getBodyFont().layout( "WWW.NORTHWIND.EXAMPLE" );
					int gap = scaleHeight( 5 );

					// Height fits five title-font lines (each drawn 2 pixels closer), two body
					// lines, five gaps and the 2-pixel border on top and bottom.
					int stripHeight =
							( name.lineHeight - 2 ) * 5
							+ ( url.lineHeight << 1 )
							+ ( gap * 5 )
							+ 4;
					int stripWidth = getWidth() * 9/10;
					// If the icon column and the title do not fit in 90% of the width, the strip
					// widens to the full canvas.
					if ( iconWidth + name.maxLineWidth + gap + 4 > stripWidth ) {
						stripWidth = getWidth();
					}
					name.wrap( stripWidth - iconWidth, stripWidth - iconWidth, -2, 4 );

					int stripX      = ( getWidth() - stripWidth )/2;
					int stripY      = ( getHeight() - stripHeight )/2;

					graphics.setColor( 0xFFFFFF );
					graphics.fillRect( stripX, stripY, stripWidth, stripHeight );

					graphics.setColor( 0xD00063 );
					graphics.fillRect(
						stripX + 2,
						stripY + 2,
						stripWidth  - 4,
						stripHeight - 4 );

					graphics.drawImage(
							icon,
							stripX + 2 + iconWidth/2,
							stripY + ( stripHeight - icon.getHeight() )/2,
							Graphics.HCENTER | Graphics.TOP );
					
					// divider between the icon and the text
					graphics.setColor( 0xFFFFFF );
					graphics.drawLine(
							stripX + 2 + iconWidth,
							stripY + 2,
							stripX + 2 + iconWidth,
							stripY + stripHeight - 2 );

					// The horizontal divider sits below the name and the first URL line, two gaps
					// further down.
					int centerY = stripY + 2 + name.totalHeight + url.lineHeight + ( gap << 1 );
					graphics.drawLine(
							stripX + 2 + iconWidth,
							centerY,
							stripX + stripWidth - 2,
							centerY );

					name.draw(
							stripX + 2
							+ iconWidth
							+ gap,
							stripY + 2
							+ gap,
							graphics );
					
					int divisionY = gap + 2 + name.totalHeight;

					url.draw(
							stripX + 2
							+ iconWidth
							+ gap,
							stripY + divisionY,
							graphics );

					divisionY += url.lineHeight + ( gap << 1 );

					url = getTitleFont().layout( ResourceHelper.getString ( 167 ) );
					
					url.wrap( stripWidth - iconWidth, stripWidth - iconWidth, -2, 4 );

					url.draw(
							stripX + 2
							+ iconWidth
							+ gap,
							stripY + divisionY,
							graphics );

					name = getBodyFont().layout( "SUPPORT@NORTHWIND.EXAMPLE" );
					
					name.draw(
							stripX + 2
							+ iconWidth
							+ gap,
							stripY + divisionY + url.totalHeight,
							graphics );

					drawLabel(
						132,
						1,
						0xDD093048 );
					
					flushScreen();

					// With activeScreen cleared and state 3, the next key press reaches keyPressed
					// and returns to the main menu through stopAll.
					state = 3;
					activeScreen = null;

					return;
				case 137:
					exitMidlet();
					return;
				case 140:
					// Pauses the link, if any, before starting versus mode 0, so isOffline reports
					// true during that game.
					if ( connection != null ) {
						connection.setPaused( true );
					}
					versusScreen.gameMode = 0;
					reloadScreen ();
					return;
				case 145:
					scoreScreen.show( mainMenu );
					break;
			}
		} else if ( owner == optionsMenu ) {
			// Resets to the first track so that turning sound on plays track 0.
			currentTrack = 0;
			setSoundOn( index == 0 );
		} else if ( owner == bluetoothMenu ) {
			switch( index ) {
				case 0:
					searchScreen.mode = 0;
					searchScreen.show( bluetoothMenu );
					return;
				case 1:
					versusScreen.gameMode = 2;
					state = 2;
					navigator.connect( bluetoothMenu, 1, null );
					return;
				case 2:
					searchScreen.mode = 1;
					searchScreen.show( bluetoothMenu );
					return;
				case 3:
					scoreScreen.show( bluetoothMenu );
					return;
			}
		}
	}


	/**
	 * Clears the cached background so drawBackground loads it again, then has the versus screen
	 * redraw.
	 */
	public final void reloadScreen() {
		backgroundImage = null;
		versusScreen.onShow();
	}

	public final int getScreenTier() {
		if ( getWidth() < 176 ) {
			return 0;
		} else if ( getWidth() > 128 && getWidth() < 240 ) {
			return 1;
		} else {
			return 2;
		}
	}

	public final int getTargetWidth() {
		if ( getWidth() < 176 ) {
			return 128;
		} else if ( getWidth() > 128 && getWidth() < 240 ) {
			return 176;
		} else {
			return 240;
		}
	}

	/**
	 * Names over 15 characters become the first 13 plus "...", so a 20-character name shows as 16
	 * characters.
	 */
	public final String getShortName() {
		if ( userName.length() <= 15 ) {
			return userName;
		}

		return userName.substring( 0, 13 ) + "...";
	}

		/**
		 * serviceRepaints blocks until paint has copied the frame buffer, so the next drawing step
		 * cannot overwrite a frame before it is shown.
		 */
		public final void flushScreen() {
		repaint();
		serviceRepaints();
	}

	public final void repaintRegion( int x, int y, int width, int height ) {
		repaint (
				x,
				y,
				width,
				height );

		serviceRepaints();
	}

	public final void paint(Graphics g){
		if ( frameBuffer != null ) {
			g.drawImage(
				frameBuffer,
				0,
				0,
				Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Does nothing when the value is unchanged, so repeated selections do not restart or close
	 * players.
	 */
	public final void setSoundOn ( boolean soundOn ) {
		if ( this.soundOn == soundOn ) {
			return;
		}

		this.soundOn = soundOn;

		if ( this.soundOn ) {
			playMusic();
		} else {
			stopMusic();
		}
	}

	/**
	 * Closes every open player and clears its slot; if a close throws, the loop stops there and
	 * only the currentTrack slot is also cleared.
	 */
	public final void stopMusic() {

		try {
			for ( int i=players.length; --i >= 0; ) {
				if ( players[ i ] != null ) {
					players[ i ].close();

					players[ i ] = null;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			players[ currentTrack ] = null;
		}
	}

		
	/**
	 * Does nothing when sound is off; otherwise it keeps only the currentTrack player, creating it
	 * from its MIDI resource if needed, and starts it looping without end.
	 */
	final void playMusic() {
		if ( !soundOn ) {
			return;
		}

		try {
			// release every player except the current track's
			for ( int i=players.length; --i >= 0; ) {
				if ( currentTrack != i && players[ i ] != null ) {
					players[ i ].close();

					players[ i ] = null;
				}
			}

			// If creating the player fails, the slot stays null and the method returns quietly,
			// leaving no music playing.
			if ( players[ currentTrack ] == null ) {
				InputStream is = null;
				try {
					is = getClass().getResourceAsStream ( midiFiles[ currentTrack ] );
					players[ currentTrack ] = Manager.createPlayer( is, "audio/midi" );
				} catch ( Exception e ) {
					
					return;
				}
			}

			// A player already in STARTED state is left alone, so calling this again does not
			// restart the track.
			if ( players[ currentTrack ] != null
					&& players[ currentTrack].getState() != Player.STARTED ) {
				players[ currentTrack].setLoopCount( -1 );
				players[ currentTrack].start();
			}

			return;
		}catch ( MediaException me ) {
		} catch ( Exception e ) {
		}
	}

	public HockeyCanvas( ExHockeyMidlet midlet ) {
		this.midlet = midlet;

		// Soft keys must be known before run starts, because detectPlatform reads leftSoftKey.
		detectSoftKeys();

		// run and buildMenu branch on firstRun, so it is set before the first showNotify can start
		// run.
		firstRun = true;

		ResourceHelper.loadStrings ( "/text.txt", this );

		if ( getWidth() < 176 ) {
			screenTier = 0;
		} else if ( getWidth() > 128 && getWidth() < 240 ) {
			screenTier = 1;
		} else {
			screenTier = 2;
		}
		
		ResourceHelper.setDisplay( this );
		setFullScreenMode( true );

		largeFontWhite = BitmapFont.load( "/superboy12White.bmf" );
		largeFontBlue  = BitmapFont.load( "/superboy12Blue.bmf" );
		smallFontWhite = BitmapFont.load( "/STAN8White.bmf" );
		smallFontBlue  = BitmapFont.load( "/HOO8Blue.bmf" );
		mediumFontWhite  = BitmapFont.load( "/HOO8White.bmf" );

		// Resizing the player array here keeps it the same length as midiFiles.
		players = new Player[ midiFiles.length ];

		// check alpha support
		alphaSupported = Display.getDisplay( midlet ).numAlphaLevels() > 4;
	}
}
