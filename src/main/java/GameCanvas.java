import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game on an LCDUI canvas. start spawns a thread that makes a MenuScreen the current
 * handler and calls its runFrame until stop sets state to 1; the thread then destroys the MIDlet.
 * Key events are mapped to game numbers and passed to the same handler. Painting is pulled by
 * repaintAndWait: it sets a pending flag, asks for a repaint and spins until paint has called
 * onPaint and cleared the flag. Hiding the canvas raises a pause flag, which the loop handles
 * before its next frame.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	public static GameCanvas		instance	= null;
	/**
	 * Holds 0 while running and 1 once stopped. It is volatile because the loop thread polls it.
	 */
	private static volatile int		state;
	private static Thread			gameThread;
	public static int				screenWidth;
	public static int				screenHeight;

	private volatile boolean		shown;
	private volatile boolean		pauseRequested;
	public static EventAdapter		game;
	private static volatile boolean	repaintPending;

	public GameCanvas()
	{

		instance = this;
	}

	public final void start()
	{
		GameCanvas.state = 0;

		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void stop()
	{
		GameCanvas.state = 1;
		Updatable.stopAll();
	}

	public final void showNotify()
	{
		shown = true;
	}

	public final void hideNotify()
	{
		pauseRequested = true;
		shown = false;
		Updatable.stopAll();
	}

	public final void run()
	{
		try
		{
			// Any exception ends the loop quietly, and the MIDlet is destroyed either way.
			gameLoop();
		}
		catch (Exception err)
		{

		}

		PlatformMIDlet.instance.notifyDestroyed();
	}

	private void gameLoop()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();

		Platform.initFonts();

		game = new MenuScreen();

		while (GameCanvas.state != 1)
		{
			handlePause();
			game.runFrame();
		}
	}

	private void handlePause()
	{
		if (pauseRequested)
		{
			game.onHidden();

			// The flag is cleared before the wait, so a hide that arrives during the wait sets it
			// again and the loop waits for the next show.
			while (pauseRequested)
			{
				pauseRequested = false;
				do
					Platform.sleep(100);
				while (!shown);
			}

			game.onShown();
		}
	}

	public final void keyPressed(int keyCode)
	{
		game.onPress(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode)
	{
		game.onRelease(mapKeyCode(keyCode));
	}

	// Maps device key codes to the game's key numbers, -1 for unknown keys
	public static final int mapKeyCode(int code)
	{
		switch (code)
		{
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			// Digit keys '0' to '9' (48 to 57) map to 1 to 10, so '5' (53) gives 6.
			return 1 + (code - 48);

		case 42:
			return 11;

		case 35:
			return 12;

		case -1:
			return 17;

		case -2:
			return 18;

		case -3:
			return 19;

		case -4:
			return 20;

		case -5:
			return 16;

		case -6:
			return 14;

		case -7:
			return 15;

		case -8:
			return 13;
		}

		return -1;
	}

	public final synchronized void paint(Graphics g)
	{
		// Repaints the system requests on its own are skipped; only requests from repaintAndWait
		// draw.
		if (!GameCanvas.repaintPending)
			return;
		else
		{
			Platform.graphics = g;
			Platform.canvas.graphics = g;
			screenWidth = getWidth();
			screenHeight = getHeight();

			try
			{
				// Undoes any translation so the handler draws from the canvas origin.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				game.onPaint();
			}
			catch (Exception err)
			{
			}

			// Cleared even when onPaint throws, so a failed paint still releases repaintAndWait.
			GameCanvas.repaintPending = false;
		}
	}

	public static final void repaintAndWait()
	{
		GameCanvas.repaintPending = true;

		Canvas canvas = GameCanvas.instance;
		canvas.repaint();
		canvas.serviceRepaints();

		while (GameCanvas.repaintPending)
			Platform.sleep(10);
	}

	public final void sizeChanged(int width, int height)
	{
		if (game != null)
			game.onSizeChanged(width, height);
	}
}
