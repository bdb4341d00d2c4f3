/**
 * Base for game screens: pressKey and releaseKey turn key codes into bit masks held in static
 * fields shared by all screens, and tick runs one frame. Each tick calls the subclass step, then,
 * unless a pause is pending, stops any queued sound, repaints and sleeps out the rest of
 * GameMain.WAIT_RATE. It returns true once resultCode is nonzero.
 */
public abstract class Controller
{
	public static int selectedLevel;
	public static int levelCount;
	public static int keyDown;
	public static int keyState;
	public static boolean locked = false;
	public static int resultCode;
	public static boolean pausePending;
	public static int stage;
	public static int pendingSound;
	public static int soundId;

	public void pressKey( int keyCode )
	{
		if ( !locked )
		{
			// isActive always returns true, so key code 14 always raises a pause and drops all
			// held keys instead of being mapped.
			if ( keyCode == 14 && this.isActive() )
			{
				pausePending = true;
				keyState = 0;
				keyDown = 0;
			}
			else
			{
				// keyDown holds only the latest press, while keyState keeps every held key until
				// releaseKey clears its bit.
				keyDown = this.keyMask( keyCode );
				keyState |= keyDown;
			}
		}
	}

	public final boolean isActive()
	{
		return true;
	}

	public final void releaseKey( int keyCode )
	{
		if ( !locked )
		{
			int mask = this.keyMask( keyCode );
			keyState &= ~mask;
		}
	}

	public final int keyMask( int keyCode )
	{
		int bit = 0;
		// Pairs of codes share one bit. Unlisted codes map to 0 and leave keyState unchanged.
		switch ( keyCode )
		{
		case 6:
		case 16:
			bit = 1;
			break;

		case 12:
			bit = 512;
			break;

		case 9:
		case 18:
			bit = 16;
			break;

		case 5:
		case 19:
			bit = 2;
			break;

		case 3:
		case 17:
			bit = 8;
			break;

		case 7:
		case 20:
			bit = 4;
		}

		return bit;
	}

	public void onCode( int code )
	{
	}

	private static int currentTimeMillis()
	{
		return ( int ) Platform.currentTimeMillis();
	}

	public final boolean tick()
	{
		int startTime = currentTimeMillis();
		step();
		if ( !pausePending )
		{
			releaseSound();
			Platform.flushScreen();
			int remaining;
			// Sleeps only the unused part of the frame budget: with a 50 ms budget and 30 ms spent
			// it sleeps 20 ms, and an overrun only yields.
			if ( ( remaining = GameMain.WAIT_RATE - ( currentTimeMillis() - startTime ) ) > 0 )
			{
				Platform.sleep( Math.min( GameMain.WAIT_RATE, remaining ) );
			}
			else
			{
				Platform.sleep( 0 );
			}
		}

		if ( resultCode != 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void reset()
	{
		pausePending = true;
		keyDown = 0;
		keyState = 0;
	}

	public final void resetAll()
	{
		keyDown = 0;
		keyState = 0;
		pausePending = false;
		this.onReset();
	}

	public final void update()
	{
		this.paint();
	}

	public void paint()
	{
	}

	public void onShow()
	{
	}

	public void clearResult()
	{
		resultCode = 0;
	}

	public void onHide()
	{
	}

	public abstract void step();

	public void onReset()
	{
	}

	private void releaseSound()
	{
		// -1 means no sound is queued, so each sound is stopped once.
		if ( soundId != -1 )
		{
			Sound.stop( soundId );
			soundId = -1;
		}
	}

	/**
	 * Calls with true and false must pass the same bytes for acquires and releases to balance.
	 */
	public static final void preloadSprites( byte[] buf, boolean acquire )
	{
		int i;
		if ( acquire )
		{
			for ( i = 0; i < buf.length; ++i )
			{
				Sprite.acquire( buf[ i ] );
			}

		}
		else
		{
			for ( i = 0; i < buf.length; ++i )
			{
				Sprite.release( buf[ i ] );
			}

		}
	}

	public void onAnimationEnd( Sprite sprite, int sequence, int tag )
	{
	}
}
