/*
 * Starts the game with no saved choices and checks the first screens: the language chooser, then
 * the sound prompt, then the main menu. a and b run in name order because b answers the screens a
 * finds. c tests DataReader on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
		// The chooser offers each of the two loaded languages.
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
		// Accepting sound with FIRE stores 2 in option 1.
		assertEquals(2, GameMain.getOption(1));
		assertEquals("Start", Game.form().selected.getText());
	}

	// a stream may skip fewer bytes than asked: the reader still lands on the next record, and flags the end
	@Test
	public void c_readerSkipsWholeRecords()
	{
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		// With a 4 byte buffer, reading 1 fills 1 to 4, and skip(6) then skips only the 3 bytes
		// still buffered. The reader must skip the other 3 so that byte 8 comes next. The final
		// skip of 5 finds only 9 and 10 left, so it sets hasError.
		DataReader reader = new DataReader(new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(data), 4)));
		reader.readByte();
		reader.skipBytes(6);
		assertEquals(8, reader.readByte());
		assertFalse(reader.hasError);
		reader.skipBytes(5);
		assertTrue("past the end", reader.hasError);
	}
}
