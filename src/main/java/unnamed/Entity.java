/*
 * Models one placed object on the level map. place loads its static flags, name and sprite from
 * the level tables and restores a packed value from the day board's card map, and commit writes
 * that value back whenever mode, effect or delay bits change. A numeric kind, looked up from the
 * opcode, selects the behaviour in setState, advance, handleEvent and render, and a mode number
 * drives the animation transitions. Drawing uses an array of Animation parts: part 0 is the
 * primary sprite, part 1 an overlay anchored at part 0's markers, and parts 2 and up hold
 * kind-specific layers. Slot claims, footprint collision and a corner-placed partner for kind 8
 * tie the object to others on the map, and the static scratch array is one temporary buffer shared
 * by all instances.
 */
package unnamed;

public class Entity implements ResourceIndex, InputListener
{
	/**
	 * Every instance uses this as a temporary output buffer for computeCorner, computeOffset,
	 * marker lookups and render. Each use overwrites it, so a caller must read the values before
	 * calling anything else that fills it.
	 */
	protected static final int[] scratch = new int[10];

	protected final MenuScene world;
	protected final GameScreen	level;

	private int						opcode;
	private int						handle;
	private short					nameId;
	/**
	 * Static behaviour bits loaded from the level tables for the opcode in place; afterwards only
	 * markHidden changes them.
	 */
	private int						flags;
	/**
	 * Bits set and cleared while running, such as 128 for a looping primary, 256 and 512 for the
	 * two effects, and 16384, 32768 and 65536, which commit persists; place resets them to 0.
	 */
	private int						runtimeFlags;
	/**
	 * Current state number, set through setState or directly by setDirectional, updateAnim and
	 * beginAltTurn.
	 */
	private int						mode;
	/**
	 * Time since the last setState; opcode 8 is removed once it passes 1500.
	 */
	private int						elapsed;

	private int						posX;
	private int						posY;
	private int						direction;
	private byte					widthTiles;
	private byte					heightTiles;
	private boolean					selected;

	/**
	 * Countdown for the bit 26/27 effects: tick adds to it and starts an effect once it passes
	 * 300.
	 */
	private short					delay;
	/**
	 * Accumulates advance steps and feeds one tick each time it passes 4000.
	 */
	private int						timer;

	protected boolean				visible;
	/**
	 * Set whenever position, direction, offset or bounds change, so refreshCache recomputes the
	 * cached coordinates only when needed.
	 */
	private boolean					dirty;

	private int						cachedX;
	private int						cachedY;
	/**
	 * Slot claims: one bit per slot for per-slot objects, -1 for a whole-object claim, and 0 when
	 * nothing is claimed.
	 */
	private int						slotMask;
	/**
	 * Number that render draws for opcode 8.
	 */
	private int						shownAmount;
	/**
	 * Last animation passed to setAnim, or -1; setDirection uses it to pick the directional frame
	 * again.
	 */
	private short					savedAnim;

	/**
	 * Index 0 is the primary sprite and always exists, 1 is the overlay, and 2 and up are
	 * kind-specific layers grown on demand.
	 */
	private Animation[]				parts;

	/**
	 * Sequence that moveFixed emits at animation markers, or -1 for none.
	 */
	private short					shape;
	private int						offsetX;
	private int						offsetY;

	/**
	 * Up to two units attached by attachLink; render draws them when flag bit 33554432 is set.
	 */
	private Unit					linkA;
	private Unit					linkB;

	public final DayPlanner getBoard()
	{
		return level.getAchievementStore();
	}

	public final GameScene getTables()
	{
		return level.getProgressStore();
	}

	public final boolean isVisible()
	{
		return visible;
	}

	/**
	 * Part 0 is created here, so getPart(0), hasPrimaryPart and setPrimaryAction never see null.
	 */
	public Entity( MenuScene scene )
	{
		world = scene;
		level = scene.display;
		parts = new Animation[ 1 ];
		parts[ 0 ] = new Animation();
	}

	/**
	 * Sets up the object for opcode code at (x, y) facing dir. A slot of -1 means the object has
	 * no stored card-map value, so it starts from 0. The stored value has the layout that commit
	 * writes: the low 24 bits hold mode or delay, bit 24 is the attack effect and bit 25 the
	 * secondary effect.
	 */
	public void place( int code, int x, int y, int dir, int slot )
	{
		GameScene levelTables = level.getProgressStore();
		DayPlanner dayBoard = level.getAchievementStore();
		setPosition( x, y );
		setDirection( dir );
		opcode = code;
		handle = slot;
		flags = levelTables.getFlags( code );
		runtimeFlags = 0;
		nameId = ( short ) levelTables.getNameId( code );
		offsetX = 0;
		offsetY = 0;
		linkB = null;
		linkA = null;
		// This sets bit 128 in runtimeFlags, which setPrimaryAction reads to pick 20 instead of 16. It
		// must come after runtimeFlags is zeroed and before setAnim or setPrimaryAction below.
		addFlags( 128 );
		slotMask = 0;
		int sprite = levelTables.getSpriteId( code );
		int anim = levelTables.getStateAnim( code, 0 );
		// Opcode 112 draws the layer sprite supplied by the tables instead of its own.
		if ( code == 112 )
			sprite = levelTables.getLayerSprite();

		// A 234 sprite that has a state animation goes through setAnim, so the frame follows
		// direction. Otherwise savedAnim is cleared, so later direction changes leave the fixed
		// sprite alone.
		if ( sprite == 234 && anim != 0 )
			setAnim( anim );
		else {
			savedAnim = -1;
			setPrimaryAction( sprite );
		}
		shape = -1;

		int stored = -1;
		if ( handle == -1 )
			stored = 0;
		else {
			int layout = levelTables.getShownLayout();

			stored = dayBoard.getCardMapValue( layout, handle );
		}
		int state = 0;
		if ( code == 9 )
			state = 1;
		else if ( code == 98 ) {
			state = stored & 0xFFFFFF;
			// A stored state expires when more than 1440 lies between the stored time and the
			// current day. This applies only when a non-zero layout is shown and a time was
			// stored.
			if ( ( state != 0 )
					&& ( levelTables.getShownLayout() != 0 ) ) {
				int day = dayBoard.getDay();
				int storedTime = -1;
				if ( handle != -1 ) {
					int layout = levelTables.getShownLayout();

					storedTime = dayBoard.getCardMapTime( layout, handle );
				}
				if ( ( storedTime != -1 ) && ( day - storedTime > 1440 ) )
					state = 0;
			}
		} else if ( levelTables.getKind( code ) == 16 )
			state = stored & 0xFFFFFF;
		// setState runs after the fields above are set because it reads kind, opcode and
		// direction, and for opcode 98 it commits at once.
		setState( state );
		if ( ( stored & 0x1000000 ) != 0 )
			startAttack();
		if ( ( stored & 0x2000000 ) != 0 )
			startSecondary();
		// 201326592 is bits 26 and 27 (67108864 | 134217728), and 768 is runtimeFlags bits 256 and 512.
		// Only an entity with either flag bit and neither effect running restores its delay.
		if ( ( hasFlag( 201326592 ) )
				&& ( !hasRuntimeFlag( 768 ) ) ) {
			// The short cast keeps the low 16 bits of the 24-bit field. tick fires once delay
			// passes 300, so a restored delay of 250 fires after 51 more units.
			delay = ( short ) ( stored & 0xFFFFFF );
			timer = 0;
			if ( delay == 0 )
				delay = ( short ) GameScreen.randomRange( 0, 100 );
		}
		// Kind 10 spawns a companion item at the same spot with the same handle and raises it with
		// offset 20. Its code is 52 by default, or 54, 56 or 58 for opcodes 53, 55 and 57.
		if ( getKind() == 10 ) {
			int extraCode = 52;
			if ( code == 53 )
				extraCode = 54;
			else if ( code == 55 )
				extraCode = 56;
			else if ( code == 57 )
				extraCode = 58;
			Entity extra = world.createItem( extraCode, posX, posY, direction, handle );
			extra.setOffset( 20 );
		}
		// Kind 8 spawns its partner, code 46, at the corner computeCorner gives; getPartner later
		// finds it again at that position.
		if ( getKind() == 8 ) {
			int[] corner = scratch;

			computeCorner( corner );
			world.createItem( 46, corner[ 0 ], corner[ 1 ], corner[ 2 ], -1 );
		}
	}

	/**
	 * A kind 8 object removes its corner partner first, since getPartner finds that partner from
	 * this object's position.
	 */
	public final void remove() {
		if ( getKind() == 8 )
			getPartner().remove();
		world.removeItem( this );
		linkB = ( this.linkA = null );
		GameScreen.collectGarbage();
	}

