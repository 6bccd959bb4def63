/*
 * Checks, by identity, which player SoundManager holds as current against the players it keeps per
 * sound id as the game moves through menus and rounds. The tests run in name order on one game
 * started once, so each begins where the last one stopped.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What SoundManager plays: its current player against the players it loaded per sound id. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends GameHarness {

    /**
     * Sound ids used as keys into the players table; the tests only compare the player stored
     * under each with the current player.
     */
    static final int LOGOS = 131073, WIN = 131074, LOSS = 131075, MUSIC = 131077;

    @BeforeClass
    public static void menu() throws Exception {
        startToMainMenu();
    }

    /**
     * Reads a SoundManager field by name whatever its access; get(null) requires the field to be
     * static.
     */
    static Object sound(String name) throws Exception {
        Field field = SoundManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Object playing() throws Exception {
        return sound("currentPlayer");
    }

    static Object player(int id) throws Exception {
        // Boxes the id because the table holds Integer keys; an id with no player yields null.
        return ((Hashtable) sound("players")).get(new Integer(id));
    }

    @Test
    public void aTheLogosEndWithASoundAndARoundStartsTheMusicThatStopsOnThePauseMenu() throws Exception {
        assertSame(player(LOGOS), playing());
        GameScreen.setDifficulty(1, true);
        enterRound();
        GameScreen.paused = true;
        assertSame(player(MUSIC), playing());
        press(SOFT_LEFT);
        awaitScene("the pause menu", MenuPage.pauseMenu);
        // The pause menu leaves no current player, and returning with FIRE makes the same music
        // player current again.
        assertNull(playing());
        press(FIRE);
        awaitScene("the round", MenuPage.gameScreen);
        assertSame(player(MUSIC), playing());
    }

    @Test
    public void bWinAndLossPlayTheirSounds() throws Exception {
        grow(fish(0), 2);
        win();
        assertSame(player(WIN), playing());
        closeToNextRound();
        GameScreen.paused = false;
        for (int index = 0; index < GameScreen.tankFish.size(); index++) {
            // Setting every fish's ticks to 1 brings on the game over, which the test awaits as
            // dialog 117.
            fish(index).ticks = 1;
        }
        await("the game over", () -> dialog() == 117);
        assertSame(player(LOSS), playing());
        closeDialog();
        awaitScene("main menu", null);
    }

    @Test
    public void cWithTheSoundOffNothingPlays() throws Exception {
        selectMenuItem(26);
        awaitScene("options", MenuPage.optionsPage);
        pressUntil(FIRE, "sound off", () -> ((int[]) MenuPage.soundList.items)[0] == 38);
        press(SOFT_RIGHT);
        awaitScene("main menu", null);
        enterRound();
        assertNull(playing());
    }
}
