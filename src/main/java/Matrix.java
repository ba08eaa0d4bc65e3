import java.io.Serializable;

/** A dense matrix of doubles, mostly 4x4 transforms; data[row][column]. */
public class Matrix implements Cloneable, Serializable {
	public double[][] data;
	public int rowCount, columnCount;

	public Matrix() {
		this(0, 0);
	}

	public Matrix(int n) {
		this(n, n);
	}

	public Matrix(int rows, int columns) {
		setSize(rows, columns);
	}

	/** Changes the size; the entries are 0 afterwards when the size changes. */
	public void setSize(int rows, int columns) {
		// A matching size keeps the existing array and its entries; only a new size, or the first
		// call while data is null, allocates a zeroed array.
		if (data != null && rows == rowCount && columns == columnCount)
			return;
		rowCount = rows;
		columnCount = columns;
		data = new double[rows][columns];
	}

	/**
	 * Only the row count, so it gives the size of square matrices only.
	 */
	public int getSize() {
		return rowCount;
	}

	public void setIdentity() {
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < columnCount; j++)
				data[i][j] = i == j ? 1 : 0;
	}

	public void copy(Matrix m) {
		if (m == this)
			return;
		// When the sizes already match, setSize keeps the array, and every entry is overwritten
		// below.
		setSize(m.rowCount, m.columnCount);
		for (int i = 0; i < rowCount; i++)
			System.arraycopy(m.data[i], 0, data[i], 0, columnCount);
	}

	public void setEntry(int i, int j, double value) {
		data[i][j] = value;
	}

	/** this = the inverse of m, by Gauss-Jordan elimination; a singular m leaves this as it is. */
	public void setInverse(Matrix m) {
		int n = m.rowCount;
		double[][] a = new double[n][];
		double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++) {
			// The rows are cloned, so m is left unchanged and may be this.
			a[i] = m.data[i].clone();
			inv[i][i] = 1;
		}
		for (int c = 0; c < n; c++) {
			int p = pivot(a, c);
			// The pivot is the largest entry in absolute value from row c down; when even that is
			// 0 the column has no pivot, m is singular, and this is left untouched.
			if (a[p][c] == 0)
				return;
			// The same row swap goes to a and inv, so inv keeps following the row operations done
			// on a.
			double[] t = a[p]; a[p] = a[c]; a[c] = t;
			t = inv[p]; inv[p] = inv[c]; inv[c] = t;
			double d = a[c][c];
			for (int j = 0; j < n; j++) {
				a[c][j] /= d;
				inv[c][j] /= d;
			}
			// Every other row, above as well as below, is cleared in column c, so a ends as the
			// identity and inv as the inverse.
			for (int r = 0; r < n; r++) {
				double f = a[r][c];
				if (r == c || f == 0)
					continue;
				for (int j = 0; j < n; j++) {
					a[r][j] -= f * a[c][j];
					inv[r][j] -= f * inv[c][j];
				}
			}
		}
		setSize(n, n);
		for (int i = 0; i < n; i++)
			data[i] = inv[i];
	}

	/** The row from c on with the largest entry in column c. */
	private static int pivot(double[][] a, int c) {
		int p = c;
		for (int r = c + 1; r < a.length; r++)
			if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
				p = r;
		return p;
	}

	/** this = the transpose of m. */
	public void transpose(Matrix m) {
		// Built in a new array, so m may be this.
		double[][] t = new double[m.columnCount][m.rowCount];
		for (int i = 0; i < m.rowCount; i++)
			for (int j = 0; j < m.columnCount; j++)
				t[j][i] = m.data[i][j];
		rowCount = m.columnCount;
		columnCount = m.rowCount;
		data = t;
	}

	/** this = a * b */
	public void setProduct(Matrix a, Matrix b) {
		// The product goes into a new array before data is replaced, so a or b may be this, as
		// leftMultiply and rightMultiply pass it.
		double[][] p = product(a, b, a.rowCount, b.columnCount, a.columnCount);
		rowCount = a.rowCount;
		columnCount = b.columnCount;
		data = p;
	}

	/** this = x * this */
	public void leftMultiply(Matrix x) {
		setProduct(x, this);
	}

	/** this = this * x */
	public void rightMultiply(Matrix x) {
		setProduct(this, x);
	}

	/** The leading n x n block of this becomes x * this, taken over that block; the rest stays. */
	public void leftMultiply(Matrix x, int n) {
		// x must be at least n by n; the whole block is computed from the old entries before
		// setBlock writes any of them.
		setBlock(product(x, this, n, n, n), n);
	}

	/** The leading n x n block of this becomes this * x, taken over that block; the rest stays. */
	public void rightMultiply(Matrix x, int n) {
		setBlock(product(this, x, n, n, n), n);
	}

	private static double[][] product(Matrix a, Matrix b, int rows, int columns, int inner) {
		double[][] p = new double[rows][columns];
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
				for (int k = 0; k < inner; k++)
					p[i][j] += a.data[i][k] * b.data[k][j];
		return p;
	}

	private void setBlock(double[][] block, int n) {
		for (int i = 0; i < n; i++)
			System.arraycopy(block[i], 0, data[i], 0, n);
	}

	/** The determinant, by elimination. */
	public double det() {
		int n = rowCount;
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++)
			a[i] = data[i].clone();
		double det = 1;
		for (int c = 0; c < n; c++) {
			int p = pivot(a, c);
			if (a[p][c] == 0)
				return 0;
			if (p != c) {
				double[] t = a[p]; a[p] = a[c]; a[c] = t;
				det = -det;
			}
			// The determinant is the signed product of the pivots. Example: [[0,2],[3,4]] swaps
			// its rows (sign -1) and has pivots 3 and 2, giving -6.
			det *= a[c][c];
			for (int r = c + 1; r < n; r++) {
				double f = a[r][c] / a[c][c];
				for (int j = c; j < n; j++)
					a[r][j] -= f * a[c][j];
			}
		}
		return det;
	}

	public void multScalar(double s) {
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < columnCount; j++)
				data[i][j] *= s;
	}

	public Object clone() {
		// Built through copy, so the clone gets its own row arrays.
		Matrix m = new Matrix();
		m.copy(this);
		return m;
	}
}
