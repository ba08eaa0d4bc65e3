/** Utility methods for Strings */
public abstract class StringUtil{

	/**Splits a String by a character delimiter; consecutive spaces count as one delimiter**/
	public static String[] split(String str, char delim){
		if (str == null) return null;
		int i1 = -1;
		int i2;
		int len, count;

		// Only a space delimiter merges runs; with any other delimiter two adjacent delimiters
		// yield an empty field.
		boolean collapsedDelimiters = (delim == ' ');

		len = str.length();
		// Trailing delimiters are removed first, so "a,b,," splits into two fields.
		while(len > 0 && str.lastIndexOf(delim) == len-1) {
			str = str.substring(0,--len);
		}

		count = 1;
		int prev = -1;
		while((i1 = str.indexOf(delim, prev+1)) != -1) {
			// Counts fields; for "a  b" with a space the second space directly follows the first
			// and is not counted, giving 2.
			if(!collapsedDelimiters || i1 != prev+1)
				count++;
			prev = i1;
		}

		String[] result = new String[count];

		i1 = -1;
		count = 0;
		while(count < result.length) {
			i2 = str.indexOf(delim, i1+1);
			if(i2 == -1) {
				// The remainder after the last delimiter is always the final field.
				result[result.length-1] = str.substring(i1+1);
				break;
			}else if(collapsedDelimiters && i2 == i1+1) {
				// Skips a repeated space without producing a field.
				i1++;
			}else {
				result[count++] = str.substring(i1+1, i2);
				i1 = i2;
			}
		}
		return result;
	}

  public static String [][] cloneTable(String[][] table) throws CloneNotSupportedException {
    if (table == null) return null;
    // The outer array and each non-null row are copied, so rows are not shared with the source.
    String [][] copy = table.clone();
    for (int i = 0; i < table.length; i ++){
        if (table [i] == null) continue;
        copy [i] = table [i].clone();
    }
    return copy;
  }



	public static String formatInt(int n, int d) {
        String s;
        boolean negative = false;
        if(n < 0) {
            n *= -1;
            negative = true;
        }
        // The magnitude is capped at d digits and then padded on the left with spaces, so
        // formatInt(-12345, 3) gives "-999" and formatInt(7, 3) gives "  7".
        if(n >= Math.pow(10,d)) n = (int)Math.pow(10,d)-1;
        s = Long.toString(n);
        if(negative) s = "-"+s;
        while(s.length() < d) {
            s = " "+s;
        }
        return s;
    }


}
