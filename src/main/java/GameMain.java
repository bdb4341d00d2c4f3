/**
 * Runs the game's life cycle as a state machine. runFrame moves from startup through resource
 * loading into the menu and in-game states, and onPaint draws whatever phase is current. onPress
 * and onRelease send keys to the running Controller, to a pending key that the current Form
 * handles on the next frame, or to a hidden four-digit code entry. Loading reads languages,
 * images, sounds, sprites, fonts and localized strings in a fixed order, then shows a sound prompt
 * in front of the main menu. Subclasses share the static state (phase, screen, options, strings)
 * and supply forms, the Controller and save-data hooks.
 */
public abstract class GameMain extends EventAdapter
{
	/**
	 * The same constants serve state and phase, which can differ: state selects the runFrame
	 * branch, while phase selects painting and key routing. flushScreen briefly sets phase to
	 * S_PAINT, and setForm lowers S_RUN to S_MAIN.
	 */
	public final static int S_INIT = 0, S_LOAD = 1, S_MAIN = 2, S_RUN = 3, S_PAINT = 4, S_ERROR = 5;
	/**
	 * Frame budget in milliseconds; integer division gives 71.
	 */
	public final static int WAIT_RATE = 1000 / 14;
	public static GameMain instance;
	private final static int KEY_STAR = 11, KEY_POUND = 12;
	public static String[][] strings;
	public int state = S_INIT;
	public static int phase = S_INIT;
	public static Controller screen;
	public static int screenWidth, screenHeight;
	public static int pendingKey;
	public static boolean noOptions;
	public static int langCount = -1, langIndex = -1;
	public static String[] langCodes;
	public static String portalUrl, disneyUrl, communityUrl;
	public static boolean demoMode;
	public static String[] demoMessages, demoUrls;
	/**
	 * enteredCode packs one digit per four-bit nibble, and codeDigits counts the digits collected
	 * so far.
	 */
	private int enteredCode, codeDigits;
	public boolean codesArmed = false;
	private boolean enteringCode, codeEntered;
	public Form currentForm, mainForm, pauseForm;
	private boolean shownAgain, wasHidden;
	public static boolean resumeMusic;
	public static int loadStep;
	private static boolean transitioning;
	public static boolean timingStarted;
	public static long startTime;
	public static int startMillis;
	public static int randomSeed;
	public static Form helpForm, aboutForm;
	public static Bitmap[] images;
	public static byte[] imageFlags;
	public static Bitmap[] langImages;
	public static byte[] langImageFlags;
	public static byte savedVolume = -1;
	public static String[] errorLines;
	public static int savedState, savedPhase;
	// option values by index
	public static byte[] options = new byte[] { 0, 0, 0, 0, 0, 1, 0 };

	public GameMain()
	{
		// Set before anything else so that the static helpers such as tickIfLoading and
		// createMenuForm can reach the live game.
		instance = this;
		startTime = Platform.currentTimeMillis();
		setOption(5, 1);
		setOption(6, 1);
		images = new Bitmap[4];
		imageFlags = new byte[4];
	}

	public final void onHidden()
	{
		wasHidden = true;
		if (screen != null)
			screen.reset();
	}

	public final void onShown()
	{
		shownAgain = true;
	}

