import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless runner (once per test class, each in its own
 * JVM, with a fresh record-store home), presses keys through the canvas and polls the game's state.
 */
public abstract class GameHarness {

    /**
     * Key codes passed straight to the canvas's keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Emulator arguments that set the screen, such as "--resizableDevice", "256", "320"; none for the default. */
    protected static String[] screen = {};

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet with the built JAD's properties plus the given "Name: value" lines. */
    protected static void start(String... properties) throws Exception {
        // Each start gets a new home under target, so record stores begin empty.
        startIn(Files.createTempDirectory(Paths.get("target"), "home").toFile(), properties);
    }

    /** Starts the MIDlet with its record stores under the given home. */
    protected static void startIn(File home, String... properties) throws Exception {
        // Must be set before the emulator starts.
        System.setProperty("user.home", home.getAbsolutePath());
        File jad = new File(home, "game.jad");
        FileWriter out = new FileWriter(jad);
        // The built JAD first, then the extra "Name: value" lines, one per line.
        out.write(new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8"));
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        String[] args = {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "GameMidlet"};
        // Screen arguments go first; the MIDlet class name stays last.
        String[] all = new String[screen.length + args.length];
        System.arraycopy(screen, 0, all, 0, screen.length);
        System.arraycopy(args, 0, all, screen.length, args.length);
        Headless.main(all);
    }

    /** Starts the MIDlet and waits for the main menu. */
    protected static void startToMainMenu(String... properties) throws Exception {
        start(properties);
        awaitScene("main menu", MenuPage.mainMenu == null ? null : MenuPage.mainMenu);
    }

    protected static void await(String what, Check check) throws Exception {
        // Polls every 5 ms for up to 30 s; the failure message names what was awaited.
        long deadline = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Waits until the given page (or, for null, the main menu) is the current scene. */
    protected static void awaitScene(String what, final MenuPage page) throws Exception {
        await(what, () -> GameCanvas.currentScene != null
                && GameCanvas.currentScene == (page != null ? page : MenuPage.mainMenu));
        // One more tick so that the page has taken its first frame before keys arrive.
        awaitTicks(2);
    }

    protected static IntChain highlight() {
        return ((IntChain[]) MenuPage.mainMenuList.content)[1];
    }

    /** Moves the main menu's highlight down to the item and selects it. */
    protected static void selectMenuItem(int item) throws Exception {
        awaitScene("main menu", null);
        int index = 0;
        // The item must be in mainMenuItems, or the index runs off the array.
        while (MenuPage.mainMenuItems[index] != item) {
            index++;
        }
        while (highlight().sumValues() != index) {
            // Moving down wraps from the last item to the first.
            final int next = (highlight().sumValues() + 1) % MenuPage.mainMenuItems.length;
            pressUntil(DOWN, "the highlight", () -> highlight().sumValues() == next);
        }
        press(FIRE);
    }

    /** From the main menu, plays the saved level and closes the dialog that opens the round. */
    protected static void enterRound() throws Exception {
        selectMenuItem(24);
        await("the round", () -> GameCanvas.currentScene == MenuPage.gameScreen);
        await("a dialog", () -> MenuPage.gameScreen.overlay != null);
        closeDialog();
    }

    /** Presses select until the open dialog has closed. */
    protected static void closeDialog() throws Exception {
        Widget open = MenuPage.gameScreen.overlay;
        // Stops once this dialog has closed, even if another one opens.
        while (open != null && MenuPage.gameScreen.overlay == open) {
            press(FIRE);
            awaitTicks(3);
        }
    }

    /** Closes the dialog that ends the round and waits until the next round has been entered. */
    protected static void closeToNextRound() throws Exception {
        final int rounds = GameMidlet.stateFlag;
        closeDialog();
        // The count of rounds rises in the next round's onEnter; the scene changes when that returns.
        await("the next round", () -> GameMidlet.stateFlag == rounds + 1 && GameCanvas.currentScene == MenuPage.gameScreen);
    }

    /** A private static of GameScreen. */
    protected static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The id of the open dialog. */
    protected static int dialog() throws Exception {
        // -1 means no dialog is open.
        return MenuPage.gameScreen.overlay == null ? -1 : ((Widget) field("promptDialog")).iconId;
    }

    /** The id of the text in the footer. */
    protected static int prompt() throws Exception {
        return ((Widget) field("currentPrompt")).iconId;
    }

    /** 0 locked, 1 for sale, 2 sold out. */
    protected static int itemState(int item) throws Exception {
        return ((Integer) ((Object[][]) field("menuItems"))[item][0]).intValue();
    }

    protected static Actor fish(int index) {
        return (Actor) GameScreen.tankFish.elementAt(index);
    }

    /** Sets a fish's hunger; the game thread writes it too, so until a tick has kept it. */
    protected static void setTicks(Actor fish, int ticks) throws Exception {
        do {
            fish.ticks = ticks;
            awaitTicks(1);
        } while (Math.abs(fish.ticks - ticks) > 20000 || fish.isDormant() != (ticks <= 153600));
    }

    /** Drops food at the cursor, makes the fish hungry and puts it at the food. */
    protected static void feed(final Actor fish) throws Exception {
        for (int index = 0; index < GameScreen.tankFish.size(); index++) {
            // Every fish is full, so only the fish made hungry below goes for the food.
            setTicks(fish(index), 256000);
        }
        pressUntil(FIRE, "food", () -> GameScreen.foodItems.size() > 0);
        final Enemy food = (Enemy) GameScreen.foodItems.elementAt(0);
        // Until a tick keeps the hunger, or the fish, next to the food, has eaten it.
        while (!fish.isDormant() && GameScreen.foodItems.contains(food)) {
            // 150000 is below the hungry line of 153600, so only this fish hunts.
            fish.ticks = 150000;
            awaitTicks(1);
        }
        await("the fish to eat", () -> {
            if (GameScreen.foodItems.contains(food)) {
                // Positions are fixed point with 9 fraction bits: 10 pixels is 5120.
                fish.fixedX = food.fixedX - (fish.width / 2 << 9);
                fish.fixedY = food.fixedY - (fish.height / 2 << 9);
            }
            // Hunger above 200000 shows the fish ate, since eating refills it to 256000.
            return !GameScreen.foodItems.contains(food) && fish.ticks > 200000;
        });
    }

    /** Feeds the fish until it has grown to the phase, closing the dialogs that growth opens. */
    protected static void grow(Actor fish, int phase) throws Exception {
        while (fish.phase < phase) {
            feed(fish);
            awaitTicks(2);
            // Does nothing when growth opened no dialog.
            closeDialog();
        }
    }

    /** On the item-select board, moves to the pet's cell and selects it. */
    protected static void selectPet(final int pet) throws Exception {
        moveToPet(pet);
        pressUntil(FIRE, "the pet", () -> MenuPage.itemSelected[pet]);
    }

    /** On the item-select board, moves to the pet's cell. */
    protected static void moveToPet(final int pet) throws Exception {
        final IntChain[] chains = (IntChain[]) MenuPage.itemGrid.content;
        final int columns = MenuPage.gridColumns;
        // The row is pet / columns and the column is pet % columns: pet 7 with 5 columns is row 1,
        // column 2.
        while (chains[1].sumValues() != pet / columns) {
            final int row = chains[1].sumValues();
            // Each press waits for the caret to move, so no press is lost or doubled.
            pressUntil(row < pet / columns ? DOWN : UP, "the row", () -> chains[1].sumValues() != row);
        }
        while (chains[0].sumValues() != pet % columns) {
            final int column = chains[0].sumValues();
            pressUntil(column < pet % columns ? RIGHT : LEFT, "the column", () -> chains[0].sumValues() != column);
        }
    }

    /** From the main menu, plays the level, which from level 4 on opens the item-select board. */
    protected static void openBoard(int level) throws Exception {
        GameScreen.setDifficulty(level, true);
        selectMenuItem(24);
        awaitScene("the board", MenuPage.itemSelectPage);
    }

    /** From the main menu, plays the level after the campaign with the three pets. */
    protected static void playWithPets(int level, int... pets) throws Exception {
        // Set before opening the board.
        GameScreen.campaignDone = true;
        openBoard(level);
        for (int index = 0; index < pets.length; index++) {
            selectPet(pets[index]);
        }
        press(SOFT_LEFT);
        awaitScene("the round", MenuPage.gameScreen);
        // 111 is the introduction that some levels open with.
        if (dialog() == 111) {
            closeDialog();
        }
        GameScreen.paused = true;
    }

    /** Puts the mover's centre on the target's centre. */
    protected static void centerOn(Actor2 mover, Actor2 target) {
        mover.fixedX = target.fixedX + ((target.width - mover.width) / 2 << 9);
        mover.fixedY = target.fixedY + ((target.height - mover.height) / 2 << 9);
    }

    /** Quits the round through the pause menu. */
    protected static void quitRound() throws Exception {
        press(SOFT_LEFT);
        awaitScene("the pause menu", MenuPage.pauseMenu);
        for (int step = 0; step < 3; step++) {
            press(DOWN);
            awaitTicks(2);
        }
        press(FIRE);
        awaitScene("the question", MenuPage.restartPage);
        // UP moves from the default answer to Yes.
        press(UP);
        awaitTicks(2);
        press(FIRE);
        awaitScene("main menu", null);
    }

    /** On the board with fewer than three pets: Done, then Yes to the question, into the round. */
    protected static void startFromBoard() throws Exception {
        press(SOFT_LEFT);
        awaitScene("the question", MenuPage.confirmItemsPage);
        press(UP);
        awaitTicks(2);
        press(FIRE);
        awaitScene("the round", MenuPage.gameScreen);
    }

    /** Skips the wave timer and waits for the invader to be out of its hole. */
    protected static Monster awaitInvader() throws Exception {
        skipWaveTimer();
        awaitTicks(2);
        skipWaveTimer();
        await("an invader", () -> GameScreen.invaders.size() == 1);
        final Monster invader = (Monster) GameScreen.invaders.elementAt(0);
        await("it to come out", () -> invader.animation == null);
        return invader;
    }

    /** Lets the invader wave come now, as the cheat key does. */
    protected static void skipWaveTimer() throws Exception {
        SegmentCursor wave = (SegmentCursor) field("waveCursor");
        wave.position = wave.segmentEnd;
    }

    /** Buys the three egg pieces and waits for the win dialog. */
    protected static void win() throws Exception {
        // Enough for three pieces. The win shows as a dialog together with the score falling below
        // this value.
        GameScreen.score = 400000;
        for (int piece = 0; piece < 3; piece++) {
            press('7');
            awaitTicks(3);
        }
        await("the win dialog", () -> MenuPage.gameScreen.overlay != null && GameScreen.score < 400000);
    }

    protected static int colourOf(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Drops the alpha byte.
        return pixel[0] & 0xffffff;
    }

    /** Whether the screen, painted now, shows the colour somewhere in the given rows. */
    protected static boolean shows(int colour, int top, int bottom) {
        return shows(colour, 0, top, GameCanvas.screenWidth, bottom);
    }

    /** Whether the screen, painted now, shows the colour somewhere in the given box. */
    protected static boolean shows(int colour, int left, int top, int right, int bottom) {
        // Paints into an off-screen image, so the check does not depend on the device's last
        // frame.
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.currentScene.paintMarquee(screen.getGraphics());
        // right and bottom are exclusive.
        int[] row = new int[right - left];
        for (int y = top; y < bottom; y++) {
            screen.getRGB(row, 0, row.length, left, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                if ((row[x] & 0xffffff) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
    }

    /** Presses a key and waits until the check holds. */
    protected static void pressUntil(int keyCode, String what, Check check) throws Exception {
        press(keyCode);
        await(what, check);
    }

    /** Waits until the game thread has run the given number of ticks more. */
    protected static void awaitTicks(int count) throws Exception {
        Field lastTime = GameCanvas.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        for (int tick = 0; tick < count; tick++) {
            final long before = lastTime.getLong(null);
            // Waits for each tick in turn, so count ticks really pass.
            await("a game tick", () -> lastTime.getLong(null) != before);
        }
    }
}
