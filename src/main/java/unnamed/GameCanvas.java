/*
 * A full-screen game canvas that holds the whole game's state in fields: units, items, menu
 * buttons, map layers, path arrays, images, sound and per-key input flags. The constructor
 * allocates the fixed-size pools, loads a few interface images, enters mode 0 and then starts a
 * thread that runs this object's own run method. Input flags, the image cache, the background and
 * frame images, the music player and the current menu are static, so every instance shares them.
 * Any other code that reads these fields concurrently with that thread shares the same
 * unsynchronized fields.
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable is implemented so the constructor can pass this object straight to a new Thread.
 */
public final class GameCanvas 
extends Canvas
implements Runnable {

	/**
	 * Both view dimensions default to 128 until other code changes them.
	 * Size of the centred window drawn for menu 18; its top-left corner is ((240 - viewWidth)/2,
	 * (320 - viewHeight)/2), so the 128 defaults place it at (56, 96).
	 * Starting view size of 128 by 128. viewHeight feeds the scroll test of menus 15 and 18, which
	 * with this value scroll only when (rows - 1) * 22 exceeds 108.
	 */
	private int viewWidth = 128;
	private int viewHeight = 128;

	/**
	 * Static lock on menu input: menu 10 ignores select and fire while it is true. It is set when
	 * menu 10 finishes and when chapter 4 or 7 starts a script in menu 27. Menus 17, 21, 22 and 31
	 * clear it.
	 * 输入锁定标志
	 * Static, so shared by every instance: set true when a fresh GameConfig is applied and when
	 * turn stage 4 starts, and set false after loadFromGameState.
	 * Makes keyPressed ignore every press while set; resetView clears it after it has stepped the
	 * cursor across the grid.
	 */
	private static boolean inputLocked = false;

	/**
	 * Rows paged in mode 3. The last page index is (helpLines.length - 1) / linesPerPage, and paging
	 * wraps back to page 0 after it.
	 */
	private String[] helpLines = null;

	/**
	 * Rows paged in mode 4 in the same way as helpLines, with infoPage as the page index.
	 */
	private String[] infoText = null;

	/**
	 * Pixel shift added to every menu 18 line; lines moved outside the clipped window are cut off
	 * rather than wrapped.
	 * Vertical pixel offset for dialogLines. It only ever decreases here, down to a floor of
	 * -((dialogLines.length - 2) * 22), where 22 is the row step used in both scroll tests.
	 */
	private int scrollOffset = 0;
	static int SPRITE_W = 24;

	/**
	 * Both this array and hitOrder hold ten entries, and only indices 0 and 3 are nonzero at
	 * start.
	 */
	private int[] columnXs = { 10, 0, 0, 11, 0, 0, 0, 0, 0, 0 };
	private int[] hitOrder = { 10, 0, 0, 25, 0, 0, 0, 0, 0, 0 };

	/**
	 * Frame countdown for menus 21 and 22. It drops by one each frame, and once it reaches 0 or
	 * below it is pinned at 0 and the menu acts.
	 */
	private int menuCountdown = 0;

	/**
	 * Set true or false by the key chosen in intro step 1 and in mode 9, and flipped by fire in
	 * mode 12 and menu 29.
	 */
	public boolean soundOn = false;

	/**
	 * Index of the highlighted label in menu 16; it indexes GameStrings.menuLabels directly, so it
	 * must stay below that array's length.
	 * Used as the selected row of menu 16. It stays in 0 to GameStrings.menuLabels.length - 1 by
	 * wrapping at both ends.
	 */
	private int menuLabelIndex = 0;

	/**
	 * Lines for menu 18, drawn 22 px apart from the window's top margin.
	 * Rows auto-scrolled by menus 15 and 18. The scroll arithmetic spaces them 22 pixels apart.
	 */
	private String[] dialogLines = null;

	/**
	 * Level number checked by menu 22. Value 2 is bumped to 3 before mode 7 starts, and value 4
	 * returns to mode 1.
	 */
	private int levelIndex = 0;

	/**
	 * Mode 2 uses this as the index into GameStrings.menuOptions for the menu entry shown.
	 * Reset to 0 on every pass through mode 1.
	 */
	private int menuOptionIndex = 0;
	private int animIndex = 0;

	/**
	 * The loading modes read this as progress in tenths. The bar width is 240 * loadProgress / 10, so
	 * 0 gives an empty bar and 10 a full one.
	 * Reset to 0 when the confirm step of menu 16 sends play back to mode 1.
	 */
	private int loadProgress = 0;
	private String[] descLines = null;
	private int pendingAction = 0;

	/**
	 * Set on the Graphics at the start of every paint. Mode 2 also uses it to measure where the
	 * arrows go.
	 * Shared across instances; the constructor sets it.
	 */
	public static Font font;

	/**
	 * Picks the screen paint draws. Cases 0 to 12 each have their own drawing, and any other value
	 * draws only the footer images.
	 * Top-level screen selector. run() switches on it twice per frame, once for the footer images
	 * and once for the logic.
	 */
	private int mode = -1;

	/**
	 * When this is 1 in mode 11, the result overlay is drawn on top of the battle screen.
	 * Selects the overlay drawScreen adds after the map; -1 matches none of the tested values, so
	 * only the map part draws, and 27 also hides cell markers and the normal cursor.
	 * Sub-screen of mode 8, read only while mode is 8. The starting value -1 matches no case in
	 * either switch.
	 */
	private static int currentMenu = -1;
	public static int menuIdx = 0;

	/**
	 * Minimum milliseconds between frames. A value of 50 caps the loop at 20 frames per second,
	 * and passes that come sooner only yield the thread.
	 */
	private static int frameLimitMs = 50;
	private iApp appHost;
	private Thread gameThread;

	/**
	 * Only fireHeld and backHeld are public, so other classes can read or clear them directly; the
	 * rest of the key flags are visible only inside this class.
	 * Held-key flags are static and shared. Handlers test them and call clearKeyStates() before
	 * acting, so a later check in the same frame, or the next frame, does not see that press
	 * again. Fire and back are public, so they can also be read outside this class.
	 * Static key flags read by handleMainMenuInput, which calls clearKeyStates before acting on any of
	 * them.
	 */
	public static boolean fireHeld = false;

	/**
	 * The key flags are static and are read by update each frame; clearKeyStates is called before
	 * acting on a press, so that one press is handled once.
	 */
	public static boolean backHeld = false;

	/**
	 * Select is accepted wherever fire is in menus 10, 16 and 26.
	 */
	private static boolean selectHeld = false;

	/**
	 * The four direction flags are also set by run() itself in menu 11, when a script walks the
	 * cursor toward focusCol and focusRow.
	 */
	private static boolean upHeld = false;
	private static boolean downHeld = false;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;

	/**
	 * In menu 11, a press of any aux key only calls clearKeyStates() and triggers nothing else
	 * here.
	 */
	private static boolean starHeld = false;
	private static boolean poundHeld = false;
	private static boolean anyKeyHeld = false;

	/**
	 * Confirm has several uses. It skips the intro story in mode 6 and closes menu 28. It leaves
	 * menu 31 once canContinue is set. In menu 11 it jumps the view to the next friendCols and
	 * friendRows position.
	 */
	private static boolean confirmHeld = false;
	private static boolean key1Held = false;
	private static boolean key3Held = false;
	private static boolean key7Held = false;
	private static boolean key9Held = false;
	private int unitCount = 0;
	private static int pendingCount = 0;
	private static int imageCount = 0;

	/**
	 * The key array and the image array are both sized 50, and imageCount starts at 0, so at most
	 * 50 entries fit before an index reaches the arrays' length.
	 * Parallel to imageCache: slot i of each holds a path and the image loaded from it, and
	 * imageCount marks how many slots are filled.
	 */
	private static String[] imageKeys = new String[50];
	private static Image[] imageCache = new Image[50];

	/**
	 * Its pixel offsets, divided by tileWidth, give the tile that the scripted cursor walk
	 * compares against focusCol and focusRow.
	 */
	private Unit cursor;

	/**
	 * In mode 11, units[0] owns the bottom-right bars, the lower coin spot and the experience
	 * value, and units[1] owns the top-left bar and the upper coin spot.
	 * Units looked up by GameConfig.selectedUnit, unitUnderCursor and activeTarget; offsetX and
	 * offsetY act as map-space pixel centres, since drawing adds the camera and then subtracts
	 * tileSize / 2.
	 * Every slot is nulled each time mode 1 runs. units[0] supplies the tile the view resets to
	 * when bannerType moves from 0 to 1.
	 * Units live in slots 0 to unitCount-1; addSprite may overwrite an inactive slot, and
	 * spawnSprite always appends.
	 */
	private Unit[] units;
	private Item[] items;
	private MenuItem[] buttonList;

	/**
	 * State of menu 16: 0 is the main list, and 1 is a confirm step where fire leaves to mode 1
	 * and back returns to 0.
	 */
	private int subMenuState = 0;
	private int unitUnderCursor = 0;
	private int targetIndex = 0;

	/**
	 * The values run from 0 to 4, so any array indexed by an entry of this table needs at least
	 * five elements.
	 * Must hold at least seven entries, each a valid index into attackSelImages.
	 */
	private int[] animFrames = { 0, 1, 2, 3, 4, 3, 4 };
	private int buttonCursor = 0;

	/**
	 * Counted up each time a bannerType 5 banner finishes in menu 27. Reaching 4 or 7 starts the
	 * script at step 20 or 40.
	 */
	private int roundNumber = 1;

	/**
	 * statusPage, listCursor, listTop and listSize drive the list of menu 26. listCursor is the
	 * selected row from 0 to listSize - 1, and listTop is the first row of a six-row window.
	 */
	private int statusPage = 0;
	private int listCursor = 0;

	/**
	 * Scroll position of the menu 26 list in rows; the list is moved up by listTop * 23 px and
	 * the highlight is drawn at row listCursor - listTop.
	 */
	private int listTop = 0;

	/**
	 * Divisor for the menu 26 scroll-bar step, so it must be positive whenever that page is shown.
	 */
	private int listSize = 10;
	private String[] listItems = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
	private String speakerName = null;

	/**
	 * The stage of the mode 11 result overlay. The stages build on each other: 1 is a white flash,
	 * 2 a line, 3 and up backdrops and an arrow, above 8 the experience bar, and above 20 the key
	 * prompt.
	 */
	private int animFrame = 0;

	/**
	 * Set in menu 31 once frameCounter passes 10; only after that does confirm leave the menu.
	 */
	private boolean canContinue = false;

	/**
	 * Loaded in mode 1 only while null, so it is kept across visits. menuBackground and
	 * windowTiles, by contrast, are loaded again each time.
	 */
	private Image background = null;

	/**
	 * In mode 0, step serves as the intro step and timer as the frame count within that step.
	 * Its owner receives the sound choice and the final setMode(1).
	 */
	private ImageSet effectPlayer = null;
	private static Image[] bgImages = null;

	/**
	 * Three images loaded fresh on every pass through mode 1.
	 */
	private Image[] windowTiles = null;
	private Image menuBackground = null;

	/**
	 * footerLeft and buttonImage are chosen again every frame from upImage, downImage, aloneImage
	 * or null by the first switch in run().
	 */
	private Image footerLeft = null;
	private Image buttonImage = null;
	private Image upImage = null;
	private Image downImage = null;
	private Image aloneImage = null;
	private static Image[] frameImages = null;
	private Image moveMarkImage = null;
	private Image attackMarkImage = null;
	private Image[] attackSelImages = null;
	private Image friendHead = null;
	private Image backImage = null;
	private Image cloudImage = null;
	private Image[] barImages = null;
	private Image[] arrowImages = null;
	private Image[] borderTiles = null;
	private Image coinImage = null;
	private Image boardImage = null;
	private Image barFill = null;
	private Image actionImage = null;
	private Image[] itemFrames = null;
	private Image barBorder = null;

	/**
	 * In the result overlay, backdrops[0] is drawn at stage 3 and backdrops[1] from stage 4 on.
	 * headFrames[1] is drawn only at stage 5, and headFrames[0] after that.
	 */
	private Image[] headFrames = null;
	private Image emblemImage = null;
	private Image[] backdrops = null;
	private Image[] buttonFrames = null;
	private int buttonCount = 0;
	private Image[] pathTiles = null;
	private Image[] bigFrameTiles = null;
	private Image dialogPortrait = null;
	static Image[] cursorFrames = null;
	private Image[] hitImages = null;
	private Image[] cardFrames = null;
	private Image[] badgeFrames = null;

	/**
	 * One wrapped line array per intro-story paragraph, built in mode 5 and played in mode 6.
	 */
	private String[][] dialogTable = null;
	private int[] damageTable = {
		2, 5, 4, 8, 0, 0
	};
	private int[] costTable = {
		3, 5, 4, 4, 6, 0
	};
	private int battleStep = 0;
	private boolean inRange = false;

	/**
	 * Picks the taller prompt box, with an extra line, at the end of the result overlay.
	 */
	private boolean levelUp = false;
	private int damage = 0;

	/**
	 * The array holds five entries, one more than the four numbered folder names.
	 * Folder names indexed by GameConfig.characterId - 1, so characterId must be 1 to 5 or the
	 * lookup in loadBattle throws.
	 */
	private static String[] friendFolders = {
		"friend0", "friend1", "friend2", "friend3", ""
	};
	private int bannerTimer = 0;
	private boolean bannerActive = false;

	/**
	 * struckSlot chooses which unit the damage number is shown above; any value other than 0 or
	 * 1 shows no banner.
	 */
	private int struckSlot = 0;

	/**
	 * Paragraph of dialogTable being played in mode 6. Moving past 5 ends the story.
	 */
	private int messageIndex = 0;

	/**
	 * Used in mode 6 as a paragraph timer that gains 3 per frame and returns to 0 when a paragraph
	 * ends.
	 */
	private int storyScroll = 0;

	/**
	 * Width of the menu 14 window while promptOpen is false; the window stays centred on x = 120 as
	 * it changes.
	 * Height stepped by menu 14 as frameCounter goes from 0 to 3. promptOpen is set at the last step.
	 */
	private int promptWidth = 0;
	private boolean promptOpen = false;

	/**
	 * Height of the menu 27 panel, centred vertically; its text is drawn only when this is exactly
	 * 48.
	 * Grows by 15 per frame in menu 27 and is clamped to 48, so it runs 0, 15, 30, 45, then 48.
	 */
	private int bannerHeight = 0;

	/**
	 * Stage of the cycle stepped by menu 27: 0 goes to 1, 2 to 3, 3 to 4, and 5 back to 0 with a
	 * chapter advance; menu 16 sets 2. Values below 3 select music track 2 and higher values track
	 * 3. At 4, menu 11 hands control to updateTurnPhases.
	 */
	private int bannerType = 0;

	/**
	 * One-shot request, set together with each bannerType change. Menu 11 consumes it for every
	 * bannerType except 4, clears it and opens menu 27.
	 */
	private boolean bannerPending = false;

	/**
	 * When true, paint draws only the pause screen and returns early, so no mode and no footer is
	 * drawn.
	 * While true, each frame only sets music track 0 and skips all mode logic. The footer images
	 * are still chosen and repaint() still runs.
	 */
	private static boolean isHidden = false;
	private static boolean soundWasOn = false;
	private boolean unitSelected = false;
	private boolean blocked = false;

	/**
	 * This table and scriptLines both have 13 entries and both hold -1 at index 10, so code
	 * indexing them with the same value gets matching positions.
	 * scriptSpeakers and scriptLines are indexed by phase in runScript, so they need at least 13
	 * entries.
	 */
	private int[] scriptSpeakers = { 0, 1, 0, 1, 0, 1, 0, 2, 3, 2, -1, 4, 5 };
	private int[] scriptLines = { 0, 0,  1,  1,  2,  2,  3, 0, 0, 1,  -1, 0, 0 };

	/**
	 * Nine rank slots are allocated eagerly and start at zero.
	 * Holds the unit indices collected in phase 20; scriptUnitCount counts how many have been stored so
	 * far.
	 */
	private int[] scriptUnits = new int[9];
	private int scriptUnitCount = 0;

	/**
	 * repeatTimer and holdTimer count frames while any direction is held in menu 11 and wrap from 1000 to
	 * 0. The scripted walk pins them at 100 and zeroes them on arrival.
	 */
	private int repeatTimer = 0;
	private int holdTimer = 0;
	private boolean isWalking = false;
	private int waypointIndex = 0;

	/**
	 * luu toa x khi nhân unit r di chuyển
	 */
	private int pathStartX = 0;

	/**
	 * luu toa y khi nhân unit r di chuyển
	 */
	private int pathStartY = 0;
	private int pathEndX = 0;
	private int pathEndY = 0;

	/**
	 * Passed as the last two arguments of moveCursorBy while the cursor steps along a path.
	 */
	private static int walkSpeed = 8;
	private int routePathLength = 0;

	/**
	 * Bounds the movePath entries drawn as markers; entries 1 to movePathLength - 2 and entry 0
	 * are drawn, and values below 2 draw none.
	 */
	private int movePathLength = 0;

	/**
	 * Types below this value are collected by refreshUnitState; types at or above it are the
	 * candidates that buildTargets accepts as targets.
	 * Unit type cutoff used by the panels: a type below 10 gets the plain name and the attacker
	 * stats, and a type of 10 or more gets the prefixed name and the defender stats.
	 * Unit types below this value are treated as one side and types at or above it as the other.
	 * This decides both the occupancy rule in expandFrontier and whether a selected unit can be
	 * moved (commandState 1) or only viewed (commandState 10).
	 * Splits units by type: those at or above 10 are the side driven by updateTurnPhases, and
	 * those below are the side it searches for targets.
	 */
	private static int enemyTypeMin = 10;
	private boolean hasTarget = false;

	/**
	 * These three are parallel arrays filled by buildTargets: the target's pixel x and y and its
	 * index in units. targetCount counts the filled entries and targetIndex selects one.
	 */
	private int[] targetXs = null;
	private int[] targetYs = null;
	private int[] targetUnits = null;
	private int targetCapacity = 0;
	private int targetCount = 0;
	private int timerTicks = 0;
	private int activeTarget = 0;

	/**
	 * Below 2 or equal to 10 shows the visible-cell overlay; below 2 also allows markers and the
	 * cursor, and 10 draws the cursor even over menu 27.
	 * Must be 0 for confirm in menu 11 to move the view.
	 * Command state of the player's turn, stepped by update and handleActionInput.
	 */
	private int commandState = 0;
	private int stepCost = 0;
	private int moveQueueTail = 0;
	private int routeQueueTail = 0;

	/**
	 * Indexed [col][row] and must cover mapColumns by mapHeight with no null entries, because the
	 * overlay loop reads every cell.
	 * The four Cell arrays are set to null each time mode 1 runs, dropping the references to the
	 * last grid.
	 * moveGrid with moveQueue and movePath serve the move search and path built in update.
	 * routeGrid with routeQueue and routePath are a second, parallel set used by tracePath.
	 * clearSearch resets one set or the other.
	 * Marks which tiles chooseTargetTile may consider; only the reached flag of each cell is read
	 * there.
	 */
	private Cell[][] moveGrid = null;

	/**
	 * Per-tile search state for the stage 2 breadth-first search, holding a remaining cost and a
	 * reached flag.
	 */
	private Cell[][] routeGrid = null;
	private Cell[] moveQueue = null;

	/**
	 * Search record indexed by queue position; a slot may be replaced by the cheaper routeGrid
	 * cell for the same position.
	 */
	private Cell[] routeQueue = null;
	private Cell[] movePath = null;
	private Cell[] routePath = null;

	/**
	 * dirDx and dirDy pair by index: 0 gives (0,-1), 1 gives (-1,0), 2 gives (0,1), 3 gives (1,0),
	 * so index 0 decreases y, index 2 increases it, and any direction index must stay within 0..3.
	 * Four-way neighbour offsets, indexed 0 to 3 in every search loop.
	 * Four neighbour offsets, indexed 0 to 3, used by the search and to offset the route goal from
	 * units[0].
	 */
	private static int[] dirDx = { 0, -1, 0, 1 };
	private static int[] dirDy = { -1, 0, 1, 0 };

	/**
	 * Index into units of the unit whose turn updateTurnPhases is playing.
	 */
	private int activeUnit = 0;

	/**
	 * Turn stage, from 0 (no unit picked yet) to 6 (hand over to mode 10).
	 */
	private int turnStage = 0;
	private static int phaseDelay = 2;
	private int moveGoalX = 0;
	private int moveGoalY = 0;
	private int bestDistance = 0;

	/**
	 * Direction chosen at random in stage 2, used in stage 3 to aim at a tile next to units[0].
	 */
	private int dirIndex = 0;

	/**
	 * Number of valid entries in friendCols and friendRows. nextFriend walks from 0 to
	 * friendCount - 1 and wraps, one step per confirm press in menu 11.
	 */
	private int friendCount = 0;
	private int nextFriend = 0;

	/**
	 * friendCols and friendRows are parallel: entry i is the column and row that resetView
	 * receives on the i-th confirm press.
	 */
	private int[] friendCols = new int[50];
	private int[] friendRows = new int[50];
	private boolean isNewGame = false;

	/**
	 * Rows per page in modes 3 and 4; it is a divisor, so it must not be 0. With 10 rows and a
	 * value of 4, (10 - 1) / 4 = 2, so pages 0, 1 and 2 cycle.
	 */
	private int linesPerPage = 11;

	/**
	 * hasMoreHelp and hasMoreInfo gate paging by fire in modes 3 and 4. Back works without them.
	 */
	private boolean hasMoreHelp = false;
	private boolean hasMoreInfo = false;

	/**
	 * infoPage and helpPage are the current page indexes of modes 4 and 3.
	 */
	private int infoPage = 0;
	private int helpPage = 0;
	private boolean freshConfig = false;

	/**
	 * In mode 2, a value of 0 puts upImage in footerLeft; any other value leaves both images null.
	 * Main-menu exit prompt state: 0 none, 1 asked, 2 confirmed by back.
	 * confirmState 0 hides the mode 2 dialog, 1 shows the exit question and 2 shows the background
	 * image dialog.
	 */
	private int confirmState = 0;

	/**
	 * isFocusing starts a scripted cursor walk in menu 11 toward tile (focusCol, focusRow), and
	 * arrival clears all three.
	 */
	private boolean isFocusing = false;
	private int focusCol = 0;
	private int focusRow = 0;
	private int blockedDistance = 0;
	private int blockedDirection = -1;
	private boolean scriptCommandPending = false;
	private int mapColumns = 0;
	private int mapHeight = 0;

	/**
	 * Pixels per tile for the scripted walk. It divides cursor.offsetX and offsetY, so it must not
	 * be 0.
	 */
	private int tileWidth = 0;
	private int tileHeight = 0;
	private int layerCount = 0;

	/**
	 * Tile indices indexed [layer][col][row]; a negative byte leaves that cell empty on that
	 * layer.
	 */
	private byte[][][] tileLayers = null;

	/**
	 * Same shape as tileLayers; per cell, 1, 2 or 3 selects a transformed draw and anything else a
	 * plain one.
	 */
	private byte[][][] flipLayers = null;

	/**
	 * Indexed [column][row]; a negative value marks a tile the search may enter.
	 * Copied from the last base layer of the map file, indexed [column][row] like the other layers.
	 */
	private int[][] collisionMap = null;

	/**
	 * cameraX and cameraY shift the mode 11 damage banner along with the units.
	 * Screen position of the map origin; values go negative as the view scrolls right or down, and
	 * every map-space coordinate adds them.
	 * Camera offsets are pixel shifts that tryScroll keeps between 0 and the negative limit set by
	 * map size, so they are never positive.
	 */
	private int cameraX = 0;
	private int cameraY = 0;

	/**
	 * One tile sheet per layer; its length sets how many layers are drawn, back to front.
	 */
	private Image[] mapImages = null;
	private boolean isTileLoaded = false;

	/**
	 * Static, so one player and one track number are shared across instances; currentTrack starts
	 * at -1, which no array index can equal.
	 */
	private static Player musicPlayer = null;

	/**
	 * Holds -1 when no track is playing or the last switch failed, which makes the next
	 * setMusicTrack call build a player again.
	 */
	private static int currentTrack = -1;

	/**
	 * VolumeControl levels range from 0 to 100, so the starting value is the highest level.
	 */
	private int volumeLevel = 100;
	private VolumeControl volumeControl = null;

	
	/**
	 * All fields are assigned before the worker thread starts, and Thread.start makes those writes
	 * visible to the new thread, so run never sees the images or arrays as null.
	 */
	public GameCanvas(iApp app) {
		// Units and items are capped at 50 slots each and menu buttons at 6; the arrays are never
		// grown here, so callers must keep their counts within these sizes.
		units = new Unit[50];
		items = new Item[50];
		buttonList = new MenuItem[6];
		// Full-screen mode is requested first so the later drawing code targets the whole display.
		setFullScreenMode(true);
		appHost = app;
		// The result is stored in the shared static font.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// The images are loaded once here and held in fields for later drawing, instead of being
		// loaded each frame.
		upImage = Painter.loadImage("/ui/yes.png");
		downImage = Painter.loadImage("/ui/no.png");
		aloneImage = Painter.loadImage("/ui/sys.png");
		Painter.loadImage("/ui/menu.png");
		// mode starts at -1, so this call moves the canvas into mode 0 before the thread begins.
		setMode(0);
		// Starting the thread last means construction completes its setup before the game loop can
		// touch any field.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Enters a screen mode and prepares what that mode reads: the splash for 0, an empty loading
	 * bar for 1, 5, 7 and 10, the paged help and info lines for 3 and 4, and menu 11 for the map.
	 */
	private void setMode(int newMode) {
		mode = newMode;
		switch (newMode) {
			case 0:
				effectPlayer = new ImageSet(this, 0);
				break;
			case 1:
			case 5:
			case 7:
			case 10:
				loadProgress = 0;
				break;
			case 3:
				helpLines = GameStrings.helpText;
				helpPage = 0;
				hasMoreHelp = helpLines.length > linesPerPage;
				break;
			case 4:
				infoText = GameStrings.creditLines;
				infoPage = 0;
				hasMoreInfo = infoText.length > linesPerPage;
				break;
			case 8:
				setMenu(11);
				break;
		}
	}

	/**
	 * Opens a menu of mode 8 and restarts frameCounter, so the timed menus count from their entry.
	 */
	private void setMenu(int menu) {
		currentMenu = menu;
		frameCounter = 0;
		switch (menu) {
			case 16:
				loadSysImages();
				subMenuState = 0;
				break;
			case 26:
				barImages = new Image[18];
				for (int idx = 0; idx < barImages.length; idx++) {
					barImages[idx] = Painter.loadImage(new StringBuffer("/ui/state/s").append(idx).append(".png").toString());
				}
				// The page also draws the acting unit's portrait, a backdrop and a corner picture.
				friendHead = Painter.loadImage(new StringBuffer("/ui/att/").append(friendFolders[units[GameConfig.selectedUnit].type - 1]).append("/head0.png").toString());
				backImage = Painter.loadImage("/ui/state/back.png");
				cloudImage = Painter.loadImage("/ui/state/cloud.png");
				break;
			case 27:
				loadBannerFrames();
				bannerHeight = 0;
				break;
			case 30:
				// The map's help page shows the rows of mode 3, which may not have run yet.
				helpLines = GameStrings.helpText;
				break;
		}
	}

	/**
	 * Opens the dialog (menu 10) on one line of a speaker: the name from speakerNames, the line from
	 * dialogueLines wrapped to the box, shown two rows a page from the first, with its frame and
	 * portrait images, which clearTempImages drops again.
	 */
	private void showDialog(int speaker, int line) {
		speakerName = GameStrings.speakerNames[speaker];
		descLines = Painter.wrapText(GameStrings.dialogueLines[speaker][line], 212);
		descTopLine = 0;
		// The dialog box is framed with the same tiles as the panels, which startLevel loads.
		bigFrameTiles = borderTiles;
		dialogPortrait = Painter.loadImage(new StringBuffer("/ui/face/f").append(speaker).append(".png").toString());
		inputLocked = false;
		setMenu(10);
	}

	/**
	 * Records which unit types meet in the coming battle and whether the defender strikes back:
	 * it does when the attacker stands in the defender's own attack ring, by buildTargets' rule.
	 */
	private void checkAttackRange(Unit attacker, Unit defender) {
		boolean friendAttacks = attacker.type < enemyTypeMin;
		GameConfig.characterId = friendAttacks ? attacker.type : defender.type;
		GameConfig.foeType = friendAttacks ? defender.type : attacker.type;
		int distance = unitDistanceSq(attacker, defender);
		inRange = distance <= defender.maxRange * defender.maxRange * tileSize * tileSize
				&& distance > defender.minRange * defender.minRange * tileSize * tileSize;
	}

	/**
	 * One frame of the battle screen (mode 11). units[0] fights for the player's side and units[1]
	 * for the enemy's, with the life, bars, experience and level of their two map units. battleStep
	 * counts the finished damage banners: the attacker strikes, then the defender strikes back if
	 * it lives and inRange. Damage is the striker's attack less the other's
	 * defence, at least 1. If the player's unit lives, the result (menu 1) adds its experience,
	 * 20 and 30 more for a defeated foe, rising a level at 100; any key then writes the results
	 * back to GameConfig and returns to the map.
	 */
	private void updateBattle() {
		int friendSlot = GameConfig.playerAttacks ? GameConfig.selectedUnit : GameConfig.targetUnit;
		int foeSlot = GameConfig.playerAttacks ? GameConfig.targetUnit : GameConfig.selectedUnit;
		Unit friend = units[0];
		Unit foe = units[1];
		// The striker of the first blow is units[0] when the player's side attacks.
		int attacker = GameConfig.playerAttacks ? 0 : 1;
		setMusicTrack(4);
		friend.update();
		foe.update();
		if (bannerActive) {
			return;
		}
		if (battleStep == 0) {
			int[] slots = { friendSlot, foeSlot };
			for (int i = 0; i < 2; i++) {
				units[i].health = GameConfig.unitHealth[slots[i]];
				units[i].maxHealth = GameConfig.unitMaxHealth[slots[i]];
				units[i].mana = GameConfig.unitMana[slots[i]];
				units[i].maxMana = GameConfig.unitMaxMana[slots[i]];
				units[i].attack = GameConfig.unitAttack[slots[i]];
				units[i].defence = GameConfig.unitDefence[slots[i]];
				units[i].experience = GameConfig.unitExperience[slots[i]];
				units[i].level = GameConfig.unitLevel[slots[i]];
			}
			levelUp = false;
			animFrame = 0;
			setMenu(0);
			strike(units[attacker], 1 - attacker);
			return;
		}
		if (battleStep == 1) {
			if (units[1 - attacker].health > 0 && inRange) {
				strike(units[1 - attacker], attacker);
				return;
			}
			battleStep = 2;
		}
		if (battleStep == 2 && friend.health > 0 && currentMenu != 1) {
			friend.experience += foe.health > 0 ? 20 : 50;
			if (friend.experience >= 100) {
				friend.experience -= 100;
				friend.level++;
				levelUp = true;
			}
			clearKeyStates();
			setMenu(1);
		}
		if (currentMenu == 1) {
			animFrame++;
			if (animFrame <= 20 || !anyKeyHeld) {
				return;
			}
		}
		clearKeyStates();
		GameConfig.unitHealth[friendSlot] = friend.health;
		GameConfig.unitHealth[foeSlot] = foe.health;
		GameConfig.unitExperience[friendSlot] = friend.experience;
		GameConfig.unitLevel[friendSlot] = friend.level;
		setFlags(GameConfig.selectedUnit, GameConfig.targetUnit, units[attacker].health > 0, units[1 - attacker].health > 0, true);
		struckSlot = -1;
		isNewGame = false;
		freshConfig = false;
		setMode(7);
	}

	/**
	 * One blow: the damage comes off the struck unit's life and its number rises above it.
	 */
	private void strike(Unit striker, int struck) {
		damage = Math.max(striker.attack - units[struck].defence, 1);
		units[struck].health = Math.max(units[struck].health - damage, 0);
		startBanner(struck);
	}

	/*
	 * Paints every screen of the game onto a fixed 240 by 320 area, choosing what to draw from the
	 * mode field on each repaint. When the pause flag is set, a blinking pause screen replaces every
	 * mode. The other modes cover an animated splash sequence laid out for two screen widths, several
	 * identical loading bars, a main menu with left and right arrows and an exit dialog, a sound
	 * prompt, and a battle screen with bars, damage banners and a staged result overlay; some modes
	 * hand the work to helper drawing methods. paint only reads its counters and flags, such as
	 * frameCounter, animFrame, the splash step and timer, and loadProgress, and never changes them. After
	 * any mode it resets the clip and draws the two footer images in the bottom corners.
	 */
	/**
	 * Keeps all screen state in fields that paint reads on each repaint; the static fields are shared
	 * by every instance.
	 */

	/**
	 * The shared tick that drives blinking: the pause prompt and the mode 2 arrows both use its
	 * remainder.
	 * Tick count behind every animation here: frameCounter / 2 % 2 swaps two images every two
	 * ticks, / 2 % 7 walks seven frames, and / 5 % 2 shows a prompt five ticks and hides it five.
	 * Frame count shared across the program. It grows once per executed frame and wraps from 601
	 * back to 0, so the timed checks in menus 14, 17, 27 and 31 only ever see values from 0 to
	 * 600.
	 * Static frame counter that drawBanner resets to 0 each time a banner expires.
	 * Turn-stage timer: each stage of updateTurnPhases waits until this exceeds phaseDelay and
	 * sets it back to 0 when it advances.
	 */
	public static int frameCounter = 0;

	/**
	 * Pixel offsets are divided by this to get tile indices, and unit centres sit at tile*24+12,
	 * so tile 2 has its centre at pixel 60.
	 * Pixel step between cells, used both for screen placement and for locating tiles inside a
	 * sheet.
	 * Pixel size used to turn units[0] offsets into tiles in menu 27. With 24, an offsetX of 72
	 * maps to tile 3.
	 * Pixels per map tile. saveToGameState divides pixel offsets by it to get tile coordinates.
	 * Pixel size of one map cell. Pixel offsets divide by it to give cell indices, and cell
	 * indices multiply by it to give pixels: with 24, pixel 53 is cell 2.
	 * Pixel size of one map tile; a unit on tile (col, row) sits at col * tileSize + tileSize / 2,
	 * so tile (3, 2) is at pixel (84, 60).
	 */
	static int tileSize = 24;


    @Override
    protected final void paint(Graphics graphics) {
        // Set before the pause check so the pause text uses the same font as every mode.
        graphics.setFont(font);
        if (isHidden) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("TRÒ CHƠI TẠM NGỪNG ", 120, 160, Graphics.HCENTER | Graphics.TOP);
            // With frameCounter % 15 <= 10 the prompt shows on ticks 0 to 10 and hides on 11 to
            // 14, so it is visible 11 ticks out of every 15.
            if (frameCounter % 15 <= 10) {
                graphics.drawString("Phím 5 tiếp tục", 120, 290, Graphics.HCENTER | Graphics.TOP);
            }
            // This early return also skips the footer images and the clip reset at the end of the
            // method.
            return;
        }
        switch (mode) {
            case 0: {
                // splash screen, laid out for two screen sizes
                final ImageSet splash = this.effectPlayer;
                final int anchor = Graphics.HCENTER | Graphics.TOP;
                graphics.setColor(0);
                // Only the top splash.height rows are cleared, so the splash fills its own height
                // rather than the whole 320 rows.
                graphics.fillRect(0, 0, 240, splash.height);
                if (splash.layout == 0) {
                    // The step goes from 0 to 6: the title pieces, then the title plus a bottom
                    // row, then the three slots on images[5], which are then replaced one by one
                    // with still pictures. An unknown step draws nothing beyond the black fill.
                    switch (splash.step) {
                        case 0:
                            // Because the anchor is HCENTER | TOP, images[0] hangs from the
                            // vertical midpoint. images[1] is then raised by half of images[0]'s
                            // height, plus its own height, plus a 10 pixel gap.
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2,
                                    splash.height / 2 - splash.images[0].getHeight() / 2 - splash.images[1].getHeight() - 10, anchor);
                            break;
                        case 1:
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2,
                                    splash.height / 2 - splash.images[0].getHeight() / 2 - splash.images[1].getHeight() - 10, anchor);
                            graphics.drawImage(splash.images[2], splash.width / 2, splash.height - splash.images[2].getHeight(), anchor);
                            // Anchor 0 means top-left, so images[3] sits in the bottom-left corner
                            // and images[4], moved left by its own width, sits in the bottom-right
                            // corner.
                            graphics.drawImage(splash.images[3], 0, splash.height - splash.images[3].getHeight(), 0);
                            graphics.drawImage(splash.images[4], splash.width - splash.images[4].getWidth(), splash.height - splash.images[4].getHeight(), 0);
                            break;
                        case 2:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // Until timer reaches 14 the three pieces stay centred. After that
                            // they are drawn 15 pixels lower. Layout 1 switches at 9 instead.
                            if (splash.timer < 14) {
                                graphics.drawImage(splash.images[0], 50, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                                graphics.drawImage(splash.images[6], 120, splash.height / 2 - splash.images[6].getHeight() / 2 - 4, anchor);
                                graphics.drawImage(splash.images[7], 190, splash.height / 2 - splash.images[7].getHeight() / 2 - 4, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[0], 50, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            graphics.drawImage(splash.images[6], 120, splash.height / 2 - splash.images[6].getHeight() / 2 - 4 + 15, anchor);
                            graphics.drawImage(splash.images[7], 190, splash.height / 2 - splash.images[7].getHeight() / 2 - 4 + 15, anchor);
                            break;
                        case 3:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // 8 + timer % 3 cycles through images 8, 9 and 10 as the timer
                            // changes. For example, timer 7 gives 7 % 3 = 1, which is images[9].
                            // All three slots show the same frame.
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 50,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 120,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 190,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 4:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 50,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            // Only the middle slot becomes the still images[0], while the two
                            // outer slots keep cycling. It is drawn 15 pixels lower while timer is
                            // 0 or below.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 190,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 5:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // The left slot now switches to images[12] with the same 15 pixel drop
                            // at timer <= 0. The middle slot stays on images[0].
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[12], 50, splash.height / 2 - splash.images[12].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[12], 50, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 190,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 6:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[12], 50, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            // The last slot settles on images[13], so at step 6 no slot is cycling
                            // any more.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[13], 190, splash.height / 2 - splash.images[13].getHeight() / 2 + 15, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[13], 190, splash.height / 2 - splash.images[13].getHeight() / 2, anchor);
                            break;
                        default:
                            break;
                    }
                }
                if (splash.layout == 1) {
                    switch (splash.step) {
                        case 0:
                            // For layout 1, images[0] is placed at a fixed 23 pixels above the
                            // midpoint, and images[1] is pinned to the top edge instead of being
                            // placed relative to images[0].
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2 - 23, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2, 0, anchor);
                            break;
                        case 1:
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2 - 23, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2, 0, anchor);
                            graphics.drawImage(splash.images[2], splash.width / 2, splash.height - splash.images[2].getHeight(), anchor);
                            graphics.drawImage(splash.images[3], 0, splash.height - splash.images[3].getHeight(), 0);
                            graphics.drawImage(splash.images[4], splash.width - splash.images[4].getWidth(), splash.height - splash.images[4].getHeight(), 0);
                            break;
                        case 2:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // This is the same drop as in layout 0, but it happens after 9 ticks
                            // instead of 14.
                            if (splash.timer < 9) {
                                graphics.drawImage(splash.images[0], 35, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                                graphics.drawImage(splash.images[6], 88, splash.height / 2 - splash.images[6].getHeight() / 2 - 4, anchor);
                                graphics.drawImage(splash.images[7], 139, splash.height / 2 - splash.images[7].getHeight() / 2 - 4, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[0], 35, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            graphics.drawImage(splash.images[6], 88, splash.height / 2 - splash.images[6].getHeight() / 2 - 4 + 15, anchor);
                            graphics.drawImage(splash.images[7], 139, splash.height / 2 - splash.images[7].getHeight() / 2 - 4 + 15, anchor);
                            break;
                        case 3:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // This is the same three-frame cycle as in layout 0, using the
                            // narrower slot positions.
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 35,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 88,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 139,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 4:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 35,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            // The middle slot at x 88 settles first, dropping 15 pixels while
                            // timer <= 0, just as the x 120 slot does in layout 0.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 139,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 5:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // The left slot at x 35 switches to images[12], as in layout 0 step 5.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[12], 35, splash.height / 2 - splash.images[12].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[12], 35, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 139,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 6:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[12], 35, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            // The right slot at x 139 settles on images[13], so all three slots
                            // now show still images.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[13], 139, splash.height / 2 - splash.images[13].getHeight() / 2 + 15, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[13], 139, splash.height / 2 - splash.images[13].getHeight() / 2, anchor);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 1:
                // The first of four identical loading screens (modes 1, 5, 7 and 10). A white 1
                // pixel line at y 280 shows the whole track, and a blue copy clipped to the
                // progress width covers it from the left.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("ĐANG TẢI ... ", 120, 258, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                // For example, loadProgress 4 gives a clip width of 240 * 4 / 10 = 96, so the first
                // 96 pixels turn blue. The multiplication comes before the division so that
                // integer division does not drop the progress to 0.
                graphics.setClip(0, 280, 240 * this.loadProgress / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                // The clip must be reset here, or the footer images drawn after the switch would
                // be limited to this 1 pixel row.
                Painter.resetClip(graphics);
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.menuBackground, 0, 0, 0);
                // Entry 3 is drawn with different colour arguments from every other entry.
                if (this.menuOptionIndex == 3) {
                    Painter.drawOutlinedText(graphics, GameStrings.menuOptions[this.menuOptionIndex], 120, 256, -1, 16711680, Graphics.HCENTER | Graphics.TOP);
                } else {
                    Painter.drawOutlinedText(graphics, GameStrings.menuOptions[this.menuOptionIndex], 120, 256, 0, 16776960, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(16711680);
                // The arrows are 10 pixels from the text for three ticks out of every five and 15
                // pixels away for the other two, so they appear to pulse.
                if (frameCounter % 5 < 3) {
                    // The arrow positions come from the width of menuItems[1], not of the entry
                    // shown. This keeps the arrows in place when the selection changes.
                    graphics.drawString("<<", (240 - font.stringWidth(GameStrings.menuOptions[1])) / 2 - 10, 256, Graphics.RIGHT | Graphics.TOP);
                    graphics.drawString(">>", (240 + font.stringWidth(GameStrings.menuOptions[1])) / 2 + 10, 256, 0);
                } else {
                    graphics.drawString("<<", (240 - font.stringWidth(GameStrings.menuOptions[1])) / 2 - 15, 256, Graphics.RIGHT | Graphics.TOP);
                    graphics.drawString(">>", (240 + font.stringWidth(GameStrings.menuOptions[1])) / 2 + 15, 256, 0);
                }
                // A confirmState of 0 or below means no dialog, so only the menu is drawn.
                if (this.confirmState <= 0) {
                    break;
                }
                // Page 0 is confirmState 1 and page 1 is confirmState 2. Any higher value blacks
                // out the menu and draws nothing on top.
                final int page = this.confirmState - 1;
                graphics.setColor(0);
                // The dialog first blacks out the whole screen, hiding the menu drawn above it.
                graphics.fillRect(0, 0, 240, 320);
                if (page == 0) {
                    graphics.setColor(-1);
                    // The two labels below sit at the bottom edge, red on the left and green on the
                    // right.
                    graphics.drawString("XÁC ĐỊNH THOÁTI RA ", 120, 149, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(16711680);
                    graphics.drawString("KO", 0, 298, 0);
                    graphics.setColor(65280);
                    graphics.drawString("OK ", 220, 298, 0);
                }
                if (page == 1) {
                    // The image is centred on the screen vertically by starting half its height
                    // above y 160.
                    graphics.drawImage(this.background, 120, 160 - this.background.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(65280);
                    graphics.drawString("XÁC ĐỊNH ", 0, 298, 0);
                    graphics.setColor(16711680);
                    graphics.drawString("THOÁT RA ", 200, 298, 0);
                    break;
                }
                break;
            case 3:
                // The help screen is drawn entirely by drawHelpScreen.
                drawHelpScreen(graphics);
                break;
            case 4:
                drawInfoScreen(graphics);
                break;
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("ĐANG TẢI ... ", 120, 258, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, 240 * this.loadProgress / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                Painter.resetClip(graphics);
                break;
            case 6:
                drawMessageScroll(graphics);
                break;
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // Mode 7 is the same loading bar as mode 1, except the text is at y 296, below the
                // bar instead of above it.
                graphics.drawString("ĐANG TẢI  ... ", 120, 296, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, 240 * this.loadProgress / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                Painter.resetClip(graphics);
                break;
            case 8:
                // drawScreen does all the drawing for mode 8.
                drawScreen(graphics);
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // The question is centred, with the two answer labels anchored to the bottom-left
                // and bottom-right corners.
                graphics.drawString("MỞ ÂM NHẠC ? ", 120, 160, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.drawString("OK ", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("KO", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("ĐANG TẢI ... ", 120, 258, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, 240 * this.loadProgress / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                Painter.resetClip(graphics);
                break;
            case 11:
                try {
                    // The battle screen: a grey background with black strips 40 pixels tall at the
                    // top and bottom, and the board image starting just below the top strip.
                    graphics.setColor(8947848);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 40);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.drawImage(this.boardImage, 0, 40, 0);
                 
                    // Each active unit gets a coin image at a fixed spot on the board, drawn
                    // before the units so the units appear on top of it.
                    if (this.units[0].active) {
                        graphics.drawImage(this.coinImage, 124, 208, 0);
                    }
                    if (this.units[1].active) {
                        graphics.drawImage(this.coinImage, 27, 153, 0);
                    }
                    this.drawVisibleUnits(graphics);
                    if (this.struckSlot == 1) {
                        // The damage number follows the unit it belongs to by adding the camera
                        // shift to that unit's offset. The banner for units[1] is placed 20 pixels
                        // higher than the one for units[0].
                        this.drawBanner(graphics, "" + this.damage, this.units[1].offsetX + this.cameraX - 30, this.units[1].offsetY + this.cameraY - 70);
                    }
                    if (this.struckSlot == 0) {
                        this.drawBanner(graphics, "" + this.damage, this.units[0].offsetX + this.cameraX - 30, this.units[0].offsetY + this.cameraY - 50);
                    }
                    this.drawFrame(graphics, 0, 0, 45, 40, 0);
                    // The top-left bar grows rightward from x 53. For example, health 50 of 100
                    // gives a clip width of 93 * 50 / 100 = 46.
                    graphics.setClip(53, 15, 93 * this.units[1].health / this.units[1].maxHealth, 9);
                    // The fill is drawn through Painter.drawTransformed, mirrored, inside the
                    // clip; the border is drawn after the clip is reset so that it is never cut.
                    Painter.drawTransformed(graphics, this.barFill, Sprite.TRANS_MIRROR, 52, 15);
                    Painter.resetClip(graphics);
                    Painter.drawTransformed(graphics, this.barBorder, Sprite.TRANS_MIRROR, 48, 14);
                    this.drawFrame(graphics, 160, 280, 80, 40, 1);
                    // The bottom bars grow leftward from x 152, the right edge of a 93 pixel fill
                    // drawn from x 59. For example, health 30 of 60 gives width 46, clipped to x
                    // 106 to 152.
                    graphics.setClip(152 - 93 * this.units[0].health / this.units[0].maxHealth, 288, 93 * this.units[0].health / this.units[0].maxHealth, 9);
                    graphics.drawImage(this.barFill, 59, 288, 0);
                    // The second bar uses the same right-aligned scheme with the mana to
                    // maxMana ratio, and fills it with actionImage instead of barFill.
                    graphics.setClip(152 - 93 * this.units[0].mana / this.units[0].maxMana, 303, 93 * this.units[0].mana / this.units[0].maxMana, 9);
                    graphics.drawImage(this.actionImage, 59, 303, 0);
                    Painter.resetClip(graphics);
                    // Both borders are drawn after the clip is reset, so they frame the bars at
                    // their full length.
                    graphics.drawImage(this.barBorder, 58, 287, 0);
                    graphics.drawImage(this.barBorder, 58, 302, 0);
                    if (currentMenu == 1) {
                        // GameConfig.characterId - 1 indexes offsets, which has six entries, so ranks 1 to
                        // 6 stay in range.
                        final int heroIndex = GameConfig.characterId - 1;
                        // The offset raises headFrames[0] above the 31 pixel clip band that
                        // starts at y 104. For example, rank 2 gives 104 - 22 = 82, so the top 22
                        // pixels of the arrow are cut off.
                        final int[] offsets = { 37, 22, 31, 26, 0, 0 };
                        if (this.animFrame == 1) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        if (this.animFrame == 2) {
                            graphics.setColor(0);
                            graphics.drawLine(0, 120, 240, 120);
                        }
                        if (this.animFrame == 3) {
                            graphics.drawImage(this.backdrops[0], 0, 113, 0);
                        }
                        if (this.animFrame == 4) {
                            graphics.drawImage(this.backdrops[1], 0, 102, 0);
                        }
                        if (this.animFrame == 5) {
                            graphics.drawImage(this.backdrops[1], 0, 102, 0);
                            graphics.drawImage(this.headFrames[1], 180, 104, 0);
                        }
                        if (this.animFrame == 6) {
                            graphics.drawImage(this.backdrops[1], 0, 102, 0);
                            graphics.setClip(0, 104, 240, 31);
                            // At stage 6 the arrow is at x 170, and from stage 7 on it is at x
                            // 160, so it shifts 10 pixels left in a single step.
                            graphics.drawImage(this.headFrames[0], 170, 104 - offsets[heroIndex], 0);
                        }
                        if (this.animFrame >= 7) {
                            graphics.drawImage(this.backdrops[1], 0, 102, 0);
                            graphics.setClip(0, 104, 240, 31);
                            graphics.drawImage(this.headFrames[0], 160, 104 - offsets[heroIndex], 0);
                        }
                        // From stage 9 on, this block runs after the stage 7 block and redraws the
                        // backdrop and arrow, then adds the experience text and bar inside the
                        // same clip band.
                        if (this.animFrame > 8) {
                            graphics.drawImage(this.backdrops[1], 0, 102, 0);
                            graphics.setClip(0, 104, 240, 31);
                            graphics.drawImage(this.headFrames[0], 160, 104 - offsets[heroIndex], 0);
                            Painter.drawOutlinedText(graphics, "KINH NGHIỆM TRỊ GIÁ ： ", 8, 105, 4544781, -1, 0);
                            Painter.drawOutlinedText(graphics, new StringBuffer().append(this.units[0].experience).append("/").append(100).toString(), 78, 105, 4544781, -1, 0);
                            graphics.setColor(15972096);
                            graphics.fillRect(8, 128, 150, 4);
                            graphics.setColor(4848477);
                            // The bar width is 148 * experience / 100. For example, experience 50
                            // fills 74 of the 148 pixels. The preceding orange fill is the track
                            // behind it.
                            graphics.setClip(9, 129, 148 * this.units[0].experience / 100, 2);
                            graphics.fillRect(9, 129, 148, 2);
                        }
                        // Past stage 20 the clip is reset so that the prompt box can extend below
                        // the y 104 to 135 band.
                        if (this.animFrame > 20) {
                            Painter.resetClip(graphics);
                            if (this.levelUp) {
                                this.drawTallFrame(graphics, 30, 150, 180, 60);
                                graphics.setColor(16777215);
                                graphics.drawString("CẤP BẬC TĂNG LÊN ！ ", 120, 158, Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString("PHÍM BẤT KÌ", 120, 180, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                this.drawTallFrame(graphics, 30, 150, 180, 40);
                                graphics.setColor(16777215);
                                graphics.drawString("PHÍM BẤT KÌ", 120, 158, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        break;
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 12:
                // The sound toggle screen is drawn entirely by drawSoundToggle.
                drawSoundToggle(graphics);
                break;
            default:
                break;
        }
        // The result overlay stages 6 to 20 leave the clip narrowed to a band. Without this reset
        // the footer images would be cut off or hidden.
        Painter.resetClip(graphics);
        if (this.footerLeft != null) {
            // Both footer images are optional and are drawn only when not null. The left one sits
            // in the bottom-left corner, and the right one is moved left by its own width so it
            // sits flush in the bottom-right corner.
            graphics.drawImage(this.footerLeft, 0, 320 - this.footerLeft.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        if (this.buttonImage != null) {
            graphics.drawImage(this.buttonImage, 240 - this.buttonImage.getWidth(), 320 - this.buttonImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

	/*
	 * Runs a tile-based tactical screen on a 240x320 display. Each input tick, refreshUnitState
	 * rebuilds the tile list of live units whose type is below enemyTypeMin, updates the active
	 * units and notes which unit sits under the cursor; then handleActionInput acts on the phase held in
	 * commandState. Phase 4 shows an action menu and phase 5 cycles through the targets that buildTargets
	 * gathered into targetXs, targetYs and targetUnits. Confirming a target hands the pair to GameConfig and
	 * switches mode. Key flags are static and shared, and each handled press is consumed through
	 * clearKeyStates.
	 */

	
	
	/**
	 * Each string is centred on x=120, the middle of the 240-pixel width.
	 */
	private void drawSoundToggle(Graphics graphics) {
		graphics.setColor(0x00);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.drawString("THIẾT TRÍ ", 120, 0, Graphics.HCENTER | Graphics.TOP);
		if (soundOn) {
			graphics.drawString("ÂM THANH MỞ", 120, 149, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString("ÂM THANH TẮT ", 120, 149, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void drawMessageScroll(Graphics graphics) {
		graphics.setColor(0x00);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 30, 240, 260);
		graphics.setColor(0xffffff);
		for (int idx = 0; idx < dialogTable[messageIndex].length; idx++) {
			graphics.drawString(dialogTable[messageIndex][idx], 120, 320 + idx * 22 - storyScroll, Graphics.HCENTER | Graphics.TOP);
		}
		Painter.resetClip(graphics);
		graphics.setColor(0xff0000);
		// The value flips every 10 frames, so the skip hint is shown for 10 frames and then hidden
		// for 10.
		int blinkVal = (frameCounter / 10) % 2;
		if (blinkVal == 0) {
			graphics.drawString("PHÍM 0 NHẢY QUÁ ", 120, 294, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void drawVisibleUnits(Graphics graphics) {
		int visibleCount = 0;
		int[] indices = new int[unitCount];
		int[] ys = new int[unitCount];
		for (int k = 0; k < ys.length; k++) {
			Unit unit = units[k];
			// The camera is a negative offset, so the screen covers -cameraX to -cameraX+240. The
			// box is widened by 10 px on each side and allows 60 px past the bottom edge so that
			// tall sprites are not culled early.
			boolean visible = (unit.offsetX + unit.hitWidth / 2 + 10 > -this.cameraX
					&& unit.offsetY + unit.hitHeight / 2 > -this.cameraY
					&& unit.offsetX - unit.hitWidth / 2 - 10 < -this.cameraX + 240
					&& unit.offsetY - unit.hitHeight / 2 < -this.cameraY + 320 + 60);
			if (visible) {
				ys[visibleCount] = units[k].offsetY;
				indices[visibleCount] = k;
				visibleCount++;
			}
		}
		// Exchange sort by ascending offsetY; units lower on the map are drawn later and overlap
		// the ones above them.
		for (int k = 0; k < visibleCount; k++)
			for (int m = k + 1; m < visibleCount; m++) {
				if (ys[k] <= ys[m])
					continue;
				int tmpY = ys[k];
				ys[k] = ys[m];
				ys[m] = tmpY;
				int tmpIdx = indices[k];
				indices[k] = indices[m];
				indices[m] = tmpIdx;
			}
		for (int k = 0; k < visibleCount; k++) {
			// Type 0 units are never drawn, and every unit is drawn with a 7 px vertical shift.
			if (units[indices[k]].type != 0)
				if ((units[indices[k]] != null) && units[indices[k]].active) {
					units[indices[k]].draw(graphics, cameraX, cameraY + 7);
				}
		}
	}

	private void refreshUnitState() {
		// Both arrays are cleared and then refilled from index 0. They must hold at least as many
		// entries as there are qualifying units, or the fill below overflows.
		for (int idx = 0; idx < this.friendCols.length; idx++) {
			this.friendCols[idx] = 0;
		}
		for (int idx = 0; idx < this.friendRows.length; idx++) {
			this.friendRows[idx] = 0;
		}
		this.friendCount = 0;
		// When this loop ends, friendCount holds the number of collected units.
		for (int idx = 0; idx < this.unitCount; idx++) {
			if (this.units[idx].active && (this.units[idx].type) < enemyTypeMin
					&& !this.units[idx].acted) {
				this.friendCols[this.friendCount] = this.units[idx].offsetX / tileSize;
				this.friendRows[this.friendCount] = this.units[idx].offsetY / tileSize;
				this.friendCount++;
			}
		}
		// không còn unit nào có type < enemyTypeMin còn sống trên bàn
		if (this.friendCount == 0 && this.bannerType < 3) {
			this.bannerPending = true;
			this.bannerType = 2;
		}
		// These flags are reset on every pass, so they are true only if a match is found this
		// time; unitUnderCursor falls back to 0.
		unitSelected = false;
		blocked = false;
		unitUnderCursor = 0;
		// Any inactive unit of type 1 or 2 calls setMenu(31), unless currentMenu is already 31.
		for (int idx = 0; idx < unitCount; idx++) {
			if (!units[idx].active
					&& (units[idx].type == 1 || units[idx].type == 2)
					&& currentMenu != 31) {
				setMenu(31);
			}
			if (units[idx].active) {
				units[idx].update();
				if (units[idx].acted) {
					units[idx].setAnim(Unit.ANIM_ACTED);
				}
				if (!GameConfig.selectLocked) {
					// A unit matches when its centre equals the cursor's tile origin plus 12; a
					// cursor at (48,24) matches a unit at (60,36). In phase 0 the match becomes
					// the selected unit, and in phase 1 a different unit under the cursor sets
					// blocked. An enemy's walk (isWalking in phase 0) keeps its walker selected
					// as the cursor passes over the units on its route.
					if (commandState == 0 && !isWalking
							&& units[idx].type != 0
							&& ((units[idx].offsetX) == (cursor.offsetX + tileSize / 2)
							&& (units[idx].offsetY) == (cursor.offsetY + tileSize / 2))) {
						unitUnderCursor = idx;
						unitSelected = true;
						GameConfig.selectedUnit = idx;
					}
					if (commandState == 1
							&& (idx != GameConfig.selectedUnit)
							&& units[idx].type != 0
							&& ((units[idx].offsetX) == (cursor.offsetX + tileSize / 2)
							&& (units[idx].offsetY) == (cursor.offsetY + tileSize / 2))) {
						unitUnderCursor = idx;
						blocked = true;
					}
				}
			}
		}
	}

	private void handleActionInput() {
		// Refreshing first means the selection flags reflect this frame before any key is handled.
		refreshUnitState();
		if (selectHeld || fireHeld) {
			clearKeyStates();
			// Phase 5 is tested before phase 4 on purpose. Menu action 0 sets commandState to 5, and with
			// the opposite order the same press would also confirm the first target.
			if (commandState == 5) {
				GameConfig.targetUnit = targetUnits[targetIndex];
				GameConfig.selectedType = units[GameConfig.selectedUnit].type;
				GameConfig.targetType = units[GameConfig.targetUnit].type;
				checkAttackRange(units[GameConfig.selectedUnit], units[GameConfig.targetUnit]);
				GameConfig.playerAttacks = true;
				setMode(10);
			}
			if (commandState == 4) {
				// Action 5 ends the unit's turn: it sets anim 0, sets the acted flag and goes to
				// phase 11. Action 0 starts target selection at the first target, and action 3
				// goes to phase 26.
				if (buttonList[buttonCursor].index == 5) {
					hasTarget = false;
					commandState = 0;
					clearSearch(true);
					units[GameConfig.selectedUnit].setAnim(0);
					units[GameConfig.selectedUnit].acted = true;
					nextFriend = 0;
					setMenu(11);
				}
				if (buttonList[buttonCursor].index == 0) {
					commandState = 5;
					targetIndex = 0;
					faceTowardTarget(units[GameConfig.selectedUnit]);
					GameConfig.targetUnit = targetUnits[targetIndex];
				}
				if (buttonList[buttonCursor].index == 3) {
					setMenu(26);
				}
			}
		}
		if (backHeld) {
			clearKeyStates();
			// Back from the menu puts the unit on the centre of its saved start tile, rebuilds the
			// frontier and a movePath of moveQueueTail + 1 cells, moves the view back to (pathEndX,
			// pathEndY) and returns to phase 1.
			if (commandState == 4) {
				hasTarget = false;
				commandState = 1;
				units[GameConfig.selectedUnit].setAnim(Unit.STATE_ATTACK);
				units[GameConfig.selectedUnit].setOffset(pathStartX * tileSize + tileSize / 2,
						pathStartY * tileSize + tileSize / 2);
				resetView(pathStartX, pathStartY);
				expandFrontier(5, true);
				movePath = new Cell[moveQueueTail + 1];
				resetView(pathEndX, pathEndY);
				setMenu(11);
			}
			if (commandState == 5) {
				// buildTargets sets commandState back to 4, which reopens the menu.
				buildTargets();
				units[GameConfig.selectedUnit].setAnim(Unit.STATE_ATTACK);
				hasTarget = false;
			}
		}
		// Menu navigation wraps, so pressing up from row 0 lands on row buttonCount-1.
		if (commandState == 4) {
			if (upHeld) {
				clearKeyStates();
				buttonCursor--;
				if (buttonCursor < 0) {
					buttonCursor = (buttonCount - 1);
				}
			}
			if (downHeld) {
				clearKeyStates();
				buttonCursor++;
				if (buttonCursor > (buttonCount - 1)) {
					buttonCursor = 0;
				}
			}
		}
		// Target choice wraps over the targetCount entries; with 3 targets, pressing left from 0
		// gives 2.
		if (commandState == 5) {
			faceTowardTarget(units[GameConfig.selectedUnit]);
			if (upHeld || leftHeld) {
				clearKeyStates();
				targetIndex--;
				if (targetIndex < 0) {
					targetIndex = (targetCount - 1);
				}
				GameConfig.targetUnit = targetUnits[targetIndex];
			}
			if (downHeld || rightHeld) {
				clearKeyStates();
				targetIndex++;
				if (targetIndex > (targetCount - 1)) {
					targetIndex = 0;
				}
				GameConfig.targetUnit = targetUnits[targetIndex];
			}
		}
	}

	/**
	 * Runs two passes: the first counts qualifying units to size the arrays, and the second fills
	 * them. Only the second pass requires active, so targetCount can be smaller than the array
	 * length. A unit qualifies when its squared pixel distance is at most (maxRange*24)^2 and
	 * greater than (minRange*24)^2; with range 2 and minRange 0, that means within 48 px.
	 * Exceptions are swallowed, and buildMenu then receives 1 if any target was stored, else 0.
	 */
	private void buildTargets() {
		commandState = 4;
		try {
			int range = this.units[GameConfig.selectedUnit].maxRange;
			int minRange = this.units[GameConfig.selectedUnit].minRange;
			for (int m = 0; m < this.unitCount; m++) {
				if ((this.units[m].type != 0)
						&& (m != GameConfig.selectedUnit)
						&& (this.units[m].type >= enemyTypeMin)
						&& (unitDistanceSq(this.units[GameConfig.selectedUnit], this.units[m]) <= (range * range) * tileSize * tileSize)
						&& (unitDistanceSq(this.units[GameConfig.selectedUnit], this.units[m]) > (minRange * minRange) * tileSize * tileSize)) {
					this.targetCapacity++;
				}
			}
			this.targetXs = null;
			this.targetYs = null;
			this.targetUnits = null;
			this.targetXs = new int[this.targetCapacity];
			this.targetYs = new int[this.targetCapacity];
			this.targetUnits = new int[this.targetCapacity];
			this.targetCount = 0;
			for (int m = 0; m < this.unitCount; m++) {
				if ((this.units[m].active) && (this.units[m].type != 0)
						&& (m != GameConfig.selectedUnit)
						&& (this.units[m].type >= enemyTypeMin)
						&& (unitDistanceSq(this.units[GameConfig.selectedUnit], this.units[m]) <= (range * range) * tileSize * tileSize) && (unitDistanceSq(this.units[GameConfig.selectedUnit], this.units[m]) > (minRange * minRange) * tileSize * tileSize)) {
					this.targetXs[this.targetCount] = this.units[m].offsetX;
					this.targetYs[this.targetCount] = this.units[m].offsetY;
					this.targetUnits[this.targetCount] = m;
					this.hasTarget = true;
					this.targetCount++;
				}
			}
		} catch (Exception ex) {  /* suppress */ }
		if (!hasTarget) {
			buildMenu(0);
			return;
		}
		else {
			buildMenu(1);
			return;
		}
	}

	private void drawPhaseOverlay(Graphics g) {
		if (commandState == 4) {
			// The menu's x position depends on the cursor's screenX: 147 when screenX is below 120,
			// otherwise 27.
			if (cursor.screenX < 120) {
				drawMenu(g, 147, 80);
			} else {
				drawMenu(g, 27, 80);
			}
		}
		if (commandState == 5) {
			// The marker frame advances every 2 frames through the 7 entries of animFrames and is
			// drawn with its top-left corner 12 px up and left of the target's centre.
			g.drawImage(attackSelImages[animFrames[frameCounter / 2 % 7]], targetXs[targetIndex]
					+ cameraX - tileSize / 2, targetYs[targetIndex] + cameraY - tileSize / 2, 0);
			// When the target is in the upper half of the screen, the two stat panels go at y=180;
			// otherwise they go at y=20, so they do not cover the target.
			if ((units[GameConfig.targetUnit].offsetY) + cameraY <= 160) {
				drawAttackPanel(g, 0, 180, 120, 120, units[GameConfig.selectedUnit]);
				drawAttackPanel(g, 120, 180, 120, 120, units[targetUnits[targetIndex]]);
				g.drawImage(attackSelImages[3 + frameCounter % 2], 120, 228, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawAttackPanel(g, 0, 20, 120, 120, units[GameConfig.selectedUnit]);
				drawAttackPanel(g, 120, 20, 120, 120, units[targetUnits[targetIndex]]);
				g.drawImage(attackSelImages[3 + frameCounter % 2], 120, 68, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	private void faceTowardTarget(Unit unit) {
		// A horizontal difference takes precedence over a vertical one; if the positions are
		// equal, the animation is left unchanged.
		if (unit.offsetX < targetXs[targetIndex]) {
			unit.setAnim(Unit.STATE_DIE);
			return;
		}
		else if (unit.offsetX > targetXs[targetIndex]) {
			unit.setAnim(Unit.STATE_HURT);
			return;
		}
		else if (unit.offsetY < targetYs[targetIndex]) {
			unit.setAnim(Unit.STATE_ATTACK);
			return;
		}
		else if (unit.offsetY > targetYs[targetIndex]) {
			unit.setAnim(Unit.FACE_RIGHT);
			return;
		}
	}

	/**
	 * Rows are 27 px apart starting at y=80, and the y parameter is not read. Frame 1 is drawn
	 * behind every row and frame 0 over the selected row, and the labels are drawn at x+33 in
	 * white, since color -1 has low 24 bits of 0xFFFFFF.
	 */
	private void drawMenu(Graphics g, int x, int y) {
		for (int idx = 0; idx < buttonCount; idx++) {
			g.drawImage(buttonFrames[1], x, 80 + idx * 27, 0);
		}
		g.drawImage(buttonFrames[0], x, 80 + buttonCursor * 27, 0);
		for (int idx = 0; idx < buttonCount; idx++) {
			g.setColor(-1);
			g.drawString(buttonList[idx].text, x + 33, 80 + idx * 27 + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/*
	 * Draws one complete 240x320 frame of a tile-map screen: the tiled map layers first, then cell
	 * highlights, range markers, cell markers, the cursor and units, then at most a few overlays
	 * picked by the static currentMenu value. All drawing reads instance fields set elsewhere (camera
	 * offsets, map arrays, unit and cell arrays, menu sub-states), and the static frameCounter drives
	 * every blink and frame cycle. The map is drawn in world pixels shifted by cameraX and cameraY, so
	 * every on-map item adds the camera offset before drawing. Any exception thrown while drawing is
	 * caught, which ends that frame's drawing early.
	 */
	/**
	 * Keeps all per-screen state in instance fields that drawScreen only reads; only the static fields
	 * (currentMenu, frameCounter, font, bgImages, the held flags, tileSize) are shared across
	 * instances.
	 */
	private String[] textPages = null;
	private int[] offsetsX;
	private int[] offsetsY;
	private int textIndex;

	/**
	 * First description line shown in menu 10; the line after it is drawn too unless descTopLine is
	 * the last index, so it must stay below descLines.length.
	 * Index of the first of the two descLines rows shown in menu 10. Each select or fire press
	 * moves it on by 2.
	 */
	private int descTopLine;
	private int lineHeight;
	private static boolean actionHeld = false;


    /**
     * Paints the whole frame in a fixed order, so later items cover earlier ones: map, cell
     * overlay, range markers, cell markers and cursor, units, then menu overlays.
     */
    private void drawScreen(Graphics graphics) {
        try {
            graphics.setColor(0);
            // Clears the whole 240x320 screen so areas outside the map show black.
            graphics.fillRect(0, 0, 240, 320);
            // draw each map layer; the second layer array selects a mirrored tile
            for (int layerIdx = 0; layerIdx < mapImages.length; layerIdx++) {
                Image sourceTiles = mapImages[layerIdx];
                // Sheet width in tiles; a 120 px wide sheet with 24 px tiles gives 5 columns.
                int sheetColumns = sourceTiles.getWidth() / tileWidth;
                graphics.setColor(0);
                // Visible cell range from the camera; with cameraX = -50 and 24 px tiles, columns
                // 2 up to (50 + 240) / 24 + 1 = 13 are tried, one extra to cover a partly shown
                // cell.
                int startCol = -cameraX / tileWidth;
                int endCol = (-cameraX + 240) / tileWidth + 1;
                int startRow = -cameraY / tileHeight;
                int endRow = (-cameraY + 320) / tileHeight + 1;
                // Screen x of the first visible column; for cameraX = -50 it is 2 * 24 - 50 = -2,
                // so column 2 starts 2 px off the left edge.
                int startX = -cameraX / tileWidth * tileWidth + cameraX;
                int startY = -cameraY / tileHeight * tileHeight + cameraY;
                for (int col = startCol; col < endCol; col++) {
                    // The visible range can run past the map, so columns and rows outside it are
                    // skipped rather than indexed.
                    if (col < 0 || col >= mapColumns)
                        continue;
                    // Columns advance by tileSize while the clip uses tileWidth, so both must
                    // match for cells to line up.
                    int drawX = startX + (col - startCol) * tileSize;
                    for (int row = startRow; row < endRow; row++) {
                        if (row < 0 || row >= mapHeight)
                            continue;
                        int drawY = startY + (row - startRow) * tileSize;
                        byte tileIndex = tileLayers[layerIdx][col][row];
                        byte flipMode = flipLayers[layerIdx][col][row];
                        if (tileIndex >= 0) {
                            // Locates the tile in its sheet; with 5 columns, index 7 sits at (48,
                            // 24).
                            int srcX = tileIndex % sheetColumns * tileSize;
                            int srcY = tileIndex / sheetColumns * tileSize;
                            // Mode 1 measures the tile's row from the sheet's bottom edge, mode 2
                            // its column from the right edge and mode 3 both, matching where that
                            // tile lands once the sheet is drawn transformed.
                            if (flipMode == 1) {
                                graphics.setClip(drawX, drawY, tileWidth, tileHeight);
                                Painter.drawTransformed(graphics, sourceTiles, Sprite.TRANS_MIRROR_ROT180, drawX - srcX,
                                        drawY - (sourceTiles.getHeight() - srcY - tileSize));
                            } else if (flipMode == 2) {
                                graphics.setClip(drawX, drawY, tileWidth, tileHeight);
                                Painter.drawTransformed(graphics, sourceTiles, Sprite.TRANS_MIRROR, drawX - (sourceTiles.getWidth() - srcX - tileSize), drawY - srcY);
                            } else if (flipMode == 3) {
                                graphics.setClip(drawX, drawY, tileWidth, tileHeight);
                                Painter.drawTransformed(graphics, sourceTiles, Sprite.TRANS_ROT180, drawX - (sourceTiles.getWidth() - srcX - tileSize),
                                        drawY - (sourceTiles.getHeight() - srcY - tileSize));
                            } else {
                                // The whole sheet is drawn shifted by the tile's offset and the
                                // clip leaves only that one tile cell visible.
                                graphics.setClip(drawX, drawY, tileWidth, tileHeight);
                                graphics.drawImage(sourceTiles, drawX - srcX, drawY - srcY, 0);
                            }
                        }
                    }
                }
            }
            // The per-tile clip is still set, so it is cleared before anything else is drawn.
            Painter.resetClip(graphics);
            // Marks every cell whose visible flag is set with moveMarkImage, placed at the cell's
            // top-left corner.
            if (commandState < 2 || commandState == 10) {
                for (int col = 0; col < mapColumns; col++) {
                    for (int row = 0; row < mapHeight; row++) {
                        if (moveGrid[col][row].reachable)
                            graphics.drawImage(moveMarkImage, cameraX + col * tileSize, cameraY + row * tileSize, 0);
                    }
                }
            }
            // range markers around the player unit
            if (hasTarget) {
                Unit selected = units[GameConfig.selectedUnit];
                int minRange = units[GameConfig.selectedUnit].minRange;
                int maxRange = units[GameConfig.selectedUnit].maxRange;
                // Top-left of the player's cell, taken from the unit's centre.
                int baseX = selected.offsetX + cameraX - tileSize / 2;
                int baseY = selected.offsetY + cameraY - tileSize / 2;
                // Index 0 is the unit's own row or column, 1 and 2 are one cell away in each
                // direction, and 3 and 4 are two cells away.
                int[] xs = {baseX, baseX + tileSize, baseX - tileSize, baseX + 2 * tileSize, baseX - 2 * tileSize};
                int[] ys = {baseY, baseY + tileSize, baseY - tileSize, baseY + 2 * tileSize, baseY - 2 * tileSize};
                // minRange 0, maxRange 1 marks the four cells directly adjacent to the unit.
                if (minRange == 0) {
                    if (maxRange == 1) {
                        for (int idx = 1; idx < 3; idx++)
                            graphics.drawImage(attackMarkImage, xs[0], ys[idx], 0);
                        for (int idx = 1; idx < 3; idx++)
                            graphics.drawImage(attackMarkImage, xs[idx], ys[0], 0);
                    }
                    // minRange 0, maxRange 2 marks a diamond of radius 2: the four adjacent cells, the
                    // four cells two away in a straight line and the four diagonals, twelve in
                    // all.
                    if (maxRange == 2) {
                        for (int idx = 1; idx < 3; idx++)
                            graphics.drawImage(attackMarkImage, xs[0], ys[idx], 0);
                        for (int idx = 1; idx < 3; idx++)
                            graphics.drawImage(attackMarkImage, xs[idx], ys[0], 0);
                        graphics.drawImage(attackMarkImage, xs[0], ys[3], 0);
                        graphics.drawImage(attackMarkImage, xs[0], ys[4], 0);
                        graphics.drawImage(attackMarkImage, xs[3], ys[0], 0);
                        graphics.drawImage(attackMarkImage, xs[4], ys[0], 0);
                        graphics.drawImage(attackMarkImage, xs[1], ys[1], 0);
                        graphics.drawImage(attackMarkImage, xs[2], ys[2], 0);
                        graphics.drawImage(attackMarkImage, xs[1], ys[2], 0);
                        graphics.drawImage(attackMarkImage, xs[2], ys[1], 0);
                    }
                }
                // minRange 1, maxRange 2 marks only the outer eight of those cells and leaves the
                // adjacent ring empty; other minRange and maxRange pairs draw no markers.
                if (minRange == 1 && maxRange == 2) {
                    graphics.drawImage(attackMarkImage, xs[0], ys[3], 0);
                    graphics.drawImage(attackMarkImage, xs[0], ys[4], 0);
                    graphics.drawImage(attackMarkImage, xs[3], ys[0], 0);
                    graphics.drawImage(attackMarkImage, xs[4], ys[0], 0);
                    graphics.drawImage(attackMarkImage, xs[1], ys[1], 0);
                    graphics.drawImage(attackMarkImage, xs[2], ys[2], 0);
                    graphics.drawImage(attackMarkImage, xs[1], ys[2], 0);
                    graphics.drawImage(attackMarkImage, xs[2], ys[1], 0);
                }
            }
            if (commandState < 2 && !isWalking && currentMenu != 27) {
                if (movePathLength >= 2) {
                    // With movePathLength = 5 this draws entries 1, 2 and 3; entry 0 is handled
                    // separately below.
                    for (int idx = 1; idx < movePathLength - 1; idx++) {
                        if (movePath[idx] != null && movePath[idx].reachable) {
                            // State 0 picks the draw by kind using pathTiles[1], while states 1
                            // to 4 each pick one draw of pathTiles[2]; other states draw
                            // nothing.
                            if (movePath[idx].corner == 0) {
                                if (movePath[idx].dir == 2 || movePath[idx].dir == 3)
                                    Painter.drawTransformed(graphics, pathTiles[1], Sprite.TRANS_ROT90, cameraX + movePath[idx].x * tileSize, cameraY + movePath[idx].y * tileSize);
                                if (movePath[idx].dir == 0 || movePath[idx].dir == 1)
                                    graphics.drawImage(pathTiles[1], cameraX + movePath[idx].x * tileSize, cameraY + movePath[idx].y * tileSize, 0);
                            } else {
                                if (movePath[idx].corner == 1)
                                    Painter.drawTransformed(graphics, pathTiles[2], Sprite.TRANS_ROT270, cameraX + movePath[idx].x * tileSize, cameraY + movePath[idx].y * tileSize);
                                if (movePath[idx].corner == 2)
                                    graphics.drawImage(pathTiles[2], cameraX + movePath[idx].x * tileSize, cameraY + movePath[idx].y * tileSize, 0);
                                if (movePath[idx].corner == 3)
                                    Painter.drawTransformed(graphics, pathTiles[2], Sprite.TRANS_ROT180, cameraX + movePath[idx].x * tileSize, cameraY + movePath[idx].y * tileSize);
                                if (movePath[idx].corner == 4)
                                    Painter.drawTransformed(graphics, pathTiles[2], Sprite.TRANS_MIRROR, cameraX + movePath[idx].x * tileSize, cameraY + movePath[idx].y * tileSize);
                            }
                        }
                    }
                }
                // Entry 0 uses pathTiles[0] with one draw per kind 0 to 3; the null checks
                // guard only this entry.
                if (movePathLength > 1 && movePath != null && movePath[0] != null && movePath[0].reachable) {
                    if (movePath[0].dir == 2)
                        Painter.drawTransformed(graphics, pathTiles[0], Sprite.TRANS_ROT270, cameraX + movePath[0].x * tileSize, cameraY + movePath[0].y * tileSize);
                    if (movePath[0].dir == 3)
                        Painter.drawTransformed(graphics, pathTiles[0], Sprite.TRANS_ROT90, cameraX + movePath[0].x * tileSize, cameraY + movePath[0].y * tileSize);
                    if (movePath[0].dir == 0)
                        graphics.drawImage(pathTiles[0], cameraX + movePath[0].x * tileSize, cameraY + movePath[0].y * tileSize, 0);
                    if (movePath[0].dir == 1)
                        Painter.drawTransformed(graphics, pathTiles[0], Sprite.TRANS_ROT180, cameraX + movePath[0].x * tileSize, cameraY + movePath[0].y * tileSize);
                }
                Painter.resetClip(graphics);
                // The cursor is hidden once turnStage reaches 5 or when GameConfig.enemyPhase is
                // set.
                if (turnStage < 5 && !GameConfig.enemyPhase)
                    cursor.draw(graphics, cameraX, cameraY);
            }
            if (commandState == 10 && !GameConfig.enemyPhase)
                cursor.draw(graphics, cameraX, cameraY);

            // Units are drawn after markers and cursor so they appear on top of them.
            drawVisibleUnits(graphics);
            // During stage 6 and later, cycles seven selection frames over the unit at activeTarget;
            // at frameCounter 9 it shows animFrames[4].
            if (turnStage >= 6 && hasTarget)
                graphics.drawImage(attackSelImages[animFrames[frameCounter / 2 % 7]], units[activeTarget].offsetX + cameraX - tileSize / 2, units[activeTarget].offsetY + cameraY - tileSize / 2, 0);
            // Menu 11 shows the skill panel only while locked or blocked and not for banner type
            // 4.
            if (currentMenu == 11 && bannerType != 4)
                if (unitSelected || blocked) {
                    // Cursor y below 120 puts the panel at x = 91, otherwise at x = 5; cursor x
                    // below 160 places it 35 px below the unit's centre, otherwise 93 px above,
                    // and the sixth argument records which of the four cases applied.
                    if (cursor.screenX < 120) {
                        if (cursor.screenY < 160) {
                            drawUnitTip(graphics, 91, units[unitUnderCursor].offsetY + 35 + cameraY, 144, 48, 0, units[unitUnderCursor], unitUnderCursor);
                        } else {
                            drawUnitTip(graphics, 91, units[unitUnderCursor].offsetY - 45 - 48 + cameraY, 144, 48, 1, units[unitUnderCursor], unitUnderCursor);
                        }
                    } else if (cursor.screenY < 160) {
                        drawUnitTip(graphics, 5, units[unitUnderCursor].offsetY + 35 + cameraY, 144, 48, 2, units[unitUnderCursor], unitUnderCursor);
                    } else {
                        drawUnitTip(graphics, 5, units[unitUnderCursor].offsetY - 45 - 48 + cameraY, 144, 48, 3, units[unitUnderCursor], unitUnderCursor);
                    }
                }

            if (currentMenu == 10) {
                // Earlier steps may leave a clip set, so it is widened to the full screen first.
                graphics.setClip(0, 0, 240, 320);
                int boxY = 128;
                int boxX = 0;
                int boxH = 72;
                int boxW = 240;
                graphics.setColor(284795);
                // Fills the 240x72 box inset by 2 px so the frame tiles cover the edge.
                graphics.fillRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
                if (bigFrameTiles != null) {
                    // Fifteen 16 px tiles span the 240 px width on top and bottom, and four tiles
                    // run down each side.
                    for (int col = 0; col < 15; col++) {
                        graphics.drawImage(bigFrameTiles[1], boxX + col * 16, boxY, 0);
                        Painter.drawTransformed(graphics, bigFrameTiles[1], Sprite.TRANS_MIRROR_ROT180, boxX + col * 16, boxY + boxH - 16);
                    }
                    for (int row = 0; row < 4; row++) {
                        graphics.drawImage(bigFrameTiles[2], boxX, boxY + (row << 4), Graphics.TOP | Graphics.LEFT);
                        Painter.drawTransformed(graphics, bigFrameTiles[2], Sprite.TRANS_MIRROR, boxX + boxW - 16, boxY + (row << 4));
                    }
                    // Corners are drawn after the edges so they cover the edge tiles' ends.
                    graphics.drawImage(bigFrameTiles[0], boxX, boxY, Graphics.TOP | Graphics.LEFT);
                    Painter.drawTransformed(graphics, bigFrameTiles[0], Sprite.TRANS_MIRROR, boxX + boxW - 16, boxY);
                    Painter.drawTransformed(graphics, bigFrameTiles[0], Sprite.TRANS_MIRROR_ROT180, boxX, boxY + boxH - 16);
                    Painter.drawTransformed(graphics, bigFrameTiles[0], Sprite.TRANS_ROT180, boxX + boxW - 16, boxY + boxH - 16);
                    graphics.drawImage(bigFrameTiles[3], boxX, boxY, 0);
                    Painter.drawTransformed(graphics, bigFrameTiles[3], Sprite.TRANS_MIRROR, boxX + boxW - 23, boxY);
                    Painter.drawTransformed(graphics, bigFrameTiles[3], Sprite.TRANS_MIRROR_ROT180, boxX, boxY + boxH - 23);
                    Painter.drawTransformed(graphics, bigFrameTiles[3], Sprite.TRANS_ROT180, boxX + boxW - 23, boxY + boxH - 23);
                    if (dialogPortrait != null)
                        graphics.drawImage(dialogPortrait, 160, boxY - 80, 0);
                    graphics.drawImage(bigFrameTiles[4], boxX, boxY - 13, 0);
                }
                // Level name sits above the box.
                Painter.drawOutlinedText(graphics, speakerName, 33, 117, 4544781, 16777215, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                if (descTopLine < descLines.length - 1) {
                    graphics.drawString(descLines[descTopLine], 14, 142, 0);
                    graphics.drawString(descLines[descTopLine + 1], 14, 164, 0);
                } else {
                    graphics.drawString(descLines[descTopLine], 14, 142, 0);
                }
                int textY = 138;
                String label = "5";
                // Alternates bgImages[0] and bgImages[1] every two ticks, centred by the width of
                // image 0; bgImages must be loaded or the catch ends the frame here.
                graphics.drawImage(bgImages[frameCounter / 2 % 2], (240 - bgImages[0].getWidth()) / 2, textY + 45 + 6, Graphics.TOP | Graphics.LEFT);
                // The label moves down 2 px on the second phase so it bobs with the image behind
                // it.
                Painter.drawGlyphText(graphics, label, bgImages[2], (240 - bgImages[0].getWidth()) / 2 + 4, textY + 45 + 2 * (frameCounter / 2 % 2) + 2 + 6);
            }
            if (currentMenu == 18) {
                drawWindow(graphics, (240 - viewWidth) / 2, (320 - viewHeight) / 2, viewWidth, viewHeight);
                // Clips to the window minus 10 px top and bottom so scrolled lines disappear at
                // the edges.
                graphics.setClip((240 - viewWidth) / 2, (320 - viewHeight) / 2 + 10, viewWidth, viewHeight - 20);
                for (int idx = 0; idx < dialogLines.length; idx++) {
                    graphics.setColor(0);
                    // Each line is drawn first in black 1 px right and down, then in colour,
                    // giving a drop shadow.
                    graphics.drawString(dialogLines[idx], 121, (320 - viewHeight) / 2 + 10 + idx * 22 + scrollOffset + 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(16770048);
                    graphics.drawString(dialogLines[idx], 120, (320 - viewHeight) / 2 + 10 + idx * 22 + scrollOffset, Graphics.HCENTER | Graphics.TOP);
                }
                Painter.resetClip(graphics);
            }
            if (currentMenu == 14) {
                if (promptOpen) {
                    drawWindow(graphics, 0, 145, 240, 30);
                    graphics.setColor(16777215);
                    graphics.drawString("C\u00d3 HAY KH\u00d4NG V\u00c0O XX V\u00c0O TH\u00c0NH ? ", 120, 149, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // While promptOpen is false only the empty window is drawn.
                    drawWindow(graphics, 120 - promptWidth / 2, 145, promptWidth, 30);
                }
            }
            if (currentMenu == 16)
                if (subMenuState == 0) {
                    // The panel is fixed at (60, 70) and 120x180; the fill is inset 2 px so the
                    // frame tiles cover its border.
                    graphics.setColor(77638);
                    graphics.fillRect(62, 72, 116, 176);
                    if (hitImages != null) {
                        // Seven 16 px tiles cover the top and bottom, eleven cover each side, and
                        // the right edge sits at 60 + 104 = 164.
                        for (int col = 0; col < 7; col++) {
                            graphics.drawImage(hitImages[1], 60 + col * 16, 70, 0);
                            Painter.drawTransformed(graphics, hitImages[1], Sprite.TRANS_MIRROR_ROT180, 60 + col * 16, 234);
                        }
                        for (int row = 0; row < 11; row++) {
                            graphics.drawImage(hitImages[2], 60, 70 + (row << 4), Graphics.TOP | Graphics.LEFT);
                            Painter.drawTransformed(graphics, hitImages[2], Sprite.TRANS_MIRROR, 164, 70 + (row << 4));
                        }
                        graphics.drawImage(hitImages[0], 60, 70, 0);
                        Painter.drawTransformed(graphics, hitImages[0], Sprite.TRANS_MIRROR, 157, 70);
                        Painter.drawTransformed(graphics, hitImages[0], Sprite.TRANS_MIRROR_ROT180, 60, 227);
                        Painter.drawTransformed(graphics, hitImages[0], Sprite.TRANS_ROT180, 157, 227);
                        graphics.drawImage(hitImages[3], 69, 70, 0);
                        Painter.drawTransformed(graphics, hitImages[3], Sprite.TRANS_MIRROR_ROT180, 69, 239);
                    }
                    for (int idx = 0; idx < GameStrings.menuLabels.length; idx++) {
                        graphics.setColor(16777200);
                        graphics.drawString(GameStrings.menuLabels[idx], 120, 90 + idx * 21 + 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Redraws the selected label outlined on top of the plain list to highlight
                    // it.
                    Painter.drawOutlinedText(graphics, GameStrings.menuLabels[menuLabelIndex], 120, 90 + 21 * menuLabelIndex, 0, 16776960, Graphics.HCENTER | Graphics.TOP);
                } else if (subMenuState == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // MIDP setColor ignores the top byte, so -1 gives the same colour as 0xFFFFFF.
                    graphics.setColor(-1);
                    graphics.drawString("X\u00c1C NH\u1eacN R\u1edcI TR\u00d2 CH\u01a0I \uff01 ", 120, 160, Graphics.HCENTER | Graphics.TOP);
                }
            if (currentMenu == 21) {
                // The 112x48 window at (64, 136) is centred on (120, 160); menus 21 and 22 differ
                // only in their text.
                drawWindow(graphics, 64, 136, 112, 48);
                graphics.setColor(0);
                graphics.drawString("CHI\u1ebeN \u0110\u1ea4U TH\u1ea4T B\u1ea0I ", 120, 152, Graphics.HCENTER | Graphics.TOP);
            }
            if (currentMenu == 22) {
                drawWindow(graphics, 64, 136, 112, 48);
                graphics.setColor(0);
                graphics.drawString("NHI\u1ec6M V\u1ee4 HO\u00c0N TH\u00c0NH ", 120, 152, Graphics.HCENTER | Graphics.TOP);
            }
            // Menu 31 clears the screen, and the continue prompt appears only once canContinue is set.
            if (currentMenu == 31) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawString("NHI\u1ec6M V\u1ee4 TH\u1ea4T B\u1ea0I ", 120, 152, Graphics.HCENTER | Graphics.TOP);
                if (canContinue) {
                    graphics.setColor(16711680);
                    graphics.drawString("PH\u00cdM 0 TI\u1ebeP T\u1ee4C ", 120, 298, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Menu 26 is a full-screen panel whose content depends on statusPage 0 to 4.
            if (currentMenu == 26) {
                graphics.setColor(2301223);
                graphics.fillRect(0, 0, 240, 320);
                // Without barImages, only the plain background fill is drawn.
                if (barImages != null) {
                    graphics.drawImage(barImages[2], 21, 9, 0);
                    graphics.drawImage(barImages[2], 87, 9, 0);
                    graphics.drawImage(barImages[2], 153, 9, 0);
                    Painter.resetClip(graphics);
                    graphics.drawImage(backImage, 0, 0, 0);
                    // Phase 0 shows the player unit's portrait and its label, level, attack and
                    // defence values.
                    if (statusPage == 0) {
                        graphics.drawImage(barImages[3], 100, 63, 0);
                        graphics.setColor(0);
                        graphics.fillRect(18, 64, 80, 80);
                        graphics.drawImage(friendHead, 18, 64, 0);
                        drawBorderedBox(graphics, 18, 64, 80, 80, 0);
                        graphics.drawImage(barImages[5], 22, 158, 0);
                        graphics.drawImage(barImages[6], 22, 196, 0);
                        graphics.setColor(16776960);
                        graphics.drawString(units[GameConfig.selectedUnit].label, 145, 70, 0);
                        // StringBuffer.append turns the int into text for drawString.
                        graphics.drawString(new StringBuffer().append(units[GameConfig.selectedUnit].level).toString(), 155, 110, 0);
                        graphics.drawString(new StringBuffer().append(units[GameConfig.selectedUnit].attack).toString(), 92, 158, 0);
                        graphics.drawString(new StringBuffer().append(units[GameConfig.selectedUnit].defence).toString(), 92, 196, 0);
                    }
                    // Phase 1 shows a scrolled list of ten items with a scroll bar and an
                    // eight-slot grid.
                    if (statusPage == 1) {
                        graphics.setColor(71732);
                        graphics.fillRect(20, 63, 64, 17);
                        graphics.fillRect(140, 63, 53, 17);
                        graphics.drawImage(barImages[8], 22, 65, 0);
                        graphics.drawImage(barImages[9], 142, 65, 0);
                        for (int row = 0; row < 6; row++)
                            graphics.drawImage(barImages[10], 20, 84 + row * 23, 0);
                        // Highlight row is relative to the scroll position, so listCursor must lie
                        // within the six rows shown from listTop.
                        graphics.drawImage(barImages[11], 20, 84 + 23 * (listCursor - listTop), 0);
                        // Clip limits list text to the 136 px list area so scrolled-off items are
                        // hidden.
                        graphics.setClip(20, 84, 21, 136);
                        graphics.setColor(16711680);
                        // Always draws ten entries, so listItems needs at least ten.
                        for (int row = 0; row < 10; row++)
                            graphics.drawString(listItems[row], 32, 84 + row * 23 - listTop * 23, Graphics.HCENTER | Graphics.TOP);
                        Painter.resetClip(graphics);
                        // scroll bar beside the list
                        int color = 201766;
                        int panelH = 136;
                        int panelW = 8;
                        int panelY = 84;
                        int panelX = 10;
                        // Scroll-bar step; with listSize 10 each row is 12 px, and listCursor 3
                        // puts the thumb at 84 + 7 + 36 = 127.
                        int rowH = 122 / listSize;
                        graphics.setColor(color);
                        graphics.fillRect(panelX, panelY, panelW, panelH);
                        graphics.drawImage(barImages[7], panelX + 1, panelY, 0);
                        Painter.drawTransformed(graphics, barImages[7], Sprite.TRANS_ROT180, panelX + 1, panelY + 130);
                        graphics.setColor(31487);
                        graphics.fillRect(panelX + 1, panelY + 7 + listCursor * rowH, 6, 12);
                        // Slots form a 4x2 grid 24 px apart, with the first slot also marked by
                        // barImages[12].
                        for (int idx = 0; idx < 8; idx++) {
                            if (idx < 4) {
                                graphics.drawImage(barImages[13], 142 + idx * 24 - 20, 84, 0);
                            } else {
                                graphics.drawImage(barImages[13], 142 + 24 * (idx - 4) - 20, 108, 0);
                            }
                            if (idx == 0) {
                                graphics.drawImage(barImages[12], 142 + idx * 24 - 20, 84, 0);
                            }
                        }
                        drawBorderedBox(graphics, 122, 137, 93, 83, 1);
                        drawPanel(graphics, 20, 224, 1);
                    }
                    // Phase 2 draws a fixed layout of boxes and markers with no unit data.
                    if (statusPage == 2) {
                        graphics.drawImage(barImages[3], 100, 63, 0);
                        drawBorderedBox(graphics, 22, 64, 72, 72, 0);
                        graphics.drawImage(barImages[14], 22, 141, 0);
                        drawPanel(graphics, 22, 160, 0);
                        graphics.drawImage(barImages[15], 140, 156, 0);
                        graphics.drawImage(barImages[12], 120, 171, 0);
                        graphics.drawImage(barImages[12], 120, 196, 0);
                        graphics.drawImage(barImages[12], 120, 221, 0);
                        graphics.drawImage(barImages[12], 149, 223, 0);
                        graphics.drawImage(barImages[12], 174, 223, 0);
                        graphics.drawImage(barImages[12], 156, 147, 0);
                        graphics.drawImage(barImages[12], 195, 148, 0);
                        graphics.drawImage(barImages[12], 195, 174, 0);
                        graphics.drawImage(barImages[12], 195, 200, 0);
                        graphics.setColor(933469);
                        graphics.fillRect(120, 248, 97, 30);
                    }
                    // Phase 3 draws eighteen 22 px slots in a 3x6 grid.
                    if (statusPage == 3) {
                        graphics.drawImage(barImages[16], 22, 60, 0);
                        for (int idx = 0; idx < 18; idx++)
                            graphics.drawImage(barImages[17], 22 + idx % 3 * 22, 80 + idx / 3 * 22, 0);
                        graphics.drawImage(barImages[3], 100, 63, 0);
                        drawPanel(graphics, 20, 224, 1);
                        drawBorderedBox(graphics, 100, 148, 117, 64, 1);
                    }
                    // Phase 4 draws twenty-seven slots in a 9x3 grid above two 99x110 boxes.
                    if (statusPage == 4) {
                        Painter.drawOutlinedText(graphics, "TRANG B\u1eca LI\u1ec6T BI\u1ec2U ", 120, 55, 426438, 16777215, Graphics.HCENTER | Graphics.TOP);
                        for (int idx = 0; idx < 27; idx++)
                            graphics.drawImage(barImages[17], 21 + idx % 9 * 22, 79 + idx / 9 * 22, 0);
                        graphics.setColor(74291);
                        graphics.fillRect(21, 149, 198, 24);
                        graphics.setColor(16777215);
                        graphics.drawString("TR\u01af\u1edaC M\u1eb6T V\u1eacT PH\u1ea8M ", 65, 151, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("\u0110\u00c3 TRANG B\u1eca V\u1eacT PH\u1ea8M ", 175, 151, Graphics.HCENTER | Graphics.TOP);
                        drawBorderedBox(graphics, 21, 177, 99, 110, 1);
                        drawBorderedBox(graphics, 120, 177, 99, 110, 1);
                    }
                    // Drawn for every phase, after the phase content.
                    graphics.drawImage(cloudImage, 152, 300, 0);
                }
            }
            if (currentMenu == 25)
                drawPhaseOverlay(graphics);
            if (currentMenu == 27) {
                // Panel grows or shrinks with bannerHeight, centred vertically.
                int bannerH = bannerHeight;
                drawWidePanel(graphics, 0, (320 - bannerH) / 2, 240, bannerH);
                graphics.setColor(16777215);
                // Text appears only at full height; bannerType 0 adds the chapter number, and type
                // 4 or any unlisted type draws none.
                if (bannerH == 48) {
                    if (bannerType == 0)
                        Painter.drawOutlinedText(graphics, new StringBuffer("TH\u1ee8 ").append(roundNumber).append("HI\u1ec6P ").toString(), 120, (320 - bannerH) / 2 + 13, 4544781, 16777215, Graphics.HCENTER | Graphics.TOP);
                    if (bannerType == 1)
                        Painter.drawOutlinedText(graphics, "PHE TA B\u1eaeT \u0110\u1ea6U ", 120, (320 - bannerH) / 2 + 13, 4544781, 16777215,
                                Graphics.HCENTER | Graphics.TOP);
                    if (bannerType == 2)
                        Painter.drawOutlinedText(graphics, "PHE TA K\u1ebeT TH\u00daC ", 120, (320 - bannerH) / 2 + 13, 4544781, 16777215, Graphics.HCENTER | Graphics.TOP);
                    if (bannerType == 3)
                        Painter.drawOutlinedText(graphics, "\u0110\u1ecaCH QU\u00c2N B\u1eaeT \u0110\u1ea6U ", 120, (320 - bannerH) / 2 + 13,
                                4544781, 16777215, Graphics.HCENTER | Graphics.TOP);
                    if (bannerType == 5)
                        Painter.drawOutlinedText(graphics, "\u0110\u1ecaCH QU\u00c2N K\u1ebeT TH\u00daC ", 120, (320 - bannerH) / 2 + 13,
                                4544781, 16777215, Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (currentMenu == 28) {
                drawBigPanel(graphics, 20, 50, 200, 200);
                graphics.setColor(16777215);
                graphics.drawString("NHI\u1ec6M V\u1ee4 ", 120, 55, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("TH\u1eaeNG L\u1ee2I \u0110I\u1ec0U KI\u1ec6N \uff1a ", 120, 77, Graphics.HCENTER | Graphics.TOP);
                // One GameConfig.stage selects both texts, so both arrays must be at least that
                // long.
                graphics.drawString(GameStrings.winConditions[GameConfig.stage], 120, 99, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u0110I\u1ec0U KI\u1ec6N TH\u1ea4T B\u1ea0I \uff1a ", 120, 121, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(GameStrings.loseConditions[GameConfig.stage], 120, 143, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16773120);
                // Prompt is shown for five ticks and hidden for five.
                if (frameCounter / 5 % 2 == 0)
                    graphics.drawString("PH\u00cdM 0 ", 120, 223, Graphics.HCENTER | Graphics.TOP);
            }
            if (currentMenu == 29)
                drawSoundToggle(graphics);
            if (currentMenu == 30)
                drawHelpScreen(graphics);
            // Menu 17 replaces the screen with a single centred outlined message.
            if (currentMenu == 17) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Painter.drawOutlinedText(graphics, "C\u1ea4P B\u1eacC T\u0102NG L\u00caN ", 120, 138, 16743936, 16770048, Graphics.HCENTER | Graphics.TOP);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

	/*
	 * Draws the screens for a 240x320 canvas: a framed panel of icons clipped from one strip image,
	 * and paged text screens for info and help lines. Both text screens treat linesPerPage as the number
	 * of lines per page, so it must be positive. They page by infoPage or helpPage, and barImages must
	 * be loaded before drawPanel runs.
	 */


    // Draws one 25x13 frame of the vertical icon strip.
    private void drawTabIcon(Graphics g, int x, int y, int iconIndex) {
        g.setClip(x, y, 25, 13);
        // Shifting the strip up by iconIndex*13 puts that frame inside the clip; index 3 draws at
        // y-39, showing strip rows 39 to 51.
        g.drawImage(this.barImages[4], x, y - (iconIndex * 13), 0);
        // Without this reset, later drawing would stay confined to the 25x13 box.
        Painter.resetClip(g);
    }

    /**
     * Type 0 draws a half-width panel with all 8 icons in one column; type 1 draws a full-width
     * panel with two columns of 4. Any other type draws nothing.
     */
    private void drawPanel(Graphics g, int beginX, int beginY, int type) {
        int i;
        if (type == 0) {
            g.setColor(5002811);
            // With beginX 10 the inner width is 220, so this panel is 220/2-10 = 100 wide.
            g.fillRect(beginX, beginY, ((240 - (beginX << 1)) / 2) - 10, 118);
            g.setColor(4742744);
            g.fillRect(beginX + 1, beginY + 1, (((240 - (beginX << 1)) / 2) - 2) - 10, 116);
            for (i = 0; i < 8; i++) {
                // Icons sit 14 px apart, leaving a 1 px gap between 13 px frames.
                drawTabIcon(g, beginX + 3, (i * 14) + (beginY + 3), i);
            }
        }
        if (type == 1) {
            g.setColor(5002811);
            g.fillRect(beginX, beginY, 240 - (beginX << 1), 62);
            g.setColor(4742744);
            g.fillRect(beginX + 1, beginY + 1, (240 - (beginX << 1)) - 2, 60);
            for (i = 0; i < 4; i++) {
                drawTabIcon(g, beginX + 3, (i * 14) + (beginY + 3), i);
            }
            for (i = 0; i < 4; i++) {
                // The second column starts half the panel width to the right and shows icons 4 to
                // 7.
                drawTabIcon(g, (beginX + 3) + ((240 - (beginX << 1)) / 2), (i * 14) + (beginY + 3), i + 4);
            }
            return;
        }
    }

    private void drawInfoScreen(Graphics g) {
        int i;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("TH\u00d4NG TIN", 120, 10, Graphics.HCENTER | Graphics.TOP);
        if (this.infoText != null) {
            if (this.infoPage < this.infoText.length / this.linesPerPage) {
                for (i = 0 + (this.infoPage * this.linesPerPage); i < (0 + (this.infoPage * this.linesPerPage)) + this.linesPerPage; i++) {
                    // Rows start at y 62 and step 22 px.
                    g.drawString(this.infoText[i], 10, (62 + ((i - (this.infoPage * this.linesPerPage)) * 22)), 0);
                }
            } else {
                for (i = 0 + (this.infoPage * this.linesPerPage); i < (0 + (this.infoPage * this.linesPerPage)) + (this.infoText.length % this.linesPerPage); i++) {
                    g.drawString(this.infoText[i], 10, (62 + ((i - (this.infoPage * this.linesPerPage)) * 22)), 0);
                }
            }
        }
        if (this.hasMoreInfo) {
            g.setColor(16777215);
            g.drawString("L\u1eacT T\u1edc ", 10, 298, 0);
        }
    }

    private void drawHelpScreen(Graphics g) {
        int i;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("TR\u1ee2 GI\u00daP ", 120, 0, Graphics.HCENTER | Graphics.TOP);
        if (this.helpLines != null) {
            if (this.helpPage < this.helpLines.length / this.linesPerPage) {
                for (i = 0 + (this.helpPage * this.linesPerPage); i < (0 + (this.helpPage * this.linesPerPage)) + this.linesPerPage; i++) {
                    // Lines are centred at x 120.
                    g.drawString(this.helpLines[i], 120, (22 + ((i - (this.helpPage * this.linesPerPage)) * 22)), Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                for (i = 0 + (this.helpPage * this.linesPerPage); i < (0 + (this.helpPage * this.linesPerPage)) + (this.helpLines.length % this.linesPerPage); i++) {
                    g.drawString(this.helpLines[i], 120, (22 + ((i - (this.helpPage * this.linesPerPage)) * 22)), Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // The paging hint is drawn only when hasMoreHelp is set.
        if (this.hasMoreHelp) {
            g.setColor(16777215);
            g.drawString("L\u1eacT T\u1edc ", 0, 298, 0);
        }
    }

	/*
	 * Drives the game from its own thread: run() loops forever and does one frame of work at most once
	 * every frameLimitMs milliseconds. Each frame sets footerLeft and buttonImage for the current
	 * mode, and for currentMenu when in mode 8. It then runs the logic for mode, calls repaint() and
	 * advances the shared frameCounter. Key presses reach this code only as static held-flags such as
	 * fireHeld and backHeld, and every handler calls clearKeyStates() before acting, so one press
	 * triggers one action. Handlers change screens through setMode and setMenu, and mode 8 ends every
	 * frame with saveToGameState.
	 */
	/**
	 * repaint() is inherited from Canvas and called once per executed frame; Runnable lets a thread
	 * drive the endless run() loop.
	 */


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
                    // Footer images by mode: mode 2 depends on confirmState and mode 8 on
                    // currentMenu. Any mode not listed gets no images.
                    switch (mode) {
                        case 2:
                            if (this.confirmState == 0) {
                                this.footerLeft = this.upImage;
                                this.buttonImage = null;
                                break;
                            }
                            this.footerLeft = null;
                            this.buttonImage = null;
                            break;

                        // Modes 3 and 4 show only downImage; mode 12 further down shows both
                        // images.
                        case 3:
                            this.footerLeft = null;
                            this.buttonImage = this.downImage;
                            break;

                        case 4:
                            this.footerLeft = null;
                            this.buttonImage = this.downImage;
                            break;

                        case 8:
                            // Menus 14, 16, 19, 23, 24, 25 and 29 show both images. Menu 11 shows
                            // only aloneImage on the left; 12, 18 and 30 show only downImage; 21,
                            // 26, 27, 28 and 31 show none. Other menus keep the previous frame's
                            // images, because this switch has no default.
                            switch (currentMenu) {
                                case 11:
                                    this.footerLeft = this.aloneImage;
                                    this.buttonImage = null;
                                    break;

                                case 12:
                                    this.footerLeft = null;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 14:
                                    this.footerLeft = this.upImage;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 16:
                                    this.footerLeft = this.upImage;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 18:
                                    this.footerLeft = null;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 19:
                                    this.footerLeft = this.upImage;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 21:
                                    this.footerLeft = null;
                                    this.buttonImage = null;
                                    break;

                                case 23:
                                    this.footerLeft = this.upImage;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 24:
                                    this.footerLeft = this.upImage;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 25:
                                    this.footerLeft = this.upImage;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 26:
                                    this.footerLeft = null;
                                    this.buttonImage = null;
                                    break;

                                case 27:
                                    this.footerLeft = null;
                                    this.buttonImage = null;
                                    break;

                                case 28:
                                    this.footerLeft = null;
                                    this.buttonImage = null;
                                    break;

                                case 29:
                                    this.footerLeft = this.upImage;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 30:
                                    this.footerLeft = null;
                                    this.buttonImage = this.downImage;
                                    break;

                                case 31:
                                    this.footerLeft = null;
                                    this.buttonImage = null;
                                    break;
                            }
                            break;

                        case 12:
                            this.footerLeft = this.upImage;
                            this.buttonImage = this.downImage;
                            break;

                        default:
                            this.footerLeft = null;
                            this.buttonImage = null;
                            break;
                    }
                    // A hidden canvas does no game logic this frame; only the music choice is
                    // made.
                    if (isHidden) {
                        this.setMusicTrack(0);
                    } else {
                        switch (this.mode) {
                            case 0:
                                {
                                    this.setMusicTrack(5);
                                    ImageSet effect = this.effectPlayer;
                                    // Intro timing: timer counts frames, and a step ends once
                                    // the count passes its limit (10, 15, 20, 5, 5 and 20 for
                                    // steps 0 and 2 to 6). Step 0 therefore lasts 11 frames, about
                                    // 550 ms at 50 ms per frame.
                                    effect.timer++;
                                    switch (effect.step) {
                                        case 0:
                                            if (effect.timer > 10) {
                                                effect.step++;
                                                effect.timer = 0;
                                            }
                                            break;

                                        case 1:
                                            // Step 1 waits for a key instead of time: fire turns
                                            // sound on, back turns it off, and either one starts
                                            // the next step with the count reset.
                                            if (fireHeld) {
                                                clearKeyStates();
                                                effect.owner.soundOn = true;
                                                effect.step++;
                                                effect.timer = 0;
                                            }
                                            if (backHeld) {
                                                clearKeyStates();
                                                effect.owner.soundOn = false;
                                                effect.step++;
                                                effect.timer = 0;
                                            }
                                            break;

                                        case 2:
                                            if (effect.timer > 15) {
                                                effect.step++;
                                                effect.timer = 0;
                                            }
                                            break;

                                        case 3:
                                            if (effect.timer > 20) {
                                                effect.step++;
                                                effect.timer = 0;
                                            }
                                            break;

                                        case 4:
                                            if (effect.timer > 5) {
                                                effect.step++;
                                                effect.timer = 0;
                                            }
                                            break;

                                        case 5:
                                            if (effect.timer > 5) {
                                                effect.step++;
                                                effect.timer = 0;
                                            }
                                            break;

                                        case 6:
                                            if (effect.timer > 20) {
                                                effect.step++;
                                                effect.timer = 0;
                                                // The last step hands over to mode 1.
                                                effect.owner.setMode(1);
                                            }
                                            break;
                                    }
                                }
                                break;

                            case 1:
                                {
                                    // Loading pass. Within a single frame it drops the level data,
                                    // loads the menu images, calls probeRecordStore(), then moves
                                    // to mode 2. refreshAndCount() is called between the steps.
                                    this.refreshAndCount();
                                    this.moveGrid = null;
                                    this.routeGrid = null;
                                    this.moveQueue = null;
                                    this.routeQueue = null;
                                    this.refreshAndCount();
                                    // Slots are nulled but the arrays are kept, so units and items
                                    // must already exist before mode 1 runs.
                                    for (int idx = 0; idx < this.units.length; idx++) {
                                        this.units[idx] = null;
                                    }

                                    for (int idx = 0; idx < this.items.length; idx++) {
                                        this.items[idx] = null;
                                    }

                                    this.refreshAndCount();
                                    this.menuOptionIndex = 0;
                                    this.menuBackground = Painter.loadImage("/menu/m0.png");
                                    this.windowTiles = new Image[3];
                                    // The array is new, so every slot is null and /ui/k0.png to
                                    // /ui/k2.png all load on each pass.
                                    for (int idx = 0; idx < this.windowTiles.length; idx++) {
                                        if (this.windowTiles[idx] == null) {
                                            this.windowTiles[idx] = Painter.loadImage((new StringBuffer("/ui/k"))
                                                    .append(idx).append(".png").toString());
                                        }
                                    }

                                    this.refreshAndCount();
                                    if (this.background == null) {
                                        this.background = Painter.loadImage("/j/j11.png");
                                    }
                                    this.refreshAndCount();
                                    this.probeRecordStore();
                                    this.refreshAndCount();
                                    // Everything loads inside this one frame, so the repaint that
                                    // follows already runs with mode 2.
                                    this.setMode(2);
                                }
                                break;

                            case 2:
                                this.handleMainMenuInput();
                                break;

                            case 3:
                                {
                                    // Fire turns the page only when paging is enabled. The press
                                    // is cleared first, so holding fire does not flip several
                                    // pages.
                                    if (this.hasMoreHelp && fireHeld) {
                                        clearKeyStates();
                                        this.helpPage++;
                                        // Wraps to page 0 after the last page. With 7 rows and
                                        // linesPerPage 3, the last page is (7 - 1) / 3 = 2.
                                        if (this.helpPage > (this.helpLines.length - 1) / this.linesPerPage) {
                                            this.helpPage = 0;
                                        }
                                    }
                                    // Back leaves to mode 1 whether or not paging is enabled.
                                    if (backHeld) {
                                        clearKeyStates();
                                        this.setMode(1);
                                    }
                                }
                                break;

                            case 4:
                                {
                                    // Same paging as mode 3, over infoText with infoPage.
                                    if (this.hasMoreInfo && fireHeld) {
                                        clearKeyStates();
                                        this.infoPage++;
                                        if (this.infoPage > (this.infoText.length - 1) / this.linesPerPage) {
                                            this.infoPage = 0;
                                        }
                                    }
                                    if (backHeld) {
                                        clearKeyStates();
                                        this.setMode(1);
                                    }
                                }
                                break;

                            case 5:
                                {
                                    // The table is sized by introStory.length, but only paragraphs
                                    // 0 to 5 are wrapped, each to width 208. This matches mode 6,
                                    // which ends after paragraph 5.
                                    this.dialogTable = new String[GameStrings.introStory.length][];
                                    this.refreshAndCount();
                                    this.dialogTable[0] = Painter.wrapText(GameStrings.introStory[0], 208);
                                    this.refreshAndCount();
                                    this.dialogTable[1] = Painter.wrapText(GameStrings.introStory[1], 208);
                                    this.refreshAndCount();
                                    this.dialogTable[2] = Painter.wrapText(GameStrings.introStory[2], 208);
                                    this.refreshAndCount();
                                    this.dialogTable[3] = Painter.wrapText(GameStrings.introStory[3], 208);
                                    this.refreshAndCount();
                                    this.dialogTable[4] = Painter.wrapText(GameStrings.introStory[4], 208);
                                    this.refreshAndCount();
                                    this.dialogTable[5] = Painter.wrapText(GameStrings.introStory[5], 208);
                                    this.refreshAndCount();
                                    // Playback starts at the first paragraph with its timer at 0;
                                    // the switch to mode 6 follows in the same frame.
                                    this.messageIndex = 0;
                                    this.storyScroll = 0;
                                    this.refreshAndCount();
                                    this.refreshAndCount();
                                    this.refreshAndCount();
                                    this.setMode(6);
                                }
                                break;

                            case 6:
                                {
                                    this.setMusicTrack(1);
                                    // Display time grows with wrapped length: a paragraph ends
                                    // once storyScroll exceeds rows * 20 + 320. A 4-row paragraph
                                    // needs more than 400, which is reached at 402 after 134
                                    // frames, about 6.7 s.
                                    this.storyScroll += 3;
                                    if (this.storyScroll > this.dialogTable[this.messageIndex].length * 20 + 320) {
                                        this.storyScroll = 0;
                                        this.messageIndex++;
                                    }
                                    // After the sixth paragraph, or on confirm at any point, play
                                    // returns to mode 1.
                                    if (this.messageIndex > 5) {
                                        this.setMode(1);
                                    }
                                    if (confirmHeld) {
                                        clearKeyStates();
                                        this.setMode(1);
                                    }
                                }
                                break;

                            case 7:
                                this.startLevel();
                                break;

                            case 8:
                                {
                                    // Mode 8 runs the in-level sub-screens. Whichever one ran,
                                    // saveToGameState() follows in the same frame.
                                    switch (currentMenu) {
                                        case 10:
                                            // descLines is shown two rows at a time. With 6 rows,
                                            // presses at descTopLine 0 and 2 move it to 2 and 4. At
                                            // 4 the test 4 + 1 >= 5 holds, so the next press
                                            // resets descTopLine, opens menu 11, locks input, clears
                                            // temporary images and advances GameConfig.phase.
                                            if (!inputLocked)
                                            {
                                                if (this.descTopLine + 1 >= this.descLines.length - 1)
                                                {
                                                    if (selectHeld || fireHeld) {
                                                        clearKeyStates();
                                                        this.descTopLine = 0;
                                                        this.setMenu(11);
                                                        inputLocked = true;
                                                        this.clearTempImages();
                                                        GameConfig.phase++;
                                                    }
                                                }
                                                else
                                                {
                                                    if (selectHeld || fireHeld) {
                                                        clearKeyStates();
                                                        this.descTopLine += 2;
                                                    }
                                                }
                                            }
                                            break;

                                        case 11:
                                            {
                                                // This branch runs when no script is running and the
                                                // player acts; the else branch lets the script drive
                                                // by faking key presses.
                                                if (!GameConfig.scriptRunning)
                                                {
                                                    // Track 2 plays for bannerType 0 to 2 and track 3
                                                    // from 3 upward.
                                                    if (this.bannerType < 3) {
                                                        this.setMusicTrack(2);
                                                    }
                                                    else {
                                                        this.setMusicTrack(3);
                                                    }
                                                    // Every bannerType except 4 turns a pending
                                                    // bannerPending request into menu 27. The request
                                                    // is cleared first, so the banner opens once.
                                                    if (this.bannerType == 0 || this.bannerType == 1 || this.bannerType == 2 || this.bannerType == 3 || this.bannerType == 5)
                                                    {
                                                        if (this.bannerPending) {
                                                            this.bannerPending = false;
                                                            this.setMenu(27);
                                                        }
                                                    }
                                                    // Blink counters advance only while a direction is
                                                    // held, and wrap after 999.
                                                    if (upHeld || downHeld || leftHeld || rightHeld)
                                                    {
                                                        this.repeatTimer++;
                                                        this.holdTimer++;
                                                        if (this.repeatTimer > 999) {
                                                            this.repeatTimer = 0;
                                                        }
                                                        if (this.holdTimer > 999) {
                                                            this.holdTimer = 0;
                                                        }
                                                    }
                                                    if (this.scriptCommandPending)
                                                    {
                                                        String cmd = ((String)null).substring(0, 2);
                                                        int arg = Integer.parseInt(((String)null).substring(2));
                                                        if (cmd.equals("go"))
                                                        {
                                                            this.resetView(arg / 100, arg % 100);
                                                            this.scriptCommandPending = false;
                                                        }
                                                        if (cmd.equals("to"))
                                                        {
                                                            int chapter = arg / 10000;
                                                            int stage = arg % 10000 / 100;
                                                            int step = arg % 100;
                                                            this.levelIndex = chapter;
                                                            this.setMode(7);
                                                            this.scriptCommandPending = false;
                                                        }
                                                        if (cmd.equals("sg"))
                                                        {
                                                            this.showDialog(arg / 1000000, arg % 1000000 / 10000);
                                                            this.scriptCommandPending = false;
                                                        }
                                                        if (cmd.equals("cs"))
                                                        {
                                                            this.setMenu(arg);
                                                            this.scriptCommandPending = false;
                                                        }
                                                    }
                                                    if (starHeld) {
                                                        clearKeyStates();
                                                    }
                                                    if (poundHeld) {
                                                        clearKeyStates();
                                                    }
                                                    // Confirm cycles the view through the stored
                                                    // positions, but only when commandState is 0 and at least
                                                    // one position exists.
                                                    if (confirmHeld)
                                                    {
                                                        clearKeyStates();
                                                        if (this.commandState == 0 && this.friendCount > 0)
                                                        {
                                                            this.resetView(this.friendCols[this.nextFriend], this.friendRows[this.nextFriend]);
                                                            this.nextFriend++;
                                                            // With friendCount 3, successive presses visit
                                                            // entries 0, 1, 2, then 0 again.
                                                            if (this.nextFriend > this.friendCount - 1) {
                                                                this.nextFriend = 0;
                                                            }
                                                        }
                                                    }
                                                    if (key1Held) {
                                                        clearKeyStates();
                                                    }
                                                    if (key7Held) {
                                                        clearKeyStates();
                                                    }
                                                    if (key3Held) {
                                                        clearKeyStates();
                                                    }
                                                    if (key9Held) {
                                                        clearKeyStates();
                                                    }
                                                    // While bannerType is 4, updateTurnPhases() runs
                                                    // instead and fire does not open menu 16.
                                                    if (this.bannerType == 4) {
                                                        this.updateTurnPhases();
                                                    }
                                                    else if (fireHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.setMenu(16);
                                                    }
                                                }
                                                else
                                                {
                                                    // Script branch: track 1 plays and runScript() runs
                                                    // on every frame of it.
                                                    this.setMusicTrack(1);
                                                    if (this.isFocusing)
                                                    {
                                                        this.repeatTimer = 100;
                                                        this.holdTimer = 100;
                                                        // The walk fakes one key at a time, columns first,
                                                        // then rows once the column matches. With tileWidth
                                                        // 24 and cursor.offsetX 48 the cursor is in column
                                                        // 2, so a target focusCol of 4 sets rightHeld.
                                                        if (this.focusCol > this.cursor.offsetX / this.tileWidth)
                                                        {
                                                            rightHeld = true;
                                                        }
                                                        else if (this.focusCol < this.cursor.offsetX / this.tileWidth)
                                                        {
                                                            leftHeld = true;
                                                        }
                                                        else
                                                        {
                                                            rightHeld = false;
                                                            leftHeld = false;
                                                            // The horizontal flags are cleared before the row is
                                                            // compared.
                                                            if (this.focusRow > this.cursor.offsetY / this.tileWidth)
                                                            {
                                                                downHeld = true;
                                                            }
                                                            else if (this.focusRow < this.cursor.offsetY / this.tileWidth)
                                                            {
                                                                upHeld = true;
                                                            }
                                                            else
                                                            {
                                                                // On arrival every key is cleared, the target and
                                                                // blink counters reset, and GameConfig.phase is
                                                                // advanced.
                                                                clearKeyStates();
                                                                this.isFocusing = false;
                                                                this.focusCol = 0;
                                                                this.focusRow = 0;
                                                                this.repeatTimer = 0;
                                                                this.holdTimer = 0;
                                                                GameConfig.phase++;
                                                            }
                                                        }
                                                    }
                                                    this.runScript();
                                                }
                                                // Both branches end with refreshUnitState() and
                                                // update(), whether the player or the script is
                                                // acting.
                                                this.refreshUnitState();
                                                this.update();
                                            }
                                            break;

                                        case 14:
                                            {
                                                // Bar height follows frameCounter: 32, 48, 64, then
                                                // 120 with promptOpen set at frame 3. Later frames
                                                // leave it unchanged.
                                                if (frameCounter == 0) {
                                                    this.promptWidth = 32;
                                                }
                                                if (frameCounter == 1) {
                                                    this.promptWidth = 48;
                                                }
                                                if (frameCounter == 2) {
                                                    this.promptWidth = 64;
                                                }
                                                if (frameCounter == 3) {
                                                    this.promptWidth = 120;
                                                    this.promptOpen = true;
                                                }
                                                if (backHeld) {
                                                    this.setMenu(11);
                                                }
                                            }
                                            break;

                                        case 15:
                                            // Scrolls one pixel per frame, only when the text is
                                            // taller than the view. With 8 rows and viewHeight
                                            // 128, 7 * 22 = 154 > 108, so it scrolls down to the
                                            // floor of -(6 * 22) = -132 and stays there.
                                            if ((this.dialogLines.length - 1) * 22 > this.viewHeight - 20)
                                            {
                                                this.scrollOffset--;
                                                if (this.scrollOffset < -((this.dialogLines.length - 2) * 22)) {
                                                    this.scrollOffset = -((this.dialogLines.length - 2) * 22);
                                                }
                                            }
                                            if (backHeld)
                                            {
                                                clearKeyStates();
                                                // Back returns to menu 16.
                                                this.setMenu(16);
                                            }
                                            break;

                                        case 16:
                                            {
                                                if (this.subMenuState == 0)
                                                {
                                                    if (upHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.menuLabelIndex--;
                                                        if (this.menuLabelIndex < 0) {
                                                            // Up wraps from the first row to the last menu
                                                            // label.
                                                            this.menuLabelIndex = GameStrings.menuLabels.length - 1;
                                                        }
                                                    }
                                                    if (downHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.menuLabelIndex++;
                                                        if (this.menuLabelIndex > GameStrings.menuLabels.length - 1) {
                                                            this.menuLabelIndex = 0;
                                                        }
                                                    }
                                                    if (backHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.setMenu(11);
                                                    }
                                                    if (fireHeld || selectHeld)
                                                    {
                                                        clearKeyStates();
                                                        // Rows 0, 1 and 2 open menus 28, 29 and 30, and row
                                                        // 3 asks for confirmation. Row 4 resets the party,
                                                        // sets bannerType 2 and queues the banner before
                                                        // returning to menu 11. Any other row does nothing.
                                                        switch (this.menuLabelIndex)
                                                        {
                                                            default:
                                                                break;

                                                            case 0:
                                                                this.setMenu(28);
                                                                break;

                                                            case 1:
                                                                this.setMenu(29);
                                                                break;

                                                            case 2:
                                                                this.setMenu(30);
                                                                break;

                                                            case 3:
                                                                this.subMenuState = 1;
                                                                break;

                                                            case 4:
                                                                this.resetPartyStates();
                                                                this.bannerType = 2;
                                                                this.bannerPending = true;
                                                                this.setMenu(11);
                                                                break;
                                                        }
                                                    }
                                                }
                                                // This is checked after state 0 in the same frame.
                                                // The press that set state 1 was already cleared, so
                                                // it cannot also confirm.
                                                if (this.subMenuState == 1)
                                                {
                                                    if (fireHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.loadProgress = 0;
                                                        this.setMode(1);
                                                    }
                                                    if (backHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.subMenuState = 0;
                                                    }
                                                }
                                            }
                                            break;

                                        case 17:
                                            // After frameCounter passes 30, input is unlocked and
                                            // play returns to menu 11.
                                            if (frameCounter > 30)
                                            {
                                                inputLocked = false;
                                                this.setMenu(11);
                                            }
                                            break;

                                        case 18:
                                            // Same scroll test and floor as menu 15, but 10 pixels
                                            // per frame.
                                            if ((this.dialogLines.length - 1) * 22 > this.viewHeight - 20)
                                            {
                                                this.scrollOffset -= 10;
                                                if (this.scrollOffset < -((this.dialogLines.length - 2) * 22)) {
                                                    this.scrollOffset = -((this.dialogLines.length - 2) * 22);
                                                }
                                            }
                                            if (backHeld) {
                                                clearKeyStates();
                                            }
                                            break;

                                        case 21:
                                            // When the countdown ends, input is unlocked and play
                                            // returns to mode 1.
                                            this.menuCountdown--;
                                            if (this.menuCountdown <= 0)
                                            {
                                                this.menuCountdown = 0;
                                                inputLocked = false;
                                                this.setMode(1);
                                            }
                                            break;

                                        case 22:
                                            // When the countdown ends, levelIndex 2 becomes 3
                                            // before mode 7, so the check for 4 below cannot also
                                            // fire in that frame. Any other value stays here, with
                                            // menuCountdown pinned at 0 on each later frame.
                                            this.menuCountdown--;
                                            if (this.menuCountdown <= 0)
                                            {
                                                this.menuCountdown = 0;
                                                inputLocked = false;
                                                if (this.levelIndex == 2)
                                                {
                                                    this.levelIndex++;
                                                    this.setMode(7);
                                                }
                                                if (this.levelIndex == 4) {
                                                    this.setMode(1);
                                                }
                                            }
                                            break;

                                        case 25:
                                            this.handleActionInput();
                                            break;

                                        case 26:
                                            {
                                                // Back returns to menu 25 from any phase of this
                                                // list.
                                                if (backHeld)
                                                {
                                                    clearKeyStates();
                                                    this.setMenu(25);
                                                }
                                                if (this.statusPage == 1)
                                                {
                                                    if (downHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.listCursor++;
                                                        // Down moves the cursor and, past row 5, scrolls the
                                                        // window while its start is below listSize - 6. With
                                                        // listSize 10, rows 6 to 9 push listTop to 1
                                                        // through 4; one more press wraps both back to 0.
                                                        if (this.listCursor > 5 && this.listTop < this.listSize - 1 - 5) {
                                                            this.listTop++;
                                                        }
                                                        if (this.listCursor > this.listSize - 1)
                                                        {
                                                            this.listCursor = 0;
                                                            this.listTop = 0;
                                                        }
                                                    }
                                                    if (upHeld)
                                                    {
                                                        clearKeyStates();
                                                        // Up tests the window before moving: its start drops
                                                        // only while the cursor is below listSize - 5.
                                                        // Wrapping up from row 0 lands on the last row, with
                                                        // the window starting at listSize - 6.
                                                        if (this.listCursor < this.listSize - 5 && this.listTop > 0) {
                                                            this.listTop--;
                                                        }
                                                        this.listCursor--;
                                                        if (this.listCursor < 0)
                                                        {
                                                            this.listCursor = this.listSize - 1;
                                                            this.listTop = this.listSize - 1 - 5;
                                                        }
                                                    }
                                                }
                                                if (this.statusPage == 2)
                                                {
                                                    if (downHeld) {
                                                        clearKeyStates();
                                                    }
                                                    if (upHeld) {
                                                        clearKeyStates();
                                                    }
                                                    // In phase 2, up and down are consumed with no
                                                    // effect, and select or fire moves statusPage to 4.
                                                    if (selectHeld || fireHeld)
                                                    {
                                                        clearKeyStates();
                                                        this.statusPage = 4;
                                                    }
                                                }
                                            }
                                            break;

                                        case 27:
                                            {
                                                // Both clearSearch calls run on every frame while
                                                // the banner shows.
                                                this.clearSearch(true);
                                                this.clearSearch(false);
                                                // The banner height grows to 48 over four frames.
                                                if (this.bannerHeight < 48) {
                                                    this.bannerHeight += 15;
                                                }
                                                if (this.bannerHeight > 48) {
                                                    this.bannerHeight = 48;
                                                }
                                                // Waits until frameCounter passes 30 before acting
                                                // on bannerType.
                                                if (frameCounter > 30)
                                                {
                                                    // A finished bannerType 5 banner advances
                                                    // roundNumber and returns to bannerType 0 with
                                                    // enemyPhase off. Chapters 4 and 7 also start the
                                                    // script at step 20 or 40 and lock input.
                                                    if (this.bannerType == 5)
                                                    {
                                                        this.roundNumber++;
                                                        if (this.roundNumber == 4)
                                                        {
                                                            this.bannerType = 0;
                                                            this.bannerPending = true;
                                                            GameConfig.enemyPhase = false;
                                                            this.resetPartyStates();
                                                            GameConfig.scriptRunning = true;
                                                            GameConfig.phase = 20;
                                                            inputLocked = true;
                                                            this.setMenu(11);
                                                        }
                                                        else
                                                        if (this.roundNumber == 7)
                                                        {
                                                            this.bannerType = 0;
                                                            this.bannerPending = true;
                                                            GameConfig.enemyPhase = false;
                                                            this.resetPartyStates();
                                                            GameConfig.scriptRunning = true;
                                                            GameConfig.phase = 40;
                                                            inputLocked = true;
                                                            this.setMenu(11);
                                                        }
                                                        else
                                                        {
                                                            this.bannerType = 0;
                                                            this.bannerPending = true;
                                                            GameConfig.enemyPhase = false;
                                                            this.resetPartyStates();
                                                            this.setMenu(11);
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
                                                    if (this.bannerType == 3) {
                                                        this.resetCounters();
                                                        this.bannerType = 4;
                                                        this.setMenu(11);
                                                    }
                                                    if (this.bannerType == 0)
                                                    {
                                                        this.bannerType = 1;
                                                        this.bannerPending = true;
                                                        // The view resets to the tile of units[0]; with
                                                        // tileSize 24, offsets 72 and 48 give tile (3, 2).
                                                        this.resetView(this.units[0].offsetX / tileSize, this.units[0].offsetY / tileSize);
                                                        this.setMenu(11);
                                                    }
                                                    if (this.bannerType == 1) {
                                                        this.setMenu(11);
                                                    }
                                                    if (this.bannerType == 2)
                                                    {
                                                        this.bannerType = 3;
                                                        this.bannerPending = true;
                                                        // Only the step from 2 to 3 turns enemyPhase on; the
                                                        // bannerType 5 path turns it off.
                                                        GameConfig.enemyPhase = true;
                                                        this.resetPartyStates();
                                                        this.setMenu(11);
                                                    }
                                                }
                                            }
                                            break;

                                        case 28:
                                            {
                                                if (confirmHeld)
                                                {
                                                    clearKeyStates();
                                                    this.setMenu(11);
                                                }
                                            }
                                            break;

                                        case 29:
                                            {
                                                // Same music rule as menu 11, so the track stays the
                                                // same while the options screen is open.
                                                if (this.bannerType < 3) {
                                                    this.setMusicTrack(2);
                                                }
                                                else {
                                                    this.setMusicTrack(3);
                                                }
                                                // Fire flips sound, and back returns to menu 16.
                                                if (fireHeld)
                                                {
                                                    clearKeyStates();
                                                    this.soundOn = !this.soundOn;
                                                }
                                                if (backHeld)
                                                {
                                                    clearKeyStates();
                                                    this.setMenu(16);
                                                }
                                            }
                                            break;

                                        case 30:
                                            {
                                                // Back is the only input here.
                                                if (backHeld)
                                                {
                                                    clearKeyStates();
                                                    this.setMenu(16);
                                                }
                                            }
                                            break;

                                        case 31:
                                            {
                                                // After 10 frames this screen sets canContinue, unlocks
                                                // input and turns enemyPhase off. From then on,
                                                // confirm returns to mode 1.
                                                if (frameCounter > 10)
                                                {
                                                    this.canContinue = true;
                                                    inputLocked = false;
                                                    GameConfig.enemyPhase = false;
                                                }
                                                if (this.canContinue && confirmHeld)
                                                {
                                                    clearKeyStates();
                                                    this.setMode(1);
                                                }
                                            }
                                            break;
                                    }
                                    // Runs after every mode 8 frame, whichever menu was active.
                                    this.saveToGameState();
                                }
                                break;

                            case 9:
                                {
                                    // Either answer leads to mode 5: fire turns sound on and back
                                    // turns it off.
                                    if (fireHeld)
                                    {
                                        clearKeyStates();
                                        this.soundOn = true;
                                        this.setMode(5);
                                    }
                                    if (backHeld)
                                    {
                                        clearKeyStates();
                                        this.soundOn = false;
                                        this.setMode(5);
                                    }
                                }
                                break;

                            case 10:
                                this.loadBattle();
                                break;

                            case 11:
                                this.updateBattle();
                                break;

                            case 12:
                                {
                                    // Mode 12 plays track 0, flips sound on fire and returns to
                                    // mode 1 on back.
                                    this.setMusicTrack(0);
                                    if (fireHeld)
                                    {
                                        clearKeyStates();
                                        this.soundOn = !this.soundOn;
                                    }
                                    if (backHeld)
                                    {
                                        clearKeyStates();
                                        this.setMode(1);
                                    }
                                }
                                break;
                        }
                    }
                    repaint();
                    // Wraps from 601 to 0, keeping frameCounter between 0 and 600.
                    if (++frameCounter > 600) {
                        frameCounter = 0;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

	/*
	 * Holds the battle-screen state and draws its framed panels, labels and rising banner onto a
	 * Graphics surface. loadBattle clears the unit slots, loads the border, bar, head, backdrop and
	 * label images, adds two sprites and switches to mode 11. The draw helpers all read those image
	 * arrays, so they need loadBattle to have run first. saveToGameState copies live unit fields into
	 * the static GameConfig arrays by slot index, and loadFromGameState reads a subset of them back.
	 * The banner is started by startBanner and then advanced once per drawBanner call until it
	 * expires.
	 */
	/** 主游戏画布类：单位管理与战斗界面绘制 */


  // 清空单位并加载战斗界面图片资源
  private void loadBattle() {
      // Any exception from here on is caught and printed, so a failed load leaves every later
      // image field unassigned or null, and the draw helpers that read those fields will then
      // fail.
      try {
          battleStep = 0;
          damage = 0;
          // Slots are nulled across the whole array, not just up to the old unitCount, so no stale
          // unit survives into the new battle.
          for (int i = 0; i < this.units.length; ++i) {
              this.units[i] = null;
          }

          this.unitCount = 0;
          this.cameraX = 0;
          this.cameraY = 0;
          refreshAndCount();
          // A fresh array is created on every call, so every slot is null and all five k0 to k4
          // images are always reloaded.
          borderTiles = new Image[5];

          for (int i = 0; i < borderTiles.length; ++i) {
              if (borderTiles[i] == null) {
                  borderTiles[i] = Painter.loadImage(new StringBuffer("/ui/js/k").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          barFill = Painter.loadImage("/ui/att/hp.png");
          actionImage = Painter.loadImage("/ui/att/mp.png");
          barBorder = Painter.loadImage("/ui/att/kkk.png");
          emblemImage = Painter.loadImage("/ui/att/foe0.png");
          refreshAndCount();

          headFrames = new Image[2];

          for (int i = 0; i < headFrames.length; ++i) {
              if (headFrames[i] == null) {
                  // Head frames come from the character's own folder, for example characterId 2
                  // reads /ui/att/friend1/head0.png and head1.png.
                  headFrames[i] = Painter.loadImage(new StringBuffer("/ui/att/").append(friendFolders[GameConfig.characterId - 1]).append("/head").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          backdrops = new Image[2];

          for (int i = 0; i < backdrops.length; ++i) {
              if (backdrops[i] == null) {
                  backdrops[i] = Painter.loadImage(new StringBuffer("/ui/att/bs").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          boardImage = Painter.loadImage("/ui/att/scene0.png");
          coinImage = Painter.loadImage("/ui/att/yyy.png");

          itemFrames = new Image[2];

          for (int i = 0; i < itemFrames.length; ++i) {
              if (itemFrames[i] == null) {
                  itemFrames[i] = Painter.loadImage(new StringBuffer("/ui/att/hn").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          // The player character and the partner are added as the first two sprites, each with its
          // id offset by 30 and given its own position.
          addSprite(GameConfig.characterId + 30, 0, 170, 225);
          addSprite(GameConfig.foeType + 30, 0, 65, 165);
          refreshAndCount();
          refreshAndCount();
          refreshAndCount();
          // Switches to mode 11 only after every image has loaded; an exception skips this call.
          this.setMode(11);
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  // 开始显示提示横幅
  private void startBanner(int slot) {
      // Restarts the timer so the text begins at its starting height. struckSlot is stored here
      // for later code and is not read by drawBanner.
      bannerTimer = 0;
      bannerActive = true;
      struckSlot = slot;
  }

  // 绘制提示横幅，文字随计时向上移动，结束后推进动画计数
  private void drawBanner(Graphics graphics, String text, int x, int y) {
      if (bannerActive) {
          // The timer grows by 4 per call and ends on the first value above 64, which is 68 on the
          // 17th call. On that last call the text is still drawn once, 34 px above y.
          bannerTimer += 4;
          if (bannerTimer > 64) {
              // Moves the animation sequence to its next step and resets the shared frame counter,
              // so whatever waits on battleStep continues after the banner.
              ++battleStep;
              frameCounter = 0;
              bannerActive = false;
          }

          // The first four calls (timer 4 to 16) use itemFrames[0]. From timer 20 on,
          // itemFrames[1] is used with the text moved 2 px right. The text rises timer/2 pixels,
          // for example 10 px at timer 20.
          if (bannerTimer < 20) {
              Painter.drawGlyphText(graphics, text, itemFrames[0], x, y - bannerTimer / 2);
          } else {
              Painter.drawGlyphText(graphics, text, itemFrames[1], x + 2, y - bannerTimer / 2);
          }

      }
  }

  // 绘制单位信息气泡框（名称与生命值）
  private void drawUnitTip(Graphics graphics, int x, int y, int width, int height,
                              int tailDir, Unit unit, int unitIndex) {
      // The white background is filled even when badgeFrames is null; only the frame and text
      // depend on the images.
      graphics.setColor(16777215);
      graphics.fillRect(x + 2, y + 2, 140, 44);
      if (badgeFrames != null) {
          int i;
          // The panel is 144 x 48. Edge tiles i = 1 to 7 cover x+16 to x+127, leaving x and x+128
          // for the 16 px corners.
          for (i = 1; i < 8; ++i) {
              graphics.drawImage(badgeFrames[1], x + i * 16, y, 0);
              Painter.drawTransformed(graphics, badgeFrames[1], Sprite.TRANS_MIRROR_ROT180, x + i * 16, y + 48 - 16);
          }

          // Runs once (i = 1): a 48 px tall panel has only one middle row of side tiles, at y+16.
          for (i = 1; i < 2; ++i) {
              graphics.drawImage(badgeFrames[2], x, y + 16, Graphics.TOP | Graphics.LEFT);

              Painter.drawTransformed(graphics, badgeFrames[2], Sprite.TRANS_MIRROR, x + 144 - 16, y + 16);
          }

          graphics.drawImage(badgeFrames[0], x, y, 0);
          Painter.drawTransformed(graphics, badgeFrames[0], Sprite.TRANS_MIRROR, x + 144 - 16, y);
          Painter.drawTransformed(graphics, badgeFrames[0], Sprite.TRANS_MIRROR_ROT180, x, y + 48 - 16);
          Painter.drawTransformed(graphics, badgeFrames[0], Sprite.TRANS_ROT180, x + 144 - 16, y + 48 - 16);
          // 按 tailDir 在四个位置之一绘制指示尖角
          if (tailDir == 0) {
              Painter.drawTransformed(graphics, badgeFrames[3], Sprite.TRANS_MIRROR_ROT180, x + 10, y - 8 + 1);
          }

          if (tailDir == 1) {
              graphics.drawImage(badgeFrames[3], x + 10, y + 48 - 1, 0);
          }

          if (tailDir == 2) {
              Painter.drawTransformed(graphics, badgeFrames[3], Sprite.TRANS_ROT180, x + 144 - 10 - 16, y - 8 + 1);
          }

          if (tailDir == 3) {
              Painter.drawTransformed(graphics, badgeFrames[3], Sprite.TRANS_MIRROR, x + 144 - 10 - 16, y + 48 - 1);
          }

          graphics.setColor(0);
          // Each line is centred on x+72, the middle of the 144 px panel.
          if (unit.type < enemyTypeMin) {
              graphics.drawString(unit.label, x + 72, y + 2, Graphics.HCENTER | Graphics.TOP);
          } else {
              graphics.drawString(new StringBuffer("XÍCH LONG QUÂN ").append(unit.label).toString(), x + 72,
                      y + 2, Graphics.HCENTER | Graphics.TOP);
          }

          // Health comes from GameConfig.unitHealth[unitIndex], not unit.health, so unitIndex must
          // be the slot of the unit passed in, and the panel shows the value last saved there.
          graphics.drawString(new StringBuffer("SINH MẠNG ： ").append(GameConfig.unitHealth[unitIndex]).append("/").append(unit.maxHealth).toString(), x + 72,
                  y + 2 + 22, Graphics.HCENTER | Graphics.TOP);
      }
  }

  // 绘制攻方或守方的属性面板
  private void drawAttackPanel(Graphics graphics, int x, int y, int width, int height, Unit unit) {
      // The panel is 120 x 120. The fill is inset 2 px per side (116 x 116) so the border tiles
      // overlap its edge.
      graphics.setColor(77638);
      graphics.fillRect(x + 2, y + 2, 116, 116);

      int i;
      // Seven 16 px tiles cover 112 px of each edge. The corner images are placed 23 px in from
      // the far side, so they close the gap.
      for (i = 0; i < 7; ++i) {
          graphics.drawImage(borderTiles[0], x + i * 16, y, 0);
      }

      for (i = 0; i < 7; ++i) {
          Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_MIRROR_ROT180, x + i * 16, y + 120 - 16);
      }

      for (i = 0; i < 7; ++i) {
          graphics.drawImage(borderTiles[1], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
          Painter.drawTransformed(graphics, borderTiles[1], Sprite.TRANS_MIRROR, x + 120 - 16, y + (i << 4));
      }

      graphics.drawImage(borderTiles[2], x, y, 0);
      Painter.drawTransformed(graphics, borderTiles[2], Sprite.TRANS_MIRROR, x + 120 - 23, y);
      Painter.drawTransformed(graphics, borderTiles[2], Sprite.TRANS_MIRROR_ROT180, x, y + 120 - 23);
      Painter.drawTransformed(graphics, borderTiles[2], Sprite.TRANS_ROT180, x + 120 - 23, y + 120 - 23);
      graphics.setColor(16777215);
      // unit only selects the side. The stats shown always come from units[GameConfig.selectedUnit]
      // or units[GameConfig.targetUnit], which must be filled slots.
      if (unit.type < enemyTypeMin) {
          graphics.drawString(new StringBuffer("CÔNG PHƯƠNG ： ").append(units[GameConfig.selectedUnit].label).toString(), x + 60, y + 5, Graphics.HCENTER | Graphics.TOP);
          graphics.drawString(new StringBuffer("SINH MẠNG ： ").append(units[GameConfig.selectedUnit].health).toString(), x + 60, y + 5 + 22, Graphics.HCENTER | Graphics.TOP);
          // The third and fourth lines show the attack and defence fields. Lines are 22 px apart,
          // centred on x+60.
          graphics.drawString(new StringBuffer("CÔNG KÍCH ： ").append(units[GameConfig.selectedUnit].attack).toString(), x + 60, y + 5 + 44, Graphics.HCENTER | Graphics.TOP);
          graphics.drawString(new StringBuffer("PHÒNG NGỰ ： ").append(units[GameConfig.selectedUnit].defence).toString(), x + 60, y + 5 + 66, Graphics.HCENTER | Graphics.TOP);
      } else {
          graphics.drawString(new StringBuffer("THỦ PHƯƠNG ： ").append(units[GameConfig.targetUnit].label).toString(), x + 60, y + 5, Graphics.HCENTER | Graphics.TOP);
          graphics.drawString(new StringBuffer("SINH MẠNG ： ").append(units[GameConfig.targetUnit].health).toString(), x + 60, y + 5 + 22, Graphics.HCENTER | Graphics.TOP);
          graphics.drawString(new StringBuffer("CÔNG KÍCH ： ").append(units[GameConfig.targetUnit].attack).toString(), x + 60, y + 5 + 44, Graphics.HCENTER | Graphics.TOP);
          graphics.drawString(new StringBuffer("PHÒNG NGỰ ： ").append(units[GameConfig.targetUnit].defence).toString(), x + 60, y + 5 + 66, Graphics.HCENTER | Graphics.TOP);
      }

  }

  // 在固定位置绘制高度可变的框
  private void drawTallFrame(Graphics graphics, int x, int y, int width, int height) {
      // Height is clamped to 32 to 320 for the border. The frame always spans x = 30 to 210 with
      // its top at y = 150.
      int clampedHeight = height;
      if (height <= 32) {
          clampedHeight = 32;
      } else if (height > 320) {
          clampedHeight = 320;
      }

      graphics.setColor(0);
      graphics.fillRect(32, 152, 176, height - 4);

      int i;
      for (i = 0; i < 11; ++i) {
          graphics.drawImage(borderTiles[1], 30 + i * 16, 150, 0);
      }

      for (i = 0; i < 11; ++i) {
          Painter.drawTransformed(graphics, borderTiles[1], Sprite.TRANS_MIRROR_ROT180, 30 + i * 16, clampedHeight + 150 - 16);
      }

      // One side row per full 16 px. For example, height 100 gives 6 rows (96 px) and puts the
      // bottom edge tiles at y = 234.
      for (i = 0; i < clampedHeight / 16; ++i) {
          graphics.drawImage(borderTiles[2], 30, 150 + (i << 4), Graphics.TOP | Graphics.LEFT);
          Painter.drawTransformed(graphics, borderTiles[2], Sprite.TRANS_MIRROR, 194, 150 + (i << 4));
      }

      graphics.drawImage(borderTiles[0], 30, 150, Graphics.TOP | Graphics.LEFT);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_MIRROR, 194, 150);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_MIRROR_ROT180, 30, clampedHeight + 150 - 16);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_ROT180, 194, clampedHeight + 150 - 16);
      graphics.drawImage(borderTiles[3], 30, 150, 0);
      Painter.drawTransformed(graphics, borderTiles[3], Sprite.TRANS_MIRROR, 187, 150);
      Painter.drawTransformed(graphics, borderTiles[3], Sprite.TRANS_MIRROR_ROT180, 30, clampedHeight + 150 - 23);
      Painter.drawTransformed(graphics, borderTiles[3], Sprite.TRANS_ROT180, 187, clampedHeight + 150 - 23);
  }

  // 绘制横框，style 为 0 时带敌方标记，为 1 时带头像
  private void drawFrame(Graphics graphics, int x, int y, int width, int height, int style) {
      // Width is clamped to 32 to 240. The frame is always 40 px tall: two 16 px side rows plus
      // the bottom edge at y+24.
      int clampedWidth = width;
      if (width < 32) {
          clampedWidth = 32;
      } else if (width > 240) {
          clampedWidth = 240;
      }

      int i;
      // Tile count rounds down. For example, width 100 gives 6 tiles (96 px), and the right corner
      // sits at x+84.
      for (i = 0; i < clampedWidth / 16; ++i) {
          graphics.drawImage(borderTiles[1], x + i * 16, y, 0);
      }

      graphics.drawImage(borderTiles[0], x, y, Graphics.TOP | Graphics.LEFT);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_MIRROR, x + clampedWidth - 16, y);
      // Style 0 adds emblemImage 5 px above the frame; style 1 adds the head image 40 px above it.
      // Other values add neither.
      if (style == 0) {
          graphics.drawImage(emblemImage, x, y - 5, 0);
      }

      if (style == 1) {
          graphics.drawImage(headFrames[0], x, y - 40, 0);
      }

      for (i = 0; i < clampedWidth / 16; ++i) {
          Painter.drawTransformed(graphics, borderTiles[1], Sprite.TRANS_MIRROR_ROT180, x + i * 16, y + 40 - 16);
      }

      // Two rows of 16 px fill the sides between the top edge and the bottom edge at y+24.
      for (i = 0; i < 2; ++i) {
          graphics.drawImage(borderTiles[2], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
          Painter.drawTransformed(graphics, borderTiles[2], Sprite.TRANS_MIRROR, x + clampedWidth - 16, y + (i << 4));
      }

      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_MIRROR_ROT180, x, y + 40 - 16);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_ROT180, x + clampedWidth - 16, y + 40 - 16);
      Painter.drawTransformed(graphics, borderTiles[3], Sprite.TRANS_MIRROR_ROT180, x, y + 40 - 23);
      Painter.drawTransformed(graphics, borderTiles[3], Sprite.TRANS_ROT180, x + clampedWidth - 23, y + 40 - 23);
  }

  // 绘制满宽面板
  private void drawWidePanel(Graphics graphics, int x, int y, int width, int height) {
      // The panel is always drawn from the left screen edge: 15 tiles cover 240 px and the right
      // side column sits at 224.
      byte left = 0;
      graphics.setColor(0);
      graphics.fillRect(2, y + 2, 236, height - 4);
      if (cardFrames != null) {
          int i;
          for (i = 0; i < 15; ++i) {
              graphics.drawImage(cardFrames[1], left + i * 16, y, 0);
              Painter.drawTransformed(graphics, cardFrames[1], Sprite.TRANS_MIRROR_ROT180, left + i * 16, y + height - 16);
          }

          // The side rows round down. For example, height 40 gives 2 rows, and the bottom edge at
          // y+24 closes the rest.
          for (i = 0; i < height / 16; ++i) {
              graphics.drawImage(cardFrames[2], left, y + (i << 4), Graphics.TOP | Graphics.LEFT);
              Painter.drawTransformed(graphics, cardFrames[2], Sprite.TRANS_MIRROR, left + 224, y + (i << 4));
          }

          // Corners are only drawn once the panel is at least two tiles tall, so a shorter panel
          // shows just its edges.
          if (height >= 32) {
              graphics.drawImage(cardFrames[0], left, y, 0);
              Painter.drawTransformed(graphics, cardFrames[0], Sprite.TRANS_MIRROR, left + 224, y);
              Painter.drawTransformed(graphics, cardFrames[0], Sprite.TRANS_MIRROR_ROT180, left, y + height - 16);
              Painter.drawTransformed(graphics, cardFrames[0], Sprite.TRANS_ROT180, left + 224, y + height - 16);
          }

      }
  }

  // 绘制带边框的矩形（通用矩形边框绘制）
  private void drawBorderedBox(Graphics graphics, int x, int y, int width, int height, int style) {
      // Both sizes are clamped, width to 32 to 240 and height to 32 to 320, so even a tiny request
      // draws at least a 2 x 2 tile box.
      int clampedWidth = width;
      int clampedHeight = height;
      if (width < 32) {
          clampedWidth = 32;
      } else if (width > 240) {
          clampedWidth = 240;
      }

      if (height <= 32) {
          clampedHeight = 32;
      } else if (height > 320) {
          clampedHeight = 320;
      }

      int i;
      // Top and bottom edges share one loop. For example, width 80 gives 5 tiles, with the bottom
      // row at y + clampedHeight - 16.
      for (i = 0; i < clampedWidth / 16; ++i) {
          graphics.drawImage(borderTiles[1], x + i * 16, y, 0);
          Painter.drawTransformed(graphics, borderTiles[1], Sprite.TRANS_MIRROR_ROT180, x + i * 16, y + clampedHeight - 16);
      }

      for (i = 0; i < clampedHeight / 16; ++i) {
          graphics.drawImage(borderTiles[2], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
          Painter.drawTransformed(graphics, borderTiles[2], Sprite.TRANS_MIRROR, x + clampedWidth - 16, y + (i << 4));
      }

      graphics.drawImage(borderTiles[0], x, y, Graphics.TOP | Graphics.LEFT);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_MIRROR, x + clampedWidth - 16, y);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_MIRROR_ROT180, x, y + clampedHeight - 16);
      Painter.drawTransformed(graphics, borderTiles[0], Sprite.TRANS_ROT180, x + clampedWidth - 16, y + clampedHeight - 16);
      // Style 0 decorates only the top left and bottom right with borderTiles[3]. Style 1
      // decorates all four corners with borderTiles[4]. Any other style draws plain corners.
      if (style == 0) {
          graphics.drawImage(borderTiles[3], x, y, 0);
          Painter.drawTransformed(graphics, borderTiles[3], Sprite.TRANS_ROT180, x + clampedWidth - 23, y + clampedHeight - 23);
      }

      if (style == 1) {
          graphics.drawImage(borderTiles[4], x, y, 0);
          Painter.drawTransformed(graphics, borderTiles[4], Sprite.TRANS_MIRROR, x + clampedWidth - 23, y);
          Painter.drawTransformed(graphics, borderTiles[4], Sprite.TRANS_MIRROR_ROT180, x, y + clampedHeight - 23);
          Painter.drawTransformed(graphics, borderTiles[4], Sprite.TRANS_ROT180, x + clampedWidth - 23, y + clampedHeight - 23);
      }

  }

  // 在固定位置绘制大面板
  private void drawBigPanel(Graphics graphics, int x, int y, int width, int height) {
      // Fixed 200 x 200 square from (20, 50) to (220, 250). The fill is inset 2 px, and the border
      // is skipped when bigFrameTiles is null.
      graphics.setColor(284795);
      graphics.fillRect(22, 52, 196, 196);
      if (bigFrameTiles != null) {
          int i;
          // Twelve tiles start at x = 20, so the last sits at x = 196. The right column at 204 and
          // the bottom row at 234 close the square.
          for (i = 0; i < 12; ++i) {
              graphics.drawImage(bigFrameTiles[1], 20 + i * 16, 50, 0);
              Painter.drawTransformed(graphics, bigFrameTiles[1], Sprite.TRANS_MIRROR_ROT180, 20 + i * 16, 234);
          }

          for (i = 0; i < 12; ++i) {
              graphics.drawImage(bigFrameTiles[2], 20, 50 + (i << 4), Graphics.TOP | Graphics.LEFT);
              Painter.drawTransformed(graphics, bigFrameTiles[2], Sprite.TRANS_MIRROR, 204, 50 + (i << 4));
          }

          graphics.drawImage(bigFrameTiles[0], 20, 50, Graphics.TOP | Graphics.LEFT);
          Painter.drawTransformed(graphics, bigFrameTiles[0], Sprite.TRANS_MIRROR, 204, 50);
          Painter.drawTransformed(graphics, bigFrameTiles[0], Sprite.TRANS_MIRROR_ROT180, 20, 234);
          Painter.drawTransformed(graphics, bigFrameTiles[0], Sprite.TRANS_ROT180, 204, 234);
          graphics.drawImage(bigFrameTiles[3], 20, 50, 0);
          Painter.drawTransformed(graphics, bigFrameTiles[3], Sprite.TRANS_MIRROR, 197, 50);
          Painter.drawTransformed(graphics, bigFrameTiles[3], Sprite.TRANS_MIRROR_ROT180, 20, 227);
          Painter.drawTransformed(graphics, bigFrameTiles[3], Sprite.TRANS_ROT180, 197, 227);
      }
  }

  // 通用窗口绘制（带角装饰的矩形窗口）
  private void drawWindow(Graphics graphics, int x, int y, int width, int height) {
      // The fill below uses the requested size inset 4 px, while the border uses the clamped size.
      int clampedWidth = width;
      int clampedHeight = height;
      if (width < 32) {
          clampedWidth = 32;
      } else if (width > 240) {
          clampedWidth = 240;
      }

      if (height <= 32) {
          clampedHeight = 32;
      } else if (height > 320) {
          clampedHeight = 320;
      }

      graphics.setColor(91991);
      graphics.fillRect(x + 4, y + 4, width - 8, height - 8);

      int i;
      // Loops run from 1 to count-2 so they do not draw under the corners. For example, width 100
      // gives 6 columns: edge tiles at x+16 to x+64 and the right corner at x+84.
      for (i = 1; i < clampedWidth / 16 - 1; ++i) {
          graphics.drawImage(windowTiles[1], x + i * 16, y, Graphics.TOP | Graphics.LEFT);
          // A 16 px tall window would place its bottom row at y+8 so the top and bottom halves
          // overlap.
          if (clampedHeight == 16) {
              Painter.drawTransformed(graphics, windowTiles[1], Sprite.TRANS_MIRROR_ROT180, x + i * 16, y + 8);
          } else {
              Painter.drawTransformed(graphics, windowTiles[1], Sprite.TRANS_MIRROR_ROT180, x + i * 16, y + clampedHeight - 16);
          }
      }

      for (i = 1; i < clampedHeight / 16 - 1; ++i) {
          graphics.drawImage(windowTiles[2], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
          Painter.drawTransformed(graphics, windowTiles[2], Sprite.TRANS_MIRROR, x + clampedWidth - 16, y + (i << 4));
      }

      graphics.drawImage(windowTiles[0], x, y, Graphics.TOP | Graphics.LEFT);
      Painter.drawTransformed(graphics, windowTiles[0], Sprite.TRANS_MIRROR, x + clampedWidth - 16, y);
      if (clampedHeight == 16) {
          Painter.drawTransformed(graphics, windowTiles[0], Sprite.TRANS_MIRROR_ROT180, x, y + 8);
          Painter.drawTransformed(graphics, windowTiles[0], Sprite.TRANS_ROT180, x + clampedWidth - 16, y + 8);
      } else {
          Painter.drawTransformed(graphics, windowTiles[0], Sprite.TRANS_MIRROR_ROT180, x, y + clampedHeight - 16);
          Painter.drawTransformed(graphics, windowTiles[0], Sprite.TRANS_ROT180, x + clampedWidth - 16, y + clampedHeight - 16);
      }

  }

  // 保存游戏状态到GameConfig
  private void saveToGameState() {
      // Pixel offsets become tile indices by integer division. For example, offsetX 50 with
      // tileSize 24 gives tile 2, so any sub-tile offset is dropped.
      GameConfig.startX = this.cursor.offsetX / tileSize;
      GameConfig.startY = this.cursor.offsetY / tileSize;
      // Slot i of each GameConfig array mirrors units[i], so those arrays must hold at least
      // unitCount entries.
      for (int i = 0; i < this.unitCount; ++i) {
          GameConfig.spawnX[i] = this.units[i].offsetX / tileSize;
          GameConfig.spawnY[i] = this.units[i].offsetY / tileSize;
          GameConfig.spawnFlags[i] = this.units[i].active;
          GameConfig.unitActed[i] = this.units[i].acted;
          GameConfig.unitHealth[i] = this.units[i].health;
          GameConfig.unitMana[i] = this.units[i].mana;
          GameConfig.unitMaxHealth[i] = this.units[i].maxHealth;
          GameConfig.unitMaxMana[i] = this.units[i].maxMana;
          GameConfig.unitAttack[i] = this.units[i].attack;
          GameConfig.unitDefence[i] = this.units[i].defence;
          GameConfig.unitExperience[i] = this.units[i].experience;
          GameConfig.unitLevel[i] = this.units[i].level;
      }
  }

  // 从GameConfig恢复单位状态
  private void loadFromGameState() {
      // Only the acted, health, experience and level fields are copied back. Position, ranges and
      // experience stay as they are in the live units.
      for (int i = 0; i < this.unitCount; ++i) {
          this.units[i].acted = GameConfig.unitActed[i];
          this.units[i].health = GameConfig.unitHealth[i];
          this.units[i].experience = GameConfig.unitExperience[i];
          this.units[i].level = GameConfig.unitLevel[i];
      }
  }

  // 设置两个单位的激活标记及第一个单位的死亡标记
  private static void setFlags(int first, int second, boolean firstActive, boolean secondActive, boolean firstActed) {
      // Writes only the saved GameConfig flags, not the live units. If first equals second, the
      // secondActive value wins.
      GameConfig.spawnFlags[first] = firstActive;
      GameConfig.spawnFlags[second] = secondActive;
      GameConfig.unitActed[first] = firstActed;
  }

  // 重置所有单位状态
  private void resetPartyStates() {
      for (int i = 0; i < this.unitCount; ++i) {
          this.units[i].acted = false;
          // Each unit also restarts at animation 0, as well as being marked alive again.
          this.units[i].setAnim(0);
      }

  }

  // 画布被隐藏时记录隐藏状态
  protected final void hideNotify() {
      // Both flags are static, so they are shared by every instance.
      isHidden = true;
      // soundWasOn becomes true only if soundOn was true before this call. soundOn is then
      // always cleared.
      if (soundOn) {
          soundWasOn = true;
      }
      soundOn = false;
  }

	/*
	 * Runs a grid-based map screen: it plays a script keyed on GameConfig.phase, floods outward from
	 * the cursor to find how far the selected unit may move, traces a route from the cursor back to
	 * that start, and steps the cursor and unit along the route. update reads the static key flags and
	 * drives a state machine held in commandState: 0 is idle, 1 shows the range and previews a path, 2 is a
	 * confirmed move, 3 steps along the path, and 10 only shows a range. Pressing the action key on a
	 * unit calls expandFrontier, which fills moveGrid and moveQueue; update then rebuilds movePath each
	 * frame from the cursor back to moveQueue[0]. clearSearch drops the path arrays, so they are
	 * reallocated right after every expandFrontier. Map cells are tileSize pixels wide; the cursor
	 * sits at a cell's top-left corner and units sit at its centre.
	 */
	/**
	 * 游戏画布类
	 */
	private int[] sortOrder;
	private int currentStep;
	private int totalSteps;


    /**
     * Shows the cursor on the given cell and locks input, so the scripted step stays in control
     * until a later phase or move unlocks it.
     */
    private void focusCursor(int focusCol, int focusRow) {
        this.isFocusing = true;
        this.focusCol = focusCol;
        this.focusRow = focusRow;
        inputLocked = true;
    }

    /**
     * 根据剧情阶段(phase)执行相应的剧情脚本
     */
    private void runScript() {
        // Phases 0 to 9 and 11 to 12 load a level from the two per-phase tables; the loop only
        // matches the current phase, so an out-of-range phase never indexes the tables.
        for (int i = 0; i < 10; i++) {
            if (i == GameConfig.phase) {
                showDialog(this.scriptSpeakers[i], this.scriptLines[i]);
            }
        }
        for (int i = 11; i < 13; i++) {
            if (i == GameConfig.phase) {
                showDialog(this.scriptSpeakers[i], this.scriptLines[i]);
            }
        }
        // Phases that only place the cursor. They do not advance GameConfig.phase here.
        if (GameConfig.phase == 10) {
            focusCursor(16, 16);
        }
        if (GameConfig.phase == 13) {
            focusCursor(14, 2);
        }
        // A chapter end: it sets the stage, switches to phase 28, unlocks input and pauses, and
        // resets the script to phase 0. Phases 37 and 55 repeat this, with 37 leaving the stage
        // unchanged and 55 setting it to 2.
        if (GameConfig.phase == 14) {
            GameConfig.stage = 1;
            setMenu(28);
            inputLocked = false;
            GameConfig.scriptRunning = false;
            GameConfig.phase = 0;
        }
        // Activates every unit of type 20 and records its index in scriptUnits. The phase is then
        // advanced at once, so this runs only once. Phases 23 and 30 expect at least two units to
        // have been recorded here.
        if (GameConfig.phase == 20) {
            for (int i = 0; i < this.unitCount; i++) {
                if (units[i].type == 20) {
                    units[i].active = true;
                    this.scriptUnits[this.scriptUnitCount++] = i;
                }
            }
            ++GameConfig.phase;
        }
        if (GameConfig.phase == 21) {
            focusCursor(1, 5);
        }
        if (GameConfig.phase == 22) {
            showDialog(2, 2);
        }
        if (GameConfig.phase == 23) {
            // Repeats on each call until the first recorded unit's offsetX reaches 16 cells (384
            // pixels when tileSize is 24). Both units are pinned to the cursor's x while
            // animating, and the phase advances only once the target is reached.
            if (units[this.scriptUnits[0]].offsetX < 16 * tileSize) {
                this.moveCursorBy(3, 4, 4);
                units[this.scriptUnits[0]].offsetX = this.cursor.offsetX + tileSize / 2;
                units[this.scriptUnits[1]].offsetX = this.cursor.offsetX;
                units[this.scriptUnits[0]].setAnim(Unit.STATE_DIE);
                units[this.scriptUnits[1]].setAnim(Unit.STATE_DIE);
            } else {
                units[this.scriptUnits[0]].setAnim(0);
                units[this.scriptUnits[1]].setAnim(0);
                ++GameConfig.phase;
            }
        }
        // Parallel tables for phases 24 to 29, indexed by phase minus 24. For example, phase 26
        // reads entry 2 and calls showDialog(2, 4).
        int[] etype = new int[]{2, 1, 2, 0, 2, 2};
        int[] ecount = new int[]{3, 3, 4, 4, 5, 6};
        if (GameConfig.phase > 23) {
            for (int i = 24; i < 30; ++i) {
                if (i == GameConfig.phase) {
                    showDialog(etype[i - 24], ecount[i - 24]);
                }
            }
        }
        if (GameConfig.phase == 30) {
            // Raises both recorded units by 4 pixels per call until the first unit's offsetY is no
            // more than one tile. It then deactivates both units and advances the phase.
            if (units[this.scriptUnits[0]].offsetY > tileSize) {
                this.moveCursorBy(0, 4, 4);
                units[this.scriptUnits[0]].offsetY -= 4;
                units[this.scriptUnits[1]].offsetY -= 4;
                units[this.scriptUnits[0]].setAnim(Unit.DIR_UP);
                units[this.scriptUnits[1]].setAnim(Unit.DIR_UP);
            } else {
                units[this.scriptUnits[0]].active = false;
                units[this.scriptUnits[1]].active = false;
                ++GameConfig.phase;
            }
        }
        if (GameConfig.phase == 31) {
            showDialog(1, 4);
        }
        if (GameConfig.phase == 32) {
            showDialog(0, 5);
        }
        if (GameConfig.phase == 33) {
            // Activates the unit at index 2 before focusing the cursor, so that unit is shown when
            // the scripted step begins.
            units[2].active = true;
            focusCursor(1, 6);
        }
        if (GameConfig.phase == 34) {
            showDialog(6, 0);
        }
        if (GameConfig.phase == 35) {
            showDialog(0, 6);
        }
        if (GameConfig.phase == 36) {
            showDialog(2, 7);
        }
        if (GameConfig.phase == 37) {
            setMenu(28);
            inputLocked = false;
            GameConfig.scriptRunning = false;
            GameConfig.phase = 0;
        }
        if (GameConfig.phase == 40) {
            focusCursor(26, 12);
        }
        if (GameConfig.phase == 41) {
            showDialog(7, 0);
        }
        if (GameConfig.phase == 42) {
            showDialog(5, 1);
        }
        if (GameConfig.phase == 43) {
            showDialog(7, 1);
        }
        if (GameConfig.phase == 44) {
            showDialog(7, 2);
        }
        if (GameConfig.phase == 45) {
            showDialog(5, 2);
        }
        if (GameConfig.phase == 46) {
            // Focuses on the cell holding unit 0 by turning its centre pixel into cell indices
            // with integer division.
            focusCursor(this.units[0].offsetX / tileSize, this.units[0].offsetY / tileSize);
        }
        if (GameConfig.phase == 47) {
            showDialog(2, 8);
        }
        if (GameConfig.phase == 48) {
            showDialog(3, 1);
        }
        if (GameConfig.phase == 49) {
            showDialog(0, 7);
        }
        if (GameConfig.phase == 50) {
            showDialog(2, 9);
        }
        if (GameConfig.phase == 51) {
            showDialog(0, 8);
        }
        if (GameConfig.phase == 52) {
            showDialog(2, 10);
        }
        if (GameConfig.phase == 53) {
            showDialog(3, 2);
        }
        if (GameConfig.phase == 54) {
            showDialog(0, 9);
        }
        if (GameConfig.phase == 55) {
            GameConfig.stage = 2;
            setMenu(28);
            inputLocked = false;
            GameConfig.scriptRunning = false;
            GameConfig.phase = 0;
        }
    }

    /**
     * 从指定格子沿步数递增的方向回溯到起点格子(routeQueue[0])
     * @param x 起点X坐标
     * @param y 起点Y坐标
     * 找到的路径存储在cellPool中
     */
    private void tracePath(int x, int y) {
        // Any exception, for instance an index past the end of routePath, is printed and ends the
        // trace. routePathLength keeps the entries written so far.
        try {
            this.routePathLength = 0;
            Cell start;
            (start = this.routeGrid[x][y]).x = x;
            start.y = y;
            int curX = x;
            int curY = y;

            int i;
            for(i = 0; i < this.routePath.length; ++i) {
                this.routePath[i] = null;
            }

            // The start is stored first only when the path has room for at least two entries;
            // otherwise the walk begins writing at index 0.
            if(this.routePath.length > 1) {
                this.routePath[this.routePathLength++] = start;
            }

            // Walks back until it reaches the search origin held in routeQueue[0]. At each step it
            // moves to the in-bounds, passable, reachable neighbour whose steps value is highest.
            // Because x and y are updated inside the scan, each later neighbour is compared with
            // the best one found so far. Steps fall by one per cell away from the origin, so
            // climbing them leads back to it.
            while(curX != this.routeQueue[0].x || curY != this.routeQueue[0].y) {
                for(i = 0; i < 4; ++i) {
                    if(curX + dirDx[i] < this.mapColumns && curX + dirDx[i] >= 0 && curY + dirDy[i] < this.mapHeight && curY + dirDy[i] >= 0 && this.collisionMap[curX + dirDx[i]][curY + dirDy[i]] < 0 && this.routeGrid[curX + dirDx[i]][curY + dirDy[i]].reachable && this.routeGrid[x][y].steps < this.routeGrid[curX + dirDx[i]][curY + dirDy[i]].steps) {
                        x = curX + dirDx[i];
                        y = curY + dirDy[i];
                    }
                }

                // Each visited cell is stamped with its coordinates as it is appended, so path
                // entries can be read without the grid.
                this.routePath[this.routePathLength] = this.routeGrid[x][y];
                this.routePath[this.routePathLength].x = x;
                this.routePath[this.routePathLength].y = y;
                ++this.routePathLength;
                curX = x;
                curY = y;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏主更新逻辑
     * 处理路径计算、单位移动动画和按键输入
     * 根据不同状态(commandState)执行相应的更新操作
     */
    private void update() {
        // Converts the cursor's pixel position to the cell under it.
        int cellX = this.cursor.offsetX / tileSize;
        int cellY = this.cursor.offsetY / tileSize;

        try {
            Cell cell;
            int i;
            // While a range is shown (commandState 1), or when turnStage is 4, the path from the cursor
            // cell back to the origin is rebuilt every frame into movePath. movePathLength ends as
            // the number of cells on that path, counting both ends.
            if((this.commandState == 1 || this.turnStage == 4) && this.moveGrid[cellX][cellY].reachable) {
                this.isWalking = false;
                this.movePathLength = 0;
                (cell = this.moveGrid[cellX][cellY]).x = cellX;
                cell.y = cellY;
                int curX = cellX;
                int curY = cellY;
                int nextX = cellX;
                int nextY = cellY;
                // pathEndX and pathEndY keep the cell the path was last built from.
                this.pathEndX = cellX;
                this.pathEndY = cellY;

                for(i = 0; i < this.movePath.length; ++i) {
                    this.movePath[i] = null;
                }

                if(this.movePath.length > 1) {
                    this.movePath[this.movePathLength++] = cell;
                }

                // Uses the same highest-steps climb as tracePath, but on moveGrid with moveQueue[0]
                // as the goal. Each new entry also gets direction data computed against the entry
                // before it, which lies one cell nearer the cursor.
                while(curX != this.moveQueue[0].x || curY != this.moveQueue[0].y) {
                    for(i = 0; i < 4; ++i) {
                        if(curX + dirDx[i] < this.mapColumns && curX + dirDx[i] >= 0 && curY + dirDy[i] < this.mapHeight && curY + dirDy[i] >= 0 && this.collisionMap[curX + dirDx[i]][curY + dirDy[i]] < 0 && this.moveGrid[curX + dirDx[i]][curY + dirDy[i]].reachable && this.moveGrid[nextX][nextY].steps < this.moveGrid[curX + dirDx[i]][curY + dirDy[i]].steps) {
                            nextX = curX + dirDx[i];
                            nextY = curY + dirDy[i];
                        }
                    }

                    this.movePath[this.movePathLength] = this.moveGrid[nextX][nextY];
                    this.movePath[this.movePathLength].x = nextX;
                    this.movePath[this.movePathLength].y = nextY;
                    (cell = this.movePath[this.movePathLength]).dir = 0;
                    cell.axis = 0;
                    cell.corner = 0;
                    if(this.movePath[this.movePathLength].x < this.movePath[this.movePathLength - 1].x) {
                        this.movePath[this.movePathLength].dir = 3;
                        this.movePath[this.movePathLength].axis = 2;
                        // The cursor's own entry has no predecessor, so it copies the first step's
                        // dir and axis. When the axis changes between entries, the previous entry
                        // gets a corner code from 1 to 4 chosen by its dir and the new one. For
                        // example, dir 0 followed by a step to smaller x gives corner 3.
                        if(this.movePathLength - 1 == 0) {
                            this.movePath[this.movePathLength - 1].dir = 3;
                            this.movePath[this.movePathLength - 1].axis = 2;
                        } else if(this.movePath[this.movePathLength].axis != this.movePath[this.movePathLength - 1].axis) {
                            if(this.movePath[this.movePathLength - 1].dir == 0) {
                                this.movePath[this.movePathLength - 1].corner = 3;
                            }

                            if(this.movePath[this.movePathLength - 1].dir == 1) {
                                this.movePath[this.movePathLength - 1].corner = 4;
                            }
                        }
                    } else if(this.movePath[this.movePathLength].x > this.movePath[this.movePathLength - 1].x) {
                        this.movePath[this.movePathLength].dir = 2;
                        this.movePath[this.movePathLength].axis = 2;
                        if(this.movePathLength - 1 == 0) {
                            this.movePath[this.movePathLength - 1].dir = 2;
                            this.movePath[this.movePathLength - 1].axis = 2;
                        } else if(this.movePath[this.movePathLength].axis != this.movePath[this.movePathLength - 1].axis) {
                            if(this.movePath[this.movePathLength - 1].dir == 0) {
                                this.movePath[this.movePathLength - 1].corner = 1;
                            }

                            if(this.movePath[this.movePathLength - 1].dir == 1) {
                                this.movePath[this.movePathLength - 1].corner = 2;
                            }
                        }
                    } else if(this.movePath[this.movePathLength].x == this.movePath[this.movePathLength - 1].x) {
                        if(this.movePath[this.movePathLength].y < this.movePath[this.movePathLength - 1].y) {
                            this.movePath[this.movePathLength].dir = 1;
                            this.movePath[this.movePathLength].axis = 1;
                            if(this.movePathLength - 1 == 0) {
                                this.movePath[this.movePathLength - 1].dir = 1;
                                this.movePath[this.movePathLength - 1].axis = 1;
                            } else if(this.movePath[this.movePathLength].axis != this.movePath[this.movePathLength - 1].axis) {
                                if(this.movePath[this.movePathLength - 1].dir == 2) {
                                    this.movePath[this.movePathLength - 1].corner = 3;
                                }

                                if(this.movePath[this.movePathLength - 1].dir == 3) {
                                    this.movePath[this.movePathLength - 1].corner = 1;
                                }
                            }
                        } else if(this.movePath[this.movePathLength].y > this.movePath[this.movePathLength - 1].y) {
                            this.movePath[this.movePathLength].dir = 0;
                            this.movePath[this.movePathLength].axis = 1;
                            if(this.movePathLength - 1 == 0) {
                                this.movePath[this.movePathLength - 1].dir = 0;
                                this.movePath[this.movePathLength - 1].axis = 1;
                            } else if(this.movePath[this.movePathLength].axis != this.movePath[this.movePathLength - 1].axis) {
                                if(this.movePath[this.movePathLength - 1].dir == 2) {
                                    this.movePath[this.movePathLength - 1].corner = 4;
                                }

                                if(this.movePath[this.movePathLength - 1].dir == 3) {
                                    this.movePath[this.movePathLength - 1].corner = 2;
                                }
                            }
                        }
                    }

                    ++this.movePathLength;
                    curX = nextX;
                    curY = nextY;
                }
            }

            // After a move is confirmed, the view is recentred on the origin cell and the state
            // waits until frameCounter reaches 3. It starts stepping only if the path has more
            // than one cell; if the cursor was on the origin, it builds targets and goes straight
            // to phase 25.
            if(this.commandState == 2) {
                this.resetView(this.moveQueue[0].x, this.moveQueue[0].y);
                this.repaint();
                if(frameCounter == 3) {
                    if(this.movePathLength > 1) {
                        this.commandState = 3;
                        this.isWalking = true;
                        inputLocked = true;
                        // The last path entry is the origin, so index movePathLength - 2 is the
                        // first waypoint after it. The timer then counts down toward index 0, the
                        // cursor's cell. For a 4-cell path it starts at 2.
                        this.waypointIndex = this.movePathLength - 2;
                    } else {
                        this.buildTargets();
                        setMenu(25);
                        this.isWalking = false;
                        inputLocked = false;
                        this.clearSearch(true);
                    }
                }
            }

            if(this.isWalking) {
                int posX = this.cursor.offsetX;
                int posY = this.cursor.offsetY;
                // The walk ends when the cursor's top-left pixel equals movePath[0]'s cell times
                // tileSize. Only a real walk (commandState 3) goes on to targets and phase 25.
                if(posX == this.movePath[0].x * tileSize && posY == this.movePath[0].y * tileSize) {
                    if(this.commandState == 3) {
                        this.buildTargets();
                        setMenu(25);
                    }

                    this.isWalking = false;
                    inputLocked = false;
                    this.clearSearch(true);
                } else {
                    // Compares the cursor with the current waypoint along one axis while the other
                    // axis already matches. It calls moveCursorBy with the matching direction
                    // code, puts the active unit at the cursor plus half a tile (the cell centre),
                    // and sets the facing animation. Exact arrival moves on to the next waypoint.
                    if(posX > this.movePath[this.waypointIndex].x * tileSize && posY == this.movePath[this.waypointIndex].y * tileSize) {
                        this.moveCursorBy(2, walkSpeed, walkSpeed);
                        units[GameConfig.selectedUnit].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.selectedUnit].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.selectedUnit].setAnim(Unit.DIR_LEFT);
                    } else if(posX < this.movePath[this.waypointIndex].x * tileSize && posY == this.movePath[this.waypointIndex].y * tileSize) {
                        this.moveCursorBy(3, walkSpeed, walkSpeed);
                        units[GameConfig.selectedUnit].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.selectedUnit].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.selectedUnit].setAnim(Unit.STATE_DIE);
                    } else if(posX == this.movePath[this.waypointIndex].x * tileSize && posY == this.movePath[this.waypointIndex].y * tileSize) {
                        --this.waypointIndex;
                    }

                    // The vertical checks run after the horizontal ones in the same frame. Once
                    // the x check has moved waypointIndex on, they already compare against the next
                    // waypoint.
                    if(posY < this.movePath[this.waypointIndex].y * tileSize && posX == this.movePath[this.waypointIndex].x * tileSize) {
                        this.moveCursorBy(1, walkSpeed, walkSpeed);
                        units[GameConfig.selectedUnit].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.selectedUnit].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.selectedUnit].setAnim(Unit.DIR_DOWN);
                    } else if(posY > this.movePath[this.waypointIndex].y * tileSize && posX == this.movePath[this.waypointIndex].x * tileSize) {
                        this.moveCursorBy(0, walkSpeed, walkSpeed);
                        units[GameConfig.selectedUnit].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.selectedUnit].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.selectedUnit].setAnim(Unit.DIR_UP);
                    } else if(posY == this.movePath[this.waypointIndex].y * tileSize && posX == this.movePath[this.waypointIndex].x * tileSize) {
                        --this.waypointIndex;
                    }
                }
            }

            // 处理角色移动
            if(upHeld && this.repeatTimer > 1) {
                // Direction keys are ignored in states 4 and above, except 10. The early return
                // also skips the action and back handling for that frame.
                if(this.commandState >= 4 && this.commandState != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 0);
                if(this.canMoveTo(this.cursor)) {
                    // Key repeat: a move happens only once repeatTimer is above 1. While holdTimer is
                    // under 5, each move resets repeatTimer to 0, forcing a delay; from 5 upward the
                    // reset is skipped.
                    if (this.holdTimer < 5) {
                        this.repeatTimer = 0;
                    }
                    this.moveCursor(0);
                }
            } else if(downHeld && this.repeatTimer > 1) {
                if(this.commandState >= 4 && this.commandState != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 1);
                if(this.canMoveTo(this.cursor)) {
                    this.moveCursor(1);
                    if (this.holdTimer < 5) {
                        this.repeatTimer = 0;
                    }
                }
            } else if(leftHeld && this.repeatTimer > 1) {
                if(this.commandState >= 4 && this.commandState != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 2);
                if(this.canMoveTo(this.cursor)) {
                    if (this.holdTimer < 5) {
                        this.repeatTimer = 0;
                    }
                    this.moveCursor(2);
                }
            } else if(rightHeld && this.repeatTimer > 1) {
                if(this.commandState >= 4 && this.commandState != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 3);
                if(this.canMoveTo(this.cursor)) {
                    if (this.holdTimer < 5) {
                        this.repeatTimer = 0;
                    }
                    this.moveCursor(3);
                }
            } else if(selectHeld && !GameConfig.scriptRunning) {
                this.clearKeyStates();
                cellX = this.cursor.offsetX / tileSize;
                cellY = this.cursor.offsetY / tileSize;
                // In view-only mode, the action key closes the shown range.
                if(this.commandState == 10) {
                    this.commandState = 0;
                    this.clearSearch(true);
                } else {
                    // Confirms the move only if the cursor is on a reachable cell and blocked is
                    // clear. frameCounter restarts so the commandState 2 wait counts from zero.
                    if(this.commandState == 1 && this.moveGrid[cellX][cellY].reachable && !this.blocked) {
                        this.commandState = 2;
                        frameCounter = 0;
                    }

                    // Selecting needs unitSelected and a living unit at GameConfig.selectedUnit. Otherwise it
                    // goes to phase 16.
                    if(this.commandState == 0 ) {
                        if(this.unitSelected) {
                            if(!units[GameConfig.selectedUnit].acted) {
                                if(units[GameConfig.selectedUnit].type < enemyTypeMin) {
                                    units[GameConfig.selectedUnit].setAnim(Unit.DIR_DOWN);
                                    this.pathStartX = cellX;
                                    this.pathStartY = cellY;
                                    // A search runs only when the selected cell is passable.
                                    // movePath and routePath are sized from the counters the search
                                    // leaves behind, because clearSearch nulled them. moveQueueTail is
                                    // the last frontier index used, so the list takes one more.
                                    if(this.collisionMap[cellX][cellY] < 0) {
                                        this.expandFrontier(5, true);
                                        this.movePath = null;
                                        this.movePath = new Cell[this.moveQueueTail + 1];
                                        this.routePath = null;
                                        this.routePath = new Cell[this.routeQueueTail];
                                        this.commandState = 1;
                                    }
                                } else if(this.collisionMap[cellX][cellY] < 0) {
                                    this.expandFrontier(5, true);
                                    this.movePath = null;
                                    this.movePath = new Cell[this.moveQueueTail + 1];
                                    this.routePath = null;
                                    this.routePath = new Cell[this.routeQueueTail];
                                    this.commandState = 10;
                                }
                            } else {
                                setMenu(16);
                            }
                        } else {
                            setMenu(16);
                        }
                    }
                }
            }  else if(backHeld) {
                this.clearKeyStates();
                // The back key leaves view-only mode. It then returns unless a range was being
                // shown, because only state 1 has a start position to restore.
                if(this.commandState == 10) {
                    this.commandState = 0;
                    this.clearSearch(true);
                }

                if(this.commandState != 1) {
                    return;
                }

                // Cancelling a chosen move clears the search, recentres the view on the cell where
                // selection began, and resets the unit's animation.
                this.commandState = 0;
                this.clearSearch(true);
                this.resetView(this.pathStartX, this.pathStartY);
                units[GameConfig.selectedUnit].setAnim(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 计算两个单位之间距离的平方
     * 使用偏移坐标计算，避免开方运算
     * @param first 第一个单位
     * @param second 第二个单位
     * @return int 距离的平方（偏移单位）
     */
    private static int unitDistanceSq(Unit first, Unit second) {
        // Squared pixel distance between two units, with no square root, so it can only be
        // compared with other squared values. For example, offsets (10,20) and (13,24) give 9 + 16
        // = 25. Each difference up to 32767 keeps the sum within int range.
        return (first.offsetX - second.offsetX) * (first.offsetX - second.offsetX) + (first.offsetY - second.offsetY) * (first.offsetY - second.offsetY);
    }

    /**
     * 计算两个点之间距离的平方
     * 用于两点间距离比较，避免开方运算
     * @param x1 第一个点X坐标
     * @param y1 第一个点Y坐标
     * @param x2 第二个点X坐标
     * @param y2 第二个点Y坐标
     * @return int 距离的平方
     */
    private static int pointDistanceSq(int x1, int y1, int x2, int y2) {
        // Same squared distance for raw coordinates. For example, (0,0) and (3,4) give 25.
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * 向菜单按钮列表添加新按钮
     * @param type 按钮类型ID
     */
    private void addButton(int type) {
        // Appends at buttonCount with no bounds check. More additions than buttonList.length would
        // throw ArrayIndexOutOfBoundsException.
        MenuItem item = new MenuItem(type);
        this.buttonList[this.buttonCount++] = item;
    }

    /**
     * 清空菜单按钮列表，并按指定类型重新添加按钮
     * @param menuType 菜单类型
     */
    private void buildMenu(int menuType) {
        // Nulls every slot, so stale items from a longer earlier menu never linger, and the choice
        // starts on the first row, so it never points past a shorter list. Any menuType other
        // than 0 or 1 leaves the list empty.
        for(int i = 0; i < this.buttonList.length; ++i) {
            this.buttonList[i] = null;
        }

        this.buttonCount = 0;
        this.buttonCursor = 0;
        if(menuType == 0) {
            this.addButton(3);
            this.addButton(5);
        }

        if(menuType == 1) {
            this.addButton(0);
            this.addButton(3);
            this.addButton(5);
        }

    }

    /**
     * 清除寻路算法的搜索数据
     * 重置单元格列表和相关计数器
     * @param moveSearch true重置cellGrid和cellRow，false重置cellBuffer和cellColumn
     */
    private void clearSearch(boolean moveSearch) {
        // Also drops both path arrays, so anything reading movePath or routePath afterwards needs
        // them reallocated, as update does after expandFrontier.
        this.movePathLength = 0;
        this.routePathLength = 0;
        this.movePath = null;
        this.routePath = null;
        int col;
        int row;
        // true resets the grid, moveQueue and moveQueueTail used by the move search; false resets the
        // parallel buffer, routeQueue and routeQueueTail. Every Cell in the chosen grid and row must be
        // non-null.
        if(moveSearch) {
            for(col = 0; col < this.mapColumns; ++col) {
                for(row = 0; row < this.mapHeight; ++row) {
                    this.moveGrid[col][row].reset();
                }
            }

            for(col = 0; col < this.moveQueue.length; ++col) {
                this.moveQueue[col].reset();
            }

            this.moveQueueTail = 0;
        } else {
            for(col = 0; col < this.mapColumns; ++col) {
                for(row = 0; row < this.mapHeight; ++row) {
                    this.routeGrid[col][row].reset();
                }
            }

            for(col = 0; col < this.routeQueue.length; ++col) {
                this.routeQueue[col].reset();
            }

            this.routeQueueTail = 0;
        }

    }

    /**
     * 从当前位置向外扩展寻找可移动的格子（广度优先搜索）
     * 用于计算单位的移动范围，起点格子的步数为5
     * @param maxDistance 未使用
     * @param allowAttack 未使用
     */
    private void expandFrontier(int maxDistance, boolean allowAttack) {
        // The search starts from the cell under the cursor. Each list entry's coordinates are kept
        // in the two local arrays, at the same index as its moveQueue slot.
        int startX = this.cursor.offsetX / tileSize;
        int startY = this.cursor.offsetY / tileSize;
        int[] xQueue = new int[this.mapColumns * this.mapHeight];
        int[] yQueue = new int[this.mapColumns * this.mapHeight];

        int i;
        for(i = 0; i < xQueue.length; ++i) {
            xQueue[i] = 0;
        }

        for(i = 0; i < yQueue.length; ++i) {
            yQueue[i] = 0;
        }

        // Both searches are cleared, so moveQueueTail and routeQueueTail start at 0 and the origin takes
        // slot 0.
        this.clearSearch(true);
        this.clearSearch(false);
        xQueue[this.moveQueueTail] = startX;
        yQueue[this.moveQueueTail] = startY;
        // A blocked start cell (collisionMap not negative) leaves everything cleared and the range
        // empty.
        if(this.collisionMap[startX][startY] < 0) {
            // The origin gets 5 steps and each move costs stepCost, which is 1. Cells at
            // distance 1 to 5 get 4 down to 0 and are reachable; distance 6 gets -1 and is listed
            // but left unreachable.
            this.moveGrid[startX][startY].steps = 5;
            this.moveGrid[startX][startY].reachable = true;
            this.moveQueue[this.moveQueueTail].reachable = this.moveGrid[startX][startY].reachable;
            this.moveQueue[this.moveQueueTail].x = startX;
            this.moveQueue[this.moveQueueTail].y = startY;
            this.stepCost = 1;

            // Breadth-first scan: entries are appended at ++moveQueueTail and read in index order.
            // Only reachable entries with steps above 0 expand, so 0-step cells mark the range's
            // edge.
            for(int index = 0; index < this.moveQueue.length; ++index) {
                if(this.moveQueue[index].reachable && this.moveGrid[xQueue[index]][yQueue[index]].steps > 0) {
                    int fromX = xQueue[index];
                    int fromY = yQueue[index];

                    for(int dir = 0; dir < 4; ++dir) {
                        boolean occupied = false;

                        // A neighbour is blocked by any active unit of the opposite type band
                        // whose centre pixel, cell times tileSize plus half a tile, lies on it.
                        // Units of the same band never block.
                        for(int u = 0; u < this.unitCount; ++u) {
                            if(units[u].active) {
                                //是我方
                                if(units[GameConfig.selectedUnit].type < enemyTypeMin) {
                                    if(u != GameConfig.selectedUnit && units[u].type >= enemyTypeMin && units[u].offsetX == (fromX + dirDx[dir]) * tileSize + tileSize / 2 && units[u].offsetY == (fromY + dirDy[dir]) * tileSize + tileSize / 2) {
                                        occupied = true;
                                    }
                                    //是敌方
                                } else {
                                    if(u != GameConfig.selectedUnit && units[u].type < enemyTypeMin && units[u].offsetX == (fromX + dirDx[dir]) * tileSize + tileSize / 2 && units[u].offsetY == (fromY + dirDy[dir]) * tileSize + tileSize / 2) {
                                        occupied = true;
                                    }
                                }
                            }
                        }
                        // 目标格未被对方单位占用、在地图范围内、可通行且尚未到达
                        if(!occupied && fromX + dirDx[dir] < this.mapColumns && fromX + dirDx[dir] >= 0 && fromX + dirDx[dir] < this.mapColumns && fromX + dirDx[dir] >= 0 && fromY + dirDy[dir] < this.mapHeight && fromY + dirDy[dir] >= 0 && this.collisionMap[fromX + dirDx[dir]][fromY + dirDy[dir]] < 0 && !this.moveGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].reachable) {
                            ++this.moveQueueTail;
                            xQueue[this.moveQueueTail] = fromX + dirDx[dir];
                            yQueue[this.moveQueueTail] = fromY + dirDy[dir];
                            this.moveGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].steps = this.moveGrid[fromX][fromY].steps - this.stepCost;
                            if(this.moveGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].steps >= 0) {
                                this.moveGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].reachable = true;
                            }

                            // The slot is replaced by the grid cell itself, so later reads of
                            // moveQueue see that cell's reachable flag and steps. moveQueue[0] stays
                            // the separate origin object that path tracing aims for.
                            if(!this.moveQueue[this.moveQueueTail].reachable || this.moveGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].steps < this.moveQueue[this.moveQueueTail].steps) {
                                this.moveQueue[this.moveQueueTail] = this.moveGrid[fromX + dirDx[dir]][fromY + dirDy[dir]];
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * 重置战斗和寻路相关的计数器和状态
     */
    private void resetCounters() {
        // Puts the selection and animation counters, plus the shared frameCounter, back to zero.
        this.activeUnit = 0;
        this.turnStage = 0;
        frameCounter = 0;
        this.moveGoalX = 0;
        this.moveGoalY = 0;
        this.bestDistance = 0;
    }

	/*
	 * Runs a tile-based tactics game: the main-menu input handler, level setup, and a stage machine
	 * that plays each turn of the units whose type is at least enemyTypeMin. startLevel clears the
	 * previous level, loads images and the map, rebuilds the cell grids at the map's size, spawns
	 * units, then either applies fresh GameConfig values or loadFromGameState before switching mode.
	 * updateTurnPhases picks the first living unit of that side and walks turnStage from 1 to 6. Each
	 * stage waits until the static frameCounter passes phaseDelay and resets it to 0 on advancing.
	 * Stage 2 runs a breadth-first search from the cursor tile, and chooseTargetTile then uses the
	 * reached cells to pick where to go. Key flags, frameCounter, inputLocked and several image arrays
	 * are static, so every instance shares them.
	 */
	private int listStart;
	private int listEnd;
	private String[] infoLines;
	private int infoIndex;
	private static int lastKeyCode = -1;
	private static Image[] numberImages = null;
	private int stageTimer;
	private int stageStep;


    /**
     * Picks the tile the active unit should move to and leaves it in moveGoalX and moveGoalY. It
     * starts from the active unit's own tile, with minRange as the distance to aim for, and scans
     * every reached tile in moveGrid. Distances to the target's tile all go through
     * pointDistanceSq.
     */
    private void chooseTargetTile(final Unit target) {
        this.moveGoalX = this.units[this.activeUnit].offsetX / tileSize;
        this.moveGoalY = this.units[this.activeUnit].offsetY / tileSize;
        this.bestDistance = this.units[this.activeUnit].minRange;
        for (int col = 0; col < this.mapColumns; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                if (this.moveGrid[col][row].reachable) {
                    // While the current pick is still farther from the target than bestDistance, a
                    // tile replaces it only if it is closer to the target, no active unit stands
                    // on it, and it also appears as a reached entry within the first routePathLength
                    // slots of routePath.
                    if (this.pointDistanceSq(this.moveGoalX, this.moveGoalY, target.offsetX / tileSize, target.offsetY / tileSize) > this.bestDistance) {
                        if (this.pointDistanceSq(this.moveGoalX, this.moveGoalY, target.offsetX / tileSize, target.offsetY / tileSize) > this.pointDistanceSq(col, row, target.offsetX / tileSize, target.offsetY / tileSize)) {
                            boolean occupied = false;
                            for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
                                // A unit occupies a tile only when it sits exactly at its center;
                                // with tileSize 24, tile (5, 10) means offsetX 132 and offsetY
                                // 252.
                                if (this.units[unitIdx].active && this.units[unitIdx].offsetX == col * tileSize + tileSize / 2 && this.units[unitIdx].offsetY == row * tileSize + tileSize / 2) {
                                    occupied = true;
                                }
                            }
                            if (!occupied) {
                                for (int bufIdx = 0; bufIdx < this.routePathLength; ++bufIdx) {
                                    if (this.routePath[bufIdx] != null && this.routePath[bufIdx].reachable && col == this.routePath[bufIdx].x && row == this.routePath[bufIdx].y) {
                                        this.moveGoalX = col;
                                        this.moveGoalY = row;
                                    }
                                }
                            }
                        }
                    } else if (this.pointDistanceSq(col, row, target.offsetX / tileSize, target.offsetY / tileSize) == this.bestDistance + 1) {
                        // Once the pick is within bestDistance, later tiles can still replace it
                        // if they are exactly one farther than bestDistance from the target and
                        // free; the mover's own tile counts as free, so a unit already standing
                        // at that distance keeps it.
                        boolean occupied = false;
                        for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
                            if (unitIdx != this.activeUnit && this.units[unitIdx].active && this.units[unitIdx].offsetX == col * tileSize + tileSize / 2 && this.units[unitIdx].offsetY == row * tileSize + tileSize / 2) {
                                occupied = true;
                            }
                        }
                        if (!occupied) {
                            this.moveGoalX = col;
                            this.moveGoalY = row;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called repeatedly; each call advances at most the stages whose delay has passed. Stage 1
     * centers the view and clears the search, stage 2 floods the map, and stage 3 plans a move if
     * the unit's moveGroup and roundNumber allow it. Stage 4 starts the battle timer, stage 5
     * looks for a target in range, and stage 6 publishes the attack to GameConfig and switches to
     * mode 10.
     */
    private void updateTurnPhases() {
        int aliveCount = 0;
        // Counts living active units of the acting side; with none left the banner is set to type
        // 5.
        for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
            if (this.units[unitIdx].active && this.units[unitIdx].type >= enemyTypeMin && !this.units[unitIdx].acted) {
                ++aliveCount;
            }
        }
        if (aliveCount == 0) {
            this.bannerPending = true;
            this.bannerType = 5;
        }
        // Every active unit of the acting side is updated each call. The turnStage check makes the
        // first living one in index order the active unit, because later units see a stage other
        // than 0.
        for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
            if (this.units[unitIdx].type >= enemyTypeMin && this.units[unitIdx].active) {
                this.units[unitIdx].update();
                if (this.units[unitIdx].acted) {
                    this.units[unitIdx].setAnim(Unit.ANIM_ACTED);
                }
                if (turnStage == 0 && !units[unitIdx].acted) {
                    this.activeUnit = unitIdx;
                    this.turnStage = 1;
                }
            }
        }
        // Stage 1 centers the view on the active unit's tile and clears both search states before
        // the flood fill runs.
        if (this.turnStage == 1 && frameCounter > phaseDelay) {
            this.resetView(this.units[this.activeUnit].offsetX / tileSize, this.units[this.activeUnit].offsetY / tileSize);
            this.clearSearch(true);
            this.clearSearch(false);
            ++turnStage;
            frameCounter = 0;
        }
        // Stage 2 floods outward from the cursor tile. routeQueueTail serves as the queue tail, so
        // xQueue, yQueue and routeQueue share one index.
        if (this.turnStage == 2 && frameCounter > phaseDelay) {
            this.expandFrontier(5, true);
            final int cellCount = this.mapColumns * this.mapHeight;
            final int cursorTileX = cursor.offsetX / tileSize;
            final int cursorTileY = this.cursor.offsetY / tileSize;
            int[] xQueue = new int[this.mapColumns * this.mapHeight];
            int[] yQueue = new int[this.mapColumns * this.mapHeight];
            for (int idx = 0; idx < xQueue.length; ++idx) {
                xQueue[idx] = 0;
            }
            for (int idx = 0; idx < yQueue.length; ++idx) {
                yQueue[idx] = 0;
            }
            this.clearSearch(false);
            xQueue[this.routeQueueTail] = cursorTileX;
            yQueue[this.routeQueueTail] = cursorTileY;
            int baseX = cursorTileX;
            int baseY = cursorTileY;
            // breadth-first walk over the free tiles around the cursor
            if (this.collisionMap[baseX][baseY] < 0) {
                // The start cell gets the cell count as its budget, for example 900 on a 30 by 30
                // map, so almost any connected tile keeps a non-negative cost.
                this.routeGrid[baseX][baseY].steps = cellCount;
                this.routeGrid[baseX][baseY].reachable = true;
                this.routeQueue[this.routeQueueTail].reachable = this.routeGrid[baseX][baseY].reachable;
                this.routeQueue[this.routeQueueTail].x = baseX;
                this.routeQueue[this.routeQueueTail].y = baseY;
                // Each step costs this much; at 1, a tile k steps away from the start has cost
                // budget minus k.
                this.stepCost = 1;
                // Walks queue positions in order; a slot expands only if its record is reached and
                // its cell still has budget left, which gives breadth-first order.
                for (int listIndex = 0; listIndex < this.routeQueue.length; ++listIndex) {
                    if (this.routeQueue[listIndex].reachable && this.routeGrid[xQueue[listIndex]][yQueue[listIndex]].steps > 0) {
                        baseX = xQueue[listIndex];
                        baseY = yQueue[listIndex];
                        for (int dir = 0; dir < 4; ++dir) {
                            boolean occupied = false;
                            for (int unitIdx2 = 0; unitIdx2 < this.unitCount; ++unitIdx2) {
                                if (this.units[unitIdx2].active) {
                                    // Which units block depends on the player's side. If the
                                    // player's type is below enemyTypeMin, only other units at
                                    // or above it block, and otherwise only units below it do. The
                                    // player unit itself never blocks.
                                    if (this.units[GameConfig.selectedUnit].type < enemyTypeMin) {
                                        if (unitIdx2 != GameConfig.selectedUnit && this.units[unitIdx2].type >= enemyTypeMin && this.units[unitIdx2].offsetX == (baseX + dirDx[dir]) * tileSize + tileSize / 2 && this.units[unitIdx2].offsetY == (baseY + dirDy[dir]) * tileSize + tileSize / 2) {
                                            occupied = true;
                                        }
                                    } else if (unitIdx2 != GameConfig.selectedUnit && this.units[unitIdx2].type < enemyTypeMin && this.units[unitIdx2].offsetX == (baseX + dirDx[dir]) * tileSize + tileSize / 2 && this.units[unitIdx2].offsetY == (baseY + dirDy[dir]) * tileSize + tileSize / 2) {
                                        occupied = true;
                                    }
                                }
                            }
                            // A neighbour is queued only if it lies inside the map, is passable,
                            // is not occupied and has not been reached, so each tile is queued at
                            // most once.
                            if (!occupied && baseX + dirDx[dir] < this.mapColumns && baseX + dirDx[dir] >= 0 && baseX + dirDx[dir] < this.mapColumns && baseX + dirDx[dir] >= 0 && baseY + dirDy[dir] < this.mapHeight && baseY + dirDy[dir] >= 0 && this.collisionMap[baseX + dirDx[dir]][baseY + dirDy[dir]] < 0 && !this.routeGrid[baseX + dirDx[dir]][baseY + dirDy[dir]].reachable) {
                                ++this.routeQueueTail;
                                xQueue[this.routeQueueTail] = baseX + dirDx[dir];
                                yQueue[this.routeQueueTail] = baseY + dirDy[dir];
                                // A neighbour gets its parent's cost minus one step; from a start
                                // budget of 900 the first ring gets 899 and the next ring 898.
                                this.routeGrid[baseX + dirDx[dir]][baseY + dirDy[dir]].steps = this.routeGrid[baseX][baseY].steps - stepCost;
                                if (this.routeGrid[baseX + dirDx[dir]][baseY + dirDy[dir]].steps >= 0) {
                                    this.routeGrid[baseX + dirDx[dir]][baseY + dirDy[dir]].reachable = true;
                                }
                                // An empty record slot, or one holding a dearer cell, is pointed
                                // at this routeGrid cell, so the record and the buffer then share
                                // that object.
                                if (!this.routeQueue[this.routeQueueTail].reachable || this.routeGrid[baseX + dirDx[dir]][baseY + dirDy[dir]].steps < this.routeQueue[this.routeQueueTail].steps) {
                                    this.routeQueue[this.routeQueueTail] = this.routeGrid[baseX + dirDx[dir]][baseY + dirDy[dir]];
                                }
                            }
                        }
                    }
                }
            }
            this.movePath = null;
            this.movePath = new Cell[this.moveQueueTail + 1];
            this.routePath = null;
            // routePath is sized to the final queue tail, the number of tiles the search queued
            // after the start, plus the start.
            this.routePath = new Cell[this.routeQueueTail + 1];
            ++this.turnStage;
            frameCounter = 0;
            this.dirIndex = Painter.randomInt(0, 3);
        }

        // Stage 3 plans a move toward a tile next to units[0]. moveGroup 1 always moves, 2 needs
        // roundNumber 4 or higher, and 3 needs 7 or higher. Any other case skips straight to
        // stage 5 without moving.
        if (this.turnStage == 3 && frameCounter > phaseDelay) {
            if (this.units[this.activeUnit].moveGroup == 1) {
                this.tracePath(this.units[0].offsetX / tileSize + dirDx[this.dirIndex], this.units[0].offsetY / tileSize + dirDy[this.dirIndex]);
                this.chooseTargetTile(this.units[0]);
                this.resetView(this.moveGoalX, this.moveGoalY);
                ++turnStage;
                frameCounter = 0;
            } else if (this.units[this.activeUnit].moveGroup == 2 && this.roundNumber >= 4) {
                this.tracePath(this.units[0].offsetX / tileSize + dirDx[this.dirIndex], this.units[0].offsetY / tileSize + dirDy[this.dirIndex]);
                this.chooseTargetTile(this.units[0]);
                this.resetView(this.moveGoalX, this.moveGoalY);
                ++turnStage;
                frameCounter = 0;
            } else if (this.units[this.activeUnit].moveGroup == 3 && this.roundNumber >= 7) {
                this.tracePath(this.units[0].offsetX / tileSize + dirDx[this.dirIndex], this.units[0].offsetY / tileSize + dirDy[this.dirIndex]);
                this.chooseTargetTile(this.units[0]);
                this.resetView(this.moveGoalX, this.moveGoalY);
                ++turnStage;
                frameCounter = 0;
            } else {
                this.turnStage = 5;
                frameCounter = 0;
            }
        }
        // Stage 4 centers on the first moveQueue entry and locks input while the battle timer runs
        // from movePathLength minus 2.
        if (this.turnStage == 4 && frameCounter > phaseDelay) {
            this.resetView(this.moveQueue[0].x, this.moveQueue[0].y);
            this.isWalking = true;
            inputLocked = true;
            this.waypointIndex = this.movePathLength - 2;
            ++this.turnStage;
            frameCounter = 0;
        }
        // Stage 5 runs only while isWalking is false. It picks a unit of the other side, other
        // than the player, whose type is not 0 and whose distance from the player lies in the
        // player's skill ring.
        if (this.turnStage == 5 && frameCounter > phaseDelay && !isWalking) {
            try {
                this.activeTarget = 0;
                this.hasTarget = false;
                final int maxRange = this.units[GameConfig.selectedUnit].maxRange;
                final int minRange = this.units[GameConfig.selectedUnit].minRange;
                for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
                    // Distances are compared as squared pixels. With maxRange 2, minRange 1 and
                    // tileSize 24, a unit qualifies if the squared distance is above 576 and at
                    // most 2304. If several qualify, the last one by index is kept.
                    if (this.units[unitIdx].active && this.units[unitIdx].type != 0 && unitIdx != GameConfig.selectedUnit && this.units[unitIdx].type < enemyTypeMin
                            && this.unitDistanceSq(this.units[GameConfig.selectedUnit], this.units[unitIdx]) <= maxRange * maxRange * tileSize * tileSize && this.unitDistanceSq(this.units[GameConfig.selectedUnit], this.units[unitIdx]) > minRange * minRange * tileSize * tileSize) {
                        this.activeTarget = unitIdx;
                        this.hasTarget = true;
                    }
                }
            } catch (Exception ex) {
            }
            // Faces the active unit toward the target, testing horizontal difference before
            // vertical; with equal positions no facing is set.
            if (this.hasTarget) {
                final Unit bestTarget = this.units[this.activeTarget];
                if (this.units[this.activeUnit].offsetX < bestTarget.offsetX) {
                    this.units[this.activeUnit].setAnim(Unit.FACE_RIGHT);
                } else if (this.units[this.activeUnit].offsetX > bestTarget.offsetX) {
                    this.units[this.activeUnit].setAnim(Unit.FACE_LEFT);
                } else if (this.units[this.activeUnit].offsetY < bestTarget.offsetY) {
                    this.units[this.activeUnit].setAnim(Unit.DIR_DOWN);
                } else if (this.units[this.activeUnit].offsetY > bestTarget.offsetY) {
                    this.units[this.activeUnit].setAnim(Unit.DIR_UP);
                }
                ++turnStage;
                frameCounter = 0;
            } else {
                // With no target the active unit is flagged as acted and resetCounters is called, so
                // this stage does not reach stage 6.
                this.units[this.activeUnit].acted = true;
                this.resetCounters();
            }
        }
        // Stage 6 waits twice phaseDelay, because the shift by one doubles it, before copying
        // target and player data into GameConfig for mode 10. The stages restart, so back on the
        // map the next unit that has not acted takes its turn.
        if (this.turnStage == 6 && frameCounter > phaseDelay << 1 && this.hasTarget) {
            GameConfig.targetUnit = this.activeTarget;
            GameConfig.targetType = this.units[GameConfig.targetUnit].type;
            GameConfig.selectedType = this.units[GameConfig.selectedUnit].type;
            this.checkAttackRange(this.units[GameConfig.selectedUnit], this.units[GameConfig.targetUnit]);
            GameConfig.playerAttacks = false;
            this.resetCounters();
            this.setMode(10);
        }
    }

    /**
     * Drops these references so the images can be reclaimed once nothing else holds them.
     */
    private void clearTempImages() {
        this.bigFrameTiles = null;
        this.dialogPortrait = null;
    }

    /**
     * Loads four frames, kk0 to kk3, from the sys folder.
     */
    private void loadSysImages() {
        this.hitImages = new Image[4];
        for (int idx = 0; idx < this.hitImages.length; ++idx) {
            this.hitImages[idx] = Painter.loadImage(new StringBuffer().append("/ui/sys/kk").append(idx).append(".png").toString());
        }
    }

    /**
     * Picks one of three frame sets by bannerType: 0 uses hhr, any other value up to 2 (negatives
     * included) uses hhx, and anything above 2 uses hh.
     */
    private void loadBannerFrames() {
        this.cardFrames = new Image[3];
        if (this.bannerType == 0) {
            for (int idx = 0; idx < this.cardFrames.length; ++idx) {
                this.cardFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/hh/hhr").append(idx).append(".png").toString());
            }
        } else if (this.bannerType <= 2) {
            for (int idx = 0; idx < this.cardFrames.length; ++idx) {
                this.cardFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/hh/hhx").append(idx).append(".png").toString());
            }
        } else {
            for (int idx = 0; idx < this.cardFrames.length; ++idx) {
                this.cardFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/hh/hh").append(idx).append(".png").toString());
            }
        }
    }

    /**
     * Builds a level from scratch. It must run before updateTurnPhases, which indexes the cell
     * arrays and units it creates. It finishes by setting isNewGame to false and switching to mode 8,
     * so a later call spawns from GameConfig positions.
     */
    private void startLevel() {
        this.moveGrid = null;
        this.routeGrid = null;
        this.moveQueue = null;
        this.routeQueue = null;
        this.stageStep = 0;
        this.stageTimer = 0;
        // isNewGame is true only on the new-game path from the menu, which opens the inventory with
        // banner type 0.
        if (this.isNewGame) {
            this.bannerType = 0;
            this.bannerPending = true;
        }
        this.hasTarget = false;
        this.commandState = 0;
        this.isFocusing = false;
        this.focusCol = 0;
        this.focusRow = 0;
        this.unitSelected = false;
        this.pathStartX = 0;
        this.pathStartY = 0;
        this.pathEndX = 0;
        this.pathEndY = 0;
        // Every unit and item slot is nulled and unitCount is reset, so spawning refills units
        // from index 0.
        for (int idx = 0; idx < this.units.length; ++idx) {
            this.units[idx] = null;
        }
        this.refreshAndCount();
        for (int idx = 0; idx < this.items.length; ++idx) {
            this.items[idx] = null;
        }
        this.unitCount = 0;
        this.refreshAndCount();
        this.pathTiles = new Image[4];
        for (int idx = 0; idx < this.pathTiles.length; ++idx) {
            this.pathTiles[idx] = Painter.loadImage(new StringBuffer().append("/ui/show/tk").append(idx).append(".png").toString());
        }
        cursorFrames = new Image[2];
        for (int idx = 0; idx < cursorFrames.length; ++idx) {
            cursorFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/selperson").append(idx).append(".png").toString());
        }
        this.buttonFrames = new Image[3];
        for (int idx = 0; idx < this.buttonFrames.length; ++idx) {
            this.buttonFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/jjj").append(idx).append(".png").toString());
        }
        numberImages = new Image[2];
        numberImages[0] = Painter.loadImage("/ui/num.png");
        numberImages[1] = Painter.loadImage("/ui/num1.png");
        this.moveMarkImage = Painter.loadImage("/ui/mk.png");
        this.attackMarkImage = Painter.loadImage("/ui/ak.png");
        this.attackSelImages = new Image[5];
        for (int idx = 0; idx < this.attackSelImages.length; ++idx) {
            this.attackSelImages[idx] = Painter.loadImage(new StringBuffer().append("/ui/attack_sel/attack_sel").append(idx).append(".png").toString());
        }
        // Frames of the unit panel, and of the attack panels and status page, which the map shows
        // before any battle has loaded borderTiles.
        this.badgeFrames = new Image[4];
        for (int idx = 0; idx < this.badgeFrames.length; ++idx) {
            this.badgeFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/tip/tip").append(idx).append(".png").toString());
        }
        this.borderTiles = new Image[5];
        for (int idx = 0; idx < this.borderTiles.length; ++idx) {
            this.borderTiles[idx] = Painter.loadImage(new StringBuffer().append("/ui/js/k").append(idx).append(".png").toString());
        }
        this.refreshAndCount();
        this.refreshAndCount();
        // The array is newly allocated here, so each null check passes and all three backgrounds
        // are loaded every level.
        bgImages = new Image[3];
        if (bgImages[0] == null) {
            bgImages[0] = Painter.loadImage("/ui/b0.png");
        }
        if (bgImages[1] == null) {
            bgImages[1] = Painter.loadImage("/ui/b1.png");
        }
        if (bgImages[2] == null) {
            bgImages[2] = Painter.loadImage("/ui/b2.png");
        }
        this.refreshAndCount();
        this.loadMap("/map/map0.map");
        this.refreshAndCount();
        // The cell arrays were nulled above, so these loops depend on loadMap recreating moveGrid,
        // routeGrid, moveQueue and routeQueue at the map's size.
        for (int col = 0; col < this.mapColumns; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                this.moveGrid[col][row] = new Cell();
                this.routeGrid[col][row] = new Cell();
            }
        }
        for (int idx = 0; idx < this.mapColumns * this.mapHeight; ++idx) {
            this.moveQueue[idx] = new Cell();
            this.routeQueue[idx] = new Cell();
        }
        this.refreshAndCount();
        this.cursor = new Unit(0);
        // New game on level 0 spawns at fixed tiles.
        if (this.isNewGame && this.levelIndex == 0) {
            this.spawnSprite(1, 0, 14, 2, true, 0);
            this.spawnSprite(2, 0, 16, 2, true, 0);
            this.spawnSprite(4, 0, 1, 6, false, 0);
            this.spawnSprite(10, 0, 5, 10, true, 1);
            this.spawnSprite(10, 0, 9, 9, true, 1);
            this.spawnSprite(10, 0, 12, 11, true, 1);
            this.spawnSprite(13, 0, 16, 10, true, 1);
            this.spawnSprite(13, 0, 11, 22, true, 3);
            this.spawnSprite(11, 0, 9, 23, true, 3);
            this.spawnSprite(13, 0, 11, 19, true, 3);
            this.spawnSprite(10, 0, 10, 25, true, 3);
            this.spawnSprite(10, 0, 17, 25, true, 3);
            this.spawnSprite(11, 0, 20, 26, true, 3);
            this.spawnSprite(10, 0, 23, 27, true, 3);
            this.spawnSprite(10, 0, 15, 15, true, 2);
            this.spawnSprite(11, 0, 16, 16, true, 2);
            this.spawnSprite(13, 0, 17, 15, true, 2);
            this.spawnSprite(12, 0, 25, 10, true, 3);
            this.spawnSprite(12, 0, 23, 13, true, 3);
            this.spawnSprite(12, 0, 26, 15, true, 3);
            this.spawnSprite(12, 0, 28, 14, true, 3);
            this.spawnSprite(14, 0, 26, 12, true, 3);
            this.spawnSprite(20, 0, 1, 5, false, 0);
            this.spawnSprite(20, 0, 1, 6, false, 0);
        }
        // When isNewGame is false, the same sequence of spawns takes its positions and flags from
        // GameConfig arrays, so entry i of spawnX, spawnY and spawnFlags must stay matched to the
        // i-th call in both lists.
        if (!this.isNewGame && this.levelIndex == 0) {
            this.spawnSprite(1, 0, GameConfig.spawnX[0], GameConfig.spawnY[0], GameConfig.spawnFlags[0], 0);
            this.spawnSprite(2, 0, GameConfig.spawnX[1], GameConfig.spawnY[1], GameConfig.spawnFlags[1], 0);
            this.spawnSprite(4, 0, GameConfig.spawnX[2], GameConfig.spawnY[2], GameConfig.spawnFlags[2], 0);
            this.spawnSprite(10, 0, GameConfig.spawnX[3], GameConfig.spawnY[3], GameConfig.spawnFlags[3], 1);
            this.spawnSprite(10, 0, GameConfig.spawnX[4], GameConfig.spawnY[4], GameConfig.spawnFlags[4], 1);
            this.spawnSprite(10, 0, GameConfig.spawnX[5], GameConfig.spawnY[5], GameConfig.spawnFlags[5], 1);
            this.spawnSprite(13, 0, GameConfig.spawnX[6], GameConfig.spawnY[6], GameConfig.spawnFlags[6], 1);
            this.spawnSprite(13, 0, GameConfig.spawnX[7], GameConfig.spawnY[7], GameConfig.spawnFlags[7], 3);
            this.spawnSprite(11, 0, GameConfig.spawnX[8], GameConfig.spawnY[8], GameConfig.spawnFlags[8], 3);
            this.spawnSprite(13, 0, GameConfig.spawnX[9], GameConfig.spawnY[9], GameConfig.spawnFlags[9], 3);
            this.spawnSprite(10, 0, GameConfig.spawnX[10], GameConfig.spawnY[10], GameConfig.spawnFlags[10], 3);
            this.spawnSprite(10, 0, GameConfig.spawnX[11], GameConfig.spawnY[11], GameConfig.spawnFlags[11], 3);
            this.spawnSprite(11, 0, GameConfig.spawnX[12], GameConfig.spawnY[12], GameConfig.spawnFlags[12], 3);
            this.spawnSprite(10, 0, GameConfig.spawnX[13], GameConfig.spawnY[13], GameConfig.spawnFlags[13], 3);
            this.spawnSprite(10, 0, GameConfig.spawnX[14], GameConfig.spawnY[14], GameConfig.spawnFlags[14], 2);
            this.spawnSprite(11, 0, GameConfig.spawnX[15], GameConfig.spawnY[15], GameConfig.spawnFlags[15], 2);
            this.spawnSprite(13, 0, GameConfig.spawnX[16], GameConfig.spawnY[16], GameConfig.spawnFlags[16], 2);
            this.spawnSprite(12, 0, GameConfig.spawnX[17], GameConfig.spawnY[17], GameConfig.spawnFlags[17], 3);
            this.spawnSprite(12, 0, GameConfig.spawnX[18], GameConfig.spawnY[18], GameConfig.spawnFlags[18], 3);
            this.spawnSprite(12, 0, GameConfig.spawnX[19], GameConfig.spawnY[19], GameConfig.spawnFlags[19], 3);
            this.spawnSprite(12, 0, GameConfig.spawnX[20], GameConfig.spawnY[20], GameConfig.spawnFlags[20], 3);
            this.spawnSprite(14, 0, GameConfig.spawnX[21], GameConfig.spawnY[21], GameConfig.spawnFlags[21], 3);
            this.spawnSprite(20, 0, GameConfig.spawnX[22], GameConfig.spawnY[22], GameConfig.spawnFlags[22], 0);
            this.spawnSprite(20, 0, GameConfig.spawnX[23], GameConfig.spawnY[23], GameConfig.spawnFlags[23], 0);
        }
        this.refreshAndCount();
        // freshConfig picks the source of state: false loads it through loadFromGameState and
        // unlocks input, while true applies GameConfig.resetConfig, clears the flag and locks
        // input.
        if (!this.freshConfig) {
            this.loadFromGameState();
            inputLocked = false;
        }
        if (this.freshConfig) {
            GameConfig.resetConfig();
            this.freshConfig = false;
            inputLocked = true;
        }
        this.refreshUnitState();
        this.moveCursorTiles(GameConfig.startX, GameConfig.startY);
        this.refreshAndCount();
        this.refreshAndCount();
        this.isNewGame = false;
        this.setMode(8);
    }

    /**
     * Main-menu input: left and right cycle menuOptionIndex through GameStrings.menuOptions with
     * wraparound, and fire starts the chosen entry. Back walks the exit prompt from asked to
     * confirmed to quit. Every branch calls clearKeyStates before acting on its key.
     */
    private void handleMainMenuInput() {
        setMusicTrack(0);
        if (leftHeld) {
            clearKeyStates();
            // Moving the selection is ignored while the exit prompt is showing; at entry 0 with
            // six options, left wraps to 5.
            if (confirmState == 0) {
                --menuOptionIndex;
                if (menuOptionIndex < 0) {
                    menuOptionIndex = GameStrings.menuOptions.length - 1;
                }
            }
        }
        if (rightHeld) {
            clearKeyStates();
            if (confirmState == 0) {
                ++menuOptionIndex;
                if (menuOptionIndex > GameStrings.menuOptions.length - 1) {
                    menuOptionIndex = 0;
                }
            }
        }
        if (backHeld) {
            clearKeyStates();
            // The quit check comes before the advance from 1 to 2, so one back press confirms and
            // a second press quits.
            if (confirmState == 2) {
                try {
                    // The player is stopped, deallocated and closed only when sound is on. An
                    // exception there still lets destroyApp end the app.
                    if (soundOn) {
                        GameCanvas.musicPlayer.stop();
                        GameCanvas.musicPlayer.deallocate();
                        GameCanvas.musicPlayer.close();
                    }
                } catch (Exception ex) {
                }
                appHost.destroyApp(false);
            }
            if (confirmState == 1) {
                confirmState = 2;
            }
        }
        if (selectHeld || fireHeld) {
            clearKeyStates();
            switch (menuOptionIndex) {
                // Entry 0 starts a new game: freshConfig and isNewGame make startLevel use fixed
                // spawns and reset GameConfig.
                case 0:
                    roundNumber = 1;
                    freshConfig = true;
                    isNewGame = true;
                    levelIndex = 0;
                    this.setMode(7);
                    break;
                case 1:
                    this.setMode(3);
                    break;
                case 2:
                    this.setMode(4);
                    break;
                case 3:
                    // If platformRequest throws, the catch skips destroyApp and the app keeps
                    // running; a player that fails to stop skips neither.
                    try {
                        if (soundOn) {
                            GameCanvas.musicPlayer.stop();
                            GameCanvas.musicPlayer.deallocate();
                            GameCanvas.musicPlayer.close();
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        appHost.platformRequest("http://portal.example/more");
                        this.appHost.destroyApp(false);
                    } catch (Exception ex) {
                    }
                    break;
                case 4:
                    this.setMode(12);
                    break;
                case 5:
                    // toggles the exit prompt; quits once it is confirmed
                    if (confirmState == 0) {
                        // From confirmState 2, reached by pressing back once, fire quits just as
                        // entry 3 does.
                        confirmState = 1;
                    } else if (confirmState == 1) {
                        confirmState = 0;
                    } else if (confirmState == 2) {
                        try {
                            if (soundOn) {
                                GameCanvas.musicPlayer.stop();
                                GameCanvas.musicPlayer.deallocate();
                                GameCanvas.musicPlayer.close();
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            appHost.platformRequest("http://portal.example/more");
                            this.appHost.destroyApp(false);
                        } catch (Exception ex) {
                        }
                    }
                // Entry 5 falls through to here, which only breaks, so nothing more happens.
                default:
                    break;
            }
        }
    }

	/*
	 * Keeps the state of a tile-map game canvas: key flags, a list of animated units, a layered map
	 * with a scrolling camera, an image cache and one shared music player. loadMap reads a packed map
	 * resource into layer arrays and a collision grid, then loads its tile images through
	 * getCachedImage. spawnSprite places units by tile, so it relies on tileWidth and tileHeight from
	 * an earlier loadMap. Cursor movement goes moveCursor or moveCursorBy, then isPastCentre, then
	 * tryScroll, which decides whether the camera or the cursor moves. keyPressed and keyReleased only
	 * set and clear static flags for other code to poll, and setMusicTrack swaps the single static
	 * Player.
	 */


  /**
   * Bumps loadProgress and forces a full paint before returning, because serviceRepaints blocks until
   * the queued repaint has run.
   */
  private int refreshAndCount() {
    loadProgress++;
    repaint();
    serviceRepaints();
    return loadProgress;
  }

  /**
   * The arrays are nulled before System.gc so that the old images can be collected before the new
   * empty arrays are allocated.
   */
  private static void clearImageCache() {
    imageKeys = null;
    imageCache = null;
    System.gc();
    imageKeys = new String[50];
    imageCache = new Image[50];
    imageCount = 0;
  }

  /**
   * Looks up by exact string match with a linear scan, loads on a miss and appends, so each
   * distinct path is loaded once between clears. The arrays hold 50 entries, so a 51st distinct
   * path throws ArrayIndexOutOfBoundsException.
   */
  private static Image getCachedImage(String path) {
    int found = -1;
    for (int i = 0; i < imageCount; i++) {
      if (path.compareTo(imageKeys[i]) == 0) {
        found = i;
        break;
      }
    }
    if (found == -1) {
      imageKeys[imageCount] = path;
      imageCache[imageCount] = Painter.loadImage(path);
      imageCount++;
      return imageCache[imageCount - 1];
    } else {
      return imageCache[found];
    }
  }

  /**
   * Only types 31, 32, 34 and 40 to 44 get a sprite sheet; any other type builds a Unit with a
   * null sheet. The offsets are taken as pixels, with no tile conversion.
   */
  private void addSprite(int type, int anim, int offsetX, int offsetY) {
    int found = 0;
    AnimSprite sheet = null;
    if (type == 31) {
      sheet = new AnimSprite("/spr/a/s01_a.sprite", "/spr/a/s01_a.png");
    }
    if (type == 32) {
      sheet = new AnimSprite("/spr/a/s02_a.sprite", "/spr/a/s02_a.png");
    }
    if (type == 34) {
      sheet = new AnimSprite("/spr/a/s04_a.sprite", "/spr/a/s04_a.png");
    }
    if (type == 40) {
      sheet = new AnimSprite("/spr/a/e00_a.sprite", "/spr/a/e00_a.png");
    }
    if (type == 41) {
      sheet = new AnimSprite("/spr/a/e01_a.sprite", "/spr/a/e01_a.png");
    }
    if (type == 42) {
      sheet = new AnimSprite("/spr/a/e02_a.sprite", "/spr/a/e02_a.png");
    }
    if (type == 43) {
      sheet = new AnimSprite("/spr/a/e03_a.sprite", "/spr/a/e03_a.png");
    }
    if (type == 44) {
      sheet = new AnimSprite("/spr/a/e04_a.sprite", "/spr/a/e04_a.png");
    }
    Unit unit = new Unit(type, sheet);
    unit.offsetX = offsetX;
    unit.offsetY = offsetY;
    unit.setAnim(anim);
    unit.active = true;
    // reuse an inactive slot of the same type before growing the list
    for (int i = 0; i < unitCount; i++) {
      if (units[i].type == type && !units[i].active) {
        units[i] = unit;
        found = 1;
        break;
      }
    }
    // Appending needs free room in units; the fresh unit replaces only the first inactive unit of
    // the same type.
    if (found == 0) {
      units[unitCount++] = unit;
    }
  }

  /**
   * Type 20 shares the e00 animation data with type 10 and differs only in its image.
   */
  private void spawnSprite(int type, int anim, int tileX, int tileY, boolean active, int moveGroup) {
    AnimSprite sheet = null;
    if (type == 1) {
      sheet = new AnimSprite("/spr/s01.sprite", "/spr/s01.png");
    }
    if (type == 2) {
      sheet = new AnimSprite("/spr/s02.sprite", "/spr/s02.png");
    }
    if (type == 4) {
      sheet = new AnimSprite("/spr/s04.sprite", "/spr/s04.png");
    }
    if (type == 20) {
      sheet = new AnimSprite("/spr/e00.sprite", "/spr/e00ex.png");
    }
    if (type == 10) {
      sheet = new AnimSprite("/spr/e00.sprite", "/spr/e00.png");
    }
    if (type == 11) {
      sheet = new AnimSprite("/spr/e01.sprite", "/spr/e01.png");
    }
    if (type == 12) {
      sheet = new AnimSprite("/spr/e02.sprite", "/spr/e02.png");
    }
    if (type == 13) {
      sheet = new AnimSprite("/spr/e03.sprite", "/spr/e03.png");
    }
    if (type == 14) {
      sheet = new AnimSprite("/spr/e04.sprite", "/spr/e04.png");
    }
    Unit unit = new Unit(type, sheet);
    // Centres the unit in its tile: with tileWidth 24 and tileSize 24, tileX 3 gives 3*24+12 = 84.
    unit.offsetX = tileX * tileWidth + tileSize / 2;
    unit.offsetY = tileY * tileHeight + tileSize / 2;
    unit.setAnim(anim);
    unit.active = active;
    unit.moveGroup = moveGroup;
    units[unitCount++] = unit;
  }

  /**
   * Steps the cursor right across columns*tileWidth pixels in stepX steps, then down
   * rows*tileHeight pixels in stepY steps. Both speeds must be positive, or the loops never end.
   */
  private void moveCursorTiles(int columns, int rows) {
    for (int i = 0; i < columns * tileWidth; i += cursor.stepX) {
      moveCursor(3);
    }
    for (int i = 0; i < rows * tileHeight; i += cursor.stepY) {
      moveCursor(1);
    }
  }

  /**
   * Only tests whether one step in faceDir would leave the map's pixel area; it resets the blocked
   * fields but does not look at collisionMap. Direction 0 lowers y and 1 raises it, by stepY; 2
   * lowers x and 3 raises it, by stepX. Example: 10 columns of 24 pixels is 240 wide, so x 230
   * facing 3 with stepX 12 reaches 242 and returns false.
   */
  private boolean canMoveTo(Unit unit) {
    scriptCommandPending = false;
    blockedDirection = -1;
    blockedDistance = 0;
    int x = unit.offsetX;
    int y = unit.offsetY;
    switch (unit.faceDir) {
      case 0:
        y -= unit.stepY;
        break;
      case 1:
        y += unit.stepY;
        break;
      case 2:
        x -= unit.stepX;
        break;
      case 3:
        x += unit.stepX;
        break;
    }
    if (x < 0 || y < 0 || x >= mapColumns * tileWidth || y >= mapHeight * tileHeight) {
      return false;
    }
    return true;
  }

  /**
   * Puts the camera and cursor at the origin, then replays movement across the whole grid so that
   * scrolling state is rebuilt from a known start.
   */
  private void resetView(int columns, int rows) {
    cameraY = 0;
    cameraX = 0;
    cursor.offsetX = 0;
    cursor.offsetY = 0;
    cursor.screenX = 0;
    cursor.screenY = 0;
    moveCursorTiles(columns, rows);
    inputLocked = false;
  }

  /**
   * Same choice as moveCursor, but with explicit step sizes and shiftOffsetBy, for moves that are
   * not the cursor's own speed.
   */
  private void moveCursorBy(int direction, int dx, int dy) {
    if (isPastCentre(direction)) {
      if (tryScroll(direction, dx, dy)) {
        cursor.shiftOffsetBy(direction, dx, dy);
      } else {
        cursor.moveStep(direction, 0, 0, 240, 320, dx, dy);
      }
    } else {
      cursor.moveStep(direction, 0, 0, 240, 320, dx, dy);
    }
  }

  /**
   * Once the cursor is past centre and the camera can still scroll, the map moves under the
   * cursor; otherwise the cursor itself moves inside the 240 by 320 bounds.
   */
  private void moveCursor(int direction) {
    if (isPastCentre(direction)) {
      if (tryScroll(direction, cursor.stepX, cursor.stepY)) {
        cursor.shiftOffset(direction);
      } else {
        cursor.move(direction, 0, 0, 240, 320);
      }
    } else {
      cursor.move(direction, 0, 0, 240, 320);
    }
  }

  // true once the cursor has passed the screen centre in the given direction
  private boolean isPastCentre(int direction) {
    // Directions 2 and 3 test screenX against 120 and directions 0 and 1 test screenY against 160, half
    // of the 240 and 320 bounds passed to move; any other direction counts as past centre.
    if (direction == 3) {
      if (cursor.screenX < 120) {
        return false;
      }
      return true;
    }
    if (direction == 2) {
      if (cursor.screenX > 120) {
        return false;
      }
      return true;
    }
    if (direction == 1) {
      if (cursor.screenY < 160) {
        return false;
      }
      return true;
    }
    if (direction == 0) {
      if (cursor.screenY > 160) {
        return false;
      }
      return true;
    }
    return true;
  }

  // moves the camera if the map still has room in that direction
  private boolean tryScroll(int direction, int dx, int dy) {
    // Directions 0 and 2 scroll back toward 0 and clamp there; 1 and 3 scroll toward the negative
    // limit of screen size minus map size. For direction 1 the test reduces to cameraY > 320 -
    // mapHeight*tileHeight: a 20-row map of 24-pixel tiles is 480 high, so cameraY stops at -160.
    // Unknown directions return true with no change.
    switch (direction) {
      case 0:
        if (cameraY < 0) {
          cameraY += dy;
          if (cameraY > 0) {
            cameraY = 0;
          }
          return true;
        }
        return false;
      case 1:
        if (cameraY - dy > 320 - mapHeight * tileHeight - dy) {
          cameraY -= dy;
          if (cameraY < 320 - mapHeight * tileHeight) {
            cameraY = 320 - mapHeight * tileHeight;
          }
          return true;
        }
        return false;
      case 2:
        if (cameraX < 0) {
          cameraX += dx;
          if (cameraX > 0) {
            cameraX = 0;
          }
          return true;
        }
        return false;
      case 3:
        if (cameraX - dx > 240 - mapColumns * tileWidth - dx) {
          cameraX -= dx;
          if (cameraX < 240 - mapColumns * tileWidth) {
            cameraX = 240 - mapColumns * tileWidth;
          }
          return true;
        }
        return false;
    }
    return true;
  }

  // map file: "$name#" entries up to '^', then size bytes and the layer data
  private void loadMap(String path) {
    layerCount = 0;
    try {
      StringBuffer buffer = new StringBuffer();
      byte[] chunk = new byte[1];
      String[] names = new String[6];
      int inName = 0;
      InputStream in;
      // Only the first half of the available bytes is scanned for names, so the '^' terminator
      // must appear inside that half.
      int size = (in = getClass().getResourceAsStream(path)).available() / 2;
      for (int k = 0; k < size; k++) {
        in.read(chunk);
        if (new String(chunk).equals("^")) {
          break;
        }
        // '#' ends a name before the append step, and '$' starts one after it, so neither marker
        // is ever copied into a name.
        if (new String(chunk).equals("#")) {
          inName = 0;
          names[layerCount++] = buffer.toString();
          buffer = new StringBuffer();
        }
        if (inName != 0) {
          buffer.append(new String(chunk));
        }
        if (new String(chunk).equals("$")) {
          inName = 1;
          buffer = new StringBuffer();
        }
      }
      // The last name parsed is dropped; only the first layerCount-1 names get tile images.
      String[] mapNames = new String[layerCount - 1];
      for (int k = 0; k < mapNames.length; k++) {
        mapNames[k] = names[k];
      }
      // Four single bytes follow: columns, rows, tile width and tile height, so each is limited to
      // 0 to 255.
      mapColumns = in.read();
      mapHeight = in.read();
      tileWidth = in.read();
      tileHeight = in.read();
      // layerCount base planes are read, one more than the overlay planes; the extra last plane
      // becomes collisionMap.
      byte[][] rawBase = new byte[layerCount][mapColumns * mapHeight];
      for (int k = 0; k < rawBase.length; k++) {
        in.read(rawBase[k]);
      }
      byte[][] rawOverlay = new byte[layerCount - 1][mapColumns * mapHeight];
      for (int k = 0; k < rawOverlay.length; k++) {
        in.read(rawOverlay[k]);
      }
      in.close();
      tileLayers = new byte[layerCount - 1][mapColumns][mapHeight];
      flipLayers = new byte[layerCount - 1][mapColumns][mapHeight];
      collisionMap = new int[mapColumns][mapHeight];
      for (int layer = 0; layer < layerCount - 1; layer++) {
        int baseIndex = 0;
        // Planes are stored row by row but kept as [x][y]; with 3 columns, flat index 4 lands on x
        // 1, y 1.
        for (int y = 0; y < mapHeight; y++) {
          for (int x = 0; x < mapColumns; x++) {
            tileLayers[layer][x][y] = rawBase[layer][baseIndex++];
          }
        }
      }
      for (int layer = 0; layer < flipLayers.length; layer++) {
        int overlayIndex = 0;
        for (int y = 0; y < mapHeight; y++) {
          for (int x = 0; x < mapColumns; x++) {
            flipLayers[layer][x][y] = rawOverlay[layer][overlayIndex++];
          }
        }
      }
      int collisionIndex = 0;
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapColumns; x++) {
          collisionMap[x][y] = rawBase[layerCount - 1][collisionIndex++];
        }
      }
      // The old cell arrays are released before new ones of the new map size are allocated.
      moveGrid = null;
      routeGrid = null;
      moveQueue = null;
      routeQueue = null;
      moveGrid = new Cell[mapColumns][mapHeight];
      routeGrid = new Cell[mapColumns][mapHeight];
      moveQueue = new Cell[mapColumns * mapHeight];
      routeQueue = new Cell[mapColumns * mapHeight];
      cameraX = 0;
      cameraY = 0;
      loadMapImages(mapNames);
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Tile image paths are "/map/" plus name plus ".png", loaded through the shared cache, so
   * repeated names share one Image.
   */
  private void loadMapImages(String[] names) {
    mapImages = null;
    System.gc();
    mapImages = new Image[names.length];
    for (int i = 0; i < mapImages.length; i++) {
      mapImages[i] = getCachedImage(new StringBuffer("/map/").append(names[i]).append(".png").toString());
    }
    System.gc();
  }

  public final void keyPressed(int keyCode) {
    // While hidden, only KEY_NUM5 and -5 are taken: they clear all flags and unhide; soundOn is
    // set true only if soundWasOn was set, and false otherwise.
    if (isHidden) {
      if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
        clearKeyStates();
        isHidden = false;
        if (soundWasOn) {
          soundOn = true;
          soundWasOn = false;
          return;
        } else {
          soundOn = false;
        }
      }
      return;
    }
    if (inputLocked) {
      return;
    }
    // Set for any code, even one the switch does not handle.
    anyKeyHeld = true;
    switch (keyCode) {
      case -22:
      case -11:
      case -7:
      case 22:
        backHeld = true;
        return;
      case -21:
      case -6:
      case 21:
        fireHeld = true;
        return;
      case -5:
      case Canvas.KEY_NUM5:
        // GameConfig.disabled blocks every key except the back and fire groups above.
        if (GameConfig.disabled) {
          return;
        }
        selectHeld = true;
        return;
      case -4:
      case Canvas.KEY_NUM6:
        if (GameConfig.disabled) {
          return;
        }
        rightHeld = true;
        return;
      case -3:
      case Canvas.KEY_NUM4:
        if (GameConfig.disabled) {
          return;
        }
        leftHeld = true;
        return;
      case -2:
      case Canvas.KEY_NUM8:
        if (GameConfig.disabled) {
          return;
        }
        downHeld = true;
        return;
      case -1:
      case Canvas.KEY_NUM2:
        if (GameConfig.disabled) {
          return;
        }
        upHeld = true;
        return;
      case Canvas.KEY_POUND:
        if (GameConfig.disabled) {
          return;
        }
        poundHeld = true;
        return;
      case Canvas.KEY_STAR:
        if (GameConfig.disabled) {
          return;
        }
        starHeld = true;
        return;
      case Canvas.KEY_NUM0:
        if (GameConfig.disabled) {
          return;
        }
        confirmHeld = true;
        return;
      case Canvas.KEY_NUM1:
        if (GameConfig.disabled) {
          return;
        }
        key1Held = true;
        return;
      case Canvas.KEY_NUM3:
        if (GameConfig.disabled) {
          return;
        }
        key3Held = true;
        return;
      case Canvas.KEY_NUM7:
        if (GameConfig.disabled) {
          return;
        }
        key7Held = true;
        return;
      case Canvas.KEY_NUM9:
        if (GameConfig.disabled) {
          return;
        }
        key9Held = true;
        return;
      default:
    }
  }

  /**
   * Releases are handled even while hidden or locked, so a flag set before locking cannot stay
   * stuck; any release clears anyKeyHeld and both blink counters, even with other keys still down.
   */
  public final void keyReleased(int keyCode) {
    anyKeyHeld = false;
    repeatTimer = 0;
    holdTimer = 0;
    switch (keyCode) {
      case -22:
      case -11:
      case -7:
      case 22:
        backHeld = false;
        return;
      case -21:
      case -6:
      case 21:
        fireHeld = false;
        return;
      case -5:
      case Canvas.KEY_NUM5:
        selectHeld = false;
        return;
      case -4:
      case Canvas.KEY_NUM6:
        rightHeld = false;
        return;
      case -3:
      case Canvas.KEY_NUM4:
        leftHeld = false;
        return;
      case -2:
      case Canvas.KEY_NUM8:
        downHeld = false;
        return;
      case -1:
      case Canvas.KEY_NUM2:
        upHeld = false;
        return;
      case Canvas.KEY_POUND:
        poundHeld = false;
        return;
      case Canvas.KEY_STAR:
        starHeld = false;
        return;
      case Canvas.KEY_NUM0:
        confirmHeld = false;
        return;
      case Canvas.KEY_NUM1:
        key1Held = false;
        return;
      case Canvas.KEY_NUM3:
        key3Held = false;
        return;
      case Canvas.KEY_NUM7:
        key7Held = false;
        return;
      case Canvas.KEY_NUM9:
        key9Held = false;
        return;
      default:
    }
  }

  /**
   * Static, so it resets the flags shared by every instance at once.
   */
  public static void clearKeyStates() {
    fireHeld = false;
    backHeld = false;
    selectHeld = false;
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    starHeld = false;
    poundHeld = false;
    anyKeyHeld = false;
    confirmHeld = false;
    key1Held = false;
    key3Held = false;
    key7Held = false;
    key9Held = false;
  }

  /**
   * Opens the "wwtw" store, creating it if missing, and closes it again; the count is thrown away
   * and any failure is ignored.
   */
  private void probeRecordStore() {
    try {
      RecordStore store;
      (store = RecordStore.openRecordStore("wwtw", true)).getNumRecords();
      store.closeRecordStore();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  // track 111 stops the music; other tracks apply the volume and switch if different
  private void setMusicTrack(int track) {
    // Cleared every call, so the control is fetched again from the current player.
    volumeControl = null;
    if (soundOn) {
      try {
        if (track == 111 && musicPlayer != null) {
          // After close the state is CLOSED, so only one branch acts.
          // This path keeps the reference and marks no track playing.
          if (musicPlayer.getState() == Player.STARTED) {
            musicPlayer.stop();
            musicPlayer.close();
          }
          if (musicPlayer.getState() == Player.PREFETCHED) {
            musicPlayer.deallocate();
            musicPlayer.close();
          }
          currentTrack = -1;
          return;
        }
        if (musicPlayer != null) {
          if (volumeControl == null) {
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
          }
          if (volumeControl != null) {
            volumeControl.setLevel(volumeLevel);
          }
        }
      } catch (Exception ex) {
        System.out.println("e");
        ex.printStackTrace();
      }
      // A repeat request for the current track only reapplies the volume.
      if (currentTrack == track) {
        return;
      }
      try {
        if (musicPlayer != null && currentTrack != -1) {
          if (musicPlayer.getState() == Player.STARTED) {
            musicPlayer.stop();
            musicPlayer.close();
          }
          if (musicPlayer.getState() == Player.PREFETCHED) {
            musicPlayer.deallocate();
            musicPlayer.close();
          }
        }
        switch (track) {
          case 0:
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
            break;
          case 1:
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music/mg.mid"), "audio/midi");
            break;
          case 2:
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music/friend.mid"), "audio/midi");
            break;
          case 3:
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music/foe.mid"), "audio/midi");
            break;
          case 4:
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music/attack.mid"), "audio/midi");
            break;
          case 5:
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music/logo.mid"), "audio/midi");
            break;
        }
        if (musicPlayer != null) {
          musicPlayer.realize();
          musicPlayer.prefetch();
          // Track 5 plays once; every other track loops without end, since -1 means loop forever.
          if (track == 5) {
            musicPlayer.setLoopCount(1);
          } else {
            musicPlayer.setLoopCount(-1);
          }
          musicPlayer.start();
        }
        currentTrack = track;
        return;
      } catch (Exception ex) {
        System.out.println("@@eeee@@");
        ex.printStackTrace();
        currentTrack = -1;
        return;
      }
    } else {
      // With sound off, the player is released and dropped, so turning sound on later always
      // builds a new one.
      try {
        if (musicPlayer == null) {
          return;
        }
        if (musicPlayer.getState() == Player.STARTED) {
          musicPlayer.stop();
          musicPlayer.close();
        }
        if (musicPlayer.getState() == Player.PREFETCHED) {
          musicPlayer.deallocate();
          musicPlayer.close();
        }
        currentTrack = -1;
        musicPlayer = null;
        return;
      } catch (Exception ex) {
        System.out.println("@@eee2@@");
        ex.printStackTrace();
        return;
      }
    }
  }
}
