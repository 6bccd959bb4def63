/*
 * Implements a retained UI element whose kind low byte picks one of seven behaviours: a padded
 * wrapper around one child, a stack of components along one axis, an image or arrow icon, static
 * or blinking text, a scrolling marquee, a title bar with hint and progress bar, or a navigable
 * grid driven by two IntChain cursors. Static factories build each kind and fill the shared
 * generic fields (content, items, phase, padding, alignment) with kind-specific meanings, so each
 * field must be read according to kind. paint, resolve and update all switch on the same type
 * byte. An optional MenuPage renderer can take over drawing and item lookup first, and an optional
 * SegmentCursor animator supplies timing and can preempt resolve.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Type byte values: 1 wrapper, 2 stacked parts, 3 icon, 4 text, 5 marquee, 6 title, 7 grid or
 * list; the variant above bit 8 refines how some of these draw and resolve.
 */
public class Widget extends Component {
    /**
     * Identity tokens placed first in the arrays returned by resolveLast; each is a bare Object,
     * so receivers can only tell them apart by reference.
     */
    public static final Object EVENT_FLIP = new Object();
    public static final Object EVENT_SELECT = new Object();
    public static final Object EVENT_CARET = new Object();

    /**
     * Type bytes referenced by name; codes 1, 2 and 3 appear as literals in the switches and
     * factories.
     */
    private static final int TYPE_TEXT = 4;
    private static final int TYPE_TITLE = 6;

    /**
     * Optional hook that can draw the whole widget (drawCustom), draw single grid cells (drawCell)
     * or answer resolve first (lookupItem); wrap installs it on the wrapped child, not on the
     * wrapper.
     */
    public MenuPage renderer;

    // Low byte: widget type, higher bits: variant
    public int kind;

    // Primary payload
    public Object content;
    // Extended payload
    public Object items;
    /**
     * Second int[] table for grid variant 1; on select, its entry at the caret is swapped with the
     * matching entry in items.
     */
    public Object altItems;
    // Integer scratch slot
    public int phase;

    /**
     * Meaning depends on kind: alignment bits for text (0x1 centre, 0x8 right, 0x2 middle, 0x20
     * bottom), the second gradient value for arrows, and a centring switch (1) for variant-2 grid
     * labels.
     */
    public int alignment;

    /**
     * Opaque font handle passed straight to TextUtil for measuring and drawing.
     */
    public Object font;

    // Image code or arrow direction
    public int iconId = -1;

    /**
     * Colour for text, marquee and title drawing; -1 until a factory sets it.
     */
    public int textColor = -1;

    /**
     * Optional timing source: it can preempt resolve, gates the wrapper, hides text on even
     * segments and positions the marquee.
     */
    public SegmentCursor animator;

    /**
     * Two 16-bit halves packed as (x << 16) | y: an inset for wrapper, stack and grid cells; for a
     * marquee the high half is the side gap and the low half the vertical text offset.
     */
    public int padding;

    /**
     * Packed like padding; shifts everything paint draws and shrinks the background by the same
     * amount on both sides.
     */
    public int offset;

    public Widget(int w, int h) {
        super(w, h);
    }

    /**
     * Draws the background first, then, under the offset translation, lets the renderer hook claim
     * the widget; only if it declines does the type byte pick a built-in painter, and unknown
     * types show just the background. The translation is undone at the end, so the caller's
     * Graphics origin is unchanged.
     */
    public final void paint(Graphics g) {
        int payload = this.kind & 0xFF;
        int variant = this.kind >>> 8;
        this.paintBackground(g);
        int ox = this.offset >>> 16;
        int oy = this.offset & 0xFFFF;
        g.translate(ox, oy);
        boolean hooked = false;
        if (this.renderer != null) {
            hooked = this.renderer.drawCustom(g, this);
        }
        if (!hooked) {
            switch (payload) {
            case 1:
                this.paintChild(g);
                break;
            case 7:
                this.paintGrid(g, variant);
                break;
            case 2:
                this.paintRow(g, variant);
                break;
            case 6:
                this.paintTitle(g);
                break;
            case 3:
                this.paintIcon(g, variant);
                break;
            case 5:
                this.paintMarquee(g);
                break;
            case 4:
                this.paintText(g);
            }
        }
        g.translate(-ox, -oy);
    }

