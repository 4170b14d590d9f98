// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): the drawing the
// game asks of it, done for real on the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	/** Manipulation: mirrored left to right. */
	public static final int FLIP_HORIZONTAL = 8192;

	/** Pixel format: 16-bit ARGB 4444. */
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	/** Pixel format: 12-bit RGB 444. */
	public static final int TYPE_USHORT_444_RGB = 444;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws width x height pixels, row after row scanlength apart from offset. In format 4444 the
	 * top nibble is the alpha, counted only when transparency is true.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = pixels[offset + row * scanlength + col];
				int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (pixel >> 12 & 15) * 0x11 : 0xff;
				int column = manipulation == FLIP_HORIZONTAL ? width - 1 - col : col;
				argb[row * width + column] = alpha << 24 | (pixel >> 8 & 15) * 0x110000 | (pixel >> 4 & 15) * 0x1100
						| (pixel & 15) * 0x11;
			}
		}
		draw(argb, x, y, width, height);
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (manipulation == FLIP_HORIZONTAL) {
			// 2 is the MIDP transform that mirrors an image left to right.
			graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
		} else {
			graphics.drawImage(img, x, y, anchor);
		}
	}

	/**
	 * Fills the polygon of nPoints corners, read from xOffset and yOffset in the arrays, in the
	 * colour's alpha. Its edges are filled too, so a polygon with no area still fills its outline.
	 */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		if (nPoints == 0) {
			return;
		}
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		int width = right - left + 1;
		int height = bottom - top + 1;
		int[] argb = new int[width * height];
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
					int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
					// on the edge from corner j to corner i
					if ((x - x1) * (y2 - y1) == (y - y1) * (x2 - x1) && x >= Math.min(x1, x2)
							&& x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) {
						inside = true;
						break;
					}
					// a ray to the right crosses this edge
					if ((y1 > y) != (y2 > y) && x < x1 + (long) (x2 - x1) * (y - y1) / (y2 - y1)) {
						inside = !inside;
					}
				}
				if (inside) {
					argb[(y - top) * width + x - left] = argbColor;
				}
			}
		}
		draw(argb, left, top, width, height);
	}

	// Drawn as an image, which the host clips, translates and blends by alpha.
	private void draw(int[] argb, int x, int y, int width, int height) {
		graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
