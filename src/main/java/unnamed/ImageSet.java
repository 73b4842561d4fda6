package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageSet
{
    GameCanvas owner;
	Image images[];
	int step;
    int timer;
    int width;
    int height;
    int layout;

	/**
	 * kind is not read. layout is still 0 at the check, so images always load from /j/j0.png to
	 * /j/j13.png.
	 */
	public ImageSet(GameCanvas canvas, int kind)
	{
        owner = null;
        images = null;
        step = 0;
        timer = 0;
        width = 0;
        height = 0;
        layout = 0;
        owner = canvas;
        images = new Image[14];
        if (this.layout == 0)
        {
            for (int i = 0;i < images.length;i++)
            {
                images[i] = loadImage(new StringBuffer().append("/j/j").append(i).append(".png").toString());
            }
        }
        if(this.layout==1)
        {
            for (int i = 0;i < images.length;i++)
            {
                images[i] = loadImage(new StringBuffer().append("/jx/j").append(i).append(".png").toString());
            }
        }
        step = 0;
        timer = 0;
        width = 240;
        height = 320;
    }

    /**
     * Returns null if loading fails, after printing the path. Entries in images can therefore be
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
