/**
 * RC4 key stream. Board seeds its hash keys from it, so the opening book's keys depend on the
 * exact bytes it gives.
 */
public final class KeyStreamSource {
	private byte[] state = new byte[256];
	private int x;
	private int y;

	public KeyStreamSource(byte[] key) {
		for (int index = 0; index < 256; index++) {
			state[index] = (byte) index;
		}
		// Key schedule: the key bytes are used in turn, repeating as often as needed.
		int j = 0;
		for (int index = 0; index < 256; index++) {
			// state bytes are signed, but & 255 still gives the sum modulo 256. An empty key
			// throws ArithmeticException.
			j = (j + state[index] + key[index % key.length]) & 255;
			swap(index, j);
		}
	}

	private void swap(int a, int b) {
		byte held = state[a];
		state[a] = state[b];
		state[b] = held;
	}

	private int nextByte() {
		x = (x + 1) & 255;
		y = (y + state[x]) & 255;
		swap(x, y);
		// & 255 turns the signed byte into 0..255.
		return state[(state[x] + state[y]) & 255] & 255;
	}

	// Joins the next four stream bytes, the first one as the lowest.
	public int nextInt() {
		int first = nextByte();
		int second = nextByte();
		int third = nextByte();
		int fourth = nextByte();
		// Bytes 1, 2, 3, 4 give 0x04030201.
		return first + (second << 8) + (third << 16) + (fourth << 24);
	}
}
