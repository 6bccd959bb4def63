/*
 * A monster that rises out of the board, fights, then sinks away when killed. The constructor
 * places it beside a random emerge point, and update slides it out during the middle segment of
 * the emerge cursor while render clips it to the emerged part. After that it either targets others
 * or, as an enraged type 2, wanders. fire and takeDamage lower its health, and at zero despawn
 * starts a sinking sequence that update plays out. Positions and speeds are fixed point with 9
 * fraction bits, and timers count down by a per-tick rate.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends Actor2
{
    public static Image[] images;
    /**
     * Indexed by the monster type passed to the constructor, like widths and heights.
     */
    public static final short[] offsets = new short[] { 133, 140, 147, 163 };
    private static final byte[] widths = new byte[] { 46, 56, 66, 62 };
    private static final byte[] heights = new byte[] { 63, 63, 69, 68 };
    public static Image[][][][][] frames;
    /**
     * Emerge segment lengths: rising for 200, holding for 800, then sinking for 200.
     */
    private static final int[] sizes = new int[] { 200, 800, 200 };
    private static int[] levels;
    public SegmentCursor animation, deathAnimation;
    public int dir, moveState, moveTimer;
    public int speedX, speedY, maxSpeed, lastSpeedX;
    public int screenX, screenY, cooldown3, turnSpeed, hitCooldown;
    public int type, health, maxHealth;
    public boolean enraged, hasFlipped;
    public int flashTimer, phaseTimer;

    public Monster(int index, boolean shoot)
    {
        // Fifty steps of 40 give a 2000-long death sequence, which matches the /2000 used to sink
        // and clip the body.
        levels = new int[50];
        for(int i = 0; i < 50; i++)
            levels[i] = 40;
        mode = 4;
        width = widths[index];
        height = heights[index];
        screenX = UiUtil.randomBelow(GameScreen.rowWidth - 35);
        screenY = UiUtil.randomBelow(GameScreen.rowHeight - 73);
        // Monsters in the left half face right (dir 1) and the rest face left.
        dir = screenX < (GameScreen.rowWidth - 35) / 2 ? 1 : -1;
        speedX = dir << 9;
        // For dir 1 the body starts a full width left of the emerge centre screenX+17. For dir -1
        // it starts at that centre. Sliding by one width in segment 1 then brings it fully out on
        // the facing side.
        setPosition(screenX + 17 - (dir + 1) * (width / 2), screenY + 36 - height / 2);
        type = index;
        if(dir == 1)
        {
            speedX = 1536;
            lastSpeedX = 512;
        } else
        {
            speedX = -1536;
            lastSpeedX = -512;
        }
        moveState = UiUtil.randomBelow(10);
        moveTimer = 10240;
        animation = new SegmentCursor(null, sizes, false);
        animation.start(1);
        cooldown3 = 0xc800;
        // Type 3 gets its own empty Vector in the switch below. It is the only type that sets
        // maxHealth, which is used for its health bar.
        entities = GameScreen.eaters;
        switch(type)
        {
        case 0:
            if(shoot)
            {
                maxSpeed = 1024;
                health = 50;
            } else
            {
                maxSpeed = 819;
                health = 60;
            }
            break;

        case 1:
            maxSpeed = 614;
            health = 130;
            break;

        case 2:
            maxSpeed = 256;
            health = 260;
            phaseTimer = 0x19000;
            break;

        case 3:
            maxSpeed = 1024;
            health = 5000;
            entities = new Vector();
            maxHealth = health;
            break;
        }
    }

    public final void fire(int dirx, int diry)
    {
        int mul;
        // Hits only count once the monster is sinking back or has fully emerged.
        if(animation == null || animation.segmentIndex == 2)
        {
            if(hitCooldown <= 0)
            {
                mul = -1;
                // an enraged type 2 monster heals from hits instead of taking damage
                if(type == 2 && enraged)
                {
                    mul = 1;
                    GameScreen.showPrompt(173);
                }
                // With rocketCount 0 a hit changes health by 6, and with 2 rockets by 12.
                health += (2 + GameScreen.rocketCount) * 3 * mul;
                cooldown3 = 7680;
                // 0x1400 is 5120, about ten ticks at a rate of 512, during which further hits are
                // ignored.
                hitCooldown = 0x1400;
                // The 23x23 particle is centred a quarter size from the middle toward the hit
                // direction, hence the -11.
                GameScreen.queueParticle((short)(x + width / 2 + dirx * (width / 4) - 11), (short)((y + height / 2) + diry * (height / 4) - 11), (short)23, (short)23, (short)3, (short)19);
                if(mul == -1 && type == 2)
				{
                    // hasFlipped limits this forced enrage to the first time health drops below
                    // 100.
                    if(health < 100 && !hasFlipped)
                    {
                        enraged = true;
                        hasFlipped = true;
                        flashTimer = 0x1400;
                        phaseTimer = UiUtil.randomBelow(100) << 9;
                    }
				}
                mul = 1894;
                if(type == 2)
                    mul += 512;
                if(dirx != 0)
                    speedX = -1 * dirx * mul * maxSpeed >> 9;
                if(diry != 0)
                    speedY = -1 * diry * mul * maxSpeed >> 9;
                if(health <= 0)
                    despawn();
            }
        }
    }

    public final void takeDamage(int dmg)
    {
        health -= dmg;
        if(health <= 0)
            despawn();
    }

    public final void update(int dt)
    {
        // At 35 ticks per second a dt near 28.6 ms gives about 512, so one tick of time equals 1.0
        // in fixed point.
        int rate = 512 * dt * 35 / 1000;
        if(deathAnimation != null)
        {
            // Over the 2000-long death sequence this moves the body down by its own height.
            fixedY += (dt * height << 9) / 2000;
            y = fixedY >> 9;
            int lastSegment = deathAnimation.segmentIndex;
            deathAnimation.advance(dt);
            if(deathAnimation.position < 1700)
            {
                int segment = deathAnimation.segmentIndex;
                // One particle is emitted at the current sink line for each death step crossed
                // this update, until position reaches 1700.
                if(segment != lastSegment)
                    for(int l = 0; l < segment - lastSegment; l++)
                    {
                        int u = y + height - deathAnimation.position * height / 2000;
                        GameScreen.queueParticle((short)(x + UiUtil.randomBelow(width - 13)),
								(short)((u - 13) + (UiUtil.randomBelow(11) - 5)), (short)13, (short)13, (short)3, (short)21);
                    }
            }
            if(deathAnimation.remaining == 0)
                GameScreen.sinkingInvaders.removeElement(this);
            return;
        }
        int moveX = 0;
        if(animation != null)
        {
            animation.advance(dt);
            if(animation.segmentIndex == 1)
                moveX = (dir * dt * width << 9) / animation.segmentLength;
            if(animation.remaining == 0)
                animation = null;
        }
        // Only an enraged type 2 wanders on its own. Otherwise it waits out cooldown3 and then
        // uses targetNearest.
        boolean canMove = type == 2 && enraged;
        if(!canMove)
        {
            if(cooldown3 > 0)
                cooldown3 -= rate;
            else
            if(animation == null)
                targetNearest(rate);
        } else
        {
            // moveState can start anywhere from 0 to 9, and values 4 and up leave the speeds
            // unchanged.
            if(moveState == 0)
                speedX = -768;
            else
            if(moveState == 1)
                speedX = 768;
            else
            if(moveState == 2)
                speedY = -768;
            else
            if(moveState == 3)
                speedY = 768;
            canMove = false;
            // The wander timer pauses while a flash plays.
            if(flashTimer == 0)
                canMove = true;
            if(canMove)
            {
                moveTimer += rate;
                if(moveTimer > 10240)
                {
                    moveTimer = 0;
                    // Every 10240 of elapsed rate there is a 1-in-10 chance of a new direction
                    // from 0 to 3.
                    if(UiUtil.randomBelow(10) == 0)
                        moveState = UiUtil.randomBelow(4);
                }
            }
        }
        if(type == 2)
        {
            phaseTimer += rate;
            // 0x32000 is 204800. Resetting to 0..99<<9 varies the next phase length, and the
            // initial 0x19000 makes the first switch come halfway through.
            if(phaseTimer >= 0x32000)
            {
                enraged = !enraged;
                if(enraged)
                    hasFlipped = true;
                flashTimer = 0x1400;
                phaseTimer = UiUtil.randomBelow(100) << 9;
                maxSpeed = !enraged ? 256 : 1024;
            }
        }
        if(animation != null)
        {
            fixedX += moveX;
        } else
        {
            // Steps are divided by this value, so both maxSpeed and cellScale shrink the distance
            // moved per speed unit.
            int mul = (maxSpeed * GameScreen.cellScale >> 9) * 1000 / (dt * 35);
            fixedX += (speedX << 9) / mul;
            fixedY += (speedY << 9) / mul;
            // Keeps the body inside the row width and between boardTop and the row height.
            if((fixedX >> 9) + 1 > GameScreen.rowWidth - width)
                fixedX = GameScreen.rowWidth - width << 9;
            if(fixedX < 0)
                fixedX = 0;
            if((fixedY >> 9) + 1 > GameScreen.rowHeight - height)
                fixedY = GameScreen.rowHeight - height << 9;
            if(fixedY >> 9 < GameScreen.boardTop)
                fixedY = GameScreen.boardTop << 9;
        }
        if(hitCooldown > 0)
            hitCooldown -= rate;
        syncPosition();
        // A reversal of horizontal direction starts a turn timer of 5120. It is positive when
        // turning to the left and negative when turning to the right, and it decays to 0 below.
        if(lastSpeedX > 0 && speedX < 0)
            turnSpeed = 0x1400;
        else
        if(lastSpeedX < 0 && speedX > 0)
            turnSpeed = -5120;
        if(turnSpeed > 0)
        {
            turnSpeed -= rate;
            if(turnSpeed < 0)
                turnSpeed = 0;
        } else
        if(turnSpeed < 0)
        {
            turnSpeed += rate;
            if(turnSpeed > 0)
                turnSpeed = 0;
        }
        if(flashTimer > 0)
        {
            flashTimer -= rate;
            if(flashTimer < 0)
                flashTimer = 0;
            // When a flash ends, the walk cycle restarts from its first frame.
            if(flashTimer == 0)
                animPhase = 0;
        } else
        if(turnSpeed == 0)
        {
            animPhase += rate;
            if(animPhase >= 10240)
                animPhase = 0;
        }
        // lastSpeedX only takes non-zero values, so it keeps the last horizontal direction for
        // detecting the next reversal.
        if(lastSpeedX != speedX && speedX != 0 && lastSpeedX != 0)
            lastSpeedX = speedX;
    }

    public final void render(Graphics g)
    {
        boolean clip = false;
        if(animation != null)
        {
            clip = true;
            int row = -1;
            // the emerging image rises, holds, then sinks back
            switch(animation.segmentIndex)
            {
            case 0:
                // During rising the row grows from 0 to 3, picking the emerge image that matches
                // progress.
                row = animation.segmentOffset * 4 / animation.segmentLength;
                break;

            case 1:
                row = 3;
                break;

            case 2:
                row = 3 - animation.segmentOffset * 4 / animation.segmentLength;
                break;
            }
            g.drawImage(images[row], screenX, screenY, 20);
            int centerX = screenX + 17;
            // For dir 1 the clip starts at the emerge centre with the emerged width. For dir -1 it
            // ends at that centre, so only the part already out is drawn.
            int centerX2 = (centerX + x + dir * (centerX - x)) / 2;
            int width2 = width / 2 + dir * (x - centerX + width / 2);
            g.setClip(centerX2, y, width2, height);
        } else
        if(deathAnimation != null)
        {
            clip = true;
            // The visible height shrinks to zero as the death position goes from 0 to 2000.
            g.setClip(x, y, width, height - deathAnimation.position * height / 2000);
        }
        int anim = 0;
        int turnFrame = 0;
        int spriteFrame = 0;
        int frameScale = 0;
        int mirror = speedX < 0 ? 0 : 1;
        // unlocked[1] swaps the facing of every sprite.
        if(GameScreen.unlocked[1])
            mirror = 1 - mirror;
        if(type == 2 && flashTimer > 0)
        {
            anim = 0;
            // A calm flash plays its frames backward and an enraged flash plays them forward.
            turnFrame = !enraged ? flashTimer : 0x1400 - flashTimer;
            turnFrame /= 11;
            spriteFrame = 2;
            frameScale = 2;
        } else
        {
            if(type == 2 && enraged)
                spriteFrame = 1;
            if(turnSpeed != 0)
            {
                anim = 1;
                mirror = 0;
                turnFrame = turnSpeed + (turnSpeed < 0 ? 0x1400 : 0);
                turnFrame /= 11;
                if(GameScreen.unlocked[1])
                    turnFrame = 511 - turnFrame;
                frameScale = 3;
            } else
            {
                turnFrame = animPhase / 51;
                frameScale = 6;
            }
        }
        // The frame index is turnFrame*frameScale >> 9. It is 0..2 for walking (200*6) and turning
        // (465*3), and 0..1 for the flash (465*2).
        g.drawRegion(frames[type][spriteFrame][anim][0][turnFrame * frameScale >> 9], 0, 0, width, height, mirror != 1 ? 0 : 2, x, y, 20);
        if(clip)
            GraphicsUtil.resetClip(g);
        if(deathAnimation == null)
        {
            // The monster at activeInvaderIndex gets a centred marker, anchor 3 being horizontal
            // and vertical centre.
            if(this == GameScreen.invaders.elementAt(GameScreen.activeInvaderIndex))
                g.drawImage(ResourceLoader.loadImage(17), centerX(), centerY(), 3);
        }
        if(animation == null && type == 3)
        {
            int y2 = y + height + height / 12;
            // Only type 3 shows a health bar, and only once it has emerged.
            GraphicsUtil.drawProgressBar(g, x + width / 2, y2, 31, 5, health, maxHealth, 0xA00000, 0xff0000, 0, 0);
        }
    }

    public final void despawn()
    {
        // The invader leaves the live list first, then a drop spawns at its centre outside the
        // tutorial.
        GameScreen.invaders.removeElement(this);
        GameScreen.onInvaderRemoved(this);
        if(!GameScreen.inTutorial)
            GameScreen.spawnDrop(x + (width - 15) / 2, y + height / 2, 2, false, true);
        animation = null;
        // After despawn the monster stays in sinkingInvaders until the death sequence ends, and
        // update then removes it.
        deathAnimation = new SegmentCursor(null, levels, false);
        deathAnimation.start(1);
        GameScreen.sinkingInvaders.addElement(this);
    }

    public final boolean isValidTarget(Actor2 actor)
    {
        // Every non-Actor is a valid target. An Actor is excluded only while a protectorPet exists
        // and its phase is below 2.
        return !(actor instanceof Actor) || !(GameScreen.protectorPet != null && ((Actor) (actor)).phase < 2);
    }

    public final void onAttack(Actor2 actor)
    {
        actor.despawn();
        GameScreen.checkCampaignDone();
        // 12800 is about 25 ticks at a rate of 512 before the monster picks a target again.
        cooldown3 = 12800;
        // The 13x11 particle is centred on the victim by subtracting half its size.
        GameScreen.queueParticle((short)((actor.x + actor.width / 2) - 6), (short)((actor.y + actor.height / 2) - 5), (short)13, (short)11, (short)3, (short)20);
    }

    public final void onHit(Actor2 actor)
    {
        int centerX = centerX();
        int centerY = centerY();
        int centerX2 = actor.centerX();
        int centerY2 = actor.centerY();
        // Steers the monster toward the other actor on each axis. When centres are equal on an
        // axis, that axis keeps its speed.
        if(centerX > centerX2)
            speedX = -921;
        else
        if(centerX < centerX2)
            speedX = 921;
        if(centerY > centerY2)
            speedY = -921;
        else
        if(centerY < centerY2)
            speedY = 921;
    }
}
