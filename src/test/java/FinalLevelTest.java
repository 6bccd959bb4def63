/*
 * Enters level 11 from the board with no pet chosen, wins it with dialog 114, then follows the
 * tutorial that comes after. It checks the 15 fish and the saved flag in slot (1, 0, 3), a type 3
 * boss whose health bar colour is on screen, and prompt 174 once the waves are beaten. Key 7 then
 * ends the tutorial with dialog 121, and the reward dialog 113 returns to the main menu with
 * campaignDone set, difficulty 0 and the two saved flags swapped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalLevelTest extends GameHarness {

    @Test
    public void theLastLevelOffersTheTutorialAndThenShowsItsReward() throws Exception {
        startToMainMenu();
        openBoard(11);
        startFromBoard();
        // Dialog 111 introduces the level.
        await("the introduction", () -> dialog() == 111);
        closeDialog();
        GameScreen.paused = true;
        grow(fish(0), 2);
        win();
        assertEquals(114, dialog());
        closeDialog();

        // The tutorial counts as started only once the game screen is current and holds 15 fish.
        await("the tutorial", () -> GameScreen.inTutorial && GameCanvas.currentScene == MenuPage.gameScreen
                && GameScreen.tankFish.size() == 15);
        assertEquals(1, SaveData.readInt(1, 0, 3));
        await("the first invader", () -> GameScreen.invaders.size() > 0);
        final Monster boss = (Monster) GameScreen.invaders.elementAt(0);
        assertEquals(3, boss.type);
        // Out of its hole, the boss shows its health bar.
        await("the boss to come out", () -> boss.animation == null);
        assertTrue(shows(0xa00000, 0, GameCanvas.screenHeight));
        // Beat the invaders (worn down to one hit, as the cheat key does).
        while (field("waveCursor") != null) {
            for (int index = 0; index < GameScreen.invaders.size(); index++) {
                ((Monster) GameScreen.invaders.elementAt(index)).health = 1;
            }
            press(LEFT);
            awaitTicks(2);
        }
        assertEquals(174, prompt());
        assertEquals(1, itemState(6));
        pressUntil('7', "the tutorial's end", () -> dialog() == 121);
        closeDialog();
        await("the saved reward", () -> dialog() == 113);
        closeDialog();
        awaitScene("main menu", null);
        assertTrue(GameScreen.campaignDone);
        assertEquals(0, GameScreen.difficulty);
        // Slot 2 is now set and slot 3 is cleared.
        assertEquals(1, SaveData.readInt(1, 0, 2));
        assertEquals(0, SaveData.readInt(1, 0, 3));
    }
}
