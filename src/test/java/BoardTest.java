import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest extends GameHarness {

    /**
     * Counts the chosen pets among the board's 12 cells.
     */
    static int selected() {
        int count = 0;
        for (int pet = 0; pet < 12; pet++) {
            if (MenuPage.itemSelected[pet]) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theBoardShowsLockedPetsTakesThreeAndStartsTheRoundWithTheChoice() throws Exception {
        // 256 pixels wide, the board has five columns: the last row holds two pets and three empty cells.
        screen = new String[] {"--resizableDevice", "256", "320"};
        startToMainMenu();
        assertEquals(5, MenuPage.gridColumns);
        openBoard(5);
        assertEquals(StringTable.getString(69), MenuPage.itemNameLabel.content);
        assertNotNull(MenuPage.itemAnimations[4]);
        assertNull(MenuPage.itemAnimations[5]);
        // Open cells show the pet's animation inside their frame.
        assertTrue(shows(colourOf(MenuPage.itemAnimations[4][0]), 0, GameCanvas.screenHeight));
        // Pet 7 is past the level: locked, it shows the locked texts and cannot be chosen.
        selectPet(0);
        selectPet(1);
        selectPet(2);
        moveToPet(7);
        await("the locked texts", () -> StringTable.getString(94).equals(MenuPage.itemNameLabel.content));
        assertEquals(StringTable.getString(108), MenuPage.itemDescriptionLabel.content);
        press(FIRE);
        awaitTicks(3);
        assertFalse(MenuPage.itemSelected[7]);
        // At most three: a fourth pick is ignored, a second select takes one back.
        moveToPet(3);
        press(FIRE);
        awaitTicks(3);
        assertEquals(3, selected());
        assertFalse(MenuPage.itemSelected[3]);
        moveToPet(2);
        // Two pets are taken back, leaving only pet 0 chosen.
        pressUntil(FIRE, "the pet taken back", () -> selected() == 2);
        moveToPet(1);
        pressUntil(FIRE, "the pet taken back", () -> selected() == 1);
        // Down from pet 8 into an empty cell, the caret goes to the last pet.
        moveToPet(8);
        final IntChain[] chains = (IntChain[]) MenuPage.itemGrid.content;
        // chains[1] is the row and chains[0] the column. With 5 columns, the last pet, 11, sits at
        // row 2, column 1.
        pressUntil(DOWN, "the last pet", () -> chains[1].sumValues() == 2 && chains[0].sumValues() == 1);
        // Done with fewer than three asks; No keeps the choice.
        press(SOFT_LEFT);
        awaitScene("the question", MenuPage.confirmItemsPage);
        // Select alone answers No; startFromBoard presses UP first to reach Yes.
        press(FIRE);
        awaitScene("the board", MenuPage.itemSelectPage);
        assertTrue(MenuPage.itemSelected[0]);
        assertEquals(1, selected());
        startFromBoard();
        // Only the one chosen pet has an actor in the round.
        for (int slot = 0; slot < 12; slot++) {
            assertEquals("pet " + slot, slot == 0, GameScreen.actors[slot] != null);
        }
    }
}
