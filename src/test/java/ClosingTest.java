/*
 * Runs the game afresh in a child JVM for each test and reads Probe's reports: index 0 is after
 * loading, then one report per step, and the last comes after Probe's final wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

// Exit and the two links end the game; each runs in a JVM of its own
public class ClosingTest
{
	static final String FIRE = String.valueOf(Game.FIRE), RIGHT_SOFT = String.valueOf(Game.RIGHT_SOFT);

	static String last(List<String> out)
	{
		return out.get(out.size() - 1);
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception
	{
		List<String> out = Game.fresh(FIRE, FIRE, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, FIRE);
		assertTrue(out.get(3), out.get(3).contains("selected=Exit the game?"));
		assertTrue("No goes back", out.get(4).startsWith("flags=544 selected=Start"));
		assertTrue(last(out), last(out).endsWith("running=false"));
	}

	@Test
	public void portalOpensItsUrlAndCloses() throws Exception
	{
		List<String> out = Game.fresh(FIRE, FIRE, "Portal", FIRE, FIRE);
		assertTrue(out.get(4), out.get(4).contains("Open the portal?"));
		// The URL line is printed while the fifth step runs, so it lands before that step's
		// report, at index 5.
		assertEquals("url=http://localhost/portal", out.get(5));
		assertTrue(last(out), last(out).endsWith("running=false"));
	}
}
