import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts the real Midlet in MicroEmulator's headless mode and drives its ChessCanvas as the
 * emulator does: keys through keyPressed, while the emulator paints every frame the game asks for.
 */
final class Harness {
	/**
	 * Static, so every test in one JVM drives the same emulator and canvas.
	 */
	static Midlet midlet;
	static ChessCanvas canvas;
	// the screen the canvas showed when it was first seen
	static int firstStatus;

	static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
		// The system class loader lets the test's Midlet and ChessCanvas classes match the running
		// ones in instanceof and casts.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
		find();
	}

	/** Starts a new Midlet in the same emulator, on the same record stores, after the last one ended. */
	static void restart() throws Exception {
		// Cleared so find waits for the new MIDlet's canvas, not the one that ended.
		canvas = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		find();
	}

	private static void find() throws Exception {
		// Polls for up to about 10 seconds, 200 waits of 50 ms.
		for (int wait = 0; wait < 200 && canvas == null; wait++) {
			Thread.sleep(50);
			Object current = MIDletBridge.getCurrentMIDlet();
			midlet = current instanceof Midlet ? (Midlet) current : null;
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof ChessCanvas) {
				canvas = (ChessCanvas) Display.getDisplay(midlet).getCurrent();
				firstStatus = status();
			}
		}
	}

	/** Gives the game loop and the emulator's painting about one frame. */
	static void frame() throws Exception {
		Thread.sleep(120);
	}

	static void key(int key) throws Exception {
		// Called straight from the test thread; frame then gives the game loop time to react.
		canvas.keyPressed(key);
		frame();
	}

	/** Waits for the main menu, skipping its intro, until it takes keys. */
	static void menu() throws Exception {
		waitFor(2);
		// A first select only skips the intro.
		if (!((Boolean) get("menuReady")).booleanValue()) {
			canvas.keyPressed(-5);
		}
		for (int wait = 0; wait < 50 && !((Boolean) get("menuReady")).booleanValue(); wait++) {
			frame();
		}
	}

	/** Presses select on the result overlay, which takes it only once it shows, for the experience page. */
	static void confirmResult() throws Exception {
		// Screen 3 stays until the overlay takes the key; up to 50 presses.
		for (int wait = 0; wait < 50 && status() == 3; wait++) {
			key(-5);
		}
	}

	/** Leaves a game, ended or not, or a list, through the screens a player sees, for the ready main menu. */
	static void leaveGame() throws Exception {
		// The order matters: each step leads to the screen the next one handles.
		if (status() == 3 && getInt("aiState") == -1) {
			confirmResult();
		}
		if (status() == 52) {
			waitUntil("expDone");
			key(-5);
		}
		if (status() == 3) {
			key(-6);
		}
		if (status() == 4) {
			// Index 4 is the in-game menu's leave item.
			while (getInt("menuIndex") != 4) {
				key(-2);
			}
			key(-5);
		}
		if (status() == 21 || status() == 5 || status() == 51) {
			waitUntil("panelOpen");
			key(-7);
		}
		menu();
	}

	/** From the ready main menu, moves down to the item and selects it. */
	static void pick(int item) throws Exception {
		// The item must exist, or this loop never ends.
		while (getInt("mainMenuIndex") != item) {
			key(-2);
		}
		key(-5);
	}

	/** Square of a point in ICCS terms: files a..i from the left, ranks 0..9 from the player's side. */
	static int square(String point) {
		// Squares sit 3 columns and 3 rows in from the edge of a 16-wide grid: "e0" gives column
		// 7, row 12.
		return Board.squareFor(point.charAt(0) - 'a' + 3, 12 - (point.charAt(1) - '0'));
	}

	static int move(String from, String to) {
		return ChessCanvas.packPos(square(from), square(to));
	}

	static Board board() throws Exception {
		return ((Engine) get("engine")).board;
	}

	/** Puts the pieces on an empty board, side 0 to move: pairs of point and piece code. */
	static void position(Object[] pieces) throws Exception {
		// The canvas's monitor is held while the board is rebuilt. Code locking the canvas waits
		// for the complete new position.
		synchronized (canvas) {
			Board board = board();
			board.reset();
			for (int index = 0; index < pieces.length; index += 2) {
				board.placePiece(square((String) pieces[index]), ((Integer) pieces[index + 1]).intValue());
			}
			board.resetHistory();
		}
	}

	/** From the ready main menu, starts a game against the computer and its clock. */
	static void newGame(int item) throws Exception {
		menu();
		pick(item);
		waitFor(3);
		startClock();
	}

	/** The first key of a timed game only starts the clock. */
	static void startClock() throws Exception {
		if (!((Boolean) get("clockStarted")).booleanValue()) {
			key(-5);
		}
	}

	/** Moves the board cursor with the arrow keys onto the point, then presses select. */
	static void select(String point) throws Exception {
		select(square(point));
	}

	static void select(int square) throws Exception {
		// Cursor coordinates drop that offset of 3.
		int column = square % 16 - 3;
		int row = square / 16 - 3;
		while (getInt("cursorCol") != column) {
			// -4 raises the column and -3 lowers it; -2 raises the row and -1 lowers it.
			key(getInt("cursorCol") < column ? -4 : -3);
		}
		while (getInt("cursorRow") != row) {
			key(getInt("cursorRow") < row ? -2 : -1);
		}
		key(-5);
	}

	/** Waits until the computer has moved and its move has slid home, or the game has ended. */
	static void waitForReply() throws Exception {
		for (int wait = 0; wait < 150; wait++) {
			// Done when the game is over, or when the board is shown with side 0 to move and
			// lastMove cleared after the slide.
			if (getInt("aiState") == -1 || status() == 3 && getInt("aiState") == 0 && board().side == 0 && getInt("lastMove") == 0) {
				return;
			}
			frame();
		}
		throw new AssertionError("the computer never answered");
	}

	static int status() throws Exception {
		return getInt("status");
	}

	/** Paints frames until the canvas shows the screen, or fails after about ten seconds. */
	static void waitFor(int status) throws Exception {
		for (int wait = 0; wait < 100; wait++) {
			if (status() == status) {
				return;
			}
			frame();
		}
		throw new AssertionError("screen " + status + " never came; still on " + status());
	}

	/** Waits for a boolean field of the canvas to turn true. */
	static void waitUntil(String name) throws Exception {
		for (int wait = 0; wait < 100 && !((Boolean) get(name)).booleanValue(); wait++) {
			frame();
		}
		if (!((Boolean) get(name)).booleanValue()) {
			throw new AssertionError(name + " never came");
		}
	}

	static Object get(String name) throws Exception {
		Field field = field(name);
		// Static fields are read with no target object.
		return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field field = field(name);
		field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas, value);
	}

	private static Field field(String name) throws Exception {
		// Only fields declared in ChessCanvas itself are found, not inherited ones.
		Field field = ChessCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
