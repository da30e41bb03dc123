/*
 * Builds every resource the game loads into src/main/resources from code alone: string tables from
 * tab-separated text, placeholder PNGs, silent MIDI tracks, a byte angle table, sprite and
 * slide-piece metadata, edge-only background maps and one level layout copied to nine files. Each
 * generator serialises with DataOutputStream and hands the bytes to write, which prefixes OUT and
 * creates missing directories. Image sizes are tied to the offsets in pipe.dat and _objs.dat: the
 * pipe strip has one 48-pixel frame per PIECES row, and girl0 plus girl1 hold the 41 frames
 * _objs.dat points into.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the string tables from tools/lang, blank
 * placeholder art of the sizes and frame counts the code splits it into, silent music, the angle
 * table and the level data. Run from the project root: java tools/Resources.java
 */
public class Resources {

    static final String OUT = "src/main/resources/";
    /**
     * Each entry is source:target, so "en:lang" reads tools/lang/en.txt and writes lang.dat.
     */
    static final String[] LANGS = {"en:lang", "fr:fr", "de:de", "it:it", "es:es", "pt:pt"};
    /**
     * Every table gets exactly this many entries; indices absent from the source stay empty
     * strings, and an index of 142 or more throws.
     */
    static final int STRING_COUNT = 142;
    /**
     * Shared by all grid calls and advanced once per image, so consecutive placeholders get
     * different colours.
     */
    static int hue;

    public static void main(String[] args) throws IOException {
        for (String lang : LANGS) {
            String[] part = lang.split(":");
            strings("tools/lang/" + part[0] + ".txt", part[1] + ".dat");
        }
        // All seven tracks share the same silent bytes.
        for (String track : new String[] {"splash", "e1", "e2", "e3", "Win", "Lose", "wingame"}) {
            write(track + ".mid", silentMidi());
        }
        menuArt();
        levelArt();
        levels();
    }

    // ---------- strings: an int count, then one UTF string per index ----------

