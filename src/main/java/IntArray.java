/** A vector of ints of any size: the vertex indices of a face or an edge, pixel rows. */
public class IntArray extends ArrayData {
	/** The values; its length is the size of the array. */
	public int[] data;

	public IntArray() {
		data = new int[0];
	}

	public IntArray(int n) {
		data = new int[n];
	}

	/** The two values a and b, e.g. an edge. */
	public IntArray(int a, int b) {
		data = new int[] {a, b};
	}

	public IntArray(int a, int b, int c, int d) {
		data = new int[] {a, b, c, d};
	}

	public int length() {
		return data.length;
	}

	/** Changes the size, keeping the values that fit; the same array is kept when the size is unchanged. */
	public void setLength(int n) {
		// An unchanged size keeps the same array, so references to data stay valid.
		if (data.length == n)
			return;
		int[] d = new int[n];
		// Values past n are dropped; new slots start at 0.
		System.arraycopy(data, 0, d, 0, Math.min(n, data.length));
		data = d;
	}

	public int get(int i) {
		return data[i];
	}

	public void set(int i, int value) {
		data[i] = value;
	}

	public void fill(int value) {
		java.util.Arrays.fill(data, value);
	}

	public void addValue(int value) {
		// Grows by one slot per call, copying all values each time.
		setLength(data.length + 1);
		data[data.length - 1] = value;
	}

	/** Takes the values and the size of a. */
	public void copyFrom(IntArray a) {
		// Copying onto itself changes nothing.
		if (a == this)
			return;
		setLength(a.data.length);
		// After setLength both arrays have the same length.
		System.arraycopy(a.data, 0, data, 0, data.length);
	}

	/** Copies n values of src into the array that this holds; a null src leaves it as it is. */
	public void setData(int[] src, int n) {
		if (src == null)
			return;
		setLength(n);
		// src must hold at least n values, or arraycopy throws.
		System.arraycopy(src, 0, data, 0, n);
	}

	public void setPair(int a, int b) {
		setIndices(new int[] {a, b});
	}

	public void setIndices(int a, int b, int c) {
		setIndices(new int[] {a, b, c});
	}

	public void setIndices(int a, int b, int c, int d) {
		setIndices(new int[] {a, b, c, d});
	}

	private void setIndices(int[] values) {
		setData(values, values.length);
	}

	public Object clone() {
		IntArray a = (IntArray) super.clone();
		// The clone gets its own values, not a shared data array.
		a.data = data.clone();
		return a;
	}

	/** Copies the values of n arrays of src into those of dst (destination first). */
	public static void copyArray(IntArray[] dst, int dstPos, IntArray[] src, int srcPos, int n) {
		for (int i = 0; i < n; i++) {
			// Null slots get new arrays; existing arrays are reused and only their values change.
			if (dst[dstPos + i] == null)
				dst[dstPos + i] = new IntArray();
			dst[dstPos + i].copyFrom(src[srcPos + i]);
		}
	}

	/** An array of n; the new slots hold arrays of length len. */
	public static IntArray[] resize(IntArray[] a, int n, int len) {
		// Taken before resize: slots below old keep their arrays and lengths, e.g. a of 2, n 5,
		// len 3 gives slots 2 to 4 of length 3.
		int old = a == null ? 0 : Math.min(a.length, n);
		IntArray[] b = resize(a, n);
		for (int i = old; i < n; i++)
			b[i].setLength(len);
		return b;
	}

	/** The same array when the length matches, else a copy of n slots; new slots hold empty arrays. */
	public static IntArray[] resize(IntArray[] a, int n) {
		// The same array comes back, not a copy, when no resize is needed.
		if (a != null && a.length == n)
			return a;
		IntArray[] b = new IntArray[n];
		int old = 0;
		if (a != null) {
			old = Math.min(a.length, n);
			// Kept slots share their IntArray objects with a.
			System.arraycopy(a, 0, b, 0, old);
		}
		for (int i = old; i < n; i++)
			b[i] = new IntArray();
		return b;
	}
}
