package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles that end a unit: an enemy falls to one blow, and a hero lost fails the mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {

	@Test
	public void a_aFallenEnemyStrikesNoBlowAndLeavesTheMap() {
		Host.toMainMenu();
		Host.toPlayerTurn();
		BattleTest.place(5, 14, 5);
		BattleTest.attack(0, 14, 4);
		assertTrue(Host.<Boolean>get("inRange"));
		BattleTest.endResult();
		assertEquals(0, GameConfig.unitHealth[5]);
		assertFalse(GameConfig.spawnFlags[5]);
		assertFalse(BattleTest.units()[5].active);
		assertEquals(9999, BattleTest.units()[0].health);
		assertEquals(50, BattleTest.units()[0].experience);
	}

	@Test
	public void b_aHeroLostToTheBlowBackFailsTheMission() {
		// Hero 2 at life 1 and attack 100 against an archer, whose ring reaches two tiles.
		BattleTest.units()[1].health = 1;
		BattleTest.units()[1].attack = 100;
		BattleTest.place(6, 16, 6);
		BattleTest.attack(1, 16, 4);
		assertEquals(13, GameConfig.foeType);
		assertTrue(Host.<Boolean>get("inRange"));
		assertTrue(Host.waitFor(() -> Host.mode() == 8, 10000));
		assertEquals(200 - (100 - 20), GameConfig.unitHealth[6]);
		assertEquals(0, GameConfig.unitHealth[1]);
		assertTrue(Host.waitFor(() -> Host.menu() == 31, 5000));
		Host.frames(5);
		assertEquals(31, Host.menu());
	}
}
