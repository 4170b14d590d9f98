/*
 * Drives the menus by key presses on the headless emulator and reads back what the displayables
 * show: entries() gives a List's strings and text() joins a Form's StringItems. Most tests begin
 * with Emulator.start(true), which empties the record store, and later call start(false), which
 * starts the MIDlet again over the same store to check what was kept. Settings are read from
 * GameScreen.flags and the light level from DeviceControl.lights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Jobs 1 to 9: the menus and what the record store keeps of them. */
public class MenusTest {

	/**
	 * Arrays.toString gives "[a, b]", so a single string compare checks every entry and their
	 * order.
	 */
	private static String entries() {
		List list = (List) Emulator.current();
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = list.getString(i);
		}
		return Arrays.toString(entries);
	}

	/**
	 * Each item is cast to StringItem; a Form holding any other kind of item fails here with a
	 * ClassCastException.
	 */
	private static String text() {
		Form form = (Form) Emulator.current();
		String text = "";
		for (int i = 0; i < form.size(); i++) {
			text += ((StringItem) form.get(i)).getText();
		}
		return text;
	}

	/**
	 * From the main menu the left soft key quits, and the quit counts as done once the menu List
	 * is no longer the current displayable.
	 */
	private static void quit() {
		Emulator.press("SOFT1");
		Emulator.waitFor("the end of the MIDlet", () -> !(Emulator.current() instanceof List
				&& Emulator.current() == Emulator.midlet.menu), 5000);
	}

	// Job 1
	@Test
	public void startShowsLogoIntroAndPilotList() {
		// launch, unlike start, returns while the intro is still showing, so its states can be
		// watched.
		Emulator.launch(true);
		long start = System.currentTimeMillis();
		assertEquals(GameScreen.STATE_INTRO, Emulator.screen.state);
		Emulator.waitFor("the intro", () -> Emulator.screen.state == GameScreen.STATE_INTRO_WAIT, 5000);
		// The clock starts only after launch returns, so the span measured is at most the intro's
		// real length and 1900 ms is a lower bound.
		assertTrue(System.currentTimeMillis() - start >= 1900);
		Emulator.waitFor("the pilot list", Emulator::pilotListShown, 5000);
		assertEquals("[New pilot]", entries());
		Emulator.newPilot("Ace");
		// Starting again over the same store shows that the new pilot was saved.
		Emulator.start(false);
		assertEquals("[New pilot, Ace]", entries());
	}

	// Job 2
	@Test
	public void newPilotKeepsTenCharactersRefusesEmptyAndSkips() {
		Emulator.start(true);
		Emulator.choose("New pilot");
		assertTrue(Emulator.current() instanceof TextBox);
		Emulator.press("SOFT2");
		// SOFT2 with an empty name leaves the text box open, and SOFT1 below backs out with
		// nothing added.
		assertTrue("an empty name is refused", Emulator.current() instanceof TextBox);
		Emulator.press("SOFT1");
		assertEquals("[New pilot]", entries());
		// A twelve-character name is cut to its first ten, "Maverick12".
		Emulator.newPilot("Maverick1234");
		Emulator.start(false);
		assertEquals("[New pilot, Maverick12]", entries());
	}

	// Job 3: the chosen pilot's score goes to the best list.
	@Test
	public void chosenPilotsScoreGoesToBestList() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.start(false);
		Emulator.newPilot("Hawkeye");
		Emulator.start(false);
		Emulator.choose("Ace");
		assertSame(Emulator.midlet.menu, Emulator.current());
		// The score is set on the screen itself; quit must write it to the store for it to show
		// after the restart.
		Emulator.screen.score = 999;
		quit();
		Emulator.start(false);
		Emulator.choose("Ace");
		Emulator.choose("Best list");
		assertTrue(text(), text().startsWith("Ace : 999\n"));
	}

	// Job 4
	@Test
	public void deleteRemovesHighlightedPilotButNotNewPilotEntry() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.start(false);
		Emulator.newPilot("Hawkeye");
		Emulator.start(false);
		// The highlight starts on "New pilot", which the delete key leaves in place; DOWN moves it
		// to Ace, which then goes.
		Emulator.press("SOFT1");
		assertEquals("[New pilot, Ace, Hawkeye]", entries());
		Emulator.press("DOWN", "SOFT1");
		assertEquals("[New pilot, Hawkeye]", entries());
		Emulator.start(false);
		assertEquals("[New pilot, Hawkeye]", entries());
	}

	// Job 5
	@Test
	public void settingsAreKeptAcrossRunsAndLightsSwitchAtOnce() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.choose("Settings");
		boolean[] shown = new boolean[3];
		((List) Emulator.current()).getSelectedFlags(shown);
		// All three settings start on.
		assertEquals("[true, true, true]", Arrays.toString(shown));
		assertEquals(100, DeviceControl.lights[0]);
		Emulator.choose("Lights");
		// SOFT1 closes the settings list, and the light level has already dropped to 0 by then.
		Emulator.press("SOFT1");
		assertEquals(0, DeviceControl.lights[0]);
		assertSame(Emulator.midlet.menu, Emulator.current());
		quit();
		Emulator.start(false);
		// Only the second flag changed, and it came back from the store; the light stays off after
		// the restart even before a pilot is chosen.
		assertEquals("[true, false, true]", Arrays.toString(GameScreen.flags));
		assertEquals(0, DeviceControl.lights[0]);
		Emulator.choose("Ace");
		Emulator.playStage(1);
		Emulator.press("SOFT1");
		Emulator.choose("Settings");
		Emulator.choose("Sound");
		Emulator.press("SOFT1");
		// Toggling Sound in the game clears the first flag, and the game menu, with its seven
		// entries, comes back.
		assertEquals("[false, false, true]", Arrays.toString(GameScreen.flags));
		assertFalse("back in the game menu", Emulator.midlet.onMainMenu);
		assertEquals(7, ((List) Emulator.current()).size());
	}

	// Job 6
	@Test
	public void passwordsStartStagesAndWrongOneIsShown() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.choose("Password");
		// "4x" and "10x" are refused while "7x" starts stage 7; stage 10 needs group 66, which
		// playStage also types for stage 10, since 64 + (10 - 4) / 3 = 66.
		Emulator.type("4x");
		Emulator.press("SOFT2");
		assertEquals("Wrong password", Emulator.current().getTitle());
		Emulator.press("SOFT1");
		for (String wrong : new String[] { "10x", "Osprey" }) {
			Emulator.choose("Password");
			Emulator.type(wrong);
			Emulator.press("SOFT2");
			assertEquals(wrong, "Wrong password", Emulator.current().getTitle());
			Emulator.press("SOFT1");
		}
		Emulator.choose("Password");
		Emulator.type("7x");
		Emulator.press("SOFT2");
		assertSame(Emulator.screen, Emulator.current());
		assertEquals(7, Emulator.screen.levelIndex);
		Emulator.start(false);
		Emulator.choose("Ace");
		Emulator.choose("Password");
		Emulator.type(Emulator.midlet.loadStrings(66)[0]);
		Emulator.press("SOFT2");
		assertSame(Emulator.screen, Emulator.current());
		assertEquals(10, Emulator.screen.levelIndex);
	}

	// Job 7
	@Test
	public void bestListHasFiveDefaultsKeptInRecordStore() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.choose("Best list");
		String first = text();
		String[] lines = first.split("\n");
		assertEquals(5, lines.length);
		for (int i = 0; i < 5; i++) {
			// Each default line begins with one of the names from groups 43 to 47 followed by " :
			// ".
			assertTrue(lines[i], lines[i].startsWith(Emulator.midlet.loadStrings(43 + i)[0] + " : "));
		}
		Emulator.start(false);
		Emulator.choose("Ace");
		Emulator.choose("Best list");
		// The same text after a restart shows that the defaults were stored, not made anew.
		assertEquals(first, text());
	}

	@Test
	public void bestListTakesAScoreInOrderAndDropsTheLowest() {
		Emulator.start(true);
		Emulator.newPilot("Zed");
		Emulator.choose("Best list");
		String[] before = text().split("\n");
		int third = Integer.parseInt(before[2].split(" : ")[1]);
		// A score equal to the third entry is placed above it: the old third and fourth each move
		// down one, and the old fifth drops off.
		Emulator.screen.score = third;
		// The pair of syncRecords calls, false then true, takes the score into the best list
		// without a restart, as the list read back below shows.
		Emulator.midlet.syncRecords(false);
		Emulator.midlet.syncRecords(true);
		Emulator.press("SOFT1");
		Emulator.choose("Best list");
		String[] after = text().split("\n");
		assertEquals("Zed : " + third, after[2]);
		assertEquals(before[2], after[3]);
		assertEquals(before[3], after[4]);
		// One below the lowest score leaves the list exactly as it was.
		Emulator.screen.score = Integer.parseInt(after[4].split(" : ")[1]) - 1;
		Emulator.midlet.syncRecords(false);
		Emulator.midlet.syncRecords(true);
		Emulator.press("SOFT1");
		Emulator.choose("Best list");
		assertEquals("below the lowest it stays out", String.join("\n", after) + "\n", text());
	}

	// Job 8
	@Test
	public void helpAndAboutWithVersion() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		Emulator.choose("Help");
		assertEquals(Emulator.midlet.loadStrings(40)[0], text());
		Emulator.press("SOFT1");
		Emulator.choose("About");
		assertTrue(text(), text().startsWith("Version 1.0.0"));
	}

	/**
	 * Collects every thread whose stack passes through GameScreen.run, that is, each game loop
	 * thread.
	 */
	private static java.util.Set<Thread> gameThreads() {
		java.util.Set<Thread> threads = new java.util.HashSet<>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement call : thread.getValue()) {
				if (call.getClassName().equals("GameScreen") && call.getMethodName().equals("run")) {
					threads.add(thread.getKey());
				}
			}
		}
		return threads;
	}

	// Job 9
	@Test
	public void quitSavesAndEndsTheMidlet() {
		// Threads left from earlier runs are taken away below, so exactly one new game thread must
		// have started.
		java.util.Set<Thread> before = gameThreads();
		Emulator.start(true);
		java.util.Set<Thread> game = gameThreads();
		game.removeAll(before);
		assertEquals(1, game.size());
		Emulator.newPilot("Ace");
		// The flag is changed directly, so it must be saved at quit to survive the restart.
		GameScreen.flags[2] = false;
		quit();
		assertNotSame(Emulator.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		Thread thread = game.iterator().next();
		// Quitting must also end the game thread within two seconds.
		Emulator.waitFor("the game thread to end", () -> !thread.isAlive(), 2000);
		Emulator.start(false);
		assertEquals("[New pilot, Ace]", entries());
		assertFalse(GameScreen.flags[2]);
	}
}
