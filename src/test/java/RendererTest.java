import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drawing (issue 5): a cube shown by the canvas is painted by its SurfaceRenderer node through
 * Scene, with the depth buffer off (Graphics in depth order) and on (pixel buffer with z-test).
 * Needs a display: run under xvfb-run.
 */
public class RendererTest {

	/**
	 * Width and height of both the window and every offscreen image; pixels() also takes it as the
	 * row length.
	 */
	private static final int SIZE = 400;
	private static final Color[] FACE_COLORS = {Color.red, Color.green, Color.blue, Color.yellow, Color.cyan,
			Color.orange};

	private Scene3DCanvas canvas;
	private Mesh cube;
	/**
	 * Each synthetic event takes the next value, so event times only ever rise.
	 */
	private long time = System.currentTimeMillis();

	@Before
	public void setUp() throws Throwable {
		TestScene.edt(() -> {
			canvas = TestScene.showCanvas("RendererTest", SIZE, SIZE);
			cube = TestScene.cube();
			cube.setPointsVisible(true);
			cube.setPointThickness(7.0);
			canvas.addGeometry(cube);
			canvas.selectGeometry(cube);
			// exact colours: no fading of farther items
			canvas.setDepthCueing(false);
			paint();
			canvas.fitToBounds();
		});
	}

	@After
	public void tearDown() {
		// Disposes every frame in the JVM, not only this test's, so no window outlives its test.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	private BufferedImage paint() {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		// Paints into an offscreen image, so the result does not depend on what the screen shows.
		canvas.update(image.getGraphics());
		return image;
	}

	private int[] screen(int v) {
		// Screen coordinates from the last paint; they hold only after paint() has run. Index 2 is
		// depth, and a larger value is nearer.
		return canvas.selectedNode.screenCoords[v].data;
	}

	/**
	 * Twice the signed screen area of face f; negative means the face turns its outside to the
	 * viewer. Faces seen nearly edge-on (less than 1000 pixels) count as turned away.
	 */
	private double area(int f) {
		int[] d = cube.getElement(f).data;
		double a = 0;
		for (int k = 0; k < d.length; k++) {
			int[] p = screen(d[k]), q = screen(d[(k + 1) % d.length]);
			// Cross product of consecutive corners: the sum is twice the signed area (shoelace
			// formula).
			a += p[0] * q[1] - q[0] * p[1];
		}
		// Values from -2000 to 0 are made positive, so faces smaller than 1000 pixels count as
		// turned away. For example, -1500 becomes 1500, while -2500 stays negative.
		return a > -2000 ? Math.abs(a) : a;
	}

	/** Most frequent colour at points between the centre of face f and its corners. */
	private int faceColor(BufferedImage image, int f) {
		int[] d = cube.getElement(f).data;
		double cx = 0, cy = 0;
		for (int k = 0; k < d.length; k++) {
			// Divides by 4, so this takes quadrilateral faces only.
			cx += screen(d[k])[0] / 4.0;
			cy += screen(d[k])[1] / 4.0;
		}
		Map<Integer, Integer> count = new HashMap<>();
		int best = 0, bestCount = 0;
		// k = -1 samples the centre; each k from 0 to 3 samples halfway from the centre to a
		// corner, giving five samples.
		for (int k = -1; k < d.length; k++) {
			int x = (int) Math.round(k < 0 ? cx : cx + 0.5 * (screen(d[k])[0] - cx));
			int y = (int) Math.round(k < 0 ? cy : cy + 0.5 * (screen(d[k])[1] - cy));
			// Alpha is masked off so results compare with plain 0xRRGGBB values.
			int c = image.getRGB(x, y) & 0xffffff;
			int n = count.merge(c, 1, Integer::sum);
			// A strict comparison keeps the earlier colour on a tie, so the centre sample wins a
			// 1-1 split.
			if (n > bestCount) {
				best = c;
				bestCount = n;
			}
		}
		return best;
	}

