/*
 * Drives the main menu, trophies, help and a demo notice on one emulator started with sound off;
 * the tests run in name order, each from where the one before left the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static final String[] ORDER = { "Start", "Options", "Trophies", "Exit", "Help", "Portal", "About", "More games", "Quick race" };

	@BeforeClass
	public static void start()
	{
		Game.start();
		Game.toMainMenu(false);
	}

	// right walks the items as navigateMainMenu lays them out, left walks back
	@Test
	public void a_arrowsMoveThroughTheMainMenu()
	{
		// Nine presses from Start: at i = 9 the index wraps to 0, so the walk ends back on Start.
		for (int i = 1; i <= ORDER.length; i++)
		{
			Game.press(Game.RIGHT);
			assertEquals(ORDER[i % ORDER.length], Game.form().selected.getText());
		}
		// Left from Start wraps to Quick race at index 8, then walks down to Start again.
		for (int i = ORDER.length - 1; i >= 0; i--)
		{
			Game.press(Game.LEFT);
			assertEquals(ORDER[i], Game.form().selected.getText());
		}
		Game.press(Game.DOWN);
		assertEquals("More games", Game.form().selected.getText());
		Game.press(Game.UP);
		assertEquals("Start", Game.form().selected.getText());
	}

	// ten trophies with their state and description; down scrolls; back returns
	@Test
	public void b_trophiesListWonAndLocked()
	{
		// Set directly so that the second trophy shows as won.
		GameWorld.trophies[1] = true;
		Game.select("Trophies");
		Game.press(Game.FIRE);
		Form trophies = Game.form();
		// Six items per trophy: trophy 1 starts at item 6, so its state is at 8 and its
		// description at 10.
		assertEquals(60, trophies.items.size());
		assertEquals("First win", trophies.getItem(0).getText());
		assertEquals("not won yet", trophies.getItem(2).getText());
		assertEquals("won", trophies.getItem(8).getText());
		assertEquals("Beat a record time.", trophies.getItem(10).getText());
		// Two downs scroll the long list; two ups bring the scroll back to 0.
		Game.press(Game.DOWN, Game.DOWN);
		assertTrue(trophies.scroll > 0);
		Game.press(Game.UP, Game.UP);
		assertEquals(0, trophies.scroll);
		Game.press(Game.RIGHT_SOFT);
		assertSame(Game.menu().mainForm, Game.form());
	}

	@Test
	public void c_helpShowsItsTextAndGoesBack()
	{
		Game.select("Help");
		Game.press(Game.FIRE);
		assertSame(GameMain.helpForm, Game.form());
		assertEquals(GameMain.strings[15][0], Game.form().getItem(0).getText());
		assertTrue("wrapped", Game.form().getItem(0).lines.length > 1);
		Game.press(Game.RIGHT_SOFT);
		assertSame(Game.menu().mainForm, Game.form());
	}

	// an empty line or a leading line break keeps the text after it
	@Test
	public void d_wrappedTextKeepsEveryParagraph()
	{
		java.util.Vector lines = new java.util.Vector();
		// Split at each line break, the text has four parts: an empty one, Green, an empty one and
		// Loop.
		MenuScreen.wrapText("\nGreen\n\nLoop", 1, 200, lines);
		assertEquals(4, lines.size());
		assertEquals("Loop", lines.lastElement());
	}

	// in the demo the last notice offers a link, and asks before it opens it
	@Test
	public void e_demoLinkAsksFirst()
	{
		GameMain.demoMode = true;
		GameMain.demoUrls[GameMain.langIndex] = "http://localhost/demo";
		MenuScreen.resetQueue();
		// A single queued notice, built as the demo's last screen; FIRE then shows a screen led by
		// strings[0][46].
		MenuScreen.pushCommand((byte) 3, 0);
		Game.menu().setForm(Game.menu().buildQueueScreen(0));
		Game.press(Game.FIRE);
		assertEquals(GameMain.strings[0][46], Game.form().getItem(0).getText());
	}
}
