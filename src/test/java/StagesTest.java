/*
 * Parks the emulator on each of ten stages and counts the live actors of kinds 0 to 8 against that
 * stage's typeCount table. It then plays up to 200 frames of scripted input, and restarts the
 * emulator if a stage leaves STATE_BUSY.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Every stage: its own enemy types appear as its tables say, and it plays without a fault. */
public class StagesTest {

	@Test
	public void everyStagePlaysWithItsEnemies() {
		for (int stage = 1; stage <= 10; stage++) {
			Flags level = Emulator.park(stage);
			int[] alive = new int[9];
			for (Motion actor : Emulator.actors()) {
				if (actor.kind < 9) {
					alive[actor.kind]++;
				}
			}
			for (int kind = 0; kind < 9; kind++) {
				assertEquals("stage " + stage + ", kind " + kind, level.typeCount[kind], alive[kind]);
			}
			level.climb(30);
			for (int frame = 0; frame < 200 && Emulator.screen.state == GameScreen.STATE_BUSY; frame++) {
				// Missiles go every 7 frames with direction alternating between 1 and -1, and the
				// player steers right every 10 frames.
				if (frame % 7 == 0) {
					level.fireMissile(frame % 14 == 0 ? 1 : -1);
				}
				if (frame % 10 == 0) {
					level.steerRight();
				}
				Emulator.step(1);
			}
			if (Emulator.screen.state != GameScreen.STATE_BUSY) {
				Emulator.start(true);
			}
		}
	}
}
