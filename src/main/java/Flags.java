/*
 * Runs one level of a side-scrolling game whose world is a ring 1024 units wide, with positions
 * wrapped by & 1023 or % 1024. The constructor, and reset on a restart, load sprite names, the
 * level's ground heights and its track objects, then fill the actors array: slot 0 holds the
 * player, and slots of kind 99 are free for trySpawn to reuse. Along the way game.beginFade
 * receives rising values as each step finishes. update advances one tick of actor behaviour, tests
 * collisions on odd ticks and checks the level goal, and paint draws the playfield and HUD from
 * the state update left. Input methods such as steerRight, descend and fireMissile change the
 * player directly, while consumeFuel, endRun, explodeActor and checkFinish set gameOver, which
 * update later turns into a new game.state.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Flags {
	static boolean debugEnabled;
	private static final int MAX_AGE = 45;
	private static final int MIN_SLOTS = 2;
	private static final byte FRAME_STEP = 10;
	private static final byte SPAWN_COUNT = 15;
	private static final long ATTACK_TICKS = 150;
	private static final long REVERSE_TICKS = 4;
	private static final long STALL_TICKS = 3;
	private static final long BRAKE_TICKS = 10;
	private static final long TURN_TICKS = 10;
	private static final long SHOT_TICKS = 35;
	private static final long FIRE_COOLDOWN = 45;
	private static final long NEAR_RANGE = 80;
	private static final long MID_RANGE = 80;
	private static final long SHORT_DELAY = 7;
	private static final long FAR_RANGE = 70;
	private static final long LONG_DELAY = 100;
	private static final long TICK_LIMIT = 100;
	private static final long WAIT_TICKS = 45;
	private static final long HIT_TICKS = 30;
	private static final int ROW_LIMIT = 5;
	private static final int COL_LIMIT = 6;
	private static final long SCORE_DELAY = 7;
	private static final long ROAM_TICKS = 50;
	private static final byte ROAD_LIMIT = 100;
	private static final byte REMOVED_KIND = 99;
	private static final byte MAX_ROAD = 100;
	private static final long TRACK_DELAY = 10;
	private static final int LANE_COUNT = 2;
	private static final byte SIDE_COUNT = 2;
	byte pendingState;
	/**
	 * Counts update calls. Every Motion timer (timeA to timeD) and lastStrikeTick holds a value of
	 * this counter, so the intervals below are measured in updates.
	 */
	long tick;
	/**
	 * Compared with timeLimitMs in checkFinish and explodeActor; a timed level counts as run out
	 * once this reaches the limit.
	 */
	long runTicks = 1L;
	boolean showFps = false;
	/**
	 * Length of actors, drawOrder and actorOrder: the typed actors from countTypes, plus the
	 * player, plus ten spare slots for shots and explosions.
	 */
	byte actorCount;
	/**
	 * Frame counter for drawFps, moved into fps once a second.
	 */
	int fpsFrames;
	int fps;
	long fpsTimerMs;
	/**
	 * Lines of the end-of-life or end-of-level message. update fills them a few ticks after
	 * gameOver, paint draws them while showingMessage is set, and newRun clears them.
	 */
	String hudLine1 = null;
	String hudLine2 = null;
	String hudLine3 = null;
	String hudLine4 = null;
	/**
	 * Left x of each message line, chosen so that the line is centred on x 64.
	 */
	int hudLine1X;
	int hudLine2X;
	int hudLine3X;
	int hudLine4X;
	Font hudFont = null;
	Font hudSmallFont = null;
	/**
	 * Top y of the message block: 55 for one line, 35 when a second line follows, and 25 for the
	 * four-line final message.
	 */
	int hudTextY;
	/**
	 * Level time limit read by checkFinish and explodeActor; loadResources sets it only for levels
	 * 5, 9 and 10.
	 */
	long timeLimitMs = 0L;
	/**
	 * Slot that checkFinish follows: on level 3 the last convoy slot, on level 9 first the index
	 * of a kind 17 track object and later the slot of the spawned kind 7. When it is not -1,
	 * trySpawn places new ground actors away from it.
	 */
	byte targetIndex;
	/**
	 * Offset and direction of the low-ammo warning's shrinking clip box. trimAmmo sets them to 0
	 * and 1 when ammo drops to 20, and paint moves the offset one step per frame.
	 */
	int shakeOffset;
	byte shakeDirection;
	static final byte DEFAULT_MODE = 1;
	/**
	 * Per-type tables indexed 0 to 8, rebuilt by countTypes, which explains them. typeSpawned is
	 * first a placement counter in spawnActors and later a kill counter in explodeActor.
	 */
	byte[] typeCount;
	byte[] typeMinimum;
	byte[] typeMaxAllowed;
	byte[] typeSpawned;
	byte[] typeCap;
	/**
	 * Ticks an actor must let pass before its next move, indexed by thrust. The test is "more
	 * than", so thrust 0 waits 100000 ticks and in practice does not move, thrust 1 moves every
	 * second tick, and thrust 2 to 5 move every tick. Ground and convoy kinds double the delay, so
	 * at thrust 1 they move every third tick.
	 */
	private int[] stateDelays = { 100000, 1, 0, 0, 0, 0 };
	/**
	 * Points added to game.score when an actor of kind 0 to 5 is destroyed, indexed by kind.
	 */
	private static final byte[] SCORE_TABLE = { 20, 10, 5, 10, 5, 20 };
	private static final byte KIND_0 = 0;
	private static final byte KIND_1 = 1;
	private static final byte KIND_2 = 2;
	private static final byte KIND_3 = 3;
	private static final byte KIND_4 = 4;
	private static final byte KIND_5 = 5;
	private static final byte KIND_6 = 6;
	private static final byte KIND_7 = 7;
	private static final byte KIND_8 = 8;
	private static final byte KIND_9 = 9;
	private static final byte KIND_10 = 10;
	private static final byte KIND_11 = 11;
	private static final byte KIND_12 = 12;
	private static final byte KIND_13 = 13;
	private static final byte KIND_14 = 14;
	private static final byte KIND_15 = 15;
	private static final byte KIND_16 = 16;
	private static final byte KIND_17 = 17;
	private static final byte KIND_18 = 18;
	private static final byte KIND_19 = 19;
	private static final byte KIND_20 = 20;
	private static final byte KIND_21 = 21;
	private static final byte KIND_22 = 22;
	private static final byte KIND_23 = 23;
	private static final byte KIND_24 = 24;
	private static final byte KIND_25 = 25;
	private static final byte KIND_97 = 97;
	private static final byte KIND_98 = 98;
	private static final byte KIND_99 = 99;
	/**
	 * Score shown in the HUD; update counts it up by one point per tick toward game.score.
	 */
	public int displayedScore;
	/**
	 * Start time in ms of the current blink phase while respawn protection lasts. A value of 0
	 * means a new phase starts on the next drawn frame.
	 */
	private long lastClickMs;
	/**
	 * Brightness used for the message text colour. newRun sets it to 100, and paint raises it by
	 * 127 per frame up to 255.
	 */
	private int flashAlpha;
	/**
	 * Fuel from 0 to 100. consumeFuel takes damage from it and a pad refills it by one point per
	 * tick; running out costs a life.
	 */
	public byte fuel;
	/**
	 * Drains by one every eleven ticks off a pad (see trimAmmo) and refills by one per tick on a
	 * pad, up to 100. At 0 the player cannot steer or climb. On level 5 newRun starts it at 200,
	 * and the HUD bar treats 200 as full there.
	 */
	public int ammo;
	/**
	 * Missiles left: 24 at the start of a life (99 on level 5), refilled on a pad up to 24 except
	 * on level 5.
	 */
	public int missiles;
	/**
	 * Tick of the last ammo drain or pad refill; both are paced by it.
	 */
	long lastStrikeTick;
	/**
	 * Set by checkRoadAhead while the player is within a standing pad's range.
	 */
	boolean roadAhead;
	/**
	 * Outcome flags that update reads once gameOver is set. outOfLives leads to STATE_RETRY,
	 * completed to the next level or the exit, failed to a lost life or a retry, and lifeLost to a
	 * fresh life through newRun.
	 */
	boolean outOfLives;
	boolean completed;
	boolean failed;
	/**
	 * Set when a life or the level ends. It stops collision tests and fuel loss and starts the
	 * message sequence, which is timed from player.timeA.
	 */
	boolean gameOver;
	boolean lifeLost;
	/**
	 * True once the message text is built; paint then draws the overlay, and update waits before
	 * changing state.
	 */
	boolean showingMessage;
	/**
	 * Asks paint to redraw the HUD background and radar on the next frame, instead of only every
	 * fourth tick.
	 */
	boolean repaintAll;
	/**
	 * Alternates between 0 and 1 each frame the low-fuel sprite is drawn, giving it a two-frame
	 * flicker.
	 */
	private byte headlightPhase;
	private boolean lowFuelWarned;
	/**
	 * Respawn protection. While it is true the player cannot be hit, loses no fuel, has no ammo
	 * drained and blinks. paint clears it 50 ticks after startTick.
	 */
	boolean starting;
	long startTick;
	/**
	 * The first slot is the player; kind 99 marks a free slot.
	 */
	private Motion[] actors;
	/**
	 * Objects fixed on the track, loaded from the obj resource. Kind 22 entries are pads, and kind
	 * 25 marks a wreck.
	 */
	private Motion[] trackObjects;
	/**
	 * Cloud positions on the ring and the rows they are drawn at, both set by placeClouds.
	 */
	private int[] cloudX;
	private int[] cloudY;
	/**
	 * Resource paths by sprite index, read by loadSpriteNames and used by loadSprite. The
	 * constructor drops the array once loading is done.
	 */
	private String[] spriteNames;
	/**
	 * Ground profile of 128 cells, each covering 8 units of the ring. A position p uses cell p >>
	 * 3, and the ground surface lies at row 144 minus the cell value.
	 */
	byte[] trackHeights;
	/**
	 * For each level, the 1-based block of 128 bytes that loadTrackData reads from the h resource;
	 * several levels can share a block.
	 */
	static byte[] typeSteps = { 1, 2, 2, 1, 3, 5, 4, 3, 4, 5 };
	/**
	 * Sprites by index, loaded on demand by loadSprite; an actor's kind indexes this array.
	 */
	Sprite[] sprites = null;
	Image interfaceImage = null;
	Image rightBarImage = null;
	Image leftBarImage = null;
	Image digitsImage = null;
	Image warningImage = null;
	Motion player;
	byte roadCount;
	/**
	 * Indices into trackObjects of the pads, which come from type 2 records; it has room for two.
	 */
	private byte[] roadIndices;
	/**
	 * Per-tick lists built by update. drawOrder holds the slots other actors can hit, and
	 * actorOrder holds the player, convoy actors, missiles and airborne shots that do the hitting.
	 * resolveCollisions and drawRadar read both.
	 */
	private byte[] drawOrder;
	private byte[] actorOrder;
	/**
	 * Indices of the track objects drawn this frame that shots can hit, filled by
	 * drawTrackObjects.
	 */
	private byte[] visibleIndices;
	byte actorOrderCount;
	byte drawCount;
	byte visibleTrackCount;
	/**
	 * Total player movement since the level started. drawClouds uses it to scroll the clouds more
	 * slowly than the ground.
	 */
	long cloudScroll;
	/**
	 * Number of actor slots not marked 99. trySpawn looks for a free slot only while this is below
	 * actorCount, so each change of a kind to or from 99 must adjust it.
	 */
	byte liveActors;
	byte trackCount;
	GameScreen game = null;
	/**
	 * Set by reset. It suppresses the loading progress calls and keeps the lives override in
	 * loadResources from firing again.
	 */
	boolean restarted;
	Random random;
	/**
	 * Wall-clock time of the first message tick, used to keep the message visible for 1.5 s.
	 */
	long messageStartMs;
	static int instances = 0;

	/**
	 * The loading steps run in a fixed order. Sprite names come first because every loadSprite
	 * needs them. Heights come before loadResources because pad records overwrite height cells.
	 * Track objects come before spawnActors because newRun places the player on the first pad.
	 */
	public Flags(GameScreen screen) {
		this.game = screen;
		this.game.state = GameScreen.STATE_FADE;
		this.game.beginFade(15);
		this.random = new Random(System.currentTimeMillis());
		this.restarted = false;
		this.displayedScore = this.game.score;
		this.roadAhead = false;
		this.outOfLives = false;
		this.completed = false;
		this.failed = false;
		this.gameOver = false;
		this.showingMessage = false;
		this.runTicks = 1L;
		this.game.state = GameScreen.STATE_FADE;
		this.game.beginFade(20);
		this.fpsFrames = 0;
		this.tick = 0L;
		this.pendingState = 0;
		this.repaintAll = false;
		this.gameOver = false;
		this.showingMessage = false;
		this.game.beginFade(25);
		this.sprites = new Sprite[26];
		loadSpriteNames();
		this.game.beginFade(35);
		loadTrackData();
		loadResources();
		this.game.beginFade(60);
		spawnActors();
		this.game.beginFade(85);
		System.gc();
		placeClouds();
		this.game.beginFade(GameScreen.BAR_TARGET);
		// Sprite names are only needed while sprites load, so the array is dropped once all
		// loading is done.
		this.spriteNames = null;
		System.gc();
	}

	/**
	 * Drops the level's arrays and tables so they can be collected. update and paint dereference
	 * these arrays, so neither can run on this object afterwards.
	 */
	public void release() {
		this.random = null;
		this.drawOrder = null;
		this.actorOrder = null;
		this.sprites = null;
		this.actors = null;
		this.cloudX = null;
		this.cloudY = null;
		this.trackHeights = null;
		this.trackObjects = null;
		this.roadIndices = null;
		this.visibleIndices = null;
		this.typeCount = null;
		this.typeSpawned = null;
		this.typeMaxAllowed = null;
		this.typeCap = null;
		System.gc();
	}

	/**
	 * Loads the HUD images and this level's track objects, and sets the level's time limit and
	 * lives. It writes pad and kind 23 heights into trackHeights, so loadTrackData must have run
	 * first. If an exception occurs, whatever was loaded so far is kept.
	 */
	void loadResources() {
		this.interfaceImage = null;
		this.leftBarImage = null;
		this.rightBarImage = null;
		this.digitsImage = null;
		this.trackObjects = null;
		this.roadIndices = null;
		this.visibleIndices = null;
		System.gc();
		this.visibleTrackCount = 0;
		// Only levels 5, 9 and 10 get a time limit. Unless restarted, levels 8 and 9 also set
		// game.lives to 6, which consumeFuel decrements on each loss.
		switch (this.game.levelIndex) {
		case 5:
			this.timeLimitMs = 180000L;
			break;
		case 9:
			this.timeLimitMs = 60000L;
			if (!this.restarted)
				this.game.lives = 6;
			break;
		case 8:
			if (!this.restarted)
				this.game.lives = 6;
			break;
		case 10:
			this.timeLimitMs = 300000L;
			break;
		}
		try {
			this.interfaceImage = Image.createImage("/interface.png");
			this.leftBarImage = Image.createImage("/Lbar.png");
			this.rightBarImage = Image.createImage("/Rbar.png");
			this.digitsImage = Image.createImage("/digits.png");
		} catch (Exception e) {
		}
		try {
			// The obj resource holds, for each level in turn, a little-endian 16-bit count
			// followed by that many 8-byte records. Each record is four little-endian 16-bit
			// values: type, position, row and a variant.
			DataInputStream isr = new DataInputStream(getClass().getResourceAsStream("obj"));
			// skip the object records of the preceding levels
			for (int i = 0; i < this.game.levelIndex - 1; i++) {
				// The low byte comes first, so a count of 3 is read from bytes 3, 0 and skips 24
				// bytes.
				int j = isr.read() + (isr.read() << 8);
				isr.skipBytes(j * 8);
			}
			int j = isr.read() + (isr.read() << 8);
			this.trackCount = 0;
			this.roadCount = 0;
			// Sized from the record count; every record takes a slot, including one of an unknown
			// type.
			this.trackObjects = new Motion[j];
			this.roadIndices = new byte[2];
			if (j > 0) {
				// Wreck and explosion sprites, needed as soon as any object can be destroyed.
				loadSprite((byte) 25);
				loadSprite((byte) 14);
			}
			for (int i = 0; i < j; i++) {
				if (!this.restarted)
					this.game.beginFade(35 + 25 * i / j);
				// The type is read as 16 bits but kept in a byte.
				byte k = (byte) (isr.read() + (isr.read() << 8));
				int m = isr.read() + (isr.read() << 8);
				int n = isr.read() + (isr.read() << 8);
				int i1 = isr.read() + (isr.read() << 8);
				// Starts as kind 99. A type outside 0 to 4 keeps that kind, so drawTrackObjects
				// skips the object.
				this.trackObjects[this.trackCount] = new Motion(99);
				this.trackObjects[this.trackCount].onScreen = false;
				switch (k) {
				case 0:
					if (i1 == 0) {
						loadSprite((byte) 17);
						this.trackObjects[this.trackCount].kind = 17;
					} else {
						loadSprite((byte) 16);
						this.trackObjects[this.trackCount].kind = 16;
					}
					this.trackObjects[this.trackCount].scale = 10;
					break;
				case 1:
					loadSprite((byte) 15);
					this.trackObjects[this.trackCount].kind = 15;
					this.trackObjects[this.trackCount].scale = 5;
					break;
				case 2:
					loadSprite((byte) 22);
					this.trackObjects[this.trackCount].kind = 22;
					this.roadIndices[(this.roadCount++)] = this.trackCount;
					// A pad flattens the ground under it. Its row plus the pad sprite's height
					// becomes the surface, written into the cell before the pad and the four cells
					// from its position on. For position 100 these are cells 11 to 15; for
					// position 0 the first of them wraps to cell 127.
					byte ht = (byte) (144 - n - this.sprites[22].maxHeight);
					this.trackHeights[(m - 8 + 1024) % 1024 / 8] = ht;
					this.trackHeights[(m % 1024 / 8)] = ht;
					this.trackHeights[((m + 8) % 1024 / 8)] = ht;
					this.trackHeights[((m + 16) % 1024 / 8)] = ht;
					this.trackHeights[((m + 24) % 1024 / 8)] = ht;
					this.trackObjects[this.trackCount].scale = 6;
					break;
				case 3:
					loadSprite((byte) 23);
					this.trackObjects[this.trackCount].kind = 23;
					if (i1 == 0)
						this.trackHeights[(m % 1024 / 8)] = ((byte) (144 - n));
					this.trackObjects[this.trackCount].scale = 127;
					break;
				case 4:
					loadSprite((byte) 24);
					this.trackObjects[this.trackCount].kind = 24;
					this.trackObjects[this.trackCount].scale = 3;
					break;
				default:
					break;
				}
				this.trackObjects[this.trackCount].position = m;
				this.trackObjects[this.trackCount].distance = n;
				// This replaces the scale set in the switch, so every track object starts with
				// scale 1, which resolveCollisions reads as one hit left before the object is
				// destroyed.
				this.trackObjects[this.trackCount].scale = 1;
				this.trackCount = ((byte) (this.trackCount + 1));
			}
			isr.close();
			isr = null;
			System.gc();
			// Sized to the object count, since drawTrackObjects lists each object at most once per
			// frame.
			this.visibleIndices = new byte[this.trackCount];
		} catch (Exception e) {
		}
	}

	/**
	 * Puts back every pad destroyed during the last life. explodeActor turned it into kind 25 and
	 * moved it 2 units ahead; this undoes the move and resets its hit count. newRun calls this
	 * only while gameOver is still set, which is after a lost life.
	 */
	void resetRoadActors() {
		for (int i = 0; i < this.roadCount; i++) {
			if (this.trackObjects[this.roadIndices[i]].kind != 22) {
				this.trackObjects[this.roadIndices[i]].kind = 22;
				this.trackObjects[this.roadIndices[i]].position = (this.trackObjects[this.roadIndices[i]].position - 2 + 1024);
				this.trackObjects[this.roadIndices[i]].position &= 1023;
			}
			this.trackObjects[this.roadIndices[i]].scale = 1;
		}
	}

	/**
	 * Loads a sprite once; later calls for the same index keep the existing one.
	 */
	void loadSprite(byte index) {
		if (this.sprites[index] == null)
			this.sprites[index] = new Sprite(this.spriteNames[index]);
	}

	/**
	 * Reads this level's 128 height bytes from the h resource into trackHeights. The shift binds
	 * after the subtraction, so the skip is (typeSteps - 1) * 128 bytes; for example, level 2 uses
	 * block 2 and skips 128 bytes.
	 */
	void loadTrackData() {
		this.trackHeights = null;
		System.gc();
		try {
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("h"));
			this.trackHeights = new byte[128];
			input.skipBytes(typeSteps[(this.game.levelIndex - 1)] - 1 << 7);
			input.read(this.trackHeights);
			input.close();
			input = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Spreads 15 clouds around the ring, one per 136-unit stretch with a random offset inside it,
	 * so cloud j lies between 136 * j and 136 * j + 135 before wrapping. The first seven get rows
	 * 25 to 49 and the rest rows 0 to 24. drawClouds draws the two groups with different frames
	 * and scroll speeds.
	 */
	void placeClouds() {
		this.cloudX = null;
		this.cloudY = null;
		System.gc();
		this.cloudX = new int[15];
		this.cloudY = new int[15];
		loadSprite((byte) 9);
		int i = 136;
		for (int j = 0; j < 15; j++) {
			if (!this.restarted)
				this.game.beginFade(85 + j * 14 / 15);
			// The remainder keeps the sign of nextInt, so the next line folds it into 0 to i - 1.
			int k = this.random.nextInt() % i;
			k = k > 0 ? k : -k;
			this.cloudX[j] = ((k + i * j) % 1024);
			k = this.random.nextInt() % 25;
			k = k > 0 ? k : -k;
			if (j < 7)
				k += 25;
			this.cloudY[j] = k;
		}
	}

	/**
	 * Builds the per-level type tables for the nine actor types and returns the total of
	 * typeCount, the number of typed actors present at the start. typeCount holds how many of a
	 * type are alive. typeCap is the most alive at once that respawning may restore. typeMinimum
	 * is the total to appear over the level, with -1 meaning respawn without limit. typeMaxAllowed
	 * counts down per kill and holds back checkFinish while it is positive. A typeMaxAllowed of
	 * -99 marks a type whose destruction ends the level through the failed path.
	 */
	byte countTypes() {
		this.typeCount = new byte[9];
		this.typeMinimum = new byte[9];
		this.typeMaxAllowed = new byte[9];
		this.typeSpawned = new byte[9];
		this.typeCap = new byte[9];
		byte b = 0;
		switch (this.game.levelIndex) {
		case 1:
			this.typeMinimum[2] = 8;
			this.typeMaxAllowed[2] = 8;
			this.typeCount[2] = 4;
			this.typeCap[2] = 4;
			this.typeMinimum[1] = 1;
			this.typeMaxAllowed[1] = 1;
			this.typeCount[1] = 1;
			this.typeMinimum[4] = 1;
			this.typeMaxAllowed[4] = 1;
			this.typeCount[4] = 1;
			this.typeMinimum[3] = 1;
			this.typeMaxAllowed[3] = 1;
			this.typeCount[3] = 1;
			break;
		case 2:
			this.typeMinimum[1] = 15;
			this.typeMaxAllowed[1] = 15;
			this.typeCount[1] = 5;
			this.typeCap[1] = 5;
			this.typeMinimum[5] = 5;
			this.typeMaxAllowed[5] = 5;
			this.typeCount[5] = 5;
			break;
		case 3:
			this.typeMinimum[1] = -1;
			this.typeCount[1] = 10;
			this.typeMaxAllowed[1] = -1;
			this.typeCap[1] = 3;
			this.typeMinimum[0] = -1;
			this.typeCount[0] = 1;
			this.typeMaxAllowed[0] = -1;
			this.typeCap[0] = 1;
			this.typeMinimum[3] = -1;
			this.typeCount[3] = 3;
			this.typeMaxAllowed[3] = -1;
			this.typeCap[3] = 3;
			this.typeMinimum[6] = 1;
			this.typeCount[6] = 1;
			this.typeMaxAllowed[6] = -1;
			this.typeMinimum[7] = 5;
			this.typeCount[7] = 5;
			// On level 3, type 7 is the convoy that checkFinish follows; destroying any of its
			// five actors fails the level.
			this.typeMaxAllowed[7] = -99;
			this.typeMinimum[8] = 1;
			this.typeCount[8] = 1;
			this.typeMaxAllowed[8] = -1;
			break;
		case 4:
			this.typeMinimum[4] = 5;
			this.typeCount[4] = 5;
			this.typeMaxAllowed[4] = 5;
			this.typeMinimum[5] = 2;
			this.typeCount[5] = 2;
			this.typeMaxAllowed[5] = 2;
			this.typeMinimum[0] = -1;
			this.typeCount[0] = 8;
			this.typeMaxAllowed[0] = -1;
			this.typeCap[0] = 8;
			break;
		case 5:
			this.typeMinimum[1] = -1;
			this.typeMaxAllowed[1] = -1;
			this.typeCount[1] = 10;
			this.typeCap[1] = 5;
			this.typeMinimum[0] = -1;
			this.typeMaxAllowed[0] = -1;
			this.typeCount[0] = 5;
			this.typeCap[0] = 3;
			break;
		case 6:
			this.typeMinimum[0] = 25;
			this.typeMaxAllowed[0] = 25;
			this.typeCount[0] = 10;
			this.typeCap[0] = 10;
			this.typeMinimum[3] = 10;
			this.typeMaxAllowed[3] = 10;
			this.typeCount[3] = 10;
			break;
		case 7:
			this.typeMinimum[5] = 8;
			this.typeCount[5] = 8;
			this.typeMaxAllowed[5] = 8;
			this.typeMinimum[3] = 10;
			this.typeCount[3] = 5;
			this.typeMaxAllowed[3] = 10;
			this.typeCap[3] = 5;
			this.typeMinimum[4] = 7;
			this.typeCount[4] = 7;
			this.typeMaxAllowed[4] = 7;
			this.typeMinimum[1] = 10;
			this.typeCount[1] = 5;
			this.typeMaxAllowed[1] = 10;
			this.typeCap[1] = 5;
			this.typeMinimum[0] = 15;
			this.typeCount[0] = 7;
			this.typeMaxAllowed[0] = 15;
			this.typeCap[0] = 7;
			break;
		case 8:
			this.typeMinimum[4] = 10;
			this.typeCount[4] = 10;
			this.typeMaxAllowed[4] = 10;
			this.typeMinimum[5] = 10;
			this.typeCount[5] = 5;
			this.typeMaxAllowed[5] = 10;
			this.typeCap[5] = 5;
			this.typeMinimum[1] = 50;
			this.typeMaxAllowed[1] = 50;
			this.typeCount[1] = 10;
			this.typeCap[1] = 10;
			break;
		case 9:
			this.typeMinimum[7] = 1;
			this.typeCount[7] = 0;
			this.typeMaxAllowed[7] = -99;
			this.typeMinimum[8] = 4;
			this.typeCount[8] = 4;
			this.typeMaxAllowed[8] = 4;
			this.typeMinimum[3] = 10;
			this.typeCount[3] = 10;
			this.typeMaxAllowed[3] = -1;
			this.typeMinimum[0] = 50;
			this.typeCount[0] = 10;
			this.typeMaxAllowed[0] = -1;
			this.typeCap[0] = 10;
			break;
		case 10:
			for (int i = 0; i < 6; i++) {
				this.typeMinimum[i] = -1;
				this.typeCount[i] = 5;
				this.typeMaxAllowed[i] = -1;
				this.typeCap[i] = 5;
			}
			break;
		default:
			break;
		}
		// The sum is the number of typed slots that spawnActors creates after the player.
		for (int i = 0; i < 9; i++)
			b = (byte) (b + this.typeCount[i]);
		return b;
	}

	/**
	 * Restarts the level. restarted suppresses the fade progress calls and the lives override in
	 * loadResources.
	 */
	void reset() {
		this.restarted = true;
		this.displayedScore = this.game.score;
		this.roadAhead = false;
		this.outOfLives = false;
		this.completed = false;
		this.failed = false;
		this.gameOver = false;
		this.showingMessage = false;
		this.runTicks = 1L;
		this.fpsFrames = 0;
		this.tick = 0L;
		this.pendingState = 0;
		this.repaintAll = false;
		// loadResources runs before spawnActors because newRun, which runs for slot 0, reads the
		// reloaded pad positions.
		loadResources();
		spawnActors();
		this.spriteNames = null;
		System.gc();
	}

	/**
	 * Rebuilds the actors array from countTypes. Slot 0 becomes the player before any other slot,
	 * because the rest are placed relative to player.position. Each typed slot gets a start
	 * position and its sprites; slots past the typed total become kind 99. For level 1, countTypes
	 * returns 7, so actorCount is 18: slots 1 to 7 are typed and slots 8 to 17 start free.
	 */
	void spawnActors() {
		this.actors = null;
		this.drawOrder = null;
		this.actorOrder = null;
		System.gc();
		byte b1 = countTypes();
		this.actorCount = ((byte) (b1 + 1 + 10));
		this.actors = new Motion[this.actorCount];
		this.drawOrder = new byte[this.actorCount];
		this.actorOrder = new byte[this.actorCount];
		this.drawCount = 0;
		this.actorOrderCount = 0;
		this.targetIndex = -1;
		this.liveActors = 0;
		for (byte b2 = 0; b2 < this.actorCount; b2 = (byte) (b2 + 1)) {
			byte b3;
			if (b2 == 0) {
				b3 = 10;
			} else
				b3 = nearestType(b1, b2);
			this.actors[b2] = new Motion(b3);
			this.actors[b2].timeA = this.tick;
			int i;
			int k;
			switch (b3) {
			case 10:
				this.player = this.actors[0];
				loadSprite((byte) 10);
				loadSprite((byte) 11);
				loadSprite((byte) 18);
				loadSprite((byte) 12);
				loadSprite((byte) 13);
				newRun();
				this.actorOrder[(this.actorOrderCount++)] = b2;
				this.liveActors = ((byte) (this.liveActors + 1));
				// On level 5 newRun does not place the player, so it starts at position 64, row
				// 72, with the background centred on it.
				if (this.game.levelIndex == 5) {
					this.player.position = 64;
					this.player.distance = 72;
					this.game.tileBackground.setPosition(
							this.player.position + (this.sprites[10].widths[this.player.phase] >> 1), 24);
				} else if (this.game.levelIndex == 9) {
					// Level 9 starts the player at the first kind 17 object, whose index goes into
					// targetIndex for the later spawn in checkFinish.
					byte b4;
					for (b4 = 0; (b4 < this.trackCount) && (this.trackObjects[b4].kind != 17); b4 = (byte) (b4 + 1))
						;
					if (this.trackObjects[b4].kind == 17) {
						this.targetIndex = b4;
						this.player.position = this.trackObjects[b4].position;
						this.player.distance = 72;
						this.game.tileBackground.setPosition(
								this.player.position + (this.sprites[10].widths[this.player.phase] >> 1), 24);
					} else {
						this.player.position = 64;
						this.player.distance = 72;
						this.game.tileBackground.setPosition(
								this.player.position + (this.sprites[10].widths[this.player.phase] >> 1), 24);
					}
				}
				break;
			case 0:
				loadSprite((byte) 0);
				loadSprite((byte) 21);
				loadSprite((byte) 12);
				loadSprite((byte) 13);
				// Flyers of one type are spread evenly over the 824 units that start 100 ahead of
				// the player, each in its own stretch plus a random offset within it. With 4 of a
				// type, each stretch is 206 units, so the second one lands at player + 306 plus 0
				// to 205.
				i = this.random.nextInt() % (824 / this.typeCount[b3]);
				if (i < 0)
					i = -i;
				k = (this.player.position + 100 + this.typeSpawned[b3] * 824 / this.typeCount[b3] + i) % 1024;
				this.typeSpawned[b3] = ((byte) (this.typeSpawned[b3] + 1));
				initActor(b2, k, b3);
				break;
			case 1:
				loadSprite((byte) 1);
				loadSprite((byte) 20);
				loadSprite((byte) 12);
				i = this.random.nextInt() % (824 / this.typeCount[b3]);
				if (i < 0)
					i = -i;
				k = (this.player.position + 100 + this.typeSpawned[b3] * 824 / this.typeCount[b3] + i) % 1024;
				this.typeSpawned[b3] = ((byte) (this.typeSpawned[b3] + 1));
				initActor(b2, k, b3);
				break;
			case 2:
				loadSprite((byte) 2);
				loadSprite((byte) 12);
				i = this.random.nextInt() % (824 / this.typeCount[b3]);
				if (i < 0)
					i = -i;
				k = (this.player.position + 100 + this.typeSpawned[b3] * 824 / this.typeCount[b3] + i) % 1024;
				this.typeSpawned[b3] = ((byte) (this.typeSpawned[b3] + 1));
				initActor(b2, k, b3);
				break;
			case 5:
			case 8:
				loadSprite((byte) 19);
				loadSprite((byte) 14);
				if (b3 == 5) {
					loadSprite((byte) 5);
					if (this.game.levelIndex != 4) {
						// Outside level 4, kind 5 is spread the same way over 624 units, starting
						// 200 ahead.
						i = this.random.nextInt() % (824 / this.typeCount[b3]);
						if (i < 0)
							i = -i;
						k = (this.player.position + 200 + this.typeSpawned[b3] * 624 / this.typeCount[b3] + i) % 1024;
					} else {
						// On level 4 the two kind 5 actors sit in slots 14 and 15, which gives
						// offsets of 512 + 125 and 512 - 25 from the player.
						k = (this.player.position + 512 + (b2 - 9 - 7 * this.typeSpawned[b3]) * 25 + 1024) % 1024;
					}
					this.typeSpawned[b3] = ((byte) (this.typeSpawned[b3] + 1));
				} else {
					loadSprite((byte) 8);
					// On level 3 the convoy fills slots 15 to 21, placed 25 units apart from the
					// player's position, so kind 8 in slot 21 starts 125 ahead.
					if (this.game.levelIndex == 3) {
						k = (this.player.position + (b2 - 16) * 25 + 1024) % 1024;
					} else if (this.game.levelIndex == 9) {
						// On level 9 the four kind 8 actors take slots 21 to 24. The first two sit
						// 50 and 25 units behind the player, and the last two sit 25 and 50 units
						// ahead.
						if (b2 < 23) {
							k = (this.player.position + (b2 - 23) * 25 + 1024) % 1024;
						} else
							k = (this.player.position + (b2 - 22) * 25 + 1024) % 1024;
					} else
						k = b2 * 25 - 4;
				}
				initWalker(b2, k, b3);
				// On level 9 these actors stand still, and the pair behind the player is flipped.
				if (this.game.levelIndex == 9) {
					if (b2 < 23) {
						this.actors[b2].flip = DirectGraphics.FLIP_HORIZONTAL;
					} else
						this.actors[b2].flip = 0;
					this.actors[b2].speed = 0;
				}
				break;
			case 3:
			case 6:
				loadSprite((byte) 14);
				loadSprite((byte) 12);
				loadSprite((byte) 21);
				loadSprite((byte) 12);
				if (b3 == 3) {
					loadSprite((byte) 3);
					i = this.random.nextInt() % (824 / this.typeCount[b3]);
					if (i < 0)
						i = -i;
					k = (this.player.position + 200 + this.typeSpawned[b3] * 624 / this.typeCount[b3] + i) % 1024;
					this.typeSpawned[b3] = ((byte) (this.typeSpawned[b3] + 1));
				} else {
					loadSprite((byte) 6);
					k = (this.player.position + (b2 - 16) * 25 - 4 + 1024) % 1024;
				}
				initWalker(b2, k, b3);
				break;
			case 4:
			case 7:
				loadSprite((byte) 14);
				if (b3 == 4) {
					loadSprite((byte) 4);
					if (this.game.levelIndex != 4) {
						i = this.random.nextInt() % (824 / this.typeCount[b3]);
						if (i < 0)
							i = -i;
						k = (this.player.position + 200 + this.typeSpawned[b3] * 624 / this.typeCount[b3] + i) % 1024;
						this.typeSpawned[b3] = ((byte) (this.typeSpawned[b3] + 1));
					} else {
						// Level 4 lines up its kind 4 actors in slots 9 to 13, from 512 to 612
						// units past the player, 25 units apart.
						k = (this.player.position + 512 + (b2 - 9) * 25 + 1024) % 1024;
					}
				} else {
					// On level 3 the last kind 7 slot becomes targetIndex. Each kind 7 actor keeps
					// its start position in timeA for the travel test in checkFinish.
					if (this.game.levelIndex == 3)
						this.targetIndex = b2;
					loadSprite((byte) 7);
					k = (this.player.position + (b2 - 16) * 25 + 1024) % 1024;
					this.actors[b2].timeA = k;
				}
				initWalker(b2, k, b3);
				break;
			default:
				break;
			}
		}
		// typeSpawned only served to space out the actors above; clearing it lets explodeActor
		// count kills from zero.
		for (int l = 0; l < 9; l++)
			this.typeSpawned[l] = 0;
		System.gc();
	}

	/**
	 * Sets up a flying actor of kind 0, 1 or 2 in the slot at the ring position, flipped when it
	 * moves in the positive direction.
	 */
	void initActor(byte slot, int position, byte kind) {
		this.actors[slot].kind = kind;
		// nextInt() % 2 is -1, 0 or 1, and only 1 gives speed +1. So roughly a quarter of flyers
		// start moving positive and the rest negative.
		byte b2 = (byte) (this.random.nextInt() % 2 > 0 ? 1 : -1);
		int i = 0;
		this.actors[slot].speed = b2;
		this.actors[slot].accel = ((byte) i);
		this.actors[slot].phase = 0;
		this.actors[slot].active = false;
		this.actors[slot].step = 1;
		this.actors[slot].rate = 0;
		this.actors[slot].onScreen = false;
		if (b2 > 0) {
			this.actors[slot].flip = DirectGraphics.FLIP_HORIZONTAL;
		} else
			this.actors[slot].flip = 0;
		// The start row falls between 20 and 69.
		i = this.random.nextInt() % 50;
		i = i >= 0 ? i : -i;
		this.actors[slot].position = position;
		this.actors[slot].distance = (i + 20);
		this.liveActors = ((byte) (this.liveActors + 1));
		switch (kind) {
		case 0:
			this.actors[slot].thrust = 2;
			break;
		case 1:
			// Kind 1 gets thrust 1 or 2 with equal odds, which sets how often update moves it
			// through stateDelays.
			i = this.random.nextInt() % 2 == 0 ? 1 : 2;
			this.actors[slot].thrust = ((byte) i);
			break;
		case 2:
			this.actors[slot].thrust = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up a ground or convoy actor standing with its sprite bottom on row 132. Kinds 6, 7 and
	 * 8 are marked not landed; all other kinds are marked landed.
	 */
	void initWalker(byte slot, int position, byte kind) {
		Motion localMotion = this.actors[slot];
		localMotion.kind = kind;
		localMotion.thrust = 1;
		localMotion.onScreen = false;
		localMotion.active = false;
		localMotion.phase = 0;
		int i = this.random.nextInt() > 0 ? 1 : -1;
		// Direction is random, with exceptions. On level 3 the convoy always moves negative, as
		// checkFinish expects. On level 9 kind 7 moves positive. On level 4 the ground actors move
		// negative.
		if ((kind == 8) || (kind == 6) || (kind == 7)) {
			localMotion.landed = false;
			if (this.game.levelIndex == 3) {
				localMotion.speed = -1;
			} else if ((this.game.levelIndex == 9) && (kind == 7)) {
				localMotion.speed = 1;
			} else
				localMotion.speed = ((byte) i);
		} else {
			localMotion.landed = true;
			if (this.game.levelIndex == 4) {
				localMotion.speed = -1;
			} else {
				localMotion.speed = ((byte) i);
			}
		}
		localMotion.accel = 0;
		if (localMotion.speed < 0) {
			localMotion.flip = 0;
		} else
			localMotion.flip = DirectGraphics.FLIP_HORIZONTAL;
		localMotion.position = position;
		localMotion.distance = (132 - this.sprites[kind].maxHeight);
		localMotion.step = 1;
		// The first shot time is spread by up to 24 ticks either way, so actors of one type do not
		// all fire on the same tick.
		localMotion.timeD = (this.tick + this.random.nextInt() % 25);
		this.liveActors = ((byte) (this.liveActors + 1));
	}

	/**
	 * Turns the slot into a moving shot of the given kind. The slot moves every tick (thrust 5)
	 * with the given horizontal speed and vertical accel.
	 */
	void spawnProjectile(byte slot, byte kind, int position, int distance, int speed, int accel) {
		Motion localMotion = this.actors[slot];
		this.liveActors = ((byte) (this.liveActors + 1));
		localMotion.kind = kind;
		localMotion.thrust = 5;
		localMotion.speed = ((byte) speed);
		localMotion.accel = ((byte) accel);
		localMotion.position = position;
		localMotion.distance = distance;
		localMotion.step = 1;
		localMotion.flip = 0;
		localMotion.timeC = this.tick;
		localMotion.timeA = this.tick;
		localMotion.active = false;
		// Shots start on screen so the removal check in update does not drop them before they are
		// first drawn.
		localMotion.onScreen = true;
	}

	/**
	 * The sprites resource is an unsigned count byte followed by that many modified UTF-8 strings;
	 * each string becomes a resource path by prefixing a slash. On a failure, the array keeps what
	 * was read, or stays as it was if it was never created.
	 */
	void loadSpriteNames() {
		int i = 0;
		try {
			DataInputStream isr = new DataInputStream(getClass().getResourceAsStream("sprites"));
			i = isr.readUnsignedByte();
			this.spriteNames = new String[i];
			for (int j = 0; j < i; j++)
				this.spriteNames[j] = ("/" + DataInputStream.readUTF(isr));
			isr.close();
			isr = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Advances the level by one tick. It first runs the gameOver message sequence, then each live
	 * actor's behaviour by kind, rebuilding drawOrder and actorOrder on the way. Finally it tests
	 * collisions on odd ticks and checks the level goal. A ground hit by the player may return
	 * early, which skips the rest of the tick.
	 */
	public void update() {
		// Both lists are rebuilt from scratch below, so resolveCollisions and drawRadar only see
		// this tick's entries.
		this.drawCount = 0;
		this.actorOrderCount = 0;
		this.tick += 1L;
		// The score display counts up by one point per tick until it reaches game.score.
		if (this.displayedScore < this.game.score)
			this.displayedScore += 1;
		// player.timeA holds the tick at which gameOver began. One tick later the wall-clock start
		// is taken; from the third tick on the message text is built; from the fifth, the state
		// change below waits out the rest of 1.5 s.
		if (this.gameOver) {
			if (this.tick - this.player.timeA == 1)
				this.messageStartMs = System.currentTimeMillis();
			if (this.showingMessage) {
				if (this.tick - this.player.timeA > 4) {
					// This call spins, yielding, until 1500 ms have passed since messageStartMs,
					// so the message stays up at least that long.
					while (System.currentTimeMillis() - this.messageStartMs < 1500L)
						Thread.yield();
					// The outcome flags are checked in this order. Each return hands control to
					// the screen through game.state.
					if (this.outOfLives) {
						this.game.state = GameScreen.STATE_RETRY;
						return;
					}
					if (this.completed) {
						if (this.game.levelIndex < GameScreen.MAX_STAGE) {
							this.game.state = GameScreen.STATE_NEXT;
						} else
							this.game.state = GameScreen.STATE_EXIT;
						return;
					}
					if (this.failed) {
						// A failed level costs a life and pauses when more than one life is left;
						// otherwise it leads to the retry state.
						if (this.game.lives > 1) {
							this.game.lives -= 1;
							this.game.state = GameScreen.STATE_PAUSE;
						} else
							this.game.state = GameScreen.STATE_RETRY;
						return;
					}
					// After a lost life with lives left, newRun puts the player back on the first
					// pad and clears gameOver, so play resumes within this level.
					if (this.lifeLost) {
						newRun();
						return;
					}
				}
				// Keeps paint redrawing the full HUD on every frame while the message shows.
				this.repaintAll = true;
			} else if (this.tick - this.player.timeA > 2) {
				// hudLine3 is only set on the level 10 branch, which also sets hudSmallFont, so the
				// small font exists whenever hudLine3 does.
				this.hudTextY = 55;
				this.hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				if (this.completed) {
					if (this.game.levelIndex == GameScreen.MAX_STAGE) {
						this.hudLine1 = this.game.host.loadStrings(54)[0];
						this.hudLine2 = this.game.host.loadStrings(71)[0];
						this.hudLine3 = this.game.host.loadStrings(72)[0];
						this.hudLine4 = this.game.host.loadStrings(73)[0];
						this.hudSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
						this.hudTextY = 25;
					} else {
						this.hudLine1 = this.game.host.loadStrings(50)[0];
						// On every third level, except the last, a second line is built from two
						// strings and the block moves up to make room for it.
						if (this.game.levelIndex % 3 == 0) {
							this.hudLine2 = (this.game.host.loadStrings(63)[0] + ": "
									+ this.game.host.loadStrings(63 + this.game.levelIndex / 3)[0]);
							this.hudTextY = 35;
						}
					}
				} else if (this.outOfLives) {
					this.hudLine1 = this.game.host.loadStrings(51)[0];
				} else if (this.failed) {
					this.hudLine1 = this.game.host.loadStrings(53)[0];
					if (this.game.lives == 1) {
						this.hudLine2 = this.game.host.loadStrings(51)[0];
						this.hudTextY = 35;
					}
				} else {
					this.hudLine1 = this.game.host.loadStrings(52)[0];
					this.hudLine2 = this.game.host.loadStrings(62)[0];
					this.hudTextY = 35;
				}
				// Each line is centred on x 64 by subtracting half its width in the chosen font.
				this.hudLine1X = (64 - (this.hudFont.stringWidth(this.hudLine1) >> 1));
				if (this.hudLine3 != null) {
					this.hudLine2X = (64 - (this.hudSmallFont.stringWidth(this.hudLine2) >> 1));
					this.hudLine3X = (64 - (this.hudSmallFont.stringWidth(this.hudLine3) >> 1));
					this.hudLine4X = (64 - (this.hudSmallFont.stringWidth(this.hudLine4) >> 1));
				} else
					this.hudLine2X = (this.hudLine2 == null
							? 0
							: 64 - (this.hudFont.stringWidth(this.hudLine2) >> 1));
				this.showingMessage = true;
			}
		}
		// Slots of kind 99 are free and skipped. The loop index is a byte, like actorCount.
		for (byte b = 0; b < this.actorCount; b = (byte) (b + 1)) {
			if (this.actors[b].kind == 99)
				continue;
			Motion localMotion = this.actors[b];
			byte kind = localMotion.kind;
			switch (kind) {
			// Kind 0 chases and shoots at the player; m is the ring distance to the player and i1
			// the row gap. Within 80 units, while heading toward the player, it fires at most
			// every 46 ticks and steers its height. Beyond 160 units, while heading away, it turns
			// round. In between, it cruises toward a random row.
			case 0: {
				this.drawOrder[(this.drawCount++)] = b;
				if (localMotion.step == 1) {
					// paint sets active when it draws the actor, so the two-frame animation
					// advances once per drawn frame and not while the actor is off screen.
					if (localMotion.active) {
						localMotion.phase = ((byte) ((localMotion.phase + 1) % 2));
						localMotion.active = false;
					}
					int m = angularDistance(b, 0);
					int i1 = localMotion.distance - this.player.distance;
					i1 = i1 < 0 ? -i1 : i1;
					if (m < 80L) {
						localMotion.rate = 0;
						// Heading toward the player means a positive speed with the player ahead
						// on the ring, or a negative speed with the player behind.
						boolean bool2 = wrapsAhead(localMotion.position, this.player.position);
						if (((localMotion.speed > 0) && (bool2)) || ((localMotion.speed < 0) && (!bool2))) {
							if (this.tick - localMotion.timeD > 45L) {
								// Fires a level shot when the rows overlap within the player's
								// height. Otherwise, if the player is more than 10 rows lower and
								// the slope is steep enough, it fires a shot with accel 5. For a
								// 30-row gap, m must be 49 or less: 300 / 50 is 6, which passes,
								// while 300 / 51 is 5, which does not.
								if (i1 < this.sprites[10].maxHeight) {
									trySpawn((byte) 21, b, 0);
									localMotion.timeD = this.tick;
								} else if (this.player.distance > localMotion.distance + 10 && i1 * 10 / (m + 1) > 5) {
									trySpawn((byte) 21, b, 5);
									localMotion.timeD = this.tick;
								}
							}
							// Between 40 and 80 units away it slows to thrust 1 when level with
							// the player, and it follows the player's row.
							if (m > 40L) {
								if (i1 < this.sprites[10].maxHeight) {
									localMotion.thrust = 1;
								} else
									localMotion.thrust = 2;
								if (localMotion.distance == this.player.distance) {
									localMotion.accel = 0;
								} else if (localMotion.distance < this.player.distance) {
									localMotion.accel = 1;
								} else
									localMotion.accel = -1;
							} else {
								// Closer than 40 units, it speeds up to thrust 2 and picks accel
								// -1 or 1 from the player's row.
								localMotion.thrust = 2;
								if (this.player.distance >= localMotion.distance) {
									if (this.player.distance - (this.sprites[10].maxHeight >> 1) > this.sprites[localMotion.kind].maxHeight >> 1) {
										localMotion.accel = -1;
									} else
										localMotion.accel = 1;
								} else
									localMotion.accel = 1;
							}
						} else
							localMotion.thrust = 2;
					} else if ((m < 10485760L) && (m > 160L)) {
						boolean bool2 = wrapsAhead(localMotion.position, this.player.position);
						// Far off and heading away, it starts a turn. drag holds the reversed
						// speed, which step 2 restores after four ticks.
						if (((localMotion.speed < 0) && (bool2)) || ((localMotion.speed > 0) && (!bool2))) {
							localMotion.thrust = 1;
							localMotion.drag = ((byte) -localMotion.speed);
							localMotion.step = 2;
							localMotion.phase = 2;
							localMotion.active = false;
							localMotion.timeB = this.tick;
							localMotion.timeA = this.tick;
						}
					} else {
						// rate is a target row from 11 to 89. moveActor moves toward it and clears
						// it on arrival, after which a new one is drawn here.
						if (localMotion.rate == 0) {
							localMotion.rate = (50 + this.random.nextInt() % 40);
							if (localMotion.distance < localMotion.rate) {
								localMotion.accel = 1;
							} else if (localMotion.distance > localMotion.rate)
								localMotion.accel = -1;
						}
						localMotion.thrust = 2;
					}
				} else if (localMotion.step == 2) {
					if (this.tick - localMotion.timeB > 3L) {
						localMotion.step = 1;
						localMotion.speed = localMotion.drag;
						localMotion.phase = 0;
						localMotion.thrust = 2;
					} else if (this.tick - localMotion.timeB > 2L) {
						localMotion.speed = 0;
						localMotion.phase = 2;
						localMotion.flip = (localMotion.drag > 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
					} else if (this.tick - localMotion.timeB > 1L)
						localMotion.phase = 3;
					localMotion.active = false;
				}
				// Movement is paced by thrust through stateDelays: the actor moves only when more
				// ticks than the delay have passed since its last move.
				if (this.tick - localMotion.timeC > this.stateDelays[localMotion.thrust]) {
					localMotion.timeC = this.tick;
					moveActor(b);
				}
				continue;
			}
			// Kind 1 behaves like kind 0, but it acts only while on screen. Instead of firing
			// shells, it drains the player's fuel directly when level with the player. mode
			// alternates between 0 and 1 while its gun flash shows and is -1 when it does not;
			// paint draws sprite 20 beside it for 0 and 1.
			case 1: {
				this.drawOrder[(this.drawCount++)] = b;
				if (localMotion.step == 1) {
					if (localMotion.active) {
						localMotion.phase = ((byte) (localMotion.phase + 1 & 1));
						if (localMotion.mode != -1) {
							localMotion.mode = ((byte) (localMotion.mode + 1 & 1));
						} else
							localMotion.mode = 0;
						localMotion.active = false;
					}
					if (localMotion.onScreen) {
						int m = angularDistance(b, 0);
						int j = localMotion.distance - this.player.distance;
						j = j < 0 ? -j : j;
						if (m < 80L) {
							localMotion.rate = 0;
							boolean bool2 = wrapsAhead(localMotion.position, this.player.position);
							if (((localMotion.speed > 0) && (bool2)) || ((localMotion.speed < 0) && (!bool2))) {
								if (m > 40L) {
									// Within half the player's height and between 40 and 80 units
									// away, every eighth tick costs the player 10 fuel and leaves
									// a tracer.
									if (j < this.sprites[10].maxHeight >> 1) {
										if (this.tick - localMotion.timeD > 7L) {
											consumeFuel(10);
											localMotion.timeD = this.tick;
											if (localMotion.mode == -1)
												localMotion.mode = 0;
											trySpawn((byte) 98, b, 0);
											localMotion.thrust = 1;
										}
										localMotion.thrust = 1;
										if (localMotion.mode == -1)
											localMotion.mode = 0;
									} else {
										localMotion.thrust = 2;
										localMotion.mode = -1;
									}
									// accel is 0 only when the actor is exactly 3 rows above the
									// player's row.
									if (localMotion.distance == this.player.distance - 3) {
										localMotion.accel = 0;
									} else if (localMotion.distance < this.player.distance) {
										localMotion.accel = 1;
									} else
										localMotion.accel = -1;
								} else {
									localMotion.thrust = 2;
									localMotion.mode = -1;
									if (this.player.distance - this.sprites[10].maxHeight > this.sprites[localMotion.kind].maxHeight) {
										localMotion.accel = -1;
									} else
										localMotion.accel = 1;
								}
							} else {
								localMotion.thrust = 2;
								localMotion.mode = -1;
							}
						} else if ((m < 240L) && (m > 160L)) {
							boolean bool2 = wrapsAhead(localMotion.position, this.player.position);
							if (((localMotion.speed < 0) && (bool2)) || ((localMotion.speed > 0) && (!bool2))) {
								localMotion.thrust = 1;
								localMotion.drag = ((byte) -localMotion.speed);
								localMotion.step = 2;
								localMotion.phase = 2;
								localMotion.active = false;
								localMotion.timeB = this.tick;
								localMotion.timeA = this.tick;
							}
						} else {
							if (localMotion.rate == 0) {
								localMotion.rate = (50 + this.random.nextInt() % 40);
								if (localMotion.distance < localMotion.rate) {
									localMotion.accel = 1;
								} else if (localMotion.distance > localMotion.rate)
									localMotion.accel = -1;
							}
							localMotion.thrust = 2;
						}
					}
				} else if (localMotion.step == 2) {
					if (this.tick - localMotion.timeB > 3L) {
						localMotion.step = 1;
						localMotion.speed = localMotion.drag;
						localMotion.phase = 0;
						localMotion.thrust = 2;
					} else if (this.tick - localMotion.timeB > 2L) {
						localMotion.speed = 0;
						localMotion.phase = 2;
						localMotion.flip = (localMotion.drag > 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
					} else if (this.tick - localMotion.timeB > 1L)
						localMotion.phase = 3;
					localMotion.active = false;
				}
				if (this.tick - localMotion.timeC > this.stateDelays[localMotion.thrust]) {
					localMotion.timeC = this.tick;
					moveActor(b);
				}
				continue;
			}
			// Kind 2 wanders. From 150 ticks after timeA, on every update it redraws a direction,
			// reversing about half the time, and about half the time it also draws a new accel of
			// -1, 0 or 1. Only a reversal resets timeA, so these draws repeat each tick until one
			// of them reverses.
			case 2: {
				this.drawOrder[(this.drawCount++)] = b;
				if (localMotion.step == 1) {
					if (localMotion.active) {
						localMotion.phase = ((byte) ((localMotion.phase + 1) % 2));
						localMotion.active = false;
					}
					if (this.tick - localMotion.timeA >= 150L) {
						localMotion.drag = (this.random.nextInt() > 0 ? localMotion.speed : (byte) -localMotion.speed);
						int k = this.random.nextInt() % 100;
						if ((k >= 0 ? k : -k) <= 50)
							localMotion.accel = ((byte) (this.random.nextInt() % 2));
						if (localMotion.drag * localMotion.speed < 0) {
							localMotion.step = 2;
							localMotion.phase = 2;
							localMotion.active = false;
							localMotion.timeB = this.tick;
							localMotion.timeA = this.tick;
						}
					}
				} else if (localMotion.step == 2) {
					if (this.tick - localMotion.timeB > 3L) {
						localMotion.step = 1;
						localMotion.speed = localMotion.drag;
						localMotion.phase = 0;
					} else if (this.tick - localMotion.timeB > 2L) {
						localMotion.speed = 0;
						localMotion.phase = 2;
						localMotion.flip = (localMotion.drag > 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
					} else if (this.tick - localMotion.timeB > 1L)
						localMotion.phase = 3;
					localMotion.active = false;
				}
				if (this.tick - localMotion.timeC > this.stateDelays[localMotion.thrust]) {
					localMotion.timeC = this.tick;
					moveActor(b);
				}
				continue;
			}
			// Ground kinds 3 and 4 draw a random direction every 150 ticks, except on level 4.
			// Kind 3 also fires a shell (97) at most every 46 ticks when within 100 units. The
			// doubled delay makes them move every third tick at thrust 1.
			case 3:
			case 4:
				this.drawOrder[(this.drawCount++)] = b;
				if (localMotion.active) {
					localMotion.phase = ((byte) ((localMotion.phase + 1) % 2));
					localMotion.active = false;
				}
				if ((this.tick - localMotion.timeA >= 150L) && (this.game.levelIndex != 4)) {
					localMotion.speed = (this.random.nextInt() > 0 ? localMotion.speed : (byte) -localMotion.speed);
					if (localMotion.speed < 0) {
						localMotion.flip = 0;
					} else
						localMotion.flip = DirectGraphics.FLIP_HORIZONTAL;
					localMotion.timeA = this.tick;
				}
				if ((kind == 3) && (angularDistance(b, 0) < 100L) && (this.tick - localMotion.timeD > 45L)) {
					trySpawn((byte) 97, b, 0);
					localMotion.timeD = this.tick;
				}
				if (this.tick - localMotion.timeC > (this.stateDelays[localMotion.thrust] << 1)) {
					localMotion.advance();
					localMotion.timeC = this.tick;
				}
				continue;
			case 5: {
				this.drawOrder[(this.drawCount++)] = b;
				// m is the ring distance times 1000, and j is the row gap, positive when the
				// player is higher. The tests compare j / distance with 1.732 and 0.577: frame 2
				// above 60 degrees, frame 1 between 30 and 60, frame 0 below. For a distance of 50
				// and a gap of 40, 40 * 1732 = 69280 exceeds 50000 but 40 * 577 does not, which
				// gives frame 1.
				int m = angularDistance(0, b) * 1000;
				int j = localMotion.distance - this.player.distance;
				byte n;
				// aim upward, diagonally or level depending on the height/range ratio
				if (j * 577 > m) {
					n = 2;
				} else if (j * 1732 > m) {
					n = 1;
				} else
					n = 0;
				if (localMotion.onScreen) {
					// Fires at most every 101 ticks when within 70 units, that is, when m is below
					// 70000.
					if ((m < 70000L) && (this.tick - localMotion.timeD > 100L)) {
						trySpawn((byte) 19, b, n);
						localMotion.timeD = this.tick;
					}
					// Aim frames run from 0 to 4, so 4 - n mirrors the aim when the player is on
					// the other side, and mirrors it again for a flipped sprite.
					if (wrapsAhead(localMotion.position, this.player.position))
						n = (byte) (4 - n);
					if (localMotion.flip != 0)
						n = (byte) (4 - n);
					localMotion.phase = n;
					localMotion.active = false;
				}
				if (this.tick - localMotion.timeC > (this.stateDelays[localMotion.thrust] << 1)) {
					localMotion.timeC = this.tick;
					localMotion.advance();
				}
				continue;
			}
			// Convoy kinds 6 and 7 are attackers in actorOrder. Kind 6 fires a shell when a random
			// draw of 6 to 9 comes up, about one tick in five, and at most every 46 ticks.
			case 6:
			case 7:
				this.actorOrder[(this.actorOrderCount++)] = b;
				if (localMotion.active) {
					if (kind != 8)
						localMotion.phase = ((byte) ((localMotion.phase + 1) % 2));
					localMotion.active = false;
				}
				if ((kind == 6) && (this.random.nextInt() % 10 > 5) && (this.tick - localMotion.timeD > 45L)) {
					trySpawn((byte) 97, b, 0);
					localMotion.timeD = this.tick;
				}
				if (this.tick - localMotion.timeC > (this.stateDelays[localMotion.thrust] << 1)) {
					localMotion.advance();
					localMotion.timeC = this.tick;
				}
				continue;
			// Kind 8 fires along its frame every 101 ticks, with frames 3 and 4 mapped to 1 and 0
			// by % 2. Its aim drifts one frame up with a 1 % chance per tick and one frame down
			// with another 1 %, staying within 0 to 4.
			case 8: {
				this.actorOrder[(this.actorOrderCount++)] = b;
				if (localMotion.active) {
					localMotion.active = false;
				}
				if (this.tick - localMotion.timeC > (this.stateDelays[localMotion.thrust] << 1)) {
					localMotion.advance();
					localMotion.timeC = this.tick;
				}
				if (this.tick - localMotion.timeD > 100L) {
					trySpawn((byte) 19, b, (localMotion.phase < 3) ? localMotion.phase : localMotion.phase % 2);
					localMotion.timeD = this.tick;
				}
				int k = this.random.nextInt() % 100;
				k = k < 0 ? -k : k;
				if (k < 1) {
					localMotion.phase = (localMotion.phase == 4 ? (byte) 4 : (byte) (localMotion.phase + 1));
				} else if (k < 2)
					localMotion.phase = (localMotion.phase == 0 ? (byte) 0 : (byte) (localMotion.phase - 1));
				localMotion.timeA = this.tick;
				continue;
			}
			// Player step codes seen here: 4 shows frames 10/11 at speed 0 and 0/1 otherwise; 1
			// shows frames 3/4; 2 is a four-tick turn that ends in step 4 at speed drag; 8 is a
			// five-tick change that ends in step 1 at thrust 1 when drag is positive, or in step 4
			// at thrust 0 otherwise; 32 is the four-tick recovery after a ground hit.
			case 10: {
				this.actorOrder[(this.actorOrderCount++)] = b;
				if (localMotion.step == 4) {
					if (localMotion.active) {
						if (localMotion.speed == 0) {
							localMotion.phase = ((byte) (10 + (localMotion.phase + 1) % 2));
						} else
							localMotion.phase = ((byte) ((localMotion.phase + 1) % 2));
						localMotion.active = false;
					}
				} else if (localMotion.step == 1) {
					if (localMotion.active) {
						localMotion.phase = ((byte) (3 + localMotion.phase % 2));
						localMotion.active = false;
					}
				} else if (localMotion.step == 2) {
					if (this.tick - localMotion.timeB > 3L) {
						localMotion.step = 4;
						localMotion.speed = localMotion.drag;
						if (localMotion.speed == 0) {
							localMotion.phase = 10;
							localMotion.active = false;
							localMotion.flip = 0;
						} else {
							localMotion.phase = 1;
							localMotion.active = false;
						}
					} else if (this.tick - localMotion.timeB > 2L) {
						if (localMotion.drag == 0) {
							localMotion.phase = 7;
						} else
							localMotion.phase = 5;
						localMotion.active = false;
					} else if (this.tick - localMotion.timeB > 1L) {
						if (localMotion.drag == 0) {
							localMotion.phase = 6;
						} else
							localMotion.phase = 6;
						localMotion.active = false;
					} else if (this.tick - localMotion.timeB > 0L) {
						if (localMotion.drag == 0) {
							localMotion.phase = 5;
						} else
							localMotion.phase = 7;
						localMotion.active = false;
					}
				} else if (localMotion.step == 8) {
					if (this.tick - localMotion.timeB > 4L) {
						if (localMotion.drag > 0) {
							localMotion.phase = 3;
							localMotion.active = false;
							localMotion.step = 1;
							localMotion.thrust = 1;
						} else {
							localMotion.phase = 0;
							localMotion.active = false;
							localMotion.step = 4;
							localMotion.thrust = 0;
						}
					} else if (this.tick - localMotion.timeB > 1L) {
						localMotion.phase = 2;
						localMotion.active = false;
					}
				} else if (localMotion.step == 32) {
					if (this.tick - localMotion.timeB > 3L) {
						localMotion.phase = 10;
						localMotion.step = 4;
					} else if (this.tick - localMotion.timeB > 2L) {
						localMotion.phase = 8;
					} else if (this.tick - localMotion.timeB > 1L)
						localMotion.phase = 9;
					localMotion.active = false;
				}
				int i = 0;
				// The player moves thrust steps per tick, and each step is checked against the
				// ground. A clear step scrolls the background and the clouds with it; thrust 0
				// means no steps.
				while (i < this.player.thrust) {
					this.player.advance();
					if (clearsGround(b)) {
						this.game.tileBackground.scroll(localMotion.speed);
						this.cloudScroll += this.player.speed;
						i++;
						continue;
					}
					// With no ammo, a ground hit costs 150 fuel, more than the 100 that fuel can
					// hold. Unless consumeFuel returns early for starting or gameOver, it costs a
					// life.
					if (this.ammo == 0) {
						consumeFuel(150);
						// Returning here ends the whole tick, so the later actors, the collision
						// test and checkFinish wait for the next update.
						return;
					}
					int k;
					// Otherwise the crash leaves an explosion at the player's leading side and
					// charges 30 fuel per thrust level.
					if (this.player.speed > 0) {
						k = this.player.position + this.sprites[10].widths[this.player.phase] - 15 + 1024 & 1023;
					} else
						k = this.player.position - 10 + 1024 & 1023;
					trySpawn((byte) 12, k, this.player.distance);
					consumeFuel(this.player.thrust * 30);
					// If the player survives, it bounces back two units, stops and plays the step
					// 32 recovery frames.
					if (!this.gameOver) {
						this.player.thrust = 0;
						this.player.phase = 7;
						this.player.active = false;
						this.player.step = 32;
						this.player.position -= this.player.speed;
						this.player.position -= this.player.speed;
						this.player.speed = 0;
						this.player.timeB = this.tick;
					}
					break;
				}
				localMotion.timeC = this.tick;
				// k is the player's centre measured against the background scroll. At rest it is
				// pulled toward 64. Moving negative keeps it at 83 or more, and moving positive
				// keeps it at 45 or less, which leaves more room ahead of the player.
				int k = localMotion.position - this.game.tileBackground.scrollX + 1024
						+ (this.sprites[10].widths[this.player.phase] >> 1) & 1023;
				if (localMotion.speed == 0) {
					if (k > 64) {
						this.game.tileBackground.scroll(1);
					} else if (k < 64)
						this.game.tileBackground.scroll(-1);
				} else if (localMotion.speed == -1) {
					if (k < 83)
						this.game.tileBackground.scroll(-1);
				} else if ((localMotion.speed == 1) && (k > 45))
					this.game.tileBackground.scroll(1);
				// Keeps the player's distance about 25 rows below tileBackground.scrollY.
				if (localMotion.distance - this.game.tileBackground.scrollY > 25) {
					this.game.tileBackground.moveVertical(1);
				} else if (localMotion.distance - this.game.tileBackground.scrollY < 25)
					this.game.tileBackground.moveVertical(0);
				// On a pad, each tick refills at most one point each of ammo (to 100), missiles
				// (to 24, except on level 5) and fuel (to 100). Sound 1 plays while anything grew
				// and is stopped once all are full. continue skips the shared move at the bottom
				// of the loop.
				if (checkRoadAhead()) {
					if (this.tick - this.lastStrikeTick > 0L) {
						boolean bool1 = false;
						if (this.ammo < 100) {
							this.ammo += 1;
							bool1 = true;
						}
						if ((this.game.levelIndex != 5) && (this.missiles < 24)) {
							bool1 = true;
							this.missiles += 1;
						}
						if (this.fuel < 100) {
							if (++this.fuel > 20)
								this.lowFuelWarned = false;
							bool1 = true;
						}
						this.lastStrikeTick = this.tick;
						if (bool1) {
							boolean bool2 = this.game.loader.sound.getState() != 0;
							if (bool2)
								this.game.loader.play(1, 255, false);
							continue;
						}
						if (this.game.loader.currentSound == 1) {
							this.game.loader.reset();
						}
					}
					continue;
				}
				// Off a pad, ammo drains by one every 11 ticks, so a full 100 lasts 1100 ticks.
				if (this.tick - this.lastStrikeTick > 10L)
					trimAmmo();
				continue;
			}
			// Explosion kind 12 steps its frame when the ticks since timeC reach 2, 4, 6, 8 and
			// 10, moving by advance on each step, and frees its slot when the frame passes 4.
			case 12:
				if (this.tick - localMotion.timeC >= (localMotion.phase + 1) * 10L / 5) {
					localMotion.phase = ((byte) (localMotion.phase + 1));
					localMotion.active = false;
					localMotion.advance();
					if (localMotion.phase > 4) {
						localMotion.kind = 99;
						this.liveActors = ((byte) (this.liveActors - 1));
					}
				}
				continue;
			// Kind 13 steps at 1, 2, 4, 5, 7, 8 and 10 ticks, from (phase + 1) * 10 / 7, and ends
			// past frame 6.
			case 13:
				if (this.tick - localMotion.timeC >= (localMotion.phase + 1) * 10L / 7) {
					localMotion.phase = ((byte) (localMotion.phase + 1));
					localMotion.active = false;
					if (localMotion.phase > 6) {
						localMotion.kind = 99;
						this.liveActors = ((byte) (this.liveActors - 1));
					}
				}
				continue;
			// Kind 14 steps at 1, 2, 3, 5, 6, 7, 8 and 10 ticks and ends past frame 7.
			case 14:
				if (this.tick - localMotion.timeC >= (localMotion.phase + 1) * 10L / 8) {
					localMotion.phase = ((byte) (localMotion.phase + 1));
					localMotion.active = false;
					if (localMotion.phase > 7) {
						localMotion.kind = 99;
						this.liveActors = ((byte) (this.liveActors - 1));
					}
				}
				continue;
			case 16:
				this.drawOrder[(this.drawCount++)] = b;
				continue;
			// A missile lives for 30 ticks while on screen. At row 132 or below it turns into a
			// kind 14 explosion, shifted by 26 rows and 7 units. Either way it stays listed as an
			// attacker for this tick and moves by the shared step at the bottom of the loop.
			case 18:
				if (this.tick - localMotion.timeA <= 30L && localMotion.onScreen) {
					if (localMotion.distance >= 132) {
						localMotion.kind = 14;
						localMotion.step = 16;
						localMotion.distance -= 26;
						localMotion.position = localMotion.position - 7 + 1024 & 1023;
						localMotion.flip = 0;
						localMotion.phase = 0;
						localMotion.active = false;
						localMotion.timeC = this.tick;
					}
					this.actorOrder[(this.actorOrderCount++)] = b;
					break;
				}
				localMotion.kind = 99;
				this.liveActors = ((byte) (this.liveActors - 1));
				continue;
			case 19:
			case 21:
				// Shells and turret shots are freed once off screen, explode in the air after 30
				// ticks, and burst at row 132. Landed ones go into drawOrder, where attackers can
				// hit them; the others go into actorOrder.
				if (!localMotion.onScreen) {
					localMotion.kind = 99;
					this.liveActors = ((byte) (this.liveActors - 1));
					continue;
				}
				if (this.tick - localMotion.timeA > 30L) {
					explodeActor(b, true);
					break;
				}
				if (localMotion.distance >= 132) {
					localMotion.kind = 14;
					localMotion.step = 16;
					localMotion.distance -= 26;
					localMotion.position = localMotion.position - 7 + 1024 & 1023;
					localMotion.phase = 0;
					localMotion.active = false;
					localMotion.timeC = this.tick;
					break;
				}
				if (localMotion.landed) {
					this.drawOrder[(this.drawCount++)] = b;
					break;
				}
				this.actorOrder[(this.actorOrderCount++)] = b;
				break;
			// A tracer is freed 35 ticks after it appeared.
			case 98:
				if (this.tick - localMotion.timeA > 35L) {
					localMotion.kind = 99;
					this.liveActors = ((byte) (this.liveActors - 1));
					continue;
				}
				break;
			default:
				break;
			}
			// Shared move for the kinds that broke out of the switch, paced by thrust in the same
			// way as the flyers.
			if (this.tick - localMotion.timeC > this.stateDelays[localMotion.thrust]) {
				localMotion.timeC = this.tick;
				localMotion.advance();
			}
		}
		// Collisions are tested only on odd ticks.
		if ((this.tick & 1) != 0)
			resolveCollisions();
		checkFinish();
	}

	/**
	 * Decides whether the level's goal has been met. A met goal sets gameOver and completed, which
	 * update turns into STATE_NEXT (STATE_EXIT on level 10). Nothing is checked once failed is set.
	 */
	void checkFinish() {
		if (this.failed)
			return;
		int i;
		// On level 3 the convoy leader in targetIndex must travel 768 units in the negative
		// direction from its start in timeA. From a start of 500, position 756 gives (500 + 1024 -
		// 756) % 1024 = 768 and finishes the level.
		if (this.game.levelIndex == 3) {
			if ((int) ((this.actors[this.targetIndex].timeA + 1024 - this.actors[this.targetIndex].position)
					% 1024) < 768)
				return;
		} else if ((this.game.levelIndex != 5) && (this.game.levelIndex != 10)) {
			if (this.game.levelIndex == 9) {
				if (this.runTicks < this.timeLimitMs)
					return;
				// Level 9: once the time limit is reached, a kind 7 actor is spawned once at the
				// target track object. typeCount[7], 0 until then, guards that single spawn. After
				// that, the actor must travel 768 units in the positive direction.
				if (this.typeCount[7] == 0) {
					this.sprites[7] = new Sprite("/truckB");
					this.typeCount[7] = 1;
					int curIndex = this.trackObjects[this.targetIndex].position;
					this.targetIndex = trySpawn((byte) 7, curIndex, 0);
					this.actors[this.targetIndex].timeA = curIndex;
					return;
				}
				// With timeA 100, position 868 gives (1024 + 868 - 100) & 1023 = 768, which meets
				// the goal.
				if ((int) (1024 + this.actors[this.targetIndex].position - this.actors[this.targetIndex].timeA
						& 1023) < 768)
					return;
			} else {
				// Any other level finishes once no type has kills left to make.
				for (i = 0; i < 9; i++)
					if (this.typeMaxAllowed[i] > 0)
						return;
			}
		} else if (this.runTicks < this.timeLimitMs)
			return;
		// The first call that meets the goal sets the flags and starts the message timer; later
		// calls change nothing.
		if (!this.gameOver) {
			this.gameOver = true;
			this.completed = true;
			this.game.loader.play(6, 255, false);
			this.player.timeA = this.tick;
		}
	}

	/**
	 * Moves a flying actor one unit along its speed and one row by its accel. It first checks the
	 * ground cell under its leading edge one step ahead and forces a climb if the sprite would
	 * reach it. After that, moving down is limited by the ground surface or row 80, whichever
	 * comes first, and moving up stops at row 15.
	 */
	void moveActor(byte slot) {
		Motion motion = this.actors[slot];
		int i = motion.position + motion.speed;
		// The leading edge is the left side when moving negative and the right side otherwise.
		int j = motion.speed == -1 ? 0 : 1;
		int k = this.trackHeights[((i + this.sprites[motion.kind].widths[motion.phase] * j + 1024) % 1024 >> 3)];
		k = 144 - k;
		if (k < motion.distance + motion.accel + this.sprites[motion.kind].maxHeight) {
			motion.accel = -1;
			motion.rate = 0;
		}
		motion.position = ((i + 1024) % 1024);
		k = 144 - this.trackHeights[(motion.position >> 3)];
		k = k > 80 ? 80 : k;
		// While a target row is held in rate, accel moves the actor without the ground check until
		// it arrives, and then both are cleared.
		if (motion.rate != 0) {
			if (motion.distance != motion.rate) {
				motion.distance += motion.accel;
			} else {
				motion.rate = 0;
				motion.accel = 0;
			}
		} else if (motion.accel > 0) {
			if (k > motion.distance + motion.accel + this.sprites[motion.kind].maxHeight) {
				motion.distance += motion.accel;
			} else
				motion.accel = 0;
		} else if (motion.accel < 0) {
			if (15 < motion.distance + motion.accel) {
				motion.distance += motion.accel;
			} else
				motion.accel = 0;
		}
	}

	/**
	 * Draws the 128 by 109 playfield, then the HUD strip below it and, once it has been set up,
	 * the message overlay. Actors are drawn from the last slot down, so the player in slot 0 comes
	 * out on top. Each drawn actor gets screenX, onScreen and active set for update to use on the
	 * next tick.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, 128, 109);
		drawClouds();
		drawTrackObjects();
		int scrollX = this.game.tileBackground.scrollX;
		for (byte b = (byte) (this.actorCount - 1); b >= 0; b = (byte) (b - 1)) {
			if (this.actors[b].kind != 99) {
				Motion localMotion = this.actors[b];
				byte kind = localMotion.kind;
				// onScreen is cleared here and set again only for actors that are on screen. update
				// uses it to gate AI and to free shots.
				localMotion.onScreen = false;
				if (kind == 98) {
					// A tracer is drawn as a two-pixel line when it lies within 130 pixels of the
					// left edge after scrolling.
					int i = localMotion.position + 2 - scrollX + 1024 & 1023;
					if (i <= 130) {
						localMotion.screenX = i - 2;
						localMotion.onScreen = true;
						g.drawLine(localMotion.screenX, localMotion.distance - this.game.tileBackground.scrollY,
								localMotion.screenX + 1, localMotion.distance - this.game.tileBackground.scrollY);
					}
				} else {
					short maxWidth = this.sprites[kind].maxWidth;
					// Adding maxWidth before wrapping lets a sprite that is partly off the left
					// edge still count, so screenX ends up between -maxWidth and 128. With
					// maxWidth 20, scrollX 1000 and position 5, j is 49 and screenX is 29.
					int j = localMotion.position + maxWidth - scrollX + 1024 & 1023;
					if (j <= 128 + maxWidth) {
						localMotion.screenX = j - maxWidth;
						localMotion.onScreen = true;
						localMotion.active = true;
						if (b == 0) {
							// The player is not drawn while lifeLost is set.
							if (this.lifeLost)
								continue;
							// blink the player while the respawn protection lasts
							if (this.starting && !this.game.codeUnlocked) {
								// Protection ends 50 ticks after startTick. Until then, frames
								// within 300 ms of the phase start are skipped and frames from 300
								// to 600 ms are drawn; after that a new phase begins, so the
								// player shows about half the time.
								if (this.tick - this.startTick > 50L) {
									this.starting = false;
								} else if (this.lastClickMs != 0L) {
									if (System.currentTimeMillis() - this.lastClickMs > 600L) {
										this.lastClickMs = 0L;
									} else if (System.currentTimeMillis() - this.lastClickMs < 300L) {
										continue;
									}
								} else {
									this.lastClickMs = System.currentTimeMillis();
								}
							}
						}
						Sprite localSprite = this.sprites[kind];
						localSprite.frame = localMotion.phase;
						localSprite.flip = localMotion.flip;
						localSprite.x = ((short) localMotion.screenX);
						localSprite.y = ((short) (localMotion.distance - this.game.tileBackground.scrollY));
						localSprite.draw();
						if (kind == 10) {
							// While fuel is low, sprite 11 is drawn beside the player, on the side
							// set by its flip, alternating between two frames.
							if (this.lowFuelWarned) {
								localSprite = this.sprites[11];
								if (this.player.flip == 0) {
									localSprite.x = ((short) (this.player.screenX - 13));
									localSprite.flip = 0;
								} else {
									localSprite.x = ((short) (this.player.screenX + this.sprites[10].widths[this.player.phase]
											- (localSprite.widths[this.headlightPhase] - 13)));
									localSprite.flip = DirectGraphics.FLIP_HORIZONTAL;
								}
								localSprite.y = ((short) (this.player.distance - this.game.tileBackground.scrollY));
								localSprite.frame = this.headlightPhase;
								localSprite.draw();
								this.headlightPhase = ((byte) ((this.headlightPhase + 1) % 2));
							}
						} else if ((kind == 1) && (localMotion.mode != -1)) {
							int m = localMotion.flip;
							localSprite = this.sprites[20];
							if (m != 0) {
								localSprite.x = (short) (localMotion.screenX + 24);
							} else
								localSprite.x = (short) (localMotion.screenX + (this.sprites[1].widths[localMotion.phase] - 24)
										- localSprite.widths[0]);
							localSprite.y = ((short) (this.sprites[1].y + 10));
							localSprite.flip = m;
							localSprite.frame = localMotion.phase;
							localSprite.draw();
						}
					}
				}
			}
		}
		if (this.showFps)
			drawFps(g);
		// The full-screen clip is set only every fourth tick or when repaintAll asks for it, and
		// the radar is redrawn only then.
		if (((this.tick & 0x3) == 0) || (this.repaintAll))
			g.setClip(0, 0, 128, 128);
		GameScreen.directGraphics.drawImage(this.interfaceImage, 0, 103, 20, 0);
		if (((this.tick & 0x3) == 0) || (this.repaintAll)) {
			drawRadar(g);
			this.repaintAll = false;
		}
		int digits = 0;
		// Digits are drawn right to left from a strip of 6-pixel glyphs: drawing the strip at x -
		// 6d through a 6-pixel clip at x shows digit d. The number is centred in a 43-pixel field
		// that starts at x 42. For 250, scoreX starts at 42 + 12 + 12 = 66, which puts 0 at 66, 5
		// at 60 and 2 at 54.
		long l1 = this.displayedScore;
		while (l1 > 0L) {
			l1 /= 10L;
			digits++;
		}
		if (digits == 0)
			digits = 1;
		l1 = this.displayedScore;
		int scoreX = 42 + (43 - 6 * digits >> 1) + 6 * (digits - 1);
		while (digits > 0) {
			g.setClip(scoreX, 102, 6, 10);
			GameScreen.directGraphics.drawImage(this.digitsImage, (int) (scoreX - l1 % 10L * 6L), 102, 20, 0);
			scoreX -= 6;
			l1 /= 10L;
			digits--;
		}
		g.setClip(2, 120, 6, 10);
		// Lives are shown as a single digit at x 2.
		GameScreen.directGraphics.drawImage(this.digitsImage, 2 - this.game.lives * 6, 120, 20, 0);
		// Missiles take one digit below 10 and two digits otherwise.
		if (this.missiles < 10) {
			g.setClip(119, 120, 6, 10);
			GameScreen.directGraphics.drawImage(this.digitsImage, 119 - this.missiles * 6, 120, 20, 0);
		} else {
			g.setClip(116, 120, 6, 10);
			GameScreen.directGraphics.drawImage(this.digitsImage, 116 - this.missiles / 10 * 6, 120, 20, 0);
			g.setClip(121, 120, 6, 10);
			GameScreen.directGraphics.drawImage(this.digitsImage, 121 - this.missiles % 10 * 6, 120, 20, 0);
		}
		// The ammo bar is revealed from the right, 40 pixels at full: 50 of 100 starts the clip at
		// x 107. The fuel bar grows from the left in the same way, 40 * fuel / 100 pixels wide.
		int maxAmmo = this.game.levelIndex == 5 ? 200 : 100;
		g.setClip(127 - 40 * this.ammo / maxAmmo, 2, 106, 127);
		GameScreen.directGraphics.drawImage(this.rightBarImage, 87, 106, 20, 0);
		g.setClip(1, 106, 40 * this.fuel / 100, 2);
		GameScreen.directGraphics.drawImage(this.leftBarImage, 1, 106, 20, 0);
		// Below 20 ammo, a warning image is loaded the first time it is needed and drawn through a
		// clip that shrinks and grows by one pixel per frame. If the image cannot be loaded, paint
		// returns here without drawing the message overlay.
		if (this.ammo < 20) {
			if (this.warningImage == null)
				try {
					this.warningImage = Image.createImage("/warning.png");
				} catch (Exception e) {
					return;
				}
			this.shakeOffset += this.shakeDirection;
			if (this.shakeOffset > 3)
				this.shakeDirection = -1;
			else if (this.shakeOffset < 0)
				this.shakeDirection = 1;
			g.setClip(92 + this.shakeOffset + 1, 103 + this.shakeOffset, 31 - (this.shakeOffset << 1),
					6 - (this.shakeOffset << 1));
			g.drawImage(this.warningImage, 92, 103, 20);
		}
		if (this.showingMessage) {
			g.setClip(0, 0, 128, 128);
			int[] xs = { 0, 128, 128, 0 };
			int[] ys = { 0, 0, 128, 128 };
			// The number of ticks since gameOver, plus 4, is shifted into the top four bits, the
			// alpha of the ARGB colour, so the overlay's alpha rises with each tick; two ticks in,
			// the value is 6 << 28.
			int alpha = (int) (this.tick - this.player.timeA + 4 << 28);
			GameScreen.directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0x800004F | alpha);
			// flashAlpha climbs from 100 to 227 and then stays at 255.
			if (this.flashAlpha + 127 < 255) {
				this.flashAlpha += 127;
			} else
				this.flashAlpha = 255;
			// Each line is drawn five times: four black passes at the offsets in game.offsetX and
			// game.offsetY form an outline, and the fifth, in the outcome's colour, goes on top.
			for (int outline = 0; outline < 5; outline++) {
				if (outline == 4) {
					if (this.completed) {
						if (this.game.levelIndex < GameScreen.MAX_STAGE) {
							g.setColor(0, this.flashAlpha, 255 - this.flashAlpha);
						} else
							g.setColor(255 - this.flashAlpha, this.flashAlpha, this.flashAlpha);
					} else if (this.lifeLost) {
						g.setColor(this.flashAlpha, 255 - this.flashAlpha, 0);
					} else
						g.setColor(this.flashAlpha, 100, 255 - this.flashAlpha);
				} else {
					g.setColor(0, 0, 0);
				}
				int extraY = 0;
				g.setFont(this.hudFont);
				g.drawString(this.hudLine1, this.hudLine1X + this.game.offsetX[outline],
						this.hudTextY + this.game.offsetY[outline], 0x14);
				// With the four-line final message, the lower lines use the small font and 15
				// extra pixels of spacing each, so from hudTextY 25 the lines land at 25, 60, 75
				// and 90.
				if (this.hudLine2 != null) {
					if (this.hudLine3 != null) {
						g.setFont(this.hudSmallFont);
						extraY = 15;
					}
					g.drawString(this.hudLine2, this.hudLine2X + this.game.offsetX[outline],
							this.hudTextY + 20 + extraY + this.game.offsetY[outline], 0x14);
				}
				if (this.hudLine3 != null) {
					g.drawString(this.hudLine3, this.hudLine3X + this.game.offsetX[outline],
							this.hudTextY + 20 + extraY * 2 + this.game.offsetY[outline], 0x14);
					g.drawString(this.hudLine4, this.hudLine4X + this.game.offsetX[outline],
							this.hudTextY + 20 + extraY * 3 + this.game.offsetY[outline], 0x14);
				}
			}
		}
	}

	/**
	 * Draws the clouds within 120 ring units of the player, placed on screen relative to the
	 * player's own screen x. Clouds 0 to 6 use frame 1 and scroll at 20/32 of cloudScroll; the
	 * rest use frame 0 at 16/32. For example, a cloudScroll of 64 moves the first group by 40
	 * units.
	 */
	void drawClouds() {
		Sprite localSprite = this.sprites[9];
		int k;
		for (int i = 0; i < 15; i++) {
			if (i < 7) {
				localSprite.frame = 1;
				k = 20;
			} else {
				localSprite.frame = 0;
				k = 16;
			}
			int j = (int) (this.cloudX[i] + (this.cloudScroll * k >> 5) + 1024 & 1023);
			k = j - this.player.position;
			k = k > 0 ? k : -k;
			// Takes the shorter way round the ring, so a difference of 980 becomes 44.
			k = k > 1024 - k ? 1024 - k : k;
			if (k <= 120) {
				int m = this.player.position - this.game.tileBackground.scrollX + 1024 & 1023;
				if (wrapsAhead(j, this.player.position)) {
					localSprite.x = ((short) (m - k));
				} else
					localSprite.x = ((short) (m + k));
				localSprite.y = ((short) (this.cloudY[i] - this.game.tileBackground.scrollY));
				localSprite.draw();
			}
		}
	}

	/**
	 * Draws the visible track objects with the same wrap test as paint and lists them in
	 * visibleIndices for the collision tests. Kinds 23 and 25 are drawn but never listed, so shots
	 * pass through them.
	 */
	void drawTrackObjects() {
		int scrollX = this.game.tileBackground.scrollX;
		this.visibleTrackCount = 0;
		for (byte b = 0; b < this.trackCount; b = (byte) (b + 1))
			if (this.trackObjects[b].kind != 99) {
				Motion localMotion = this.trackObjects[b];
				Sprite localSprite = this.sprites[localMotion.kind];
				localMotion.onScreen = false;
				short j = localSprite.maxWidth;
				int i = localMotion.position + j - scrollX + 1024 & 1023;
				if (i <= 128 + j) {
					localMotion.screenX = i - j;
					localMotion.onScreen = true;
					localMotion.active = true;
					if ((localMotion.kind != 23) && (localMotion.kind != 25))
						this.visibleIndices[(this.visibleTrackCount++)] = b;
					localSprite.x = ((short) localMotion.screenX);
					localSprite.y = ((short) (localMotion.distance - this.game.tileBackground.scrollY));
					localSprite.draw();
				}
			}
	}

	/**
	 * Maps the slot to the type whose cumulative count range contains it, and returns 99
	 * for slots past the typed total. With level 1 counts 0, 1, 4, 1, 1: slot 1 gets type 1, slots
	 * 2 to 5 get type 2, and slot 6 gets type 3.
	 */
	byte nearestType(byte typedTotal, byte slot) {
		if (slot > typedTotal)
			return 99;
		int b1 = 0;
		byte b2 = 0;
		while ((b1 + this.typeCount[b2] < slot) && (b2 < 9)) {
			b1 += this.typeCount[b2];
			b2 = (byte) (b2 + 1);
		}
		return b2;
	}

	/**
	 * Does nothing on a pad or with no ammo. In flight (step 1), it adds thrust up to 3 when
	 * moving positive, otherwise removes thrust, and at thrust 1 it starts the step 8 sequence.
	 * From step 4 it starts a turn or take-off, depending on the current speed. steerLeft mirrors
	 * this with the signs and flip values swapped.
	 */
	public void steerRight() {
		if (checkRoadAhead())
			return;
		if (this.ammo == 0)
			return;
		if (this.player.step == 1) {
			if (this.player.speed > 0) {
				this.player.thrust = (this.player.thrust == 3 ? (byte) 3 : (byte) (this.player.thrust + 1));
			} else if (this.player.thrust > 1) {
				this.player.thrust = ((byte) (this.player.thrust - 1));
			} else {
				// Pushing against the flight direction at thrust 1 starts step 8 with drag -1,
				// which update ends in step 4 at thrust 0.
				this.player.step = 8;
				this.player.drag = -1;
				this.player.timeB = this.tick;
				this.player.phase = 3;
				this.player.active = false;
			}
		} else if (this.player.step == 4) {
			// From step 4, pushing the way the player already moves starts step 8 toward flight at
			// thrust 1. Pushing against it turns to a stop (drag 0), and from standstill it turns
			// to face and move this way (drag 1).
			if (this.player.speed > 0) {
				this.player.step = 8;
				this.player.drag = 1;
				this.player.speed = 1;
				this.player.thrust = 1;
				this.player.flip = 0;
				this.player.timeB = this.tick;
				this.player.phase = 1;
				this.player.active = false;
			} else if (this.player.speed < 0) {
				this.player.step = 2;
				this.player.drag = 0;
				this.player.timeB = this.tick;
				this.player.phase = 1;
				this.player.active = false;
			} else {
				this.player.step = 2;
				this.player.drag = 1;
				this.player.flip = 0;
				this.player.timeB = this.tick;
				this.player.phase = 10;
				this.player.active = false;
			}
		}
	}

	/**
	 * Mirror of steerRight for the other direction.
	 */
	public void steerLeft() {
		if (checkRoadAhead())
			return;
		if (this.ammo == 0)
			return;
		if (this.player.step == 1) {
			if (this.player.speed < 0) {
				this.player.thrust = (this.player.thrust == 3 ? (byte) 3 : (byte) (this.player.thrust + 1));
			} else if (this.player.thrust > 1) {
				this.player.thrust = ((byte) (this.player.thrust - 1));
			} else {
				this.player.step = 8;
				this.player.drag = -1;
				this.player.timeB = this.tick;
				this.player.phase = 3;
				this.player.active = false;
			}
		} else if (this.player.step == 4) {
			if (this.player.speed < 0) {
				this.player.step = 8;
				this.player.drag = 1;
				this.player.speed = -1;
				this.player.thrust = 1;
				this.player.flip = DirectGraphics.FLIP_HORIZONTAL;
				this.player.timeB = this.tick;
				this.player.phase = 1;
				this.player.active = false;
			} else if (this.player.speed > 0) {
				this.player.step = 2;
				this.player.drag = 0;
				this.player.timeB = this.tick;
				this.player.phase = 1;
				this.player.active = false;
			} else {
				this.player.step = 2;
				this.player.drag = -1;
				this.player.flip = DirectGraphics.FLIP_HORIZONTAL;
				this.player.timeB = this.tick;
				this.player.phase = 10;
				this.player.active = false;
			}
		}
	}

	/**
	 * Moves the player up by the given rows, never above row 15. Does nothing with no ammo.
	 */
	public void climb(int rows) {
		if (this.ammo == 0)
			return;
		checkRoadAhead();
		this.player.distance = (this.player.distance - rows > 15 ? this.player.distance - rows : 15);
	}

	boolean checkRoadAhead() {
		if (this.sprites[22] == null) {
			this.roadAhead = false;
			return false;
		}
		int i = this.player.position;
		for (int j = 0; j < this.roadCount; j++) {
			Motion localMotion = this.trackObjects[this.roadIndices[j]];
			if (localMotion.kind == 22) {
				int k = localMotion.position;
				int m = k - 15 + 1024 & 1023;
				int n = k + 14 & 1023;
				int i1 = i;
				// the pad range wraps around the end of the track
				if (m > n) {
					if (i1 <= n)
						i1 += 1024;
					n += 1024;
				}
				if ((i1 >= m) && (i1 <= n) && (localMotion.distance - this.player.distance <= 12)) {
					this.roadAhead = true;
					this.player.accel = 0;
					if ((this.player.speed != 0) && (this.player.step != 2)) {
						this.player.thrust = 0;
						this.player.step = 2;
						this.player.drag = 0;
						this.player.timeB = this.tick;
						this.player.phase = 1;
						this.player.active = false;
					}
					return true;
				}
			}
		}
		this.roadAhead = false;
		if (this.game.loader.currentSound == 1)
			this.game.loader.reset();
		return false;
	}

	/**
	 * Moves the player down the given rows unless the sprite's bottom would enter the ground at its
	 * centre, quarter or three-quarter point. The first blocked point gets an explosion. Fuel is
	 * charged at 15 when thrust is 0, else thrust * 30, and the player is pushed up 5 rows.
	 */
	public void descend(int rows) {
		if (checkRoadAhead())
			return;
		Sprite localSprite = this.sprites[10];
		int j = this.player.distance + rows + localSprite.maxHeight;
		byte b = localSprite.widths[this.player.phase];
		// i is the quarter point of the sprite width and k the three-quarter point; for a width of
		// 24 they are +6 and +19, with the centre at +12. The centre is tested first, and the
		// first blocked point gets an explosion 9 units to its left.
		int i = this.player.position + (b >> 2) & 1023;
		int k = i + (b >> 1) + 1 & 1023;
		if (j > 144 - this.trackHeights[(this.player.position + (b >> 1) & 1023) >> 3]) {
			trySpawn((byte) 12, this.player.position + (b >> 1) - 9 & 1023, this.player.distance);
		} else if (j > 144 - this.trackHeights[(i >> 3)]) {
			trySpawn((byte) 12, i - 9 + 1024 & 1023, this.player.distance);
		} else {
			if (j <= 144 - this.trackHeights[(k >> 3)]) {
				this.player.distance += rows;
				return;
			}
			trySpawn((byte) 12, k - 9 + 1024 & 1023, this.player.distance);
		}
		consumeFuel(this.player.thrust == 0 ? 15 : this.player.thrust * 30);
		this.player.distance -= 5;
		this.game.inputPending = false;
	}

	/**
	 * Turns the highest free actor slot into an actor of the given kind and returns its index, or
	 * -1 when no slot is free; slot 0 is never taken. The two int arguments depend on the kind: a
	 * position and row for explosions 12 and 14, a direction and frame for missile 18, a source
	 * slot and a frame or accel for shots 19, 21, 97 and 98, and a position for kind 7; kinds 0 to
	 * 5 ignore them. Kind 98 returns -1 even when it succeeds.
	 */
	byte trySpawn(byte paramByte, int paramInt1, int paramInt2) {
		int n = 0;
		int i1 = 0;
		if (this.liveActors < this.actorCount)
			for (byte b = (byte) (this.actorCount - 1); b > 0; b = (byte) (b - 1)) {
				if (this.actors[b].kind == 99) {
					Motion localMotion = this.actors[b];
					// Marked on screen before paint first sees it; initActor and initWalker clear
					// this again for kinds 0 to 7.
					localMotion.onScreen = true;
					switch (paramByte) {
					case 0:
					case 1:
					case 2:
						// Respawned flyers appear roughly opposite the player: 512 units away,
						// plus or minus up to 327.
						initActor(b, this.player.position + 512 + this.random.nextInt() % 328 & 1023, paramByte);
						break;
					case 3:
					case 4:
					case 5: {
						int pos;
						// When a target is set, ground actors appear on the longer arc between the
						// player and the target, at its middle plus a random offset that keeps
						// them more than 100 units from either end. Player 100 and target 300 give
						// a gap of 200, so the arc from 300 round to 100 is used: 300 + 412, plus
						// -311 to 311, wrapped.
						if (this.targetIndex != -1) {
							if (this.player.position < this.actors[this.targetIndex].position) {
								int gap = this.actors[this.targetIndex].position - this.player.position;
								if (gap > 512) {
									pos = this.player.position + (gap >> 1) + this.random.nextInt() % ((gap >> 1) - 100)
											& 1023;
								} else {
									gap = 1024 - gap;
									pos = this.actors[this.targetIndex].position + (gap >> 1)
											+ this.random.nextInt() % ((gap >> 1) - 100) & 1023;
								}
							} else {
								int gap = this.player.position - this.actors[this.targetIndex].position;
								if (gap > 512) {
									pos = this.actors[this.targetIndex].position + (gap >> 1)
											+ this.random.nextInt() % ((gap >> 1) - 100) & 1023;
								} else {
									gap = 1024 - gap;
									pos = this.player.position + (gap >> 1) + this.random.nextInt() % ((gap >> 1) - 100)
											& 1023;
								}
							}
						} else
							pos = this.player.position + 512 + this.random.nextInt() % 328 & 1023;
						initWalker(b, pos, paramByte);
						break;
					}
					case 7:
						initWalker(b, paramInt1, (byte) 7);
						break;
					case 12:
					// Explosions take the given position and row, start with accel -2 and speed 0,
					// and begin their frame timer now.
					case 14:
						localMotion.kind = paramByte;
						localMotion.step = 16;
						localMotion.position = paramInt1;
						localMotion.distance = paramInt2;
						localMotion.phase = 0;
						localMotion.active = false;
						localMotion.timeC = this.tick;
						localMotion.speed = 0;
						localMotion.accel = -2;
						this.liveActors = ((byte) (this.liveActors + 1));
						break;
					case 18: {
						int j = 0;
						int i = 0;
						// Missile speed is (5 + thrust) units per tick along the player's
						// direction, with thrust 0 counted as 1, so thrust 3 gives 8. Direction 1
						// fires level from the nose, or with speed 0 and accel 6 from the centre
						// when the player is stopped. Direction -1 fires from the nose with accel
						// 6, and with frame 0 from the centre when stopped.
						byte k = this.player.thrust == 0 ? (byte) 1 : this.player.thrust;
						if (paramInt1 == 1) {
							if (this.player.speed == 0) {
								i = 6;
								j = 0;
								i1 = this.player.distance + this.sprites[10].heights[this.player.phase];
								n = this.player.position + (this.sprites[10].widths[this.player.phase] >> 1);
							} else {
								j = (5 + k) * this.player.speed;
								i = 0;
								i1 = this.player.distance + this.sprites[10].heights[this.player.phase] - 2;
								if (this.player.speed == -1) {
									n = this.player.position + 5;
								} else
									n = this.player.position + this.sprites[10].widths[this.player.phase] - 5;
							}
						} else if (paramInt1 == -1) {
							j = (5 + k) * this.player.speed;
							i = 6;
							i1 = this.player.distance + this.sprites[10].heights[this.player.phase] - 2;
							if (this.player.speed == -1) {
								n = this.player.position + 5;
							} else
								n = this.player.position + this.sprites[10].widths[this.player.phase] - 5;
							if (this.player.speed == 0) {
								paramInt2 = 0;
								n = this.player.position + (this.sprites[10].widths[this.player.phase] >> 1);
							}
						}
						spawnProjectile(b, paramByte, n, i1, j, i);
						localMotion.landed = false;
						localMotion.phase = ((byte) paramInt2);
						if (j > 0) {
							localMotion.flip = DirectGraphics.FLIP_HORIZONTAL;
						} else
							localMotion.flip = 0;
						break;
					}
					case 19: {
						int i = 0;
						// For turret shots, the frame sets the horizontal speed, (frame - 2) * 2
						// from -4 to 4, signed by the flip. It also sets a muzzle offset and an
						// accel of -4 or -6. Frame 4 unflipped gives speed 4 and accel -4.
						int j = (this.actors[paramInt1].phase - 2) * 2;
						int m = -1;
						int k = this.actors[paramInt1].flip != 0 ? -1 : 1;
						switch (this.actors[paramInt1].phase) {
						case 0:
							i = k < 0 ? 16 : 4;
							m = -4;
							break;
						case 1:
							i = k < 0 ? 13 : 6;
							m = -6;
							break;
						case 2:
							i = 7;
							m = -6;
							break;
						case 3:
							i = k < 0 ? 6 : 13;
							m = -6;
							break;
						case 4:
							i = k < 0 ? 4 : 13;
							m = -4;
							break;
						default:
							break;
						}
						// Shots from kind 5 are marked landed and go into drawOrder; shots from
						// kind 8 are not.
						if (this.actors[paramInt1].kind == 5) {
							localMotion.landed = true;
						} else
							localMotion.landed = false;
						spawnProjectile(b, paramByte, this.actors[paramInt1].position + i,
								this.actors[paramInt1].distance + 2, j * k, m);
						this.game.loader.play(3, 255, false);
						localMotion.phase = ((byte) paramInt2);
						localMotion.active = false;
						if (j * k > 0) {
							localMotion.flip = DirectGraphics.FLIP_HORIZONTAL;
						} else
							localMotion.flip = 0;
						break;
					}
					case 21:
					case 97: {
						// Shells fly at (5 + thrust / 2) times the source's speed, so thrust 2
						// gives 6. Kind 21 leaves 8 units inside the firing aircraft's front edge,
						// kind 97 leaves from the vehicle's edge, and both become kind 21 with
						// paramInt2 as accel.
						int j = (5 + (this.actors[paramInt1].thrust >> 1)) * this.actors[paramInt1].speed;
						if (paramByte == 21) {
							if (this.actors[paramInt1].speed < 0) {
								n = this.actors[paramInt1].position + 8 & 1023;
							} else
								n = this.actors[paramInt1].position + this.sprites[0].maxWidth - 8 & 1023;
							i1 = this.actors[paramInt1].distance + 12;
						} else if (paramByte == 97) {
							if (this.actors[paramInt1].speed < 0) {
								n = this.actors[paramInt1].position;
							} else
								n = this.actors[paramInt1].position + this.sprites[3].maxWidth & 1023;
							i1 = this.actors[paramInt1].distance;
						}
						// Only shells from kind 6 are unlanded, which makes them attackers.
						if (this.actors[paramInt1].kind != 6) {
							localMotion.landed = true;
						} else
							localMotion.landed = false;
						spawnProjectile(b, (byte) 21, n, i1, j, paramInt2);
						this.game.loader.play(3, 255, false);
						localMotion.phase = 0;
						localMotion.active = false;
						localMotion.flip = this.actors[paramInt1].flip;
						break;
					}
					// The tracer has speed 0 and accel 1 and is removed by update after 35 ticks.
					case 98:
						localMotion.kind = 98;
						localMotion.phase = ((byte) paramInt2);
						localMotion.active = false;
						localMotion.thrust = 2;
						localMotion.speed = 0;
						localMotion.accel = 1;
						if (this.actors[paramInt1].speed == 1) {
							localMotion.position = this.actors[paramInt1].position + 22;
						} else
							localMotion.position = this.actors[paramInt1].position + this.sprites[1].maxWidth - 22;
						localMotion.distance = this.actors[paramInt1].distance + 14;
						localMotion.flip = this.actors[paramInt1].flip;
						localMotion.timeA = this.tick;
						this.liveActors = ((byte) (this.liveActors + 1));
						return -1;
					default:
						break;
					}
					return b;
				}
			}
		return -1;
	}

	/**
	 * Tests each attacker in actorOrder against the targets in drawOrder, skipping targets that
	 * are already exploding (step 16). A hit explodes both and moves on to the next attacker. A
	 * landed shell among the targets is also tested against hittable track objects, and an
	 * attacker that is a missile or unlanded shell is tested against them once all targets have
	 * missed. A track object with a scale above 1 only loses one.
	 */
	void resolveCollisions() {
		if (this.gameOver)
			return;
		for (int i = 0; i < this.actorOrderCount; i++) {
			byte b = this.actorOrder[i];
			Motion localMotion = this.actors[b];
			int k = 0;
			scan: while (true) {
				if (k >= this.drawCount) {
					// own missiles and shells can also hit track objects
					if ((localMotion.kind == 18) || (localMotion.kind == 21)) {
						for (int n = 0; n < this.visibleTrackCount; n++) {
							if ((this.trackObjects[this.visibleIndices[n]].step != 16)
									&& (collides(b, this.visibleIndices[n], false))) {
								Motion localMotion3 = this.trackObjects[this.visibleIndices[n]];
								if (localMotion3.scale == 1) {
									explodeActor(this.visibleIndices[n], false);
								} else
									localMotion3.scale -= 1;
								explodeActor(b, true);
								break;
							}
						}
					}
					break;
				}
				byte b2 = this.drawOrder[k];
				Motion localMotion2 = this.actors[b2];
				// When the attacker is the player, collides charges the fuel, and explodeActor
				// leaves the player alone unless outOfLives is set, so only the target explodes.
				if ((localMotion2.step != 16) && (collides(b, b2, true))) {
					explodeActor(b2, true);
					explodeActor(b, true);
					break;
				}
				if (localMotion2.kind == 21) {
					int n = 0;
					while (n < this.visibleTrackCount) {
						Motion localMotion5 = this.trackObjects[this.visibleIndices[n]];
						if ((localMotion5.kind == 16) || (localMotion5.step == 16)
								|| !collides(b2, this.visibleIndices[n], false)) {
							n++;
							continue;
						}
						if (localMotion5.scale == 1) {
							explodeActor(this.visibleIndices[n], false);
						} else
							localMotion5.scale -= 1;
						explodeActor(b2, true);
						break scan;
					}
				}
				k++;
			}
		}
	}

	/**
	 * Destroys an actor (isActor true) or a track object (false): scores it, starts its
	 * explosion, and updates the type counters and the end conditions.
	 */
	void explodeActor(int index, boolean isActor) {
		Motion localMotion = isActor ? this.actors[index] : this.trackObjects[index];
		byte kind = localMotion.kind;
		switch (kind) {
		case 0:
		case 1:
		case 2:
			this.game.loader.vibrate(30, 20L);
			this.game.loader.play(0, 255, false);
			localMotion.kind = 12;
			localMotion.accel = -2;
			this.game.score += SCORE_TABLE[kind];
			// The explosion is flipped when the player is ahead on the ring.
			if (wrapsAhead(localMotion.position, this.player.position)) {
				localMotion.flip = DirectGraphics.FLIP_HORIZONTAL;
			} else
				localMotion.flip = 0;
			// A second explosion goes at the right side of the sprite, while the actor itself
			// becomes an explosion placed from its old frame's size.
			trySpawn((byte) 12, localMotion.position + this.sprites[kind].widths[0] - 15, localMotion.distance);
			localMotion.position = (localMotion.position + (this.sprites[kind].widths[localMotion.phase] >> 1)
					- this.sprites[12].widths[0]);
			localMotion.distance = (localMotion.distance + (this.sprites[kind].heights[localMotion.phase] >> 1)
					- this.sprites[12].heights[0]);
			// Kill bookkeeping: one fewer alive, one more killed, and one fewer still needed for
			// checkFinish. A limited type (typeMinimum above 0) respawns while alive plus killed
			// stays below typeMinimum and alive is below typeCap; a type with -1 respawns whenever
			// it is below the cap. Level 1 type 2 (minimum 8, cap 4, 4 alive) respawns on the
			// first four kills but not the fifth, so 8 appear in all.
			this.typeCount[kind] = ((byte) (this.typeCount[kind] - 1));
			this.typeSpawned[kind] = ((byte) (this.typeSpawned[kind] + 1));
			if (this.typeMaxAllowed[kind] > 0)
				this.typeMaxAllowed[kind] = ((byte) (this.typeMaxAllowed[kind] - 1));
			if (this.typeMinimum[kind] > 0) {
				if ((this.typeMinimum[kind] > this.typeCount[kind] + this.typeSpawned[kind])
						&& (this.typeCount[kind] < this.typeCap[kind]) && (trySpawn(kind, -1, -1) != -1))
					this.typeCount[kind] = ((byte) (this.typeCount[kind] + 1));
			} else if ((this.typeMinimum[kind] == -1) && (this.typeCount[kind] < this.typeCap[kind])
					&& (trySpawn(kind, -1, -1) != -1))
				this.typeCount[kind] = ((byte) (this.typeCount[kind] + 1));
			break;
		case 3:
		case 4:
		case 5:
			this.game.loader.vibrate(30, 20L);
			this.game.loader.play(0, 255, false);
			this.game.score += SCORE_TABLE[kind];
			// Ground kinds become a kind 14 explosion placed from the sprite's bottom row.
			localMotion.distance = (localMotion.distance + this.sprites[kind].heights[localMotion.phase]
					- this.sprites[14].maxHeight);
			localMotion.kind = 14;
			this.typeCount[kind] = ((byte) (this.typeCount[kind] - 1));
			this.typeSpawned[kind] = ((byte) (this.typeSpawned[kind] + 1));
			if (this.typeMaxAllowed[kind] > 0)
				this.typeMaxAllowed[kind] = ((byte) (this.typeMaxAllowed[kind] - 1));
			if (this.typeMinimum[kind] > 0) {
				if ((this.typeMinimum[kind] > this.typeCount[kind] + this.typeSpawned[kind])
						&& (this.typeCount[kind] < this.typeCap[kind]) && (trySpawn(kind, -1, -1) != -1))
					this.typeCount[kind] = ((byte) (this.typeCount[kind] + 1));
			} else if ((this.typeMinimum[kind] == -1) && (this.typeCount[kind] < this.typeCap[kind])
					&& (trySpawn(kind, -1, -1) != -1))
				this.typeCount[kind] = ((byte) (this.typeCount[kind] + 1));
			break;
		// Convoy kinds give no score and are not respawned.
		case 6:
		case 7:
		case 8:
			this.game.loader.vibrate(30, 20L);
			this.game.loader.play(0, 255, false);
			localMotion.distance = (localMotion.distance + this.sprites[kind].heights[localMotion.phase]
					- this.sprites[14].maxHeight);
			localMotion.kind = 14;
			this.typeCount[kind] = ((byte) (this.typeCount[kind] - 1));
			this.typeSpawned[kind] = ((byte) (this.typeSpawned[kind] + 1));
			// A type marked -99 ends the level through the failed path as soon as one of its
			// actors is destroyed.
			if (this.typeMaxAllowed[kind] == -99) {
				this.game.loader.play(2, 255, false);
				this.failed = true;
				this.gameOver = true;
				this.player.timeA = this.tick;
			}
			break;
		case 10:
			// The player is only blown up here after endRun sets outOfLives. Other calls for slot
			// 0 do nothing.
			if (this.outOfLives) {
				this.game.loader.vibrate(30, 20L);
				this.game.loader.play(2, 255, false);
				localMotion.kind = 12;
				localMotion.step = 16;
				localMotion.phase = 0;
				localMotion.active = false;
				localMotion.timeC = this.tick;
				localMotion.timeA = this.tick;
				localMotion.accel = -2;
			}
			return;
		case 15:
			this.game.loader.vibrate(20, 30L);
			this.game.loader.play(0, 255, false);
			// Kind 15 leaves an explosion and becomes the wreck kind 25, shifted by 3 units and 15
			// rows.
			trySpawn((byte) 14, localMotion.position + 6 & 1023, localMotion.distance - 7);
			localMotion.position = (localMotion.position + 3 & 1023);
			localMotion.distance += 15;
			localMotion.kind = 25;
			localMotion.phase = 0;
			return;
		case 16:
		case 17:
			if (kind == 16)
				this.game.score += 100;
			this.game.loader.vibrate(20, 30L);
			this.game.loader.play(0, 255, false);
			trySpawn((byte) 14, localMotion.position + 5 & 1023, localMotion.distance - 20);
			// On level 6, destroying kind 16 completes the level. On level 9, destroying kind 17
			// before the time limit ends it through the failed path.
			if (this.game.levelIndex == 6) {
				if (kind == 16) {
					this.gameOver = true;
					this.completed = true;
					this.game.loader.play(6, 255, false);
					this.player.timeA = this.tick;
				}
			} else if ((this.game.levelIndex == 9) && (kind == 17) && (this.runTicks < this.timeLimitMs)) {
				this.game.loader.play(2, 255, false);
				this.failed = true;
				this.gameOver = true;
				this.player.timeA = this.tick;
			}
			localMotion.position = (localMotion.position + 4 & 1023);
			localMotion.distance += 4;
			localMotion.kind = 25;
			localMotion.phase = 0;
			return;
		// Missiles and shots become kind 12 explosions, with their speed cut to one unit per tick
		// in the same direction.
		case 18:
			this.game.loader.play(0, 255, false);
			localMotion.kind = 12;
			localMotion.position = (localMotion.position - 12 + 1024 & 1023);
			localMotion.distance = (localMotion.distance - 11);
			localMotion.accel = -2;
			if (localMotion.speed > 0) {
				localMotion.speed = 1;
			} else if (localMotion.speed < 0)
				localMotion.speed = -1;
			break;
		case 19:
			this.game.loader.play(0, 255, false);
			localMotion.position = (localMotion.position + this.sprites[kind].maxWidth - this.sprites[12].widths[0]
					+ 1024 & 1023);
			localMotion.distance = (localMotion.distance + this.sprites[kind].maxHeight - this.sprites[12].heights[0]);
			localMotion.kind = 12;
			localMotion.accel = -2;
			if (localMotion.speed > 0) {
				localMotion.speed = 1;
			} else if (localMotion.speed < 0)
				localMotion.speed = -1;
			break;
		case 21:
			this.game.loader.play(0, 255, false);
			localMotion.position = (localMotion.position - 13 + 1024 & 1023);
			localMotion.distance = (localMotion.distance - 10);
			localMotion.kind = 12;
			localMotion.accel = -2;
			if (localMotion.speed > 0) {
				localMotion.speed = 1;
			} else if (localMotion.speed < 0)
				localMotion.speed = -1;
			break;
		// A destroyed pad becomes a wreck 2 units ahead. resetRoadActors moves it back after a
		// lost life, and while it is a wreck, checkRoadAhead and drawRadar ignore it.
		case 22:
			this.game.loader.vibrate(20, 30L);
			this.game.loader.play(0, 255, false);
			trySpawn((byte) 14, localMotion.position + 2 & 1023, localMotion.distance - 23);
			localMotion.position = (localMotion.position + 2 & 1023);
			localMotion.kind = 25;
			localMotion.phase = 0;
			return;
		case 24:
			this.game.loader.vibrate(20, 30L);
			this.game.loader.play(0, 255, false);
			trySpawn((byte) 14, localMotion.position + 3 & 1023, localMotion.distance - 15);
			localMotion.position = (localMotion.position + 3 & 1023);
			localMotion.distance += 9;
			localMotion.kind = 25;
			localMotion.phase = 0;
			return;
		default:
			return;
		}
		// Actors that reach this point are now explosions. Step 16 keeps the collision tests off
		// them, and phase and timeC restart the frame timing in update.
		localMotion.step = 16;
		localMotion.phase = 0;
		localMotion.active = false;
		localMotion.timeC = this.tick;
	}

	/**
	 * Box test between actor slot and either actor or track object other. Touching edges count as
	 * a hit. The player cannot be hit while starting and never collides with track objects.
	 */
	boolean collides(int slot, int other, boolean withActor) {
		if ((this.starting) && (slot == 0))
			return false;
		Motion motion1;
		if (withActor) {
			motion1 = this.actors[other];
		} else {
			if (slot == 0)
				return false;
			motion1 = this.trackObjects[other];
		}
		Motion motion2 = this.actors[slot];
		byte width1 = this.sprites[motion2.kind].widths[motion2.phase];
		byte width2 = this.sprites[motion1.kind].widths[motion1.phase];
		byte height1 = this.sprites[motion2.kind].heights[motion2.phase];
		byte height2 = this.sprites[motion1.kind].heights[motion1.phase];
		try {
			if (motion2.position + width1 < motion1.position)
				return false;
			if (motion1.position + width2 < motion2.position)
				return false;
			if (motion2.distance + height1 < motion1.distance)
				return false;
			if (motion1.distance + height2 < motion2.distance)
				return false;
			// Only the player pays for its hits: 75 fuel for any enemy body, 40 for a turret shot
			// and 60 for a shell; other kinds cost nothing.
			if (slot == 0)
				switch (motion1.kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					consumeFuel(75);
					break;
				case 19:
					consumeFuel(40);
					break;
				case 21:
					consumeFuel(60);
					break;
				default:
					break;
				}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Fires at most once every 7 ticks and never on a pad. With no missiles left during respawn
	 * protection, the stock is topped up to 99 instead.
	 */
	public void fireMissile(int direction) {
		if (checkRoadAhead())
			return;
		if (this.tick - this.player.timeD >= 7L) {
			if (this.missiles > 0) {
				this.player.timeD = this.tick;
				if (direction == 1) {
					trySpawn((byte) 18, 1, 0);
				} else
					trySpawn((byte) 18, -1, 1);
				this.missiles -= 1;
				this.game.loader.play(3, 255, false);
			} else if (this.starting)
				this.missiles = 99;
		}
	}

	/**
	 * True when target lies ahead of position in the increasing ring direction by the shorter
	 * way round. For example, (1000, 20) is true and (20, 1000) is false.
	 */
	boolean wrapsAhead(int position, int target) {
		if (position > target) {
			if (target + (1024 - position) < position - target) {
				return true;
			}
			return false;
		}
		if (position + (1024 - target) > target - position) {
			return true;
		}
		return false;
	}

	/**
	 * Shortest ring distance between two actors, from 0 to 512; positions 1000 and 20 give 44.
	 */
	int angularDistance(int slot1, int slot2) {
		int i = this.actors[slot1].position - this.actors[slot2].position;
		i = i > 0 ? i : -i;
		return i > 1024 - i ? 1024 - i : i;
	}

	/**
	 * True when the sprite's bottom is above the ground at its leading quarter point: three
	 * quarters across when moving positive, one quarter across when moving negative, and the
	 * centre when stopped. codeUnlocked skips the test.
	 */
	boolean clearsGround(int slot) {
		if (this.game.codeUnlocked)
			return true;
		Motion localMotion = this.actors[slot];
		int k = localMotion.distance + this.sprites[localMotion.kind].maxHeight;
		byte b = this.sprites[localMotion.kind].widths[localMotion.phase];
		int j;
		if (localMotion.speed > 0) {
			j = localMotion.position + b - (b >> 2) & 1023;
		} else if (localMotion.speed < 0) {
			j = localMotion.position + (b >> 2) & 1023;
		} else
			j = localMotion.position + (b >> 1) & 1023;
		if (k >= 144 - this.trackHeights[(j >> 3)])
			return false;
		return true;
	}

	/**
	 * Plots actors on the HUD radar. The ring is mapped onto 100 pixels from x 12, with the player
	 * near the middle, and rows 0 to 144 onto 15 pixels from y 110. Attackers from actorOrder show
	 * red for convoy kinds and white for the player, pads show as 4 by 3 boxes, and targets are
	 * coloured by kind.
	 */
	void drawRadar(Graphics g) {
		g.setClip(0, 0, 128, 128);
		for (int i = 0; i < this.actorOrderCount; i++) {
			Motion localMotion = this.actors[this.actorOrder[i]];
			switch (localMotion.kind) {
			case 6:
			case 7:
			case 8:
				g.setColor(255, 0, 0);
				break;
			case 10:
				g.setColor(255, 255, 255);
				break;
			default:
				continue;
			}
			// The player's own offset, 512 + 8, maps to 12 + 100 * 520 / 1024 = 62.
			g.fillRect(12 + 100 * ((localMotion.position - this.player.position + 2048 - 512 + 8) % 1024) / 1024,
					103 + 15 * localMotion.distance / 144 + 7, 2, 2);
		}
		g.setColor(100, 100, 0);
		for (int i = 0; i < this.roadCount; i++) {
			Motion localMotion = this.trackObjects[this.roadIndices[i]];
			if (localMotion.kind != 22)
				continue;
			g.fillRect(12 + 100 * (localMotion.position - this.player.position + 2048 - 512 + 8 & 1023) / 1024,
					103 + 15 * localMotion.distance / 144 + 7, 4, 3);
		}
		for (int i = 0; i < this.drawCount; i++) {
			Motion localMotion = this.actors[this.drawOrder[i]];
			switch (localMotion.kind) {
			case 0:
				g.setColor(255, 0, 255);
				break;
			case 1:
				g.setColor(0, 155, 255);
				break;
			case 2:
				g.setColor(0, 255, 0);
				break;
			case 3:
			case 4:
			case 5:
				g.setColor(0, 0, 255);
				break;
			default:
				continue;
			}
			g.fillRect(12 + 100 * (localMotion.position - this.player.position + 2048 - 512 + 8 & 1023) / 1024,
					103 + 15 * localMotion.distance / 144 + 7, 2, 2);
		}
	}

	/**
	 * Counts the frames drawn and shows the count from the last full second.
	 */
	void drawFps(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 43, 15);
		g.setColor(0, 255, 255);
		if (System.currentTimeMillis() - this.fpsTimerMs > 1000L) {
			this.fps = this.fpsFrames;
			this.fpsFrames = 0;
			this.fpsTimerMs = System.currentTimeMillis();
		} else
			this.fpsFrames += 1;
		g.drawString("fps" + ':' + this.fps, 1, 1, 20);
	}

	/**
	 * Charges fuel for a hit; the charge is ignored during respawn protection and after gameOver.
	 * A hit that leaves fuel below 20 turns on the low-fuel sprite. A hit that takes all the fuel
	 * costs a life and starts the gameOver sequence.
	 */
	void consumeFuel(int cost) {
		if (this.starting)
			return;
		if (this.gameOver)
			return;
		if (this.fuel > cost) {
			this.fuel -= cost;
			if (this.fuel < 20) {
				this.lowFuelWarned = true;
			} else
				this.lowFuelWarned = false;
			this.game.loader.vibrate(100, 2 * cost);
		} else {
			this.fuel = 0;
			// lives is decremented before the test, so with 1 left this loss ends the run.
			this.game.lives -= 1;
			this.gameOver = true;
			if (this.game.lives >= 1) {
				// With lives left, the player becomes kind 99 between two explosions. trySpawn
				// never picks slot 0, so newRun can later restore the player there.
				this.lifeLost = true;
				this.player.timeA = this.tick;
				trySpawn((byte) 12, this.player.position + this.sprites[10].widths[0] - 5,
						this.player.distance + (this.sprites[10].heights[0] >> 1));
				trySpawn((byte) 12, this.player.position + 5,
						this.player.distance + (this.sprites[10].heights[0] >> 1));
				this.player.kind = 99;
			} else
				endRun();
		}
	}

	/**
	 * Starts a life: clears the message, begins 50 ticks of protection, refills fuel, ammo and
	 * missiles, and places the player stopped above the first pad, 11 rows up, or 32 on level 3.
	 * On level 5 the player keeps its current position; spawnActors sets the start position
	 * afterwards on levels 5 and 9.
	 */
	void newRun() {
		this.hudLine1 = null;
		this.hudLine2 = null;
		this.hudLine3 = null;
		this.hudLine4 = null;
		this.hudFont = null;
		this.hudSmallFont = null;
		this.flashAlpha = 100;
		this.starting = true;
		this.startTick = this.tick;
		// A lost life may have destroyed pads, so they are restored before gameOver is cleared.
		if (this.gameOver)
			resetRoadActors();
		this.lifeLost = false;
		this.gameOver = false;
		this.pendingState = 0;
		this.repaintAll = false;
		this.showingMessage = false;
		this.headlightPhase = 0;
		this.player.kind = 10;
		this.player.flip = 0;
		this.player.phase = 10;
		this.player.active = false;
		this.player.speed = 0;
		this.player.accel = 0;
		this.player.thrust = 0;
		this.player.step = 4;
		this.lowFuelWarned = false;
		this.fuel = 100;
		if (this.game.levelIndex == 5) {
			this.missiles = 99;
			this.ammo = 200;
		} else {
			this.missiles = 24;
			this.ammo = 100;
		}
		if (this.game.levelIndex != 5) {
			this.player.position = this.trackObjects[this.roadIndices[0]].position;
			if (this.game.levelIndex == 3) {
				this.player.distance = this.trackObjects[this.roadIndices[0]].distance - 7 - 25;
			} else
				this.player.distance = this.trackObjects[this.roadIndices[0]].distance - 11;
			this.game.tileBackground.setPosition(this.player.position + (this.sprites[10].widths[this.player.phase] >> 1), 24);
		}
	}

	/**
	 * Drains one ammo, paced by lastStrikeTick in update. Reaching 20 starts the shake of the HUD
	 * warning. With no ammo left, the player is given accel 1 and thrust 1.
	 */
	void trimAmmo() {
		if (this.starting)
			return;
		if (this.gameOver)
			return;
		if (this.ammo > 0) {
			this.ammo -= 1;
			if (this.ammo == 20) {
				this.shakeOffset = 0;
				this.shakeDirection = 1;
			}
			this.lastStrikeTick = this.tick;
			return;
		}
		this.player.accel = 1;
		this.player.thrust = 1;
	}

	/**
	 * Ends the run. outOfLives must be set before explodeActor, which only blows up the player when
	 * it is set.
	 */
	void endRun() {
		this.outOfLives = true;
		this.gameOver = true;
		explodeActor(0, true);
		this.player.timeA = this.tick;
	}
}