    public final void paintBackground(Graphics g) {
        int ox = this.offset >>> 16;
        int oy = this.offset & 0xFFFF;
        g.translate(ox, oy);
        // Example: width 100 with an ox of 5 leaves a 90-wide fill starting at x 5, centred in the
        // widget.
        int w = this.width - 2 * ox;
        int h = this.height - 2 * oy;
        // Non-negative values are RGB fills; -3 and -2 select drawn styles, and any other negative
        // value draws nothing.
        if (this.background >= 0) {
            g.setColor(this.background);
            g.fillRect(0, 0, w, h);
        } else {
            switch (this.background) {
            case -3:
                // Three concentric rounded rectangles, each inset one more pixel with a smaller
                // corner (14, 12, 10), fade from black toward C2/87/28 hex; for k = 1, integer
                // division gives 61/43/14.
                int depth = 3;
                for (int k = 0; k < depth; ++k) {
                    int sr = 0 + (0xC2 - 0) * k / (depth - 1);
                    int sg = 0 + (0x87 - 0) * k / (depth - 1);
                    int sb = 0 + (0x28 - 0) * k / (depth - 1);
                    g.setColor(sr << 16 | sg << 8 | sb);
                    int insetK = k;
                    int dx = w - 2 * insetK;
                    int dy = h - 2 * insetK;
                    int corner = 2 * (7 - insetK);
                    int offset = 0;
                    g.fillRoundRect(insetK + offset, insetK + offset, dx, dy, corner, corner);
                }
                // A black outline just inside the innermost fill completes the frame.
                g.setColor(0);
                int rx = depth;
                int ry = depth;
                g.drawRoundRect(rx, ry, w - 2 * rx - 1, h - 2 * ry - 1, 2 * depth + 2, 2 * depth + 2);
                break;
            case -2:
                UiUtil.drawGradientBars(g, true, 0, 0, w, h, 0xFF, 0x40, 0, 1, 0, 0);
            }
        }
        g.translate(-ox, -oy);
    }

    /**
     * Advances the animator with x before anything else, so its step runs even when it returns
     * nothing; a non-null value it returns is passed on as preset and wins over every other
     * outcome.
     */
    public final Object resolve(int x, int y) {
        Object preset = null;
        if (this.animator != null) {
            preset = this.animator.advance(x);
        }
        return this.resolveWith(this.kind & 0xFF, this.kind >>> 8, x, y, preset);
    }

    /**
     * Precedence is preset, then a non-null renderer lookup, then the built-in handler for the
     * type; types 3 to 6 have none and return null. For type 7, y is passed on as the key code.
     */
    public Object resolveWith(int type, int variant, int x, int y, Object preset) {
        if (preset != null) {
            return preset;
        }
        Object outcome = null;
        if (this.renderer != null) {
            Object hit = this.renderer.lookupItem(this, x, y);
            if (hit != null) {
                return hit;
            }
        }
        switch (type) {
        case 1:
            outcome = this.advance(x, y);
            break;
        case 7:
            outcome = this.resolveLast(y, variant);
            break;
        case 2:
            outcome = this.dispatch(x, y);
        }
        return outcome;
    }

    /**
     * A wrapper updates its child, a stack updates each part, and a grid redistributes its two
     * cursor chains; other types do nothing.
     */
    public final void update() {
        switch (this.kind & 0xFF) {
        case 1:
            Widget child = (Widget) this.content;
            child.update();
            return;
        case 7:
            IntChain[] chains = (IntChain[]) this.content;
            IntChain cMajor = chains[0];
            IntChain cMinor = chains[1];
            cMajor.distribute(0);
            // The minor chain is distributed with 1 only when the items array is the shared
            // MenuPage.okBackCommands table.
            boolean ringRow = this.items == MenuPage.okBackCommands;
            cMinor.distribute(ringRow ? 1 : 0);
            return;
        case 2:
            Component[] parts = (Component[]) this.content;
            for (int idx = 0; idx < parts.length; ++idx) {
                Component part = parts[idx];
                part.update();
            }
            return;
        default:
        }
    }

    /**
     * The child is drawn inset by the packed padding, which wrap sets to pad on both axes,
     * matching the 2*pad it added to the wrapper size.
     */
    public final void paintChild(Graphics g) {
        int ox = this.padding >>> 16;
        int oy = this.padding & 0xFFFF;
        g.translate(ox, oy);
        Widget child = (Widget) this.content;
        child.paint(g);
        g.translate(-ox, -oy);
    }

