/*
 * Declares the contract of an interactive chart view. An implementation must render as a
 * Renderable and also serve as its own AWT key, mouse and mouse-motion listener, so it receives
 * all of those input callbacks itself. Its methods cover the geometries it shows as DataSeries,
 * lights held as Curve objects, OrientationViewer projections chosen by int index, background and
 * frame images, and many display and rendering switches that come in set/is pairs. The static
 * field initialized is computed once, when the interface itself is initialized, by calling
 * initStrings.
 */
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
     * Interface fields are implicitly static and final. The value is always true because
     * initStrings always returns true, and computing it performs that method's four StringTable
     * lookups.
     */
    public static boolean initialized = initStrings();

    public abstract void removeLights();

    public abstract void setDepthBuffer(boolean enabled);

    public abstract void setDoubleBuffering(boolean enabled);

    public abstract int getToolMode();

    public abstract void setDefaultTool(int tool);

    public abstract void setTransformMode(int mode);

    public abstract int getTransformMode();

    public abstract void setBoxLineWidth(double width);

    public abstract double getBoxLineWidth();

    public abstract void setMagnet(boolean enabled);

    public abstract boolean isMagnet();

    /**
     * Geometry membership is keyed by the DataSeries reference itself. addGeometry,
     * removeGeometry, containsGeometry and selectGeometry all take that same object, and setDetail
     * also names the series it applies to.
     */
    public abstract boolean addGeometry(DataSeries geometry);

    public abstract void setAntiAliasing(boolean enabled);

    public abstract void setBackgroundImagePath(String path);

    public abstract String getBackgroundImagePath();

    public abstract Matrix getMatrix(int type);

    /**
     * Lights are Curve objects. getLights hands them back as an array and getNumLights as a count,
     * while addLight, removeLights, setSelectedLight and getSelectedLight work on the same kind of
     * object.
     */
    public abstract Curve[] getLights();

    public abstract boolean isShowCamera();

    /**
     * Projections are addressed by int index through selectProjection, hasProjection and
     * getProjection(int), while the no-argument getProjection and getProjections take no index.
     */
    public abstract boolean selectProjection(int index);

    public abstract OrientationViewer getProjection(int index);

    public abstract OrientationViewer getProjection();

    /**
     * Frame and background images each get the same set of controls: an Image setter and getter, a
     * path setter and getter, an enabled flag and an int fit mode.
     */
    public abstract void setFrameImageFit(int fit);

    public abstract int getFrameImageFit();

    public abstract void setDetail(int detail, DataSeries geometry);

    public abstract boolean isAnimating();

    public abstract boolean removeGeometry(DataSeries geometry);

    public abstract double getScale();

    public abstract void centerView();

    public abstract void setFrameImagePath(String path);

    public abstract String getFrameImagePath();

    public abstract void setShowGrid(boolean show);

    public abstract boolean isShowGrid();

    public abstract void setDepthSorting(boolean enabled);

    public abstract Dimension getSize();

    public abstract Curve getSelectedLight();

    public abstract boolean isDepthBuffer();

    public abstract boolean isDoubleBuffering();

    public abstract void setBoundsColor(Color color);

    public abstract Color getBoundsColor();

    public abstract void setEdgeAura(boolean enabled);

    public abstract boolean isEdgeAura();

    public abstract OrientationViewer[] getProjections();

    public abstract void setAnimating(boolean enabled);

    public abstract boolean containsGeometry(DataSeries geometry);

    public abstract void setShowBoundingBox(boolean show);

    public abstract boolean isShowBoundingBox();

    public abstract void setAxisBounds(int axis, double[] range);

    public abstract double[] getAxisBounds(int axis);

    public abstract void setBoundsClipping(boolean enabled);

    public abstract void setApplicationFlag(boolean flag);

    public abstract boolean isAntiAliasing();

    /**
     * These flags are long values tested with hasFlag. They are separate from the single boolean
     * held through setApplicationFlag and getApplicationFlag, and from the int-indexed setFlag of
     * DataSeries.
     */
    public abstract void setFlag(long flag, boolean enabled);

    public abstract void setForegroundColor(Color color);

    public abstract Color getForegroundColor();

    public abstract boolean hasProjection(int index);

    public abstract void setLightingMode(int mode);

    public abstract int getLightingMode();

    public abstract void setFrameImage(Image image);

    public abstract Image getFrameImage();

    public abstract double getDistance();

    public abstract void setFrameImageEnabled(boolean enabled);

    public abstract boolean isFrameImageEnabled();

    public abstract void setName(String s);

    public abstract String getName();

    public abstract void setDepth(int depth);

    public abstract int getDepth();

    public abstract boolean isDepthSorting();

    public abstract void setBackgroundImageFit(int fit);

    public abstract int getBackgroundImageFit();

    public abstract boolean isObjectMode();

    public abstract boolean addLight(Curve light);

    public abstract void setShowCamera(boolean show);

    public abstract void setScaleVector(Vector3 vector);

    public abstract Vector3 getScaleVector();

    public abstract void setShowCopyright(boolean show);

    public abstract boolean isShowCopyright();

    public abstract void setObjectMode(boolean enabled);

    public abstract boolean isBoundsClipping();

    public abstract Frame getHostFrame();

    public abstract void setShowFrame(boolean show);

    public abstract boolean isShowFrame();

    public abstract boolean getApplicationFlag();

    public abstract void setUpdateEnabled(boolean enabled);

    public abstract int getNumLights();

    public abstract void setShowAxes(boolean show);

    public abstract boolean isShowAxes();

    public abstract boolean hasFlag(long flag);

    public abstract void setBackgroundColor(Color color);

    public abstract Color getBackgroundColor();

    public abstract boolean setSelectedLight(Curve light);

    /**
     * The view size is set as two int arguments but read back through getSize as a
     * java.awt.Dimension.
     */
    public abstract void setViewSize(int width, int height);

    public abstract void setBackgroundImage(Image image);

    public abstract Image getBackgroundImage();

    public abstract void setDepthCueing(boolean enabled);

    public abstract boolean isDepthCueing();

    public abstract boolean fitToBounds();

    public abstract void setBackgroundImageEnabled(boolean enabled);

    public abstract boolean isBackgroundImageEnabled();

    public abstract boolean selectGeometry(DataSeries geometry);

    public abstract void setTitleVisible(boolean show);

    public abstract boolean isTitleVisible();

    public abstract void setFitOnLoad(boolean enabled);

    /**
     * Builds a local array from four StringTable entries and returns true; its result feeds only
     * the initialized field.
     */
    public static boolean initStrings()
    {
        String strings[] = {
            StringTable.getString(24162), StringTable.getString(24166), StringTable.getString(24167), StringTable.getString(24168)
        };
        return true;
    }
}
