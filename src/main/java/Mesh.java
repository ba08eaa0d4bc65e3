/*
 * Stores an indexed polygon mesh: a vertex array with optional per-vertex attributes, polyline
 * edges, polygon faces with optional per-face attributes, and vertex groups, together with the
 * display settings that writeTo pushes to a SurfaceRenderer. Each element kind keeps an active
 * count and a larger allocated capacity. The capacity setters resize the backing arrays first and
 * then call the ensure methods only for optional attribute arrays that already exist, which keeps
 * those arrays sized to the capacity. Bulk setters clear an attribute on null, ignore input
 * shorter than the active count, and otherwise copy just the active entries. Face normals, shading
 * colors, bounds and ray picks are all derived from vertices looked up through the face index
 * lists.
 */
import java.awt.Color;
import java.awt.Image;

/**
 * A mesh of vertices, edges and faces together with the attributes used
 * to render them.
 */
public class Mesh extends Intersection {

public boolean showVertices;
public boolean showNames;
public boolean showVertexLabels;
public boolean showLineLabels;
public boolean showEdgeLabels;
public boolean showFaceLabels;
// also enables the fill and face edge style attributes when written out
public boolean styleOverride;
public boolean showBackfaces;
/**
 * Number of active vertices; slots from vertexCount up to vertexCapacity - 1 are allocated but
 * unused.
 */
public int vertexCount;
/**
 * Allocated vertex slots; every optional per-vertex array is sized to this value by its ensure
 * method.
 */
public int vertexCapacity;
public Vector3[] vertices;
/**
 * One row per vertex with one string per dimension, built by setLabels.
 */
public String[][] labels;
public Color[] vertexColors;
public Vector3[] vertexNormals;
public Vector3[] vertexTexCoords;
// one value per vertex, filled with the point thickness
public Vector3 vertexThicknesses;
public boolean pointsVisible;
public boolean showPointMarks;
public boolean showPointOutline;
public boolean useVertexColors;
public boolean showVertexNormals;
public boolean showVertexNormalArrows;
public boolean useVertexThicknesses;
public double pointThickness;
public Color pointColor;
public Color selectedColor;
public double vertexNormalLength;
public double scale;
public Color vertexNormalColor;
/**
 * Length of every group array; only setGroupCount changes it, and it resizes all of those arrays
 * together.
 */
public int groupCount;
public int[] groupSizes;
public Vector3[][] groupVertices;
public boolean[] groupMaterial;
public Color[][] groupColors;
public String[] groupLabels;
public boolean groupsAllVisible;
public boolean[] groupVisible;
public boolean[] groupArrows;
public boolean[] groupOnFaces;
public double[] groupLengths;
public double[] groupThicknesses;
public boolean[] groupColored;
public Color[] groupFills;
public double transparency;
public boolean transparent;
/**
 * Component count of each texture coordinate, both per vertex and per face corner; reset sets it
 * to 2.
 */
public int texDims;
public boolean textured;
public boolean faceTextured;
public String title;
public Image texture;
// file name of the texture image; null means none
public String textureName;
public int textureFilter;
public int textureBlend;
// relative corners of the texture region
public Vector3[] clipVertices;
/**
 * Number of active polylines; each one is an IntArray of vertex indices.
 */
public int edgeCount;
public int edgeCapacity;
/**
 * Shared index count of every edge, or -1 when the edges may differ in length; it also decides how
 * setEdgeCapacity allocates the edge arrays.
 */
public int edgeStyle;
public IntArray[] edges;
public Color[] edgeColors;
public Vector3[] edgeNormals;
public boolean showLines;
public boolean showLineMarks;
public boolean showLineNormals;
public boolean showLineNormalArrows;
public boolean useEdgeColors;
public boolean arrowAtStart;
public boolean arrowAtEnd;
public Color lineColor;
public Color lineTagColor;
public double lineWidth;
public double boundaryThickness;
public double vertexNormalThickness;
public Color lineNormalColor;
/**
 * Number of entries in faceEdges that setFaceEdges copies.
 */
public int faceEdgeCount;
public IntArray[] faceEdges;
public boolean filled;
public boolean fillFlag;
public boolean colorEdges;
public boolean colorEdgesInduced;
public Color backColor;
public Color boundaryColor;
public double textureScale;
public boolean showBoundary;
public boolean antialias;
public Color edgeHighlight;
public Color faceEdgeColor;
public double faceEdgeWidth;
/**
 * Shared corner count of every face, or -1 for faces of mixed size; setFaceSideCount accepts only
 * -1 or values of 3 and above.
 */
public int faceSides;
/**
 * Faces longer than this are cut to this many corners by setFaces, setFace and setFaceSides.
 */
public int maxSideLimit = 300;
public int faceCount;
/**
 * Allocated face slots; faces, faceNeighbours and the optional per-face arrays are sized to this
 * value.
 */
public int maxFaces;
public IntArray[] faces;
public Color[] faceShadeColors;
public Vector3[] faceNormals;
public Vector3[][] faceTexCoords;
public boolean showFaceEdges;
public boolean showFaceMarks;
public boolean showFaceNormals;
public boolean showFaceNormalArrows;
public boolean shadeEnabled;
public Color fillColor;
public Color accentColor;
public Color faceNormalColor;
public Color[] faceBackColors;
public boolean useBackColor;
public boolean useFaceBackColors;
public boolean gouraudShading;
public boolean smoothColors;
public boolean colorFromPoints;
public double faceNormalLength;
public double markerSize;
public Color normalColor;
/**
 * Per face, one entry per corner, where entry j names the face across the edge from corner j to
 * j+1 and -1 means no neighbour is known.
 */
public IntArray[] faceNeighbours;
// the faces are seen from both sides (faceSet silhouette)
public boolean showSilhouette;
// the geometry's own label is shown
public boolean labelsShown;
// label attributes per label type (0 vertices, 1 face edges, 2 polylines, 3 faces, 5 geometry):
// x offset, y offset, horizontal alignment, vertical alignment, font, visibility
public IntArray[] labelAttributes;
// thickness of the polyline normals
public double lineNormalThickness;

/**
 * A null argument clears the face normals. An array shorter than faceCount is ignored and the old
 * normals are kept. Otherwise the normal array is sized to maxFaces, and the first faceCount
 * normals are copied from the input.
 */
public final void setFaceNormals(Vector3[] vectors) {
	if (vectors == null) {
		faceNormals = null;
		return;
	} else if (vectors.length < faceCount) {
		return;
	}
	ensureFaceNormals();
	Vector3.copyArray(faceNormals, 0, vectors, 0, faceCount);
}
public final void setVertexNormals(Vector3[] normals) {
	if (normals == null) {
		vertexNormals = null;
		return;
	} else if (normals.length < vertexCount) {
		return;
	}
	ensureVertexNormals();
	Vector3.copyArray(vertexNormals, 0, normals, 0, vertexCount);
}
/**
 * The normals are reallocated when they are missing, when their count is not maxFaces, or when the
 * first normal's component count is not dimensions; for example, 3-component normals are rebuilt
 * after a switch to 2 dimensions. Only the first entry is checked.
 */
public void ensureFaceNormals() {
	if (faceNormals == null || faceNormals.length != maxFaces
		|| faceNormals.length > 0 && faceNormals[0] != null
		&& faceNormals[0].length() != dimensions) {
		faceNormals = Vector3.resize(faceNormals, maxFaces, dimensions);
	}
}
/**
 * Uses the same three tests as ensureFaceNormals, applied against vertexCapacity and dimensions.
 */
public void ensureVertexNormals() {
	if (vertexNormals == null || vertexNormals.length != vertexCapacity
		|| vertexNormals.length > 0 && vertexNormals[0] != null
		&& vertexNormals[0].length() != dimensions) {
		vertexNormals = Vector3.resize(vertexNormals, vertexCapacity, dimensions);
	}
}
/**
 * Empty input on a mesh with no faces returns at once. Null input, or input shorter than
 * faceCount, also leaves the faces untouched.
 */
public final void setFaces(IntArray[] faces) {
	if ((faces == null) || (faces.length == 0)) {
		if (faceCount == 0) {	// empty = empty so no change
			return;
		}
	}
	if (faces == null || faces.length < faceCount) {
		return;
	}
	// len starts as the first face's size and turns into -1 once any face has a different size, or
	// when the first face has fewer than 3 corners. For example, sizes 4,4,4 leave len at 4, while
	// sizes 3,3,4 give -1.
	int len = faces[0].length();
	if (len < 3) {	// not a regular mesh
		len = -1;
	}
	int sides;
	for (int i=0; i < faceCount; i++) {
		sides = faces[i].length();
		if (sides > maxSideLimit) {
			sides = maxSideLimit;
		}
		// Each stored face and its neighbour list are set to the incoming size before the bulk
		// copy below, so every slot already has the length it will hold.
		if (sides != this.faces[i].length()) {
			this.faces[i].setLength(sides);
			faceNeighbours[i].setLength(sides);
		}
		if (len != -1 && sides != len) {	// 2 or more lengths
			len = -1;
		}
	}
	// With a common size this resizes every slot, spare slots included, to that size. With -1 it
	// empties the unused slots from faceCount onward.
	if (faceSides != len) {
		setFaceSideCount(len);
	}
	IntArray.copyArray(this.faces, 0, faces, 0, faceCount);
}
/**
 * Returns the stored IntArray itself, so a change made through the result changes the mesh.
 * Returns null when the index is outside 0..faceCount-1.
 */
public final IntArray getElement(int faceIndex) {
	if (faceIndex < 0 || faceIndex >= faceCount) {
		return null;
	} else {
		return faces[faceIndex];
	}
}
/**
 * Only indices of faces that are already active are accepted; addFace grows faceCount before it
 * calls this method. The length is capped at maxSideLimit before the slot is resized.
 */
public final boolean setFace(int faceIndex, IntArray face) {
	if (faceIndex < 0 || faceIndex > faceCount - 1) {
		return false;
	} else if (face == null) {
		return false;
	} else {
		int copyLen = face.length();
		if (copyLen > maxSideLimit) {
			copyLen = maxSideLimit;
		}
		setFaceSides(faceIndex, copyLen);
		faces[faceIndex].copyFrom(face);
		return true;
	}
}
/**
 * Does nothing when sides equals the shared faceSides or when faceIndex is out of range, and
 * rejects sides below 3. With a single face, the shared count follows that face. With more than
 * one face, the mesh switches to mixed sizes, since the faces no longer agree. The face's
 * neighbour list is refilled with -1 because its old entries refer to the old corners.
 */
public final void setFaceSides(int faceIndex, int sides) {
	if (faceSides == sides) {
		return;
	}
	if (faceIndex >= 0 && faceCount > faceIndex) {
		if (sides < 3) {
			return;
		}
		if (faceCount == 1) {
			setFaceSideCount(sides);
		} else if (faceSides != -1) {
			setFaceSideCount(-1);
		}
		faces[faceIndex].setLength(sides);
		if (faceNeighbours != null) {
			faceNeighbours[faceIndex].setLength(sides);
			faceNeighbours[faceIndex].fill(-1);
		}
	}
}
/**
 * Grows faceCount by one, which raises maxFaces when there is no spare slot, then fills the new
 * last slot. For example, with 5 faces the new face gets index 5.
 */
public final int addFace(IntArray face) {
	setActiveFaces(
		faceCount + 1);
	setFace(
		faceCount - 1, face);
	return faceCount - 1;
}
/**
 * No range check is made here. The size is stored, and the group's vertex array is resized using
 * baseSize and size exactly as they are passed.
 */
public void setGroupSize(int groupIndex, int baseSize, int size) {
	groupSizes[groupIndex] = size;
	groupVertices[groupIndex] = Vector3.resize(groupVertices[groupIndex],
		baseSize, size);
}
/**
 * The input must hold at least as many vectors as the group already has, and exactly that many are
 * copied, so extra input entries are dropped. The group's size is never changed here.
 */
public final void setGroupVertices(int groupIndex, Vector3[] vertices) {
	if (groupIndex < 0 || groupCount <= groupIndex) {
		return;
	} else if (vertices == null) {
		return;
	} else {
		if (vertices.length < groupVertices[groupIndex].length) {	// too small
			return;
		}
	}
	Vector3.copyArray(groupVertices[groupIndex], 0, vertices, 0,
		groupVertices[groupIndex].length);
}
/**
 * A null argument drops the group's colors and also turns off its colored mode. Otherwise one
 * color is copied for each vertex of the group, after ensureGroupColors has sized the array.
 */
public final void setGroupColors(int groupIndex, Color[] colors) {
	if (groupIndex < 0 || groupCount <= groupIndex) {
		return;
	} else if (colors == null) {
		groupColors[groupIndex] = null;
		groupColored[groupIndex] = false;	// turn this mode off
		return;
	} else {
		if (colors != null && colors.length < groupVertices[groupIndex].length) {	// too small
			return;
		}
	}
	ensureGroupColors(groupIndex);
	ColorUtil.copyArray(groupColors[groupIndex], 0, colors, 0,
		groupVertices[groupIndex].length);	// sizes match
}
/**
 * Set the visibility flag of the specified group index.
 *
 * @param	groupIndex	query index number with range:  0 to groupCount-1
 *
 * @param	flag	boolean value.
 */
public void setVisibleGroup(int groupIndex, boolean flag) {
	groupVisible[groupIndex] = flag;
}
/**
 * Like the other per-group setters below, this has no range check, so groupIndex must lie below
 * groupCount, the length setGroupCount gives these arrays.
 */
public final void setGroupOnFaces(int groupIndex, boolean onFaces) {
	groupOnFaces[groupIndex] = onFaces;
}
public final void setGroupArrows(int groupIndex, boolean arrows) {
	groupArrows[groupIndex] = arrows;
}
public final void setGroupColored(int groupIndex, boolean colored) {
	groupColored[groupIndex] = colored;
}
/**
 * Always returns true.
 */
public final boolean setGroupColor(int groupIndex, Color fill) {
	groupFills[groupIndex] = fill;
	return true;
}
public final boolean setGroupThickness(int groupIndex, double thickness) {
	groupThicknesses[groupIndex] = thickness;
	return true;
}
public final boolean setGroupLength(int groupIndex, double length) {
	groupLengths[groupIndex] = length;
	return true;
}
/**
 * Keeps the group's color array at the length of its vertex array and reallocates it only when the
 * two differ. Out-of-range indices are ignored.
 */
public final void ensureGroupColors(int groupIndex) {
	if (groupIndex < 0 || groupCount <= groupIndex) {
		return;
	}
	if (groupColors[groupIndex] == null
		|| groupColors[groupIndex].length != groupVertices[groupIndex].length) {
		groupColors[groupIndex] = ColorUtil.resize(groupColors[groupIndex],
			groupVertices[groupIndex].length);
	}
}
/**
 * Copies the components into the stored vector instead of replacing it, so references handed out
 * earlier by getVertex keep pointing at the live vertex.
 */
public final boolean setVertex(int vertexIndex, Vector3 vertex) {
	if (vertexIndex < 0 || vertexIndex > vertexCount - 1) {
		return false;
	} else if (vertex == null) {
		return false;
	} else {
		vertices[vertexIndex].copy(vertex);
		return true;
	}
}
/**
 * Returns the live stored vector, not a copy, or null when the index is outside 0..vertexCount-1.
 */
public final Vector3 getVertex(int vertexIndex) {
	if (vertexIndex < 0 || vertexIndex > vertexCount - 1) {
		return null;
	} else {
		return vertices[vertexIndex];
	}
}
public int addVertex(Vector3 vertex) {
	// Growing the count first makes room for the new vertex at the last index.
	setVertexCountFixed(
		vertexCount + 1);
	// For example, with 7 vertices the count becomes 8, and the vertex is written to slot 7, which
	// is also the index returned.
	setVertex(
		vertexCount - 1, vertex);
	return vertexCount - 1;
}
/**
 * Out-of-range indices are ignored; setVertexRole below uses the same check.
 */
public void setVertexIndex(int vertexIndex, int index) {
	if (vertexIndex < 0 || vertexIndex > vertexCount - 1) {
		return;
	} else {
		vertices[vertexIndex].setIndex(index);
	}
}
public void setVertexRole(int vertexIndex, int role) {
	if (vertexIndex < 0 || vertexIndex > vertexCount - 1) {
		return;
	} else {
		vertices[vertexIndex].setRole(role);
	}
}
/**
 * The capacity only ever grows here. Lowering the count keeps the slots allocated, so raising the
 * count again later reuses them.
 */
public final void setVertexCountFixed(int vertexCount) {
	if (vertexCount > vertexCapacity) {
		setVertexCapacity(vertexCount);
	}
	this.vertexCount =
	vertexCount;
}
/**
 * The vertices are resized first and the count is clamped to the new capacity; for example,
 * capacity 10 with 12 active vertices leaves 10. Then only the optional per-vertex arrays that
 * already exist are resized to match.
 */
public void setVertexCapacity(int capacity) {
	if (vertexCapacity == capacity) {
		return;
	}
	vertexCapacity = capacity;
	vertices = Vector3.resize(vertices, vertexCapacity, dimensions);
	if (vertexCount > vertexCapacity) {
		vertexCount = vertexCapacity;
	}
	if (vertexColors != null) {
		ensureVertexColors();
	}
	if (vertexNormals != null) {
		ensureVertexNormals();
	}
	if (vertexThicknesses != null) {
		ensureVertexThicknesses();
	}
	if (vertexTexCoords != null) {
		ensureTexCoords();
	}
}
/**
 * Resizes every allocated vertex, the spare slots included, before the base class records the new
 * dimension. Normals and texture arrays are left alone here; their ensure methods compare the
 * first entry with dimensions the next time they are called.
 */
public void setDimension(int dimension) {
	for (int i=0; i < vertexCapacity; i++) {
		vertices[i].setSize(dimension);
	}
	super.setDimension(dimension);
}
/**
 * Writing at index edgeCount makes setEdge grow the count by one, so the returned value is the new
 * edge's index.
 */
public int addEdge(IntArray indexes) {
	setEdge(
		edgeCount, indexes);
	return edgeCount - 1;
}
/**
 * Any non-negative index is accepted. An index at or past edgeCount raises the count to index + 1,
 * and slots in between keep their previous contents. The style drops to -1 as soon as an edge's
 * length differs from it; for example, style 2 and a 3-index edge give -1. The style is never
 * raised back to a length here.
 */
public boolean setEdge(int edgeIndex, IntArray indexes) {
	if (edgeIndex < 0) {
		return false;
	} else if (indexes == null) {
		return false;
	} else {
		if (edgeIndex >= edgeCount) {
			setActiveEdges(edgeIndex + 1);
		}
		int len = indexes.length();
		edges[edgeIndex].setLength(len);
		edges[edgeIndex].copyFrom(indexes);
		if (edgeStyle != len) {
			edgeStyle = -1;
		}
		return true;
	}
}
/**
 * Returns the live stored edge, or null outside 0..edgeCount-1.
 */
public final IntArray getEdge(int edgeIndex) {
	if (edgeIndex < 0 || edgeIndex >= edgeCount) {
		return null;
	} else {
		return edges[edgeIndex];
	}
}
/**
 * Null, empty or too-short input drops every edge, because a capacity of 0 also clamps edgeCount
 * to 0. Otherwise each active edge is set to the incoming length before the copy.
 */
public void setEdges(IntArray[] edges) {
	if (edges == null || edges.length == 0 || edges.length < edgeCount) {
		setEdgeCapacity(0);
		return;
	}
	for (int i=0; i < edgeCount; i++) {
		this.edges[i].setLength(edges[i].length());	// make sure size expected
	}
	IntArray.copyArray(this.edges, 0, edges, 0, edgeCount);
}
/**
 * The color array is allocated at edgeCapacity only when it is missing or holds fewer than
 * edgeCount entries, and then the active colors are copied.
 */
public final void setEdgeColors(Color[] edgeColors) {
	if (edgeColors == null) {
		this.edgeColors = null;
		return;
	} else if (edgeColors.length < edgeCount) {
		return;
	}
	if (this.edgeColors == null || edgeCount > this.edgeColors.length) {
		ensureEdgeColors();
	}
	ColorUtil.copyArray(this.edgeColors, 0, edgeColors, 0, edgeCount);
}
/**
 * Follows the same rules as setEdgeColors: null clears, short input is ignored, and the array
 * grows only when it is missing or holds fewer than edgeCount entries.
 */
public final void setEdgeNormals(Vector3[] edgeNormals) {
	if (edgeNormals == null) {
		this.edgeNormals = null;
		return;
	} else if (edgeNormals.length < edgeCount) {
		return;
	}
	if (this.edgeNormals == null || edgeCount > this.edgeNormals.length) {
		ensureEdgeNormals();
	}
	Vector3.copyArray(this.edgeNormals, 0, edgeNormals, 0, edgeCount);
}
/**
 * Follows the same rules, against faceCount, for the per-face back colors.
 */
public final void setFaceBackColors(Color[] faceBackColors) {
	if (faceBackColors == null) {
		this.faceBackColors = null;
		return;
	} else if (faceBackColors.length < faceCount) {
		return;
	}
	if (this.faceBackColors == null || faceCount > this.faceBackColors.length) {
		ensureFaceBackColors();
	}
	ColorUtil.copyArray(this.faceBackColors, 0, faceBackColors, 0, faceCount);
}
public final void ensureFaceBackColors() {
	if (faceBackColors == null || faceBackColors.length != maxFaces) {
		faceBackColors = ColorUtil.resize(faceBackColors, maxFaces);
	}
}
/**
 * The faces are resized first, at the shared side count or at variable sizes. The neighbour lists
 * are then rebuilt to match them, and the optional per-face arrays that exist are resized after
 * that. Texture coordinates come last because they are sized from each face's corner count.
 */
public final void setMaxFaces(int max) {
	if (maxFaces == max) {
		return;
	}
	maxFaces = max;
	if (faceSides > -1) {
		faces = IntArray.resize(faces, maxFaces, faceSides);
	} else {
		faces = IntArray.resize(faces, maxFaces);
	}
	resetFaceNeighbours();
	if (faceNormals != null) {
		ensureFaceNormals();
	}
	if (faceShadeColors != null) {
		ensureFaceShadeColors();
	}
	if (faceBackColors != null) {
		ensureFaceBackColors();
	}
	if (maxFaces < faceCount) {
		faceCount = maxFaces;
	}
	if (faceTexCoords != null) {
		ensureFaceTexCoords();
	}
}
/**
 * Like setVertexCountFixed, this only ever grows the capacity.
 */
public final void setActiveFaces(int active) {
	if (active > maxFaces) {
		setMaxFaces(active);
	}
	faceCount = active;
}
/**
 * Each face gets one texDims-component vector per corner. The outer array is replaced only when
 * its count is not maxFaces, but every inner list is resized on each call, so it follows the
 * face's current length.
 */
public final void ensureFaceTexCoords() {
	if (faceTexCoords == null || faceTexCoords.length !=
		maxFaces) {
		faceTexCoords = new Vector3[maxFaces][];
	}
	for (int i=0; i < maxFaces; i++) {
		faceTexCoords[i] = Vector3.resize(faceTexCoords[i], faces[i].length(),
			texDims);
	}
}
/**
 * The input is taken all or nothing: if any active face's list is missing or has the wrong corner
 * count, the whole input is rejected before anything changes.
 */
public final void setFaceTexCoords(Vector3[][] lists) {
	if (lists == null) {
		faceTexCoords = null;
		return;
	} else if (lists.length < faceCount) {
		return;
	}
	for (int i=0; i < faceCount; i++) {
		if (lists[i] == null || lists[i].length != faces[i].length()) {
			return;
		}
	}
	ensureFaceTexCoords();
	for (int i=0; i < faceCount; i++) {
		Vector3.copyArray(faceTexCoords[i], 0, lists[i], 0, faces[i].length());
	}
}
/**
 * Values from 0 to 2 are rejected. With -1, only the unused slots from faceCount onward are
 * emptied, and active faces keep their lengths. With a count such as 3, every slot is resized to
 * that count and its neighbours are reset to -1.
 */
public final void setFaceSideCount(int count) {
	if (count == faceSides) {
		return;
	} else if (count != -1 && count < 3) {
		return;
	}
	faceSides = count;
	if (count == -1) {			// variable size faces, clear the unused elements
		for (int i=faceCount; i < maxFaces; i++) {
			faces[i].setLength(0);
			if (faceNeighbours != null) {
				faceNeighbours[i].setLength(0);
			}
		}
		return;
	} else {					// build to standardized size
		for (int i=0; i < maxFaces; i++) {
			faces[i].setLength(count);
			if (faceNeighbours != null) {
				faceNeighbours[i].setLength(count);
				faceNeighbours[i].fill(-1);
			}
		}
	}
}
/**
 * Follows the same null, length and growth rules as setFaceBackColors.
 */
public final void setFaceShadeColors(Color[] faceShadeColors) {
	if (faceShadeColors == null) {
		this.faceShadeColors = null;
		return;
	} else if (faceShadeColors.length < faceCount) {
		return;
	}
	if (this.faceShadeColors == null || faceCount > this.faceShadeColors.length) {
		ensureFaceShadeColors();
	}
	ColorUtil.copyArray(this.faceShadeColors, 0, faceShadeColors, 0, faceCount);
}
/**
 * Null clears the vertex colors. Input shorter than vertexCount is ignored; otherwise the array is
 * sized to vertexCapacity and the active colors are copied.
 */
public final void setVertexColors(Color[] vertexColors) {
	if (vertexColors == null) {
		this.vertexColors = null;
		return;
	} else if (vertexColors.length < vertexCount) {
		return;
	}
	ensureVertexColors();
	ColorUtil.copyArray(this.vertexColors, 0, vertexColors, 0, vertexCount);
}
/**
 * Follows the same rules as setVertexColors; each entry has texDims components.
 */
public final void setVertexTexCoords(Vector3[] texCoords) {
	if (texCoords == null) {
		vertexTexCoords = null;
		return;
	} else if (texCoords.length < vertexCount) {
		return;
	}
	ensureTexCoords();
	Vector3.copyArray(vertexTexCoords, 0, texCoords, 0, vertexCount);
}
public final void setFilled(boolean filled) {
	this.filled =
	filled;
}
public final void setFaceEdgesVisible(boolean showFaceEdges) {
	this.showFaceEdges = showFaceEdges;
}
public final void setTextureImage(Image texture) {
	this.texture = texture;
}
/**
 * Only an array of exactly two corners is accepted, and any other input keeps the previous region.
 * The corners are cloned, so later changes to the caller's vectors have no effect. writeTo
 * multiplies their first two components by the image width and height.
 */
public final void setClipVertices(Vector3[] corners) {
	if (corners != null && corners.length == 2) {
		clipVertices = new Vector3[2];
		clipVertices[0] = (Vector3) corners[0].clone();
		clipVertices[1] = (Vector3) corners[1].clone();
	}
}
public void setTitle(String title) {
	this.title = title;
}
public String getTitle() {
	return title;
}
/**
 * resetFaceNeighbours sizes the neighbour lists to the faces before the active lists are copied
 * in.
 */
public final void setFaceNeighbours(IntArray[] faceNeighbours) {
	if (faceNeighbours == null) {
		this.faceNeighbours = null;
		return;
	} else if (faceNeighbours.length < faceCount) {
		return;
	}
	resetFaceNeighbours();
	IntArray.copyArray(this.faceNeighbours, 0, faceNeighbours, 0, faceCount);
}
/**
 * When the array already has maxFaces lists and each one's backing data has the same length as its
 * face's backing data, nothing changes. A missing array, a wrong count, or any mismatch falls
 * through to a full rebuild filled with -1.
 */
public final void resetFaceNeighbours() {
	if (faceNeighbours == null || faceNeighbours.length != maxFaces) {
		// reset
	} else {
		boolean reset = false;
		for (int i=0; i < maxFaces; i++) {
			if (faceNeighbours[i].data == null || faces[i].data == null) {
				reset = true;
				break;
			} else if (faceNeighbours[i].data.length != faces[i].data.length) {
				reset = true;
				break;
			}
		}
		if (!reset) {
			return;	// do NOT reset here
		}
	}
	// With mixed sizes, each neighbour list takes its own face's length; with a shared count, all
	// of them are allocated at faceSides.
	if (faceSides == -1) {
		faceNeighbours = IntArray.resize(faceNeighbours, maxFaces);
		for (int i=0; i < maxFaces; i++) {
			faceNeighbours[i].setLength(faces[i].length());
		}
	} else {
		faceNeighbours = IntArray.resize(faceNeighbours, maxFaces, faceSides);
	}
	for (int i=0; i < maxFaces; i++) {
		faceNeighbours[i].fill(-1);
	}
}
/**
 * Empty input on a mesh with no vertices returns at once. Otherwise the input needs at least
 * vertexCount rows, and its first row must have getDimension entries. Only the first row's length
 * is checked before the strings are copied into a new table of size vertexCount by dimensions.
 */
public final void setLabels(String[][] topoLabels) {
	if ((topoLabels == null) || (topoLabels.length == 0)) {
		if (vertexCount == 0) {	// empty = empty so no change
			return;
		}
	}
	if ((topoLabels == null) || (topoLabels.length == 0)) {
		return;
	} else if (topoLabels.length < vertexCount) {
		return;
	} else {
		if (topoLabels[0] == null) {
			return;
		}
		if (topoLabels[0].length != super.getDimension()) {	// wrong size
			return;
		}
	}
	labels = new String[vertexCount][dimensions];
	for (int i=0; i < vertexCount; i++) {
		for (int j=0; j < dimensions; j++) {
			labels[i][j] = topoLabels[i][j];
		}
	}
}
/**
 * The Vector3 serves here as a list of numbers, one thickness per vertex, and only the first
 * vertexCount values are copied.
 */
public final void setVertexThicknesses(Vector3 vertexThicknesses) {
	if (vertexThicknesses == null) {
		this.vertexThicknesses = null;
		return;
	} else if (vertexThicknesses.length() < vertexCount) {
		return;
	}
	ensureVertexThicknesses();
	this.vertexThicknesses.copyFrom(0,
		vertexThicknesses, 0, vertexCount);
}
/**
 * Copies faceEdgeCount entries into the existing faceEdges array; input that is null, empty or too
 * short is ignored.
 */
public final void setFaceEdges(IntArray[] lineSets) {
	if (lineSets == null || lineSets.length == 0 ||
		lineSets.length < faceEdgeCount) {
		return;
	}
	IntArray.copyArray(faceEdges, 0, lineSets, 0, faceEdgeCount);
}
/**
 * The input must hold at least vertexCount vectors, and its first vector must match the mesh
 * dimension. The other vectors' sizes are not checked before the copy.
 */
public final void setVerticesFrom(Vector3[] vertexArray) {
	if ((vertexArray == null) || (vertexArray.length == 0)) {
		if (vertexCount == 0) {	// empty = empty so no change
			return;
		}
	}
	if ((vertexArray == null) || (vertexArray.length == 0)) {
		return;	// null array so cancel
	} else if (vertexArray.length < vertexCount) {
		return;	// not big enough
	} else {
		if (vertexArray[0] == null) {
			return;
		}
		if (vertexArray[0].length() != super.getDimension()) {	// wrong size
			return;
		}
	}
	Vector3.copyArray(vertices, 0, vertexArray, 0, vertexCount);
}
/**
 * Returns null when there are no vertices. Otherwise the base class supplies the two corner
 * vectors, and the component-wise minimum and maximum of the active vertices are written into
 * them.
 */
public final Vector3[] getBounds() {
	if (vertexCount == 0) {
		return null;
	}
	Vector3[] bounds = super.getBounds();
	int i;
	Vector3.minInto(bounds[0],
		vertices, vertexCount);
	Vector3.maxInto(bounds[1],
		vertices, vertexCount);
	// Axes beyond the mesh dimension are set to 0 in both corners; for example, a 2-dimensional
	// mesh gets z = 0.
	for (i = dimensions; i < 3; i++) {
		bounds[0].data[i] =
		bounds[1].data[i] = 0.0;
	}
	return bounds;
}
/**
 * Like getBounds, but without zeroing the axes beyond the mesh dimension.
 */
public final Vector3[] getDimensionBounds() {
	if (vertexCount == 0) {
		return null;
	}
	Vector3[] bounds = super.getDimensionBounds();
	Vector3.minInto(bounds[0],
		vertices, vertexCount);
	Vector3.maxInto(bounds[1],
		vertices, vertexCount);
	return bounds;
}
/**
 * A new array is filled with the current pointThickness. An existing array is only resized with
 * setSize, not refilled.
 */
public final void ensureVertexThicknesses() {
	if (vertexThicknesses == null) {
		vertexThicknesses = new Vector3(vertexCapacity);
		vertexThicknesses.fill(pointThickness);
	} else if (vertexThicknesses.length() != vertexCapacity) {
		vertexThicknesses.setSize(vertexCapacity);
	}
}
public final void ensureFaceShadeColors() {
	if (faceShadeColors == null || faceShadeColors.length != maxFaces) {
		faceShadeColors = ColorUtil.resize(faceShadeColors, maxFaces);
	}
}
public final void ensureVertexColors() {
	if (vertexColors == null || vertexColors.length != vertexCapacity) {
		vertexColors = ColorUtil.resize(vertexColors, vertexCapacity);
	}
}
public final void ensureEdgeColors() {
	if (edgeColors == null || edgeColors.length != edgeCapacity) {
		edgeColors = ColorUtil.resize(edgeColors, edgeCapacity);
	}
}
/**
 * Uses the same three tests as ensureVertexNormals, applied against vertexCapacity and texDims.
 */
public final void ensureTexCoords() {
	if (vertexTexCoords == null || vertexTexCoords.length != vertexCapacity
		|| vertexTexCoords.length > 0 && vertexTexCoords[0] != null
		&& vertexTexCoords[0].length() != texDims) {
		vertexTexCoords = Vector3.resize(vertexTexCoords, vertexCapacity,
			texDims);
	}
}
/**
 * Returns false if there are no faces or the mesh is 1- or 2-dimensional.
 *
 */
public final boolean computeFaceNormals() {
	if (faceCount < 1) {
		return false;	// 0-size, can't compute
	} else if (dimensions == 1 || dimensions == 2) {
		return false;	// 1- or 2-dim, can't compute
	}
	ensureFaceNormals();
	Vector3 e1 = new Vector3(dimensions);
	Vector3 e2 = new Vector3(dimensions);
	Vector3 norm = new Vector3(dimensions);
	// The normals are cleared first because each one is built up as a sum over the face's corners.
	Vector3.fill(faceNormals, 0.0);
	Vector3 a, b, c;
	int fsize;
	for (int i=0; i < faceCount; i++) {
		fsize = faces[i].length();
		// At every corner b, with its neighbours a and c, the cross product of the edges from b to
		// a and from b to c is normalized and added to the sum. A corner where normalize reports
		// failure adds nothing. The summed normal is normalized once every face is done.
		for (int j=0; j < fsize; j++) {
			a = vertices[faces[i].data[j]];
			b = vertices[faces[i].data[(j+1) % fsize]];
			c = vertices[faces[i].data[(j+2) % 
				fsize]];
			e1.subtract(a, b);
			e2.subtract(c, b);
			norm.setCross(e2, e1);
			if (norm.normalize()) {
				faceNormals[i].add(norm);
			}
		}
	}
	for (int i=0; i < faceCount; i++) {
		faceNormals[i].normalize();
	}
	return true;
}
/**
 * Colors each face by the relative position of its vertices within the
 * vertex bounds.  Assumes valid vertex set.
 *
 */
public final boolean computeFaceShading() {
	if (faceCount == 0) {
		return true;
	}
	ensureFaceShadeColors();
	Vector3[] vertexBounds = getDimensionBounds();
	// extent is the size of the vertex bounds per axis; on an axis where every vertex
	// shares one value it is zero and the division gives NaN.
	double[] extent = Vector3.difference(vertexBounds[1],
		vertexBounds[0]).data;
	Vector3 basePoint = new Vector3(dimensions);
	Vector3 avgPoint = new Vector3(dimensions);
	for (int i=0; i < faceCount; i++) {
		// basePoint is the face's average vertex position shifted so the lower bound sits at the
		// origin, which maps each coordinate into 0..1 of the extent.
		basePoint.subtract(
			Intersection.average(avgPoint, vertices, faces[i].data),
			vertexBounds[0]);
		// Maps the axes to color channels: 1 dimension fills red only, 2 dimensions fill red and
		// green, and 3 or more fill red, green and blue from the first three axes. For example,
		// with x bounds 0..4 and a face average of x = 1, red is 0.25.
		if (dimensions == 1) {
			faceShadeColors[i] = new Color((float)
				(basePoint.data[0] / extent[0]),
				0.0F, 0.0F);
		} else if (dimensions == 2) {
			faceShadeColors[i] = new Color((float)
				(basePoint.data[0] / extent[0]),
				(float) (basePoint.data[1] / extent[1]),
				0.0F);
		} else if (dimensions >= 3) {
			faceShadeColors[i] = new Color((float)
				(basePoint.data[0] / extent[0]),
				(float) (basePoint.data[1] / extent[1]),
				(float) (basePoint.data[2] / extent[2]));
		}
	}
	return true;
}
/**
 * super.clone copies only the field references. Each array is then replaced by a copy, so the
 * clone can be resized or edited without touching this mesh. The Color arrays get only a shallow
 * clone, which is enough because java.awt.Color is immutable, while texture and title stay shared.
 */
public Object clone() {
	try {
		Mesh copy = (Mesh) super.clone();
		if (copy == null) {
			return null;
		}
		if (vertices != null) {
			copy.vertices = (Vector3[]) ArrayUtil.deepCopy(vertices);
		}
		if (vertexColors != null) {
			copy.vertexColors = vertexColors.clone();
		}
		if (labels != null) {
			copy.labels = StringUtil.cloneTable(labels);
		}
		if (vertexNormals != null) {
			copy.vertexNormals = (Vector3[]) ArrayUtil.deepCopy(vertexNormals);
		}
		if (vertexThicknesses != null) {
			copy.vertexThicknesses = (Vector3) vertexThicknesses.clone();
		}
		if (vertexTexCoords != null) {
			copy.vertexTexCoords = (Vector3[]) ArrayUtil.deepCopy(vertexTexCoords);
		}
		if (edges != null) {
			copy.edges = (IntArray[]) ArrayUtil.deepCopy(edges);
		}
		if (edgeColors != null) {
			copy.edgeColors = edgeColors.clone();
		}
		if (edgeNormals != null) {
			copy.edgeNormals = (Vector3[]) ArrayUtil.deepCopy(edgeNormals);
		}
		if (faceEdges != null) {
			copy.faceEdges = (IntArray[]) ArrayUtil.deepCopy(faceEdges);
		}
		if (faces != null) {
			copy.faces = (IntArray[]) ArrayUtil.deepCopy(faces);
		}
		if (faceShadeColors != null) {
			copy.faceShadeColors = faceShadeColors.clone();
		}
		if (faceBackColors != null) {
			copy.faceBackColors = faceBackColors.clone();
		}
		if (faceNormals != null) {
			copy.faceNormals = (Vector3[]) ArrayUtil.deepCopy(faceNormals);
		}
		if (faceTexCoords != null) {
			copy.faceTexCoords = (Vector3[][]) ArrayUtil.deepCopy(faceTexCoords);
		}
		if (faceNeighbours != null) {
			copy.faceNeighbours = (IntArray[]) ArrayUtil.deepCopy(faceNeighbours);
		}
		if (labelAttributes != null) {
			copy.labelAttributes = (IntArray[]) ArrayUtil.deepCopy(labelAttributes);
		}
		// The groups are copied too, so a change to a group of the copy leaves the original alone.
		copy.groupSizes = groupSizes == null ? null : groupSizes.clone();
		copy.groupVertices = (Vector3[][]) ArrayUtil.deepCopy(groupVertices);
		copy.groupMaterial = groupMaterial == null ? null : groupMaterial.clone();
		copy.groupColors = (Color[][]) ArrayUtil.deepCopy(groupColors);
		copy.groupLabels = groupLabels == null ? null : groupLabels.clone();
		copy.groupVisible = groupVisible == null ? null : groupVisible.clone();
		copy.groupArrows = groupArrows == null ? null : groupArrows.clone();
		copy.groupOnFaces = groupOnFaces == null ? null : groupOnFaces.clone();
		copy.groupLengths = groupLengths == null ? null : groupLengths.clone();
		copy.groupThicknesses = groupThicknesses == null ? null : groupThicknesses.clone();
		copy.groupColored = groupColored == null ? null : groupColored.clone();
		copy.groupFills = groupFills == null ? null : groupFills.clone();
		return copy;
	} catch (Throwable e) {
		// rethrow passes the caught throwable on unchanged, CloneNotSupportedException included,
		// without it being declared.
		throw rethrow(e);
	}
}
public void reset() {
	// The optional arrays are cleared before setVertexCapacity(0), so the capacity change has no
	// attribute arrays to resize.
	super.reset();
	hitIndex = -1;	// no selection
	vertexColors = null;
	vertexNormals = null;
	labels = null;
	vertexTexCoords = null;
	pointsVisible = false;
	showPointOutline =
	showPointMarks = true;
	showVertexNormals =
	showVertexNormalArrows = 
	useVertexColors = false;
	setVertexCapacity(0);
	showVertices = true;
	showNames =
	showVertexLabels =
	showLineLabels =
	showEdgeLabels =
	showFaceLabels = false;
	edgeColors = null;
	edgeNormals = null;
	showLines = false;
	showLineMarks = true;
	arrowAtStart = false;
	arrowAtEnd = false;
	showLineNormals = false;
	showLineNormalArrows = false;
	useEdgeColors = false;
	// edgeStyle is set to -1 before setEdgeCapacity(0), so the edges are reallocated as
	// variable-length lists.
	edgeStyle = -1;
	setEdgeCapacity(0);
	faceNormals = null;
	faceShadeColors = null;
	faceTexCoords = null;
	showFaceEdges =
	showFaceMarks =
	showBackfaces = true;
	showFaceNormals =
	showFaceNormalArrows = false;
	shadeEnabled = false;
	useBackColor = false;
	useFaceBackColors = false;
	gouraudShading =
	smoothColors =
	colorFromPoints = false;
	// faceSides is assigned directly, without setFaceSideCount, so no slot is resized here;
	// setMaxFaces(0) then rebuilds the faces as variable-size.
	faceSides = -1;
	setMaxFaces(0);
	styleOverride = false;
	filled = true;
	fillFlag = true;
	colorEdges = false;
	colorEdgesInduced = true;
	showBoundary = false;
	antialias = true;
	textured = false;
	faceTextured = false;
	transparent = false;
	transparency = .4;
	useVertexThicknesses = false;
	pointThickness = 2.0;
	vertexThicknesses = null;
	pointColor = Color.red;
	selectedColor = Color.magenta;
	scale = 1.0;
	vertexNormalLength = 0.5;
	vertexNormalColor = Color.yellow;
	groupCount = 0;
	groupVertices = null;
	groupsAllVisible = true;
	groupVisible = null;
	groupArrows = null;
	groupMaterial = null;
	groupFills = null;
	groupLengths = null;
	groupThicknesses = null;
	texDims = 2;
	textureBlend =
	textureFilter = 0;
	backColor = Color.black;
	boundaryColor = Color.red;
	textureScale = 1.0;
	lineColor = Color.black;
	lineTagColor = Color.red;
	lineWidth = 1.0;
	vertexNormalThickness = 1.0;
	boundaryThickness = .5;
	lineNormalColor = Color.yellow;
	fillColor = new Color(20, 147, 255);
	faceNormalColor = new Color(255, 200, 0);
	accentColor = Color.magenta;
	markerSize = 1.0;
	faceNormalLength = .5;
	normalColor = Color.yellow;
	backColor = Color.black;
	boundaryColor = Color.red;
	textureScale = 1.0;
	edgeHighlight = Color.blue;
	// The face edges keep the renderer's style when these are sent with the boundary (flag 58).
	faceEdgeColor = Color.black;
	faceEdgeWidth = 1.0;
}
/**
 * Ray pick: returns this mesh when the line through start along the unit vector dir passes
 * through one of its faces, or within 1% of the bounds diagonal of a vertex or a polyline;
 * otherwise null. Only the first three components of the vertices count.
 */
public Object intersect(Vector3 start, Vector3 dir) {
	if (vertexCount == 0) {
		return null;
	}
	// Vertices with more than three components are cut to three, and shorter ones are padded with
	// zeros, by point3.
	double[] o = point3(start);
	double[] d = point3(dir);
	Vector3[] bounds = getBounds();
	// For example, bounds from (0,0,0) to (3,4,0) have a diagonal of 5, which gives a tolerance of
	// 0.05.
	double tolerance = 0.01 * Vector3.dist(bounds[0], bounds[1]);
	// hitIndex is the face hit nearest to the start along dir.
	hitIndex = -1;
	double nearest = Double.POSITIVE_INFINITY;
	for (int i=0; i < faceCount; i++) {
		int[] face = faces[i].data;
		// The polygon is split into a fan of triangles around its first corner.
		for (int j=1; j + 1 < face.length; j++) {
			double t = hitsTriangle(o, d, point3(vertices[face[0]]), point3(vertices[face[j]]),
				point3(vertices[face[j+1]]));
			// A miss comes back as NaN, which fails this comparison, so only real hits can update
			// nearest and hitIndex.
			if (t < nearest) {
				nearest = t;
				hitIndex = i;
			}
		}
	}
	if (hitIndex != -1) {
		return this;
	}
	// Vertices are tested only when no face is hit, and polylines only when no vertex is close
	// enough.
	for (int i=0; i < vertexCount; i++) {
		if (lineDistance(o, d, point3(vertices[i]), null) <= tolerance) {
			return this;
		}
	}
	for (int i=0; i < edgeCount; i++) {
		int[] edge = edges[i].data;
		// Each pair of consecutive indices in a polyline forms one segment.
		for (int j=0; j + 1 < edge.length; j++) {
			if (lineDistance(o, d, point3(vertices[edge[j]]), point3(vertices[edge[j+1]]))
				<= tolerance) {
				return this;
			}
		}
	}
	return null;
}
/**
 * Copies at most three components; missing ones stay 0.
 */
private static double[] point3(Vector3 v) {
	double[] p = new double[3];
	for (int i=0; i < 3 && i < v.data.length; i++) {
		p[i] = v.data[i];
	}
	return p;
}
private static double[] minus(double[] a, double[] b) {
	return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
}
private static double[] crossOf(double[] a, double[] b) {
	return new double[] {a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0]};
}
private static double dotOf(double[] a, double[] b) {
	return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
}
/**
 * The t at which the line o + t·d meets the triangle abc (barycentric test, any t), or NaN.
 */
