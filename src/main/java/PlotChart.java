/*
 * Builds one chart axis as a Mesh of line segments. It draws a main line along axisDirection from
 * the range minimum to its maximum, zero-length edges whose vertices carry tick labels, tick and
 * grid segments on two sides, and an optional title edge. rebuildPoints fills majorTickValues and
 * minorTickValues, sizes the mesh for exactly the edges it will emit, then writes vertices, edge
 * pairs and colors in a fixed order. update compares its source against the chart and its four
 * AxisScale and TickAxis controls, adjusts the controls' limits where needed and rebuilds.
 */
import java.awt.Color;
import java.text.NumberFormat;

public final class PlotChart extends Mesh
{

    /**
     * Chooses the tick layout in rebuildPoints. True places ticks at multiples of the two step
     * scales, and false spaces them evenly using the two tick counters; setScaleMode(0) sets it
     * true and any other mode sets it false.
     */
    public boolean fixedSteps;
    public boolean majorTicks;
    public boolean minorTicks;
    public boolean showMajorGrid;
    public boolean showMinorGrid;
    public boolean showTickLabels;
    public boolean showTitle;
    /**
     * Where the title sits along the axis: 1 means the range maximum, 2 the midpoint, and any
     * other value the minimum.
     */
    public int titlePosition;
    /**
     * Holds two components, the minimum at index 0 and the maximum at index 1. rebuildPoints
     * leaves the mesh untouched when the minimum is not below the maximum.
     */
    public Vector3 range;
    /**
     * The three-component vectors created here for origin and the two offsets are replaced in the
     * constructor by vectors of the requested dimension; the direction vectors keep three
     * components.
     */
    public Vector3 origin = new Vector3(3);
    public Vector3 gridOffset = new Vector3(3);
    public Vector3 axisOffset = new Vector3(3);
    public Vector3 axisDirection = new Vector3(3);
    public Vector3 majorTickDirection = new Vector3(3);
    public Vector3 minorTickDirection = new Vector3(3);
    /**
     * Segment extents for minor ticks. Entries 0 and 1 are the start and end along
     * majorTickDirection, and entries 2 and 3 the start and end along minorTickDirection;
     * setTickSize picks the pair with which set to 0 or 1. gridSizes uses the same layout for
     * major ticks.
     */
    public double tickSizes[] = new double[4];
    public double gridSizes[] = new double[4];
    public Color chartColor;
    public Color chartGridColor;
    public TickAxis majorTickCounter;
    public TickAxis minorTickCounter;
    public AxisScale majorStepScale;
    public AxisScale minorStepScale;
    public double defaultRangeMin = -10D;
    public double defaultRangeMax = 10D;
    public double defaultMajorStep = 5D;
    public double defaultMinorStep = 2.5D;
    public int defaultMajorTickCount = 5;
    public int defaultMinorTickCount = 2;
    public double defaultGridSize = 0.5D;
    public double defaultTickSize = 0.25D;
    public boolean defaultShowMajorGrid = true;
    public boolean defaultShowMinorGrid;
    public Color defaultColor = Color.blue;
    public Color defaultGridColor = new Color(127, 127, 255);
    public Vector3 tickStartPoint;
    public Vector3 tickEndPoint;
    public Vector3 basePoint;
    /**
     * Scratch storage reused by every rebuild. The fill methods stop at the array length, so at
     * most 1000 major and 1000 minor ticks are produced.
     */
    public double majorTickValues[] = new double[1000];
    public double minorTickValues[] = new double[1000];

    public final void setTickLabelAttributes(int xOffset, int yOffset, int horAlign, int verAlign)
    {
        super.setLabelAttributes(0, xOffset, yOffset, horAlign, verAlign, 1);
    }

    public final void setLineColor(Color color)
    {
        super.setLineColor(color);
        chartColor = color;
        chartGridColor = ColorUtil.lighten(color);
        // Storing the color in the default fields as well means a later reset keeps it instead of
        // going back to blue.
        defaultColor = color;
        defaultGridColor = ColorUtil.lighten(color);
    }

