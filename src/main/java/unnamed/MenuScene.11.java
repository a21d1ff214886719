package unnamed;
import java.io.IOException;

public final class MenuScene extends Scene implements Runnable {

    private int[] offsets = new int[10];
    private int totalTicks = 0;
    private int stateTicks = 0;
    private int idleTicks = 0;
    private byte mode;
    private int hoverIndex;
    private int width;
    private int height;
    private int cursorX;
    public int[] buffer = new int[32];
    private int kind;
    private Animation activeSprite;
    private int actionPhase;
    private int actionPhase2;
    private boolean flagC;
    private int attackDelay;
    private int bestCost;
    private int lastTick;
    private boolean downHeld;
    private boolean hasHandler;
    private int dirFlags;
    private int healing;
    private int scaleFactor;
    private boolean dead;
    private Entity cachedTarget;
    private boolean fixedSouth;
    private boolean secondFlag;
    private int[] columnBuffer;
    private DayPlanner model;
    private int mode2;
    private int mapState;
    private int panelY;
    private int panelHeight;
    private Animation[] sprites3;
    private int[][] iconOffsets;
    private int progress;
    private int bitBudget;
    private int panelCount;
    private int fillRate;
    private int[] pageCounts = new int[4];
    private int[] hpBars = new int[4];
    private int lockedSlot;
    private int angleX;
    private int angleY;
    private int angleZ;
    private int angleTargetA;
    private int zoomLevel;
    private int leftSpread;
    private int angleAltX;
    private int angleAltY;
    private int angleAltTargetA;
    private int angleAltTargetB;
    private int barValue;
    private int limit;
    private Animation dialogBox;
    private byte[] byteBuffer;
    private short[][] leftTracks;
    private int leftOffset;
    private int leftTrackCount;
    private int bonusRounds;
    private int bonusTimer;
    private ByteQuad[] pinMarkers;
    private int blockTotal;
    private int rightFlag;
    private byte[] blockSigns;
    private short[] blockOffsets;
    private Animation blockModel;
    private byte[][] blockCodes;
    private byte[] levelExtra;
    private short[][] barBounds;
    private int leftDir;
    private int scrollSpeed;
    private int markerCount;
    private int rightBonusRounds;
    private int rightBonusTimer;
    private int barSize;

/* private helpers */
	private void paintPanel(Graphics2 g){
        // cache
        final GameScreen o = this.owner;

       
        TileRenderer.drawObjectAt(g, 1285, 0, 0, 34);
        
        final int bottomHeight = TileRenderer.getHeight(1308, 0);
        // The display height is reduced by 34 at the top, 34 at the bottom and the bottom piece.
        // Height 320 with a 40-pixel piece gives 212.
        final int h = o.display.getHeight() - 34 - 34 - bottomHeight;
        TileRenderer.drawObjectAt(g, 1286, 0, 0, h);
        // Stored for the button layout and the track seeking.
        this.panelY = 34;
        this.panelHeight = h;

       
        this.drawDragBar(g);     

        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        final int cx = g.getClipY();
        final int cy = g.getClipX();
       
        int xx = o.display.getWidth() >> 1;
        int yy = 17 - TileRenderer.getHeight(1379, 0);
        
        // The bar spans the screen width less 20 pixels on each side, centred. At width 240 it is
        // 200 wide and starts at x 20.
        final int wide = o.display.getWidth() - (20 << 1);
        final int wide2 = wide >> 1;
        xx -= wide2;

        g.drawRegion(xx, ch, wide, cy);    
        TileRenderer.drawObjectAt(g, 1378, 0, xx, yy);
        // Fill width scales with progress/bitBudget, so 500 of 2000 on a 200-wide bar gives 50.
        // bitBudget must be nonzero and progress*wide must fit in an int.
        g.drawRegion(xx, ch, (progress * wide) / bitBudget, cy);

        // In stage 5 the animation in slot 0 replaces the static cap.
        if(this.mapState == 5){
            TileRenderer.drawPlaced(g, this.sprites3[0], xx, yy);
        } else {
            TileRenderer.drawObjectAt(g, 1379, 0, xx, yy);
        }
        g.drawRegion(cw, ch, cx, cy);
    }

