import java.awt.Color;
import java.io.BufferedReader;

/**
 * Reads a "jvx-model" XML tree into one Mesh per geometry element. fileVersion is instance state:
 * it is written while parsing and read by parseLabelAttributes, so all calls on one instance share
 * it.
 */
public class JvxReader
{
    /**
     * Stays -1 until a "JavaView v." generator meta is seen. Only parseGeometries assigns it.
     */
    public int fileVersion = -1;

    /**
     * Returns six slots: 0 x offset, 1 y offset, 2 horizontal alignment, 3 vertical alignment, 4
     * font, 5 visibility (1 unless "hide"). A null node gives null. A non-integer offset discards
     * everything and returns null. An unrecognized horAlign, verAlign or font value leaves its
     * slot unassigned here.
     */
    public final IntArray parseLabelAttributes(XmlNode node)
    {
        if(node == null)
            return null;
        IntArray handledvalues = new IntArray(6);
        String shown = node.getAttribute("visible");
        if(shown != null && "hide".equalsIgnoreCase(shown))
            handledvalues.set(5, 0);
        else
            handledvalues.set(5, 1);
        String horizontal = node.getAttribute("horAlign");
        // An absent horAlign means 0, the same as "head".
        if(horizontal == null || "head".equalsIgnoreCase(horizontal))
            handledvalues.set(2, 0);
        else if("center".equalsIgnoreCase(horizontal))
            handledvalues.set(2, 1);
        else if("tail".equalsIgnoreCase(horizontal))
            handledvalues.set(2, 2);

        String vertical = node.getAttribute("verAlign");
        if("bottom".equalsIgnoreCase(vertical))
        {
            handledvalues.set(3, 0);
            // Files from generator versions strictly between 221000 (2.21.0) and 299030 (2.99.30)
            // store top and bottom swapped, so "bottom" maps to 2 for them. This depends on
            // fileVersion being set by the meta pass in parseGeometries first. The default -1
            // never swaps.
            if(fileVersion > 221000 && fileVersion < 299030)
                handledvalues.set(3, 2);
        }
        else if((vertical == null) || "middle".equalsIgnoreCase(vertical))
            handledvalues.set(3, 1);
        else if("top".equalsIgnoreCase(vertical))
        {
            handledvalues.set(3, 2);
            // Same version window as for "bottom": in those files "top" maps to 0 instead of 2.
            if(fileVersion > 221000 && fileVersion < 299030)
                handledvalues.set(3, 0);
        }
        else if("head".equalsIgnoreCase(vertical))
            handledvalues.set(3, 1);

        String font = node.getAttribute("font");
        // An absent font means 0, the same as "text".
        if((font == null) || "text".equalsIgnoreCase(font))
            handledvalues.set(4, 0);
        else if("fixed".equalsIgnoreCase(font))
            handledvalues.set(4, 1);
        else if("header2".equalsIgnoreCase(font))
            handledvalues.set(4, 3);
        else if("header4".equalsIgnoreCase(font))
            handledvalues.set(4, 4);
        else if("menu".equalsIgnoreCase(font))
            handledvalues.set(4, 2);
        else if(font == null)
            handledvalues.set(4, 0);
        try
        {
            XmlNode xoffset = TreeUtil.find(node, "xOffset");
            if(xoffset != null)
                handledvalues.set(0, Integer.parseInt(xoffset.getText()));
            XmlNode yoffset = TreeUtil.find(node, "yOffset");
            if(yoffset != null)
                handledvalues.set(1, Integer.parseInt(yoffset.getText()));
            return handledvalues;
        }
        catch(NumberFormatException exc)
        {
            return null;
        }
    }


