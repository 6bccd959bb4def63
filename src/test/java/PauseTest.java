/*
 * Enters a round, freezes hunger with paused, and checks the pause menu in name order. Resume
 * keeps the round's state, and help and options return to the pause menu. Digit codes toggle three
 * switches. Suspending the MIDlet stops the loop until it starts again, and quit ends the round
 * after asking. Each test leaves the round running for the next one, except the last, which ends
 * at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu over a round, its digit codes, and suspending the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameHarness {

    @BeforeClass
    public static void round() throws Exception {
        startToMainMenu();
        enterRound();
        GameScreen.paused = true;
    }

    /**
     * SOFT_LEFT opens the pause menu from the round.
     */
    static void pause() throws Exception {
        press(SOFT_LEFT);
        awaitScene("the pause menu", MenuPage.pauseMenu);
    }

    /** Picks the pause menu's entry (0 Resume, 1 Help, 2 Options, 3 Quit) and waits for the page. */
    static void pick(int entry, MenuPage page) throws Exception {
        // Steps down from Resume, waiting two ticks after each press, then presses FIRE.
        for (int step = 0; step < entry; step++) {
            press(DOWN);
            awaitTicks(2);
        }
        press(FIRE);
        awaitScene("the page", page);
    }

    /**
     * Presses each character as a key, waiting two ticks after each.
     */
    static void type(String digits) throws Exception {
        for (int index = 0; index < digits.length(); index++) {
            press(digits.charAt(index));
            awaitTicks(2);
        }
    }

    @Test
    public void aResumeReturnsToTheSameRound() throws Exception {
        Actor first = fish(0);
        GameScreen.score = 123;
        pause();
        pick(0, MenuPage.gameScreen);
        assertSame(first, fish(0));
        assertEquals(123, GameScreen.score);
    }

    @Test
    public void bHelpAndOptionsReturnToThePauseMenu() throws Exception {
        pause();
        pick(1, MenuPage.helpMenu);
        press(SOFT_RIGHT);
        awaitScene("the pause menu", MenuPage.pauseMenu);
        pick(2, MenuPage.optionsPage);
        press(SOFT_RIGHT);
        awaitScene("the pause menu", MenuPage.pauseMenu);
        pick(0, MenuPage.gameScreen);
    }

    @Test
    public void cTheDigitCodesToggleTheSwitches() throws Exception {
        pause();
        for (int code = 0; code < 3; code++) {
            String digits = StringTable.getString(185 + code);
            assertFalse(GameScreen.unlocked[code]);
            // A wrong digit starts the code again.
            type(digits.substring(0, 2) + (digits.charAt(2) == '9' ? "8" : "9") + digits);
            assertTrue(GameScreen.unlocked[code]);
            // Switch n on shows prompt 178 + 2n and off shows 179 + 2n; for n = 2 these are 182
            // and 183.
            assertEquals(178 + 2 * code, prompt());
            type(digits);
            assertFalse(GameScreen.unlocked[code]);
            assertEquals(179 + 2 * code, prompt());
        }
        // On again, after a wrong digit for the first code, the first switch paints black over the
        // backdrop and the last shows its prompt in the round.
        type("9" + StringTable.getString(185) + StringTable.getString(187));
        pick(0, MenuPage.gameScreen);
        assertTrue(GameScreen.unlocked[2]);
        assertEquals(182, prompt());
        // The backdrop colour must no longer show anywhere from row 18 to the bottom.
        assertFalse(shows(colourOf(GameScreen.backdrop), 18, GameCanvas.screenHeight));
    }

    @Test
    public void dSuspendMovesToThePauseMenuAndStopsTheGameUntilShownAgain() throws Exception {
        // Calls pauseApp through the bridge, as a system suspend would.
        MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
        assertSame(MenuPage.pauseMenu, GameCanvas.currentScene);
        assertFalse(GameCanvas.running);
        Field lastTime = GameCanvas.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        // lastTime must not change during 300 ms of suspension, which shows the loop has stopped.
        long before = lastTime.getLong(null);
        Thread.sleep(300);
        assertEquals(before, lastTime.getLong(null));
        MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
        // After startApp, two ticks pass before running is checked.
        awaitTicks(2);
        assertTrue(GameCanvas.running);
        pick(0, MenuPage.gameScreen);
    }

    @Test
    public void eQuitAsksThenEndsTheRound() throws Exception {
        pause();
        pick(3, MenuPage.restartPage);
        press(FIRE); // No
        awaitScene("the pause menu", MenuPage.pauseMenu);
        pick(3, MenuPage.restartPage);
        press(UP);
        awaitTicks(2);
        press(FIRE);
        awaitScene("main menu", null);
        // Quitting empties the tank and clears switch 2, which the code test left on.
        assertTrue(GameScreen.tankFish.isEmpty());
        assertFalse(GameScreen.unlocked[2]);
    }
}
