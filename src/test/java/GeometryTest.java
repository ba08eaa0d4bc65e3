import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;

import org.junit.After;
import org.junit.Test;

/**
 * The geometry model: a mesh built as the readers build it reaches its scene node through the
 * canvas and writeTo, and the rules the jobs rest on (bounds, grid faces, normals, type codes,
 * picking, mirrored copies, the light and the axes frame).
 */
public class GeometryTest {

	@After
	public void tearDown() {
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	private static Vector3[] points(double[][] p) {
		Vector3[] v = new Vector3[p.length];
		for (int i = 0; i < p.length; i++) {
			v[i] = p[i].length == 2 ? new Vector3(p[i][0], p[i][1]) : new Vector3(p[i][0], p[i][1], p[i][2]);
		}
		return v;
	}

	/** A unit square in z = 0 with one face and one polyline, built in the order JvxReader uses. */
	private static Mesh readerMesh() {
		Mesh m = new Mesh();
		m.setName("square");
		m.setDimension(3);
		m.setPointsVisible(true);
		m.setType(30);
		m.setVertexCountFixed(4);
		m.setVerticesFrom(points(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}}));
		m.setVertexColors(new Color[] {Color.red, Color.green, Color.blue, Color.black});
		m.useVertexColors = true;
		m.setType(32);
		m.setLinesVisible(true);
		m.setEdgeStyle(-1);
		m.setActiveEdges(1);
		m.setEdges(new IntArray[] {new IntArray(0, 2)});
		m.setLineColor(Color.orange);
		m.setType(33);
		m.setFilled(true);
		m.setFaceEdgesVisible(true);
		m.setFaceSideCount(-1);
		m.setActiveFaces(1);
		m.setFaces(new IntArray[] {new IntArray(0, 1, 2, 3)});
		m.fillColor = Color.cyan;
		m.computeFaceNormals();
		return m;
	}

	@Test
	public void readerMeshReachesItsNodeThroughTheCanvas() {
		Frame frame = new Frame("GeometryTest");
		StringTable.init(null, frame);
		Scene3DCanvas canvas = new Scene3DCanvas(null, frame);
		Mesh mesh = readerMesh();
		Matrix shift = new Matrix(4);
		shift.setIdentity();
		shift.setEntry(0, 3, 5.0);
		mesh.setTransform(shift);
		mesh.setSpaceType(2);
		assertTrue(canvas.addGeometry(mesh));
		SurfaceRenderer node = canvas.sceneGraph.findByLayer(mesh);
		assertNotNull(node);
		assertEquals(33, mesh.getType());
		assertEquals(4, node.vertexCount);
		assertEquals(1, node.faceCount);
		assertEquals(1, node.edgeCount);
		assertArrayEquals(new int[] {0, 1, 2, 3}, node.faces[0].data);
		assertArrayEquals(new int[] {0, 2}, node.edges[0].data);
		assertEquals(1.0, node.getVertex(2).getComponent(1), 0.0);
		assertTrue(node.getFlag(50) && node.getFlag(52) && node.getFlag(54) && node.getFlag(56) && node.getFlag(91));
		assertEquals(5.0, node.getTransform().data[0][3], 0.0);
		assertEquals(2, node.spaceType);
		// four vertices, one face, one segment
		assertEquals(6, node.countVisible());
		// A change of the geometry reaches the node through the display the geometry knows.
		mesh.setActiveEdges(0);
		mesh.update(mesh);
		assertEquals(0, node.edgeCount);
		assertEquals(5, node.countVisible());
	}

	@Test
	public void boundsOfATwoDimensionalMeshHaveZeroZ() {
		Mesh m = new Mesh();
		assertNull(m.getBounds());
		m.setDimension(2);
		m.setVertexCountFixed(3);
		m.setVerticesFrom(points(new double[][] {{-1, 4}, {3, -2}, {0, 0}}));
		Vector3[] b = m.getBounds();
		assertArrayEquals(new double[] {-1, -2, 0}, b[0].data, 0.0);
		assertArrayEquals(new double[] {3, 4, 0}, b[1].data, 0.0);
		// getDimensionBounds gives the same extremes in the mesh's own dimension
		assertEquals(2, m.getDimensionBounds()[1].size());
	}

	@Test
	public void gridFacesWrapWhenClosedAndSplitIntoTriangles() {
		Mesh m = new Mesh();
		m.setVertexCountFixed(12);
		m.setGridFaces(3, 4, true, false);
		// three cell rows (the last joins row 2 to row 0), three cell columns
		assertEquals(9, m.faceCount);
		assertArrayEquals(new int[] {8, 0, 1, 9}, m.getElement(6).data);
		m.setFaceSideCount(3);
		m.setGridFaces(3, 4, false, false);
		assertEquals(12, m.faceCount);
		assertArrayEquals(new int[] {0, 4, 1}, m.getElement(0).data);
		assertArrayEquals(new int[] {1, 4, 5}, m.getElement(1).data);
	}

	@Test
	public void gridWidgetFacesFaceTheGridNormal() {
		GridWidget grid = new GridWidget(3);
		assertEquals(21 * 21, grid.vertexCount);
		assertEquals(20 * 20, grid.faceCount);
		assertFalse(grid.filled);
		assertTrue(grid.computeFaceNormals());
		for (int i = 0; i < grid.faceCount; i++) {
			assertArrayEquals(grid.gridNormal.data, grid.faceNormals[i].data, 1e-12);
		}
		assertArrayEquals(new double[] {-20, -20, 0}, grid.getBounds()[0].data, 1e-12);
	}

	@Test
	public void faceNormalsSkipDegenerateCornersAndNeedThreeDimensions() {
		Mesh m = new Mesh();
		m.setVertexCountFixed(4);
		// vertex 3 repeats vertex 2, so two of the four corners are degenerate
		m.setVerticesFrom(points(new double[][] {{0, 0, 0}, {0, 2, 0}, {2, 2, 0}, {2, 2, 0}}));
		m.setActiveFaces(1);
		m.setFaces(new IntArray[] {new IntArray(0, 1, 2, 3)});
		assertTrue(m.computeFaceNormals());
		assertArrayEquals(new double[] {0, 0, -1}, m.faceNormals[0].data, 1e-12);
		m.setDimension(2);
		assertFalse(m.computeFaceNormals());
	}

	@Test
	public void faceShadingColoursEachFaceByItsCentroid() {
		Mesh m = new Mesh();
		m.setVertexCountFixed(4);
		m.setVerticesFrom(points(new double[][] {{0, 0, 0}, {4, 0, 0}, {4, 4, 4}, {0, 4, 4}}));
		m.setActiveFaces(2);
		m.setFaces(new IntArray[] {new IntArray(0, 1, 2, 3), new IntArray(1, 2, 3, 3)});
		assertTrue(m.computeFaceShading());
		assertEquals(new Color(0.5f, 0.5f, 0.5f), m.faceShadeColors[0]);
		assertEquals(new Color(0.5f, 0.75f, 0.75f), m.faceShadeColors[1]);
	}

	@Test
	public void rayPickHitsFacesAndPolylinesOnly() {
		Mesh m = readerMesh();
		Vector3 down = new Vector3(0, 0, -1);
		assertSame(m, m.intersect(new Vector3(0.8, 0.3, 5), down));
		assertNull(m.intersect(new Vector3(1.5, 0.5, 5), down));
		m.setActiveFaces(0);
		// the diagonal polyline from vertex 0 to 2 is still hit, off the diagonal is not
		assertSame(m, m.intersect(new Vector3(0.5, 0.5, 5), down));
		assertNull(m.intersect(new Vector3(0.8, 0.3, 5), down));
	}

	@Test
	public void mirroredCopyKeepsItsOutwardSide() {
		Mesh m = readerMesh();
		// the mirror in the plane z = 1
		Matrix mirror = new Matrix(4);
		mirror.setIdentity();
		mirror.setEntry(2, 2, -1.0);
		mirror.setEntry(2, 3, 2.0);
		Mesh copy = (Mesh) m.applyTransform(mirror, false, mirror.det() < 0);
		assertNotSame(m, copy);
		assertEquals(2.0, copy.getVertex(0).getComponent(2), 1e-12);
		assertArrayEquals(new int[] {3, 2, 1, 0}, copy.getElement(0).data);
		// the carried normal is mirrored and agrees with the one the reversed face gives
		assertArrayEquals(new double[] {0, 0, -1}, copy.faceNormals[0].data, 1e-12);
		copy.computeFaceNormals();
		assertArrayEquals(new double[] {0, 0, -1}, copy.faceNormals[0].data, 1e-12);
		// the original is untouched
		assertArrayEquals(new int[] {0, 1, 2, 3}, m.getElement(0).data);
	}

	@Test
	public void addedVertexIsStoredAndANullFaceListKeepsTheFaces() {
		Mesh m = readerMesh();
		assertEquals(4, m.addVertex(new Vector3(2, 3, 4)));
		assertEquals(5, m.vertexCount);
		assertArrayEquals(new double[] {2, 3, 4}, m.getVertex(4).data, 0.0);
		m.setFaces(null);
		assertEquals(1, m.faceCount);
		assertArrayEquals(new int[] {0, 1, 2, 3}, m.getElement(0).data);
	}

	@Test
	public void copiesKeepTheirGroupsAndLightColourApart() {
		Mesh m = readerMesh();
		// one vector per vertex, set up as JvxReader reads a vector field
		m.setGroupCount(1);
		m.setGroupSize(0, 4, 3);
		m.setGroupVertices(0, points(new double[][] {{0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}}));
		m.setGroupColor(0, Color.green);
		Matrix mirror = new Matrix(4);
		mirror.setIdentity();
		mirror.setEntry(2, 2, -1.0);
		Mesh copy = (Mesh) m.applyTransform(mirror, false, true);
		copy.setGroupColor(0, Color.red);
		copy.setGroupVertices(0, points(new double[][] {{1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}}));
		assertEquals(Color.green, m.groupFills[0]);
		assertArrayEquals(new double[] {0, 0, 1}, m.groupVertices[0][0].data, 0.0);
		Curve light = new Curve(null, 1);
		Curve lightCopy = (Curve) light.clone();
		lightCopy.setColor(Color.red);
		assertArrayEquals(new float[] {1, 1, 1}, light.colorRgb, 0f);
	}

	@Test
	public void lightDirectionIgnoresTheTranslationOfItsTransform() {
		Curve light = new Curve(null, 1);
		assertEquals(32, light.getType());
		assertEquals(2, light.vertexCount);
		assertArrayEquals(new int[] {0, 1}, light.getEdge(0).data);
		light.setPosition(0, 0, 3);
		light.setTarget(0, 4, 3);
		assertArrayEquals(new double[] {0, 1, 0}, light.direction.data, 1e-12);
		Matrix move = new Matrix(4);
		move.setIdentity();
		move.setEntry(2, 3, 10.0);
		light.setTransform(move);
		light.updateTransform();
		assertArrayEquals(new double[] {0, 0, 13}, light.position.data, 1e-12);
		assertArrayEquals(new double[] {0, 1, 0}, light.direction.data, 1e-12);
	}

	@Test
	public void axesFrameRoundsItsGridStepToTheExtent() {
		CubeView frame = new CubeView(3);
		assertEquals(7, frame.getType());
		assertEquals(7, frame.planes[0].getType());
		// an extent of 80 doubles the step 1 to 8, which snaps to 10
		frame.applyView(points(new double[][] {{0, 0, 0}, {80, 10, 10}}), null);
		assertEquals(10.0, frame.gridStep, 0.0);
		assertEquals(10.0, frame.rulerX.getValue(), 0.0);
		assertEquals(2.5, frame.rulerY.getValue(), 0.0);
		frame.update(frame);
		// the x plane spans the x bounds, with the axis line and its labelled ticks
		assertEquals(80.0, frame.planeXY.getRangeMax(), 0.0);
		assertTrue(frame.planeXY.edgeCount > 1);
	}
}
