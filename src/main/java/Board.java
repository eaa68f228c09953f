/*
 * Keeps a board position on a 16-by-16 square array and serves a game search: it generates and
 * checks moves, makes and unmakes them with incremental hashes and positional scores, and detects
 * repeated positions. tryMove, undoMove, passTurn and undoPass push and pop parallel history
 * arrays indexed by historyLength, so undo calls must mirror make calls in reverse order. tryMove,
 * restoreCells and placePiece change cells through updateCell, which keeps the two hash halves and
 * the two score totals in step with the cells. The usual setup is reset, then placePiece for each
 * piece, then resetHistory. randomBookMove looks hashHigh up in sorted external tables and picks a
 * stored move by weight.
 */
import java.util.Random;

public final class Board {
    /**
     * Square index is column + 16 * row (see squareFor). A side-0 piece is stored as 8 plus its
     * type 1–7 (9–15) and a side-1 piece as 16 plus its type (17–23), so masking with 8 or 16
     * tells the owner, and 0 marks an empty square.
     */
    public byte[] cells     = new byte[256];
    /**
     * Side to move, 0 or 1; switchSide flips it together with the side key, so the hashes include
     * it.
     */
    public int side;
    /**
     * Two independent 32-bit halves of the position hash, each an XOR of one key per occupied
     * square plus the side key; hashLow is compared in repetition checks and hashHigh is the book
     * key.
     */
    public int hashLow;
    public int hashHigh;
    /**
     * Running sum of ChessCanvas.pieceWeights for each side's pieces, updated by updateCell and
     * read by evaluate, isStrained and isCritical.
     */
    private int firstSideScore;
    private int secondSideScore;
    /**
     * historyLength counts used history slots; moveNumber counts moves and passes made and feeds
     * getPly and quiescenceBonus.
     */
    public int historyLength;
    public int moveNumber;
    private static Random random = new Random();
    private static int sideKeyLow;
    private static int sideKeyHigh;
    /**
     * Hash keys by piece table and square: tables 0–6 for side-0 types 1–7 and tables 7–13 for
     * side-1 types, filled by the static initializer.
     */
    private static int[][] zobristLow     = new int[14][256];
    private static int[][] zobristHigh     = new int[14][256];
    /**
     * Per-ply history, sized for 256 entries: the move made, the piece it captured (0 if none),
     * the hashLow before it, and whether it left the side then to move under threat. Slot 0 is a
     * sentinel with move 0, set by resetHistory.
     */
    private int[] historyMoves      = new int[256];
    private int[] historyCaptures   = new int[256];
    private int[] historyHashLow   = new int[256];
    private boolean[] historyThreatened = new boolean[256];
    /**
     * Steps of one column (±1) or one row (±16), and of one diagonal (±15, ±17).
     */
    private static int[] orthogonalOffsets = { -16, -1, 1, 16 };
    private static int[] diagonalOffsets = { -17, -15, 15, 17 };
    /**
     * Value by piece type (piece & 7), used only for capture-ordering scores; index 0 is unused.
     */
    private static int[] pieceValues = { 0, 50, 10, 10, 30, 40, 30, 20 };
    /**
     * Two jump targets per orthogonal leg direction, in the order of orthogonalOffsets; for leg
     * step -16 the targets are -33 and -31, one diagonal step beyond the leg square.
     */
    private static int[][] jumpOffsets = {
        {-33, -31},
        {-18, 14},
        {-14, 18},
        {31, 33}
    };
    /**
     * For each diagonal in diagonalOffsets order, the two squares from which a type-4 piece lands
     * on the origin with that diagonal neighbour as its leg; for -17 these are -33 (-17 - 16) and
     * -18 (-17 - 1).
     */
    private static int[][] guardOffsets = {
        {-33, -18},
        {-31, -14},
        {14, 31},
        {18, 33}
    };
    /**
     * palaceSquares marks two 3-by-3 blocks, columns 6–8 of rows 3–5 and of rows 10–12. The two
     * line tables are indexed by to - from + 256, so negative deltas fit.
     */
    private static byte[] palaceSquares = new byte[256];
    private static byte[] lineKindTable = new byte[512];
    private static byte[] lineStepTable = new byte[512];

    /**
     * Moves pack the origin in the low byte and the destination above it; from 0x97 to 0x87 packs
     * as 0x8797, so lowByte gives 0x97 and highByte 0x87.
     */
    public static final int lowByte(int value)
    {
        return value & 255;
    }

    public static final int highByte(int value)
    {
        return value >> 8;
    }

