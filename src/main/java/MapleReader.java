import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * Reads a Maple plot data structure, PLOT(...) for 2-D or PLOT3D(...) for 3-D, as written by
 * lprint or save. Each POLYGONS, CURVES, POINTS, GRID, MESH and TEXT object becomes one Mesh.
 * COLOUR, STYLE and THICKNESS options given in an object apply to it; given in the plot they apply
 * to every object, and an object's own options win. The plot's ORIENTATION, AXESSTYLE, AXESLABELS,
 * TITLE and VIEW options go into currentState.
 */
public class MapleReader
{
    /**
     * View state of the plot parse read: camera, lights, axes, box, title and clip ranges; null
     * when parse returned null or the state could not be built.
     */
    public ChartStyle currentState;

    /**
     * One parsed call NAME(args): a list [args] has head "[", a range a..b has head ".." and two
     * args, and a bare name has null args. Numbers are Double and strings are String.
     */
    static final class Term
    {
        String head;
        Vector args;

        Term(String head, Vector args)
        {
            this.head = head;
            this.args = args;
        }

        boolean isList()
        {
            return "[".equals(head);
        }
    }

    /**
     * Returns the meshes of the first PLOT or PLOT3D structure in the input. Returns null for a
     * null reader, a read error, text that is not a well-formed plot structure, point data that
     * are not lists of numbers, or a plot without objects.
     */
    public Mesh[] parse(BufferedReader in)
    {
        // Cleared first, so a failed parse never leaves the state of an earlier plot.
        currentState = null;
        if(in == null)
            return null;
        try
        {
            // The whole text is read first, because readText rewrites ".." across it before
            // tokenizing.
            StreamTokenizer s = new StreamTokenizer(new StringReader(readText(in)));
            // '/' is a comment character and '\'' a quote by default; as ordinary characters "1/2"
            // reaches Scene.parseNumber.
            s.ordinaryChar('/');
            s.ordinaryChar('\'');
            s.quoteChar('"');
            s.wordChars('_', '_');
            // '_' joins names into one word, and '#' starts a comment to the end of the line.
            s.commentChar('#');
            // Skip everything before the plot, e.g. "p := " in a saved file.
            do
            {
                // Stops at the first word PLOT or PLOT3D; input without one gives null.
                s.nextToken();
                if(s.ttype == StreamTokenizer.TT_EOF)
                    return null;
            }
            while(s.ttype != StreamTokenizer.TT_WORD
                    || !(s.sval.equals("PLOT") || s.sval.equals("PLOT3D")));
            int dimension = s.sval.equals("PLOT3D") ? 3 : 2;
            s.nextToken();
            // A PLOT not followed by "(" is no plot structure.
            if(s.ttype != '(')
                return null;
            // Malformed text throws IOException here, so parse returns null.
            Vector plot = readArgs(s, ')');

            Vector meshes = new Vector();
            for(int idx = 0; idx < plot.size(); idx++)
            {
                // Bare numbers and strings among the plot arguments are neither objects nor
                // options.
                if(!(plot.elementAt(idx) instanceof Term))
                    continue;
                Term object = (Term) plot.elementAt(idx);
                Mesh mesh = buildMesh(object, dimension);
                // Options such as COLOUR(...) give no mesh and are applied below instead.
                if(mesh == null)
                    continue;
                // Plot options first, then the object's own, so that the object's win.
                applyOptions(mesh, plot);
                applyOptions(mesh, object.args);
                meshes.addElement(mesh);
            }
            if(meshes.size() == 0)
                return null;
            Mesh[] result = new Mesh[meshes.size()];
            meshes.copyInto(result);
            // Built after all meshes, so the bounds cover every object; when building fails,
            // currentState is null but the meshes are still returned.
            currentState = buildState(result, plot, dimension);
            return result;
        }
        catch(IOException exc)
        {
            return null;
        }
    }

