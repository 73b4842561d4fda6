/*
 * Drives the game from its own thread: run() loops forever and does one frame of work at most once
 * every frameLimitMs milliseconds. Each frame sets footerLeft and buttonImage for the current
 * mode, and for currentMenu when in mode 8. It then runs the logic for mode, calls repaint() and
 * advances the shared frameCounter. Key presses reach this code only as static held-flags such as
 * fireHeld and backHeld, and every handler calls clearKeyStates() before acting, so one press
 * triggers one action. Handlers change screens through setMode and setPhase, and mode 8 ends every
 * frame with saveToGameState.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

/**
 * repaint() is inherited from encode and called once per executed frame; Runnable lets a thread
 * drive the endless run() loop.
 */
public final class GameCanvas extends encode implements Runnable {
    /**
     * Starting view size of 128 by 128. viewHeight feeds the scroll test of menus 15 and 18, which
     * with this value scroll only when (rows - 1) * 22 exceeds 108.
     */
    private int viewWidth = 128;
    private int viewHeight = 128;
    /**
     * Static lock on menu input: menu 10 ignores select and fire while it is true. It is set when
     * menu 10 finishes and when chapter 4 or 7 starts a script in menu 27. Menus 17, 21, 22 and 31
     * clear it.
     */
    private static boolean inputLocked = false;
    /**
     * Rows paged in mode 3. The last page index is (helpLines.length - 1) / frameDelay, and paging
     * wraps back to page 0 after it.
     */
    private String[] helpLines = null;
    /**
     * Rows paged in mode 4 in the same way as helpLines, with infoPage as the page index.
     */
    private String[] dialogText = null;
    /**
     * Vertical pixel offset for dialogLines. It only ever decreases here, down to a floor of
     * -((dialogLines.length - 2) * 22), where 22 is the row step used in both scroll tests.
     */
    private int scrollOffset = 0;
    private int[] columnXs;
    private int[] hitOrder;
    /**
     * Frame countdown for menus 21 and 22. It drops by one each frame, and once it reaches 0 or
     * below it is pinned at 0 and the menu acts.
     */
    private int actionCount;
    /**
     * Set true or false by the key chosen in intro step 1 and in mode 9, and flipped by fire in
     * mode 12 and menu 29.
     */
    public boolean soundOn;
    /**
     * Used as the selected row of menu 16. It stays in 0 to GameStrings.menuLabels.length - 1 by
     * wrapping at both ends.
     */
    private int frameCount;
    /**
     * Rows auto-scrolled by menus 15 and 18. The scroll arithmetic spaces them 22 pixels apart.
     */
    private String[] dialogLines;
    /**
     * Level number checked by menu 22. Value 2 is bumped to 3 before mode 7 starts, and value 4
     * returns to mode 1.
     */
    private int levelIndex;
    /**
     * Reset to 0 on every pass through mode 1.
     */
    private int frameCounter2;
    /**
     * Reset to 0 when the confirm step of menu 16 sends play back to mode 1.
     */
    private int cursorRow;
    /**
     * Index of the first of the two descLines rows shown in menu 10. Each select or fire press
     * moves it on by 2.
     */
    private int cursorCol;
    private String[] descLines;
    private int pendingAction;
    public static Font font;
    /**
     * Top-level screen selector. run() switches on it twice per frame, once for the footer images
     * and once for the logic.
     */
    private int mode;
    /**
     * Sub-screen of mode 8, read only while mode is 8. The starting value -1 matches no case in
     * either switch.
     */
    private static int currentMenu = -1;
    /**
     * Frame count shared across the program. It grows once per executed frame and wraps from 601
     * back to 0, so the timed checks in menus 14, 17, 27 and 31 only ever see values from 0 to
     * 600.
     */
    public static int frameCounter = 0;
    /**
     * Minimum milliseconds between frames. A value of 50 caps the loop at 20 frames per second,
     * and passes that come sooner only yield the thread.
     */
    private static int frameLimitMs = 50;
    /**
     * Held-key flags are static and shared. Handlers test them and call clearKeyStates() before
     * acting, so a later check in the same frame, or the next frame, does not see that press
     * again. Fire and back are public, so they can also be read outside this class.
     */
    public static boolean fireHeld = false;
    public static boolean backHeld = false;
    /**
     * Select is accepted wherever fire is in menus 10, 16 and 26.
     */
    private static boolean selectHeld = false;
    /**
     * The four direction flags are also set by run() itself in menu 11, when a script walks the
     * cursor toward cursorX and cursorY.
     */
    private static boolean upHeld = false;
    private static boolean downHeld = false;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    /**
     * In menu 11, a press of any aux key only calls clearKeyStates() and triggers nothing else
     * here.
     */
    private static boolean auxKey1Held = false;
    private static boolean auxKey2Held = false;
    /**
     * Confirm has several uses. It skips the intro story in mode 6 and closes menu 28. It leaves
     * menu 31 once busy is set. In menu 11 it jumps the view to the next blockedCols and
     * blockedRows position.
     */
    private static boolean confirmHeld = false;
    private static boolean auxKey3Held = false;
    private static boolean auxKey4Held = false;
    private static boolean auxKey5Held = false;
    private static boolean auxKey6Held = false;
    /**
     * Its pixel offsets, divided by tileWidth, give the tile that the scripted cursor walk
     * compares against cursorX and cursorY.
     */
    private Unit cursor;
    /**
     * Every slot is nulled each time mode 1 runs. units[0] supplies the tile the view resets to
     * when bannerType moves from 0 to 1.
     */
    private Unit[] units;
    private Item[] items;
    /**
     * State of menu 16: 0 is the main list, and 1 is a confirm step where fire leaves to mode 1
     * and back returns to 0.
     */
    private int subMenuState;
    /**
     * Counted up each time a bannerType 5 banner finishes in menu 27. Reaching 4 or 7 starts the
     * script at step 20 or 40.
     */
    private int chapterNumber;
    /**
     * animPhase, listCursor, comboCount and listSize drive the list of menu 26. listCursor is the
     * selected row from 0 to listSize - 1, and comboCount is the first row of a six-row window.
     */
    private int animPhase;
    private int listCursor;
    private int comboCount;
    private int listSize;
    /**
     * Pixel size used to turn units[0] offsets into tiles in menu 27. With 24, an offsetX of 72
     * maps to tile 3.
     */
    static int tileSize = 24;
    /**
     * Set in menu 31 once frameCounter passes 10; only after that does confirm leave the menu.
     */
    private boolean busy;
    /**
     * Loaded in mode 1 only while null, so it is kept across visits. background2 and
     * characterFrames, by contrast, are loaded again each time.
     */
    private Image background;
    /**
     * In mode 0, originX serves as the intro step and originY as the frame count within that step.
     * Its owner receives the sound choice and the final setMode(1).
     */
    private ImageSet effectPlayer;
    /**
     * Three images loaded fresh on every pass through mode 1.
     */
    private Image[] characterFrames;
    private Image background2;
    /**
     * footerLeft and buttonImage are chosen again every frame from upImage, downImage, aloneImage
     * or null by the first switch in run().
     */
    private Image footerLeft;
    private Image buttonImage;
    private Image upImage;
    private Image downImage;
    private Image aloneImage;
    /**
     * One wrapped line array per intro-story paragraph, built in mode 5 and played in mode 6.
     */
    private String[][] dialogTable;
    /**
     * Paragraph of dialogTable being played in mode 6. Moving past 5 ends the story.
     */
    private int messageIndex;
    /**
     * Used in mode 6 as a paragraph timer that gains 3 per frame and returns to 0 when a paragraph
     * ends.
     */
    private int gemCount;
    /**
     * Height stepped by menu 14 as frameCounter goes from 0 to 3. barFull is set at the last step.
     */
    private int barHeight;
    private boolean barFull;
    /**
     * Grows by 15 per frame in menu 27 and is clamped to 48, so it runs 0, 15, 30, 45, then 48.
     */
    private int bannerHeight;
    /**
     * Stage of the cycle stepped by menu 27: 0 goes to 1, 2 to 3, 3 to 4, and 5 back to 0 with a
     * chapter advance; menu 16 sets 2. Values below 3 select music track 2 and higher values track
     * 3. At 4, menu 11 hands control to updateTurnPhases.
     */
    private int bannerType;
    /**
     * One-shot request, set together with each bannerType change. Menu 11 consumes it for every
     * bannerType except 4, clears it and opens menu 27.
     */
    private boolean isInventoryOpen;
    /**
     * While true, each frame only sets music track 0 and skips all mode logic. The footer images
     * are still chosen and repaint() still runs.
     */
    private static boolean isHidden = false;
    /**
     * blinkA and blinkB count frames while any direction is held in menu 11 and wrap from 1000 to
     * 0. The scripted walk pins them at 100 and zeroes them on arrival.
     */
    private int blinkA;
    private int blinkB;
    /**
     * Must be 0 for confirm in menu 11 to move the view.
     */
    private int busy2;
    /**
     * The four Cell arrays are set to null each time mode 1 runs, dropping the references to the
     * last grid.
     */
    private Cell[][] cellGrid;
    private Cell[][] cellBuffer;
    private Cell[] cellRow;
    private Cell[] cellColumn;
    /**
     * Number of valid entries in blockedCols and blockedRows. actionTimer walks from 0 to
     * animCounter - 1 and wraps, one step per confirm press in menu 11.
     */
    private int animCounter;
    private int actionTimer;
    /**
     * blockedCols and blockedRows are parallel: entry i is the column and row that resetView
     * receives on the i-th confirm press.
     */
    private int[] blockedCols;
    private int[] blockedRows;
    /**
     * Rows per page in modes 3 and 4; it is a divisor, so it must not be 0. With 10 rows and a
     * value of 4, (10 - 1) / 4 = 2, so pages 0, 1 and 2 cycle.
     */
    private int frameDelay;
    /**
     * canPageItems and hasMoreInfo gate paging by fire in modes 3 and 4. Back works without them.
     */
    private boolean canPageItems;
    private boolean hasMoreInfo;
    /**
     * infoPage and helpPage are the current page indexes of modes 4 and 3.
     */
    private int infoPage;
    private int helpPage;
    /**
     * In mode 2, a value of 0 puts upImage in footerLeft; any other value leaves both images null.
     */
    private int confirmState;
    /**
     * cursorVisible starts a scripted cursor walk in menu 11 toward tile (cursorX, cursorY), and
     * arrival clears all three.
     */
    private boolean cursorVisible;
    private int cursorX;
    private int cursorY;
    private boolean blocked2;
    /**
     * Pixels per tile for the scripted walk. It divides cursor.offsetX and offsetY, so it must not
     * be 0.
     */
    private int tileWidth;