    static void strings(String source, String target) throws IOException {
        String[] table = new String[STRING_COUNT];
        java.util.Arrays.fill(table, "");
        for (String line : Files.readAllLines(new File(source).toPath(), StandardCharsets.UTF_8)) {
            // A line needs the form index, tab, text; a line without a tab makes indexOf return -1
            // and substring throw, and a repeated index overwrites the earlier text.
            int tab = line.indexOf('\t');
            table[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(table.length);
        for (String s : table) {
            // writeUTF prefixes a two-byte length, so text longer than 65535 encoded bytes throws.
            out.writeUTF(s);
        }
        write(target, bytes.toByteArray());
    }

    // ---------- sound: a type 0 MIDI file with one empty track lasting a second ----------

    static byte[] silentMidi() {
        // Header chunk of length 6: format 0, one track, 96 ticks per quarter note; the five-byte
        // track waits 0x60 = 96 ticks, then ends with the end-of-track meta event FF 2F 00.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, 0x60, (byte) 0xFF, 0x2F, 0};
    }

    // ---------- art: flat frames with a darker border, side by side ----------

    static void image(String name, int width, int height, int frames) throws IOException {
        grid(name, width, height, frames, 1);
    }

    static void grid(String name, int width, int height, int cols, int rows) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The hue steps 0.137 of a turn per image, wrapping at 1, so the third image (hue 2) gets
        // 0.274.
        Color color = Color.getHSBColor((hue++ * 0.137f) % 1f, 0.45f, 0.9f);
        // Integer division: a width that does not divide by cols leaves its remainder columns
        // transparent; tips divides evenly, 108 / 9 = 12.
        int frameW = width / cols;
        int frameH = height / rows;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Each frame is filled darker first, then overpainted one pixel inside, leaving a
                // one-pixel border.
                g.setColor(color.darker());
                g.fillRect(x * frameW, y * frameH, frameW, frameH);
                g.setColor(color);
                g.fillRect(x * frameW + 1, y * frameH + 1, frameW - 2, frameH - 2);
            }
        }
        g.dispose();
        png(name, image);
    }

    static void png(String name, BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        write(name + ".png", bytes.toByteArray());
    }

    static void menuArt() throws IOException {
        String dir = "res_0.pak/";
        image(dir + "menubg", 176, 204, 1);
        image(dir + "tips", 108, 12, 9);
        image(dir + "popcorners", 32, 8, 4);
        image(dir + "photo_arrows", 20, 12, 2);
        image(dir + "lock", 30, 10, 3);
        for (String code : new String[] {"en", "fr", "de"}) {
            image(dir + "sblogo_" + code, 120, 40, 1);
        }
        image(dir + "splash", 176, 204, 1);
        image(dir + "splash2", 176, 8, 1);
        image(dir + "splash3", 176, 24, 1);
        for (int n = 1; n <= 3; n++) {
            image(dir + "cs" + n, 72, 140, 1);
            image(dir + "csb" + n, 20, 12, 1);
            image(dir + "char_win_0" + n, 96, 150, 1);
            image(dir + "char_win_bikini_0" + n, 60, 30, 1);
        }
        // Bitmap font: one white box per glyph, read at start-up before a language is chosen.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u00d1\u00ca0123456789.,!?-:'";
        // Each glyph box is drawn 6 by 8, leaving its last column and its top and bottom rows
        // transparent inside the 7 by 10 cell.
        int glyphW = 7;
        int glyphH = 10;
        BufferedImage sheet = new BufferedImage(chars.length() * glyphW, glyphH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        for (int n = 0; n < chars.length(); n++) {
            g.fillRect(n * glyphW, 1, glyphW - 1, glyphH - 2);
        }
        g.dispose();
        png(dir + "customchars_font", sheet);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);              // spacing
        out.writeByte(6);              // space width
        out.writeByte(glyphH);
        // writeByte keeps only the low eight bits, so the glyph count must stay below 256.
        out.writeByte(chars.length());
        out.writeUTF(chars);
        // Every glyph gets the same advance width, the full 7-pixel cell.
        for (int n = 0; n < chars.length(); n++) {
            out.writeByte(glyphW);
        }
        for (int n = 0; n < chars.length(); n++) {
            // Glyph n starts at x = n * 7 in the single-row sheet, so 'D' (n = 3) is at 21, y 0.
            out.writeShort(n * glyphW);
            out.writeShort(0);
        }
        write(dir + "customchars_font.bft", bytes.toByteArray());
    }

    static void levelArt() throws IOException {
        String dir = "res_1.pak/";
        image(dir + "cam_splash", 64, 16, 4);
        image(dir + "cam_view", 100, 70, 1);
        image(dir + "clock", 12, 12, 1);
        image(dir + "dist_blue", 133, 6, 1);
        image(dir + "dist_red", 133, 6, 1);
        image(dir + "dist_icon", 24, 10, 3);
        for (int n = 0; n < 10; n++) {
            image(dir + "gauge_arrows_" + n, 16, 16, 1);
            image(dir + "gauge_numbers_" + n, 8, 10, 1);
        }
        image(dir + "gauge_cross", 16, 16, 1);
        image(dir + "gauge_splash", 72, 24, 3);
        image(dir + "girlfeet", 48, 8, 3);
        image(dir + "panel", 40, 8, 5);
        image(dir + "spiral", 128, 32, 4);
        image(dir + "splash1", 36, 12, 3);
        for (int set = 0; set < 3; set++) {
            image(dir + "p" + set, 24, 24, 1);
            image(dir + set + "_0", 120, 30, 1);
            for (char c = 'a'; c <= 'n'; c++) {
                image(dir + "t" + set + "-" + c, 24, 24, 1);
            }
        }
        image(dir + "wet_blue", 16, 60, 1);
        image(dir + "wet_yellow", 16, 60, 1);
        image(dir + "wet_drip", 32, 8, 4);
        image(dir + "wet_top", 48, 4, 3);
        // Eight by four frames of 16 by 24, the 32 direction frames _objs.dat addresses at i % 8 *
        // 16, i / 8 * 24.
        grid(dir + "girl0", 128, 96, 8, 4);
        // Nine 16-pixel frames, matching _objs.dat frames 32 to 40 at x = (i - 32) * 16.
        image(dir + "girl1", 144, 24, 9);
        image(dir + "girl2", 48, 32, 2);
        for (int n = 0; n <= 9; n++) {
            if (n == 6) {
                image(dir + "obj6", 48, 48, 3);
            } else if (n == 7 || n == 9) {
                image(dir + "obj" + n, 16, 48, 1);
            } else if (n == 8) {
                image(dir + "obj8", 192, 24, 8);
            } else {
                image(dir + "obj" + n, 24, 24, 1);
            }
        }
        image(dir + "0_1", 100, 20, 1);
        image(dir + "0_2", 80, 30, 1);
        for (int stage = 1; stage <= 3; stage++) {
            for (int color = 1; color <= 3; color++) {
                image(dir + "0_3_" + stage + "_" + color, 110, 30, 1);
                image(dir + "0_4_" + stage + "_" + color, 90, 30, 1);
            }
        }
        // One 48-pixel frame per PIECES row, in row order, as pipe.dat addresses them.
        image(dir + "pipe", PIECES.length * 48, 48, PIECES.length);
    }

    // ---------- level data ----------

    /**
     * Slide pieces, 48 pixels square, chained entry to exit: entry x, y, first waypoint, second
     * waypoint, exit x, y. 12 is the boost, 13 the cannon ring.
     */
    static final int[][] PIECES = {
        {24, 0, 24, 16, 24, 32, 24, 48},    // 0 down
        {8, 0, 16, 16, 32, 32, 40, 48},     // 1 down to the right
        {40, 0, 32, 16, 16, 32, 8, 48},     // 2 down to the left
        {0, 24, 16, 24, 32, 24, 48, 24},    // 3 right
        {48, 24, 32, 24, 16, 24, 0, 24},    // 4 left
        {24, 0, 24, 16, 32, 24, 48, 24},    // 5 down, turning right
        {0, 24, 16, 24, 24, 32, 24, 48},    // 6 right, turning down
        {24, 0, 24, 16, 16, 24, 0, 24},     // 7 down, turning left
        {48, 24, 32, 24, 24, 32, 24, 48},   // 8 left, turning down
        {0, 16, 16, 21, 32, 27, 48, 32},    // 9 gentle slope right
        {48, 16, 32, 21, 16, 27, 0, 32},    // 10 gentle slope left
        {24, 0, 24, 16, 24, 32, 24, 48},    // 11 down
        {24, 0, 24, 16, 24, 32, 24, 48},    // 12 boost
        {24, 0, 24, 16, 24, 32, 24, 48},    // 13 cannon ring
    };
    /**
     * Zigzag cycles in the level; each adds seven pieces, plus extras in cycles 3 and 9.
     */
    static final int CYCLES = 52;
    /**
     * Step between the tiles checked for an arrow marker.
     */
    static final int MARKER_EVERY = 7;

    static void levels() throws IOException {
        // !tan: degrees within a quadrant for each pair of axis shares in tenths.
        byte[] tan = new byte[100];
        for (int a = 0; a < 10; a++) {
            for (int b = 0; b < 10; b++) {
                // atan2(a, b) in whole degrees, from 0 when a is 0 to 90 when b is 0; a = b gives
                // 45 and a = 9, b = 1 gives 84, so every value fits a signed byte.
                tan[a * 10 + b] = (byte) Math.round(Math.toDegrees(Math.atan2(a, b)));
            }
        }
        write("res_1.pak/!tan", tan);

        ByteArrayOutputStream pipes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pipes);
        // Header: the int 1, the image name, then one record per piece.
        out.writeInt(1);
        out.writeUTF("pipe.png");
        out.writeInt(PIECES.length);
        for (int i = 0; i < PIECES.length; i++) {
            int[] p = PIECES[i];
            // A leading 0, then the piece's source rectangle in the strip: x = i * 48, y 0, 48 by
            // 48.
            out.writeInt(0);
            out.writeInt(i * 48);
            out.writeInt(0);
            out.writeInt(48);
            out.writeInt(48);
            // metrics 0/1 entry, 2/3 exit, 4/5 and 6/7 the waypoints between them
            for (int v : new int[] {p[0], p[1], p[6], p[7], p[2], p[3], p[4], p[5]}) {
                out.writeInt(v);
            }
            out.writeByte(0);
        }
        write("res_1.pak/pipe.dat", pipes.toByteArray());

        // Player frames: 32 directions on girl0, then intro and walk frames on girl1.
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        out = new DataOutputStream(objects);
        // 32 girl0 frames plus 9 girl1 frames.
        out.writeByte(41);
        for (int i = 0; i < 41; i++) {
            // Frame 13 sits at x 80, y 24 on girl0; frame 35 at x 48, y 0 on girl1.
            int x = i < 32 ? i % 8 * 16 : (i - 32) * 16;
            int y = i < 32 ? i / 8 * 24 : 0;
            out.writeByte(i < 32 ? 0 : 1);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(16);
            out.writeShort(24);
            // The anchor is the frame centre, 8 and 12 pixels in.
            out.writeShort(x + 8);
            out.writeShort(y + 12);
            out.writeByte(0);
        }
        write("res_1.pak/_objs.dat", objects.toByteArray());

        // Background maps: tiles at both edges, the rest left empty (2).
        for (int m = 0; m < 3; m++) {
            // 26 columns by 38 rows stored row by row, so index 27 is column 1 and gets 2.
            byte[] map = new byte[26 * 38];
            for (int i = 0; i < map.length; i++) {
                int col = i % 26;
                map[i] = (byte) (col == 0 ? 0 : col == 25 ? 1 : 2);
            }
            write("res_1.pak/" + m + ".map", map);
        }

        byte[] level = level();
        for (int n = 1; n <= 9; n++) {
            write("res_1.pak/l" + n + ".dat", level);
        }
    }

    /**
     * One layout for all nine levels: a zigzag down the park with a boost, a cannon, three photo
     * spots, an aim spot and an arrow every few pieces.
     */
    static byte[] level() throws IOException {
        List<Integer> pieces = new ArrayList<>();
        // Three straight pieces as a lead-in before the first turn.
        pieces.add(0);
        pieces.add(0);
        pieces.add(0);
        for (int c = 0; c < CYCLES; c++) {
            // Even cycles turn right (5, four 3s, 6) and odd cycles the mirror (7, four 4s, 8), so
            // the track sweeps back and forth.
            boolean right = c % 2 == 0;
            pieces.add(right ? 5 : 7);
            for (int k = 0; k < 4; k++) {
                pieces.add(right ? 3 : 4);
            }
            pieces.add(right ? 6 : 8);
            // Cycle 3 gets the boost; cycle 9 gets a straight then the cannon ring.
            if (c == 3) {
                pieces.add(12);
            } else if (c == 9) {
                pieces.add(0);
                pieces.add(13);
            }
            pieces.add(0);
        }
        pieces.add(0);
        pieces.add(0);

        // 3 + 52 * 7 + 1 + 2 + 2 = 372 pieces.
        int count = pieces.size();
        // baseX[i] and baseY[i] are piece i's entry point relative to the first piece's entry,
        // summed from each earlier piece's exit-minus-entry offset; the extra slot holds the last
        // exit.
        int[] baseX = new int[count + 1];
        int[] baseY = new int[count + 1];
        int length = 0;
        for (int i = 0; i < count; i++) {
            int[] p = PIECES[pieces.get(i)];
            baseX[i + 1] = baseX[i] + p[6] - p[0];
            baseY[i + 1] = baseY[i] + p[7] - p[1];
            // Manhattan length of each piece's entry-to-exit offset: 48 for piece 5 (24 right, 24
            // down) and for piece 3.
            length += Math.abs(p[6] - p[0]) + Math.abs(p[7] - p[1]);
        }
        System.out.println("level: " + count + " pieces, about " + length + " pixels of slide");

        // The cannon lands at index 74, so aimTile is 86; were 13 absent, indexOf's -1 would give
        // 11.
        int aimTile = pieces.indexOf(13) + 12;
        // With 372 pieces this gives 116, 191 and 284.
        int[] photoTiles = {aimTile + 30, count / 2 + 5, count * 3 / 4 + 5};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int piece : pieces) {
            out.writeByte(piece);
            out.writeBoolean(false);
        }
        List<int[]> markers = new ArrayList<>();
        // t + 3 < count keeps t + 1 and t + 2 inside the pieces list and the base arrays.
        for (int t = 6; t + 3 < count; t += MARKER_EVERY) {
            int next = pieces.get(t + 1);
            // A marker is skipped next to the cannon, within 8 pieces of the aim spot or within 3
            // of a photo spot.
            boolean free = next != 13 && pieces.get(t) != 13 && Math.abs(t - aimTile) > 8;
            for (int photoTile : photoTiles) {
                free &= Math.abs(t - photoTile) > 3;
            }
            if (free) {
                // The frame cycles 0, 1, 2, 3 over the markers actually kept.
                markers.add(new int[] {t, markers.size() & 3});
            }
        }
        out.writeByte(1);                   // cannons (meter weight 2 each)
        out.writeByte(photoTiles.length);   // photo spots
        out.writeByte(1);                   // aim spots (meter weight 1 each)
        out.writeByte(markers.size());
        // Total entries: markers, the aim spot and the photo spots.
        out.writeShort(markers.size() + 1 + photoTiles.length);
        for (int photoTile : photoTiles) {
            // Placed 30 pixels above the photo tile's exit point, with -1 as end.
            entry(out, 2, 0, baseX[photoTile + 1], baseY[photoTile + 1] - 30, photoTile, -1);
        }
        // The aim spot, after the photo spots: 55 pixels above the slide, pointing down, closed
        // six pieces later.
        entry(out, 3, 8, baseX[aimTile + 2], baseY[aimTile + 2] - 55, aimTile, aimTile + 6);
        for (int[] m : markers) {
            int t = m[0] + 2;
            // A marker sits at the entry of the tile two past t and starts at t + 1.
            entry(out, 1, m[1], baseX[t], baseY[t], m[0] + 1, -1);
        }
        return bytes.toByteArray();
    }

    /**
     * Layout: byte kind, byte frame, int x, int y, short start, short end; -1 is written as the
     * short 0xFFFF.
     */
    static void entry(DataOutputStream out, int kind, int frame, int x, int y, int start, int end) throws IOException {
        out.writeByte(kind);
        out.writeByte(frame);
        out.writeInt(x);
        out.writeInt(y);
        out.writeShort(start);
        out.writeShort(end);
    }

    static void write(String name, byte[] data) throws IOException {
        File file = new File(OUT + name);
        // Creates res_0.pak/ and res_1.pak/ as needed; Files.write replaces any existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
