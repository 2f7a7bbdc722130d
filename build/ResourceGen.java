import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource file the game reads into the folder given as the first argument. The
 * build runs it (mvn generate-resources): `java build/ResourceGen.java target/classes`.
 *
 * The .bin files follow the readers in mobile.GameScreen: a short record count, one int end
 * offset per record, then the records, all big-endian. Images are blank placeholders, each a
 * flat single colour of the size the drawing code needs. Page data, board, animation books and
 * text are the plainest data that lets each menu and play rule of the code happen.
 */
public class ResourceGen {

    static File out;

    public static void main(String[] args) throws IOException {
        // The first argument is required: with no arguments this throws before any file is
        // written.
        out = new File(args[0]);
        // Existing files in the folder are overwritten one by one; files this run does not write
        // are left there.
        out.mkdirs();
        images();
        animations();
        tables();
        pages();
        board();
        sounds();
    }

    // ------------------------------------------------------------------ container and streams

    /** A record's bytes, written with DataOutputStream. */
    static class Rec extends DataOutputStream {
        Rec() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // Here out is the stream field inherited from DataOutputStream, not the static
            // ResourceGen.out. It is always the ByteArrayOutputStream given to super, so the cast
            // holds.
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        Rec b(int v) throws IOException { writeByte(v); return this; }
        Rec s(int v) throws IOException { writeShort(v); return this; }
        Rec i(int v) throws IOException { writeInt(v); return this; }
        Rec l(long v) throws IOException { writeLong(v); return this; }
        Rec utf(String v) throws IOException { writeUTF(v); return this; }
        Rec raw(byte[] v) throws IOException { write(v); return this; }
    }

    /** GameScreen.openRecord: short count, int end offset per record, then the records. */
    static void container(String name, List<byte[]> records) throws IOException {
        Rec r = new Rec();
        // The count is written as a short, so only the low 16 bits of a larger list would survive.
        r.s(records.size());
        // Offsets are running end positions measured from the first record byte, not from the file
        // start. Records of 3 and 5 bytes give offsets 3 and 8, after a header of 2 + 2 * 4 = 10
        // bytes.
        int end = 0;
        for (byte[] rec : records) {
            end += rec.length;
            r.i(end);
        }
        // Records follow the whole offset table in list order, so offset k is where record k ends.
        for (byte[] rec : records) {
            r.raw(rec);
        }
        write(name, r.bytes());
    }

