public final class RequestSigner {

    public static String paramName;
    public static long sessionHigh;
    public static int sessionLow;
    public static int nonce;

    /**
     * paramName must be set before this call: parseGameId calls indexOf on it, so a null throws.
     * The result has the form name=token&l=language&s=checksum.
     */
    public static final String buildQuery(int version, String language) {
        String v = createSessionToken();
        int hash = computeHash(v);
        String s = checksumHex(version, hash);

        StringBuffer buffer;
        (buffer = new StringBuffer()).append(paramName);
        buffer.append("=");
        buffer.append(v);
        buffer.append("&l=");
        buffer.append(language);
        buffer.append("&s=");
        buffer.append(s);

        String query;
        return query = buffer.toString();
    }

    /**
     * Derives a small deterministic "hash" from the hex token string plus the
     * current parameter name.
     */
    private static int computeHash(String token) {
        final String alphabet = "0123456789abcdef";

        // Only the first 16 characters, the sessionHigh part of the token, are read.
        long rawValue = 0L;

        // Fold the hex string into a single integer (shifting after each digit)
        for (int i = 0; i < token.length() && i < 16; i++) {
            int idx = alphabet.indexOf(token.charAt(i));
            rawValue = (rawValue | (idx & 0xF)) << 4;
        }

        int h = (int) rawValue + 19760418;
        if (h == 0) h = 19760418;

        // Generate two multiplicative constants
        int a = h;
        int k1 = (a * 3) * a + a;
        int k2 = (a * 7) * a + a;

        // Get iteration count from the parameter name
        int rounds = parseGameId(paramName);

        // Iterate the mixing function
        int state = h;
        for (int r = 0; r < rounds; r++) {
            state = ((state * k1) + k2) >> 4;
        }

        return state;
    }

    /**
     * Looks for a "GID=" entry in the parameter name and yields the number of
     * mixing rounds for computeHash(); the value is always 0.
     */
    private static int parseGameId(String text) {
        int pos;
        if ((pos = text.indexOf("GID=")) < 0) {
            return 0;
        }

        pos += 4;
        int end;
        if ((end = text.indexOf("&", pos)) < 0) {
            text.length();
        }

        return 0;
    }

    /**
     * Builds a hexadecimal string: a 2-digit checksum of the bytes of the
     * XOR of the supplied values, followed by that XOR value in hex.
     */
    private static String checksumHex(int a, int b) {
        int x = a ^ b;

        int sum =
                (x & 0xFF) +
                        ((x >> 8) & 0xFF) +
                        ((x >> 16) & 0xFF) +
                        ((x >> 24) & 0xFF);

        // Makes the four bytes of x plus check sum to 0 mod 256. Example: x = 0x01020304 gives sum
        // 10 and check 246 (f6).
        int check = (256 - (sum & 0xFF)) & 0xFF;

        StringBuffer buffer = new StringBuffer();

        String hexTrc;
        // check is in 0..255; the leading 0 pads a one-digit form to two characters.
        if ((hexTrc = ImageUtils.formatIntToString(check, 16)).length() != 2)
            buffer.append('0');
        buffer.append(hexTrc);

        // Append hex of x
        String hexFin = ImageUtils.formatIntToString(x, 16);
        buffer.append(hexFin);

        return buffer.toString();
    }

    /**
     * Builds the 32-character hex token from sessionHigh, sessionLow and nonce.
     * Structure: [16 chars hi] [8 chars lo] [8 chars nonce]
     */
    private static String createSessionToken() {
        int totalLen = 16 + 8 + 8;
        char[] buf = new char[totalLen];

        writeHex(buf, 0, 16, sessionHigh);
        writeHex(buf, 16, 8, sessionLow);
        writeHex(buf, 24, 8, nonce);

        return new String(buf);
    }

    /**
     * Writes a fixed-width hexadecimal nibble representation of a value into a
     * char array. Always writes exactly "hexDigits" characters, no padding logic.
     */
    private static void writeHex(
            char[] target,
            int index,
            int hexDigits,
            long value) {

        final String lut = "0123456789abcdef";

        // Writes the most significant nibble first and drops bits beyond hexDigits. sessionLow and
        // nonce are sign-extended to long, but only their low 8 nibbles are written, so -1 gives
        // ffffffff.
        for (int k = hexDigits - 1; k >= 0; k--) {
            int nibble = (int) ((value >>> (k * 4)) & 0xF);
            target[index++] = lut.charAt(nibble);
        }
    }
}
