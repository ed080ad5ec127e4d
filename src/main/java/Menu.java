import javax.microedition.lcdui.Graphics;

/**
 * The base of every screen that GameCanvas stacks over the game: a box at x, y of w by h pixels
 * that takes the keys while it is on top. index is the highlighted row or the answer it gives;
 * scroll is the first visible row of a grid.
 */
public class Menu {
    public GameCanvas owner;

    public String name;

    public int x;

    public int y;

    public int w;

    public int h;

    public short index;

    public short scroll;

    public boolean focused;

    public boolean visible = true;

    public Menu(GameCanvas owner, String name, int x, int y, int w, int h) {
        this.owner = owner;
        this.name = name;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void update() {
    }

    public void draw(Graphics graphics) {
    }

    /**
     * Called with the answer of a screen this one opened.
     */
    public void onResult(String name, short index) {
    }

    /**
     * Takes the screen off the stack; with the last one gone, the state's own menu rows show
     * again (setFocus hid them).
     */
    public void close() {
        // removeComponent runs first, so the check below sees the screen under this one.
        owner.removeComponent(this);
        if (owner.getTopComponent() == null) {
            owner.drawOptions = true;
        }
    }

    /**
     * The part of the box that lies on the 240x320 screen; the soft keys sit in its bottom
     * corners.
     */
    public int getBoxWidth() {
        // Clamped to the screen: x 200 with w 80 gives 40 pixels.
        return Math.min(w, 240 - x);
    }

    public int getBoxHeight() {
        return Math.min(h, 320 - y);
    }

    public void drawConfirmButton(Graphics graphics) {
        // Right-aligned 4 pixels in from the box's right edge.
        drawKey(graphics, "\u786e\u5b9a", x + getBoxWidth() - 4 - GameCanvas.measureText("\u786e\u5b9a"));
    }

    public void drawCancelButton(Graphics graphics) {
        drawKey(graphics, "\u53d6\u6d88", x + 4);
    }

    public void drawBackButton(Graphics graphics) {
        drawKey(graphics, "\u8fd4\u56de", x + 4);
    }

    public void drawSoftKeys(Graphics graphics) {
        drawConfirmButton(graphics);
        drawBackButton(graphics);
    }

    public void paintSelection(Graphics graphics) {
        drawConfirmButton(graphics);
    }

    public void paintBorder(Graphics graphics) {
        drawBackButton(graphics);
    }

    public void drawTitle(Graphics graphics) {
        if (name != null) {
            graphics.setColor(0xFFFFFF);
            GameCanvas.drawText(graphics, name, x + getBoxWidth() / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawKey(Graphics graphics, String label, int left) {
        // The key text sits glyphHeight + 4 pixels above the box's bottom edge.
        int top = y + getBoxHeight() - GameCanvas.glyphHeight - 4;
        graphics.setColor(0);
        // A black copy 1 pixel right and down gives the white label a shadow.
        GameCanvas.drawText(graphics, label, left + 1, top + 1, 0);
        graphics.setColor(0xFFFFFF);
        GameCanvas.drawText(graphics, label, left, top, 0);
    }
}
