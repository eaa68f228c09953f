/*
 * Runs a board game on a 9 by 10 grid, stored as squares of a 16x16 layout, and draws every screen
 * of it: splash, sliding main menu, game board, scroll-style lists, results, settings and text
 * pages. The integer status picks the screen. The run thread advances counters, timers and some
 * state changes once per frame. paint draws the screen for the current status and, for some
 * states, also moves state on. keyPressed changes status and game fields from key codes. Player
 * moves go through tryMove and engine replies through aiMove, puzzle positions come from
 * resources, and levels, experience and settings persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start a thread on this same object; run, paint and
 * keyPressed then share all of the fields below, and of the three only keyPressed is synchronized.
 */
public final class ChessCanvas extends Canvas implements Runnable {
	private Random random = new Random();
	private int tickCount;
	/**
	 * Left edge of the 20-pixel block inside status 10's 120-pixel frame, measured from one pixel
	 * inside the frame; paint adds progressStep each frame and reverses the step at either end.
	 */
	private int progressOffset = 0;
	private int progressStep = 5;
	private int subMode; // 1=help from menu, 2=about, 3=help in game
	/**
	 * 1 when the settings screen was opened from the main menu: paint then draws bgImage behind it
	 * and -7 returns to the main menu instead of the game; opening the in-game menu resets it to
	 * 0.
	 */
	private int settingsFromMenu;
	private Image[] tabImages = new Image[3];
	private int savedGames;
	private int savedWins;
	/**
	 * Row count of the scroll panel on the current list screen; a key pressed before the panel
	 * finishes opening uses it to jump pageWidth to its open width, so it must equal the rows
	 * paint passes to drawBookPage (7 for status 5, 4 for status 21).
	 */
	private int bookRows;
	/**
	 * Board squares of the stored puzzle solution, two per move: entries 4k and 4k+1 are the from
	 * and to squares of the player's move k (counting from 0), and 4k+2 and 4k+3 the reply.
	 * tryMove, aiMove and drawBlink index it from the board's history length.
	 */
	private int[] puzzleMoves;
	/**
	 * Up to 99 rows of three bytes from /canju/cantxt; row n-1 belongs to puzzle n, and the list
	 * screens show columns 1 and 2 as numbers, so the quick list's rows 38, 68 and 98 go with
	 * puzzles 39, 69 and 99.
	 */
	private byte[][] textTable;
	/**
	 * True while every player move in the current puzzle has matched puzzleMoves; while it holds,
	 * aiMove plays the stored reply and -7 toggles the hint. tryMove clears it on the first
	 * mismatch, and the timed-game loss clears it too.
	 */
	private boolean firstMove = true;
	/**
	 * While in a puzzle and on the player's turn, paint draws the blinking hint through drawBlink;
	 * every accepted player move clears it.
	 */
	private boolean showHint;
	/**
	 * While set, the game screen shows the pageImage footer and keyPressed state 3 answers only
	 * the two soft keys: dismiss, or restart the current puzzle.
	 */
	private boolean showPause;
	/**
	 * Set by run when a check banner closes after the player's move; the next game-screen paint
	 * turns it into aiState 2, which starts the engine turn the banner delayed.
	 */
	private boolean snapshot;
	/**
	 * Picks the banner image in showCheckBanner: true when the player's move gave check, false
	 * when the engine's did; run resets it when the banner closes.
	 */
	private boolean checkMate;
	/**
	 * Set by drawBookPage once the scroll panel is fully open and cleared whenever a list screen
	 * opens. Until it is true, keys on those screens only finish the opening, and the experience
	 * count-up on status 52 does not run.
	 */
	private boolean panelOpen;
	/**
	 * Set on the results screen once all pending experience has been added, by paint's count-up or
	 * by a select key; after that a select key leaves the screen and saves the stats.
	 */
	private boolean expDone;
	/**
	 * History length at the player move that left the stored puzzle line while guidance was on.
	 * Undoing back to this ply turns puzzle guidance on again.
	 */
	private int deviationPly;
	/**
	 * Last three ints of the SEN record, in the layout the constructor reads and run's state 41
	 * writes.
	 */
	private int[] saveSettings = new int[3];
	private String gateWay = "";
	private String smsID = "";
	/**
	 * Target square of the player's last accepted move; when the engine's move finishes animating,
	 * drawSquare puts the cursor here, or on the nearest square holding a value from 1 to 16 if
	 * this one no longer does.
	 */
	private int selectedSquare;
	/**
	 * Counts plies taken back by the undo loops, which stop at two (the reply and the player's
	 * move); reset to 0 after each loop and when the in-game menu is left with -7.
	 */
	private static int repeatCount;
	private boolean pendingFlag;
	private boolean hasSave;
	/**
	 * Progress of the engine-move slide from 0 to 50; drawSquare places the piece at from +
	 * animTick * (to - from) / 50. run adds 5 per frame with animation on and 10 with it off, so
	 * the slide takes 10 or 5 frames and lands exactly on 50.
	 */
	private static int animTick = 0;
	/**
	 * Experience per play kind, as paint and keyPressed index it: 0 puzzles, 1 ordinary games
	 * against the engine, 2 timed games.
	 */
	private int[] expPoints = new int[3];
	/**
	 * Experience needed for the next level in each kind; starts at 10 and is replaced through
	 * nextExpNeeded on each level-up.
	 */
	private int[] expNeeded = new int[3];
	/**
	 * Experience from the finished game still waiting to be added; the results screen shows it and
	 * counts it down into expPoints.
	 */
	private int pendingExp;
	/**
	 * The full award the count-up started from; each frame moves a third of it, or 1 when the
	 * third is 0.
	 */
	private int totalExp;
	private int wins = 0;
	private Image headImg;
	private int sessionGames = 0;
	/**
	 * Level per kind, 1 when no stats record exists and capped at 20 by the level-up code.
	 */
	private int[] playerLevels = new int[3];
	/**
	 * Extra vertical pixels added to every piece and marker drawSquare draws.
	 */
	private int pieceYOffset;
	private int resultTimer;
	/**
	 * Cursor position in board coordinates, column 0 to 8 and row 0 to 9; the square is
	 * Board.squareFor(col + 3, row + 3), since the board starts at row and column 3 of the 16x16
	 * layout.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * Square of the piece the player has picked, or 0 for none; 0 cannot be a board square because
	 * the board starts at square 51.
	 */
	private int selectedFrom;
	/**
	 * Last move packed as from + (to << 8), or 0. While it is positive keyPressed ignores board
	 * keys, paint marks its source square, and drawSquare slides it in when the engine made it.
	 */
	private int lastMove;
	private int aiState; // -1=result shown, 0=idle, >=2 thinking
	/**
	 * Half of each rod's outward shift: drawBookPage moves each rod out by pageWidth << 1, so the
	 * white page is pageWidth << 2 pixels wide; it grows every paint until the panel opens.
	 */
	private int pageWidth;
	/**
	 * Selected row of the five-item in-game menu, wrapping from 4 to 0 and back.
	 */
	private int menuIndex = -1;
	private int status = -1;
	private int returnState = -1;
	/**
	 * Selected main-menu item, 0 to 8, wrapping in both directions.
	 */
	private int mainMenuIndex = 0;
	/**
	 * Selected row on the three-row screens (mode menu and quick puzzles), wrapping 0 to 2; it
	 * also feeds the quick-puzzle award formula and the restart choice.
	 */
	private int optionIndex = 0;
	/**
	 * Selected settings row: 0 animation, 1 sound.
	 */
	private int settingCursor = 0;
	/**
	 * Selected row on the current level-list page, 0 to 6, with shorter last pages.
	 */
	private int puzzleRow;
	/**
	 * Current page of the level list; the last page is 8, 4 or 1 for diffSelect 1, 2 or 3.
	 */
	private int puzzlePage;
	/**
	 * 1, 2 or 3 picks one of the three level lists from the mode menu and 4 marks the quick-puzzle
	 * list; it chooses the nameImage file, the puzzle numbering and the award formula.
	 */
	private int diffSelect = 0;
	/**
	 * Cell value under the cursor when select was last pressed; paint uses a value from 1 to 16,
	 * together with selectedFrom, to draw the target marker away from the picked piece.
	 */
	private int pickedPiece;
	/**
	 * Flag from the SEN record: when status 50 is reached with returnState 64, 1 starts a new game
	 * and anything else returns to the main menu; vsAiFlag plays the same part for returnState 65.
	 */
	private int quickFlag;
	private int vsAiFlag;
	/**
	 * Set to 1 once a piece is picked; a later select on a square the move cannot reach then shows
	 * the tishi tip for 20 frames.
	 */
	private int tipArmed;
	/**
	 * Frames left for the tip image; when run counts it down to 0 it also clears tipArmed and the
	 * image.
	 */
	private int tipTimer;
	private Image tipImage;
	/**
	 * Cursor of status 33, 0 or 1.
	 */
	private int confirmCursor;
	/**
	 * Horizontal marquee position, stepped left by 3 each game frame and wrapped from -imgW back
	 * to imgW.
	 */
	private int marqueeX;
	/**
	 * Records which soft key closed status 11: 0 back to the game, 1 on to status 10.
	 */
	private int dialogChoice;
	/**
	 * Counter run increments while status is 10; on reaching 15, 25, 35, 45, 60, 70 or 80 it
	 * switches status to 41, 60, 61, 62, 50, 64 or 65, so the caller picks the next screen through
	 * the starting value it sets.
	 */
	private int popupTimer;
	private static int imgW;
	private static int imgH;
	/**
	 * -1 until a level list is first opened from the mode menu, then 0.
	 */
	private int firstPlay;
	/**
	 * Target squares of the picked piece, drawn as blinking markers while selectionState is 1.
	 */
	private int[] moveTargets;
	/**
	 * 1 while a piece is picked and its targets are shown, else 0.
	 */
	private byte selectionState;
	private boolean soundOn;
	private boolean animationOn;
	/**
	 * run advances animTick only while both moveAnimReady and aiMoveAnimating are true; aiMove
	 * sets the second, and drawSquare clears both when the slide ends.
	 */
	private boolean moveAnimReady;
	private boolean aiMoveAnimating;
	/**
	 * False while the main menu slides in; run sets it once the items are in place, and until then
	 * any key skips the slide.
	 */
	private boolean menuReady;
	private boolean puzzleMode;
	/**
	 * True after the player's move and false after the engine's; when a check banner closes, true
	 * means the engine still has to reply.
	 */
	private boolean hasMoved;
	/**
	 * Whether the finished game counts as a win; it chooses the result label and the award formula
	 * and decides whether wins grows.
	 */
	private boolean lastWon;
	/**
	 * Timed mode: run counts seconds since the last move and ends the game at 25.
	 */
	private boolean timedGame;
	/**
	 * Start time of the second now being counted, or 0 to take the next frame's time as the start.
	 */
	private long lastTime;
	private int minutes;
	private int seconds;
	/**
	 * 0 means off; otherwise paint cycles it from 1 to 9 and draws the orange clock box on counts
	 * 5 to 8, which makes the box blink.
	 */
	private int timerBlink;
	/**
	 * Which of the two logo images the splash shows.
	 */
	private int logoIndex;
	private Image thinkImage;
	private Image digitsImage;
	private Image[] logo;
	private Image flowerImage;
	private Image bgTextImage;
	private Image dancerImage;
	private Image scrollImage;
	private Image scrollPartImage;
	private Image menuItemImage;
	private Image menuSelectedItemImage;
	private Image gameMenuItemImage;
	private Image gameMenuSelectedItemImage;
	private Image menuTextImage;
	private Image arrowImage;
	private Image spareImage;
	private Image bgImage;
	private Image pageBackgroundImage;
	private Image labelsImage;
	private Image gameMenuTextImage;
	private Image oldImage;
	private Image shadeImage;
	private Image[] checkImages;
	private Image leftSoftImage;
	private Image rightSoftImage;
	private Image pageImage;
	private static Image payImage;
	private Image payPromptImage;
	private Image levelTitlesImage;
	private Image soundImage;
	private Image actionImage;
	private Image[] switchImages;
	private Image checkBannerImage;
	private Image winImage;
	private Image loseImage;
	private Image handImage;
	private Image titleImage;
	private Image nameImage;
	private static Image boardImage;
	private static Image puzzleBoardImage;
	private static Image pieceSheet;
	private Image selectedSheet;
	private Image flashSheet;
	private static Image[] flashImages;
	private static Image[] selectedImages;
	private static Image[] pieceImages;
	/**
	 * Indexed directly by board cell value: 9 to 15 hold the first seven 21x21 tiles of the piece
	 * sheet, 17 to 23 the next seven, and every other entry is null.
	 */
	private static Image[] pieceCells;
	private static Image cachedImage;
	private static Image[] glowImages;
	private Thread gameThread;
	private boolean running;
	private Image resultImage;
	private SoundPlayer moveSound;
	private SoundPlayer winSound;
	private SoundPlayer boomSound;
	private String[] resourceUrl;
	private int scrollSpeed;
	private int scrollPos;
	private static Font font;
	/**
	 * Minimum milliseconds per pass of run's loop.
	 */
	private static int frameDelay;
	/**
	 * Frames since the current screen began; most screen changes reset it, and it drives
	 * slide-ins, blinking and delays such as the 15-frame wait before a result can be dismissed.
	 */
	private int frameCount;
	/**
	 * Shared step counter: it slides the main-menu items in (0 to 4, 17 pixels each) and times the
	 * hint's piece blink in drawBlink.
	 */
	private int stepCounter;
	/**
	 * Dancer strip scroll, 0 to 120; two copies 240 pixels apart, each shifted by twice this
	 * value, make the strip loop.
	 */
	private int dancerOffset;
	private Midlet midlet;
	private Engine engine;
	private int sideWidth;
	private int sideX;
	// 1 for every square of the 16x16 layout that lies on the 9x10 board
	public static final byte[] passable;
	/**
	 * Start layout of one side in a 128-entry half board, values 1 to 7; initBoardSetup places it
	 * twice, once shifted into one half and once point-mirrored into the other.
	 */
	private static int[] startPieces;
	/**
	 * Seven 256-entry tables indexed by square, filled below; only board squares hold nonzero
	 * values. Tables 0 and 6 hold the same values, and so do tables 1 and 2.
	 */
	public static final short[][] pieceWeights;
	private Image pauseImage;
	private Image pauseSoftImage;
	private Image tipsImage;
	/**
	 * False from the start of a timed game until its first key; the clock counts only while this
	 * is true, and that first key does nothing else.
	 */
	private boolean clockStarted = true;
	/**
	 * Last status paint drew other than the pause screen; -7 on the pause screen returns to it.
	 */
	private static int savedState;
	/**
	 * 240x240 off-screen image the list and results screens draw into before copying it through
	 * the scroll panel's clip; run creates it at its start, so those screens depend on the thread
	 * having begun.
	 */
	private Image bufferImage;
	private Graphics bufferGraphics;

