package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's turn ends, the enemy plays its phase unit by unit, the next round begins, and
 * rounds 4 and 7 play the script's later chapters. Set by code, not by keys: the side of the hero
 * a few enemies aim for (dirIndex, otherwise random) and the round count before rounds 3 and 6.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyPhaseTest {

	/** Each enemy's start tile. */
	static final int[][] START = new int[24][];

	/** Per battle: the attacker, the attacked, the enemy type and whether the attacked strikes back. */
	static final List<int[]> battles = new ArrayList<>();

	static int banner() {
		return Host.<Integer>get("bannerType");
	}

	static int stage() {
		return Host.<Integer>get("turnStage");
	}

	static int acting() {
		return Host.<Integer>get("activeUnit");
	}

	static int[] tile(int i) {
		return new int[] {Host.unit(i).offsetX / 24, Host.unit(i).offsetY / 24};
	}

	static void assertTile(int x, int y, int i) {
		assertEquals(x + "," + y, tile(i)[0] + "," + tile(i)[1]);
	}

	static boolean playersTurn() {
		return Host.mode() == 8 && Host.menu() == 11 && banner() == 1 && !Host.<Boolean>get("bannerPending");
	}

	/**
	 * Plays on until done holds: enemy pins[k] aims for the hero's side pins[k + 1], dialogs page
	 * on fire, and each battle is recorded and ended with a key once its result shows.
	 */
	static boolean play(BooleanSupplier done, int... pins) {
		long end = System.currentTimeMillis() + 90000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (Host.mode() == 11 && Host.menu() == 1 && Host.<Integer>get("animFrame") > 20) {
				battles.add(new int[] {GameConfig.selectedUnit, GameConfig.targetUnit, GameConfig.foeType, Host.<Boolean>get("inRange") ? 1 : 0});
				Host.tap(53);
				Host.waitFor(() -> Host.mode() == 8, 2000);
			} else if (Host.mode() == 8 && Host.menu() == 10) {
				Host.tap(-6);
			} else if (Host.mode() == 8 && stage() == 3) {
				for (int k = 0; k < pins.length; k += 2) {
					if (acting() == pins[k]) {
						Host.set("dirIndex", pins[k + 1]);
					}
				}
			}
			Host.frames(1);
		}
		return true;
	}

	/** Fire opens the in-game menu (on the row it was left at); row 4 ends the player's turn. */
	static void endTurn() {
		Host.tap(-6);
		assertEquals(16, Host.menu());
		while (Host.<Integer>get("menuLabelIndex") != 4) {
			Host.tap(-2);
		}
		Host.tap(-6);
	}

	@Test
	public void a_heroWalksFiveTilesTowardTheEnemiesAndEndsItsAction() {
		Host.toMainMenu();
		Host.tap(-6);
		assertTrue(Host.waitFor(() -> Host.mode() == 8, 10000));
		assertTrue(play(() -> Host.menu() == 28));
		Host.tap(48);
		assertTrue(Host.waitFor(EnemyPhaseTest::playersTurn, 8000));
		for (int i = 3; i < 22; i++) {
			START[i] = tile(i);
		}
		Unit cursor = Host.get("cursor");
		Host.tap(53);
		while (cursor.offsetY / 24 < 7) {
			Host.tap(-2);
		}
		Host.tap(53);
		assertTrue(Host.waitFor(() -> Host.menu() == 25, 5000));
		MenuItem[] items = Host.get("buttonList");
		while (items[Host.<Integer>get("buttonCursor")].index != 5) {
			Host.tap(-2);
		}
		Host.tap(-6);
		assertTile(14, 7, 0);
		assertTrue(Host.unit(0).acted);
	}

	@Test
	public void b_endingTheTurnShowsTheBannersAndHandsTheMapToTheEnemy() {
		endTurn();
		assertTrue(Host.waitFor(() -> Host.menu() == 27 && banner() == 2, 2000));
		assertTrue(Host.waitFor(() -> Host.menu() == 27 && banner() == 3, 5000));
		assertTrue(GameConfig.enemyPhase);
		assertFalse(Host.unit(0).acted);
		assertTrue(Host.waitFor(() -> Host.menu() == 11 && banner() == 4, 5000));
		assertTrue(GameConfig.enemyPhase);
	}

	@Test
	public void c_firstEnemyTracesItsRouteBackToItsOwnTileAndWalksItsReach() {
		assertTrue(Host.waitFor(() -> acting() == 3 && stage() == 4, 10000));
		Cell[] route = Host.get("routePath");
		int count = Host.get("routePathLength");
		int dir = Host.get("dirIndex");
		int x = Host.get("moveGoalX");
		int y = Host.get("moveGoalY");
		int[] dx = {0, -1, 0, 1};
		int[] dy = {-1, 0, 1, 0};
		assertEquals((14 + dx[dir]) + "," + (7 + dy[dir]), route[0].x + "," + route[0].y);
		assertEquals("5,10", route[count - 1].x + "," + route[count - 1].y);
		boolean onRoute = false;
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				assertEquals(1, Math.abs(route[i].x - route[i - 1].x) + Math.abs(route[i].y - route[i - 1].y));
				assertTrue(route[i].steps > route[i - 1].steps);
			}
			onRoute |= route[i].x == x && route[i].y == y;
		}
		assertTrue(onRoute);
		assertEquals(5, Math.abs(x - 5) + Math.abs(y - 10));
		assertTrue(Host.waitFor(() -> acting() != 3, 10000));
		assertTile(x, y, 3);
		assertTrue(Host.unit(3).acted);
	}

	@Test
	public void d_enemiesSkipTakenTilesAndTheOneInReachAttacksTheHero() {
		assertTrue(play(() -> acting() > 6, 4, 2, 5, 2, 6, 1));
		assertEquals(1, battles.size());
		assertEquals("[5, 0, 10, 1]", Arrays.toString(battles.get(0)));
		assertFalse(GameConfig.playerAttacks);
		assertTile(14, 8, 5);
		assertFalse(Host.unit(5).active);
		// 6's route passes 4's tile (13,8), the nearest to the hero it reaches; it stops one short.
		assertTile(13, 8, 4);
		assertTile(13, 9, 6);
	}

	@Test
	public void e_phaseEndsAndTheNextRoundBeginsWithEveryoneReady() {
		assertTrue(play(() -> Host.menu() == 27 && banner() == 5));
		assertTrue(Host.waitFor(() -> Host.menu() == 27 && banner() == 0, 5000));
		assertEquals(2, (int) Host.<Integer>get("roundNumber"));
		assertFalse(GameConfig.enemyPhase);
		for (int i = 0; i < 22; i++) {
			assertFalse(Host.unit(i).acted);
		}
		assertTrue(Host.waitFor(EnemyPhaseTest::playersTurn, 8000));
	}

	@Test
	public void f_archerStepsBackIntoItsRingFromTheFreeTileNextToTheHero() {
		Host.set("roundNumber", 3);
		endTurn();
		// 6's route ends at (14,8), next to the hero; it shoots from (15,6), two squared tiles off.
		assertTrue(play(() -> battles.size() == 3 || Host.mode() == 8 && banner() == 5, 6, 2));
		assertEquals("[4, 0, 10, 1]", Arrays.toString(battles.get(1)));
		assertEquals("[6, 0, 13, 0]", Arrays.toString(battles.get(2)));
		assertTile(15, 6, 6);
		assertTrue(Host.unit(6).active);
	}

	@Test
	public void g_roundFourPlaysTheScriptToTheFirstObjectives() {
		assertTrue(play(() -> GameConfig.scriptRunning));
		assertEquals(4, (int) Host.<Integer>get("roundNumber"));
		// Up to round 3 only moveGroup 1 (units 3 to 6) moves.
		for (int i = 7; i < 22; i++) {
			assertTile(START[i][0], START[i][1], i);
		}
		assertTrue(play(() -> GameConfig.phase == 23));
		assertTrue(Host.unit(22).active && Host.unit(23).active);
		assertTrue(play(() -> GameConfig.phase == 24));
		assertEquals(16, Host.unit(22).offsetX / 24);
		assertTrue(play(() -> Host.menu() == 28));
		assertFalse(Host.unit(22).active || Host.unit(23).active);
		assertTrue(Host.unit(22).offsetY <= 24);
		assertTrue(Host.unit(2).active);
		assertEquals(1, GameConfig.stage);
		assertFalse(GameConfig.scriptRunning);
		Host.tap(48);
		assertTrue(Host.waitFor(() -> Host.menu() == 27 && banner() == 0, 5000));
		assertTrue(Host.waitFor(EnemyPhaseTest::playersTurn, 8000));
	}

	@Test
	public void h_frameTickTwoMovesFromRoundFourAndRoundSevenPlaysTheNextChapter() {
		Host.set("roundNumber", 6);
		endTurn();
		// 6 aims for (15,7) next to the hero and shoots from (15,8); moveGroup 2 (14 to 16) moves.
		assertTrue(play(() -> GameConfig.scriptRunning, 6, 3));
		assertTile(15, 8, 6);
		for (int i = 7; i < 22; i++) {
			if (i >= 14 && i <= 16) {
				assertNotEquals(START[i][0] + "," + START[i][1], tile(i)[0] + "," + tile(i)[1]);
			} else {
				assertTile(START[i][0], START[i][1], i);
			}
		}
		assertTrue(GameConfig.phase >= 40);
		assertTrue(play(() -> Host.menu() == 28));
		assertEquals(2, GameConfig.stage);
		Host.tap(48);
		assertTrue(Host.waitFor(EnemyPhaseTest::playersTurn, 8000));
	}

	@Test
	public void i_inRoundSevenAnArcherInItsRingStaysAndFrameTickThreeWalksPastAnotherEnemy() {
		endTurn();
		// 6's route ends at (15,7), next to the hero, and its own tile is the ring tile after it.
		// 7 walks up column 11 past 9, which has not acted yet and stays where it stands.
		assertTrue(play(() -> acting() == 8, 6, 3));
		assertTile(15, 8, 6);
		assertEquals("[6, 0, 13, 0]", Arrays.toString(battles.get(battles.size() - 1)));
		assertTile(11, 17, 7);
		assertTile(11, 19, 9);
	}
}