    private int allocateSprite(int spriteId, int x, int y, int MODE_PANEL){
        int slotID = -1;
        final Animation[] sprites = this.sprites3;
        // The first idle slot among all 24 is used, including slot 0 and the panel slots. It
        // returns -1 when every slot is playing.
        for(int i = 0; i < 24; ++i){
            if(!sprites[i].isPlaying()){
                slotID = i;
                break;
            }
        }

        // no free slot: nothing is spawned
        if(slotID != -1){
            Animation a = sprites[slotID];
            a.setSequence(spriteId, MODE_PANEL);
            int[] offs = this.iconOffsets[slotID];

            offs[0] = x;
            offs[1] = y;
            // -1 means not on a track; the queue methods overwrite it after a successful
            // allocation. Positions are stored as given, so track sprites hold 16.16 values and
            // panel sprites hold plain pixels.
            offs[2] = -1;
        }

        return slotID;
    }

    private void paintSprites(Graphics2 g, int firstSprite, int x, int y){
        for(int i = firstSprite; i < 24; ++i){
            Animation spr = sprites3[i];
            if(spr.isPlaying()){
                int[] pos = this.iconOffsets[i];
                spr.draw(g, pos[0] + x, pos[1] + y, false);
            }
        }
    }
    
    private void paintSpritesOffset(Graphics2 g, int x, int y){
   	 for(int i = 1; i < 24; ++i){
            Animation spr = sprites3[i];
            if(spr.isPlaying()){
                int[] pos = this.iconOffsets[i];
                // Positions here are 16.16, and >>16 drops the fraction. Slot 0 is skipped.
                spr.draw(g, (pos[0] >> 16) + x ,(pos[1] >> 16) + y , false);
            }
       }
    }

    private void tickSprites(int delta, int firstSprite){
        for(int i = firstSprite; i < 24; ++i){
            this.sprites3[i].advance(delta);
        }
    }

    private static void fillTiles(Graphics2 g, int x, int y, int w, int h, int objectID){
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        final int cx = g.getClipY();
        final int cy = g.getClipX();

        g.drawRegion(x, y, w, h);    

        final int tw = TileRenderer.getWidth(objectID, 0);
        final int th = TileRenderer.getHeight(objectID, 0);

        // Tiles start at the top left, and the last row and column may run past w and h. Tile
        // width and height must be positive or the loops never end.
        for(int yy = 0; yy < h; yy += th){
            for(int xx = 0; xx < w; xx += tw){
                TileRenderer.drawObjectAt(g, objectID, 0, x + xx, y + yy);
            }
        }

        g.drawRegion(cw, ch, cx, cy);
    }

