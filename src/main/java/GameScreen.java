/*
 * Drives a phone game on a full-screen canvas: a worker thread runs a state machine over the short
 * constants, paint draws whatever the current state calls for, and the key callbacks feed input
 * through a shared pending flag. loadLevel builds each stage in order: background layers, a
 * typed-out intro, a fade bar, a new Flags object and the briefing text, then it leaves the stage
 * waiting in the loading state for a key. During play the run loop calls Flags.update and repaints
 * about every 100 ms, while updateLogic maps keys to climb, descend, steer and fire calls. Several
 * steps hand off between threads by clearing frameReady, repainting and yielding until paint sets
 * it again.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: intro, level briefing, loading bar, gameplay loop and key handling.
 */
public class GameScreen extends FullCanvas implements Runnable {

   /**
    * Highest stage number; levelIndex runs from 1 up to this, and the stage-skip code stops
    * advancing here.
    */
   final static byte    MAX_STAGE     = 10;

   /**
    * States shared by run, paint, updateLogic and keyPressed; any of these threads may change the
    * state, and run dispatches on it once per frame.
    */
   static final short   STATE_INTRO      = 1,
                        STATE_INTRO_WAIT = 2,
                        STATE_EXIT       = 3,
                        STATE_LOADING    = 4,
                        STATE_BUSY       = 5,
                        STATE_RETRY      = 6,
                        STATE_PLAYING    = 7,
                        STATE_IDLE       = 8,
                        STATE_RESTART    = 9,
                        STATE_NEXT       = 10,
                        STATE_FADE       = 11,
                        STATE_PAUSE      = 12,
                        STATE_TYPING     = 13;

   static boolean running;


   /**
    * Bar position at which paint resets fadeX to 0, so the next fade starts again from the left
    * edge.
    */
   static final int BAR_TARGET = 100;

   /**
    * Briefing lines for the current stage; loadMenu sets them only while the overlay is painted,
    * then drops them.
    */
   static String[] menuLines = null;

   /**
    * Together with offsetY, five draw offsets: the first four shift text one pixel left, up, right
    * and down for a black outline, and the fifth leaves it in place for the coloured top copy.
    */
   byte[] offsetX = {
      -1, 0, 1, 0, 0
   };

   byte[] offsetY = {
      0, -1, 0, 1, 0
   };

   /**
    * fadeX is the bar's drawn end and survives between paints, so each fade draws only from where
    * the last one stopped; charIndex is the last character revealed in the typed intro, counted
    * across all four texts.
    */
   int    fadeTarget,
          fadeX,
          charIndex;


   /**
    * The four lines of the typed stage intro; the first three are set to null at the end of
    * loadLevel.
    */
   String titleText = null,
          subtitleText  = null,
          noteText  = null,
          creditText = null;

   TileBackground tileBackground;

   Flags          level;

   AirborneOps    host;

   SoundPlayer    loader = null;

   /** Direct Graphics */
   public static DirectGraphics directGraphics = null;

   static boolean[] flags = {
      true, true, true
   };

   int            score;

   byte           pendingAction;

   byte           lives;

   byte           spare;

   byte           levelIndex;

   /** Current game state */
   short          state;

   /**
    * Set by keyPressed and keyRepeated, cleared by keyReleased and by handlers that consume a key;
    * while set, each run frame passes the key to updateLogic again.
    */
   boolean        inputPending;

   /**
    * keyCode is the key currently held, 0 after release; lastKey is the key last handled in play.
    */
   int            keyCode, lastKey;

   /**
    * Consecutive handlings of the same key; from 6 on, climb and descend move 3 steps instead of
    * 1.
    */
   short          repeatCount;

   /**
    * Start time for the 2-second intro waits and the 1.5-second key lockout in updateLogic.
    */
   long           timer;

   /**
    * updateLogic ignores gameplay keys until this is true.
    */
   boolean        ready;

   /** Cheat code entry in progress */
   boolean        codeArmed;

   /**
    * Set when the first code sequence is completed.
    */
   boolean        codeUnlocked;

   /**
    * Set by a key during the typed intro, which makes loadLevel jump to the end and paint show all
    * text at once.
    */
   boolean        typingDone;

