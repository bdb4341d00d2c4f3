/**
 * Fills kind, size and offset from a byte, short and int, then returns itself.
 */
public final class RecordHeader
{
	public int kind;

	public int size;

	public int offset;

	public final RecordHeader read(DataReader reader)
	{
		kind = reader.readByte();
		size = reader.readShort();
		offset = reader.readInt();
		return this;
	}
}
