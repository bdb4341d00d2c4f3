/**
 * Static helpers for a game: a 48-bit linear congruential generator for random numbers,
 * integer-to-text conversion in a given radix, loaders for length-prefixed arrays and frame-based
 * image data from a DataReader, run-length packing of 24-bit colours, and screen-layout and
 * tile-drawing helpers. The generator keeps its state in the static seed. Text conversion writes
 * into the shared static charBuffer. readImages drives readImage, which records each image's frame
 * count and flags in the byte array the caller passes in.
 */
public final class ImageUtils
{
	/**
	 * Maps a digit value to its character; index 10 gives 'a'.
	 */
	private static final char[] DIGITS = {
		'0' , '1' , '2' , '3' , '4' , '5' ,
		'6' , '7' , '8' , '9' , 'a' , 'b' ,
		'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
		'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
		'o' , 'p' , 'q' , 'r' , 's' , 't' ,
		'u' , 'v' , 'w' , 'x' , 'y' , 'z'
	};
	
	/**
	 * 33 chars fit the longest output: radix 2 gives 32 digits, plus the minus sign. Being static
	 * and shared, its contents are overwritten on every formatIntToString call.
	 */
	public static final char[] charBuffer = new char[33];
	
	// seed of the linear congruential random generator
	private static long seed = Platform.currentTimeMillis();

	static
	{
		// background and alpha colour masks, not used any further
		int[] lBGMask = { 0x7F0000, 0x7F7F00, 0x007F00 };
		int[] lMasks  = { 0xFF0000, 0xFFFF00, 0x00FF00 };
	}

	private static int nextRandomBits(int bits)
	{
		// Same multiplier and increment as java.util.Random; the mask keeps the state to 48 bits.
		seed = ((seed * 0x5DEECE66DL) + 0xBL) & ((1L << 48) - 1);
		// Returns the highest `bits` bits of the state, since they are the most random.
		return (int) (seed >>> (48 - bits));
	}

	public final static int nextBits(int nBits)
	{
		return nextRandomBits(nBits);
	}

	public final static int randomRange(int nStart, int nEnd)
	{
		// With 31 bits the value is never negative, so the result lies in nStart..nEnd inclusive;
		// e.g. (3,5) gives 3 plus a value from 0 to 2.
		return nStart + nextRandomBits(31) % (nEnd - nStart + 1);
	}

	public final static String formatIntToString(int i, int nRadix)
	{
		// Digits fill the buffer from its end backwards; the returned offset marks where the text
		// starts.
		int nOff = writeRadixDigits(i, nRadix, charBuffer, charBuffer.length);
		int nLen = charBuffer.length - nOff;
		return new String(charBuffer, nOff, nLen);
	}

	public final static int writeRadixDigits(int i, int nRadix, char[] aBuffer, int nOff)
	{
		if (nRadix < 1 || nRadix > 32)
		{
			nRadix = 10;
		}

		int nArrOff = nOff;
		boolean bNegate = false;

		if (i < 0)
		{
			bNegate = true;
			// Negating Integer.MIN_VALUE overflows and leaves it negative, so its lowest digit is
			// split off first. For radix 10, (-2147483648 + 10) % 10 is -8, giving '8', and i
			// becomes 214748364.
			i = -i;
			if (i < 0)
			{
				nArrOff--;
				aBuffer[nArrOff] = DIGITS[-(i + nRadix) % nRadix];
				i = -(i / nRadix);
			}
		}

		do
		{
			int nRemainder = i % nRadix;
			nArrOff--;
			aBuffer[nArrOff] = DIGITS[nRemainder];
			i /= nRadix;
		}
		while (i > 0);

		if (bNegate)
		{
			nArrOff--;
			aBuffer[nArrOff] = '-';
		}
		// The caller's text occupies aBuffer from the returned index up to nOff - 1.
		return nArrOff;
	}

	public final static void readImages(DataReader reader, Bitmap[] images, byte[] nFrameCountMasks, int nNumImages)
	{
		int i = 0;
		while (i < nNumImages)
		{
			new StringBuffer().append("readingImage:").append(i).toString();
			ImageUtils.readImage(reader, images, nFrameCountMasks, i, -1);
			int nFrameCount = nFrameCountMasks[i] & 0x7f;
			// Low 7 bits hold the frame count; the index skips past the slots the frames filled,
			// and is never less than one.
			i += Math.max(1, nFrameCount);
			while (nFrameCount > 1)
			{
				new StringBuffer().append("readingImageCV:").append(nFrameCount).toString();
				ImageUtils.readImage(reader, images, nFrameCountMasks, 0, -1);
				nFrameCount--;
			}
		}
	}

