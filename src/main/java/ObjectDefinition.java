/**
 * Holds one object's description as read from a data stream. readHeader takes the size and kind,
 * then readAttributes fills in flags and a tagged list of optional fields. Each attribute starts
 * with an id byte that decides how many bytes follow and which field they set; ids outside 0 to 23
 * set nothing and read no payload. Ids 6 to 9 load nested sprite data from numbered resources, and
 * ids 15 and 16 load textures through MenuScreen. copyFrom passes the attribute fields to another
 * definition.
 */
public final class ObjectDefinition
{

	public boolean	active;
	public int		flags;
	public int		width;
	public int		height;
	public int		kind;
	public int		priority;

	public int		frameCount;
	/**
	 * Stays -1 unless attribute 17 sets it.
	 */
	public int		index			= -1;
	public int		speed;
	public int		delay;
	public int		layer;
	public int		extra;

	public int[]	frameIndices;
	public int[]	colors;
	public boolean	loop			= false;
	public boolean	mirrored;
	public boolean	autoStart;
	public boolean	collidable;
	public boolean	stopOnHit;

	public SpriteData subBlockA;
	public SpriteData subBlockB;
	public SpriteData subBlockC;
	public SpriteData subBlockD;

	public Bitmap		image;
	public Bitmap		shadowImage;

	public int		anchorX;
	public int		anchorY;
	public int		rotation;
	public int[]	xOffsets;
	public int[]	yOffsets;
	public int		scale;

	/**
	 * Reads two ints and then one byte, so the stream must hold them in that order.
	 */
	public final ObjectDefinition readHeader(DataReader reader)
	{
		width = reader.readInt();
		height = reader.readInt();
		kind = (int) reader.readByte();
		return this;
	}

	public final ObjectDefinition readAttributes(DataReader header)
	{
		// Each byte read here is the index of a flag bit to set
		byte[] tempBuffer = ImageUtils.readByteArray(header);
		for (int i = 0; i < tempBuffer.length; i++)
		{
			// Bytes 0 and 3 give flags 9. Bits are ORed onto any flags already set, and Java masks
			// the shift to its low 5 bits.
			flags |= 1 << tempBuffer[i];
		}
		// The attribute count is a short that sits right after the flag bytes.
		short tempAttributeCount = header.readShort();
		for (int i = 0; i < tempAttributeCount; i++)
		{
			byte tempAttributeId = header.readByte();
			switch (tempAttributeId)
			{
			case 0:
				// The anchorX payload is one signed byte, while the anchorY payload below is a
				// full int.
				anchorX = (int) header.readByte();
				break;

			case 1:
				anchorY = (int) header.readInt();
				break;

			case 2:
				// This and the other array attributes are read by ImageUtils.readRawIntArray, and
				// the array it returns replaces any earlier one.
				xOffsets = ImageUtils.readRawIntArray(header);
				break;

			case 3:
				scale = (int) header.readInt();
				break;

			case 4:
				yOffsets = ImageUtils.readRawIntArray(header);
				break;

			case 5:
				rotation = (int) header.readInt();
				break;

			case 6:
				// The payload is a resource number appended to the second path, so 3 opens /o2d3.
				// The stream is closed once its sprite data has been read.
				byte tempSubBlockIndex = header.readByte();
				DataReader tempSubBlock = Platform
				.openResourceStream(ResourcePaths.paths[1]
				                                        + tempSubBlockIndex);
				subBlockA = new SpriteData();
				GameWorld.readSpriteData(tempSubBlock, subBlockA);
				tempSubBlock.close();
				break;

			case 7:
				tempSubBlockIndex = header.readByte();
				tempSubBlock = Platform.openResourceStream(ResourcePaths.paths[1]
				                                                               + tempSubBlockIndex);
				subBlockB = new SpriteData();
				GameWorld.readSpriteData(tempSubBlock, subBlockB);
				tempSubBlock.close();
				break;

			case 8:
				tempSubBlockIndex = header.readByte();
				tempSubBlock = Platform.openResourceStream(ResourcePaths.paths[1]
				                                                               + tempSubBlockIndex);
				subBlockC = new SpriteData();
				GameWorld.readSpriteData(tempSubBlock, subBlockC);
				tempSubBlock.close();
				break;

			case 9:
				tempSubBlockIndex = header.readByte();
				tempSubBlock = Platform.openResourceStream(ResourcePaths.paths[1]
				                                                               + tempSubBlockIndex);
				subBlockD = new SpriteData();
				GameWorld.readSpriteData(tempSubBlock, subBlockD);
				tempSubBlock.close();
				break;

			case 10:
				mirrored = header.readBoolean();
				break;

			case 11:
				autoStart = header.readBoolean();
				break;

			case 12:
				layer = header.readInt();
				break;

			case 13:
				collidable = header.readBoolean();
				break;

			case 14:
				stopOnHit = header.readBoolean();
				break;

			case 15:
				// The texture id is read as a short.
				image = MenuScreen.loadTexture(header.readShort());
				break;

			case 16:
				shadowImage = MenuScreen.loadTexture(header.readShort());
				break;

			case 17:
				index = (int) header.readInt();
				break;

			case 18:
				speed = (int) header.readInt();
				break;

			case 19:
				delay = (int) header.readInt();
				break;

			case 20:
				frameIndices = ImageUtils.readRawIntArray(header);
				break;

			case 21:
				colors = ImageUtils.readRawIntArray(header);
				break;

			case 22:
				extra = (int) header.readInt();
				break;

			case 23:
				loop = header.readBoolean();
				break;
			}
		}

		return this;
	}

	/**
	 * Copies the attribute fields only; width, height, kind, priority, frameCount and active stay
	 * as they were on the target.
	 */
	public static final void copyFrom(ObjectDefinition source, ObjectDefinition target)
	{
		target.flags = source.flags;
		target.anchorX = source.anchorX;
		target.anchorY = source.anchorY;
		target.rotation = source.rotation;
		// Arrays, sprite data and images are shared by reference, so changing an element through
		// one definition shows in both.
		target.xOffsets = source.xOffsets;
		target.yOffsets = source.yOffsets;
		target.scale = source.scale;
		target.subBlockA = source.subBlockA;
		target.subBlockB = source.subBlockB;
		target.subBlockC = source.subBlockC;
		target.subBlockD = source.subBlockD;
		target.mirrored = source.mirrored;
		target.autoStart = source.autoStart;
		target.speed = source.speed;
		target.delay = source.delay;
		target.layer = source.layer;
		target.collidable = source.collidable;
		target.stopOnHit = source.stopOnHit;
		target.image = source.image;
		target.shadowImage = source.shadowImage;
		target.index = source.index;
		target.colors = source.colors;
		target.frameIndices = source.frameIndices;
		target.extra = source.extra;
		target.loop = source.loop;
	}
}
