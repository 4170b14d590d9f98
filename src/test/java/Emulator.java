import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.nokia.mid.ui.DirectUtils;

/** Runs the suite in MicroEmulator without a display, as a phone runs it, and presses its keys. */
final class Emulator {

	static AirborneOps midlet;
	static GameScreen screen;

	/** Starts the MIDlet and waits for the pilot list; fresh empties the record store first. */
	static void start(boolean fresh) {
		launch(fresh);
		waitFor("the pilot list", Emulator::pilotListShown, 10000);
	}

	static void launch(boolean fresh) {
		GameScreen last = screen;
		if (last != null) {
			// ends the last run's game thread
			last.shutdown(true);
		}
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader", "system",
					"--propertiesjad", "target/AirborneOps.jad", "AirborneOps" });
		} else {
			if (fresh) {
				MIDletBridge.getRecordStoreManager().deleteStores();
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		midlet = (AirborneOps) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> current() instanceof GameScreen && current() != last, 5000);
		screen = (GameScreen) current();
	}

	/** The pilot list is shown once it holds an entry for each saved pilot. */
	static boolean pilotListShown() {
		byte pilots = get(midlet, "count");
		return current() instanceof List && ((List) current()).size() == 1 + pilots;
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static String title() {
		return current().getTitle();
	}

	/** Presses and releases the phone's keys by name: SOFT1, SOFT2, SELECT, UP, 0 to 9, POUND. */
	static void press(String... keys) {
		for (String key : keys) {
			hold(key);
			release(key);
		}
	}

	static void hold(String key) {
		input().buttonPressed(button(key), '\0');
		settle();
	}

	static void release(String key) {
		input().buttonReleased(button(key), '\0');
		// the emulator hands a release on 50 ms later
		pause(60);
		settle();
	}

	/** Types text as the PC keyboard does, a character a key. */
	static void type(String text) {
		for (char c : text.toCharArray()) {
			input().buttonPressed(button("1"), c);
			input().buttonReleased(button("1"), c);
			pause(60);
		}
		settle();
	}

	/** Waits until the phone has handled the key events given to it so far. */
	static void settle() {
		java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
		try {
			assertTrue("the phone handles its keys", handled.await(10, java.util.concurrent.TimeUnit.SECONDS));
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the highlight of the current list to the entry and selects it. */
	static void choose(String entry) {
		List list = (List) current();
		int target = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				target = i;
			}
		}
		assertTrue(entry + " in " + list.getTitle(), target >= 0);
		int at = list.getSelectedIndex();
		if (at < 0) {
			// a list of choices does not tell its highlight: go to the top first
			for (at = list.size() - 1; at > 0; at--) {
				press("UP");
			}
		}
		for (; at < target; at++) {
			press("DOWN");
		}
		for (; at > target; at--) {
			press("UP");
		}
		press("SELECT");
	}

	/** Makes a new pilot from the pilot list; the main menu opens. */
	static void newPilot(String name) {
		choose(midlet.loadStrings(23)[0]);
		type(name);
		press("SOFT2");
		waitFor("the main menu", () -> current() == midlet.menu && midlet.onMainMenu, 5000);
	}

	/** From the briefing of a stage to play: the briefing shown whole, the mission text, a key. */
	static void play() {
		waitFor("the briefing", () -> screen.state == GameScreen.STATE_TYPING, 10000);
		press("5");
		waitFor("the mission text", () -> screen.ready && screen.state == GameScreen.STATE_LOADING && screen.titleText == null, 10000);
		press("5");
		waitFor("play", () -> screen.state == GameScreen.STATE_PLAYING, 5000);
	}

	/**
	 * Starts a game on a stage from the main menu or the game menu: New game, a password, or for
	 * stages 2 and 3 the code that skips a stage.
	 */
	static void playStage(int stage) {
		if (stage < 4) {
			choose(midlet.onMainMenu ? "New game" : "Restart");
			play();
			for (int skip = 1; skip < stage; skip++) {
				press("POUND", "2", "0", "3", "4");
				play();
			}
		} else {
			choose("Password");
			type(stage == 4 || stage == 7 || stage == 10 ? midlet.loadStrings(64 + (stage - 4) / 3)[0] : stage + "x");
			press("SOFT2");
			play();
		}
		assertTrue(screen.levelIndex == stage);
	}

	/**
	 * Plays a stage and parks its game loop behind the game menu, as the left soft key does, so
	 * that the test runs the stage's frames itself with step().
	 */
	static Flags park(int stage) {
		if (midlet == null || current() != midlet.menu) {
			start(true);
			newPilot("Ace");
		}
		playStage(stage);
		press("SOFT1");
		waitFor("the game menu", () -> screen.state == GameScreen.STATE_BUSY, 2000);
		return screen.level;
	}

	/**
	 * Runs frames of the parked stage as the game loop does: update, game time, paint. It stops
	 * when the stage hands the loop a new state, which the loop then takes on.
	 */
	static void step(int frames) {
		for (int i = 0; i < frames && screen.state == GameScreen.STATE_BUSY; i++) {
			screen.level.update();
			if (screen.state != GameScreen.STATE_BUSY) {
				return;
			}
			screen.level.runTicks += 100L;
			paint();
		}
	}

	/** Runs frames until the spared start of a life is over. */
	static void stepPastStart() {
		while (screen.level.starting) {
			step(1);
		}
	}

	/** Paints the playing screen as GameScreen does, onto an image that is returned. */
	static Image paint() {
		Image image = Image.createImage(128, 128);
		Graphics g = image.getGraphics();
		GameScreen.directGraphics = DirectUtils.getDirectGraphics(g);
		screen.tileBackground.drawScrolledBand();
		screen.level.paint(g);
		return image;
	}

	/** Resumes the parked game from the game menu. */
	static void resume() {
		choose(midlet.loadStrings(30)[0]);
		waitFor("play", () -> current() == screen, 2000);
	}

	/** Reads a private field of the game's, to look into a stage. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The stage's actors: slot 0 is the helicopter. */
	static Motion[] actors() {
		return get(screen.level, "actors");
	}

	static Motion[] trackObjects() {
		return get(screen.level, "trackObjects");
	}

	/** The first actor of a kind that is not exploding, or -1. */
	static int indexOf(int kind) {
		Motion[] actors = actors();
		for (int i = 1; i < actors.length; i++) {
			if (actors[i].kind == kind && actors[i].step != 16) {
				return i;
			}
		}
		return -1;
	}

	/** How many actors are of a kind. */
	static int count(int kind) {
		int count = 0;
		for (Motion actor : actors()) {
			count += actor.kind == kind ? 1 : 0;
		}
		return count;
	}

	static int trackIndexOf(int kind) {
		Motion[] objects = trackObjects();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].kind == kind) {
				return i;
			}
		}
		return -1;
	}

	/** The first pad, where each life starts. */
	static Motion pad() {
		byte[] pads = get(screen.level, "roadIndices");
		return trackObjects()[pads[0]];
	}

	static void waitFor(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(String name) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				return (J2SEButton) button;
			}
		}
		throw new IllegalArgumentException(name);
	}
}
