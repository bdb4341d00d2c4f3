/**
 * Moves a racer along the track and draws it from layered sprites. update keeps the heading vector
 * position3 inside a cone around the local track direction, blends it into velocity and advances
 * worldPosition by distance. animate picks the speed band and sprite frames, and draw renders them
 * along with beam or bolt effects for some kinds. statusBits flags, tested through hasFlag, carry
 * state between these methods and the energy, hit and brake routines. Tables built by initTables
 * set speedBand, accel and grip. loadLayers must run before animate or draw, and releaseLayers
 * undoes its acquires.
 */
public final class Racer extends Shot
{
	public static final int[] SPEED_STEPS = { 196608, 229376, 245760, 262144, 366940 };
	public static final int SPEED_STEP_COUNT = SPEED_STEPS.length;
	public static final int[] LAP_DELAYS = { 6000, 3000, 2000, 1000, 500 };
	public static int BASE_SPEED = 52428;
	public static int MAX_SPEED = 52428;
	public static int[] SLIDE_A = { 0, 2500, 1250, 1000, 750, 500, 500 };
	public static int[] SLIDE_B = { 0, 2500, 1250, 1000, 750, 250, 250 };
	public static int[] GRIP_A = { 2000, 4000, 4000, 4000, 4000, 4000, 4000 };
	public static int[] GRIP_B = { 1500, 3000, 9000, 4000, 9000, 4000, 6000 };
	/**
	 * Rows 0 to 3 share the A tables and row 4 uses B, one row per speed step.
	 */
	public static final int[][] SLIDE_TABLES = { SLIDE_A, SLIDE_A, SLIDE_A, SLIDE_A, SLIDE_B };
	public static final int SLIDE_STEP_COUNT = SLIDE_TABLES[ 0 ].length;
	public static final int[][] GRIP_TABLES = { GRIP_A, GRIP_A, GRIP_A, GRIP_A, GRIP_B };
	public static final int[][] BRAKE_TABLES = { GRIP_A, GRIP_A, GRIP_A, GRIP_A, GRIP_B };
	/**
	 * The values are copied from BASE_SPEED and MAX_SPEED at class initialization, so later
	 * changes to those fields do not reach this array.
	 */
	public static int[] GEAR_SPEEDS = { BASE_SPEED, BASE_SPEED, BASE_SPEED, BASE_SPEED, MAX_SPEED };
	public static final int SEED = FixedMath.toFixed( 2 );
	public static int tickCount;
	public static byte wheelFlags;
	public static byte lapFlags;
	public static byte gearIndex;
	public static byte engineState;
	public static byte turnState;
	public static byte boostLevel;
	public static byte crashState;
	public static byte[] trackBytes;
	public static int layerCount;
	public static int[][] lanePositions;
	public static int startOffset = 70;
	public static int maxOffset = 140;
	public static int initialSeed = SEED;
	public static int rampStep = 93622;
	public static byte nitroState;
	public static byte[] tileData;
	public static byte sideTile;
	public static byte roadTile;
	public static byte grassTile;
	public static byte cloudTile;
	public static byte tunnelTile;
	public Sprite[] layers;
	public Sprite shadowLayer;
	public Sprite baseLayer;
	public Sprite pitLayer;
	public Sprite boostLayer;
	public Sprite smokeLayer;
	public Sprite sparkLayer;
	public AiController leader;
	public int currentTile;
	public SoundChannel trackOwner;
	public int statusBits;
	public int distance;
	public int trailCount;
	public static byte gearStep;
	public static byte nitroStep;
	public static byte[] tileBuffer;
	public static byte[] recordBuffer = new byte[ 11 ];
	public final Vec3 position3 = new Vec3();
	public final Vec3 velocity = new Vec3();
	public boolean onTrack;
	public boolean crashed;
	public int speedTicks;
	public int energy;
	public int speedLimit;
	public int targetSpeed;
	public int brakeTimer;
	public int skidTimer;
	public int boostTimer;
	public int tileIndex;
	public int speedBand;
	public int accel;
	public int grip;
	public int steerAngle;
	public int steerTimer;
	public int brakeInput;
	public int slideCount;
	public int lapIndex;
	public int lapTimer;
	public int laneOffset;
	public boolean accelerating;
	public boolean finished;
	public boolean tileLocked;
	public boolean smokeEnabled;
	public int rampTimer;
	public int rampLevel;
	public int rankIndex;
	public int recoverTimer;
	public int hitCount;
	public int bumpCount;
	public int startCount;
	public int finishCount;
	public byte engineSound;
	public byte kind;
	public int startSpeed;
	public static int[] speedThresholds;
	public static int[] speedDelays;
	public static byte turnScale;
	private final Vec3 targetOffset = new Vec3();