    /**
     * Three-phase gate for a wrapper: phase 0 starts the animator (or skips to 2 without one);
     * phase 1 waits until none remains, then moves to 2 if direction is 1 and otherwise back to 0;
     * phase 2 forwards input to the child. Each call takes at most one step, and the child's
     * result is dropped, so this path always returns null.
     */
    public final Object advance(int x, int y) {
        switch (this.phase) {
        case 0:
            if (this.animator != null) {
                this.animator.start(1);
                this.phase = 1;
            } else {
                this.phase = 2;
            }
            break;
        case 1:
            if (this.animator != null && this.animator.remaining == 0) {
                if (this.animator.direction == 1) {
                    this.phase = 2;
                } else {
                    this.phase = 0;
                }
            }
            break;
        case 2:
            Widget child = (Widget) this.content;
            child.resolve(x, y);
        }
        return null;
    }

    /**
     * Builds a type-1 wrapper 2*pad larger than child on each axis. handler becomes the child's
     * renderer and, when segRadius is non-zero, the target of a one-segment animator of that
     * length (the wrapper itself when handler is null); with segRadius 0 the gate opens on the
     * first resolve. update runs last, once content is set.
     */
    public static Widget wrap(Widget child, int pad, int segRadius, MenuPage handler, int alignCode, int bg) {
        Widget wrapper;
        child.renderer = handler;
        int innerW = child.width + 2 * pad;
        int innerH = child.height + 2 * pad;
        wrapper = new Widget(innerW, innerH);
        int ctorFix = 1;
        wrapper.kind = ctorFix;
        wrapper.content = child;
        if (segRadius != 0) {
            wrapper.animator = new SegmentCursor(handler == null ? wrapper : handler, new int[] { segRadius }, false);
        }
        wrapper.background = bg;
        wrapper.phase = 0;
        wrapper.alignment = alignCode;
        wrapper.padding = (pad << 16) | pad;
        wrapper.update();
        return wrapper;
    }

    /**
     * Stacks kids top to bottom: height is the sum of their heights, and the int argument becomes
     * the width.
     */
    public static Widget row(Vector kids, int height) {
        return layout(false, kids, height);
    }

    /**
     * Places kids left to right: width is the sum of their widths, and the int argument becomes
     * the height.
     */
    public static Widget column(Vector kids, int width) {
        return layout(true, kids, width);
    }

    /**
     * Copies the Vector into an array owned by the new type-2 widget, so later changes to the
     * Vector don't reach it. With an empty Vector the loop never runs and the widget is 0 by 0,
     * because thickness is only applied inside the loop.
     */
    private static Widget layout(boolean vert, Vector arr, int thickness) {
        Component[] parts = new Component[arr.size()];
        arr.copyInto(parts);
        int totalW = 0;
        int totalH = 0;
        boolean stack = false;
        for (int i = 0; i < parts.length; ++i) {
            if (vert) {
                stack = true;
                int w = parts[i].width;
                totalW += w;
                totalH = thickness;
            } else {
                stack = false;
                int h = parts[i].height;
                totalH += h;
                totalW = thickness;
            }
        }
        Widget graph;
        graph = new Widget(totalW, totalH);
        graph.kind = 2 | (stack ? 0x100 : 0x0);
        graph.content = parts;
        return graph;
    }

    /**
     * Each part is painted at the current origin, and the origin then moves by its width (variant
     * 1) or height (variant 0). Example: parts 20 and 30 high in variant 0 are drawn at y 0 and
     * 20, and the origin is moved back by 50 afterwards.
     */
    private void paintRow(Graphics g, int variant) {
        int ox = this.padding >>> 16;
        int oy = this.padding & 0xFFFF;
        g.translate(ox, oy);
        Component[] parts = (Component[]) this.content;
        int scrollX = 0;
        int scrollY = 0;
        for (int i = 0; i < parts.length; ++i) {
            Component part = parts[i];
            part.paint(g);
            int advW = variant == 1 ? part.width : 0;
            int advH = variant == 1 ? 0 : part.height;
            scrollX += advW;
            scrollY += advH;
            g.translate(advW, advH);
        }
        g.translate(-scrollX, -scrollY);
        g.translate(-ox, -oy);
    }

    /**
     * Every part is resolved, even after one has produced a result, so all children see the input;
     * when several return non-null, the last in the array wins.
     */
    private Object dispatch(int x, int y) {
        Object outcome = null;
        Component[] parts = (Component[]) this.content;
        for (int i = 0; i < parts.length; ++i) {
            Component part = parts[i];
            Object result = part.resolve(x, y);
            if (result != null) {
                outcome = result;
            }
        }
        return outcome;
    }

    /**
     * Variant 5 sets bits 1 and 4, so paintIcon draws the Image held in content.
     */
    public static Widget ofImage(Image bmp, int w, int h) {
        Widget sprite;
        sprite = new Widget(w, h);
        sprite.kind = 0x503;
        sprite.content = bmp;
        return sprite;
    }

