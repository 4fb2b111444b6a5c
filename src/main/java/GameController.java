/*
 * Runs a MIDlet's menus, main loop and save data on a 176x220 screen. start builds the single
 * controller on the caller's thread. That constructor shows loading progress, fills the menu and
 * credit tables, creates the GameScreen and restores any save, and a new thread then runs run()
 * until cAppState becomes 'q'. Each frame either sends menu keys through handleKeyInput to
 * handleCommand, which changes the shared statics appScr and cAppState, or updates play or the
 * record list, and render draws from those same two values. Saves are one delimited string in
 * record 1 of store "MM", plus a hints byte in record 2.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameController implements Runnable
{

   /**
    * Set by start and cleared when run leaves its loop.
    */
   public static GameController instance;

   /**
    * 1 means sound on and 0 means off. The field starts at 0, so run keeps music off until a
    * command sets it to 1.
    */
   private static int iSoundState;

   private static boolean bSoundIndicatorOn = false;
   /**
    * Both scroll flags are computed by updateRecordList and read by drawRecordList to show the up
    * and down arrows.
    */
   private static boolean bCanScrollUp = false;
   private static boolean bCanScrollDown = false;
   
   /**
    * One row per screen, indexed by appScr. Entry 0 is the command that key -7 sends. The entries
    * from 1 up are the items the cursor can select. On a one-entry row, selecting sends entry 0
    * plus 1: 5000 gives 5001, 6000 gives 6001 and 3900 gives 3901. Row 5 starts empty and is
    * filled by buildMenuLabels.
    */
   static int menuCommands[][] = {
      {
         66000, 1, 2, 3, 4, 5
      }, {
         1000, 1050, 1100, 1150, 100, 1200, 105, 99, 7
      }, {
         300, 303, 304, 305, 306, 307
      }, {
         14, 11, 12, 13
      }, {
         4000, 4100, 4225, 4275, 4200, 6, 4250
      }, new int[0], {
         5000
      }, {
         6000
      }, {
         3900
      }, {
         77000, 77100, 77200
      }, {
         3950, 3951, 3952
      }
   };

   /**
    * Runs parallel to menuCommands. Row 0 is set in the constructor and the other rows are filled
    * from the text list by buildMenuLabels.
    */
   static String menuLabels[][] = new String[menuCommands.length][];
   /**
    * Records whether screen 10 was reached from the new-game choices 11-13 (true) or from the
    * level list 303-307 (false).
    */
   private boolean bFromNewGame = true;
   private int selectedCommand = 0;
   private static Main midlet;
   /**
    * Values used here are 'n' for menus, 'p' for play, 't' for a list screen, 'g' for the message
    * box that render draws, and 'q', which ends run.
    */
   public static char cAppState;
   /**
    * -1 means no menu is shown. Any other value indexes menuCommands and menuLabels.
    */
   public static int appScr;
   /**
    * Cursor index into the current menu row. setScreen sets it to 0 only for one-entry rows, so
    * item 0 is otherwise never selected.
    */
   public int iMenuCursor;
   /**
    * The language command 1-5. Value 2 switches the separator and level suffix in buildMenuLabels.
    */
   public static int iScreenTypeIndex;
   /**
    * 99 or 105 shows a scrolling list, and 100 shows the score table.
    */
   public static int iSubScreenIndex;
   public static GameScreen gameScreen;
   public final long startTime;
   public final long baseTime;
   public static int iCreditsScrollY = 0;
   private int difficulty;
   private boolean bMenuDrawn;
   /**
    * Fifty-five slots drawn one row each. Slots left null still take a row in drawList, so they
    * show as blank lines. Slots 0-2 are filled in the constructor.
    */
   public static final String vTextCredits[] = new String[55];
   /**
    * When this is null, list 105 falls back to the credits.
    */
   public static String vHighScore[];
   /**
    * Slot 0 is the message box text for state 'g'. Slots 1-8 are the headings and row labels of
    * score screen 100.
    */
   public static final String vTextMessages[] = new String[10];
   /**
    * While set, run forces sound off each frame.
    */
   private static boolean bRestartLock = false;
   public static int coinCount;
   public static int lifeCount;
   public static int timerValue;
   public static int hitCount;
   public static int scoreTotal;
   public static int comboCount;
   public boolean paused;
   /**
    * The frame start and end times give frameTime, which run uses to pace each frame to 90 ms.
    */
   private long frameStart;
   private long frameEnd;
   public long frameTime;
   /**
    * Index of the first visible list row. It moves in pages of 14 rows.
    */
   private int iListScroll;
   /**
    * Entries are appended in load order by loadResourceChunk, and getImage decodes them by index.
    */
   private static byte resourceData[][] = new byte[360][];
   /**
    * Maps the decimal string of a resource index to its decoded Image.
    */
   static Hashtable imageCache = new Hashtable();
   /**
    * One-shot request for render to paint the game once beneath the menu.
    */
   private boolean bRepaintGame;
   private static int iFadeOffset = -1;
   private int t2;
   /**
    * Next free slot in resourceData.
    */
   private static int resourceCount = 0;
   /**
    * Number of entries between progress updates while a chunk loads.
    */
   private static int progressStep = 0;
   /**
    * Last value passed to showLoadingProgress. It is reset to 0 when a chunk finishes.
    */
   public static int loading = 0;
   /**
    * render and the sound handling in run do nothing until this reaches 1.
    */
   public static int loadedChunks = 0;
   static int save_record = 0;

   /**
    * Fixed credit lines go in fixed slots. The gaps between groups are left null to act as blank
    * rows.
    */
   static
   {
      vTextCredits[3]=" ";
      vTextCredits[4]="Producer:";
      vTextCredits[5]="Peter Landry.";
      vTextCredits[7]="Designer:";
      vTextCredits[8]="Oscar Wendell.";
      vTextCredits[10]="Lead Programmer:";
      vTextCredits[11]="Colin Marsh.";
      vTextCredits[13]="Programmer:";
      vTextCredits[14]="Daniel Pryce.";
      vTextCredits[16]="Lead Artist:";
      vTextCredits[17]="Harold Quinn.";
      vTextCredits[19]="Character Artist:";
      vTextCredits[20]="Leon Castor.";
      vTextCredits[22]="Artist:";
      vTextCredits[23]="Felix Morrow.";
      vTextCredits[25]="Sound Design:";
      vTextCredits[26]="Martin Coles.";
      vTextCredits[28]="Lead Tester:";
      vTextCredits[29]="Simon Thale.";
      vTextCredits[31]="PocketWorks";
      vTextCredits[32]="Porting Team";
      vTextCredits[34]="Product Manager:";
      vTextCredits[35]="Ilya Sorin";
      vTextCredits[37]="Team Manager:";
      vTextCredits[38]="Pavel Orlin";
      vTextCredits[40]="Developers:";
      vTextCredits[41]="Dmitri Pashin";
      vTextCredits[42]="Oleg Ventin";
      vTextCredits[43]="Gleb Marov";
      vTextCredits[44]="Stepan Yurin";
      vTextCredits[46]="QA Engineers:";
      vTextCredits[47]="Fedor Kalin";
      vTextCredits[48]="Artem Sidor";
      vTextCredits[49]="Lev Baranin";
      vTextCredits[50]="Nina Tolva";
      vTextCredits[51]="Boris Lentov";
      vTextCredits[53]="help@ ";
      vTextCredits[54]="mobile-studio.example";
   }

   /**
    * Runs on the thread that calls start. showLoadingProgress blocks until the canvas has
    * repainted, so GameCanvas.instance must already exist.
    */
   private GameController(Main main)
   {
      startTime = 0L;
      baseTime = 0L;
      difficulty = 0;
      bMenuDrawn = false;
      paused = false;
      iListScroll = 0;
      t2 = 0;
      midlet = main;
      cAppState = 'n';
      // Blocks until the canvas has repainted once with progress 6.
      showLoadingProgress(6);
      // Replaces the static row 4 with a six-entry list that has no 4250. buildMenuLabels counts
      // texts from this shorter row.
      menuCommands[4] = (new int[]
      {
         4000, 4100, 4225, 4275, 4200, 6
      });
      // Row 0 is the language menu. Its slot 0 label is empty because entry 0 is never shown as an
      // item.
      menuLabels[0] = (new String[]
      {
         "", "English", "Fran\347ais", "Italiano", "Deutsch", "Espa\361ol"
      });
      // Each label row gets the length of its command row. Row 5 is still empty here and gets zero
      // length.
      for (int i = 1; i < menuCommands.length; i++)
      	  menuLabels[i] = new String[menuCommands[i].length];
      
      vTextCredits[0] = midlet.getAppProperty("MIDlet-Vendor");
      vTextCredits[1] = midlet.getAppProperty("MIDlet-Name");
      vTextCredits[2] = new StringBuffer().append("v.").append(midlet.getAppProperty("MIDlet-Version")).toString();
      // Starts on the language menu. setScreen reads gameScreen only for screen 1, so this call
      // works before gameScreen exists.
      setScreen(0);
      showLoadingProgress(7);
      // With ready false, loadResourceChunk skips its progress repaints.
      GameCanvas.ready = false;
      GameCanvas.instance.tick();
      gameScreen = new GameScreen();
      // When store "MM" exists, the saved progress, options and totals are copied into the new
      // GameScreen.
      if (hasSaveRecord())
      {
    	  loadState();
      }
   }

   /**
    * Reads record 1 of "MM" and spreads its delimited fields over gameScreen. readSaveData also
    * sets GameScreen.hintsOn from record 2. The field order must match buildSaveString.
    */
   private void loadState()
   {
      // The field parsers each look for their own delimiters, so their order of calls here does
      // not matter, but every delimiter must be present.
      String data = new String(readSaveData());
      gameScreen.nextLevel = parseNextLevel(data);
      // The saved total also becomes the current score.
      gameScreen.totalScore = gameScreen.score = parseTotalScore(data);
      gameScreen.lastLevelType = parseSpeedValue(data);
      decodeOptions(parseOptions(data));
      gameScreen.highScores[0] = parseSlotOne(data);
      gameScreen.highScores[1] = parseSlotTwo(data);
      gameScreen.highScores[2] = parseSlotThree(data);
      gameScreen.highScores[3] = parseSlotFour(data);
      gameScreen.highScores[4] = parseSlotFive(data);
      gameScreen.highScores[5] = parseSlotSix(data);
      gameScreen.highScores[6] = parseSlotSeven(data);
      gameScreen.highScores[7] = parseSlotEight(data);
      gameScreen.highScores[8] = parseSlotNine(data);
      gameScreen.highScores[9] = parseSlotTen(data);
      gameScreen.totalServed = parseTotalServed(data);
      gameScreen.totalLost = parseTotalLost(data);
      gameScreen.totalBonusPoints = parseTotalBonusPoints(data);
      gameScreen.totalMood = parseTotalMood(data);
      gameScreen.totalServiceTime = parseTotalServiceTime(data);
      gameScreen.servedByKind[0] = parseItemOne(data);
      gameScreen.servedByKind[1] = parseItemTwo(data);
      gameScreen.servedByKind[2] = parseItemThree(data);
      gameScreen.servedByKind[3] = parseItemFour(data);
      gameScreen.servedByKind[4] = parseItemFive(data);
      gameScreen.servedByKind[5] = parseItemSix(data);
      gameScreen.servedByKind[6] = parseItemSeven(data);
      gameScreen.servedByKind[7] = parseItemEight(data);
      gameScreen.servedByKind[8] = parseItemNine(data);
      gameScreen.servedByKind[9] = parseItemTen(data);
      gameScreen.servedByKind[10] = parseItemEleven(data);
      gameScreen.servedByKind[11] = parseItemTwelve(data);
   }

   /**
    * Splits a packed decimal id into digit bands. The thousands digit gives upgradeC, the hundreds
    * digit gives upgradeB, the tens digit gives upgradeA and the rest gives
    * heroSkinStatic. Each band above 2 folds into 2 and leaves the excess in the lower digits.
    * Example: 1123 gives upgradeC 1, then 123 gives upgradeB 1, then 23 gives upgradeA 2, then
    * heroSkinStatic 3.
    */
   public void decodeOptions(int options)
   {
      if (options < 1000)
      {
         GameScreen.upgradeC = 0;
      }else if (options < 2000)
      {
    	  GameScreen.upgradeC = 1;
    	  options -= 1000;
      }else
      {
    	  GameScreen.upgradeC = 2;
    	  options -= 2000;
      }
      if (options < 100)
      {
         GameScreen.upgradeB = 0;
      }else if (options < 200)
      {
    	  GameScreen.upgradeB = 1;
    	  options -= 100;
      }else
      {
    	  GameScreen.upgradeB = 2;
    	  options -= 200;
      }
      if (options < 10)
      {
         GameScreen.upgradeA = 0;
      }else if (options < 20)
      {
    	  GameScreen.upgradeA = 1;
    	  options -= 10;
      }else
      {
    	  GameScreen.upgradeA = 2;
    	  options -= 20;
      }
      // Whatever remains after the three bands becomes the skin. Example: 2500 gives upgradeC 2
      // with 500 left, then upgradeB 2 with 300 left, then upgradeA 2 with 280 left, so
      // heroSkinStatic is 280.
      GameScreen.heroSkinStatic = options;
      // A remainder of 0 is stored as 1, so heroSkinStatic is never 0 after decoding.
      if (GameScreen.heroSkinStatic == 0)
      {
    	  GameScreen.heroSkinStatic = 1;
      }
   }

   /**
    * Each glyph is taken as 6 pixels wide. The RIGHT anchor bit (8) moves the start left by the
    * full width, and HCENTER (1) moves it by half. Only the BOTTOM, TOP and VCENTER bits pass on.
    * Example: "AB" centred at x 88 is 12 wide and starts at 82.
    */
   public static void drawText(Graphics g, String text, int x, int y, int dFlags)
   {
      char vText[] = text.toCharArray();
      int iTextWidth = 6 * vText.length;
      int iOffsetX = 0;
      if ((dFlags & 8) == 8)
      {
         iOffsetX = iTextWidth;
      }else if ((dFlags & 1) == 1)
      {
    	  iOffsetX = iTextWidth / 2;
      }
      drawBitmapText(g, vText, 0, vText.length, x - iOffsetX, y, dFlags & 0x32);
   }

   /**
    * Draws one glyph at a time from the strip in image 19. A clip window 5 wide (7 for wide
    * glyphs) and 6 tall is set at the pen, and the strip is shifted left so the wanted glyph falls
    * inside the window. VCENTER raises the text 3 pixels and BOTTOM raises it 6.
    */
   public static void drawBitmapText(Graphics g, char vText[], int iTextOffset, int iTextLen, int iDstX, int iDstY, int dFlags)
   {
      int iDstYAlign = iDstY;
      if ((dFlags & 2) == 2)
      {
    	  iDstYAlign -= 3;
      }else if ((dFlags & 0x20) == 32)
      {
    	  iDstYAlign -= 6;
      }
      int gX = iDstX;
      int gY = iDstYAlign;
      for (int i = 0; i < iTextLen; i++)
      {
         char ch = vText[iTextOffset + i];
         int norXVal = 0, norXOff = 0;
         // '/' and '&' draw nothing and do not move the pen. A space or '_' only moves it 6.
         if (ch == '/' || ch == '&')
         {      	 
        	 //do nothing
         }else if (ch == ' ' || ch == '_')
         {
        	 gX += 6;
         }else
         {
        	 //Determination of correction of the cords and width of the characters 
        	 //for characters of different width
        	 if (ch == 'M' || ch == 'm' || ch == 'W' || ch == 'w' || ch == '*' || ch == '#')
        	 {
        		 norXOff = +2;
        	 }
        	 if (ch == '*')
        	 {
                 norXVal = +4;
        	 }else if (ch == '#')
        	 {
        		 norXVal = +6;
        	 }else if (ch > 'M' &&  ch < 'a' || ch > 'm' || ch < 'A')
        	 {
      		 	norXVal = +2;
      		 	if ((ch > 'W' &&  ch < 'a' || ch > 'w' || ch < 'A'))
      		 	{
          		 	norXVal = +4;
      		 	}
        	 }
	         g.setClip(gX, gY, 5 + norXOff, 6);
	         if (ch >= 'A' && ch <= 'Z')
	         {
	            // Upper-case ASCII and the accented upper-case range both fold to lower case, so
	            // each pair shares one glyph.
	            ch = (char) (ch - 65 + 97);
	         }
	         if (ch >= '\300' && ch <= '\334')
	         {
	            ch = (char) (ch - 192 + 224);
	         }
	         int gCharPos = "abcdefghijklmnopqrstuvwxyz0123456789\")(-!\241?.,':=\277\340\341\342\343\371\372\373\374\361\344\351\350\352\354\355\356\357\363\362\364\366\347@*#".indexOf(ch);
	         // A character missing from the glyph order falls back to glyph 0.
	         if (gCharPos < 0)
	         {
	        	 gCharPos = 0;
	         }
	         g.drawImage(getImage(19), gX - gCharPos * 5 - norXVal , gY, 0);
	         // The advance is 6, or 8 for the wide glyphs. It is 5 for i and '-', and 4 for narrow
	         // punctuation and glyph 61.
	         gX += 6;
            if (ch == 'M' || ch == 'm' ||
               ch == 'W' || ch == 'w' ||
               ch == '*' || ch == '#')
            {
                gX += 2;
            }else if (ch == 'I' || ch == 'i' || ch == '-')
            {
            	gX--;
            }else if (ch == '.' || ch == ',' || ch == ':' ||
            ch == '!'|| gCharPos == 61)
            {
            	gX -= 2;
            }         	
         }
      }
      // Restores a clip that covers the whole 176x220 screen.
      g.setClip(0, 0, 176, 220);
   }

   public static void start(Main main)
   {
      // The constructor runs on the caller's thread and blocks on repaints. Only after it returns
      // does the game loop start on its own thread.
      instance = new GameController(main);
      new Thread(instance).start();
   }

   public final void render(Graphics g)
   {
      // Nothing is drawn until the first resource chunk has loaded.
      if (loadedChunks >= 1)
      {
         switch (cAppState)
         {
            case 'n':
               // The black fill is skipped once a menu has been drawn, so the menu is not wiped.
               if (!bMenuDrawn)
               {
                  g.setColor(0);
                  g.fillRect(0, 0, 176, 220);
               }
               break;
            case 'p':
               if (appScr == -1)
               {
                  gameScreen.paint(g);
               }
               break;
            case 't':
               drawRecordList(g);
               break;
            // The message box is drawn only when no menu is shown, or when the current menu still
            // needs drawing.
            case 'g':
               if (appScr != -1 && bMenuDrawn)
               {
                  break;
               }
               g.setColor(255, 0, 0);
               g.fillRect(20, 90, 136, 40);
               g.setColor(255, 250, 250);
               g.fillRect(22, 92, 132, 36);
               drawText(g, vTextMessages[0], 88, 110, 3);
               break;
         }
         // A menu draws over whatever the state drew. bRepaintGame paints the game underneath it
         // once first.
         if (appScr != -1)
         {
            if (bRepaintGame)
            {
               gameScreen.paint(g);
               bRepaintGame = false;
            }
            renderMenu(g);
         }
      }
   }

   public final void run()
   {
      // Each pass applies the sound state, handles a pending exit, routes input to the menu or to
      // play, ticks the canvas and sleeps so a frame lasts at least 90 ms.
      while (cAppState != 'q')
      {
         // While bRestartLock is set, iSoundState is forced to 0, which keeps music off.
         if (bRestartLock)
         {
            iSoundState = 0;
         }
         if (loadedChunks >= 1)
         {
            if (GameScreen.musicOn)
            {
               // Runs before the sound switch below, so it sees musicOn as it was set on the
               // previous frame.
               gameScreen.updateMusicState(cAppState);
            }
            // iSoundState 1 means sound on and 0 means off. The music flag musicOn is reapplied every
            // frame, so 0 stops music continuously.
            switch (iSoundState)
            {
               case 0:
                  syncToggle();
                  GameScreen.musicOn = false;
                  GameScreen.stopMusic();
                  break;
               case 1:
                  syncToggle();
                  GameScreen.musicOn = true;
                  break;
            }
         }
         frameStart = System.currentTimeMillis();
         // A game-side exit request switches to the main menu (screen 1) once and then clears
         // itself.
         if (gameScreen.exitRequested)
         {
            syncToggle();
            setScreen(1);
            gameScreen.exitRequested = false;
         }
         if (appScr != -1)
         {
            // Menu keys are consumed every frame, so each press acts once.
            handleKeyInput();
            GameCanvas.instance.resetKeys();
         }else
         {
            // The code treats this value as no key held. Keys are reset only when a real key was
            // seen.
            boolean keyChanged = GameCanvas.instance.keyCode != 16764142;
            if (cAppState == 'p')
            {
               // Key -7 opens the pause menu (screen 4), but only when phase is 0.
               if (GameCanvas.instance.keyCode == -7 && gameScreen.phase == 0)
               {
                  setScreen(4);
               }else
               {
                  updateGame();
               }
            } else if (cAppState == 't')
            {
               updateRecordList();
            }
            if (keyChanged)
            {
               GameCanvas.instance.resetKeys();
            }
         }
         GameCanvas.instance.tick();
         frameEnd = System.currentTimeMillis();
         frameTime = frameEnd - frameStart;
         // Example: a 30 ms frame sleeps 60 ms, and a frame of 90 ms or more does not sleep.
         if (frameTime < 90L)
         {
            try
            {
               Thread.sleep(90L - frameTime);
            }catch (Exception exception)
            {
            }
         }
      }
      // Reached only after cAppState becomes 'q', through command 6001.
      GameScreen.stopMusic();
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      instance = null;
   }

   private void updateGame()
   {
      int key = GameCanvas.instance.keyCode;
      try
      {
    	  gameScreen.updateGame(key);
         // At the end of the last level in mode 1, the save is rewritten with nextLevel -1 and
         // zero totals but the same high scores. The game then goes back to the menu through 5001.
         // nextLevel -1 later hides menu item 1.
         if (gameScreen.phase >= 2 && GameScreen.mode == 1 && GameScreen.level > 25 && gameScreen.finaleStep == -1)
         {
            gameScreen.totalScore = 0;
            int servedByKind[] = {
               0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            writeSaveString(buildSaveString(-1, 0, 0, 0, gameScreen.highScores, 0, 0, 0, 0, 0, servedByKind));
            gameScreen.nextLevel = -1;
            handleCommand(5001);
         }
         // In mode 2, the main menu is opened whenever the state has become 'n'.
         if (GameScreen.mode == 2 && cAppState == 'n')
         {
            setScreen(1);
         }
      }catch (Exception exception)
      {
      }
   }

   private void syncToggle()
   {
      // Only the main menu (1) and the pause menu (4) copy iSoundState into the indicator.
      if (appScr != -1)
      {
         switch (appScr)
         {
            case 4:
            case 1:
               bSoundIndicatorOn = iSoundState == 1;
               break;
         }
      }
   }

   private void handleCommand(int cmd)
   {
      switch (cmd)
      {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            // Keeps the language choice, then loads its texts into every menu and opens screen 9,
            // the sound question (77000, 77100, 77200).
            iScreenTypeIndex = cmd;
            buildMenuLabels();
            setScreen(9);
            break;

         case 6:
         case 7:
            syncToggle();
            setScreen(cmd);
            break;

         case 11:
         case 12:
         case 13:
            bFromNewGame = true;
            // For commands 11-13, selectedCommand % 10 later becomes the difficulty passed to
            // startLevel and saved as the speed. Example: 12 gives 2.
            selectedCommand = cmd;
            syncToggle();
            setScreen(10);
            break;

         case 14:
         case 300:
         case 3900:
            syncToggle();
            setScreen(1);
            break;

         // List screens leave appScr at -1 and use state 't'. run then calls updateRecordList, and
         // render calls drawRecordList.
         case 99:
         case 100:
         case 105:
            syncToggle();
            setScreen(-1);
            cAppState = 't';
            iSubScreenIndex = cmd;
            break;

         case 303:
         case 304:
         case 305:
         case 306:
         case 307:
            // bFromNewGame marks which screen reached screen 10: false from the
            // level list 303-307, true from 11-13. 3950 and 3952 branch on it.
            bFromNewGame = false;
            selectedCommand = cmd;
            syncToggle();
            setScreen(10);
            break;

         // Continue: the game starts at the saved level and speed and then takes the saved score,
         // options, high scores and totals. Without a save it starts with whatever the GameScreen
         // already holds.
         case 1050:
            syncToggle();
            setScreen(-1);
            gameScreen.loadAssets();
            int upgradeId = -1;
            if (hasSaveRecord())
            {
               String data = new String(readSaveData());
               gameScreen.startLevel(parseNextLevel(data), parseSpeedValue(data));
               gameScreen.totalScore = parseTotalScore(data);
               decodeOptions(parseOptions(data));
               gameScreen.highScores[0] = parseSlotOne(data);
               gameScreen.highScores[1] = parseSlotTwo(data);
               gameScreen.highScores[2] = parseSlotThree(data);
               gameScreen.highScores[3] = parseSlotFour(data);
               gameScreen.highScores[4] = parseSlotFive(data);
               gameScreen.highScores[5] = parseSlotSix(data);
               gameScreen.highScores[6] = parseSlotSeven(data);
               gameScreen.highScores[7] = parseSlotEight(data);
               gameScreen.highScores[8] = parseSlotNine(data);
               gameScreen.highScores[9] = parseSlotTen(data);
               gameScreen.totalServed = parseTotalServed(data);
               gameScreen.totalLost = parseTotalLost(data);
               gameScreen.totalBonusPoints = parseTotalBonusPoints(data);
               gameScreen.totalMood = parseTotalMood(data);
               gameScreen.totalServiceTime = parseTotalServiceTime(data);
               gameScreen.servedByKind[0] = parseItemOne(data);
               gameScreen.servedByKind[1] = parseItemTwo(data);
               gameScreen.servedByKind[2] = parseItemThree(data);
               gameScreen.servedByKind[3] = parseItemFour(data);
               gameScreen.servedByKind[4] = parseItemFive(data);
               gameScreen.servedByKind[5] = parseItemSix(data);
               gameScreen.servedByKind[6] = parseItemSeven(data);
               gameScreen.servedByKind[7] = parseItemEight(data);
               gameScreen.servedByKind[8] = parseItemNine(data);
               gameScreen.servedByKind[9] = parseItemTen(data);
               gameScreen.servedByKind[10] = parseItemEleven(data);
               gameScreen.servedByKind[11] = parseItemTwelve(data);
            }
            cAppState = 'p';
            break;

         case 1100:
            syncToggle();
            // New game: without a usable save in level range 1-25 it goes straight to difficulty
            // (screen 3). Otherwise it goes to screen 8, whose select sends 3901.
            if (!hasSaveRecord() || gameScreen.nextLevel < 1 || gameScreen.nextLevel > 25)
            {
               setScreen(3);
            }else
            {
               setScreen(8);
            }
            break;

         case 1150:
            syncToggle();
            setScreen(2);
            break;

         case 1200:
         case 4200:
            // The sound on/off toggle. The indicator follows iSoundState, and the run loop applies
            // the music change on the next frame.
            if (iSoundState == 1)
            {
               iSoundState = 0;
               bSoundIndicatorOn = false;
            }else
            {
               iSoundState = 1;
               bSoundIndicatorOn = true;
            }
            break;

         // Clears progress and totals but keeps high scores. Then it goes on to the difficulty
         // screen.
         case 3901:
            syncToggle();
            setScreen(3);
            int servedByKind[] = {
               0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            writeSaveString(buildSaveString(1, 0, 0, 0, gameScreen.highScores, 0, 0, 0, 0, 0, servedByKind));
            gameScreen.nextLevel = 1;
            break;

         case 3950:
            syncToggle();
            if (bFromNewGame)
            {
               setScreen(3);
            }else
            {
               setScreen(2);
            }
            break;

         // Screen 10 picks skin 1 or 2 and starts play. Assets load after the skin is set.
         case 3951:
         case 3952:
            if (cmd == 3951)
            {
               GameScreen.heroSkinStatic = 1;
            }else
            {
               GameScreen.heroSkinStatic = 2;
            }
            gameScreen.loadAssets();
            if (bFromNewGame)
            {
               syncToggle();
               gameScreen.nextLevel = 1;
               difficulty = selectedCommand % 10;
               // The skin goes in as the options field. Decoding it later gives all three upgrades
               // 0 and that skin.
               writeSaveString(buildSaveString(1, 0, difficulty, GameScreen.heroSkinStatic, gameScreen.highScores, 0, 0, 0, 0, 0, gameScreen.servedByKind));
               gameScreen.startLevel(1, difficulty);
               gameScreen.totalScore = 0;
               cAppState = 'p';
               setScreen(-1);
            }else
            {
               syncToggle();
               // From the level list, the chosen command value (303-307) is passed as-is as the
               // first argument, with 1 as the second.
               gameScreen.startLevel(selectedCommand, 1);
               cAppState = 'p';
               setScreen(-1);
            }
            break;

         // Resume restarts the current track before going back to play.
         case 4000:
         case 4100:
            GameScreen.resumeMusic(GameScreen.currentTrack);
            syncToggle();
            cAppState = 'p';
            setScreen(-1);
            break;

         case 4225:
            syncToggle();
            gameScreen.restartLevel();
            cAppState = 'p';
            setScreen(-1);
            break;

         case 4250:
            syncToggle();
            cAppState = 'p';
            setScreen(-1);
            break;

         case 4275:
            syncToggle();
            // Flips the persisted hints flag in record 2. The cursor is put back on item 3 so the
            // redrawn pause menu stays on the toggle.
            GameScreen.hintsOn = !GameScreen.hintsOn;
            writeHintSetting();
            bRepaintGame = true;
            setScreen(4);
            iMenuCursor = 3;
            break;

         // Right key on the one-entry screen 6 opens the pause menu. Its select sends 5001
         // instead.
         case 5000:
            syncToggle();
            setScreen(4);
            break;

         // Leaves play and returns to the main menu. The total score is cleared.
         case 5001:
         case 6000:
            syncToggle();
            gameScreen.totalScore = 0;
            GameScreen.inPlay = false;
            cAppState = 'n';
            setScreen(1);
            break;

         case 6001:
            cAppState = 'q';
            break;

         // Sound answers from screen 9 set the sound state, then go to the main menu through 5001.
         case 77100:
            iSoundState = 0;
            bSoundIndicatorOn = false;
            handleCommand(5001);
            break;

         case 77200:
            iSoundState = 1;
            bSoundIndicatorOn = true;
            handleCommand(5001);
            break;

         default:
            break;
      }
   }

   private static void buildMenuLabels()
   {
      String list[] = gameScreen.loadTexts();
      // For language 2, a '_' goes before ':' and '!'. Since '_' only advances the pen, this draws
      // as a space.
      GameScreen.separator = iScreenTypeIndex == 2 ? "_:" : ":";
      GameScreen.levelSuffix = iScreenTypeIndex == 2 ? "_!" : "!";
      // Texts are handed out in order across rows 1-10 with text 25 skipped. Rows 1-4 take 25
      // texts (9, 6, 4 and 6), so the skip falls on row 6's single entry, which gets text 26.
      for (int i = 0, iMenuItemIdx = 1; iMenuItemIdx < menuCommands.length; iMenuItemIdx++)
      {
         for (int iSubMenuItemIdx = 0; iSubMenuItemIdx < menuCommands[iMenuItemIdx].length; iSubMenuItemIdx++, i++)
         {
            if (i == 25)
            {
               i++;
            }
            menuLabels[iMenuItemIdx][iSubMenuItemIdx] = list[i];
         }
      }
      // Row 5 is the mode 2 pause menu. It reuses row 4's labels for 4000, 4100, 4200 and 6 and
      // leaves out restart and hints.
      menuCommands[5] = new int[] { 4000, 4100, 4200, 6 };
      menuLabels[5] = new String[]
      {
         menuLabels[4][0], menuLabels[4][1], menuLabels[4][4], menuLabels[4][5]
      };
   }

   private void handleKeyInput()
   {
      int key = GameCanvas.instance.keyCode;
      // Any real key clears bMenuDrawn, so the menu is redrawn on the next paint.
      if (key != 16764142)
      {
    	  bMenuDrawn = false;
      }
      // 53 is the '5' key code. With -6 it selects; -7 goes back except on screens 0, 1 and 9,
      // whose right soft key is hidden. 50 ('2') and 56 ('8') move the cursor on rows with more
      // than one entry.
      if (key == 53 || key == -6)
      {
         handleCommand(menuCommands[appScr][iMenuCursor] + (menuCommands[appScr].length == 1 ? 1 : 0));
      }else if (key == -7 && appScr != 1 && appScr != 0 && appScr != 9)
      {
         handleCommand(menuCommands[appScr][0]);
      }else if (key == 50 && menuCommands[appScr].length != 1)
      {
         iMenuCursor--;
         // Moving up past item 1 wraps to the last item. When nextLevel is -1 on screen 1, item 1
         // is hidden, so the lowest item is 2.
         if (appScr == 1 && gameScreen.nextLevel == -1 && iMenuCursor < 2 || iMenuCursor < 1)
         {
            iMenuCursor = menuCommands[appScr].length - 1;
         }
      }else if (key == 56 && menuCommands[appScr].length != 1)
      {
         iMenuCursor++;
         if (iMenuCursor >= menuCommands[appScr].length)
         {
            // Moving down past the last item wraps to item 1, or to item 2 when item 1 is hidden.
            iMenuCursor = 1;
            if (appScr == 1 && gameScreen.nextLevel == -1)
            {
               iMenuCursor = 2;
            }
         }
      }
   }

   public void renderMenu(Graphics g)
   {
      // The menu is drawn once and redrawn only after a key press or setScreen clears bMenuDrawn.
      if (!bMenuDrawn)
      {
         if (appScr >= 6 && appScr <= 8)
         {
            renderTextScreen(g);
         }else
         {
            int iMenuItemI = 0;
            int iMenuItemHeight = 6;
            // The shift binds after the subtraction, so this centres up to three 7-pixel rows in a
            // 41-pixel band. Example: a three-entry row gives (41 - 14) >> 1 = 13.
            int iMenuPosY0 = 41 - ((menuCommands[appScr].length <= 3 ? menuCommands[appScr].length - 1 : 3) * (iMenuItemHeight + 1)) >> 1;
            boolean bAutoScroll = false;
            int iVisibleItems = 0;
            int iMenuStartIndex = 1;
            // Screens 0, 1 and 2, and the pause menu in mode 1, scroll: they show three items from
            // one above the cursor and keep the highlight on the middle row. The others highlight
            // the cursor's own row.
            if (appScr != 1 && appScr != 2 && (appScr != 4 || GameScreen.mode != 1) && appScr != 0)
            {
               iMenuItemI = iMenuCursor;
            }else
            {
               // scrolling menus start one item above the cursor and keep the highlight on the second row
               iMenuStartIndex = iMenuCursor - 1;
               if (iMenuStartIndex == 0)
               {
                  iMenuStartIndex = menuCommands[appScr].length - 1;
               }
               iMenuItemI = 2;
               bAutoScroll = true;
            }
            // The highlight bar sits at the band top plus the highlighted row's offset, one pixel
            // higher.
            int iMenuPosY = 164 + iMenuPosY0 + (iMenuItemI - 1) * (iMenuItemHeight + 1) - 1;
            if (!GameScreen.inPlay)
            {
               GameCanvas.drawBackground(g);
               g.drawImage(GameCanvas.frameImages[1], 88, 164, 17);
            }else
            {
               drawFrame(g, 13, 154, 150, 61);
            }
            drawPanel(g, 26, iMenuPosY, 124, iMenuItemHeight + 1);
            // A scrolling list wraps from its last entry back to 1, or to 2 when item 1 is hidden.
            // When three rows are drawn, the index jumps past the end to stop the loop.
            for (int iMenuItemIdx = iMenuStartIndex; iMenuItemIdx < menuCommands[appScr].length; iMenuItemIdx++)
            {
               if (iMenuItemIdx == 0 && bAutoScroll)
               {
                  iMenuItemIdx = menuCommands[appScr].length - 1;
                  if (appScr == 1 && gameScreen.nextLevel == -1)
                  {
                     iMenuItemIdx--;
                  }
               }
               if (iVisibleItems < 3)
               {
                  int idx = iMenuItemIdx;
                  // Item 1 is hidden, so a window that starts there shows the last item's label in
                  // that row. That is where moving up from item 2 leads.
                  if (appScr == 1 && gameScreen.nextLevel == -1 && idx == 1)
                  {
                     idx = menuLabels[appScr].length - 1;
                  }
                  String txt = menuLabels[appScr][idx];
                  // These rows are the sound toggle. texts 96 or 95 is appended by iSoundState,
                  // and screen 4 row 3 uses GameScreen.hintsOn.
                  if (appScr == 1 && iMenuItemIdx == 5 || appScr == 4 && iMenuItemIdx == 4 || appScr == 5 && iMenuItemIdx == 2)
                  {
                     txt = new StringBuffer().append(txt).append(gameScreen.texts[iSoundState == 1 ? 96 : 95]).toString();
                  }else if (appScr == 4 && GameScreen.mode == 1 && iMenuItemIdx == 3)
                  {
                     txt = new StringBuffer().append(txt).append(gameScreen.texts[GameScreen.hintsOn ? 96 : 95]).toString();
                  }
                  char text[] = txt.toCharArray();
                  int iChWidth = 6;
                  int iTxtWidth = iChWidth * text.length;
                  // Each line is centred in a 136-pixel band that starts at x 20.
                  int iMoveX = 20 + ((136 - iTxtWidth) >> 1);
                  drawBitmapText(g, text, 0, text.length, iMoveX, 164 + iMenuPosY0 + iVisibleItems * (iMenuItemHeight + 1), 20);
                  iVisibleItems++;
               }else
               {
            	   iMenuItemIdx = menuCommands[appScr].length + 2;
               }
               if (iMenuItemIdx == menuCommands[appScr].length - 1 && bAutoScroll)
               {
            	   iMenuItemIdx = 0;
                  if (appScr == 1 && gameScreen.nextLevel == -1)
                  {
                	  iMenuItemIdx++;
                  }
               }
            }
            // Scrolling menus always show the up arrow (image 3) and the down arrow (image 2). The
            // pause menu places them from the height of image 86.
            if (bAutoScroll)
            {
               Image imgArrowDown = getImage(2);
               if (appScr == 4)
               {
                  int iOffsetY = 157 + getImage(86).getHeight();
                  g.drawImage(getImage(3), 88, iOffsetY, 17);
                  g.drawImage(imgArrowDown, 88, 215 - getImage(86).getHeight() * 2, 33);
               }else
               {
            	   int iOffsetY = 166;
                  g.drawImage(getImage(3), 88, iOffsetY, 17);
                  g.drawImage(imgArrowDown, 88, 205 - imgArrowDown.getHeight() - 2, 17);
               }
            }
            // Screen 10 shows a preview image beside the list: image 65 while item 1 is chosen,
            // otherwise image 111.
            if (appScr == 10)
            {
               if (iMenuCursor == 1)
               {
                  g.drawImage(getImage(65), 156 - getImage(65).getWidth() - 5, 184 - getImage(65).getHeight(), 20);
               }else
               {
                  g.drawImage(getImage(111), 156 - getImage(111).getWidth() - 5, 184 - getImage(111).getHeight(), 20);
               }
            }
            bMenuDrawn = true;
         }
         // Keeps the right soft key hidden on the screens where handleKeyInput ignores -7.
         boolean bRightSoftKey = appScr != 1 && appScr != 0 && appScr != 9;
         drawSoftKeys(g, true, bRightSoftKey);
      }
   }

   private void renderTextScreen(Graphics g)
   {
      int iLineHeight = 6;
      int iTextOffset = 0;
      if (!GameScreen.inPlay)
      {
         GameCanvas.drawBackground(g);
         g.drawImage(GameCanvas.frameImages[1], 88, 164, 17);
      }else
      {
         drawFrame(g, 13, 154, 150, 61);
         iTextOffset = 30;
      }
      // The screen's single label is wrapped to the frame width in 6-pixel glyphs. Example: during
      // play, (150 - 30) / 6 = 20 characters per line.
      String lines[] = wrapText(menuLabels[appScr][0], (150 - iTextOffset) / 6);
      // The same shift-after-subtraction centring as renderMenu, applied to the wrapped line
      // count.
      int iOffsetY = 41 - (lines.length * (iLineHeight + 1)) >> 1;
      for (int i = 0; i < lines.length; i++)
      {
         drawText(g, lines[i].trim(), 88, 164 + iOffsetY + i * (iLineHeight + 1), 17);
      }
   }

   /**
    * Three overlapping rectangles, each narrower and taller than the one before, give the bar
    * stepped rounded ends.
    */
   private static void drawPanel(Graphics g, int x, int y, int w, int h)
   {
      g.setColor(16505681);
      g.fillRect(x, y + 3, w - 1, h - 4);
      g.fillRect(x + 1, y + 2, w - 3, h - 2);
      g.fillRect(x + 3, y + 1, w - 7, h);
   }

   public static void drawFrame(Graphics g, int x, int y, int width, int height)
   {
      // The inner area is cut down to whole 10-pixel tiles. Example: 150x61 gives 15x6 tiles and a
      // 150x60 white inner area. Corner and edge tiles go 10 pixels outside it.
      int iBoxCellW = width / 10;
      int iBoxCellH = height / 10;
      int iInnerW = iBoxCellW * 10;
      int iInnerH = iBoxCellH * 10;
      g.drawImage(getImage(78), x - 10, y - 10, 20);
      g.drawImage(getImage(79), x + iInnerW, y - 10, 20);
      g.drawImage(getImage(73), x - 10, y + iInnerH, 20);
      g.drawImage(getImage(74), x + iInnerW, y + iInnerH, 20);
      for (int col = 0; col < iBoxCellW; col++)
      {
         g.drawImage(getImage(77), x + col * 10, y - 10, 20);
         g.drawImage(getImage(72), x + col * 10, y + iInnerH, 20);
      }
      for (int row = 0; row < iBoxCellH; row++)
      {
         g.drawImage(getImage(75), x - 10, y + row * 10, 20);
         g.drawImage(getImage(76), x + iInnerW, y + row * 10, 20);
      }
      g.setColor(16777215);
      g.fillRect(x, y, iInnerW, iInnerH);
      Image img = getImage(71);
      g.drawImage(img, x + ((iInnerW - img.getWidth()) >> 1), y - 10 - 3, 20);
      g.drawImage(getImage(84), x + 5, y + 10 - 7, 20);
      g.drawImage(getImage(85), (x + iInnerW) - 5, y + 10 - 7, 24);
      g.drawImage(getImage(81), x + 5, (y + iInnerH) - 10, 20);
      g.drawImage(getImage(82), (x + iInnerW) - 5, (y + iInnerH) - 10, 24);
      // Repeating top and bottom trim pieces fill the tiles between the fixed end pieces, leaving
      // three tiles clear at each end.
      for (int i = 3; i < iBoxCellW - 3; i++)
      {
         g.drawImage(getImage(86), x + 5 + 10 * i, y + 10 - 7, 20);
         g.drawImage(getImage(83), x + 5 + 10 * i, (y + iInnerH) - 10, 20);
      }
   }

   public static void drawSoftKeys(Graphics g, boolean showLeftKey, boolean showRightKey)
   {
      if (showLeftKey)
      {
         // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so both icons sit on the bottom screen
         // edge.
         g.drawImage(getImage(1), 3, 217, 36);
      }
      if (showRightKey)
      {
         g.drawImage(getImage(0), 173, 217, 40);
      }
   }

   public void setScreen(int screenId)
   {
      // In mode 2, the pause menu request becomes the shorter row 5.
      if (GameScreen.mode == 2 && screenId == 4)
      {
    	  screenId = 5;
      }
      appScr = screenId;
      if (appScr != -1)
      {
    	  // The cursor starts on item 1, on item 2 if the main menu hides item 1, or on 0 for a
    	  // one-entry row. That entry is then what select adds 1 to.
    	  iMenuCursor = 1;
         if (appScr == 1 && gameScreen.nextLevel == -1)
         {
        	 iMenuCursor = 2;
         }
         if (menuCommands[appScr].length == 1)
         {
        	 iMenuCursor = 0;
         }
         bMenuDrawn = false;
      }
   }

   public static char readChar(DataInputStream dis)
   {
      char out;
      try
      {
         // The byte is read unsigned, 0-255. A read failure gives '\0'.
         out = (char)(0xff & dis.readByte());
      }catch (IOException ex0)
      {
         out = '\0';
      }
      return out;
   }

   private void updateRecordList()
   {
      String[] vListItems = null;
      int gameKey = GameCanvas.instance.keyCode;
      // Back from any list returns to the main menu and resets the scroll for the next visit.
      if (gameKey == -7)
      {
         cAppState = 'n';
         setScreen(1);
         iListScroll = 0;
         bCanScrollUp = false;
         bCanScrollDown = true;
         return;
      }
      switch (iSubScreenIndex)
      {
          case 105:
             vListItems = vHighScore;
             // falls through to share the scrolling logic
          case 99:
             if (vListItems == null)
             { 
                vListItems = vTextCredits;
             }
             bCanScrollUp = iListScroll > 0;
             // Pages are 14 rows, matching drawList's 14 rows of 10 pixels between y 40 and 180.
             // Example: the 55 credit lines scroll 0, 14, 28, 42. At 42, 42 < 41 fails and
             // scrolling down stops.
             bCanScrollDown = iListScroll < vListItems.length - 14;
             if (GameCanvas.instance.keyCode == 56 && bCanScrollDown)
             {
                iListScroll += 14;
             }else if (GameCanvas.instance.keyCode == 50 && bCanScrollUp)
             {
                // Scrolling up stops at 0 instead of going negative.
                if (iListScroll - 14 > 0)
                {
                   iListScroll -= 14;
                }else
                {
                   iListScroll = 0;
                }
             }
             bCanScrollUp = iListScroll > 0;
             bCanScrollDown = iListScroll < vListItems.length - 14;
             break;
          default:
             break;
      }
   }

   public static final void drawCenteredLine(Graphics g, String sText, int iRowIndex, int iColumn)
   {
      char vText[] = sText.toCharArray();
      int iTextWidth = 6 * vText.length;
      int iTextY = 30 + iRowIndex * 7;
      int iMarginH = 5;
      int iStartX = 13 + iMarginH;
      // Column 2 starts at x 18. Column 3 adds the free width, so the text ends at x 158. Example:
      // a 5-glyph value (30 pixels) in column 3 starts at 18 + 110 = 128.
      int iRenderRegion = 150 - iTextWidth - (iMarginH << 1);
      drawBitmapText(g, vText, 0, vText.length, iStartX + (iColumn - 2) * iRenderRegion, iTextY, 20);
   }

   private void drawRecordList(Graphics g)
   {
      int iViewportTop = 40;
      int iViewportBottom = 180;
      String[] vListItems = null;
      GameCanvas.drawBackground(g);
      // Lists use a tall frame that covers most of the screen.
      drawFrame(g, 13, 20, 150, 180);
      switch (iSubScreenIndex)
      {
          case 105:
             vListItems = vHighScore;
             // falls through to share the list drawing
          case 99:
             if (vListItems == null)
            	vListItems = vTextCredits;
             drawList(g, vListItems, iViewportTop, iViewportBottom, iListScroll, 0);
             if (bCanScrollUp)
             {
                g.drawImage(getImage(3), 88, 35, 33);
             }
             if (bCanScrollDown)
             {
                g.drawImage(getImage(2), 88, 185, 17);
             }
             break;
          case 100:
             drawText(g, vTextMessages[1], 88, 35, 17);
             drawText(g, vTextMessages[2], 88, 49, 17);
             // Screen 100 shows high score slots 5-9 as a centred column. Slots 0-4 follow as
             // label and value pairs on rows 12-16.
             for (int iScoreEntryI = 0; iScoreEntryI < 5; iScoreEntryI++)
             {
                drawText(g, new StringBuffer().append("").append(gameScreen.highScores[iScoreEntryI + 5]).toString(), 88, 35 + (4 + iScoreEntryI) * 7, 17);
             }
             drawText(g, vTextMessages[3], 88, 105, 17);
             for (int iScoreEntryI = 0; iScoreEntryI < 5; iScoreEntryI++)
             {
                drawCenteredLine(g, new StringBuffer().append(vTextMessages[iScoreEntryI + 4]).append(GameScreen.separator).toString(), 12 + iScoreEntryI, 2);
                drawCenteredLine(g, new StringBuffer().append("").append(gameScreen.highScores[iScoreEntryI]).toString(), 12 + iScoreEntryI, 3);
             }
             break;
          default:
             break;
      }
      // Only the right soft key is drawn, matching the -7 back handling in updateRecordList.
      drawSoftKeys(g, false, true);
   }

   public static void drawList(Graphics g, String items[], int viewStartX, int viewEndX, int viewOffsetX, int indexOffset)
   {
      // The parameters are vertical despite their names. Rows start at viewStartX and stop before
      // viewEndX, and they are spaced 10 plus indexOffset apart. Null entries still take their
      // row.
      for (int i = viewOffsetX; i < items.length && viewStartX + (i - viewOffsetX) * 10 < viewEndX; i++)
      {
         if (items[i] != null)
         {
            drawText(g, items[i], 88, viewStartX + (i - viewOffsetX) * (10 + indexOffset), 17);
         }
      }
   }
   //parse RecordStore value
   private static int parseNextLevel(String str)
   {
      // Each field lies between the first occurrences of its two delimiters, in buildSaveString's
      // order. Example: buildSaveString(1, 250, 2, 1123, ...) starts "1,250.2;1123:". This gives 1
      // here, 250 for the total score, 2 for speed and 1123 for options. '-' is not a delimiter,
      // so -1 parses too.
      return Integer.parseInt(str.substring(0, str.indexOf(',')));
   }

   public static int parseTotalScore(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf(',') + 1, str.indexOf('.')));
   }

   private static int parseSpeedValue(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('.') + 1, str.indexOf(';')));
   }

   public static int parseOptions(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf(';') + 1, str.indexOf(':')));
   }

   private static int parseSlotOne(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf(':') + 1, str.indexOf('[')));
   }

   private static int parseSlotTwo(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('[') + 1, str.indexOf(']')));
   }

   private static int parseSlotThree(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf(']') + 1, str.indexOf('@')));
   }

   private static int parseSlotFour(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('@') + 1, str.indexOf('#')));
   }

   private static int parseSlotFive(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('#') + 1, str.indexOf('$')));
   }

   private static int parseSlotSix(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('$') + 1, str.indexOf('%')));
   }

   private static int parseSlotSeven(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('%') + 1, str.indexOf('^')));
   }

   private static int parseSlotEight(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('^') + 1, str.indexOf('&')));
   }

   private static int parseSlotNine(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('&') + 1, str.indexOf('*')));
   }

   private static int parseSlotTen(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('*') + 1, str.indexOf('(')));
   }

   private static int parseTotalServed(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('(') + 1, str.indexOf(')')));
   }

   private static int parseTotalLost(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf(')') + 1, str.indexOf('/')));
   }

   private static int parseTotalBonusPoints(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('/') + 1, str.indexOf('_')));
   }

   private static int parseTotalMood(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('_') + 1, str.indexOf('=')));
   }

   private static int parseTotalServiceTime(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('=') + 1, str.indexOf('+')));
   }

   private static int parseItemOne(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('+') + 1, str.indexOf('a')));
   }

   private static int parseItemTwo(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('a') + 1, str.indexOf('b')));
   }

   private static int parseItemThree(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('b') + 1, str.indexOf('c')));
   }

   private static int parseItemFour(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('c') + 1, str.indexOf('d')));
   }

   private static int parseItemFive(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('d') + 1, str.indexOf('e')));
   }

   private static int parseItemSix(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('e') + 1, str.indexOf('f')));
   }

   private static int parseItemSeven(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('f') + 1, str.indexOf('g')));
   }

   private static int parseItemEight(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('g') + 1, str.indexOf('h')));
   }

   private static int parseItemNine(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('h') + 1, str.indexOf('i')));
   }

   private static int parseItemTen(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('i') + 1, str.indexOf('j')));
   }

   private static int parseItemEleven(String str)
   {
      return Integer.parseInt(str.substring(str.indexOf('j') + 1, str.indexOf('k')));
   }

   private static int parseItemTwelve(String str)
   {
      // The last field runs to the end of the string.
      return Integer.parseInt(str.substring(str.indexOf('k') + 1));
   }
   //build RecordStore string
   public static String buildSaveString(int nextLevel, int totalScore, int speed, int options, int highScores[], int totalServed, int totalLost, int totalBonusPoints, int totalMood, int totalServiceTime, int servedByKind[])
   {
      // Writes 31 numbers in a fixed order: level, total score, speed, options, ten high scores,
      // five totals and twelve per-kind counts. They are separated by 30 different delimiter
      // characters that the parsers search for. highScores needs at least 10 elements and
      // servedByKind at least 12.
      return new StringBuffer().append(nextLevel).append(",").append(totalScore).append('.').append(speed).append(';').append(options).append(':').append(highScores[0]).append('[').append(highScores[1]).append(']').append(highScores[2]).append('@').append(highScores[3]).append('#').append(highScores[4]).append('$').append(highScores[5]).append('%').append(highScores[6]).append('^').append(highScores[7]).append('&').append(highScores[8]).append('*').append(highScores[9]).append('(').append(totalServed).append(')').append(totalLost).append('/').append(totalBonusPoints).append('_').append(totalMood).append('=').append(totalServiceTime).append('+').append(servedByKind[0]).append('a').append(servedByKind[1]).append('b').append(servedByKind[2]).append('c').append(servedByKind[3]).append('d').append(servedByKind[4]).append('e').append(servedByKind[5]).append('f').append(servedByKind[6]).append('g').append(servedByKind[7]).append('h').append(servedByKind[8]).append('i').append(servedByKind[9]).append('j').append(servedByKind[10]).append('k').append(servedByKind[11]).toString();
   }
   //Check whether the save record store exists
   public static boolean hasSaveRecord()
   {
      boolean bStoreExists = false;
      // listRecordStores returns null when this MIDlet has no stores.
      String storeNames[] = RecordStore.listRecordStores();
      if (storeNames == null)
      {
         return false;
      }
      for (int i = 0; i < storeNames.length; i++)
      {
         if (!storeNames[i].equals("MM"))
        	continue;
         bStoreExists = true;
         break;
      }

      return bStoreExists;
   }

   public static void writeSaveString(String saveBuffer)
   {
      RecordStore rs = null;
      byte save[] = saveBuffer.getBytes();
      try{
          // Creates the store if needed. The first write adds record 1, and later writes overwrite
          // it. Failures are dropped.
          rs = RecordStore.openRecordStore("MM", true);
       if (rs.getNumRecords() == 0)
          rs.addRecord(save, 0, save.length);
       else
          rs.setRecord(1, save, 0, save.length);
      }catch (Exception exception)
      {
      }finally
      {
         try
         {
            rs.closeRecordStore();
         }catch (Exception exception)
         {
         }
      }
   }

   /**
    * Record 2 holds one hints byte. It is added only when exactly one record exists, so a save
    * string must be written first. With no records nothing is stored, and no store is made.
    */
   public static void writeHintSetting()
   {
      RecordStore rs = null;
      byte save[] = {
         (byte) (GameScreen.hintsOn ? 1 : 0)
      };
      try
      {
         // Opening with false does not create the store. If it is missing the open throws and
         // nothing is written.
         rs = RecordStore.openRecordStore("MM", false);
         int nRecords = rs.getNumRecords();
         if (nRecords == 1)
         {
            rs.addRecord(save, 0, 1);
         }else if (nRecords == 2)
         {
            rs.setRecord(2, save, 0, 1);
         }
      }catch (Exception exception)
      {
      }finally
      {
         try
         {
            rs.closeRecordStore();
         }catch (Exception exception)
         {
         }
      }
   }

   public static byte[] readSaveData()
   {
      byte read[] = null;
      RecordStore rs = null;
      try
      {
         // Opening with true creates an empty store if none exists. Then record 1 is missing, and
         // null is returned.
         rs = RecordStore.openRecordStore("MM", true);
         read = rs.getRecord(1);
         // Record 1 is read before record 2. If record 2 is missing, the exception leaves read set
         // and GameScreen.hintsOn unchanged.
         GameScreen.hintsOn = rs.getRecord(2)[0] != 0;
      }catch (Exception exception)
      {
      }finally
      {
         try
         {
            rs.closeRecordStore();
         }catch (Exception exception)
         {
         }
      }

      return read;
   }

   public static String nextToken(String sText, int iTextIdx)
   {
      String sToken = "";
      int iTextLen = sText.length();
      if (iTextIdx >= iTextLen)
      {
         return "";
      }
      // The token ends at the nearest space, newline or '/' after iTextIdx. Example: in "ab
      // cd/ef", index 0 gives "ab", index 2 gives " " and index 5 gives "/".
      int iCurIndex = sText.indexOf(" ", iTextIdx);
      int iCurIndex2 = sText.indexOf("\n", iTextIdx);
      int iCurIndex3 = sText.indexOf("/", iTextIdx);
      if (iTextIdx == iCurIndex3)
      {
         return "/";
      }
      int iIndex = iCurIndex;
      if (iIndex > iCurIndex2 && iCurIndex2 >= 0)
      {
         iIndex = iCurIndex2;
      }
      if (iIndex > iCurIndex3 && iCurIndex3 >= 0)
      {
         iIndex = iCurIndex3;
      }
      if (iIndex == -1)
      {
         iIndex = iTextLen;
      }
      // A separator at the start index comes back as " ", even when it is a newline, so wrapText
      // skips it one character at a time.
      if (iIndex == iTextIdx)
      {
         sToken = " ";
      }else if (iIndex >= 0)
      {
         sToken = sText.substring(iTextIdx, iIndex);
      }
      return sToken;
   }

   public static String[] wrapText(String sText, int L)
   {
      // Lines collect in a fixed buffer of 1000. The result is then cut to iLineCount + 1 entries,
      // the last being the line still open at the end.
      String[] vRes = new String[1000];
      String sLine = "";
      int iLineCount = 0;
      int iCurrIndex;
      for (iCurrIndex = 0; iCurrIndex <= sText.length();)
      {
         String sWord = nextToken(sText, iCurrIndex);
         if (sWord.equals(""))
         {
            vRes[iLineCount] = sLine;
            break;
         }
         if (sWord.equals(" ") || sWord.equals("\n"))
         {
            iCurrIndex++;
            continue;
         }
         if (sWord.equals("/"))
         {
            iCurrIndex++;
            vRes[iLineCount] = sLine;
            iLineCount++;
            sLine = "";
            continue;
         }
         // A word is added with a trailing space while word, line and 1 are below L.
         // renderTextScreen trims these spaces. Example with L 10: "ab cd efgh" gives "ab cd "
         // then "efgh ", because 4 + 6 + 1 is not below 10.
         if (sWord.length() + sLine.length() + 1 < L)
         {
            sLine = new StringBuffer().append(sLine).append(sWord).append(" ").toString();
            iCurrIndex += sWord.length();
            continue;
         }
         // A word that does not fit ends the line without being used, so it starts the next line.
         // Only a word too long for an empty line is put alone on its own line.
         if (sLine.equals(""))
         {
            sLine = sWord;
            iCurrIndex += sLine.length();
         }
         vRes[iLineCount] = sLine;
         iLineCount++;
         sLine = "";
      }
      String vResult[] = new String[iLineCount + 1];
      System.arraycopy(vRes, 0, vResult, 0, iLineCount + 1);
      return vResult;
   }

   //Load resources function
   public static void loadResourceChunk(int resourceId)
   {
	      // Resource ids of 0 or less are skipped once the loader thread has ended.
	      if (resourceId <= 0 && !Main.loaderThread.isAlive())
		     return;
	      int iResourceLen = 0;
	      DataInputStream dis = null;
	      try{
	          // Reads "/dataN.dat": a count, then that many length-prefixed blocks. These are
	          // appended to resourceData from resourceCount, so chunks must load in a fixed order
	          // for image indexes to match.
	          dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/data").append(resourceId).append(".dat").toString()));
	          iResourceLen = dis.readInt();
	          int iNumResource = 0;
	          // The progress bar is updated 5 times per chunk, or once per entry below five entries.
	          // Example: 100 entries give steps 0-4 at i=0, 20, 40, 60 and 80.
	          progressStep = Math.max(1, iResourceLen / 5);
	      if (iResourceLen != 0){
		   for (int i = 0; i < iResourceLen; i++){
			      int iResourceDataLen = dis.readInt();
			      resourceData[resourceCount + i] = new byte[iResourceDataLen];
			      dis.readFully(resourceData[resourceCount + i]);
			      // Progress repaints happen only after the canvas is ready, and each one blocks
			      // until painted.
			      if (GameCanvas.ready && i % progressStep == 0)
			         showLoadingProgress(i / progressStep);
		       }
	      }
	      // These counters move only after the whole chunk has been read. Any exception skips
	      // them.
	      resourceCount += iResourceLen;
	      dis.close();
	      dis = null;
	      System.gc();
	      Main.ready = true;
	      loadedChunks++;
	      loading = 0;
	      }catch (Exception exception){
	      }finally{
	          try{
	              dis.close();
	          }catch (Exception exception){
	          }
	      }
   }

   /**
    * Returns only after the canvas sets repaintNeeded, polling every 70 ms. The caller's thread
    * waits until then.
    */
   public static void showLoadingProgress(int progress)
   {
	      loading = progress;
	      GameCanvas.repaintNeeded = false;
	      GameCanvas.instance.repaint();
	      while (!GameCanvas.repaintNeeded)
	      {
	       	try{
		          Thread.sleep(70L);
	        }catch (Exception exception){
	
			}
	      }
   }

   public static Image getImage(int imgIndex)
   {
      // Images are decoded once and cached by index. The index must already hold loaded resource
      // data.
      Image result = (Image)imageCache.get("" + imgIndex);
      if(result == null){
    	  result = Image.createImage(resourceData[imgIndex], 0 , resourceData[imgIndex].length);
    	  imageCache.put(""+imgIndex, result);
      } 
      return (result);
   }
}
