/*
 * Keeps a scene of SurfaceRenderer elements and paints their items back to front across all
 * elements. It also holds static helpers for loading images and text streams, reading a simple XML
 * dialect, parsing numbers and vectors, and building 4x4 transform matrices. Listed elements sit
 * in the elements array beside a ranges table of {start, end, count}, which maps each element's
 * items to one contiguous slice of the shared values and order arrays; detached elements sit in a
 * Vector and are painted before or after the sorted pass. A frame runs in draw: counts are
 * refreshed, slices laid out, elements configured and projected, one depth per item written, the
 * depths sorted, and paintItem called per item with currentIndex set so valueAt can read back into
 * values. initImage must have run before draw whenever the pixel path is needed, since draw hands
 * this.pixels.data to the elements and paintImage shows that array through its MemoryImageSource.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public final class Scene extends ModelBase {
	/**
	 * In a browser the image is resolved against the applet's code base; an applet that is not yet
	 * active gets one 100 ms grace period and, if still inactive, null is returned. Standalone,
	 * the name goes to the default Toolkit as a path, and codeBase plus name is tried only when
	 * that call returns null. The returned image may still be loading; waitForImage blocks until
	 * it is done.
	 */
	public static Image loadImage(String name) {
		if (!StringTable.standalone) { // loading in browser
			Applet applet = StringTable.applet;
			if (applet == null)
				return null;
			if (!applet.isActive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
				if (!applet.isActive())
					return null;
			}
			return applet.getImage(applet.getCodeBase(), name);
		} else { // running in application
			Image image = Toolkit.getDefaultToolkit().getImage(name);
			if (image == null) { // try relative to the base path
				Image img = Toolkit.getDefaultToolkit().getImage(
						StringTable.codeBase + name);
				return img;
			}
			return image;
		}
	}

	/**
	 * Returns the whole image as default-model ARGB ints in row-major order, so a 4 by 3 image
	 * gives 12 ints with pixel (x, y) at y*4+x. Null comes back for a null image, an unknown size,
	 * or an exception while grabbing.
	 */
	public static int[] grabPixels(Image img) {
		int[] pixels = null;
		if (img == null)
			return null;
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		// With no observer, a size that is still unknown reads as -1, so an image that has not
		// loaded yet yields null rather than an empty array; initImage passes this result straight
		// to setData.
		if (w == -1 || h == -1)
			return null;
		pixels = new int[w * h];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
		try {
			pg.grabPixels();
		} catch (Exception e) {
			System.err.println("Exception: " + e);
			return null;
		}
		return pixels;
	}

	/**
	 * Grabs a sub-rectangle into pixels starting at off, with scansize ints per row. A null array
	 * is replaced by a new w*h array only when both sizes are positive, so a width or height of
	 * zero or less with no array gives null.
	 */
	public static int[] grabPixels(Image img, int x, int y, int w, int h,
			int[] pixels, int off, int scansize) {
		if (img == null)
			return null;
		if (pixels == null) {
			if (w > 0 && h > 0)
				pixels = new int[w * h];
			if (pixels == null)
				return null;
		}
		PixelGrabber pg = new PixelGrabber(img, x, y, w, h, pixels, off,
				scansize);
		try {
			pg.grabPixels();
		} catch (Exception e) {
			System.err.println("Exception: " + e);
			return null;
		}
		return pixels;
	}

	public static boolean waitForImage(Component c, Image img) {
		if (img == null)
			return false;
		// A fresh MediaTracker holds only this image under ID 0, so waitForID blocks until this
		// one image completes, errors or aborts; an interruption is reported as false.
		MediaTracker tracker = new MediaTracker(c);
		int id = 0;
		tracker.addImage(img, id);
		try {
			tracker.waitForID(id);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// A load that completed can still have failed; that case prints a trace and returns false,
		// so true means the image data is available.
		if (tracker.isErrorID(id)) {
			new Throwable("Error loading image " + img.toString())
					.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Cuts at the last backslash first and then at the last slash, so mixed separators work:
	 * "a\b/c.txt" becomes "b/c.txt" and then "c.txt". A name with neither separator comes back
	 * unchanged.
	 */
	public static String fileName(String fn) {
		if (fn == null)
			return null;
		if (fn.indexOf('\\') > -1)
			fn = fn.substring(fn.lastIndexOf('\\') + 1, fn.length());
		if (fn.indexOf('/') > -1)
			fn = fn.substring(fn.lastIndexOf('/') + 1, fn.length());
		return fn;
	}

	/**
	 * Opens a local file and unwraps it as gzip or zip when the name ends in those letters; the
	 * test has no dot, so a name such as "datagz" is also treated as gzip. The reader uses the
	 * platform default charset. Null comes back when the file is missing, unreadable, or refused
	 * by a security check.
	 */
	public static BufferedReader openFileReader(String file) {
		if (file == null)
			return null;
		BufferedReader reader = null;
		InputStream is = null;
		try {
			File f = new File(file);
			is = new FileInputStream(f);
			if (file.endsWith("gz")) {
				is = new GZIPInputStream(is);
			} else if (file.endsWith("zip")) {
				ZipInputStream zis = new ZipInputStream(is);
				// Only the first entry of a zip archive is read; getNextEntry positions the stream
				// at that entry's data, and later entries stay unread.
				zis.getNextEntry();
				is = zis;
			}
			reader = new BufferedReader(new InputStreamReader(is));
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
			// FileNotFoundException is thrown before is is assigned, so only the IOException path
			// can hold a stream to close; a bad gzip header lands here and closes the underlying
			// file stream.
			closeQuietly(is);
		} catch (SecurityException ex) {
		}
		return reader;
	}

	/**
	 * Keeps the path up to and including the last separator; a path with neither gives "".
	 */
	public static String parentPath(String path) {
		if (path == null)
			return null;
		if (path.indexOf('\\') < 0 && path.indexOf('/') < 0)
			return "";
		// Backslash is cut first, and the slash step then only looks inside what is left, so
		// "a\b/c.txt" gives "a\" while "a/b/c.txt" gives "a/b/".
		if (path.indexOf('\\') > -1)
			path = path.substring(0, path.lastIndexOf('\\') + 1);
		if (path.indexOf('/') > -1)
			path = path.substring(0, path.lastIndexOf('/') + 1);
		return path;
	}

	/**
	 * Unwraps streams the same way as openFileReader, but reads from URL.openStream. A malformed
	 * URL, an I/O failure or a security refusal gives null, and on an I/O failure any stream
	 * already opened is closed first.
	 */
	public static BufferedReader openUrlReader(String urlPath) {
		if (urlPath == null)
			return null;
		BufferedReader reader = null;
		InputStream is = null;
		try {
			URL url = new URL(urlPath);
			is = url.openStream();
			if (urlPath.endsWith("gz")) {
				is = new GZIPInputStream(is);
			} else if (urlPath.endsWith("zip")) {
				ZipInputStream zis = new ZipInputStream(is);
				zis.getNextEntry();
				is = zis;
			}
			reader = new BufferedReader(new InputStreamReader(is));
		} catch (MalformedURLException ex) {
		} catch (IOException ex) {
			closeQuietly(is);
		} catch (SecurityException ex) {
		}
		return reader;
	}

	/** Closes a stream that was opened but could not be read; null is left alone. */
	private static void closeQuietly(InputStream is) {
		if (is == null)
			return;
		try {
			is.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Loads the class by name and calls its no-argument constructor through Class.newInstance.
	 * Every Exception from either step, including a checked exception thrown by the constructor,
	 * becomes null, so a missing class and a failing constructor look the same to the caller.
	 * Errors other than NoSuchMethodError, such as a failing static initializer, still propagate.
	 */
	public static Object instantiate(String className) {
		if (className == null)
			return null;
		Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			return null;
		} catch (SecurityException ex) {
			return null;
		} catch (Exception e) {
			return null;
		}
		Object o = null;
		try {
			o = c.newInstance();
		} catch (NoSuchMethodError ex) {
			return null;
		} catch (InstantiationException ex) {
			return null;
		} catch (IllegalAccessException ex) {
			return null;
		} catch (SecurityException ex) {
			return null;
		} catch (Exception e) {
			return null;
		}
		return o;
	}

	/**
	 * Paths starting with http:, ftp: or file: always go through openUrlReader. Other paths are
	 * opened as local files. Only inside an applet does a failed local open fall back to a URL
	 * made by prefixing codeBase, so "data/x.xml" is retried as codeBase + "data/x.xml";
	 * standalone there is no such fallback.
	 */
	public static BufferedReader openReader(String path) {
		if (path == null)
			return null;
		BufferedReader reader = null;
		if (StringTable.standalone) { // in application
			if (path.startsWith("http:") || path.startsWith("ftp:")
					|| path.startsWith("file:"))
				reader = openUrlReader(path);
			else
				reader = openFileReader(path);
		} else { // in applet
			if (path.startsWith("http:") || path.startsWith("ftp:")
					|| path.startsWith("file:")) {
				reader = openUrlReader(path);
			} else {
				reader = openFileReader(path);
				if (reader == null) { // try relative to the base path
					reader = openUrlReader(StringTable.codeBase + path);
				}
			}
		}
		return reader;
	}

	/**
	 * Returns the extension of the file name, keeping a trailing zip or gz suffix. For
	 * "dir/model.off.gz" the directory is dropped, ".gz" is set aside leaving "model.off", and
	 * "off" plus ".gz" gives "off.gz". A name without any dot gives "".
	 */
	public static String baseName(String path) {
		if (path == null)
			return null;
		path = fileName(path);
		int idx = path.lastIndexOf('.');
		if (idx < 0)
			return "";
		String zipped = "";
		// idx > 0 keeps a leading-dot name from being stripped, so ".gz" skips this block and
		// comes back as "gz". A name whose only dot starts the compression suffix keeps its stem:
		// "a.zip" returns "a.zip", because the second search finds no dot and substring(0) keeps
		// everything.
		if (idx > 0) {
			if (path.endsWith("zip")) {
				path = path.substring(0, idx);
				zipped = ".zip";
			} else if (path.endsWith("gz")) {
				path = path.substring(0, idx);
				zipped = ".gz";
			}
		}
		idx = path.lastIndexOf('.');
		path = path.substring(idx + 1, path.length());
		return path + zipped;
	}

	/**
	 * A renderer is listed for depth sorting when it is not a system node or has no detail bits;
	 * otherwise it goes to the detached list. Adding one that is already listed only refreshes its
	 * range through update.
	 */
	public final void addElement(SurfaceRenderer element) {
		if (element == null)
			return;
		// A system element with nonzero detail bits goes to the detached list, where draw paints
		// it in its first pass for bit 2 or its last pass for bit 1. A detached element with
		// neither bit is still configured and projected, but draw paints none of its items.
		if (!element.system || element.detail == 0) {
			// The duplicate check is a linear scan, so each add costs O(count).
			for (int i = 0; i < this.count; i++) {
				if (this.elements[i] == element) {
					update(element);
					return;
				}
			}
			// Full arrays double in size, for example from 20 slots to 40, copying the element
			// references and all three range columns so existing slices survive until the next
			// updateRanges.
			if (this.count == this.capacity) {
				int[][] oldRange = this.ranges;
				SurfaceRenderer[] old = new SurfaceRenderer[2 * this.capacity];
				this.ranges = new int[2 * this.capacity][3];
				for (int i = 0; i < this.capacity; i++) {
					old[i] = this.elements[i];
					for (int d = 0; d < 3; d++)
						this.ranges[i][d] = oldRange[i][d];
				}
				this.elements = old;
				this.capacity *= 2;
			}
			this.elements[this.count++] = element;
			// The first element to be listed becomes the selection; later ones leave selected
			// alone.
			if (this.count == 1)
				setSelected(element);
		} else {
			this.detached.addElement(element);
		}
		// For a listed element, update stores its countVisible result in ranges and lays out all
		// slices again; for a detached one it returns at once.
		update(element);
	}

	/**
	 * Returns the selection after the removal, or the current selection when the element is in
	 * neither list. Detached elements are checked first.
	 */
	public final SurfaceRenderer removeElement(SurfaceRenderer element) {
		if (element == null)
			return null;
		if (this.detached.contains(element)) {
			this.detached.removeElement(element);
			// Removing the selected detached element moves the selection to the first listed
			// element; with none listed, selected and totalSize are cleared even if other detached
			// elements remain.
			if (element == this.selected) {
				if (this.count > 0) {
					setSelected(this.elements[0]);
				} else {
					this.totalSize = 0;
					this.selected = null;
				}
			}
			return this.selected;
		}
		for (int i = 0; i < this.count; i++) {
			if (this.elements[i] == element) {
				this.count--;
				// The last listed element is swapped into the hole, so list order is not kept.
				// Only its count is copied because updateRanges rebuilds every start and end from
				// the counts. Example: A, B, C with counts 3, 1, 2; removing A gives C, B with
				// counts 2, 1 and slices [0,1] and [2,2].
				if (i < this.count) {
					this.elements[i] = this.elements[this.count];
					this.ranges[i][2] = this.ranges[this.count][2];
					if (this.elements[this.count] == this.selected)
						setSelected(this.elements[i]);
				}
				// The vacated slot is cleared so the array holds no reference past count.
				this.elements[this.count] = null;
				if (this.count > 0) {
					updateRanges();
					if (element == this.selected)
						setSelected(this.elements[0]);
				} else {
					// With the last listed element gone, totalSize is zeroed here because
					// updateRanges returns early on an empty list.
					this.totalSize = 0;
					this.selected = null;
				}
				return this.selected;
			}
		}
		return this.selected;
	}

	private final void updateRanges() {
		// With no listed elements, totalSize and the arrays are left as they are; callers that
		// empty the list zero totalSize themselves.
		if (this.count == 0)
			return;
		// Slices are laid end to end in list order. Counts 3, 0, 2 give ranges [0,2], [3,2] and
		// [3,4] with totalSize 5. A zero count yields end = start - 1, an empty slice that draw's
		// range search never matches.
		this.ranges[0][0] = 0;
		for (int i = 0; i < this.count; i++) {
			this.ranges[i][1] = this.ranges[i][0] + this.ranges[i][2] - 1;
			if (i + 1 < this.count)
				this.ranges[i + 1][0] = this.ranges[i][1] + 1;
		}
		this.totalSize = this.ranges[this.count - 1][1] + 1;
		// values and order are reallocated only when the total changes; draw rewrites their
		// contents every frame.
		if (this.values == null || this.values.length != this.totalSize) {
			this.values = new double[this.totalSize];
			this.order = new int[this.totalSize];
		}
	}

	/**
	 * Puts the image state back to its constructed values. A null imageSource forces initImage
	 * into its rebuild branch next time, and a width of -1 makes draw return before painting
	 * whenever the pixel path is needed.
	 */
	public final void clearRender() {
		this.imageMode = false;
		this.backgroundColor = -1;
		this.hasBackground = false;
		this.width = -1;
		this.height = -1;
		this.pixels.setLength(0);
		this.backgroundRow.setLength(0);
		this.imageSource = null;
		this.offscreenImage = null;
	}

	/**
	 * Writes one depth per drawable item into values, each element starting at its range start.
	 * The write order inside an element (vertices or cells, then face means, then consecutive point
	 * pairs of each edge) must match the order paintItem uses for item indices.
	 */
	private final void fillValues() {
		for (int i = 0; i < this.count; i++) {
			int ctr = 0;
			SurfaceRenderer e = this.elements[i];
			// In vertex mode each vertex contributes its projected z (data[2]) at slice offset j,
			// so vertex items take the first vertexCount slots.
			if (e.useVertices) {
				int numVertices = e.vertexCount;
				for (int j = 0; j < numVertices; j++)
					this.values[this.ranges[i][0] + j] = e.projected[j].data[2];
				ctr += numVertices;
			} else if (e.useCells) {
				double meanDepth = 0D;
				int[] order = e.sortOrder.data;
				if (order != null) {
					int visibleCount = e.visibleCount;
					for (int j = 0; j < visibleCount; j++) {
						meanDepth = e.projected[order[j]].data[2];
						this.values[this.ranges[i][0] + j] = meanDepth;
					}
					ctr += visibleCount;
				}
			}
			if (e.useFaces) {
				// Face items follow at offset ctr. A face's depth is the mean z of its corner
				// points, so corners with z 1, 2 and 6 give 3.
				int numFaces = e.faceCount;
				IntArray[] faces = e.faces;
				for (int j = 0; j < numFaces; j++) {
					int[] face = faces[j].data;
					double sum = 0D;
					for (int k = 0; k < face.length; k++)
						sum += e.projected[face[k]].data[2];
					double meanDepth = sum / face.length;
					this.values[this.ranges[i][0] + ctr + j] = meanDepth;
				}
				ctr += numFaces;
			}
			if (e.useEdges) {
				int numEdges = e.edgeCount;
				IntArray[] edges = e.edges;
				for (int j = 0; j < numEdges; j++) {
					int[] edge = edges[j].data;
					if (edge == null)
						continue;
					// An edge of k points gives k-1 pair midpoints, so it adds k-1 items; null edges
					// add none.
					for (int k = 0; k < edge.length - 1; k++) {
						// Example: edge [4, 7, 9] whose points have z 2, 4 and 8 adds the items 3
						// and 6.
						double meanDepth = (e.projected[edge[k]].data[2] + e.projected[edge[k + 1]].data[2]) / 2D;
						this.values[this.ranges[i][0] + ctr++] = meanDepth;
					}
				}
			}
		}
	}

	/**
	 * Called back during paintItem, where draw has set currentIndex to the element being painted,
	 * so i is that element's local item index. An i above the element's count gives negative
	 * infinity; otherwise the slice start is added, so with a slice starting at 5, valueAt(2)
	 * reads values[7].
	 */
	public final double valueAt(int i) {
		if (i > this.ranges[this.currentIndex][2])
			return Double.NEGATIVE_INFINITY;
		else
			i += this.ranges[this.currentIndex][0];
		return this.values[i];
	}

	public final SurfaceRenderer findByLayer(DataSeries layer) {
		// Matches by identity of getModel. Detached elements are searched before listed ones, and
		// the first match wins.
		if (layer == null)
			return null;
		for (Enumeration e = this.detached.elements(); e.hasMoreElements();) {
			SurfaceRenderer elem = (SurfaceRenderer) e.nextElement();
			if (elem.getModel() == layer) {
				return elem;
			}
		}
		for (int i = 0; i < this.count; i++) {
			if (this.elements[i].getModel() == layer) {
				return this.elements[i];
			}
		}
		return null;
	}

	public final void setSelected(SurfaceRenderer item) {
		// Only an element that is already listed or detached can become selected; null or an
		// unknown element leaves the selection unchanged.
		if (item == null)
			return;
		if (this.detached.contains(item)) {
			this.selected = item;
			return;
		}
		for (int i = 0; i < this.count; i++) {
			if (this.elements[i] == item) {
				this.selected = this.elements[i];
				return;
			}
		}
	}

	public final SurfaceRenderer[] allElements() {
		// Listed elements come first in array order, followed by detached ones in insertion order;
		// a new array is built on each call.
		int n = totalCount();
		SurfaceRenderer[] elems = new SurfaceRenderer[n];
		if (n == 0)
			return elems;
		int i = 0;
		for (; i < this.count; i++)
			elems[i] = this.elements[i];
		for (Enumeration e = this.detached.elements(); e.hasMoreElements();)
			elems[i++] = (SurfaceRenderer) e.nextElement();
		return elems;
	}

	private final int totalCount() {
		return this.count + this.detached.size();
	}

	/**
	 * Draws in three passes: detached elements with detail bit 2 first, then all listed items
	 * in depth order across elements, then titles, then detached elements with detail bit 1 on
	 * top.
	 */
	public final void draw(Graphics g, ChartComponent e) {
		// Counts are refreshed every frame, so an element updated without a range refresh cannot
		// write past its range.
		for (int i = 0; i < this.count; i++)
			this.ranges[i][2] = this.elements[i].countVisible();
		updateRanges();
		int size = totalCount();
		// Nothing is drawn when there are no elements at all, or when every element is listed and
		// no item is visible. Detached elements keep the frame going even when the sorted list is
		// empty.
		if (size == 0 || (size == this.count && this.totalSize == 0))
			return;
		// alpha is the depth-cue fraction handed to paintItem; it stays 0 unless the cueing step
		// below sets it.
		double alpha = 0D;
		boolean depthCue = e.isDepthCueing();
		Matrix model = e.getMatrix(4);
		Matrix view = e.getMatrix(2);
		Matrix perspective = e.getMatrix(1);
		this.initialRotation.multiply(model, this.rotation);
		Curve lights[] = null;
		// Lighting mode 1 without any light (getLights gives null) draws as without lighting.
		Curve[] canvasLights = e.getLightingMode() == 1 ? e.getLights() : null;
		if (canvasLights != null) {
			// The lights are copied into a fresh array that every element shares for this frame,
			// so later edits to the slots of the canvas array do not reach the elements; the light
			// objects themselves are not copied.
			lights = new Curve[canvasLights.length];
			for (int i = 0; i < canvasLights.length; i++)
				lights[i] = canvasLights[i];
		}
		OrientationViewer camera = e.getProjection();
		// A nonzero view entry [3][2] marks a perspective view. Only then are viewPosition and
		// viewDirection computed and handed to the elements for culling, with a scale factor
		// inverse to that entry.
		boolean isPerspective = view.data[3][2] != 0D;
		if (isPerspective) {
			this.viewPosition.subtract(camera.getPosition(), camera
					.getTranslation());
			double scale = -1D / (OrientationViewer.unitScale * view.data[3][2]);
			this.viewDirection.lerpFrom(camera.getTranslation(), scale,
					this.viewPosition);
		}
		SurfaceRenderer elements[] = allElements();
		Dimension canvas = new Dimension(((Scene3DCanvas) e).canvasWidth,
				((Scene3DCanvas) e).canvasHeight);
		this.minBound = Integer.MAX_VALUE;
		this.maxBound = Integer.MIN_VALUE;
		this.hasTextures = false;
		this.hasMarked = false;
		// The first pass over shown elements sets culling, clipping and zoom. It also records
		// whether any element is textured, shows text or has getFlag(98) set, which decides below
		// whether the shared pixel buffers are needed.
		for (int i = 0; i < size; i++) {
			if (!elements[i].showWire())
				continue;
			elements[i].useMatrixRows = isPerspective;
			if (isPerspective) {
				elements[i].viewDirection.copy(this.viewDirection);
				elements[i].viewPosition.copy(this.viewPosition);
				elements[i].depthCull = true;
				// depthLimit shrinks as the projection scale grows and is kept at 95 percent of
				// the unscaled product.
				elements[i].depthLimit = (int) (SurfaceRenderer.unit
						* OrientationViewer.depthScale
						* OrientationViewer.unitScale * 1D
						/ e.getProjection().getScale() * 0.95D);
			} else {
				elements[i].depthCull = false;
			}
			if (elements[i].textured || elements[i].textVisible)
				this.hasTextures = true;
			if (elements[i].getFlag(98))
				this.hasMarked = true;
			elements[i].clipOnlyInside = e.hasFlag(8L);
			elements[i].setClipEnabled(e.isBoundsClipping());
			elements[i].setSplitCells(e.hasFlag(8L) || e.isBoundsClipping());
			if (e.isBoundsClipping()) {
				for (int j = 0; j < 3; j++) {
					elements[i].clipBounds[0].setEntry(j,
							((Scene3DCanvas) e).lowerBounds[j].getValue());
					elements[i].clipBounds[1].setEntry(j,
							((Scene3DCanvas) e).upperBounds[j].getValue());
				}
			}
			elements[i].setZoom(((Scene3DCanvas) e).pixelScale);
		}
		boolean depthBuffered = e.isDepthBuffer();
		// The second pass hands each shown element the frame's shared state and then calls
		// updateProjection, which runs after all cull and clip settings of the first pass are in
		// place; minBound and maxBound collect the elements' depth extent.
		for (int i = 0; i < size; i++) {
			if (!elements[i].showWire())
				continue;
			elements[i].lights = lights;
			elements[i].shadeModel = camera;
			elements[i].depthBuffer = ((Scene3DCanvas) e).depthBuffer;
			elements[i].outlineColor = e.getBackgroundColor();
			elements[i].showOutline = e.isEdgeAura();
			elements[i].showBoundingBox = e.isShowBoundingBox();
			elements[i].useDepthBuffer = e.isDepthBuffer();
			elements[i].depthCued = !elements[i].getFlag(150)
					&& e.isDepthCueing();
			elements[i].clipOnlyInside = e.hasFlag(8L);
			elements[i].clipMin = SurfaceRenderer.unit
					* OrientationViewer.depthScale * e.getScale();
			elements[i].clipMax = SurfaceRenderer.unit
					* OrientationViewer.depthScale * e.getDistance();
			elements[i].scene = this;
			elements[i].size = canvas;
			elements[i].depthBuffered = depthBuffered;
			Matrix local = null;
			boolean hasLocal = elements[i].localTransform != null;
			if (hasLocal)
				local = elements[i].getLocalTransform();
			elements[i].updateProjection(perspective, view, model, local);
			this.minBound = Math.min(this.minBound, elements[i].minDepth);
			this.maxBound = Math.max(this.maxBound, elements[i].maxDepth);
		}
		// The scratch buffers are sized from the canvas: w = 2*(height + width), so a 400 by 300
		// canvas gives w = 1400, a lineIndices of 2800 and 1400 points of three floats. One set is
		// shared by every element that uses it.
		if (this.hasTextures || depthBuffered || this.hasMarked) {
			int w = (canvas.height + canvas.width) * 2;
			this.vertexIndices = IntArray.resize(this.vertexIndices, w,
					this.depth);
			if (this.lineIndices == null)
				this.lineIndices = new IntArray(2 * w);
			this.lineIndices.setLength(2 * w);
			if (this.points == null || this.points.length != w)
				this.points = new float[w][3];
			for (int i = 0; i < size; i++) {
				elements[i].size = canvas;
				// Without an image from initImage the width is -1, and the whole frame ends here,
				// before any sorting or painting.
				if (this.width < 0)
					return;
				elements[i].renderWidth = this.width;
				elements[i].renderHeight = this.height;
				// Elements write straight into this.pixels.data, the array over which initImage
				// built its MemoryImageSource, so paintImage shows what was painted here.
				elements[i].renderPixels = this.pixels.data;
				if (elements[i].textured || elements[i].textVisible || depthBuffered
						|| this.hasMarked) {
					elements[i].faceInts = this.vertexIndices;
					elements[i].vertexVecs = Vector3.resize(
							elements[i].vertexVecs, w, 3);
					elements[i].scratchPoints = this.points;
					elements[i].scratch = this.lineIndices;
				}
			}
		} else {
			// When the pixel path is off, the scratch buffers are dropped and every element loses
			// its references, so no element renders into a buffer left over from an earlier frame.
			this.vertexIndices = null;
			this.lineIndices = null;
			this.points = null;
			for (int i = 0; i < size; i++) {
				elements[i].renderWidth = 0;
				elements[i].renderHeight = 0;
				elements[i].renderPixels = null;
				elements[i].faceInts = null;
				elements[i].vertexVecs = null;
				elements[i].scratchPoints = null;
				elements[i].scratch = null;
			}
		}
		// fillValues reads the projected points, so it must come after updateProjection.
		fillValues();
		double min = 0D;
		double max = 0D;
		// With sorting, order lists item indices by ascending value, so items are painted from the
		// smallest value up, and min and max are the two ends. Without sorting, order is the
		// identity and min and max come from a scan. An empty list then leaves max at negative
		// infinity, which the spread check below treats as equal depths.
		if (e.isDepthSorting() && this.totalSize > 0) {
			heapSortIndices(this.totalSize, this.values, this.order);
			min = this.values[this.order[0]];
			max = this.values[this.order[this.totalSize - 1]];
		} else {
			max = Double.NEGATIVE_INFINITY;
			min = Double.MAX_VALUE;
			for (int i = 0; i < this.totalSize; i++) {
				if (this.values[i] > max)
					max = this.values[i];
				if (this.values[i] < min)
					min = this.values[i];
				this.order[i] = i;
			}
		}
		for (Enumeration enu = this.detached.elements(); enu.hasMoreElements();) {
			SurfaceRenderer s = (SurfaceRenderer) enu.nextElement();
			// Bit 2 elements are painted before the sorted items, with alpha 0, depth 0, the depth
			// buffer and cueing off, and setEnabled bracketing the loop.
			if ((s.detail & 2) != 0 && s.showWire()) {
				s.useDepthBuffer = false;
				s.depthCued = false;
				s.setEnabled(true);
				int qty = s.countVisible();
				for (int i = 0; i < qty; i++)
					s.paintItem(g, i, alpha, 0D);
				s.setEnabled(false);
			}
		}
		boolean sameDepth = false;
		double d = max - min;
		// A spread below 1e-10 would make the division blow up, so every item gets alpha 1.
		// Otherwise alpha is the item's place between min and max: with min 2 and max 6, a value
		// of 3 gives 0.25.
		if (d < 1.0E-10D) {
			sameDepth = true;
			alpha = 1.0D;
		}
		// With one listed element every item belongs to it, so the range search is skipped and the
		// local index is the item minus a slice start of 0.
		if (this.count == 1) {
			this.currentIndex = 0;
			if (this.elements[this.currentIndex].showWire())
				for (int i = 0; i < this.totalSize; i++) {
					int item = this.order[i];
					if (depthCue && !sameDepth)
						alpha = (this.values[item] - min) / d;
					this.elements[this.currentIndex].paintItem(g, item
							- this.ranges[this.currentIndex][0], alpha,
							this.values[item]);
				}
		} else {
			for (int i = 0; i < this.totalSize; i++) {
				int item = this.order[i];
				int index = -1;
				// With several elements, each sorted item is mapped back to its owner by a linear
				// search over the slices, count steps per item. currentIndex is set before
				// paintItem so that valueAt reads the right slice. Example: with slices [0,2] and
				// [3,4], item 4 goes to element 1 as local item 1.
				for (int j = 0; j < this.count; j++) {
					if (this.ranges[j][0] <= item
							&& item <= this.ranges[j][1]) {
						index = j;
						break;
					}
				}
				this.currentIndex = index;
				if (!this.elements[this.currentIndex].showWire())
					continue;
				if (depthCue && !sameDepth)
					alpha = (this.values[item] - min) / d;
				this.elements[this.currentIndex].paintItem(g, item
						- this.ranges[this.currentIndex][0], alpha,
						this.values[item]);
			}
		}
		// With the depth buffer the pixel image is drawn over the scene later, so paintImage draws
		// the titles after it.
		if (!depthBuffered)
			for (int i = 0; i < size; i++)
				if (elements[i].titleVisible || elements[i].labelVisible)
					elements[i].drawTitles(g);
		for (Enumeration enu = this.detached.elements(); enu.hasMoreElements();) {
			SurfaceRenderer s = (SurfaceRenderer) enu.nextElement();
			// In this last pass alpha is whatever the sorted pass left, and setEnabled is not
			// toggled.
			if ((s.detail & 1) != 0 && s.showWire()) {
				s.useDepthBuffer = false;
				s.depthCued = false;
				int qty = s.countVisible();
				for (int i = 0; i < qty; i++)
					s.paintItem(g, i, alpha, 0D);
			}
		}
	}

	public final boolean containsLayer(DataSeries layer) {
		// Uses the same identity test as findByLayer, over both lists.
		if (layer == null)
			return false;
		if (findByLayer(layer) != null)
			return true;
		return false;
	}

	public final void reset() {
		// After the base reset, the scene's own geometry state is restored: three dimensions, a
		// default box from -10 to 10 on each axis, and the centre at the origin. Dropping values
		// and order makes the next updateRanges allocate fresh arrays; listed and detached
		// elements are kept.
		super.reset();
		this.name = null;
		this.dimensions = 3;
		this.totalSize = 0;
		this.values = null;
		this.order = null;
		this.bounds = Vector3.resize(this.bounds, 2, this.dimensions);
		this.bounds[0].fill(-10D);
		this.bounds[1].fill(10D);
		this.center = new Vector3(this.dimensions);
		this.center.fill(0D);
	}

	public final Vector3[] computeBounds() {
		// Unites the boxes of shown listed elements whose geometry is not a Curve; detached
		// elements do not count. Arrays of capacity length suffice because at most count boxes are
		// collected.
		Vector3[] mins = new Vector3[this.capacity];
		Vector3[] maxs = new Vector3[this.capacity];
		int n = 0;
		for (int i = 0; i < this.count; i++) {
			if (this.elements[i].showWire()
					&& !(this.elements[i].geometry instanceof Curve)) {
				Vector3[] box = this.elements[i].getBounds(true);
				if (box != null) {
					mins[n] = box[0];
					maxs[n] = box[1];
					n++;
				}
			}
		}
		// The result is this.bounds itself, so callers share it. When no box is found, bounds keep
		// their old values and null is returned. A degenerate union, under 1e-10 from corner to
		// corner, also returns null but has already been written into bounds.
		if (n != 0) {
			Vector3.minInto(this.bounds[0], mins, n);
			Vector3.maxInto(this.bounds[1], maxs, n);
		}
		if (n != 0 && !(Vector3.dist(this.bounds[0], this.bounds[1]) < 1.0E-10D))
			return this.bounds;
		return null;
	}

	// refreshes the range of a listed element before handing on to the base class
	public final boolean update(Object item) {
		// Detached elements return true without reaching the base class. For a listed element the
		// new count lays out all slices again and the base update gets null rather than the
		// element; any other item goes to the base class unchanged.
		for (Enumeration e = this.detached.elements(); e.hasMoreElements();) {
			if (item == e.nextElement())
				return true;
		}
		for (int i = 0; i < this.count; i++) {
			if (this.elements[i] == item) {
				this.ranges[i][2] = this.elements[i].countVisible();
				updateRanges();
				return super.update(null);
			}
		}
		return super.update(item);
	}

	public final void paintImage(Graphics g, ChartComponent e) {
		if (this.imageSource == null)
			return;
		// newPixels tells the animated source that the shared array has changed, so the image
		// drawn at the origin shows the pixels painted in draw. Titles of every element, listed
		// and detached, are then drawn whatever the depth-buffer setting.
		this.imageSource.newPixels();
		if (this.offscreenImage != null)
			g.drawImage(this.offscreenImage, 0, 0, null);
		SurfaceRenderer[] elements = allElements();
		for (int i = 0; i < elements.length; i++)
			if (elements[i].titleVisible || elements[i].labelVisible)
				elements[i].drawTitles(g);
	}

	public final void initImage(int w, int h, ChartComponent e,
			boolean background) {
		// The fast path applies when an image exists and the size and background settings are
		// unchanged. It refills the pixels from the background image, or from backgroundRow one
		// row at a time, and keeps the existing source. Background mode and colour are compared
		// only when background is true.
		if (this.imageSource != null && this.height == h && this.width == w
				&& this.hasBackground == background
				&& (!background || this.imageMode == e.isBackgroundImageEnabled())
				&& (!background || this.backgroundColor == e.getBackgroundColor()
						.getRGB())) {
			if (background && this.imageMode) {
				Image img = ((Scene3DCanvas) e).backgroundImage;
				this.pixels.setData(grabPixels(img), this.width * this.height);
				return;
			}
			int off = 0;
			for (int i = 0; i < this.height; i++) {
				System.arraycopy(this.backgroundRow.data, 0, this.pixels.data,
						off, this.width);
				off += this.width;
			}
			return;
		}
		// Otherwise the buffers are resized, and a new source and a new image are made.
		this.width = w;
		this.height = h;
		if (this.pixels == null) {
			this.pixels = new IntArray();
			this.backgroundRow = new IntArray();
		}
		if (background) {
			this.imageMode = e.isBackgroundImageEnabled();
			this.backgroundColor = e.getBackgroundColor().getRGB();
			if (this.imageMode) {
				Image img = ((Scene3DCanvas) e).backgroundImage;
				this.pixels.setLength(this.width * this.height);
				this.pixels.setData(grabPixels(img), this.width * this.height);
			} else {
				this.pixels.setLength(this.width * this.height);
				this.backgroundRow.setLength(this.width);
				// The colour's alpha byte is cleared, so a getRGB value of 0xFF336699 fills the
				// row with 0x336699.
				this.backgroundRow.fill(this.backgroundColor & 0xffffff);
			}
		} else if (this.hasBackground != background) {
			this.backgroundRow.setLength(this.width);
			this.backgroundRow.fill(0);
			this.pixels.setLength(this.width * this.height);
		} else {
			this.backgroundRow.setLength(this.width);
			this.backgroundRow.fill(0);
			this.pixels.setLength(this.width * this.height);
		}
		// In colour mode or without a background, each of the height rows is a copy of
		// backgroundRow; an image background was already written by setData.
		if (!background || !this.imageMode) {
			int off = 0;
			for (int i = 0; i < this.height; i++) {
				System.arraycopy(this.backgroundRow.data, 0, this.pixels.data,
						off, this.width);
				off += this.width;
			}
		}
		this.hasBackground = background;
		// MemoryImageSource reads pixels.data in place rather than a copy, and setAnimated(true)
		// lets newPixels in paintImage push later writes through to the image made here.
		this.imageSource = new MemoryImageSource(this.width, this.height,
				this.pixels.data, 0, this.width);
		this.imageSource.setAnimated(true);
		this.offscreenImage = ((Component) e).createImage(this.imageSource);
	}

	public static double cosh(double x) {
		// Built from two exponentials, so the result overflows to infinity once |x| passes about
		// 710.
		return (Math.exp(x) + Math.exp(-x)) / 2D;
	}

	public static double sinh(double x) {
		// Uses the same exponentials; a large negative x gives negative infinity.
		return (Math.exp(x) - Math.exp(-x)) / 2D;
	}

	public static final void heapSortIndices(int n, double arrayIn[],
			int arrayOut[]) {
		// Indirect heap sort: arrayOut becomes a permutation of 0..n-1 with arrayIn[arrayOut[k]]
		// ascending, and arrayIn is left untouched. Values {5, 1, 3} give {1, 2, 0}. Ties come out
		// in any order, and an n of 0 or less leaves arrayOut alone.
		if (n <= 0)
			return;
		for (int i = 0; i < n; i++)
			arrayOut[i] = i;
		// l and the child index j are 1-based, hence the -1 on every array access; l starts one
		// past the last parent, so the first decrement lands on it.
		int l = n / 2 + 1;
		int ir = n - 1;
		do {
			int indx;
			double q;
			// While l > 1 the heap is still being built, by sifting down parent l.
			if (l > 1) {
				l--;
				indx = arrayOut[l - 1];
				q = arrayIn[indx];
			} else {
				q = arrayIn[arrayOut[ir]];
				indx = arrayOut[ir];
				arrayOut[ir] = arrayOut[0];
				if (--ir <= 0) {
					arrayOut[0] = indx;
					return;
				}
			}
			int i = l - 1;
			int j = l << 1;
			// Sift-down: j picks the larger child, which moves up while it exceeds q; setting j
			// past ir + 1 ends the loop once q fits.
			while (j <= ir + 1) {
				if (j < ir + 1 && arrayIn[arrayOut[j - 1]] < arrayIn[arrayOut[j]])
					j++;
				if (q < arrayIn[arrayOut[j - 1]]) {
					arrayOut[i] = arrayOut[j - 1];
					i = j - 1;
					j += j;
				} else {
					j = ir + 2;
				}
			}
			arrayOut[i] = indx;
		} while (true);
	}

	public static double parseDouble(String str) {
		// An unparseable string gives 0, so "abc" and "0" cannot be told apart.
		double d = 0;
		try {
			d = Double.valueOf(str).doubleValue();
		} catch (NumberFormatException ex) {
			if (str.equals("-Infinity"))
				d = -1.7976931348623157E+308D;
			else if (str.equals("Infinity"))
				d = 1.7976931348623157E+308D;
			else {
				d = 0;
			}
		}
		return d;
	}

	public static double parseNumber(StreamTokenizer in) throws IOException {
		// Reads one number from a tokenizer, skipping newline tokens first; a token that is not a
		// number gives 0 and is consumed. After the number, '/' starts a fraction whose
		// denominator is read recursively, so 3 / 4 gives 0.75 and 1 / 2 / 4 groups as 1 / (2 / 4)
		// = 2. Any other token is pushed back for the caller.
		double n = 0;
		do {
			in.nextToken();
		} while (in.ttype == '\n');
		if (in.ttype == -2) {
			n = in.nval;
		} else {
			return 0;
		}
		in.nextToken();
		if (in.ttype == '/') {
			double d = parseNumber(in);
			n /= d;
		} else if (in.ttype == -3 && (in.sval.startsWith("e") || in.sval.startsWith("E"))) {
			double e = 0;
			if (in.sval.equals("e") || in.sval.equals("E")) {
				in.nextToken();
				if (in.ttype == '+') {
					in.nextToken();
					e = in.nval;
				} else if (in.ttype == '-') {
					in.nextToken();
					e = -in.nval;
				} else
					e = in.nval;
			} else
				return n * Double.valueOf("1." + in.sval).doubleValue();
			if (in.ttype == -2)
				n *= Math.pow(10, e);
			else {
				return 0;
			}
		} else {
			in.pushBack();
		}
		return n;
	}

	public static Vector3 parseVector(String input) {
		// Splits on spaces and sizes the vector by the token count; each token goes through
		// parseDouble, so "1 x 3" gives (1, 0, 3). Null input or no tokens give a default Vector3.
		if (input == null)
			return new Vector3();
		String vals[] = StringUtil.split(input, ' ');
		if (vals == null || vals.length == 0)
			return new Vector3();
		Vector3 vec = new Vector3(vals.length);
		for (int i = 0; i < vals.length; i++)
			vec.setEntry(i, parseDouble(vals[i]));
		return vec;
	}

	public static IntArray parseIntVector(String input) {
		// Unlike parseVector, a single non-integer token makes the whole result null: "1 2 x"
		// gives null, while "1 2 3" gives three entries.
		if (input == null)
			return new IntArray();
		String vals[] = StringUtil.split(input, ' ');
		if (vals == null || vals.length == 0)
			return new IntArray();
		IntArray vec = new IntArray(vals.length);
		int val = 0;
		try {
			for (int i = 0; i < vals.length; i++) {
				val = Integer.parseInt(vals[i]);
				vec.set(i, val);
			}
		} catch (NumberFormatException ex) {
			return null;
		}
		return vec;
	}

	public static Vector3 parseVector(XmlNode node, String[] attributes) {
		// The node's text is parsed first, then the listed attributes are applied to the vector.
		if (node == null)
			return null;
		Vector3 vec = parseVector(node.getText());
		if (attributes != null)
			applyAttributes(vec, node, attributes);
		return vec;
	}

	public static Vector3 parseVector(XmlNode node, String key,
			String[] attributes) {
		// key names a child found by TreeUtil.find; without that child the result is null.
		XmlNode child = TreeUtil.find(node, key);
		if (child == null)
			return null;
		return parseVector(child, attributes);
	}

	public static Vector3[] parseVectors(XmlNode node, String key,
			String[] attributes) {
		// Null comes back when no child matches, and also as a whole when any entry parses to
		// null.
		XmlNode[] nodes = TreeUtil.findAll(node, key);
		if (nodes == null || nodes.length == 0)
			return null;
		Vector3[] vecs = new Vector3[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			vecs[i] = parseVector(nodes[i], attributes);
			if (vecs[i] == null)
				return null;
		}
		return vecs;
	}

	public static IntArray parseIntVector(XmlNode node, String[] attributes) {
		if (node == null)
			return null;
		// A non-integer token makes parseIntVector return null; applyAttributes then does nothing
		// and null is returned.
		IntArray vec = parseIntVector(node.getText());
		if (attributes != null)
			applyAttributes(vec, node, attributes);
		return vec;
	}

	public static IntArray[] parseIntVectors(XmlNode node, String key,
			String[] attributes) {
		// A single malformed row makes the whole array null.
		XmlNode[] nodes = TreeUtil.findAll(node, key);
		if (nodes == null || nodes.length == 0)
			return null;
		IntArray[] vecs = new IntArray[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			vecs[i] = parseIntVector(nodes[i], attributes);
			if (vecs[i] == null)
				return null;
		}
		return vecs;
	}

	// reads a matrix from the "row" children of the named child node
	public static Matrix parseMatrix(XmlNode node, String key) {
		if (node == null)
			return null;
		XmlNode child = TreeUtil.find(node, key);
		if (child == null)
			return null;
		XmlNode[] rows = TreeUtil.findAll(child, "row");
		if (rows == null || rows.length == 0)
			return null;
		// The first row fixes the column count, and every row must split into exactly that many
		// tokens, so rows "1 0" and "0 1 2" give null. Entries go through parseDouble, so a bad
		// entry becomes 0 instead of failing.
		String[] first = StringUtil.split(rows[0].getText(), ' ');
		if (first == null || first.length == 0)
			return null;
		int numRows = rows.length;
		int numCols = first.length;
		Matrix matrix = new Matrix(numRows, numCols);
		for (int i = 0; i < numRows; i++) {
			String[] vals = StringUtil.split(rows[i].getText(), ' ');
			if (vals == null || vals.length != numCols)
				return null;
			for (int j = 0; j < numCols; j++)
				matrix.setEntry(i, j, parseDouble(vals[j]));
		}
		return matrix;
	}

	public static Color readColor(XmlNode node) {
		if (node == null)
			return null;
		return ColorUtil.parseColor(node.getText());
	}

	public static Color readChildColor(XmlNode node, String key) {
		XmlNode child = TreeUtil.find(node, key);
		if (child == null)
			return null;
		return readColor(child);
	}

	public static Color[] readColors(XmlNode node, String key) {
		// A single entry that reads as null makes the whole result null.
		XmlNode[] nodes = TreeUtil.findAll(node, key);
		if (nodes == null || nodes.length == 0)
			return null;
		Color[] colors = new Color[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			colors[i] = readColor(nodes[i]);
			if (colors[i] == null)
				return null;
		}
		return colors;
	}

	public static void applyAttributes(ArrayData target, XmlNode node,
			String[] keys) {
		// Keys are handled in turn. The value "mark", in any case, sets mark 1 whatever the key.
		// Otherwise only the key "name" is stored, and any other key with a non-mark value ends
		// the loop, so keys {"state", "name"} with state="x" never store the name. Missing
		// attributes are skipped.
		if (target == null || node == null || keys == null)
			return;
		for (int i = 0; i < keys.length; i++) {
			String value = node.getAttribute(keys[i]);
			if (value == null)
				continue;
			if (value.equalsIgnoreCase("mark")) {
				target.setMark(1);
			} else {
				if (!keys[i].equalsIgnoreCase("name"))
					return;
				target.name = value;
			}
		}
	}

	public static TreeUtil parseXml(BufferedReader reader) {
		// Returns the filled TreeUtil only when readXml succeeds; a null reader, a parse failure
		// or an I/O error gives null, and an I/O error also prints its stack trace.
		if (reader == null)
			return null;
		TreeUtil doc = new TreeUtil();
		try {
			if (!readXml(reader, doc))
				return null;
			return doc;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean readXml(BufferedReader reader, TreeUtil doc)
			throws IOException {
		// Digits, '-', '+' and '.' are made ordinary and then word characters, so the tokenizer
		// never parses numbers and values such as 1e-3 arrive as words with their spelling intact.
		// Line breaks are tokens so that text keeps them, and '=' is whitespace so that attr=value
		// splits into two words.
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		tokenizer.eolIsSignificant(true);
		tokenizer.ordinaryChars('0', '0');
		tokenizer.ordinaryChars('1', '9');
		tokenizer.ordinaryChar('|');
		tokenizer.ordinaryChar('<');
		tokenizer.ordinaryChar('>');
		tokenizer.ordinaryChar('/');
		tokenizer.ordinaryChar('!');
		tokenizer.ordinaryChar('?');
		tokenizer.ordinaryChar('[');
		tokenizer.ordinaryChar(']');
		tokenizer.ordinaryChar('{');
		tokenizer.ordinaryChar('}');
		tokenizer.ordinaryChar('-');
		tokenizer.ordinaryChar('+');
		tokenizer.ordinaryChar('.');
		tokenizer.ordinaryChar('\'');
		tokenizer.ordinaryChar('\\');
		tokenizer.ordinaryChar('`');
		tokenizer.ordinaryChar(180);
		tokenizer.ordinaryChar(176);
		tokenizer.wordChars('|', '|');
		tokenizer.wordChars('\'', '\'');
		tokenizer.wordChars('\\', '\\');
		tokenizer.wordChars('`', '`');
		tokenizer.wordChars(180, 180);
		tokenizer.wordChars(176, 176);
		tokenizer.wordChars('#', '#');
		tokenizer.wordChars('^', '^');
		tokenizer.wordChars('&', '&');
		tokenizer.wordChars('$', '$');
		tokenizer.wordChars('(', '(');
		tokenizer.wordChars(')', ')');
		tokenizer.wordChars('{', '{');
		tokenizer.wordChars('}', '}');
		tokenizer.wordChars('~', '~');
		tokenizer.wordChars('@', '@');
		tokenizer.wordChars('-', '-');
		tokenizer.wordChars('+', '+');
		tokenizer.wordChars('*', '*');
		tokenizer.wordChars('0', '0');
		tokenizer.wordChars('1', '9');
		tokenizer.wordChars('.', '.');
		tokenizer.wordChars(',', ',');
		tokenizer.wordChars(';', ';');
		tokenizer.wordChars('_', '_');
		tokenizer.wordChars(':', ':');
		tokenizer.whitespaceChars('=', '=');
		// depth counts open elements, current is the element receiving text, inTag holds between
		// an element name and its '>', and inContent holds after '>', where stray marks become
		// text. On a node, visible means it is still open, and dirty marks mixed content, where
		// text and children are recorded in order with addData.
		int depth = 0;
		XmlNode current = null;
		XmlNode root = null;
		boolean rootClosed = false;
		boolean done = false;
		boolean inTag = false;
		boolean hasText = false;
		boolean inDoctype = false;
		boolean inContent = false;
		boolean first = true;
		try {
			tokens: while (true) {
				// At end of input the parse succeeds only when every element is closed (depth 0);
				// doc.root is set only then.
				if (done) {
					if (depth > 0)
						return false;
					if (depth < 0)
						return false;
					doc.root = root;
					return true;
				}
				switch (tokenizer.nextToken()) {
				case StreamTokenizer.TT_WORD:
					// Inside a tag a word is an attribute name and the next token its value; '"'
					// is a quote character in tags, so a quoted value arrives whole in sval.
					if (inTag) {
						String key = tokenizer.sval;
						tokenizer.nextToken();
						current.setAttribute(key, tokenizer.sval);
						continue;
					}
					// Text after a closed element belongs to that element's parent.
					if (!current.visible)
						current = current.parent;
					// The first text after a child switches the element to mixed content,
					// recording the first child in the data list before the text is added.
					if (!current.dirty && current.getFirstChild() != null) {
						current.dirty = true;
						current.addData(current.getFirstChild());
					}
					// Words are joined with single spaces unless the text ends in a newline or
					// '/', so "a b" is kept as "a b" and a word after a line break is not
					// indented.
					if (!current.hasText())
						current.setText(tokenizer.sval);
					else if (!current.endsWith('\n') && !current.endsWith('/'))
						current.appendText(" " + tokenizer.sval);
					else
						current.appendText(tokenizer.sval);
					hasText = true;
					continue;
				case StreamTokenizer.TT_NUMBER:
					if (!current.dirty && current.getFirstChild() != null)
						current.dirty = true;
					if (!current.hasText())
						current.setText(String.valueOf(tokenizer.nval));
					else
						current.appendText(" " + String.valueOf(tokenizer.nval));
					hasText = true;
					continue;
				case StreamTokenizer.TT_EOF:
					done = true;
					continue;
				case StreamTokenizer.TT_EOL:
					// A line break joins the text only when this content already has text; the '<'
					// case trims one trailing break again.
					if (hasText && current != null && current.hasText())
						current.appendText("\n");
					continue;
				case '!':
					if (inContent) {
						if (!current.dirty && current.getFirstChild() != null) {
							current.dirty = true;
							current.addData(current.getFirstChild());
						}
						current.appendText("!");
					}
					continue;
				case '"':
					if (inContent) {
						if (!current.dirty && current.getFirstChild() != null) {
							current.dirty = true;
							current.addData(current.getFirstChild());
						}
						current.appendText("\"");
					}
					continue;
				case '/':
					// Inside a tag only "/>" is accepted. It closes the element as empty but
					// leaves current on it, so the next start tag is linked as its sibling; a '/'
					// followed by anything else fails the parse.
					if (inTag) {
						if (tokenizer.nextToken() == '>') {
							inTag = false;
							depth--;
							current.visible = false;
							continue;
						}
						return false;
					}
					// Outside a tag a '/' becomes part of the text.
					if (!current.dirty && current.getFirstChild() != null) {
						current.dirty = true;
						current.addData(current.getFirstChild());
					}
					current.appendText("/");
					hasText = true;
					continue;
				case '<': {
					inContent = false;
					// '<' puts the tokenizer in tag mode: spaces separate tokens, '/' is a token
					// of its own, and '"' quotes values.
					tokenizer.whitespaceChars(' ', ' ');
					tokenizer.ordinaryChar('/');
					tokenizer.ordinaryChar('"');
					tokenizer.quoteChar('"');
					// A single trailing line break is dropped from the text before markup.
					if (hasText && current != null && current.hasText()
							&& current.endsWith('\n')) {
						String text = current.getText();
						current.setText(text.substring(0, text.length() - 1));
					}
					hasText = false;
					int next = tokenizer.nextToken();
					// Before the first element, '!' and '?' are ordinary tokens and lead to the
					// declaration handling further down. After it they are word characters, so a
					// CDATA opener or a comment opener arrives as one word.
					if (next != '!' && next != '?') {
						if (tokenizer.sval != null
								&& tokenizer.sval.equals("![CDATA[")) {
							tokenizer.ordinaryChar(']');
							tokenizer.wordChars(' ', ' ');
							tokenizer.wordChars('=', '=');
							tokenizer.ordinaryChar('"');
							tokenizer.wordChars('"', '"');
							tokenizer.wordChars('/', '/');
							StringBuffer buffer = new StringBuffer();
							if (current.hasText())
								current.appendText("\n");
							current.appendText("<" + tokenizer.sval);
							boolean inCdata = true;
							while (true) {
								// After "]]>" the tokenizer gets the tag-mode settings back and
								// the outer loop resumes.
								if (!inCdata) {
									tokenizer.wordChars(']', ']');
									tokenizer.whitespaceChars(' ', ' ');
									tokenizer.whitespaceChars('=', '=');
									tokenizer.ordinaryChar('"');
									tokenizer.quoteChar('"');
									tokenizer.ordinaryChar('/');
									continue tokens;
								}
								switch (tokenizer.nextToken()) {
								case StreamTokenizer.TT_EOF:
									// Input that ends inside a CDATA section fails the parse.
									return false;
								case StreamTokenizer.TT_EOL:
									buffer.append("\n");
									continue;
								case ']':
									buffer.append("]");
									if (tokenizer.nextToken() == ']') {
										buffer.append("]");
										if (tokenizer.nextToken() == '>') {
											buffer.append(">");
											if (current != null) {
												if (!current.hasText())
													current.setText(buffer.toString());
												else
													current.appendText(buffer.toString());
											}
											inCdata = false;
										}
									}
									continue;
								default:
									if (tokenizer.sval != null) {
										buffer.append(tokenizer.sval);
										continue;
									}
									buffer.append((char) tokenizer.ttype);
									continue;
								}
							}
						}
						// A comment after the first element is read as one word; it is skipped
						// up to its '>', which then ends the markup as the '>' of a tag does.
						if (tokenizer.sval != null && tokenizer.sval.startsWith("!--")) {
							while (tokenizer.nextToken() != '>') {
								if (tokenizer.ttype == StreamTokenizer.TT_EOF)
									return false;
							}
							tokenizer.pushBack();
							continue;
						}
						// For an end tag the name is read, and if it differs from current or
						// current is already closed, current moves up one level; mismatched names
						// are accepted. Pending mixed text is flushed into the data list and the
						// element is closed; closing the root makes the next '>' end the parse.
						if (next == '/') {
							depth--;
							tokenizer.nextToken();
							if (!tokenizer.sval.equals(current.name)
									|| !current.visible) {
								current = current.parent;
								if (!current.name.equals(tokenizer.sval)) {
									// mismatched end tags are tolerated
								}
							}
							if (current.dirty && current.hasText()) {
								current.addData(current.getText());
								current.setText(null);
							}
							current.visible = false;
							if (current == root)
								rootClosed = true;
							continue;
						}
						// After the first start tag, '!', '?', '[' and ']' become word characters
						// for the rest of the document.
						if (first) {
							first = false;
							tokenizer.wordChars('!', '!');
							tokenizer.wordChars('?', '?');
							tokenizer.wordChars('[', '[');
							tokenizer.wordChars(']', ']');
						}
						depth++;
						XmlNode node = new XmlNode(tokenizer.sval);
						// The first element becomes the root. Under an open element the node
						// becomes a child, and if the parent has text or is already mixed, that
						// text and the node go to the data list in order: "<a>x<b/></a>" gives a
						// the data x then b. A closed current takes the node as its next sibling,
						// as c after b in "<a><b/><c/></a>".
						if (current == null) {
							root = node;
						} else if (current.visible) {
							current.addChild(node);
							boolean mixed = current.dirty;
							if (!mixed && current.hasText()) {
								current.dirty = true;
								mixed = true;
							}
							if (mixed) {
								if (current.hasText()) {
									current.addData(current.getText());
									current.setText(null);
								}
								current.addData(node);
							}
						} else {
							current.setNext(node);
						}
						current = node;
						current.visible = true;
						inTag = true;
						// '=' stays whitespace inside the tag so attr=value splits into two words.
						tokenizer.whitespaceChars('=', '=');
						continue;
					}
					// After "<!" or "<?" the next word picks the declaration. An xml declaration,
					// ENTITY, ELEMENT, ATTLIST, a comment or anything else is skipped up to the
					// next '>', and end of input inside any of them fails the parse.
					tokenizer.nextToken();
					if (tokenizer.sval.equals("xml")) {
						while (tokenizer.nextToken() != '>') {
							if (tokenizer.ttype == StreamTokenizer.TT_EOF)
								return false;
						}
						continue;
					}
					// DOCTYPE keeps nothing: the name and any SYSTEM identifier are read and
					// dropped. An internal subset opened by '[' sets inDoctype, so its closing ']'
					// is swallowed.
					if (tokenizer.sval.equals("DOCTYPE")) {
						tokenizer.nextToken();
						if (tokenizer.sval != null) {
							// the document type name is not kept
						}
						int afterName = tokenizer.nextToken();
						if (tokenizer.sval != null
								&& tokenizer.sval.equals("SYSTEM")) {
							tokenizer.nextToken();
							if (tokenizer.sval != null) {
								// the system identifier is not kept
							}
							continue;
						}
						if (afterName == '[')
							inDoctype = true;
						continue;
					}
					if (tokenizer.sval.equals("ENTITY")) {
						while (tokenizer.nextToken() != '>') {
							if (tokenizer.ttype == StreamTokenizer.TT_EOF)
								return false;
						}
						continue;
					}
					if (tokenizer.sval.equals("ELEMENT")) {
						while (tokenizer.nextToken() != '>') {
							if (tokenizer.ttype == StreamTokenizer.TT_EOF)
								return false;
						}
						continue;
					}
					if (tokenizer.sval.equals("ATTLIST")) {
						while (tokenizer.nextToken() != '>') {
							if (tokenizer.ttype == StreamTokenizer.TT_EOF)
								return false;
						}
						continue;
					}
					if (tokenizer.sval.equals("--")) {
						while (tokenizer.nextToken() != '>') {
							if (tokenizer.ttype == StreamTokenizer.TT_EOF)
								return false;
						}
						continue;
					}
					while (tokenizer.nextToken() != '>') {
						if (tokenizer.ttype == StreamTokenizer.TT_EOF)
							return false;
					}
					continue;
				}
				case '=':
					if (inContent) {
						if (!current.dirty && current.getFirstChild() != null) {
							current.dirty = true;
							current.addData(current.getFirstChild());
						}
						current.appendText("=");
					}
					continue;
				case '>':
					inTag = false;
					// '>' ends a tag and enters content mode, where '=', '"' and '/' are word
					// characters that join text words.
					tokenizer.ordinaryChar('=');
					tokenizer.wordChars('=', '=');
					inContent = true;
					tokenizer.ordinaryChar('"');
					tokenizer.wordChars('"', '"');
					tokenizer.wordChars('/', '/');
					if (rootClosed) {
						done = true;
						continue;
					}
					// A closed element whose parent has mixed content hands current back to that
					// parent, so the text that follows lands there in order.
					if (current != null && !current.visible
							&& current.parent != null && current.parent.dirty)
						current = current.parent;
					continue;
				case '?':
					if (inContent) {
						if (!current.dirty && current.getFirstChild() != null) {
							current.dirty = true;
							current.addData(current.getFirstChild());
						}
						current.appendText("?");
					}
					continue;
				case '[':
					if (inContent) {
						if (!current.dirty && current.getFirstChild() != null) {
							current.dirty = true;
							current.addData(current.getFirstChild());
						}
						current.appendText(" [");
					}
					continue;
				case ']':
					if (inDoctype) {
						inDoctype = false;
						continue;
					}
					if (inContent) {
						if (!current.dirty && current.getFirstChild() != null) {
							current.dirty = true;
							current.addData(current.getFirstChild());
						}
						current.appendText("]");
					}
					continue;
				default:
					// Any other single-character token fails the parse.
					return false;
				}
			}
		} catch (Exception e) {
			// A runtime failure also gives false; text before the first tag, for example, finds no
			// current element and ends here.
			return false;
		}
	}

	public Scene() {
		new Matrix(4);
		// The scene starts with room for 20 listed elements and an empty detached list, and
		// reset() runs last so bounds and centre are set after the arrays exist. depth 4 is the
		// second size passed to IntArray.resize for vertexIndices in draw.
		this.depth = 4;
		this.viewDirection = new Vector3(3);
		this.viewPosition = new Vector3(3);
		this.rotation = new Vector3(0D, 0.7071D, -0.7071D, 0D);
		this.initialRotation = new Vector3(0D, 0.7071D, -0.7071D, 0D);
		this.hasTextures = false;
		this.hasMarked = false;
		this.lineIndices = null;
		this.pixels = new IntArray();
		this.backgroundRow = new IntArray();
		this.imageMode = false;
		this.backgroundColor = -1;
		this.hasBackground = false;
		this.capacity = 20;
		this.count = 0;
		this.elements = new SurfaceRenderer[this.capacity];
		this.ranges = new int[this.capacity][3];
		this.detached = new Vector();
		reset();
	}

	/**
	 * The plane normal is taken as the cross product of n and r, and the matrix is a Householder
	 * reflection with translation 2*d*n, once the normal is scaled to unit length.
	 */
	public static Matrix reflectionFromPlane(Vector3 p, Vector3 n, Vector3 r) {
		Vector3 normal = new Vector3(3);
		normal.cross(p, n, r);
		normal.normalize();
		double n1 = normal.data[0];
		double n2 = normal.data[1];
		double n3 = normal.data[2];
		// d = p · normal is the plane's offset from the origin. With normal (0, 0, 1) and p = (0,
		// 0, 2), d is 2 and the z row becomes [0, 0, -1, 4], so the origin maps to (0, 0, 4) and
		// points with z = 2 stay fixed.
		double d = Vector3.dot(p, normal);
		Matrix ret = new Matrix(4, 4);
		ret.data[0][0] = 1D - 2D * n1 * n1;
		ret.data[0][1] = -2D * n1 * n2;
		ret.data[0][2] = -2D * n1 * n3;
		ret.data[0][3] = 2D * n1 * d;
		ret.data[1][0] = -2D * n1 * n2;
		ret.data[1][1] = 1D - 2D * n2 * n2;
		ret.data[1][2] = -2D * n2 * n3;
		ret.data[1][3] = 2D * n2 * d;
		ret.data[2][0] = -2D * n1 * n3;
		ret.data[2][1] = -2D * n2 * n3;
		ret.data[2][2] = 1D - 2D * n3 * n3;
		ret.data[2][3] = 2D * n3 * d;
		ret.data[3][0] = 0D;
		ret.data[3][1] = 0D;
		ret.data[3][2] = 0D;
		ret.data[3][3] = 1D;
		return ret;
	}

	public static boolean setAxisRotation(Matrix m, Vector3 axis, double angle) {
		// Writes the rotation by angle, in radians, about axis into the upper-left 3 by 3 of m and
		// leaves the other entries alone. The axis is normalized first, and a null, non-3D or
		// near-zero axis returns false with m unchanged. Axis (0, 0, 2) with angle pi/2 gives rows
		// [0, -1, 0], [1, 0, 0], [0, 0, 1], turning (1, 0, 0) into (0, 1, 0).
		if (m == null)
			return false;
		if (axis == null)
			return false;
		if (axis.size() != 3)
			return false;
		double l = axis.lengthSquared();
		if (l < 1.0E-10D)
			return false;
		l = Math.sqrt(l);
		double ax = axis.data[0] / l;
		double ay = axis.data[1] / l;
		double az = axis.data[2] / l;
		double ca = Math.cos(angle);
		double sa = Math.sin(angle);
		double t = 1D - ca;
		m.data[0][0] = ca + t * ax * ax;
		m.data[0][1] = -az * sa + t * ax * ay;
		m.data[0][2] = ay * sa + t * ax * az;
		m.data[1][0] = az * sa + t * ax * ay;
		m.data[1][1] = ca + t * ay * ay;
		m.data[1][2] = -ax * sa + t * ay * az;
		m.data[2][0] = -ay * sa + t * ax * az;
		m.data[2][1] = ax * sa + t * ay * az;
		m.data[2][2] = ca + t * az * az;
		return true;
	}

	/**
	 * The reflection through the line through p0 along normal, a half-turn about that line; key D
	 * takes it for two selected vertices, as it takes a point for one and a plane for three.
	 */
	public static Matrix reflectionAcrossPlane(Vector3 p0, Vector3 normal) {
		// Fills a freshly allocated 4 by 4 matrix.
		return reflectionAcrossPlane(new Matrix(4, 4), p0, normal);
	}

	public static Matrix reflectionAcrossPlane(Matrix ret, Vector3 p0,
			Vector3 normal) {
		// The result is x' = p0 + (2 n nT / |n|^2 - I)(x - p0), so the normal need not be unit
		// length. With p0 at the origin and normal (0, 0, 1), the point (1, 0, 5) maps to (-1, 0,
		// 5). Null is returned for a missing or short input, or for a ret whose getSize is not 4.
		if (ret == null || ret.getSize() != 4)
			return null;
		if (p0 == null || p0.size() < 3)
			return null;
		if (normal == null || normal.size() < 3)
			return null;
		double x0 = p0.data[0];
		double y0 = p0.data[1];
		double z0 = p0.data[2];
		double a = normal.data[0];
		double b = normal.data[1];
		double c = normal.data[2];
		double d2 = normal.lengthSquared();
		ret.data[0][0] = 2D * a * a / d2;
		ret.data[0][1] = 2D * b * a / d2;
		ret.data[0][2] = 2D * c * a / d2;
		ret.data[0][3] = 2D * x0 - ret.data[0][0] * x0 - ret.data[0][1] * y0 - ret.data[0][2] * z0;
		ret.data[1][0] = ret.data[0][1];
		ret.data[1][1] = 2D * b * b / d2;
		ret.data[1][2] = 2D * c * b / d2;
		ret.data[1][3] = 2D * y0 - ret.data[1][0] * x0 - ret.data[1][1] * y0 - ret.data[1][2] * z0;
		ret.data[2][0] = ret.data[0][2];
		ret.data[2][1] = ret.data[1][2];
		ret.data[2][2] = 2D * c * c / d2;
		ret.data[2][3] = 2D * z0 - ret.data[2][0] * x0 - ret.data[2][1] * y0 - ret.data[2][2] * z0;
		// The identity is subtracted only now, because the translation terms above need the
		// projection part 2 n nT / |n|^2 on its own.
		ret.data[0][0] -= 1D;
		ret.data[1][1] -= 1D;
		ret.data[2][2] -= 1D;
		ret.data[3][0] = 0D;
		ret.data[3][1] = 0D;
		ret.data[3][2] = 0D;
		ret.data[3][3] = 1D;
		return ret;
	}

	public static Matrix pointReflection(Vector3 pt) {
		// Maps x to 2*pt - x, so pt (1, 2, 3) sends the origin to (2, 4, 6) and stays fixed
		// itself; pt needs at least three entries.
		Matrix m = new Matrix(4, 4);
		m.data[0][0] = -1D;
		m.data[0][1] = 0D;
		m.data[0][2] = 0D;
		m.data[0][3] = 2D * pt.data[0];
		m.data[1][0] = 0D;
		m.data[1][1] = -1D;
		m.data[1][2] = 0D;
		m.data[1][3] = 2D * pt.data[1];
		m.data[2][0] = 0D;
		m.data[2][1] = 0D;
		m.data[2][2] = -1D;
		m.data[2][3] = 2D * pt.data[2];
		m.data[3][0] = 0D;
		m.data[3][1] = 0D;
		m.data[3][2] = 0D;
		m.data[3][3] = 1D;
		return m;
	}

	public static void projectHomogeneous(Vector3 p, Vector3 v) {
		int sz = v.size();
		// A last coordinate below 0.9999999999 collapses p to zeros with 1 in its last slot.
		// Otherwise the first sz-2 entries are copied, slot sz-2 becomes 1, and the first sz-1
		// slots are divided by f = last - second-to-last. So v = (2, 4, 1, 3) gives f = 2 and p =
		// (1, 2, 0.5), with the last slot of p left as it was.
		if (v.data[sz - 1] < 0.9999999999D) {
			p.fill(0.0D);
			p.setEntry(sz - 1, 1.0D);
			return;
		}
		double f = (v.data[sz - 1] - v.data[sz - 2]);
		for (int i = 0; i < sz - 2; i++)
			p.data[i] = v.data[i];
		p.data[sz - 2] = 1D;
		for (int i = 0; i < sz - 1; i++)
			p.data[i] /= f;
	}

	public static void stereographicProject(Vector3 p, Vector3 v) {
		// Each of the first sz-1 entries is divided by last + 1, so v = (2, 4, 1) gives (1, 2). A
		// last coordinate below 0.9999999999 zeroes p, and the last slot of p is never written.
		int sz = v.size();
		if (v.data[sz - 1] < 0.9999999999D) {
			p.fill(0.0D);
			return;
		}
		for (int i = 0; i < sz - 1; i++)
			p.data[i] = v.data[i] / (v.data[sz - 1] + 1.0D);
	}

	public static void dehomogenize(Vector3 p, Vector3 v) {
		// Divides by the last coordinate, so (4, 6, 2) gives (2, 3). Any weight below
		// 0.9999999999, including those between 0 and 1, zeroes p instead.
		int size = v.size();
		if (v.data[size - 1] < 0.9999999999D) {
			p.fill(0.0D);
			return;
		}
		for (int i = 0; i < size - 1; i++)
			p.data[i] = v.data[i] / v.data[size - 1];
	}

	public static void stereographicInverse(Vector3 p, Vector3 v) {
		// Divides the first sz-1 entries by 1 - last, so (2, 4, 0.5) gives (4, 8). A divisor
		// closer to 0 than 1e-10 is clamped to 1e-10 with its sign kept, and an exact 0 becomes
		// -1e-10.
		int sz = v.size();
		double f = (1.0D - v.data[sz - 1]);
		if (Math.abs(f) < 1.0E-10D) {
			if (f > 0.0D)
				f = 1.0E-10D;
			else
				f = -1.0E-10D;
		}
		for (int i = 0; i < sz - 1; i++)
			p.data[i] = v.data[i] / f;
	}

	public Vector3 rotation;
	/**
	 * Per listed element, {first item, last item, item count} in values; only the count is set
	 * from outside, and updateRanges derives the other two.
	 */
	public int[][] ranges;
	/**
	 * Item indices into values in paint order, of length totalSize.
	 */
	public int[] order;
	/**
	 * One depth per item, written by fillValues each frame.
	 */
	public double[] values;
	/**
	 * Slot of the listed element being painted, read by valueAt.
	 */
	public int currentIndex;
	/**
	 * Listed elements fill the first count slots; the array's length is capacity.
	 */
	public SurfaceRenderer[] elements;
	public SurfaceRenderer selected;
	/**
	 * Shared scratch handed to elements as faceInts in draw; null while the pixel path is off.
	 */
	public IntArray[] vertexIndices;
	/**
	 * Shared scratch points, w by 3 floats, with w derived from the canvas size in draw.
	 */
	public float[][] points;
	public Vector3 viewPosition;
	public Vector3 viewDirection;
	public transient MemoryImageSource imageSource;
	public transient Image offscreenImage;
	/**
	 * Sum of the listed item counts, one past the end of the last slice.
	 */
	public int totalSize;
	public Vector3 initialRotation;
	public boolean hasTextures;
	/**
	 * Height and width stay -1 until initImage sets them; draw treats a width below 0 as having no
	 * image.
	 */
	public int height;
	public int width;
	public int depth;
	/**
	 * Length of elements and ranges; addElement doubles it when full.
	 */
	public int capacity;
	/**
	 * Number of listed elements.
	 */
	public int count;
	public int dimensions;
	/**
	 * Smallest and largest element depths seen in draw's projection pass.
	 */
	public int minBound;
	public int maxBound;
	public Vector3 center;
	/**
	 * Elements kept out of depth sorting, held in insertion order.
	 */
	public Vector detached;
	public IntArray lineIndices;
	/**
	 * Two corners, bounds[0] low and bounds[1] high, returned as is by computeBounds.
	 */
	public Vector3 bounds[];
	/**
	 * True when the background comes from the canvas image rather than a colour.
	 */
	public boolean imageMode;
	/**
	 * Background colour as getRGB gave it, or -1 when unset.
	 */
	public int backgroundColor;
	public boolean hasBackground;
	/**
	 * The array the MemoryImageSource reads and the elements write as renderPixels.
	 */
	public IntArray pixels; // image data
	/**
	 * One row of background pixels, copied into every row of pixels.
	 */
	public IntArray backgroundRow;
	public boolean hasMarked;
}
