// one item of a Form: a list entry, a label, an image button, a sprite or a selector
public final class Command
{
	// 0 list entry, 1 label in font value, 3 go to target, 4 image button, 8 sprite, 9 decoration
	public int type;
	public byte tag;
	// selector state; the font of a label
	public byte value;
	public String[] labels;
	// index into labels; a sprite item keeps it in the upper 16 bits
	public int textIndex;
	public Form target;
	public int marginX, marginY;
	// position: inside the form, or on the screen in a form that places its items itself
	public short x, y;
	public boolean highlighted;
	public int style;
	public int align;
	// caption of a selector
	public int captionId;
	public Object sprite;
	public String text;
	public Bitmap image;
	// the label ids a selector steps through
	public int[] choices;
	// the text wrapped to the form's width by Form.layout
	public String[] lines;

	public Command(int type, int textId)
	{
		this.type = type;
		textIndex = textId;
		labels = GameMain.strings[0];
	}

	public Command(int type, String text)
	{
		this.type = type;
		this.text = text;
	}

	public Command(int type, Bitmap image)
	{
		this.type = type;
		this.image = image;
	}

	// the last two arguments are not read
	public Command(int type, Sprite sprite, int textId, int unused1, int unused2)
	{
		// The type argument is not read either; a sprite item is always type 8.
		this.type = 8;
		this.sprite = sprite;
		// The id sits in the upper 16 bits and comes back by an arithmetic shift, so ids from
		// -32768 to 32767 survive; labels stay null here, so getText gives null until labels are
		// set.
		textIndex = textId << 16;
	}

	public Command(int type, int[] choices)
	{
		this.type = type;
		this.choices = choices;
		labels = GameMain.strings[0];
	}

	public final void select(int v)
	{
		// Stored as a byte, so v must be 0 to 127 to stay a valid index into choices.
		value = (byte) v;
	}

	// text shown for this item
	public final String getText()
	{
		if (choices != null)
			return labels[captionId] + ": " + labels[choices[value]];
		// Text set directly wins over labels; with neither, the result is null.
		if (text != null || labels == null)
			return text;
		return labels[type == 8 ? textIndex >> 16 : textIndex];
	}

	public final int getFont()
	{
		return type == 1 ? value : 2;
	}

	// height of the item in a form's flow
	public final int getHeight()
	{
		// A sprite item takes no room in the flow, since it draws at its own position.
		if (type == 8)
			return 0;
		if (image != null)
			return image.getHeight() + 2 * marginY;
		return (lines == null ? 1 : lines.length) * BitmapFont.getHeight(getFont()) + 2 * marginY;
	}

	public final void paint(Painter g, int anchor, boolean selected)
	{
		if (type == 8)
		{
			// the sprite carries its own position; a main menu picture shows only while selected
			if (style != 2 || selected)
				((Sprite) sprite).drawAt(0, 0);
			if (style == 2 && selected)
				BitmapFont.drawString(2, getText(), x, y, 20);
			return;
		}
		if (image != null)
		{
			g.drawImage(image, x, y + marginY, anchor);
			if (selected)
			{
				g.setColor(0xffffff);
				// With bit 1 of anchor set, x is the centre of the image.
				int left = (anchor & 1) != 0 ? x - image.getWidth() / 2 : x;
				g.drawRect(left - 2, y, image.getWidth() + 3, image.getHeight() + 2 * marginY);
			}
			return;
		}
		String[] rows = lines;
		if (rows == null)
			rows = new String[] { getText() };
		int font = getFont();
		int lineHeight = BitmapFont.getHeight(font);
		int top = y + marginY;
		for (int i = 0; i < rows.length; i++)
		{
			if (selected || highlighted)
			{
				int w = BitmapFont.stringWidth(font, rows[i]);
				g.setColor(selected ? 0x2f9c8c : 0x05524a);
				// The bar reaches 3 pixels past the text on each side and 1 above and below.
				g.fillRect(((anchor & 1) != 0 ? x - w / 2 : x) - 3, top - 1, w + 6, lineHeight + 2);
			}
			BitmapFont.drawString(font, rows[i], x, top, anchor);
			top += lineHeight;
		}
	}
}
