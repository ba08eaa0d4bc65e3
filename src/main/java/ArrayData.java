/** Base of the value arrays Vector3 and IntArray: a name and marks. */
public abstract class ArrayData extends ArrayUtil {
	/** Label of the array, e.g. the text shown at a vertex. */
	public String name;

	/** Marks the array with the flag i. */
	public void setMark(int i) {
		// Marks live in the shared flag set, so testFlag(i) reads them back.
		enableFlag(i);
	}
}
