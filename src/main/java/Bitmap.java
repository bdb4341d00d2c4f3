/*
 * Wraps a platform Image so other code gets its size and its ARGB pixels through one type, while
 * the image itself stays public for direct drawing.
 */
import javax.microedition.lcdui.Image;

public final class Bitmap
{

	public Image image;

	public Bitmap(Image impl)
	{
		this.image = impl;
	}

	public final int getWidth()
	{
		return image.getWidth();
	}

	public final int getHeight()
	{
		return image.getHeight();
	}

	public final void getPixels(int[] argb, int offset, int scanlength, int x, int y, int width,
		int height)
	{
		image.getRGB(argb, offset, scanlength, x, y, width, height);
	}
}
