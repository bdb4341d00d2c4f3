/*
 * Holds one menu screen as a list of Command items, lays them out, moves the selection or scroll
 * on key codes, and paints through its listener. Callers add items and then call show, which also
 * resets the scroll, or refresh. layout wraps each item's text with splitLines and stacks the
 * items, or with flag 0x200 keeps each item's own position. handleKey and activate report choices
 * to the listener, and a type 3 command with a target makes GameMain switch to that form. paint
 * clips to the scrolled window, then draws the arrows and the two soft keys over the whole screen.
 */
import java.util.Vector;

// a screen of the menus: a list, a text panel, a dialog, or (0x200) items placed by their own x and y
public final class Form
{
	public int x, y;
	public int width, height;
	public int visibleHeight;
	public int anchor;
	public int flags;
	/**
	 * -1 means no selection; layout copies it into selected only when it indexes an existing item.
	 */
	public int selectedIndex = -1;
	public int defaultFocus;
	public Command selected;
	public Vector items = new Vector();
	/**
	 * Read from GameMain.instance when the form is constructed, so a form built before that field
	 * is set keeps null.
	 */
	public GameMain listener = GameMain.instance;
	public Command acceptCommand, backCommand;
	// optional left and right pager, stepped by GameMain.onKey
	public int[] frameSequence;
	public int seqPos, frameValue;
	public boolean forward, reverseDir;
	/**
	 * Pixels scrolled off the top; text scrolling clamps it to 0..contentHeight - visibleHeight,
	 * and scrollTo moves it to show the list selection.
	 */
	int scroll;
	private int contentHeight;

	public Form(int width, int height)
	{
		this.width = width;
		this.height = height;
		visibleHeight = height;
	}

	public final Command addCommand(Command command)
	{
		items.addElement(command);
		return command;
	}

	public final void addText(String text, int font)
	{
		// Type 1 items are labels, which isSelectable skips; their value byte holds the font.
		Command label = addCommand(new Command(1, text));
		label.value = (byte) font;
	}

	public final void addTitle(String text)
	{
		addText(text, 2);
		// addText appends, so lastItem is the label just added.
		lastItem().highlighted = true;
	}

	public final void setText(String text, int font)
	{
		items.removeAllElements();
		addText(text, font);
	}

	public final Command getItem(int i)
	{
		return (Command) items.elementAt(i);
	}

	public final Command lastItem()
	{
		return (Command) items.lastElement();
	}

	public final void show()
	{
		// A form shown again starts at the top, while refresh keeps the current scroll.
		scroll = 0;
		layout();
	}

	public final void refresh()
	{
		layout();
	}

	private boolean placesItems()
	{
		return (flags & 0x200) != 0;
	}

	public final void layout()
	{
		int cursor = 0;
		for (int i = 0; i < items.size(); i++)
		{
			Command item = getItem(i);
			// Wrapped again on every layout to the width less the margin on both sides, e.g. width
			// 176 and marginX 4 give 168.
			if (item.type != 8 && item.image == null)
				item.lines = splitLines(item.getText(), width - 2 * item.marginX, item.getFont());
			if (placesItems())
			{
				// an item without a position follows the one before it; a negative y moves it up
				if (item.y <= 0)
					item.y = (short) (cursor + item.y);
				// The cursor follows this item's bottom even when its y was given, so the next
				// unpositioned item stacks under it; the y written back is reused by later layouts
				// once positive.
				cursor = item.y + item.getHeight();
				if (item.x == 0 && item.type != 8)
					item.x = (short) x;
			}
			else
			{
				// With anchor bit 1 the x is the form's centre, and paint shifts the whole form
				// left by half its width.
				item.x = (short) ((anchor & 1) != 0 ? width / 2 : item.marginX);
				item.y = (short) cursor;
				cursor += item.getHeight();
			}
		}
		// Used by the text-scroll clamp and by paint to decide on the down arrow.
		contentHeight = cursor;
		if (selectedIndex >= 0 && selectedIndex < items.size())
			selected = getItem(selectedIndex);
		scrollTo(selected);
	}

	private void scrollTo(Command item)
	{
		// Only list forms (0x20) that flow their items follow the selection.
		if (item == null || placesItems() || (flags & 0x20) == 0)
			return;
		// E.g. scroll 0, visibleHeight 100, an item at y 90 and 20 high gives scroll 10.
		if (item.y < scroll)
			scroll = item.y;
		if (item.y + item.getHeight() > scroll + visibleHeight)
			scroll = item.y + item.getHeight() - visibleHeight;
	}