	static {
		pieceImages = new Image[14];
		pieceCells = new Image[24];
		byte[] inBoard = new byte[256];
		// Board squares are row * 16 + column for rows 3 to 12 and columns 3 to 11, 90 squares in
		// all; row 3, column 3 is square 51 and row 12, column 11 is square 203.
		for (int row = 3; row < 13; row++) {
			for (int col = 3; col < 12; col++) {
				inBoard[(row << 4) + col] = 1;
			}
		}
		passable = inBoard;
		// Entries 19 to 27 (odd), 36 and 42, and 67 to 75 lie in rows 1, 2 and 4 of the half
		// board. initBoardSetup adds 128 for one side, so 71 becomes 199 (row 12, column 7), and
		// uses 126 - index for the other, so 71 becomes 55 (row 3, column 7).
		int[] pieces = new int[128];
		pieces[19] = 7;
		pieces[21] = 7;
		pieces[23] = 7;
		pieces[25] = 7;
		pieces[27] = 7;
		pieces[36] = 6;
		pieces[42] = 6;
		pieces[67] = 5;
		pieces[68] = 4;
		pieces[69] = 3;
		pieces[70] = 2;
		pieces[71] = 1;
		pieces[72] = 2;
		pieces[73] = 3;
		pieces[74] = 4;
		pieces[75] = 5;
		startPieces = pieces;
		// Every table is indexed by square; tables 3, 4 and 5 give a value for each of the 90
		// board squares, while the others leave some board squares at 0.
		short[][] weights = new short[7][];
		short[] table0 = new short[256];
		table0[51] = 9;
		table0[52] = 9;
		table0[53] = 9;
		table0[54] = 11;
		table0[55] = 13;
		table0[56] = 11;
		table0[57] = 9;
		table0[58] = 9;
		table0[59] = 9;
		table0[67] = 19;
		table0[68] = 24;
		table0[69] = 34;
		table0[70] = 42;
		table0[71] = 44;
		table0[72] = 42;
		table0[73] = 34;
		table0[74] = 24;
		table0[75] = 19;
		table0[83] = 19;
		table0[84] = 24;
		table0[85] = 32;
		table0[86] = 37;
		table0[87] = 37;
		table0[88] = 37;
		table0[89] = 32;
		table0[90] = 24;
		table0[91] = 19;
		table0[99] = 19;
		table0[100] = 23;
		table0[101] = 27;
		table0[102] = 29;
		table0[103] = 30;
		table0[104] = 29;
		table0[105] = 27;
		table0[106] = 23;
		table0[107] = 19;
		table0[115] = 14;
		table0[116] = 18;
		table0[117] = 20;
		table0[118] = 27;
		table0[119] = 29;
		table0[120] = 27;
		table0[121] = 20;
		table0[122] = 18;
		table0[123] = 14;
		table0[131] = 7;
		table0[133] = 13;
		table0[135] = 16;
		table0[137] = 13;
		table0[139] = 7;
		table0[147] = 7;
		table0[149] = 7;
		table0[151] = 15;
		table0[153] = 7;
		table0[155] = 7;
		table0[166] = 1;
		table0[167] = 1;
		table0[168] = 1;
		table0[182] = 2;
		table0[183] = 2;
		table0[184] = 2;
		table0[198] = 11;
		table0[199] = 15;
		table0[200] = 11;
		weights[0] = table0;
		short[] table1 = new short[256];
		table1[133] = 20;
		table1[137] = 20;
		table1[163] = 18;
		table1[166] = 20;
		table1[167] = 23;
		table1[168] = 20;
		table1[171] = 18;
		table1[183] = 23;
		table1[197] = 20;
		table1[198] = 20;
		table1[200] = 20;
		table1[201] = 20;
		weights[1] = table1;
		short[] table2 = new short[256];
		table2[133] = 20;
		table2[137] = 20;
		table2[163] = 18;
		table2[166] = 20;
		table2[167] = 23;
		table2[168] = 20;
		table2[171] = 18;
		table2[183] = 23;
		table2[197] = 20;
		table2[198] = 20;
		table2[200] = 20;
		table2[201] = 20;
		weights[2] = table2;
		short[] table3 = new short[256];
		table3[51] = 90;
		table3[52] = 90;
		table3[53] = 90;
		table3[54] = 96;
		table3[55] = 90;
		table3[56] = 96;
		table3[57] = 90;
		table3[58] = 90;
		table3[59] = 90;
		table3[67] = 90;
		table3[68] = 96;
		table3[69] = 103;
		table3[70] = 97;
		table3[71] = 94;
		table3[72] = 97;
		table3[73] = 103;
		table3[74] = 96;
		table3[75] = 90;
		table3[83] = 92;
		table3[84] = 98;
		table3[85] = 99;
		table3[86] = 103;
		table3[87] = 99;
		table3[88] = 103;
		table3[89] = 99;
		table3[90] = 98;
		table3[91] = 92;
		table3[99] = 93;
		table3[100] = 108;
		table3[101] = 100;
		table3[102] = 107;
		table3[103] = 100;
		table3[104] = 107;
		table3[105] = 100;
		table3[106] = 108;
		table3[107] = 93;
		table3[115] = 90;
		table3[116] = 100;
		table3[117] = 99;
		table3[118] = 103;
		table3[119] = 104;
		table3[120] = 103;
		table3[121] = 99;
		table3[122] = 100;
		table3[123] = 90;
		table3[131] = 90;
		table3[132] = 98;
		table3[133] = 101;
		table3[134] = 102;
		table3[135] = 103;
		table3[136] = 102;
		table3[137] = 101;
		table3[138] = 98;
		table3[139] = 90;
		table3[147] = 92;
		table3[148] = 94;
		table3[149] = 98;
		table3[150] = 95;
		table3[151] = 98;
		table3[152] = 95;
		table3[153] = 98;
		table3[154] = 94;
		table3[155] = 92;
		table3[163] = 93;
		table3[164] = 92;
		table3[165] = 94;
		table3[166] = 95;
		table3[167] = 92;
		table3[168] = 95;
		table3[169] = 94;
		table3[170] = 92;
		table3[171] = 93;
		table3[179] = 85;
		table3[180] = 90;
		table3[181] = 92;
		table3[182] = 93;
		table3[183] = 78;
		table3[184] = 93;
		table3[185] = 92;
		table3[186] = 90;
		table3[187] = 85;
		table3[195] = 88;
		table3[196] = 85;
		table3[197] = 90;
		table3[198] = 88;
		table3[199] = 90;
		table3[200] = 88;
		table3[201] = 90;
		table3[202] = 85;
		table3[203] = 88;
		weights[3] = table3;
		short[] table4 = new short[256];
		table4[51] = 206;
		table4[52] = 208;
		table4[53] = 207;
		table4[54] = 213;
		table4[55] = 214;
		table4[56] = 213;
		table4[57] = 207;
		table4[58] = 208;
		table4[59] = 206;
		table4[67] = 206;
		table4[68] = 212;
		table4[69] = 209;
		table4[70] = 216;
		table4[71] = 233;
		table4[72] = 216;
		table4[73] = 209;
		table4[74] = 212;
		table4[75] = 206;
		table4[83] = 206;
		table4[84] = 208;
		table4[85] = 207;
		table4[86] = 214;
		table4[87] = 216;
		table4[88] = 214;
		table4[89] = 207;
		table4[90] = 208;
		table4[91] = 206;
		table4[99] = 206;
		table4[100] = 213;
		table4[101] = 213;
		table4[102] = 216;
		table4[103] = 216;
		table4[104] = 216;
		table4[105] = 213;
		table4[106] = 213;
		table4[107] = 206;
		table4[115] = 208;
		table4[116] = 211;
		table4[117] = 211;
		table4[118] = 214;
		table4[119] = 215;
		table4[120] = 214;
		table4[121] = 211;
		table4[122] = 211;
		table4[123] = 208;
		table4[131] = 208;
		table4[132] = 212;
		table4[133] = 212;
		table4[134] = 214;
		table4[135] = 215;
		table4[136] = 214;
		table4[137] = 212;
		table4[138] = 212;
		table4[139] = 208;
		table4[147] = 204;
		table4[148] = 209;
		table4[149] = 204;
		table4[150] = 212;
		table4[151] = 214;
		table4[152] = 212;
		table4[153] = 204;
		table4[154] = 209;
		table4[155] = 204;
		table4[163] = 198;
		table4[164] = 208;
		table4[165] = 204;
		table4[166] = 212;
		table4[167] = 212;
		table4[168] = 212;
		table4[169] = 204;
		table4[170] = 208;
		table4[171] = 198;
		table4[179] = 200;
		table4[180] = 208;
		table4[181] = 206;
		table4[182] = 212;
		table4[183] = 200;
		table4[184] = 212;
		table4[185] = 206;
		table4[186] = 208;
		table4[187] = 200;
		table4[195] = 194;
		table4[196] = 206;
		table4[197] = 204;
		table4[198] = 212;
		table4[199] = 200;
		table4[200] = 212;
		table4[201] = 204;
		table4[202] = 206;
		table4[203] = 194;
		weights[4] = table4;
		short[] table5 = new short[256];
		table5[51] = 100;
		table5[52] = 100;
		table5[53] = 96;
		table5[54] = 91;
		table5[55] = 90;
		table5[56] = 91;
		table5[57] = 96;
		table5[58] = 100;
		table5[59] = 100;
		table5[67] = 98;
		table5[68] = 98;
		table5[69] = 96;
		table5[70] = 92;
		table5[71] = 89;
		table5[72] = 92;
		table5[73] = 96;
		table5[74] = 98;
		table5[75] = 98;
		table5[83] = 97;
		table5[84] = 97;
		table5[85] = 96;
		table5[86] = 91;
		table5[87] = 92;
		table5[88] = 91;
		table5[89] = 96;
		table5[90] = 97;
		table5[91] = 97;
		table5[99] = 96;
		table5[100] = 99;
		table5[101] = 99;
		table5[102] = 98;
		table5[103] = 100;
		table5[104] = 98;
		table5[105] = 99;
		table5[106] = 99;
		table5[107] = 96;
		table5[115] = 96;
		table5[116] = 96;
		table5[117] = 96;
		table5[118] = 96;
		table5[119] = 100;
		table5[120] = 96;
		table5[121] = 96;
		table5[122] = 96;
		table5[123] = 96;
		table5[131] = 95;
		table5[132] = 96;
		table5[133] = 99;
		table5[134] = 96;
		table5[135] = 100;
		table5[136] = 96;
		table5[137] = 99;
		table5[138] = 96;
		table5[139] = 95;
		table5[147] = 96;
		table5[148] = 96;
		table5[149] = 96;
		table5[150] = 96;
		table5[151] = 96;
		table5[152] = 96;
		table5[153] = 96;
		table5[154] = 96;
		table5[155] = 96;
		table5[163] = 97;
		table5[164] = 96;
		table5[165] = 100;
		table5[166] = 99;
		table5[167] = 101;
		table5[168] = 99;
		table5[169] = 100;
		table5[170] = 96;
		table5[171] = 97;
		table5[179] = 96;
		table5[180] = 97;
		table5[181] = 98;
		table5[182] = 98;
		table5[183] = 98;
		table5[184] = 98;
		table5[185] = 98;
		table5[186] = 97;
		table5[187] = 96;
		table5[195] = 96;
		table5[196] = 96;
		table5[197] = 97;
		table5[198] = 99;
		table5[199] = 99;
		table5[200] = 99;
		table5[201] = 97;
		table5[202] = 96;
		table5[203] = 96;
		weights[5] = table5;
		short[] table6 = new short[256];
		table6[51] = 9;
		table6[52] = 9;
		table6[53] = 9;
		table6[54] = 11;
		table6[55] = 13;
		table6[56] = 11;
		table6[57] = 9;
		table6[58] = 9;
		table6[59] = 9;
		table6[67] = 19;
		table6[68] = 24;
		table6[69] = 34;
		table6[70] = 42;
		table6[71] = 44;
		table6[72] = 42;
		table6[73] = 34;
		table6[74] = 24;
		table6[75] = 19;
		table6[83] = 19;
		table6[84] = 24;
		table6[85] = 32;
		table6[86] = 37;
		table6[87] = 37;
		table6[88] = 37;
		table6[89] = 32;
		table6[90] = 24;
		table6[91] = 19;
		table6[99] = 19;
		table6[100] = 23;
		table6[101] = 27;
		table6[102] = 29;
		table6[103] = 30;
		table6[104] = 29;
		table6[105] = 27;
		table6[106] = 23;
		table6[107] = 19;
		table6[115] = 14;
		table6[116] = 18;
		table6[117] = 20;
		table6[118] = 27;
		table6[119] = 29;
		table6[120] = 27;
		table6[121] = 20;
		table6[122] = 18;
		table6[123] = 14;
		table6[131] = 7;
		table6[133] = 13;
		table6[135] = 16;
		table6[137] = 13;
		table6[139] = 7;
		table6[147] = 7;
		table6[149] = 7;
		table6[151] = 15;
		table6[153] = 7;
		table6[155] = 7;
		table6[166] = 1;
		table6[167] = 1;
		table6[168] = 1;
		table6[182] = 2;
		table6[183] = 2;
		table6[184] = 2;
		table6[198] = 11;
		table6[199] = 15;
		table6[200] = 11;
		weights[6] = table6;
		pieceWeights = weights;
		// Any exception while cutting the piece art is printed and leaves the affected pieceCells
		// entries null.
		try {
			pieceSheet = loadImage("/images/qizi");
			for (int index = 0; index < 9; index++) {
				pieceCells[index] = null;
			}
			// With 21x21 tiles the sheet must hold at least 14 tiles: tiles 0 to 6 become cells 9
			// to 15 and tiles 7 to 13 become cells 17 to 23.
			pieceImages = splitImage(pieceSheet, 21, 21);
			for (int index = 0; index < 7; index++) {
				pieceCells[index + 9] = pieceImages[index];
			}
			pieceCells[16] = null;
			for (int index = 0; index < 7; index++) {
				pieceCells[index + 17] = pieceImages[index + 7];
			}
			// The sheet and the temporary tile array are dropped, so only pieceCells keeps the
			// tiles.
			pieceSheet = null;
			for (int index = 0; index < 14; index++) {
				pieceImages[index] = null;
			}
			System.gc();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		(font = Font.getFont(0, 3, 16)).charWidth('\u3000');
		font.getHeight();
		// No paint has run yet, and -55 matches none of paint's cases.
		savedState = -55;
	}

	/**
	 * Fields are set before the frame thread starts near the end, since run reads status and
	 * frameCount from its first pass.
	 */
	public ChessCanvas(Midlet midlet) {
		firstPlay = -1;
		selectionState = 0;
		soundOn = true;
		animationOn = true;
		moveAnimReady = true;
		aiMoveAnimating = false;
		logoIndex = 0;
		logo = new Image[2];
		checkImages = new Image[2];
		running = true;
		// Resource names for the three SoundPlayer objects built below; the first plays on an
		// ordinary move and the second on a check.
		resourceUrl = new String[]{"zou.wav", "jiang.mid", "chi.wav"};
		setFullScreenMode(true);
		this.midlet = midlet;
		try {
			pauseImage = Image.createImage("/pasu.png");
			pauseSoftImage = Image.createImage("/images/biao4");
			tipsImage = Image.createImage("/tt.png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// configure looks only for a comma in up to 50 bytes of /sms.txt; without one, gateWay and
		// smsID keep their initial values.
		configure(readSmallResource("/sms.txt"));
		System.out.println("gateWay= " + gateWay);
		System.out.println("smsID= " + smsID);
		// From here on the layout uses a fixed 240x320 size, not the canvas's reported size; only
		// sideX uses getWidth.
		imgW = 240;
		imgH = 320;
		marqueeX = imgW;
		status = 0;
		frameDelay = 100;
		pieceYOffset = 2;
		cursorRow = 7;
		cursorCol = 7;
		sideWidth = imgW / 6;
		sideX = getWidth() - sideWidth;
		oldImage = null;
		thinkImage = loadImage("/images/think");
		// selectedSheet holds two sheets in turn; clearing it after each split makes the second
		// null check load the glow sheet.
		if (selectedSheet == null) {
			selectedSheet = loadImage("/images/selected");
		}
		selectedImages = splitImage(selectedSheet, 23, 23);
		selectedSheet = null;
		if (flashSheet == null) {
			flashSheet = loadImage("/images/shan");
		}
		flashImages = splitImage(flashSheet, 15, 15);
		flashSheet = null;
		if (selectedSheet == null) {
			selectedSheet = loadImage("/images/guang");
		}
		glowImages = splitImage(selectedSheet, 23, 23);
		selectedSheet = null;
		engine = new Engine();
		System.gc();
		moveSound = new SoundPlayer(resourceUrl[0], "audio/x-wav");
		winSound = new SoundPlayer(resourceUrl[1], "audio/midi");
		boomSound = new SoundPlayer(resourceUrl[2], "audio/x-wav");
		// Stats and settings load before the frame thread starts, so the first frames already use
		// the stored animation and sound choices.
		loadStats();
		loadSettings();
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		// Both splash images are loaded here; run's state 0 shows them one after the other.
		logo[0] = null;
		logo[1] = null;
		if (logo[0] == null && logo[1] == null) {
			logo[0] = loadImage("/images/logo0");
			logo[1] = loadImage("/images/cp");
		}
		status = 0;
		try {
			RecordStore store;
			// The SEN record holds quickFlag, vsAiFlag, hasSave, savedGames, savedWins and the
			// three saveSettings ints, in the order run's state 41 writes them; any read failure
			// returns with the defaults still in place.
			if ((store = RecordStore.openRecordStore("SEN", true)).getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream input = new DataInputStream(stream);
				quickFlag = input.readInt();
				vsAiFlag = input.readInt();
				hasSave = input.readBoolean();
				savedGames = input.readInt();
				savedWins = input.readInt();
				saveSettings[0] = input.readInt();
				saveSettings[1] = input.readInt();
				saveSettings[2] = input.readInt();
				input.close();
				store.closeRecordStore();
				status = 0;
				return;
			}
			store.closeRecordStore();
			status = 0;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * The platform calls this when the canvas is hidden. Status -56 shows the pause screen, and
	 * because paint never copies -56 into savedState, -7 there resumes the screen that was
	 * showing.
	 */
	public final void hideNotify() {
		status = -56;
	}

	public final void showNotify() {
	}

	/**
	 * Never returns null: a missing or unreadable resource yields a blank 5x5 image, so callers
	 * draw something small instead of failing.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e1) {
			return Image.createImage(5, 5);
		}
	}

	// Cuts a sprite sheet into tiles, turning opaque white pixels transparent
	private static Image[] splitImage(Image sheet, int tileWidth, int tileHeight) {
		if (sheet == null) {
			return null;
		}
		int offset = 0;
		int width;
		int count;
		// Tile count is whole tiles across times whole tiles down; a 147x42 sheet cut into 21x21
		// tiles gives 7 * 2 = 14.
		Image[] tiles = new Image[count = (width = sheet.getWidth()) / tileWidth * (sheet.getHeight() / tileHeight)];
		int size;
		int[] pixels = new int[size = tileWidth * tileHeight];
		Image tile;
		Graphics graphics;
		(graphics = (tile = Image.createImage(tileWidth, tileHeight)).getGraphics()).setColor(16777215);
		// The pixel pass is unrolled by ten up to the largest multiple of ten; for 21x21 tiles
		// size is 441, so the unrolled loop covers pixels 439 down to 0 and the tail loop covers
		// 440.
		int blockEnd = size / 10 * 10;
		for (int index = 0; index < count; index++) {
			int x = offset % width;
			// offset runs 0, -w, -2w and so on, so the sheet is drawn at a negative origin that
			// brings tile index under the corner. With a 147-wide sheet and 21-pixel tiles, index
			// 8 has offset -168: x = -168 % 147 = -21 and y = (-168 / 147) * 21 = -21, which shows
			// the second tile of the second row.
			int y = offset / width * tileHeight;
			// Filling with white first makes transparent sheet pixels read back as opaque white,
			// so the pass below clears them together with white art.
			graphics.fillRect(0, 0, tileWidth, tileHeight);
			graphics.drawImage(sheet, x, y, 20);
			tile.getRGB(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
			for (int p = blockEnd - 1; p >= 0; p--) {
				// -1 is 0xFFFFFFFF, opaque white; 0 makes the pixel fully transparent in the ARGB
				// image built below.
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
				p--;
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
			}
			for (int p = size - 1; p >= blockEnd; p--) {
				if (pixels[p] == -1) {
					pixels[p] = 0;
				}
			}
			tiles[index] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
			offset -= tileWidth;
		}
		return tiles;
	}

	/**
	 * Both fields load the same qipan image; initBoardSetup fills boardImage and loadPuzzle fills
	 * puzzleBoardImage, and each clears both first, so during a game exactly one of them is set.
	 */
	private static void drawBoardBg(Graphics graphics) {
		if (boardImage != null) {
			graphics.drawImage(boardImage, 0, 34, 0);
			return;
		}
		graphics.drawImage(puzzleBoardImage, 0, 34, 0);
	}

	/**
	 * Maps a 16x16 square to pixels with 26-pixel cells: x = (column - 3) * 26 + 7 and y = (row -
	 * 3) * 26 + 36, so square 199 (row 12, column 7) lands at 111, 270.
	 */
	private void drawSquare(Graphics graphics, Image image, int square) {
		int x = (Board.columnOf(square) - 3) * 26 + 7;
		int y = (Board.rowOf(square) - 3) * 26 + 36;
		// Only the target of the engine's last move is animated, since side 0 means the player
		// moves next. Every image drawn on that square in the frame slides the same way, and the
		// first call to reach the target ends the animation.
		if (Board.highByte(lastMove) == square && engine.board.side == 0 && lastMove > 0) {
			int fromX = (Board.columnOf(Board.lowByte(lastMove)) - 3) * 26 + 7;
			int fromY = (Board.rowOf(Board.lowByte(lastMove)) - 3) * 26 + 36;
			int toX = (Board.columnOf(Board.highByte(lastMove)) - 3) * 26 + 7;
			int toY = (Board.rowOf(Board.highByte(lastMove)) - 3) * 26 + 36;
			// With from x 7, to x 111 and animTick 25, curX = 7 + 25 * 104 / 50 = 59.
			int curX = fromX + animTick * (toX - fromX) / 50;
			int curY = fromY + animTick * (toY - fromY) / 50;
			// Reaching the target clears lastMove, which re-enables board keys, then places the
			// cursor and plays the move or check feedback.
			if (curX == toX && curY == toY) {
				moveAnimReady = false;
				aiMoveAnimating = false;
				lastMove = 0;
				if (engine.board.cells[selectedSquare] <= 0 || engine.board.cells[selectedSquare] >= 17) {
					// move the cursor to the nearest own piece
					int origin = selectedSquare;
					int offset = 1;
					int found;
					// Searches outward by offsets 1, 2 and so on on both sides, and at offsets
					// that are multiples of 16 also offset * 16 squares away, taking the first
					// square whose value is from 1 to 16; if none turns up within the array length
					// the cursor stays on the original square.
					while (true) {
						if (offset >= engine.board.cells.length) {
							found = origin;
							break;
						}
						if (origin - offset > 0 && origin - offset < engine.board.cells.length
								&& engine.board.cells[origin - offset] > 0
								&& engine.board.cells[origin - offset] < 17) {
							found = origin - offset;
							break;
						}
						if (origin + offset > 0 && origin + offset < engine.board.cells.length
								&& engine.board.cells[origin + offset] > 0
								&& engine.board.cells[origin + offset] < 17) {
							found = origin + offset;
							break;
						}
						if (offset % 16 == 0) {
							if (origin - (offset << 4) > 0 && origin - (offset << 4) < engine.board.cells.length
									&& engine.board.cells[origin - (offset << 4)] > 0
									&& engine.board.cells[origin - (offset << 4)] < 17) {
								found = origin - (offset << 4);
								break;
							}
							if (origin + (offset << 4) > 0 && origin + (offset << 4) < engine.board.cells.length
									&& engine.board.cells[origin + (offset << 4)] > 0
									&& engine.board.cells[origin + (offset << 4)] < 17) {
								found = origin + (offset << 4);
								break;
							}
						}
						offset++;
					}
					selectedSquare = found;
					cursorCol = Board.columnOf(selectedSquare) - 3;
					cursorRow = Board.rowOf(selectedSquare) - 3;
				} else {
					cursorCol = Board.columnOf(selectedSquare) - 3;
					cursorRow = Board.rowOf(selectedSquare) - 3;
				}
				// After the engine's move a check repaints the finished position and then shows
				// the banner with checkMate false.
				if (engine.board.lastMoveThreatened()) {
					if (soundOn) {
						winSound.play(false);
					}
					repaint();
					serviceRepaints();
					checkMate = false;
					showCheckBanner();
				} else if (soundOn) {
					moveSound.play(false);
				}
			}
			graphics.setColor(255, 0, 255);
			graphics.drawImage(image, curX, curY + pieceYOffset, 20);
			return;
		}
		graphics.drawImage(image, x, y + pieceYOffset, 20);
	}

	/**
	 * Two layers slide in: frameCount reveals the background upward 6 pixels per frame from the
	 * bottom, and stepCounter moves the item column left 17 pixels per step from the right edge,
	 * stopping at x = 240 - 4 * 17 = 172.
	 */
	private void drawMainMenu(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, imgW, imgH);
		graphics.setColor(196, 223, 155);
		graphics.fillRect(0, 0, imgW, imgH);
		graphics.drawImage(flowerImage, imgW - 40, 0, 20);
		graphics.setClip(0, imgH - frameCount * 6 + 8, 199, frameCount * 6 - 8);
		graphics.drawImage(bgImage, 0, 0, 20);
		if (dancerOffset >= 120) {
			dancerOffset = 0;
		}
		dancerOffset++;
		// Two dancer copies 240 pixels apart, each shifted by 2 * dancerOffset with the offset
		// wrapping at 120, so one copy always fills the space the other leaves.
		graphics.drawImage(dancerImage, 0 - (dancerOffset << 1), imgH - 85, 20);
		graphics.drawImage(dancerImage, 240 - (dancerOffset << 1), imgH - 85, 20);
		graphics.drawImage(bgTextImage, 22, 35, 20);
		graphics.setClip(0, 0, imgW, imgH);
		int x = imgW - stepCounter * 17;
		int y = imgH - 160 - 17;
		// Nine items, item i taking frame i of the 61x13 caption strip; the selected one gets the
		// highlight bar and draws its caption 3 pixels further left.
		for (int item = 0; item < 9; item++) {
			graphics.drawImage(menuItemImage, x + 8, y, 20);
			if (item == mainMenuIndex) {
				graphics.drawImage(menuSelectedItemImage, x, y, 20);
				drawClipped(graphics, menuTextImage, x + 5, y + 1, 61, 13, item);
			} else {
				drawClipped(graphics, menuTextImage, x + 5 + 3, y + 1, 61, 13, item);
			}
			y += 2 + menuItemImage.getHeight();
		}
		graphics.drawImage(scrollImage, 0, imgH - frameCount * 6, 20);
	}

	/**
	 * Draws the screen for the current status, and in some states also moves state on: the game
	 * screen launches the engine move, the results screen counts up experience, and status 61
	 * hands over to status 10.
	 */
	protected final void paint(Graphics graphics) {
		switch (status) {
			case -56:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.drawImage(pauseImage, imgW - pauseImage.getWidth() >> 1, imgH - pauseImage.getHeight() >> 1, 0);
				drawBottomRight(graphics, pauseSoftImage);
				break;
			case 0:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.drawImage(logo[logoIndex], (imgW - logo[logoIndex].getWidth()) / 2,
						(imgH - logo[logoIndex].getHeight()) / 2, 0);
				break;
			case 2:
				drawMainMenu(graphics);
				break;
			case 3: {
				graphics.setColor(196, 223, 155);
				graphics.fillRect(0, 0, imgW, imgH);
				drawBoardBg(graphics);
				drawClipped(graphics, labelsImage, 5, 12, 26, 13, 2);
				if (puzzleMode) {
					drawClipped(graphics, labelsImage, 33, 12, 26, 13, 11);
				} else if (timedGame) {
					drawClipped(graphics, labelsImage, 33, 12, 26, 13, 13);
				} else {
					drawClipped(graphics, labelsImage, 33, 12, 26, 13, 12);
				}
				drawClipped(graphics, labelsImage, imgW - 152, 12, 26, 13, 0);
				// Move number from the board history: historyLength 1 at the start shows 1, and 3
				// after a player move and its reply shows 2.
				drawNumber(graphics, imgW - 124, 14, (engine.board.historyLength - 1) / 2 + 1);
				drawClipped(graphics, labelsImage, imgW - 68, 12, 26, 13, 1);
				drawNumber(graphics, imgW - 40, 14, minutes);
				// The 7x10 clip over digitsImage shifted 70 pixels left shows frame 10 of the
				// digit strip between minutes and seconds.
				graphics.setClip(imgW - 26, 14, 7, 10);
				graphics.drawImage(digitsImage, imgW - 26 - 70, 14, 20);
				drawNumber(graphics, imgW - 19, 14, seconds);
				for (int square = 0; square < 256; square++) {
					byte piece;
					// Only board squares with a positive cell value are drawn, each with
					// pieceCells indexed by that value.
					if (passable[square] != 0 && (piece = engine.board.cells[square]) > 0) {
						drawSquare(graphics, pieceCells[piece], square);
					}
				}
				if (selectionState == 1) {
					for (int index = 0; index < moveTargets.length; index++) {
						drawSquare(graphics, selectedImages[2 + frameCount % 2], moveTargets[index]);
					}
				}
				if (showHint && puzzleMode && engine.board.side == 0) {
					drawBlink(graphics);
				}
				if (lastMove > 0) {
					int from = Board.lowByte(lastMove);
					drawSquare(graphics, selectedImages[2 + frameCount % 2], from);
				}
				int cursor = Board.squareFor(cursorCol + 3, cursorRow + 3);
				// While the player may move: with a piece picked and the cursor elsewhere, the
				// target and flash markers show on the cursor square; otherwise the plain cursor
				// shows on 6 frames of every 12.
				if (aiState == 0) {
					if (pickedPiece > 0 && pickedPiece < 17 && selectedFrom > 0 && cursor != selectedFrom) {
						drawSquare(graphics, selectedImages[1], cursor);
						drawSquare(graphics, flashImages[frameCount % 4 / 2], cursor);
					} else if (frameCount % 12 / 6 == 0) {
						drawSquare(graphics, selectedImages[0], cursor);
					}
				}
				if (snapshot) {
					snapshot = false;
					aiState = 2;
				}
				// The think image shows while aiState counts up from 2; on reaching 15 it is held
				// at 14 and aiMove runs inside this paint, about 13 frames after the player's
				// move.
				if (aiState >= 2) {
					graphics.drawImage(thinkImage, (imgW - thinkImage.getWidth()) / 2, (imgH - thinkImage.getHeight()) / 2, 0);
					aiState++;
					if (aiState == 15) {
						aiState = 14;
						aiMove();
					}
				}
				// run sets timerBlink to 1 at 15 seconds; from there paint counts it 1 to 9 and
				// draws the orange box on counts 5 to 8.
				if (timerBlink >= 1) {
					timerBlink++;
					if (timerBlink >= 5) {
						graphics.setColor(255, 125, 25);
						graphics.drawRect(imgW - 41, 13, 37, 12);
						graphics.drawRect(imgW - 42, 12, 39, 14);
						if (timerBlink >= 9) {
							timerBlink = 1;
						}
					}
				}
				// The result overlay waits 15 frames after the game ends, the same threshold
				// keyPressed uses before it accepts select.
				if (aiState == -1 && frameCount > 15) {
					graphics.drawImage(shadeImage, 0, 0, 20);
					graphics.setColor(0);
					graphics.fillRect(0, (imgH - resultImage.getHeight()) / 2, imgW, resultImage.getHeight());
					graphics.drawImage(resultImage, (imgW - resultImage.getWidth()) / 2, (imgH - resultImage.getHeight()) / 2, 20);
				} else {
					drawBottomLeft(graphics, leftSoftImage);
					drawBottomRight(graphics, rightSoftImage);
				}
				graphics.setClip(0, 0, imgW, imgH);
				graphics.setColor(60, 255, 0);
				if (showPause) {
					drawFooter(graphics);
				}
				if (tipTimer > 0) {
					graphics.drawImage(tipImage, (imgW - tipImage.getWidth()) / 2, (imgH - tipImage.getHeight()) / 2, 0);
				}
				// A timed game shows tipsImage until its first key starts the clock.
				if (timedGame && !clockStarted) {
					graphics.drawImage(tipsImage, imgW - tipsImage.getWidth() >> 1, imgH - tipsImage.getHeight() >> 1, 0);
				}
				break;
			}
			case 4:
				graphics.setColor(196, 223, 155);
				graphics.fillRect(0, 0, imgW, imgH);
				drawBoardBg(graphics);
				drawClipped(graphics, labelsImage, 5, 12, 26, 13, 2);
				if (puzzleMode) {
					drawClipped(graphics, labelsImage, 33, 12, 26, 13, 11);
				} else if (timedGame) {
					drawClipped(graphics, labelsImage, 33, 12, 26, 13, 13);
				} else {
					drawClipped(graphics, labelsImage, 33, 12, 26, 13, 12);
				}
				drawClipped(graphics, labelsImage, imgW - 152, 12, 26, 13, 0);
				drawNumber(graphics, imgW - 124, 14, (engine.board.historyLength - 1) / 2 + 1);
				drawClipped(graphics, labelsImage, imgW - 68, 12, 26, 13, 1);
				drawNumber(graphics, imgW - 40, 14, minutes);
				graphics.setClip(imgW - 26, 14, 7, 10);
				graphics.drawImage(digitsImage, imgW - 26 - 70, 14, 20);
				drawNumber(graphics, imgW - 19, 14, seconds);
				for (int square = 0; square < 256; square++) {
					byte piece;
					if (passable[square] != 0 && (piece = engine.board.cells[square]) > 0) {
						drawSquare(graphics, pieceCells[piece], square);
					}
				}
				// In-game menu: five rows 18 pixels apart starting at imgH - 90, the selected row
				// using the highlight art with its caption 9 pixels further right.
				for (int item = 0; item < 5; item++) {
					if (menuIndex == item) {
						graphics.drawImage(gameMenuSelectedItemImage, 0, imgH - 90 + item * 18, 20);
						drawClipped(graphics, gameMenuTextImage, 15, imgH - 90 + item * 18 + 1, 52, 13, item);
					} else {
						graphics.drawImage(gameMenuItemImage, 0, imgH - 90 + item * 18, 20);
						drawClipped(graphics, gameMenuTextImage, 6, imgH - 90 + item * 18 + 1, 52, 13, item);
					}
				}
				drawBottomRight(graphics, rightSoftImage);
				break;
			case 5: {
				// Level list for diffSelect 1 to 3: eight rows, a header and then seven entries,
				// drawn into bufferImage and copied through a clip as wide as the opening scroll.
				drawBookPage(graphics, 7);
				int y = -7;
				bufferGraphics.setColor(255, 255, 255);
				bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
				for (int row = 0; row < 8; row++) {
					bufferGraphics.setColor(0);
					bufferGraphics.drawRect(imgW / 2 - 62, imgH / 2 - 64 + y, 118, 15);
					bufferGraphics.drawRect(imgW / 2 - 63, imgH / 2 - 65 + y, 120, 17);
					if (row != 0) {
						drawClipped(bufferGraphics, nameImage, imgW / 2 - 60, imgH / 2 - 64 + y + 2, 52, 13,
								puzzlePage * 7 + row - 1);
						// Maps page and row to the textTable row of the puzzle the select key will
						// open; for diffSelect 2, page 0, row 1 it is 60 + 0 + 1 - 2 = 59, the row
						// of puzzle 60.
						int entry = (diffSelect == 1 ? 0 : diffSelect) * 30 + puzzlePage * 7 + row
								- (diffSelect == 1 ? 1 : 2);
						// The last page shows 3 entries for diffSelect 1 (page 8, 59 in all), 2
						// for diffSelect 2 (page 4, 30 in all) and 3 for diffSelect 3 (page 1, 10
						// in all), matching the row wrap in keyPressed.
						boolean shown;
						if (diffSelect == 1) {
							shown = puzzlePage != 8 || row - 1 < 3;
						} else if (diffSelect == 3) {
							shown = puzzlePage != 1 || row - 1 < 3;
						} else if (diffSelect == 2) {
							shown = puzzlePage != 4 || row - 1 < 2;
						} else {
							shown = false;
						}
						if (shown) {
							drawNumber(bufferGraphics, imgW / 2 + 4, imgH / 2 - 64 + y + 3, textTable[entry][1]);
							drawNumber(bufferGraphics, imgW / 2 + 34, imgH / 2 - 64 + y + 3, textTable[entry][2]);
						}
					} else {
						drawClipped(bufferGraphics, titleImage, imgW / 2 - 60, imgH / 2 - 64 + y + 2, 26, 13, 0);
						drawClipped(bufferGraphics, titleImage, imgW / 2 + 30, imgH / 2 - 64 + y + 2, 26, 13, 2);
						drawClipped(bufferGraphics, titleImage, imgW / 2, imgH / 2 - 64 + y + 2, 26, 13, 1);
					}
					if (puzzleRow % 7 == row - 1) {
						bufferGraphics.drawImage(handImage, imgW / 2 - 61 - 13, imgH / 2 - 64 + y + 2, 20);
					}
					y += 16;
				}
				drawClipped(bufferGraphics, arrowImage, imgW / 2 - 72, imgH / 2 + 2, 8, 12, 0);
				drawClipped(bufferGraphics, arrowImage, imgW / 2 + 59, imgH / 2 + 2, 8, 12, 1);
				drawNumber(bufferGraphics, (imgW - 28) / 2, imgH - 100, puzzlePage + 1);
				drawClipped(bufferGraphics, digitsImage, (imgW - 28) / 2 + 14, imgH - 100, 7, 10, 13);
				// Page count: (3 - diffSelect) * 30 / 7 + 1 gives 9 for diffSelect 1 and 5 for
				// diffSelect 2, and diffSelect 3 takes the fixed 2.
				drawNumber(bufferGraphics, (imgW - 28) / 2 + 21, imgH - 100,
						3 - diffSelect > 0 ? (3 - diffSelect) * 30 / 7 + 1 : 2);
				graphics.setClip(imgW / 2 - (pageWidth << 1) + 4, (imgH - scrollPartImage.getHeight()) / 2 + 12,
						(pageWidth << 2) - 8, scrollPartImage.getHeight() - 14);
				graphics.drawImage(bufferImage, 0, (imgH - 175) / 2 - 72, 20);
				graphics.drawLine(imgW / 2 - 3, imgH / 2 - 64 - 7, imgW / 2 - 3, imgH / 2 - 64 + y);
				graphics.drawLine(imgW / 2 - 2, imgH / 2 - 64 - 7, imgW / 2 - 2, imgH / 2 - 64 + y);
				graphics.drawLine(imgW / 2 + 29, imgH / 2 - 64 - 7, imgW / 2 + 29, imgH / 2 - 64 + y);
				graphics.drawLine(imgW / 2 + 28, imgH / 2 - 64 - 7, imgW / 2 + 28, imgH / 2 - 64 + y);
				graphics.setClip(0, 0, imgW, imgH);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			}
			case 6:
				graphics.setClip(0, 0, imgW, imgH);
				// Check banner: with animation on, 15 frames of banner and checkImages[frameCount
				// / 8], so image 0 for counts 0 to 7 and image 1 for 8 to 14; without animation
				// checkImages[1] alone shows for 4 frames.
				if (animationOn) {
					if (frameCount < 15) {
						graphics.drawImage(shadeImage, 0, 0, 20);
						graphics.setColor(0);
						graphics.fillRect(0, (imgH - checkBannerImage.getHeight()) / 2, imgW, checkBannerImage.getHeight());
						graphics.drawImage(checkBannerImage, (imgW - checkBannerImage.getWidth()) / 2,
								(imgH - checkBannerImage.getHeight()) / 2, 0);
						graphics.drawImage(checkImages[frameCount / 8], (imgW - checkImages[frameCount / 8].getWidth()) / 2,
								(imgH - checkImages[frameCount / 8].getHeight()) / 2 + 16, 0);
					}
					break;
				}
				if (frameCount < 4) {
					graphics.drawImage(checkImages[1], (imgW - checkImages[1].getWidth()) / 2,
							(imgH - checkImages[1].getHeight()) / 2 + 16, 0);
				}
				break;
			case 10:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.drawImage(payImage, (imgW - payImage.getWidth()) / 2, (imgH - payImage.getHeight()) / 2, 20);
				graphics.setColor(255, 255, 255);
				graphics.setClip(0, 0, imgW, imgH);
				graphics.drawRect((imgW - payImage.getWidth()) / 2, (imgH - payImage.getHeight()) / 2 + 15, 120, 7);
				System.out.println("2_____");
				graphics.setColor(255, 0, 0);
				graphics.setClip(0, 0, imgW, imgH);
				graphics.drawRect((imgW - payImage.getWidth()) / 2, (imgH - payImage.getHeight()) / 2 + 15, 120, 7);
				graphics.setColor(65280);
				graphics.fillRect((imgW - payImage.getWidth()) / 2 + 1 + progressOffset,
						(imgH - payImage.getHeight()) / 2 + 15 + 1, 20, 5);
				System.out.println("3_____");
				// The 20-pixel block moves by progressStep each frame; if the offset would leave
				// the range 0 to 98 the step is undone and reversed, so with step 5 the offset
				// runs 0, 5, ..., 95, then 100 fails and it returns to 95 with step -5.
				progressOffset += progressStep;
				if ((imgW - payImage.getWidth()) / 2 + 1 + progressOffset <= (imgW - payImage.getWidth()) / 2 - 20 + 120 - 1
						&& (imgW - payImage.getWidth()) / 2 + 1 + progressOffset >= (imgW - payImage.getWidth()) / 2 + 1) {
					break;
				}
				progressOffset -= progressStep;
				progressStep = -progressStep;
				break;
			case 11:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.drawImage(pageImage, (imgW - pageImage.getWidth()) / 2, (imgH - pageImage.getHeight()) / 2, 20);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			case 12:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.drawImage(pageImage, (imgW - pageImage.getWidth()) / 2, (imgH - pageImage.getHeight()) / 2, 20);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			case 13:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				break;
			case 14:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.drawImage(pageImage, (imgW - pageImage.getWidth()) / 2, (imgH - pageImage.getHeight()) / 2, 20);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			case 21: {
				// Mode menu: three options on a four-row scroll; captions appear only once the
				// page is at least 26 pixels wide, and the hand marks optionIndex.
				drawBookPage(graphics, 4);
				int y = 0;
				int textIndex = 5;
				graphics.setColor(0);
				for (int row = 0; row < 3; row++) {
					graphics.drawRect(imgW / 2 - 15, imgH / 2 - 25 + y, 30, 15);
					graphics.drawRect(imgW / 2 - 16, imgH / 2 - 26 + y, 32, 17);
					if (pageWidth << 2 >= 26) {
						drawClipped(graphics, labelsImage, imgW / 2 - 13, imgH / 2 - 25 + y + 2, 26, 13, textIndex);
					}
					graphics.setClip(imgW / 2 - (pageWidth << 1), (imgH - pageBackgroundImage.getHeight()) / 2 + 6, pageWidth << 2,
							pageBackgroundImage.getHeight() - 12);
					if (optionIndex == row) {
						graphics.drawImage(handImage, imgW / 2 - 16 - 14, imgH / 2 - 26 + y + 2, 20);
					}
					y += 17;
					textIndex++;
				}
				graphics.setClip(0, 0, imgW, imgH);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			}
			case 23: {
				if (settingsFromMenu == 1) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, imgW, imgH);
					graphics.drawImage(bgImage, (imgW - bgImage.getWidth()) / 2, (imgH - bgImage.getHeight()) / 2, 0);
				} else {
					graphics.setColor(196, 223, 155);
					graphics.fillRect(0, 0, imgW, imgH);
				}
				graphics.drawImage(actionImage, (imgW - 78) / 2 + 26 - 10, (imgH - 75) / 2 + 15, 0);
				graphics.drawImage(soundImage, (imgW - 78) / 2 + 26 - 10, (imgH - 75) / 2 + 15 + 13 + 13, 0);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				// Each switch uses frames 2 and 3 while its row is selected, bobbing one pixel on
				// alternate frames, and frames 0 and 1 otherwise; an on switch takes the first
				// frame of its pair and a 7-pixel knob shift.
				if (settingCursor == 0) {
					int frame;
					int shift;
					if (animationOn) {
						frame = 2;
						shift = 7;
					} else {
						frame = 3;
						shift = 0;
					}
					graphics.drawImage(switchImages[frame],
							(imgW - soundImage.getWidth()) / 2 + (soundImage.getWidth() - 26) / 2 + soundImage.getWidth() + shift - 10,
							(imgH - 75) / 2 + 15 + frameCount % 2, 0);
				} else {
					int frame;
					int shift;
					if (animationOn) {
						frame = 0;
						shift = 7;
					} else {
						frame = 1;
						shift = 0;
					}
					graphics.drawImage(switchImages[frame],
							(imgW - soundImage.getWidth()) / 2 + (soundImage.getWidth() - 26) / 2 + soundImage.getWidth() + shift - 10,
							(imgH - 75) / 2 + 15, 0);
				}
				if (settingCursor == 1) {
					int frame;
					int shift;
					if (soundOn) {
						frame = 2;
						shift = 7;
					} else {
						frame = 3;
						shift = 0;
					}
					graphics.drawImage(switchImages[frame], (imgW - 78) / 2 + 26 + soundImage.getWidth() + shift - 10,
							(imgH - 75) / 2 + 15 + 13 + 13 + frameCount % 2, 0);
					break;
				}
				int frame;
				int shift;
				if (soundOn) {
					frame = 0;
					shift = 7;
				} else {
					frame = 1;
					shift = 0;
				}
				graphics.drawImage(switchImages[frame], (imgW - 78) / 2 + 26 + soundImage.getWidth() + shift - 10,
						(imgH - 75) / 2 + 15 + 13 + 13, 0);
				break;
			}
			case 24:
				graphics.setColor(0, 152, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.setClip(0, 15, imgW, imgH - 30);
				// The page moves up by scrollPos inside the band from y 15 to imgH - 15; scrollPos
				// starts at -50, so the page begins 50 pixels down.
				graphics.drawImage(pageImage, (imgW - pageImage.getWidth()) / 2, -scrollPos, 20);
				graphics.setClip(0, 0, imgW, imgH);
				drawBottomRight(graphics, rightSoftImage);
				break;
			case 33:
				graphics.setColor(0, 152, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				break;
			case 45:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, imgW, imgH);
				break;
			case 46:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.drawImage(pageImage, (imgW - pageImage.getWidth()) / 2, (imgH - pageImage.getHeight()) / 2, 20);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			case 50:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				drawClipped(graphics, payPromptImage, (imgW - 52) / 2, (imgH - payPromptImage.getHeight()) / 2, 52, 13, 1);
				drawBottomLeft(graphics, leftSoftImage);
				break;
			case 51: {
				// Quick-puzzle list: three entries showing textTable rows 38, 68 and 98, the rows
				// of puzzles 39, 69 and 99 that select loads.
				drawBookPage(graphics, 7);
				int y = 0;
				bufferGraphics.setColor(255, 255, 255);
				bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
				for (int row = 0; row < 4; row++) {
					bufferGraphics.setColor(0);
					bufferGraphics.drawRect(imgW / 2 - 62, imgH / 2 - 34 + y, 118, 15);
					bufferGraphics.drawRect(imgW / 2 - 63, imgH / 2 - 35 + y, 120, 17);
					if (row != 0) {
						drawClipped(bufferGraphics, nameImage, imgW / 2 - 60, imgH / 2 - 34 + y + 2, 52, 13, row - 1);
						drawNumber(bufferGraphics, imgW / 2 + 4, imgH / 2 - 34 + y + 3, textTable[row * 30 + 8][1]);
						drawNumber(bufferGraphics, imgW / 2 + 34, imgH / 2 - 34 + y + 3, textTable[row * 30 + 8][2]);
					} else {
						drawClipped(bufferGraphics, titleImage, imgW / 2 - 60, imgH / 2 - 34 + y + 2, 26, 13, 0);
						drawClipped(bufferGraphics, titleImage, imgW / 2 + 30, imgH / 2 - 34 + y + 2, 26, 13, 2);
						drawClipped(bufferGraphics, titleImage, imgW / 2, imgH / 2 - 34 + y + 2, 26, 13, 1);
					}
					if (optionIndex % 3 == row - 1) {
						bufferGraphics.drawImage(handImage, imgW / 2 - 61 - 13, imgH / 2 - 34 + y + 2, 20);
					}
					y += 16;
				}
				graphics.setClip(imgW / 2 - (pageWidth << 1) + 4, (imgH - scrollPartImage.getHeight()) / 2 + 12,
						(pageWidth << 2) - 8, scrollPartImage.getHeight() - 24);
				graphics.drawImage(bufferImage, 0, (imgH - 175) / 2 - 72, 20);
				graphics.drawLine(imgW / 2 - 3, imgH / 2 - 34, imgW / 2 - 3, imgH / 2 - 34 + y);
				graphics.drawLine(imgW / 2 - 2, imgH / 2 - 34, imgW / 2 - 2, imgH / 2 - 34 + y);
				graphics.drawLine(imgW / 2 + 29, imgH / 2 - 34, imgW / 2 + 29, imgH / 2 - 34 + y);
				graphics.drawLine(imgW / 2 + 28, imgH / 2 - 34, imgW / 2 + 28, imgH / 2 - 34 + y);
				graphics.setClip(0, 0, imgW, imgH);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			}
			case 52: {
				// Results page: the award, the top level title, a win or loss label and one
				// experience bar per kind, drawn through the opening scroll.
				drawBookPage(graphics, 7);
				int y = 0;
				bufferGraphics.setColor(255, 255, 255);
				bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
				drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 20, (imgH - 175) / 2 + 34, 26, 13, 15);
				drawNumber(bufferGraphics, (imgW - 125) / 2 - 11 + 28 + 20, (imgH - 175) / 2 + 35, pendingExp);
				drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 40, (imgH - 175) / 2 + 59, 26, 13, 4);
				drawTitle(bufferGraphics, playerLevels[highestIndex(playerLevels)], (imgW - 125) / 2 - 11 + 28 + 40,
						(imgH - 175) / 2 + 59);
				drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 74 + 20, (imgH - 175) / 2 + 34, 26, 13,
						lastWon ? 8 : 9);
				drawClipped(bufferGraphics, digitsImage, (imgW - 125) / 2 - 11 + 102 + 20, (imgH - 175) / 2 + 35, 7, 10, 11);
				drawClipped(bufferGraphics, digitsImage, (imgW - 125) / 2 - 11 + 111 + 20, (imgH - 175) / 2 + 35, 7, 10, 1);
				// Bar width is expPoints * 50 * 50 / (expNeeded * 50), which reduces to expPoints
				// * 50 / expNeeded, so 5 of 10 fills 25 of the 50 pixels.
				for (int kind = 0; kind < 3; kind++) {
					drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 4, (imgH - 175) / 2 + 59 + 25 + y, 26, 13,
							kind + 11);
					bufferGraphics.setColor(255, 125, 25);
					bufferGraphics.fillRect((imgW - 125) / 2 - 11 + 28 + 4, (imgH - 175) / 2 + 59 + 25 + y + 2, 50, 9);
					bufferGraphics.setColor(15, 125, 225);
					bufferGraphics.fillRect((imgW - 125) / 2 - 11 + 28 + 4, (imgH - 175) / 2 + 59 + 25 + y + 2,
							expPoints[kind] * 50 * 50 / (expNeeded[kind] * 50), 9);
					drawNumber(bufferGraphics, (imgW - 125) / 2 - 11 + 80 + 4, (imgH - 175) / 2 + 59 + 25 + y, expPoints[kind]);
					drawClipped(bufferGraphics, digitsImage, (imgW - 125) / 2 - 11 + 81 + 4 + digitCount(expPoints[kind]) * 7,
							(imgH - 175) / 2 + 59 + 25 + y, 7, 10, 13);
					drawNumber(bufferGraphics, (imgW - 125) / 2 - 11 + 82 + 4 + (digitCount(expPoints[kind]) + 1) * 7,
							(imgH - 175) / 2 + 59 + 25 + y, expNeeded[kind]);
					y += 18;
				}
				graphics.setClip(imgW / 2 - (pageWidth << 1) + 4, (imgH - scrollPartImage.getHeight()) / 2 + 12,
						(pageWidth << 2) - 8, scrollPartImage.getHeight() - 24);
				graphics.drawImage(bufferImage, 0, (imgH - 175) / 2 - 56, 20);
				graphics.setClip(0, 0, imgW, imgH);
				drawBottomLeft(graphics, leftSoftImage);
				// experience is counted up a third at a time once the page is open
				if (panelOpen) {
					// Each paint moves totalExp / 3, or 1 when that is 0, from pendingExp into the
					// current kind; once what is left is no more than a third it all goes in and
					// expDone is set. With totalExp 10 the steps are 3, 3, 3 and a final 1.
					if (pendingExp <= totalExp / 3) {
						if (puzzleMode) {
							expPoints[0] += pendingExp;
						} else if (timedGame) {
							expPoints[2] += pendingExp;
						} else {
							expPoints[1] += pendingExp;
						}
						// Level-up: points at or above the need raise the level by one and keep
						// the surplus, and the need grows through nextExpNeeded, which reads the
						// new level. Only one level per kind is gained per frame, and at level 20
						// the points are pinned to the need instead.
						for (int kind = 0; kind < 3; kind++) {
							if (expPoints[kind] >= expNeeded[kind]) {
								if (playerLevels[kind] >= 20) {
									playerLevels[kind] = 20;
									expPoints[kind] = expNeeded[kind];
								} else {
									playerLevels[kind]++;
									expPoints[kind] = expPoints[kind] - expNeeded[kind];
									expNeeded[kind] = nextExpNeeded(kind);
								}
							}
						}
						pendingExp = 0;
						expDone = true;
						break;
					}
					pendingExp -= totalExp / 3;
					if (totalExp / 3 < 1) {
						pendingExp--;
					}
					if (puzzleMode) {
						expPoints[0] += totalExp / 3;
						if (totalExp / 3 < 1) {
							expPoints[0]++;
						}
					} else if (timedGame) {
						expPoints[2] += totalExp / 3;
						if (totalExp / 3 < 1) {
							expPoints[2]++;
						}
					} else {
						expPoints[1] += totalExp / 3;
						if (totalExp / 3 < 1) {
							expPoints[1]++;
						}
					}
					for (int kind = 0; kind < 3; kind++) {
						if (expPoints[kind] >= expNeeded[kind]) {
							if (playerLevels[kind] >= 20) {
								playerLevels[kind] = 20;
								expPoints[kind] = expNeeded[kind];
							} else {
								playerLevels[kind]++;
								expPoints[kind] = expPoints[kind] - expNeeded[kind];
								expNeeded[kind] = nextExpNeeded(kind);
							}
						}
					}
				}
				break;
			}
			// Profile page: win rate, top level title and portrait, strongest kind, and the same
			// experience bars as the results page.
			case 53: {
				drawBookPage(graphics, 7);
				int y = 0;
				bufferGraphics.setColor(255, 255, 255);
				bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
				drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 5, (imgH - 175) / 2 + 19, 26, 13, 3);
				drawClipped(bufferGraphics, digitsImage, (imgW - 125) / 2 - 11 + 28 + 5, (imgH - 175) / 2 + 19, 7, 10, 10);
				// Win rate is wins * 100 / sessionGames in integer division, and 0 before any
				// game; 3 wins of 4 shows 75.
				drawNumber(bufferGraphics, (imgW - 125) / 2 - 11 + 28 + 14, (imgH - 175) / 2 + 19,
						sessionGames == 0 ? 0 : wins * 100 / sessionGames);
				drawClipped(bufferGraphics, digitsImage,
						(imgW - 125) / 2 - 11 + 28 + digitCount(sessionGames == 0 ? 0 : wins * 100 / sessionGames) * 7 + 14,
						(imgH - 175) / 2 + 19, 7, 10, 14);
				drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 5, (imgH - 175) / 2 + 39, 26, 13, 4);
				drawClipped(bufferGraphics, digitsImage, (imgW - 125) / 2 - 11 + 28 + 5, (imgH - 175) / 2 + 39, 7, 10, 10);
				drawTitle(bufferGraphics, playerLevels[highestIndex(playerLevels)], (imgW - 125) / 2 - 11 + 28 + 14,
						(imgH - 175) / 2 + 39);
				drawCell(bufferGraphics, playerLevels[highestIndex(playerLevels)], (imgW - 125) / 2 - 11 + 86 + 20,
						(imgH - 175) / 2 + 24);
				drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 5, (imgH - 175) / 2 + 59, 26, 13, 10);
				drawClipped(bufferGraphics, digitsImage, (imgW - 125) / 2 - 11 + 28 + 5, (imgH - 175) / 2 + 59, 7, 10, 10);
				// highestIndex gives the first kind with the top level, and adding 11 picks that
				// kind's label, the same labels the bar rows use.
				drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 28 + 14, (imgH - 175) / 2 + 59, 26, 13,
						highestIndex(playerLevels) + 11);
				for (int kind = 0; kind < 3; kind++) {
					drawClipped(bufferGraphics, labelsImage, (imgW - 125) / 2 - 11 + 4, (imgH - 175) / 2 + 59 + 25 + y, 26, 13,
							kind + 11);
					bufferGraphics.setColor(255, 125, 25);
					bufferGraphics.fillRect((imgW - 125) / 2 - 11 + 28 + 4, (imgH - 175) / 2 + 59 + 25 + y + 2, 50, 9);
					bufferGraphics.setColor(15, 125, 225);
					bufferGraphics.fillRect((imgW - 125) / 2 - 11 + 28 + 4, (imgH - 175) / 2 + 59 + 25 + y + 2,
							expPoints[kind] * 50 * 50 / (expNeeded[kind] * 50), 9);
					drawNumber(bufferGraphics, (imgW - 125) / 2 - 11 + 80 + 4, (imgH - 175) / 2 + 59 + 25 + y, expPoints[kind]);
					drawClipped(bufferGraphics, digitsImage, (imgW - 125) / 2 - 11 + 81 + 4 + digitCount(expPoints[kind]) * 7,
							(imgH - 175) / 2 + 59 + 25 + y, 7, 10, 13);
					drawNumber(bufferGraphics, (imgW - 125) / 2 - 11 + 82 + 4 + (digitCount(expPoints[kind]) + 1) * 7,
							(imgH - 175) / 2 + 59 + 25 + y, expNeeded[kind]);
					y += 18;
				}
				graphics.setClip(imgW / 2 - (pageWidth << 1) + 4, (imgH - scrollPartImage.getHeight()) / 2 + 12,
						(pageWidth << 2) - 8, scrollPartImage.getHeight() - 24);
				graphics.drawImage(bufferImage, 0, (imgH - 175) / 2 - 56, 20);
				graphics.setClip(0, 0, imgW, imgH);
				drawBottomLeft(graphics, leftSoftImage);
				break;
			}
			// Draws nothing: it clears the save flags and hands over to status 10 with popupTimer
			// 46 and returnState 61, so status 50 then follows, whose key handler sees hasSave
			// false and returns to the main menu.
			case 61:
				pendingFlag = false;
				pendingFlag = false;
				hasSave = false;
				popupTimer = 46;
				returnState = 61;
				status = 10;
				break;
			case 98:
				graphics.setColor(0);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				// The three exit-screen images are reloaded on every paint of this state.
				tabImages[0] = loadImage("/images/a");
				tabImages[1] = loadImage("/images/b");
				tabImages[2] = loadImage("/images/c");
				graphics.drawImage(tabImages[2], (imgW - tabImages[2].getWidth()) / 2, (imgH - tabImages[2].getHeight()) / 2, 0);
				graphics.drawImage(tabImages[0], 5, imgH - tabImages[0].getHeight(), 0);
				graphics.drawImage(tabImages[1], imgW - tabImages[0].getWidth() - 5, imgH - tabImages[0].getHeight(), 0);
				break;
			case 99:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.drawImage(null, (imgW - ((Image) null).getWidth()) / 2, (imgH - ((Image) null).getHeight()) / 2, 20);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			case 100:
				graphics.setColor(0, 150, 120);
				graphics.fillRect(0, 0, imgW, imgH);
				graphics.setColor(255, 255, 255);
				graphics.drawImage(null, (imgW - ((Image) null).getWidth()) / 2, (imgH - ((Image) null).getHeight()) / 2, 20);
				drawBottomLeft(graphics, leftSoftImage);
				drawBottomRight(graphics, rightSoftImage);
				break;
			default:
				break;
		}
		if (status != -56) {
			savedState = status;
		}
	}

	/**
	 * Synchronized key handler. Negative codes are the device's navigation and soft keys, each
	 * handled next to its number-key twin.
	 */
	protected final synchronized void keyPressed(int key) {
		switch (status) {
			// Pause screen: only -7 resumes, by restoring the status paint last drew.
			case -56:
				switch (key) {
					case -7:
						status = savedState;
						break;
					default:
						break;
				}
				return;
			case 0:
				return;
			case 2:
				if (menuReady) {
					switch (key) {
						case -5:
						case KEY_NUM5:
							// Items: 0 quick puzzles, 1 mode menu, 2 new game, 3 timed game, 4
							// profile, 5 settings, 6 help, 7 about, 8 exit screen.
							switch (mainMenuIndex) {
								case 0:
									diffSelect = 4;
									showQuickPuzzles();
									return;
								case 1:
									showModeMenu();
									return;
								case 2:
									newGame();
									return;
								case 3:
									if (mainMenuIndex == 3) {
										timedGame = true;
										clockStarted = false;
									} else {
										timedGame = false;
									}
									newGame();
									return;
								case 4:
									leftSoftImage = loadImage("/images/biao2");
									rightSoftImage = loadImage("/images/biao4");
									if (scrollPartImage == null) {
										scrollPartImage = loadImage("/images/juan2");
									}
									if (pageBackgroundImage == null) {
										pageBackgroundImage = loadImage("/images/beij");
									}
									if (labelsImage == null) {
										labelsImage = loadImage("/images/txt6");
									}
									if (levelTitlesImage == null) {
										levelTitlesImage = loadImage("/images/txt4");
									}
									// Portrait file from the top level: tou(level / 5 + 1) up to
									// level 15 and tou(level - 13) above it, so level 7 loads tou2
									// and level 17 loads tou4.
									if (playerLevels[highestIndex(playerLevels)] <= 15) {
										headImg = loadImage("/images/tou" + (playerLevels[highestIndex(playerLevels)] / 5 + 1));
									} else {
										headImg = loadImage("/images/tou" + (playerLevels[highestIndex(playerLevels)] - 15 + 2));
									}
									spareImage = null;
									oldImage = null;
									cachedImage = null;
									System.gc();
									frameCount = 0;
									pageWidth = 0;
									optionIndex = 0;
									panelOpen = false;
									// Opens the profile with a closed scroll; drawBookPage opens
									// it, and keys act once panelOpen is set.
									status = 53;
									return;
								case 5:
									settingsFromMenu = 1;
									showSettings();
									return;
								case 6:
									subMode = 1;
									rightSoftImage = loadImage("/images/biao4");
									pageImage = loadImage("/images/help");
									status = 24;
									// scrollPos -50 and speed 2 start the help or about page 50
									// pixels down, scrolling 2 pixels per frame.
									scrollPos = -50;
									scrollSpeed = 2;
									return;
								case 7:
									subMode = 2;
									rightSoftImage = loadImage("/images/biao4");
									pageImage = loadImage("/images/about");
									status = 24;
									scrollPos = -50;
									scrollSpeed = 2;
									return;
								case 8:
									status = 98;
									break;
								default:
									break;
							}
							return;
						case -2:
						case KEY_NUM8:
							if (mainMenuIndex == 8) {
								mainMenuIndex = 0;
								return;
							}
							mainMenuIndex++;
							break;
						case -1:
						case KEY_NUM2:
							if (mainMenuIndex == 0) {
								mainMenuIndex = 8;
								return;
							}
							mainMenuIndex--;
							return;
						default:
							break;
					}
					return;
				}
				// Any key during the slide-in jumps to its end: frameCount (320 + 6) / 6 + 1 = 55
				// puts the background edge at 320 - 330 = -10, past run's -6 threshold, and
				// stepCounter 4 is the items' final step.
				frameCount = (imgH + 6) / 6 + 1;
				stepCounter = 4;
				return;
			case 3:
				if (!showPause) {
					// In a timed game the first key only starts the clock.
					if (!clockStarted) {
						clockStarted = true;
						return;
					}
					int dx = 0;
					int dy = 0;
					// Game over: select, accepted only after 15 frames, counts the game and opens
					// the results page with a fresh award.
					if (aiState == -1) {
						if ((key == -5 || key == KEY_NUM5) && frameCount > 15) {
							aiState = 0;
							resultTimer = 0;
							resultImage = null;
							loseImage = null;
							winImage = null;
							System.gc();
							sessionGames++;
							if (lastWon) {
								wins++;
							}
							leftSoftImage = loadImage("/images/biao2");
							rightSoftImage = loadImage("/images/biao4");
							if (scrollPartImage == null) {
								scrollPartImage = loadImage("/images/juan2");
							}
							if (pageBackgroundImage == null) {
								pageBackgroundImage = loadImage("/images/beij");
							}
							if (labelsImage == null) {
								labelsImage = loadImage("/images/txt6");
							}
							if (levelTitlesImage == null) {
								levelTitlesImage = loadImage("/images/txt4");
							}
							spareImage = null;
							oldImage = null;
							cachedImage = null;
							System.gc();
							frameCount = 0;
							pageWidth = 0;
							panelOpen = false;
							bookRows = 7;
							// Award: a quick-puzzle win gives (optionIndex + 1) * 3 plus 0 to 2 *
							// (optionIndex + 1) - 1, a level-puzzle win diffSelect * 3 plus 0 to 2
							// * diffSelect - 1, a timed win 12 to 23, an ordinary win 10 to 19,
							// and any loss 0 to 2. For optionIndex 1 that is 6 to 9.
							pendingExp = lastWon
									? puzzleMode
									? diffSelect == 4 ? (optionIndex + 1) * 3 + Math.abs(random.nextInt() % (optionIndex + 1 << 1))
									: diffSelect * 3 + Math.abs(random.nextInt() % (diffSelect << 1))
									: timedGame ? 12 + Math.abs(random.nextInt() % 12) : 10 + Math.abs(random.nextInt() % 10)
									: Math.abs(random.nextInt() % 3);
							totalExp = pendingExp;
							optionIndex = 0;
							status = 52;
							expDone = false;
							repaint();
						}
						if (key != -6 && key != -7) {
							return;
						}
						return;
					}
					// No board input while the engine thinks or while the last move is still
					// marked.
					if (aiState >= 2) {
						return;
					}
					if (lastMove > 0) {
						return;
					}
					// Select acts in three ways: the picked square again drops the pick, a square
					// without a piece of the side to move tries a move from the picked square, and
					// a piece of the side to move becomes the new pick.
					if (key == -5 || key == KEY_NUM5) {
						aiMoveAnimating = false;
						moveAnimReady = true;
						animTick = 0;
						int square = Board.squareFor(cursorCol + 3, cursorRow + 3);
						byte piece = engine.board.cells[square];
						pickedPiece = piece;
						if (selectionState == 1 && selectedFrom == square) {
							selectedFrom = 0;
							moveTargets = null;
							selectionState = 0;
							repaint();
							return;
						}
						// A zero mask test means the square is empty or holds the other side's
						// piece.
						if ((piece & Board.sideMask(engine.board.side)) == 0) {
							if (selectedFrom > 0) {
								int from = selectedFrom;
								// a move packs the source square in the low byte, the target in the next
								if (tryMove(from + (square << 8))) {
									aiMoveAnimating = false;
									moveAnimReady = true;
									animTick = 0;
									showHint = false;
									// After an accepted move the clock restarts at 0:00 for the
									// reply, so a timed game's 25-second limit applies per move.
									// aiState 2 starts the engine unless a check banner has taken
									// status elsewhere; then run's banner exit starts it through
									// snapshot.
									stepCounter = 0;
									minutes = 0;
									seconds = 0;
									lastTime = 0L;
									timerBlink = 0;
									selectedSquare = square;
									if (status == 3) {
										aiState = 2;
									}
									repaint();
									return;
								}
							}
							// A failed move after a pick shows the tip for 20 frames.
							if (tipArmed == 1) {
								tipTimer = 20;
								tipImage = loadImage("/images/tishi");
							}
							selectedFrom = 0;
							moveTargets = null;
							selectionState = 0;
							repaint();
							return;
						}
						selectedFrom = square;
						selectionState = 1;
						tipArmed = 1;
						int[] moves = new int[128];
						int count;
						// targets has one slot per generated move, each holding the move's high
						// byte; move 199 + (183 << 8) gives 183. A zero move leaves its slot at 0.
						int[] targets = new int[count = engine.board.generateMovesFrom(moves, null, piece, square)];
						for (int index = 0; index <= count - 1; index++) {
							if (moves[index] != 0) {
								targets[index] = moves[index] / 256;
							}
						}
						moveTargets = targets;
					} else {
						switch (key) {
							case -7:
								// -7 first drops a pick. In a puzzle still on the stored line it
								// toggles the hint, and off the line it shows the pianli footer;
								// in other games it takes back two plies when the history holds
								// more than two entries.
								if (selectionState == 1) {
									selectedFrom = 0;
									selectionState = 0;
									moveTargets = null;
									break;
								}
								if (puzzleMode) {
									if (firstMove) {
										if (!showHint) {
											showHint = true;
											stepCounter = 0;
											break;
										}
										showHint = false;
										stepCounter = 0;
										break;
									}
									showPause = true;
									leftSoftImage = loadImage("/images/biao2");
									rightSoftImage = loadImage("/images/biao4");
									pageImage = loadImage("/images/pianli");
									break;
								}
								aiMoveAnimating = false;
								moveAnimReady = true;
								animTick = 0;
								// historyLength > 2 means at least the player's move and the reply
								// exist. Undoing to the start, or to deviationPly, puts the puzzle
								// back on its line, so the stored replies and the hint work again.
								if (engine.board.historyLength > 2) {
									while (repeatCount < 2) {
										engine.board.undoMove();
										repeatCount++;
										lastMove = 0;
										if (engine.board.historyLength == 1) {
											firstMove = true;
										} else if (engine.board.historyLength == deviationPly) {
											firstMove = true;
										}
										selectedFrom = 0;
										selectionState = 0;
									}
									repeatCount = 0;
									timerBlink = 0;
									minutes = 0;
									seconds = 0;
								}
								break;
							case -6:
								// Opens the in-game menu, loading its art on first use and
								// resetting the help scroll and settings origin for the screens it
								// can open.
								rightSoftImage = loadImage("/images/biao4");
								if (gameMenuItemImage == null) {
									gameMenuItemImage = loadImage("/images/cai3");
								}
								if (gameMenuSelectedItemImage == null) {
									gameMenuSelectedItemImage = loadImage("/images/cai4");
								}
								if (gameMenuTextImage == null) {
									gameMenuTextImage = loadImage("/images/txt5");
								}
								menuItemImage = null;
								menuSelectedItemImage = null;
								status = 4;
								menuIndex = 0;
								frameCount = 0;
								subMode = 0;
								scrollSpeed = 2;
								scrollPos = -50;
								settingsFromMenu = 0;
								System.gc();
								selectedFrom = 0;
								selectionState = 0;
								break;
							case -4:
							case KEY_NUM6:
								dx = 1;
								break;
							case -3:
							case KEY_NUM4:
								dx = -1;
								break;
							case -2:
							case KEY_NUM8:
								dy = 1;
								break;
							case -1:
							case KEY_NUM2:
								dy = -1;
								break;
							default:
								break;
						}
						// The cursor wraps around the board: column 0 moved left gives (0 - 1 + 9)
						// % 9 = 8.
						cursorCol = (cursorCol + dx + 9) % 9;
						cursorRow = (cursorRow + dy + 10) % 10;
					}
					repaint();
					return;
				}
				// With the footer shown, -7 dismisses it and -6 restarts the current puzzle from
				// its layout file.
				switch (key) {
					case -7:
						showPause = false;
						showHint = false;
						stepCounter = 0;
						leftSoftImage = loadImage("/images/biao1");
						rightSoftImage = loadImage("/images/biao3");
						break;
					case -6:
						showPause = false;
						puzzleMode = true;
						if (diffSelect < 4) {
							// Same numbering as the level list: puzzle = puzzleRow + 1 + 7 *
							// puzzlePage, plus 59 for diffSelect 2 or 89 for diffSelect 3; for
							// diffSelect 2, page 1, row index 2 that is 2 + 1 + 7 + 59 = 69.
							loadPuzzle(puzzleRow + 1 + 7 * puzzlePage + (diffSelect == 1 ? 0 : diffSelect) * 30
									- (diffSelect == 1 ? 0 : 1));
						} else {
							// Quick list: rows 0 to 2 load puzzles 39, 69 and 99.
							switch (optionIndex) {
								case 0:
									loadPuzzle(39);
									break;
								case 1:
									loadPuzzle(69);
									break;
								case 2:
									loadPuzzle(99);
									break;
								default:
									break;
							}
						}
						bgImage = null;
						lastMove = 0;
						leftSoftImage = loadImage("/images/biao1");
						rightSoftImage = loadImage("/images/biao3");
						return;
					default:
						break;
				}
				return;
			case 4:
				// In-game menu: -7 resumes directly; select runs item 0 take back two plies, 1
				// resume, 2 help, 3 settings or 4 leave to the main menu.
				switch (key) {
					case -7:
						repeatCount = 0;
						status = 3;
						if (puzzleMode) {
							rightSoftImage = loadImage("/images/biao3");
							return;
						}
						rightSoftImage = loadImage("/images/biao5");
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						switch (menuIndex) {
							case 0:
								aiMoveAnimating = false;
								moveAnimReady = true;
								animTick = 0;
								// Both branches take back the player's move and the reply when the
								// history holds more than two entries.
								if (diffSelect == 4) {
									if (engine.board.historyLength > 2) {
										while (repeatCount < 2) {
											engine.board.undoMove();
											repeatCount++;
											lastMove = 0;
											if (engine.board.historyLength == 1) {
												firstMove = true;
											} else if (engine.board.historyLength == deviationPly) {
												firstMove = true;
											}
											selectedFrom = 0;
											selectionState = 0;
										}
										repeatCount = 0;
										timerBlink = 0;
										minutes = 0;
										seconds = 0;
										return;
									}
									return;
								}
								if (engine.board.historyLength > 2) {
									while (repeatCount < 2) {
										engine.board.undoMove();
										repeatCount++;
										lastMove = 0;
										if (engine.board.historyLength == 1) {
											firstMove = true;
										} else if (engine.board.historyLength == deviationPly) {
											firstMove = true;
										}
										selectedFrom = 0;
										selectionState = 0;
									}
									repeatCount = 0;
									timerBlink = 0;
									minutes = 0;
									seconds = 0;
									return;
								}
								return;
							case 1:
								status = 3;
								if (puzzleMode) {
									rightSoftImage = loadImage("/images/biao3");
									return;
								}
								rightSoftImage = loadImage("/images/biao5");
								return;
							case 2:
								status = 24;
								subMode = 3;
								rightSoftImage = loadImage("/images/biao4");
								pageImage = loadImage("/images/help");
								scrollPos = -50;
								scrollSpeed = 2;
								return;
							case 3:
								showSettings();
								return;
							case 4:
								if (puzzleMode) {
									puzzleMode = false;
								}
								if (timedGame) {
									timedGame = false;
								}
								menuItemImage = null;
								menuSelectedItemImage = null;
								showMainMenu();
								lastMove = 0;
								selectedFrom = 0;
								selectionState = 0;
								timerBlink = 0;
								minutes = 0;
								seconds = 0;
								break;
							default:
								break;
						}
						return;
					case -2:
					case KEY_NUM8:
						if (menuIndex == 4) {
							menuIndex = 0;
							return;
						}
						menuIndex++;
						return;
					case -1:
					case KEY_NUM2:
						if (menuIndex == 0) {
							menuIndex = 4;
							return;
						}
						menuIndex--;
						return;
					default:
						break;
				}
				return;
			case 5:
				// Level list, once open: left and right change page with wraparound, up and down
				// move the row, and select loads the puzzle numbered as on the list.
				if (panelOpen) {
					switch (key) {
						case -7:
							showMainMenu();
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							puzzleMode = true;
							loadPuzzle(puzzleRow + 1 + 7 * puzzlePage + (diffSelect == 1 ? 0 : diffSelect) * 30
									- (diffSelect == 1 ? 0 : 1));
							bgImage = null;
							status = 3;
							return;
						case -4:
						case KEY_NUM6:
							// Pages wrap after 8, 4 and 1 for diffSelect 1, 2 and 3; changing page
							// resets the row and replays the opening animation.
							if (diffSelect == 1) {
								if (puzzlePage == 8) {
									puzzlePage = 0;
								} else {
									puzzlePage++;
								}
							} else if (diffSelect == 2) {
								if (puzzlePage == 4) {
									puzzlePage = 0;
								} else {
									puzzlePage++;
								}
							} else if (diffSelect == 3) {
								if (puzzlePage == 1) {
									puzzlePage = 0;
								} else {
									puzzlePage++;
								}
							}
							puzzleRow = 0;
							pageWidth = 0;
							panelOpen = false;
							return;
						case -3:
						case KEY_NUM4:
							if (diffSelect == 1) {
								if (puzzlePage == 0) {
									puzzlePage = 8;
								} else {
									puzzlePage--;
								}
							} else if (diffSelect == 2) {
								if (puzzlePage == 0) {
									puzzlePage = 4;
								} else {
									puzzlePage--;
								}
							} else if (diffSelect == 3) {
								if (puzzlePage == 0) {
									puzzlePage = 1;
								} else {
									puzzlePage--;
								}
							}
							pageWidth = 0;
							puzzleRow = 0;
							panelOpen = false;
							return;
						case -2:
						case KEY_NUM8:
							// Rows wrap after 6 on full pages and after 2, 1 and 2 on the last
							// page of lists 1, 2 and 3.
							if (diffSelect == 1) {
								if (puzzlePage == 8) {
									if (puzzleRow == 2) {
										puzzleRow = 0;
										return;
									}
									puzzleRow++;
									return;
								}
								if (puzzleRow == 6) {
									puzzleRow = 0;
									return;
								}
								puzzleRow++;
								return;
							}
							if (diffSelect == 2) {
								if (puzzlePage == 4) {
									if (puzzleRow == 1) {
										puzzleRow = 0;
										return;
									}
									puzzleRow++;
									return;
								}
								if (puzzleRow == 6) {
									puzzleRow = 0;
									return;
								}
								puzzleRow++;
								return;
							}
							if (diffSelect == 3) {
								if (puzzlePage == 1) {
									if (puzzleRow == 2) {
										puzzleRow = 0;
										return;
									}
									puzzleRow++;
									return;
								}
								if (puzzleRow == 6) {
									puzzleRow = 0;
									return;
								}
								puzzleRow++;
								return;
							}
							return;
						case -1:
						case KEY_NUM2:
							if (diffSelect == 1) {
								if (puzzlePage == 8) {
									if (puzzleRow == 0) {
										puzzleRow = 2;
										return;
									}
									puzzleRow--;
									return;
								}
								if (puzzleRow == 0) {
									puzzleRow = 6;
									return;
								}
								puzzleRow--;
								return;
							}
							if (diffSelect == 2) {
								if (puzzlePage == 4) {
									if (puzzleRow == 0) {
										puzzleRow = 1;
										return;
									}
									puzzleRow--;
									return;
								}
								if (puzzleRow == 0) {
									puzzleRow = 6;
									return;
								}
								puzzleRow--;
								return;
							}
							if (diffSelect == 3) {
								if (puzzlePage == 1) {
									if (puzzleRow == 0) {
										puzzleRow = 2;
										return;
									}
									puzzleRow--;
									return;
								}
								if (puzzleRow == 0) {
									puzzleRow = 6;
									return;
								}
								puzzleRow--;
								return;
							}
							return;
						default:
							break;
					}
					return;
				}
				switch (key) {
					case -7:
					case -6:
					case -5:
					case KEY_NUM5:
						// Jumps the opening to its end: drawBookPage opens the panel when the left
						// rod is at or left of (imgW - rows * 25) / 2, and this pageWidth places
						// it there as long as bookRows equals the rows being drawn.
						pageWidth = (imgW / 2 - scrollPartImage.getWidth()) / 2 - (imgW - 25 * bookRows) / 4;
						break;
					default:
						break;
				}
				return;
			case 11:
				switch (key) {
					case -7:
						// Status 11: -7 returns to the game, and -6 goes to status 10 with
						// popupTimer 0, which run turns into status 41 after 15 frames.
						dialogChoice = 0;
						showHint = false;
						status = 3;
						leftSoftImage = loadImage("/images/biao1");
						if (puzzleMode) {
							rightSoftImage = loadImage("/images/biao3");
						} else {
							rightSoftImage = loadImage("/images/biao5");
						}
						pageImage = null;
						System.gc();
						break;
					case -6:
						dialogChoice = 1;
						popupTimer = 0;
						showHint = false;
						status = 10;
						return;
					default:
						break;
				}
				return;
			case 12:
				switch (key) {
					case -7:
						status = 3;
						return;
					case -6:
					case -5:
					case KEY_NUM5:
						// popupTimer 36 reaches 45 after 9 frames, so status 10 then becomes 62.
						popupTimer = 36;
						status = 10;
						return;
					default:
						return;
				}
			case 13:
				switch (key) {
					case -7:
						if (puzzleMode) {
							puzzleMode = false;
						}
						showMainMenu();
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						// popupTimer 26 reaches 35, so status 10 then becomes 61.
						popupTimer = 26;
						status = 10;
						return;
					default:
						break;
				}
				return;
			case 14:
				switch (key) {
					case -7:
						if (puzzleMode) {
							puzzleMode = false;
						}
						showMainMenu();
						break;
					case -6:
						// popupTimer 16 reaches 25, so status 10 then becomes 60.
						popupTimer = 16;
						status = 10;
						return;
					default:
						break;
				}
				return;
			case 21:
				if (panelOpen) {
					switch (key) {
						case -7:
							showMainMenu();
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							if (engine.board == null) {
								engine.board = new Board();
								System.gc();
							}
							// Rows 0 to 2 open level lists 1 to 3.
							switch (optionIndex) {
								case 0:
									diffSelect = 1;
									startLevel();
									if (firstPlay == -1) {
										firstPlay = 0;
										return;
									}
									return;
								case 1:
									diffSelect = 2;
									startLevel();
									if (firstPlay == -1) {
										firstPlay = 0;
										return;
									}
									return;
								case 2:
									diffSelect = 3;
									startLevel();
									if (firstPlay == -1) {
										firstPlay = 0;
										break;
									}
									return;
								default:
									break;
							}
							return;
						case -2:
						case KEY_NUM8:
							if (optionIndex == 2) {
								optionIndex = 0;
								return;
							}
							optionIndex++;
							return;
						case -1:
						case KEY_NUM2:
							if (optionIndex == 0) {
								optionIndex = 2;
								return;
							}
							optionIndex--;
							return;
						default:
							break;
					}
					return;
				}
				switch (key) {
					case -7:
					case -6:
					case -5:
					case KEY_NUM5:
						pageWidth = (imgW / 2 - scrollPartImage.getWidth()) / 2 - (imgW - 25 * bookRows) / 4;
						break;
					default:
						break;
				}
				return;
			case 23:
				switch (key) {
					case -7:
						if (settingsFromMenu == 1) {
							showMainMenu();
						} else {
							showHint = false;
							status = 3;
							leftSoftImage = loadImage("/images/biao1");
							if (puzzleMode) {
								rightSoftImage = loadImage("/images/biao3");
							} else {
								rightSoftImage = loadImage("/images/biao5");
							}
							System.gc();
						}
						saveSettings();
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						// Select toggles the selected switch, and turning sound off also stops the
						// three players; -7 leaves and saves both switches.
						switch (settingCursor) {
							case 0:
								if (!animationOn) {
									animationOn = true;
									return;
								}
								animationOn = false;
								return;
							case 1:
								if (soundOn) {
									soundOn = false;
									if (moveSound != null) {
										moveSound.stop();
									}
									if (winSound != null) {
										winSound.stop();
									}
									if (boomSound != null) {
										boomSound.stop();
										return;
									}
									return;
								}
								soundOn = true;
								break;
							default:
								break;
						}
						return;
					case -2:
					case KEY_NUM8:
						if (settingCursor == 1) {
							settingCursor = 0;
							return;
						}
						settingCursor++;
						return;
					case -1:
					case KEY_NUM2:
						if (settingCursor == 0) {
							settingCursor = 1;
							return;
						}
						settingCursor--;
						return;
					default:
						break;
				}
				return;
			case 24:
				switch (key) {
					case -7:
					case -5:
					case KEY_NUM5:
						if (subMode != 1 && subMode != 2) {
							showHint = false;
							status = 3;
							leftSoftImage = loadImage("/images/biao1");
							if (puzzleMode) {
								rightSoftImage = loadImage("/images/biao3");
							} else {
								rightSoftImage = loadImage("/images/biao5");
							}
						} else {
							showMainMenu();
						}
						pageImage = null;
						System.gc();
						break;
					case -2:
					case KEY_NUM8:
						// Jumps the page 16 pixels for one frame; run resets the speed to 2 after
						// each step.
						scrollSpeed = 16;
						return;
					case -1:
					case KEY_NUM2:
						scrollSpeed = -16;
						return;
					default:
						break;
				}
				return;
			case 33:
				// Status 33: up and down move between two rows, and select or -6 returns to the
				// game.
				if (confirmCursor == 0) {
					if (key == KEY_NUM8 || key == -2) {
						confirmCursor = 1;
					}
				} else if (key == KEY_NUM2 || key == -1) {
					confirmCursor = 0;
				}
				if (key != KEY_NUM5 && key != -5 && key != -6) {
					return;
				}
				status = 3;
				return;
			case 45:
				if (key != KEY_NUM5 && key != -5 && key != -6) {
					return;
				}
				showMainMenu();
				return;
			case 46:
				switch (key) {
					case -7:
						status = 3;
						leftSoftImage = loadImage("/images/biao1");
						rightSoftImage = loadImage("/images/biao3");
						break;
					case -6:
						status = 10;
						popupTimer = 36;
						return;
					default:
						break;
				}
				return;
			case 50:
				if (key != KEY_NUM5 && key != -5 && key != -6) {
					return;
				}
				// Continues according to returnState, the state that sent control through status
				// 10.
				switch (returnState) {
					case 41:
						status = 3;
						leftSoftImage = loadImage("/images/biao1");
						if (puzzleMode) {
							rightSoftImage = loadImage("/images/biao3");
						} else {
							rightSoftImage = loadImage("/images/biao5");
						}
						pageImage = null;
						System.gc();
						return;
					case 60:
						if (savedWins == 1) {
							showModeMenu();
							return;
						}
						if (puzzleMode) {
							puzzleMode = false;
						}
						showMainMenu();
						return;
					case 61:
						if (hasSave) {
							initBoardSetup();
							status = 3;
							return;
						}
						showMainMenu();
						return;
					case 62:
						status = 3;
						leftSoftImage = loadImage("/images/biao1");
						rightSoftImage = loadImage("/images/biao3");
						pageImage = null;
						System.gc();
						return;
					case 64:
						if (quickFlag == 1) {
							newGame();
							return;
						}
						showMainMenu();
						return;
					case 65:
						if (vsAiFlag == 1) {
							newGame();
							return;
						}
						showMainMenu();
						break;
					default:
						break;
				}
				return;
			case 51:
				if (panelOpen) {
					switch (key) {
						case -7:
							showMainMenu();
							diffSelect = 0;
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							if (engine.board == null) {
								engine.board = new Board();
								System.gc();
							}
							puzzleMode = true;
							switch (optionIndex) {
								case 0:
									loadPuzzle(39);
									break;
								case 1:
									loadPuzzle(69);
									break;
								case 2:
									loadPuzzle(99);
									break;
								default:
									break;
							}
							bgImage = null;
							status = 3;
							return;
						case -2:
						case KEY_NUM8:
							if (optionIndex == 2) {
								optionIndex = 0;
								return;
							}
							optionIndex++;
							return;
						case -1:
						case KEY_NUM2:
							if (optionIndex == 0) {
								optionIndex = 2;
								return;
							}
							optionIndex--;
							return;
						default:
							break;
					}
					return;
				}
				switch (key) {
					case -7:
					case -6:
					case -5:
					case KEY_NUM5:
						pageWidth = (imgW / 2 - scrollPartImage.getWidth()) / 2 - (imgW - 175) / 4;
						break;
					default:
						break;
				}
				return;
			case 52:
				if (panelOpen) {
					// Results page: select before the count-up ends adds the rest of the award at
					// once without the level-up step; select after that leaves, saves the stats
					// and clears the game mode.
					if (expDone) {
						switch (key) {
							case -6:
							case -5:
							case KEY_NUM5:
								expDone = false;
								if (puzzleMode) {
									if (diffSelect == 4) {
										showQuickPuzzles();
									} else {
										showModeMenu();
									}
								} else {
									showMainMenu();
								}
								saveStats();
								if (puzzleMode) {
									puzzleMode = false;
								}
								if (timedGame) {
									timedGame = false;
									break;
								}
								return;
							default:
								break;
						}
						return;
					}
					switch (key) {
						case -6:
						case -5:
						case KEY_NUM5:
							expDone = true;
							if (puzzleMode) {
								// At level 20 the points are pinned to the need, as in the
								// count-up.
								if (playerLevels[0] >= 20) {
									playerLevels[0] = 20;
									expPoints[0] = expNeeded[0];
								} else {
									expPoints[0] += pendingExp;
								}
							} else if (timedGame) {
								if (playerLevels[2] >= 20) {
									playerLevels[2] = 20;
									expPoints[2] = expNeeded[2];
								} else {
									expPoints[2] += pendingExp;
								}
							} else if (playerLevels[1] >= 20) {
								playerLevels[1] = 20;
								expPoints[1] = expNeeded[1];
							} else {
								expPoints[1] += pendingExp;
							}
							pendingExp = 0;
							break;
						default:
							break;
					}
					return;
				}
				switch (key) {
					case -7:
					case -6:
					case -5:
					case KEY_NUM5:
						pageWidth = (imgW / 2 - scrollPartImage.getWidth()) / 2 - (imgW - 175) / 4;
						break;
					default:
						break;
				}
				return;
			case 53:
				if (panelOpen) {
					switch (key) {
						case -6:
						case -5:
						case KEY_NUM5:
							showMainMenu();
							break;
						default:
							break;
					}
					return;
				}
				switch (key) {
					case -7:
					case -6:
					case -5:
					case KEY_NUM5:
						pageWidth = (imgW / 2 - scrollPartImage.getWidth()) / 2 - (imgW - 175) / 4;
						break;
					default:
						break;
				}
				return;
			case 98:
				switch (key) {
					case -7:
						status = 2;
						break;
					case -6:
						saveSettings();
						boardImage = null;
						puzzleBoardImage = null;
						for (int index = 0; index < pieceCells.length; index++) {
							pieceCells[index] = null;
						}
						// -6 saves the settings, drops the board and piece images, and ends the
						// MIDlet.
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
						return;
					default:
						break;
				}
				return;
			case 99:
				switch (key) {
					case -7:
						showMainMenu();
						break;
					case -6:
						status = 10;
						// popupTimer 61 reaches 70 and 71 reaches 80, giving status 64 and 65.
						popupTimer = 61;
						return;
					default:
						break;
				}
				return;
			case 100:
				switch (key) {
					case -7:
						showMainMenu();
						break;
					case -6:
						status = 10;
						popupTimer = 71;
						return;
					default:
						break;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Sets up the start position for a new game: frees menu art, loads the board image and places
	 * both sides from startPieces. One side gets value + 8 at index + 128 and the other value + 16
	 * at 126 - index, point-mirrored, so the value 1 at index 71 becomes piece 9 on square 199 and
	 * piece 17 on square 55.
	 */
	private void initBoardSetup() {
		boardImage = null;
		puzzleBoardImage = null;
		lastTime = 0L;
		showHint = false;
		minutes = 0;
		selectedFrom = 0;
		lastMove = 0;
		seconds = 0;
		if (scrollImage != null) {
			scrollImage = null;
		}
		if (bgTextImage != null) {
			bgTextImage = null;
		}
		if (dancerImage != null) {
			dancerImage = null;
		}
		if (flowerImage != null) {
			flowerImage = null;
		}
		if (bgImage != null) {
			bgImage = null;
		}
		System.gc();
		if (labelsImage == null) {
			labelsImage = loadImage("/images/txt6");
		}
		leftSoftImage = loadImage("/images/biao1");
		rightSoftImage = loadImage("/images/biao5");
		if (boardImage == null) {
			boardImage = loadImage("/images/qipan");
		}
		engine.board.reset();
		for (int index = 0; index < 128; index++) {
			int value;
			if ((value = startPieces[index]) > 0) {
				engine.board.placePiece(index + 128, value + 8);
			}
		}
		for (int index = 0; index < 128; index++) {
			int value;
			if ((value = startPieces[index]) > 0) {
				engine.board.placePiece(126 - index, value + 16);
			}
		}
		// History is reset after placing, so the placed pieces count as the starting position for
		// the move counter and the undo checks.
		engine.board.resetHistory();
	}

	/**
	 * Loads puzzle number from /canju/<number>f (90 cell values) and /canju/<number>b (solution
	 * squares), after freeing menu art and clearing the clock, hint and footer.
	 */
	private void loadPuzzle(int number) {
		boardImage = null;
		puzzleBoardImage = null;
		lastTime = 0L;
		if (scrollImage != null) {
			scrollImage = null;
		}
		if (bgTextImage != null) {
			bgTextImage = null;
		}
		if (dancerImage != null) {
			dancerImage = null;
		}
		if (flowerImage != null) {
			flowerImage = null;
		}
		if (bgImage != null) {
			bgImage = null;
		}
		System.gc();
		showHint = false;
		minutes = 0;
		seconds = 0;
		selectedFrom = 0;
		lastMove = 0;
		leftSoftImage = loadImage("/images/biao1");
		rightSoftImage = loadImage("/images/biao3");
		if (labelsImage == null) {
			labelsImage = loadImage("/images/txt6");
		}
		if (puzzleBoardImage == null) {
			puzzleBoardImage = loadImage("/images/qipan");
		}
		engine.board.reset();
		int[] layout = parseBoardInts(readResource("/canju/" + number + "f"));
		puzzleMoves = parseIntPairs(readResource("/canju/" + number + "b"));
		System.out.println();
		firstMove = true;
		showPause = false;
		for (int square = 0; square < 256; square++) {
			int piece;
			if ((piece = layout[square]) > 0) {
				engine.board.placePiece(square, piece);
			}
		}
		engine.board.resetHistory();
	}

	/**
	 * Point-mirrors a square through the board's center: 51 (row 3, column 3) maps to 203 (row 12,
	 * column 11).
	 */
	public static final int mirror(int square) {
		return 254 - square;
	}

	/**
	 * Checks and plays the player's move, then updates puzzle tracking, check feedback and
	 * lastMove; selectionState is cleared whether or not the move is accepted.
	 */
	private boolean tryMove(int move) {
		selectionState = 0;
		if (engine.board.isValidMove(move) && engine.board.tryMove(move)) {
			solution: {
				// After the player's k-th move historyLength is 2k, so (historyLength / 2 - 1) <<
				// 2 is 4(k - 1), the index of that move's from square: 0 for the first move and 4
				// for the second. Past the end of the stored line nothing changes.
				if (puzzleMode && (engine.board.historyLength / 2 - 1 << 2) + 1 < puzzleMoves.length) {
					if (firstMove) {
						int from = puzzleMoves[engine.board.historyLength / 2 - 1 << 2];
						int to = puzzleMoves[(engine.board.historyLength / 2 - 1 << 2) + 1];
						if (move == from + (to << 8)) {
							firstMove = true;
							break solution;
						}
					}
					// The first mismatch records the history length for the undo code and leaves
					// the line for the rest of the puzzle.
					if (firstMove) {
						deviationPly = engine.board.historyLength;
					}
					firstMove = false;
				}
			}
			hasMoved = true;
			// Called from keyPressed, so this one-second sleep after showing the checking position
			// runs inside the key handler, before the banner appears.
			if (engine.board.lastMoveThreatened()) {
				if (soundOn) {
					winSound.play(false);
				}
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
				}
				checkMate = true;
				showCheckBanner();
			} else if (soundOn) {
				moveSound.play(false);
			}
			selectedFrom = 0;
			lastMove = move;
			animTick = 0;
			return true;
		}
		return false;
	}

	/**
	 * Engine turn: ends the game if the player's move left the engine blocked, plays the stored
	 * reply while the puzzle is on its line or else engine.think(1), and starts the slide. Returns
	 * false when either end check finishes the game.
	 */
	private boolean aiMove() {
		animTick = 0;
		if (checkEnd(false)) {
			return false;
		}
		aiState = 2;
		repaint();
		serviceRepaints();
		if (puzzleMode) {
			// The reply to the player's k-th move sits at 4(k - 1) + 2 and 4(k - 1) + 3, since
			// historyLength is still 2k here.
			if (firstMove && (engine.board.historyLength / 2 - 1 << 2) + 3 < puzzleMoves.length) {
				int from = puzzleMoves[(engine.board.historyLength / 2 - 1 << 2) + 2];
				int to = puzzleMoves[(engine.board.historyLength / 2 - 1 << 2) + 3];
				engine.bestMove = from + (to << 8);
			} else {
				engine.think(1);
			}
		} else {
			engine.think(1);
		}
		engine.board.tryMove(engine.bestMove);
		lastMove = engine.bestMove;
		int target = Board.highByte(lastMove);
		cursorCol = Board.columnOf(target) - 3;
		cursorRow = Board.rowOf(target) - 3;
		// aiState goes to 1 and then 0 around a forced repaint; 0 lets the player act once the
		// slide ends and clears lastMove.
		aiState = 1;
		frameCount = 0;
		aiMoveAnimating = true;
		hasMoved = false;
		repaint();
		serviceRepaints();
		minutes = 0;
		seconds = 0;
		lastTime = 0L;
		aiState = 0;
		if (checkEnd(true)) {
			return false;
		}
		return true;
	}

	public static final int packPos(int from, int to) {
		return from + (to << 8);
	}

	/**
	 * When the side to move is blocked the game ends: aiMoved false means the engine is blocked
	 * and the player won, true the reverse. aiState -1 starts the result overlay.
	 */
	private boolean checkEnd(boolean aiMoved) {
		resultImage = null;
		loseImage = null;
		winImage = null;
		System.gc();
		if (engine.board.isBlocked()) {
			if (winImage == null) {
				winImage = loadImage("/images/win");
			}
			if (loseImage == null) {
				loseImage = loadImage("/images/lose");
			}
			if (shadeImage == null) {
				shadeImage = loadImage("/images/hei");
			}
			aiState = -1;
			if (!aiMoved) {
				lastWon = true;
			} else {
				lastWon = false;
			}
			resultImage = aiMoved ? loseImage : winImage;
			return true;
		}
		engine.board.repetitionFlagsAt(3);
		return false;
	}

	/**
	 * Prepares the sliding main menu: loads missing menu art, resets the slide counters and leaves
	 * timed mode.
	 */
	private void showMainMenu() {
		if (logo[0] != null && logo[1] == null) {
			logo[0] = null;
			logo[1] = null;
		}
		if (scrollImage == null) {
			scrollImage = loadImage("/images/juan");
		}
		if (bgTextImage == null) {
			bgTextImage = loadImage("/images/bgtxt");
		}
		if (dancerImage == null) {
			dancerImage = loadImage("/images/wu");
		}
		if (flowerImage == null) {
			flowerImage = loadImage("/images/huawen");
		}
		if (payImage == null) {
			payImage = loadImage("/images/fa");
		}
		if (payPromptImage == null) {
			payPromptImage = loadImage("/images/isfa");
		}
		if (digitsImage == null) {
			digitsImage = loadImage("/images/shu");
		}
		if (menuItemImage == null) {
			menuItemImage = loadImage("/images/cai1");
		}
		if (menuSelectedItemImage == null) {
			menuSelectedItemImage = loadImage("/images/cai2");
		}
		if (menuTextImage == null) {
			menuTextImage = loadImage("/images/caitxt");
		}
		if (bgImage == null) {
			bgImage = loadImage("/images/bg");
		}
		pageImage = null;
		status = 2;
		System.gc();
		frameCount = 0;
		stepCounter = 0;
		timedGame = false;
		menuReady = false;
		pageWidth = 0;
	}

	/**
	 * Forces the sound label and switch tiles to reload; the switch sheet is cut into 20x13 tiles,
	 * the four states paint chooses from.
	 */
	private void showSettings() {
		soundImage = null;
		switchImages = null;
		leftSoftImage = loadImage("/images/biao2");
		rightSoftImage = loadImage("/images/biao4");
		if (soundImage == null) {
			soundImage = loadImage("/images/sound");
		}
		if (actionImage == null) {
			actionImage = loadImage("/images/action");
		}
		if (switchImages == null) {
			switchImages = splitImage(loadImage("/images/kaiguan"), 20, 13);
		}
		status = 23;
		frameCount = 0;
	}

	/**
	 * Expects diffSelect 4 from its callers, since nameImage is reloaded from name + diffSelect;
	 * opens the quick-puzzle scroll closed.
	 */
	private void showQuickPuzzles() {
		nameImage = null;
		leftSoftImage = loadImage("/images/biao2");
		rightSoftImage = loadImage("/images/biao4");
		if (scrollPartImage == null) {
			scrollPartImage = loadImage("/images/juan2");
		}
		if (pageBackgroundImage == null) {
			pageBackgroundImage = loadImage("/images/beij");
		}
		if (labelsImage == null) {
			labelsImage = loadImage("/images/txt6");
		}
		if (handImage == null) {
			handImage = loadImage("/images/shou1");
		}
		if (bgImage == null) {
			bgImage = loadImage("/images/bg");
		}
		if (arrowImage == null) {
			arrowImage = loadImage("/images/jian");
		}
		textTable = parseTable(readResource("/canju/cantxt"));
		if (nameImage == null) {
			nameImage = loadImage("/images/name" + diffSelect);
		}
		if (titleImage == null) {
			titleImage = loadImage("/images/title");
		}
		status = 51;
		spareImage = null;
		oldImage = null;
		cachedImage = null;
		System.gc();
		frameCount = 0;
		pageWidth = 0;
		optionIndex = 0;
		panelOpen = false;
		bookRows = 4;
	}

	/**
	 * Opens the three-row mode menu with a closed scroll; keys act once drawBookPage sets
	 * panelOpen.
	 */
	private void showModeMenu() {
		leftSoftImage = loadImage("/images/biao2");
		rightSoftImage = loadImage("/images/biao4");
		if (scrollPartImage == null) {
			scrollPartImage = loadImage("/images/juan2");
		}
		if (pageBackgroundImage == null) {
			pageBackgroundImage = loadImage("/images/beij");
		}
		if (labelsImage == null) {
			labelsImage = loadImage("/images/txt6");
		}
		if (handImage == null) {
			handImage = loadImage("/images/shou1");
		}
		status = 21;
		spareImage = null;
		oldImage = null;
		cachedImage = null;
		System.gc();
		frameCount = 0;
		pageWidth = 0;
		optionIndex = 0;
		panelOpen = false;
		bookRows = 4;
	}

	/**
	 * The banner art loads only when none is held; run clears it when status 6 ends, so each check
	 * loads the image for the current checkMate.
	 */
	private void showCheckBanner() {
		if (animationOn) {
			if (checkBannerImage == null) {
				if (checkMate) {
					checkBannerImage = loadImage("/images/jiang");
				} else {
					checkBannerImage = loadImage("/images/jiang3");
				}
				if (shadeImage == null) {
					shadeImage = loadImage("/images/hei");
				}
			}
			if (checkImages[0] == null) {
				checkImages[0] = loadImage("/images/jiang1");
			}
		}
		if (checkImages[1] == null) {
			checkImages[1] = loadImage("/images/jiang2");
		}
		status = 6;
		frameCount = 0;
	}

	/**
	 * Opens level list diffSelect at page 0, row 0, loading its name strip and the puzzle table;
	 * the scroll starts closed with 7 rows.
	 */
	private void startLevel() {
		nameImage = null;
		leftSoftImage = loadImage("/images/biao2");
		rightSoftImage = loadImage("/images/biao4");
		if (bgImage == null) {
			bgImage = loadImage("/images/bg");
		}
		if (arrowImage == null) {
			arrowImage = loadImage("/images/jian");
		}
		textTable = parseTable(readResource("/canju/cantxt"));
		if (nameImage == null) {
			nameImage = loadImage("/images/name" + diffSelect);
		}
		if (titleImage == null) {
			titleImage = loadImage("/images/title");
		}
		status = 5;
		frameCount = 0;
		pageWidth = 0;
		optionIndex = 0;
		panelOpen = false;
		bookRows = 7;
		puzzlePage = 0;
		puzzleRow = 0;
	}

	/**
	 * Creates the board on first use, sets the start position and shows the game with the clock at
	 * 0:00.
	 */
	private void newGame() {
		if (engine.board == null) {
			engine.board = new Board();
			System.gc();
		}
		initBoardSetup();
		status = 3;
		lastTime = 0L;
		minutes = 0;
		seconds = 0;
	}

	/**
	 * Frame loop: each pass advances the current screen's counters, timers or state changes and
	 * requests a repaint, then yields until frameDelay milliseconds (100) have passed since the
	 * pass began, so at most about ten passes run per second.
	 */
	public final void run() {
		// Created on this thread, before any list screen can be reached.
		bufferImage = Image.createImage(240, 240);
		bufferGraphics = bufferImage.getGraphics();
		while (running) {
			long frameStart = System.currentTimeMillis();
			tickCount++;
			System.out.println("state=====" + status);
			switch (status) {
				case 0:
					// Each logo stays for about 11 frames; after the second one the main menu
					// opens.
					if (frameCount > 10) {
						frameCount = 0;
						if (logoIndex == 1) {
							logoIndex = 0;
							showMainMenu();
						} else {
							logoIndex++;
						}
					}
					frameCount++;
					repaint();
					break;
				case 2:
					// The background slides until its top edge is at -6 or above (55 frames for
					// height 320), then the items move in until stepCounter * 17 reaches 68.
					if (imgH - frameCount * 6 <= -6) {
						if (stepCounter * 17 >= 68) {
							menuReady = true;
						} else {
							stepCounter++;
						}
					} else {
						frameCount++;
					}
					repaint();
					break;
				case 3: {
					if (tipTimer > 0) {
						tipTimer--;
						if (tipTimer == 0) {
							tipArmed = 0;
							tipImage = null;
						}
					}
					// animTick advances only while an engine move is being animated.
					if (aiMoveAnimating && moveAnimReady) {
						if (animationOn) {
							animTick += 5;
						} else {
							animTick += 10;
						}
					}
					frameCount++;
					long now = System.currentTimeMillis();
					// lastTime 0 takes this frame as the start; a second is counted once at least
					// 1000 ms have passed, then the start is cleared so the next frame sets a new
					// one.
					if (lastTime == 0L) {
						lastTime = now;
					} else {
						if ((now - lastTime) % 36000L >= 1000L && clockStarted) {
							seconds++;
							lastTime = 0L;
						}
						if (seconds >= 60) {
							minutes++;
							seconds = 0;
						}
					}
					// timed game: warn at 15 seconds, lose at 25
					if (timedGame) {
						// seconds restarts on each move, so the limits are per move: at 15 the box
						// starts blinking, and at 25 the game is lost with the clock and the
						// selection cleared.
						if (seconds == 15) {
							timerBlink = 1;
						} else if (seconds >= 25) {
							timerBlink = 0;
							firstMove = false;
							resultImage = null;
							loseImage = null;
							winImage = null;
							System.gc();
							if (winImage == null) {
								winImage = loadImage("/images/win");
							}
							if (loseImage == null) {
								loseImage = loadImage("/images/lose");
							}
							if (shadeImage == null) {
								shadeImage = loadImage("/images/hei");
							}
							aiState = -1;
							lastWon = false;
							System.out.println("1111111111111111111111111111111111111111111");
							resultImage = loseImage;
							selectedFrom = 0;
							moveAnimReady = true;
							animTick = 0;
							selectionState = 0;
							lastTime = 0L;
							seconds = 0;
							minutes = 0;
						}
					}
					if (marqueeX <= -imgW) {
						marqueeX = imgW;
					} else {
						marqueeX -= 3;
					}
					repaint();
					break;
				}
				case 4:
					frameCount++;
					repaint();
					break;
				case 5:
					frameCount++;
					repaint();
					break;
				case 6:
					if (animationOn) {
						// The banner closes after 16 frames with animation and 5 without; snapshot
						// then makes paint start the engine if the check came from the player's
						// move.
						if (frameCount > 15) {
							if (hasMoved) {
								snapshot = true;
							}
							status = 3;
							checkBannerImage = null;
							checkImages[0] = null;
							checkImages[1] = null;
							checkMate = false;
							System.gc();
						}
					} else if (frameCount > 4) {
						if (hasMoved) {
							snapshot = true;
						}
						status = 3;
						checkBannerImage = null;
						checkImages[0] = null;
						checkImages[1] = null;
						checkMate = false;
						System.gc();
					}
					frameCount++;
					repaint();
					break;
				case 10:
					// Starting values in use: 0 gives status 41 after 15 frames, 16 gives 60, 26
					// gives 61, 36 gives 62, 46 gives 50, 61 gives 64 and 71 gives 65.
					popupTimer++;
					switch (popupTimer) {
						case 15:
							status = 41;
							break;
						case 25:
							status = 60;
							break;
						case 35:
							status = 61;
							break;
						case 45:
							status = 62;
							break;
						case 60:
							status = 50;
							break;
						case 70:
							status = 64;
							break;
						case 80:
							status = 65;
							break;
						default:
							break;
					}
					repaint();
					break;
				case 11:
					repaint();
					break;
				case 12:
					repaint();
					break;
				case 13:
					repaint();
					break;
				case 14:
					repaint();
					break;
				case 21:
					frameCount++;
					repaint();
					break;
				case 23:
					frameCount++;
					repaint();
					break;
				case 24:
					frameCount++;
					// The page starts moving after 3 frames and scrolls until scrollPos reaches
					// the pageImage height minus imgH plus 40.
					if (frameCount > 3 && pageImage != null && scrollPos < pageImage.getHeight() - imgH + 40) {
						scrollPos += scrollSpeed;
						scrollSpeed = 2;
					}
					repaint();
					break;
				case 33:
					repaint();
					break;
				case 41:
					System.out.println("\u6094\u68cb");
					pendingFlag = false;
					try {
						// Writes the SEN record in the layout the constructor reads, then sends
						// status 10 on to status 50 (popupTimer 46) with returnState 41; errors
						// are ignored.
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						DataOutputStream output;
						(output = new DataOutputStream(stream)).writeInt(quickFlag);
						output.writeInt(vsAiFlag);
						output.writeBoolean(hasSave);
						output.writeInt(savedGames);
						output.writeInt(savedWins);
						output.writeInt(saveSettings[0]);
						output.writeInt(saveSettings[1]);
						output.writeInt(saveSettings[2]);
						RecordStore store;
						if ((store = RecordStore.openRecordStore("SEN", true)).getNumRecords() > 0) {
							store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
						} else {
							store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
						}
						output.close();
						store.closeRecordStore();
					} catch (Exception e1) {
					}
					popupTimer = 46;
					returnState = 41;
					status = 10;
					break;
				case 45:
					repaint();
					break;
				case 46:
					repaint();
					break;
				case 50:
					repaint();
					break;
				case 51:
					frameCount++;
					repaint();
					break;
				case 52:
					frameCount++;
					repaint();
					break;
				case 53:
					frameCount++;
					repaint();
					break;
				case 60:
					System.out.println("\u6b8b\u5c40");
					// These states only set returnState and pass on to status 50 the same way.
					pendingFlag = false;
					popupTimer = 46;
					returnState = 60;
					status = 10;
					break;
				case 62:
					System.out.println("\u89e3\u6cd5");
					pendingFlag = false;
					popupTimer = 46;
					returnState = 62;
					status = 10;
					break;
				case 64:
					System.out.println("\u5feb\u68cb");
					pendingFlag = false;
					popupTimer = 46;
					returnState = 64;
					status = 10;
					break;
				case 65:
					System.out.println("\u4eba\u673a");
					pendingFlag = false;
					popupTimer = 46;
					returnState = 65;
					status = 10;
					break;
				case 70:
					repaint();
					break;
				case 71:
					repaint();
					break;
				case 73:
					repaint();
					break;
				case 98:
					repaint();
					break;
				case 99:
					repaint();
					break;
				case 100:
					repaint();
					break;
				default:
					break;
			}
			// Busy-waits with yield instead of sleeping, so each pass takes at least frameDelay
			// ms, and a pass that overruns starts the next one at once.
			while (System.currentTimeMillis() - frameStart < frameDelay) {
				Thread.yield();
			}
		}
	}

	/**
	 * SETTING record 1 holds animationOn and then soundOn as booleans, the order loadSettings
	 * reads; errors are ignored.
	 */
	private void saveSettings() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(stream)).writeBoolean(animationOn);
			output.writeBoolean(soundOn);
			RecordStore store;
			if ((store = RecordStore.openRecordStore("SETTING", true)).getNumRecords() > 0) {
				store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
			} else {
				store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
			}
			output.close();
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	// Each two-digit pair "rc" becomes the board square of row r, column c
	private static int[] parseIntPairs(String text) {
		// "05" gives 5 + ((0 + 3) << 4) + 2 = 55, row 3, column 7, so column digits 1 to 9 map to
		// board columns 3 to 11 and row digits 0 to 9 to rows 3 to 12. An odd trailing character
		// is dropped, and a bad pair leaves 0.
		int[] values = new int[text.length() / 2];
		int start = 0;
		for (int end = 0; end <= text.length(); end++) {
			if (start + 2 == end) {
				try {
					values[end / 2 - 1] = Integer.valueOf(text.substring(start, end), 10).intValue() % 10
							+ (Integer.valueOf(text.substring(start, end), 10).intValue() / 10 + 3 << 4) + 2;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				start = end;
			}
		}
		return values;
	}

	/**
	 * Only whether the text contains a comma matters; the rest of its content is not used.
	 */
	private void configure(String text) {
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == ',') {
				smsID = "SMS_SERVICE_ID";
				gateWay = new StringBuffer(String.valueOf(Integer.toString(555010))).append(Integer.toString(12345))
						.toString();
				return;
			}
		}
	}

	/**
	 * Reads up to 50 bytes in one read, decodes them with the platform's default charset and
	 * trims; a missing resource prints an error and returns an empty result.
	 */
	private String readSmallResource(String path) {
		String text = "";
		byte[] buffer = new byte[50];
		try {
			InputStream in;
			(in = getClass().getResourceAsStream(path)).read(buffer);
			in.close();
			text = new String(buffer);
		} catch (Exception e1) {
			System.out.println("readUTF Error." + e1.toString());
		}
		return text.trim();
	}

	/**
	 * Same as readSmallResource with a 1000-byte buffer, which bounds how much of a puzzle or
	 * table file is seen.
	 */
	private String readResource(String path) {
		String text = "";
		byte[] buffer = new byte[1000];
		try {
			InputStream in;
			(in = getClass().getResourceAsStream(path)).read(buffer);
			in.close();
			text = new String(buffer);
		} catch (Exception e1) {
			System.out.println("readUTF Error." + e1.toString());
		}
		return text.trim();
	}

	/**
	 * Fills 99 rows of three bytes from comma-terminated numbers: "1,2,3,4," gives row 0 = 1, 2, 3
	 * and row 1 = 4, 0, 0. Text after the last comma is ignored, values are cast to byte, and a
	 * bad number leaves 0 in place.
	 */
	private static byte[][] parseTable(String text) {
		byte[][] table = new byte[99][3];
		int start = 0;
		int row = 0;
		int column = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == ',') {
				try {
					table[row][column] = (byte) Integer.parseInt(text.substring(start, index));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				start = index + 1;
				if (++column > 2) {
					column = 0;
					row++;
				}
			}
		}
		return table;
	}

	// Reads 90 comma-separated values and spreads them over the 16x16 square layout
	private static int[] parseBoardInts(String text) {
		// Only comma-terminated values are stored. Square 51 takes value 0 and square 203 takes
		// value (11 - 3) + (12 - 3) * 9 = 89; all other squares get 0.
		int[] values = new int[90];
		int start = 0;
		int count = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == ',') {
				try {
					values[count] = Integer.parseInt(text.substring(start, index));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				start = index + 1;
				count++;
			}
		}
		int[] squares = new int[256];
		for (int square = 0; square < squares.length; square++) {
			if (square % 16 - 3 >= 0 && square % 16 - 3 < 9 && square / 16 >= 3 && square / 16 < 13) {
				squares[square] = values[square % 16 - 3 + (square / 16 - 3) * 9];
			} else {
				squares[square] = 0;
			}
		}
		return squares;
	}

	/**
	 * Puzzle hint: the glow cycles over the source square of the player's next stored move,
	 * entries (historyLength - 1) * 2 and the one after, which are 0 and 1 at the start and 4 and
	 * 5 after one exchange; the piece image flashes on the target.
	 */
	private void drawBlink(Graphics graphics) {
		int fromX = (puzzleMoves[engine.board.historyLength - 1 << 1] % 16 - 3) * 26 + 7;
		int fromY = (puzzleMoves[engine.board.historyLength - 1 << 1] / 16 - 3) * 26 + 36;
		graphics.drawImage(glowImages[frameCount % 4], fromX, fromY, 20);
		int toX = (puzzleMoves[(engine.board.historyLength - 1 << 1) + 1] % 16 - 3) * 26 + 7;
		int toY = (puzzleMoves[(engine.board.historyLength - 1 << 1) + 1] / 16 - 3) * 26 + 36;
		int square = Board.squareFor(puzzleMoves[engine.board.historyLength - 1 << 1] % 16,
				puzzleMoves[engine.board.historyLength - 1 << 1]) / 16;
		byte piece = engine.board.cells[square];
		// stepCounter counts 0 to 8 and restarts; the piece shows while the value before the
		// increment is 6, 7 or 8, three frames of every nine.
		if (stepCounter++ > 5) {
			if (pieceCells[piece] != null) {
				graphics.drawImage(pieceCells[piece], toX, toY + pieceYOffset, 20);
			}
			if (stepCounter == 9) {
				stepCounter = 0;
			}
		}
	}

	// Draws frame "frame" of a strip, horizontal when the height matches, vertical otherwise
	private static void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int frame) {
		// For a 7x10 digit strip, frame 13 shifts the image 91 pixels left under the clip; the
		// clip is reset to the full screen afterwards.
		graphics.setClip(x, y, width, height);
		if (height == image.getHeight()) {
			graphics.drawImage(image, x - width * frame, y, 20);
		} else {
			graphics.drawImage(image, x, y - height * frame, 20);
		}
		graphics.setClip(0, 0, imgW, imgH);
	}

	private void drawFooter(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, imgH - 50, imgW, 50);
		graphics.setColor(255, 255, 255);
		graphics.drawImage(pageImage, (imgW - pageImage.getWidth()) / 2, imgH - 45, 20);
		drawBottomLeft(graphics, leftSoftImage);
		drawBottomRight(graphics, rightSoftImage);
	}

	/**
	 * Digits are 7 pixels apart, and digit d is shown by shifting the strip 7d left under the
	 * clip; single digits get a leading zero except on statuses 46, 14 and 11.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value) {
		String text;
		if (value < 10 && status != 46 && status != 14 && status != 11) {
			text = "0" + value;
		} else {
			text = Integer.toString(value);
		}
		for (int index = 0; index < text.length(); index++) {
			graphics.setClip(x, y, 7, digitsImage.getHeight());
			int digit = text.charAt(index) - 48;
			graphics.drawImage(digitsImage, x - digit * 7, y, 20);
			x += 7;
		}
		graphics.setClip(0, 0, imgW, imgH);
	}

	/**
	 * Draws a two-rod scroll opening from the center. Each rod has rows - 1 segments (frames 0 to
	 * rows - 2) plus end frame 6 and sits 2 * pageWidth out from the center, with a white page
	 * between and brown bands at top and bottom. Each paint widens it by 2 with animation or 20
	 * without, until the left rod reaches (imgW - rows * 25) / 2, 32 for 7 rows, and then
	 * panelOpen is set.
	 */
	private void drawBookPage(Graphics graphics, int rows) {
		graphics.setColor(196, 223, 155);
		graphics.fillRect(0, 0, imgW, imgH);
		graphics.drawImage(pageBackgroundImage, (imgW - pageBackgroundImage.getWidth()) / 2,
				(imgH - pageBackgroundImage.getHeight()) / 2, 20);
		for (int row = 0; row < rows - 1; row++) {
			drawClipped(graphics, scrollPartImage, imgW / 2 - scrollPartImage.getWidth() - (pageWidth << 1),
					(imgH - rows * 25) / 2 + row * 25, 13, 25, row);
		}
		drawClipped(graphics, scrollPartImage, imgW / 2 - scrollPartImage.getWidth() - (pageWidth << 1),
				(imgH - rows * 25) / 2 + 25 * (rows - 1), 13, 25, 6);
		for (int row = 0; row < rows - 1; row++) {
			drawClipped(graphics, scrollPartImage, imgW / 2 + (pageWidth << 1), (imgH - rows * 25) / 2 + row * 25, 13, 25,
					row);
		}
		drawClipped(graphics, scrollPartImage, imgW / 2 + (pageWidth << 1), (imgH - rows * 25) / 2 + 25 * (rows - 1), 13,
				25, 6);
		graphics.setColor(255, 255, 255);
		graphics.setClip(imgW / 2 - (pageWidth << 1), (imgH - rows * 25) / 2 + 6, pageWidth << 2, rows * 25 - 12);
		graphics.fillRect(imgW / 2 - (pageWidth << 1), (imgH - rows * 25) / 2 + 6, pageWidth << 2, rows * 25 - 12);
		graphics.setColor(96, 56, 17);
		graphics.fillRect(imgW / 2 - (pageWidth << 1), (imgH - rows * 25) / 2 + 6, pageWidth << 2, 6);
		graphics.fillRect(imgW / 2 - (pageWidth << 1), (imgH - rows * 25) / 2 + 6 + rows * 25 - 18, pageWidth << 2, 6);
		if (imgW / 2 - scrollPartImage.getWidth() - (pageWidth << 1) <= (imgW - rows * 25) / 2) {
			panelOpen = true;
			return;
		}
		if (animationOn) {
			pageWidth += 2;
			return;
		}
		pageWidth += 20;
	}

	/**
	 * Returns the first index holding the largest value, with 0 as the starting maximum; levels 3,
	 * 5, 5 give 1.
	 */
	private static int highestIndex(int[] values) {
		int highest = 0;
		for (int index = 0; index < values.length; index++) {
			int value;
			if ((value = values[index]) > highest) {
				highest = value;
			}
		}
		for (int index = 0; index < values.length; index++) {
			if (values[index] == highest) {
				return index;
			}
		}
		return 0;
	}

	private static void drawBottomLeft(Graphics graphics, Image image) {
		graphics.drawImage(image, 0, imgH - image.getHeight(), 20);
	}

	private static void drawBottomRight(Graphics graphics, Image image) {
		graphics.drawImage(image, imgW - image.getWidth(), imgH - image.getHeight(), 20);
	}

	/**
	 * Portrait background by level: up to level 15 the colour comes from level % 6, and a
	 * remainder of 0 keeps the current colour; above 15 the background is white.
	 */
	private void drawCell(Graphics graphics, int level, int x, int y) {
		if (level <= 15) {
			switch (level % 6) {
				case 1:
					graphics.setColor(125, 255, 255);
					break;
				case 2:
					graphics.setColor(125, 255, 125);
					break;
				case 3:
					graphics.setColor(125, 125, 255);
					break;
				case 4:
					graphics.setColor(255, 255, 125);
					break;
				case 5:
					graphics.setColor(255, 125, 125);
					break;
				default:
					break;
			}
			graphics.fillRect(x, y, 30, 30);
			graphics.drawImage(headImg, x, y, 20);
			return;
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(x, y, 30, 30);
		graphics.drawImage(headImg, x, y, 20);
	}

	/**
	 * Up to level 15 the title has two 26x13 parts, frames (level - 1) % 5 and (level - 1) / 5 +
	 * 5, so level 7 draws frames 1 and 6; above 15 it is one part, frame level - 8, so level 16
	 * draws frame 8.
	 */
	private void drawTitle(Graphics graphics, int level, int x, int y) {
		if (level <= 15) {
			drawClipped(graphics, levelTitlesImage, x, y, 26, 13, (level - 1) % 5);
			drawClipped(graphics, levelTitlesImage, x + 26, y, 26, 13, (level - 1) / 5 + 5);
			return;
		}
		drawClipped(graphics, levelTitlesImage, x, y, 26, 13, level - 15 + 7);
	}

	/**
	 * Counts digits the way drawNumber prints them, so values under 10 count 2; callers use it to
	 * place the slash and the need after the points.
	 */
	private static int digitCount(int value) {
		String text;
		if (value < 10) {
			text = "0" + value;
		} else {
			text = Integer.toString(value);
		}
		return text.length();
	}

	/**
	 * DASHI record 1 holds sessionGames and wins, then levels, points and needs for kinds 0 to 2,
	 * in the order loadStats reads.
	 */
	private void saveStats() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(stream)).writeInt(sessionGames);
			output.writeInt(wins);
			for (int kind = 0; kind < 3; kind++) {
				output.writeInt(playerLevels[kind]);
			}
			for (int kind = 0; kind < 3; kind++) {
				output.writeInt(expPoints[kind]);
			}
			for (int kind = 0; kind < 3; kind++) {
				output.writeInt(expNeeded[kind]);
			}
			RecordStore store;
			if ((store = RecordStore.openRecordStore("DASHI", true)).getNumRecords() > 0) {
				store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
			} else {
				store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
			}
			output.close();
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Without a record every kind starts at level 1 needing 10 points; any error returns, keeping
	 * whatever was read so far.
	 */
	private void loadStats() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("DASHI", true)).getNumRecords() <= 0) {
				for (int kind = 0; kind < 3; kind++) {
					playerLevels[kind] = 1;
					expNeeded[kind] = 10;
				}
				store.closeRecordStore();
				return;
			}
			byte[] record = store.getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream input = new DataInputStream(stream);
			sessionGames = input.readInt();
			wins = input.readInt();
			for (int kind = 0; kind < 3; kind++) {
				playerLevels[kind] = input.readInt();
			}
			for (int kind = 0; kind < 3; kind++) {
				expPoints[kind] = input.readInt();
			}
			for (int kind = 0; kind < 3; kind++) {
				expNeeded[kind] = input.readInt();
			}
			input.close();
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * "SETTING" record 1 holds animationOn, then soundOn, as saveSettings writes them. With no
	 * record both stay on.
	 */
	private void loadSettings() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("SETTING", true)).getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			}
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			animationOn = input.readBoolean();
			soundOn = input.readBoolean();
			input.close();
			store.closeRecordStore();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Called after the level is raised: need * (150 - 2 * level) / 100, so a need of 10 at new
	 * level 2 becomes 14, and the growth factor shrinks as the level rises.
	 */
	private int nextExpNeeded(int kind) {
		return expNeeded[kind] * (150 - (playerLevels[kind] << 1)) / 100;
	}
}
