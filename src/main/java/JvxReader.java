/*
 * Turns an XML model whose root element is jvx-model into an array of Mesh objects, one per
 * geometry element. readGeometries parses the text into a tree and hands it to parseGeometries.
 * parseGeometries first reads the generator version from meta elements into the fileVersion field.
 * It then fills each Mesh from that geometry's pointSet, lineSet, faceSet, vectorField and
 * transform children, in that order. parseShowFlag and parseLabelAttributes decode attribute
 * values into flags and numbers; parseLabelAttributes reads fileVersion, so it depends on
 * parseGeometries having set it first. Some inputs, such as a pointSet without dim or an
 * unsupported ambient space, make the whole result null rather than a partial array.
 */
import java.awt.Color;
import java.io.BufferedReader;

public class JvxReader
{
    /**
     * Generator version, stored as major*100000 + minor*1000 + patch and set by parseGeometries
     * from a meta generator attribute. It stays -1 until one is read and is not reset between
     * calls, so a later document without such meta keeps the earlier value. At -1 the version
     * window in parseLabelAttributes does not apply, and every transparency element marks its mesh
     * transparent.
     */
    public int fileVersion = -1;

    /**
     * Decodes a labelAtt element into a six-slot IntArray: 0 x offset, 1 y offset, 2 horizontal
     * alignment, 3 vertical alignment, 4 font, 5 visibility. Returns null for a null node or when
     * an offset is not an integer, and callers then leave the mesh's label attributes as they
     * were. Attribute values are matched ignoring case. An unrecognized horizontal, vertical or
     * font value leaves its slot as the new IntArray holds it.
     */
    public final IntArray parseLabelAttributes(XmlNode node)
    {
        if(node == null)
            return null;
        IntArray values = new IntArray(6);
        // Only the value hide turns labels off; a missing value or any other value gives 1.
        String shown = node.getAttribute("visible");
        if(shown != null && "hide".equalsIgnoreCase(shown))
            values.set(5, 0);
        else
            values.set(5, 1);
        // A missing horAlign counts as head and gives 0; center gives 1 and tail gives 2.
        String horizontal = node.getAttribute("horAlign");
        if(horizontal == null || "head".equalsIgnoreCase(horizontal))
            values.set(2, 0);
        else if("center".equalsIgnoreCase(horizontal))
            values.set(2, 1);
        else if("tail".equalsIgnoreCase(horizontal))
            values.set(2, 2);

        String vertical = node.getAttribute("verAlign");
        // Files whose version lies strictly between 221000 and 299030 store bottom and top the
        // other way round, so both are swapped for them. With fileVersion 250000, bottom gives 2
        // and top gives 0. With 300000 or -1, bottom gives 0 and top gives 2. A missing verAlign,
        // middle or head all give 1.
        if("bottom".equalsIgnoreCase(vertical))
        {
            values.set(3, 0);
            if(fileVersion > 221000 && fileVersion < 299030)
                values.set(3, 2);
        }
        else if((vertical == null) || "middle".equalsIgnoreCase(vertical))
            values.set(3, 1);
        else if("top".equalsIgnoreCase(vertical))
        {
            values.set(3, 2);
            if(fileVersion > 221000 && fileVersion < 299030)
                values.set(3, 0);
        }
        else if("head".equalsIgnoreCase(vertical))
            values.set(3, 1);

        String font = node.getAttribute("font");
        // Font codes: text or missing is 0, fixed is 1, menu is 2, header2 is 3 and header4 is 4.
        if((font == null) || "text".equalsIgnoreCase(font))
            values.set(4, 0);
        else if("fixed".equalsIgnoreCase(font))
            values.set(4, 1);
        else if("header2".equalsIgnoreCase(font))
            values.set(4, 3);
        else if("header4".equalsIgnoreCase(font))
            values.set(4, 4);
        else if("menu".equalsIgnoreCase(font))
            values.set(4, 2);
        else if(font == null)
            values.set(4, 0);
        // Offsets come from xOffset and yOffset child elements, not from attributes. A missing
        // child leaves its slot untouched. Text that Integer.parseInt rejects, including null
        // text, discards the whole result instead of returning partly filled values.
        try
        {
            XmlNode xoffset = TreeUtil.find(node, "xOffset");
            if(xoffset != null)
                values.set(0, Integer.parseInt(xoffset.getText()));
            XmlNode yoffset = TreeUtil.find(node, "yOffset");
            if(yoffset != null)
                values.set(1, Integer.parseInt(yoffset.getText()));
            return values;
        }
        catch(NumberFormatException exc)
        {
            return null;
        }
    }


    /**
     * Splits the text of every tag child of node on single spaces, giving one String array per
     * child in document order. Returns null when there is no such child. A child whose text is
     * null leaves a null row, so callers check rows before use. For example, two pf children with
     * texts a b c and d e f give {{a, b, c}, {d, e, f}}.
     */
    public static String[][] readStringLists(XmlNode node, String tag,
            String[] names)
    {
        XmlNode[] nodes = TreeUtil.findAll(node, tag);
        if((nodes == null) || nodes.length == 0)
            return null;
        String[][] output = new String[nodes.length][];
        for(int idx = 0; idx < nodes.length; idx++)
        {
            String text = nodes[idx].getText();
            if(text != null)
            {
                String[] entry = StringUtil.split(text, ' ');
                output[idx] = new String[entry.length];
                for(int next = 0; next < entry.length; next++)
                    output[idx][next] = entry[next];
            }
        }
        return output;
    }