	public final void onPress(int key)
	{
		if (this.state == S_ERROR)
			return;
		// Only the first key press records the start time and draws a random seed.
		if (startMillis == 0)
		{
			timingStarted = true;
			startMillis = (int) Platform.currentTimeMillis();
			randomSeed = ImageUtils.nextBits(32);
		}
		if (enteringCode)
		{
			// collecting a code of up to four digit keys
			if (key == KEY_STAR)
			{
				// Star ends the entry. A full code of 0000 (key 1 pressed four times) toggles
				// codesArmed. Any other code is flagged for runFrame only while codes are armed.
				if (enteredCode == 0 && codeDigits == 4)
					codesArmed = !codesArmed;
				else
					codeEntered = codesArmed;
				enteringCode = false;
			}
			else
			{
				// Keys 1 to 10 become digits 0 to 9, so pressing keys 2, 3, 4, 5 builds 0x1234. A
				// fifth digit or any other key cancels entry without flagging a code.
				if (codeDigits != 4 && key >= 1 && key <= 10)
				{
					enteredCode = (enteredCode << 4) | (key - 1);
					codeDigits++;
				}
				else
					enteringCode = false; // drop input
			}
		}
		else if (key == KEY_POUND)
		{
			// Pound starts a code only when codes are armed, or while the about form is showing in
			// the menu with no game screen.
			if (codesArmed
					|| (screen == null && phase == S_MAIN && currentForm != null && currentForm == aboutForm))
			{
				enteredCode = 0;
				codeDigits = 0;
				enteringCode = true;
			}
		}
		else if (phase == S_RUN)
		{
			screen.pressKey(key);
		}
		else
		{
			// Outside the game only the latest key is kept; runFrame's S_MAIN branch handles it on
			// the next frame.
			pendingKey = key;
		}
	}

	public final void onRelease(int key)
	{
		if (phase == S_RUN)
			screen.releaseKey(key);
	}

	public final void runFrame()
	{
		switch (state)
		{
		case S_INIT:
			// A missing record 0 counts as a first run: no options are loaded, and default records
			// are written later.
			noOptions = Platform.loadRecord(0) == null;
			state = S_LOAD;
			phase = S_LOAD;
			// Can switch straight to S_ERROR when the reported height is 240.
			onSizeChanged(Platform.getScreenWidth(), Platform.getScreenHeight());
			if (phase == S_ERROR)
				Platform.flushScreen();
			break;
		case S_LOAD:
			if (!noOptions)
				loadData(0);

			// loadData(0) runs first, and loadLanguages skips locale detection when langIndex is
			// already in range. updateLanguage needs the chosen langIndex, so it must follow
			// loadLanguages.
			boolean changeLang = loadLanguages();
			tickLoad();
			loadResources();
			tickLoad();
			loadSprites();
			loadFonts();
			tickLoad();
			updateLanguage();
			tickLoad();
			onLoadGame();
			// onSizeChanged sets state and phase together. When the error clears, state returns to
			// S_LOAD, so the whole load sequence runs again.
			if (phase == S_ERROR)
			{
				Platform.sleep(200);
				return;
			}
			// The base tickLoad always returns true; an override can hold the loop here until it
			// reports completion.
			while (!tickLoad())
				Platform.sleep(200);
			this.onLoadedHook();
			mainForm = createMainForm();
			// On a first run with more than one language, the language picker is shown; otherwise
			// the sound prompt appears in front of the main menu.
			if (noOptions)
			{
				if (changeLang)
				{
					setForm(createLangForm());
				}
				else
					setForm(backToMain());
			}
			else
				setForm(this.backToMain());

			// A first run resets scores and unlocks and writes records 0, 2, 1; later runs read
			// records 2 and 1 back.
			if (noOptions)
			{
				GameWorld.resetScores();
				GameWorld.resetUnlocks();
				saveData(0);
				saveData(2);
				saveData(1);
			}
			else
			{
				loadData(2);
				loadData(1);
			}
			if (phase == S_ERROR)
			{
				Platform.sleep(200);
				return;
			}
			state = S_MAIN;
			phase = S_MAIN;
			// Drops any key pressed during loading.
			pendingKey = 0;
			break;
		case S_MAIN:
			// After the app is hidden, every frame returns early until onShown fires; the first
			// frame after that asks for the music to resume.
			if (wasHidden)
			{
				if (!shownAgain)
					return;
				pendingKey = 0;
				wasHidden = false;
				shownAgain = false;
				resumeMusic = true;
			}
			else if (resumeMusic)
			{
				// In the menu, the loop restarts only after the next key press, and not while
				// transitioning. With a game screen active, the request is simply dropped.
				if (screen == null)
				{
					if (pendingKey != 0)
					{
						if (!transitioning)
							Sound.playLoop(0);
						resumeMusic = false;
					}
				}
				else
					resumeMusic = false;
			}
			if (codeEntered)
			{
				codeEntered = false;
				onCode(enteredCode);
				if (screen != null)
					screen.onCode(enteredCode);
			}
			int key = pendingKey;
			pendingKey = 0;
			if (key != 0)
			{
				onKey(currentForm, key);
				// onKey may enter the game and change state; returning skips the menu frame
				// throttle.
				if (state != S_MAIN)
					return;
			}
			throttleFrame();
			break;
		case S_RUN:
			boolean run = false;
			if (wasHidden)
			{
				if (!shownAgain)
					return;
				run = true;
				wasHidden = false;
				shownAgain = false;
			}
			// Both returning from hidden and a pending pause from the Controller switch to the
			// pause form. A forced pause also stops all sound and ends the frame.
			boolean force = Controller.pausePending;
			if (run || force)
			{
				if (force)
					screen.reset();
				state = S_MAIN;
				pauseForm.layout();
				setForm(pauseForm);
				if (!run)
				{
					Sound.stopAll();
					return;
				}
			}
			else
			{
				if (codeEntered)
				{
					codeEntered = false;
					onCode(enteredCode);
					if (screen != null)
						screen.onCode(enteredCode);
				}
				// tick returning true means the game is over, so control goes back to the menu.
				if (screen.tick())
				{
					leaveGame();
					return;
				}
			}
			break;
		case S_ERROR:
			Platform.flushScreen();
			Platform.sleep(200);
			break;
		}
	}

