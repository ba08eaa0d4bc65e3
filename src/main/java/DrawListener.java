/**
 * Callbacks for interactive drawing on a series, from start through end, plus selection, hover and
 * removal of items.
 */
public interface DrawListener
{

    public abstract void onStart(DataSeries series, int index, Vector3 point);

    public abstract void onSelect(Object item);

    public abstract void onDeselect(Object item);

    public abstract void onHover(Object item);

    public abstract void onEnd(DataSeries series, int index, Vector3 point);

    public abstract void onRemove(Object item);
}
