import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/** Example applet host: plays the part of a browser for jvLite.
 * It hands the parameters and the code base to the applet through an AppletStub,
 * puts the applet in a Frame and calls init(), and does no more. As AppletContext it hands out
 * images (the applet loads textures and background images through it) and prints the pages that
 * the applet asks to show (the popup's help).
 * <pre>java -cp target/classes AppletHostExample CODEBASE [Name=Value ...]</pre>
 * CODEBASE is a directory or a URL; relative Model and displayFile names are resolved against it.
 */
public class AppletHostExample implements AppletStub, AppletContext
{ private final URL codeBase;
  private final Hashtable params = new Hashtable();

  public AppletHostExample(URL codeBase, String[] nameValues)
  { this.codeBase = codeBase;
    // Only entries with a name before the first '=' are kept; "x" or "=x" is skipped, and the
    // value may be empty or hold more '='.
    for(int i=0; i<nameValues.length; i++)
    { int j = nameValues[i].indexOf('=');
      // applet parameter names are not case sensitive:
      if(j>0) params.put(nameValues[i].substring(0,j).toLowerCase(), nameValues[i].substring(j+1));
    }
  }
  /**
   * Keys are stored lower-cased, so "Model" and "model" find the same value; an unknown name gives
   * null.
   */
  public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }
  public URL getCodeBase() { return codeBase; }
  /**
   * The document base is the code base, so both resolve relative names against the same directory.
   */
  public URL getDocumentBase() { return codeBase; }
  public boolean isActive() { return true; }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration getApplets() { return new Hashtable().elements(); }
  public void showDocument(URL url) { showDocument(url, null); }
  /** Stands in for a browser: prints the page and the target that the applet asked to show. */
  public void showDocument(URL url, String target) { System.out.println("showDocument "+url+" "+target); }
  public void showStatus(String status) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator getStreamKeys() { return new Hashtable().keySet().iterator(); }

  public static void main(String[] args) throws Exception
  { String base = args.length>0 ? args[0] : ".";
    // Only a colon after the second character counts as a URL scheme, so a drive path like
    // "C:\models" is read as a file.
    URL url = base.indexOf(':')>1 ? new URL(base) : new File(base).getAbsoluteFile().toURI().toURL();
    // Without the trailing slash, relative names would resolve against the parent, e.g.
    // "file:/a/b" plus "m.byu" gives "file:/a/m.byu".
    if(!url.toString().endsWith("/")) url = new URL(url.toString()+"/");
    // Every argument after the code base is a Name=Value pair; with no arguments at all the copy
    // moves nothing.
    String[] nameValues = new String[Math.max(0, args.length-1)];
    System.arraycopy(args, args.length-nameValues.length, nameValues, 0, nameValues.length);
    jvLite applet = new jvLite();
    applet.setStub(new AppletHostExample(url, nameValues));
    Frame frame = new Frame("jvLite applet");
    frame.add(applet, BorderLayout.CENTER);
    frame.setSize(640, 512);
    frame.setVisible(true);
    // Only init is called here; start, stop and destroy never are.
    applet.init();
  }
}
