/*
 * Checks GameScreen's resource readers, reached through a fresh WordGameCanvas per test, against
 * the game's generated resources. Sprites are drawn into small black images and one pixel is
 * sampled. Palettes are recoloured and their checksum recomputed. Animations are stepped through
 * their frame times, and text is measured and drawn at three anchors. Most tests first read a
 * resource's raw bytes with a DataInputStream to derive the values they expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** GameScreen's readers on the game's generated resources: sprite sets, palettes, animations and text. */
public class EngineTest {
    private static WordGameCanvas canvas() throws Exception {
        return new WordGameCanvas(MidletHarness.midlet());
    }

    private static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /** A black w x h image. */
    private static Image blank(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        return img;
    }

    private static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        // getRGB yields ARGB, so masking with 0xFFFFFF drops alpha and lets results compare with
        // 24-bit colours built from three palette bytes.
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** The colour frame f of sprites draws at its origin. */
    private static int drawn(Sprite[] sprites, int f) {
        Image img = blank(20, 20);
        sprites[f].draw(img.getGraphics(), 0, 0, 0);
        return rgb(img, 0, 0);
    }

    @Test
    public void recolouredSpritesAndPaletteCrc() throws Exception {
        WordGameCanvas c = canvas();
        byte[] red = c.loadBytes(3130);
        int plain = drawn(c.loadSprites(3094), 33);
        int recoloured = drawn(c.loadRecoloredSprites(3094, red), 33);
        assertNotEquals(plain, recoloured);
        // the placeholder art draws palette entry 1
        assertEquals((red[3] & 0xFF) << 16 | (red[4] & 0xFF) << 8 | red[5] & 0xFF, recoloured);

        byte[] p = c.loadPaletteData(3130);
        // Entry 1 of the palette copy becomes 0x123456, since bytes 0..2 hold entry 0;
        // preparePalette must then rewrite the last four bytes as the CRC32 of "PLTE" followed by
        // every byte before them.
        System.arraycopy(new byte[] {0x12, 0x34, 0x56}, 0, p, 3, 3);
        GameScreen.preparePalette(p);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes("US-ASCII"));
        crc.update(p, 0, p.length - 4);
        DataInputStream stored = in(p);
        stored.skipBytes(p.length - 4);
        assertEquals((int) crc.getValue(), stored.readInt());
        assertEquals(0x123456, drawn(c.loadRecoloredSprites(3094, p), 33));
    }

    @Test
    public void animationRunsItsFramesAndLoops() throws Exception {
        WordGameCanvas c = canvas();
        DataInputStream d = in(c.loadBytes(1029));
        // The layout read is a header byte, a frame count, then per frame a short duration and a
        // count of 7-byte records that are skipped; e.g. three frames of 100 ms give total 300.
        d.readByte();
        int frames = d.readUnsignedByte();
        int[] ms = new int[frames];
        int total = 0;
        for (int f = 0; f < frames; f++) {
            total += ms[f] = d.readShort();
            d.skipBytes(7 * d.readUnsignedByte());
        }
        c.loadAnimSet(1029);
        c.startAnim(5, 1029, 0);
        // Exactly the first frame's time moves to frame 1 while still running; a further
        // total-ms[0]-1 leaves it 1 ms short, so one more ms ends it on the last frame without
        // wrapping.
        assertTrue(c.updateAnim(5, ms[0]));
        assertEquals(1, c.animFrame(5));
        assertTrue(c.updateAnim(5, total - ms[0] - 1));
        assertFalse(c.updateAnim(5, 1));
        assertEquals(frames - 1, c.animFrame(5));

        c.startAnim(5, 1029, 0);
        // With three loops the run lasts 3*total ms, so it is still going 1 ms before that.
        c.setAnimLoops(5, 3);
        assertTrue(c.updateAnim(5, 3 * total - 1));
        assertFalse(c.updateAnim(5, 1));
    }

    @Test
    public void releaseKeepsOnlyCachedSets() throws Exception {
        WordGameCanvas c = canvas();
        c.loadAnimSet(1026);
        c.loadAnimSet(1029);
        c.setAnimSetCached(1029, true);
        c.startAnim(1, 1026, 0);
        c.startAnim(2, 1029, 0);
        // Only 1029 was marked cached, so slot 1, playing 1026, stops updating after the release.
        c.releaseSharedResources();
        assertFalse(c.updateAnim(1, 1));
        assertTrue(c.updateAnim(2, 1));
    }

    @Test
    public void textTableAndFont() throws Exception {
        WordGameCanvas c = canvas();
        c.loadTexts(1051);
        DataInputStream d = in(c.loadBytes(1051));
        for (int i = 0, n = d.readShort(); i < n; i++) assertEquals(d.readUTF(), c.getText(i));

        Sprite[] font = c.loadSprites(1033);
        c.setFont(font);
        String s = c.getText(1);
        int width = 0;
        // Each glyph sits at index char-32 in the font, and one pixel of spacing follows it.
        for (char ch : s.toCharArray()) width += font[ch - 32].width + 1;
        assertEquals(width, c.textWidth(s));
        // A character outside the font is measured as '?'.
        assertEquals(font['?' - 32].width + 1, c.charWidth('\u00e9'));
        assertEquals(c.charWidth(s.charAt(1)) + c.charWidth(s.charAt(2)), c.substringWidth(s, 1, 2));
        assertEquals(font[0].height + 2, c.getFontHeight());

        // Anchors 20, 17 and 24 are TOP|LEFT, TOP|HCENTER and TOP|RIGHT; the first lit pixel on
        // row 5 should be at 60, 60-width/2 and 60-width.
        for (int[] a : new int[][] {{20, 60}, {17, 60 - width / 2}, {24, 60 - width}}) {
            Image img = blank(120, 20);
            c.drawText(img.getGraphics(), s, 60, 5, a[0]);
            int x = 0;
            while (rgb(img, x, 5) == 0) x++;
            assertEquals("anchor " + a[0], a[1], x);
        }
        Image img = blank(20, 20);
        c.drawText(img.getGraphics(), "\u00e9", 0, 0, 20);
        assertNotEquals("drawn as '?'", 0, rgb(img, 0, 0));
    }
}
