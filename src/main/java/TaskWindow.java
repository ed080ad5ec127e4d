import javax.microedition.lcdui.Graphics;

/**
 * The rating window shown when a level of an area is cleared: 1 to 5 stars from the player's
 * HP share, the combo and the explored minimap. The stars are kept for the area when they beat
 * its best; closing the window hands control back to the actor that opened it.
 */
public class TaskWindow extends Menu {
    private int rating;

    private Actor boss;

    public TaskWindow(GameCanvas owner, String title, int x, int y, int w, int h, int rating, Actor boss, boolean fullyExplored) {
        super(owner, title, x, y, w, h);
        this.rating = rating;
        this.boss = boss;
        // The best rating is saved as the window opens, and only a higher one replaces it.
        if (GameCanvas.areaStars[GameCanvas.currentLayer] < rating) {
            GameCanvas.areaStars[GameCanvas.currentLayer] = (short) rating;
        }
    }

    public void update() {
        if (GameCanvas.isKeyPressed(48)) {
            // Keys are cleared before the script resumes, so it does not take this press.
            GameCanvas.resetKeyState();
            close();
            if (boss != null) {
                boss.resume();
            }
        }
    }

    public void draw(Graphics graphics) {
        GameCanvas.cachedTable.setAnimation(13, false);
        GameCanvas.cachedTable.nextFrame();
        GameCanvas.cachedTable.draw(graphics, x, y, false, false);
        drawTitle(graphics);
        int boxWidth = GameCanvas.getCellWidth(13);
        int boxHeight = GameCanvas.getCellHeight(13);
        for (int i = 0; i < rating; i++) {
            // Stars are 12 pixels apart around the box centre: rating 3 puts their left edges at
            // -18, -6 and 6.
            graphics.drawImage(GameCanvas.getImage(3), x + boxWidth / 2 + (i * 2 - rating) * 6, y + boxHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        drawConfirmButton(graphics);
    }
}