    /**
     * Variant 8 selects the arrow painter; packed is the direction 0 to 3, and paintArrow reads an
     * IntChain from content, which ofList supplies.
     */
    public static Widget ofIcon(int packed, int w, int h) {
        Widget sprite = new Widget(w, h);
        sprite.kind = 0x803;
        sprite.iconId = packed;
        return sprite;
    }

    /**
     * Bit 1 picks an image: bit 2 loads from a palette sheet (high half of iconId) at an index
     * (low half), bit 4 uses the Image in content, and otherwise iconId is a plain code. Without
     * bit 1, bit 8 draws an arrow.
     */
    private void paintIcon(Graphics g, int which) {
        if ((which & 0x1) != 0) {
            Image bmp = null;
            if ((which & 0x2) != 0) {
                int sheet = this.iconId >>> 16;
                int idx = this.iconId & 0xFFFF;
                bmp = ResourceLoader.loadImageWithPalette(idx, sheet);
            } else if ((which & 0x4) != 0) {
                bmp = (Image) this.content;
            } else {
                int code = this.iconId;
                bmp = ResourceLoader.loadImage(code);
            }
            int x = 0;
            int y = 0;
            // Anchor 20 (TOP|LEFT) at 0,0 is the default; an image that fits both dimensions is
            // drawn HCENTER|VCENTER (3) at the centre instead, so oversized images stay pinned
            // top-left.
            int mode = 20;
            Image drawn = bmp;
            if (bmp.getHeight() <= this.height && drawn.getWidth() <= this.width) {
                mode = 3;
                x = this.width / 2;
                y = this.height / 2;
            }
            g.drawImage(drawn, x, y, mode);
        } else if ((which & 0x8) != 0) {
            this.paintArrow(g);
        }
    }

    /**
     * Height is the font height plus pad above and below; alignment 0x3 centres both ways, using
     * the pixel width setText caches in phase.
     */
    public static Widget ofText(String txt, Object font, int color, int w, int pad) {
        int height = TextUtil.getFontHeight(font) + pad + pad;
        Widget lbl = new Widget(w, height);
        lbl.font = font;
        lbl.textColor = color;
        lbl.kind = TYPE_TEXT;
        lbl.alignment = 0x3;
        lbl.setText(txt);
        return lbl;
    }

    /**
     * The schedule alternates dwell entries at even indices (text hidden, since paintText skips
     * even segments) with period entries (text shown), and the first dwell is lengthened by
     * tailPad. repeats of Integer.MAX_VALUE gives a looping two-entry schedule; otherwise its
     * length is 2*repeats + missing. Example: repeats 2, missing 1, dwell 10, period 5, tailPad 3
     * gives 13, 5, 10, 5, 10.
     */
    public static Widget ofAnimatedText(String txt, Object font, int color, int w, int pad,
            int period, int dwell, int repeats, Widget handler, int missing, int tailPad) {
        Widget lbl = ofText(txt, font, color, w, pad);
        boolean endless = repeats == 0x7FFFFFFF;
        int[] sched = new int[endless ? 2 : 2 * repeats + missing];
        for (int i = 0; i < sched.length; ++i) {
            sched[i] = i % 2 == 0 ? dwell + (i == 0 ? tailPad : 0) : period;
        }
        lbl.animator = new SegmentCursor(handler != null ? handler : lbl, sched, endless);
        return lbl;
    }

    /**
     * Horizontal placement uses the width cached in phase, and vertical placement uses the font
     * height. Example: width 100, a 40-pixel text and alignment 0x1 give x = 30.
     */
    private void paintText(Graphics g) {
        if (this.animator != null && this.animator.segmentIndex % 2 == 0) {
            return;
        }
        String text = (String) this.content;
        int pixelWidth = this.phase;
        int textX = 0;
        int textY = 0;
        Object anchor = this.font;
        int anc = this.alignment;
        int fh = TextUtil.getFontHeight(anchor);
        if ((anc & 0x1) != 0) {
            int slack = this.width - pixelWidth;
            textX = slack / 2;
        } else if ((anc & 0x8) != 0) {
            textX = this.width - pixelWidth;
        }
        if ((anc & 0x2) != 0) {
            int vertSlack = this.height - fh;
            textY = vertSlack / 2;
        } else if ((anc & 0x20) != 0) {
            textY = this.height - fh;
        }
        int outline = -1;
        // items, when set, is an Integer passed to TextUtil as the outline value; otherwise -1 is
        // passed.
        if (this.items != null) {
            Integer iw = (Integer) this.items;
            outline = iw.intValue();
        }
        TextUtil.drawOutlinedString(anchor, g, this.textColor, text, textX, textY, 0, outline);
    }