    /**
     * Makes a move unless it leaves the mover's type-1 piece threatened; on refusal, cells, scores
     * and hashes are put back and no history slot is used. The captured piece leaves through
     * updateCell before the mover lands, so its weight and hash key go with it.
     */
    public final boolean tryMove(int move)
    {
        // Stored before any change so repetitionFlagsAt sees the position the move started from; a
        // refused move leaves this slot to be overwritten.
        historyHashLow[historyLength] = hashLow;
        int from = lowByte(move);
        int to = highByte(move);
        int captured = cells[to];
        if (captured > 0)
            updateCell(to, captured, true);
        int piece = cells[from];
        updateCell(from, piece, true);
        updateCell(to, piece, false);
        // Checked for the mover before sides switch, so a move exposing one's own type-1 piece is
        // refused.
        if (hasThreat(side))
        {
            restoreCells(move, captured);
            return false;
        }
        switchSide();
        historyMoves[historyLength] = move;
        historyCaptures[historyLength] = captured;
        // Records whether the move put the opponent, now to move, under threat; repetitionFlagsAt
        // combines these flags.
        historyThreatened[historyLength] = hasThreat(side);
        historyLength++;
        moveNumber++;
        return true;
    }

    /**
     * The square is expected to be empty, because an old piece's weight and hash key are not taken
     * off here.
     */
    public final void placePiece(int square, int piece)
    {
        updateCell(square, piece, false);
    }

    /**
     * Clears cells, side, scores and hashes but leaves the history arrays, historyLength and
     * moveNumber; resetHistory sets those.
     */
    public final void reset()
    {
        side = 0;
        for (int i = 0; i < 256; i++)
            cells[i] = 0;

        firstSideScore = secondSideScore = 0;
        hashLow = hashHigh = 0;
    }

    /**
     * Sets or clears one square and applies the piece's weight and hash keys; removal subtracts
     * what adding added, and XOR undoes itself. When removing, piece must be the piece that was
     * there, since only it selects the table. Side-1 piece 21 (type 5) uses hash table (21 - 17) +
     * 7 = 11 and weight row 4 read at ChessCanvas.mirror(square); side-0 piece 13 uses table 4 and
     * weight row 4 read at the square itself.
     */
    private void updateCell(int square, int piece, boolean remove)
    {
        cells[square] = (byte)(remove ? 0 : piece);
        int table;
        if (piece < 16)
        {
            table = piece - 9;
            firstSideScore += remove ? -ChessCanvas.pieceWeights[table][square] :
                    ChessCanvas.pieceWeights[table][square];
        } else
        {
            table = (piece - 17) + 7;
            secondSideScore += remove ? -ChessCanvas.pieceWeights[table - 7][ChessCanvas.mirror(square)] :
                    ChessCanvas.pieceWeights[table - 7][ChessCanvas.mirror(square)];
        }
        hashLow ^= zobristLow[table][square];
        hashHigh ^= zobristHigh[table][square];
    }

    /**
     * Lists every pseudo-legal move of the side to move, quiet or capturing; whether the mover's
     * own type-1 piece is left threatened is tested by tryMove.
     */
    public final int generateMoves(int moves[])
    {
        return generateMovesScored(moves, null);
    }

