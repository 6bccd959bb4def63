import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fish the player keeps alive. Its phase is its growth: 0 small, 1 medium, 2 large, 3 star, 4
 * hunter and 5 big hunter. Hungry fish chase what they eat, fed fish leave drops, and a fish whose
 * hunger runs out dies.
 */
public final class Actor extends Vehicle2 {
    // Chase forces, also used by the pet that revives starving fish.
    public static final int[] chaseForcesX = {512, 768, 1024};
    public static final int[] chaseForcesY = {384, 640};

    // Frames per phase, side (0 fed, 1 hungry), animation, part and frame.
    public static Image[][][][][] frames;

    /**
     * Indexed by phase 0 to 5; a medium fish is 28 pixels wide, which FishTest checks after
     * growth.
     */
    private static final byte[] phaseWidths = {20, 28, 36, 36, 40, 52};
    private static final byte[] phaseHeights = {14, 20, 26, 26, 28, 36};
    // Drop kind per phase; -1 drops nothing.
    private static final byte[] dropKinds = {-1, 0, 1, 3, 2, 4};

    /** The list that updates and paints this fish. */
    public Vector group;

    /** 0 while sinking in after a purchase, 2 while swimming. */
    public int state;

    /** Hiding from an invader behind the protector pet. */
    public boolean idle;

    public int phase;

    private int meals;

    /**
     * The type is the starting phase and must be 0 to 5, since it indexes the size and drop
     * tables.
     */
    public Actor(int type) {
        this.mode = 2;
        this.speedFactor = 1024;
        this.maxChaseSpeed = 5;
        this.chaseForceX = chaseForcesX;
        this.chaseForceY = chaseForcesY;
        this.cooldownMax = 1536;
        this.extraState = 76800;
        // Hunger starts full; eating refills it to the same 256000.
        this.ticks = 256000;
        setPhase(type);
        setPosition(-1, GameScreen.rowHeight / 12);
        setFrameLength(3);
    }

    /**
     * Resets meals, so each growth takes three new meals. Hunters eat tank fish, big hunters eat
     * hunters, and every other phase eats food items.
     */
    private void setPhase(int newPhase) {
        phase = newPhase;
        width = phaseWidths[phase];
        height = phaseHeights[phase];
        meals = 0;
        if (phase == 4) {
            group = GameScreen.hunters;
            entities = GameScreen.tankFish;
        } else if (phase == 5) {
            group = GameScreen.bigHunters;
            entities = GameScreen.hunters;
        } else {
            group = GameScreen.tankFish;
            entities = GameScreen.foodItems;
        }
    }

    /**
     * The dying, hiding and sinking cases set their own velocity and return early; only a hungry
     * swimming fish looks for a target.
     */
    public final boolean handleMovement(int delta, int step, boolean invaderActive) {
        if (stepCount > 0) {
            // Dying: the body drifts up while the animation runs, then leaves for good.
            velX = 0;
            velY = -256;
            stepCount += delta;
            // Clamped at 2000 so the render frame stays in range: 1999 * 512 / 2000 = 511, and 511
            // * 2 >> 9 = 1, the last of two frames.
            if (stepCount >= 2000) {
                stepCount = 2000;
                group.removeElement(this);
                GameScreen.starved.removeElement(this);
            }
            return true;
        }
        // Only small and medium fish (phase below 2) hide.
        idle = invaderActive && GameScreen.protectorPet != null && phase < 2;
        if (idle) {
            velX = 0;
            velY = 0;
            return true;
        }
        if (state == 0) {
            velY = 1024;
            // Sinking ends once the fish is a quarter of a row deep; state goes straight from 0 to
            // 2.
            if (y > GameScreen.rowHeight / 4) {
                state = 2;
            }
            return true;
        }
        return isDormant() && targetNearest(step);
    }

    /**
     * Hunger drains only while unpaused. At zero the fish moves from eaters to starved, and
     * stepCount 1 starts the dying drift in handleMovement.
     */
    public final void drift(int step) {
        if (!GameScreen.paused) {
            ticks -= step;
        }
        if (ticks <= 0) {
            GameScreen.eaters.removeElement(this);
            GameScreen.starved.addElement(this);
            stepCount = 1;
            GameScreen.checkCampaignDone();
        } else if (!isDormant() && dropKinds[phase] != -1) {
            extraCounter += step;
            if (extraCounter >= extraState) {
                extraCounter = 0;
                GameScreen.spawnDrop(centerX() - 7, centerY(), dropKinds[phase], false, false);
            }
        }
    }

    /**
     * Anything that is not a fish is always a valid target. A fish counts only while alive and not
     * hiding, and a hunter takes only small fish.
     */
    public final boolean isValidTarget(Actor2 other) {
        if (!(other instanceof Actor)) {
            return true;
        }
        Actor prey = (Actor) other;
        return prey.stepCount == 0 && !prey.idle && (phase != 4 || prey.phase == 0);
    }

    /**
     * Eating refills hunger and starts the 10240-long eating animation that render plays from
     * pauseTimer.
     */
    public final void onAttack(Actor2 other) {
        other.despawn();
        ticks = 256000;
        pauseTimer = 10240;
        // A large fish turns into a star when it eats the star food.
        if (phase == 2 && other instanceof Enemy && ((Enemy) other).type == 3) {
            setPhase(3);
        } else if (++meals >= 3 && phase < 2) {
            setPhase(phase + 1);
            // Growing fish open the shop: a medium one the fish and the better food, a large one
            // the pet of the world (hunter or star food, bottom feeder) and the egg.
            if (phase == 1) {
                GameScreen.unlockItem(0);
                GameScreen.unlockItem(1);
            } else {
                GameScreen.unlockItem(3);
                if (GameScreen.worldIndex == 1) {
                    GameScreen.unlockItem(4);
                }
                GameScreen.unlockItem(6);
            }
        }
    }

    public final void render(Graphics g) {
        if (idle) {
            return;
        }
        int facing = velX < 0 || velX == 0 && lastVelX < 0 ? 0 : 1;
        if (GameScreen.unlocked[1]) {
            facing = 1 - facing;
        }
        int side = stepCount == 0 && isDormant() ? 1 : 0;
        int anim;
        int frame;
        if (stepCount != 0) {
            // Frames are fractions from 0 to 511 of the animation; the index is frame * frameCount
            // >> 9. For example, pauseTimer 21 gives (10240 - 21) / 21 = 486, and 486 * 2 >> 9 =
            // 1.
            frame = (stepCount - 1) * 512 / 2000;
            anim = 3;
        } else if (turnTimer != 0) {
            frame = (turnTimer + (turnTimer < 0 ? 10240 : 0)) / 21;
            if (GameScreen.unlocked[1]) {
                frame = 511 - frame;
            }
            anim = 1;
            facing = 0;
        } else if (pauseTimer != 0) {
            frame = (10240 - pauseTimer) / 21;
            anim = 2;
        } else {
            frame = (animPhase << 9) / frameLength;
            anim = 0;
        }
        // The swimming animation has 3 frames played forth and back, so 4 entries.
        int frameCount = anim == 0 ? 4 : anim == 1 ? 3 : 2;
        // Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is TOP | LEFT.
        g.drawRegion(frames[phase][side][anim][0][frame * frameCount >> 9], 0, 0, width, height, facing == 1 ? 2 : 0, x, y, 20);
    }

    /**
     * Leaves all three lists so that nothing keeps updating or counting this fish.
     */
    public final void despawn() {
        group.removeElement(this);
        GameScreen.eaters.removeElement(this);
        GameScreen.starved.removeElement(this);
    }
}
