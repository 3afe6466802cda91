/*
 * Builds an insertion-ordered map from an array of key-value pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapHelpers {
    public static Map mapOf(KeyValuePair[] pairs) {
        Map map = new LinkedHashMap(pairs.length * 2);
        for (KeyValuePair pair : pairs) {
            // Duplicate keys keep their first position but take the last value.
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
