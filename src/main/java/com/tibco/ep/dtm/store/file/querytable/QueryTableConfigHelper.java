package com.tibco.ep.dtm.store.file.querytable;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.switchadmin.Configuration;
import com.kabira.platform.switchadmin.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An internal helper class used to generate and load query table secondary store configuration files
 * into the local runtime.
 */
public class QueryTableConfigHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(QueryTableConfigHelper.class);

    private static final String CONFIG_VERSION = "1.0";
    private static final String CONFIG_TYPE = "com.tibco.ep.dtm.configuration.store.file";
    private static final String CONFIG_SUFFIX = ".conf";
    private static final int DEFAULT_VARCHAR_LENGTH = 8192;

    private static final String DEFAULT_DATABASE_ROOT_DIR = ".";
    private static final String DATABASE_FOLDER = "dbs/derby/derbydb";

    /**
     * Construct the table configuration if it does not already exist.
     *
     * @param tableName - the table name
     * @param containerName - the container name
     * @throws SecondaryStoreException 
     */
    public static void generateAndLoadConfiguration(String tableName, String containerName) throws SecondaryStoreException
    {
        // Type name is "container.table", or the bare table name when the container is empty;
        // table T in container C gives "C.T".
        String tableClassName = getTableTypeName(tableName, containerName);
        // For "C.T" this gives the name "C.T Secondary Store" and the file name "C.T Secondary
        // Store.conf".
        String configName = getConfigName(tableName, containerName);
        String configFileName = configName + CONFIG_SUFFIX;

        String configData = generateConfigData(configName, CONFIG_VERSION, tableClassName);

        // A load runs only when version 1.0 of this configuration is not already active, so repeat
        // calls for the same table return here. A version that exists but is inactive falls
        // through and is loaded again.
        if (alreadyActive(configName, CONFIG_VERSION)) {
            LOG.debug("DTMSecondaryStoreTableConfigGenerator.generateAndLoadConfiguration() configuration already active {}", configName);
            return;
        }

        // No substitutions are passed; the generated text holds only literal values.
        loadActivate(configFileName, "", configData);
    }
    
    /**
     * Construct the table configuration if it does not already exist.
     *
     * @param tableName - the table name
     * @param containerName - the container name
     * @param databaseLocation - the root database folder, if not the default runtime relative location.
     * @throws SecondaryStoreException 
     */
    public static void generateAndLoadConfiguration(String tableName, String containerName, String databaseLocation) throws SecondaryStoreException
    {
        String tableClassName = getTableTypeName(tableName, containerName);
        String configName = getConfigName(tableName, containerName);
        String configFileName = configName + CONFIG_SUFFIX;

        // Same steps as the two-argument form, but the database file is placed under the given
        // root instead of the runtime-relative default.
        String configData = generateConfigData(configName, CONFIG_VERSION, tableClassName, databaseLocation);

        if (alreadyActive(configName, CONFIG_VERSION)) {
            LOG.debug("DTMSecondaryStoreTableConfigGenerator.generateAndLoadConfiguration() configuration already active {}", configName);
            return;
        }

        loadActivate(configFileName, "", configData);
    }

    /**
     * Get the default character length for string persistence.
     * @return int character length
     */
    public static int getDefaultCharacterLength()
    {
        return DEFAULT_VARCHAR_LENGTH;
    }

    /**
     * Get the configuration name for the table and container.
     *
     * @param tableName - the table name
     * @param containerName - the container name
     * @return String the configuration name
     */
    public static String getConfigName(String tableName, String containerName)
    {
        return getTableTypeName(tableName, containerName) + " Secondary Store";
    }

    /**
     * Get a typename using the table name and the container.
     *
     * @param tableName - the table name.
     * @param containerName - the container
     * @return - if container is empty, return tablename; else containername.tablename
     */
    private static String getTableTypeName(String tableName, String containerName)
    {
        // containerName must not be null; an empty container leaves the table name unqualified.
        return containerName.length() > 0 ? containerName + "." + tableName : tableName;
    }

    /**
     * Load the query table configuration and activate.
     * @param fileName - the file name of the configuration.
     * @param substitutions - replacement substitutions.
     * @param configData  - the configuration to be loaded
    * @throws SecondaryStoreException 
     */
    private static void loadActivate(String fileName, String substitutions, String configData) throws SecondaryStoreException
    {
        LOG.debug("Loading/activating querytable configuration file: " + fileName);
        
        Configuration config;
        try
        {
        	// Load and activate form one step: a ConfigurationException from either is rethrown as
        	// SecondaryStoreException, keeping only the message text.
        	config = Configuration.load(fileName, configData, substitutions, null, false);
            config.activate();
        }
        catch (ConfigurationException ex)
        {
        	throw new SecondaryStoreException("Cannot load/activate configuration " + fileName + ": " + ex.getMessage());
        }

        // Reached only when both load and activate succeed, so config is always assigned here.
        LOG.debug("Loaded and activated type:" + config.type + "\n\tname:" + config.name + "\n\tversion:" + config.version);
    }
    
    /**
     * Generate the .conf file for the derby store. Use a location relative to the runtime.
     *
     * @param configName    - the name of the configuration section
     * @param configVersion - the version of the configuration
     * @param tableName - the store name and database file name
     * @return String the .conf file content
     */
    static String generateConfigData(String configName, String configVersion, String tableName)
    {
    	StringBuilder config = new StringBuilder();

    	config.append("name = \"" + configName + "\"" + "\n");
    	config.append("version = \"" + configVersion + "\"" + "\n");
        config.append("type = \"com.tibco.ep.dtm.configuration.store.file\"" + "\n");
        config.append("configuration = {" + "\n");
        config.append(" QueryTableDerbyStore = {" + "\n");
        config.append("   databaseConnection = {" + "\n");
        // Relative path under the runtime; type name "C.T" gives "./dbs/derby/derbydb/C.T", the
        // same path getDefaultDatabaseLocation returns.
        config.append("     databaseFile = \"./" + DATABASE_FOLDER + "/" + tableName + "\"" + "\n");
        config.append("   }" + "\n");
        config.append("   storeSettings = {" + "\n");
        // Strings and binaries both default to 8192, the value getDefaultCharacterLength also
        // returns.
        config.append("     defaultCharacterLength = " + DEFAULT_VARCHAR_LENGTH + "\n");
        config.append("     defaultBinaryLength = " + DEFAULT_VARCHAR_LENGTH + "\n");
        config.append("     defaultSerializationStrategy = \"BINARY\"" + "\n");
        config.append("     shapeChangePolicy = \"ERROR\"" + "\n");
        config.append("   }" + "\n");
        config.append("   typeSettings = {" + "\n");
        // The type settings entry is keyed by the same quoted type name used for the database
        // file.
        config.append("     \"" + tableName + "\" = {" + "\n");
        config.append("     }" + "\n");
        config.append("   }" + "\n");
        config.append(" }" + "\n");
        config.append("}" + "\n");
    	
    	return config.toString();
    }

    /**
     * Generate the .conf file for the derby store using a full location as a string.
     *
     * @param configName    - the name of the configuration section
     * @param configVersion - the version of the configuration
     * @param tableName - the store name and database file name
     * @param databaseLocation - a full path to the location of this databases top level file.
     * @return String the .conf file content
     */
    static String generateConfigData(String configName, String configVersion, String tableName, String databaseLocation)
    {
        StringBuilder config = new StringBuilder();

        // Root "/data" with type name "C.T" gives "/data/dbs/derby/derbydb/C.T".
        String databasePath = Paths.get(databaseLocation, DATABASE_FOLDER, tableName).toString();
        // Backslashes are an escape character inside a quoted HOCON string, so a Windows path is
        // written with forward slashes instead; "C:\data" becomes "C:/data/dbs/derby/derbydb/C.T".
        String normalizedDatabasePath = databasePath.replace("\\", "/");
        
        config.append("name = \"" + configName + "\"" + "\n");
        config.append("version = \"" + configVersion + "\"" + "\n");
        config.append("type = \"com.tibco.ep.dtm.configuration.store.file\"" + "\n");
        config.append("configuration = {" + "\n");
        config.append(" QueryTableDerbyStore = {" + "\n");
        config.append("   databaseConnection = {" + "\n");
        config.append("     databaseFile = \"" + normalizedDatabasePath + "\"" + "\n");
        config.append("   }" + "\n");
        config.append("   storeSettings = {" + "\n");
        config.append("     defaultCharacterLength = " + DEFAULT_VARCHAR_LENGTH + "\n");
        config.append("     defaultBinaryLength = " + DEFAULT_VARCHAR_LENGTH + "\n");
        config.append("     defaultSerializationStrategy = \"BINARY\"" + "\n");
        config.append("     shapeChangePolicy = \"ERROR\"" + "\n");
        config.append("   }" + "\n");
        config.append("   typeSettings = {" + "\n");
        config.append("     \"" + tableName + "\" = {" + "\n");
        config.append("     }" + "\n");
        config.append("   }" + "\n");
        config.append(" }" + "\n");
        config.append("}" + "\n");

        return config.toString();
    }

    /**
     * Get the default location (relative to runtime root) of the secondary store database storage.
     * @param tableName name of the table (also the name of the derby store config).
     * @return the database location
     */
    static Path getDefaultDatabaseLocation(String tableName)
    {
        // Root "." yields "./dbs/derby/derbydb/<table>", matching the file path written by the
        // three-argument generateConfigData.
        return getDatabaseLocation(DEFAULT_DATABASE_ROOT_DIR, tableName);
    }

    /**
     * Get the full location of the secondary store database storage.
     * @param rootDatabaseDirectory the location of the root of the database directory tree.
     * @param tableName name of the table (also the name of the derby store config).
     * @return the database location
     */
    static Path getDatabaseLocation(String rootDatabaseDirectory, String tableName)
    {
        return Paths.get(rootDatabaseDirectory, DATABASE_FOLDER, tableName);
    }

    /**
     * Determine if the specified version of the configuration is active.
     *
     * @param configName    - config name
     * @param configVersion - config version
     * @return bool - true if the configuration exists and is active, false otherwise.
     */
    private static boolean alreadyActive(String configName, String configVersion)
    {
        /* try to find a version for the type and config */
        KeyManager<Version> mgr = new KeyManager<>();
        // A configuration version is matched on three parts: group id (the configuration name),
        // version id and group kind (the configuration type).
        KeyQuery<Version> query = mgr.createKeyQuery(Version.class, "ByVersionGroupKindId");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("groupId", configName);
        kfvl.add("versionId", configVersion);
        kfvl.add("groupKindId", CONFIG_TYPE);
        query.defineQuery(kfvl);
        // Takes a read lock on the matching version; null means no such version exists.
        Version version = query.getSingleResult(LockMode.READLOCK);

        if (version == null)
        {
            // no version exists
            return false;
        }

        LOG.debug(String.format("Found Config Type:%1$s for name:%2$s version:%3$s active:%4$s", CONFIG_TYPE, configName, configVersion, version.isActive()));

        // An existing but inactive version counts as not active, which makes the caller load it
        // again.
        return version.isActive();
    }
}
