/*
 * Moves a nullable short between a managed object's shared-memory slot and JDBC. Result-set
 * columns are read into key-value lists or written into the slot, and the slot value is bound as a
 * SMALLINT statement parameter. SQL NULL and a null slot map to each other in both directions.
 */
package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.TypeDescriptor.FieldDescriptor;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 *
 * <P>Query table representation of a boxed short field in a managed object.
 *
 */
public class ShortField
extends QueryTableRecordFieldMeta
{
    /**
     * The declared type is Short.class rather than the slot's class, and the alias is built from
     * the upper-cased field name and slot index (name "qty" at slot 3 gives QTY_3 before SQL-safe
     * conversion).
     */
    protected ShortField(
            TypeDescriptor typeDescriptor,
            FieldDescriptor fieldDescriptor)
    {
        super(Short.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(
            KeyFieldValueList keyFields,
            ResultSet resultSet,
            int columnIndex)
                    throws SQLException
    {
        // getShort yields 0 for SQL NULL, so wasNull must be checked after the read; a NULL column
        // adds no entry for this field to the key list.
        short shortValue = resultSet.getShort(columnIndex);
        if (resultSet.wasNull()) return;
        else               keyFields.add(getName(), shortValue);
    }

    @Override
    public void setSharedMemoryField(
            byte[] objRef,
            ResultSet resultSet,
            int columnIndex)
                    throws SQLException
    {
        short shortValue = resultSet.getShort(columnIndex);
        // A NULL column clears the slot, so no earlier value stays.
        if (resultSet.wasNull()) {
            NativeRuntime.setNull(objRef, slotIndex);
            return;
        }
        NativeRuntime.setShort(shortValue, objRef, slotIndex);
    }

    @Override
    public void setSharedMemoryField(byte[] objRef, Object value)
    {
        // A null value clears the slot; any other value must be a Short, or the cast throws
        // ClassCastException.
        if (value == null) {
            NativeRuntime.setNull(objRef, slotIndex);
        } else {
            NativeRuntime.setShort(((Short)value).shortValue(), objRef, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(
            PreparedStatement statement,
            Object record,
            int parameterIndex)
                    throws SQLException,
                    IOException,
                    IllegalAccessException
    {
        // Resolves the record to its object reference, then binds it the same way as the byte[]
        // overload below.
        byte[] objRef = ManagedObject.getObjectReference(record);
        assert objRef != null;
        Short shortValue = NativeRuntime.getShortRef(objRef, slotIndex);
        if (shortValue == null) {
            statement.setNull(parameterIndex, Types.SMALLINT);
        } else {
            statement.setShort(parameterIndex, shortValue);
        }
    }

    @Override
    public void setStatementParameter(
            PreparedStatement statement,
            byte[] objectReference,
            int parameterIndex)
                    throws SQLException
    {
        Short shortValue = NativeRuntime.getShortRef(objectReference, slotIndex);
        if (shortValue == null) {
            statement.setNull(parameterIndex, Types.SMALLINT);
        } else {
            statement.setShort(parameterIndex, shortValue);
        }
    }
}
