package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs unnamed.iApp once per JVM the way the host does, in MicroEmulator with no
 * window (Headless, 240x320, record stores in memory), and reaches into the canvas it shows.
 */
final class Host {

	private static iApp app;

	/** Starts the MIDlet on first use (later calls return the same one). */
	static synchronized iApp start() {
		if (app == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.iApp"});
			app = (iApp) MIDletBridge.getCurrentMIDlet();
			waitFor(() -> Display.getDisplay(app).getCurrent() != null, 10000);
		}
		return app;
	}

	/** The Canvas the MIDlet shows. */
	static Canvas canvas() {
		return (Canvas) Display.getDisplay(start()).getCurrent();
	}

	/** Key codes go through the device's own event queue; each returns once the canvas has handled it. */
	static void press(int keyCode) {
		key(keyCode, true);
	}

	static void release(int keyCode) {
		key(keyCode, false);
	}

	/** Holds the key until the game loop has run two frames with it down, then lets go. */
	static void tap(int keyCode) {
		press(keyCode);
		frames(2);
		release(keyCode);
	}

	/** Plays the intro with sound off (back at its key prompt) up to the main menu. */
	static void toMainMenu() {
		waitFor(() -> Host.<ImageSet>get("effectPlayer").step == 1, 5000);
		tap(-7);
		waitFor(() -> Host.<Integer>get("mode") == 2, 10000);
	}

	/**
	 * A new game from the intro or the main menu: pages the opening script's dialogs, leaves the
	 * objectives page with key 0, and waits out the round banner until the map (menu 11) waits for
	 * the player's first move.
	 */
	static void toPlayerTurn() {
		if (Host.<Integer>get("mode") != 2) {
			toMainMenu();
		}
		tap(-6);
		waitFor(() -> Host.<Integer>get("mode") == 8, 10000);
		for (int i = 0; i < 400 && Host.<Integer>get("currentMenu") != 28; i++) {
			if (Host.<Integer>get("currentMenu") == 10) {
				tap(-6);
			} else {
				frames(1);
			}
		}
		tap(48);
		waitFor(() -> Host.<Integer>get("currentMenu") == 27 && Host.<Integer>get("bannerType") == 1, 5000);
		waitFor(() -> Host.<Integer>get("currentMenu") == 11, 5000);
		frames(2);
	}

	static int mode() {
		return Host.<Integer>get("mode");
	}

	static int menu() {
		return Host.<Integer>get("currentMenu");
	}

	static Unit unit(int slot) {
		return Host.<Unit[]>get("units")[slot];
	}

	/** Waits until the game loop has stepped its frame counter n more times. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			int tick = GameCanvas.frameCounter;
			waitFor(() -> GameCanvas.frameCounter != tick, 5000);
		}
	}

	/** A field of the current canvas (private or static too) by name. */
	@SuppressWarnings("unchecked")
	static <T> T get(String name) {
		try {
			return (T) field(name).get(canvas());
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			field(name).set(canvas(), value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** True once the condition holds, false if it still does not after timeoutMs. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** The current canvas painted now, on the event thread, as 240x320 RGB pixels, row by row. */
	static int[] frame() {
		Image image = Image.createImage(240, 320);
		onEventThread(() -> display().paint(image.getGraphics()));
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** Whether the MIDlet called notifyDestroyed. */
	static boolean destroyed() {
		try {
			Field f = MIDlet.class.getDeclaredField("destroyed");
			f.setAccessible(true);
			return f.getBoolean(start());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(start()).getDisplayAccess();
	}

	/** A destroyed MIDlet gets no more keys. */
	private static void key(int keyCode, boolean down) {
		if (destroyed()) {
			return;
		}
		if (down) {
			display().keyPressed(keyCode);
		} else {
			display().keyReleased(keyCode);
		}
		onEventThread(() -> {});
	}

	/** Runs r after the events queued before it; gives up after 2 s (the queue stops once the MIDlet is destroyed). */
	private static void onEventThread(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(start()).callSerially(() -> {
			r.run();
			done.countDown();
		});
		try {
			done.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) {
		try {
			Field f = canvas().getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
