/*
 * Returns a new empty ArrayList whose element type is inferred at the call site.
 */
package app.support;

import java.util.ArrayList;

public class ListFactory {
    public static <E> ArrayList<E> newList() {
        return new ArrayList<>();
    }
}