    /**
     * With scores null, lists every destination that is empty or holds an enemy; with a scores
     * array, keeps captures only and scores each as victim value minus a penalty for the mover's
     * type (5, 1, 1, 1, 4, 4, 2 for types 1–7). A type-6 piece taking a type-5 piece scores 40 - 4
     * = 36. Returns how many entries were written; arrays must fit the largest count.
     */
    public final int generateMovesScored(int moves[], int scores[])
    {
        int count = 0;
        // ownMask is 8 or 16 and enemyMask is the other, so (piece & mask) tests ownership and is
        // 0 on empty squares.
        int ownMask = 8 + (side << 3);
        int enemyMask = 16 - (side << 3);
        for (int from = 0; from < 256; from++)
        {
            int piece = cells[from];
            if ((piece & ownMask) == 0)
                continue;
            // piece - ownMask is the type, 1–7.
            switch (piece - ownMask)
            {
            // Type 1: one orthogonal step, kept inside the palace blocks.
            case 1:
                for (int dir = 0; dir < 4; dir++)
                {
                    int to = from + orthogonalOffsets[dir];
                    if (!isPalaceSquare(to))
                        continue;
                    int occupant = cells[to];
                    if (scores == null)
                    {
                        if ((occupant & ownMask) == 0)
                        {
                            moves[count] = ChessCanvas.packPos(from, to);
                            count++;
                        }
                    } else
                    if ((occupant & enemyMask) != 0)
                    {
                        moves[count] = ChessCanvas.packPos(from, to);
                        scores[count] = pieceValue(occupant, 5);
                        count++;
                    }
                }

                break;

            // Type 2: one diagonal step inside the palace blocks.
            case 2:
                for (int dir = 0; dir < 4; dir++)
                {
                    int to = from + diagonalOffsets[dir];
                    if (!isPalaceSquare(to))
                        continue;
                    int occupant = cells[to];
                    if (scores == null)
                    {
                        if ((occupant & ownMask) == 0)
                        {
                            moves[count] = ChessCanvas.packPos(from, to);
                            count++;
                        }
                    } else
                    if ((occupant & enemyMask) != 0)
                    {
                        moves[count] = ChessCanvas.packPos(from, to);
                        scores[count] = pieceValue(occupant, 1);
                        count++;
                    }
                }

                break;

            // Type 3: two diagonal steps; the middle square must be empty and satisfy isCrossing
            // for the mover, which for side 0 means row 8 or higher.
            case 3:
                for (int dir = 0; dir < 4; dir++)
                {
                    int to = from + diagonalOffsets[dir];
                    if (!isOnBoard(to) || !isCrossing(to, side) || cells[to] != 0)
                        continue;
                    to += diagonalOffsets[dir];
                    int occupant = cells[to];
                    if (scores == null)
                    {
                        if ((occupant & ownMask) == 0)
                        {
                            moves[count] = ChessCanvas.packPos(from, to);
                            count++;
                        }
                    } else
                    if ((occupant & enemyMask) != 0)
                    {
                        moves[count] = ChessCanvas.packPos(from, to);
                        scores[count] = pieceValue(occupant, 1);
                        count++;
                    }
                }

                break;

            // Type 4: an orthogonal leg step followed by a diagonal step, giving two targets per
            // leg.
            case 4:
                for (int dir = 0; dir < 4; dir++)
                {
                    // a piece on the adjacent square blocks both jumps in this direction
                    if (cells[from + orthogonalOffsets[dir]] > 0)
                        continue;
                    for (int leg = 0; leg < 2; leg++)
                    {
                        int to = from + jumpOffsets[dir][leg];
                        if (!isOnBoard(to))
                            continue;
                        int occupant = cells[to];
                        if (scores == null)
                        {
                            if ((occupant & ownMask) == 0)
                            {
                                moves[count] = ChessCanvas.packPos(from, to);
                                count++;
                            }
                            continue;
                        }
                        if ((occupant & enemyMask) == 0)
                            continue;
                        moves[count] = ChessCanvas.packPos(from, to);
                        scores[count] = pieceValue(occupant, 1);
                        count++;
                    }

                }

                break;

            // Type 5: slides along a row or column up to the first occupied square, taken only if
            // it holds an enemy; in scored mode empty squares are passed without being listed.
            case 5:
                for (int dir = 0; dir < 4; dir++)
                {
                    int step = orthogonalOffsets[dir];
                    for (int to = from + step; isOnBoard(to);)
                    {
                        int occupant = cells[to];
                        if (occupant == 0)
                        {
                            if (scores == null)
                            {
                                moves[count] = ChessCanvas.packPos(from, to);
                                count++;
                            }
                            to += step;
                        } else
                        {
                            if ((occupant & enemyMask) != 0)
                            {
                                moves[count] = ChessCanvas.packPos(from, to);
                                if (scores != null)
                                    scores[count] = pieceValue(occupant, 4);
                                count++;
                            }
                            break;
                        }
                    }

                }

                break;

            // Type 6: moves like type 5 onto empty squares but captures only by jumping exactly
            // one piece of either side.
            case 6:
                for (int dir = 0; dir < 4; dir++)
                {
                    int step = orthogonalOffsets[dir];
                    int to;
                    for (to = from + step; isOnBoard(to) && cells[to] == 0; to += step)
                        if (scores == null)
                        {
                            moves[count] = ChessCanvas.packPos(from, to);
                            count++;
                        }

                    // skip the screen piece, then capture the first piece behind it
                    to += step;
                    for (; isOnBoard(to); to += step)
                    {
                        int occupant = cells[to];
                        // Empty squares between the screen and the target are passed over.
                        if (occupant <= 0)
                            continue;
                        if ((occupant & enemyMask) != 0)
                        {
                            moves[count] = ChessCanvas.packPos(from, to);
                            if (scores != null)
                                scores[count] = pieceValue(occupant, 4);
                            count++;
                        }
                        break;
                    }

                }

                break;

            // Type 7: one step along forwardSquare, plus single sideways steps when isSameSide
            // holds for the origin, which for side 0 means rows 0–7, the half forwardSquare leads
            // toward.
            case 7:
                int forward = forwardSquare(from, side);
                if (isOnBoard(forward))
                {
                    int occupant = cells[forward];
                    if (scores == null)
                    {
                        if ((occupant & ownMask) == 0)
                        {
                            moves[count] = ChessCanvas.packPos(from, forward);
                            count++;
                        }
                    } else
                    if ((occupant & enemyMask) != 0)
                    {
                        moves[count] = ChessCanvas.packPos(from, forward);
                        scores[count] = pieceValue(occupant, 2);
                        count++;
                    }
                }
                if (isSameSide(from, side))
                {
                    for (int sideStep = -1; sideStep <= 1; sideStep += 2)
                    {
                        int to = from + sideStep;
                        if (!isOnBoard(to))
                            continue;
                        int occupant = cells[to];
                        if (scores == null)
                        {
                            if ((occupant & ownMask) == 0)
                            {
                                moves[count] = ChessCanvas.packPos(from, to);
                                count++;
                            }
                        } else
                        if ((occupant & enemyMask) != 0)
                        {
                            moves[count] = ChessCanvas.packPos(from, to);
                            scores[count] = pieceValue(occupant, 2);
                            count++;
                        }
                    }

                }
                break;
            }
        }

        return count;
    }

