/*
 * Returns a new empty HashMap whose key and value types are inferred at the call site.
 */
package app.support;

import java.util.HashMap;

public class MapFactory {
    public static <K, V> HashMap<K, V> newMap() { return new HashMap<K, V>(); }
}
