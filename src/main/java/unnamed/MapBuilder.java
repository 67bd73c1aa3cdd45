/*
 * Non-instantiable factory for insertion-ordered maps.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    private MapBuilder() {
    }

    /**
     * A map of the given values, keys in the given order.
     */
    public static Map<String, Object> mapOf(NamedValue... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (NamedValue value : values) {
            // A repeated name keeps its first position but takes the last value, as LinkedHashMap
            // does on re-insertion.
            map.put(value.name, value.value);
        }
        return map;
    }
}
