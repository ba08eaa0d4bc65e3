import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a Wavefront OBJ file, or an edge file (.edg) in the same syntax, into one Mesh. Only the
 * geometry records are used: "v" vertices, "f" faces and "l" polylines. Other records (vt, vn, g,
 * o, s, usemtl, mtllib, ...) are skipped.
 */
public class ObjReader
{
    /**
     * Returns one mesh: kind 33 with faces (and the polylines as edges) when the file has faces,
     * kind 32 when it has only polylines, kind 30 when it has only vertices. Returns null for a null
     * reader, a read error, a file without vertices, a bad number, or an index that names no vertex
     * defined so far.
     */
    public Mesh[] parse(BufferedReader in)
    {
        if(in == null)
            return null;
        Vector vertices = new Vector();
        Vector faces = new Vector();
        Vector lines = new Vector();
        try
        {
            String line;
            while((line = in.readLine()) != null)
            {
                // A trailing backslash continues the record on the next line.
                while(line.endsWith("\\"))
                {
                    String more = in.readLine();
                    // At end of file the backslash is simply dropped; the joined line may itself
                    // end in a backslash and continue again.
                    line = line.substring(0, line.length() - 1) + " " + (more == null ? "" : more);
                }
                // Comments are cut after joining, so a '#' ends the whole joined record.
                int comment = line.indexOf('#');
                if(comment != -1)
                    line = line.substring(0, comment);
                // Tabs become spaces, so a space is the only separator left.
                line = line.replace('\t', ' ').trim();
                if(line.length() == 0)
                    continue;
                String[] token = StringUtil.split(line, ' ');
                if(token[0].equals("v"))
                {
                    // A vertex needs x, y and z; fewer fails the whole file.
                    if(token.length < 4)
                        return null;
                    double w = 1.0;
                    if(token.length > 4)
                        w = Double.parseDouble(token[4]);
                    // Homogeneous coordinates: x/w, y/w, z/w; w = 0 is kept as 1.
                    if(w == 0.0)
                        w = 1.0;
                    // Example: "v 2 4 6 2" gives the vertex (1, 2, 3).
                    vertices.addElement(new Vector3(Double.parseDouble(token[1]) / w,
                            Double.parseDouble(token[2]) / w, Double.parseDouble(token[3]) / w));
                }
                else if(token[0].equals("f") || token[0].equals("l"))
                {
                    boolean isFace = token[0].equals("f");
                    // A face needs at least three indices, a polyline two.
                    if(token.length < (isFace ? 4 : 3))
                        return null;
                    IntArray indices = new IntArray(token.length - 1);
                    for(int idx = 1; idx < token.length; idx++)
                    {
                        // Only the vertex part of "v/vt/vn", "v//vn" or "v/vt" is used.
                        String part = token[idx];
                        int slash = part.indexOf('/');
                        if(slash != -1)
                            part = part.substring(0, slash);
                        int index = Integer.parseInt(part);
                        // Indices start at 1; a negative index counts back from the last vertex
                        // defined so far, -1 being that vertex.
                        if(index < 0)
                            index += vertices.size();
                        else
                            index--;
                        // Example with 5 vertices so far: 3 becomes 2, -1 becomes 4, -5 becomes 0;
                        // 0, 6 and -6 name no vertex and fail the file. A vertex defined later
                        // cannot be named ahead.
                        if(index < 0 || index >= vertices.size())
                            return null;
                        indices.set(idx - 1, index);
                    }
                    if(isFace)
                        faces.addElement(indices);
                    else
                        lines.addElement(indices);
                }
            }
        }
        catch(IOException exc)
        {
            return null;
        }
        catch(NumberFormatException exc)
        {
            // A bad number anywhere discards the whole file, the vertices included.
            return null;
        }
        if(vertices.size() == 0)
            return null;

        Mesh mesh = new Mesh();
        mesh.setName("Geometry from OBJ");
        // The kind is set to 30, then 32, then 33 as the parts appear, so faces decide over
        // polylines and polylines over points.
        mesh.setType(30);
        mesh.setDimension(3);
        mesh.setVertexCountFixed(vertices.size());
        Vector3[] points = new Vector3[vertices.size()];
        vertices.copyInto(points);
        mesh.setVerticesFrom(points);
        // Only a plain point set shows its vertices.
        if(faces.size() == 0 && lines.size() == 0)
            mesh.setPointsVisible(true);
        if(lines.size() != 0)
        {
            mesh.setType(32);
            IntArray[] edges = new IntArray[lines.size()];
            lines.copyInto(edges);
            mesh.setEdgeStyle(-1);
            mesh.setActiveEdges(edges.length);
            mesh.setEdges(edges);
            mesh.setLinesVisible(true);
        }
        if(faces.size() != 0)
        {
            mesh.setType(33);
            IntArray[] polygons = new IntArray[faces.size()];
            faces.copyInto(polygons);
            mesh.setFaceSideCount(-1);
            mesh.setActiveFaces(polygons.length);
            mesh.setFaces(polygons);
        }
        Mesh[] meshes = new Mesh[1];
        meshes[0] = mesh;
        return meshes;
    }
}
