import java.awt.Point;
import java.io.Serializable;

public final class ChartCursor
    implements Serializable
{

    public OrientationViewer graphic;
    public Point anchor;
    public Vector3 transform;

    /**
     * Requires graphic to be set first.
     */
    public final Vector3 getPosition()
    {
        return graphic.computeViewDirection();
    }

    public final void applyTransform(Vector3 vector)
    {
        transform.copy(vector);
    }

    /**
     * The chart argument is not stored, and graphic stays null until assigned.
     */
    public ChartCursor(ChartComponent chart, int dimension)
    {
        anchor = new Point();
        transform = new Vector3(dimension);
    }

    public final void setAnchor(Point point)
    {
        anchor.setLocation(point);
    }
}
