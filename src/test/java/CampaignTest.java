/*
 * Runs levels 1 to 4 in one emulator session, and name ordering makes methods a to d run in turn,
 * each starting where the last left off. level1 enters level 1 with paused set, so hunger stands
 * still until a test sets it. The methods cover the better food unlocking more food and the food
 * limit, the pearl maker on level 2, the step from level 4 to the item-select board and the saved
 * level, and the carried star food in world 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rounds of levels 1 to 4, one after the other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends GameHarness {

    @BeforeClass
    public static void level1() throws Exception {
        startToMainMenu();
        GameScreen.setDifficulty(1, true);
        enterRound();
        GameScreen.paused = true;
    }

    /** Wins the round and waits for the next one, or from level 4 on the board. */
    static void winToNext(boolean board) throws Exception {
        grow(fish(0), 2);
        win();
        // Dialog 113 ends every won round here.
        assertEquals(113, dialog());
        if (board) {
            closeDialog();
            awaitScene("the board", MenuPage.itemSelectPage);
        } else {
            // closeToNextRound waits until GameMidlet.stateFlag has risen by one.
            closeToNextRound();
            awaitTicks(3);
            // Paused again, since the new round starts with hunger running.
            GameScreen.paused = true;
        }
    }

    @Test
    public void aOnLevel1TheBetterFoodUnlocksMoreFoodAtOnce() throws Exception {
        grow(fish(0), 1);
        // A medium fish unlocks items 0 and 1; item 2 stays locked until item 1 is bought.
        assertEquals(1, itemState(1));
        assertEquals(0, itemState(2));
        GameScreen.score = 1000;
        pressUntil('2', "more food unlocked", () -> itemState(2) == 1);
        // Prompt 155 comes with the unlock, and item 6 is already for sale.
        assertEquals(155, prompt());
        assertEquals(1, itemState(6));
        pressUntil('3', "more food bought", () -> GameScreen.mineCount == 1);
        // 256000 is above the 153600 that setTicks treats as the dormant limit, so both fish are
        // hungry.
        setTicks(fish(0), 256000);
        setTicks(fish(1), 256000);
        pressUntil(FIRE, "food", () -> GameScreen.foodItems.size() == 1);
        pressUntil(FIRE, "more food", () -> GameScreen.foodItems.size() == 2);
        // Two pieces can be in the water at once; the third press gives prompt 150 and no new
        // food.
        pressUntil(FIRE, "the limit prompt", () -> prompt() == 150);
        assertEquals(2, GameScreen.foodItems.size());
    }

    @Test
    public void bThePearlMakerTakesItsPearlBackUnlessTheCursorCollectsIt() throws Exception {
        // The food from the first test must be gone before the win.
        await("the food to go", () -> GameScreen.foodItems.isEmpty());
        winToNext(false);
        assertEquals(2, GameScreen.difficulty);
        assertNotNull(GameScreen.playerActor);
        for (int round = 0; round < 2; round++) {
            // The shell stays shut for 34 s: the test skips that part.
            await("the shell to shut", () -> GameScreen.timerBar.segmentIndex == 0);
            // Moving position to segmentEnd on each tick pushes the bar out of segment 0.
            while (GameScreen.timerBar.segmentIndex == 0) {
                GameScreen.timerBar.position = GameScreen.timerBar.segmentEnd;
                awaitTicks(1);
            }
            await("the pearl", () -> GameScreen.dragEffect != null);
            final Vehicle pearl = GameScreen.dragEffect;
            int score = GameScreen.score;
            // In round 0 the pearl is left alone and is taken back with no score change; in round
            // 1 the cursor on its centre collects it for 250 points and ends the drag.
            if (round == 0) {
                await("the pearl to be taken back", () -> GameScreen.dragEffect == null);
                assertEquals(score, GameScreen.score);
            } else {
                RoundTest.moveCursorTo(pearl.centerX(), pearl.centerY());
                await("the pearl to be collected", () -> GameScreen.dragEffect == null);
                assertEquals(score + 250, GameScreen.score);
                assertFalse(GameScreen.dragActive);
            }
        }
    }

    @Test
    public void cFromLevel4OnAWinLeadsToTheItemSelectBoard() throws Exception {
        // Winning levels 2 and 3 leads to the board, and SaveData slot (1, 0, 1) stores level 4.
        winToNext(false);
        assertEquals(3, GameScreen.difficulty);
        winToNext(true);
        assertEquals(4, GameScreen.difficulty);
        assertEquals(4, SaveData.readInt(1, 0, 1));
    }

    @Test
    public void dInWorld2TheCarriedStarFoodReplacesOneDrop() throws Exception {
        // Done with no pet chosen asks first; Yes starts the round.
        startFromBoard();
        GameScreen.paused = true;
        grow(fish(0), 2);
        assertEquals(1, itemState(3));
        GameScreen.score = 1000;
        // The star food costs 250 of the 1000 and sets carryBomb.
        pressUntil('4', "the star food", () -> GameScreen.score == 750);
        assertTrue((Boolean) field("carryBomb"));
        setTicks(fish(0), 256000);
        setTicks(fish(1), 256000);
        // The first drop uses the carried star food, type 3, and clears carryBomb; once it has
        // landed, the next drop is plain type 0.
        pressUntil(FIRE, "the star food to drop", () -> GameScreen.foodItems.size() == 1);
        assertEquals(3, ((Enemy) GameScreen.foodItems.elementAt(0)).type);
        assertFalse((Boolean) field("carryBomb"));
        await("the star food to land", () -> GameScreen.foodItems.isEmpty());
        pressUntil(FIRE, "plain food", () -> GameScreen.foodItems.size() == 1);
        assertEquals(0, ((Enemy) GameScreen.foodItems.elementAt(0)).type);
    }
}
