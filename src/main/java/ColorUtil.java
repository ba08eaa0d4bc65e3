import java.awt.Color;
import java.util.StringTokenizer;

/**
 * A model object that holds a colour, as AxisScale holds a number, and static helpers for colours
 * and colour arrays.
 */
public class ColorUtil extends ModelBase {
	/** The channels of the colour, 0 to 255: red, green, blue. */
	public int[] data = new int[3];
	private Color color = Color.black;

	public ColorUtil(String name, Renderable parent) {
		setName(name);
		this.parent = parent;
	}

	public Color getColor() {
		return color;
	}

	/** Takes the colour and tells the listeners and the parent. */
	public void setColor(Color c) {
		// A null colour leaves both the colour and data unchanged.
		if (c == null)
			return;
		color = c;
		// A new array, so data always matches color even where an old reference to data is kept.
		data = new int[] {c.getRed(), c.getGreen(), c.getBlue()};
		update(this);
	}

	public Object clone() {
		ColorUtil copy = (ColorUtil) super.clone();
		// super.clone shares data; the copy gets its own channels.
		copy.data = data.clone();
		return copy;
	}

	/**
	 * Reads "r g b" with channels 0 to 255, or "#rrggbb". Returns null for any other text.
	 */
	public static Color parseColor(String s) {
		if (s == null)
			return null;
		s = s.trim();
		try {
			// The hex digits form one 24-bit RGB value, opaque, e.g. "#ff0000" is red.
			if (s.startsWith("#"))
				return new Color(Integer.parseInt(s.substring(1), 16));
			StringTokenizer t = new StringTokenizer(s, " ,\t\n\r");
			if (t.countTokens() != 3)
				return null;
			return new Color(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()),
				Integer.parseInt(t.nextToken()));
		} catch (IllegalArgumentException e) {
			// Bad digits throw NumberFormatException, channels outside 0 to 255 throw from Color;
			// both are IllegalArgumentException and give null.
			return null;
		}
	}

	/** The same array when the length matches, else a copy of n slots; new slots are null. */
	public static Color[] resize(Color[] a, int n) {
		if (a != null && a.length == n)
			return a;
		Color[] b = new Color[n];
		if (a != null)
			System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
		return b;
	}

	/** Copies n colours of src into dst (destination first). */
	public static void copyArray(Color[] dst, int dstPos, Color[] src, int srcPos, int n) {
		// The argument order differs from System.arraycopy, which takes the source first.
		System.arraycopy(src, srcPos, dst, dstPos, n);
	}

	/** A lighter shade of c, half way to white. */
	public static Color lighten(Color c) {
		// Each channel moves half way to 255, e.g. black gives 127 and white stays 255.
		return new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2);
	}

	/** c with its channels scaled by f, opaque. */
	public static Color darken(Color c, double f) {
		// f is clamped to 0..1, so the channels stay within 0 to 255 and Color does not throw;
		// alpha is dropped.
		f = Math.max(0, Math.min(1, f));
		return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
	}
}
