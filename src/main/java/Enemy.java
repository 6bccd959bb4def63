/*
 * A falling board item of one of four types that drops on each update, stops at boardBottom, and
 * after a dying countdown removes itself from GameScreen.foodItems. Type 3 instead queues a
 * particle and vanishes on landing. Timers count in units of 512 per tick at 35 ticks per second.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Actor2 {
    public static Image[][] frames;

    public static final byte[] widths = {9, 10, 10, 16};

    public static final byte[] heights = {7, 10, 7, 15};

    public static final byte[] frameCounts = {3, 3, 3, 3};

    public int type;

    public boolean counted;

    public int dyingTimer;

    public int flashTimer;

    public Enemy(int x, int floor, int type, boolean countSpawn) {
        this.mode = 1;
        this.type = type;
        this.counted = countSpawn;
        fixedX = x << 9;
        fixedY = floor << 9;
        this.x = x;
        this.y = floor;
        width = widths[this.type];
        height = heights[this.type];
        flashTimer = 10240;
    }

    public final void update(int elapsed) {
        // Converts milliseconds to fixed-point ticks: 40 ms gives 512*40*35/1000 = 716, so the
        // 10240 flash lasts about 571 ms.
        elapsed = 512 * elapsed * 35 / 1000;
        if (flashTimer != 0) {
            flashTimer -= elapsed;
            if (flashTimer < 0) flashTimer = 0;
        }
        // 9216 is 18 ticks, the length of one animation cycle.
        if ((animPhase += elapsed) >= 9216) animPhase = 0;
        if (dyingTimer > 0) {
            if ((dyingTimer -= elapsed) <= 0) {
                despawn();
            }
            return;
        }
        fixedY += 768 * elapsed / GameScreen.cellScale;
        if (fixedY >> 9 > GameScreen.boardBottom - height) {
            if (type == 3) {
                despawn();
                GameScreen.queueParticle(
                        (short)(x + width / 2 - 6),
                        (short)(y + height / 2 - 6),
                        (short) 13, (short) 13, (short) 3, (short) 21);
                return;
            }
            if (dyingTimer == 0) {
                dyingTimer = 7680;
            }
            // Shift binds looser than minus, so this pins the pixel top at boardBottom - height.
            // dyingTimer is set only once, and its 7680 is about 429 ms.
            fixedY = GameScreen.boardBottom - height << 9;
        }
        syncPosition();
    }

    public final void render(Graphics g) {
        int numFrames = frameCounts[type];
        // Three frames become 4 slots for a forward-and-back cycle; animPhase staying below 9216
        // keeps frame in 0..3.
        if (numFrames > 1) numFrames += numFrames - 2;
        int frame = animPhase * numFrames / 9216;
        g.drawImage(frames[type][frame], x, y, 0);
    }

    public final void despawn() {
        if (!counted) GameScreen.pendingSpawns--;
        GameScreen.foodItems.removeElement(this);
    }
}