	private static boolean isSelectable(Command item)
	{
		return item.type != 1 && item.type != 9;
	}

	public final void handleKey(int key)
	{
		boolean list = (flags & 0x20) != 0;
		switch (key)
		{
		case 3:
		case 17:
		case 9:
		case 18:
			int step = key == 3 || key == 17 ? -1 : 1;
			if (list)
			{
				// Searches in the step's direction without wrapping; if nothing selectable is
				// found, the selection stays unchanged.
				for (int i = selectedIndex + step; i >= 0 && i < items.size(); i += step)
				{
					if (isSelectable(getItem(i)))
					{
						selectedIndex = i;
						selected = getItem(i);
						scrollTo(selected);
						break;
					}
				}
			}
			else
			{
				// Forms that are not lists scroll one line of font 1 per key.
				scroll += step * BitmapFont.getHeight(1);
				scroll = Math.max(0, Math.min(scroll, contentHeight - visibleHeight));
			}
			return;
		case 5:
		case 19:
		case 7:
		case 20:
			if (list && selected != null && selected.choices != null)
			{
				int count = selected.choices.length;
				// Adding count - 1 steps back without a negative remainder, e.g. count 3 and value
				// 0 give 2.
				selected.select((selected.value + (key == 5 || key == 19 ? count - 1 : 1)) % count);
				layout();
				listener.onMenuSelect(selected, this);
			}
			return;
		case 6:
		case 16:
		case 14:
			// Outside a list, or with a label selected, the key fires the accept soft key.
			if (list && selected != null && isSelectable(selected))
				activate(selected);
			else
				activate(acceptCommand);
			return;
		case 15:
			activate(backCommand);
			return;
		}
	}

	private void activate(Command command)
	{
		if (command == null)
			return;
		listener.onMenuSelect(command, this);
		// The listener hears the command before the form switch.
		if (command.type == 3 && command.target != null)
			GameMain.instance.setForm(command.target);
	}

	public final void paint(Painter g)
	{
		int w = GameMain.screenWidth, h = GameMain.screenHeight;
		if (!placesItems())
		{
			// The clip starts at y = scroll in translated coordinates, which is the form's top on
			// screen.
			g.translate((anchor & 1) != 0 ? x - width / 2 : x, y - scroll);
			g.setClip(0, scroll, width, visibleHeight);
		}
		for (int i = 0; i < items.size(); i++)
		{
			Command item = getItem(i);
			// centred items stand at the form's x; placed items left-aligned at their own
			boolean centred = placesItems() ? item.image != null || item.x == x : (anchor & 1) != 0;
			listener.paintItem(this, item, centred ? 17 : 20);
		}
		// Undoes whatever offset is current so the arrows and soft keys use screen coordinates.
		g.translate(-g.getOffsetX(), -g.getOffsetY());
		g.setClip(0, 0, w, h);
		// The pager arrows appear only when a frameSequence exists.
		listener.paintScrollArrows(this, scroll + visibleHeight < contentHeight, scroll > 0,
				frameSequence != null && forward, frameSequence != null && reverseDir);
		paintSoftKey(g, acceptCommand, 2, 36);
		paintSoftKey(g, backCommand, w - 2, 40);
	}

	private static void paintSoftKey(Painter g, Command command, int x, int anchor)
	{
		if (command == null)
			return;
		int bottom = GameMain.screenHeight - 1;
		if (command.image != null)
			g.drawImage(command.image, x, bottom, anchor);
		else
			BitmapFont.drawString(2, command.getText(), x, bottom, anchor);
	}

	// wraps one paragraph to the width, measured with the bitmap font
	public static final String[] splitLines(String text, int width, int font)
	{
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length())
		{
			int end = text.length();
			// Cuts back to the last space after start, or one character at a time when there is
			// none, e.g. an overwide "ab cd" becomes "ab".
			while (end > start && BitmapFont.stringWidth(font, text.substring(start, end)) > width)
			{
				int space = text.lastIndexOf(' ', end - 1);
				end = space > start ? space : end - 1;
			}
			// A single character wider than the width still makes a line, so the loop always
			// advances.
			if (end == start)
				end = start + 1;
			lines.addElement(text.substring(start, end));
			start = end;
			// Spaces at a break are dropped rather than starting the next line.
			while (start < text.length() && text.charAt(start) == ' ')
				start++;
		}
		// Empty text still yields one line.
		if (lines.isEmpty())
			lines.addElement("");
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
