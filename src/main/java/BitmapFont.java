/*
 * Renders and measures text with bitmap fonts whose glyphs are cut from atlas images using a
 * per-font table of five bytes per glyph. load first calls applyLanguageFont so the capital and
 * lowercase code-point ranges match the current language, then reads the atlases, a shared
 * special-character map and per-font metadata records from a DataReader. drawChars, charWidth and
 * their wrappers map each character to a glyph slot: capitals first, then lowercase, then the
 * font's extra characters, with the last ten slots supplying secondary marks drawn in addition to
 * a base glyph. All state is static, so load must run before drawing or measuring, and every font
 * index refers into the arrays it builds. wrapText splits text into lines that fit a pixel width.
 */
import java.util.Vector;

public final class BitmapFont {
    public static int fontCount;
    /**
     * Atlas image per font index, filled during load and nulled by the eviction methods.
     */
    private static Bitmap[] fonts;
    /**
     * Per font index, the low seven bits give how many consecutive indices share one metadata
     * block; both loops in load step through the indices by this count.
     */
    private static byte[] groupSizes;
    private static int upperStart;
    private static int upperEnd;
    private static int lowerStart;
    private static int lowerEnd;
    /**
     * Spans are last minus first code point, so a range of 26 letters gives 25; slot arithmetic
     * adds 1 wherever a block's length is needed.
     */
    private static int upperSpan;
    private static int lowerSpan;
    private static int letterSpan;
    /**
     * Parallel with specialMapped and specialOffsets: the character at position s is drawn as
     * specialMapped's character at s, plus the mark numbered specialOffsets[s] when that is above
     * zero.
     */
    private static String specialChars;
    private static String specialMapped;
    private static byte[] specialOffsets;
    /**
     * Characters with their own glyph slots after the letter blocks, one string per font index.
     */
    private static String[] extraChars;
    private static byte[] kerning;
    private static byte[] heights;
    private static byte[] xOffsets;
    private static byte[] yOffsets;
    private static byte[] baselines;
    /**
     * Five bytes per glyph: atlas x and y (read unsigned), width, height and a vertical draw
     * offset; indices in one group share the same array.
     */
    private static byte[][] glyphData;
    /**
     * When set, letters are folded to capitals and drawChars never uses the lowercase block.
     */
    private static boolean[] capitalsOnly;
    private static boolean[] flags;
    private static byte[] spaceWidths;
    /**
     * Extra pixels added after every glyph, spaces included.
     */
    public static byte[] letterSpacing;
    /**
     * Shared buffer that drawString copies text into; it only grows.
     */
    private static char[] scratch;
    public static String fontPath;

    static {
        // Defaults to the ASCII letter ranges until applyLanguageFont picks others, giving spans
        // of 25 each and a letterSpan of 50.
        upperStart   = 65;
        upperEnd     = 90;
        lowerStart   = 97;
        lowerEnd     = 122;
        upperSpan    = upperEnd - upperStart;
        lowerSpan    = lowerEnd - lowerStart;
        letterSpan   = upperSpan + lowerSpan;
        scratch      = new char[64];
    }

    /**
     * Picks the font resource path and letter ranges from the current language code; returns true
     * only when the path differs from the one last applied, and in that case drops every cached
     * atlas.
     */
    public static final boolean applyLanguageFont() {
        String lang = GameMain.langCodes[GameMain.langIndex].toLowerCase();
        String path;

        if (lang.equals("el")) {
            path = "/font__el";
            upperStart = 0x0391;
            upperEnd   = 0x03A9;
            lowerStart = 0x03B1;
            lowerEnd   = 0x03C9;
        } else if (lang.equals("ru")) {
            path = "/font__ru";
            upperStart = 0x0410;
            upperEnd   = 0x042F;
            lowerStart = 0x0430;
            lowerEnd   = 0x044F;
        } else {
            path = "/font";
            upperStart = 65;
            upperEnd   = 90;
            lowerStart = 97;
            lowerEnd   = 122;
        }

        // Recomputed for every language because slot arithmetic depends on them; the "ru" ranges
        // give spans of 31 each and a letterSpan of 62.
        upperSpan  = upperEnd - upperStart;
        lowerSpan  = lowerEnd - lowerStart;
        letterSpan = upperSpan + lowerSpan;

        boolean changed = !path.equals(fontPath);
        if (changed && fonts != null && fonts.length > 0) {
            for (int i = fonts.length - 1; i > -1; --i) {
                fonts[i] = null;
            }
        }
        fontPath = path;
        return changed;
    }