    /**
     * Lists the moves of the given piece value from the given origin; the piece comes from the
     * argument rather than cells[from]. Quiet moves and captures are both listed, scores is not
     * written, and moves are packed the way lowByte and highByte unpack them.
     */
    public final int generateMovesFrom(int moves[], int scores[], int piece, int from)
    {
        int count = 0;
        int ownMask = 8 + (side << 3);
        int enemyMask = 16 - (side << 3);
        // A piece not owned by the side to move yields no moves.
        if ((piece & ownMask) != 0)
            switch (piece - ownMask)
            {
            default:
                break;

            case 1:
                for (int dir = 0; dir < 4; dir++)
                {
                    int to = from + orthogonalOffsets[dir];
                    if (!isPalaceSquare(to))
                        continue;
                    int occupant = cells[to];
                    if ((occupant & ownMask) != 0)
                        continue;
                    moves[count] = from + (to << 8);
                    count++;
                }

                break;

            case 2:
                for (int dir = 0; dir < 4; dir++)
                {
                    int to = from + diagonalOffsets[dir];
                    if (!isPalaceSquare(to))
                        continue;
                    int occupant = cells[to];
                    if ((occupant & ownMask) != 0)
                        continue;
                    moves[count] = from + (to << 8);
                    count++;
                }

                break;

            case 3:
                for (int dir = 0; dir < 4; dir++)
                {
                    int to = from + diagonalOffsets[dir];
                    if (!isOnBoard(to) || !isCrossing(to, side) || cells[to] != 0)
                        continue;
                    to += diagonalOffsets[dir];
                    int occupant = cells[to];
                    if ((occupant & ownMask) != 0)
                        continue;
                    moves[count] = from + (to << 8);
                    count++;
                }

                break;

            case 4:
                for (int dir = 0; dir < 4; dir++)
                {
                    if (cells[from + orthogonalOffsets[dir]] > 0)
                        continue;
                    for (int leg = 0; leg < 2; leg++)
                    {
                        int to = from + jumpOffsets[dir][leg];
                        if (!isOnBoard(to))
                            continue;
                        int occupant = cells[to];
                        if ((occupant & ownMask) != 0)
                            continue;
                        moves[count] = from + (to << 8);
                        count++;
                    }

                }

                break;

            case 5:
                for (int dir = 0; dir < 4; dir++)
                {
                    int step = orthogonalOffsets[dir];
                    for (int to = from + step; isOnBoard(to);)
                    {
                        int occupant = cells[to];
                        if (occupant == 0)
                        {
                            moves[count] = from + (to << 8);
                            count++;
                            to += step;
                        } else
                        {
                            if ((occupant & enemyMask) != 0)
                            {
                                moves[count] = from + (to << 8);
                                count++;
                            }
                            break;
                        }
                    }

                }

                break;

            case 6:
                for (int dir = 0; dir < 4; dir++)
                {
                    int step = orthogonalOffsets[dir];
                    int to;
                    for (to = from + step; isOnBoard(to) && cells[to] == 0; to += step)
                    {
                        moves[count] = from + (to << 8);
                        count++;
                    }

                    to += step;
                    for (; isOnBoard(to); to += step)
                    {
                        int occupant = cells[to];
                        if (occupant <= 0)
                            continue;
                        if ((occupant & enemyMask) != 0)
                        {
                            moves[count] = from + (to << 8);
                            count++;
                        }
                        break;
                    }

                }

                break;

            case 7:
                int forward = forwardSquare(from, side);
                if (isOnBoard(forward))
                {
                    int occupant = cells[forward];
                    if ((occupant & ownMask) == 0)
                    {
                        moves[0] = from + (forward << 8);
                        count++;
                    }
                }
                if (isSameSide(from, side))
                {
                    for (int sideStep = -1; sideStep <= 1; sideStep += 2)
                    {
                        int to = from + sideStep;
                        if (!isOnBoard(to))
                            continue;
                        int occupant = cells[to];
                        if ((occupant & ownMask) == 0)
                        {
                            moves[count] = from + (to << 8);
                            count++;
                        }
                    }

                }
                break;
            }
        return count;
    }