	public final void throttleFrame()
	{
		int t1 = (int) Platform.currentTimeMillis();
		Platform.flushScreen();
		int t2 = (int) Platform.currentTimeMillis();
		// If the flush took 20 ms, delay is 71 - 20 = 51 and the thread sleeps 51 ms. The sleep is
		// capped at 100 ms, and delays of 10 ms or less are skipped.
		int delay = WAIT_RATE - (t2 - t1);
		if (delay > 10)
			Platform.sleep(Math.min(100, delay));
	}

	public void paintLoading()
	{
	}

	public void onLoadedHook()
	{
	}

	/**
	 * Counts load steps; returning true tells the runFrame wait loop that loading may finish.
	 */
	public boolean tickLoad()
	{
		loadStep++;
		return true;
	}

	public final static void tickIfLoading()
	{
		// Lets loaders elsewhere advance the progress count, but only while the game is in S_LOAD.
		if (GameMain.instance != null && GameMain.instance.state == S_LOAD)
			instance.tickLoad();
	}

	public final static void loadFonts()
	{
		// The font is reloaded only when applyLanguageFont returns true.
		if (!BitmapFont.applyLanguageFont())
			return;
		BitmapFont.clearAll();
		loadFontFile();
	}

	public final static void loadFontFile()
	{
		DataReader reader = Platform.openResourceStream(BitmapFont.fontPath);
		BitmapFont.load(reader);
		reader.close();
	}