    /**
     * Builds the view state the way Mathematica graphics get theirs: MathematicaGraphicsParser reads
     * a Graphics3D (or Graphics) of the two corners of the plot's bounding box with the plot's view
     * options translated, and computes camera, lights, axes and box from them. ORIENTATION(theta,
     * phi) gives ViewPoint, AXESSTYLE gives Axes (NONE hides them, BOX also draws the box),
     * AXESLABELS gives AxesLabel and VIEW gives PlotRange (DEFAULT: Automatic); TITLE is the
     * state's name with the title option 33. Without AXESSTYLE a 3-D plot has no axes and a 2-D plot has them, as in Maple.
     * Returns null for a plot without finite bounds or when that parse fails.
     */
    private static ChartStyle buildState(Mesh[] meshes, Vector plot, int dimension)
            throws IOException
    {
        double[] min = new double[dimension];
        double[] max = new double[dimension];
        for(int k = 0; k < dimension; k++)
        {
            // Any vertex replaces these starting values; without vertices min stays above max and
            // the check below returns null. The width check also catches overflow, e.g. -1e308 to
            // 1e308 is wider than MAX_VALUE.
            min[k] = Double.MAX_VALUE;
            max[k] = -Double.MAX_VALUE;
        }
        for(int idx = 0; idx < meshes.length; idx++)
        {
            // Meshes without vertices, e.g. an empty POINTS, add nothing to the bounds.
            Vector3[] bounds = meshes[idx].vertexCount == 0 ? null : meshes[idx].getBounds();
            for(int k = 0; bounds != null && k < dimension; k++)
            {
                min[k] = Math.min(min[k], bounds[0].data[k]);
                max[k] = Math.max(max[k], bounds[1].data[k]);
            }
        }
        // No vertices, or an infinite or undefined coordinate (e.g. 1/0): no view to fit.
        for(int k = 0; k < dimension; k++)
            if(!(min[k] <= max[k]) || Double.isInfinite(max[k] - min[k]))
                return null;
        String axes = dimension == 3 ? "NONE" : "NORMAL";
        String title = null;
        StringBuffer text = new StringBuffer(dimension == 3 ? "Graphics3D[{" : "Graphics[{");
        text.append("Point[").append(list(min)).append("], Point[").append(list(max)).append("]}");
        for(int idx = 0; idx < plot.size(); idx++)
        {
            if(!(plot.elementAt(idx) instanceof Term))
                continue;
            Term option = (Term) plot.elementAt(idx);
            Vector args = option.args;
            if(args == null || args.size() == 0)
                continue;
            // E.g. AXESSTYLE(BOX) gives "BOX"; a later option of the same kind overrides an
            // earlier one.
            if(option.head.equals("AXESSTYLE") && args.elementAt(0) instanceof Term)
                axes = ((Term) args.elementAt(0)).head;
            else if(option.head.equals("TITLE"))
                title = args.elementAt(0) instanceof Term ? ((Term) args.elementAt(0)).head
                        : String.valueOf(args.elementAt(0));
            else if(option.head.equals("AXESLABELS"))
            {
                text.append(", AxesLabel -> {");
                for(int k = 0; k < args.size(); k++)
                    text.append(k == 0 ? "" : ", ").append(label(args.elementAt(k)));
                text.append('}');
            }
            else if(option.head.equals("ORIENTATION") && args.size() >= 2 && dimension == 3)
            {
                // theta turns about z from the x axis, phi is the angle from z; 3.38 is the
                // distance of Mathematica's default ViewPoint {1.3, -2.4, 2}.
                double theta = Math.toRadians(number(args.elementAt(0)));
                // ORIENTATION is ignored in 2-D and with fewer than two numbers.
                double phi = Math.toRadians(number(args.elementAt(1)));
                // E.g. theta 45 and phi 45 give {1.69, 1.69, 2.39}.
                double[] viewPoint = {3.38 * Math.cos(theta) * Math.sin(phi),
                        3.38 * Math.sin(theta) * Math.sin(phi), 3.38 * Math.cos(phi)};
                text.append(", ViewPoint -> ").append(list(viewPoint));
            }
            else if(option.head.equals("VIEW"))
            {
                // One range is the vertical range, as Mathematica's single {min, max}.
                text.append(", PlotRange -> ");
                // One range gives {a, b}; several give one per axis, Automatic for missing axes,
                // and ranges beyond the dimension are dropped.
                if(args.size() == 1)
                    text.append(rangeList(args.elementAt(0)));
                else
                {
                    text.append('{');
                    for(int k = 0; k < dimension; k++)
                        text.append(k == 0 ? "" : ", ")
                                .append(k < args.size() ? rangeList(args.elementAt(k)) : "Automatic");
                    text.append('}');
                }
            }
        }
        // NONE hides axes and box, BOX shows both, any other style shows axes only.
        text.append(", Axes -> ").append(axes.equals("NONE") ? "False" : "True");
        text.append(", Boxed -> ").append(axes.equals("BOX") ? "True" : "False").append(']');
        MathematicaGraphicsParser parser = new MathematicaGraphicsParser();
        // The text is parsed as Mathematica graphics; a failure leaves no view state.
        if(!parser.readElements(new BufferedReader(new StringReader(text.toString()))))
            return null;
        // The title is set as MGP sets a PlotLabel, but unchanged: MGP's label reader keeps only
        // some punctuation.
        if(title != null)
        {
            parser.currentState.name = title;
            parser.currentState.setFlagOption(33, true);
        }
        return parser.currentState;
    }