	public Racer( byte lane, byte index )
	{
		this.channelId = lane;
		this.index = index;
		this.targetSpeed = 0;
		// 6553600 is 100 << 16, one energy level; updateNitro counts how many such levels are
		// filled.
		this.energy = 6553600;
		this.startSpeed = 196608;
	}

	public final void update()
	{
		super.fall();
		// The track direction is the normalized XY sum of the slot-2 vectors of the current and
		// next track points, with indices wrapped by trackPointCount.
		this.targetOffset.set( GameWorld.instance.trackPoints[ this.position % GameWorld.trackPointCount ][ 2 ] ).add( GameWorld.instance.trackPoints[ this.nextPoint % GameWorld.trackPointCount ][ 2 ] ).normalizeXY();
		// 61583 and 22414 are the cosine and sine of about 20 degrees in 16.16 fixed point
		if ( 61583 > FixedMath.multiply( this.position3.x, this.targetOffset.x ) + FixedMath.multiply( this.position3.y, this.targetOffset.y ) )
		{
			// A dot product below the cosine means the heading strays more than about 20 degrees.
			// It is then replaced by the track direction turned 20 degrees toward the side given
			// by the cross product's sign, and steering state is cleared.
			this.onTrack = true;
			int rotatedX;
			int rotatedY;
			if ( this.targetOffset.cross( this.position3 ) >= 0 )
			{
				rotatedX = FixedMath.multiply( this.targetOffset.x, 61583 ) - FixedMath.multiply( this.targetOffset.y, 22414 );
				rotatedY = FixedMath.multiply( this.targetOffset.x, 22414 ) + FixedMath.multiply( this.targetOffset.y, 61583 );
			}
			else
			{
				rotatedX = FixedMath.multiply( this.targetOffset.x, 61583 ) - FixedMath.multiply( this.targetOffset.y, -22414 );
				rotatedY = FixedMath.multiply( this.targetOffset.x, -22414 ) + FixedMath.multiply( this.targetOffset.y, 61583 );
			}

			this.brakeInput = 0;
			this.slideCount = 0;
			this.position3.set( rotatedX, rotatedY, 0 );
		}
		else
		{
			this.onTrack = false;
		}

		// With bit 256 clear, z follows the track slope: along is the XY dot product of heading
		// and track direction, scaled by the direction's z. With the bit set, z drops by gravity
		// on each call.
		if ( !this.hasFlag( 256 ) )
		{
			int along = FixedMath.multiply( this.position3.x, this.targetOffset.x ) - FixedMath.multiply( this.position3.y, -this.targetOffset.y );
			this.position3.z = FixedMath.multiply( this.targetOffset.z, along );
		}
		else
		{
			position3.z -= GameWorld.gravity;
		}

		// Any of the four low bits snaps velocity to the heading. Otherwise the old velocity,
		// weighted by grip, is added to the heading before normalizing.
		if ( this.hasFlag( 15 ) )
		{
			this.velocity.set( this.position3 );
			this.brakeInput = 0;
			this.slideCount = 0;
		}
		else
		{
			this.velocity.multiply( this.grip ).add( this.position3 );
		}

		this.velocity.normalize();
		this.targetOffset.set( this.velocity ).multiply( this.distance );
		// Moves by distance along the unit velocity. The downward pull is four times gravity while
		// any bit of 271 (256 or the low four) is set.
		super.worldPosition.add( this.targetOffset ).add( 0, 0, this.hasFlag( 271 ) ? -( GameWorld.gravity << 2 ) : -GameWorld.gravity );
	}

	public final int compareProgress( Racer other )
	{
		// Positive when this racer has the higher position; ties fall back to rankIndex.
		if ( this.position - other.position != 0 )
		{
			return this.position - other.position;
		}
		else
		{
			return this.rankIndex - other.rankIndex;
		}
	}

