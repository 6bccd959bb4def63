/*
 * Runs one time-attack round from the main menu: a best score seeded in SaveData shows on the
 * world list, a locked world refuses select, and a higher score replaces the best while the
 * difficulty set before comes back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TimeAttackTest extends GameHarness {

    @Test
    public void timeAttackListsTheWorldsRunsATimedRoundAndKeepsTheBest() throws Exception {
        startToMainMenu();
        GameScreen.setDifficulty(5, true);
        // Seeds a best of 40 for the first world, read back as the label "Best: 40".
        SaveData.writeInt(2, 0, 0, 40);
        selectMenuItem(25);
        awaitScene("the world list", MenuPage.worldSelectPage);
        // Only the finished world is open; the others are named locked and refuse select.
        assertArrayEquals(new int[] {48, 52, 52}, MenuPage.worldItems);
        assertEquals("Best: 40", MenuPage.worldScoreLabel.content);
        assertNotNull(MenuPage.worldImages[0]);
        pressUntil(DOWN, "world 2", () -> "".equals(MenuPage.worldScoreLabel.content));
        press(FIRE);
        awaitTicks(5);
        assertSame(MenuPage.worldSelectPage, GameCanvas.currentScene);
        pressUntil(UP, "world 1", () -> "Best: 40".equals(MenuPage.worldScoreLabel.content));
        press(FIRE);
        awaitScene("the board", MenuPage.itemSelectPage);
        startFromBoard();
        closeDialog();
        GameScreen.paused = true;
        final SegmentCursor clock = GameScreen.timeCursor;
        // The clock is 5 * 60000 = 300000 long, and the round runs at difficulty 3, not the 5 set
        // before.
        assertEquals(5 * 60000, clock.totalLength);
        assertEquals(3, GameScreen.difficulty);
        await("the clock to count down", () -> GameScreen.timeText.startsWith("4:"));
        GameScreen.score = 500;
        // Moving the position to 3000 before the segment end lets the clock run out soon, bringing
        // the result dialog.
        clock.position = clock.segmentEnd - 3000;
        await("the result", () -> dialog() == 123);
        assertEquals(500, SaveData.readInt(2, 0, 0));
        closeDialog();
        awaitScene("main menu", null);
        assertEquals(5, GameScreen.difficulty);
    }
}
