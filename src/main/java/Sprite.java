import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    public short x, y, width, height;
    public short srcX, srcY, extentW, extentH;
    public short offsetX, offsetY;

    public Sprite(Image img) {
        this.image = img;
    }

    /**
     * Expects at least ten entries in the order x, y, srcX, srcY, width, height, offsetX, offsetY,
     * extentW, extentH.
     */
    public final void setRegion(short[] coords) {
        this.x = coords[0];
        this.y = coords[1];
        this.srcX = coords[2];
        this.srcY = coords[3];
        this.width = coords[4];
        this.height = coords[5];
        this.offsetX = coords[6];
        this.offsetY = coords[7];
        this.extentW = coords[8];
        this.extentH = coords[9];
    }

    public final void draw(Graphics g, int x, int y, int transform) {
        // Bit 2 of the transform mirrors horizontally, so the frame is placed on the other side of
        // the anchor, e.g. x=4, width=10 gives drawX = x - 14.
        int drawX = x + ((transform & 2) != 0 ? -(this.x + width) : this.x);
        int drawY = y + ((transform & 1) != 0 ? -(this.y + height) : this.y);
        int w = width;
        int h = height;
        int sx = this.srcX;
        int sy = this.srcY;
        // A negative source origin is trimmed: the width shrinks by the same amount and the
        // destination shifts so the visible pixels stay in place.
        if (sx < 0) {
            sx = 0;
            w += this.srcX;
            drawX -= this.srcX;
        }
        if (sy < 0) {
            sy = 0;
            h += this.srcY;
            drawY -= this.srcY;
        }
        // Clip the region to the image bounds
        int overflowX;
        if ((overflowX = sx + w - image.getWidth()) > 0) {
            w -= overflowX;
        }
        int overflowY;
        if ((overflowY = sy + h - image.getHeight()) > 0) {
            h -= overflowY;
        }
        // A frame clipped entirely away draws nothing instead of passing a zero or negative size
        // to drawRegion.
        if (w > 0 && h > 0) {
            if (GameScreen.shiftedLayout) {
                // In the shifted layout the frame moves down by layoutShiftY minus 10.
                g.drawRegion(image, sx, sy, w, h, transform, drawX, drawY + GameScreen.layoutShiftY - 10, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image, sx, sy, w, h, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
