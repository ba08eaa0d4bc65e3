/*
 * Starts the viewer through its real entry points, `jvLite.main` and `AppletHostExample.main`,
 * with command-line style arguments, then checks the installed canvas and what a screen capture
 * shows. Before each test, the frames that already exist and a copy of the system properties are
 * recorded. `start` or `startApplet` then picks the one new window and waits for the thread that
 * loads the model. After the test, animation is stopped, the window is disposed and the properties
 * are restored. Paths are relative, so the tests must run from the project root with a display.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.Permission;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1-11 and 17 of JOBS.md, each started as a user starts it: jvLite.main(args). Needs a display (xvfb-run -a). */
public class StartTest {
  private static final String R = "src/test/resources/";
  /**
   * Frames present before the test (or disposed during it). Only windows outside this set count as
   * the one just started, so leftovers of earlier tests or an earlier start are skipped.
   */
  private final Set<Frame> seen = new HashSet<Frame>();
  /**
   * A copy of the system properties, put back after each test so any property a run sets does not
   * leak into the next.
   */
  private Properties saved;
  private Frame frame;

  @Before public void saveProperties() {
    saved = (Properties)System.getProperties().clone();
    for (Frame f : Frame.getFrames()) seen.add(f);
  }

  @After public void closeWindow() {
    if (frame != null) {
      // `canvas()` is null when no view was installed (the bad-model tests), so animation is
      // stopped only when there is a canvas.
      if (canvas() != null) canvas().setAnimating(false);
      frame.dispose();
    }
    System.setProperties(saved);
  }

  /** Runs jvLite as `java jvLite args...` and waits until its start thread has installed the view. */
  private jvLite start(String... args) throws Exception {
    // If several new viewer windows match, the loop keeps the last one it sees.
    jvLite.main(args);
    for (Frame f : Frame.getFrames())
      if (f instanceof ViewerFrame && f.isDisplayable() && !seen.contains(f)) frame = (ViewerFrame)f;
    assertNotNull("no viewer window", frame);
    return waitForView();
  }

