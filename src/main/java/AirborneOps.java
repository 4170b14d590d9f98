import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//class declaration and method definitions for J2ME application AirborneOps.
public class AirborneOps 
extends MIDlet
implements CommandListener {
	//reference to this MIDlet object.
	private static AirborneOps instance;
	
	//reference to the canvas object that shows the game.
	private GameScreen canvas = null;
	
	//a byte input variable is used for keeping track of current
	//screen. indices for states.
	byte state;
	
	//some list and forms used in the application.
	List menu = null;
	Form form = null;
	
	//selected index for menu control.
	int selected;
	
	//true while the main menu (not the in-game menu) is in use;
	//set when the results of the last game are still to be shown.
	boolean onMainMenu = true;
	boolean pendingResults = false;
	
	//the lowest score of the best list.
	int lowestScore;
	
	//when set, the record store is deleted before the next sync.
	boolean resetRecords = false;
	
	//text input, saved name list and commands.
	private static TextBox textBox = null;
	private static List savedList = null;
	private static Command deleteCommand = null;
	private static Command quitCommand = null;
	private static Command saveCommand = null;
	private static Command skipCommand = null;
	private Command backCommand;
	
	//global variables for sorting and displaying saved records.
	private static byte count = 0;
	private String[] names = new String[16];
	private static int pilotIndex;
	
	private static String[] bestNames = new String[5];
	private static int[] bestScores = new int[5];
	
	//constructor of class AirborneOps.
	public AirborneOps() {
		//set static instance, so that the application can be quit
		//from a static context.
		instance = this;
		
		//set the static flags of the other game classes.
		TileBackground.ready = true;
		
		GameScreen.running = true;
		SoundPlayer.muted = true;
		Flags.debugEnabled = true;
		
		Motion.initialized = true;
		Sprite.loaded = true;
		
		System.gc();
	}
	
	//method to start application management.
	public void startApp() {
		//initializing menu commands.
		deleteCommand = new Command(loadStrings(22)[0], Command.BACK, 0);
		quitCommand = new Command(loadStrings(29)[0], Command.EXIT, 0);
		saveCommand = new Command(loadStrings(35)[0], Command.OK, 0);
		backCommand = new Command(loadStrings(36)[0], Command.BACK, 1);
		skipCommand = new Command(loadStrings(34)[0], Command.OK, 0);
		
		//initializing canvas of the application.
		canvas = new GameScreen(this);

		//attempt to load the logo.
		if (canvas.tileBackground.loadBackground("/logo_40.png", true)) {
			//will be displaying the logo first.
			canvas.state = GameScreen.STATE_INTRO;
		}
		else //if the logo could not be loaded.
		{
			//enter state 2 (start-up) if logo presentation isn't available.
			canvas.tileBackground.loadBackground("/intro.png", true);
			canvas.state = GameScreen.STATE_INTRO_WAIT;
		}
		//load/initialize records sync.
		syncRecords(true);
		//switch the lights according to the settings.
		if(GameScreen.flags[1]) {			
			// flags[1] is the light setting: light 0 on at level 100, or off.
			DeviceControl.setLights(0, 100);
		}
		else {
			DeviceControl.setLights(0,0);
		}
		//making canvas (gameScreen) as current display.
        Display.getDisplay(this).setCurrent(canvas);
		canvas.repaint();
		//calls for initial playing and timer.
		canvas.loader.play(5, 255, false);
		canvas.timer = System.currentTimeMillis();
		//start the game thread.
        new Thread(canvas).start();

		System.gc();
	}

	//shows a text box; true asks for a level password, false asks
	//for a new pilot name (with a skip command). the state
	//(case branch in method commandAction()) is switched.
	public void showTextBox(boolean code) {
		textBox = null;

		if(code) {
			textBox = new TextBox(loadStrings(67)[0], null, 12, TextField.ANY);
		}
		else {
			textBox = new TextBox(loadStrings(33)[0], null, 12, TextField.ANY);
		}

		//adding saveCommand into or skipCommand into textBox & set the state.
		textBox.addCommand(saveCommand);		
		if (!code) {
			textBox.addCommand(skipCommand);
			state = 1;
		}
		else {
			state = 2;
		}
		textBox.setCommandListener(this);
		
		//making the text box as current display.
		Display.getDisplay(this).setCurrent(textBox);
	}
	
	//display list from saved array names when user chooses.
	public void showSavedList() {
		savedList = null;
		
		savedList = new List(loadStrings(34)[0], List.IMPLICIT);
		savedList.append(loadStrings(23)[0], null);
		savedList.addCommand(deleteCommand);
		savedList.setCommandListener(this);
		
		//making the list as current display.
		Display.getDisplay(this).setCurrent(savedList);
		
		//loading pilot names from array initialized by syncRecords().
		for (int i = 0; i < count; i++) {
			// Saved names follow the fixed first entry, so list entry i + 1 always shows names[i].
			savedList.append(names[i], null);
		}
		
		System.gc();
	}
	
	public void commandAction(Command c, Displayable d) { 		
		//okay ready for quit.
		if (c == quitCommand) {
			//release canvas first.
			if (canvas != null) {
				// The canvas is shut down before the records are saved, so the stored score is its
				// final one.
				canvas.shutdown(true);
			}
			//call syncRecords to update (save) records.
			syncRecords(false);
			//quitting out.
			quit();
			return;
		}
		
		if (d == textBox) {
			switch (state) {
				case 1:
				if (c == saveCommand) {
					//error checking: avoiding invalid input of string.
					if (textBox.getString().length() == 0) {
						return;
					}

					// The new name goes at position count and becomes the current pilot.
					names[count] = textBox.getString();
					pilotIndex = count;
					count++;
					// Saving and reloading makes the fields match what is stored. writeString
					// keeps at most 10 characters, so a longer name comes back cut to 10.
					syncRecords(false);
					syncRecords(true);
					
					showMainMenu();
				}
				else if (c == skipCommand) {
					showSavedList();

					break;
				}
				break;

				case 2:
				String levelPassword = textBox.getString();

				//error checking.
				if (levelPassword.length() == 0) {
					return;
				}
				
				int stage;
				//level selections - 5th-9th.
				if (levelPassword.endsWith("x")) {
					levelPassword = levelPassword.substring(0, levelPassword.length() - 1);

					//start game at the above level index.
					try {
						stage = Integer.parseInt(levelPassword);
						//min-max starts at 5th, while ends at 9th.
						if (stage > 4 && stage < 10) {
							//the menu is useless after selection of state 0.
							//release it away from heap region.
							menu = null;
							System.gc();

							state = 10;
	
							canvas.shutdown(false);

							canvas.initialize();

							canvas.levelIndex = (byte) stage;
							canvas.state = GameScreen.STATE_RESTART;
							
							Display.getDisplay(AirborneOps.this).setCurrent(canvas);
							// This break leaves the switch, skipping the password loop.
							break;
						}
					}
					catch (NumberFormatException nfe) {
						//call for retry of password typing.
					}
				}

				//level selections by password.
				for (int i = 0; i < 3; i++) {
					// Password groups 64, 65 and 66 start level indices 4, 7 and 10 (4 + i * 3).
					if (loadStrings(64 + i)[0].equals(levelPassword)) {
						//the menu is useless after selection of state 0.
						//release it away from heap region.
						menu = null;
						System.gc();

						state = 10;

						canvas.shutdown(false);
		
						canvas.initialize();

						canvas.levelIndex = (byte) (4 + i * 3);
						canvas.state = GameScreen.STATE_RESTART;
						
						Display.getDisplay(AirborneOps.this).setCurrent(canvas);
						return;
					}
				}

				//call for retry of password typing.
				showResults(false);

				default:
				break;
			}
		}
		else if (d == savedList) {
			//index 0 is the entry for a new pilot; the others are
			//the saved pilot names.
			int currentSelect = savedList.getSelectedIndex();
			
			// In an IMPLICIT list a plain selection arrives as a command other than deleteCommand.
			// deleteCommand deletes the highlighted pilot, and on entry 0 it does nothing.
			if(currentSelect == 0 && c == deleteCommand) {
				return;
			}
			else if (currentSelect == 0 && c != deleteCommand && count < 15) {
				showTextBox(false);
				return;
			}
			else if (currentSelect != 0 && c == deleteCommand) {
				// Shifts later names up by one and relabels the list to match. With count 3 and
				// entry 1 deleted, names[0] takes names[1], names[1] takes names[2], and list
				// entry 3 is removed.
				for(int j = currentSelect - 1; j < count - 1; j++) {
					names[j] = names[j + 1];
					
					savedList.set(j + 1, names[j], null);
				}
				
				savedList.delete(count);
				count--;
				
				syncRecords(false);
				syncRecords(true);
			}
			else if (currentSelect != 0) {
				// List entries are one ahead of the names array.
				pilotIndex = currentSelect - 1;
				//pilot chosen, call for menu.
				showMainMenu();
			}
		}

		//menus and forms.
		else
        switch (state) {
			case 1:
			//the menu is for main menu:
			//(index) 0-5.
			selected = menu.getSelectedIndex();
			// These indices follow the order of the entries appended in showMainMenu().
			switch (selected) {
			case 0:
				//the menu is useless after selection of state 0.
				//release it away from heap region.
				menu = null;
				
				// No case handles state 10, so menu commands are ignored until a new menu sets the
				// state again.
				state = 10;

				canvas.shutdown(false);
				
				canvas.initialize();
				canvas.state = GameScreen.STATE_RESTART;
				
				Display.getDisplay(this).setCurrent(canvas);
								
				System.gc();
				break;
			
			case 1:
				menu = null;
				
				showSettings();
				
				break;
			
			case 2:
				showTextBox(true);

				break;
			
			case 3:
				showResults(true);
				break;
			
			case 4:
				//view help script message.
				showHelp();
				break;
				
			case 5:
				//view about announcment.
				showAbout();
				break;
		}
		break;
		
			case 3: //stay in settings.
			if (c == backCommand) {
				//store settings to the flags[] volume.
				menu.getSelectedFlags(GameScreen.flags);
				menu = null;

				if(GameScreen.flags[1]) {			
					DeviceControl.setLights(0, 100);
				}
				else {
					DeviceControl.setLights(0,0);
				}
				
				if(onMainMenu) {
					showMainMenu();
				}
				else {
					showGameMenu();
				}
			}
			break;
			
			case 4: //view the contents of certain "pages".
			form = null; //release form.
			System.gc();
			
			if(onMainMenu) {
				showMainMenu();
				break;
			}
			
			// A page opened from the game menu leaves that menu in `menu`, so it is shown again
			// without being rebuilt.
			state = 5;
			menu.setCommandListener(this);
			Display.getDisplay(this).setCurrent(menu);

			break;
			
			case 5:
			selected = menu.getSelectedIndex();
			switch (selected) {
			case 0: //resume the game from original menu actions.
				System.gc();
				
				//drawing request sent off.
				canvas.state = GameScreen.STATE_PLAYING;
				// The menu covered the screen, so the level is fully redrawn on return.
				canvas.level.repaintAll = true;
				
				canvas.loader.markActive();
				
				state = 1;
				Display.getDisplay(this).setCurrent(canvas);
				break;
				
			case 1: //restart level, starting from level scratch.
				//the menu is useless after selection of state 0.
				//release it away from heap region.
				menu = null;
				
				System.gc();
				
				state = 10;
			
				canvas.shutdown(false);

				canvas.initialize();
				canvas.state = GameScreen.STATE_RESTART;
				
				Display.getDisplay(this).setCurrent(canvas);
				break;
			
			case 2: //change settings.
				menu = null;
				
				showSettings();
				
				break;
			
			case 3: //level password.
				showTextBox(true);
				break;
			
			case 4: //best-list.
				showResults(true);
				break;
			
			case 5: //view help script message.
				System.gc();
				showHelp();
				break;
				
			case 6: //back to main menu or the first state.	
				//release the background layers.
				canvas.tileBackground.releaseLayers();
				
				menu = null;
				
				showMainMenu();
				
				break;
			}
		break;
		}
	}
	public void showMainMenu() {
		onMainMenu = true;
		System.gc();
		
		menu = new List(loadStrings(20)[0], List.IMPLICIT);
		menu.append(loadStrings(24)[0], null);
		menu.append(loadStrings(26)[0], null);
		menu.append(loadStrings(63)[0], null);
		menu.append(loadStrings(25)[0], null);
		menu.append(loadStrings(27)[0], null);
		menu.append(loadStrings(28)[0], null);
		
		menu.addCommand(quitCommand);
		menu.setCommandListener(this);
	
		state = 1;
		
		Display.getDisplay(this).setCurrent(menu);
	}
	public void showGameMenu() {
		// Cleared so that the settings and help pages return to this game menu.
		onMainMenu = false;
		System.gc();
		
		menu = new List(loadStrings(20)[0], List.IMPLICIT);
		menu.append(loadStrings(30)[0], null);
		menu.append(loadStrings(31)[0], null);
		menu.append(loadStrings(26)[0], null);
		menu.append(loadStrings(63)[0], null);
		menu.append(loadStrings(25)[0], null);
		menu.append(loadStrings(27)[0], null);
		menu.append(loadStrings(32)[0], null);
		
		menu.setCommandListener(this);
		
		state = 5;

		Display.getDisplay(this).setCurrent(menu);
		System.gc();
	}
	public void showSettings() {
		System.gc();

		// A MULTIPLE list whose three entries are the three setting flags.
		menu = new List(loadStrings(26)[0], List.MULTIPLE);
		menu.append(loadStrings(37)[0], null);
		menu.append(loadStrings(38)[0], null);
		menu.append(loadStrings(39)[0], null);
		
		//load the settings.
		menu.setSelectedFlags(GameScreen.flags);

		menu.addCommand(backCommand);
		menu.setCommandListener(this);
		state = 3;
		
		Display.getDisplay(AirborneOps.this).setCurrent(menu);
		System.gc();
	}
	public void showHelp() {
		System.gc();
		
		form = new Form(loadStrings(27)[0]);
		form.append(loadStrings(40)[0]);
		
		form.addCommand(backCommand);
		form.setCommandListener(this);
		state = 4;
		
		Display.getDisplay(this).setCurrent(form);
		System.gc();
	}
	public void showAbout() {
		System.gc();
		
		form = new Form(loadStrings(28)[0]);
		form.append(loadStrings(41)[0] + " " +
				this.getAppProperty("MIDlet-Version"));
		form.append(loadStrings(55)[0]);
				
		form.addCommand(backCommand);
		form.setCommandListener(this);
		state = 4;
	
		Display.getDisplay(this).setCurrent(form);
		System.gc();
	}
	public void showResults(boolean full) {
		System.gc();

		if (full) {
			form = new Form(loadStrings(25)[0]);
			//the game is over.
			if (pendingResults) {
				//save the newest score before revealing.
				syncRecords(false);
				syncRecords(true);
				
				form.append(padText(loadStrings(48)[0]) + "\n");
				
				form.append(padText(canvas.score + "") + "\n");
				form.append(padText(loadStrings(42)[0]) + "\n");
				form.append(padText(loadStrings(69)[0]) + "\n");
				form.append(padText(loadStrings(70)[0]) + "\n");

				pendingResults = false;
			}
			else { //(show the whole best-list.)
				for (int i = 0; i < 5; i++) {
					//the name string + score (int).
					form.append(bestNames[i] + " : " + bestScores[i] + "\n");
				}
			}
		}
		else {
			form = new Form(loadStrings(68)[0]);
			form.append(loadStrings(68)[0]);
		}

		state = 4;
		form.addCommand(backCommand);
		form.setCommandListener(this);
		
		Display.getDisplay(this).setCurrent(form);
		System.gc();
	}
	//include center-align of texts.
	String padText(String str) {
		String result = new String(str.trim());
		
		long strWidth = 0;
		int strLength = result.length();
		//for each string row against each character within.
		for (int i = 0; i < strLength; i++) {
			//acquire font proper-width against each character.
			strWidth += charWidth(result.charAt(i));
		}
		
		//half of the free width, counted in units of 7293.
		long spPad = (291720 - strWidth) / 7293 >> 1;
		
		//left-pad the string: we can only continue padding when n > -1.
		if (spPad < 0) {
			// Text wider than the line is returned trimmed but unpadded.
			return str.trim();
		}
		
		//display the strings with space value(s) on the left.
		for (int i = 0; i < spPad; i++) {
			result = " " + result;
		}
		
		str = null;
		
		return result;
	}
	//returns the relative width of a character, used for centering texts.
	int charWidth(char character) {
		switch (character) {
			case '!':
			case ',':
			case '.':
			case ':':
			case ';':
			case 'i':
			case 'l':
				return 7293;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 'A':
			case 'G':
			case 'K':
			case 'P':
			case 'S':
			case 'V':
			case 'Z':
			case 'a':
			case 'b':
			case 'd':
			case 'e':
			case 'g':
			case 'h':
			case 'k':
			case 'n':
			case 'o':
			case 'p':
			case 'q':
			case 'u':
			case 'v':
			case 'x':
			case 'y':
				return 19448;
			case 'B':
			case 'D':
			case 'H':
			case 'N':
			case 'O':
			case 'Q':
			case 'R':
			case 'T':
			case 'U':
			case 'X':
			case 'Y':
				return 22440;
			case 'C':
			case 'E':
			case 'F':
			case 'L':
			case 's':
			case 'z':
				return 17160;
			case 'I':
			case 'J':
			case 'r':
				return 12155;
			case 'M':
				return 24310;
			case 'W':
			case 'm':
			case 'w':
				return 26520;
			case 'c':
			case 'f':
			case 't':
				return 14586;
			case 'j':
				return 9724;
		}
		
		return 0;
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean uncond) {
	}
	
	//quitting application header (alternative).
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * true loads the record into the fields and false writes the fields out. Record 1 is laid out
	 * as three flag bytes, the pilot count, count length-prefixed names, five best-list names and
	 * five 3-byte little-endian scores. Any exception ends the sync silently.
	 */
	protected void syncRecords(boolean load) {
		int position = 0;
		
		byte[] data = new byte[256];
		RecordStore rS = null;
		
		try {
			if (resetRecords) {
				try {
					//any exceptions shall be ignored rightaway.
					RecordStore.deleteRecordStore(loadStrings(20)[0]);
				}
				catch (Exception e) {
				}
	
				resetRecords = false;
			}
			//the record store is opened to make a transaction here:
			rS = RecordStore.openRecordStore(loadStrings(20)[0],
					true); //openORCreate
			int size = rS.getNumRecords();
		
			//load data to atoms; save data from atoms.
			if (load) {
				if (0 == size) {
					//populating file with default data.
					syncRecords(false);
					syncRecords(true);
				}
				else {
					rS.getRecord(1, data, 0);
					
					for (int i = 0; i < 3; i++) {
						GameScreen.flags[i] = (data[i] == 1);
					}
					//number of pilot profiles.
					count = data[3];
					//read position in the record.
					position = 4;
	
					for (int i = 0; i < count; i++) {
						names[i] = readString(data, position);
						position += names[i].length() + 1;
					}
					
					for (int i = 0; i < 5; i++) {
						bestNames[i] = readString(data, position); 
						position += bestNames[i].length() + 1;
					}
					for(int i = 0; i<5; i++) {
						//convert signed bytes to an unsigned int.
						bestScores[i] = (data[position] & 0xff) + ((data[position + 1] & 0xff) << 8) + ((data[position + 2] & 0xff) << 16);
						position += 3;
					}
					
					lowestScore = bestScores[4];
				
					data = null;
					System.gc();
				}
			}
			else {
				//rebuild the record.
				if (0 == size) {	
					for (int i = 0; i < 3; i++) {
						//all flags are true in default.
						data[i] = 1;
					}
					
					count = 0;
					
					data[3] = count;
					position = 4;
					
					for(int i = 0; i<5; i++) {
						bestNames[i] = loadStrings(43 + i)[0];
						position = writeString(data, bestNames[i], position);
					}
					
					Random r = new Random(System.currentTimeMillis());

					// Scores are written highest first, each (j + 1) * 100 plus r.nextInt() % 50.
					// That offset lies in -49..49, so the first score is 451..549 and the last
					// 51..149, and the list stays in descending order.
					for(int j = 4; j>= 0; j--) {
						//better to input an initial best list.
						int score = (j + 1) * 100 + (r.nextInt() % 50);
						data[position++] = (byte) (score & 0x00ff);
						data[position++] = (byte) ((score >> 8) & 0x00ff);
						data[position++] = (byte) ((score >> 16) & 0x00ff);
					}
				}
				else {
					
					for (int i = 0; i < 3; i++) {
						//store each flag as 1 or 0.
						data[position++] = GameScreen.flags[i] ? (byte) 1 : (byte) 0;
					}
					
					data[position++] = count;
					
					for (int i = 0; i < count; i++) {
						position = writeString(data, names[i], position);
					}
					//score of the current game, 0 without a canvas.
					int score = 0;
					if (canvas != null) {
						score = canvas.score;
					}
					
					int i = 0;
					//find the position of the new score in the best-list.
					while (i < 5 && score < bestScores[i]) {
						i++;
					}
					//insert the new score, shifting the lower ones down.
					if (i < 5) {
						for (int j = 4; j > i; j--) {
							bestNames[j] = bestNames[j - 1];
							bestScores[j] = bestScores[j - 1];
						}
						
						// names[pilotIndex] is the pilot chosen in the saved list or just entered.
						bestNames[i] = names[pilotIndex];
						bestScores[i] = score;
					}
					
					for (int x = 0; x < 5; x++) {
						position = writeString(data, bestNames[x], position);
					}
					
					for (int y = 0; y < 5; y++) {						
						data[position++] = (byte) (bestScores[y] & 0x00ff);
						data[position++] = (byte) ((bestScores[y] >> 8) & 0x00ff);
						data[position++] = (byte) ((bestScores[y] >> 16) & 0x00ff);
					}
				}

				// Only record 1 is used: it is replaced when present and added when the store is
				// empty. 255 of the 256 buffer bytes are written.
				if (1 == size) {
					//replace the existing record.
					rS.setRecord(1, data, 0, 255);
				}
				else {
					rS.addRecord(data, 0, 255);
				}
	
				data = null;
			}
	
			rS.closeRecordStore();
	
			rS = null;
			
			System.gc();
		}
		catch (Exception e) {
			//the store is closed even when the sync fails.
			try {
				rS.closeRecordStore();
			}
			catch (Exception e2) {
			}
		}
	}
	//read a length-prefixed string from a byte array.
	String readString(byte[] data, int index) {
		// Each byte becomes one char, so only characters 0 to 255 survive a round trip.
		String word = "";
		//decode the length of this string.
		byte len = data[index++];
		//acquire the needed string(s) from its byte character array.
		for (byte i = 0; i < len; i++) {
			word += (char) (data[index++] & 0xff);
		}
		return word;
	}
	//write a string, prefixed by its length, to a byte array and
	//return the next write position.
	protected int writeString(byte[] data, String word, int index) {
		//allowing 10 characters at its maximum.
		byte count = (word.length() > 10) ? 10 : (byte) word.length();
		//the length goes first.
		data[index++] = count;
		//characters follow the length.
		for (int i = 0; i < count; i++) {
			data[index++] = (byte) (word.charAt(i) & 0x00ff);
		}
		
		return index;
	}
	
	//load a group of strings from the "/strings" resource.
	String[] loadStrings(int group) {
		try {
			//the DataInputStream that "read from" the resource.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/strings"));
			
			//the header: a count byte, followed by one 2-byte
			//offset for each group of strings.
			byte[] indices = new byte[in.readUnsignedByte() << 1];
			//the array is immediately filled of stuff 
			//data of address translation.
			in.read(indices);
			//skip forward to the header of the requested group.
			in.skip((indices[group << 1] & 0xFF) + ((indices[(group << 1) + 1] & 0xFF) << 8));
			
			//the group header holds the number of strings.
			String[] strings = new String[in.readUnsignedByte()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = DataInputStream.readUTF(in);
			}
			in.close();
		
			return strings;
		}
		catch (Exception e) {
			return null;
		}
	}
}
