/*
 * Builds a flat rectangular grid mesh. Four AxisScale sliders give the x and y bounds, and
 * buildGrid places columns × rows vertices in the plane through gridOrigin spanned by gridXAxis
 * and gridYAxis. All vertices share the normal gridXAxis × gridYAxis. reset restores the default
 * bounds, size and axes and then rebuilds. setBounds and setGridSize only store values, so
 * buildGrid must run afterwards for the mesh to change.
 */
import java.awt.Color;

public final class GridWidget
extends Mesh {
	public double minX, minY, maxX, maxY;
	public int columns, rows, gapX, gapY;
	public int defaultColumns, defaultRows;
	public int defaultGapX, defaultGapY;
	public Vector3 gridOrigin, gridXAxis, gridYAxis, gridNormal;

	public AxisScale minXSlider, minYSlider, maxXSlider, maxYSlider;
	public Vector3 originVector;
	public Vector3 unitX, unitY;

	public final void buildGrid() {
		super.setVertexCountFixed(columns * rows);
		double minX = minXSlider.getValue();
		double minY = minYSlider.getValue();
		// Columns and rows must be at least 2 for the step to be finite. The defaults give (20 -
		// (-20)) / (21 - 1) = 2.
		double xStep = (maxXSlider.getValue() - minX) / (columns - 1);
		double yStep = (maxYSlider.getValue() - minY) / (rows - 1);
		int vertexIndex = 0;
		for(int c = 0; c < columns; c++) {
			double x = minX + xStep * c;
			for(int r = 0; r < rows; r++) {
				double y = minY + yStep * r;
				for(int d = 0; d < dimensions; d++) {
					// Vertices go column by column, so vertex c * rows + r sits at (x, y). With 21
					// rows, c = 1 and r = 0 is vertex 21, at x = -18.
					vertices[vertexIndex].data[d] = gridOrigin.data[d] + x * gridXAxis.data[d]
											+ y * gridYAxis.data[d];
				}
				vertexIndex++;
			}
		}
		super.setGridFaces(columns, rows, false, false);
		ensureVertexNormals();
		Vector3.setAll(vertexNormals, gridNormal);
	}

	public final void reset() {
		super.reset();
		// Each slider's range reaches twice the span beyond its default. With bounds -20 and 20,
		// the minX slider spans -100 to 60 and the maxX slider spans -60 to 100.
		minXSlider.setLimits(minX - 2.0 * (maxX - minX), minX + 2.0 * (maxX - minX), 0.1, 1);
		minXSlider.setDefaultValue(minX);
		minXSlider.reset();
		minYSlider.setLimits(minY - 2.0 * (maxY - minY), minY + 2.0 * (maxY - minY), 0.1, 1);
		minYSlider.setDefaultValue(minY);
		minYSlider.reset();
		maxXSlider.setLimits(maxX - 2.0 * (maxX - minX), maxX + 2.0 * (maxX - minX), 0.1, 1);
		maxXSlider.setDefaultValue(maxX);
		maxXSlider.reset();
		maxYSlider.setLimits(maxY - 2.0 * (maxY - minY), maxY + 2.0 * (maxY - minY), 0.1, 1);
		maxYSlider.setDefaultValue(maxY);
		maxYSlider.reset();
		setBounds(minX, minY, maxX, maxY);
		setGridSize(defaultColumns, defaultRows, defaultGapX, defaultGapY);
		gridOrigin.copy(originVector);
		gridXAxis.copy(unitX);
		gridYAxis.copy(unitY);
		// The default axes give the normal (0, 0, 1).
		gridNormal.setCross(gridXAxis, gridYAxis);
		pointColor = Color.blue;
		super.setFaceEdgeColor(new Color(161, 161, 161));
		fillColor = Color.white;
		super.setFilled(false);
		buildGrid();
	}

	/**
	 * Uses the same ranges as reset, computed from the arguments. buildGrid reads the slider
	 * values, not the minX to maxY fields.
	 */
	public final void setBounds(double minX, double minY, double maxX, double maxY) {
		minXSlider.setRange(minX - 2.0 * (maxX - minX), minX + 2.0 * (maxX - minX), 0.1, 1);
		minXSlider.includeValue(minX);
		minYSlider.setRange(minY - 2.0 * (maxY - minY), minY + 2.0 * (maxY - minY), 0.1, 1);
		minYSlider.includeValue(minY);
		maxXSlider.setRange(maxX - 2.0 * (maxX - minX), maxX + 2.0 * (maxX - minX), 0.1, 1);
		maxXSlider.includeValue(maxX);
		maxYSlider.setRange(maxY - 2.0 * (maxY - minY), maxY + 2.0 * (maxY - minY), 0.1, 1);
		maxYSlider.includeValue(maxY);
	}

	public final void setGridSize(int columns, int rows, int gapX, int gapY) {
		this.gapX = gapX;
		this.gapY = gapY;
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * Defaults and sliders are set before reset because reset reads both.
	 */
	public GridWidget(int dimension) {
		super(dimension);
		this.minX = -20.0;
		this.minY = -20.0;
		this.maxX = 20.0;
		this.maxY = 20.0;
		this.defaultColumns = 21;
		this.defaultRows = 21;
		this.defaultGapX = 0;
		this.defaultGapY = 0;

		this.originVector = new Vector3(0.0, 0.0, 0.0);
		this.unitX = new Vector3(1.0, 0.0, 0.0);
		this.unitY = new Vector3(0.0, 1.0, 0.0);
		this.gridOrigin = new Vector3(dimension);
		this.gridXAxis = new Vector3(dimension);
		this.gridYAxis = new Vector3(dimension);
		this.gridNormal = new Vector3(dimension);

		minXSlider = new AxisScale(StringTable.getString(24084), this);
		minYSlider = new AxisScale(StringTable.getString(24085), this);
		maxXSlider = new AxisScale(StringTable.getString(24086), this);
		maxYSlider = new AxisScale(StringTable.getString(24087), this);

		reset();
	}
}
