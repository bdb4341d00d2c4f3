/*
 * Runs one race and holds the game's static tables and saved progress. loadData reads the shared
 * tables, onShow loads the level file, builds six Racer objects with slot 0 as the player, and
 * lets EnemyAi place them. Each step call runs the countdown, steers the player from keys and the
 * others through EnemyAi, moves and bumps the racers, updates live items, handles pickups, ranks
 * the field and moves the camera. paint draws the sky, ground, sorted track mesh, the objects far
 * to near, and the HUD. EnemyAi acts on the static currentUnit, which step sets before each AI
 * call and which getAttribute, queueAction, queueMove and setMode read.
 */
import java.util.Vector;

// The race: the track of the selected level, the player and five AI racers, their items, and the saved progress
public final class GameWorld extends Controller
{
	/**
	 * Static methods such as getAttribute, queueMove and setMode reach the race through this
	 * reference.
	 */
	public static GameWorld instance;
	public static final Painter painter = Platform.getCanvas();

	// menu and saved state
	public static boolean quickPlay;
	public static byte difficulty;
	public static byte selectedCharacter;
	/**
	 * Four bytes per character: [0] and [1] less minStat and [2] go to Racer.initTables, and a
	 * nonzero [3] marks the character unlocked.
	 */
	public static byte[][] characterStats;
	public static byte[][] statLimits;
	private static byte[][] characterDefaults;
	public static int minStat;
	/**
	 * Five ints per level: [0] unlocked, [1] best time in ms, [2] best place, [3] bonuses found,
	 * [4] won, where 0 in [1] or [2] means no entry.
	 */
	public static int[][] levelInfo;
	/**
	 * Compared with each career race time, starting as a copy of recordSlots.
	 */
	public static int[] bestTimes;
	// the record time of each level before any race
	public static int[] recordSlots;
	public static boolean[] trophies, levelFlags, characterFlags, bonusFlags;
	public static boolean introSeen;
	public static int lastLevel;
	public static boolean reachedGoal, beatRecord, foundBonus;

	// race tables, per object type
	public static int[][] stateParams, shotParams, trackSegments;
	public static byte[][] stateSpriteIds, shotSprites;
	public static int[] speedBands, frameThresholds;
	public static int gravity, shotDescent, turnThreshold, tickDivisor;
	public static int frameTick, currentStep;

	// the AI's view of the racers
	public static Racer playerUnit, currentUnit;
	/**
	 * Fourteen AI variables per racer index; here [1] is the state, [8] its tick count, [3] the
	 * speed factor, [10] the lateral target and [11] the steering gain.
	 */
	private static int[][] attributes;
	/**
	 * Set by queueMove kind 100: a gap to the player to reach and the ticks left to reach it.
	 */
	private static int[] moveGoals, moveTicks;

	public static final int RACERS = 6;
	/**
	 * project makes screen offset = lateral * FOCAL / depth, measured from the HORIZON row;
	 * DRAW_POINTS is how many track points ahead the track is sorted.
	 */
	private static final int FOCAL = 160, HORIZON = 100, DRAW_POINTS = 16;
	private static final int NEAR = 32768, FAR = 7864320, CAMERA_BACK = 393216, CAMERA_HEIGHT = 163840;
	private static final int BUMP_RANGE = 98304, TRACK_WINDOW = 3;
	/**
	 * Race time is raceTicks * TICK_MILLIS, and the HUD shows countdown / 14 + 1, e.g. 41 shows 3
	 * and 13 shows 1.
	 */
	private static final int COUNTDOWN = 42, FINISH_DELAY = 28, TICK_MILLIS = 71;

	// the level
	public Vec3[][] trackPoints;
	public static int trackPointCount;
	public int finishOffset;
	/**
	 * spacing is the mean distance between track points and turns point counts into distances.
	 */
	private int startIndex, laps, spacing;
	private AiController track;
	/**
	 * trackBuffer has one projected point per track vertex; meshBuffer holds up to 64 vertices of
	 * an item mesh.
	 */
	private Vec3[] trackBuffer, meshBuffer = new Vec3[64];
	private ObjectDefinition[] objects;
	private final Vec3 meshOrigin = new Vec3();
	private int meshScale;

	// the race
	public Racer[] racers;
	final Vector live = new Vector();
	/**
	 * Indexed by racer.index: 0 for none, otherwise 16, 13 or 23 from randomItem.
	 */
	final int[] heldItems = new int[RACERS];
	int countdown, raceTicks;
	private int finishTimer, finishers, newBonuses, hits;
	private final Vec3 camera = new Vec3(), forward = new Vec3(), scratch = new Vec3(), screen = new Vec3();
	// the racers and live objects of a frame, far to near
	private final Vector order = new Vector();

