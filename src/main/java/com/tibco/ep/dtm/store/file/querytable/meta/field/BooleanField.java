/*
 * Maps a nullable Boolean record field between a JDBC row and a shared-memory record slot,
 * treating SQL NULL and a null slot as the same state in both directions. When a row is read, the
 * value is either added to a key list or written into the slot. When a statement is bound, the
 * slot's value is sent as a parameter, or a typed NULL is sent if the slot is empty. Each row read
 * calls wasNull right after getBoolean, because getBoolean alone returns false for NULL and could
 * not tell the two cases apart.
 */
package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * {@link Boolean} field metadata.
 */
public class BooleanField
    extends QueryTableRecordFieldMeta
{

    protected BooleanField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(Boolean.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        boolean value = resultSet.getBoolean(columnIndex);

        // wasNull must follow getBoolean on the same column. If the key column is NULL, nothing is
        // added for this field, rather than false.
        if (resultSet.wasNull())
        {
            return;
        }
        keyFieldValueList.add(getName(), value);
    }

    @Override
    public void setSharedMemoryField(byte[] objectReference, ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        boolean value = resultSet.getBoolean(columnIndex);

        if (resultSet.wasNull())
        {
            // On NULL the slot is set to null, so no earlier value stays.
            NativeRuntime.setNull(objectReference, slotIndex);
            return;
        }
        NativeRuntime.setBoolean(value, objectReference, slotIndex);
    }

    @Override
    public void setSharedMemoryField(byte[] objectReference, Object fieldObjectReference)
    {
        if (fieldObjectReference == null)
        {
            NativeRuntime.setNull(objectReference, slotIndex);
        }
        else
        {
            // The cast unboxes the value, so any argument that is not a Boolean throws
            // ClassCastException. A null argument is handled above and never reaches the cast.
            NativeRuntime.setBoolean((Boolean)fieldObjectReference, objectReference, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException
    {
        // This overload starts from a managed record and resolves its byte-array reference first.
        // The overload below receives that reference directly and binds in the same way.
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        Boolean value = NativeRuntime.getBooleanRef(objectReference, slotIndex);

        if (value == null)
        {
            // An empty slot reads back as null from getBooleanRef. It is then bound as SQL NULL
            // with type BOOLEAN, not as false.
            statement.setNull(parameterIndex, Types.BOOLEAN);
        }
        else
        {
            statement.setBoolean(parameterIndex, value);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
            byte [] objectReference,
        int parameterIndex)
        throws SQLException
    {
        Boolean value = NativeRuntime.getBooleanRef(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.BOOLEAN);
        }
        else
        {
            statement.setBoolean(parameterIndex, value);
        }
    }
}
