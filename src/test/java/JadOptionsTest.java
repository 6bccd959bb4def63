/*
 * Starts the MIDlet with five JAD properties set and checks their effects in name order. The
 * checks cover intro segment lengths of 1, swapped soft keys, and the currency symbol placed after
 * the amount. They also cover the stage shown on the menu, with LEFT and RIGHT changing and saving
 * the level, and the cheat keys inside a round.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The JAD's optional properties: cheats, soft-key placement, currency and the skipped intro. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JadOptionsTest extends GameHarness {

    @BeforeClass
    public static void menu() throws Exception {
        startToMainMenu("CHEATS_ENABLED: true", "JAD_SK_PLACEMENT: 1", "LOCALIZE_CURRENCY_SYMBOL: EUR",
                "LOCALIZE_CURRENCY_SYMBOL_RIGHT: true", "BYPASS_INTRO: true");
    }

    @Test
    public void aTheIntroPassesAtOnceTheSoftKeysSwapAndPricesTakeTheSymbol() throws Exception {
        assertArrayEquals(new int[] {1, 1, 1}, MenuPage.introPage.animator.segmentLengths);
        assertEquals(12, MenuPage.mainMenu.leftSoftKey);
        assertEquals(7, MenuPage.mainMenu.rightSoftKey);
        assertEquals("100EUR", GraphicsUtil.formatCurrency(100));
    }

    @Test
    public void bCheatsShowTheStageOnTheMenuAndLeftRightChangeTheLevel() throws Exception {
        assertTrue(shows(0xffffff, 0, 12));
        GameScreen.setDifficulty(2, true);
        pressUntil(LEFT, "a lower level", () -> GameScreen.difficulty == 1);
        // The level is also saved in record 1 entry 1, so the wait checks both the field and
        // SaveData.
        pressUntil(RIGHT, "a higher level, saved", () -> GameScreen.difficulty == 2 && SaveData.readInt(1, 0, 1) == 2);
    }

    @Test
    public void cTheCheatKeysGiveScoreFishSkipTheWaveWinAndLose() throws Exception {
        GameScreen.setDifficulty(1, true);
        enterRound();
        GameScreen.paused = true;
        int score = GameScreen.score;
        // Each cheat opens the panel and presses a digit: 0 adds 5000, 1 adds a fish, 8 brings
        // warning prompt 171, 7 brings win dialog 113, and 9 brings game-over dialog 117.
        cheat('0', "score", () -> GameScreen.score == score + 5000);
        int fish = GameScreen.eaters.size();
        cheat('1', "a fish", () -> GameScreen.eaters.size() == fish + 1);
        cheat('8', "the wave's warning", () -> prompt() == 171);
        cheat('7', "the win", () -> dialog() == 113);
        // The win ends this round, so the next round is entered before the game-over cheat.
        closeToNextRound();
        awaitTicks(2);
        cheat('9', "the game over", () -> dialog() == 117);
    }

    /**
     * Opens the cheat panel with '#' and waits two ticks before pressing key until check holds.
     */
    static void cheat(char key, String what, Check check) throws Exception {
        pressUntil('#', "the cheat keys", () -> MenuPage.gameScreen.overlay != null);
        awaitTicks(2);
        pressUntil(key, what, check);
    }
}
