import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The camera (OrientationViewer) and the object-transform camera (ModelCamera): the camera rules
 * (job 10 through jvLite is in StartTest). Needs a display (xvfb-run), since the cameras belong to a canvas.
 */
public class CameraTest {
	/**
	 * This tolerance applies to products of matrix and inverse pairs. The combined pair below uses
	 * the looser 1e-6.
	 */
	private static final double EPS = 1e-9;

	private Scene3DCanvas canvas;
	private OrientationViewer camera;

	@Before
	public void setUp() {
		Frame frame = new Frame("CameraTest");
		StringTable.init(null, frame);
		canvas = new Scene3DCanvas(null, frame);
		camera = new OrientationViewer(canvas, 0);
		// Both the view size and the screen fields are set to 400x300, so drags from (200,150)
		// start at the middle of the view.
		camera.setViewSize(400.0, 300.0);
		camera.screenWidth = 400;
		camera.screenHeight = 300;
	}

	@After
	public void tearDown() {
		// Every frame is disposed, not only this test's, so windows do not pile up from test to
		// test.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	private static void assertVector(double x, double y, double z, Vector3 v) {
		assertEquals(x, v.data[0], 1e-6);
		assertEquals(y, v.data[1], 1e-6);
		assertEquals(z, v.data[2], 1e-6);
	}

	/** The largest entry of a·b - I. */
	private static double inverseError(Matrix a, Matrix b) {
		// The product is taken as square with a's row count, so both loops run over rowCount.
		Matrix p = new Matrix(a.rowCount);
		p.setProduct(a, b);
		double e = 0.0;
		for (int i = 0; i < p.rowCount; i++) {
			for (int j = 0; j < p.rowCount; j++) {
				e = Math.max(e, Math.abs(p.data[i][j] - (i == j ? 1.0 : 0.0)));
			}
		}
		return e;
	}