	private boolean loadLanguages()
	{
		// Without a "/lang" resource there is no language list, and updateLanguage then falls back
		// to the unsuffixed strings file.
		DataReader reader = Platform.openResourceStream("/lang");
		if (reader == null)
		{
			langCount = 0;
			langCodes = null;
			return false;
		}
		langCodes = ImageUtils.readStringArray(reader);
		langCount = 0;
		String s;
		// Compacts in place the codes that have a matching "/l18n__" resource. For example, {en,
		// xx, de} with xx missing ends as {en, de, de} with langCount 2, and only the first
		// langCount entries are used.
		for (int i = 0; i < langCodes.length; i++)
		{
			DataReader langReader;
			if ((langReader = Platform.openResourceStream(s = "/l18n__" + langCodes[i])) == null)
				langCodes[i] = null;
			else
			{
				langCodes[langCount] = langCodes[i];
				langReader.close();
				langCount++;
			}
		}
		demoUrls = new String[langCount];
		demoMessages = new String[langCount];
		// The rest of the file is key/value UTF pairs, read until the reader sets hasError. The
		// key "demo" carries no value and only turns on demo mode.
		while (!reader.hasError)
		{
			s = reader.readUTF();
			if ("demo".equals(s))
			{
				demoMode = true;
				continue;
			}
			String val = reader.readUTF();
			int len = s.length();
			if ("portalURL".equals(s))
				portalUrl = resolveUrl(val);
			if ("bonusURL".equals(s))
				resolveUrl(val);
			if ("disneyURL".equals(s))
				disneyUrl = resolveUrl(val);
			if ("communityURL".equals(s))
				communityUrl = resolveUrl(val);
			// The key must be the prefix plus exactly two characters, as in "demoURL__de". Those
			// last two characters are matched against each language code.
			if (s.startsWith("demoURL__") && len == "demoURL__".length() + 2)
			{
				for (int i = 0; i < langCount; i++)
				{
					if (s.startsWith(langCodes[i], len - 2))
						demoUrls[i] = resolveUrl(val);
				}
			}
			if (s.startsWith("demoMsg__") && len == "demoMsg__".length() + 2)
			{
				for (int i = 0; i < langCount; i++)
				{
					if (s.startsWith(langCodes[i], len - 2))
						demoMessages[i] = val;
				}
			}
		}
		reader.close();
		// A valid preselected language is kept, and false means no picker is needed.
		if (langIndex >= 0 && langIndex < langCount)
			return false;
		String locale = Platform.getLocale();
		if (locale == null)
			langIndex = 0;
		else
		{
			// Picks the first code the locale starts with, so "de-DE" matches "de"; with no match,
			// index 0 is used.
			for (langIndex = 0; langIndex < langCount; langIndex++)
			{
				if (locale.startsWith(langCodes[langIndex]))
					break;
			}
			if (langIndex >= langCount)
				langIndex = 0;
		}
		// The picker is offered only when there is more than one language to choose from.
		return langCount > 1;
	}

	public final void loadResources()
	{
		DataReader reader = Platform.openResourceStream("/l");
		// "/l" starts with an unsigned count of image slots. After each image is read into slot i,
		// the low seven bits of its flag give a group size. For example, a size of 3 advances i by
		// 3 and reads two more images into slot 0; a size of 0 still advances i by 1.
		int cnt = reader.readByte() & 0xff;
		for (int i = 0; i < cnt;)
		{
			ImageUtils.readImage(reader, images, imageFlags, i, -1);
			int cnt2 = imageFlags[i] & 0x7f;
			i += Math.max(1, cnt2);
			for (; cnt2 > 1; cnt2--)
				ImageUtils.readImage(reader, images, imageFlags, 0, -1);
			tickLoad();
		}
		// Sounds and then the subclass data follow the images in the same stream, so this read
		// order must not change.
		Sound.loadSounds(reader);
		onLoadResources(reader);
		reader.close();
	}

	public void onLoadResources(DataReader reader)
	{
	}

	public void onLoadGame()
	{
	}

	public final void loadSprites()
	{
		DataReader reader = Platform.openResourceStream("/spr");
		// The sprite file holds an image count, the fragments, a sprite count, and then one
		// definition per sprite.
		short count = reader.readShort();
		Sprite.allocateImages(count);

		Sprite.readFragments(reader);
		count = reader.readShort();
		Sprite.allocateSprites(count);
		Sprite neigbour = null;
		for (int i = 0; i < count; i++)
		{
			Sprite sprite = new Sprite();
			sprite.type = i;
			sprite.readDef(reader);
			// Every sprite with no sequences is replaced by the first such sprite, so all of them
			// share that one instance and its type.
			if (sprite.getSequenceCount() == 0)
			{
				if (neigbour == null)
					neigbour = sprite;
				else
					sprite = neigbour;
			}
			Sprite.sprites[i] = sprite;
		}
		reader.close();
	}

