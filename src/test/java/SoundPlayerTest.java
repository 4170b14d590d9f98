/*
 * Runs one SoundPlayer through a fixed series of play calls and reads currentSound to see which
 * effect won, sleeping in real time between calls so the stub Sound's timer can end clips.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Which effect plays when several are asked for: the priorities of SoundPlayer. */
public class SoundPlayerTest {

	@Test
	public void higherPrioritiesKeepPlayingUntilTheyEnd() throws InterruptedException {
		GameScreen.flags[0] = true;
		SoundPlayer sounds = new SoundPlayer();
		sounds.play(2, 255, false);
		// State 1 is the stub Sound's stopped state, so no clip has started.
		assertEquals("nothing before markActive", 1, sounds.sound.getState());
		sounds.markActive();
		sounds.play(2, 255, false);
		sounds.play(1, 255, false);
		assertEquals("a lower priority waits", 2, sounds.currentSound);
		sounds.play(4, 255, false);
		assertEquals("an equal one replaces it", 4, sounds.currentSound);
		Thread.sleep(400);
		sounds.play(1, 255, false);
		assertEquals("once it has ended any may follow", 1, sounds.currentSound);
		sounds.reset();
		sounds.play(0, 255, true);
		sounds.play(3, 255, false);
		assertEquals(0, sounds.currentSound);
		Thread.sleep(1100);
		sounds.play(3, 255, false);
		assertEquals("3 cuts into 0 after a second", 3, sounds.currentSound);
		sounds.stopAll();
		sounds.play(2, 255, false);
		// After stopAll, a new request again leaves the clip stopped, as it did before markActive.
		assertEquals(1, sounds.sound.getState());
	}
}
