/*
 * Plays a quick race, and then the code that unlocks its track list, on one emulator with sound
 * off and a fresh record store; the second test starts on the main menu that the first returns to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest
{
	@BeforeClass
	public static void start()
	{
		Game.start();
		Game.toMainMenu(false);
	}

	// character, Continue, difficulty, then a random unlocked level; left from the pause menu without results
	@Test
	public void a_quickRaceTakesAnUnlockedLevel()
	{
		Game.select("Quick race");
		// FIRE picks the character, FIRE takes Continue, DOWN moves to difficulty 1 and FIRE
		// confirms it.
		Game.press(Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
		Game.waitFor(Race.running(), 10000);
		assertTrue(GameWorld.quickPlay);
		assertEquals(1, GameWorld.difficulty);
		assertEquals("only level 0 is unlocked", 0, Controller.selectedLevel);
		Game.waitFor(Race.started(), 10000);
		Game.press(Game.LEFT_SOFT);
		assertSame(Game.menu().pauseForm, Game.form());
		// Four downs reach the leave item of the pause menu.
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(GameMain.strings[0][32], Game.form().getItem(0).getText());
		Game.press(Game.FIRE);
		Race.waitForMenu(5000);
		// A quick race leaves to the main menu, not to the level select.
		assertSame(Game.menu().mainForm, Game.form());
		assertEquals("no results", 0, GameWorld.levelInfo[0][1]);
	}

	// on the About screen 0000 arms the codes and 2828 makes Quick race offer the track list
	@Test
	public void b_codeOpensTheTrackList()
	{
		Game.select("About");
		Game.press(Game.FIRE);
		assertSame(GameMain.aboutForm, Game.form());
		assertTrue(Game.form().lastItem().getText().endsWith(": 1.0.0"));
		Game.code("2828");
		assertFalse("not armed yet", MenuScreen.trackListUnlocked);
		// 2828 had no effect until 0000 armed the codes.
		Game.code("0000");
		assertTrue(GameMain.instance.codesArmed);
		Game.code("2828");
		assertTrue(MenuScreen.trackListUnlocked);
		Game.press(Game.RIGHT_SOFT);
		Game.select("Quick race");
		// The third FIRE now opens the track list.
		Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
		assertEquals("Track 3", Game.form().getItem(2).getText());
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.waitFor(Race.running(), 10000);
		// Two downs from the top select index 2.
		assertEquals(2, Controller.selectedLevel);
	}
}
