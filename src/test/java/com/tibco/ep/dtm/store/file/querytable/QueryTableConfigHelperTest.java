/*
 * Checks that QueryTableConfigHelper generates, loads and activates a store configuration, and
 * what activation yields. Activation gives a QueryTableDerbyAdapterAdapter holding a
 * QueryTableRecordMeta, plus a database directory under the given root, or under derby.system.home
 * when no root is passed. Repeat calls on an active version leave the adapter in place. A failure
 * to load or to activate surfaces as SecondaryStoreException naming the generated file. Type and
 * configuration names are global to the runtime, so each test defines its own type names.
 */
package com.tibco.ep.dtm.store.file.querytable;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.switchadmin.Configuration;
import com.kabira.platform.switchconfig.Version;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;
import com.tibco.ep.dtm.configuration.store.file.DerbyStore;
import com.tibco.ep.dtm.configuration.store.file.QueryTableSchemaInfoProvider;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;
import com.tibco.ep.dtm.store.file.derby.DerbyAdapter;
import com.tibco.ep.dtm.store.file.querytable.meta.QueryTableRecordMeta;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryTableConfigHelperTest {

    /**
     * The smallest type a store can activate for: one integer field that is also its only, unique
     * key.
     */
    static void defineType(String typeName) {
        new TypeDescriptor(typeName).addField("id", Integer.class).addKey("ById", true, "id").define();
    }

    /**
     * Version.find gives null when nothing was loaded under the name, which counts as inactive.
     */
    static boolean isActive(String configName) {
        Version version = Version.find(configName, "1.0", "com.tibco.ep.dtm.configuration.store.file", LockMode.READLOCK);
        return version != null && version.isActive();
    }

    @Test
    void loadsAndActivatesOnceWithTheDatabaseWhereTheTextSays(@TempDir Path root) throws Exception {
        defineType("config.rooted");
        QueryTableConfigHelper.generateAndLoadConfiguration("rooted", "config", root.toString());
        // The configuration name is the namespace, a dot and the name, followed by " Secondary
        // Store".
        assertTrue(isActive("config.rooted Secondary Store"));
        PersistenceAdapter store = Configuration.getStore("config.rooted");
        assertInstanceOf(QueryTableDerbyAdapterAdapter.class, store);
        assertInstanceOf(QueryTableRecordMeta.class, ((DerbyAdapter) store).getMetaContainer().getRecordMeta("config.rooted"));
        assertTrue(Files.isDirectory(root.resolve("dbs/derby/derbydb/config.rooted")));

        // a repeat call finds the version active and loads nothing: a second load would throw
        QueryTableConfigHelper.generateAndLoadConfiguration("rooted", "config", root.toString());
        // Getting the same adapter instance back shows the repeat call neither reloaded nor
        // reactivated.
        assertSame(store, Configuration.getStore("config.rooted"));

        defineType("config.relative");
        // Without a root argument the database lands under derby.system.home.
        QueryTableConfigHelper.generateAndLoadConfiguration("relative", "config");
        assertTrue(isActive("config.relative Secondary Store"));
        assertTrue(Files.isDirectory(Paths.get(System.getProperty("derby.system.home"), "dbs/derby/derbydb/config.relative")));
    }

    @Test
    void theConfigurationSystemFindsTheSchemaProviderAndItAddsNoPaths() {
        SchemaInfoProvider found = null;
        // Keeps the last QueryTableSchemaInfoProvider the service loader yields; the test passes
        // only if one is registered and it adds no schema resource paths.
        for (SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class)) {
            found = provider instanceof QueryTableSchemaInfoProvider ? provider : found;
        }
        assertTrue(found != null && found.getSchemaResourcePaths().isEmpty());
    }

    @Test
    void configurationThatCannotLoadOrActivateFailsWithItsFileName() throws Exception {
        SecondaryStoreException load = assertThrows(SecondaryStoreException.class,
                () -> QueryTableConfigHelper.generateAndLoadConfiguration("bad\"name", "config"));
        assertTrue(load.getMessage().contains("config.bad\"name Secondary Store.conf"), load.getMessage());

        // the type is not defined yet: activation fails and leaves the version loaded, inactive
        SecondaryStoreException activate = assertThrows(SecondaryStoreException.class,
                () -> QueryTableConfigHelper.generateAndLoadConfiguration("later", "config"));
        assertTrue(activate.getMessage().contains("config.later Secondary Store.conf"), activate.getMessage());
        assertFalse(isActive("config.later Secondary Store"));

        defineType("config.later");
        // The version is already loaded, so this call has to activate it rather than load it
        // again, since a second load would throw.
        QueryTableConfigHelper.generateAndLoadConfiguration("later", "config");
        assertTrue(isActive("config.later Secondary Store"));
    }

    @Test
    void theAdapterRefusesSettingsThatAreNotQueryTableDerbyStore(@TempDir Path root) {
        defineType("config.other");
        // A plain DerbyStore that names the query table adapter class but is not a
        // QueryTableDerbyStore.
        DerbyStore other = new DerbyStore() {
            @Override
            public Class<? extends PersistenceAdapter> getPersistenceAdapterClass() {
                return QueryTableDerbyAdapterAdapter.class;
            }
        };
        // It is fed the QueryTableDerbyStore section of generated text, so only the settings class
        // differs from a real activation.
        other.load("other", ConfigFactory.parseString(QueryTableConfigHelper.generateConfigData("other", "1.0",
                "config.other", root.toString())).getConfig("configuration.QueryTableDerbyStore"));
        // The adapter's constructor checks the class of its settings and refuses this one.
        ConfigurationException refused = assertThrows(ConfigurationException.class, () -> new QueryTableDerbyAdapterAdapter(other));
        assertTrue(refused.getMessage().contains("requires a QueryTableDerbyStore"), refused.getMessage());
    }
}
