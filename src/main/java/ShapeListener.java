/**
 * Receives notice when a DataSeries is added, removed or updated.
 */
public interface ShapeListener
{

    public abstract void onAdd(DataSeries series);

    public abstract void onRemoveSeries(DataSeries series);

    public abstract void onUpdate(DataSeries series);
}
