/*
 * Drives the chess app's puzzle mode through `Harness` and checks it against the puzzle resource
 * files. The `call` and `read` helpers use reflection to run `ChessCanvas`'s private reader and
 * parsers, so the tests see the same data the app uses. `load` rebuilds a puzzle's starting
 * `Board` from that data. One test checks all 99 puzzles offline. The others press keys through
 * the puzzle lists, play moves and assert on `ChessCanvas` fields read by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** The graded and quick puzzles: their data, their lists, and playing them. */
public class PuzzleTest {
	@Before
	public void atMenu() throws Exception {
		// Runs before each test, so every test starts from a fresh start followed by
		// `Harness.leaveGame()`.
		Harness.start();
		Harness.leaveGame();
	}

	private static Object call(String name, Class type, Object argument) throws Exception {
		// The method is looked up by name with exactly one parameter type. Its accessibility is
		// then switched on so that private members can be invoked on the running canvas.
		Method method = ChessCanvas.class.getDeclaredMethod(name, new Class[] {type});
		method.setAccessible(true);
		return method.invoke(Harness.canvas, new Object[] {argument});
	}

	/** The file read and parsed as ChessCanvas does. */
	private static Object read(String parser, String file) throws Exception {
		// `readResource` returns a `String`, which is passed straight to the named parser. For
		// example, "25f" is read from "/canju/25f".
		return call(parser, String.class, call("readResource", String.class, "/canju/" + file));
	}

	private static Board load(int number) throws Exception {
		// The layout is indexed by all 256 squares, and only positive entries are placed on the
		// board.
		int[] layout = (int[]) read("parseBoardInts", number + "f");
		Board board = new Board();
		board.reset();
		for (int square = 0; square < 256; square++) {
			if (layout[square] > 0) {
				board.placePiece(square, layout[square]);
			}
		}
		// Clears the placements from the history, so the loaded position counts as the start;
		// `assertLoaded` expects a history length of 1.
		board.resetHistory();
		return board;
	}

	private static boolean inPalace(Board board, int piece, int top) {
		for (int square = 0; square < 256; square++) {
			int row = Board.rowOf(square);
			int column = Board.columnOf(square);
			if (board.cells[square] == piece) {
				// Returns on the first cell holding the piece, so only that one occurrence is
				// checked. It must lie in rows `top`..`top`+2 and columns 6..8.
				return row >= top && row <= top + 2 && column >= 6 && column <= 8;
			}
		}
		// Reached only when the piece is absent from the board.
		return false;
	}

	@Test
	public void everyPuzzleIsLegalEndsInMateAndMatchesTheTable() throws Exception {
		byte[][] table = (byte[][]) read("parseTable", "cantxt");
		Set layouts = new HashSet();
		for (int number = 1; number <= 99; number++) {
			Board board = load(number);
			// ISO-8859-1 maps each byte to one char, so equal strings mean equal cell arrays;
			// `add` returns false on a repeated layout.
			assertTrue("puzzle " + number, layouts.add(new String(board.cells, "ISO-8859-1")));
			assertTrue("puzzle " + number, inPalace(board, 9, 10) && inPalace(board, 17, 3));
			assertFalse("puzzle " + number, board.isBlocked());
			int[] moves = new int[128];
			int count = board.generateMoves(moves);
			for (int index = 0; index < count; index++) {
				// No move of the side to move may land on the cell holding piece code 17.
				assertFalse("puzzle " + number + " starts in check", board.cells[Board.highByte(moves[index])] == 17);
			}
			int[] line = (int[]) read("parseIntPairs", number + "b");
			// Player moves and replies alternate, and the line ends on a player move. So its
			// length is 4k+2 ints: k replies and k+1 player moves.
			assertEquals("puzzle " + number, 2, line.length % 4);
			for (int index = 0; index < line.length; index += 2) {
				int move = ChessCanvas.packPos(line[index], line[index + 1]);
				// `isValidMove` runs first and `tryMove` then plays the move, so the board follows
				// the whole line.
				assertTrue("puzzle " + number + " move " + index / 2, board.isValidMove(move) && board.tryMove(move));
			}
			assertTrue("puzzle " + number + " ends in mate", board.isBlocked());
			// Worked example: 10 ints gives 10/4+1 = 3 player moves.
			int playerMoves = line.length / 4 + 1;
			assertEquals(number, table[number - 1][0]);
			assertEquals(playerMoves, table[number - 1][1]);
			// The table row holds the number, the player-move count and a band: puzzles 1..59 are
			// band 1, 60..89 are band 2 and 90..99 are band 3.
			assertEquals(number <= 59 ? 1 : number <= 89 ? 2 : 3, table[number - 1][2]);
			assertTrue("puzzle " + number, number <= 59 ? playerMoves <= 2 : number <= 89 ? playerMoves >= 2 && playerMoves <= 3 : playerMoves >= 3);
		}
	}