    /**
     * Text and width are stored together because paintText aligns with the cached width rather
     * than measuring again.
     */
    public final void setText(String next) {
        String penText = next;
        int pen = TextUtil.getStringWidth(this.font, penText);
        this.phase = pen;
        this.content = penText;
    }

    /**
     * Uses a looping six-segment animator; padding is set before setMarqueeText because that
     * method reads its high half to size the scroll window.
     */
    public static Widget ofMarquee(String msg, Object font, int color, int w, int pad,
            int gap, Widget handler) {
        int height = pad + pad + TextUtil.getFontHeight(font);
        Widget mar = new Widget(w, height);
        mar.font = font;
        mar.textColor = color;
        mar.kind = TYPE_MARQUEE;
        mar.animator = new SegmentCursor(handler != null ? handler : mar, new int[6], true);
        mar.padding = (gap << 16) | pad;
        mar.setMarqueeText(msg);
        return mar;
    }

    /**
     * animX is the distance from the window's right edge to the text's left edge: segment 0 slides
     * the text in until it touches the left edge (animX = w), segment 2 scrolls on until its right
     * end reaches the right edge (animX = r), and segment 4 moves it a further w out to the left.
     * setMarqueeText gives segments 1, 3 and 5 zero length. Drawing is clipped to the window
     * between the side gaps.
     */
    private void paintMarquee(Graphics g) {
        String text = (String) this.content;
        int animX = 0;
        int elapsed = this.animator.segmentOffset;
        int segTotal = this.animator.segmentLength;
        int r = this.phase;
        int ox = this.padding >>> 16;
        int oy = this.padding & 0xFFFF;
        int w = this.width - 2 * ox;
        switch (this.animator.segmentIndex) {
        case 0:
            animX = elapsed * w / segTotal;
            break;
        case 1:
            animX = w;
            break;
        case 2:
            animX = w + elapsed * (r - w) / segTotal;
            break;
        case 3:
            animX = r;
            break;
        case 4:
            animX = (r > w ? r : w) + elapsed * w / segTotal;
            break;
        case 5:
            animX = 0;
        }
        g.setClip(ox, 0, w, this.height);
        TextUtil.drawOutlinedString(this.font, g, this.textColor, text, this.width - ox - animX, oy, 0, -1);
        GraphicsUtil.resetClip(g);
    }

    /**
     * Each moving segment lasts 16 units per pixel it covers. Example: width 100 with gap 4 gives
     * a 92-pixel window, and a 150-pixel text gives 1472, 0, 928, 0, 1472, 0; text no wider than
     * the window gets a zero-length segment 2. The animator is restarted, so new text begins
     * scrolling from the start.
     */
    public final void setMarqueeText(String txt) {
        String keep = txt;
        this.content = keep;
        int pixels = TextUtil.getStringWidth(this.font, keep);
        int right = this.padding >>> 16;
        int win = this.width - 2 * right;
        int shiftCost = pixels > win ? pixels - win : 0;
        this.phase = pixels;
        this.animator.segmentLengths[0] = win * 16;
        this.animator.segmentLengths[1] = 0;
        this.animator.segmentLengths[2] = pixels > win ? shiftCost * 16 : 0;
        this.animator.segmentLengths[3] = 0;
        this.animator.segmentLengths[4] = win * 16;
        this.animator.segmentLengths[5] = 0;
        this.animator.setSegments(this.animator.segmentLengths);
        this.animator.start(1);
    }

    /**
     * Bar height is the font height plus 8; phase holds 8 and is passed by paintTitle as the
     * progress bar's fifth argument.
     */
    public static Widget ofTitle(Object font, int w) {
        int height = TextUtil.getFontHeight(font);
        int barH = height + 2 + 2 + 2 + 2;
        Widget bar = new Widget(w, barH);
        bar.phase = 12 - 1 - 1 - 1 - 1;
        bar.font = font;
        bar.kind = TYPE_TITLE;
        bar.textColor = 0xF4B901;
        bar.background = 0;
        return bar;
    }

