// Stand-in for the host's store framework: the record of a type, its columns and keys, and what a
// store asks of it.
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.LockMode;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.store.KeyField;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class JDBCRecordMeta {

    private final String typeName;
    private final RecordFieldMeta[] fields;
    private final RecordKeyMeta identityKey;
    private final RecordFieldMeta[] fieldsForUpdate;

    protected JDBCRecordMeta(RecordMetaBuilder builder) throws ConfigurationException {
        typeName = builder.getTypeName();
        fields = builder.getFields();
        identityKey = builder.getIdentityKey();
        if (identityKey == null) {
            throw new ConfigurationException("Type " + typeName + " has no unique key to store it by");
        }
        for (RecordKeyMeta key : builder.getKeys()) {
            for (RecordFieldMeta field : key.getFields()) {
                field.setKeyField();
            }
        }
        List<RecordFieldMeta> identityFields = Arrays.asList(identityKey.getFields());
        List<RecordFieldMeta> update = new ArrayList<>();
        for (RecordFieldMeta field : fields) {
            if (!identityFields.contains(field)) {
                update.add(field);
            }
        }
        fieldsForUpdate = update.toArray(new RecordFieldMeta[0]);
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * @return the fields in column order.
     */
    public RecordFieldMeta[] getFields() {
        return fields;
    }

    public RecordFieldMeta getFieldByName(String name) {
        for (RecordFieldMeta field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public RecordKeyMeta getIdentityKey() {
        return identityKey;
    }

    /**
     * @return the fields that are not in the identity key, in column order.
     */
    public RecordFieldMeta[] getFieldsForUpdate() {
        return fieldsForUpdate;
    }

    public abstract void setStatementParametersCreate(PreparedStatement statement, Object object)
            throws IllegalAccessException, SQLException, IOException;

    public abstract void setStatementParametersUpdate(PreparedStatement statement, Object object)
            throws IllegalAccessException, SQLException, IOException;

    public abstract void setStatementParametersUpdate(PreparedStatement statement, byte[] objectReference)
            throws IllegalAccessException, SQLException, IOException;

    public abstract void setStatementParametersDelete(PreparedStatement statement, Object object)
            throws IllegalAccessException, SQLException, IOException;

    public abstract boolean isUniqueKeyQuery(String keyName, ArrayList<KeyField> queryData);

    public abstract boolean setNullKeysInQueryData(ArrayList<ManagedObjectKeyField> queryData, ResultSet resultSet)
            throws SQLException;

    public abstract byte[] createObjectFromKeyData(ArrayList<ManagedObjectKeyField> queryData);

    public abstract void completeObjectFromResultSet(byte[] objRef, ResultSet resultSet) throws SQLException;

    public abstract void buildRecordsFromResultSet(ResultSet resultSet, LockMode lockMode) throws SQLException;

    public abstract void lockTable(LockMode lockMode);
}
