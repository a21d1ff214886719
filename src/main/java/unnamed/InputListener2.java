package unnamed;

/**
 * GameScreen implements this. KeyCanvas calls start once, and SoundManager loads sound data
 * through loadResource. Note GameScreen's naming: resume() is the one that stops the sound
 * (the suspend handler) and pause() the one that restarts it (the resume handler).
 */
public interface InputListener2 {
    public void handlePointer(int x, int y);

    public void resume();

    public void start();

    public void pause();

    public void pressKey(int keyMask);

    public byte[] loadResource(int resourceId);

    public void render(Graphics2 graphics);

    public void releasePointer(int x, int y);
    public void update(long time);

    public void releaseKey(int keyMask);
    public void dragPointer(int x, int y);
}