	public final void enterGame()
	{
		// The form is cleared and the screen flushed while phase is S_PAINT, so onCustomPaint
		// draws that flush before the Controller exists.
		setForm(null);
		flushScreen();
		Sound.stopAll();
		screen = createScreen();
		screen.onShow();
		screen.resetAll();
		// Blocks while the orientation error lasts; onSizeChanged restores the phase.
		while (phase == S_ERROR)
			Platform.sleep(300);
		state = S_RUN;
		phase = S_RUN;
		transitioning = false;
	}

	public final void resumeGame()
	{
		setForm(null);
		transitioning = false;
		// Resumes the existing Controller instead of creating a new one.
		screen.resetAll();
		state = S_RUN;
		phase = S_RUN;
	}

	public Controller createScreen()
	{
		return null;
	}

	public void leaveGame()
	{
		Sound.stopAll();
		state = S_MAIN;
		phase = S_MAIN;
		// onHide runs before screen is cleared, because setOption and the key routing check screen
		// for null.
		screen.onHide();
		screen = null;
		Sound.playLoop(0);
	}

	public final void onPaint()
	{
		Painter painter = Platform.getCanvas();
		// Undoes any translation left over from the previous paint.
		painter.translate(-painter.getOffsetX(), -painter.getOffsetY());
		switch (phase)
		{
		case S_LOAD:
			screenWidth = Platform.getScreenWidth();
			screenHeight = Platform.getScreenHeight();
			this.paintLoading();
			break;
		case S_MAIN:
			paintForm(currentForm);
			break;
		case S_RUN:
			screen.paint();
			break;
		case S_PAINT:
			onCustomPaint();
			break;
		case S_ERROR:
			paintError();
			break;
		}
	}

	public final void setForm(Form form)
	{
		// Setting the current form again does nothing, so show is not called twice.
		if (currentForm == form)
			return;
		currentForm = null;
		if (form != null)
		{
			currentForm = form;
			if (phase == S_RUN)
				phase = S_MAIN;
			currentForm.show();
		}
	}

	public static final Form createMenuForm()
	{
		// The form starts at y 90 and is centred horizontally through x = screenWidth / 2 with
		// anchor 17.
		int height = ImageUtils.computeOffset(90, 40);
		Form form = new Form(screenWidth - 50, height);
		form.x = screenWidth / 2;
		form.y = 90;
		form.selectedIndex = form.defaultFocus;
		form.anchor = 17;
		form.flags = 32;
		form.listener = instance;
		return form;
	}

	public static final Command createListCommand(int id, String[] texts)
	{
		Command command = new Command(0, id);
		command.marginX = 3;
		command.marginY = 2;
		command.labels = texts;
		return command;
	}

	public static final Command createTypedCommand(int id, byte value, String[] texts)
	{
		Command command = new Command(1, id);
		command.value = value;
		command.labels = texts;
		return command;
	}

	public static final Command createTextCommand(String text)
	{
		Command command = new Command(0, text);
		command.marginX = 3;
		command.marginY = 2;
		return command;
	}

	public static final Command createFormCommand(int id, Form target)
	{
		Command command = new Command(3, id);
		command.target = target;
		return command;
	}

	/**
	 * Turning option 1 to 0 stops all sound, and savedVolume keeps the previous value. The
	 * dialog's accept command leads to the given form with tag 1.
	 */
	public final Form createSoundPrompt(Form form)
	{
		// remember the music option and mute it while the dialog is shown
		savedVolume = getOption(1);
		setOption(1, 0);
		Command command = createFormCommand(14, form);
		command.tag = 1;
		Form dialog = createDialog(command, form, strings[0][27]);
		dialog.flags |= 0x1000;
		dialog.y = screenHeight / 2;
		return dialog;
	}

	public final Form createMessageForm(String text, Command left, Command right)
	{
		return createMessageForm(text, left, right, 3);
	}