	public final void loadLayers()
	{
		this.layers = new Sprite[ layerCount ];

		for ( int i = 0; i < layerCount; ++i )
		{
			// tileData holds layerCount sprite types per racer, one row per index. Each acquire
			// here is matched by a release in releaseLayers.
			byte tile = tileData[ super.index * layerCount + i ];
			this.layers[ i ] = new Sprite( tile );
			Sprite.acquire( tile );
		}

		this.baseLayer = new Sprite( sideTile );
		Sprite.acquire( sideTile );
		this.shadowLayer = new Sprite( roadTile );
		Sprite.acquire( roadTile );
		this.pitLayer = new Sprite( grassTile );
		Sprite.acquire( grassTile );
		this.boostLayer = new Sprite( cloudTile );
		Sprite.acquire( cloudTile );
		this.smokeLayer = new Sprite( tunnelTile );
		Sprite.acquire( tunnelTile );
	}

	public final void releaseLayers()
	{
		for ( int i = 0; i < layerCount; ++i )
		{
			Sprite.release( this.layers[ i ].type );
		}

		Sprite.release( this.baseLayer.type );
		Sprite.release( this.shadowLayer.type );
		Sprite.release( this.pitLayer.type );
		Sprite.release( this.boostLayer.type );
		Sprite.release( this.smokeLayer.type );
		this.layers = null;
		this.smokeLayer = null;
		this.boostLayer = null;
		this.pitLayer = null;
		this.baseLayer = null;
		this.shadowLayer = null;
	}

