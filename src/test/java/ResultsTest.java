/*
 * Plays two career races on one game and checks what winning changes. The tests run in name order:
 * a wins track 0 and leaves the level select on track 1, which b then starts. winRace forces a win
 * by moving the player ahead of the field, text reads the current notice, and panelText reads the
 * level select's private info panel by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest
{
	@BeforeClass
	public static void start()
	{
		Game.start();
		Game.toMainMenu(false);
	}

	// a lap ahead of the field, from the level's first bonus on, the player wins the career race
	static void winRace()
	{
		Game.waitFor(Race.started(), 15000);
		Game.press(Game.LEFT_SOFT);
		// trackPointCount + 20 puts the player a whole lap plus 20 points on; with 100 track
		// points that is point 120.
		Race.placePlayer(GameWorld.trackPointCount + 20);
		Game.press(Game.FIRE);
		Race.waitForMenu(30000);
	}

	static String text()
	{
		return Game.form().getItem(0).getText();
	}

	// a win under the record: the stat point, the notices, then the level select of the new track
	@Test
	public void a_winUnlocksRecordsAndAwards()
	{
		// A slow record makes sure the new time beats it.
		GameWorld.bestTimes[0] = 600000;
		Game.startCareerRace();
		winRace();
		int[] info = GameWorld.levelInfo[0];
		assertTrue(GameWorld.reachedGoal && GameWorld.beatRecord && GameWorld.foundBonus);
		assertEquals("bonuses found on the level", 1, info[3]);
		assertTrue(GameWorld.bonusFlags[0]);
		assertEquals(1, info[2]);
		assertEquals(1, info[4]);
		assertEquals("the record is the new time", info[1], GameWorld.bestTimes[0]);
		assertEquals(1, GameWorld.levelInfo[1][0]);
		assertEquals(1, GameWorld.characterStats[1][3]);
		// Trophy 9 must still be missing here, because b expects to win it.
		assertTrue(GameWorld.trophies[0] && GameWorld.trophies[1] && GameWorld.trophies[2] && !GameWorld.trophies[9]);

		assertTrue("the stat point screen", text().startsWith("Bonus point!"));
		assertEquals(3, GameWorld.characterStats[0][0]);
		// DOWN moves the bonus point from stat 0 to stat 1, so 3 becomes 2 and stat 1 becomes 3.
		Game.press(Game.DOWN);
		assertEquals(2, GameWorld.characterStats[0][0]);
		assertEquals(3, GameWorld.characterStats[0][1]);
		Game.press(Game.FIRE);
		// FIRE confirms and saves, and record 1 holds the new 3 at offset 3 * 20 + 1 = 61.
		assertEquals("saved", 3, Platform.loadRecord(1)[3 * 20 + 1]);

		String[] notices = { "New track!", "New character!", "Trophy won!", "Trophy won!", "Trophy won!" };
		for (int i = 0; i < notices.length; i++)
		{
			assertEquals(notices[i], text());
			Game.press(Game.FIRE);
		}
		assertEquals("the level select", 0x220, Game.form().flags);
		assertEquals("on the new track", 1, Controller.selectedLevel);
		// The level select opens on the new track, so LEFT goes back to track 0, and the pause
		// lets the panel refresh.
		Game.press(Game.LEFT);
		Game.sleep(1000);
		assertEquals(0, Controller.selectedLevel);
		assertEquals("Record: " + GameWorld.formatTime(info[1]), panelText(1));
		assertEquals("Track: won", panelText(4));
	}

	// a line of the level select's info panel
	static String panelText(int i)
	{
		try
		{
			// Any reflection failure is rethrown unchecked, so the test fails without declaring
			// the exception.
			java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("infoPanel");
			field.setAccessible(true);
			return ((Form) field.get(GameMain.instance)).getItem(i).getText();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// the last goal completes the game: maxing a character is a trophy, and the credits follow the notices
	@Test
	public void b_lastGoalCompletesTheGame() throws Exception
	{
		// Character 0 is left one point short of trophy 8, and level 2's goal is marked done, so
		// this race is the last goal.
		GameWorld.levelInfo[2][4] = 1;
		GameWorld.characterStats[0][0] = 4;
		GameWorld.characterStats[0][1] = 4;
		GameWorld.characterStats[0][2] = 3;
		// RIGHT moves to track 1, and the three FIREs pass the level select, character and
		// difficulty screens as in RaceTest.
		Game.press(Game.RIGHT);
		Game.sleep(1000);
		Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
		winRace();
		assertTrue(GameWorld.trophies[9]);
		// DOWN twice puts the bonus point on stat 2, which maxes the character.
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertTrue("maxed out", GameWorld.trophies[8]);
		String last = null;
		// The loop presses through screens whose flags carry 0x200, at most 8, and keeps the last
		// text it saw.
		for (int i = 0; i < 8 && (Game.form().flags & 0x200) != 0; i++)
		{
			last = text();
			Game.press(Game.FIRE);
		}
		assertEquals("Trophy won!", last);
		assertSame("the credits", GameMain.aboutForm, Game.form());
		Game.press(Game.FIRE);
		assertSame(Game.menu().mainForm, Game.form());
		assertFalse(MenuScreen.gameCompleted);

		List<String> next = Game.restart(String.valueOf(Game.FIRE));
		// Record 1 must keep track 0's finish time after the restart.
		assertTrue(next.get(1), next.get(1).contains("unlocked=1 time=" + GameWorld.levelInfo[0][1] + " trophy0=true"));
	}
}
