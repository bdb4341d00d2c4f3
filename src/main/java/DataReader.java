/*
 * Wraps a DataInputStream so that each read swallows any exception, sets hasError and returns a
 * default of 0, false or an empty string. A caller can run a whole sequence of reads and check
 * hasError once at the end, because the flag is never cleared. After close the stream reference is
 * null, so later reads fail with a caught exception and only set the flag.
 */
import java.io.DataInputStream;

public final class DataReader {

    private DataInputStream input;
    /**
     * Set by any failed read, skip or readFully; when true, earlier results may be defaults rather
     * than stream data.
     */
    public boolean hasError;

    public DataReader(DataInputStream dataInputStream) {
        input = dataInputStream;
    }

    public final void close() {
        try {
            input.close();
        } catch (Exception ignored) {
        }
        input = null;
    }

    public final void skipBytes(int n) {
        try {
            // Skips by reading into a throwaway n-byte buffer; a negative n throws inside the try
            // and only sets hasError, as does reaching end of stream first.
            input.readFully(new byte[n]);
        } catch (Exception e) {
            hasError = true;
        }
    }

    public final boolean readBoolean() {
        boolean b = false;
        try {
            b = input.readBoolean();
        } catch (Exception e) {
            hasError = true;
        }
        return b;
    }

    public final byte readByte() {
        byte b = 0;
        try {
            b = input.readByte();
        } catch (Exception e) {
            hasError = true;
        }
        return b;
    }

    public final int readUnsignedByte() {
        int b = 0;
        try {
            b = input.readUnsignedByte();
        } catch (Exception e) {
            hasError = true;
        }
        return b;
    }

    public final short readShort() {
        short s = 0;
        try {
            s = input.readShort();
        } catch (Exception e) {
            hasError = true;
        }
        return s;
    }

    public final int readUnsignedShort() {
        int s = 0;
        try {
            s = input.readUnsignedShort();
        } catch (Exception e) {
            hasError = true;
        }
        return s;
    }

    public final int readInt() {
        int i = 0;
        try {
            i = input.readInt();
        } catch (Exception e) {
            hasError = true;
        }
        return i;
    }

    public final long readLong() {
        long l = 0;
        try {
            l = input.readLong();
        } catch (Exception e) {
            hasError = true;
        }
        return l;
    }

    public final void readFully(byte[] buffer, int ofs, int len) {
        try {
            // On end of stream, part of the buffer may already have been filled before the flag is
            // set.
            input.readFully(buffer, ofs, len);
        } catch (Exception e) {
            hasError = true;
        }
    }

    public final void readFully(byte[] buffer) {
        readFully(buffer, 0, buffer.length);
    }

    public final String readUTF() {
        String s = "";
        try {
            s = input.readUTF();
        } catch (Exception e) {
            hasError = true;
        }
        return s;
    }
}
