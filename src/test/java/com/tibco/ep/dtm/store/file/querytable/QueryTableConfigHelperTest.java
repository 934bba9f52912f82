package com.tibco.ep.dtm.store.file.querytable;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.switchadmin.Configuration;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryTableConfigHelperTest {

    static void defineType(String typeName) {
        new TypeDescriptor(typeName).addField("id", Integer.class).addKey("ById", true, "id").define();
    }

    static boolean isActive(String configName) {
        KeyQuery<Version> query = new KeyManager<Version>().createKeyQuery(Version.class, "ByVersionGroupKindId");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("groupId", configName);
        values.add("versionId", "1.0");
        values.add("groupKindId", "com.tibco.ep.dtm.configuration.store.file");
        query.defineQuery(values);
        Version version = query.getSingleResult(LockMode.READLOCK);
        return version != null && version.isActive();
    }

    @Test
    void loadsAndActivatesOnceWithTheDatabaseWhereTheTextSays(@TempDir Path root) throws Exception {
        defineType("config.rooted");
        QueryTableConfigHelper.generateAndLoadConfiguration("rooted", "config", root.toString());
        assertTrue(isActive("config.rooted Secondary Store"));
        PersistenceAdapter store = Configuration.getStore("config.rooted");
        assertInstanceOf(QueryTableDerbyAdapterAdapter.class, store);
        assertTrue(Files.isDirectory(root.resolve("dbs/derby/derbydb/config.rooted")));

        // a repeat call finds the version active and loads nothing: a second load would throw
        QueryTableConfigHelper.generateAndLoadConfiguration("rooted", "config", root.toString());
        assertSame(store, Configuration.getStore("config.rooted"));

        defineType("config.relative");
        QueryTableConfigHelper.generateAndLoadConfiguration("relative", "config");
        assertTrue(isActive("config.relative Secondary Store"));
        assertTrue(Files.isDirectory(Paths.get(System.getProperty("derby.system.home"), "dbs/derby/derbydb/config.relative")));
    }
}
