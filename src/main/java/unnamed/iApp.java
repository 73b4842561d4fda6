/*
 * MIDlet that builds one GameCanvas, shows it on each start, calls its hideNotify on pause, and
 * signals destruction when asked to stop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {

	private static GameCanvas game;

	public iApp() {
		Display.getDisplay(this);
		game = new GameCanvas(this);
	}

	protected void pauseApp() {
		game.hideNotify();
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(game);
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
