/*
 * Plays a level 5 round from the item-select board with no pet chosen and grows the first fish to
 * large, with hunger frozen by paused. It then buys a bottom feeder and checks that the feeder
 * falls to the floor, eats a star drop and raises a diamond, that an invader eats the large fish,
 * and that the starving feeder dies with prompt 167 and leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BottomFeederTest extends GameHarness {

    @Test
    public void bottomFeedersFallInEatStarDropsGiveDiamondsStarveAndAreEaten() throws Exception {
        startToMainMenu();
        openBoard(5);
        startFromBoard();
        closeDialog();
        GameScreen.paused = true;
        grow(fish(0), 2);
        GameScreen.score = 1000;
        pressUntil('5', "a bottom feeder", () -> GameScreen.bottomFeeders.size() == 1);
        final Obstacle feeder = (Obstacle) GameScreen.bottomFeeders.elementAt(0);
        assertTrue(GameScreen.eaters.contains(feeder));
        await("it to fall in", () -> feeder.dropTimer == 0);
        // At rest, the feeder's top sits one height above rowHeight, so its bottom touches the
        // floor.
        assertEquals(GameScreen.rowHeight - feeder.height, feeder.y);

        // A hungry bottom feeder eats a star drop and gives a diamond that rises.
        feeder.ticks = 400000;
        GameScreen.spawnDrop(feeder.x, feeder.y - 40, 3, false, false);
        await("a diamond", () -> {
            for (int index = 0; index < GameScreen.drops.size(); index++) {
                Vehicle drop = (Vehicle) GameScreen.drops.elementAt(index);
                // Kind 2 with reversed set is a diamond on its way up.
                if (drop.kind == 2 && drop.reversed) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(feeder.ticks > 400000);

        // Invaders eat what they reach.
        final Monster invader = awaitInvader();
        final Actor large = fish(0);
        await("the large fish eaten", () -> {
            // The centring is redone on every poll because both bodies keep moving between ticks.
            centerOn(invader, large);
            return !GameScreen.eaters.contains(large);
        });
        while (!GameScreen.invaders.isEmpty()) {
            // At health 1 the invader is one hit from defeat; the loop presses until the invader
            // list is empty.
            invader.health = 1;
            press(RIGHT);
            awaitTicks(3);
        }

        // Starving, it dies with the world's prompt.
        GameScreen.paused = false;
        feeder.ticks = 1;
        await("it to starve", () -> GameScreen.starved.contains(feeder));
        assertFalse(GameScreen.eaters.contains(feeder));
        assertEquals(167, prompt());
        await("it to go", () -> !GameScreen.bottomFeeders.contains(feeder) && !GameScreen.starved.contains(feeder));
    }
}
