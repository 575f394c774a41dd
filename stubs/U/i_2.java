// Stand-in for the Kotlin collections helper that copies a collection into a new list.
package U;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class i_2 {
    public static List Y(Collection items) {
        return new ArrayList(items);
    }
}
