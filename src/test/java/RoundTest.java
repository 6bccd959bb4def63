/*
 * Follows one campaign round from the main menu. It covers loading, the fish, the first dialog,
 * prompts and HUD, cursor moves and food, buying by key and in the shop, and coins and their
 * expiry. It then covers the refill on level 0, the egg win that starts level 1, and the loss when
 * no fish is left. All tests run in name order on the same round and share its score, fish and
 * unlocked items, so each depends on those before it. Some game fields are read by name through
 * field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A campaign round from level 0 to the start of level 1, and the loss on level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends GameHarness {

    /**
     * The highest loadIndex seen while loadCount was 8, sampled during loading.
     */
    static int maxLoadIndex;

    @BeforeClass
    public static void enter() throws Exception {
        startToMainMenu();
        selectMenuItem(24);
        while (GameCanvas.currentScene != MenuPage.gameScreen) {
            // The loading state is sampled on each yield until the game screen becomes current.
            if (GameCanvas.loadCount == 8) {
                maxLoadIndex = Math.max(maxLoadIndex, GameCanvas.loadIndex);
            }
            Thread.yield();
        }
    }

    static int cursor(String axis) throws Exception {
        // Reads cursorCol or cursorRow by name and unboxes it.
        return ((Integer) field("cursor" + axis)).intValue();
    }

    /** Moves the cursor with the arrow keys onto the cell that holds the point. */
    static void moveCursorTo(int x, int y) throws Exception {
        // Integer division maps the point to its cell; for example, with a cellWidth of 40, x = 90
        // falls in column 2.
        final int column = x / GameScreen.cellWidth;
        final int row = y / GameScreen.cellHeight;
        while (cursor("Col") != column) {
            // The cursor moves only right and down here and wraps at 6, so one axis can take up to
            // five presses.
            final int next = (cursor("Col") + 1) % 6;
            pressUntil(RIGHT, "the cursor", () -> cursor("Col") == next);
        }
        while (cursor("Row") != row) {
            final int next = (cursor("Row") + 1) % 6;
            pressUntil(DOWN, "the cursor", () -> cursor("Row") == next);
        }
    }

    /** Opens the shop panel; it takes input from its second frame on. */
    static void openShop() throws Exception {
        pressUntil('*', "the shop", () -> MenuPage.gameScreen.overlay != null);
        awaitTicks(2);
    }

    @Test
    public void aEnteringLoadsTheRoundWithItsFishDialogPromptsAndHud() throws Exception {
        // Loading must have reached index 8 while the count was 8.
        assertEquals(8, maxLoadIndex);
        assertEquals(2, GameScreen.tankFish.size());
        assertEquals(200, GameScreen.score);
        await("the introduction", () -> dialog() == 111);
        // Entering level 0 writes 1 to record 1 entry 0.
        assertEquals(1, SaveData.readInt(1, 0, 0));
        closeDialog();
        // The tests feed the fish themselves: their hunger stands still, as under the singing pet.
        GameScreen.paused = true;
        assertEquals(143, prompt());
        assertTrue(field("currentPrompt") == GameScreen.promptBar);
        // The HUD strip at the top shows the score digits and the item cells.
        assertTrue(shows(colourOf(ResourceLoader.loadImage(18)), 0, 18));
        assertTrue(shows(colourOf(ResourceLoader.loadImage(12)), 0, 18));
        // The world's backdrop shows through the water layer, inside the tank's edges.
        int middle = GameCanvas.screenHeight / 2;
        // The strip checked is one row at mid-height, 10 pixels in from each side.
        assertTrue(shows(colourOf(GameScreen.backdrop), 10, middle, GameCanvas.screenWidth - 10, middle + 1));
    }

    @Test
    public void bArrowsMoveTheCursorRoundTheBoardAndSelectDropsFood() throws Exception {
        // The cursor starts at column 1. Two UP presses reach row 0 and then wrap to row 5, two
        // LEFT presses reach column 0 and then wrap to column 5, and RIGHT and DOWN wrap both back
        // to 0.
        assertEquals(1, cursor("Col"));
        pressUntil(UP, "up", () -> cursor("Row") == 0);
        pressUntil(UP, "the wrap", () -> cursor("Row") == 5);
        pressUntil(LEFT, "left", () -> cursor("Col") == 0);
        pressUntil(LEFT, "the wrap", () -> cursor("Col") == 5);
        pressUntil(RIGHT, "the wrap back", () -> cursor("Col") == 0);
        pressUntil(DOWN, "the wrap back", () -> cursor("Row") == 0);
        int score = GameScreen.score;
        // FIRE drops food in the cursor's cell (0, 0) and takes 5 from the score.
        pressUntil(FIRE, "food", () -> GameScreen.foodItems.size() == 1);
        final Enemy food = (Enemy) GameScreen.foodItems.elementAt(0);
        assertEquals(score - 5, GameScreen.score);
        assertTrue(food.x < GameScreen.cellWidth && food.y < GameScreen.cellHeight);
        // One piece may fall at a time.
        pressUntil('0', "the wait prompt", () -> prompt() == 149);
        assertEquals(1, GameScreen.foodItems.size());
        final int top = food.y;
        await("the food to fall", () -> food.y > top + 10);
        await("the food to rest", () -> food.dyingTimer > 0);
        // Resting food has its bottom on boardBottom.
        assertEquals(GameScreen.boardBottom - food.height, food.y);
        await("the food to go", () -> GameScreen.foodItems.isEmpty());
        pressUntil('0', "food from 0", () -> GameScreen.foodItems.size() == 1);
        // Two pieces at 5 each.
        assertEquals(score - 10, GameScreen.score);
    }

    @Test
    public void cKeysAndTheShopBuyUnlockedItemsByPrice() throws Exception {
        int fishCount = GameScreen.eaters.size();
        // Item 0 is not yet unlocked, so key 1 leaves itemState(0) at 0 and adds no fish.
        press('1');
        awaitTicks(3);
        assertEquals(0, itemState(0));
        assertEquals(fishCount, GameScreen.eaters.size());
        await("the food to go", () -> GameScreen.foodItems.isEmpty());
        for (int meal = 0; meal < 3; meal++) {
            // Three meals for fish 0 unlock the item, which dialog 136 announces.
            feed(fish(0));
        }
        await("the fish unlocked", () -> dialog() == 136);
        closeDialog();
        GameScreen.score = 60;
        // With 60 against a price of 100, key 1 shows prompt 154.
        pressUntil('1', "the too-poor prompt", () -> prompt() == 154);
        assertEquals("You need $100.", ((Widget) field("currentPrompt")).content);
        GameScreen.score = 160;
        pressUntil('1', "a bought fish", () -> GameScreen.eaters.size() == fishCount + 1);
        // 160 - 100 = 60.
        assertEquals(60, GameScreen.score);

        // The shop: arrows pick a cell, the info box shows price and text, select buys.
        openShop();
        final Widget price = (Widget) field("valueLabel");
        final Widget text = (Widget) field("detailLabel");
        // The item's icon shows inside its frame.
        assertTrue(shows(colourOf((Image) ((Object[][]) field("menuItems"))[0][4]), 0, GameCanvas.screenHeight));
        // Item 1 costs 200, more than the 60 held, so its text asks for more money.
        pressUntil(RIGHT, "item 1", () -> "$200".equals(price.content));
        assertEquals("You need more money.", text.content);
        GameScreen.score = 260;
        // Moving away and back refreshes the info box, which shows item 1's own text once 260
        // covers its price.
        pressUntil(LEFT, "item 0", () -> "$100".equals(price.content));
        pressUntil(RIGHT, "item 1", () -> StringTable.getString(56).equals(text.content));
        pressUntil(FIRE, "the purchase", () -> MenuPage.gameScreen.overlay == null);
        // 260 - 200 = 60, and the purchase raises shieldCount to 1.
        assertEquals(60, GameScreen.score);
        assertEquals(1, GameScreen.shieldCount);
        openShop();
        // '*' also closes the shop.
        pressUntil('*', "the shop to close", () -> MenuPage.gameScreen.overlay == null);
        openShop();
        // Three DOWN presses reach the close cell, whose text is string 64.
        for (int step = 0; step < 3; step++) {
            press(DOWN);
            awaitTicks(2);
        }
        assertEquals(StringTable.getString(64), text.content);
        pressUntil(FIRE, "the close cell", () -> MenuPage.gameScreen.overlay == null);
    }

    /** Makes the medium fish drop a coin below the cursor's row. */
    static Vehicle dropCoin() throws Exception {
        final Actor medium = fish(0);
        assertEquals(1, medium.phase);
        // 256000 ticks make the fish full, so it drops coins.
        setTicks(medium, 256000);
        moveCursorTo(0, 0);
        // Holds the fish three cells down, in fixed point, until its y passes two cells, so the
        // coin lands below the cursor's row 0.
        while (medium.y < 2 * GameScreen.cellHeight) {
            medium.fixedY = 3 * GameScreen.cellHeight << 9;
            awaitTicks(1);
        }
        // Sets the drop counter one short of extraState, so the drop comes soon.
        medium.extraCounter = medium.extraState - 1;
        await("a drop", () -> GameScreen.drops.size() > 0);
        final Vehicle coin = (Vehicle) GameScreen.drops.elementAt(0);
        assertEquals(0, coin.kind);
        // Hungry, it leaves no more drops.
        setTicks(medium, 150000);
        // timer becomes non-negative once the coin rests with its bottom on rowHeight.
        await("the coin to fall and rest", () -> coin.timer >= 0);
        assertEquals(GameScreen.rowHeight - coin.height, coin.y);
        return coin;
    }

    @Test
    public void dTheCursorCollectsDropsThatOtherwiseExpire() throws Exception {
        GameScreen.drops.removeAllElements();
        // The first coin is left alone to expire; the second is collected by moving the cursor
        // onto its centre, which adds 15.
        final Vehicle lost = dropCoin();
        await("the coin to expire", () -> !GameScreen.drops.contains(lost));
        final Vehicle coin = dropCoin();
        int score = GameScreen.score;
        moveCursorTo(coin.centerX(), coin.centerY());
        await("the coin to be collected", () -> !GameScreen.drops.contains(coin));
        assertEquals(score + 15, GameScreen.score);
    }

    @Test
    public void eWithNoMoneyOnLevel0TheRefillGives100() throws Exception {
        GameScreen.drops.removeAllElements();
        GameScreen.score = 0;
        // With the score at 0 and no drops on level 0, dialog 134 appears, and closing it sets the
        // score to 100.
        await("the refill dialog", () -> dialog() == 134);
        closeDialog();
        assertEquals(100, GameScreen.score);
    }

    @Test
    public void fTheThirdEggWinsAndTheNextLevelStarts() throws Exception {
        Actor grown = fish(0);
        moveCursorTo(0, 0);
        // Three more meals take the fish to phase 2, which unlocks the egg with dialog 138.
        for (int meal = 0; meal < 3; meal++) {
            feed(grown);
        }
        assertEquals(2, grown.phase);
        await("the egg unlocked", () -> dialog() == 138);
        closeDialog();
        GameScreen.score = 1000;
        // Key 7 buys egg pieces: prompts 152 and 153 mark the first two, and the third brings win
        // dialog 113.
        pressUntil('7', "one egg piece", () -> prompt() == 152);
        pressUntil('7', "two egg pieces", () -> prompt() == 153);
        pressUntil('7', "the win dialog", () -> dialog() == 113);
        assertNotNull(field("spinner"));
        // Winning raises the level to 1 and saves it in record 1 entry 1.
        assertEquals(1, GameScreen.difficulty);
        assertEquals(1, SaveData.readInt(1, 0, 1));
        closeToNextRound();
        // The next level starts with a score of 200 and unpaused. After three ticks no dialog
        // shows and prompt 144 is up.
        assertEquals(200, GameScreen.score);
        assertFalse(GameScreen.paused);
        awaitTicks(3);
        assertEquals(-1, dialog());
        assertEquals(144, prompt());
    }

    @Test
    public void gWhenNoFishIsLeftTheGameIsOver() throws Exception {
        // Ticks of 1 starve every fish; with none left, dialog 117 ends the game and closing it
        // returns to the main menu.
        for (int index = 0; index < GameScreen.tankFish.size(); index++) {
            fish(index).ticks = 1;
        }
        await("the game over dialog", () -> dialog() == 117);
        assertFalse(GameScreen.eaters.size() > 0);
        closeDialog();
        awaitScene("main menu", null);
    }
}