    public static final void evictFont(int index) {
        fonts[index] = null;
    }

    /**
     * Drops atlases up to fontCount but keeps glyph tables and metrics.
     */
    public static final void clearAll() {
        for (int i = 0; i < fontCount; ++i) {
            fonts[i] = null;
        }
    }

    /**
     * Reads in a fixed order: font count, atlas groups, the special-character map, then one
     * metadata block per group; the reader must be positioned at the font count.
     */
    public static final void load(DataReader din) {
        applyLanguageFont();

        fontCount     = din.readShort();
        fonts         = new Bitmap[fontCount];
        groupSizes    = new byte[fontCount];

        int i = 0;
        while (i < fontCount) {
            ImageUtils.readImage(din, fonts, groupSizes, i, -1);
            // The step is the group size just stored, so a size of 3 at index 0 moves the next
            // read to index 3.
            i += groupSizes[i] & 0x7f;
        }

        specialChars = din.readUTF();
        specialMapped = din.readUTF();
        int len = din.readShort();
        specialOffsets = new byte[len];
        if (specialOffsets.length > 0) {
            din.readFully(specialOffsets);
        }

        // Consumes a short whose value is not kept; another follows before the per-group metadata.
        din.readShort();

        extraChars     = new String[fontCount];
        heights   = new byte[fontCount];
        kerning   = new byte[fontCount];
        xOffsets  = new byte[fontCount];
        yOffsets  = new byte[fontCount];
        baselines = new byte[fontCount];
        flags     = new boolean[fontCount];

        capitalsOnly = new boolean[fontCount];
        glyphData     = new byte[fontCount][];
        letterSpacing = new byte[fontCount];
        spaceWidths   = new byte[fontCount];

        din.readShort();

        // entryIdx lands on the first index of each group; the copy loop below fills the rest of
        // the group.
        int entryIdx = 0;
        while (entryIdx < fontCount) {
            int dup = groupSizes[entryIdx] & 0x7f;

            extraChars[entryIdx] = din.readUTF();
            capitalsOnly[entryIdx]   = false;
            glyphData[entryIdx]      = null;
            letterSpacing[entryIdx]  = 0;

            int metaLen = din.readShort();

            // Each record is a tag byte followed by its payload; a tag with no case reads nothing
            // further.
            while (--metaLen >= 0) {
                switch (din.readByte()) {
                    case 0: // capitalsOnly
                        capitalsOnly[entryIdx] = din.readBoolean();
                        break;

                    case 1: { // combined metrics + glyph offsets
                        int glyphLen = din.readShort();
                        glyphData[entryIdx] = new byte[glyphLen];
                        if (glyphLen > 0) {
                            din.readFully(glyphData[entryIdx]);
                        }
                        // Default line height is the first glyph's height plus its draw offset,
                        // e.g. 12 + 2 = 14; a later tag 4 record overrides it.
                        heights[entryIdx] = (byte)(glyphData[entryIdx][3] + glyphData[entryIdx][4]);
                        break;
                    }

                    case 2: // letterSpacing
                        letterSpacing[entryIdx] = din.readByte();
                        break;

                    case 3: // baseline
                        baselines[entryIdx] = din.readByte();
                        break;

                    case 4: // height
                        heights[entryIdx] = din.readByte();
                        break;

                    case 5: // xOffset
                        xOffsets[entryIdx] = din.readByte();
                        break;

                    case 6: // yOffset
                        yOffsets[entryIdx] = din.readByte();
                        break;

                    case 7: {
                        flags[entryIdx] = din.readByte() != 0;
                        break;
                    }

                    case 8: // spaceWidth
                        spaceWidths[entryIdx] = din.readByte();
                        break;
                }
            }

            // A non-positive space width falls back to the first glyph's width; this needs a tag 1
            // record, since glyphData is still null without one.
            if (spaceWidths[entryIdx] <= 0) {
                spaceWidths[entryIdx] = glyphData[entryIdx][2];
            }

            // Every further index in the group gets the same values, and glyphData shares one
            // array: a group of 3 starting at 4 fills 5 and 6, then entryIdx moves to 7.
            for (int d = 1; d < dup; ++d) {
                ++entryIdx;
                extraChars[entryIdx]     = extraChars[entryIdx - 1];
                heights[entryIdx]        = heights[entryIdx - 1];
                kerning[entryIdx]        = kerning[entryIdx - 1];
                capitalsOnly[entryIdx]   = capitalsOnly[entryIdx - 1];
                glyphData[entryIdx]      = glyphData[entryIdx - 1];
                letterSpacing[entryIdx]  = letterSpacing[entryIdx - 1];
                spaceWidths[entryIdx]    = spaceWidths[entryIdx - 1];
                xOffsets[entryIdx]       = xOffsets[entryIdx - 1];
                yOffsets[entryIdx]       = yOffsets[entryIdx - 1];
                baselines[entryIdx]      = baselines[entryIdx - 1];
                flags[entryIdx]          = flags[entryIdx - 1];
            }
            ++entryIdx;
        }
    }

