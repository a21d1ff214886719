package unnamed;

public final class Animation {
    public int index = -1;
    public int frame;
    private int elapsed;
    public int flags;

    // flags: 0x8 = play backwards, 0x4 = loop, 0x2 = playing.
    public final boolean advance(int deltaTime) {
        // Not playing: nothing to advance
        if ((this.flags & 2) == 0) {
            return false;
        }

    Step:
        {
            this.elapsed += deltaTime;
            if (this.elapsed > TileRenderer.getFrameDuration(this.index, this.frame)) {
                if ((this.flags & 8) != 0) {
                    this.elapsed -= TileRenderer.getFrameDuration(this.index, this.frame);
                    if (this.elapsed < 0) {
                        this.elapsed = 0;
                    }
                    this.frame--;
                    // Before frame 0, looping wraps to the last frame. Otherwise it holds frame 0
                    // and clears the playing bit.
                    if (this.frame < 0) {
                        if ((this.flags & 4) != 0) {
                            this.frame = TileRenderer.getFrameCount(this.index) - 1;
                        } else {
                            this.frame = 0;
                            this.flags &= -3;
                            break Step;
                        }
                    }
                    break Step;
                }

                this.elapsed -= TileRenderer.getFrameDuration(this.index, this.frame);
                if (this.elapsed < 0) {
                    this.elapsed = 0;
                }
                this.frame++;
                // Past the last frame, looping wraps to 0. Otherwise it holds the last frame and
                // stops.
                if (this.frame >= TileRenderer.getFrameCount(this.index)) {
                    if ((this.flags & 4) != 0) {
                        this.frame = 0;
                    } else {
                        this.frame = TileRenderer.getFrameCount(this.index) - 1;
                        this.flags &= -3;
                        break Step;
                    }
                }
            } else {
                return false;
            }
        }

        return true;
    }

    // Option bits: 0x10 = restart even when the sequence is unchanged, 0x4 = loop
    public final void setSequence(int index, int options) {
        boolean restart = (options & 16) != 0;
        if (restart || this.index != index) {
            // (Re)start the sequence: from the last frame when playing backwards (flag 8), else frame 0
            this.index = index;
            // The backwards bit is read here; the flags set below keep it, so the sequence plays
            // back from that last frame.
            if ((this.flags & 8) != 0) {
                this.frame = TileRenderer.getFrameCount(this.index) - 1;
            } else {
                this.frame = 0;
            }
            this.elapsed = 0;
        } else {
            // Same sequence — wrap an out-of-range frame
            if (this.frame < TileRenderer.getFrameCount(this.index)) {
                if (this.frame < 0) {
                    this.frame = TileRenderer.getFrameCount(this.index) - 1;
                }
            } else {
                this.frame = 0;
            }
        }
        // Mark as playing (0x2, plus 0x1); the loop bit comes from the options, the backwards bit
        // stays
        this.flags = 3 | (options & 4) | (this.flags & 8);
    }

    public final void draw(Graphics2 gfx, int x, int y, boolean shaded) {
        // Does nothing until a sequence has been set.
        if (this.index >= 0) {
            TileRenderer.drawObjectShaded(gfx, this.index, this.frame, x, y, shaded);
        }
    }

    public final boolean getMarkerPos(int[] outPos, int markerIndex) {
        return TileRenderer.getMarkerPos(outPos, this.index, this.frame, markerIndex);
    }

    public final boolean isPlaying() {
        return (this.flags & 2) == 0 ? false : true;
    }

    public final boolean isLooping() {
        return (this.flags & 4) == 0 ? false : true;
    }

    public final void stop() {
        this.flags &= -3;
    }

    public final void reset() {
        // Moves to the last frame of the sequence. max keeps frame at 0 when there is no sequence
        // or it has no frames. Non-looping animations also stop.
        this.frame = Math.max(0, (this.index == -1 ? 0 : TileRenderer.getFrameCount(this.index)) - 1);


        if (!isLooping()) {
            stop();
        }
    }

    public Animation() {
        this.index = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.flags = 0;
    }
}
