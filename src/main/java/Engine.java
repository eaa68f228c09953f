/**
 * The computer opponent. think() leaves a move for the side to move in bestMove: a book move in
 * the opening, else the best move an iterative-deepening alpha-beta search finds in the time given.
 */
public final class Engine {
	// Scores past this are mates. Board.getPly() gives a mated side moveNumber - 1000.
	private static final int WIN_SCORE = 900;
	/**
	 * Bounds the rows of plyMoves and plyScores. search and quiesce return evaluate() at or past
	 * this ply, so board.moveNumber never indexes past a row.
	 */
	private static final int MAX_PLY = 64;
	public Board board;
	public int bestMove;
	// Indexed by Board.scoreSquare: moves that caused cut-offs are tried first.
	private int[] historyTable = new int[4096];
	/**
	 * One list per ply, so a deeper call does not overwrite the list its caller is still walking.
	 * generateMoves must write at most 128 moves.
	 */
	private int[][] plyMoves = new int[MAX_PLY][128];
	private int[][] plyScores = new int[MAX_PLY][128];
	private long stopTime;
	private boolean timeUp;
	private int nodes;

	public void think(int seconds) {
		bestMove = board.randomBookMove();
		if (bestMove != 0) {
			return;
		}
		// Plies count from the root, which uses row 0.
		board.moveNumber = 0;
		for (int index = 0; index < historyTable.length; index++) {
			historyTable[index] = 0;
		}
		stopTime = System.currentTimeMillis() + seconds * 1000L;
		timeUp = false;
		nodes = 0;
		// Each depth starts from the last one's bestMove and history. A mate score ends deepening
		// early.
		for (int depth = 1; depth < MAX_PLY && !timeUp; depth++) {
			int score = searchRoot(depth);
			if (score > WIN_SCORE || score < -WIN_SCORE) {
				break;
			}
		}
	}

	private int searchRoot(int depth) {
		int[] moves = plyMoves[0];
		int count = board.generateMoves(moves);
		sortByHistory(moves, count);
		// The best move so far goes first, so a search cut short by time still has it scored.
		for (int index = 0; index < count; index++) {
			// Only one slot can match, and it swaps with slot 0.
			if (moves[index] == bestMove) {
				moves[index] = moves[0];
				moves[0] = bestMove;
			}
		}
		// Below every score, including getPly's mate scores.
		int alpha = -10000;
		int found = 0;
		for (int index = 0; index < count; index++) {
			int move = moves[index];
			if (!board.tryMove(move)) {
				continue;
			}
			int score = -search(depth - 1, -10000, -alpha, false);
			board.undoMove();
			// A move searched after time ran out got 0 from search, so it is dropped. The first
			// move is kept even then, since found is still 0.
			if (timeUp && found != 0) {
				break;
			}
			if (found == 0 || score > alpha) {
				alpha = score;
				found = move;
			}
		}
		// With no legal move, bestMove keeps what the last depth or the book left.
		if (found != 0) {
			bestMove = found;
		}
		return alpha;
	}

	private int search(int depth, int alpha, int beta, boolean afterPass) {
		if (depth <= 0) {
			return quiesce(alpha, beta);
		}
		if (checkTime()) {
			return 0;
		}
		// A repeated position ends the line with Board's own score instead of a search.
		int flags = board.repetitionFlags();
		if (flags > 0) {
			return board.quiescenceBonus(flags);
		}
		boolean inCheck = board.lastMoveThreatened();
		// Null move: with enough material, passing and still holding beta means a cut-off.
		if (!afterPass && !inCheck && depth >= 2 && board.isStrained()) {
			board.passTurn();
			int score = -search(depth - 3, -beta, 1 - beta, true);
			board.undoPass();
			// Unless isCritical, the cut-off is trusted only after a normal search 2 plies
			// shallower also holds beta.
			if (score >= beta && (board.isCritical() || search(depth - 2, beta - 1, beta, true) >= beta)) {
				return score;
			}
		}
		int ply = board.moveNumber;
		if (ply >= MAX_PLY) {
			return board.evaluate();
		}
		int[] moves = plyMoves[ply];
		int count = board.generateMoves(moves);
		sortByHistory(moves, count);
		// With no legal move this mate score is returned. At moveNumber 3 it is -997, so a slower
		// mate scores better for the mated side.
		int best = board.getPly();
		int bestAt = 0;
		for (int index = 0; index < count; index++) {
			int move = moves[index];
			int historyIndex = board.scoreSquare(move);
			if (!board.tryMove(move)) {
				continue;
			}
			int score = -search(depth - 1, -beta, -alpha, false);
			board.undoMove();
			if (score > best) {
				best = score;
				bestAt = historyIndex;
				if (score >= beta) {
					break;
				}
				if (score > alpha) {
					alpha = score;
				}
			}
		}
		// History is raised only if some legal move scored above the mate score. At depth 4 it
		// adds 16.
		if (best > board.getPly()) {
			historyTable[bestAt] += depth * depth;
		}
		return best;
	}

	// Captures only, or every move while in check, until the position is quiet.
	private int quiesce(int alpha, int beta) {
		int ply = board.moveNumber;
		if (ply >= MAX_PLY || checkTime()) {
			return board.evaluate();
		}
		boolean inCheck = board.lastMoveThreatened();
		// In check there is no standing pat: the mate score stands until a move escapes.
		int best = board.getPly();
		int[] moves = plyMoves[ply];
		int count;
		if (inCheck) {
			count = board.generateMoves(moves);
			sortByHistory(moves, count);
		} else {
			best = board.evaluate();
			if (best >= beta) {
				return best;
			}
			if (best > alpha) {
				alpha = best;
			}
			int[] scores = plyScores[ply];
			count = board.generateMovesScored(moves, scores);
			sortByScore(moves, scores, count);
		}
		for (int index = 0; index < count; index++) {
			if (!board.tryMove(moves[index])) {
				continue;
			}
			int score = -quiesce(-beta, -alpha);
			board.undoMove();
			if (score > best) {
				best = score;
				if (score >= beta) {
					break;
				}
				if (score > alpha) {
					alpha = score;
				}
			}
		}
		return best;
	}

	private boolean checkTime() {
		// The clock is read once every 1024 nodes. timeUp stays true until think resets it.
		if ((++nodes & 1023) == 0 && System.currentTimeMillis() > stopTime) {
			timeUp = true;
		}
		return timeUp;
	}

	private void sortByHistory(int[] moves, int count) {
		int[] scores = plyScores[board.moveNumber];
		for (int index = 0; index < count; index++) {
			scores[index] = historyTable[board.scoreSquare(moves[index])];
		}
		sortByScore(moves, scores, count);
	}

	// Insertion sort, highest score first.
	private static void sortByScore(int[] moves, int[] scores, int count) {
		for (int index = 1; index < count; index++) {
			int move = moves[index];
			int score = scores[index];
			int slot = index;
			// Strict < keeps equal scores in their generated order.
			for (; slot > 0 && scores[slot - 1] < score; slot--) {
				moves[slot] = moves[slot - 1];
				scores[slot] = scores[slot - 1];
			}
			moves[slot] = move;
			scores[slot] = score;
		}
	}
}