	// reads the menu's sprite ids, the characters, the record defaults and the race tables of "/l"
	public static final void loadData(DataReader reader)
	{
		// The reads must stay in the file's order, since nothing in the stream marks the fields.
		MenuScreen.spriteSheet = ImageUtils.readByteArray(reader);
		MenuScreen.titleSpriteId = reader.readByte();
		MenuScreen.menuSpriteId = reader.readByte();
		MenuScreen.nameSpriteId = reader.readByte();
		MenuScreen.countSpriteId = reader.readByte();
		MenuScreen.panelSpriteId = reader.readByte();
		MenuScreen.dialogSpriteId = reader.readByte();
		MenuScreen.digitSprites = ImageUtils.readByteArray(reader);
		MenuScreen.statsArray = ImageUtils.readByteArray(reader);
		minStat = reader.readByte();
		tickDivisor = reader.readByte();
		int characters = reader.readShort();
		characterDefaults = new byte[characters][4];
		characterStats = new byte[characters][4];
		statLimits = new byte[characters][3];
		for (int c = 0; c < characters; c++)
		{
			// Each character has four default bytes, then its three limit bytes.
			reader.readFully(characterDefaults[c]);
			reader.readFully(statLimits[c]);
		}
		recordSlots = ImageUtils.readRawIntArray(reader);
		int levels = Controller.levelCount;
		levelInfo = new int[levels][5];
		trophies = new boolean[reader.readByte()];
		levelFlags = new boolean[levels];
		characterFlags = new boolean[characters];
		int bonuses = 0;
		// The bonus flags form one flat array, with level l's bonuses starting after the counts of
		// every earlier level, as recordResults also counts.
		for (int l = 0; l < levels; l++)
			bonuses += MenuScreen.statsArray[l];
		bonusFlags = new boolean[bonuses];

		Racer.layerCount = reader.readByte();
		Racer.tileData = ImageUtils.readByteArray(reader);
		Racer.trackBytes = ImageUtils.readByteArray(reader);
		Racer.lanePositions = new int[reader.readShort()][];
		for (int i = 0; i < Racer.lanePositions.length; i++)
			Racer.lanePositions[i] = ImageUtils.readRawIntArray(reader);
		Racer.sideTile = reader.readByte();
		Racer.roadTile = reader.readByte();
		Racer.grassTile = reader.readByte();
		Racer.cloudTile = reader.readByte();
		Racer.tunnelTile = reader.readByte();
		Racer.gearStep = reader.readByte();
		Racer.gearIndex = reader.readByte();
		Racer.boostLevel = reader.readByte();
		Racer.wheelFlags = reader.readByte();
		speedBands = ImageUtils.readRawIntArray(reader);
		frameThresholds = ImageUtils.readRawIntArray(reader);
		gravity = reader.readInt();
		shotDescent = reader.readInt();
		// one parameter row and one sprite row per object type
		stateParams = shotParams = trackSegments = new int[reader.readShort()][];
		for (int i = 0; i < stateParams.length; i++)
			stateParams[i] = ImageUtils.readRawIntArray(reader);
		stateSpriteIds = shotSprites = new byte[reader.readShort()][];
		for (int i = 0; i < shotSprites.length; i++)
			shotSprites[i] = ImageUtils.readByteArray(reader);
	}

	// one animation description of "/o2d"
	public static final void readSpriteData(DataReader reader, SpriteData data)
	{
		// Fields in the order they are stored in the stream.
		data.width = reader.readInt();
		data.height = reader.readInt();
		data.offsets = ImageUtils.readRawIntArray(reader);
		data.frameData = new byte[reader.readShort()][];
		for (int i = 0; i < data.frameData.length; i++)
			data.frameData[i] = ImageUtils.readByteArray(reader);
		data.frameTimes = new int[reader.readShort()][];
		for (int i = 0; i < data.frameTimes.length; i++)
			data.frameTimes[i] = ImageUtils.readRawIntArray(reader);
		data.frameRefs = new short[reader.readShort()][];
		for (int i = 0; i < data.frameRefs.length; i++)
			data.frameRefs[i] = ImageUtils.readShortArray(reader);
		data.kind = reader.readByte();
		data.loop = reader.readBoolean();
	}

	// times, placings, bonuses, trophies and records back to their defaults
	public static final void resetScores()
	{
		// Index 0, the unlock flag, is left for resetUnlocks.
		for (int l = 0; l < levelInfo.length; l++)
			for (int i = 1; i < 5; i++)
				levelInfo[l][i] = 0;
		bestTimes = new int[recordSlots.length];
		// A copy, so new records can be written while recordSlots keeps the defaults.
		Platform.copyArray(recordSlots, 0, bestTimes, 0, recordSlots.length);
		for (int i = 0; i < trophies.length; i++)
			trophies[i] = false;
		for (int i = 0; i < levelFlags.length; i++)
			levelFlags[i] = false;
		for (int i = 0; i < characterFlags.length; i++)
			characterFlags[i] = false;
		for (int i = 0; i < bonusFlags.length; i++)
			bonusFlags[i] = false;
		introSeen = false;
	}

	// only the first level and the characters unlocked from the start, with their first stats
	public static final void resetUnlocks()
	{
		for (int l = 0; l < levelInfo.length; l++)
			levelInfo[l][0] = l == 0 ? 1 : 0;
		for (int c = 0; c < characterStats.length; c++)
			Platform.copyArray(characterDefaults[c], 0, characterStats[c], 0, 4);
	}

