/*
 * Paints every screen of the game onto a fixed 240 by 320 area, choosing what to draw from the
 * mode field on each repaint. When the pause flag is set, a blinking pause screen replaces every
 * mode. The other modes cover an animated splash sequence laid out for two screen widths, several
 * identical loading bars, a main menu with left and right arrows and an exit dialog, a sound
 * prompt, and a battle screen with bars, damage banners and a staged result overlay; some modes
 * hand the work to helper drawing methods. pai_m only reads its counters and flags, such as
 * frameCounter, animFrame, the splash step and timer, and cursorRow, and never changes them. After
 * any mode it resets the clip and draws the two footer images in the bottom corners.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

/**
 * Keeps all screen state in fields that pai_m reads on each repaint; the static fields are shared
 * by every instance.
 */
public final class GameCanvas extends encode implements Runnable {
    /**
     * Picks the screen pai_m draws. Cases 0 to 12 each have their own drawing, and any other value
     * draws only the footer images.
     */
    private int mode;
    /**
     * When this is 1 in mode 11, the result overlay is drawn on top of the battle screen.
     */
    private static int currentMenu = -1;
    /**
     * The stage of the mode 11 result overlay. The stages build on each other: 1 is a white flash,
     * 2 a line, 3 and up backdrops and an arrow, above 8 the experience bar, and above 20 the key
     * prompt.
     */
    private int animFrame;
    /**
     * Mode 2 uses this as the index into TextTable.menuItems for the menu entry shown.
     */
    private int frameCounter2;

    private Image background;
    private ImageSet effectPlayer;
    /**
     * Set on the Graphics at the start of every paint. Mode 2 also uses it to measure where the
     * arrows go.
     */
    public static Font font;
    /**
     * The loading modes read this as progress in tenths. The bar width is 240 * cursorRow / 10, so
     * 0 gives an empty bar and 10 a full one.
     */
    private int cursorRow;
  
    private static boolean actionA = false;
    private static boolean inputLocked = false;
   
    private Image background2;
    /**
     * cameraX and cameraY shift the mode 11 damage banner along with the units. confirmState 0
     * hides the mode 2 dialog, 1 shows the exit question and 2 shows the background image dialog.
     */
    private int cameraX, confirmState, pendingAction, cameraY;
   
    /**
     * The shared tick that drives blinking: the pause prompt and the mode 2 arrows both use its
     * remainder.
     */
    public static int frameCounter = 0;
   
    static int tileSize = 24;
   
    private Image actionImage, boardImage, buttonImage;
    private Image coinImage;
    private Image footerLeft; 
    private Image barBorder, barFill;  
   
    /**
     * In the result overlay, backdrops[0] is drawn at stage 3 and backdrops[1] from stage 4 on.
     * arrowFrames[1] is drawn only at stage 5, and arrowFrames[0] after that.
     */
    private Image[] arrowFrames, backdrops;

    /**
     * When true, pai_m draws only the pause screen and returns early, so no mode and no footer is
     * drawn.
     */
    private static boolean isHidden = false;
    /**
     * In mode 11, units[0] owns the bottom-right bars, the lower coin spot and the experience
     * value, and units[1] owns the top-left bar and the upper coin spot.
     */
    private Unit[] units;
    /**
     * activePlayer chooses which unit the damage number is shown above; any value other than 0 or
     * 1 shows no banner.
     */
    private int activePlayer, damage;
    /**
     * Picks the taller prompt box, with an extra line, at the end of the result overlay.
     */
    private boolean levelUp;

    private int[] columnXs;
    private int[] hitOrder;
    private String[] dialogLines;
   
    private int levelIndex;

