import java.awt.Point;
import java.io.Serializable;

public final class ChartCursor
    implements Serializable
{

    public OrientationViewer projection;
    public Point anchor;
    public Vector3 worldPoint;

    /**
     * Requires projection to be set first.
     */
    public final Vector3 getViewDirection()
    {
        return projection.computeViewDirection();
    }

    public final void setWorldPoint(Vector3 vector)
    {
        worldPoint.copy(vector);
    }

    /**
     * The chart argument is not stored, and projection stays null until assigned.
     */
    public ChartCursor(ChartComponent chart, int dimension)
    {
        anchor = new Point();
        worldPoint = new Vector3(dimension);
    }

    public final void setAnchor(Point point)
    {
        anchor.setLocation(point);
    }
}
