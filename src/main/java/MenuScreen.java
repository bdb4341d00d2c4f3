/*
 * Runs the game's menu screens: the main menu button grid, the pause and options menus, level and
 * character-stat selection, a queue of notices shown after play, the trophy, help and about
 * panels, the loading splash and the layout of saved data. Form listeners send picks to
 * onMenuSelect, which dispatches by comparing the command with fields built in createMainForm and
 * populateMainMenu. Keys go to onKey, which drives the custom selection screens itself and
 * forwards the rest to GameMain. Most screens are rebuilt on each visit and kept in fields, so
 * paintForm, paintBackground and onAnimationEnd can recognise them by identity. State shared with
 * GameWorld and Controller is edited here and saved in three sections through onSaveData and
 * onLoadData.
 */
import java.util.Vector;

public final class MenuScreen extends GameMain{

    /**
     * Menu and dialog commands are matched by identity in onMenuSelect, so each must stay the same
     * object from creation until it is compared; most are assigned in createMainForm or
     * populateMainMenu.
     */
    private Command quickPlayItem, easyItem, normalItem, hardItem, startItem, exitItem, helpItem, pauseHelpItem, aboutItem, trophiesItem;
    private Command selectItem, statsConfirmItem, nextNoticeItem, previousNoticeItem, continueItem, restartItem, backToMainItem, finishItem, pauseBackItem;
    /**
     * Sprite ids indexed by button slot: createItem takes its label sprite from here, and index 6,
     * 3 and 1 also feed the about, help and trophy header sprites in onLoadGame.
     */
    public static byte[] spriteSheet;
    public static byte titleSpriteId, menuSpriteId;
    /**
     * trackListUnlocked is flipped by onCode and swaps random quick-play level choice for the
     * numbered level list; gameCompleted makes the end of the notice queue open the info screen
     * instead of the level screen, and is cleared when that happens.
     */
    public static boolean trackListUnlocked = false, gameCompleted = false;
    /**
     * One sprite id per stat limit, indexed by limit minus GameWorld.minStat, so a limit equal to
     * minStat uses entry 0.
     */
    public static byte[] digitSprites;
    public static byte panelSpriteId;
    public static byte dialogSpriteId;
    /**
     * Read by addLevelInfo as a per-level count printed after the level's own figure.
     */
    public static byte[] statsArray;
    /**
     * Holds Integer entries packed by pushCommand; queueSize counts the live entries and
     * queueIndex is the one on screen, moved by the next and previous notice commands.
     */
    public static Object[] commandQueue;
    public static int queueSize, queueIndex;
    public static byte nameSpriteId, countSpriteId;
    public static Sprite promptSprite, aboutSprite;
    public static Sprite helpSprite, trophySprite;
    /**
     * Per-slot sprite offsets for createItem; both tables have nine entries, one for each
     * spriteSheet slot used by the main menu.
     */
    public static final int[] labelSpriteX;
    public static final int[] labelSpriteY;
    private Form spareForm;
    private Command[] playButtons;
    public static int lastLanguage;
    private Form trophyForm;
    private Command leaveGameItem, resumeItem, leaveConfirmItem;
    private Command exitConfirmItem, restartConfirmItem, optionsItem, pauseOptionsItem;
    private Form optionsMenu, pauseOptionsMenu;
    private Command settingsBackItem, optionTwoItem, volumeItem, languageItem;
    private Command resetItem, resetConfirmItem, optionFiveItem, portalItem;
    private Form currentList;
    private Command linkConfirmItem, extraLinkItem, returnItem;
    public static byte[] fontData;
    private Command feedbackLinkItem;
    /**
     * Lines of the level title and a random hint, filled by chooseHint and drawn by onCustomPaint.
     */
    private static String[] wrappedLines;
    private Command demoLinkItem;
    /**
     * Set by each settings change and checked when the settings back command is picked, so section
     * 0 is saved only if something changed.
     */
    private boolean inGameFlag;
    /**
     * Counts paintForm calls; paintItem uses bit 2 of it to make the selected language entry
     * blink.
     */
    public static int renderDepth;
    private static Bitmap menuBackground, headerImage, arrowImage, promptImage, panelImage;
    private String currentText;
    private Form placeholderForm = new Form(0, 0);
    private Form levelSelectForm, gameMenuScreen, infoPanel, settingsForm;
    /**
     * Filled by checkSetting: each is true when the selected character's matching stat has reached
     * its limit, and stops that stat from being moved on the stats screen.
     */
    private boolean zDone, yDone, xDone;
    private Form queueScreen;
    /**
     * Indexes into settingsForm.items recorded while buildStatsScreen adds them, so the key,
     * refresh and paint code can find the three stat sprites, the portrait and the name without
     * searching.
     */
    private int firstSlot, secondSlot, thirdSlot, portraitSlot, nameSlot;
    /**
     * True while the portrait turn animation runs; it blocks further turns and key forwarding
     * until onAnimationEnd clears it.
     */
    private boolean handledKey;
    private boolean inGameMode;
    private Sprite cursorSprite;
    /**
     * Same role as handledKey but for the level sprite on the level screen.
     */
    private boolean pageChanged;
    /**
     * loadPhase is the step of tickLoad; stateStart is the millisecond time at which that step
     * began.
     */
    private int stateStart, loadPhase;
    private Bitmap loadedImage;
    /**
     * Per-row colours for the four lines of paintProgressBar: highlight for the filled part,
     * shadow for the rest.
     */
    private static final int[] highlightColors, shadowColors;