    private void updateSlots(int delta){
        // Slots below panelCount are advanced one by one in the loop below; starting here keeps
        // them from being advanced twice.
        tickSprites(delta, panelCount);

        if(mapState == 5){
            this.sprites3[0].advance(delta);
            // Stage 5 lasts until stateTicks passes 3200.
            if(this.stateTicks > 3200){
                advanceStage(2);
            }
            return;
        }
        if(mapState == 6){
            // Stage 6 waits until the sprite placed at lock time has stopped.
            if(!this.sprites3[lockedSlot].isPlaying()){
                advanceStage(3);
            }
            return;
        }

       
        progress += delta;
        // progress runs against bitBudget. Once it passes, the stage moves to 5 and the buttons
        // stop updating.
        if(progress > bitBudget){
            advanceStage(5);
            return;
        }

        final int halfWidth = (width >> 1);
        final int widthOfOneButton = TileRenderer.getWidth(1331, 0) + (20 << 1);
        final int y = TileRenderer.getHeight(1332, 0);
        // These are the centres of panelCount buttons in a row around the middle. With width 240,
        // a tile width of 40 (button 80) and two panels: 120 - 80 + 40 = 80, then 160.
        int buttonPosX = 0 + halfWidth - (((widthOfOneButton * panelCount) >> 1)) + (widthOfOneButton >> 1);
        // This is half of panel bottom plus button height. With 34 + 212 + 30 it gives 138.
        int buttonPosY = (panelY + panelHeight + y) >> 1; 

        final int[] offs = this.offsets;

        for(int i = 0; i < panelCount; ++i){
            // handle look of 'button'
            int count = pageCounts[i];		

            int spriteIndex = 42;
            int eye = 1335;

            // A count only rises once it is above zero; a zero count stays zero.
            if(count > 0){
                count += delta * fillRate;
                pageCounts[i] = count;
            }

            // Counts are 16.16: 1638400 is 25.0, 4915200 is 75.0 and 6553600 is 100.0. Below 25
            // uses sprite 40, below 75 uses sprite 41 with eye 1334, and up to 100 uses sprite 42.
            // Above 100 the sprites are left unchanged.
            if(count <= 6553600){
                if(count < 1638400){
                    spriteIndex = 40;
                } else if(count < 4915200){
                    spriteIndex = 41;
                    eye = 1334;
                }

                Animation spr = sprites3[i];
                spr.setSequence(spriteIndex, 4);

                if(spr.advance(delta)){
                    if(spr.checkCollision(offs, 0)){
                        allocateSprite(53, buttonPosX + offs[0], buttonPosY + offs[1], 16);
                    }
                }

                sprites3[panelCount + i].setSequence(eye, 4);

            }

            hpBars[i] = Scene.approach(hpBars[i], count, delta, 8);
            int hp = hpBars[i];
            // A count past 100.0 or a bar below 1.0 locks the panel and ends the stage. The loop
            // continues, so later panels are still handled this frame.
            if(count > 6553600 || hp < 65536){
                // offs is passed to getMarkerPos, and its first two entries are then used as the
                // offset from the button centre.
                TileRenderer.getMarkerPos(offs, 1332, 0, 0);

                this.lockedSlot = allocateSprite(1330, buttonPosX + offs[0], buttonPosY + offs[1], 16);
                
                owner.saveIfDirty();
                advanceStage(6);
            }

            buttonPosX += widthOfOneButton;
        }
    }

    private boolean isLeftAligned(){  
        // 65536 is 1.0 in 16.16, so this is true only at exactly full scale.
        if(this.zoomLevel == 65536){
           return true;
        }
        
        return false;
    }

    private boolean isLeftInRange(){
       
        // 26214 is just under 0.4 in 16.16.
        if(Math.abs(this.angleX - this.angleY) < 26214){
           return true;
        }
       
        return false;
               
    }

    // pick a new target at a random distance, turning back where the range would be left
    private void updateLeftTarget(){
        final int prevTarget = this.angleY;

        final int middle = 65536 << 1;
        final int distance = Math.max(prevTarget, middle - prevTarget);
        final int raw = GameScreen.randomRange(leftSpread, distance);
        boolean neg = false;

        // Targets stay in 0..131072, which is 0..2.0. distance is the larger gap to either end, so
        // as long as randomRange stays within its bounds the step fits one way. The code goes down
        // when going up would pass 2.0; otherwise it goes down only if the result stays at or
        // above 0 and a 50% roll passes. For example, prev 100000 and raw 50000: 100000 > 81072,
        // so the new target is 50000.
        if(prevTarget > middle - raw){
            neg = true;
        } else {
            neg = prevTarget >= raw && GameScreen.randomPercent() < 50;
        }

        // The old target becomes the start of the new move.
        this.angleZ = prevTarget;
        this.angleTargetA = prevTarget + (neg ? -raw : raw);
    }

    final boolean isRightAligned(){
        if(this.barValue == 65536){
           return true;
        }
        
        return false;
    }
   
    private boolean isRightInRange(){
       
        if(Math.abs(this.angleAltX - this.angleAltY) < 26214){
           return true;
        }
       
        return false;
               
    }

    private void updateRightTarget(){
        final int prevTarget = this.angleAltY;

        final int middle = 65536 << 1;
        final int distance = Math.max(prevTarget, middle - prevTarget);
        final int rawMin = this.limit;
        final int rawMax = distance;

        final int rawTarget = GameScreen.randomRange(rawMin, rawMax);
        boolean neg = false;

        if(prevTarget > middle - rawTarget){
            neg = true;
        } else {
            neg = prevTarget >= rawTarget && GameScreen.randomPercent() < 50;
        }

        this.angleAltTargetA = prevTarget;
        this.angleAltTargetB = prevTarget + (neg ? -rawTarget : rawTarget);
    }
    
   
   
