// Conditions and readings of a race, for the tests
public final class Race
{
	public static Game.Condition running()
	{
		return new Game.Condition()
		{
			public boolean holds()
			{
				// racers being set means the world has finished loading its race.
				return GameMain.phase == GameMain.S_RUN && GameWorld.instance != null && GameWorld.instance.racers != null;
			}
		};
	}

	public static Game.Condition started()
	{
		return new Game.Condition()
		{
			public boolean holds()
			{
				// raceTicks grows only while the race runs, so it is 0 during loading.
				return GameWorld.instance != null && GameWorld.instance.raceTicks > 0;
			}
		};
	}

	// waits until the race has handed back to the menu, which then reloads its pictures and shows its form
	public static void waitForMenu(long millis)
	{
		Game.waitFor(new Game.Condition()
		{
			public boolean holds()
			{
				return GameWorld.instance == null && GameMain.phase == GameMain.S_MAIN;
			}
		}, millis);
		Game.sleep(800);
	}

	// puts the player on the centre of a track point; the point counts its laps
	public static void placePlayer(int point)
	{
		Racer player = GameWorld.playerUnit;
		// position counts on across laps, so it is taken modulo the number of points. With 14 +
		// trackPointCount, the index is 14.
		Vec3[] at = GameWorld.instance.trackPoints[point % GameWorld.trackPointCount];
		player.worldPosition.set(at[0]);
		player.position3.set(at[2].x, at[2].y, 0);
		// The unreduced point is stored, so the racer keeps its lap.
		player.position = point;
		player.nextPoint = point + 1;
	}

	// the racers' track points, in the order of their ids
	public static int[] positions(GameWorld world)
	{
		int[] positions = new int[world.racers.length];
		for (int i = 0; i < world.racers.length; i++)
			positions[world.racers[i].index] = world.racers[i].position;
		return positions;
	}
}