    /**
     * Secret codes typed by the player arrive here; only code 10280 does something, toggling the
     * numbered level list, and every code reports itself handled.
     */
    public final boolean onCode(int code){
        switch(code){
            case 10280:
                trackListUnlocked = !trackListUnlocked;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Adds flag bit 1 to the language form so paintBackground draws the logo over it.
     */
    public final Form createLangForm(){
        Form form = super.createLangForm();
        form.flags |= 1;

        return form;
    }

    /**
     * Dispatches a picked command by testing it against each known command in turn, so order
     * matters where checks overlap: form-flag cases first, then links, then navigation. Each
     * branch ends with setForm or a return; the reset-confirm branch alone rewrites command and
     * falls into the options branch.
     */
    public final void onMenuSelect(Command command, Form form){
        if(command == null){
            return;
        }

        // Flag 0x800 marks the language list: the entry's tag becomes the language, section 0 is
        // saved and the fonts and main menu are rebuilt before returning to the main menu.
        if((form.flags & 0x800) != 0){
            langIndex = command.tag;
            saveData(0);
            updateLanguage();
            GameMain.loadFonts();
            refreshDetail();
            setForm(backToMain());
            return;
        }
        // Flag 0x1000 marks the start-up prompt whose image paintBackground draws; a positive tag
        // turns option 1 on, using the saved level or 2 when none was saved, and the prompt image
        // is dropped either way.
        if((form.flags & 0x1000) != 0){
            boolean accepted;
            if(accepted = command.tag > 0){
                if(savedVolume > 0)GameMain.setOption(1, savedVolume);
                else
                    GameMain.setOption(1, 2);

            }

            promptImage = null;
            return;
        }
        // Link commands first ask for confirmation: currentText keeps the address, and the
        // confirmation dialog becomes currentList so its accept command later opens it.
        if(command == portalItem){
            currentText = portalUrl;
            currentList = createTopDialog(linkConfirmItem, mainForm, strings[0][46]);
            setForm(currentList);
            return;
        }
        // In demo mode the demo link needs two picks: the first, from the notice screen, opens a
        // confirmation dialog; the second, from that dialog, opens currentText.
        if(demoMode){
            if(demoLinkItem != null && command == demoLinkItem){
                if(form == currentList){
                    openLink(currentText);
                    return;
                }
                currentList = createTopDialog(demoLinkItem, mainForm, strings[0][46]);
                setForm(currentList);
                return;
            }
        }
        if(command == extraLinkItem){
            currentText = disneyUrl;
            currentList = createTopDialog(linkConfirmItem, mainForm, strings[0][47]);
            setForm(currentList);
            return;
        }
        // Builds the query string with createLocalizedText, saving section 0 first when timing has
        // started so the saved timing fields match those in the query.
        if(command == feedbackLinkItem){
            if(timingStarted)saveData(0);
            currentText = createLocalizedText();
            setForm(currentList);
            return;
        }
        // Accepting any confirmation dialog stored in currentList opens the address kept in
        // currentText.
        if(form == currentList && command == currentList.acceptCommand){
            openLink(currentText);
            return;
        }
        if(command == resumeItem){
            resumeGame();
            return;
        }
        // Stepping back stops at the first notice instead of going below zero.
        if(command == previousNoticeItem){
            if(--queueIndex < 0){
                queueIndex = 0;
            }
            setForm(buildQueueScreen(queueIndex));
            return;
        }
        // Advancing past the last notice leaves the queue: with gameCompleted unset the level
        // screen follows, otherwise the flag is cleared and the info screen with a finish command
        // is shown, except in demo mode where the current form stays.
        if(command == nextNoticeItem){
            if(++queueIndex >= queueSize){
                if(!gameCompleted){
                    setForm(buildLevelScreen());
                    return;
                }
                gameCompleted = false;
                if(!demoMode){
                    setForm(createInfoScreen(finishItem, (Command)null));
                    return;
                }
            }else{
                setForm(buildQueueScreen(queueIndex));
            }
            return;
        }
        // About and help pick their back command from where they were opened, so from the pause
        // form they return to it and elsewhere to the main menu.
        if(command == aboutItem){
            setForm(createAboutScreen(form!=pauseForm?backToMainItem:pauseBackItem));
            return;
        }
        if(command == helpItem || command == pauseHelpItem){
            setForm(createHelpScreen(form!=pauseForm?backToMainItem:pauseBackItem));
            return;
        }
        if(command == exitItem){
            setForm(createDialog(exitConfirmItem, mainForm, strings[0][30]));
            return;
        }
        if(command == exitConfirmItem){
            Platform.quitApp();
            return;
        }
        // The warning text differs between quick play and normal play.
        if(command == leaveGameItem){
            setForm(createDialog(leaveConfirmItem, pauseForm, strings[0][GameWorld.quickPlay?32:31]));
            return;
        }
        if(command == leaveConfirmItem){
            GameWorld.instance.leaveRace(2);
            leaveGame();
            return;
        }
        // The reset confirmation is placed a third of the way down the screen instead of the
        // dialog's default position.
        if(command == resetItem){
            Form confirm;
            (confirm = createDialog(resetConfirmItem, optionsMenu, strings[0][52])).y = screenHeight/3;
            setForm(confirm);
            return;
        }
        // Clears scores and unlocks, saves section 1, then reuses the options branch below by
        // switching command, so the options menu reappears with refreshed selectors.
        if(command == resetConfirmItem){
            inGameFlag = true;
            GameWorld.resetScores();
            GameWorld.resetUnlocks();
            saveData(1);
            command = optionsItem;
        }
        // A null screen means no game is running, so the main options menu is shown; during play
        // the pause-time options menu is used.
        if(command == optionsItem || command == pauseOptionsItem){
            updateSelectors();
            inGameFlag = false;
            if(screen == null){
                setForm(optionsMenu);
                return;
            }
            setForm(pauseOptionsMenu);
            return;
        }
        // Sliders apply their value at once and only mark the change; saving waits for the
        // settings back command.
        if(command == volumeItem){
            inGameFlag = true;
            GameMain.setOption(1, volumeItem.value);
            return;
        }
        if(command == optionTwoItem){
            inGameFlag = true;
            GameMain.setOption(2, optionTwoItem.value);
            return;
        }
        if(command == languageItem){
            inGameFlag = true;
            langIndex = (byte)languageItem.value;
            updateLanguage();
            GameMain.loadFonts();
            refreshDetail();
            setForm(optionsMenu);
            return;
        }
        if(command == optionFiveItem){
            inGameFlag = true;
            GameMain.setOption(5, optionFiveItem.value);
            return;
        }
        // Saves section 0 if any setting changed, resets the language slider's y field, and
        // returns to the main or pause form depending on whether a game is running.
        if(command == settingsBackItem){
            if(inGameFlag){
                saveData(0);
            }
            if(languageItem != null){
                languageItem.y = 0;
            }
            if(screen == null){
                setForm(mainForm);
                return;
            }
            setForm(pauseForm);
            return;
        }
        if(command == returnItem){
            leaveGame();
            return;
        }
        if(command == trophiesItem){
            setForm(createTrophyScreen());
            return;
        }
        if(command == restartItem){
            setForm(createDialog(restartConfirmItem, pauseForm, strings[0][50]));
            return;
        }
        // Throws away the running world and screen and starts the same level again, choosing a
        // fresh hint for the loading card first.
        if(command == restartConfirmItem){
            screen.onHide();
            GameWorld.instance = null;
            screen = null;
            chooseHint();
            enterGame();
            return;
        }
        // Confirming stats awards trophy 8 the first time any character has all three stats at or
        // above its limits, queues a notice for it, and saves section 1 before showing the queue
        // or the level screen.
        if(command == statsConfirmItem){
            if(!GameWorld.trophies[8]){
                boolean anyMaxed = false;
                for(int i = 0;i < GameWorld.characterStats.length; ++i){
                    // All three of a character's first three stats must reach their limits; one or
                    // two maxed stats do not count.
                    if(GameWorld.characterStats[i][1] >= GameWorld.statLimits[i][1] && GameWorld.characterStats[i][0] >= GameWorld.statLimits[i][0] && GameWorld.characterStats[i][2] >= GameWorld.statLimits[i][2]){
                        anyMaxed = true;
                        break;
                    }
                }
                if(anyMaxed){
                    GameWorld.trophies[8] = true;
                    pushCommand((byte)2, 8);
                }
            }
            saveData(1);
            if(queueSize > 0){
                setForm(buildQueueScreen(queueIndex));
                return;
            }
            setForm(buildLevelScreen());
            return;
        }
        // checkSetting must run before buildStatsScreen because it sets the done flags that the
        // screen reads.
        if(command == quickPlayItem){
            GameWorld.quickPlay = true;
            checkSetting();
            setForm(buildStatsScreen(false));
            return;
        }
        if(command == startItem){
            GameWorld.quickPlay = false;
            setForm(buildLevelScreen());
            return;
        }
        if(command == continueItem){
            setForm(buildDifficultyScreen());
            return;
        }
        // Any pick on the level screen starts stat setup, but only for a level whose first info
        // value is non-zero; otherwise the pick is ignored.
        if(form == gameMenuScreen){
            if(GameWorld.levelInfo[Controller.selectedLevel][0] != 0){
                checkSetting();
                setForm(buildStatsScreen(false));
            }
            return;
        }
        // The three difficulty commands map to 0, 1 and 2 in the order easy, normal, hard, which
        // is also the order buildDifficultyScreen lists them in.
        if(command == easyItem || command == normalItem || command == hardItem){
            if(command == easyItem){
                GameWorld.difficulty = 0;
            }
            if(command == normalItem){
                GameWorld.difficulty = 1;
            }
            if(command == hardItem){
                GameWorld.difficulty = 2;
            }
            // Quick play either shows the numbered level list, when unlocked, or picks a level at
            // random from those whose first info value is non-zero.
            if(GameWorld.quickPlay){
                if(trackListUnlocked){
                    setForm(levelSelectForm);
                    return;
                }
                // pick a random unlocked level
                Object[] unlocked = new Object[Controller.levelCount];
                // Example: with levels 0, 2 and 3 open, unlocked holds 0, 2, 3 and count is 3; a
                // random value of 7 gives index 7 % 3 = 1 and level 2.
                int count = 0;
                for(int level = 0;level < Controller.levelCount; ++level){
                    if(GameWorld.levelInfo[level][0] != 0){
                        unlocked = ImageUtils.appendElement(unlocked, count++, new Integer(level));
                    }
                }
                Controller.selectedLevel = ((Integer)unlocked[ImageUtils.nextBits(10) % count]).intValue();
            }else{
                // Normal play stores the chosen character and difficulty as section 2 before the
                // game starts.
                saveData(2);
            }
            chooseHint();
            enterGame();
            return;
        }
        // The numbered level buttons only start a game while the list is unlocked; their index in
        // playButtons is the level number.
        if(trackListUnlocked){
            for(int level = 0;level < playButtons.length; ++level){
                if(command == playButtons[level]){
                    Controller.selectedLevel = level;
                    chooseHint();
                    enterGame();
                    return;
                }
            }
        }
    }

    /**
     * Appends the wrapped lines of text to lines: each segment between newlines is wrapped to
     * width in the given font by Form.splitLines. Example: "ab\ncd" yields the lines of "ab" then
     * those of "cd"; an empty text adds nothing, and a trailing newline adds no extra segment.
     */
    public static final void wrapText(String text, int font, int width, Vector lines){
        int start = 0;
        int end;
        if((end = text.indexOf("\n")) < 0){
            end = text.length();
        }
        // end is either the next newline or the text length, so each pass handles one segment and
        // start then jumps past that newline.
        while(start < text.length()){
            String[] parts = Form.splitLines(text.substring(start, end), width, font);
            for(int i = 0;i < parts.length; ++i){
                lines.addElement(parts[i]);
            }
            start = end + 1;
            if((end = text.indexOf("\n", start)) < 0){
                end = text.length();
            }
        }
    }

    /**
     * Empties the notice queue and gives it a fresh backing array of four slots; appendElement
     * grows it as needed.
     */
    public static final void resetQueue(){
        queueSize = 0;
        queueIndex = 0;
        commandQueue = new Object[4];
    }

    /**
     * Queues one notice for buildQueueScreen. Example: type 2 with value 8 is stored as 8 << 8 | 2
     * = 2050, which decodes as 2050 & 255 = 2 and 2050 >> 8 = 8. Types must fit in one byte.
     */
    public static final void pushCommand(byte type, int value){
        // entry type in the low byte, value above it
        commandQueue = ImageUtils.appendElement(commandQueue, queueSize++, new Integer(value << 8 | type));
    }

    /**
     * Paints one command; on the language list the selected entry is skipped whenever bit 2 of
     * renderDepth is clear, so it shows for four painted frames and hides for the next four.
     */
    public final void paintItem(Form form, Command command, int offset){
        Painter painter = Platform.getCanvas();
        boolean selected = (form.flags & 0x20) != 0 && form.selected == command;
        if((form.flags & 0x800) != 0){
            if(selected && (renderDepth & 4) == 0) return;
            command.paint(painter, offset, selected);
            return;
        }
        command.paint(painter, offset, selected);
    }

    /**
     * Draws the horizontal arrow image from images[1].
     */
    public final void drawLeftArrow(int x, int y, boolean flipped){
        drawArrow(images[1], x, y, flipped);
    }

    /**
     * Draws one tile of the arrow image centred vertically on y; when flipped the other tile is
     * used and x is taken as its left edge, otherwise the tile is also centred horizontally on x.
     */
    public final void drawArrow(Bitmap image, int x, int y, boolean flipped){
        int top = y - (image.getHeight() >> 1);
        if(flipped){
            ImageUtils.drawTile(image, x, top, 2, 1, 1, 0);
            return;
        }
        int left = x - (image.getWidth() >> 1);
        ImageUtils.drawTile(image, left, top, 2, 1, 0, 0);
    }

    /**
     * Draws one of the two vertical arrow tiles from images[0] centred horizontally on x; when
     * flipped, y is used as its top edge instead of its centre.
     */
    public final void drawRightArrow(int x, int y, boolean flipped){
        Bitmap image = images[0];
        int left = x - (image.getWidth() >> 1);
        if(flipped){
            ImageUtils.drawTile(image, left, y, 1, 2, 0, 1);
            return;
        }
        int top = y - (image.getHeight() >> 1);
        ImageUtils.drawTile(image, left, top, 1, 2, 0, 0);
    }

    /**
     * Draws scroll hints around a form: the down arrow below the visible area and the up arrow
     * above the form's top, with the info panel using smaller gaps. Left and right arrows reuse
     * the y of the last vertical arrow drawn, or 0 when neither was drawn.
     */
    public final void paintScrollArrows(Form form, boolean down, boolean up, boolean left, boolean right){
        if(!down && !up && !left && !right) return;
        Bitmap vertical;
        int arrowWidth = (vertical = images[0]).getWidth();
        int halfHeight = vertical.getHeight()/2;
        int arrowX = screenWidth/2 - arrowWidth/2;
        int arrowY = 0;
        // Example with an arrow 20 high (halfHeight 10) on a form at y 40 with 100 visible: the
        // info panel puts it at 40 + 100 + 5 = 145, other forms at 40 + 100 + 20 = 160.
        if(down){
            int base;
            if(form == infoPanel){
                base = form.y + form.visibleHeight + halfHeight/2;
            }else
                base = form.y + form.visibleHeight + 2*halfHeight;

            arrowY = base + 0;
            ImageUtils.drawTile(vertical, arrowX, arrowY, 1, 2, 0, 1);
        }
        if(up){
            int base;
            if(form == infoPanel){
                base = form.y - halfHeight/2;
            }else
                base = form.y - halfHeight - halfHeight/2;

            arrowY = base - 2;
            ImageUtils.drawTile(vertical, arrowX, arrowY, 1, 2, 0, 0);
        }
        Bitmap horizontal;
        int halfWidth = (horizontal = images[1]).getWidth()/2;
        horizontal.getHeight();
        if(left){
            ImageUtils.drawTile(horizontal, arrowX - halfWidth - halfWidth, arrowY, 2, 1, 0, 0);
        }
        if(right){
            ImageUtils.drawTile(horizontal, arrowX + halfWidth, arrowY, 2, 1, 1, 0);
        }
    }

    /**
     * Builds a main-menu button whose label text is centred on the bottom line and whose sprite
     * sits at the fixed offsets for spriteIndex. Example: a 240-wide screen and a label 60 wide
     * give x = (240 - 60) / 2 = 90.
     */
    public static final Command createItem(int textIndex, int spriteIndex, String[] labels){
        Sprite sprite;
        (sprite = new Sprite(spriteSheet[spriteIndex])).offsetX = labelSpriteX[spriteIndex];
        sprite.offsetY = labelSpriteY[spriteIndex];
        Command item;
        (item = new Command(0, sprite, textIndex, 1, 0)).style = 2;
        item.align = 2;
        item.labels = labels;
        item.x = (short)((screenWidth - BitmapFont.stringWidth(2, labels[textIndex]))/2);
        item.y = (short)(screenHeight - BitmapFont.getHeight(2) - 1);
        return item;
    }

    /**
     * Makes a form covering the whole screen with this menu as listener; callers change flags
     * afterwards where they need another mode.
     */
    public static final Form createScreen2(){
        Form form;
        (form = new Form(screenWidth, screenHeight)).visibleHeight = form.height;
        form.anchor = 17;
        form.flags = 544;
        form.listener = instance;
        return form;
    }

    /**
     * Builds the notice screen for the queue entry at position. Type 0 and type 1 show a sprite
     * frame chosen by value with a caption, type 2 shows title and text for value, and type 3
     * shows the unlock notice, or in demo mode a message with an optional link. Back is offered
     * only after the first notice.
     */
    public final Form buildQueueScreen(int position){
        queueScreen = createScreen2();
        queueScreen.width = screenWidth;
        queueScreen.flags = 529;
        queueScreen.x = screenWidth>>1;
        queueScreen.y = 0;
        // entry type in the low byte, value above it
        int type = ((Integer)commandQueue[position]).intValue() & 255;
        int value = ((Integer)commandQueue[position]).intValue()>>8;
        switch(type){
            case 3:
                // The demo branch returns its own message form, so it gets neither the next nor
                // the previous notice command.
                if(demoMode){
                    String link = demoUrls[langIndex];
                    String message;
                    if((message = demoMessages[langIndex]) == null){
                        message = strings[0][55];
                    }
                    if(link != null){
                        if(demoLinkItem == null){
                            demoLinkItem = GameMain.createListCommand(18, strings[0]);
                        }
                        currentText = link;
                        queueScreen = createMessageForm(message, demoLinkItem, backToMainItem, 1);
                    }else
                        queueScreen = createMessageForm(message, null, backToMainItem, 1);

                    queueScreen.layout();
                    return queueScreen;
                }
                queueScreen.addText(strings[7][17], 2);
                queueScreen.getItem(0).highlighted = true;
                queueScreen.getItem(0).y = 75;
                queueScreen.addText(strings[7][18], 2);
                queueScreen.addText("", 1);
                queueScreen.addText(strings[7][19], 1);
                break;
        // Item 0 is the heading; titleIndex remembers where the entry's own title lands so it can
        // be moved down and highlighted after the text below it is added.
        case 2:
            queueScreen.addText(strings[4][3], 2);
            queueScreen.getItem(0).highlighted = true;
            queueScreen.getItem(0).y = 75;
            int titleIndex = queueScreen.items.size();
            queueScreen.addText(strings[13][value], 2);
            queueScreen.addText("", 1);
            queueScreen.lastItem().y = -10;
            queueScreen.addText(strings[14][value], 1);
            queueScreen.getItem(titleIndex).highlighted = true;
            queueScreen.getItem(titleIndex).y = 160;
            break;
        // The sprite sequence is chosen by value, and advance moves it onto its first frame so
        // something is visible at once.
        case 1:
            queueScreen.addText(strings[4][1], 2);
            queueScreen.getItem(0).highlighted = true;
            queueScreen.getItem(0).y = 75;
            Sprite countSprite;
            (countSprite = new Sprite(countSpriteId)).setSequence(value);
            countSprite.advance();
            countSprite.offsetX = 0;
            countSprite.offsetY = 193;
            Command countItem;
            (countItem = new Command(0, countSprite, 0, value, value)).labels = null;
            countItem.y = 0;
            countItem.x = 0;
            queueScreen.addCommand(countItem);
            queueScreen.lastItem().highlighted = true;
            int captionIndex = queueScreen.items.size();
            queueScreen.addText(strings[6][value], 2);
            queueScreen.getItem(captionIndex).highlighted = true;
            queueScreen.getItem(captionIndex).y = 248;
            break;
        case 0:
            queueScreen.addText(strings[4][2], 2);
            queueScreen.getItem(0).highlighted = true;
            queueScreen.getItem(0).y = 75;
            Sprite nameSprite;
            (nameSprite = new Sprite(nameSpriteId)).setSequence(value);
            nameSprite.advance();
            nameSprite.offsetX = 0;
            nameSprite.offsetY = 193;
            Command nameItem;
            (nameItem = new Command(0, nameSprite, 0, value, value)).labels = null;
            nameItem.y = 0;
            nameItem.x = 0;
            queueScreen.addCommand(nameItem);
            queueScreen.lastItem().highlighted = true;
            queueScreen.addText(strings[1][value], 2);
            queueScreen.lastItem().highlighted = true;
            queueScreen.lastItem().y = 248;
            break;
        default:
            break;
        }
        // Accept always goes to the next notice; nextNoticeItem in onMenuSelect decides what
        // follows the last one.
        queueScreen.acceptCommand = nextNoticeItem;
        queueScreen.backCommand = (position == 0)?null:previousNoticeItem;
        queueScreen.layout();
        return queueScreen;
    }

    /**
     * Sets the three done flags for the selected character by comparing each stat with its limit,
     * and returns true only when all three have reached it.
     */
    public final boolean checkSetting(){
        byte character = GameWorld.selectedCharacter;
        xDone = GameWorld.characterStats[character][0] >= GameWorld.statLimits[character][0];
        yDone = GameWorld.characterStats[character][1] >= GameWorld.statLimits[character][1];
        zDone = GameWorld.characterStats[character][2] >= GameWorld.statLimits[character][2];
        if(xDone && yDone && zDone){
            return true;
        }
        return false;
    }

    /**
     * Builds the character stat screen. Before play (inGame false) it shows the name, portrait and
     * turning arrows; after play it shows a heading and lets the player move one extra point
     * between the three stats. The done flags must already be set by checkSetting.
     */
    public final Form buildStatsScreen(boolean inGame){
        byte character = GameWorld.selectedCharacter;
        // Stats flagged as done are clamped down to their limit, so a stat that went past it shows
        // exactly the limit.
        if(xDone){
            GameWorld.characterStats[character][0] = GameWorld.statLimits[character][0];
        }
        if(yDone){
            GameWorld.characterStats[character][1] = GameWorld.statLimits[character][1];
        }
        if(zDone){
            GameWorld.characterStats[character][2] = GameWorld.statLimits[character][2];
        }
        settingsForm = createScreen2();
        settingsForm.flags = 528;
        if(!inGame){
            String name = strings[1][character];
            Command nameItem;
            (nameItem = GameMain.createTypedCommand(character, (byte)6, strings[1])).x = (short)((screenWidth - BitmapFont.stringWidth(6, name))/2);
            nameItem.y = 104;
            settingsForm.addCommand(nameItem);
            nameSlot = settingsForm.items.size() - 1;
        }
        // The in-game heading is split into centred lines when it is wider than the screen, each
        // line one font height below the last, starting at y 101.
        if(inGame){
            short lineY = 101;
            Command title = GameMain.createTypedCommand(4, (byte)2, strings[4]);
            int titleWidth;
            if((titleWidth = BitmapFont.stringWidth(2, strings[4][4])) > screenWidth){
                String[] lines = Form.splitLines(strings[4][4], screenWidth, 2);
                for(int i = 0;i < lines.length; ++i){
                    Command line;
                    (line = GameMain.createTypedCommand(i, (byte)2, lines)).x = (short)((screenWidth - BitmapFont.stringWidth(2, lines[i]))/2);
                    line.y = lineY;
                    settingsForm.addCommand(line);
                    lineY += BitmapFont.getHeight(2);
                }
            }else{
                title.x = (short)((screenWidth - BitmapFont.stringWidth(2, strings[4][4]))/2);
                title.y = 101;
                settingsForm.addCommand(title);
            }
        }
        Command firstLabel;
        (firstLabel = GameMain.createTypedCommand(13, (byte)4, strings[7])).x = 40;
        firstLabel.y = 152;
        settingsForm.addCommand(firstLabel);
        // Rows are stacked from y 152: each label is followed by its font height, the value sprite
        // sits 16 below that, and the next label starts 30 further down. updateStatSprites repeats
        // this arithmetic.
        short rowY = (short)(152 + BitmapFont.getHeight(firstLabel.value));
        Sprite firstValue;
        (firstValue = new Sprite(digitSprites[GameWorld.statLimits[character][0] - GameWorld.minStat])).offsetX = 120;
        firstValue.offsetY = rowY + 16;
        Command firstItem;
        (firstItem = new Command(0, firstValue, 0, 1, 0)).labels = null;
        firstItem.y = 0;
        firstItem.x = 0;
        settingsForm.addCommand(firstItem);
        firstSlot = settingsForm.items.size() - 1;
        rowY = (short)(rowY + 30);
        Command secondLabel;
        (secondLabel = GameMain.createTypedCommand(14, (byte)4, strings[7])).x = 40;
        secondLabel.y = rowY;
        settingsForm.addCommand(secondLabel);
        rowY = (short)(rowY + BitmapFont.getHeight(secondLabel.value));
        Sprite secondValue;
        (secondValue = new Sprite(digitSprites[GameWorld.statLimits[character][1] - GameWorld.minStat])).offsetX = 120;
        secondValue.offsetY = rowY + 16;
        Command secondItem;
        (secondItem = new Command(0, secondValue, 0, 1, 0)).labels = null;
        secondItem.y = 0;
        secondItem.x = 0;
        settingsForm.addCommand(secondItem);
        secondSlot = settingsForm.items.size() - 1;
        rowY = (short)(rowY + 30);
        Command thirdLabel;
        (thirdLabel = GameMain.createTypedCommand(15, (byte)4, strings[7])).x = 40;
        thirdLabel.y = rowY;
        settingsForm.addCommand(thirdLabel);
        rowY = (short)(rowY + BitmapFont.getHeight(thirdLabel.value));
        Sprite thirdValue;
        (thirdValue = new Sprite(digitSprites[GameWorld.statLimits[character][2] - GameWorld.minStat])).offsetX = 120;
        thirdValue.offsetY = rowY + 16;
        Command thirdItem;
        (thirdItem = new Command(0, thirdValue, 0, 1, 0)).labels = null;
        thirdItem.y = 0;
        thirdItem.x = 0;
        settingsForm.addCommand(thirdItem);
        thirdSlot = settingsForm.items.size() - 1;
        Sprite portrait;
        (portrait = new Sprite(panelSpriteId)).offsetX = screenWidth>>1;
        portrait.offsetY = 50 + (inGame?-3:0);
        Command portraitItem = new Command(0, portrait, 0, 0, 0);
        portrait.paletteOffset = GameWorld.characterPalette();
        portrait.setSequence(character);
        portrait.selectFrame(character, 0);
        portraitItem.labels = null;
        portraitItem.y = 0;
        portraitItem.x = 0;
        settingsForm.addCommand(portraitItem);
        portraitSlot = settingsForm.items.size() - 1;
        settingsForm.layout();
        handledKey = false;
        inGameMode = inGame;
        // In-game setup starts on the first stat and adds one point there; moving the cursor later
        // carries that point to the stat under it, and the cursor sprite is created for drawing
        // beside it.
        if(inGameMode){
            settingsForm.selectedIndex = firstSlot;
            GameWorld.characterStats[character][0]++;
            cursorSprite = new Sprite(dialogSpriteId);
            cursorSprite.setSequence(0);
        }else{
            settingsForm.selectedIndex = portraitSlot;
            cursorSprite = null;
        }
        settingsForm.selected = (Command)settingsForm.items.elementAt(settingsForm.selectedIndex);
        refreshSettings();
        return settingsForm;
    }

    /**
     * Updates the three stat sprites and the accept and back commands from the current stats. Each
     * stat selects a sprite sequence, clamped to the last one, so a stat of 9 on a sprite with 6
     * sequences shows sequence 5.
     */
    public final void refreshSettings(){
        boolean unlocked = GameWorld.characterStats[GameWorld.selectedCharacter][3] != 0;
        int selectedIndex = settingsForm.selectedIndex;
        Sprite first = (Sprite)((Command)settingsForm.items.elementAt(firstSlot)).sprite;
        byte firstStat = GameWorld.characterStats[GameWorld.selectedCharacter][0];
        first.setSequence((firstStat >= first.getSequenceCount())?(first.getSequenceCount() - 1):(int)firstStat);
        first.advance();
        // Palette offset 1 highlights the selected stat only during in-game setup, when the
        // character's fourth stat is non-zero and that stat is not yet at its limit.
        first.paletteOffset = (byte)((inGameMode && unlocked && selectedIndex == firstSlot && !xDone)?1:0);
        Sprite second = (Sprite)((Command)settingsForm.items.elementAt(secondSlot)).sprite;
        byte secondStat = GameWorld.characterStats[GameWorld.selectedCharacter][1];
        second.setSequence((secondStat >= second.getSequenceCount())?(second.getSequenceCount() - 1):(int)secondStat);
        second.advance();
        second.paletteOffset = (byte)((inGameMode && unlocked && selectedIndex == secondSlot && !yDone)?1:0);
        Sprite third = (Sprite)((Command)settingsForm.items.elementAt(thirdSlot)).sprite;
        byte thirdStat = GameWorld.characterStats[GameWorld.selectedCharacter][2];
        third.setSequence((thirdStat >= third.getSequenceCount())?(third.getSequenceCount() - 1):(int)thirdStat);
        third.advance();
        third.paletteOffset = (byte)((inGameMode && unlocked && selectedIndex == thirdSlot && !zDone)?1:0);
        // In-game there is no back command, and confirming is offered unless the selected stat is
        // already at its limit.
        if(inGameMode){
            settingsForm.backCommand = null;
            boolean canConfirm;
            if(settingsForm.selectedIndex == firstSlot && xDone){
                canConfirm = false;
            }else if(settingsForm.selectedIndex == secondSlot && yDone){
                canConfirm = false;
            }else if(settingsForm.selectedIndex == thirdSlot && zDone){
                canConfirm = false;
            }else
                canConfirm = true;

            settingsForm.acceptCommand = canConfirm?statsConfirmItem:null;
        }else{
            // Before play, continuing needs a non-zero fourth stat; back returns to the main menu
            // in quick play, otherwise to the level screen.
            settingsForm.acceptCommand = unlocked?continueItem:null;
            settingsForm.backCommand = GameMain.createFormCommand(10, GameWorld.quickPlay?mainForm:gameMenuScreen);
        }
        settingsForm.refresh();
    }

    /**
     * Builds the level screen around one sprite item showing the selected level, then rebuilds the
     * info panel beside it and enables selection only for a level whose first info value is
     * non-zero.
     */
    public final Form buildLevelScreen(){
        gameMenuScreen = createScreen2();
        Sprite sprite;
        (sprite = new Sprite(menuSpriteId)).offsetX = screenWidth>>1;
        sprite.offsetY = 50;
        Command levelItem = new Command(0, sprite, 0, 0, 0);
        sprite.paletteOffset = GameWorld.levelPalette();
        sprite.setSequence(Controller.selectedLevel);
        sprite.selectFrame(Controller.selectedLevel, 0);
        levelItem.labels = null;
        levelItem.y = 0;
        levelItem.x = 0;
        gameMenuScreen.addCommand(levelItem);
        gameMenuScreen.backCommand = GameMain.createFormCommand(10, mainForm);
        gameMenuScreen.layout();
        gameMenuScreen.selectedIndex = 0;
        gameMenuScreen.selected = gameMenuScreen.getItem(0);
        buildInfoPanel(Controller.selectedLevel);
        updateSelectAction(gameMenuScreen, Controller.selectedLevel);
        gameMenuScreen.refresh();
        return gameMenuScreen;
    }

    /**
     * Creates a fresh 190 x 85 info panel for the level at a fixed place on screen; paintForm
     * draws it together with the level screen.
     */
    public final Form buildInfoPanel(int level){
        infoPanel = new Form(190, 85);
        infoPanel.x = 23;
        infoPanel.y = 199;
        infoPanel.visibleHeight = infoPanel.height;
        infoPanel.anchor = 20;
        infoPanel.flags = 264;
        infoPanel.listener = instance;
        addLevelInfo(infoPanel, level);
        infoPanel.layout();
        return infoPanel;
    }

    /**
     * Level info value 0 of zero disables the select command for that level.
     */
    public final void updateSelectAction(Form form, int level){
        if(GameWorld.levelInfo[level][0] == 0){
            form.acceptCommand = null;
            return;
        }
        form.acceptCommand = selectItem;
    }

    /**
     * Adds one text line per fact about the level, with ": " between label and value. The score
     * and time lines appear only once the level's second info value is non-zero; the status line
     * uses text 7 when the fifth value is non-zero and text 8 otherwise.
     */
    public final void addLevelInfo(Form form, int level){
        String separator = ": ";
        boolean played;
        if(played = GameWorld.levelInfo[level][1] != 0){
            form.addText(new StringBuffer().append(strings[7][0]).append(separator).append(GameWorld.levelInfo[level][2]).toString(), 0);
        }
        form.addText(new StringBuffer().append(strings[7][2]).append(separator).append(GameWorld.formatTime(GameWorld.bestTimes[level])).toString(), 0);
        if(played){
            form.addText(new StringBuffer().append(strings[7][3]).append(separator).append(GameWorld.formatTime(GameWorld.levelInfo[level][1])).toString(), 0);
            form.addText(new StringBuffer().append(strings[7][4]).append(separator).append(GameWorld.levelInfo[level][3]).append(" ")
                    .append(strings[7][5]).append(" ").append(statsArray[level]).toString(), 0);
        }
        int statusIndex = 8;
        if(GameWorld.levelInfo[level][4] != 0){
            statusIndex = 7;
        }
        form.addText(new StringBuffer().append(strings[7][6]).append(separator).append(strings[7][statusIndex]).toString(), 0);
        form.addText(new StringBuffer().append(strings[7][6]).append(separator).append(strings[2][level]).toString(), 0);
        form.addText(strings[3][level], 0);
    }

    /**
     * Repoints the three stat sprites and the name label at the newly selected character after the
     * portrait turns, using the same y arithmetic as buildStatsScreen with the height of font 4.
     * Example: with a height of 12 the sprites land at y 180, 222 and 264.
     */
    private void updateStatSprites(){
        byte character = GameWorld.selectedCharacter;
        if(!inGameMode){
            Command nameItem;
            (nameItem = (Command)settingsForm.items.elementAt(nameSlot)).textIndex = character;
            String name = strings[1][character];
            nameItem.x = (short)((screenWidth - BitmapFont.stringWidth(6, name))/2);
        }
        Sprite first;
        (first = (Sprite)((Command)settingsForm.items.elementAt(firstSlot)).sprite).setFromTemplate(digitSprites[GameWorld.statLimits[character][0] - GameWorld.minStat]);
        short firstY = (short)(152 + BitmapFont.getHeight(4));
        first.offsetX = 120;
        first.offsetY = firstY + 16;
        first.advance();
        Sprite second;
        (second = (Sprite)((Command)settingsForm.items.elementAt(secondSlot)).sprite).setFromTemplate(digitSprites[GameWorld.statLimits[character][1] - GameWorld.minStat]);
        short secondY = (short)(firstY + (30 + BitmapFont.getHeight(4)));
        second.offsetX = 120;
        second.offsetY = secondY + 16;
        second.advance();
        Sprite third;
        (third = (Sprite)((Command)settingsForm.items.elementAt(thirdSlot)).sprite).setFromTemplate(digitSprites[GameWorld.statLimits[character][2] - GameWorld.minStat]);
        short thirdY = (short)(secondY + (30 + BitmapFont.getHeight(4)));
        third.offsetX = 120;
        third.offsetY = thirdY + 16;
        third.advance();
    }

    /**
     * Called when a sprite's animation ends. The portrait's turn moves the selected character
     * forward when the sequence number is below the character count and back otherwise, wrapping
     * at both ends; the level sprite does the same for the level count.
     */
    public final void onAnimationEnd(Sprite sprite, int animation, int frame){
        Command portraitItem;
        if(settingsForm != null && (portraitItem = (Command)settingsForm.items.elementAt(portraitSlot)).type == 8 && sprite == (Sprite)portraitItem.sprite){
            handledKey = false;
            if(animation < GameWorld.characterStats.length){
                // Example with 4 characters: forward from 3 gives (3 + 1) % 4 = 0; back from 0
                // gives (0 - 1 + 4) % 4 = 3.
                GameWorld.selectedCharacter = (byte)((GameWorld.selectedCharacter + 1) % GameWorld.characterStats.length);
            }else{
                GameWorld.selectedCharacter = (byte)((GameWorld.selectedCharacter - 1 + GameWorld.characterStats.length) % GameWorld.characterStats.length);
            }
            // The chosen character is saved at once only before play; during in-game setup it is
            // stored with the other progress.
            if(!inGameMode){
                saveData(2);
            }
            sprite.setSequence(GameWorld.selectedCharacter);
            sprite.advance();
            updateStatSprites();
            refreshSettings();
        }
        Command levelItem;
        if(gameMenuScreen != null && (levelItem = gameMenuScreen.getItem(0)).type == 8 && sprite == (Sprite)levelItem.sprite){
            pageChanged = false;
            if(animation < Controller.levelCount){
                Controller.selectedLevel = (byte)((Controller.selectedLevel + 1) % Controller.levelCount);
            }else{
                Controller.selectedLevel = (byte)((Controller.selectedLevel - 1 + Controller.levelCount) % Controller.levelCount);
            }
            sprite.setSequence(Controller.selectedLevel);
            sprite.advance();
            buildInfoPanel(Controller.selectedLevel);
            updateSelectAction(gameMenuScreen, Controller.selectedLevel);
            gameMenuScreen.refresh();
        }
    }

    /**
     * Routes keys per form. The stats screen and level screen handle their own keys; the main menu
     * uses navigateMainMenu; others go to GameMain.
     */
    public final void onKey(Form form, int key){
        if(form == queueScreen){
            queueScreen.handleKey(key);
            return;
        }
        if(form == settingsForm){
            int selectedIndex = settingsForm.selectedIndex;
            // During in-game setup one pair of key codes moves the cursor third to second to first
            // to third, and the other moves first to second to third to first. Each move takes a
            // point from the stat left and adds one to the stat entered, skipping stats at their
            // limit. Example: stats 4, 2, 4 with the cursor on the first become 3, 3, 4 when it
            // moves to the second.
            if(inGameMode && (selectedIndex == firstSlot || selectedIndex == secondSlot || selectedIndex == thirdSlot)){
                switch(key){
                    case 3:
                    case 17:
                        if(settingsForm.selectedIndex == thirdSlot){
                            settingsForm.selectedIndex = secondSlot;
                            if(!zDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][2]--;
                            }
                            if(!yDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][1]++;
                            }
                            refreshSettings();
                        }else if(settingsForm.selectedIndex == secondSlot){
                            if(!yDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][1]--;
                            }
                            if(!xDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][0]++;
                            }
                            settingsForm.selectedIndex = firstSlot;
                            refreshSettings();
                        }else if(settingsForm.selectedIndex == firstSlot){
                            if(!xDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][0]--;
                            }
                            if(!zDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][2]++;
                            }
                            settingsForm.selectedIndex = thirdSlot;
                            refreshSettings();
                        }
                        settingsForm.selected = (Command)settingsForm.items.elementAt(settingsForm.selectedIndex);
                        return;
                    case 9:
                    case 18:
                        if(settingsForm.selectedIndex == firstSlot){
                            settingsForm.selectedIndex = secondSlot;
                            if(!xDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][0]--;
                            }
                            if(!yDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][1]++;
                            }
                            refreshSettings();
                        }else if(settingsForm.selectedIndex == secondSlot){
                            settingsForm.selectedIndex = thirdSlot;
                            if(!yDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][1]--;
                            }
                            if(!zDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][2]++;
                            }
                            refreshSettings();
                        }else if(settingsForm.selectedIndex == thirdSlot){
                            settingsForm.selectedIndex = firstSlot;
                            if(!zDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][2]--;
                            }
                            if(!xDone){
                                GameWorld.characterStats[GameWorld.selectedCharacter][0]++;
                            }
                            refreshSettings();
                        }
                        settingsForm.selected = (Command)settingsForm.items.elementAt(settingsForm.selectedIndex);
                        return;
                    // Other keys reach the form only when no portrait turn is running and the
                    // character's fourth stat is non-zero.
                    default:
                        {
                            boolean unlocked = GameWorld.characterStats[GameWorld.selectedCharacter][3] != 0;
                            if(!handledKey && unlocked){
                                settingsForm.handleKey(key);
                            }
                            return;
                        }
                }
            }
            // Before play on the portrait, the two turn keys start a turn animation by picking
            // either the reversed sequence (character plus character count) or the plain one;
            // onAnimationEnd then changes the character.
            if(!inGameMode && settingsForm.selectedIndex == portraitSlot){
                Sprite portrait = (Sprite)settingsForm.selected.sprite;
                switch(key){
                    case 3:
                    case 17:
                        {
                            boolean unlocked = GameWorld.characterStats[GameWorld.selectedCharacter][3] != 0;
                            if(inGameMode && !handledKey && unlocked && settingsForm.selectedIndex == portraitSlot){
                                settingsForm.selectedIndex = thirdSlot;
                                settingsForm.selected = (Command)settingsForm.items.elementAt(settingsForm.selectedIndex);
                                return;
                            }
                            break;
                        }
                    // handledKey blocks another turn until the running one ends, so a held key
                    // cannot skip characters.
                    case 5:
                    case 19:
                        if(!handledKey){
                            portrait.setSequence(GameWorld.selectedCharacter + GameWorld.characterStats.length);
                            handledKey = true;
                            return;
                        }
                        break;
                    case 7:
                    case 20:
                        if(!handledKey){
                            portrait.setSequence(GameWorld.selectedCharacter);
                            handledKey = true;
                            return;
                        }
                        break;
                    default:
                        if(!handledKey){
                            settingsForm.handleKey(key);
                        }
                        break;
                }
            }
            return;
        }
        if(form == mainForm){
            navigateMainMenu(key);
            return;
        }
        // On the level screen the four scroll keys move the info panel, and the two turn keys
        // start the level sprite's turn animation the same way the portrait does.
        if(form == gameMenuScreen){
            Command levelItem;
            Sprite sprite = (Sprite)(levelItem = gameMenuScreen.getItem(0)).sprite;
            switch(key){
                case 3:
                case 9:
                case 17:
                case 18:
                    super.onKey(infoPanel, key);
                    return;
                case 5:
                case 19:
                    if(!pageChanged){
                        sprite.setSequence(Controller.selectedLevel + Controller.levelCount);
                        pageChanged = true;
                        return;
                    }
                    break;
                case 7:
                case 20:
                    if(!pageChanged){
                        sprite.setSequence(Controller.selectedLevel);
                        pageChanged = true;
                        return;
                    }
                    break;
                default:
                    super.onKey(gameMenuScreen, key);
                    break;
            }
            return;
        }
        super.onKey(form, key);
    }

    /**
     * Moves the main-menu selection with one explicit transition per key pair and button, since
     * the buttons are laid out in a fixed pattern. The portal and extra links join the cycle only
     * when their addresses are set, and the English branch also when the language code is "en". A
     * selection with no matching rule stays put. Example with both addresses null: one key pair
     * cycles start, exit, options, help, about, quick play, trophies, back to start.
     */
    private final void navigateMainMenu(int key){
        switch(key){
            case 3:
            case 17:
                {
                    String language = langCodes[langIndex].toLowerCase();
                    if(mainForm.selected == startItem){
                        mainForm.selected = exitItem;
                        break;
                    }
                    if(mainForm.selected == optionsItem){
                        mainForm.selected = helpItem;
                        break;
                    }
                    if(mainForm.selected == helpItem){
                        mainForm.selected = aboutItem;
                        break;
                    }
                    if(mainForm.selected == quickPlayItem){
                        mainForm.selected = trophiesItem;
                        break;
                    }
                    if(portalUrl != null && mainForm.selected == trophiesItem){
                        mainForm.selected = portalItem;
                        break;
                    }
                    if(disneyUrl != null && portalUrl == null && mainForm.selected == trophiesItem){
                        mainForm.selected = extraLinkItem;
                        break;
                    }
                    if(mainForm.selected == trophiesItem){
                        mainForm.selected = startItem;
                        break;
                    }
                    if(mainForm.selected == exitItem){
                        mainForm.selected = optionsItem;
                        break;
                    }
                    if(mainForm.selected == aboutItem){
                        mainForm.selected = quickPlayItem;
                        break;
                    }
                    if(language.equals("en") && disneyUrl != null){
                        if(portalUrl != null){
                            if(mainForm.selected == portalItem){
                                mainForm.selected = extraLinkItem;
                                break;
                            }
                            if(mainForm.selected == extraLinkItem){
                                mainForm.selected = startItem;
                            }
                            break;
                        }
                        if(mainForm.selected == extraLinkItem){
                            mainForm.selected = startItem;
                        }
                        break;
                    }
                    if(portalUrl != null && mainForm.selected == portalItem){
                        mainForm.selected = startItem;
                    }
                    break;
                }
            case 5:
            case 19:
                {
                    String language = langCodes[langIndex].toLowerCase();
                    if(mainForm.selected == startItem){
                        mainForm.selected = quickPlayItem;
                        break;
                    }
                    if(mainForm.selected == optionsItem){
                        mainForm.selected = startItem;
                        break;
                    }
                    if(portalUrl != null && mainForm.selected == aboutItem){
                        mainForm.selected = portalItem;
                        break;
                    }
                    if(mainForm.selected == aboutItem){
                        mainForm.selected = helpItem;
                        break;
                    }
                    if(mainForm.selected == trophiesItem){
                        mainForm.selected = optionsItem;
                        break;
                    }
                    if(mainForm.selected == exitItem){
                        mainForm.selected = trophiesItem;
                        break;
                    }
                    if(mainForm.selected == helpItem){
                        mainForm.selected = exitItem;
                        break;
                    }
                    if(portalUrl != null && mainForm.selected == portalItem){
                        mainForm.selected = helpItem;
                        break;
                    }
                    if(language.equals("en") && disneyUrl != null){
                        if(mainForm.selected == quickPlayItem){
                            mainForm.selected = extraLinkItem;
                            break;
                        }
                        if(mainForm.selected == extraLinkItem){
                            mainForm.selected = aboutItem;
                        }
                        break;
                    }
                    if(mainForm.selected == quickPlayItem){
                        mainForm.selected = aboutItem;
                    }
                    break;
                }
            case 7:
            case 20:
                {
                    String language = langCodes[langIndex].toLowerCase();
                    if(mainForm.selected == startItem){
                        mainForm.selected = optionsItem;
                        break;
                    }
                    if(mainForm.selected == optionsItem){
                        mainForm.selected = trophiesItem;
                        break;
                    }
                    if(mainForm.selected == trophiesItem){
                        mainForm.selected = exitItem;
                        break;
                    }
                    if(mainForm.selected == exitItem){
                        mainForm.selected = helpItem;
                        break;
                    }
                    if(portalUrl != null && mainForm.selected == helpItem){
                        mainForm.selected = portalItem;
                        break;
                    }
                    if(mainForm.selected == helpItem){
                        mainForm.selected = aboutItem;
                        break;
                    }
                    if(mainForm.selected == quickPlayItem){
                        mainForm.selected = startItem;
                        break;
                    }
                    if(disneyUrl != null && mainForm.selected == aboutItem){
                        mainForm.selected = extraLinkItem;
                        break;
                    }
                    if(mainForm.selected == aboutItem){
                        mainForm.selected = quickPlayItem;
                        break;
                    }
                    if(language.equals("en") && disneyUrl != null){
                        if(portalUrl != null){
                            if(mainForm.selected == extraLinkItem){
                                mainForm.selected = quickPlayItem;
                                break;
                            }
                            if(mainForm.selected == portalItem){
                                mainForm.selected = aboutItem;
                            }
                            break;
                        }
                        if(mainForm.selected == extraLinkItem){
                            mainForm.selected = quickPlayItem;
                        }
                        break;
                    }
                    if(portalUrl != null && mainForm.selected == portalItem){
                        mainForm.selected = aboutItem;
                    }
                    break;
                }
            case 9:
            case 18:
                {
                    String language = langCodes[langIndex].toLowerCase();
                    if(mainForm.selected == optionsItem){
                        mainForm.selected = exitItem;
                        break;
                    }
                    if(mainForm.selected == helpItem){
                        mainForm.selected = optionsItem;
                        break;
                    }
                    if(mainForm.selected == quickPlayItem){
                        mainForm.selected = aboutItem;
                        break;
                    }
                    if(mainForm.selected == trophiesItem){
                        mainForm.selected = quickPlayItem;
                        break;
                    }
                    if(mainForm.selected == exitItem){
                        mainForm.selected = startItem;
                        break;
                    }
                    if(mainForm.selected == aboutItem){
                        mainForm.selected = helpItem;
                        break;
                    }
                    if(portalUrl != null && mainForm.selected == portalItem){
                        mainForm.selected = trophiesItem;
                        break;
                    }
                    if(language.equals("en") && disneyUrl != null){
                        if(portalUrl != null){
                            if(mainForm.selected == startItem){
                                mainForm.selected = extraLinkItem;
                                break;
                            }
                            if(mainForm.selected == extraLinkItem){
                                mainForm.selected = portalItem;
                            }
                            break;
                        }
                        if(mainForm.selected == startItem){
                            mainForm.selected = extraLinkItem;
                            break;
                        }
                        if(mainForm.selected == extraLinkItem){
                            mainForm.selected = trophiesItem;
                        }
                        break;
                    }
                    if(portalUrl != null){
                        if(mainForm.selected == startItem){
                            mainForm.selected = portalItem;
                        }
                        break;
                    }
                    if(mainForm.selected == startItem){
                        mainForm.selected = trophiesItem;
                    }
                    break;
                }
            // Key 14 is dropped so GameMain does not act on it for the main menu; other keys are
            // forwarded.
            default:
                if(key != 14){
                    super.onKey(mainForm, key);
                }
                break;
        }
        // The transitions only set selected, so the index is recomputed here to keep the form's
        // painting and selection in step.
        mainForm.selectedIndex = mainForm.items.indexOf(mainForm.selected);
    }

    /**
     * Creates the command objects, the main menu, the pause menu and the two level lists.
     * populateMainMenu must run before buildSettingsMenu(true) because it creates volumeItem,
     * which the pause options menu adds.
     */
    public final Form createMainForm(){
        Form menu = createScreen2();
        selectItem = GameMain.createListCommand(16, strings[0]);
        continueItem = GameMain.createListCommand(18, strings[0]);
        easyItem = GameMain.createListCommand(19, strings[0]);
        normalItem = GameMain.createListCommand(21, strings[0]);
        hardItem = GameMain.createListCommand(20, strings[0]);
        statsConfirmItem = GameMain.createListCommand(18, strings[0]);
        nextNoticeItem = GameMain.createListCommand(23, strings[0]);
        previousNoticeItem = GameMain.createListCommand(10, strings[0]);
        pauseOptionsItem = GameMain.createListCommand(24, strings[0]);
        pauseHelpItem = GameMain.createListCommand(3, strings[0]);
        linkConfirmItem = GameMain.createListCommand(18, strings[0]);
        populateMainMenu(menu);
        resumeItem = GameMain.createListCommand(34, strings[0]);
        restartItem = GameMain.createListCommand(43, strings[0]);
        leaveGameItem = GameMain.createListCommand(5, strings[0]);
        // Confirmation commands made with new Command(0, 14) are separate objects so onMenuSelect
        // can tell each dialog's confirmation apart.
        leaveConfirmItem = new Command(0, 14);
        exitConfirmItem = new Command(0, 14);
        new Command(0, 14);
        restartConfirmItem = new Command(0, 14);
        backToMainItem = GameMain.createFormCommand(10, menu);
        finishItem = GameMain.createFormCommand(23, menu);
        pauseForm = GameMain.createMenuForm();
        pauseForm.flags |= 1;
        pauseForm.addCommand(resumeItem);
        pauseForm.addCommand(restartItem);
        pauseForm.addCommand(pauseOptionsItem);
        pauseForm.addCommand(pauseHelpItem);
        pauseForm.addCommand(leaveGameItem);
        pauseForm.layout();
        pauseBackItem = GameMain.createFormCommand(10, pauseForm);
        spareForm = GameMain.createMenuForm();
        spareForm.flags |= 1;
        spareForm.backCommand = backToMainItem;
        spareForm.listener = this;
        pauseOptionsMenu = buildSettingsMenu(true);
        // populateMainMenu already built a level list whose back command points at mainForm; it is
        // rebuilt here with back pointing at the menu being created.
        levelSelectForm = GameMain.createMenuForm();
        levelSelectForm.flags |= 1;
        playButtons = new Command[Controller.levelCount];
        for(int i = 0;i < Controller.levelCount; ++i){
            playButtons[i] = GameMain.createTextCommand(new StringBuffer().append(strings[7][1]).append(" ").append(i + 1).toString());
            levelSelectForm.addCommand(playButtons[i]);
        }
        levelSelectForm.backCommand = GameMain.createFormCommand(10, menu);
        levelSelectForm.acceptCommand = null;
        levelSelectForm.listener = this;
        levelSelectForm.layout();
        // The placeholder form, created with the object, leaves through the main-menu back
        // command.
        placeholderForm.acceptCommand = backToMainItem;
        menu.layout();
        menu.selected = startItem;
        menu.selectedIndex = menu.items.indexOf(startItem);
        return menu;
    }

    /**
     * Clears and refills the main menu with fresh buttons, so it can run again after a language
     * change. English adds the portal and extra links when their addresses are set; other
     * languages add only the portal. It also refreshes the sliders, rebuilds the options menu and
     * the numbered level list.
     */
    public final void populateMainMenu(Form menu){
        if(menu == null){
            return;
        }
        menu.items.removeAllElements();
        quickPlayItem = createItem(1, 0, strings[0]);
        startItem = createItem(0, 5, strings[0]);
        trophiesItem = createItem(2, 1, strings[0]);
        optionsItem = createItem(24, 2, strings[0]);
        helpItem = createItem(3, 3, strings[0]);
        aboutItem = createItem(4, 6, strings[0]);
        exitItem = createItem(5, 4, strings[0]);
        menu.backCommand = exitItem;
        String language;
        // Link buttons are added before the main buttons, so their indices come first in the
        // form's items.
        if((language = langCodes[langIndex].toLowerCase()).equals("en")){
            if(portalUrl != null){
                portalItem = createItem(49, 7, strings[0]);
                menu.addCommand(portalItem);
            }
            if(disneyUrl != null){
                if(extraLinkItem == null){
                    extraLinkItem = createItem(48, 8, strings[0]);
                }
                menu.addCommand(extraLinkItem);
            }
        }else if(portalUrl != null){
            portalItem = createItem(49, 7, strings[0]);
            menu.addCommand(portalItem);
        }
        menu.addCommand(startItem);
        menu.addCommand(quickPlayItem);
        menu.addCommand(optionsItem);
        menu.addCommand(trophiesItem);
        menu.addCommand(helpItem);
        menu.addCommand(aboutItem);
        menu.addCommand(exitItem);
        // The logo is added as the last item with type 9 and a fixed position.
        Bitmap logo = images[3];
        Command logoItem;
        (logoItem = new Command(4, logo)).x = 120;
        logoItem.y = 5;
        logoItem.type = 9;
        menu.addCommand(logoItem);
        menu.layout();
        menu.selected = startItem;
        menu.selectedIndex = menu.items.indexOf(startItem);
        resetItem = GameMain.createListCommand(51, strings[0]);
        resetConfirmItem = GameMain.createListCommand(14, strings[0]);
        // The volume slider is made once with four steps and then only reselected, while the
        // language slider is rebuilt with one entry per language.
        if(volumeItem == null){
            int[] frames;
            (frames = new int[4])[0] = 36;
            frames[1] = 38;
            frames[2] = 39;
            frames[3] = 40;
            volumeItem = new Command(0, frames);
            volumeItem.captionId = 37;
            volumeItem.style = 3;
            volumeItem.align = 2;
        }
        volumeItem.select(GameMain.getOption(1));
        if(langCount > 1){
            int[] frames = new int[langCount];
            for(int i = 0;i < langCount; ++i){
                frames[i] = 42;
            }
            languageItem = new Command(0, frames);
            languageItem.captionId = 41;
            languageItem.style = 3;
            languageItem.align = 2;
        }
        // Must come after resetItem and the sliders are created, because the options menu adds
        // them.
        optionsMenu = buildSettingsMenu(false);
        levelSelectForm = GameMain.createMenuForm();
        levelSelectForm.flags |= 1;
        playButtons = new Command[Controller.levelCount];
        for(int i = 0;i < Controller.levelCount; ++i){
            playButtons[i] = GameMain.createTextCommand(new StringBuffer().append(strings[7][1]).append(" ").append(i + 1).toString());
            levelSelectForm.addCommand(playButtons[i]);
        }
        levelSelectForm.backCommand = GameMain.createFormCommand(10, mainForm);
        levelSelectForm.acceptCommand = null;
        levelSelectForm.listener = this;
        levelSelectForm.layout();
    }

    /**
     * Lists the three difficulties with the current one preselected; this relies on difficulty 0,
     * 1 and 2 matching the order the items are added. Back returns to the stats screen.
     */
    public final Form buildDifficultyScreen(){
        Form options = GameMain.createMenuForm();
        options.flags |= 1;
        options.addCommand(easyItem);
        options.addCommand(normalItem);
        options.addCommand(hardItem);
        options.acceptCommand = GameMain.createListCommand(0, strings[0]);
        options.backCommand = GameMain.createFormCommand(10, settingsForm);
        options.listener = this;
        options.layout();
        options.selectedIndex = GameWorld.difficulty;
        options.selected = (Command)options.items.elementAt(options.selectedIndex);
        return options;
    }

    /**
     * Builds an options menu holding the volume slider. Outside the game it also adds the language
     * slider when there are several languages, with flag 0x40, and the reset command. Both menus
     * share one settings back command, created on first use.
     */
    private Form buildSettingsMenu(boolean inGame){
        Form menu = GameMain.createMenuForm();
        menu.flags |= 1;
        menu.addCommand(volumeItem);
        if(!inGame && langCount > 1){
            menu.addCommand(languageItem);
            menu.flags |= 0x40;
        }
        if(!inGame){
            menu.addCommand(resetItem);
        }
        if(settingsBackItem == null){
            settingsBackItem = new Command(0, 10);
        }
        menu.backCommand = settingsBackItem;
        menu.listener = this;
        menu.layout();
        return menu;
    }

    /**
     * Moves the sliders onto the current language and option 1 so the options menu shows live
     * values.
     */
    private void updateSelectors(){
        if(languageItem != null){
            languageItem.select(langIndex);
        }
        volumeItem.select(GameMain.getOption(1));
    }

    /**
     * Reads a saved section back in the exact order onSaveData writes it: section 0 holds options
     * and language plus timing and seed values, section 1 level, character, trophy and flag
     * progress, section 2 the chosen character and difficulty. A null stream leaves all values
     * unchanged.
     */
    public final void onLoadData(int section, ByteStream stream){
        if(stream == null){
            return;
        }
        switch(section){
            case 0:
                stream.readBytes(options, 0, options.length);
                langIndex = stream.readByte();
                startTime = stream.readLong();
                startMillis = stream.readInt();
                randomSeed = stream.readInt();
                break;
            case 1:
                for(int level = 0;level < Controller.levelCount; ++level){
                    for(int i = 0;i < 5; ++i){
                        GameWorld.levelInfo[level][i] = stream.readInt();
                    }
                }
                for(int character = 0;character < GameWorld.characterStats.length; ++character){
                    for(int i = 0;i < 4; ++i){
                        GameWorld.characterStats[character][i] = stream.readByte();
                    }
                }
                for(int i = 0;i < GameWorld.trophies.length; ++i){
                    GameWorld.trophies[i] = stream.readBoolean();
                }
                for(int i = 0;i < GameWorld.levelFlags.length; ++i){
                    GameWorld.levelFlags[i] = stream.readBoolean();
                }
                for(int i = 0;i < GameWorld.characterFlags.length; ++i){
                    GameWorld.characterFlags[i] = stream.readBoolean();
                }
                for(int i = 0;i < GameWorld.bonusFlags.length; ++i){
                    GameWorld.bonusFlags[i] = stream.readBoolean();
                }
                // bestTimes is allocated with one entry per record slot before reading, so its
                // length follows recordSlots.
                GameWorld.bestTimes = new int[GameWorld.recordSlots.length];
                for(int i = 0;i < GameWorld.recordSlots.length; ++i){
                    GameWorld.bestTimes[i] = stream.readInt();
                }
                GameWorld.introSeen = stream.readBoolean();
                return;
            case 2:
                GameWorld.selectedCharacter = stream.readByte();
                GameWorld.difficulty = stream.readByte();
                return;
            default:
                break;
        }
    }

    /**
     * Writes one saved section; fields and their widths must match onLoadData one for one, or
     * every later value in that section is read shifted.
     */
    public final void onSaveData(int section, ByteStream stream){
        switch(section){
            case 0:
                stream.writeBytes(options, 0, options.length);
                stream.writeByte(langIndex);
                // Saving section 0 clears timingStarted, so the feedback link does not save again
                // until timing restarts.
                timingStarted = false;
                stream.writeLong(startTime);
                stream.writeInt(startMillis);
                stream.writeInt(randomSeed);
                break;
            case 1:
                for(int level = 0;level < Controller.levelCount; ++level){
                    for(int i = 0;i < 5; ++i){
                        stream.writeInt(GameWorld.levelInfo[level][i]);
                    }
                }
                for(int character = 0;character < GameWorld.characterStats.length; ++character){
                    for(int i = 0;i < 4; ++i){
                        stream.writeByte(GameWorld.characterStats[character][i]);
                    }
                }
                for(int i = 0;i < GameWorld.trophies.length; ++i){
                    stream.writeBoolean(GameWorld.trophies[i]);
                }
                for(int i = 0;i < GameWorld.levelFlags.length; ++i){
                    stream.writeBoolean(GameWorld.levelFlags[i]);
                }
                for(int i = 0;i < GameWorld.characterFlags.length; ++i){
                    stream.writeBoolean(GameWorld.characterFlags[i]);
                }
                for(int i = 0;i < GameWorld.bonusFlags.length; ++i){
                    stream.writeBoolean(GameWorld.bonusFlags[i]);
                }
                for(int i = 0;i < GameWorld.recordSlots.length; ++i){
                    stream.writeInt(GameWorld.bestTimes[i]);
                }
                stream.writeBoolean(GameWorld.introSeen);
                return;
            case 2:
                stream.writeByte(GameWorld.selectedCharacter);
                stream.writeByte(GameWorld.difficulty);
                return;
            default:
                break;
        }
    }

    /**
     * Reads all 19 string tables from the language data in order, creating the array on first use,
     * and drops currentList so no dialog built with old text is reused.
     */
    public final void onLoadLanguage(DataReader reader){
        if(strings == null){
            strings = new String[19][];
        }
        for(int i = 0;i < strings.length; ++i){
            strings[i] = GameMain.readMessages(strings[i], reader);
        }
        currentList = null;
    }

    /**
     * After a language change, rebuilds the main menu in the new language, updates the sliders and
     * leaves the options menu on the language slider. Nothing happens before the main menu exists.
     */
    public final void refreshDetail(){
        if(mainForm != null){
            populateMainMenu(mainForm);
            updateSelectors();
            optionsMenu.selected = languageItem;
            optionsMenu.selectedIndex = optionsMenu.items.indexOf(languageItem);
        }
    }

    /**
     * The level count is read first because GameWorld.loadData and the menu's level lists depend
     * on it; the menu images are loaded before the reader is closed.
     */
    public final void onLoadResources(DataReader reader){
        Controller.levelCount = reader.readInt();
        GameWorld.loadData(reader);
        menuBackground = loadMenuImage(9);
        headerImage = loadMenuImage(8);
        panelImage = loadMenuImage(10);
        arrowImage = loadMenuImage(6);
        promptImage = loadMenuImage(7);
        reader.close();
    }

    /**
     * Acquires all menu sprites and creates the title, about, help and trophy sprites before
     * Sprite.refreshImages loads their images.
     */
    public final void onLoadGame(){
        Controller.preloadSprites(spriteSheet, true);
        Sprite.acquire(nameSpriteId);
        Sprite.acquire(countSpriteId);
        Sprite.acquire(menuSpriteId);
        Controller.preloadSprites(digitSprites, true);
        Sprite.acquire(panelSpriteId);
        Sprite.acquire(dialogSpriteId);
        Sprite.acquire(titleSpriteId);
        promptSprite = new Sprite(titleSpriteId);
        promptSprite.setSequence(0);
        aboutSprite = new Sprite(spriteSheet[6]);
        Sprite.acquire(spriteSheet[6]);
        helpSprite = new Sprite(spriteSheet[3]);
        Sprite.acquire(spriteSheet[3]);
        trophySprite = new Sprite(spriteSheet[1]);
        Sprite.acquire(spriteSheet[1]);
        Sprite.refreshImages();
    }

    /**
     * Paints the background of a form. The main menu gets its picture, a demo label and arrows
     * either side of the selected button's label. The info panel and the stats screen get a framed
     * panel, and other forms a filled screen under the header image. Logo, prompt image and panel
     * titles are drawn on top where the form calls for them.
     */
    public final void paintBackground(Form form){
        Painter painter;
        (painter = Platform.getCanvas()).setClip(0, 0, screenWidth, screenHeight);
        if(menuBackground != null && form == mainForm){
            painter.drawImage(menuBackground, 0, 0, 20);
            if(demoMode){
                BitmapFont.drawString(1, strings[0][55], 5, 5, 20);
            }
            // The selected button's text index is taken from the upper 16 bits of its textIndex
            // field and used to measure the label the arrows surround.
            int textIndex = mainForm.selected.textIndex >> 16;
            int textWidth = BitmapFont.stringWidth(2, strings[0][textIndex]);
            int textX = (screenWidth - textWidth)/2;
            int arrowY = screenHeight - BitmapFont.getHeight(2)/2 - 1;
            int gap = images[1].getWidth()/3;
            drawLeftArrow(textX - gap*2, arrowY, false);
            drawLeftArrow(textX + textWidth + gap*2, arrowY, true);
        }else if(form != infoPanel && form != settingsForm){
            painter.setColor(551776);
            if(headerImage != null){
                painter.fillRect(0, headerImage.getHeight(), screenWidth, screenHeight - headerImage.getHeight());
                painter.drawImage(headerImage, headerImage.getWidth() >> 1, 0, 17);
            }else{
                painter.fillRect(0, 0, screenWidth, screenHeight);
            }
        }else{
            if(form == settingsForm){
                painter.setColor(551776);
                if(headerImage != null){
                    painter.fillRect(0, headerImage.getHeight(), screenWidth, screenHeight - headerImage.getHeight());
                    painter.drawImage(headerImage, headerImage.getWidth() >> 1, 0, 17);
                }else{
                    painter.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            // The panel is a 177 x 122 body starting 88 left of centre at y 160, with caps above
            // and below and side strips half the corner image wide. The corner image is split into
            // left and right halves, and the lower corners reuse them with transform 1.
            if(panelImage != null){
                int centerX = screenWidth >> 1;
                int halfWidth = panelImage.getWidth()/2;
                int cornerHeight = panelImage.getHeight();
                int fillColor = 16246885;
                int lightColor = 16312707;
                int borderColor = 15913292;
                painter.setColor(fillColor);
                painter.fillRect(centerX - 88, 160, 177, 122);
                painter.fillRect(centerX - 88, 160 - cornerHeight + 1, 177, cornerHeight - 1);
                painter.fillRect(centerX - 88, 282, 177, cornerHeight - 1);
                painter.setColor(borderColor);
                painter.drawLine(centerX - 88, 160 - cornerHeight, centerX - 88 + 177 - 1, 160 - cornerHeight);
                painter.drawLine(centerX - 88, 282 + cornerHeight - 1, centerX - 88 + 177 - 1, 282 + cornerHeight - 1);
                painter.setColor(fillColor);
                painter.fillRect(centerX - 88 + 177, 160, halfWidth - 3, 122);
                painter.fillRect(centerX - 88 - halfWidth + 3, 160, halfWidth - 3, 122);
                painter.setColor(borderColor);
                painter.drawLine(centerX - 88 + 177 + halfWidth - 1, 160, centerX - 88 + 177 + halfWidth - 1, 281);
                painter.drawLine(centerX - 88 - halfWidth, 160, centerX - 88 - halfWidth, 281);
                painter.setColor(lightColor);
                painter.fillRect(centerX - 88 + 177 + halfWidth - 3, 160, 2, 122);
                painter.fillRect(centerX - 88 - halfWidth + 1, 160, 2, 122);
                painter.drawImageRegion(panelImage, 0, 0, halfWidth, cornerHeight, 0, centerX - 88 - halfWidth, 160 - cornerHeight, 20);
                painter.drawImageRegion(panelImage, halfWidth, 0, halfWidth, cornerHeight, 0, centerX - 88 + 177, 160 - cornerHeight, 20);
                painter.drawImageRegion(panelImage, halfWidth, 0, halfWidth, cornerHeight, 1, centerX - 88 + 177, 282, 20);
                painter.drawImageRegion(panelImage, 0, 0, halfWidth, cornerHeight, 1, centerX - 88 - halfWidth, 282, 20);
            }
            // For the info panel the level title is wrapped to 190 wide and centred from y 145,
            // followed by the level's subtitle line.
            if(form == infoPanel){
                String description = strings[5][Controller.selectedLevel];
                int lineY = 145;
                String[] lines = Form.splitLines(description, 190, 4);
                for(int i = 0;i < lines.length; ++i){
                    BitmapFont.drawString(4, lines[i], screenWidth >> 1, lineY, 17);
                    lineY += BitmapFont.getHeight(4);
                }
                BitmapFont.drawString(5, strings[6][Controller.selectedLevel], screenWidth >> 1, lineY, 17);
            }
        }
        if((form.flags & 1) != 0){
            paintLogo(form);
        }
        if((form.flags & 0x1000) != 0){
            int promptX = screenWidth >> 1;
            if(promptImage != null){
                int promptY = screenHeight/2 - promptImage.getHeight();
                painter.drawImage(promptImage, promptX, promptY, 17);
            }
        }
        // Title sprites are advanced after drawing so they keep animating on every painted frame;
        // the help sprite shows only outside a game.
        if(form == aboutForm){
            int fontHeight = BitmapFont.getHeight(2);
            BitmapFont.drawString(2, strings[0][4], 20, fontHeight, 20);
            aboutSprite.drawAt(190, -30);
            aboutSprite.setSequence(0);
            aboutSprite.advance();
        }
        if(form == helpForm){
            int fontHeight = BitmapFont.getHeight(2);
            BitmapFont.drawString(2, strings[0][3], 20, fontHeight, 20);
            if(GameWorld.instance == null){
                helpSprite.drawAt(110, 110);
                helpSprite.setSequence(0);
                helpSprite.advance();
            }
        }
        if(form == trophyForm){
            int fontHeight = BitmapFont.getHeight(2);
            BitmapFont.drawString(2, strings[0][2], 20, fontHeight, 20);
            trophySprite.drawAt(270, 110);
            trophySprite.setSequence(0);
            trophySprite.advance();
        }
    }

    /**
     * Draws the logo image at a fixed spot; the form argument is not used.
     */
    public final void paintLogo(Form form){
        Painter painter = Platform.getCanvas();
        painter.setClip(0, 0, screenWidth, screenHeight);
        painter.drawImage(images[3], 120, 5, 17);
    }

    /**
     * Counts the frame before anything else, even for a null form, so the language-list blink
     * keeps its timing.
     */
    public final void paintForm(Form form){
        renderDepth++;
        if(form == null){
            return;
        }
        Platform.getCanvas().setClip(0, 0, screenWidth, screenHeight);
        if(form == settingsForm){
            paintStatsScreen();
            return;
        }
        // The level screen paints itself and then the info panel, which is not the current form
        // but must appear with it.
        if(form == gameMenuScreen){
            paintSelectScreen();
            super.paintForm(infoPanel);
            return;
        }
        super.paintForm(form);
    }

    /**
     * Paints the level screen: background, form, then the level sprite with arrows 45 either side
     * of it and 64 below its anchor. The sprite advances only while a turn is running, so it stays
     * on its frame otherwise.
     */
    private final void paintSelectScreen(){
        paintBackground(gameMenuScreen);
        Painter painter;
        (painter = Platform.getCanvas()).setClip(0, 0, screenWidth, screenHeight);
        gameMenuScreen.paint(painter);
        Command levelItem = gameMenuScreen.getItem(0);
        // Undoes any translation left by the form's paint so the sprite is drawn at its own screen
        // offsets.
        painter.translate(-painter.getOffsetX(), -painter.getOffsetY());
        painter.setClip(0, 0, screenWidth, screenHeight);
        levelItem.paint(painter, 20, false);
        if(pageChanged){
            ((Sprite)levelItem.sprite).advance();
        }
        Sprite sprite = (Sprite)levelItem.sprite;
        drawArrow(arrowImage, sprite.offsetX + 45, sprite.offsetY + 64, true);
        drawArrow(arrowImage, sprite.offsetX - 45, sprite.offsetY + 64, false);
    }

    /**
     * Paints the stats screen item by item with the translation reset each time. Before play the
     * portrait gets turn arrows; during setup the cursor sprite sits at the right edge level with
     * the selected stat, with arrows just above and below its half height.
     */
    private final void paintStatsScreen(){
        int selectedIndex = settingsForm.selectedIndex;
        paintBackground(settingsForm);
        Painter painter;
        (painter = Platform.getCanvas()).setClip(0, 0, screenWidth, screenHeight);
        settingsForm.paint(painter);
        for(int i = 0;i < settingsForm.items.size(); ++i){
            Command item = (Command)settingsForm.items.elementAt(i);
            painter.translate(-painter.getOffsetX(), -painter.getOffsetY());
            painter.setClip(0, 0, screenWidth, screenHeight);
            item.paint(painter, 20, false);
            // the portrait only animates while it is turning
            if(item.type == 8 && (i == portraitSlot ? handledKey : true)){
                ((Sprite)item.sprite).advance();
            }
        }
        if(!inGameMode && selectedIndex == portraitSlot){
            Sprite portrait = (Sprite)((Command)settingsForm.items.elementAt(settingsForm.selectedIndex)).sprite;
            drawArrow(arrowImage, portrait.offsetX + 45, portrait.offsetY + 64, true);
            drawArrow(arrowImage, portrait.offsetX - 45, portrait.offsetY + 64, false);
        }
        if(inGameMode && (selectedIndex == firstSlot || selectedIndex == secondSlot || selectedIndex == thirdSlot)){
            Sprite stat = (Sprite)((Command)settingsForm.items.elementAt(selectedIndex)).sprite;
            int cursorX = screenWidth - cursorSprite.getWidth();
            int cursorY = stat.offsetY;
            cursorSprite.drawAt(cursorX, cursorY);
            int offset = (stat.getHeight() >> 1) + 2;
            drawRightArrow(cursorX, cursorY - offset, false);
            drawRightArrow(cursorX, cursorY + offset, true);
        }
    }

    /**
     * Picks the loading-card text for the selected level: the level title, wrapped when wider than
     * the screen less 40, a blank line, then one random hint from the level's hint table. It must
     * run before the game starts, because onCustomPaint reads wrappedLines.
     */
    public static final void chooseHint(){
        int table = Tables.LEVEL_HINT_TABLES[Controller.selectedLevel];
        // abs keeps the random value non-negative, so the remainder is a valid index into the hint
        // table.
        int hint = FixedMath.abs(ImageUtils.nextBits(10)) % strings[table].length;
        Vector lines = new Vector();
        int titleWidth;
        if((titleWidth = BitmapFont.stringWidth(1, strings[5][Controller.selectedLevel])) > screenWidth - 40){
            wrapText(strings[5][Controller.selectedLevel], 1, screenWidth - 40, lines);
        }else{
            lines.addElement(strings[5][Controller.selectedLevel]);
        }
        lines.addElement(new String(""));
        wrapText(strings[table][hint], 1, screenWidth - 40, lines);
        wrappedLines = new String[lines.size()];
        for(int i = 0;i < lines.size(); ++i){
            wrappedLines[i] = (String)lines.elementAt(i);
        }
    }

    /**
     * Paints the loading card: background colour, logo, the wrapped lines from y 90 in font 1, and
     * a centred prompt at the bottom with the animated title sprite at its bottom-right corner.
     */
    public final void onCustomPaint(){
        Painter painter;
        (painter = Platform.getCanvas()).setColor(551776);
        painter.fillRect(0, 0, screenWidth, screenHeight);
        int width = screenWidth;
        int height = screenHeight;
        painter.setClip(0, 0, width, height);
        painter.drawImage(images[3], 120, 5, 17);
        int lineY = 90;
        for(int i = 0;i < wrappedLines.length; ++i){
            BitmapFont.drawString(1, wrappedLines[i], 20, lineY, 20);
            lineY += BitmapFont.getHeight(1);
        }
        String prompt = strings[0][44];
        int promptWidth = BitmapFont.stringWidth(2, prompt);
        int fontHeight = BitmapFont.getHeight(2);
        int promptX = (width - promptWidth)/2;
        int promptY = height - fontHeight - 1;
        promptSprite.drawAt(promptX + promptWidth, promptY + fontHeight);
        promptSprite.advance();
        BitmapFont.drawString(2, prompt, promptX, promptY, 0);
    }

    /**
     * Drops the menu images before creating a new GameWorld, which is returned as the running
     * screen.
     */
    public final Controller createScreen(){
        arrowImage = null;
        promptImage = null;
        panelImage = null;
        headerImage = null;
        menuBackground = null;
        GameWorld.instance = new GameWorld();
        return GameWorld.instance;
    }

    /**
     * Returns from a game: reloads the background, header, panel and arrow images and restores the
     * last level as selected. Quick play goes straight to the main menu.
     */
    public final void leaveGame(){
        super.leaveGame();
        GameWorld.instance = null;
        menuBackground = loadMenuImage(9);
        headerImage = loadMenuImage(8);
        panelImage = loadMenuImage(10);
        arrowImage = loadMenuImage(6);
        Controller.selectedLevel = GameWorld.lastLevel;
        if(GameWorld.quickPlay){
            setForm(mainForm);
            return;
        }
        // Because of short-circuit evaluation, checkSetting runs only when the goal, record or
        // bonus flag is set; it then refreshes the done flags that buildStatsScreen needs, and
        // when all stats are full the stat screen is skipped.
        if(!GameWorld.reachedGoal && !GameWorld.beatRecord && !GameWorld.foundBonus || checkSetting()){
            if(queueSize > 0){
                setForm(buildQueueScreen(queueIndex));
                return;
            }
            setForm(buildLevelScreen());
            return;
        }
        setForm(buildStatsScreen(true));
    }

    /**
     * Loads RequestSigner's static fields with the community address and the saved timing and seed
     * values, then asks it for a query string for lastLanguage and the current language code.
     */
    public final String createLocalizedText(){
        int language = lastLanguage;
        String code = langCodes[langIndex];
        RequestSigner.paramName = communityUrl;
        RequestSigner.sessionHigh = startTime;
        RequestSigner.sessionLow = startMillis;
        RequestSigner.nonce = randomSeed;
        return RequestSigner.buildQuery(language, code);
    }

    public final void onLoadedHook(){
        loadedImage = null;
    }

    /**
     * Steps the start-up sequence once per call and returns true when loading is finished. Step 0
     * loads and shows the splash, step 1 waits 2500 ms and loads the second image, step 2 counts
     * loadStep up and finishes 2500 ms later.
     */
    public final boolean tickLoad(){
        int elapsed = (int)Platform.currentTimeMillis() - stateStart;
        switch(loadPhase){
            case 0:
                loadPhase = 1;
                loadSplash();
                Platform.flushScreen();
                stateStart = (int)Platform.currentTimeMillis();
                return false;
            case 1:
                if(elapsed > 2500){
                    // The second image is loaded only when the language index is valid for
                    // langCodes; otherwise loadedImage keeps the splash.
                    if(langCodes != null && langIndex >= 0 && langIndex < langCodes.length){
                        loadedImage = null;
                        loadedImage = Platform.loadImage(0, "/splash");
                    }
                    loadPhase = 2;
                    Platform.flushScreen();
                    stateStart = (int)Platform.currentTimeMillis();
                }
                return false;
            case 2:
                loadStep++;
                Platform.flushScreen();
                if(elapsed > 2500){
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Paints the splash in step 1 and, in step 2, the second image over black with a progress bar.
     * Example on a 240-wide screen: the bar is 192 wide, and loadStep 5 fills 192 * 5 / 20 = 48,
     * capped at the full width from step 20.
     */
    public final void paintLoading(){
        if(loadedImage == null){
            return;
        }
        Painter painter;
        (painter = Platform.getCanvas()).setClip(0, 0, screenWidth, screenHeight);
        switch(loadPhase){
            case 1:
                paintSplash();
                return;
            case 2:
                {
                    if(loadedImage != null){
                        painter.setColor(0);
                        painter.fillRect(0, 0, screenWidth, screenHeight);
                        painter.drawImage(loadedImage, screenWidth >> 1, 0, 17);
                    }
                    int barWidth;
                    int filled = Math.min(barWidth = 80 * screenWidth / 100, barWidth * loadStep / 20);
                    paintProgressBar(screenWidth/2, screenHeight - 4, barWidth, filled);
                    break;
                }
            default:
                break;
        }
    }

    private void loadSplash(){
        loadedImage = Platform.loadImage(0, "/br0");
    }

    private void paintSplash(){
        if(loadedImage == null){
            return;
        }
        Painter painter;
        (painter = Platform.getCanvas()).setColor(16777215);
        painter.setClip(0, 0, screenWidth, screenHeight);
        painter.fillRect(0, 0, screenWidth, screenHeight);
        painter.drawImage(loadedImage, screenWidth/2, screenHeight/2, 3);
    }

    /**
     * Draws a four-row bar inside a black frame, its bottom edge 6 above bottom. Each row draws
     * the filled part in its highlight colour and the remainder in its shadow colour. Example:
     * centre 120 and width 192 give left = 120 - 97 = 23.
     */
    public static final void paintProgressBar(int centerX, int bottom, int width, int filled){
        Painter painter;
        (painter = Platform.getCanvas()).setClip(0, 0, screenWidth, screenHeight);
        int left = centerX - (width + 2)/2;
        bottom -= 6;
        painter.setColor(0);
        painter.fillRect(left - 1, bottom - 1, width + 2, 6);
        for(int row = 0;row < 4; ++row){
            // A fill of one pixel or less draws no highlight row; a full bar draws no shadow row.
            if(filled > 1){
                painter.setColor(highlightColors[row]);
                painter.drawLine(left, bottom, left + filled - 1, bottom);
            }
            if(filled < width){
                painter.setColor(shadowColors[row]);
                painter.drawLine(left + filled, bottom, left + width - 1, bottom);
            }
            bottom++;
        }
    }

    /**
     * Lists the first ten trophies as title, status and description, with a blank line after each;
     * status uses text 7 when the trophy is held and text 8 otherwise, the same pair addLevelInfo
     * uses.
     */
    public final Form createTrophyScreen(){
        trophyForm = createPanelForm();
        trophyForm.backCommand = backToMainItem;
        trophyForm.acceptCommand = null;
        trophyForm.listener = this;
        for(int i = 0;i < 10; ++i){
            int statusIndex = GameWorld.trophies[i]?7:8;
            trophyForm.addText(strings[13][i], 3);
            trophyForm.addText("", 3);
            trophyForm.addText(strings[7][statusIndex], 6);
            trophyForm.addText("", 6);
            trophyForm.addText(strings[14][i], 1);
            trophyForm.addText("", 1);
        }
        trophyForm.layout();
        return trophyForm;
    }

    /**
     * Builds a panel with each help string followed by a blank line, without back command,
     * listener or layout.
     */
    public final Form createHelpList(){
        Form form = createPanelForm();
        for(int i = 0;i < strings[15].length; ++i){
            form.addText(strings[15][i], 1);
            form.addText("", 1);
        }
        return form;
    }

    /**
     * Builds the help panel and keeps it in helpForm, which paintBackground matches to draw its
     * title and sprite.
     */
    public final Form createHelpScreen(Command back){
        helpForm = createPanelForm();
        helpForm.backCommand = back;
        helpForm.acceptCommand = null;
        helpForm.listener = this;
        for(int i = 0;i < strings[15].length; ++i){
            helpForm.addText(strings[15][i], 1);
            helpForm.addText("", 1);
        }
        helpForm.layout();
        return helpForm;
    }

    /**
     * Builds about text in a panel without back command, listener or layout; demo mode adds a
     * title line and the last line is the version label with "1.0.0".
     */
    public final Form createAboutList(){
        Form form = createPanelForm();
        if(demoMode){
            form.addTitle(strings[0][55]);
        }
        for(int i = 0;i < strings[18].length; ++i){
            form.addText(strings[18][i], 1);
        }
        form.addText(strings[0][29].concat(": ").concat("1.0.0"), 1);
        return form;
    }

    public final Form createAboutScreen(Command back){
        return createInfoScreen(null, back);
    }

    /**
     * Builds the about panel, stored in aboutForm so paintBackground draws its title. The accept
     * command is a parameter so the end of the notice queue can reuse it with the finish command.
     */
    public final Form createInfoScreen(Command accept, Command back){
        aboutForm = createPanelForm();
        aboutForm.backCommand = back;
        aboutForm.acceptCommand = accept;
        aboutForm.listener = this;
        if(demoMode){
            aboutForm.addTitle(strings[0][55]);
        }
        for(int i = 0;i < strings[18].length; ++i){
            aboutForm.addText(strings[18][i], 1);
        }
        aboutForm.addText(strings[0][29].concat(": ").concat("1.0.0"), 1);
        aboutForm.layout();
        return aboutForm;
    }

    /**
     * Loads image "/tx" followed by the index, for example "/tx3".
     */
    public static final Bitmap loadTexture(int index){
        return Platform.loadImage(0, new StringBuffer().append("/tx").append(index).toString());
    }

    /**
     * Loads menu image "/im" followed by the index, for example "/im9" for the background.
     */
    public static final Bitmap loadMenuImage(int index){
        return Platform.loadImage(0, new StringBuffer().append("/im").append(index).toString());
    }

    static {
        int[] a;
        (a = new int[3])[0] = 19;
        a[1] = 21;
        a[2] = 20;
        (a = new int[9])[0] = 116;
        a[1] = 120;
        a[2] = 122;
        a[3] = 120;
        a[4] = 120;
        a[5] = 120;
        a[6] = 46;
        a[7] = 110;
        a[8] = 120;
        labelSpriteX = a;
        (a = new int[9])[0] = 153;
        a[1] = 153;
        a[2] = 160;
        a[3] = 153;
        a[4] = 121;
        a[5] = 151;
        a[6] = 164;
        a[7] = 164;
        a[8] = 165;
        labelSpriteY = a;
        // lastLanguage starts at -1 and is passed to RequestSigner as the language argument.
        lastLanguage = -1;
        (a = new int[4])[0] = 12565441;
        a[1] = 12565441;
        a[2] = 12565441;
        a[3] = 12565441;
        highlightColors = a;
        (a = new int[4])[0] = 0;
        a[1] = 0;
        a[2] = 0;
        a[3] = 0;
        shadowColors = a;
    }
}
