// Stand-in for the host's store framework: the record meta of each type a store keeps.
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaContainer {

    private final Map<String, JDBCRecordMeta> recordMetas = new LinkedHashMap<>();

    /**
     * Makes a record meta per configured type, its fields serialized as the settings say.
     */
    public MetaContainer(JDBCFileStoreSettings settings, RecordMetaFactory factory) throws ConfigurationException {
        for (String typeName : settings.typeSettings) {
            JDBCRecordMeta recordMeta = factory.createRecordMeta(typeName);
            for (RecordFieldMeta field : recordMeta.getFields()) {
                field.setSerializationStrategy(settings.defaultSerializationStrategy);
            }
            recordMetas.put(typeName, recordMeta);
        }
    }

    public JDBCRecordMeta getRecordMeta(String typeName) {
        JDBCRecordMeta recordMeta = recordMetas.get(typeName);
        if (recordMeta == null) {
            throw new SecondaryStoreException("Type " + typeName + " is not kept in this store");
        }
        return recordMeta;
    }

    public Collection<JDBCRecordMeta> getRecordMetas() {
        return recordMetas.values();
    }
}
