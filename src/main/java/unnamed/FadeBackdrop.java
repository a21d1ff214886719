package unnamed;

/**
 * Full-screen black overlay. level is a packed 0xRRGGBB brightness: 0xFFFFFF leaves the screen as
 * it is and 0 turns it black.
 */
public final class FadeBackdrop {
    public int level;
    private int[] row = new int[0];
    private int width;
    private int height;

    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        // The row only ever grows; draw fills and sends just its first width entries.
        if (this.row.length < w) {
            this.row = new int[w];
        }
    }

    public final void draw(Graphics2 g) {
        // Only the low byte counts: 0 gives alpha 255, full black, and 0xFF gives alpha 0, so
        // nothing is drawn over.
        int argb = (255 - (this.level & 0xFF)) << 24;
        for (int i = 0; i < this.width; i++) {
            this.row[i] = argb;
        }
        for (int y = 0; y < this.height; y++) {
            g.impl.graphics.drawRGB(this.row, 0, this.width, 0, y, this.width, 1, true);
        }
    }
}
