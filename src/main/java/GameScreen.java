/*
 * Runs the gameplay screen of a 176 by 220 serving game: updateGame advances the game one step per
 * call, taking the pressed key, and paint draws the same state. During play, keys steer a pointer
 * (cursor) that takes cards from two queues, acts on units seated on six lanes, hands them
 * matching cards and drops dishes cards. handleLaneInput seats units from a supply line, ticks
 * every unit and ends the round when the clock and the floor allow. Between rounds the same method
 * walks a phase machine (3 briefing, 4 start play, 0 score the round, 1 results, 2 load the next
 * level), with menuStepA, menuStepB, menuStepC and finaleStep choosing dialog pages, the level
 * card, the closing summary and the credits. Much of the state is static and shared with the
 * static key and music helpers. loadAssets must run before startLevel, because level setup uses
 * the lanes, units, queues and pointer it creates, and loadTexts fills the text tables the paint
 * routines index.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * Gameplay screen.
 * Owns the lanes, cards, units, timers, score, and sound.
 */
final class GameScreen {
   /**
    * Put between a label and its value in every briefing and results line, as in texts[1] +
    * separator + " " + goals[0]; nothing in this class assigns it.
    */
   public static String separator;
   /**
    * Appended after the level title in the briefing panel drawn by drawResultsPanel; nothing in
    * this class assigns it.
    */
   public static String levelSuffix;
   // The pause menu's hints toggle, saved in record 2
   public static boolean hintsOn = true;
   public int counter = 0;

