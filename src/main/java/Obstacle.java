/*
 * Runs one wandering floor actor whose countdown, ticks, drives its life. It falls in from the top
 * with eased motion. It then sways by a randomly picked pattern, or by targetNearest once the
 * countdown is low. When the countdown reaches zero it leaves GameScreen.eaters for
 * GameScreen.starved, bobs for two seconds and then drops out of the shared lists. onAttack
 * consumes a kind-3 Vehicle, tops up the countdown and spawns a drop, and onHit steers sway toward
 * another actor. Positions and speeds are fixed point with 9 fraction bits, so 512 is one pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Obstacle extends Actor2 {
    public static final byte[] PARAMS = new byte[]{3, 2};
    public static Image[][][] sprites;
    public static int groundY;

    public int sway;
    public int moveSpeed;
    public int dropTimer;
    public int variant;
    public int animTimer;

    /**
     * Places the actor at a random column inside the row, starts the fall with dropTimer 23040 (45
     * units) and sets a countdown of 900 to 1099 units; moveSpeed is a divisor in update, so 1382
     * moves slower than 1280.
     */
    public Obstacle() {
        this.mode = 3;
        this.cooldownMax = (5 << 9);
        this.width = 24;
        this.height = 30;
        this.x = UiUtil.randomBelow(GameScreen.rowWidth - this.width);
        this.fixedX = this.x << 9;
        this.fixedY = this.y << 9;
        this.moveSpeed = (UiUtil.randomBelow(2) == 0 ? 1382 : 1280);
        this.ticks = (UiUtil.randomBelow(200) + 900) << 9;
        this.variant = UiUtil.randomBelow(10);
        this.dropTimer = (45 << 9);
        this.entities = GameScreen.drops;
    }

    public final void update(int delta) {
        // Scales elapsed milliseconds to fixed-point units at 35 per second; for example delta 40
        // gives 40*512*35/1000 = 716.
        int step = ((delta * (512)) * 35) / 1000;
        if (this.stepCount > 0) {
            if (this.stepCount < 2000) {
                this.stepCount += delta;
                if (this.stepCount >= 2000) {
                    // At 2000 ms the bob ends: the actor leaves both lists and stepCount is pinned
                    // at 2000, so this branch does nothing afterwards.
                    GameScreen.bottomFeeders.removeElement(this);
                    GameScreen.starved.removeElement(this);
                    this.stepCount = 2000;
                } else {
                    // While bobbing, sway decays toward zero by step/5120 of itself each call.
                    this.sway += ((-this.sway * step) / ((1 << 9) * 10));
                    // progress rises to 1000 at the midpoint and falls back, so the lift peaks at
                    // 10 pixels above groundY; at stepCount 500 it is 5 pixels.
                    int progress = this.stepCount < 1000 ? this.stepCount : 2000 - this.stepCount;
                    this.fixedY = (groundY - ((progress * 10) / 1000)) << 9;
                }
            }
        } else {
            if (GameScreen.activeInvaderIndex == -1) {
                // The countdown pauses while an invader is active.
                this.ticks -= step;
            }
            boolean atEdge = false;
            // When the timer runs out the object moves from eaters to starved and starts
            // the bob; the first three activations in world 1 stage 1 show successive prompts.
            if (this.ticks <= 0) {
                GameScreen.eaters.removeElement(this);
                GameScreen.starved.addElement(this);
                this.stepCount = 1;
                if (GameScreen.worldIndex == 1 && GameScreen.stageIndex == 1 && GameScreen.hitCount < 3 && !GameScreen.campaignDone) {
                    GameScreen.showPrompt(167 + GameScreen.hitCount);
                    GameScreen.hitCount++;
                }
                GameScreen.checkCampaignDone();
            } else if (this.ticks < 460800) {
                atEdge = this.targetNearest(step);
            }
            if (!atEdge) {
                // Patterns 0 to 2 stand still, 3 and 4 move one pixel unit left or right, 5 and 6
                // move half that, and 7 and 8 move two and a half; 9 keeps the current sway.
                switch (this.variant) {
                    case 0:
                    case 1:
                    case 2:
                        this.sway = 0;
                        break;
                    case 3:
                        this.sway = -(1 << 9);
                        break;
                    case 4:
                        this.sway = (1 << 9);
                        break;
                    case 5:
                        this.sway = -(1 << 8);
                        break;
                    case 6:
                        this.sway = (1 << 8);
                        break;
                    case 7:
                        this.sway = -((5 << 9) / 2);
                        break;
                    case 8:
                        this.sway = ((5 << 9) / 2);
                        break;
                    default:
                        break;
                }
            }
            this.cooldown += step;
            this.animTimer += step;
            // Every 5120 units, or on touching either edge, a one in ten chance repicks from 0 to
            // 8, so pattern 9 only comes from the constructor.
            if (this.animTimer > (10 << 9) || this.x <= 0 || this.x >= GameScreen.rowWidth - this.width) {
                this.animTimer = 0;
                if (UiUtil.randomBelow(10) == 0) {
                    this.variant = UiUtil.randomBelow(9);
                }
            }
            // falling in with quadratic easing
            if (this.dropTimer > 0) {
                this.dropTimer -= step;
                if (this.dropTimer < 0) {
                    this.dropTimer = 0;
                    // Overshooting zero snaps the actor to rest on the row bottom.
                    this.fixedY = (GameScreen.rowHeight - this.height) << 9;
                } else {
                    int distance = GameScreen.rowHeight - this.height;
                    // fraction goes from 0 to 512 as dropTimer runs down, and squaring it eases
                    // in; halfway (11520 left) gives fraction 256, squared 128, so the actor is a
                    // quarter of the way down.
                    int fraction = ((23040 - this.dropTimer) << 9) / 23040;
                    this.fixedY = ((fraction * fraction) >> 9) * distance;
                }
            }
        }
        if (((this.fixedX >> 9) + 1) > GameScreen.rowWidth - this.width) {
            this.fixedX = (GameScreen.rowWidth - this.width) << 9;
        } else if (this.fixedX < 0) {
            this.fixedX = 0;
        }
        if (this.stepCount == 0) {
            // The walk advances at full rate for a sway of one pixel or more and at half rate for
            // smaller sway, with zero counted as backwards; it wraps within 0 to 5119.
            if (this.sway >= (1 << 9)) {
                this.animPhase += step;
            } else if (this.sway <= -(1 << 9)) {
                this.animPhase -= step;
            } else if (this.sway > 0) {
                this.animPhase += (step / 2);
            } else {
                this.animPhase -= (step / 2);
            }
            if (this.animPhase >= (10 << 9)) {
                this.animPhase = 0;
            } else if (this.animPhase < 0) {
                this.animPhase = (10 << 9) - 1;
            }
        }
        // The divisor grows with moveSpeed and cellScale and shrinks as delta grows, so the
        // distance moved per call follows elapsed time.
        this.fixedX += (this.sway << 9) / (((this.moveSpeed * GameScreen.cellScale) >> 9) * 1000 / (delta * 35));
        this.syncPosition();
    }

    public final void render(Graphics graphics) {
        boolean isFlying = this.stepCount != 0 | GameScreen.unlocked[2];
        // Outside the bob, the sprite set switches to 1 once the countdown is 153600 (300 units)
        // or less.
        int type = isFlying ? 0 : (this.ticks <= 153600 ? 1 : 0);
        int animDir = isFlying ? 1 : 0;
        // During the bob the frame is 0 for the first second and 1 for the second; the walk maps
        // animPhase 0..5119 through (animPhase*4/20)>>9 onto frames 0 and 1.
        int animFrame = isFlying ? (this.stepCount == 0 ? 0 : ((this.stepCount - 1) * 2) / 2000) : ((this.animPhase << 2) / 20 >> 9);
        graphics.drawImage(sprites[type][animDir][animFrame], this.x, this.y, 0);
    }

    public final void despawn() {
        GameScreen.bottomFeeders.removeElement(this);
        GameScreen.eaters.removeElement(this);
    }

    public final boolean isValidTarget(Actor2 other) {
        return ((Vehicle) other).kind == 3;
    }

    public final void onAttack(Actor2 other) {
        ((Vehicle) other).despawn();
        // Feeding adds 900 units to the countdown, capped at 1300 units, and the drop is centred
        // for a 15-pixel width just above the actor.
        this.ticks += 460800;
        if (this.ticks > 665600) {
            this.ticks = 665600;
        }
        GameScreen.spawnDrop(this.x + ((this.width - 15) / 2), this.y - 13, 2, true, false);
    }

    /**
     * Sets sway toward the other actor's centre: 1792 when more than 4 pixels away and 768 when
     * closer, scaled by 665/512 when dormant; equal centres leave sway unchanged.
     */
    public final void onHit(Actor2 other) {
        int myX = this.centerX();
        int targetX = other.centerX();
        int speed = isDormant() ? 665 : 512;
        if (myX > targetX + 4) {
            this.sway = speed * -1792 >> 9;
        } else if (myX < targetX - 4) {
            this.sway = speed * 1792 >> 9;
        } else if (myX > targetX) {
            this.sway = speed * -768 >> 9;
        } else if (myX < targetX) {
            this.sway = speed * 768 >> 9;
        }
    }
}
