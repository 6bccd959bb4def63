/*
 * Starts the game with trial attributes allowing one 30-second round, plays it, and checks the
 * round count in SaveData, the trial page that follows, a game thread that ends on pause and comes
 * back on resume, and that accepting the offer ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest extends GameHarness {

    @Test
    public void theTrialCountsItsRoundsAndAtTheLimitOffersTheFullGame() throws Exception {
        startToMainMenu("ms-demoMode: 2", "ms-demoTime: 1", "ms-demoDuration: 30", "ms-demoUrl: http://localhost/full",
                "ms-upSell: Get the full game", "ms-upSellUrl: http://localhost/up");
        assertArrayEquals(new int[] {31, 26, 27, 28, 205, 30}, MenuPage.mainMenuItems);
        selectMenuItem(31);
        awaitScene("the world list", MenuPage.worldSelectPage);
        press(FIRE);
        awaitScene("the board", MenuPage.itemSelectPage);
        startFromBoard();
        closeDialog();
        // ms-demoDuration 30 becomes a clock of 30 * 1000 = 30000.
        assertEquals(30000, GameScreen.timeCursor.totalLength);
        // SaveData slot 3, 0, 0 counts trial rounds; one has been played.
        assertEquals(1, SaveData.readInt(3, 0, 0));
        GameScreen.timeCursor.position = GameScreen.timeCursor.segmentEnd - 3000;
        await("the result", () -> dialog() == 123);
        closeDialog();
        awaitScene("the trial page", MenuPage.demoPage);
        press(SOFT_RIGHT); // No
        awaitScene("main menu", null);
        // With the one round spent, the same item now opens the trial page instead of the world
        // list.
        selectMenuItem(31);
        awaitScene("the trial page", MenuPage.demoPage);
        // Hidden on the trial page, the game thread ends; shown again, a new one runs the page.
        Field field = GameCanvas.class.getDeclaredField("moduleThread");
        field.setAccessible(true);
        final Thread thread = (Thread) field.get(null);
        MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
        await("the game thread to end", () -> !thread.isAlive());
        MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
        awaitTicks(2);
        press(SOFT_LEFT); // Yes: the URL opens and the MIDlet ends
        await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
