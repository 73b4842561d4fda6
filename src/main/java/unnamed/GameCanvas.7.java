/*
 * Holds the battle-screen state and draws its framed panels, labels and rising banner onto a
 * Graphics surface. loadImages clears the unit slots, loads the border, bar, head, backdrop and
 * label images, adds two sprites and switches to mode 11. The draw helpers all read those image
 * arrays, so they need loadImages to have run first. saveToGameState copies live unit fields into
 * the static GameConfig arrays by slot index, and loadFromGameState reads a subset of them back.
 * The banner is started by startBanner and then advanced once per drawBanner call until it
 * expires.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

/** 主游戏画布类：单位管理与战斗界面绘制 */
public final class GameCanvas extends encode implements Runnable {

  private int mode = 0;
  /**
   * Shared across instances; it is assigned outside this file.
   */
  public static Font font;
  public boolean soundOn;
  private int levelIndex;
  private int frameCounter2;
  private Unit cursor;
  /**
   * Static frame counter that drawBanner resets to 0 each time a banner expires.
   */
  public static int frameCounter = 0;
  private int unitCount;
  private Unit[] units;
  /**
   * Pixels per map tile. saveToGameState divides pixel offsets by it to get tile coordinates.
   */
  static int tileSize = 24;
  private static boolean actionA = false;
  private int cursorCol;
  private int cursorRow;
  private int animCount;
  private int damage;
  private int bannerTimer;
  private boolean bannerActive;
  private int activePlayer;
  private static boolean isHidden = false;
  private static boolean exitRequested = false;
  /**
   * Unit type cutoff used by the panels: a type below 10 gets the plain name and the attacker
   * stats, and a type of 10 or more gets the prefixed name and the defender stats.
   */
  private static int actionThreshold = 10;
  private int cameraX;
  private int cameraY;
  private int[] columnXs;
  private int[] hitOrder;
  private int actionCount;
  private static boolean inputLocked = false;
  private Image boardImage;
  private Image[] arrowFrames;
  private Image emblemImage;
  private Image actionImage;
  private Image coinImage;
  private Image barFill;
  private Image[] itemFrames;
  private Image[] backdrops;
  private Image barBorder;
  private static boolean downHeld = false;
  private int frameCount;
  /**
   * Folder names indexed by GameConfig.characterId - 1, so characterId must be 1 to 5 or the
   * lookup in loadImages throws.
   */
  private static String[] friendFolders = {"friend0", "friend1", "friend2", "friend3", ""};
  private Image[] borderTiles;
  private Image[] cardFrames;
  private Image[] badgeFrames;
  private Image[] characterFrames;
  private Image[] bigFrameTiles;
  private String[] descLines = null;
  private String[] dialogLines = null;
  private int scrollOffset;
  private String[] helpLines;
  private String[] dialogText;
  private int pendingAction;

