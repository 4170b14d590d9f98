import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

/** The tile layers: how tiles are decoded and turned, and that the ground drawn is the ground hit. */
public class TileBackgroundTest {

	@Test
	public void tilesAreDecodedTurnedAndLeftTransparentOn1008() {
		TileBackground layers = new TileBackground();
		layers.loadLayer((byte) 1, "turns");
		Arrays.fill(layers.pixels, (short) 0x0ab);
		// where the pixel marked at row 0, column 1 lands under each of the map's eight turns
		int[][] marked = { { 0, 1 }, { 0, 6 }, { 7, 1 }, { 7, 6 }, { 1, 7 }, { 1, 0 }, { 6, 7 }, { 6, 0 } };
		for (int turn = 0; turn < 8; turn++) {
			layers.drawTile(1, turn, 0, turn * 8, 0);
			for (int row = 0; row < 8; row++) {
				for (int column = 0; column < 8; column++) {
					boolean mark = row == marked[turn][0] && column == marked[turn][1];
					assertEquals("turn " + turn + " at " + row + "," + column, mark ? 0xf00 : 0x111,
							layers.pixels[row * 144 + turn * 8 + column]);
				}
			}
		}
		layers.drawTile(1, 8, 0, 0, 8);
		for (int i = 0; i < 64; i++) {
			assertEquals(i == 0 ? 0xf00 : 0x0ab, layers.pixels[(8 + i / 8) * 144 + i % 8]);
		}
	}

	@Test
	public void aWholeStepRedrawsTheTopFourSkyRowsOfTheEnteringColumnInPlace() {
		for (int direction = 1; direction >= -1; direction -= 2) {
			TileBackground layers = new TileBackground();
			// one sky column whose rows 0 to 4 are coloured 0x100 to 0x500
			layers.loadLayer((byte) 0, "rows");
			layers.scroll(direction);
			int x = direction > 0 ? 0 : 136;
			for (int row = 0; row < 4; row++) {
				assertEquals("row " + row + ", direction " + direction, 0x100 * (row + 1), layers.pixels[row * 8 * 144 + x]);
			}
		}
	}

	@Test
	public void groundDrawnIsGroundHitAndNightStagesDarkenTheSky() {
		checkGround(1, 280, 1117);
		checkGround(6, 240, 2);
	}

	private static void checkGround(int stage, int from, int sky) {
		Flags level = Emulator.park(stage);
		TileBackground layers = Emulator.screen.tileBackground;
		layers.setPosition(from + 64, 24);
		for (int x = 0; x < 144; x++) {
			int ground = 144 - level.trackHeights[(from + x & 1023) >> 3];
			assertEquals("stage " + stage + " at " + (from + x), 0x363, layers.pixels[ground * 144 + x]);
			assertNotEquals(0x363, layers.pixels[(ground - 1) * 144 + x]);
			assertEquals(sky, layers.pixels[x]);
		}
	}
}
