/*
 * Generates every binary resource file the game loads and writes it under the output directory
 * given as the first argument. A small stream class, Out, writes big-endian fields and counted
 * lists into memory, and png builds indexed PNG images from a palette and pixel indexes; every
 * writer builds on these two. main runs the writers in a fixed order: the language list, the
 * string tables, then the "/l" data file. The "/l" calls fill a Sprites collector that is flushed
 * afterwards into "/spr" and one "/s<id>" file per image. The font, the level files and meshes,
 * and single-colour placeholder pictures follow, with positions and sizes in 16.16 fixed point
 * through FIXED.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes every resource the game opens into the build output, in the layouts its readers consume.
 * Pictures are flat-colour placeholders; the font atlas is drawn from a JDK font.
 * Usage: java src/build/ResourceGenerator.java target/classes
 */
public class ResourceGenerator {
    /**
     * Counts shared by the generators. LEVELS drives the tracks, the level pictures and the
     * "/oGe"/"/o3d" files. CHARACTERS drives the selectable racers with stats, RACERS the racer
     * colours and tiles, and TRACK_POINTS the centre-line points per track.
     */
    static final int LEVELS = 3, CHARACTERS = 3, RACERS = 6, TRACK_POINTS = 40;
    /**
     * One unit in 16.16 fixed point, so 12 * FIXED = 786432 stands for 12.0 and FIXED / 4 = 16384
     * for 0.25.
     */
    static final int FIXED = 65536;
    /**
     * Output directory, set once in main before any writer runs; Out.save and plain resolve every
     * file name against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // Set before any AWT class is touched, so that writeFont can create images and read font
        // metrics on a machine without a display.
        System.setProperty("java.awt.headless", "true");
        out = new File(args[0]);
        // Creates the directory and any missing parents; files already there are overwritten by
        // the writers below.
        out.mkdirs();
        // Each German table must hold as many entries as the English table at the same index, and
        // DE needs at least as many tables as EN. Entries are looked up by table and position, and
        // a mismatch stops the run before any file is written.
        for (int t = 0; t < EN.length; t++)
            if (EN[t].length != DE[t].length)
                throw new IllegalStateException("string table " + t + " differs in length");
        writeLang();
        writeStrings("en", EN);
        writeStrings("de", DE);
        // One collector gathers images, fragments and sprite definitions while writeData runs.
        // writeData must come first, because sprites.write emits "/spr" and the "/s<id>" files
        // from whatever has been registered by then, and the sprite ids already stored in "/l"
        // index that same list.
        Sprites sprites = new Sprites();
        writeData(sprites);
        sprites.write();
        writeFont();
        writeLevels();
        plain("/im6", 32, 16, 0xffd040);
        plain("/im7", 48, 48, 0xf0f0f0);
        plain("/im8", 240, 88, 0x0a4f47);
        plain("/im9", 240, 320, 0x1d7d70);
        plain("/im10", 16, 8, 0xf2d14c);
        plain("/br0", 120, 60, 0x2060c0);
        plain("/splash", 240, 300, 0x602080);
        plain("/lp__en", 32, 20, 0x3050c0);
        plain("/lp__de", 32, 20, 0xd0b020);
        plain("/lpok", 16, 16, 0x40c040);
        plain("/tx0", 16, 16, 0xffc000);
        plain("/tx1", 12, 12, 0x00e0ff);
    }

    // ---------------------------------------------------------------- files and records

    static class Out extends DataOutputStream {
        /**
         * Fields are buffered in memory and reach disk only in save, so an exception raised before
         * save writes no file.
         */
        Out() { super(new ByteArrayOutputStream()); }
        /**
         * Inside this class the inherited field out is the ByteArrayOutputStream handed to super,
         * which is why the cast holds. The static directory field therefore has to be reached as
         * ResourceGenerator.out.
         */
        byte[] data() { return ((ByteArrayOutputStream) out).toByteArray(); }
        void save(String name) throws IOException {
            // Names carry a leading slash, as the game opens them; substring(1) drops it, so
            // "/l18n__en" becomes the file l18n__en in the output directory.
            try (FileOutputStream f = new FileOutputStream(new File(ResourceGenerator.out, name.substring(1)))) {
                f.write(data());
            }
        }
        Out i(int v) throws IOException { writeInt(v); return this; }
        Out s(int v) throws IOException { writeShort(v); return this; }
        Out b(int v) throws IOException { writeByte(v); return this; }
        /**
         * The list writers share one layout: a 16-bit count, then each element at the stated
         * width. bytes keeps only the low 8 bits of each int, so -112 is stored as 0x90.
         */
        Out bytes(int... v) throws IOException { s(v.length); for (int x : v) b(x); return this; }
        Out ints(int... v) throws IOException { s(v.length); for (int x : v) i(x); return this; }
        Out shorts(int... v) throws IOException { s(v.length); for (int x : v) s(x); return this; }
        Out strings(String... v) throws IOException { s(v.length); for (String x : v) writeUTF(x); return this; }
        // ImageUtils.readImage: flags, length, PNG; with flag 2 the other frames as byte patches of the first
        Out image(byte[]... frames) throws IOException {
            // Flag 2 marks a multi-frame image and 0 a single one. The first PNG's length goes
            // into 16 bits, so larger images would lose the high bits of their length.
            b(frames.length > 1 ? 2 : 0);
            s(frames[0].length);
            write(frames[0]);
            if (frames.length > 1) {
                // This count includes the first frame, for example 7 for the seven font colours,
                // though only frames 1 onwards follow as patches.
                s(frames.length);
                for (int f = 1; f < frames.length; f++) {
                    List<Integer> diff = new ArrayList<>();
                    // Each later frame is compared with the first over the first frame's length,
                    // so every frame must be at least that long. The frames made here are
                    // equal-length PNGs that differ only in palette bytes and checksums, so each
                    // patch is a handful of 16-bit offset and byte pairs.
                    for (int k = 0; k < frames[0].length; k++)
                        if (frames[0][k] != frames[f][k]) diff.add(k);
                    if (diff.isEmpty()) b(0).s(0);
                    else b(diff.size());
                    for (int k : diff) { s(k); b(frames[f][k]); }
                }
            }
            return this;
        }
    }

    /**
     * Writes a single-colour PNG straight to a file with no record around it. Every pixel is index
     * 0, so the one-entry palette gets no tRNS chunk and the picture is opaque.
     */
    static void plain(String name, int w, int h, int rgb) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name.substring(1)))) {
            f.write(png(w, h, new byte[w * h], rgb));
        }
    }

    // an indexed PNG; palette entry 0 is transparent when there is more than one colour
    static byte[] png(int w, int h, byte[] pixels, int... palette) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature. Chunks follow in the order IHDR, PLTE, optional
        // tRNS, IDAT, IEND.
        b.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        Out ihdr = new Out();
        // IHDR fields are width, height, 8 bits per sample, colour type 3 (indexed), then
        // compression, filter and interlace method 0, so each pixel byte is a palette index.
        ihdr.i(w).i(h).b(8).b(3).b(0).b(0).b(0);
        chunk(b, "IHDR", ihdr.data());
        // Each palette int is split into red, green and blue bytes; 0xffd040 becomes ff, d0, 40,
        // and bits above 24 are dropped.
        byte[] plte = new byte[palette.length * 3];
        for (int k = 0; k < palette.length; k++) {
            plte[3 * k] = (byte) (palette[k] >> 16);
            plte[3 * k + 1] = (byte) (palette[k] >> 8);
            plte[3 * k + 2] = (byte) palette[k];
        }
        chunk(b, "PLTE", plte);
        // A single tRNS byte of 0 makes palette entry 0 fully transparent and leaves every later
        // entry opaque. With one colour the chunk is skipped, so flat and plain pictures stay
        // solid.
        if (palette.length > 1)
            chunk(b, "tRNS", new byte[] { 0 });
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(9);
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw, deflater)) {
            // Every scanline starts with filter type 0 followed by w index bytes from the
            // row-major pixel array, which must hold at least w*h bytes.
            for (int y = 0; y < h; y++) {
                z.write(0);
                z.write(pixels, y * w, w);
            }
        }
        // Closing a DeflaterOutputStream does not end a Deflater that was passed in, so its native
        // memory is released here.
        deflater.end();
        chunk(b, "IDAT", raw.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    /**
     * Frames one chunk as length, four-letter type, data, then a CRC-32 taken over the type and
     * data but not the length, the layout PNG readers check.
     */
    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        Out c = new Out();
        c.i(data.length);
        c.writeBytes(type);
        c.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        // getValue returns the CRC in a long; the cast keeps its low 32 bits, which writeInt emits
        // big-endian.
        c.i((int) crc.getValue());
        b.write(c.data());
    }

    /**
     * Gives the same picture as plain, but as bytes for embedding in Out.image records.
     */
    static byte[] flat(int w, int h, int rgb) throws IOException {
        return png(w, h, new byte[w * h], rgb);
    }

    // ---------------------------------------------------------------- "/lang" and the string tables

    static void writeLang() throws IOException {
        Out o = new Out();
        // Each language code needs a matching "/l18n__<code>" table and "/lp__<code>" picture,
        // both written in main. Two name/value string pairs follow the list.
        o.strings("en", "de");
        o.writeUTF("portalURL");
        o.writeUTF("http://localhost/portal");
        o.writeUTF("disneyURL");
        o.writeUTF("http://localhost/more-games");
        o.save("/lang");
    }

    /**
     * The table file holds two zero shorts, the table count, then each table as a counted list of
     * UTF strings. An entry's position in EN and DE is therefore its id.
     */
    static void writeStrings(String code, String[][] tables) throws IOException {
        Out o = new Out();
        o.s(0).s(0).s(tables.length);
        for (String[] t : tables)
            o.strings(t);
        o.save("/l18n__" + code);
    }

    /**
     * The "-" and empty entries hold positions so that later entries keep their index; removing or
     * reordering entries shifts every id after them.
     */
    static final String[][] EN = {
        { "Start", "Quick race", "Trophies", "Help", "About", "Exit", "Lap", "GO!", "Finish", "Item",
          "Back", "Shot", "Grabber", "Homing", "Yes", "Nitro", "Select", "No", "OK", "Easy",
          "Hard", "Normal", "-", "Next", "Options", "-", "-", "Enable sound?", "-", "Version",
          "Exit the game?", "Leave the race? It will not count.", "Leave the quick race?", "-", "Resume", "-", "Off", "Sound", "Low", "Medium",
          "High", "Language", "English", "Restart", "Get ready", "-", "Open the portal? The game will close.", "Open the link? The game will close.", "More games", "Portal",
          "Restart the race?", "Reset progress", "Erase all progress?", "-", "Rotate to portrait", "DEMO" },
        { "Ace", "Blaze", "Comet" },
        { "2 laps", "2 laps, hills", "2 laps, bends" },
        { "A gentle loop to warm up.", "Up and down the dunes.", "Tight bends in the snow." },
        { "", "New track!", "New character!", "Trophy won!", "Bonus point! Move it with up and down." },
        { "Green Loop", "Desert Ring", "Snow Oval" },
        { "Track 1", "Track 2", "Track 3" },
        { "Best place", "Track", "Record", "Your best", "Bonuses", "of", "Track", "won", "not won yet", "",
          "", "", "", "Speed", "Acceleration", "Handling", "", "Congratulations!", "You won every track.", "Thanks for playing!" },
        { "Up starts the nitro when a bar is full." },
        { "Fire uses the item from a box." },
        { "Down brakes before the tight bends." },
        { "Bonuses earn you stat points." },
        { "Win a race to open the next track." },
        { "First win", "Record breaker", "Treasure hunter", "Hard winner", "Track master",
          "Team player", "Collector", "Sharpshooter", "Maxed out", "Champion" },
        { "Win a race.", "Beat a record time.", "Find a bonus.", "Win a race on Hard.", "Win on every track.",
          "Win with every character.", "Find every bonus.", "Hit a rival with a shot.", "Max out a character.", "Win every track in the career." },
        { "Left and right steer. Down brakes. Up starts the nitro when a bar is full.",
          "Drive through a box to get an item, then press fire to use it.",
          "The left soft key pauses the race." },
        { "Hint" }, { "Hint" },
        { "A racing game for 240x320 phones.", "Runs in MicroEmulator." },
    };

    /**
     * Mirrors EN table by table and entry by entry; main refuses to run when any table differs in
     * length.
     */
    static final String[][] DE = {
        { "Start", "Schnelles Rennen", "Pokale", "Hilfe", "Info", "Ende", "Runde", "LOS!", "Ziel", "Extra",
          "Zurueck", "Schuss", "Greifer", "Sucher", "Ja", "Nitro", "Waehlen", "Nein", "OK", "Leicht",
          "Schwer", "Normal", "-", "Weiter", "Optionen", "-", "-", "Ton einschalten?", "-", "Version",
          "Spiel beenden?", "Rennen verlassen? Es zaehlt nicht.", "Schnelles Rennen verlassen?", "-", "Weiter", "-", "Aus", "Ton", "Leise", "Mittel",
          "Laut", "Sprache", "Deutsch", "Neustart", "Mach dich bereit", "-", "Portal oeffnen? Das Spiel wird beendet.", "Link oeffnen? Das Spiel wird beendet.", "Mehr Spiele", "Portal",
          "Rennen neu starten?", "Fortschritt loeschen", "Allen Fortschritt loeschen?", "-", "Bitte hochkant halten", "DEMO" },
        { "Ass", "Blitz", "Komet" },
        { "2 Runden", "2 Runden, Huegel", "2 Runden, Kurven" },
        { "Eine sanfte Runde zum Aufwaermen.", "Auf und ab durch die Duenen.", "Enge Kurven im Schnee." },
        { "", "Neue Strecke!", "Neue Figur!", "Pokal gewonnen!", "Bonuspunkt! Mit hoch und runter verteilen." },
        { "Gruene Schleife", "Wuestenring", "Schneeoval" },
        { "Strecke 1", "Strecke 2", "Strecke 3" },
        { "Bester Platz", "Strecke", "Rekord", "Deine Bestzeit", "Boni", "von", "Strecke", "gewonnen", "noch nicht gewonnen", "",
          "", "", "", "Tempo", "Beschleunigung", "Handling", "", "Glueckwunsch!", "Du hast jede Strecke gewonnen.", "Danke fuers Spielen!" },
        { "Hoch startet das Nitro, wenn ein Balken voll ist." },
        { "Feuer setzt das Extra aus einer Kiste ein." },
        { "Runter bremst vor engen Kurven." },
        { "Boni bringen Punkte fuer die Werte." },
        { "Gewinne ein Rennen fuer die naechste Strecke." },
        { "Erster Sieg", "Rekordbrecher", "Schatzsucher", "Harter Sieger", "Streckenmeister",
          "Teamspieler", "Sammler", "Scharfschuetze", "Ausgereizt", "Champion" },
        { "Gewinne ein Rennen.", "Schlage eine Rekordzeit.", "Finde einen Bonus.", "Gewinne auf Schwer.", "Gewinne auf jeder Strecke.",
          "Gewinne mit jeder Figur.", "Finde jeden Bonus.", "Triff einen Gegner mit einem Schuss.", "Reize eine Figur aus.", "Gewinne jede Strecke der Karriere." },
        { "Links und rechts lenken. Runter bremst. Hoch startet das Nitro, wenn ein Balken voll ist.",
          "Fahr durch eine Kiste fuer ein Extra und setze es mit Feuer ein.",
          "Die linke Softtaste haelt das Rennen an." },
        { "Tipp" }, { "Tipp" },
        { "Ein Rennspiel fuer 240x320 Handys.", "Laeuft in MicroEmulator." },
    };

    // ---------------------------------------------------------------- sprites: "/spr" and "/s<i>"

    static class Sprites {
        /**
         * Each image starts at 1x1 and grows in rect to its largest fragment, so the written
         * picture covers every use of it. An id reserved for a second palette holds null.
         */
        final List<int[]> images = new ArrayList<>(); // rgb, variant rgb (or -1), width, height
        /**
         * Holds one entry per rect call, even when the same image and size repeat; frames refer to
         * the index it returns.
         */
        final List<int[]> fragments = new ArrayList<>(); // image, w, h
        /**
         * Serialised sprite definitions; a definition's index is the sprite id stored in "/l".
         */
        final List<byte[]> defs = new ArrayList<>();

        int image(int rgb) { return image(rgb, -1); }

        // an image id; with a variant, the next id is its second palette
        int image(int rgb, int variant) {
            int id = images.size();
            images.add(new int[] { rgb, variant, 1, 1 });
            // Reserves the following id as a null slot, so the next image gets id + 2. write skips
            // the null slot and puts the variant colour into "/s<id>" as the image's second frame.
            // For example, the first level image comes after the nine sheet images and the title
            // dot, takes id 10 and reserves 11.
            if (variant >= 0)
                images.add(null);
            return id;
        }

        // a frame of one flat rectangle, dx/dy from the sprite position
        int[] rect(int image, int w, int h, int dx, int dy) {
            // Widens the image to hold this fragment; a 120x80 rect and a 100x60 centred rect on
            // one level image leave it 120x80.
            int[] size = images.get(image);
            size[2] = Math.max(size[2], w);
            size[3] = Math.max(size[3], h);
            fragments.add(new int[] { image, w, h });
            // Returns the frame as {fragment index, dx, dy, w, h}, the layout sprite reads.
            return new int[] { fragments.size() - 1, dx, dy, w, h };
        }

        /**
         * Puts the centre on the sprite position; a 100x90 picture gets dx = -50 and dy = -45.
         */
        int[] centred(int image, int w, int h) { return rect(image, w, h, -w / 2, -h / 2); }

        /**
         * Puts the bottom centre on the sprite position; a 40x30 racer gets dx = -20 and dy = -30.
         */
        int[] standing(int image, int w, int h) { return rect(image, w, h, -w / 2, -h); }

        // frames (null = empty), then sequences: loop count, then delay/frame pairs
        int sprite(int[][] frames, int[][] sequences) throws IOException {
            Out o = new Out();
            o.s(1).s(0).writeLong(0);
            o.s(frames.length);
            for (int[] f : frames) {
                if (f == null) {
                    // An empty frame keeps its index for the sequences but writes zero parts and a
                    // zero box.
                    o.s(0).b(0).b(0).b(0).b(0).b(0);
                    continue;
                }
                // A frame with one part writes a zero byte, its box from (dx, dy) to (dx + w, dy +
                // h), then the part's offset and fragment index. The coordinates are single bytes,
                // so each must fit in one byte; the widest here, the level frame, spans x from -60
                // to 60.
                o.s(1).b(0).b(f[1]).b(f[2]).b(f[1] + f[3]).b(f[2] + f[4]);
                o.b(f[1]).b(f[2]).s(f[0]);
            }
            o.s(sequences.length);
            for (int[] s : sequences) {
                // The sequence header holds the frame count (pairs after the loop count), a
                // constant 4, the loop count and a zero byte. Each delay and frame index then
                // follows as a short. For {1, 3, 0, 3, 1} that is two frames, looped once.
                o.s((s.length - 1) / 2).b(4).b(s[0]).b(0);
                for (int k = 1; k < s.length; k++)
                    o.s(s[k]);
            }
            defs.add(o.data());
            return defs.size() - 1;
        }

        // one still sequence per frame
        static int[][] stills(int count, int frameOf) {
            // Builds count sequences of the form {0, 2, frame}, each showing one frame for delay
            // 2. With frameOf -1, sequence k shows frame k; otherwise every sequence shows
            // frameOf.
            int[][] s = new int[count][];
            for (int k = 0; k < count; k++)
                s[k] = new int[] { 0, 2, frameOf < 0 ? k : frameOf };
            return s;
        }

        /**
         * Must run after every image, rect and sprite call, because the counts written here close
         * the lists.
         */
        void write() throws IOException {
            Out o = new Out();
            o.s(images.size());
            // The fragment count is written twice. Each fragment record holds a 1, its image id as
            // a byte, two zero bytes, and its width and height as bytes, so ids and sizes must
            // stay below 256.
            o.s(fragments.size()).s(fragments.size());
            for (int[] f : fragments)
                o.s(1).b(f[0]).b(0).b(0).b(f[1]).b(f[2]);
            o.s(defs.size());
            for (byte[] d : defs)
                o.write(d);
            o.save("/spr");
            // Null ids are second-palette slots, so the "/s" numbering has gaps, for example
            // "/s10" with no "/s11".
            for (int id = 0; id < images.size(); id++) {
                int[] im = images.get(id);
                if (im == null)
                    continue;
                Out s = new Out();
                // A variant image becomes one record with two equal-size frames that differ only
                // in palette, so Out.image stores the second frame as byte patches.
                if (im[1] >= 0)
                    s.image(flat(im[2], im[3], im[0]), flat(im[2], im[3], im[1]));
                else
                    s.image(flat(im[2], im[3], im[0]));
                s.save("/s" + id);
            }
        }
    }

    /**
     * Level picture colours by level index. Level and character pictures share GREY as their
     * second palette.
     */
    static final int[] LEVEL_COLOURS = { 0x40a040, 0xd0a050, 0xe8f0f8 };
    static final int[] RACER_COLOURS = { 0xe03030, 0x3060e0, 0xf0d020, 0x30c0c0, 0xc040c0, 0xf08020 };
    static final int GREY = 0x707070;

    // the "/l" file: UI images, sounds, level count, then everything GameWorld.loadData reads
    static void writeData(Sprites sp) throws IOException {
        Out o = new Out();
        // Four UI images follow in Out.image layout, then one WAV sound as a counted byte list.
        o.b(4);
        o.image(flat(12, 16, 0xffffff));
        o.image(flat(16, 8, 0xffffff));
        o.image(flat(8, 8, 0xffffff));
        o.image(flat(160, 60, 0xe04020));
        // The WAV is 44 header bytes plus 4000 samples, 4044 bytes, which fits the 16-bit count.
        o.s(1).b(1).bytes(wav());
        o.i(LEVELS);

        // menu sprites: the nine main-menu pictures, then the others
        int[] sheet = new int[9];
        for (int k = 0; k < 9; k++) {
            // Nine menu pictures in stepped colours. k = 8 gives 0x304080 + 8 * 0x101808 =
            // 0xb100c0, still within 24 bits.
            int img = sp.image(0x304080 + 0x101808 * k);
            sheet[k] = sp.sprite(new int[][] { sp.centred(img, 100, 90) }, Sprites.stills(2, 0));
        }
        // Two frames, the second empty, and one endless sequence showing each for delay 4, so the
        // dot alternates with nothing.
        int title = sp.sprite(new int[][] { sp.centred(sp.image(0xffffff), 8, 8), null },
                new int[][] { { 0, 4, 0, 4, 1 } });
        int[][] levelFrames = new int[LEVELS][], smallLevelFrames = new int[LEVELS][];
        for (int l = 0; l < LEVELS; l++) {
            int img = sp.image(LEVEL_COLOURS[l], GREY);
            levelFrames[l] = sp.rect(img, 120, 80, -60, 0);
            smallLevelFrames[l] = sp.centred(img, 100, 60);
        }
        int[][] characterFrames = new int[CHARACTERS][], smallCharacterFrames = new int[CHARACTERS][];
        for (int c = 0; c < CHARACTERS; c++) {
            int img = sp.image(RACER_COLOURS[c], GREY);
            characterFrames[c] = sp.rect(img, 80, 50, -40, 0);
            smallCharacterFrames[c] = sp.centred(img, 60, 70);
        }
        // menu and panel play turns sequences between neighbouring pictures; name and count show
        // one still per picture.
        int menu = sp.sprite(levelFrames, turns(LEVELS));
        int name = sp.sprite(smallCharacterFrames, Sprites.stills(CHARACTERS, -1));
        int count = sp.sprite(smallLevelFrames, Sprites.stills(LEVELS, -1));
        int panel = sp.sprite(characterFrames, turns(CHARACTERS));
        int dialog = sp.sprite(new int[][] { sp.centred(sp.image(0xffe060), 12, 12) }, Sprites.stills(1, 0));
        int barImage = sp.image(0x806020, 0xff4000);
        // Six bar frames cut from one two-palette image, 2 + 14v wide: 2, 16, 30, 44, 58 and 72
        // pixels, all starting 40 pixels left of the sprite position.
        int[][] bars = new int[6][];
        for (int v = 0; v < 6; v++)
            bars[v] = sp.rect(barImage, 2 + 14 * v, 10, -40, -5);
        int digits = sp.sprite(bars, Sprites.stills(6, -1));

        // racers: three sizes a racer, each with three leans
        int[] sizes = { 40, 24, 12 };
        // The tile for racer r at size t goes to r*3+t. Each is a standing frame three quarters as
        // high as it is wide (40x30, 24x18, 12x9), with three identical still sequences.
        int[] tiles = new int[RACERS * 3];
        for (int r = 0; r < RACERS; r++) {
            int img = sp.image(RACER_COLOURS[r]);
            for (int t = 0; t < 3; t++)
                tiles[r * 3 + t] = sp.sprite(new int[][] { sp.standing(img, sizes[t], sizes[t] * 3 / 4) }, Sprites.stills(3, 0));
        }
        // The two trailing numbers of each layer call are the height at size 40 and the horizontal
        // and vertical offsets; see layer for how they scale.
        int side = layer(sp, sp.image(0x202020), sizes, 6, 0, 0);
        int road = layer(sp, sp.image(0x303030, 0xff2020), sizes, 5, 0, 0);
        int[][] pitFrames = { sp.standing(sp.image(0xffffff), 40, 30), sp.standing(sp.image(0xffffff), 24, 18), sp.standing(sp.image(0xffffff), 12, 9) };
        int grass = sp.sprite(pitFrames, Sprites.stills(3, -1));
        int cloud = layer(sp, sp.image(0xff8000), sizes, 8, 0, 8);
        int tunnel = layer(sp, sp.image(0xd0d0d0), sizes, 4, 0, 4);
        int shotImage = sp.image(0xff2080);
        int fly = sp.sprite(new int[][] { sp.centred(shotImage, 8, 8), sp.centred(shotImage, 6, 6), sp.centred(shotImage, 4, 4) }, Sprites.stills(3, -1));
        int stuck = sp.sprite(new int[][] { sp.standing(shotImage, 10, 10), sp.standing(shotImage, 6, 6), sp.standing(shotImage, 4, 4) }, Sprites.stills(3, -1));
        int boomImage = sp.image(0xffd000);
        int[][] boomFrames = { sp.centred(boomImage, 10, 10), sp.centred(boomImage, 20, 20), sp.centred(boomImage, 30, 30) };
        int[][] boom = new int[3][];
        // Each of the three explosion sequences plays frames 0, 1 and 2 once, delay 2 each, so the
        // flash grows from 10 to 30 pixels.
        for (int k = 0; k < 3; k++)
            boom[k] = new int[] { 1, 2, 0, 2, 1, 2, 2 };
        int explode = sp.sprite(boomFrames, boom);
        int spark = layer(sp, sp.image(0xffff40), sizes, 6, 0, -8);

        // Sprite ids below go out as bytes; this method creates 43 definitions, ids 0 to 42, so
        // they fit. The order of the writes is the record layout, and moving one shifts every
        // later field.
        o.bytes(sheet);
        o.b(title).b(menu).b(name).b(count).b(panel).b(dialog);
        o.bytes(digits, digits, digits, digits, digits);
        o.bytes(2, 2, 2);
        o.b(1).b(4);
        // One row of seven bytes per character follows a 16-bit count of CHARACTERS, so the number
        // of rows must match that constant.
        int[][] stats = { { 2, 2, 2, 1, 4, 4, 4 }, { 3, 1, 2, 0, 5, 3, 4 }, { 1, 3, 3, 0, 3, 5, 5 } };
        o.s(CHARACTERS);
        for (int[] c : stats)
            for (int v : c)
                o.b(v);
        o.ints(13000, 14000, 15000);
        o.b(10);
        o.b(3).bytes(tiles).bytes(3, 3, 3);
        o.s(3);
        for (int t = 0; t < 3; t++)
            o.ints(10, -10);
        o.b(side).b(road).b(grass).b(cloud).b(tunnel);
        o.b(5).b(20).b(15).b(25);
        o.ints(12 * FIXED, 30 * FIXED).ints(12 * FIXED, 30 * FIXED);
        o.i(FIXED / 4).i(4000);
        // Twenty-four parameter lists are written as counted int lists in index order, with null
        // slots becoming empty lists. Only slots 13, 16, 18, 21 and 23 carry values.
        int[][] params = new int[24][];
        params[13] = new int[] { FIXED * 6 / 10, 4, 30, 110, 14, FIXED * 3 / 10, 10, 3 * FIXED };
        params[16] = new int[] { 2 * FIXED, FIXED / 5, 3 * FIXED, 8 };
        params[18] = new int[] { 0, 0, 3, 0xffffff, 0xa0c0ff };
        params[21] = new int[] { 0, 0, 3, 0xff4040, 0xffa0a0 };
        params[23] = new int[] { 0, 0, FIXED * 3 / 2, 6 * FIXED, 20 };
        o.s(24);
        for (int[] p : params)
            o.ints(p == null ? new int[0] : p);
        // A second 24-entry list of sprite id bytes, indexed like params. Slot 16 holds the shot
        // flight, stuck and explosion sprites, slot 23 the spark layer, and every other slot is
        // empty.
        o.s(24);
        for (int t = 0; t < 24; t++)
            o.bytes(t == 16 ? new int[] { fly, stuck, explode } : t == 23 ? new int[] { spark } : new int[0]);
        o.save("/l");
    }

    // seq k turns from picture k to the next, seq count+k to the one before; each plays once
    static int[][] turns(int count) {
        // For count 3, sequence 2 runs picture 2 then 0, and sequence 5 runs 2 then (2 + 3 - 1) %
        // 3 = 1. Adding count before subtracting keeps the index from going negative at k = 0.
        int[][] s = new int[2 * count][];
        for (int k = 0; k < count; k++) {
            s[k] = new int[] { 1, 3, k, 3, (k + 1) % count };
            s[count + k] = new int[] { 1, 3, k, 3, (k + count - 1) % count };
        }
        return s;
    }

    // a racer layer: one frame per size, nine sequences (three sizes by three leans)
    static int layer(Sprites sp, int img, int[] sizes, int h, int dx, int dy) throws IOException {
        int[][] frames = new int[3][];
        // Frame height scales h with the size and never drops below one pixel: h = 6 gives 6, 3
        // and 1 pixels at sizes 40, 24 and 12 through integer division. Each frame is centred
        // horizontally on dx and vertically on dy.
        for (int t = 0; t < 3; t++)
            frames[t] = sp.rect(img, sizes[t], Math.max(1, h * sizes[t] / 40), -sizes[t] / 2 + dx, dy - Math.max(1, h * sizes[t] / 40) / 2);
        // Sequence k shows frame k / 3, so sequences 0 to 2 use size 40, 3 to 5 size 24 and 6 to 8
        // size 12, each as a still.
        int[][] s = new int[9][];
        for (int k = 0; k < 9; k++)
            s[k] = new int[] { 0, 2, k / 3 };
        return sp.sprite(frames, s);
    }

    // a short 8 kHz tone, the menu loop
    static int[] wav() throws IOException {
        // 4000 samples at 8000 per second make half a second of sound.
        int samples = 4000;
        Out w = new Out();
        w.writeBytes("RIFF");
        // RIFF fields are little-endian while DataOutputStream writes big-endian, so every int and
        // short is byte-reversed. The RIFF size is the 36 header bytes after it plus the data,
        // 4036.
        w.writeInt(Integer.reverseBytes(36 + samples));
        w.writeBytes("WAVEfmt ");
        w.writeInt(Integer.reverseBytes(16));
        // The format chunk declares PCM, one channel, 8000 samples and 8000 bytes per second, one
        // byte per frame and 8 bits per sample.
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeInt(Integer.reverseBytes(8000));
        w.writeInt(Integer.reverseBytes(8000));
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeShort(Short.reverseBytes((short) 8));
        w.writeBytes("data");
        w.writeInt(Integer.reverseBytes(samples));
        // Unsigned 8-bit samples around the mid value 0x80, nine at 0x90 then nine at 0x70, form
        // an 18-sample square wave of about 444 Hz.
        for (int k = 0; k < samples; k++)
            w.b((k / 9) % 2 == 0 ? 0x90 : 0x70);
        byte[] b = w.data();
        // Bytes widen with their sign, so 0x90 becomes -112; Out.bytes writes the low 8 bits back,
        // so the stored sound equals w.data().
        int[] v = new int[b.length];
        for (int k = 0; k < b.length; k++)
            v[k] = b[k];
        return v;
    }

    // ---------------------------------------------------------------- "/font": seven colours of one atlas

    static final String EXTRA_CHARS = "0123456789.,:;!?'\"-+/()%&*#@<>=_";
    static final int[] FONT_COLOURS = { 0x402000, 0xffffff, 0xffffff, 0xffe060, 0xffffff, 0xfff0a0, 0xffb040 };

    static void writeFont() throws IOException {
        // The atlas order is A to Z, a to z, then EXTRA_CHARS, 84 characters in all; EXTRA_CHARS
        // is also written into the file.
        StringBuilder chars = new StringBuilder();
        for (char c = 'A'; c <= 'Z'; c++) chars.append(c);
        for (char c = 'a'; c <= 'z'; c++) chars.append(c);
        chars.append(EXTRA_CHARS);
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // Each cell adds one pixel of padding above and one below the font's ascent plus descent.
        int cellH = fm.getAscent() + fm.getDescent() + 2;
        int atlasW = 256, perRow = 16, cellW = 16;
        int glyphs = chars.length() + 10;
        // 84 characters plus 10 extras give 94 glyphs, six rows of 16, so the atlas is 6 * cellH
        // high and its last two cells stay empty.
        int atlasH = ((glyphs + perRow - 1) / perRow) * cellH;
        BufferedImage img = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        Out table = new Out();
        // Each glyph record is five bytes: x, y, width, height and a zero. Width is the advance
        // plus 2 for the outline, and x reaches at most 15 * 16 = 240. The ten extras all point at
        // the bottom-right pixel, which lies in an empty cell and so stays transparent.
        for (int k = 0; k < glyphs; k++) {
            int x = (k % perRow) * cellW, y = (k / perRow) * cellH;
            if (k < chars.length()) {
                char c = chars.charAt(k);
                g.drawString(String.valueOf(c), x + 1, y + 1 + fm.getAscent());
                table.b(x).b(y).b(fm.charWidth(c) + 2).b(cellH).b(0);
            } else {
                // the trailing accent glyphs: one transparent pixel each
                table.b(atlasW - 1).b(atlasH - 1).b(1).b(1).b(0);
            }
        }
        byte[] pixels = new byte[atlasW * atlasH];
        // Index 2 marks the glyph body wherever the drawn alpha is above half.
        for (int y = 0; y < atlasH; y++)
            for (int x = 0; x < atlasW; x++)
                if ((img.getRGB(x, y) >>> 24) > 128)
                    pixels[y * atlasW + x] = 2;
        // Index 1 marks transparent pixels next to a body pixel, diagonals included, which gives a
        // one-pixel outline. The pass can update the array in place because touches looks only for
        // 2, which it never writes.
        for (int y = 0; y < atlasH; y++)
            for (int x = 0; x < atlasW; x++)
                if (pixels[y * atlasW + x] == 0 && touches(pixels, atlasW, atlasH, x, y))
                    pixels[y * atlasW + x] = 1;
        byte[][] frames = new byte[FONT_COLOURS.length][];
        // The palette per frame is 0 transparent, 1 black outline and 2 FONT_COLOURS[f]. Pixels
        // and IDAT are shared, so the seven PNGs differ only in that palette entry and the
        // checksums.
        for (int f = 0; f < frames.length; f++)
            frames[f] = png(atlasW, atlasH, pixels, 0, 0x000000, FONT_COLOURS[f]);
        // The frame count is written once here and again inside Out.image.
        Out o = new Out();
        o.s(frames.length);
        o.image(frames);
        o.writeUTF("");
        o.writeUTF("");
        o.s(0).s(0).s(0);
        o.writeUTF(EXTRA_CHARS);
        byte[] glyphTable = table.data();
        // The glyph table goes in as a byte block with a 16-bit length: 94 records of five bytes,
        // 470 bytes.
        o.s(4).b(1).s(glyphTable.length).write(glyphTable);
        o.b(2).b(0).b(4).b(cellH).b(8).b(4);
        o.save("/font");
    }

    /**
     * True when any pixel of the 3x3 block around and including (x, y) is a body pixel; neighbours
     * outside the picture are skipped.
     */
    static boolean touches(byte[] p, int w, int h, int x, int y) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && p[ny * w + nx] == 2)
                    return true;
            }
        return false;
    }

    // ---------------------------------------------------------------- levels: "/oGe<l>", "/o3d<n>", "/o2d0"

    static void writeLevels() throws IOException {
        // Each level writes its road mesh "/o3d<l>" and its object file "/oGe<l>"; the box and
        // homing meshes and "/o2d0" follow once.
        for (int l = 0; l < LEVELS; l++) {
            int[][] points = new int[TRACK_POINTS][3];
            for (int k = 0; k < TRACK_POINTS; k++) {
                double a = 2 * Math.PI * k / TRACK_POINTS;
                // Track 2 wobbles its radii three times per lap by up to 8 units; the other tracks
                // are plain ellipses of 56 by 44.
                double rx = 56 + (l == 2 ? 8 * Math.cos(3 * a) : 0), ry = 44 + (l == 2 ? 8 * Math.sin(3 * a) : 0);
                // Track 1 rises and falls twice per lap: at k = 5, a = pi/4 and z = 2.5 *
                // sin(pi/2) = 2.5, stored as 163840.
                double z = l == 1 ? 2.5 * Math.sin(2 * a) : 0;
                // Coordinates are truncated to 16.16 fixed point, so point 0 of tracks 0 and 1 is
                // (3670016, 0, 0).
                points[k] = new int[] { (int) (rx * Math.cos(a) * FIXED), (int) (ry * Math.sin(a) * FIXED), (int) (z * FIXED) };
            }
            // The road reaches 6 units to either side of the centre line, 12 units wide.
            writeTrackMesh(l, points, 6 * FIXED);
            Out o = new Out();
            o.s(2);
            o.b(0).s(TRACK_POINTS).i(l);
            o.b(1).s(6).i(0);
            o.i(6 * FIXED).i(2).b(2).b(6);
            for (int[] p : points)
                o.i(p[0]).i(p[1]).i(p[2]);
            // Two item boxes sit at points 14 and 28, 2 units to either side of the centre line.
            box(o, 14, -2 * FIXED);
            box(o, 28, 2 * FIXED);
            // Bonus flags 2l and 2l + 1 give each of the six bonuses across the three levels its
            // own value from 0 to 5.
            bonus(o, 20, 0, 2 * l);
            bonus(o, 34, -3 * FIXED, 2 * l + 1);
            o.i(0).i(0).b(13).bytes().s(2).b(17).i(10).b(3).i(2 * FIXED);
            o.i(0).i(0).b(23).bytes().s(2).b(17).i(11).b(3).i(FIXED);
            o.save("/oGe" + l);
        }
        writeBoxMesh();
        writeHomingMesh();
        Out a = new Out();
        a.i(16).i(16).ints(0, -2, -4, -2);
        a.s(1).bytes(1);
        a.s(1).ints(3);
        a.s(1).shorts(0);
        a.b(0).writeBoolean(true);
        a.save("/o2d0");
    }

    // an item box: width is the pick-up half width
    static void box(Out o, int point, int lateral) throws IOException {
        o.i(3 * FIXED / 2).i(FIXED).b(1).bytes();
        o.s(5).b(17).i(point).b(1).i(lateral).b(15).s(0).b(6).b(0).b(19).i(42);
    }

    static void bonus(Out o, int point, int lateral, int flag) throws IOException {
        o.i(3 * FIXED / 2).i(FIXED).b(2).bytes();
        o.s(4).b(17).i(point).b(1).i(lateral).b(15).s(1).b(22).i(flag);
    }

    // the road: two vertices a point, two triangles a segment, striped
    static void writeTrackMesh(int id, int[][] points, int halfWidth) throws IOException {
        // n points give 2n vertices and 2n triangles. Triangle indices are bytes, and with 40
        // points the highest, 79, fits.
        int n = points.length;
        Out o = new Out();
        o.s(2 * n);
        for (int k = 0; k < n; k++) {
            int[] p = points[k], q = points[(k + 1) % n];
            // The side offset is the segment direction turned a quarter and scaled to halfWidth,
            // so consecutive points must differ or len is zero. At point 0 of track 0 the segment
            // runs almost along +y, the offset is about (5.97, 0.6) units, and the vertex pair
            // lands near x = 50 and x = 62.
            double dx = q[0] - p[0], dy = q[1] - p[1], len = Math.hypot(dx, dy);
            int nx = (int) (dy / len * halfWidth), ny = (int) (-dx / len * halfWidth);
            o.i(p[0] - nx).i(p[1] - ny).i(p[2]);
            o.i(p[0] + nx).i(p[1] + ny).i(p[2]);
        }
        o.s(2 * n);
        for (int k = 0; k < n; k++) {
            int j = (k + 1) % n;
            // Two triangles join the vertex pair at k to the pair at j, and j wraps to 0 after the
            // last point, closing the loop.
            o.b(2 * k).b(2 * k + 1).b(2 * j);
            o.b(2 * k + 1).b(2 * j + 1).b(2 * j);
        }
        // Holds one colour per segment, n entries against 2n triangles. Segments alternate between
        // the two greys in pairs, and segment 6 is near white.
        int[] colours = new int[n];
        for (int k = 0; k < n; k++)
            colours[k] = (2 << 24) | (k == 6 ? 0xf0f0f0 : (k / 2) % 2 == 0 ? 0x606068 : 0x505058);
        o.ints(colours);
        o.b(0).s(0);
        o.save("/o3d" + id);
    }

    static void writeBoxMesh() throws IOException {
        Out o = new Out();
        int h = FIXED / 2;
        // A cube one unit across, centred on the origin in x and y, resting on z = 0 with its top
        // at z = 1, since 2h = FIXED.
        int[][] v = { { -h, -h, 0 }, { h, -h, 0 }, { h, h, 0 }, { -h, h, 0 }, { -h, -h, 2 * h }, { h, -h, 2 * h }, { h, h, 2 * h }, { -h, h, 2 * h } };
        o.s(v.length);
        for (int[] p : v)
            o.i(p[0]).i(p[1]).i(p[2]);
        // Ten triangles, two for each of the four sides and two for the top; the bottom face has
        // none.
        int[][] t = { { 0, 1, 5 }, { 0, 5, 4 }, { 1, 2, 6 }, { 1, 6, 5 }, { 2, 3, 7 }, { 2, 7, 6 }, { 3, 0, 4 }, { 3, 4, 7 }, { 4, 5, 6 }, { 4, 6, 7 } };
        o.s(t.length);
        for (int[] f : t)
            o.b(f[0]).b(f[1]).b(f[2]);
        o.ints((8 << 24) | 0x8040c0, (2 << 24) | 0xb070f0);
        o.b(0).s(0);
        o.save("/o3d10");
    }

    static void writeHomingMesh() throws IOException {
        Out o = new Out();
        int h = FIXED / 2;
        // A tetrahedron with its apex one unit up and a base triangle on z = 0.
        int[][] v = { { 0, 0, 2 * h }, { -h, -h, 0 }, { h, -h, 0 }, { 0, h, 0 } };
        o.s(v.length);
        for (int[] p : v)
            o.i(p[0]).i(p[1]).i(p[2]);
        // Four triangles: three side faces meet at apex 0 and the last closes the base.
        o.s(4).b(0).b(1).b(2).b(0).b(2).b(3).b(0).b(3).b(1).b(1).b(3).b(2);
        o.ints((4 << 24) | 0xff3030);
        o.b(3).s(2).ints((4 << 24) | 0xff3030).ints((4 << 24) | 0xffd0d0);
        o.save("/o3d11");
    }
}
