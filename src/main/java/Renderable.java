/** An object that hears of changes: update is called with the object that changed. */
public interface Renderable {
	/** Handles a change of source; returns false when the change was not taken. */
	public boolean update(Object source);
}