	public final Form createMessageForm(String text, Command left, Command right, int font)
	{
		int height = screenHeight;
		Form form = new Form(screenWidth - 50, height);
		// The form is centred horizontally at screenWidth >> 1 with anchor 17, and layout runs
		// after the text and commands are set.
		form.flags |= 0x10;
		form.x = screenWidth >> 1;
		form.y = 80;
		form.anchor = 17;
		form.setText(text, font);
		form.acceptCommand = left;
		form.backCommand = right;
		form.layout();
		form.listener = this;
		return form;
	}

	public final Form createDialog(Command ok, Form back, String text)
	{
		Command backCommand = null;
		// A back command with id 17 is added only when a form to return to is given.
		if (back != null)
			backCommand = createFormCommand(17, back);
		return createMessageForm(text, ok, backCommand);
	}

	public final Form createTopDialog(Command ok, Form back, String text)
	{
		Command backCommand = null;
		if (back != null)
			backCommand = createFormCommand(10, back);
		Form form = createMessageForm(text, ok, backCommand, 1);
		// Moving the form to the top needs a second layout, since createMessageForm already laid
		// it out at y 80.
		form.y = 5;
		form.layout();
		return form;
	}

	public final Form createPanelForm()
	{
		int height = ImageUtils.computeOffset(70, 50);
		Form form = new Form(screenWidth - 40, height);
		form.flags = 264;
		form.anchor = 20;
		form.x = 20;
		form.y = 70;
		return form;
	}

	public abstract Form createHelpList();

	public abstract Form createAboutList();

	public Form createLangForm()
	{
		int height = ImageUtils.computeOffset(90, 40);
		Form form = new Form(screenWidth - 50, height);
		form.flags |= 0x820;
		form.anchor = 20;
		form.x = screenWidth / 8;
		form.y = 90;
		int maxHeight = 0;
		// Each language gets its flag image when "/lp__code" loads, otherwise its code as text.
		// The tag holds the language index.
		for (int i = 0; i < langCount; i++)
		{
			Bitmap flag = Platform.loadImage(0, "/lp__" + langCodes[i]);
			Command item;
			if (flag != null)
			{
				maxHeight = Math.max(maxHeight, flag.getHeight());
				item = form.addCommand(new Command(0, flag));
			}
			else
				item = form.addCommand(new Command(0, langCodes[i]));
			item.tag = (byte) i;
		}
		Bitmap okImage = Platform.loadImage(0, "/lpok");
		Command ok = new Command(4, okImage);
		form.acceptCommand = ok;
		form.listener = this;
		form.layout();
		return form;
	}

	public void paintForm(Form form)
	{
		// A negative selection means focus was lost, so it is reset to the default and the form
		// laid out again.
		if (form.selectedIndex < 0)
			resetFocus(form);
		paintBackground(form);
		Painter painter = Platform.getCanvas();
		painter.setClip(0, 0, screenWidth, screenHeight);
		form.paint(painter);
		painter.translate(-painter.getOffsetX(), -painter.getOffsetY());
	}

	public final void resetFocus(Form form)
	{
		form.selectedIndex = form.defaultFocus;
		form.layout();
	}

	public void paintBackground(Form form)
	{
	}

	public void paintScrollArrows(Form form, boolean down, boolean up, boolean left, boolean right)
	{
	}

	public final void loadData(int id)
	{
		byte[] data = Platform.loadRecord(id);
		ByteStream buffer = null;
		// A missing record passes a null buffer to onLoadData, so overrides must handle null.
		if (data != null)
		{
			buffer = new ByteStream();
			buffer.reset(data, 0, data.length);
		}
		onLoadData(id, buffer);
	}

	public final void saveData(int id)
	{
		ByteStream buffer = new ByteStream();
		// Saves are limited to a fixed 1024-byte buffer; only the first buffer.position bytes are
		// stored.
		byte[] data = new byte[1024];
		buffer.reset(data, 0, data.length);
		onSaveData(id, buffer);
		Platform.saveRecord(id, data, buffer.position);
	}

	public void onLoadData(int id, ByteStream buffer)
	{
	}

	public void onSaveData(int id, ByteStream buffer)
	{
	}

