public interface DataSeries extends Renderable, Cloneable
{

    /**
     * Runs initKinds when the interface is initialized.
     */
    public static boolean initialized = initKinds();

    public abstract boolean isValid();

    public abstract boolean accepts(ChartComponent chart);

    public abstract void connect(Matrix from, Matrix to);

    public abstract void addPoint(Matrix matrix);

    public abstract Matrix getLastPoint();

    public abstract void setRange(int i, int j);

    public abstract void moveBy(int i, int j);

    public abstract void scaleBy(int i, int j);

    public abstract boolean insertAt(int index, Vector3 point);

    public abstract void setClosed(boolean value);

    public abstract Vector3 getPoint(int index);

    public abstract void addObserver(SurfaceRenderer renderer);

    public abstract String getName();

    public abstract int getCount();

    public abstract String getKind();

    public abstract boolean belongsTo(ChartComponent chart);

    public abstract int getIndex();

    public abstract void swap(int i, int j);

    public abstract IntArray getSegment(int index);

    public abstract Intersection findNearest(Matrix matrix, boolean option1, boolean option2);

    public abstract void setLevel(int level);

    public abstract int indexOf(Vector3 point);

    public abstract boolean isOpen();

    public abstract int indexOfSegment(IntArray segment);

    public abstract void removeAt(int index);

    public abstract Object interpolate(Vector3 from, Vector3 to);

    public abstract void setFlag(int index, boolean value);

    public abstract int countOf(IntArray segment);

    /**
     * Both tables are built and discarded; the method always returns true.
     */
    public static boolean initKinds()
    {
        String firstTable[][] = {
            {
                StringTable.lookup(24142)
            }, {
                StringTable.lookup(24143), StringTable.lookup(24144)
            }, {
                StringTable.lookup(24143), StringTable.lookup(24144)
            }, {
                StringTable.lookup(24145), StringTable.lookup(24146), StringTable.lookup(24147)
            }, {
                StringTable.lookup(24145), StringTable.lookup(24146), StringTable.lookup(24147)
            }, {
                StringTable.lookup(24145), StringTable.lookup(24146), StringTable.lookup(24147)
            }, {
                StringTable.lookup(24148), StringTable.lookup(24149), StringTable.lookup(24150)
            }, {
                StringTable.lookup(24148), StringTable.lookup(24149), StringTable.lookup(24150)
            }, {
                StringTable.lookup(24148), StringTable.lookup(24149), StringTable.lookup(24150)
            }, {
                StringTable.lookup(24151), StringTable.lookup(24152), StringTable.lookup(24153)
            }, {
                StringTable.lookup(24151), StringTable.lookup(24152), StringTable.lookup(24153)
            }, {
                StringTable.lookup(24151), StringTable.lookup(24152), StringTable.lookup(24153)
            }
        };
        String secondTable[][] = {
            {
                StringTable.lookup(24154)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24156), StringTable.lookup(24157), StringTable.lookup(24158)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24156), StringTable.lookup(24157), StringTable.lookup(24158)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24155)
            }, {
                StringTable.lookup(24154), StringTable.lookup(24156), StringTable.lookup(24157), StringTable.lookup(24158)
            }
        };
        return true;
    }
}
