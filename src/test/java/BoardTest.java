/*
 * Checks Board's move rules and the Engine's choice of move on positions set up point by point.
 * Every board is built by reset, placePiece and resetHistory, so its history starts at length one.
 * The helpers keep only the generated moves that tryMove accepts, and undo each one, so the board
 * ends as it began.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the games rest on, and the computer's choice of move. */
public class BoardTest {
	/**
	 * Sixteen pairs a side: side 0 on ranks 0 to 3 with codes 9 to 15, and the other side mirrored
	 * on ranks 9 to 6 with each code eight higher.
	 */
	private static final String OPENING = "a0 13 b0 12 c0 11 d0 10 e0 9 f0 10 g0 11 h0 12 i0 13 b2 14 h2 14"
			+ " a3 15 c3 15 e3 15 g3 15 i3 15 a9 21 b9 20 c9 19 d9 18 e9 17 f9 18 g9 19 h9 20 i9 21"
			+ " b7 22 h7 22 a6 23 c6 23 e6 23 g6 23 i6 23";

	/**
	 * Harness.start returns at once when a canvas already exists, so test classes run in one JVM
	 * share an emulator.
	 */
	@BeforeClass
	public static void startEmulator() throws Exception {
		// Board reads ChessCanvas's tables, which need the emulator's device
		Harness.start();
	}

	/** A board holding the pieces, given as "point code" pairs, with side 0 to move. */
	private static Board board(String pieces) {
		Board board = new Board();
		place(board, pieces);
		return board;
	}

	/** Clears the board and puts the pieces on it, as a new game does. */
	private static void place(Board board, String pieces) {
		board.reset();
		String[] words = pieces.split(" ");
		for (int index = 0; index < words.length; index += 2) {
			// For "a0 13" the column is 'a' - 'a' + 3 = 3 and the row is 12 - 0 = 12.
			board.placePiece(Harness.square(words[index]), Integer.parseInt(words[index + 1]));
		}
		board.resetHistory();
	}

	/** The points the piece on the point may move to, sorted, checked against isValidMove and generateMovesFrom. */
	private static String targets(Board board, String from) {
		int[] moves = new int[128];
		int count = board.generateMoves(moves);
		String[] points = new String[count];
		int found = 0;
		for (int index = 0; index < count; index++) {
			// A refused tryMove changes nothing, as kingsMayNotFace checks, so only accepted moves
			// are undone.
			if (Board.lowByte(moves[index]) == Harness.square(from) && board.tryMove(moves[index])) {
				board.undoMove();
				assertTrue(board.isValidMove(moves[index]));
				int to = Board.highByte(moves[index]);
				// Column 7 and row 11 give 'a' + 4 = e and 12 - 11 = 1, so e1.
				points[found++] = "" + (char) ('a' + Board.columnOf(to) - 3) + (12 - Board.rowOf(to));
			}
		}
		int square = Harness.square(from);
		// generateMovesFrom for this square alone must yield at least the legal targets; it
		// overwrites moves, which the loop no longer needs.
		assertTrue(found <= board.generateMovesFrom(moves, null, board.cells[square], square));
		String[] sorted = new String[found];
		System.arraycopy(points, 0, sorted, 0, found);
		Arrays.sort(sorted);
		return String.join(" ", sorted);
	}

	private static int legalMoves(Board board) {
		int[] moves = new int[128];
		int count = board.generateMoves(moves);
		int legal = 0;
		for (int index = 0; index < count; index++) {
			if (board.tryMove(moves[index])) {
				board.undoMove();
				legal++;
			}
		}
		return legal;
	}

	@Test
	public void everyPieceMovesAsItShouldUpToTheEdge() {
		assertEquals(44, legalMoves(board(OPENING)));
		Board board = board("e1 9 d0 10 g0 11 a0 12 i0 13 a5 14 c5 15 d9 17");
		assertEquals("e0 e2 f1", targets(board, "e1"));
		assertEquals("", targets(board, "d0"));
		assertEquals("e2 i2", targets(board, "g0"));
		assertEquals("b2 c1", targets(board, "a0"));
		// a5 stops short of a0 and c5, both its own side's, so it crosses only to b5; i0 stops at
		// h0 before g0.
		assertEquals("a1 a2 a3 a4 a6 a7 a8 a9 b5", targets(board, "a5"));
		assertEquals("h0 i1 i2 i3 i4 i5 i6 i7 i8 i9", targets(board, "i0"));
		assertEquals("b5 c6 d5", targets(board, "c5"));
	}