    /** A string or name as a Mathematica string. */
    private static String label(Object term)
    {
        // E.g. the string say "hi" becomes "say hi".
        if(term instanceof Term)
            term = ((Term) term).head;
        // Quotes and backslashes would end or escape the string early.
        return "\"" + String.valueOf(term).replace("\"", "").replace("\\", "") + "\"";
    }

    /** The values as a Mathematica list {a, b, ...} in plain decimal notation. */
    private static String list(double[] values)
    {
        // The values must be finite: BigDecimal throws on "Infinity" or "NaN". Plain notation
        // keeps exponents out of the text, e.g. 1.0E-5 becomes 0.000010.
        StringBuffer list = new StringBuffer("{");
        for(int k = 0; k < values.length; k++)
            list.append(k == 0 ? "" : ", ")
                    .append(new BigDecimal(Double.toString(values[k])).toPlainString());
        return list.append('}').toString();
    }

    /** A finite range a..b as {a, b}; anything else (DEFAULT) as Automatic. */
    private static String rangeList(Object term) throws IOException
    {
        if(!(term instanceof Term) || !((Term) term).head.equals(".."))
            return "Automatic";
        // An end that is no number throws, and parse then returns null for the whole plot.
        double[] ends = {number(((Term) term).args.elementAt(0)),
                number(((Term) term).args.elementAt(1))};
        // Reversed, undefined or overflowing ranges fall back to Automatic.
        if(!(ends[0] <= ends[1]) || Double.isInfinite(ends[1] - ends[0]))
            return "Automatic";
        return list(ends);
    }