    /**
     * Checks a packed move against the movement rules of the side to move through the delta
     * tables, without generating moves; it does not test whether the mover's type-1 piece is left
     * threatened.
     */
    public final boolean isValidMove(int move)
    {
        int from = lowByte(move);
        int to = highByte(move);
        int piece = cells[from];
        int ownMask = 8 + (side << 3);
        // The origin must hold a piece of the side to move and the destination must not hold one
        // of its own.
        if ((piece & ownMask) == 0)
            return false;
        int target = cells[to];
        if ((target & ownMask) != 0)
            return false;
        int square;
        switch (piece - ownMask)
        {
        // lineKindTable holds 1 for deltas ±1 and ±16, 2 for ±15 and ±17, and 3 for ±30 and ±34;
        // from 0x57 to 0x47 is delta -16, index 240, kind 1.
        case 1:
            if (isPalaceSquare(to) && lineKindTable[(to - from) + 256] == 1)
                return true;
            return false;

        case 2:
            if (isPalaceSquare(to) && lineKindTable[(to - from) + 256] == 2)
                return true;
            return false;

        // Both squares must share bit 128, the delta must be a double diagonal and the midpoint
        // (from + to) / 2 must be empty; from 0xA7 to 0xC9 is delta 34, kind 3, midpoint 0xB8.
        case 3:
            if (((from ^ to) & 128) != 0)
                return false;
            return lineKindTable[(to - from) + 256] == 3 && cells[(from + to) / 2] == 0;

        // Type 4: for delta -33 the step table gives -16, so the move needs from - 16 empty; a
        // delta with no entry makes square equal from and is refused.
        case 4:
            // the step table gives the blocking leg square, or 0 for a non-jump
            return (square = from + lineStepTable[(to - from) + 256]) != from && cells[square] == 0;

        // Types 5 and 6 need a shared row (equal high nibble) or column (equal low nibble); the
        // scan stops at the destination or at the first occupied square before it.
        case 5:
        case 6:
            int step;
            if (((from ^ to) & 240) == 0)
            {
                step = to < from ? -1 : 1;
            } else
            if (((from ^ to) & 15) == 0)
                step = to < from ? -16 : 16;
            else
                return false;
            for (square = from + step; square != to && cells[square] == 0; square += step);
            // A clear path allows a move to an empty square for both types, but a capture only for
            // type 5.
            if (square == to)
                return target == 0 || piece - ownMask == 5;
            // For type 6 with an occupied target, the blocker found is the screen, and the rest of
            // the path up to the target must be empty.
            if (target > 0 && piece - ownMask == 6)
            {
                for (square += step; square != to && cells[square] == 0; square += step);
                return square == to;
            } else
            {
                return false;
            }

        case 7:
            // Sideways moves are checked against the half of the destination. Forward moves are
            // checked with forwardSquare.
            if (isSameSide(to, side) && (to == from - 1 || to == from + 1))
                return true;
            // For side 0 the forward destination from 0x97 is 0x87; for side 1 it is 0xA7.
            return to == forwardSquare(from, side);
        }
        return false;
    }

    /**
     * Reports whether a type-1 piece of forSide is attacked: by an enemy type 7 ahead or beside
     * it, by an enemy type 4 whose leg square is the empty diagonal neighbour, by an enemy type 5
     * or type 1 as the first piece on a line, or by an enemy type 6 with exactly one piece
     * between. All 256 squares are scanned for forSide's type-1 pieces.
     */
    private boolean hasThreat(int forSide)
    {
        int ownMask = 8 + (forSide << 3);
        int enemyMask = 16 - (forSide << 3);
        for (int square = 0; square < 256; square++)
        {
            if (cells[square] != ownMask + 1)
                continue;
            // forwardSquare is one row toward this side's forward direction, so a type-7 enemy there
            // or directly beside attacks the type-1 piece.
            if (cells[forwardSquare(square, forSide)] == enemyMask + 7)
                return true;
            for (int sideStep = -1; sideStep <= 1; sideStep += 2)
                if (cells[square + sideStep] == enemyMask + 7)
                    return true;

            // Type-4 attackers: an occupied diagonal neighbour blocks both jumps passing through
            // it.
            for (int dir = 0; dir < 4; dir++)
            {
                if (cells[square + diagonalOffsets[dir]] != 0)
                    continue;
                for (int leg = 0; leg < 2; leg++)
                {
                    int attacker = cells[square + guardOffsets[dir][leg]];
                    if (attacker == enemyMask + 4)
                        return true;
                }

            }

            // Line attackers: the first loop finds the nearest piece, and two type-1 pieces facing
            // each other on an open line count as a threat.
            for (int dir = 0; dir < 4; dir++)
            {
                int step = orthogonalOffsets[dir];
                int pos;
                for (pos = square + step; isOnBoard(pos); pos += step)
                {
                    int attacker = cells[pos];
                    if (attacker <= 0)
                        continue;
                    if (attacker == enemyMask + 5 || attacker == enemyMask + 1)
                        return true;
                    break;
                }

                // Step past that nearest piece, which acts as a screen, and look for an enemy type
                // 6 as the next piece.
                pos += step;
                while (isOnBoard(pos))
                {
                    int attacker = cells[pos];
                    if (attacker <= 0)
                    {
                        pos += step;
                        continue;
                    }
                    if (attacker == enemyMask + 6)
                        return true;
                    break;
                }
            }

        }

        return false;
    }

