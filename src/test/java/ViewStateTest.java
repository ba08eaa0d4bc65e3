import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * View files (.jvd) as jvLite applies them: ViewStateParser builds a ChartStyle, whose saveTo puts
 * it on a display canvas, and loadFrom reads a canvas back.
 */
public class ViewStateTest {

	private static final String DIR = "src/test/resources/view/";

	private ViewerFrame frame;
	private Scene3DCanvas canvas;

	@Before
	public void showCanvas() throws Exception {
		// Components are built and shown on the event dispatch thread, and invokeAndWait returns
		// only once the frame is visible, so every test starts with a shown canvas.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				canvas = new Scene3DCanvas(null, null);
				frame = new ViewerFrame(canvas, "view", null);
				// The canvas is built before its frame exists, so its link to the frame is set
				// once the frame is made.
				canvas.hostFrame = frame;
				frame.setBounds(0, 0, 400, 300);
				frame.setVisible(true);
			}
		});
	}

	@After
	public void closeCanvas() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	private static ChartStyle readSample() {
		ChartStyle[] styles = new ViewStateParser().parseDisplaysFromSource(DIR + "sample.jvd");
		assertNotNull(styles);
		assertEquals(1, styles.length);
		return styles[0];
	}

	private void apply(final ChartStyle style) throws Exception {
		// saveTo runs on the event thread, and the caller waits for it to finish, so the checks
		// that follow see the fully applied style.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				style.saveTo(canvas);
			}
		});
	}

	/** Job 8: the view file moves the camera and sets the colours and display options. */
	@Test
	public void viewFileMovesCameraAndSetsColoursAndOptions() throws Exception {
		OrientationViewer camera = canvas.getProjection();
		// The camera must start well away from the file's position (more than 0.5), or the later
		// position check would pass even if nothing had been applied.
		double before = Vector3.dist(camera.getPosition(), new Vector3(3.0, -4.0, 2.0));
		assertTrue(before > 0.5);
		assertFalse(canvas.isShowBoundingBox());

		apply(readSample());

		camera = canvas.getProjection();
		assertArrayEquals(new double[] {3.0, -4.0, 2.0}, camera.getPosition().data, 1e-6);
		assertArrayEquals(new double[] {0.25, 0.25, 0.25}, camera.getTranslation().data, 1e-6);
		assertEquals(10.0, camera.computeAngle(), 1e-6);
		assertEquals(new Color(255, 255, 0), canvas.getBackgroundColor());
		assertEquals(new Color(0, 128, 0), canvas.getForegroundColor());
		assertEquals(Color.blue, canvas.getBoundsColor());
		assertEquals(2.0, canvas.getBoxLineWidth(), 0);
		assertEquals("front.gif", canvas.getFrameImagePath());
		assertTrue(canvas.isAntiAliasing());
		assertTrue(canvas.isShowBoundingBox());
		assertTrue(canvas.isTitleVisible());
		assertTrue(canvas.isVisible()); // the title flag is not the AWT visibility
		assertTrue(canvas.isEdgeAura());
		assertTrue(canvas.isMagnet());
		assertTrue(canvas.isDepthBuffer());
		assertFalse(canvas.isDepthCueing());
		assertFalse(canvas.isDepthSorting());
		assertFalse(canvas.isShowAxes());
		assertEquals(1, canvas.getToolMode()); // majorMode scale
		assertEquals(2, canvas.getDepth()); // clip axis Z
		assertArrayEquals(new double[] {-2.0, 2.0}, canvas.getAxisBounds(0), 0);
		assertArrayEquals(new double[] {-1.0, 1.0}, canvas.getAxisBounds(2), 0);
		assertEquals(2, canvas.getLights().length);
		Curve sun = canvas.getSelectedLight(); // lights@select="1"
		assertEquals("sun", sun.getName());
		assertEquals(new Color(255, 200, 0), sun.getColor());
		assertArrayEquals(new double[] {1.0, 1.0, 1.0}, sun.getPosition().data, 0);
		// The size comes from the view file, not from the 400 by 300 frame bounds.
		assertEquals(new Dimension(320, 240), canvas.getSize());
		final BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				canvas.update(image.getGraphics());
			}
		});
		// getRGB returns ARGB with full alpha, so yellow (255, 255, 0) reads as 0xffffff00 at the
		// image centre.
		assertEquals(0xffffff00, image.getRGB(160, 120)); // painted in the file's background
	}

	/**
	 * Cameras without select, a camera without projection and ranges without type still make a
	 * view: the camera is view 0 and each range takes its own place.
	 */
	@Test
	public void camerasAndRangesWithoutTheirAttributesStillApply() throws Exception {
		ChartStyle[] styles = new ViewStateParser().parseDisplaysFromSource(DIR + "xml-bare.jvd");
		assertNotNull(styles);
		apply(styles[0]);
		OrientationViewer camera = canvas.getProjection();
		assertEquals("Camera", camera.getName());
		assertArrayEquals(new double[] {3.0, -4.0, 2.0}, camera.getPosition().data, 1e-6);
		assertEquals(1, canvas.getDepth()); // clip axis Y
		assertArrayEquals(new double[] {-3.0, 3.0}, canvas.getAxisBounds(0), 0);
		assertArrayEquals(new double[] {-2.0, 2.0}, canvas.getAxisBounds(1), 0);
	}

	/** A file whose root is not jv-disp gives no view, and a missing file none either. */
	@Test
	public void malformedViewFileGivesNoView() {
		ViewStateParser parser = new ViewStateParser();
		assertNull(parser.parseDisplaysFromSource(DIR + "malformed.jvd"));
		assertNull(parser.parseDisplaysFromSource(DIR + "missing.jvd"));
	}

	/**
	 * Each setter saveTo calls pairs with the getter loadFrom reads, so a style read back from the
	 * canvas holds what was applied.
	 */
	@Test
	public void loadFromReadsBackWhatSaveToApplied() throws Exception {
		ChartStyle style = readSample();
		apply(style);
		ChartStyle back = new ChartStyle();
		back.loadFrom(canvas);
		int[] options = {ChartStyle.antiAlias, ChartStyle.autoRotate, ChartStyle.showAxes, ChartStyle.showBoundingBox,
			ChartStyle.depthCue, ChartStyle.doubleBuffer, ChartStyle.edgeAura, ChartStyle.magnet, ChartStyle.sorting,
			ChartStyle.showTitle, ChartStyle.zBuffer, ChartStyle.clipRange, ChartStyle.foregroundImageEnabled, ChartStyle.backgroundImageEnabled};
		for (int i = 0; i < options.length; i++)
			assertEquals("option " + options[i], style.hasOption(options[i]), back.hasOption(options[i]));
		assertEquals(style.background, back.background);
		assertEquals(style.foreground, back.foreground);
		assertEquals(style.boxColor, back.boxColor);
		assertEquals(style.majorMode, back.majorMode);
		assertEquals(style.foregroundImagePath, back.foregroundImagePath);
		assertEquals(style.lightCount, back.lightCount);
		// The selected index must point at the light named in the file, not merely match the
		// count.
		assertEquals("sun", back.lightNames[back.selectedLight]);
		assertEquals(style.size, back.size);
		assertArrayEquals(style.cameraPositions[0].data, back.cameraPositions[0].data, 1e-6);
		assertArrayEquals(style.cameraInterests[0].data, back.cameraInterests[0].data, 1e-6);
	}

	/**
	 * Without fit (scaled) or centre (overlaid) the canvas keeps the view file's camera when the
	 * model is added; with fit, the first model refits the camera.
	 */
	@Test
	public void modelKeepsTheViewFileCameraUnlessFitIsAsked() throws Exception {
		apply(readSample());
		canvas.addGeometry(farMesh());
		assertArrayEquals(new double[] {3.0, -4.0, 2.0}, canvas.getProjection().getPosition().data, 1e-6);

		// A fresh canvas is needed so that the far mesh is the first model added after the fit
		// style is applied.
		closeCanvas();
		showCanvas();
		ChartStyle fit = readSample();
		fit.setFlagOption(ChartStyle.fitOnApply, true);
		apply(fit);
		canvas.addGeometry(farMesh());
		// The mesh spans 10 to 12 on each axis, so a refit moves the interest point far more than
		// 1 from (0.25, 0.25, 0.25).
		assertTrue(Vector3.dist(canvas.getProjection().getTranslation(), new Vector3(0.25, 0.25, 0.25)) > 1.0);
	}

	private static Mesh farMesh() {
		Mesh mesh = new Mesh(3);
		mesh.setVertexCountFixed(2);
		mesh.setVertex(0, new Vector3(10.0, 10.0, 10.0));
		mesh.setVertex(1, new Vector3(12.0, 12.0, 12.0));
		return mesh;
	}

	/** Axes rulers name the planes of the axes frame; a ruler without a colour keeps its plane's. */
	@Test
	public void axesRulersSetThePlanesAndAColourOnlyWhenGiven() throws Exception {
		// The colour is read before applying, so the test shows that a ruler without a colour
		// leaves it unchanged.
		Color before = canvas.getAxesFrame().planes[0].chartColor;
		apply(new ViewStateParser().parseDisplaysFromSource(DIR + "axes.jvd")[0]);
		assertTrue(canvas.isShowAxes());
		PlotChart[] planes = canvas.getAxesFrame().planes;
		assertEquals("width", planes[0].getTitle());
		assertEquals(before, planes[0].chartColor);
		assertEquals(Color.red, planes[1].chartColor);
	}

	/** A null range clears all three axes; a range of fewer than two values is ignored. */
	@Test
	public void rangeRules() {
		ChartStyle style = new ChartStyle();
		// -1 means no range has been set yet; the first setRange makes it 0.
		assertEquals(-1, style.rangeIndex);
		style.setRange(1, new double[] {-3.0, 5.0});
		assertEquals(0, style.rangeIndex);
		assertArrayEquals(new double[] {-3.0, 5.0}, style.getRange(1), 0);
		// Axes that were never set read as open, from negative infinity up to Double.MAX_VALUE.
		assertEquals(Double.NEGATIVE_INFINITY, style.getRange(0)[0], 0);
		assertEquals(Double.MAX_VALUE, style.getRange(2)[1], 0);
		// A single value is not a range, so the earlier {-3, 5} stays.
		style.setRange(1, new double[] {7.0});
		assertArrayEquals(new double[] {-3.0, 5.0}, style.getRange(1), 0);
		// A null range clears every axis, not only axis 0.
		style.setRange(0, null);
		assertNull(style.getRange(1));
	}

	/** A display attribute other than "show" clears its option; a missing one keeps the default. */
	@Test
	public void displayAttributesSetOrClearOptions() {
		ChartStyle style = readSample();
		assertTrue(style.hasOption(ChartStyle.antiAlias)); // antiAlias="show"
		assertFalse(style.hasOption(ChartStyle.depthCue)); // depthcue="hide", default on
		assertTrue(style.hasOption(ChartStyle.drawing)); // drawing absent, default on
		ChartStyle wrong = new ChartStyle();
		// Only an exact "show" sets an option, so a near spelling such as "shown" clears it.
		ViewStateParser.setFlagFromAttr(wrong, ChartStyle.drawing, "shown");
		assertFalse(wrong.hasOption(ChartStyle.drawing));
	}
}