   private void updateModeOne(int delta){
            switch(this.mapState){
                case 1:
                    this.dialogBox.advance(delta);
                    int speedStat = this.model.getResource(3) / 5;
                    if(!this.dialogBox.isPlaying()){
                        this.dialogBox.setSequence(1359, 20);

                        // queue a sprite on the track under the current offset
                        int sectionSize = 131072 / leftTrackCount;
                        // The range 0..131072 is split into equal sections. With 4 tracks each
                        // section is 32768, and a leftOffset of 131072 gives 4, which is clamped
                        // to the last index 3. leftTrackCount must be positive.
                        int leftAlign = Math.min(this.leftOffset / sectionSize, leftTrackCount - 1);
                        // Sprites queued here start at the track end and travel back toward the
                        // start, with the flip bit set.
                        this.queueLeftSprite(GameScreen.indexOfByte(leftAlign, byteBuffer), true);
                    }
                    tickSprites(delta, 1);

                    if(this.dialogBox.isLooping()){
            
                        // Holding both keys cancels out. The offset moves 65 per time unit, so a
                        // full sweep of 131072 takes about 2016 units.
                        int dir = (downHeld ? 65 : 0);
                        dir += (hasHandler ? -65 : 0);
            
                        int selector = leftOffset + (delta * dir);
     
                        if(selector < 0){
                             selector = 0;
                        } else if(selector > 131072){
                             selector = 131072;
                        }
            
                        leftOffset = selector;
                    }

                    boolean bitsLeft = false;				
                    /*update movement*/
                    for(int i = 1; i < 24; ++i){
                        Animation spr = sprites3[i];
                        if(spr.isPlaying()){
                            bitsLeft = true;

                            int[] offsets = this.iconOffsets[i];
                            int info = offsets[2];
                            if(info != -1){
                                // valid
                                boolean flippedY = (info & 0x10000) != 0;
                                int trackID = info & 0xffff;
                                short[] track = this.leftTracks[trackID];
    
                                int startX;
                                int startY;
                                int endX;
                                int endY;
    
                                if(flippedY){
                                    startX = track[2] << 16;
                                    startY = track[3] << 16;
                                    endX = track[0] << 16;
                                    endY = track[1] << 16;
                                } else {
                                    startX = track[0] << 16;
                                    startY = track[1] << 16;
                                    endX = track[2] << 16;
                                    endY = track[3] << 16;
                                }
        
                                // intersection, relative to others
                                final int intersectionX = track[4] << 16;
        
                                // A track is an L-shaped path: [0],[1] are the start, [2],[3] the
                                // end and [4] the x of the turn. A sprite moves along x until it
                                // sits exactly on the turn x, then along y, then along x to the
                                // end. The exact equality test works only because overshoots below
                                // are clamped onto intersectionX.
                                int dx;
                                int dy;
    
                                int curX = offsets[0];
                                int curY = offsets[1];
        
                                int distanceRaw;
                                final int SPEED_BASE = 1310;
    
                                // entering intersection; if not entered, they seek x first etc..
                                if(curX == intersectionX){
                                    dx = 0;
                                    dy = FixedMath.sign(endY - startY);
                                } else {
                                    dx = FixedMath.sign(endX - startX);
                                    dy = 0;
                                }
    
                                // 1310*delta is scaled by 65536 plus half of speedStat, which is
                                // 1.0 plus speedStat/2 in 16.16. With delta 16 the base step is
                                // 20960, about 0.32 pixel.
                                distanceRaw = FixedMath.multiply(SPEED_BASE * delta, 65536 + (speedStat >> 1));
    
                                if(!flippedY){
                                    // Sprites queued at a track start move at three quarters of
                                    // that speed, and on track 3 at one quarter. Sprites sent back
                                    // from the end keep full speed.
                                    distanceRaw = distanceRaw * 3 / 4;
                                    if(trackID == 3){
                                        distanceRaw /= 3;
                                    }
                                }
    
                                int newX = curX + (dx * distanceRaw);
                                int newY = curY + (dy * distanceRaw);
    
                                // The turn test runs first, so a step long enough to pass both the
                                // turn and the end stops at the turn.
                                if((dx > 0 && curX < intersectionX && newX > intersectionX) || (dx < 0 && curX > intersectionX && newX < intersectionX)){	
        
                                    // force stop
                                    newX = intersectionX;
	
                                } else if((dx > 0 && curX < endX && newX >= endX) || (dx < 0 && curX > endX && newX <= endX)){
                                    // stop moving!
                                    spr.stop();
                                    // bit done!
                                    owner.saveIfDirty();
                                    // Any sprite reaching its end finishes the stage and returns
                                    // at once, so sprites later in the slot order are not moved
                                    // this frame.
                                    advanceStage(3);
                                    return;

                                } else if((dy > 0 && curY < endY && newY >= endY) || (dy < 0 && curY > endY && newY <= endY)){
    
                                    // Snap onto the end y, then push x one unit past the turn so
                                    // curX no longer equals intersectionX. Without the push the
                                    // next frame would take the vertical branch again and run past
                                    // endY, because the overshoot test needs curY to still be
                                    // short of endY.
                                    newY = endY;
    
                                    // force forward
                                    newX = intersectionX + FixedMath.sign(endX - startX);
                                }

                                // collision checking with other sprites on the same track
                                for(int j = 1; j < 24; ++j){
                                    Animation OTHER = sprites3[j];
                                    int[] OTHER_offsets;
                                    if(j != i && OTHER.isPlaying() && (( OTHER_offsets = this.iconOffsets[j])[2] & 0xffff) == trackID){
                                        final int rangeX = Math.abs(OTHER_offsets[0] - newX);
                                        final int rangeY = Math.abs(OTHER_offsets[1] - newY);
            
                                        // Manhattan distance under 196608, which is 3.0 in 16.16.
                                        // Only the track id is compared and the flip bit is masked
                                        // off, so sprites heading opposite ways on one track meet.
                                        // A sprite already off its track (info -1, masked to
                                        // 0xffff) matches no track id below 0xffff.
                                        if(rangeX + rangeY < 98304 + 98304){
                                            final int COLLISION_TAG = 1364;
	
                                            // tag both
                                            spr.setSequence(COLLISION_TAG, 16);
                                            // Info -1 takes the sprite out of movement, but it
                                            // still counts as alive until its sequence stops, so
                                            // the stage cannot end before the tag animation has
                                            // finished.
                                            offsets[2] = -1;
                                            OTHER.stop();
                                            OTHER_offsets[2] = -1;
                                        }
                                    }
                                }

                                offsets[0] = newX;
                                offsets[1] = newY;
                            }
                        }
                    }

                    // spawn the remaining rounds on a timer
                    if(this.bonusRounds > 0){
                        this.bonusTimer -= delta;
                        if(this.bonusTimer <= 0){
                            this.queueLeftSprite(GameScreen.randomRange(0, this.leftTrackCount - 1), false);
                            --this.bonusRounds;
                            ++progress;
                            // The next spawn comes after 1000 plus up to 5000*(1.0 - speedStat/2).
                            // A speedStat of 0 gives up to 5000 and 65536 up to 2500. Above 131072
                            // the upper bound turns negative.
                            this.bonusTimer = 1000 + GameScreen.randomRange(0, (5000 * (65536 - (speedStat >> 1))) >> 16);
                            return;
                        }
                        // While rounds remain, the stage cannot finish even when no sprite is
                        // alive.
                        break;
                    }
                    if(!bitsLeft){
                        // all done
                        advanceStage(2);
                    }
                    break;
                default:
                    break;
            }
    }

