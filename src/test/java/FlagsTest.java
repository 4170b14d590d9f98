/*
 * Checks a stage's rules by parking a stage behind the game menu with Emulator.park and then
 * calling Flags itself: explodeActor, consumeFuel, collides, checkRoadAhead, descend and climb,
 * with fields such as runTicks, fuel and positions set by hand and frames run by Emulator.step on
 * the test thread. A park while the game menu is showing reuses the running MIDlet and enters the
 * stage through Restart or Password, so a test can park a second stage cheaply. Where a stage ends
 * or a life is lost, the test waits for the game loop's own thread to take on the new GameScreen
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The rules of a stage that the play jobs rest on: goals, fuel and lives, respawns, hits, pads. */
public class FlagsTest {

	@Test
	public void killGoalsEndOnlyWhenNoTypeHasKillsLeftAndCappedTypesRespawn() {
		Flags level = Emulator.park(1);
		// kind runs 1 then 3, so the two calls of each pass kill one of each of kinds 1, 2, 3 and
		// 4; one drone (kind 2) is already gone before the loop below.
		for (int kind = 1; kind <= 4; kind += 2) {
			level.explodeActor(Emulator.indexOf(kind), true);
			level.explodeActor(Emulator.indexOf(kind + 1), true);
		}
		// drones: eight in all, four alive at most
		String alive = "";
		// The kill counter carries on from that first drone. Alive drones are min(4, 8 - kills):
		// kill 2 leaves 6 to come, so 4 alive, and kill 5 leaves 3.
		for (int kill = 2; kill <= 7; kill++) {
			level.explodeActor(Emulator.indexOf(2), true);
			alive += Emulator.count(2) + " ";
		}
		assertEquals("4 4 4 3 2 1 ", alive);
		// The goal is checked in update, so a frame must run after the kills before gameOver can
		// change.
		Emulator.step(1);
		assertFalse("one drone is left", level.gameOver);
		level.explodeActor(Emulator.indexOf(2), true);
		Emulator.step(1);
		assertTrue(level.gameOver && level.completed);
	}

	@Test
	public void timedStagesEndAtTheirLimitAndEndlessTypesRespawn() {
		Flags level = Emulator.park(5);
		// update sees runTicks before step adds 100, so the first frame sees the limit minus 100
		// and goes on, and the second sees exactly the limit and ends the stage: reaching the
		// limit is enough.
		level.runTicks = level.timeLimitMs - 100;
		Emulator.step(1);
		assertFalse(level.gameOver);
		Emulator.step(1);
		assertTrue(level.gameOver && level.completed);
		level = Emulator.park(4);
		for (int kill = 0; kill < 9; kill++) {
			// The true flag picks the actors array; the track objects are exploded with false, as
			// the indices passed in the other tests show.
			level.explodeActor(Emulator.indexOf(0), true);
			if (kill % 3 == 2) {
				// the explosions end and free their slots
				Emulator.step(11);
			}
		}
		assertEquals("gunships keep coming", 8, Emulator.count(0));
	}

	@Test
	public void convoyGoalAndFailedMissionsRepeatTheStage() {
		Flags level = Emulator.park(3);
		Motion target = Emulator.actors()[level.targetIndex];
		// the convoy drives towards lower positions: its start is moved back instead of it
		target.timeA = target.position + 766;
		Emulator.step(1);
		assertFalse(level.gameOver);
		target.timeA = target.position + 768;
		Emulator.step(1);
		assertTrue(level.gameOver && level.completed);
		level = Emulator.park(9);
		// Stage 9's depot is the track object of kind 17.
		level.explodeActor(Emulator.trackIndexOf(17), false);
		assertTrue("the depot lost before the time is up", level.failed);
		Emulator.step(3);
		assertEquals(Emulator.midlet.loadStrings(53)[0], level.hudLine1);
		// The failure costs a life: the stage starts with 6, so 5 are left.
		repeatsAfterFailing(level, 5);
		level.runTicks = level.timeLimitMs;
		Emulator.step(1);
		// The time-up frame has sent the truck off; exploding it fails the stage again and leaves
		// 4 lives.
		level.explodeActor(level.targetIndex, true);
		assertTrue("the truck lost", level.failed);
		repeatsAfterFailing(level, 4);
		level.runTicks = level.timeLimitMs;
		Emulator.step(1);
		assertEquals("the repeated stage sends its truck off again", 7, Emulator.actors()[level.targetIndex].kind);
	}

