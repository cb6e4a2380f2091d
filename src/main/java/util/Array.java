/*
 * Joins arrays into one new array of first's type: copyOf sizes the result and copies first, then
 * each rest array is copied at a running offset, e.g. [a], [b, c], [] give [a, b, c].
 */
package util;

import java.util.Arrays;

public final class Array {

    private Array() {
    }

    /** @return one array holding first, then each of rest in order */
    @SafeVarargs
    public static <T> T[] concatenateAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest)
            length += array.length;
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