  // 清空单位并加载战斗界面图片资源
  private void loadImages() {
      // Any exception from here on is caught and printed, so a failed load leaves every later
      // image field unassigned or null, and the draw helpers that read those fields will then
      // fail.
      try {
          animCount = 0;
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
                  borderTiles[i] = ImageLoader.loadImage(new StringBuffer("/ui/js/k").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          barFill = ImageLoader.loadImage("/ui/att/hp.png");
          actionImage = ImageLoader.loadImage("/ui/att/mp.png");
          barBorder = ImageLoader.loadImage("/ui/att/kkk.png");
          emblemImage = ImageLoader.loadImage("/ui/att/foe0.png");
          refreshAndCount();

          arrowFrames = new Image[2];

          for (int i = 0; i < arrowFrames.length; ++i) {
              if (arrowFrames[i] == null) {
                  // Head frames come from the character's own folder, for example characterId 2
                  // reads /ui/att/friend1/head0.png and head1.png.
                  arrowFrames[i] = ImageLoader.loadImage(new StringBuffer("/ui/att/").append(friendFolders[GameConfig.characterId - 1]).append("/head").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          backdrops = new Image[2];

          for (int i = 0; i < backdrops.length; ++i) {
              if (backdrops[i] == null) {
                  backdrops[i] = ImageLoader.loadImage(new StringBuffer("/ui/att/bs").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          boardImage = ImageLoader.loadImage("/ui/att/scene0.png");
          coinImage = ImageLoader.loadImage("/ui/att/yyy.png");

          itemFrames = new Image[2];

          for (int i = 0; i < itemFrames.length; ++i) {
              if (itemFrames[i] == null) {
                  itemFrames[i] = ImageLoader.loadImage(new StringBuffer("/ui/att/hn").append(i).append(".png").toString());
              }
          }
          refreshAndCount();

          // The player character and the partner are added as the first two sprites, each with its
          // id offset by 30 and given its own position.
          addSprite(GameConfig.characterId + 30, 0, 170, 225);
          addSprite(GameConfig.partnerId + 30, 0, 65, 165);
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
  private void startBanner(int player) {
      // Restarts the timer so the text begins at its starting height. activePlayer is stored here
      // for later code and is not read by drawBanner.
      bannerTimer = 0;
      bannerActive = true;
      activePlayer = player;
  }

  // 绘制提示横幅，文字随计时向上移动，结束后推进动画计数
  private void drawBanner(Graphics graphics, String text, int x, int y) {
      if (bannerActive) {
          // The timer grows by 4 per call and ends on the first value above 64, which is 68 on the
          // 17th call. On that last call the text is still drawn once, 34 px above y.
          bannerTimer += 4;
          if (bannerTimer > 64) {
              // Moves the animation sequence to its next step and resets the shared frame counter,
              // so whatever waits on animCount continues after the banner.
              ++animCount;
              frameCounter = 0;
              bannerActive = false;
          }

          // The first four calls (timer 4 to 16) use itemFrames[0]. From timer 20 on,
          // itemFrames[1] is used with the text moved 2 px right. The text rises timer/2 pixels,
          // for example 10 px at timer 20.
          if (bannerTimer < 20) {
              ImageLoader.drawLabel(graphics, text, itemFrames[0], x, y - bannerTimer / 2);
          } else {
              ImageLoader.drawLabel(graphics, text, itemFrames[1], x + 2, y - bannerTimer / 2);
          }

      }
  }

  // 绘制单位信息气泡框（名称与生命值）
  private void drawSkillPanel(Graphics graphics, int x, int y, int width, int height,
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
              ImageLoader.drawCorner(graphics, badgeFrames[1], (byte) 1, x + i * 16, y + 48 - 16);
          }

          // Runs once (i = 1): a 48 px tall panel has only one middle row of side tiles, at y+16.
          for (i = 1; i < 2; ++i) {
              graphics.drawImage(badgeFrames[2], x, y + 16, 20);

              ImageLoader.drawCorner(graphics, badgeFrames[2], (byte) 2, x + 144 - 16, y + 16);
          }

          graphics.drawImage(badgeFrames[0], x, y, 0);
          ImageLoader.drawCorner(graphics, badgeFrames[0], (byte) 2, x + 144 - 16, y);
          ImageLoader.drawCorner(graphics, badgeFrames[0], (byte) 1, x, y + 48 - 16);
          ImageLoader.drawCorner(graphics, badgeFrames[0], (byte) 3, x + 144 - 16, y + 48 - 16);
          // 按 tailDir 在四个位置之一绘制指示尖角
          if (tailDir == 0) {
              ImageLoader.drawCorner(graphics, badgeFrames[3], (byte) 1, x + 10, y - 8 + 1);
          }

          if (tailDir == 1) {
              graphics.drawImage(badgeFrames[3], x + 10, y + 48 - 1, 0);
          }

          if (tailDir == 2) {
              ImageLoader.drawCorner(graphics, badgeFrames[3], (byte) 3, x + 144 - 10 - 16, y - 8 + 1);
          }

          if (tailDir == 3) {
              ImageLoader.drawCorner(graphics, badgeFrames[3], (byte) 2, x + 144 - 10 - 16, y + 48 - 1);
          }

          graphics.setColor(0);
          // Anchor 17 (top and horizontal centre in MIDP) centres each line on x+72, the middle of
          // the 144 px panel.
          if (unit.type < actionThreshold) {
              graphics.drawString(unit.label, x + 72, y + 2, 17);
          } else {
              graphics.drawString(new StringBuffer("XÍCH LONG QUÂN ").append(unit.label).toString(), x + 72,
                      y + 2, 17);
          }

          // Health comes from GameConfig.unitHealth[unitIndex], not unit.health, so unitIndex must
          // be the slot of the unit passed in, and the panel shows the value last saved there.
          graphics.drawString(new StringBuffer("SINH MẠNG ： ").append(GameConfig.unitHealth[unitIndex]).append("/").append(unit.maxHealth).toString(), x + 72,
                  y + 2 + 22, 17);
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
          ImageLoader.drawCorner(graphics, borderTiles[0], (byte)1, x + i * 16, y + 120 - 16);
      }

      for (i = 0; i < 7; ++i) {
          graphics.drawImage(borderTiles[1], x, y + (i << 4), 20);
          ImageLoader.drawCorner(graphics, borderTiles[1], (byte)2, x + 120 - 16, y + (i << 4));
      }

      graphics.drawImage(borderTiles[2], x, y, 0);
      ImageLoader.drawCorner(graphics, borderTiles[2], (byte)2, x + 120 - 23, y);
      ImageLoader.drawCorner(graphics, borderTiles[2], (byte)1, x, y + 120 - 23);
      ImageLoader.drawCorner(graphics, borderTiles[2], (byte)3, x + 120 - 23, y + 120 - 23);
      graphics.setColor(16777215);
      // unit only selects the side. The stats shown always come from units[GameConfig.leftIndex]
      // or units[GameConfig.rightIndex], which must be filled slots.
      if (unit.type < actionThreshold) {
          graphics.drawString(new StringBuffer("CÔNG PHƯƠNG ： ").append(units[GameConfig.leftIndex].label).toString(), x + 60, y + 5, 17);
          graphics.drawString(new StringBuffer("SINH MẠNG ： ").append(units[GameConfig.leftIndex].health).toString(), x + 60, y + 5 + 22, 17);
          // The third and fourth lines show the exp and expNeeded fields. Lines are 22 px apart,
          // centred on x+60.
          graphics.drawString(new StringBuffer("CÔNG KÍCH ： ").append(units[GameConfig.leftIndex].exp).toString(), x + 60, y + 5 + 44, 17);
          graphics.drawString(new StringBuffer("PHÒNG NGỰ ： ").append(units[GameConfig.leftIndex].expNeeded).toString(), x + 60, y + 5 + 66, 17);
      } else {
          graphics.drawString(new StringBuffer("THỦ PHƯƠNG ： ").append(units[GameConfig.rightIndex].label).toString(), x + 60, y + 5, 17);
          graphics.drawString(new StringBuffer("SINH MẠNG ： ").append(units[GameConfig.rightIndex].health).toString(), x + 60, y + 5 + 22, 17);
          graphics.drawString(new StringBuffer("CÔNG KÍCH ： ").append(units[GameConfig.rightIndex].exp).toString(), x + 60, y + 5 + 44, 17);
          graphics.drawString(new StringBuffer("PHÒNG NGỰ ： ").append(units[GameConfig.rightIndex].expNeeded).toString(), x + 60, y + 5 + 66, 17);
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
          ImageLoader.drawCorner(graphics, borderTiles[1], (byte)1, 30 + i * 16, clampedHeight + 150 - 16);
      }

      // One side row per full 16 px. For example, height 100 gives 6 rows (96 px) and puts the
      // bottom edge tiles at y = 234.
      for (i = 0; i < clampedHeight / 16; ++i) {
          graphics.drawImage(borderTiles[2], 30, 150 + (i << 4), 20);
          ImageLoader.drawCorner(graphics, borderTiles[2], (byte)2, 194, 150 + (i << 4));
      }

      graphics.drawImage(borderTiles[0], 30, 150, 20);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte)2, 194, 150);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte)1, 30, clampedHeight + 150 - 16);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte)3, 194, clampedHeight + 150 - 16);
      graphics.drawImage(borderTiles[3], 30, 150, 0);
      ImageLoader.drawCorner(graphics, borderTiles[3], (byte)2, 187, 150);
      ImageLoader.drawCorner(graphics, borderTiles[3], (byte)1, 30, clampedHeight + 150 - 23);
      ImageLoader.drawCorner(graphics, borderTiles[3], (byte)3, 187, clampedHeight + 150 - 23);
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

      graphics.drawImage(borderTiles[0], x, y, 20);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte)2, x + clampedWidth - 16, y);
      // Style 0 adds emblemImage 5 px above the frame; style 1 adds the head image 40 px above it.
      // Other values add neither.
      if (style == 0) {
          graphics.drawImage(emblemImage, x, y - 5, 0);
      }

