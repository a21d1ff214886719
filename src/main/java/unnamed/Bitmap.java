/*
 * Wraps a ResourceImage as a bitmap, which can be made empty, from a named resource, at a given
 * size or from encoded image bytes. Width and height are kept in impl.originX and impl.originY,
 * and one Graphics2 is made on demand for drawing on it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Bitmap {
    public Drawable impl;
    private Graphics2 graphics;

    public Bitmap() {
        graphics = null;
        this.impl = new ResourceImage();
    }

    public Bitmap(String resourceName) {
        graphics = null;
        this.impl = new ResourceImage(GameSystem.fromString(resourceName));
    }

    public Bitmap(int width, int height) {
        ResourceImage resImg;

        graphics = null;
        this.impl = new ResourceImage();
        resImg = (ResourceImage) this.impl;
        // The size is cast to short, so values above 32767 wrap before they reach createImage.
        resImg.image = Image.createImage((short) width, (short) height);
        this.impl.originX = (short) width;
        this.impl.originY = (short) height;
    }

    public Bitmap(byte[] imageData, int length) {
        ResourceImage resImg;

        graphics = null;
        this.impl = new ResourceImage();
        resImg = (ResourceImage) this.impl;
        resImg.image = Image.createImage(imageData, 0, length);
        this.impl.originX = (short) resImg.image.getWidth();
        this.impl.originY = (short) resImg.image.getHeight();
    }

    public final Graphics2 getGraphics() {
        // Built from impl on the first call and then cached, so every later call returns the same
        // Graphics2.
        if (this.graphics == null) {
            this.graphics = new Graphics2(this);
        }

        return this.graphics;
    }

    public final int getWidth() {
        return this.impl.originX;
    }

    public final int getHeight() {
        return this.impl.originY;
    }

    /**
     * A null buffer gets a new int array of height * scanLength. Any other buffer must be an int[].
     */
    public final Object getPixels(Object buffer, int scanLength, int width, int height) {
        if (buffer == null) {
            buffer = new int[0 + height * scanLength];
        }

        // The same array is returned, so a caller can pass it back in and reuse it.
        this.impl.getPixels((int[]) buffer, scanLength, width, height);
        return buffer;
    }
}
