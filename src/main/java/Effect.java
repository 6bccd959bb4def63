/*
 * Implements a moving object whose behavior depends on the kind passed to its constructor, which
 * sets its size, speed, margins, chase tables and the extraState threshold that drift uses. On
 * each tick, handleMovement steers kinds 2 and 11 toward the nearest target. drift runs the timed
 * actions of kinds 3, 5 and 7 through extraCounter. render picks a frame from the turn, pause or
 * animation timers. isValidTarget and onAttack decide what happens on contact, and for kind 2 the
 * hitCooldown field ties onAttack, handleMovement and isValidTarget together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect extends Vehicle2 {
    /**
     * Frame counts per animation row, indexed by the anim value render picks: 0 for the regular
     * loop, 1 while turnTimer is nonzero, 2 while pauseTimer is nonzero.
     */
    public static final byte[] frameCounts = {3, 3, 2};
    /**
     * Shared images indexed as [kind][anim][0][frame]; render only ever reads third index 0.
     */
    public static Image[][][][] frames;
    public static int sideMargin;
    public static final int[] chaseForcesX = {768, 1024, 1280};
    public static final int[] chaseForcesY = {512, 768};
    private int kind;
    /**
     * Uses the same units as the delta passed to handleMovement and is only reduced while
     * positive, so it can end below zero (28 minus 10 three times gives -2); only a value above
     * zero counts.
     */
    private int hitCooldown;

    public Effect(int type) {
        this.mode = 5;
        this.speedFactor = 1024;
        int posY = -1;
        this.cooldownMax = 1536;
        // Kinds without a case keep the defaults set above (speedFactor 1024, cooldownMax 1536,
        // posY -1).
        switch (type) {
            case 2:
                this.width = 34;
                this.height = 23;
                this.entities = GameScreen.invaders;
                this.maxChaseSpeed = 7;
                super.chaseForceX = chaseForcesX;
                super.chaseForceY = chaseForcesY;
                break;

            case 3:
                this.width = 27;
                this.height = 33;
                this.extraState = 33280;
                this.speedFactor = 1536;
                this.marginX = Effect.sideMargin;
                // Spread over a third of rowHeight.
                this.marginBottom = GameScreen.rowHeight / 3;
                posY = 25;
                break;

            case 5:
                this.width = 33;
                this.height = 26;
                this.extraState = 110592;
                break;

            case 7:
                this.width = 32;
                this.height = 32;
                this.extraState = 716800;
                break;

            case 8:
                this.width = 34;
                this.height = 28;
                this.speedFactor = 2048;
                break;

            case 9:
                this.width = 33;
                this.height = 28;
                break;

            case 11:
                this.width = 24;
                this.height = 34;
                this.entities = GameScreen.starved;
                this.maxChaseSpeed = 3;
                super.chaseForceX = Actor.chaseForcesX;
                super.chaseForceY = Actor.chaseForcesY;
                break;
        }

        this.setPosition(-1, posY);
        this.setFrameLength(3);
        this.kind = type;
    }

    /**
     * Returns true only when targetNearest ran this tick: kind 2 needs invaderActive, kind 11 a
     * non-empty starved list, and every other kind returns false.
     */
    public final boolean handleMovement(int delta, int step, boolean invaderActive) {
        boolean result = false;
        switch (this.kind) {
            default:
                break;

            case 2:
                // The cooldown runs down even when no invader is active, so it expires on time.
                if (this.hitCooldown > 0) {
                    this.hitCooldown -= delta;
                }
                if (!invaderActive) {
                    break;
                }
                this.targetNearest(step);
                result = true;
                break;

            case 11:
                if (GameScreen.starved.size() == 0) {
                    break;
                }
                this.targetNearest(step);
                result = true;
                break;
        }
        return result;
    }

    public final void drift(int elapsed) {
        switch (this.kind) {
            default:
                break;

            case 5:
                // Kind 5 spawns a drop at (x+2, y+4) each time the accumulated time reaches
                // extraState (110592); the counter restarts at 0, so any overshoot is discarded.
                this.extraCounter += elapsed;
                if (this.extraCounter >= this.extraState) {
                    this.extraCounter = 0;
                    GameScreen.spawnDrop(this.x + 2, this.y + 4, 1, false, false);
                }
                break;

            case 3:
                this.extraCounter += elapsed;
                if (this.extraCounter >= this.extraState) {
                    boolean found = false;
                    // Only whether some tank fish is dormant matters, so the scan stops at the
                    // first dormant one found from the end of the list.
                    for (int j = GameScreen.tankFish.size() - 1; j >= 0; j--) {
                        Actor actor;
                        if (!(actor = (Actor) GameScreen.tankFish.elementAt(j)).isDormant()) {
                            continue;
                        }
                        found = true;
                        break;
                    }

                    if (found) {
                        // The food lands just past the right edge when velX is zero or positive,
                        // otherwise 11 pixels left of x; with x 100 and width 27 that is 128 or
                        // 89.
                        GameScreen.addFood(this.x + (this.velX >= 0 ? this.width + 1 : -11), this.y + 16, 1, true);
                        this.extraCounter = 0;
                    } else {
                        // no dormant enemy available: retry on the next tick
                        this.extraCounter -= elapsed;
                    }
                }
                break;

            case 7:
                this.extraCounter += elapsed;
                if (!GameScreen.paused) {
                    // Kind 7 works in two phases on the global paused flag: at 665600 (extraState
                    // minus 51200) it sets paused and spawns drop type 6 above its center, then at
                    // 716800 it clears paused and restarts the count.
                    if (this.extraCounter >= this.extraState - 51200) {
                        GameScreen.paused = true;
                        GameScreen.spawnDrop(this.centerX(), this.y - 2, 6, false, false);
                    }
                } else if (this.extraCounter >= this.extraState) {
                    GameScreen.paused = false;
                    this.extraCounter = 0;
                }
                break;
        }
    }

    public final void render(Graphics graphics) {
        // Facing is 0 when steering left, or when idle and the last velX was left; the unlocked
        // flag mirrors it.
        int facing = this.velX < 0 || this.velX == 0 && this.lastVelX < 0 ? 0 : 1;
        if (GameScreen.unlocked[1]) {
            facing = 1 - facing;
        }
        int anim;
        int frame;
        if (this.turnTimer != 0) {
            // Dividing by 21 maps the timers onto a 512-step scale, with a negative turnTimer
            // first shifted up by 10240; turnTimer 5120 gives 243, and with 3 turn frames 243*3>>9
            // selects image 1.
            int slide = this.turnTimer + (this.turnTimer < 0 ? 10240 : 0);
            frame = slide / 21;
            if (GameScreen.unlocked[1]) {
                frame = 511 - frame;
            }
            anim = 1;
            facing = 0;
        } else if (this.pauseTimer != 0) {
            int recover = 10240 - this.pauseTimer;
            frame = recover / 21;
            anim = 2;
        } else {
            // animPhase is scaled by 512/frameLength into the same 512-step scale that the final
            // lookup shifts down by 9 bits.
            frame = (animPhase << 9) / frameLength;
            anim = 0;
        }
        int frameCount = frameCounts[anim];
        // For the regular loop with n frames the index range widens to 2n-2, so 3 frames give
        // indices 0 to 3 through frame*4>>9.
        if (anim == 0 && frameCount > 1) {
            frameCount += frameCount - 2;
        }
        // Transform 2 is Sprite.TRANS_MIRROR, applied when facing is 1; anchor 20 is TOP|LEFT, so
        // (x, y) is the top-left corner.
        graphics.drawRegion(frames[kind][anim][0][frame * frameCount >> 9], 0, 0, this.width, this.height, facing == 1 ? 2 : 0, this.x, this.y, 20);
    }

    public final void despawn() {
    }

    public final boolean isDormant() {
        return this.kind == 11;
    }

    public final boolean isValidTarget(Actor2 actor2) {
        boolean valid = true;
        switch (this.kind) {
            default:
                break;

            case 2:
                if (this.hitCooldown > 0) {
                    return false;
                }
                Monster monster;
                // The cast requires every candidate offered to kind 2 to be a Monster; enraged
                // monsters of type 2 are refused.
                if ((monster = (Monster) actor2).type == 2 && monster.enraged) {
                    valid = false;
                }
                break;
        }
        return valid;
    }

    public final void onAttack(Actor2 actor2) {
        switch (this.kind) {
            default:
                break;

            case 2:
                Monster monster;
                (monster = (Monster) actor2).takeDamage(1);
                // Blocks new targets and hits until hitCooldown counts down to zero in handleMovement.
                this.hitCooldown = 28;
                break;

            case 11:
                // Kind 11 activates whatever actor it reaches; other kinds do nothing on contact.
                actor2.activate();
                break;
        }
    }
}