private static double hitsTriangle(double[] o, double[] d, double[] a, double[] b,
	double[] c) {
	double[] e1 = minus(b, a);
	double[] e2 = minus(c, a);
	double[] p = crossOf(d, e2);
	double det = dotOf(e1, p);
	// A line parallel to the triangle's plane never meets it in one point.
	if (Math.abs(det) < 1e-12) {
		return Double.NaN;
	}
	double[] s = minus(o, a);
	double u = dotOf(s, p) / det;
	// A u outside 0..1 already puts the point outside the triangle, so v is not computed.
	if (u < 0.0 || u > 1.0) {
		return Double.NaN;
	}
	double[] q = crossOf(s, e1);
	double v = dotOf(d, q) / det;
	return v >= 0.0 && u + v <= 1.0 ? dotOf(e2, q) / det : Double.NaN;
}
/**
 * Distance of the line o + t·d (d a unit vector) from the point a, or from the segment ab when b
 * is not null.
 */
private static double lineDistance(double[] o, double[] d, double[] a, double[] b) {
	double[] q = a;
	if (b != null) {
		// The closest point of the segment to the line; a segment parallel to the line uses a.
		double[] u = minus(b, a);
		double[] w = minus(a, o);
		double uu = dotOf(u, u);
		double ud = dotOf(u, d);
		// denom is the squared length of u minus the square of its component along d; it is 0 when
		// the segment runs parallel to the line.
		double denom = uu - ud * ud;
		double s = 0.0;
		if (denom > 1e-12) {
			s = (ud * dotOf(w, d) - dotOf(w, u)) / denom;
		}
		// The segment parameter is clamped to 0..1, so the nearest point never lies beyond either
		// end.
		s = Math.max(0.0, Math.min(1.0, s));
		q = new double[] {a[0] + s*u[0], a[1] + s*u[1], a[2] + s*u[2]};
	}
	double[] w = minus(q, o);
	double t = dotOf(w, d);
	double[] r = {w[0] - t*d[0], w[1] - t*d[1], w[2] - t*d[2]};
	return Math.sqrt(dotOf(r, r));
}
/**
 * A new copy of this mesh with every vertex mapped by the homogeneous matrix as a point, and the
 * vertex and face normals by its linear part. With flip (a mirror) each face lists its corners in
 * the opposite order, so the copy keeps its outward side; keepOrientation marks a point reflection,
 * which needs nothing beyond that. A mesh of fewer than three dimensions becomes 3-dimensional.
 */
