/*
 * Runs ByuReader, ObjReader and MapleReader on fixture files under src/test/resources/newreaders
 * and on one inline plot string. The tests check vertex positions, face and polyline indices,
 * colours and the view state that MapleReader keeps in currentState, and they require null from
 * malformed or missing input. ObjReader reads both .obj and .edg files. One test reads the same
 * tetrahedron in three formats and requires identical dimensions, vertices and faces.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.Test;

/**
 * The BYU, OBJ/EDG and Maple readers, called as jvLite calls them: parse(Scene.openReader(model))
 * for a model file, parse(new BufferedReader(new StringReader(text))) for the maple= parameter.
 */
public class NewReadersTest {

	private static final String DIR = "src/test/resources/newreaders/";

	private static Mesh[] byu(String name) {
		// Scene.openReader gives the reader for a path, and parse returns the meshes or null.
		return new ByuReader().parse(Scene.openReader(DIR + name));
	}

	private static Mesh[] obj(String name) {
		return new ObjReader().parse(Scene.openReader(DIR + name));
	}

	private static void assertVertex(Mesh mesh, int i, double x, double y, double z) {
		assertArrayEquals(new double[] {x, y, z}, mesh.getVertex(i).data, 1e-12);
	}

	/**
	 * Copies only length() entries of each face, so any spare room in the data array does not
	 * affect the comparison; the face count must match too.
	 */
	private static void assertFaces(Mesh mesh, int[][] faces) {
		assertEquals(faces.length, mesh.faceCount);
		for (int f = 0; f < faces.length; f++) {
			IntArray face = mesh.faces[f];
			int[] got = new int[face.length()];
			System.arraycopy(face.data, 0, got, 0, got.length);
			assertArrayEquals("face " + f, faces[f], got);
		}
	}

	/**
	 * Vertex indices of the four tetrahedron faces, shared by the BYU, OBJ and cross-format tests.
	 */
	private static final int[][] TETRA = {{0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3}};

	@Test
	public void byuTetrahedron() {
		Mesh[] meshes = byu("tetra.byu");
		assertNotNull(meshes);
		assertEquals(1, meshes.length);
		assertEquals(33, meshes[0].getType());
		assertEquals(4, meshes[0].vertexCount);
		assertVertex(meshes[0], 3, 0, 0, 1);
		assertFaces(meshes[0], TETRA);
	}

	@Test
	public void byuGluedFortranFieldsAndTwoParts() {
		// "1.00000E+00-5.00000E-01": a sign not after an exponent letter starts a new number.
		Mesh mesh = byu("glued.byu")[0];
		assertVertex(mesh, 1, 1, -0.5, 0.25);
		assertVertex(mesh, 2, -0.1, 1, 0);
		assertFaces(mesh, new int[][] {{0, 1, 2}, {0, 2, 3, 1}});
	}

	@Test
	public void byuWithTooFewIndicesIsRejected() {
		assertNull(byu("badcount.byu"));
		// A file that does not exist also yields null instead of an exception.
		assertNull(new ByuReader().parse(Scene.openReader(DIR + "missing.byu")));
	}

	@Test
	public void objFacesWithTexturePartsNegativeIndicesAndLines() {
		Mesh[] meshes = obj("tetra.obj");
		assertEquals(1, meshes.length);
		Mesh mesh = meshes[0];
		assertEquals(33, mesh.getType());
		assertEquals(4, mesh.vertexCount);
		assertFaces(mesh, TETRA);
		assertEquals(1, mesh.edgeCount);
		assertEquals(3, mesh.edges[0].length());
		// The polyline has three entries, the last of them vertex 2, and a file with a line turns
		// showLines on.
		assertEquals(2, mesh.edges[0].data[2]);
		assertTrue(mesh.showLines);
	}

	@Test
	public void edgFileGivesClosedPolyline() {
		Mesh mesh = obj("square.edg")[0];
		assertEquals(32, mesh.getType());
		assertEquals(0, mesh.faceCount);
		assertEquals(1, mesh.edgeCount);
		assertEquals(5, mesh.edges[0].length());
		// Five entries for four corners: the last repeats vertex 0, which closes the square.
		assertEquals(0, mesh.edges[0].data[4]);
	}

	@Test
	public void objIndexBeyondVerticesIsRejected() {
		assertNull(obj("badindex.obj"));
	}

	@Test
	public void sameTetrahedronFromByuObjAndJvx() {
		// The JVX reading is the reference, and the other readers must match its coordinates with
		// zero tolerance.
		Mesh jvx = new JvxReader().readGeometries(Scene.openReader(DIR + "tetra.jvx"))[0];
		Mesh[] others = {byu("tetra.byu")[0], obj("tetra.obj")[0]};
		for (int m = 0; m < others.length; m++) {
			assertEquals(jvx.getDimension(), others[m].getDimension());
			assertEquals(jvx.vertexCount, others[m].vertexCount);
			for (int i = 0; i < jvx.vertexCount; i++)
				assertArrayEquals(jvx.getVertex(i).data, others[m].getVertex(i).data, 0);
			// The reference faces are trimmed to their lengths in the same way, so that
			// assertFaces compares like with like.
			int[][] faces = new int[jvx.faceCount][];
			for (int f = 0; f < faces.length; f++) {
				faces[f] = new int[jvx.faces[f].length()];
				System.arraycopy(jvx.faces[f].data, 0, faces[f], 0, faces[f].length);
			}
			assertFaces(others[m], faces);
		}
	}

