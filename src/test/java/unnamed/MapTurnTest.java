package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's first turn on the map: the cursor, the unit panel, a unit's move range, path and
 * walk, the action menu with its status page, waiting and attacking, and the in-game menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTurnTest {

	static int commandState() {
		return Host.<Integer>get("commandState");
	}

	static Cell cell(int x, int y) {
		return Host.<Cell[][]>get("moveGrid")[x][y];
	}

	static boolean cursorAt(int x, int y) {
		Unit cursor = Host.get("cursor");
		return cursor.offsetX == x * 24 && cursor.offsetY == y * 24;
	}

	/**
	 * Walks the cursor to a tile with keys 4, 6, 2 and 8, columns first, holding each key until the
	 * cursor moves; a repeat that overshoots is walked back.
	 */
	static void moveTo(int x, int y) {
		Unit cursor = Host.get("cursor");
		for (int i = 0; i < 40 && !cursorAt(x, y); i++) {
			int ox = cursor.offsetX;
			int oy = cursor.offsetY;
			int key = ox < x * 24 ? 54 : ox > x * 24 ? 52 : oy < y * 24 ? 56 : 50;
			Host.press(key);
			Host.waitFor(() -> cursor.offsetX != ox || cursor.offsetY != oy, 2000);
			Host.release(key);
		}
		assertTrue(cursorAt(x, y));
	}

	/** Stands a unit on the centre of a tile. */
	static void place(int slot, int x, int y) {
		Host.unit(slot).offsetX = x * 24 + 12;
		Host.unit(slot).offsetY = y * 24 + 12;
	}

	/** Pixels of the screen painted now, within the rectangle, that pass the test. */
	static int pixels(int x0, int y0, int x1, int y1, IntPredicate test) {
		int[] rgb = Host.frame();
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += test.test(rgb[y * 240 + x] & 0xFFFFFF) ? 1 : 0;
			}
		}
		return n;
	}

	static int reachable() {
		int n = 0;
		for (Cell[] column : Host.<Cell[][]>get("moveGrid")) {
			for (Cell c : column) {
				n += c.reachable ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * The previewed path from the cursor back to the unit, x,y:dir:corner per entry, read just
	 * after a frame, since every frame rebuilds it.
	 */
	static String path() {
		Host.frames(1);
		StringBuilder s = new StringBuilder();
		for (Cell c : Host.<Cell[]>get("movePath")) {
			if (c != null) {
				s.append(c.x).append(',').append(c.y).append(':').append(c.dir).append(':').append(c.corner).append(' ');
			}
		}
		return s.toString().trim();
	}

	@Test
	public void a_cursorMovesATileAtATimeScrollsAndKeyZeroVisitsTheHeroes() {
		Host.toPlayerTurn();
		assertTrue(cursorAt(14, 2));
		int cameraX = Host.get("cameraX");
		// Past the middle of the screen the map scrolls under the cursor.
		moveTo(15, 2);
		assertEquals(cameraX - 24, (int) Host.<Integer>get("cameraX"));
		moveTo(14, 2);
		// Held, the key repeats a tile at a time, and the view follows down the map.
		Host.press(-2);
		Host.frames(12);
		Host.release(-2);
		Unit cursor = Host.get("cursor");
		assertEquals(0, cursor.offsetY % 24);
		assertTrue(cursor.offsetY / 24 >= 2 + 6);
		assertTrue(Host.<Integer>get("cameraY") < 0);
		// Key 0 jumps to each hero in turn and wraps.
		Host.tap(48);
		assertTrue(cursorAt(14, 2));
		Host.tap(48);
		assertTrue(cursorAt(16, 2));
		Host.tap(48);
		assertTrue(cursorAt(14, 2));
	}

	@Test
	public void b_theUnitUnderTheCursorGetsItsPanel() {
		assertTrue(Host.<Boolean>get("unitSelected"));
		assertEquals(0, GameConfig.selectedUnit);
		// Below the hero, at (5, 95): name and life written dark on its white panel.
		assertTrue(pixels(7, 97, 147, 141, c -> c == 0xFFFFFF) > 1000);
		assertTrue(pixels(7, 97, 147, 141, c -> c < 0x404040) > 20);
	}

	@Test
	public void c_fiveOnAFoeShowsItsRangeOnlyAndFiveOrBackClosesIt() {
		moveTo(16, 10);
		Host.tap(53);
		assertEquals(10, commandState());
		assertEquals(6, GameConfig.selectedUnit);
		assertTrue(cell(16, 5).reachable);
		Host.tap(53);
		assertEquals(0, commandState());
		assertFalse(cell(16, 5).reachable);
		Host.tap(53);
		assertEquals(10, commandState());
		Host.tap(-7);
		assertEquals(0, commandState());
		assertEquals(0, reachable());
	}

	@Test
	public void d_fiveOnNothingOpensTheInGameMenu() {
		moveTo(16, 9);
		Host.tap(53);
		assertEquals(16, Host.menu());
		// Up from the first row wraps to the last, down wraps back.
		Host.tap(-1);
		assertEquals(4, (int) Host.<Integer>get("menuLabelIndex"));
		Host.tap(-2);
		assertEquals(0, (int) Host.<Integer>get("menuLabelIndex"));
		// Row 0: the objectives, which key 0 leaves for the map.
		Host.tap(-6);
		assertEquals(28, Host.menu());
		Host.tap(48);
		assertEquals(11, Host.menu());
		// Fire on the map opens the menu too. Row 1: fire flips the sound, back returns.
		Host.tap(-6);
		assertEquals(16, Host.menu());
		Host.tap(-2);
		Host.tap(-6);
		assertEquals(29, Host.menu());
		Host.tap(-6);
		assertTrue(Host.<Boolean>get("soundOn"));
		Host.tap(-6);
		assertFalse(Host.<Boolean>get("soundOn"));
		Host.tap(-7);
		assertEquals(16, Host.menu());
		// Row 2: the help rows of the main menu's help screen.
		Host.tap(-2);
		Host.tap(-6);
		assertEquals(30, Host.menu());
		assertSame(GameStrings.helpText, Host.get("helpLines"));
		Host.tap(-7);
		assertEquals(16, Host.menu());
		// Row 3: the quit page, which back cancels; back then closes the menu.
		Host.tap(-2);
		Host.tap(-6);
		assertEquals(1, (int) Host.<Integer>get("subMenuState"));
		Host.tap(-7);
		assertEquals(0, (int) Host.<Integer>get("subMenuState"));
		assertEquals(16, Host.menu());
		Host.tap(-7);
		assertEquals(11, Host.menu());
	}

	@Test
	public void e_fiveOnAHeroShowsFiveStepsCutByTheMapEdgeAndBackCancels() {
		for (int i = 0; i < 2 && !cursorAt(14, 2); i++) {
			Host.tap(48);
		}
		assertTrue(cursorAt(14, 2));
		Host.tap(53);
		assertEquals(1, commandState());
		// A diamond of 61 tiles, less the 9 above row 0; the other hero (16, 2) is in it.
		assertEquals(52, reachable());
		assertTrue(cell(16, 2).reachable);
		assertEquals(0, cell(14, 7).steps);
		assertTrue(cell(14, 7).reachable);
		assertFalse(cell(14, 8).reachable);
		moveTo(14, 3);
		Host.tap(-7);
		assertEquals(0, commandState());
		assertEquals(0, reachable());
		assertTrue(cursorAt(14, 2));
		// In a dead end five tiles long the path from its far end holds all six tiles, and back
		// still cancels.
		int[][] map = Host.get("collisionMap");
		int[][] corridor = new int[map.length][map[0].length];
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[x].length; y++) {
				corridor[x][y] = x == 14 && y >= 2 && y <= 7 ? -1 : 0;
			}
		}
		Host.set("collisionMap", corridor);
		Host.tap(53);
		moveTo(14, 7);
		assertEquals("14,7:1:0 14,6:1:0 14,5:1:0 14,4:1:0 14,3:1:0 14,2:1:0", path());
		Host.tap(-7);
		assertEquals(0, commandState());
		Host.set("collisionMap", map);
	}

	@Test
	public void f_thePathFollowsTheCursorAndFiveOnAFreeTileWalksThere() {
		Host.tap(53);
		assertEquals(1, commandState());
		// The other hero's tile is in range but taken.
		moveTo(16, 2);
		Host.tap(53);
		assertEquals(1, commandState());
		moveTo(13, 0);
		// Left, then up: the corner turns from the right side to the top.
		assertEquals("13,0:0:0 13,1:0:0 13,2:0:1 14,2:2:0", path());
		moveTo(13, 4);
		// Left, then down: right side to bottom.
		assertEquals("13,4:1:0 13,3:1:0 13,2:1:2 14,2:2:0", path());
		moveTo(15, 4);
		// Right, then down: left side to bottom.
		assertEquals("15,4:1:0 15,3:1:0 15,2:1:4 14,2:3:0", path());
		Host.press(53);
		assertTrue(Host.waitFor(() -> commandState() == 2, 2000));
		Host.release(53);
		assertTrue(Host.waitFor(() -> commandState() == 3, 2000));
		assertTrue(Host.waitFor(() -> Host.menu() == 25, 5000));
		assertEquals(15 * 24 + 12, Host.unit(0).offsetX);
		assertEquals(4 * 24 + 12, Host.unit(0).offsetY);
	}

	@Test
	public void g_theActionMenuShowsStatusReturnsToTheStartAndWaits() {
		// No foe in the ring: status and wait only.
		assertFalse(Host.<Boolean>get("hasTarget"));
		assertEquals(2, (int) Host.<Integer>get("buttonCount"));
		assertEquals(0, (int) Host.<Integer>get("buttonCursor"));
		Host.tap(-1);
		assertEquals(1, (int) Host.<Integer>get("buttonCursor"));
		Host.tap(-2);
		assertEquals(0, (int) Host.<Integer>get("buttonCursor"));
		// Status: the whole page, down to the name written in yellow right of the portrait.
		Host.tap(-6);
		assertEquals(26, Host.menu());
		assertTrue(pixels(140, 65, 240, 130, c -> c == 0xFFFF00) > 20);
		Host.tap(-7);
		assertEquals(25, Host.menu());
		// Back puts the hero on its start tile with its range shown again.
		Host.tap(-7);
		assertEquals(11, Host.menu());
		assertEquals(1, commandState());
		assertEquals(14 * 24 + 12, Host.unit(0).offsetX);
		assertEquals(2 * 24 + 12, Host.unit(0).offsetY);
		assertTrue(cursorAt(15, 4));
		Host.tap(53);
		assertTrue(Host.waitFor(() -> Host.menu() == 25, 5000));
		Host.tap(-2);
		Host.tap(-6);
		assertEquals(11, Host.menu());
		assertEquals(0, commandState());
		assertTrue(Host.unit(0).acted);
		// A hero that has acted opens the in-game menu instead.
		Host.tap(53);
		assertEquals(16, Host.menu());
		Host.tap(-7);
		assertEquals(11, Host.menu());
	}

	@Test
	public void h_theSpearmanAttacksOnlyFoesInItsRing() {
		// Its ring is more than one and at most two tiles: two below and the diagonal are in it,
		// the tile beside it and a knight's move away are not.
		place(3, 16, 4);
		place(4, 17, 3);
		place(5, 17, 2);
		place(6, 18, 3);
		// Key 0: the one hero left to act.
		Host.tap(48);
		assertTrue(cursorAt(16, 2));
		Host.tap(53);
		assertEquals(1, GameConfig.selectedUnit);
		// Foes block their tiles, so (18, 2) is four steps round them; the waiting hero does not.
		assertFalse(cell(17, 2).reachable);
		assertEquals(1, cell(18, 2).steps);
		assertTrue(cell(15, 4).reachable);
		Host.tap(53);
		assertTrue(Host.waitFor(() -> Host.menu() == 25, 5000));
		assertTrue(Host.<Boolean>get("hasTarget"));
		assertEquals(3, (int) Host.<Integer>get("buttonCount"));
		assertEquals(2, (int) Host.<Integer>get("targetCount"));
		Host.tap(-1);
		assertEquals(2, (int) Host.<Integer>get("buttonCursor"));
		Host.tap(-2);
		assertEquals(0, (int) Host.<Integer>get("buttonCursor"));
		Host.tap(-6);
		assertEquals(5, commandState());
		assertEquals(3, GameConfig.targetUnit);
		// The two stat panels below, written in white.
		assertTrue(pixels(0, 180, 240, 300, c -> c == 0xFFFFFF) > 100);
		Host.tap(-4);
		assertEquals(4, GameConfig.targetUnit);
		Host.tap(-4);
		assertEquals(3, GameConfig.targetUnit);
		Host.tap(-3);
		assertEquals(4, GameConfig.targetUnit);
		Host.tap(-1);
		assertEquals(3, GameConfig.targetUnit);
		Host.tap(-7);
		assertEquals(4, commandState());
		Host.tap(-6);
		Host.tap(-2);
		Host.tap(-6);
		assertTrue(Host.waitFor(() -> Host.mode() != 8, 2000));
		assertTrue(Host.mode() == 10 || Host.mode() == 11);
		assertEquals(1, GameConfig.selectedUnit);
		assertEquals(4, GameConfig.targetUnit);
		assertTrue(GameConfig.playerAttacks);
		assertEquals(2, GameConfig.characterId);
		assertEquals(10, GameConfig.foeType);
	}
}
