import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.text.NumberFormat;
import java.util.Vector;

// A class for reading Mathematica graphics objects (Graphics, Graphics3D, SurfaceGraphics, DensityGraphics) from a text stream.
public class MathematicaGraphicsParser {
    /**
     * Set to 2 or 3 by parseStream before each figure is read and forced to 2 while Prolog or
     * Epilog contents are parsed. finishParse later overwrites it with the largest dimension found
     * among a figure's meshes.
     */
    public int dimensions = 0;  // Dimensionality of the figure being parsed
    public boolean isKeyAnimation = false;  // True if input has one or more KeyAnimation or ShowAnimation entries
    public boolean isAnimation = false;  // True if input has one or more Animation entries
    /**
     * Holds one Mesh[] per parsed group of elements. A successful Prolog or Epilog parse pushes
     * its own array ahead of its figure's array, and addGraphic merges such extras into the
     * figure's array, so between figures there is one array per saved state.
     */
    public Vector elementSets;  // Collection of element sets parsed from the source data
    /**
     * parseOption's applyToAll loops and finishParse both walk this many entries of states and the
     * parallel lists, so it must match states.size() whenever an option or the final pass runs.
     */
    public int graphicsCount = 0;  // Number of figures parsed from the source data
    /**
     * Options write into this object while a figure is being read. addGraphic stores it in states
     * and replaces it with a fresh ChartStyle reset by resetState; finishParse later points it at
     * each stored state in turn.
     */
    public ChartStyle currentState;  // Current configuration state being parsed
    public Vector states;  // Collection of configuration states parsed from the source data
    /**
     * Filled by finishParse from the meshes' getBounds results, or set to -10 and 10 on every axis
     * when no mesh reports bounds. orientViewpoint and the 2D camera setup both read these
     * corners.
     */
    public Vector3 boundsMin;  // Lower coordinate bounds for the current element set
    public Vector3 boundsMax;  // Upper coordinate bounds for the current element set
    /**
     * Written in place by the ViewVertical option, stored per figure by addGraphic, and scaled
     * axis by axis by the box size inside orientViewpoint before the roll angle is computed.
     */
    public Vector3 viewVertical;  // Vertical viewing direction vector
    /**
     * viewVerticals, defaultColors, boxColors, boxRatiosList, grayOutputs and blackAndWhiteFlags
     * run parallel to states: addGraphic appends one entry to each for every saved figure, and
     * finishParse reads entry g back into the matching field.
     */
    public Vector viewVerticals;  // Collection of vertical viewing direction vectors from the source data
    public Color defaultColor;  // Default drawing color for the current figure
    public Vector defaultColors;  // Collection of default drawing colors from the source data
    /**
     * Set only by the BoxStyle option. When it is null, addGraphic falls back to defaultColor,
     * then to a colour contrasting with the background.
     */
    public Color boxColor;  // Bounding box color for the current figure
    public Vector boxColors;  // Collection of bounding box colors from the source data
    /**
     * Set by BoxRatios, all zeros for Automatic. It stays null when the option is absent, and
     * addGraphic then records a null entry.
     */
    public Vector3 boxRatios;  // Bounding box aspect ratios for the current figure
    public Vector boxRatiosList;  // Collection of bounding box aspect ratios from the source data
    /**
     * Each entry is an IntArray sized by the brace depth at which its figure was saved: empty at
     * depth 0, [row] at depth 1, and [row, column] deeper.
     */
    public Vector gridPositions;  // Collection of grid coordinates (1D or 2D) from the source data
    /**
     * Advanced by addGraphic for one-dimensional positions and by parseStream whenever a closing
     * brace returns to depth 1; that second case also resets graphicsColumnIndex to 0.
     */
    public int graphicsRowIndex = 0;  // Current row of the figure grid during parsing
    public int graphicsColumnIndex = 0;  // Current column of the figure grid during parsing
    /**
     * Set by the ColorOutput option; when true, applyLighting averages the three lit channels into
     * one gray value.
     */
    public boolean grayOutput = false;  // True if output is reduced to gray levels
    public Vector grayOutputs;  // Collection of color output flags from the source data
    /**
     * Only consulted when grayOutput is true: applyLighting then thresholds the averaged gray to 0
     * or 1.
     */
    public boolean blackAndWhite = false;  // True if gray levels are further reduced to black and white
    public Vector blackAndWhiteFlags;  // Collection of black-and-white flags from the source data
    /**
     * When set, finishParse gives each figure its own state as for animations, and parseElements
     * derives a row and column count from gridPositions.
     */
    public boolean isGraphicsArray = false;  // True if input contains one or more GraphicsArray entries
    /**
     * Built by the last step of parseGraphics and by parseSurfaceGraphics, then pushed onto
     * elementSets; readElements also stores parseElements' result here.
     */
    public Mesh[] currentElements;  // Element set currently being parsed
    /**
     * Filled by finishParse with one row per figure; parseElements may collapse it into a single
     * row holding every mesh before returning row 0.
     */
    public Mesh[][] elementGrid;  // Grid of element sets produced by parsing