	@Test
	public void maplePlot3dObjects() {
		MapleReader parser = new MapleReader();
		Mesh[] meshes = parser.parse(Scene.openReader(DIR + "sample.mpl"));
		assertNotNull(meshes);
		assertEquals(6, meshes.length);
		// POLYGONS: one face per list, red from its own COLOR
		assertEquals(33, meshes[0].getType());
		assertEquals(6, meshes[0].vertexCount);
		assertFaces(meshes[0], new int[][] {{0, 1, 2}, {3, 4, 5}});
		assertEquals(Color.red, meshes[0].fillColor);
		// CURVES: one polyline, 1/2 read as 0.5, line colour and width
		assertEquals(32, meshes[1].getType());
		// Vertex 2 is (2, 0, 0.5), so a fraction such as 1/2 in the file is read as a number.
		assertVertex(meshes[1], 2, 2, 0, 0.5);
		assertEquals(Color.blue, meshes[1].lineColor);
		assertEquals(2.0, meshes[1].lineWidth, 0);
		assertEquals(30, meshes[2].getType());
		assertEquals(2, meshes[2].vertexCount);
		// GRID: x over the outer lists (0..1), y over the inner values (0..2)
		assertEquals(6, meshes[3].vertexCount);
		// y varies fastest: index 1 is x = 0, y = 1 and index 5 is x = 1, y = 2, so each face
		// steps three indices along x.
		assertVertex(meshes[3], 1, 0, 1, 0.5);
		assertVertex(meshes[3], 5, 1, 2, 0.5);
		assertFaces(meshes[3], new int[][] {{0, 3, 4, 1}, {1, 4, 5, 2}});
		assertEquals(4, meshes[4].vertexCount);
		assertEquals(1, meshes[4].faceCount);
		assertEquals("apex", meshes[5].getVertex(0).name);
		// After parse returns, the parser still holds the plot's view state, with one camera and
		// the plot's name.
		ChartStyle state = parser.currentState;
		assertNotNull(state);
		assertEquals(1, state.cameraCount);
		assertEquals("sample", state.name);
	}

	@Test
	public void mapleObjectOptionsWinOverPlotOptionsAndViewOptionsGoToState() {
		MapleReader parser = new MapleReader();
		Mesh[] meshes = parser.parse(Scene.openReader(DIR + "options.mpl"));
		Mesh polygons = meshes[0];
		// plot COLOUR and STYLE(WIREFRAME); the object's two RGB triples colour its two faces
		assertEquals(Color.blue, polygons.fillColor);
		assertFalse(polygons.filled);
		assertTrue(polygons.showFaceEdges);
		assertTrue(polygons.shadeEnabled);
		assertEquals(Color.green, polygons.faceShadeColors[1]);
		// the curve's own COLOUR(HUE, 0) wins over the plot's blue
		assertEquals(Color.red, meshes[1].lineColor);
		ChartStyle state = parser.currentState;
		// View options end up on the state, not on the meshes.
		assertTrue(state.hasOption(5));
		assertTrue(state.hasOption(12));
		assertTrue(state.hasOption(33));
		// The title keeps its inner quotes unescaped.
		assertEquals("two \"faces\"", state.name);
		assertTrue(state.hasOption(36));
		// The range stored under index 2 is {-1, 2}.
		assertArrayEquals(new double[] {-1, 2}, state.getRange(2), 0);
	}

	@Test
	public void maplePlotParameterIn2d() {
		String text = "PLOT(CURVES([[0., 0.], [1., 1.], [2., 0.]], COLOUR(RGB, 1., 0., 0.)),"
				+ " POLYGONS([[0, 0], [1, 0], [1/2, 1]], COLOR(RGB, 0, 1, 0)), POINTS([1., .5]))";
		MapleReader parser = new MapleReader();
		// Text for the parameter goes through the same parse method as a file, wrapped in a
		// BufferedReader.
		Mesh[] meshes = parser.parse(new BufferedReader(new StringReader(text)));
		assertEquals(3, meshes.length);
		assertEquals(2, meshes[1].getDimension());
		// The polygon's points have two coordinates each, so its mesh is two-dimensional, and 1/2
		// becomes 0.5.
		assertArrayEquals(new double[] {0.5, 1}, meshes[1].getVertex(2).data, 0);
		// Maple draws 2-D axes by default
		assertTrue(parser.currentState.hasOption(5));
	}

	@Test
	public void unclosedMaplePlotIsRejected() {
		MapleReader parser = new MapleReader();
		assertNull(parser.parse(Scene.openReader(DIR + "unclosed.mpl")));
		// A failed parse also leaves currentState null, so no view is kept from the broken plot.
		assertNull(parser.currentState);
	}
}
