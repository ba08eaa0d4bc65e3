/*
 * Feeds fixture files under src/test/resources/readers to JvxReader and MathematicaGraphicsParser
 * and checks the meshes, texture data and view state they produce. The parser is used through its
 * fields. readElements fills currentElements and currentState, and for an animation also
 * isAnimation, elementGrid and states, so the helper returns the parser itself.
 * StringTable.standalone is forced true before each test and put back afterwards. Malformed or
 * unterminated input must give null rather than a partial model, and two tests carry timeouts so
 * that a parse that never ends fails instead of hanging.
 */
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * JvxReader and MathematicaGraphicsParser, called as jvLite.run calls them for a model file:
 * the reader gets Scene.openReader(model); a JVX geometry's texture is then loaded from
 * Scene.parentPath(model) + mesh.textureName; for Mathematica, series is elementGrid[0] of an animation,
 * else currentElements, and currentState is the view.
 */
public class ReaderTest {

	private static final String DIR = "src/test/resources/readers/";

	/**
	 * Holds the static StringTable.standalone value from before the test, so that restore can put
	 * it back and the forced value does not reach other test classes.
	 */
	private boolean standalone;

	@Before
	public void application() {
		standalone = StringTable.standalone;
		StringTable.standalone = true;
	}

	@After
	public void restore() {
		StringTable.standalone = standalone;
	}

	/**
	 * Returns the parser rather than a result array, since readElements leaves its results in the
	 * parser's fields.
	 */
	private static MathematicaGraphicsParser mathematica(String name) {
		MathematicaGraphicsParser parser = new MathematicaGraphicsParser();
		parser.readElements(Scene.openReader(DIR + name));
		return parser;
	}

