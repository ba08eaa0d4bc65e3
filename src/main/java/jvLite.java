/*
 * Runs a 3D geometry viewer either as an applet or as a standalone window, where main wraps the
 * same instance in a ViewerFrame and sets frame before calling init. init reads the background
 * color and starts a worker thread. That thread's run loads meshes from a named model file or from
 * parameter-embedded data, picks a parser by format, and adds the meshes to a Scene3DCanvas. It
 * then installs an optional view state, applies further parameters and puts the canvas into the
 * layout. Every parameter lookup goes through getParameter, and load failures go to showMessage,
 * whose lines paint draws under the title.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;

/** JavaView Lite - applet or viewer application.
 */
public final class jvLite extends Applet implements Runnable, KeyListener, WindowListener
{ // frame is set if launched as application,
  // frame is null if launched as applet
  public ViewerFrame frame = null;
  /**
   * Set only in init from Background or BGCOLOR; while null, run leaves the canvas background
   * untouched.
   */
  public Color background = null;
  /**
   * Gives paint one table string to show before loading finishes; showMessage replaces it with the
   * lines of an error.
   */
  public String messageLines[] = { StringTable.getString(28009) };

  /** Applet start. */
  public void init()
  { repaint(); // update message display
    // read background color in main thread:
    String s = null;
    // Short-circuit evaluation means BGCOLOR is read only when Background is absent.
    if ((s = getParameter("Background")) != null || (s = getParameter("BGCOLOR")) != null)
      background = ColorUtil.parseColor(s);
    // start main settings:
    Thread main = new Thread(this, "JavaView"+" Lite"+": initialize applet ...");
    // Loading and parsing run in run() on this thread, so init returns without waiting for the
    // model.
    main.setPriority(Thread.NORM_PRIORITY);
    main.start();
  }
  /**
   * The WindowListener callbacks other than windowClosing have empty bodies.
   */
  public void windowIconified(WindowEvent e) { }

