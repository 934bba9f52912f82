/*
 * Maps a byte[] record field between JDBC binary columns and its record slot. Unlike the scalar
 * fields, it detects NULL by getBytes returning null rather than by calling wasNull. The array is
 * stored in the slot with setReference. Binding reads the slot back as an array and sends it with
 * setBytes, or sends NULL typed VARBINARY when the slot is empty.
 */
package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * {@code byte[]} field metadata.
 */
public class BytePrimArrayField  extends QueryTableRecordFieldMeta
{

    protected BytePrimArrayField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(byte[].class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        byte[] value = resultSet.getBytes(columnIndex);

        // A NULL column produces no key entry. A zero-length array is not null, so it is added as
        // an empty key value.
        if (value == null)
        {
            return;
        }
        keyFieldValueList.add(getName(), value);
    }

    @Override
    public void setSharedMemoryField(byte[] objectReference, ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        byte[] value = resultSet.getBytes(columnIndex);

        if (value == null)
        {
            // On NULL the slot is set to null, so no earlier value stays.
            NativeRuntime.setNull(objectReference, slotIndex);
            return;
        }
        // The array returned by getBytes is passed to setReference unchanged. An empty column
        // yields a zero-length array here, not a null slot.
        NativeRuntime.setReference(value, objectReference, slotIndex);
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
            // Unlike the scalar fields, there is no cast here, so any object is passed to
            // setReference. Its type is checked only later, when a binding method casts the slot's
            // value to byte[].
            NativeRuntime.setReference(fieldObjectReference, objectReference, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        byte[] value = (byte[])NativeRuntime.getReference(objectReference, slotIndex);

        if (value == null)
        {
            // An empty slot is bound as NULL typed VARBINARY. A non-empty slot, for example a
            // 3-byte array, is bound as those 3 bytes through setBytes.
            statement.setNull(parameterIndex, Types.VARBINARY);
        }
        else
        {
            statement.setBytes(parameterIndex, value);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
            byte [] objectReference,
        int parameterIndex)
        throws SQLException
    {
        byte[] value = (byte[])NativeRuntime.getReference(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.VARBINARY);
        }
        else
        {
            statement.setBytes(parameterIndex, value);
        }
    }
}
