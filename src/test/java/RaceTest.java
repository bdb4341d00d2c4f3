/*
 * Drives one career race from the main menu to its end on a game started once for the class. The
 * tests run in name order because each one continues from the screen or race the previous one left
 * behind: a reaches the grid, b watches the race run, c waits for the return to the menu.
 * GameWorld.instance is the shared world the three tests inspect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
	@BeforeClass
	public static void start()
	{
		// One start serves all three tests, so later tests find the menus and world the earlier
		// ones produced.
		Game.start();
		Game.toMainMenu(false);
	}

	// Start, level select, Select, character, Continue, difficulty: the race of level 0 begins
	@Test
	public void a_careerReachesTheRace()
	{
		Game.press(Game.FIRE);
		assertEquals("Green Loop", GameMain.strings[5][Controller.selectedLevel]);
		// Form flags tell the screens apart: 0x220 is the level select and 0x210 the character
		// screen.
		assertEquals(0x220, Game.form().flags);
		Game.press(Game.FIRE);
		assertEquals("character screen", 0x210, Game.form().flags);
		Game.press(Game.FIRE);
		assertEquals("Easy", Game.form().selected.getText());
		Game.press(Game.FIRE);
		// The race only counts as running once it has loaded, so the test waits instead of
		// asserting at once.
		Game.waitFor(Race.running(), 10000);
		GameWorld world = GameWorld.instance;
		assertEquals(6, world.racers.length);
		assertEquals(GameWorld.selectedCharacter, GameWorld.playerUnit.index);
		// A positive countdown means nobody may move yet, which is why b first waits for
		// Race.started.
		assertTrue("the countdown holds the grid", world.countdown > 0);
	}

	@Test
	public void b_aiRacersDriveAlongTheTrack()
	{
		GameWorld world = GameWorld.instance;
		Game.waitFor(Race.started(), 10000);
		int[] before = Race.positions(world);
		// Positions are sampled before and after the pause, and each racer must gain more than 3:
		// 10 to 14 passes, 10 to 13 fails.
		Game.sleep(3000);
		int[] after = Race.positions(world);
		assertEquals("past the start line", 1, GameWorld.playerUnit.lapIndex);
		for (int i = 0; i < before.length; i++)
			assertTrue("racer " + i + " moved on", after[i] > before[i] + 3);
		// The racers array must stay sorted by progress, and no racer before another may have
		// finished; i == 0 has no predecessor and is skipped.
		for (int i = 0; i < world.racers.length; i++)
			assertTrue("ranked in order", i == 0 || !world.racers[i - 1].finished && world.racers[i - 1].compareProgress(world.racers[i]) <= 0);
	}

	@Test
	public void c_finishingTheLastLapEndsTheRace()
	{
		Race.waitForMenu(60000);
		// Ending the race clears the world.
		assertNull(GameWorld.instance);
		assertEquals(GameMain.S_MAIN, GameMain.phase);
		// A positive value here is the player's finish time, which ResultsTest later compares with
		// the best time.
		assertTrue("the player finished", GameWorld.levelInfo[0][1] > 0);
	}
}
