/*
 * Base for moving actors that keep a pixel position alongside a fixed-point one, with subclasses
 * supplying update, render and despawn. Movement code changes fixedX and fixedY, then calls
 * syncPosition so x and y follow. targetNearest scans the entities vector for the closest actor
 * that isValidTarget accepts. It calls onHit when cooldown has reached cooldownMax and onAttack
 * when hasRoomFor holds; both hooks do nothing here. activate and isDormant share ticks, and
 * activate moves the actor between GameScreen's starved and eaters lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor2 {
    public int x;

    public int y;

    public int width;

    public int height;

    // Position in fixed point with 9 fractional bits.
    public int fixedX;

    public int fixedY;

    public int animPhase;

    public int cooldownMax;

    public int mode = -1;

    /**
     * targetNearest zeroes this when it fires onHit; starting at 20480 lets the first hit fire at
     * once when cooldownMax is no more than that.
     */
    public int cooldown = 20480;

    public Vector entities;

    public int ticks;

    public int stepCount;

    /**
     * A coordinate of -1 is replaced by 10 plus a random value bounded by the row size minus the
     * actor size minus 20, keeping the actor off the edges; both position forms are set together
     * so they agree.
     */
    public final void setPosition(int px, int py) {
        if (px == -1)
            px = 10 + UiUtil.randomBelow(GameScreen.rowWidth - (width + 20));
        if (py == -1)
            py = 10 + UiUtil.randomBelow(GameScreen.rowHeight - (height + 20));
        fixedX = px << 9;
        fixedY = py << 9;
        this.x = px;
        y = py;
    }

    public final void syncPosition() {
        // Shifting drops the 9 fraction bits: fixedX 2816 gives x 5.
        x = fixedX >> 9;
        y = fixedY >> 9;
    }

    public final int centerX() {
        return x + width / 2;
    }

    public final int centerY() {
        return y + height / 2;
    }

    public abstract void update(int elapsed);

    public abstract void render(Graphics g);

    public abstract void despawn();

    /**
     * Moves the actor from starved into eaters and restarts its timer at 256000.
     */
    public final void activate() {
        stepCount = 0;
        GameScreen.eaters.addElement(this);
        GameScreen.starved.removeElement(this);
        ticks = 256000;
    }

    public boolean isDormant() {
        // activate sets ticks to 256000, which is 102400 above this threshold.
        return ticks <= 153600;
    }

    public final boolean targetNearest(int maxDistSq) {
        // Only actors whose squared center distance is below 100000000 can be chosen; the strict
        // comparison means equal distances keep the one met first, which is the highest index.
        int bestDist = 100000000;
        Actor2 best = null;
        int i = entities.size() - 1;
        while (i >= 0) {
            Actor2 other = (Actor2)entities.elementAt(i);
            int dx = other.centerX() - centerX();
            int dy = other.centerY() - centerY();
            int dist = dx * dx + dy * dy;
            if (dist < bestDist && isValidTarget(other)) {
                bestDist = dist;
                best = other;
            }
            i--;
        }
        if (best != null) {
            if (cooldown >= cooldownMax) {
                cooldown = 0;
                onHit(best);
            }
            if (hasRoomFor(best))
                onAttack(best);
        }
        return (best != null);
    }

    // Checks the other actor's center against this actor's bounds widened by a margin, clamped to the map edges.
    public boolean hasRoomFor(Actor2 other) {
        int oCX = other.centerX();
        int oCY = other.centerY();
        // The margin is width/2 minus width/3, e.g. width 9 gives 4 - 3 = 1. The test reduces to x
        // - m <= oCX < x + width + m', where m and m' are that margin capped by the space to the
        // left and right map edges; the vertical test works the same way.
        int extraX1 = (width + 0) / 3;
        int extraX2 = (width + 0) / 2 - extraX1;
        int extraX = GameScreen.rowWidth;
        int gapX = extraX - (x + width + 0);
        int extraY1 = (height + 0) / 3;
        int extraY2 = (height + 0) / 2 - extraY1;
        int extraY = GameScreen.rowHeight;
        int gapY = extraY - (y + height + 0);
        return (x - ((x < extraX2) ? x : extraX2) <= oCX && gapX - ((gapX < extraX2) ? gapX : extraX2) < extraX - oCX &&
                y - ((y < extraY2) ? y : extraY2) <= oCY && gapY - ((gapY < extraY2) ? gapY : extraY2) < extraY - oCY);
    }

    public boolean isValidTarget(Actor2 other) {
        return true;
    }

    public void onAttack(Actor2 other) {}

    public void onHit(Actor2 other) {}
}
