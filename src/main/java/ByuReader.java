import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a MOVIE.BYU polygon file into one Mesh. The numbers are free format: a counts line
 * (parts, vertices, polygons, connections), one 1-based polygon range per part, three coordinates
 * per vertex, and the 1-based vertex indices of all polygons, where the last index of each polygon
 * is negative.
 */
public class ByuReader
{
    /**
     * Returns one mesh with all vertices and polygons, or null for a null reader, a read error,
     * counts that do not match the data, or an index outside the vertex list.
     */
    public Mesh[] parse(BufferedReader in)
    {
        if(in == null)
            return null;
        try
        {
            Vector numbers = readNumbers(in);
            if(numbers.size() < 4)
                return null;
            int parts = (int) value(numbers, 0);
            int vertexCount = (int) value(numbers, 1);
            int polygonCount = (int) value(numbers, 2);
            // Huge counts cast to Integer.MAX_VALUE; the size check below sums in long, so 3 *
            // vertexCount cannot wrap round and pass.
            int connections = (int) value(numbers, 3);
            // The part ranges only group the polygons; all parts share one vertex list, so they
            // are skipped and every polygon goes into the same mesh.
            if(parts < 0 || vertexCount <= 0 || polygonCount <= 0 || connections < 0
                    || numbers.size() < 4L + 2L * parts + 3L * vertexCount + connections)
                return null;
            // Skips the four counts and the two range numbers of each part.
            int next = 4 + 2 * parts;
            Vector3[] vertices = new Vector3[vertexCount];
            for(int idx = 0; idx < vertexCount; idx++, next += 3)
                vertices[idx] = new Vector3(value(numbers, next), value(numbers, next + 1),
                        value(numbers, next + 2));

            IntArray[] faces = new IntArray[polygonCount];
            int face = 0;
            IntArray polygon = new IntArray();
            for(int idx = 0; idx < connections; idx++)
            {
                int index = (int) value(numbers, next + idx);
                // A negative index closes the polygon; 0 is no vertex.
                boolean last = index < 0;
                // 1-based to 0-based: -5 becomes 4 and closes the polygon; 0 becomes -1 and is
                // rejected.
                index = Math.abs(index) - 1;
                // face >= polygonCount stops more polygons than counted before faces[face] is
                // written.
                if(index < 0 || index >= vertexCount || face >= polygonCount)
                    return null;
                polygon.addValue(index);
                if(last)
                {
                    faces[face++] = polygon;
                    polygon = new IntArray();
                }
            }
            // Every counted polygon must be closed, and no indices may trail after the last
            // negative one.
            if(face != polygonCount || polygon.length() != 0)
                return null;

            Mesh mesh = new Mesh();
            mesh.setName("PolygonSet from BYU");
            mesh.setType(33);
            mesh.setDimension(3);
            mesh.setVertexCountFixed(vertexCount);
            mesh.setVerticesFrom(vertices);
            mesh.setFaceSideCount(-1);
            mesh.setActiveFaces(polygonCount);
            mesh.setFaces(faces);
            Mesh[] meshes = new Mesh[1];
            meshes[0] = mesh;
            return meshes;
        }
        catch(IOException exc)
        {
            return null;
        }
        catch(NumberFormatException exc)
        {
            return null;
        }
    }

    private static double value(Vector numbers, int idx)
    {
        return ((Double) numbers.elementAt(idx)).doubleValue();
    }

    /**
     * Reads all numbers of the file. FORTRAN fixed-width fields may touch, as in
     * "0.10000E+01-0.20000E-01", so a sign that does not follow an exponent letter starts a new
     * number. A token that is no number throws NumberFormatException.
     */
    private static Vector readNumbers(BufferedReader in) throws IOException
    {
        Vector numbers = new Vector();
        String line;
        while((line = in.readLine()) != null)
        {
            int start = -1;
            // pos runs one past the end as a blank, so the last token of a line is flushed too.
            for(int pos = 0; pos <= line.length(); pos++)
            {
                char c = pos < line.length() ? line.charAt(pos) : ' ';
                // Commas separate numbers as well as whitespace.
                boolean split = c <= ' ' || c == ',';
                if(!split && (c == '-' || c == '+') && start != -1)
                {
                    // start != -1 means pos - 1 lies in the current token, so this index is valid;
                    // "1.5E-01" stays one number while "1.5-2" splits into 1.5 and -2.
                    char before = line.charAt(pos - 1);
                    split = before != 'E' && before != 'e' && before != 'D' && before != 'd';
                }
                if(split && start != -1)
                {
                    // Double.valueOf knows no D exponent, so "0.1D+01" is read as "0.1E+01", that
                    // is 1.0.
                    String token = line.substring(start, pos).replace('D', 'E').replace('d', 'e');
                    numbers.addElement(Double.valueOf(token));
                    start = -1;
                }
                if(start == -1 && c > ' ' && c != ',')
                    start = pos;
            }
        }
        return numbers;
    }
}
