/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SVNProperties {

    private final Map<String, SVNPropertyValue> values = new LinkedHashMap<String, SVNPropertyValue>();

    public void put(String name, String value) {
        put(name, SVNPropertyValue.create(value));
    }

    public void put(String name, SVNPropertyValue value) {
        values.put(name, value);
    }

    public String getStringValue(String name) {
        SVNPropertyValue value = values.get(name);
        return value == null ? null : value.getString();
    }

    public Map<String, SVNPropertyValue> asMap() {
        // Returns the live map, so callers can change these properties through it; SVNKit hands
        // out an unmodifiable view.
        return values;
    }

    public String toString() {
        return values.toString();
    }
}
