/**
 * Plain data holder for sprite size, offsets, frame data, timings, references, kind and loop flag.
 */
public final class SpriteData {
    public int width, height;
    public int[] offsets;
    public byte[][] frameData;
    public int[][] frameTimes;
    public short[][] frameRefs;
    public byte kind;
    public boolean loop;
}
