/*
 * Passes drawing calls to a Graphics held in a public field, unwrapping each Bitmap to its Image
 * and picking fonts by index from Platform.fonts. The field must be set before any call, or the
 * call throws NullPointerException.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter
{

	public Graphics graphics;

	/**
	 * Reports the current translation, which grows with each translate call rather than being
	 * replaced.
	 */
	public final int getOffsetX()
	{
		return graphics.getTranslateX();
	}
	
	public final int getOffsetY()
	{
		return graphics.getTranslateY();
	}

	public final void drawImage(Bitmap image, int x, int y, int anchor)
	{
		graphics.drawImage(image.image, x, y, anchor);
	}

	public final void drawImageRegion(Bitmap image, int x_src, int y_src, int width, int height,
		int transform, int x_dest, int y_dest, int anchor)
	{
		graphics.drawRegion(image.image, x_src, y_src, width, height, transform, x_dest, y_dest,
			anchor);
	}

	public final void setColor(int colorRgb)
	{
		graphics.setColor(colorRgb);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public final void translate(int x, int y)
	{
		graphics.translate(x, y);
	}
	
	public final void drawText(int fontIndex, String text, int x, int y, int anchor)
	{
		// The font stays set on the Graphics after this call, so any later text uses it too.
		graphics.setFont(Platform.fonts[fontIndex]);
		graphics.drawString(text, x, y, anchor);
	}
}