    private void queueLeftSprite(int trackID, boolean repeat){
        int spriteType;
        short[] track = this.leftTracks[trackID];
        short left;
        short top;
        if(repeat){
            left = track[2];
            top = track[3];
            spriteType = 1363;
        } else {
            left = track[0];
            top = track[1];
            spriteType = 1361;
        }
        int slot = allocateSprite(spriteType, left << 16, top << 16, 20);
        if(slot != -1){
            // Bit 16 marks a sprite sent from the track end, so track ids must stay below 65536 to
            // keep the flag and the id apart. The id is written only if a slot was free.
            this.iconOffsets[slot][2] = trackID | (repeat ? 65536 : 0);
        }
    }
    
    private void loadLevelData(int levelID){
        
        ResourceStream stream = null;

        try {
            stream = new ResourceStream(levelID);

            // Stream order is: the block count; then per block an offset, a sign and a length
            // followed by that many data bytes; then a marker count with four bytes per marker;
            // and last, one extra byte per block.
            final int n = this.blockTotal = stream.read();

            {
                
                byte[][] chunkMap = new byte[n][];
                this.blockSigns = new byte[n];
                this.blockOffsets = new short[n];
                for(int i = 0; i < n; ++i){
                    this.blockOffsets[i] = (short) (stream.read());
                    this.blockSigns[i] = (byte) (stream.read());
                    final int dataLen;
                    byte[] data = new byte[dataLen = stream.read()];
                    for(int j = 0; j < dataLen; ++j){
                        data[j] = (byte) (stream.read());
                    }
                    chunkMap[i] = data;
                }
                this.blockCodes = chunkMap;
            }

            // levelExtra is sized here but filled last, after the markers, to match the stream
            // order.
            this.levelExtra = new byte[this.blockTotal];

            {
                // four bytes per marker
                byte[] data = new byte[stream.read() << 2];
                for(int i = 0; i < data.length; ++i){
                    data[i] = (byte) (stream.read());
                }

                {
                    final int len;
                    this.pinMarkers = new ByteQuad[len = data.length / 4];
                    for(int i = 0; i < len; ++i){
                        ByteQuad q;
                        q = this.pinMarkers[i] = new ByteQuad();

                        q.p0 = data[(i << 2)];
                        q.p1 = data[(i << 2) + 1];
                        q.p2 = data[(i << 2) + 2];
                        q.p3 = data[(i << 2) + 3];
                    }
                }
            }


            {
                final byte[] extra = this.levelExtra;
                for(int i = 0; i < extra.length; ++i){
                    extra[i] = (byte) (stream.read());
                }
            }
            
        } catch(IOException e){
            // Only these two are cleared on a read error. blockTotal, blockSigns, blockOffsets and
            // pinMarkers may already hold partial data, so test blockCodes for null before use.
            this.blockCodes = null;
            this.levelExtra = null;
            
        } finally {
            // Close errors are ignored so they cannot replace the outcome of the load.
            try {
                if(stream != null){
                    stream.close();
                }
            } catch(Exception e){ }
        }
    }