    /**
     * Maps a visibility attribute to -1 when it is absent, to 1 for show in any case, and to 0 for
     * anything else. Callers test != 0 for flags that default to on when the attribute is missing,
     * and == 1 for flags that default to off. So a missing point attribute still shows points,
     * while a missing normal attribute hides normals.
     */
    public static int parseShowFlag(String value)
    {
        if(value == null)
            return -1;
        if(value.equalsIgnoreCase("show"))
            return 1;
        return 0;
    }

    /**
     * Returns null for a null reader, when the XML cannot be parsed into a tree, or when
     * parseGeometries rejects the tree or throws on a malformed value.
     */
    public final Mesh[] readGeometries(BufferedReader reader)
    {
        if(reader == null)
            return null;
        // The whole reader is parsed into a tree before any mesh is built, so a null tree stops
        // the read with nothing created.
        TreeUtil tree = Scene.parseXml(reader);
        if(tree == null)
            return null;
        Mesh[] loaded;
        // Catching RuntimeException turns errors thrown while filling meshes into a null result
        // instead of a partial array. One example is a NumberFormatException from a non-numeric
        // dim or version part.
        try
        {
            loaded = parseGeometries(tree);
        }
        catch(RuntimeException exc)
        {
            return null;
        }
        if(loaded == null)
            return null;
        return loaded;
    }

