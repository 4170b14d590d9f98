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

	private static String entries() {
		List list = (List) Emulator.current();
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = list.getString(i);
		}
		return Arrays.toString(entries);
	}

	private static String text() {
		Form form = (Form) Emulator.current();
		String text = "";
		for (int i = 0; i < form.size(); i++) {
			text += ((StringItem) form.get(i)).getText();
		}
		return text;
	}

	private static void quit() {
		Emulator.press("SOFT1");
		Emulator.waitFor("the end of the MIDlet", () -> !(Emulator.current() instanceof List
				&& Emulator.current() == Emulator.midlet.menu), 5000);
	}

	// Job 1
	@Test
	public void startShowsLogoIntroAndPilotList() {
		Emulator.launch(true);
		long start = System.currentTimeMillis();
		assertEquals(GameScreen.STATE_INTRO, Emulator.screen.state);
		Emulator.waitFor("the intro", () -> Emulator.screen.state == GameScreen.STATE_INTRO_WAIT, 5000);
		assertTrue(System.currentTimeMillis() - start >= 1900);
		Emulator.waitFor("the pilot list", () -> Emulator.current() instanceof List, 5000);
		assertEquals("[New pilot]", entries());
		Emulator.newPilot("Ace");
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
		assertTrue("an empty name is refused", Emulator.current() instanceof TextBox);
		Emulator.press("SOFT1");
		assertEquals("[New pilot]", entries());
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
		Emulator.screen.attempts = 999;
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
		assertEquals("[true, true, true]", Arrays.toString(shown));
		assertEquals(100, DeviceControl.lights[0]);
		Emulator.choose("Lights");
		Emulator.press("SOFT1");
		assertEquals(0, DeviceControl.lights[0]);
		assertSame(Emulator.midlet.menu, Emulator.current());
		quit();
		Emulator.start(false);
		assertEquals("[true, false, true]", Arrays.toString(GameScreen.flags));
		assertEquals(0, DeviceControl.lights[0]);
		Emulator.choose("Ace");
		Emulator.playStage(1);
		Emulator.press("SOFT1");
		Emulator.choose("Settings");
		Emulator.choose("Sound");
		Emulator.press("SOFT1");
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
		Emulator.type("4x");
		Emulator.press("SOFT2");
		assertEquals("Wrong password", Emulator.current().getTitle());
		Emulator.press("SOFT1");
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
			assertTrue(lines[i], lines[i].startsWith(Emulator.midlet.loadStrings(43 + i)[0] + " : "));
		}
		Emulator.start(false);
		Emulator.choose("Ace");
		Emulator.choose("Best list");
		assertEquals(first, text());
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

	// Job 9
	@Test
	public void quitSavesAndEndsTheMidlet() {
		Emulator.start(true);
		Emulator.newPilot("Ace");
		GameScreen flags = Emulator.screen;
		GameScreen.flags[2] = false;
		quit();
		assertNotSame(Emulator.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		Emulator.waitFor("the game thread to end", () -> !flags.looping, 1000);
		Emulator.start(false);
		assertEquals("[New pilot, Ace]", entries());
		assertFalse(GameScreen.flags[2]);
	}
}
