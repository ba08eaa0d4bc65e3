import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface ChartComponent
    extends Renderable, KeyListener, MouseListener, MouseMotionListener
{

    /**
     * Interface fields are initialized when the interface itself is initialized, which runs the
     * lookups in initStrings.
     */
    public static boolean initialized = initStrings();

    public abstract void repaintChart();

    public abstract void setShowLegend(boolean value);

    public abstract void setShowBorder(boolean value);

    public abstract int getLineWidth();

    public abstract void setLineWidth(int width);

    public abstract void setMarginTop(int margin);

    public abstract int getMarginTop();

    public abstract void setZoom(double zoom);

    public abstract double getZoom();

    public abstract void setLocked(boolean value);

    public abstract boolean isSelected();

    public abstract boolean containsSeries(DataSeries series);

    public abstract void setEditable(boolean value);

    public abstract void setLabel(String s);

    public abstract String getLabel();

    public abstract void setShown(boolean value);

    public abstract boolean isShown();

    public abstract Matrix getSeriesAt(int index);

    public abstract boolean update2(Object source);

    public abstract Curve[] getShapes();

    public abstract boolean isClosed();

    public abstract boolean isSelectedAt(int index);

    public abstract OrientationViewer getShapeAt(int index);

    public abstract OrientationViewer getSelectedShape();

    public abstract void setPointMode(int mode);

    public abstract int getPointMode();

    public abstract void setSeriesAt(int index, DataSeries series);

    public abstract boolean isModified();

    public abstract boolean removeSeries(DataSeries series);

    public abstract double getScale();

    public abstract void resetScale();

    public abstract void setTitle(String s);

    public abstract String getTitle();

    public abstract void setSnapToGrid(boolean value);

    public abstract boolean isSnapToGrid();

    public abstract void setAllowDrag(boolean value);

    public abstract Dimension getSize();

    public abstract Curve getSelectedPoint();

    public abstract boolean isDragging();

    public abstract boolean isHidden();

    public abstract void setFillColor(Color color);

    public abstract Color getFillColor();

    public abstract void setFilled(boolean value);

    public abstract boolean isFilled();

    public abstract OrientationViewer[] getAllShapes();

    public abstract void setAutoScale(boolean value);

    public abstract boolean hasSeries(DataSeries series);

    public abstract void setAnimated(boolean value);

    public abstract boolean isAnimated();

    public abstract void setValues(int index, double values[]);

    public abstract double[] getValues(int index);

    public abstract void setReadOnly(boolean value);

    public abstract void setAntiAlias(boolean value);

    public abstract void setBuffered(boolean value);

    public abstract boolean isBuffered();

    public abstract boolean isReversed();

    public abstract void setRepaintDelay(long delay, boolean value);

    public abstract void setBorderColor(Color color);

    public abstract Color getBorderColor();

    public abstract boolean isPinned(int index);

    public abstract void setPriority(int priority);

    public abstract int getPriority();

    public abstract void setBackgroundImage(Image image);

    public abstract Image getBackgroundImage();

    public abstract double getAspectRatio();

    public abstract void setShowAxes(boolean value);

    public abstract boolean isShowAxes();

    public abstract void setName(String s);

    public abstract String getName();

    public abstract void setDepth(int depth);

    public abstract int getDepth();

    public abstract boolean isExpanded();

    public abstract void setIndex(int index);

    public abstract int getIndex();

    public abstract boolean isReady();

    public abstract boolean containsPoint(Curve curve);

    public abstract void setHighlight(boolean value);

    public abstract void setTransform(Vector3 vector);

    public abstract Vector3 getTransform();

    public abstract void setGridVisible(boolean value);

    public abstract boolean isGridVisible();

    public abstract void setLabelsVisible(boolean value);

    public abstract boolean isLabelsVisible();

    public abstract Frame getFrame();

    public abstract void setResizable(boolean value);

    public abstract boolean isResizable();

    public abstract boolean isMovable();

    public abstract void setMovable(boolean value);

    public abstract int getLayer();

    public abstract void setGhost(boolean value);

    public abstract boolean isGhost();

    public abstract boolean isTimedOut(long time);

    public abstract void setGridColor(Color color);

    public abstract Color getGridColor();

    public abstract boolean hasPoint(Curve curve);

    public abstract void setOffset(int i, int j);

    public abstract void setOverlayImage(Image image);

    public abstract Image getOverlayImage();

    public abstract void setDashed(boolean value);

    public abstract boolean isDashed();

    public abstract boolean isDirty();

    public abstract boolean isPrinting();

    public abstract void setPrinting(boolean value);

    public abstract boolean isLoaded();

    /**
     * The looked-up strings are discarded; the method always returns true.
     */
    public static boolean initStrings()
    {
        String strings[] = {
            StringTable.lookup(24162), StringTable.lookup(24166), StringTable.lookup(24167), StringTable.lookup(24168)
        };
        return true;
    }
}