	public final void updateLanguage()
	{
		String suff = "";
		// Without a language list, the unsuffixed "/l18n" is read; otherwise "/l18n__" plus the
		// current code.
		if (langCodes != null)
			suff = "__" + langCodes[langIndex];
		DataReader langres = Platform.openResourceStream("/l18n" + suff);
		loadLanguageResource(langres);
		langres.close();
		Form form = currentForm;
		// Showing the current form again lets it pick up the newly loaded strings.
		if (form != null)
			form.show();
	}

	public final void loadLanguageResource(DataReader langres)
	{
		// The image arrays are allocated only once, sized by the first count, and the first cnt
		// slots are cleared before each reload.
		langres.readShort();
		int cnt = langres.readUnsignedShort();
		if (langImages == null)
		{
			langImages = new Bitmap[cnt];
			langImageFlags = new byte[cnt];
		}
		for (int i = 0; i < cnt; i++)
		{
			langImages[i] = null;
			langImageFlags[i] = 0;
		}
		ImageUtils.readImages(langres, langImages, langImageFlags, cnt);
		langres.readShort();
		onLoadLanguage(langres);
		// Help and about forms are rebuilt so they use the current language.
		helpForm = createHelpList();
		aboutForm = createAboutList();
	}

	public void onLoadLanguage(DataReader reader)
	{
	}

	public final static String[] readMessages(String[] messages, DataReader reader)
	{
		String[] messages2 = ImageUtils.readStringArray(reader);
		// When an array is given, its leading entries are overwritten in place, so it must be at
		// least as long as the array read.
		if (messages == null)
			messages = messages2;
		else
		{
			for (int i = 0; i < messages2.length; i++)
				messages[i] = messages2[i];
		}
		return messages;
	}

	public void onAnimationEnd(Sprite sprite, int sequence, int tag)
	{
	}

	public void onKey(Form form, int key)
	{
		if (form == null)
			return;
		if (form.frameSequence != null)
		{
			// keys 20 and 7 step forward, 19 and 5 step back through the frame sequence
			if (key == 20 || key == 19 || key == 5 || key == 7)
			{
				// Keys 20 and 7 move forward only while reverseDir is true, and keys 19 and 5 move
				// back only while forward is true. With three frames at position 1, a forward
				// press reaches 2 = length - 1 and clears reverseDir, so further forward presses
				// keep position 2.
				if (key == 20 || key == 7)
				{
					if (form.reverseDir)
					{
						form.forward = true;
						if (++form.seqPos == form.frameSequence.length - 1)
							form.reverseDir = false;
						else
							form.reverseDir = true;
					}
				}
				else if (form.forward)
				{
					form.reverseDir = true;
					if (--form.seqPos == 0)
						form.forward = false;
					else
						form.forward = true;
				}

				form.frameValue = form.frameSequence[form.seqPos];
				form.layout();
				return;
			}
			// Other keys, and every key on forms without a frame sequence, go to the form's own
			// handler.
			form.handleKey(key);
			return;
		}
		form.handleKey(key);
	}

	public static final void flushScreen()
	{
		// Switching to S_PAINT for one flush makes onPaint call onCustomPaint; the previous phase
		// is restored afterward.
		int old = phase;
		phase = S_PAINT;
		Platform.flushScreen();
		phase = old;
	}

	public void onCustomPaint()
	{
	}

	public boolean onCode(int code)
	{
		return true;
	}

	public final Form backToMain()
	{
		return createSoundPrompt(mainForm);
	}

	public abstract Form createMainForm();

	public abstract void onMenuSelect(Command command, Form form);

	public void paintItem(Form form, Command command, int anchor)
	{
	}

	public final void openLink(String url)
	{
		Platform.openUrl(url);
		setForm(mainForm);
		// 4 equals S_PAINT, which runFrame has no branch for, so later frames do nothing.
		state = 4;
	}

