/**
 * Opening book, keys: Board.hashHigh of each book position with the computer to move, sorted by
 * key >>> 1, one entry for each stored reply. The rest of the 2074 entries hold a key that sorts
 * last, so Board.binarySearch can read every index.
 */
public final class IntLookupTable {
	/**
	 * Index i pairs with IntTable.values[i] and BookWeights.weights[i]. Repeated keys are one
	 * position with several replies.
	 */
	public static final int[] values = new int[2074];

	static {
		int[] entries = {
			125970394, 125970394, 188616987, 188616987, 259939484, 259939484, 259939484, 487497102,
			487497102, 487497102, 1129922337, 1129922337, 1515282441, 1515282441, 1515282441,
			-714942140, -714942140, -714942140, -579403538, -579403538, -347054723, -347054723,
			-347054723, -347054723
		};
		for (int index = 0; index < values.length; index++) {
			// Filler -1 gives -1 >>> 1 = 2147483647, the largest shifted key, so it sorts last.
			values[index] = index < entries.length ? entries[index] : -1;
		}
	}
}
