package unnamed;

/**
 * Each call forwards to the GameSystem method on impl that does the same drawing.
 */
public final class Graphics2 {
    public boolean ready;
    public GameSystem impl;

    public Graphics2() {
    }

    /**
     * ready is set only by this constructor.
     */
    public Graphics2(Bitmap argb) {
        this.ready = true;
        this.impl = GameSystem.fromSpec(argb.impl);
        GameSystem.copyBounds(this.impl.getBounds());
    }

    public final void drawLine(int x, int y, int r, int b) {
        this.impl.drawLine(x, y, r, b);
    }

    public final void drawRect(int x, int y, int r, int b) {
        // Width and height grow by one before forwarding.
        this.impl.drawRect(x, y, r + 1, b + 1);
    }

    public final void fillRect(int x, int y, int r, int b) {
        this.impl.fillRect(x, y, r, b);
    }

    public final void setClip(int x, int y, int r, int b) {
        this.impl.setClip(x, y, r, b);
    }

    public final void drawArc(int x, int y, int r, int b) {
        this.impl.drawOval(x, y, r, b);
    }

    public final void drawRegion(Bitmap argb, int x, int y, int r, int b, int transform, int destX, int destY, int anchor) {
        this.impl.drawRegion(argb.impl.getImage(), x, y, r, b, GameSystem.toHigh16(transform), destX, destY, anchor);
    }

    public final void fillArc(int x, int y, int r, int b) {
        this.impl.fillOval(x, y, r, b);
    }

    /**
     * Draws the whole image. x, y and r land in the destX, destY and anchor arguments, with 0 as
     * transform.
     */
    public final void drawSurfaceAt(Bitmap argb, int x, int y, int r) {
        int w = argb.impl.originX;
        int h = argb.impl.originY;

        drawRegion(argb, 0, 0, w, h, 0, x, y, r);
    }

    public final void fillTriangle(int x, int y, int r, int b, int clipX, int clipY) {
        this.impl.fillTriangle(x, y, r, b, clipX, clipY);
    }

    public final void setColor(int color) {
        this.impl.setColor(color);
    }

    public final int getClipX() {
        return this.impl.getClipX();
    }

    public final int getClipY() {
        return this.impl.getClipY();
    }

    public final int getClipWidth() {
        return this.impl.getClipWidth();
    }

    public final int getClipHeight() {
        return this.impl.getClipHeight();
    }
}
