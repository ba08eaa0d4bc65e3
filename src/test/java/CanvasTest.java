import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuContainer;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The canvas jobs (12-16 of JOBS.md, and the display parameters of job 9) run through the canvas's
 * own key, mouse and menu handlers on a canvas that shows a cube in a window (needs a display, so
 * run under xvfb-run).
 */
public class CanvasTest {

	private Scene3DCanvas canvas;
	private Mesh cube;
	/**
	 * Each event takes the next time, so timestamps are distinct and rising.
	 */
	private long time = System.currentTimeMillis();

	@Before
	public void setUp() throws Throwable {
		TestScene.edt(() -> {
			canvas = TestScene.showCanvas("CanvasTest", 400, 400);
			cube = TestScene.cube();
			cube.setName("cube");
			canvas.addGeometry(cube);
			canvas.selectGeometry(cube);
			paint();
			canvas.fitToBounds();
			mouse(MouseEvent.MOUSE_ENTERED, 10, 10, false);
		});
	}

	@After
	public void tearDown() {
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	private BufferedImage paint() {
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		canvas.update(image.getGraphics());
		return image;
	}

	private void key(int code, int modifiers) {
		// A press followed by its release, for a key that need not stay held.
		canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, time++, modifiers, code, KeyEvent.CHAR_UNDEFINED));
		canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, time++, modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	private void mouse(int id, int x, int y, boolean popup) {
		int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		int mask = popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		// A release carries no button mask, since no button is down after it. The popup flag marks
		// the right-button press as a popup trigger.
		canvas.dispatchEvent(new MouseEvent(canvas, id, time++, id == MouseEvent.MOUSE_RELEASED ? 0 : mask, x, y, 1, popup, button));
	}

	/** A left-button drag along y = 200 from x = 200, in steps of the given width. */
	private void drag(int steps, int width) {
		mouse(MouseEvent.MOUSE_PRESSED, 200, 200, false);
		for (int i = 1; i <= steps; i++) {
			mouse(MouseEvent.MOUSE_DRAGGED, 200 + width * i, 200, false);
		}
		mouse(MouseEvent.MOUSE_RELEASED, 200 + width * steps, 200, false);
	}

	private static double[][] copy(Matrix m) {
		double[][] c = new double[m.data.length][];
		for (int i = 0; i < c.length; i++) {
			c[i] = m.data[i].clone();
		}
		return c;
	}