public final Intersection applyTransform(Matrix matrix, boolean keepOrientation,
	boolean flip) {
	Mesh copy = (Mesh) clone();
	// setDimension pads every vertex to three components before the transform is applied.
	if (copy.dimensions < 3) {
		copy.setDimension(3);
	}
	for (int i=0; i < copy.vertexCount; i++) {
		// A clone is passed as the source, so the transform reads the old values while it writes
		// into the same vector.
		copy.vertices[i].transform(matrix, (Vector3) copy.vertices[i].clone(), true);
	}
	transformNormals(copy.vertexNormals, copy.vertexCount, matrix);
	transformNormals(copy.faceNormals, copy.faceCount, matrix);
	if (flip) {
		for (int i=0; i < copy.faceCount; i++) {
			int[] face = copy.faces[i].data;
			int n = face.length;
			// Reverses the corner order in place; for example, [0,1,2,3] becomes [3,2,1,0].
			for (int j=0; j < n / 2; j++) {
				int t = face[j];
				face[j] = face[n - 1 - j];
				face[n - 1 - j] = t;
			}
			// Neighbour j lies across the edge from corner j to j+1; after the reversal that edge
			// is the old edge n-2-j.
			if (copy.faceNeighbours != null && copy.faceNeighbours[i].length() == n) {
				int[] old = copy.faceNeighbours[i].data.clone();
				for (int j=0; j < n; j++) {
					// With n = 4, new edge 0 runs from corner 3 to corner 2 and takes old[2]; for
					// j = 3 the index -1 wraps to 3. The double modulo keeps negative indices in
					// range.
					copy.faceNeighbours[i].data[j] = old[((n - 2 - j) % n + n) % n];
				}
			}
		}
	}
	return copy;
}
/**
 * Only normals with at least three components are transformed. Each one is normalized again
 * afterwards, because the linear part can change its length.
 */
