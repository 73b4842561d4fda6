/*
 * A grid unit that holds per-type stats, a screen position, a drawing offset and its own animated
 * sprite. The constructor builds the sprite, then initType fills stats from a type code. Each
 * tick, update advances the sprite and an idle counter that setAnim resets. move and moveStep
 * change the screen position and, through shiftOffset or shiftOffsetBy, the matching offset by the
 * same amount, and draw renders at the caller's origin plus that offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit
{
	/**
	 * setAnim compares against this, so asking for the current animation again does not restart it
	 * at frame 0; it starts at 0 to match the constructor's setAnimation(0).
	 */
	public int animIndex;
    public int screenX;
    public int screenY;
    public int offsetX;
    public int offsetY;
    public int hitWidth;
    public int hitHeight;
    /**
     * Counts update ticks since the last setAnim and stays in 0 to 500: the tick that would reach
     * 501 sets it back to 0.
     */
    private int idleTimer;
    public int health;
    public int maxHealth;
    public int mana;
    public int maxMana;
    public int attack;
    public int defence;
    public int experience;
    public int level;
    public int type;
    /**
     * stepX and stepY are the distances one move call adds to both the screen position and the
     * offset; most types set 16, and type 0 uses the tile size.
     */
    public int stepX;
    public int stepY;
    public byte faceDir;
    public boolean active;
    public AnimSprite sprite;
    public boolean acted;
    /**
     * The constructor zeroes maxRange and minRange before initType, so types without their own
     * range keep 0 to 0; types 2, 13 and 14 get 1 to 2.
     */
    int maxRange;
    int minRange;
    String label;
    int moveGroup;
    /**
     * Widths used to centre the two marker frames in draw, indexed by the same (frameCounter / 5)
     * % 2 as the image.
     */
    private static int[] frameOffsets;
    private static int[] AREA_EXP_REQUIREMENT;
    /**
     * Sets every reference field first, so initType and resetPosition run on a known base.
     */
    public Unit(int type, AnimSprite source)
    {
        animIndex = 0;
        active = false;
        sprite = null;
        acted = false;
        maxRange = 0;
        minRange = 0;
        label = null;
        moveGroup = 0;
        // The sprite starts at position 0,0, animation 0, frame 0, which agrees with animIndex 0.
        sprite = new AnimSprite(source);
        sprite.setPosition(0, 0);
        sprite.setAnimation(0);
        sprite.setFrame(0);
        // attack and defence are never set before this, so types that skip them, such as 20 and 31
        // to 44, keep Java's default 0 on a new unit.
        initType(type);
        resetPosition(0, 0);
        idleTimer = 0;
    }
    /**
     * The sprite stays null here and type is forced to 0, whose draw path uses the marker frames
     * instead of the sprite. setAnim touches the sprite only when the animation changes, so on
     * this unit it must only be called with animIndex's current value.
     */
    public Unit(int type)
    {
        animIndex = 0;
        active = false;
        sprite = null;
        acted = false;
        maxRange = 0;
        minRange = 0;
        label = null;
        moveGroup = 0;
        initType(0);
        resetPosition(0, 0);
        idleTimer = 0;
    }

    /**
     * Only level, experience, label, type and moveGroup are reset for every type. Any type without
     * a case keeps its other fields from before, and cases 31 to 44 set only health and ranges,
     * not active, sizes or facing.
     */
    private void initType(int unitType)
    {
        level = 1;
        experience = 0;
        label = null;
        type = unitType;
        moveGroup = 0;
        // Each case sets health and mana equal to their maxima, so a new unit starts full; types
        // with no case, such as 3, keep the constructor's values.
        switch (unitType)
        {
            case 0:
                active = true;
                acted = false;
                maxHealth = 1;
                health = maxHealth;
                maxMana = 1;
                mana = 1;
                attack = 0;
                defence = 0;
                // Type 0 is sized to one tile so it covers exactly one grid cell and moves one
                // cell per step.
                hitWidth = GameCanvas.tileSize;
                hitHeight = GameCanvas.tileSize;
                stepX = GameCanvas.tileSize;
                stepY = GameCanvas.tileSize;
                faceDir = 1;
                break;
            case 1:
                active = true;
                acted = false;
                label = "VÔ KỴ ";
                maxHealth = 9999;
                health = maxHealth;
                maxMana = 200;
                mana = 200;
                attack = 999;
                defence = 125;
                maxRange = 1;
                minRange = 0;
                hitWidth = 16;
                hitHeight = 16;
                stepX = 16;
                stepY = 16;
                faceDir = 1;
                break;
            case 2:
                active = true;
                acted = false;
                label = "THU C\301CH ";
                maxHealth = 9999;
                health = maxHealth;
                maxMana = 200;
                mana = 200;
                attack = 999;
                defence = 125;
                maxRange = 2;
                minRange = 1;
                hitWidth = 16;
                hitHeight = 16;
                stepX = 16;
                stepY = 16;
                faceDir = 1;
                break;
            case 4:
            	active = true;
            	acted = false;
            	label = "LẠC TIN";
            	maxHealth = 500;
            	health = maxHealth;
            	maxMana = 100;
            	mana = 100;
            	attack = 110;
            	defence = 50;
            	maxRange = 1;
            	minRange = 0;
            	hitWidth = 16;
            	hitHeight = 16;
            	stepX = 16;
            	stepY = 16;
            	faceDir = 1;
            	break;
            case 10:
            	active = true;
            	acted = false;
            	label = "BỘ BINH ";
            	maxHealth = 200;
            	health = maxHealth;
            	maxMana = 0;
            	mana = 0;
            	attack = 60;
            	defence = 30;
            	maxRange = 1;
            	minRange = 0;
            	hitWidth = 16;
            	hitHeight = 16;
            	stepX = 16;
            	stepY = 16;
            	faceDir = 1;
            	break;
            case 11:
            	active = true;
            	acted = false;
            	label = "ĐỘI TRƯỞNG ";
            	maxHealth = 300;
            	health = maxHealth;
            	maxMana = 0;
            	mana = 0;
            	attack = 100;
            	defence = 40;
            	maxRange = 1;
            	minRange = 0;
            	hitWidth = 16;
            	hitHeight = 16;
            	stepX = 16;
            	stepY = 16;
            	faceDir = 1;
            break;
            case 12:
            	active = true;
            	acted = false;
            	label = "KỴ BINH ";
            	maxHealth = 600;
            	health = maxHealth;
            	maxMana = 0;
            	mana = 0;
            	attack = 150;
            	defence = 100;
            	maxRange = 1;
            	minRange = 0;
            	hitWidth = 16;
            	hitHeight = 16;
            	stepX = 16;
            	stepY = 16;
            	faceDir = 1;
            break;
            case 13:
            	active = true;
            	acted = false;
            	label = "CUNG TIẾN";
            	maxHealth = 200;
            	health = maxHealth;
            	maxMana = 0;
            	mana = 0;
            	attack = 80;
            	defence = 20;
            	maxRange = 2;
            	minRange = 1;
            	hitWidth = 16;
            	hitHeight = 16;
            	stepX = 16;
            	stepY = 16;
            	faceDir = 1;
            break;
            case 14:
            	active = true;
            	acted = false;
            	label = "ĐỘI TRƯỞNG";
            	maxHealth = 800;
            	health = maxHealth;
            	maxMana = 0;
            	mana = 0;
            	attack = 200;
            	defence = 150;
            	maxRange = 2;
            	minRange = 1;
            	hitWidth = 16;
            	hitHeight = 16;
            	stepX = 16;
            	stepY = 16;
            	faceDir = 1;
            break;
            // Type 20 sets no attack, defence or range, so on a fresh unit all of these stay 0.
            case 20:
            	active = true;
            	acted = false;
            	label = "npc";
            	maxHealth = 200;
            	health = maxHealth;
            	maxMana = 0;
            	mana = 0;
            	hitWidth = 16;
            	hitHeight = 16;
            	stepX = 16;
            	stepY = 16;
            	faceDir = 1;
            	break;
            // These types leave active, acted, hit size, speed and faceDir as they were.
            case 31:
            case 32:
            case 34:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                maxHealth = 1;
                health = maxHealth;
                maxMana = 1;
                mana = 1;
                break;
        }
    }

    public final void update()
    {
        // Returning here also stops idleTimer, so an inactive unit's idle count holds where it
        // was.
        if (!active)
            return;
        // Type 111 is drawn but its animation is never advanced, nor is there one to advance on a
        // unit built without a sprite.
        if (type != 111 && sprite != null)
            sprite.update();
        idleTimer++;
        if (idleTimer > 500)
        {
        	idleTimer = 0;
        }
    }

    public final void setFaceDir(byte dir)
    {
        faceDir = dir;
    }

    private void resetPosition(int x, int y)
    {
        offsetX = 0;
        screenX = 0;
        offsetY = 0;
        screenY = 0;
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Example: with animIndex 2, setAnim(2) only clears idleTimer; setAnim(3) switches the sprite
     * to animation 3 at frame 0.
     */
    public final void setAnim(int anim)
    {
        if (animIndex != anim)
        {
        	animIndex = anim;
            sprite.setAnimation(anim);
            sprite.setFrame(0);
        }
        // Runs whether or not the animation changed, so any setAnim call counts as activity.
        idleTimer = 0;
    }

    /**
     * The bound is checked before the step, so a unit can pass it. With screenY 312 and stepY 16,
     * moving down gives 328. base, bx0, by0 and by1 are not read.
     */
    public final void move(int dir, int base, int bx0, int by0, int by1)
    {
        // Direction codes are 0 up, 1 down, 2 left and 3 right; any other value leaves the unit
        // unchanged. With screenX 224 and stepX 16, moving right gives 240, and a further right
        // move is refused.
        switch (dir)
        {
        case 0:
            if (screenY > 0)
            {
                screenY -= stepY;
                shiftOffset(dir);
            }
            break;

        case 1:
            // The limits 320 and 240 equal the height and width recorded by ImageSet.
            if (screenY < 320)
            {
                screenY += stepY;
                shiftOffset(dir);
            }
            break;

        case 2:
            if (screenX > 0)
            {
                screenX -= stepX;
                shiftOffset(dir);
            }
            break;

        case 3:
            if (screenX < 240)
            {
                screenX += stepX;
                shiftOffset(dir);
            }
            break;
        }
    }

    /**
     * This is the same as move, but with caller-supplied steps: dx for left and right, dy for up
     * and down.
     */
    public final void moveStep(int dir, int base, int bx0, int by0, int by1, int dx, int dy)
    {
        // Both the screen position and the offset change by the same dx or dy, so the drawn
        // position follows the logical one.
        switch (dir)
        {
        case 0:
            if (screenY > 0)
            {
                screenY -= dy;
                shiftOffsetBy(dir, dx, dy);
            }
            break;

        case 1:
            if (screenY < 320)
            {
                screenY += dy;
                shiftOffsetBy(dir, dx, dy);
            }
            break;

        case 2:
            if (screenX > 0)
            {
                screenX -= dx;
                shiftOffsetBy(dir, dx, dy);
            }
            break;

        case 3:
            if (screenX < 240)
            {
                screenX += dx;
                shiftOffsetBy(dir, dx, dy);
            }
            break;
        }
    }

    /**
     * Directions 0 and 1 change offsetY by stepY, and 2 and 3 change offsetX by stepX. These are
     * the same axes that move uses for screenY and screenX.
     */
    public final void shiftOffset(int dir)
    {
        switch (dir)
        {
        case 0:
            offsetY -= stepY;
            break;

        case 1:
            offsetY += stepY;
            break;

        case 2:
            offsetX -= stepX;
            break;

        case 3:
            offsetX += stepX;
            break;
        }
    }

    /**
     * Same axes as shiftOffset: dy moves offsetY for 0 and 1, and dx moves offsetX for 2 and 3.
     */
    public final void shiftOffsetBy(int dir, int dx, int dy)
    {
        switch (dir)
        {
        case 0:
            offsetY -= dy;
            break;

        case 1:
            offsetY += dy;
            break;

        case 2:
            offsetX -= dx;
            break;

        case 3:
            offsetX += dx;
            break;
        }
    }

    /**
     * Drawing uses the offset, not screenY or screenX. An inactive unit draws nothing.
     */
    public final void draw(Graphics g, int x, int y)
    {
        if (!active)
            return;
        // Example: drawing at origin 8,8 with offset 32,16 places the unit at 40,24.
        int _x = x + offsetX;
        int _y = y + offsetY;
        // Every nonzero type draws through the sprite, so those units need the sprite built by the
        // first constructor.
        if (type != 0)
        {
            sprite.draw(g, _x, _y);
            return;
        }
        // type 0 is a two-frame marker image, centred on the tile
        g.drawImage(GameCanvas.cursorFrames[(GameCanvas.frameCounter / 5) % 2], _x + GameCanvas.tileSize / 2 - frameOffsets[(GameCanvas.frameCounter / 5) % 2] / 2, _y + GameCanvas.tileSize / 2 - frameOffsets[(GameCanvas.frameCounter / 5) % 2] / 2, 0);
    }

    /**
     * These codes are public and not final; move and shiftOffset switch on their own literals 0 to
     * 3, not on these fields.
     */
    public static int FACE_LEFT = 0;
    public static int FACE_RIGHT = 1;
    public static int STATE_ATTACK = 2;
    public static int STATE_HURT = 3;
    public static int STATE_DIE = 4;
    public static int ANIM_ACTED = 13;
    public static int DIR_LEFT = 0;
    public static int DIR_RIGHT = 1;
    public static int DIR_DOWN = 3;
    public static int DIR_UP = 4;
    static {
        // With tileSize 16 and frame 0, the marker's left edge is at x + 8 - 20, that is x - 12.
        frameOffsets = (new int[] {
            40, 38
        });
    }
    static  {
    	AREA_EXP_REQUIREMENT = (new int[] {
            40, 100, 300, 500, 700, 900, 1000, 1500, 1700, 2000, 
            3000, 4000, 6000, 8000, 9000, 10000, 11000, 15000, 17000, 20000, 3000, 
            40000, 60000, 80000, 90000, 100000, 110000, 150000,170000, 200000
        });
    }
}
