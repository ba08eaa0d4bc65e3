import java.awt.EventQueue;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

/** Shared by the display tests: a canvas in a shown window, a cube mesh, and steps run on the event thread. */
public class TestScene {
	/** Runs a step on the event thread, as the window's own events run, so painting does not race it. */
	static void edt(Runnable step) throws Throwable {
		try {
			// invokeAndWait throws if called on the event thread, so test code must run off it.
			EventQueue.invokeAndWait(step);
		} catch (InvocationTargetException e) {
			// Rethrows the step's own failure, so an assertion error shows as itself.
			throw e.getCause();
		}
	}

	/** A canvas in a shown window of the given size; call it on the event thread. */
	static Scene3DCanvas showCanvas(String title, int width, int height) {
		Frame frame = new Frame(title);
		// Initialised before the canvas is built on the frame.
		StringTable.init(null, frame);
		Scene3DCanvas canvas = new Scene3DCanvas(null, frame);
		frame.add(canvas);
		frame.setSize(width, height);
		frame.setVisible(true);
		return canvas;
	}

	/** Cube from -1 to 1 (vertex i at bits x=i&1, y=i>>1&1, z=i>>2&1), faces counterclockwise seen from outside. */
	static Mesh cube() {
		Mesh m = new Mesh();
		m.setVertexCountFixed(8);
		for (int i = 0; i < 8; i++) {
			// For example, i = 5 gives (1, -1, 1).
			m.setVertex(i, new Vector3((i & 1) * 2 - 1, ((i >> 1) & 1) * 2 - 1, ((i >> 2) & 1) * 2 - 1));
		}
		m.setFaceSideCount(4);
		m.setActiveFaces(6);
		// Face 0 lies in the plane z = -1; the faces come in opposite pairs along z, y and x.
		int[][] f = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
		for (int i = 0; i < 6; i++) {
			m.getElement(i).setIndices(f[i][0], f[i][1], f[i][2], f[i][3]);
		}
		return m;
	}
}