    /**
     * Reads the whole input, joins lines that end in a backslash, and writes the range operator
     * ".." outside strings as " ~ ", because the tokenizer would read "0..1" as the numbers 0. and
     * .1.
     */
    private static String readText(BufferedReader in) throws IOException
    {
        StringBuffer text = new StringBuffer();
        String line;
        while((line = in.readLine()) != null)
        {
            // A trailing backslash joins the next line directly, with no separator, so a number
            // split over two lines stays whole.
            if(line.endsWith("\\"))
                text.append(line.substring(0, line.length() - 1));
            else
                text.append(line).append('\n');
        }
        StringBuffer out = new StringBuffer(text.length());
        boolean quoted = false;
        for(int pos = 0; pos < text.length(); pos++)
        {
            char c = text.charAt(pos);
            // An escaped pair is copied whole, so \" does not end the string and a ".." after a
            // backslash is not rewritten.
            if(quoted && c == '\\' && pos + 1 < text.length())
            {
                // An escaped character, e.g. \", stays in the string.
                out.append(c).append(text.charAt(++pos));
                continue;
            }
            if(c == '"')
                quoted = !quoted;
            // E.g. "0..1" becomes "0 ~ 1"; dots inside strings stay.
            if(!quoted && c == '.' && pos + 1 < text.length() && text.charAt(pos + 1) == '.')
            {
                out.append(" ~ ");
                // Skips the second dot of the pair.
                pos++;
            }
            else
                out.append(c);
        }
        return out.toString();
    }

    /**
     * Reads one term: a number (Scene.parseNumber, so "1/2" and ".1e-1" are numbers), a string, a
     * list, a name or call, optionally followed by "~" and a second term for a range. HFloat(x) is
     * read as the number x.
     */
    private static Object readTerm(StreamTokenizer s) throws IOException
    {
        Object term;
        s.nextToken();
        if(s.ttype == StreamTokenizer.TT_NUMBER)
        {
            // Pushed back, so Scene.parseNumber starts at the number token itself.
            s.pushBack();
            term = Double.valueOf(Scene.parseNumber(s));
        }
        else if(s.ttype == '-')
        {
            // A minus before a number negates it.
            term = readTerm(s);
            if(term instanceof Double)
                term = Double.valueOf(-((Double) term).doubleValue());
            return term;
        }
        else if(s.ttype == '"')
            term = s.sval;
        else if(s.ttype == '[')
            term = new Term("[", readArgs(s, ']'));
        else if(s.ttype == StreamTokenizer.TT_WORD)
        {
            String name = s.sval;
            s.nextToken();
            if(s.ttype == '(')
            {
                Vector args = readArgs(s, ')');
                // HFloat(x) is unwrapped to x; other calls stay Terms.
                if(name.equals("HFloat") && args.size() == 1 && args.elementAt(0) instanceof Double)
                    term = args.elementAt(0);
                else
                    term = new Term(name, args);
            }
            else
            {
                // A bare name: the token after it is left for the caller.
                s.pushBack();
                term = new Term(name, null);
            }
        }
        else
            throw new IOException("Maple: unexpected token " + s);
        s.nextToken();
        // '~' stands for "..": the right end is read by recursion, so a..b..c nests as a..(b..c).
        if(s.ttype == '~')
        {
            Vector ends = new Vector();
            ends.addElement(term);
            ends.addElement(readTerm(s));
            return new Term("..", ends);
        }
        // Not a range: the separator or closing token is left for readArgs.
        s.pushBack();
        return term;
    }

    /** Reads comma-separated terms up to the closing character. */
    private static Vector readArgs(StreamTokenizer s, char close) throws IOException
    {
        Vector args = new Vector();
        s.nextToken();
        // "[]" or "()" gives an empty Vector, unlike a bare name, whose args are null.
        if(s.ttype == close)
            return args;
        s.pushBack();
        do
        {
            args.addElement(readTerm(s));
            s.nextToken();
        }
        while(s.ttype == ',');
        // A missing closing character, or any other separator, throws IOException.
        if(s.ttype != close)
            throw new IOException("Maple: missing " + close);
        return args;
    }

    private static double number(Object term) throws IOException
    {
        // A non-number where a number is required throws, and parse returns null.
        if(!(term instanceof Double))
            throw new IOException("Maple: number expected");
        return ((Double) term).doubleValue();
    }