    static void container(String name, byte[]... records) throws IOException {
        List<byte[]> list = new ArrayList<>();
        for (byte[] rec : records) {
            list.add(rec);
        }
        container(name, list);
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file of that name is replaced.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    // ------------------------------------------------------------------ images

    /** Number of image slots in img.bin: 0 to 93 are preloaded by bit, 93 + side reaches 96. */
    static final int IMAGE_COUNT = 97;

    static final int[][] IMAGE_SIZES = new int[IMAGE_COUNT][];
    static final int[] IMAGE_COLOURS = new int[IMAGE_COUNT];

    static void size(int index, int w, int h, int colour) {
        IMAGE_SIZES[index] = new int[] {w, h};
        IMAGE_COLOURS[index] = colour;
    }

    static final int[] SIDE_COLOURS = {0xD03030, 0x3070D0, 0x30A040, 0xD0B020};

    static void images() throws IOException {
        // Board art used by the animation books (parts name these image indices).
        size(0, 32, 32, 0x1F4F2F);              // map tileset: one 32x32 ground tile
        for (int side = 0; side < 4; side++) {
            size(1 + side, 24, 24, SIDE_COLOURS[side]);               // tiles of the side
            size(6 + side, 40, 48, SIDE_COLOURS[side] | 0x202020);    // pieces and battle
        }
        size(5, 24, 24, 0x606060);
        // Image 10 must be as wide as the widest dice frame in book 12, which is 7 * 6 = 42
        // pixels.
        size(10, 42, 12, 0xF0F0F0);             // dice: face k is k + 1 six-pixel steps wide
        size(11, 16, 16, 0xF0A0F0);             // props
        size(12, 20, 20, 0x8B5A2B);             // obstacle
        size(13, 16, 16, 0xC0C0C0);             // loading graphic and the item-2 copy
        size(14, 10, 8, 0xFFFF60);              // marker over the player's piece
        // Soft keys, labels and menus.
        size(18, 144, 24, 0xE0E0E0);            // six dice values side by side
        size(19, 20, 16, 0x40C040);
        size(20, 40, 17, 0x303060);             // soft-key plate, the size of the touch zone
        size(30, 240, 320, 0x102040);           // title and main menu background
        size(31, 200, 48, 0x6080C0);            // title header
        size(33, 240, 40, 0x705030);            // game board frame pieces
        size(34, 240, 24, 0x806040);
        size(35, 240, 40, 0x705030);
        size(36, 240, 40, 0x604020);
        for (int side = 0; side < 4; side++) {
            size(37 + side, 40, 20, SIDE_COLOURS[side]);              // side banners
            size(62 + side, 60, 50, SIDE_COLOURS[side] & 0x7F7F7F);   // side cells on page 2
            size(86 + side, 16, 16, SIDE_COLOURS[side]);
            size(93 + side, 12, 12, SIDE_COLOURS[side] | 0x404040);   // cursor of the side
        }
        size(41, 60, 8, 0xFFFFFF);              // digit strip, ten cells
        size(42, 96, 176, 0xE8E8A0);            // labels 8 to 18, eleven rows of 16
        size(43, 24, 112, 0xA0E8A0);            // labels 19 to 25, seven rows
        size(44, 40, 64, 0xA0A0E8);             // labels 26 to 29, four rows
        size(45, 96, 144, 0xE8A0A0);            // labels 30 to 38, nine rows
        size(46, 100, 90, 0x402020);            // battle ground, drawn twice
        size(47, 12, 10, 0xFFFFFF);             // selection marker over a unit
        size(48, 100, 20, 0x5060A0);            // header bar (15-pixel caps)
        size(49, 40, 16, 0x303060);
        size(50, 120, 24, 0x5060A0);
        size(51, 36, 36, 0x404080);
        size(52, 10, 10, 0xFFFFFF);
        for (int item = 0; item < 4; item++) {
            size(53 + item, 24, 24, 0x80C0FF - item * 0x101000);      // item icons (56 marks tiles)
        }
        size(57, 10, 10, 0xFFD040);
        size(58, 10, 10, 0xFFD040);
        size(59, 8, 8, 0xFFFFFF);
        size(60, 160, 30, 0x2040A0);            // main menu button
        size(61, 12, 24, 0xFFD040);             // main menu arrows
        size(66, 96, 128, 0xE0E0FF);            // main menu labels, eight rows of 16
        size(67, 24, 24, 0xFFD040);
        size(68, 12, 12, 0x80FFFF);             // frozen marker
        size(69, 12, 12, 0xFFFF80);             // shield marker
        size(70, 50, 24, 0x303070);
        size(71, 36, 36, 0xFFFF00);
        size(72, 8, 8, 0x6A9FFA);               // nine-patch corner, edge and slice
        size(73, 8, 8, 0x6A9FFA);
        size(74, 8, 8, 0x6A9FFA);
        size(75, 36, 36, 0x202020);             // greyed item
        size(76, 4, 4, 0xFFFF00);
        size(77, 4, 4, 0xFFFF00);
        size(78, 4, 4, 0xFFFF00);
        size(79, 160, 60, 0xF0D020);            // win banner
        size(80, 160, 60, 0x808080);            // loss banner
        size(81, 160, 20, 0x2050B0);            // menu option bar
        size(82, 160, 20, 0xF0A020);            // highlighted option
        size(83, 10, 12, 0xFFFFFF);
        size(84, 100, 12, 0x40C0FF);            // five-frame count strip
        size(90, 16, 16, 0xFFFFFF);
        size(91, 12, 12, 0xFFFF00);
        size(92, 120, 20, 0x204060);
        // Indices no code draws get a small default so that every slot loads.
        for (int i = 0; i < IMAGE_COUNT; i++) {
            // Any slot not set above becomes an 8 by 8 grey square, so every index from 0 to 96
            // has a file.
            if (IMAGE_SIZES[i] == null) {
                size(i, 8, 8, 0x808080);
            }
            png("i" + i + ".png", IMAGE_SIZES[i][0], IMAGE_SIZES[i][1], IMAGE_COLOURS[i]);
        }
        // Splash art (SplashScreen): logos, background and the game logo.
        for (int i = 0; i <= 5; i++) {
            png("logo" + i + ".png", 40, 40, 0x3060C0 + i * 0x201000);
        }
        png("logo51.png", 30, 20, 0xC0C0C0);
        png("logo52.png", 30, 20, 0xA0A0A0);
        png("lbg.png", 200, 200, 0x203040);
        png("gameLogo.png", 160, 60, 0xC08020);

        // img.bin: n shorts, high byte the N of i<N>.png, low byte 0 for no palette; no palettes.
        Rec img = new Rec();
        img.s(IMAGE_COUNT);
        for (int i = 0; i < IMAGE_COUNT; i++) {
            // The high byte holds the index and the low byte 0 means no palette. The largest value
            // is 96 << 8 = 24576, which fits in a short; indices must stay below 256.
            img.s(i << 8);
        }
        // This closing zero short goes with the no-palette layout described above.
        img.s(0);
        container("img.bin", img.bytes());
    }

    static void png(String name, int w, int h, int colour) throws IOException {
        // TYPE_INT_RGB has no alpha, so only the low 24 bits of the colour are used.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "png", new File(out, name));
    }

    // ------------------------------------------------------------------ animation books

    /**
     * One SpriteData book as GameScreen.loadAnimation reads it. Every book has one part: mod entry
     * (source rectangles) and a default image. A frame draws that part with one rectangle at an
     * offset; an animation lists (frame, ticks) pairs, its motion, the next animation and bounds.
     */
    static class Book {
        final int mod;
        final int image;
        final List<int[]> frames = new ArrayList<>();   // rect, dx, dy, w, h
        final List<int[]> anims = new ArrayList<>();    // next, ticks, frame...

        Book(int mod, int image) {
            this.mod = mod;
            this.image = image;
        }

        /** Adds a frame drawing rectangle rect with its top-left at (dx, dy) from the unit. */
        int frame(int rect, int dx, int dy, int w, int h) {
            frames.add(new int[] {rect, dx, dy, w, h});
            return frames.size() - 1;
        }

        /** Adds an animation showing the frames for ticks each, then going on to next. */
        void anim(int next, int ticks, int... frameIds) {
            int[] a = new int[frameIds.length + 2];
            a[0] = next;
            a[1] = ticks;
            System.arraycopy(frameIds, 0, a, 2, frameIds.length);
            anims.add(a);
        }

        byte[] bytes() throws IOException {
            Rec r = new Rec();
            // One part per book: the mod entry supplies its rectangles and image is the default
            // image.
            r.b(1).s(mod).s(image);
            r.s(frames.size());
            for (int[] f : frames) {
                // Each frame holds one part (part 0), drawn with rectangle f[0] at offset (f[1],
                // f[2]).
                r.b(1).s(0).s(f[0]).s(0).s(f[1]).s(f[2]);
                // flags, then masks and anchors: left, top, right, bottom around the unit
                r.b(0).b(0).b(0).b(0);
                // The box is written twice, identically. Its values are bytes, so dx, dy, dx + w
                // and dy + h must stay within -128..127. Frame (-20, -48, 40, 48) gives -20, -48,
                // 20, 0.
                for (int k = 0; k < 2; k++) {
                    r.b(f[1]).b(f[2]).b(f[1] + f[3]).b(f[2] + f[4]);
                }
            }
            r.s(anims.size());
            for (int[] a : anims) {
                int count = a.length - 2;
                // The frame count and each (frame, ticks) pair are single bytes, so frame ids and
                // ticks must stay below 256.
                r.b(count);
                for (int k = 0; k < count; k++) {
                    r.b(a[2 + k]).b(a[1]);
                }
                // velocity x, y, acceleration x, y, next animation, two unused bytes
                r.b(0).b(0).b(0).b(0).b(a[0]).b(0).b(0);
                // The animation's bounds come from its first frame. An animation with no frames
                // would throw here, so anim always needs at least one frame id.
                int[] f = frames.get(a[2]);
                r.s(f[1]).s(f[2]).s(f[3]).s(f[4]);
            }
            return r.bytes();
        }
    }

    /** Source rectangles per mod entry (mod.bin), indexed like the books that use them. */
    static final int[][][] RECTS = new int[22][][];

    static void animations() throws IOException {
        Book[] books = new Book[22];

        // Book 7, tiles: animation side * 8 + variant, so animation / 8 is the owning side.
        // Variants: 0 track tile, 1 home column tile, 2 rest spot.
        RECTS[7] = new int[][] {{0, 0, 24, 24}, {0, 0, 16, 16}, {0, 0, 20, 20}};
        Book tiles = books[7] = new Book(7, 1);
        int track = tiles.frame(0, -12, -12, 24, 24);
        int column = tiles.frame(1, -8, -8, 16, 16);
        int rest = tiles.frame(2, -10, -10, 20, 20);
        // Each of the 32 animations names itself as next, so it loops. Variants 3 to 7 fall back
        // to the track frame.
        for (int a = 0; a < 32; a++) {
            int variant = a % 8;
            tiles.anim(a, 20, variant == 1 ? column : variant == 2 ? rest : track);
        }

        // Book 11, props: 0 to 3 lie on a tile, 4 to 7 are the same prop taken; 8 ends them.
        RECTS[11] = new int[][] {{0, 0, 16, 16}, {0, 0, 12, 12}, {0, 0, 14, 10}, {0, 0, 10, 14}};
        Book props = books[11] = new Book(11, 11);
        for (int p = 0; p < 4; p++) {
            int w = RECTS[11][p][2];
            int h = RECTS[11][p][3];
            props.frame(p, -w / 2, -h / 2, w, h);
        }
        for (int p = 0; p < 8; p++) {
            // Props 0 to 3 loop on themselves. The taken copies 4 to 7 reuse the same frame and go
            // on to 8, past the last animation.
            props.anim(p < 4 ? p : 8, p < 4 ? 20 : 12, p % 4);
        }

        // Book 12, dice: animations 0 to 5 show faces 1 to 6, 6 is the rolling die.
        RECTS[12] = new int[7][];
        Book dice = books[12] = new Book(12, 10);
        for (int face = 0; face < 6; face++) {
            // The face widths are 7, 14, ... 42. Every face is anchored at -21, half of the
            // widest, so all faces share the same left edge.
            RECTS[12][face] = new int[] {0, 0, 7 * (face + 1), 12};
            dice.frame(face, -21, -6, 7 * (face + 1), 12);
        }
        RECTS[12][6] = new int[] {0, 0, 12, 12};
        dice.frame(6, -6, -6, 12, 12);
        for (int a = 0; a < 7; a++) {
            dice.anim(a, 4, a);
        }

        // Books 13 to 16, the pieces of sides 0 to 3: 0 rest, 1 move; the battle plays 1 to 5,
        // 11 and 12. Animation 3 has nine frames, so a battle reaches the frames Hud checks.
        RECTS[13] = new int[][] {{0, 0, 16, 20}, {0, 0, 40, 48}, {0, 0, 30, 40}};
        for (int side = 0; side < 4; side++) {
            // All four sides share mod entry 13's rectangles; only the image, 6 + side, differs.
            Book piece = books[13 + side] = new Book(13, 6 + side);
            int small = piece.frame(0, -8, -20, 16, 20);
            int big = piece.frame(1, -20, -48, 40, 48);
            int hit = piece.frame(2, -10, -40, 30, 40);
            piece.anim(0, 20, small);
            piece.anim(1, 6, small);
            piece.anim(2, 6, big, hit);
            piece.anim(3, 4, hit, big, hit, big, hit, big, hit, big, hit);
            piece.anim(4, 6, big, hit);
            piece.anim(5, 6, hit, big);
            for (int a = 6; a <= 10; a++) {
                piece.anim(a, 20, small);
            }
            piece.anim(11, 20, big);
            piece.anim(12, 4, hit, big, hit, big, hit, big, hit, big, hit);
        }

        // Book 18, the loading graphic and the item-2 copy of a piece.
        RECTS[18] = new int[][] {{0, 0, 16, 16}, {0, 0, 12, 12}};
        Book copy = books[18] = new Book(18, 13);
        // Arguments run left to right, so rectangle 0 becomes frame 0 and rectangle 1 becomes
        // frame 1.
        copy.anim(0, 5, copy.frame(0, -8, -16, 16, 16), copy.frame(1, -6, -14, 12, 12));

        // Book 19, the obstacle: 0 stands, 1 breaks and ends it.
        RECTS[19] = new int[][] {{0, 0, 20, 20}, {0, 0, 10, 10}};
        Book obstacle = books[19] = new Book(19, 12);
        obstacle.anim(0, 20, obstacle.frame(0, -10, -10, 20, 20));
        obstacle.anim(1, 12, obstacle.frame(1, -5, -5, 10, 10));

        // Book 21, the marker over the player's pieces.
        RECTS[21] = new int[][] {{0, 0, 10, 8}};
        Book marker = books[21] = new Book(21, 14);
        // The same rectangle is drawn 3 pixels apart in two frames, so the marker bobs above the
        // piece.
        marker.anim(0, 8, marker.frame(0, -5, -30, 10, 8), marker.frame(0, -5, -33, 10, 8));

        List<byte[]> records = new ArrayList<>();
        for (int b = 0; b < books.length; b++) {
            // Empty books keep record index equal to book number. They hold one part, no frames
            // and no animations.
            records.add(books[b] == null ? new Book(0, 0).bytes() : books[b].bytes());
        }
        container("anim.bin", records);

        Rec mod = new Rec();
        mod.s(RECTS.length);
        for (int[][] rects : RECTS) {
            // A missing entry still writes a zero count, so mod.bin entries stay indexed by book
            // number.
            if (rects == null) {
                mod.s(0);
                continue;
            }
            mod.s(rects.length);
            for (int[] rect : rects) {
                mod.s(rect[0]).s(rect[1]).s(rect[2]).s(rect[3]);
            }
        }
        container("mod.bin", mod.bytes());
    }

    // ------------------------------------------------------------------ start-up tables and text

    static void tables() throws IOException {
        // font.bin: the six header bytes of a one-record container, then 44 strings.
        Rec font = new Rec();
        for (int i = 0; i < 44; i++) {
            // Only string 39 carries text; the other 43 are empty strings kept to fill their
            // indices.
            font.utf(i == 39 ? "按任意键开始" : "");
        }
        container("font.bin", font.bytes());

        container("task.bin", new Rec().s(0).s(0).bytes());
        container("ttext.bin", new Rec().s(0).bytes());
        container("str.bin", new Rec().b(0).bytes(), new Rec().b(0).bytes());

        // addi.bin: per UI (game mode) image and animation bits, map record and tileset image;
        // then 17 page offsets (page file << 16 | page in it); then the page files' bits. No
        // bits are set: images and books load when first drawn.
        Rec addi = new Rec();
        addi.b(0).b(2).b(1);
        for (int ui = 0; ui < 2; ui++) {
            // Three zero longs are an empty bit set: no images, books or page-file data are
            // preloaded. Then UI ui uses map record ui and tileset image 0.
            addi.l(0).l(0).l(0);
            addi.s(ui).s(0);
        }
        for (int page = 0; page < 17; page++) {
            // Pages 0 to 9 lie in file 0, so page 13 is that file's eleventh page and gives 0 <<
            // 16 | 10 = 10. Page 14 follows pages 10, 11 and 12 in file 1 and gives 1 << 16 | 3 =
            // 65539.
            addi.i(PAGE_FILE[page] << 16 | pageIndexInFile(page));
        }
        for (int file = 0; file < 2; file++) {
            addi.l(0).l(0).l(0);
        }
        container("addi.bin", addi.bytes());
    }

    // ------------------------------------------------------------------ pages

    /** Page file of each page: the menus in file 0, the pages shown over the board in file 1. */
    static final int[] PAGE_FILE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 1};

