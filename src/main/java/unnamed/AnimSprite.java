/*
 * An animated sprite: frames cut from one image strip, laid left to right, and animations that
 * list frames of that strip. The .sprite data file is read with DataInputStream, one unsigned
 * byte per value: frame width, frame height, animation count, then for each animation its frame
 * count followed by that many frame indices into the strip. A frame is drawn centred
 * horizontally on the given point and standing on it (its bottom edge at y).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimSprite
{
    private Image image;
    private int frameWidth;
    private int frameHeight;
    /**
     * animations[a] holds the strip indices of animation a's frames, in playing order.
     */
    private int[][] animations;
    private int animation;
    private int frame;
    private int posX;
    private int posY;

    public AnimSprite(String dataPath, String imagePath)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dataPath));
            frameWidth = in.readUnsignedByte();
            frameHeight = in.readUnsignedByte();
            animations = new int[in.readUnsignedByte()][];
            for (int a = 0; a < animations.length; a++)
            {
                animations[a] = new int[in.readUnsignedByte()];
                for (int f = 0; f < animations[a].length; f++)
                {
                    animations[a][f] = in.readUnsignedByte();
                }
            }
            in.close();
            image = Image.createImage(imagePath);
        }
        catch (IOException e)
        {
            System.out.println(new StringBuffer().append("AnimSprite load failed! ").append(dataPath).toString());
        }
    }

    /**
     * Shares the image and animation data of source, but keeps its own animation, frame and
     * position.
     */
    public AnimSprite(AnimSprite source)
    {
        image = source.image;
        frameWidth = source.frameWidth;
        frameHeight = source.frameHeight;
        animations = source.animations;
    }

    /**
     * An offset added to the point draw is given.
     */
    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    /**
     * The frame is kept; callers set it again with setFrame.
     */
    public void setAnimation(int anim)
    {
        animation = anim;
    }

    public void setFrame(int f)
    {
        frame = f;
    }

    /**
     * Steps to the next frame of the current animation, back to the first after the last.
     */
    public void update()
    {
        frame = (frame + 1) % animations[animation].length;
    }

    public void draw(Graphics g, int x, int y)
    {
        g.drawRegion(image, animations[animation][frame] * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,
                x + posX, y + posY, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
