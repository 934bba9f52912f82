// Stand-in for the host's store framework: the shape of a record, handed to JDBCRecordMeta.
package com.tibco.ep.dtm.store.file.meta;

public interface RecordMetaBuilder {

    String getTypeName();

    /**
     * @return the fields in column order.
     */
    RecordFieldMeta[] getFields();

    RecordKeyMeta[] getKeys();

    /**
     * @return the key that tells records apart, or null if the type has none.
     */
    RecordKeyMeta getIdentityKey();
}
