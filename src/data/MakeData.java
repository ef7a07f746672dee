import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Builds the game's data from the readable sources beside it (texts, levels, tables, puzzles, art) and writes the
 * packs p1..p4, dialog.png and Percent.png into the output directory, in the formats GameScreen and the game read.
 * Run: java src/data/MakeData.java src/data <outDir>
 */
public class MakeData {
    static Path src, out;
    /** Resource id (pack * 1024 + index) to its bytes. */
    static final TreeMap<Integer, byte[]> res = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        texts();
        levels();
        tables();
        puzzles();
        art();
        for (int pack = 1; pack <= 4; pack++) writePack(pack);
    }

    static void fail(String message) { throw new IllegalStateException(message); }

    /** The lines of a source file without comment lines ("# ..."), blank lines and, if asked, trailing comments. */
    static List<String> lines(String name, boolean trailing) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            if (trailing) line = line.replaceAll("(^|\\s)#(\\s.*)?$", "").trim();
            if (!line.isBlank() && !line.startsWith("# ") && !line.equals("#")) result.add(line);
        }
        return result;
    }

    interface Writer {
        void write(DataOutputStream d) throws IOException;
    }

    static byte[] bytes(Writer w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        w.write(d);
        return b.toByteArray();
    }

    static void put(int id, byte[] data) {
        if (id < 1024 || id >= 5 * 1024) fail("resource id out of the packs: " + id);
        if (res.put(id, data) != null) fail("resource " + id + " defined twice");
    }

    static byte num(String s) {
        int v = Integer.parseInt(s);
        if (v < -128 || v > 127) fail("does not fit a byte: " + s);
        return (byte) v;
    }

    // Texts (1051): short count, then the strings (writeUTF); the text id is the position.
    static void texts() throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : lines("texts.txt", false)) {
            int bar = line.indexOf('|');
            String text = line.substring(bar + 1).replace("\\n", "\n").replace("\\s", " ");
            if (texts.put(Integer.parseInt(line.substring(0, bar)), text) != null) fail("text twice: " + line);
        }
        put(1051, bytes(d -> {
            d.writeShort(texts.lastKey() + 1);
            for (int i = 0; i <= texts.lastKey(); i++) d.writeUTF(texts.getOrDefault(i, ""));
        }));
    }

    // Menu data (1031): byte level count, 9 bytes a level, then 4 bytes a row (rows numbered across all levels).
    static void levels() throws IOException {
        TreeMap<Integer, byte[]> levels = new TreeMap<>();
        Map<Integer, int[]> rowRanges = new HashMap<>();
        List<byte[]> rows = new ArrayList<>();
        int current = -1;
        for (String line : lines("levels.txt", true)) {
            String[] t = line.split("\\s+");
            Map<String, String> f = new HashMap<>();
            for (int i = 2; i < t.length; i++) f.put(t[i].split("=")[0], t[i].split("=")[1]);
            if (t[0].equals("row")) {
                int[] range = rowRanges.get(current);
                if (range[0] < 0) range[0] = rows.size();
                range[1] = rows.size();
                rows.add(new byte[] {num(t[1]), num(f.get("act")), num(f.get("arg")), num(f.get("flags"))});
                continue;
            }
            current = Integer.parseInt(t[1]);
            String[] keys = f.get("keys").split("/");
            String[] text = f.getOrDefault("text", "0..0").split("\\.\\.");
            byte[] r = {num(f.getOrDefault("title", "0")), num(f.get("type")), num(text[0]), num(text[1]),
                (byte) (Integer.parseInt(keys[0]) << 4 | Integer.parseInt(keys[1])),
                num(f.get("lsk")), num(f.get("rsk")), num(f.get("key4")), num(f.get("fire"))};
            if (levels.put(current, r) != null) fail("level " + current + " defined twice");
            rowRanges.put(current, f.containsKey("rows") ? rowRanges.get(Integer.parseInt(f.get("rows")))
                    : new int[] {-1, -1});
        }
        for (Map.Entry<Integer, int[]> e : rowRanges.entrySet()) {
            if (e.getValue()[0] < 0) continue;
            levels.get(e.getKey())[2] = (byte) e.getValue()[0];
            levels.get(e.getKey())[3] = (byte) e.getValue()[1];
        }
        if (rowRanges.get(0)[0] != 0) fail("the main menu (level 0) must own row 0, which the game rewrites");
        put(1031, bytes(d -> {
            d.writeByte(levels.lastKey() + 1);
            for (int i = 0; i <= levels.lastKey(); i++) d.write(levels.getOrDefault(i, new byte[9]));
            for (byte[] row : rows) d.write(row);
        }));
    }

    // Tables (1030): the sections in the order WordGameCanvas.isIntroDone reads them (name, count, bytes each).
    static final List<String> SECTIONS = List.of("hair 15 2", "clothes 120 2", "palette 35 4", "wheel0 24 2",
            "colours0 24 1", "wheel1 24 2", "colours1 24 1", "wheel2 24 2", "colours2 24 1", "wheel3 24 2",
            "colours3 24 1", "weights 26 1", "common 7 1", "rare 7 1", "ranks 11 1", "words 55 1");

    static void tables() throws IOException {
        Map<String, List<Integer>> sections = new HashMap<>();
        List<String> order = new ArrayList<>();
        List<Integer> values = null;
        for (String line : lines("tables.txt", true)) {
            String[] t = line.split("\\s+");
            if (t[0].startsWith("@")) {
                order.add(line.substring(1));
                sections.put(t[0].substring(1), values = new ArrayList<>());
                continue;
            }
            for (String s : t) {
                values.add(s.startsWith("#") ? Integer.parseInt(s.substring(1), 16)
                        : s.matches("[A-Z]") ? s.charAt(0) - 'A' : Integer.parseInt(s));
            }
        }
        if (!order.equals(SECTIONS)) fail("tables.txt needs these sections in this order: " + SECTIONS);
        for (String s : SECTIONS) {
            String[] t = s.split(" ");
            if (sections.get(t[0]).size() != Integer.parseInt(t[1])) fail(t[0] + " needs " + t[1] + " numbers");
        }
        // The sums startRound starts from: 423 in all, 314 consonants, 228 common (1..6: R S T L N E), 121 rare.
        List<Integer> w = sections.get("weights");
        int all = 0, consonants = 0;
        for (int i = 0; i < 26; i++) {
            all += w.get(i);
            consonants += "AEIOU".indexOf('A' + i) < 0 ? w.get(i) : 0;
        }
        if (all != 423 || consonants != 314 || sections.get("common").stream().mapToInt(w::get).sum() != 228
                || sections.get("rare").stream().mapToInt(w::get).sum() != 121
                || !sections.get("common").subList(1, 7).equals(List.of(17, 18, 19, 11, 13, 4))) {
            fail("letter weights must add up to 423, 314 consonants, 228 common (_RSTLNE) and 121 rare");
        }
        for (int k = 0; k < 4; k++) {
            List<Integer> wheel = sections.get("wheel" + k);
            if (wheel.get(6) <= 0 || wheel.get(20) <= 0) fail("wheel" + k + ": wedges 6 and 20 must hold dollars");
            for (int v : wheel) if (v < -4 || v == 0 || v > 9999) fail("wedge values: -4..-1 or 1..9999");
            for (int c : sections.get("colours" + k)) if (c < 0 || c > 34 || c > 13 && c < 28) fail("colour " + c);
        }
        put(1030, bytes(d -> {
            for (String s : SECTIONS) {
                String[] t = s.split(" ");
                for (int v : sections.get(t[0])) {
                    if (t[2].equals("1")) d.writeByte(v);
                    else if (t[2].equals("2")) d.writeShort(v);
                    else d.writeInt(v);
                }
            }
        }));
    }

    // Puzzles (1050): "CATEGORY;board\n", the board as readPuzzle reads it (see encode).
    static final int[][] ROW_SETS = {{1}, {1, 2}, {0, 1, 2}, {1, 2, 3}, {0, 1, 2, 3}};

    static void puzzles() throws IOException {
        List<String> lines = lines("puzzles.txt", false);
        if (lines.size() % 6 != 0 || lines.size() < 120) fail("puzzles.txt needs six lines a game, 20 games or more");
        StringBuilder data = new StringBuilder();
        for (String line : lines) {
            int semi = line.indexOf(';');
            String puzzle = line.substring(semi + 1);
            if (!puzzle.matches("[A-Z'&!?.,-]+( [A-Z'&!?.,-]+)*") || puzzle.split(" ").length > 12) {
                fail("a puzzle is 1..12 words of A..Z ' & ! ? . , - : " + line);
            }
            data.append(line, 0, semi + 1).append(encode(layout(puzzle))).append('\n');
        }
        put(1050, data.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Rows 1 and 2 use columns 0..13 of the board, rows 0 and 3 columns 1..12 (52 cells in all). */
    static int first(int row) {
        return row == 0 || row == 3 ? 1 : 0;
    }

    static int width(int row) {
        return 14 - 2 * first(row);
    }

    /** Lays the words out on the board's 4 x 14 columns (0 = blank), rows centred, on the fewest rows that fit. */
    static char[][] layout(String puzzle) {
        String[] words = puzzle.split(" ");
        for (int[] set : ROW_SETS) {
            List<String> rows = new ArrayList<>();
            int w = 0;
            for (int r = 0; r < set.length && w < words.length; r++) {
                String row = words[w++];
                while (w < words.length && row.length() + 1 + words[w].length() <= width(set[r])) {
                    row += " " + words[w++];
                }
                if (row.length() > width(set[r])) break;
                rows.add(row);
            }
            if (w < words.length || rows.size() < set.length) continue;
            // The game splits words only at blank cells, so no word may run on into the next row's first cell
            // (or end the board): a row with an odd number of spare cells may lean either way to avoid that.
            for (int lean = 0; lean < 1 << set.length; lean++) {
                char[][] grid = new char[4][14];
                for (int r = 0; r < set.length; r++) {
                    String row = rows.get(r);
                    int start = first(set[r]) + (width(set[r]) - row.length() + (lean >> r & 1)) / 2;
                    for (int i = 0; i < row.length(); i++) {
                        grid[set[r]][start + i] = row.charAt(i) == ' ' ? 0 : row.charAt(i);
                    }
                }
                boolean touches = grid[3][12] != 0;
                for (int r = 0; r < 3; r++) {
                    touches |= grid[r][first(r) + width(r) - 1] != 0 && grid[r + 1][first(r + 1)] != 0;
                }
                if (!touches) return grid;
            }
        }
        fail("does not fit the board: " + puzzle);
        return null;
    }

    /**
     * The board as its four rows of 14 columns joined by single spaces, a hex digit for each run of blank columns.
     * readPuzzle starts one cell before cell 0, steps back at cell 13 and holds at cell 40 on the spaces, which
     * maps these rows exactly onto the 52 cells (rows 0 and 3 skip their columns 0 and 13).
     */
    static String encode(char[][] grid) {
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < 4; r++) {
            int blanks = 0;
            for (int c = 0; c <= 14; c++) {
                if (c < 14 && grid[r][c] == 0) {
                    blanks++;
                    continue;
                }
                if (blanks > 0) s.append(Character.forDigit(blanks, 16));
                blanks = 0;
                if (c < 14) s.append(grid[r][c]);
            }
            s.append(r < 3 ? " " : "");
        }
        return s.toString();
    }

    // Art: placeholder PNGs, sprite sets, palettes, animation sets and MIDI sounds.
    static void art() throws IOException {
        for (String line : lines("art.txt", true)) {
            String[] t = line.split("\\s+");
            int[] n = new int[t.length];
            for (int i = 2; i < t.length; i++) {
                n[i] = Integer.parseInt(t[i].replace("#", ""), t[i].startsWith("#") ? 16 : 10); // "#rrggbb" colours
            }
            switch (t[0]) {
                case "image":
                    put(Integer.parseInt(t[1]), png(n[2], n[3], n[4]));
                    break;
                case "file":
                    Files.write(out.resolve(t[1]), png(n[2], n[3], n[4]));
                    break;
                case "font":
                    spriteSet(t[1], 96, n[2], n[3], n[4], true);
                    break;
                case "sprites":
                    spriteSet(t[1], n[2], n[3], n[4], n[5], false);
                    break;
                case "palette":
                    for (int i = 2; i < t.length; i++) {
                        byte[] plte = palette(n[i]);
                        CRC32 crc = new CRC32();
                        crc.update("PLTE".getBytes(StandardCharsets.US_ASCII));
                        crc.update(plte);
                        put(Integer.parseInt(t[1]) + i - 2, bytes(d -> {
                            d.write(plte);
                            d.writeInt((int) crc.getValue());
                        }));
                    }
                    break;
                case "anims":
                    // Each animation: 2 frames of 150 ms, one part each: sprite 0 at dx 0, dy 0, transform 0.
                    put(Integer.parseInt(t[1]), bytes(d -> {
                        d.writeByte(n[2]);
                        for (int a = 0; a < n[2] * 2; a++) {
                            if (a % 2 == 0) d.writeByte(2);
                            d.writeShort(150);
                            d.writeByte(1);
                            d.write(new byte[7]);
                        }
                    }));
                    break;
                case "sound":
                    put(Integer.parseInt(t[1]), midi(n));
                    break;
                default:
                    fail("art.txt: unknown kind " + t[0]);
            }
        }
    }

    /**
     * Sprite sets (ids "a" or "a..b"): int length, the PNG, short frame count, then per frame x, y, srcX, srcY,
     * width, height, offsetX, offsetY, extentW, extentH.
     */
    static void spriteSet(String ids, int frames, int w, int h, int rgb, boolean font) throws IOException {
        byte[] image = png(w, h, rgb);
        byte[] set = bytes(d -> {
            d.writeInt(image.length);
            d.write(image);
            d.writeShort(frames);
            for (int f = 0; f < frames; f++) {
                // A font's space takes its source from beside the image: it keeps its width but draws nothing.
                for (int v : new int[] {0, 0, font && f == 0 ? w : 0, 0, w, h, 0, 0, w, h}) d.writeShort(v);
            }
        });
        String[] range = ids.split("\\.\\.");
        for (int id = Integer.parseInt(range[0]); id <= Integer.parseInt(range[range.length - 1]); id++) put(id, set);
    }

    /** The 32 palette entries every PNG uses: 0 black, 1 the flat colour, 2..31 a grey ramp. */
    static byte[] palette(int rgb) {
        byte[] p = new byte[96];
        for (int i = 2; i < 32; i++) p[i * 3] = p[i * 3 + 1] = p[i * 3 + 2] = (byte) (i * 8);
        p[3] = (byte) (rgb >> 16);
        p[4] = (byte) (rgb >> 8);
        p[5] = (byte) rgb;
        return p;
    }

    /** A w x h indexed PNG (colour type 3, 32 palette entries), every pixel palette entry 1. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] p = palette(rgb);
        byte[][] rgbs = new byte[3][32];
        for (int i = 0; i < 96; i++) rgbs[i % 3][i / 3] = p[i];
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 32, rgbs[0], rgbs[1], rgbs[2]));
        int[] ones = new int[w * h];
        Arrays.fill(ones, 1);
        image.getRaster().setPixels(0, 0, w, h, ones);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(image, "png", o);
        byte[] data = o.toByteArray();
        // Palettes are swapped in place, so every PNG must keep all 32 entries: check the PLTE chunk's length.
        int plte = new String(data, StandardCharsets.ISO_8859_1).indexOf("PLTE");
        if (plte < 4 || (data[plte - 4] | data[plte - 3] | data[plte - 2]) != 0 || data[plte - 1] != 96) {
            fail("ImageIO did not write a 32-entry PLTE");
        }
        return data;
    }

    /** A Standard MIDI File (format 0): program n[2], then notes n[3].. for 1/8 s each (24 ticks, 96 a quarter). */
    static byte[] midi(int[] n) throws IOException {
        byte[] track = bytes(d -> {
            d.write(new byte[] {0, (byte) 0xC0, (byte) n[2]});
            for (int i = 3; i < n.length; i++) {
                d.write(new byte[] {0, (byte) 0x90, (byte) n[i], 100, 24, (byte) 0x80, (byte) n[i], 0});
            }
            d.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        });
        return bytes(d -> {
            d.writeBytes("MThd");
            d.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
        });
    }

    /** A pack: short count, count x (byte type, int length), then the entries in index order (absent: length 0). */
    static void writePack(int pack) throws IOException {
        int count = (res.floorKey(pack * 1024 + 1023) & 1023) + 1;
        Files.write(out.resolve("p" + pack), bytes(d -> {
            d.writeShort(count);
            for (int i = 0; i < count; i++) {
                d.writeByte(0);
                d.writeInt(res.getOrDefault(pack * 1024 + i, new byte[0]).length);
            }
            for (int i = 0; i < count; i++) d.write(res.getOrDefault(pack * 1024 + i, new byte[0]));
        }));
    }
}
