/*
 * Plays games against the computer as a player would, pressing keys on ChessCanvas through Harness
 * and reading its private fields by reflection. Each test begins at the ready main menu. A move is
 * two select calls, the piece's point and then its target, followed by waitForReply for the
 * answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Games against the computer, through the keys as a player presses them. */
public class GameTest {
	/**
	 * Side 0's codes, with the other side's eight higher, the same codes as BoardTest's OPENING.
	 */
	private static final Integer KING = new Integer(9);
	private static final Integer ROOK = new Integer(13);
	private static final Integer PAWN = new Integer(15);
	private static final Integer THEIR_KING = new Integer(17);
	private static final Integer THEIR_ROOK = new Integer(21);

	@Before
	public void atMenu() throws Exception {
		Harness.start();
		Harness.leaveGame();
	}

	/**
	 * Any IntTable entry equal to the move counts; the move != 0 check stops the zero filler from
	 * matching.
	 */
	private static boolean isBookReply(int move) {
		for (int index = 0; index < IntTable.values.length; index++) {
			if (IntTable.values[index] == move && move != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void selectMoveCancelAndTheBookAnswersInEveryGame() throws Exception {
		// Two games show the book still answers after a new game.
		for (int game = 0; game < 2; game++) {
			Harness.newGame(2);
			Board board = Harness.board();
			assertEquals(1, board.historyLength);
			int pieces = 0;
			for (int square = 0; square < 256; square++) {
				pieces += board.cells[square] > 0 ? 1 : 0;
			}
			assertEquals(32, pieces);
			// select shows the targets; select again cancels
			Harness.select("h2");
			assertEquals(1, Harness.getInt("selectionState"));
			assertEquals(12, ((int[]) Harness.get("moveTargets")).length);
			Harness.key(-5);
			assertEquals(0, Harness.getInt("selectionState"));
			// a wrong target cancels and shows the tip
			Harness.select("h2");
			// g1 is not a target, so the select cancels, starts the tip timer and leaves the piece
			// at h2.
			Harness.select("g1");
			assertEquals(0, Harness.getInt("selectionState"));
			assertTrue(Harness.getInt("tipTimer") > 0);
			assertEquals(14, board.cells[Harness.square("h2")]);
			Harness.select("h2");
			Harness.select("e2");
			assertEquals(14, board.cells[Harness.square("e2")]);
			Harness.waitForReply();
			// The start plus two moves: the player's and the computer's reply.
			assertEquals(3, board.historyLength);
			int reply = ((Engine) Harness.get("engine")).bestMove;
			assertTrue("book reply " + reply, isBookReply(reply));
			// the cursor wraps round the board
			Harness.select("a2");
			// The cursor sits at column 0 on a2, so -3 wraps it to 8.
			Harness.key(-3);
			assertEquals(8, Harness.getInt("cursorCol"));
			Harness.leaveGame();
		}
	}

	@Test
	public void checkBannerBothWaysAndTheComputerCanWin() throws Exception {
		Harness.newGame(2);
		// the player checks, the computer gets out of it
		Harness.position(new Object[] {"d0", KING, "a5", ROOK, "e9", THEIR_KING, "i9", THEIR_ROOK});
		// The move to e5 shows banner status 6; the computer must get out of it and keep the game
		// running, with aiState 0.
		Harness.select("a5");
		Harness.select("e5");
		assertEquals(6, Harness.status());
		Harness.waitForReply();
		assertEquals(3, Harness.board().historyLength);
		assertEquals(0, Harness.getInt("aiState"));
		// a quiet move, and the computer mates: check banner, then the lose overlay
		Harness.position(new Object[] {"e0", KING, "c6", PAWN, "d9", THEIR_KING, "a1", THEIR_ROOK, "i9", THEIR_ROOK});
		// After c6 to c7 the computer mates: the banner comes first, then aiState -1, a loss, with
		// the player blocked.
		Harness.select("c6");
		Harness.select("c7");
		Harness.waitFor(6);
		Harness.waitForReply();
		assertEquals(-1, Harness.getInt("aiState"));
		assertFalse(((Boolean) Harness.get("lastWon")).booleanValue());
		assertTrue(Harness.board().isBlocked());
	}

	@Test
	public void takeBackOnlyAfterAFullExchange() throws Exception {
		Harness.newGame(2);
		Board board = Harness.board();
		byte[] opening = (byte[]) board.cells.clone();
		Harness.key(-7);
		assertEquals(1, board.historyLength);
		Harness.select("h2");
		Harness.select("e2");
		Harness.waitForReply();
		// After the reply, -7 undoes both moves and restores the opening cells.
		Harness.key(-7);
		assertEquals(1, board.historyLength);
		assertTrue(java.util.Arrays.equals(opening, board.cells));
		// the in-game menu's first item does the same
		Harness.select("b2");
		Harness.select("e2");
		Harness.waitForReply();
		// -6 opens the in-game menu, status 4, and its first item takes back in the same way.
		Harness.key(-6);
		assertEquals(4, Harness.status());
		Harness.key(-5);
		assertEquals(1, board.historyLength);
		assertTrue(java.util.Arrays.equals(opening, board.cells));
	}

	@Test
	public void inGameMenuItems() throws Exception {
		Harness.newGame(2);
		Harness.key(-6);
		assertEquals(4, Harness.status());
		// Up from the first item wraps to index 4; two downs wrap to 1, whose select returns to
		// the board.
		Harness.key(-1);
		assertEquals(4, Harness.getInt("menuIndex"));
		Harness.key(-2);
		Harness.key(-2);
		Harness.key(-5);
		assertEquals(3, Harness.status());
		// Items 2 and 3 open screens 24 and 23, and -7 brings each back to the game.
		int[] screens = {24, 23};
		for (int item = 2; item <= 3; item++) {
			Harness.key(-6);
			while (Harness.getInt("menuIndex") != item) {
				Harness.key(-2);
			}
			Harness.key(-5);
			assertEquals(screens[item - 2], Harness.status());
			Harness.key(-7);
			assertEquals(3, Harness.status());
		}
		Harness.key(-6);
		// Item 4 leaves the game for the main menu, status 2.
		while (Harness.getInt("menuIndex") != 4) {
			Harness.key(-2);
		}
		Harness.key(-5);
		assertEquals(2, Harness.status());
	}

	@Test
	public void timedGameWarnsThenLoses() throws Exception {
		Harness.menu();
		Harness.pick(3);
		// The timed game's clock waits for a first key, which only starts it, so -3 leaves the
		// cursor where it was.
		Harness.waitFor(3);
		assertFalse(((Boolean) Harness.get("clockStarted")).booleanValue());
		int column = Harness.getInt("cursorCol");
		Harness.key(-3);
		assertTrue(((Boolean) Harness.get("clockStarted")).booleanValue());
		assertEquals(column, Harness.getInt("cursorCol"));
		// With seconds set to 14 the blink must start within 30 frames, and a move clears it at
		// once.
		Harness.set("seconds", new Integer(14));
		for (int wait = 0; wait < 30 && Harness.getInt("timerBlink") == 0; wait++) {
			Harness.frame();
		}
		assertTrue(Harness.getInt("timerBlink") > 0);
		// a move restarts the clock
		Harness.select("h2");
		Harness.select("e2");
		assertEquals(0, Harness.getInt("timerBlink"));
		Harness.waitForReply();
		assertTrue(Harness.getInt("seconds") < 15);
		// With seconds set to 24 the clock runs out within 30 frames and the game is lost.
		Harness.set("seconds", new Integer(24));
		for (int wait = 0; wait < 30 && Harness.getInt("aiState") != -1; wait++) {
			Harness.frame();
		}
		assertEquals(-1, Harness.getInt("aiState"));
		assertFalse(((Boolean) Harness.get("lastWon")).booleanValue());
		// A loss also leads through the experience page.
		Harness.confirmResult();
		assertEquals(52, Harness.status());
		Harness.waitUntil("panelOpen");
		Harness.waitUntil("expDone");
		Harness.key(-5);
	}
}
