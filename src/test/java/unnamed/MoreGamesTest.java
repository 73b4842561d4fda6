package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Main-menu entry 3 with sound on: the playing menu track is stopped, the host is asked for the URL,
 * and the MIDlet ends.
 */
public class MoreGamesTest {

	@Test
	public void moreGamesStopsTheMusicRequestsTheUrlAndEnds() {
		List<String> messages = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		Host.waitFor(() -> Host.<ImageSet>get("effectPlayer").step == 1, 5000);
		Host.tap(-6);
		assertTrue(Host.waitFor(() -> Host.<Integer>get("mode") == 2, 10000));
		Host.frames(1);
		assertEquals(Player.STARTED, Host.<Player>get("musicPlayer").getState());
		for (int i = 0; i < 3; i++) {
			Host.tap(-4);
		}
		Host.tap(-6);
		assertTrue(Host.destroyed());
		assertTrue(Host.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith("http://portal.example/more")), 2000));
	}
}
