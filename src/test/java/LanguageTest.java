import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class LanguageTest
{
	// German on the first start, sound off; the next start skips the chooser and asks for sound in German
	@Test
	public void chosenLanguageIsUsedAndSaved() throws Exception
	{
		Game.start();
		// Down then Fire picks the second language in the chooser, index 1.
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(1, GameMain.langIndex);
		assertEquals("Ende", GameMain.strings[0][5]);
		// Options are saved when the language is chosen, before the sound prompt is answered.
		assertNotNull("options saved", Platform.loadRecord(0));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, GameMain.getOption(1));

		List<String> next = Game.restart();
		// 0x1000 | 0x10 = 4112, the flags of the sound prompt form.
		assertTrue("the sound prompt comes first", next.get(0).startsWith("flags=" + (0x1000 | 0x10) + " selected=Ton einschalten?"));
		assertTrue(next.get(0), next.get(0).contains(" lang=1 text=Ende volume=0"));
	}
}