    /** A point [x, y(, z)] as a vector of the plot's dimension; missing coordinates are 0. */
    private static Vector3 point(Object term, int dimension) throws IOException
    {
        if(!(term instanceof Term) || !((Term) term).isList())
            throw new IOException("Maple: point expected");
        Vector coords = ((Term) term).args;
        Vector3 point = new Vector3(dimension);
        // Coordinates beyond the dimension are ignored, e.g. [1, 2, 3] in PLOT gives (1, 2).
        for(int idx = 0; idx < coords.size() && idx < dimension; idx++)
            point.data[idx] = number(coords.elementAt(idx));
        return point;
    }

    /** The list arguments of a term: the points, curves or polygons of an object. */
    private static Vector lists(Vector args)
    {
        Vector lists = new Vector();
        for(int idx = 0; idx < args.size(); idx++)
        {
            Object arg = args.elementAt(idx);
            // Non-list arguments, such as options, are skipped.
            if(arg instanceof Term && ((Term) arg).isList())
                lists.addElement(((Term) arg).args);
        }
        return lists;
    }

    /**
     * Builds the mesh of one plot object, or returns null when the term is no object (an option).
     */
    private static Mesh buildMesh(Term object, int dimension) throws IOException
    {
        Vector args = object.args;
        // A bare name is never a plot object.
        if(args == null)
            return null;
        Mesh mesh = new Mesh();
        mesh.setDimension(dimension);
        if(object.head.equals("POLYGONS") || object.head.equals("CURVES"))
        {
            // Each list is one polygon or curve with vertices of its own.
            boolean polygons = object.head.equals("POLYGONS");
            Vector parts = lists(args);
            Vector vertices = new Vector();
            IntArray[] elements = new IntArray[parts.size()];
            for(int idx = 0; idx < parts.size(); idx++)
            {
                Vector part = (Vector) parts.elementAt(idx);
                elements[idx] = new IntArray(part.size());
                for(int next = 0; next < part.size(); next++)
                {
                    // Shared corners are stored again for each element, e.g. two triangles use
                    // vertices 0-2 and 3-5.
                    elements[idx].set(next, vertices.size());
                    vertices.addElement(point(part.elementAt(next), dimension));
                }
            }
            setVertices(mesh, vertices);
            if(polygons)
            {
                mesh.setName("ElementSet from Maple");
                mesh.setType(33);
                mesh.setFaceSideCount(-1);
                mesh.setActiveFaces(elements.length);
                mesh.setFaces(elements);
            }
            else
            {
                mesh.setName("PolygonSet from Maple");
                mesh.setType(32);
                mesh.setEdgeStyle(-1);
                mesh.setActiveEdges(elements.length);
                mesh.setEdges(elements);
                mesh.setLinesVisible(true);
            }
        }
        else if(object.head.equals("POINTS"))
        {
            // The points are the list arguments; a single list of points is accepted too.
            Vector parts = lists(args);
            // POINTS([[1,2],[3,4]]) is unwrapped to its two points; in POINTS([1,2]) the first
            // element is a number, so it stays one point.
            if(parts.size() == 1 && ((Vector) parts.elementAt(0)).size() > 0
                    && ((Vector) parts.elementAt(0)).elementAt(0) instanceof Term)
                parts = lists((Vector) parts.elementAt(0));
            Vector vertices = new Vector();
            for(int idx = 0; idx < parts.size(); idx++)
                vertices.addElement(point(new Term("[", (Vector) parts.elementAt(idx)), dimension));
            setVertices(mesh, vertices);
            mesh.setName("PointSet from Maple");
            mesh.setType(30);
            mesh.setPointsVisible(true);
        }
        else if(object.head.equals("TEXT"))
        {
            // TEXT(point, "text"): one labelled vertex, drawn as its label only.
            if(args.size() < 2)
                throw new IOException("Maple: TEXT needs a point and a text");
            Vector vertices = new Vector();
            vertices.addElement(point(args.elementAt(0), dimension));
            setVertices(mesh, vertices);
            Object text = args.elementAt(1);
            if(text instanceof Term)
                text = ((Term) text).head;
            mesh.getVertex(0).name = String.valueOf(text);
            mesh.setName("Text from Maple");
            mesh.setType(30);
            mesh.setPointsVisible(true);
            mesh.pointThickness = 0.0;
            mesh.showVertexLabels = true;
        }
        else if(object.head.equals("GRID") || object.head.equals("MESH"))
        {
            Vector rows = lists(args);
            // GRID(a..b, c..d, [[z11, ..., z1n], ..., [zm1, ..., zmn]]) has its rows in the one
            // list argument; MESH([[[x, y, z], ...], ...]) has the rows of points in its first.
            boolean grid = object.head.equals("GRID");
            if(rows.size() == 0)
                throw new IOException("Maple: " + object.head + " without data");
            // The rows are the list elements of the first list argument.
            rows = lists((Vector) rows.elementAt(0));
            int rowCount = rows.size();
            // The column count comes from the first row; every other row must match it.
            int columnCount = rowCount == 0 ? 0 : ((Vector) rows.elementAt(0)).size();
            double[] x = null;
            double[] y = null;
            if(grid)
            {
                if(args.size() < 2)
                    throw new IOException("Maple: GRID needs two ranges");
                // x runs over rows and y over columns: 3 rows and 5 columns of GRID(0..1, 0..2,
                // ...) give x 0, 0.5, 1 and y 0, 0.5, 1, 1.5, 2.
                x = range(args.elementAt(0), rowCount);
                y = range(args.elementAt(1), columnCount);
            }
            Vector vertices = new Vector();
            for(int row = 0; row < rowCount; row++)
            {
                Vector values = (Vector) rows.elementAt(row);
                if(values.size() != columnCount)
                    throw new IOException("Maple: rows of different length");
                for(int column = 0; column < columnCount; column++)
                {
                    // Vertex row * columnCount + column, the order setGridFaces expects.
                    if(grid)
                        vertices.addElement(new Vector3(x[row], y[column],
                                number(values.elementAt(column))));
                    else
                        vertices.addElement(point(values.elementAt(column), dimension));
                }
            }
            setVertices(mesh, vertices);
            mesh.setName("ElementSet from Maple");
            mesh.setType(33);
            mesh.setGridFaces(rowCount, columnCount, false, false);
        }
        else
            return null;
        return mesh;
    }

