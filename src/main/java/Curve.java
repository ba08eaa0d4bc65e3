/*
 * Represents a light as a two-vertex mesh. Vertex 0 is its position and vertex 1 its target,
 * joined by one arrowed edge, and direction holds the unit vector between them. Five AxisScale
 * controls and a ColorUtil material are parented to this object. The material color feeds the
 * points, colorRgb and, while lit, the line. The constructor creates every child before reset
 * runs.
 */
import java.awt.Color;

public final class Curve
extends Mesh {
	public ColorUtil material;
	public AxisScale ambient, tilt, spread, intensity, radius;
	public double ambientValue, tiltValue, spreadValue, intensityValue;

	public Vector3 position;
	public Vector3 direction;

	public int index;

	public static final String[] titles = {
		StringTable.getString(24170),
		StringTable.getString(24171),
		StringTable.getString(24172),
		StringTable.getString(24173),
		StringTable.getString(24174)
	};

	public static final String[] categoryNames = {"Material", "Light"};

	public boolean lit;
	public float[] colorRgb = new float[3];

	/**
	 * Reads index and all five scales, so it can only run once the constructor has created them.
	 */
	public final void reset() {
		super.reset();
		super.setVertexCountFixed(2);

		vertices[0].name = titles[index];
		vertices[1].name = StringTable.getString(24227);
		// Position goes first because setTarget derives direction from vertex 0. These defaults
		// give (0, 5, -5) normalized, about (0, 0.707, -0.707).
		setPosition(0.0, -5.0, 5.0);
		setTarget(0.0, 0.0, 0.0);

		super.setPointsVisible(true);

		pointThickness = 6;
		pointColor = getColor();
		super.setActiveEdges(1);
		// The edge runs from vertex 0 to vertex 1, which puts the arrowhead on the target.
		setEdge(0, new IntArray(0, 1));

		super.setLinesVisible(true);
		arrowAtEnd = true;
		setLineWidth(4);
		setLineColor(getColor());

		ambient.setLimits(0.0, 1.0, 0.01, 0.1);
		ambient.setDefaultValue(ambientValue);
		ambient.reset();
		tilt.setLimits(0.0, 90.0, 1, 10);
		tilt.setDefaultValue(tiltValue);
		tilt.reset();
		spread.setLimits(0.0, 90.0, 1, 5);
		spread.setDefaultValue(spreadValue);
		spread.reset();
		intensity.setLimits(0.0, 100.0, 1, 10);
		intensity.setDefaultValue(intensityValue);
		intensity.reset();
		radius.setLimits(0.0, 50.0, 1, 10);
		radius.setDefaultValue(intensityValue);
		radius.reset();
	}

	/**
	 * Keeps vertex 0 equal to position. Direction is recomputed only by setTarget or
	 * updateTransform.
	 */
	public final void setPosition(double x, double y, double z) {
		position.set(x, y, z);
		vertices[0].copy(position);
	}

	public final void setPosition(Vector3 newPosition) {
		position.copy(newPosition);
		vertices[0].copy(position);
	}

	public final Vector3 getPosition() {
		return position;
	}

	public final void setTilt(double tilt) {
		this.tilt.includeValue(tilt);
	}

	public final double getTilt() {
		return tilt.getValue();
	}

	public final void setAmbient(double ambient) {
		this.ambient.includeValue(ambient);
	}

	public final double getAmbient() {
		return ambient.getValue();
	}

	/**
	 * The type argument indexes titles, so it must be 0 to 4.
	 */
	public Curve(ChartComponent component, int type) {
		super(3);
		super.setType(32);
		// Material is still null here, so setLit only records the flag. The setColor call below
		// applies the line color.
		setLit(true);
		showBoundary = true;

		setName(titles[type] + ModelBase.modelCount);
		index = type;

		ambientValue = 0.8;
		tiltValue = 20.0;
		spreadValue = 5.0;
		intensityValue = 10.0;

		material = new ColorUtil(StringTable.getString(24290), this);
		setColor(Color.white);

		position = new Vector3(3);
		direction = new Vector3(3);

		ambient = new AxisScale(StringTable.getString(24291), this);
		tilt = new AxisScale(StringTable.getString(24292), this);
		spread = new AxisScale(StringTable.getString(24293), this);
		intensity = new AxisScale(StringTable.getString(24294), this);
		radius = new AxisScale(StringTable.getString(24295), this);

		reset();
	}

	public final void setColor(Color color) {
		material.setColor(color);
		// A component beyond data's length reads as 0. For example, data {255, 128, 0} gives 1.0,
		// about 0.502 and 0.0.
		colorRgb[0] = (material.data.length >= 1 ? material.data[0] : 0) / 255.0f;
		colorRgb[1] = (material.data.length >= 2 ? material.data[1] : 0) / 255.0f;
		colorRgb[2] = (material.data.length >= 3 ? material.data[2] : 0) / 255.0f;
		pointColor = getColor();
		// Points always follow the material color, but the line follows it only while lit.
		if(lit) {
			setLineColor(color);
		}
	}

	public final Color getColor() {
		return material.getColor();
	}

	public final void setRadius(double radius) {
		this.radius.includeValue(radius);
	}

	public final double getRadius() {
		return radius.getValue();
	}

	public final Object clone() {
		// Copies each mutable child and points each copied child's parent at the clone, so the
		// copy's controls report to the copy.
		Curve clone = (Curve) super.clone();
		if(clone == null) {
			return null;
		}
		clone.material = (ColorUtil) material.clone();
		clone.material.parent = clone;
		clone.colorRgb = colorRgb.clone();
		clone.position = (Vector3) position.clone();
		clone.direction = (Vector3) direction.clone();
		clone.ambient = (AxisScale) ambient.clone();
		clone.ambient.parent = clone;
		clone.tilt = (AxisScale) tilt.clone();
		clone.tilt.parent = clone;
		clone.spread = (AxisScale) spread.clone();
		clone.spread.parent = clone;
		clone.intensity = (AxisScale) intensity.clone();
		clone.intensity.parent = clone;
		clone.radius = (AxisScale) radius.clone();
		clone.radius.parent = clone;
		return clone;
	}

	public final void setTarget(double x, double y, double z) {
		vertices[1].set(x, y, z);
		direction.subtract(vertices[1], vertices[0]);
		direction.normalize();
	}

	public final void setTarget(Vector3 newTarget) {
		vertices[1].copy(newTarget);
		direction.subtract(vertices[1], vertices[0]);
		direction.normalize();
	}

	public final Vector3 getTarget() {
		return vertices[1];
	}

	/**
	 * Lit lines take the material color and unlit ones are black.
	 */
	public final void setLit(boolean b) {
		lit = b;
		if(material == null) {
			return;
		}
		if(b) {
			setLineColor(getColor());
		}
		else {
			setLineColor(Color.black);
		}
	}

	public final int getIndex() {
		return index;
	}

	public static int indexOfMode(String name) {
		// Matching ignores case and accepts Lighting as an alias: light gives 1, material gives 0
		// and anything else gives -1. A null name throws NullPointerException.
		if(name.equalsIgnoreCase("Lighting")) {
			name = "Light";
		}
		for(int i = 0; i < categoryNames.length; i++) {
			if(name.equalsIgnoreCase(categoryNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A material change refreshes pointColor, then the base update receives null.
	 */
	public final boolean update(Object obj) {
		if(obj == material) {
			pointColor = material.getColor();
			return super.update(null);
		}
		else {
			return super.update(obj);
		}
	}

	public final void setSpread(double spread) {
		this.spread.includeValue(spread);
	}

	public final double getSpread() {
		return spread.getValue();
	}

	public final void updateTransform() {
		// With a transform, both endpoints are mapped and direction becomes the mapped target
		// minus the mapped position. Without one, the raw vertices are used.
		if(transform != null) {
			position.transform(transform, vertices[0], true);
			direction.transform(transform, vertices[1], true);
			direction.subtract(direction, position);
		}
		else {
			position.copy(vertices[0]);
			direction.subtract(vertices[1], vertices[0]);
		}
		direction.normalize();
	}

	public final void setIntensity(double intensity) {
		this.intensity.includeValue(intensity);
	}

	public final double getIntensity() {
		return intensity.getValue();
	}

	public final boolean isLit() {
		return lit;
	}
}