private static void transformNormals(Vector3[] normals, int count, Matrix matrix) {
	if (normals == null) {
		return;
	}
	for (int i=0; i < count; i++) {
		if (normals[i].length() >= 3) {
			normals[i].transform(matrix, (Vector3) normals[i].clone(), false);
			normals[i].normalize();
		}
	}
}
/**
 * Fills the faces of a rows x columns vertex grid, as triangles when the
 * mesh uses triangles and as quadrilaterals otherwise.
 *
 */
public final void setGridFaces(int rows, int columns, boolean closeRows,
	boolean closeColumns) {
	// Grids with fewer than two rows or columns are left unchanged. The vertex in row r and column
	// c has index r * columns + c.
	if (rows >= 2 && columns >= 2) {
		int cellRows = rows - 1;
		int cellColumns = columns - 1;
		// Closing adds one more row or column of cells, whose next row or column wraps back to 0
		// through the modulo.
		if (closeRows) {
			cellRows++;
		}
		if (closeColumns) {
			cellColumns++;
		}
		int face = 0;
		// Triangles are used only when the faces are already fixed at three corners; every other
		// setting is switched to quadrilaterals. Each cell is split into two triangles.
		if (faceSides == 3) {
			setActiveFaces(2 * cellRows * cellColumns);
			for (int r=0; r < cellRows; r++) {
				int nextRow = (r + 1) % rows;
				for (int c=0; c < cellColumns; c++) {
					int nextColumn = (c + 1) % columns;
					faces[face].data[0] = r * columns + c;
					faces[face].data[1] = nextRow * columns + c;
					faces[face].data[2] = r * columns + nextColumn;
					face++;
					faces[face].data[0] = r * columns + nextColumn;
					faces[face].data[1] = nextRow * columns + c;
					faces[face].data[2] = nextRow * columns + nextColumn;
					face++;
				}
			}
			return;
		}
		// For example, rows = 2 and columns = 3 with no closing gives the quadrilaterals [0,3,4,1]
		// and [1,4,5,2].
		setFaceSideCount(4);
		setActiveFaces(cellRows * cellColumns);
		for (int r=0; r < cellRows; r++) {
			int nextRow = (r + 1) % rows;
			for (int c=0; c < cellColumns; c++) {
				int nextColumn = (c + 1) % columns;
				faces[face].data[0] = r * columns + c;
				faces[face].data[1] = nextRow * columns + c;
				faces[face].data[2] = nextRow * columns + nextColumn;
				faces[face].data[3] = r * columns + nextColumn;
				face++;
			}
		}
	}
}
public final void writeTo(SurfaceRenderer renderer) {
	super.writeTo(renderer);
	renderer.setFlag(85, showVertices);
	renderer.setFlag(80, showNames);
	renderer.setFlag(81, showVertexLabels);
	renderer.setFlag(83, showEdgeLabels);
	renderer.setFlag(82, showLineLabels);
	renderer.setFlag(84, showFaceLabels);
	renderer.setFlag(50, pointsVisible);
	renderer.setFlag(51, showPointMarks);
	// The dimension and the vertex count are sent before the vertices, and the same size-then-data
	// order is kept for groups, edges and faces below.
	renderer.setDimension(
		dimensions);
	renderer.setVertexCountFixed(
		vertexCount);
	renderer.setVerticesFrom(
		vertices);
	renderer.setPointColor(
		pointColor);
	renderer.setSelectedColor(
		selectedColor);
	renderer.setVertexColors(vertexColors);
	// Vertex coloring is switched on only when colors actually exist.
	renderer.setFlag(91, 
		useVertexColors && vertexColors != null);
	renderer.setVertexNormals(
		vertexNormals);
	renderer.setScale(
		scale);
	renderer.setVertexNormalLength(
		vertexNormalLength);
	renderer.setVertexNormalColor(
		vertexNormalColor);
	renderer.setFlag(60, showVertexNormals);
	renderer.setFlag(61, showVertexNormalArrows);
	renderer.setFlag(74, useVertexThicknesses);
	renderer.setPointThickness(
		(int) pointThickness);
	renderer.setVertexThicknesses(
		vertexThicknesses);
	renderer.setFlag(71, vertexTexCoords != null &&
		textured);
	if (texture != null) {
		int regionWidth = texture.getWidth(null);
		int regionHeight = texture.getHeight(null);
		int regionX = 0;
		int regionY = 0;
		if (clipVertices != null) {
			// crop to the clip rectangle given in relative coordinates
			regionX = (int) (regionWidth * clipVertices[0].getComponent(0));
			regionY = (int) (regionHeight * clipVertices[0].getComponent(1));
			int right = (int) (regionWidth * clipVertices[1].getComponent(0));
			int bot = (int) (regionHeight * clipVertices[1].getComponent(1));
			// For example, a 200 by 100 image clipped from (0.25,0) to (0.75,1) gives x = 50, y =
			// 0, a width of 100 and a height of 100.
			regionWidth = right - regionX;
			regionHeight = bot - regionY;
		}
		renderer.setTexture(Scene.grabPixels(texture, regionX, regionY,
			regionWidth, regionHeight, null, 0, regionWidth),
			regionWidth, regionHeight, textureBlend, textureFilter);
	} else {
		// Without an image, the renderer receives null pixels with -1 as both sizes.
		renderer.setTexture(null, -1, -1,
			textureBlend, textureFilter);
	}
	renderer.setVertexTexCoords(
		vertexTexCoords);
	renderer.setFlag(73, transparent);
	renderer.setTransparency(
		transparency);
	renderer.setGroupCount(
		groupCount);
	for (int i=0; i < groupCount; i++) {
		// The group size is passed relative to faceCount for groups on faces and relative to
		// vertexCount otherwise.
		if (groupOnFaces[i]) {
			renderer.setGroupSize(i,
				faceCount, groupSizes[i]);
		} else {
			renderer.setGroupSize(i,
				vertexCount, groupSizes[i]);
		}
		renderer.setRowVerts(i,
			groupVertices[i]);
		renderer.setGroupOnFaces(i,
			groupOnFaces[i]);
		// A group is shown only when the all-groups switch and its own flag are both set.
		renderer.setVisibleGroup(i,
			groupsAllVisible && groupVisible[i]);
		renderer.setGroupArrows(i,
			groupArrows[i]);
		renderer.setGroupColored(i,
			groupColored[i]);
		renderer.setGroupColor(i,
			groupFills[i]);
		renderer.setGroupColors(i, groupColors[i]);
		renderer.setGroupLength(i,
			groupLengths[i]);
		renderer.setGroupThickness(i,
			groupThicknesses[i]);
	}
	renderer.setFlag(54, showLines);
	renderer.setFlag(55, showLineMarks);
	renderer.setEdgeStyle(edgeStyle);
	renderer.setActiveEdges(edgeCount);
	renderer.setEdges(edges);
	renderer.setEdgeColors(edgeColors);
	renderer.setEdgeNormals(edgeNormals);
	renderer.setLineWidth(lineWidth);
	renderer.setLineColor(lineColor);
	renderer.setVertexNormalThickness(vertexNormalThickness);
	renderer.setBoundaryThickness(boundaryThickness);
	renderer.setLineNormalColor(lineNormalColor);
	renderer.setFlag(89, arrowAtStart);
	renderer.setFlag(90, arrowAtEnd);
	renderer.setFlag(93, useEdgeColors);
	renderer.setFlag(64, showLineNormals);
	renderer.setFlag(65, showLineNormalArrows);
	renderer.setFlag(52, filled);
	renderer.setFlag(53, fillFlag);
	renderer.setFlag(94, colorEdges);
	renderer.setFlag(95, colorEdgesInduced);
	// The texture scale, the back face color and the boundary color are sent only for filled
	// meshes or when styleOverride is set.
	if (filled || styleOverride) {
		renderer.setTextureScale(
			textureScale);
		renderer.setBackFaceColor(
			backColor);
		renderer.setBoundaryColor(
			boundaryColor);
	}
	renderer.setFlag(68, showBackfaces);
	renderer.setFlag(88, styleOverride);
	renderer.setFlag(58, showBoundary);
	renderer.setFlag(59, antialias);
	// The face edge style values are sent only when the boundary is shown or styleOverride is set.
	if (showBoundary || styleOverride) {
		renderer.setFaceEdgeWidth(
			faceEdgeWidth);
		renderer.setEdgeHighlight(
			edgeHighlight);
		renderer.setFaceEdgeColor(
			faceEdgeColor);
	}
	renderer.setFlag(56, showFaceEdges);
	renderer.setFlag(57, true);
	renderer.setFaceSideCount(
		faceSides);
	renderer.setActiveFaces(
		faceCount);
	renderer.setFaces(faces);
	renderer.setFlag(104, true);
	renderer.setFaceIndices(faceNeighbours);
	renderer.setFlag(101, gouraudShading);
	renderer.setFlag(102, smoothColors);
	renderer.setFlag(103, colorFromPoints);
	// Shading is switched on only when shading is enabled and shade colors exist.
	renderer.setFlag(96, shadeEnabled &&
		faceShadeColors != null);
	renderer.setFaceShadeColors(
		faceShadeColors);
	renderer.setFlag(99, useBackColor);
	renderer.setFlag(100, useFaceBackColors);
	renderer.setFaceColors(
		faceBackColors);
	renderer.setFlag(62, showFaceNormals);
	renderer.setFlag(63, showFaceNormalArrows);
	renderer.setFaceNormals(
		faceNormals);
	renderer.setMarkerSize(
		markerSize);
	renderer.setNormalLength(
		faceNormalLength);
	renderer.setNormalColor(
		normalColor);
	// Face texturing is switched on only when per-face texture coordinates exist.
	renderer.setFlag(72, faceTexCoords != null &&
		faceTextured);
	renderer.setFaceLists(
		faceTexCoords);
	renderer.setFillColor(
		fillColor);
	renderer.setTextColor(
		faceNormalColor);
	renderer.setAccentColor(
		accentColor);
}
/**
 * Sizes the edge normals to edgeCapacity, with each normal having dimensions components.
 */
