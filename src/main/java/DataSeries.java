/**
 * Declares a drawable, cloneable geometry that charts display. A series attaches to and detaches
 * from ChartComponent instances and carries a Matrix transform, either plain or projective
 * together with its inverse. It exposes its elements as IntArray by index, answers ray queries
 * through intersect, and writes itself to a SurfaceRenderer. As in ChartComponent, a static
 * initialized field is computed when the interface is initialized, here by initKinds.
 */
public interface DataSeries extends Renderable, Cloneable
{

    /**
     * Always true, since initKinds always returns true; computing it runs the StringTable lookups
     * of both tables.
     */
    public static boolean initialized = initKinds();

    public abstract boolean hasTransform();

    public abstract boolean addDisplay(ChartComponent chart);

    public abstract void setProjectiveTransform(Matrix matrix, Matrix inverse);

    public abstract void setTransform(Matrix matrix);

    public abstract Matrix getTransform();

    public abstract void setActive(boolean active);

    public abstract void writeTo(SurfaceRenderer renderer);

    public abstract String getName();

    public abstract int getDimension();

    public abstract boolean removeDisplay(ChartComponent chart);

    public abstract IntArray getElement(int index);

    public abstract void setProjectionType(int type);

    public abstract boolean isActive();

    public abstract void setSpaceType(int type);

    /**
     * A ray query given as a start point and a direction, with a result typed only as Object.
     */
    public abstract Object intersect(Vector3 start, Vector3 dir);

    public abstract void setFlag(int index, boolean value);

    /**
     * Takes a matrix plus two booleans and returns an Intersection, unlike setTransform, which
     * returns nothing.
     */
    public abstract Intersection applyTransform(Matrix matrix, boolean keepOrientation, boolean flip);

    public static boolean initKinds()
    {
        // Twelve rows of one to three lookups each. The rows come in runs that repeat the same
        // entries; for example, rows three to five (counting from zero) share one set of three.
        String firstTable[][] = {
            {
                StringTable.getString(24142)
            }, {
                StringTable.getString(24143), StringTable.getString(24144)
            }, {
                StringTable.getString(24143), StringTable.getString(24144)
            }, {
                StringTable.getString(24145), StringTable.getString(24146), StringTable.getString(24147)
            }, {
                StringTable.getString(24145), StringTable.getString(24146), StringTable.getString(24147)
            }, {
                StringTable.getString(24145), StringTable.getString(24146), StringTable.getString(24147)
            }, {
                StringTable.getString(24148), StringTable.getString(24149), StringTable.getString(24150)
            }, {
                StringTable.getString(24148), StringTable.getString(24149), StringTable.getString(24150)
            }, {
                StringTable.getString(24148), StringTable.getString(24149), StringTable.getString(24150)
            }, {
                StringTable.getString(24151), StringTable.getString(24152), StringTable.getString(24153)
            }, {
                StringTable.getString(24151), StringTable.getString(24152), StringTable.getString(24153)
            }, {
                StringTable.getString(24151), StringTable.getString(24152), StringTable.getString(24153)
            }
        };
        // Also twelve rows, each starting with the same lookup. Rows five, eight and eleven
        // (counting from zero) hold four entries, row zero holds one, and every other row holds
        // two.
        String secondTable[][] = {
            {
                StringTable.getString(24154)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24156), StringTable.getString(24157), StringTable.getString(24158)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24156), StringTable.getString(24157), StringTable.getString(24158)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24155)
            }, {
                StringTable.getString(24154), StringTable.getString(24156), StringTable.getString(24157), StringTable.getString(24158)
            }
        };
        return true;
    }
}
