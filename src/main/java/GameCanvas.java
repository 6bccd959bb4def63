import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

	/** The static reference to this canvas. */
	public static GameCanvas instance;

	/** The current container of control. */
	public static MenuPage currentScene;

	public static int screenWidth;
	public static int screenHeight;
	public static int hudY;

	public static boolean inputReady;
	public static Font font;

	/** The thread running the game. */
	private static Thread moduleThread;

	// Written by the host's show and hide notifications, read by the game thread.
	public static volatile boolean running = true;
	private static long lastTime;
	public static String currentHint; // Hint line shown while loading.
	public static int loadIndex; // progress
	public static int loadCount; // total
	private static boolean wakeFlag = false;

	public static void quitGame() {
		GameMidlet.instance.notifyDestroyed();
	}

	/** Reads a property of the MIDlet. */
	public static String getProperty(String key) {
		return GameMidlet.instance.getAppProperty(key);
	}

	public final int getHeight() {
		return super.getHeight();
	}

	public GameCanvas() {
		instance = this;
		animator = new SegmentCursor(null, new int[]{1200, 1000}, false);
		setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// Until initGame measures the font, the HUD line sits at the bottom of the screen.
		hudY = screenHeight - 0;
		inputQueue = new int[8];
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		ensureScene();
		// The thread starts at the lowest priority so that UI callbacks such as key and paint
		// events get served first.
		startThread();
	}

	public static void initGame() {
		SaveData.createStores();
		InputStream is = instance.getClass().getResourceAsStream("/1.dat");
		StringTable.loadStrings(new DataInputStream(is));

		ResourceLoader.init(instance);
		ResourceLoader.runLoad();
		SoundManager.setSoundEnabled(SaveData.readInt(0, 0, 0) == 1);

		loadIndex = 0;
		loadCount = 5;

		currentHint = StringTable.getString(2);
		// Plays events 0x20005 down to 0x20001 while advancing the loading bar through its 5
		// steps.
		for (int ctr = 5; ctr > 0; --ctr) {
			SoundManager.play(0x20000 | ctr);
			++loadIndex;
		}

		// calculate values for widgets
		fontObject = font;
		lineHeight = TextUtil.getFontHeight(fontObject) + 2;
		softkeyHeight = lineHeight + 0;
		hudY = screenHeight - softkeyHeight;

		GameMidlet.stateFlag = SaveData.readInt(3, 0, 0);
	}

	/**
	 * Sets the hint line.
	 * 
	 * @param index
	 *          Hint number; the string one after it is shown.
	 */
	public static void showHint(int index) {
		currentHint = StringTable.getString(1 + index);
	}

	public static void setProgress(int index, int loadCount) {
		GameCanvas.loadCount = loadCount;
		GameCanvas.loadIndex = index;
	}

	public static void resetProgress() {
		loadIndex = loadCount;
	}

	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		hudY = screenHeight - softkeyHeight;
	}

	/** Makes sure that a scene is running. */
	private static void ensureScene() {
		if (currentScene == null) {
			currentScene = MenuPage.createSplash();
		}
	}

	private void startThread() {
		lastTime = System.currentTimeMillis() - 1;
		moduleThread = new Thread(this);
		moduleThread.setPriority(Thread.MIN_PRIORITY);
		moduleThread.start();
	}

	/** Stops the thread. */
	public final void hideNotify() {

		if (skipNextHide) {
			skipNextHide = false;
		}
		else {
			// Before stopping, the game moves to the scene's resting scene, so it resumes from
			// there rather than mid-transition.
			if (currentScene != currentScene.pausePage) {
				switchScene(currentScene.pausePage);
			}
			running = false;
			SoundManager.stopSound();
		}
	}

	/** Resumes running the game. */
	public final void showNotify() {
		if (skipNextShow) {
			skipNextShow = false;
		}
		else {
			if (!running) {
				lastTime = System.currentTimeMillis() - 1;
				running = true;

				// Wake the thread up so input will resume.
				wakeFlag = true;
				// If the thread has already exited on the preview screen, a new one is started.
				if (currentScene == MenuPage.demoPage) {
					ensureScene();
					if (!moduleThread.isAlive()) {
						startThread();
					}
				}
			}
		}
	}

	/** The thread runs.  That is all. */
	public final void run() {
		try {
			do {
				// If we were asleep, just reset the values right now.
				if (wakeFlag) {
					wakeFlag = false;
				}

				// If the 'running' field is not set, then don't do anything.
				if (!running) {
					// Return to the scene's own resting scene first.
					if (currentScene != currentScene.pausePage) {
						switchScene(currentScene.pausePage);
					}
					// Stop the thread once the final scene is reached.
					else if (currentScene == MenuPage.demoPage) {
						break;
					}
				}
				else {
					long thisTime = System.currentTimeMillis();
					// A gap of 0 ms, or of 1300 ms or more, skips the whole tick. This prevents
					// large jumps after a stall or a resume.
					int timeElapsed = (int) (thisTime - lastTime);
					lastTime = thisTime;

					// If the time between updates is not 0, and less than 1300, process the game.
					boolean lowerLimit = (timeElapsed != 0);
					boolean upperLimit = (timeElapsed >= 1300);
					boolean doStuff = (lowerLimit && !upperLimit);

					if (doStuff) {
						inputReady = false;

						// See if we have anything to do with input.
						int keysPressed = 0;
						synchronized (inputQueue) {
							if (inHead != inTail) {
								keysPressed = inputQueue[inHead];
								// The queue is a ring buffer of 8 entries. It counts as empty when
								// head equals tail, so it holds at most 7 keys.
								inHead = (inHead + 1) % inputQueue.length;
							}
						}

						// Tick the sprite offset directly.
						animator.advance( timeElapsed );
						// Let the scene handle the tick; it returns the scene to show next.
						final MenuPage dest = currentScene.navigate( timeElapsed, keysPressed );
						// Process the results of handling the event.
						if( dest == currentScene ) {
							queueKey( keysPressed );
						}
						else {
							// Change the scene.
							switchScene( dest );
						}

						needsRepaint = doStuff;
						repaint();
						serviceRepaints();
					}
					try {
						Thread.sleep( 25 );
					}
					catch( Exception ex ) {

					}

					if( currentScene == MenuPage.gameScreen ) {
						// On the game scene, a garbage collection is forced every 10 loop passes.
						if( ++idleCounter >= 10 ) {
							idleCounter = 0;
							System.gc();
						}
					}
				}
			}
			while (true);
		}
		catch (Throwable e) {
			// Any error ends the game thread.
		}
	}

	private int idleCounter = 0;
	public static boolean skipNextShow = false;
	public static boolean skipNextHide = false;

	private void switchScene( final MenuPage dest ) {
		synchronized( inputQueue ) {
			// Pending keys are discarded on a scene change, so they never reach the new scene.
			inTail = 0;
			inHead = 0;
		}
		animator.start( 1 );
		if( !dest.active ) {
			// Scenes without focus skip the transition bounce.
			animator.remaining = 0;
		}
		currentScene = dest;
		repaint();
		serviceRepaints();
		if( dest == MenuPage.pauseMenu ) {
			SoundManager.stopSound();
		}
		else if( dest == MenuPage.gameScreen ) {
			GameMidlet.postEvent( 131077, 1000 );
		}
	}

	private static int[] inputQueue;
	private static int inTail;
	private static int inHead;

	public final void keyPressed(int gtcKeyCode) {
		int key;

		try {

			// Anything not important is dropped.
			if ((key = mapKey(gtcKeyCode)) == 0) {
				return;
			}

			// Now we see if we can put that in the queue.
			synchronized (inputQueue) {
				// When the queue is full, new keys are dropped rather than overwriting older ones.
				if (((inTail + 1) % inputQueue.length) == inHead) {
					return;
				}
				inputQueue[inTail] = key;
				inTail = (inTail + 1) % inputQueue.length;
			}
		}
		catch (Exception pressException) {
			// If there was a problem with handling this keypress, recover.
			return;
		}
	}

	public final void keyRepeated(int gtcKeyCode) {
		keyPressed(gtcKeyCode);
	}

	/** Maps the MIDP keyCode into one of the game's. */
	private int mapKey(int keyCode) {
		switch (keyCode) {
		case -6:
		case 6:
			// The soft keys map to the scene's caption ids stored in leftSoftKey and rightSoftKey. A value of
			// -1 means no action.
			if (currentScene.leftSoftKey != -1)
				return currentScene.leftSoftKey;
			return 0;
		case -7:
		case 7:
			if (currentScene.rightSoftKey != -1)
				return currentScene.rightSoftKey;
			return 0;
		}
		int mapped = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Each digit key gets its own bit, starting at 4194304 for 0, so that codes can be
			// combined as masks.
			return mapped | (4194304 << (keyCode - KEY_NUM0));
		}
		else if (keyCode == KEY_STAR) {
			return 1048576;
		}
		else if (keyCode == KEY_POUND) {
			return 2097152;
		}
		else {
			// If the key is not numeric, try the game actions.
			switch (super.getGameAction(keyCode)) {
			case RIGHT:
				return 540672;
			case LEFT:
				return 270336;
			case UP:
				return 67584;
			case DOWN:
				return 135168;
			case FIRE:
				return 32768;
			default:
				return mapped;
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
	}

	private static void queueKey(int paramKey) {
		if (inputReady) {
			if (paramKey != 0) {
				synchronized (inputQueue) {
					// Pushing back onto the head. If the buffer is full, the tail is moved back,
					// which drops the newest queued key.
					inHead = (inHead + inputQueue.length - 1) % inputQueue.length;
					inputQueue[inHead] = paramKey;

					if (inHead == inTail) {
						inTail = (inTail + inputQueue.length - 1) % inputQueue.length;
					}

				}
			}
		}
	}

	private boolean needsRepaint;

	/** Draws the current scene and the soft keys. */
	public final void paint(Graphics page) {
		// Only a repaint requested by a game tick draws anything. System-initiated repaints are
		// ignored in between ticks.
		if (!needsRepaint) {
			// Did a tick happen since last time?  If not, don't bother repainting.
			return;
		}
		needsRepaint = false;

		try {
			currentScene.paintMarquee(page);
			drawSoftKey( page, true, currentScene.leftSoftKey );
			drawSoftKey( page, false, currentScene.rightSoftKey );

			try {
				Thread.sleep( 30 );
			}
			catch (InterruptedException sleepException) {
			}
		}
		catch (Throwable paintException) {
			// Painting errors are ignored.
		}

	}

	public static Object fontObject;
	public static SegmentCursor animator;
	public static int lineHeight;
	public static int softkeyHeight;

	public final void addCommand(Command cmd) {
	}

	public final void removeCommand(Command cmd) {
	}

	public final void setCommandListener(CommandListener l) {
	}

	private static void drawSoftKey( Graphics g, boolean left, final int caption ) {
		// Caption -1 and caption 12 both draw no soft key.
		if( caption == -1 || caption == 12 ) {
			return;
		}
		final String capText = StringTable.getString( caption );
		final int width = TextUtil.getStringWidth( fontObject, capText );
		final int boxHeight = lineHeight + 0;
		int y = screenHeight - boxHeight;

		final int boxWidth = width + 2;
		int x = left ? 0 : screenWidth - (0 + boxWidth);

		int dx = x + 1;
		if( animator.segmentIndex == 1 ) {
			// Push both text labels downwards when the bounce is happening.
			y += animator.segmentOffset * boxHeight / animator.segmentLength;
		}

		if( currentScene.visible ) {
			// draw box
			g.setColor( 0x000000 );
			g.fillRect(x, y, boxWidth, lineHeight);
		}

		TextUtil.drawOutlinedString(fontObject, g, 0xFFFF00, capText, dx, y + 1 + 0, Graphics.LEFT | Graphics.TOP, -1);
	}
}