	/**
	 * Record layout: a flags byte, a short data length, the base frame bytes and, if flag bit 2 is
	 * set, a short frame count. Each later frame has an override count (an unsigned byte, with 0
	 * meaning a short follows) and then that many entries of a short index and a byte value. A
	 * negative nIgnoreFrame loads every frame into consecutive slots; otherwise only that frame is
	 * loaded.
	 */
	public final static void readImage(DataReader reader, Bitmap[] images, byte[] nFrameCountMasks, int nImage,
			int nIgnoreFrame)
	{
		byte nFlags = 0;
		short nFrameCount = 0;
		short nMask = 0;
	
		nFlags = reader.readByte();
		short nDataLength = reader.readShort();
		
		boolean bAllFrames = false;

		// Without flag bit 2 there is a single frame and no frame count, so only frame 0 can be
		// chosen.
		if ((nFlags & 2) == 0)
		{
			bAllFrames = true;
			nIgnoreFrame = 0;
		}

		// An empty record stores nothing, not even its frame-count entry.
		if (nDataLength == 0)
		{
			return;
		}

		byte[] xMainData = new byte[nDataLength];
		reader.readFully(xMainData);

		nFrameCount = 1;
		if (!bAllFrames)
		{
			nFrameCount = reader.readShort();
		}

		if (nIgnoreFrame < 0)
		{ // Read all frames
			int nImg = nImage;

			byte[] xData = new byte[nDataLength];
			for (int f = 0; f < nFrameCount; f++)
			{
				nMask = (short) (nMask | (1 << (0X08 + f)));
		
				// Each frame restarts from the base data, so overrides are relative to frame 0,
				// not cumulative.
				Platform.copyArray(xMainData, 0, xData, 0, xMainData.length);
				if (f > 0)
				{
					int nOverrideCount = reader.readUnsignedByte();
					if (nOverrideCount == 0)
					{
						nOverrideCount = (int) reader.readShort();
					}
					for (int j = 0; j < nOverrideCount; j++)
					{
						xData[(int) reader.readShort()] = reader.readByte();
					}
				}
				// A filled slot is kept, but its overrides are still consumed so the reader stays
				// aligned.
				if (images[nImg] == null)
				{
					images[nImg] = Platform.createImage(0,xData,0,xData.length);
				}
				nImg++;
			}
		}
		else
		{
			// This is a single frame here
			int f = 0;
			if (nIgnoreFrame > 0)
			{
				// Frames 1 to nIgnoreFrame-1 are skipped at 3 bytes per override; e.g. for
				// nIgnoreFrame 2, only frame 1 is skipped and f ends at 2.
				while (++f < nIgnoreFrame)
				{
					int nOverrideCount = reader.readUnsignedByte();
					if (nOverrideCount == 0)
					{
						nOverrideCount = (int) reader.readShort();
					}
					reader.skipBytes(nOverrideCount * 3);
				}

				int nOverrideCount = reader.readUnsignedByte();
				if (nOverrideCount == 0)
				{
					nOverrideCount = (int) reader.readShort();
				}
				for (int j = 0; j < nOverrideCount; j++)
				{
					xMainData[(int) reader.readShort()] = reader.readByte();
				}
			}

			nMask = (short) (nMask | (1 << (0X08 + nIgnoreFrame)));
			if (images[nImage + nIgnoreFrame] == null)
			{
				images[nImage + nIgnoreFrame] = Platform.createImage(0, xMainData, 0, xMainData.length);
			}

			// skip the override data of the remaining frames
			while (++f < nFrameCount)
			{
				int nOverrideCount = reader.readUnsignedByte();
				if (nOverrideCount == 0)
				{
					nOverrideCount = (int) reader.readShort();
				}
				reader.skipBytes(nOverrideCount * 3);
			}
		}

		nFrameCountMasks[nImage] = (byte) nFrameCount;
		nFrameCountMasks[nImage] = (byte) (nFrameCountMasks[nImage] | nMask);
		if ((nFlags & 4) != 0)
		{
			nFrameCountMasks[nImage] = (byte) (nFrameCountMasks[nImage] | 0X80);
		}
	}