	/**
	 * Unlike a length-trimmed comparison, this compares each whole data array, so the reader must
	 * size every index array exactly; count must equal the number of expected arrays.
	 */
	private static void assertIndices(int[][] expected, IntArray[] actual, int count) {
		assertEquals(expected.length, count);
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], actual[i].data);
	}

	@Test
	public void jvxModelWithTextureBesideIt() {
		String url = DIR + "tetra.jvx";
		Mesh[] series = new JvxReader().readGeometries(Scene.openReader(url));
		// The file holds two geometries, in file order: the tetrahedron, then the polyline.
		assertEquals(2, series.length);

		Mesh tetra = series[0];
		assertEquals("Tetrahedron", tetra.getTitle());
		assertEquals(33, tetra.getType());
		assertEquals(4, tetra.vertexCount);
		assertArrayEquals(new double[] {0, 0, 1}, tetra.getVertex(3).data, 0);
		assertIndices(new int[][] {{0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3}}, tetra.faces, tetra.faceCount);
		assertEquals(new Color(0, 200, 255), tetra.fillColor);
		assertEquals(Color.red, tetra.pointColor);
		assertEquals(4.0, tetra.pointThickness, 0);
		assertEquals(Color.yellow, tetra.faceShadeColors[3]);
		assertEquals(4, tetra.vertexTexCoords.length);
		assertTrue(tetra.textured);

		Mesh line = series[1];
		assertEquals(32, line.getType());
		assertIndices(new int[][] {{0, 1, 2}}, line.edges, line.edgeCount);
		assertEquals(Color.blue, line.lineColor);
		assertEquals(2.0, line.lineWidth, 0);

		// jvLite's texture pass: the image named in the file lies beside the model
		assertEquals("tex.png", tetra.textureName);
		assertNull(line.textureName);
		// parentPath gives the model's directory, so tex.png is looked up beside tetra.jvx;
		// waitForImage must report success, with a fresh Canvas as its component, before the width
		// can be read.
		Image image = Scene.loadImage(Scene.parentPath(url) + tetra.textureName);
		assertTrue(Scene.waitForImage(new Canvas(), image));
		assertEquals(2, image.getWidth(null));
	}

	@Test
	public void malformedJvxIsNotAModel() {
		// pointSet dim="three": the NumberFormatException ends in null, which jvLite reports
		assertNull(new JvxReader().readGeometries(Scene.openReader(DIR + "bad.jvx")));
	}

	@Test
	public void jvxCommentsAreSkipped() {
		Mesh[] series = new JvxReader().readGeometries(Scene.openReader(DIR + "comments.jvx"));
		assertNotNull(series);
		assertEquals("Triangle", series[0].getTitle());
		assertEquals(3, series[0].vertexCount);
		assertArrayEquals(new double[] {1, 0, 0}, series[0].getVertex(1).data, 0);
		assertEquals(1, series[0].faceCount);
	}

	@Test
	public void jvxFaceTexturesShortOfTheCornersStillLoad() {
		// two triangles need six "t" entries; four leave the faces without texture coordinates
		Mesh[] series = new JvxReader().readGeometries(Scene.openReader(DIR + "xml-shorttex.jvx"));
		assertNotNull(series);
		assertEquals(2, series[0].faceCount);
		// With too few texture entries the faces get no coordinates, yet the geometry still loads.
		assertNull(series[0].faceTexCoords);
	}

	@Test
	public void graphics3DWithItsView() {
		MathematicaGraphicsParser parser = mathematica("graphics3d.m");
		Mesh[] series = parser.currentElements;
		assertEquals(3, series.length);
		Mesh faces = series[0];
		assertEquals(33, faces.getType());
		assertEquals(7, faces.vertexCount);
		assertIndices(new int[][] {{0, 1, 2}, {3, 4, 5, 6}}, faces.faces, faces.faceCount);
		assertEquals(30, series[1].getType());
		assertArrayEquals(new double[] {0.5, 0.5, 1.2}, series[1].getVertex(1).data, 0);
		assertEquals(32, series[2].getType());
		assertIndices(new int[][] {{0, 1, 2}}, series[2].edges, series[2].edgeCount);
		assertEquals(Color.black, series[2].lineColor);

		ChartStyle view = parser.currentState;
		assertTrue(view.hasOption(5));   // Axes -> True
		assertTrue(view.hasOption(12));  // Boxed -> True
		assertEquals(2, view.axisMode);
		// the camera looks at the box centre from the side of ViewPoint {1.3,-2.4,2}
		assertArrayEquals(new double[] {1, 0.25, 0.75}, view.cameraInterests[0].data, 1e-12);
		// (1, 0.25, 0.75) is the box centre, and the camera must lie along the ViewPoint direction
		// from it; both vectors are normalised, so the distance is left free.
		Vector3 dir = Vector3.difference(view.cameraPositions[0], view.cameraInterests[0]);
		Vector3 point = new Vector3(1.3, -2.4, 2);
		dir.normalize();
		point.normalize();
		assertArrayEquals(point.data, dir.data, 1e-12);
	}

	@Test
	public void graphics2D() {
		MathematicaGraphicsParser parser = mathematica("graphics.m");
		Mesh[] series = parser.currentElements;
		assertEquals(3, series.length);
		for (int i = 0; i < 3; i++)
			assertEquals(2, series[i].getDimension());
		assertArrayEquals(new double[] {1, 1}, series[0].getVertex(2).data, 0);
		// The face colour is hue 0.6 at full saturation and brightness, compared through
		// Color.HSBtoRGB.
		assertEquals(new Color(Color.HSBtoRGB(0.6f, 1f, 1f)), series[0].faceShadeColors[0]);
		assertEquals(30, series[1].getType());
		assertEquals(32, series[2].getType());
		assertEquals(3, parser.currentState.axisMode);
	}

	@Test
	public void surfaceGraphics() {
		Mesh[] series = mathematica("surface.m").currentElements;
		assertEquals(1, series.length);
		Mesh grid = series[0];
		assertEquals(33, grid.getType());
		// A 3 × 3 height grid gives nine vertices and 2 × 2 = 4 quads; vertex 0 is the corner (-1,
		// -1) and vertex 4 the centre (0, 0) at height 2.
		assertEquals(9, grid.vertexCount);
		assertEquals(4, grid.faceCount);
		assertArrayEquals(new double[] {-1, -1, 0}, grid.getVertex(0).data, 0);
		assertArrayEquals(new double[] {0, 0, 2}, grid.getVertex(4).data, 0);
		// Face 0 runs 0, 3, 4, 1: a step of three indices moves to the next grid row.
		assertArrayEquals(new int[] {0, 3, 4, 1}, grid.faces[0].data);
	}

	@Test
	public void animationShowsItsFirstFrame() {
		MathematicaGraphicsParser parser = mathematica("anim.m");
		// An animation fills elementGrid with one mesh array per frame; frame 0 holds a one-vertex
		// mesh and frame 1 a two-vertex mesh.
		assertTrue(parser.isAnimation);
		assertEquals(2, parser.elementGrid.length);
		Mesh[] series = parser.elementGrid[0];
		assertEquals(1, series.length);
		assertEquals(1, series[0].vertexCount);
		assertEquals(2, parser.elementGrid[1][0].vertexCount);
		// the view is that of the frame shown: it looks at the first frame's point
		assertArrayEquals(new double[] {0, 0, 0}, parser.currentState.cameraInterests[0].data, 0);
	}

	@Test
	public void malformedMathematicaIsNotAModel() {
		// the closing bracket is missing
		MathematicaGraphicsParser parser = mathematica("bad.m");
		// A file whose bracket is never closed gives no elements at all.
		assertNull(parser.currentElements);
	}

	/**
	 * The timeout turns a parse that never returns into a test failure instead of a hung run.
	 */
	@Test(timeout = 10000)
	public void edgeFormWithOtherDirectives() {
		// Dashing in a Graphics3D EdgeForm and AbsoluteThickness in a SurfaceGraphics one are
		// skipped; the colour beside them is kept
		Color gray = new Color(0.5f, 0.5f, 0.5f);
		Mesh[] series = mathematica("mma-edgeform.m").currentElements;
		assertEquals(1, series.length);
		assertEquals(1, series[0].faceCount);
		assertEquals(gray, series[0].faceEdgeColor);

		series = mathematica("mma-edgeform-surface.m").currentElements;
		assertEquals(1, series.length);
		assertEquals(4, series[0].vertexCount);
		assertEquals(gray, series[0].faceEdgeColor);
	}

	@Test(timeout = 10000)
	public void openCommentIsNotAModel() {
		// An unterminated comment gives no elements, and the timeout keeps the test from hanging.
		assertNull(mathematica("mma-open-comment.m").currentElements);
	}

	@Test
	public void prologStaysWithItsFrame() {
		MathematicaGraphicsParser parser = mathematica("mma-prolog-anim.m");
		assertEquals(2, parser.elementGrid.length);
		Mesh[] frame = parser.elementGrid[0];
		// Frame 0 gets two meshes, type 32 then type 30, while frame 1 gets only one, so what
		// precedes the first frame is counted with that frame alone.
		assertEquals(2, frame.length);
		assertEquals(32, frame[0].getType());
		assertEquals(30, frame[1].getType());
		assertEquals(1, parser.elementGrid[1].length);
	}

	@Test
	public void optionAfterTheFramesReachesEachFrame() {
		MathematicaGraphicsParser parser = mathematica("mma-anim-option.m");
		// states holds one ChartStyle per frame, and an option written after the frames must
		// appear in both.
		assertEquals(2, parser.states.size());
		for (int i = 0; i < 2; i++)
			assertTrue(((ChartStyle) parser.states.elementAt(i)).hasOption(5));
	}

	@Test
	public void cmykColorWithMoreThanFullInk() {
		// cyan 0.5 + black 0.6 leaves no red
		Mesh[] series = mathematica("mma-cmyk.m").currentElements;
		assertEquals(1, series.length);
		// Cyan plus black is 0.5 + 0.6 = 1.1, past full ink, so red comes out as 0 rather than
		// negative.
		assertEquals(new Color(0f, 0.2f, 0.4f), series[0].faceShadeColors[0]);
	}

	@Test
	public void axesThicknessGoesToTheAxesNotTheCamera() {
		// Thickness[0.02] is 200 times as thick; a near clipping value of 4 left the window blank
		ChartStyle view = mathematica("mma-axes-thickness.m").currentState;
		// Thickness 0.02 × 200 gives a ruler thickness of 4.0, while cameraNear stays 0.
		assertEquals(4.0, view.rulerThicknesses[0], 1e-12);
		assertEquals(0.0, view.cameraNear[0], 0);
	}
}