    static int pageIndexInFile(int page) {
        // Counts the earlier pages in the same file. This must match the order in which pages()
        // packs each file.
        int index = 0;
        for (int p = 0; p < page; p++) {
            if (PAGE_FILE[p] == PAGE_FILE[page]) {
                index++;
            }
        }
        return index;
    }

    // Bits of InputMapper.putValue: 0 left soft key, 1 right soft key, 2 fire.
    static final int LEFT = 0, RIGHT = 1, FIRE = 2;

    /** Strings of both page files (utext.bin); 0 and 1 are drawn as the OK and back icons. */
    static final List<List<String>> TEXT = new ArrayList<>();

    static int text(int file, String s) {
        List<String> list = TEXT.get(file);
        // Equal strings share one id within a file; ids follow the order in which strings are
        // first used.
        if (!list.contains(s)) {
            list.add(s);
        }
        return list.indexOf(s);
    }

    /**
     * One page stream as AppController.handleCommand reads it: a byte, the list flag, the two
     * soft-key slots (string ids), the next page id, the key pairs (bit, code), then the list:
     * no style or default attributes, a title that is not shown, and the items. A page always
     * lists one item, so that the saved selection 0 finds one.
     */
    static byte[] page(int file, String left, String right, int[][] keys, String... lines) throws IOException {
        Rec r = new Rec();
        r.b(0).b(1);
        // -1 marks an empty soft-key slot.
        r.s(left == null ? -1 : text(file, left)).s(right == null ? -1 : text(file, right));
        r.s(-1);
        r.b(keys.length);
        for (int[] key : keys) {
            r.b(key[0]).s(key[1]);
        }
        // Zero style and zero default attributes, then the title record with no text.
        r.b(0).b(0);
        item(r, -1);
        // A page with no lines still gets one item, a single space.
        if (lines.length == 0) {
            lines = new String[] {" "};
        }
        // The item count is a byte, so a page can hold at most 255 lines.
        r.b(lines.length);
        for (String line : lines) {
            item(r, text(file, line));
        }
        return r.bytes();
    }

