/*
 * Static drawing and formatting helpers for the game's screens: tiled and cropped image drawing,
 * clip restoration, animation frame lists, progress bars and localized currency text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    public static void drawRepeatedImage(
            Graphics g, Image img, int x, int y, int width, int xOffset, boolean clip) {
        // The clip stays set after the call; resetClip restores it.
        if (clip) g.setClip(x, y, width, img.getHeight());
        int imgWidth = img.getWidth();
        int drawX = x + xOffset;
        do {
            // TOP|RIGHT makes drawX the right edge of each copy. With x 0, width 20, image width 8
            // and offset 0, copies end at 0, 8, 16 and 24, and the loop stops once the previous
            // edge passes x + width.
            g.drawImage(img, drawX, y, Graphics.TOP | Graphics.RIGHT);
        } while ((drawX += imgWidth) - imgWidth <= x + width);
    }

    public static void resetClip(Graphics g) {
        // Negating the translation puts the clip at the screen's top-left corner in translated
        // coordinates.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static Image loadImage(int resId) {
        Image image = ResourceLoader.loadImage(resId);
        ResourceLoader.releaseResource(1, resId & 0xFFFF);
        return image;
    }

    public static void drawClippedImage(Graphics g, Image img, int x, int y, int width, int height, int imgX, int imgY) {
        g.setClip(x, y, width, height);
        g.drawImage(img, x - imgX, y - imgY, 0);
        resetClip(g);
    }

    // With reverse set, the frames play forward and then back without repeating the end frames.
    public static Image[] buildFrameSequence(Image[] frames, int startIndex, int frameCount, boolean reverse) {
        // frameCount 3 with reverse gives length 4 and the order 0, 1, 2, 1, which loops cleanly;
        // a single frame stays length 1.
        int seqLength = (reverse && frameCount > 1) ? 2 * (frameCount - 1) : frameCount;
        Image[] sequence = new Image[seqLength];
        for (int i = 0; i < seqLength; i++) {
            int frame = i < frameCount ? i : seqLength - i;
            sequence[i] = frames[startIndex + frame];
        }
        return sequence;
    }

    public static int log2(int n) {
        int i;
        // Counts shifts until n reaches zero, giving floor(log2): 10 gives 3, while 0 and 1 give
        // 0; the unsigned shift makes any negative value give 31.
        for (i = 0; (n >>>= 1) != 0; i++);
        return i;
    }

    public static String formatCurrency(int amount) {
        String symbol = GameCanvas.getProperty("LOCALIZE_CURRENCY_SYMBOL");
        if (symbol == null) symbol = "$";
        // Right placement needs the property to equal true exactly; by default 250 becomes $250.
        boolean rightAligned = "true".equals(GameCanvas.getProperty("LOCALIZE_CURRENCY_SYMBOL_RIGHT"));
        String amountStr = Integer.toString(amount);
        return rightAligned ? amountStr + symbol : symbol + amountStr;
    }

    public static void drawProgressBar(
            Graphics g,
            int centerX, int y,
            int width, int height,
            int current, int max,
            int startColor, int endColor, int borderColor,
            int padding) {
        int x = centerX - width / 2;
        g.setColor(borderColor);
        // drawRect spans width pixels when given width - 1.
        g.drawRect(x, y, width - 1, height - 1);
        // With max at most 0 only the border is drawn, avoiding a divide by zero.
        if (max > 0) {
            int innerWidth = width - 2 - 2 * padding;
            int barX = x + 1 + padding;
            int barY = y + 1 + padding;
            // For example, width 50 and padding 1 give an inner width of 46, and current 3 of max
            // 4 fills 34; overfull values are capped.
            int fillWidth = current * innerWidth / max;
            if (fillWidth > innerWidth) {
                fillWidth = innerWidth;
            }
            UiUtil.drawGradientBars(g, true, barX, barY, fillWidth, height - 2 - 2 * padding, startColor, endColor, 0, 1, 0, 0);
        }
    }
}