    // Splits [start, end] into divisions + 1 equal steps and stores the positions from index count on.
    public final int fillTicksLinear(int count, double values[], int divisions, double start, boolean includeStart,
            double end, boolean includeEnd)
    {
        // Example: start 0, end 10 and divisions 4 give step 2. With both ends included the values
        // are 0, 2, 4, 6, 8 and 10; excluding both ends leaves the four interior values 2 to 8.
        double step = (end - start) / (divisions + 1);
        if(!includeStart)
            start += step;
        if(!includeEnd)
            end -= step;
        double value = start;
        // The 1e-7 slack lets the last value through when repeated addition lands just above end.
        for(; value <= end + 1.0000000000000001E-07D && count < values.length; value += step)
            values[count++] = value;

        return count;
    }

    // Stores the multiples of step lying between start and end from index count on.
    public static int fillTicks(int count, double values[], double step, double start, boolean includeStart,
            double end, boolean includeEnd)
    {
        double epsilon = 1.0000000000000001E-07D;
        // Example with step 5 over -10 to 10 and both flags true: first is 5 times ceil(-2), that
        // is -10, and last is 10. The checks below move them to -5 and 5, so the stored values are
        // -5, 0 and 5.
        double first = includeStart ? step * Math.ceil(start / step) : step * Math.floor((start + step) / step);
        double last = includeEnd ? step * Math.floor(end / step) : step * Math.ceil((end - step) / step);
        // A bound that itself lies on a multiple, within 1e-7, is skipped, so no tick coincides
        // with start or end. This keeps minor ticks off the major positions that bound each gap.
        if(Math.abs(first - start) < epsilon)
            first += step;
        if(Math.abs(last - end) < epsilon)
            last -= step;
        double value = first;
        for(; value <= last + epsilon && count < values.length; value += step)
            values[count++] = value;

        return count;
    }

    public final void reset()
    {
        super.reset();
        super.setEdgeStyle(2);
        showMajorGrid = defaultShowMajorGrid;
        showMinorGrid = defaultShowMinorGrid;
        majorTicks = true;
        minorTicks = true;
        fixedSteps = true;
        showTickLabels = true;
        showTitle = false;
        gridSizes[0] = 0.0D;
        gridSizes[1] = defaultGridSize;
        gridSizes[2] = 0.0D;
        gridSizes[3] = defaultGridSize;
        tickSizes[0] = 0.0D;
        tickSizes[1] = defaultTickSize;
        tickSizes[2] = 0.0D;
        tickSizes[3] = defaultTickSize;
        chartColor = defaultColor;
        chartGridColor = defaultGridColor;
        // Each control gets its default before reset is called on it. The controls must already
        // exist, which is why the constructor creates all four before calling reset.
        majorTickCounter.setDefaultValue(defaultMajorTickCount);
        majorTickCounter.reset();
        minorTickCounter.setDefaultValue(defaultMinorTickCount);
        minorTickCounter.reset();
        majorStepScale.setDefaultValue(defaultMajorStep);
        majorStepScale.reset();
        minorStepScale.setDefaultValue(defaultMinorStep);
        minorStepScale.reset();
        range.data[0] = defaultRangeMin;
        range.data[1] = defaultRangeMax;
        showNames = true;
        super.setPointsVisible(true);
        pointThickness = 0.0D;
        setLineWidth(1.0D);
        showVertices = false;
        super.setLinesVisible(true);
        useEdgeColors = true;
        super.ensureEdgeColors();
    }

    public final int getMinorTickCount()
    {
        return minorTickCounter.value;
    }