  /** Runs the applet example as its javadoc says: code base, then the applet parameters. */
  private jvLite startApplet(String... args) throws Exception {
    AppletHostExample.main(args);
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && !seen.contains(f) && f.getComponentCount() > 0 && f.getComponent(0) instanceof jvLite) frame = f;
    assertNotNull("no applet window", frame);
    return waitForView();
  }

  private jvLite waitForView() throws Exception {
    // Waits up to 20 seconds for each loading thread with this name suffix. If the thread has
    // already ended or was never found, the join returns at once and component 0 is read as it
    // stands.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().endsWith(": initialize applet ...")) t.join(20000);
    return (jvLite)frame.getComponent(0);
  }

  private Scene3DCanvas canvas() {
    jvLite app = (jvLite)frame.getComponent(0);
    // An empty `jvLite` means loading failed and no view was put in.
    return app.getComponentCount() == 0 ? null : (Scene3DCanvas)app.getComponent(0);
  }

  /** Screenshot of a component as it is on the screen, after it had time to paint. */
  private BufferedImage shot(Component c) throws Exception {
    Robot robot = new Robot();
    // `waitForIdle` plus a 700 ms pause gives pending repaints time to reach the screen. The
    // capture reads real screen pixels, so the window must be visible and uncovered.
    robot.waitForIdle();
    Thread.sleep(700);
    Point p = c.getLocationOnScreen();
    return robot.createScreenCapture(new Rectangle(p.x, p.y, c.getWidth(), c.getHeight()));
  }

  /**
   * Counts pixels inside `r`, clipped to the image, that equal the colour (`equal` true) or differ
   * from it (`equal` false). Alpha is forced to opaque because screen captures always carry alpha
   * 0xff.
   */
  private static int count(BufferedImage img, Rectangle r, Color color, boolean equal) {
    int n = 0;
    for (int y = r.y; y < r.y + r.height && y < img.getHeight(); y++)
      for (int x = r.x; x < r.x + r.width && x < img.getWidth(); x++)
        if ((img.getRGB(x, y) == (color.getRGB() | 0xff000000)) == equal) n++;
    return n;
  }

  /** The canvas holds n geometries and its screenshot shows more than the background. */
  private void assertShows(int n) throws Exception {
    Scene3DCanvas c = canvas();
    assertNotNull("no canvas in the window", c);
    assertEquals(n, c.getGeometries().length);
    BufferedImage img = shot(c);
    // More than 200 non-background pixels is taken as proof that the model was actually drawn.
    assertTrue("nothing drawn", count(img, new Rectangle(0, 0, img.getWidth(), img.getHeight()), c.getBackgroundColor(), false) > 200);
  }

  @Test public void job1JvxModelWithTexture() throws Exception {
    start(R + "readers/tetra.jvx");
    assertShows(2);
    Mesh tetra = (Mesh)canvas().getGeometries()[0];
    assertNotNull("texture image not loaded", tetra.texture);
    assertEquals(R + "readers/tex.png", tetra.textureName);
  }

  @Test public void appletResolvesNamesAgainstCodeBase() throws Exception {
    // The first argument is the code base; both names resolve against it, so `../start/view.jvd`
    // from `readers/` reaches the same view file whose yellow background `job8ViewFile` also
    // checks.
    startApplet(R + "readers/", "Model=tetra.jvx", "displayFile=../start/view.jvd");
    assertShows(2);
    assertNotNull("texture image not loaded", ((Mesh)canvas().getGeometries()[0]).texture);
    assertEquals(new Color(255, 255, 0), canvas().getBackgroundColor());
  }

  /** Job 16 in the README's applet example: the popup's help item asks the host to show the shipped help page. */
  @Test public void appletHelpShowsTheShippedPage() throws Exception {
    startApplet(".", "Model=" + R + "readers/tetra.jvx");
    Scene3DCanvas c = canvas();
    // A right-button press with the popup-trigger flag set comes before firing item 9 of the
    // canvas menu.
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON3_DOWN_MASK, 50, 50, 1, true, MouseEvent.BUTTON3));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is captured because the host reports the page request as a printed line
    // `showDocument <url>`; the real stream is restored in `finally` even if the action throws.
    System.setOut(new PrintStream(printed, true));
    try {
      c.actionPerformed(new ActionEvent(c.menuItems[9], ActionEvent.ACTION_PERFORMED, ""));
    } finally {
      System.setOut(out);
    }
    String[] words = printed.toString().trim().split(" ");
    assertEquals(printed.toString(), "showDocument", words[0]);
    assertTrue(words[1], words[1].endsWith("/help.html"));
    // The `\A` delimiter makes `next()` return the whole page as one token.
    Scanner page = new Scanner(new URL(words[1]).openStream(), "UTF-8").useDelimiter("\\A");
    assertTrue(page.next().contains("Ctrl+Shift+X"));
  }

  @Test public void job2MathematicaGraphics() throws Exception {
    start(R + "readers/graphics3d.m");
    assertShows(3);
    assertTrue("Boxed -> True of the file not in force", canvas().isShowBoundingBox());
  }

  @Test public void job3MaplePlot() throws Exception {
    start(R + "newreaders/sample.mpl");
    assertShows(6);
  }

  @Test public void job4ByuPolygons() throws Exception {
    start(R + "newreaders/tetra.byu");
    assertShows(1);
    assertEquals(4, ((Mesh)canvas().getGeometries()[0]).faceCount);
  }

  @Test public void job5ObjAndEdgeFiles() throws Exception {
    start(R + "newreaders/tetra.obj");
    assertShows(1);
    assertEquals(4, ((Mesh)canvas().getGeometries()[0]).faceCount);
    // The first window is disposed and added to `seen` so the second `start` picks the new `.edg`
    // window, not this one.
    frame.dispose();
    seen.add(frame);
    start(R + "newreaders/square.edg");
    assertShows(1);
    assertEquals(1, ((Mesh)canvas().getGeometries()[0]).edgeCount);
  }

  @Test public void job6InlineModelParameter() throws Exception {
    start("mathematica=Graphics3D[{Polygon[{{0,0,0},{1,0,0},{0,1,0}}], Point[{1,1,1}]}]");
    assertShows(2);
  }

  @Test public void job6FileFromStandardInput() throws Exception {
    InputStream in = System.in;
    // `System.in` is swapped for the model file before `start("file=1")` and restored in `finally`
    // even when starting fails.
    System.setIn(new FileInputStream(R + "readers/graphics3d.m"));
    try {
      start("file=1");
    } finally {
      System.setIn(in);
    }
    assertShows(3);
  }

  /** Starts a bad model; returns what jvLite printed, after checking the message is painted. */
  private String startBad(String model) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    jvLite app;
    try {
      app = start(model);
    } finally {
      System.setOut(out);
    }
    // A failed load leaves the applet without a canvas; the message is painted by `jvLite` itself.
    assertNull("a view was installed", canvas());
    // paint() draws the message lines in blue from y = 90 on:
    BufferedImage img = shot(app);
    // The band from y = 75 to 115 and x = 0 to 300 covers the first message lines; more than 20
    // pure blue pixels count as text.
    assertTrue("message not painted", count(img, new Rectangle(0, 75, 300, 40), Color.blue, true) > 20);
    return printed.toString();
  }

  @Test public void job7UnknownFormatReported() throws Exception {
    String printed = startBad("model.xyz");
    assertTrue(printed, printed.contains("Format \"xyz\" not supported in jvLite,"));
    assertTrue(printed, printed.contains("model = model.xyz"));
  }

  @Test public void job7MissingModelReported() throws Exception {
    String printed = startBad(R + "start/missing.jvx");
    assertTrue(printed, printed.contains("Loading failed."));
    assertTrue(printed, printed.contains("Model = " + R + "start/missing.jvx"));
  }

  @Test public void job8ViewFile() throws Exception {
    start(R + "newreaders/tetra.obj", "displayFile=" + R + "start/view.jvd");
    assertShows(1);
    Scene3DCanvas c = canvas();
    assertEquals(new Color(255, 255, 0), c.getBackgroundColor());
    assertTrue(c.isShowBoundingBox());
    assertTrue(c.isTitleVisible());
    assertEquals("Start view", c.getName());
    assertArrayEquals(new double[] {0.25, 0.25, 0.25}, c.getProjection().getTranslation().data, 1e-9);
  }

  /** A view file that leaves the depth buffer off keeps the depth that the textured model needs. */
  @Test public void job8ViewFileKeepsTheDepthATextureNeeds() throws Exception {
    start(R + "readers/tetra.jvx", "displayFile=" + R + "start/plain.jvd");
    assertShows(2);
    // `tetra.jvx` carries a texture, so the depth buffer stays on even though `plain.jvd` leaves
    // it off.
    assertTrue(canvas().isDepthBuffer());
  }

  @Test public void job9DisplayParameters() throws Exception {
    // Display parameters use the same `Name=value` form as applet parameters; each is checked
    // below against the canvas getter it should set.
    start(R + "newreaders/tetra.obj", "Background=0 0 128", "Antialias=Show", "Axes=Show",
          "BackgroundImage=" + R + "readers/tex.png", "BackgroundImageFit=fit", "ForegroundImage=" + R + "readers/tex.png",
          "ForegroundImageFit=center", "Border=Hide", "BoundingBox=Show", "Copyright=Show", "Depthcue=Hide",
          "EdgeAura=Show", "Frame=Hide", "Sorting=Hide", "Title=\"Hello\"", "ZBuffer=Hide", "MajorMode=scale",
          "DirectSelect=Show", "LocalTransform=Show");
    assertShows(1);
    Scene3DCanvas c = canvas();
    assertEquals(new Color(0, 0, 128), c.getBackgroundColor());
    assertTrue(c.isAntiAliasing());
    assertTrue(c.isShowAxes());
    assertEquals(R + "readers/tex.png", c.getBackgroundImagePath());
    // As asserted here, fit mode `fit` gives 1 and `center` gives 0.
    assertEquals(1, c.getBackgroundImageFit());
    assertTrue(c.isBackgroundImageEnabled());
    assertEquals(R + "readers/tex.png", c.getFrameImagePath());
    assertEquals(0, c.getFrameImageFit());
    assertTrue(c.isFrameImageEnabled());
    assertFalse(c.hasFlag(4L));
    assertTrue(c.isShowBoundingBox());
    assertTrue(c.isShowCopyright());
    assertFalse(c.isDepthCueing());
    assertTrue(c.isEdgeAura());
    assertFalse(c.isShowFrame());
    assertFalse(c.isDepthSorting());
    assertEquals("Hello", c.getName());
    assertTrue(c.isTitleVisible());
    assertFalse(c.isDepthBuffer());
    assertEquals(1, c.getToolMode());
    assertTrue(c.isObjectMode());
    assertTrue(c.getApplicationFlag());
  }

  /** Job 15: Shift+I with no BackgroundImage parameter loads the shipped default image. */
  @Test public void shiftIShowsTheDefaultBackgroundImage() throws Exception {
    start(R + "newreaders/tetra.obj");
    Scene3DCanvas c = canvas();
    c.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_I, 'I'));
    assertTrue(c.isBackgroundImageEnabled());
    assertNotNull("default image not loaded", c.backgroundImage);
  }

  @Test public void job10CameraParameters() throws Exception {
    start(R + "newreaders/tetra.obj", "Interest=0.3 0.3 0.3", "ViewDir=0 0 -1", "UpDir=0 1 0", "Roll=30",
          "Distance=6", "Perspective=2");
    assertShows(1);
    OrientationViewer cam = canvas().getProjection();
    assertArrayEquals(new double[] {0.3, 0.3, 0.3}, cam.getTranslation().data, 1e-9);
    assertArrayEquals(new double[] {0, 0, -1}, cam.computeViewDirection().data, 1e-9);
    // Roll turns the up vector 30 degrees about the view direction:
    assertArrayEquals(new double[] {-0.5, Math.sqrt(0.75), 0}, cam.getUpVector().data, 1e-9);
    assertEquals(6.0, cam.getDistanceScale(), 1e-9);
    assertEquals(2.0, cam.getScale(), 1e-9);
  }

  @Test public void job11AutoRotate() throws Exception {
    start(R + "newreaders/square.edg", "AutoRotate=Show", "RotDir=0 0 1");
    assertShows(1);
    assertTrue(canvas().isAnimating());
    // Each shot waits about 700 ms, so a turning model differs between them. More than 50 changed
    // pixels rules out noise.
    BufferedImage before = shot(canvas());
    BufferedImage after = shot(canvas());
    int changed = 0;
    for (int y = 0; y < before.getHeight(); y++)
      for (int x = 0; x < before.getWidth(); x++)
        if (before.getRGB(x, y) != after.getRGB(x, y)) changed++;
    assertTrue("the model does not turn", changed > 50);
  }

  /** Records System.exit instead of ending the test JVM. */
  private static class NoExit extends SecurityManager {
    /**
     * `volatile` because exits may be counted on the event thread while the test thread reads the
     * count.
     */
    volatile int exits = 0;
    /**
     * Allows every other permission so installing the manager blocks nothing but `exit`.
     */
    public void checkPermission(Permission p) { }
    /**
     * Throws after counting so `System.exit` does not end the test JVM; callers catch the
     * `SecurityException`.
     */
    public void checkExit(int status) { exits++; throw new SecurityException("exit " + status); }
  }

  @Test public void job17ExitByKeyAndByClosing() throws Exception {
    start(R + "newreaders/tetra.obj");
    Scene3DCanvas c = canvas();
    NoExit noExit = new NoExit();
    System.setSecurityManager(noExit);
    try {
      KeyEvent ctrlShiftX = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L,
          KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_X, 'X');
      KeyEvent ctrlX = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_X, 'x');
      // Each key listener is called directly, Ctrl+X first, then Ctrl+Shift+X. Catching per
      // listener lets the rest still run after one throws.
      for (KeyListener l : c.getKeyListeners()) {
        try { l.keyPressed(ctrlX); l.keyPressed(ctrlShiftX); } catch (SecurityException e) { }
      }
      // Exactly one exit means Ctrl+X alone does not exit and only one listener reacts to
      // Ctrl+Shift+X.
      assertEquals("Ctrl+Shift+X", 1, noExit.exits);
      try {
        // Closing the window must be a second, separate exit path.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      } catch (SecurityException e) { }
      assertEquals("closing the window", 2, noExit.exits);
    } finally {
      // The manager is removed in `finally`, so later tests can exit normally even if an assertion
      // failed.
      System.setSecurityManager(null);
    }
  }
}