    /**
     * Builds the meshes from an already parsed tree whose root must be named jvx-model, ignoring
     * case. Returns null when the root is wrong, when the geometries element holds no geometry,
     * when a pointSet lacks dim, or when an ambient element names an unsupported space, dimension
     * or projection. One failing geometry discards the meshes already built. Unlike
     * readGeometries, it lets parsing exceptions reach the caller.
     */
    public final Mesh[] parseGeometries(TreeUtil tree)
    {
        XmlNode docroot = tree.root;
        if(docroot == null)
            return null;
        if((docroot.name == null) || !docroot.name.equalsIgnoreCase("jvx-model"))
            return null;

        // Every meta element is read. When several carry a generator attribute, the last one
        // parsed sets fileVersion, because the major part assigns rather than adds.
        XmlNode[] meta = TreeUtil.findAll(docroot, "meta");
        int[] supportedVersion;
        int[] dtdVersion;
        if((meta != null) && (meta.length > 0))
        {
            for(int idx = 0; idx < meta.length; idx++)
            {
                String value = meta[idx].getAttribute("generator");
                if((value != null) && value.startsWith("JavaView v."))
                {
                    // generator version major.minor.patch becomes major*100000 + minor*1000 + patch
                    String versionNumber = value.substring(value.indexOf(".") + 1);
                    // indexOf finds the dot that ends the v. prefix, so a generator value ending
                    // in v.1.2.3 yields the text 1.2.3, the parts 1, 2 and 3, and fileVersion
                    // 100000 + 2000 + 3 = 102003. With more than three parts, fileVersion is left
                    // as it was. A non-numeric major or minor part throws, while a non-numeric
                    // patch part is ignored, so the version keeps only major and minor.
                    String[] parts = StringUtil.split(versionNumber, '.');
                    if((parts != null) && (parts.length <= 3))
                        for(int digit = 0; digit < parts.length; digit++)
                        {
                            if(digit == 0)
                                fileVersion = 100000 * Integer.parseInt(parts[digit]);
                            else if(digit == 1)
                                fileVersion += 1000 * Integer.parseInt(parts[digit]);
                            else if(digit == 2)
                                try
                                {
                                    fileVersion += Integer.parseInt(parts[digit]);
                                }
                                catch(NumberFormatException exc)
                                {
                                }
                        }
                }
                value = meta[idx].getAttribute("dtd");
                if(value != null)
                {
                    // The dtd value is split on dots, and every part must be an integer or
                    // Integer.parseInt throws out of the whole parse.
                    String[] parts = StringUtil.split(value, '.');
                    if((parts != null) && (parts.length > 0))
                    {
                        dtdVersion = new int[parts.length];
                        for(int digit = 0; digit < parts.length; digit++)
                            dtdVersion[digit] = Integer.parseInt(parts[digit]);
                        // The selector is the constant 11, so supportedVersion is always
                        // StringTable.version.
                        switch(11)
                        {
                        case 11:
                            supportedVersion = StringTable.version;
                            break;
                        case 12:
                            supportedVersion = StringTable.privateversion;
                            break;
                        default:
                            supportedVersion = null;
                            break;
                        }
                        // compares the dtd version with the supported one; the result is not used
                        for(int digit = 0; digit < Math.min(1, parts.length); digit++)
                        {
                            if(supportedVersion[digit] != dtdVersion[digit])
                            {
                                if(supportedVersion[digit] > dtdVersion[digit])
                                {
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // shown is scratch space for each parseShowFlag result and is overwritten before every
        // use; cornerCount is likewise reused per face when texture coordinates are spread.
        int shown = 0;
        int cornerCount = 0;
        // A missing version element stands for version 0.0 with type dump; otherwise the element's
        // text and type attribute are taken as they are.
        XmlNode node = TreeUtil.find(docroot, "version");
        String version;
        String scheme;
        if(node == null)
        {
            version = "0.0";
            scheme = "dump";
        }
        else
        {
            version = node.getText();
            scheme = node.getAttribute("type");
        }
        // Every mesh starts with the document title, and a geometry name attribute then replaces
        // it through setTitle.
        String title = TreeUtil.getText(docroot, "title");
        Mesh[] meshes = null;

        // Attribute names handed to the list parsers for points, string points, lines, faces and
        // vectors; normals, colors, neighbours and edges are parsed without them.
        String[] idAttributes = new String[]
        {
                "tag", "name"
        };
        // Without a geometries element, meshes stays null and that null is returned at the end.
        node = TreeUtil.find(docroot, "geometries");
        if(node != null)
        {
            XmlNode element;

            XmlNode[] geometries = TreeUtil.findAll(node, "geometry");
            if((geometries == null) || (geometries != null && geometries.length == 0))
                return null;
            // One Mesh per geometry element, in document order. Each mesh is stored in the array
            // before it is filled, but any early return of null drops the whole array.
            meshes = new Mesh[geometries.length];
            for(int idx = 0; idx < geometries.length; idx++)
            {
                Mesh mesh = new Mesh();
                meshes[idx] = mesh;
                mesh.title = title;

                String name = geometries[idx].getAttribute("name");
                if(name != null)
                    mesh.setTitle(name);
                // Geometry visibility defaults to shown when the visible attribute is missing.
                shown = parseShowFlag(geometries[idx].getAttribute("visible"));
                mesh.setVisible(shown != 0);

                // Only the first labelAtt child of the geometry is used, and it goes to label slot
                // 5. Across this method the slots are 0 for points, 1 for face edges, 2 for lines,
                // 3 for faces and 5 for the geometry. Visibility slot 5 of the decoded values
                // drives the matching show flag each time.
                XmlNode[] children = geometries[idx].getChildren("labelAtt");
                if((children != null) && (children.length > 0)
                        && (children[0] != null))
                {
                    IntArray attributes = parseLabelAttributes(children[0]);
                    if(attributes != null)
                    {
                        mesh.setLabelAttributes(5, attributes);
                        mesh.labelsShown = attributes.get(5) == 1;
                    }
                }
                XmlNode material = geometries[idx].findDescendant("material");
                if(material != null)
                {
                    // Gouraud shading is chosen only for the value gouraud in any case; a missing
                    // or any other shading value sets it false.
                    String shading = material.getAttribute("shading");
                    if((shading != null) && shading.equalsIgnoreCase("gouraud"))
                        mesh.gouraudShading = true;
                    else
                        mesh.gouraudShading = false;

                    XmlNode transparency = material.findDescendant("transparency");
                    if(transparency != null)
                    {
                        // The transparency value is read from material by child name. Files older
                        // than 280000, including fileVersion -1 when no generator was read, always
                        // become transparent. Newer files need visible set to show on the
                        // transparency element.
                        mesh.setTransparency(TreeUtil.getDouble(material, "transparency"));
                        if(fileVersion < 280000)
                            mesh.transparent = true;
                        else
                        {
                            shown = parseShowFlag(transparency.getAttribute("visible"));
                            mesh.transparent = shown == 1;
                        }
                    }
                }

                double value = 0.0;
                XmlNode section = TreeUtil.find(geometries[idx], "pointSet");
                XmlNode list;
                if(section != null)
                {
                    // dim is required: without it the whole parse returns null, and a non-integer
                    // value throws. The dimension it sets is replaced below by the length of the
                    // first point when numeric points parse.
                    String dim = section.getAttribute("dim"); // dimension
                    if(dim == null)
                        return null;
                    mesh.setDimension(Integer.
                            parseInt(dim));
                    // Points, point marks and outlines default to on when their attribute is
                    // missing; colors, normals, normal arrows and thicknesses default to off.
                    shown = parseShowFlag(section.getAttribute("point"));
                    mesh.setPointsVisible(shown != 0);
                    shown = parseShowFlag(section.getAttribute("color"));
                    mesh.useVertexColors = shown == 1;
                    shown = parseShowFlag(section.getAttribute("normal"));
                    mesh.showVertexNormals = shown == 1;
                    shown = parseShowFlag(section.getAttribute("normalArrow"));
                    mesh.showVertexNormalArrows = shown == 1;
                    shown = parseShowFlag(section.getAttribute("thicknesses"));
                    mesh.useVertexThicknesses = shown == 1;
                    shown = parseShowFlag(section.getAttribute("pointMark"));
                    mesh.showPointMarks = shown != 0;
                    shown = parseShowFlag(section.getAttribute("pointOutline"));
                    mesh.showPointOutline = shown != 0;
                    // Each section sets the type in turn, 30 for points, 32 for lines and 33 for
                    // faces, so a geometry with all three ends with type 33.
                    mesh.setType(30);
                    list = TreeUtil.find(section, "points"); // points
                    if(list != null) // given points in point set?
                    {
                        // Numeric p entries take priority. pf string entries are tried only when
                        // parseVectors returns null; they become labels, with the dimension taken
                        // from the token count of the first entry and the vertex count from the
                        // number of entries.
                        Vector3[] points = Scene.parseVectors(list, "p", idAttributes);
                        if(points != null)
                        {
                            mesh.setDimension(points[0].length());
                            mesh.setVertexCountFixed(points.length);
                            mesh.setVerticesFrom(points);
                        }
                        else
                        {
                            String[][] names = readStringLists(list, "pf", idAttributes);
                            if(names != null && names[0] != null)
                            {
                                mesh.setDimension(names[0].length);
                                mesh.setVertexCountFixed(names.length);
                                mesh.setLabels(names);
                            }
                        }
                        // Under points, thickness sets the point size, color sets the point color,
                        // colorTag sets the selected color, and labelAtt fills label slot 0.
                        if(list.hasChild("thickness"))
                            mesh.pointThickness = TreeUtil.getDouble(list, "thickness");
                        Color color = Scene.readChildColor(list, "color");
                        if(color != null)
                            mesh.pointColor = color;
                        color = Scene.readChildColor(list, "colorTag");
                        if(color != null)
                            mesh.selectedColor = color;
                        IntArray attributes = parseLabelAttributes(TreeUtil.find(list, "labelAtt"));
                        if(attributes != null)
                        {
                            mesh.setLabelAttributes(0, attributes);
                            mesh.showVertexLabels = attributes.get(5) == 1;
                        }
                    }
                    list = TreeUtil.find(section, "colors");
                    if(list != null)
                    {
                        Color[] vcolors = Scene.readColors(list, "c");
                        if(vcolors != null)
                            mesh.setVertexColors(vcolors);
                    }
                    list = TreeUtil.find(section, "normals");
                    if(list != null)
                    {
                        Vector3[] vnormals = Scene.parseVectors(list, "n", null);
                        if(vnormals != null)
                            mesh.setVertexNormals(vnormals);
                        // Vertex normal thickness, length and color each apply only when the child
                        // is present, so a missing one keeps the mesh's earlier value.
                        if(list.hasChild("thickness"))
                            mesh.setVertexNormalThickness(TreeUtil.getDouble(list, "thickness"));
                        if(list.hasChild("length"))
                            mesh.vertexNormalLength = (TreeUtil.getDouble(list, "length"));
                        Color vcolor = Scene.readChildColor(list, "color");
                        if(vcolor != null)
                            mesh.vertexNormalColor = vcolor;
                    }
                    list = TreeUtil.find(section, "textures");
                    if(list != null)
                    {
                        // The textured flag comes from the pointSet texture attribute and is read
                        // only when a textures element exists. A faceSet read later replaces it
                        // when that faceSet has no textures element.
                        mesh.textured = parseShowFlag(section.getAttribute("texture")) == 1;

                        String method = list.getAttribute("blend");
                        // An absent blend means 0. An unrecognized value leaves textureBlend as it
                        // was.
                        if(method != null)
                        {
                            if(method.equals("replace"))
                                mesh.textureBlend = 0;
                            else if(method.equals("material"))
                                mesh.textureBlend = 1;
                        }
                        else
                            mesh.textureBlend = 0;
                        method = list.getAttribute("filter");
                        // An absent filter means 0. An unrecognized value leaves textureFilter as
                        // it was.
                        if(method != null)
                        {
                            if(method.equals("direct"))
                                mesh.textureFilter = 0;
                            else if(method.equals("linear"))
                                mesh.textureFilter = 1;
                            else if(method.equals("quadratic"))
                                mesh.textureFilter = 2;
                        }
                        else
                            mesh.textureFilter = 0;
                        // Vertex texture coordinates are set only when t entries parse; otherwise
                        // the mesh keeps any it had.
                        Vector3[] texCoords = Scene.parseVectors(list, "t", null);
                        if(texCoords != null)
                            mesh.setVertexTexCoords(texCoords);
                        // A url child's text takes precedence over the image element's own text.
                        // name, which held the geometry name, is reused here, and only a non-null
                        // result becomes textureName. A faceSet image read later overwrites it.
                        element = list.findDescendant("image");
                        if(element != null)
                        {
                            XmlNode url = TreeUtil.find(element, "url");
                            if(url != null)
                                name = url.getText();
                            else
                                name = element.getText();
                            method = element.getAttribute("repeat");
                            if(method != null && !"no".equals(method))
                            {
                            }
                            if(name != null)
                                mesh.textureName = name;
                        }
                        // imageCoords become the clip vertices; a faceSet textures element read
                        // later replaces them.
                        element = list.findDescendant("imageCoords");
                        if(element != null)
                        {
                            Vector3[] imageCoords = Scene.parseVectors(element, "p", null);
                            if(imageCoords != null)
                                mesh.setClipVertices(imageCoords);
                        }
                    }
                    list = TreeUtil.find(section, "thicknesses");
                    if(list != null)
                    {
                        // Each th entry is parsed as a vector, but only its first component is
                        // kept, packing one thickness per entry into a single Vector3. For
                        // example, entries 0.5, 1 and 2 give the vector (0.5, 1, 2).
                        Vector3[] thicknessVectors = Scene.parseVectors(list, "th", null);
                        if(thicknessVectors != null)
                        {
                            Vector3 thicknesses = new Vector3(thicknessVectors.length);
                            for(int next = 0; next < thicknessVectors.length; next++)
                                thicknesses.setEntry(next, thicknessVectors[next].getComponent(0));
                            mesh.setVertexThicknesses(thicknesses);
                        }
                    }
                }
                section = TreeUtil.find(geometries[idx], "lineSet");
                if(section != null) // given line set in geometry?
                {
                    // Arrows, normals and the color options default to off when their attribute is
                    // missing, while line visibility and line marks default to on.
                    shown = parseShowFlag(section.getAttribute("arrowStart"));
                    mesh.arrowAtStart = shown == 1;
                    shown = parseShowFlag(section.getAttribute("arrow"));
                    mesh.arrowAtEnd = shown == 1;
                    shown = parseShowFlag(section.getAttribute("line"));
                    mesh.setLinesVisible(shown != 0);
                    shown = parseShowFlag(section.getAttribute("normal"));
                    mesh.showLineNormals = shown == 1;
                    shown = parseShowFlag(section.getAttribute("normalArrow"));
                    mesh.showLineNormalArrows = shown == 1;
                    shown = parseShowFlag(section.getAttribute("color"));
                    mesh.useEdgeColors = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorFromPoints"));
                    mesh.colorFromPoints = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorSmooth"));
                    mesh.smoothColors = shown == 1;
                    shown = parseShowFlag(section.getAttribute("lineMark"));
                    mesh.showLineMarks = shown != 0;
                    mesh.setType(32);
                    list = TreeUtil.find(section, "lines");
                    if(list != null) // given lines in line set?
                    {
                        // When lines parse, the edge style is set to -1 and the active edge count
                        // to the number of lines before the lines themselves are stored.
                        IntArray[] lines = Scene.parseIntVectors(list, "l", idAttributes);
                        if(lines != null)
                        {
                            mesh.setEdgeStyle(-1);
                            mesh.setActiveEdges(lines.length);
                            mesh.setEdges(lines);
                        }
                        // Under lines, thickness becomes the line width, color the line color,
                        // colorTag the line tag color, and labelAtt fills label slot 2.
                        if(list.hasChild("thickness"))
                            mesh.setLineWidth(TreeUtil.getDouble(list, "thickness"));
                        Color color = Scene.readChildColor(list, "color");
                        if(color != null)
                            mesh.setLineColor(color);
                        color = Scene.readChildColor(list, "colorTag");
                        if(color != null)
                            mesh.lineTagColor = color;
                        IntArray attributes = parseLabelAttributes(TreeUtil.
                                find(list, "labelAtt"));
                        if(attributes != null)
                        {
                            mesh.setLabelAttributes(2, attributes);
                            mesh.showLineLabels = attributes.get(5) == 1;
                        }
                    }

                    list = TreeUtil.find(section, "colors");
                    if(list != null)
                    {
                        Color[] vcolors = Scene.readColors(list, "c");
                        if(vcolors != null)
                            mesh.setEdgeColors(vcolors);
                    }
                    list = TreeUtil.find(section, "normals");
                    if(list != null)
                    {
                        Vector3[] vnormals = Scene.parseVectors(list, "n", null);
                        if(vnormals != null)
                            mesh.setEdgeNormals(vnormals);
                        if(list.hasChild("thickness"))
                            mesh.setLineNormalThickness(TreeUtil.getDouble(list, "thickness"));
                        // The line normal length is stored in markerSize; a faceSet normals
                        // thickness read later sets it again through setMarkerSize.
                        if(list.hasChild("length"))
                            mesh.markerSize = (TreeUtil.getDouble(list, "length"));
                        Color vcolor = Scene.readChildColor(list, "color");
                        if(vcolor != null)
                            mesh.lineNormalColor = vcolor;
                    }
                }
                section = TreeUtil.find(geometries[idx], "faceSet");
                if(section != null) // given face set in geometry?
                {
                    // Filled faces, face edges and backfaces default to on when their attributes
                    // are missing; the color, normal, boundary and silhouette flags default to
                    // off, and face marks to on.
                    shown = parseShowFlag(section.getAttribute("face"));
                    mesh.setFilled(shown != 0);
                    shown = parseShowFlag(section.getAttribute("edge"));
                    mesh.setFaceEdgesVisible(shown != 0);

                    shown = parseShowFlag(section.getAttribute("normal"));
                    mesh.showFaceNormals = shown == 1;
                    shown = parseShowFlag(section.getAttribute("normalArrow"));
                    mesh.showFaceNormalArrows = shown == 1;
                    shown = parseShowFlag(section.getAttribute("color"));
                    mesh.shadeEnabled = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorBackGlobal"));
                    mesh.useBackColor = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorBackLocal"));
                    mesh.useFaceBackColors = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorFromPoints"));
                    // lineSet also writes colorFromPoints and smoothColors. faceSet is read after it, so when
                    // both are present the faceSet values win, and an absent attribute here resets
                    // them to false.
                    mesh.colorFromPoints = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorSmooth"));
                    mesh.smoothColors = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorEdge"));
                    mesh.colorEdges = shown == 1;
                    shown = parseShowFlag(section.getAttribute("colorEdgeInduced"));
                    mesh.colorEdgesInduced = shown == 1;
                    // backface is kept in a local because it decides further down whether face
                    // normals are computed when none are given.
                    boolean backface = parseShowFlag(section.getAttribute("backface")) != 0;
                    mesh.setBackfacesVisible(backface);

                    shown = parseShowFlag(section.getAttribute("boundary"));
                    mesh.showBoundary = shown == 1;
                    shown = parseShowFlag(section.getAttribute("silhouette"));
                    mesh.showSilhouette = shown == 1;
                    shown = parseShowFlag(section.getAttribute("faceMark"));
                    mesh.showFaceMarks = shown != 0;
                    mesh.setType(33);
                    list = TreeUtil.find(section, "faces");
                    if(list != null) // given faces in face set?
                    {
                        // Faces are stored in the same way as lines: side count -1, then the
                        // active face count, then the index lists. Under faces, color sets the
                        // fill color, colorBack the back color, colorTag the accent color, and
                        // labelAtt fills slot 3.
                        IntArray[] faces = Scene.parseIntVectors(list, "f", idAttributes);
                        if(faces != null)
                        {
                            mesh.setFaceSideCount(-1);
                            mesh.setActiveFaces(faces.length);
                            mesh.setFaces(faces);
                        }

                        Color color = Scene.readChildColor(list, "color");
                        if(color != null)
                            mesh.fillColor = color;
                        color = Scene.readChildColor(list, "colorBack");
                        if(color != null)
                            mesh.backColor = color;
                        color = Scene.readChildColor(list, "colorTag");
                        if(color != null)
                            mesh.accentColor = color;
                        IntArray attributes = parseLabelAttributes(TreeUtil.
                                find(list, "labelAtt"));
                        if(attributes != null)
                        {
                            mesh.setLabelAttributes(3, attributes);
                            mesh.showFaceLabels = attributes.get(5) == 1;
                        }
                    }
                    list = TreeUtil.find(section, "neighbours");
                    if(list != null)
                    {
                        // Neighbours and edges are index lists read without idAttributes. Under
                        // edges, thickness sets the face edge width, color the face edge color,
                        // colorTag the edge highlight, and labelAtt fills slot 1.
                        IntArray[] values = Scene.parseIntVectors(list, "nb", null);
                        if(values != null)
                            mesh.setFaceNeighbours(values);
                    }
                    list = TreeUtil.find(section, "edges");
                    if(list != null)
                    {
                        IntArray[] edges = Scene.parseIntVectors(list, "e", null);
                        if(edges != null)
                            mesh.setFaceEdges(edges);
                        if(list.hasChild("thickness"))
                        {
                            mesh.setFaceEdgeWidth(TreeUtil.getDouble(list, "thickness"));
                        }
                        Color color = Scene.readChildColor(list, "color");
                        if(color != null)
                            mesh.setFaceEdgeColor(color);
                        color = Scene.readChildColor(list, "colorTag");
                        if(color != null)
                            mesh.edgeHighlight = color;
                        IntArray attributes = parseLabelAttributes(TreeUtil.
                                find(list, "labelAtt"));
                        if(attributes != null)
                        {
                            mesh.setLabelAttributes(1, attributes);
                            mesh.showEdgeLabels = attributes.get(5) == 1;
                        }
                    }
                    list = TreeUtil.find(section, "colors");
                    if(list != null)
                    {
                        // colors gives per-face shade colors, and colorsBack gives per-face back
                        // colors, separate from the single backColor.
                        Color[] vcolors = Scene.readColors(list, "c");
                        if(vcolors != null)
                            mesh.setFaceShadeColors(vcolors);
                    }
                    list = TreeUtil.find(section, "colorsBack");
                    if(list != null)
                    {
                        Color[] vcolors = Scene.readColors(list, "c");
                        if(vcolors != null)
                            mesh.setFaceBackColors(vcolors);
                    }
                    list = TreeUtil.find(section, "normals");
                    if(list != null)
                    {
                        Vector3[] vnormals = Scene.parseVectors(list, "n", null);
                        if(vnormals != null)
                            mesh.setFaceNormals(vnormals);
                        // Face normal thickness goes to setMarkerSize, and length goes to
                        // faceNormalLength.
                        if(list.hasChild("thickness"))
                            mesh.setMarkerSize(TreeUtil.getDouble(list, "thickness"));
                        if(list.hasChild("length"))
                            mesh.faceNormalLength = (TreeUtil.getDouble(list, "length"));
                        Color vcolor = Scene.readChildColor(list, "color");
                        if(vcolor != null)
                            mesh.faceNormalColor = vcolor;
                    }
                    else if(!backface || mesh.showFaceNormals)
                    {
                        // Without explicit normals, face normals are computed only when backface
                        // is off or the faceSet "normal" attribute is "show", and the
                        // dimension is 3.
                        if(mesh.getDimension() == 3)
                            mesh.computeFaceNormals();
                    }
                    list = TreeUtil.find(section, "textures");
                    // The flag goes to faceTextured when the faceSet has a textures element and to
                    // textured otherwise. In that second case it overwrites whatever the pointSet
                    // textures element set.
                    boolean texture = parseShowFlag(section.
                            getAttribute("texture")) == 1;
                    if(list != null)
                    {
                        mesh.faceTextured = texture;
                    }
                    else
                        mesh.textured = texture;
                    if(list != null)
                    {
                        Vector3[] texCoords = Scene.parseVectors(list, "t", null);
                        // Texture coordinates are listed per face corner in face order and
                        // consumed one after another. For two triangles and six t entries, face 0
                        // takes t0 to t2, face 1 takes t3 to t5, and vcount ends at 6, so they are
                        // kept. vcount advances even past the end of texCoords, so with five or
                        // seven entries it still ends at 6, differs from the count, and the
                        // per-face coordinates are dropped again.
                        int count = mesh.faceCount;
                        if((texCoords != null) && (count > 0))
                        {
                            mesh.ensureFaceTexCoords();
                            Vector3[][] faceTexCoords = mesh.faceTexCoords;
                            int vcount = 0;
                            IntArray[] entries = mesh.faces;
                            for(int face = 0; face < count; face++)
                            {
                                cornerCount = entries[face].length();
                                for(int corner = 0; corner < cornerCount; corner++, vcount++)
                                    if(vcount < texCoords.length)
                                        faceTexCoords[face][corner].
                                            copy(texCoords[vcount]);
                            }
                            if(vcount != texCoords.length)
                            {
                                mesh.setFaceTexCoords(null);
                            }
                        }
                        // Image and imageCoords are read as in the pointSet and overwrite whatever
                        // it set.
                        element = list.findDescendant("image");
                        if(element != null)
                        {
                            XmlNode url = TreeUtil.find(element, "url");
                            if(url != null)
                                name = url.getText();
                            else
                                name = element.getText();
                            String method = element.getAttribute("repeat");
                            if((method != null) && !"no".equals(method))
                            {
                            }
                            if(name != null)
                                mesh.textureName = name;
                        }
                        element = list.findDescendant("imageCoords");
                        if(element != null)
                        {
                            Vector3[] imageCoords = Scene.parseVectors(element, "p", null);
                            if(imageCoords != null)
                                mesh.setClipVertices(imageCoords);
                        }
                    }
                    list = TreeUtil.find(section, "boundaries");

                    if(list != null)
                    {
                        if(list.hasChild("thickness"))
                        {
                            mesh.setBoundaryThickness(TreeUtil.getDouble(list, "thickness"));
                        }
                        Color color = Scene.readChildColor(list, "color");
                        if(color != null)
                            mesh.boundaryColor = color;
                        // A boundaries colorTag is written to backColor, replacing any colorBack
                        // read from the faces element.
                        color = Scene.readChildColor(list, "colorTag");
                        if(color != null)
                            mesh.backColor = color;
                    }
                }
                children = TreeUtil.findAll(geometries[idx], "vectorField");
                if((children != null) && (children.length > 0)) // given vectors in geometry?
                {
                    // Each vectorField becomes one group indexed by its position. The group count
                    // is set before any per-group array is indexed by field, and all groups start
                    // visible.
                    mesh.setGroupCount(children.length);
                    mesh.groupsAllVisible = true;
                    for(int field = 0; field < children.length; field++)
                    {
                        String label = children[field].getAttribute("name");
                        mesh.groupLabels[field] = label;
                        String base = children[field].getAttribute("base");
                        // An absent base leaves the groupOnFaces entry unchanged. Any value other
                        // than "element" sets it false.
                        if(base != null)
                        {
                            mesh.groupOnFaces[field] = base.equals("element");
                        }

                        // The vector and material flags default to on when missing, and arrow and
                        // color default to off.
                        shown = parseShowFlag(children[field].
                                getAttribute("vector"));
                        mesh.setVisibleGroup(field, shown != 0);
                        shown = parseShowFlag(children[field].
                                getAttribute("material"));
                        mesh.groupMaterial[field] = shown != 0;
                        shown = parseShowFlag(children[field].
                                getAttribute("arrow"));
                        mesh.groupArrows[field] = shown == 1;
                        shown = parseShowFlag(children[field].getAttribute("color"));
                        mesh.groupColored[field] = shown == 1;
                        // the vectors:
                        section = TreeUtil.find(children[field], "vectors");
                        if(section != null)
                        {
                            // The group size comes from the number of vectors and the component
                            // count of the first vector; a null or empty result leaves the group
                            // size unset.
                            Vector3[] vectors = Scene.parseVectors(section, "v", idAttributes);
                            if(vectors != null)
                            {
                                int vectorCount = vectors.length;
                                if(vectorCount > 0)
                                {
                                    int componentCount = vectors[0].length();
                                    mesh.setGroupSize(field, vectorCount, componentCount);
                                    mesh.setGroupVertices(field, vectors);
                                }
                            }
                            if(section.hasChild("thickness"))
                            {
                                // value is a scratch double shared by the thickness and length
                                // reads of every group.
                                value = TreeUtil.getDouble(section, "thickness");
                                mesh.groupThicknesses[field] = value;
                            }
                            if(section.hasChild("length"))
                            {
                                value = TreeUtil.getDouble(section, "length");
                                mesh.groupLengths[field] = value;
                            }
                            Color color = Scene.readChildColor(section, "color");
                            if(color != null)
                                mesh.groupFills[field] = color;
                        }

                        section = TreeUtil.find(children[field], "colors");
                        if(section != null)
                        {
                            Color[] colors = Scene.readColors(section, "c");
                            if(colors != null)
                                mesh.setGroupColors(field, colors);
                        }
                    }
                }

                if(TreeUtil.find(geometries[idx], "primitive") != null)
                {
                }

                element = geometries[idx].findDescendant("transform");
                // A transform element supplies an optional modelMat matrix and an optional ambient
                // element; either may appear without the other.
                if(element != null)
                {
                    if(element.hasChild("modelMat"))
                    {
                        Matrix model = Scene.parseMatrix(element, "modelMat");
                        if(model != null)
                            mesh.setTransform(model);
                    }

                    // Reusing node is harmless because the loop iterates over the geometry array, not
                    // over the earlier "geometries" node.
                    node = element.findDescendant("ambient");
                    if(node != null)
                    {
                        String dim = node.getAttribute("dim");
                        String space = node.getAttribute("space");
                        String projection = node.getAttribute("projection");
                        // The space is mapped only when space, dim and projection are all present.
                        // Otherwise this step is skipped, and only the ambient matrices are read.
                        // An unsupported dimension, projection or space, lorentz included, returns
                        // null for the whole parse.
                        if((space != null) && (dim != null) && (projection != null))
                        {
                            // From dimension 3 on, space codes grow by three per dimension, with
                            // euclidean, spherical and hyperbolic at offsets 0, 1 and 2. Dimension
                            // 3 gives 3, 4 and 5, dimension 4 gives 6, 7 and 8, and dimension 5
                            // gives 9, 10 and 11. Euclidean dimensions 1 and 2 use 0 and 1, and
                            // spherical 2 uses 2. A non-integer dim throws.
                            int ambientDim = Integer.parseInt(dim);
                            if(space.equalsIgnoreCase("euclidean"))
                            {
                                if(ambientDim == 1)
                                    mesh.setSpaceType(0);
                                else if(ambientDim == 2)
                                    mesh.setSpaceType(1);
                                else if(ambientDim == 3)
                                    mesh.setSpaceType(3);
                                else if(ambientDim == 4)
                                    mesh.setSpaceType(6);
                                else if(ambientDim == 5)
                                    mesh.setSpaceType(9);
                                else
                                    return null; // invalid ambient dimension

                                if(projection.equalsIgnoreCase("parallel"))
                                    mesh.setProjectionType(0); // parallel projection
                                else if(projection.equalsIgnoreCase("stereographic"))
                                    mesh.setProjectionType(1); // stereographic
                                else
                                    return null;
                            }
                            else if(space.equalsIgnoreCase("spherical"))
                            {
                                if(ambientDim == 2)
                                    mesh.setSpaceType(2);
                                else if(ambientDim == 3)
                                    mesh.setSpaceType(4);
                                else if(ambientDim == 4)
                                    mesh.setSpaceType(7);
                                else if(ambientDim == 5)
                                    mesh.setSpaceType(10);
                                else
                                    return null;
                                if(projection.equalsIgnoreCase("parallel")) // parallel?
                                    mesh.setProjectionType(0);
                                else if(projection.equalsIgnoreCase("stereographic")) // stereographic?
                                    mesh.setProjectionType(1);
                                else
                                    return null;
                            }
                            else if(space.equalsIgnoreCase("hyperbolic"))
                            {
                                if(ambientDim == 3)
                                    mesh.setSpaceType(5);
                                else if(ambientDim == 4)
                                    mesh.setSpaceType(8);
                                else if(ambientDim == 5)
                                    mesh.setSpaceType(11);
                                else
                                    return null;

                                // Hyperbolic space accepts four projections, numbered 0 to 3,
                                // while euclidean and spherical accept only parallel and
                                // stereographic.
                                if(projection.equalsIgnoreCase("parallel"))
                                    mesh.setProjectionType(0); // parallel projection
                                else if(projection.equalsIgnoreCase("poincare"))
                                    mesh.setProjectionType(1); // Poincare
                                else if(projection.equalsIgnoreCase("klein"))
                                    mesh.setProjectionType(2); // Klein
                                else if(projection.equalsIgnoreCase("uhs"))
                                    mesh.setProjectionType(3); // upper half space
                                else
                                    return null;
                            }
                            else if(space.equalsIgnoreCase("lorentz")) // Lorentz?
                                return null;
                            else
                                return null; // unknown geometry
                        }
                        // The projective transform is set only when both ambientMat and
                        // ambientInvMat parse; one alone is ignored.
                        Matrix ambient = Scene.parseMatrix(node, "ambientMat");
                        Matrix ambientInverse = Scene.parseMatrix(node, "ambientInvMat");
                        if((ambient != null) && (ambientInverse != null))
                            mesh.setProjectiveTransform(ambient, ambientInverse);
                    }
                }
            }
        }
        // Returns one mesh per geometry, or null when no geometries element was found.
        return meshes;
    }

}
