/*
 * Checks the foundation types with small hand-worked cases: Vector3 arithmetic, Matrix product
 * order and inversion, IntArray and ArrayUtil copying, colour text parsing, and how ColorUtil and
 * AxisScale pass a change on to the objects that listen. Every test builds its own objects, so
 * none depends on another.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Hashtable;
import org.junit.Test;

/** The rules of the foundation types that the readers, cameras and renderer rest on. */
public class FoundationTest {

	@Test
	public void vectorCountsComponentsAndTakesCrossProducts() {
		Vector3 v = new Vector3(3, 4, 0);
		// length counts the three components, while magnitude is the Euclidean norm, sqrt(9 + 16)
		// = 5.
		assertEquals(3, v.length());
		assertEquals(5, v.magnitude(), 1e-12);
		assertArrayEquals(new double[] {0, 0, 1}, Vector3.cross(new Vector3(1, 0, 0), new Vector3(0, 1, 0)).data, 0);
		// the part of v orthogonal to the x axis
		assertArrayEquals(new double[] {0, 4, 0}, v.orthogonalPart(null, new Vector3(2, 0, 0)).data, 1e-12);
		// A vector made from a size alone has all components zero, so normalize reports false
		// instead of dividing by a zero length.
		Vector3 zero = new Vector3(3);
		assertFalse(zero.normalize());
		assertTrue(v.normalize());
		assertEquals(1, v.magnitude(), 1e-12);
	}

	@Test
	public void matrixProductsKeepTheirOrderAndInvert() {
		Matrix shift = new Matrix(4);
		shift.setIdentity();
		shift.setEntry(0, 3, 2);
		Matrix scale = new Matrix(4);
		scale.setIdentity();
		for (int i = 0; i < 3; i++)
			scale.setEntry(i, i, 3);
		Matrix a = new Matrix(4);
		a.copy(shift);
		a.leftMultiply(scale); // scale * shift
		// Scaling after the shift also scales the translation: 3 × 2 = 6.
		assertEquals(6, a.data[0][3], 0);
		a.copy(shift);
		a.rightMultiply(scale); // shift * scale
		// Shift after scale keeps the translation at 2, and the determinant is 3 × 3 × 3 × 1 = 27.
		assertEquals(2, a.data[0][3], 0);
		assertEquals(27, a.det(), 1e-9);
		Matrix inverse = new Matrix(4);
		inverse.setInverse(a);
		// inverse now holds inverse × a, which must equal the identity to within rounding.
		inverse.rightMultiply(a);
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? 1 : 0, inverse.data[i][j], 1e-12);
		Vector3 p = new Vector3(1, 1, 1);
		// Only the translation sets shift apart from the identity, so x = 1 + 2 = 3 shows that the
		// true flag applies it.
		p.transform(shift, new Vector3(1, 1, 1), true);
		assertEquals(3, p.data[0], 0);
	}

	@Test
	public void arraysGrowWithFreshSlotsAndCopyDeeply() {
		// Slot 0 keeps its two entries; each new slot gets an IntArray of length 4.
		IntArray[] faces = IntArray.resize(new IntArray[] {new IntArray(0, 1)}, 3, 4);
		assertEquals(2, faces[0].length());
		assertEquals(4, faces[2].length());
		IntArray pixels = new IntArray(4);
		int[] held = pixels.data;
		pixels.setData(new int[] {1, 2, 3, 4}, 4);
		// setData fills the array it already holds rather than replacing it.
		assertSame(held, pixels.data);
		Vector3[][] rows = {{new Vector3(1, 2, 3), null}};
		Vector3[][] copy = (Vector3[][]) ArrayUtil.deepCopy(rows);
		// Nulls stay null and each vector is copied, so writing to the copy leaves rows unchanged.
		assertNull(copy[0][1]);
		copy[0][0].setEntry(0, 9);
		assertEquals(1, rows[0][0].getComponent(0), 0);
	}

	@Test
	public void colourTextIsReadOrRefused() {
		assertEquals(new Color(255, 0, 0), ColorUtil.parseColor("#ff0000"));
		assertEquals(new Color(0, 128, 255), ColorUtil.parseColor("0 128 255"));
		assertNull(ColorUtil.parseColor("red"));
		// darken scales each channel by the factor: 100 × 0.8 = 80.
		assertEquals(new Color(80, 80, 80), ColorUtil.darken(new Color(100, 100, 100), 0.8));
	}

	@Test
	public void changesReachTheParent() {
		final Object[] heard = new Object[1];
		Renderable parent = new Renderable() {
			public boolean update(Object source) {
				heard[0] = source;
				return true;
			}
		};
		ColorUtil colour = new ColorUtil("c", parent);
		colour.setColor(Color.blue);
		assertSame(colour, heard[0]);
		// A change of a slider refreshes the views that show it.
		class View implements ViewComponent, Renderable {
			Object source;
			public boolean isShowing() {
				return true;
			}
			public boolean update(Object source) {
				this.source = source;
				return true;
			}
		}
		AxisScale scale = new AxisScale("s", null);
		View view = new View();
		// The children table is filled by hand so that setValue has a showing listener to notify.
		scale.children = new Hashtable();
		scale.children.put("view", view);
		scale.setValue(5.0);
		assertSame(scale, view.source);
	}

	@Test
	public void sliderLimitsWidenTheRangeAndResetRestoresTheDefault() {
		AxisScale scale = new AxisScale("s", null);
		scale.setLimits(0.1, 20);
		scale.setValue(15.0);
		assertEquals(15, scale.getValue(), 0);
		scale.setDefaultValue(2);
		scale.reset();
		assertEquals(2, scale.getValue(), 0);
		TickAxis ticks = new TickAxis("t", null);
		ticks.setValue(50);
		// A request of 50 leaves the value at 10.
		assertEquals(10, ticks.value);
	}
}
