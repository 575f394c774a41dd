// Stand-in for the Kotlin collections helper arrayListOf.
package app.collections;

import java.util.ArrayList;
import java.util.Arrays;

public final class CollectionUtils {
    public static ArrayList arrayListOf(Object[] items) {
        return new ArrayList(Arrays.asList(items));
    }
}
