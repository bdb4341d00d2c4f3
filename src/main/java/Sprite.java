/**
 * Animates and draws sprites built from fragments, rectangles cut out of shared images. Static
 * tables hold the templates (sprites), a 5-byte fragment table, the images with their variant
 * spans and per-image usage counts; allocateImages must run before readFragments, which must run
 * before any readDef, since readDef computes bounds from the fragment table. acquire and release
 * add or remove a template's fragment uses in the usage counts, and refreshImages then frees
 * images nobody uses and loads those now needed. Each instance copies a template's arrays, advance
 * steps through one sequence per tick, and drawAt draws the current frame's fragments.
 */
public final class Sprite {

    // instance data for the running sprite
    public int type;
    private short[] bounds; // min_x,min_y,max_x,max_y per frame
    /**
     * One short array per animation, laid out as listed above POS_MAX_FRAME_SIZE.
     */
    private short[][] sequences;
    /**
     * One byte array per frame: 5 header bytes, then 4 bytes per fragment (dx, dy and a 16-bit
     * fragment index whose top bit mirrors that fragment).
     */
    private byte[][] frames;
    /**
     * Per frame, a list of fragment masks in which bit k enables fragment k; null when no frame
     * has masks, and a frame's entry stays null when it has none.
     */
    private long[][] frameFlags;
    public int offsetX, offsetY; // added to all drawing. down and right is positive
    public boolean visible = true;
    public byte maskIndex = (byte) -1; // selects the fragment mask in frameFlags, -1 draws all fragments
    public byte paletteOffset; // image variant, used when below the image's span
    public byte mirrored = 0; // horizontal mirror
    /**
     * -1 makes drawAt draw nothing.
     */
    private short frameIndex = 0; // current frame (for drawing and bounds)
    public short sequenceIndex = (short) -1; // current animation sequence
    /**
     * -1 means stopped; otherwise the index of the next entry advance will read.
     */
    private short sequencePos = (short) -1; // points where in animation sequence
    private short frameDelay; // ticks till next animation change
    /**
     * Finished passes, compared with the sequence's loop value.
     */
    private short loopCount;

    /**
     * Templates by id; new Sprite(id) and setFromTemplate copy from them.
     */
    public static Sprite[] sprites;
    /**
     * Only ever 0 or 1, since acquire counts up only from 0.
     */
    private static int[] refCounts;

    /**
     * Indexed by image id plus variant offset.
     */
    private static Bitmap[] images;
    /**
     * Low 7 bits give how many consecutive slots from this id hold variants.
     */
    private static byte[] imageSpan;
    /**
     * Set by readFragments for every image id some fragment uses; refreshImages only handles these
     * ids.
     */
    private static boolean[] loaded;
    // number of sprites currently using an image
    private static int[] usageCounts;

    /**
     * Five unsigned bytes per fragment: source x, y, width, height and image id.
     */
    private static byte[] fragments;

    public Sprite() {
    }

    public Sprite(int id) {
        // Needs sprites[id] to be filled in.
        copyFrom(sprites[id]);
    }

    public final void setFromTemplate(int templateId) {
        copyFrom(sprites[templateId]);
    }

    // mutate own members by copying from given source
    public final void copyFrom(Sprite other) {

        // Arrays are shared with the source, not duplicated, so changing the contents of frames or
        // sequences changes every copy.
        type = other.type;
        frameFlags = other.frameFlags;
        sequences = other.sequences;
        frames = other.frames;
        bounds = other.bounds;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        visible = other.visible;
        maskIndex = other.maskIndex;
        paletteOffset = other.paletteOffset;
        mirrored = other.mirrored;
        frameIndex = other.frameIndex;
        sequenceIndex = other.sequenceIndex;
        sequencePos = other.sequencePos;
        frameDelay = other.frameDelay;
        loopCount = other.loopCount;
    }

