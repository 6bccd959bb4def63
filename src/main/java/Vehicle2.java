/**
 * Provides shared per-frame movement for flying actors whose subclasses supply handleMovement,
 * drift and the chase force tables. update first lets handleMovement claim the frame; otherwise
 * one of ten behaviours nudges velX and velY every 20480 step units. It then applies drift, stun
 * lift, sinking, bounds and wall slowdown, and tracks direction reversals for the walk animation.
 * Last, it turns velocity into fixedX and fixedY through a divisor built from speedFactor,
 * GameScreen.cellScale and delta. onHit accelerates toward a target in graded steps. Values are
 * fixed point with 9 fraction bits, so 512 is one pixel.
 */
public abstract class Vehicle2 extends Actor2 {
    /**
     * Pixel gaps that onHit tries from largest to smallest; entry i pairs with chaseForceX[i] or
     * chaseForceY[i].
     */
    public static final byte[] CHASE_STEPS_X = new byte[]{0, 1, 3};
    public static final byte[] CHASE_STEPS_Y = new byte[]{0, 2};

    // horizontal velocity
    public int velX;

    // vertical velocity
    public int velY = ((UiUtil.randomBelow(3) + 5) << 9);

    // speed scale used to derive the per-frame divisor
    public int speedFactor;

    // last non-zero horizontal velocity
    public int lastVelX;

    // turn direction (1 or -1)
    public int turnDir;

    // current behaviour
    public int behavior;

    // behaviour timer
    public int behaviorTimer;

    // timers
    public int turnTimer;
    /**
     * Counted down only while turnTimer is zero, and while it is positive the walk animation holds
     * still.
     */
    public int pauseTimer;

    public int extraState;
    public int extraCounter;

    // bounds / config
    public int maxChaseSpeed;
    /**
     * Insets from each side and from the row bottom that update clamps the actor within.
     */
    public int marginX;
    public int marginBottom;
    /**
     * Length of one animation cycle in fixed point, set by setFrameLength; animPhase wraps to 0 on
     * reaching it.
     */
    public int frameLength;

    // forces
    public int[] chaseForceX;
    /**
     * onHit reads chaseForceX up to index 2 and chaseForceY up to index 1, so they need at least
     * three and two entries.
     */
    public int[] chaseForceY;

    /**
     * While positive it replaces velY with an upward lift, stops the behaviours from setting velY
     * and counts down by step.
     */
    public int stunTimer;


    /**
     * Starts at 51 (a tenth of a pixel) in a random direction; lastVelX has the opposite sign, so
     * an update that keeps this sign starts a turn pause, and turnDir zig-zags back the other way.
     */
    public Vehicle2() {
        int sign = ((UiUtil.randomBelow(2) * 2) - 1);
        this.velX = (sign * 51);
        this.lastVelX = -this.velX;
        this.turnDir = -sign;
        this.behavior = UiUtil.randomBelow(10);
    }

