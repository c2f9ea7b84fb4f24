package sg.com.m1.sunshine;

import java.util.AbstractMap;
import java.util.Map;

public abstract class Maps {
    /**
     * This takes exactly two pairs. Keys and values are passed unchanged to Map.ofEntries.
     */
    public static Map mapOf(Object key, Object value, Object key2, Object value2) {
        AbstractMap.SimpleEntry entry = new AbstractMap.SimpleEntry(key, value);
        AbstractMap.SimpleEntry entry2 = new AbstractMap.SimpleEntry(key2, value2);
        return Map.ofEntries(new Map.Entry[]{entry, entry2});
    }
}
