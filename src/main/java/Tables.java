/**
 * Shared constant tables of item bytes and per-level hint values.
 */
public interface Tables
{
	byte[] ITEM_BYTES = new byte[]
	{
			14, 8, 5,
			};
	int[] LEVEL_HINT_TABLES = new int[] { 10, 8, 9, 11, 10, 9, 8, 11 };
}