	public final void draw( Vec3[] vertices )
	{
		int screenX = GameWorld.toScreenX( super.center.x );
		int screenY = GameWorld.toScreenY( super.center.z );

		if ( this.hasFlag( 2048 ) )
		{
			switch ( this.kind )
			{
			case 21:
			{
				// Entry 2 of the segment row sets how many beams are drawn. Each beam is a tapered
				// band from this racer to trackOwner.
				int colorCount = GameWorld.instance.trackSegments[ this.kind ].length - 3;

				for ( int n = 0; n < GameWorld.instance.trackSegments[ this.kind ][ 2 ]; ++n )
				{
					// Cycles through the colors that follow the three header entries: with six
					// entries colorCount is 3, so tileIndex 2 wraps to 0 and picks entry 3.
					this.tileIndex = ++this.tileIndex % colorCount;
					int color = GameWorld.instance.trackSegments[ this.kind ][ this.tileIndex + 3 ];
					GameWorld.painter.setColor( color );
					int targetX = GameWorld.toScreenX( this.trackOwner.center.x );
					int targetY = GameWorld.toScreenY( this.trackOwner.center.z );
					int targetSize = FixedMath.abs( this.trackOwner.offset - this.offset );
					// Random end widths shrink as currentTile or the offset difference grows,
					// through the divisors currentTile/2+1 and targetSize/2+1.
					int wobble = ( ImageUtils.nextBits( 10 ) % 60 - 30 ) / ( this.currentTile / 2 + 1 );
					int height = ( ImageUtils.nextBits( 10 ) % 30 - 15 ) / ( targetSize / 2 + 1 );
					drawSegmentWide( screenX + 0, screenY + 0 - ( 10 - this.currentTile ), targetX + 0, targetY + 0 - ( 10 - targetSize ), wobble, height );
				}
				break;
			}
			default:
				break;
			}
		}

		if ( !this.hasFlag( 256 ) )
		{
			this.baseLayer.drawAt( screenX, screenY );
		}

		// Any of bits 1, 2 or 4 replaces the body, shadow and boost layers with the pit layer
		// alone.
		if ( this.hasFlag( 7 ) )
		{
			this.pitLayer.drawAt( screenX, screenY );
		}
		else
		{
			this.layers[ this.currentTile ].drawAt( screenX, screenY );
			this.shadowLayer.drawAt( screenX, screenY );
			if ( this.hasFlag( 4096 ) )
			{
				this.boostLayer.drawAt( screenX, screenY );
			}
			else if ( this.distance > 0 && this.distance >= speedThresholds[ SPEED_STEP_COUNT - 3 ]
			          || super.channelId == 1 && this.finished )
			{
				// Smoke shows when distance reaches the third speed threshold, or for channel 1
				// once finished. It never shows together with boost.
				this.smokeLayer.drawAt( screenX, screenY );
			}
		}

		if ( this.hasFlag( 16384 ) )
		{
			switch ( this.kind )
			{
			case 15:
			case 22:
				// For kinds 15 and 22, the leader's mesh is transformed and projected into
				// vertices before it is drawn.
				GameWorld.instance.setMeshTransform( this.leader.worldPosition, this.leader.scale );
				GameWorld.instance.projectMesh( this.leader, vertices );
				this.leader.draw( vertices );
				break;
			default:
				break;
			}
		}

		if ( this.hasFlag( 1024 ) )
		{
			this.sparkLayer.drawAt( screenX, screenY );
		}

		if ( this.hasFlag( 2048 ) )
		{
			switch ( this.kind )
			{
			case 18:
			{
				int colorCount = GameWorld.instance.trackSegments[ this.kind ].length - 3;

				for ( int n = 0; n < GameWorld.instance.trackSegments[ this.kind ][ 2 ]; ++n )
				{
					// Each bolt runs from the top edge down to the racer in three segments, with
					// joints shifted randomly sideways by wobble.
					int offsetX = ( ImageUtils.nextBits( 10 ) % 40 - 20 ) / ( this.currentTile / 2 + 1 );
					int boltWidth = 30 / ( this.currentTile + 1 );
					this.tileIndex = ++this.tileIndex % colorCount;
					int color = GameWorld.instance.trackSegments[ this.kind ][ this.tileIndex + 3 ];
					GameWorld.painter.setColor( color );
					int wobble = ( ImageUtils.nextBits( 10 ) % 100 - 50 ) / ( this.currentTile / 2 + 1 );
					int height = screenY;
					// gapHeight is a quarter of screenY plus a random remainder below half of it.
					// With screenY 100 that is 25 plus a value below 50, and the middle joint
					// splits the rest the same way.
					int gapHeight = ImageUtils.nextBits( 10 ) % ( height >> 1 ) + ( height >> 2 );
					int bottomHeight = height - gapHeight;
					int halfWidth = boltWidth >> 1;
					drawSegment( screenX + offsetX, 0, screenX + offsetX + wobble, gapHeight, halfWidth );
					int middleHeight = ImageUtils.nextBits( 10 ) % ( bottomHeight >> 1 ) + ( bottomHeight >> 2 );
					drawSegment( screenX + offsetX + wobble, gapHeight, screenX + offsetX - wobble, gapHeight + middleHeight, halfWidth );
					drawSegment( screenX + offsetX - wobble, gapHeight + middleHeight, screenX + offsetX, screenY, halfWidth );
					// About one time in three, a full-height rectangle in the next color is filled
					// over the bolt's column.
					if ( ImageUtils.nextBits( 10 ) % 3 == 0 )
					{
						this.tileIndex = ++this.tileIndex % colorCount;
						int flashColor = GameWorld.instance.trackSegments[ this.kind ][ this.tileIndex + 3 ];
						GameWorld.painter.setColor( flashColor );
						GameWorld.painter.fillRect( screenX + offsetX - ( boltWidth >> 1 ), 0, boltWidth, screenY );
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Fills a band of constant width between two points as two triangles.
	 */
	private final void drawSegment( int fromX, int fromY, int toX, int toY, int halfWidth )
	{
		GameWorld.painter.fillTriangle( fromX - halfWidth, fromY, fromX + halfWidth, fromY, toX - halfWidth, toY );
		GameWorld.painter.fillTriangle( fromX + halfWidth, fromY, toX - halfWidth, toY, toX + halfWidth, toY );
	}

	/**
	 * Like drawSegment but with a separate half width at each end, which gives a tapered band.
	 */
	private final void drawSegmentWide( int fromX, int fromY, int toX, int toY, int fromHalfWidth, int toHalfWidth )
	{
		GameWorld.painter.fillTriangle( fromX - fromHalfWidth, fromY, fromX + fromHalfWidth, fromY, toX - toHalfWidth, toY );
		GameWorld.painter.fillTriangle( fromX + fromHalfWidth, fromY, toX - toHalfWidth, toY, toX + toHalfWidth, toY );
	}

	public final void animate( int value )
	{
		int mirror = this.accelerating ? 1 : 0;
		int frameBase = 0;
		// Current frames are read before any sequence changes and passed to updateFrame.
		int pitFrame = this.pitLayer.getFrameIndex();
		int shadowFrame = this.shadowLayer.getFrameIndex();
		int smokeFrame = this.smokeLayer.getFrameIndex();
		int boostFrame = this.boostLayer.getFrameIndex();
		int sparkFrame = this.hasFlag( 1024 ) ? this.sparkLayer.getFrameIndex() : 0;

		// currentTile is the first band whose bound exceeds value, or speedBands.length past the
		// last, so layers and lanePositions need that extra entry. frameBase sums trackBytes of
		// the skipped bands: with bounds {10, 20}, trackBytes {3, 4} and value 15, currentTile is
		// 1 and frameBase is 3.
		this.currentTile = GameWorld.speedBands.length;
		for ( int band = 0; band < GameWorld.speedBands.length; ++band )
		{
			if ( value < GameWorld.speedBands[ band ] )
			{
				this.currentTile = band;
				break;
			}

			frameBase += trackBytes[ band ];
		}

		int step = 0;
		// step counts the leading lanePositions entries that exceed laneOffset and stops at the
		// first that does not.
		for ( int i = 0; i < lanePositions[ this.currentTile ].length && this.laneOffset < lanePositions[ this.currentTile ][ i ]; ++i )
		{
			++step;
		}

		if ( this.hasFlag( 7 ) )
		{
			this.updateFrame( this.pitLayer, this.currentTile, pitFrame );
		}
		else
		{
			this.boostLayer.mirrored = ( byte ) mirror;
			this.smokeLayer.mirrored = ( byte ) mirror;
			this.baseLayer.mirrored = ( byte ) mirror;
			this.layers[ this.currentTile ].mirrored = ( byte ) mirror;
			this.shadowLayer.mirrored = ( byte ) mirror;
			this.layers[ this.currentTile ].setSequence( step );
			this.layers[ this.currentTile ].advance();
			if ( this.brakeInput != 0 )
			{
				// Braking switches the shadow to its second palette.
				this.shadowLayer.paletteOffset = 1;
			}
			else
			{
				this.shadowLayer.paletteOffset = 0;
			}

			this.updateFrame( this.shadowLayer, frameBase + step, shadowFrame );
			// Unless tileLocked is set, the shadow also selects frame frameBase + step directly.
			if ( !this.tileLocked )
			{
				this.shadowLayer.selectFrame( frameBase + step, 0 );
			}

			if ( this.hasFlag( 4096 ) )
			{
				this.updateFrame( this.boostLayer, frameBase + step, boostFrame );
			}
			else
			{
				this.updateFrame( this.smokeLayer, frameBase + step, smokeFrame );
			}
		}

		if ( this.hasFlag( 1024 ) )
		{
			if ( this.smokeEnabled )
			{
				this.updateFrame( this.sparkLayer, this.currentTile, sparkFrame );
			}
			else
			{
				this.updateFrame( this.sparkLayer, frameBase + step, sparkFrame );
			}
		}

		// The base layer always follows the combined frame index, including in the pit state.
		this.baseLayer.setSequence( frameBase + step );
		this.baseLayer.advance();
	}

	public final void setLayersEnabled( boolean visible )
	{
		this.layers[ this.currentTile ].visible = visible;
		this.shadowLayer.visible = visible;
		this.baseLayer.visible = visible;
	}

	public final void updateNitro()
	{
		if ( hasFlag( 4096 ) )
		{
			// While boosting, energy drains by rampStep per call. The boost ends once energy falls
			// below the speedLimit set by startBrakeReset.
			energy -= rampStep;
			if ( energy < speedLimit )
			{
				statusBits &= ~4096;
			}
		}
		else if ( speedTicks < 3 && !hasFlag( 15 ) )
		{

			// Otherwise energy refills by initialSeed until it reaches three levels, and
			// speedTicks is recounted: energy 14000000 passes levels 1 and 2, giving 2.
			if ( energy < 19660800 )
			{
				energy += initialSeed;
			}

			speedTicks = 0;

			for ( int level = 1; level <= 3; ++level )
			{
				if ( energy >= level * 6553600 )
				{
					++speedTicks;
				}
			}
		}
	}

	public final void clampEnergy()
	{
		// Raises energy to the next whole level: 7000000 becomes 13107200, and exactly 6553600
		// also moves up to 13107200. At three levels or more, energy is unchanged.
		for ( int level = 1; level <= 3; ++level )
		{
			if ( energy < level * 6553600 )
			{
				energy = level * 6553600;
				break;
			}
		}
	}

	public final void hit( byte force )
	{
		// Bit 512 makes the racer ignore hits.
		if ( hasFlag( 512 ) )
		{
			return;
		}
		else
		{
			int level = 327680 - ( FixedMath.toFixed( 3 ) >> 1 ) >> 16;
			brakeTimer = recoverTimer = level * gearStep;
			statusBits |= 4;
			statusBits &= ~4096;
			// Only a racer above half its targetSpeed slows down. targetSpeed becomes the fourth
			// threshold scaled by 100 minus (level times force minus turnScale), never below zero,
			// and bit 32 starts a timed recovery.
			if ( this.distance > this.targetSpeed >> 1 )
			{
				int percent = 100 - ( level * force - turnScale );
				this.targetSpeed = FixedMath.scale( speedThresholds[ SPEED_STEP_COUNT - 2 ], percent < 0 ? 0 : percent );
				statusBits |= 32;
			}

		}
	}

	public final void startBrakeReset()
	{
		// Spends one energy level on a boost and sets bits 16 and 4096. speedLimit marks where
		// updateNitro stops the drain, floored at the levels left after speedTicks is decremented.
		this.speedLimit = this.energy - 6553600;
		this.statusBits |= 4112;
		this.targetSpeed = FixedMath.scale( speedThresholds[ SPEED_STEP_COUNT - 2 ], maxOffset );
		// A target above the fourth speed step jumps to the top step.
		if ( this.targetSpeed > SPEED_STEPS[ SPEED_STEP_COUNT - 2 ] )
		{
			this.targetSpeed = SPEED_STEPS[ SPEED_STEP_COUNT - 1 ];
		}

		this.brakeTimer = startOffset;
		--this.speedTicks;
		if ( this.speedLimit < this.speedTicks * 6553600 )
		{
			this.speedLimit = this.speedTicks * 6553600;
		}

	}

	public final void updateSpeed()
	{
		this.speedBand = SPEED_STEP_COUNT - 1;

		// speedBand is the first threshold at or above distance, else the last band.
		for ( int i = 0; i < SPEED_STEP_COUNT; ++i )
		{
			if ( this.distance <= speedThresholds[ i ] )
			{
				this.speedBand = i;
				break;
			}
		}

		// Bits 16 or 32 count brakeTimer down. At zero, the target returns to the fourth threshold
		// and both bits clear.
		if ( this.hasFlag( 48 ) && --this.brakeTimer <= 0 )
		{
			this.targetSpeed = speedThresholds[ SPEED_STEP_COUNT - 2 ];
			this.statusBits &= ~48;
		}

		this.accel = speedDelays[ this.speedBand ];
		this.grip = GEAR_SPEEDS[ this.speedBand ];
	}

	public final void decayRecover()
	{
		// While any of the low four bits is set, recoverTimer counts down on each call and clears
		// them at zero.
		if ( this.hasFlag( 15 ) && --this.recoverTimer <= 0 )
		{
			this.statusBits &= ~15;
		}

	}

	public final void decayBrake()
	{
		// Runs the same recoverTimer countdown as decayRecover.
		if ( this.hasFlag( 15 ) && --this.recoverTimer <= 0 )
		{
			this.statusBits &= ~15;
		}

	}

	public static final void initTables( byte thresholdStep, byte delayStep, byte turn )
	{
		speedThresholds = new int[ SPEED_STEP_COUNT ];
		speedDelays = new int[ SPEED_STEP_COUNT ];
		turnScale = turn;

		for ( int i = 0; i < SPEED_STEP_COUNT; ++i )
		{
			// Each threshold grows from its SPEED_STEPS base by thresholdStep units. One unit is
			// the gap between the base scaled by 124 and the base, divided by
			// GameWorld.tickDivisor; delays do the same with 148. This must run before
			// updateSpeed, hit or draw read these arrays.
			int thresholdDelta = ( FixedMath.scale( SPEED_STEPS[ i ], 124 ) - SPEED_STEPS[ i ] ) / GameWorld.tickDivisor;
			speedThresholds[ i ] = SPEED_STEPS[ i ] + thresholdStep * thresholdDelta;
			int delayDelta = ( FixedMath.scale( LAP_DELAYS[ i ], 148 ) - LAP_DELAYS[ i ] ) / GameWorld.tickDivisor;
			speedDelays[ i ] = LAP_DELAYS[ i ] + delayStep * delayDelta;
		}

	}

	public final boolean hasFlag( int mask )
	{
		// True when any bit of mask is set, so hasFlag(15) tests four flags at once.
		if ( ( this.statusBits & mask ) != 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
