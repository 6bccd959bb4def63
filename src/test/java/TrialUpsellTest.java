/*
 * Seeds a trial whose two rounds are spent, checks that Continue on the trial page returns to the
 * main menu, and that the menu's upsell item ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialUpsellTest extends GameHarness {

    @Test
    public void aSpentTrialContinuesToTheMenuWhoseUpsellOpensItsUrl() throws Exception {
        startToMainMenu("ms-demoMode: 1", "ms-demoTime: 2", "ms-upSell: Get the full game",
                "ms-upSellUrl: http://localhost/up");
        assertArrayEquals(new int[] {31, 26, 27, 28, 205, 30}, MenuPage.mainMenuItems);
        // Two rounds played before.
        SaveData.writeInt(3, 0, 0, 2);
        GameMidlet.stateFlag = 2;
        selectMenuItem(31);
        awaitScene("the trial page", MenuPage.demoPage);
        press(SOFT_RIGHT); // Continue
        awaitScene("main menu", null);
        // Item 205 is in the list under these trial attributes, unlike StartTest's menu; selecting
        // it ends the MIDlet.
        selectMenuItem(205);
        await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
