package com.tibco.ep.dtm.store.file.querytable.meta;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.ObjectNotUniqueError;
import com.kabira.platform.Transaction;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.store.KeyField;
import com.tibco.ep.dtm.store.file.ConnectionManager;
import com.tibco.ep.dtm.store.file.derby.TableLock;
import com.tibco.ep.dtm.store.file.meta.FieldType;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.ManagedObjectKeyField;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;
import com.tibco.ep.dtm.store.file.meta.RecordKeyMeta;
import com.tibco.ep.dtm.store.file.meta.field.jdbc.JDBCFieldAccessor;
import com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclass of the JDBC Record meta-data designed to work with QueryTable stores.
 */
public class QueryTableRecordMeta extends JDBCRecordMeta {

    private static final Logger LOG = LoggerFactory.getLogger(QueryTableRecordMeta.class);

    /**
     * Checks to see if an object with the given identity exists.
     * @throws SQLException if a key field value cannot be read from the result set.
     */
    private boolean findObject(ResultSet resultSet, LockMode lockMode) throws SQLException {
        RecordKeyMeta primaryKey = getIdentityKey();
        RecordFieldMeta[] keyFields = primaryKey.getFields();

        /* Create a key query on the identity key fields to find this object */
        KeyManager<ManagedObject> keyManager = new KeyManager<>();
        // Looks up the managed object through the identity key of this type.
        KeyQuery<ManagedObject> keyQuery = keyManager.createKeyQuery(getTypeName(), primaryKey.getName());
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.clear();
        // Key field p is read from result set column p + 1, so the SELECT must list the identity
        // key columns first, in key order.
        for (int p = 0; p < keyFields.length; p++)
        {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) keyFields[p];
            fieldMeta.fillKeyFieldValue(kfvl, resultSet, p + 1);
        }
        keyQuery.defineQuery(kfvl);
        // Locks any object found in the mode given; buildRecordsFromResultSet passes WRITELOCK.
        return (keyQuery.getSingleResult(lockMode) != null);
    }

    /**
     * Create an object for each row in the result set and put it in the container.
     *
     * @param resultSet  - a result set.
     * @param lockMode - the lock mode.
     * @throws SQLException -
     */
    @Override
    public void buildRecordsFromResultSet(ResultSet resultSet, LockMode lockMode) throws SQLException
    {
        // Field p is read from column p + 1 of each row, so the result set columns must follow the
        // getFields() order.
        RecordFieldMeta[] fields = getFields();

        while (resultSet.next()) {

            /* If we can already find this object, don't replace
             * existing records.  The record may have been created
             * through another notification */
            if (findObject(resultSet, LockMode.WRITELOCK)) {
                LOG.trace("{} findObject found object", Transaction.getIdentifier());
                continue;
            }

            /*
             *  create the object directly in SM
             */
            byte[] objRef = null;
            try {
                // Fields are set between createSMObject and completeSMObject. A duplicate raised
                // as ObjectNotUniqueError skips the row without failing the whole build.
                objRef = NativeRuntime.createSMObject(getTypeName());

                /* set fields on the SM object */
                for (int p = 0; p < fields.length; p++) {
                    QueryTableRecordFieldMeta fieldMeta = (QueryTableRecordFieldMeta)(fields[p]);
                    fieldMeta.setSharedMemoryField(objRef, resultSet, (p + 1));
                }
                NativeRuntime.completeSMObject(objRef);
                LOG.trace("buildRecordsFromResultSet: transaction {} created managed object of type {}",
                        Transaction.getIdentifier(), getTypeName());
                // The object is registered with ConnectionManager only after it is complete.
                ConnectionManager.createObject(getTypeName(), objRef);
            }
            catch (ObjectNotUniqueError notUnique) {
                // this is ok - the object has already been created namely we rolled back somewhere and restarted
                // the transaction which means the record has been created already
                LOG.trace("buildRecordsFromResultSet: record already in shared memory.");
            }
        }
    }

    @Override
    public boolean isUniqueKeyQuery(String keyName, ArrayList<KeyField> queryData)
    {
        // A query counts as unique only when it names the identity key, supplies at least every
        // key field, and uses EQ for every comparison.
        RecordKeyMeta identityKeyMeta = getIdentityKey();
        if (!keyName.equals(identityKeyMeta.getName())) {
            LOG.trace("Not a unique query: not the identify key");
            return false;
        }

        // ensure all key fields are given
        RecordFieldMeta[] keyFields = identityKeyMeta.getFields();
        // Fewer entries than key fields means a partial key, which can match more than one record.
        if (queryData.size() < keyFields.length) {
            LOG.trace("Not a unique query: not all key fields specified");
            return false;
        }

        // ensure all comparisons are equals as well
        for (KeyField keyField : queryData) {
            if (keyField.comparisonOperator != KeyComparisonOperator.EQ) {
                LOG.trace("Not a unique query: not an equals comparison");
                return false;
            }
        }

        // finally, just to make sure we can match the keys in the belief queryData actually contains the key field
        for (RecordFieldMeta keyFieldMeta : keyFields) {
            boolean found = false;
            for (KeyField keyFieldQuery : queryData) {
                if (keyFieldMeta.getName().equals(keyFieldQuery.name)) {
                    found = true;
                    break;
                }
            }
            // With assertions disabled, an unmatched key name is only logged and the query is
            // still reported unique.
            if (!found) {
                // can't match a key
                LOG.trace("Key column {} not found in query data.", keyFieldMeta.getName());
                assert(false);
            }
        }

        // is unique key query
        return true;
    }

    @Override
    public byte[] createObjectFromKeyData(ArrayList<ManagedObjectKeyField> queryData)
    {
        // Only the fields named in queryData are set before the object is completed.
        byte[] objRef = NativeRuntime.createSMObject(getTypeName());
        for (ManagedObjectKeyField keyField : queryData) {
            QueryTableRecordFieldMeta fieldMeta = (QueryTableRecordFieldMeta)getFieldByName(keyField.name);
            fieldMeta.setSharedMemoryField(objRef, keyField.value);
        }
        NativeRuntime.completeSMObject(objRef);
        return objRef;
    }

    @Override
    public void completeObjectFromResultSet(byte[] objRef, ResultSet resultSet) throws SQLException
    {
        LOG.trace("completeSingleObjectFromResultSet called");
        RecordFieldMeta[] fields = getFields();
        RecordKeyMeta identityKeyMeta = getIdentityKey();
        RecordFieldMeta[] identityKeyFields = identityKeyMeta.getFields();

        // update all but the key field(s) - they are not deemed to be allowed to change
        for (int p = 0; p < fields.length; p++)
        {
            QueryTableRecordFieldMeta fieldMeta = (QueryTableRecordFieldMeta) fields[p];

            boolean isIdentityKeyField = false;
            for (RecordFieldMeta keyField : identityKeyFields) {
                if (keyField.getName().equals(fieldMeta.getName())) {
                    isIdentityKeyField = true;
                    break;
                }
            }

            if (!isIdentityKeyField) {
                LOG.trace("completeObject: setting {}", fieldMeta.getName());
                fieldMeta.setSharedMemoryField(objRef, resultSet, (p + 1));
                // Indexes are refreshed after each non-identity key field is written, so index
                // lookups see the new value.
                if (fieldMeta.isKeyField())
                {
                    KeyManager.updateIndexes(objRef);
                }
            }
            else {
                LOG.trace("completeObject: skipping unique key field {}", fieldMeta.getName());
            }
        }
    }

    @Override
    public boolean setNullKeysInQueryData(ArrayList<ManagedObjectKeyField> queryData, ResultSet resultSet) throws SQLException
    {
        boolean updated = false;

        // see if any of the fields have an empty string and would be best mapped to null
        for (int q = 0; q < queryData.size(); q += 1) {
            ManagedObjectKeyField keyField = queryData.get(q);

            QueryTableRecordFieldMeta fieldMeta = (QueryTableRecordFieldMeta)getFieldByName(keyField.name);
            // Only string fields carry a null indicator, as the assert shows.
            if (fieldMeta.hasNullIndicatorField())
            {
                assert (fieldMeta.getFieldType() == FieldType.STRING);

                String keyValue = (String)keyField.value;
                // Null and non-empty values are left as they are; only an empty string is checked
                // against the indicator.
                if ((keyValue != null) && (keyValue.length() <= 0))
                {
                    // The indicator column is read by its alias rather than by position.
                    short nullIndicatorValue = resultSet.getShort(fieldMeta.getNullIndicatorField().getAlias());
                    // An indicator of -1 means the stored key was null, so the empty string in the
                    // query is replaced with null.
                    if (nullIndicatorValue == -1) {
                        // map the query data to null rather empty string
                        ManagedObjectKeyField updatedKeyField = new ManagedObjectKeyField(keyField.name, null);
                        // Replaced in place, so the caller's list changes. The method returns true
                        // if at least one entry was replaced.
                        queryData.set(q, updatedKeyField);
                        updated = true;
                    }
                }
            }
        }

        return updated;
    }

    /**
     * @param builder must be an instance of {@link QueryTableRecordMetaFactory.QueryTableRecordMetaBuilder}.
     */
    public QueryTableRecordMeta(QueryTableRecordMetaFactory.QueryTableRecordMetaBuilder builder) throws ConfigurationException {
        super(builder);
    }

    @Override
    public void setStatementParametersUpdate(PreparedStatement statement, Object object)
            throws IllegalAccessException, SQLException, IOException
    {
        /*
         *  prepared statement parameters start with 1
         *  parameter data always has to follow SELECT statement
         */
        RecordFieldMeta[] updateFields = getFieldsForUpdate();
        assert(updateFields != null);
        for (int p = 0; p < updateFields.length; p++)
        {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) updateFields[p];
            assert(fieldMeta != null);
            fieldMeta.setStatementParameter(statement, object, (p + 1));
        }

        RecordKeyMeta keyMeta = getIdentityKey();
        assert(keyMeta != null);

        RecordFieldMeta[] fieldMetas = keyMeta.getFields();
        assert(fieldMetas != null);

        // Update fields bind parameters 1..n and key fields follow from n + 1. With 3 update
        // fields and 2 key fields, parameters 1-3 are bound, then 4 and 5. The SET columns must
        // therefore come before the WHERE key columns, each in this order.
        int offset = updateFields.length + 1;       // offset statement parameter

        for (int p = 0; p < fieldMetas.length; p++)
        {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) fieldMetas[p];
            assert(fieldMeta != null);
            fieldMeta.setStatementParameter(statement, object, (p + offset));
        }
    }

    @Override
    public void setStatementParametersUpdate(PreparedStatement statement, byte[] objectReference)
            throws IllegalAccessException, SQLException, IOException
    {
        /*
         *  prepared statement parameters start with 1
         *  parameter data always has to follow SELECT statement
         */
        RecordFieldMeta[] updateFields = getFieldsForUpdate();
        assert(updateFields != null);
        for (int p = 0; p < updateFields.length; p++)
        {
            QueryTableRecordFieldMeta fieldMeta = (QueryTableRecordFieldMeta) updateFields[p];
            assert(fieldMeta != null);
            fieldMeta.setStatementParameter(statement, objectReference, (p + 1));
        }

        RecordKeyMeta keyMeta = getIdentityKey();
        assert(keyMeta != null);

        RecordFieldMeta[] fieldMetas = keyMeta.getFields();
        assert(fieldMetas != null);

        // Same parameter layout as the object variant, but values come from the shared memory
        // object.
        int offset = updateFields.length + 1;       // offset statement parameter

        for (int p = 0; p < fieldMetas.length; p++)
        {
            QueryTableRecordFieldMeta fieldMeta = (QueryTableRecordFieldMeta) fieldMetas[p];
            assert(fieldMeta != null);
            fieldMeta.setStatementParameter(statement, objectReference, (p + offset));
        }
    }

    @Override
    public void setStatementParametersCreate(PreparedStatement statement, Object object)
        throws IllegalAccessException, SQLException, IOException
    {
        /*
         *  prepared statement parameters start with 1
         *  parameter data always has to follow SELECT statement
         */
        RecordFieldMeta[] fields = getFields();
        assert(fields != null);
        // Every field is bound at positions 1..n in getFields() order, so the INSERT column list
        // must follow that order.
        for (int p = 0; p < fields.length; p++)
        {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) fields[p];
            assert(fieldMeta != null);
            fieldMeta.setStatementParameter(statement, object, (p + 1));
        }
    }

    @Override
    public void setStatementParametersDelete(PreparedStatement statement, Object object)
            throws IllegalAccessException, SQLException, IOException
    {
        RecordKeyMeta keyMeta = getIdentityKey();
        assert(keyMeta != null);

        RecordFieldMeta[] fieldMetas = keyMeta.getFields();
        assert(fieldMetas != null);

        // Only identity key fields are bound, starting at parameter 1.
        for (int p = 0; p < fieldMetas.length; p++)
        {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) fieldMetas[p];
            assert(fieldMeta != null);
            fieldMeta.setStatementParameter(statement, object, (p + 1));
        }
    }
    
	@Override
	public void lockTable(LockMode lockMode) {
		// Locks by type name through TableLock.
		TableLock.lockTable(getTypeName(), lockMode);
	}
}