    // Recomputes the tick positions and rebuilds the axis line, labels, grid lines and title.
    public final void rebuildPoints()
    {
        double min = range.getComponent(0);
        double max = range.getComponent(1);
        if(min >= max)
            return;
        int majorCount = 0;
        int minorCount = 0;
        // In this mode ticks are placed at multiples of the step sizes read from majorStepScale and
        // minorStepScale; otherwise they are spaced evenly by the tick counters.
        if(fixedSteps)
        {
            double majorStep = majorStepScale.getValue();
            double minorStep = minorStepScale.getValue();
            if(majorTicks)
            {
                // With fixed steps over -10 to 10 and the default steps 5 and 2.5, the majors are
                // -5, 0 and 5.
                majorCount = fillTicks(majorCount, majorTickValues, majorStep, min, true, max, true);
                if(minorTicks)
                    if(majorCount != 0)
                    {
                        // Minor ticks are filled in the gap before the first major, then the gap
                        // after the last, then each inner gap. In the example above they are
                        // stored as -7.5, 7.5, -2.5, 2.5, an order that does not matter because
                        // each tick becomes its own edge.
                        minorCount = fillTicks(minorCount, minorTickValues, minorStep, min, false, majorTickValues[0], false);
                        minorCount = fillTicks(minorCount, minorTickValues, minorStep, majorTickValues[majorCount - 1], false, max, false);
                        for(int k = 1; k < majorCount; k++)
                            minorCount = fillTicks(minorCount, minorTickValues, minorStep, majorTickValues[k - 1], false, majorTickValues[k], false);

                    } else
                    {
                        // Without any majors, the minor ticks cover the whole range, just as they
                        // do when majorTicks is off.
                        minorCount = fillTicks(minorCount, minorTickValues, minorStep, min, true, max, true);
                    }
            } else
            if(minorTicks)
                minorCount = fillTicks(minorCount, minorTickValues, minorStep, min, true, max, true);
        } else
        {
            // In evenly spaced mode majors are always filled, whatever majorTicks holds. The
            // counter value is the number of interior divisions, so -10 to 10 with the default 5
            // yields 7 ticks about 3.33 apart, both ends included.
            majorCount = fillTicksLinear(majorCount, majorTickValues, majorTickCounter.value, min, true, max, true);
            if(minorTicks)
            {
                // Each gap between neighbouring majors gets minorDivisions interior ticks, with
                // the gap's ends excluded. With the defaults that is 2 per gap over 6 gaps, 12 in
                // all.
                int minorDivisions = minorTickCounter.value;
                for(int k = 1; k < majorCount; k++)
                    minorCount = fillTicksLinear(minorCount, minorTickValues, minorDivisions, majorTickValues[k - 1], false,
                            majorTickValues[k], false);

            }
        }
        // One edge for the axis line, plus one per tick for each grid block shown, one per major
        // for labels and one for the title. This count must match the edges emitted below exactly,
        // since the vertex count is fixed at twice it.
        int edgeCount = 1;
        if(showMajorGrid)
            edgeCount += majorCount + minorCount;
        if(showMinorGrid)
            edgeCount += majorCount + minorCount;
        if(showTickLabels)
            edgeCount += majorCount;
        if(showTitle)
            edgeCount++;
        int vertexCount = 2 * edgeCount;
        // Names are blanked on every allocated vertex and edge first, so labels from an earlier
        // rebuild with more ticks do not linger.
        clearLabels();
        super.setVertexCountFixed(vertexCount);
        super.setActiveEdges(edgeCount);
        Vector3 points[] = vertices;
        IntArray lines[] = edges;
        Color colors[] = edgeColors;
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(1);
        // Fraction digits follow the natural log of the span. Spans of e or more keep one digit, a
        // span of 1 gives ln 1 = 0 and so 2 digits, and a span of 0.01 gives about -4.6 and so 6
        // digits; the count never exceeds 12.
        double magnitude = Math.log(Math.abs(max - min));
        if(magnitude < 1.0D)
            format.setMaximumFractionDigits(2 + (int)Math.min(Math.abs(magnitude), 10D));
        Vector3 direction = axisDirection;
        int vertex = 0;
        int edge = 0;
        lines[edge].setPair(vertex, vertex + 1);
        colors[edge++] = chartColor;
        points[vertex++].lerpFrom(origin, min, direction);
        points[vertex++].lerpFrom(origin, max, direction);
        if(showTickLabels)
        {
            for(int k = 0; k < majorCount; k++)
            {
                // Each label edge has both vertices at the same position, and the first vertex
                // carries the formatted value as its name.
                lines[edge].setPair(vertex, vertex + 1);
                colors[edge++] = chartColor;
                if(showTickLabels)
                    points[vertex].name = format.format(majorTickValues[k]);
                points[vertex++].lerpFrom(origin, majorTickValues[k], direction);
                points[vertex++].lerpFrom(origin, majorTickValues[k], direction);
            }

        }
        Vector3 tickStart = tickStartPoint;
        Vector3 tickEnd = tickEndPoint;
        if(showMinorGrid)
        {
            // Minor-side block: majors use gridSizes 2 and 3 and minors use tickSizes 2 and 3,
            // both measured along minorTickDirection from origin plus axisOffset.
            basePoint.add(origin, axisOffset);
            tickStart.lerpFrom(basePoint, gridSizes[2], minorTickDirection);
            tickEnd.lerpFrom(basePoint, gridSizes[3], minorTickDirection);
            for(int k = 0; k < majorCount; k++)
            {
                lines[edge].setPair(vertex, vertex + 1);
                colors[edge++] = chartColor;
                points[vertex++].lerpFrom(tickStart, majorTickValues[k], direction);
                points[vertex++].lerpFrom(tickEnd, majorTickValues[k], direction);
            }

            tickStart.lerpFrom(basePoint, tickSizes[2], minorTickDirection);
            tickEnd.lerpFrom(basePoint, tickSizes[3], minorTickDirection);
            for(int k = 0; k < minorCount; k++)
            {
                lines[edge].setPair(vertex, vertex + 1);
                colors[edge++] = chartGridColor;
                points[vertex++].lerpFrom(tickStart, minorTickValues[k], direction);
                points[vertex++].lerpFrom(tickEnd, minorTickValues[k], direction);
            }

        }
        if(showMajorGrid)
        {
            // Major-side block: the same pattern, starting from origin plus gridOffset along
            // majorTickDirection, with gridSizes 0 and 1 for majors and tickSizes 0 and 1 for
            // minors.
            basePoint.add(origin, gridOffset);
            tickStart.lerpFrom(basePoint, gridSizes[0], majorTickDirection);
            tickEnd.lerpFrom(basePoint, gridSizes[1], majorTickDirection);
            for(int k = 0; k < majorCount; k++)
            {
                lines[edge].setPair(vertex, vertex + 1);
                colors[edge++] = chartColor;
                points[vertex++].lerpFrom(tickStart, majorTickValues[k], direction);
                points[vertex++].lerpFrom(tickEnd, majorTickValues[k], direction);
            }

            tickStart.lerpFrom(basePoint, tickSizes[0], majorTickDirection);
            tickEnd.lerpFrom(basePoint, tickSizes[1], majorTickDirection);
            for(int k = 0; k < minorCount; k++)
            {
                lines[edge].setPair(vertex, vertex + 1);
                colors[edge++] = chartGridColor;
                points[vertex++].lerpFrom(tickStart, minorTickValues[k], direction);
                points[vertex++].lerpFrom(tickEnd, minorTickValues[k], direction);
            }

        }
        if(showTitle)
        {
            double position;
            switch(titlePosition)
            {
            case 1:
                position = max;
                break;

            case 2:
                position = (min + max) / 2D;
                break;

            default:
                position = min;
                break;
            }
            // The title is a zero-length edge whose name holds the title text. The edge index is
            // not advanced because this is the last edge.
            lines[edge].setPair(vertex, vertex + 1);
            colors[edge] = chartColor;
            super.getEdge(edge).name = title;
            points[vertex].lerpFrom(origin, position, direction);
            points[vertex + 1].copy(points[vertex]);
        }
    }