	private static void assertLoaded(int number) throws Exception {
		Harness.waitFor(3);
		assertTrue(((Boolean) Harness.get("puzzleMode")).booleanValue());
		// Compares the board in play with one built independently from the same files.
		assertTrue(java.util.Arrays.equals(load(number).cells, Harness.board().cells));
		assertEquals(1, Harness.board().historyLength);
		Harness.startClock();
	}

	/** Opens a difficulty's list and pages right, then moves down, to the puzzle. */
	private static void openGraded(int difficulty, int pages, int rows) throws Exception {
		Harness.pick(1);
		assertEquals(21, Harness.status());
		Harness.waitUntil("panelOpen");
		// Each key sent here moves the difficulty cursor down one, from difficulty 1.
		for (int step = 1; step < difficulty; step++) {
			Harness.key(-2);
		}
		Harness.key(-5);
		assertEquals(5, Harness.status());
		Harness.waitUntil("panelOpen");
		// Each page key reopens the panel, so the test waits for it before sending the next key.
		for (int page = 0; page < pages; page++) {
			Harness.key(-4);
			Harness.waitUntil("panelOpen");
		}
		for (int row = 0; row < rows; row++) {
			Harness.key(-2);
		}
	}

	@Test
	public void gradedListsPageAndWrap() throws Exception {
		// Lists of 59, 30 and 10 puzzles at 7 rows a page. For example, 59 = 8*7+3, so the last
		// page is 8 with 3 rows.
		int[] lastPages = {8, 4, 1};
		int[] lastRows = {3, 2, 3};
		for (int difficulty = 1; difficulty <= 3; difficulty++) {
			openGraded(difficulty, 0, 0);
			Harness.key(-3);
			Harness.waitUntil("panelOpen");
			assertEquals(lastPages[difficulty - 1], Harness.getInt("puzzlePage"));
			// Moving down past the last row wraps the row to 0; moving up from 0 wraps it back to
			// the last row.
			for (int row = 0; row < lastRows[difficulty - 1]; row++) {
				Harness.key(-2);
			}
			assertEquals(0, Harness.getInt("puzzleRow"));
			Harness.key(-1);
			assertEquals(lastRows[difficulty - 1] - 1, Harness.getInt("puzzleRow"));
			Harness.key(-4);
			assertEquals(0, Harness.getInt("puzzlePage"));
			Harness.waitUntil("panelOpen");
			for (int row = 0; row < 7; row++) {
				Harness.key(-2);
			}
			assertEquals(0, Harness.getInt("puzzleRow"));
			Harness.key(-7);
			Harness.menu();
		}
		// Difficulty 2 starts after puzzle 59, so page 1, row 3 is 59 + 7 + 3 + 1 = puzzle 70.
		openGraded(2, 1, 3);
		Harness.key(-5);
		assertLoaded(70);
	}

	@Test
	public void followTheLineWithTheHintToTheWin() throws Exception {
		// Page 3, row 3 of difficulty 1 is 3*7 + 3 + 1 = puzzle 25.
		openGraded(1, 3, 3);
		Harness.key(-5);
		assertLoaded(25);
		int[] line = (int[]) read("parseIntPairs", "25b");
		Harness.key(-7);
		assertTrue(((Boolean) Harness.get("showHint")).booleanValue());
		Harness.key(-7);
		assertFalse(((Boolean) Harness.get("showHint")).booleanValue());
		// Steps of 4 take only the player's moves, two squares each. The engine's reply must then
		// equal the line's next pair.
		for (int index = 0; index < line.length; index += 4) {
			Harness.select(line[index]);
			Harness.select(line[index + 1]);
			Harness.waitForReply();
			if (index + 2 < line.length) {
				assertEquals(ChessCanvas.packPos(line[index + 2], line[index + 3]), ((Engine) Harness.get("engine")).bestMove);
			}
		}
		assertTrue(((Boolean) Harness.get("lastWon")).booleanValue());
		Harness.confirmResult();
		Harness.waitUntil("expDone");
		Harness.key(-5);
		assertEquals(21, Harness.status());
	}

