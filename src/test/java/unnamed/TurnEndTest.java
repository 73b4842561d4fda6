package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MapTurnTest.place;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** How the player's turn ends: every hero has acted, a hero falls, quit, or the menu's end-turn row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnEndTest {

	static int buttonCursor() {
		return Host.<Integer>get("buttonCursor");
	}

	/** Keeps the hero where it stands and opens its action menu. */
	static void stay() {
		Host.tap(53);
		Host.tap(53);
		assertTrue(Host.waitFor(() -> Host.menu() == 25, 5000));
	}

	static void banner(int type) {
		assertTrue(Host.waitFor(() -> Host.menu() == 27 && Host.<Integer>get("bannerType") == type, 5000));
	}

	@Test
	public void a_whenEveryHeroHasWaitedTheFoesTakeTheTurn() {
		Host.toPlayerTurn();
		// A foe in the spearman's ring gives its menu three rows; it waits on the last.
		place(3, 16, 4);
		Host.tap(48);
		Host.tap(48);
		stay();
		assertEquals(3, (int) Host.<Integer>get("buttonCount"));
		Host.tap(-2);
		Host.tap(-2);
		assertEquals(2, buttonCursor());
		Host.tap(-6);
		assertTrue(Host.unit(1).acted);
		// The other hero's menu has two rows and opens on the first.
		Host.tap(48);
		stay();
		assertEquals(0, buttonCursor());
		Host.tap(-2);
		Host.tap(-6);
		banner(2);
		banner(3);
		assertTrue(GameConfig.enemyPhase);
	}

	@Test
	public void b_aFallenHeroFailsTheMissionAndKeyZeroLeavesForTheMainMenu() {
		// As a lost battle leaves it: the hero is no longer active.
		Host.unit(1).active = false;
		assertTrue(Host.waitFor(() -> Host.menu() == 31, 5000));
		assertTrue(Host.waitFor(() -> Host.<Boolean>get("canContinue"), 2000));
		Host.tap(48);
		assertTrue(Host.waitFor(() -> Host.mode() == 2, 5000));
	}

	@Test
	public void c_theQuitPageLeavesForTheMainMenu() {
		Host.toPlayerTurn();
		Host.tap(-6);
		for (int i = 0; i < 3; i++) {
			Host.tap(-2);
		}
		assertEquals(3, (int) Host.<Integer>get("menuLabelIndex"));
		Host.tap(-6);
		assertEquals(1, (int) Host.<Integer>get("subMenuState"));
		Host.tap(-6);
		assertTrue(Host.waitFor(() -> Host.mode() == 2, 5000));
	}

	@Test
	public void d_theEndTurnRowHandsTheTurnToTheFoes() {
		Host.toPlayerTurn();
		Host.tap(-6);
		Host.tap(-2);
		assertEquals(4, (int) Host.<Integer>get("menuLabelIndex"));
		Host.tap(-6);
		banner(2);
		banner(3);
	}
}