    /**
     * Returns null when no tag nodes exist. A node without text leaves its row null. Other rows
     * hold the text split on single spaces.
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
     * Tri-state result: -1 for an absent attribute, 1 for exactly "show" in any case, 0 for
     * anything else. Callers that test != 0 treat an absent attribute as on, and callers that test
     * == 1 treat it as off.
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
        TreeUtil tree = Scene.parseXml(reader);
        if(tree == null)
            return null;
        Mesh[] loaded;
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

    public final Mesh[] parseGeometries(TreeUtil tree)
    {
        XmlNode docroot = tree.root;
        if(docroot == null)
            return null;
        // The root name is checked case-insensitively, so "JVX-Model" is accepted.
        if((docroot.name == null) || !docroot.name.equalsIgnoreCase("jvx-model"))
            return null;

        XmlNode[] meta = TreeUtil.findAll(docroot, "meta");
        int[] reqcodes;
        int[] metacodes;
        if((meta != null) && (meta.length > 0))
        {
            for(int idx = 0; idx < meta.length; idx++)
            {
                String value = meta[idx].getAttribute("generator");
                // The first "." is the one in "v.", so "JavaView v.3.12.5" yields "3.12.5" and a
                // fileVersion of 300000 + 12000 + 5 = 312005.
                if((value != null) && value.startsWith("JavaView v."))
                {
                    // generator version major.minor.patch becomes major*100000 + minor*1000 + patch
                    String code = value.substring(value.indexOf(".") + 1);
                    String[] parts = StringUtil.split(code, '.');
                    if((parts != null) && (parts.length <= 3))
                        for(int digit = 0; digit < parts.length; digit++)
                        {
                            // Major and minor must be numeric, because a NumberFormatException
                            // there leaves parseGeometries. Only a bad patch part is ignored,
                            // keeping major and minor. More than three parts leaves fileVersion
                            // untouched.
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
                    String[] parts = StringUtil.split(value, '.');
                    if((parts != null) && (parts.length > 0))
                    {
                        // Every dtd part must be an integer. A failed parseInt leaves the method
                        // with NumberFormatException.
                        metacodes = new int[parts.length];
                        for(int digit = 0; digit < parts.length; digit++)
                            metacodes[digit] = Integer.parseInt(parts[digit]);
                        // The selector is the constant 11, so reqcodes is always
                        // StringTable.version.
                        switch(11)
                        {
                        case 11:
                            reqcodes = StringTable.version;
                            break;
                        case 12:
                            reqcodes = StringTable.privateversion;
                            break;
                        default:
                            reqcodes = null;
                            break;
                        }
                        // compares the dtd version with the supported one; the result is not used
                        for(int digit = 0; digit < Math.min(1, parts.length); digit++)
                        {
                            if(reqcodes[digit] != metacodes[digit])
                            {
                                if(reqcodes[digit] > metacodes[digit])
                                {
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        int shown = 0;
        int indices = 0;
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
        String title = TreeUtil.getText(docroot, "title");
        Mesh[] meshes = null;

        String[] idcodes = new String[]
        {
                "tag", "name"
        };
        node = TreeUtil.find(docroot, "geometries");
        if(node != null)
        {
            XmlNode node2;

            XmlNode[] node2s = TreeUtil.findAll(node, "geometry");
            // A geometries element with no geometry children yields null. A file without a
            // geometries element also returns null, because meshes stays null.
            if((node2s == null) || (node2s != null && node2s.length == 0))
                return null;
            meshes = new Mesh[node2s.length];
            for(int idx = 0; idx < node2s.length; idx++)
            {
                Mesh mesh = new Mesh();
                meshes[idx] = mesh;
                // The document title is the default, and a geometry "name" attribute overrides it.
                mesh.title = title;

                String name = node2s[idx].getAttribute("name");
                if(name != null)
                    mesh.setTitle(name);
                // An absent "visible" attribute means the geometry is shown.
                shown = parseShowFlag(node2s[idx].getAttribute("visible"));
                mesh.setVisible(shown != 0);

                // Only the first labelAtt child is used.
                XmlNode[] rec2s = node2s[idx].getChildren("labelAtt");
                if((rec2s != null) && (rec2s.length > 0)
                        && (rec2s[0] != null))
                {
                    IntArray attributes = parseLabelAttributes(rec2s[0]);
                    if(attributes != null)
                    {
                        mesh.setLabelAttributes(5, attributes);
                        // Slot 5 is the visibility that parseLabelAttributes derives from
                        // "visible".
                        mesh.labelsShown = attributes.get(5) == 1;
                    }
                }
                XmlNode rec2 = node2s[idx].findDescendant("material");
                if(rec2 != null)
                {
                    String shading = rec2.getAttribute("shading");
                    // Only "gouraud" in any case sets the flag. An absent or different value
                    // clears it.
                    if((shading != null) && shading.equalsIgnoreCase("gouraud"))
                        mesh.gouraudShading = true;
                    else
                        mesh.gouraudShading = false;

                    XmlNode transparency = rec2.findDescendant("transparency");
                    if(transparency != null)
                    {
                        mesh.setTransparency(TreeUtil.getDouble(rec2, "transparency"));
                        // Below 280000 (2.80.0), including -1 when there is no generator meta,
                        // faces are always culled. Newer files take the value from the "visible"
                        // attribute, where an absent attribute means false.
                        if(fileVersion < 280000)
                            mesh.transparent = true;
                        else
                        {
                            shown = parseShowFlag(transparency.getAttribute("visible"));
                            mesh.transparent = shown == 1;
                        }
                    }
                }

                double channels = 0.0;
                XmlNode rec3 = TreeUtil.find(node2s[idx], "pointSet");
                XmlNode rec4;
                if(rec3 != null)
                {
                    String expected = rec3.getAttribute("dim"); // dimension
                    // A pointSet without "dim" rejects the whole file, discarding meshes already
                    // built. A non-numeric dim throws NumberFormatException.
                    if(expected == null)
                        return null;
                    // This value is provisional. A readable "p" list replaces it with the length
                    // of its first vector, and a "pf" list with the entry count of its first row.
                    mesh.setDimension(Integer.
                            parseInt(expected));
                    shown = parseShowFlag(rec3.getAttribute("point"));
                    mesh.setPointsVisible(shown != 0);
                    shown = parseShowFlag(rec3.getAttribute("color"));
                    mesh.useVertexColors = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("normal"));
                    mesh.showVertexNormals = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("normalArrow"));
                    mesh.showVertexNormalArrows = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("thicknesses"));
                    mesh.useVertexThicknesses = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("pointMark"));
                    mesh.showPointMarks = shown != 0;
                    shown = parseShowFlag(rec3.getAttribute("pointOutline"));
                    mesh.showPointOutline = shown != 0;
                    mesh.setType(30);
                    rec4 = TreeUtil.find(rec3, "points"); // points
                    if(rec4 != null) // given points in point set?
                    {
                        Vector3[] set = Scene.parseVectors(rec4, "p", idcodes);
                        if(set != null)
                        {
                            mesh.setDimension(set[0].length());
                            mesh.setVertexCountFixed(set.length);
                            mesh.setVerticesFrom(set);
                        }
                        else
                        {
                            // Fallback when the points are not readable as vectors: each "pf"
                            // entry is kept as its space-separated strings.
                            String[][] names = readStringLists(rec4, "pf", idcodes);
                            if(names != null && names[0] != null)
                            {
                                mesh.setDimension(names[0].length);
                                mesh.setVertexCountFixed(names.length);
                                mesh.setLabels(names);
                            }
                        }
                        if(rec4.hasChild("thickness"))
                            mesh.pointThickness = TreeUtil.getDouble(rec4, "thickness");
                        Color color = Scene.readChildColor(rec4, "color");
                        if(color != null)
                            mesh.pointColor = color;
                        color = Scene.readChildColor(rec4, "colorTag");
                        if(color != null)
                            mesh.selectedColor = color;
                        IntArray attributes = parseLabelAttributes(TreeUtil.find(rec4, "labelAtt"));
                        if(attributes != null)
                        {
                            mesh.setLabelAttributes(0, attributes);
                            mesh.showVertexLabels = attributes.get(5) == 1;
                        }
                    }
                    rec4 = TreeUtil.find(rec3, "colors");
                    if(rec4 != null)
                    {
                        Color[] vcolors = Scene.readColors(rec4, "c");
                        if(vcolors != null)
                            mesh.setVertexColors(vcolors);
                    }
                    rec4 = TreeUtil.find(rec3, "normals");
                    if(rec4 != null)
                    {
                        Vector3[] vnormals = Scene.parseVectors(rec4, "n", null);
                        if(vnormals != null)
                            mesh.setVertexNormals(vnormals);
                        if(rec4.hasChild("thickness"))
                            mesh.setVertexNormalThickness(TreeUtil.getDouble(rec4, "thickness"));
                        if(rec4.hasChild("length"))
                            mesh.vertexNormalLength = (TreeUtil.getDouble(rec4, "length"));
                        Color vcolor = Scene.readChildColor(rec4, "color");
                        if(vcolor != null)
                            mesh.vertexNormalColor = vcolor;
                    }
                    rec4 = TreeUtil.find(rec3, "textures");
                    if(rec4 != null)
                    {
                        // The texture flag is read from the pointSet element, not from the
                        // textures element.
                        mesh.textured = parseShowFlag(rec3.getAttribute("texture")) == 1;

                        String method = rec4.getAttribute("blend");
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
                        method = rec4.getAttribute("filter");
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
                        Vector3[] vnormals = Scene.parseVectors(rec4, "t", null);
                        if(vnormals != null)
                            mesh.setVertexTexCoords(vnormals);
                        node2 = rec4.findDescendant("image");
                        if(node2 != null)
                        {
                            XmlNode node5 = TreeUtil.find(node2, "url");
                            // A url child takes precedence over the image element's own text. This
                            // reuses name, which has already been applied as the title.
                            if(node5 != null)
                                name = node5.getText();
                            else
                                name = node2.getText();
                            method = node2.getAttribute("repeat");
                            if(method != null && !"no".equals(method))
                            {
                            }
                            if(name != null)
                                mesh.textureName = name;
                        }
                        node2 = rec4.findDescendant("imageCoords");
                        if(node2 != null)
                        {
                            Vector3[] pleft = Scene.parseVectors(node2, "p", null);
                            if(pleft != null)
                                mesh.setClipVertices(pleft);
                        }
                    }
                    rec4 = TreeUtil.find(rec3, "thicknesses");
                    if(rec4 != null)
                    {
                        Vector3[] setx = Scene.parseVectors(rec4, "th", null);
                        if(setx != null)
                        {
                            Vector3 thicknesses = new Vector3(setx.length);
                            for(int next = 0; next < setx.length; next++)
                                thicknesses.setEntry(next, setx[next].getComponent(0));
                            mesh.setVertexThicknesses(thicknesses);
                        }
                    }
                }
                rec3 = TreeUtil.find(node2s[idx], "lineSet");
                if(rec3 != null) // given line set in geometry?
                {
                    shown = parseShowFlag(rec3.getAttribute("arrowStart"));
                    mesh.arrowAtStart = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("arrow"));
                    mesh.arrowAtEnd = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("line"));
                    mesh.setLinesVisible(shown != 0);
                    shown = parseShowFlag(rec3.getAttribute("normal"));
                    mesh.showLineNormals = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("normalArrow"));
                    mesh.showLineNormalArrows = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("color"));
                    mesh.useEdgeColors = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorFromPoints"));
                    mesh.colorFromPoints = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorSmooth"));
                    mesh.smoothColors = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("lineMark"));
                    mesh.showLineMarks = shown != 0;
                    mesh.setType(32);
                    rec4 = TreeUtil.find(rec3, "lines");
                    if(rec4 != null) // given lines in line set?
                    {
                        IntArray[] lines = Scene.parseIntVectors(rec4, "l", idcodes);
                        if(lines != null)
                        {
                            mesh.setEdgeStyle(-1);
                            mesh.setActiveEdges(lines.length);
                            mesh.setEdges(lines);
                        }
                        if(rec4.hasChild("thickness"))
                            mesh.setLineWidth(TreeUtil.getDouble(rec4, "thickness"));
                        Color color = Scene.readChildColor(rec4, "color");
                        if(color != null)
                            mesh.setLineColor(color);
                        color = Scene.readChildColor(rec4, "colorTag");
                        if(color != null)
                            mesh.lineTagColor = color;
                        IntArray attributes = parseLabelAttributes(TreeUtil.
                                find(rec4, "labelAtt"));
                        if(attributes != null)
                        {
                            mesh.setLabelAttributes(2, attributes);
                            mesh.showLineLabels = attributes.get(5) == 1;
                        }
                    }

                    rec4 = TreeUtil.find(rec3, "colors");
                    if(rec4 != null)
                    {
                        Color[] vcolors = Scene.readColors(rec4, "c");
                        if(vcolors != null)
                            mesh.setEdgeColors(vcolors);
                    }
                    rec4 = TreeUtil.find(rec3, "normals");
                    if(rec4 != null)
                    {
                        Vector3[] vnormals = Scene.parseVectors(rec4, "n", null);
                        if(vnormals != null)
                            mesh.setEdgeNormals(vnormals);
                        if(rec4.hasChild("thickness"))
                            mesh.setLineNormalThickness(TreeUtil.getDouble(rec4, "thickness"));
                        if(rec4.hasChild("length"))
                            mesh.markerSize = (TreeUtil.getDouble(rec4, "length"));
                        Color vcolor = Scene.readChildColor(rec4, "color");
                        if(vcolor != null)
                            mesh.lineNormalColor = vcolor;
                    }
                }
                rec3 = TreeUtil.find(node2s[idx], "faceSet");
                if(rec3 != null) // given face set in geometry?
                {
                    shown = parseShowFlag(rec3.getAttribute("face"));
                    mesh.setFilled(shown != 0);
                    shown = parseShowFlag(rec3.getAttribute("edge"));
                    mesh.setFaceEdgesVisible(shown != 0);

                    shown = parseShowFlag(rec3.getAttribute("normal"));
                    mesh.showFaceNormals = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("normalArrow"));
                    mesh.showFaceNormalArrows = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("color"));
                    mesh.shadeEnabled = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorBackGlobal"));
                    mesh.useBackColor = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorBackLocal"));
                    mesh.useFaceBackColors = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorFromPoints"));
                    // lineSet also writes colorFromPoints and smoothColors. faceSet is read after it, so when
                    // both are present the faceSet values win, and an absent attribute here resets
                    // them to false.
                    mesh.colorFromPoints = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorSmooth"));
                    mesh.smoothColors = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorEdge"));
                    mesh.colorEdges = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("colorEdgeInduced"));
                    mesh.colorEdgesInduced = shown == 1;
                    // An absent backface attribute counts as enabled.
                    boolean backface = parseShowFlag(rec3.getAttribute("backface")) != 0;
                    mesh.setBackfacesVisible(backface);

                    shown = parseShowFlag(rec3.getAttribute("boundary"));
                    mesh.showBoundary = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("silhouette"));
                    mesh.showSilhouette = shown == 1;
                    shown = parseShowFlag(rec3.getAttribute("faceMark"));
                    mesh.showFaceMarks = shown != 0;
                    mesh.setType(33);
                    rec4 = TreeUtil.find(rec3, "faces");
                    if(rec4 != null) // given faces in face set?
                    {
                        IntArray[] faces = Scene.parseIntVectors(rec4, "f", idcodes);
                        if(faces != null)
                        {
                            mesh.setFaceSideCount(-1);
                            mesh.setActiveFaces(faces.length);
                            mesh.setFaces(faces);
                        }

                        Color color = Scene.readChildColor(rec4, "color");
                        if(color != null)
                            mesh.fillColor = color;
                        color = Scene.readChildColor(rec4, "colorBack");
                        if(color != null)
                            mesh.backColor = color;
                        color = Scene.readChildColor(rec4, "colorTag");
                        if(color != null)
                            mesh.accentColor = color;
                        IntArray attributes = parseLabelAttributes(TreeUtil.
                                find(rec4, "labelAtt"));
                        if(attributes != null)
                        {
                            mesh.setLabelAttributes(3, attributes);
                            mesh.showFaceLabels = attributes.get(5) == 1;
                        }
                    }
                    rec4 = TreeUtil.find(rec3, "neighbours");
                    if(rec4 != null)
                    {
                        IntArray[] values = Scene.parseIntVectors(rec4, "nb", null);
                        if(values != null)
                            mesh.setFaceNeighbours(values);
                    }
                    rec4 = TreeUtil.find(rec3, "edges");
                    if(rec4 != null)
                    {
                        IntArray[] edges = Scene.parseIntVectors(rec4, "e", null);
                        if(edges != null)
                            mesh.setFaceEdges(edges);
                        if(rec4.hasChild("thickness"))
                        {
                            mesh.setFaceEdgeWidth(TreeUtil.getDouble(rec4, "thickness"));
                        }
                        Color color = Scene.readChildColor(rec4, "color");
                        if(color != null)
                            mesh.setFaceEdgeColor(color);
                        color = Scene.readChildColor(rec4, "colorTag");
                        if(color != null)
                            mesh.edgeHighlight = color;
                        IntArray attributes2 = parseLabelAttributes(TreeUtil.
                                find(rec4, "labelAtt"));
                        if(attributes2 != null)
                        {
                            mesh.setLabelAttributes(1, attributes2);
                            mesh.showEdgeLabels = attributes2.get(5) == 1;
                        }
                    }
                    rec4 = TreeUtil.find(rec3, "colors");
                    if(rec4 != null)
                    {
                        Color[] vcolors = Scene.readColors(rec4, "c");
                        if(vcolors != null)
                            mesh.setFaceShadeColors(vcolors);
                    }
                    rec4 = TreeUtil.find(rec3, "colorsBack");
                    if(rec4 != null)
                    {
                        Color[] vcolors = Scene.readColors(rec4, "c");
                        if(vcolors != null)
                            mesh.setFaceBackColors(vcolors);
                    }
                    rec4 = TreeUtil.find(rec3, "normals");
                    if(rec4 != null)
                    {
                        Vector3[] vnormals = Scene.parseVectors(rec4, "n", null);
                        if(vnormals != null)
                            mesh.setFaceNormals(vnormals);
                        if(rec4.hasChild("thickness"))
                            mesh.setMarkerSize(TreeUtil.getDouble(rec4, "thickness"));
                        if(rec4.hasChild("length"))
                            mesh.faceNormalLength = (TreeUtil.getDouble(rec4, "length"));
                        Color vcolor = Scene.readChildColor(rec4, "color");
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
                    rec4 = TreeUtil.find(rec3, "textures");
                    // The flag goes to faceTextured when the faceSet has a textures element and to
                    // textured otherwise. In that second case it overwrites whatever the pointSet
                    // textures element set.
                    boolean texture = parseShowFlag(rec3.
                            getAttribute("texture")) == 1;
                    if(rec4 != null)
                    {
                        mesh.faceTextured = texture;
                    }
                    else
                        mesh.textured = texture;
                    if(rec4 != null)
                    {
                        Vector3[] vnormals = Scene.parseVectors(rec4, "t", null);
                        int count = mesh.faceCount;
                        if((vnormals != null) && (count > 0))
                        {
                            mesh.ensureFaceTexCoords();
                            Vector3[][] textured = mesh.faceTexCoords;
                            int vcount = 0;
                            IntArray[] entries = mesh.faces;
                            // Coordinates are consumed one per face corner in face order, so two
                            // triangles and a quad need 3 + 3 + 4 = 10 "t" entries.
                            for(int someface = 0; someface < count; someface++)
                            {
                                indices = entries[someface].length();
                                for(int someedge = 0; someedge < indices; someedge++, vcount++)
                                    if(vcount < vnormals.length)
                                        textured[someface][someedge].
                                            copy(vnormals[vcount]);
                            }
                            // Leftover coordinates mean the count disagrees with the number of
                            // corners, so the per-face lists are cleared.
                            if(vcount != vnormals.length)
                            {
                                mesh.setFaceTexCoords(null);
                            }
                        }
                        node2 = rec4.findDescendant("image");
                        if(node2 != null)
                        {
                            XmlNode node5 = TreeUtil.find(node2, "url");
                            if(node5 != null)
                                name = node5.getText();
                            else
                                name = node2.getText();
                            String method = node2.getAttribute("repeat");
                            if((method != null) && !"no".equals(method))
                            {
                            }
                            if(name != null)
                                mesh.textureName = name;
                        }
                        node2 = rec4.findDescendant("imageCoords");
                        if(node2 != null)
                        {
                            Vector3[] pleft = Scene.parseVectors(node2, "p", null);
                            if(pleft != null)
                                mesh.setClipVertices(pleft);
                        }
                    }
                    rec4 = TreeUtil.find(rec3, "boundaries");

                    if(rec4 != null)
                    {
                        if(rec4.hasChild("thickness"))
                        {
                            mesh.setBoundaryThickness(TreeUtil.getDouble(rec4, "thickness"));
                        }
                        Color color = Scene.readChildColor(rec4, "color");
                        if(color != null)
                            mesh.boundaryColor = color;
                        color = Scene.readChildColor(rec4, "colorTag");
                        if(color != null)
                            mesh.backColor = color;
                    }
                }
                rec2s = TreeUtil.findAll(node2s[idx], "vectorField");
                if((rec2s != null) && (rec2s.length > 0)) // given vectors in geometry?
                {
                    // The group arrays are sized here, before the loop writes into them by index.
                    mesh.setGroupCount(rec2s.length);
                    mesh.groupsAllVisible = true;
                    for(int vcount = 0; vcount < rec2s.length; vcount++)
                    {
                        String label = rec2s[vcount].getAttribute("name");
                        mesh.groupLabels[vcount] = label;
                        String base = rec2s[vcount].getAttribute("base");
                        // An absent base leaves the groupOnFaces entry unchanged. Any value other
                        // than "element" sets it false.
                        if(base != null)
                        {
                            boolean vblock = base.equals("element");
                            mesh.groupOnFaces[vcount] = vblock;
                        }

                        // vector and material default to on when absent. arrow and color default
                        // to off.
                        shown = parseShowFlag(rec2s[vcount].
                                getAttribute("vector"));
                        mesh.setVisibleGroup(vcount, shown != 0);
                        shown = parseShowFlag(rec2s[vcount].
                                getAttribute("material"));
                        mesh.groupMaterial[vcount] = shown != 0;
                        shown = parseShowFlag(rec2s[vcount].
                                getAttribute("arrow"));
                        mesh.groupArrows[vcount] = shown == 1;
                        shown = parseShowFlag(rec2s[vcount].getAttribute("color"));
                        mesh.groupColored[vcount] = shown == 1;
                        // the vectors:
                        rec3 = TreeUtil.find(rec2s[vcount], "vectors");
                        if(rec3 != null)
                        {
                            Vector3[] vectors = Scene.parseVectors(rec3, "v", idcodes);
                            if(vectors != null)
                            {
                                int vcount2 = vectors.length;
                                // An empty vector list leaves the group unsized. The component
                                // count comes from the first vector.
                                if(vcount2 > 0)
                                {
                                    int vcount3 = vectors[0].length();
                                    mesh.setGroupSize(vcount, vcount2, vcount3);
                                    mesh.setGroupVertices(vcount, vectors);
                                }
                            }
                            if(rec3.hasChild("thickness"))
                            {
                                channels = TreeUtil.getDouble(rec3, "thickness");
                                mesh.groupThicknesses[vcount] = channels;
                            }
                            if(rec3.hasChild("length"))
                            {
                                channels = TreeUtil.getDouble(rec3, "length");
                                mesh.groupLengths[vcount] = channels;
                            }
                            Color color = Scene.readChildColor(rec3, "color");
                            if(color != null)
                                mesh.groupFills[vcount] = color;
                        }

                        rec3 = TreeUtil.find(rec2s[vcount], "colors");
                        if(rec3 != null)
                        {
                            Color[] psurface = Scene.readColors(rec3, "c");
                            if(psurface != null)
                                mesh.setGroupColors(vcount, psurface);
                        }
                    }
                }

                if(TreeUtil.find(node2s[idx], "primitive") != null)
                {
                }

                node2 = node2s[idx].findDescendant("transform");
                if(node2 != null)
                {
                    if(node2.hasChild("modelMat"))
                    {
                        Matrix model = Scene.parseMatrix(node2, "modelMat");
                        if(model != null)
                            mesh.setTransform(model);
                    }

                    // Reusing node is harmless because the loop iterates over node2s, not over the
                    // earlier "geometries" node.
                    node = node2.findDescendant("ambient");
                    if(node != null)
                    {
                        String dim = node.getAttribute("dim");
                        String space = node.getAttribute("space");
                        String projection = node.getAttribute("projection");
                        // The mapping runs only when dim, space and projection are all present.
                        // Otherwise it is skipped, but the ambient matrices below are still read.
                        if((space != null) && (dim != null) && (projection != null))
                        {
                            // A non-numeric dim throws NumberFormatException out of
                            // parseGeometries.
                            int ambientDim = Integer.parseInt(dim);
                            // Each space accepts its own dimension range: euclidean 1 to 5,
                            // spherical 2 to 5, hyperbolic 3 to 5. Any other dimension, projection
                            // or space returns null for the whole file.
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
                        Matrix ambient = Scene.parseMatrix(node, "ambientMat");
                        Matrix ainverse = Scene.parseMatrix(node, "ambientInvMat");
                        // The transform is applied only when both the matrix and its inverse are
                        // read.
                        if((ambient != null) && (ainverse != null))
                            mesh.setProjectiveTransform(ambient, ainverse);
                    }
                }
            }
        }
        return meshes;
    }

}