	/**
	 * Lets the failure reach the game loop, checks that the same stage restarted with the given
	 * lives, then parks the loop again behind the game menu.
	 */
	private static void repeatsAfterFailing(Flags level, int lives) {
		Emulator.step(5);
		Emulator.waitFor("the stage again", () -> Emulator.screen.state == GameScreen.STATE_PLAYING, 3000);
		assertEquals(9, Emulator.screen.levelIndex);
		assertEquals(lives, Emulator.screen.lives);
		assertFalse(level.gameOver);
		// The stage restarted behind the game menu; the canvas is put back on the display and
		// given time to show so that SOFT1 reaches it.
		Display.getDisplay(Emulator.midlet).setCurrent(Emulator.screen);
		Emulator.pause(200);
		Emulator.press("SOFT1");
		Emulator.waitFor("the game menu", () -> Emulator.screen.state == GameScreen.STATE_BUSY, 2000);
	}

	@Test
	public void depotTruckSetsOffWhenTheTimeIsUpAndMustGetAway() {
		Flags level = Emulator.park(9);
		int depot = Emulator.trackObjects()[Emulator.trackIndexOf(17)].position;
		level.runTicks = level.timeLimitMs;
		Emulator.step(1);
		Motion truck = Emulator.actors()[level.targetIndex];
		assertEquals(7, truck.kind);
		assertEquals(depot, truck.position);
		// The minus binds before the mask, so positions wrap on a ring of 1024: at position 100
		// the start becomes (100 - 766) & 1023 = 358. The truck heads for higher positions, the
		// other way from the convoy.
		truck.timeA = truck.position - 766 & 1023;
		Emulator.step(1);
		assertFalse(level.gameOver);
		truck.timeA = truck.position - 768 & 1023;
		Emulator.step(1);
		assertTrue(level.gameOver && level.completed);
	}

	@Test
	public void fuelIsChargedForHitsButNotWhileStarting() {
		Flags level = Emulator.park(1);
		Motion heli = level.player;
		// Moves the helicopter 40 rows up off the pad while it is still in its spared start.
		heli.distance -= 40;
		level.consumeFuel(30);
		assertEquals("a new life is spared", 100, level.fuel);
		Emulator.stepPastStart();
		level.fuel = 100;
		int drone = Emulator.indexOf(2);
		Motion body = Emulator.actors()[drone];
		// With the drone 24 to the right of the helicopter and at its height, their edges just
		// meet.
		body.position = heli.position + 24;
		body.distance = heli.distance;
		assertTrue("touching edges hit", level.collides(0, drone, true));
		assertEquals("an enemy body costs 75", 25, level.fuel);
		body.position++;
		// One step further apart there is no contact, and a miss charges nothing: the fuel stays
		// 25, so 10 more leaves 15.
		assertFalse(level.collides(0, drone, true));
		assertFalse("the helicopter never hits track objects", level.collides(0, 0, false));
		level.consumeFuel(10);
		assertEquals(15, level.fuel);
		assertEquals(6, Emulator.screen.lives);
		// Taking exactly the 15 left empties the tank, which counts as a loss.
		level.consumeFuel(15);
		assertEquals("a loss of all the fuel left costs a life", 5, Emulator.screen.lives);
		assertTrue(level.lifeLost);
	}