    @Override
    protected final void pai_m(Graphics graphics) {
        // Set before the pause check so the pause text uses the same font as every mode.
        graphics.setFont(font);
        if (isHidden) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("TRÒ CHƠI TẠM NGỪNG ", 120, 160, Graphics.HCENTER | Graphics.TOP);
            // With frameCounter % 15 <= 10 the prompt shows on ticks 0 to 10 and hides on 11 to
            // 14, so it is visible 11 ticks out of every 15.
            if (frameCounter % 15 <= 10) {
                graphics.drawString("Phím 5 tiếp tục", 120, 290, Graphics.HCENTER | Graphics.TOP);
            }
            // This early return also skips the footer images and the clip reset at the end of the
            // method.
            return;
        }
        switch (mode) {
            case 0: {
                // splash screen, laid out for two screen sizes
                final ImageSet splash = this.effectPlayer;
                final int anchor = Graphics.HCENTER | Graphics.TOP;
                graphics.setColor(0);
                // Only the top splash.height rows are cleared, so the splash fills its own height
                // rather than the whole 320 rows.
                graphics.fillRect(0, 0, 240, splash.height);
                if (splash.layout == 0) {
                    // The step goes from 0 to 6: the title pieces, then the title plus a bottom
                    // row, then the three slots on images[5], which are then replaced one by one
                    // with still pictures. An unknown step draws nothing beyond the black fill.
                    switch (splash.step) {
                        case 0:
                            // Because the anchor is HCENTER | TOP, images[0] hangs from the
                            // vertical midpoint. images[1] is then raised by half of images[0]'s
                            // height, plus its own height, plus a 10 pixel gap.
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2,
                                    splash.height / 2 - splash.images[0].getHeight() / 2 - splash.images[1].getHeight() - 10, anchor);
                            break;
                        case 1:
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2,
                                    splash.height / 2 - splash.images[0].getHeight() / 2 - splash.images[1].getHeight() - 10, anchor);
                            graphics.drawImage(splash.images[2], splash.width / 2, splash.height - splash.images[2].getHeight(), anchor);
                            // Anchor 0 means top-left, so images[3] sits in the bottom-left corner
                            // and images[4], moved left by its own width, sits in the bottom-right
                            // corner.
                            graphics.drawImage(splash.images[3], 0, splash.height - splash.images[3].getHeight(), 0);
                            graphics.drawImage(splash.images[4], splash.width - splash.images[4].getWidth(), splash.height - splash.images[4].getHeight(), 0);
                            break;
                        case 2:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // Until timer reaches 14 the three pieces stay centred. After that
                            // they are drawn 15 pixels lower. Layout 1 switches at 9 instead.
                            if (splash.timer < 14) {
                                graphics.drawImage(splash.images[0], 50, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                                graphics.drawImage(splash.images[6], 120, splash.height / 2 - splash.images[6].getHeight() / 2 - 4, anchor);
                                graphics.drawImage(splash.images[7], 190, splash.height / 2 - splash.images[7].getHeight() / 2 - 4, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[0], 50, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            graphics.drawImage(splash.images[6], 120, splash.height / 2 - splash.images[6].getHeight() / 2 - 4 + 15, anchor);
                            graphics.drawImage(splash.images[7], 190, splash.height / 2 - splash.images[7].getHeight() / 2 - 4 + 15, anchor);
                            break;
                        case 3:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // 8 + timer % 3 cycles through images 8, 9 and 10 as the timer
                            // changes. For example, timer 7 gives 7 % 3 = 1, which is images[9].
                            // All three slots show the same frame.
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 50,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 120,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 190,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 4:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 50,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            // Only the middle slot becomes the still images[0], while the two
                            // outer slots keep cycling. It is drawn 15 pixels lower while timer is
                            // 0 or below.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 190,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 5:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // The left slot now switches to images[12] with the same 15 pixel drop
                            // at timer <= 0. The middle slot stays on images[0].
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[12], 50, splash.height / 2 - splash.images[12].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[12], 50, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 190,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 6:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[12], 50, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[0], 120, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            // The last slot settles on images[13], so at step 6 no slot is cycling
                            // any more.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[13], 190, splash.height / 2 - splash.images[13].getHeight() / 2 + 15, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[13], 190, splash.height / 2 - splash.images[13].getHeight() / 2, anchor);
                            break;
                        default:
                            break;
                    }
                }
                if (splash.layout == 1) {
                    switch (splash.step) {
                        case 0:
                            // For layout 1, images[0] is placed at a fixed 23 pixels above the
                            // midpoint, and images[1] is pinned to the top edge instead of being
                            // placed relative to images[0].
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2 - 23, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2, 0, anchor);
                            break;
                        case 1:
                            graphics.drawImage(splash.images[0], splash.width / 2, splash.height / 2 - 23, anchor);
                            graphics.drawImage(splash.images[1], splash.width / 2, 0, anchor);
                            graphics.drawImage(splash.images[2], splash.width / 2, splash.height - splash.images[2].getHeight(), anchor);
                            graphics.drawImage(splash.images[3], 0, splash.height - splash.images[3].getHeight(), 0);
                            graphics.drawImage(splash.images[4], splash.width - splash.images[4].getWidth(), splash.height - splash.images[4].getHeight(), 0);
                            break;
                        case 2:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // This is the same drop as in layout 0, but it happens after 9 ticks
                            // instead of 14.
                            if (splash.timer < 9) {
                                graphics.drawImage(splash.images[0], 35, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                                graphics.drawImage(splash.images[6], 88, splash.height / 2 - splash.images[6].getHeight() / 2 - 4, anchor);
                                graphics.drawImage(splash.images[7], 139, splash.height / 2 - splash.images[7].getHeight() / 2 - 4, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[0], 35, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            graphics.drawImage(splash.images[6], 88, splash.height / 2 - splash.images[6].getHeight() / 2 - 4 + 15, anchor);
                            graphics.drawImage(splash.images[7], 139, splash.height / 2 - splash.images[7].getHeight() / 2 - 4 + 15, anchor);
                            break;
                        case 3:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // This is the same three-frame cycle as in layout 0, using the
                            // narrower slot positions.
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 35,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 88,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 139,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 4:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 35,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            // The middle slot at x 88 settles first, dropping 15 pixels while
                            // timer <= 0, just as the x 120 slot does in layout 0.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 139,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 5:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            // The left slot at x 35 switches to images[12], as in layout 0 step 5.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[12], 35, splash.height / 2 - splash.images[12].getHeight() / 2 + 15, anchor);
                            } else {
                                graphics.drawImage(splash.images[12], 35, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            }
                            graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[8 + splash.timer % 3], 139,
                                    splash.height / 2 - splash.images[8 + splash.timer % 3].getHeight() / 2, anchor);
                            break;
                        case 6:
                            graphics.drawImage(splash.images[5], splash.width / 2, splash.height / 2 - splash.images[5].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[12], 35, splash.height / 2 - splash.images[12].getHeight() / 2, anchor);
                            graphics.drawImage(splash.images[0], 88, splash.height / 2 - splash.images[0].getHeight() / 2, anchor);
                            // The right slot at x 139 settles on images[13], so all three slots
                            // now show still images.
                            if (splash.timer <= 0) {
                                graphics.drawImage(splash.images[13], 139, splash.height / 2 - splash.images[13].getHeight() / 2 + 15, anchor);
                                break;
                            }
                            graphics.drawImage(splash.images[13], 139, splash.height / 2 - splash.images[13].getHeight() / 2, anchor);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 1:
                // The first of four identical loading screens (modes 1, 5, 7 and 10). A white 1
                // pixel line at y 280 shows the whole track, and a blue copy clipped to the
                // progress width covers it from the left.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("ĐANG TẢI ... ", 120, 258, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                // For example, cursorRow 4 gives a clip width of 240 * 4 / 10 = 96, so the first
                // 96 pixels turn blue. The multiplication comes before the division so that
                // integer division does not drop the progress to 0.
                graphics.setClip(0, 280, 240 * this.cursorRow / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                // The clip must be reset here, or the footer images drawn after the switch would
                // be limited to this 1 pixel row.
                ImageLoader.resetClip(graphics);
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.background2, 0, 0, 0);
                // Entry 3 is drawn with different colour arguments from every other entry.
                if (this.frameCounter2 == 3) {
                    ImageLoader.drawBorderedString(graphics, TextTable.menuItems[this.frameCounter2], 120, 256, -1, 16711680, Graphics.HCENTER | Graphics.TOP);
                } else {
                    ImageLoader.drawBorderedString(graphics, TextTable.menuItems[this.frameCounter2], 120, 256, 0, 16776960, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(16711680);
                // The arrows are 10 pixels from the text for three ticks out of every five and 15
                // pixels away for the other two, so they appear to pulse.
                if (frameCounter % 5 < 3) {
                    // The arrow positions come from the width of menuItems[1], not of the entry
                    // shown. This keeps the arrows in place when the selection changes.
                    graphics.drawString("<<", (240 - font.stringWidth(TextTable.menuItems[1])) / 2 - 10, 256, Graphics.RIGHT | Graphics.TOP);
                    graphics.drawString(">>", (240 + font.stringWidth(TextTable.menuItems[1])) / 2 + 10, 256, 0);
                } else {
                    graphics.drawString("<<", (240 - font.stringWidth(TextTable.menuItems[1])) / 2 - 15, 256, Graphics.RIGHT | Graphics.TOP);
                    graphics.drawString(">>", (240 + font.stringWidth(TextTable.menuItems[1])) / 2 + 15, 256, 0);
                }
                // A confirmState of 0 or below means no dialog, so only the menu is drawn.
                if (this.confirmState <= 0) {
                    break;
                }
                // Page 0 is confirmState 1 and page 1 is confirmState 2. Any higher value blacks
                // out the menu and draws nothing on top.
                final int page = this.confirmState - 1;
                final Image background = this.background;
                final int confirmPage = page;
                final Image image = background;
                final Graphics dialogGraphics = graphics;
                graphics.setColor(0);
                // The dialog first blacks out the whole screen, hiding the menu drawn above it.
                dialogGraphics.fillRect(0, 0, 240, 320);
                if (confirmPage == 0) {
                    dialogGraphics.setColor(-1);
                    // Anchor 17 is HCENTER | TOP. The two labels below sit at the bottom edge, red
                    // on the left and green on the right.
                    dialogGraphics.drawString("XÁC ĐỊNH THOÁTI RA ", 120, 149, 17);
                    dialogGraphics.setColor(16711680);
                    dialogGraphics.drawString("KO", 0, 298, 0);
                    dialogGraphics.setColor(65280);
                    dialogGraphics.drawString("OK ", 220, 298, 0);
                }
                if (confirmPage == 1) {
                    // The image is centred on the screen vertically by starting half its height
                    // above y 160.
                    dialogGraphics.drawImage(image, 120, 160 - image.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    dialogGraphics.setColor(65280);
                    dialogGraphics.drawString("XÁC ĐỊNH ", 0, 298, 0);
                    dialogGraphics.setColor(16711680);
                    dialogGraphics.drawString("THOÁT RA ", 200, 298, 0);
                    break;
                }
                break;
            case 3:
                // The help screen is drawn entirely by drawHelpScreen.
                drawHelpScreen(graphics);
                break;
            case 4:
                drawInfoScreen(graphics);
                break;
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("ĐANG TẢI ... ", 120, 258, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, 240 * this.cursorRow / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                ImageLoader.resetClip(graphics);
                break;
            case 6:
                drawMessageScroll(graphics);
                break;
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // Mode 7 is the same loading bar as mode 1, except the text is at y 296, below the
                // bar instead of above it.
                graphics.drawString("ĐANG TẢI  ... ", 120, 296, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, 240 * this.cursorRow / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                ImageLoader.resetClip(graphics);
                break;
            case 8:
                // renderScreen does all the drawing for mode 8.
                renderScreen(graphics);
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // The question is centred, with the two answer labels anchored to the bottom-left
                // and bottom-right corners.
                graphics.drawString("MỞ ÂM NHẠC ? ", 120, 160, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.drawString("OK ", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("KO", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("ĐANG TẢI ... ", 120, 258, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, 240 * this.cursorRow / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                ImageLoader.resetClip(graphics);
                break;
            case 11:
                try {
                    // The battle screen: a grey background with black strips 40 pixels tall at the
                    // top and bottom, and the board image starting just below the top strip.
                    graphics.setColor(8947848);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 40);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.drawImage(this.boardImage, 0, 40, 0);
                 
                    // Each active unit gets a coin image at a fixed spot on the board, drawn
                    // before the units so the units appear on top of it.
                    if (this.units[0].active) {
                        graphics.drawImage(this.coinImage, 124, 208, 0);
                    }
                    if (this.units[1].active) {
                        graphics.drawImage(this.coinImage, 27, 153, 0);
                    }
                    this.drawVisibleUnits(graphics);
                    if (this.activePlayer == 1) {
                        // The damage number follows the unit it belongs to by adding the camera
                        // shift to that unit's offset. The banner for units[1] is placed 20 pixels
                        // higher than the one for units[0].
                        this.drawBanner(graphics, "" + this.damage, this.units[1].offsetX + this.cameraX - 30, this.units[1].offsetY + this.cameraY - 70);
                    }
                    if (this.activePlayer == 0) {
                        this.drawBanner(graphics, "" + this.damage, this.units[0].offsetX + this.cameraX - 30, this.units[0].offsetY + this.cameraY - 50);
                    }
                    this.drawFrame(graphics, 0, 0, 45, 40, 0);
                    // The top-left bar grows rightward from x 53. For example, health 50 of 100
                    // gives a clip width of 93 * 50 / 100 = 46.
                    graphics.setClip(53, 15, 93 * this.units[1].health / this.units[1].maxHealth, 9);
                    // The fill is drawn through ImageLoader.drawTransformed with mode 2 inside the
                    // clip; the border is drawn after the clip is reset so that it is never cut.
                    ImageLoader.drawTransformed(graphics, this.barFill, (byte)2, 52, 15);
                    ImageLoader.resetClip(graphics);
                    ImageLoader.drawTransformed(graphics, this.barBorder, (byte)2, 48, 14);
                    this.drawFrame(graphics, 160, 280, 80, 40, 1);
                    // The bottom bars grow leftward from x 152, the right edge of a 93 pixel fill
                    // drawn from x 59. For example, health 30 of 60 gives width 46, clipped to x
                    // 106 to 152.
                    graphics.setClip(152 - 93 * this.units[0].health / this.units[0].maxHealth, 288, 93 * this.units[0].health / this.units[0].maxHealth, 9);
                    graphics.drawImage(this.barFill, 59, 288, 0);
                    // The second bar uses the same right-aligned scheme with the attackRange to
                    // detectRange ratio, and fills it with actionImage instead of barFill.
                    graphics.setClip(152 - 93 * this.units[0].attackRange / this.units[0].detectRange, 303, 93 * this.units[0].attackRange / this.units[0].detectRange, 9);
                    graphics.drawImage(this.actionImage, 59, 303, 0);
                    ImageLoader.resetClip(graphics);
                    // Both borders are drawn after the clip is reset, so they frame the bars at
                    // their full length.
                    graphics.drawImage(this.barBorder, 58, 287, 0);
                    graphics.drawImage(this.barBorder, 58, 302, 0);
                    if (currentMenu == 1) {
                        // GameData.rank - 1 indexes offsets, which has six entries, so ranks 1 to
                        // 6 stay in range.
                        final int rankIndex = GameData.rank - 1;
                        final Graphics graphics2 = graphics;
                        final GameCanvas gameCanvas = this;
                        // The offset raises arrowFrames[0] above the 31 pixel clip band that
                        // starts at y 104. For example, rank 2 gives 104 - 22 = 82, so the top 22
                        // pixels of the arrow are cut off.
                        final int[] offsets = { 37, 22, 31, 26, 0, 0 };
                        if (gameCanvas.animFrame == 1) {
                            graphics2.setColor(16777215);
                            graphics2.fillRect(0, 0, 240, 320);
                        }
                        if (gameCanvas.animFrame == 2) {
                            graphics2.setColor(0);
                            graphics2.drawLine(0, 120, 240, 120);
                        }
                        if (gameCanvas.animFrame == 3) {
                            graphics2.drawImage(gameCanvas.backdrops[0], 0, 113, 0);
                        }
                        if (gameCanvas.animFrame == 4) {
                            graphics2.drawImage(gameCanvas.backdrops[1], 0, 102, 0);
                        }
                        if (gameCanvas.animFrame == 5) {
                            graphics2.drawImage(gameCanvas.backdrops[1], 0, 102, 0);
                            graphics2.drawImage(gameCanvas.arrowFrames[1], 180, 104, 0);
                        }
                        if (gameCanvas.animFrame == 6) {
                            graphics2.drawImage(gameCanvas.backdrops[1], 0, 102, 0);
                            graphics2.setClip(0, 104, 240, 31);
                            // At stage 6 the arrow is at x 170, and from stage 7 on it is at x
                            // 160, so it shifts 10 pixels left in a single step.
                            graphics2.drawImage(gameCanvas.arrowFrames[0], 170, 104 - offsets[rankIndex], 0);
                        }
                        if (gameCanvas.animFrame >= 7) {
                            graphics2.drawImage(gameCanvas.backdrops[1], 0, 102, 0);
                            graphics2.setClip(0, 104, 240, 31);
                            graphics2.drawImage(gameCanvas.arrowFrames[0], 160, 104 - offsets[rankIndex], 0);
                        }
                        // From stage 9 on, this block runs after the stage 7 block and redraws the
                        // backdrop and arrow, then adds the experience text and bar inside the
                        // same clip band.
                        if (gameCanvas.animFrame > 8) {
                            graphics2.drawImage(gameCanvas.backdrops[1], 0, 102, 0);
                            graphics2.setClip(0, 104, 240, 31);
                            graphics2.drawImage(gameCanvas.arrowFrames[0], 160, 104 - offsets[rankIndex], 0);
                            ImageLoader.drawBorderedString(graphics2, "KINH NGHIỆM TRỊ GIÁ ： ", 8, 105, 4544781, -1, 0);
                            ImageLoader.drawBorderedString(graphics2, new StringBuffer().append(gameCanvas.units[0].moveState).append("/").append(100).toString(), 78, 105, 4544781, -1, 0);
                            graphics2.setColor(15972096);
                            graphics2.fillRect(8, 128, 150, 4);
                            graphics2.setColor(4848477);
                            // The bar width is 148 * moveState / 100. For example, moveState 50
                            // fills 74 of the 148 pixels. The preceding orange fill is the track
                            // behind it.
                            graphics2.setClip(9, 129, 148 * gameCanvas.units[0].moveState / 100, 2);
                            graphics2.fillRect(9, 129, 148, 2);
                        }
                        // Past stage 20 the clip is reset so that the prompt box can extend below
                        // the y 104 to 135 band.
                        if (gameCanvas.animFrame > 20) {
                            ImageLoader.resetClip(graphics2);
                            if (gameCanvas.levelUp) {
                                gameCanvas.drawTallFrame(graphics2, 30, 150, 180, 60);
                                graphics2.setColor(16777215);
                                graphics2.drawString("CẤP BẬC TĂNG LÊN ！ ", 120, 158, Graphics.HCENTER | Graphics.TOP);
                                graphics2.drawString("PHÍM BẤT KÌ", 120, 180, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                gameCanvas.drawTallFrame(graphics2, 30, 150, 180, 40);
                                graphics2.setColor(16777215);
                                graphics2.drawString("PHÍM BẤT KÌ", 120, 158, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        break;
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 12:
                // The sound toggle screen is drawn entirely by drawSoundToggle.
                drawSoundToggle(graphics);
                break;
            default:
                break;
        }
        // The result overlay stages 6 to 20 leave the clip narrowed to a band. Without this reset
        // the footer images would be cut off or hidden.
        ImageLoader.resetClip(graphics);
        if (this.footerLeft != null) {
            // Both footer images are optional and are drawn only when not null. The left one sits
            // in the bottom-left corner, and the right one is moved left by its own width so it
            // sits flush in the bottom-right corner.
            graphics.drawImage(this.footerLeft, 0, 320 - this.footerLeft.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        if (this.buttonImage != null) {
            graphics.drawImage(this.buttonImage, 240 - this.buttonImage.getWidth(), 320 - this.buttonImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

}
