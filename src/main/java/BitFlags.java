/**
 * True when the value has any of bits 2, 4 or 64 set.
 */
public final class BitFlags {

    public static final boolean hasFlag(int value) {
        if ((value & (64 | 4 | 2)) != 0) return true;
        return false;
    }

}