   // Card definitions
   public static final Card cardArcher = new Card(3);
   public static final Card cardKnight = new Card(4);
   public static final Card cardScout = new Card(0);
   public static final Card cardMage = new Card(1);
   public static final Card cardRogue = new Card(2);
   public static final Card cardTrap = new Card(12);
   public static final Card cardHealer = new Card(13);
   public static final Card cardBomb = new Card(9);
   public static final Card cardShield = new Card(10);
   public static final Card cardMine = new Card(11);
   public static final Card cardBoss = new Card(18);
   public static final Card cardRelic = new Card(19);
   public static final Card cardGuard = new Card(15);
   public static final Card cardReserve = new Card(17);
   private static final Card cardWall = new Card(5);
   private static final Card cardGate = new Card(6);
   private static final Card cardTower = new Card(7);
   private static final Card cardCannon = new Card(8);
   private static final Card cardRepair = new Card(14);
   private static final Card cardUpgrade = new Card(16);
   /**
    * handleLaneInput hands out cardDishes, and the rest of the file recognises a dishes card by
    * type 20, the same number passed to this constructor.
    */
   private static final Card cardDishes = new Card(20);
   public static final Card cardExit = new Card(22);
   /**
    * The single pointer the player steers. It has two hands, holding and pending, a mode that must
    * be 1 for any action (every action sets 5), a targetSlot that is a lane index 0..5 or 10 for
    * the middle drop point, and locked, which is set while a supply unit is being seated.
    */
   private static Pointer cursor;
   // Buffered key presses while the pointer is busy
   private static final int[] bufferedKeys = {-1, -1};
   /**
    * Remembers a '*' (42) or '#' (35) press so a queue pickup still happens when the pointer
    * reaches the queue on a later tick. It is cleared when used, when a lane key is swallowed, or
    * when the pointer stands at an empty queue.
    */
   private int bufferedQueueKey = -1;
   /**
    * Remembers the last lane key so the dishes pickup in handleLaneInput can fire after the
    * pointer arrives. It is cleared once the pointer's lane has no dishes or when any action uses
    * it.
    */
   private int bufferedActionKey = -1;
   /**
    * Nine reusable units. The array index is the id that a lane's claimedBy and
    * supply.selectedIndex() refer to. targetIndex 0..5 means seated on that lane, 6 waiting in the
    * supply line, and -1 free.
    */
   private static final Player2[] units = new Player2[9];
   /**
    * Six lanes. Units seated on 0..2 get level 1, and units on 3..5 get level 2. Keys '1', '4',
    * '7' address lanes 0, 1, 2, and keys '3', '6', '9' address lanes 3, 4, 5. locked marks a lane
    * in use this level, claimedBy holds the seated unit or -1, and ready marks a lane with dishes
    * to clear.
    */
   public static final Slot[] lanes = new Slot[6];
   private Supply supply;
   public static Queue leftQueue;
   public static Queue rightQueue;
   public static boolean started = false;
   /**
    * 1 for story levels held in LevelData.stages and 2 for the bonus levels 303..307; startLevel
    * picks it from the level number. A mode-1 round ends on the clock and a mode-2 round on
    * misses.
    */
   public static int mode = 1;
   private int lastBonusLevel = 0;
   private final Random spawnRandom;
   private final Random starRandom;
   /**
    * Millisecond base of the round clock: timeLeft = timeLimit - (now - startTime) / 1000.
    * setTimeLeft moves this base so the clock resumes after a prompt.
    */
   static long startTime = 0L;
   /**
    * Round length in seconds. applyLevel and resetLevelTimer set it to data.timeLimit / 1000 only
    * for levels up to 25, so bonus levels keep the previous value.
    */
   public static long timeLimit = 0L;
   /**
    * Seconds left. It is recomputed and clamped at 0 only on live ticks in handleLaneInput, so it
    * stands still while a prompt is up.
    */
   public static long timeLeft = 0L;
   public static boolean inPlay = false;
   /**
    * Between-round step: 3 briefing, 4 start play, 0 score the finished round (also held at 0
    * during play), 1 results, 2 load the next level. updateGame's !inPlay branch moves it on key
    * presses.
    */
   public int phase = 2;
   public static int level = 1;
   public int score = 0;
   /**
    * Score targets: goals[0] clears the level, and goals[1] and goals[2] give higher ratings.
    * applyLevel sets them to three times the level thresholds and raises them further at
    * difficulty 2 and up.
    */
   private final int[] goals = {0, 0, 0};
   private boolean levelCleared = false;
   public int totalScore = 0;
   public int totalServed = 0;
   public int totalLost = 0;
   public int totalBonusPoints = 0;
   public int totalMood = 0;
   public int totalServiceTime = 0;
   public final int[] servedByKind = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private int roundServed = 0;
   private int roundLost = 0;
   private int roundBonusPoints = 0;
   private int roundMood = 0;
   private int roundServiceTime = 0;
   private final int[] roundServedByKind = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private int serviceTicks = 0;
   private int lastBonusPoints = 0;
   public int hitCount = 0;
   public int targetMisses = 0;
   private int comboScore = 0;
   private int bonusScore = 0;
   /**
    * Prompt and end-panel state. 0..21 belong to the level-1 tutorial, and 22..37 are the prompts
    * of levels 2, 3, 4, 7, 13 and 19, where 31, 34 and 37 are two-way upgrade choices. 100 and 101
    * are the failed and cleared story ends, and 102 is the bonus-level end. handleKeyAction moves
    * it on by one per accepted key.
    */
   static int state = 0;
   /**
    * True while a prompt or end panel holds the game. updateGame then sends keys to
    * handleKeyAction instead of play, and paint draws the panel.
    */
   public static boolean roundEnded = false;
   public int tickCounter = 0;
   private int difficulty = 0;
   /**
    * Story rating: 0 is goals[2] without misses, 1 is goals[1], 2 is goals[0], and -1 is failed.
    * It feeds resultIndex and the icon shown by drawResultsPanel.
    */
   private int starRating = -1;
   private int idleTicks = 0;
   /**
    * Dialog page trackers, -1 when closed. menuStepA pages the briefing dialog (0, 1), menuStepB
    * pages the results dialog (0, 1, and closed at 2), and menuStepC is 0 while the level card
    * shows.
    */
   private int menuStepA = -1;
   private int menuStepB = -1;
   private int menuStepC = -1;
   /**
    * 0 while the closing summary counts up, 1 while the credits roll, and -1 otherwise.
    */
   public int finaleStep = -1;
   /**
    * Which of two hero looks is used, 1 or 2. It picks pointer and portrait images and is saved as
    * the ones digit of the flags value. Each pass of the credits toggles it.
    */
   public static int heroSkinStatic = 1;
   private boolean drawTop = true;
   /**
    * Picks the results dialog pair in menuTexts: drawTransition reads entry (resultIndex + 1) * 2
    * + shakeOffset, and the entry after it for the reply.
    */
   private int resultIndex = 0;
   private int shopTimerA = 0;
   private int shopTimerB = 0;
   public static int bonusFlag = 0;
   public static boolean allowBonus = true;
   private boolean flagB = true;
   /**
    * Points earned since the last bonus hand-out. rewardServe adds to it, and updateGame spends
    * 2500 per hand-out.
    */
   private int pendingBonus = 0;
   /**
    * Mode-1 end-of-round meter. It grows by 8 for each clear tick after time runs out, and from
    * 100 the round ends even if units or dishes reappear.
    */
   private int alertMeter;
   /**
    * Consecutive dish drops (dropStreak), serves (serveStreak) and dead-markings at a lane
    * (orderStreak). Each is capped at 6, scales its own reward, and is reset by the other kinds of
    * action.
    */
   private int dropStreak = 0;
   private int serveStreak = 0;
   private int orderStreak = 0;
   /**
    * Set by a drop payout so drawFloatingScores shows the amount whatever its value. The other
    * payouts and costs clear it.
    */
   private boolean dropPayout = false;
   /**
    * Slots 0..4 keep the best score of bonus levels 303..307, and slots 5..9 keep the best story
    * totals, highest first (see updateHighScores). All ten go into the save string.
    */
   public final int[] highScores = {0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
   public int nextLevel = -1;
   public int lastLevelType = 1;
   public int lastLevelScore = 0;
   private int menuIndex = 0;
   /**
    * Per-row count-up divisors for the results and summary panels. A row's figure is drawn as
    * value / count, and updateGame lowers the count by 1 per tick down to 1. A start of 10
    * therefore shows the figure rising from a tenth to its full size in 9 ticks, and a start of 20
    * takes 19.
    */
   private final int[] menuCounts = {10, 10, 10, 10, 10,
            10, 20, 20};
   private int introFrame = 0;
   public final String[] texts = new String[97];
   private int shakeOffset = 0;
   /**
    * Four floating text slots, each with position, value and remaining ticks. Slot 0 is the main
    * pop-up, 1 the serve base amount, 2 the serve bonus, and 3 a streak badge. An x or y of -100
    * parks a slot off screen.
    */
   private final int[] textX = {-1, -1, -1, -1};
   private final int[] textY = {-1, -1, -1, -1};
   private final int[] textValue = {0, 0, 0, 0};
   private final int[] textTimer = {0, 0, 0, 0};
   /**
    * Tutorial arrow position; -100 hides it off screen.
    */
   private int arrowX = -100;
   private int arrowY = -100;
   /**
    * Animation frame cycling 1..4, advanced once per updateGame.
    */
   private int animFrame = 1;
   /**
    * Key accepted at prompts 1 and 9, injected into play on the next live tick ahead of the
    * buffered keys.
    */
   private static int pendingKey = -1;
   /**
    * Upgrade choices from prompts 31, 34 and 37: 0 means none, and 1 or 2 is the chosen option.
    * upgradeA swaps lane ranks 2 and 3, while upgradeB and upgradeC steer the bonus-card logic in
    * updateGame.
    */
   public static int upgradeA = 0;
   public static int upgradeB = 0;
   public static int upgradeC = 0;
   /**
    * Highlighted option in an upgrade prompt, 1 or 2; keys '4' and '6' flip it.
    */
   private static int choice = 1;
   /**
    * Bonus-level step in mode 2, computed as (score + 3000 * bonusBase) / 3000 and starting at
    * bonusBase. Higher steps shorten the spawn interval and drain unit score and energy.
    */
   private int bonusLevel = 0;
   private int bonusBase = 0;
   /**
    * Index into players of the track now playing, or -1 for none.
    */
   static int currentTrack = 0;
   /**
    * Track that updateMusicState wants next: -1 for silence, 0 for the looping track, and other
    * indices for one-shot stings. Values match indices into players.
    */
   private int musicState = 0;
   public static boolean musicOn = false;
   private int musicDelay = 0;
   public static final Player[] players = new Player[9];
   /**
    * Energy units per pixel of the energy bar, equal to 100 / the height of image 166. With a
    * 20-pixel image it is 5, so energy 60 draws 12 pixels. The image must be at most 100 pixels
    * tall, because drawUnit divides by this value.
    */
   private static byte scale;
   public final String[] levelNames = new String[60];
   public final String[] menuTexts = new String[64];
   public final String[] hintTexts = new String[6];
   /**
    * Credits animation: image offsets and x and y positions of 20 falling card sprites. The first
    * half is drawn behind the pointer and the second half in front of it.
    */
   private final int[] starSpriteIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
   private final int[] starX = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
   private final int[] starY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
   /**
    * Six colour channels of the credits sky and their directions (true means rising);
    * drawBackground bounces them between 0 and 255.
    */
   private final int[] colorState = {0, 0, 0, 23, 144, 235};
   private final boolean[] colorDir = {true, true, true, false, true, false};
   public final boolean isDemo = false;
   public boolean exitRequested = false;
   private boolean pendingExit = false;
   private boolean introDone = false;
   private int textLines = 0;
   private int blinkLevel = 0;
   private int blinkTicks = 0;
   private int portraitMood;
   private int cardImage = 0;
   /**
    * Height of the background picture plus its top tile, which is the first row below the HUD; the
    * field fill and the dots start here.
    */
   public static short hudHeight;
   /**
    * 32 dot positions scattered over the play field by initStars for each round.
    */
   private static final short[][] stars = new short[32][2];
   private static boolean assetsLoaded = false;
   /**
    * Text scroll state: scrollPos is a pause and hold counter starting at -20, and scrollLines is
    * the pixel offset of scrolled text. resetTextScroll restarts both.
    */
   private int scrollPos;
   private int lastState = -1;
   private final int panelHeight = 84;
   private int scrollLines = 0;
   private boolean pendingReset = false;
   public static final int[][] extraLevelData1 = {{10000, -1, -1, -1, 120}, {1, 1, 1, 1, 1, 1}, {12, 40, 80, 100}};
   public static final int[][] extraLevelData2 = {{10000, -1, -1, -1, 120}, {2, 1, 1, 2, 1, 1}, {25, 50, 75, 100}};
   public static final int[][] extraLevelData3 = {{10000, -1, -1, -1, 105}, {3, 2, 1, 1, 2, 1}, {16, 46, 90, 100}};
   public static final int[][] extraLevelData4 = {{10000, -1, -1, -1, 90}, {1, 2, 1, 2, 2, 1}, {12, 36, 80, 100}};
   public static final int[][] extraLevelData5 = {{10000, -1, -1, -1, 69}, {1, 1, 1, 1, 1, 1}, {12, 40, 85, 100}};
   public static final int[][][] levelData = new int[25][][];

   static {
      levelData[0] = new int[][]{{45000, 300, 400, 500, 90}, {0, 0, 1, 0, 0, 1}, {0, 100, 0, 0}};
      levelData[1] = new int[][]{{60000, 600, 800, 1133, 123}, {0, 1, 0, 1, 1, 0}, {0, 60, 100, 0}};
      levelData[2] = new int[][]{{90000, 1000, 1250, 1600, 99}, {1, 1, 0, 0, 1, 0}, {0, 10, 50, 100}};
      levelData[3] = new int[][]{{100000, 1300, 1900, 2500, 93}, {1, 0, 1, 1, 0, 1}, {0, 25, 75, 100}};
      levelData[4] = new int[][]{{120000, 1500, 2000, 2700, 84}, {1, 1, 0, 0, 1, 1}, {0, 20, 60, 100}};
      levelData[5] = new int[][]{{150000, 1600, 2150, 3000, 78}, {1, 1, 0, 1, 0, 1}, {0, 40, 80, 100}};
      levelData[6] = new int[][]{{60000, 1750, 2500, 3700, 75}, {0, 1, 1, 3, 1, 1}, {50, 0, 0, 100}};
      levelData[7] = new int[][]{{90000, 1300, 1750, 3750, 63}, {1, 1, 0, 2, 1, 1}, {35, 75, 100, 0}};
      levelData[8] = new int[][]{{120000, 1833, 2000, 4833, 54}, {1, 2, 0, 1, 0, 1}, {25, 85, 100, 0}};
      levelData[9] = new int[][]{{130000, 2233, 3000, 5000, 39}, {2, 1, 0, 1, 1, 1}, {20, 70, 0, 100}};
      levelData[10] = new int[][]{{140000, 2233, 3000, 5000, 99}, {1, 1, 1, 1, 2, 1}, {20, 50, 80, 100}};
      levelData[11] = new int[][]{{150000, 2100, 2500, 4150, 90}, {1, 2, 1, 1, 1, 1}, {25, 55, 85, 100}};
      levelData[12] = new int[][]{{90000, 2300, 3333, 4933, 78}, {1, 3, 1, 1, 2, 1}, {0, 40, 100, 0}};
      levelData[13] = new int[][]{{100000, 2250, 2750, 4000, 69}, {1, 1, 1, 2, 2, 1}, {0, 33, 67, 100}};
      levelData[14] = new int[][]{{120000, 2500, 3500, 5050, 60}, {2, 1, 1, 1, 2, 1}, {0, 25, 68, 100}};
      levelData[15] = new int[][]{{140000, 2750, 3633, 5000, 60}, {2, 1, 1, 1, 1, 1}, {0, 33, 66, 100}};
      levelData[16] = new int[][]{{150000, 3250, 4500, 6700, 60}, {1, 2, 1, 1, 1, 1}, {20, 50, 80, 100}};
      levelData[17] = new int[][]{{180000, 4700, 5750, 7500, 39}, {1, 1, 1, 3, 1, 1}, {15, 40, 75, 100}};
      levelData[18] = new int[][]{{90000, 3000, 3750, 4000, 69}, {1, 1, 1, 1, 2, 1}, {0, 40, 100, 0}};
      levelData[19] = new int[][]{{120000, 4000, 5500, 6000, 54}, {3, 1, 1, 1, 2, 1}, {0, 50, 0, 100}};
      levelData[20] = new int[][]{{150000, 4400, 5000, 6333, 60}, {1, 1, 1, 3, 2, 1}, {0, 40, 60, 100}};
      levelData[21] = new int[][]{{180000, 5500, 6100, 7000, 60}, {2, 1, 1, 3, 1, 1}, {0, 10, 70, 100}};
      levelData[22] = new int[][]{{210000, 6400, 7500, 9000, 48}, {1, 2, 1, 1, 2, 1}, {9, 39, 60, 100}};
      levelData[23] = new int[][]{{360000, 6333, 8000, 10500, 39}, {1, 2, 1, 2, 1, 1}, {0, 30, 75, 100}};
      levelData[24] = new int[][]{{330000, 8000, 9000, 11733, 39}, {1, 1, 1, 1, 1, 1}, {9, 65, 87, 100}};
   }

   /**
    * Calls Slot.layoutSlots and then select(i) on each lane in index order. It needs loadAssets to
    * have created the lanes, and initStars calls it before each round.
    */
   public void initLanes() {
      Slot.layoutSlots();
      for (int i = 0; i < lanes.length; i++) {
         lanes[i].select(i);
      }
   }

   /**
    * starRandom drives the background dots and the unit-kind roll in spawnUnit. spawnRandom picks
    * which unit skips tickCycle each tick.
    */
   public GameScreen() {
      starRandom = new Random();
      spawnRandom = new Random();
   }

   public void loadAssets() {
      // assetsLoaded is static, so a second GameScreen reuses the units, lanes, queues and pointer
      // made by the first instead of loading again. GameCanvas.ready stays true only for the
      // length of the load.
      if (!assetsLoaded) {
         GameCanvas.ready = true;
         GameController.loadResourceChunk(1);

         for (int i = 0; i < units.length; i++) {
            units[i] = new Player2(-1, 1, i);
         }

         GameController.showLoadingProgress(6);

         for (int i = 0; i < lanes.length; i++) {
            lanes[i] = new Slot(i);
         }
         Slot.screenWidth = GameController.getImage(10).getWidth();
         Slot.cellSize = GameController.getImage(10).getHeight();

         cursor = new Pointer();

         // The two queues sit mirrored at the bottom. With image 16 being 40 pixels wide,
         // leftQueue stands at x 156 and rightQueue at x 20, both raised by the image's height
         // above the bottom edge at 220.
         int leftQueueX = 176 - (GameController.getImage(16).getWidth() >> 1);
         int leftQueueY = 220 - GameController.getImage(16).getHeight();
         leftQueue = new Queue(2, leftQueueX, leftQueueY, 0, false);

         int rightQueueX = GameController.getImage(16).getWidth() >> 1;
         int rightQueueY = 220 - GameController.getImage(16).getHeight();
         rightQueue = new Queue(2, rightQueueX, rightQueueY, 0, true);

         // Starting left queue; applyLevel replaces it with buildCardSet whenever a level loads.
         Card[] startingCards = {
            cardWall, cardGate, cardTower, cardTower
         };
         leftQueue.setCards(startingCards);

         scale = (byte) (100 / GameController.getImage(166).getHeight());

         // Image widths kept as layout measures for drawFloor, drawCeiling, drawQueues and
         // drawUnit; hitCount is an eighth of the timerValue width.
         GameController.coinCount = GameController.getImage(196).getWidth();
         GameController.lifeCount = GameController.getImage(17).getWidth();
         GameController.timerValue = GameController.getImage(155).getWidth();
         GameController.hitCount = GameController.timerValue >> 3;
         GameController.scoreTotal = GameController.getImage(37).getWidth();
         GameController.comboCount = GameController.getImage(38).getWidth();

         GameController.showLoadingProgress(7);

         GameCanvas.ready = false;
         assetsLoaded = true;
      }
   }

   private void initStars() {
      // hudHeight depends on the level's background set, so it is recomputed here each round.
      byte bgType = getBackgroundIndex();
      hudHeight = (short) (GameController.getImage(29 + bgType).getHeight() + GameController.getImage(33 + bgType).getHeight());
      initLanes();
      // Math.abs of nextInt() % n yields 0..n-1, so dots land at x 0..175 and at y from hudHeight
      // to 219. 220 - hudHeight must stay positive.
      for (int i = 0; i < 32; i++) {
         stars[i][0] = (short) Math.abs(starRandom.nextInt() % 176);
         stars[i][1] = (short) (hudHeight + Math.abs(starRandom.nextInt() % (220 - hudHeight)));
      }
   }

   public static void stopMusic() {
      try {
         // The range check lets currentTrack -1 pass quietly. The track becomes -1 even when
         // stop() throws, so the next change in updateMusicState starts a track afresh.
         if (currentTrack >= 0 && currentTrack < players.length) {
            players[currentTrack].stop();
         }
      } catch (Exception e) {
      }
      currentTrack = -1;
   }

   /**
    * Starts the given track's player again after the pause menu, while music is on. A track index
    * out of range, or a start() that throws, leaves the music off.
    */
   public static void resumeMusic(int track) {
      try {
         if (musicOn && track >= 0 && track < players.length) {
            players[track].start();
         }
      } catch (Exception e) {
      }
   }

   public final void updateMusicState(int key) {
      // musicDelay counts down on every call. Stings set it to 10 and misses to 30, so a sting
      // runs that many calls before the state may fall back to silence.
      musicDelay--;
      if (musicOn) {
         // A key value other than 112 and 103, or the credits running, asks for the looping track
         // 0; pendingExit records a 112 so the results jingles 7 and 8 are not chosen after it.
         // The later branches read textValue[0], the last main pop-up value: 13 or more asks for
         // sting 2, exactly -500 asks for sting 3 while some unit is in state 13, 15 or 11, and
         // below -500 also asks for 3.
         if (key != 112 && key != 103 || finaleStep == 1) {
            musicState = 0;
            pendingExit = (key == 112);
         } else if (inPlay && (musicState == 4 || musicState == 6 || musicState == 1 || musicState == 5)
               && (textTimer[0] <= 0 || (textValue[0] < 13 && textTimer[0] >= 1))) {
            if (musicDelay <= 0) {
               musicState = -1;
            }
         } else if (inPlay && textTimer[0] <= 0 && musicDelay <= 0) {
            musicState = -1;
         } else if (inPlay && textValue[0] >= 13) {
            musicState = 2;
         } else if (inPlay && textValue[0] == -500) {
            for (int i = 0; i < units.length; i++) {
               if (units[i].state == 13 || units[i].state == 15 || units[i].state == 11) {
                  musicState = 3;
               }
            }
         } else if (inPlay && textValue[0] < -500) {
            musicState = 3;
         } else if (!inPlay && levelCleared && !pendingExit) {
            musicState = 7;
         } else if (!inPlay && !levelCleared && !pendingExit) {
            musicState = 8;
         }
         // A switch stops the old track first. Track 0 loops forever (loop count -1) and every
         // other track plays once. States beyond the players array are ignored, and currentTrack
         // follows musicState even when start() throws.
         if (currentTrack != musicState && musicState < players.length) {
            stopMusic();
            if (musicState >= 0) {
               if (musicState == 0) {
                  players[musicState].setLoopCount(-1);
               } else {
                  players[musicState].setLoopCount(1);
               }
               try {
                  players[musicState].start();
               } catch (Exception e) {
               }
            }
            currentTrack = musicState;
         }
      }
   }

   /**
    * targetIndex 0..5 is a lane; 6 (the supply line) and -1 (free) are not.
    */
   public static boolean isOnLane(Player2 entity) {
      return entity.targetIndex >= 0 && entity.targetIndex < 6;
   }

   /**
    * True while hints are off and a scripted prompt of levels 1..4 (states 0..28) is due, so the
    * prompt is passed over without showing.
    */
   public static boolean isSkippingHints() {
      return !hintsOn && level <= 4 && state >= 0 && state <= 28;
   }

   /**
    * Handles the key while a prompt holds play, or on every tick while hints are skipped. An
    * accepted key records an upgrade choice, ends play on an end panel, or moves state to the next
    * prompt, and then clears roundEnded and resumes the clock.
    */
   private static void handleKeyAction(int key) {
      // With hints skipped, clearing roundEnded keeps play running, and any of the level-4 prompts
      // 25..27 jumps straight to 28.
      if (isSkippingHints()) {
         roundEnded = false;
         if (state >= 25) {
            state = 28;
         }
      }
      // Each prompt names the key that closes it. '0' closes 0 and 8, and '7' or '9' on a claimed
      // lane closes 2, 4, 10 and 12. '7' or '9' on a lane with dishes closes 6 and 16, '2' closes
      // 7 and 17, '*' closes 3 and 15, and '#' closes 11. 25, 26 and 27 take '7', '9' and '2'.
      // Upgrade prompts take '5', -7 or -6. The last group accepts any key value other than
      // 16764142.
      if ((state == 0 || state == 8) && key == 48
               || (state == 2 || state == 10) && (key == 55 && lanes[2].claimedBy != -1 || key == 57 && lanes[5].claimedBy != -1)
               || (state == 6 || state == 16) && (key == 55 && lanes[2].ready || key == 57 && lanes[5].ready)
               || (state == 7 || state == 17) && key == 50
               || (state == 3 || state == 15) && key == 42
               || (state == 4 || state == 12) && (key == 55 && lanes[2].claimedBy != -1 || key == 57 && lanes[5].claimedBy != -1)
               || (state == 1 || state == 9) && (key == 55 || key == 57)
               || state == 11 && key == 35
               || state == 25 && key == 55
               || state == 26 && key == 57
               || state == 27 && key == 50
               || (state == 31 || state == 34 || state == 37) && (key == 53 || key == -7 || key == -6)
               || (state == 5
                        || (state == 6 || state == 16) && !lanes[2].ready && !lanes[5].ready
                        || state >= 13 && state != 15 && state != 16 && state != 17 && state != 31
                                 && state != 34 && state != 37 && state != 25 && state != 26 && state != 27
                        || state == 12 && lanes[2].claimedBy != -1 && lanes[5].claimedBy != -1)
                        && key != 16764142) {
         // The rank swap applies at once to this level's lanes; applyLevel and restartLevel repeat
         // it for later levels in mode 1.
         if (state == 31) {
            if (choice == 1) upgradeA = 1;
            else upgradeA = 2;
            for (int i = 0; i < lanes.length; i++) {
               if (lanes[i].rank == 3 && upgradeA == 2)
                  lanes[i].rank = 2;
               else if (lanes[i].rank == 2 && upgradeA == 1)
                  lanes[i].rank = 3;
            }
         }
         if (state == 34) {
            if (choice == 1) upgradeB = 1;
            else upgradeB = 2;
         }
         if (state == 37) {
            if (choice == 1) upgradeC = 1;
            else upgradeC = 2;
         }
         // Closing an end panel (100..102) ends play, and updateGame's !inPlay branch then scores
         // the round.
         if (state >= 100) inPlay = false;
         else {
            // For these states the closing key is also queued in bufferedKeys so it acts in play.
            // For 1 and 9 it goes through pendingKey instead, which updateGame applies ahead of
            // the buffer.
            if (state != 5 && state < 13 && state != 1 && state != 9 || state == 15 || state == 2 || state == 10
                     || state == 6 || state == 16 || state == 7 || state == 17
                     || state == 25 || state == 26 || state == 27) {
               bufferedKeys[0] = key;
            }
            if (state == 1 || state == 9) pendingKey = key;
            state++;
            bufferedKeys[1] = -1;
         }
         roundEnded = false;
         // timeLeft was not recomputed while the prompt was up, so re-basing startTime from it
         // resumes the clock where it stopped (see setTimeLeft).
         setTimeLeft(timeLeft);
      }
      // '4' and '6' flip the highlighted option between 1 and 2 without closing the prompt.
      if ((state == 31 || state == 34 || state == 37) && (key == 52 || key == 54)) {
         choice++;
         if (choice == 3) choice = 1;
      }
   }

   /**
    * Builds a fresh array on each call, so a caller can overwrite one slot and pass it to setCards
    * without affecting another caller.
    */
   private Card[] buildCardSet() {
      return new Card[]{cardWall, cardGate, cardTower, cardCannon};
   }

   /**
    * Per-step driver with three branches: live play, a prompt or end panel holding play, and the
    * between-round panels. pendingReset is checked last in every case.
    */
   public final void updateGame(int rawKey) {
      animFrame++;
      if (animFrame > 4) animFrame = 1;

      // Live play runs when no prompt is showing, or when hints are skipped. In the second case
      // handleKeyAction still runs every tick, so prompt states keep moving in the background.
      if (inPlay && (!roundEnded || isSkippingHints())) {
         if (isSkippingHints()) {
            handleKeyAction(rawKey);
         }
         // Every 2500 points may hand out a bonus card or effect
         if (pendingBonus >= 2500) {
            // flagB picks which of the two hand-out branches can run. In mode 1, choices of 1 or 0
            // for both upgradeB and upgradeC clear it, and choices of 2 or 0 for both set it (both
            // 0 ends set). One choice of each leaves it to alternate. Levels below 13 zero
            // upgradeB and upgradeC, and levels below 19 zero upgradeC, so each choice counts only
            // from its own level on.
            if (mode == 1 && upgradeB <= 1 && upgradeC <= 1) {
               flagB = false;
            }
            if (mode == 1 && (upgradeB == 2 || upgradeB == 0) && (upgradeC == 2 || upgradeC == 0)) {
               flagB = true;
            }
            if (level < 13) {
               upgradeB = 0;
               upgradeC = 0;
            }
            if (level < 19) {
               upgradeC = 0;
            }
            // The first branch puts a bonus card into the left queue slot under its cursor. It
            // uses cardUpgrade when, on level 19 and up, some seated unit has energy but a score
            // of 0 or less, or when upgradeB is not 2 outside mode 2; otherwise it uses
            // cardRepair. The second branch, from level 13, sets bonusFlag instead. When neither
            // applies, nothing is spent and pendingBonus keeps growing.
            if ((flagB && level >= 7 || level >= 7 && level < 13) && (mode == 2 || upgradeB == 2 || upgradeC == 2)) {
               flagB = false;
               Card[] cards = buildCardSet();
               int noneWaiting = 1;
               for (int i = 0; i < units.length; i++) {
                  if (isOnLane(units[i]) && units[i].energy >= 1 && units[i].score <= 0) {
                     noneWaiting = 0;
                  }
               }
               if (noneWaiting == 0 && level >= 19 || upgradeB != 2 && mode != 2) {
                  cards[leftQueue.cursor] = cardUpgrade;
               } else {
                  cards[leftQueue.cursor] = cardRepair;
               }
               leftQueue.setCards(cards);
               pendingBonus -= 2500;
            } else if (level >= 13 && (upgradeB == 1 || upgradeC == 1 || mode == 2)) {
               flagB = true;
               if (!allowBonus && level >= 19 || upgradeB != 1 && mode != 2) {
                  if (upgradeC == 1) {
                     bonusFlag = 2;
                  }
               } else {
                  bonusFlag = 1;
               }
               pendingBonus -= 2500;
            }
         }
         if (mode == 2) {
            // bonusLevel is recomputed once the score reaches the next multiple of 3000. If that
            // raises it, the supply interval drops by 30 per step gained, never below 10. For
            // bonus level 304, with bonusBase 2, a score of 6000 gives (6000 + 6000) / 3000 = 4.
            if (score >= this.bonusLevel * 3000) {
               int previousLevel = this.bonusLevel;
               this.bonusLevel = (score + 3000 * bonusBase) / 3000;
               if (previousLevel != this.bonusLevel) {
                  supply.interval -= 30 * (this.bonusLevel - previousLevel);
                  if (supply.interval < 10) {
                     supply.interval = 10;
                  }
               }
               lastBonusLevel = this.bonusLevel;
            }
            // From step 5, every 60 - bonusLevel * 3 / 5 ticks each unstunned unit loses
            // bonusLevel * 3 / 5 score, floored at 0. At step 10 that is 6 points every 54 ticks.
            if (bonusLevel / 5 >= 1) {
               shopTimerA++;
               if (shopTimerA >= 60 - bonusLevel * 3 / 5) {
                  for (int i = 0; i < units.length; i++) {
                     if (units[i].stunTicks <= 0) {
                        if (units[i].score - bonusLevel * 3 / 5 >= 0) {
                           units[i].score -= bonusLevel * 3 / 5;
                        } else {
                           units[i].score = 0;
                        }
                     }
                  }
                  shopTimerA = 0;
               }
            }
            // From step 10, every 120 - bonusLevel * 3 / 10 ticks each unfrozen, unstunned unit
            // loses bonusLevel * 3 / 10 energy, which is 3 every 117 ticks at step 10. A visible
            // state-1 unit that is seated or waiting and has no energy left is put in state 15,
            // which handleLaneInput turns into a miss.
            if (bonusLevel / 10 >= 1) {
               shopTimerB++;
               if (shopTimerB >= 120 - bonusLevel * 3 / 10) {
                  for (int i = 0; i < units.length; i++) {
                     if (!units[i].frozen && units[i].stunTicks <= 0) {
                        units[i].energy -= bonusLevel * 3 / 10;
                     }
                     if (units[i].energy <= 0 && units[i].targetIndex != -1 && units[i].state == 1 && units[i].posY <= 220) {
                        units[i].state = 15;
                        units[i].stepCounter = 1;
                     }
                  }
                  shopTimerB = 0;
               }
            }
         }
         int key = rawKey;
         // A lane key for a lane not in use this level is swallowed, and the buffered queue and
         // lane keys are dropped with it.
         if (key == 49 && !lanes[0].locked || key == 52 && !lanes[1].locked || key == 55 && !lanes[2].locked
                  || key == 51 && !lanes[3].locked || key == 54 && !lanes[4].locked || key == 57 && !lanes[5].locked) {
            key = -1;
            bufferedQueueKey = -1;
            bufferedActionKey = -1;
         }
         // While the pointer is busy and no unit is being seated, mapped keys are parked in
         // bufferedKeys instead of acting. Once the pointer returns to mode 1, the oldest parked
         // key is replayed as this tick's key.
         if (cursor.mode != 1 && !cursor.locked) {
            if (bufferedKeys[0] == -1) {
               if (isMappedKey(key)) {
                  bufferedKeys[0] = key;
                  key = -1;
               }
            } else if ((bufferedKeys[0] != -1 || bufferedKeys[1] != -1) && isMappedKey(key)) {
               bufferedKeys[1] = key;
               key = -1;
            }
         } else if (bufferedKeys[0] != -1 && cursor.mode == 1 && !cursor.locked) {
            key = bufferedKeys[0];
            bufferedKeys[0] = bufferedKeys[1];
            bufferedKeys[1] = -1;
         }
         if (key == 42 || key == 35) {
            bufferedQueueKey = key;
         }
         if (isActionKey(key)) {
            bufferedActionKey = key;
         }
         // A key carried over from prompt 1 or 9 overrides everything else this tick.
         if (pendingKey != -1) {
            key = pendingKey;
            pendingKey = -1;
         }
         // The pointer only moves while no unit is being seated. handlePointer then acts on its
         // position before handleLaneInput seats units and ticks the world.
         if (!cursor.locked && isMappedKey(key)) {
            cursor.onKey(key);
         }
         handlePointer(key);
         handleLaneInput(key);
         // Mode 2 ends once misses (hitCount) reach targetMisses, after a 30-tick wait.
         if (mode == 2 && hitCount >= targetMisses && !roundEnded) {
            tickCounter++;
            if (tickCounter >= 30) {
               // shakeOffset becomes 0, 8, ..., 56 from the millisecond clock modulo 8 and selects
               // one of eight text pairs for the results dialog. With resultIndex 1 and offset 16,
               // drawTransition shows menuTexts entries 20 and 21.
               if (System.currentTimeMillis() % 8L == 0L) {
                  shakeOffset = 8;
               } else if (System.currentTimeMillis() % 8L == 1L) {
                  shakeOffset = 16;
               } else if (System.currentTimeMillis() % 8L == 2L) {
                  shakeOffset = 24;
               } else if (System.currentTimeMillis() % 8L == 3L) {
                  shakeOffset = 32;
               } else if (System.currentTimeMillis() % 8L == 4L) {
                  shakeOffset = 40;
               } else if (System.currentTimeMillis() % 8L == 5L) {
                  shakeOffset = 48;
               } else if (System.currentTimeMillis() % 8L == 6L) {
                  shakeOffset = 56;
               } else {
                  shakeOffset = 0;
               }
               roundEnded = true;
               arrowX = -100;
               arrowY = -100;
               state = 102;
               tickCounter = 0;
               // Bonus rating by score: 20000 and up gives resultIndex 2, 12500 and up gives 1,
               // and anything lower gives 0.
               if (score >= 20000) {
                  resultIndex = 2;
               } else if (score >= 12500) {
                  resultIndex = 1;
               } else {
                  resultIndex = 0;
               }
            }
         } else {
            // Any tick that is not ending a bonus round keeps the play phase asserted.
            menuStepA = -1;
            menuStepB = -1;
            phase = 0;
            inPlay = true;
         }

         // Tutorial prompts of the early levels
         if (!roundEnded && ((level == 19 && (state <= 35 || state == 36 || state == 37))
                  || (level == 13 && (state <= 32 || state == 33 || state == 34))
                  || (level == 7 && (state <= 29 || state == 30 || state == 31))
                  || (level == 4 && (state <= 25
                           || state == 26 && (cursor.holding != null || cursor.pending != null)
                           || state == 27 && cursor.holding != null && cursor.pending != null
                           || state == 28 && cursor.holding == null && cursor.pending == null && textTimer[3] <= 0))
                  || (level == 3 && state <= 24)
                  || (level == 2 && (state <= 22 || state == 23)))) {
            if (level == 19 && state <= 35) state = 35;
            if (level == 13 && state <= 32) state = 32;
            if (level == 7 && state <= 29) state = 29;
            if (level == 4 && state <= 25) state = 25;
            if (level == 3 && state <= 24) state = 24;
            if (level == 2 && state <= 22) state = 22;
            arrowX = -100;
            arrowY = -100;
            // Opening a prompt flushes bufferedKeys so keys pressed before it cannot act after it
            // closes.
            textTimer[0]--;
            roundEnded = true;
            int unused = -1;
            bufferedKeys[0] = -1;
            bufferedKeys[1] = -1;
         }

         // Level-1 tutorial: the first unit that meets the current state's condition opens that
         // prompt, and setting i to units.length stops the scan. States 1, 9, 19 and 21 open at
         // once. The others wait for a unit position, a lane with dishes, a dishes card in hand,
         // or the clock.
         if (!roundEnded && level == 1) {
            for (int i = 0; i < units.length; i++) {
               if ((state == 0 && units[i].state == 1 && units[i].targetIndex == 6) || state == 1
                        || (state == 2 && units[i].state == 1 && isOnLane(units[i]))
                        || (state == 3 && units[i].state == 1 && isOnLane(units[i]) && units[i].dead
                                 && !rightQueue.isEmpty())
                        || (state == 4
                                 && ((cursor.holding != null && !cursor.holding.isSpecial())
                                          || (cursor.pending != null && !cursor.pending.isSpecial())))
                        || (state == 5 && units[i].state == 5)
                        || (state == 6 && units[i].posY > 200 && units[i].posY < 220 && (lanes[2].ready || lanes[5].ready))
                        || ((state == 7 || state == 6)
                                 && ((cursor.holding != null && cursor.holding.type == 20) || (cursor.pending != null && cursor.pending.type == 20)))
                        || (state == 8 && units[i].state == 1 && units[i].posY < 220 && !isOnLane(units[i]))
                        || state == 9
                        || (state == 10 && units[i].state == 1 && isOnLane(units[i]))
                        || (state == 11 && units[i].state == 1 && isOnLane(units[i]) && units[i].dead)
                        || (state == 12
                                 && ((cursor.holding != null && cursor.holding.isSpecial())
                                          || (cursor.pending != null && cursor.pending.isSpecial())))
                        || (state == 13 && textValue[0] == 3 && textTimer[0] >= 20)
                        || (state == 14 && textValue[0] == 3 && textTimer[0] >= 20)
                        || (state == 15 && textValue[0] == 3 && textTimer[0] >= 20)
                        || ((state == 13 || state == 14 || state == 15 || state == 16)
                                 && units[i].posY > 200 && units[i].posY < 220 && (lanes[2].ready || lanes[5].ready))
                        || ((state == 17 || state == 13 || state == 14 || state == 15 || state == 16)
                                 && ((cursor.holding != null && cursor.holding.type == 20)
                                          || (cursor.pending != null && cursor.pending.type == 20)))
                        || state == 18 && (cursor.holding == null || (cursor.holding != null && cursor.holding.type != 20))
                                 && (cursor.pending == null || (cursor.pending != null && cursor.pending.type != 20))
                        || state == 19
                        || (state <= 20 && timeLeft <= 1L)
                        || state == 21) {
                  // Some checks jump ahead before the prompt opens. A seated unit moves 9 to 10, a
                  // dishes card in hand moves 13..17 to 17, a unit at the bottom edge moves 13..16
                  // to 16, time running out moves any state up to 18 to 18, and a dishes card
                  // moves 6 to 7. The jump to 17 runs first, so a state already moved to 17 is not
                  // caught by the 13..16 test.
                  if ((state == 9 || state == 10)
                           && units[i].state == 1
                           && isOnLane(units[i])) {
                     state = 10;
                  }
                  if ((state == 17 || state == 13 || state == 14 || state == 15 || state == 16)
                           && ((cursor.holding != null && cursor.holding.type == 20)
                                    || (cursor.pending != null && cursor.pending.type == 20))) {
                     state = 17;
                  }
                  if ((state == 13 || state == 14 || state == 15 || state == 16)
                           && units[i].posY > 200 && units[i].posY < 220) {
                     state = 16;
                  }
                  if (state <= 18 && timeLeft <= 1L) {
                     state = 18;
                  }
                  if ((state == 7 || state == 6)
                           && ((cursor.holding != null && cursor.holding.type == 20)
                                    || (cursor.pending != null && cursor.pending.type == 20))) {
                     state = 7;
                  }
                  // The arrow points at the unit for the states about seating, marking and
                  // serving. It points at a lane with dishes for 6 and 16, at lane 2 for 1 and 9,
                  // and at a queue for 3, 15 and 11. All other states hide it.
                  if (state == 0 || state == 8 || state == 2
                           || state == 4 || state == 10 || state == 12) {
                     arrowX = units[i].posX;
                     arrowY = units[i].posY - units[i].height / 2;
                  } else if (state == 6 || state == 16) {
                     // Lane 0 stands for "none found", which works because only lanes 2 and 5 are
                     // candidates; lane 2 wins when both have dishes because it is tested last.
                     int lane = 0;
                     if (lanes[5].ready)
                        lane = 5;
                     if (lanes[2].ready)
                        lane = 2;
                     if (lane != 0) {
                        arrowX = lanes[lane].x;
                        arrowY = lanes[lane].y - (Slot.cellSize >> 1);
                     } else {
                        arrowX = -100;
                        arrowY = -100;
                     }
                  } else if (state == 1 || state == 9) {
                     arrowX = lanes[2].x;
                     arrowY = lanes[2].y - (Slot.cellSize >> 1);
                  } else if (state == 3 || state == 15) {
                     arrowX = rightQueue.x;
                     arrowY = rightQueue.y;
                  } else if (state == 11) {
                     arrowX = leftQueue.x;
                     arrowY = leftQueue.y;
                  } else {
                     arrowX = -100;
                     arrowY = -100;
                  }
                  textTimer[0]--;
                  roundEnded = true;
                  i = units.length;
                  int unused = -1;
                  bufferedKeys[0] = -1;
                  bufferedKeys[1] = -1;
               }
            }
         }
      } else if (inPlay && roundEnded) {
         handleKeyAction(rawKey);
      } else if (!inPlay) {
         // Parking every pop-up off screen keeps leftovers from the round out of the between-round
         // panels.
         for (int i = 0; i < textValue.length; i++) {
            textX[i] = -100;
            textY[i] = -100;
         }

         // Results count-up: each tick lowers the current row's divisor by 1, and at 1 the next
         // row starts. '5' or key -6 skips to the last row with every divisor at 1. rawKey is then
         // replaced with 16764142 so the same press does not also move the phase below. Mode 1 has
         // 7 rows and mode 2 has 5.
         if (phase == 1 && menuStepB == -1 && menuStepA == -1 && menuStepC == -1 && ((mode == 1 && menuIndex <= 7) || (mode == 2 && menuIndex <= 5))) {
            if ((rawKey == 53 || rawKey == -6) && ((mode == 1 && menuIndex < 7) || (mode == 2 && menuIndex < 5))) {
               if (mode == 1) menuIndex = 7;
               else menuIndex = 5;
               for (int i = 0; i < menuCounts.length; i++) menuCounts[i] = 1;
               rawKey = 16764142;
            }
            if ((mode == 1 && menuIndex <= 7) || (mode == 2 && menuIndex <= 5)) {
               menuCounts[menuIndex - 1]--;
               if (menuCounts[menuIndex - 1] <= 1) {
                  menuCounts[menuIndex - 1] = 1;
                  menuIndex++;
               }
            }
         }

         // The closing summary counts up the same way over 8 rows.
         if (finaleStep == 0 && menuIndex <= 8) {
            if ((rawKey == 53 || rawKey == -6) && menuIndex < 8) {
               menuIndex = 8;
               for (int i = 0; i < menuCounts.length; i++) menuCounts[i] = 1;
               rawKey = 16764142;
            }
            if (menuIndex <= 8) {
               menuCounts[menuIndex - 1]--;
               if (menuCounts[menuIndex - 1] <= 1) {
                  menuCounts[menuIndex - 1] = 1;
                  menuIndex++;
               }
            }
         }
         // Phase 0 outside play means the round just ended. This resets the divisors, opens the
         // results dialog at page 0, scores the round once, and moves to phase 1.
         if (phase == 0) {
            menuIndex = 1;
            menuCounts[0] = 10;
            menuCounts[1] = 10;
            menuCounts[2] = 10;
            menuCounts[3] = 10;
            menuCounts[4] = 10;
            menuCounts[5] = 10;
            menuCounts[6] = 20;
            menuCounts[7] = 1;
            phase = 1;
            menuStepB = 0;
            resetTextScroll();
            textX[0] = -100;
            textY[0] = -100;
            textTimer[0] = 0;
            // A cleared story round adds its figures to the running totals and saves progress with
            // the next level. After level 25, the run total is ranked into the high scores, and
            // the run totals move into the round fields so the summary shows the whole run. The
            // totals are then cleared, and nextLevel -1 is saved.
            if (score >= goals[0]) {
               levelCleared = true;
               if (mode == 1) {
                  totalScore += score;
                  int nextLv = level + 1;
                  nextLevel = nextLv;
                  totalServed += roundServed;
                  totalLost += roundLost;
                  totalBonusPoints += roundBonusPoints;
                  totalMood += roundMood;
                  totalServiceTime += roundServiceTime;
                  lastBonusPoints = roundBonusPoints;
                  for (int i = 0; i < servedByKind.length; i++) servedByKind[i] += roundServedByKind[i];
                  if (level >= 25) {
                     updateHighScores();
                     nextLevel = 1;
                     roundServed = totalServed;
                     roundLost = totalLost;
                     roundBonusPoints = totalBonusPoints;
                     roundMood = totalMood;
                     roundServiceTime = totalServiceTime;
                     for (int i = 0; i < roundServedByKind.length; i++) roundServedByKind[i] = servedByKind[i];
                     totalServed = 0;
                     totalLost = 0;
                     totalBonusPoints = 0;
                     totalMood = 0;
                     totalServiceTime = 0;
                     for (int i = 0; i < servedByKind.length; i++) servedByKind[i] = 0;
                     nextLevel = -1;
                  } else {
                     nextLevel = nextLv;
                  }
                  // Packs the hero look and the upgrades into one decimal value: look 2 with
                  // upgradeA 1, upgradeB 2 and upgradeC 0 gives 2 + 10 + 200 + 0 = 212.
                  int flags = heroSkinStatic + upgradeA * 10 + upgradeB * 100 + upgradeC * 1000;
                  GameController.writeSaveString(GameController.buildSaveString(nextLevel, totalScore, difficulty, flags, highScores, totalServed, totalLost, totalBonusPoints, totalMood, totalServiceTime, servedByKind));
                  lastLevelScore = totalScore;
                  lastLevelType = difficulty;
               }
            } else {
               levelCleared = false;
            }
            // Bonus rounds keep a best score per level in highScores[0..4]. They resave with the
            // stored story progress (lastLevelScore, lastLevelType) and the options value read
            // back from an existing save, which defaults to 1.
            if (mode == 2) {
               if (level == 303 && highScores[0] < score) highScores[0] = score;
               if (level == 304 && highScores[1] < score) highScores[1] = score;
               if (level == 305 && highScores[2] < score) highScores[2] = score;
               if (level == 306 && highScores[3] < score) highScores[3] = score;
               if (level == 307 && highScores[4] < score) highScores[4] = score;
               int saveFlag = 1;
               if (GameController.hasSaveRecord()) {
                  saveFlag = GameController.parseOptions(new String(GameController.readSaveData()));
               }
               GameController.writeSaveString(GameController.buildSaveString(nextLevel, lastLevelScore, lastLevelType, saveFlag, highScores, totalServed, totalLost, totalBonusPoints, totalMood, totalServiceTime, servedByKind));
            }
         }
         // Page 2 of the results dialog means it has finished.
         if (menuStepB != -1 && menuStepB >= 2) {
            menuStepB = -1;
         }
         // Phase 2 loads the next round. The level advances only when the goal was met, so a
         // failed level is replayed. startLevelTextsFor applies the level data, and the briefing
         // dialog opens at page 0.
         if (phase == 2 && menuStepC == -1 && finaleStep != 1) {
            if (score >= goals[0]) {
               level++;
            }
            menuStepA = 0;
            resetTextScroll();
            menuIndex = 1;
            menuCounts[0] = 10;
            menuCounts[1] = 10;
            menuCounts[2] = 10;
            menuCounts[3] = 10;
            menuCounts[4] = 10;
            menuCounts[5] = 10;
            menuCounts[6] = 20;
            menuCounts[7] = 1;
            phase = 3;
            startLevelTextsFor(level);
            score = 0;
         }
         // idleTicks counts ticks since the last accepted key, capped just past 1000. A key is
         // accepted only from the fifth tick, so a press carried over from the previous screen is
         // ignored.
         if (idleTicks <= 1000) {
            idleTicks++;
         }
         // Keys '5', -6 and -7 drive the panels. -7 is excluded from every step except quitting
         // after a failed round.
         if (idleTicks >= 5 && (rawKey == 53 || rawKey == -7 || rawKey == -6)) {
            if (rawKey != -7) {
               blinkTicks = 0;
               blinkLevel = 4;
            }
            // The credits check comes before the summary check, so the press that starts the
            // credits from the summary does not also end them.
            if (finaleStep == 1 && rawKey != -7) {
               finaleStep = -1;
            }
            if (finaleStep == 0 && rawKey != -7) {
               finaleStep = -1;
               menuStepC = -1;
               // From the summary, a bonus round returns to menu state 'n'. A story run starts the
               // credits with the sky colours reset and star i placed at x 88 + 20i, y -20 - 5i.
               if (mode == 2) {
                  totalScore = 0;
                  inPlay = false;
                  GameController.cAppState = 'n';
               }
               if (mode == 1) {
                  finaleStep = 1;
                  introFrame = 0;
                  for (int i = 0; i < starSpriteIds.length; i++) {
                     starX[i] = 88 + i * 20;
                     starY[i] = -20 - i * 5;
                  }
                  colorState[0] = 0;
                  colorDir[0] = true;
                  colorState[1] = 0;
                  colorDir[1] = true;
                  colorState[2] = 0;
                  colorDir[2] = true;
                  colorState[3] = 23;
                  colorDir[3] = false;
                  colorState[4] = 144;
                  colorDir[4] = true;
                  colorState[5] = 235;
                  colorDir[5] = false;
                  introDone = false;
               }
            }
            // advancedThisTick stops the press that closes the level card from also turning the
            // briefing to page 1 further down.
            int advancedThisTick = 0;
            if (menuStepC == 0 && rawKey != -7) {
               // The level card shown after clearing level 25 leads to the closing summary; any
               // other level card gives way to the briefing.
               if (score >= goals[0] && level == 25) {
                  finaleStep = 0;
                  menuIndex = 1;
                  menuCounts[0] = 10;
                  menuCounts[1] = 10;
                  menuCounts[2] = 10;
                  menuCounts[3] = 10;
                  menuCounts[4] = 10;
                  menuCounts[5] = 10;
                  menuCounts[6] = 10;
                  menuCounts[7] = 20;
               } else {
                  menuStepC = -1;
                  menuStepA = 0;
                  resetTextScroll();
                  advancedThisTick = 1;
               }
            }
            // This check runs before the page turn below, so the press that closes the briefing's
            // last page does not also start play; the next press does.
            if (phase == 3 && menuStepA == -1 && finaleStep != 1 && rawKey != -7) {
               phase = 4;
            }
            if (phase == 1 && menuStepB == -1 && finaleStep != 1 && rawKey != -7) {
               // After clearing level 6, 12, 18 or 25, the level card is shown before the next
               // level. Bonus levels go straight to the closing summary.
               if (score >= goals[0] && ((level % 6 == 0 && level != 24) || level == 25)) {
                  menuStepC = 0;
                  resetTextScroll();
               }
               if (level >= 303) {
                  finaleStep = 0;
                  menuStepC = 0;
                  menuIndex = 1;
                  menuCounts[0] = 10;
                  menuCounts[1] = 10;
                  menuCounts[2] = 10;
                  menuCounts[3] = 10;
                  menuCounts[4] = 10;
                  menuCounts[5] = 10;
                  menuCounts[6] = 10;
                  menuCounts[7] = 20;
               }
               phase = 2;
            }
            if (phase == 3 && menuStepA != -1 && finaleStep != 1 && rawKey != -7 && advancedThisTick == 0) {
               menuStepA++;
               resetTextScroll();
               if (menuStepA >= 2) {
                  menuStepA = -1;
                  initStars();
               }
            }
            // In the results dialog, a cleared round turns pages on any accepted key except -7.
            // After a failed round, page 0 turns on '5' or -6. Page 1 then takes -7 to quit to the
            // menu, or '5' or -6 to retry the same level from its briefing panel.
            if (phase == 1 && menuStepB != -1 && finaleStep != 1) {
               if (score >= goals[0] && rawKey != -7) {
                  menuStepB++;
                  resetTextScroll();
               } else if (score < goals[0] && rawKey == -7 && menuStepB == 1) {
                  inPlay = false;
                  GameController.cAppState = 'n';
                  phase = 0;
                  score = 0;
                  hitCount = 0;
                  state = 0;
                  menuStepB = -1;
                  menuStepA = -1;
                  menuStepC = -1;
                  exitRequested = true;
               } else if (score < goals[0] && (rawKey == -6 || rawKey == 53) && rawKey != -7 && menuStepB == 0) {
                  menuStepB++;
                  resetTextScroll();
               } else if (score < goals[0] && (rawKey == -6 || rawKey == 53) && rawKey != -7 && menuStepB == 1) {
                  phase = 3;
                  applyLevel(LevelData.stages[level - 1]);
                  score = 0;
                  hitCount = 0;
                  state = 0;
                  menuStepB = -1;
                  menuStepA = -1;
                  menuStepC = -1;
               }
            }
            idleTicks = 0;
         }
         // Phase 4 starts play. The clock restarts from the full time limit, so briefing time is
         // not counted.
         if (phase == 4 && menuStepC == -1) {
            phase = 0;
            score = 0;
            hitCount = 0;
            roundEnded = false;
            if (level == 1) {
               state = 0;
            }
            if (0 < level && level <= LevelData.stages.length) {
               resetLevelTimer(LevelData.stages[level - 1]);
            }
            inPlay = true;
         }
      }
      // restartLevel only sets pendingReset; the return to the briefing happens here, at the end
      // of the next update.
      if (pendingReset) {
         pendingReset = false;
         phase = 3;
         menuStepB = -1;
         menuStepA = -1;
         menuStepC = -1;
         finaleStep = -1;
      }
   }

   /**
    * True when an active lane has neither a unit nor dishes to clear, which is when key '0' may
    * take a unit from the supply.
    */
   public static final boolean hasFreeLane() {
      for (int i = 0; i < 6; i++) {
         if (lanes[i].claimedBy == -1 && lanes[i].locked && !lanes[i].ready) {
            return true;
         }
      }
      return false;
   }

   /**
    * Second half of a live tick: seating from the supply, the dishes pickup, the repeat-kind
    * bonus, queue updates, every unit's per-tick work and spawning, the clock, and the mode-1
    * round end.
    */
   private void handleLaneInput(int key) {
      // '0' with a free lane and units waiting starts choosing a unit, or cancels the choice when
      // one is already running. Either way the pointer stays locked, and while locked it ignores
      // movement keys.
      if (key == 48 && hasFreeLane() && !supply.isEmpty()) {
         if (cursor.locked) supply.cancelSelect();
         else supply.startSelect();
         cursor.locked = true;
      }
      if (cursor.locked) {
         for (int i = 0; i < lanes.length; i++) {
            // While locked, a lane key on a lane in use seats the chosen unit if the lane is empty
            // and has no dishes; otherwise it only cancels. The seated unit gets its lane and side
            // (level 1 for lanes 0..2, 2 for 3..5) and leaves the supply. key becomes -1 so the
            // same press cannot also pick up dishes below.
            if (((i == 0 && key == 49) || (i == 1 && key == 52) || (i == 2 && key == 55) || (i == 3 && key == 51)
                     || (i == 4 && key == 54) || (i == 5 && key == 57)) && lanes[i].locked) {
               if (lanes[i].claimedBy == -1 && !lanes[i].ready) {
                  bufferedActionKey = -1;
                  int unused = -1;
                  serveStreak = 0;
                  orderStreak = 0;
                  dropStreak = 0;
                  key = -1;
                  lanes[i].claim(supply.selectedIndex());
                  units[supply.selectedIndex()].targetIndex = i;
                  units[supply.selectedIndex()].level = i <= 2 ? 1 : 2;
                  supply.pop().leaveQueue();
                  cursor.locked = false;
               } else {
                  cursor.locked = false;
                  bufferedActionKey = -1;
                  int unused = -1;
                  serveStreak = 0;
                  orderStreak = 0;
                  dropStreak = 0;
                  key = -1;
               }
            }
         }
         // '*', '#', '2' or key -1 ends the seating choice.
         if (key == 42 || key == 35 || key == 50 || key == -1) {
            cursor.locked = false;
         }
      }
      // Pressing the key of the ready lane the pointer stands on hands the player the dishes card
      // (type 20). The card goes into an empty hand, else replaces whichever card ranks lower, and
      // then costs 50 points.
      if (cursor.mode == 1 && cursor.targetSlot < lanes.length
               && lanes[cursor.targetSlot].ready
               && (cursor.holding == null || cursor.pending == null
                        || (cursor.holding != null && cursor.holding.type != 20)
                        || (cursor.pending != null && cursor.pending.type != 20))
               && ((key == 49 || bufferedActionKey == 49) && cursor.targetSlot == 0
                        || (key == 52 || bufferedActionKey == 52) && cursor.targetSlot == 1
                        || (key == 55 || bufferedActionKey == 55) && cursor.targetSlot == 2
                        || (key == 51 || bufferedActionKey == 51) && cursor.targetSlot == 3
                        || (key == 54 || bufferedActionKey == 54) && cursor.targetSlot == 4
                        || (key == 57 || bufferedActionKey == 57) && cursor.targetSlot == 5)) {
         cursor.mode = 5;
         cursor.phase = 1;
         bufferedActionKey = -1;
         serveStreak = 0;
         orderStreak = 0;
         lanes[cursor.targetSlot].ready = false;
         Card newCard = cardDishes;
         if (cursor.pending == null) {
            cursor.pending = newCard;
            cursor.holdState = 4;
         } else if (cursor.holding == null) {
            cursor.holding = newCard;
            cursor.holdState = 3;
         } else {
            // With both hands full, the pending card is replaced when the held card is not special
            // and either the pending card is special or the held card is already dishes; otherwise
            // the held card is replaced. holdState then points at the other hand, so the next
            // queue pickup does not land on the dishes. Only this case charges the cost.
            if (!cursor.holding.isSpecial() && (cursor.pending.isSpecial() || cursor.holding.type == 20)) {
               cursor.takePending();
               cursor.pending = newCard;
               cursor.holdState = 4;
            } else {
               cursor.takeHeld();
               cursor.holding = newCard;
               cursor.holdState = 3;
            }
            applyHeldCost();
         }
      }
      // Once the pointer's lane has no dishes, a buffered lane key is dropped so it cannot fire
      // when dishes appear there later.
      if (cursor.targetSlot < lanes.length && !lanes[cursor.targetSlot].ready) {
         bufferedActionKey = -1;
      }
      // Repeat-kind bonus: when a state-1 unit still above the bottom edge sits on a lane whose
      // last served kind matches its own, the lane weight rises (capped at 6) and rewardRepeat
      // pays 500 * weight. A different kind resets the lane to weight 1. active limits this to
      // once per seated unit, and serving clears it. Serving a kind-3 unit and then seating
      // another kind 3 on that lane pays 1000.
      for (int i = 0; i < lanes.length; i++) {
         if (lanes[i].claimedBy != -1 && !lanes[i].active) {
            if (lanes[i].lastSlot == units[lanes[i].claimedBy].kind
                     && units[lanes[i].claimedBy].state == 1
                     && units[lanes[i].claimedBy].posY < 220) {
               lanes[i].weight++;
               if (lanes[i].weight >= 6)
                  lanes[i].weight = 6;
               lanes[i].active = true;
               rewardRepeat(lanes[i].weight, lanes[i].claimedBy);
            } else if (lanes[i].lastSlot != units[lanes[i].claimedBy].kind
                     && units[lanes[i].claimedBy].state == 1
                     && units[lanes[i].claimedBy].posY < 220) {
               lanes[i].lastSlot = -1;
               lanes[i].weight = 1;
            }
         }
      }

      leftQueue.update(units, cursor);
      rightQueue.update(units, cursor);
      // Every 10 ticks counted across on-screen, active units adds one to roundServiceTime, the
      // served-time stat in the final summary.
      if (serviceTicks >= 10) {
         serviceTicks -= 10;
         roundServiceTime++;
      }
      for (int i = 0; i < units.length; i++) {
         if (units[i].state != 5
                  && units[i].state != 13
                  && units[i].state != 15
                  && units[i].state != 16
                  && units[i].state != 11
                  && units[i].posY < 220) {
            serviceTicks++;
         }
         // State 15 is consumed here: the unit moves to 13 and a miss is charged. Its lane is
         // freed with the repeat streak reset, or, if it was still waiting, it is taken out of the
         // supply and seating is cancelled.
         if (units[i].state == 15) {
            units[i].stepCounter = 1;
            units[i].state = 13;
            recordMiss(i);
            if (isOnLane(units[i])) {
               lanes[units[i].targetIndex].claimedBy = -1;
               lanes[units[i].targetIndex].lastSlot = -1;
               lanes[units[i].targetIndex].weight = 1;
            } else {
               supply.remove(units[i]);
               supply.pop();
               cursor.locked = false;
            }
         }
         if (isOnLane(units[i]) && units[i].state != 5
                  && units[i].state != 13 && units[i].state != 11) {
            units[i].seek();
         }
         if (units[i].state == 5 || units[i].state == 13 || units[i].state == 16) {
            units[i].move();
         }
         // One random index in 0..11 skips tickCycle each tick. Indices 9..11 match no unit, so
         // any given unit misses about one tick in twelve.
         if (i != Math.abs(spawnRandom.nextInt() % 12)) {
            units[i].tickCycle();
         }
         if (isOnLane(units[i])) {
            // A lane's rank swaps the unit's per-tick calls: rank 3 calls boost instead of
            // tickTimer, and rank 2 calls feed(null) instead of tickCounter. Off a lane both
            // normal calls run.
            if (lanes[units[i].targetIndex].rank != 3) {
               units[i].tickTimer();
            } else {
               units[i].boost();
            }
            if (lanes[units[i].targetIndex].rank != 2) {
               units[i].tickCounter();
            } else {
               units[i].feed(null);
            }
         } else {
            units[i].tickTimer();
            units[i].tickCounter();
         }
         // In state 11 advance runs and targetIndex drops to -1, taking the unit off its lane.
         if (units[i].state == 11) {
            units[i].advance();
            units[i].targetIndex = -1;
         }
         // Units parked in state 12 by applyLevel, restartLevel or startLevel become free in state
         // 1 one tick later.
         if (units[i].state == 12) {
            units[i].state = 1;
         }
         // A free unit is spawned when the supply is due and not paused and, in mode 1, time
         // remains. Bonus levels use their own kind tables, and a level with no table keeps the
         // unit's previous stats.
         if (units[i].state == 1 && supply.isReady()
                  && (timeLeft > 0L || mode == 2)
                  && !supply.isPaused()
                  && isIdle(units[i])) {
            supply.consumeSpawn();
            if (0 < level && level <= LevelData.stages.length) {
               spawnUnit(i, LevelData.stages[level - 1]);
            } else if (level == 303) {
               spawnUnit(i, LevelData.bonus303);
            } else if (level == 305) {
               spawnUnit(i, LevelData.bonus305);
            } else if (level == 307) {
               spawnUnit(i, LevelData.bonus307);
            } else if (level == 304) {
               spawnUnit(i, LevelData.bonus304);
            } else if (level == 306) {
               spawnUnit(i, LevelData.bonus306);
            }
            // New units start at the bottom centre and are shifted by 1.5 widths for nextLane 1 or
            // 2. A 20-pixel-wide unit lands at x 118 or 58.
            units[i].posX = 88;
            units[i].posY = 220 - (units[i].height >> 2);
            int dir = supply.nextLane();
            int offset = 0;
            if (dir == 0) {
               offset = 0;
            }
            if (dir == 1) {
               offset = units[i].width * 3 >> 1;
            }
            if (dir == 2) {
               offset = -(units[i].width * 3 >> 1);
            }
            units[i].posX += offset;
            supply.push(units[i]);
            // targetIndex 6 marks the unit as waiting in the supply line.
            units[i].targetIndex = 6;
            // If the music is silent, a new arrival starts sting 4 for 10 calls.
            if (musicOn && musicState == -1) {
               stopMusic();
               musicState = 4;
               musicDelay = 10;
            }
         }
      }
      if (!supply.isPaused()) {
         supply.tick();
      }
      // The clock is recomputed only here, on live ticks, so it stands still while a prompt is up.
      timeLeft = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
      if (timeLeft < 0L) {
         timeLeft = 0L;
      }
      // Time is up: wait for the floor to clear, then end the round
      if (mode == 1 && timeLeft <= 0L && supply.isEmpty() && !roundEnded) {
         int noRoom = 0;
         for (int i = 0; i < lanes.length; i++) {
            if (lanes[i].claimedBy != -1 || lanes[i].ready) {
               noRoom = 1;
            }
         }
         if (noRoom == 0 || alertMeter >= 1) {
            int bossOnScreen = 0;
            for (int i = 0; i < units.length; i++) {
               if (units[i].posY <= 240 || units[i].state == 16) {
                  if (units[i].state == 16) {
                     bossOnScreen = 1;
                  } else {
                     noRoom = 1;
                  }
               }
            }
            if ((cursor.holding != null && cursor.holding.type == 20)
                     || (cursor.pending != null && cursor.pending.type == 20) || cursor.mode == 5) {
               noRoom = 1;
            } else if (noRoom == 0) {
               // Each clear tick adds 8 to alertMeter. Once it reaches 100 (13 clear ticks), the
               // end goes ahead even if the floor fills again. With a state-16 unit present, the
               // end also waits for tickCounter to reach 30.
               alertMeter += 8;
            }
            if (noRoom == 0 || alertMeter >= 100) {
               tickCounter++;
               if (bossOnScreen == 0 || (tickCounter >= 30 && bossOnScreen != 0)) {
                  // The same eight-way shakeOffset pick as the bonus-level end, choosing the
                  // results dialog text.
                  if (System.currentTimeMillis() % 8L == 0L) {
                     shakeOffset = 8;
                  } else if (System.currentTimeMillis() % 8L == 1L) {
                     shakeOffset = 16;
                  } else if (System.currentTimeMillis() % 8L == 2L) {
                     shakeOffset = 24;
                  } else if (System.currentTimeMillis() % 8L == 3L) {
                     shakeOffset = 32;
                  } else if (System.currentTimeMillis() % 8L == 4L) {
                     shakeOffset = 40;
                  } else if (System.currentTimeMillis() % 8L == 5L) {
                     shakeOffset = 48;
                  } else if (System.currentTimeMillis() % 8L == 6L) {
                     shakeOffset = 56;
                  } else {
                     shakeOffset = 0;
                  }
                  roundEnded = true;
                  arrowX = -100;
                  arrowY = -100;
                  long unused = System.currentTimeMillis();
                  // State 101 opens the cleared panel and 100 the failed one. With goals 900, 1200
                  // and 1500: score 1600 with no misses rates 0; 1600 with a miss, or 1300, rates
                  // 1; 1000 rates 2; and 800 rates -1.
                  if (score >= goals[0]) {
                     state = 101;
                  } else {
                     state = 100;
                  }
                  tickCounter = 0;
                  if (score >= goals[2] && hitCount == 0) {
                     starRating = 0;
                  } else if (score >= goals[1]) {
                     starRating = 1;
                  } else if (score >= goals[0]) {
                     starRating = 2;
                  } else {
                     starRating = -1;
                  }
                  resultIndex = starRating;
                  alertMeter = 0;
               }
            }
         }
      } else {
         // While the round is still running, the play phase stays asserted.
         menuStepA = -1;
         menuStepB = -1;
         phase = 0;
         inPlay = true;
      }
   }

   /**
    * Pointer actions: picking up cards at the queues, serving the unit in front of it, starting a
    * new lane order, and dropping dishes cards in the middle (targetSlot 10).
    */
   private void handlePointer(int key) {
      // snapToSlot is offered lanes 1, 2, 4 and 5 when they are in use; the loop starts past lane
      // 0 and skips lane 3.
      cursor.update();
      for (int i = 1; i < 6; i++) {
         if (i != 3 && lanes[i].locked) {
            cursor.snapToSlot(lanes[i]);
         }
      }
      cursor.tickTimer();
      // A pickup needs the pointer exactly at a queue's stand point: x equal, and y a quarter of
      // the pointer size plus 1 above the queue. It also needs '#' at leftQueue or '*' at
      // rightQueue, pressed now or buffered.
      if ((cursor.x == leftQueue.x && cursor.y == leftQueue.y - (cursor.getSize() >> 2) - 1 && !leftQueue.isEmpty() && (key == 35 || bufferedQueueKey == 35))
               || (cursor.x == rightQueue.x && cursor.y == rightQueue.y - (cursor.getSize() >> 2) - 1 && !rightQueue.isEmpty() && (key == 42 || bufferedQueueKey == 42))) {
         bufferedQueueKey = -1;
         orderStreak = 0;
         dropStreak = 0;
         int tookLeft = 0;
         int unusedC = 0;
         // holdState 3 sends the card to the pending hand and 4 to the holding hand. A dishes card
         // in the other hand is never replaced. Dropping a card already held costs 50 points.
         if (cursor.holdState == 3
                  && (cursor.pending == null || (cursor.pending != null && cursor.pending.type != 20))) {
            int bridge = 1;
            if (cursor.pending != null) {
               cursor.takePending();
               tookLeft = 1;
            }
            if (cursor.x == leftQueue.x) {
               cursor.pending = leftQueue.take();
               serveStreak = 0;
               // Taking a bonus card (type 14 or 16) rebuilds the left queue from the default set.
               // It keeps only the slots that hold lc, which is cardUpgrade when the taken type is
               // 14 and cardRepair otherwise.
               if (cursor.pending.type == 14 || cursor.pending.type == 16) {
                  Card[] cards = buildCardSet();
                  Card lc = cursor.pending.type == 14 ? cardUpgrade : cardRepair;
                  for (int i = 0; i < cards.length; i++) {
                     if (leftQueue.cards[i].equals(lc)) {
                        cards[i] = lc;
                     }
                  }
                  leftQueue.setCards(cards);
               }
            } else {
               cursor.pending = rightQueue.take();
            }
            // holdState moves to the other hand so pickups alternate, unless that hand holds
            // dishes.
            if (cursor.holding == null || cursor.holding.type != 20) {
               cursor.holdState = 4;
            }
         } else if ((cursor.holdState == 4 || unusedC == 0)
                  && (cursor.holding == null || (cursor.holding != null && cursor.holding.type != 20))) {
            if (cursor.holding != null) {
               cursor.takeHeld();
               tookLeft = 1;
            }
            if (cursor.x == leftQueue.x) {
               cursor.holding = leftQueue.take();
               serveStreak = 0;
               // Same queue rebuild as for the pending hand.
               if (cursor.holding.type == 14 || cursor.holding.type == 16) {
                  Card[] cards = buildCardSet();
                  Card lc = cursor.holding.type == 14 ? cardUpgrade : cardRepair;
                  for (int i = 0; i < cards.length; i++) {
                     if (leftQueue.cards[i].equals(lc)) {
                        cards[i] = lc;
                     }
                  }
                  leftQueue.setCards(cards);
               }
            } else {
               cursor.holding = rightQueue.take();
            }
            if (cursor.pending == null || cursor.pending.type != 20) {
               cursor.holdState = 3;
            }
         }
         // Replacing a card already in a hand charges the cost through applyHeldCost.
         if (tookLeft != 0) {
            applyHeldCost();
         }
      }
      // At an empty queue the buffered pickup key is dropped, so it does not fire when the queue
      // refills.
      if ((cursor.x == rightQueue.x && cursor.y == rightQueue.y - (cursor.getSize() >> 2) - 1 && rightQueue.isEmpty())
               || (cursor.x == leftQueue.x
                        && cursor.y == leftQueue.y
                                 - (cursor.getSize() >> 2)
                                 - 1
                        && leftQueue.isEmpty())) {
         bufferedQueueKey = -1;
      }
      if (score < 0) {
         score = 0;
      }
      // Serving needs the pointer ready at a lane with a unit, a card in hand, and grabbed set;
      // grabbed is cleared when a unit is marked dead below. The unit must be in state 1 and
      // already marked dead.
      if (cursor.mode == 1 && cursor.targetSlot < lanes.length
               && lanes[cursor.targetSlot].claimedBy != -1
               && (cursor.holding != null || cursor.pending != null)
               && cursor.grabbed) {
         int unitIndex = lanes[cursor.targetSlot].claimedBy;
         if (units[unitIndex].state == 1 && units[unitIndex].dead) {
            // Bonus cards are tried first: a special card helps a unit whose score is 1..99, type
            // 16 a unit with score up to 99, and type 14 a unit with score 1 and up. Failing that,
            // a card matching the unit's current order, a type 15, or a type 17 for an unfrozen
            // unit is handed over.
            if (((cursor.holding != null && cursor.holding.isSpecial()) || (cursor.pending != null && cursor.pending.isSpecial()))
                     && units[unitIndex].score <= 99
                     && units[unitIndex].score >= 1
                     || ((cursor.holding != null && cursor.holding.type == 16) || (cursor.pending != null && cursor.pending.type == 16))
                              && units[unitIndex].score <= 99
                     || (cursor.holding != null && cursor.holding.type == 14 && units[unitIndex].score >= 1)
                     || (cursor.pending != null && cursor.pending.type == 14
                              && units[unitIndex].score >= 1)) {
               cursor.mode = 5;
               cursor.phase = 1;
               if (musicOn) {
                  playSting(false);
               }
               // The held card is used when it is special and either is neither 14 nor 16 with a
               // unit score of 1 or more, or is 16, or is 14 with a score of 1 or more. Otherwise
               // the pending card is used.
               if ((cursor.holding != null && cursor.holding.isSpecial() && cursor.holding.type != 16
                        && cursor.holding.type != 14 && units[unitIndex].score >= 1)
                        || (cursor.holding != null && cursor.holding.isSpecial()
                                 && (cursor.holding.type == 16 || (cursor.holding.type == 14
                                          && units[unitIndex].score >= 1)))) {
                  useTreat(cursor.holding.type, unitIndex);
                  assignItem(cursor.holding, unitIndex);
                  cursor.takeHeld();
               } else {
                  useTreat(cursor.pending.type, unitIndex);
                  assignItem(cursor.pending, unitIndex);
                  cursor.takePending();
               }
            } else if ((cursor.holding != null
                     && (cursor.holding.type == units[unitIndex].queue[units[unitIndex].queueIndex].type
                              || cursor.holding.type == 15
                              || (cursor.holding.type == 17 && !units[unitIndex].frozen)))
                     || (cursor.pending != null && (cursor.pending.type == units[unitIndex].queue[units[unitIndex].queueIndex].type
                                       || cursor.pending.type == 15 || (cursor.pending.type == 17 && !units[unitIndex].frozen)))) {
               cursor.mode = 5;
               cursor.phase = 1;
               if (musicOn) {
                  playSting(true);
               }
               // The held card goes first when it matches the order exactly. A held wildcard (15,
               // or 17 on an unfrozen unit) is used only when the pending card is not an exact
               // match, so an exact match is spent before a wildcard.
               if (cursor.holding != null
                        && (cursor.holding.type == units[unitIndex].queue[units[unitIndex].queueIndex].type
                                 || (cursor.holding.type == 15 && (cursor.pending == null || (cursor.pending != null && cursor.pending.type != units[unitIndex].queue[units[unitIndex].queueIndex].type)))
                                 || (cursor.holding.type == 17 && !units[unitIndex].frozen
                                          && (cursor.pending == null || (cursor.pending != null && cursor.pending.type != units[unitIndex].queue[units[unitIndex].queueIndex].type))))) {
                  units[unitIndex].receive(cursor.holding);
                  cursor.takeHeld();
                  bufferedActionKey = -1;
                  dropStreak = 0;
                  orderStreak = 0;
               } else {
                  units[unitIndex].receive(cursor.pending);
                  cursor.takePending();
                  bufferedActionKey = -1;
                  dropStreak = 0;
                  orderStreak = 0;
               }
               // A unit whose order is complete (state 5) frees its lane and pays the serve reward.
               // Kinds 0, 3, 4, 5, 6, 10 and 11 leave their kind on the lane for the repeat bonus;
               // others reset it.
               if (units[unitIndex].state == 5) {
                  serveStreak++;
                  if (serveStreak >= 6) {
                     serveStreak = 6;
                  }
                  rewardServe(unitIndex);
                  roundServed++;
                  lanes[cursor.targetSlot].claimedBy = -1;
                  lanes[cursor.targetSlot].ready = true;
                  lanes[cursor.targetSlot].active = false;
                  if (units[unitIndex].kind != 0 && units[unitIndex].kind != 3 && units[unitIndex].kind != 4
                           && units[unitIndex].kind != 5 && units[unitIndex].kind != 6
                           && units[unitIndex].kind != 10 && units[unitIndex].kind != 11) {
                     lanes[cursor.targetSlot].lastSlot = -1;
                     lanes[cursor.targetSlot].weight = 1;
                  } else {
                     lanes[cursor.targetSlot].lastSlot = units[unitIndex].kind;
                  }
               } else {
                  serveStreak = 0;
               }
            }
         }
      }
      if (cursor.mode == 1 && cursor.targetSlot < lanes.length
               && lanes[cursor.targetSlot].claimedBy != -1) {
         // With the pointer ready at a lane whose unit is in state 1, outside the supply line and
         // not yet dead, the unit is marked dead. It gets 30 added to actionCounter and a 12-tick
         // short wait, and orderStreak steps up. The serve block above sets mode 5, so both cannot
         // fire on the same tick. From the second in a row the streak pays, so the third pays 300.
         int unitIndex = lanes[cursor.targetSlot].claimedBy;
         if (!units[unitIndex].dead && units[unitIndex].state == 1
                  && units[unitIndex].targetIndex != 6) {
            cursor.mode = 5;
            cursor.phase = 1;
            cursor.grabbed = false;
            units[unitIndex].dead = true;
            units[unitIndex].actionCounter += 30;
            units[unitIndex].stunTicks = 12;
            units[unitIndex].shortWait = true;
            bufferedActionKey = -1;
            dropStreak = 0;
            serveStreak = 0;
            orderStreak++;
            if (orderStreak >= 6) {
               orderStreak = 6;
            }
            if (orderStreak >= 2) {
               rewardOrderStreak();
            }
         }
      }
      // targetSlot 10 is the middle drop point. Each dishes card in a hand is dropped with
      // holdState updated, and the other streaks reset.
      if (cursor.mode == 1 && cursor.targetSlot == 10
               && ((cursor.holding != null && cursor.holding.type == 20)
                        || (cursor.pending != null && cursor.pending.type == 20))) {
         orderStreak = 0;
         serveStreak = 0;
         int reserved = 0;
         if (cursor.pending != null && cursor.pending.type == 20) {
            cursor.holdState = 4;
            cursor.takePending();
            cursor.mode = 5;
            cursor.phase = 1;
            reserved++;
         }
         if (cursor.holding != null && cursor.holding.type == 20) {
            cursor.holdState = 3;
            cursor.takeHeld();
            cursor.mode = 5;
            cursor.phase = 1;
            reserved++;
         }
         // Dropping one dishes card pays 100 * the streak. Dropping both at once pays for the next
         // two steps together and advances the streak by 2. With the streak at 1 that pays 200 +
         // 300 = 500 and leaves it at 3. The streak caps at 6.
         if (reserved == 1) {
            dropStreak++;
            if (dropStreak >= 6) {
               dropStreak = 6;
            }
            rewardDrop(100 * dropStreak, 100 * (dropStreak - 1), dropStreak);
         } else {
            if (dropStreak >= 6) {
               dropStreak = 6;
            }
            rewardDrop(100 * (dropStreak + 1) + 100 * (dropStreak + 2), 100 * dropStreak + 100 * (dropStreak + 1), dropStreak + 2);
            dropStreak += 2;
            if (dropStreak >= 6) {
               dropStreak = 6;
            }
         }
      }
   }

   /**
    * Type 14 refills every unit whose score is still 1 or more to 100 and adds 50 to its
    * actionCounter; type 16 does the same for the target unit alone, even at score 0. Any type
    * also resets the streaks and the buffered lane key.
    */
   private void useTreat(int type, int unitIndex) {
      if (type == 14) {
         for (int i = 0; i < units.length; i++) {
            if (units[i].score >= 1) {
               units[i].score = 100;
               units[i].actionCounter += 50;
            }
         }
      }
      if (type == 16) {
         units[unitIndex].score = 100;
         units[unitIndex].actionCounter += 50;
      }
      serveStreak = 0;
      bufferedActionKey = -1;
      dropStreak = 0;
      orderStreak = 0;
   }

   /**
    * Inserts totalScore into slots 5..9, highest first, walking up from the lowest slot. Each slot
    * it beats moves down one place, with slot 9's old value dropping out, and takes the score.
    * Starting from 900, 700, 500, 300, 100, a total of 600 gives 900, 700, 600, 500, 300. A total
    * equal to slot 9 does not enter.
    */
   private void updateHighScores() {
      int i = 9;
      while (i >= 5) {
         if (totalScore <= highScores[i]) break;
         if (i != 9) {
            highScores[i + 1] = highScores[i];
         }
         highScores[i--] = totalScore;
      }
   }

   private void rewardServe(int unitIndex) {
      dropPayout = false;
      // Rounds the unit's score up to sixteenths, then pays 50 per step. Score 100 gives 50 * 7 =
      // 350, score 1 gives 50, and score 0 gives nothing. rewardServe only counts this bonus in
      // bonusScore and textValue[2] when score is at least 1.
      int bonus = 50 * ((15 + units[unitIndex].score) / 16);
      // The base part is maxTime * serveStreak. With maxTime 40, streak 3 and score 100, the unit
      // pays 120 + 350 = 470 into score and pendingBonus. Slot 1 shows 120 at once, slot 2 later
      // shows 350 when drawFloatingScores spawns it, and slot 0 is parked off screen. A streak of
      // 2 or more shows badge slot 3 and adds maxTime * (streak - 1), here 80, to
      // roundBonusPoints.
      score += (units[unitIndex].maxTime * serveStreak) + bonus;
      pendingBonus += (units[unitIndex].maxTime * serveStreak) + bonus;
      textValue[0] = units[unitIndex].maxTime * serveStreak;
      textTimer[0] = 20;
      textX[0] = units[unitIndex].posX - (cursor.radius >> 1);
      textY[0] = units[unitIndex].posY - 30;
      if (units[unitIndex].score > 0) {
         roundMood += units[unitIndex].score;
      }
      roundServedByKind[units[unitIndex].kind]++;
      comboScore += units[unitIndex].maxTime * serveStreak;
      if (units[unitIndex].score >= 1) {
         bonusScore += bonus;
      }
      textValue[1] = units[unitIndex].maxTime * serveStreak;
      if (units[unitIndex].score >= 1) {
         textValue[2] = bonus;
      } else {
         textValue[2] = 0;
      }
      textTimer[1] = 20;
      textX[1] = textX[0];
      // Pop-ups left of centre (x below 88) shift 20 pixels right.
      if (textX[1] < 88) {
         textX[1] += 20;
      }
      textY[1] = textY[0] + 10;
      textX[0] = -100;
      textY[0] = -100;
      if (serveStreak >= 2) {
         textValue[3] = serveStreak;
         textTimer[3] = 20;
         textX[3] = textX[1];
         textY[3] = textY[1] - 20 + 6;
         roundBonusPoints += units[unitIndex].maxTime * (serveStreak - 1);
      }
   }

   private void assignItem(Card card, int unitIndex) {
      // textValue 3 is a marker. drawFloatingScores draws nothing for 1..12, and updateMusicState
      // treats a value under 13 like no pop-up, so the treat sting can fall to silence instead of
      // switching to reward sting 2.
      units[unitIndex].feed(card);
      textValue[0] = 3;
      textTimer[0] = 20;
      textX[0] = units[unitIndex].posX - (cursor.radius >> 1);
      textY[0] = units[unitIndex].posY - 30;
   }

   /**
    * Charges 50 and shows -50 at the pointer; the score never goes below 0.
    */
   private void applyHeldCost() {
      dropPayout = false;
      textValue[0] = -50;
      textTimer[0] = 20;
      textX[0] = cursor.x - (cursor.radius >> 1);
      textY[0] = cursor.y - 30;
      score += textValue[0];
      if (score < 0) {
         score = 0;
      }
   }

   /**
    * Pays amount and shows it at the pointer whatever its value, because dropPayout is set, and
    * switches to sting 2. A combo of 2 or more also shows badge 20 + combo and adds bonusPart to
    * roundBonusPoints.
    */
   private void rewardDrop(int amount, int bonusPart, int combo) {
      dropPayout = true;
      textValue[0] = amount;
      stopMusic();
      musicState = 2;
      textTimer[0] = 20;
      textX[0] = cursor.x - (cursor.radius >> 1);
      textY[0] = cursor.y - 30;
      score += textValue[0];
      if (score < 0) {
         score = 0;
      }
      if (combo >= 2) {
         textValue[3] = combo + 20;
         textTimer[3] = 20;
         textX[3] = textX[0];
         textY[3] = textY[0] - 20 + 9;
         roundBonusPoints += bonusPart;
      }
   }

   /**
    * Pays 100 per step of the streak and shows badge 30 + streak. A streak of 4 pays 400 and adds
    * 300 to roundBonusPoints.
    */
   private void rewardOrderStreak() {
      textValue[0] = 100 * orderStreak;
      textTimer[0] = 20;
      textX[0] = cursor.x - (cursor.radius >> 1);
      textY[0] = cursor.y - 30;
      score += textValue[0];
      if (score < 0) {
         score = 0;
      }
      if (orderStreak >= 2) {
         textValue[3] = orderStreak + 30;
         textTimer[3] = 20;
         textX[3] = textX[0];
         textY[3] = textY[0] - 20 + 9;
         roundBonusPoints += 100 * (orderStreak - 1);
      }
   }

   /**
    * Pays 500 * the lane weight. From weight 2 it also switches to sting 2, shows badge 40 +
    * weight and adds 500 * (weight - 1) to roundBonusPoints. Weight 6 pays 3000.
    */
   private void rewardRepeat(int amount, int unitIndex) {
      textValue[0] = 500 * amount;
      textTimer[0] = 20;
      textX[0] = units[unitIndex].posX - (cursor.radius >> 1);
      textY[0] = units[unitIndex].posY - 30;
      score += textValue[0];
      if (score < 0) {
         score = 0;
      }
      if (amount >= 2) {
         stopMusic();
         musicState = 2;
         textValue[3] = amount + 40;
         textTimer[3] = 20;
         textX[3] = textX[0];
         textY[3] = textY[0] - 20 + 9;
         roundBonusPoints += 500 * (amount - 1);
      }
   }

   /**
    * hitCount is the miss count. The -500 value is never drawn, since the draw needs more than
    * -400, but updateMusicState reads it to choose the miss sting. musicDelay 30 holds off any
    * fall back to silence for 30 calls.
    */
   private void recordMiss(int unitIndex) {
      dropPayout = false;
      hitCount++;
      textValue[0] = -500;
      textTimer[0] = 20;
      textX[0] = units[unitIndex].posX - (cursor.radius >> 1);
      textY[0] = units[unitIndex].posY - 30;
      score += textValue[0];
      if (score < 0) {
         score = 0;
      }
      roundLost++;
      musicDelay = 30;
   }

   /**
    * A match asks for sting 6 and a treat for 1; if either is already the state, 5 is used
    * instead. stopMusic sets currentTrack to -1, so updateMusicState starts the new track on its
    * next call, and musicDelay 10 keeps it for 10 calls before silence may return.
    */
   private void playSting(boolean on) {
      stopMusic();
      if (musicState != 6 && musicState != 1) {
         if (on) {
            musicState = 6;
         } else {
            musicState = 1;
         }
      } else {
         musicState = 5;
      }
      musicDelay = 10;
   }

   /**
    * The keys the pointer takes: the action digits plus '*' and '#'.
    */
   private static boolean isMappedKey(int key) {
      return isActionKey(key) || key == 42 || key == 35;
   }

   /**
    * Digits 1, 2, 3, 4, 6, 7 and 9 (key codes 49..57); '5', '8' and '0' are not included.
    */
   public static boolean isActionKey(int key) {
      return key == 49 || key == 50 || key == 51 || key == 52 || key == 54 || key == 55 || key == 57;
   }

   private void applyLevel(LevelData data) {
      // Goals are three times the level thresholds; the time limit is set only for story levels.
      goals[0] = data.thresholdA * 3;
      goals[1] = data.thresholdB * 3;
      goals[2] = data.thresholdC * 3;
      if (level <= 25) {
         timeLimit = data.timeLimit / 1000;
      }
      while (!rightQueue.isEmpty()) {
         rightQueue.take();
      }
      while (!leftQueue.isEmpty()) {
         leftQueue.take();
      }
      // Both queues are emptied and given their start delays, 10 for the right queue and 90 for
      // the left.
      rightQueue.setDelay(10);
      leftQueue.setDelay(90);
      // (level + 5) / 6 gives 1 for levels 1..6, 2 for 7..12, 3 for 13..18, 4 for 19..24 and 5 for
      // 25.
      supply = new Supply((level + 5) / 6);
      supply.setLimit(data.supplyCount);
      // The pointer returns to the middle drop point (targetSlot 10) with both hands empty, ready
      // and unlocked.
      cursor.x = 88;
      cursor.y = Pointer.baseY;
      cursor.onTarget = false;
      cursor.targetSlot = 10;
      cursor.takeHeld();
      cursor.takePending();
      cursor.mode = 1;
      cursor.phase = 1;
      cursor.locked = false;
      // Units are parked below the screen (posY 270) in state 12, and handleLaneInput frees them
      // one tick into play.
      for (int i = 0; i < units.length; i++) {
         units[i].state = 12;
         units[i].targetIndex = -1;
         units[i].posX = 88;
         units[i].posY = 270;
      }
      for (int i = 0; i < lanes.length; i++) {
         lanes[i].claimedBy = -1;
         lanes[i].lastSlot = -1;
         lanes[i].weight = 1;
         lanes[i].active = false;
         lanes[i].ready = false;
         // A slotTypes value of 1 or more puts a lane in use with that rank. In mode 1, upgradeA 2
         // turns rank 3 into 2, and upgradeA 1 turns rank 2 into 3.
         if (data.slotTypes[i] >= 1) {
            lanes[i].locked = true;
            lanes[i].rank = data.slotTypes[i];
            if (mode == 1) {
               if (lanes[i].rank == 3 && upgradeA == 2)
                  lanes[i].rank = 2;
               else if (lanes[i].rank == 2 && upgradeA == 1)
                  lanes[i].rank = 3;
            }
         } else {
            lanes[i].locked = false;
         }
      }
      // Level 4 starts with dishes on lanes 2 and 5 for its prompts.
      if (level == 4) {
         lanes[2].ready = true;
         lanes[5].ready = true;
      }
      // From difficulty 2, each goal rises by a tenth per difficulty step and the supply limit
      // drops by 10 per step. A goal of 900 at difficulty 2 becomes 900 + 90 * 2 = 1080.
      if (difficulty >= 2) {
         for (int i = 0; i < goals.length; i++) {
            goals[i] += goals[i] / 10 * difficulty;
         }
         supply.setLimit(data.supplyCount - 10 * difficulty);
      }
      // Each tutorial level starts at its first prompt state.
      if (level == 1) {
         state = 0;
      }
      if (level == 2) {
         state = 22;
      }
      if (level == 3) {
         state = 24;
      }
      if (level == 4) {
         state = 25;
      }
      if (level == 7) {
         state = 29;
      }
      if (level == 13) {
         state = 32;
      }
      if (level == 19) {
         state = 35;
      }

      // Bonus levels start bonusLevel at 0, 2, 4, 6 or 8 for 303..307 and take the miss limit from
      // the table, so 305 allows 3.
      if (level >= 303) {
         bonusLevel = 2 * (level - 303);
         targetMisses = (new int[]{4, 7, 3, 10, 1})[level - 303];
      }

      lastBonusLevel = bonusLevel;
      bonusBase = bonusLevel;
      comboScore = 0;
      bonusScore = 0;
      textX[1] = -100;
      textX[2] = -100;
      textX[3] = -100;
      allowBonus = true;
      bonusFlag = 0;
      flagB = true;
      pendingBonus = 0;
      Card[] cards = buildCardSet();
      leftQueue.setCards(cards);
      leftQueue.cursor = 0;
      choice = 1;
      dropStreak = 0;
      serveStreak = 0;
      orderStreak = 0;
      dropPayout = false;
      alertMeter = 0;
      // The clock starts here, but phase 4 calls resetLevelTimer again, so the briefing time is
      // not counted.
      startTime = System.currentTimeMillis();
      timeLeft = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
      roundServed = 0;
      roundLost = 0;
      roundBonusPoints = 0;
      roundMood = 0;
      roundServiceTime = 0;
      for (int i = 0; i < roundServedByKind.length; i++)
         roundServedByKind[i] = 0;
      serviceTicks = 0;
      lastBonusPoints = 0;
   }

   /**
    * Reloads the time limit for story levels and restarts the clock from it, so timeLeft equals
    * timeLimit at once.
    */
   private void resetLevelTimer(LevelData data) {
      if (level <= 25) {
         timeLimit = data.timeLimit / 1000;
      }
      startTime = System.currentTimeMillis();
      timeLeft = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
   }

   /**
    * roll is 0..99, and unitWeights holds cumulative limits. The first limit above roll picks the
    * kind, so the table needs 12 rising entries ending at 100. The extra arguments scale with
    * roll, so rarer rolls give stronger variants. A roll at or above the last limit leaves the
    * unit unchanged.
    */
   private void spawnUnit(int unitIndex, LevelData data) {
      // The divisions truncate. Roll 30 with weights[0] of 40 gives reset(0, 89, 59, 20, 18),
      // since 30 / 3 = 10, 10 / 15 = 0 and 10 / 20 = 0.
      int roll = Math.abs(starRandom.nextInt() % 100);
      int[] weights = data.unitWeights;
      if (roll < weights[0]) {
         units[unitIndex].reset(0, 99 - roll / 3, 69 - roll / 3, 20 + (roll / 3 / 15), 18 - (roll / 3 / 20));
      } else if (roll < weights[1]) {
         units[unitIndex].reset(1, 50 + roll / 3, 30, 15 - (roll / 3 / 10), 50);
      } else if (roll < weights[2]) {
         units[unitIndex].reset(2, 69 + roll / 3, 80 + roll / 3 / 2, 30 + (roll / 3 / 10), 4 + (roll / 3 / 20));
      } else if (roll < weights[3]) {
         units[unitIndex].reset(3, 40 + roll / 3 * 2, 30 + roll / 3 * 2, 15 - (roll / 3 / 10), 15 - (roll / 3 / 10));
      } else if (roll < weights[4]) {
         units[unitIndex].reset(4, 20 + roll / 3 * 3, 30 + roll / 3, 25 - (roll / 3 / 5), 15 - (roll / 3 / 10));
      } else if (roll < weights[5]) {
         units[unitIndex].reset(5, 40 + roll / 3 * 2, 40 + roll / 3 / 7 * 5, 50 - roll / 3, 40 - roll / 3);
      } else if (roll < weights[6]) {
         units[unitIndex].reset(6, 90 + roll / 3, 20 + roll / 3, 10 - roll / 15, 25 - (roll / 3 / 10));
      } else if (roll < weights[7]) {
         units[unitIndex].reset(7, 60 + roll, 70 + roll / 3, 30 - roll / 7, 8 - roll / 15);
      } else if (roll < weights[8]) {
         units[unitIndex].reset(8, 30 + roll / 10 * 7, 3 + roll / 10 * 7, 12 - roll / 50, 12 - roll / 50);
      } else if (roll < weights[9]) {
         units[unitIndex].reset(9, 70 + roll / 10, 20 + roll / 10, 40 - roll / 4, 37 - roll / 4);
      } else if (roll < weights[10]) {
         units[unitIndex].reset(10, 30 + roll / 10 * 7, 3 + roll / 10 * 7, 12 - roll / 50, 12 - roll / 50);
      } else if (roll < weights[11]) {
         units[unitIndex].reset(11, 30 + roll / 10 * 7, 3 + roll / 10 * 7, 12 - roll / 50, 12 - roll / 50);
      }
   }

   /**
    * Free for spawning means state 1 and neither seated nor waiting.
    */
   private static boolean isIdle(Player2 unit) {
      return unit.state == 1 && unit.targetIndex == -1;
   }

   /**
    * Tiles image 80, anchored at its left middle, from left + 5 while a whole tile still ends at
    * least 5 pixels short of the right edge. Left 13, width 150 and a 20-pixel tile give tiles at
    * x 18, 38, ..., 118.
    */
   public static final void drawTiledRow(Graphics g, int left, int y, int width) {
      int tileW = GameController.getImage(80).getWidth();
      int limit = left + width - tileW - 5;
      for (int x = left + 5; x < limit; x += tileW) {
         g.drawImage(GameController.getImage(80), x, y, 6);
      }
   }

   /**
    * Draws the play field during play, behind the briefing and results panels (phase 3 or 1 with
    * no dialog open), and behind the closing summary and credits. The panels follow, then the soft
    * keys.
    */
   public final void paint(Graphics g) {
      if (inPlay
               || menuStepA == -1 && menuStepB == -1 && (phase == 1 || phase == 3) && menuStepC == -1
               || finaleStep != -1) {
         byte bgType = getBackgroundIndex();
         g.drawImage(GameController.getImage(29 + bgType), 0, GameController.getImage(33 + bgType).getHeight(), 20);
         for (int i = 0; i < 176; i += GameController.getImage(33 + bgType).getWidth()) {
            g.drawImage(GameController.getImage(33 + bgType), i, 0, 20);
         }
         // hpBarX is a quarter of the width left over beside image 145. The score digits end at
         // the coin icon's centre line, since each digit cell is a tenth of strip 26 and no
         // spacing is used.
         int hpBarX = (176 - GameController.getImage(145).getWidth()) >> 2;
         Image coinIcon = GameController.getImage(144);
         g.drawImage(coinIcon, hpBarX, 0, 17);
         Image digits = GameController.getImage(26);
         int[] digitDigits = new int[countDigits(score)];
         splitDigits(score, digitDigits);
         drawNumber(g, digits, 10, 0,
                  hpBarX + (coinIcon.getWidth() >> 1) - digitDigits.length * digits.getWidth() / 10,
                  coinIcon.getHeight(), digitDigits);

         if (bgType == 0) {
            g.setColor(12164236);
         } else if (bgType == 1 || bgType == 3) {
            g.setColor(10856191);
         } else if (bgType == 2) {
            g.setColor(14251114);
         }
         // The field colour follows the background set; each of the 32 dots is then a zero-size
         // drawRect, which marks a single pixel.
         g.fillRect(0, hudHeight, 176, 220 - hudHeight);

         g.setColor(0);
         for (int i = 0; i < 32; i++) {
            g.drawRect(stars[i][0], stars[i][1], 0, 0);
         }

         drawScoreBar(g, hpBarX);
         drawInfoPanel(g);
         // The field is drawn by rows from top to bottom for depth. Row r draws lanes r and r + 3,
         // then the units and pointer whose y lies from that lane's y up to the next row's y (the
         // last row is open below), so lower objects cover higher ones. The ceiling follows the
         // last row's lanes, and the queues and end-of-time floor follow its units.
         for (int lane = 0; lane < lanes.length / 2; lane++) {
            drawLane(g, lane);
            drawLane(g, lane + 3);
            if (lane == 2) {
               drawCeiling(g);
            }
            for (int unit = 0; unit < units.length; unit++) {
               // Parked units (state 12) and units wholly below the screen are skipped. A state-16
               // unit is drawn in every row pass whatever its y.
               if (units[unit].state != 12
                        && units[unit].posY - (units[unit].height >> 1) <= 220 && units[unit].posY >= lanes[lane].y
                        && (lane == 2 || units[unit].posY < lanes[lane + 1].y)
                        || units[unit].state == 16) {
                  g.drawImage(Sprites.spriteFor(units[unit]), units[unit].posX, units[unit].posY, 3);
                  drawUnit(g, unit);
               }
            }
            if (cursor.y >= lanes[lane].y
                     && (lane == 2 || cursor.y < lanes[lane + 1].y)) {
               drawPlayer(g);
            }
            if (lane == 2) {
               drawQueues(g);
               if (mode == 1 && timeLeft <= 0L) {
                  drawFloor(g);
               }
            }
         }

         drawFloatingScores(g);
         // Prompt panel: a framed box at (10, 13), 156 by 84, drawn while a prompt holds play and
         // hints are not being skipped.
         if (roundEnded && !isSkippingHints() && phase == 0) {
            int height = 0;
            int yOffset = 0;

            {
               int left = 10;
               int panelWidth = 156;
               int top = 13;
               g.setColor(0, 0, 0);
               g.fillRect(left + 1, top + 1, panelWidth + 2, 86 + height);
               g.drawRect(left, top, panelWidth, 84 + height);
               g.setColor(255, 65, 74);
               g.fillRect(left + 1, top + 1, panelWidth - 1, 83 + height);
               g.setColor(154, 0, 6);
               g.drawLine(left + 3, top + 2, left + panelWidth - 3, top + 2);
               g.drawLine(left + 3, top + 84 - 2 + height, left + panelWidth - 3, top + 84 - 2 + height);
               g.drawLine(left + 2, top + 3, left + 2, top + 84 - 3 + height);
               g.drawLine(left + panelWidth - 2, top + 3, left + panelWidth - 2, top + 84 - 3 + height);
               g.setColor(0, 0, 0);
               g.drawRect(left + 3, top + 3, panelWidth - 6, 78 + height);
               g.setColor(255, 255, 255);
               g.fillRect(left + 4, top + 4, panelWidth - 7, 77 + height);
            }
            if (menuStepA == -1 && menuStepB == -1 && (phase != 0 || inPlay)) {
               // A new prompt state restarts the text scroll.
               if (state != lastState) {
                  resetTextScroll();
                  lastState = state;
               }
               char[] text = null;
               // Prompt text is texts[state + 33]. Upgrade prompts highlight the chosen option
               // behind its image at x 49 or 127.
               if (state >= 0 && state <= 37) {
                  if (state == 31 || state == 34 || state == 37) {
                     Image indicator = (state == 31) ? GameController.getImage(12) : GameController.getImage(180);
                     g.setColor(16505681);
                     if (choice == 1) {
                        g.fillRect(49 - (indicator.getWidth() >> 1) - 2, 84 + height - 5 + 13 - indicator.getHeight() - 2 + yOffset, indicator.getWidth() + 4, indicator.getHeight() + 4);
                     } else if (choice == 2) {
                        g.fillRect(127 - (indicator.getWidth() >> 1) - 2, 84 + height - 5 + 13 - indicator.getHeight() - 2 + yOffset, indicator.getWidth() + 4, indicator.getHeight() + 4);
                     }
                  }
                  String str = texts[state + 33];
                  text = str.toCharArray();
                  int yRow = 84 + yOffset + height - 5 + 13;

                  if (state == 29) {
                     g.drawImage(GameController.getImage(12), 88, yRow, 33);
                  }
                  if (state == 30) {
                     g.drawImage(GameController.getImage(14), 88, yRow, 33);
                  }
                  if (state == 31) {
                     g.drawImage(GameController.getImage(12), 49, yRow, 33);
                     g.drawImage(GameController.getImage(14), 127, yRow, 33);
                  }
                  if (state == 32 || state == 35) {
                     // The images step with the prompt: 189 + 2 * (state / 35) gives 189 for 32
                     // and 191 for 35, and 188 + 2 * (state / 36) gives 188 for 33 and 190 for 36.
                     g.drawImage(GameController.getImage(189 + 2 * (state / 35)), 88, yRow, 33);
                  }
                  if (state == 33 || state == 36) {
                     g.drawImage(GameController.getImage(188 + 2 * (state / 36)), 88, yRow, 33);
                  }
                  if (state == 34 || state == 37) {
                     g.drawImage(GameController.getImage(189 + 2 * (state / 37)), 49, yRow, 33);
                     g.drawImage(GameController.getImage(188 + 2 * (state / 37)), 127, yRow, 33);
                  }
               }
               if (state >= 100) {
                  String str;
                  // End panels read texts[state - 71]: 29 for failed, 30 for cleared, 31 for the
                  // bonus end. Story titles use texts[0] plus the level number, and bonus titles
                  // use texts[level - 296], which is 7..11 for 303..307.
                  if (state == 100 || state == 101) {
                     str = (GameController.iScreenTypeIndex == 5 ? "\u00a1" : "") + texts[0] + " " + level + " " + texts[state - 71];
                  } else {
                     str = texts[level - 296] + " " + texts[state - 71];
                  }
                  text = str.toCharArray();
               }
               if (text != null) {
                  drawScrollText(g, text, 88, 18, 84, 136, 17);
               }
               // The arrow frame runs 0, 1, 2, 2 over animFrame 1..4. Prompts 1 and 9 also mark
               // lane 5 and pin the arrow to lane 2.
               int frame = animFrame == 4 ? 2 : animFrame - 1;
               if (state == 1 || state == 9) {
                  g.drawImage(GameController.getImage(152 + frame), lanes[5].x, lanes[5].y, 33);
                  arrowX = lanes[2].x;
                  arrowY = lanes[2].y;
               }
               g.drawImage(GameController.getImage(152 + frame), arrowX, arrowY, 33);
            }
         }
      }
      if (!inPlay) {
         drawResultsPanel(g);
         // Credits: the list scrolls up one pixel per frame from the bottom. Once it has run (15
         // frames per line plus 132), the pointer walks right at a tenth of image 53's width per
         // frame. Past x 234 it wraps to -58 with the other hero look, then walks to 264 at a
         // fifth of that width.
         if (finaleStep == 1) {
            cursor.y = 55;
            cursor.moveKind = 1;
            cursor.mode = 2;
            cursor.tickTimer();
            g.setColor(16777215);
            g.fillRect(0, 73, 176, 220);
            if (introFrame < GameController.vTextCredits.length * 15 + 132) {
               introFrame++;
               cursor.x = 58;
            } else if (!introDone) {
               cursor.x += GameController.getImage(53).getWidth() / 10;
            } else if (cursor.x < 264) {
               cursor.x += GameController.getImage(53).getWidth() / 5;
            }
            GameController.drawList(g, GameController.vTextCredits, 220 - introFrame, 220, 0, 5);
            // The pointer is drawn between the back and front star layers. drawBackground leaves
            // the clip on the top 88 rows, so the pointer is cut to that band too.
            drawBackground(g, false);
            g.drawImage(Sprites.pointerSprite(cursor, heroSkinStatic), cursor.x, cursor.y, 10);
            drawBackground(g, true);
            if (cursor.x > 234 && !introDone) {
               cursor.x = -58;
               introDone = true;
               // 1 + look % 2 turns look 1 into 2 and look 2 into 1.
               heroSkinStatic = 1 + heroSkinStatic % 2;
            }
         }
         drawLevelCard(g);
         if ((phase == 3 || phase == 1) && menuStepC == -1 && (menuStepA != -1 || menuStepB != -1)) {
            drawTransition(g);
         }
      }
      GameController.drawSoftKeys(g,
               !inPlay && (phase != 0 || menuStepC != -1),
               phase == 1 && menuStepB == 1 && score < goals[0]);
      if (inPlay) {
         g.drawImage(GameController.getImage(2), 173, 217, 40);
      }
   }

   private void drawResultsPanel(Graphics g) {
      // Drawn under the same panel condition paint uses, inside a frame at (13, 20), 150 by 180.
      if (menuStepA == -1 && menuStepB == -1 && (phase == 1 || phase == 3) && menuStepC == -1 || finaleStep != -1) {
         GameController.drawFrame(g, 13, 20, 150, 180);
         // Briefing (phase 3 with no dialog): story levels list the three goals beside their icons
         // and the time as m:ss, so 125 seconds reads 2:05. Bonus levels show the miss limit
         // instead.
         if (menuStepA == -1 && phase == 3 && menuStepB == -1 && menuStepC == -1) {
            if (mode == 1) {
               int coinW = GameController.getImage(198).getWidth();
               String line = (GameController.iScreenTypeIndex == 5 ? "\u00a1" : "") + texts[0] + " " + level + levelSuffix;
               GameController.drawText(g, line, 88, 46, 17);
               GameController.drawText(g, texts[1] + separator + " " + goals[0], 23 + coinW, 69, 6);
               GameController.drawText(g, texts[3] + separator + " " + goals[1], 23 + coinW, 95, 6);
               GameController.drawText(g, texts[4] + separator + " " + goals[2], 23 + coinW, 121, 6);
               GameController.drawText(g, texts[2] + separator + " " + (timeLimit / 60L) + ":" + (timeLimit % 60L <= 9L ? "0" : "") + (timeLimit % 60L), 23 + coinW, 147, 6);
               GameController.drawText(g, texts[6], 88, 170, 3);
               g.drawImage(GameController.getImage(198), 28, 69, 3);
               g.drawImage(GameController.getImage(197), 28, 95, 3);
               g.drawImage(GameController.getImage(196), 28, 121, 3);
               g.drawImage(GameController.getImage(168), 28, 147, 3);
               for (int i = 0; i < 5; i++) {
                  drawTiledRow(g, 13, 30 + (i + 1) * 26, 150);
               }
            } else {
               GameController.drawText(g, (GameController.iScreenTypeIndex == 5 ? "\u00a1" : "") + texts[level - 296] + levelSuffix, 88, 46, 17);
               g.drawImage(GameController.getImage(201), 28, 69 - (GameController.getImage(201).getHeight() >> 2), 3);
               GameController.drawText(g, texts[13] + separator + " " + targetMisses, 23 + GameController.getImage(201).getWidth(), 69, 6);
               for (int i = 0; i < 2; i++) {
                  drawTiledRow(g, 13, 30 + (i + 1) * 26, 150);
               }
               GameController.drawText(g, texts[6], 88, 170, 3);
            }
         }
         // The rating icon appears once the results reach row 6 and that row's divisor has fallen
         // to 5. Rating 0 uses image 196, the icon beside goals[2] in the briefing, rating 1 uses
         // 197 beside goals[1], and rating 2 uses 198 beside goals[0].
         if (mode == 1 && menuStepA == -1 && menuStepB == -1 && phase == 1
                  && menuStepC == -1 && menuIndex >= 6 && menuCounts[5] <= 5 && starRating >= 0 && starRating < 3) {
            int starId = 0;
            if (starRating == 0)
               starId = 196;
            else if (starRating == 1)
               starId = 197;
            else if (starRating == 2)
               starId = 198;
            g.drawImage(GameController.getImage(starId), 88, 160, 33);
         }
         if (phase == 1 && menuStepB == -1 && menuStepC == -1 && finaleStep == -1) {
            String line;
            g.setColor(0, 0, 0);
            if (mode == 1) {
               if (score >= goals[0]) {
                  line = (GameController.iScreenTypeIndex == 5 ? "\u00a1" : "") + (level >= 25 ? texts[14] : texts[0] + " " + level + " " + texts[15]);
                  GameController.drawText(g, line, 88, 43, 17);
               } else {
                  line = texts[0] + " " + level + " " + texts[22];
                  GameController.drawText(g, line, 88, 43, 17);
               }
            } else {
               line = texts[level - 296] + " " + texts[26];
               GameController.drawText(g, line, 88, 43, 17);
            }
            // Rows count up by dividing by their menuCounts entry: serve base points (comboScore),
            // serve bonus points (bonusScore), the rest of the score, misses (not divided), score,
            // the rating text and, in mode 1, the run total.
            if (menuIndex >= 1) {
               line = texts[71] + separator + " " + (comboScore / menuCounts[0]);
               GameController.drawText(g, line, 28, 67, 6);
            }
            if (menuIndex >= 2) {
               line = texts[72] + separator + " " + (bonusScore / menuCounts[1]);
               GameController.drawText(g, line, 28, 77, 6);
            }
            if (menuIndex >= 3) {
               line = texts[73] + separator + " " + ((score - (comboScore + bonusScore)) / menuCounts[2]);
               GameController.drawText(g, line, 28, 87, 6);
            }
            if (menuIndex >= 4) {
               line = texts[28] + separator + " " + hitCount;
               GameController.drawText(g, line, 28, 97, 6);
            }
            if (menuIndex >= 5) {
               line = texts[19] + separator + " " + (score / menuCounts[4]);
               GameController.drawText(g, line, 88, 118, 3);
            }
            if (menuIndex >= 6 && mode == 1) {
               if (score >= goals[2] && hitCount == 0) {
                  line = texts[16];
               } else if (score >= goals[1]) {
                  line = texts[17];
               } else if (score >= goals[0]) {
                  line = texts[18];
               } else {
                  line = "";
               }
               GameController.drawText(g, line, 88, 128, 3);
            }
            drawTiledRow(g, 13, 56, 150);
            drawTiledRow(g, 13, 108, 150);
            drawTiledRow(g, 13, 160, 150);
            if (menuIndex >= 7 && mode == 1) {
               line = texts[21] + separator + " " + (totalScore / menuCounts[6]);
               GameController.drawText(g, line, 88, 170, 3);
            }
         }
         // Closing summary rows: bonus points, served, lost, average roundMood, average service
         // time, most and least served kind, and the total.
         if (finaleStep == 0) {
            GameController.drawText(g, texts[74], 88, 43, 17);
            drawTiledRow(g, 13, 56, 150);
            drawTiledRow(g, 13, 134, 150);
            if (menuIndex >= 1) {
               String temp = texts[75] + separator + " " + (roundBonusPoints / menuCounts[0]);
               GameController.drawText(g, temp, 28, 65, 6);
            }
            if (menuIndex >= 2) {
               String temp = texts[76] + separator + " " + (roundServed / menuCounts[1]);
               GameController.drawText(g, temp, 28, 75, 6);
            }
            if (menuIndex >= 3) {
               String temp = texts[77] + separator + " " + roundLost;
               GameController.drawText(g, temp, 28, 85, 6);
            }
            if (menuIndex >= 4) {
               // Averages divide by served plus lost; 0 is shown when no unit finished.
               if (roundServed + roundLost > 0) {
                  String line = texts[78] + separator + " " + (roundMood / (roundServed + roundLost) / menuCounts[2]);
                  GameController.drawText(g, line, 28, 95, 6);
               } else {
                  String line = texts[78] + separator + " 0";
                  GameController.drawText(g, line, 28, 95, 6);
               }
            }
            if (menuIndex >= 5) {
               String line = new String("");
               // Service time prints as m:ss when roundServiceTime is over 60. 1500 over 20 units
               // averages 75 and shows as 1:15. Seconds of 9 or less get a leading 0.
               if (roundServed + roundLost > 0) {
                  if (roundServiceTime / (roundServed + roundLost) % 60 <= 9) {
                     line = new String("0");
                  }
               } else {
                  line = new String("0");
               }
               String temp;
               if (roundServiceTime > 60 && roundServed + roundLost > 0) {
                  temp = texts[79] + separator + " " + (roundServiceTime / (roundServed + roundLost) / 60) + ":" + line + "" + ((roundServiceTime / (roundServed + roundLost)) % 60);
               } else if (roundServed + roundLost > 0) {
                  temp = texts[79] + separator + " " + line + ":" + line + "" + ((roundServiceTime / (roundServed + roundLost)) % 60);
               } else {
                  temp = texts[79] + separator + " " + line + ":" + line + "" + line;
               }
               GameController.drawText(g, temp, 28, 105, 6);
            }
            // Most and least served unit kinds
            int topIndex = 0;
            int lowIndex = 0;
            // Ties keep the lowest kind index. When no kind was served, both rows use index 12,
            // which is texts[94].
            for (int i = 0; i < roundServedByKind.length; i++) {
               if (roundServedByKind[i] > roundServedByKind[topIndex]) {
                  topIndex = i;
               }
               if (roundServedByKind[i] < roundServedByKind[lowIndex]) {
                  lowIndex = i;
               }
            }
            if (roundServedByKind[topIndex] == 0) {
               topIndex = 12;
               lowIndex = 12;
            }
            if (menuIndex >= 6) {
               String temp = texts[80] + separator + " " + texts[82 + topIndex];
               GameController.drawText(g, temp, 28, 115, 6);
            }
            if (menuIndex >= 7) {
               String line = texts[81] + separator + " " + texts[82 + lowIndex];
               GameController.drawText(g, line, 28, 125, 6);
            }
            if (menuIndex >= 8) {
               String line;
               if (mode == 1) {
                  line = texts[21] + separator + " " + (totalScore / menuCounts[7]);
                  GameController.drawText(g, line, 88, 160, 33);
               } else {
                  line = texts[19] + separator + " " + (score / menuCounts[7]);
                  GameController.drawText(g, line, 88, 160, 33);
               }
            }
         }
      }
   }

   private void drawLevelCard(Graphics g) {
      // Full-screen card shown while menuStepC is 0. The hint text group is (level - 1) / 5,
      // capped at 4 above level 20. The picture is chosen by level band (above 16, above 10, above
      // 4, or lower), and the hero sits at a different place and image from level 25 on.
      if (menuStepC != -1 && finaleStep == -1) {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, 176, 220);
         if (starRating == 0) {
            portraitMood = 2;
         } else if (starRating == 1) {
            portraitMood = 1;
         } else if (starRating == 2) {
            portraitMood = 0;
         }
         if (starRating == -1) {
            portraitMood = 0;
         }
         int group = (level - 1) / 5;
         if (level > 20)
            group = 4;
         char[] hint = hintTexts[group].toCharArray();
         if (level > 16)
            cardImage = 117;
         else if (level > 10)
            cardImage = 118;
         else if (level > 4)
            cardImage = 119;
         else
            cardImage = 120;
         g.setColor(0, 0, 0);
         g.fillRect(0, 13, 176, 81);
         g.drawImage(GameController.getImage(cardImage), 88, 26, 24);
         g.drawImage(GameController.getImage(121), 88, 26, 20);
         if (level >= 25) {
            g.drawImage(GameController.getImage(70 + (heroSkinStatic - 1) * 46), 70, 40, 20);
         } else {
            g.drawImage(GameController.getImage(69 + (heroSkinStatic - 1) * 46), 123, 40, 20);
         }
         drawScrollText(g, hint, 88, 107, 210, 166, 97);
      }
   }

