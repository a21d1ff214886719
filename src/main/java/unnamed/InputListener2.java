package unnamed;

/**
 * GameScreen implements this. KeyCanvas calls start once, and SoundManager loads sound data
 * through readBytes.
 */
public interface InputListener2 {
    public void play(int resourceId, int midiState);

    public void stop();

    public void start();

    public void pause();

    public void setVolume(int volumeLevel);

    public byte[] readBytes(int resourceId);

    public void render(Graphics2 graphics);

    public void setPosition(int type, int pos);
    public void seek(long position);

    public void setRepeat(int state);
    public void setRegion(int atlas, int action);
}
