/*
 * Abstract image source with a short origin; subclasses copy out pixels and supply an Image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class Drawable {
	public short originX;
	public short originY;

	public abstract void getPixels(int[] target, int scanLength, int width, int height);

	public abstract Image getImage();
}
