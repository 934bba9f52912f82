// Stand-in for the host runtime: the field values of a key query.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key field names and the values they must equal.
 */
public class KeyFieldValueList {

    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String fieldName, Object value) {
        values.put(fieldName, value);
    }

    public void clear() {
        values.clear();
    }
}
