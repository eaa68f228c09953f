/**
 * Opening book, weights: how often Board.randomBookMove picks each stored reply against the
 * others of its position. The filler entries weigh nothing.
 */
public final class BookWeights {
	/**
	 * Same length and order as IntLookupTable.values and IntTable.values: weight i goes with reply
	 * i.
	 */
	public static final int[] weights = new int[2074];

	static {
		int[] entries = {
			3, 2, 3, 3, 4, 3, 2, 3, 3, 2, 4, 2, 4, 2, 2, 4, 3, 2, 4, 2, 5, 3, 2, 1
		};
		for (int index = 0; index < weights.length; index++) {
			weights[index] = index < entries.length ? entries[index] : 0;
		}
	}
}