    public final void update(int delta) {
        // Larger speedFactor or cellScale slows the actor, and a larger delta moves it further per
        // call.
        int frameDiv = (((this.speedFactor * GameScreen.cellScale) >> 9) * 1000) / (delta * 35);
        int step = (512 * delta * 35) / 1000;

        boolean invaderActive = GameScreen.activeInvaderIndex != -1;

        // subclasses may take over movement for this frame
        if (!this.handleMovement(delta, step, invaderActive)) {
            // Behaviour 0 sinks at half a pixel and slows velX by 256 only while its size exceeds
            // 256; 1 and 2 rise and push velX toward 512 and -512; 3 and 4 push velX to -512 and
            // 512 and velY toward 1536; 5 to 9 zig-zag.
            switch (this.behavior) {
                case 0:
                    if (this.stunTimer == 0) {
                        this.velY = 256;
                    }
                    if (this.cooldown >= 20480) {
                        this.cooldown = 0;
                        if (this.velX > 0) {
                            if (this.velX > 256) {
                                this.velX -= 256;
                            }
                        } else if (this.velX < 0 && this.velX < -256) {
                            this.velX += 256;
                        }
                    }
                    break;

                case 1:
                    if (this.stunTimer == 0) {
                        this.velY = -256;
                    }
                    if (this.cooldown >= 20480) {
                        this.cooldown = 0;
                        // Steps of 512 toward 512 make a velX off that grid swing around it; for
                        // example 51 becomes 563 and then 51 again.
                        if (this.velX > 512) {
                            this.velX -= 512;
                        } else if (this.velX < 512) {
                            this.velX += 512;
                        }
                    }
                    break;

                case 2:
                    if (this.stunTimer == 0) {
                        this.velY = -256;
                    }
                    if (this.cooldown >= 20480) {
                        this.cooldown = 0;
                        if (this.velX > -512) {
                            this.velX -= 512;
                        } else if (this.velX < -512) {
                            this.velX += 512;
                        }
                    }
                    break;

                case 3:
                    if (this.cooldown >= 20480) {
                        this.cooldown = 0;
                        if (this.velX > -512) { this.velX -= 512; }
                        else if (this.velX < -512) { this.velX += 512; }

                        if (this.velY > 1536) { this.velY -= 512; }
                        else if (this.velY < 1536) { this.velY += 512; }
                    }
                    // Once past mid-row the dive ends and behaviour 0 takes over.
                    if (this.y > GameScreen.rowHeight / 2) {
                        this.behavior = 0;
                    }
                    break;

                case 4:
                    if (this.cooldown >= 20480) {
                        this.cooldown = 0;
                        if (this.velX > 512) { this.velX -= 512; }
                        else if (this.velX < 512) { this.velX += 512; }

                        if (this.velY > 1536) { this.velY -= 512; }
                        else if (this.velY < 1536) { this.velY += 512; }
                    }
                    if (this.y > GameScreen.rowHeight / 2) {
                        this.behavior = 0;
                    }
                    break;

                default:
                    // zig-zag across the level
                    if (this.stunTimer == 0) {
                        // Rises slowly (-51) within 16 pixels of boardTop, otherwise at -256.
                        this.velY = this.y < GameScreen.boardTop + 16 ? -51 : -256;
                    }
                    if (this.cooldown >= 20480) {
                        this.cooldown = 0;
                        // Accelerates toward turnDir, twice as hard while still moving the other
                        // way; crossing the row centre flips turnDir and takes back 1024 at once.
                        if (this.turnDir == 1) {
                            this.velX += this.velX >= 0 ? 512 : 1024;
                            if (this.x > GameScreen.rowWidth / 2) {
                                this.turnDir = -1;
                                this.velX -= 1024;
                            }
                        } else if (this.turnDir == -1) {
                            this.velX -= this.velX <= 0 ? 512 : 1024;
                            if (this.x + this.width < GameScreen.rowWidth / 2) {
                                this.turnDir = 1;
                                this.velX += 1024;
                            }
                        }
                    }
                    break;
            }
        }

        this.cooldown += step;
        this.behaviorTimer += step;

        // Random behaviour switch
        if (this.behaviorTimer > 10240) {
            this.behaviorTimer = 0;
            if (UiUtil.randomBelow(10) == 0) {
                this.behavior = UiUtil.randomBelow(9) + 1;
            }
        }

        if (this.stepCount == 0 && !invaderActive) {
            this.drift(step);
        }

        // Stun logic
        if (this.stunTimer > 0) {
            // The lift is upward and quadratic in the remaining stun; stunTimer 5120 gives
            // -20*(5120*10)/2500 = -409.
            this.velY = -20 * (this.stunTimer * (this.stunTimer >> 9)) / 2500;
            this.stunTimer -= step;
            if (this.stunTimer < 0) this.stunTimer = 0;
        }

        // Only a non-negative velX below 2048 adds a sink of (4 - velX>>9)/4 pixel per unit, so a
        // still actor sinks one pixel and faster rightward motion sinks less; a negative velX adds
        // none.
        switch (this.velX >> 9) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.fixedY += (((4 - (this.velX >> 9)) << 9) / 4 << 9) / frameDiv;
                break;
            default:
                break;
        }

        // Bounds checks
        if (((this.fixedX >> 9) + 1) > (GameScreen.rowWidth - (this.width + this.marginX))) {
            this.fixedX = (GameScreen.rowWidth - (this.width + this.marginX)) << 9;
        } else if ((this.fixedX >> 9) < this.marginX) {
            this.fixedX = this.marginX << 9;
        }

        if (((this.fixedY >> 9) + 1) > (GameScreen.rowHeight - (this.height + this.marginBottom))) {
            this.fixedY = (GameScreen.rowHeight - (this.height + this.marginBottom)) << 9;
        } else if ((this.fixedY >> 9) < GameScreen.boardTop) {
            this.fixedY = GameScreen.boardTop << 9;
        }

