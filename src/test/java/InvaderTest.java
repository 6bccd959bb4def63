/*
 * Plays one level-8 round with four pets and follows a single invader through its life: its
 * warning and entry, hits and knockback, the protector sheltering small fish, the bouncer's push,
 * rage and healing, defeat and score, and a starving fish brought back by the reviver. The tests
 * share the invader through a static field and build on the state each earlier test leaves, so
 * they pass only in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Invaders of level 8 (world 2, stage 4: the enraging kind) with the protector, bouncer and reviver. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvaderTest extends GameHarness {

    /**
     * Set by the first test and read by the later ones; it stays null if that test fails before
     * setting it.
     */
    static Monster invader;

    @BeforeClass
    public static void round() throws Exception {
        startToMainMenu();
        playWithPets(7, 8, 10, 11);
    }

    @Test
    public void aTheWaveWarnsThenAnInvaderComesOutAndHitsPushItBack() throws Exception {
        assertTrue(GameScreen.protectorPet != null);
        // The wave timer is skipped twice: the first skip reaches warning prompt 171, and the
        // second brings the invader.
        skipWaveTimer();
        await("the warning", () -> prompt() == 171);
        skipWaveTimer();
        await("an invader", () -> GameScreen.invaders.size() == 1);
        invader = (Monster) GameScreen.invaders.elementAt(0);
        assertEquals(2, invader.type);
        assertEquals(0, GameScreen.activeInvaderIndex);
        await("it to come out", () -> invader.animation == null);
        int health = invader.health;
        // RIGHT is held until a hit lands; the hit takes 6 health and leaves speedX negative.
        pressUntil(RIGHT, "a hit", () -> invader.health < health);
        assertEquals(health - 6, invader.health);
        assertTrue(invader.speedX < 0);
        // The active invader carries the marker.
        assertTrue(shows(colourOf(ResourceLoader.loadImage(17)), 0, GameCanvas.screenHeight));
        // Each harder-hits item bought adds 3 to the damage.
        GameScreen.rocketCount = 1;
        awaitTicks(12);
        pressUntil(LEFT, "a harder hit", () -> invader.health < health - 6);
        // With rocketCount 1 the second hit takes 6 + 3 = 9, so health is now 15 below its
        // starting value.
        assertEquals(health - 6 - 9, invader.health);
        GameScreen.rocketCount = 0;
    }

    @Test
    public void bSmallFishHideBehindTheProtectorAndInvadersSpareThem() throws Exception {
        final Actor small = fish(0);
        await("the small fish to hide", () -> small.idle);
        // The invader is moved onto the hidden fish, and after ten ticks the fish must still be
        // among the eaters.
        invader.fixedX = small.fixedX;
        invader.fixedY = small.fixedY;
        awaitTicks(10);
        assertTrue(GameScreen.eaters.contains(small));
    }

    @Test
    public void cTheBouncerPushesFishUp() throws Exception {
        final Actor small = fish(1);
        await("a push", () -> small.stunTimer > 0);
    }

    @Test
    public void dHitsBelow100EnrageItAndThenHeal() throws Exception {
        // Health is set to 100 so that the next hit brings it below 100 and turns the invader
        // enraged.
        invader.health = 100;
        pressUntil(LEFT, "the rage", () -> invader.enraged);
        final int health = invader.health;
        awaitTicks(12);
        pressUntil(RIGHT, "healing", () -> invader.health > health);
        // Prompt 173 must be the one showing once the invader has healed.
        assertEquals(173, prompt());
    }

    @Test
    public void eABeatenInvaderSinksGivesItsDropAndTheFishComeOutAtTheProtector() throws Exception {
        final int score = GameScreen.score;
        // Each pass clears the rage and sets health to 1, so the next hit beats the invader; the
        // loop ends when the invader leaves the invaders list.
        while (!GameScreen.invaders.isEmpty()) {
            invader.enraged = false;
            invader.health = 1;
            press(RIGHT);
            awaitTicks(3);
        }
        assertTrue(GameScreen.sinkingInvaders.contains(invader));
        // Beating this invader adds 200 to the score and resets the active index to -1.
        assertEquals(score + 200, GameScreen.score);
        assertEquals(-1, GameScreen.activeInvaderIndex);
        Actor small = fish(0);
        assertFalse(small.idle);
        await("the invader to sink away", () -> GameScreen.sinkingInvaders.isEmpty());
    }

    @Test
    public void fTheReviverBringsAStarvingFishBack() throws Exception {
        final Actor starving = fish(0);
        // Unpausing lets hunger run again, and ticks of 1 starve this fish at once; pausing
        // afterwards freezes the other fishes' hunger.
        GameScreen.paused = false;
        starving.ticks = 1;
        await("the fish to starve", () -> GameScreen.starved.contains(starving));
        GameScreen.paused = true;
        // The dying fish floats for two seconds: the reviver is put beside it.
        final Effect reviver = (Effect) GameScreen.actors[11];
        await("the fish revived", () -> {
            centerOn(reviver, starving);
            return GameScreen.eaters.contains(starving);
        });
        assertEquals(0, starving.stepCount);
        // Revival resets stepCount to 0 and refills ticks to within 20000 of 256000.
        assertEquals(256000, starving.ticks, 20000);
    }
}
