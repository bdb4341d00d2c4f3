/*
 * Works the options form on one emulator with sound on, watching the music through SoundSpy; the
 * tests run in name order on the same form, each relying on what the one before left.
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
public class OptionsTest
{
	static SoundSpy music;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		music = SoundSpy.install();
		Game.toMainMenu(true);
		Game.select("Options");
		Game.press(Game.FIRE, Game.UP);
	}

	// Off, Low, Medium, High: the volume option and the menu loop follow the selector
	@Test
	public void a_volumeSelectorSetsTheVolumeAndTheMusic()
	{
		assertEquals("Sound: Medium", Game.form().selected.lines[0]);
		Game.press(Game.RIGHT);
		assertEquals("the drawn line follows", "Sound: High", Game.form().selected.lines[0]);
		assertEquals(3, GameMain.getOption(1));
		// The volume is option * 100 / 3, so High, which is 3, gives 100.
		assertEquals(100, music.volume);
		Game.press(Game.LEFT, Game.LEFT, Game.LEFT);
		assertEquals("Sound: Off", Game.form().selected.lines[0]);
		assertEquals(0, GameMain.getOption(1));
		assertFalse(music.playing);
		Game.press(Game.RIGHT);
		assertEquals(1, GameMain.getOption(1));
		assertTrue("the menu loop starts again", music.playing);
		// Low restarts the loop: -1 repeats it without end, and 1 * 100 / 3 truncates to 33.
		assertEquals(-1, music.loops);
		assertEquals(33, music.volume);
	}

	// a confirmation, then every saved value back to its default
	@Test
	public void b_resetProgressRestoresTheDefaults()
	{
		// Progress in each saved table, so the reset has something to clear; levelInfo is indexed
		// by level, then 0 for unlocked and 1 for the time, as Probe reports them.
		GameWorld.trophies[0] = true;
		GameWorld.levelInfo[2][0] = 1;
		GameWorld.levelInfo[0][1] = 20000;
		GameWorld.characterStats[1][3] = 1;
		GameWorld.bestTimes[0] = 9000;
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals("Erase all progress?", Game.form().getItem(0).getText());
		Game.press(Game.FIRE);
		assertFalse(GameWorld.trophies[0]);
		assertEquals(0, GameWorld.levelInfo[2][0]);
		// After the reset, level 0 is unlocked again and the first best time is back at 13000.
		assertEquals(1, GameWorld.levelInfo[0][0]);
		assertEquals(0, GameWorld.levelInfo[0][1]);
		assertEquals(0, GameWorld.characterStats[1][3]);
		assertEquals(13000, GameWorld.bestTimes[0]);
		assertEquals("Reset progress", Game.form().selected.getText());
		byte[] progress = Platform.loadRecord(1);
		// Level 2's lock is read at byte 2 * 20 + 3 = 43.
		assertEquals("level 2 locked in the record", 0, progress[2 * 20 + 3]);
	}

	// the language selector switches every text at once; Back saves the changed options
	@Test
	public void c_languageSwitchesTextsAndBackSaves()
	{
		// UP from Reset progress reaches the language selector, and RIGHT picks German.
		Game.press(Game.UP, Game.RIGHT);
		assertEquals(1, GameMain.langIndex);
		assertEquals("Sprache: Deutsch", Game.form().selected.getText());
		// Item 0 still shows the Low volume left by the first test, now in German.
		assertEquals("Ton: Leise", Game.form().getItem(0).getText());
		assertEquals("the main menu is rebuilt in German", "Optionen", Game.menu().mainForm.getItem(3).getText());
		Game.press(Game.RIGHT_SOFT);
		assertSame(Game.menu().mainForm, Game.form());
		byte[] options = Platform.loadRecord(0);
		assertEquals(1, options[1]);
		// Both bytes read 1, one for volume Low and one for German.
		assertEquals(1, options[7]);
	}
}
