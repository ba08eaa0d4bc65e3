/**
 * The application that holds several displays: the canvas hands it display selection, new and
 * closed displays, menu commands, exit and the selected geometry.
 */
public interface AppHost
{

    public abstract Scene3DCanvas getCurrentDisplay();

    public abstract void setCurrentDisplay(Scene3DCanvas display);

    public abstract void newDisplay();

    /**
     * The command number comes from the canvas menu; what it does is up to the host.
     */
    public abstract void runCommand(int command);

    public abstract boolean containsDisplay(Scene3DCanvas display);

    public abstract void removeDisplay(Scene3DCanvas display);

    public abstract void exit();

    public abstract void selectGeometry(DataSeries geometry);
}