    /**
     * Draws at x, y shifted by offsetX and offsetY; hidden sprites draw nothing.
     */
    public final void drawAt(int x, int y) {
        if (!visible || frameIndex == -1)
            return;

        int baseX = x + offsetX;
        int baseY = y + offsetY;

        final byte[] data = frames[frameIndex];
        int transform = 0;
        // only drawing method 2 can be mirrored
        if ((data[POS_DRAWING_METHOD] & 3) == 2 && mirrored != 0)
            transform = 2;
        long bits = -1; // all fragments by default

        // A mask is used only when maskIndex names an existing entry for this frame; otherwise
        // every fragment is drawn.
        if (maskIndex >= 0 && frameFlags != null && frameFlags[frameIndex] != null && maskIndex < frameFlags[frameIndex].length)
            bits = frameFlags[frameIndex][maskIndex];

        final Painter graphics = Platform.getCanvas();

        // Fragments start after the 5-byte header; the mask shifts once per fragment, so mask
        // 0b101 draws fragments 0 and 2.
        int pos = 5;
        while (pos < data.length) {
            if ((bits & 1) == 0) {
                pos += 4; // skip dx, dy and fragment index
            } else {
                int dx = data[pos++];
                int dy = data[pos++];
                int imageId = ((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff);
                // the mirror bit flips this fragment only
                int fragmentTransform = transform;
                // Top bit set: strip it and flip this fragment's transform between 0 and 2.
                if ((imageId & 0x8000) != 0) {
                    imageId &= 0x7fff;
                    fragmentTransform = transform == 2 ? 0 : 2;
                }
                int p = imageId * 5;
                int srcX = fragments[p++] & 0xff;
                int srcY = fragments[p++] & 0xff;
                int srcW = fragments[p++] & 0xff;
                int srcH = fragments[p++] & 0xff;
                int spriteId = fragments[p] & 0xff;

                int rawSpan = imageSpan[spriteId];
                // Variant choice: with span 3, paletteOffset 2 draws images[spriteId + 2], while
                // paletteOffset 3 falls back to images[spriteId].
                int offset = (paletteOffset < (rawSpan & 0x7f)) ? paletteOffset : 0;

                // Mirroring reflects the fragment about the sprite's x origin: dx 4 with width 10
                // moves to -14, covering -14 to -4.
                if (fragmentTransform == 2)
                    dx = -dx - srcW;

                graphics.drawImageRegion(
                    images[spriteId + offset],
                    srcX,
                    srcY,
                    srcW,
                    srcH,
                    fragmentTransform,
                    dx + baseX,
                    dy + baseY,
                    20 // top | left anchor
                );

                // Debug overlay when flag 32 is set: the red box from getMinX to getMaxX and
                // getMinY to getMaxY, then a black and yellow marker at the sprite origin; it is
                // redrawn for each drawn fragment.
                if (BitFlags.hasFlag(32)) {
                    graphics.setColor(0xff0000);
                    final int absMinX = getMinX();
                    final int absMaxX = getMaxX();
                    final int absMinY = getMinY();
                    final int absMaxY = getMaxY();
                    graphics.drawRect(x + absMinX + offsetX, y + absMinY + offsetY, absMaxX - absMinX, absMaxY - absMinY);

                    // sprite pos centre
                    graphics.setColor(0);
                    // black little X
                    graphics.drawLine(x + offsetX - 3, y + offsetY - 1, x + offsetX + 3, y + offsetY - 1);
                    graphics.drawLine(x + offsetX - 3, y + offsetY + 1, x + offsetX + 3, y + offsetY + 1);
                    graphics.drawLine(x + offsetX - 1, y + offsetY - 3, x + offsetX - 1, y + offsetY + 3);
                    graphics.drawLine(x + offsetX + 1, y + offsetY - 3, x + offsetX + 1, y + offsetY + 3);
                    // aligned yellow tall cross
                    graphics.setColor(0xffff00);
                    graphics.drawLine(x + offsetX - 3, y + offsetY, x + offsetX + 3, y + offsetY);
                    graphics.drawLine(x + offsetX, y + offsetY - 3, x + offsetX, y + offsetY + 3);
                }
            }
            // Moves to the next fragment's bit whether or not this one was drawn.
            bits >>= 1;
        }
    }

    /**
     * One tick of the animation. frameDelay drops by one and on reaching -1 the next entry is
     * read, so an entry with delay d keeps its frame for d calls, while a delay-0 entry is passed
     * over within the same call.
     */
    public final void advance() {
        if (sequenceIndex == (short) -1 || sequencePos == (short) -1)
            return;

        short[] data = sequences[sequenceIndex];
        if (data == null)
            return;

        while (--frameDelay == (short) -1) {

            // End of data: the pass counts, and with a positive loop value the sequence stops once
            // that many passes finish, telling the screen, or else the game instance, along with
            // data[2]; a loop value of 0 or less repeats forever.
            if (sequencePos == data.length) {
                if (++loopCount >= data[POS_LOOP_COUNT] && data[POS_LOOP_COUNT] > 0) {
                    sequencePos = (short) -1;

                    Controller screen;
                    if ((screen = GameMain.screen) != null)
                        screen.onAnimationEnd(this, sequenceIndex, data[2]);
                    else if (GameMain.instance != null)
                        GameMain.instance.onAnimationEnd(this, sequenceIndex, data[2]);

                    return;
                }
                // Rewinds; frameDelay 0 makes the loop read the first entry in this same call.
                sequencePos = POS_FRAME_COUNT;
                frameDelay = 0;
                // next iteration
                continue;
            }

            frameDelay = data[sequencePos++];
            if (data[POS_MAX_FRAME_SIZE] != 4) {
                // dx, dy are applied below
                sequencePos += 2;
            }
            frameIndex = data[sequencePos++];
        }

        // The last-read entry's dx and dy are added on every call while it lasts, not once: dx 2
        // over a 3-call entry moves offsetX by 6.
        if (data[POS_MAX_FRAME_SIZE] != 4) {
            short dx = data[sequencePos - 3];
            short dy = data[sequencePos - 2];
            offsetX += dx;
            offsetY += dy;
        }
    }

    /**
     * sequencePos is either -1 or at least 3 here, so this is true while a sequence is set and not
     * stopped.
     */
    public final boolean isPlaying() {
        if (sequenceIndex >= 0 && sequencePos > 0)
            return true;

        return false;
    }

    /**
     * Restarts only when the sequence differs or has stopped, so calling it every tick with the
     * same id does not rewind.
     */
    public final void setSequence(int sequence) {
        if (sequenceIndex != sequence || sequencePos == (short) -1)
            startSequence(sequence);
    }

    public final void startSequence(int sequence) {
        // Rewinds unconditionally; frameDelay 0 makes the next advance read the first entry at
        // once.
        sequenceIndex = (short) sequence;
        sequencePos = POS_FRAME_COUNT;
        frameDelay = 0;
        loopCount = 0;
    }

    /**
     * Jumps to entry frameNum: for 4-short entries frameNum 2 gives dataPos 11, the frame number
     * at data[14], and sequencePos 15, the start of the next entry; frameDelay and sequenceIndex
     * are left unchanged.
     */
    public final void selectFrame(int seqNum, int frameNum) {
        short[] data = sequences[seqNum];
        int dataPos;
        if (data[POS_MAX_FRAME_SIZE] != 4)
            dataPos = frameNum * 4 + 3;
        else
            dataPos = frameNum * 2 + 1;

        frameIndex = data[POS_FRAME_COUNT + dataPos];
        sequencePos = (short) (dataPos + (POS_FRAME_COUNT + 1));
    }

    /**
     * Index of the entry last read: in a 4-short sequence, sequencePos 7 after the first entry
     * gives (7 - 3) / 4 - 1 = 0; -1 when not playing.
     */
    public final int getFrameIndex() {
        if (!isPlaying())
            return -1;

        int result;
        short[] data = sequences[sequenceIndex];
        if (data[POS_MAX_FRAME_SIZE] != 4)
            result = (sequencePos - POS_FRAME_COUNT) / (COORD_SIZE);
        else
            result = (sequencePos - POS_FRAME_COUNT) / 2;

        return result - 1;
    }

    public final int getSequenceCount() {
        return sequences.length;
    }

    public final int getFrameCount() {
        if (sequenceIndex >= 0)
            return getSequenceLength(sequenceIndex);
        else
            return 0;
    }

    /**
     * Entry count: a 4-short sequence of 23 shorts has (23 - 3) / 4 = 5 entries.
     */
    public final int getSequenceLength(int sequence) {
        short[] data = sequences[sequence];
        int result = data.length;
        if (data[POS_MAX_FRAME_SIZE] != 4)
            result = (result - POS_FRAME_COUNT) / (COORD_SIZE);
        else
            result = (result - POS_FRAME_COUNT) / 2;
        return result;
    }

    public final int getWidth() {
        return (getMaxX() - getMinX());
    }

    public final int getHeight() {
        return (getMaxY() - getMinY());
    }

    /**
     * Box values come from the frame header. Mirroring negates and swaps x: a box from -2 to 10
     * becomes -10 to 2. A frameIndex past the last frame yields 0.
     */
    public final int getMinX() {
        if (frameIndex >= frames.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString();
            return 0;
        }
        if (mirrored != 0)
            return -frames[frameIndex][POS_BOX_MAX_X];
        else
            return frames[frameIndex][POS_BOX_MIN_X];
    }

    /**
     * Y is not affected by mirroring.
     */
    public final int getMinY() {
        if (frameIndex >= frames.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString();
            return 0;
        }
        return frames[frameIndex][POS_BOX_MIN_Y];
    }

    public final int getMaxX() {
        if (frameIndex >= frames.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString();
            return 0;
        }
        if (mirrored != 0)
            return -frames[frameIndex][POS_BOX_MIN_X];
        else
            return frames[frameIndex][POS_BOX_MAX_X];
    }

    public final int getMaxY() {
        if (frameIndex >= frames.length) {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString();
            return 0;
        }
        return frames[frameIndex][POS_BOX_MAX_Y];
    }

    // file data structure constants

    // frame pos 0 = drawing_method
    // frame pos 1,2 = min_x, min_y
    // frame pos 3,4 = max_x, max_y
    private static final int POS_DRAWING_METHOD = 0;
    private static final int POS_BOX_MIN_X = 1;
    private static final int POS_BOX_MIN_Y = 2;
    private static final int POS_BOX_MAX_X = 3;
    private static final int POS_BOX_MAX_Y = 4;

    // sequence pos 0 = frame entry type (4: entries without offsets)
    // pos 1 = loop
    // pos 2 = passed to the finish callback
    // pos 3+ = frames, each: delay, dx, dy, frame_no
    // (type 4: delay, frame_no)

    private static final int POS_MAX_FRAME_SIZE = 0;
    private static final int POS_LOOP_COUNT = 1;
    private static final int POS_FRAME_COUNT = 3;
    private static final int COORD_SIZE = 4;

    /**
     * Must run before readFragments, which marks entries of loaded.
     */
    public static final void allocateImages(int size) {
        images = new Bitmap[size];
        loaded = new boolean[size];
        usageCounts = new int[size];
        imageSpan = new byte[size];
    }

    public static final void allocateSprites(int size) {
        sprites = new Sprite[size];
        refCounts = new int[size];
    }

    /**
     * Reads versions, a feature mask (bit 0: frames carry fragment masks, bit 1: masks are longs
     * rather than ints), the frames, then the sequences; readFragments must have run, as
     * computeBounds indexes the fragment table.
     */
    public final void readDef(DataReader file) {
        short majorVersion = file.readShort();
        short minorVersion = file.readShort();

        long mask = file.readLong();

        new StringBuffer().append("Sprite.readDef: majorVersion=").append(majorVersion).append(" minorVersion=").append(minorVersion).append("features ").append(mask).toString();

        boolean hasFlags = (mask & 0x01) != 0L;
        boolean fullFlags = (mask & 0x02) != 0L;

        int frameCount = file.readShort();
        new StringBuffer().append("Sprite.readDef: noFrames=").append(frameCount).toString();
        frames = new byte[frameCount][];

        for (int i = 0; i < frameCount; ++i) {
            short fragments = file.readShort();
            new StringBuffer().append("Sprite.readDef: frame =").append(i).append(" noFragments ").append(fragments).toString();
            // 5 header bytes plus 4 per fragment; with masks present, the mask count and masks sit
            // in the file between the header and the fragment bytes.
            final byte[] f = new byte[5 + fragments * 4];
            if (hasFlags) {
                file.readFully(f, 0, 5);
                short fc = file.readShort();
                if (fc > 0) {
                    if (frameFlags == null) {
                        // Created at the first frame that has masks, so it stays null when none
                        // does.
                        frameFlags = new long[frameCount][];
                    }
                    frameFlags[i] = new long[fc];
                    for (int j = 0; j < fc; ++j) {
                        if (fullFlags) {
                            frameFlags[i][j] = file.readLong();
                        } else {
                            // An int mask widens with sign extension, so a negative one also sets
                            // bits 32 to 63.
                            frameFlags[i][j] = file.readInt();
                        }
                    }
                }
                if (fragments > 0) {
                    file.readFully(f, 5, f.length - 5);
                }
            } else {
                file.readFully(f);
            }
            frames[i] = f;
        }

        // load appended animations
        sequences = new short[file.readShort()][];

        for (int i = 0; i < sequences.length; i++) {
            // the entry count comes before the entry type in the file
            short entryCount = file.readShort();
            byte frameSize = file.readByte();
            // Type 4 entries take 2 shorts, others 4: 5 entries of type 4 give 3 + 10 = 13 shorts.
            final short[] s = new short[POS_FRAME_COUNT + entryCount * (frameSize == 4 ? 2 : 4)];

            s[POS_MAX_FRAME_SIZE] = frameSize;
            // Loop value and callback value are single signed bytes.
            s[POS_LOOP_COUNT] = (short) file.readByte();
            s[2] = (short) file.readByte();

            for (int j = POS_FRAME_COUNT; j < s.length; j++) {
                s[j] = file.readShort();
            }

            sequences[i] = s;
        }

        // calculate and cache frame bounds
        computeBounds();
    }

    /**
     * File layout: total fragment count, group count, then per group a fragment count, an image id
     * byte and 4 bytes per fragment; the group's image id becomes each fragment's fifth byte and
     * is marked in loaded.
     */
    public static final void readFragments(DataReader file) {
        fragments = new byte[5 * file.readShort()]; // 5 bytes per fragment
        int fragPos = 0;
        for (int i = file.readShort(); i > 0; --i) {
            short fragmentCount = file.readShort();
            int spriteId = file.readUnsignedByte();

            for (int j = fragmentCount; j > 0; --j) {
                file.readFully(fragments, fragPos, 4);
                fragPos += 4;
                fragments[fragPos++] = (byte) spriteId;
                loaded[spriteId] = true;
            }
        }
        if (BitFlags.hasFlag(32)) {
            new StringBuffer().append("fragmetny nacteny ").append(fragments.length).toString();
        }
    }

    public static final void acquire(int id) {
        // Only the first acquire of an id counts, so repeated calls have no further effect and one
        // release undoes it.
        if (refCounts[id] == 0) {
            new StringBuffer().append("acq.spr.").append(id).toString();
            ++refCounts[id];
            sprites[id].adjustUsage(+1);
        }
    }

    public static final void release(int id) {
        new StringBuffer().append("Sprite.release: spriteId=").append(id).toString();
        // Ids beyond the template table are ignored; releasing an id not acquired does nothing.
        if (id >= sprites.length) {
            return;
        }
        if (refCounts[id] > 0) {
            --refCounts[id];
            sprites[id].adjustUsage(-1);
        }
    }

    // helper for release() / acquire()
    private void adjustUsage(int delta) {
        // Each fragment use in each frame counts separately: an image used by three fragments
        // changes by three times delta.
        for (int i = 0; i < frames.length; ++i) {
            adjustFragmentUsage(i, delta);
        }
    }

    // helper for adjustUsage()
    private void adjustFragmentUsage(int frameIndex, int delta) {
        int imageIndex;
        final byte[] data = frames[frameIndex];
        int pos = 5;
        while (pos < data.length) {
            pos += 2; // dx, dy
            // The mirror bit is stripped so the index addresses the fragment table.
            if (((imageIndex = (short) (((short) (data[pos++] & 0xFF)) << 8) | ((short) (data[pos++] & 0xFF))) & 0x8000) != 0) {
                imageIndex &= 0x7fff;
            }
            usageCounts[fragments[imageIndex * 5 + 4] & 0xff] += delta;
        }
    }

    /**
     * Frees first, then loads, so slots of unused images are cleared before new ones are read.
     */
    public static final void refreshImages() {
        int imageCount = usageCounts.length;
        int i;

        for (i = 0; i < imageCount; ++i) {
            // An image with no users is dropped together with the variant slots its span covers.
            if (loaded[i] && usageCounts[i] == 0 && images[i] != null) {
                images[i] = null;
                int span = imageSpan[i] & 0x7f;
                imageSpan[i] = 0;
                for (int j = 0; j < span; ++j) {
                    images[i + j] = null;
                }
            }
        }

        int counter = 0;
        for (i = 0; i < imageCount; ++i) {
            // Needed but absent: read from the resource /s followed by the id, filling images and
            // imageSpan from slot i.
            if (loaded[i] && usageCounts[i] > 0 && images[i] == null) {
                new StringBuffer().append("SPR:LOADING ").append(i).append(" !").toString();

                final DataReader resStream = Platform.openResourceStream(new StringBuffer().append("/s").append(i).toString());
                ImageUtils.readImage(resStream, images, imageSpan, i, -1);
                resStream.close();
                // After every fourth load (counter 4, 8, ...) GameMain.tickIfLoading runs.
                if ((++counter & 3) == 0) {
                    GameMain.tickIfLoading();
                }
            }
        }
    }

    // helper - calculate and cache bounding boxes
    private void computeBounds() {
        // Four shorts per frame in bounds: min x, min y, max x, max y.
        final int frameCount = frames.length;
        final short[] bounds = new short[frameCount * COORD_SIZE];
        int boundPos = 0;
        for (int i = 0; i < frameCount; i++) {
            computeFrameBounds(i, bounds, boundPos);
            boundPos += COORD_SIZE;
        }
        this.bounds = bounds;
    }

    /**
     * Min over fragment origins, max over origin plus size: fragments at (2, 3) sized 10 by 5 and
     * at (-4, 0) sized 6 by 8 give -4, 0, 12, 8. A frame with no fragments keeps the start values,
     * which the short casts turn into -1 and 1.
     */
    private void computeFrameBounds(int frameIndex, short[] output, int outPos) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -Integer.MAX_VALUE;
        int maxY = -Integer.MAX_VALUE;

        final byte[] data = frames[frameIndex];

        for (int i = POS_DRAWING_METHOD + 5; i < data.length; i += 4) {
            byte x = data[i];
            byte y = data[i + 1];

            int frag = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            if ((frag & 0x8000) != 0)
                frag &= 0x7fff;

            int w = fragments[frag * 5 + 2] & 0xff;
            int h = fragments[frag * 5 + 3] & 0xff;

            minX = Math.min(minX, x);
            minY = Math.min(minY, y);

            maxX = Math.max(maxX, x + w);
            maxY = Math.max(maxY, y + h);
        }

        output[outPos++] = (short) minX;
        output[outPos++] = (short) minY;
        output[outPos++] = (short) maxX;
        output[outPos++] = (short) maxY;
    }
}
