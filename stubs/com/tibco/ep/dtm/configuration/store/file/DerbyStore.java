// Stand-in for the host's store framework: the settings of a store in an embedded Derby database.
package com.tibco.ep.dtm.configuration.store.file;

import com.typesafe.config.Config;

/**
 * Derby store settings: the database file and the column lengths.
 */
public abstract class DerbyStore extends JDBCFileStoreSettings {

    public String databaseFile;
    public int defaultCharacterLength;
    public int defaultBinaryLength;
    public String shapeChangePolicy;

    @Override
    public void load(String settingsId, Config config) {
        super.load(settingsId, config);
        databaseFile = config.getString("databaseConnection.databaseFile");
        defaultCharacterLength = config.getInt("storeSettings.defaultCharacterLength");
        defaultBinaryLength = config.getInt("storeSettings.defaultBinaryLength");
        shapeChangePolicy = config.getString("storeSettings.shapeChangePolicy");
    }
}
