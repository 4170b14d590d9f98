/*
 * Builds scrolling backgrounds in pixels, a 144×144 array of 12-bit colors, from tile sets and
 * tile maps read as resources, and blits them with Nokia DirectGraphics. loadLayer fills the
 * per-layer arrays for indices 0 to 2, and renderLayer paints a whole layer through drawTile.
 * After that, scrollForward and scrollBackward move the view one pixel per call and repaint only a
 * few tiles of an off-screen column, tracking the position in phase, subOffset and scrollColumn.
 * drawScrolledBand copies a 128-pixel-wide window out of that horizontal ring. loadBackground
 * instead fills index 3 as a 128×128 still picture, or loads an Image, and draw() shows either
 * one.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class TileBackground {
   static boolean ready;
   static final byte LAYER_SKY = 0;
   static final byte LAYER_GROUND = 1;
   static final byte LAYER_BACK = 2;
   private static final byte LAYER_OVERLAY = 3;
   private static byte layerCount = 4;
   static final byte STEP_FORWARD = 0;
   static final byte STEP_BACKWARD = 1;
   private static final byte STEP_HOLD = 2;
   private static final byte STEP_RESET = 3;
   private static final byte PHASES = 19;
   /**
    * Scratch buffers for header reads: readByte, readShort and readInt decode whatever in.read
    * last put here, so each decode must directly follow its read.
    */
   private byte[] shortBuf = null;
   private byte[] byteBuf = null;
   private short[][][] palettes = null;
   private byte[][] tileData = null;
   private byte[][] mapData = null;
   /**
    * 144×144 colors for layers 0 to 2, one row every rowPitch entries; the overlay instead uses
    * 128-entry rows, which draw() reads back.
    */
   public short[] pixels = null;
   private byte[][] tilePalettes = null;
   /**
    * Per layer, the map column just after the last one renderLayer drew; the scroll methods pick
    * new columns relative to it and move it by one every eight steps.
    */
   private int[] scrollColumn = null;
   byte[] colorCount;
   public int[] visibleColumns;
   public int[] rowCount;
   byte[] tileStride;
   byte[] tileSize;
   public int colorOffset = 0;
   /**
    * Ring column (0 to 17) of pixels where the visible window starts; subOffset (-7 to 7) adds the
    * pixel offset within that column.
    */
   private byte phase;
   int scrollX;
   byte mapPage;
   public int subOffset;
   public int scrollY;
   private int[] rowPitch;
   int[] lineBytes;
   /**
    * Replacement colors for layer 0, copied in by selectSkyPalette; both tables hold 24 entries.
    */
   short[] paletteLow = new short[]{1117, 1133, 878, 894, 894, 894, 910, 911, 910, 911, 1183, 1183, 1183, 1455, 1727, 1743, 1999, 2271, 2543, 2799, 3055, 3327, 3583, 4095};
   short[] paletteHigh = new short[]{2, 3, 4, 4, 5, 4, 6, 7, 6, 7, 9, 9, 9, 11, 12, 12, 14, 46, 79, 95, 127, 415, 943, 2527};
   short[] paletteAlt = new short[]{1657, 1641, 1384, 1876, 2767, 2223, 1931, 1368, 1385, 3172, 838, 1111, 2405, 1368, 838, 0};
   short[] paletteAltDefault = new short[]{2935, 2934, 2661, 2388, 3533, 3516, 2953, 2644, 2661, 2917, 2116, 2661, 2917, 3190, 2116, 0};
   Image background;
   boolean useImage;

   public TileBackground() {
      this.allocate();
   }

   private void allocate() {
      this.colorCount = new byte[layerCount];
      this.visibleColumns = new int[layerCount];
      this.rowCount = new int[layerCount];
      this.tileStride = new byte[layerCount];
      this.tileSize = new byte[layerCount];
      this.rowPitch = new int[layerCount];
      this.lineBytes = new int[layerCount];
      this.scrollColumn = new int[layerCount];
      this.palettes = new short[layerCount][][];
      this.tileData = new byte[layerCount][];
      this.mapData = new byte[layerCount][];
      this.tilePalettes = new byte[layerCount][];
      this.byteBuf = new byte[1];
      this.shortBuf = new byte[2];
      this.pixels = new short[20736];
      this.subOffset = 0;
      this.scrollY = 8;
      this.phase = 1;
      this.scrollX = 0;
   }

   /**
    * Drops any image background first, so draw() goes back to the pixel buffer, then loads the
    * named layer and paints it at map position 0. Any other value only drops the image.
    */
   public void setLayer(byte layer) {
      if (this.background != null) {
         this.useImage = false;
         this.background = null;
         System.gc();
      }

      switch (layer) {
         case LAYER_SKY:
            this.scrollX = 0;
            this.loadLayer(LAYER_SKY, "sky");
            this.renderLayer(LAYER_SKY, 0);
            break;
         case LAYER_GROUND:
            this.loadLayer(LAYER_GROUND, "ground");
            this.renderLayer(LAYER_GROUND, 0);
            break;
         case LAYER_BACK:
            this.loadLayer(LAYER_BACK, "back");
            this.renderLayer(LAYER_BACK, 0);
      }

   }

   /**
    * Errors are swallowed, so a missing resource leaves the layer's arrays partly filled, yet
    * rowPitch and lineBytes are still set from whatever header fields were read.
    */
   public void loadLayer(byte layer, String name) {
      try {
         InputStream in = this.getClass().getResourceAsStream(name + ".tbg");
         // Header fields are read in file order: single bytes, then two-byte little-endian counts,
         // with palettes, tile data and tilePalettes after them. Reordering the reads shifts every
         // later field.
         in.read(this.byteBuf);
         this.colorCount[layer] = this.readByte();
         in.read(this.byteBuf);
         byte paletteCount = this.readByte();
         in.read(this.shortBuf);
         int tileCount = this.readInt();
         in.read(this.byteBuf);
         this.tileSize[layer] = this.readByte();
         in.read(this.byteBuf);
         this.tileStride[layer] = this.readByte();
         in.read(this.shortBuf);
         this.rowCount[layer] = this.readInt();
         in.read(this.shortBuf);
         this.visibleColumns[layer] = this.readInt();
         this.palettes[layer] = new short[paletteCount][this.colorCount[layer]];

         int i;
         for(i = 0; i < paletteCount; ++i) {
            for(int j = 0; j < this.colorCount[layer]; ++j) {
               in.read(this.shortBuf);
               this.palettes[layer][i][j] = this.readShort();
            }
         }

         // When colorCount is 4, each palette has 4 colors and pixels are 2 bits, so a tile is 8
         // lines of 2 bytes = 16. Otherwise 4-bit pixels make 32 bytes.
         this.tileData[layer] = new byte[tileCount << (this.colorCount[layer] == 4 ? 4 : 5)];
         in.read(this.tileData[layer]);
         this.tilePalettes[layer] = new byte[tileCount];
         in.read(this.tilePalettes[layer]);
         in.close();
         in = null;
         in = this.getClass().getResourceAsStream(name + ".map");
         // Layer 2's map file holds pages of 3328 bytes; mapPage counts from 1, so page 1 skips
         // nothing and page 3 skips 6656 bytes.
         if (layer == 2) {
            in.skip(3328 * (this.mapPage - 1));
         }

         // Two bytes per map cell, rowCount cells wide and visibleColumns cells high, the layout
         // drawTile indexes.
         this.mapData[layer] = new byte[this.rowCount[layer] * this.visibleColumns[layer] * 2];
         in.read(this.mapData[layer]);
         in.close();
         in = null;
      } catch (Exception e) {
      }

      // rowPitch is 18 tiles of tileSize pixels, so 8-pixel tiles give 144, the width of pixels.
      // lineBytes is the byte count of one tile line: 2 for 2-bit pixels, 4 for 4-bit.
      this.rowPitch[layer] = this.tileSize[layer] * 18;
      this.lineBytes[layer] = this.colorCount[layer] == 4 ? 2 : 4;
      System.gc();
   }

   public void releaseLayers() {
      // Only layers 0 to 2 are cleared; the overlay at index 3 keeps its data.
      for(int i = 0; i < 3; ++i) {
         this.palettes[i] = null;
         this.tileData[i] = null;
         this.tilePalettes[i] = null;
         this.mapData[i] = null;
         this.background = null;
      }

      System.gc();
   }

   private void renderLayer(byte layer, int position) {
      int yOffset = 0;
      if (layer != 0 && layer != 3) {
         // Layers 1 and 2 sit at the bottom of the 18-row area: with visibleColumns 6 and
         // tileStride 8, drawing starts at pixel row 96.
         yOffset = (18 - this.visibleColumns[layer]) * this.tileStride[layer];
      }

      int columns = this.rowCount[layer] < 18 ? this.rowCount[layer] : 18;
      // A map narrower than 144 pixels is repeated: 6 columns of 8 pixels give 48, so 3 copies; a
      // wider map gives 0, which is raised to 1.
      int repeats = 144 / (this.rowCount[layer] * this.tileSize[layer]);
      if (repeats == 0) {
         ++repeats;
      }

      // First map column to draw: position 200 on a 128-column map of 8-pixel tiles gives 200 %
      // 1024 / 8 = 25.
      int startColumn = position % (this.rowCount[layer] * this.tileSize[layer]) / this.tileSize[layer];

      for(int repeat = 0; repeat < repeats; ++repeat) {
         for(int row = 0; row < this.visibleColumns[layer]; ++row) {
            for(int col = 0; col < columns; ++col) {
               this.drawTile(layer, (col + startColumn) % this.rowCount[layer], row, col * this.tileSize[layer] + repeat * this.tileSize[layer] * this.rowCount[layer], row * this.tileSize[layer] + yOffset);
            }
         }
      }

      // With 18 columns drawn from column 25, the next column to bring in is 43.
      this.scrollColumn[layer] = (columns + startColumn) % this.rowCount[layer];
   }

   /**
    * Copies one map cell's tile into pixels with its top-left corner at pixel x, y, mapping each
    * color index through the tile's palette.
    */
   public void drawTile(int layer, int column, int row, int x, int y) {
      int[][] source = new int[this.tileStride[layer]][this.tileSize[layer]];
      int[][] transformed = new int[this.tileStride[layer]][this.tileSize[layer]];
      int[] packed = new int[this.lineBytes[layer]];
      // The shift binds after the addition, so this is (column + row * rowCount) * 2.
      int mapIndex = column + row * this.rowCount[layer] << 1;
      // A map cell is two bytes. The low byte plus bit 0 of the high byte form a 9-bit tile number
      // (0 to 511), which picks the palette in tilePalettes and the tile's data. Bits 1 to 3 of
      // the high byte give the transform, 0 to 7.
      int palette = this.tilePalettes[layer][(this.mapData[layer][mapIndex] & 255) + ((this.mapData[layer][mapIndex + 1] & 255 & 1) << 8)] & 255;
      int transform = (this.mapData[layer][mapIndex + 1] & 15) >> 1;
      int dataOffset = ((this.mapData[layer][mapIndex] & 255) + ((this.mapData[layer][mapIndex + 1] & 255 & 1) << 8)) << (this.colorCount[layer] == 4 ? 4 : 5);

      int i;
      // Unpack 2-bit or 4-bit palette indices for each tile line.
      for(i = 0; i < this.tileStride[layer]; ++i) {
         int j;
         // Pixels are packed leftmost first in the high bits: a 2-bit line takes bits 7-6 down to
         // 1-0 of two bytes, and a 4-bit line takes the high and then the low nibble of four
         // bytes.
         if (this.lineBytes[layer] == 2) {
            packed[0] = this.tileData[layer][dataOffset] & 255;
            packed[1] = this.tileData[layer][dataOffset + 1] & 255;
            dataOffset += 2;

            for(j = 0; j < 4; ++j) {
               source[i][j] = packed[0] >> 6 - (j << 1) & 3;
               source[i][4 + j] = packed[1] >> 6 - (j << 1) & 3;
            }
         } else {
            for(j = 0; j < 4; ++j) {
               packed[j] = this.tileData[layer][dataOffset + j] & 255;
            }

            dataOffset += 4;

            for(j = 0; j < 2; ++j) {
               source[i][j] = packed[0] >> 4 - (j << 2) & 15;
               source[i][2 + j] = packed[1] >> 4 - (j << 2) & 15;
               source[i][4 + j] = packed[2] >> 4 - (j << 2) & 15;
               source[i][6 + j] = packed[3] >> 4 - (j << 2) & 15;
            }
         }
      }

      // Apply the tile's flip/rotation.
      switch (transform) {
         // Case 1 mirrors left to right, 2 top to bottom, and 3 both, a half turn. Every case
         // indexes 0 to 7, so it needs tiles of 8 lines of 8 pixels.
         case 1:
            for(i = 0; i < 8; ++i) {
               for(int j = 0; j < 8; ++j) {
                  transformed[i][7 - j] = source[i][j];
               }
            }
            break;
         case 2:
            for(i = 0; i < 8; ++i) {
               for(int j = 0; j < 8; ++j) {
                  transformed[7 - i][j] = source[i][j];
               }
            }
            break;
         case 3:
            for(i = 0; i < 8; ++i) {
               for(int j = 0; j < 8; ++j) {
                  transformed[7 - i][7 - j] = source[i][j];
               }
            }
            break;
         // Case 4 turns a quarter clockwise (source row i becomes column 7 - i), 5 mirrors across
         // the main diagonal, 6 across the other diagonal, and 7 turns a quarter anticlockwise.
         case 4:
            for(i = 0; i < 8; ++i) {
               for(int j = 0; j < 8; ++j) {
                  transformed[j][7 - i] = source[i][j];
               }
            }
            break;
         case 5:
            for(i = 0; i < 8; ++i) {
               for(int j = 0; j < 8; ++j) {
                  transformed[j][i] = source[i][j];
               }
            }
            break;
         case 6:
            for(i = 0; i < 8; ++i) {
               for(int j = 0; j < 8; ++j) {
                  transformed[7 - j][7 - i] = source[i][j];
               }
            }
            break;
         case 7:
            for(i = 0; i < 8; ++i) {
               for(int j = 0; j < 8; ++j) {
                  transformed[7 - j][i] = source[i][j];
               }
            }
      }

      int yPixels = 8 * y;
      int xTiles = x / 8;
      // x and y are already in pixels, so the first line starts y rows of rowPitch entries down.
      int offset = x + this.rowPitch[layer] * y;

      // Color 1008 is treated as transparent.
      for(int line = 0; line < 8; ++line) {
         for(int px = 0; px < 8; ++px) {
            // Transform 0 reads the unpacked lines directly and leaves transformed unused.
            if (transform == 0) {
               if (this.palettes[layer][palette][source[line][px]] != 1008) {
                  this.pixels[offset + px] = this.palettes[layer][palette][source[line][px]];
               }
            } else if (this.palettes[layer][palette][transformed[line][px]] != 1008) {
               this.pixels[offset + px] = this.palettes[layer][palette][transformed[line][px]];
            }
         }

         offset += this.rowPitch[layer];
      }

   }

   private byte readByte() {
      return this.byteBuf[0];
   }

   /**
    * Little-endian: the low byte is taken unsigned and the high byte keeps its sign, so bytes
    * 0x34, 0x12 give 0x1234 and bytes 0, -128 give -32768.
    */
   private short readShort() {
      short value = 0;
      if (this.shortBuf[0] < 0) {
         value = (short)((this.shortBuf[0] & 127) + 128);
      } else {
         value = (short)(value | this.shortBuf[0]);
      }

      return (short)(value | (short)(this.shortBuf[1] << 8));
   }

   /**
    * Like readShort, but both bytes are unsigned, giving 0 to 65535: bytes 0, -128 give 32768.
    */
   private int readInt() {
      int value = 0;
      if (this.shortBuf[0] < 0) {
         value = (this.shortBuf[0] & 127) + 128;
      } else {
         value |= this.shortBuf[0];
      }

      if (this.shortBuf[1] < 0) {
         value |= (this.shortBuf[1] & 255) << 8;
      } else {
         value |= this.shortBuf[1] << 8;
      }

      return value;
   }

   /**
    * Treats the 144-pixel-wide buffer as a ring and shows 128 columns, 109 rows tall, from ring
    * column phase * 8 + subOffset. Adding 144 keeps a negative subOffset in range: phase 0,
    * subOffset -3 gives 141. colorOffset is passed as the manipulation argument of drawPixels.
    */
   public void drawScrolledBand() {
      int offset = (144 + this.phase * 8 + this.subOffset) % 144;
      if (offset <= 16) {
         // scrollY * 144 starts the window scrollY rows down; moveVertical keeps scrollY within
         // 0 to 34, so the 109 rows stay inside 144.
         GameScreen.directGraphics.drawPixels(this.pixels, false, this.scrollY * 144 + offset, 144, 0, 0, 128, 109, this.colorOffset, DirectGraphics.TYPE_USHORT_444_RGB);
      } else {
         // The window wraps: with offset 43 the first call copies columns 43 to 143 to screen x 0
         // to 100, and the second copies columns 0 to 26 to x 101 onward.
         GameScreen.directGraphics.drawPixels(this.pixels, false, this.scrollY * 144 + offset, 144, 0, 0, 144 - offset, 109, this.colorOffset, DirectGraphics.TYPE_USHORT_444_RGB);
         GameScreen.directGraphics.drawPixels(this.pixels, false, this.scrollY * 144, 144, 144 - offset, 0, 128 - (144 - offset), 109, this.colorOffset, DirectGraphics.TYPE_USHORT_444_RGB);
      }

   }

   /**
    * Shows the image when one was loaded, otherwise the first 128×128 block of pixels read with
    * 128-entry rows, the overlay layout from loadBackground.
    */
   public void draw() {
      if (this.useImage) {
         GameScreen.directGraphics.drawImage(this.background, 0, 0, 0, 0);
      } else {
         GameScreen.directGraphics.drawPixels(this.pixels, false, 0, 128, 0, 0, 128, 128, 0, DirectGraphics.TYPE_USHORT_444_RGB);
      }

   }

   public void scroll(int direction) {
      if (direction != 0) {
         if (direction > 0) {
            this.scrollForward();
         } else {
            this.scrollBackward();
         }
      }

   }

   /**
    * Directions 0 and 1 move scrollY by one and return false once the limit is hit: from 1,
    * direction 0 sets 0 and returns false; from 33, direction 1 reaches 34 and returns true.
    * Directions 2 and 3 scroll one pixel sideways and return true.
    */
   public boolean moveVertical(int direction) {
      switch (direction) {
         case 0:
            if (this.scrollY - 1 > 0) {
               --this.scrollY;
               return true;
            }

            this.scrollY = 0;
            return false;
         case 1:
            if (this.scrollY + 1 < 35) {
               ++this.scrollY;
               return true;
            }

            this.scrollY = 34;
            return false;
         case 2:
            this.scrollBackward();
            break;
         case 3:
            this.scrollForward();
      }

      return true;
   }

   /**
    * Moves the view one pixel right and repaints only part of one off-screen ring column, so that
    * a new map column is ready before it enters the window. Over the eight steps of a column,
    * subOffset 0 repaints rows 0 to 3 of layer 0, and subOffset 1 to 7 repaint rows 4 and 5 up to
    * 16 and 17, 18 rows in all.
    */
   private void scrollForward() {
      // scrollX wraps over the back layer's width in pixels, rowCount[2] * 8.
      this.scrollX = this.scrollX + 1 > (this.rowCount[2] << 3) - 1 ? 0 : this.scrollX + 1;
      // Ring column phase - 1 (mod 18), which the window does not cover while subOffset is 0 to 7.
      int x = (this.phase + 17) % 18 << 3;
      int row;
      int y;
      if (this.subOffset > 0) {
         row = this.subOffset + 1 << 1;
         y = row << 3;
         // Rows before visibleColumns[0] come from layer 0, later rows from layer 1 shifted to its
         // own map row, and layer 2 is then drawn over any row inside its band.
         if (row < this.visibleColumns[0]) {
            this.drawTile(0, (this.scrollColumn[0] + this.rowCount[0] + 1) % this.rowCount[0], row, x, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] + this.rowCount[1] + 1) % this.rowCount[1], row - (18 - this.visibleColumns[1]), x, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            // With a map at least 18 columns wide, layer 2 takes the first column not yet in the
            // ring, while layers 0 and 1 take the one after scrollColumn.
            this.drawTile(2, (this.scrollColumn[2] + this.rowCount[2]) % this.rowCount[2], row - (18 - this.visibleColumns[2]), x, y);
         }

         ++row;
         y += 8;
         if (row < this.visibleColumns[0]) {
            this.drawTile(0, (this.scrollColumn[0] + this.rowCount[0] + 1) % this.rowCount[0], row, x, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] + this.rowCount[1] + 1) % this.rowCount[1], row - (18 - this.visibleColumns[1]), x, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            this.drawTile(2, (this.scrollColumn[2] + this.rowCount[2]) % this.rowCount[2], row - (18 - this.visibleColumns[2]), x, y);
         }
      } else if (this.subOffset < 0) {
         // A negative subOffset is left over from backward steps: rows 4 and 5 up to 16 and 17 are
         // repainted in ring column phase + 16 from the column before scrollColumn.
         x = (this.phase + 16) % 18 << 3;
         row = 1 - this.subOffset << 1;
         y = row << 3;
         if (row < this.visibleColumns[0]) {
            this.drawTile(0, (this.scrollColumn[0] - 1 + this.rowCount[0]) % this.rowCount[0], row, x, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] - 1 + this.rowCount[1]) % this.rowCount[1], row - (18 - this.visibleColumns[1]), x, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            this.drawTile(2, (this.scrollColumn[2] - 1 + this.rowCount[2]) % this.rowCount[2], row - (18 - this.visibleColumns[2]), x, y);
         }

         ++row;
         y += 8;
         if (row < this.visibleColumns[0]) {
            this.drawTile(0, (this.scrollColumn[0] - 1 + this.rowCount[0]) % this.rowCount[0], row, x, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] - 1 + this.rowCount[1]) % this.rowCount[1], row - (18 - this.visibleColumns[1]), x, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            this.drawTile(2, (this.scrollColumn[2] - 1 + this.rowCount[2]) % this.rowCount[2], row - (18 - this.visibleColumns[2]), x, y);
         }
      } else {
         // At subOffset 0, only rows 0 to 3 of layer 0 are drawn, all from one map column.
         y = 0;
         int column = (this.scrollColumn[0] + this.rowCount[0] + 1) % this.rowCount[0];
         row = 0;
         this.drawTile(0, column, row, x, y);
         ++row;
         y += 8;
         this.drawTile(0, column, row, x, y);
         ++row;
         y += 8;
         this.drawTile(0, column, row, x, y);
         ++row;
         y += 8;
         this.drawTile(0, column, row, x, y);
      }

      // After the eighth step the window has crossed one tile column, so phase moves on and the
      // next column of layers 0 to 2 advances, with x reused as the loop counter.
      if (this.subOffset == 7) {
         this.phase = (byte)((this.phase + 1) % 18);
         this.subOffset = 0;

         for(x = 0; x < 3; ++x) {
            this.scrollColumn[x] = (this.scrollColumn[x] + 1) % this.rowCount[x];
         }
      } else {
         ++this.subOffset;
      }

   }

   /**
    * Mirror of scrollForward, one pixel left: subOffset counts down to -7, and the rows repainted
    * per step follow the same split of 4 then 7 × 2 rows, into ring column phase + 16.
    */
   private void scrollBackward() {
      // This mirrors scrollForward: scrollX wraps to the last pixel of the back layer.
      this.scrollX = this.scrollX - 1 < 0 ? (this.rowCount[2] << 3) - 1 : this.scrollX - 1;
      int x = (this.phase + 16) % 18 << 3;
      int row;
      int y;
      if (this.subOffset < 0) {
         row = 1 - this.subOffset << 1;
         y = row << 3;
         if (row < this.visibleColumns[0]) {
            // Integer division matters here: a 6-column map gives scrollColumn + 18 - 1, the
            // column before scrollColumn modulo 6.
            this.drawTile(0, (this.scrollColumn[0] + 18 / this.rowCount[0] * this.rowCount[0] - 1) % this.rowCount[0], row, x, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] + 18 / this.rowCount[1] * this.rowCount[1] - 1) % this.rowCount[1], row - (18 - this.visibleColumns[1]), x, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            // Layer 2 takes the column 19 before scrollColumn, one left of the 18 columns in the
            // ring when its map is at least 18 wide.
            this.drawTile(2, (this.scrollColumn[2] + this.rowCount[2] - 19) % this.rowCount[2], row - (18 - this.visibleColumns[2]), x, y);
         }

         ++row;
         y += 8;
         if (row < this.visibleColumns[0]) {
            this.drawTile(0, (this.scrollColumn[0] + 18 / this.rowCount[0] * this.rowCount[0] - 1) % this.rowCount[0], row, x, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] + 18 / this.rowCount[1] * this.rowCount[1] - 1) % this.rowCount[1], row - (18 - this.visibleColumns[1]), x, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            this.drawTile(2, (this.scrollColumn[2] + this.rowCount[2] - 19) % this.rowCount[2], row - (18 - this.visibleColumns[2]), x, y);
         }
      } else if (this.subOffset > 0) {
         // A positive subOffset is left over from forward steps: those rows are repainted in ring
         // column phase + 17 from one map column further right than in the negative branch.
         row = this.subOffset + 1 << 1;
         int forwardX = (this.phase + 17) % 18 << 3;
         y = row << 3;
         if (row < this.visibleColumns[0]) {
            this.drawTile(0, (this.scrollColumn[0] + 18 / this.rowCount[0] * this.rowCount[0]) % this.rowCount[0], row, forwardX, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] + 18 / this.rowCount[1] * this.rowCount[1]) % this.rowCount[1], row - (18 - this.visibleColumns[1]), forwardX, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            this.drawTile(2, (this.scrollColumn[2] + this.rowCount[2] - 18) % this.rowCount[2], row - (18 - this.visibleColumns[2]), forwardX, y);
         }

         ++row;
         y += 8;
         if (row < this.visibleColumns[0]) {
            this.drawTile(0, (this.scrollColumn[0] + 18 / this.rowCount[0] * this.rowCount[0]) % this.rowCount[0], row, forwardX, y);
         } else {
            this.drawTile(1, (this.scrollColumn[1] + 18 / this.rowCount[1] * this.rowCount[1]) % this.rowCount[1], row - (18 - this.visibleColumns[1]), forwardX, y);
         }

         if (row - (18 - this.visibleColumns[2]) >= 0) {
            this.drawTile(2, (this.scrollColumn[2] + this.rowCount[2] - 18) % this.rowCount[2], row - (18 - this.visibleColumns[2]), forwardX, y);
         }
      } else {
         y = 0;
         int column = (this.scrollColumn[0] + 18 / this.rowCount[0] * this.rowCount[0] - 1) % this.rowCount[0];
         row = 0;
         this.drawTile(0, column, row, x, y);
         ++row;
         y += 8;
         this.drawTile(0, column, row, x, y);
         ++row;
         y += 8;
         this.drawTile(0, column, row, x, y);
         ++row;
         y += 8;
         this.drawTile(0, column, row, x, y);
      }

      // After the eighth step back, phase and each layer's next column move back by one; adding 18
      // or rowCount keeps the remainder non-negative.
      if (this.subOffset == -7) {
         this.phase = (byte)((this.phase - 1 + 18) % 18);
         this.subOffset = 0;

         for(x = 0; x < 3; ++x) {
            this.scrollColumn[x] = (this.scrollColumn[x] - 1 + this.rowCount[x]) % this.rowCount[x];
         }
      } else {
         --this.subOffset;
      }

   }

   /**
    * Resets the scroll state for a map position and repaints layers 0 to 2. The position is moved
    * 64 pixels back modulo 1024, so 100 becomes 36 and 10 becomes 970; subOffset becomes pos % 8 -
    * 2, which is 2 for 36, and phase restarts at 1.
    */
   public void setPosition(int position, int scrollY) {
      int pos = (1024 + position - 64) % 1024;
      this.scrollX = pos;
      this.scrollY = scrollY;
      this.subOffset = pos % 8 - 2;
      this.phase = 1;
      this.renderLayer(LAYER_SKY, pos);
      this.renderLayer(LAYER_GROUND, pos);
      this.renderLayer(LAYER_BACK, pos);
   }

   /**
    * Replaces the scrolling layers with either a still picture from Image.createImage or a tile
    * set placed in overlay index 3 and painted at once. releaseLayers runs first in both cases, so
    * setLayer must reload layers 0 to 2 afterwards. Returns false only when the image cannot be
    * created; tile-set errors are swallowed.
    */
   public boolean loadBackground(String name, boolean useImage) {
      this.useImage = useImage;
      this.releaseLayers();
      if (!useImage) {
         try {
            InputStream in = this.getClass().getResourceAsStream(name + ".tbg");
            in.read(this.byteBuf);
            this.colorCount[3] = this.readByte();
            in.read(this.byteBuf);
            byte paletteCount = this.readByte();
            in.read(this.shortBuf);
            int tileCount = this.readInt();
            in.read(this.byteBuf);
            this.tileSize[3] = this.readByte();
            in.read(this.byteBuf);
            this.tileStride[3] = this.readByte();
            in.read(this.shortBuf);
            this.rowCount[3] = this.readInt();
            in.read(this.shortBuf);
            this.visibleColumns[3] = this.readInt();
            this.palettes[3] = new short[paletteCount][this.colorCount[3]];

            int i;
            for(i = 0; i < paletteCount; ++i) {
               for(int j = 0; j < this.colorCount[3]; ++j) {
                  in.read(this.shortBuf);
                  this.palettes[3][i][j] = this.readShort();
               }
            }

            this.tileData[3] = new byte[tileCount << (this.colorCount[3] == 4 ? 4 : 5)];
            in.read(this.tileData[3]);
            this.tilePalettes[3] = new byte[tileCount];
            in.read(this.tilePalettes[3]);
            this.mapData[3] = new byte[this.rowCount[3] * this.visibleColumns[3] * 3];

            // The overlay has no map file: the first 256 cells name tiles 0 to 255 in order with
            // no transform, so the tile set appears row by row in file order.
            for(i = 0; i < 256; ++i) {
               this.mapData[3][i << 1] = (byte)i;
               this.mapData[3][(i << 1) + 1] = 0;
            }

            in.close();
            in = null;
         } catch (Exception e) {
         }

         // 128-entry rows match the 128 columns draw() reads back, unlike the 144 used by layers 0
         // to 2.
         this.rowPitch[3] = 128;
         this.lineBytes[3] = this.colorCount[3] == 4 ? 2 : 4;
         this.renderLayer(LAYER_OVERLAY, 0);
         System.gc();
      } else {
         try {
            this.background = Image.createImage(name);
         } catch (Exception e) {
            this.background = null;
            this.useImage = false;
            return false;
         }
      }

      return true;
   }

   /**
    * Overwrites layer 0's loaded palettes with one of the two 24-entry tables; with colorCount 4
    * that is 6 palettes of 4. Only tiles drawn after the call get the new colors, since pixels
    * stores final colors.
    */
   void selectSkyPalette(boolean high) {
      int count = this.paletteHigh.length / this.colorCount[0];
      short[] palette = high ? this.paletteHigh : this.paletteLow;

      for(int i = 0; i < count; ++i) {
         for(int j = 0; j < this.colorCount[0]; ++j) {
            this.palettes[0][i][j] = palette[i * this.colorCount[0] + j];
         }
      }

   }

   /**
    * Same for layer 1 with the 16-entry tables: 4 palettes of 4 colors, or 1 palette of 16.
    */
   void selectGroundPalette(boolean alt) {
      int count = this.paletteAlt.length / this.colorCount[1];
      short[] palette = alt ? this.paletteAlt : this.paletteAltDefault;

      for(int i = 0; i < count; ++i) {
         for(int j = 0; j < this.colorCount[1]; ++j) {
            this.palettes[1][i][j] = palette[i * this.colorCount[1] + j];
         }
      }

   }
}