   private void drawFloatingScores(Graphics g) {
      // Each slot's timer falls by one per frame; slot 3 also rises a pixel while its timer runs.
      textTimer[3]--;
      if (textTimer[3] > 0) {
         textY[3]--;
      }
      textTimer[0]--;
      // Only negative or zero values, the round hundreds 200..600, and anything while dropPayout is
      // set drift upward. Values 1..12, such as the 3 set by assignItem, act as markers that are
      // never drawn. This test must match the one at the draw below.
      if (textTimer[0] >= 1 && (textValue[0] >= 13 || textValue[0] <= 0)
               && (textValue[0] <= 0 || dropPayout || textValue[0] == 200 || textValue[0] == 300 || textValue[0] == 400
                        || textValue[0] == 500 || textValue[0] == 600)) {
         textY[0]--;
      }
      textTimer[1]--;
      // Slot 1 rises 3 pixels per frame for its first 7 frames (timer 19..13) and 1 pixel after
      // that. It stays visible while the timer is 4 or more, which is 16 frames from a start of
      // 20.
      if (textTimer[1] >= 4) {
         textY[1] -= textTimer[1] >= 13 ? 3 : 1;
         textY[3] -= 2;
         // At tick 12 of the serve text's lifetime the secondary bonus line (slot 2) is spawned
         // below it. At tick 7 the combo badge (slot 3) is cut short.
         if (textTimer[1] == 12) {
            textTimer[2] = 20;
            textX[2] = textX[1];
            textY[2] = textY[1] + 5 * Sprites.badgeRect[3] / 3;
         }
         if (textTimer[1] == 7) {
            textTimer[3] = 0;
         }
      }
      textTimer[2]--;
      if (textTimer[2] >= 4) {
         textY[2]--;
      }
      Image digits = GameController.getImage(26);
      if (textTimer[3] > 0) {
         int lift = 0;
         // textValue[3] packs the kind of badge and the count into one value. 2..6 is a serve streak
         // (from rewardServe), 22..26 a drop streak (rewardDrop adds 20), 32..36 an order streak
         // (rewardOrderStreak adds 30), and 42..46 a repeat-kind bonus (rewardRepeat adds 40). The
         // last digit minus 2 picks the number image, so 24 shows image 22.
         int digit = textValue[3] % 10 - 2;
         if (textValue[3] >= 2 && textValue[3] <= 6) {
            drawImageAt(g, Sprites.badgeRect, textX[3] - Sprites.badgeRect[2] - 1, textY[3] - lift, GameController.getImage(16));
         }
         if (textValue[3] >= 22 && textValue[3] <= 26) {
            g.drawImage(GameController.getImage(194), textX[3] - 10, textY[3] - 4 - lift, 20);
         }
         if (textValue[3] >= 32 && textValue[3] <= 36) {
            g.drawImage(GameController.getImage(174), textX[3] - 10, textY[3] - 4 - lift, 20);
         }
         if (textValue[3] >= 42 && textValue[3] <= 46) {
            g.drawImage(GameController.getImage(143), textX[3] - 10, textY[3] - 4 - lift, 20);
         }
         g.drawImage(GameController.getImage(25), textX[3], textY[3] - lift, 20);
         g.drawImage(GameController.getImage(20 + digit), textX[3] + 8, textY[3] - lift, 20);
      }
      if (textTimer[1] >= 4) {
         g.drawImage(GameController.getImage(151), textX[1] - 7, textY[1], 20);
         int[] value = new int[countDigits(textValue[1])];
         splitDigits(textValue[1], value);
         drawNumber(g, digits, 10, 0, textX[1], textY[1], value);
         drawImageAt(g, Sprites.badgeRect, textX[1] - 7 - Sprites.badgeRect[2] - 5, textY[1] + 1, GameController.getImage(16));
      }
      if (textTimer[2] >= 4) {
         g.drawImage(GameController.getImage(151), textX[2] - 7, textY[2], 20);
         int[] value = new int[countDigits(textValue[2])];
         splitDigits(textValue[2], value);
         drawNumber(g, digits, 10, 0, textX[2], textY[2], value);
         g.drawImage(GameController.getImage(157), textX[2] - 7 - 3 * GameController.getImage(157).getWidth() / 2, textY[2] - 1, 20);
      }
      // The -500 miss value fails the last test, so misses are never drawn here.
      if (textTimer[0] >= 1 && (textValue[0] >= 13 || textValue[0] <= 0)
               && (textValue[0] <= 0 || dropPayout || textValue[0] == 200 || textValue[0] == 300 || textValue[0] == 400
                        || textValue[0] == 500 || textValue[0] == 600)
               && textValue[0] > -400) {
         Image sign;
         if (textValue[0] <= 0) {
            sign = GameController.getImage(150);
         } else {
            sign = GameController.getImage(151);
         }
         g.drawImage(sign, textX[0] - sign.getWidth(), textY[0], 20);
         // Digits are drawn from the magnitude; the sign is a separate image, 150 for zero or
         // below and 151 above.
         int[] value = new int[countDigits(abs(textValue[0]))];
         splitDigits(abs(textValue[0]), value);
         drawNumber(g, digits, 10, 0, textX[0], textY[0], value);
      }
   }