	@Test
	public void padsRefillWithinTheirRangeAndStopTheHelicopter() {
		Flags level = Emulator.park(1);
		Motion heli = level.player;
		Motion pad = Emulator.pad();
		int[] positions = { -16, -15, 14, 15 };
		String landed = "";
		// The pad's range runs from 15 to its left up to 14 to its right: offsets -15 and 14 land,
		// -16 and 15 do not.
		for (int offset : positions) {
			heli.position = pad.position + offset;
			landed += level.checkRoadAhead() + " ";
		}
		assertEquals("false true true false ", landed);
		heli.position = pad.position;
		heli.distance = pad.distance - 13;
		assertFalse("13 rows above the pad", level.checkRoadAhead());
		pad.position = 1015;
		heli.position = 3;
		// On the ring, 1015 to 3 is 3 + 1024 - 1015 = 12 to the right, inside the 14 allowed, and
		// 12 rows above the pad is near enough where 13 is not.
		heli.distance = pad.distance - 12;
		heli.speed = 1;
		heli.thrust = 2;
		assertTrue("the range wraps round the ring", level.checkRoadAhead());
		assertEquals("landing stops the helicopter", 0, heli.thrust);
		level.ammo = 90;
		Emulator.step(5);
		// On the pad the ammo gains one a frame, 5 over five frames.
		assertEquals(95, level.ammo);
	}

	@Test
	public void terrainBlocksAndChargesAndAmmoRunsDownAwayFromPads() {
		Flags level = Emulator.park(1);
		Motion heli = level.player;
		Emulator.stepPastStart();
		level.fuel = 100;
		heli.position = 150;
		// 132 - 11 is the lowest distance the helicopter reaches at position 150, so the first
		// descent reaches it and the second runs into the ground.
		heli.distance = 132 - 11 - 1;
		level.descend(1);
		assertEquals("down to the ground", 132 - 11, heli.distance);
		level.descend(1);
		assertEquals("the ground pushes back", 132 - 11 - 5, heli.distance);
		assertEquals("and costs 15 fuel", 85, level.fuel);
		// on the slope of stage 1's hill at 470 the ground rises to the right
		heli.position = 440;
		// The addition binds before the shift: the ground is sampled at (440 + 18) >> 3 = 57 and
		// (440 + 6) >> 3 = 55, and its distance is 144 less the height.
		int right = 144 - level.trackHeights[heli.position + 18 >> 3];
		int left = 144 - level.trackHeights[heli.position + 6 >> 3];
		assertTrue(right < left);
		heli.distance = right - 11;
		heli.speed = 1;
		assertFalse("the leading edge moving right is in the hill", level.clearsGround(0));
		heli.speed = -1;
		assertTrue(level.clearsGround(0));
		heli.position = 150;
		heli.distance = 60;
		level.fuel = 100;
		heli.speed = 0;
		heli.thrust = 0;
		heli.step = 4;
		int ammo = level.ammo;
		// Eleven frames in the air use one unit of ammo.
		Emulator.step(11);
		assertEquals("ammo runs down away from the pads", ammo - 1, level.ammo);
		level.ammo = 0;
		Emulator.step(12);
		// With no ammo the helicopter gets a downward pull of 1, and climb no longer lifts it.
		assertEquals("with no ammo the helicopter sinks", 1, heli.accel);
		int height = heli.distance;
		level.climb(3);
		assertTrue("and cannot climb", heli.distance >= height);
	}

	@Test
	public void gameOverBelowTheBestListReturnsToTheMainMenu() {
		Flags level = Emulator.park(1);
		Emulator.stepPastStart();
		// With one life left, emptying the fuel ends the game; at a score of 0 no best-list entry
		// is asked for, unlike the results form of PlayTest's job 16.
		Emulator.screen.lives = 1;
		level.consumeFuel(100);
		Emulator.step(5);
		Emulator.waitFor("the game over", () -> Emulator.screen.state == GameScreen.STATE_IDLE, 2000);
		// The canvas is made current again so that the key pressed below reaches the game over
		// screen.
		Display.getDisplay(Emulator.midlet).setCurrent(Emulator.screen);
		Emulator.pause(300);
		Emulator.press("5");
		Emulator.waitFor("the main menu", () -> Emulator.current() == Emulator.midlet.menu, 3000);
		assertTrue(Emulator.midlet.onMainMenu);
	}
}
