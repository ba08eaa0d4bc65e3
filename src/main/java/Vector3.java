/**
 * A vector of doubles of any size: points and directions in 2, 3 or 4 (homogeneous) dimensions,
 * and lists of values such as one value per vertex.
 */
public class Vector3 extends ArrayData {
	/** The components; its length is the size of the vector. */
	public double[] data;
	private int index, role;

	public Vector3() {
		data = new double[0];
	}

	public Vector3(int n) {
		data = new double[n];
	}

	/** A vector with the one component x. */
	public Vector3(double x) {
		data = new double[] {x};
	}

	public Vector3(double x, double y) {
		data = new double[] {x, y};
	}

	public Vector3(double x, double y, double z) {
		data = new double[] {x, y, z};
	}

	public Vector3(double x, double y, double z, double w) {
		data = new double[] {x, y, z, w};
	}

	/** The number of components. */
	public int size() {
		return data.length;
	}

	/** The number of components, as size(); the Euclidean length is magnitude(). */
	public int length() {
		return data.length;
	}

	public double magnitude() {
		return Math.sqrt(lengthSquared());
	}

	public double lengthSquared() {
		return dot(this, this);
	}

	/** Changes the size, keeping the values that fit; new components are 0. */
	public void setSize(int n) {
		data = ArrayUtils.resize(data, n);
	}

	public double getComponent(int i) {
		return data[i];
	}

	public void setEntry(int i, double value) {
		data[i] = value;
	}

	public void set(double x, double y, double z) {
		data[0] = x;
		data[1] = y;
		data[2] = z;
	}

	public void set(double x, double y, double z, double w) {
		set(x, y, z);
		data[3] = w;
	}

	public void fill(double value) {
		java.util.Arrays.fill(data, value);
	}

	/** True when some component is not 0. */
	public boolean isNonZero() {
		for (int i = 0; i < data.length; i++)
			if (data[i] != 0)
				return true;
		return false;
	}

	/** Takes the values and the size of v; null leaves this as it is. */
	public void copy(Vector3 v) {
		// Returning on this avoids copying a vector onto itself. A null v leaves both the size and
		// the values unchanged.
		if (v == null || v == this)
			return;
		// The array is replaced only when the sizes differ, so a vector that already has v's size
		// keeps its own array.
		if (data.length != v.data.length)
			data = new double[v.data.length];
		System.arraycopy(v.data, 0, data, 0, data.length);
	}

	/** Copies n values of src from srcStart on into this from dst on. */
	public void copyFrom(int dst, Vector3 src, int srcStart, int n) {
		System.arraycopy(src.data, srcStart, data, dst, n);
	}

	public Object clone() {
		Vector3 v = (Vector3) super.clone();
		// The components get an array of their own, so later changes to the clone never reach this
		// vector.
		v.data = data.clone();
		return v;
	}

	public static Vector3 copyOf(Vector3 v) {
		return (Vector3) v.clone();
	}

	/** Copies the values of n vectors of src into those of dst (destination first). */
	public static void copyArray(Vector3[] dst, int dstPos, Vector3[] src, int srcPos, int n) {
		for (int i = 0; i < n; i++) {
			// Missing destination slots are created first. A null source leaves such a slot at
			// size 0, because copy ignores null.
			if (dst[dstPos + i] == null)
				dst[dstPos + i] = new Vector3();
			dst[dstPos + i].copy(src[srcPos + i]);
		}
	}

	/** An array of n vectors, each of size dim; the vectors that are kept are sized to dim too. */
	public static Vector3[] resize(Vector3[] a, int n, int dim) {
		Vector3[] b = resize(a, n);
		for (int i = 0; i < n; i++) {
			if (b[i] == null)
				b[i] = new Vector3(dim);
			else if (b[i].size() != dim)
				b[i].setSize(dim);
		}
		return b;
	}

