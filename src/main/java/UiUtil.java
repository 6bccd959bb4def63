/*
 * Static helpers for a MIDP display: a lazily seeded random source, a seconds-to-"m:ss" formatter,
 * and a routine that draws a stack of one-pixel lines blending from one RGB colour to another. The
 * drawing routine calls randomBelow for colour jitter, so both share one Random instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class UiUtil {

    /**
     * Created on the first randomBelow call and seeded from the clock.
     */
    private static Random rng = null;

    public static int randomBelow(int bound) {
        if (rng == null) {
            rng = new Random(System.currentTimeMillis());
        }
        // bound must be non-zero, or the remainder throws ArithmeticException.
        return Math.abs(rng.nextInt()) % bound;
    }

    /**
     * Minutes are not wrapped into hours, e.g. 125 gives "2:05".
     */
    public static String formatTime(int seconds) {
        String minutes = Integer.toString(seconds / 60);

        seconds %= 60;

        String secondsPart = seconds < 10
            ? "0" + Integer.toString(seconds)
            : Integer.toString(seconds);

        return minutes + ":" + secondsPart;
    }

    public static void drawGradientBars(Graphics graphics, boolean vertical, int x, int y, int length, int thickness, int startColor, int endColor, int shrinkPerStep, int spacing, int rightToLeft, int random) {
        // Shifting left drops the higher bytes and the unsigned right shift keeps one channel,
        // e.g. 0x00FF8040 gives red 0xFF.
        int startR = startColor << 8 >>> 24;
        int startG = startColor << 16 >>> 24;
        int startB = startColor << 24 >>> 24;
        int endR = endColor << 8 >>> 24;
        int endG = endColor << 16 >>> 24;
        int endB = endColor << 24 >>> 24;

        int steps = vertical ? thickness : length;
        int barLength = vertical ? length : thickness;

        if (steps <= 0) {
            return;
        }

        for (int index = 0; index < steps; index++) {
            int r = startR;
            int g = startG;
            int b = startB;

            if (steps != 1) {
                // Linear interpolation with truncating division, e.g. red from 0 to 255 over 4
                // steps gives 0, 63, 127, 255.
                r += index * (endR - startR) / (steps - 1);
                g += index * (endG - startG) / (steps - 1);
                b += index * (endB - startB) / (steps - 1);

                if (random > 0) {
                    // One offset in [-random, random] is added to all three channels, which are
                    // then clamped to 0..255.
                    int jitter = randomBelow(2 * random + 1) - random;

                    r += jitter;
                    if (r > 255) {
                        r = 255;
                    } else if (r < 0) {
                        r = 0;
                    }

                    g += jitter;
                    if (g > 255) {
                        g = 255;
                    } else if (g < 0) {
                        g = 0;
                    }

                    b += jitter;
                    if (b > 255) {
                        b = 255;
                    } else if (b < 0) {
                        b = 0;
                    }
                }
            }

            graphics.setColor((r << 16) | (g << 8) | b);

            int insetPixels = index * shrinkPerStep;
            // With rightToLeft 0, each line loses its inset at both ends, e.g. barLength 20,
            // shrink 2, index 3 gives length 8.
            int drawLength = barLength - ((1 - rightToLeft) * 2 * insetPixels);

            if (vertical) {
                graphics.fillRect(x + insetPixels, y + (spacing * index), drawLength, 1);
            } else {
                graphics.fillRect(x + (spacing * index), y + insetPixels, 1, drawLength);
            }
        }
    }
}