    /** count values from a to b of a range a..b; one value is a. */
    private static double[] range(Object term, int count) throws IOException
    {
        if(!(term instanceof Term) || !((Term) term).head.equals(".."))
            throw new IOException("Maple: range expected");
        double a = number(((Term) term).args.elementAt(0));
        double b = number(((Term) term).args.elementAt(1));
        double[] values = new double[count];
        for(int idx = 0; idx < count; idx++)
            values[idx] = count == 1 ? a : a + (b - a) * idx / (count - 1);
        return values;
    }

    private static void setVertices(Mesh mesh, Vector vertices)
    {
        Vector3[] points = new Vector3[vertices.size()];
        vertices.copyInto(points);
        mesh.setVertexCountFixed(points.length);
        mesh.setVerticesFrom(points);
    }

    /**
     * Applies the COLOUR (or COLOR), STYLE and THICKNESS terms among args to the mesh. Other terms
     * are skipped.
     */
    private static void applyOptions(Mesh mesh, Vector args) throws IOException
    {
        // buildMesh has set the type already; plot options run before the object's own, so the
        // object's win.
        int kind = mesh.getType();
        for(int idx = 0; idx < args.size(); idx++)
        {
            if(!(args.elementAt(idx) instanceof Term))
                continue;
            Term option = (Term) args.elementAt(idx);
            // Bare names and empty calls carry no value.
            if(option.args == null || option.args.size() == 0)
                continue;
            Object first = option.args.elementAt(0);
            if(option.head.equals("COLOUR") || option.head.equals("COLOR"))
            {
                Color[] colors = readColors(option.args);
                if(colors == null)
                    continue;
                // One colour fills faces of element sets, lines of polygon sets and points
                // otherwise; several are matched by count with faces first, then edges, then
                // vertices. A count matching none is ignored, e.g. a 3 by 5 GRID with 15 colours
                // colours its vertices.
                if(colors.length == 1)
                {
                    if(kind == 33)
                        mesh.fillColor = colors[0];
                    else if(kind == 32)
                        mesh.setLineColor(colors[0]);
                    else
                        mesh.pointColor = colors[0];
                }
                else if(kind == 33 && colors.length == mesh.faceCount)
                {
                    mesh.setFaceShadeColors(colors);
                    mesh.shadeEnabled = true;
                }
                else if(kind == 32 && colors.length == mesh.edgeCount)
                {
                    mesh.setEdgeColors(colors);
                    mesh.useEdgeColors = true;
                }
                else if(colors.length == mesh.vertexCount)
                {
                    mesh.setVertexColors(colors);
                    mesh.useVertexColors = true;
                }
            }
            else if(option.head.equals("STYLE") && first instanceof Term)
            {
                // PATCH: faces and edges, PATCHNOGRID: faces only, LINE, WIREFRAME, HIDDEN
                // and CONTOUR: edges only, POINT: vertices only.
                String style = ((Term) first).head;
                // E.g. PATCHNOGRID gives faces without edges, LINE edges only, POINT neither.
                boolean faces = style.startsWith("PATCH");
                boolean edges = !style.equals("PATCHNOGRID") && !style.equals("POINT");
                if(kind == 33)
                {
                    mesh.setFilled(faces);
                    mesh.setFaceEdgesVisible(edges);
                }
                else if(kind == 32)
                    mesh.setLinesVisible(edges);
                // POINT turns points on; no style turns them off. THICKNESS below applies only to
                // polygon sets, and a non-number there throws.
                if(style.equals("POINT"))
                    mesh.setPointsVisible(true);
            }
            else if(option.head.equals("THICKNESS") && kind == 32)
                mesh.setLineWidth(number(first));
        }
    }