	public final static Object[] appendElement(Object[] xArray, int nIndex, Object xValue)
	{
		if (nIndex == xArray.length)
		{
			// Grows to 2n+4, so 0 becomes 4 and 4 becomes 12; callers must keep the returned
			// array.
			Object[] xArray2 = new Object[nIndex * 2 + 4];
			Platform.copyArray(xArray, 0, xArray2, 0, nIndex);
			xArray = xArray2;
		}
		xArray[nIndex] = xValue;
		return xArray;
	}

	public final static byte[] readByteArray(DataReader reader)
	{
		// Every array reader uses a signed short length prefix.
		short nLength = reader.readShort();
		byte[] nArray = new byte[nLength];
		if (nLength > 0)
		{
			reader.readFully(nArray);
		}
		return nArray;
	}

	public final static short[] readShortArray(DataReader reader)
	{
		short nLength = reader.readShort();
		short[] nArray = new short[nLength];
		for (int j = 0; j < nLength; j++)
		{
			nArray[j] = reader.readShort();
		}
		return nArray;
	}

	public final static int[] readIntArray(DataReader reader)
	{
		short nLength = reader.readShort();
		int[] nArray = new int[nLength];
		for (int j = 0; j < nLength; j++)
		{
			// Each element is stored as a short and sign-extended to int.
			nArray[j] = reader.readShort();
		}
		return nArray;
	}

	public final static int[] readRawIntArray(DataReader reader)
	{
		short nLength = reader.readShort();
		int nArray[] = new int[nLength];
		for (int j = 0; j < nLength; j++)
		{
			nArray[j] = reader.readInt();
		}
		return nArray;
	}

	public final static String[] readStringArray(DataReader reader)
	{
		short nLength = reader.readShort();
		String[] sArray = new String[nLength];
		for (int j = 0; j < nLength; j++)
		{
			sArray[j] = reader.readUTF();
		}
		return sArray;
	}

	/**
	 * Packs each run as a count in the top byte (1 to 255) over a 24-bit colour. nIn must be
	 * non-empty and nOut large enough; e.g. {A,A,B} gives {2<<24|A, 1<<24|B}.
	 */
	public final static int[] runLengthEncode(int[] nIn, int[] nOut)
	{
		int nPixel = nIn[0];
		byte nCount = 1;
		int nCompressedIndex = 0;
		int nOffset = 1;
		while (nOffset < nIn.length)
		{
			if (nPixel == nIn[nOffset] && nCount != (byte) 0XFF)
			{
				nCount++;
				nOffset++;
			}
			else
			{
				nOut[nCompressedIndex++] = ((nCount << 24) & 0XFF000000) | (nPixel & 0X00FFFFFF);
				// nOffset is not advanced here, so the next pass counts the new pixel and the
				// count returns to 1.
				nCount = 0;
				nPixel = nIn[nOffset];
			}
		}
		if (nCount != 0)
		{
			nOut[nCompressedIndex++] = ((nCount << 24) & 0XFF000000) | (nPixel & 0X00FFFFFF);
		}
		int[] nFinalOut = new int[nCompressedIndex];
		Platform.copyArray(nOut, 0, nFinalOut, 0, nCompressedIndex);
		return nFinalOut;
	}

	public final static int runLengthLookup(int[] nTable, int nIndex)
	{
		int nOffset = -1;
		int nColumn = 0;
		// Adds run lengths until they exceed nIndex. With the {2,1} runs, index 2 stops at the
		// second run. nIndex must be below the total length.
		while ((nColumn += (nTable[++nOffset] >>> 24)) <= nIndex)
			;
		return nTable[nOffset] & 0X00FFFFFF;
	}

	public final static int computeOffset(int nTop, int nBottomMargin)
	{
		int nSpace = GameMain.screenHeight - nTop;

		// The bottom gap is the margin or the height of font 2 plus one pixel, whichever is
		// larger.
		int nSubOff = Math.max(nBottomMargin, BitmapFont.getHeight(2) + 1);
		return (nSpace - nSubOff);
	}

    public final static void drawTile(Bitmap aImage, int nDestX, int nDestY, int nColumns, int nRows, int nColumn, int nRow) {
		Painter g = Platform.getCanvas();
		// Tile size uses integer division, so leftover pixels at the right and bottom edges are
		// never drawn.
		int nTWidth = aImage.getWidth() / nColumns;
		int nTHeight = aImage.getHeight() / nRows;
		// anchor 20: top | left
        g.drawImageRegion(aImage,nColumn * nTWidth, nRow * nTHeight,nTWidth,nTHeight, 0, nDestX, nDestY, 20);
	}

}