    // keys are compared without their lowest bit
    private static int binarySearch(int key, int table[], int start, int end)
    {
        int low = 0, high = 2073;
        while (low <= high)
        {
            int mid = (low + high) / 2;
            if ((table[mid] >>> 1) < (key >>> 1))
                low = mid + 1;
            else
            if ((table[mid] >>> 1) > (key >>> 1))
                high = mid - 1;
            else
                return mid;
        }

        return -1;
    }

    /**
     * Looks the position up by hashHigh and returns a weighted random pick among matching book
     * moves that pass isValidMove, or 0 when nothing matches or the weights sum to 0.
     * IntLookupTable.values, IntTable.values and BookWeights.weights share indices.
     */
    public final int randomBookMove()
    {
        boolean mirrored = false;
        int key = hashHigh;
        int index;
        if ((index = binarySearch(key, IntLookupTable.values, 0, 2074)) < 0)
        {
            // retry with the position mirrored left to right
            mirrored = true;
            // The mirrored board maps column c to 14 - c (mirrorSquare), so column 3 becomes 11
            // and column 7 stays; its side is set to match, so the side key enters its hash the
            // same way.
            Board mirrorBoard = new Board();
            mirrorBoard.reset();
            for (int square = 0; square < 256; square++)
            {
                int piece;
                if ((piece = cells[square]) <= 0)
                    continue;
                int mirroredSquare = mirrorSquare(square);
                mirrorBoard.updateCell(mirroredSquare, piece, false);
            }

            if (side == 1)
                mirrorBoard.switchSide();
            key = mirrorBoard.hashHigh;
            index = binarySearch(key, IntLookupTable.values, 0, 2074);
        }
        if (index < 0)
            return 0;
        int entry;
        // Steps back to the first entry equal to the key, because the search may land mid-run.
        for (entry = index - 1; entry >= 0 && IntLookupTable.values[entry] == key; entry--);
        int candidates[] = new int[128];
        int weights[] = new int[128];
        int totalWeight = 0;
        int candidateCount = 0;
        for (entry++; entry < 2074 && IntLookupTable.values[entry] == key; entry++)
        {
            int move;
            // Moves stored for the mirrored position map back through mirrorSquare, which is its
            // own inverse.
            if (mirrored)
            {
                int stored = IntTable.values[entry];
                move = lowByte(stored);
                int to = highByte(stored);
                move = mirrorSquare(move);
                to = mirrorSquare(to);
                move += to << 8;
            } else
            {
                move = IntTable.values[entry];
            }
            // Book moves that fail isValidMove on the current cells are dropped, and at most 128
            // candidates are kept.
            if (!isValidMove(move))
                continue;
            candidates[candidateCount] = move;
            weights[candidateCount] = BookWeights.weights[entry];
            totalWeight += weights[candidateCount];
            if (++candidateCount == 128)
                break;
        }

        if (totalWeight == 0)
            return 0;
        // pick falls in 0 to totalWeight - 1 and the loop subtracts weights until pick goes
        // negative; with weights 3 and 5, picks 0–2 return the first candidate and 3–7 the second.
        int pick = (int)Math.abs(random.nextLong() % totalWeight);
        int chosen;
        for (chosen = 0; chosen < candidateCount && (pick -= weights[chosen]) >= 0; chosen++);
        return candidates[chosen];
    }

    /**
     * Flips the side and XORs the side key into both hash halves, so two calls restore the hashes.
     */
    private void switchSide()
    {
        side = 1 - side;
        hashLow ^= sideKeyLow;
        hashHigh ^= sideKeyHigh;
    }

    /**
     * Starts a fresh history whose slot-0 move 0 stops repetitionFlagsAt; the threat flag is read
     * from the current cells, so the call belongs after the pieces are placed.
     */
    public final void resetHistory()
    {
        historyCaptures[0] = 0;
        historyMoves[0] = 0;
        historyThreatened[0] = hasThreat(side);
        historyLength = 1;
        moveNumber = 0;
    }

