/*
 * Draws each sprite into a fresh 20 by 20 MIDP image, which starts white, through the stub
 * DirectGraphics with the sprite offset to 10,10. It then reads pixel rows back as hex strings and
 * compares them with the expected colours.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** Sprites in their three pixel formats, with frame offsets, mirroring and transparency. */
public class SpriteTest {

	private static final int RED = 0xff0000, WHITE = 0xffffff;

	private Image image;

	private Sprite draw(String name, int frame, int flip) {
		// The emulator is started only when no midlet is set, so later draws reuse it.
		if (Emulator.midlet == null) {
			Emulator.start(true);
		}
		image = Image.createImage(20, 20);
		// Sprite draws through the static GameScreen.directGraphics, so that field is pointed at
		// this image before the sprite draws.
		GameScreen.directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
		Sprite sprite = new Sprite(name);
		sprite.setOffset(10, 10);
		sprite.frame = frame;
		sprite.flip = flip;
		sprite.draw();
		return sprite;
	}

	/**
	 * Reads length pixels of row y, starting at column 10, and masks off alpha so the text matches
	 * hex(); red reads as ff0000.
	 */
	private String row(int y, int length) {
		int[] argb = new int[length];
		image.getRGB(argb, 0, length, 10, y, length, 1);
		String row = "";
		for (int pixel : argb) {
			row += Integer.toHexString(pixel & 0xffffff) + " ";
		}
		return row.trim();
	}

	private static String hex(int... pixels) {
		String row = "";
		for (int pixel : pixels) {
			row += Integer.toHexString(pixel) + " ";
		}
		return row.trim();
	}

	@Test
	public void onePixelABitWithFramesOffsetsAndMirroring() {
		assertEquals(3, draw("/bits1", 0, 0).maxExtent);
		assertEquals(hex(RED, WHITE, WHITE), row(10, 3));
		assertEquals(hex(WHITE, WHITE, RED), row(11, 3));
		draw("/bits1", 1, 0);
		assertEquals(hex(WHITE, RED, RED), row(10, 3));
		assertEquals(hex(WHITE, WHITE, RED), row(11, 3));
		// 8192 is DirectGraphics.FLIP_HORIZONTAL, so each row comes out mirrored.
		draw("/bits1", 0, 8192);
		assertEquals(hex(WHITE, WHITE, RED), row(10, 3));
		assertEquals(hex(RED, WHITE, WHITE), row(11, 3));
	}

	@Test
	public void twoAndFourBitsAPixel() {
		draw("/bits2", 0, 0);
		assertEquals(hex(0x0000ff, 0x00ff00, RED, WHITE), row(10, 4));
		// no transparency flag: colour 0 is drawn, black
		draw("/bits4", 0, 0);
		assertEquals(hex(RED, 0, 0x880000), row(10, 3));
	}
}
