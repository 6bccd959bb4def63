import javax.microedition.lcdui.Graphics;

/**
 * A box with a size and a background. A plain component is a spacer: it paints nothing and
 * answers no input.
 */
public class Component {

    public int width;

    public int height;

    // Background colour; -1 (the default) means none. Widget fills only values of 0 and up.
    public int background = -1;

    public Component() {
    }

    public Component(int w, int h) {
        width = w;
        height = h;
    }

    public void paint(Graphics g) {
    }

    /**
     * Returns what lies under the point; a plain component has nothing there.
     */
    public Object resolve(int x, int y) {
        return null;
    }

    public void update() {
    }
}