	public final void setSelected( boolean value ) {
		selected = value;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final int getOpcode() {
		return opcode;
	}

	public final int getKind() {
		return level.getProgressStore().getKind( opcode );
	}

	public final int getHandle() {
		return handle;
	}

	/**
	 * Returns a text id, where -10 means the text was first written into slot -10. Flag 16384
	 * names a character by handle, and handle 0 uses the active text. Flag 64 collects characters
	 * whose slot equals this opcode's tile index: none gives 198, one fills template 199 and two
	 * fill template 200; matches past the second are ignored.
	 */
	public final int getTitle() {
		int result;
		if ( hasFlag( 16384 ) ) {
			if ( handle == 0 ) {
				level.setSlotValue( -10, level.getActiveText() );
				result = -10;
			} else {
				result = level.getAchievementStore().getCharacterNameId( handle );
			}
		} else if ( hasFlag( 64 ) ) {
			int first = -1;
			int second = -1;
			int opTileIndex = level.getProgressStore().indexOfTile( opcode );
			DayPlanner dayBoard = level.getAchievementStore();
			int tagCount = dayBoard.getCharacterTotal();
			for ( int i = 0; i < tagCount; i++ ) {
				int tagOpRank = dayBoard.getCharacterSlot( i );
				if ( tagOpRank == opTileIndex ) {
					if ( first == -1 )
						first = i;
					else if ( second == -1 )
						second = i;
				}
			}
			if ( ( first == -1 ) && ( second == -1 ) ) {
				result = 198;
			} else {
				// Character 0 uses the active text instead of a name lookup, as in the handle 0
				// case above.
				Effect firstText = first == 0 ? level.getActiveText() : level.getText( dayBoard.getCharacterNameId( first ) );

				if ( second == -1 ) {
					level.setSlotTextWith( -10, 199, firstText );
				} else {
					Effect secondText = level.getText( dayBoard.getCharacterNameId( second ) );
					level.setSlotPairFrom( -10, 200, firstText, secondText );
				}
				result = -10;
			}
		} else {
			result = nameId;
		}
		return result;
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	public final void setPosition( int x, int y ) {
		dirty = true;
		posX = x;
		posY = y;
	}

	public final boolean hasFlag( int bits ) {
		return ( flags & bits ) != 0;
	}

	/**
	 * Sets the static flag bit 16384, which makes getTitle name a character and lifts the
	 * marker-less position in getPixelPos.
	 */
	public final void markHidden() {
		flags |= 16384;
	}

	public final boolean hasRuntimeFlag( int bits ) {
		return ( runtimeFlags & bits ) != 0;
	}

	/**
	 * Runtime bit 128 makes setPrimaryAction use loop mode 20 instead of 16.
	 */
	private void setLooping( boolean on ) {
		if ( on )
			addFlags( 128 );
		else
			clearFlags( 128 );
	}

	public final void addFlags( int bits ) {
		runtimeFlags |= bits;
	}

	public final void clearFlags( int bits ) {
		// bits ^ 0xFFFFFFFF equals ~bits, so only the given bits are cleared.
		runtimeFlags &= ( bits ^ 0xFFFFFFFF );
	}

	/**
	 * Runtime bit 8192 is mirrored onto the kind-8 partner, so both halves carry it.
	 */
	public final void freeze() {
		addFlags( 8192 );
		if ( getKind() == 8 )
			getPartner().addFlags( 8192 );
	}

	public final void unfreeze() {
		clearFlags( 8192 );
		if ( getKind() == 8 )
			getPartner().clearFlags( 8192 );
	}

	public final void moveTo( int x, int y, int dir ) {
		// The partner is looked up before the move because getPartner searches at the corner of
		// the current position.
		Entity partner = null;
		if ( getKind() == 8 ) {
			partner = getPartner();
		}
		setPosition( x, y );
		setDirection( dir );
		if ( partner != null ) {
			// The partner sits at this entity's corner and moves along with it
			int[] corner = scratch;
			computeCorner( corner );
			partner.moveTo( corner[ 0 ], corner[ 1 ], corner[ 2 ] );
		}
	}

	/**
	 * Recomputes only when dirty, then adds the stored offset to each cached value.
	 */
	private void refreshCache() {
		if ( dirty ) {
			dirty = false;
			int screenY = level.getProgressStore().tileToScreenY( posX, posY );
			cachedX = ( screenY + offsetX );
			cachedY = ( screenY + offsetY );
		}
	}

	/**
	 * Flag 16 objects return getTitle's value; all others return 4.
	 */
	public int getRange() {
		int range;
		if ( hasFlag( 16 ) )
			range = getTitle();
		else
			range = 4;
		return range;
	}

	/**
	 * Writes the projected position into out[0] and out[1], shifted by the first marker of the
	 * primary animation's current frame. Marker pixel offsets are shifted left 16 to match the
	 * scale of projectX and projectY. Kind 16 always measures against sequence 321, frame 0. out
	 * must hold at least two ints.
	 */
	public final void getPixelPos( int[] out ) {
		GameScene levelTables = level.getProgressStore();
		int markX = 0;
		int markY = 0;

		Animation primary = getPart( 0 );
		int sequence = primary.index;
		int frame = primary.frame;
		if ( getKind() == 16 ) {
			sequence = 321;
			frame = 0;
		}
		if ( sequence != -1 )
			if ( TileRenderer.countMarkers( sequence, frame ) > 0 ) {
				TileRenderer.getMarkerPos( out, sequence, frame, 0 );
				markX = out[ 0 ];
				markY = out[ 1 ];
			} else if ( hasFlag( 16384 ) ) {
				// With no marker, hidden-flagged objects are lifted by 7 or 38 depending on the
				// world's mode.
				markY -= ( world.isModeTwo() ? 7 : 38 );
			}
		int x = posX;
		int y = posY;

		int px = levelTables.projectX( x, y ) + ( markX << 16 );
		int py = levelTables.projectY( x, y ) + ( markY << 16 );
		out[ 0 ] = px;
		out[ 1 ] = py;
	}

	/**
	 * Converts the position to tile indices, adds the slot's per-direction offset from the tables,
	 * converts back and writes the slot position into out[0] and out[1].
	 */
	public final void computeOffset( int[] out, int index ) {
		GameScene levelTables = level.getProgressStore();

		int tx = GameScene.coordToIndex( posX );

		int ty = GameScene.coordToLevel( posY );

		int dx = levelTables.getSlotOffsetX( opcode, index, direction );
		int dy = levelTables.getSlotOffsetY( opcode, index, direction );
		int x = tx + dx;
		int y = ty + dy;

		out[ 0 ] = GameScene.tileToCoord( x );
		out[ 1 ] = GameScene.coordToTile( y );
	}

	/**
	 * Returns the walkable slot nearest the target by Manhattan distance, or -1 if the opcode has
	 * no slots or none qualifies. With avoidOccupied, claimed slots are skipped, and so are slots
	 * whose tile holds a unit other than ignored, unless flag 4194304 is set. Ties keep the lower
	 * slot, so distances 5, 3 and 3 pick slot 1.
	 */
	public final int findBestSlot( int targetX, int targetY, boolean avoidOccupied, Unit ignored )
	{
		GameScene tables = level.getProgressStore();
		int[] pos = scratch;
		int count;
		if ( ( count = tables.getSlotCount( opcode ) ) > 0 )
		{
			int bestSlot = -1;
			int bestDist = Integer.MAX_VALUE;
			for ( int slot = 0; slot < count; slot++ )
			{
				if ( avoidOccupied && ( ( slotMask & 1 << slot ) != 0 ) )
					continue;
				computeOffset( pos, slot );
				int x = pos[ 0 ];
				int y = pos[ 1 ];
				if ( !tables.isWalkableAt( x, y ) )
					continue;
				if ( ( avoidOccupied ) && ( !hasFlag( 4194304 ) ) )
				{
					int candX = GameScene.coordToIndex( x );
					int candY = GameScene.coordToLevel( y );
					int excluded = 0;
					// The unit scan stops at the first unit found on the candidate tile.
					Unit[] otherUnits = world.getSprites();
					for ( int idx = 0; ( idx < otherUnits.length ) && ( excluded == 0 ); idx++ )
					{
						Unit unit;
						if ( ( unit = otherUnits[ idx ] ) == ignored )
							continue;
						int ux = GameScene.coordToIndex( unit.getX() );

						int uy = GameScene.coordToLevel( unit.getY() );

						if ( ( ux == candX ) && ( uy == candY ) )
							excluded = 1;
					}
					if ( excluded != 0 )
						continue;
				}
				int dist = Math.abs( targetX - x ) + Math.abs( targetY - y );
				if ( dist < bestDist )
				{
					bestDist = dist;
					bestSlot = slot;
				}
			}

			return bestSlot;
		}

		return -1;
	}

	/**
	 * Claims by one of three rules chosen by flag. Bit 4194304 always succeeds without recording
	 * anything. Bit 8388608 records one bit per slot and fails if that bit is taken. Otherwise the
	 * whole object is claimed as -1, only when nothing is claimed yet. Example: with a per-slot
	 * mask of 2, claiming slot 0 succeeds and leaves 3, while claiming slot 1 fails.
	 */
	public final boolean claimSlot( int slot )
	{
		boolean claimed = false;
		if ( this.hasFlag( 4194304 ) )
			claimed = true;
		else if ( this.hasFlag( 8388608 ) )
		{
			if ( ( this.slotMask & 1 << slot ) == 0 )
			{
				claimed = true;
				this.slotMask |= 1 << slot;
			}
		}
		else if ( this.slotMask == 0 )
		{
			claimed = true;
			this.slotMask = -1;
		}

		return claimed;
	}

	/**
	 * Per-slot objects must pass the slot given to claimSlot. A whole-object claim is released all
	 * at once, whatever the index.
	 */
	public final void releaseSlot( int index )
	{
		if ( this.hasFlag( 8388608 ) )
			this.slotMask &= ( 1 << index ^ 0xFFFFFFFF );
		else
			this.slotMask = 0;
	}

	/**
	 * True when nothing is claimed. Shared objects (flag 4194304) always report true because their
	 * claims are never recorded.
	 */
	public final boolean hasNoSlots() {
		boolean res;
		if ( hasFlag( 4194304 ) )
			res = true;
		else
			res = slotMask == 0;
		return res;
	}

	public final boolean hasFreeSlot() {
		boolean res;
		if ( hasNoSlots() ) {
			res = true;
		} else {
			// If getSlotCount is 0 the bitmask is 0, so a claimed object reports no free slot.
			int i = this.level.getProgressStore().getSlotCount( this.opcode );
			int bitmask = ( 1 << i ) - 1;
			// With per-slot claims and 3 slots the full mask is 7, so a mask of 5 still has a free
			// slot. A whole claim (-1) holds every bit.
			res = ( this.slotMask & bitmask ) != bitmask;
		}
		return res;
	}

	/**
	 * Packs mode, effect bits, delay and persisted runtime bits into one int and stores it in the
	 * card map under the shown layout and the handle; handle -1 stores nothing. place reads bits
	 * 24 and 25 back to restart effects. Example: kind 16 in mode 2 with runtime bit 65536 stores
	 * 2 | 1 << 28 = 268435458.
	 */
	public final void commit()
	{
		if ( this.handle == -1 )
			return;
		GameScene levelTables = this.level.getProgressStore();
		DayPlanner dayBoard = this.level.getAchievementStore();

		int value = 0;
		if ( this.opcode == 98 )
			value = this.mode;
		else if ( this.getKind() == 16 )
			value = this.mode;
		if ( this.hasFlag( 67108864 ) && this.hasRuntimeFlag( 256 ) )
			value |= 1 << 24;
		if ( this.hasFlag( 134217728 ) && this.hasRuntimeFlag( 512 ) )
			value |= 1 << 25;
		// Delay shares the low bits with mode and is saved only while layout 0 is shown, the same
		// condition under which tick counts.
		if ( ( levelTables.getShownLayout() == 0 ) && ( this.hasFlag( 201326592 ) ) )
			value |= this.delay;
		if ( this.hasRuntimeFlag( 32768 ) )
			value |= 1 << 27;
		if ( this.hasRuntimeFlag( 16384 ) )
			value |= 1 << 26;
		if ( this.hasRuntimeFlag( 65536 ) )
			value |= 1 << 28;

		int layout = levelTables.getShownLayout();
		dayBoard.setCardMap( layout, this.handle, value );
	}

	/**
	 * Kind 16 is idle only when neither part 0 nor part 1 is playing and its mode is not 1; every
	 * other kind is idle in mode 0.
	 */
	public boolean isIdle() {
		boolean idle;
		if ( getKind() == 16 ) {
			if ( ( !hasPrimaryPart() ) && ( !hasPart( 1 ) ) && ( this.mode != 1 ) )
				idle = true;
			else
				idle = false;
		} else if ( this.mode == 0 )
			idle = true;
		else
			idle = false;
		return idle;
	}

	/**
	 * A kind 16 object with part 0 or 1 still playing is never on target; otherwise the result is
	 * true only in mode 1.
	 */
	public final boolean isOnTarget() {
		boolean res;
		if ( ( getKind() == 16 ) && ( ( hasPrimaryPart() ) || ( hasPart( 1 ) ) ) ) {
			res = false;
		} else {
			if ( mode == 1 ) {
				res = true;
			} else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Applies newMode through the branch for this kind, then always stores the mode, resets
	 * elapsed and, for opcode 98, commits. Kinds 2, 17, 19 and 30 set a shape and state animation
	 * 1 in mode 1, and clear the shape with animation 0 otherwise. The opcode 98 branch is reached
	 * only when the kind matches none of the earlier tests.
	 */
	private void setState( int newMode )
	{
		int kind = this.getKind();

		if ( kind == 2 )
		{
			int newShape = -1;
			boolean on = false;
			switch ( newMode )
			{
			case 1:
				newShape = 56;
				on = true;
			}

			this.shape = ( ( short ) newShape );
			this.applyState( on ? 1 : 0 );
		}
		else if ( kind == 17 )
		{
			this.mode = newMode;

			int newShape = -1;
			boolean on = false;
			switch ( newMode )
			{
			case 1:
				newShape = 53;
				on = true;
			}

			this.shape = ( ( short ) newShape );
			this.applyState( on ? 1 : 0 );
		}
		else if ( kind == 19 )
		{
			this.mode = newMode;

			int newShape = -1;
			boolean on = false;
			switch ( newMode )
			{
			case 1:
				newShape = 53;
				on = true;
			}

			this.shape = ( ( short ) newShape );
			this.applyState( on ? 1 : 0 );
		}
		else if ( kind == 3 )
		{
			// Part 2 plays a directional animation: 582 looping in mode 1, and 581 or 583 once in
			// modes 2 and 3; any other mode stops it. When a one-shot ends, advance moves mode 2
			// on to 1 and mode 3 on to 0.
			int anim = -1;
			boolean loop = true;
			switch ( newMode )
			{
			case 1:
				anim = 582;
				break;
			case 2:
				anim = 581;
				loop = false;
				break;
			case 3:
				anim = 583;
				loop = false;
			}

			Animation part = this.getOrCreatePart( 2 );
			if ( anim != -1 )
				part.setSequence( this.level.getProgressStore().getDirectionalSprite( anim, this.direction ), loop ? 20 : 16 );
			else
				part.stop();
		}
		else if ( kind == 7 )
		{
			// Mode 1 plays state animation 1 once with shape 53. When it ends, advance switches to
			// mode 2, which takes the looping animation 0.
			int alt = 0;
			boolean on = true;
			int newShape = -1;
			switch ( newMode )
			{
			case 1:
				alt = 1;
				on = false;
				newShape = 53;
			}

			this.shape = ( ( short ) newShape );
			this.setLooping( on );
			this.applyState( alt );
		}
		else if ( kind == 8 )
		{
			// Plays the opcode's state animation 1, 2 or 3 on part 2, looping only in mode 1; mode
			// 0 stops the part. When the part ends, advance sends mode 2 to 1 and any other mode
			// to 0.
			this.mode = newMode;

			int altIndex = -1;
			int loopMode = 20;
			switch ( newMode )
			{
			case 1:
				altIndex = 1;
				break;
			case 2:
				altIndex = 2;
				loopMode = 16;
				break;
			case 3:
				altIndex = 3;
				loopMode = 16;
			}

			if ( altIndex != -1 )
			{
				GameScene levelTables = this.level.getProgressStore();
				int anim = levelTables.getStateAnim( this.opcode, altIndex );
				int sequence = levelTables.getDirectionalSprite( anim, this.direction );
				this.getOrCreatePart( 2 ).setSequence( sequence, loopMode );
			}
			else
			{
				this.getOrCreatePart( 2 ).stop();
			}
		}
		else if ( kind == 10 )
		{
			this.mode = newMode;

			int alt = -1;

			int offset = 0;
			switch ( newMode )
			{
			case 0:
				alt = 0;
				offset = 0;
				// The runtimeFlags bit must change before updateBounds reads it. Mode 1 lifts the
				// footprint; mode 0 restores it.
				this.clearFlags( 64 );
				break;
			case 1:
				alt = 1;
				offset = -15;
				this.addFlags( 64 );
			}

			this.applyState( alt );
			this.updateBounds( !this.hasRuntimeFlag( 64 ) );
			this.setOffset( offset );
		}
		else if ( kind == 30 )
		{
			this.mode = newMode;

			int newShape = -1;
			boolean on = false;
			switch ( newMode )
			{
			case 1:
				newShape = 53;
				on = true;
			}

			this.shape = ( ( short ) newShape );
			this.applyState( on ? 1 : 0 );
		}
		else if ( kind == 16 )
		{
			// Mode 1 fills the stacked parts with variant 1 and sets overlay 326, or 316 when
			// wide. Mode 2 refills the parts with variant 0 only when wide. Mode 3 uses action
			// 324, and any other mode uses 321.
			this.mode = newMode;

			int action = -1;
			switch ( newMode )
			{
			case 1:
				this.fillParts( 1 );
				action = 325;
				int overlayAction = 326;
				if ( this.isWide() )
				{
					action = 322;
					overlayAction = 316;
				}
				Animation overlay = this.getOrCreatePart( 1 );
				overlay.setSequence( overlayAction, 16 );

				overlay.reset();
				break;
			case 2:
				if ( this.isWide() )
				{
					this.fillParts( 0 );
					action = 322;
					Animation wideOverlay = this.getOrCreatePart( 1 );
					wideOverlay.setSequence( 316, 16 );
					wideOverlay.reset();
				}
				else
				{
					action = 323;
				}
				break;
			case 3:
				action = 324;
				break;
			default:
				action = 321;
			}

			// Bit 128 is cleared so the primary action plays in mode 16, and part 0 then restarts.
			this.clearFlags( 128 );
			this.setPrimaryAction( action );

			this.getPart( 0 ).reset();
		}
		else if ( this.opcode == 98 )
		{
			// Mode 1 plays action 52 on part 1 in mode 4 with state animation 2. Mode 2 plays it
			// in mode 20 with animation 1 once, and advance returns to mode 1 when the primary
			// part ends. Any other mode stops part 1.
			boolean looping = true;
			int alt = 0;
			switch ( newMode )
			{
			case 1:
				this.setPartAction( 52, 4 );
				alt = 2;
				break;
			case 2:
				this.setPartAction( 52, 20 );
				alt = 1;
				looping = false;
				break;
			default:
				this.clearPart();
			}

			this.setLooping( looping );
			this.applyState( alt );
		}
		else if ( kind == 25 )
		{
			// Kinds 25, 28 and 29 follow the kind 7 pattern with shapes 53, 39 and 38, but advance
			// has no automatic follow-up for them.
			int alt = 0;
			boolean looping = true;
			byte newShape = -1;
			switch ( newMode )
			{
			case 1:
				alt = 1;
				looping = false;
				newShape = 53;
			}

			this.shape = newShape;
			this.setLooping( looping );
			this.applyState( alt );
		}
		else if ( kind == 28 )
		{
			int alt = 0;
			boolean looping = true;
			byte newShape = -1;
			switch ( newMode )
			{
			case 1:
				alt = 1;
				looping = false;
				newShape = 39;
			}

			this.shape = newShape;
			this.setLooping( looping );
			this.applyState( alt );
		}
		else if ( kind == 29 )
		{
			int alt = 0;
			boolean looping = true;
			byte newShape = -1;
			switch ( newMode )
			{
			case 1:
				alt = 1;
				looping = false;
				newShape = 38;
			}

			this.shape = newShape;
			this.setLooping( looping );
			this.applyState( alt );
		}
		// Branches that store the mode themselves still reach this line, so the mode always ends
		// as newMode.
		this.mode = newMode;
		this.elapsed = 0;
		if ( this.opcode == 98 )
			this.commit();
	}

	/**
	 * Adds step to elapsed, runs the delay timer, then advances the parts by kind and applies the
	 * automatic mode transitions.
	 */
	public void advance( int step )
	{
		elapsed += step;
		// The delay timer runs only while neither effect (runtime 256 or 512) is active. With
		// steps of 16 it reaches 4016 after 251 calls, ticks once and keeps the remaining 16.
		if ( ( hasFlag( 201326592 ) ) && ( !hasRuntimeFlag( 768 ) ) )
		{
			timer += step;
			if ( timer > 4000 )
			{
				timer -= 4000;
				tick( 1 );
			}
		}
		// Runtime bit 1, set by setAction for actions 46 and 47, replaces the part step with the
		// world's last delta; elapsed and timer above have already used the original step.
		if ( hasRuntimeFlag( 1 ) )
			step = world.getLastDelta();
		int code = opcode;
		int kind = getKind();
		if ( kind == 3 )
		{
			this.moveFixed( step );
			this.advancePart( step, 2 );
			if ( !this.hasPart( 2 ) )
				if ( this.mode == 2 )
					this.setState( 1 );
				else if ( this.mode == 3 )
					this.setState( 0 );
		}
		else if ( kind == 16 )
		{

			// Kind 16 advances its stacked parts 2 through count + 1 before the primary and
			// overlay.
			int count = this.getPartCount();
			for ( int m = 0; m < count; m++ )
				this.advancePart( step, m + 2 );
			this.moveFixed( step );
		}
		else
		{
			moveFixed( step );
			if ( ( !hasPrimaryPart() ) && ( kind == 7 ) )
				setState( 2 );
			else if ( ( !hasPrimaryPart() ) && ( opcode == 98 ) && ( mode == 2 ) )
				setState( 1 );
			if ( kind == 8 )
			{
				advancePart( step, 2 );
				if ( !hasPart( 2 ) )
					if ( mode == 2 )
						setState( 1 );
					else
						setState( 0 );
			}
		}

		// Opcode 7 lives until its primary animation ends. Opcode 8 lives 1500, the same span over
		// which render raises its number.
		if ( code == 7 )
		{
			if ( !hasPrimaryPart() )
				remove();
		}
		else if ( ( code == 8 ) && ( elapsed > 1500 ) )
		{
			remove();
		}
	}

	/**
	 * Scales step by the speed bits, advances parts 0 and 1, and emits shape points at the
	 * animation's markers.
	 */
	protected final void moveFixed( int step )
	{
		// 81920 and 49152 are 1.25 and 0.75 in 16.16 fixed point, so runtime 2048 speeds the parts
		// up and 4096 slows them down: a step of 16 becomes 20 or 12.
		if ( hasRuntimeFlag( 2048 ) )
			step = FixedMath.multiply( step << 16, 81920 ) >> 16;
		else if ( hasRuntimeFlag( 4096 ) )
			step = FixedMath.multiply( step << 16, 49152 ) >> 16;
		boolean firedCallback = advancePart( step, 0 );
		// Part 1 is advanced in its own call, not inside an ||, so it still moves when part 0
		// already returned true.
		if ( advancePart( step, 1 ) )
			firedCallback = true;
		if ( ( shape != -1 ) && ( firedCallback ) )
		{
			int[] marker = scratch;

			Animation primary = this.getPart( 0 );
			Animation overlay = this.getPart( 1 );
			int firstMarker = 1;
			Animation source = primary;
			int baseX = 0;
			int baseY = 0;
			// While the overlay plays, its markers are used from index 0, offset by the primary's
			// marker 1. Without that marker and with runtime bit 1024, the offset is -30, or 0 for
			// a Unit with a pending upgrade. Otherwise the primary's markers are used from index
			// 1.
			if ( ( overlay != null ) && ( overlay.isPlaying() ) )
			{
				firstMarker = 0;
				source = overlay;
				if ( primary.getMarkerPos( marker, 1 ) )
				{
					baseX = marker[ 0 ];
					baseY = marker[ 1 ];
				}
				else if ( this.hasRuntimeFlag( 1024 ) )
					if ( ( this instanceof Unit ) && ( ( Unit ) this ).hasPendingUpgrade() )
						baseY = 0;
					else
						baseY = -30;
			}
			int markerCount = TileRenderer.countMarkers( source.index, source.frame );

			if ( markerCount > firstMarker )
			{
				GameScene levelTables = this.level.getProgressStore();
				if ( this.getKind() != 16 )
				{
					for ( int m = firstMarker; m < markerCount; m++ )
					{
						int x = this.posX;
						int y = this.posY;

						int px = levelTables.projectX( x, y );
						int py = levelTables.projectY( x, y );
						source.getMarkerPos( marker, m );
						// Shift binds looser than +, so this is (marker + baseX) << 16 and the whole
						// offset is scaled, not just baseX.
						px += ( marker[ 0 ] + baseX << 16 );
						py += ( marker[ 1 ] + baseY << 16 );
						int worldX = levelTables.isoX( px, py );
						int worldY = levelTables.isoY( px, py );

						// Depth is the negated vertical offset, raised by 5 for flag 524288
						// objects.
						int depth = -( marker[ 1 ] + baseY );
						if ( this.hasFlag( 524288 ) )
							depth += 5;
						this.world.addPoint( worldX, worldY, this.shape, depth );
					}
				}
				else
				{
					// Kind 16 instead starts the shape on the stacked part matching the frame:
					// frame m maps to part 2 + count - m, the same pairing render uses when it
					// draws part j + 2 at marker frame count - j.
					int m = source.frame;
					Animation part = this.getOrCreatePart( 2 + this.getPartCount() - m );
					part.setSequence( this.shape, 16 );
				}
			}
		}
	}

	/**
	 * Returns false when the part does not exist, so missing parts never count as firing.
	 */
	private boolean advancePart( int step, int index ) {
		Animation anim;
		if ( ( anim = getPart( index ) ) != null )
			return anim.advance( step );
		return false;
	}

	/**
	 * Reacts to world events by opcode or kind and always returns false. For kind 10, events 171
	 * and 174 switch to mode 1 and, for unit handle 0 without board bit (0, 1), forward event 25.
	 * Event 172 drops to mode 0 unless hasItemAt still reports an item at this position, and event
	 * 173 forwards event 26 for unit handle 0.
	 */
	public boolean handleEvent( int event, Unit unit ) {
		int code = opcode;
		int kind = getKind();
		if ( code == 98 ) {
			if ( event == 169 )
				setState( 0 );
		} else if ( code == 9 ) {
			if ( event == 170 ) {
				if ( handle != -1 )
					level.getProgressStore().removeObject( handle );
				remove();
			}
		} else if ( kind == 10 ) {
			if ( ( event == 171 ) || ( event == 174 ) ) {
				setState( 1 );
				if ( ( (Entity) unit ).handle == 0 ) {
					if ( !level.getAchievementStore().hasBit( 0, 1 ) )
						world.propagate( 25, unit, this );
				}
			} else if ( event == 172 ) {
				if ( !world.hasItemAt( 0, posX, posY ) )
					setState( 0 );
			} else if ( event == 173 ) {
				if ( ( (Entity) unit ).handle == 0 )
					world.propagate( 26, unit, this );
			}
		} else if ( kind == 23 ) {
			// Kind 23 swaps runtime bits 16384 and 32768 and commits, so the choice is stored as
			// bits 26 and 27.
			if ( event == 147 ) {
				clearFlags( 16384 );
				addFlags( 32768 );
				commit();
			} else if ( event == 146 ) {
				addFlags( 16384 );
				clearFlags( 32768 );
				commit();
			}
		} else if ( ( kind == 16 ) || ( code == 99 ) ) {
			// Event 126 adds 20 << 16 of resource 4 once step count reaches 2. Kind 16 also sets
			// runtime bit 65536, which beginTurn later turns into two extra parts.
			if ( event == 126 ) {
				DayPlanner dayBoard = level.getAchievementStore();
				if ( dayBoard.getStepCount( 0, 1 ) >= 2 )
					dayBoard.addResource( 4, 20 << 16 );
				if ( kind == 16 ) {
					addFlags( 65536 );
					commit();
				}
			}
		}
		return false;
	}

	/**
	 * Kinds 15 and 23 are woken first. The runtime bit is committed so place can restart the
	 * effect from bit 24, then part 1 loops action 36 and tip 8 is shown.
	 */
	private void startAttack() {
		addFlags( 256 );
		switch ( getKind() ) {
		case 15:
		case 23:
			wake();
			break;
		}
		commit();
		setPartAction( 36, 20 );
		world.showTip( (byte) 8 );
	}

	/**
	 * Clears bit 24 in storage through commit and stops part 1.
	 */
	public final void stopAttack() {
		clearFlags( 256 );
		commit();
		clearPart();
	}

	/**
	 * Works like startAttack with runtime bit 512, stored as bit 25, action 52 and tip 9.
	 */
	private void startSecondary() {
		addFlags( 512 );
		commit();
		setPartAction( 52, 20 );
		world.showTip( (byte) 9 );
	}

	/**
	 * Stops part 1, which both effects use.
	 */
	public final void stopSecondary() {
		clearFlags( 512 );
		commit();
		clearPart();
	}

	/**
	 * Adds amount to delay and commits, but only while layout 0 is shown. When delay passes 300 it
	 * resets to 0 and starts the attack effect if flag bit 26 is set, otherwise the secondary one.
	 * Example: a delay of 290 plus rest's 15 gives 305, so the effect fires.
	 */
	private void tick( int amount ) {
		GameScene levelTables = level.getProgressStore();
		int skip = 0;
		if ( levelTables.getShownLayout() != 0 )
			skip = 1;
		if ( skip != 0 )
			return;
		delay += amount;
		if ( delay > 300 ) {
			delay = 0;
			if ( hasFlag( 67108864 ) )
				startAttack();
			else
				startSecondary();
		}
		commit();
	}

	/**
	 * Kinds 15, 23 and 18 show state animation 1. Kind 23 also sets runtime 32768 unless 16384 or
	 * 32768 is already set (49152 covers both), and kind 8 enters mode 2. Then runtime bit 64 is
	 * set and delay advances by 15.
	 */
	public final void rest() {
		int kind = getKind();
		if ( ( kind == 15 ) || ( kind == 23 ) || ( kind == 18 ) )
			applyState( 1 );
		if ( ( kind == 23 ) && ( !hasRuntimeFlag( 49152 ) ) ) {
			addFlags( 32768 );
		} else if ( kind == 8 )
			setState( 2 );
		addFlags( 64 );
		tick( 15 );
	}

	/**
	 * Undoes rest: animation 0 for kinds 15, 23 and 18, mode 3 for kind 8, and runtime 64 cleared.
	 * It also advances delay by 15.
	 */
	public final void wake() {
		int kind = getKind();
		if ( ( kind == 15 ) || ( kind == 23 ) || ( kind == 18 ) )
			applyState( 0 );
		else if ( kind == 8 )
			setState( 3 );
		clearFlags( 64 );
		tick( 15 );
	}

	/**
	 * Clearing bit 128 makes the action play in mode 16; actions 46 and 47 also switch the object
	 * to world-delta timing in advance.
	 */
	public final void setAction( int action, int offset ) {
		clearFlags( 128 );
		setPrimaryAction( action );
		if ( ( action == 46 ) || ( action == 47 ) )
			addFlags( 1 );
		setOffset( offset );
	}

	/**
	 * The amount is drawn by render's opcode 8 path; the primary becomes 234, raised by offset 30.
	 */
	public final void showAmount( int amount ) {
		shownAmount = amount;
		setPrimaryAction( 234 );
		setOffset( 30 );
	}

	public final void setStateRun() {
		setState( 1 );
	}

	public final void setStateIdle() {
		setState( 0 );
	}

	/**
	 * Moves mode 0 or 3 to 2 and leaves modes 1 and 2 alone; for kind 8 this enters the same mode
	 * as rest.
	 */
	public final void maybeIdle() {
		if ( mode == 0 || mode == 3 ) {
			setState( 2 );
		}
	}

	/**
	 * Moves mode 1 or 2 to 3.
	 */
	public final void maybeBusy() {
		if ( mode == 1 || mode == 2 ) {
			setState( 3 );
		}
	}

	public final boolean isState1() {
		boolean res;
		if ( this.mode == 1 )
			res = true;
		else
			res = false;
		return res;
	}

	/**
	 * Adds part 2's first marker to the screen position. Part 2 must already exist, since getPart
	 * returns null past the array.
	 */
	public final void computeTarget( int[] out )
	{
		GameScene tables = level.getProgressStore();

		int x = tables.tileToScreenX( posX, posY );
		int y = tables.tileToScreenY( posX, posY );

		getPart( 2 ).getMarkerPos( out, 0 );
		out[ 0 ] += x;
		out[ 1 ] += y;
	}

	/**
	 * Returns 512 when there is no other kind-4 item, or when this handle is lower than that of
	 * the first one found; otherwise it returns 1024, equal handles included.
	 */
	public final int priorityBonus() {
		Entity[] items = world.getItems();
		int bonus = 512;

		Entity otherSlot = null;
		for ( int i = 0; ( i < items.length ) && ( otherSlot == null ); i++ ) {
			Entity candidate = items[ i ];
			if ( ( candidate != this ) && ( candidate.getKind() == 4 ) )
				otherSlot = candidate;
		}
		if ( otherSlot != null ) {
			if ( handle < otherSlot.handle ) {
				bonus = 512;
			} else {
				bonus = 1024;
			}
		}
		return bonus;
	}

	/**
	 * Tests a 1×1 move from the current tile in the current direction; opcode 46 never reports
	 * blocked.
	 */
	public final boolean isBlocked() {
		int tx = GameScene.coordToIndex( posX );
		int ty = GameScene.coordToLevel( posY );
		boolean res = !level.getProgressStore().canMove( tx, ty, 1, 1, direction ) && ( opcode != 46 );
		return res;
	}

	/**
	 * Finds a kind-8 item whose corner partner is this object, or null. Each getPartner call
	 * reuses scratch.
	 */
	public final Entity findLinked() {
		Entity[] items = world.getItems();
		for ( int i = 0; i < items.length; i++ ) {
			Entity candidate = items[ i ];
			if ( candidate.getKind() == 8 && candidate.getPartner() == this ) {
				return candidate;
			}
		}
		return null;
	}

	public final void setStateB() {
		setState( 1 );
	}

	public final void setStateC() {
		setState( 0 );
	}

	public final boolean isState2() {
		boolean res;
		if ( this.mode == 2 )
			res = true;
		else
			res = false;
		return res;
	}

	final void selectA() {
		setState( 1 );
	}

	final void selectB() {
		setState( 0 );
	}

	final void selectC() {
		setState( 1 );
	}

	final void selectD() {
		setState( 0 );
	}

	final void selectE() {
		setState( 1 );
	}

	final void selectF() {
		setState( 0 );
	}

	/**
	 * Offsets the position by 8 << 16 along the diagonal and gives the partner's direction.
	 * Example: (655360, 655360) facing 0 gives (1179648, 131072) facing 2; any direction other
	 * than 0 gives the opposite corner and direction 3.
	 */
	private void computeCorner( int[] out ) {
		int x = posX;
		int y = posY;
		int partnerDir = 0;
		int cornerY;
		int cornerX;
		if ( direction == 0 ) {
			cornerX = x + 8 * 65536;
			cornerY = y - 8 * 65536;
			partnerDir = 2;
		} else {
			cornerX = x - 8 * 65536;
			cornerY = y + 8 * 65536;
			partnerDir = 3;
		}
		out[ 0 ] = cornerX;
		out[ 1 ] = cornerY;
		out[ 2 ] = partnerDir;
	}

	/**
	 * Returns whatever item findNearestItem reports at the corner; the item's kind is not checked
	 * here.
	 */
	public final Entity getPartner() {
		Entity partner = null;
		int[] corner = scratch;

		this.computeCorner( corner );
		partner = this.world.findNearestItem( corner[ 0 ], corner[ 1 ] );
		return partner;
	}

	public final void activate() {
		applyState( 1 );
	}

	/**
	 * Shows animation 0 and advances delay by 15.
	 */
	public final void deactivate() {
		applyState( 0 );
		tick( 15 );
	}

	/**
	 * Maps opcodes 19 to 27 to the sequences used for stacked parts and shapes. Opcodes 19, 20 and
	 * 21 ignore variant, and any other opcode gives -1.
	 */
	private static final int frameFor( int code, int variant ) {
		int frame = -1;
		switch ( code ) {
		case 19:
			frame = 311;
			break;
		case 20:
			frame = 312;
			break;
		case 21:
			frame = 313;
			break;
		case 22:
			if ( variant == 0 )
				frame = 309;
			else
				frame = 310;
			break;
		case 23:
			if ( variant == 0 )
				frame = 317;
			else
				frame = 318;
			break;
		case 24:
			if ( variant == 0 )
				frame = 314;
			else
				frame = 315;
			break;
		case 25:
			if ( variant == 0 )
				frame = 329;
			else
				frame = 330;
			break;
		case 26:
			if ( variant == 0 )
				frame = 327;
			else
				frame = 328;
			break;
		case 27:
			if ( variant == 0 )
				frame = 319;
			else
				frame = 320;
		}
		return frame;
	}

	private int getPartCount() {
		int res = 0;
		if ( isWide() )
			res = 5;
		else
			res = 8;
		return res;
	}

	/**
	 * Reads the tables for the current opcode, not the cached flags, so it follows opcode changes
	 * made by setDirectional and beginAltTurn, which do not reload flags.
	 */
	private boolean isWide() {
		boolean res = ( level.getProgressStore().getFlags( opcode ) & 0x1_0000 ) != 0;
		return res;
	}

	/**
	 * Cards 5 to 13 select opcodes 19 to 27, and any other card sets opcode -1. Updates the table
	 * object and the name, sets mode 2 directly without setState and commits. It then shows action
	 * 322 with overlay 316 and shape variant 0 when wide, or 323 otherwise.
	 */
	public final void setDirectional( int card )
	{
		GameScene tables = level.getProgressStore();

		int code = -1;
		switch ( card )
		{
		case 5:
			code = 19;
			break;
		case 6:
			code = 22;
			break;
		case 7:
			code = 20;
			break;
		case 8:
			code = 23;
			break;
		case 9:
			code = 21;
			break;
		case 10:
			code = 24;
			break;
		case 11:
			code = 25;
			break;
		case 12:
			code = 26;
			break;
		case 13:
			code = 27;
		}

		opcode = code;
		tables.setObjectId( handle, code );

		nameId = ( ( short ) tables.getNameId( code ) );
		mode = 2;
		commit();
		clearFlags( 128 );

		if ( isWide() )
		{
			setPrimaryAction( 322 );
			setPartAction( 316, 16 );

			shape = ( ( short ) frameFor( code, 0 ) );
		}
		else
		{
			setPrimaryAction( 323 );
		}
	}

	/**
	 * Steps the mode on: wide objects go from mode 2 straight to 1, narrow ones go from 2 to 3 and
	 * then from 3 to 1. Reaching mode 1 triggers event 47 plus one event per opcode. Example: a
	 * narrow opcode 22 shows 323, then 324, then 325 with overlay 326, and triggers 47 and 48.
	 * Other modes only commit.
	 */
	public final void updateAnim()
	{
		boolean reachedModeOne = false;
		switch ( mode )
		{
		case 2:
			if ( isWide() )
			{
				reachedModeOne = true;
				mode = 1;
				clearFlags( 128 );
				setPrimaryAction( 322 );
				setPartAction( 316, 16 );

				shape = ( ( short ) frameFor( opcode, 1 ) );
			}
			else
			{
				mode = 3;
				clearFlags( 128 );
				setPrimaryAction( 324 );
			}
			break;
		case 3:
			reachedModeOne = true;
			mode = 1;
			clearFlags( 128 );
			setPrimaryAction( 325 );
			setPartAction( 326, 16 );

			shape = ( ( short ) frameFor( opcode, 0 ) );
		}

		if ( reachedModeOne )
		{
			DayPlanner dayBoard = level.getAchievementStore();
			dayBoard.triggerEvent( 47 );
			if ( opcode == 22 )
				dayBoard.triggerEvent( 48 );
			else if ( opcode == 20 )
				dayBoard.triggerEvent( 49 );
			else if ( opcode == 21 )
				dayBoard.triggerEvent( 50 );
			else if ( opcode == 25 )
				dayBoard.triggerEvent( 52 );
			else if ( opcode == 26 )
				dayBoard.triggerEvent( 53 );
			else if ( opcode == 27 )
				dayBoard.triggerEvent( 54 );
			else if ( opcode == 24 )
				dayBoard.triggerEvent( 51 );
		}

		commit();
	}

	/**
	 * Sets part 1 and any existing parts 2 to 9 to sequence 234 in mode 16; render skips the
	 * stacked parts while part 1 shows 234.
	 */
	private void setupParts()
	{
		setPartAction( 234, 16 );
		for ( int i = 2; i <= 9; i++ )
		{
			Animation localAnimation;
			if ( ( localAnimation = getPart( i ) ) != null )
				localAnimation.setSequence( 234, 16 );
		}
	}

	/**
	 * Example: a narrow object has 8 parts, so indices 9 down to 2 get the frame, and creating
	 * index 9 first grows the array only once.
	 */
	private void fillParts( int variant )
	{
		int frame = frameFor( opcode, variant );
		int count = getPartCount();

		// This extends parts[] to have enough parts for the code below
		int top = 2 + count - 1;

		for ( int i = 0; i < count; i++ )
		{
			Animation part = getOrCreatePart( top - i );
			part.setSequence( frame, 16 );

			part.reset();
		}
	}

	/**
	 * Opcodes 19 to 27 map to a card. count is the part count, plus 2 once if event 126 set
	 * runtime 65536. Adds ticks and cards and shows the pickup, then turns wide objects into
	 * opcode 18 and puts narrow ones in mode 3. Finally it resets the parts to 234 and commits.
	 */
	public final void beginTurn() {
		int card = -1;
		switch ( opcode ) {
		case 19:
			card = 15;
			break;
		case 22:
			card = 16;
			break;
		case 20:
			card = 17;
			break;
		case 21:
			card = 23;
			break;
		case 23:
			card = 19;
			break;
		case 24:
			card = 25;
			break;
		case 25:
			card = 26;
			break;
		case 26:
			card = 27;
			break;
		case 27:
			card = 28;
		}

		int count = getPartCount();
		if ( hasRuntimeFlag( 65536 ) ) {
			count += 2;
			clearFlags( 65536 );
		}
		level.getAchievementStore().addTicks( count );
		level.getAchievementStore().addCard( card, count );

		world.setPickup( card, count, 316, 734 );
		if ( isWide() )
			beginAltTurn();
		else
			setState( 3 );
		setupParts();
		commit();
	}

	/**
	 * Turns the object into opcode 18 in mode 0 showing 321, with the table id and name updated;
	 * the mode is set directly without setState.
	 */
	public final void beginAltTurn() {
		opcode = 18;
		level.getProgressStore().setObjectId( handle, 18 );

		nameId = ( (short) level.getProgressStore().getNameId( 18 ) );
		mode = 0;
		setupParts();
		clearFlags( 128 );
		setPrimaryAction( 321 );
		commit();
	}

	public final void enableA() {
		applyState( 1 );
	}

	public final void disableA() {
		applyState( 0 );
	}

	public final void enableB() {
		setState( 1 );
	}

	public final void resetB() {
		tick( 15 );
		setState( 0 );
	}

	public final void enableC() {
		setState( 1 );
	}

	public final void disableC() {
		setState( 0 );
	}

	final void enableD() {
		setState( 1 );
	}

	final void disableD() {
		setState( 0 );
	}

	/**
	 * Announces event 22, faces the unit and then turns around: (direction + 2) % 4 turns 1 into 3
	 * and 2 into 0. It ends in mode 2.
	 */
	public final void linkTo( Unit unit )
	{
		world.propagate( 22, ( unit ), this );
		setDirectionTo( ( unit ) );
		setDirection( ( direction + 2 ) % 4 );

		setState( 2 );
	}

	/**
	 * Returns null for indices past the array; an index inside it may still hold null.
	 */
	protected final Animation getPart( int index )
	{
		if ( index < parts.length )
			return parts[ index ];
		else
			return null;
	}

	/**
	 * Grows the array to index + 1 and creates a stopped part if needed, so a new part stays
	 * stopped until it is given a sequence.
	 */
	protected final Animation getOrCreatePart( int index )
	{
		if ( index >= parts.length )
		{
			Animation[] grown = new Animation[ index + 1 ];
			System.arraycopy( parts, 0, grown, 0, parts.length );
			parts = grown;
		}
		if ( parts[ index ] == null )
		{
			Animation part = new Animation();
			parts[ index ] = part;
			part.stop();
		}

		return parts[ index ];
	}

	/**
	 * Part 1 carries the effect actions, the opcode 98 action and the overlay, so setting one
	 * replaces the other.
	 */
	protected final void setPartAction( int action, int loopMode )
	{
		getOrCreatePart( 1 ).setSequence( action, loopMode );
	}

	protected final void clearPart()
	{
		Animation part;
		if ( ( part = getPart( 1 ) ) != null )
			part.stop();
	}

	public final void setShape( int newShape )
	{
		shape = ( ( short ) newShape );
	}

	public final int getCachedX() {
		refreshCache();
		return cachedX;
	}

	public final int getCachedY() {
		refreshCache();
		return cachedY;
	}

	/**
	 * Both offsets take the same value here; updateBounds may set them separately.
	 */
	public final void setOffset( int offset ) {
		offsetY = offset;
		offsetX = offset;
		dirty = true;
	}

	/**
	 * Holds at most two units. Further calls are ignored while both are set, and the same unit can
	 * fill both.
	 */
	public final void attachLink( Unit unit )
	{
		if ( linkA == null )
			linkA = unit;
		else if ( linkB == null )
		{
			linkB = unit;
		}
	}

	public final void detachLink( Unit unit )
	{
		if ( linkA == unit )
			linkA = null;
		if ( linkB == unit )
			linkB = null;
	}

	/**
	 * Records shaded as visible and draws at the tile's screen position plus the screen offset.
	 * Opcode 8 draws only its number, offset -40 in y plus a rise computed from elapsed over 1500.
	 * Other objects draw part 0, their kind-specific parts, the overlay anchored at part 0's
	 * marker 1 or 0, and their link icons.
	 */
	public void render( Graphics2 g, boolean shaded )
	{
		GameScene tables = level.getProgressStore();

		int[] marker = scratch;
		visible = shaded;

		int screenOffsetX = tables.getScreenOffsetX();
		int screenOffsetY = tables.getScreenOffsetY();

		int baseScreenX = screenOffsetX + tables.tileToScreenX( posX, posY );
		int baseScreenY = screenOffsetY + tables.tileToScreenY( posX, posY );

		if ( opcode == 8 )
		{
			GameScreen screen = level;

			int progress = FixedMath.smoothStep( 0, 1500, elapsed );
			int rise = FixedMath.multiply( progress, -30 );
			int dy = -40 + rise;

			Effect text = screen.nextTextBuffer();
			screen.appendNumber( shownAmount );

			screen.drawTextBuffer( text, 0, baseScreenX, baseScreenY + dy, 17 );
		}
		else
		{
			Animation primaryPart = getPart( 0 );
			int sequence = primaryPart.index;
			// Sequences 1406 and 1407 are always drawn unshaded, though visible keeps the passed
			// value.
			if ( ( 1406 == sequence ) || ( 1407 == sequence ) )
				shaded = false;

			primaryPart.draw( g, baseScreenX, baseScreenY, shaded );

			Animation part;
			int kind = getKind();
			if ( kind == 8 )
			{
				part = getPart( 2 );
				if ( ( part != null ) && ( part.isPlaying() ) )
					part.draw( g, baseScreenX, baseScreenY, shaded );
			}

			int curX = baseScreenX;
			int curY = baseScreenY;
			Animation overlayPart = getPart( 1 );
			if ( ( overlayPart != null ) && ( overlayPart.isPlaying() ) )
			{
				if ( primaryPart.getMarkerPos( marker, 1 ) )
				{
					curX += marker[ 0 ];
					curY += marker[ 1 ];
				}
				else if ( primaryPart.getMarkerPos( marker, 0 ) )
				{
					curX += marker[ 0 ];
					curY += marker[ 1 ];
				}
				overlayPart.draw( g, curX, curY, shaded );
			}

			int markFrame;
			// Kind 16 draws its stacked parts from the last down to part 2 at the overlay's
			// markers. With 5 parts, part 6 uses marker frame 1 and part 2 uses frame 5.
			if ( ( kind == 16 ) && ( overlayPart != null ) && ( ( markFrame = overlayPart.index ) != 234 ) )
			{
				int partCount = getPartCount();
				for ( int j = partCount - 1; j >= 0; j-- )
					if ( ( part = getPart( j + 2 ) ) != null )
					{
						TileRenderer.getMarkerPos( marker, markFrame, partCount - j, 0 );
						part.draw( g, curX + marker[ 0 ], curY + marker[ 1 ], shaded );
					}
			}
			// For kind 3, place has already created part 2 through setState.
			if ( kind == 3 )
			{
				part = getPart( 2 );
				if ( part.isPlaying() )
					part.draw( g, baseScreenX, baseScreenY, shaded );
			}
			if ( hasFlag( 33554432 ) )
			{
				if ( linkA != null )
					linkA.paintIcon( g, shaded );
				if ( linkB != null )
					linkB.paintIcon( g, shaded );

				int frameIndex = tables.getDirectionalSprite( tables.getStateAnim( opcode, 1 ), direction );
				TileRenderer.drawObjectShaded( g, frameIndex, 0, baseScreenX, baseScreenY, shaded );
			}
		}
	}

	/**
	 * Starts the record with nameId and appends codes. 302 is appended when slots are claimed or a
	 * flag-262144 footprint tile holds a surface object. Otherwise 353 is appended when
	 * findDirection would pick another direction, 352 when more than one layer effect applies, and
	 * 351 when the tile state is positive.
	 */
	public final void validate( short[] record ) {
		GameScreen.initShortRecord( record, nameId );
		if ( this.slotMask == 0 ) {
			boolean problem = false;
			if ( this.hasFlag( 262144 ) ) {
				GameScene tables = this.level.getProgressStore();
				int code = this.opcode;
				int footX = tables.getFootprintX( code );
				int footY = tables.getFootprintY( code );
				if ( ( this.direction == 1 ) || ( this.direction == 3 ) ) {
					int rotated = footX;
					footX = footY;
					footY = rotated;
				}
				int focusX = GameScene.coordToIndex( this.posX );

				int focusY = GameScene.coordToLevel( this.posY );
				// Footprint tiles extend up and left from the position, as in updateBounds.
				for ( int cx = 0; ( cx < footX ) && ( !problem ); cx++ ) {
					for ( int cy = 0; ( cy < footY ) && ( !problem ); cy++ ) {
						if ( tables.hasSurfaceObjectAt( focusX - cx, focusY - cy ) )
							problem = true;
					}
				}
			}
			if ( !problem ) {
				if ( findDirection() != this.direction )
					GameScreen.appendShortRecord( record, 353 );
				GameScene tables = this.level.getProgressStore();

				// The footprint is released for applyLayerEffects and occupied again afterwards,
				// so collision ends as it started.
				this.updateBounds( false );
				int count = tables.applyLayerEffects( this.opcode );

				this.world.clearHighlights();
				this.updateBounds( true );
				if ( count > 1 )
					GameScreen.appendShortRecord( record, 352 );
				if ( level.getProgressStore().getTileState( opcode ) > 0 )
					GameScreen.appendShortRecord( record, 351 );
				return;
			}
		}
		GameScreen.appendShortRecord( record, 302 );
	}

	/**
	 * Writes this object's footprint into collision and sets its draw offset. Flag 524288 objects
	 * only get offset 5, and flag 4 objects touch no collision. Width and height swap for
	 * directions 1 and 3, and the footprint extends up-left: a 3×2 footprint at tile (10, 7)
	 * facing 0 covers columns 8 to 10 and rows 6 to 7.
	 */
	public final void updateBounds( boolean occupy ) {
		if ( hasFlag( 524288 ) ) {
			setOffset( 5 );
			return;
		}
		if ( hasFlag( 4 ) ) {
			if ( opcode == 11 )
				setOffset( 5 );
			return;
		}
		GameScene tables = level.getProgressStore();

		int left = GameScene.coordToIndex( posX );
		int top = GameScene.coordToLevel( posY );
		int footX = tables.getFootprintX( opcode );
		int footY = tables.getFootprintY( opcode );
		int dir = direction;
		if ( ( dir == 1 ) || ( dir == 3 ) ) {
			int swap = footX;
			footX = footY;
			footY = swap;
		}
		left -= footX - 1;
		top -= footY - 1;
		int i5;
		int setBits;
		if ( occupy ) {
			if ( getKind() == 10 ) {
				i5 = 255;
				setBits = 32;
			} else if ( opcode == 132 ) {
				i5 = -129;
				setBits = 0;
			} else {
				i5 = 255;
				setBits = 128;
			}

		} else {
			// -161 is ~160 and -129 is ~128, the complements of bits 32 and 128 that the occupy
			// branches set.
			i5 = -161;
			setBits = 0;
		}
		tables.fillCollision( left, top, footX, footY, i5, setBits );

		widthTiles = ( (byte) footX );
		heightTiles = ( (byte) footY );
		if ( hasFlag( 16777216 ) )
			setOffset( -10 );
		else if ( hasFlag( 524288 ) )
			setOffset( 5 );
		else if ( hasFlag( 8 ) )
			setOffset( 0 );
		else if ( ( getKind() == 14 ) || ( getKind() == 12 ) )
			setOffset( 20 );
		else if ( ( footX != 0 ) && ( footY != 0 ) ) {
			// Example: a 3×2 footprint gives offsets -20 and -12, and kind 9 facing 0 adds 10 to
			// the second.
			offsetX = ( -footX << 3 ) + 4;
			offsetY = ( -footY << 3 ) + 4;
			i5 = direction;
			if ( ( getKind() == 9 ) && ( i5 == 0 ) )
				offsetY += 10;
		}
		dirty = true;
	}

	public final int getDirection() {
		return this.direction;
	}

	/**
	 * Only a real change marks the cache dirty and picks the directional frame again from
	 * savedAnim.
	 */
	public final void setDirection( int dir ) {
		if ( direction != dir ) {
			dirty = true;
			direction = dir;
			if ( savedAnim != -1 )
				setAnim( savedAnim );
		}
	}

	/**
	 * Picks the dominant axis, and ties go to the vertical one: (5, -5) gives 3 and (-6, 2) gives
	 * 2.
	 */
	public final void setDirectionFromDelta( int dx, int dy ) {
		int dir;
		if ( Math.abs( dx ) > Math.abs( dy ) ) {
			if ( dx < 0 )
				dir = 2;
			else
				dir = 0;
		} else if ( dy < 0 )
			dir = 3;
		else {
			dir = 1;
		}
		setDirection( dir );
	}

	/**
	 * Uses the target's footprint size from its last updateBounds. A target that was never bounded
	 * has size 0 and is aimed at its position.
	 */
	public final void setDirectionTo( Entity target )
	{
		int spanX = Math.max( target.widthTiles - 1, 0 );
		int spanY = Math.max( target.heightTiles - 1, 0 );

		// spanX << 18 is spanX * 4 * 65536. A 3-wide target gives 2 << 18 = 524288 and aims at its far
		// corner.
		int offX = spanX << 18;
		int offY = spanY << 18;
		int aimX = target.posX - offX;
		int aimY = target.posY - offY;

		setDirectionFromDelta( aimX - posX, aimY - posY );
	}

	/**
	 * Part 0 always exists, so there is no null check; the loop mode comes from runtime bit 128.
	 */
	public final void setPrimaryAction( int action )
	{
		int loopMode = 16;
		if ( hasRuntimeFlag( 128 ) )
			loopMode = 20;
		getPart( 0 ).setSequence( action, loopMode );
	}

	public final boolean hasPrimaryPart() {
		boolean res = false;
		if ( parts[ 0 ].isPlaying() )
			res = true;
		return res;
	}

	private boolean hasPart( int index ) {
		Animation part;
		boolean res = ( ( part = getPart( index ) ) != null && part.isPlaying() );
		return res;
	}

	/**
	 * Saving anim lets setDirection pick the matching directional frame after a turn.
	 */
	public final void setAnim( int anim ) {
		savedAnim = ( (short) anim );

		int frame = this.level.getProgressStore().getDirectionalSprite( anim, this.direction );
		setPrimaryAction( frame );
	}

	private void applyState( int alt ) {
		setAnim( level.getProgressStore().getStateAnim( opcode, alt ) );
	}

	/**
	 * Lifts its own footprint (skipped for flag 524288, which updateBounds never writes) and asks
	 * the tables which directions fit. It then takes the first allowed direction after the current
	 * one, wrapping modulo 4; the last candidate is the current direction, which is also kept when
	 * none is allowed. Example: facing 1 with only 0 and 1 allowed gives 0.
	 */
	private int findDirection() {
		GameScene tables = level.getProgressStore();

		int oldDir = direction;
		int tx = GameScene.coordToIndex( posX );
		int ty = GameScene.coordToLevel( posY );

		boolean rotated = false;
		if ( !( rotated = hasFlag( 524288 ) ) ) 
			updateBounds( false );

		int mask = tables.computeDirections( opcode, tx, ty );

		int bestDir = oldDir;
		for ( int i = 1; i <= 4; i++ )
		{
			int candidateDir = ( bestDir + i ) % 4;
			if ( ( mask & GameScene.DIRECTION_MASKS[ candidateDir ] ) != 0 )
			{
				bestDir = candidateDir;
				break;
			}
		}
		if ( !rotated )
			updateBounds( true );

		return bestDir;
	}

	/**
	 * Releases the footprint while still in the old direction, then moves with the new direction
	 * so a kind-8 partner follows. Finally it occupies the rotated footprint; releasing after the
	 * turn would clear the wrong tiles for a non-square footprint.
	 */
	public final void refreshAt() {
		int dir = findDirection();
		updateBounds( false );
		moveTo( posX, posY, dir );
		updateBounds( true );
	}
}