	/**
	 * Searches a (2r+1)-pixel square; (x, y) must lie at least r pixels inside the image, or
	 * getRGB throws.
	 */
	private static boolean near(BufferedImage image, int x, int y, int r, int rgb) {
		for (int dy = -r; dy <= r; dy++) {
			for (int dx = -r; dx <= r; dx++) {
				if ((image.getRGB(x + dx, y + dy) & 0xffffff) == rgb) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Job 1 as the canvas draws it: lit faces are filled in shades that differ with their direction,
	 * the edges of the faces facing the viewer are black lines and the vertices red squares at their
	 * screen places, with the depth buffer off and on.
	 */
	@Test
	public void cubeIsPaintedWithShadedFacesEdgesAndVertices() throws Throwable {
		TestScene.edt(() -> {
			canvas.addDefaultLights();
			// Mode 1 with the default lights is the lit setting whose shades are expected to
			// differ by face direction.
			canvas.setLightingMode(1);
			for (boolean depthBuffer : new boolean[] {false, true}) {
				canvas.setDepthBuffer(depthBuffer);
				BufferedImage image = paint();
				int background = canvas.getBackgroundColor().getRGB() & 0xffffff;
				java.util.Set<Integer> shades = new java.util.HashSet<>();
				for (int f = 0; f < 6; f++) {
					// Only faces turned to the viewer are checked; the others are hidden or
					// edge-on.
					if (area(f) >= 0) {
						continue;
					}
					int c = faceColor(image, f);
					assertNotEquals(background, c);
					shades.add(c);
					int[] d = cube.getElement(f).data;
					for (int k = 0; k < 4; k++) {
						int[] p = screen(d[k]), q = screen(d[(k + 1) % 4]);
						// the middle of each edge: a black line; a corner: a red vertex square (7 pixels)
						assertTrue(near(image, (p[0] + q[0]) / 2, (p[1] + q[1]) / 2, 1, 0x000000));
						// r = 3 spans exactly the 7-pixel vertex square centred on the corner.
						assertTrue(near(image, p[0], p[1], 3, 0xff0000));
					}
				}
				// At least two different shades show that shading depends on face direction.
				assertTrue("faces facing the viewer: " + shades.size(), shades.size() >= 2);
			}
		});
	}

	/**
	 * Rule: where faces overlap, the nearer one is seen. With the depth buffer off Scene sorts the
	 * items back to front; with it on, the z-test decides even without sorting.
	 */
	@Test
	public void nearerFacesCoverFartherOnes() throws Throwable {
		TestScene.edt(() -> {
			// The mesh gets its own copy, never the shared constant array.
			cube.faceShadeColors = FACE_COLORS.clone();
			cube.shadeEnabled = true;
			// Makes the mesh take up the changed colour and shading fields.
			cube.update(cube);
			for (boolean depthBuffer : new boolean[] {false, true}) {
				canvas.setDepthBuffer(depthBuffer);
				// Sorting is off whenever the z-buffer is on, so the z-test alone has to decide.
				canvas.setDepthSorting(!depthBuffer);
				BufferedImage image = paint();
				int front = 0;
				for (int f = 0; f < 6; f++) {
					if (area(f) < 0) {
						front++;
						assertEquals("face " + f + (depthBuffer ? " z-buffer" : " sorted"),
								FACE_COLORS[f].getRGB() & 0xffffff, faceColor(image, f));
					}
				}
				// With fewer than two visible faces nothing overlaps, and the test would prove
				// nothing.
				assertTrue(front >= 2);
			}
		});
	}

	/**
	 * Rule: depth cueing fades the faces by their depth between the farthest and the nearest item,
	 * whether Scene sorts the items or keeps them in storage order for the depth buffer (here
	 * vertex 0, the first item, is the farthest).
	 */
	@Test
	public void depthCueingIsTheSameWithAndWithoutSorting() throws Throwable {
		TestScene.edt(() -> {
			cube.faceShadeColors = FACE_COLORS.clone();
			cube.shadeEnabled = true;
			cube.update(cube);
			// This view direction makes vertex 0 the farthest vertex, which the loop below
			// asserts.
			canvas.getProjection().setViewDirection(new Vector3(-1.0, -0.8, -0.6));
			canvas.getProjection().update(canvas.getProjection());
			canvas.setDepthCueing(true);
			canvas.setDepthBuffer(true);
			int[] shown = new int[6];
			// Sorting must run first: its pass fills shown[], which the unsorted pass compares
			// against.
			for (boolean sorting : new boolean[] {true, false}) {
				canvas.setDepthSorting(sorting);
				BufferedImage image = paint();
				for (int v = 1; v < 8; v++) {
					assertTrue(screen(0)[2] < screen(v)[2]);
				}
				for (int f = 0; f < 6; f++) {
					if (area(f) < 0) {
						if (sorting) {
							shown[f] = faceColor(image, f);
							// Cueing must have changed the colour, or the comparison below would
							// prove nothing.
							assertNotEquals(FACE_COLORS[f].getRGB() & 0xffffff, shown[f]);
						} else {
							assertEquals("face " + f, shown[f], faceColor(image, f));
						}
					}
				}
			}
		});
	}

	/**
	 * Branch: with the depth buffer, a see-through geometry made opaque again after the window grew
	 * is drawn in the new size.
	 */
	@Test
	public void depthBufferFollowsTheSizeWhenTransparencyEnds() throws Throwable {
		TestScene.edt(() -> {
			canvas.setDepthBuffer(true);
			cube.transparent = true;
			cube.update(cube);
			// Painted once while transparent, at the old size, before the window grows.
			paint();
			Frame frame = (Frame) canvas.getParent();
			frame.setSize(SIZE + 60, SIZE + 60);
			frame.validate();
			cube.transparent = false;
			cube.update(cube);
			// The image matches the grown window, so vertex 7 is looked for at the new scale.
			BufferedImage image = new BufferedImage(SIZE + 60, SIZE + 60, BufferedImage.TYPE_INT_RGB);
			canvas.update(image.getGraphics());
			int[] p = screen(7);
			assertTrue(near(image, p[0], p[1], 3, 0xff0000));
		});
	}

	/** Job 13: with the pick tool (P held) a press on a vertex marks that vertex as dragged (flag 10). */
	@Test
	public void vertexPickingFindsTheVertexUnderTheMouse() throws Throwable {
		TestScene.edt(() -> {
			paint();
			SurfaceRenderer node = canvas.selectedNode;
			// The vertex with the largest depth is nearest to the viewer, so no face hides it.
			int nearest = 0;
			for (int v = 1; v < 8; v++) {
				if (screen(v)[2] > screen(nearest)[2]) {
					nearest = v;
				}
			}
			int[] p = screen(nearest);
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_ENTERED, time++, 0, 10, 10, 0, false));
			canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, time++, 0, KeyEvent.VK_P, 'p'));
			// The press lands one pixel off the vertex, so picking has to allow a small offset.
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, time++,
					InputEvent.BUTTON1_DOWN_MASK, p[0] + 1, p[1] - 1, 1, false, MouseEvent.BUTTON1));
			for (int v = 0; v < 8; v++) {
				assertEquals("vertex " + v, v == nearest, node.hasVertexFlag(v, 10));
			}
			// A rectangle holding two vertices picks the one nearer its centre.
			int[] q = screen(nearest ^ 1);
			Rectangle both = new Rectangle(Math.min(p[0], q[0]), Math.min(p[1], q[1]),
					Math.abs(q[0] - p[0]), Math.abs(q[1] - p[1]));
			// Grows the rectangle around both vertices, then shifts it a quarter of the way
			// towards q. For p = (100,100) and q = (140,100): (100,98,40,4) becomes (88,98,84,4)
			// with centre x 130, so q is 10 away and p is 30.
			both.grow(Math.abs(q[0] - p[0]) / 2 + 2, Math.abs(q[1] - p[1]) / 2 + 2);
			both.translate((q[0] - p[0]) / 4, (q[1] - p[1]) / 4);
			assertEquals(nearest ^ 1, node.pickVertex(both, 1));
			// A 3x3 corner rectangle holds no vertex, so -1 means nothing was picked.
			assertEquals(-1, node.pickVertex(new Rectangle(0, 0, 3, 3), 1));
		});
	}

	/**
	 * Branch: a geometry with an image texture switches the depth buffer on and its face shows the
	 * texels (here a 2x2 image of four colours over one square).
	 */
	@Test
	public void texturedFaceShowsItsImage() throws Throwable {
		TestScene.edt(() -> {
			canvas.removeGeometry(cube);
			Mesh square = new Mesh();
			square.setVertexCountFixed(4);
			for (int i = 0; i < 4; i++) {
				// Vertex i lies at x = ±1 from bit 0 and y = ±1 from bit 1; the order 0,1,3,2
				// below goes around the square.
				square.setVertex(i, new Vector3((i & 1) * 2 - 1, (i >> 1) * 2 - 1, 0));
			}
			square.setActiveFaces(1);
			square.getElement(0).setIndices(0, 1, 3, 2);
			BufferedImage texture = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
			int[] texels = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
			for (int i = 0; i < 4; i++) {
				// Texel i sits at column i&1, row i>>1.
				texture.setRGB(i & 1, i >> 1, texels[i]);
			}
			square.setTextureImage(texture);
			// The v coordinate is 1 minus the image row, so vertex i maps to the corner of texel
			// i.
			square.setVertexTexCoords(new Vector3[] {new Vector3(0, 1), new Vector3(1, 1), new Vector3(0, 0),
					new Vector3(1, 0)});
			square.textured = true;
			canvas.addGeometry(square);
			canvas.selectGeometry(square);
			canvas.fitToBounds();
			BufferedImage image = paint();
			// The depth buffer was never set here; the texture alone has to switch it on.
			assertTrue(canvas.isDepthBuffer());
			SurfaceRenderer node = canvas.selectedNode;
			// Vertices 0 and 3 are diagonally opposite, so their midpoint is the centre of the
			// square.
			double[] c = node.projected[0].data, d = node.projected[3].data;
			for (int i = 0; i < 4; i++) {
				// three quarters of the way from the centre to vertex i: texel i
				double[] p = node.projected[i].data;
				// Three quarters of the way out lies well inside the quarter covered by texel i,
				// away from its borders.
				int x = (int) Math.round((c[0] + d[0]) / 2 + 0.75 * (p[0] - (c[0] + d[0]) / 2));
				int y = (int) Math.round((c[1] + d[1]) / 2 + 0.75 * (p[1] - (c[1] + d[1]) / 2));
				assertEquals("corner " + i, texels[i], image.getRGB(x, y) & 0xffffff);
			}
		});
	}

	/**
	 * Issue 13: the display attributes of a JVX file (vertex colours, vertex and face normals with
	 * arrow heads, faces coloured smoothly from the points, the boundary, a vector field with arrow
	 * heads) are drawn on both paths: switching any one of them off changes the picture. Only the
	 * outer edges take the boundary colour.
	 */
	@Test
	public void jvxDisplayAttributesAreDrawn() throws Throwable {
		TestScene.edt(() -> {
			canvas.removeGeometry(cube);
			Mesh plane = new JvxReader().readGeometries(Scene.openReader("src/test/resources/readers/fields.jvx"))[0];
			canvas.addGeometry(plane);
			canvas.selectGeometry(plane);
			canvas.fitToBounds();
			String[] shown = {"useVertexColors", "showVertexNormals", "showVertexNormalArrows", "colorFromPoints", "smoothColors", "showBoundary",
					"showFaceNormals", "showFaceNormalArrows"};
			for (boolean depthBuffer : new boolean[] {false, true}) {
				canvas.setDepthBuffer(depthBuffer);
				int[] all = pixels(paint());
				int[] a = screen(0), b = screen(1), c = screen(4);
				// Pixels are row-major with width SIZE. The midpoint of edge 0-1 must show the
				// boundary colour; edge 0-4 must not.
				assertEquals(Color.magenta.getRGB(), all[(a[1] + b[1]) / 2 * SIZE + (a[0] + b[0]) / 2]);
				assertNotEquals(Color.magenta.getRGB(), all[(a[1] + c[1]) / 2 * SIZE + (a[0] + c[0]) / 2]);
				// the flags of the file, then the arrows and the vectors of the vector field
				for (int i = 0; i < shown.length + 2; i++) {
					for (boolean on : new boolean[] {false, true}) {
						try {
							if (i < shown.length) {
								// Looks the fields up by name; a renamed field fails here as an
								// AssertionError.
								Mesh.class.getField(shown[i]).setBoolean(plane, on);
							} else {
								(i == shown.length ? plane.groupArrows : plane.groupVisible)[0] = on;
							}
						} catch (ReflectiveOperationException e) {
							throw new AssertionError(e);
						}
						plane.update(plane);
						// The baseline has every attribute on. Turning one off must change the
						// picture, and turning it back on must restore it exactly before the next
						// attribute.
						assertEquals("attribute " + i + " on: " + on + ", depth buffer " + depthBuffer, on,
								Arrays.equals(all, pixels(paint())));
					}
				}
			}
		});
	}

	private static int[] pixels(BufferedImage image) {
		// Reads row-major with row length SIZE, so index = y * SIZE + x.
		return image.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
	}
}