	@Test
	public void aWrongMoveGetsASearchedReplyAndTheFooterRestarts() throws Exception {
		// Difficulty 3 starts after puzzle 89, so row 1 of page 0 is puzzle 91.
		openGraded(3, 0, 1);
		Harness.key(-5);
		assertLoaded(91);
		int[] line = (int[]) read("parseIntPairs", "91b");
		Board board = load(91);
		int wrong = wrongMove(board, ChessCanvas.packPos(line[0], line[1]));
		Harness.select(Board.lowByte(wrong));
		Harness.select(Board.highByte(wrong));
		Harness.waitForReply();
		assertFalse(((Boolean) Harness.get("firstMove")).booleanValue());
		Harness.key(-7);
		assertTrue(((Boolean) Harness.get("showPause")).booleanValue());
		Harness.key(-6);
		assertLoaded(91);
		assertTrue(((Boolean) Harness.get("firstMove")).booleanValue());
		// on the line, then off it at the second move: taking that back turns the guidance on again
		Harness.select(line[0]);
		Harness.select(line[1]);
		Harness.waitForReply();
		// Mirrors the game on the test's board: the line's first move and its reply, so
		// `wrongMove` searches the position the player now faces.
		board.tryMove(ChessCanvas.packPos(line[0], line[1]));
		board.tryMove(ChessCanvas.packPos(line[2], line[3]));
		wrong = wrongMove(board, ChessCanvas.packPos(line[4], line[5]));
		Harness.select(Board.lowByte(wrong));
		Harness.select(Board.highByte(wrong));
		Harness.waitForReply();
		assertFalse(((Boolean) Harness.get("firstMove")).booleanValue());
		Harness.key(-6);
		Harness.key(-5);
		// The start entry plus the line's move and its reply; the wrong move has been taken back.
		assertEquals(3, Harness.board().historyLength);
		assertTrue(((Boolean) Harness.get("firstMove")).booleanValue());
	}

	/** A legal move other than the line's that does not mate. */
	private static int wrongMove(Board board, int right) {
		int[] moves = new int[128];
		int count = board.generateMoves(moves);
		int wrong = 0;
		// The search stops at the first hit. A mating move resets `wrong` to 0 so the loop goes
		// on, and the method returns 0 if no move qualifies.
		for (int index = 0; index < count && wrong == 0; index++) {
			if (moves[index] != right && board.tryMove(moves[index])) {
				wrong = board.isBlocked() ? 0 : moves[index];
				// Undone only after a successful `tryMove`, which leaves the board as it was
				// given.
				board.undoMove();
			}
		}
		return wrong;
	}

	@Test
	public void quickPuzzlesOpenAndTheSecondWinsItsOwnPoints() throws Exception {
		openGraded(1, 0, 0);
		Object gradedNames = Harness.get("nameImage");
		Harness.leaveGame();
		int[] numbers = {39, 69, 99};
		for (int option = 0; option < 3; option++) {
			Harness.pick(0);
			assertEquals(51, Harness.status());
			// The quick list must show a different name image object from the graded list's.
			assertNotSame(gradedNames, Harness.get("nameImage"));
			Harness.waitUntil("panelOpen");
			for (int step = 0; step < option; step++) {
				Harness.key(-2);
			}
			Harness.key(-5);
			assertLoaded(numbers[option]);
			if (option == 1) {
				// the second quick puzzle gives 2 * 3 points plus 0..3
				int[] line = (int[]) read("parseIntPairs", "69b");
				// Plays only the player's moves and waits for each reply, as in the hint test.
				for (int index = 0; index < line.length; index += 4) {
					Harness.select(line[index]);
					Harness.select(line[index + 1]);
					Harness.waitForReply();
				}
				Harness.confirmResult();
				int points = Harness.getInt("totalExp");
				assertTrue("points " + points, points >= 6 && points <= 9);
			}
			Harness.leaveGame();
		}
	}
}
