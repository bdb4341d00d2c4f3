import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest
{
	@BeforeClass
	public static void start()
	{
		Game.start();
	}

	@Test
	public void a_firstStartLoadsAndOffersTheLanguages()
	{
		assertEquals(2, GameMain.langCount);
		assertTrue("language chooser", (Game.form().flags & 0x800) != 0);
		assertEquals(2, Game.form().items.size());
	}

	@Test
	public void b_soundPromptThenMainMenu()
	{
		Game.press(Game.FIRE);
		assertTrue("sound prompt", (Game.form().flags & 0x1000) != 0);
		assertEquals("Enable sound?", Game.form().getItem(0).getText());
		Game.press(Game.FIRE);
		assertSame(Game.menu().mainForm, Game.form());
		assertEquals(2, GameMain.getOption(1));
		assertEquals("Start", Game.form().selected.getText());
	}
}