public final void ensureEdgeNormals() {
	if (edgeNormals == null || edgeNormals.length != edgeCapacity) {
		edgeNormals = Vector3.resize(edgeNormals, edgeCapacity, dimensions);
	}
}
/**
 * Same pattern as setVertexCapacity: the edges are reallocated at edgeStyle length when it is set
 * or as variable lists otherwise, existing optional arrays follow, and edgeCount is clamped.
 */
public final void setEdgeCapacity(int capacity) {
	if (edgeCapacity == capacity) {
		return;
	}
	edgeCapacity = capacity;
	if (edgeStyle > -1) {
		this.edges = IntArray.resize(this.edges, edgeCapacity, edgeStyle);
	} else {
		this.edges = IntArray.resize(this.edges, edgeCapacity);
	}
	if (edgeColors != null) {
		ensureEdgeColors();
	}
	if (edgeNormals != null) {
		ensureEdgeNormals();
	}
	if (edgeCount > edgeCapacity) {
		edgeCount = edgeCapacity;
	}
}
public final void setLinesVisible(boolean show) {
	this.showLines = show;
}
/**
 * A style of 0 or more resizes every allocated edge to that length; -1 only records that the edges
 * may differ in length.
 */
public final void setEdgeStyle(int style) {
	if (style > -1) {
		for (int i=0; i < edgeCapacity; i++) {
			edges[i].setLength(style);
		}
	}
	this.edgeStyle = style;
}
public final void setBackfacesVisible(boolean showBackfaces) {
	this.showBackfaces = showBackfaces;
	// compute face normals when back faces are hidden and none are set
	if (!this.showBackfaces &&
		faceNormals == null) {
		computeFaceNormals();
	}
}
/**
 * Grows the capacity when needed and never shrinks it.
 */
