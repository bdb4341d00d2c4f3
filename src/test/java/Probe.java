import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Another start of the game for Game.restart: prints the state after loading, then after each step,
// a key code or "Label" to select on the main menu; it reports URLs the game hands to the device
public final class Probe
{
	public static void main(String[] steps)
	{
		// The emulator reports a URL the game opens as a message. The text from its first "http"
		// is printed during the step, before that step's report.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable error)
			{
				System.out.println("probe url=" + text.substring(text.indexOf("http")));
			}
		});
		Game.start();
		report();
		for (int i = 0; i < steps.length; i++)
		{
			// An integer, negative ones included, is a key code; any other step is a main menu
			// label.
			if (steps[i].matches("-?[0-9]+"))
				Game.press(Integer.parseInt(steps[i]));
			else
				Game.select(steps[i]);
			report();
		}
		// One second lets the last step finish; this final report is the last line the caller
		// sees.
		Game.sleep(1000);
		report();
		// Exits the JVM, whatever threads the emulator still runs.
		System.exit(0);
	}

	static void report()
	{
		Form form = Game.form();
		System.out.println("probe flags=" + form.flags + " selected=" + (form.selected == null ? null : form.selected.getText()) + " lang=" + GameMain.langIndex + " text=" + GameMain.strings[0][5]
				+ " volume=" + GameMain.getOption(1) + " character=" + GameWorld.selectedCharacter
				+ " unlocked=" + GameWorld.levelInfo[1][0] + " time=" + GameWorld.levelInfo[0][1] + " trophy0=" + GameWorld.trophies[0]
				+ " running=" + Game.running());
	}
}
