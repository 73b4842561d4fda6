/*
 * Draws one complete 240x320 frame of a tile-map screen: the tiled map layers first, then cell
 * highlights, range markers, cell markers, the cursor and units, then at most a few overlays
 * picked by the static currentMenu value. All drawing reads instance fields set elsewhere (camera
 * offsets, map arrays, unit and cell arrays, menu sub-states), and the static frameCounter drives
 * every blink and frame cycle. The map is drawn in world pixels shifted by cameraX and cameraY, so
 * every on-map item adds the camera offset before drawing. Any exception thrown while drawing is
 * caught, which ends that frame's drawing early.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

/**
 * Keeps all per-screen state in instance fields that drawScreen only reads; only the static fields
 * (currentMenu, frameCounter, font, bgImages, the held flags, tileSize) are shared across
 * instances.
 */
public final class GameCanvas extends encode implements Runnable {
    /**
     * Size of the centred window drawn for menu 18; its top-left corner is ((240 - viewWidth)/2,
     * (320 - viewHeight)/2), so the 128 defaults place it at (56, 96).
     */
    private int viewWidth = 128;
    private int viewHeight = 128;
    private String[] textPages = null;
    /**
     * Pixel shift added to every menu 18 line; lines moved outside the clipped window are cut off
     * rather than wrapped.
     */
    private int scrollOffset = 0;
    private int[] offsetsX;
    private int[] offsetsY;
    /**
     * Index of the highlighted label in menu 16; it indexes GameStrings.menuLabels directly, so it
     * must stay below that array's length.
     */
    private int frameCount;
    /**
     * Lines for menu 18, drawn 22 px apart from the window's top margin.
     */
    private String[] dialogLines;
    private int textIndex;
    /**
     * First description line shown in menu 10; the line after it is drawn too unless cursorCol is
     * the last index, so it must stay below descLines.length.
     */
    private int cursorCol;
    private String[] descLines;
    public static Font font;
    private int lineHeight;
    /**
     * Selects the overlay drawScreen adds after the map; -1 matches none of the tested values, so
     * only the map part draws, and 27 also hides cell markers and the normal cursor.
     */
    private static int currentMenu = -1;
    /**
     * Tick count behind every animation here: frameCounter / 2 % 2 swaps two images every two
     * ticks, / 2 % 7 walks seven frames, and / 5 % 2 shows a prompt five ticks and hides it five.
     */
    public static int frameCounter = 0;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean actionHeld = false;
    private Unit cursor;
    /**
     * Units looked up by GameConfig.playerIndex, activeUnitIndex and eventIndex; offsetX and
     * offsetY act as map-space pixel centres, since drawing adds the camera and then subtracts
     * tileSize / 2.
     */
    private Unit[] units;
    private int subMenuState;
    private int activeUnitIndex;
    /**
     * Must hold at least seven entries, each a valid index into attackSelImages.
     */
    private int[] animFrames;
    private int chapterNumber;
    private int animPhase;
    private int listCursor;
    /**
     * Scroll position of the menu 26 list in rows; the list is moved up by comboCount * 23 px and
     * the highlight is drawn at row listCursor - comboCount.
     */
    private int comboCount;
    /**
     * Divisor for the menu 26 scroll-bar step, so it must be positive whenever that page is shown.
     */
    private int listSize;
    private String[] listItems;
    /**
     * Pixel step between cells, used both for screen placement and for locating tiles inside a
     * sheet.
     */
    static int tileSize = 24;
    private String levelName;
    private boolean busy;
    private static Image[] bgImages = null;
    private Image avatarImage;
    private Image arrowImage;
    private Image[] attackSelImages;
    private Image friendHead;
    private Image backImage;
    private Image cloudImage;
    private Image[] barImages;
    private Image[] bannerFrames;
    private Image[] bigFrameTiles;
    private Image dialogPortrait;
    private Image[] hitImages;
    /**
     * Width of the menu 14 window while barFull is false; the window stays centred on x = 120 as
     * it changes.
     */
    private int barHeight;
    private boolean barFull;
    /**
     * Height of the menu 27 panel, centred vertically; its text is drawn only when this is exactly
     * 48.
     */
    private int bannerHeight;
    private int bannerType;
    private boolean isLocked;
    private boolean blocked;
    private boolean battleOver;
    /**
     * Bounds the cellList entries drawn as markers; entries 1 to enemyUnitCount - 2 and entry 0
     * are drawn, and values below 2 draw none.
     */
    private int enemyUnitCount;
    private boolean hasTarget;
    private int eventIndex;
    /**
     * Below 2 or equal to 10 shows the visible-cell overlay; below 2 also allows markers and the
     * cursor, and 10 draws the cursor even over menu 27.
     */
    private int busy2;
    /**
     * Indexed [col][row] and must cover mapColumns by mapHeight with no null entries, because the
     * overlay loop reads every cell.
     */
    private Cell[][] cellGrid;
    private Cell[] cellList;
    private int animStage;
    private int mapColumns;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    /**
     * Tile indices indexed [layer][col][row]; a negative byte leaves that cell empty on that
     * layer.
     */
    private byte[][][] baseLayer;
    /**
     * Same shape as baseLayer; per cell, 1, 2 or 3 selects a transformed draw and anything else a
     * plain one.
     */
    private byte[][][] mapLayers;
    /**
     * Screen position of the map origin; values go negative as the view scrolls right or down, and
     * every map-space coordinate adds them.
     */
    private int cameraX;
    private int cameraY;
    /**
     * One tile sheet per layer; its length sets how many layers are drawn, back to front.
     */
    private Image[] mapImages;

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
                Graphics gfx = graphics;
                // Sheet width in tiles; a 120 px wide sheet with 24 px tiles gives 5 columns.
                int sheetColumns = sourceTiles.getWidth() / tileWidth;
                gfx.setColor(0);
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
                        byte tileIndex = baseLayer[layerIdx][col][row];
                        byte flipMode = mapLayers[layerIdx][col][row];
                        if (tileIndex >= 0) {
                            // Locates the tile in its sheet; with 5 columns, index 7 sits at (48,
                            // 24).
                            int srcX = tileIndex % sheetColumns * tileSize;
                            int srcY = tileIndex / sheetColumns * tileSize;
                            // Mode 1 measures the tile's row from the sheet's bottom edge, mode 2
                            // its column from the right edge and mode 3 both, matching where that
                            // tile lands once the sheet is drawn transformed.
                            if (flipMode == 1) {
                                gfx.setClip(drawX, drawY, tileWidth, tileHeight);
                                Painter.drawTransformed(gfx, sourceTiles, (byte) 1, drawX - srcX,
                                        drawY - (sourceTiles.getHeight() - srcY - tileSize));
                            } else if (flipMode == 2) {
                                gfx.setClip(drawX, drawY, tileWidth, tileHeight);
                                Painter.drawTransformed(gfx, sourceTiles, (byte) 2, drawX - (sourceTiles.getWidth() - srcX - tileSize), drawY - srcY);
                            } else if (flipMode == 3) {
                                gfx.setClip(drawX, drawY, tileWidth, tileHeight);
                                Painter.drawTransformed(gfx, sourceTiles, (byte) 3, drawX - (sourceTiles.getWidth() - srcX - tileSize),
                                        drawY - (sourceTiles.getHeight() - srcY - tileSize));
                            } else {
                                // The whole sheet is drawn shifted by the tile's offset and the
                                // clip leaves only that one tile cell visible.
                                gfx.setClip(drawX, drawY, tileWidth, tileHeight);
                                gfx.drawImage(sourceTiles, drawX - srcX, drawY - srcY, 0);
                            }
                        }
                    }
                }
            }
            // The per-tile clip is still set, so it is cleared before anything else is drawn.
            Painter.resetClip(graphics);
            // Marks every cell whose visible flag is set with avatarImage, placed at the cell's
            // top-left corner.
            if (busy2 < 2 || busy2 == 10) {
                Graphics gfx = graphics;
                for (int col = 0; col < mapColumns; col++) {
                    for (int row = 0; row < mapHeight; row++) {
                        if (cellGrid[col][row].visible)
                            gfx.drawImage(avatarImage, cameraX + col * tileSize, cameraY + row * tileSize, 0);
                    }
                }
            }
            // range markers around the player unit
            if (hasTarget) {
                Graphics gfx = graphics;
                Unit targetUnit = units[GameConfig.playerIndex];
                int tier = units[GameConfig.playerIndex].skillTier;
                int level = units[GameConfig.playerIndex].skillLevel;
                int tierCopy = tier;
                Unit unitCopy = targetUnit;
                // Top-left of the player's cell, taken from the unit's centre.
                int baseX = unitCopy.offsetX + cameraX - tileSize / 2;
                int baseY = unitCopy.offsetY + cameraY - tileSize / 2;
                // Index 0 is the unit's own row or column, 1 and 2 are one cell away in each
                // direction, and 3 and 4 are two cells away.
                int[] xs = {baseX, baseX + tileSize, baseX - tileSize, baseX + 2 * tileSize, baseX - 2 * tileSize};
                int[] ys = {baseY, baseY + tileSize, baseY - tileSize, baseY + 2 * tileSize, baseY - 2 * tileSize};
                // Tier 0, level 1 marks the four cells directly adjacent to the unit.
                if (tierCopy == 0) {
                    if (level == 1) {
                        for (int idx = 1; idx < 3; idx++)
                            gfx.drawImage(arrowImage, xs[0], ys[idx], 0);
                        for (int idx = 1; idx < 3; idx++)
                            gfx.drawImage(arrowImage, xs[idx], ys[0], 0);
                    }
                    // Tier 0, level 2 marks a diamond of radius 2: the four adjacent cells, the
                    // four cells two away in a straight line and the four diagonals, twelve in
                    // all.
                    if (level == 2) {
                        for (int idx = 1; idx < 3; idx++)
                            gfx.drawImage(arrowImage, xs[0], ys[idx], 0);
                        for (int idx = 1; idx < 3; idx++)
                            gfx.drawImage(arrowImage, xs[idx], ys[0], 0);
                        gfx.drawImage(arrowImage, xs[0], ys[3], 0);
                        gfx.drawImage(arrowImage, xs[0], ys[4], 0);
                        gfx.drawImage(arrowImage, xs[3], ys[0], 0);
                        gfx.drawImage(arrowImage, xs[4], ys[0], 0);
                        gfx.drawImage(arrowImage, xs[1], ys[1], 0);
                        gfx.drawImage(arrowImage, xs[2], ys[2], 0);
                        gfx.drawImage(arrowImage, xs[1], ys[2], 0);
                        gfx.drawImage(arrowImage, xs[2], ys[1], 0);
                    }
                }
                // Tier 1, level 2 marks only the outer eight of those cells and leaves the
                // adjacent ring empty; other tier and level pairs draw no markers.
                if (tierCopy == 1 && level == 2) {
                    gfx.drawImage(arrowImage, xs[0], ys[3], 0);
                    gfx.drawImage(arrowImage, xs[0], ys[4], 0);
                    gfx.drawImage(arrowImage, xs[3], ys[0], 0);
                    gfx.drawImage(arrowImage, xs[4], ys[0], 0);
                    gfx.drawImage(arrowImage, xs[1], ys[1], 0);
                    gfx.drawImage(arrowImage, xs[2], ys[2], 0);
                    gfx.drawImage(arrowImage, xs[1], ys[2], 0);
                    gfx.drawImage(arrowImage, xs[2], ys[1], 0);
                }
            }
            if (busy2 < 2 && !battleOver && currentMenu != 27) {
                if (enemyUnitCount >= 2) {
                    // With enemyUnitCount = 5 this draws entries 1, 2 and 3; entry 0 is handled
                    // separately below.
                    for (int idx = 1; idx < enemyUnitCount - 1; idx++) {
                        if (cellList[idx] != null && cellList[idx].visible) {
                            // State 0 picks the draw by kind using bannerFrames[1], while states 1
                            // to 4 each pick one draw of bannerFrames[2]; other states draw
                            // nothing.
                            if (cellList[idx].state == 0) {
                                if (cellList[idx].kind == 2 || cellList[idx].kind == 3)
                                    Painter.drawTransformed(graphics, bannerFrames[1], (byte) 5, cameraX + cellList[idx].col * tileSize, cameraY + cellList[idx].row * tileSize);
                                if (cellList[idx].kind == 0 || cellList[idx].kind == 1)
                                    graphics.drawImage(bannerFrames[1], cameraX + cellList[idx].col * tileSize, cameraY + cellList[idx].row * tileSize, 0);
                            } else {
                                if (cellList[idx].state == 1)
                                    Painter.drawTransformed(graphics, bannerFrames[2], (byte) 6, cameraX + cellList[idx].col * tileSize, cameraY + cellList[idx].row * tileSize);
                                if (cellList[idx].state == 2)
                                    graphics.drawImage(bannerFrames[2], cameraX + cellList[idx].col * tileSize, cameraY + cellList[idx].row * tileSize, 0);
                                if (cellList[idx].state == 3)
                                    Painter.drawTransformed(graphics, bannerFrames[2], (byte) 3, cameraX + cellList[idx].col * tileSize, cameraY + cellList[idx].row * tileSize);
                                if (cellList[idx].state == 4)
                                    Painter.drawTransformed(graphics, bannerFrames[2], (byte) 2, cameraX + cellList[idx].col * tileSize, cameraY + cellList[idx].row * tileSize);
                            }
                        }
                    }
                }
                // Entry 0 uses bannerFrames[0] with one draw per kind 0 to 3; the null checks
                // guard only this entry.
                if (enemyUnitCount > 1 && cellList != null && cellList[0] != null && cellList[0].visible) {
                    if (cellList[0].kind == 2)
                        Painter.drawTransformed(graphics, bannerFrames[0], (byte) 6, cameraX + cellList[0].col * tileSize, cameraY + cellList[0].row * tileSize);
                    if (cellList[0].kind == 3)
                        Painter.drawTransformed(graphics, bannerFrames[0], (byte) 5, cameraX + cellList[0].col * tileSize, cameraY + cellList[0].row * tileSize);
                    if (cellList[0].kind == 0)
                        graphics.drawImage(bannerFrames[0], cameraX + cellList[0].col * tileSize, cameraY + cellList[0].row * tileSize, 0);
                    if (cellList[0].kind == 1)
                        Painter.drawTransformed(graphics, bannerFrames[0], (byte) 3, cameraX + cellList[0].col * tileSize, cameraY + cellList[0].row * tileSize);
                }
                Painter.resetClip(graphics);
                // The cursor is hidden once animStage reaches 5 or when GameConfig.cursorHidden is
                // set.
                if (animStage < 5 && !GameConfig.cursorHidden)
                    cursor.draw(graphics, cameraX, cameraY);
            }
            if (busy2 == 10 && !GameConfig.cursorHidden)
                cursor.draw(graphics, cameraX, cameraY);

            // Units are drawn after markers and cursor so they appear on top of them.
            drawVisibleUnits(graphics);
            // During stage 6 and later, cycles seven selection frames over the unit at eventIndex;
            // at frameCounter 9 it shows animFrames[4].
            if (animStage >= 6 && hasTarget)
                graphics.drawImage(attackSelImages[animFrames[frameCounter / 2 % 7]], units[eventIndex].offsetX + cameraX - tileSize / 2, units[eventIndex].offsetY + cameraY - tileSize / 2, 0);
            int unusedOffset = 0;
            // Menu 11 shows the skill panel only while locked or blocked and not for banner type
            // 4.
            if (currentMenu == 11 && bannerType != 4)
                if (isLocked || blocked) {
                    // Cursor y below 120 puts the panel at x = 91, otherwise at x = 5; cursor x
                    // below 160 places it 35 px below the unit's centre, otherwise 93 px above,
                    // and the sixth argument records which of the four cases applied.
                    if (cursor.posY < 120) {
                        if (cursor.posX < 160) {
                            drawSkillPanel(graphics, 91, units[activeUnitIndex].offsetY + 35 + cameraY, 144, 48, 0, units[activeUnitIndex], activeUnitIndex);
                        } else {
                            drawSkillPanel(graphics, 91, units[activeUnitIndex].offsetY - 45 - 48 + cameraY, 144, 48, 1, units[activeUnitIndex], activeUnitIndex);
                        }
                    } else if (cursor.posX < 160) {
                        drawSkillPanel(graphics, 5, units[activeUnitIndex].offsetY + 35 + cameraY, 144, 48, 2, units[activeUnitIndex], activeUnitIndex);
                    } else {
                        drawSkillPanel(graphics, 5, units[activeUnitIndex].offsetY - 45 - 48 + cameraY, 144, 48, 3, units[activeUnitIndex], activeUnitIndex);
                    }
                }

            if (currentMenu == 10) {
                // Earlier steps may leave a clip set, so it is widened to the full screen first.
                graphics.setClip(0, 0, 240, 320);
                int boxY = 128;
                int boxX = 0;
                int boxH = 72;
                int boxW = 240;
                Graphics gfx = graphics;
                gfx.setColor(284795);
                // Fills the 240x72 box inset by 2 px so the frame tiles cover the edge.
                gfx.fillRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
                if (bigFrameTiles != null) {
                    // Fifteen 16 px tiles span the 240 px width on top and bottom, and four tiles
                    // run down each side.
                    for (int col = 0; col < 15; col++) {
                        gfx.drawImage(bigFrameTiles[1], boxX + col * 16, boxY, 0);
                        Painter.drawTransformed(gfx, bigFrameTiles[1], (byte) 1, boxX + col * 16, boxY + boxH - 16);
                    }
                    for (int row = 0; row < 4; row++) {
                        gfx.drawImage(bigFrameTiles[2], boxX, boxY + (row << 4), 20);
                        Painter.drawTransformed(gfx, bigFrameTiles[2], (byte) 2, boxX + boxW - 16, boxY + (row << 4));
                    }
                    // Corners are drawn after the edges so they cover the edge tiles' ends.
                    gfx.drawImage(bigFrameTiles[0], boxX, boxY, 20);
                    Painter.drawTransformed(gfx, bigFrameTiles[0], (byte) 2, boxX + boxW - 16, boxY);
                    Painter.drawTransformed(gfx, bigFrameTiles[0], (byte) 1, boxX, boxY + boxH - 16);
                    Painter.drawTransformed(gfx, bigFrameTiles[0], (byte) 3, boxX + boxW - 16, boxY + boxH - 16);
                    gfx.drawImage(bigFrameTiles[3], boxX, boxY, 0);
                    Painter.drawTransformed(gfx, bigFrameTiles[3], (byte) 2, boxX + boxW - 23, boxY);
                    Painter.drawTransformed(gfx, bigFrameTiles[3], (byte) 1, boxX, boxY + boxH - 23);
                    Painter.drawTransformed(gfx, bigFrameTiles[3], (byte) 3, boxX + boxW - 23, boxY + boxH - 23);
                    if (dialogPortrait != null)
                        gfx.drawImage(dialogPortrait, 160, boxY - 80, 0);
                    gfx.drawImage(bigFrameTiles[4], boxX, boxY - 13, 0);
                }
                // Level name sits above the box.
                Painter.drawOutlinedText(graphics, levelName, 33, 117, 4544781, 16777215, 17);
                Graphics gfx2 = graphics;
                gfx2.setColor(16777215);
                if (cursorCol < descLines.length - 1) {
                    graphics.drawString(descLines[cursorCol], 14, 142, 0);
                    graphics.drawString(descLines[cursorCol + 1], 14, 164, 0);
                } else {
                    graphics.drawString(descLines[cursorCol], 14, 142, 0);
                }
                int textY = 138;
                String label = "5";
                Graphics gfx3 = graphics;
                // Alternates bgImages[0] and bgImages[1] every two ticks, centred by the width of
                // image 0; bgImages must be loaded or the catch ends the frame here.
                gfx3.drawImage(bgImages[frameCounter / 2 % 2], (240 - bgImages[0].getWidth()) / 2, textY + 45 + 6, 20);
                // The label moves down 2 px on the second phase so it bobs with the image behind
                // it.
                Painter.drawGlyphText(gfx3, label, bgImages[2], (240 - bgImages[0].getWidth()) / 2 + 4, textY + 45 + 2 * (frameCounter / 2 % 2) + 2 + 6);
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
                    graphics.drawString(dialogLines[idx], 121, (320 - viewHeight) / 2 + 10 + idx * 22 + scrollOffset + 1, 17);
                    graphics.setColor(16770048);
                    graphics.drawString(dialogLines[idx], 120, (320 - viewHeight) / 2 + 10 + idx * 22 + scrollOffset, 17);
                }
                Painter.resetClip(graphics);
            }
            if (currentMenu == 14) {
                if (barFull) {
                    drawWindow(graphics, 0, 145, 240, 30);
                    Graphics gfx5 = graphics;
                    gfx5.setColor(16777215);
                    gfx5.drawString("C\u00d3 HAY KH\u00d4NG V\u00c0O XX V\u00c0O TH\u00c0NH ? ", 120, 149, 17);
                } else {
                    // While barFull is false only the empty window is drawn.
                    drawWindow(graphics, 120 - barHeight / 2, 145, barHeight, 30);
                }
            }
            if (currentMenu == 16)
                if (subMenuState == 0) {
                    int panelH = 180;
                    int panelW = 120;
                    int panelY = 70;
                    int panelX = 60;
                    Graphics gfx3 = graphics;
                    // The panel is fixed at (60, 70) and 120x180; the fill is inset 2 px so the
                    // frame tiles cover its border.
                    gfx3.setColor(77638);
                    gfx3.fillRect(62, 72, 116, 176);
                    if (hitImages != null) {
                        // Seven 16 px tiles cover the top and bottom, eleven cover each side, and
                        // the right edge sits at 60 + 104 = 164.
                        for (int col = 0; col < 7; col++) {
                            gfx3.drawImage(hitImages[1], 60 + col * 16, 70, 0);
                            Painter.drawTransformed(gfx3, hitImages[1], (byte) 1, 60 + col * 16, 234);
                        }
                        for (int row = 0; row < 11; row++) {
                            gfx3.drawImage(hitImages[2], 60, 70 + (row << 4), 20);
                            Painter.drawTransformed(gfx3, hitImages[2], (byte) 2, 164, 70 + (row << 4));
                        }
                        gfx3.drawImage(hitImages[0], 60, 70, 0);
                        Painter.drawTransformed(gfx3, hitImages[0], (byte) 2, 157, 70);
                        Painter.drawTransformed(gfx3, hitImages[0], (byte) 1, 60, 227);
                        Painter.drawTransformed(gfx3, hitImages[0], (byte) 3, 157, 227);
                        gfx3.drawImage(hitImages[3], 69, 70, 0);
                        Painter.drawTransformed(gfx3, hitImages[3], (byte) 1, 69, 239);
                    }
                    for (int idx = 0; idx < GameStrings.menuLabels.length; idx++) {
                        graphics.setColor(16777200);
                        graphics.drawString(GameStrings.menuLabels[idx], 120, 90 + idx * 21 + 1, 17);
                    }
                    // Redraws the selected label outlined on top of the plain list to highlight
                    // it.
                    Painter.drawOutlinedText(graphics, GameStrings.menuLabels[frameCount], 120, 90 + 21 * frameCount, 0, 16776960, 17);
                } else if (subMenuState == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // MIDP setColor ignores the top byte, so -1 gives the same colour as 0xFFFFFF.
                    graphics.setColor(-1);
                    graphics.drawString("X\u00c1C NH\u1eacN R\u1edcI TR\u00d2 CH\u01a0I \uff01 ", 120, 160, 17);
                }
            int[] stepXs = {15, 55, 30};
            int[] stepYs = {10, 35, 75};
            if (currentMenu == 21) {
                // The 112x48 window at (64, 136) is centred on (120, 160); menus 21 and 22 differ
                // only in their text.
                drawWindow(graphics, 64, 136, 112, 48);
                graphics.setColor(0);
                graphics.drawString("CHI\u1ebeN \u0110\u1ea4U TH\u1ea4T B\u1ea0I ", 120, 152, 17);
            }
            if (currentMenu == 22) {
                drawWindow(graphics, 64, 136, 112, 48);
                graphics.setColor(0);
                graphics.drawString("NHI\u1ec6M V\u1ee4 HO\u00c0N TH\u00c0NH ", 120, 152, 17);
            }
            // Menu 31 clears the screen, and the continue prompt appears only once busy is set.
            if (currentMenu == 31) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawString("NHI\u1ec6M V\u1ee4 TH\u1ea4T B\u1ea0I ", 120, 152, 17);
                if (busy) {
                    graphics.setColor(16711680);
                    graphics.drawString("PH\u00cdM 0 TI\u1ebeP T\u1ee4C ", 120, 298, 17);
                }
            }
            // Menu 26 is a full-screen panel whose content depends on animPhase 0 to 4.
            if (currentMenu == 26) {
                Graphics gfx4 = graphics;
                gfx4.setColor(2301223);
                gfx4.fillRect(0, 0, 240, 320);
                // Without barImages, only the plain background fill is drawn.
                if (barImages != null) {
                    gfx4.drawImage(barImages[2], 21, 9, 0);
                    gfx4.drawImage(barImages[2], 87, 9, 0);
                    gfx4.drawImage(barImages[2], 153, 9, 0);
                    Painter.resetClip(gfx4);
                    gfx4.drawImage(backImage, 0, 0, 0);
                    // Phase 0 shows the player unit's portrait and its label, layer, exp and
                    // expNeeded values.
                    if (animPhase == 0) {
                        gfx4.drawImage(barImages[3], 100, 63, 0);
                        gfx4.setColor(0);
                        gfx4.fillRect(18, 64, 80, 80);
                        gfx4.drawImage(friendHead, 18, 64, 0);
                        drawBorderedBox(gfx4, 18, 64, 80, 80, 0);
                        gfx4.drawImage(barImages[5], 22, 158, 0);
                        gfx4.drawImage(barImages[6], 22, 196, 0);
                        gfx4.setColor(16776960);
                        gfx4.drawString(units[GameConfig.playerIndex].label, 145, 70, 0);
                        // StringBuffer.append turns the int into text for drawString.
                        gfx4.drawString(new StringBuffer().append(units[GameConfig.playerIndex].layer).toString(), 155, 110, 0);
                        gfx4.drawString(new StringBuffer().append(units[GameConfig.playerIndex].exp).toString(), 92, 158, 0);
                        gfx4.drawString(new StringBuffer().append(units[GameConfig.playerIndex].expNeeded).toString(), 92, 196, 0);
                    }
                    // Phase 1 shows a scrolled list of ten items with a scroll bar and an
                    // eight-slot grid.
                    if (animPhase == 1) {
                        gfx4.setColor(71732);
                        gfx4.fillRect(20, 63, 64, 17);
                        gfx4.fillRect(140, 63, 53, 17);
                        gfx4.drawImage(barImages[8], 22, 65, 0);
                        gfx4.drawImage(barImages[9], 142, 65, 0);
                        for (int row = 0; row < 6; row++)
                            gfx4.drawImage(barImages[10], 20, 84 + row * 23, 0);
                        // Highlight row is relative to the scroll position, so listCursor must lie
                        // within the six rows shown from comboCount.
                        gfx4.drawImage(barImages[11], 20, 84 + 23 * (listCursor - comboCount), 0);
                        // Clip limits list text to the 136 px list area so scrolled-off items are
                        // hidden.
                        gfx4.setClip(20, 84, 21, 136);
                        gfx4.setColor(16711680);
                        // Always draws ten entries, so listItems needs at least ten.
                        for (int row = 0; row < 10; row++)
                            gfx4.drawString(listItems[row], 32, 84 + row * 23 - comboCount * 23, 17);
                        Painter.resetClip(gfx4);
                        // scroll bar beside the list
                        int listCount = listSize;
                        int cursorIdx = listCursor;
                        int rows = listCount;
                        int color = 201766;
                        int panelH = 136;
                        int panelW = 8;
                        int panelY = 84;
                        int panelX = 10;
                        Graphics gfx2 = gfx4;
                        // Scroll-bar step; with listSize 10 each row is 12 px, and listCursor 3
                        // puts the thumb at 84 + 7 + 36 = 127.
                        int rowH = 122 / rows;
                        gfx2.setColor(color);
                        gfx2.fillRect(panelX, panelY, panelW, panelH);
                        gfx2.drawImage(barImages[7], panelX + 1, panelY, 0);
                        Painter.drawTransformed(gfx2, barImages[7], (byte) 3, panelX + 1, panelY + 130);
                        gfx2.setColor(31487);
                        gfx2.fillRect(panelX + 1, panelY + 7 + cursorIdx * rowH, 6, 12);
                        // Slots form a 4x2 grid 24 px apart, with the first slot also marked by
                        // barImages[12].
                        for (int idx = 0; idx < 8; idx++) {
                            if (idx < 4) {
                                gfx4.drawImage(barImages[13], 142 + idx * 24 - 20, 84, 0);
                            } else {
                                gfx4.drawImage(barImages[13], 142 + 24 * (idx - 4) - 20, 108, 0);
                            }
                            if (idx == 0) {
                                gfx4.drawImage(barImages[12], 142 + idx * 24 - 20, 84, 0);
                            }
                        }
                        drawBorderedBox(gfx4, 122, 137, 93, 83, 1);
                        drawPanel(gfx4, 20, 224, 1);
                    }
                    // Phase 2 draws a fixed layout of boxes and markers with no unit data.
                    if (animPhase == 2) {
                        gfx4.drawImage(barImages[3], 100, 63, 0);
                        drawBorderedBox(gfx4, 22, 64, 72, 72, 0);
                        gfx4.drawImage(barImages[14], 22, 141, 0);
                        drawPanel(gfx4, 22, 160, 0);
                        Graphics gfx2 = gfx4;
                        gfx2.drawImage(barImages[15], 140, 156, 0);
                        gfx2.drawImage(barImages[12], 120, 171, 0);
                        gfx2.drawImage(barImages[12], 120, 196, 0);
                        gfx2.drawImage(barImages[12], 120, 221, 0);
                        gfx2.drawImage(barImages[12], 149, 223, 0);
                        gfx2.drawImage(barImages[12], 174, 223, 0);
                        gfx2.drawImage(barImages[12], 156, 147, 0);
                        gfx2.drawImage(barImages[12], 195, 148, 0);
                        gfx2.drawImage(barImages[12], 195, 174, 0);
                        gfx2.drawImage(barImages[12], 195, 200, 0);
                        gfx4.setColor(933469);
                        gfx4.fillRect(120, 248, 97, 30);
                    }
                    // Phase 3 draws eighteen 22 px slots in a 3x6 grid.
                    if (animPhase == 3) {
                        gfx4.drawImage(barImages[16], 22, 60, 0);
                        for (int idx = 0; idx < 18; idx++)
                            gfx4.drawImage(barImages[17], 22 + idx % 3 * 22, 80 + idx / 3 * 22, 0);
                        gfx4.drawImage(barImages[3], 100, 63, 0);
                        drawPanel(gfx4, 20, 224, 1);
                        drawBorderedBox(gfx4, 100, 148, 117, 64, 1);
                    }
                    // Phase 4 draws twenty-seven slots in a 9x3 grid above two 99x110 boxes.
                    if (animPhase == 4) {
                        Painter.drawOutlinedText(gfx4, "TRANG B\u1eca LI\u1ec6T BI\u1ec2U ", 120, 55, 426438, 16777215, 17);
                        for (int idx = 0; idx < 27; idx++)
                            gfx4.drawImage(barImages[17], 21 + idx % 9 * 22, 79 + idx / 9 * 22, 0);
                        gfx4.setColor(74291);
                        gfx4.fillRect(21, 149, 198, 24);
                        Graphics gfx2 = gfx4;
                        gfx2.setColor(16777215);
                        gfx2.drawString("TR\u01af\u1edaC M\u1eb6T V\u1eacT PH\u1ea8M ", 65, 151, 17);
                        gfx2.drawString("\u0110\u00c3 TRANG B\u1eca V\u1eacT PH\u1ea8M ", 175, 151, 17);
                        drawBorderedBox(gfx2, 21, 177, 99, 110, 1);
                        drawBorderedBox(gfx2, 120, 177, 99, 110, 1);
                    }
                    // Drawn for every phase, after the phase content.
                    gfx4.drawImage(cloudImage, 152, 300, 0);
                }
            }
            if (currentMenu == 25)
                drawPhaseOverlay(graphics);
            if (currentMenu == 27) {
                // Panel grows or shrinks with bannerHeight, centred vertically.
                int bannerH = bannerHeight;
                drawWidePanel(graphics, 0, (320 - bannerH) / 2, 240, bannerH);
                Graphics gfx = graphics;
                gfx.setColor(16777215);
                // Text appears only at full height; bannerType 0 adds the chapter number, and type
                // 4 or any unlisted type draws none.
                if (bannerH == 48) {
                    if (bannerType == 0)
                        Painter.drawOutlinedText(gfx, new StringBuffer("TH\u1ee8 ").append(chapterNumber).append("HI\u1ec6P ").toString(), 120, (320 - bannerH) / 2 + 13, 4544781, 16777215, 17);
                    if (bannerType == 1)
                        Painter.drawOutlinedText(gfx, "PHE TA B\u1eaeT \u0110\u1ea6U ", 120, (320 - bannerH) / 2 + 13, 4544781, 16777215,
                                17);
                    if (bannerType == 2)
                        Painter.drawOutlinedText(gfx, "PHE TA K\u1ebeT TH\u00daC ", 120, (320 - bannerH) / 2 + 13, 4544781, 16777215, 17);
                    if (bannerType == 3)
                        Painter.drawOutlinedText(gfx, "\u0110\u1ecaCH QU\u00c2N B\u1eaeT \u0110\u1ea6U ", 120, (320 - bannerH) / 2 + 13,
                                4544781, 16777215, 17);
                    if (bannerType == 5)
                        Painter.drawOutlinedText(gfx, "\u0110\u1ecaCH QU\u00c2N K\u1ebeT TH\u00daC ", 120, (320 - bannerH) / 2 + 13,
                                4544781, 16777215, 17);
                }
            }
            if (currentMenu == 28) {
                drawBigPanel(graphics, 20, 50, 200, 200);
                Graphics gfx6 = graphics;
                gfx6.setColor(16777215);
                gfx6.drawString("NHI\u1ec6M V\u1ee4 ", 120, 55, 17);
                gfx6.drawString("TH\u1eaeNG L\u1ee2I \u0110I\u1ec0U KI\u1ec6N \uff1a ", 120, 77, 17);
                // One objectiveIndex selects both texts, so both arrays must be at least that
                // long.
                gfx6.drawString(GameStrings.objectiveTexts[GameConfig.objectiveIndex], 120, 99, 17);
                gfx6.drawString("\u0110I\u1ec0U KI\u1ec6N TH\u1ea4T B\u1ea0I \uff1a ", 120, 121, 17);
                gfx6.drawString(GameStrings.characterNotes[GameConfig.objectiveIndex], 120, 143, 17);
                gfx6.setColor(16773120);
                Graphics gfx7 = gfx6;
                // Prompt is shown for five ticks and hidden for five.
                if (frameCounter / 5 % 2 == 0)
                    gfx7.drawString("PH\u00cdM 0 ", 120, 223, 17);
            }
            if (currentMenu == 29)
                drawSoundToggle(graphics);
            if (currentMenu == 30)
                drawHelpScreen(graphics);
            // Menu 17 replaces the screen with a single centred outlined message.
            if (currentMenu == 17) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Painter.drawOutlinedText(graphics, "C\u1ea4P B\u1eacC T\u0102NG L\u00caN ", 120, 138, 16743936, 16770048, 17);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
