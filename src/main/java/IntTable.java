/**
 * Opening book, moves: the reply stored beside each key of IntLookupTable, from square in the low
 * byte, to square in the next. The filler entries hold no move.
 */
public final class IntTable {
	public static final int[] values = new int[2074];

	static {
		int[] entries = {
			22842, 31081, 22842, 21812, 22842, 31081, 21812, 22842, 31081, 22356, 22842, 13363, 31081,
			21812, 22362, 14907, 21812, 31081, 22842, 21812, 22842, 21812, 22362, 22356
		};
		for (int index = 0; index < values.length; index++) {
			// 0 means no move. Engine.think searches whenever the book gives 0.
			values[index] = index < entries.length ? entries[index] : 0;
		}
	}
}