    /**
     * The colors of COLOUR(RGB, r, g, b, ...), COLOUR(HSV, h, s, v, ...) or COLOUR(HUE, h, ...),
     * components from 0 to 1; null for another color model.
     */
    private static Color[] readColors(Vector args) throws IOException
    {
        if(!(args.elementAt(0) instanceof Term))
            return null;
        String model = ((Term) args.elementAt(0)).head;
        // HUE takes one number per colour, RGB and HSV take three.
        int size = model.equals("HUE") ? 1 : 3;
        // Only RGB, HSV and HUE are read.
        if(!model.equals("RGB") && !model.equals("HSV") && size != 1)
            return null;
        // Leftover numbers are dropped, e.g. RGB with seven numbers gives two colours.
        int count = (args.size() - 1) / size;
        if(count == 0)
            return null;
        Color[] colors = new Color[count];
        for(int idx = 0; idx < count; idx++)
        {
            float[] c = new float[3];
            // Clamped because Color(float, float, float) throws IllegalArgumentException outside
            // 0..1, which parse does not catch.
            for(int k = 0; k < size; k++)
                c[k] = (float) Math.min(1.0, Math.max(0.0, number(args.elementAt(1 + idx * size + k))));
            // HUE is drawn at full saturation and brightness.
            if(model.equals("RGB"))
                colors[idx] = new Color(c[0], c[1], c[2]);
            else if(model.equals("HSV"))
                colors[idx] = new Color(Color.HSBtoRGB(c[0], c[1], c[2]));
            else
                colors[idx] = new Color(Color.HSBtoRGB(c[0], 1.0f, 1.0f));
        }
        return colors;
    }
}