    /** A list record: text id, no book, no animation, no item type, no attributes. */
    static void item(Rec r, int textId) throws IOException {
        r.s(textId).s(-1).s(-1).s(-1).b(0).b(0);
    }

    static int[] key(int bit, int code) {
        return new int[] {bit, code};
    }

    static void pages() throws IOException {
        TEXT.add(new ArrayList<>());
        TEXT.add(new ArrayList<>());
        // Registering these two first in each file gives them ids 0 and 1. Later page() calls with
        // ok and back then reuse those ids.
        for (int file = 0; file < 2; file++) {
            text(file, "确定");
            text(file, "返回");
        }
        String ok = "确定", back = "返回";
        byte[][] page = new byte[17][];
        int[][] none = {};
        page[0] = page(0, null, null, none);
        page[1] = page(0, null, null, none);
        page[2] = page(0, null, null, none);
        page[3] = page(0, null, back, new int[][] {key(RIGHT, 0)},
                "游戏帮助",
                "四方各有四枚棋子，轮流掷骰子前进。",
                "掷出5或6点时，可以把等待中的棋子放到起点格上。",
                "左右键选择要走的棋子，确定键按骰子点数前进；掷出6点可以再掷一次。",
                "停在自己颜色的格子上，可以多走四步，或者跳到前方的格子。",
                "走完一圈后转入自己的终点通道，正好走到通道尽头的棋子回家。",
                "停在别方棋子所在的格子上会发生战斗，被打败的棋子回到家中。",
                "四枚棋子全部回家的一方获胜。");
        page[4] = page(0, ok, back, new int[][] {key(LEFT, 3007), key(FIRE, 3007), key(RIGHT, 0)});
        page[5] = page(0, null, back, new int[][] {key(RIGHT, 0)},
                "道具说明",
                "在自己的回合按右软键打开道具栏，每种道具开始时可用三次。",
                "选点：自己选择骰子的点数。",
                "双骰：同时掷两枚骰子，点数相加。",
                "分身：让一枚棋子的分身向前走八格，清除路上的道具和路障。",
                "路障：在一个空格上放置路障，走到这里的棋子停下。",
                "每走七个回合，棋盘上会出现新的宝物：回家、加一次道具、护盾和冻结。");
        page[6] = page(0, null, back, new int[][] {key(RIGHT, 0)},
                "按键说明",
                "方向键：移动选择",
                "确定键或5键：确认、掷骰子",
                "左软键：确认，游戏中打开菜单",
                "右软键：返回，游戏中打开道具栏",
                "0键按住：加快镜头移动");
        page[7] = page(0, null, null, none);
        page[8] = page(0, null, null, none);
        page[9] = page(0, null, null, none);
        page[13] = page(0, ok, back, new int[][] {key(LEFT, 15), key(RIGHT, 0)});
        page[15] = page(0, "更多游戏", "退出", new int[][] {key(LEFT, 3001), key(FIRE, 3005), key(RIGHT, 3005)});
        page[10] = page(1, null, back, new int[][] {key(RIGHT, 3003)},
                "游戏帮助",
                "掷出5或6点才能让等待中的棋子出发。",
                "停在自己颜色的格子上可以多走四步或跳到前方。",
                "停在别方棋子的格子上会发生战斗。",
                "四枚棋子全部回家的一方获胜。");
        page[11] = page(1, ok, back, new int[][] {key(LEFT, 3007), key(FIRE, 3007), key(RIGHT, 3003)});
        page[12] = page(1, ok, back, new int[][] {key(LEFT, 3004), key(FIRE, 3004), key(RIGHT, 3003)});
        page[14] = page(1, null, back, new int[][] {key(RIGHT, 3003)});
        page[16] = page(1, ok, back, new int[][] {key(LEFT, 3005), key(FIRE, 3005), key(RIGHT, 3003)});

        byte[][] ui = new byte[2][];
        byte[][] utext = new byte[2][];
        for (int file = 0; file < 2; file++) {
            Rec r = new Rec();
            List<byte[]> inFile = new ArrayList<>();
            // Pages go in ascending page number within each file, the same order pageIndexInFile
            // counts.
            for (int p = 0; p < 17; p++) {
                if (PAGE_FILE[p] == file) {
                    inFile.add(page[p]);
                }
            }
            r.s(inFile.size());
            for (byte[] p : inFile) {
                // Each page carries a short length prefix, so pages can be skipped without parsing
                // them.
                r.s(p.length).raw(p);
            }
            ui[file] = r.bytes();
            Rec t = new Rec();
            t.s(TEXT.get(file).size());
            for (String s : TEXT.get(file)) {
                t.utf(s);
            }
            utext[file] = t.bytes();
        }
        container("ui.bin", ui);
        container("utext.bin", utext);
    }