   private void drawUnit(Graphics g, int unitIndex) {
      Player2 unit = units[unitIndex];
      int halfH = Sprites.spriteFor(unit).getHeight() >> 1;
      int halfW = Sprites.spriteFor(unit).getWidth() >> 1;
      // dir picks the side for the indicators: -1 for level-1 units and +1 for level-2 units.
      // Anchors are built from it, so 0x20 | (6 - 2 * dir) is BOTTOM|RIGHT (40) for -1 and
      // BOTTOM|LEFT (36) for +1.
      int dir = unit.level == 2 ? 1 : -1;
      int moodFrame = 0;
      // moodFrame runs 0..7 from a full to an empty score. 100 is special-cased to 0 because the
      // formula gives 1; 84 gives 2, 50 gives 4 and 0 gives 7.
      if (unit.score != 100) {
         moodFrame = 7 - (16 + unit.score) / 17;
      }
      // The unit being seated gets a marker above its head that bobs with animFrame.
      if (!supply.isEmpty() && unit.id == supply.selectedIndex() && cursor.locked) {
         if (animFrame <= 3) {
            g.drawImage(GameController.getImage(173), unit.posX, unit.posY - (unit.height >> 1) - animFrame, 33);
         } else {
            g.drawImage(GameController.getImage(173), unit.posX, unit.posY - (unit.height >> 1) - animFrame / 2, 33);
         }
      }
      if (unit.state == 1) {
         int gap = 2;
         if (isOnLane(unit)) {
            if (unit.dead) {
               if (unit.stunTicks <= 0) {
                  g.drawImage(GameController.getImage(155), unit.posX - dir * halfW, unit.posY - halfH, 0x20 | 6 - dir * 2);
                  // The order bubble flashes faster as energy drops: at 25 or less on every 16th
                  // step, at 17 or less every 8th, and at 8 or less every 2nd.
                  if (unit.energy <= 25 && unit.stepCounter % 16 == 0 || unit.energy <= 17 && unit.stepCounter % 8 == 0
                           || unit.energy <= 8 && unit.stepCounter % 2 == 0) {
                     g.drawImage(GameController.getImage(156), unit.posX - dir * halfW, unit.posY - halfH, 0x20 | 6 - dir * 2);
                  }
                  if (unit.stunTicks <= 0) {
                     // Counts the order cards left from the current one up to a null or a type 13,
                     // 12 or 18 card, leaving out type 22. Kinds 3, 5 and 11 show one pip more.
                     int orderIndex = unit.queueIndex;
                     int remaining = 0;
                     for (; unit.queue[orderIndex] != null && unit.queue[orderIndex].type != 13 && unit.queue[orderIndex].type != 12
                              && unit.queue[orderIndex].type != 18; orderIndex++) {
                        if (unit.queue[orderIndex].type != 22) {
                           remaining++;
                        }
                     }
                     if (unit.kind == 3 || unit.kind == 5 || unit.kind == 11) {
                        remaining++;
                     }
                     for (int k = 0; k < remaining; k++) {
                        int step = GameController.getImage(167).getWidth() + 1;
                        g.drawImage(GameController.getImage(167), unit.posX - dir * (halfW - GameController.timerValue + GameController.hitCount + k * step),
                                 unit.posY - halfH - GameController.hitCount, 0x20 | 6 + 2 * dir);
                     }
                     g.drawImage(GameController.getImage(174 + unit.queue[unit.queueIndex].type), unit.posX - dir * (halfW - GameController.timerValue + GameController.hitCount),
                              unit.posY - halfH - GameController.timerValue + GameController.hitCount, 0x10 | 6 + dir * 2);
                  }
               } else {
                  // While waiting, one of images 168..172 counts the wait down: with the 12-tick
                  // short wait, stunTicks 12 shows 168 and 1 shows 172. stunTicks is spent here,
                  // once per frame and twice once mode-1 time is up. At 0 the unit resumes.
                  g.drawImage(GameController.getImage(168 + (4 - (unit.stunTicks - 1) * 5 / (unit.shortWait ? 12 : 80))),
                           unit.posX
                           + (1 == unit.level ? halfW - (GameController.getImage(165).getWidth() >> 1) : -halfW + (GameController.getImage(165).getWidth() >> 1)),
                           unit.posY - halfH, 0x20 | 6 - 2 * dir);
                  unit.stunTicks--;
                  if (mode == 1 && timeLeft <= 0L) {
                     unit.stunTicks--;
                  }
                  if (unit.stunTicks <= 0) {
                     unit.stunTicks = 0;
                     unit.shortWait = false;
                     unit.resume();
                  }
               }
            }
            g.drawImage(GameController.getImage(165), unit.posX - dir * halfW, unit.posY - halfH, 33);
            g.drawImage(GameController.getImage(157 + moodFrame), unit.posX - dir * halfW, unit.posY - halfH - GameController.getImage(166).getHeight() - gap, 33);
            // Clips the energy image to energy / scale pixels above its base, so the bar fills
            // from the bottom.
            g.setClip(unit.posX - dir * halfW - (GameController.getImage(166).getWidth() >> 1), unit.posY - halfH - 1 - unit.energy / scale,
                     GameController.getImage(166).getWidth(), unit.energy / scale);
            g.drawImage(GameController.getImage(166), unit.posX - dir * halfW, unit.posY - halfH - 1, 33);
         } else if (unit.targetIndex == 6) {
            g.drawImage(GameController.getImage(165), unit.posX + unit.width * 2 / 3,
                     unit.posY - (unit.height >> 1) + GameController.getImage(165).getHeight() / 2, 33);
            g.drawImage(GameController.getImage(157 + moodFrame), unit.posX + unit.width * 2 / 3,
                     unit.posY - (unit.height >> 1) + GameController.getImage(165).getHeight() / 2 - GameController.getImage(166).getHeight() - gap, 33);
            g.setClip(unit.posX + unit.width * 2 / 3 - (GameController.getImage(166).getWidth() >> 1),
                     unit.posY - (unit.height >> 1) + GameController.getImage(165).getHeight() / 2 - 1 - unit.energy / scale,
                     GameController.getImage(166).getWidth(), unit.energy / scale);
            g.drawImage(GameController.getImage(166), unit.posX + unit.width * 2 / 3,
                     unit.posY - (unit.height >> 1) + GameController.getImage(165).getHeight() / 2 - 1, 33);
         }
      }
      // The clip is reset because the energy bars narrowed it.
      g.setClip(0, 0, 176, 220);
   }