	private static String resolveUrl(String url)
	{
		// "jad:NAME" and "jad:NAME|" return app property NAME. "jad:NAME|PREFIX" returns PREFIX +
		// "&url=" + the encoded property, or the property alone when that result is longer than
		// 128 characters. A missing property returns null.
		if (!url.startsWith("jad:"))
			return url;
		String jad = url.substring("jad:".length());
		String appprop = null;
		String reqprop = null;
		int idx = jad.lastIndexOf('|');
		if (idx == -1 || jad.substring(idx + 1).trim().length() == 0)
			appprop = Platform.getAppProperty(idx == -1 ? jad : jad.substring(0, idx));
		else
		{
			appprop = jad.substring(0, idx);
			reqprop = jad.substring(idx + 1);
			if ((jad = Platform.getAppProperty(appprop)) == null)
				return null;
			if ((appprop = reqprop + "&url=" + urlEncode(jad)).length() > 128)
				appprop = jad;
		}
		return appprop;
	}

	private static String urlEncode(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// Spaces become "+". Characters other than letters, digits, "-", "_" and "." become
			// "%" followed by their character code in base 16.
			if (ch == ' ')
				sb.append("+");
			else if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')
					&& ch != '-' && ch != '_' && ch != '.')
			{
				sb.append("%");
				sb.append(ImageUtils.formatIntToString(ch, 16));
			}
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	public final void onSizeChanged(int w, int h)
	{
		// A height of 240 is treated as an unsupported orientation, and the current state and
		// phase are saved for restoring. The localized message is used once strings are loaded.
		if (h == 240)
		{
			if (phase == S_ERROR)
				return;
			String lscText = "Orientation not supported";
			if (strings != null)
				if (strings[0] != null && strings[0][54] != null)
					lscText = strings[0][54];
			errorLines = BitmapFont.wrapText(2, lscText, w);
			savedState = state;
			savedPhase = phase;
			state = S_ERROR;
			phase = S_ERROR;
		}
		else if (phase == S_ERROR)
		{
			// Any other height ends the error, restores the saved state and records the new size.
			// Outside the error state, the size change is ignored.
			state = savedState;
			phase = savedPhase;
			screenWidth = w;
			screenHeight = h;
		}
		else
			return;
	}

	private void paintError()
	{
		int w = Platform.getScreenWidth();
		int h = Platform.getScreenHeight();
		Painter g = Platform.getCanvas();
		g.setColor(0);
		g.setClip(0, 0, w, h);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		int fnt = 2;
		int lineHeight = Platform.fontHeight(fnt);
		int x = w / 2;
		// Centres the text block vertically: three 12-pixel lines on a 320-pixel screen start at y
		// = (320 - 36) / 2 = 142.
		int y = (h - lineHeight * errorLines.length) / 2;
		for (int i = 0; i < errorLines.length; i++)
		{
			g.drawText(fnt, errorLines[i], x, y, 17);
			y += lineHeight;
		}
	}

	public final static void setOption(int key, int value)
	{
		// Option 1 is the music volume: 0 stops all sound, and a nonzero value sets the volume and
		// restarts the menu loop if it was 0 and no game is running. While music is on, option 2
		// moving from 1 to 0 or 2 starts the loop in the menu, and moving to 1 from 0 or 2 stops
		// sound.
		byte orgValue = options[key];
		switch (key)
		{
		case 1:
			options[key] = (byte) value;
			if (value == 0)
				Sound.stopAll();
			else
			{
				Sound.setVolume(value);
				if (screen == null && orgValue == 0)
					Sound.playLoop(0);
			}
			break;
		case 2:
			options[key] = (byte) value;
			break;
		case 6:
		case 5:
			options[key] = (byte) value;
			break;
		case 3:
		case 4:
		default:
			options[key] = (byte) value;
		}
		if (key == 2 && options[1] > 0)
		{
			if (orgValue == 1 && (value == 0 || value == 2) && screen == null)
				Sound.playLoop(0);
			if (value == 1 && (orgValue == 0 || orgValue == 2))
				Sound.stopAll();
		}
	}

	public final static byte getOption(int key)
	{
		return options[key];
	}
}
