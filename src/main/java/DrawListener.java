/**
 * Callbacks for interactive drawing on a series: a vertex picked and dragged, plus objects picked
 * and marked at a press and while dragging.
 */
public interface DrawListener
{

    public abstract void vertexPicked(DataSeries series, int index, Vector3 point);

    public abstract void pickInitial(Object item);

    public abstract void markInitial(Object item);

    public abstract void pickDragged(Object item);

    public abstract void vertexDragged(DataSeries series, int index, Vector3 point);

    public abstract void markDragged(Object item);
}
