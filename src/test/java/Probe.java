// A second start of the game for Game.restart: prints the state after loading, then after each step
public final class Probe
{
	public static void main(String[] steps)
	{
		Game.start();
		report();
		for (int i = 0; i < steps.length; i++)
		{
			Game.press(Integer.parseInt(steps[i]));
			report();
		}
		System.exit(0);
	}

	static void report()
	{
		Form form = Game.form();
		System.out.println("probe flags=" + form.flags + " lang=" + GameMain.langIndex + " text=" + GameMain.strings[0][5]
				+ " volume=" + GameMain.getOption(1) + " level=" + Controller.keyHeld + " character=" + GameWorld.selectedCharacter
				+ " unlocked=" + GameWorld.levelInfo[1][0] + " trophy0=" + GameWorld.trophies[0]);
	}
}
