// Stand-in for the host's store framework: a key of a record, its fields in key order.
package com.tibco.ep.dtm.store.file.meta;

public class RecordKeyMeta {

    private final String name;
    private final RecordFieldMeta[] fields;

    public RecordKeyMeta(String name, RecordFieldMeta[] fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public RecordFieldMeta[] getFields() {
        return fields;
    }
}
