/*
 * Resizes primitive and String arrays to a requested length, keeping the leading elements that
 * fit. Each plain overload returns the input itself when the length already matches, and a fresh
 * copy otherwise. The two overloads that take a fill value build on it and then fill only the
 * newly added tail.
 */
import java.io.Serializable;

public class ArrayUtils implements Serializable {
    public ArrayUtils() {
    }

    /**
     * A null input yields a new zero-filled array of length n, and a negative n makes the array
     * creation throw NegativeArraySizeException. Callers must use the returned array, since it may
     * or may not be the one passed in.
     */
    public static double[] resize(double[] data, int n ) {
        if ( data == null ) {
            return new double[n];
        }
        if ( data.length == n ) {
            return data;
        }
        double[] newData = new double[n];
        int len = Math.min ( data.length, n );
        for ( int i = 0; i < len; ++i ) {
            newData[i] = data[i];
        }
        return newData;
    }

    /**
     * Slots that grow past the old length are filled with value. When shrinking or keeping the
     * length, the data is left as is.
     */
    public static boolean[] resize(boolean[] data, int n, boolean value ) {
        // oldLen is clamped to n so the fill loop runs zero times when shrinking; for example,
        // growing length 3 to 5 copies indexes 0 to 2 and sets indexes 3 and 4 to value.
        int oldLen;
        if ( data == null ) {
            oldLen = 0;
        } else {
            oldLen = Math.min ( data.length, n );
        }
        data = resize(data, n);
        for ( int i = oldLen; i < n; ++i ) {
            data[i] = value;
        }
        return data;
    }

    public static double[] resize(double[] data, int n, double value ) {
        int oldLen;
        if ( data == null ) {
            oldLen = 0;
        } else {
            oldLen = Math.min ( data.length, n );
        }
        data = resize(data, n);
        for ( int i = oldLen; i < n; ++i ) {
            data[i] = value;
        }
        return data;
    }

    /**
     * Slots added by growth hold null, and shrinking drops the trailing references from the copy.
     */
    public static String[] resize(String[] data, int n ) {
        if ( data == null ) {
            return new String[n];
        }
        if ( data.length == n ) {
            return data;
        }
        String[] newData = new String[n];
        int len = Math.min ( data.length, n );
        for ( int i = 0; i < len; ++i ) {
            newData[i] = data[i];
        }
        return newData;
    }

    public static boolean[] resize( boolean[] data, int n ) {
        if ( data == null ) {
            return new boolean[n];
        }
        if ( data.length == n ) {
            return data;
        }
        boolean[] newData = new boolean[n];
        int len = Math.min( data.length, n );
        for ( int i = 0; i < len; ++i ) {
            newData[i] = data[i];
        }
        return newData;
    }


    public static int[] resize(int[] data, int n ) {
        if ( data == null ) {
            return new int[n];
        }
        if ( data.length == n ) {
            return data;
        }
        int[] newData = new int[n];
        int len = Math.min( data.length, n );
        for ( int i = 0; i < len; ++i ) {
            newData[i] = data[i];
        }
        return newData;
    }



}
