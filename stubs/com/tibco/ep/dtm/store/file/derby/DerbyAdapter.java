// Stand-in for the host's store framework: a secondary store in an embedded Derby database, a
// table per type, a column per field, and SQL whose columns follow the record meta's order.
package com.tibco.ep.dtm.store.file.derby;

import com.kabira.platform.LockMode;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.store.KeyField;
import com.tibco.ep.dtm.configuration.store.file.DerbyStore;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.store.file.ConnectionManager;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.SQLHelper;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.ManagedObjectKeyField;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerbyAdapter implements PersistenceAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DerbyAdapter.class);

    private final DerbyStore settings;
    private final MetaContainer metaContainer;
    private final Connection connection;

    private interface Binder {
        void bind(PreparedStatement statement) throws Exception;
    }

    /**
     * Opens the database at the settings' databaseFile, creating it and each type's table if missing.
     */
    public DerbyAdapter(JDBCFileStoreSettings storeSettings, MetaContainer metaContainer) throws ConfigurationException {
        if (!(storeSettings instanceof DerbyStore)) {
            throw new ConfigurationException(storeSettings.getSettingsId() + " is not a Derby store configuration");
        }
        this.settings = (DerbyStore) storeSettings;
        this.metaContainer = metaContainer;
        try {
            connection = DriverManager.getConnection("jdbc:derby:" + settings.databaseFile + ";create=true");
            for (JDBCRecordMeta recordMeta : metaContainer.getRecordMetas()) {
                createTable(recordMeta);
            }
        } catch (SQLException ex) {
            throw new ConfigurationException("Cannot open Derby database " + settings.databaseFile + ": " + ex.getMessage());
        }
        LOG.debug("Opened Derby database {}", settings.databaseFile);
    }

    public MetaContainer getMetaContainer() {
        return metaContainer;
    }

    private void createTable(JDBCRecordMeta recordMeta) throws SQLException, ConfigurationException {
        String table = SQLHelper.getSQLSafeName(recordMeta.getTypeName());
        List<String> columns = new ArrayList<>();
        StringJoiner ddl = new StringJoiner(", ", "CREATE TABLE " + quote(table) + " (", ")");
        for (RecordFieldMeta field : recordMeta.getFields()) {
            columns.add(field.getAlias());
            ddl.add(quote(field.getAlias()) + " " + sqlType(field));
        }
        List<String> existing = new ArrayList<>();
        try (ResultSet resultSet = connection.getMetaData().getColumns(null, connection.getSchema(), table, null)) {
            while (resultSet.next()) {
                existing.add(resultSet.getString("COLUMN_NAME"));
            }
        }
        if (!existing.isEmpty()) {
            if (!existing.equals(columns)) {
                throw new ConfigurationException("Table " + table + " has columns " + existing + ", the type " + columns
                        + "; shapeChangePolicy " + settings.shapeChangePolicy);
            }
            return;
        }
        StringJoiner primaryKey = new StringJoiner(", ", "PRIMARY KEY (", ")");
        for (RecordFieldMeta field : recordMeta.getIdentityKey().getFields()) {
            primaryKey.add(quote(field.getAlias()));
            if (field.hasNullIndicatorField()) {
                primaryKey.add(quote(field.getNullIndicatorField().getAlias()));
            }
        }
        ddl.add(primaryKey.toString());
        try (Statement statement = connection.createStatement()) {
            statement.execute(ddl.toString());
        }
    }

    private String sqlType(RecordFieldMeta field) {
        String type = field.getFieldType().getSQLType(settings.defaultCharacterLength, settings.defaultBinaryLength);
        return type != null ? type : switch (field.getSerializationStrategy()) {
            case BINARY -> "VARCHAR(" + settings.defaultBinaryLength + ") FOR BIT DATA";
            case BLOB -> "BLOB";
            case STRING -> "VARCHAR(" + settings.defaultCharacterLength + ")";
            case CLOB -> "CLOB";
        };
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static String columns(RecordFieldMeta[] fields, String separator, String suffix) {
        StringJoiner columns = new StringJoiner(separator);
        for (RecordFieldMeta field : fields) {
            columns.add(quote(field.getAlias()) + suffix);
        }
        return columns.toString();
    }

    private static String table(JDBCRecordMeta recordMeta) {
        return quote(SQLHelper.getSQLSafeName(recordMeta.getTypeName()));
    }

    private static String whereIdentity(JDBCRecordMeta recordMeta) {
        return " WHERE " + columns(recordMeta.getIdentityKey().getFields(), " AND ", " = ?");
    }

    private synchronized int execute(String sql, Binder binder) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            int rows = statement.executeUpdate();
            LOG.trace("{}: {} rows", sql, rows);
            return rows;
        } catch (SecondaryStoreException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SecondaryStoreException(sql + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    public void insert(String typeName, Object object) {
        JDBCRecordMeta recordMeta = metaContainer.getRecordMeta(typeName);
        RecordFieldMeta[] fields = recordMeta.getFields();
        String sql = "INSERT INTO " + table(recordMeta) + " (" + columns(fields, ", ", "") + ") VALUES ("
                + "?, ".repeat(fields.length - 1) + "?)";
        execute(sql, statement -> recordMeta.setStatementParametersCreate(statement, object));
    }

    @Override
    public void update(String typeName, Object object) {
        JDBCRecordMeta recordMeta = metaContainer.getRecordMeta(typeName);
        execute(updateSQL(recordMeta), statement -> recordMeta.setStatementParametersUpdate(statement, object));
    }

    @Override
    public void update(String typeName, byte[] objectReference) {
        JDBCRecordMeta recordMeta = metaContainer.getRecordMeta(typeName);
        execute(updateSQL(recordMeta), statement -> recordMeta.setStatementParametersUpdate(statement, objectReference));
    }

    private static String updateSQL(JDBCRecordMeta recordMeta) {
        return "UPDATE " + table(recordMeta) + " SET " + columns(recordMeta.getFieldsForUpdate(), ", ", " = ?")
                + whereIdentity(recordMeta);
    }

    @Override
    public void delete(String typeName, Object object) {
        JDBCRecordMeta recordMeta = metaContainer.getRecordMeta(typeName);
        execute("DELETE FROM " + table(recordMeta) + whereIdentity(recordMeta),
                statement -> recordMeta.setStatementParametersDelete(statement, object));
    }

    /**
     * A unique key query makes its object from the key data and completes it from the row; any
     * other query locks the table and makes an object of each row that memory lacks.
     */
    @Override
    public synchronized List<byte[]> load(String typeName, String keyName, ArrayList<KeyField> queryData, LockMode lockMode) {
        JDBCRecordMeta recordMeta = metaContainer.getRecordMeta(typeName);
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (KeyField keyField : queryData) {
            where.add(quote(field(recordMeta, keyField.name).getAlias()) + " " + keyField.comparisonOperator.getSymbol() + " ?");
        }
        String sql = "SELECT " + columns(recordMeta.getFields(), ", ", "") + " FROM " + table(recordMeta) + where;
        ConnectionManager.takeCreatedObjects();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int p = 0; p < queryData.size(); p++) {
                KeyField keyField = queryData.get(p);
                bindKeyValue(statement, p + 1, field(recordMeta, keyField.name), keyField.value);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!recordMeta.isUniqueKeyQuery(keyName, queryData)) {
                    recordMeta.lockTable(lockMode);
                    recordMeta.buildRecordsFromResultSet(resultSet, lockMode);
                } else if (resultSet.next()) {
                    ArrayList<ManagedObjectKeyField> keyData = new ArrayList<>();
                    for (KeyField keyField : queryData) {
                        keyData.add(new ManagedObjectKeyField(keyField.name, keyField.value));
                    }
                    recordMeta.setNullKeysInQueryData(keyData, resultSet);
                    byte[] objRef = recordMeta.createObjectFromKeyData(keyData);
                    recordMeta.completeObjectFromResultSet(objRef, resultSet);
                    ConnectionManager.createObject(typeName, objRef);
                }
            }
        } catch (SQLException ex) {
            throw new SecondaryStoreException(sql + ": " + ex.getMessage(), ex);
        }
        return ConnectionManager.takeCreatedObjects();
    }

    private static RecordFieldMeta field(JDBCRecordMeta recordMeta, String name) {
        RecordFieldMeta field = recordMeta.getFieldByName(name);
        if (field == null) {
            throw new SecondaryStoreException("Type " + recordMeta.getTypeName() + " has no field " + name);
        }
        return field;
    }

    /**
     * Binds a query value as its column holds it; a null key string is held as "".
     */
    private static void bindKeyValue(PreparedStatement statement, int index, RecordFieldMeta field, Object value)
            throws SQLException {
        if (value == null && field.hasNullIndicatorField()) {
            statement.setString(index, "");
        } else if (value == null) {
            statement.setNull(index, statement.getParameterMetaData().getParameterType(index));
        } else if (value instanceof Enum<?> enumValue) {
            statement.setInt(index, enumValue.ordinal());
        } else if (value instanceof Date date) {
            statement.setTimestamp(index, new Timestamp(date.getTime()));
        } else if (value instanceof char[] chars) {
            statement.setString(index, new String(chars));
        } else if (value instanceof Character character) {
            statement.setString(index, character.toString());
        } else {
            statement.setObject(index, value);
        }
    }
}
