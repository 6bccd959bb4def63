/*
 * Walks the main menu's pages, starting from the menu the harness opens. It covers the moving
 * highlight and rising bubbles, the sound option and its saved value, the help pages, the about
 * page, reset, the locked time-attack notice and exit. Tests run in name order, and each returns
 * to the main menu for the next. The exit test ends the MIDlet, so its name makes it run last. The
 * sound test also starts a second JVM on the same user home to read the saved option back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pages of the main menu; exit comes last since it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void menu() throws Exception {
        startToMainMenu();
    }

    /**
     * Selects item on the main menu and waits until page is the current scene.
     */
    static void open(int item, MenuPage page) throws Exception {
        selectMenuItem(item);
        awaitScene("the page", page);
    }

    static boolean soundEnabled() throws Exception {
        // Reads SoundManager's soundEnabled by reflection; getBoolean(null) needs the field to be
        // static.
        Field enabled = SoundManager.class.getDeclaredField("soundEnabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(null);
    }

    @Test
    public void aMainMenuHighlightMovesAndWrapsWhileBubblesRise() throws Exception {
        assertEquals(0, highlight().sumValues());
        // UP from the first entry wraps to the last, index 6, and the highlight's sumValues
        // follows the index.
        pressUntil(UP, "the highlight to wrap", () -> highlight().sumValues() == 6);
        assertEquals(6, MenuPage.mainMenuIndex);
        pressUntil(DOWN, "the highlight to wrap back", () -> highlight().sumValues() == 0);
        pressUntil(DOWN, "the highlight to move", () -> highlight().sumValues() == 1);
        pressUntil(UP, "the highlight to move back", () -> highlight().sumValues() == 0);
        await("a bubble", () -> MenuPage.particles.size() > 0);
        // A bubble is an int array whose element 1 is its y, so a smaller value means it has
        // risen.
        final int[] bubble = (int[]) MenuPage.particles.elementAt(0);
        final int start = bubble[1];
        await("the bubble to rise", () -> bubble[1] < start);
    }

    @Test
    public void bOptionsToggleTheSoundSaveItAndTheNextStartReadsItBack() throws Exception {
        open(26, MenuPage.optionsPage);
        // label[0] is the toggle's text id: 39 while sound is on, 38 while it is off.
        final int[] label = (int[]) MenuPage.soundList.items;
        assertEquals(39, label[0]);
        // The option is saved before the sound is switched: the wait is on both.
        pressUntil(FIRE, "sound off", () -> label[0] == 38 && SaveData.readInt(0, 0, 0) == 0 && !soundEnabled());
        pressUntil(FIRE, "sound on", () -> label[0] == 39 && SaveData.readInt(0, 0, 0) == 1 && soundEnabled());
        pressUntil(FIRE, "sound off", () -> label[0] == 38 && SaveData.readInt(0, 0, 0) == 0 && !soundEnabled());
        pressUntil(SOFT_RIGHT, "back", () -> GameCanvas.currentScene != MenuPage.optionsPage);
        awaitScene("main menu", null);

        // Launches NextStart's main in a fresh JVM with the same class path and user home, with
        // stderr merged into stdout.
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "MenuTest$NextStart", System.getProperty("user.home"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        String result = null;
        // Reads the child's output to end of stream, which comes when the child exits, and keeps
        // the last line that starts with "next start:".
        while ((line = out.readLine()) != null) {
            if (line.startsWith("next start:")) {
                result = line;
            }
        }
        // The sound was left off above, so the new start must read back label 38 and sound
        // disabled.
        assertEquals("next start: label 38, sound false", result);
    }

    /** A second start on the same record stores: prints what the options show. */
    public static class NextStart {
        public static void main(String[] args) throws Exception {
            // Starts the game with the directory given as the first argument.
            startIn(new File(args[0]));
            awaitScene("main menu", null);
            System.out.println("next start: label " + ((int[]) MenuPage.soundList.items)[0] + ", sound " + soundEnabled());
            // Exiting closes the child's output, which ends the parent's read loop.
            System.exit(0);
        }
    }

    @Test
    public void cHelpOpensEachOfItsPagesAndBackReturns() throws Exception {
        open(27, MenuPage.helpMenu);
        MenuPage[] pages = {MenuPage.helpPage1, MenuPage.helpPage2, MenuPage.helpPage3};
        // The help list reopens with its first entry highlighted, so reaching page n takes n DOWN
        // presses before FIRE.
        for (int page = 0; page < pages.length; page++) {
            for (int down = 0; down < page; down++) {
                press(DOWN);
                awaitTicks(2);
            }
            press(FIRE);
            awaitScene("help page " + page, pages[page]);
            press(SOFT_RIGHT);
            awaitScene("the help list", MenuPage.helpMenu);
        }
        press(SOFT_RIGHT);
        awaitScene("main menu", null);
    }

    @Test
    public void dAboutShowsTheVersion() throws Exception {
        open(28, MenuPage.infoPage);
        // The about text must match the MIDlet-Version property of the running MIDlet.
        String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
        assertEquals("Version " + version, StringTable.getString(15));
        press(SOFT_RIGHT);
        awaitScene("main menu", null);
    }

    @Test
    public void eResetNoKeepsTheProgressAndYesClearsIt() throws Exception {
        // Sets level 5, record 1 entry 2, the campaign flag and 1234 in record 2 entry 0, so both
        // answers have progress to keep or clear.
        GameScreen.setDifficulty(5, true);
        SaveData.writeInt(1, 0, 2, 1);
        GameScreen.campaignDone = true;
        SaveData.writeInt(2, 1, 0, 1234);
        open(29, MenuPage.resetPage);
        press(FIRE); // No is highlighted first
        awaitScene("main menu", null);
        assertEquals(5, GameScreen.difficulty);
        assertEquals(5, SaveData.readInt(1, 0, 1));
        assertEquals(1234, SaveData.readInt(2, 1, 0));

        open(29, MenuPage.resetPage);
        final Vector texts = new Vector();
        press(UP);
        awaitTicks(2);
        press(FIRE);
        // Every new text of the status widget is recorded on each poll until the main menu
        // returns, so the order of the messages can be checked.
        await("the reset to finish", () -> {
            Object text = MenuPage.resetStatus.content;
            if (!texts.contains(text)) {
                texts.addElement(text);
            }
            return GameCanvas.currentScene == MenuPage.mainMenu;
        });
        // indexOf returns -1 for a missing text, so the next line separately checks that
        // "Resetting..." was shown at all.
        assertTrue(texts.toString(), texts.indexOf("Resetting...") < texts.indexOf("Progress reset."));
        assertTrue(texts.indexOf("Resetting...") >= 0);
        assertEquals(0, GameScreen.difficulty);
        assertFalse(GameScreen.campaignDone);
        assertEquals(0, SaveData.readInt(1, 0, 1));
        assertEquals(0, SaveData.readInt(1, 0, 2));
        assertEquals(0, SaveData.readInt(2, 1, 0));
    }

    @Test
    public void fTimeAttackBeforeItIsUnlockedShowsTheLockedNotice() throws Exception {
        // In this run the time attack is still locked, so item 25 leads to the locked page.
        open(25, MenuPage.lockedPage);
        press(SOFT_RIGHT);
        awaitScene("main menu", null);
    }

    @Test
    public void zExitNoReturnsAndYesEndsTheMidlet() throws Exception {
        open(30, MenuPage.exitPage);
        press(FIRE); // No
        awaitScene("main menu", null);
        open(30, MenuPage.exitPage);
        // UP moves the highlight from No to Yes.
        press(UP);
        awaitTicks(2);
        press(FIRE);
        // The bridge returns no context for the MIDlet once it has ended.
        await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    }
}
