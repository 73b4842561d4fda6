package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing and loading helpers shared by every screen. All drawing assumes the 240x320
 * full screen.
 */
final class Painter
{
    private static Random random = new Random();

    /**
     * Returns null if loading fails, after printing the path, so callers can hold null images.
     */
    static Image loadImage(String path)
    {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("createImage is failed!").append(path).toString());
        }
        return image;
    }

    /**
     * Sets the clip back to the whole 240x320 screen after a narrowed clip.
     */
    static void resetClip(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the whole image turned by a Sprite transform value (1 upside down, 2 mirrored, 3
     * turned 180, 5 turned 90, 6 turned 270), with its top-left corner at x, y.
     */
    static void drawTransformed(Graphics g, Image img, int transform, int x, int y)
    {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the string in outlineColor one pixel left, right, above and below x, y, then in
     * textColor at x, y, so the text has a border.
     */
    static void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int textColor, int anchor)
    {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws a string of digits from glyphStrip, which holds '0' to '9' left to right in ten equal
     * cells. The first digit's top-left corner is at x, y. Only digits have a glyph.
     */
    static void drawGlyphText(Graphics g, String s, Image glyphStrip, int x, int y)
    {
        int w = glyphStrip.getWidth() / 10;
        int h = glyphStrip.getHeight();
        for (int i = 0; i < s.length(); i++) {
            g.drawRegion(glyphStrip, (s.charAt(i) - '0') * w, 0, w, h, Sprite.TRANS_NONE, x + i * w, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns a random value from lo to hi, both included.
     */
    static int randomInt(int lo, int hi)
    {
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Splits s into lines no wider than width pixels in GameCanvas.font. A line ends at each '\n',
     * and otherwise at the last space that fits, which is dropped; a word wider than the line is
     * broken where it overflows.
     */
    static String[] wrapText(String s, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                space = -1;
            } else if (i > start && GameCanvas.font.substringWidth(s, start, i + 1 - start) > width) {
                if (c == ' ') {
                    lines.addElement(s.substring(start, i));
                    start = i + 1;
                } else if (space > start) {
                    lines.addElement(s.substring(start, space));
                    start = space + 1;
                    if (i > start && GameCanvas.font.substringWidth(s, start, i + 1 - start) > width) {
                        lines.addElement(s.substring(start, i));
                        start = i;
                    }
                } else {
                    lines.addElement(s.substring(start, i));
                    start = i;
                }
                space = -1;
            } else if (c == ' ') {
                space = i;
            }
        }
        if (start < s.length()) {
            lines.addElement(s.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
