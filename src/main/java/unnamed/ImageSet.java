package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageSet
{
    GameCanvas owner;
	Image frames[];
	int originX;
    int originY;
    int screenWidth;
    int screenHeight;
    int variant;

	/**
	 * kind is not read. variant is still 0 at the check, so frames always load from /j/j0.png to
	 * /j/j13.png.
	 */
	public ImageSet(GameCanvas canvas, int kind)
	{
        owner = null;
        frames = null;
        originX = 0;
        originY = 0;
        screenWidth = 0;
        screenHeight = 0;
        variant = 0;
        owner = canvas;
        frames = new Image[14];
        if (this.variant == 0)
        {
            for (int i = 0;i < frames.length;i++)
            {
                frames[i] = loadImage(new StringBuffer().append("/j/j").append(i).append(".png").toString());
            }
        }
        if(this.variant==1)
        {
            for (int i = 0;i < frames.length;i++)
            {
                frames[i] = loadImage(new StringBuffer().append("/jx/j").append(i).append(".png").toString());
            }
        }
        originX = 0;
        originY = 0;
        screenWidth = 240;
        screenHeight = 320;
    }

    /**
     * Returns null if loading fails, after printing the path. Entries in frames can therefore be
     * null.
     */
    private static Image loadImage(String s)
    {
        Image image=null;
        try {     image=Image.createImage(s);
        } catch (IOException e) {
          System.out.println(new StringBuffer().append("createImage is failed!").append(s).toString());
        }
        return image;
    }
}
