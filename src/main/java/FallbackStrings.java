/** Answers a text key that no resource bundle holds. No table of texts: the key itself is returned. */
public class FallbackStrings {
	public static String getString(String key) {
		// A missing text shows as its key; a null key gives null.
		return key;
	}
}