    // Frame loop: picks the soft-key images, runs the input and logic of the current mode, then repaints.
    public final void run() {
        // Time of the last executed frame. Starting at 0 makes the first pass run at once.
        long lastTick = 0L;
        while (true) {
            // Gives other threads a turn on every pass, including the many passes that do no frame
            // work.
            Thread.yield();
            // Any exception thrown during a frame is caught and dropped, so the loop carries on.
            // lastTick is already updated by then, while repaint() and the frameCounter step are
            // skipped for that frame.
            try {
                // Work runs only after frameLimitMs has passed since lastTick. lastTick is taken
                // before the work starts, so time spent inside a frame counts toward the next
                // wait.
                if (System.currentTimeMillis() - lastTick >= frameLimitMs) {
                    lastTick = System.currentTimeMillis();
                    // canvas and self both alias this; the footer switch uses self and the logic
                    // switch uses canvas.
                    GameCanvas canvas = this;
                    GameCanvas self = this;
                    // Footer images by mode: mode 2 depends on confirmState and mode 8 on
                    // currentMenu. Any mode not listed gets no images.
                    switch (mode) {
                        case 2: // '\002'
                            if (self.confirmState == 0) {
                                self.footerLeft = self.upImage;
                                self.buttonImage = null;
                                break;
                            }
                            self.footerLeft = null;
                            self.buttonImage = null;
                            break;

                        // Modes 3 and 4 show only downImage; mode 12 further down shows both
                        // images.
                        case 3: // '\003'
                            self.footerLeft = null;
                            self.buttonImage = self.downImage;
                            break;

                        case 4: // '\004'
                            self.footerLeft = null;
                            self.buttonImage = self.downImage;
                            break;

                        case 8: // '\b'
                            // Menus 14, 16, 19, 23, 24, 25 and 29 show both images. Menu 11 shows
                            // only aloneImage on the left; 12, 18 and 30 show only downImage; 21,
                            // 26, 27, 28 and 31 show none. Other menus keep the previous frame's
                            // images, because this switch has no default.
                            switch (currentMenu) {
                                case 11: // '\013'
                                    self.footerLeft = self.aloneImage;
                                    self.buttonImage = null;
                                    break;

                                case 12: // '\f'
                                    self.footerLeft = null;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 14: // '\016'
                                    self.footerLeft = self.upImage;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 16: // '\020'
                                    self.footerLeft = self.upImage;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 18: // '\022'
                                    self.footerLeft = null;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 19: // '\023'
                                    self.footerLeft = self.upImage;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 21: // '\025'
                                    self.footerLeft = null;
                                    self.buttonImage = null;
                                    break;

                                case 23: // '\027'
                                    self.footerLeft = self.upImage;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 24: // '\030'
                                    self.footerLeft = self.upImage;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 25: // '\031'
                                    self.footerLeft = self.upImage;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 26: // '\032'
                                    self.footerLeft = null;
                                    self.buttonImage = null;
                                    break;

                                case 27: // '\033'
                                    self.footerLeft = null;
                                    self.buttonImage = null;
                                    break;

                                case 28: // '\034'
                                    self.footerLeft = null;
                                    self.buttonImage = null;
                                    break;

                                case 29: // '\035'
                                    self.footerLeft = self.upImage;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 30: // '\036'
                                    self.footerLeft = null;
                                    self.buttonImage = self.downImage;
                                    break;

                                case 31: // '\037'
                                    self.footerLeft = null;
                                    self.buttonImage = null;
                                    break;
                            }
                            break;

                        case 12: // '\f'
                            self.footerLeft = self.upImage;
                            self.buttonImage = self.downImage;
                            break;

                        default:
                            self.footerLeft = null;
                            self.buttonImage = null;
                            break;
                    }
                    // A hidden canvas does no game logic this frame; only the music choice is
                    // made.
                    if (isHidden) {
                        canvas.setMusicTrack(0);
                    } else {
                        switch (canvas.mode) {
                            case 0: // '\0'
                                {
                                    GameCanvas game = canvas;
                                    canvas.setMusicTrack(5);
                                    ImageSet effect = game.effectPlayer;
                                    ImageSet timer = effect;
                                    // Intro timing: originY counts frames, and a step ends once
                                    // the count passes its limit (10, 15, 20, 5, 5 and 20 for
                                    // steps 0 and 2 to 6). Step 0 therefore lasts 11 frames, about
                                    // 550 ms at 50 ms per frame.
                                    effect.originY++;
                                    switch (timer.originX) {
                                        case 0: // '\0'
                                            if (timer.originY > 10) {
                                                timer.originX++;
                                                timer.originY = 0;
                                            }
                                            break;

                                        case 1: // '\001'
                                            // Step 1 waits for a key instead of time: fire turns
                                            // sound on, back turns it off, and either one starts
                                            // the next step with the count reset.
                                            if (fireHeld) {
                                                clearKeyStates();
                                                timer.owner.soundOn = true;
                                                timer.originX++;
                                                timer.originY = 0;
                                            }
                                            if (backHeld) {
                                                clearKeyStates();
                                                timer.owner.soundOn = false;
                                                timer.originX++;
                                                timer.originY = 0;
                                            }
                                            break;

                                        case 2: // '\002'
                                            if (timer.originY > 15) {
                                                timer.originX++;
                                                timer.originY = 0;
                                            }
                                            break;

                                        case 3: // '\003'
                                            if (timer.originY > 20) {
                                                timer.originX++;
                                                timer.originY = 0;
                                            }
                                            break;

                                        case 4: // '\004'
                                            if (timer.originY > 5) {
                                                timer.originX++;
                                                timer.originY = 0;
                                            }
                                            break;

                                        case 5: // '\005'
                                            if (timer.originY > 5) {
                                                timer.originX++;
                                                timer.originY = 0;
                                            }
                                            break;

                                        case 6: // '\006'
                                            if (timer.originY > 20) {
                                                timer.originX++;
                                                timer.originY = 0;
                                                // The last step hands over to mode 1.
                                                timer.owner.setMode(1);
                                            }
                                            break;
                                    }
                                }
                                break;

                            case 1: // '\001'
                                {
                                    GameCanvas game = canvas;
                                    // Loading pass. Within a single frame it drops the level data,
                                    // loads the menu images, calls probeRecordStore(), then moves
                                    // to mode 2. refreshAndCount() is called between the steps.
                                    canvas.refreshAndCount();
                                    game.cellGrid = null;
                                    game.cellBuffer = null;
                                    game.cellRow = null;
                                    game.cellColumn = null;
                                    game.refreshAndCount();
                                    // Slots are nulled but the arrays are kept, so units and items
                                    // must already exist before mode 1 runs.
                                    for (int idx = 0; idx < game.units.length; idx++) {
                                        game.units[idx] = null;
                                    }

                                    for (int idx = 0; idx < game.items.length; idx++) {
                                        game.items[idx] = null;
                                    }

                                    game.refreshAndCount();
                                    game.frameCounter2 = 0;
                                    game.background2 = Utils.loadImage("/menu/m0.png");
                                    game.characterFrames = new Image[3];
                                    // The array is new, so every slot is null and /ui/k0.png to
                                    // /ui/k2.png all load on each pass.
                                    for (int idx = 0; idx < game.characterFrames.length; idx++) {
                                        if (game.characterFrames[idx] == null) {
                                            game.characterFrames[idx] = Utils.loadImage((new StringBuffer("/ui/k"))
                                                    .append(idx).append(".png").toString());
                                        }
                                    }

                                    game.refreshAndCount();
                                    if (game.background == null) {
                                        game.background = Utils.loadImage("/j/j11.png");
                                    }
                                    game.refreshAndCount();
                                    game.probeRecordStore();
                                    game.refreshAndCount();
                                    // Everything loads inside this one frame, so the repaint that
                                    // follows already runs with mode 2.
                                    game.setMode(2);
                                }
                                break;

                            case 2: // '\002'
                                canvas.handleInput2();
                                break;

                            case 3: // '\003'
                                {
                                    GameCanvas game = canvas;
                                    // Fire turns the page only when paging is enabled. The press
                                    // is cleared first, so holding fire does not flip several
                                    // pages.
                                    if (canvas.canPageItems && fireHeld) {
                                        clearKeyStates();
                                        game.helpPage++;
                                        // Wraps to page 0 after the last page. With 7 rows and
                                        // frameDelay 3, the last page is (7 - 1) / 3 = 2.
                                        if (game.helpPage > (game.helpLines.length - 1) / game.frameDelay) {
                                            game.helpPage = 0;
                                        }
                                    }
                                    // Back leaves to mode 1 whether or not paging is enabled.
                                    if (backHeld) {
                                        clearKeyStates();
                                        game.setMode(1);
                                    }
                                }
                                break;

                            case 4: // '\004'
                                {
                                    GameCanvas game = canvas;
                                    // Same paging as mode 3, over dialogText with infoPage.
                                    if (canvas.hasMoreInfo && fireHeld) {
                                        clearKeyStates();
                                        game.infoPage++;
                                        if (game.infoPage > (game.dialogText.length - 1) / game.frameDelay) {
                                            game.infoPage = 0;
                                        }
                                    }
                                    if (backHeld) {
                                        clearKeyStates();
                                        game.setMode(1);
                                    }
                                }
                                break;

                            case 5: // '\005'
                                {
                                    GameCanvas game = canvas;
                                    // The table is sized by introStory.length, but only paragraphs
                                    // 0 to 5 are wrapped, each to width 208. This matches mode 6,
                                    // which ends after paragraph 5.
                                    canvas.dialogTable = new String[GameStrings.introStory.length][];
                                    game.refreshAndCount();
                                    game.dialogTable[0] = Utils.wrapText(GameStrings.introStory[0], 208);
                                    game.refreshAndCount();
                                    game.dialogTable[1] = Utils.wrapText(GameStrings.introStory[1], 208);
                                    game.refreshAndCount();
                                    game.dialogTable[2] = Utils.wrapText(GameStrings.introStory[2], 208);
                                    game.refreshAndCount();
                                    game.dialogTable[3] = Utils.wrapText(GameStrings.introStory[3], 208);
                                    game.refreshAndCount();
                                    game.dialogTable[4] = Utils.wrapText(GameStrings.introStory[4], 208);
                                    game.refreshAndCount();
                                    game.dialogTable[5] = Utils.wrapText(GameStrings.introStory[5], 208);
                                    game.refreshAndCount();
                                    // Playback starts at the first paragraph with its timer at 0;
                                    // the switch to mode 6 follows in the same frame.
                                    game.messageIndex = 0;
                                    game.gemCount = 0;
                                    game.refreshAndCount();
                                    game.refreshAndCount();
                                    game.refreshAndCount();
                                    game.setMode(6);
                                }
                                break;

                            case 6: // '\006'
                                {
                                    GameCanvas game = canvas;
                                    canvas.setMusicTrack(1);
                                    // Display time grows with wrapped length: a paragraph ends
                                    // once gemCount exceeds rows * 20 + 320. A 4-row paragraph
                                    // needs more than 400, which is reached at 402 after 134
                                    // frames, about 6.7 s.
                                    game.gemCount += 3;
                                    if (game.gemCount > game.dialogTable[game.messageIndex].length * 20 + 320) {
                                        game.gemCount = 0;
                                        game.messageIndex++;
                                    }
                                    // After the sixth paragraph, or on confirm at any point, play
                                    // returns to mode 1.
                                    if (game.messageIndex > 5) {
                                        game.setMode(1);
                                    }
                                    if (confirmHeld) {
                                        clearKeyStates();
                                        game.setMode(1);
                                    }
                                }
                                break;

                            case 7: // '\007'
                                canvas.startLevel();
                                break;

                            case 8: // '\b'
                                {
                                    GameCanvas game = canvas;
                                    // Mode 8 runs the in-level sub-screens. Whichever one ran,
                                    // saveToGameState() follows in the same frame.
                                    switch (currentMenu) {
                                        case 10: // '\n'
                                            // descLines is shown two rows at a time. With 6 rows,
                                            // presses at cursorCol 0 and 2 move it to 2 and 4. At
                                            // 4 the test 4 + 1 >= 5 holds, so the next press
                                            // resets cursorCol, opens menu 11, locks input, clears
                                            // temporary images and advances scriptStep.
                                            if (!inputLocked)
                                            {
                                                GameCanvas sub = game;
                                                if (game.cursorCol + 1 >= sub.descLines.length - 1)
                                                {
                                                    if (selectHeld || fireHeld) {
                                                        clearKeyStates();
                                                        sub.cursorCol = 0;
                                                        sub.setPhase(11);
                                                        inputLocked = true;
                                                        sub.clearTempImages();
                                                        GameConfig.scriptStep++;
                                                    }
                                                }
                                                else
                                                {
                                                    if (selectHeld || fireHeld) {
                                                        clearKeyStates();
                                                        sub.cursorCol += 2;
                                                    }
                                                }
                                            }
                                            break;

                                        case 11: // '\013'
                                            {
                                                GameCanvas sub = game;
                                                // This branch runs when no script is running and the
                                                // player acts; the else branch lets the script drive
                                                // by faking key presses.
                                                if (!GameConfig.scriptRunning)
                                                {
                                                    // Track 2 plays for bannerType 0 to 2 and track 3
                                                    // from 3 upward.
                                                    if (sub.bannerType < 3) {
                                                        sub.setMusicTrack(2);
                                                    }
                                                    else {
                                                        sub.setMusicTrack(3);
                                                    }
                                                    // Every bannerType except 4 turns a pending
                                                    // isInventoryOpen request into menu 27. The request
                                                    // is cleared first, so the banner opens once.
                                                    if (sub.bannerType == 0 || sub.bannerType == 1 || sub.bannerType == 2 || sub.bannerType == 3 || sub.bannerType == 5)
                                                    {
                                                        if (sub.isInventoryOpen) {
                                                            sub.isInventoryOpen = false;
                                                            sub.setPhase(27);
                                                        }
                                                    }
                                                    // Blink counters advance only while a direction is
                                                    // held, and wrap after 999.
                                                    if (upHeld || downHeld || leftHeld || rightHeld)
                                                    {
                                                        sub.blinkA++;
                                                        sub.blinkB++;
                                                        if (sub.blinkA > 999) {
                                                            sub.blinkA = 0;
                                                        }
                                                        if (sub.blinkB > 999) {
                                                            sub.blinkB = 0;
                                                        }
                                                    }
                                                    if (sub.blocked2)
                                                    {
                                                        GameCanvas target = sub;
                                                        String cmd = ((String)null).substring(0, 2);
                                                        int arg = Integer.parseInt(((String)null).substring(2));
                                                        if (cmd.equals("go"))
                                                        {
                                                            target.resetView(arg / 100, arg % 100);
                                                            target.blocked2 = false;
                                                        }
                                                        if (cmd.equals("to"))
                                                        {
                                                            int chapter = arg / 10000;
                                                            int stage = arg % 10000 / 100;
                                                            int step = arg % 100;
                                                            int stageCopy = stage;
                                                            int chapterCopy = chapter;
                                                            GameCanvas holder = target;
                                                            target.levelIndex = chapterCopy;
                                                            holder.setMode(7);
                                                            target.blocked2 = false;
                                                        }
                                                        if (cmd.equals("sg"))
                                                        {
                                                            target.loadLevel(arg / 1000000, arg % 1000000 / 10000);
                                                            target.blocked2 = false;
                                                        }
                                                        if (cmd.equals("cs"))
                                                        {
                                                            target.setPhase(arg);
                                                            target.blocked2 = false;
                                                        }
                                                    }
                                                    if (auxKey1Held) {
                                                        clearKeyStates();
                                                    }
                                                    if (auxKey2Held) {
                                                        clearKeyStates();
                                                    }
                                                    // Confirm cycles the view through the stored
                                                    // positions, but only when busy2 is 0 and at least
                                                    // one position exists.
                                                    if (confirmHeld)
                                                    {
                                                        clearKeyStates();
                                                        GameCanvas target = sub;
                                                        if (sub.busy2 == 0 && target.animCounter > 0)
                                                        {
                                                            target.resetView(target.blockedCols[target.actionTimer], target.blockedRows[target.actionTimer]);
                                                            target.actionTimer++;
                                                            // With animCounter 3, successive presses visit
                                                            // entries 0, 1, 2, then 0 again.
                                                            if (target.actionTimer > target.animCounter - 1) {
                                                                target.actionTimer = 0;
                                                            }
                                                        }
                                                    }
                                                    if (auxKey3Held) {
                                                        clearKeyStates();
                                                    }
                                                    if (auxKey5Held) {
                                                        clearKeyStates();
                                                    }
                                                    if (auxKey4Held) {
                                                        clearKeyStates();
                                                    }
                                                    if (auxKey6Held) {
                                                        clearKeyStates();
                                                    }
                                                    // While bannerType is 4, updateTurnPhases() runs
                                                    // instead and fire does not open menu 16.
                                                    if (sub.bannerType == 4) {
                                                        sub.updateTurnPhases();
                                                    }
                                                    else if (fireHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.setPhase(16);
                                                    }
                                                }
                                                else
                                                {
                                                    // Script branch: track 1 plays and runScript() runs
                                                    // on every frame of it.
                                                    sub.setMusicTrack(1);
                                                    if (sub.cursorVisible)
                                                    {
                                                        int curX = sub.cursorX;
                                                        int curY = sub.cursorY;
                                                        int tileX = curX;
                                                        GameCanvas target = sub;
                                                        sub.blinkA = 100;
                                                        target.blinkB = 100;
                                                        // The walk fakes one key at a time, columns first,
                                                        // then rows once the column matches. With tileWidth
                                                        // 24 and cursor.offsetX 48 the cursor is in column
                                                        // 2, so a target cursorX of 4 sets rightHeld.
                                                        if (tileX > target.cursor.offsetX / target.tileWidth)
                                                        {
                                                            rightHeld = true;
                                                        }
                                                        else if (tileX < target.cursor.offsetX / target.tileWidth)
                                                        {
                                                            leftHeld = true;
                                                        }
                                                        else
                                                        {
                                                            rightHeld = false;
                                                            leftHeld = false;
                                                            // The horizontal flags are cleared before the row is
                                                            // compared.
                                                            if (curY > target.cursor.offsetY / target.tileWidth)
                                                            {
                                                                downHeld = true;
                                                            }
                                                            else if (curY < target.cursor.offsetY / target.tileWidth)
                                                            {
                                                                upHeld = true;
                                                            }
                                                            else
                                                            {
                                                                // On arrival every key is cleared, the target and
                                                                // blink counters reset, and GameConfig.scriptStep is
                                                                // advanced.
                                                                clearKeyStates();
                                                                target.cursorVisible = false;
                                                                target.cursorX = 0;
                                                                target.cursorY = 0;
                                                                target.blinkA = 0;
                                                                target.blinkB = 0;
                                                                GameConfig.scriptStep++;
                                                            }
                                                        }
                                                    }
                                                    sub.runScript();
                                                }
                                                // Both branches end with refreshUnitState() and
                                                // update(), whether the player or the script is
                                                // acting.
                                                sub.refreshUnitState();
                                                sub.update();
                                            }
                                            break;

                                        case 14: // '\016'
                                            {
                                                GameCanvas sub = game;
                                                // Bar height follows frameCounter: 32, 48, 64, then
                                                // 120 with barFull set at frame 3. Later frames
                                                // leave it unchanged.
                                                if (frameCounter == 0) {
                                                    sub.barHeight = 32;
                                                }
                                                if (frameCounter == 1) {
                                                    sub.barHeight = 48;
                                                }
                                                if (frameCounter == 2) {
                                                    sub.barHeight = 64;
                                                }
                                                if (frameCounter == 3) {
                                                    sub.barHeight = 120;
                                                    sub.barFull = true;
                                                }
                                                if (backHeld) {
                                                    game.setPhase(11);
                                                }
                                            }
                                            break;

                                        case 15: // '\017'
                                            // Scrolls one pixel per frame, only when the text is
                                            // taller than the view. With 8 rows and viewHeight
                                            // 128, 7 * 22 = 154 > 108, so it scrolls down to the
                                            // floor of -(6 * 22) = -132 and stays there.
                                            if ((game.dialogLines.length - 1) * 22 > game.viewHeight - 20)
                                            {
                                                game.scrollOffset--;
                                                if (game.scrollOffset < -((game.dialogLines.length - 2) * 22)) {
                                                    game.scrollOffset = -((game.dialogLines.length - 2) * 22);
                                                }
                                            }
                                            if (backHeld)
                                            {
                                                clearKeyStates();
                                                // Back returns to menu 16.
                                                game.setPhase(16);
                                            }
                                            break;

                                        case 16: // '\020'
                                            {
                                                GameCanvas sub = game;
                                                if (game.subMenuState == 0)
                                                {
                                                    if (upHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.frameCount--;
                                                        if (sub.frameCount < 0) {
                                                            // Up wraps from the first row to the last menu
                                                            // label.
                                                            sub.frameCount = GameStrings.menuLabels.length - 1;
                                                        }
                                                    }
                                                    if (downHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.frameCount++;
                                                        if (sub.frameCount > GameStrings.menuLabels.length - 1) {
                                                            sub.frameCount = 0;
                                                        }
                                                    }
                                                    if (backHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.setPhase(11);
                                                    }
                                                    if (fireHeld || selectHeld)
                                                    {
                                                        clearKeyStates();
                                                        // Rows 0, 1 and 2 open menus 28, 29 and 30, and row
                                                        // 3 asks for confirmation. Row 4 resets the party,
                                                        // sets bannerType 2 and queues the banner before
                                                        // returning to menu 11. Any other row does nothing.
                                                        switch (sub.frameCount)
                                                        {
                                                            default:
                                                                break;

                                                            case 0: // '\0'
                                                                sub.setPhase(28);
                                                                break;

                                                            case 1: // '\001'
                                                                sub.setPhase(29);
                                                                break;

                                                            case 2: // '\002'
                                                                sub.setPhase(30);
                                                                break;

                                                            case 3: // '\003'
                                                                sub.subMenuState = 1;
                                                                break;

                                                            case 4: // '\004'
                                                                sub.resetPartyStates();
                                                                sub.bannerType = 2;
                                                                sub.isInventoryOpen = true;
                                                                sub.setPhase(11);
                                                                break;
                                                        }
                                                    }
                                                }
                                                // This is checked after state 0 in the same frame.
                                                // The press that set state 1 was already cleared, so
                                                // it cannot also confirm.
                                                if (sub.subMenuState == 1)
                                                {
                                                    if (fireHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.cursorRow = 0;
                                                        sub.setMode(1);
                                                    }
                                                    if (backHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.subMenuState = 0;
                                                    }
                                                }
                                            }
                                            break;

                                        case 17: // '\021'
                                            // After frameCounter passes 30, input is unlocked and
                                            // play returns to menu 11.
                                            if (frameCounter > 30)
                                            {
                                                inputLocked = false;
                                                game.setPhase(11);
                                            }
                                            break;

                                        case 18: // '\022'
                                            // Same scroll test and floor as menu 15, but 10 pixels
                                            // per frame.
                                            if ((game.dialogLines.length - 1) * 22 > game.viewHeight - 20)
                                            {
                                                game.scrollOffset -= 10;
                                                if (game.scrollOffset < -((game.dialogLines.length - 2) * 22)) {
                                                    game.scrollOffset = -((game.dialogLines.length - 2) * 22);
                                                }
                                            }
                                            if (backHeld) {
                                                clearKeyStates();
                                            }
                                            break;

                                        case 21: // '\025'
                                            // When the countdown ends, input is unlocked and play
                                            // returns to mode 1.
                                            game.actionCount--;
                                            if (game.actionCount <= 0)
                                            {
                                                game.actionCount = 0;
                                                inputLocked = false;
                                                game.setMode(1);
                                            }
                                            break;

                                        case 22: // '\026'
                                            // When the countdown ends, levelIndex 2 becomes 3
                                            // before mode 7, so the check for 4 below cannot also
                                            // fire in that frame. Any other value stays here, with
                                            // actionCount pinned at 0 on each later frame.
                                            game.actionCount--;
                                            if (game.actionCount <= 0)
                                            {
                                                game.actionCount = 0;
                                                inputLocked = false;
                                                if (game.levelIndex == 2)
                                                {
                                                    game.levelIndex++;
                                                    game.setMode(7);
                                                }
                                                if (game.levelIndex == 4) {
                                                    game.setMode(1);
                                                }
                                            }
                                            break;

                                        case 25: // '\031'
                                            game.handleInput();
                                            break;

                                        case 26: // '\032'
                                            {
                                                GameCanvas sub = game;
                                                // Back returns to menu 25 from any phase of this
                                                // list.
                                                if (backHeld)
                                                {
                                                    clearKeyStates();
                                                    sub.setPhase(25);
                                                }
                                                if (sub.animPhase == 1)
                                                {
                                                    if (downHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.listCursor++;
                                                        // Down moves the cursor and, past row 5, scrolls the
                                                        // window while its start is below listSize - 6. With
                                                        // listSize 10, rows 6 to 9 push comboCount to 1
                                                        // through 4; one more press wraps both back to 0.
                                                        if (sub.listCursor > 5 && sub.comboCount < sub.listSize - 1 - 5) {
                                                            sub.comboCount++;
                                                        }
                                                        if (sub.listCursor > sub.listSize - 1)
                                                        {
                                                            sub.listCursor = 0;
                                                            sub.comboCount = 0;
                                                        }
                                                    }
                                                    if (upHeld)
                                                    {
                                                        clearKeyStates();
                                                        // Up tests the window before moving: its start drops
                                                        // only while the cursor is below listSize - 5.
                                                        // Wrapping up from row 0 lands on the last row, with
                                                        // the window starting at listSize - 6.
                                                        if (sub.listCursor < sub.listSize - 5 && sub.comboCount > 0) {
                                                            sub.comboCount--;
                                                        }
                                                        sub.listCursor--;
                                                        if (sub.listCursor < 0)
                                                        {
                                                            sub.listCursor = sub.listSize - 1;
                                                            sub.comboCount = sub.listSize - 1 - 5;
                                                        }
                                                    }
                                                }
                                                if (sub.animPhase == 2)
                                                {
                                                    if (downHeld) {
                                                        clearKeyStates();
                                                    }
                                                    if (upHeld) {
                                                        clearKeyStates();
                                                    }
                                                    // In phase 2, up and down are consumed with no
                                                    // effect, and select or fire moves animPhase to 4.
                                                    if (selectHeld || fireHeld)
                                                    {
                                                        clearKeyStates();
                                                        sub.animPhase = 4;
                                                    }
                                                }
                                            }
                                            break;

                                        case 27: // '\033'
                                            {
                                                GameCanvas sub = game;
                                                // Both clearSearch calls run on every frame while
                                                // the banner shows.
                                                game.clearSearch(true);
                                                sub.clearSearch(false);
                                                // The banner height grows to 48 over four frames.
                                                if (sub.bannerHeight < 48) {
                                                    sub.bannerHeight += 15;
                                                }
                                                if (sub.bannerHeight > 48) {
                                                    sub.bannerHeight = 48;
                                                }
                                                // Waits until frameCounter passes 30 before acting
                                                // on bannerType.
                                                if (frameCounter > 30)
                                                {
                                                    // A finished bannerType 5 banner advances
                                                    // chapterNumber and returns to bannerType 0 with
                                                    // enemyPhase off. Chapters 4 and 7 also start the
                                                    // script at step 20 or 40 and lock input.
                                                    if (sub.bannerType == 5)
                                                    {
                                                        sub.chapterNumber++;
                                                        if (sub.chapterNumber == 4)
                                                        {
                                                            sub.bannerType = 0;
                                                            sub.isInventoryOpen = true;
                                                            GameConfig.enemyPhase = false;
                                                            sub.resetPartyStates();
                                                            GameConfig.scriptRunning = true;
                                                            GameConfig.scriptStep = 20;
                                                            inputLocked = true;
                                                            sub.setPhase(11);
                                                        }
                                                        else
                                                        if (sub.chapterNumber == 7)
                                                        {
                                                            sub.bannerType = 0;
                                                            sub.isInventoryOpen = true;
                                                            GameConfig.enemyPhase = false;
                                                            sub.resetPartyStates();
                                                            GameConfig.scriptRunning = true;
                                                            GameConfig.scriptStep = 40;
                                                            inputLocked = true;
                                                            sub.setPhase(11);
                                                        }
                                                        else
                                                        {
                                                            sub.bannerType = 0;
                                                            sub.isInventoryOpen = true;
                                                            GameConfig.enemyPhase = false;
                                                            sub.resetPartyStates();
                                                            sub.setPhase(11);
                                                        }
                                                        // Leaves the menu switch at once, so the checks
                                                        // below cannot act on the new bannerType 0 in this
                                                        // frame. saveToGameState() still runs.
                                                        break;
                                                    }
                                                    // The checks run in the order 3, 0, 1, 2, each on
                                                    // the value left by the one before. So 3 becomes 4
                                                    // once. 0 becomes 1 and is then matched again by the
                                                    // check for 1. 2 becomes 3 only after the check for
                                                    // 3 has passed, so it does not also become 4.
                                                    if (sub.bannerType == 3) {
                                                        sub.resetCounters();
                                                        sub.bannerType = 4;
                                                        sub.setPhase(11);
                                                    }
                                                    if (sub.bannerType == 0)
                                                    {
                                                        sub.bannerType = 1;
                                                        sub.isInventoryOpen = true;
                                                        // The view resets to the tile of units[0]; with
                                                        // tileSize 24, offsets 72 and 48 give tile (3, 2).
                                                        sub.resetView(sub.units[0].offsetX / tileSize, sub.units[0].offsetY / tileSize);
                                                        sub.setPhase(11);
                                                    }
                                                    if (sub.bannerType == 1) {
                                                        sub.setPhase(11);
                                                    }
                                                    if (sub.bannerType == 2)
                                                    {
                                                        sub.bannerType = 3;
                                                        sub.isInventoryOpen = true;
                                                        // Only the step from 2 to 3 turns enemyPhase on; the
                                                        // bannerType 5 path turns it off.
                                                        GameConfig.enemyPhase = true;
                                                        sub.resetPartyStates();
                                                        sub.setPhase(11);
                                                    }
                                                }
                                            }
                                            break;

                                        case 28: // '\034'
                                            {
                                                GameCanvas sub = game;
                                                if (confirmHeld)
                                                {
                                                    clearKeyStates();
                                                    sub.setPhase(11);
                                                }
                                            }
                                            break;

                                        case 29: // '\035'
                                            {
                                                GameCanvas sub = game;
                                                // Same music rule as menu 11, so the track stays the
                                                // same while the options screen is open.
                                                if (game.bannerType < 3) {
                                                    sub.setMusicTrack(2);
                                                }
                                                else {
                                                    sub.setMusicTrack(3);
                                                }
                                                // Fire flips sound, and back returns to menu 16.
                                                if (fireHeld)
                                                {
                                                    clearKeyStates();
                                                    sub.soundOn = !sub.soundOn;
                                                }
                                                if (backHeld)
                                                {
                                                    clearKeyStates();
                                                    sub.setPhase(16);
                                                }
                                            }
                                            break;

                                        case 30: // '\036'
                                            {
                                                GameCanvas sub = game;
                                                // Back is the only input here.
                                                if (backHeld)
                                                {
                                                    clearKeyStates();
                                                    sub.setPhase(16);
                                                }
                                            }
                                            break;

                                        case 31: // '\037'
                                            {
                                                GameCanvas sub = game;
                                                // After 10 frames this screen sets busy, unlocks
                                                // input and turns enemyPhase off. From then on,
                                                // confirm returns to mode 1.
                                                if (frameCounter > 10)
                                                {
                                                    sub.busy = true;
                                                    inputLocked = false;
                                                    GameConfig.enemyPhase = false;
                                                }
                                                if (sub.busy && confirmHeld)
                                                {
                                                    clearKeyStates();
                                                    sub.setMode(1);
                                                }
                                            }
                                            break;
                                    }
                                    // Runs after every mode 8 frame, whichever menu was active.
                                    game.saveToGameState();
                                }
                                break;

                            case 9: // '\t'
                                {
                                    GameCanvas game = canvas;
                                    // Either answer leads to mode 5: fire turns sound on and back
                                    // turns it off.
                                    if (fireHeld)
                                    {
                                        clearKeyStates();
                                        game.soundOn = true;
                                        game.setMode(5);
                                    }
                                    if (backHeld)
                                    {
                                        clearKeyStates();
                                        game.soundOn = false;
                                        game.setMode(5);
                                    }
                                }
                                break;

                            case 10: // '\n'
                                canvas.loadImages();
                                break;

                            case 11: // '\013'
                                canvas.updateBattle();
                                break;

                            case 12: // '\f'
                                {
                                    GameCanvas game = canvas;
                                    // Mode 12 plays track 0, flips sound on fire and returns to
                                    // mode 1 on back.
                                    canvas.setMusicTrack(0);
                                    if (fireHeld)
                                    {
                                        clearKeyStates();
                                        game.soundOn = !game.soundOn;
                                    }
                                    if (backHeld)
                                    {
                                        clearKeyStates();
                                        game.setMode(1);
                                    }
                                }
                                break;
                        }
                    }
                    ((encode) (this)).repaint();
                    // Wraps from 601 to 0, keeping frameCounter between 0 and 600.
                    if (++frameCounter > 600) {
                        frameCounter = 0;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

}