   /**
    * Four frame pieces along the bottom edge, mirrored left to right and placed with the widths
    * loadAssets stored in GameController; paint draws them only once mode-1 time is up.
    */
   private void drawFloor(Graphics g) {
      g.drawImage(GameController.getImage(39), GameController.lifeCount, 220, 6);
      g.drawImage(GameController.getImage(38), (GameController.lifeCount + GameController.comboCount + (GameController.scoreTotal) / 3), 220, 6);
      g.drawImage(GameController.getImage(38), (176 - GameController.lifeCount), 220, 10);
      g.drawImage(GameController.getImage(39), (176 - GameController.lifeCount - GameController.comboCount - (GameController.scoreTotal) / 3), 220, 10);
   }

   /**
    * The same kind of mirrored frame pieces, drawn after the lowest row's lanes and before its
    * units.
    */
   private void drawCeiling(Graphics g) {
      g.drawImage(GameController.getImage(37), GameController.lifeCount, 220, 36);
      g.drawImage(GameController.getImage(38), (GameController.lifeCount + GameController.scoreTotal - GameController.scoreTotal / 3), 220, 36);
      g.drawImage(GameController.getImage(40), (176 - GameController.lifeCount), 220, 40);
      g.drawImage(GameController.getImage(39), (176 - GameController.lifeCount - GameController.scoreTotal + (GameController.scoreTotal) / 3), 220, 40);
   }