    /**
     * Undoes a move's cell changes: the mover leaves the destination, returns to the origin, and
     * any captured piece goes back on the destination, each through updateCell so hashes and
     * scores follow.
     */
    private void restoreCells(int move, int captured)
    {
        int from = lowByte(move);
        int to = highByte(move);
        int piece = cells[to];
        updateCell(to, piece, true);
        updateCell(from, piece, false);
        if (captured > 0)
            updateCell(to, captured, false);
    }

    private static boolean isOnBoard(int square)
    {
        return ChessCanvas.passable[square] != 0;
    }

    /**
     * One row toward the far side: square - 16 + 32 * forSide, so 0x97 gives 0x87 for side 0 and
     * 0xA7 for side 1.
     */
    private static int forwardSquare(int square, int forSide)
    {
        return square - 16 + (forSide << 5);
    }

    /**
     * The ownership mask used in move generation: 8 for side 0, 16 for side 1.
     */
    public static final int sideMask(int forSide)
    {
        return 8 + (forSide << 3);
    }

    public static final int squareFor(int column, int row)
    {
        return column + (row << 4);
    }

    private static boolean isPalaceSquare(int square)
    {
        return palaceSquares[square] != 0;
    }

    /**
     * True when the square's bit 128 (rows 8–15) differs from the side's bit, which means rows
     * 8–15 for side 0 and rows 0–7 for side 1; isSameSide is its complement.
     */
    public static final boolean isCrossing(int square, int forSide)
    {
        return (square & 128) != forSide << 7;
    }

    private static boolean isSameSide(int square, int forSide)
    {
        return (square & 128) == forSide << 7;
    }

    /**
     * piece & 7 gives the type under either side's encoding, so 21 & 7 = 5 reads value 40.
     */
    private static int pieceValue(int piece, int penalty)
    {
        return pieceValues[piece & 7] - penalty;
    }

    /**
     * Packs the moving piece code less 8 above the destination: piece 13 moving to 0x55 gives (5
     * << 8) + 85 = 1365, and side-1 pieces give 9–15 in the upper part.
     */
    public final int scoreSquare(int move)
    {
        return ((cells[lowByte(move)] - 8) << 8) + highByte(move);
    }

    /**
     * moveNumber offset by 1000, so it is negative until 1000 moves and passes have been counted.
     */
    public final int getPly()
    {
        return moveNumber - 1000;
    }

    /**
     * Score from the side to move's view: its weight total minus the opponent's, plus a constant
     * 3.
     */
    public final int evaluate()
    {
        return (side != 0 ? secondSideScore - firstSideScore : firstSideScore - secondSideScore) + 3;
    }

    /**
     * A null move: takes a history slot with move 0 and capture 0, which also ends any repetition
     * walk at this ply, and flips the side without touching cells.
     */
    public final void passTurn()
    {
        historyHashLow[historyLength] = hashLow;
        switchSide();
        historyMoves[historyLength] = historyCaptures[historyLength] = 0;
        historyThreatened[historyLength] = false;
        historyLength++;
        moveNumber++;
    }

    /**
     * isStrained and isCritical test only the side to move's own weight total, above 120 and above
     * 300.
     */
    public final boolean isStrained()
    {
        return (side != 0 ? secondSideScore : firstSideScore) > 120;
    }

    public final boolean isCritical()
    {
        return (side != 0 ? secondSideScore : firstSideScore) > 300;
    }

    /**
     * Threat flag of the latest history slot: whether the side to move was left under threat; with
     * historyLength 1 it is the flag set by resetHistory.
     */
    public final boolean lastMoveThreatened()
    {
        return historyThreatened[historyLength - 1];
    }

    /**
     * Flag bit 2 adds getPly and bit 4 subtracts it; when the sum is 0, including when both bits
     * are set, the result is +20 on an odd moveNumber and -20 on an even one. Flags 2 at
     * moveNumber 10 give 10 - 1000 = -990.
     */
    public final int quiescenceBonus(int flags)
    {
        int plusFlag = flags & 2;
        int minusFlag = flags & 4;
        int bonus = (plusFlag != 0 ? getPly() : 0) + (minusFlag != 0 ? -getPly() : 0);
        if (bonus != 0)
            return bonus;
        else
            return (moveNumber & 1) != 0 ? 20 : -20;
    }

    /**
     * Reverses passTurn by dropping the history slot and flipping the side back.
     */
    public final void undoPass()
    {
        if (historyLength > 0)
            historyLength--;
        else
            historyLength = 0;
        moveNumber--;
        switchSide();
    }

    /**
     * Reverses tryMove; historyLength is decremented first, so the entries read at the new
     * historyLength are those of the move being undone.
     */
    public final void undoMove()
    {
        if (historyLength > 0)
            historyLength--;
        else
            historyLength = 0;
        if (moveNumber > 0)
            moveNumber--;
        else
            moveNumber = 0;
        switchSide();
        restoreCells(historyMoves[historyLength], historyCaptures[historyLength]);
    }

