import java.util.Vector;

/**
 * Abstract base of the geometries that a display shows: Mesh (and its subclasses Curve,
 * GridWidget, PlotChart) and CubeView. It holds what every geometry has apart from its vertices
 * and elements: the dimension of the vertex vectors, the kind code, flags by number, the model
 * transform, the projective transform with its inverse, the space and projection type, and the
 * active and visible state. writeTo hands this state to the geometry's scene node.
 */
public abstract class Intersection extends ModelBase implements DataSeries {

	/** Number of components of the vertex vectors. */
	public int dimensions;
	/** Index of the picked element; -1 means none. */
	public int hitIndex = -1;
	/** Kind of geometry: 7 axes, 30 point set, 32 polygon set, 33 element set, 36 vector field. */
	public int type;
	/** Model (local to world) transform; null means identity. */
	public Matrix transform;
	/** Transform of the ambient (projective) space and its inverse; null means none. */
	public Matrix projectiveTransform;
	public Matrix projectiveInverse;
	/** Ambient space: 0/1/3/6/9 Euclidean, 2/4/7/10 spherical, 5/8/11 hyperbolic. */
	public int spaceType;
	/** Projection model: 0 parallel, 1 stereographic or Poincaré, 2 Klein, 3 upper half space. */
	public int projectionType;
	/** Only active geometries are picked and edited. */
	public boolean active = true;
	/** The geometry is drawn. */
	public boolean visible = true;

	/**
	 * Stores the dimension only; the subclass constructor calls reset.
	 */
	public Intersection(int dimension) {
		dimensions = dimension;
	}

	public int getDimension() {
		return dimensions;
	}

	/**
	 * Sets the dimension of the vertex vectors.
	 */
	public void setDimension(int dimension) {
		dimensions = dimension;
	}

	/**
	 * Two new vectors [min, max] of at least 3 components, so that a 2-dimensional geometry has
	 * a z entry too. Subclasses fill them.
	 */
	public Vector3[] getBounds() {
		int n = Math.max(3, dimensions);
		return new Vector3[] {new Vector3(n), new Vector3(n)};
	}

	/**
	 * Two new vectors [min, max] of the geometry's dimension. Subclasses fill them.
	 */
	public Vector3[] getDimensionBounds() {
		return new Vector3[] {new Vector3(dimensions), new Vector3(dimensions)};
	}

	/**
	 * Sets the kind of geometry, e.g. 30 point set, 32 polygon set, 33 element set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Stores a copy of the model transform; null means identity.
	 */
	public void setTransform(Matrix matrix) {
		// A copy, so later changes to the caller's matrix do not move the geometry.
		transform = matrix == null ? null : (Matrix) matrix.clone();
	}

	public Matrix getTransform() {
		return transform;
	}

	public boolean hasTransform() {
		return transform != null;
	}

	/**
	 * Stores copies of the ambient transform and its inverse; (null, null) clears them.
	 */
	public void setProjectiveTransform(Matrix matrix, Matrix inverse) {
		projectiveTransform = matrix == null ? null : (Matrix) matrix.clone();
		// The inverse is stored as given, not computed from the matrix.
		projectiveInverse = inverse == null ? null : (Matrix) inverse.clone();
	}

	public void setSpaceType(int type) {
		spaceType = type;
	}

	public void setProjectionType(int type) {
		projectionType = type;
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

	/**
	 * The display hears of every change of this geometry through update.
	 */
	public boolean addDisplay(ChartComponent display) {
		if (display == null) {
			return false;
		}
		// The listener list is made on the first display.
		if (listeners == null) {
			listeners = new Vector();
		}
		// A display is never added twice; false tells the caller nothing changed.
		if (listeners.contains(display)) {
			return false;
		}
		listeners.addElement(display);
		return true;
	}

	public boolean removeDisplay(ChartComponent display) {
		// False when there is no list or the display was not in it.
		return listeners != null && listeners.removeElement(display);
	}

	/**
	 * The element with the given index; a geometry without elements has none.
	 */
	public IntArray getElement(int index) {
		return null;
	}

	/**
	 * The object hit by the ray from start along dir, or null.
	 */
	public Object intersect(Vector3 start, Vector3 dir) {
		return null;
	}

	/**
	 * A transformed copy of the geometry; a geometry without vertices has none.
	 */
	public Intersection applyTransform(Matrix matrix, boolean keepOrientation, boolean flip) {
		return null;
	}

	/**
	 * Hands the common state to the scene node. Subclasses add their own data after calling this.
	 */
	public void writeTo(SurfaceRenderer renderer) {
		// Only these five values go to the node; type, dimensions, active and hitIndex do not.
		renderer.setSpaceType(spaceType);
		renderer.setProjectionType(projectionType);
		renderer.setProjectiveTransform(projectiveTransform, projectiveInverse);
		renderer.setTransform(transform);
		renderer.setVisible(visible);
	}

	/**
	 * Puts the average of the points with the given indices into out and returns it.
	 */
	public static Vector3 average(Vector3 out, Vector3[] points, int[] indices) {
		out.fill(0.0);
		// An empty index list leaves out at zero instead of scaling by 1/0.
		if (indices.length == 0) {
			return out;
		}
		for (int k = 0; k < indices.length; k++) {
			// Every index must lie within points.
			out.add(points[indices[k]]);
		}
		// E.g. points (0,0,0) and (2,4,0) give (1,2,0).
		out.scale(1.0 / indices.length);
		return out;
	}
}
