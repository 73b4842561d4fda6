/*
 * Runs a grid-based map screen: it plays a script keyed on GameConfig.phase, floods outward from
 * the cursor to find how far the selected unit may move, traces a route from the cursor back to
 * that start, and steps the cursor and unit along the route. update reads the static key flags and
 * drives a state machine held in busy2: 0 is idle, 1 shows the range and previews a path, 2 is a
 * confirmed move, 3 steps along the path, and 10 only shows a range. Pressing the action key on a
 * unit calls expandFrontier, which fills cellGrid and cellRow; update then rebuilds cellList each
 * frame from the cursor back to cellRow[0]. clearSearch drops the path arrays, so they are
 * reallocated right after every expandFrontier. Map cells are tileSize pixels wide; the cursor
 * sits at a cell's top-left corner and units sit at its centre.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import javay.microedition.lcdui.encode;

/**
 * 游戏画布类
 */
public final class GameCanvas extends encode implements Runnable {
    /**
     * Evaluates to 128 (8 shifted left by 4).
     */
    private int viewWidth = 8 << 4;
    
    /** 输入锁定标志 */
    private static boolean inputLocked = false;
    
    private int[] columnXs;
    private int[] sortOrder;
    private int currentStep;
    private int totalSteps;
    public static Font font;
    private static int currentMenu = -1;
    public static int frameCounter = 0;
    /**
     * The key flags are static and are read by update each frame; clearKeyStates is called before
     * acting on a press, so that one press is handled once.
     */
    public static boolean backHeld=false;
    private static boolean actionA = false;
    private static boolean upHeld = false;
    private static boolean downHeld = false;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private int unitCount;
    private Unit cursor;
    private Unit[] units;
    private MenuItem[] buttonList;
    /**
     * Pixel size of one map cell. Pixel offsets divide by it to give cell indices, and cell
     * indices multiply by it to give pixels: with 24, pixel 53 is cell 2.
     */
    static int tileSize = 24;
    private int itemCount;
    private boolean isLocked;
    private boolean blocked;
    /**
     * rewardTable and costTable2 are indexed by phase in runScript, so they need at least 13
     * entries.
     */
    private int[] rewardTable;
    private int[] costTable2;
    /**
     * Holds the unit indices collected in phase 20; mapWidth counts how many have been stored so
     * far.
     */
    private int[] rankTable;
    private int mapWidth;
    private int blinkA;
    private int blinkB;
    private boolean battleOver;
    private int battleTimer;
    private int pathStartX;
    private int pathStartY;
    private int failCount;
    private int bonusPoints;
    /**
     * Passed as the last two arguments of drawSpriteClipped while the cursor steps along a path.
     */
    private static int gridSize = 8;
    private int moveCount;
    private int enemyUnitCount;
    /**
     * Unit types below this value are treated as one side and types at or above it as the other.
     * This decides both the occupancy rule in expandFrontier and whether a selected unit can be
     * moved (busy2 1) or only viewed (busy2 10).
     */
    private static int actionThreshold = 10;
    /**
     * Movement state used by update; see the values listed at the top of the file.
     */
    private int busy2;
    private int elapsedSeconds;
    private int openCount;
    private int livesLost;
    /**
     * cellGrid with cellRow and cellList serve the move search and path built in update.
     * cellBuffer with cellColumn and cellPool are a second, parallel set used by tracePath.
     * clearSearch resets one set or the other.
     */
    private Cell[][] cellGrid;
    private Cell[][] cellBuffer;
    private Cell[] cellRow;
    private Cell[] cellColumn;
    private Cell[] cellList;
    private Cell[] cellPool;
    /**
     * Four-way neighbour offsets, indexed 0 to 3 in every search loop. They are assigned outside
     * the code shown here.
     */
    private static int[] dirDx;
    private static int[] dirDy;
    private int activeUnit;
    private int animStage;
    private int hitCount;
    private int missCount;
    private int bestDistance;
    private boolean cursorVisible;
    private int cursorX;
    private int cursorY;
    private int mapColumns;
    private int mapHeight;
    private int[][] collisionMap;

