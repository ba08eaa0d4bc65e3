/** A child that ModelBase.refreshChildren queries for its visibility. */
public interface ViewComponent {
	/**
	 * True while this child is visible.
	 */
	public boolean isShowing();
}