    /**
     * Reads shared GameCanvas state on every paint: the current hint, if any, is drawn at the top
     * with anchor 17 (TOP|HCENTER) at the centre, and a progress bar of loadIndex out of loadCount
     * is drawn at y equal to the font height, with x and width both half the widget width.
     */
    private void paintTitle(Graphics g) {
        Object font = this.font;
        String hint = GameCanvas.currentHint;
        if (hint != null) {
            int x = this.width / 2;
            int flags = 16 + 1;
            TextUtil.drawOutlinedString(font, g, this.textColor, hint, x, 0, flags, -1);
        }
        int thickness = TextUtil.getFontHeight(font);
        int x = this.width / 2;
        int y = thickness;
        int progress = GameCanvas.loadIndex;
        int total = GameCanvas.loadCount;
        int track = 0xF4B901;
        int fill = 0xFFFF00;
        int innerCol = 0xF4B901;
        int border = 1;
        GraphicsUtil.drawProgressBar(g, x, y, this.width / 2, this.phase, progress, total, track, fill, innerCol, border);
    }

    /**
     * Assembles a type-2 stack of an arrow cap (direction 0), the type-7 list and another cap
     * (direction 1), with both caps sharing the list's second chain, so their visibility follows
     * its isEmpty and isFull. Caps are innerH wide and 10 high. Visible rows are how many rows of
     * fontH + 2*capY fit into innerW less both caps, capped at pageSize. Example: innerW 100, font
     * 12, capY 2 gives (100 - 20) / 16 = 5 rows.
     */
    public static Widget ofList(int mode, Object items, Object swaps, int pageSize,
            Object font, int chromePad, int w, int h, int outerPad, int glyphPad,
            int align, Widget[] handle) {
        int innerW = w - 2 * (outerPad & 0xFFFF);
        int innerH = h - 2 * (outerPad >>> 16);
        int capX = chromePad >>> 16;
        int capY = chromePad & 0xFFFF;
        Widget capLeft = ofIcon(0, innerH, 10);
        capLeft.phase = glyphPad;
        capLeft.alignment = align;
        int rowSpace = innerW - capLeft.height;
        Widget capRight = ofIcon(1, innerH, 10);
        capRight.phase = glyphPad;
        capRight.alignment = align;
        int remaining = rowSpace - capRight.height;
        int fontH = TextUtil.getFontHeight(font);
        int h2 = fontH + 2 * capY;
        int vis = remaining / h2;
        if (pageSize < vis) {
            vis = pageSize;
        }
        // phase packs the cell width (innerH less 2*capX, since subtraction binds before the
        // shift) with the font height for paintGrid; handle, when given, receives the inner list.
        Widget list = new Widget(innerH, vis * h2);
        list.phase = (innerH - 2 * capX << 16) | fontH;
        list.padding = chromePad;
        list.font = font;
        list.kind = 7 | (mode << 8);
        IntChain cMinor = null;
        // Only modes 1 and 2 create a cursor chain; any other mode leaves the second chain and the
        // caps' content null.
        if (mode == 1) {
            cMinor = IntChain.createChain(pageSize, vis);
        } else if (mode == 2) {
            cMinor = IntChain.createPair(pageSize, vis);
        }
        list.content = new IntChain[] { IntChain.createRoot(), cMinor };
        list.items = items;
        list.altItems = swaps;
        if (handle != null) {
            handle[0] = list;
        }
        capLeft.content = cMinor;
        capRight.content = cMinor;
        Vector chips = new Vector();
        chips.addElement(capLeft);
        chips.addElement(list);
        chips.addElement(capRight);
        // row stacks the three parts vertically with width h, and outerPad becomes the stack's
        // paint offset.
        Widget root = row(chips, h);
        root.offset = outerPad;
        return root;
    }

    /**
     * Variant 4 grid of major columns by minor rows of colW by rowH cells; each axis gets its own
     * pair chain, and phase packs the cell size. Variant 4 has no built-in label, so cells show
     * content only through the renderer's drawCell.
     */
    public static Widget ofGrid(int major, int minor, int colW, int rowH) {
        Widget grid;
        grid = new Widget(major * colW, minor * rowH);
        grid.kind = TYPE_LIST | 0x400;
        IntChain cMinor = IntChain.createPair(major, 1);
        IntChain cc = IntChain.createPair(minor, 1);
        grid.content = new IntChain[] { cMinor, cc };
        grid.phase = (colW << 16) | rowH;
        return grid;
    }

