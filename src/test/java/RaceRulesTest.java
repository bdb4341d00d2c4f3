/*
 * Checks race mechanics on one live career race held by the pause menu, calling Racer, EnemyAi,
 * GameWorld and the items directly. The shared rival and other are the first two racers that are
 * not the player, and reset returns a racer to a known speed with no flags before a check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules of a race, checked on a race held by the pause menu so that nothing else moves
public class RaceRulesTest
{
	static GameWorld world;
	static Racer player, rival, other;
	/**
	 * 100 * 65536, the energy of one bar; 65536 is the fixed-point one that FixedMath also uses
	 * below.
	 */
	static final int BAR = 6553600;

	@BeforeClass
	public static void start()
	{
		Game.start();
		Game.toMainMenu(false);
		Game.startCareerRace();
		Game.sleep(1500);
		Game.press(Game.LEFT_SOFT);
		world = GameWorld.instance;
		player = GameWorld.playerUnit;
		for (int i = 0; i < world.racers.length; i++)
			if (world.racers[i] != player)
				if (rival == null)
					rival = world.racers[i];
				else if (other == null)
					other = world.racers[i];
	}

	static void reset(Racer racer)
	{
		racer.statusBits = 0;
		racer.brakeTimer = racer.recoverTimer = 0;
		// Speed and target are set to the second-highest threshold, so a slowdown shows as
		// targetSpeed below distance.
		racer.distance = racer.targetSpeed = Racer.speedThresholds[Racer.SPEED_STEP_COUNT - 2];
	}

	@Test
	public void hitsSpinAndSlowUntilTheyWearOff()
	{
		reset(rival);
		rival.hit(Racer.gearIndex);
		assertTrue(rival.hasFlag(4) && rival.hasFlag(32));
		assertTrue(rival.targetSpeed < rival.distance);
		// 3 * gearStep rounds of recovery and speed updates are enough for both flags to clear.
		for (int i = 0; i < 3 * Racer.gearStep; i++)
		{
			rival.decayRecover();
			rival.updateSpeed();
		}
		assertFalse(rival.hasFlag(4 | 32));
		reset(other);
		// 512 makes the racer immune: the hit leaves statusBits as they were.
		other.statusBits = 512;
		other.hit(Racer.gearIndex);
		assertEquals("invulnerable", 512, other.statusBits);
	}

	@Test
	public void nitroTakesABarAndBurnsOut()
	{
		reset(player);
		player.energy = 2 * BAR;
		player.speedTicks = 0;
		// With two bars, updateNitro counts 2; starting the boost sets 4096 and leaves 1.
		player.updateNitro();
		assertEquals(2, player.speedTicks);
		player.startBrakeReset();
		assertTrue(player.hasFlag(4096));
		assertEquals(1, player.speedTicks);
		// Capped at 200 updates, so a boost that never ends fails the assert instead of hanging.
		for (int i = 0; i < 200 && player.hasFlag(4096); i++)
			player.updateNitro();
		assertFalse(player.hasFlag(4096));
		// About one bar is burnt, leaving under 1.1 bars.
		assertTrue(player.energy < BAR + BAR / 10);
	}

	// lengths past 181 units, and colour runs of the meshes past 127 triangles
	@Test
	public void longVectorsAndRunsKeepTheirSize()
	{
		// A 300, 400, 500 triangle in 16.16, within one raw unit.
		assertEquals(500 * 65536, FixedMath.length2D(300 * 65536, 400 * 65536), 1);
		int[] pixels = new int[301];
		java.util.Arrays.fill(pixels, 0x336699);
		pixels[300] = 0xffffff;
		// 300 pixels of one colour, then one white: indexes 299 and 300 sit on either side of the
		// run's end.
		int[] table = ImageUtils.runLengthEncode(pixels, new int[pixels.length]);
		assertEquals(0x336699, ImageUtils.runLengthLookup(table, 299));
		assertEquals(0xffffff, ImageUtils.runLengthLookup(table, 300));
		table = ImageUtils.runLengthEncode(new int[400], new int[400]);
		// The count sits in the top 8 bits, at most 255, so 400 pixels make a run of 255 and a
		// last run of 400 - 255 = 145.
		assertEquals("a last run of 145 is kept", 145, table[1] >>> 24);
	}

	@Test
	public void rankingFollowsTheTrackPoints()
	{
		rival.position = player.position + 1;
		assertTrue(rival.compareProgress(player) > 0);
		rival.position = player.position;
		rival.rankIndex = player.rankIndex - 1;
		// On equal track points, the lower rankIndex stays ahead.
		assertTrue("a tie keeps the order", rival.compareProgress(player) < 0);
	}

	// EnemyAi decides through GameWorld's attributes: rubber band, rival behind, start boost, dodging
	@Test
	public void aiDecisionsFollowTheRaceSituation()
	{
		GameWorld.currentUnit = rival;
		reset(rival);
		rival.energy = 0;
		GameWorld.queueAction(1, 3);
		// Four points ahead on Easy gives 60; one ahead gives 100.
		rival.position = player.position + 4;
		EnemyAi.updateAi();
		assertEquals("far ahead on Easy", 60, GameWorld.getAttribute(3));
		rival.position = player.position + 1;
		EnemyAi.updateAi();
		assertEquals(100, GameWorld.getAttribute(3));
		assertEquals("little energy: a boost", 6, GameWorld.getAttribute(1));
		GameWorld.queueAction(1, 3);
		rival.position = player.position - 1;
		EnemyAi.updateAi();
		assertEquals("behind the player", 2, GameWorld.getAttribute(1));

		rival.energy = 2 * BAR;
		// updateNitro first counts the two bars, so the start boost has one to spend.
		rival.updateNitro();
		GameWorld.queueAction(1, 5);
		EnemyAi.updateAi();
		assertTrue("start boost", rival.hasFlag(4096));
		assertEquals(140, GameWorld.getAttribute(3));

		reset(rival);
		rival.statusBits = 4;
		GameWorld.queueAction(10, 50);
		EnemyAi.updateAi();
		assertTrue("a hit racer dodges", GameWorld.getAttribute(10) != 50);
		rival.statusBits = 0;
	}

	// the box of level 0 at point 14, two to the left: driving through it gives an item
	@Test
	public void aBoxGivesAnItem()
	{
		world.heldItems[rival.index] = 0;
		Vec3[] box = world.trackPoints[14];
		// Two units against box[1] from the box point; a lap is added to position, since track
		// points count laps.
		rival.worldPosition.set(box[0]).addScaled(box[1], -2 * 65536);
		rival.position = 14 + GameWorld.trackPointCount;
		rival.nextPoint = rival.position + 1;
		// FIRE goes on from the pause menu and LEFT_SOFT holds the race again, so it runs over the
		// box for a few frames.
		Game.press(Game.FIRE);
		Game.press(Game.LEFT_SOFT);
		int item = world.heldItems[rival.index];
		// 16, 13 and 23 are the items that the next tests use.
		assertTrue("item " + item, item == 16 || item == 13 || item == 23);
	}

	@Test
	public void aShotStuckToARacerHitsIt()
	{
		world.heldItems[player.index] = 16;
		world.useItem(player);
		assertEquals(0, world.heldItems[player.index]);
		Shot shot = (Shot) world.live.lastElement();
		assertTrue(shot.alive);
		// From the player's index, findTarget finds the rival at its own spot; from the rival's
		// index, it does not return the rival.
		assertSame(rival, world.findTarget(player.index, rival.worldPosition.x, rival.worldPosition.y, rival.position, 65536, false));
		assertNotSame(rival, world.findTarget(rival.index, rival.worldPosition.x, rival.worldPosition.y, rival.position, 65536, false));
		reset(rival);
		shot.target = rival;
		shot.noteBuffer[0] = 1;
		shot.noteBuffer[2] = 0;
		shot.update();
		assertTrue(rival.hasFlag(4));
		assertFalse("exploding, no longer a target", shot.targetable);
	}

	@Test
	public void theHomingMeshStunsTheRacerAhead()
	{
		world.heldItems[player.index] = 23;
		world.useItem(player);
		AiController homing = (AiController) world.live.lastElement();
		assertEquals(23, homing.state);
		Racer target = (Racer) homing.target;
		assertNotNull(target);
		reset(target);
		for (int i = 0; i < 500 && homing.alive; i++)
			homing.update();
		assertFalse(homing.alive);
		assertTrue(target.hasFlag(1024) && target.hasFlag(4));
		// The stun time comes from stateParams[23][4].
		assertEquals(GameWorld.stateParams[23][4], target.steerTimer);
		target.statusBits = 0;
	}

	@Test
	public void theGrabberLiftsARacerAndDropsIt()
	{
		world.heldItems[player.index] = 13;
		world.useItem(player);
		AiController grabber = (AiController) world.live.lastElement();
		assertEquals(13, grabber.state);
		reset(rival);
		rival.worldPosition.set(grabber.worldPosition);
		rival.position = grabber.position;
		int ground = rival.worldPosition.z;
		// The rival stands on the grabber, so it is caught within 100 updates.
		for (int i = 0; i < 100 && grabber.target == null; i++)
			grabber.update();
		assertSame(rival, grabber.target);
		for (int i = 0; i < 3; i++)
			grabber.update();
		assertTrue("lifted", rival.worldPosition.z > ground);
		for (int i = 0; i < 100 && grabber.target != null; i++)
			grabber.update();
		assertNull(grabber.target);
		assertTrue("dropped and hit", rival.falling && rival.hasFlag(4));
	}
}
