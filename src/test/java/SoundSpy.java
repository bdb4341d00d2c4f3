import java.lang.reflect.Field;

// Takes the place of the menu loop's player, to see what the game asks of the device's sound
public final class SoundSpy extends Updatable
{
	/**
	 * A volume of -1 means the game never set one.
	 */
	public int volume = -1, loops;
	public boolean playing;

	public void setLoopCount(int loopCount)
	{
		loops = loopCount;
	}

	public void setVolume(int level)
	{
		volume = level;
	}

	public void play()
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}

	/**
	 * The spy takes slot 0 of Sound's players and registers itself, so calls meant for that player
	 * come here.
	 */
	public static SoundSpy install() throws Exception
	{
		Field players = Sound.class.getDeclaredField("players");
		players.setAccessible(true);
		SoundSpy spy = new SoundSpy();
		((Updatable[]) players.get(null))[0] = spy;
		Updatable.register(spy);
		return spy;
	}
}