	private static boolean same(double[][] a, Matrix m) {
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				if (Math.abs(a[i][j] - m.data[i][j]) > 1e-9) {
					return false;
				}
			}
		}
		return true;
	}

	/** Job 9: the Border parameter (flag 4, as jvLite applies it) changes what is painted. */
	@Test
	public void borderParameterChangesThePicture() throws Throwable {
		TestScene.edt(() -> {
			// The & 0xffffff mask drops alpha. The corner shows the border colour until flag 4 is
			// cleared, and the background colour after that.
			assertEquals(0x000000, paint().getRGB(0, 0) & 0xffffff);
			((ChartComponent) canvas).setFlag(4L, false);
			assertEquals(canvas.getBackgroundColor().getRGB() & 0xffffff, paint().getRGB(0, 0) & 0xffffff);
		});
	}

	/** Job 12: a drag with the rotate tool (key O held) turns the camera. */
	@Test
	public void dragRotatesTheCamera() throws Throwable {
		TestScene.edt(() -> {
			double[][] before = copy(canvas.getProjection().modelView);
			// The key is pressed by hand because it must stay held for the whole drag.
			canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, time++, 0, KeyEvent.VK_O, 'o'));
			drag(5, 20);
			canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, time++, 0, KeyEvent.VK_O, 'o'));
			assertFalse(same(before, canvas.getProjection().modelView));
		});
	}

	/** Job 13: with Delete held, a click on the cube removes it from the display. */
	@Test
	public void deleteToolRemovesThePickedGeometry() throws Throwable {
		TestScene.edt(() -> {
			canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, time++, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			mouse(MouseEvent.MOUSE_PRESSED, 200, 200, false);
			mouse(MouseEvent.MOUSE_RELEASED, 200, 200, false);
			canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, time++, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			assertFalse(canvas.containsGeometry(cube));
		});
	}

	/**
	 * Job 13, rule: M marks clicked vertices, D then adds a copy of the cube reflected through that
	 * point, or mirrored in the plane through three of them.
	 */
	@Test
	public void reflectThroughMarkedVertexAddsAMirroredCopy() throws Throwable {
		TestScene.edt(() -> {
			// Vertex 0 (-1,-1,-1) reflected through vertex 6 (-1,1,1), and mirrored in the plane
			// x + y + z = -1 through vertices 1, 2 and 4.
			int[][] marked = {{6}, {1, 2, 4}};
			// Through (-1,1,1), 2p - v = (-1,3,3). For the plane, v has x + y + z = -3, so v +
			// (4/3)(1,1,1) = (1/3,1/3,1/3).
			double[][] reflected = {{-1.0, 3.0, 3.0}, {1 / 3.0, 1 / 3.0, 1 / 3.0}};
			for (int k = 0; k < marked.length; k++) {
				// The paint is repeated each round so that screenCoords match the current view.
				paint();
				canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, time++, 0, KeyEvent.VK_M, 'm'));
				for (int v : marked[k]) {
					int[] screen = canvas.selectedNode.screenCoords[v].data;
					mouse(MouseEvent.MOUSE_PRESSED, screen[0], screen[1], false);
					mouse(MouseEvent.MOUSE_RELEASED, screen[0], screen[1], false);
				}
				canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, time++, 0, KeyEvent.VK_M, 'm'));
				key(KeyEvent.VK_D, 0);
				DataSeries[] all = canvas.getGeometries();
				assertEquals(2, all.length);
				// The copy is whichever of the two geometries is not the cube.
				Mesh copy = (Mesh) (all[0] == cube ? all[1] : all[0]);
				assertArrayEquals(reflected[k], copy.getVertex(0).data, 1e-9);
				// Removing the copy lets the next round again expect exactly two geometries.
				canvas.removeGeometry(copy);
			}
		});
	}

	/** Job 13, branch: once the last geometry is gone, a drag with the add-vertex tool (A held) adds nothing. */
	@Test
	public void addVertexDragWithoutGeometryIsIgnored() throws Throwable {
		TestScene.edt(() -> {
			canvas.removeGeometry(cube);
			canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, time++, 0, KeyEvent.VK_A, 'a'));
			drag(3, 10);
			canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, time++, 0, KeyEvent.VK_A, 'a'));
			// With no geometry, the list is null rather than empty.
			assertNull(canvas.getGeometries());
		});
	}

	/** Job 13, rule: with N held, a click tags the nearest face under the mouse, and a click on empty space tags none. */
	@Test
	public void markToolTagsTheClickedFaceOnly() throws Throwable {
		TestScene.edt(() -> {
			paint();
			int front = 0;
			int[] depth = new int[6];
			for (int f = 0; f < 6; f++) {
				for (int v : cube.getElement(f).data) {
					depth[f] += canvas.selectedNode.screenCoords[v].data[2];
				}
				// The face whose vertices have the largest summed screen z is taken as the front
				// one.
				front = depth[f] > depth[front] ? f : front;
			}
			canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, time++, 0, KeyEvent.VK_N, 'n'));
			// This click on the corner hits empty space first, so it must tag nothing.
			mouse(MouseEvent.MOUSE_PRESSED, 5, 5, false);
			mouse(MouseEvent.MOUSE_RELEASED, 5, 5, false);
			mouse(MouseEvent.MOUSE_PRESSED, 200, 200, false);
			mouse(MouseEvent.MOUSE_RELEASED, 200, 200, false);
			canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, time++, 0, KeyEvent.VK_N, 'n'));
			for (int f = 0; f < 6; f++) {
				assertEquals("face " + f, f == front, cube.getElement(f).testFlag(1));
			}
		});
	}

	/** Job 13, branch: Ctrl+Tab moves the selection to the next geometry and wraps round, past the camera display. */
	@Test
	public void ctrlTabSelectsTheNextGeometry() throws Throwable {
		TestScene.edt(() -> {
			// With the camera shown, the wrap must step past its display.
			canvas.setShowCamera(true);
			Mesh other = TestScene.cube();
			canvas.addGeometry(other);
			key(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK);
			assertSame(other, canvas.getSelectedGeometry());
			key(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK);
			assertSame(cube, canvas.getSelectedGeometry());
		});
	}

	/** Rule: the spin step set by rotateCamera (AutoRotate) keeps the camera matrix and its inverse paired. */
	@Test
	public void spinStepKeepsTheCameraInvertible() throws Throwable {
		TestScene.edt(() -> {
			OrientationViewer camera = canvas.getProjection();
			// 0.0628 rad is about 3.6 degrees per step.
			canvas.rotateCamera(new Vector3(0.0, 1.0, 0.0), 0.0628);
			for (int i = 0; i < 10; i++) {
				// Ten steps give rounding error a chance to build up.
				camera.syncMatrices();
			}
			Matrix product = new Matrix(4);
			product.setProduct(camera.modelView, camera.modelViewInv);
			Matrix identity = new Matrix(4);
			identity.setIdentity();
			assertTrue(same(copy(identity), product));
		});
	}

	/** Job 11: a drag that starts where the last click ended is a drag: the next mouse move starts the spin again. */
	@Test
	public void spinRestartsAfterADragFromTheLastClick() throws Throwable {
		TestScene.edt(() -> {
			canvas.setAnimating(true);
			mouse(MouseEvent.MOUSE_PRESSED, 200, 200, false);
			mouse(MouseEvent.MOUSE_RELEASED, 200, 200, false);
			drag(5, 20);
			// No spin is running right after the drag.
			assertNull(canvas.animationThread);
			mouse(MouseEvent.MOUSE_MOVED, 310, 205, false);
			boolean spinning = canvas.animationThread != null;
			// The spin is stopped before the check, so a failed test leaves no thread running.
			canvas.setAnimating(false);
			assertTrue(spinning);
		});
	}

	/** Job 14: key C puts the interest point back on the centre of the cube. */
	@Test
	public void keyCCentresTheView() throws Throwable {
		TestScene.edt(() -> {
			canvas.getProjection().setTranslation(new Vector3(5.0, 5.0, 5.0));
			key(KeyEvent.VK_C, 0);
			assertEquals(0.0, canvas.getProjection().getTranslation().magnitude(), 1e-6);
		});
	}

	/** Job 15: Shift+B shows the bounding box, which the scene then holds as a node of its own. */
	@Test
	public void shiftBShowsTheBoundingBox() throws Throwable {
		TestScene.edt(() -> {
			key(KeyEvent.VK_B, InputEvent.SHIFT_DOWN_MASK);
			assertTrue(canvas.isShowBoundingBox());
			assertNotNull(canvas.sceneGraph.findByLayer((DataSeries) canvas.namedObjects.get("bndbox")));
		});
	}

	/**
	 * Job 16: the popup's new-display item opens a second window that shows a copy of the scene; a
	 * popup takes the menu of the one before off the canvas.
	 */
	@Test
	public void popupNewDisplayCopiesTheScene() throws Throwable {
		TestScene.edt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 100, 100, true);
			MenuContainer first = canvas.menuItems[0].getParent();
			mouse(MouseEvent.MOUSE_PRESSED, 100, 100, true);
			// The second popup must have taken the first one off the canvas.
			assertNull(((PopupMenu) first).getParent());
			int frames = Frame.getFrames().length;
			canvas.actionPerformed(new ActionEvent(canvas.menuItems[5], ActionEvent.ACTION_PERFORMED, ""));
			Frame[] all = Frame.getFrames();
			assertEquals(frames + 1, all.length);
			// The newest frame is taken as the last one that getFrames returns.
			Component shown = ((ViewerFrame) all[all.length - 1]).getComponent(0);
			assertTrue(((Scene3DCanvas) shown).containsGeometry(cube));
		});
	}
}
