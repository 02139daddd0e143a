/*
 * Name-sorted map of task parameters with typed reads.
 */
package com.norlatix.common.data;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Task parameters kept sorted by name, so that anything built from them (a query string, a
 * signature) comes out in the same order every time.
 */
public class SortedParameter {
    /**
     * TreeMap orders keys by String natural order, so a null key throws NullPointerException. A
     * repeated key replaces the earlier value.
     */
    private final TreeMap<String, Object> mParams = new TreeMap<String, Object>();

    public SortedParameter add(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    public Object get(String key) {
        return mParams.get(key);
    }

    /** The value as text, or null when the key is absent. */
    public String getString(String key) {
        Object value = mParams.get(key);
        return value == null ? null : value.toString();
    }

    /** The value as an int; 0 when the key is absent or not a number. */
    public int getInt(String key) {
        Object value = mParams.get(key);
        // Numbers are truncated, so 3.9 gives 3. Other values are parsed from their text, so "12"
        // gives 12 and "12a" gives 0.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the map's backing view in name order, which Connection.Parameter.toQuery walks.
     */
    public Set<Map.Entry<String, Object>> entrySet() {
        return mParams.entrySet();
    }

    public boolean isEmpty() {
        return mParams.isEmpty();
    }
}
