import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fish of a level 0 round: hunger, eating, growth, drops and starving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishTest extends GameHarness {

    @BeforeClass
    public static void enter() throws Exception {
        startToMainMenu();
        enterRound();
        // The tests feed the fish themselves: their hunger stands still, as under the singing pet.
        GameScreen.paused = true;
    }

    @Test
    public void aHungryFishEatsDroppedFoodAndItsHungerResets() throws Exception {
        int score = GameScreen.score;
        feed(fish(0));
        assertEquals(0, GameScreen.foodItems.size());
        // One food drop costs 5.
        assertEquals(score - 5, GameScreen.score);
        assertTrue(!fish(0).isDormant());
    }

    @Test
    public void bSmallFishGrowsAfterMeals() throws Exception {
        Actor small = fish(1);
        assertEquals(0, small.phase);
        for (int meal = 0; meal < 3; meal++) {
            feed(small);
        }
        assertEquals(1, small.phase);
        // 28 is the medium width from Actor's table.
        assertEquals(28, small.width);
        // The first medium fish opens the shop's fish and food.
        await("the shop unlock", () -> dialog() == 136);
        assertEquals(1, itemState(0));
        assertEquals(1, itemState(1));
        closeDialog();
    }

    @Test
    public void cFedMediumFishLeavesDrops() throws Exception {
        final Actor medium = fish(1);
        assertEquals(1, medium.phase);
        // A full fish is fed, and only fed fish leave drops; a medium fish drops kind 0.
        medium.ticks = 256000;
        // Cleared so that the drop found is a new one.
        GameScreen.drops.removeAllElements();
        await("a drop", () -> GameScreen.drops.size() > 0);
        assertEquals(0, ((Vehicle) GameScreen.drops.elementAt(0)).kind);
    }

    @Test
    public void dLastStarvingFishDiesAndBringsTheGameOverDialog() throws Exception {
        final Actor first = fish(0);
        final Actor second = fish(1);
        // Unpaused so that hunger drains to zero.
        GameScreen.paused = false;
        first.ticks = 1;
        second.ticks = 1;
        await("the fish to starve", () -> GameScreen.eaters.size() == 0);
        // stepCount above 0 means the dying animation runs.
        assertTrue(GameScreen.starved.contains(first) && first.stepCount > 0);
        await("the game over dialog", () -> MenuPage.gameScreen.overlay != null);
        // On level 0 the dialog gives a new fish; the dead ones leave after their animation.
        closeDialog();
        await("the dead fish to go", () -> !GameScreen.tankFish.contains(first) && !GameScreen.tankFish.contains(second));
        assertTrue(GameScreen.starved.isEmpty());
        assertEquals(1, GameScreen.eaters.size());
        assertNotNull(fish(0));
    }

    @Test
    public void eAFishReachesFoodJustPastItsEdgeButNoFurther() throws Exception {
        // A small fish is 20x14: its reach is its box widened by 4 pixels at the sides and 3 above
        // and below. Food of kind 0 is 9x7, its centre 4 right of and 3 below its corner.
        Actor small = new Actor(0);
        // The constructor adds the fish to no list, so it does not swim in the round.
        small.setPosition(60, 60);
        // Food centres (83, 76) and (56, 57) lie inside the reach, whose left and top edges count.
        assertTrue(small.hasRoomFor(new Enemy(60 + 20 + 3 - 4, 60 + 14 + 2 - 3, 0, false)));
        assertTrue(small.hasRoomFor(new Enemy(60 - 4 - 4, 60 - 3 - 3, 0, false)));
        // Centre (84, 67) sits on the right edge, 60 + 20 + 4, which does not count.
        assertFalse(small.hasRoomFor(new Enemy(60 + 20 + 4 - 4, 60 + 7 - 3, 0, false)));
        // Centre (70, 56) is one pixel above the reach's top, 57.
        assertFalse(small.hasRoomFor(new Enemy(60 + 10 - 4, 60 - 4 - 3, 0, false)));
    }
}
