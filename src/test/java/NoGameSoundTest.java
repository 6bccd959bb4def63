/*
 * With DISABLE_GAME_SOUND set, checks that the logos sound is the one playing, both at the main
 * menu and after entering a round.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NoGameSoundTest extends GameHarness {

    @Test
    public void withTheJadsNoSoundOnlyTheLogosSoundPlays() throws Exception {
        startToMainMenu("DISABLE_GAME_SOUND: true");
        Object logos = SoundTest.player(SoundTest.LOGOS);
        assertSame(logos, SoundTest.playing());
        enterRound();
        assertSame(logos, SoundTest.playing());
    }
}