   /**
    * While true, the loading overlay also draws menuLines.
    */
   boolean        menuOpen;

   /**
    * Position within the code sequence being matched, 0 to 3.
    */
   int            codeIndex;

   /**
    * Keeps run's frame loop going; only shutdown(true) clears it.
    */
   boolean        looping = true;

   /** Set once a paint pass has completed */
   boolean        frameReady;

   /**
    * Two four-key sequences typed after the pound key; the first key after pound chooses the row.
    */
   byte[][]       keyCodes = {
      {
         51, 56, 56, 50
      }, {
         50, 48, 51, 52
      }
   };

   /**
    * Stays -1 until a first key selects a row.
    */
   byte           codeRow = -1;


   /**
    * Resets a new game: stage 1, zero score, 6 lives, both code flags off, and a fresh sound
    * player and background.
    */
   public void initialize() {
      state = STATE_IDLE;
      levelIndex = 1;
      score = 0;
      lives = 6;
      codeArmed = false;
      codeUnlocked = false;
      loader = new SoundPlayer();
      loader.markActive();
      tileBackground = new TileBackground();
   }

   
   public GameScreen(AirborneOps hostMIDlet) {
      host = hostMIDlet;
      initialize();
   }

   /**
    * Builds stage levelIndex on the run thread; it blocks through the typed intro and returns with
    * the state in LOADING.
    */
   public void loadLevel() {
      
      System.gc();
   state = STATE_IDLE;
   
   ready = false;
   
         // The previous stage's Flags is released first, freeing memory before the new stage
         // loads.
         if (level != null) {
            level.release();
            level = null;
            System.gc();
         }
         state = STATE_IDLE;
         tileBackground.setLayer(TileBackground.LAYER_SKY);
         tileBackground.setLayer(TileBackground.LAYER_GROUND);
         // Stages 6 and 8 switch both ground and sky to the other palette.
         if (levelIndex == 6 || levelIndex == 8) {
            tileBackground.selectGroundPalette(true);
            tileBackground.selectSkyPalette(true);
         }
         
         // Draws one loading frame and spins until paint sets frameReady, so the overlay is on
         // screen before the string loads.
         state = STATE_LOADING;
         frameReady = false;
         repaint();
         serviceRepaints();
         while (!frameReady) {
            Thread.yield();
         }
         loader.priority = 0;
         titleText = host.loadStrings(56)[0];
         // Subtitle entries follow the stage number: stage 1 reads entry 10, stage 10 reads entry
         // 19.
         subtitleText = host.loadStrings(levelIndex + 9)[0];
         noteText = host.loadStrings(57)[0];

         // The credit line changes every three stages: 1 to 3 use entry 58, 4 to 6 entry 59, 7 to
         // 9 entry 60, and stage 10 entry 61.
         if (levelIndex <= 3)
            creditText = host.loadStrings(58)[0];
         else if (levelIndex <= 6)
            creditText = host.loadStrings(59)[0];
         else if (levelIndex <= 9)
            creditText = host.loadStrings(60)[0];
         else
            creditText = host.loadStrings(61)[0];

         // The four texts are indexed as one run; lengths 10, 12, 8 and 9 give 39, so the loop
         // reveals one character per 150 ms frame up to charIndex 38.
         int totalChars = titleText.length() + subtitleText.length() + noteText.length() + creditText.length();
         state = STATE_TYPING;
         typingDone = false;
         codeArmed = false;
         int frameDelay = 150;
         for (charIndex = 1; charIndex < totalChars; charIndex++) {
            long frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Sleeps only the rest of the frame, so slow paints do not lengthen each step.
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < frameDelay) {
               try {
                  Thread.sleep(frameDelay - elapsed);
               }
               catch (Exception ex) {
               }
            }
            // Setting charIndex to the last index ends the loop after one full repaint, and
            // clearing inputPending stops the skipping key from also starting the stage.
            if (typingDone) {
               charIndex = totalChars - 1;
               repaint();
               serviceRepaints();
               inputPending = false;
            }
         }

         try {
            Thread.sleep(500);
         }
         catch (Exception ex1) {
         }
         