    // ------------------------------------------------------------------ board

    static final int CELL = 32, COLS = 14, ROWS = 16;

    /** Loop position 0..31 clockwise from the top-left corner of the track, as a map cell. */
    static int[] loopCell(int index) {
        // A ring of 32 cells: 0 to 7 run along row 2 from (2,2) to (9,2), and 8 to 16 run down
        // column 9 to (9,11). Then 17 to 23 run back along row 11 to (2,11), and 24 to 31 run up
        // column 2 to (2,3).
        if (index < 8) {
            return new int[] {2 + index, 2};
        } else if (index < 17) {
            return new int[] {9, 3 + index - 8};
        } else if (index < 24) {
            return new int[] {8 - (index - 17), 11};
        }
        return new int[] {2, 10 - (index - 24)};
    }

    static final int LOOP = 32;
    /** First tile (loop position) of each side: near its corner, sides going clockwise. */
    static final int[] START = {6, 14, 22, 30};
    /** Home column cells of each side, from the branch tile inward. */
    static final int[][][] COLUMN = {
        {{7, 3}, {7, 4}, {7, 5}},
        {{8, 8}, {7, 8}, {6, 8}},
        {{4, 10}, {4, 9}, {4, 8}},
        {{3, 5}, {4, 5}, {5, 5}},
    };
    /** Rest spots, 2x2 in each side's corner: 0 top-right, 1 bottom-right, 2 bottom-left, 3 top-left. */
    static final int[][] CORNER = {{10, 0}, {10, 12}, {0, 12}, {0, 0}};