    // Read di coordinates enclosed in braces into vec, resizing it to di entries.
    public static boolean readCoordinates(StreamTokenizer s, Vector3 vec, int di) {
        vec.setSize(di);

        try {
            // The first token read is the opening delimiter and its kind is not checked, so a
            // square bracket works as well as a brace; parseRGBColor and parseCMYKColor rely on
            // this to read RGBColor[r, g, b] as if it were a list.
            s.nextToken();
            for (int i = 0; i < di; i++) {
                // readNumber reads the number and pushes back the token after it, so this
                // nextToken consumes the comma or closing delimiter. For {1, 2} with di = 2 the
                // tokens read are '{', 1, ',', 2, '}', and the method returns with the closing '}'
                // as the current token.
                vec.data[i] = readNumber(s);
                s.nextToken();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Skip the directive word at the current token with its bracketed arguments, if any, and
    // read the token after it. At the end of the stream the caller sees TT_EOF.
    private static void skipDirective(StreamTokenizer s) throws IOException {
        // The directive word is current. If the next token is '[', the loop counts brackets until
        // the depth returns to zero and then reads one more token, so Dashing[{0.1, 0.2}] ends
        // with the token after its closing ']' current. For a bare word such as None, the single
        // read already leaves the following token current.
        s.nextToken();
        if (s.ttype == '[') {
            int depth = 1;
            while (depth != 0 && s.ttype != StreamTokenizer.TT_EOF) {
                s.nextToken();
                if (s.ttype == '[')
                    depth++;
                if (s.ttype == ']')
                    depth--;
            }
            s.nextToken();
        }
    }

    // A method for parsing a graphics object. Arguments:
    // s = source stream
    // nested = true for a top-level object whose options follow its primitives; false for Prolog/Epilog contents
    private final boolean parseGraphics(StreamTokenizer s, boolean nested) {
        // Works in three phases. The primitive loop reads directives and primitives into local
        // lists while tracking styles per brace depth; a top-level object then has its option list
        // read; the last step builds up to four shared meshes plus one per Text and pushes them
        // onto elementSets as one array. Returns true only when at least one mesh was built. An
        // exception, an early end of stream or an unexpected token returns false with nothing
        // pushed for this object.
        int i;
        int j;

        try {
            // parseNumbers makes '-' numeric again, so negative coordinates such as -1.5 arrive as
            // single number tokens inside the primitive list. The option phase switches '-' back
            // to ordinary so that "->" splits into '-' and '>'.
            s.parseNumbers();
            // Cleared so that the contrasting default chosen after the options reflects only this
            // object. Prolog and Epilog callers save and restore the field around the recursive
            // call because it is shared.
            defaultColor = null;

            // Colors per nesting level: 0/1 = front/back first SurfaceColor color, 2/3 = front/back second SurfaceColor color,
            // 4/5 = front/back flat color, 6 = edge color
            Vector[] faceColorStacks = new Vector[7];
            // colorStack serves lines, points and circles and, like each faceColorStacks list, is
            // indexed by brace depth. Index 0 starts as null, meaning no colour was set; the
            // mesh-building step replaces null entries with defaults.
            Vector colorStack = new Vector();
            colorStack.addElement(null);  // Push some space on the color stack
            i = 0;
            do {
                faceColorStacks[i] = new Vector();
                faceColorStacks[i].addElement(null);  // Push some space on this stack
            } while (++i <= 5);

            // One shade step entry per depth, 1 at depth 0, later filled from parseSurfaceColor's
            // return value and copied to deeper levels as braces open.
            IntArray frontShadeSteps = new IntArray(1);
            frontShadeSteps.data[0] = 1;
            IntArray backShadeSteps = new IntArray(1);
            backShadeSteps.data[0] = 1;
            faceColorStacks[6] = new Vector();
            faceColorStacks[6].addElement(null);
            // hasSavedColor turns true once any colour directive, FaceForm or raster is seen. Only
            // then does the mesh-building step apply per-primitive colours; otherwise every face
            // gets one default colour.
            boolean hasSavedColor = false;
            boolean hasEdgeColor = false;

            // Array variables
            Vector[] primitiveColors = new Vector[12];

            // primitiveColors gets one list per colour role, filled as primitives are read: slots
            // 0 to 6 take one entry per polygon face, with the same roles as faceColorStacks, slot
            // 7 one per point, 8 one per line, 9 one per disk and 10 one per circle.
            i = 0;
            do {
                primitiveColors[i] = new Vector();
            } while (++i <= 11);
            // vertices holds every polygon-type vertex in reading order and groups holds index
            // lists into it; vertCount is the running offset that makes each new group's indices
            // point at the vertices just added.
            Vector vertices = new Vector();
            Vector groups = new Vector();
            Vector points = new Vector();
            Vector arrows = new Vector();
            Vector polyLines = new Vector();
            Vector circles = new Vector();
            Vector disks = new Vector();
            Vector textList = new Vector();
            Vector textOffsets = new Vector();
            Vector pointSizeList = new Vector();
            Vector3 pointSizeVec = new Vector3(1);

            // File reading variables
            if (dimensions == 3)
                pointSizeVec.data[0] = 0.01;  // Default value for point radius
            else
                pointSizeVec.data[0] = 0.008;  // Default value for point radius
            // Point radii are kept in scaled units: the default 0.01 in 3D or 0.008 in 2D times
            // 200 gives 2.0 or 1.6, and PointSize[0.02] later stores 4.0. AbsolutePointSize values
            // are stored as given.
            pointSizeVec.data[0] *= 200.0;

            boolean isPointSize = false;
            int polyPointCount = 0;
            int groupCount = 0;
            int pointCount = 0;
            int arrowCount = 0;
            int polyLineCount = 0;
            int circleCount = 0;
            int diskCount = 0;
            int textCount = 0;
            boolean isSurfaceBoundaries = false;
            // Polygon edges are drawn by default only in 3D objects; an empty EdgeForm[] switches
            // them off for the whole object.
            if (dimensions != 2)
                isSurfaceBoundaries = true;
            // These thicknesses belong to the whole object rather than a depth: the last
            // Thickness, AbsoluteThickness or EdgeForm thickness read is the one applied.
            double edgeThickness = 1.0D;
            double lineThickness = 1.0D;
            int vertCount = 0;

            // A top-level object must continue with '[' after its head; Prolog and Epilog calls
            // arrive positioned just before the primitive list instead.
            if (nested) {
                s.nextToken();
                if (s.ttype != '[')
                    return false;
            }

            // Step 1: Read graphics primitives from the data stream.
            String skippedText = "";
            // level is the brace depth and the index into every per-depth stack. A single unbraced
            // primitive, as in Graphics[Line[...], opts], is read once and the loop ends at depth
            // 0; a braced list keeps the loop running until the matching '}' brings level back to
            // 0.
            int level = -1;
            do {
                if (level == -1)
                    level = 0;
                s.nextToken();

                // When parseSurfaceGraphics calls this for Prolog or Epilog, the option name is
                // still current, so the first read returns the '-' of "->"; these two reads pass
                // '>' and land on the '{' of the value. The option loop in this method consumes
                // "->" itself before calling.
                if (s.ttype == '-' && !nested) {
                    s.nextToken();  // Skip the two tokens following a leading '-'
                    s.nextToken();
                }

                if (s.ttype == StreamTokenizer.TT_EOF)  // Make sure we haven't reached the end of the file
                    return false;

                // Entering a brace gives the new depth a copy of its parent's styles. When this
                // depth was visited before, its entry is overwritten from the parent rather than
                // appended, so a colour set inside {RGBColor[1,0,0], Line[...]} does not reach a
                // later sibling at the outer depth.
                if (s.ttype == '{') {
                    level++;
                    i = colorStack.size();
                    // colorStack.size() is the deepest depth reached so far plus one, so growth is
                    // needed exactly when this depth is new, and i - 1 then equals level - 1.
                    if (level + 1 > i) {
                        colorStack.addElement(colorStack.elementAt(i - 1));  // Duplicate
                        j = 0;
                        do {
                            faceColorStacks[j].addElement(faceColorStacks[j].elementAt(i - 1));  // Duplicate
                        } while (++j <= 6);
                        // The IntArray and Vector3 stacks are lengthened only on the first visit
                        // to a depth; the three copies after the branch fill the slot in both
                        // cases.
                        frontShadeSteps.setLength(level + 1);
                        backShadeSteps.setLength(level + 1);
                        pointSizeVec.setSize(level + 1);
                    } else {
                        colorStack.setElementAt(colorStack.elementAt(level - 1), level);  // Overwrite
                        j = 0;
                        do {
                            faceColorStacks[j].setElementAt(faceColorStacks[j].elementAt(level - 1), level);  // Overwrite
                        } while (++j <= 6);
                    }
                    frontShadeSteps.data[level] = frontShadeSteps.data[level - 1];
                    backShadeSteps.data[level] = backShadeSteps.data[level - 1];
                    pointSizeVec.data[level] = pointSizeVec.data[level - 1];
                    continue;
                }

                // Leaving a brace only lowers the depth; deeper stack entries stay in place and
                // are overwritten from their parent on the next entry.
                if (s.ttype == '}') {
                    level--;
                    continue;
                }

                if (s.ttype == ',')
                    continue;
                // Anything other than a word, brace or comma at primitive level aborts the whole
                // figure.
                if (s.ttype != StreamTokenizer.TT_WORD)
                    return false;

                // Parse Graphics and Graphics3D primitives
                if ("Polygon".equals(s.sval)) {  // Polygon
                    // Polygon[{{x,y},...}]: these reads pass '[' and the outer '{'. Each pass of
                    // the loop reads a vertex's '{', dimensions numbers each followed by its
                    // separator, then the token after the vertex's '}', which is ',' or the outer
                    // '}' that ends the loop.
                    s.nextToken();
                    s.nextToken();
                    j = 0;
                    while (s.ttype != '}') {
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return false;
                        s.nextToken();
                        Vector3 coordinatesVec = new Vector3(dimensions);
                        for (i = 0; i < dimensions; i++) {
                            coordinatesVec.data[i] = readNumber(s);
                            s.nextToken();
                        }
                        vertices.addElement(coordinatesVec);
                        j++;
                        polyPointCount++;
                        s.nextToken();
                    }

                    // The face lists its vertices by absolute index: three vertices read while
                    // vertCount is 5 give the face {5, 6, 7}, and vertCount becomes 8.
                    IntArray idxVec = new IntArray(j);
                    for (i = 0; i < j; i++) {
                        idxVec.data[i] = vertCount + i;
                    }
                    vertCount += j;
                    groups.addElement(idxVec);
                    groupCount++;

                    // Reads the Polygon's closing ']', so the main loop resumes after it.
                    s.nextToken();
                    i = 0;
                    // One colour entry is pushed per face in every slot 0..6. The face-colour
                    // loops later index primitiveColors[i] by face number, so this must stay one-to-one
                    // with groups.
                    do {
                        primitiveColors[i].addElement(faceColorStacks[i].elementAt(level));
                    } while (++i <= 6);
                } else if ("Point".equals(s.sval)) {  // Point
                    // Point[{x,y}]: this read gives '[', readCoordinates consumes the braced
                    // coordinates, and the read after it takes the closing ']'. The point keeps
                    // the size and colour in force at the current depth.
                    s.nextToken();
                    Vector3 pointVec = new Vector3();
                    if (!readCoordinates(s, pointVec, dimensions))
                        return false;
                    points.addElement(pointVec);
                    pointSizeList.addElement(new Double(pointSizeVec.data[level]));
                    pointCount++;
                    s.nextToken();
                    primitiveColors[7].addElement(colorStack.elementAt(level));
                } else if ("Line".equals(s.sval)) {  // Line
                    // Line[{{x,y},...}]: after '[' and the outer '{', readCoordinates reads each
                    // vertex starting from the token before it, and the following read gives ','
                    // or the outer '}'.
                    s.nextToken();
                    s.nextToken();
                    Vector linePoints = new Vector();
                    j = 0;
                    while (s.ttype != '}') {
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return false;
                        Vector3 coordinatesVec = new Vector3();
                        if (!readCoordinates(s, coordinatesVec, dimensions))
                            return false;
                        linePoints.addElement(coordinatesVec);
                        j++;
                        s.nextToken();
                    }
                    // Each Line becomes its own small Mesh only to carry its vertices; the
                    // mesh-building step copies them into one shared line set and uses the vertex
                    // count as the length of that line's edge.
                    Mesh polyLine = new Mesh();
                    polyLine.setDimension(dimensions);
                    polyLine.setVertexCountFixed(j);
                    for (i = 0; i < j; i++) {
                        polyLine.setVertex(i, (Vector3) linePoints.elementAt(i));
                    }
                    polyLineCount++;
                    polyLines.addElement(polyLine);
                    s.nextToken();
                    primitiveColors[8].addElement(colorStack.elementAt(level));
                } else if ("Arrow".equals(s.sval)) {  // Arrow
                    // Arrow[{x1,y1},{x2,y2}]: reads '[', the tail, the separating ',' and the
                    // head, then skips any further arguments up to the closing ']'. No colour
                    // entry is recorded, and the arrow mesh is filled black.
                    s.nextToken();
                    Vector3[] arrowVecs = new Vector3[2];
                    arrowVecs[0] = new Vector3(dimensions);
                    if (!readCoordinates(s, arrowVecs[0], dimensions))
                        return false;
                    s.nextToken();
                    arrowVecs[1] = new Vector3(dimensions);
                    if (!readCoordinates(s, arrowVecs[1], dimensions))
                        return false;

                    arrows.addElement(arrowVecs);
                    while (s.ttype != ']') {  // Skip everything up to the next ']'
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return false;
                        s.nextToken();
                    }
                    arrowCount++;
                } else if ("Circle".equals(s.sval)) {  // Circle
                    // Circles and disks are accepted only in 2D objects; in any other object they
                    // fail the whole object.
                    if (dimensions != 2)
                        return false;
                    s.nextToken();
                    Vector3 vecEllipse = new Vector3();
                    if (!readCoordinates(s, vecEllipse, 2))
                        return false;
                    // The centre is read as two values, then the vector is widened to four so rx
                    // and ry fit at indices 2 and 3, and to six when start and end angles follow.
                    vecEllipse.setSize(4);

                    // Reads the ',' after the centre, then either the radius number or the '{' of
                    // a radius pair.
                    s.nextToken();
                    s.nextToken();

                    // A bare number gives equal radii.
                    // "Circle[{0,0}, 2]" yields rx = ry = 2, whereas "{2,1}" yields rx = 2 and ry
                    // = 1.
                    if (s.ttype == StreamTokenizer.TT_NUMBER) {  // Radius is a single number
                        // pushBack lets readNumber re-read the radius together with any exponent
                        // that follows it.
                        s.pushBack();
                        vecEllipse.data[2] = readNumber(s);
                        vecEllipse.data[3] = vecEllipse.data[2];
                    } else {
                        // The current token is '{', so readNumber reads rx, the next read gives
                        // ',', then ry, then the pair's closing '}'.
                        vecEllipse.data[2] = readNumber(s);
                        s.nextToken();
                        vecEllipse.data[3] = readNumber(s);
                        s.nextToken();
                    }
                    // Reads ',' when angles follow, otherwise the Circle's closing ']'.
                    s.nextToken();

                    // For Circle[{0,0}, 1, {0, 1.57}] the tokens after ',' are '{', 0, ',', 1.57,
                    // '}', ']', leaving ']' current, and the vector becomes {0, 0, 1, 1, 0, 1.57}.
                    if (s.ttype == ',') {  // Read start and end angles
                        vecEllipse.setSize(6);
                        s.nextToken();
                        vecEllipse.data[4] = readNumber(s);
                        s.nextToken();
                        vecEllipse.data[5] = readNumber(s);
                        s.nextToken();
                        s.nextToken();
                    }

                    circleCount++;
                    circles.addElement(vecEllipse);
                    primitiveColors[10].addElement(colorStack.elementAt(level));
                } else if ("Disk".equals(s.sval)) {  // Filled Circle
                    if (dimensions != 2)
                        return false;
                    s.nextToken();
                    Vector3 vecEllipseFilled = new Vector3();
                    if (!readCoordinates(s, vecEllipseFilled, 2))
                        return false;
                    vecEllipseFilled.setSize(4);

                    s.nextToken();
                    s.nextToken();

                    if (s.ttype == StreamTokenizer.TT_NUMBER) {  // Radius is a single number
                        s.pushBack();
                        vecEllipseFilled.data[2] = readNumber(s);
                        vecEllipseFilled.data[3] = vecEllipseFilled.data[2];
                    } else {
                        vecEllipseFilled.data[2] = readNumber(s);
                        s.nextToken();
                        vecEllipseFilled.data[3] = readNumber(s);
                        s.nextToken();
                    }
                    s.nextToken();

                    if (s.ttype == ',') {  // Read start and end angles
                        vecEllipseFilled.setSize(6);
                        s.nextToken();
                        vecEllipseFilled.data[4] = readNumber(s);
                        s.nextToken();
                        vecEllipseFilled.data[5] = readNumber(s);
                        s.nextToken();
                        s.nextToken();
                    }

                    diskCount++;
                    disks.addElement(vecEllipseFilled);
                    // A disk takes its fill from face colour slot 0, which flat colours also set
                    // in 2D objects. Each disk becomes one face placed after all polygon faces
                    // when the meshes are built.
                    primitiveColors[9].addElement(faceColorStacks[0].elementAt(level));
                } else if ("Rectangle".equals(s.sval)) {  // Filled Rectangle
                    // Rectangle[{x1,y1},{x2,y2}] reads both corners; a ']' right after them means
                    // a plain rectangle, while a third argument sends it to the skip branch.
                    s.nextToken();
                    Vector3 vertex1 = new Vector3();
                    if (!readCoordinates(s, vertex1, 2))
                        return false;
                    s.nextToken();
                    Vector3 vertex2 = new Vector3();
                    if (!readCoordinates(s, vertex2, 2))
                        return false;

                    s.nextToken();
                    if (s.ttype == ']') {  // Load the rectangle as a set of four polygon vertices
                        if (dimensions != 2)
                            return false;

                        IntArray newIdxVec = new IntArray(4);
                        i = 0;
                        do {
                            newIdxVec.data[i] = vertCount + i;
                        } while (++i < 4);
                        groups.addElement(newIdxVec);
                        groupCount++;

                        // The four corners go round the box: for {0,0} and {2,1} they are (0,0),
                        // (2,0), (2,1), (0,1), with indices vertCount to vertCount + 3.
                        Vector3[] quadPoint = new Vector3[4];
                        quadPoint[0] = vertex1;
                        quadPoint[1] = new Vector3(vertex2.data[0], vertex1.data[1]);
                        quadPoint[2] = vertex2;
                        quadPoint[3] = new Vector3(vertex1.data[0], vertex2.data[1]);
                        i = 0;
                        do {
                            vertices.addElement(quadPoint[i]);
                        } while (++i < 4);
                        polyPointCount += 4;
                        vertCount += 4;
                        // Like a polygon, the rectangle adds one face colour entry per slot,
                        // keeping those lists aligned with groups.
                        i = 0;
                        do {
                            primitiveColors[i].addElement(faceColorStacks[i].elementAt(level));
                        } while (++i <= 6);
                    } else {  // We need to skip this object
                        // Rectangles that cannot be drawn are rebuilt as text in skippedText
                        // while they are skipped. Nothing in this method reads skippedText
                        // afterwards.
                        skippedText = skippedText + "Rectangle[{" + vertex1.data[0] + "," + vertex1.data[1] + "},{" + vertex2.data[0] + "," + vertex2.data[1] + "}" + s.sval;
                        j = 1;
                        while (j != 0) {
                            if (s.ttype == StreamTokenizer.TT_EOF)
                                return false;
                            s.nextToken();
                            if (s.ttype == ']') {
                                j--;
                                skippedText = skippedText + "]";
                            }
                            if (s.ttype == '[') {
                                j++;
                                skippedText = skippedText + "[";
                            }
                            if (s.ttype == StreamTokenizer.TT_WORD)
                                skippedText = skippedText + s.sval;
                            else if (s.ttype == StreamTokenizer.TT_NUMBER) {
                                s.pushBack();
                                skippedText = skippedText + Double.toString(readNumber(s));
                            } else if (s.ttype == '{')
                                skippedText = skippedText + "{";
                            else if (s.ttype == '}')
                                skippedText = skippedText + "}";
                            else if (s.ttype == ',')
                                skippedText = skippedText + ",";
                            else if (s.ttype == '*')
                                skippedText = skippedText + "*";
                            else if (s.ttype == '^')
                                skippedText = skippedText + "^";
                        }
                    }
                } else if ("Raster".equals(s.sval) || "RasterArray".equals(s.sval)) {  // Raster or RasterArray
                    boolean isRaster = false;
                    if ("Raster".equals(s.sval))
                        isRaster = true;
                    s.nextToken();
                    int height = -1;
                    int width = 0;
                    double xMin = 0.0D;
                    double yMin = 0.0D;
                    double xMax = 0.0D;
                    double yMax = 0.0D;

                    // Raster[{{v,...},...}, {{xmin,ymin},{xmax,ymax}}, {vmin,vmax}] and
                    // RasterArray share this layout; after this read the current token is the
                    // outer '{' of the value lists.
                    s.nextToken();
                    if (isRaster) {  // Load a raster image

                        // Read the gray value for each pixel into a temporary list
                        Vector pixelColors = new Vector();
                        boolean isGrayScale = false;
                        // Each inner list is read in order; j counts its entries. height records
                        // the entry count of the first inner list and width the number of lists,
                        // so the entries of an inner list run along x in the facet grid below. An
                        // inner list of a different length fails the object.
                        while (s.ttype != '}') {
                            j = 0;
                            s.nextToken();
                            while (s.ttype != '}') {
                                if (s.ttype == StreamTokenizer.TT_EOF)
                                    return false;
                                pixelColors.addElement(new Double(readNumber(s)));
                                s.nextToken();
                                j++;
                            }
                            if (height == -1)
                                height = j;
                            if (j != height)
                                return false;
                            width++;
                            s.nextToken();
                        }

                        // Now read x and y ranges and the value range, if they exist
                        s.nextToken();
                        // The range consumes '{', '{', xmin, ',', ymin, '}', ',', '{', xmax, ',',
                        // ymax, '}', '}', and the last read leaves either ',' before a value range
                        // or the closing ']'.
                        if (s.ttype == ',') {
                            s.nextToken();
                            s.nextToken();
                            xMin = readNumber(s);
                            s.nextToken();
                            yMin = readNumber(s);
                            s.nextToken();
                            s.nextToken();
                            s.nextToken();
                            xMax = readNumber(s);
                            s.nextToken();
                            yMax = readNumber(s);
                            s.nextToken();
                            s.nextToken();
                            s.nextToken();

                            // Now read the value range for the gray levels, if it's available
                            if (s.ttype == ',') {
                                // With a value range each value maps to (v - vmin) / (vmax -
                                // vmin), clamped to 0..1: for {0, 10}, 5 gives gray 0.5 and 12
                                // gives 1. Pixels are visited in the order their facets are
                                // created below, so colour k belongs to facet k.
                                s.nextToken();
                                double minVal = readNumber(s);
                                s.nextToken();
                                double valRange = readNumber(s) - minVal;

                                s.nextToken();
                                for (j = 0; j < width; j++) {
                                    for (i = 0; i < height; i++) {
                                        double grayLevel = (((Double) pixelColors.elementAt((j * height) + i)).doubleValue() - minVal) / valRange;
                                        if (grayLevel > 1.0D)
                                            grayLevel = 1.0D;
                                        if (grayLevel < 0.0D)
                                            grayLevel = 0.0D;
                                        Color bwColor = new Color((float) grayLevel, (float) grayLevel, (float) grayLevel);
                                        // Each pixel pushes one colour into slots 0 to 5 and the
                                        // edge colour into slot 6, the same count the facet loop
                                        // adds to groups, which keeps faces and colour entries
                                        // aligned.
                                        int k = 0;
                                        do {
                                            primitiveColors[k].addElement(bwColor);
                                        } while (++k <= 5);
                                        primitiveColors[6].addElement(faceColorStacks[6].elementAt(level));
                                    }
                                }
                                isGrayScale = true;
                                s.nextToken();
                            }
                        } else {
                            // Without a range the image spans 0..height on x and 0..width on y,
                            // one unit per cell.
                            xMin = 0.0D;
                            yMin = 0.0D;
                            xMax = height;
                            yMax = width;
                        }

                        // Paint the raster image if no value range was given
                        if (!isGrayScale) {
                            // Without a value range the raw values serve directly as gray levels,
                            // clamped to 0..1.
                            for (j = 0; j < width; j++) {
                                for (i = 0; i < height; i++) {
                                    double grayLevel = ((Double) pixelColors.elementAt((j * height) + i)).doubleValue();
                                    if (grayLevel > 1.0D) grayLevel = 1.0D;
                                    if (grayLevel < 0.0D) grayLevel = 0.0D;
                                    Color bwColor = new Color((float) grayLevel, (float) grayLevel, (float) grayLevel);
                                    int k = 0;
                                    do {
                                        primitiveColors[k].addElement(bwColor);
                                    } while (++k <= 5);
                                    primitiveColors[6].addElement(faceColorStacks[6].elementAt(level));
                                }
                            }
                        }
                    } else {  // Load a color raster image

                        // Read the color value for each pixel into a temporary list
                        Vector pixelColors = new Vector();
                        while (s.ttype != '}') {
                            j = 0;
                            s.nextToken();
                            while (s.ttype != '}') {
                                if (s.ttype == StreamTokenizer.TT_EOF)
                                    return false;
                                // Each entry is a colour expression: this read lands on its head
                                // word, parseColor consumes it up to its ']', and the next read
                                // gives ',' or the inner list's '}'.
                                s.nextToken();

                                pixelColors.addElement(parseColor(s));
                                s.nextToken();
                                j++;
                            }
                            if (height == -1)
                                height = j;
                            if (j != height)
                                return false;
                            width++;
                            s.nextToken();
                        }

                        // Now read x and y ranges, if they exist
                        s.nextToken();
                        if (s.ttype == ',') {
                            s.nextToken();
                            s.nextToken();
                            xMin = readNumber(s);
                            s.nextToken();
                            yMin = readNumber(s);
                            s.nextToken();
                            s.nextToken();
                            s.nextToken();
                            xMax = readNumber(s);
                            s.nextToken();
                            yMax = readNumber(s);
                            s.nextToken();
                            s.nextToken();
                            s.nextToken();
                        } else {
                            xMin = 0.0D;
                            yMin = 0.0D;
                            xMax = height;
                            yMax = width;
                        }

                        // Paint the raster image
                        for (j = 0; j < width; j++) {
                            for (i = 0; i < height; i++) {
                                Color rasterColor = (Color) pixelColors.elementAt((j * height) + i);
                                int k = 0;
                                do {
                                    primitiveColors[k].addElement(rasterColor);
                                } while (++k <= 5);
                                primitiveColors[6].addElement(faceColorStacks[6].elementAt(level));
                            }
                        }
                    }

                    // Create polygons to paint the raster as colored facets
                    double stepX = (xMax - xMin) / height;
                    // Vertex (i, j) sits at xMin + i*stepX, yMin + j*stepY with index j*(height+1)
                    // + i. Two entries per list and one list on the default range add 6 vertices
                    // and the faces {0,3,4,1} and {1,4,5,2}, offset by vertCount.
                    double stepY = (yMax - yMin) / width;
                    for (j = 0; j <= width; j++) {
                        for (i = 0; i <= height; i++) {
                            vertices.addElement(new Vector3(xMin + i * stepX, yMin + j * stepY));
                        }
                    }
                    polyPointCount += (height + 1) * (width + 1);

                    for (j = 0; j < width; j++) {
                        for (i = 0; i < height; i++) {
                            IntArray newIdxVec = new IntArray(4);
                            newIdxVec.data[0] = vertCount + (j * (height + 1)) + i;
                            newIdxVec.data[1] = vertCount + ((j + 1) * (height + 1)) + i;
                            newIdxVec.data[2] = vertCount + ((j + 1) * (height + 1)) + i + 1;
                            newIdxVec.data[3] = vertCount + (j * (height + 1)) + i + 1;
                            groups.addElement(newIdxVec);
                        }
                    }
                    groupCount += (height * width);
                    vertCount += (height + 1) * (width + 1);
                    // Marks per-face colours as present so the mesh-building step uses the pixel
                    // colours instead of one default.
                    hasSavedColor = true;
                } else if ("Cuboid".equals(s.sval)) {  // Cuboid
                    // Cuboid[{x,y,z}] or Cuboid[{x,y,z},{x,y,z}] in 3D only. After the first
                    // corner the next token is ',' when a second corner follows, and
                    // readCoordinates then reads on from that comma.
                    if (dimensions != 3)
                        return false;
                    s.nextToken();
                    Vector3 vertex1 = new Vector3();
                    if (!readCoordinates(s, vertex1, 3))
                        return false;
                    s.nextToken();
                    Vector3 vertex2 = new Vector3();
                    if (s.ttype == ',') {  // Read the opposite corner
                        if (!readCoordinates(s, vertex2, 3))
                            return false;
                        s.nextToken();
                    } else {  // Only one corner given: a unit cube
                        // The opposite corner is the first one plus 1 on each axis, so {2,0,0}
                        // gives {3,1,1}.
                        vertex2 = Vector3.copyOf(vertex1);
                        if (vertex2.data != null && vertex2.data.length != 0) {
                            for (i = 0; i < vertex2.data.length; i++) {
                                vertex2.data[i] += 1.0D;
                            }
                        }
                    }

                    // Populate the groups array with 6 quadrilateral facets
                    IntArray[] groupIdxVec = new IntArray[6];
                    // Faces index the eight corners built below: 0 to 3 share the first corner's y
                    // and 4 to 7 the second's, so faces 2 and 3 are the two y sides and the other
                    // four join them. The vertex order in quadPoint must match these indices.
                    groupIdxVec[0] = new IntArray(vertCount, vertCount + 4, vertCount + 5, vertCount + 1);
                    groupIdxVec[1] = new IntArray(vertCount + 3, vertCount + 2, vertCount + 6, vertCount + 7);
                    groupIdxVec[2] = new IntArray(vertCount, vertCount + 1, vertCount + 2, vertCount + 3);
                    groupIdxVec[3] = new IntArray(vertCount + 4, vertCount + 7, vertCount + 6, vertCount + 5);
                    groupIdxVec[4] = new IntArray(vertCount + 1, vertCount + 5, vertCount + 6, vertCount + 2);
                    groupIdxVec[5] = new IntArray(vertCount, vertCount + 3, vertCount + 7, vertCount + 4);
                    i = 0;
                    do {
                        groups.addElement(groupIdxVec[i]);
                    } while (++i < 6);
                    groupCount += 6;
                    vertCount += 8;

                    // Corners 0 to 3 go round the x-z rectangle at the first y, and 4 to 7 repeat
                    // the same x-z positions at the second y, in the order 0, 4, 5, 1 pairing
                    // them.
                    Vector3[] quadPoint = new Vector3[8];
                    quadPoint[0] = vertex1;
                    quadPoint[1] = new Vector3(vertex2.data[0], vertex1.data[1], vertex1.data[2]);
                    quadPoint[2] = new Vector3(vertex2.data[0], vertex1.data[1], vertex2.data[2]);
                    quadPoint[3] = new Vector3(vertex1.data[0], vertex1.data[1], vertex2.data[2]);
                    quadPoint[4] = new Vector3(vertex1.data[0], vertex2.data[1], vertex1.data[2]);
                    quadPoint[5] = new Vector3(vertex2.data[0], vertex2.data[1], vertex1.data[2]);
                    quadPoint[6] = vertex2;
                    quadPoint[7] = new Vector3(vertex1.data[0], vertex2.data[1], vertex2.data[2]);
                    i = 0;
                    do {
                        vertices.addElement(quadPoint[i]);
                    } while (++i < 8);
                    polyPointCount += 8;
                    // Six face colour entries per slot, one per face just added, keep
                    // primitiveColors aligned with groups.
                    j = 0;
                    do {
                        i = 0;
                        do {
                            primitiveColors[i].addElement(faceColorStacks[i].elementAt(level));
                        } while (++i <= 6);
                    } while (++j < 6);
                } else if ("Text".equals(s.sval)) {  // Text
                    // Text[label, {coords}, {offset}]: readLabel consumes the label, then the
                    // coordinates are read; a braced third argument becomes the offset, which
                    // otherwise stays {0, 0}. Whatever remains up to the closing ']' is skipped.
                    s.nextToken();
                    String labelStr = readLabel(s);
                    s.nextToken();
                    Vector3 textCoordVec = new Vector3();
                    readCoordinates(s, textCoordVec, dimensions);
                    s.nextToken();
                    Vector3 offsetVec = new Vector3(0.0D, 0.0D);
                    if (s.ttype == ',') {
                        s.nextToken();
                        if (s.ttype == '{') {
                            s.pushBack();
                            readCoordinates(s, offsetVec, 2);
                        } else {
                            // Pushing back leaves the token for the skip loop below, which stops
                            // at the ']' that balances the Text '['.
                            s.pushBack();
                        }
                    } else {
                        s.pushBack();
                    }
                    textOffsets.addElement(offsetVec);

                    j = 1;
                    while (j != 0) {  // Skip to the end of the Text object
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return false;
                        s.nextToken();
                        if (s.ttype == '[')
                            j++;
                        if (s.ttype == ']')
                            j--;
                    }

                    Vector textVec = new Vector();
                    textVec.addElement(labelStr);
                    textVec.addElement(textCoordVec);
                    textList.addElement(textVec);
                    textCount++;
                } else if ("PointSize".equals(s.sval)) {  // Relative PointSize
                    s.nextToken();
                    isPointSize = true;
                    // Stored for the current depth only and scaled by 200 like the default, so
                    // PointSize[0.01] gives 2.0; AbsolutePointSize below stores its value as
                    // given.
                    pointSizeVec.data[level] = 200.0 * readNumber(s);
                    s.nextToken();

                } else if ("AbsolutePointSize".equals(s.sval)) {  // Absolute PointSize
                    s.nextToken();
                    isPointSize = true;
                    pointSizeVec.data[level] = readNumber(s);
                    s.nextToken();
                } else if ("RGBColor".equals(s.sval) || "GrayLevel".equals(s.sval) || "Hue".equals(s.sval) || "CMYKColor".equals(s.sval)) {  // Flat color
                    // A flat colour sets the line and point colour and the flat front and back
                    // face colours at this depth. In 2D it also overwrites surface slots 0 to 3,
                    // so 2D faces look the same whichever slots the mesh-building step reads; in
                    // 3D those slots keep any SurfaceColor.
                    hasSavedColor = true;
                    Color c = parseColor(s);
                    colorStack.setElementAt(c, level);
                    i = 4;
                    do {
                        faceColorStacks[i].setElementAt(c, level);
                    } while (++i <= 5);

                    if (dimensions != 3) {
                        i = 0;
                        do {
                            faceColorStacks[i].setElementAt(c, level);
                        } while (++i <= 3);
                        frontShadeSteps.data[level] = 1;
                        backShadeSteps.data[level] = 1;
                    }

                } else if ("SurfaceColor".equals(s.sval)) {  // Surface color
                    // SurfaceColor[c1, c2, n] puts c1 in slots 0 and 1 and c2 in slots 2 and 3,
                    // for front and back alike; parseSurfaceColor returns n, or 1 when it is
                    // absent.
                    hasSavedColor = true;
                    Color[] cPair = new Color[2];
                    frontShadeSteps.data[level] = parseSurfaceColor(s, cPair);
                    Color c = cPair[0];
                    Color e = cPair[1];
                    backShadeSteps.data[level] = frontShadeSteps.data[level];
                    i = 0;
                    do {
                        faceColorStacks[i].setElementAt(c, level);
                    } while (++i <= 1);
                    i = 2;
                    do {
                        faceColorStacks[i].setElementAt(e, level);
                    } while (++i <= 3);
                } else if ("EdgeForm".equals(s.sval)) {
                    // Reads '[' and the first argument; an immediate ']' means EdgeForm[] and
                    // hides polygon edges. Otherwise the words inside are handled one by one until
                    // the closing ']', and other tokens such as braces are stepped over.
                    s.nextToken();
                    s.nextToken();
                    if (s.ttype == ']')  // No edge form at all
                        isSurfaceBoundaries = false;
                    while (s.ttype != ']') {
                        if (s.ttype == StreamTokenizer.TT_WORD) {
                            if ("RGBColor".equals(s.sval) || "CMYKColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval)) {
                                hasSavedColor = true;
                                hasEdgeColor = true;
                                Color c = parseColor(s);
                                // The edge colour is written at index 0, not at the current depth,
                                // so it is one colour for the whole object and the last EdgeForm
                                // colour read is the one applied to the faces.
                                faceColorStacks[6].setElementAt(c, 0);
                                s.nextToken();
                                continue;
                            }
                            if ("Thickness".equals(s.sval)) {
                                s.nextToken();
                                // This EdgeForm thickness ends up in the polygon set via
                                // setLightRadius below. A relative thickness is scaled by 200.
                                edgeThickness = 200.0 * readNumber(s);  // Thickness is relative to the plot size
                                // Thickness[t] is read as '[', t, ']' plus one more token, which
                                // leaves the next argument or EdgeForm's closing ']' current, just
                                // as the colour branch does.
                                s.nextToken();
                                s.nextToken();
                            } else if ("AbsoluteThickness".equals(s.sval)) {
                                s.nextToken();
                                edgeThickness = readNumber(s);
                                s.nextToken();
                                s.nextToken();
                            } else {  // Any other directive, such as Dashing or None
                                skipDirective(s);
                            }
                            continue;
                        }
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return false;
                        s.nextToken();
                    }
                } else if ("Thickness".equals(s.sval)) {
                    // Thickness[t] outside EdgeForm sets the width of every Line and Circle in
                    // this object, scaled by 200, so Thickness[0.005] gives 1.0.
                    s.nextToken();
                    lineThickness = 200.0 * readNumber(s);
                    s.nextToken();
                } else if ("AbsoluteThickness".equals(s.sval)) {
                    // AbsoluteThickness is used unscaled for the same line width.
                    s.nextToken();
                    lineThickness = readNumber(s);
                    s.nextToken();
                } else if ("FaceForm".equals(s.sval)) {
                    // FaceForm[front] or FaceForm[front, back]: these reads pass '[' and land on
                    // the front colour's head word. A SurfaceColor front fills surface slots 0 and
                    // 2; a flat colour fills slot 4.
                    s.nextToken();
                    s.nextToken();
                    hasSavedColor = true;
                    boolean isSurface = true;
                    if ("SurfaceColor".equals(s.sval)) {
                        Color[] cPair = new Color[2];
                        frontShadeSteps.data[level] = parseSurfaceColor(s, cPair);
                        Color c = cPair[0];
                        Color e = cPair[1];
                        faceColorStacks[0].setElementAt(c, level);
                        faceColorStacks[2].setElementAt(e, level);
                    } else {
                        isSurface = false;
                        Color c = parseColor(s);
                        faceColorStacks[4].setElementAt(c, level);
                    }
                    // After the front colour the next token is ',' when a back colour follows.
                    // Without one the back slots copy the front, so FaceForm[GrayLevel[0.5]]
                    // colours both sides gray.
                    s.nextToken();
                    if (s.ttype == ',') {  // Read back face color
                        s.nextToken();
                        if ("SurfaceColor".equals(s.sval)) {
                            Color[] cPair = new Color[2];
                            backShadeSteps.data[level] = parseSurfaceColor(s, cPair);
                            Color c = cPair[0];
                            Color e = cPair[1];
                            faceColorStacks[1].setElementAt(c, level);
                            faceColorStacks[3].setElementAt(e, level);
                        } else {
                            Color c = parseColor(s);
                            faceColorStacks[5].setElementAt(c, level);
                        }
                        s.nextToken();
                    } else {
                        if (isSurface) {
                            faceColorStacks[1].setElementAt(faceColorStacks[0].elementAt(level), level);
                            faceColorStacks[3].setElementAt(faceColorStacks[2].elementAt(level), level);
                            backShadeSteps.data[level] = frontShadeSteps.data[level];
                        } else {
                            faceColorStacks[5].setElementAt(faceColorStacks[4].elementAt(level), level);
                        }
                    }
                } else {  // Undefined item; read forward until we reach concluding "]"
                    // Unknown primitives must be followed by '['. They are skipped by bracket
                    // counting, with their text appended to skippedText.
                    String skipped = skippedText + s.sval;
                    // Directives such as Dashing[{0.1}] are passed over this way; a bare word such
                    // as Automatic fails the whole object.
                    s.nextToken();
                    if (s.ttype != '[')
                        return false;
                    j = 1;
                    skippedText = skipped + "[";
                    while (j != 0) {
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return false;
                        s.nextToken();
                        if (s.ttype == ']') {
                            j--;
                            skippedText = skippedText + "]";
                        }
                        if (s.ttype == '[') {
                            j++;
                            skippedText = skippedText + "[";
                        }
                        if (s.ttype == StreamTokenizer.TT_WORD)
                            skippedText = skippedText + s.sval;
                        else if (s.ttype == StreamTokenizer.TT_NUMBER) {
                            s.pushBack();
                            skippedText = skippedText + Double.toString(readNumber(s));
                        } else if (s.ttype == '{')
                            skippedText = skippedText + "{";
                        else if (s.ttype == '}')
                            skippedText = skippedText + "}";
                        else if (s.ttype == ',')
                            skippedText = skippedText + ",";
                        else if (s.ttype == '*')
                            skippedText = skippedText + "*";
                        else if (s.ttype == '^')
                            skippedText = skippedText + "^";
                    }
                }
            }
            while (level != 0);  // Done reading graphics primitives

            boolean hasShading = true;
            boolean hasVisibility = true;

            // Step 1a: Parse the graphics object for options
            if (nested) {
                // The primitive list ended on its '}', so switching '-' to ordinary now makes each
                // option's "->" arrive as '-' then '>'. j counts the object's own '[' and drops to
                // 0 at its closing ']'.
                s.ordinaryChar('-');
                s.nextToken();
                j = 1;
                while (j != 0) {
                    if (s.ttype == StreamTokenizer.TT_EOF)
                        return false;
                    if (s.ttype == ']')
                        j--;
                    if (s.ttype == '[')
                        j++;
                    if (s.ttype == StreamTokenizer.TT_WORD) {  // Parse the option
                        // parseOption may call parseNumbers to read negative values, so '-' is
                        // made ordinary again after each recognised option.
                        if (parseOption(s))
                            s.ordinaryChar('-');  // Back to using '-' as an ordinary character
                        else if ("Prolog".equals(s.sval) || "Epilog".equals(s.sval)) {
                            // Prolog or Epilog contents are parsed as a 2D list whose meshes enter
                            // elementSets as a separate entry before this object's own entry is
                            // pushed; addGraphic later joins them. dimensions and defaultColor are
                            // shared fields, hence saved and restored around the call.
                            s.nextToken();
                            s.nextToken();
                            int savedDimensions = dimensions;
                            Color savedDefaultColor = defaultColor;  // and so is its default colour
                            dimensions = 2;
                            if (parseGraphics(s, false))
                                graphicsCount++;
                            dimensions = savedDimensions;
                            defaultColor = savedDefaultColor;
                        } else if ("HiddenSurface".equals(s.sval)) {
                            // HiddenSurface -> False: the value is the third token after the
                            // option name, past '-' and '>'. Any value other than True counts as
                            // false, and Shading below reads the same way.
                            s.nextToken();
                            s.nextToken();
                            s.nextToken();
                            if ("True".equals(s.sval))
                                hasVisibility = true;
                            else
                                hasVisibility = false;
                        } else if ("Shading".equals(s.sval)) {
                            s.nextToken();
                            s.nextToken();
                            s.nextToken();
                            if ("True".equals(s.sval))
                                hasShading = true;
                            else
                                hasShading = false;
                        }
                    }
                    // Reads the next token. The loop also reads once past the closing ']', and the
                    // pushBack after it returns that token to the caller.
                    s.nextToken();
                }
                s.pushBack();
            }
            // The background falls back to white when no option set one.
            if (currentState.background == null) {
                currentState.background = Color.white;
            }
            // Each channel of the contrasting default is 255 when the background channel is below
            // 127 and 0 otherwise: white gives black, black gives white, and (200, 50, 100) gives
            // (0, 255, 255).
            if (defaultColor == null) {
                Color background = currentState.background;
                if (background != null) {  // Pick a color contrasting with the background
                    int blue = 0;
                    int green = 0;
                    int red = 0;
                    if (background.getRed() < 127)
                        red = 255;
                    if (background.getBlue() < 127)
                        blue = 255;
                    if (background.getGreen() < 127)
                        green = 255;
                    defaultColor = new Color(red, green, blue);
                }
            }
            // Top-level 2D objects switch the lighting flag off, which makes the faces use the
            // flat colour slots and lets the default colour fill them.
            if (dimensions < 3 && nested)
                currentState.setFlagOption(22, false);


            // Step 2: Initialize elements according to the list of elements read from the source file.
            int elementTotal = 0;
            // One mesh for all polygon-type primitives and disks, one for points, one for arrows,
            // one for lines and circles, and one per Text. They are stored in the order polygons,
            // points, texts, arrows, lines, with level reused as the next free index.
            if (groupCount != 0 || diskCount != 0)
                elementTotal++;
            if (pointCount != 0)
                elementTotal++;
            if (arrowCount != 0)
                elementTotal++;
            if (polyLineCount != 0 || circleCount != 0)
                elementTotal++;
            elementTotal += textCount;
            currentElements = new Mesh[elementTotal];
            level = 0;  // Index of the next element to store
            if (groupCount != 0 || diskCount != 0) {  // If we have polygons

                // First, initialize the vertex list
                int sides = 72;  // Number of vertices per disk
                // Each disk becomes 72 vertices appended after all polygon vertices, so disk i
                // starts at polyPointCount + 72*i.
                Mesh polyFill = new Mesh();
                polyFill.setType(33);
                polyFill.setDimension(dimensions);
                polyFill.setVertexCountFixed(polyPointCount + diskCount * sides);
                for (i = 0; i < polyPointCount; i++) {
                    polyFill.setVertex(i, (Vector3) vertices.elementAt(i));
                }

                // Then prepare the disks for rendering as polygons
                for (i = 0; i < diskCount; i++) {
                    Vector3 ellipse = (Vector3) disks.elementAt(i);
                    // A full disk places vertex j at angle j*2π/72, every 5 degrees. A sector uses
                    // the centre as its first vertex and 71 arc points from start to end angle in
                    // 70 equal steps, so the last point lands on the end angle; from 0 to π/2 each
                    // step is π/140.
                    if (ellipse.size() == 4) {  // A full disk
                        for (j = 0; j < sides; j++) {
                            polyFill.setVertex(polyPointCount + i * sides + j,
                                    new Vector3(ellipse.data[0] + Math.cos(j * 2.0D * Math.PI / sides) * ellipse.data[2],
                                    ellipse.data[1] + Math.sin(j * 2.0D * Math.PI / sides) * ellipse.data[3]));
                        }
                    } else {  // A sector: the center followed by points on the arc
                        polyFill.setVertex(polyPointCount + i * sides, new Vector3(ellipse.data[0], ellipse.data[1]));
                        for (j = 0; j < sides - 1; j++) {
                            polyFill.setVertex(polyPointCount + i * sides + j + 1,
                                    new Vector3(ellipse.data[0]
                                    + Math.cos(ellipse.data[4] + (ellipse.data[5] - ellipse.data[4]) * j / (sides - 2)) * ellipse.data[2],
                                    ellipse.data[1]
                                    + Math.sin(ellipse.data[4] + (ellipse.data[5] - ellipse.data[4]) * j / (sides - 2)) * ellipse.data[3]));
                        }
                    }
                }

                // Then initialize all the faces
                polyFill.setFaceSideCount(-1);
                // Faces are the polygon groups in reading order followed by one 72-vertex face per
                // disk, so disk colours sit after all group colours in the face colour arrays.
                polyFill.setActiveFaces(groupCount + diskCount);
                for (i = 0; i < groupCount; i++) {
                    polyFill.setFace(i, (IntArray) groups.elementAt(i));
                }
                for (i = 0; i < diskCount; i++) {
                    IntArray ellipseGroup = new IntArray(sides);
                    for (j = 0; j < sides; j++) {
                        ellipseGroup.data[j] = polyPointCount + i * sides + j;
                    }
                    polyFill.setFace(groupCount + i, ellipseGroup);
                }

                // Type defaults are applied before the edge and colour settings below, which
                // replace the white fills they set.
                applyDefaultsByType(polyFill);

                // Flag the surface to draw its borders if necessary
                if (isSurfaceBoundaries)
                    polyFill.setFaceEdgesVisible(true);
                else
                    polyFill.setFaceEdgesVisible(false);
                // Edge width comes from EdgeForm; Shading drives both shadeEnabled and
                // useFaceBackColors, and HiddenSurface decides whether faces are filled.
                polyFill.setFaceEdgeWidth(edgeThickness);
                polyFill.shadeEnabled = hasShading;
                polyFill.useFaceBackColors = hasShading;
                polyFill.setFilled(hasVisibility);

                // c is the default fill and e the default edge colour. With a default colour set,
                // edges take it, but the fill takes it only when the lighting flag is off; with
                // lighting on the fill stays white.
                Color[][] faceColors = new Color[4][];
                Color c = Color.white;
                Color e = Color.black;
                if (defaultColor != null) {
                    if (!currentState.hasOption(22))
                        c = defaultColor;
                    e = defaultColor;
                }

                polyFill.fillColor = c;
                polyFill.backColor = c;
                polyFill.setFaceEdgeColor(e);
                i = 0;
                do {
                    faceColors[i] = new Color[groupCount + diskCount];
                } while (++i <= 3);
                // No colour directive was read: every face gets c, and only arrays 0 and 1 are
                // passed on, as front and back colours.
                if (!hasSavedColor) {

                    for (j = 0; j < groupCount + diskCount; j++) {
                        i = 0;
                        do {
                            faceColors[i][j] = c;
                        } while (++i <= 3);
                    }
                    polyFill.setFaceShadeColors(faceColors[0]);
                    polyFill.setFaceBackColors(faceColors[1]);
                } else {

                    // With lighting on at top level, faces take the SurfaceColor slots and null
                    // becomes white. Otherwise front and back come from the flat slots 4 and 5 and
                    // disks from slot 9, null becoming c. Entry j matches face j because every
                    // face-producing primitive pushed one entry per slot.
                    if (currentState.hasOption(22) && nested) {
                        for (j = 0; j < groupCount; j++) {
                            i = 0;
                            do {
                                faceColors[i][j] = (Color) primitiveColors[i].elementAt(j);
                                if (faceColors[i][j] == null)
                                    faceColors[i][j] = Color.white;
                            } while (++i <= 3);
                        }
                    } else {
                        for (j = 0; j < groupCount; j++) {
                            i = 0;
                            do {
                                faceColors[i][j] = (Color) primitiveColors[i + 4].elementAt(j);
                                if (faceColors[i][j] == null)
                                    faceColors[i][j] = c;
                            } while (++i <= 1);
                        }
                        for (j = 0; j < diskCount; j++) {
                            i = 0;
                            do {
                                faceColors[i][j + groupCount] = (Color) primitiveColors[9].elementAt(j);
                                if (faceColors[i][j + groupCount] == null)
                                    faceColors[i][j + groupCount] = c;
                            } while (++i <= 1);
                        }
                    }
                    polyFill.setFaceShadeColors(faceColors[0]);
                    polyFill.setFaceBackColors(faceColors[1]);

                    // When EdgeForm gave a colour, the one stored at index 0 of the edge stack
                    // becomes the edge colour of every face.
                    if (hasEdgeColor) {
                        Color[] edgeColors = new Color[groupCount];
                        for (i = 0; i < groupCount; i++) {
                            edgeColors[i] = (Color) primitiveColors[6].elementAt(i);
                        }
                        if (faceColorStacks[6].elementAt(0) != null)
                            polyFill.setFaceEdgeColor((Color) faceColorStacks[6].elementAt(0));
                    }
                }
                currentElements[level] = polyFill;
                currentElements[level].setName("ElementSet from Mathematica");
                level++;
            }
            // Points keep their individual sizes only when PointSize or AbsolutePointSize was
            // read.
            if (pointCount != 0) {  // If we have points

                Mesh pointSet = new Mesh();
                pointSet.setType(30);
                applyDefaultsByType(pointSet);
                pointSet.setDimension(dimensions);
                pointSet.setVertexCountFixed(pointCount);
                for (i = 0; i < pointCount; i++) {
                    pointSet.setVertex(i, (Vector3) points.elementAt(i));
                }

                // Sizes below 1 are raised to 1, so PointSize[0.004], stored as 0.8, draws at 1.
                if (isPointSize) {
                    Vector3 pointSizes = new Vector3(pointCount);
                    for (i = 0; i < pointCount; i++) {
                        pointSizes.data[i] = ((Double) pointSizeList.elementAt(i)).doubleValue();
                        if (pointSizes.data[i] < 1.0D)
                            pointSizes.data[i] = 1.0D;
                    }
                    pointSet.setVertexThicknesses(pointSizes);
                    pointSet.useVertexThicknesses = true;
                }
                // The point colour defaults to the default colour or black; when colours were
                // read, each point's slot 7 colour overrides it, with null falling back to that
                // default.
                Color e = Color.black;
                if (defaultColor != null)
                    e = defaultColor;
                pointSet.pointColor = e;
                if (hasSavedColor) {
                    Color[] vertexColors = new Color[pointCount];
                    for (i = 0; i < pointCount; i++) {
                        vertexColors[i] = (Color) primitiveColors[7].elementAt(i);
                        if (vertexColors[i] == null)
                            vertexColors[i] = e;
                    }
                    pointSet.setVertexColors(vertexColors);
                    pointSet.useVertexColors = true;
                }
                pointSet.showPointOutline = false;

                currentElements[level] = pointSet;
                currentElements[level].setName("PointSet from Mathematica");
                level++;
            }
            if (textCount != 0) {  // If we have text

                // Each label is its own single-vertex mesh whose vertex name carries the text,
                // drawn with a point of thickness 0 so only the label shows.
                for (i = 0; i < textCount; i++) {
                    Mesh textMesh = new Mesh();
                    textMesh.setType(30);
                    applyDefaultsByType(textMesh);
                    textMesh.setDimension(dimensions);
                    textMesh.setVertexCountFixed(1);
                    textMesh.setVertex(0, (Vector3) ((Vector) textList.elementAt(i)).elementAt(1));
                    textMesh.getVertex(0).name = (String) ((Vector) textList.elementAt(i)).elementAt(0);

                    // The offset picks label alignment per axis: above 0.5 gives 2, below -0.5
                    // gives 0, otherwise 1. An offset of {-1, 0} gives orientX 0 and orientY 1.
                    Vector3 textOffsetVec = (Vector3) textOffsets.elementAt(i);
                    int orientX;
                    if (textOffsetVec.data[0] > 0.5D) orientX = 2;
                    else if (textOffsetVec.data[0] < -0.5D) orientX = 0;
                    else orientX = 1;
                    int orientY;
                    if (textOffsetVec.data[1] > 0.5D) orientY = 2;
                    else if (textOffsetVec.data[1] < -0.5D) orientY = 0;
                    else orientY = 1;
                    textMesh.setLabelAttributes(0, 0, 0, orientX, orientY, 0);
                    textMesh.setPointsVisible(true);
                    textMesh.pointThickness = 0.0D;
                    textMesh.showVertexLabels = true;

                    currentElements[level] = textMesh;
                    currentElements[level].setName("Text from Mathematica " + i);
                    level++;
                }
            }
            // All arrows share one group: vertices are the tails and the group vectors are head
            // minus tail, so Arrow[{0,0},{1,2}] stores base (0,0) and direction (1,2).
            if (arrowCount != 0) {  // If we have arrows
                Mesh arrowField = new Mesh();
                arrowField.setType(36);
                applyDefaultsByType(arrowField);
                arrowField.setDimension(dimensions);
                arrowField.setVertexCountFixed(arrowCount);
                arrowField.setGroupCount(1);
                arrowField.setGroupSize(0, arrowCount, dimensions);
                Vector3[] arrowBases = new Vector3[arrowCount];
                Vector3[] arrowDirections = new Vector3[arrowCount];
                for (i = 0; i < arrowCount; i++) {
                    arrowBases[i] = ((Vector3[]) arrows.elementAt(i))[0];
                    arrowDirections[i] = Vector3.difference(((Vector3[]) arrows.elementAt(i))[1], arrowBases[i]);
                }
                arrowField.setVerticesFrom(arrowBases);
                arrowField.setGroupVertices(0, arrowDirections);
                arrowField.groupArrows[0] = true;
                arrowField.groupFills[0] = Color.black;

                currentElements[level] = arrowField;
                currentElements[level].setName("VectorField from Mathematica");
                level++;
            }
            // Lines and circles share one mesh: polyline vertices come first in reading order,
            // then 72 vertices per circle starting at lineVertCount + 72*i.
            if (polyLineCount != 0 || circleCount != 0) {  // If we have lines

                // Collect polylines and circles into one polygon set
                int sides = 72;
                Mesh[] polyLineMesh = new Mesh[polyLineCount];

                // First, count the polyline vertices
                int lineVertCount = 0;
                for (i = 0; i < polyLineCount; i++) {
                    polyLineMesh[i] = (Mesh) polyLines.elementAt(i);
                    lineVertCount += polyLineMesh[i].vertexCount;
                }


                Mesh lineSet = new Mesh();
                lineSet.setType(32);
                applyDefaultsByType(lineSet);
                lineSet.setPointsVisible(false);

                lineSet.setDimension(dimensions);
                lineSet.setVertexCountFixed(lineVertCount + circleCount * sides);
                int vertexIndex = 0;
                for (i = 0; i < polyLineCount; i++) {
                    int lineLength = polyLineMesh[i].vertexCount;
                    Vector3[] vc = polyLineMesh[i].vertices;
                    for (j = 0; j < lineLength; j++) {
                        lineSet.setVertex(vertexIndex, vc[j]);
                        vertexIndex++;
                    }
                }

                // Then prepare the circles as polylines
                boolean[] closedLoop = new boolean[circleCount];
                for (i = 0; i < circleCount; i++) {
                    Vector3 ellipse = (Vector3) circles.elementAt(i);
                    // A full circle uses 72 points every 5 degrees and its edge repeats the first
                    // index to close; an arc spreads 72 points over 71 equal steps so both end
                    // angles are hit.
                    if (ellipse.size() == 4) {  // A full circle; return to the starting point
                        closedLoop[i] = true;
                        for (j = 0; j < sides; j++) {
                            lineSet.setVertex(lineVertCount + i * sides + j,
                                    new Vector3(ellipse.data[0] + Math.cos(j * 2.0D * Math.PI / sides) * ellipse.data[2],
                                    ellipse.data[1] + Math.sin(j * 2.0D * Math.PI / sides) * ellipse.data[3]));
                        }
                    } else {  // An arc; will not return to the starting point
                        closedLoop[i] = false;
                        for (j = 0; j < sides; j++) {
                            lineSet.setVertex(lineVertCount + i * sides + j,
                                    new Vector3(ellipse.data[0]
                                    + Math.cos(ellipse.data[4] + (ellipse.data[5] - ellipse.data[4]) * j / (sides - 1)) * ellipse.data[2],
                                    ellipse.data[1]
                                    + Math.sin(ellipse.data[4] + (ellipse.data[5] - ellipse.data[4]) * j / (sides - 1)) * ellipse.data[3]));
                        }
                    }
                }

                // Then initialize the polylines and circles as edges
                lineSet.setEdgeStyle(-1);
                lineSet.setActiveEdges(polyLineCount + circleCount);
                IntArray[] meshEdges = lineSet.edges;
                j = 0;
                // Each polyline's edge lists its vertex indices consecutively, with j as the
                // running offset: lines of 3 and 2 vertices give edges {0,1,2} and {3,4}.
                for (i = 0; i < polyLineCount; i++) {
                    int lineLength = polyLineMesh[i].vertexCount;
                    meshEdges[i].setLength(lineLength);
                    for (int k = 0; k < lineLength; k++) {
                        meshEdges[i].data[k] = k + j;
                    }
                    j += lineLength;
                }
                for (i = 0; i < circleCount; i++) {
                    if (closedLoop[i]) {
                        // j % sides turns the 73rd index back into the circle's first vertex,
                        // closing the loop.
                        meshEdges[polyLineCount + i].setLength(sides + 1);
                        for (j = 0; j < sides + 1; j++) {
                            meshEdges[polyLineCount + i].data[j] = lineVertCount + i * sides + j % sides;
                        }
                    } else {
                        meshEdges[polyLineCount + i].setLength(sides);
                        for (j = 0; j < sides; j++) {
                            meshEdges[polyLineCount + i].data[j] = lineVertCount + i * sides + j;
                        }
                    }
                }

                Color lineColor = Color.black;
                if (defaultColor != null) {
                    lineColor = defaultColor;
                }
                lineSet.setLineColor(lineColor);

                // Line colours come from slot 8 per polyline and circle colours from slot 10, both
                // falling back to lineColor when null; the array follows the edge order, polylines
                // then circles.
                if (hasSavedColor) {
                    Color[] edgeColors = new Color[polyLineCount + circleCount];
                    for (i = 0; i < polyLineCount; i++) {
                        edgeColors[i] = (Color) primitiveColors[8].elementAt(i);
                        if (edgeColors[i] == null)
                            edgeColors[i] = lineColor;
                    }
                    for (i = 0; i < circleCount; i++) {
                        edgeColors[polyLineCount + i] = (Color) primitiveColors[10].elementAt(i);
                        if (edgeColors[polyLineCount + i] == null)
                            edgeColors[polyLineCount + i] = lineColor;
                    }
                    lineSet.setEdgeColors(edgeColors);
                    lineSet.useEdgeColors = true;
                }
                lineSet.setLineWidth(lineThickness);

                currentElements[level] = lineSet;
                currentElements[level].setName("PgPolygonSet from Mathematica");
                level++;
            }
            // Leaves '-' ordinary for whichever caller goes on reading options.
            s.ordinaryChar('-');
            if (elementTotal > 0) {  // Push the objects onto the current set of objects
                elementSets.addElement(currentElements);
                return true;
            }
            // An object with no drawable primitives pushes nothing and reports false. For a
            // top-level head parseStream then fails the whole parse, while for Prolog or Epilog
            // the caller adds nothing.
            return false;  // No primitives were parsed
        } catch (Exception e) {
            return false;
        }
    }


    // Parse a CMYKColor specification: CMYKColor[c, m, y, k]
    // s is the source stream
    public static Color parseCMYKColor(StreamTokenizer s) {
        // The head word is current; readCoordinates reads the '[' as the opening delimiter and the
        // four values, leaving ']' current. A failed read gives red.
        Vector3 cmykVec = new Vector3();
        if (readCoordinates(s, cmykVec, 4)) {
            // CMYK is converted as channel = 1 - (colour + black). C=0.2, K=0.3 gives red 0.5.
            // Sums above 1 give 0.
            return new Color((float) Math.max(0.0D, 1.0D - (cmykVec.data[0] + cmykVec.data[3])), (float) Math.max(0.0D, 1.0D - (cmykVec.data[1] + cmykVec.data[3])), (float) Math.max(0.0D, 1.0D - (cmykVec.data[2] + cmykVec.data[3])));
        }
        return Color.red;
    }


    // Parse a Hue color specification: Hue[h] or Hue[h, s, b]
    // s is the source stream
    public static Color parseHueColor(StreamTokenizer s) {
        float hue, sat, bright;
        try {
            // Hue[h] gets full saturation and brightness; Hue[h, s, b] reads all three, and the
            // method ends on the closing ']'. Color.HSBtoRGB uses only the fractional part of h,
            // so Hue[1.25] and Hue[0.25] give the same colour. Any exception gives red.
            s.nextToken();

            hue = (float) readNumber(s);
            sat = 1.0F;
            bright = 1.0F;

            s.nextToken();
            if (s.ttype == ',') {  // We have a saturation value and a brightness value
                sat = (float) readNumber(s);
                s.nextToken();
                bright = (float) readNumber(s);
                s.nextToken();
            }
            return new Color(Color.HSBtoRGB(hue, sat, bright));
        } catch (Exception e) {
            return Color.red;
        }
    }


    // Parse a SurfaceGraphics or DensityGraphics object from a Mathematica stream tokenizer:
    // SurfaceGraphics[{{z_ij}}, options]
    // s = source stream
    private final boolean parseSurfaceGraphics(StreamTokenizer s) {
        // Reads a rectangular table of values: for SurfaceGraphics each value is a height, for
        // DensityGraphics a cell value shaded as a gray level. It then reads the options, builds
        // one quad mesh with x and y spread over the mesh range, colours its faces and pushes a
        // one-element array onto elementSets. A ragged table, an early end of stream or any
        // exception returns false.
        int i;
        int j;

        try {
            // Preset the stream tokenizer to number-parsing mode
            s.parseNumbers();

            // These reads pass '[' and land on the outer '{' of the table.
            s.nextToken();
            s.nextToken();
            Vector vertices = new Vector();
            Vector[] colorVecList = new Vector[4];
            i = 0;
            do {
                colorVecList[i] = new Vector();
            } while (++i <= 3);

            IntArray frontShadeSteps = new IntArray();
            IntArray backShadeSteps = new IntArray();

            // File reading variables
            Color edgeColor = null;
            double edgeThickness = 1.0D;
            boolean hasColor = false;
            boolean hasEdgeColor = false;
            boolean hasEdges = true;
            boolean hasVisibility = true;
            boolean hasShading = true;
            int xPts = 0;
            int yPts = 0;

            // Step 1: Read through the doubly indexed array of z-values
            while (s.ttype != '}') {
                // Each inner list is one row at a single y, and its entries run along x. For
                // {{1,2,3},{4,5,6}} the loop ends with xPts 3 and yPts 2; a row whose length
                // differs from the one before fails the parse.
                s.nextToken();
                yPts++;
                int previousXPts = xPts;
                xPts = 0;
                while (s.ttype != '}') {
                    if (s.ttype == StreamTokenizer.TT_EOF)
                        return false;
                    xPts++;
                    // Surface heights go straight into z of a new vertex; x and y are assigned
                    // once the range is known.
                    if (dimensions == 3) {
                        Vector3 tempVector = new Vector3(3);
                        tempVector.data[2] = readNumber(s);
                        vertices.addElement(tempVector);
                    } else if (dimensions == 2) {
                        double height = readNumber(s);
                        hasColor = true;
                        i = 0;
                        do {
                            colorVecList[i].addElement(new Vector3(height));
                        } while (++i <= 3);
                    }
                    s.nextToken();
                }
                if (yPts > 1 && previousXPts != xPts)  // Make sure we have a uniform array
                    return false;
                s.nextToken();
            }
            // Reads ',' before the options or the closing ']'; level counts the head's '['.
            s.nextToken();

            int level = 1;
            // The default range puts the grid at 1..xPts and 1..yPts, one unit apart, unless
            // MeshRange overrides it.
            double xMin = 1.0D;
            double yMin = 1.0D;
            double xMax = xPts;
            double yMax = yPts;
            while (level != 0) {
                // '-' is made ordinary on every pass because MeshRange and parseOption may have
                // switched number parsing back on.
                s.ordinaryChar('-');
                if (s.ttype == StreamTokenizer.TT_EOF)
                    return false;
                if (s.ttype == ']')
                    level--;
                if (s.ttype == '[')
                    level++;
                if (s.ttype == StreamTokenizer.TT_WORD) {
                    if (parseOption(s)) {
                        s.ordinaryChar('-');
                    } else if ("Mesh".equals(s.sval)) {  // Wireframe visibility
                        s.nextToken();
                        s.nextToken();
                        s.nextToken();
                        if ("True".equals(s.sval))
                            hasEdges = true;
                        else
                            hasEdges = false;
                    } else if ("RGBColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval)) {
                        // Each colour option appends one entry to every colour list; in 3D they
                        // are used per face only when their count equals the number of faces,
                        // otherwise the first entry colours every face.
                        hasColor = true;
                        Color c = parseColor(s);
                        i = 0;
                        do {
                            colorVecList[i].addElement(c);
                        } while (++i <= 3);
                        frontShadeSteps.addValue(1);
                        backShadeSteps.addValue(1);
                    } else if ("SurfaceColor".equals(s.sval)) {  // Surface color
                        hasColor = true;
                        Color[] cPair = new Color[2];
                        int shadeSteps = parseSurfaceColor(s, cPair);
                        frontShadeSteps.addValue(shadeSteps);
                        backShadeSteps.addValue(shadeSteps);
                        i = 0;
                        do {
                            colorVecList[i].addElement(cPair[0]);
                        } while (++i <= 1);
                        i = 2;
                        do {
                            colorVecList[i].addElement(cPair[1]);
                        } while (++i <= 3);
                    } else if ("FaceForm".equals(s.sval)) {  // Read face form
                        // FaceForm here appends to the lists instead of setting a depth: a
                        // SurfaceColor front fills front lists 0 and 2 with its two colours, a
                        // flat colour fills both with the same colour.
                        s.nextToken();
                        s.nextToken();
                        hasColor = true;
                        if ("SurfaceColor".equals(s.sval)) {
                            Color[] cPair = new Color[2];
                            frontShadeSteps.addValue(parseSurfaceColor(s, cPair));
                            colorVecList[0].addElement(cPair[0]);
                            colorVecList[2].addElement(cPair[1]);
                        } else {
                            Color c = parseColor(s);
                            colorVecList[0].addElement(c);
                            colorVecList[2].addElement(c);
                            frontShadeSteps.addValue(1);
                        }
                        s.nextToken();
                        if (s.ttype == ',') {  // Read back face color
                            s.nextToken();
                            if ("SurfaceColor".equals(s.sval)) {
                                Color[] cPair = new Color[2];
                                backShadeSteps.addValue(parseSurfaceColor(s, cPair));
                                colorVecList[1].addElement(cPair[0]);
                                colorVecList[3].addElement(cPair[1]);
                            } else {
                                Color c = parseColor(s);
                                colorVecList[1].addElement(c);
                                colorVecList[3].addElement(c);
                                backShadeSteps.addValue(1);
                            }
                            s.nextToken();
                        } else {
                            // Without a back colour, the back lists repeat the front's last entry
                            // and its shade steps, keeping all four lists the same length.
                            int lastIndex = colorVecList[0].size() - 1;
                            colorVecList[1].addElement(colorVecList[0].elementAt(lastIndex));
                            colorVecList[3].addElement(colorVecList[2].elementAt(lastIndex));
                            backShadeSteps.addValue(frontShadeSteps.data[lastIndex]);
                        }
                    } else if ("MeshStyle".equals(s.sval)) {  // Read mesh style
                        // MeshStyle -> directive or MeshStyle -> {directives}: after '-' and '>'
                        // the loop reads either one directive, ending at depth 0, or a braced list
                        // up to its matching '}'. Colours and thicknesses found set the edge
                        // colour and width; other tokens are passed over.
                        s.nextToken();
                        s.nextToken();
                        int styleLevel = -1;
                        while (styleLevel != 0) {
                            if (styleLevel == -1) styleLevel = 0;
                            if (s.ttype == StreamTokenizer.TT_EOF) return false;
                            s.nextToken();
                            if (s.ttype == '{') {
                                styleLevel++;
                                continue;
                            }
                            if (s.ttype == '}') {
                                styleLevel--;
                                continue;
                            }
                            if ("RGBColor".equals(s.sval) || "CMYKColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval)) {
                                hasEdgeColor = true;
                                edgeColor = parseColor(s);
                            } else if ("Thickness".equals(s.sval)) {
                                s.nextToken();
                                edgeThickness = 200.0 * readNumber(s);  // "Thickness" is relative to the plot size
                                s.nextToken();
                            } else if ("AbsoluteThickness".equals(s.sval)) {
                                s.nextToken();
                                edgeThickness = readNumber(s);
                                s.nextToken();
                            }
                        }
                    } else if ("EdgeForm".equals(s.sval)) {
                        // EdgeForm[] hides the mesh lines. Inside, colours set the edge colour,
                        // Thickness is scaled by 200, and any other directive is skipped whole.
                        s.nextToken();
                        s.nextToken();
                        if (s.ttype == ']')  // No edge form at all
                            hasEdges = false;
                        while (s.ttype != ']') {
                            if (s.ttype == StreamTokenizer.TT_WORD) {
                                if ("RGBColor".equals(s.sval) || "CMYKColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval)) {
                                    hasEdgeColor = true;
                                    edgeColor = parseColor(s);
                                    s.nextToken();
                                } else if ("Thickness".equals(s.sval)) {
                                    s.nextToken();
                                    edgeThickness = 200.0 * readNumber(s);  // "Thickness" is relative to the plot size
                                    s.nextToken();
                                    s.nextToken();
                                } else {  // Any other directive, such as AbsoluteThickness
                                    skipDirective(s);
                                }
                            } else {
                                if (s.ttype == StreamTokenizer.TT_EOF)
                                    return false;
                                s.nextToken();
                            }
                        }
                    } else if ("MeshRange".equals(s.sval)) {  // Read x and y ranges
                        // MeshRange -> {{xmin, xmax}, {ymin, ymax}}: these reads give '-', '>' and
                        // the value. Number parsing is switched on for the values so negatives
                        // read as numbers, and '-' is made ordinary again afterwards.
                        s.nextToken();
                        s.nextToken();
                        s.nextToken();
                        if (s.ttype != StreamTokenizer.TT_WORD || !"Automatic".equals(s.sval))  // User has specified ranges
                        {
                            s.parseNumbers();
                            s.nextToken();
                            xMin = readNumber(s);
                            s.nextToken();
                            xMax = readNumber(s);
                            s.nextToken();
                            s.nextToken();
                            s.nextToken();
                            yMin = readNumber(s);
                            s.nextToken();
                            yMax = readNumber(s);
                            s.nextToken();
                            s.nextToken();
                            s.ordinaryChar('-');
                        }
                    } else if ("HiddenSurface".equals(s.sval)) {  // Read hidden surface option
                        s.nextToken();
                        s.nextToken();
                        s.nextToken();
                        if ("True".equals(s.sval))
                            hasVisibility = true;
                        else
                            hasVisibility = false;
                    } else if ("Shading".equals(s.sval)) {
                        s.nextToken();
                        s.nextToken();
                        s.nextToken();
                        if ("True".equals(s.sval))
                            hasShading = true;
                        else
                            hasShading = false;
                    } else if ("Prolog".equals(s.sval) || "Epilog".equals(s.sval)) {
                        // The option name is still current here, so parseGraphics' first read
                        // meets the '-' of "->" and skips past '>' on its own.
                        int savedDimensions = dimensions;
                        Color savedDefaultColor = defaultColor;
                        dimensions = 2;
                        if (parseGraphics(s, false))
                            graphicsCount++;
                        dimensions = savedDimensions;
                        defaultColor = savedDefaultColor;
                    }
                }
                s.nextToken();
            }


            // Step 2: Density data gets a flat vertex grid one larger in each direction
            if (dimensions == 2) {
                // Each density value becomes a cell, so the vertex grid needs one more point in
                // each direction; the new vertices are zero vectors positioned below. A 3 by 2
                // table gives a 4 by 3 grid and 6 cells.
                xPts++;
                yPts++;
                for (i = 0; i < xPts * yPts; i++) {
                    vertices.addElement(new Vector3(2));
                }
            }

            // The steps spread the grid across the range: 3 values along x on the default range
            // 1..3 give a step of 1 for a surface, while for density the 4 vertices give 2/3.
            double xStep = (xMax - xMin) / (xPts - 1);
            double yStep = (yMax - yMin) / (yPts - 1);

            // Load the vertices
            int vertCounter = 0;
            Mesh surface = new Mesh();  // Give each z-value entry its x,y coordinates
            surface.setType(33);
            surface.setDimension(dimensions);
            surface.setVertexCountFixed(xPts * yPts);
            Vector3[] vc = surface.vertices;
            // Vertex (i, y) has index y*xPts + i; copy brings in z, or zeros for density, then x
            // and y are overwritten from the range.
            for (int y = 0; y < yPts; y++) {
                for (i = 0; i < xPts; i++) {
                    vc[y * xPts + i].copy((Vector3) vertices.elementAt(vertCounter));
                    vc[y * xPts + i].data[0] = xMin + i * xStep;
                    vc[y * xPts + i].data[1] = yMin + y * yStep;
                    vertCounter++;
                }
            }
            surface.setFaceSideCount(4);  // Set up the indices
            surface.setActiveFaces((xPts - 1) * (yPts - 1));
            IntArray[] surfaceGroups = surface.faces;
            IntArray[] neighbours = surface.faceNeighbours;
            vertCounter = 0;
            for (int y = 0; y < yPts - 1; y++) {
                // Face index is y*(xPts-1) + i and its corners go (i,y), (i,y+1), (i+1,y+1),
                // (i+1,y). With 3 faces per row and enough rows, face 4's neighbours are 7, 5, 1
                // and 3.
                for (i = 0; i < xPts - 1; i++) {
                    surfaceGroups[vertCounter].data[0] = y * xPts + i;
                    surfaceGroups[vertCounter].data[1] = (y + 1) * xPts + i;
                    surfaceGroups[vertCounter].data[2] = (y + 1) * xPts + i + 1;
                    surfaceGroups[vertCounter].data[3] = y * xPts + i + 1;
                    // faceNeighbours records neighbouring cells: above, right, below and left. Border
                    // cells leave the side that has no neighbour unset.
                    if (y < yPts - 2)
                        neighbours[vertCounter].data[0] = vertCounter + xPts - 1;
                    if (i < xPts - 2)
                        neighbours[vertCounter].data[1] = vertCounter + 1;
                    if (y > 0)
                        neighbours[vertCounter].data[2] = vertCounter - xPts + 1;
                    if (i > 0)
                        neighbours[vertCounter].data[3] = vertCounter - 1;
                    vertCounter++;
                }
            }
            applyDefaultsByType(surface);

            surface.setFaceEdgesVisible(hasEdges);
            if (dimensions == 3) {
                surface.setFilled(hasVisibility);
                surface.shadeEnabled = hasShading;
                surface.useFaceBackColors = hasShading;
                vertCounter = (xPts - 1) * (yPts - 1);
                Color[][] colorArray = new Color[4][];
                int ix = 0;
                do {
                    colorArray[ix] = new Color[vertCounter];
                } while (++ix <= 3);
                // One colour per face is used only when the count matches exactly; otherwise the
                // first colour of each list covers every face. Tables without colour options get
                // white faces.
                if (hasColor) {
                    if (colorVecList[0].size() == vertCounter) {  // One color per face
                        for (j = 0; j < vertCounter; j++) {
                            i = 0;
                            do {
                                colorArray[i][j] = (Color) colorVecList[i].elementAt(j);
                            } while (++i <= 3);
                        }
                        surface.setFaceShadeColors(colorArray[0]);
                        surface.setFaceBackColors(colorArray[1]);
                    } else {  // Use the first color for all faces
                        for (i = 0; i <= 3; i++) {
                            Color c = (Color) colorVecList[i].elementAt(0);
                            for (j = 0; j < vertCounter; j++) {
                                colorArray[i][j] = c;
                            }
                        }
                        surface.setFaceShadeColors(colorArray[0]);
                        surface.setFaceBackColors(colorArray[1]);
                    }
                } else {  // Set all colors to white
                    for (j = 0; j < vertCounter; j++) {
                        i = 0;
                        do {
                            colorArray[i][j] = Color.white;
                        } while (++i <= 3);
                    }
                    surface.setFaceShadeColors(colorArray[0]);
                    surface.setFaceBackColors(colorArray[1]);
                }
                if (hasEdgeColor) {  // Set edge color
                    surface.setFaceEdgeColor(edgeColor);
                } else {  // Set edge color to default
                    if (defaultColor != null)
                        surface.setFaceEdgeColor(defaultColor);
                }
            } else if (dimensions == 2) {
                surface.setDimension(2);
                surface.setFilled(hasVisibility);
                surface.shadeEnabled = hasShading;
                surface.useFaceBackColors = hasShading;
                vertCounter = (xPts - 1) * (yPts - 1);
                Color[] colorArray = new Color[vertCounter];
                // Density cells map linearly from the smallest to the largest value: values 2, 4
                // and 6 give 0, 0.5 and 1. If every value is equal the range is widened by 1, so
                // every cell becomes black instead of dividing by zero.
                if (hasColor && colorVecList[0].size() == vertCounter) {  // Gray levels scaled to the value range
                    double minValue = ((Vector3) colorVecList[0].elementAt(0)).data[0];
                    double maxValue = ((Vector3) colorVecList[0].elementAt(0)).data[0];
                    for (i = 0; i < vertCounter; i++) {
                        double cellValue = ((Vector3) colorVecList[0].elementAt(i)).data[0];
                        if (cellValue > maxValue) maxValue = cellValue;
                        if (cellValue < minValue) minValue = cellValue;
                    }
                    if (minValue == maxValue) maxValue += 1.0D;

                    double greyVal;
                    for (i = 0; i < vertCounter; i++) {
                        greyVal = (((Vector3) colorVecList[0].elementAt(i)).data[0] - minValue) / (maxValue - minValue);
                        colorArray[i] = new Color((float) greyVal, (float) greyVal, (float) greyVal);
                    }
                    surface.setFaceShadeColors(colorArray);
                    surface.setFaceBackColors(colorArray);
                } else {  // Set all colors to gray
                    // Without one value per cell, every cell is plain gray.
                    for (i = 0; i < vertCounter; i++) {
                        colorArray[i] = Color.gray;
                    }
                    surface.setFaceShadeColors(colorArray);
                    surface.setFaceBackColors(colorArray);
                }
                if (hasEdgeColor)  // Set edge color
                    surface.setFaceEdgeColor(edgeColor);
            }

            // Without lighting, shade the faces by their mean height
            if (!currentState.hasOption(22) && dimensions == 3) {
                // With z running from 0 to 10, a face whose corners have heights 2, 4, 4 and 6
                // averages 4 and gets gray 0.4. These colours replace any set earlier.
                vertCounter = surface.faceCount;
                Color[] shadeColors = new Color[vertCounter];
                Color[] drawColors = new Color[vertCounter];

                double zMin = vc[0].data[2];
                double zMax = vc[0].data[2];
                for (i = 0; i < xPts * yPts; i++) {
                    if (vc[i].data[2] > zMax) zMax = vc[i].data[2];
                    if (vc[i].data[2] < zMin) zMin = vc[i].data[2];
                }
                double zRange = zMax - zMin;

                IntArray[] faceIdxVec = surface.faces;
                Vector3[] faceVertices = surface.vertices;
                for (int faceCounter = 0; faceCounter < vertCounter; faceCounter++) {
                    IntArray faceVec = faceIdxVec[faceCounter];
                    int faceLen = faceVec.length();
                    double zHere = 0.0D;

                    for (int faceLenCounter = 0; faceLenCounter < faceLen; faceLenCounter++) {
                        zHere += faceVertices[faceVec.data[faceLenCounter]].data[2];
                    }
                    zHere = (zHere / faceLen - zMin) / zRange;
                    shadeColors[faceCounter] = new Color((float) zHere, (float) zHere, (float) zHere);
                    drawColors[faceCounter] = shadeColors[faceCounter];
                }
                surface.setFaceShadeColors(shadeColors);
                surface.setFaceBackColors(drawColors);
            }

            // Finalize parameters
            surface.setFaceEdgeWidth(edgeThickness);
            // Edge width is set for both surface kinds and stays 1 unless MeshStyle or EdgeForm
            // changed it; the parsed table always yields exactly this one mesh.
            currentElements = new Mesh[1];
            currentElements[0] = surface;

            // Push the objects onto the current set of objects
            elementSets.addElement(currentElements);

            // Reset the dash character
            s.ordinaryChar('-');
            // The options loop read one token past the closing ']'; pushBack returns it to
            // parseStream.
            s.pushBack();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    // Save the parsed figure's state by adding it to the reader's lists
    private final void addGraphic(int level) {
        // Called after each successful figure parse with the current brace depth. Fills in box and
        // ruler colours that no option set, appends the state, merges any Prolog or Epilog meshes
        // into the figure's array, records the grid position and per-figure fields, then starts a
        // fresh state.
        currentState.setRulerCount(dimensions);
        // The box colour falls back to the default colour, then to the colour contrasting with the
        // background, black on the default white, then to black.
        if (boxColor != null) {
            currentState.boxColor = boxColor;
        } else if (defaultColor != null) {
            currentState.boxColor = defaultColor;
        } else {
            Color background = currentState.background;
            if (background != null) {  // Pick a color contrasting with the background
                int blue = 0;
                int green = 0;
                int red = 0;
                if (background.getRed() < 127)
                    red = 255;
                if (background.getBlue() < 127)
                    blue = 255;
                if (background.getGreen() < 127)
                    green = 255;
                currentState.boxColor = new Color(red, green, blue);
            } else {
                currentState.boxColor = Color.black;
            }
        }
        for (int i = 0; i < dimensions; i++) {
            // Only rulers without a colour from AxesStyle take the fallback.
            if (currentState.rulerColors[i] == null) {
                Color c;
                if (defaultColor != null) {
                    c = defaultColor;
                } else {
                    Color background = currentState.background;
                    if (background != null) {
                        int blue = 0;
                        int green = 0;
                        int red = 0;
                        if (background.getRed() < 127)
                            red = 255;
                        if (background.getBlue() < 127)
                            blue = 255;
                        if (background.getGreen() < 127)
                            green = 255;
                        c = new Color(red, green, blue);
                    } else {
                        c = Color.black;
                    }
                }
                currentState.setRulerColor(i, c);
            }
        }

        states.addElement(currentState);
        // Prolog and Epilog contents were stored as element sets of their own just before the
        // figure's set. They join the figure's set, so there is one set per saved state.
        while (elementSets.size() > states.size()) {
            // Each pass joins the last array with the one before it, the earlier one first: with
            // extras A then B before the figure, the first pass gives B plus figure and the second
            // A, B and figure in one array.
            Mesh[] figure = (Mesh[]) elementSets.remove(elementSets.size() - 1);
            Mesh[] extra = (Mesh[]) elementSets.remove(elementSets.size() - 1);
            Mesh[] joined = new Mesh[extra.length + figure.length];
            System.arraycopy(extra, 0, joined, 0, extra.length);
            System.arraycopy(figure, 0, joined, extra.length, figure.length);
            elementSets.addElement(joined);
            graphicsCount--;
        }

        // Depth 0 gives an empty position, depth 1 a [row] that advances the row, and deeper a
        // [row, column] that advances the column; parseStream resets the column when a row's brace
        // closes. In GraphicsArray[{{g1, g2}, {g3}}] the figures get [0,0], [0,1] and [1,0].
        IntArray gridVector = new IntArray(level);
        if (level == 1) {
            gridVector.data[0] = graphicsRowIndex;
            graphicsRowIndex++;
        } else if (level > 1) {
            gridVector.setLength(2);
            gridVector.data[0] = graphicsRowIndex;
            gridVector.data[1] = graphicsColumnIndex;
            graphicsColumnIndex++;
        }

        gridPositions.addElement(gridVector);

        // The per-figure fields go into the parallel lists here because resetState below restores
        // their defaults; finishParse reads them back by figure index.
        viewVerticals.addElement(Vector3.copyOf(viewVertical));
        defaultColors.addElement(defaultColor);
        boxColors.addElement(boxColor);
        if (boxRatios != null)
            boxRatiosList.addElement(Vector3.copyOf(boxRatios));
        else
            boxRatiosList.addElement(null);
        grayOutputs.addElement(new Boolean(grayOutput));
        blackAndWhiteFlags.addElement(new Boolean(blackAndWhite));

        currentState = new ChartStyle();  // Clear all the graph state information
        resetState();
        // graphicsCount counts the element sets, one per saved figure after the join above.
        // finishParse reads one element set per count.
        graphicsCount++;
    }


    // Shade the faces of a 3D element set from the enabled light sources
    private final void applyLighting(Mesh currentElementSet) {

        // Recomputes front and back shade colours of a 3D face mesh from the enabled lights. It
        // runs after orientViewpoint has turned the light positions into view-relative directions,
        // and uses the grayOutput and blackAndWhite fields restored for the figure.
        if (!currentState.hasOption(22))  // Lighting is switched off
            return;

        // Return if this is a two-dimensional element
        if (currentElementSet.getDimension() < 3)
            return;

        currentElementSet.computeFaceNormals();

        // Allocate the color arrays; one entry per face
        int faceTotal = currentElementSet.faceCount;
        Color[] faceShadeColor = new Color[faceTotal];
        Color[] faceDrawColor = new Color[faceTotal];

        // Count the enabled lights
        int lightCount = 0;
        // Lights of type 1 are the ones used: resetState gives slot 0 type 0 and lights 1 to 3
        // type 1, and LightSources writes its lights from slot 1 with type 1.
        int j = currentState.lightCount;
        for (int i = 0; i < j; i++) {
            if (currentState.getLightType(i) == 1)
                lightCount++;
        }

        Color[] lightColor = new Color[lightCount];
        Vector3[] lightDirVec = new Vector3[lightCount];
        Color ambientColor = currentState.getAmbientLightColor();

        int k = 0;
        for (int i = 0; i < j; i++) {
            if (currentState.getLightType(i) == 1) {
                lightColor[k] = currentState.lightColors[i];
                lightDirVec[k] = currentState.lightPositions[i];
                k++;
            }
        }

        // Accumulate the light falling on each face
        Vector3[] normals = currentElementSet.faceNormals;
        Vector3 normal;
        Color finalColor;
        double raw;
        double rawBack;
        Color[] drawColor = currentElementSet.faceBackColors;
        Color[] backColor = currentElementSet.faceBackColors;
        for (int i = 0; i < faceTotal; i++) {
            // Both sides start from the ambient colour in 0..255 units.
            double rFill = ambientColor.getRed();
            double gFill = ambientColor.getGreen();
            double bFill = ambientColor.getBlue();
            double rBack = ambientColor.getRed();
            double gBack = ambientColor.getGreen();
            double bBack = ambientColor.getBlue();
            normal = Vector3.copyOf(normals[i]);
            normal.normalize();
            for (int m = 0; m < lightCount; m++) {
                // raw is the cosine between the unit face normal and the light direction. A
                // positive value adds raw times the light colour to the front, a negative one adds
                // -raw times it to the back; a white light at 60 degrees to the normal adds 127.5
                // to each front channel.
                raw = Vector3.dot(normal, lightDirVec[m]) / lightDirVec[m].magnitude();
                if (raw > 0.0D) {
                    rFill += raw * lightColor[m].getRed();
                    gFill += raw * lightColor[m].getGreen();
                    bFill += raw * lightColor[m].getBlue();
                } else {
                    rBack -= raw * lightColor[m].getRed();
                    gBack -= raw * lightColor[m].getGreen();
                    bBack -= raw * lightColor[m].getBlue();
                }
            }
            finalColor = drawColor[i];
            // Each channel is then capped by the matching channel of the face's stored colour and
            // scaled to 0..1: with black ambient, a red face under that light gets a front of
            // (0.5, 0, 0).
            if (rFill > finalColor.getRed()) rFill = finalColor.getRed() / 255.0D;
            else rFill /= 255.0D;
            if (gFill > finalColor.getGreen()) gFill = finalColor.getGreen() / 255.0D;
            else gFill /= 255.0D;
            if (bFill > finalColor.getBlue()) bFill = finalColor.getBlue() / 255.0D;
            else bFill /= 255.0D;
            finalColor = backColor[i];
            if (rBack > finalColor.getRed()) rBack = finalColor.getRed() / 255.0D;
            else rBack /= 255.0D;
            if (gBack > finalColor.getGreen()) gBack = finalColor.getGreen() / 255.0D;
            else gBack /= 255.0D;
            if (bBack > finalColor.getBlue()) bBack = finalColor.getBlue() / 255.0D;
            else bBack /= 255.0D;
            // In full colour the two sides keep their channels; in gray output they are averaged,
            // so a front of (0.5, 0, 0) becomes gray 1/6.
            if (!grayOutput) {
                faceShadeColor[i] = new Color((float) rFill, (float) gFill, (float) bFill);
                faceDrawColor[i] = new Color((float) rBack, (float) gBack, (float) bBack);
            } else {
                // Gray output averages the three channels. With blackAndWhite the average is then
                // thresholded at 0.5 to pure black or white.
                rFill = (rFill + gFill + bFill) / 3.0;
                if (blackAndWhite) {
                    if (rFill > 0.5D) rFill = 1.0D;
                    else rFill = 0.0D;
                }
                faceShadeColor[i] = new Color((float) rFill, (float) rFill, (float) rFill);
                rawBack = (rBack + gBack + bBack) / 3.0;
                if (blackAndWhite) {
                    if (rawBack >= 0.5D)
                        rawBack = 1.0D;
                    else
                        rawBack = 0.0D;
                }
                faceDrawColor[i] = new Color((float) rawBack, (float) rawBack, (float) rawBack);
            }
        }
        currentElementSet.setFaceShadeColors(faceShadeColor);
        currentElementSet.setFaceBackColors(faceDrawColor);
    }


    // Read a string enclosed in double quotation marks.
    // s is the source stream
    public static String readString(StreamTokenizer s) {
        try {
            // The opening quote is current, as parseStream made it an ordinary character.
            // Backslash and space become ordinary so they are kept in the text, and both go back
            // to whitespace before a normal return.
            s.ordinaryChar('\\');  // Tell stream tokenizer not to treat '\' specially
            s.ordinaryChar(' ');  // And also not to gobble space characters
            s.nextToken();  // Read past opening quote sign
            String stringVal = "";
            // Tokens are rebuilt into text: words as written, numbers through readNumber and
            // Double.toString, and the listed punctuation as single characters, so x 2 between
            // quotes becomes "x 2.0". Other characters are dropped.
            while (s.ttype != '\"') {
                // An unterminated string returns null, and an exception returns an empty string.
                if (s.ttype == StreamTokenizer.TT_EOF)  // end of file
                    return null;
                else if (s.ttype == StreamTokenizer.TT_WORD)
                    stringVal = stringVal + s.sval;
                else if (s.ttype == StreamTokenizer.TT_NUMBER) {
                    s.pushBack();
                    stringVal = stringVal + Double.toString(readNumber(s));
                } else if (s.ttype == ' ') {
                    stringVal = stringVal + " ";
                } else if (s.ttype == '[') {
                    stringVal = stringVal + "[";
                } else if (s.ttype == ']') {
                    stringVal = stringVal + "]";
                } else if (s.ttype == ',') {
                    stringVal = stringVal + ",";
                } else if (s.ttype == '*') {
                    stringVal = stringVal + "*";
                } else if (s.ttype == '^') {
                    stringVal = stringVal + "^";
                } else if (s.ttype == '{') {
                    stringVal = stringVal + "{";
                } else if (s.ttype == '}') {
                    stringVal = stringVal + "}";
                } else if (s.ttype == '(') {
                    stringVal = stringVal + "(";
                } else if (s.ttype == ')') {
                    stringVal = stringVal + ")";
                } else if (s.ttype == '-') {
                    stringVal = stringVal + "-";
                } else if (s.ttype == '>') {
                    stringVal = stringVal + ">";
                } else if (s.ttype == '/') {
                    stringVal = stringVal + "/";
                } else if (s.ttype == '\\') {
                    stringVal = stringVal + "\\";
                }
                s.nextToken();
            }
            s.whitespaceChars(' ', ' ');  // Restore whitespace handling
            s.whitespaceChars('\\', '\\');
            return stringVal;
        } catch (Exception e) {
            return "";
        }
    }


    // Read in axis label or labels from a source stream. Arguments:
    // s is an active StreamTokenizer source, from which we read labels
    // dim is the number of axes
    private final void parseAxesLabel(StreamTokenizer s, int dim) {
        // Handles AxesLabel -> None, a single label, or a list with one label per axis; the
        // resulting array goes into the state with blank entries turned into null.
        int j = 0;
        try {
            // These reads pass '-' and '>' and land on the value.
            s.nextToken();
            s.nextToken();
            s.nextToken();
            String[] labels = new String[dim];

            if (s.ttype == StreamTokenizer.TT_WORD) {
                if ("None".equals(s.sval)) {  // Blank all labels out
                    for (int i = 0; i < dim; i++) {
                        labels[i] = "";
                    }
                    currentState.setLabels(labels);
                    currentState.setFlagOption(9, false);
                    return;
                } else {
                    // A word other than None is pushed back; ttype stays TT_WORD, so the
                    // single-label branch re-reads it through readLabel. AxesLabel -> z in 3D
                    // gives {null, null, "z"}.
                    s.pushBack();
                }
            }

            if (s.ttype == '{') {  // User has specified a list of axis labels
                currentState.setFlagOption(9, true);
                for (int i = 0; i < dim; i++) {
                    s.nextToken();
                    if (s.ttype == StreamTokenizer.TT_WORD && "None".equals(s.sval)) {  // Set this axis label to a blank string
                        labels[i] = "";
                    } else {
                        s.pushBack();
                        labels[i] = readLabel(s);
                    }
                    // After each label the loop appends further tokens until the comma that
                    // separates labels at this level, or a closing bracket or brace. For {x, y^2}
                    // the second label becomes "y^2.0".
                    s.ordinaryChar('\\');
                    j = 1;
                    while (j != 0) {
                        s.nextToken();
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return;
                        if ((s.ttype == ',' && j == 1) || (s.ttype == '}') || (s.ttype == ']')) {
                            j--;
                        } else if ((s.ttype == '{') || (s.ttype == '[')) {
                            j++;
                        }
                        if (j > 0 && s.ttype != StreamTokenizer.TT_EOF) {  // We haven't found the label's end yet
                            if (s.ttype == StreamTokenizer.TT_WORD) {
                                labels[i] = labels[i] + s.sval;
                            } else if (s.ttype == StreamTokenizer.TT_NUMBER) {
                                s.pushBack();
                                labels[i] = labels[i] + Double.toString(readNumber(s));
                            } else if (s.ttype == '[') {
                                labels[i] = labels[i] + "[";
                            } else if (s.ttype == ']') {
                                labels[i] = labels[i] + "]";
                            } else if (s.ttype == ',') {
                                labels[i] = labels[i] + ",";
                            } else if (s.ttype == '*') {
                                labels[i] = labels[i] + "*";
                            } else if (s.ttype == '^') {
                                labels[i] = labels[i] + "^";
                            } else if (s.ttype == '{') {
                                labels[i] = labels[i] + "{";
                            } else if (s.ttype == '}') {
                                labels[i] = labels[i] + "}";
                            } else if (s.ttype == '(') {
                                labels[i] = labels[i] + "(";
                            } else if (s.ttype == ')') {
                                labels[i] = labels[i] + ")";
                            } else if (s.ttype == '-') {
                                labels[i] = labels[i] + "-";
                            } else if (s.ttype == '>') {
                                labels[i] = labels[i] + ">";
                            } else if (s.ttype == '/') {
                                labels[i] = labels[i] + "/";
                            } else if (s.ttype == '\\') {
                                labels[i] = labels[i] + "\\";
                            }
                        }
                    }
                    s.whitespaceChars('\\', '\\');  // Restore whitespace handling
                }
            } else {  // User has specified a single axis label; use for the last axis
                currentState.setFlagOption(9, true);
                for (int i = 0; i < dim - 1; i++) {
                    labels[i] = "";
                }
                labels[dim - 1] = readLabel(s);
            }

            // Empty labels are stored as null, which finishParse treats as an axis without a ruler
            // name.
            for (int k = 0; k < dim; k++) {
                if (labels[k] != null) {
                    if ("".equals(labels[k]))
                        labels[k] = null;
                }
            }
            currentState.setLabels(labels);
        } catch (Exception e) { /* do nothing */}
    }


    // Parse a GrayLevel color specification:
    // GrayLevel[x] ;  0 <= x <= 1
    // s is the source stream
    public static Color parseGrayLevel(StreamTokenizer s) {
        try {
            // GrayLevel[g]: reads g and the closing ']'. A value outside 0..1 makes the Color
            // constructor throw, and the method returns gray.
            s.nextToken();
            double grayLevel = readNumber(s);
            s.nextToken();
            return new Color((float) grayLevel, (float) grayLevel, (float) grayLevel);
        } catch (Exception e) {
            return Color.gray;
        }
    }


    // Finish major file parse tasks.
    private final void finishParse() {

        // Turns the stored arrays into elementGrid and finishes each state's camera, rulers and
        // lighting. Arrays and animations are processed figure by figure with each figure's own
        // saved settings; a still picture uses the first state and bounds covering every figure.
        int meshTotal;
        int i;

        if (isGraphicsArray || isAnimation || isKeyAnimation) {  // Set up each graphics object on its own
            meshTotal = 0;
            elementGrid = new Mesh[graphicsCount][];

            for (int g = 0; g < graphicsCount; g++) {
                // The saved fields are restored first because orientViewpoint and applyLighting
                // read viewVertical, grayOutput and blackAndWhite from the fields.
                currentState = (ChartStyle) states.elementAt(g);
                viewVertical = (Vector3) viewVerticals.elementAt(g);
                defaultColor = (Color) defaultColors.elementAt(g);
                boxColor = (Color) boxColors.elementAt(g);
                boxRatios = (Vector3) boxRatiosList.elementAt(g);
                grayOutput = ((Boolean) grayOutputs.elementAt(g)).booleanValue();
                blackAndWhite = ((Boolean) blackAndWhiteFlags.elementAt(g)).booleanValue();

                elementGrid[g] = (Mesh[]) elementSets.elementAt(g);
                int elementLength = elementGrid[g].length;
                meshTotal += elementLength;
                // A figure's dimension is the largest among its meshes, so a 3D figure with 2D
                // Prolog meshes still counts as 3D.
                dimensions = 0;
                for (int element = 0; element < elementLength; element++) {
                    int meshDimension = elementGrid[g][element].getDimension();
                    if (meshDimension > dimensions)
                        dimensions = meshDimension;
                }

                boundsMin = new Vector3(3);
                boundsMax = new Vector3(3);
                Vector3[] lowerCorners = new Vector3[elementLength];
                Vector3[] upperCorners = new Vector3[elementLength];
                int boundedCount = 0;
                // Meshes whose getBounds gives null are left out; the rest are combined into one
                // box.
                for (int m = 0; m < elementLength; m++) {
                    Vector3[] lims = elementGrid[g][m].getBounds();
                    if (lims != null) {
                        lowerCorners[boundedCount] = lims[0];
                        upperCorners[boundedCount] = lims[1];
                        boundedCount++;
                    }
                }
                if (boundedCount != 0) {
                    Vector3.minInto(boundsMin, lowerCorners, boundedCount);
                    Vector3.maxInto(boundsMax, upperCorners, boundedCount);
                } else {
                    boundsMin.fill(-10.0D);
                    boundsMax.fill(10.0D);
                }

                // Set up the viewpoint
                if (dimensions == 3) {
                    viewVertical = (Vector3) viewVerticals.elementAt(g);
                    orientViewpoint();
                    currentState.setAxisMode(2);
                } else {
                    // The 2D camera looks straight down from above the centre of the bounds at a
                    // height equal to their diagonal: bounds (0,0,0) to (4,3,0) give interest (2,
                    // 1.5, 0) and position (2, 1.5, 5). The Boxed flag is cleared for 2D.
                    currentState.setCameraProjection(0, 1);
                    Vector3 csc = new Vector3((boundsMin.data[0] + boundsMax.data[0]) / 2.0D, (boundsMin.data[1] + boundsMax.data[1]) / 2.0D, 0.0D);
                    currentState.setCameraInterest(0, csc);
                    csc = Vector3.difference(boundsMax, boundsMin);
                    double viewRange = csc.magnitude();
                    csc = new Vector3((boundsMax.data[0] + boundsMin.data[0]) / 2.0D, (boundsMax.data[1] + boundsMin.data[1]) / 2.0D, viewRange);
                    currentState.setCameraPosition(0, csc);
                    currentState.setCameraRoll(0, 0.0D);
                    currentState.selectedCamera = 1;
                    currentState.setCameraFieldOfView(0, 0.0D);
                    currentState.setFlagOption(12, false);
                    currentState.setAxisMode(3);
                }

                // Default label settings
                currentState.setFlagOption(3, false);
                currentState.setFlagOption(2, false);

                // Labels from AxesLabel become ruler names, and each of the dimensions rulers is
                // switched on with numbers and ticks but no grid lines.
                if (currentState.axisMode != -1) {
                    currentState.setRulerCount(dimensions);
                    for (i = 0; i < dimensions; i++) {
                        if (currentState.labels != null && currentState.labels.length > i && currentState.labels[i] != null) {
                            currentState.setRulerName(i, currentState.labels[i]);
                        }
                        currentState.setRulerMode(i, 0);
                        currentState.setRulerActive(i, true);
                        currentState.setRulerNumbers(i, true);
                        currentState.setRulerMajorGrid(i, false);
                        currentState.setRulerMinorGrid(i, false);
                        currentState.setRulerMajorTicks(i, true);
                        currentState.setRulerMinorTicks(i, true);
                    }
                }

                // Compute lighting colors for 3D element sets
                for (int h = 0; h < elementLength; h++) {
                    // Only meshes of type 33 in 3D are lit, and only after orientViewpoint has
                    // made the figure's lights view-relative.
                    Mesh elementMesh = elementGrid[g][h];
                    if (elementMesh.getType() == 33 && elementMesh.getDimension() == 3)
                        applyLighting(elementMesh);
                }
            }
            // The first figure is the one shown, so its state is the current one.
            currentState = (ChartStyle) states.elementAt(0);
        } else {  // A still image: all graphics objects share the first state
            // Still picture: every figure is drawn with the first saved state and settings.
            currentState = (ChartStyle) states.elementAt(0);
            viewVertical = (Vector3) viewVerticals.elementAt(0);
            defaultColor = (Color) defaultColors.elementAt(0);
            boxColor = (Color) boxColors.elementAt(0);
            boxRatios = (Vector3) boxRatiosList.elementAt(0);
            grayOutput = ((Boolean) grayOutputs.elementAt(0)).booleanValue();
            blackAndWhite = ((Boolean) blackAndWhiteFlags.elementAt(0)).booleanValue();
            dimensions = 0;
            meshTotal = 0;
            elementGrid = new Mesh[graphicsCount][];
            for (int g = 0; g < graphicsCount; g++) {
                elementGrid[g] = (Mesh[]) elementSets.elementAt(g);
                int elementLength = elementGrid[g].length;
                meshTotal += elementLength;
                for (int element = 0; element < elementLength; element++) {
                    int meshDimension = elementGrid[g][element].getDimension();
                    if (meshDimension > dimensions)
                        dimensions = meshDimension;
                }
            }

            boundsMin = new Vector3(3);
            boundsMax = new Vector3(3);
            // The corner arrays are sized by the mesh count across all figures so every mesh has a
            // slot.
            Vector3[] lowerCorners = new Vector3[meshTotal];
            Vector3[] upperCorners = new Vector3[meshTotal];
            int boundedCount = 0;
            for (int g = 0; g < graphicsCount; g++) {
                int elementLength = elementGrid[g].length;
                for (int m = 0; m < elementLength; m++) {
                    Vector3[] lims = elementGrid[g][m].getBounds();
                    if (lims != null) {
                        lowerCorners[boundedCount] = lims[0];
                        upperCorners[boundedCount] = lims[1];
                        boundedCount++;
                    }
                }
            }
            if (boundedCount != 0) {
                Vector3.minInto(boundsMin, lowerCorners, boundedCount);
                Vector3.maxInto(boundsMax, upperCorners, boundedCount);
            } else {
                boundsMin.fill(-10.0D);
                boundsMax.fill(10.0D);
            }

            // Set up the viewpoint
            if (dimensions == 3) {
                orientViewpoint();
                currentState.setAxisMode(2);
            } else {
                currentState.setCameraProjection(0, 1);
                Vector3 csc = new Vector3((boundsMin.data[0] + boundsMax.data[0]) / 2.0D, (boundsMin.data[1] + boundsMax.data[1]) / 2.0D, 0.0D);
                currentState.setCameraInterest(0, csc);
                csc = Vector3.difference(boundsMax, boundsMin);
                double viewRange = csc.magnitude();
                csc = new Vector3((boundsMax.data[0] + boundsMin.data[0]) / 2.0D, (boundsMax.data[1] + boundsMin.data[1]) / 2.0D, viewRange);
                currentState.setCameraPosition(0, csc);
                currentState.setCameraRoll(0, 0.0D);
                currentState.selectedCamera = 1;
                currentState.setCameraFieldOfView(0, 0.0D);
                currentState.setFlagOption(12, false);
                currentState.setAxisMode(3);
            }

            // Default label settings
            currentState.setFlagOption(3, false);
            currentState.setFlagOption(2, false);

            if (currentState.axisMode != -1) {
                currentState.setRulerCount(dimensions);
                String[] labels = currentState.labels;
                for (i = 0; i < dimensions; i++) {
                    if (labels != null && labels.length > i) {
                        currentState.setRulerName(i, labels[i]);
                    }
                    currentState.setRulerMode(i, 0);
                    currentState.setRulerActive(i, true);
                    // Axes without a name have their ruler label turned off.
                    if (currentState.rulerNames[i] == null) currentState.setRulerLabel(i, false);
                    currentState.setRulerNumbers(i, true);
                    currentState.setRulerMajorGrid(i, false);
                    currentState.setRulerMinorGrid(i, false);
                    currentState.setRulerMajorTicks(i, true);
                    currentState.setRulerMinorTicks(i, true);
                }
            }

            // Compute lighting colors for 3D element sets
            for (int g = 0; g < graphicsCount; g++) {
                int elementLength = elementGrid[g].length;
                for (int h = 0; h < elementLength; h++) {
                    Mesh elementMesh = elementGrid[g][h];
                    if (elementMesh.getType() == 33 && elementMesh.getDimension() == 3)
                        applyLighting(elementMesh);
                }
            }
        }
    }


    // Parse the graphics option at the current token.
    // s is the source stream; applyToAll also applies the option to all previously stored states.
    // Returns FALSE if the option is not recognized or on failure, TRUE on success.
    private final boolean parseOption(StreamTokenizer s, boolean applyToAll) {
        // Each branch starts with the option name current, reads past '-' and '>' to the value,
        // and applies it to currentState or to parser fields; with applyToAll the state changes
        // are repeated on every saved state, while field-only settings such as boxColor,
        // defaultColor, viewVertical and boxRatios are not. Branches that read signed numbers call
        // parseNumbers, so callers make '-' ordinary again after a true return.
        double value;
        int k;

        try {
            if ("AxesStyle".equals(s.sval)) {  // Axes style
                int braceLevel;
                s.nextToken();
                s.nextToken();
                // AxesStyle -> directive, -> {directives} for all axes, or -> {{...}, {...}, ...}
                // with one list per axis. A word as the value means a single directive; after '{',
                // a word means one list for all axes and another '{' means per-axis lists.
                s.nextToken();
                s.parseNumbers();
                if (s.ttype != StreamTokenizer.TT_WORD) {
                    s.nextToken();
                    if (s.ttype == StreamTokenizer.TT_WORD) {  // One style list for all axes
                        braceLevel = 1;
                        s.pushBack();
                        while (braceLevel > 0) {
                            s.nextToken();
                            if (s.ttype == StreamTokenizer.TT_EOF)
                                return false;
                            if (s.ttype == StreamTokenizer.TT_WORD) {
                                if ("RGBColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval) || "CMYKColor".equals(s.sval)) {
                                    Color c = parseColor(s);
                                    for (int i = 0; i < dimensions; i++) {
                                        currentState.setRulerColor(i, c);
                                        if (applyToAll) {
                                            // With applyToAll, the change is copied to all
                                            // earlier saved states, the last figure's included.
                                            for (k = 0; k < graphicsCount; k++) {
                                                ((ChartStyle) states.elementAt(k)).setRulerColor(i, c);
                                            }
                                        }
                                    }
                                } else if ("Thickness".equals(s.sval)) {
                                    // Thickness is scaled by 200 and AbsoluteThickness used as
                                    // given, in every form of AxesStyle.
                                    s.nextToken();
                                    value = 200.0 * readNumber(s);
                                    for (k = 0; k < dimensions; k++) {
                                        currentState.setRulerThickness(k, value);
                                        if (applyToAll) {
                                            for (int b = 0; b < graphicsCount; b++) {
                                                ((ChartStyle) states.elementAt(b)).setRulerThickness(k, value);
                                            }
                                        }
                                    }
                                    s.nextToken();
                                } else if ("AbsoluteThickness".equals(s.sval)) {
                                    s.nextToken();
                                    value = readNumber(s);
                                    for (k = 0; k < dimensions; k++) {
                                        currentState.setRulerThickness(k, value);
                                        if (applyToAll) {
                                            for (int b = 0; b < graphicsCount; b++) {
                                                ((ChartStyle) states.elementAt(b)).setRulerThickness(k, value);
                                            }
                                        }
                                    }
                                    s.nextToken();
                                }
                            } else if (s.ttype == '{') {
                                braceLevel++;
                            } else if (s.ttype == '}') {
                                braceLevel--;
                            }
                        }
                    } else {  // One style list per axis
                        s.pushBack();
                        for (int i = 0; i < dimensions; i++) {
                            // Each pass reads the axis list's '{' and scans to its matching '}',
                            // then the read after the loop takes the separating ',' or the outer
                            // '}'.
                            s.nextToken();
                            braceLevel = 1;
                            while (braceLevel > 0) {
                                s.nextToken();
                                if (s.ttype == StreamTokenizer.TT_EOF)
                                    return false;
                                if (s.ttype == StreamTokenizer.TT_WORD) {
                                    if ("RGBColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval) || "CMYKColor".equals(s.sval)) {
                                        Color c = parseColor(s);
                                        currentState.setRulerColor(i, c);
                                        if (applyToAll) {
                                            for (k = 0; k < graphicsCount; k++) {
                                                ((ChartStyle) states.elementAt(k)).setRulerColor(i, c);
                                            }
                                        }
                                    } else if ("Thickness".equals(s.sval)) {
                                        s.nextToken();
                                        value = 200.0 * readNumber(s);
                                        currentState.setRulerThickness(i, value);
                                        if (applyToAll) {
                                            for (k = 0; k < graphicsCount; k++) {
                                                ((ChartStyle) states.elementAt(k)).setRulerThickness(i, value);
                                            }
                                        }
                                        s.nextToken();
                                    } else if ("AbsoluteThickness".equals(s.sval)) {
                                        s.nextToken();
                                        value = readNumber(s);
                                        currentState.setRulerThickness(i, value);
                                        if (applyToAll) {
                                            for (k = 0; k < graphicsCount; k++) {
                                                ((ChartStyle) states.elementAt(k)).setRulerThickness(i, value);
                                            }
                                        }
                                        s.nextToken();
                                    }
                                } else if (s.ttype == '{') {
                                    braceLevel++;
                                } else if (s.ttype == '}') {
                                    braceLevel--;
                                }
                            }
                            s.nextToken();
                        }
                    }
                } else {
                    if ("RGBColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval) || "CMYKColor".equals(s.sval)) {
                        Color c = parseColor(s);
                        for (int i = 0; i < dimensions; i++) {
                            currentState.setRulerColor(i, c);
                            if (applyToAll) {
                                for (k = 0; k < graphicsCount; k++) {
                                    ((ChartStyle) states.elementAt(k)).setRulerColor(i, c);
                                }
                            }
                        }
                    } else if ("Thickness".equals(s.sval)) {
                        s.nextToken();
                        value = 200.0 * readNumber(s);
                        for (int i = 0; i < dimensions; i++) {
                            currentState.setRulerThickness(i, value);
                            if (applyToAll) {
                                for (k = 0; k < graphicsCount; k++) {
                                    ((ChartStyle) states.elementAt(k)).setRulerThickness(i, value);
                                }
                            }
                        }
                        s.nextToken();
                    } else if ("AbsoluteThickness".equals(s.sval)) {
                        s.nextToken();
                        value = readNumber(s);
                        for (int i = 0; i < dimensions; i++) {
                            currentState.setRulerThickness(i, value);
                            if (applyToAll) {
                                for (k = 0; k < graphicsCount; k++) {
                                    ((ChartStyle) states.elementAt(k)).setRulerThickness(i, value);
                                }
                            }
                        }
                        s.nextToken();
                    }
                }
                return true;
            } else if ("Axes".equals(s.sval)) {  // Does this plot have visible axes?
                s.nextToken();
                s.nextToken();
                s.nextToken();
                // True and Automatic both show the axes; any other value hides them.
                if (!("True".equals(s.sval) || "Automatic".equals(s.sval))) {
                    currentState.setFlagOption(5, false);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setFlagOption(5, false);
                        }
                    }
                } else {
                    currentState.setFlagOption(5, true);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setFlagOption(5, true);
                        }
                    }
                }
                return true;
            } else if ("BoxStyle".equals(s.sval)) {  // Box style
                s.nextToken();
                s.nextToken();
                s.nextToken();
                // A colour goes to the boxColor field, which addGraphic copies into the state, and
                // is not spread to saved states; thicknesses go straight to the state.
                if (s.ttype == StreamTokenizer.TT_WORD) {
                    if ("RGBColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval) || "CMYKColor".equals(s.sval)) {
                        boxColor = parseColor(s);
                    } else if ("Thickness".equals(s.sval)) {
                        s.nextToken();
                        value = 200.0 * readNumber(s);
                        currentState.boxLineWidth = value;
                        if (applyToAll) {
                            for (k = 0; k < graphicsCount; k++) {
                                ((ChartStyle) states.elementAt(k)).boxLineWidth = value;
                            }
                        }
                        s.nextToken();
                    } else if ("AbsoluteThickness".equals(s.sval)) {
                        s.nextToken();
                        value = readNumber(s);
                        currentState.boxLineWidth = value;
                        if (applyToAll) {
                            for (k = 0; k < graphicsCount; k++) {
                                ((ChartStyle) states.elementAt(k)).boxLineWidth = value;
                            }
                        }
                        s.nextToken();
                    }
                } else if (s.ttype == '{') {
                    int braceLevel = 1;
                    while (braceLevel > 0) {
                        s.nextToken();
                        if (s.ttype == StreamTokenizer.TT_EOF)
                            return false;
                        if (s.ttype == StreamTokenizer.TT_WORD) {
                            if ("RGBColor".equals(s.sval) || "Hue".equals(s.sval) || "GrayLevel".equals(s.sval) || "CMYKColor".equals(s.sval)) {
                                boxColor = parseColor(s);
                            } else if ("Thickness".equals(s.sval)) {
                                s.nextToken();
                                value = 200.0 * readNumber(s);
                                currentState.boxLineWidth = value;
                                if (applyToAll) {
                                    for (k = 0; k < graphicsCount; k++) {
                                        ((ChartStyle) states.elementAt(k)).boxLineWidth = value;
                                    }
                                }
                                s.nextToken();
                            } else if ("AbsoluteThickness".equals(s.sval)) {
                                s.nextToken();
                                value = readNumber(s);
                                currentState.boxLineWidth = value;
                                if (applyToAll) {
                                    for (k = 0; k < graphicsCount; k++) {
                                        ((ChartStyle) states.elementAt(k)).boxLineWidth = value;
                                    }
                                }
                                s.nextToken();
                            }
                        } else if (s.ttype == '{') {
                            braceLevel++;
                        } else if (s.ttype == '}') {
                            braceLevel--;
                        }
                    }
                }
                return true;
            } else if ("DefaultColor".equals(s.sval)) {
                s.nextToken();
                s.nextToken();
                s.nextToken();
                // Automatic chooses the colour contrasting with the background, with k reused as
                // the blue channel; without a background nothing changes.
                if ("Automatic".equals(s.sval)) {
                    if (currentState.background != null) {  // Pick a color contrasting with the background
                        int green = k = 0;
                        int red = 0;
                        if (currentState.background.getRed() < 127) red = 255;
                        if (currentState.background.getBlue() < 127) k = 255;
                        if (currentState.background.getGreen() < 127) green = 255;
                        defaultColor = new Color(red, green, k);
                    }
                } else {
                    defaultColor = parseColor(s);
                }
                return true;
            } else if ("PlotLabel".equals(s.sval))  // Plot label
            {
                s.nextToken();
                s.nextToken();
                s.nextToken();
                // PlotLabel -> None leaves the label flag and name as they were.
                if (s.ttype == StreamTokenizer.TT_WORD && "None".equals(s.sval)) {
                    return true;  // There's no plot label to draw
                }
                // pushBack lets readLabel read the value token itself, stripping any StyleForm
                // wrapper.
                s.pushBack();
                currentState.setFlagOption(33, true);
                String plotLabel = readLabel(s);
                currentState.name = plotLabel;
                if (applyToAll) {
                    for (k = 0; k < graphicsCount; k++) {
                        ((ChartStyle) states.elementAt(k)).setFlagOption(33, true);
                        ((ChartStyle) states.elementAt(k)).name = plotLabel;
                    }
                }
                return true;
            } else if ("PlotRange".equals(s.sval)) {  // Plot range
                s.nextToken();
                s.nextToken();
                s.parseNumbers();
                s.nextToken();
                // Each axis starts open, from negative infinity to Double.MAX_VALUE; a pair
                // replaces that only when its low end does not exceed its high end.
                double[][] rangeArray = new double[dimensions][];
                for (k = 0; k < dimensions; k++) {
                    rangeArray[k] = new double[]{Double.NEGATIVE_INFINITY, Double.MAX_VALUE};
                }

                if ((s.ttype == StreamTokenizer.TT_WORD) && (("All".equals(s.sval)) || ("Automatic".equals(s.sval)))) {
                } else {
                    // After the outer '{', a number means one pair {a, b} applied to the last
                    // axis, so in 2D PlotRange -> {0, 5} limits y only. Otherwise each axis has
                    // its own entry, All, Automatic or a pair: {{0, 1}, All} limits x only.
                    s.nextToken();
                    if (s.ttype != StreamTokenizer.TT_NUMBER) {  // One range per axis
                        s.pushBack();
                        for (k = 0; k < dimensions; k++) {
                            s.nextToken();
                            if ((s.ttype == StreamTokenizer.TT_WORD) && (("All".equals(s.sval)) || ("Automatic".equals(s.sval)))) {
                            } else {
                                double[] lims = new double[2];
                                lims[0] = readNumber(s);
                                s.nextToken();
                                lims[1] = readNumber(s);
                                s.nextToken();
                                if (lims[0] <= lims[1])
                                    rangeArray[k] = lims;
                            }
                            s.nextToken();
                        }
                    } else {  // A single range applies to the last axis
                        s.pushBack();
                        double[] lims = new double[2];
                        lims[0] = readNumber(s);
                        s.nextToken();
                        lims[1] = readNumber(s);
                        s.nextToken();
                        if (lims[0] <= lims[1])
                            rangeArray[dimensions - 1] = lims;
                    }
                }

                for (k = 0; k < dimensions; k++) {
                    currentState.setRange(k, rangeArray[k]);
                    if (applyToAll) {
                        for (int b = 0; b < graphicsCount; b++) {
                            ((ChartStyle) states.elementAt(b)).setRange(k, rangeArray[k].clone());
                        }
                    }
                }

                // The flag is set for any PlotRange value, All and Automatic included.
                currentState.setFlagOption(36, true);
                if (applyToAll)
                    for (k = 0; k < graphicsCount; k++)
                        ((ChartStyle) states.elementAt(k)).setFlagOption(36, true);
                return true;
            } else if ("ImageSize".equals(s.sval)) {  // Image size
                s.nextToken();
                s.nextToken();
                s.nextToken();
                // ImageSize -> {w, h}: the numbers are taken from the tokenizer as they arrive and
                // truncated to int.
                if ((s.ttype == StreamTokenizer.TT_WORD) && ("Automatic".equals(s.sval))) {
                } else {
                    s.nextToken();
                    int resolutionX = (int) s.nval;
                    s.nextToken();
                    s.nextToken();
                    int resolutionY = (int) s.nval;
                    s.nextToken();

                    currentState.setSize(resolutionX, resolutionY);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setSize(resolutionX, resolutionY);
                        }
                    }
                }
                return true;
            } else if ("Lighting".equals(s.sval)) {  // Does this plot have light effects?
                s.nextToken();
                s.nextToken();
                s.nextToken();
                if ("True".equals(s.sval)) {
                    currentState.setFlagOption(22, true);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setFlagOption(22, true);
                        }
                    }
                } else {
                    currentState.setFlagOption(22, false);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setFlagOption(22, false);
                        }
                    }
                }
                return true;
            } else if ("LightSources".equals(s.sval)) {  // Array of light sources
                s.nextToken();
                s.nextToken();
                s.parseNumbers();
                s.nextToken();
                s.nextToken();
                // An empty list sets the light count to 1, so no slot from 1 upward holds a light.
                if (s.ttype == '}') {  // User wants all lights to be shut off
                    currentState.setLightCount(1);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setLightCount(1);
                        }
                    }
                } else {  // User wants to specify light sources
                    s.nextToken();
                    // A number here means the single-light form {{x, y, z}, colour}. Each pass
                    // pushes back the number it landed on so readNumber re-reads it, then reads
                    // the separator and lands on the next component; after z the reads reach the
                    // colour's head word.
                    if (s.ttype == StreamTokenizer.TT_NUMBER) {  // There is only one direction vector
                        Vector3[] directionVec = new Vector3[1];
                        Color[] lightColor = new Color[1];

                        directionVec[0] = new Vector3(3);
                        for (k = 0; k < 3; k++) {
                            s.pushBack();
                            directionVec[0].data[k] = readNumber(s);
                            s.nextToken();
                            s.nextToken();
                        }
                        s.nextToken();
                        lightColor[0] = parseColor(s);
                        s.nextToken();
                        // The one light takes node 1, the same as the first of several lights.
                        currentState.setLightCount(2);
                        currentState.setLightColor(1, lightColor[0]);
                        currentState.setLightPosition(1, directionVec[0]);
                        currentState.setLightType(1, 1);
                        if (applyToAll) {
                            for (int b = 0; b < graphicsCount; b++) {
                                ((ChartStyle) states.elementAt(b)).setLightCount(2);
                                ((ChartStyle) states.elementAt(b)).setLightColor(1, lightColor[0]);
                                ((ChartStyle) states.elementAt(b)).setLightPosition(1, (Vector3) directionVec[0].clone());
                                ((ChartStyle) states.elementAt(b)).setLightType(1, 1);
                            }
                        }

                    } else {  // There are multiple direction vectors
                        Vector directionVec = new Vector();
                        Vector lightColor = new Vector();

                        // Multi-light form {{{x,y,z}, colour}, ...}: each pass reads a direction,
                        // the ',' and the colour's head, the colour, the pair's '}', then either
                        // ',' plus the next pair's two braces or the outer '}' that ends the loop.
                        while (s.ttype != '}') {
                            if (s.ttype == StreamTokenizer.TT_EOF)
                                return false;
                            Vector3 vi = new Vector3(3);
                            k = 0;
                            do {
                                vi.data[k] = readNumber(s);
                                s.nextToken();
                            } while (++k < 3);
                            s.nextToken();
                            s.nextToken();
                            Color c = parseColor(s);
                            s.nextToken();
                            directionVec.addElement(vi);
                            lightColor.addElement(c);
                            s.nextToken();
                            if (s.ttype == ',') {
                                s.nextToken();  // Gobble it up
                                s.nextToken();  // Skip over the next left open brace
                            }
                        }

                        Vector3[] directions = new Vector3[directionVec.size()];
                        Color[] colors = new Color[lightColor.size()];
                        int lightCount = directionVec.size();
                        // Lights occupy slots 1 to n, so the count is n + 1: two pairs give a
                        // count of 3.
                        currentState.setLightCount(lightCount + 1);
                        if (applyToAll) {
                            for (k = 0; k < graphicsCount; k++) {
                                ((ChartStyle) states.elementAt(k)).setLightCount(lightCount + 1);
                            }
                        }
                        for (k = 0; k < lightCount; k++) {
                            directions[k] = (Vector3) directionVec.elementAt(k);
                            colors[k] = (Color) lightColor.elementAt(k);
                            currentState.setLightColor(k + 1, (Color) lightColor.elementAt(k));
                            currentState.setLightPosition(k + 1, (Vector3) directionVec.elementAt(k));
                            currentState.setLightType(k + 1, 1);
                            if (applyToAll) {
                                for (int b = 0; b < graphicsCount; b++) {
                                    ((ChartStyle) states.elementAt(b)).setLightColor(k + 1, (Color) lightColor.elementAt(k));
                                    ((ChartStyle) states.elementAt(b)).setLightPosition(k + 1, (Vector3) ((Vector3) directionVec.elementAt(k)).clone());
                                    ((ChartStyle) states.elementAt(b)).setLightType(k + 1, 1);
                                }
                            }
                        }

                    }
                }

                return true;
            } else if ("ViewPoint".equals(s.sval)) {  // View point
                s.nextToken();
                s.nextToken();
                s.parseNumbers();
                // The ViewPoint value is stored as given as camera 0's position; orientViewpoint
                // later scales it to the figure's bounds.
                Vector3 viewPoint = new Vector3();
                if (!readCoordinates(s, viewPoint, 3))
                    return false;
                currentState.setCameraPosition(0, viewPoint);
                if (applyToAll) {
                    for (k = 0; k < graphicsCount; k++) {
                        ((ChartStyle) states.elementAt(k)).setCameraPosition(0, (Vector3) viewPoint.clone());
                    }
                }
                return true;
            } else if ("ViewCenter".equals(s.sval)) {  // View center
                s.nextToken();
                s.nextToken();
                s.parseNumbers();
                s.nextToken();
                // Automatic keeps the default interest (0.5, 0.5, 0.5) from resetState, which
                // orientViewpoint reads as the middle of the box.
                if ((s.ttype == StreamTokenizer.TT_WORD) && ("Automatic".equals(s.sval))) {
                    return true;
                } else {
                    s.pushBack();
                    Vector3 viewCenter = new Vector3();
                    if (!readCoordinates(s, viewCenter, 3))
                        return false;
                    currentState.setCameraInterest(0, viewCenter);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setCameraInterest(0, (Vector3) viewCenter.clone());
                        }
                    }
                }
                return true;
            } else if ("ViewVertical".equals(s.sval))  // User has defined a vertical viewing direction
            {
                s.nextToken();
                s.nextToken();
                s.nextToken();
                if ((s.ttype == StreamTokenizer.TT_WORD) && ("Automatic".equals(s.sval)))
                    return true;
                s.pushBack();
                s.parseNumbers();
                // ViewVertical writes the parser field rather than the state, so applyToAll does
                // not reach saved states; addGraphic records it per figure.
                if (!readCoordinates(s, viewVertical, 3))
                    return false;
                return true;
            } else if ("Boxed".equals(s.sval))  // Does this plot have a bounding box?
            {
                s.nextToken();
                s.nextToken();
                s.nextToken();
                if ("True".equals(s.sval)) {
                    currentState.setFlagOption(12, true);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setFlagOption(12, true);
                        }
                    }
                } else {
                    currentState.setFlagOption(12, false);
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).setFlagOption(12, false);
                        }
                    }
                }
                return true;
            } else if ("AxesLabel".equals(s.sval))  // User has defined axis labels
            {
                parseAxesLabel(s, dimensions);
                if (applyToAll) {
                    for (k = 0; k < graphicsCount; k++) {
                        ((ChartStyle) states.elementAt(k)).setLabels(currentState.labels);
                    }
                }
                return true;
            } else if ("AxesEdge".equals(s.sval))  // Axis edges
            {
                s.nextToken();
                s.nextToken();
                s.parseNumbers();
                s.nextToken();
                // AxesEdge -> Automatic gives -1 for all six codes. A list gives one entry per
                // axis: Automatic gives -1, -1, any other word 0, 0, and a pair {a, b} the two
                // integers.
                IntArray codes = new IntArray(6);
                if ((s.ttype == StreamTokenizer.TT_WORD) && ("Automatic".equals(s.sval))) {  // Automatic axis edges
                    k = 0;
                    do {
                        codes.data[k] = -1;
                    } while (++k < 6);
                } else {  // User-defined axis edges
                    k = 0;
                    do {
                        s.nextToken();
                        if (s.ttype == StreamTokenizer.TT_WORD) {
                            if ("Automatic".equals(s.sval)) {
                                codes.data[k * 2] = -1;
                                codes.data[(k * 2) + 1] = -1;
                            } else {
                                codes.data[k * 2] = 0;
                                codes.data[(k * 2) + 1] = 0;
                            }
                        } else {
                            s.nextToken();
                            codes.data[k * 2] = (int) s.nval;
                            s.nextToken();
                            s.nextToken();
                            codes.data[(k * 2) + 1] = (int) s.nval;
                            s.nextToken();
                        }
                        s.nextToken();
                    } while (++k < 3);
                }

                if (applyToAll) {
                    for (k = 0; k < graphicsCount; k++) {
                        ChartStyle cs = (ChartStyle) states.elementAt(k);
                        IntArray ic = (IntArray) codes.clone();
                    }
                }
                return true;
            } else if ("AmbientLight".equals(s.sval))  // Ambient light color
            {
                s.nextToken();
                s.nextToken();
                s.parseNumbers();
                s.nextToken();
                Color c = parseColor(s);
                currentState.setAmbientLightColor(c);
                if (applyToAll) {
                    for (k = 0; k < graphicsCount; k++) {
                        ((ChartStyle) states.elementAt(k)).setAmbientLightColor(c);
                    }
                }
                return true;
            } else if ("Background".equals(s.sval))  // Background color
            {
                s.nextToken();
                s.nextToken();
                s.nextToken();
                // Only colour values are recognised. A new background also fixes the default
                // colour to its contrast when none has been chosen yet.
                if ((s.ttype == StreamTokenizer.TT_WORD) && (("RGBColor".equals(s.sval)) || ("Hue".equals(s.sval)) || ("GrayLevel".equals(s.sval)) || ("CMYKColor".equals(s.sval)))) {
                    Color c = parseColor(s);
                    currentState.background = c;
                    if (applyToAll) {
                        for (k = 0; k < graphicsCount; k++) {
                            ((ChartStyle) states.elementAt(k)).background = c;
                        }
                    }
                    if (defaultColor == null && currentState.background != null) {
                        int green = k = 0;
                        int red = 0;
                        if (currentState.background.getRed() < 127) red = 255;
                        if (currentState.background.getBlue() < 127) k = 255;
                        if (currentState.background.getGreen() < 127) green = 255;
                        defaultColor = new Color(red, green, k);
                    }
                }
                return true;
            } else if ("BoxRatios".equals(s.sval))  // Box aspect ratios
            {
                s.nextToken();
                s.nextToken();
                s.parseNumbers();
                s.nextToken();
                Vector3 ratios = new Vector3(3);
                // Automatic is recorded as all-zero ratios; a list is read as three numbers.
                if ((s.ttype == StreamTokenizer.TT_WORD) && ("Automatic".equals(s.sval)))
                    ratios.fill(0.0D);  // Automatic box ratios
                else {
                    s.pushBack();
                    if (!readCoordinates(s, ratios, 3))
                        return false;
                }
                boxRatios = ratios;
                return true;
            } else if ("PolygonIntersections".equals(s.sval))  // Show polygon intersections
            {
                s.nextToken();
                s.nextToken();
                s.nextToken();
                // The flag is set when the option is False and cleared for any other value.
                if ("False".equals(s.sval)) {
                    currentState.setFlagOption(30, true);
                    if (applyToAll)
                        for (k = 0; k < graphicsCount; k++)
                            ((ChartStyle) states.elementAt(k)).setFlagOption(30, true);
                } else {
                    currentState.setFlagOption(30, false);
                    if (applyToAll)
                        for (k = 0; k < graphicsCount; k++)
                            ((ChartStyle) states.elementAt(k)).setFlagOption(30, false);
                }
                return true;
            } else if ("ColorOutput".equals(s.sval)) {
                s.nextToken();  // Skip past "->"
                s.nextToken();
                s.nextToken();  // Get to color option keyword
                // None reduces output further than GrayLevel, to pure black and white after
                // thresholding.
                if ("GrayLevel".equals(s.sval)) {
                    grayOutput = true;
                    blackAndWhite = false;
                } else if ("None".equals(s.sval)) {
                    grayOutput = true;
                    blackAndWhite = true;
                } else {
                    grayOutput = false;
                    blackAndWhite = false;
                    s.pushBack();  // Any other option keeps full color
                }
                return true;
            } else
                return false;  // Not a recognized option
        } catch (Exception e) {
            return false;
        }
    }


    // Read an option at the current level; do not apply it to other states.
    // s is the source stream enclosed in brackets "[...]"
    private final boolean parseOption(StreamTokenizer s) {
        // Used inside a single figure, where only the current state is affected.
        return parseOption(s, false);
    }


    // Orient the viewer's default viewpoint in 3D
    private final void orientViewpoint() {
        // Converts the state's relative view centre and ViewPoint into coordinates for the
        // figure's bounds, sets the field of view and roll, and re-expresses the enabled light
        // directions relative to the view. It changes viewVertical and the state's lights, so
        // finishParse calls it once per 3D state, before lighting.
        Vector3 viewCenter = currentState.cameraInterests[0];
        Vector3 viewPoint = currentState.cameraPositions[0];
        Vector3 boxSize = Vector3.difference(boundsMax, boundsMin);

        // Scale the vertical direction and place the view center inside the bounds
        int c = 0;
        // The view centre is relative to the box: r = 0.5 on an axis from 0 to 10 gives 5. The box
        // size grows by 1 + 2|0.5 - r|, so r = 0 doubles it, and an axis of zero size counts as 1.
        do {
            viewVertical.data[c] *= boxSize.data[c];
            double r = viewCenter.data[c];
            viewCenter.data[c] = (1.0D - r) * boundsMin.data[c] + r * boundsMax.data[c];
            boxSize.data[c] *= 1.0D + 2.0D * Math.abs(0.5D - r);
            if (boxSize.data[c] == 0.0D)
                boxSize.data[c] = 1.0D;
        } while (++c < 3);

        // The field of view comes from the ViewPoint distance: the default (1.3, -2.4, 2.0) has
        // length about 3.38, so r is about 2.88 and the value about 0.35. A distance of 0.5 or
        // less gives 0.5.
        double r = viewPoint.magnitude() - 0.5D;
        double s = (r < 1.0E-10D) ? 0.5D : (1.0D / r);
        currentState.setCameraFieldOfView(0, s);

        // The camera sits along the ViewPoint direction at a distance equal to the box diagonal,
        // measured from the view centre.
        viewPoint.normalize();
        viewPoint.scale(boxSize.magnitude());
        viewPoint.add(viewCenter);
        Vector3 viewDir = Vector3.difference(viewPoint, viewCenter);
        viewDir.normalize();

        // Compute a vector perpendicular to the view direction
        Vector3 helperUp = new Vector3(0.0D, 0.0D, 1.0D);
        // sideVec is the part of (0, 0, 1) perpendicular to the view direction. When the view runs
        // along that axis it is zero and normalize fails, so (0, 1, 1), then (0, 1, 2), then (0,
        // 1, 3) are tried.
        Vector3 sideVec = helperUp.orthogonalPart(null, viewDir);
        if (!sideVec.normalize()) {
            helperUp.data[1] += 1.0D;
            sideVec = helperUp.orthogonalPart(null, viewDir);
            if (!sideVec.normalize()) {
                helperUp.data[2] += 1.0D;
                sideVec = helperUp.orthogonalPart(null, viewDir);
                if (!sideVec.normalize()) {
                    helperUp.data[2] += 1.0D;
                    sideVec = helperUp.orthogonalPart(null, viewDir);
                }
            }
        }
        Vector3 upVec = Vector3.cross(viewDir, sideVec);
        // The roll is the negated signed angle, in degrees, between viewDir × viewVertical and
        // upVec, measured about viewDir.
        double angle = -Vector3.signedAngle(Vector3.cross(viewDir, viewVertical), upVec, viewDir) * 180.0D / Math.PI;
        currentState.setCameraRoll(0, angle);

        // Position light sources
        int lightCount = currentState.lightCount;

        // The test matches the three lights, their types and the black ambient that resetState
        // sets, comparing positions and RGB values; only then are two extra lights added, gray
        // from (-1, -1, -1) and blue from (0, 0, -1). Lights changed by LightSources or
        // AmbientLight fail the match.
        if (lightCount == 4
                && Vector3.difference(currentState.lightPositions[1], new Vector3(1.0D, 0.0D, 1.0D)).magnitude() == 0.0D && currentState.lightColors[1].getRGB() == -65536 && currentState.getLightType(1) == 1
                && Vector3.difference(currentState.lightPositions[2], new Vector3(1.0D, 1.0D, 1.0D)).magnitude() == 0.0D && currentState.lightColors[2].getRGB() == -16711936 && currentState.getLightType(2) == 1
                && Vector3.difference(currentState.lightPositions[3], new Vector3(0.0D, 1.0D, 1.0D)).magnitude() == 0.0D && currentState.lightColors[3].getRGB() == -16776961 && currentState.getLightType(3) == 1
                && currentState.getAmbientLightColor().getRGB() == -16777216) {
            // Default lights: add two more
            currentState.setLightCount(6);
            lightCount = 6;
            currentState.setLightColor(4, Color.gray);
            currentState.setLightPosition(4, new Vector3(-1.0D, -1.0D, -1.0D));
            currentState.setLightType(4, 1);
            currentState.setLightColor(5, Color.blue);
            currentState.setLightPosition(5, new Vector3(0.0D, 0.0D, -1.0D));
            currentState.setLightType(5, 1);
        }

        // Each enabled light is re-expressed in a frame built from the view: right = viewDir ×
        // viewVertical, falling back to the y and then z axis, up = viewDir × right, and forward =
        // viewDir. The light's x and y are negated along right and up and its z goes along
        // forward, so (0, 0, 1) ends up along viewDir, pointing from the view centre towards the
        // camera.
        for (int i = 0; i < lightCount; i++) {  // Express each enabled light's direction relative to the view
            if (currentState.getLightType(i) == 1) {
                Vector3 lightDir = currentState.lightPositions[i];
                Vector3 right = Vector3.cross(viewDir, viewVertical);
                if (!right.normalize()) {
                    right = Vector3.cross(viewDir, new Vector3(0.0D, 1.0D, 0.0D));
                    if (!right.normalize()) {
                        right = Vector3.cross(viewDir, new Vector3(0.0D, 0.0D, 1.0D));
                        right.normalize();
                    }
                }
                Vector3 up = Vector3.cross(viewDir, right);
                up.normalize();
                Vector3 forward = Vector3.copyOf(viewDir);
                forward.normalize();
                Vector3 planar = Vector3.linearCombination(-lightDir.data[0], right, -lightDir.data[1], up);
                Vector3 relativeDir = Vector3.linearCombination(lightDir.data[2], forward, 1.0D, planar);
                currentState.setLightPosition(i, relativeDir);
            }
        }
    }


    // Set default parameters of different element types, given the mesh kind code
    public static void applyDefaultsByType(Mesh element) {
        // Sets each type's visibility defaults; type 33 also resets neighbours, sets white fill
        // and back colours and computes normals for 3D meshes that have none. Callers set their
        // own colours after this call because it overwrites fillColor and backColor.
        switch (element.getType()) {
            case 30:  // Point set
                element.setPointsVisible(true);
                return;
            case 32:  // Polygon set
                element.setPointsVisible(true);
                element.setLinesVisible(true);
                element.setFaceEdgesVisible(true);
                return;
            case 33:  // Element set
                element.resetFaceNeighbours();
                element.setFaceEdgesVisible(true);
                element.backColor = Color.white;
                element.fillColor = Color.white;
                element.setFilled(true);
                if (element.faceNormals == null && element.getDimension() >= 3) {
                    element.computeFaceNormals();
                    return;
                }
                break;
            case 36:  // Vector field
                element.setPointsVisible(false);
                return;
            default:
                break;
        }
    }


    // Read a numeric value from the source stream, including "*^" and "E" exponents.
    public static double readNumber(StreamTokenizer s) {
        double value;
        try {
            // 'E' and 'e' are made ordinary for the lookahead so an exponent marker arrives alone
            // instead of glued to its digits as a word, and both become word characters again on
            // every exit so names such as Epilog still tokenize as words. 1.5*^3 arrives as 1.5,
            // '*', '^', 3 and gives 1500, and 2E3 gives 2000. Without an exponent the lookahead
            // token is pushed back.
            s.nextToken();
            value = s.nval;  // Read value

            s.ordinaryChar('E');
            s.ordinaryChar('e');

            s.nextToken();
            if (s.ttype == '*') {  // Might be power representation, read next token
                s.nextToken();
                if (s.ttype == '^') {  // Found power representation
                    s.nextToken();
                    if (s.ttype != StreamTokenizer.TT_NUMBER) {
                        s.wordChars('E', 'E');
                        s.wordChars('e', 'e');
                        return value;
                    }
                    value *= Math.pow(10.0D, s.nval);  // Update value
                }
            } else if ((s.ttype == 'E') || (s.ttype == 'e')) {
                s.nextToken();
                if (s.ttype != StreamTokenizer.TT_NUMBER) {
                    s.wordChars('E', 'E');
                    s.wordChars('e', 'e');
                    return value;
                }
                value *= Math.pow(10.0D, s.nval);
            } else  // No power representation
            {
                s.pushBack();  // Return read token
            }
            s.wordChars('E', 'E');
            s.wordChars('e', 'e');
            return value;
        } catch (Exception e) {
            s.wordChars('E', 'E');
            s.wordChars('e', 'e');
            // Any exception yields 0.
            return 0.0D;
        }
    }


    // Reset the per-figure state to its defaults
    private final void resetState() {
        // Restores per-figure defaults: no default or box colour, full colour output, no box
        // ratios, white background, lighting on with red, green and blue lights in slots 1 to 3
        // and a black ambient, and camera 0 at (1.3, -2.4, 2.0) looking at the relative centre
        // (0.5, 0.5, 0.5). orientViewpoint recognises exactly these lights before adding its two
        // extra ones, so changing them here changes that check too.
        defaultColor = null;
        boxColor = null;
        grayOutput = false;
        blackAndWhite = false;
        boxRatios = null;
        currentState.background = Color.white;
        currentState.setFlagOption(5, false);
        currentState.setFlagOption(6, true);
        currentState.setFlagOption(9, false);
        currentState.setFlagOption(11, false);
        currentState.setFlagOption(12, true);
        currentState.setFlagOption(15, false);
        currentState.setFlagOption(22, true);
        currentState.setLightCount(4);
        currentState.setLightType(0, 0);
        currentState.setAmbientLightColor(Color.black);
        currentState.setLightColor(1, Color.red);
        currentState.setLightPosition(1, new Vector3(1.0D, 0.0D, 1.0D));
        currentState.setLightType(1, 1);
        currentState.setLightColor(2, Color.green);
        currentState.setLightPosition(2, new Vector3(1.0D, 1.0D, 1.0D));
        currentState.setLightType(2, 1);
        currentState.setLightColor(3, Color.blue);
        currentState.setLightPosition(3, new Vector3(0.0D, 1.0D, 1.0D));
        currentState.setLightType(3, 1);
        currentState.setCameraCount(1);
        currentState.setCameraPosition(0, new Vector3(1.3D, -2.4D, 2.0D));
        currentState.setCameraProjection(0, 0);
        currentState.setCameraInterest(0, new Vector3(0.5D, 0.5D, 0.5D));
        currentState.setCameraClipping(0, false);
        currentState.setCameraFieldOfView(0, 0.5D);
        currentState.setCameraRoll(0, 0.0D);
        currentState.selectedCamera = 0;
        currentState.setCameraNear(0, 0.0D);
        currentState.setCameraFar(0, 0.0D);
        viewVertical = new Vector3(0.0D, 0.0D, 1.0D);
    }


    // Parse a color from a Mathematica stream tokenizer.
    // Recognized color specifications are RGBColor, GrayLevel, Hue and CMYKColor.
    // s = source stream
    public static Color parseColor(StreamTokenizer s) {
        // Dispatches on the current head word; each parser consumes the bracketed arguments and
        // ends on ']'. Any other word gives white without consuming tokens.
        if ("RGBColor".equals(s.sval))
            return parseRGBColor(s);
        else if ("GrayLevel".equals(s.sval))
            return parseGrayLevel(s);
        else if ("Hue".equals(s.sval))
            return parseHueColor(s);
        else if ("CMYKColor".equals(s.sval))
            return parseCMYKColor(s);
        else
            return Color.white;
    }

    // Parse a SurfaceColor specification into its two colors; returns its trailing integer parameter (default 1).
    public static int parseSurfaceColor(StreamTokenizer s, Color[] c) {
        try {
            // SurfaceColor[c1], [c1, c2] or [c1, c2, n]: these reads pass '[' and reach the first
            // colour's head, and c2 defaults to c1. SurfaceColor[GrayLevel[0.5], RGBColor[1,0,0],
            // 3] gives gray, red and 3. The method ends on the closing ']'; an exception returns 1
            // with whatever colours were already set.
            s.nextToken();
            s.nextToken();
            int p = 1;
            c[0] = parseColor(s);
            c[1] = c[0];
            s.nextToken();
            if (s.ttype == ',') {
                s.nextToken();
                c[1] = parseColor(s);
                s.nextToken();
                if (s.ttype == ',') {
                    p = (int) readNumber(s);
                    s.nextToken();
                }
            }
            return p;
        } catch (Exception e) {
            return 1;
        }
    }


    // Parse an RGBColor specification: RGBColor[r, g, b]
    public static Color parseRGBColor(StreamTokenizer s) {
        // readCoordinates accepts '[' as the opening delimiter, so RGBColor[r, g, b] reads like a
        // list. A failed read gives red; components outside 0..1 make the Color constructor throw,
        // and that exception reaches the caller's handler.
        Vector3 rgbVec = new Vector3();
        if (readCoordinates(s, rgbVec, 3)) {
            return new Color((float) rgbVec.data[0], (float) rgbVec.data[1], (float) rgbVec.data[2]);
        }
        return Color.red;
    }


    public final boolean readElements(BufferedReader in) {

        // Reports whether parseElements produced meshes; the result itself is kept in
        // currentElements.
        currentElements = parseElements(in);
        if (currentElements == null) {
            return false;

        } else {
            return true;

        }
    }


    // Read in a label from a source stream: a string, a word, a number, or one of those wrapped in StyleForm[...]
    // s = source stream
    public static String readLabel(StreamTokenizer s) {
        try {
            boolean usingStyleForm = false;
            // A StyleForm wrapper is entered first, so the label token below is read inside it.
            s.nextToken();
            if (s.ttype == StreamTokenizer.TT_WORD && "StyleForm".equals(s.sval)) {  // Strip off StyleForm[...] label code
                usingStyleForm = true;
                s.nextToken();  // Get past open bracket "["
                s.nextToken();  // Move to the label itself
            }

            // Strings go through readString and words are used as written. A number label is
            // formatted with the default locale's NumberFormat, so 1234.5 becomes "1,234.5" in an
            // English locale; any other token gives null.
            String label;
            if (s.ttype == '\"') {  // String-type label
                label = readString(s);
            } else if (s.ttype == StreamTokenizer.TT_WORD) {  // Expression-type label
                label = s.sval;
            } else if (s.ttype == StreamTokenizer.TT_NUMBER) {
                label = NumberFormat.getInstance().format(s.nval);
            } else {
                label = null;
            }

            // StyleForm["x", Bold] leaves ',' and Bold after the label; the loop reads to the ']'
            // that balances StyleForm's '[', and an end of stream first gives null.
            if (usingStyleForm) {  // Read past enclosing StyleForm brackets
                int depth = 1;
                while (depth != 0) {
                    s.nextToken();
                    if (s.ttype == StreamTokenizer.TT_EOF)
                        return null;
                    if (s.ttype == '[') {
                        depth++;
                        continue;
                    }
                    if (s.ttype == ']')
                        depth--;
                }
                return label;
            }
            return label;
        } catch (Exception e) {
            return "";
        }
    }


    // Parse a stream containing Mathematica graphics into one or more Mesh objects.
    // in is a stream reader object
    public final Mesh[] parseElements(BufferedReader in) {
        // Clears the per-parse lists, runs parseStream and finishParse, and returns the meshes to
        // draw. The result is null when the stream is null, the parse fails or no figure was
        // saved.
        if (in == null)
            return null;

        // Initialize graphics object variables
        elementSets = new Vector();
        states = new Vector();
        viewVerticals = new Vector();
        defaultColors = new Vector();
        boxColors = new Vector();
        boxRatiosList = new Vector();
        grayOutputs = new Vector();
        blackAndWhiteFlags = new Vector();
        gridPositions = new Vector();

        // Read in Mathematica graphics elements
        try {
            if (!parseStream(in))
                return null;
            if (graphicsCount == 0)
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Finish any required parsing tasks
        finishParse();

        // Total mesh count across figures, used to size the joined row below.
        int elementCount = 0;
        for (int itemCounter = 0; itemCounter < graphicsCount; itemCounter++) {
            elementCount += elementGrid[itemCounter].length;
        }

        if (isGraphicsArray) {  // Work out the layout of the graphics array

            // Collect the grid positions
            IntArray[] gridSet = new IntArray[graphicsCount];
            // If any position has two entries, rows and columns come from the largest row and
            // column indices plus one; otherwise the single index counts columns. Positions [0,0],
            // [0,1] and [1,0] give 2 rows and 2 columns, and a cell index of row*columns + column.
            boolean isVectorSet = false;
            for (int i = 0; i < graphicsCount; i++) {
                gridSet[i] = (IntArray) gridPositions.elementAt(i);
                if (gridSet[i].length() == 2) {
                    isVectorSet = true;
                }
            }

            // Determine row, column count
            int rowCheck = 0;  // Row number starts at 0
            int colCheck = 0;  // Column number starts at 0
            for (int i = 0; i < graphicsCount; i++) {
                if (!isVectorSet) {
                    if (colCheck < gridSet[i].data[0]) {
                        colCheck = gridSet[i].data[0];
                    }
                } else {
                    if (rowCheck < gridSet[i].data[0]) {
                        rowCheck = gridSet[i].data[0];
                    }
                    if (colCheck < gridSet[i].data[1]) {
                        colCheck = gridSet[i].data[1];
                    }
                }
            }
            rowCheck++;  // Adjust for indexing
            colCheck++;  // Adjust for indexing

            for (int i = 0; i < graphicsCount; i++) {
                ChartStyle cellState;
                int cellIndex;
                if (!isVectorSet) {
                    cellState = (ChartStyle) states.elementAt(i);
                    cellIndex = gridSet[i].data[0];
                } else {
                    cellState = (ChartStyle) states.elementAt(i);
                    cellIndex = gridSet[i].data[0] * colCheck + gridSet[i].data[1];
                }
                new Dimension(colCheck, rowCheck);
            }
        } else {
            ChartStyle firstState = (ChartStyle) states.elementAt(0);
            new Dimension(1, 1);
        }
        // A still picture or array with several figures has every figure's meshes placed in one
        // row in figure order; animations keep separate rows.
        if (!isAnimation && !isKeyAnimation && elementGrid.length > 1) {  // Join all the graphics objects together
            Mesh[][] resultGrid = new Mesh[1][];
            resultGrid[0] = new Mesh[elementCount];
            int resultCounter = 0;
            for (int g = 0; g < graphicsCount; g++) {
                int groupCount = elementGrid[g].length;
                for (int i = 0; i < groupCount; i++) {
                    resultGrid[0][resultCounter] = elementGrid[g][i];
                    resultCounter++;
                }
            }
            elementGrid = resultGrid;
        }

        // Row 0 is returned: all meshes for a still picture or array, the first frame's meshes for
        // an animation.
        if (elementGrid != null && elementGrid.length != 0)
            return elementGrid[0];
        return null;
    }


    // Primary method for parsing a Mathematica graphics file.
    private final boolean parseStream(BufferedReader br) throws IOException {
        try {
            // Starts with a fresh state at its defaults, so options before the first head and the
            // figure's own options land in it.
            currentState = new ChartStyle();
            resetState();
            StreamTokenizer s = new StreamTokenizer(br);
            // Brackets, braces, comma and the other listed characters become single-character
            // tokens. '/' is made ordinary so the tokenizer's default comment handling does not
            // swallow the rest of a line, and '"' so strings arrive token by token for readString.
            // '-' is ordinary so "->" splits into two tokens, and backslash is skipped as
            // whitespace outside strings and labels.
            s.ordinaryChar('[');
            s.ordinaryChar(']');
            s.ordinaryChar('{');
            s.ordinaryChar('}');
            s.ordinaryChar('*');
            s.ordinaryChar('^');
            s.ordinaryChar(',');
            s.ordinaryChar('/');
            s.ordinaryChar('\"');
            s.parseNumbers();
            s.ordinaryChar('-');
            s.eolIsSignificant(false);
            s.whitespaceChars('\\', '\\');
            // Brace and bracket depths are tracked across the whole file, and braceLevel at the
            // moment a figure is saved decides its grid position.
            int braceLevel = 0;  // Current brace depth
            int bracketLevel = 0;  // Current square bracket depth
            do {
                switch (s.nextToken()) {
                    case StreamTokenizer.TT_WORD:
                        // Only the listed heads are accepted at the top level and any other word
                        // fails the parse; InputForm is passed over so its bracket simply counts
                        // in bracketLevel.
                        if ("InputForm".equals(s.sval))  // Skip "InputForm" tags
                        {
                            break;
                        } else if ("Graphics".equals(s.sval))  // Parse a 2D graphic object
                        {
                            // A top-level figure that fails to parse fails the whole stream.
                            dimensions = 2;
                            if (!parseGraphics(s, true))
                                return false;
                            addGraphic(braceLevel);
                        } else if ("Graphics3D".equals(s.sval))  // 3D graphics object
                        {
                            dimensions = 3;
                            if (!parseGraphics(s, true))
                                return false;
                            addGraphic(braceLevel);
                        } else if ("SurfaceGraphics".equals(s.sval))  // 3-space data set
                        {
                            dimensions = 3;
                            if (!parseSurfaceGraphics(s))
                                return false;
                            addGraphic(braceLevel);
                        } else if ("DensityGraphics".equals(s.sval)) {  // 2-space data set
                            dimensions = 2;
                            if (!parseSurfaceGraphics(s))
                                return false;
                            addGraphic(braceLevel);
                        } else if ("KeyAnimation".equals(s.sval) || "Animation".equals(s.sval) || "ShowAnimation".equals(s.sval) || "GraphicsArray".equals(s.sval)) {
                            if ("KeyAnimation".equals(s.sval))
                                isKeyAnimation = true;
                            else if ("Animation".equals(s.sval))
                                isAnimation = true;
                            else if ("ShowAnimation".equals(s.sval))
                                isKeyAnimation = true;
                            else if ("GraphicsArray".equals(s.sval))
                                isGraphicsArray = true;

                            s.nextToken();  // Read past open { or [
                            int savedBraceLevel = braceLevel;
                            int savedBracketLevel = bracketLevel;
                            if (s.ttype == '{') {
                                braceLevel++;
                            } else if (s.ttype == '[') {
                                bracketLevel++;
                            } else
                                return false;
                            while (braceLevel != savedBraceLevel || bracketLevel != savedBracketLevel) {
                                s.nextToken();
                                if ("Graphics".equals(s.sval))  // Parse a 2D graphic object
                                {
                                    dimensions = 2;
                                    if (parseGraphics(s, true))
                                        addGraphic(braceLevel);
                                } else if ("Graphics3D".equals(s.sval))  // 3D graphics object
                                {
                                    dimensions = 3;
                                    if (parseGraphics(s, true))
                                        addGraphic(braceLevel);
                                } else if ("SurfaceGraphics".equals(s.sval))  // 3-space data set
                                {
                                    dimensions = 3;
                                    if (parseSurfaceGraphics(s))
                                        addGraphic(braceLevel);
                                } else if ("DensityGraphics".equals(s.sval)) {
                                    dimensions = 2;
                                    if (!parseSurfaceGraphics(s))
                                        return false;
                                    addGraphic(braceLevel);
                                } else if (s.ttype == '{')
                                    braceLevel++;
                                else if (s.ttype == '}') {
                                    braceLevel--;
                                    // Closing a row's brace inside the container moves to the next
                                    // grid row.
                                    if (braceLevel == 1) {  // Finished a row of the array
                                        graphicsColumnIndex = 0;
                                        graphicsRowIndex++;
                                    }
                                } else if (s.ttype == '[')
                                    bracketLevel++;
                                else if (s.ttype == ']')
                                    bracketLevel--;
                                else if (s.ttype != ',') {
                                    if (s.ttype == StreamTokenizer.TT_EOF)
                                        return false;
                                    if (parseOption(s, true)) {
                                        s.ordinaryChar('-');
                                    }
                                }
                            }
                        } else
                            return false;
                        break;
                    case '{':
                        braceLevel++;
                        break;
                    case '}':
                        braceLevel--;
                        // At the top level too, returning to depth 1 ends a grid row; a negative
                        // depth fails the parse.
                        if (braceLevel == 1) {  // Finished a row of the array
                            graphicsColumnIndex = 0;
                            graphicsRowIndex++;
                        }
                        if (braceLevel < 0) {
                            return false;
                        }
                        break;
                    case '[':
                        bracketLevel++;
                        break;  // Entered a graphics object
                    case ']':
                        bracketLevel--;
                        if (bracketLevel < 0) {
                            return false;
                        }
                        break;  // Left a graphics object
                    // Mathematica comments (* ... *) are skipped. There is no nesting, and a comment
                    // still open at the end of the file fails the parse.
                    case '(':  // Skip (* ... *) comments
                        // A '(' followed by '*' opens a comment, and the loop reads until a '*' is
                        // directly followed by ')'; a '*' followed by anything else is pushed back
                        // so that token is checked again. Any other '(' is pushed back unchanged.
                        s.nextToken();
                        if (s.ttype == '*') {
                            int commentLevel = 1;
                            while (commentLevel != 0) {
                                s.nextToken();
                                if (s.ttype == StreamTokenizer.TT_EOF)  // The comment is never closed
                                    return false;
                                if (s.ttype == '*') {
                                    s.nextToken();

                                    if (s.ttype == ')')
                                        commentLevel = 0;
                                    else
                                        s.pushBack();
                                }
                            }
                        } else
                            s.pushBack();
                        break;
                    case StreamTokenizer.TT_EOF:  // end of file
                        // End of stream succeeds only when every brace and bracket has been
                        // closed.
                        if (braceLevel != 0) {
                            return false;
                        }
                        if (bracketLevel != 0) {
                            return false;
                        }
                        return true;
                    default:
                        break;
                }
            } while (true);
        } catch (Exception e) {
            return false;
        }
    }
}
