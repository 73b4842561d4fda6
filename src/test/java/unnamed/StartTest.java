/*
 * Follows the MIDlet from its start: the canvas and its frame thread, the intro that waits for
 * fire, the loading pass and record-store probe, the six-entry main menu, and pause. The tests
 * share one run in name order, so e's check that sound is off after pause relies on b having
 * turned it on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the host's start through the intro and the loading pass to the main menu, and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_startsFullScreenWithItsOwnThread() {
		assertTrue(Host.canvas() instanceof GameCanvas);
		assertEquals(240, Host.canvas().getWidth());
		assertEquals(320, Host.canvas().getHeight());
		// frameCounter is static and advances on its own, so a change within 2 seconds shows the
		// game loop runs without any key.
		int tick = GameCanvas.frameCounter;
		assertTrue(Host.waitFor(() -> GameCanvas.frameCounter != tick, 2000));
	}

	@Test
	public void b_introWaitsAtStepOneThenFireTurnsSoundOnAndEndsInTheMenu() {
		ImageSet splash = Host.get("effectPlayer");
		for (int i = 0; i < 14; i++) {
			assertNotNull(splash.images[i]);
		}
		assertTrue(Host.waitFor(() -> splash.step == 1, 5000));
		// Four more frames leave step 1 unchanged, because the intro holds there until fire.
		Host.frames(4);
		assertEquals(1, splash.step);
		Host.tap(-6);
		assertTrue(Host.waitFor(() -> splash.step >= 2, 2000));
		assertTrue(Host.<Boolean>get("soundOn"));
		assertTrue(Host.waitFor(() -> Host.<Integer>get("mode") == 2, 10000));
		assertEquals(7, splash.step);
	}

	@Test
	public void c_loadingPassFilledTheBarAndProbedTheRecordStore() {
		assertNotNull(Host.get("menuBackground"));
		assertNotNull(Host.get("background"));
		for (Object image : Host.<Object[]>get("windowTiles")) {
			assertNotNull(image);
		}
		assertTrue(Host.<Integer>get("loadProgress") >= 5);
		// After loading, the record store "wwtw" must exist among the MIDlet's stores.
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("wwtw"));
	}

	@Test
	public void d_menuCyclesItsSixEntriesBothWays() {
		assertEquals(0, (int) Host.<Integer>get("menuOptionIndex"));
		// Left from entry 0 wraps to 5 and right from 5 wraps to 0. Entries 2 and 3 are then told
		// apart by their text colour, yellow and red, and three more right taps go from 3 through
		// 4 and 5 back to 0.
		Host.tap(-3);
		assertEquals(5, (int) Host.<Integer>get("menuOptionIndex"));
		Host.tap(-4);
		assertEquals(0, (int) Host.<Integer>get("menuOptionIndex"));
		Host.tap(-4);
		Host.tap(-4);
		assertEquals(2, (int) Host.<Integer>get("menuOptionIndex"));
		assertEquals(0xFFFF00, textColour());
		Host.tap(-4);
		assertEquals(0xFF0000, textColour());
		Host.tap(-4);
		Host.tap(-4);
		Host.tap(-4);
		assertEquals(0, (int) Host.<Integer>get("menuOptionIndex"));
	}

	@Test
	public void e_pauseReplacesTheScreenStopsLogicAndKeyFiveResumesWithSound() {
		Host.start().pauseApp();
		int[] frame = Host.frame();
		assertEquals(0, frame[10 * 240 + 10] & 0xFFFFFF);
		// While paused, a right tap leaves the menu at 0 and sound reads off. Key 53 resumes with
		// sound on, after which the same tap moves to entry 1.
		Host.tap(-4);
		assertEquals(0, (int) Host.<Integer>get("menuOptionIndex"));
		assertFalse(Host.<Boolean>get("soundOn"));
		Host.tap(53);
		assertTrue(Host.<Boolean>get("soundOn"));
		Host.tap(-4);
		assertEquals(1, (int) Host.<Integer>get("menuOptionIndex"));
	}

	/** The colour most used inside the menu entry's text band, leaving out the menu art. */
	private static int textColour() {
		int[] frame = Host.frame();
		java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
		// Only pure yellow and pure red are counted in the band y 256 to 271, x 60 to 179, so menu
		// art in other colours cannot win; get() throws if neither colour appears.
		for (int y = 256; y < 272; y++) {
			for (int x = 60; x < 180; x++) {
				int c = frame[y * 240 + x] & 0xFFFFFF;
				if (c == 0xFFFF00 || c == 0xFF0000) {
					counts.merge(c, 1, Integer::sum);
				}
			}
		}
		return counts.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).get().getKey();
	}
}