    // Records: 0..15 pieces (side * 4 + slot), 16..31 rest spots, 32..63 the loop, 64..75 columns.
    static final int REST = 16, TRACK = 32, COLUMNS = 64, RECORDS = 76;

    static int owner(int loopIndex) {
        for (int side = 0; side < 4; side++) {
            // Each side owns 8 positions starting one before its START; side 0 owns 5 to 12.
            // Together the four sides cover all 32, so the throw below is never reached with these
            // tables.
            int r = (loopIndex - (START[side] - 1) + LOOP) % LOOP;
            if (r < 8) {
                return side;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * One Unit.load record: kind, animation, flags (0x18: created at once and kept whatever the
     * view), sixteen states, position, bounds, the part's image and an empty string.
     */
    static byte[] unit(int kind, int animation, int image, int[] cell, byte[] states) throws IOException {
        // one cell of margin round the board
        int x = (cell[0] + 1) * CELL + CELL / 2;
        // Cell (2,2) gives (3 * 32 + 16, 3 * 32 + 16) = (112, 112). The farthest rest spot (11,13)
        // gives (400, 464), inside the 448 by 512 map.
        int y = (cell[1] + 1) * CELL + CELL / 2;
        Rec r = new Rec();
        // The state count is a single byte.
        r.b(kind).b(animation).b(0x18).b(states.length);
        r.s(x).s(y).s(x - 12).s(y - 24).s(x + 12).s(y + 12);
        r.raw(states);
        r.s(image);
        r.utf("");
        return r.bytes();
    }

    static byte[] tileStates(int next, int branch, int type, int jump, int room, int previous) {
        byte[] s = new byte[16];
        s[0] = (byte) next;
        s[2] = (byte) branch;
        s[4] = (byte) type;
        s[5] = (byte) jump;
        s[10] = (byte) room;
        // Board.clean reads -1 in states 11 and 12 as no prop and no obstacle.
        s[11] = -1;
        s[12] = -1;
        s[13] = (byte) previous;
        return s;
    }

    static void board() throws IOException {
        List<byte[]> records = new ArrayList<>();
        for (int side = 0; side < 4; side++) {
            for (int slot = 0; slot < 4; slot++) {
                byte[] s = new byte[16];
                // Each piece has its own rest spot, record REST + its own index.
                s[1] = (byte) (REST + side * 4 + slot);    // rest spot: home and finish walks end here
                s[3] = (byte) (TRACK + START[side]);       // first tile
                s[6] = s[3];                               // next tile when it sets out
                s[7] = s[1];                               // tile left when it sets out
                s[11] = -1;
                s[12] = -1;
                records.add(unit(13 + side, 0, 6 + side, restCell(side, slot), s));
            }
        }
        for (int side = 0; side < 4; side++) {
            for (int slot = 0; slot < 4; slot++) {
                records.add(unit(7, side * 8 + 2, 1 + side, restCell(side, slot), tileStates(-1, -1, 4, 0, 0, -1)));
            }
        }
        for (int i = 0; i < LOOP; i++) {
            int side = owner(i);
            // For side 0 (START 6): i = 5 is the branch, i = 8 gives four more moves, and i = 10
            // jumps to position 13, which is record 45.
            int r = (i - (START[side] - 1) + LOOP) % LOOP;
            int next = TRACK + (i + 1) % LOOP;
            int previous = TRACK + (i + LOOP - 1) % LOOP;
            // Relative to the side's start: one before it the branch into the home column (type
            // 2), two after it four more moves (type 0), four after it a jump of three (type 1);
            // the rest are plain (type 4).
            int type = r == 0 ? 2 : r == 3 ? 0 : r == 5 ? 1 : 4;
            int jump = r == 5 ? TRACK + (i + 3) % LOOP : 0;
            int branch = r == 0 ? COLUMNS + side * 3 : -1;
            records.add(unit(7, side * 8, 1 + side, loopCell(i), tileStates(next, branch, type, jump, 1, previous)));
        }
        for (int side = 0; side < 4; side++) {
            for (int k = 0; k < 3; k++) {
                // Two-way tiles (type 3): forward by [0] to the end (-1), back by [2].
                int next = k < 2 ? COLUMNS + side * 3 + k + 1 : -1;
                int back = k > 0 ? COLUMNS + side * 3 + k - 1 : -1;
                // The back link sits in both the branch slot and the previous slot. The last
                // column tile has no next (-1), and the first has no back.
                records.add(unit(7, side * 8 + 1, 1 + side, COLUMN[side][k], tileStates(next, back, 3, 0, 0, back)));
            }
        }
        // The record count must be 16 + 16 + 32 + 12 = 76, the layout the record ranges above
        // assume.
        if (records.size() != RECORDS) {
            throw new IllegalStateException("records: " + records.size());
        }

        Rec scene = new Rec();
        scene.s(records.size());
        for (byte[] rec : records) {
            // Each scene record carries a short length prefix ahead of its bytes.
            scene.s(rec.length).raw(rec);
        }
        // Both game modes play on the same board; in mode 1 Unit.load takes the home columns off.
        container("scn.bin", scene.bytes(), scene.bytes());

        Rec map = new Rec();
        map.b(0).s(COLS).s(ROWS).s(CELL).s(CELL);
        for (int c = 0; c < COLS * ROWS; c++) {
            // Every cell uses tile 0 of the tileset.
            map.s(0);
        }
        container("map.bin", map.bytes(), map.bytes());
    }

    static int[] restCell(int side, int slot) {
        // Slots fill the 2x2 corner row by row: 0 at (x,y), 1 at (x+1,y), 2 at (x,y+1), 3 at
        // (x+1,y+1).
        return new int[] {CORNER[side][0] + slot % 2, CORNER[side][1] + slot / 2};
    }

    // ------------------------------------------------------------------ sounds

    /** A format-0 MIDI file playing the notes in turn, each for one beat. */
    static byte[] midi(int program, int... notes) throws IOException {
        Rec track = new Rec();
        // Delta 0, then a program change on channel 0.
        track.b(0).b(0xC0).b(program);
        for (int note : notes) {
            track.b(0).b(0x90).b(note).b(96);
            // A delta of 0x60 is 96 ticks, one beat at the 96 ticks per beat set in the header. It
            // is below 128, so it fits in one delta byte.
            track.b(0x60).b(0x80).b(note).b(0);
        }
        // The end-of-track meta event, required to close the chunk.
        track.b(0).b(0xFF).b(0x2F).b(0);
        byte[] t = track.bytes();
        Rec r = new Rec();
        // Format 0 with one track; the header length is always 6.
        r.raw("MThd".getBytes("US-ASCII")).i(6).s(0).s(1).s(96);
        r.raw("MTrk".getBytes("US-ASCII")).i(t.length).raw(t);
        return r.bytes();
    }

    static void sounds() throws IOException {
        // Record order gives the sound numbers 0, 1 and 2.
        container("sound.bin",
                midi(0, 60, 64, 67, 72, 67, 64),    // 0 menus
                midi(24, 57, 60, 64, 60, 62, 65),   // 1 game
                midi(0, 72, 76, 79));               // 2 music turned on at the splash
    }
}
