import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.BitSet;

/** Holds numbered flags, and copies arrays of array objects deeply. */
public class ArrayUtil implements Cloneable, Serializable {
	/** The flags that are set; null while none is. */
	protected BitSet flags;

	public ArrayUtil() {
	}

	public void enableFlag(int i) {
		// The set is made on the first enable, so a never-flagged array holds none.
		if (flags == null)
			flags = new BitSet();
		flags.set(i);
	}

	public void disableFlag(int i) {
		// Without a set no flag is on, so there is nothing to clear.
		if (flags != null)
			flags.clear(i);
	}

	public boolean testFlag(int i) {
		return flags != null && flags.get(i);
	}

	/** The copy has flags of its own. */
	public Object clone() {
		try {
			// super.clone shares the BitSet; the copy gets its own, so flags set on it leave the
			// original unchanged.
			ArrayUtil copy = (ArrayUtil) super.clone();
			if (flags != null)
				copy.flags = (BitSet) flags.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reached: this class implements Cloneable.
			return null;
		}
	}

	/**
	 * Returns a new array of the same runtime type. Nested arrays are copied in turn, array objects
	 * are cloned, nulls stay null. A null array gives null.
	 */
	public static Object deepCopy(Object[] a) {
		if (a == null)
			return null;
		// The copy keeps the runtime component type, so an IntArray[] copy can be cast back to
		// IntArray[].
		Object[] copy = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length);
		for (int i = 0; i < a.length; i++) {
			if (a[i] instanceof Object[])
				copy[i] = deepCopy((Object[]) a[i]);
			else if (a[i] instanceof ArrayUtil)
				copy[i] = ((ArrayUtil) a[i]).clone();
			else
				copy[i] = a[i];
		}
		return copy;
	}
}
