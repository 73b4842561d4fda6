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

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import javay.microedition.lcdui.encode;

/**
 * Runnable is implemented so the constructor can pass this object straight to a new Thread.
 */
public final class GameCanvas 
extends encode
implements Runnable {

	/**
	 * Both view dimensions default to 128 until other code changes them.
	 */
	private int viewWidth =128;
	private int viewHeight = 128;
	private static boolean inputLocked = false;

	private String[] helpLines = null;
	private String[] dialogText = null;
	private int scrollOffset = 0;

	static int SPRITE_W = 24;
	/**
	 * Both this array and hitOrder hold ten entries, and only indices 0 and 3 are nonzero at
	 * start.
	 */
	private int[] columnXs = { 10, 0, 0, 11, 0, 0, 0, 0, 0, 0 };

	private int[] hitOrder = { 10, 0, 0, 25, 0, 0, 0, 0, 0, 0 };

	private int actionCount = 0;

	public boolean soundOn = false;
	private int frameCount = 0;
	private String[] dialogLines = null;
	private int levelIndex = 0;
	private int frameCounter2 = 0;

	private int animIndex = 0;
	private int cursorRow   = 0;
	private String[] descLines = null;
	private int pendingAction = 0;

	public static Font font;
	private int mode = -1;
	private static int currentMenu = -1;
	public static int menuIdx = 0;

	private static int frameLimitMs = 50;

	private iApp appHost;
	private Thread gameThread;

	/**
	 * Only fireHeld and backHeld are public, so other classes can read or clear them directly; the
	 * rest of the key flags are visible only inside this class.
	 */
	public static boolean fireHeld = false;
	public static boolean backHeld = false;
	private static boolean actionA = false;
	private static boolean upHeld  = false;
	private static boolean downHeld = false;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;
	private static boolean actionI = false;
	private static boolean actionJ = false;
	private static boolean anyKeyHeld = false;
	private static boolean confirmHeld = false;
	private static boolean actionM = false;
	private static boolean actionN = false;
	private static boolean actionO = false;
	private static boolean actionP = false;

	private int unitCount = 0;
	private static int pendingCount = 0;
	private static int imageCount = 0;
	/**
	 * The key array and the image array are both sized 50, and imageCount starts at 0, so at most
	 * 50 entries fit before an index reaches the arrays' length.
	 */
	private static String[] imageKeys = new String[50];
	private static Image[]  iconCache = new Image[50];
	private Unit cursor;
	private Unit[] units;
	private Item[] items;
	private MenuItem[] buttonList;
	private int subMenuState = 0;
	private int activeUnitIndex = 0;
	private int targetIndex = 0;

	/**
	 * The values run from 0 to 4, so any array indexed by an entry of this table needs at least
	 * five elements.
	 */
	private int[] animFrames = { 0, 1, 2, 3, 4, 3, 4 };

	private int bannerOffset = 0;
	private int chapterNumber = 1;
	private int animPhase  = 0;
	private int listCursor = 0;
	private int comboCount = 0;
	private int listSize = 10;
	private String[] listItems =
		{ "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
	private String levelName = null;
	private int animFrame = 0;
	private boolean busy = false;
	private Image background = null;
	private ImageSet effectPlayer = null;
	private static Image[] bgImages = null;
	private Image[] characterFrames = null;
	private Image background2 = null;
	private Image footerLeft = null;
	private Image buttonImage = null;
	private Image upImage = null;
	private Image downImage = null;
	private Image aloneImage = null;
	private static Image[] frameImages = null;
	private Image avatarImage = null;
	private Image arrowImage = null;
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
	private Image[] arrowFrames = null;
	private Image emblemImage = null;
	private Image[] backdrops = null;
	private Image[] letterFrames = null;
	private int itemCount = 0;
	private Image[] bannerFrames = null;
	private Image[] bigFrameTiles = null;
	private Image dialogPortrait = null;
	static Image[] overlayFrames = null;
	private Image[] hitImages = null;
	private Image[] cardFrames = null;
	private Image[] badgeFrames = null;
	private String[][] dialogTable = null;
	private int[] damageTable = {
		2, 5, 4, 8, 0, 0
	};
	private int[] costTable = {
		3, 5, 4, 4, 6, 0
	};
	private int animCount = 0;
	private boolean inRange = false;
	private boolean levelUp = false;
	private int damage = 0;
	/**
	 * The array holds five entries, one more than the four numbered folder names.
	 */
	private static String[] friendFolders = {
		"friend0", "friend1", "friend2", "friend3", ""
	};
	private int bannerTimer = 0;
	private boolean bannerActive = false;
	private int activePlayer = 0;
	private int messageIndex = 0;
	private int gemCount = 0;
	private int barHeight = 0;
	private boolean barFull = false;
	private int bannerHeight = 0;
	private int bannerType = 0;
	private boolean isInventoryOpen = false;
	private static boolean isHidden = false;
	private static boolean exitRequested = false;
	private boolean isLocked = false;
	private boolean blocked = false;
	/**
	 * This table and costTable2 both have 13 entries and both hold -1 at index 10, so code
	 * indexing them with the same value gets matching positions.
	 */
	private int[] rewardTable =
		{ 0, 1, 0, 1, 0, 1, 0, 2, 3, 2, -1, 4, 5 };

	private int[] costTable2 =
		{ 0, 0,  1,  1,  2,  2,  3, 0, 0, 1,  -1, 0, 0 };

	/**
	 * Nine rank slots are allocated eagerly and start at zero.
	 */
	private int[] rankTable = new int[9];
	private int mapWidth = 0;
	private int blinkA = 0;
	private int blinkB = 0;
	private boolean battleOver   = false;
	private int battleTimer = 0;
	private int pathStartX = 0;
	private int pathStartY = 0;
	private int failCount = 0;
	private int bonusPoints = 0;

	private static int gridSize = 8;

	private int moveCount = 0;
	private int enemyUnitCount = 0;
	private static int actionThreshold = 10;
	private boolean hasTarget = false;

	private int[] pathX = null;
	private int[] pathY = null;
	private int[] pathSteps = null;
	private int highScore = 0;
	private int lastScore = 0;
	private int timerTicks = 0;
	private int eventIndex = 0;
	private int busy2 = 0;
	private int elapsedSeconds = 0;
	private int openCount = 0;
	private int livesLost = 0;
	private Cell[][] cellGrid = null;
	private Cell[][] cellBuffer = null;
	private Cell[] cellRow = null;
	private Cell[] cellColumn = null;
	private Cell[] cellList = null;
	private Cell[] cellPool = null;

	/**
	 * dirDx and dirDy pair by index: 0 gives (0,-1), 1 gives (-1,0), 2 gives (0,1), 3 gives (1,0),
	 * so index 0 decreases y, index 2 increases it, and any direction index must stay within 0..3.
	 */
	private static int[] dirDx = { 0, -1, 0, 1 };
	private static int[] dirDy = { -1, 0, 1, 0 };
	private int activeUnit = 0;
	private int animStage = 0;

	private static int phaseDelay = 2;
	private int hitCount = 0;
	private int missCount = 0;
	private int bestDistance = 0;
	private int dirIndex = 0;
	private int animCounter = 0;
	private int actionTimer = 0;
	private int[] blockedCols = new int[50];
	private int[] blockedRows = new int[50];
	private boolean canAct = false;
	private int frameDelay = 11;
	private boolean canPageItems = false;
	private boolean hasMoreInfo = false;
	private int infoPage = 0;
	private int helpPage = 0;
	private boolean isGrounded = false;
	private int confirmState = 0;
	private boolean cursorVisible = false;
	private int cursorX = 0;
	private int cursorY = 0;
	private int blockedDistance = 0;
	private int blockedDirection = -1;
	private boolean blocked2 = false;

	private int mapColumns = 0;
	private int mapHeight = 0;
	private int tileWidth = 0;
	private int tileHeight = 0;
	private int layerCount = 0;

	private byte[][][] baseLayer = null;
	private byte[][][] mapLayers = null;
	private int[][] collisionMap = null;
	private int cameraX = 0;
	private int cameraY = 0;
	private Image[] mapImages = null;
	private boolean isTileLoaded = false;
	/**
	 * Static, so one player and one track number are shared across instances; currentTrack starts
	 * at -1, which no array index can equal.
	 */
	private static Player musicPlayer = null;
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
		int[] steps = new int[] {
			0, 1, 2, 3, 4, 6
		};
		(new int[1])[0] = 0xFFFFFF;
		// Units and items are capped at 50 slots each and menu buttons at 6; the arrays are never
		// grown here, so callers must keep their counts within these sizes.
		units = new Unit[50];
		items = new Item[50];
		buttonList = new MenuItem[6];
		// Full-screen mode is requested first so the later drawing code targets the whole display.
		setFullScreenMode(true);
		appHost = app;
		// In MIDP, 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, and the result is
		// stored in the shared static font.
		font = Font.getFont(0, 0, 8);
		Font.getFont(0, 1, 8);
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
}
