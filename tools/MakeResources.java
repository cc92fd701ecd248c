import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Writes DCWedding's placeholder run-time data to src/main/resources/res/<file>/<entry>, where
 * resource id = (file << 16) | entry: blank Sprite2 sprites (flat-colour boxes), the raw-RGB textures of
 * the Sprite2.loadImage descriptors, the empty palette table, the level pack and silent MIDI sounds.
 * The texts (src/main/resources/text/*.txt) are written by hand.
 *
 * Run by hand from the repository root:   java tools/MakeResources.java
 */
public class MakeResources {

    static final Path OUT = Paths.get("src/main/resources/res");

    /*
     * Sprites, as Sprite2.loadFrames reads them. A line: ids, box width height, origin x y, step count,
     * ms per step, layout, colours.
     * Layouts: BOX   one fillRect over the box;
     *          DIGIT the step's digit (0-9) in seven segments;
     *          DIR   a half-size square pushed toward the heading of direction step % 16 (0 up, 4 left, 8 down, 12 right);
     *          KART  BOX, plus the box corners relative to the origin (top-left, top-right, bottom-right, bottom-left:
     *                points 0-3 are then the top-, right-, bottom- and leftmost) as the step's parts, which
     *                GameScreen.getShapes reads as the kart's collision polygon.
     * Colours RRGGBB; "C*n" repeats C n times; step i takes entry i % count.
     * Steps alike are stored once and referenced (LINKED format).
     */
    static final String[] SPRITES = {
        // menus: DCWedding, ListMenu
        "0x30040 0x3003C  12 6  0 0  1 1000 BOX 8B4513",          // scroll arrows up, down (set 0)
        "0x3003E 0x3003A  12 6  0 0  1 1000 BOX FF8000",          // the same while scrolling (set 1)
        "0x20010  48 48  24 24  1 1000 BOX E07050",               // loading picture
        "0x20015  16 12  0 12  1 1000 BOX C08040",                // banner along the bottom of menus
        "0x50014  96 64  48 32  1 1500 BOX 4060C0",               // intro animations 1-4 (shown once)
        "0x50015  96 64  48 32  1 1500 BOX C04060",
        "0x50016  96 64  48 32  1 1500 BOX E0C040",
        "0x50019  96 64  48 32  1 1500 BOX E06040",
        "0x30095  8 8  8 8  1 1000 BOX 6B3A1B",                   // text-page frame: top-left corner
        "0x30093  8 8  0 8  1 1000 BOX 6B3A1B",                   // top-right
        "0x30098  8 8  8 0  1 1000 BOX 6B3A1B",                   // bottom-left
        "0x3009A  8 8  0 0  1 1000 BOX 6B3A1B",                   // bottom-right
        "0x3009B  8 8  0 8  1 1000 BOX 6B3A1B",                   // top edge
        "0x3009D  8 8  0 0  1 1000 BOX 6B3A1B",                   // right edge
        "0x30096  8 8  0 0  1 1000 BOX 6B3A1B",                   // bottom edge
        "0x30091  8 8  8 0  1 1000 BOX 6B3A1B",                   // left edge
        // menu icons: About, Resume, More games, Help, Language, High scores, Sound, Play, Reset, Restart, Options, Controls
        "0x30054 0x3005A 0x3005D 0x30060 0x30063 0x3006C 0x30081 0x30075 0x30078 0x3007B 0x3007E 0x30086"
            + "  16 16  0 0  1 1000 BOX 3060C0",                  // normal
        "0x30056 0x3005C 0x3005F 0x30062 0x30065 0x3006E 0x30083 0x30077 0x3007A 0x3007D 0x30080 0x30088"
            + "  16 16  0 0  1 1000 BOX FFC020",                  // highlighted
        "0x30066  16 16  0 0  1 1000 BOX 909090",                 // disabled
        "0x30084  16 16  0 0  1 1000 BOX A03030",                 // sound off
        // level select: map (0 map, 1-5 lock on location i, 6-10 selected locked, 11-15 selected unlocked),
        // route (location i loops step i), stages cleared 0-8
        "0x30005  160 120  80 120  16 1000 BOX 70A050,606060*5,404040*5,E0B030*5",
        "0x30027  40 40  20 90  5 500 BOX FF0000,FF8000,FFFF00,00C0FF,C000FF",
        "0x3002A  72 8  36 16  9 1000 BOX FFFFFF",
        // mode select: decoration; 3-slice bar (left, right, middle; highlighted then normal); badge II/I sel, II/I unsel
        "0x30042  16 16  8 0  1 1000 BOX 8B5A2B",
        "0x30044  8 20  0 0  6 1000 BOX E08020*3,C8A878*3",
        "0x30049  16 16  8 8  4 1000 BOX FFD040*2,806040*2",
        // ranking (also GameScreen ui[42..47]): row background / portrait frame (1 = blink), star, scroll arrows
        "0x40097  24 24  12 12  2 1000 BOX F0E0C0,FFFF80",
        "0x30051  10 10  5 5  2 1000 BOX A0A0A0,FFD000",
        "0x3004E  12 6  6 3  2 1000 BOX 8B4513",
        // portraits: steps 0-1-2 talking, 2 rest, 3 beaten; you, then rivals 0..3 (the colour of their kart)
        "0x400A0  20 20  10 10  4 1000 BOX 3080E0,40A0F0,3080E0,204070",
        "0x400A5  20 20  10 10  4 1000 BOX C04040,D05050,C04040,602020",
        "0x400AA  20 20  10 10  4 1000 BOX E08020,F09030,E08020,704010",
        "0x400AF  20 20  10 10  4 1000 BOX 9040C0,A050D0,9040C0,482060",
        "0x400B4  20 20  10 10  4 1000 BOX C040A0,D050B0,C040A0,602050",
        // game (GameScreen ui[0..41]; map tiles are in TILES)
        "0x300A0  20 20  10 10  16 1000 KART 303030",             // kart body, one step per direction
        "0x4000D  20 20  10 10  16 1000 BOX D4AF37",              // player body while the multiplier is on
        // driver overlays: dir + 16 * pose (0-2 driving, 3 hit); you, then AI driver looks 0..3
        "0x4000E  20 20  10 10  64 1000 DIR 3080E0*48,FFFFFF*16",
        "0x4002B  20 20  10 10  64 1000 DIR C04040*48,FFFFFF*16",
        "0x40048  20 20  10 10  64 1000 DIR E08020*48,FFFFFF*16",
        "0x40067  20 20  10 10  64 1000 DIR 9040C0*48,FFFFFF*16",
        "0x4007A  20 20  10 10  64 1000 DIR C040A0*48,FFFFFF*16",
        // pickups: +5 s, multiplier, 100 / 300 / 500 points of venues 0-4, base under all, extra layer of 100/300/500
        "0x40133  20 20  10 10  1 500 BOX 00E0E0",
        "0x40131  20 20  10 10  1 500 BOX FFD700",
        "0x4010A 0x40110 0x40116 0x4011C 0x40123  16 16  8 8  1 500 BOX 40C040",
        "0x4010C 0x40112 0x40118 0x4011E 0x40125  16 16  8 8  1 500 BOX 4080FF",
        "0x4010E 0x40114 0x4011A 0x40121 0x40127  16 16  8 8  1 500 BOX E040E0",
        "0x40129  24 24  12 12  1 500 BOX 505050",
        "0x4012A  20 20  10 10  1 500 BOX A0E0A0",
        "0x4012F  20 20  10 10  1 500 BOX A0C0FF",
        "0x40130  20 20  10 10  1 500 BOX F0A0F0",
        "0x50008  7 9  3 4  10 1000 DIGIT FFFF00",                // floating score digits
        "0x400F1  6 6  3 3  1 1000 BOX FFFFFF",                   // on the tag holder
        "0x400F3 0x40108 0x40106 0x40104  24 24  12 12  1 500 BOX 20C060", // current gate, next is up/right/down/left
        "0x400FF  24 24  12 12  1 500 BOX FFFFFF",                // last gate
        "0x400E4 0x400D8 0x400DC 0x400E0  12 12  6 6  1 500 BOX 20C060", // off-screen target arrows up/right/down/left
        "0x400ED  12 12  6 6  3 1000 BOX C04040,E06060,FF8080",   // off-screen chaser: far, mid, near
        "0x400E9  12 12  6 6  3 1000 BOX C0A000,E0C000,FFE000",   // off-screen tag holder / hunt target
        "0x4013C  12 12  6 6  3 1000 BOX FFFFFF,808080,20C060",   // HUD goal icon: bar, unit open, unit done
        "0x50002  9 13  4 6  10 1000 DIGIT FFFFFF",               // HUD countdown digits
        "0x4013E  9 13  4 6  10 1000 DIGIT FFFF00",               // HUD score digits
        "0x4014B  60 8  60 0  1 1000 BOX 202020",                 // time bar frame
        "0x4014D  60 8  60 0  4 1000 BOX 20C020,E0E020,E02020,FFFFFF", // time bar fill: >= 50 %, < 50 %, < 20 %, +5 s
        "0x40135  16 16  0 0  5 1000 BOX C04040,E08020,2080E0,20A040,A040C0", // challenge icon of venues 0-4
        "0x4013B  20 20  2 2  1 500 BOX 202020",                  // its background
        "0x400B9  8 8  4 20  1 500 BOX FF2020",                   // over a chaser
        "0x400BE  8 8  4 20  1 500 BOX FFE000",                   // over an opponent / tag holder / hunt target
        "0x400C3  4 4  2 2  1 700 BOX FFFF80",                    // spark
        "0x400CA  6 6  3 3  1 500 BOX A09070",                    // dust
        "0x400CF  28 28  14 14  1 600 BOX FF4040",                // hunt hit (shown once)
    };

    /* Map tiles by value 0..86 (GameScreen's table); 87, the invisible wall, reuses tile 0's file. 36x36, centred. */
    static final int[] TILES = {
        0x50024, 0x50025, 0x50027, 0x50029, 0x5002B, 0x5002D, 0x5002E, 0x50030, 0x50032, 0x50034, 0x50037, 0x50039,
        0x5003B, 0x5003D, 0x5003F, 0x50042, 0x50044, 0x50046, 0x50048, 0x5004A, 0x5004B, 0x5004D, 0x5004E, 0x50051,
        0x50053, 0x50054, 0x50057, 0x50058, 0x50059, 0x5005A, 0x5005C, 0x5005E, 0x50060, 0x50062, 0x50064, 0x50066,
        0x50068, 0x5006A, 0x5006C, 0x5006D, 0x5006F, 0x50070, 0x50072, 0x50074, 0x50077, 0x50079, 0x5007B, 0x5007D,
        0x5007F, 0x50081, 0x50083, 0x50085, 0x50087, 0x5008A, 0x5008C, 0x5008E,
        0x60001, 0x60003, 0x60005, 0x60007, 0x60009, 0x6000B, 0x6000D, 0x6000F, 0x60011, 0x60013, 0x60016, 0x60018,
        0x6001A, 0x6001C, 0x6001D, 0x6001F, 0x60021, 0x60023, 0x60025, 0x60027, 0x60029, 0x6002B, 0x6002D, 0x6002F,
        0x60031, 0x60034, 0x60036, 0x60038, 0x6003A, 0x6003C, 0x6003D,
    };
    static final String FLOORS = "C8C0A0,B8C890,A8C8D8,C8B0B0,D8D0A0"; // tiles 0-4 (the floor of venues 1,0,2,3,4)
    static final String DECORATION = "98B880";                          // tiles 5-14, open
    static final String WALL = "5A3C28";                                // tiles 15-86

    /* Sprite2.loadImage: descriptor id -> texture id. A texture is raw RGB: s16 w, s16 h, w*h*3 bytes. */
    static final int ICON_TEXTURE = 0x60045, LOGO_TEXTURE = 0x60046;
    static final int[][] IMAGES = {
        { 0x30034, ICON_TEXTURE },  // sound icon above "Enable sound?"
        { 0x2000C, LOGO_TEXTURE },  // splash logo
        { 0x30038, ICON_TEXTURE },  // Pause soft key icon
        { 0x30036, ICON_TEXTURE },  // Music soft key icon
    };
    static final int PALETTE_TABLE = 0x60044;

    /*
     * The level pack 0x10003: one map that serves all five venues. '#' wall (tile 15), '.' floor (tile 0),
     * '1'..'8' waypoints (on floor; each linked to the previous and the next, in a loop; the race runs
     * 1, 2, ..., 8, 1), 'o' fixed pickups (on floor), 'S' the tile whose top-left corner is the player start.
     */
    static final String[] MAP = {
        "########################",
        "#......................#",
        "#......................#",
        "#..1........2.......3..#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......o........o......#",
        "#...........o..........#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#..8........S.......4..#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......o....o...o......#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#..7........6.......5..#",
        "#......................#",
        "#......................#",
        "########################",
    };
    static final int LEVEL_PACK = 0x10003, VENUES = 5;

    /* Silent sounds: menu music, intro music, in-game tracks 0-4, the volume preview. */
    static final int[] SOUNDS = { 0x20003, 0x20004, 0x20005, 0x20006, 0x20007, 0x20008, 0x20009, 0x2000A };
    /* Standard MIDI File, format 0, 96 ticks a quarter; one track: end of track after 384 ticks (2 s). */
    static final byte[] SILENCE = {
        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00,
    };

    static final Set<Integer> written = new HashSet<>();

    public static void main(String[] args) throws IOException {
        // The tree is emptied first, so ids dropped from the tables leave no old files. Reverse
        // order deletes each file before its folder.
        if (Files.exists(OUT)) {
            try (Stream<Path> old = Files.walk(OUT)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(p);
            }
        }
        for (String line : SPRITES) {
            // Tokens split on whitespace, so a colour list must hold no spaces.
            String[] f = line.trim().split("\\s+");
            int n = 0;
            // Every leading 0x token is an id. n counts them, and the fields follow.
            while (f[n].startsWith("0x"))
                n++;
            byte[] data = sprite(num(f[n]), num(f[n + 1]), num(f[n + 2]), num(f[n + 3]), num(f[n + 4]),
                num(f[n + 5]), f[n + 6], colours(f[n + 7]));
            // The ids on one line share the same bytes.
            for (int i = 0; i < n; i++)
                write(num(f[i]), data);
        }
        int[] floors = colours(FLOORS), decoration = colours(DECORATION), wall = colours(WALL);
        for (int t = 0; t < TILES.length; t++) {
            // The tile index picks the colour: 0-4 floors, 5-14 decoration, 15 and above wall.
            int colour = t < 5 ? floors[t] : t < 15 ? decoration[0] : wall[0];
            write(TILES[t], sprite(36, 36, 18, 18, 1, 1000, "BOX", new int[] { colour }));
        }
        write(ICON_TEXTURE, texture(16, 16, 0x404040));
        write(LOGO_TEXTURE, texture(96, 48, 0xE05080));
        for (int[] image : IMAGES)  // u8 (not read), s32 texture id, u8 254 = raw RGB texture
            write(image[0], bytes(out -> { out.writeByte(0); out.writeInt(image[1]); out.writeByte(254); }));
        write(PALETTE_TABLE, new byte[4]);  // s32 count = 0
        write(LEVEL_PACK, level());
        for (int id : SOUNDS)
            write(id, SILENCE);
        System.out.println(written.size() + " files written to " + OUT);
    }

    /** One sprite in the LINKED, 2-byte-coordinate format of Sprite2.loadFrames. */
    static byte[] sprite(int w, int h, int ox, int oy, int steps, int ms, String layout, int[] colours)
            throws IOException {
        List<byte[]> bodies = new ArrayList<>();
        ByteArrayOutputStream stepBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stepBytes);
        // This counts decoded values, not bytes: 6 header values, 2 per step (ref, ms), and per
        // stored body 2 + 5 a part + 7 a rect. A one-step BOX gives 6 + 2 + 2 + 7 = 17.
        int size = 6 + 2 * steps;  // length of the short[] Sprite2 decodes
        for (int s = 0; s < steps; s++) {
            List<int[]> rects = new ArrayList<>();
            List<int[]> points = new ArrayList<>();
            if (layout.equals("DIGIT")) {
                // Segments a-g index the rects below: a top, b upper right, c lower right, d
                // bottom, e lower left, f upper left, g middle.
                String segments = "abcdef bc abdeg abcdg bcfg acdfg acdefg abc abcdefg abcdfg".split(" ")[s % 10];
                // gw leaves the last column as a gap. A 9x13 digit gives gw 8, t 2, mid 5.
                int gw = w - 1, t = h >= 12 ? 2 : 1, mid = (h - t) / 2;
                for (char c : segments.toCharArray())
                    rects.add(new int[][] { { 0, 0, gw, t }, { gw - t, 0, t, mid + t }, { gw - t, mid, t, h - mid },
                        { 0, h - t, gw, t }, { 0, mid, t, h - mid }, { 0, 0, t, mid + t }, { 0, mid, gw, t } }[c - 'a']);
            } else if (layout.equals("DIR")) {
                // Step 0 gives a = 3π/2, so sin is -1 and the square moves up. For 20x20 the
                // square is {5, 0, 10, 10}.
                double a = (192 - 16 * (s % 16)) * Math.PI / 128;  // 256 units a turn; y grows downward
                rects.add(new int[] { w / 4 + (int) Math.round(w / 4.0 * Math.cos(a)),
                    h / 4 + (int) Math.round(h / 4.0 * Math.sin(a)), w / 2, h / 2 });
            } else {
                rects.add(new int[] { 0, 0, w, h });
                if (layout.equals("KART"))
                    points.addAll(List.of(new int[] { -ox, -oy }, new int[] { w - ox, -oy },
                        new int[] { w - ox, h - oy }, new int[] { -ox, h - oy }));
            }
            int colour = colours[s % colours.length];
            byte[] body = bytes(b -> {
                b.writeByte(rects.size());
                b.writeByte(points.size());
                for (int[] p : points) {  // part: u8 type, s16 a, b, c, d (only a, b are read)
                    b.writeByte(0);
                    b.writeShort(p[0]);
                    b.writeShort(p[1]);
                    b.writeShort(0);
                    b.writeShort(0);
                }
                for (int[] r : rects) {   // fillRect: u8 1, u8 R, u16 GB, s16 x, y, w, h
                    b.writeByte(1);
                    // writeByte and writeShort keep only the low 8 and 16 bits, which gives R and
                    // then GB.
                    b.writeByte(colour >> 16);
                    b.writeShort(colour & 0xFFFF);
                    for (int v : r)
                        b.writeShort(v);
                }
            });
            // ref is the first earlier step with equal bytes, or -1 (byte 0xFF) when the step is
            // new. With 255 or more steps, a ref of 255 would write the same byte as -1.
            int ref = -1;
            for (int k = 0; k < bodies.size() && ref < 0; k++)
                if (Arrays.equals(bodies.get(k), body))
                    ref = k;
            // Every step goes in, repeats too, so a list index is a step number.
            bodies.add(body);
            out.writeByte(ref);
            out.writeShort(ms);
            if (ref < 0) {
                out.write(body);
                // Only stored bodies count toward the length.
                size += 2 + 5 * points.size() + 7 * rects.size();
            }
        }
        final int length = size;
        return bytes(b -> {
            // The length shares the short with the 0x4000 flag, so it must stay under 0x4000.
            b.writeShort(0x4000 | length);  // LINKED
            b.writeByte(steps);
            b.writeShort(ox);
            b.writeShort(oy);
            b.writeShort(w);
            b.writeShort(h);
            b.write(stepBytes.toByteArray());
        });
    }

    static byte[] texture(int w, int h, int rgb) throws IOException {
        return bytes(b -> {
            b.writeShort(w);
            b.writeShort(h);
            for (int i = 0; i < w * h; i++) {
                b.writeByte(rgb >> 16);
                b.writeByte(rgb >> 8);
                b.writeByte(rgb);
            }
        });
    }

    /** The level pack as GameScreen.parseLevel reads it; every venue's offset points at the one block. */
    static byte[] level() throws IOException {
        int width = MAP[0].length(), height = MAP.length;
        List<int[]> waypoints = new ArrayList<>(), pickups = new ArrayList<>();
        int[] start = null;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                char c = MAP[y].charAt(x);
                // Digits become waypoints, 'o' pickups, and the last 'S' the start. A map without
                // an 'S' fails at the start record.
                if (Character.isDigit(c))
                    waypoints.add(new int[] { c - '0', x, y });
                else if (c == 'o')
                    pickups.add(new int[] { x, y });
                else if (c == 'S')
                    start = new int[] { x, y };
            }
        // Sorting by digit makes the links follow 1..8 wherever the digits sit on the map.
        waypoints.sort(Comparator.comparingInt(p -> p[0]));
        int n = waypoints.size();
        int[] s = start;
        return bytes(b -> {
            b.writeByte(VENUES);
            for (int v = 0; v < VENUES; v++)  // block of venue v at 5 + 4v + offset = 1 + 4 * VENUES
                b.writeInt(4 * (VENUES - 1 - v));
            // Sizes and coordinates are single bytes, so the map must stay under 256 tiles each
            // way.
            b.writeByte(width);
            b.writeByte(height);
            for (String row : MAP)
                for (char c : row.toCharArray())
                    b.writeByte(c == '#' ? 15 : 0);
            b.writeByte(n);
            b.writeByte(pickups.size());
            // The object count is the start, the waypoints and the pickups.
            b.writeShort(1 + n + pickups.size());
            b.write(new byte[] { 0, 0, (byte) s[0], (byte) s[1] });  // start: type 0, no skipped bytes, x, y
            for (int i = 0; i < n; i++) {  // type 21: x, y, index, links (1-based; 0 = none)
                int[] w = waypoints.get(i);
                // Previous and next wrap round. With n = 8, waypoint 1 links 8 and 2, and waypoint
                // 8 links 7 and 1.
                b.write(new byte[] { 21, (byte) w[1], (byte) w[2], (byte) (i + 1),
                    (byte) ((i + n - 1) % n + 1), (byte) ((i + 1) % n + 1), 0, 0 });
            }
            for (int[] p : pickups)        // type 22: x, y
                b.write(new byte[] { 22, (byte) p[0], (byte) p[1] });
        });
    }

    interface Writer { void to(DataOutputStream out) throws IOException; }

    static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.to(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static void write(int id, byte[] data) throws IOException {
        // An id listed twice, or in both SPRITES and TILES, stops the run before any file is
        // overwritten.
        if (!written.add(id))
            throw new IllegalStateException("resource written twice: 0x" + Integer.toHexString(id));
        // For example, id 0x50024 becomes res/5/36.
        Path file = OUT.resolve((id >>> 16) + "/" + (id & 0xFFFF));
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int[] colours(String list) {
        List<Integer> out = new ArrayList<>();
        for (String item : list.split(",")) {
            String[] c = item.split("\\*");
            for (int i = c.length > 1 ? Integer.parseInt(c[1]) : 1; i > 0; i--)
                out.add(Integer.parseInt(c[0], 16));
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }
}