  public void run()
  { StringTable.init(this, frame);
    Frame lock = StringTable.getMainFrame();
    // The whole load and canvas setup is done while holding the monitor of the main frame from
    // StringTable.
    synchronized(lock)
    { // input properties:
      String viewFile = getParameter(VIEWSTATE);
      // When not standalone, a relative view-state name is prefixed with the code base, so
      // "view.jvd" becomes codeBase+"view.jvd"; names starting with http:, ftp: or file: are left
      // as they are.
      if(viewFile!=null && !StringTable.standalone)
      { if(!viewFile.startsWith("http:") && !viewFile.startsWith("ftp:") && !viewFile.startsWith("file:"))
          viewFile = StringTable.codeBase+viewFile;
      }
      String model = getParameter(MODEL);
      // Model wins over INPUT_FILE; when both are null, the embedded-data parameters below are
      // tried instead.
      if(model==null) model = getParameter(INPUT);
      // read file data into representation lists:
      Mesh[] geometries = null;
      ChartStyle viewState = null;
      Scene3DCanvas canvas = new Scene3DCanvas(this, frame);
      // Only in application mode does the canvas forward keys here, so Ctrl+Shift+X exits only
      // there.
      if(frame!=null) canvas.addKeyListener(this);
      // set background color
      if(this.background!=null) canvas.setBackgroundColor(background);
      if(viewFile!=null) canvas.viewFitted = true;
      if(model==null)
      { // check parameters with embedded model data:
        // Each row pairs a parameter name with the format of the data it carries; "file" reads
        // standard input and is used only when frame is set, otherwise the parameter's value
        // itself is parsed as text.
        String[][] embedded=
        { { "file", MGS },
          { "input", MGS },
          { "mathematica", MGS },
          { "maple", MPL },
          { "javaview", JVX } };
        // embedded model data:
        for(int i=0; i<embedded.length; i++)
        { BufferedReader infile = null;
          // Every entry is tried in order and the later readers overwrite geometries, so if several
          // embedded-data parameters are present, the last one found decides the model.
          if((model = getParameter(embedded[i][0]))!=null)
          { if(embedded[i][0].equalsIgnoreCase("file"))
            { if(frame!=null)
                infile = new BufferedReader(new InputStreamReader(System.in));
            }
            else
              infile = new BufferedReader(new StringReader(model));
          }
          // read file data:
          if(infile!=null)
          { // animation ?
            // Only the value "show", in any case, turns on animation reading; any other value or
            // absence reads a single scene.
            String animation = getParameter("Animate");
            boolean anim = false;
            if(animation!=null && animation.equalsIgnoreCase("show")) anim = true;
            if(embedded[i][1].equals(MGS))
            { MathematicaGraphicsParser parser = new MathematicaGraphicsParser();
              parser.isAnimation = anim;
              parser.readElements(infile);
              // For an animation only the first frame of the element grid is shown. If that frame
              // is missing, geometries stays null and loading is reported as failed.
              if(parser.isAnimation)
              { if(parser.elementGrid!=null && parser.elementGrid[0]!=null)
                  geometries = parser.elementGrid[0];
              }
              else
                geometries = parser.currentElements;
              // A view state given by parameter wins over the one embedded in the model, so the
              // parser's state is kept only when no view file is named.
              if(viewFile==null)
                viewState = parser.currentState;
            }
            else if(embedded[i][1].equals(MPL))
            { MapleReader parser = new MapleReader();
              // As with the Mathematica branch, the reader's view state is kept only when no view
              // file is named.
              geometries = parser.parse(infile);
              if(viewFile==null) viewState = parser.currentState;
            }
            else if(embedded[i][1].equals(JVX))
            { JvxReader parser = new JvxReader();
              // Embedded JVX data yields no view state and, unlike the file branch, no texture
              // images are loaded.
              geometries = parser.readGeometries(infile);
            }
            else
              geometries = null;
          }
        }
      }
      else
      { String url = model;
        // Same code-base prefix rule as for the view file; the unprefixed model name is still used
        // for the type check and the messages.
        if(!StringTable.standalone)
        { if(!model.startsWith("http:") && !model.startsWith("ftp:") && !model.startsWith("file:"))
            url = StringTable.codeBase+model;
        }
        // file data input:
        // different file types: check for name byu, jvx, mgs, mpl, obj, edg:
        String type = Scene.baseName(model);
        // The reader is opened before the format is checked; for an unsupported type it is left
        // unused.
        BufferedReader infile = Scene.openReader(url);
        if(type.indexOf("byu")!=-1)
        { ByuReader parser = new ByuReader();
          geometries = parser.parse(infile);
        }
        else if(type.indexOf("jvx")!=-1)
        { JvxReader parser = new JvxReader();
          geometries = parser.readGeometries(infile);
          if(geometries!=null)
          { // check for textures:
            // Texture names are resolved against the parent path of the model URL. On success the
            // mesh gets the image and the full path as its name; if loading fails, the relative
            // name stays and no image is set.
            for(int l=0; l<geometries.length; l++)
            { String texture = geometries[l].textureName;
              if(texture!=null)
              { Image image = loadImage(Scene.parentPath(url), texture);
                if(image!=null)
                { geometries[l].texture = image;
                  geometries[l].textureName = Scene.parentPath(url)+texture;
                }
              }
            }
          }
        }
        else if(type.indexOf("mgs")!=-1 || type.equalsIgnoreCase("m"))
        { MathematicaGraphicsParser parser = new MathematicaGraphicsParser();
          parser.readElements(infile);
          // The Animate parameter is not consulted here; whether the first frame of elementGrid is
          // used depends only on the flag the parser holds after reading.
          if(parser.isAnimation)
          { if(parser.elementGrid!=null && parser.elementGrid[0]!=null)
              geometries = parser.elementGrid[0];
          }
          else
            geometries = parser.currentElements;
          if(viewFile==null) viewState = parser.currentState;
        }
        else if(type.indexOf("mpl")!=-1)
        { MapleReader parser = new MapleReader();
          geometries = parser.parse(infile);
          if(viewFile==null) viewState = parser.currentState;
        }
        else if(type.indexOf("obj")!=-1 || type.indexOf("edg")!=-1)
        { ObjReader parser = new ObjReader();
          geometries = parser.parse(infile);
        }
        else
        { showMessage("Format \""+type+"\" not supported in jvLite,\nmodel = "+model);
          // Returning here leaves the canvas out of the layout, so the applet keeps painting the
          // message instead.
          return;
        }
      }
      // check if parsing was successful:
      if(geometries==null)
      { showMessage("Loading failed.\nModel = "+model);
        return;
      }
      for(int i=0; i<geometries.length; i++)
        canvas.addGeometry(geometries[i]);
      // transformation/view ?
      if(viewFile!=null)
      { ViewStateParser parser = new ViewStateParser();
        // Only the first display is used. If the view file yields nothing, viewState stays null,
        // because the parser branches skip their state whenever viewFile is set.
        ChartStyle v[] = parser.parseDisplaysFromSource(viewFile);
        if(v!=null && v.length!=0) viewState = v[0];
      }
      // install view:
      if(viewState!=null) viewState.saveTo(canvas);
      // further applet parameters:
      applySettings(canvas);
      canvas.initProjection();
      // auto rotate ?
      String rotate;
      // Any AutoRotate value sets a rotation step, but only "Show" starts the animation. The step
      // 0.06283185307179587 equals 2π/100 radians, i.e. 3.6 degrees.
      if((rotate = getParameter("AutoRotate"))!=null)
      { String rotDir = getParameter("RotDir");
        if(rotDir!=null)
        { Vector3 rot = Scene.parseVector(rotDir);
          // An unparsable RotDir sets no rotation at all, instead of falling back to the y axis
          // used when RotDir is absent.
          if(rot!=null) canvas.rotateCamera(rot, 0.06283185307179587);
        }
        else
          canvas.rotateCamera(new Vector3(0.0,1.0,0.0), 0.06283185307179587);
        if(rotate.equalsIgnoreCase("Show"))
        { canvas.setAnimating(true);
          canvas.startAnimation();
        }
      }
      setLayout(new BorderLayout());
      add("Center", canvas);
      // The canvas is added after the applet may already be shown, so validate is needed to lay it
      // out.
      validate();
    }
  }
  // used for all parameter inquiries; if launched as application, system properties are read:
  public String getParameter(String key)
  { String s = null;
    // In application mode the key is lower-cased and read from the system properties, e.g.
    // AutoRotate becomes the property "autorotate"; an absent key gives null in both modes.
    if(frame!=null)
    { // inquire frame properties
      s = System.getProperty(key.toLowerCase());
    }
    else
     s = super.getParameter(key);
    return s;
  }
  public String getAppletInfo()
  { return "Name: " + getClass().getName() + "\r\n" +
           "Author: " + "Jane Doe\r\n" +
           "Version: " + StringTable.getVersion() + "\r\n" +
           "JavaView Lite geometry viewer,\r\n" +
           "and optional Maple/Mathematica/DXF/WRL/etc parsing" + "\r\n";
  }
  /**
   * The two parts are joined by plain concatenation. The method returns null when localPath is
   * null, when Scene.loadImage gives null, or when waitForImage on the main frame reports false.
   */
  private final Image loadImage(String url, String localPath)
  { if(localPath == null) return null;
    Image image = Scene.loadImage(url + localPath);
    if(image!=null && !Scene.waitForImage(StringTable.getMainFrame(), image))
    {
      return null;
    }
    return image;
  }
  // ----------------------------------------- Viewer Settings ---------------------------------------:
  // standard keys:
  private static final String VIEWSTATE = "displayFile";
  // file names:
  private static final String MODEL = "Model", INPUT = "INPUT_FILE";
  // format/parser types:
  private static final String MGS = "mgs", MPL = "mpl", JVX = "jvx";