      if (style == 1) {
          graphics.drawImage(arrowFrames[0], x, y - 40, 0);
      }

      for (i = 0; i < clampedWidth / 16; ++i) {
          ImageLoader.drawCorner(graphics, borderTiles[1], (byte)1, x + i * 16, y + 40 - 16);
      }

      // Two rows of 16 px fill the sides between the top edge and the bottom edge at y+24.
      for (i = 0; i < 2; ++i) {
          graphics.drawImage(borderTiles[2], x, y + (i << 4), 20);
          ImageLoader.drawCorner(graphics, borderTiles[2], (byte)2, x + clampedWidth - 16, y + (i << 4));
      }

      ImageLoader.drawCorner(graphics, borderTiles[0], (byte)1, x, y + 40 - 16);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte)3, x + clampedWidth - 16, y + 40 - 16);
      ImageLoader.drawCorner(graphics, borderTiles[3], (byte)1, x, y + 40 - 23);
      ImageLoader.drawCorner(graphics, borderTiles[3], (byte)3, x + clampedWidth - 23, y + 40 - 23);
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
              ImageLoader.drawCorner(graphics, cardFrames[1], (byte)1, left + i * 16, y + height - 16);
          }

          // The side rows round down. For example, height 40 gives 2 rows, and the bottom edge at
          // y+24 closes the rest.
          for (i = 0; i < height / 16; ++i) {
              graphics.drawImage(cardFrames[2], left, y + (i << 4), 20);
              ImageLoader.drawCorner(graphics, cardFrames[2], (byte)2, left + 224, y + (i << 4));
          }

          // Corners are only drawn once the panel is at least two tiles tall, so a shorter panel
          // shows just its edges.
          if (height >= 32) {
              graphics.drawImage(cardFrames[0], left, y, 0);
              ImageLoader.drawCorner(graphics, cardFrames[0], (byte)2, left + 224, y);
              ImageLoader.drawCorner(graphics, cardFrames[0], (byte)1, left, y + height - 16);
              ImageLoader.drawCorner(graphics, cardFrames[0], (byte)3, left + 224, y + height - 16);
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
          ImageLoader.drawCorner(graphics, borderTiles[1], (byte) 1, x + i * 16, y + clampedHeight - 16);
      }

      for (i = 0; i < clampedHeight / 16; ++i) {
          graphics.drawImage(borderTiles[2], x, y + (i << 4), 20);
          ImageLoader.drawCorner(graphics, borderTiles[2], (byte) 2, x + clampedWidth - 16, y + (i << 4));
      }

      graphics.drawImage(borderTiles[0], x, y, 20);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte) 2, x + clampedWidth - 16, y);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte) 1, x, y + clampedHeight - 16);
      ImageLoader.drawCorner(graphics, borderTiles[0], (byte) 3, x + clampedWidth - 16, y + clampedHeight - 16);
      // Style 0 decorates only the top left and bottom right with borderTiles[3]. Style 1
      // decorates all four corners with borderTiles[4]. Any other style draws plain corners.
      if (style == 0) {
          graphics.drawImage(borderTiles[3], x, y, 0);
          ImageLoader.drawCorner(graphics, borderTiles[3], (byte) 3, x + clampedWidth - 23, y + clampedHeight - 23);
      }

      if (style == 1) {
          graphics.drawImage(borderTiles[4], x, y, 0);
          ImageLoader.drawCorner(graphics, borderTiles[4], (byte) 2, x + clampedWidth - 23, y);
          ImageLoader.drawCorner(graphics, borderTiles[4], (byte) 1, x, y + clampedHeight - 23);
          ImageLoader.drawCorner(graphics, borderTiles[4], (byte) 3, x + clampedWidth - 23, y + clampedHeight - 23);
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
              ImageLoader.drawCorner(graphics, bigFrameTiles[1], (byte) 1, 20 + i * 16, 234);
          }

          for (i = 0; i < 12; ++i) {
              graphics.drawImage(bigFrameTiles[2], 20, 50 + (i << 4), 20);
              ImageLoader.drawCorner(graphics, bigFrameTiles[2], (byte) 2, 204, 50 + (i << 4));
          }

          graphics.drawImage(bigFrameTiles[0], 20, 50, 20);
          ImageLoader.drawCorner(graphics, bigFrameTiles[0], (byte) 2, 204, 50);
          ImageLoader.drawCorner(graphics, bigFrameTiles[0], (byte) 1, 20, 234);
          ImageLoader.drawCorner(graphics, bigFrameTiles[0], (byte) 3, 204, 234);
          graphics.drawImage(bigFrameTiles[3], 20, 50, 0);
          ImageLoader.drawCorner(graphics, bigFrameTiles[3], (byte) 2, 197, 50);
          ImageLoader.drawCorner(graphics, bigFrameTiles[3], (byte) 1, 20, 227);
          ImageLoader.drawCorner(graphics, bigFrameTiles[3], (byte) 3, 197, 227);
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
          graphics.drawImage(characterFrames[1], x + i * 16, y, 20);
          // A 16 px tall window would place its bottom row at y+8 so the top and bottom halves
          // overlap.
          if (clampedHeight == 16) {
              ImageLoader.drawCorner(graphics, characterFrames[1], (byte) 1, x + i * 16, y + 8);
          } else {
              ImageLoader.drawCorner(graphics, characterFrames[1], (byte) 1, x + i * 16, y + clampedHeight - 16);
          }
      }

      for (i = 1; i < clampedHeight / 16 - 1; ++i) {
          graphics.drawImage(characterFrames[2], x, y + (i << 4), 20);
          ImageLoader.drawCorner(graphics, characterFrames[2], (byte) 2, x + clampedWidth - 16, y + (i << 4));
      }

      graphics.drawImage(characterFrames[0], x, y, 20);
      ImageLoader.drawCorner(graphics, characterFrames[0], (byte) 2, x + clampedWidth - 16, y);
      if (clampedHeight == 16) {
          ImageLoader.drawCorner(graphics, characterFrames[0], (byte) 1, x, y + 8);
          ImageLoader.drawCorner(graphics, characterFrames[0], (byte) 3, x + clampedWidth - 16, y + 8);
      } else {
          ImageLoader.drawCorner(graphics, characterFrames[0], (byte) 1, x, y + clampedHeight - 16);
          ImageLoader.drawCorner(graphics, characterFrames[0], (byte) 3, x + clampedWidth - 16, y + clampedHeight - 16);
      }

  }

  // 保存游戏状态到GameConfig
  private void saveToGameState() {
      // Pixel offsets become tile indices by integer division. For example, offsetX 50 with
      // tileSize 24 gives tile 2, so any sub-tile offset is dropped.
      GameConfig.heroTileX = this.cursor.offsetX / tileSize;
      GameConfig.heroTileY = this.cursor.offsetY / tileSize;
      // Slot i of each GameConfig array mirrors units[i], so those arrays must hold at least
      // unitCount entries.
      for (int i = 0; i < this.unitCount; ++i) {
          GameConfig.unitTileX[i] = this.units[i].offsetX / tileSize;
          GameConfig.unitTileY[i] = this.units[i].offsetY / tileSize;
          GameConfig.unitActive[i] = this.units[i].active;
          GameConfig.unitDead[i] = this.units[i].dead;
          GameConfig.unitHealth[i] = this.units[i].health;
          GameConfig.unitAttackRange[i] = this.units[i].attackRange;
          GameConfig.unitMaxHealth[i] = this.units[i].maxHealth;
          GameConfig.unitDetectRange[i] = this.units[i].detectRange;
          GameConfig.unitExp[i] = this.units[i].exp;
          GameConfig.unitExpNeeded[i] = this.units[i].expNeeded;
          GameConfig.unitMoveState[i] = this.units[i].moveState;
          GameConfig.unitLayer[i] = this.units[i].layer;
      }
  }

  // 从GameConfig恢复单位状态
  private void loadFromGameState() {
      // Only the dead, health, moveState and layer fields are copied back. Position, ranges and
      // experience stay as they are in the live units.
      for (int i = 0; i < this.unitCount; ++i) {
          this.units[i].dead = GameConfig.unitDead[i];
          this.units[i].health = GameConfig.unitHealth[i];
          this.units[i].moveState = GameConfig.unitMoveState[i];
          this.units[i].layer = GameConfig.unitLayer[i];
      }
  }

  // 设置两个单位的激活标记及第一个单位的死亡标记
  private static void setFlags(int first, int second, boolean firstActive, boolean secondActive, boolean firstDead) {
      // Writes only the saved GameConfig flags, not the live units. If first equals second, the
      // secondActive value wins.
      GameConfig.unitActive[first] = firstActive;
      GameConfig.unitActive[second] = secondActive;
      GameConfig.unitDead[first] = firstDead;
  }

  // 重置所有单位状态
  private void resetPartyStates() {
      for (int i = 0; i < this.unitCount; ++i) {
          this.units[i].dead = false;
          // Each unit also restarts at animation 0, as well as being marked alive again.
          this.units[i].setAnim(0);
      }

  }

  // 画布被隐藏时记录隐藏状态
  protected final void hideNotify() {
      // Both flags are static, so they are shared by every instance.
      isHidden = true;
      // exitRequested becomes true only if soundOn was true before this call. soundOn is then
      // always cleared.
      if (soundOn) {
          exitRequested = true;
      }
      soundOn = false;
  }

}
