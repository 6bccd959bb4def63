import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless runner (once per test class, each in its own
 * JVM, with a fresh record-store home), presses keys through the canvas and polls the game's state.
 */
public abstract class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet with the built JAD's properties plus the given "Name: value" lines. */
    protected static void start(String... properties) throws Exception {
        startIn(Files.createTempDirectory(Paths.get("target"), "home").toFile(), properties);
    }

    /** Starts the MIDlet with its record stores under the given home. */
    protected static void startIn(File home, String... properties) throws Exception {
        System.setProperty("user.home", home.getAbsolutePath());
        File jad = new File(home, "game.jad");
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8"));
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "GameMidlet"});
    }

    /** Starts the MIDlet and waits for the main menu. */
    protected static void startToMainMenu(String... properties) throws Exception {
        start(properties);
        awaitScene("main menu", MenuPage.mainMenu == null ? null : MenuPage.mainMenu);
    }

    protected static void await(String what, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Waits until the given page (or, for null, the main menu) is the current scene. */
    protected static void awaitScene(String what, final MenuPage page) throws Exception {
        await(what, () -> GameCanvas.currentScene != null
                && GameCanvas.currentScene == (page != null ? page : MenuPage.mainMenu));
        // One more tick so that the page has taken its first frame before keys arrive.
        awaitTicks(2);
    }

    /** From the main menu, plays the saved level and closes the dialog that opens the round. */
    protected static void enterRound() throws Exception {
        MenuPage.mainMenuIndex = 0;
        pressUntil(FIRE, "the round", () -> GameCanvas.currentScene == MenuPage.gameScreen);
        await("a dialog", () -> MenuPage.gameScreen.overlay != null);
        closeDialog();
    }

    /** Presses select until the open dialog has closed. */
    protected static void closeDialog() throws Exception {
        while (MenuPage.gameScreen.overlay != null) {
            press(FIRE);
            awaitTicks(3);
        }
    }

    protected static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
    }

    /** Presses a key and waits until the check holds. */
    protected static void pressUntil(int keyCode, String what, Check check) throws Exception {
        press(keyCode);
        await(what, check);
    }

    /** Waits until the game thread has run the given number of ticks more. */
    protected static void awaitTicks(int count) throws Exception {
        Field lastTime = GameCanvas.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        for (int tick = 0; tick < count; tick++) {
            final long before = lastTime.getLong(null);
            await("a game tick", () -> lastTime.getLong(null) != before);
        }
    }
}
