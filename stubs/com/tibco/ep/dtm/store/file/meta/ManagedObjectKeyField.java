// Stand-in for the host's store framework: a key field's value for an object to be created.
package com.tibco.ep.dtm.store.file.meta;

public class ManagedObjectKeyField {

    public final String name;
    public final Object value;

    public ManagedObjectKeyField(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