    /**
     * Walks columns from chains[0] and rows from chains[1], adding padding before and after each
     * cell, so columns step by cellW + 2*ox and rows by cellH + 2*oy. The cell at both chains'
     * sums is active, and the renderer gets the first chance to draw each cell.
     */
    private void paintGrid(Graphics g, int variant) {
        int cellW = this.phase >>> 16;
        int cellH = this.phase & 0xFFFF;
        IntChain[] chains = (IntChain[]) this.content;
        IntChain cMinor = chains[0];
        IntChain cc = chains[1];
        int p0 = cMinor.sumValues();
        int p1 = cc.sumValues();
        int ox = this.padding >>> 16;
        int oy = this.padding & 0xFFFF;
        IntChain selected = cc;
        int start1 = 0;
        // && binds tighter than ||, so the depth check applies only to variant 4; rows then come
        // from the parent chain starting at cc.value, and j indexes items by absolute position.
        if (variant == 1 || variant == 2 || variant == 4 && cc.depth() == 3) {
            selected = cc.parent;
            start1 = cc.value;
        }
        int count0 = cMinor.capacity;
        int count1 = selected.capacity;
        int scrollX = 0;
        for (int i = 0; i < count0; ++i) {
            g.translate(ox, 0);
            scrollX += ox;
            int scrollY = 0;
            for (int j = start1; j < start1 + count1; ++j) {
                g.translate(0, oy);
                scrollY += oy;
                boolean handled = false;
                boolean active = i == p0 && j == p1;
                if (this.renderer != null) {
                    handled = this.renderer.drawCell(g, this, i, j, active, cellW, cellH);
                }
                if (!handled) {
                    int th = TextUtil.getFontHeight(this.font);
                    int ty = (cellH - th) / 2;
                    int labelColor = 0xFFFF00;
                    String label = null;
                    switch (variant) {
                    case 1:
                        int[] names = (int[]) this.items;
                        label = StringTable.getString(names[j]);
                        int pixelWidth = TextUtil.getStringWidth(this.font, label);
                        int slack = cellW - pixelWidth;
                        int tx = slack / 2;
                        // Active label: a box filled 0x000040, then refilled 0x00C000 inset by one
                        // pixel, leaving a one-pixel frame, with white text; inactive labels stay
                        // 0xFFFF00.
                        if (active) {
                            g.setColor(0x0040);
                            g.fillRect(tx - 4, ty - 2, pixelWidth + 8, th + 4);
                            int borderC = 0x00C000;
                            g.setColor(borderC);
                            g.fillRect(tx - 4 + 1, ty - 2 + 1, pixelWidth + 8 - 2, th + 4 - 2);
                            labelColor = 0xFFFFFF;
                        }
                        TextUtil.drawOutlinedString(this.font, g, labelColor, label, tx, ty, 0x14, -1);
                        break;
                    case 2:
                        String[] strings = (String[]) this.items;
                        label = strings[j];
                        if (this.alignment == 1) {
                            labelColor = 0xFFFFFF;
                            TextUtil.drawOutlinedString(this.font, g, labelColor, label, cellW / 2, ty, 0x10 + 0x1, -1);
                        } else {
                            labelColor = 0x00FF00;
                            TextUtil.drawOutlinedString(this.font, g, labelColor, label, 0, ty, 0x0, -1);
                        }
                    }
                }
                // Second half of the vertical padding; with the oy added before the cell, rows are
                // 2*oy apart.
                int advance = cellH + oy;
                g.translate(0, advance);
                scrollY += advance;
            }
            int advance = cellW + ox;
            // Moves to the next column and back to the top row in one translation.
            g.translate(advance, -scrollY);
            scrollX += advance;
        }
        g.translate(-scrollX, 0);
    }

    /**
     * Key 0x8000 selects, 0x4000/0x2000 move the first chain by +1/-1, and 0x1000/0x800 move the
     * second. Only these exact codes match; a combination of bits matches no case. A move yields a
     * caret event only when consume returns 0, and the event carries the new positions followed by
     * the old.
     */
    private Object resolveLast(int keyCode, int variant) {
        IntChain[] chains = (IntChain[]) this.content;
        IntChain cMinor = chains[0];
        int p0 = cMinor.sumValues();
        IntChain cc = chains[1];
        int p1 = cc.sumValues();
        // Select is handled only for variants 4 and 1; otherwise 0x8000 masks to 0, matches no
        // move and returns null.
        if (keyCode == 0x8000) {
            switch (variant) {
            case 4:
                Object[] result;
                Object[] inner0 = new Object[] { new Integer(p0), null };
                Object[] inner1 = new Object[] { new Integer(p1), null };
                result = new Object[] { EVENT_SELECT, inner0, inner1 };
                return result;
            case 1:
                // The event carries the item value from before the swap; with altItems set, each
                // select exchanges items[p1] with altItems[p1], so two selects restore both
                // tables.
                Object[] pair = new Object[] { EVENT_FLIP, new Integer(((int[]) this.items)[p1]) };
                int[] alt = (int[]) this.altItems;
                if (alt != null) {
                    int t = ((int[]) this.items)[p1];
                    ((int[]) this.items)[p1] = alt[p1];
                    alt[p1] = t;
                }
                return pair;
            }
        }
        int masked = keyCode & 0x7FFF;
        boolean changed = false;
        switch (masked) {
        case 0x4000:
            changed = cMinor.consume(1) == 0;
            break;
        case 0x2000:
            changed = cMinor.consume(-1) == 0;
            break;
        case 0x1000:
            changed = cc.consume(1) == 0;
            break;
        case 0x800:
            changed = cc.consume(-1) == 0;
        }
        if (!changed) {
            return null;
        }
        int q0 = cMinor.sumValues();
        Object[] qaNew = new Object[] { new Integer(q0), null };
        int q1 = cc.sumValues();
        Object[] qbNew = new Object[] { new Integer(q1), null };
        Object[] qaOld = new Object[] { new Integer(p0), null };
        Object[] qbOld = new Object[] { new Integer(p1), null };
        Object[] out = new Object[] { EVENT_CARET, qaNew, qbNew, qaOld, qbOld };
        return out;
    }

