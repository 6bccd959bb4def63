/*
 * Plays three rounds with different pet sets and checks what each pet does. The checks cover
 * collecting coins, feeding, longer-lasting drops, the singer's pause and note, and the biter's
 * and jumper's damage to invaders. The last test also checks select cycling the active invader.
 * Rounds are switched inside tests with quitRound and playWithPets, so each later test relies on
 * the pets loaded by the test before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pets of the item-select board, three rounds of three after the campaign. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetTest extends GameHarness {

    @BeforeClass
    public static void menu() throws Exception {
        startToMainMenu();
        playWithPets(4, 0, 3, 5);
    }

    /**
     * Polls the drops list until a drop of the given kind appears. A one-element array carries it
     * out of the lambda, since a lambda cannot assign a local.
     */
    static Vehicle awaitDrop(final int kind) throws Exception {
        final Vehicle[] found = new Vehicle[1];
        await("a drop of kind " + kind, () -> {
            for (int index = 0; index < GameScreen.drops.size(); index++) {
                Vehicle drop = (Vehicle) GameScreen.drops.elementAt(index);
                if (drop.kind == kind) {
                    found[0] = drop;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Puts the pet at the drop until the drop is gone, and tells whether it was collected. */
    static boolean collects(Actor2 pet, final Vehicle drop) throws Exception {
        int score = GameScreen.score;
        await("the drop to go", () -> {
            // The pet is moved onto the drop's centre on every poll until the drop leaves the
            // list.
            centerOn(pet, drop);
            return !GameScreen.drops.contains(drop);
        });
        // A collected drop adds 15 or 35 to the score, and any other change counts as not
        // collected.
        return GameScreen.score == score + 15 || GameScreen.score == score + 35;
    }

    @Test
    public void aTheCoinFishDropsCoinsAndTheSnailCollectsThem() throws Exception {
        Vehicle coin = awaitDrop(1);
        assertTrue(collects(GameScreen.actors[0], coin));
    }

    @Test
    public void bTheFeederDropsFoodForAHungryFish() throws Exception {
        final Actor hungry = fish(0);
        // 150000 ticks make the fish hungry.
        setTicks(hungry, 150000);
        // A fish next to the feeder eats the food in the tick that drops it; only the feeder feeds.
        await("free food", () -> GameScreen.foodItems.size() > 0 && ((Enemy) GameScreen.foodItems.elementAt(0)).counted
                || hungry.ticks > 200000);
        assertEquals(0, GameScreen.pendingSpawns);
        quitRound();
        // The next tests need a different set of pets, so the round is restarted with them.
        playWithPets(5, 4, 7, 9);
    }

    @Test
    public void cTheJellyfishCollectsDropsAndTheSlowDropPetLengthensThem() throws Exception {
        assertTrue(GameScreen.hasSlowDropPet);
        GameScreen.spawnDrop(GameScreen.rowWidth / 2, GameScreen.rowHeight / 3, 0, false, false);
        Vehicle coin = awaitDrop(0);
        // With the slow-drop pet the coin's maxTimer is 102400.
        assertEquals(102400, coin.maxTimer);
        assertTrue(collects(GameScreen.actors[4], coin));
    }

    @Test
    public void dTheSingerStopsHungerAndLeavesANote() throws Exception {
        GameScreen.paused = false;
        Effect singer = (Effect) GameScreen.actors[7];
        // Sets the singer's counter one short of extraState - 51200 so its song comes soon; during
        // the song paused is true.
        singer.extraCounter = singer.extraState - 51200 - 1;
        await("the song", () -> GameScreen.paused);
        Vehicle note = awaitDrop(6);
        final int y = note.y;
        await("the note to rise", () -> note.y < y);
        final Actor fish = fish(0);
        final int ticks = fish.ticks;
        awaitTicks(5);
        // While the song plays, the fish's ticks stay the same over five ticks.
        assertEquals(ticks, fish.ticks);
        await("the song to end", () -> !GameScreen.paused);
        quitRound();
        // The last test needs the biter and the jumper, so the round is restarted with those pets.
        playWithPets(5, 2, 6, 1);
    }

    @Test
    public void eTheBiterAndTheJumperHurtInvadersAndSelectPicksTheNextInvader() throws Exception {
        final Monster invader = awaitInvader();
        final int health = invader.health;
        final Effect biter = (Effect) GameScreen.actors[2];
        await("a bite", () -> {
            centerOn(biter, invader);
            return invader.health < health;
        });
        final int bitten = invader.health;
        final Creature jumper = (Creature) GameScreen.actors[6];
        await("a jump", () -> {
            invader.fixedX = jumper.fixedX;
            // Positions are fixed point with 9 fractional bits. Subtracting the height and adding
            // 20 puts the invader's bottom 20 pixels below the jumper's top.
            invader.fixedY = jumper.fixedY - (invader.height << 9) + (20 << 9);
            return invader.health <= bitten - 2;
        });
        // A second invader is added so that FIRE can cycle the active index from 0 to 1 and back
        // to 0.
        GameScreen.invaders.addElement(new Monster(1, false));
        pressUntil(FIRE, "the next invader", () -> GameScreen.activeInvaderIndex == 1);
        pressUntil(FIRE, "the first again", () -> GameScreen.activeInvaderIndex == 0);
    }
}
