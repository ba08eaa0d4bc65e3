import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.BitSet;
import java.util.HashSet;

/**
 * Display node of one geometry. The geometry fills it through writeTo (the setters below keep
 * references to the geometry's arrays), Scene hands it the matrices of the view in
 * updateProjection and then asks it to paint its items one by one in depth order. Items are
 * numbered as Scene.fillValues numbers them: first the vertices, then the faces, then the segments
 * of the polylines.
 */
public class SurfaceRenderer {
	/** Fixed-point factor of the depth values: depth = unit * depthScale * z_eye. */
	public static int unit = 1;
	/** Set by the canvas in print mode, where the projection is multiplied by it. */
	public static int printScale = 1;

	// vertex flags (bits of vtxFlags)
	private static final int MARKED = 1;
	/**
	 * Vertex flags are bit numbers, set as 1 << flag in an int, so they must lie in 0..31.
	 */
	private static final int DRAGGED = 10;
	private static final int HIGHLIGHT = 11;

	// link to the geometry and the canvas
	public DataSeries geometry;
	public ChartComponent display;
	/** Overlay layer: bit 2 paints before, bit 1 after the depth-sorted items (detached nodes). */
	public int detail;
	/** Helper object of the canvas (axes, box, lights). */
	public boolean system;
	public boolean selectable = true;
	public boolean editable = true;
	/** Fixed screen position (view pixels) of the projected origin, or null. */
	public int[] position;
	private int dimension;
	private boolean active = true;
	private boolean visible = true;

	// display flags: written by the geometry, and temporary states of the canvas
	private BitSet flags = new BitSet();
	private BitSet states = new BitSet();

	// data handed in by writeTo
	public int vertexCount;
	public Vector3[] vertices;
	private Color pointColor = Color.red;
	private Color selectedColor = Color.magenta;
	private Color[] vertexColors;
	private Vector3[] vertexNormals;
	private double scale = 1.0;
	private double vertexNormalLength;
	private Color vertexNormalColor;
	private int pointThickness = 2;
	private Vector3 vertexThicknesses;
	private int[] texPixels;
	private int texWidth, texHeight, texBlend, texFilter;
	private Vector3[] vertexTexCoords;
	/** Transparency amount, used when flag 73 is on. */
	private double transparency;
	private int groupCount;
	private int[] groupSizes;
	private Vector3[][] groupVertices;
	private boolean[] groupOnFaces, groupVisible, groupArrows, groupColored;
	private Color[] groupColors;
	private Color[][] groupVectorColors;
	private double[] groupLengths, groupThickness;
	private int edgeStyle = -1;
	public int edgeCount;
	public IntArray[] edges;
	private Color[] edgeColors;
	private Vector3[] edgeNormals;
	private double lineWidth = 1.0;
	private Color lineColor = Color.black;
	private double vertexNormalThickness, boundaryThickness, textureScale;
	private Color lineNormalColor, backFaceColor, boundaryColor;
	private double faceEdgeWidth = 1.0;
	private Color edgeHighlight = Color.blue;
	private Color faceEdgeColor = Color.black;
	private int faceSides = -1;
	public int faceCount;
	public IntArray[] faces;
	private IntArray[] faceNeighbours;
	private Color[] faceFrontColors;
	private Color[] faceBackColors;
	private Vector3[] faceNormals;
	private double markerSize, normalLength;
	private Color normalColor;
	private Vector3[][] faceTexCoords;
	private Color fillColor = new Color(20, 147, 255);
	private Color textColor;
	private Color accentColor = Color.magenta;

	// transforms and space
	public Matrix transform;
	public Matrix projectiveTransform;
	private Matrix projectiveInverse;
	public int projectionType;
	public int spaceType;
	/** Same as transform; Scene hands it to updateProjection as the local matrix. */
	public Matrix localTransform;

	// item groups, as Scene.fillValues counts them
	public boolean useVertices, useCells, useFaces, useEdges;
	public IntArray sortOrder = new IntArray();
	public int visibleCount;
	/**
	 * Prefix sums of the segment counts of the polylines; segmentStart[edgeCount] is the number of
	 * all segments.
	 */
	private int[] segmentStart = new int[0];
	private boolean showVertices, fillFaces, outlineFaces, showLines;
	public boolean titleVisible, labelVisible;
	public boolean textured, textVisible, transparent;

	// state that Scene.draw writes before painting
	public boolean useMatrixRows;
	public Vector3 viewDirection = new Vector3(3);
	public Vector3 viewPosition = new Vector3(3);
	public boolean depthCull;
	public int depthLimit;
	public boolean clipOnlyInside;
	public Vector3[] clipBounds = {new Vector3(3), new Vector3(3)};
	private boolean clipEnabled, splitCells, enabled;
	private int zoom = 1;
	public Curve[] lights;
	public OrientationViewer shadeModel;
	public int[][] depthBuffer;
	public Color outlineColor = Color.white;
	public boolean showOutline;
	public boolean showBoundingBox;
	public boolean useDepthBuffer;
	public boolean depthCued;
	public double clipMin, clipMax;
	public Scene scene;
	public Dimension size;
	public boolean depthBuffered;
	public int renderWidth, renderHeight;
	public int[] renderPixels;
	public IntArray[] faceInts;
	public Vector3[] vertexVecs;
	public float[][] scratchPoints;
	public IntArray scratch;

	// projection results
	public Vector3[] projected = new Vector3[0];
	public IntArray[] screenCoords = new IntArray[0];
	public IntArray screenCenter = new IntArray(3);
	public int minDepth, maxDepth;
	private boolean[] culled = new boolean[0];
	private int[] vtxFlags = new int[0];
	/**
	 * Scratch arrays shared by toSpace, applyLocal and project; a value in point lasts only until
	 * the next of these calls.
	 */
	private double[] local = new double[4];
	private double[] point = new double[4];
	private double[][] toCanvas;
	private Matrix toWorld;
	private double shiftX, shiftY;
	/** Face edges (see edgeKey) that belong to one face only: the boundary (flag 58). */
	private HashSet<Long> boundary = new HashSet<Long>();

	public SurfaceRenderer(int dim) {
		dimension = dim;
	}

	// ------------------------------------------------------------------ geometry link

	/** Binds the node to its geometry and loads the geometry's data. */
	public void setGeometry(DataSeries geometry) {
		this.geometry = geometry;
		update(geometry);
	}

	public DataSeries getGeometry() {
		return geometry;
	}

	public DataSeries getModel() {
		return geometry;
	}

	/** The geometry changed: read it again and derive the drawing switches. */
	public boolean update(Object source) {
		if (geometry != null)
			geometry.writeTo(this);
		derive();
		return true;
	}

	private void derive() {
		// The counts are clamped to the array lengths, so no loop below runs past an array; a null
		// array gives a count of 0.
		if (vertices == null || vertexCount > vertices.length)
			vertexCount = vertices == null ? 0 : vertices.length;
		if (faces == null || faceCount > faces.length)
			faceCount = faces == null ? 0 : faces.length;
		if (edges == null || edgeCount > edges.length)
			edgeCount = edges == null ? 0 : edges.length;
		// On a size change the flags of the first min(old, new) vertices are kept.
		if (vtxFlags.length != vertexCount) {
			int[] f = new int[vertexCount];
			System.arraycopy(vtxFlags, 0, f, 0, Math.min(f.length, vtxFlags.length));
			vtxFlags = f;
		}
		// projected and screenCoords only grow, and the existing entries are reused; they are
		// never shorter than vertexCount.
		if (projected.length < vertexCount) {
			Vector3[] p = new Vector3[vertexCount];
			IntArray[] s = new IntArray[vertexCount];
			System.arraycopy(projected, 0, p, 0, projected.length);
			System.arraycopy(screenCoords, 0, s, 0, screenCoords.length);
			for (int i = projected.length; i < vertexCount; i++) {
				p[i] = new Vector3(3);
				s[i] = new IntArray(3);
			}
			projected = p;
			screenCoords = s;
			// culled is new and all false, and is refilled by the next updateProjection.
			culled = new boolean[vertexCount];
		}
		deriveSwitches();
		boundary.clear();
		HashSet<Long> inner = new HashSet<Long>();
		// The loop runs only with flag 58; otherwise boundary stays empty. An edge seen twice
		// moves to inner, so only edges of one face remain: two triangles (0,1,2) and (0,2,3)
		// leave four boundary edges, without 0-2.
		for (int f = 0; f < faceCount && getFlag(58); f++) {
			int[] d = faces[f] == null ? new int[0] : faces[f].data;
			for (int k = 0; k < d.length; k++) {
				// The modulo closes the polygon from its last corner back to the first.
				Long key = edgeKey(d[k], d[(k + 1) % d.length]);
				if (!boundary.add(key))
					inner.add(key);
			}
		}
		boundary.removeAll(inner);
		segmentStart = new int[edgeCount + 1];
		for (int e = 0; e < edgeCount; e++) {
			int[] d = edges[e] == null ? null : edges[e].data;
			// A polyline of m points has m - 1 segments, an empty one none. Example: lengths 3 and
			// 2 give {0, 2, 3}.
			segmentStart[e + 1] = segmentStart[e] + (d == null ? 0 : Math.max(0, d.length - 1));
		}
	}

