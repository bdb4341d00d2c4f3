/**
 * Reads and writes big-endian booleans, bytes, ints, longs and byte runs over a caller-supplied
 * array, moving one shared cursor. reset must come first to attach the array and set the cursor.
 * Reads and writes both advance position, so mixing them walks through the same bytes. Going past
 * the end of the array throws ArrayIndexOutOfBoundsException.
 */
public final class ByteStream
{

  private byte[]  buffer;
  public int      position;

  public final void reset(byte[] data, int startIndex, int byteOffset)
  {
    this.buffer = data;

    position = startIndex;
  }

  public final boolean readBoolean()
  {
    byte tempByteValue = readByte();

    // Any nonzero byte reads as true, not just 1.
    if (tempByteValue != 0) return true;

    return false;
  }

  public final byte readByte()
  {
    return buffer[position++];
  }

  public final int readInt()
  {
    // The first byte becomes the top 8 bits. The 0xff masks stop sign extension, so bytes 0x00
    // 0x00 0x01 0xFF give 511.
    return ((buffer[position++] & 0xff) << 24 | (buffer[position++] & 0xff) << 16
        | (buffer[position++] & 0xff) << 8 | (buffer[position++] & 0xff) << 0);
  }

  public final long readLong()
  {
    // Each byte is widened to long before its shift, because an int shift by 56 would wrap to a
    // shift by 24.
    return ((long) (buffer[position++] & 0xff) << 56
        | (long) (buffer[position++] & 0xff) << 48 | (long) (buffer[position++] & 0xff) << 40
        | (long) (buffer[position++] & 0xff) << 32 | (long) (buffer[position++] & 0xff) << 24
        | (long) (buffer[position++] & 0xff) << 16 | (long) (buffer[position++] & 0xff) << 8 | (long) (buffer[position++] & 0xff) << 0);
  }

  /**
   * Here position is the offset into value; the stream's own cursor is this.position, and it moves
   * on by length.
   */
  public final void readBytes(byte[] value, int position, int length)
  {
    Platform.copyArray(buffer, this.position, value, position, length);
    this.position += length;
  }

  public final void writeBoolean(boolean value)
  {
    writeByte((value) ? 1 : 0);
  }

  public final void writeByte(int value)
  {
    buffer[position++] = (byte) value;
  }

  public final void writeInt(int value)
  {
    // Writes the high byte first, matching readInt, so a written value reads back unchanged.
    buffer[position++] = (byte) (value >>> 24 & 0xff);
    buffer[position++] = (byte) (value >>> 16 & 0xff);
    buffer[position++] = (byte) (value >>> 8 & 0xff);
    buffer[position++] = (byte) (value >>> 0 & 0xff);
  }

  public final void writeLong(long value)
  {
    buffer[position++] = (byte) (value >>> 56 & 0xff);
    buffer[position++] = (byte) (value >>> 48 & 0xff);
    buffer[position++] = (byte) (value >>> 40 & 0xff);
    buffer[position++] = (byte) (value >>> 32 & 0xff);
    buffer[position++] = (byte) (value >>> 24 & 0xff);
    buffer[position++] = (byte) (value >>> 16 & 0xff);
    buffer[position++] = (byte) (value >>> 8 & 0xff);
    buffer[position++] = (byte) (value >>> 0 & 0xff);
  }

  public final void writeBytes(byte[] value, int position, int length)
  {
    // Copies from value at the given offset to the stream's cursor, then advances the cursor past
    // the copied bytes.
    Platform.copyArray(value, position, buffer, this.position, length);
    this.position += length;
  }
}
