/*
 * Plays short clips through one shared Nokia Sound object and drives the vibrator. All clips are
 * read from one resource at construction; play then loads a clip into the Sound only when the
 * player is active, GameScreen.flags[0] is set and the clip's priority is at least the current
 * one. The priority falls back to 0 when the Sound reports event 1, on reset, or when a play
 * attempt throws.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

public class SoundPlayer implements SoundListener {
   private volatile boolean idle = true;
   private volatile int playState = 1;
   public Sound sound = null;
   int priority = 0;
   static boolean muted;
   long startTime;
   boolean timing;
   static int soundCount = 7;
   static byte[][] soundData = new byte[soundCount][];
   /**
    * A clip interrupts only clips of equal or lower priority: while clip 2 (100) plays, a request
    * for clip 1 (1) is dropped.
    */
   byte[] priorities = new byte[]{10, 1, 100, 5, 100, 100, 90};
   int currentSound;

   public void release() {
      this.sound.stop();
      this.sound.release();
   }

   public void soundStateChanged(Sound changedSound, int event) {
      if (changedSound == this.sound && event == 1) {
         this.setPlayState(1);
         this.priority = 0;
      }

   }

   private synchronized void setPlayState(int state) {
      this.playState = state;
   }

   private synchronized void setIdle(boolean idle) {
      this.idle = idle;
   }

   void stopAll() {
      this.setIdle(true);
      this.sound.stop();
      DeviceControl.stopVibra();
   }

   void markActive() {
      this.setIdle(false);
   }

   public void reset() {
      this.sound.stop();
      this.priority = 0;
      this.currentSound = -1;
   }

   public void play(int soundIndex, int gain, boolean loop) {
      // Clip 3 asked for more than 1000 ms after clip 0 started clears the priority, so it can cut
      // in even though its 5 is below clip 0's 10.
      if (this.timing && soundIndex == 3 && System.currentTimeMillis() - this.startTime > 1000L) {
         this.priority = 0;
      }

      if (!this.idle && this.priorities[soundIndex] >= this.priority && GameScreen.flags[0]) {
         try {
            if (this.playState == 0) {
               this.sound.stop();
            }

            if (soundIndex == 0) {
               this.timing = true;
               this.startTime = System.currentTimeMillis();
            } else {
               this.timing = false;
            }

            this.sound.init(soundData[soundIndex], 1);
            this.sound.setGain(gain);
            this.sound.play(loop ? 0 : 1);
            this.setPlayState(0);
            this.priority = this.priorities[soundIndex];
            this.currentSound = soundIndex;
         } catch (Exception e) {
            this.setPlayState(1);
            this.priority = 0;
            this.currentSound = -1;
         }

      }
   }

   void vibrate(int strength, long duration) {
      if (GameScreen.flags[2]) {
         try {
            DeviceControl.startVibra(strength, duration);
         } catch (Exception e) {
         }
      }

   }

   public void loadSounds() {
      try {
         InputStream in = this.getClass().getResourceAsStream("fx");
         // Lengths of the seven clips stored back to back in the resource; they must match its
         // layout, since each read continues where the last one stopped.
         int[] sizes = new int[]{80, 30, 35, 63, 28, 41, 30};

         for(int i = 0; i < soundCount; ++i) {
            soundData[i] = new byte[sizes[i]];
            in.read(soundData[i]);
         }

         in.close();
      } catch (Exception e) {
      }

   }

   public SoundPlayer() {
      // Loading must come first, because the Sound is built from clip 0.
      this.loadSounds();
      this.sound = new Sound(soundData[0], 1);
      this.sound.setSoundListener(this);
      this.timing = false;
   }
}
