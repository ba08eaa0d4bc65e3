/*
 * A top-level AWT window that can place a content component in its center, copies command-line
 * style arguments into the system properties, and disposes itself when closed. Its sizing methods
 * take the client area and add the frame insets themselves.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.util.Properties;

public class ViewerFrame extends Frame implements WindowListener, Serializable {
/**
 * Moves the frame; coordinates outside the allowed range are replaced by 10.
  */
	public final void setLocation(int x, int y)  {
		// Allowed ranges are 0 to 635 for x and 0 to 475 for y, and each axis is checked on its
		// own; for example setLocation(700, 20) moves to (10, 20).
		if (x<0||x>635) x=10;
		if (y<0||y>475) y=10;
		super.setLocation(x,y);
	}

	public final void windowIconified(WindowEvent e){}
	public final void windowActivated(WindowEvent e){}
	public final void windowDeiconified(WindowEvent e){}
	public final void windowClosed(WindowEvent e){}
	public final void windowOpened(WindowEvent e){}
	/**
	 * Closing only disposes the frame; the other window events are ignored.
	 */
	public final void windowClosing(WindowEvent e){ dispose(); }
	public final void windowDeactivated(WindowEvent e){}

	public ViewerFrame(Component content, String windowtitle, String[] args){
	    super(windowtitle);
    	if (args!=null)
			parseArguments(args, System.getProperties());
		if (content!=null)
    		add(content,BorderLayout.CENTER);
    	addWindowListener(this);
  	}

	public final void setClientBounds(int x, int y, int w, int h){
		setClientBounds(new Rectangle(x,y,w,h));
	}

	public final void setClientBounds(Rectangle r){
		Insets insets=getInsets();
		int verticalInsets=insets.bottom + insets.top;
		int horizontalInsets=insets.left + insets.right;
		// The insets are added, so the area inside the borders gets the requested width and
		// height.
		super.setBounds(r.x,r.y,r.width+horizontalInsets,
								r.height + verticalInsets);
	}

	public final void setClientSize(int w, int h){
		Insets insets=getInsets();
		int verticalInsets=insets.bottom + insets.top;
		int horizontalInsets=insets.left + insets.right;
		super.setSize(w + horizontalInsets, h + verticalInsets);
	}


  static public void parseArguments(String[] args, Properties dest) {
			int j;
			if (args == null || args.length==0) return;

			for(int i=0; i < args.length; i++) {

  				// "<" and ">" store the next argument as stdin or stdout; as the last argument
  				// they fall through and are stored as the model.
  				if (args[i].equals("<") && i+1<args.length){
						dest.put("stdin",args[++i]);
					}else if (args[i].equals(">") && i+1<args.length){
							dest.put("stdout",args[++i]);
					}else{
						j=args[i].indexOf('=');
						if(j > -1) {
							// For name=value arguments the key is lower-cased and one surrounding
							// quote is stripped from each end, so Size="640" stores size=640.
							String name = args[i].substring(0,j).toLowerCase();
							String value = args[i].substring(j+1);
							if (value.startsWith("\"")) value=value.substring(1);
							if (value.endsWith("\"")) value=value.substring(0,value.length()-1);
							dest.put(name, value);
						}else {
							// Any other argument is stored as the model, so a later one replaces
							// an earlier one.
							dest.put("model",args[i]);
						}
					}
       			}//for
	}
}
