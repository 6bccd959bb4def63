/*
 * Drives a level-2 round with cheats on and spawns a hunter with the cheat keys. The hunter is
 * kept hungry until it turns dormant. The test then checks that it eats a small fish and is no
 * longer dormant.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HunterTest extends GameHarness {

    @Test
    public void aHungryHunterEatsASmallFish() throws Exception {
        // Cheats raise the saved level to 2 (world 1, stage 3), where the cheat keys give a hunter.
        startToMainMenu("CHEATS_ENABLED: true");
        // Each pressUntil repeats RIGHT until its check holds, so the level rises one awaited step
        // at a time, to 1 and then to 2.
        pressUntil(RIGHT, "level 1", () -> GameScreen.difficulty == 1);
        pressUntil(RIGHT, "level 2", () -> GameScreen.difficulty == 2);
        enterRound();
        pressUntil('#', "the cheat keys", () -> MenuPage.gameScreen.overlay != null);
        awaitTicks(2);
        pressUntil('5', "a hunter", () -> GameScreen.hunters.size() == 1);
        final Actor hunter = (Actor) GameScreen.hunters.elementAt(0);
        final Actor small = (Actor) GameScreen.tankFish.elementAt(0);
        assertEquals(4, hunter.phase);
        assertEquals(0, small.phase);
        await("the hunter to swim", () -> hunter.state == 2);
        // Each tick the hunter's ticks are reset to 150000 and the small fish's to 256000. This
        // keeps the hunter hungry and the prey fed until the hunter turns dormant.
        while (!hunter.isDormant()) {
            hunter.ticks = 150000;
            small.ticks = 256000;
            awaitTicks(1);
        }
        await("the small fish to be eaten", () -> {
            // The prey is moved onto the hunter's centre on every poll, so the two overlap until
            // the catch.
            centerOn(small, hunter);
            return !GameScreen.tankFish.contains(small);
        });
        assertFalse(GameScreen.eaters.contains(small));
        assertFalse(hunter.isDormant());
    }
}
