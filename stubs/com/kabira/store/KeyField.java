// Stand-in for the host runtime: one field condition of a key query handed to a store.
package com.kabira.store;

import com.kabira.platform.KeyComparisonOperator;

public class KeyField {

    public final String name;
    public final KeyComparisonOperator comparisonOperator;
    public final Object value;

    public KeyField(String name, KeyComparisonOperator comparisonOperator, Object value) {
        this.name = name;
        this.comparisonOperator = comparisonOperator;
        this.value = value;
    }
}
