/*
 * Derby store settings that differ from the base only in the persistence adapter class they
 * report.
 */
package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.querytable.QueryTableDerbyAdapterAdapter;

/**
 * QueryTableDerbyStore store settings
 */
public class QueryTableDerbyStore extends DerbyStore {

    public QueryTableDerbyStore() {
    }

    @Override
    public Class<? extends PersistenceAdapter> getPersistenceAdapterClass() {
        // The adapter's constructor accepts only settings of this type.
        return QueryTableDerbyAdapterAdapter.class;
    }
}