public final void setActiveEdges(int edges) {
	if (edges > edgeCapacity) {
		setEdgeCapacity(edges);
	}
	edgeCount = edges;
}
/**
 * Id 50 goes to setPointsVisible; every other id is passed to the base class.
 */
public void setFlag(int which, boolean flag) {
	switch (which) {
		case 50:
			setPointsVisible(
			flag);
			break;
		default:
			super.setFlag(which, flag);
			break;
	}
}
/**
 * type selects one of the six attribute lists, 0 to 5.
 */
public final void setLabelAttributes(int type, IntArray attributes) {
	ensureLabelAttributes();
	labelAttributes[type].copyFrom(attributes);
}
/**
 * Writes the first five of the six values; the visibility value at index 5 is left unchanged.
 */
public final void setLabelAttributes(int type, int xOffset, int yOffset, int horAlign,
	int verAlign, int font) {
	ensureLabelAttributes();
	IntArray attributes = labelAttributes[type];
	attributes.set(0, xOffset);
	attributes.set(1, yOffset);
	attributes.set(2, horAlign);
	attributes.set(3, verAlign);
	attributes.set(4, font);
}
public final void ensureLabelAttributes() {
	// One slot per label type 0 to 5, each with the six attribute values.
	if (labelAttributes == null) {
		labelAttributes = IntArray.resize(null, 6, 6);
	}
}
public final void setLineNormalThickness(double width) {
	lineNormalThickness = width;
}
public final void setPointsVisible(boolean show) {
	pointsVisible =
		show;
}
/**
 * Each array is rebuilt to the new length, and the first min(old, new) groups keep their entries.
 * New groups start with an empty vertex list and no colors, are visible, are not colored and have
 * no arrows. Labels that are still missing get a default, such as vf[2] for group 2.
 */