	// minutes, seconds and tenths of a time in milliseconds
	public static final String formatTime(int millis)
	{
		// E.g. 83456 ms gives 83 s and "1:23.4", and 65000 gives "1:05.0".
		int seconds = millis / 1000;
		return new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60)
				.append('.').append(millis / 100 % 10).toString();
	}

	// image variant of the selected character: 1 while it is locked
	public static final byte characterPalette()
	{
		return (byte) (characterStats[selectedCharacter][3] != 0 ? 0 : 1);
	}

	// image variant of the selected level: 1 while it is locked
	public static final byte levelPalette()
	{
		return (byte) (levelInfo[Controller.selectedLevel][0] != 0 ? 0 : 1);
	}

	// a new race on level selectedLevel
	public final void onShow()
	{
		clearResult();
		frameTick = 0;
		reachedGoal = beatRecord = foundBonus = false;
		lastLevel = Controller.selectedLevel;
		MenuScreen.resetQueue();
		loadLevel(Controller.selectedLevel);
		byte[] stats = characterStats[selectedCharacter];
		// The first two stats are passed relative to minStat, the third as stored.
		Racer.initTables((byte) (stats[0] - minStat), (byte) (stats[1] - minStat), stats[2]);
		attributes = new int[RACERS][14];
		moveGoals = new int[RACERS];
		moveTicks = new int[RACERS];
		racers = new Racer[RACERS];
		EnemyAi.initCounters();
		int id = 0;
		// The AI racers take ids in order, skipping the player's, e.g. with character 2 they get
		// 0, 1, 3, 4 and 5.
		for (int slot = 0; slot < RACERS; slot++)
		{
			// the player drives its character; the others take the remaining ids
			if (slot == 0)
				racers[0] = playerUnit = new Racer((byte) 1, selectedCharacter);
			else
			{
				if (id == selectedCharacter)
					id++;
				racers[slot] = new Racer((byte) 2, (byte) id++);
			}
			racers[slot].loadLayers();
			// A higher rankIndex is further ahead, so the player starts leading and the HUD shows
			// 1/6.
			racers[slot].rankIndex = RACERS - 1 - slot;
			// EnemyAi.planMove's calls back into queueMove act on currentUnit, so it is set first.
			currentUnit = racers[slot];
			EnemyAi.planMove(slot);
		}
		for (int i = 0; i < shotSprites.length; i++)
			Controller.preloadSprites(shotSprites[i], true);
		Sprite.refreshImages();
		countdown = COUNTDOWN;
		// Gives the first paint, which may come before any step, a camera.
		updateCamera();
	}

	public final void onHide()
	{
		// Releases the layers and sprite loads that onShow took.
		for (int i = 0; i < racers.length; i++)
			racers[i].releaseLayers();
		for (int i = 0; i < shotSprites.length; i++)
			Controller.preloadSprites(shotSprites[i], false);
		Sprite.refreshImages();
	}

	// the race was left from the pause menu: no results
	public final void leaveRace(int state)
	{
		reachedGoal = beatRecord = foundBonus = false;
		lastLevel = Controller.selectedLevel;
	}

	private void loadLevel(int level)
	{
		DataReader reader = Platform.openResourceStream(ResourcePaths.paths[2] + level);
		// All block headers come first, then the block bodies in the same order: kind 0 is the
		// track, any other is the object list.
		RecordHeader[] blocks = new RecordHeader[reader.readShort()];
		for (int i = 0; i < blocks.length; i++)
			blocks[i] = new RecordHeader().read(reader);
		for (int b = 0; b < blocks.length; b++)
		{
			if (blocks[b].kind == 0)
			{
				// the track: its half width, the near cut of parked objects, laps, start point, centre points
				turnThreshold = reader.readInt();
				finishOffset = reader.readInt();
				laps = reader.readByte();
				startIndex = reader.readByte();
				trackPointCount = blocks[b].size;
				trackPoints = new Vec3[trackPointCount][3];
				for (int i = 0; i < trackPointCount; i++)
				{
					trackPoints[i][0] = new Vec3().set(reader.readInt(), reader.readInt(), reader.readInt());
					trackPoints[i][1] = new Vec3();
					trackPoints[i][2] = new Vec3();
				}
				track = loadMesh(blocks[b].offset, (byte) 0);
				// sortKeys holds three ints per vertex, so there is one buffer point per vertex.
				trackBuffer = new Vec3[track.sortKeys.length / 3];
				for (int i = 0; i < trackBuffer.length; i++)
					trackBuffer[i] = new Vec3();
			}
			else
			{
				objects = new ObjectDefinition[blocks[b].size];
				for (int i = 0; i < objects.length; i++)
				{
					objects[i] = new ObjectDefinition().readHeader(reader).readAttributes(reader);
					objects[i].active = true;
				}
			}
		}
		reader.close();
		// [2] is the direction to the next point with the slope in z, [1] the normal to the right
		int total = 0;
		for (int i = 0; i < trackPointCount; i++)
		{
			// The modulo joins the last point to the first, so the track is a closed loop.
			Vec3 direction = trackPoints[i][2].set(trackPoints[(i + 1) % trackPointCount][0]).subtract(trackPoints[i][0]);
			int length = FixedMath.length2D(direction.x, direction.y);
			total += length;
			direction.normalizeXY();
			trackPoints[i][1].set(direction.y, -direction.x, 0);
		}
		// E.g. 40 points and a total length of 400 give 10, using integer division.
		spacing = total / trackPointCount;
		for (int i = 0; i < meshBuffer.length; i++)
			meshBuffer[i] = new Vec3();
	}

	// a mesh of "/o3d": vertices (kept in sortKeys, three per vertex), triangles, colours and colour cycle
	private static AiController loadMesh(int id, byte channel)
	{
		DataReader reader = Platform.openResourceStream(ResourcePaths.paths[0] + id);
		AiController mesh = new AiController(channel);
		// The count read is of vertices, each stored as three ints.
		mesh.sortKeys = new int[reader.readShort() * 3];
		for (int i = 0; i < mesh.sortKeys.length; i++)
			mesh.sortKeys[i] = reader.readInt();
		int count = reader.readShort();
		mesh.triangleVertices = new byte[count][3];
		mesh.triangleIndices = new byte[count];
		mesh.keys = new int[count];
		for (int i = 0; i < count; i++)
		{
			reader.readFully(mesh.triangleVertices[i]);
			// Starts as the identity order; sorting reorders triangleIndices, not the triangle
			// data.
			mesh.triangleIndices[i] = (byte) i;
		}
		mesh.defaultOrder = ImageUtils.readRawIntArray(reader);
		mesh.cycleLength = reader.readByte();
		mesh.orderCycle = new int[reader.readShort()][];
		for (int i = 0; i < mesh.orderCycle.length; i++)
			mesh.orderCycle[i] = ImageUtils.readRawIntArray(reader);
		reader.close();
		return mesh;
	}

	// the level object of a kind, or null
	private ObjectDefinition findObject(int kind)
	{
		for (int i = 0; i < objects.length; i++)
			if (objects[i].kind == kind)
				return objects[i];
		return null;
	}

	// the AI's attributes of currentUnit
	public static final int getAttribute(int id)
	{
		Racer racer = currentUnit;
		switch (id)
		{
		case 2:
			// Energy divided by 196608.
			return racer.energy / 196608;
		case 4:
			// Track points between this racer and the player times spacing, positive when the
			// racer is ahead.
			return (racer.position - playerUnit.position) * instance.spacing;
		case 13:
			// Place, where 1 is the leader.
			return RACERS - racer.rankIndex;
		}
		return attributes[racer.index][id];
	}

	public static final void queueAction(int id, int value)
	{
		int[] attribute = attributes[currentUnit.index];
		if (id == 1)
		{
			// a new AI state restarts its tick count; the same state keeps it
			if (attribute[1] != value)
				attribute[8] = 0;
			// [7] receives the same value as [1].
			attribute[7] = value;
		}
		attribute[id] = value;
	}

	// 110: place on the grid, along behind the start, lateral to the right; 100: reach along from the player in ticks
	public static final void queueMove(int kind, int along, int value)
	{
		Racer racer = currentUnit;
		if (kind == 110)
		{
			GameWorld world = instance;
			Vec3[] start = world.trackPoints[world.startIndex];
			// Starts at the start point, moves back by along on the track direction, then sideways
			// by value on the right normal.
			racer.worldPosition.set(start[0]).addScaled(start[2], -along).addScaled(start[1], value);
			// An estimate of the point behind the start, e.g. startIndex 5 and along 3 * spacing
			// give 1; advance then corrects it.
			racer.position = Math.max(0, world.startIndex - 1 - along / world.spacing);
			racer.nextPoint = racer.position + 1;
			// Heading and velocity start along the start direction, flat.
			racer.position3.set(start[2].x, start[2].y, 0);
			racer.velocity.set(racer.position3);
			world.advance(racer);
		}
		else
		{
			moveGoals[racer.index] = along;
			moveTicks[racer.index] = value;
		}
	}

	// 12 starts the nitro, 14 uses the held item
	public static final void setMode(int action)
	{
		if (action == 12)
			startNitro(currentUnit);
		else
			instance.useItem(currentUnit);
	}

	// how many other racers have the attribute at the value
	public static final int countMatching(int id, int value)
	{
		int count = 0;
		for (int i = 0; i < RACERS; i++)
		{
			Racer racer = instance.racers[i];
			// The racer being decided for is not counted.
			if (racer != currentUnit && attributes[racer.index][id] == value)
				count++;
		}
		return count;
	}

	private static void startNitro(Racer racer)
	{
		// Needs at least one speed tick left and none of the flags in 4096 | 15.
		if (racer.speedTicks > 0 && !racer.hasFlag(4096 | 15))
			racer.startBrakeReset();
	}

	public final void step()
	{
		frameTick++;
		// On the tick the countdown reaches zero, every racer's AI is started with currentUnit set
		// to it.
		if (countdown > 0 && --countdown == 0)
		{
			for (int i = 0; i < RACERS; i++)
			{
				currentUnit = racers[i];
				EnemyAi.startRace();
			}
			introSeen = true;
		}
		// The clock stops once the player finishes.
		if (countdown == 0 && !playerUnit.finished)
			raceTicks++;
		for (int i = 0; i < RACERS; i++)
		{
			Racer racer = racers[i];
			if (countdown == 0)
			{
				currentUnit = racer;
				// A finished player is driven by the AI until the race ends.
				if (racer == playerUnit && !racer.finished)
					steerPlayer(racer);
				else
					steerAi(racer);
			}
			// Racers also move during the countdown, but without steering.
			moveRacer(racer);
		}
		// Cleared after all racers are processed, so a press acts on one tick only.
		keyDown = 0;
		bumpRacers();
		// Walks backwards so removing an element does not skip the next one.
		for (int i = live.size() - 1; i >= 0; i--)
		{
			SoundChannel object = (SoundChannel) live.elementAt(i);
			if (object.alive)
			{
				object.update();
				advance(object);
			}
			// Checked again because update or advance may have ended the object.
			if (!object.alive)
			{
				live.removeElementAt(i);
				object.reset();
			}
		}
		collectObjects();
		rankRacers();
		updateCamera();
		// The race ends FINISH_DELAY ticks after the player finishes; quick play records nothing.
		if (finishTimer > 0 && --finishTimer == 0)
		{
			if (!quickPlay)
				recordResults();
			resultCode = 1;
		}
	}

	private void steerPlayer(Racer racer)
	{
		int keys = keyState;
		racer.laneOffset = 0;
		if ((keys & 6) != 0)
		{
			// turn the heading about 8 degrees a tick; Racer.update keeps it near the track
			int sin = (keys & 2) != 0 ? 9121 : -9121;
			int x = racer.position3.x, y = racer.position3.y;
			racer.position3.x = FixedMath.multiply(x, 64887) - FixedMath.multiply(y, sin);
			racer.position3.y = FixedMath.multiply(x, sin) + FixedMath.multiply(y, 64887);
			racer.laneOffset = 20;
			// accelerating records which of the two turn bits is held, as steerAi sets it from the
			// turn's sign.
			racer.accelerating = (keys & 4) != 0;
		}
		racer.brakeInput = keys & 16;
		if (!racer.hasFlag(48 | 15))
			racer.targetSpeed = racer.brakeInput != 0 ? 0 : FixedMath.scale(Racer.speedThresholds[Racer.SPEED_STEP_COUNT - 2], attributes[racer.index][3]);
		if ((keyDown & 8) != 0)
			startNitro(racer);
		if ((keyDown & 1) != 0)
			useItem(racer);
	}

	// runs the AI's decisions, then drives to its lateral target at its target speed
	private void steerAi(Racer racer)
	{
		int[] attribute = attributes[racer.index];
		attribute[8]++;
		if (racer.finished)
		{
			// A finished AI racer cruises at factor 70 toward the track centre.
			attribute[3] = 70;
			attribute[10] = 0;
		}
		else
		{
			// the start boost (state 5) lasts while its nitro burns, then the racer cruises
			if (attribute[1] == 5 && attribute[8] > 1 && !racer.hasFlag(4096))
				queueAction(1, 3);
			EnemyAi.updateAi();
		}
		if (!racer.hasFlag(48 | 15))
		{
			int full = Racer.speedThresholds[Racer.SPEED_STEP_COUNT - 2];
			racer.targetSpeed = FixedMath.scale(full, attribute[3]);
			if (moveTicks[racer.index] > 0)
			{
				int gap = getAttribute(4) - moveGoals[racer.index];
				// Chooses a speed that closes the gap over the ticks left, e.g. gap 300 with 10
				// ticks gives the player's speed minus 30.
				racer.targetSpeed = playerUnit.distance - gap / moveTicks[racer.index]--;
				// Clamped between half the full speed and full scaled by 140.
				racer.targetSpeed = Math.max(full >> 1, Math.min(racer.targetSpeed, FixedMath.scale(full, 140)));
			}
		}
		Vec3[] point = trackPoints[racer.position % trackPointCount];
		int lateral = lateral(racer, point);
		// Attribute 10 is a share of the half width in hundredths, e.g. 50 aims half way to the
		// right edge.
		int wanted = turnThreshold / 100 * attribute[10];
		int gain = attribute[11] == 0 ? 65536 : attribute[11];
		// The lateral error is divided by spacing, so a given gap turns more sharply where points
		// are close.
		int turn = FixedMath.multiply(FixedMath.divide(wanted - lateral, spacing), gain);
		// The heading is the track direction pushed along the right normal by the turn.
		racer.position3.set(point[2].x, point[2].y, 0).addScaled(point[1], turn).normalizeXY();
		racer.laneOffset = FixedMath.abs(turn) > 6553 ? 20 : 0;
		racer.accelerating = turn > 0;
	}

	private static int lateral(SoundChannel object, Vec3[] point)
	{
		int dx = object.worldPosition.x - point[0].x, dy = object.worldPosition.y - point[0].y;
		// The offset dotted with the right normal: signed distance from the centre line, positive
		// to the right.
		return FixedMath.multiply(dx, point[1].x) + FixedMath.multiply(dy, point[1].y);
	}

	private void moveRacer(Racer racer)
	{
		racer.updateSpeed();
		racer.updateNitro();
		racer.decayRecover();
		if (racer.steerTimer > 0 && --racer.steerTimer == 0)
		{
			racer.statusBits &= ~1024;
			racer.smokeEnabled = false;
		}
		// distance is the racer's speed; it speeds up by accel and slows four times as fast, e.g.
		// accel 100 gives 400 a tick.
		if (racer.distance < racer.targetSpeed)
			racer.distance = Math.min(racer.targetSpeed, racer.distance + racer.accel);
		else
			racer.distance = Math.max(racer.targetSpeed, racer.distance - (racer.accel << 2));
		racer.update();
		advance(racer);
		// keep the racer on the road and on the ground
		Vec3[] point = trackPoints[racer.position % trackPointCount];
		int lateral = lateral(racer, point);
		if (FixedMath.abs(lateral) > turnThreshold)
		{
			// E.g. threshold 1000 and lateral 1200 push it back by 200, and the speed loses 1/64.
			int over = lateral - (lateral > 0 ? turnThreshold : -turnThreshold);
			racer.worldPosition.addScaled(point[1], -over);
			racer.distance -= racer.distance >> 6;
		}
		int along = FixedMath.multiply(racer.worldPosition.x - point[0].x, point[2].x)
				+ FixedMath.multiply(racer.worldPosition.y - point[0].y, point[2].y);
		// Height of the track at how far the racer is along the segment, using the slope held in
		// z.
		int ground = point[0].z + FixedMath.multiply(point[2].z, along);
		if (racer.worldPosition.z <= ground)
		{
			racer.worldPosition.z = ground;
			racer.statusBits &= ~256;
		}
		else if (racer.worldPosition.z > ground + 32768 && !racer.falling)
			racer.statusBits |= 256;
		// laps and the finish
		int done = racer.position - startIndex;
		if (done >= 0)
			racer.lapIndex = Math.min(laps, done / trackPointCount + 1);
		if (!racer.finished && done >= laps * trackPointCount)
		{
			racer.finished = true;
			racer.finishCount = ++finishers;
			if (racer == playerUnit)
				finishTimer = FINISH_DELAY;
		}
	}

	// moves an object's track point on once it has passed the next one
	private void advance(SoundChannel object)
	{
		// The guard stops after one lap's worth of points in a single call.
		for (int guard = 0; guard < trackPointCount; guard++)
		{
			Vec3[] next = trackPoints[object.nextPoint % trackPointCount];
			// A negative dot means the object is still short of the next point.
			if (FixedMath.multiply(object.worldPosition.x - next[0].x, next[2].x)
					+ FixedMath.multiply(object.worldPosition.y - next[0].y, next[2].y) < 0)
				return;
			object.position = object.nextPoint++;
		}
	}

	private void bumpRacers()
	{
		for (int i = 0; i < RACERS; i++)
			for (int j = i + 1; j < RACERS; j++)
			{
				Racer a = racers[i], b = racers[j];
				// Each close pair is pushed apart along the normal at the first racer's point, the
				// one further right moving right; both count the bump.
				if (a.worldPosition.distance3D(b.worldPosition) < BUMP_RANGE)
				{
					Vec3[] point = trackPoints[a.position % trackPointCount];
					int push = lateral(a, point) >= lateral(b, point) ? 16384 : -16384;
					a.worldPosition.addScaled(point[1], push);
					b.worldPosition.addScaled(point[1], -push);
					a.bumpCount++;
					b.bumpCount++;
				}
			}
	}

	// item boxes give an item to whoever drives through; bonuses count for the player
	private void collectObjects()
	{
		for (int i = 0; i < objects.length; i++)
		{
			ObjectDefinition object = objects[i];
			// Kind 1 are item boxes and kind 2 bonuses.
			if (object.kind != 1 && object.kind != 2)
				continue;
			if (!object.active)
			{
				// Item boxes return after delay ticks; taken bonuses stay gone for the race.
				if (object.kind == 1 && --object.frameCount <= 0)
					object.active = true;
				continue;
			}
			Vec3[] point = trackPoints[object.index];
			for (int r = 0; r < RACERS; r++)
			{
				Racer racer = racers[r];
				// object.index is a track point: the racer must be at that point and within width
				// of the object's lateral anchorY.
				if (racer.position % trackPointCount != object.index || FixedMath.abs(lateral(racer, point) - object.anchorY) > object.width)
					continue;
				// A racer already holding an item drives through without taking it.
				if (object.kind == 1 && heldItems[racer.index] == 0)
				{
					heldItems[racer.index] = randomItem();
					object.active = false;
					object.frameCount = object.delay;
				}
				else if (object.kind == 2 && racer == playerUnit)
				{
					object.active = false;
					// extra indexes bonusFlags; newBonuses counts only first finds.
					if (!bonusFlags[object.extra])
					{
						bonusFlags[object.extra] = true;
						newBonuses++;
					}
				}
			}
		}
	}

	// the shot, or one of the level's item meshes
	private int randomItem()
	{
		// Three equal-odds choices; when the level lacks the chosen object, the shot (16) is
		// given.
		int kind = ImageUtils.nextBits(10) % 3;
		if (kind == 1 && findObject(13) != null)
			return 13;
		if (kind == 2 && findObject(23) != null)
			return 23;
		return 16;
	}

	public final void useItem(Racer racer)
	{
		int kind = heldItems[racer.index];
		if (kind == 0)
			return;
		heldItems[racer.index] = 0;
		if (kind == 16)
		{
			Shot shot = new Shot((byte) 16);
			shot.attach(racer);
			live.addElement(shot);
			return;
		}
		ObjectDefinition definition = findObject(kind);
		// Each use loads its own mesh from the definition's resource index.
		AiController mesh = loadMesh(definition.index, (byte) 1);
		mesh.state = (byte) kind;
		mesh.scale = definition.scale;
		mesh.index = racer.index;
		mesh.worldPosition.set(racer.worldPosition);
		mesh.position = racer.position;
		mesh.nextPoint = racer.nextPoint;
		// Only kind 23 is added to live here.
		if (kind == 23)
		{
			// homes in on the racer one place ahead, or on the second when leading
			int rank = racer.rankIndex == RACERS - 1 ? RACERS - 2 : racer.rankIndex + 1;
			for (int i = 0; i < RACERS; i++)
				if (racers[i].rankIndex == rank)
					mesh.target = racers[i];
			addLive(mesh);
		}
		mesh.launch();
	}

	public final void addLive(AiController object)
	{
		live.addElement(object);
	}

	// the shot explodes: no longer a target, drawn until its explosion ends (onAnimationEnd)
	public final void releaseShot(Shot shot)
	{
		shot.targetable = false;
		// Counts the player's shots that had a target.
		if (shot.target != null && shot.index == playerUnit.index)
			hits++;
	}

	public final void onAnimationEnd(Sprite sprite, int sequence, int tag)
	{
		for (int i = 0; i < live.size(); i++)
		{
			Object object = live.elementAt(i);
			if (object instanceof Shot && ((Shot) object).sprite == sprite)
				((Shot) object).expire();
		}
	}

	// the nearest racer of another owner within range, near the track point
	public final Racer findTarget(int owner, int x, int y, int trackPos, int range, boolean flag)
	{
		Racer best = null;
		int bestDistance = range;
		for (int i = 0; i < RACERS; i++)
		{
			Racer racer = racers[i];
			// Skips the owner and any racer more than TRACK_WINDOW points away; ties keep the
			// earlier racer.
			if (racer.index == owner || FixedMath.abs(racer.position - trackPos) > TRACK_WINDOW)
				continue;
			int distance = racer.worldPosition.distance2D(x, y);
			if (distance < bestDistance)
			{
				best = racer;
				bestDistance = distance;
			}
		}
		return best;
	}

	// another live object within range of the position
	public final SoundChannel findTarget(Vec3 position, int range)
	{
		for (int i = 0; i < live.size(); i++)
		{
			SoundChannel object = (SoundChannel) live.elementAt(i);
			// Returns the first match, not the nearest; the identity test excludes the object
			// whose position was passed in.
			if (object.worldPosition != position && object.targetable && object.alive
					&& object.worldPosition.distance3D(position) < range)
				return object;
		}
		return null;
	}

	private void rankRacers()
	{
		// ascending: the last place first; finished racers by their finishing order
		for (int i = 1; i < RACERS; i++)
			for (int j = i; j > 0 && isAhead(racers[j - 1], racers[j]); j--)
			{
				Racer swap = racers[j];
				racers[j] = racers[j - 1];
				racers[j - 1] = swap;
			}
		for (int i = 0; i < RACERS; i++)
			racers[i].rankIndex = i;
	}

	private static boolean isAhead(Racer a, Racer b)
	{
		if (a.finished || b.finished)
			return a.finished && (!b.finished || a.finishCount < b.finishCount);
		return a.compareProgress(b) > 0;
	}

	// the camera follows the player along the track
	private void updateCamera()
	{
		Vec3[] point = trackPoints[playerUnit.position % trackPointCount];
		Vec3[] next = trackPoints[playerUnit.nextPoint % trackPointCount];
		// Averaging the current and next directions turns the camera ahead of a bend.
		forward.set(point[2]).add(next[2]);
		forward.z = 0;
		forward.normalizeXY();
		camera.set(playerUnit.worldPosition).addScaled(forward, -CAMERA_BACK);
		camera.z += CAMERA_HEIGHT;
		// One point behind the player, the base for the track and object draw order.
		currentStep = playerUnit.position - 1;
	}

	private void project(Vec3 point, Vec3 out)
	{
		int dx = point.x - camera.x, dy = point.y - camera.y;
		// depth runs along forward and side along its right-hand normal.
		int depth = FixedMath.multiply(dx, forward.x) + FixedMath.multiply(dy, forward.y);
		int side = FixedMath.multiply(dx, forward.y) - FixedMath.multiply(dy, forward.x);
		// The unclamped depth is kept for culling and sorting before it is clamped for the
		// division.
		out.y = depth;
		if (depth < NEAR)
			depth = NEAR;
		// long keeps the product from overflowing; e.g. side 65536 at depth 655360 gives 16
		// pixels.
		out.x = (int) ((long) side * FOCAL / depth);
		out.z = (int) ((long) (point.z - camera.z) * FOCAL / depth);
	}

	public static final int toScreenX(int x)
	{
		return GameMain.screenWidth / 2 + x;
	}

	public static final int toScreenY(int z)
	{
		// Height rises up the screen, so it is subtracted from the horizon row.
		return HORIZON - z;
	}

	// the model transform of the next mesh
	public final void setMeshTransform(Vec3 origin, int scale)
	{
		meshOrigin.set(origin);
		meshScale = scale;
	}

	// places, projects and sorts the mesh's triangles by depth
	public final void projectMesh(AiController mesh, Vec3[] buffer)
	{
		int[] vertices = mesh.sortKeys;
		for (int i = 0; i < vertices.length / 3; i++)
		{
			// Each vertex is scaled by meshScale and then moved to meshOrigin.
			scratch.set(FixedMath.multiply(vertices[3 * i], meshScale), FixedMath.multiply(vertices[3 * i + 1], meshScale),
					FixedMath.multiply(vertices[3 * i + 2], meshScale)).add(meshOrigin);
			project(scratch, buffer[i]);
		}
		for (int t = 0; t < mesh.keys.length; t++)
			mesh.keys[t] = buffer[mesh.triangleVertices[mesh.triangleIndices[t]][0]].y;
		mesh.sortByKey(0, mesh.keys.length - 1);
	}

	public final void paint()
	{
		int w = GameMain.screenWidth, h = GameMain.screenHeight;
		painter.setClip(0, 0, w, h);
		painter.setColor(0x78b8f0);
		painter.fillRect(0, 0, w, HORIZON);
		painter.setColor(0x3c8c3c);
		painter.fillRect(0, HORIZON, w, h - HORIZON);
		drawTrack();
		drawObjects();
		drawHud(w, h);
	}

	private void drawTrack()
	{
		int[] vertices = track.sortKeys;
		for (int i = 0; i < trackBuffer.length; i++)
			project(scratch.set(vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2]), trackBuffer[i]);
		// a triangle's key is its segment counted on from the camera; those out of view fall to the near cut
		for (int t = 0; t < track.keys.length; t++)
		{
			// Two vertices per track point, so half a vertex index gives its segment.
			int segment = track.triangleVertices[track.triangleIndices[t]][0] / 2;
			// The double modulo keeps negative differences in range, e.g. 40 points, currentStep
			// 38 and segment 2 give 4.
			int ahead = ((segment - currentStep) % trackPointCount + trackPointCount) % trackPointCount;
			track.keys[t] = ahead <= DRAW_POINTS ? currentStep + ahead : currentStep;
		}
		track.sortByKey(0, track.keys.length - 1);
		track.draw(trackBuffer);
	}

	private void drawObjects()
	{
		order.removeAllElements();
		for (int i = 0; i < RACERS; i++)
			order.addElement(racers[i]);
		for (int i = 0; i < live.size(); i++)
			order.addElement(live.elementAt(i));
		for (int i = 0; i < order.size(); i++)
		{
			SoundChannel object = (SoundChannel) order.elementAt(i);
			project(object.worldPosition, object.center);
			// Points ahead of currentStep, counted the same way as for the track.
			object.offset = ((object.position - currentStep) % trackPointCount + trackPointCount) % trackPointCount;
		}
		// far to near
		for (int i = 1; i < order.size(); i++)
			for (int j = i; j > 0 && depth(order.elementAt(j - 1)) < depth(order.elementAt(j)); j--)
			{
				Object swap = order.elementAt(j);
				order.setElementAt(order.elementAt(j - 1), j);
				order.setElementAt(swap, j - 1);
			}
		// Billboards go down before racers and items, which then draw over them.
		drawBillboards();
		for (int i = 0; i < order.size(); i++)
		{
			SoundChannel object = (SoundChannel) order.elementAt(i);
			int depth = object.center.y;
			boolean visible = depth > NEAR && depth < FAR;
			if (object instanceof AiController)
			{
				if (visible)
				{
					setMeshTransform(object.worldPosition, ((AiController) object).scale);
					projectMesh((AiController) object, meshBuffer);
					object.draw(meshBuffer);
				}
				continue;
			}
			// the sprites animate even out of view, so an explosion always ends
			object.animate(visible ? depth : FAR);
			if (visible)
				object.draw(meshBuffer);
		}
	}

	private static int depth(Object object)
	{
		return ((SoundChannel) object).center.y;
	}

	// item boxes and bonuses: their texture, bobbing by their animation
	private void drawBillboards()
	{
		for (int i = 0; i < objects.length; i++)
		{
			ObjectDefinition object = objects[i];
			if ((object.kind != 1 && object.kind != 2) || !object.active || object.image == null)
				continue;
			Vec3[] point = trackPoints[object.index];
			project(scratch.set(point[0]).addScaled(point[1], object.anchorY), screen);
			if (screen.y <= NEAR || screen.y >= FAR)
				continue;
			int bob = 0;
			SpriteData animation = object.subBlockA;
			if (animation != null && animation.offsets.length > 0)
				bob = animation.offsets[frameTick / Math.max(1, animation.frameTimes[0][0]) % animation.offsets.length];
			painter.drawImage(object.image, toScreenX(screen.x), toScreenY(screen.z) + bob, 33);
		}
	}

	private void drawHud(int w, int h)
	{
		painter.setClip(0, 0, w, h);
		String[] texts = GameMain.strings[0];
		int line = BitmapFont.getHeight(2);
		// Place is RACERS - rankIndex, so rankIndex 5 shows 1/6.
		BitmapFont.drawString(2, (RACERS - playerUnit.rankIndex) + "/" + RACERS, 4, 2, 20);
		// Shows lap 1 before the racer first crosses the start.
		BitmapFont.drawString(2, texts[6] + " " + Math.max(1, playerUnit.lapIndex) + "/" + laps, w - 4, 2, 24);
		BitmapFont.drawString(2, formatTime(raceTicks * TICK_MILLIS), w / 2, 2, 17);
		for (int i = 0; i < playerUnit.speedTicks; i++)
		{
			painter.setColor(0xffa020);
			painter.fillRect(4 + i * 14, h - 12, 12, 8);
		}
		int item = heldItems[playerUnit.index];
		if (item != 0)
			BitmapFont.drawString(2, texts[9] + ": " + texts[item == 16 ? 11 : item == 13 ? 12 : 13], w - 4, h - line - 2, 24);
		if (countdown > 0)
		{
			BitmapFont.drawString(6, String.valueOf(countdown / 14 + 1), w / 2, h / 2 - line, 17);
			if (!introSeen)
			{
				String[] lines = Form.splitLines(GameMain.strings[15][0], w - 20, 1);
				for (int i = 0; i < lines.length; i++)
					BitmapFont.drawString(1, lines[i], w / 2, h / 2 + (i + 1) * line, 17);
			}
		}
		else if (raceTicks < 14)
			BitmapFont.drawString(6, texts[7], w / 2, h / 2 - line, 17);
		if (playerUnit.finished)
			BitmapFont.drawString(6, texts[8] + " " + playerUnit.finishCount + "/" + RACERS, w / 2, h / 2 - line, 17);
	}

	// the results of a finished career race: records, unlocks, trophies and their notices
	private void recordResults()
	{
		int level = Controller.selectedLevel;
		int time = raceTicks * TICK_MILLIS;
		int place = playerUnit.finishCount;
		int[] info = levelInfo[level];
		info[1] = info[1] == 0 ? time : Math.min(info[1], time);
		info[2] = info[2] == 0 ? place : Math.min(info[2], place);
		int first = 0;
		// Index of this level's first bonus in bonusFlags.
		for (int l = 0; l < level; l++)
			first += MenuScreen.statsArray[l];
		info[3] = 0;
		for (int i = 0; i < MenuScreen.statsArray[level]; i++)
			if (bonusFlags[first + i])
				info[3]++;
		foundBonus = newBonuses > 0;
		beatRecord = time < bestTimes[level];
		if (beatRecord)
			bestTimes[level] = time;
		reachedGoal = place == 1;
		boolean complete = false;
		if (reachedGoal)
		{
			// complete can be true only on the first win of this level, and then only if every
			// level has been won.
			complete = info[4] == 0;
			info[4] = 1;
			levelFlags[level] = true;
			characterFlags[selectedCharacter] = true;
			// Winning unlocks the next level, queues its notice and makes it lastLevel.
			if (level + 1 < levelInfo.length && levelInfo[level + 1][0] == 0)
			{
				levelInfo[level + 1][0] = 1;
				MenuScreen.pushCommand((byte) 1, level + 1);
				lastLevel = level + 1;
			}
			// Winning level l also unlocks character l + 1.
			if (level + 1 < characterStats.length && characterStats[level + 1][3] == 0)
			{
				characterStats[level + 1][3] = 1;
				MenuScreen.pushCommand((byte) 0, level + 1);
			}
			for (int l = 0; l < levelInfo.length; l++)
				complete &= levelInfo[l][4] != 0;
		}
		award(0, reachedGoal);
		award(1, beatRecord);
		award(2, foundBonus);
		award(3, reachedGoal && difficulty == 2);
		award(4, all(levelFlags));
		award(5, all(characterFlags));
		award(6, all(bonusFlags));
		award(7, hits > 0);
		award(9, complete);
		if (complete)
		{
			MenuScreen.pushCommand((byte) 3, 0);
			MenuScreen.gameCompleted = true;
		}
		GameMain.instance.saveData(1);
	}

	private static boolean all(boolean[] flags)
	{
		for (int i = 0; i < flags.length; i++)
			if (!flags[i])
				return false;
		return true;
	}

	private static void award(int trophy, boolean won)
	{
		// A trophy is set and announced only the first time it is won.
		if (won && !trophies[trophy])
		{
			trophies[trophy] = true;
			MenuScreen.pushCommand((byte) 2, trophy);
		}
	}
}
