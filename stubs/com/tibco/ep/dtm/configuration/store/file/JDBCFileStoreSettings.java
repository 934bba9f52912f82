// Stand-in for the host's store framework: the settings of a JDBC file store.
package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.typesafe.config.Config;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings read from a configuration: the store's types and how objects are serialized.
 */
public abstract class JDBCFileStoreSettings {

    /**
     * How an object field is kept in its column.
     */
    public enum SerializationStrategy {
        BINARY,
        BLOB,
        STRING,
        CLOB
    }

    private String settingsId;
    public SerializationStrategy defaultSerializationStrategy;
    public final Set<String> typeSettings = new LinkedHashSet<>();

    public String getSettingsId() {
        return settingsId;
    }

    /**
     * @return the adapter class, with a constructor taking these settings.
     */
    public abstract Class<? extends PersistenceAdapter> getPersistenceAdapterClass();

    /**
     * Reads the settings from their configuration object.
     */
    public void load(String settingsId, Config config) {
        this.settingsId = settingsId;
        defaultSerializationStrategy = config.getEnum(SerializationStrategy.class, "storeSettings.defaultSerializationStrategy");
        typeSettings.addAll(config.getObject("typeSettings").keySet());
    }
}
