/*
 * Draws one rectangular region of an image at an offset from a given point. setFrame loads the
 * offset, source rectangle and four further values from a short array, and paint uses the offset
 * and source rectangle. paint trims the region to the image bounds, can mirror the offset, and can
 * shift the result down by a layout offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {

	public final void setFrame(short[] frameData) {
		
		// frameData needs at least ten entries, read in this fixed order.
		this.x = frameData[0];
		this.y = frameData[1];
		this.srcX = frameData[2];
		this.srcY = frameData[3];
		this.width = frameData[4];
		this.height = frameData[5];
		this.regionX2 = frameData[6];
		this.regionY2 = frameData[7];
		this.extraA = frameData[8];
		this.extraB = frameData[9];

	}
        public SpriteImage(Image i) {
            image = i;
        }
	public final void paint(Graphics g, int x, int y, int transform)
	{
		// transform bit 2 mirrors horizontally, bit 1 vertically
		int dx = x + (((transform & 2) != 0) ? -(this.x + this.width) : this.x);
		// Mirroring flips the offset around the point: with x 100, this.x 5 and width 20, dx is 75
		// mirrored and 105 otherwise.
		int dy = y + (((transform & 1) != 0) ? -(this.y + this.height) : this.y);
		int xSrc = this.srcX;
		int ySrc = this.srcY;
		int wSrc = this.width;
		int hSrc = this.height;

		int overflow = 0;
		// A negative source edge trims the region and moves the draw point by the same amount:
		// srcX -3 with width 20 gives width 17, source 0, and dx three pixels left.
		if (xSrc < 0) 
		{
			wSrc += xSrc;
			dx += xSrc;
			xSrc = 0;
		}

		if (ySrc < 0) 
		{
			hSrc += ySrc;
			dy += ySrc;
			ySrc = 0;
		}

		if ((overflow = (xSrc + wSrc - image.getWidth())) > 0) {
			wSrc -= overflow;
		}
		if ((overflow = (ySrc + hSrc - image.getHeight())) > 0) {
			hSrc -= overflow;
		}

		// A region trimmed to nothing is not drawn.
		if ((wSrc <= 0) || (hSrc <= 0)) {
			return;
		}

		if (GameScreen.shiftedLayout)
		{
			// y is shifted by layoutShiftY minus 10.
			g.drawRegion(this.image, xSrc, ySrc, wSrc, hSrc, transform, dx, dy + GameScreen.layoutShiftY - 10, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawRegion(this.image, xSrc, ySrc, wSrc, hSrc, transform, dx, dy, Graphics.LEFT | Graphics.TOP);
		}
	}


	public short x;
	public short y;
	public short width;
	public short height;
	public short regionX2;
	public short regionY2;
	public short extraA;
	public short extraB;
	public short srcX;
	public short srcY;
        
        private Image image;
}
