/*
 * Drives the running game through main-menu entries 1, 2, 4 and 5 with simulated keys, checking
 * canvas fields read through Host and the painted frame. The tests run in name order on one game:
 * b starts at the menu a returned to, d starts at the sound screen c left with sound on, and e
 * ends the MIDlet, so it must come last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main-menu entries 1 (help), 2 (info), 4 (sound setting, and the music it drives) and 5 (exit, last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	/** Opens entry n of the main menu (entry 0 selected) by right presses and fire. */
	static void open(int entry, int mode) {
		// Each -4 tap moves one entry right, so entry 4 takes four taps.
		for (int i = 0; i < entry; i++) {
			Host.tap(-4);
		}
		Host.tap(-6);
		assertEquals(mode, Host.mode());
	}

	/** Back leaves to mode 1, whose loading pass ends in the menu at entry 0. */
	static void backToMenu() {
		Host.tap(-7);
		assertTrue(Host.waitFor(() -> Host.mode() == 2, 10000));
		assertEquals(0, (int) Host.<Integer>get("menuOptionIndex"));
	}

	/** Whether the screen holds s, drawn in the game font and colour at (x, y) with anchor, where the text falls. */
	static boolean shows(String s, int colour, int x, int y, int anchor) {
		// The reference is drawn in the system face, plain style, small size (0, 0, 8) over black,
		// so the frame matches only where the game paints that same text on black.
		Font font = Font.getFont(0, 0, 8);
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(font);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
		// The compared box starts at the text's left edge: centred, a 100-pixel string at x 120
		// starts at 70, while anchor 0 starts at x itself.
		int left = (anchor & Graphics.HCENTER) != 0 ? x - font.stringWidth(s) / 2 : x;
		int w = Math.min(font.stringWidth(s), 240 - left), h = font.getHeight();
		int[] want = new int[w * h];
		image.getRGB(want, 0, w, left, y, w, h);
		int[] frame = Host.frame();
		for (int i = 0; i < want.length; i++) {
			// Box pixel i lies at frame row y + i / w and column left + i % w; alpha is masked off
			// on both sides.
			if ((frame[(y + i / w) * 240 + left + i % w] & 0xFFFFFF) != (want[i] & 0xFFFFFF)) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void a_helpShowsItsOnePageFireKeepsItAndBackReturns() {
		Host.toMainMenu();
		open(1, 3);
		assertSame(GameStrings.helpText, Host.get("helpLines"));
		assertFalse(Host.<Boolean>get("hasMoreHelp"));
		for (int i = 0; i < GameStrings.helpText.length; i++) {
			assertTrue(shows(GameStrings.helpText[i], 0xFFFFFF, 120, 22 + i * 22, Graphics.HCENTER | Graphics.TOP));
		}
		// hasMoreHelp is false, so fire keeps mode 3 on page 0 instead of paging on.
		Host.tap(-6);
		assertEquals(3, Host.mode());
		assertEquals(0, (int) Host.<Integer>get("helpPage"));
		backToMenu();
	}

	@Test
	public void b_infoShowsTheCreditsOnOnePageAndBackReturns() {
		open(2, 4);
		assertSame(GameStrings.creditLines, Host.get("infoText"));
		assertFalse(Host.<Boolean>get("hasMoreInfo"));
		for (int i = 0; i < GameStrings.creditLines.length; i++) {
			assertTrue(shows(GameStrings.creditLines[i], 0xFFFFFF, 10, 62 + i * 22, 0));
		}
		Host.tap(-6);
		assertEquals(4, Host.mode());
		assertEquals(0, (int) Host.<Integer>get("infoPage"));
		backToMenu();
	}

	@Test
	public void c_soundSettingFlipsOnFireAndSaysWhich() {
		open(4, 12);
		assertTrue(shows("ÂM THANH TẮT ", 0xFFFFFF, 120, 149, Graphics.HCENTER | Graphics.TOP));
		Host.tap(-6);
		assertTrue(Host.<Boolean>get("soundOn"));
		assertTrue(shows("ÂM THANH MỞ", 0xFFFFFF, 120, 149, Graphics.HCENTER | Graphics.TOP));
	}

	@Test
	public void d_soundOnPlaysTheMenuTrackAndSoundOffDropsThePlayer() {
		Player player = Host.get("musicPlayer");
		assertEquals(Player.STARTED, player.getState());
		assertEquals(0, (int) Host.<Integer>get("currentTrack"));
		// Fire turns sound off at once, but the player is dropped only on the next frame; only
		// after that frame is the field null, the track -1 and the old player CLOSED.
		Host.tap(-6);
		assertFalse(Host.<Boolean>get("soundOn"));
		Host.frames(1);
		assertNull(Host.get("musicPlayer"));
		assertEquals(-1, (int) Host.<Integer>get("currentTrack"));
		assertEquals(Player.CLOSED, player.getState());
		assertTrue(shows("ÂM THANH TẮT ", 0xFFFFFF, 120, 149, Graphics.HCENTER | Graphics.TOP));
		backToMenu();
	}

	@Test
	public void e_exitQuestionTogglesOnFireAndBackTwiceEndsTheMidlet() {
		// Left from entry 0 wraps to entry 5, and fire opens its confirm question at state 1.
		Host.tap(-3);
		Host.tap(-6);
		assertEquals(1, (int) Host.<Integer>get("confirmState"));
		assertTrue(shows("XÁC ĐỊNH THOÁTI RA ", 0xFFFFFF, 120, 149, Graphics.HCENTER | Graphics.TOP));
		Host.tap(-6);
		assertEquals(0, (int) Host.<Integer>get("confirmState"));
		Host.tap(-6);
		// Back moves the question to state 2, with two bottom labels, green at x 0 and red at x
		// 200, and does not yet end the MIDlet.
		Host.tap(-7);
		assertEquals(2, (int) Host.<Integer>get("confirmState"));
		assertTrue(shows("XÁC ĐỊNH ", 0x00FF00, 0, 298, 0));
		assertTrue(shows("THOÁT RA ", 0xFF0000, 200, 298, 0));
		assertFalse(Host.destroyed());
		// With sound on, a player that cannot be stopped (here none was made) still lets it end.
		Host.set("currentTrack", 0);
		Host.set("soundOn", true);
		Host.frames(1);
		assertNull(Host.get("musicPlayer"));
		Host.tap(-7);
		assertTrue(Host.destroyed());
	}
}
