package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A battle as the player starts it on the map: key 5 on a unit, key 5 on a cell next to an enemy,
 * "CÔNG KÍCH", fire on the target; the blows and the result; back on the map. Stats and an
 * enemy's tile are set on the live map units before the attack (the map saves them into
 * GameConfig every frame), so a blow can leave its target alive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static Unit[] units() {
		return Host.get("units");
	}

	static void place(int slot, int col, int row) {
		units()[slot].offsetX = col * 24 + 12;
		units()[slot].offsetY = row * 24 + 12;
	}

	static void cursorTo(int col, int row) {
		for (int i = 0; i < 40; i++) {
			Unit cursor = Host.get("cursor");
			int dx = col - cursor.offsetX / 24, dy = row - cursor.offsetY / 24;
			if (dx == 0 && dy == 0) {
				return;
			}
			Host.tap(dx > 0 ? -4 : dx < 0 ? -3 : dy > 0 ? -2 : -1);
		}
		throw new AssertionError("cursor not on " + col + "," + row);
	}

	/** The unit at slot walks to (col, row) and attacks its first target; returns on the battle screen. */
	static void attack(int slot, int col, int row) {
		cursorTo(units()[slot].offsetX / 24, units()[slot].offsetY / 24);
		Host.tap(53);
		cursorTo(col, row);
		Host.tap(53);
		assertTrue(Host.waitFor(() -> Host.menu() == 25, 5000));
		assertEquals(0, Host.<MenuItem[]>get("buttonList")[Host.<Integer>get("buttonCursor")].index);
		Host.tap(-6);
		assertEquals(5, (int) Host.<Integer>get("commandState"));
		int panel = Host.frame()[292 * 240 + 232] & 0xFFFFFF;
		assertEquals("the defender's stat panel", 77638, panel);
		Host.tap(-6);
		assertTrue(Host.waitFor(() -> Host.mode() == 11, 5000));
	}

	/** Waits for the result page, then any key back to the map. */
	static void endResult() {
		assertTrue(Host.waitFor(() -> Host.menu() == 1 && Host.<Integer>get("animFrame") > 20, 10000));
		Host.tap(53);
		assertTrue(Host.waitFor(() -> Host.mode() == 8 && Host.menu() == 11, 10000));
	}

	@Test
	public void a_attackFromTheMapToTheResultAndBack() {
		Host.toMainMenu();
		Host.toPlayerTurn();
		// Hero 1 at attack 100 (not 999) against a foot soldier (life 200, defence 30, attack 60).
		units()[0].attack = 100;
		place(5, 14, 5);
		attack(0, 14, 4);
		assertEquals(1, GameConfig.characterId);
		assertEquals(10, GameConfig.foeType);
		assertTrue(Host.<Boolean>get("inRange"));
		endResult();
		assertEquals(200 - (100 - 30), GameConfig.unitHealth[5]);
		assertEquals(130, units()[5].health);
		// The blow back: attack 60 against defence 125 still takes 1.
		assertEquals(9999 - 1, units()[0].health);
		assertEquals(20, units()[0].experience);
		assertTrue(GameConfig.unitActed[0]);
		assertTrue(units()[0].acted);
		Unit cursor = Host.get("cursor");
		assertEquals(14 * 24, cursor.offsetX);
		assertEquals(4 * 24, cursor.offsetY);
		assertEquals(0, (int) Host.<Integer>get("commandState"));
	}

	@Test
	public void b_outOfTheDefendersRingNoBlowBackAndAHundredRaisesTheLevel() {
		// Hero 2 strikes from two tiles; the foot soldier reaches one.
		units()[1].attack = 100;
		units()[1].experience = 80;
		attack(1, 14, 3);
		assertEquals(2, GameConfig.characterId);
		assertFalse(Host.<Boolean>get("inRange"));
		assertTrue(Host.waitFor(() -> Host.menu() == 1, 10000));
		assertTrue(Host.<Boolean>get("levelUp"));
		endResult();
		assertEquals(130 - 70, GameConfig.unitHealth[5]);
		assertEquals(9999, units()[1].health);
		assertEquals(0, units()[1].experience);
		assertEquals(2, units()[1].level);
	}

	@Test
	public void c_anEnemysBattleReturnsToItsTurnWhichGoesOn() {
		// Both heroes have acted: the enemy's turn; the soldier next to them attacks one.
		assertTrue(Host.waitFor(() -> Host.mode() == 11, 60000));
		assertFalse(GameConfig.playerAttacks);
		int attacker = GameConfig.selectedUnit, defender = GameConfig.targetUnit;
		int life = GameConfig.unitHealth[defender];
		assertTrue(units()[1].type >= 40 && units()[0].type < 40);
		endResult();
		assertEquals(life - 1, GameConfig.unitHealth[defender]);
		assertTrue(units()[attacker].acted || !units()[attacker].active);
		assertTrue(Host.waitFor(() -> Host.<Integer>get("activeUnit") != attacker, 5000));
	}
}