    private void updateModeTwo(int delta){
            switch(this.mapState){
                case 1:
                    this.blockModel.advance(delta);
                    if(!this.blockModel.isPlaying()){
                        // rightFlag (0 or 16384) is ORed into the sequence id, so the idle loop
                        // matches the side last sought.
                        this.blockModel.setSequence(1371 | this.rightFlag, 20);
                    }
                    tickSprites(delta, 1);

                    if(this.blockModel.isLooping()){
            
                        // pick the nearest track in the pressed direction; the choice is kept until released
                        int dir = 0;
                        // leftDir latches the first direction pressed: -1 means free, 0 down, 1
                        // the other key. It resets only when both keys are up, so holding a key
                        // seeks once rather than every frame. Pressing both keys together never
                        // seeks.
                        if(!this.downHeld && !this.hasHandler){
                            this.leftDir = -1;
                        }
                        if(this.leftDir == -1){
                            if(this.downHeld && !this.hasHandler){
                                dir = 1;
                                this.leftDir = 0;
                            }
                            if(this.hasHandler && !this.downHeld){
                                dir = -1;
                                this.leftDir = 1;
                            }
                            if(this.leftDir != -1){
                                int y = TileRenderer.getWidth(1366, 0);
                                int boardHeight = this.panelHeight - this.panelY;
                                int yy = this.panelY;
                                int hintBest = -1;
                                int hintDist = 0;
                                // The current position in pixels is panelY plus scrollSpeed, a
                                // 16.16 fraction, of boardHeight.
                                int velocityY = yy + FixedMath.multiply(boardHeight, FixedMath.divide(this.scrollSpeed, 65536));
                                for(int i = 0; i < this.blockTotal; ++i){
                                    int sy = this.barBounds[i][3];
                                    // A candidate must lie more than 2 pixels beyond the current
                                    // position in the pressed direction, so the bar already
                                    // selected is skipped.
                                    if((sy < velocityY - 2 && dir < 0) || (sy > velocityY + 2 && dir > 0)){
                                        int dist = sy - velocityY;
    
                                        if(dist < 0){
                                            dist = -dist;
                                        }

                                        // best diff
                                        if(hintBest == -1 || dist < hintDist){				
                                            hintDist = dist;
                                            hintBest = i;
                                        }
                                    }
                                }
                                if(hintBest != -1){
                                    y = this.barBounds[hintBest][3] - yy;
                                    // The chosen bar is stored as a 16.16 fraction of the board.
                                    // With panelY 34, panelHeight 212 and bar y 123 this is
                                    // (89<<16)/178 = 32768, or 0.5. boardHeight must be nonzero.
                                    this.scrollSpeed = (y << 16) / boardHeight;
                                }
                            }
                        }
                    }

                    boolean bitsLeft = false;					
                    /*update movement*/
                    for(int i = 1; i < 24; ++i){
                        Animation spr = sprites3[i];
                        if(spr.isPlaying()){
                            bitsLeft = true;

                            int[] offsets = this.iconOffsets[i];
                            int info = offsets[2];
                            if(info != -1){
                                // valid
                                boolean flippedY = (info & 0x10000) != 0;
                                int trackID = info & 0xffff;
                                
                                short[] track = this.barBounds[trackID];
    
                                int startX;
                                int startY;
                                int endX;
                                int endY;
    
                                if(flippedY){
                                    startX = track[2] << 16;
                                    startY = track[3] << 16;
                                    endX = track[0] << 16;
                                    endY = track[1] << 16;
                                } else {
                                    startX = track[0] << 16;
                                    startY = track[1] << 16;
                                    endX = track[2] << 16;
                                    endY = track[3] << 16;
                                }
        
                                // intersection, relative to others
                                final int intersectionX = track[4] << 16;
        
                                int dx;
                                int dy;
    
                                int curX = offsets[0];
                                int curY = offsets[1];
        
                                int distanceRaw;
                                final int SPEED_BASE = 983;
       
                                // entering intersection; if not entered, they seek x first etc..
                                if(curX == intersectionX){
                                    dx = 0;
                                    dy = FixedMath.sign(endY - startY);
                                } else {
                                    dx = FixedMath.sign(endX - startX);
                                    dy = 0;
                                }
    
                                // This speed is not scaled by stats: 983 per time unit, doubled
                                // for sprites sent from the track end.
                                distanceRaw = SPEED_BASE * delta;
                    
                                // flipped sprites move twice as fast
                                if(flippedY){
                                    distanceRaw <<= 1;
                                }

                                int newX = curX + (dx * distanceRaw);
                                int newY = curY + (dy * distanceRaw);
    
                                // The turn and end handling follow the same rules as in
                                // updateModeOne.
                                if((dx > 0 && curX < intersectionX && newX > intersectionX) || (dx < 0 && curX > intersectionX && newX < intersectionX)){	
        
                                    // force stop
                                    newX = intersectionX;
                                } else if((dx > 0 && curX < endX && newX >= endX) || (dx < 0 && curX > endX && newX <= endX)){
                                    // stop moving!
                                    spr.stop();
                                    // bit done!
                                    if(spr.index == 1369){
                                        owner.saveIfDirty();
                                        advanceStage(3);
                                        return;			
                                    } else {
                                        // Only a 1369 sprite, queued from a track start, ends the
                                        // stage on arrival. Any other sprite that arrives becomes
                                        // 1375 and leaves its track.
                                        final int BAD = 1375;

                                        spr.setSequence(BAD, 16);
                                        offsets[2] = -1;
                                    }
                                } else if((dy > 0 && curY < endY && newY >= endY) || (dy < 0 && curY > endY && newY <= endY)){
    
                                    newY = endY;
    
                                    // force forward
                                    newX = intersectionX + FixedMath.sign(endX - startX);
                                }

                                // collision checking with other sprites on the same track
                                for(int j = 1; j < 24; ++j){
                                    Animation OTHER = sprites3[j];
                                    int[] OTHER_offsets;
                                    if(j != i && OTHER.isPlaying() && (( OTHER_offsets = this.iconOffsets[j])[2] & 0xffff) == trackID){
                                        final int rangeX = Math.abs(OTHER_offsets[0] - newX);
                                        final int rangeY = Math.abs(OTHER_offsets[1] - newY);
            
                                        if(rangeX + rangeY < 98304 + 98304){
                                            final int COLLISION_TAG = 1375;

                                            // tag both
                                            spr.setSequence(COLLISION_TAG, 16);
                                            offsets[2] = -1;
                                            OTHER.stop();
                                            OTHER_offsets[2] = -1;
                                        }
                                    }
                                }

                                offsets[0] = newX;
                                offsets[1] = newY;
                            }
                        }
                    }

                    // spawn the remaining rounds on a timer
                    if(this.rightBonusRounds > 0){
                        this.rightBonusTimer -= delta;
                        if(this.rightBonusTimer <= 0){
                            this.queueRightSprite(GameScreen.randomRange(0, this.markerCount - 1), false);
                            --this.rightBonusRounds;
                            ++progress;
                            // The spacing here is fixed at 2000 plus up to 3000 and does not
                            // depend on stats.
                            this.rightBonusTimer = 2000 + GameScreen.randomRange(0, 3000);
                            return;
                        }
                        break;
                    }
                    if(!bitsLeft){
                        // all done
                        advanceStage(2);
                    }
                    break;
                default:
                    break;
            }
    }

   
    private void seekRightTrack(int dir){
        int y = TileRenderer.getWidth(1374, 0);
        int yy = this.panelHeight - this.panelY;
        int y0 = this.panelY;
        int center = this.width / 2;
       
        int hintBest = -1;
        int hintDist = 0;
        for(int i = 0; i < this.blockTotal; ++i){
            short[] bar = this.barBounds[i];
            int sx = bar[2];
            int sy = bar[3];
            // Only bars whose end x lies on the pressed side of the screen centre count. Among
            // those, the one nearest in y to the current position wins.
            if((sx < center && dir < 0) || (sx > center && dir > 0)){
                int delta = sy - (y0 + FixedMath.multiply(yy, FixedMath.divide(this.scrollSpeed, 65536)));
    
                if(delta < 0){
                    delta = -delta;
                }

                // best diff
                if(hintBest == -1 || delta < hintDist){				
                    hintDist = delta;
                    hintBest = i;
                }
            }
        }
        if(hintBest != -1){
            if(dir > 0){
                // 16384 is ORed into sequence ids to pick the right-side variant.
                this.rightFlag = 16384;
            } else {
                this.rightFlag = 0;
            }
            this.blockModel.setSequence(1372 | this.rightFlag, 16);
            // This is the same fraction as in updateModeTwo. The hint sprite then starts at the
            // chosen bar's end.
            this.scrollSpeed = ((this.barBounds[hintBest][3] - y0) << 16) / yy;
        
            // spawn hinting icons, guiding the player
            queueRightSprite(hintBest, true);
        }
    }

    private void queueRightSprite(int trackID, boolean marked){
        int spriteType;
        short[] track = this.barBounds[trackID];
        short left;
        short top;
        if(marked){
            left = track[2];
            top = track[3];
            spriteType = 1377;
        } else {
            left = track[0];
            top = track[1];
            spriteType = 1369;
        }
        int slot = allocateSprite(spriteType, left << 16, top << 16, 20);
        if(slot != -1){
            this.iconOffsets[slot][2] = trackID | (marked ? 65536 : 0);
        }
    }
    

   
}
