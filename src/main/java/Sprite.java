import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

//sprite loaded from a ".sp2" resource and drawn with drawPixels.
public class Sprite {
	//static flag set at start-up.
	static boolean loaded = false;
	
	private short[] pixels;
	//start index of each frame in the pixel array.
	private short[] frameIndices;
	//width/height and drawing offset of frames, including (offsetX, offsetY).
	public byte[] widths, heights;
	public byte[] offsetsX, offsetsY;
	//index of current frame
	public int frame, frameCount;
	//coordinates
	public short x, y;
	public short maxWidth, maxHeight, maxExtent;
	public int flip;
	public boolean visible;
	//class-global byte arrays for reading two bytes or one byte
	//from the resource.
	private static byte[] readBuffer = new byte[2];
	private static byte[] singleByte = new byte[1];
	
	public Sprite(String source) {
		//initialization parts.
		flip = 0;
		visible = true;
		x = y = 0;
		maxWidth = maxHeight = maxExtent = 0;

		// The ".sp2" layout is: format, color count, transparency flag and frame count, one byte
		// each; then the per-frame widths, heights, x and y offsets; 2-byte frame start indices;
		// 2-byte colors; pixel count and packed byte count, 2 bytes each; then the packed color
		// indices.
		try {
			InputStream in = getClass().getResourceAsStream(source + ".sp2");
			
			//reading the associated file and allocate necessary lists
			//by length.
			byte pixelFormat, colorCount;
			// readByte() returns whatever was last read into singleByte, so every call follows a
			// read.
			in.read(singleByte);
			pixelFormat = readByte();
			
			in.read(singleByte);
			colorCount = readByte();
			
			in.read(singleByte);
			visible = readByte() == 1;
			
			in.read(singleByte);
			frameCount = toUnsigned(readByte());
	
			widths = new byte[frameCount];
			heights = new byte[frameCount];
			offsetsX = new byte[frameCount];
			offsetsY = new byte[frameCount];
			
			frameIndices = new short[frameCount];
			
			in.read(widths);
			in.read(heights);
			in.read(offsetsX);
			in.read(offsetsY);

			for (int i = 0; i < frameCount; i++) {
				in.read(readBuffer);
				frameIndices[i] = readShort();
				
				//finding the widths and heights of the frames, and
				//the extreme of the drawing offset.
				if (widths[i] > maxWidth) {
					maxWidth = widths[i];
				}
				if (heights[i] > maxHeight) {
					maxHeight = heights[i];
				}
				// maxExtent is the rightmost edge over all frames, used to mirror frames about a
				// common axis.
				if (widths[i] + offsetsX[i] > maxExtent) {
					maxExtent = (short)(widths[i] + offsetsX[i]);
				}
			}

			// colors
			short[] colors = new short[colorCount];
			for (int i = 0; i < colorCount; i++) {
				in.read(readBuffer);
				colors[i] = readShort();
			}

			// pixels
			in.read(readBuffer);
			int pixelCount = readInt();
			pixels = new short[pixelCount];
			in.read(readBuffer);
			int byteCount = readInt();
			byte[] bytes = new byte[byteCount];
			in.read(bytes);
			in.close();

			// 8 pixels per byte
			if (pixelFormat == 2) {
				for (int i = 0; i < byteCount; i++) {
					int r = toUnsigned(bytes[i]);
					// The pixelCount bound ignores padding bits in the last byte.
					for (int j = 0; j < 8 && (i << 3) + j < pixelCount; j++) {
						// Precedence groups this as (r >> (7 - j)) & 1, so the highest bit is the
						// first pixel: 0xA0 gives indices 1, 0, 1, 0, 0, 0, 0, 0.
						pixels[(i << 3) + j] = colors[r >> 7 - j & 1];
					}
				}
			}

			// 4 pixels per byte
			if (pixelFormat == 4) {
				for (int i = 0; i < byteCount; i++) {
					int r = toUnsigned(bytes[i]);
					for (int j = 0; j < 4 && (i << 2) + j < pixelCount; j++) {
						// Two bits per pixel, the leftmost pair first.
						pixels[(i << 2) + j] = colors[r >> 6 - 2 * j & 3];
					}
				}
			}

			// 2 pixels per byte
			if (pixelFormat == 16) {
				for (int i = 0; i < byteCount; i++) {
					int r = toUnsigned(bytes[i]);
					for (int j = 0; j < 2 && (i << 1) + j < pixelCount; j++) {
						// Four bits per pixel, the high nibble first.
						pixels[(i << 1) + j] = colors[r >> 4 - 4 * j & 15];
					}
				}
			}

			colors = null;
			bytes = null;
		} catch (Exception e) {
			//loading errors are ignored.
		}
			
		//begin from the very first frame.
		frame = 0;
		
		System.gc();
	}
	//set the position to draw the sprite at.
	public void setOffset(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
	//draw the frame associated from the sprite.
	public void draw() {
		if(flip == 0) {
			// Nokia DirectGraphics drawPixels with 4444 ARGB pixels. The flag read from the header
			// is passed as the transparency argument.
			GameScreen.directGraphics.drawPixels(
				pixels, visible, frameIndices[frame], widths[frame],
				x + offsetsX[frame], y + offsetsY[frame], widths[frame],
				heights[frame], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		else {
			//mirrored drawing, offsets taken from the other side.
			GameScreen.directGraphics.drawPixels(
				pixels, visible, frameIndices[frame], widths[frame],
				x + maxExtent - offsetsX[frame] - widths[frame],
				y + offsetsY[frame], widths[frame], heights[frame],
				flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}
	
	//internal use only in the constructor.
	//reads the next byte.
	private byte readByte() {
		return singleByte[0];
	}
	//reads the next short.
	private short readShort() {
		short val;
		if (readBuffer[0] < 0) {
			// Little-endian, with the low byte taken unsigned: 0x34, 0x12 gives 0x1234.
			val = (short) ((readBuffer[0] & 0x7F) + 128);
		}
		else {
			val = readBuffer[0];
		}
		return (short) (val | (short) (readBuffer[1] << 8));
	}
	//reads the next integer.
	private int readInt() {
		int a;
		if (readBuffer[0] < 0)
			a = (readBuffer[0] & 0x7F) + 128;
		else
			a = readBuffer[0];
		// Unlike readShort, the high byte is also unsigned here, so values reach 65535.
		if (readBuffer[1] < 0) {
			return a | (readBuffer[1] & 0xFF) << 8;

		} else {
			return a | readBuffer[1] << 8;
		}
	}
	private int toUnsigned(byte s) {
		// Maps a signed byte to 0..255, so -1 becomes 255.
		if (s < 0) {
			return s + 256;
		}
		return s;
	}
}