    /**
     * Directions 0 and 1 draw a 7 by 4 glyph centred horizontally at y 7 and y 3; directions 2 and
     * 3 draw a 4 by 7 glyph centred vertically at x 7 and x 3. Directions 0 and 2 show only while
     * the chain is not empty, 1 and 3 only while it is not full. phase and alignment are passed as
     * UiUtil's gradient values.
     */
    private void paintArrow(Graphics g) {
        if (this.iconId < 0 || this.iconId > 3) {
            return;
        }
        IntChain chain = (IntChain) this.content;
        boolean hasValue = !chain.isEmpty();
        boolean hasSpace = !chain.isFull();
        int payload = this.phase;
        int maxV = this.alignment;
        boolean down = false;
        switch (this.iconId) {
        case 0:
            down = true;
            if (!hasValue) {
                break;
            }
            UiUtil.drawGradientBars(g, down, (this.width - 7) / 2, 7, 7, 4, payload, maxV, 1, -1, 0, 0);
            break;
        case 1:
            down = true;
            if (!hasSpace) {
                break;
            }
            UiUtil.drawGradientBars(g, down, (this.width - 7) / 2, 3, 7, 4, payload, maxV, 1, 1, 0, 0);
            break;
        case 2:
            if (!hasValue) {
                break;
            }
            UiUtil.drawGradientBars(g, down, 7, (this.height - 7) / 2, 4, 7, payload, maxV, 1, -1, 0, 0);
            break;
        case 3:
            if (hasSpace) {
                UiUtil.drawGradientBars(g, down, 3, (this.height - 7) / 2, 4, 7, payload, maxV, 1, 1, 0, 0);
            }
        }
    }

    /**
     * Default animation callbacks: handle returns null and onAnimate does nothing; subclasses can
     * override either.
     */
    public Object handle(SegmentCursor anim) {
        return null;
    }

    public void onAnimate(SegmentCursor anim) {
    }

    /**
     * Interleaves new spacer Components with the boxes, one before, between and after them, then
     * splits mainMajor among the spacers along the chosen axis, giving the remainder one pixel at
     * a time to the first spacers; mainMinor fills the other dimension. Example: two boxes and 10
     * give spacers 4, 3, 3. A spacer whose share is 0 keeps its default size.
     */
    public static void distribute(Vector boxes, boolean vertical, int mainMajor, int mainMinor) {
        int parts = boxes.size() + 1;
        for (int i = 0; i < parts; ++i) {
            // Inserting at 2*i while the Vector grows puts spacers at every even index: [A, B]
            // becomes [S, A, S, B, S].
            boxes.insertElementAt(new Component(), 2 * i);
        }
        int each = mainMajor / parts;
        int leftover = mainMajor % parts;
        for (int i = 0; i < boxes.size(); i += 2) {
            Component elem = (Component) boxes.elementAt(i);
            int q = each + (i / 2 < leftover ? 1 : 0);
            if (q == 0) {
                continue;
            }
            if (vertical) {
                elem.width = mainMinor;
                elem.height = q;
            } else {
                elem.width = q;
                elem.height = mainMinor;
            }
        }
    }

    /**
     * Declared after the methods that use them; static constants are visible throughout the class
     * regardless of position.
     */
    private static final int TYPE_MARQUEE = 5;
    private static final int TYPE_LIST = 7;

}
