/*
 * Schema information provider for query-table store configuration that supplies no schema resource
 * paths.
 */
package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * QueryTable schema information provider.
 */
public class QueryTableSchemaInfoProvider implements SchemaInfoProvider {

    @Override
    public Set<String> getSchemaResourcePaths() {
        // Fresh empty, mutable set on each call.
        return new HashSet<>();
    }
}