        // Wall slide
        if (this.fixedX >> 9 > GameScreen.rowWidth - this.width - 5 && this.velX > 51) {
            this.velX -= 51;
        } else if (this.fixedX >> 9 < 5 && this.velX < -51) {
            this.velX += 51;
        }

        // Turning pause and animation
        if (this.stepCount == 0) {
            // A sign change against lastVelX starts a 10240 turn pause, positive for a turn left
            // and negative for a turn right; both count toward zero.
            if (this.lastVelX > 0 && this.velX < 0) {
                this.turnTimer = 10240;
            } else if (this.lastVelX < 0 && this.velX > 0) {
                this.turnTimer = -10240;
            }
            if (this.turnTimer > 0) {
                this.turnTimer -= step;
                if (this.turnTimer < 0) this.turnTimer = 0;
            } else if (this.turnTimer < 0) {
                this.turnTimer += step;
                if (this.turnTimer > 0) this.turnTimer = 0;
            }
            if (this.turnTimer == 0) {
                if (this.pauseTimer > 0) {
                    this.pauseTimer -= step;
                    if (this.pauseTimer < 0) this.pauseTimer = 0;
                } else {
                    // The walk advances by step times the speed in pixels, with a floor of 2 so
                    // slow actors still animate.
                    int speed = this.velX > 0 ? this.velX : -this.velX;
                    if (speed < 1024) {
                        speed = 1024;
                    }
                    this.animPhase += (step * speed) >> 9;
                    if (this.animPhase >= this.frameLength) this.animPhase = 0;
                }
            }
            // lastVelX changes only when both values are non-zero, so a zero velX keeps the
            // previous direction and a later reversal is still detected.
            if (this.lastVelX != this.velX && this.velX != 0 && this.lastVelX != 0) {
                this.lastVelX = this.velX;
            }
        }

        this.fixedX += (this.velX << 9) / frameDiv;
        this.fixedY += (this.velY << 9) / frameDiv;
        this.syncPosition();
    }

    public abstract boolean handleMovement(int delta, int step, boolean invaderActive);
    public abstract void drift(int step);

    public final void onHit(Actor2 target) {
        boolean dormant = this.isDormant();
        // Dormant actors push 3/2 as hard and may move one pixel per unit faster.
        int factor = dormant ? 3 : 1;
        int divisor = dormant ? 2 : 1;
        int limit = (this.maxChaseSpeed + (dormant ? 1 : 0)) << 9;

        int myX = this.centerX();
        int myY = this.centerY();
        int targetX = target.centerX();
        int targetY = target.centerY();

        // The first threshold that the gap exceeds, with speed under the limit, picks the force; a
        // gap of 2 skips 3 and uses chaseForceX[1]. At the limit, smaller thresholds meet the same
        // limit, so nothing changes.
        for (int i = CHASE_STEPS_X.length - 1; i >= 0; i--) {
            int threshold = CHASE_STEPS_X[i];
            int force = this.chaseForceX[i];

            if (myX > targetX + threshold && this.velX > -limit) {
                this.velX -= ((factor * force) / divisor);
                break;
            } else if (myX < targetX - threshold && this.velX < limit) {
                this.velX += ((factor * force) / divisor);
                break;
            }
        }

        for (int i = CHASE_STEPS_Y.length - 1; i >= 0; i--) {
            int threshold = CHASE_STEPS_Y[i];
            int force = this.chaseForceY[i];

            // Upward pull is 3/5 of the downward pull and stops at 512 - limit; the method returns
            // after the first vertical change.
            if (myY > targetY + threshold && this.velY > 512 - limit) {
                this.velY -= ((factor * 3 * force) / (5 * divisor));
                return;
            } else if (myY < targetY - threshold && this.velY < limit) {
                this.velY += ((factor * force) / divisor);
                return;
            }
        }
    }

    /**
     * For frames above 1 the cycle is 2*frames - 2 steps of 5120 each; 4 frames give 6*5120 =
     * 30720, 1 frame gives 5120, and 0 gives 0, so animPhase resets on every frame.
     */
    public final void setFrameLength(int frames) {
        int frameLength = frames;
        if (frames > 1) {
            frameLength += frames - 2;
        }
        this.frameLength = (frameLength * (10 << 9));
    }
}
