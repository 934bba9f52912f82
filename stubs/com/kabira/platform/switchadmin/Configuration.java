// Stand-in for the host runtime: loads configuration text, records its version and activates it.
package com.kabira.platform.switchadmin;

import com.kabira.platform.LockMode;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A configuration: HOCON text with a type, a name, a version and a configuration object whose
 * single key names the settings class in the type's package.
 */
public class Configuration {

    private static final Map<String, PersistenceAdapter> STORES = new ConcurrentHashMap<>();

    public final String type;
    public final String name;
    public final String version;

    private final Config config;
    private final Version versionObject;

    private Configuration(Config config, Version versionObject) {
        this.config = config;
        this.type = config.getString("type");
        this.name = config.getString("name");
        this.version = config.getString("version");
        this.versionObject = versionObject;
    }

    /**
     * Parses the text and records its version, inactive.
     *
     * @param fileName - the name the text is known by.
     * @param data - HOCON text.
     * @param substitutions - HOCON fields, such as "A = 1, B = x", that ${A} and ${B} in the text take.
     * @param substitutionFileName - a HOCON file of more substitutions, or null.
     * @param validateOnly - parse and check only, recording no version.
     */
    public static Configuration load(String fileName, String data, String substitutions, String substitutionFileName,
            boolean validateOnly) throws ConfigurationException {
        for (SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class)) {
            for (String path : provider.getSchemaResourcePaths()) {
                if (Configuration.class.getClassLoader().getResource(path) == null) {
                    throw new ConfigurationException(fileName + ": schema resource " + path + " not found", null);
                }
            }
        }
        try {
            Config values = ConfigFactory.parseString(substitutions);
            if (substitutionFileName != null) {
                values = values.withFallback(ConfigFactory.parseFile(new File(substitutionFileName)));
            }
            Config config = ConfigFactory.parseString(data).resolveWith(values);
            config.getObject("configuration");
            String type = config.getString("type");
            String name = config.getString("name");
            String version = config.getString("version");
            if (validateOnly) {
                return new Configuration(config, null);
            }
            Version found = Version.find(name, version, type, LockMode.WRITELOCK);
            if (found != null && found.isActive()) {
                throw new ConfigurationException(fileName + ": " + name + " " + version + " is active", null);
            }
            return new Configuration(config, found != null ? found : new Version(name, version, type));
        } catch (ConfigException ex) {
            throw new ConfigurationException(fileName + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Makes the settings object that the configuration names, creates the store adapter it names
     * with those settings, makes it the store of the configured types, and marks the version active.
     */
    public void activate() throws ConfigurationException {
        if (versionObject == null) {
            throw new ConfigurationException(name + " " + version + " was only validated", null);
        }
        for (String key : config.getObject("configuration").keySet()) {
            String className = type + "." + key;
            try {
                JDBCFileStoreSettings settings = (JDBCFileStoreSettings) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                settings.load(name + "/" + key, config.getConfig("configuration").getConfig(key));
                PersistenceAdapter adapter = settings.getPersistenceAdapterClass()
                        .getConstructor(JDBCFileStoreSettings.class).newInstance(settings);
                for (String typeName : settings.typeSettings) {
                    STORES.put(typeName, adapter);
                }
            } catch (InvocationTargetException ex) {
                throw new ConfigurationException(name + ": " + ex.getCause().getMessage(), ex.getCause());
            } catch (ReflectiveOperationException | ClassCastException ex) {
                throw new ConfigurationException(name + ": no settings class " + className, ex);
            } catch (ConfigException ex) {
                throw new ConfigurationException(name + ": " + ex.getMessage(), ex);
            }
        }
        versionObject.setActive(true);
    }

    /**
     * @return the store of a type, made by an activation, or null.
     */
    public static PersistenceAdapter getStore(String typeName) {
        return STORES.get(typeName);
    }
}