    /**
     * Adjusts the origin by the align bits, then draws len characters from start, advancing x by
     * each glyph's width plus the letter spacing. Returns without drawing before load or for an
     * out-of-range index.
     */
    public static final void drawChars(int fontIndex, char[] chars, int start,
                                       int len, int x, int y, int align) {
        Painter painter = Platform.getCanvas();

        if (glyphData == null || fontIndex >= glyphData.length) return;

        Bitmap atlas      = fonts[fontIndex];
        byte xOffset      = xOffsets[fontIndex];
        byte yOffset      = yOffsets[fontIndex];
        byte baseline     = baselines[fontIndex];
        boolean flag      = capitalsOnly[fontIndex];
        int glyphCount    = glyphData[fontIndex].length / 5;

        // Bit 8 shifts left by the full width and bit 1 by half of it; both measure len characters
        // from index 0.
        if ((align & 8) != 0) {
            x -= charsWidth(fontIndex, chars, 0, len);
        } else if ((align & 1) != 0) {
            x -= charsWidth(fontIndex, chars, 0, len) >> 1;
        }

        // Bit 32 lifts by the font height; bits 2 and 16 use the height byte of the last glyph
        // slot plus the baseline, e.g. with 80 glyphs that byte is at (80-10+9)*5+3 = 398.
        if ((align & 32) != 0) {
            y -= heights[fontIndex];
        } else if ((align & 2) != 0) {
            y = y - (heights[fontIndex] >> 1) + (glyphData[fontIndex][(glyphCount - 10 + 9) * 5 + 3] + baseline);
        } else if ((align & 16) != 0) {
            y += glyphData[fontIndex][(glyphCount - 10 + 9) * 5 + 3] + baseline;
        }

        byte spaceWidth   = spaceWidths[fontIndex];
        // kept across characters: an unmatched glyph reuses the previous index
        int glyphIndex    = 0;
        byte spacing      = letterSpacing[fontIndex];

        // First slot for extra characters: after both letter blocks normally (50 + 2 = 52 with
        // ASCII ranges), or right after one block for capitals-only fonts (25 + 1 = 26).
        int upperOffset = letterSpan + 2;
        if (flag) {
            upperOffset = lowerSpan + 1;
        }

        int end = start + len;

        int i = start;
        while (i < end) {
            char ch = chars[i];

            // Capitals-only fonts fold every letter, and outside the ASCII ranges ASCII lowercase
            // is folded too: with the "ru" ranges 'b' (98) becomes 98 + 0x410 - 0x430 = 66, which
            // is then looked up among special and extra characters.
            if (flag && ((ch >= upperStart && ch <= upperEnd) || (ch >= lowerStart && ch <= lowerEnd)
                    || (lowerStart != 97 && ch >= 97 && ch <= 122))) {
                ch = foldCase(ch);
            } else if (lowerStart != 97 && ch >= 97 && ch <= 122) {
                ch = foldCase(ch);
            }

            byte suffixIndex = 0;
            boolean isUpper = (ch >= upperStart && ch <= upperEnd);
            boolean isLower = false;
            if (!isUpper && !flag) {
                isLower = (ch >= lowerStart && ch <= lowerEnd);
            }

            // Characters outside the letter ranges may map through the special table to a letter
            // plus a secondary mark.
            if (!isUpper && !isLower) {
                int specialLen = specialChars.length();
                for (int s = 0; s < specialLen; ++s) {
                    if (specialChars.charAt(s) == ch) {
                        ch = specialMapped.charAt(s);
                        suffixIndex = specialOffsets[s];
                        if (flag) {
                            ch = foldCase(ch);
                        }
                        break;
                    }
                }
                isUpper = (ch >= upperStart && ch <= upperEnd);
                isLower = false;
                if (!isUpper && !flag) {
                    isLower = (ch >= lowerStart && ch <= lowerEnd);
                }
            }

            // With ASCII ranges 'C' maps to slot 2 and 'c' to 99 - 97 + 25 + 1 = 28.
            if (isUpper) {
                glyphIndex = ch - upperStart;
            } else if (isLower) {
                glyphIndex = ch - lowerStart + upperSpan + 1;
                if (ch == 105 && suffixIndex == 0) { // 'i'
                    // Mark 10 reads the last glyph slot, since its slot is glyphCount - 10 + 9.
                    suffixIndex = 10;
                }
            } else {
                if (ch == 32 || ch == 160) { // space / nbsp
                    x += spaceWidth + spacing;
                    ++i;
                    continue;
                }
                int namesLen = extraChars[fontIndex].length();
                char altChar = ch;
                // In capitals-only fonts a few fixed code points also match a listed alternate in
                // extraChars.
                if (flag) {
                    switch (ch) {
                        case 231: altChar = 199; break;
                        case 261: altChar = 260; break;
                        case 281: altChar = 280; break;
                        case 322: altChar = 321; break;
                    }
                }
                for (int s = 0; s < namesLen; ++s) {
                    char nameChar = extraChars[fontIndex].charAt(s);
                    if (nameChar == ch || (flag && nameChar == altChar)) {
                        glyphIndex = s + upperOffset;
                        break;
                    }
                }
            }

            // Position bytes are masked to 0 to 255, while width, height and draw offset stay
            // signed.
            int gi = glyphIndex * 5;
            int srcX = glyphData[fontIndex][gi++] & 255;
            int srcY = glyphData[fontIndex][gi++] & 255;
            byte srcW = glyphData[fontIndex][gi++];
            byte srcH = glyphData[fontIndex][gi++];
            byte drawY = glyphData[fontIndex][gi];

            painter.drawImageRegion(atlas, srcX, srcY, srcW, srcH, 0,
                    x, y + drawY, 20);

            // Marks 1 and 2 both use slot glyphCount - 9 and any higher mark n uses glyphCount -
            // 11 + n; with 80 glyphs mark 10 starts at byte 395.
            if (suffixIndex > 0) {
                int suffixGi = (glyphCount - 10 + (suffixIndex > 1 ? suffixIndex - 1 : 1)) * 5;
                int sSrcX = glyphData[fontIndex][suffixGi++] & 255;
                int sSrcY = glyphData[fontIndex][suffixGi++] & 255;
                byte sSrcW = glyphData[fontIndex][suffixGi++];
                byte sSrcH = glyphData[fontIndex][suffixGi];
                int sDrawY = drawY;

                // Mark 1 is centred rounding up, mark 2 right-aligned, others centred rounding
                // down: base width 8 and mark width 3 give (8-3+2)>>1 = 3, 5 and (8-3+1)>>1 = 3.
                int alignOffset;
                if (suffixIndex == 1) {
                    alignOffset = srcW - sSrcW + 2 >> 1;
                } else if (suffixIndex == 2) {
                    alignOffset = srcW - sSrcW;
                } else {
                    alignOffset = srcW - sSrcW + 1 >> 1;
                }

                int dotX;
                int dotY;
                // Marks on lowercase glyphs are offset by yOffset, others by the baseline; both
                // use xOffset horizontally.
                if (isLower) {
                    dotX = alignOffset + xOffset;
                    dotY = sDrawY + yOffset;
                } else {
                    dotX = alignOffset + xOffset;
                    dotY = sDrawY + baseline;
                }

                painter.drawImageRegion(atlas, sSrcX, sSrcY, sSrcW, sSrcH, 0,
                        x + dotX, y + dotY, 36);
            }

            // Only the base glyph's width advances x; a mark never widens the character.
            x += srcW + spacing;
            ++i;
        }
    }