	/** One key for the edge between the vertices a and b in either direction. */
	private long edgeKey(int a, int b) {
		// Unique while 0 <= a, b < vertexCount; the long product cannot overflow an int. Example:
		// with 10 vertices, (7, 3) and (3, 7) both give 37.
		return Math.min(a, b) * (long) vertexCount + Math.max(a, b);
	}

	private void deriveSwitches() {
		// Vertices show only when both flag 50 and flag 85 are on.
		showVertices = getFlag(50) && getFlag(85);
		fillFaces = getFlag(52);
		outlineFaces = getFlag(56);
		showLines = getFlag(54);
		useVertices = vertexCount > 0;
		useCells = false;
		useFaces = faceCount > 0;
		// Polylines count as items only while they are shown (flag 54).
		useEdges = edgeCount > 0 && showLines;
		titleVisible = getFlag(80);
		labelVisible = getFlag(81) || getFlag(82) || getFlag(84);
		textured = getFlag(71) && texPixels != null && vertexTexCoords != null;
		textVisible = getFlag(72) && texPixels != null && faceTexCoords != null;
		transparent = getFlag(73) && transparency > 0.0;
	}

	/** Number of items: vertices, faces and polyline segments, as Scene.fillValues counts them. */
	public int countVisible() {
		// Must follow the order and counts of paintItem, which numbers items across these groups.
		int n = 0;
		if (useVertices)
			n += vertexCount;
		else if (useCells && sortOrder.data != null)
			n += visibleCount;
		if (useFaces)
			n += faceCount;
		if (useEdges)
			n += segmentStart[edgeCount];
		return n;
	}