public void setGroupCount(int groupCount) {
	if (groupCount == this.groupCount) {
		return;
	}
	Vector3[][] vertices = new Vector3[groupCount][];
	for (int i=0; i < Math.min(groupCount, this.groupCount); i++) {
		vertices[i] = groupVertices[i];
	}
	for (int i=Math.min(groupCount, this.groupCount); i < groupCount; i++) {
		vertices[i] = new Vector3[0];	// empty
	}
	groupVertices = vertices;
	Color[][] colors = new Color[groupCount][];
	for (int i=0; i < Math.min(groupCount, this.groupCount); i++) {
		colors[i] = groupColors[i];
	}
	groupColors = colors;
	groupSizes = ArrayUtils.resize(groupSizes, groupCount);
	groupLabels = ArrayUtils.resize(groupLabels, groupCount);
	for (int i=0; i < groupCount; i++) {
		if (groupLabels[i] == null) {
			groupLabels[i] = "vf[" + String.valueOf(i) + "]";
		}
	}
	groupMaterial = ArrayUtils.resize(groupMaterial, groupCount);
	groupVisible = ArrayUtils.resize(groupVisible, groupCount);
	groupArrows = ArrayUtils.resize(groupArrows, groupCount);
	groupColored = ArrayUtils.resize(groupColored, groupCount);
	if (groupCount > this.groupCount) {	// defaults for the new groups
		for (int i=this.groupCount; i < groupCount; i++) {
			groupMaterial[i] = false;
			groupVisible[i] = true;	// default on
			groupArrows[i] = false;
			groupColored[i] = false;
		}
	}
	groupOnFaces = ArrayUtils.resize(groupOnFaces, groupCount);
	groupLengths = ArrayUtils.resize(groupLengths, groupCount);
	groupThicknesses = ArrayUtils.resize(groupThicknesses, groupCount);
	groupFills = ColorUtil.resize(groupFills, groupCount);
	// Only new groups get the weights 1.0 and the fill yellow; existing groups keep theirs.
	for (int i=this.groupCount; i < groupCount; i++) {
		groupThicknesses[i] = 1.0;
		groupLengths[i] = 1.0;
		groupFills[i] = Color.yellow;
	}
	this.groupCount = groupCount;
}
public void setLineWidth(double width) {
	lineWidth =
		width;
}
public void setVertexNormalThickness(double thickness) {
	vertexNormalThickness =
		thickness;
}
public final void setBoundaryThickness(double boundaryThickness) {
	this.boundaryThickness = boundaryThickness;
}
public final void setFaceNormalLength(double length) {
	faceNormalLength = length;
}
public void setMarkerSize(double size) {
	markerSize = size;
}
public void setTextureScale(double textureScale) {
	this.textureScale = textureScale;
}
public void setScale(double scale) {
	this.scale = scale;
}
public final void setVertexNormalLength(double vertexNormalLength) {
	this.vertexNormalLength = vertexNormalLength;
}
public final void setPointThickness(double thickness) {
	pointThickness = thickness;
}
public void setTransparency(double transparency) {
	this.transparency = transparency;
}
public void setFaceEdgeWidth(double width) {
	faceEdgeWidth = width;
}
public final void setEdgeHighlight(Color color) {
	edgeHighlight = color;
}
public final void setFaceEdgeColor(Color color) {
	faceEdgeColor = color;
}
public final void setAccentColor(Color color) {
	accentColor = color;
}
public final void setFaceNormalColor(Color color) {
	faceNormalColor = color;
}
public final void setBoundaryColor(Color color) {
	boundaryColor = color;
}
public final void setLineNormalColor(Color color) {
	lineNormalColor = color;
}
public void setLineColor(Color color) {
	lineColor = color;
}
public final void setSelectedColor(Color color) {
	selectedColor = color;
}
public final void setNormalColor(Color color) {
	normalColor = color;
}
public final void setFillColor(Color color) {
	fillColor = color;
}
public final void setBackFaceColor(Color color) {
	backColor = color;
}
public final void setVertexNormalColor(Color color) {
	vertexNormalColor = color;
}
public final void setPointColor(Color color) {
	pointColor = color;
}
/**
 * Unlike the no-argument constructor, this one does not call reset itself.
 */
public Mesh(int dimension) {
	super(dimension);
}
public Mesh() {
	this(3);
	reset();
}
/**
 * Thanks to the unchecked cast to T, any throwable can be thrown without a throws clause. Because
 * the method returns a RuntimeException type, callers can write throw rethrow(e), and the compiler
 * then sees that the path ends there.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	throw (T) thrown;
}
}