	/** The same array when the length matches, else a copy of n slots; new slots are null. */
	public static Vector3[] resize(Vector3[] a, int n) {
		// Callers may get back the very array they passed, so they must not treat the result as a
		// fresh array.
		if (a != null && a.length == n)
			return a;
		Vector3[] b = new Vector3[n];
		if (a != null)
			System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
		return b;
	}

	public static void fill(Vector3[] a, double value) {
		for (int i = 0; i < a.length; i++)
			if (a[i] != null)
				a[i].fill(value);
	}

	public static void setAll(Vector3[] a, Vector3 v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == null)
				a[i] = new Vector3();
			// Each slot gets its own copy of v rather than a shared reference.
			a[i].copy(v);
		}
	}

	/** Puts the smallest value of each component of a[0..n-1] into r; r keeps its size. */
	public static void minInto(Vector3 r, Vector3[] a, int n) {
		extremeInto(r, a, n, -1);
	}

	/** Puts the largest value of each component of a[0..n-1] into r; r keeps its size. */
	public static void maxInto(Vector3 r, Vector3[] a, int n) {
		extremeInto(r, a, n, 1);
	}

	/**
	 * Slot 0 seeds r. After that, sign -1 takes a value when it is smaller: a = 2 and r = 5 give
	 * -1 * (2 - 5) = 3 > 0. When n is 0, r is unchanged. Components past the shorter of r and a[i]
	 * are never touched.
	 */
	private static void extremeInto(Vector3 r, Vector3[] a, int n, int sign) {
		for (int i = 0; i < n; i++)
			for (int j = 0; j < Math.min(r.data.length, a[i].data.length); j++)
				if (i == 0 || sign * (a[i].data[j] - r.data[j]) > 0)
					r.data[j] = a[i].data[j];
	}

	public void add(Vector3 v) {
		// This vector's size sets the loop, so v must have at least as many components.
		for (int i = 0; i < data.length; i++)
			data[i] += v.data[i];
	}

	/** this = a + b */
	public void add(Vector3 a, Vector3 b) {
		blend(1, a, 1, b);
	}

	public void subtract(Vector3 v) {
		for (int i = 0; i < data.length; i++)
			data[i] -= v.data[i];
	}

	/** this = a - b */
	public void subtract(Vector3 a, Vector3 b) {
		blend(1, a, -1, b);
	}

	/** A new vector a - b. */
	public static Vector3 difference(Vector3 a, Vector3 b) {
		return linearCombination(1, a, -1, b);
	}

	/** this = a + s*b */
	public void lerpFrom(Vector3 a, double s, Vector3 b) {
		blend(1, a, s, b);
	}

	/** this = s*a + t*b */
	public void blend(double s, Vector3 a, double t, Vector3 b) {
		// The result takes a's size, and b must be at least that long. Aliasing a is fine, because
		// each index is read before it is written.
		if (data.length != a.data.length)
			data = new double[a.data.length];
		for (int i = 0; i < data.length; i++)
			data[i] = s * a.data[i] + t * b.data[i];
	}

	/** A new vector s*a + t*b. */
	public static Vector3 linearCombination(double s, Vector3 a, double t, Vector3 b) {
		Vector3 r = new Vector3(a.data.length);
		r.blend(s, a, t, b);
		return r;
	}

	public void scale(double s) {
		for (int i = 0; i < data.length; i++)
			data[i] *= s;
	}

	public static double dot(Vector3 a, Vector3 b) {
		double sum = 0;
		// Only the shorter length counts, so the w of a homogeneous vector is ignored: (1,2,3)
		// with (1,1,1,5) gives 6.
		int n = Math.min(a.data.length, b.data.length);
		for (int i = 0; i < n; i++)
			sum += a.data[i] * b.data[i];
		return sum;
	}

	public static double dist(Vector3 a, Vector3 b) {
		return difference(a, b).magnitude();
	}

	/** Scales to length 1; a vector of (nearly) no length is left as it is and gives false. */
	public boolean normalize() {
		double len = magnitude();
		if (len < 1e-10)
			return false;
		scale(1 / len);
		return true;
	}

	/** this = a x b */
	public void setCross(Vector3 a, Vector3 b) {
		// The results go into locals before anything is written, so this vector may be a or b.
		double x = a.data[1] * b.data[2] - a.data[2] * b.data[1];
		double y = a.data[2] * b.data[0] - a.data[0] * b.data[2];
		double z = a.data[0] * b.data[1] - a.data[1] * b.data[0];
		// Larger vectors keep their extra components; only components 0 to 2 are overwritten.
		if (data.length < 3)
			setSize(3);
		set(x, y, z);
	}

	/** Puts the part of this that is orthogonal to b into out (a new vector if null) and returns it. */
	public Vector3 orthogonalPart(Vector3 out, Vector3 b) {
		if (out == null)
			out = new Vector3(3);
		double bb = dot(b, b);
		out.copy(this);
		// This subtracts the projection onto b. For this = (1,1,0) and b = (2,0,0): the dot is 2
		// and bb is 4, so (1,1,0) - 0.5*(2,0,0) = (0,1,0). When b has no length, out stays a plain
		// copy.
		if (bb > 0)
			out.lerpFrom(this, -dot(this, b) / bb, b);
		return out;
	}

	/** A new vector a x b. */
	public static Vector3 cross(Vector3 a, Vector3 b) {
		Vector3 r = new Vector3(3);
		r.setCross(a, b);
		return r;
	}

	/** this = n x r, the normal of the plane through p spanned by n and r. */
	public void cross(Vector3 p, Vector3 n, Vector3 r) {
		setCross(n, r);
	}

	/** The angle from a to b in radians, positive when a x b points along axis. */
	public static double signedAngle(Vector3 a, Vector3 b, Vector3 axis) {
		Vector3 c = cross(a, b);
		// atan2 of |a x b| and a.b gives the angle in [0, pi] without normalising either vector.
		// For a = x and b = y this is pi/2, and it is positive about axis z.
		double angle = Math.atan2(c.magnitude(), dot(a, b));
		return dot(c, axis) < 0 ? -angle : angle;
	}

	/** this = m * this */
	public void leftMultMatrix(Matrix m) {
		multiply(m, (Vector3) clone());
	}

	/**
	 * this = m * v for the first three components; with point set, the translation column of a 4x4
	 * matrix is added.
	 */
	public void transform(Matrix m, Vector3 v, boolean point) {
		// The result is built in a temporary array, so v may be this vector. Only v's first three
		// components are read, and the translation is added with weight 1.
		double[] r = new double[3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				r[i] += m.data[i][j] * v.data[j];
			if (point && m.columnCount > 3)
				r[i] += m.data[i][3];
		}
		if (data.length < 3)
			setSize(3);
		set(r[0], r[1], r[2]);
	}

	/** this = m * v, with all of m's columns. */
	public void multiply(Matrix m, Vector3 v) {
		// The size becomes m's row count, and v needs at least as many components as m has
		// columns.
		double[] r = new double[m.rowCount];
		for (int i = 0; i < m.rowCount; i++)
			for (int j = 0; j < m.columnCount; j++)
				r[i] += m.data[i][j] * v.data[j];
		data = r;
	}

	/** The point of the unit sphere (or its rim) over the screen point x, y in unit coordinates. */
	public void projectToSphere(double x, double y) {
		double d = x * x + y * y;
		if (data.length < 3)
			setSize(3);
		// Inside the unit disc, x = 0.6 and y = 0 give z = 0.8. Outside it, x = 3 and y = 4 are
		// pulled onto the rim as (0.6, 0.8, 0).
		if (d < 1) {
			set(x, y, Math.sqrt(1 - d));
		} else {
			d = Math.sqrt(d);
			set(x / d, y / d, 0);
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setRole(int role) {
		this.role = role;
	}
}
