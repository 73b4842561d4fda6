/*
 * Runs a tile-based tactical screen on a 240x320 display. Each input tick, refreshUnitState
 * rebuilds the tile list of live units whose type is below actionThreshold, updates the active
 * units and notes which unit sits under the cursor; then handleInput acts on the phase held in
 * busy2. Phase 4 shows an action menu and phase 5 cycles through the targets that buildTargets
 * gathered into pathX, pathY and pathSteps. Confirming a target hands the pair to GameConfig and
 * switches mode. Key flags are static and shared, and each handled press is consumed through
 * clearKeyStates.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

public final class GameCanvas extends encode implements Runnable {

	private int viewWidth  = 128;
	private int viewHeight = 128;

	private String[] dialogText = null;

	private int[] columnXs;
	private int[] hitOrder;
	private int actionCount;
	public boolean soundOn;
	private int frameCount;

	public static Font	font;

	private static int currentMenu = -1;
	public static int frameCounter = 0;
	public static boolean fireHeld = false;
	public static boolean backHeld = false;

	private static boolean actionA = false;
	private static boolean upHeld = false;
	private static boolean downHeld = false;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;
	
	private int unitCount;
	private Unit cursor;
	private Unit[] units;
	private MenuItem[] buttonList;
	private int activeUnitIndex;
	private int targetIndex;
	private int[] animFrames;
	private int bannerOffset;
	/**
	 * Pixel offsets are divided by this to get tile indices, and unit centres sit at tile*24+12,
	 * so tile 2 has its centre at pixel 60.
	 */
	static int tileSize = 24;
	private Image[] attackSelImages;
	private Image[] letterFrames;
	private int itemCount;
	private String[][] dialogTable;
	private int messageIndex;
	private int gemCount;
	private int bannerType;
	private boolean isInventoryOpen;
	private boolean isLocked;
	private boolean blocked;
	private int pathStartX;  //luu toa x khi nhân unit r di chuyển 
	private int pathStartY;  //luu toa y khi nhân unit r di chuyển 
	private int failCount;
	private int bonusPoints;
	/**
	 * Types below this value are collected by refreshUnitState; types at or above it are the
	 * candidates that buildTargets accepts as targets.
	 */
	private static int actionThreshold = 10;
	private boolean hasTarget;
	
	/**
	 * These three are parallel arrays filled by buildTargets: the target's pixel x and y and its
	 * index in units. lastScore counts the filled entries and targetIndex selects one.
	 */
	private int[] pathX;
	private int[] pathY;
	private int[] pathSteps;
	private int highScore;
	private int lastScore;
	private int busy2;
	private int openCount;
	private Cell[] cellList;
	private int animCounter;
	private int actionTimer;
	private int[] blockedCols;
	private int[] blockedRows;
	
	private int cameraX;
	private int cameraY;
	
	
	/**
	 * Anchor 17 is HCENTER|TOP, so x=120 centres each string on the 240-pixel width.
	 */
	private void drawSoundToggle(Graphics graphics) {
		graphics.setColor(0x00);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.drawString("THIẾT TRÍ ", 120, 0, 17);
		if (soundOn) {
			graphics.drawString("ÂM THANH MỞ", 120, 149, 17);
		} else {
			graphics.drawString("ÂM THANH TẮT ", 120, 149, 17);
		}
	}

	private void drawMessageScroll(Graphics graphics) {
		graphics.setColor(0x00);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 30, 240, 260);
		graphics.setColor(0xffffff);
		for (int idx = 0; idx < dialogTable[messageIndex].length; idx++) {
			graphics.drawString(dialogTable[messageIndex][idx], 120, 320 + idx * 22 - gemCount, 17);
		}
		Painter.paint(graphics);
		graphics.setColor(0xff0000);
		// The value flips every 10 frames, so the skip hint is shown for 10 frames and then hidden
		// for 10.
		int blinkVal = (frameCounter / 10) % 2;
		if (blinkVal == 0) {
			graphics.drawString("PHÍM 0 NHẢY QUÁ ", 120, 294, 17);
		}
	}

	private void drawVisibleUnits(Graphics graphics) {
		int visibleCount = 0;
		int[] indices = new int[unitCount];
		int[] ys = new int[unitCount];
		for (int k = 0; k < ys.length; k++) {
			Unit unit = units[k];
			GameCanvas canvas = this;
			// The camera is a negative offset, so the screen covers -cameraX to -cameraX+240. The
			// box is widened by 10 px on each side and allows 60 px past the bottom edge so that
			// tall sprites are not culled early.
			boolean visible = (unit.offsetX + unit.hitWidth / 2 + 10 > -canvas.cameraX
					&& unit.offsetY + unit.hitHeight / 2 > -canvas.cameraY
					&& unit.offsetX - unit.hitWidth / 2 - 10 < -canvas.cameraX + 240
					&& unit.offsetY - unit.hitHeight / 2 < -canvas.cameraY + 320 + 60);
			if (visible != false) {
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
				if ((units[indices[k]] != null) && units[indices[k]].active == true) {
					units[indices[k]].draw(graphics, cameraX, cameraY + 7);
				}
		}
	}

	private void refreshUnitState() {
		GameCanvas canvas = this;
		// Both arrays are cleared and then refilled from index 0. They must hold at least as many
		// entries as there are qualifying units, or the fill below overflows.
		for (int idx = 0; idx < canvas.blockedCols.length; idx++) {
			canvas.blockedCols[idx] = 0;
		}
		for (int idx = 0; idx < canvas.blockedRows.length; idx++) {
			canvas.blockedRows[idx] = 0;
		}
		canvas.animCounter = 0;
		// When this loop ends, animCounter holds the number of collected units.
		for (int idx = 0; idx < canvas.unitCount; idx++) {
			if (canvas.units[idx].active && (canvas.units[idx].type) < actionThreshold
					&& !canvas.units[idx].dead) {
				canvas.blockedCols[canvas.animCounter] = canvas.units[idx].offsetX / tileSize;
				canvas.blockedRows[canvas.animCounter] = canvas.units[idx].offsetY / tileSize;
				canvas.animCounter++;
			}
		}
		// không còn unit nào có type < actionThreshold còn sống trên bàn
		if (canvas.animCounter == 0 && canvas.bannerType < 3) {
			canvas.isInventoryOpen = true;
			canvas.bannerType = 2;
		}
		// These flags are reset on every pass, so they are true only if a match is found this
		// time; activeUnitIndex falls back to 0.
		isLocked = false;
		blocked = false;
		activeUnitIndex = 0;
		// Any inactive unit of type 1 or 2 calls setPhase(31), unless currentMenu is already 31.
		for (int idx = 0; idx < unitCount; idx++) {
			if (units[idx].active == false
					&& (units[idx].type == 1 || units[idx].type == 2)
					&& currentMenu != 31) {
				setPhase(31);
			}
			if (units[idx].active == true) {
				units[idx].update();
				if (units[idx].dead == true) {
					units[idx].setAnim(Unit.SKILL_COUNT);
				}
				if (!GameConfig.selectLocked) {
					// A unit matches when its centre equals the cursor's tile origin plus 12; a
					// cursor at (48,24) matches a unit at (60,36). In phase 0 the match becomes
					// the selected unit, and in phase 1 a different unit under the cursor sets
					// blocked.
					if (busy2 == 0
							&& units[idx].type != 0
							&& ((units[idx].offsetX) == (cursor.offsetX + tileSize / 2)
							&& (units[idx].offsetY) == (cursor.offsetY + tileSize / 2))) {
						activeUnitIndex = idx;
						isLocked = true;
						GameConfig.selectedUnit = idx;
					}
					if (busy2 == 1
							&& (idx != GameConfig.selectedUnit)
							&& units[idx].type != 0
							&& ((units[idx].offsetX) == (cursor.offsetX + tileSize / 2)
							&& (units[idx].offsetY) == (cursor.offsetY + tileSize / 2))) {
						activeUnitIndex = idx;
						blocked = true;
					}
				}
			}
		}
	}

	private void handleInput() {
		// Refreshing first means the selection flags reflect this frame before any key is handled.
		refreshUnitState();
		if (actionA || fireHeld) {
			clearKeyStates();
			// Phase 5 is tested before phase 4 on purpose. Menu action 0 sets busy2 to 5, and with
			// the opposite order the same press would also confirm the first target.
			if (busy2 == 5) {
				GameConfig.targetUnit = pathSteps[targetIndex];
				GameConfig.selectedType = units[GameConfig.selectedUnit].type;
				GameConfig.targetType = units[GameConfig.targetUnit].type;
				checkAttackRange(units[GameConfig.selectedUnit], units[GameConfig.targetUnit]);
				GameConfig.combatConfirmed = true;
				setMode(10);
			}
			if (busy2 == 4) {
				// Action 5 ends the unit's turn: it sets anim 0, sets the dead flag and goes to
				// phase 11. Action 0 starts target selection at the first target, and action 3
				// goes to phase 26.
				if (buttonList[bannerOffset].action == 5) {
					hasTarget = false;
					busy2 = 0;
					clearSearch(true);
					units[GameConfig.selectedUnit].setAnim(0);
					units[GameConfig.selectedUnit].dead = true;
					actionTimer = 0;
					setPhase(11);
				}
				if (buttonList[bannerOffset].action == 0) {
					busy2 = 5;
					targetIndex = 0;
					faceTowardTarget(units[GameConfig.selectedUnit]);
					GameConfig.targetUnit = pathSteps[targetIndex];
				}
				if (buttonList[bannerOffset].action == 3) {
					setPhase(26);
				}
			}
		}
		if (backHeld) {
			clearKeyStates();
			// Back from the menu puts the unit on the centre of its saved start tile, rebuilds the
			// frontier and a cellList of openCount cells, moves the view back to (failCount,
			// bonusPoints) and returns to phase 1.
			if (busy2 == 4) {
				hasTarget = false;
				busy2 = 1;
				units[GameConfig.selectedUnit].setAnim(Unit.STATE_ATTACK);
				units[GameConfig.selectedUnit].setOffset(pathStartX * tileSize + tileSize / 2,
						pathStartY * tileSize + tileSize / 2);
				resetView(pathStartX, pathStartY);
				expandFrontier(5, true);
				cellList = new Cell[openCount];
				resetView(failCount, bonusPoints);
				setPhase(11);
			}
			if (busy2 == 5) {
				// buildTargets sets busy2 back to 4, which reopens the menu.
				buildTargets();
				units[GameConfig.selectedUnit].setAnim(Unit.STATE_ATTACK);
				hasTarget = false;
			}
		}
		// Menu navigation wraps, so pressing up from row 0 lands on row itemCount-1.
		if (busy2 == 4) {
			if (upHeld) {
				clearKeyStates();
				bannerOffset--;
				if (bannerOffset < 0) {
					bannerOffset = (itemCount - 1);
				}
			}
			if (downHeld) {
				clearKeyStates();
				bannerOffset++;
				if (bannerOffset > (itemCount - 1)) {
					bannerOffset = 0;
				}
			}
		}
		// Target choice wraps over the lastScore entries; with 3 targets, pressing left from 0
		// gives 2.
		if (busy2 == 5) {
			faceTowardTarget(units[GameConfig.selectedUnit]);
			if (upHeld || leftHeld) {
				clearKeyStates();
				targetIndex--;
				if (targetIndex < 0) {
					targetIndex = (lastScore - 1);
				}
				GameConfig.targetUnit = pathSteps[targetIndex];
			}
			if (downHeld || rightHeld) {
				clearKeyStates();
				targetIndex++;
				if (targetIndex > (lastScore - 1)) {
					targetIndex = 0;
				}
				GameConfig.targetUnit = pathSteps[targetIndex];
			}
		}
	}

	/**
	 * Runs two passes: the first counts qualifying units to size the arrays, and the second fills
	 * them. Only the second pass requires active, so lastScore can be smaller than the array
	 * length. A unit qualifies when its squared pixel distance is at most (skillLevel*24)^2 and
	 * greater than (skillTier*24)^2; with range 2 and minRange 0, that means within 48 px.
	 * Exceptions are swallowed, and loadLevel then receives 1 if any target was stored, else 0.
	 */
	private void buildTargets() {
		busy2 = 4;
		GameCanvas canvas = this;
		try {
			int range = canvas.units[GameConfig.selectedUnit].skillLevel;
			int minRange = canvas.units[GameConfig.selectedUnit].skillTier;
			for (int m = 0; m < canvas.unitCount; m++) {
				if ((canvas.units[m].type != 0)
						&& (m != GameConfig.selectedUnit)
						&& (canvas.units[m].type >= actionThreshold)
						&& (unitDistanceSq(canvas.units[GameConfig.selectedUnit], canvas.units[m]) <= (range * range) * tileSize * tileSize)
						&& (unitDistanceSq(canvas.units[GameConfig.selectedUnit], canvas.units[m]) > (minRange * minRange) * tileSize * tileSize)) {
					canvas.highScore++;
				}
			}
			canvas.pathX = null;
			canvas.pathY = null;
			canvas.pathSteps = null;
			canvas.pathX = new int[canvas.highScore];
			canvas.pathY = new int[canvas.highScore];
			canvas.pathSteps = new int[canvas.highScore];
			canvas.lastScore = 0;
			for (int m = 0; m < canvas.unitCount; m++) {
				if ((canvas.units[m].active) && (canvas.units[m].type != 0)
						&& (m != GameConfig.selectedUnit)
						&& (canvas.units[m].type >= actionThreshold)
						&& (unitDistanceSq(canvas.units[GameConfig.selectedUnit], canvas.units[m]) <= (range * range) * tileSize * tileSize) && (unitDistanceSq(canvas.units[GameConfig.selectedUnit], canvas.units[m]) > (minRange * minRange) * tileSize * tileSize)) {
					canvas.pathX[canvas.lastScore] = canvas.units[m].offsetX;
					canvas.pathY[canvas.lastScore] = canvas.units[m].offsetY;
					canvas.pathSteps[canvas.lastScore] = m;
					canvas.hasTarget = true;
					canvas.lastScore++;
				}
			}
		} catch (Exception ex) {  /* suppress */ }
		if (hasTarget == false) {
			loadLevel(0);
			return;
		}
		else {
			loadLevel(1);
			return;
		}
	}

	private void drawPhaseOverlay(Graphics g) {
		if (busy2 == 4) {
			// The menu's x position depends on the cursor's posY: 147 when posY is below 120,
			// otherwise 27.
			if (cursor.posY < 120) {
				drawMenu(g, 147, 80);
			} else {
				drawMenu(g, 27, 80);
			}
		}
		if (busy2 == 5) {
			// The marker frame advances every 2 frames through the 7 entries of animFrames and is
			// drawn with its top-left corner 12 px up and left of the target's centre.
			g.drawImage(attackSelImages[animFrames[frameCounter / 2 % 7]], pathX[targetIndex]
					+ cameraX - tileSize / 2, pathY[targetIndex] + cameraY - tileSize / 2, 0);
			// When the target is in the upper half of the screen, the two stat panels go at y=180;
			// otherwise they go at y=20, so they do not cover the target.
			if ((units[GameConfig.targetUnit].offsetY) + cameraY <= 160) {
				drawAttackPanel(g, 0, 180, 120, 120, units[GameConfig.selectedUnit]);
				drawAttackPanel(g, 120, 180, 120, 120, units[pathSteps[targetIndex]]);
				g.drawImage(attackSelImages[3 + frameCounter % 2], 120, 228, 17);
			} else {
				drawAttackPanel(g, 0, 20, 120, 120, units[GameConfig.selectedUnit]);
				drawAttackPanel(g, 120, 20, 120, 120, units[pathSteps[targetIndex]]);
				g.drawImage(attackSelImages[3 + frameCounter % 2], 120, 68, 17);
			}
		}
	}

	private void faceTowardTarget(Unit unit) {
		// A horizontal difference takes precedence over a vertical one; if the positions are
		// equal, the animation is left unchanged.
		if (unit.offsetX < pathX[targetIndex]) {
			unit.setAnim(Unit.STATE_DIE);
			return;
		}
		else if (unit.offsetX > pathX[targetIndex]) {
			unit.setAnim(Unit.STATE_HURT);
			return;
		}
		else if (unit.offsetY < pathY[targetIndex]) {
			unit.setAnim(Unit.STATE_ATTACK);
			return;
		}
		else if (unit.offsetY > pathY[targetIndex]) {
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
		for (int idx = 0; idx < itemCount; idx++) {
			g.drawImage(letterFrames[1], x, 80 + idx * 27, 0);
		}
		g.drawImage(letterFrames[0], x, 80 + bannerOffset * 27, 0);
		for (int idx = 0; idx < itemCount; idx++) {
			g.setColor(-1);
			g.drawString(buttonList[idx].text, x + 33, 80 + idx * 27 + 2, 17);
		}
	}

}