  // utility: apply additional parameters to canvas
  private final boolean applySettings(ChartComponent canvas)
  { // true iff customized by parameter:
    // Each on/off parameter below is on for "Show" in any case and off for any other value; an
    // absent parameter leaves the canvas default.
    boolean customized = false;
    String s;
    if((s = getParameter("Antialias"))!=null)
    { canvas.setAntiAliasing(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    if((s = getParameter("Axes"))!=null)
    { canvas.setShowAxes(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    // Background is applied again here, after the view state was installed, so the parameter color
    // wins over a color from the view.
    if((s = getParameter("Background"))!=null)
    { canvas.setBackgroundColor(ColorUtil.parseColor(s));
      customized = true;
    }
    else if((s = getParameter("BGCOLOR"))!=null)
    { canvas.setBackgroundColor(ColorUtil.parseColor(s));
      customized = true;
    }
    if((s = getParameter("BackgroundImage"))!=null)
    { // image name in s:
      canvas.setBackgroundImagePath(s);
      // image mode ?
      String m;
      // The fit names map to 0 to 3; an unknown name leaves the fit mode as it was, but the image
      // is still enabled.
      if((m = getParameter("BackgroundImageFit")) != null)
      { if(m.equalsIgnoreCase("center")) canvas.setBackgroundImageFit(0);
        else if(m.equalsIgnoreCase("fit")) canvas.setBackgroundImageFit(1);
        else if(m.equalsIgnoreCase("resize")) canvas.setBackgroundImageFit(2);
        else if(m.equalsIgnoreCase("tesselate")) canvas.setBackgroundImageFit(3);
      }
      canvas.setBackgroundImageEnabled(true);
      customized = true;
    }
    if((s = getParameter("Border"))!=null)
    { canvas.setFlag(4L, s.equalsIgnoreCase("Show"));
      customized = true;
    }
    if((s = getParameter("BoundingBox"))!=null)
    { canvas.setShowBoundingBox(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    if((s = getParameter("Copyright")) != null)
    { canvas.setShowCopyright(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    if((s = getParameter("Depthcue"))!=null)
    { canvas.setDepthCueing(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    if((s = getParameter("EdgeAura"))!=null)
    { canvas.setEdgeAura(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    if((s = getParameter("ForegroundImage"))!=null)
    { // image name in s:
      canvas.setFrameImagePath(s);
      // image mode ?
      String m;
      if((m = getParameter("ForegroundImageFit")) != null)
      { if(m.equalsIgnoreCase("center")) canvas.setFrameImageFit(0);
        else if(m.equalsIgnoreCase("fit")) canvas.setFrameImageFit(1);
        else if(m.equalsIgnoreCase("resize")) canvas.setFrameImageFit(2);
        else if(m.equalsIgnoreCase("tesselate")) canvas.setFrameImageFit(3);
      }
      canvas.setFrameImageEnabled(true);
      customized = true;
    }
    if((s = getParameter("Frame"))!=null)
    { // show window frame ?
      canvas.setShowFrame(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    if((s = getParameter("Sorting"))!=null)
    { canvas.setDepthSorting(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    // interest point, view direction and distance:
    boolean interestOrDistance = false;
    // Interest and Distance, but not ViewDir or UpDir, set interestOrDistance, which turns off
    // fitting on load at the end.
    if((s = getParameter("Interest"))!=null)
    { Vector3 v = Scene.parseVector(s);
      if(v!=null) canvas.getProjection().setTranslation(v);
      customized = true;
      interestOrDistance = true;
    }
    if((s = getParameter("ViewDir"))!=null)
    { Vector3 v = Scene.parseVector(s);
      if(v!=null) canvas.getProjection().setViewDirection(v);
      customized = true;
    }
    if((s = getParameter("UpDir"))!=null)
    { Vector3 v = Scene.parseVector(s);
      // A zero up vector is ignored, since it gives no direction.
      if(v!=null && v.isNonZero())
        canvas.getProjection().setUpHint(v);
      customized = true;
    }
    if((s = getParameter("Roll"))!=null)
    { double a = Scene.parseDouble(s);
      // A parsed roll of 0 is skipped, so this parameter cannot set the angle to zero; Distance
      // below skips 0 the same way.
      if(a!=0)
        canvas.getProjection().setRotationAngle(a);
      customized = true;
    }
    if((s = getParameter("Distance"))!=null)
    { double d = Scene.parseDouble(s);
      if(d!=0)
        canvas.getProjection().applyScaleFactor(d);
      customized = true;
      interestOrDistance = true;
    }
    if((s = getParameter("Perspective"))!=null)
    { double d = Scene.parseDouble(s);
      // Unlike Roll and Distance, Perspective is applied even when it parses to 0.
      canvas.getProjection().setScale(d);
      customized = true;
    }
    if((s = getParameter("Title"))!=null)
    { canvas.setName(s);
      canvas.setTitleVisible(true);
      customized = true;
    }
    if((s = getParameter("ZBuffer"))!=null)
    { canvas.setDepthBuffer(s.equalsIgnoreCase("Show"));
      customized = true;
    }
    // Unknown mode names are ignored. MajorMode, DirectSelect and LocalTransform never set
    // customized, and the latter two only act on "show".
    if((s = getParameter("MajorMode"))!=null)
    { if(s.equalsIgnoreCase("rotate"))       canvas.setDefaultTool(0);
      else if(s.equalsIgnoreCase("rotate-xy"))  canvas.setDefaultTool(17);
      else if(s.equalsIgnoreCase("scale"))     canvas.setDefaultTool(1);
      else if(s.equalsIgnoreCase("translate")) canvas.setDefaultTool(3);
      else if(s.equalsIgnoreCase("translate-z")) canvas.setDefaultTool(4);
      else if(s.equalsIgnoreCase("initial"))   canvas.setDefaultTool(6);
      else if(s.equalsIgnoreCase("pick"))      canvas.setDefaultTool(5);
    }
    if((s = getParameter("DirectSelect"))!=null)
    { if(s.equalsIgnoreCase("show")) canvas.setObjectMode(true);
    }
    if((s = getParameter("LocalTransform"))!=null)
    { if(s.equalsIgnoreCase("show")) canvas.setApplicationFlag(true);
    }
    // interest or distance was given:
    if(interestOrDistance) canvas.setFitOnLoad(false);
    // True if at least one of the parameters from Antialias through ZBuffer was present, even when
    // its value could not be parsed.
    return customized;
  }

  public void windowActivated(WindowEvent e) { }
  public void windowDeiconified(WindowEvent e) { }
  public void windowClosed(WindowEvent e) { }
  public void windowOpened(WindowEvent e) { }
  public void keyReleased(KeyEvent event) { }

  public static void main(String[] args)
  { jvLite application = new jvLite();
    // frame must be assigned before init so getParameter reads system properties; the worker
    // thread started by init may run before the frame is visible.
    ViewerFrame frame = new ViewerFrame(application, "JavaView"+" Lite v."+StringTable.getVersion(), args);
    frame.pack();
    // put window at position:
    String osName = System.getProperty("os.name");
    // On Windows the client area is also placed at 375,5; elsewhere only its size of 640 by 512 is
    // set.
    if(osName!=null && osName.toLowerCase().startsWith("win"))
      frame.setClientBounds(375, 5, 640, 512);
    else
      frame.setClientSize(640, 512);
    application.frame = frame;
    application.init();
    // display frame:
    frame.addWindowListener(application);
    frame.setVisible(true);
  }
  // error message:
  private final void showMessage(String message)
  { if(message==null) return;
    // format new error message:
    messageLines = StringUtil.split(message, '\n');
    // Lines are echoed to standard output and then repainted; e.g. "Loading failed.\nModel = x"
    // gives two lines.
    if(messageLines!=null)
    { // show help text:
      System.out.println("\n");
      System.out.println("JavaView"+" Lite v."+StringTable.getVersion()+", "+"www.geomviewer.example");
      for(int s=0; s<messageLines.length; s++)
        System.out.println(messageLines[s]);
      System.out.println("\n");
    }
    repaint();
  }
  public void windowClosing(WindowEvent e)
  { if(!(e.getSource() instanceof Frame)) return; // do only in Frames
    if(e.getSource()==frame)
      System.exit(0);
  }
  public void windowDeactivated(WindowEvent e) { }
  // Ctrl+Shift+X exits:
  public void keyPressed(KeyEvent keyEvent)
  { int code = keyEvent.getKeyCode();
    // Presses of Control or Shift alone are skipped; X exits only while both modifiers are held.
    if(code!=KeyEvent.VK_CONTROL && code!=KeyEvent.VK_SHIFT)
    { if(code==KeyEvent.VK_X && keyEvent.isShiftDown() && keyEvent.isControlDown())
        System.exit(0);
    }
  }
  public void keyTyped(KeyEvent event) { }

  public void paint(Graphics g)
  { final int Xoffset = 10, Yoffset = 30, lineHeight = 15;
    g.setColor(Color.blue);
    g.drawString("JavaView"+" Lite v."+StringTable.getVersion(), Xoffset, Yoffset);
    g.drawString("www.geomviewer.example", Xoffset, Yoffset+lineHeight);
    if(messageLines!=null)
    { for(int s=0; s<messageLines.length; s++)
        g.drawString(messageLines[s], Xoffset, 3*Yoffset+s*lineHeight);
    }
  }

}
