/*
 * Derby persistence adapter for query-table stores that builds record metadata through the
 * query-table record meta factory and accepts only QueryTableDerbyStore settings or subclasses of
 * it.
 */
package com.tibco.ep.dtm.store.file.querytable;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.configuration.store.file.QueryTableDerbyStore;
import com.tibco.ep.dtm.store.file.derby.DerbyAdapter;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;
import com.tibco.ep.dtm.store.file.querytable.meta.QueryTableRecordMetaFactory;

/**
 * Derby adapter specific to the query table store.
 */
public class QueryTableDerbyAdapterAdapter extends DerbyAdapter {

    public QueryTableDerbyAdapterAdapter(JDBCFileStoreSettings storeSettings) throws ConfigurationException {
        // A fresh MetaContainer per adapter, built from the same settings, lets the checking
        // constructor below do all the work.
        this(storeSettings, new MetaContainer(storeSettings, new QueryTableRecordMetaFactory()));
    }

    public QueryTableDerbyAdapterAdapter(JDBCFileStoreSettings storeSettings, MetaContainer metaContainer) throws ConfigurationException {
        super(storeSettings, metaContainer);
        // Runs after super, so the Derby setup has already happened when a wrong settings type
        // throws ConfigurationException.
        if (!QueryTableDerbyStore.class.isAssignableFrom(storeSettings.getClass())) {
            throw new ConfigurationException("QueryTableDerbyAdapterAdapter requires a QueryTableDerbyStore configuration " +
                    "but " + storeSettings.getSettingsId() + " is not valid implementation");
        }
    }
}
