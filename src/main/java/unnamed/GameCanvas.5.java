/*
 * Draws the screens for a 240x320 canvas: a framed panel of icons clipped from one strip image,
 * and paged text screens for info and help lines. Both text screens treat frameDelay as the number
 * of lines per page, so it must be positive. They page by infoPage or helpPage, and barImages must
 * be loaded before drawPanel runs.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

public final class GameCanvas extends encode implements Runnable {
    private String[] helpLines = null;
    private String[] dialogText = null;
    public static Font font;
    static int tileSize = 24;

    private Image[] barImages;
    private int frameDelay;

    private boolean canPageItems;

    private boolean hasMoreInfo;

    private int infoPage;
    private int helpPage;

    // Draws one 25x13 frame of the vertical icon strip.
    private void drawTabIcon(Graphics g, int x, int y, int iconIndex) {
        g.setClip(x, y, 25, 13);
        // Shifting the strip up by iconIndex*13 puts that frame inside the clip; index 3 draws at
        // y-39, showing strip rows 39 to 51.
        g.drawImage(this.barImages[4], x, y - (iconIndex * 13), 0);
        // Without this reset, later drawing would stay confined to the 25x13 box.
        ClipUtils.restoreClip(g);
    }

    /**
     * Type 0 draws a half-width panel with all 8 icons in one column; type 1 draws a full-width
     * panel with two columns of 4. Any other type draws nothing.
     */
    private void drawPanel(Graphics g, int beginX, int beginY, int type) {
        int i;
        if (type == 0) {
            g.setColor(5002811);
            // With beginX 10 the inner width is 220, so this panel is 220/2-10 = 100 wide.
            g.fillRect(beginX, beginY, ((240 - (beginX << 1)) / 2) - 10, 118);
            g.setColor(4742744);
            g.fillRect(beginX + 1, beginY + 1, (((240 - (beginX << 1)) / 2) - 2) - 10, 116);
            for (i = 0; i < 8; i++) {
                // Icons sit 14 px apart, leaving a 1 px gap between 13 px frames.
                drawTabIcon(g, beginX + 3, (i * 14) + (beginY + 3), i);
            }
        }
        if (type == 1) {
            g.setColor(5002811);
            g.fillRect(beginX, beginY, 240 - (beginX << 1), 62);
            g.setColor(4742744);
            g.fillRect(beginX + 1, beginY + 1, (240 - (beginX << 1)) - 2, 60);
            for (i = 0; i < 4; i++) {
                drawTabIcon(g, beginX + 3, (i * 14) + (beginY + 3), i);
            }
            for (i = 0; i < 4; i++) {
                // The second column starts half the panel width to the right and shows icons 4 to
                // 7.
                drawTabIcon(g, (beginX + 3) + ((240 - (beginX << 1)) / 2), (i * 14) + (beginY + 3), i + 4);
            }
            return;
        }
    }

    private void drawInfoScreen(Graphics g) {
        int i;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("TH\u00d4NG TIN", 120, 10, 17);
        if (this.dialogText != null) {
            if (this.infoPage < this.dialogText.length / this.frameDelay) {
                for (i = 0 + (this.infoPage * this.frameDelay); i < (0 + (this.infoPage * this.frameDelay)) + this.frameDelay; i++) {
                    // Rows start at y 62 and step 22 px.
                    g.drawString(this.dialogText[i], 10, (62 + ((i - (this.infoPage * this.frameDelay)) * 22)), 0);
                }
            } else {
                for (i = 0 + (this.infoPage * this.frameDelay); i < (0 + (this.infoPage * this.frameDelay)) + (this.dialogText.length % this.frameDelay); i++) {
                    g.drawString(this.dialogText[i], 10, (62 + ((i - (this.infoPage * this.frameDelay)) * 22)), 0);
                }
            }
        }
        if (this.hasMoreInfo) {
            g.setColor(16777215);
            g.drawString("L\u1eacT T\u1edc ", 10, 298, 0);
        }
    }

    private void drawHelpScreen(Graphics g) {
        int i;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("TR\u1ee2 GI\u00daP ", 120, 0, 17);
        if (this.helpLines != null) {
            if (this.helpPage < this.helpLines.length / this.frameDelay) {
                for (i = 0 + (this.helpPage * this.frameDelay); i < (0 + (this.helpPage * this.frameDelay)) + this.frameDelay; i++) {
                    // Anchor 17 is HCENTER|TOP, so lines are centered at x 120.
                    g.drawString(this.helpLines[i], 120, (22 + ((i - (this.helpPage * this.frameDelay)) * 22)), 17);
                }
            } else {
                for (i = 0 + (this.helpPage * this.frameDelay); i < (0 + (this.helpPage * this.frameDelay)) + (this.helpLines.length % this.frameDelay); i++) {
                    g.drawString(this.helpLines[i], 120, (22 + ((i - (this.helpPage * this.frameDelay)) * 22)), 17);
                }
            }
        }
        // The paging hint is drawn only when canPageItems is set.
        if (this.canPageItems) {
            g.setColor(16777215);
            g.drawString("L\u1eacT T\u1edc ", 0, 298, 0);
        }
    }
}