   /**
    * Draws the two hand cards on either side of the pointer, half its offset away, and moveKind
    * decides which goes behind the sprite and which in front. While the pointer is ready (mode 1)
    * both sit in front; during mode 5 both are hidden.
    */
   private void drawPlayer(Graphics g) {
      int half = cursor.getOffset() >> 1;
      if (cursor.moveKind == 4 && cursor.mode != 1 && cursor.mode != 5) {
         drawHeldItemLeft(g, half, 3);
         drawHeldItemRight(g, -half, 3);
      }
      g.drawImage(Sprites.pointerSprite(cursor, heroSkinStatic), cursor.x, cursor.y, 3);
      if ((cursor.moveKind == 3 || cursor.mode == 1) && cursor.mode != 5) {
         drawHeldItemRight(g, half, 3);
         drawHeldItemLeft(g, -half, 3);
      }
      if (cursor.moveKind == 2 && cursor.mode != 1 && cursor.mode != 5) {
         drawHeldItemRight(g, -half, 6);
      }
      if (cursor.moveKind == 1 && cursor.mode != 1 && cursor.mode != 5) {
         drawHeldItemLeft(g, half, 10);
      }
   }

   /**
    * Draws the pending card's icon, image 174 + its type.
    */
   private void drawHeldItemLeft(Graphics g, int offsetX, int anchor) {
      if (cursor.pending != null) {
         g.drawImage(GameController.getImage(174 + cursor.pending.type), cursor.x + offsetX, cursor.y, anchor);
      }
   }

