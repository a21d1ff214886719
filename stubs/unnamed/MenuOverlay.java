package unnamed;

/**
 * Stand-in for the maker's "more games" overlay, a cross-promotion service fed by /moregames
 * whose code is not part of this project. It offers nothing: isAvailable() is false, so the
 * main menu hides its entry, and it never becomes active.
 */
public final class MenuOverlay {
    public MenuOverlay(int width, int height) {
    }

    public final void setFonts(Object[] fonts) {
    }

    public final void loadData(byte[] data) {
    }

    public final boolean isAvailable() {
        return false;
    }

    public final boolean isActive() {
        return false;
    }

    public final void open(String name) {
    }

    public final void update() {
    }

    public final void draw(Graphics2 g) {
    }

    public final void keyPressed(int key) {
    }

    public final void pointerPressed(int x, int y) {
    }
}