	/** A rotate drag and the drag back are inverse rotations: the view returns to where it was. */
	@Test
	public void rotationAndItsInverse() {
		camera.mode = 0;
		double[][] start = new double[4][];
		for (int i = 0; i < 4; i++) {
			// The rows are copied because the drag changes modelView in place, and a reference
			// would follow those changes.
			start[i] = camera.modelView.data[i].clone();
		}
		camera.beginDrag(200, 150);
		camera.handleDrag(260, 120, false);
		// The first drag must move the view, or the return check below would prove nothing.
		assertTrue(Math.abs(camera.modelView.data[0][0] - start[0][0]) > 1e-3);
		assertEquals(0.0, inverseError(camera.rotation, camera.rotationInv), EPS);
		camera.beginDrag(260, 120);
		camera.handleDrag(200, 150, false);
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(start[i], camera.modelView.data[i], 1e-9);
		}
		assertEquals(0.0, inverseError(camera.modelView, camera.modelViewInv), EPS);
		assertEquals(0.0, inverseError(camera.combined, camera.combinedInv), 1e-6);
	}

	/**
	 * The view frame: rows of modelView are right = view x up, up (made orthogonal to the view) and
	 * minus the view direction. An up hint along the view direction is nudged until a frame exists.
	 */
	@Test
	public void viewFrameFromViewAndUpDirections() {
		camera.setViewDirection(new Vector3(0.0, 0.0, -2.0));
		camera.setUpHint(new Vector3(0.0, 1.0, 1.0));
		double len = camera.getViewLength();
		// The rows of modelView carry the view length (here 2), so row 0 is divided by it before
		// the comparison.
		assertVector(1.0, 0.0, 0.0, new Vector3(camera.modelView.data[0][0] / len, camera.modelView.data[0][1] / len, camera.modelView.data[0][2] / len));
		// The hint (0,1,1) is not orthogonal to the view. Its orthogonal part (0,1,0), at unit
		// length, is the expected up vector.
		assertVector(0.0, 1.0, 0.0, camera.getUpVector());
		assertVector(0.0, 0.0, -1.0, camera.computeViewDirection());

		// This hint is parallel to the view, so only the unit length and the orthogonality of the
		// nudged up vector are fixed.
		camera.setUpHint(new Vector3(0.0, 0.0, 3.0));
		Vector3 up = Vector3.copyOf(camera.getUpVector());
		assertEquals(1.0, up.magnitude(), 1e-9);
		assertEquals(0.0, Vector3.dot(up, camera.computeViewDirection()), 1e-9);
		assertEquals(0.0, inverseError(camera.modelView, camera.modelViewInv), EPS);
	}

	/** The roll reads back as set, and a new view direction keeps it. */
	@Test
	public void rollSetAndReadBack() {
		camera.setRotationAngle(40.0);
		assertEquals(40.0, camera.computeAngle(), 1e-9);
		camera.setViewDirection(new Vector3(1.0, 0.0, -0.5));
		assertEquals(40.0, camera.computeAngle(), 1e-9);
		assertEquals(0.0, Vector3.dot(camera.getUpVector(), camera.computeViewDirection()), 1e-9);
	}

	/**
	 * A drag with each tool: rotate turns about the interest point, scale zooms, translate moves the
	 * interest point across the view, translate-z moves it along the view.
	 */
	@Test
	public void dragWithEachToolChangesTheView() {
		camera.setTranslation(new Vector3(1.0, 2.0, 3.0));
		Vector3 dir = Vector3.copyOf(camera.computeViewDirection());
		double len = camera.getViewLength();

		camera.mode = 0;
		camera.beginDrag(200, 150);
		camera.handleDrag(240, 150, false);
		assertVector(1.0, 2.0, 3.0, camera.getTranslation());
		assertEquals(len, camera.getViewLength(), 1e-9);
		// A dot product below 0.999 means the direction turned by more than about 2.6 degrees,
		// since acos 0.999 is about 0.0447 rad.
		assertTrue(Vector3.dot(dir, camera.computeViewDirection()) < 0.999);

		dir = Vector3.copyOf(camera.computeViewDirection());
		camera.mode = 1;
		camera.beginDrag(200, 150);
		camera.handleDrag(240, 110, false);
		assertTrue(camera.getViewLength() > len * 1.1);
		assertVector(1.0, 2.0, 3.0, camera.getTranslation());
		assertVector(dir.data[0], dir.data[1], dir.data[2], camera.computeViewDirection());

		camera.mode = 3;
		camera.beginDrag(200, 150);
		camera.handleDrag(240, 150, false);
		Vector3 moved = Vector3.difference(camera.getTranslation(), new Vector3(1.0, 2.0, 3.0));
		assertTrue(moved.magnitude() > 0.1);
		// A pan keeps the movement orthogonal to the view direction.
		assertEquals(0.0, Vector3.dot(moved, dir), 1e-9);

		Vector3 before = Vector3.copyOf(camera.getTranslation());
		camera.mode = 4;
		camera.beginDrag(200, 150);
		camera.handleDrag(240, 150, false);
		moved = Vector3.difference(camera.getTranslation(), before);
		assertTrue(moved.magnitude() > 0.1);
		// The length equals |moved . dir| only when the movement lies along dir.
		assertEquals(moved.magnitude(), Math.abs(Vector3.dot(moved, dir)), 1e-9);
		assertEquals(0.0, inverseError(camera.modelView, camera.modelViewInv), 1e-9);
	}

	/**
	 * With per-axis scaling on, the interest point reads back as set, shows at the centre of the
	 * window, and stays put when the view direction or the up hint rebuilds the view and when a
	 * single-axis drag spins the view about it.
	 */
	@Test
	public void interestPointWithPerAxisScaling() {
		camera.setScaleVector(new Vector3(1.0, 2.0, 4.0));
		camera.setScalingEnabled(true);
		camera.setTranslation(new Vector3(1.0, 2.0, 3.0));
		assertVector(1.0, 2.0, 3.0, camera.getTranslation());
		camera.setViewDirection(new Vector3(1.0, 0.5, -1.0));
		camera.setUpHint(new Vector3(0.0, 1.0, 1.0));
		camera.mode = 17;
		camera.beginDrag(200, 150);
		camera.handleDrag(240, 150, false);
		assertVector(1.0, 2.0, 3.0, camera.getTranslation());
		Vector3 centre = new Vector3(1.0, 2.0, 3.0, 1.0);
		centre.leftMultMatrix(camera.combined);
		// (400 - 1) / 2 = 199.5 and (300 - 1) / 2 = 149.5 give the middle of the window in pixel
		// coordinates.
		assertEquals(199.5, centre.data[0] / centre.data[3], 1e-9);
		assertEquals(149.5, centre.data[1] / centre.data[3], 1e-9);
		assertEquals(0.0, inverseError(camera.modelView, camera.modelViewInv), EPS);
	}

	/** The fit to a diameter leaves a margin: the shorter screen side shows 1.1 diameters. */
	@Test
	public void fitToDiameterLeavesAMargin() {
		camera.setZoom(4.0);
		// 4.4 is 1.1 times the diameter of 4.
		assertEquals(4.4, camera.getDistanceScale(), 1e-9);
		// 2.2 is half of the 4.4 that the shorter side shows, taken along the up vector.
		Vector3 edge = new Vector3(2.2 * camera.getUpVector().data[0], 2.2 * camera.getUpVector().data[1], 2.2 * camera.getUpVector().data[2], 1.0);
		edge.leftMultMatrix(camera.combined);
		// at the interest point (w = 1) 2.2 above the centre lands on the top edge of the window
		assertEquals(-0.5, edge.data[1] / edge.data[3], 1e-6);
	}

	/** A camera change handed to update reaches the canvas, which moves its interest cross along. */
	@Test
	public void cameraUpdateReachesTheCanvas() {
		canvas.setShowCamera(true);
		canvas.setShowCameraInterest(true);
		OrientationViewer shown = canvas.getProjection();
		shown.setTranslation(new Vector3(4.0, 5.0, 6.0));
		Mesh cross = canvas.cameraInterestBox;
		// The cross must not already sit at the new point, or the check after update would prove
		// nothing.
		assertFalse(Math.abs(cross.getVertex(0).data[0] - 4.0) < EPS);
		shown.update(shown);
		assertVector(4.0, 5.0, 6.0, cross.getVertex(0));
	}

	/**
	 * The object-transform camera: constructed as the canvas does it (its matrices start as
	 * identity), a drag turns its view matrix and keeps the inverse in step.
	 */
	@Test
	public void modelCameraDragTurnsTheObject() {
		ModelCamera object = objectCamera(1);
		// A 1 on the diagonal shows the identity start.
		assertEquals(1.0, object.viewMatrix.data[2][2], EPS);
		object.setStartMatrices(camera.modelView, camera.modelViewInv);
		object.beginDrag(200, 150);
		object.updateDrag(250, 150, false);
		assertTrue(Math.abs(object.viewMatrix.data[0][0] - 1.0) > 1e-3);
		assertEquals(0.0, inverseError(object.viewMatrix, object.viewInverse), 1e-9);
	}

	/**
	 * Ambient transform of a hyperbolic geometry: translate and translate-z drags keep the model
	 * matrix and its inverse inverse to each other, and in five dimensions translate-z follows the
	 * x and y of the drag on their own, so a drag across the diagonal moves too.
	 */
	@Test
	public void hyperbolicAmbientDragKeepsTheInverse() {
		ModelCamera object = objectCamera(2);
		for (int dimension = 4; dimension <= 5; dimension++) {
			canvas.setSpaceType(dimension == 4 ? 8 : 11);
			object.setTransforms(identity(dimension + 1), identity(dimension + 1));
			for (int tool = 3; tool <= 4; tool++) {
				object.dragMode = tool;
				object.beginDrag(200, 150);
				object.updateDrag(260, 120, false);
				assertEquals(0.0, inverseError(object.modelMatrix, object.modelInverse), 1e-9);
			}
		}
		// The loop leaves dragMode at 4 and the five-dimensional space in place, so this diagonal
		// drag is a translate-z in five dimensions.
		object.setTransforms(identity(6), identity(6));
		object.beginDrag(200, 150);
		object.updateDrag(240, 190, false);
		assertTrue(Math.abs(object.modelMatrix.data[2][4]) > 0.05);
		assertTrue(Math.abs(object.modelMatrix.data[3][4]) > 0.05);
	}

	/** The object-transform camera of a 400x300 view, in the given drag state. */
	private ModelCamera objectCamera(int dragState) {
		ModelCamera object = new ModelCamera(canvas);
		object.viewWidth = 400;
		object.viewHeight = 300;
		object.dragState = dragState;
		return object;
	}

	private static Matrix identity(int n) {
		Matrix m = new Matrix(n);
		m.setIdentity();
		return m;
	}

	/**
	 * The spin after an object drag repeats the last step the way the drag applied it: a
	 * single-axis turn, and a drag in an axis view (which pans).
	 */
	@Test
	public void objectSpinRepeatsTheLastDragStep() {
		ModelCamera object = objectCamera(1);
		camera.setTranslation(new Vector3(1.0, 2.0, 3.0));
		object.setStartMatrices(camera.modelView, camera.modelViewInv);

		object.dragMode = 17;
		object.beginDrag(200, 150);
		// The inverse is cloned before the drag changes it.
		Matrix beforeInv = (Matrix) object.viewInverse.clone();
		object.updateDrag(250, 150, false);
		Matrix step = new Matrix(4);
		// A single-axis step is applied on the right: step = before^-1 * view, and the spin should
		// give view * step.
		step.setProduct(beforeInv, object.viewMatrix);
		Matrix expected = new Matrix(4);
		expected.setProduct(object.viewMatrix, step);
		object.applyRotation();
		assertMatrix(expected, object.viewMatrix);

		object.dragMode = 0;
		object.lockMode = 1;
		object.centered = true;
		object.offsetX = 200;
		object.offsetY = 150;
		object.beginDrag(200, 150);
		beforeInv = (Matrix) object.viewInverse.clone();
		object.updateDrag(250, 120, false);
		// A pan step is applied on the left: step = view * before^-1, and the spin should give
		// step * view.
		step.setProduct(object.viewMatrix, beforeInv);
		expected.setProduct(step, object.viewMatrix);
		// The step must hold a translation, or the comparison would be trivial.
		assertTrue(Math.abs(step.data[0][3]) + Math.abs(step.data[1][3]) + Math.abs(step.data[2][3]) > 0.1);
		object.applyRotation();
		assertMatrix(expected, object.viewMatrix);
	}

	private static void assertMatrix(Matrix expected, Matrix actual) {
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(expected.data[i], actual.data[i], 1e-9);
		}
	}
}
