/*
 * Starts the game while a second thread records the order of scenes up to the main menu, then
 * checks loading, the menu's items and labels, and that ticking goes on there; a second test
 * drives a SegmentCursor by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void startGoesFromSplashThroughLoadingAndLogosToTheMainMenu() throws Exception {
        final Vector kinds = new Vector();
        // Polls currentScene and records the low byte of each new scene's kind until the main menu
        // shows; Vector's synchronized methods let this thread add while the test thread later
        // reads.
        Thread watcher = new Thread() {
            public void run() {
                Object last = null;
                while (GameCanvas.currentScene == null || GameCanvas.currentScene != MenuPage.mainMenu) {
                    MenuPage scene = GameCanvas.currentScene;
                    if (scene != null && scene != last) {
                        last = scene;
                        kinds.addElement(new Integer(scene.kind & 0xff));
                    }
                    Thread.yield();
                }
            }
        };
        watcher.start();
        start();
        awaitScene("main menu", null);
        // Joining before the assertions ensures the watcher has added its last scene.
        watcher.join();
        // splash, transition with the loading footer, the logos, transition, main menu
        assertEquals("[1, 3, 2, 3]", kinds.toString());
        // loadIndex equal to loadCount means every load step ran.
        assertEquals(GameCanvas.loadCount, GameCanvas.loadIndex);
        assertEquals("Loading...", GameCanvas.currentHint);

        assertArrayEquals(new int[] {24, 25, 29, 26, 27, 28, 30}, MenuPage.mainMenuItems);
        String[] labels = {"Play", "Time attack", "Reset progress", "Options", "Help", "About", "Exit"};
        for (int index = 0; index < labels.length; index++) {
            assertEquals(labels[index], StringTable.getString(MenuPage.mainMenuItems[index]));
        }
        assertEquals("Select", StringTable.getString(MenuPage.mainMenu.leftSoftKey));

        // The game thread keeps ticking on the menu: the bubble timer runs on.
        int before = MenuPage.mainMenuTicker.position;
        awaitTicks(5);
        assertTrue(GameCanvas.running);
        assertTrue(MenuPage.mainMenuTicker.position != before || MenuPage.particles.size() > 0);
    }

    @Test
    public void aCursorTellsItsListenerOfEachSegmentEndOnceAndMovesOn() throws Exception {
        final Vector crossed = new Vector();
        SegmentCursor cursor = new SegmentCursor(new Widget(1, 1) {
            public Object handle(SegmentCursor anim) {
                crossed.addElement(new Integer(anim.segmentIndex));
                return null;
            }
        }, new int[] {10, 10, 10}, false);
        cursor.start(1);
        // With segments of 10, 10 and 10, advancing 15 crosses the first end at 10, so the cursor
        // is in segment 1 and its widget has heard 0; another 10 reaches 25, past the end at 20,
        // adding 1.
        cursor.advance(15);
        assertEquals(1, cursor.segmentIndex);
        cursor.advance(10);
        assertEquals("[0, 1]", crossed.toString());
    }
}