    /**
     * Copies into the shared scratch buffer, then draws it from index 0.
     */
    public static final void drawString(int fontIndex, String text, int x, int y, int align) {
        int len = copyChars(text);
        drawChars(fontIndex, scratch, 0, len, x, y, align);
    }

    /**
     * Sums charWidth over the text, then removes one letter spacing so the last glyph's trailing
     * gap is not counted; returns -1 before load or for an out-of-range index.
     */
    public static final int stringWidth(int fontIndex, String text) {
        if (glyphData == null || fontIndex >= glyphData.length) return -1;
        int width = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            width += charWidth(fontIndex, text.charAt(i));
        }
        return width - letterSpacing[fontIndex];
    }

    /**
     * Sums widths from start up to end, exclusive, each including its trailing spacing; returns 0
     * when start lies beyond the array.
     */
    public static final int charsWidth(int fontIndex, char[] chars, int start, int end) {
        if (start > chars.length) return 0;
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += charWidth(fontIndex, chars[i]);
        }
        return width;
    }

    /**
     * Returns one character's width plus letter spacing, using the same slot layout as drawChars;
     * spaces give the space width plus spacing, and a character found nowhere measures slot 0.
     */
    public static final int charWidth(int fontIndex, char ch) {
        if (glyphData == null || fontIndex >= glyphData.length) return -1;

        boolean flag = capitalsOnly[fontIndex];
        int glyphIndex = 0;

        boolean isUpper = (ch >= upperStart && ch <= upperEnd);
        boolean isLower = false;
        if (!isUpper && !flag) {
            isLower = (ch >= lowerStart && ch <= lowerEnd);
        }

        if (!isUpper && !isLower) {
            for (int i = 0, len = specialChars.length(); i < len; ++i) {
                if (specialChars.charAt(i) == ch) {
                    ch = specialMapped.charAt(i);
                    break;
                }
            }
        }

        // Special characters are mapped first, then capitals-only fonts fold letters to capitals.
        if (flag && ((ch >= upperStart && ch <= upperEnd)
                || (ch >= lowerStart && ch <= lowerEnd)
                || (lowerStart != 97 && ch >= 97 && ch <= 122))) {
            ch = foldCase(ch);
        }

        if (ch >= upperStart && ch <= upperEnd) {
            glyphIndex = ch - upperStart;
        } else if (ch >= lowerStart && ch <= lowerEnd) {
            glyphIndex = ch - lowerStart + upperSpan + 1;
            // Capitals-only fonts measure lowercase with the matching capital slot.
            if (flag) {
                glyphIndex -= upperSpan + 1;
            }
        } else {
            if (ch == 32 || ch == 160) { // space / nbsp
                return spaceWidths[fontIndex] + letterSpacing[fontIndex];
            }
            for (int i = 0, len = extraChars[fontIndex].length(); i < len; ++i) {
                if (extraChars[fontIndex].charAt(i) == ch) {
                    if (flag) {
                        // letterSpan - lowerSpan + 1 equals upperSpan + 1, the slot right after
                        // the capitals.
                        glyphIndex = i + letterSpan - lowerSpan + 1;
                        return glyphData[fontIndex][glyphIndex * 5 + 2] + letterSpacing[fontIndex];
                    }
                    glyphIndex = i + letterSpan + 2;
                    return glyphData[fontIndex][glyphIndex * 5 + 2] + letterSpacing[fontIndex];
                }
            }
        }
        return glyphData[fontIndex][glyphIndex * 5 + 2] + letterSpacing[fontIndex];
    }

    /**
     * Shifts a character by upperStart - lowerStart, which is -32 for all three range sets, so 'q'
     * (113) becomes 81; capitals come back unchanged and final sigma is special-cased.
     */
    public static final char foldCase(char ch) {
        if (ch >= upperStart && ch <= upperEnd) {
            return ch;
        }
        if (ch == 962) { // final sigma → capital sigma
            return (char) 931;
        }
        return (char)(ch + upperStart - lowerStart);
    }

    public static final int getHeight(int fontIndex) {
        return heights[fontIndex];
    }

    /**
     * Grows scratch only when the text is longer, and returns the count of characters to draw.
     */
    private static int copyChars(String str) {
        int len = str.length();
        if (scratch.length < len) {
            scratch = new char[len];
        }
        str.getChars(0, len, scratch, 0);
        return len;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces where possible; text that
     * already fits comes back as a one-element array.
     */
    public static final String[] wrapText(int fontIndex, String text, int maxWidth) {
        if (Platform.stringWidth(fontIndex, text) <= maxWidth) {
            String[] single = new String[1];
            single[0] = text;
            return single;
        }

        // With one pixel per character and maxWidth 6, "ab cd ef" gives "ab cd" and "ef": the
        // candidate reaches width 8 at the end, backs off to the space at 5, then the rest fits.
        Vector lines = new Vector();
        int lineStart = 0;
        int spaceEnd = 1;
        int spaceStart = 1;

        // spaceStart and spaceEnd hold the last two word boundaries; each pass extends the
        // candidate line to the next space.
        while (lineStart < spaceEnd) {
            String sub = text.substring(lineStart, spaceEnd);

            if (Platform.stringWidth(fontIndex, sub) >= maxWidth) {
                // Steps back from the previous boundary until the line fits; a space at the break
                // is left out, any other character ends the line.
                int breakPt = spaceStart;
                while (Platform.stringWidth(fontIndex, text.substring(lineStart, breakPt)) >= maxWidth) {
                    --breakPt;
                }

                if (text.charAt(breakPt) == 32) {
                    lines.addElement(text.substring(lineStart, breakPt));
                } else {
                    lines.addElement(text.substring(lineStart, breakPt + 1));
                }

                lineStart = breakPt + 1;
            } else if (spaceEnd == text.length()) {
                lines.addElement(text.substring(lineStart, spaceEnd));
                break;
            }

            spaceStart = spaceEnd;
            spaceEnd = text.indexOf(' ', spaceEnd + 1);
            // With no further space, the end of the text becomes the next boundary.
            if (spaceEnd == -1) {
                spaceEnd = text.length();
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