         state = STATE_IDLE;
         
         // Fills the loading bar to 10 before the stage is built; paint draws it and returns the
         // state to IDLE.
         beginFade(10);
         
         // The map page is chosen per stage from Flags.typeSteps, indexed from 0.
         tileBackground.mapPage = Flags.typeSteps[levelIndex - 1];
         tileBackground.setLayer(TileBackground.LAYER_BACK); 
         
         // ready is set only after the new Flags exists, so updateLogic never steers a stage that
         // is not built.
         level = new Flags(this);
         
         ready = true;
         inputPending = false;
         loadMenu();
         
         // The stage now waits; updateLogic starts play on any key except the right soft key.
         state = STATE_LOADING;
         frameReady = false;
         inputPending = false;
         loader.play(6, 277, false);

         titleText = null;
         subtitleText = null;
         noteText = null;

   System.gc();
}

   
  
   /**
    * Calls level.reset, then switches to PLAYING and forces a full redraw.
    */
   void startPlaying() {
      state = STATE_IDLE;

      level.reset();

      ready = true;
      inputPending = false;
      state = STATE_PLAYING;
      level.repaintAll = true;
      repaint();
      serviceRepaints();
   }

   /**
    * Sets the bar end and repaints at once; paint grows the bar from fadeX to the target and drops
    * the state to IDLE.
    */
   void beginFade(int target) {
      state = STATE_FADE;
      fadeTarget = target;
      repaint();
      serviceRepaints();
   }

   /**
    * Shows the briefing from string set levelIndex - 1 for exactly one paint, then marks the stage
    * for a full repaint so the overlay is drawn over. level must already exist, as it does at both
    * call sites.
    */
   void loadMenu() {
      menuLines = host.loadStrings(levelIndex - 1);
      menuOpen = true;
      state = STATE_LOADING;
      frameReady = false;
      repaint();
      serviceRepaints();
      while (!frameReady)
         Thread.yield();
      level.repaintAll = true;
      menuOpen = false;
      menuLines = null;
      System.gc();
   }

   /**
    * Worker thread body: plays the intro or builds the first stage, then runs the frame loop until
    * looping is cleared.
    */
   public void run() {

      if (state == STATE_INTRO) {
         repaint();
         serviceRepaints();
         // Busy-waits until 2 seconds after timer, holding the first intro image on screen.
         while (System.currentTimeMillis() - timer < 2000) {
         }
         tileBackground.loadBackground("/intro.png", true);
         state = STATE_INTRO_WAIT;
         inputPending = false;
         repaint();
         timer = System.currentTimeMillis();
         while (System.currentTimeMillis() - timer < 2000) {
         }
         host.showSavedList();
      }
      else if (state == STATE_INTRO_WAIT) {
         while (System.currentTimeMillis() - timer < 2000) {
         }
         loader.reset();
         host.showSavedList();
      }
      else
         loadLevel();

      // Each pass handles one state, passes any pending key to updateLogic, then pads the pass to
      // at least 100 ms.
      while (looping) {
         long frameStart = System.currentTimeMillis();
         if (state == STATE_PLAYING) {
            level.update();
            repaint();
            serviceRepaints();
            // runTicks grows by the nominal frame length, not the measured time.
            level.runTicks += 100L;
         }
         else if (state == STATE_NEXT) {
            // After stages 3, 6 and 9 the screen waits for a key before the next stage is built.
            if (levelIndex % 3 == 0) {
               inputPending = false;
               while (!inputPending)
                  repaint();
            }

            levelIndex++;
            loadLevel();
         }
         else if (state == STATE_RESTART) {
            loadLevel();
         }
         else if (state == STATE_EXIT || state == STATE_RETRY) {
            state = STATE_IDLE;

            if (level != null)
               level.release();

            // Repaints until a key arrives, so the final frame stays on screen.
            inputPending = false;
            while (!inputPending)
               repaint();

            // The results screen is shown only when score exceeds host.lowestScore. Otherwise the
            // records are synced and the main menu returns.
            if (score > host.lowestScore) {
               host.pendingResults = true;
               host.onMainMenu = true;
               host.showResults(true);
               score = 0;
            }
            else {
               host.syncRecords(false);
               host.syncRecords(true);
               host.showMainMenu();
            }
         }
         else if (state == STATE_PAUSE) {
            startPlaying();
         }

         updateLogic();
         // IDLE and BUSY belong to the key handler, paint or a host menu. The thread yields until
         // one of them changes the state, or until shutdown(true) ends the loop.
         while ((state == STATE_BUSY || state == STATE_IDLE) && looping)
            Thread.yield();
         long elapsed = System.currentTimeMillis() - frameStart;
         if (elapsed < 100) {
            try {
               Thread.sleep(100 - elapsed);
            }
            catch (Exception ex) {
            }
         }
      }
   }

   /**
    * Every branch except PLAYING ends by setting frameReady, which loadLevel and loadMenu wait on.
    */
   protected void paint(Graphics g) {
    
      directGraphics = DirectUtils.getDirectGraphics(g);
      if (state == STATE_PLAYING) {
         tileBackground.drawScrolledBand();
         level.paint(g);
         return;
      }
      
      // Drawn only once after frameReady is cleared; later paints in LOADING add nothing.
      if (state == STATE_LOADING && !frameReady) {

         tileBackground.drawScrolledBand();

         Image vbImg = null;
         // Uses the stage's interface image when a stage exists; otherwise it loads the image for
         // this frame only.
         if (level != null)
            directGraphics.drawImage(level.interfaceImage, 0, 102, 20, 0);
         else {
            try {
               vbImg = Image.createImage("/interface.png");
               directGraphics.drawImage(vbImg, 0, 102, 20, 0);
               vbImg = null;
               System.gc();
            }
            catch (Exception ex1) {
            }
         }

         int[] xPoints = {
            0, 128, 128, 0
         };
         int[] yPoints = {
            0, 0, 128, 128
         };
         // Darkens the 128 by 128 area with half-transparent black so the text stands out.
         directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 0x7f000000);

         if (menuOpen) {
            Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(menuFont);
            // >> binds looser than - and *, so this is (90 - height * lines) / 2; height 12 and 3
            // lines give 27. Rows are 15 pixels apart whatever the font height.
            int startY = 90 - menuFont.getHeight() * menuLines.length >> 1;
            for (int i = 0; i < 5; i++) {
               if (i == 4)
                  g.setColor(0, 200, 255);
               else
                  g.setColor(0, 0, 0);
               for (int i2 = 0; i2 < menuLines.length; i2++)
                  g.drawString(menuLines[i2], (128 - menuFont.stringWidth(menuLines[i2]) >> 1) + offsetX[i], startY + 15 * i2 + offsetY[i], 16 | 4);
            }
         }
      }
      else if (state == STATE_TYPING) {

         Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         g.setFont(boldFont);
         int cursorX = 0;
         // Same five-pass outline with green on top; the texts sit at y 5, 20, 50 and 65.
         for (int i = 0; i < 5; i++) {
            if (i == 4)
               g.setColor(0, 0xff, 0);
            else
               g.setColor(0, 0, 0);
            if (typingDone) {
               g.drawString(subtitleText, 5 + offsetX[i], 20 + offsetY[i], 16 | 4);
               g.drawString(titleText, 5 + offsetX[i], 5 + offsetY[i], 16 | 4);
               g.drawString(noteText, 5 + offsetX[i], 50 + offsetY[i], 16 | 4);
               g.drawString(creditText, 5 + offsetX[i], 65 + offsetY[i], 16 | 4);
               cursorX = 32;
            }
            else if (charIndex < titleText.length()) {
               g.drawString(titleText.substring(0, 1 + charIndex), 5 + offsetX[i], 5 + offsetY[i], 16 | 4);
               cursorX = titleText.charAt(charIndex);
            }
            else if (charIndex < titleText.length() + subtitleText.length()) {
               g.drawString(subtitleText.substring(0, charIndex - titleText.length() + 1), 5 + offsetX[i], 20 + offsetY[i], 16 | 4);
               cursorX = subtitleText.charAt(charIndex - titleText.length());
            }
            else if (charIndex < titleText.length() + subtitleText.length() + noteText.length()) {
               g.drawString(noteText.substring(0, charIndex - titleText.length() - subtitleText.length() + 1), 5 + offsetX[i], 50 + offsetY[i], 16 | 4);
               cursorX = noteText.charAt(charIndex - subtitleText.length() - titleText.length());
            }
            else {
               g.drawString(creditText.substring(0, charIndex - titleText.length() - subtitleText.length() - noteText.length() + 1), 5 + offsetX[i], 65 + offsetY[i], 16 | 4);
               cursorX = creditText.charAt(charIndex - subtitleText.length() - titleText.length() - noteText.length());
            }
         }
      }
      else if (state == STATE_FADE) {

         int baseX = 14;
         int baseY = 90;
         // bodyX starts at the bar's current end; each loop step fills there and moves all four
         // points one pixel right.
         int[] bodyX = { baseX + fadeX, baseX + fadeX, baseX + fadeX, baseX + fadeX };
         int[] bodyY = { baseY, baseY, baseY + 4, baseY + 4 };
         // The black outline spans from the current end to the target, 1 pixel above and below the
         // body.
         int[] outlineX = { baseX + fadeX, baseX + fadeTarget, baseX + fadeTarget, baseX + fadeX };
         int[] outlineY = { baseY - 1, baseY - 1, baseY + 5, baseY + 5 };

         // Draw the outline (black border)
         directGraphics.fillPolygon(outlineX, 0, outlineY, 0, 4, 0xFF000000);

         // Draw the progress bar (green with gradient)
         while (fadeX < fadeTarget) {
            // + binds before <<, so alpha is 55 + 2 * fadeX: 55 at the left edge, 255 at fadeX
            // 100.
            int alpha = (55 + (fadeX << 1) << 24) + 0x0000FF00; // Green color with increasing alpha
            directGraphics.fillPolygon(bodyX, 0, bodyY, 0, 4, alpha);

            for (int i = 0; i < 4; i++)
               bodyX[i]++;

            fadeX++;
         }

         // Only a full bar resets, so loadLevel's fade to 10 leaves fadeX there for the next fade
         // to continue.
         if (fadeTarget == BAR_TARGET)
            fadeX = 0;

         state = STATE_IDLE;
      }


      else if (state == STATE_INTRO_WAIT || state == STATE_INTRO)
         tileBackground.draw();

      System.gc();
      frameReady = true;
   }

   /**
    * Handles the pending key on whichever thread calls it: keyPressed on a press, and run once per
    * frame while the key is held. Outside PLAYING it only ends the intro, starts the loaded stage
    * or finishes the typed text.
    */
   private void updateLogic() {
      if (!inputPending)
         return;
      if (state != STATE_PLAYING) {

         if (state == STATE_INTRO || state == STATE_INTRO_WAIT) {
            // Keys in the first 1.5 seconds after timer stay pending rather than being dropped.
            if (System.currentTimeMillis() - timer < 1500)
               return;
            state = STATE_IDLE;
            inputPending = false;
         }

         else if (state == STATE_LOADING) {
            // The right soft key does not start the stage and stays pending.
            if (keyCode == KEY_SOFTKEY2)
               return;
            state = STATE_PLAYING;
            if (level != null)
               level.repaintAll = true;
            inputPending = false;
         }
         else if (state == STATE_TYPING) {
            typingDone = true;
            inputPending = false;
         }

         return;
      }

      if (!ready)
         return;

      if (level != null && !level.gameOver) {
         // A fresh press counts 1 because keyPressed zeroed lastKey; holding keeps inputPending
         // set, and the sixth handling in a row switches to stepSpeed 3.
         if (lastKey == keyCode)
            repeatCount++;
         else
            repeatCount = 1;
         int stepSpeed;
         if (repeatCount < 6)
            stepSpeed = 1;
         else
            stepSpeed = 3;
         switch (keyCode) {
            case KEY_SOFTKEY2:
               // menuOpen keeps the briefing from being opened inside itself.
               if (!menuOpen) {
                  loadMenu();
               }
               inputPending = false;
               break;
            // Stops all sound before the host's game menu takes the screen; returning here leaves
            // lastKey unchanged.
            case KEY_SOFTKEY1:
               // The run loop waits while the game menu is shown.
               state = STATE_BUSY;
               inputPending = false;
               loader.stopAll();
               host.showGameMenu();
               return;
            case KEY_NUM2:
            case KEY_UP_ARROW:
               level.climb(stepSpeed);
               break;
            case KEY_NUM8:
            case KEY_DOWN_ARROW:
               level.descend(stepSpeed);
               break;
            case KEY_NUM4:
            case KEY_LEFT_ARROW:

               level.steerLeft();
               break;
            case KEY_NUM6:
            case KEY_RIGHT_ARROW:
               level.steerRight();
               break;
            // Pound only arms code entry in keyPressed, so here it is consumed without a move.
            case KEY_POUND:
               inputPending = false;
               break;
            // Diagonal keys combine a climb or descent with one steer call.
            case KEY_NUM1: // up-left
               level.climb(stepSpeed);
               level.steerLeft();
               break;
            case KEY_NUM3: // up-right
               level.climb(stepSpeed);
               level.steerRight();
               break;
            case KEY_NUM7: // down-left
               level.descend(stepSpeed);
               level.steerLeft();
               break;
            case KEY_NUM9: // down-right
               level.descend(stepSpeed);
               level.steerRight();
               break;
            case KEY_NUM5:
               level.fireMissile(1);
               break;
            case KEY_NUM0:
               level.fireMissile(-1);
               break;
            default:
               break;
         }

         lastKey = keyCode;
      }
   }

   /**
    * Runs on the event thread: code matching comes first, then the key is recorded and handled at
    * once through updateLogic.
    */
   protected void keyPressed(int keyCode) {

      if (codeArmed) {
         // A first key matching neither row disarms entry.
         if (codeIndex == 0) {
            if (keyCode == keyCodes[0][0]) {
               codeRow = 0;
               codeIndex++;
            }
            else if (keyCode == keyCodes[1][0]) {
               codeRow = 1;
               codeIndex++;
            }
            else
               codeArmed = false;
         }
         else if (keyCode == keyCodes[codeRow][codeIndex]) {
            // The fourth matching key completes a row; completing row 0 sets codeUnlocked and,
            // when a stage exists, its starting flag.
            if (codeIndex == 3) {
               codeArmed = false;
               switch (codeRow) {
                  case 0:
                     codeArmed = false;
                     codeUnlocked = true;
                     if (level != null)
                        level.starting = true;
                     break;
                  case 1:
                     // No next stage follows the last one. Returning here skips inputPending, so
                     // the last code key does not also move.
                     if (levelIndex != MAX_STAGE) {
                        state = STATE_NEXT;
                        return;
                     }

                     break;
                  default:
                     break;
               }
            }
            else
               codeIndex++;
         }
         else
            codeArmed = false;
      }
      else if (keyCode == KEY_POUND) {
         // Pound arms entry with the count reset and still falls through to be marked pending.
         codeArmed = true;
         codeIndex = 0;
      }
      else
         codeArmed = false;
      inputPending = true;
      // Zeroing lastKey makes updateLogic count this press as the first, even when the same key
      // was handled last.
      lastKey = 0;
      this.keyCode = keyCode;
      updateLogic();
   }

   /**
    * Releasing any key ends the per-frame handling in run.
    */
   protected void keyReleased(int keyCode) {
      inputPending = false;
      this.keyCode = 0;
   }

   /**
    * keyCode stays unchanged, so the repeat count keeps rising.
    */
   protected void keyRepeated(int keyCode) {
      inputPending = true;
   }

   /**
    * Releases and drops background, stage and sound; only with deep set does the run loop end,
    * otherwise it stays yielding in IDLE.
    */
   public void shutdown(boolean deep) {
      state = STATE_IDLE;
      if (tileBackground != null)
         tileBackground.releaseLayers();
      if (level != null)
         level.release();
      if (loader != null)
         loader.release();
      tileBackground = null;
      level = null;
      loader = null;
      System.gc();
      if (deep)
         looping = false;
   }
}
