/*
 * Runs a tile-based tactics game: the main-menu input handler, level setup, and a stage machine
 * that plays each turn of the units whose type is at least actionThreshold. startLevel clears the
 * previous level, loads images and the map, rebuilds the cell grids at the map's size, spawns
 * units, then either applies fresh GameConfig values or loadFromGameState before switching mode.
 * updateTurnPhases picks the first living unit of that side and walks animStage from 1 to 6. Each
 * stage waits until the static frameCounter passes phaseDelay and resets it to 0 on advancing.
 * Stage 2 runs a breadth-first search from the cursor tile, and chooseTargetTile then uses the
 * reached cells to pick where to go. Key flags, frameCounter, inputLocked and several image arrays
 * are static, so every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import javay.microedition.lcdui.encode;

public final class GameCanvas extends encode implements Runnable {
    private int panelWidth = 128;
    private int panelHeight = 128;
    /**
     * Static, so shared by every instance: set true when a fresh GameConfig is applied and when
     * turn stage 4 starts, and set false after loadFromGameState.
     */
    private static boolean inputLocked = false;
    private String[] descLines = null;
    private String[] dialogLines = null;
    private int lineOffset = 0;
    private int[] columnXs;
    private int[] hitOrder;
    public boolean soundOn;
    private int helpPage;
    private String[] helpLines;
    private int levelIndex;
    private int frameCounter2;
    private int listStart;
    private int listEnd;
    private String[] infoLines;
    private int infoIndex;
    public static Font gameFont;
    private static int lastKeyCode = -1;
    /**
     * Turn-stage timer: each stage of updateTurnPhases waits until this exceeds phaseDelay and
     * sets it back to 0 when it advances.
     */
    public static int frameCounter = 0;
    private iApp appHost;
    /**
     * Static key flags read by handleInput2, which calls clearKeyStates before acting on any of
     * them.
     */
    public static boolean fireHeld = false;
    public static boolean backHeld = false;
    private static boolean actionA = false;
    private static boolean upHeld = false;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean downHeld = false;
    private int unitCount;
    private Unit cursor;
    private Unit[] units;
    private Item[] items;
    private int chapterNumber;
    /**
     * Pixel size of one map tile; a unit on tile (col, row) sits at col * tileSize + tileSize / 2,
     * so tile (3, 2) is at pixel (84, 60).
     */
    static int tileSize = 24;
    private static Image[] bgImages = null;
    private static Image[] numberImages = null;
    private Image moveMarkImage;
    private Image attackMarkImage;
    private Image[] attackSelImages;
    private Image[] rankImages;
    private Image[] bigFrameTiles;
    private Image dialogPortrait;
    static Image[] overlayFrames = null;
    private Image[] hitImages;
    private Image[] cardFrames;
    private Image[] showFrames;
    private int bannerType;
    private boolean isInventoryOpen;
    private boolean isLocked;
    private boolean battleOver;
    private int battleTimer;
    private int pathStartX;
    private int pathStartY;
    private int failCount;
    private int bonusPoints;
    private int moveCount;
    private int enemyUnitCount;
    /**
     * Splits units by type: those at or above 10 are the side driven by updateTurnPhases, and
     * those below are the side it searches for targets.
     */
    private static int actionThreshold = 10;
    private boolean hasTarget;
    private int eventIndex;
    private int busy2;
    private int elapsedSeconds;
    private int openCount;
    private int livesLost;
    /**
     * Marks which tiles chooseTargetTile may consider; only the reached flag of each cell is read
     * there.
     */
    private Cell[][] cellGrid;
    /**
     * Per-tile search state for the stage 2 breadth-first search, holding a remaining cost and a
     * reached flag.
     */
    private Cell[][] cellBuffer;
    private Cell[] cellRow;
    /**
     * Search record indexed by queue position; a slot may be replaced by the cheaper cellBuffer
     * cell for the same position.
     */
    private Cell[] cellColumn;
    private Cell[] cellList;
    private Cell[] cellPool;
    /**
     * Four neighbour offsets, indexed 0 to 3, used by the search and to offset the route goal from
     * units[0].
     */
    private static int[] dirX;
    private static int[] dirY;
    /**
     * Index into units of the unit whose turn updateTurnPhases is playing.
     */
    private int activeUnit;
    /**
     * Turn stage, from 0 (no unit picked yet) to 6 (hand over to mode 10).
     */
    private int animStage;
    private static int phaseDelay;
    private int hitCount;
    private int missCount;
    private int bestDistance;
    /**
     * Direction chosen at random in stage 2, used in stage 3 to aim at a tile next to units[0].
     */
    private int dirIndex;
    private int stageTimer;
    private int stageStep;
    private boolean canAct;
    private boolean isGrounded;
    private int confirmState;
    /**
     * Main-menu exit prompt state: 0 none, 1 asked, 2 confirmed by back.
     */
    private boolean cursorVisible;
    private int cursorX;
    private int cursorY;
    private int mapColumns;
    private int mapHeight;
    /**
     * Indexed [column][row]; a negative value marks a tile the search may enter.
     */
    private int[][] collisionMap;
    private static Player musicPlayer;

    /**
     * Picks the tile the active unit should move to and leaves it in hitCount and missCount. It
     * starts from the active unit's own tile, with skillTier as the distance to aim for, and scans
     * every reached tile in cellGrid. Distances to the target's tile all go through
     * pointDistanceSq.
     */
    private void chooseTargetTile(final Unit target) {
        this.hitCount = this.units[this.activeUnit].offsetX / tileSize;
        this.missCount = this.units[this.activeUnit].offsetY / tileSize;
        this.bestDistance = this.units[this.activeUnit].skillTier;
        for (int col = 0; col < this.mapColumns; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                if (this.cellGrid[col][row].reached) {
                    // While the current pick is still farther from the target than bestDistance, a
                    // tile replaces it only if it is closer to the target, no active unit stands
                    // on it, and it also appears as a reached entry within the first moveCount
                    // slots of cellPool.
                    if (this.pointDistanceSq(this.hitCount, this.missCount, target.offsetX / tileSize, target.offsetY / tileSize) > this.bestDistance) {
                        if (this.pointDistanceSq(this.hitCount, this.missCount, target.offsetX / tileSize, target.offsetY / tileSize) > this.pointDistanceSq(col, row, target.offsetX / tileSize, target.offsetY / tileSize)) {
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
                                for (int bufIdx = 0; bufIdx < this.moveCount; ++bufIdx) {
                                    if (this.cellPool[bufIdx] != null && this.cellPool[bufIdx].reached && col == this.cellPool[bufIdx].column && row == this.cellPool[bufIdx].row) {
                                        this.hitCount = col;
                                        this.missCount = row;
                                    }
                                }
                            }
                        }
                    } else if (this.pointDistanceSq(col, row, target.offsetX / tileSize, target.offsetY / tileSize) == this.bestDistance + 1) {
                        // Once the pick is within bestDistance, later tiles can still replace it
                        // if they are exactly one farther than bestDistance from the target and
                        // free, so the last such tile in scan order wins.
                        boolean occupied = false;
                        for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
                            if (this.units[unitIdx].active && this.units[unitIdx].offsetX == col * tileSize + tileSize / 2 && this.units[unitIdx].offsetY == row * tileSize + tileSize / 2) {
                                occupied = true;
                            }
                        }
                        if (!occupied) {
                            this.hitCount = col;
                            this.missCount = row;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called repeatedly; each call advances at most the stages whose delay has passed. Stage 1
     * centers the view and clears the search, stage 2 floods the map, and stage 3 plans a move if
     * the unit's frameTick and chapterNumber allow it. Stage 4 starts the battle timer, stage 5
     * looks for a target in range, and stage 6 publishes the attack to GameConfig and switches to
     * mode 10.
     */
    private void updateTurnPhases() {
        int aliveCount = 0;
        // Counts living active units of the acting side; with none left the banner is set to type
        // 5.
        for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
            if (this.units[unitIdx].active && this.units[unitIdx].type >= actionThreshold && !this.units[unitIdx].dead) {
                ++aliveCount;
            }
        }
        if (aliveCount == 0) {
            this.isInventoryOpen = true;
            this.bannerType = 5;
        }
        // Every active unit of the acting side is updated each call. The animStage check makes the
        // first living one in index order the active unit, because later units see a stage other
        // than 0.
        for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
            if (this.units[unitIdx].type >= actionThreshold && this.units[unitIdx].active) {
                this.units[unitIdx].update();
                if (this.units[unitIdx].dead) {
                    this.units[unitIdx].setAnim(Unit.ANIM_DEAD);
                }
                if (animStage == 0 && !units[unitIdx].dead) {
                    this.activeUnit = unitIdx;
                    this.animStage = 1;
                }
            }
        }
        // Stage 1 centers the view on the active unit's tile and clears both search states before
        // the flood fill runs.
        if (this.animStage == 1 && frameCounter > phaseDelay) {
            this.resetView(this.units[this.activeUnit].offsetX / tileSize, this.units[this.activeUnit].offsetY / tileSize);
            this.clearSearch(true);
            this.clearSearch(false);
            ++animStage;
            frameCounter = 0;
        }
        // Stage 2 floods outward from the cursor tile. livesLost serves as the queue tail, so
        // xQueue, yQueue and cellColumn share one index.
        if (this.animStage == 2 && frameCounter > phaseDelay) {
            this.expandFrontier(5, true);
            final int cellCount = this.mapColumns * this.mapHeight;
            int stepCount = 0;
            final int cellLimit = cellCount;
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
            xQueue[this.livesLost] = cursorTileX;
            yQueue[this.livesLost] = cursorTileY;
            int baseX = cursorTileX;
            int baseY = cursorTileY;
            // breadth-first walk over the free tiles around the cursor
            if (this.collisionMap[baseX][baseY] < 0) {
                // The start cell gets the cell count as its budget, for example 900 on a 30 by 30
                // map, so almost any connected tile keeps a non-negative cost.
                this.cellBuffer[baseX][baseY].cost = cellLimit;
                this.cellBuffer[baseX][baseY].reached = true;
                this.cellColumn[this.livesLost].reached = this.cellBuffer[baseX][baseY].reached;
                this.cellColumn[this.livesLost].column = baseX;
                this.cellColumn[this.livesLost].row = baseY;
                // Each step costs this much; at 1, a tile k steps away from the start has cost
                // budget minus k.
                this.elapsedSeconds = 1;
                // Walks queue positions in order; a slot expands only if its record is reached and
                // its cell still has budget left, which gives breadth-first order.
                for (int listIndex = 0; listIndex < this.cellColumn.length; ++listIndex) {
                    if (this.cellColumn[listIndex].reached && this.cellBuffer[xQueue[listIndex]][yQueue[listIndex]].cost > 0) {
                        baseX = xQueue[listIndex];
                        baseY = yQueue[listIndex];
                        for (int dir = 0; dir < 4; ++dir) {
                            boolean blocked = false;
                            for (int unitIdx2 = 0; unitIdx2 < this.unitCount; ++unitIdx2) {
                                if (this.units[unitIdx2].active) {
                                    // Which units block depends on the player's side. If the
                                    // player's type is below actionThreshold, only other units at
                                    // or above it block, and otherwise only units below it do. The
                                    // player unit itself never blocks.
                                    if (this.units[GameConfig.playerIndex].type < actionThreshold) {
                                        if (unitIdx2 != GameConfig.playerIndex && this.units[unitIdx2].type >= actionThreshold && this.units[unitIdx2].offsetX == (baseX + dirX[dir]) * tileSize + tileSize / 2 && this.units[unitIdx2].offsetY == (baseY + dirY[dir]) * tileSize + tileSize / 2) {
                                            blocked = true;
                                        }
                                    } else if (unitIdx2 != GameConfig.playerIndex && this.units[unitIdx2].type < actionThreshold && this.units[unitIdx2].offsetX == (baseX + dirX[dir]) * tileSize + tileSize / 2 && this.units[unitIdx2].offsetY == (baseY + dirY[dir]) * tileSize + tileSize / 2) {
                                        blocked = true;
                                    }
                                }
                            }
                            // A neighbour is queued only if it lies inside the map, is passable,
                            // is not blocked and has not been reached, so each tile is queued at
                            // most once.
                            if (!blocked && baseX + dirX[dir] < this.mapColumns && baseX + dirX[dir] >= 0 && baseX + dirX[dir] < this.mapColumns && baseX + dirX[dir] >= 0 && baseY + dirY[dir] < this.mapHeight && baseY + dirY[dir] >= 0 && this.collisionMap[baseX + dirX[dir]][baseY + dirY[dir]] < 0 && !this.cellBuffer[baseX + dirX[dir]][baseY + dirY[dir]].reached) {
                                ++this.livesLost;
                                xQueue[this.livesLost] = baseX + dirX[dir];
                                yQueue[this.livesLost] = baseY + dirY[dir];
                                // A neighbour gets its parent's cost minus one step; from a start
                                // budget of 900 the first ring gets 899 and the next ring 898.
                                this.cellBuffer[baseX + dirX[dir]][baseY + dirY[dir]].cost = this.cellBuffer[baseX][baseY].cost - elapsedSeconds;
                                if (this.cellBuffer[baseX + dirX[dir]][baseY + dirY[dir]].cost >= 0) {
                                    this.cellBuffer[baseX + dirX[dir]][baseY + dirY[dir]].reached = true;
                                }
                                // An empty record slot, or one holding a dearer cell, is pointed
                                // at this cellBuffer cell, so the record and the buffer then share
                                // that object.
                                if (!this.cellColumn[this.livesLost].reached || this.cellBuffer[baseX + dirX[dir]][baseY + dirY[dir]].cost < this.cellColumn[this.livesLost].cost) {
                                    this.cellColumn[this.livesLost] = this.cellBuffer[baseX + dirX[dir]][baseY + dirY[dir]];
                                }
                            }
                        }
                    }
                }
            }
            this.cellList = null;
            this.cellList = new Cell[this.openCount];
            this.cellPool = null;
            // cellPool is sized to the final queue tail, the number of tiles the search queued
            // after the start.
            this.cellPool = new Cell[this.livesLost];
            ++this.animStage;
            frameCounter = 0;
            this.dirIndex = Painter.randomInt(0, 3);
        }

        // Stage 3 plans a move toward a tile next to units[0]. frameTick 1 always moves, 2 needs
        // chapterNumber 4 or higher, and 3 needs 7 or higher. Any other case skips straight to
        // stage 5 without moving.
        if (this.animStage == 3 && frameCounter > phaseDelay) {
            if (this.units[this.activeUnit].frameTick == 1) {
                this.buildRoute(this.units[0].offsetX / tileSize + dirX[this.dirIndex], this.units[0].offsetY / tileSize + dirY[this.dirIndex]);
                this.chooseTargetTile(this.units[0]);
                this.resetView(this.hitCount, this.missCount);
                ++animStage;
                frameCounter = 0;
            } else if (this.units[this.activeUnit].frameTick == 2 && this.chapterNumber >= 4) {
                this.buildRoute(this.units[0].offsetX / tileSize + dirX[this.dirIndex], this.units[0].offsetY / tileSize + dirY[this.dirIndex]);
                this.chooseTargetTile(this.units[0]);
                this.resetView(this.hitCount, this.missCount);
                ++animStage;
                frameCounter = 0;
            } else if (this.units[this.activeUnit].frameTick == 3 && this.chapterNumber >= 7) {
                this.buildRoute(this.units[0].offsetX / tileSize + dirX[this.dirIndex], this.units[0].offsetY / tileSize + dirY[this.dirIndex]);
                this.chooseTargetTile(this.units[0]);
                this.resetView(this.hitCount, this.missCount);
                ++animStage;
                frameCounter = 0;
            } else {
                this.animStage = 5;
                frameCounter = 0;
            }
        }
        // Stage 4 centers on the first cellRow entry and locks input while the battle timer runs
        // from enemyUnitCount minus 2.
        if (this.animStage == 4 && frameCounter > phaseDelay) {
            this.resetView(this.cellRow[0].column, this.cellRow[0].row);
            this.battleOver = true;
            inputLocked = true;
            this.battleTimer = this.enemyUnitCount - 2;
            ++this.animStage;
            frameCounter = 0;
        }
        // Stage 5 runs only while battleOver is false. It picks a unit of the other side, other
        // than the player, whose type is not 0 and whose distance from the player lies in the
        // player's skill ring.
        if (this.animStage == 5 && frameCounter > phaseDelay && !battleOver) {
            try {
                this.eventIndex = 0;
                final int maxRange = this.units[GameConfig.playerIndex].skillLevel;
                final int minRange = this.units[GameConfig.playerIndex].skillTier;
                for (int unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
                    // Distances are compared as squared pixels. With skillLevel 2, skillTier 1 and
                    // tileSize 24, a unit qualifies if the squared distance is above 576 and at
                    // most 2304. If several qualify, the last one by index is kept.
                    if (this.units[unitIdx].active && this.units[unitIdx].type != 0 && unitIdx != GameConfig.playerIndex && this.units[unitIdx].type < actionThreshold
                            && this.unitDistanceSq(this.units[GameConfig.playerIndex], this.units[unitIdx]) <= maxRange * maxRange * tileSize * tileSize && this.unitDistanceSq(this.units[GameConfig.playerIndex], this.units[unitIdx]) > minRange * minRange * tileSize * tileSize) {
                        this.eventIndex = unitIdx;
                        this.hasTarget = true;
                    }
                }
            } catch (Exception ex) {
            }
            // Faces the active unit toward the target, testing horizontal difference before
            // vertical; with equal positions no facing is set.
            if (this.hasTarget) {
                final Unit bestTarget = this.units[this.eventIndex];
                if (this.units[this.activeUnit].offsetX < bestTarget.offsetX) {
                    this.units[this.activeUnit].setAnim(Unit.FACE_RIGHT);
                } else if (this.units[this.activeUnit].offsetX > bestTarget.offsetX) {
                    this.units[this.activeUnit].setAnim(Unit.FACE_LEFT);
                } else if (this.units[this.activeUnit].offsetY < bestTarget.offsetY) {
                    this.units[this.activeUnit].setAnim(Unit.FACE_DOWN);
                } else if (this.units[this.activeUnit].offsetY > bestTarget.offsetY) {
                    this.units[this.activeUnit].setAnim(Unit.FACE_UP);
                }
                ++animStage;
                frameCounter = 0;
            } else {
                // With no target the active unit is flagged dead and resetCounters is called, so
                // this stage does not reach stage 6.
                this.units[this.activeUnit].dead = true;
                this.resetCounters();
            }
        }
        // Stage 6 waits twice phaseDelay, because the shift by one doubles it, before copying
        // target and player data into GameConfig for mode 10.
        if (this.animStage == 6 && frameCounter > phaseDelay << 1 && this.hasTarget) {
            GameConfig.targetIndex = this.eventIndex;
            GameConfig.targetType = this.units[GameConfig.targetIndex].type;
            GameConfig.playerType = this.units[GameConfig.playerIndex].type;
            this.checkAttackRange(this.units[GameConfig.playerIndex], this.units[GameConfig.targetIndex]);
            GameConfig.resultPending = false;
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
    private void loadHhImages() {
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
     * arrays and units it creates. It finishes by setting canAct to false and switching to mode 8,
     * so a later call spawns from GameConfig positions.
     */
    private void startLevel() {
        this.cellGrid = null;
        this.cellBuffer = null;
        this.cellRow = null;
        this.cellColumn = null;
        this.stageStep = 0;
        this.stageTimer = 0;
        // canAct is true only on the new-game path from the menu, which opens the inventory with
        // banner type 0.
        if (this.canAct) {
            this.bannerType = 0;
            this.isInventoryOpen = true;
        }
        this.hasTarget = false;
        this.busy2 = 0;
        this.cursorVisible = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.isLocked = false;
        this.pathStartX = 0;
        this.pathStartY = 0;
        this.failCount = 0;
        this.bonusPoints = 0;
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
        this.showFrames = new Image[4];
        for (int idx = 0; idx < this.showFrames.length; ++idx) {
            this.showFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/show/tk").append(idx).append(".png").toString());
        }
        overlayFrames = new Image[2];
        for (int idx = 0; idx < overlayFrames.length; ++idx) {
            overlayFrames[idx] = Painter.loadImage(new StringBuffer().append("/ui/selperson").append(idx).append(".png").toString());
        }
        this.rankImages = new Image[3];
        for (int idx = 0; idx < this.rankImages.length; ++idx) {
            this.rankImages[idx] = Painter.loadImage(new StringBuffer().append("/ui/jjj").append(idx).append(".png").toString());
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
        // The cell arrays were nulled above, so these loops depend on loadMap recreating cellGrid,
        // cellBuffer, cellRow and cellColumn at the map's size.
        for (int col = 0; col < this.mapColumns; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                this.cellGrid[col][row] = new Cell();
                this.cellBuffer[col][row] = new Cell();
            }
        }
        for (int idx = 0; idx < this.mapColumns * this.mapHeight; ++idx) {
            this.cellRow[idx] = new Cell();
            this.cellColumn[idx] = new Cell();
        }
        this.refreshAndCount();
        this.cursor = new Unit(0);
        // New game on level 0 spawns at fixed tiles.
        if (this.canAct && this.levelIndex == 0) {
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
        // When canAct is false, the same sequence of spawns takes its positions and flags from
        // GameConfig arrays, so entry i of spawnX, spawnY and spawnFlags must stay matched to the
        // i-th call in both lists.
        if (!this.canAct && this.levelIndex == 0) {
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
        // isGrounded picks the source of state: false loads it through loadFromGameState and
        // unlocks input, while true applies GameConfig.resetConfig, clears the flag and locks
        // input.
        if (!this.isGrounded) {
            this.loadFromGameState();
            inputLocked = false;
        }
        if (this.isGrounded) {
            GameConfig.resetConfig();
            this.isGrounded = false;
            inputLocked = true;
        }
        this.refreshUnitState();
        this.drawTileGrid(GameConfig.startX, GameConfig.startY);
        this.refreshAndCount();
        this.refreshAndCount();
        this.canAct = false;
        this.setMode(8);
    }

    /**
     * Main-menu input: left and right cycle frameCounter2 through GameStrings.menuOptions with
     * wraparound, and fire starts the chosen entry. Back walks the exit prompt from asked to
     * confirmed to quit. Every branch calls clearKeyStates before acting on its key.
     */
    private void handleInput2() {
        setMusicTrack(0);
        if (leftHeld) {
            clearKeyStates();
            // Moving the selection is ignored while the exit prompt is showing; at entry 0 with
            // six options, left wraps to 5.
            if (confirmState == 0) {
                --frameCounter2;
                if (frameCounter2 < 0) {
                    frameCounter2 = GameStrings.menuOptions.length - 1;
                }
            }
        }
        if (rightHeld) {
            clearKeyStates();
            if (confirmState == 0) {
                ++frameCounter2;
                if (frameCounter2 > GameStrings.menuOptions.length - 1) {
                    frameCounter2 = 0;
                }
            }
        }
        if (backHeld) {
            clearKeyStates();
            // The quit check comes before the advance from 1 to 2, so one back press confirms and
            // a second press quits.
            if (confirmState == 2) {
                try {
                    // The player is stopped, deallocated and closed only when sound is on. Any
                    // exception skips destroyApp, so the app stays open.
                    if (soundOn) {
                        GameCanvas.musicPlayer.stop();
                        GameCanvas.musicPlayer.deallocate();
                        GameCanvas.musicPlayer.close();
                    }
                    appHost.destroyApp(false);
                } catch (Exception ex) {
                }
            }
            if (confirmState == 1) {
                confirmState = 2;
            }
        }
        if (actionA || fireHeld) {
            clearKeyStates();
            switch (frameCounter2) {
                // Entry 0 starts a new game: isGrounded and canAct make startLevel use fixed
                // spawns and reset GameConfig.
                case 0:
                    chapterNumber = 1;
                    isGrounded = true;
                    canAct = true;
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
                    // running.
                    try {
                        if (soundOn) {
                            GameCanvas.musicPlayer.stop();
                            GameCanvas.musicPlayer.deallocate();
                            GameCanvas.musicPlayer.close();
                        }
                        ((MIDlet) appHost).platformRequest("http://portal.example/more");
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
                            ((MIDlet) appHost).platformRequest("http://portal.example/more");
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
}
