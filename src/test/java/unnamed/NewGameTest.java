/*
 * Plays a new game from main-menu entry 0 through loading the level, the opening dialog script and
 * the objectives page, to the first round's banner and the waiting map. The four tests run in name
 * order on one game, each picking up the screen the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main-menu entry 0: the level loads, the opening script plays, and the first round begins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	@Test
	public void a_entryZeroLoadsTheLevelAndShowsTheMap() {
		Host.toMainMenu();
		Host.tap(-6);
		assertTrue(Host.waitFor(() -> Host.mode() == 8, 10000));
		assertEquals(30, (int) Host.<Integer>get("mapColumns"));
		assertEquals(24, (int) Host.<Integer>get("unitCount"));
		Unit[] units = Host.get("units");
		assertEquals(1, units[0].type);
		// Unit 0 stands at the centre of column 14: 14 * 24 + 12 = 348 pixels.
		assertEquals(14 * 24 + 12, units[0].offsetX);
		assertNotNull(units[0].sprite);
		assertTrue(GameConfig.scriptRunning);
		java.util.List<Integer> colours = new java.util.ArrayList<>();
		for (int pixel : Host.frame()) {
			colours.add(pixel & 0xFFFFFF);
		}
		// Both colours must appear somewhere in the painted frame, showing the map itself was
		// drawn.
		assertTrue(colours.contains(0x3C783C));
		assertTrue(colours.contains(0x2850C8));
	}

	@Test
	public void b_firstDialogShowsItsSpeakerAndPagesToItsEnd() {
		assertTrue(Host.waitFor(() -> Host.menu() == 10, 5000));
		assertEquals(0, GameConfig.phase);
		assertEquals(GameStrings.speakerNames[0], Host.get("speakerName"));
		String[] lines = Host.get("descLines");
		assertTrue(lines.length > 2);
		assertNotNull(Host.get("bigFrameTiles"));
		Host.tap(-6);
		// One fire sets the dialog's top line to 2, so a page holds two lines; paging past the
		// last line moves phase from 0 to exactly 1.
		assertEquals(2, (int) Host.<Integer>get("descTopLine"));
		while (GameConfig.phase == 0) {
			Host.tap(-6);
		}
		assertEquals(1, GameConfig.phase);
	}

	@Test
	public void c_scriptReachesTheObjectivesAndKeyZeroReturnsToTheMap() {
		// For up to 400 steps, fire advances any dialog (menu 10) and other screens get a frame,
		// until the objectives page, menu 28, appears.
		for (int i = 0; i < 400 && Host.menu() != 28; i++) {
			if (Host.menu() == 10) {
				Host.tap(-6);
			} else {
				Host.frames(1);
			}
		}
		assertEquals(28, Host.menu());
		assertEquals(1, GameConfig.stage);
		assertFalse(GameConfig.scriptRunning);
		Host.tap(48);
		assertTrue(Host.waitFor(() -> Host.menu() != 28, 2000));
	}

	@Test
	public void d_roundBannerShowsThenTheMapWaitsForThePlayer() {
		assertTrue(Host.waitFor(() -> Host.menu() == 27, 2000));
		// The banner must grow to 48 pixels and show type 1 before it hands over to menu 11.
		assertTrue(Host.waitFor(() -> Host.<Integer>get("bannerHeight") == 48, 2000));
		assertTrue(Host.waitFor(() -> Host.<Integer>get("bannerType") == 1 && Host.menu() == 27, 5000));
		assertTrue(Host.waitFor(() -> Host.menu() == 11, 5000));
		Host.frames(10);
		assertEquals(11, Host.menu());
		assertEquals(1, (int) Host.<Integer>get("bannerType"));
		assertFalse(Host.<Boolean>get("bannerPending"));
	}
}
