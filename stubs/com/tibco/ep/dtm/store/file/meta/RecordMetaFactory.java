// Stand-in for the host's store framework: makes the record meta of a configured type.
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.switchconfig.ConfigurationException;

public interface RecordMetaFactory {

    JDBCRecordMeta createRecordMeta(String typeName) throws ConfigurationException;
}