   private void drawHeldItemRight(Graphics g, int offsetX, int anchor) {
      if (cursor.holding != null) {
         g.drawImage(GameController.getImage(174 + cursor.holding.type), cursor.x + offsetX, cursor.y, anchor);
      }
   }

   // Picks the portrait mood and animates the talking blink
   private void updatePortraitBlink() {
      // portraitMood follows the score: 20000 and up gives 2, 12500 and up 1, 7500 and up 0, and
      // below 7500 it stays 1.
      portraitMood = 1;
      if (score >= 20000) {
         portraitMood = 2;
      } else if (score >= 12500) {
         portraitMood = 1;
      } else if (score >= 7500) {
         portraitMood = 0;
      }
      blinkLevel--;
      blinkTicks++;
      // A speech page turns by itself once (textLines + 1) * 12 ticks have passed. A 3-line page
      // turns after 48 ticks, moving page 0 of the briefing or results dialog to page 1.
      if (blinkTicks > (textLines + 1) * 12) {
         if (phase == 3 && menuStepA == 0) {
            menuStepA = 1;
            resetTextScroll();
            blinkTicks = 0;
            blinkLevel = 4;
         }
         if (phase <= 1 && menuStepB == 0) {
            menuStepB = 1;
            resetTextScroll();
            blinkTicks = 0;
            blinkLevel = 4;
         }
      }
      // blinkLevel rises while a speaker talks and falls each tick, so the mouth image in
      // drawTransition shows on some frames and not others. The second speaker only animates with
      // hero look 1.
      if ((menuStepA != -1 && phase == 3 || menuStepB != -1 && phase <= 1) && menuStepC == -1 && blinkTicks % 3 != 0
               && (animFrame >= blinkLevel || blinkLevel < 2) && blinkTicks < textLines * 12 && (menuStepA == 0 || menuStepB == 0)) {
         blinkLevel += 2;
      }
      if ((menuStepA != -1 || menuStepB != -1) && menuStepC == -1 && heroSkinStatic == 1 && blinkTicks % 3 != 0
               && (animFrame >= blinkLevel || blinkLevel < 2) && blinkTicks < textLines * 12 && (menuStepA == 1 || menuStepB == 1)) {
         blinkLevel += 2;
      }
   }

