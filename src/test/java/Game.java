import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless mode, in this JVM, and presses its keys
public final class Game
{
	/**
	 * The emulator's codes for the arrows, select and soft keys; digits, '#' and '*' are pressed
	 * as their characters.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Probe receives game.home from run, so a restart reuses the record store; otherwise each JVM
	 * gets a new directory.
	 */
	public static final File HOME = new File(System.getProperty("game.home", "target/rms-" + System.nanoTime()));

	public interface Condition
	{
		boolean holds();
	}

	// a first start: an empty record store in a home of its own
	public static void start()
	{
		// This is set before the emulator starts, so its file record stores land under HOME.
		System.setProperty("user.home", HOME.getAbsolutePath());
		Thread emulator = new Thread(new Runnable()
		{
			public void run()
			{
				// The device is resizable, so tests can call sizeChanged; 240 by 320 is portrait.
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "PlatformMIDlet" });
			}
		});
		// As a daemon, the emulator thread does not keep the test JVM alive.
		emulator.setDaemon(true);
		emulator.start();
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameMain.instance != null && GameMain.phase == GameMain.S_MAIN;
			}
		}, 30000);
	}

	public static void waitFor(Condition condition, long millis)
	{
		// The condition is polled every 20 ms; an AssertionError fails the test once the time has
		// passed.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(20);
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	// one key press, then two frames for the game to handle it
	public static void press(int keyCode)
	{
		GameCanvas.instance.keyPressed(keyCode);
		// The key is held 60 ms, so the game loop sees it down before the release.
		sleep(60);
		GameCanvas.instance.keyReleased(keyCode);
		sleep(200);
	}

	public static void press(int... keyCodes)
	{
		for (int i = 0; i < keyCodes.length; i++)
			press(keyCodes[i]);
	}

	// moves through the main menu until the item with the label is selected
	public static void select(String label)
	{
		// Twelve presses are more than the nine main menu items, so a full round fits.
		for (int i = 0; i < 12 && !label.equals(form().selected.getText()); i++)
			press(RIGHT);
		if (!label.equals(form().selected.getText()))
			throw new AssertionError("no " + label);
	}

	// moves up to the top of a list, then down to the item with the label
	public static void choose(String label)
	{
		// One up per item is enough to reach the top from the lowest item.
		for (int i = 0; i < form().items.size(); i++)
			press(UP);
		for (int i = 0; i < form().items.size() && !label.equals(form().selected.getText()); i++)
			press(DOWN);
		if (!label.equals(form().selected.getText()))
			throw new AssertionError("no " + label);
	}

	// from the main menu through the level select, the character and the difficulty into the race
	public static void startCareerRace()
	{
		select("Start");
		press(FIRE, FIRE, FIRE, FIRE);
		waitFor(Race.started(), 15000);
	}

	// '#', the digits, '*'
	public static void code(String digits)
	{
		press('#');
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
		press('*');
	}

	// whether the game loop still runs
	public static boolean running()
	{
		try
		{
			java.lang.reflect.Field state = GameCanvas.class.getDeclaredField("state");
			state.setAccessible(true);
			// This reads a private static field; state 1 counts as stopped.
			return state.getInt(null) != 1;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Form form()
	{
		return GameMain.instance.currentForm;
	}

	public static MenuScreen menu()
	{
		return (MenuScreen) GameMain.instance;
	}

	// the language chooser and the sound prompt of a first start
	public static void toMainMenu(boolean sound)
	{
		press(FIRE);
		// The right soft key answers No to the sound prompt.
		press(sound ? FIRE : RIGHT_SOFT);
	}

	// starts the game again in another JVM on the same record store; returns what Probe printed
	public static List<String> restart(String... steps) throws Exception
	{
		return run(HOME, steps);
	}

	// the game started afresh in another JVM
	public static List<String> fresh(String... steps) throws Exception
	{
		// A new directory means no saved options, so the game starts as on its first run.
		return run(new File("target/rms-" + System.nanoTime()), steps);
	}

	private static List<String> run(File home, String... steps) throws Exception
	{
		List<String> command = new ArrayList<String>();
		// The child JVM uses the same java binary and class path as this one.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Dgame.home=" + home.getAbsolutePath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("Probe");
		for (int i = 0; i < steps.length; i++)
			command.add(steps[i]);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Only Probe's lines are kept, with the six characters of "probe " cut; stderr is merged
		// in and dropped.
		for (String line; (line = reader.readLine()) != null;)
			if (line.startsWith("probe "))
				lines.add(line.substring(6));
		// Output is read to its end before waiting, so the child cannot block on a full pipe.
		process.waitFor();
		return lines;
	}
}