    /**
     * Finds the first earlier repetition of the current position.
     */
    public final int repetitionFlags()
    {
        return repetitionFlagsAt(1);
    }

    /**
     * Walks back from the latest move while moves are quiet (no capture, not a pass or the slot-0
     * sentinel), comparing every second slot, whose stored hashLow had the same side to move. On
     * the count-th match it returns 1, plus 2 if every move checked by the side now to move gave a
     * threat, plus 4 if every move by the opponent did; 0 means no match. After four quiet moves
     * where only the current mover's moves threatened, the result is 3.
     */
    public final int repetitionFlagsAt(int count)
    {
        int remaining = count;
        boolean alternate = false;
        boolean oddThreatened = true;
        boolean evenThreatened = true;
        // An empty history is treated as holding only slot 0.
        if (historyLength == 0)
            historyLength = 1;
        // walk back through quiet moves, looking for the current position
        for (int ply = historyLength - 1; ply >= 0 && historyMoves[ply] > 0 && historyCaptures[ply] == 0; ply--)
        {
            if (alternate)
            {
                oddThreatened = oddThreatened && historyThreatened[ply];
                if (historyHashLow[ply] == hashLow && --remaining == 0)
                    return 1 + (oddThreatened ? 2 : 0) + (evenThreatened ? 4 : 0);
            } else
            {
                evenThreatened = evenThreatened && historyThreatened[ply];
            }
            alternate = !alternate;
        }

        return 0;
    }

    /**
     * Reflects a square across column 7 within its row, column c becoming 14 - c; 0x93 maps to
     * 0x9B.
     */
    private static int mirrorSquare(int square)
    {
        return (square & -16) + (14 - (square & 15));
    }

    public static final int rowOf(int square)
    {
        return square >> 4;
    }

    public static final int columnOf(int square)
    {
        return square & 15;
    }

    /**
     * True when no generated move survives tryMove, either because none exists or because each
     * leaves the mover's type-1 piece threatened; the first move that succeeds is undone at once,
     * leaving the position unchanged.
     */
    public final boolean isBlocked()
    {
        int moves[] = new int[128];
        int count = generateMovesScored(moves, null);
        for (int index = 0; index < count; index++)
            if (tryMove(moves[index]))
            {
                undoMove();
                return false;
            }

        return true;
    }

    /**
     * Fills the palace map, the delta tables used by isValidMove, and the hash keys.
     */
    static 
    {
        palaceSquares[54] = 1;
        palaceSquares[55] = 1;
        palaceSquares[56] = 1;
        palaceSquares[70] = 1;
        palaceSquares[71] = 1;
        palaceSquares[72] = 1;
        palaceSquares[86] = 1;
        palaceSquares[87] = 1;
        palaceSquares[88] = 1;
        palaceSquares[166] = 1;
        palaceSquares[167] = 1;
        palaceSquares[168] = 1;
        palaceSquares[182] = 1;
        palaceSquares[183] = 1;
        palaceSquares[184] = 1;
        palaceSquares[198] = 1;
        palaceSquares[199] = 1;
        palaceSquares[200] = 1;
        lineKindTable[222] = 3;
        lineKindTable[226] = 3;
        lineKindTable[239] = 2;
        lineKindTable[240] = 1;
        lineKindTable[241] = 2;
        lineKindTable[255] = 1;
        lineKindTable[257] = 1;
        lineKindTable[271] = 2;
        lineKindTable[272] = 1;
        lineKindTable[273] = 2;
        lineKindTable[286] = 3;
        lineKindTable[290] = 3;
        lineStepTable[223] = -16;
        lineStepTable[225] = -16;
        lineStepTable[238] = -1;
        lineStepTable[242] = 1;
        lineStepTable[270] = -1;
        lineStepTable[274] = 1;
        lineStepTable[287] = 16;
        lineStepTable[289] = 16;
        System.out.println("RC4--------------------memory-------------------- :: " + Runtime.getRuntime().freeMemory());
        // hash keys come from a key stream with a fixed key, so they are the same on every run
        KeyStreamSource rc4 = new KeyStreamSource(new byte[1]);
        System.out.println("RC4----4----------------memory-------------------- :: " + Runtime.getRuntime().freeMemory());
        // Each key takes two of every three stream values, the middle one discarded, in a fixed
        // order: side keys first, then tables 0–13 square by square. The book lookup compares
        // hashHigh with stored values, so the order and count of draws here decide whether any
        // entry can match.
        sideKeyLow = rc4.nextInt();
        rc4.nextInt();
        sideKeyHigh = rc4.nextInt();
        for (int table = 0; table < 14; table++)
        {
            for (int square = 0; square < 256; square++)
            {
                zobristLow[table][square] = rc4.nextInt();
                rc4.nextInt();
                zobristHigh[table][square] = rc4.nextInt();
            }

        }

    }
}
