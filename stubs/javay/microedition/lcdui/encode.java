/*
 * Stand-in for javay.microedition.lcdui.encode, outside code that no package registry serves: a
 * small replacement written from its callers. GameCanvas extends it and draws in pai_m, to which
 * paint hands the Graphics; everything else GameCanvas calls is Canvas's own.
 */
package javay.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class encode extends Canvas {

	protected void paint(Graphics g) {
		pai_m(g);
	}

	protected abstract void pai_m(Graphics g);
}