	public int getDimension() {
		return dimension;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The node is drawn. */
	public boolean showWire() {
		return visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setClipEnabled(boolean enabled) {
		clipEnabled = enabled;
	}

	public void setSplitCells(boolean split) {
		splitCells = split;
	}

	public void setZoom(int zoom) {
		// Never below 1, so the divisions by zoom in updateProjection never divide by 0.
		this.zoom = Math.max(1, zoom);
	}

	// ------------------------------------------------------------------ flags

	public void setFlag(int flag, boolean on) {
		flags.set(flag, on);
	}

	/** A flag is on when the geometry sets it or the canvas has set it as a state. */
	public boolean getFlag(int flag) {
		// A state can add a flag but never turn off one the geometry set.
		return flags.get(flag) || states.get(flag);
	}

	public boolean hasState(int flag) {
		return getFlag(flag);
	}

	/** A temporary state of the canvas (50: show the vertices); it survives update. */
	public void setState(int flag, boolean on) {
		states.set(flag, on);
		// The switches are derived again at once, since no update may follow.
		deriveSwitches();
	}

	// ------------------------------------------------------------------ setters used by writeTo

	public void setDimension(int dim) {
		dimension = dim;
	}

	public void setVertexCountFixed(int n) {
		vertexCount = n;
	}

	public void setVerticesFrom(Vector3[] v) {
		vertices = v;
	}

	public void setPointColor(Color c) {
		pointColor = c;
	}

	public void setSelectedColor(Color c) {
		selectedColor = c;
	}

	public void setVertexColors(Color[] c) {
		vertexColors = c;
	}

	public void setVertexNormals(Vector3[] n) {
		vertexNormals = n;
	}

	public void setScale(double s) {
		scale = s;
	}

	public void setVertexNormalLength(double s) {
		vertexNormalLength = s;
	}

	public void setVertexNormalColor(Color c) {
		vertexNormalColor = c;
	}

	/** Vertex point size in pixels. */
	public void setPointThickness(int t) {
		pointThickness = t;
	}

	/** Per-vertex point sizes, one entry per vertex (flag 74). */
	public void setVertexThicknesses(Vector3 sizes) {
		vertexThicknesses = sizes;
	}

	/** Texture pixels, row by row with scan width w; blend 0 replaces, 1 modulates the colour. */
	public void setTexture(int[] pixels, int w, int h, int blend, int filter) {
		// A buffer too small for w * h pixels drops the texture; textured and textVisible follow
		// at the next derive.
		if (pixels == null || w <= 0 || h <= 0 || pixels.length < w * h)
			texPixels = null;
		else
			texPixels = pixels;
		texWidth = w;
		texHeight = h;
		texBlend = blend;
		texFilter = filter;
	}

	public void setVertexTexCoords(Vector3[] t) {
		vertexTexCoords = t;
	}

	public void setTransparency(double d) {
		transparency = d;
	}

	public void setGroupCount(int n) {
		groupCount = n;
		// Every per-group array is new, so the earlier group data is dropped; the per-group
		// setters need i below n.
		groupSizes = new int[n];
		groupVertices = new Vector3[n][];
		groupOnFaces = new boolean[n];
		groupVisible = new boolean[n];
		groupArrows = new boolean[n];
		groupColored = new boolean[n];
		groupColors = new Color[n];
		groupVectorColors = new Color[n][];
		groupLengths = new double[n];
		groupThickness = new double[n];
	}

	public void setGroupSize(int i, int baseCount, int compDim) {
		groupSizes[i] = compDim;
	}

	public void setRowVerts(int i, Vector3[] v) {
		groupVertices[i] = v;
	}

	public void setGroupOnFaces(int i, boolean b) {
		groupOnFaces[i] = b;
	}

	public void setVisibleGroup(int i, boolean b) {
		groupVisible[i] = b;
	}

	public void setGroupArrows(int i, boolean b) {
		groupArrows[i] = b;
	}

	public void setGroupColored(int i, boolean b) {
		groupColored[i] = b;
	}

	public void setGroupColor(int i, Color c) {
		groupColors[i] = c;
	}

	/** Colours of the single vectors of group i (used when the group's colour flag is on). */
	public void setGroupColors(int i, Color[] c) {
		groupVectorColors[i] = c;
	}

	public void setGroupLength(int i, double length) {
		groupLengths[i] = length;
	}

	public void setGroupThickness(int i, double thickness) {
		groupThickness[i] = thickness;
	}

	public void setEdgeStyle(int s) {
		edgeStyle = s;
	}

	public void setActiveEdges(int n) {
		edgeCount = n;
	}

	public void setEdges(IntArray[] e) {
		edges = e;
	}

	public void setEdgeColors(Color[] c) {
		edgeColors = c;
	}

	public void setEdgeNormals(Vector3[] n) {
		edgeNormals = n;
	}

	/** Line width of the polylines. */
	public void setLineWidth(double w) {
		lineWidth = w;
	}

	/** Colour of the polylines. */
	public void setLineColor(Color c) {
		lineColor = c;
	}

	public void setVertexNormalThickness(double w) {
		vertexNormalThickness = w;
	}

	public void setBoundaryThickness(double s) {
		boundaryThickness = s;
	}

	public void setLineNormalColor(Color c) {
		lineNormalColor = c;
	}

	public void setTextureScale(double s) {
		textureScale = s;
	}

	/** Global colour of back faces (flag 99). */
	public void setBackFaceColor(Color c) {
		backFaceColor = c;
	}

	public void setBoundaryColor(Color c) {
		boundaryColor = c;
	}

	/** Width of the face edges. */
	public void setFaceEdgeWidth(double w) {
		faceEdgeWidth = w;
	}

	/** Colour of tagged face edges and polylines. */
	public void setEdgeHighlight(Color c) {
		edgeHighlight = c;
	}

	/** Colour of the face edges. */
	public void setFaceEdgeColor(Color c) {
		faceEdgeColor = c;
	}

	public void setFaceSideCount(int n) {
		faceSides = n;
	}

	public void setActiveFaces(int n) {
		faceCount = n;
	}

	public void setFaces(IntArray[] f) {
		faces = f;
	}

	public void setFaceIndices(IntArray[] nb) {
		faceNeighbours = nb;
	}

	/** Per-face front colours (flag 96). */
	public void setFaceShadeColors(Color[] c) {
		faceFrontColors = c;
	}

	/** Per-face back colours (flag 100). */
	public void setFaceColors(Color[] c) {
		faceBackColors = c;
	}

	public void setFaceNormals(Vector3[] n) {
		faceNormals = n;
	}

	public void setMarkerSize(double s) {
		markerSize = s;
	}

	public void setNormalLength(double l) {
		normalLength = l;
	}

	public void setNormalColor(Color c) {
		normalColor = c;
	}

	/** Texture coordinates per face corner (flag 72). */
	public void setFaceLists(Vector3[][] t) {
		faceTexCoords = t;
	}

	/** Global face colour. */
	public void setFillColor(Color c) {
		fillColor = c;
	}

	public void setTextColor(Color c) {
		textColor = c;
	}

	/** Colour of tagged faces. */
	public void setAccentColor(Color c) {
		accentColor = c;
	}

	// ------------------------------------------------------------------ transforms and space

	public void setTransform(Matrix m) {
		if (m == null) {
			transform = null;
		} else {
			// A fresh matrix when m is already the stored one, so the node never keeps the
			// caller's object.
			if (transform == null || transform == m)
				transform = new Matrix();
			transform.copy(m);
		}
		// localTransform is the same object as transform, not a copy.
		localTransform = transform;
	}

	public Matrix getTransform() {
		return transform;
	}

	public Matrix getLocalTransform() {
		return transform;
	}

	public void setProjectiveTransform(Matrix m, Matrix inverse) {
		// Copies, so later changes to the caller's matrices do not reach the node.
		projectiveTransform = copyOf(m);
		projectiveInverse = copyOf(inverse);
	}

	private static Matrix copyOf(Matrix m) {
		if (m == null)
			return null;
		Matrix c = new Matrix();
		c.copy(m);
		return c;
	}

	public Matrix getProjectiveMatrix() {
		return projectiveTransform;
	}

	public Matrix getProjectiveInverse() {
		return projectiveInverse;
	}

	public void setProjectionType(int type) {
		projectionType = type;
	}

	public void setSpaceType(int type) {
		spaceType = type;
	}

	/** {min, max} of the vertices, padded to 3 components; null without vertices. */
	public Vector3[] getBounds() {
		return getBounds(false);
	}

	/** With transformed set, the bounds of the vertices after the node transform. */
	public Vector3[] getBounds(boolean transformed) {
		if (vertexCount <= 0)
			return null;
		Vector3 min = new Vector3(3);
		Vector3 max = new Vector3(3);
		for (int v = 0; v < vertexCount; v++) {
			toSpace(v, point);
			if (transformed && transform != null)
				applyLocal(transform, point);
			for (int j = 0; j < 3; j++) {
				// The first vertex sets both min and max.
				if (v == 0 || point[j] < min.data[j])
					min.data[j] = point[j];
				if (v == 0 || point[j] > max.data[j])
					max.data[j] = point[j];
			}
		}
		return new Vector3[] {min, max};
	}

	/** The vertex as a 3D point (p[0..2]), mapped from higher dimensions by the projection type. */
	private void toSpace(int v, double[] p) {
		double[] d = vertices[v].data;
		int n = d.length;
		if (n > 3) {
			Vector3 h = vertices[v];
			// The projective transform is used only when its column count equals the vertex
			// dimension.
			if (projectiveTransform != null && projectiveTransform.columnCount == n) {
				h = new Vector3(n);
				h.multiply(projectiveTransform, vertices[v]);
			}
			Vector3 r = new Vector3(n);
			switch (projectionType) {
			case 1:
				Scene.stereographicProject(r, h);
				break;
			case 2:
				Scene.dehomogenize(r, h);
				break;
			case 3:
				Scene.projectHomogeneous(r, h);
				break;
			default:
				r.copy(h);
				break;
			}
			d = r.data;
		}
		// Fewer than three components are padded with 0; p[3] = 1 makes p a homogeneous point for
		// applyLocal.
		for (int j = 0; j < 3; j++)
			p[j] = j < d.length ? d[j] : 0.0;
		p[3] = 1.0;
	}

	/** Applies a transform of 4x4 (or larger) size to the point p in place. */
	private void applyLocal(Matrix m, double[] p) {
		// Matrices smaller than 4x4 leave p as it is.
		if (m.rowCount < 4 || m.columnCount < 4)
			return;
		for (int i = 0; i < 4; i++)
			local[i] = m.data[i][0] * p[0] + m.data[i][1] * p[1] + m.data[i][2] * p[2] + m.data[i][3] * p[3];
		// A w of 0 keeps the undivided result; a w of 1 needs no division.
		if (local[3] != 0.0 && local[3] != 1.0)
			for (int i = 0; i < 3; i++)
				local[i] /= local[3];
		// The result goes through local, so p is read whole before any component is overwritten.
		p[0] = local[0];
		p[1] = local[1];
		p[2] = local[2];
		p[3] = 1.0;
	}

	// ------------------------------------------------------------------ projection

	/**
	 * Projects the vertices: perspective is the full world-to-canvas matrix, localMatrix the node
	 * transform or null. Fills projected (x, y in canvas pixels, depth; larger depth is nearer),
	 * screenCoords, minDepth, maxDepth and screenCenter. Vertices behind the eye, or nearer than
	 * depthLimit when depthCull is on, are culled.
	 */
	public void updateProjection(Matrix perspective, Matrix view, Matrix model, Matrix localMatrix) {
		double[][] a = perspective.data;
		toCanvas = a;
		toWorld = localMatrix;
		minDepth = Integer.MAX_VALUE;
		maxDepth = Integer.MIN_VALUE;
		shiftX = shiftY = 0.0;
		if (position != null) {
			double w = a[3][3];
			// Shifts the picture so the projected origin, (a[0][3]/w, a[1][3]/w), lands on
			// position times zoom. Example: position (100, 50), zoom 2 and origin at (30, 40) give
			// a shift of (170, 60).
			shiftX = position[0] * zoom - a[0][3] / w;
			shiftY = position[1] * zoom - a[1][3] / w;
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int v = 0; v < vertexCount; v++) {
			toSpace(v, point);
			double[] p = projected[v].data;
			// Culled vertices still get screen coordinates (0, 0 and their depth) but stay out of
			// the depth and screen extents.
			boolean cull = !project(point, p);
			culled[v] = cull;
			double x = p[0];
			double y = p[1];
			int[] s = screenCoords[v].data;
			s[0] = (int) Math.round(x);
			s[1] = (int) Math.round(y);
			s[2] = (int) Math.round(p[2]);
			if (cull)
				continue;
			minDepth = Math.min(minDepth, s[2]);
			maxDepth = Math.max(maxDepth, s[2]);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// Only when some vertex is visible; otherwise screenCenter keeps its last value. Divided
		// by zoom to give view pixels.
		if (minX <= maxX) {
			screenCenter.data[0] = (int) Math.round((minX + maxX) / 2.0 / zoom);
			screenCenter.data[1] = (int) Math.round((minY + maxY) / 2.0 / zoom);
		}
	}

	/**
	 * Projects the space point pt (changed in place) into out: x, y in canvas pixels and depth.
	 * False if it lies behind the eye, or nearer than depthLimit when depthCull is on.
	 */
	private boolean project(double[] pt, double[] out) {
		double[][] a = toCanvas;
		// pt is transformed in place, so callers pass a copy of a point they keep.
		if (toWorld != null)
			applyLocal(toWorld, pt);
		double qx = a[0][0] * pt[0] + a[0][1] * pt[1] + a[0][2] * pt[2] + a[0][3];
		double qy = a[1][0] * pt[0] + a[1][1] * pt[1] + a[1][2] * pt[2] + a[1][3];
		double qz = a[2][0] * pt[0] + a[2][1] * pt[1] + a[2][2] * pt[2] + a[2][3];
		double qw = a[3][0] * pt[0] + a[3][1] * pt[1] + a[3][2] * pt[2] + a[3][3];
		double z = unit * qz / printScale;
		// A qw at or below 1e-9 puts the point at or behind the eye plane, where the division
		// below would flip or blow up.
		boolean cull = qw <= 1.0E-9 || (depthCull && z > depthLimit);
		out[0] = cull ? 0.0 : qx / qw + shiftX;
		out[1] = cull ? 0.0 : qy / qw + shiftY;
		out[2] = z;
		return !cull;
	}

	// ------------------------------------------------------------------ painting

	/**
	 * Paints one item: item numbers are local to the node, alpha is 0 for the farthest and 1 for
	 * the nearest item (used for depth cueing) and depthValue is the sort value.
	 */
	public void paintItem(Graphics g, int item, double alpha, double depthValue) {
		if (item < 0)
			return;
		if (useVertices) {
			if (item < vertexCount) {
				paintVertex(g, item, alpha);
				return;
			}
			item -= vertexCount;
		}
		if (useFaces) {
			if (item < faceCount) {
				paintFace(g, item, alpha);
				return;
			}
			item -= faceCount;
		}
		if (useEdges && item < segmentStart[edgeCount]) {
			int lo = 0, hi = edgeCount - 1;
			while (lo < hi) {
				// Finds the last polyline whose first segment is at or before item; rounding mid
				// up keeps the loop moving when lo = mid and skips polylines without segments.
				// Example: segmentStart {0, 2, 2, 5} and item 3 give polyline 2, segment 1.
				int mid = (lo + hi + 1) >>> 1;
				if (segmentStart[mid] <= item)
					lo = mid;
				else
					hi = mid - 1;
			}
			paintSegment(g, lo, item - segmentStart[lo], alpha);
		}
	}

	private boolean pixelMode() {
		return renderPixels != null && renderWidth > 0 && renderHeight > 0
				&& renderPixels.length >= renderWidth * renderHeight;
	}

	private boolean zTest() {
		// Only the first row is measured; all rows are taken to have its length.
		return useDepthBuffer && depthBuffer != null && depthBuffer.length >= renderHeight
				&& depthBuffer[0].length >= renderWidth;
	}

	/** Vertex inside the clip box, when clipping is on. */
	private boolean insideClip(int v) {
		double[] d = vertices[v].data;
		for (int j = 0; j < 3 && j < d.length; j++)
			if (d[j] < clipBounds[0].data[j] || d[j] > clipBounds[1].data[j])
				return false;
		return true;
	}

	/** The item with these vertices is drawn: none culled, and inside the clip box if clipping. */
	private boolean drawable(int[] idx) {
		boolean anyInside = false, allInside = true;
		for (int k = 0; k < idx.length; k++) {
			int v = idx[k];
			// An index out of range or a culled vertex hides the whole item.
			if (v < 0 || v >= vertexCount || culled[v])
				return false;
			if (clipEnabled) {
				if (insideClip(v))
					anyInside = true;
				else
					allInside = false;
			}
		}
		if (!clipEnabled)
			return true;
		// clipOnlyInside needs every vertex in the box, otherwise one is enough; with clipping on,
		// an item without vertices is hidden.
		return clipOnlyInside ? allInside : anyInside;
	}

	private int pointSize(int v) {
		double s = pointThickness;
		if (getFlag(74) && vertexThicknesses != null && v < vertexThicknesses.data.length)
			s = vertexThicknesses.data[v];
		// Scaled by zoom and at least 1 pixel.
		return Math.max(1, (int) Math.round(s * zoom));
	}

	private void paintVertex(Graphics g, int v, double alpha) {
		int[] one = {v};
		if (drawable(one))
			paintVectors(g, one, v, 0, vertexNormals, getFlag(60), getFlag(61), vertexNormalLength, vertexNormalColor, vertexNormalThickness, alpha);
		// The vectors above are drawn even when the point itself is not; a vertex with any flag
		// bit shows even while vertices are hidden.
		int f = vtxFlags[v];
		if (!showVertices && f == 0)
			return;
		if (culled[v] || (clipEnabled && !insideClip(v)))
			return;
		// Colour order: point colour, per-vertex colour (flag 91), then the tag colour; a later
		// one wins.
		Color c = pointColor;
		if (getFlag(91) && vertexColors != null && v < vertexColors.length && vertexColors[v] != null)
			c = vertexColors[v];
		// Marked vertices show in the tag colour when the marks are shown (flag 51).
		if ((f & 1 << DRAGGED) != 0 || getFlag(51) && (f & 1 << MARKED) != 0)
			c = selectedColor;
		c = cue(c == null ? Color.red : c, alpha);
		int s = pointSize(v);
		double[] p = projected[v].data;
		int x = (int) Math.round(p[0] - s / 2.0);
		int y = (int) Math.round(p[1] - s / 2.0);
		// A highlighted vertex gets a frame 2 * zoom pixels wide around its square.
		int frame = (f & 1 << HIGHLIGHT) != 0 ? 2 * zoom : 0;
		if (pixelMode()) {
			boolean zt = zTest();
			int z = (int) p[2] + depthBias();
			if (frame > 0)
				fillRect(x - frame, y - frame, s + 2 * frame, s + 2 * frame, z, contrast().getRGB(), zt);
			// The point is one depth unit nearer than its frame, so under the depth test it covers
			// the frame.
			fillRect(x, y, s, s, z + 1, c.getRGB(), zt);
			return;
		}
		if (frame > 0) {
			g.setColor(contrast());
			// drawRect covers width + 1 pixels, so the frame outlines the same square the pixel
			// path fills.
			g.drawRect(x - frame, y - frame, s + 2 * frame - 1, s + 2 * frame - 1);
		}
		g.setColor(c);
		g.fillRect(x, y, s, s);
	}

	/**
	 * From the centre of the vertices idx: the normal of item i when shown, along normals[i] times
	 * length, with an arrow head if arrow; and the vectors of item i in the vector fields based on
	 * the vertices (fieldBase 0) or on the faces (1).
	 */
	private void paintVectors(Graphics g, int[] idx, int i, int fieldBase, Vector3[] normals, boolean normal,
			boolean arrow, double length, Color color, double width, double alpha) {
		// Nothing to draw: the centre is not even computed.
		if ((!normal || normals == null) && groupCount == 0)
			return;
		// The centre is the mean of the corners in space, before the node transform, which project
		// applies.
		double[] centre = new double[4];
		for (int k = 0; k < idx.length; k++) {
			toSpace(idx[k], point);
			for (int j = 0; j < 3; j++)
				centre[j] += point[j] / idx.length;
		}
		centre[3] = 1.0;
		if (normal && normals != null && i < normals.length)
			drawVector(g, centre, normals[i], length, color, width, arrow, alpha);
		for (int n = 0; n < groupCount; n++) {
			Vector3[] vectors = groupVertices[n];
			// fieldBase 0 takes the vertex groups and 1 the face groups; polylines pass -1, so
			// they never draw group vectors.
			if (!groupVisible[n] || (groupOnFaces[n] ? 1 : 0) != fieldBase || vectors == null || i >= vectors.length)
				continue;
			Color c = groupColors[n];
			Color[] each = groupVectorColors[n];
			if (groupColored[n] && each != null && i < each.length && each[i] != null)
				c = each[i];
			drawVector(g, centre, vectors[i], groupLengths[n], c, groupThickness[n], groupArrows[n], alpha);
		}
	}

	/** The line from the space point base along dir times length, with an arrow head at its end if arrow. */
	private void drawVector(Graphics g, double[] base, Vector3 dir, double length, Color c, double width,
			boolean arrow, double alpha) {
		if (dir == null)
			return;
		double[] end = new double[4];
		for (int j = 0; j < 3; j++)
			end[j] = base[j] + length * (j < dir.data.length ? dir.data[j] : 0.0);
		end[3] = 1.0;
		double[] p = new double[3], q = new double[3];
		// base is cloned because project transforms its argument in place; a culled end draws
		// nothing.
		if (!project(base.clone(), p) || !project(end, q))
			return;
		c = cue(c == null ? Color.black : c, alpha);
		int w = Math.max(1, (int) Math.round(width * zoom));
		drawLine(g, p, q, c, null, w, pixelMode());
		if (arrow)
			drawArrow(g, p, q, c, w, pixelMode());
	}

	/** The colours of the vertices idx when colours come from the points (flag 103) and all are set, else null. */
	private int[] pointColors(int[] idx) {
		if (!getFlag(103) || vertexColors == null)
			return null;
		int[] rgb = new int[idx.length];
		for (int k = 0; k < idx.length; k++) {
			// One missing colour gives null for all corners, so the item falls back to its own
			// colour.
			if (idx[k] >= vertexColors.length || vertexColors[idx[k]] == null)
				return null;
			rgb[k] = vertexColors[idx[k]].getRGB();
		}
		return rgb;
	}

	private static Color mean(int[] rgb) {
		int r = 0, gr = 0, b = 0;
		for (int c : rgb) {
			r += c >> 16 & 255;
			gr += c >> 8 & 255;
			b += c & 255;
		}
		// Channel means, rounded down: red and blue give (127, 0, 127). Alpha is dropped.
		return new Color(r / rgb.length, gr / rgb.length, b / rgb.length);
	}

	/** The colour at the weights w0, w1, w2 of the three colours c. */
	private static int mix(int[] c, double w0, double w1, double w2) {
		int rgb = 0;
		// Channels at bits 0, 8 and 16 only; alpha is dropped. With weights summing to 1 each
		// channel stays within 0..255.
		for (int shift = 0; shift <= 16; shift += 8)
			rgb |= (int) (w0 * (c[0] >> shift & 255) + w1 * (c[1] >> shift & 255) + w2 * (c[2] >> shift & 255)) << shift;
		return rgb;
	}

	/** Fills the triangle abc in small flat pieces whose colours blend the corner colours rgb. */
	private static void fillSmooth(Graphics g, double[] a, double[] b, double[] c, int[] rgb, double opacity) {
		// Pieces of about 6 pixels a side.
		double side = Math.max(Math.hypot(b[0] - a[0], b[1] - a[1]), Math.max(Math.hypot(c[0] - a[0], c[1] - a[1]),
				Math.hypot(c[0] - b[0], c[1] - b[1])));
		// Between 1 and 32 pieces per side: a longest side of 60 pixels gives 10, so 100 small
		// triangles.
		int m = (int) Math.max(1, Math.min(32, side / 6));
		int[] xs = new int[3], ys = new int[3];
		for (int i = 0; i < m; i++) {
			for (int j = 0; i + j < m; j++) {
				for (int up = 0; up < 2 && i + j + up < m; up++) {
					// Each grid cell gives an upward triangle and, except on the diagonal, a
					// downward one.
					int[][] cell = up == 0 ? new int[][] {{i, j}, {i + 1, j}, {i, j + 1}}
							: new int[][] {{i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
					double wb = 0.0, wc = 0.0;
					for (int k = 0; k < 3; k++) {
						double u = cell[k][0] / (double) m, v = cell[k][1] / (double) m;
						xs[k] = (int) Math.round(a[0] + u * (b[0] - a[0]) + v * (c[0] - a[0]));
						ys[k] = (int) Math.round(a[1] + u * (b[1] - a[1]) + v * (c[1] - a[1]));
						wb += u / 3;
						wc += v / 3;
					}
					// Each piece takes the colour at its centroid.
					int col = mix(rgb, 1.0 - wb - wc, wb, wc);
					g.setColor(new Color(col >> 16 & 255, col >> 8 & 255, col & 255, (int) Math.round(255 * opacity)));
					g.fillPolygon(xs, ys, 3);
					// The outline closes the hairline gaps between neighbouring pieces.
					g.drawPolygon(xs, ys, 3);
				}
			}
		}
	}

	/** Light factors per channel for a face normal; all 1 without lights or for planar geometry. */
	private void lightFactors(double[] n, double[] k) {
		k[0] = k[1] = k[2] = 1.0;
		if (lights == null || n == null)
			return;
		// 0.25 is the ambient part once lights exist; with the given normal no light adds nothing.
		k[0] = k[1] = k[2] = 0.25;
		for (int i = 0; i < lights.length; i++) {
			Curve l = lights[i];
			if (l == null || !l.isLit() || l.direction == null)
				continue;
			double[] d = l.direction.data;
			// The absolute value lights both sides of a face alike. Example: dot 0.5 and intensity
			// 10 add 0.5 times the light's colour factor.
			double dot = Math.abs(n[0] * d[0] + n[1] * d[1] + n[2] * d[2]);
			double s = dot * l.getIntensity() / 10.0;
			for (int j = 0; j < 3; j++)
				k[j] += s * l.colorRgb[j];
		}
	}

	/** Unit normal of face f in world orientation, or null for planar geometry. */
	private double[] faceNormal(int f, int[] idx) {
		// Fewer than three components counts as planar: null, so the light factors stay 1.
		if (vertices[idx[0]].data.length < 3)
			return null;
		double[] n = new double[3];
		// A given normal is used only when it has three components and is not zero; otherwise it
		// is computed from the corners.
		if (faceNormals != null && f < faceNormals.length && faceNormals[f] != null
				&& faceNormals[f].data.length >= 3 && faceNormals[f].isNonZero()) {
			System.arraycopy(faceNormals[f].data, 0, n, 0, 3);
		} else {
			// Newell's method over the corners
			double[] a = new double[4], b = new double[4];
			for (int k = 0; k < idx.length; k++) {
				toSpace(idx[k], a);
				toSpace(idx[(k + 1) % idx.length], b);
				n[0] += (a[1] - b[1]) * (a[2] + b[2]);
				n[1] += (a[2] - b[2]) * (a[0] + b[0]);
				n[2] += (a[0] - b[0]) * (a[1] + b[1]);
			}
		}
		// Only the upper 3x3 part of the transform turns the normal; the translation does not
		// apply to directions.
		if (transform != null && transform.rowCount >= 3 && transform.columnCount >= 3) {
			double[][] m = transform.data;
			double x = m[0][0] * n[0] + m[0][1] * n[1] + m[0][2] * n[2];
			double y = m[1][0] * n[0] + m[1][1] * n[1] + m[1][2] * n[2];
			double z = m[2][0] * n[0] + m[2][1] * n[1] + m[2][2] * n[2];
			n[0] = x;
			n[1] = y;
			n[2] = z;
		}
		double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		// A degenerate face has no normal and stays unlit, with factors 1.
		if (len < 1.0E-12)
			return null;
		n[0] /= len;
		n[1] /= len;
		n[2] /= len;
		return n;
	}

	private static int scaleRgb(int rgb, double[] k) {
		// Factors above 1 brighten, clamped at 255; the fraction is cut off.
		int r = Math.min(255, (int) (((rgb >> 16) & 255) * k[0]));
		int g = Math.min(255, (int) (((rgb >> 8) & 255) * k[1]));
		int b = Math.min(255, (int) ((rgb & 255) * k[2]));
		return r << 16 | g << 8 | b;
	}

	/** Depth cue: farther items fade towards the background colour. */
	private Color cue(Color c, double alpha) {
		if (!depthCued || outlineColor == null)
			return c;
		// t runs from 0.35 for the farthest to 1 for the nearest item. Example: black on a white
		// background at alpha 0 gives 165 per channel.
		double t = 0.35 + 0.65 * Math.max(0.0, Math.min(1.0, alpha));
		int r = (int) (outlineColor.getRed() + t * (c.getRed() - outlineColor.getRed()));
		int gr = (int) (outlineColor.getGreen() + t * (c.getGreen() - outlineColor.getGreen()));
		int b = (int) (outlineColor.getBlue() + t * (c.getBlue() - outlineColor.getBlue()));
		return new Color(r, gr, b, c.getAlpha());
	}

	/** Black or white, whichever stands out on the background. */
	private Color contrast() {
		if (outlineColor == null)
			return Color.black;
		// The weights 3, 6 and 1 sum to 10, so the brightness runs to 2550 and 1280 is about half.
		int l = outlineColor.getRed() * 3 + outlineColor.getGreen() * 6 + outlineColor.getBlue();
		return l > 1280 ? Color.black : Color.white;
	}

	private void paintFace(Graphics g, int f, double alpha) {
		IntArray face = faces[f];
		// Faces with fewer than two corners draw nothing.
		if (face == null || face.data == null || face.data.length < 2)
			return;
		int[] idx = face.data;
		if (!drawable(idx))
			return;
		int n = idx.length;
		double area = 0.0;
		for (int k = 0; k < n; k++) {
			double[] a = projected[idx[k]].data, b = projected[idx[(k + 1) % n]].data;
			area += a[0] * b[1] - b[0] * a[1];
		}
		// Screen y points down, so a face whose corners run counterclockwise seen from the
		// viewer has a negative signed area.
		boolean back = area > 0.0;
		// Back faces are drawn only with flag 68.
		if (back && !getFlag(68))
			return;
		boolean pix = pixelMode();
		if (fillFaces && n >= 3) {
			Color base = fillColor == null ? Color.gray : fillColor;
			// Colour order: fill colour, per-face front colour (flag 96), mean of the point
			// colours (flag 103), back colours (flag 100, then 99), tag colour; a later one wins.
			if (getFlag(96) && faceFrontColors != null && f < faceFrontColors.length && faceFrontColors[f] != null)
				base = faceFrontColors[f];
			int[] corners = pointColors(idx);
			if (corners != null)
				base = mean(corners);
			// Compared by reference below, to tell whether a back or tag colour replaced the point
			// colours.
			Color fromPoints = base;
			if (back) {
				if (getFlag(100) && faceBackColors != null && f < faceBackColors.length && faceBackColors[f] != null)
					base = faceBackColors[f];
				else if (getFlag(99) && backFaceColor != null)
					base = backFaceColor;
			}
			if (face.testFlag(1) && accentColor != null)
				base = accentColor;
			double[] k = new double[3];
			lightFactors(faceNormal(f, idx), k);
			int rgb = scaleRgb(base.getRGB(), k);
			Color shaded = cue(new Color(rgb), alpha);
			// Smooth colours blend the point colours (flag 102), unless a back or tag colour took over.
			int[] shades = getFlag(102) && base == fromPoints ? corners : null;
			for (int i = 0; shades != null && i < n; i++)
				shades[i] = cue(new Color(scaleRgb(shades[i], k)), alpha).getRGB();
			// Transparency is clamped so the opacity stays within 0..1.
			double opacity = getFlag(73) ? Math.max(0.0, Math.min(1.0, 1.0 - transparency)) : 1.0;
			if (pix) {
				Vector3[] tex = null;
				// Per-corner coordinates need at least one per corner; textVisible already ensures
				// faceTexCoords is not null.
				if (textVisible && f < faceTexCoords.length && faceTexCoords[f] != null && faceTexCoords[f].length >= n)
					tex = faceTexCoords[f];
				else if (textured)
					tex = vertexTexCoords;
				rasterFace(idx, shaded.getRGB(), opacity, tex, tex == vertexTexCoords, k, shades);
			} else if (shades != null) {
				// A fan of triangles from corner 0, which presumes a convex face.
				for (int c = 1; c + 1 < n; c++)
					fillSmooth(g, projected[idx[0]].data, projected[idx[c]].data, projected[idx[c + 1]].data,
							new int[] {shades[0], shades[c], shades[c + 1]}, opacity);
			} else {
				int[] xs = new int[n], ys = new int[n];
				for (int i = 0; i < n; i++) {
					xs[i] = (int) Math.round(projected[idx[i]].data[0]);
					ys[i] = (int) Math.round(projected[idx[i]].data[1]);
				}
				g.setColor(opacity < 1.0 ? new Color(shaded.getRed(), shaded.getGreen(), shaded.getBlue(),
						(int) Math.round(255 * opacity)) : shaded);
				g.fillPolygon(xs, ys, n);
			}
		}
		if (outlineFaces || getFlag(58)) {
			Color c = face.testFlag(1) && edgeHighlight != null ? edgeHighlight : faceEdgeColor;
			c = cue(c == null ? Color.black : c, alpha);
			int w = Math.max(1, (int) Math.round(faceEdgeWidth * zoom));
			// Boundary edges (flag 58) in the boundary colour and width.
			Color bc = cue(boundaryColor == null ? Color.black : boundaryColor, alpha);
			int bw = Math.max(1, (int) Math.round(boundaryThickness * zoom));
			// A two-corner face gets one line; three or more are closed back to the first corner.
			int closing = n >= 3 ? n : n - 1;
			for (int k = 0; k < closing; k++) {
				int a = idx[k], b = idx[(k + 1) % n];
				// Boundary edges are drawn even while face outlines are off.
				if (boundary.contains(edgeKey(a, b)))
					drawLine(g, projected[a].data, projected[b].data, bc, null, bw, pix);
				else if (outlineFaces)
					drawLine(g, projected[a].data, projected[b].data, c, null, w, pix);
			}
		}
		paintVectors(g, idx, f, 1, faceNormals, getFlag(62), getFlag(63), normalLength, textColor, markerSize, alpha);
		// Without the depth buffer the corners, with their vectors, are drawn again over the face.
		for (int k = 0; !pix && k < n; k++)
			paintVertex(g, idx[k], alpha);
	}

	private void paintSegment(Graphics g, int e, int k, double alpha) {
		int[] idx = edges[e].data;
		// Segment k runs from point k to point k + 1 of polyline e.
		int a = idx[k], b = idx[k + 1];
		if (!drawable(new int[] {a, b}))
			return;
		Color c = lineColor;
		// Colour order: line colour, per-polyline colour (flag 93), point colours (flag 103), tag
		// colour (flag 55); a later one wins.
		if (getFlag(93) && edgeColors != null && e < edgeColors.length && edgeColors[e] != null)
			c = edgeColors[e];
		// Colours from the points (flag 103): their mean, or blended along the segment (flag 102).
		int[] ends = pointColors(new int[] {a, b});
		Color c2 = null;
		if (ends != null) {
			c = getFlag(102) ? new Color(ends[0]) : mean(ends);
			c2 = getFlag(102) ? new Color(ends[1]) : null;
		}
		// Tagged polylines show in the tag colour when the marks are shown (flag 55).
		if (getFlag(55) && edges[e].testFlag(1) && edgeHighlight != null) {
			c = edgeHighlight;
			c2 = null;
		}
		c = cue(c == null ? Color.black : c, alpha);
		c2 = c2 == null ? null : cue(c2, alpha);
		int w = Math.max(1, (int) Math.round(lineWidth * zoom));
		boolean pix = pixelMode();
		double[] p = projected[a].data, q = projected[b].data;
		// Drawn first and 2 * zoom wider, so it shows as a rim of zoom pixels on each side.
		if (showOutline && outlineColor != null)
			drawLine(g, p, q, outlineColor, null, w + 2 * zoom, pix);
		drawLine(g, p, q, c, c2, w, pix);
		// The end arrow goes on the last segment, the start arrow (flag 89) on the first, pointing
		// back.
		if (getFlag(90) && k == idx.length - 2)
			drawArrow(g, p, q, c2 == null ? c : c2, w, pix);
		if (getFlag(89) && k == 0)
			drawArrow(g, q, p, c, w, pix);
		// The polyline's vectors are drawn once, with its first segment.
		if (k == 0)
			paintVectors(g, idx, e, -1, edgeNormals, getFlag(64), getFlag(65), markerSize, lineNormalColor, 1.0, alpha);
	}

	/** The line from p to q in the colour c, or blended from c to c2 when c2 is not null. */
	private void drawLine(Graphics g, double[] p, double[] q, Color c, Color c2, int w, boolean pix) {
		if (pix) {
			rasterLine(p[0], p[1], p[2], q[0], q[1], q[2], c.getRGB(), (c2 == null ? c : c2).getRGB(), w);
			return;
		}
		g.setColor(c);
		if (c2 != null && g instanceof Graphics2D)
			((Graphics2D) g).setPaint(new GradientPaint((float) p[0], (float) p[1], c, (float) q[0], (float) q[1], c2));
		Stroke old = null;
		// A wider stroke only for widths above 1, and the old stroke is put back.
		if (w > 1 && g instanceof Graphics2D) {
			old = ((Graphics2D) g).getStroke();
			((Graphics2D) g).setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		}
		g.drawLine((int) Math.round(p[0]), (int) Math.round(p[1]), (int) Math.round(q[0]), (int) Math.round(q[1]));
		if (old != null)
			((Graphics2D) g).setStroke(old);
	}

	/** Arrow head at q, pointing away from p. */
	private void drawArrow(Graphics g, double[] p, double[] q, Color c, int w, boolean pix) {
		double dx = q[0] - p[0], dy = q[1] - p[1];
		double len = Math.sqrt(dx * dx + dy * dy);
		// Under 1 pixel the line has no usable direction.
		if (len < 1.0)
			return;
		// Example: zoom 1 and width 2 give a head 8 pixels long and 16/3 pixels wide.
		double h = Math.max(8 * zoom, 3 * w);
		dx /= len;
		dy /= len;
		double bx = q[0] - h * dx, by = q[1] - h * dy;
		int[] xs = {(int) Math.round(q[0]), (int) Math.round(bx - h / 3 * dy), (int) Math.round(bx + h / 3 * dy)};
		int[] ys = {(int) Math.round(q[1]), (int) Math.round(by + h / 3 * dx), (int) Math.round(by - h / 3 * dx)};
		if (pix) {
			// The head takes the same depth bias as the lines.
			int z = (int) q[2] + depthBias();
			rasterTriangle(xs[0], ys[0], z, xs[1], ys[1], z, xs[2], ys[2], z, c.getRGB(), 1.0, null, null, null, null, null);
			return;
		}
		g.setColor(c);
		g.fillPolygon(xs, ys, 3);
	}

	/** Labels of vertices (flag 81), polylines (82), faces (84) and the texts the geometry carries (80). */
	public void drawTitles(Graphics g) {
		if (!visible)
			return;
		Font font = StringTable.getFont(1);
		if (zoom > 1)
			font = font.deriveFont(font.getSize2D() * zoom);
		g.setFont(font);
		g.setColor(contrast());
		int off = 3 * zoom;
		boolean names = getFlag(80);
		// Flag 80 alone labels only vertices that carry a name; flag 81 labels the rest with their
		// index.
		if (getFlag(81) || names) {
			for (int v = 0; v < vertexCount; v++) {
				String s = vertices[v].name;
				if (s == null && getFlag(81))
					s = String.valueOf(v);
				if (s != null && !culled[v])
					g.drawString(s, screenCoords[v].data[0] + off, screenCoords[v].data[1] - off);
			}
		}
		if ((getFlag(82) || names) && edges != null) {
			for (int e = 0; e < edgeCount; e++) {
				if (edges[e] == null || edges[e].data == null || edges[e].data.length == 0)
					continue;
				String s = edges[e].name;
				if (s == null && getFlag(82))
					s = String.valueOf(e);
				int[] d = edges[e].data;
				// The midpoint of the middle pair of points: length 4 takes points 1 and 2, length
				// 5 point 2 twice.
				int a = d[(d.length - 1) / 2], b = d[d.length / 2];
				if (s != null && a < vertexCount && b < vertexCount && !culled[a] && !culled[b])
					g.drawString(s, (screenCoords[a].data[0] + screenCoords[b].data[0]) / 2 + off,
							(screenCoords[a].data[1] + screenCoords[b].data[1]) / 2 - off);
			}
		}
		if (getFlag(84) && faces != null) {
			FontMetrics fm = g.getFontMetrics();
			for (int f = 0; f < faceCount; f++) {
				// Labels go only on faces that would be drawn, centred on the mean of their
				// corners.
				if (faces[f] == null || faces[f].data == null || !drawable(faces[f].data))
					continue;
				int[] d = faces[f].data;
				String s = faces[f].name != null ? faces[f].name : String.valueOf(f);
				double x = 0, y = 0;
				for (int k = 0; k < d.length; k++) {
					x += projected[d[k]].data[0];
					y += projected[d[k]].data[1];
				}
				g.drawString(s, (int) (x / d.length) - fm.stringWidth(s) / 2, (int) (y / d.length) + fm.getAscent() / 2);
			}
		}
	}

	// ------------------------------------------------------------------ pixel path

	/** Lines and points lie a little in front of the faces they border. */
	private int depthBias() {
		long range = (long) maxDepth - minDepth;
		// One two-hundredth of the depth range, at least 1. The long difference cannot overflow,
		// even at MIN_VALUE - MAX_VALUE when no vertex is visible.
		return (int) Math.max(1L, range / 200L);
	}

	private void putPixel(int x, int y, int z, int rgb, double opacity, boolean zt) {
		if (x < 0 || y < 0 || x >= renderWidth || y >= renderHeight)
			return;
		// Larger depth is nearer, so a smaller z is behind and dropped; an equal z passes.
		if (zt && z < depthBuffer[y][x])
			return;
		int i = y * renderWidth + x;
		// Blended pixels leave the depth buffer unchanged, so items behind them still draw.
		if (opacity < 1.0) {
			int d = renderPixels[i];
			int r = (int) (((rgb >> 16) & 255) * opacity + ((d >> 16) & 255) * (1 - opacity));
			int gr = (int) (((rgb >> 8) & 255) * opacity + ((d >> 8) & 255) * (1 - opacity));
			int b = (int) ((rgb & 255) * opacity + (d & 255) * (1 - opacity));
			renderPixels[i] = 0xff000000 | r << 16 | gr << 8 | b;
			return;
		}
		renderPixels[i] = 0xff000000 | rgb;
		if (zt)
			depthBuffer[y][x] = z;
	}

	private void fillRect(int x, int y, int w, int h, int z, int rgb, boolean zt) {
		// Alpha is cut off; putPixel writes every pixel opaque.
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				putPixel(i, j, z, rgb & 0xffffff, 1.0, zt);
	}

	/** A line of width w whose colour runs from rgb at its start to rgb2 at its end. */
	private void rasterLine(double x0, double y0, double z0, double x1, double y1, double z1, int rgb, int rgb2, int w) {
		boolean zt = zTest();
		int[] ends = {rgb, rgb2, 0};
		int bias = depthBias();
		// Only the part of the line inside the buffer (plus the width) is stepped through.
		double t0 = 0.0, t1 = 1.0;
		// Limits the parameter t to the part of the line within the buffer widened by w on every
		// side; a line parallel to a side and outside it draws nothing.
		double[] p = {x0 - x1, x1 - x0, y0 - y1, y1 - y0};
		double[] q = {x0 + w, renderWidth + w - x0, y0 + w, renderHeight + w - y0};
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0.0) {
				if (q[i] < 0.0)
					return;
			} else if (p[i] < 0.0) {
				t0 = Math.max(t0, q[i] / p[i]);
			} else {
				t1 = Math.min(t1, q[i] / p[i]);
			}
		}
		if (t0 > t1)
			return;
		// One step per pixel along the longer axis of the kept part: a line from (0, 0) to (10, 4)
		// takes 10 steps, 11 points.
		int steps = (int) Math.ceil((t1 - t0) * Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
		// A square of side w centred on the line point: w = 3 gives 1 pixel on each side.
		int h = (w - 1) / 2;
		for (int s = 0; s <= steps; s++) {
			double t = t0 + (steps == 0 ? 0.0 : (t1 - t0) * s / steps);
			int x = (int) Math.round(x0 + t * (x1 - x0));
			int y = (int) Math.round(y0 + t * (y1 - y0));
			int z = (int) (z0 + t * (z1 - z0)) + bias;
			// Blends from rgb at t = 0 to rgb2 at t = 1; the third weight is unused.
			int c = rgb == rgb2 ? rgb : mix(ends, 1.0 - t, t, 0.0);
			if (w <= 1)
				putPixel(x, y, z, c & 0xffffff, 1.0, zt);
			else
				fillRect(x - h, y - h, w, w, z, c, zt);
		}
	}

	/**
	 * Fills a face as a fan of triangles; tex holds texture coordinates per vertex or per corner,
	 * shades (or null) a colour per corner that the face blends.
	 */
	private void rasterFace(int[] idx, int rgb, double opacity, Vector3[] tex, boolean perVertex, double[] k, int[] shades) {
		// A fan from corner 0, as in the AWT path.
		for (int c = 1; c + 1 < idx.length; c++) {
			int a = idx[0], b = idx[c], d = idx[c + 1];
			double[] pa = projected[a].data, pb = projected[b].data, pd = projected[d].data;
			Vector3 ta = null, tb = null, td = null;
			if (tex != null) {
				// Per-vertex coordinates are indexed by vertex, per-corner ones by the corner's
				// position in the face.
				ta = perVertex ? tex[a] : tex[0];
				tb = perVertex ? tex[b] : tex[c];
				td = perVertex ? tex[d] : tex[c + 1];
			}
			rasterTriangle(pa[0], pa[1], pa[2], pb[0], pb[1], pb[2], pd[0], pd[1], pd[2], rgb & 0xffffff, opacity,
					ta, tb, td, k, shades == null ? null : new int[] {shades[0], shades[c], shades[c + 1]});
		}
	}

	private void rasterTriangle(double x0, double y0, double z0, double x1, double y1, double z1, double x2,
			double y2, double z2, int rgb, double opacity, Vector3 t0, Vector3 t1, Vector3 t2, double[] k, int[] shades) {
		double area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		// Degenerate triangles draw nothing, which also keeps the division below from being by 0.
		if (Math.abs(area) < 1.0E-12)
			return;
		boolean zt = zTest();
		boolean texturing = t0 != null && t1 != null && t2 != null && texPixels != null;
		// The bounding box is clamped to the buffer, so putPixel sees no far-off pixels.
		int minX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(renderWidth - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(renderHeight - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
		// The small negative tolerance keeps pixels on a shared edge, so neighbouring triangles
		// leave no gaps.
		double eps = -1.0E-9;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				double w0 = ((x1 - x) * (y2 - y) - (x2 - x) * (y1 - y)) / area;
				double w1 = ((x2 - x) * (y0 - y) - (x0 - x) * (y2 - y)) / area;
				double w2 = 1.0 - w0 - w1;
				if (w0 < eps || w1 < eps || w2 < eps)
					continue;
				// Depth is interpolated linearly in screen space.
				int z = (int) (w0 * z0 + w1 * z1 + w2 * z2);
				int c = shades == null ? rgb : mix(shades, w0, w1, w2);
				if (texturing) {
					double u = w0 * t0.getComponent(0) + w1 * t1.getComponent(0) + w2 * t2.getComponent(0);
					double v = w0 * t0.getComponent(1) + w1 * t1.getComponent(1) + w2 * t2.getComponent(1);
					int tx = (int) Math.floor(u * (texWidth - 1) + 0.5);
					// v is flipped: v = 1 is the top row. Example: width 256 and u = 0.5 give
					// column 128.
					int ty = (int) Math.floor((1.0 - v) * (texHeight - 1) + 0.5);
					tx = Math.max(0, Math.min(texWidth - 1, tx));
					ty = Math.max(0, Math.min(texHeight - 1, ty));
					// The texture replaces the face colour and any corner blend; blend 1 applies
					// the light factors to it.
					c = texPixels[ty * texWidth + tx] & 0xffffff;
					if (texBlend == 1 && k != null)
						c = scaleRgb(c, k);
				}
				putPixel(x, y, z, c, opacity, zt);
			}
		}
	}

	// ------------------------------------------------------------------ picking, marking, editing

	private boolean inside(Rectangle r, int v) {
		int[] s = screenCoords[v].data;
		// Culled vertices are never inside; the borders of r count as inside.
		return !culled[v] && s[0] >= r.x && s[0] <= r.x + r.width && s[1] >= r.y && s[1] <= r.y + r.height;
	}

	/**
	 * The vertex in r nearest to the centre of r (the nearer one in depth on a tie); the flag is
	 * set on it. -1 if none is inside.
	 */
	public int pickVertex(Rectangle r, int flag) {
		double cx = r.x + r.width / 2.0, cy = r.y + r.height / 2.0;
		int best = -1;
		double bestDist = 0;
		for (int v = 0; v < vertexCount; v++) {
			if (!inside(r, v))
				continue;
			int[] s = screenCoords[v].data;
			double d = (s[0] - cx) * (s[0] - cx) + (s[1] - cy) * (s[1] - cy);
			// On equal distance the larger depth, the nearer vertex, wins.
			if (best < 0 || d < bestDist || (d == bestDist && s[2] > screenCoords[best].data[2])) {
				best = v;
				bestDist = d;
			}
		}
		if (best >= 0)
			setVertexFlag(best, flag);
		return best;
	}

	public void markVertices(Rectangle r, int flag) {
		for (int v = 0; v < vertexCount; v++)
			if (inside(r, v))
				setVertexFlag(v, flag);
	}

	public void unmarkVertices(Rectangle r) {
		for (int v = 0; v < vertexCount; v++) {
			if (inside(r, v)) {
				// Only these three bits are cleared; other flag bits stay.
				clearVertexFlag(v, MARKED);
				clearVertexFlag(v, DRAGGED);
				clearVertexFlag(v, HIGHLIGHT);
			}
		}
	}

	/** Tags (tag 1) the faces whose vertices all lie in r. */
	public void markElements(Rectangle r) {
		markAll(faces, faceCount, r);
	}

	/** Tags (tag 1) the polylines whose vertices all lie in r. */
	public void markEdges(Rectangle r) {
		markAll(edges, edgeCount, r);
	}

	private void markAll(IntArray[] list, int n, Rectangle r) {
		if (list == null)
			return;
		for (int i = 0; i < n; i++) {
			if (list[i] == null || list[i].data == null || list[i].data.length == 0)
				continue;
			boolean all = true;
			int[] d = list[i].data;
			for (int k = 0; k < d.length && all; k++)
				all = d[k] >= 0 && d[k] < vertexCount && inside(r, d[k]);
			if (all)
				list[i].enableFlag(1);
		}
	}

	public void setVertexFlag(int v, int flag) {
		// Out-of-range vertices are ignored.
		if (v >= 0 && v < vtxFlags.length)
			vtxFlags[v] |= 1 << flag;
	}

	public void clearVertexFlag(int v, int flag) {
		if (v >= 0 && v < vtxFlags.length)
			vtxFlags[v] &= ~(1 << flag);
	}

	public boolean hasVertexFlag(int v, int flag) {
		return v >= 0 && v < vtxFlags.length && (vtxFlags[v] & 1 << flag) != 0;
	}

	/** Indices of the marked vertices, or null if none is marked. */
	public IntArray getSelectedVertices() {
		IntArray list = null;
		for (int v = 0; v < vtxFlags.length; v++) {
			// Only the MARKED bit counts as selected.
			if ((vtxFlags[v] & 1 << MARKED) != 0) {
				if (list == null)
					list = new IntArray();
				list.addValue(v);
			}
		}
		return list;
	}

	public void clearSelection() {
		for (int v = 0; v < vtxFlags.length; v++)
			vtxFlags[v] &= ~(1 << MARKED);
	}

	/** The live vertex of the geometry. */
	public Vector3 getVertex(int v) {
		if (v < 0 || v >= vertexCount)
			return null;
		// The geometry's own object: changes to it change the geometry.
		return vertices[v];
	}

	/** Writes the first components of p into the geometry's vertex v. */
	public void setVertex(int v, Vector3 p) {
		if (v < 0 || v >= vertexCount || p == null || vertices[v] == p)
			return;
		// Copies as many components as the smaller of the two has, into the existing vertex.
		vertices[v].copyFrom(0, p, 0, Math.min(vertices[v].size(), p.size()));
	}

	/** Appends a vertex to the geometry; returns its index, or -1 if the geometry takes none. */
	public int addVertex(Vector3 p) {
		if (!(geometry instanceof Mesh) || p == null)
			return -1;
		Mesh mesh = (Mesh) geometry;
		int n = mesh.vertexCount;
		// The count grows first and update reads the geometry again, so the arrays have room
		// before setVertex writes the new vertex.
		mesh.setVertexCountFixed(n + 1);
		update(geometry);
		setVertex(n, p);
		return n;
	}

	/** Adds the vertex indices to the geometry as a polyline (two) or a face (more). */
	public void addPolygon(IntArray indices) {
		if (!(geometry instanceof Mesh) || indices == null || indices.length() < 2)
			return;
		Mesh mesh = (Mesh) geometry;
		IntArray copy = (IntArray) indices.clone();
		// Two indices go on as a new last polyline; the count is raised first so setEdge has that
		// slot.
		if (copy.length() == 2) {
			mesh.setActiveEdges(mesh.edgeCount + 1);
			mesh.setEdge(mesh.edgeCount - 1, copy);
		} else {
			mesh.addFace(copy);
		}
		update(geometry);
	}
}