   private void drawTransition(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 176, 220);
      drawTop = true;
      int cornerW = GameController.getImage(124).getWidth();
      int cornerH = GameController.getImage(124).getHeight();
      int tailH = GameController.getImage(122).getHeight();
      GameController.getImage(122).getWidth();
      int left = 10;
      int boxWidth = 156;
      int top = 6;
      // Speech boxes are built from a white body with corner images 124..127 and a tail image
      // under the box. The top box holds the first speaker's text and the box at y 116 the reply.
      int boxHeight = 104 - tailH;
      if (menuStepA != -1 && phase == 3 || menuStepB != -1 && phase == 1) {
         g.setColor(255, 255, 255);
         g.fillRect(left + cornerW, top, boxWidth - 2 * cornerW, boxHeight);
         g.fillRect(left, top + cornerH, boxWidth, boxHeight - 2 * cornerH);
         g.drawImage(GameController.getImage(124), left, top, 20);
         g.drawImage(GameController.getImage(125), left + boxWidth, top, 24);
         g.drawImage(GameController.getImage(126), left, top + boxHeight, 36);
         g.drawImage(GameController.getImage(127), left + boxWidth, top + boxHeight, 40);
         g.drawImage(GameController.getImage(heroSkinStatic == 1 ? 122 : 123), 88, top + boxHeight, 17);
      }
      drawTop = true;
      g.setColor(0, 0, 0);
      char[] text = null;
      if (menuStepB != -1 && menuStepC == -1 && menuStepA == -1) {
         // Results dialog text is entry (resultIndex + 1) * 2 + shakeOffset, with the reply at the
         // next index. Briefing text is levelNames 2 * (level - 1) for story levels or 50 + 2 *
         // (level - 303) for bonus levels (50..58), with the reply at the next index.
         int index = (resultIndex + 1) * 2 + shakeOffset;
         text = menuTexts[index].toCharArray();
      }
      if (menuStepA != -1 && menuStepC == -1 && menuStepB == -1) {
         int index;
         if (mode == 1) {
            index = 2 * (level - 1);
         } else {
            index = 50 + (level - 303) * 2;
         }
         text = levelNames[index].toCharArray();
      }
      if (text != null) {
         boolean scrolling = phase <= 1 && menuStepB == 0 || phase == 3 && menuStepA == 0;
         drawWrappedText(g, text,
                  heroSkinStatic == 1 ? (176 + 4 * GameController.getImage(128).getWidth() / 5 - 10 - 5) / 2
                  : (176 - 4 * GameController.getImage(128).getWidth() / 5 + 10 + 5) / 2, top + 2, top + boxHeight - 6,
                  176 - 4 * GameController.getImage(128).getWidth() / 5 - 10 - 5, top, scrolling);
      }
      if (menuStepA != -1 && menuStepA != 0 && phase == 3 || menuStepB != -1 && menuStepB != 0 && phase == 1) {
         char[] reply = null;
         int replyLeft = 10;
         int replyWidth = 156;
         int replyTop = 116;
         int replyHeight = 104 - tailH;
         g.setColor(255, 255, 255);
         g.fillRect(replyLeft + cornerW, replyTop, replyWidth - 2 * cornerW, replyHeight);
         g.fillRect(replyLeft, replyTop + cornerH, replyWidth, replyHeight - 2 * cornerH);
         g.drawImage(GameController.getImage(124), replyLeft, replyTop, 20);
         g.drawImage(GameController.getImage(125), replyLeft + replyWidth, replyTop, 24);
         g.drawImage(GameController.getImage(126), replyLeft, replyTop + replyHeight, 36);
         g.drawImage(GameController.getImage(127), replyLeft + replyWidth, replyTop + replyHeight, 40);
         g.drawImage(GameController.getImage(heroSkinStatic == 1 ? 123 : 122), 88, replyTop + replyHeight, 17);
         drawTop = false;
         if (menuStepA != -1) {
            int index;
            if (mode == 1) {
               index = 2 * (level - 1) + 1;
            } else {
               index = 51 + (level - 303) * 2;
            }
            reply = levelNames[index].toCharArray();
         }
         if (menuStepB != -1) {
            int index = 1 + (resultIndex + 1) * 2 + shakeOffset;
            reply = menuTexts[index].toCharArray();
         }
         if (reply != null) {
            boolean scrolling = phase <= 1 && menuStepB == 1 || phase == 3 && menuStepA == 1;
            drawWrappedText(g, reply,
                     heroSkinStatic == 2 ? (176 + 4 * GameController.getImage(128).getWidth() / 5 - 10 - 5) / 2
                     : (176 - 4 * GameController.getImage(128).getWidth() / 5 + 10 + 5) / 2, replyTop + 3, replyTop + replyHeight - 6,
                     176 - 4 * GameController.getImage(128).getWidth() / 5 - 10 - 5, replyTop, scrolling);
         }
      }
      updatePortraitBlink();
      int anchorA = heroSkinStatic == 1 ? 20 : 40;
      int anchorB = 60 - anchorA;
      int xA = heroSkinStatic == 1 ? 0 : 176;
      int xB = 176 - xA;
      int yA = heroSkinStatic == 1 ? 110 - tailH / 2 - GameController.getImage(128).getHeight() : 110 - tailH / 2;
      int yB = 330 - tailH - GameController.getImage(128).getHeight() - yA;
      g.drawImage(GameController.getImage(128 + (heroSkinStatic - 1) * 5), xA, yA, anchorA);
      g.drawImage(GameController.getImage(128 + (2 - heroSkinStatic) * 5), xB, yB, anchorB);
      if (portraitMood == 0) {
         g.drawImage(GameController.getImage(129 + (heroSkinStatic - 1) * 5), xA, yA, anchorA);
         g.drawImage(GameController.getImage(129 + (2 - heroSkinStatic) * 5), xB, yB, anchorB);
      } else if (portraitMood == 1) {
         g.drawImage(GameController.getImage(129 + (heroSkinStatic - 1) * 6), xA, yA, anchorA);
         g.drawImage(GameController.getImage(129 + (2 - heroSkinStatic) * 6), xB, yB, anchorB);
      }
      if (blinkTicks % 3 != 0 && (animFrame >= blinkLevel || blinkLevel < 2) && blinkTicks < textLines * 12) {
         if (menuStepA == 0 || menuStepB == 0) {
            g.drawImage(GameController.getImage(portraitMood == 0 ? 130 + (heroSkinStatic - 1) * 5
                     : portraitMood == 1 ? 131 + (heroSkinStatic - 1) * 5 : 132 + (heroSkinStatic - 1) * 5), xA, yA, anchorA);
         }
         if (menuStepA == 1 || menuStepB == 1) {
            g.drawImage(GameController.getImage(portraitMood == 0 ? 130 + (2 - heroSkinStatic) * 5
                     : portraitMood == 1 ? 131 + (2 - heroSkinStatic) * 5 : 132 + (2 - heroSkinStatic) * 5), xB, yB, anchorB);
         }
      }
   }

   private void resetTextScroll() {
      scrollLines = 0;
      scrollPos = -20;
   }

   private void drawWrappedText(Graphics g, char[] chars, int x, int top, int bottom, int width, int clipTop, boolean scrolling) {
      if (phase != 0 || inPlay) {
         int perLine = width / 6;
         textLines = chars.length / perLine;
         int lineLength = 0;
         int start = 0;
         int row = 0;
         while (start + 1 < chars.length) {
            if (start + perLine >= chars.length) {
               perLine = chars.length - start;
               lineLength = chars.length - start;
            } else {
               // Break the line at the last space that fits
               for (int k = perLine + start; k > start; k--) {
                  if (chars[k] == ' ') {
                     lineLength = k - start + 1;
                     k = start;
                  }
               }
            }
            int lineY = top + row * 10 - (scrolling ? scrollLines : 0);
            if (lineY >= clipTop && lineY <= bottom) {
               GameController.drawText(g, new String(chars, start, lineLength).trim(), x, lineY, 17);
            }
            if (start + lineLength + 1 >= chars.length && scrolling) {
               if (lineY <= bottom) {
                  if (scrollPos >= 20) {
                     scrollLines = 0;
                     scrollPos = -20;
                  } else {
                     scrollPos++;
                  }
               } else if (scrollPos >= 0) {
                  scrollLines++;
               } else {
                  scrollPos++;
               }
            }
            start += lineLength;
            row++;
         }
      }
   }

   private void drawScrollText(Graphics g, char[] chars, int x, int top, int bottom, int width, int clipTop) {
      if (phase != 0 || inPlay) {
         int perLine = width / 6;
         textLines = chars.length / perLine;
         int lineLength = 0;
         int start = 0;
         int row = 0;
         while (start + 1 < chars.length) {
            if (start + perLine >= chars.length) {
               perLine = chars.length - start;
               lineLength = chars.length - start;
            } else {
               for (int k = perLine + start; k > start; k--) {
                  if (chars[k] == ' ') {
                     lineLength = k - start + 1;
                     k = start;
                  }
               }
            }
            int lineY = top + row * 10 - scrollLines;
            if (lineY >= clipTop && lineY <= bottom) {
               GameController.drawText(g, new String(chars, start, lineLength).trim(), x, lineY, 17);
            }
            if (start + lineLength + 1 >= chars.length) {
               if (lineY <= bottom) {
                  if (scrollPos >= 20) {
                     resetTextScroll();
                  } else {
                     scrollPos++;
                  }
               } else if (scrollPos >= 0) {
                  scrollLines++;
               } else {
                  scrollPos++;
               }
            }
            start += lineLength;
            row++;
         }
      }
   }

   /**
    * Reads the text file named after GameController.iScreenTypeIndex, one record per line, until a
    * record starts with '\0'. The first char of every record is consumed as a marker and is not
    * kept. Records are routed by index: 0..34 go into the returned array, 35 becomes the about
    * text wrapped at 25 chars, 36..132 fill texts (97 entries), 133..141 fill vTextMessages, 142..201
    * fill levelNames (60), 202..265 fill menuTexts (64), and 266..271 fill hintTexts (6). Later
    * records go to credits, and only when iScreenTypeIndex is 2. Any read error just ends loading
    * with whatever was filled.
    */
   public final String[] loadTexts() {
      int count = 36;
      String[] lines = new String[count - 1];
      try {
         InputStream resourceAsStream = getClass()
                  .getResourceAsStream(new StringBuffer().append(GameController.iScreenTypeIndex).append(".txt").toString());
         DataInputStream stream = new DataInputStream(resourceAsStream);
         int index = 0;
         char first;
         while ((first = GameController.readChar(stream)) != '\0') {
            StringBuffer buffer = new StringBuffer();
            char next;
            while ((next = GameController.readChar(stream)) != '\0' && next != '\n' && next != '\r') {
               buffer.append(next);
            }
            if (index < count - 1) {
               lines[index] = buffer.toString();
            } else if (index == count - 1) {
               GameController.vHighScore = GameController.wrapText(buffer.toString(), 25);
            } else if (index < 97 + count) {
               texts[index - count] = buffer.toString();
            } else if (index < 106 + count) {
               GameController.vTextMessages[index - count - 97] = buffer.toString();
            } else if (index < 166 + count) {
               levelNames[index - 106 - count] = buffer.toString();
            } else if (index < 230 + count) {
               menuTexts[index - 166 - count] = buffer.toString();
            } else if (index < 236 + count) {
               hintTexts[index - 230 - count] = buffer.toString();
            } else if (GameController.iScreenTypeIndex == 2) {
               // The +3 offset means the first extra record, at index 272, lands in vTextCredits[3];
               // vTextCredits[0..2] are left as they were.
               GameController.vTextCredits[index + 3 - 236 - count] = buffer.toString();
            }
            index++;
         }
         stream.close();
      } catch (Exception e) {
      }
      return lines;
   }

   private void drawScoreBar(Graphics g, int hpBarX) {
      int right = 176 - hpBarX;
      Image frame = GameController.getImage(139);
      g.drawImage(frame, right, 0, 17);
      int barX = right - (frame.getWidth() >> 1) + 2;
      Image bar = GameController.getImage(140);
      int barWidth = bar.getWidth();
      int barHeight = bar.getHeight();
      int fill = 0;
      int barType = 0;
      if (score >= goals[1] && mode == 1) {
         g.drawImage(GameController.getImage(141), barX, 3, 20);
         if (hitCount == 0) {
            fill = (score - goals[1]) / ((goals[2] - goals[1]) / barWidth);
            barType = 0;
         }
      } else if (score >= goals[0] && mode == 1) {
         g.drawImage(GameController.getImage(142), barX, 3, 20);
         fill = (score - goals[0]) / ((goals[1] - goals[0]) / barWidth);
         barType = 1;
      } else {
         if (mode == 1) {
            fill = score / (goals[0] / barWidth);
         } else {
            fill = score % 3000 / (3000 / barWidth);
         }
         barType = 2;
      }
      int shown = fill > barWidth ? barWidth : fill;
      g.setClip(barX + GameController.getImage(140).getWidth() - shown, 3, shown, barHeight);
      g.drawImage(GameController.getImage(140 + barType), barX, 3, 20);
      g.setClip(0, 0, 176, 220);
      if (score >= goals[2] && hitCount == 0) {
         barType = 0;
      } else if (score >= goals[1]) {
         barType = 1;
      } else if (score >= goals[0]) {
         barType = 2;
      }
      g.drawImage(GameController.getImage(147 + barType), right + (frame.getWidth() >> 1) - 2, 0, 24);
   }

   private void drawLane(Graphics g, int laneIndex) {
      Slot lane = lanes[laneIndex];
      if (lane.locked) {
         int image = laneIndex / 3;
         if (lane.rank == 3) {
            image += 2;
         }
         if (lane.rank == 2) {
            image += 4;
         }
         g.drawImage(GameController.getImage(10 + image), lane.x, lane.y, 3);
         if (lane.ready) {
            g.drawImage(GameController.getImage(18), lane.x, lane.y, 3);
         }
         if (lane.lastSlot != -1 || lane.claimedBy == -1 || lane.weight >= 2) {
            if (lane.lastSlot == 0) {
               g.drawImage(GameController.getImage(195), lane.x, lane.y, 3);
               g.drawImage(GameController.getImage(184), lane.x, lane.y, 33);
            } else if (lane.lastSlot == 3) {
               g.drawImage(GameController.getImage(195), lane.x, lane.y, 3);
               g.drawImage(GameController.getImage(186), lane.x, lane.y, 33);
            } else if (lane.lastSlot == 4) {
               g.drawImage(GameController.getImage(195), lane.x, lane.y, 3);
               g.drawImage(GameController.getImage(183), lane.x, lane.y, 33);
            } else if (lane.lastSlot == 5) {
               g.drawImage(GameController.getImage(195), lane.x, lane.y, 3);
               g.drawImage(GameController.getImage(187), lane.x, lane.y, 33);
            } else if (lane.lastSlot == 6) {
               g.drawImage(GameController.getImage(195), lane.x, lane.y, 3);
               g.drawImage(GameController.getImage(185), lane.x, lane.y, 33);
            } else if (lane.lastSlot == 10) {
               g.drawImage(GameController.getImage(195), lane.x, lane.y, 3);
               g.drawImage(GameController.getImage(193), lane.x, lane.y, 33);
            } else if (lane.lastSlot == 11) {
               g.drawImage(GameController.getImage(195), lane.x, lane.y, 3);
               g.drawImage(GameController.getImage(192), lane.x, lane.y, 33);
            }
         }
         int numberX = lane.x
                  + (laneIndex < 3 ? 1 : -1) * ((GameController.getImage(10 + image).getWidth() >> 1) - (1 - laneIndex / 3) * GameController.getImage(4).getWidth() - 3);
         int numberY = lane.y + (GameController.getImage(10 + image).getHeight() >> 1) - GameController.getImage(4).getHeight() - 2;
         g.drawImage(GameController.getImage(4 + laneIndex), numberX, numberY, 20);
      }
   }

   private void drawQueues(Graphics g) {
      int leftX = 176 - GameController.lifeCount + GameController.getImage(195).getWidth();
      int rightX = GameController.lifeCount - GameController.getImage(195).getWidth();
      int rowY = 220 - GameController.getImage(17).getHeight() + GameController.getImage(180).getWidth();
      int stepX = GameController.lifeCount / 15;
      int stepY = GameController.getImage(17).getHeight() / 3;
      g.drawImage(GameController.getImage(16), 0, 220, 36);
      g.drawImage(GameController.getImage(17), 176, 220, 40);
      for (int i = 0; i < leftQueue.items.size(); i++) {
         Card card = leftQueue.get(i);
         g.drawImage(GameController.getImage(195), leftX + i * stepX, rowY + i * stepY, 3);
         g.drawImage(GameController.getImage(174 + card.type), leftX + i * stepX, rowY + i * stepY, 33);
      }
      for (int i = 0; i < rightQueue.items.size(); i++) {
         Card card = rightQueue.get(i);
         g.drawImage(GameController.getImage(195), rightX - i * stepX, rowY + i * stepY, 3);
         g.drawImage(GameController.getImage(174 + card.type), rightX - i * stepX, rowY + i * stepY, 33);
      }
   }

   private static void splitDigits(int value, int[] digits) {
      int i = 0;
      for (; value > 0 && i < digits.length; value /= 10, i++) {
         digits[i] = value % 10;
      }
   }

   private void drawInfoPanel(Graphics g) {
      Image top = GameController.getImage(145);
      Image tray = GameController.getImage(146);
      g.drawImage(top, 88, 0, 17);
      g.drawImage(tray, 88, top.getHeight(), 17);
      int trayY = top.getHeight() + (tray.getHeight() >> 1);
      if (cursor.holding != null) {
         g.drawImage(GameController.getImage(174 + cursor.holding.type), 88 - (tray.getWidth() >> 2), trayY, 3);
      }
      if (cursor.pending != null) {
         g.drawImage(GameController.getImage(174 + cursor.pending.type), 88 + (tray.getWidth() >> 2), trayY, 3);
      }
      int warn = 0;
      int[] clock = {0, 0, 0, 0, 0};
      if (mode == 1) {
         if (timeLeft <= 10L && animFrame < 3 || timeLeft <= 0L) {
            warn = 1;
         }
         splitDigits((int) (timeLeft % 60L), clock);
         clock[3] = (int) (timeLeft / 60L);
         if (clock[3] > 9) {
            clock[4] = clock[3] / 10;
            clock[3] %= 10;
         }
      } else {
         bonusLevel = (score + 3000 * bonusBase) / 3000;
      }
      // Index 10 of the digit strip is the colon
      clock[2] = 10;
      Image digitImage = GameController.getImage(26 + (warn != 0 ? 2 : 1));
      int digitWidth = digitImage.getWidth() / 11;
      int height = digitImage.getHeight();
      drawNumber(g, digitImage, 11, 1, 176 - clock.length * digitWidth - 1 * (clock.length - 1) >> 1, top.getHeight() - height >> 1, clock);
   }

   private static void drawNumber(Graphics g, Image digits, int cells, int spacing, int x, int y, int[] value) {
      int cellWidth = digits.getWidth() / cells;
      int height = digits.getHeight();
      if (x <= 1) {
         x = 2;
      }
      for (int i = 0; i < value.length; i++) {
         g.setClip(x, y, cellWidth, height);
         g.drawImage(digits, x - value[value.length - i - 1] * cellWidth, y, 20);
         x += cellWidth + spacing;
      }
      g.setClip(0, 0, 176, 220);
   }

   private static void drawImageAt(Graphics g, int[] src, int x, int y, Image image) {
      g.setClip(x, y, src[2], src[3]);
      g.drawImage(image, x + src[0], y + src[1], 20);
      g.setClip(0, 0, 176, 220);
   }

   private void startLevelTextsFor(int levelNumber) {
      if (levelNumber <= 0) {
         levelNumber = 1;
      }
      if (0 < levelNumber && levelNumber <= LevelData.stages.length) {
         applyLevel(LevelData.stages[levelNumber - 1]);
      } else {
         if (levelNumber == 303) {
            applyLevel(LevelData.bonus303);
         }
         if (levelNumber == 305) {
            applyLevel(LevelData.bonus305);
         }
         if (levelNumber == 307) {
            applyLevel(LevelData.bonus307);
         }
         if (levelNumber == 304) {
            applyLevel(LevelData.bonus304);
         }
         if (levelNumber == 306) {
            applyLevel(LevelData.bonus306);
         }
      }
   }

   public final void startLevel(int levelNumber, int difficulty) {
      inPlay = false;
      menuStepA = 0;
      resetTextScroll();
      idleTicks = 1;
      if (levelNumber > 1 && levelNumber != 7 && levelNumber != 13 && levelNumber != 19) {
         menuStepC = -1;
      } else {
         menuStepC = 0;
         idleTicks = 0;
         resetTextScroll();
      }
      level = levelNumber;
      this.difficulty = difficulty;
      if (level <= LevelData.stages.length) {
         mode = 1;
      } else {
         mode = 2;
      }
      startLevelTextsFor(levelNumber);
      score = 0;
      phase = 3;
      for (int i = 0; i < lanes.length; i++) {
         lanes[i].claimedBy = -1;
      }
      while (!supply.isEmpty()) {
         supply.pop();
      }
      for (int i = 0; i < units.length; i++) {
         units[i].state = 12;
         units[i].targetIndex = -1;
         units[i].posX = 88;
         units[i].posY = 270;
      }
      cursor.setSize(GameController.getImage(heroSkinStatic == 1 ? 65 : 111).getHeight());
      cursor.setOffset(GameController.getImage(heroSkinStatic == 1 ? 65 : 111).getWidth());
   }

   public static void setTimeLeft(long seconds) {
      startTime = System.currentTimeMillis() - (timeLimit - (seconds - 1L)) * 1000L;
   }

   public final void restartLevel() {
      LevelData data = LevelData.stages[level - 1];
      inPlay = false;
      pendingReset = true;
      idleTicks = 3;
      menuStepA = -1;
      menuStepB = -1;
      for (int i = 0; i < lanes.length; i++) {
         lanes[i].claimedBy = -1;
         lanes[i].lastSlot = -1;
         lanes[i].weight = 1;
         lanes[i].active = false;
         lanes[i].ready = false;
         if (data.slotTypes[i] >= 1) {
            lanes[i].locked = true;
            lanes[i].rank = data.slotTypes[i];
            if (mode == 1) {
               if (lanes[i].rank == 3 && upgradeA == 2) {
                  lanes[i].rank = 2;
               } else if (lanes[i].rank == 2 && upgradeA == 1) {
                  lanes[i].rank = 3;
               }
            }
         } else {
            lanes[i].locked = false;
         }
      }
      if (level == 4) {
         lanes[2].ready = true;
         lanes[5].ready = true;
      }
      while (!supply.isEmpty()) {
         supply.pop();
      }
      for (int i = 0; i < units.length; i++) {
         units[i].state = 12;
         units[i].targetIndex = -1;
         units[i].posX = 88;
         units[i].posY = 270;
      }
      timeLeft = 0L;
      score = 0;
      while (!rightQueue.isEmpty()) {
         rightQueue.take();
      }
      while (!leftQueue.isEmpty()) {
         leftQueue.take();
      }
      rightQueue.setDelay(10);
      leftQueue.setDelay(90);
      supply = new Supply((level + 5) / 6);
      supply.setLimit(data.supplyCount);
      cursor.x = 88;
      cursor.y = Pointer.baseY;
      cursor.onTarget = false;
      cursor.targetSlot = 10;
      cursor.takeHeld();
      cursor.takePending();
      cursor.mode = 1;
      cursor.phase = 1;
      cursor.locked = false;
      if (level == 1) {
         state = 0;
      } else if (level == 2) {
         state = 22;
      } else if (level == 3) {
         state = 24;
      } else if (level == 4) {
         state = 25;
      } else if (level == 7) {
         state = 29;
      } else if (level == 13) {
         state = 32;
      } else if (level == 19) {
         state = 35;
      }
      targetMisses = -1;
      comboScore = 0;
      bonusScore = 0;
      textX[0] = -100;
      textX[1] = -100;
      textX[2] = -100;
      textX[3] = -100;
      allowBonus = true;
      bonusFlag = 0;
      flagB = true;
      pendingBonus = 0;
      leftQueue.setCards(buildCardSet());
      leftQueue.cursor = 0;
      choice = 1;
      dropStreak = 0;
      serveStreak = 0;
      orderStreak = 0;
      dropPayout = false;
      alertMeter = 0;
      startTime = System.currentTimeMillis();
      timeLeft = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
      roundServed = 0;
      roundLost = 0;
      roundBonusPoints = 0;
      roundMood = 0;
      roundServiceTime = 0;
      for (int i = 0; i < roundServedByKind.length; i++) {
         roundServedByKind[i] = 0;
      }
      serviceTicks = 0;
      lastBonusPoints = 0;
   }

   private void drawBackground(Graphics g, boolean front) {
      g.setClip(0, 0, 176, 88);
      if (!front) {
         g.setColor(colorState[0], colorState[1], colorState[2]);
         g.fillRect(0, 0, 176, 88);
         g.setColor(colorState[3], colorState[2], colorState[4]);
         g.fillRect(25 + colorState[1] / 7, 0, colorState[2] / 4, 88);
         g.setColor(colorState[3], colorState[5], colorState[2]);
         g.fillRect(75 + colorState[2] / 10, 0, colorState[3] / 6, 88);
         g.setColor(colorState[0], colorState[1], colorState[4]);
         g.fillRect(-40 + colorState[0] / 5, 0, colorState[1] / 4, 88);
         for (int i = 0; i < starSpriteIds.length / 2; i++) {
            g.drawImage(GameController.getImage(174 + starSpriteIds[i]), starX[i], starY[i], 20);
            starX[i] -= 5 - i % 4;
            starY[i] += 3 - i % 2;
            if (!introDone) {
               if (starX[i] < -30) {
                  starX[i] = 206;
               }
               if (starY[i] > cursor.y + 30) {
                  starY[i] = -30;
               }
            } else if (starY[i] > cursor.y + 30) {
               starX[i] = -30;
               starY[i] = -30;
            }
         }
         g.setColor(colorState[3], colorState[4], colorState[5]);
         g.fillArc(30 + colorState[2] / 10, 30, 50 + colorState[0] / 3, 20, 25, 25);
         g.setColor(colorState[3], colorState[5], colorState[4]);
         g.fillArc(colorState[1] / 10, 40, 50 + colorState[0] / 3, 90, 69, 100);
         g.setColor(colorState[2], colorState[1], colorState[5]);
         g.fillArc(colorState[1] / 10, 0, 130 + colorState[0] / 3, 45, -25, 50);
         g.setColor(colorState[0], colorState[4], colorState[5]);
         g.fillArc(130 + colorState[2] / 10, 20, 50 + colorState[0] / 3, 20, 25, 12 + colorState[1] / 10);
         g.setColor(colorState[1], colorState[5], colorState[4]);
         g.fillArc(colorState[3] / 10, 90, 50 + colorState[0] / 3, 20, 33 + colorState[4] / 10, 64);
         g.setColor(colorState[2], colorState[3], colorState[5]);
         g.fillArc(-10 + colorState[4] / 2, 40, 130 + colorState[1] / 3, 20, 89, 40 + colorState[2] / 10);
         g.setColor(colorState[0], colorState[2], colorState[5]);
         g.fillArc(-75 + colorState[2] * 4, 10, 75 + colorState[4] / 5, 20, 40 + colorState[2] / 7, 12 + colorState[1] / 10);
         g.setColor(colorState[1], colorState[3], colorState[5]);
         g.fillArc(75 + colorState[3], 90, 50 + colorState[0] / 3, 20, 33 + colorState[4] / 10, 64);
         g.setColor(colorState[5], colorState[3], colorState[1]);
         g.fillArc(0 + colorState[4] * 2, 40, 50 + colorState[1] / 10, 20, 89, 40 + colorState[2] / 10);
         g.setColor(colorState[5], colorState[4], colorState[3]);
         g.fillArc(-225 + colorState[2] * 4, 10, 75 + colorState[4] / 5, 20, 40 + colorState[2] / 7, 12 + colorState[1] / 10);
         g.setColor(colorState[4], colorState[3], colorState[2]);
         g.fillArc(-75 + colorState[3], 90, 50 + colorState[0] / 3, 20, 33 + colorState[4] / 10, 64);
         g.setColor(colorState[4], colorState[2], colorState[3]);
         g.fillArc(-150 + colorState[4] * 2, 40, 50 + colorState[1] / 10, 20, 89, 40 + colorState[2] / 10);
         if (colorDir[0]) {
            colorState[0] += 5;
         } else {
            colorState[0] -= 5;
         }
         if (colorDir[1]) {
            colorState[1] += 4;
         } else {
            colorState[1] -= 4;
         }
         if (colorDir[2]) {
            colorState[2] += 2;
         } else {
            colorState[2] -= 2;
         }
         if (colorDir[3]) {
            colorState[3] += 6;
         } else {
            colorState[3] -= 3;
         }
         if (colorDir[4]) {
            colorState[4] += 5;
         } else {
            colorState[4] -= 2;
         }
         if (colorDir[5]) {
            colorState[5] += 2;
         } else {
            colorState[5] -= 3;
         }
         for (int i = 0; i < colorState.length; i++) {
            if (colorState[i] >= 255) {
               colorState[i] = 255;
               colorDir[i] = false;
            } else if (colorState[i] <= 0) {
               colorState[i] = 0;
               if (!introDone) {
                  colorDir[i] = true;
               }
            }
            if (introDone) {
               if (!colorDir[i]) {
                  colorState[i] -= 5;
                  if (colorState[i] <= 0) {
                     colorState[i] = 0;
                  }
               } else {
                  colorState[i] += 5;
                  if (colorState[i] >= 255) {
                     colorState[i] = 255;
                     colorDir[i] = false;
                  }
               }
            }
         }
      } else {
         for (int i = starSpriteIds.length / 2; i < starSpriteIds.length; i++) {
            g.drawImage(GameController.getImage(174 + starSpriteIds[i]), starX[i], starY[i], 20);
            starX[i] -= 8 - i % 7;
            starY[i] += 5 - i % 4;
            if (!introDone) {
               if (starX[i] < -30) {
                  starX[i] = 206;
               }
               if (starY[i] > cursor.y + 30) {
                  starY[i] = -30;
               }
            } else if (starY[i] > cursor.y + 30) {
               starX[i] = -30;
               starY[i] = -30;
            }
         }
      }
   }

   private byte getBackgroundIndex() {
      int index = 0;
      if ((level >= 7 && level <= 12) || level == 304) {
         index = 1;
      } else if ((level >= 13 && level <= 18) || level == 305) {
         index = 2;
      } else if ((level >= 19 && level <= 30) || level == 306) {
         index = 3;
      }
      return (byte) index;
   }

   private static int countDigits(long v) {
      int digits = 1;
      while (v / 10L != 0L) {
         v /= 10L;
         digits++;
      }
      return digits;
   }

   /**
    * Loads music data and creates a player for the given track index.
    *
    * @param slot       the track/slot index
    * @param soundStream the raw MIDI input stream
    */
   public static void loadMusic(int slot, InputStream soundStream) throws Exception {
      if (soundStream != null) {
         players[slot] = Manager.createPlayer(soundStream, "audio/midi");
         players[slot].prefetch();
         VolumeControl vc = (VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl");
         vc.setLevel(80);
         soundStream.close();
         soundStream = null;
      }
   }

   public static int abs(int v) {
      if (v < 0) {
         return -v;
      }
      return v;
   }
}