	@Test
	public void palaceAndRiver() {
		Board board = board("d0 9 e4 11 a3 15 e6 15 f9 17");
		assertEquals("d1 e0", targets(board, "d0"));
		assertEquals("c2 g2", targets(board, "e4"));
		assertEquals("a4", targets(board, "a3"));
		assertEquals("d6 e7 f6", targets(board, "e6"));
		assertEquals("b9 d9", targets(board("e0 9 c9 15 f9 17"), "c9"));
		assertEquals("e1", targets(board("d0 10 f1 9 d9 17"), "d0"));
	}

	@Test
	public void blockedLegsAndTheCannonScreen() {
		Board board = board("e0 9 e2 12 e3 15 c2 11 d3 15 d9 17");
		// e2 lacks d4 and f4, which lie beyond the occupied e3; c2 lacks e4, whose midpoint d3 is
		// taken.
		assertEquals("c1 c3 d0 f0 g1 g3", targets(board, "e2"));
		assertEquals("a0 a4", targets(board, "c2"));
		board = board("e0 9 a0 14 a3 15 a6 21 a8 21 d9 17");
		// a0 captures only a6, the first piece beyond the a3 screen, and never a8.
		assertEquals("a1 a2 a6 b0 c0 d0", targets(board, "a0"));
	}

	@Test
	public void kingsMayNotFaceAndNoMoveMayLeaveItsKingAttacked() {
		// Only e1 stands between e0 and e7, and its refused sideways move must leave cells, hash,
		// evaluation, side and history unchanged.
		Board board = board("e0 9 e1 13 e7 21 d9 17");
		byte[] cells = (byte[]) board.cells.clone();
		int hashLow = board.hashLow;
		int hashHigh = board.hashHigh;
		int score = board.evaluate();
		assertFalse(board.tryMove(Harness.move("e1", "a1")));
		assertTrue(Arrays.equals(cells, board.cells));
		assertEquals(hashLow, board.hashLow);
		assertEquals(hashHigh, board.hashHigh);
		assertEquals(score, board.evaluate());
		assertEquals(0, board.side);
		assertEquals(1, board.historyLength);
		assertFalse(board.tryMove(Harness.move("e0", "d0")));
		assertTrue(board.tryMove(Harness.move("e0", "f0")));
		// e4 alone separates e0 and e9, so it may not leave the file.
		Board facing = board("e0 9 e4 13 e9 17");
		assertFalse(facing.tryMove(Harness.move("e4", "a4")));
		assertTrue(facing.tryMove(Harness.move("e4", "e5")));
	}

	@Test
	public void undoRestoresCellsHashAndScore() {
		Board board = board(OPENING);
		Board fresh = board(OPENING);
		// h2 takes h9, which changes side and hashHigh; undo must restore both.
		assertTrue(board.tryMove(Harness.move("h2", "h9")));
		assertEquals(1, board.side);
		assertFalse(board.hashHigh == fresh.hashHigh);
		board.undoMove();
		assertTrue(Arrays.equals(fresh.cells, board.cells));
		assertEquals(fresh.hashLow, board.hashLow);
		assertEquals(fresh.hashHigh, board.hashHigh);
		assertEquals(fresh.evaluate(), board.evaluate());
		assertEquals(0, board.side);
	}

	@Test
	public void repetitionIsFlagged() {
		Board board = board("e0 9 a0 13 d9 17 i9 21");
		// One piece a side goes out and back, and the flags stay zero until the fourth move
		// returns to the start.
		String[] line = {"a0", "a1", "i9", "i8", "a1", "a0", "i8", "i9"};
		for (int index = 0; index < line.length; index += 2) {
			assertEquals(0, board.repetitionFlags());
			assertTrue(board.tryMove(Harness.move(line[index], line[index + 1])));
		}
		assertTrue(board.repetitionFlags() > 0);
	}

	@Test
	public void engineMatesInOne() {
		Engine engine = new Engine();
		engine.board = board("d0 9 a8 13 i0 13 e9 17");
		engine.think(1);
		assertTrue(engine.board.tryMove(engine.bestMove));
		assertTrue(engine.board.isBlocked());
	}

	@Test
	public void engineAnswersTheOpeningFromTheBookInEveryGameAndMirrored() {
		Engine engine = new Engine();
		engine.board = board(OPENING);
		// h2 to e2 twice, then the mirrored b2 to e2; a reply within 500 ms of a one-second think
		// means a book hit.
		String[] cannons = {"h2", "h2", "b2"};
		for (int game = 0; game < cannons.length; game++) {
			assertTrue(engine.board.tryMove(Harness.move(cannons[game], "e2")));
			long start = System.currentTimeMillis();
			engine.think(1);
			assertTrue(System.currentTimeMillis() - start < 500);
			assertTrue(engine.board.isValidMove(engine.bestMove));
			// the same board set up again, as a new game does
			place(engine.board, OPENING);
		}
	}
}
