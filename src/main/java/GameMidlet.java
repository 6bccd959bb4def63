import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public static Display display;

	public static GameCanvas canvas;

	/** The running MIDlet. */
	public static GameMidlet instance;

	public static boolean placementFlag = false;
	/** Should we enable cheat support? */
	public static boolean cheatsEnabled = false;
	public static boolean soundDisabled = false;
	public static boolean bypassIntro = false;

	/** Set up our MIDlet object. */
	public GameMidlet() {
		instance = this;
		display = Display.getDisplay(this);

		loadProperties();
		SoundManager.setDisplay(display);

		// Create the game canvas to show the splash.
		canvas = new GameCanvas();

		// Now activate this component, and the MIDP will run its paint().
		display.setCurrent(canvas);
	}

	/** The game has started!  Either after being booted or after the pause.
	 Do not call this method from the program. */
	public final void startApp() {
		// Make sure we're being displayed.
		if (display.getCurrent() != canvas) {
			GameCanvas.skipNextHide = true;
			display.setCurrent(canvas);
		}
		else {
			// Restored while still shown: the host sends no showNotify, so resume here.
			canvas.showNotify();
		}
	}

	/** The game is shutting down.  Do not call this method from the program. */
	public final void destroyApp(boolean unconditional) {
	}

	/** The game is waiting for main display.  Do not call this method from the
	 program. */
	public final void pauseApp() {
		canvas.hideNotify();
	}

	/** Plays a sound once. */
	public static void playSound(int sound) {
		postEvent(sound, 1);
	}

	/** Posts an update to the sound manager.  With sound disabled only event
	 131073 gets through. */
	public static void postEvent(int param, int type) {
		// Only event 131073 still reaches the sound manager when sound is disabled; every other id
		// is dropped before the current sound is stopped.
		if (soundDisabled) {
			if (param != 131073) {
				return;
			}
		}

		// Make sure.
		SoundManager.stopSound();
		SoundManager.playSound(param, type);
	}

	public static int demoMode;
	public static int demoTime;
	public static int demoDuration;
	public static int stateFlag;
	public static String demoUrl;
	public static String upSellText;
	public static String upSellUrl;

	/** Loads a few properties. */
	public static void loadProperties() {
		// Pull some parameters; the ids are only parsed.
		String strCarrierId = getProperty("SWP-Carrier-Id");
		if (strCarrierId != null) {
			// The result is discarded, so a non-numeric id throws NumberFormatException out of the
			// constructor before the canvas exists.
			Integer.parseInt(strCarrierId);
		}
		String strDeviceId = getProperty("SWP-Device-Id");
		if (strDeviceId != null) {
			Integer.parseInt(strDeviceId);
		}

		String val = getProperty("JAD_SK_PLACEMENT");
		if (val != null) {
			int placement = Integer.parseInt(val);
			if (placement == 1) {
				placementFlag = true;
			}
		}

		// Check to see if cheats are enabled.
		val = getProperty("CHEATS_ENABLED");
		// The comparison is case-insensitive here, while DISABLE_GAME_SOUND only accepts lowercase
		// "true".
		cheatsEnabled = (val != null && val.toLowerCase().equals("true"));

		// Check to see if we should disable game sound.
		val = getProperty("DISABLE_GAME_SOUND");
		soundDisabled = false;
		if (val != null) {
			if (val.equals("true")) {
				soundDisabled = true;
			}
		}

		// Check to see if we should bypass the intro.
		val = getProperty("BYPASS_INTRO");
		bypassIntro = (val != null && val.toLowerCase().equals("true"));

		// Pull trial/full values.
		val = getProperty("ms-demoMode");
		// Defaults when the property is absent: demo mode 0, demo time 3, duration 60, empty URL
		// and upsell strings. A non-numeric value throws NumberFormatException.
		demoMode = ((val != null) ? Integer.valueOf(val).intValue() : 0);
		System.out.println("demo: " + demoMode);
		val = getProperty("ms-demoTime");
		demoTime = ((val != null) ? Integer.valueOf(val).intValue() : 3);
		val = getProperty("ms-demoDuration");
		demoDuration = ((val != null) ? Integer.valueOf(val).intValue() : 60);
		val = getProperty("ms-demoUrl");
		demoUrl = ((val != null) ? val : "");
		val = getProperty("ms-upSell");
		upSellText = ((val != null) ? val : "");
		val = getProperty("ms-upSellUrl");
		upSellUrl = ((val != null) ? val : "");
	}

	public static boolean debugFlag = false;

	/** Pulls a property, if it exists. */
	public static String getProperty(String s) {
		System.out.println("property: " + s);
		// Both the key and the returned value are trimmed, so a property holding only blanks comes
		// back as an empty string, not null.
		String str = instance.getAppProperty(s.trim());
		return ((str != null) ? str.trim() : null);
	}

	/** Opens a URL. */
	public final void openUrl(String url) {
		try {
			this.platformRequest(url);
		} catch (Exception platformException) {
			// Just give up.
		}
		// The MIDlet is destroyed even when platformRequest throws, so opening a URL always ends
		// the application.
		this.notifyDestroyed();
	}

}
