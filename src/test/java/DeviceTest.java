import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// what the phone does to the game: turning the screen, hiding and showing it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest
{
	static SoundSpy music;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		music = SoundSpy.install();
		Game.toMainMenu(true);
	}

	@Test
	public void a_landscapeShowsTheRotateMessageUntilPortraitAgain()
	{
		Form menu = Game.form();
		// 320 by 240 is landscape.
		GameCanvas.instance.sizeChanged(320, 240);
		assertEquals(GameMain.S_ERROR, GameMain.phase);
		assertEquals("Rotate to portrait", GameMain.errorLines[0]);
		// This key comes while the message shows; the selection must not move.
		Game.press(Game.RIGHT);
		GameCanvas.instance.sizeChanged(240, 320);
		assertEquals(GameMain.S_MAIN, GameMain.phase);
		// The same form comes back, so the menu keeps its state.
		assertSame(menu, Game.form());
		assertEquals("keys were ignored meanwhile", "Start", menu.selected.getText());
	}

	// hidden: the sound stops; shown again: the menu goes on, and the next key restarts the music
	@Test
	public void b_interruptionStopsTheMusicUntilTheNextKey()
	{
		assertTrue(music.playing);
		GameCanvas.instance.hideNotify();
		assertFalse(music.playing);
		Game.sleep(300);
		GameCanvas.instance.showNotify();
		Game.sleep(300);
		// Showing the game again does not restart the music by itself.
		assertFalse(music.playing);
		Game.press(Game.RIGHT);
		Game.sleep(200);
		assertTrue(music.playing);
		// The sound prompt answered with yes leaves volume option 2, and 2 * 100 / 3 = 66.
		assertEquals(66, music.volume);
		assertEquals("Options", Game.form().selected.getText());
	}
}
