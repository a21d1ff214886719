/*
 * Gives code a drawing surface for a Bitmap. The bitmap constructor gets a GameSystem target
 * through GameSystem.fromSpec on the bitmap's image, marks the object ready and passes the
 * target's bounds to GameSystem.copyBounds. The no-argument constructor leaves impl null, so that
 * instance cannot draw until impl is assigned.
 */
package unnamed;

/**
 * Each call forwards to the GameSystem method on impl that does the same drawing.
 */
public final class Graphics2 {
    public boolean ready;
    public GameSystem impl;

    public Graphics2() {
    }

    public Graphics2(Bitmap bitmap) {
        this.ready = true;
        this.impl = GameSystem.fromSpec(bitmap.impl);
        GameSystem.copyBounds(this.impl.getBounds());
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.impl.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        // Each size is enlarged by one before it is forwarded, so passing 9 by 4 gives
        // impl.drawRect 10 by 5.
        this.impl.drawRect(x, y, width + 1, height + 1);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.impl.fillRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.impl.setClip(x, y, width, height);
    }

    public final void drawArc(int x, int y, int width, int height) {
        // Takes no angles: it draws the full oval in the given box, as fillArc does with fillOval.
        this.impl.drawOval(x, y, width, height);
    }

    public final void drawRegion(Bitmap bitmap, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        // The transform goes through GameSystem.toHigh16 first, and the bitmap is drawn from its
        // impl's image.
        this.impl.drawRegion(bitmap.impl.getImage(), x, y, width, height, GameSystem.toHigh16(transform), destX, destY, anchor);
    }

    public final void fillArc(int x, int y, int width, int height) {
        this.impl.fillOval(x, y, width, height);
    }

    /**
     * Draws the whole image. x, y and anchor land in the destX, destY and anchor arguments, with 0 as
     * transform.
     */
    public final void drawSurfaceAt(Bitmap bitmap, int x, int y, int anchor) {
        // originX and originY hold the bitmap's width and height, so the region covers the whole
        // image.
        int w = bitmap.impl.originX;
        int h = bitmap.impl.originY;

        drawRegion(bitmap, 0, 0, w, h, 0, x, y, anchor);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.impl.fillTriangle(x1, y1, x2, y2, x3, y3);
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
