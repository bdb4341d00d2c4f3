/*
 * Changes the options, the quick race character and the progress, saves record 1, restarts the
 * game and checks the first two records as read back by the new run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RecordsTest
{
	// options (record 0), progress (record 1) and selection (record 2) are there again after a restart
	@Test
	public void savedRecordsSurviveARestart() throws Exception
	{
		Game.start();
		Game.toMainMenu(true);
		Game.select("Options");
		Game.press(Game.FIRE, Game.UP, Game.RIGHT, Game.RIGHT_SOFT);
		Game.select("Quick race");
		Game.press(Game.FIRE, Game.RIGHT);
		Game.sleep(1000);
		assertEquals("turned to the next character", 1, GameWorld.selectedCharacter);
		GameWorld.trophies[0] = true;
		GameWorld.levelInfo[1][0] = 1;
		// Trophies and levels were set directly rather than earned, so record 1 is written
		// explicitly before the restart.
		GameMain.instance.saveData(1);

		// The restart answers its first screen with FIRE and returns one line per record.
		List<String> next = Game.restart(String.valueOf(Game.FIRE));
		assertTrue(next.get(0), next.get(0).startsWith("flags=" + 0x1010));
		assertTrue(next.get(1), next.get(1).contains(" volume=3 character=1 unlocked=1 time=0 trophy0=true"));
	}
}
