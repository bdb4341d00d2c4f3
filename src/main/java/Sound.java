// the game's sounds, read from "/l" and played through Platform.createSound
public final class Sound
{
	private static Updatable[] players = new Updatable[0];

	// a count, then per sound its MIME type index (SoundPlayer) and its bytes
	public static final void loadSounds(DataReader reader)
	{
		players = new Updatable[reader.readShort()];
		for (int i = 0; i < players.length; i++)
		{
			int type = reader.readByte();
			players[i] = Platform.createSound(type, ImageUtils.readByteArray(reader));
		}
	}

	// loops the sound while the sound option is on
	public static final void playLoop(int id)
	{
		// Sound off (option 0) or an id past the loaded table plays nothing.
		if (GameMain.getOption(1) == 0 || id >= players.length)
			return;
		// Everything playing stops first, so only this loop is heard.
		stopAll();
		Updatable player = players[id];
		player.setLoopCount(-1);
		// Option 1 to 3 becomes 33, 66 or 100 by integer division; option 2 gives 200 / 3 = 66.
		player.setVolume(GameMain.getOption(1) * 100 / 3);
		player.play();
	}

	// applies the volume option 1 to 3 to the sounds
	public static final void setVolume(int level)
	{
		for (int i = 0; i < players.length; i++)
			players[i].setVolume(level * 100 / 3);
	}

	public static final void stopAll()
	{
		Updatable.stopAll();
	}

	public static final void stop(int id)
	{
		if (id < players.length)
			players[id].stop();
	}
}
