/*
 * Plays stages with the game loop running on its own thread: keys go through the emulator, and
 * ticks() waits for level.tick to advance so that the assertions see what the loop made of them.
 * Jobs 13 and 15 park the stage instead, run its frames with Emulator.step and paint the HUD onto
 * an image whose pixels are read. startPlaying gives a fresh store, the pilot "Ace" and a stage
 * chosen through Emulator.playStage. Fields of Flags and Motion are set by hand to put enemies,
 * targets or the helicopter where a job needs them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Jobs 10 to 18: playing the stages. */
public class PlayTest {

	private static GameScreen screen() {
		return Emulator.screen;
	}

	private static String text(int group) {
		return Emulator.midlet.loadStrings(group)[0];
	}

	private static void startPlaying(int stage) {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.playStage(stage);
	}

	/**
	 * Allows 200 ms a frame plus two seconds before the wait fails.
	 */
	private static void ticks(int count) {
		long end = screen().level.tick + count;
		Emulator.waitFor(count + " frames", () -> screen().level.tick >= end, 200L * count + 2000);
	}

	private static Motion firstOfKind(int kind) {
		return Emulator.actors()[Emulator.indexOf(kind)];
	}

	private static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so colours compare as 0xRRGGBB.
		return argb[0] & 0xffffff;
	}

	/** Takes off from the pad: three rows up leave it. */
	private static void takeOff() {
		// Three taps of 2 lift the helicopter clear of the pad's range of 12 rows.
		Emulator.press("2", "2", "2");
		assertFalse(screen().level.checkRoadAhead());
	}

	// Job 10
	@Test
	public void newGameShowsBriefingBarAndMissionTextUntilAKey() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.choose("New game");
		Emulator.waitFor("the briefing", () -> screen().state == GameScreen.STATE_TYPING, 10000);
		assertEquals(text(56), screen().titleText);
		assertEquals(text(10), screen().subtitleText);
		assertTrue("typed a character at a time", screen().charIndex < 10);
		Emulator.press("5");
		assertTrue("a key shows it whole", screen().typingDone);
		Emulator.waitFor("the mission text", () -> screen().ready && screen().titleText == null, 10000);
		assertEquals("the bar ran full", GameScreen.BAR_TARGET, screen().fadeTarget);
		Emulator.press("SOFT2");
		Emulator.pause(300);
		assertEquals(GameScreen.STATE_LOADING, screen().state);
		Emulator.press("5");
		Emulator.waitFor("play", () -> screen().state == GameScreen.STATE_PLAYING, 2000);
		assertEquals(1, screen().levelIndex);
	}

	// Job 11
	@Test
	public void flyingClimbsFasterWhenHeldMovesAndLandingRefills() {
		startPlaying(1);
		Flags level = screen().level;
		Motion heli = level.player;
		int top = heli.distance;
		long start = level.tick;
		// Held for 15 frames, 2 must lift the helicopter more than one and a half rows a frame,
		// which single taps do not manage.
		Emulator.hold("2");
		ticks(15);
		Emulator.release("2");
		assertTrue("held keys go faster", top - heli.distance > 3 * (level.tick - start) / 2);
		level.fuel = 50;
		level.ammo = 50;
		level.missiles = 10;
		ticks(3);
		assertEquals("nothing refills in the air", 50, level.fuel);
		Emulator.hold("8");
		// 8 is held until the pad's range is reached; the five frames after that refill all three
		// stores.
		Emulator.waitFor("landing", () -> level.roadAhead, 5000);
		Emulator.release("8");
		ticks(5);
		assertTrue(level.fuel > 50 && level.ammo > 50 && level.missiles > 10);
		takeOff();
		int position = heli.position;
		// The first press turns or starts the helicopter and the second, after some frames, moves
		// it on to the right.
		Emulator.press("6");
		ticks(5);
		Emulator.press("6");
		ticks(10);
		assertTrue("moves right", heli.position > position);
		int height = heli.distance;
		Emulator.press("3");
		assertTrue("3 climbs and speeds up", heli.distance < height && heli.thrust >= 2);
	}

	// Job 12
	@Test
	public void firingDropsMissilesThatDestroyAndScore() {
		startPlaying(1);
		Flags level = screen().level;
		Motion heli = level.player;
		Emulator.press("5");
		// Firing on the pad does nothing: the stage starts with 24 missiles.
		assertEquals("not fired on the pad", 24, level.missiles);
		Emulator.hold("2");
		ticks(12);
		Emulator.release("2");
		Emulator.hold("5");
		// The missile is looked up while 5 is held, before the release runs more frames and it can
		// move on.
		Motion missile = firstOfKind(18);
		Emulator.release("5");
		assertEquals(23, level.missiles);
		// A hovering helicopter drops its missile straight down: no speed, only a downward pull.
		assertTrue("down when hovering", missile.speed == 0 && missile.accel > 0);
		Emulator.waitFor("the missile gone", () -> Emulator.indexOf(18) < 0, 5000);
		// Eight frames pass so that the next shot comes after the spacing between missiles.
		ticks(8);
		Motion radar = Emulator.trackObjects()[Emulator.trackIndexOf(15)];
		// The radar, the track object of kind 15, is put 4 to the right of the helicopter, under
		// the missile's path, and turns into kind 25 when hit.
		radar.position = heli.position + 4;
		Emulator.press("5");
		Emulator.waitFor("the radar hit", () -> radar.kind == 25, 2000);
		Motion tank = firstOfKind(3);
		tank.position = heli.position + 6;
		ticks(8);
		// The tank moves during the frames, so it is set back in place just before the shot.
		tank.position = heli.position + 6;
		Emulator.press("5");
		Emulator.waitFor("the tank hit", () -> tank.kind != 3, 2000);
		assertEquals(10, screen().score);
		Emulator.press("6");
		ticks(5);
		Emulator.press("6");
		ticks(8);
		Emulator.hold("5");
		Motion forward = firstOfKind(18);
		Emulator.release("5");
		// Four missiles have been fired by now, on hover, at the radar, at the tank and forward:
		// 24 - 4 = 20.
		assertEquals(20, level.missiles);
		assertTrue("forward when moving", forward.speed > 0 && forward.accel == 0);
		Emulator.waitFor("the missile gone", () -> Emulator.indexOf(18) < 0, 5000);
		Emulator.hold("0");
		Motion down = firstOfKind(18);
		Emulator.release("0");
		assertTrue("0 fires forward and down", down.speed > 0 && down.accel > 0);
	}

	// Job 13
	@Test
	public void enemiesRespawnAndTheHudFollows() {
		Flags level = Emulator.park(1);
		assertEquals(4, Emulator.count(2));
		assertEquals(1, Emulator.count(1));
		assertEquals(1, Emulator.count(3));
		assertEquals(1, Emulator.count(4));
		level.explodeActor(Emulator.indexOf(2), true);
		// A drone's kill is replaced at once while kills are left, so four stay alive.
		assertEquals("a drone respawns up to four alive", 4, level.typeCount[2]);
		Emulator.step(2);
		assertTrue(level.displayedScore > 0);
		level.fuel = 50;
		level.ammo = 10;
		// repaintAll makes paint draw the whole HUD, not only what changed.
		level.repaintAll = true;
		Image hud = Emulator.paint();
		// Half the fuel fills the bar up to x 19 but not to 22.
		assertEquals("fuel bar", 0x00c000, pixel(hud, 19, 106));
		assertNotEquals(0x00c000, pixel(hud, 22, 106));
		// The radar maps distances 0 to 144 onto 15 rows from y 110: at distance 72 the white dot
		// is at y 117.
		assertEquals("radar: the helicopter in the middle", 0xffffff, pixel(hud, 62, 110 + 15 * level.player.distance / 144));
		// Ten ammo shows the red warning; at 50 the yellow bar shows instead.
		assertEquals("low-ammo warning", 0xc00000, pixel(hud, 107, 105));
		level.ammo = 50;
		hud = Emulator.paint();
		assertEquals("ammo bar", 0xc0c000, pixel(hud, 110, 106));
		assertNotEquals(0xc0c000, pixel(hud, 105, 106));
		// a gunship of stage 4 closes in and fires when it faces the helicopter
		level = Emulator.park(4);
		Motion gunship = firstOfKind(0);
		Motion heli = level.player;
		// The gunship is put 70 to the right on the ring of 1024 and at the helicopter's height,
		// headed towards it.
		gunship.position = heli.position + 70 & 1023;
		gunship.distance = heli.distance;
		gunship.speed = -1;
		Emulator.step(50);
		assertTrue("it chases", Math.abs(gunship.position - heli.position) < 70);
		// Its shots are counted as either of two kinds of actor.
		assertTrue("it fires", Emulator.count(21) > 0 || Emulator.count(12) > 0);
	}

	// Job 14
	@Test
	public void softKeysShowMissionAndGameMenu() {
		startPlaying(1);
		// SOFT2 during play brings the mission text back, and 5 returns to play.
		Emulator.press("SOFT2");
		Emulator.waitFor("the mission text", () -> screen().state == GameScreen.STATE_LOADING, 2000);
		Emulator.press("5");
		Emulator.waitFor("play", () -> screen().state == GameScreen.STATE_PLAYING, 2000);
		Emulator.press("SOFT1");
		Emulator.waitFor("the game menu", () -> Emulator.current() == Emulator.midlet.menu, 2000);
		List menu = (List) Emulator.current();
		String entries = "";
		for (int i = 0; i < menu.size(); i++) {
			entries += menu.getString(i) + ",";
		}
		assertEquals("Resume,Restart,Settings,Password,Best list,Help,Main menu,", entries);
		Emulator.choose("Help");
		Emulator.press("SOFT1");
		Emulator.resume();
		long tick = screen().level.tick;
		// The tick advancing after Resume shows the loop runs again.
		ticks(2);
		assertTrue(screen().level.tick > tick);
		Emulator.press("SOFT1");
		Emulator.choose("Main menu");
		assertTrue(Emulator.midlet.onMainMenu);
		// The main menu has one entry fewer than the game menu.
		assertEquals(6, ((List) Emulator.current()).size());
	}

	// Job 15
	@Test
	public void metGoalsLeadOnAndStageTenEndsTheGame() {
		Flags level = Emulator.park(6);
		for (int i = 0; i < level.trackCount; i++) {
			if (Emulator.trackObjects()[i].kind == 16) {
				// Stage 6's goal is every track object of kind 16; the track objects go to
				// explodeActor with false.
				level.explodeActor(i, false);
			}
		}
		assertTrue(level.gameOver && level.completed);
		Emulator.step(3);
		assertEquals(text(63) + ": " + text(65), level.hudLine2);
		Emulator.resume();
		Emulator.waitFor("the end of stage 6", () -> screen().state == GameScreen.STATE_NEXT, 5000);
		Emulator.pause(500);
		// After the end of stage 6 the loop waits for a key before stage 7, even half a second on.
		assertEquals("a key is awaited", 6, screen().levelIndex);
		Emulator.press("5");
		Emulator.waitFor("stage 7", () -> screen().state == GameScreen.STATE_TYPING, 5000);
		assertEquals(7, screen().levelIndex);
		Emulator.play();
		Emulator.press("SOFT1");
		// Parking from the game menu again enters stage 10 through its password.
		level = Emulator.park(10);
		Emulator.step(1);
		assertFalse(level.gameOver);
		level.runTicks = level.timeLimitMs;
		// At the time limit stage 10 ends the whole game; the frames let the HUD lines be set.
		Emulator.step(4);
		assertEquals(text(54), level.hudLine1);
		assertEquals(text(73), level.hudLine4);
		Emulator.resume();
		// Resume hands the end to the game loop, which goes idle and then takes a key back to the
		// main menu.
		Emulator.waitFor("the end of the game", () -> screen().state == GameScreen.STATE_IDLE, 5000);
		Emulator.press("5");
		Emulator.waitFor("the main menu", () -> Emulator.current() == Emulator.midlet.menu, 3000);
	}

	// Job 16
	@Test
	public void lostLivesStartAtThePadAndTheLastShowsResults() {
		Flags level = Emulator.park(1);
		Emulator.stepPastStart();
		Motion pad = Emulator.pad();
		// The helicopter is moved 200 away from the pad so that the new life visibly starts back
		// on it.
		level.player.position = pad.position + 200;
		level.consumeFuel(100);
		assertEquals(5, screen().lives);
		Emulator.step(3);
		assertEquals(text(52), level.hudLine1);
		Emulator.step(2);
		// Two more frames bring the new life: the helicopter's kind is back to 10, with full fuel.
		assertEquals("a new life", 10, level.player.kind);
		assertEquals(100, level.fuel);
		assertEquals(pad.position, level.player.position);
		screen().lives = 1;
		// With one life left, a score of 100000 is high enough for the results form and the best
		// list.
		screen().score = 100000;
		Emulator.stepPastStart();
		level.consumeFuel(100);
		Emulator.step(3);
		assertEquals(text(51), level.hudLine1);
		Emulator.step(2);
		// the game loop takes the game over on and waits for a key
		Emulator.waitFor("the game over", () -> screen().state == GameScreen.STATE_IDLE, 2000);
		// The canvas is made current again so that the 5 below reaches the game over screen.
		javax.microedition.lcdui.Display.getDisplay(Emulator.midlet).setCurrent(screen());
		Emulator.pause(300);
		Emulator.press("5");
		Emulator.waitFor("the results", () -> Emulator.current() instanceof Form, 3000);
		Form results = (Form) Emulator.current();
		// The second item of the results form holds the score.
		assertTrue(results.get(1).toString(), ((javax.microedition.lcdui.StringItem) results.get(1)).getText().trim()
				.startsWith("100000"));
		Emulator.press("SOFT1");
		Emulator.choose("Best list");
		assertTrue(((javax.microedition.lcdui.StringItem) ((Form) Emulator.current()).get(0)).getText()
				.startsWith("Ace : 100000"));
	}

	// Job 17
	@Test
	public void codesMakeTheHelicopterUnhittableAndSkipAStage() {
		startPlaying(1);
		Flags level = screen().level;
		// After this code the spared start never ends, so the helicopter can't be hit.
		Emulator.press("POUND", "3", "8", "8", "2");
		assertTrue(screen().codeUnlocked);
		ticks(60);
		assertTrue("still unhittable", level.starting);
		// At distance 140, deep in the ground, the code lets the helicopter pass.
		level.player.distance = 140;
		assertTrue("passes through terrain", level.clearsGround(0));
		// The code used by playStage to skip a stage.
		Emulator.press("POUND", "2", "0", "3", "4");
		Emulator.waitFor("stage 2", () -> screen().levelIndex == 2 && screen().state == GameScreen.STATE_TYPING,
				5000);
	}

	// Job 18
	@Test
	public void soundAndVibrationOnlyWhileTheSettingsAllow() {
		startPlaying(1);
		Flags level = screen().level;
		takeOff();
		// missiles are 7 frames apart, counted from the start
		ticks(8);
		DeviceControl.vibraFrequency = 0;
		// The radar is put 4 ahead, as in job 12, so the missile hits it and the hit vibrates.
		Emulator.trackObjects()[Emulator.trackIndexOf(15)].position = level.player.position + 4;
		Emulator.press("5");
		// Right after the shot the player reports state 0, which the test takes as the missile
		// sound playing.
		assertEquals("missile sound", 0, screen().loader.sound.getState());
		Emulator.waitFor("a hit that vibrates", () -> DeviceControl.vibraFrequency != 0, 2000);
		// The first flag is Sound, as job 5 shows; with the third flag off as well, a later hit
		// must neither sound nor vibrate.
		GameScreen.flags[0] = false;
		GameScreen.flags[2] = false;
		Emulator.waitFor("the sound to end", () -> screen().loader.sound.getState() != 0, 3000);
		DeviceControl.vibraFrequency = 0;
		Motion tank = firstOfKind(3);
		tank.position = level.player.position + 6;
		ticks(8);
		// The tank moves during the frames, so it is put back in place just before the shot.
		tank.position = level.player.position + 6;
		int score = screen().score;
		Emulator.press("5");
		Emulator.waitFor("the missile's end", () -> Emulator.indexOf(18) < 0, 3000);
		assertTrue("it hit", screen().score > score);
		// After the hit, with both flags off, the player stays at 1 and the vibration frequency at
		// 0.
		assertEquals(1, screen().loader.sound.getState());
		assertEquals(0, DeviceControl.vibraFrequency);
	}
}
