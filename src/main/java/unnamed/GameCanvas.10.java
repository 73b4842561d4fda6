/*
 * Keeps the state of a tile-map game canvas: key flags, a list of animated units, a layered map
 * with a scrolling camera, an image cache and one shared music player. loadMap reads a packed map
 * resource into layer arrays and a collision grid, then loads its tile images through
 * getCachedImage. spawnSprite places units by tile, so it relies on tileWidth and tileHeight from
 * an earlier loadMap. Cursor movement goes drawLayer or drawSpriteClipped, then isInView, then
 * tryScroll, which decides whether the camera or the cursor moves. keyPressed and keyReleased only
 * set and clear static flags for other code to poll, and setMusicTrack swaps the single static
 * Player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import javay.microedition.lcdui.encode;

public final class GameCanvas extends encode implements Runnable {

  private int viewWidth = 128;
  private int viewHeight = 128;
  /**
   * Makes keyPressed ignore every press while set; resetView clears it after it has stepped the
   * cursor across the grid.
   */
  private static boolean inputLocked;
  private int[] columnXs;
  private int[] hitOrder;
  public boolean soundOn;
  private int cursorRow;
  private int pendingAction;
  public static Font font;
  private int mode;
  private static int currentMenu = -1;
  public static int frameCounter = 0;
  public static boolean fireHeld;
  public static boolean backHeld;
  private static boolean actionA;
  private static boolean upHeld;
  private static boolean downHeld;
  private static boolean leftHeld;
  private static boolean rightHeld;
  private static boolean starHeld;
  private static boolean poundHeld;
  private static boolean anyKeyHeld;
  private static boolean confirmHeld;
  private static boolean key1Held;
  private static boolean key3Held;
  private static boolean key7Held;
  private static boolean key9Held;
  private int unitCount;
  private static int imageCount;
  /**
   * Parallel to iconCache: slot i of each holds a path and the image loaded from it, and
   * imageCount marks how many slots are filled.
   */
  private static String[] imageKeys = new String[50];
  private static Image[] iconCache = new Image[50];
  private Unit cursor;
  /**
   * Units live in slots 0 to unitCount-1; addSprite may overwrite an inactive slot, and
   * spawnSprite always appends.
   */
  private Unit[] units;
  static int tileSize = 24;
  private static boolean isHidden;
  private static boolean exitRequested;
  private boolean isLocked;
  private int blinkA;
  private int blinkB;
  private Cell[][] cellGrid;
  private Cell[][] cellBuffer;
  private Cell[] cellRow;
  private Cell[] cellColumn;
  private int blockedDistance;
  private int blockedDirection;
  private boolean blocked2;
  private int mapColumns;
  private int mapHeight;
  private int tileWidth;
  private int tileHeight;
  private int layerCount;
  private byte[][][] baseLayer;
  private byte[][][] mapLayers;
  /**
   * Copied from the last base layer of the map file, indexed [column][row] like the other layers.
   */
  private int[][] collisionMap;
  /**
   * Camera offsets are pixel shifts that tryScroll keeps between 0 and the negative limit set by
   * map size, so they are never positive.
   */
  private int cameraX;
  private int cameraY;
  private Image[] mapImages;
  private static Player musicPlayer;
  /**
   * Holds -1 when no track is playing or the last switch failed, which makes the next
   * setMusicTrack call build a player again.
   */
  private static int currentTrack;
  private int volumeLevel;
  private VolumeControl volumeControl;

  /**
   * Bumps cursorRow and forces a full paint before returning, because serviceRepaints blocks until
   * the queued repaint has run.
   */
  private int refreshAndCount() {
    cursorRow++;
    repaint();
    serviceRepaints();
    return cursorRow;
  }

  /**
   * The arrays are nulled before System.gc so that the old images can be collected before the new
   * empty arrays are allocated.
   */
  private static void clearImageCache() {
    imageKeys = null;
    iconCache = null;
    System.gc();
    imageKeys = new String[50];
    iconCache = new Image[50];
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
      iconCache[imageCount] = Painter.loadImage(path);
      imageCount++;
      return iconCache[imageCount - 1];
    } else {
      return iconCache[found];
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
  private void spawnSprite(int type, int anim, int tileX, int tileY, boolean active, int frameTick) {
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
    unit.frameTick = frameTick;
    units[unitCount++] = unit;
  }

  /**
   * Steps the cursor right across columns*tileWidth pixels in speedY steps, then down
   * rows*tileHeight pixels in speedX steps. Both speeds must be positive, or the loops never end.
   */
  private void drawTileGrid(int columns, int rows) {
    for (int i = 0; i < columns * tileWidth; i += cursor.speedY) {
      drawLayer(3);
    }
    for (int i = 0; i < rows * tileHeight; i += cursor.speedX) {
      drawLayer(1);
    }
  }

  /**
   * Only tests whether one step in faceDir would leave the map's pixel area; it resets the blocked
   * fields but does not look at collisionMap. Direction 0 lowers y and 1 raises it, by speedX; 2
   * lowers x and 3 raises it, by speedY. Example: 10 columns of 24 pixels is 240 wide, so x 230
   * facing 3 with speedY 12 reaches 242 and returns false.
   */
  private boolean canMoveTo(Unit unit) {
    blocked2 = false;
    blockedDirection = -1;
    blockedDistance = 0;
    int x = unit.offsetX;
    int y = unit.offsetY;
    switch (unit.faceDir) {
      case 0:
        y -= unit.speedX;
        break;
      case 1:
        y += unit.speedX;
        break;
      case 2:
        x -= unit.speedY;
        break;
      case 3:
        x += unit.speedY;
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
    cursor.posY = 0;
    cursor.posX = 0;
    drawTileGrid(columns, rows);
    inputLocked = false;
  }

  /**
   * Same choice as drawLayer, but with explicit step sizes and shiftOffsetBy, for moves that are
   * not the cursor's own speed.
   */
  private void drawSpriteClipped(int direction, int dx, int dy) {
    if (isInView(direction)) {
      if (tryScroll(direction, dx, dy)) {
        cursor.shiftOffsetBy(direction, dx, dy);
      } else {
        cursor.move(direction, 0, 0, 240, 320, dx, dy);
      }
    } else {
      cursor.move(direction, 0, 0, 240, 320, dx, dy);
    }
  }

  /**
   * Once the cursor is past centre and the camera can still scroll, the map moves under the
   * cursor; otherwise the cursor itself moves inside the 240 by 320 bounds.
   */
  private void drawLayer(int direction) {
    if (isInView(direction)) {
      if (tryScroll(direction, cursor.speedY, cursor.speedX)) {
        cursor.shiftOffset(direction);
      } else {
        cursor.move(direction, 0, 0, 240, 320);
      }
    } else {
      cursor.move(direction, 0, 0, 240, 320);
    }
  }

  // true once the cursor has passed the screen centre in the given direction
  private boolean isInView(int direction) {
    // Directions 2 and 3 test posY against 120 and directions 0 and 1 test posX against 160, half
    // of the 240 and 320 bounds passed to move; any other direction counts as in view.
    int y = cursor.posY;
    int x = cursor.posX;
    if (direction == 3) {
      if (y < 120) {
        return false;
      }
      return true;
    }
    if (direction == 2) {
      if (y > 120) {
        return false;
      }
      return true;
    }
    if (direction == 1) {
      if (x < 160) {
        return false;
      }
      return true;
    }
    if (direction == 0) {
      if (x > 160) {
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
      baseLayer = new byte[layerCount - 1][mapColumns][mapHeight];
      mapLayers = new byte[layerCount - 1][mapColumns][mapHeight];
      collisionMap = new int[mapColumns][mapHeight];
      int baseIndex = 0;
      for (int layer = 0; layer < layerCount - 1; layer++) {
        // Planes are stored row by row but kept as [x][y]; with 3 columns, flat index 4 lands on x
        // 1, y 1.
        for (int y = 0; y < mapHeight; y++) {
          for (int x = 0; x < mapColumns; x++) {
            baseLayer[layer][x][y] = rawBase[layer][baseIndex++];
          }
        }
      }
      int overlayIndex = 0;
      for (int layer = 0; layer < mapLayers.length; layer++) {
        for (int y = 0; y < mapHeight; y++) {
          for (int x = 0; x < mapColumns; x++) {
            mapLayers[layer][x][y] = rawOverlay[layer][overlayIndex++];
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
      cellGrid = null;
      cellBuffer = null;
      cellRow = null;
      cellColumn = null;
      cellGrid = new Cell[mapColumns][mapHeight];
      cellBuffer = new Cell[mapColumns][mapHeight];
      cellRow = new Cell[mapColumns * mapHeight];
      cellColumn = new Cell[mapColumns * mapHeight];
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
    GameCanvas canvas = this;
    mapImages = null;
    System.gc();
    mapImages = new Image[names.length];
    for (int i = 0; i < mapImages.length; i++) {
      mapImages[i] = getCachedImage(new StringBuffer("/map/").append(names[i]).append(".png").toString());
    }
    System.gc();
  }

  public final void keyPressed(int keyCode) {
    // While hidden, only codes 53 and -5 are taken: they clear all flags and unhide; soundOn is
    // set true only if exitRequested was set, and false otherwise.
    if (isHidden) {
      if (keyCode == 53 || keyCode == -5) {
        clearKeyStates();
        isHidden = false;
        if (exitRequested) {
          soundOn = true;
          exitRequested = false;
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
      case 53:
        // GameConfig.disabled blocks every key except the back and fire groups above.
        if (GameConfig.disabled) {
          return;
        }
        actionA = true;
        return;
      case -4:
      case 54:
        if (GameConfig.disabled) {
          return;
        }
        rightHeld = true;
        return;
      case -3:
      case 52:
        if (GameConfig.disabled) {
          return;
        }
        leftHeld = true;
        return;
      case -2:
      case 56:
        if (GameConfig.disabled) {
          return;
        }
        downHeld = true;
        return;
      case -1:
      case 50:
        if (GameConfig.disabled) {
          return;
        }
        upHeld = true;
        return;
      case 35:
        if (GameConfig.disabled) {
          return;
        }
        poundHeld = true;
        return;
      case 42:
        if (GameConfig.disabled) {
          return;
        }
        starHeld = true;
        return;
      case 48:
        if (GameConfig.disabled) {
          return;
        }
        confirmHeld = true;
        return;
      case 49:
        if (GameConfig.disabled) {
          return;
        }
        key1Held = true;
        return;
      case 51:
        if (GameConfig.disabled) {
          return;
        }
        key3Held = true;
        return;
      case 55:
        if (GameConfig.disabled) {
          return;
        }
        key7Held = true;
        return;
      case 57:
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
    blinkA = 0;
    blinkB = 0;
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
      case 53:
        actionA = false;
        return;
      case -4:
      case 54:
        rightHeld = false;
        return;
      case -3:
      case 52:
        leftHeld = false;
        return;
      case -2:
      case 56:
        downHeld = false;
        return;
      case -1:
      case 50:
        upHeld = false;
        return;
      case 35:
        poundHeld = false;
        return;
      case 42:
        starHeld = false;
        return;
      case 48:
        confirmHeld = false;
        return;
      case 49:
        key1Held = false;
        return;
      case 51:
        key3Held = false;
        return;
      case 55:
        key7Held = false;
        return;
      case 57:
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
    actionA = false;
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
          // 400 and 300 are Player.STARTED and Player.PREFETCHED; after close the state is CLOSED,
          // so only one branch acts. This path keeps the reference and marks no track playing.
          if (musicPlayer.getState() == 400) {
            musicPlayer.stop();
            musicPlayer.close();
          }
          if (musicPlayer.getState() == 300) {
            musicPlayer.deallocate();
          }
          currentTrack = -1;
          return;
        }
        if (musicPlayer != null) {
          if (volumeControl == null) {
            volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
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
          if (musicPlayer.getState() == 400) {
            musicPlayer.stop();
            musicPlayer.close();
          }
          if (musicPlayer.getState() == 300) {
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
        if (musicPlayer.getState() == 400) {
          musicPlayer.stop();
          musicPlayer.close();
        }
        if (musicPlayer.getState() == 300) {
          musicPlayer.deallocate();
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
