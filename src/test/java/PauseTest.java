/*
 * Holds and resumes a career race through the pause menu on one emulator with sound off; the tests
 * run in name order, and c_ and e_ start on the pause menu that b_ and d_ leave open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	@BeforeClass
	public static void start()
	{
		Game.start();
		Game.toMainMenu(false);
		Game.startCareerRace();
	}

	/**
	 * LEFT_SOFT pauses; the wait covers the time the game takes to show the pause form.
	 */
	static Form pause()
	{
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(new Game.Condition()
		{
			public boolean holds()
			{
				return Game.form() == Game.menu().pauseForm;
			}
		}, 3000);
		return Game.form();
	}

	@Test
	public void a_leftSoftKeyPausesAndResumeGoesOn()
	{
		pause();
		// A held race leaves raceTicks unchanged; after Resume the count grows again.
		int ticks = GameWorld.instance.raceTicks;
		Game.sleep(500);
		assertEquals("the race stands still", ticks, GameWorld.instance.raceTicks);
		Game.choose("Resume");
		Game.press(Game.FIRE);
		assertEquals(GameMain.S_RUN, GameMain.phase);
		Game.sleep(500);
		assertTrue(GameWorld.instance.raceTicks > ticks);
	}

	// Options offers only the volume; Help shows the help; both come back to the pause menu
	@Test
	public void b_optionsAndHelpReturnToThePauseMenu()
	{
		Form paused = pause();
		Game.choose("Options");
		Game.press(Game.FIRE);
		assertEquals(1, Game.form().items.size());
		// RIGHT raises the volume from 0, since sound was declined at start, to 1; Back returns to
		// the same pause form object.
		Game.press(Game.RIGHT, Game.RIGHT_SOFT);
		assertEquals(1, GameMain.getOption(1));
		assertSame(paused, Game.form());
		Game.choose("Help");
		Game.press(Game.FIRE);
		assertSame(GameMain.helpForm, Game.form());
		Game.press(Game.RIGHT_SOFT);
		assertSame(paused, Game.form());
	}

	@Test
	public void c_restartAsksThenRunsTheSameRaceAgain()
	{
		GameWorld before = GameWorld.instance;
		int level = Controller.selectedLevel;
		Game.choose("Restart");
		Game.press(Game.FIRE);
		assertEquals("Restart the race?", Game.form().getItem(0).getText());
		Game.press(Game.FIRE);
		Game.waitFor(Race.running(), 10000);
		// A new world is built for the same level and is back in its countdown.
		assertNotSame(before, GameWorld.instance);
		assertEquals(level, Controller.selectedLevel);
		assertTrue(GameWorld.instance.countdown > 0);
	}

	@Test
	public void d_hidingTheGamePausesIt()
	{
		// Waits for the restarted race to run before the canvas is hidden.
		Game.waitFor(Race.started(), 10000);
		GameCanvas.instance.hideNotify();
		Game.sleep(300);
		GameCanvas.instance.showNotify();
		Game.sleep(500);
		assertSame(Game.menu().pauseForm, Game.form());
	}

	// Leave asks with the career text, then goes back to the level select without results
	@Test
	public void e_leaveAsksThenReturnsWithoutResults()
	{
		Game.choose("Exit");
		Game.press(Game.FIRE);
		// strings[0][31] is the career question; the quick race asks with strings[0][32].
		assertEquals(GameMain.strings[0][31], Game.form().getItem(0).getText());
		Game.press(Game.FIRE);
		Race.waitForMenu(5000);
		// 0x220 marks the level select; a time still at 0 and an empty queue show that no results
		// were recorded.
		assertEquals("the level select", 0x220, Game.form().flags);
		assertEquals(0, GameWorld.levelInfo[0][1]);
		assertEquals(0, MenuScreen.queueSize);
	}
}