    public final void expandAxes(double majorStep, double minorStep)
    {
        // Limits are widened only when the step is within 0.5 of the current upper limit, and then
        // to twice the step. For example, a maximum of 11 and a step of 12 give limits 0.1 to 24,
        // set before the value itself.
        if(majorStep >= majorStepScale.max - 0.5D)
            majorStepScale.setLimits(0.1D, 2D * majorStep);
        if(minorStep >= minorStepScale.max - 0.5D)
            minorStepScale.setLimits(0.1D, 2D * minorStep);
        majorStepScale.setValue(majorStep);
        minorStepScale.setValue(minorStep);
    }

    public final void setMajorTickDirection(Vector3 direction)
    {
        majorTickDirection.copy(direction);
        majorTickDirection.normalize();
    }

    public final void setTitle(String s, int position, boolean visible)
    {
        super.setTitle(s);
        showTitle = visible;
        titlePosition = position;
    }

    public final void setTitle(String s)
    {
        setTitle(s, 1, false);
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTickSize(double start, double end, int which)
    {
        if(which == 0)
        {
            tickSizes[0] = start;
            tickSizes[1] = end;
        }
        if(which == 1)
        {
            tickSizes[2] = start;
            tickSizes[3] = end;
        }
    }

    public final void setAxisOffset(double x, double y, double z)
    {
        axisOffset.data[0] = x;
        axisOffset.data[1] = y;
        axisOffset.data[2] = z;
    }

    public final void setGridOffset(double x, double y, double z)
    {
        gridOffset.data[0] = x;
        gridOffset.data[1] = y;
        gridOffset.data[2] = z;
    }

    public final void setScaleMode(int mode)
    {
        fixedSteps = mode == 0;
    }

    public final double getMinorStep()
    {
        return minorStepScale.getValue();
    }

    /**
     * The minor tick direction is derived once here from the axis and major directions; later
     * changes to either do not update it.
     */
    public PlotChart(Vector3 direction, Vector3 majorDirection)
    {
        this(3);
        setAxisDirection(direction);
        setMajorTickDirection(majorDirection);
        minorTickDirection.setCross(axisDirection, majorTickDirection);
    }

    public PlotChart(int dimension)
    {
        super(dimension);
        super.setType(7);
        origin = new Vector3(dimension);
        gridOffset = new Vector3(dimension);
        axisOffset = new Vector3(dimension);
        range = new Vector3(2);
        tickStartPoint = new Vector3(dimension);
        tickEndPoint = new Vector3(dimension);
        basePoint = new Vector3(dimension);
        // Each control is created with this chart as its owner; update compares its source against
        // these same objects.
        majorStepScale = new AxisScale(StringTable.getString(24191), this);
        minorStepScale = new AxisScale(StringTable.getString(24192), this);
        majorTickCounter = new TickAxis(StringTable.getString(24193), this);
        minorTickCounter = new TickAxis(StringTable.getString(24194), this);
        reset();
    }

    public final void setTickCounts(int majorCount, int minorCount)
    {
        majorTickCounter.setValue(majorCount);
        minorTickCounter.setValue(minorCount);
    }

    public final double getRangeMin()
    {
        return range.getComponent(0);
    }

    public final boolean update(Object source)
    {
        if(source == this)
        {
            rebuildPoints();
            return super.update(this);
        }
        if(source == minorStepScale || source == majorStepScale)
        {
            // Both step scales get the upper limit ceil(rangeMax + 0.25), so a range maximum of 10
            // gives limits 0.1 to 11.
            majorStepScale.setLimits(0.1D, Math
                    .ceil(range.getComponent(1) + 0.25D));
            minorStepScale.setLimits(0.1D, Math
                    .ceil(range.getComponent(1) + 0.25D));
            rebuildPoints();
            return super.update(this);
        }
        if(source == majorTickCounter || source == minorTickCounter)
        {
            // Both tick counters are limited to twice the range maximum, truncated to an int, so a
            // maximum of 10 gives 0 to 20.
            int limit = (int)(2D * range.getComponent(1));
            majorTickCounter.setRange(0, limit);
            minorTickCounter.setRange(0, limit);
            rebuildPoints();
            return super.update(this);
        } else
        {
            return super.update(source);
        }
    }

    public final int getMajorTickCount()
    {
        return majorTickCounter.value;
    }

    public final void clearLabels()
    {
        for(int i = 0; i < vertexCapacity; i++)
            if(vertices[i] != null)
                vertices[i].name = "";

        for(int j = 0; j < edgeCapacity; j++)
            if(edges[j] != null)
                edges[j].name = "";

    }

    public final void setOrigin(Vector3 position)
    {
        origin.copy(position);
    }

    public final void setOrigin(double x, double y, double z)
    {
        origin.set(x, y, z);
    }

    public final void setTitlePosition(int position, int horAlign, int xOffset, int yOffset)
    {
        titlePosition = position;
        super.setLabelAttributes(2, xOffset, yOffset, horAlign, 2, 3);
    }

    public final double getMajorStep()
    {
        return majorStepScale.getValue();
    }

    public final void setGridSize(double start, double end, int which)
    {
        switch(which)
        {
        case 0:
            gridSizes[0] = start;
            gridSizes[1] = end;
            break;

        case 1:
            gridSizes[2] = start;
            gridSizes[3] = end;
            break;
        }
    }

    public final double getRangeMax()
    {
        return range.getComponent(1);
    }

    public final void setAxisDirection(Vector3 direction)
    {
        axisDirection.copy(direction);
        axisDirection.normalize();
    }

}