    /**
     * Shows the cursor on the given cell and locks input, so the scripted step stays in control
     * until a later phase or move unlocks it.
     */
    private void focusCursor(int cursorX, int cursorY) {
        this.cursorVisible = true;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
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
                loadLevel(this.rewardTable[i], this.costTable2[i]);
            }
        }
        for (int i = 11; i < 13; i++) {
            if (i == GameConfig.phase) {
                loadLevel(this.rewardTable[i], this.costTable2[i]);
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
            setPhase(28);
            inputLocked = false;
            GameConfig.paused = false;
            GameConfig.phase = 0;
        }
        // Activates every unit of type 20 and records its index in rankTable. The phase is then
        // advanced at once, so this runs only once. Phases 23 and 30 expect at least two units to
        // have been recorded here.
        if (GameConfig.phase == 20) {
            for (int i = 0; i < this.unitCount; i++) {
                if (units[i].type == 20) {
                    units[i].active = true;
                    this.rankTable[this.mapWidth++] = i;
                }
            }
            ++GameConfig.phase;
        }
        if (GameConfig.phase == 21) {
            focusCursor(1, 5);
        }
        if (GameConfig.phase == 22) {
            loadLevel(2, 2);
        }
        if (GameConfig.phase == 23) {
            // Repeats on each call until the first recorded unit's offsetX reaches 16 cells (384
            // pixels when tileSize is 24). Both units are pinned to the cursor's x while
            // animating, and the phase advances only once the target is reached.
            if (units[this.rankTable[0]].offsetX < 16 * tileSize) {
                this.drawSpriteClipped(3, 4, 4);
                units[this.rankTable[0]].offsetX = this.cursor.offsetX + tileSize / 2;
                units[this.rankTable[1]].offsetX = this.cursor.offsetX;
                units[this.rankTable[0]].setAnim(Unit.STATE_DIE);
                units[this.rankTable[1]].setAnim(Unit.STATE_DIE);
            } else {
                units[this.rankTable[0]].setAnim(0);
                units[this.rankTable[1]].setAnim(0);
                ++GameConfig.phase;
            }
        }
        // Parallel tables for phases 24 to 29, indexed by phase minus 24. For example, phase 26
        // reads entry 2 and calls loadLevel(2, 4).
        int[] etype = new int[]{2, 1, 2, 0, 2, 2};
        int[] ecount = new int[]{3, 3, 4, 4, 5, 6};
        if (GameConfig.phase > 23) {
            for (int i = 24; i < 30; ++i) {
                if (i == GameConfig.phase) {
                    loadLevel(etype[i - 24], ecount[i - 24]);
                }
            }
        }
        if (GameConfig.phase == 30) {
            // Raises both recorded units by 4 pixels per call until the first unit's offsetY is no
            // more than one tile. It then deactivates both units and advances the phase.
            if (units[this.rankTable[0]].offsetY > tileSize) {
                this.drawSpriteClipped(0, 4, 4);
                units[this.rankTable[0]].offsetY -= 4;
                units[this.rankTable[1]].offsetY -= 4;
                units[this.rankTable[0]].setAnim(Unit.STATE_UP);
                units[this.rankTable[1]].setAnim(Unit.STATE_UP);
            } else {
                units[this.rankTable[0]].active = false;
                units[this.rankTable[1]].active = false;
                ++GameConfig.phase;
            }
        }
        if (GameConfig.phase == 31) {
            loadLevel(1, 4);
        }
        if (GameConfig.phase == 32) {
            loadLevel(0, 5);
        }
        if (GameConfig.phase == 33) {
            // Activates the unit at index 2 before focusing the cursor, so that unit is shown when
            // the scripted step begins.
            units[2].active = true;
            focusCursor(1, 6);
        }
        if (GameConfig.phase == 34) {
            loadLevel(6, 0);
        }
        if (GameConfig.phase == 35) {
            loadLevel(0, 6);
        }
        if (GameConfig.phase == 36) {
            loadLevel(2, 7);
        }
        if (GameConfig.phase == 37) {
            setPhase(28);
            inputLocked = false;
            GameConfig.paused = false;
            GameConfig.phase = 0;
        }
        if (GameConfig.phase == 40) {
            focusCursor(26, 12);
        }
        if (GameConfig.phase == 41) {
            loadLevel(7, 0);
        }
        if (GameConfig.phase == 42) {
            loadLevel(5, 1);
        }
        if (GameConfig.phase == 43) {
            loadLevel(7, 1);
        }
        if (GameConfig.phase == 44) {
            loadLevel(7, 2);
        }
        if (GameConfig.phase == 45) {
            loadLevel(5, 2);
        }
        if (GameConfig.phase == 46) {
            // Focuses on the cell holding unit 0 by turning its centre pixel into cell indices
            // with integer division.
            focusCursor(this.units[0].offsetX / tileSize, this.units[0].offsetY / tileSize);
        }
        if (GameConfig.phase == 47) {
            loadLevel(2, 8);
        }
        if (GameConfig.phase == 48) {
            loadLevel(3, 1);
        }
        if (GameConfig.phase == 49) {
            loadLevel(0, 7);
        }
        if (GameConfig.phase == 50) {
            loadLevel(2, 9);
        }
        if (GameConfig.phase == 51) {
            loadLevel(0, 8);
        }
        if (GameConfig.phase == 52) {
            loadLevel(2, 10);
        }
        if (GameConfig.phase == 53) {
            loadLevel(3, 2);
        }
        if (GameConfig.phase == 54) {
            loadLevel(0, 9);
        }
        if (GameConfig.phase == 55) {
            GameConfig.stage = 2;
            setPhase(28);
            inputLocked = false;
            GameConfig.paused = false;
            GameConfig.phase = 0;
        }
    }

    /**
     * 从指定格子沿步数递增的方向回溯到起点格子(cellColumn[0])
     * @param x 起点X坐标
     * @param y 起点Y坐标
     * 找到的路径存储在cellPool中
     */
    private void tracePath(int x, int y) {
        // Any exception, for instance an index past the end of cellPool, is printed and ends the
        // trace. moveCount keeps the entries written so far.
        try {
            this.moveCount = 0;
            Cell start;
            (start = this.cellBuffer[x][y]).x = x;
            start.y = y;
            int curX = x;
            int curY = y;

            int i;
            for(i = 0; i < this.cellPool.length; ++i) {
                this.cellPool[i] = null;
            }

            // The start is stored first only when the pool has room for at least two entries;
            // otherwise the walk begins writing at index 0.
            if(this.cellPool.length > 1) {
                this.cellPool[this.moveCount++] = start;
            }

            // Walks back until it reaches the search origin held in cellColumn[0]. At each step it
            // moves to the in-bounds, passable, reachable neighbour whose steps value is highest.
            // Because x and y are updated inside the scan, each later neighbour is compared with
            // the best one found so far. Steps fall by one per cell away from the origin, so
            // climbing them leads back to it.
            while(curX != this.cellColumn[0].x || curY != this.cellColumn[0].y) {
                for(i = 0; i < 4; ++i) {
                    if(curX + dirDx[i] < this.mapColumns && curX + dirDx[i] >= 0 && curY + dirDy[i] < this.mapHeight && curY + dirDy[i] >= 0 && this.collisionMap[curX + dirDx[i]][curY + dirDy[i]] < 0 && this.cellBuffer[curX + dirDx[i]][curY + dirDy[i]].reachable && this.cellBuffer[x][y].steps < this.cellBuffer[curX + dirDx[i]][curY + dirDy[i]].steps) {
                        x = curX + dirDx[i];
                        y = curY + dirDy[i];
                    }
                }

                // Each visited cell is stamped with its coordinates as it is appended, so pool
                // entries can be read without the grid.
                this.cellPool[this.moveCount] = this.cellBuffer[x][y];
                this.cellPool[this.moveCount].x = x;
                this.cellPool[this.moveCount].y = y;
                ++this.moveCount;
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
     * 根据不同状态(busy2)执行相应的更新操作
     */
    private void update() {
        // Converts the cursor's pixel position to the cell under it.
        int cellX = this.cursor.offsetX / tileSize;
        int cellY = this.cursor.offsetY / tileSize;

        try {
            Cell cell;
            int i;
            // While a range is shown (busy2 1), or when animStage is 4, the path from the cursor
            // cell back to the origin is rebuilt every frame into cellList. enemyUnitCount ends as
            // the number of cells on that path, counting both ends.
            if((this.busy2 == 1 || this.animStage == 4) && this.cellGrid[cellX][cellY].reachable) {
                this.battleOver = false;
                this.enemyUnitCount = 0;
                (cell = this.cellGrid[cellX][cellY]).x = cellX;
                cell.y = cellY;
                int curX = cellX;
                int curY = cellY;
                int nextX = cellX;
                int nextY = cellY;
                // failCount and bonusPoints keep the cell the path was last built from.
                this.failCount = cellX;
                this.bonusPoints = cellY;

                for(i = 0; i < this.cellList.length; ++i) {
                    this.cellList[i] = null;
                }

                if(this.cellList.length > 1) {
                    this.cellList[this.enemyUnitCount++] = cell;
                }

                // Uses the same highest-steps climb as tracePath, but on cellGrid with cellRow[0]
                // as the goal. Each new entry also gets direction data computed against the entry
                // before it, which lies one cell nearer the cursor.
                while(curX != this.cellRow[0].x || curY != this.cellRow[0].y) {
                    for(i = 0; i < 4; ++i) {
                        if(curX + dirDx[i] < this.mapColumns && curX + dirDx[i] >= 0 && curY + dirDy[i] < this.mapHeight && curY + dirDy[i] >= 0 && this.collisionMap[curX + dirDx[i]][curY + dirDy[i]] < 0 && this.cellGrid[curX + dirDx[i]][curY + dirDy[i]].reachable && this.cellGrid[nextX][nextY].steps < this.cellGrid[curX + dirDx[i]][curY + dirDy[i]].steps) {
                            nextX = curX + dirDx[i];
                            nextY = curY + dirDy[i];
                        }
                    }

                    this.cellList[this.enemyUnitCount] = this.cellGrid[nextX][nextY];
                    this.cellList[this.enemyUnitCount].x = nextX;
                    this.cellList[this.enemyUnitCount].y = nextY;
                    (cell = this.cellList[this.enemyUnitCount]).dir = 0;
                    cell.axis = 0;
                    cell.corner = 0;
                    if(this.cellList[this.enemyUnitCount].x < this.cellList[this.enemyUnitCount - 1].x) {
                        this.cellList[this.enemyUnitCount].dir = 3;
                        this.cellList[this.enemyUnitCount].axis = 2;
                        // The cursor's own entry has no predecessor, so it copies the first step's
                        // dir and axis. When the axis changes between entries, the previous entry
                        // gets a corner code from 1 to 4 chosen by its dir and the new one. For
                        // example, dir 0 followed by a step to smaller x gives corner 3.
                        if(this.enemyUnitCount - 1 == 0) {
                            this.cellList[this.enemyUnitCount - 1].dir = 3;
                            this.cellList[this.enemyUnitCount - 1].axis = 2;
                        } else if(this.cellList[this.enemyUnitCount].axis != this.cellList[this.enemyUnitCount - 1].axis) {
                            if(this.cellList[this.enemyUnitCount - 1].dir == 0) {
                                this.cellList[this.enemyUnitCount - 1].corner = 3;
                            }

                            if(this.cellList[this.enemyUnitCount - 1].dir == 1) {
                                this.cellList[this.enemyUnitCount - 1].corner = 4;
                            }
                        }
                    } else if(this.cellList[this.enemyUnitCount].x > this.cellList[this.enemyUnitCount - 1].x) {
                        this.cellList[this.enemyUnitCount].dir = 2;
                        this.cellList[this.enemyUnitCount].axis = 2;
                        if(this.enemyUnitCount - 1 == 0) {
                            this.cellList[this.enemyUnitCount - 1].dir = 2;
                            this.cellList[this.enemyUnitCount - 1].axis = 2;
                        } else if(this.cellList[this.enemyUnitCount].axis != this.cellList[this.enemyUnitCount - 1].axis) {
                            if(this.cellList[this.enemyUnitCount - 1].dir == 0) {
                                this.cellList[this.enemyUnitCount - 1].corner = 1;
                            }

                            if(this.cellList[this.enemyUnitCount - 1].dir == 1) {
                                this.cellList[this.enemyUnitCount - 1].corner = 2;
                            }
                        }
                    } else if(this.cellList[this.enemyUnitCount].x == this.cellList[this.enemyUnitCount - 1].x) {
                        if(this.cellList[this.enemyUnitCount].y < this.cellList[this.enemyUnitCount - 1].y) {
                            this.cellList[this.enemyUnitCount].dir = 1;
                            this.cellList[this.enemyUnitCount].axis = 1;
                            if(this.enemyUnitCount - 1 == 0) {
                                this.cellList[this.enemyUnitCount - 1].dir = 1;
                                this.cellList[this.enemyUnitCount - 1].axis = 1;
                            } else if(this.cellList[this.enemyUnitCount].axis != this.cellList[this.enemyUnitCount - 1].axis) {
                                if(this.cellList[this.enemyUnitCount - 1].dir == 2) {
                                    this.cellList[this.enemyUnitCount - 1].corner = 3;
                                }

                                if(this.cellList[this.enemyUnitCount - 1].dir == 3) {
                                    this.cellList[this.enemyUnitCount - 1].corner = 1;
                                }
                            }
                        } else if(this.cellList[this.enemyUnitCount].y > this.cellList[this.enemyUnitCount - 1].y) {
                            this.cellList[this.enemyUnitCount].dir = 0;
                            this.cellList[this.enemyUnitCount].axis = 1;
                            if(this.enemyUnitCount - 1 == 0) {
                                this.cellList[this.enemyUnitCount - 1].dir = 0;
                                this.cellList[this.enemyUnitCount - 1].axis = 1;
                            } else if(this.cellList[this.enemyUnitCount].axis != this.cellList[this.enemyUnitCount - 1].axis) {
                                if(this.cellList[this.enemyUnitCount - 1].dir == 2) {
                                    this.cellList[this.enemyUnitCount - 1].corner = 4;
                                }

                                if(this.cellList[this.enemyUnitCount - 1].dir == 3) {
                                    this.cellList[this.enemyUnitCount - 1].corner = 2;
                                }
                            }
                        }
                    }

                    ++this.enemyUnitCount;
                    curX = nextX;
                    curY = nextY;
                }
            }

            // After a move is confirmed, the view is recentred on the origin cell and the state
            // waits until frameCounter reaches 3. It starts stepping only if the path has more
            // than one cell; if the cursor was on the origin, it builds targets and goes straight
            // to phase 25.
            if(this.busy2 == 2) {
                this.resetView(this.cellRow[0].x, this.cellRow[0].y);
                this.repaint();
                if(frameCounter == 3) {
                    if(this.enemyUnitCount > 1) {
                        this.busy2 = 3;
                        this.battleOver = true;
                        inputLocked = true;
                        // The last path entry is the origin, so index enemyUnitCount - 2 is the
                        // first waypoint after it. The timer then counts down toward index 0, the
                        // cursor's cell. For a 4-cell path it starts at 2.
                        this.battleTimer = this.enemyUnitCount - 2;
                    } else {
                        this.buildTargets();
                        setPhase(25);
                        this.battleOver = false;
                        inputLocked = false;
                        this.clearSearch(true);
                    }
                }
            }

            if(this.battleOver) {
                int posX = this.cursor.offsetX;
                int posY = this.cursor.offsetY;
                // The walk ends when the cursor's top-left pixel equals cellList[0]'s cell times
                // tileSize. Only a real walk (busy2 3) goes on to targets and phase 25.
                if(posX == this.cellList[0].x * tileSize && posY == this.cellList[0].y * tileSize) {
                    if(this.busy2 == 3) {
                        this.buildTargets();
                        setPhase(25);
                    }

                    this.battleOver = false;
                    inputLocked = false;
                    this.clearSearch(true);
                } else {
                    // Compares the cursor with the current waypoint along one axis while the other
                    // axis already matches. It calls drawSpriteClipped with the matching direction
                    // code, puts the active unit at the cursor plus half a tile (the cell centre),
                    // and sets the facing animation. Exact arrival moves on to the next waypoint.
                    if(posX > this.cellList[this.battleTimer].x * tileSize && posY == this.cellList[this.battleTimer].y * tileSize) {
                        this.drawSpriteClipped(2, gridSize, gridSize);
                        units[GameConfig.id].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.id].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.id].setAnim(Unit.STATE_LEFT);
                    } else if(posX < this.cellList[this.battleTimer].x * tileSize && posY == this.cellList[this.battleTimer].y * tileSize) {
                        this.drawSpriteClipped(3, gridSize, gridSize);
                        units[GameConfig.id].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.id].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.id].setAnim(Unit.STATE_DIE);
                    } else if(posX == this.cellList[this.battleTimer].x * tileSize && posY == this.cellList[this.battleTimer].y * tileSize) {
                        --this.battleTimer;
                    }

                    // The vertical checks run after the horizontal ones in the same frame. Once
                    // the x check has moved battleTimer on, they already compare against the next
                    // waypoint.
                    if(posY < this.cellList[this.battleTimer].y * tileSize && posX == this.cellList[this.battleTimer].x * tileSize) {
                        this.drawSpriteClipped(1, gridSize, gridSize);
                        units[GameConfig.id].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.id].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.id].setAnim(Unit.STATE_DOWN);
                    } else if(posY > this.cellList[this.battleTimer].y * tileSize && posX == this.cellList[this.battleTimer].x * tileSize) {
                        this.drawSpriteClipped(0, gridSize, gridSize);
                        units[GameConfig.id].offsetX = this.cursor.offsetX + tileSize / 2;
                        units[GameConfig.id].offsetY = this.cursor.offsetY + tileSize / 2;
                        units[GameConfig.id].setAnim(Unit.STATE_UP);
                    } else if(posY == this.cellList[this.battleTimer].y * tileSize && posX == this.cellList[this.battleTimer].x * tileSize) {
                        --this.battleTimer;
                    }
                }
            }

            // 处理角色移动
            if(upHeld && this.blinkA > 1) {
                // Direction keys are ignored in states 4 and above, except 10. The early return
                // also skips the action and back handling for that frame.
                if(this.busy2 >= 4 && this.busy2 != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 0);
                if(this.canMoveTo(this.cursor)) {
                    // Key repeat: a move happens only once blinkA is above 1. While blinkB is
                    // under 5, each move resets blinkA to 0, forcing a delay; from 5 upward the
                    // reset is skipped.
                    if (this.blinkB < 5) {
                        this.blinkA = 0;
                    }
                    this.drawLayer(0);
                }
            } else if(downHeld && this.blinkA > 1) {
                if(this.busy2 >= 4 && this.busy2 != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 1);
                if(this.canMoveTo(this.cursor)) {
                    this.drawLayer(1);
                    if (this.blinkB < 5) {
                        this.blinkA = 0;
                    }
                }
            } else if(leftHeld && this.blinkA > 1) {
                if(this.busy2 >= 4 && this.busy2 != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 2);
                if(this.canMoveTo(this.cursor)) {
                    if (this.blinkB < 5) {
                        this.blinkA = 0;
                    }
                    this.drawLayer(2);
                }
            } else if(rightHeld && this.blinkA > 1) {
                if(this.busy2 >= 4 && this.busy2 != 10) {
                    return;
                }
                this.cursor.setFaceDir((byte) 3);
                if(this.canMoveTo(this.cursor)) {
                    if (this.blinkB < 5) {
                        this.blinkA = 0;
                    }
                    this.drawLayer(3);
                }
            } else if(actionA && !GameConfig.paused) {
                this.clearKeyStates();
                cellX = this.cursor.offsetX / tileSize;
                cellY = this.cursor.offsetY / tileSize;
                // In view-only mode, the action key closes the shown range.
                if(this.busy2 == 10) {
                    this.busy2 = 0;
                    this.clearSearch(true);
                } else {
                    // Confirms the move only if the cursor is on a reachable cell and blocked is
                    // clear. frameCounter restarts so the busy2 2 wait counts from zero.
                    if(this.busy2 == 1 && this.cellGrid[cellX][cellY].reachable && !this.blocked) {
                        this.busy2 = 2;
                        frameCounter = 0;
                    }

                    // Selecting needs isLocked and a living unit at GameConfig.id. Otherwise it
                    // goes to phase 16.
                    if(this.busy2 == 0 ) {
                        if(this.isLocked) {
                            if(!units[GameConfig.id].dead) {
                                if(units[GameConfig.id].type < actionThreshold) {
                                    units[GameConfig.id].setAnim(Unit.STATE_DOWN);
                                    this.pathStartX = cellX;
                                    this.pathStartY = cellY;
                                    // A search runs only when the selected cell is passable.
                                    // cellList and cellPool are sized from the counters the search
                                    // leaves behind, because clearSearch nulled them. openCount is
                                    // the last frontier index used, not a count.
                                    if(this.collisionMap[cellX][cellY] < 0) {
                                        this.expandFrontier(5, true);
                                        this.cellList = null;
                                        this.cellList = new Cell[this.openCount];
                                        this.cellPool = null;
                                        this.cellPool = new Cell[this.livesLost];
                                        this.busy2 = 1;
                                    }
                                } else if(this.collisionMap[cellX][cellY] < 0) {
                                    this.expandFrontier(5, true);
                                    this.cellList = null;
                                    this.cellList = new Cell[this.openCount];
                                    this.cellPool = null;
                                    this.cellPool = new Cell[this.livesLost];
                                    this.busy2 = 10;
                                }
                            } else {
                                setPhase(16);
                            }
                        } else {
                            setPhase(16);
                        }
                    }
                }
            }  else if(backHeld) {
                this.clearKeyStates();
                // The back key leaves view-only mode. It then returns unless a range was being
                // shown, because only state 1 has a start position to restore.
                if(this.busy2 == 10) {
                    this.busy2 = 0;
                    this.clearSearch(true);
                }

                if(this.busy2 != 1) {
                    return;
                }

                // Cancelling a chosen move clears the search, recentres the view on the cell where
                // selection began, and resets the unit's animation.
                this.busy2 = 0;
                this.clearSearch(true);
                this.resetView(this.pathStartX, this.pathStartY);
                units[GameConfig.id].setAnim(0);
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
    private void addItem(int type) {
        // Appends at itemCount with no bounds check. More additions than buttonList.length would
        // throw ArrayIndexOutOfBoundsException.
        MenuItem item = new MenuItem(type);
        this.buttonList[this.itemCount++] = item;
    }

    /**
     * 清空菜单按钮列表，并按指定类型重新添加按钮
     * @param menuType 菜单类型
     */
    private void buildMenu(int menuType) {
        // Nulls every slot, so stale items from a longer earlier menu never linger. Any menuType
        // other than 0 or 1 leaves the list empty.
        for(int i = 0; i < this.buttonList.length; ++i) {
            this.buttonList[i] = null;
        }

        this.itemCount = 0;
        if(menuType == 0) {
            this.addItem(3);
            this.addItem(5);
        }

        if(menuType == 1) {
            this.addItem(0);
            this.addItem(3);
            this.addItem(5);
        }

    }

    /**
     * 清除寻路算法的搜索数据
     * 重置单元格列表和相关计数器
     * @param clearAll true重置cellGrid和cellRow，false重置cellBuffer和cellColumn
     */
    private void clearSearch(boolean clearAll) {
        // Also drops both path arrays, so anything reading cellList or cellPool afterwards needs
        // them reallocated, as update does after expandFrontier.
        this.enemyUnitCount = 0;
        this.moveCount = 0;
        this.cellList = null;
        this.cellPool = null;
        int col;
        int row;
        // true resets the grid, cellRow and openCount used by the move search; false resets the
        // parallel buffer, cellColumn and livesLost. Every Cell in the chosen grid and row must be
        // non-null.
        if(clearAll) {
            for(col = 0; col < this.mapColumns; ++col) {
                for(row = 0; row < this.mapHeight; ++row) {
                    this.cellGrid[col][row].reset();
                }
            }

            for(col = 0; col < this.cellRow.length; ++col) {
                this.cellRow[col].reset();
            }

            this.openCount = 0;
        } else {
            for(col = 0; col < this.mapColumns; ++col) {
                for(row = 0; row < this.mapHeight; ++row) {
                    this.cellBuffer[col][row].reset();
                }
            }

            for(col = 0; col < this.cellColumn.length; ++col) {
                this.cellColumn[col].reset();
            }

            this.livesLost = 0;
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
        // in the two local arrays, at the same index as its cellRow slot.
        int startX = this.cursor.offsetX / tileSize;
        int startY = this.cursor.offsetY / tileSize;
        int[] 存储区域列 = new int[this.mapColumns * this.mapHeight];
        int[] 存储区域行 = new int[this.mapColumns * this.mapHeight];

        int i;
        for(i = 0; i < 存储区域列.length; ++i) {
            存储区域列[i] = 0;
        }

        for(i = 0; i < 存储区域行.length; ++i) {
            存储区域行[i] = 0;
        }

        // Both searches are cleared, so openCount and livesLost start at 0 and the origin takes
        // slot 0.
        this.clearSearch(true);
        this.clearSearch(false);
        存储区域列[this.openCount] = startX;
        存储区域行[this.openCount] = startY;
        int originX = startX;
        int originY = startY;
        // A blocked start cell (collisionMap not negative) leaves everything cleared and the range
        // empty.
        if(this.collisionMap[originX][originY] < 0) {
            // The origin gets 5 steps and each move costs elapsedSeconds, which is 1. Cells at
            // distance 1 to 5 get 4 down to 0 and are reachable; distance 6 gets -1 and is listed
            // but left unreachable.
            this.cellGrid[originX][originY].steps = 5;
            this.cellGrid[originX][originY].reachable = true;
            this.cellRow[this.openCount].reachable = this.cellGrid[originX][originY].reachable;
            this.cellRow[this.openCount].x = originX;
            this.cellRow[this.openCount].y = originY;
            this.elapsedSeconds = 1;

            // Breadth-first scan: entries are appended at ++openCount and read in index order.
            // Only reachable entries with steps above 0 expand, so 0-step cells mark the range's
            // edge.
            for(int index = 0; index < this.cellRow.length; ++index) {
                if(this.cellRow[index].reachable && this.cellGrid[存储区域列[index]][存储区域行[index]].steps > 0) {
                    int fromX = 存储区域列[index];
                    int fromY = 存储区域行[index];

                    for(int dir = 0; dir < 4; ++dir) {
                        boolean occupied = false;

                        // A neighbour is blocked by any active unit of the opposite type band
                        // whose centre pixel, cell times tileSize plus half a tile, lies on it.
                        // Units of the same band never block.
                        for(int u = 0; u < this.unitCount; ++u) {
                            if(units[u].active) {
                                //是我方
                                if(units[GameConfig.id].type < actionThreshold) {
                                    if(u != GameConfig.id && units[u].type >= actionThreshold && units[u].offsetX == (fromX + dirDx[dir]) * tileSize + tileSize / 2 && units[u].offsetY == (fromY + dirDy[dir]) * tileSize + tileSize / 2) {
                                        occupied = true;
                                    }
                                    //是敌方
                                } else {
                                    if(u != GameConfig.id && units[u].type < actionThreshold && units[u].offsetX == (fromX + dirDx[dir]) * tileSize + tileSize / 2 && units[u].offsetY == (fromY + dirDy[dir]) * tileSize + tileSize / 2) {
                                        occupied = true;
                                    }
                                }
                            }
                        }
                        // 目标格未被对方单位占用、在地图范围内、可通行且尚未到达
                        if(!occupied && fromX + dirDx[dir] < this.mapColumns && fromX + dirDx[dir] >= 0 && fromX + dirDx[dir] < this.mapColumns && fromX + dirDx[dir] >= 0 && fromY + dirDy[dir] < this.mapHeight && fromY + dirDy[dir] >= 0 && this.collisionMap[fromX + dirDx[dir]][fromY + dirDy[dir]] < 0 && !this.cellGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].reachable) {
                            ++this.openCount;
                            存储区域列[this.openCount] = fromX + dirDx[dir];
                            存储区域行[this.openCount] = fromY + dirDy[dir];
                            this.cellGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].steps = this.cellGrid[fromX][fromY].steps - this.elapsedSeconds;
                            if(this.cellGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].steps >= 0) {
                                this.cellGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].reachable = true;
                            }

                            // The slot is replaced by the grid cell itself, so later reads of
                            // cellRow see that cell's reachable flag and steps. cellRow[0] stays
                            // the separate origin object that path tracing aims for.
                            if(!this.cellRow[this.openCount].reachable || this.cellGrid[fromX + dirDx[dir]][fromY + dirDy[dir]].steps < this.cellRow[this.openCount].steps) {
                                this.cellRow[this.openCount] = this.cellGrid[fromX + dirDx[dir]][fromY + dirDy[dir]];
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
        this.animStage = 0;
        frameCounter = 0;
        this.hitCount = 0;
        this.missCount = 0;
        this.bestDistance = 0;
    }
}
