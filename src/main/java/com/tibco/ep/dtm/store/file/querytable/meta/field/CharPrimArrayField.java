/*
 * Maps a char[] record field between JDBC character columns and its record slot, converting
 * through String. Reads call getString and store the result of toCharArray in the slot or key
 * list, with a null String meaning SQL NULL. Binding turns the slot's array back into a String
 * with String.valueOf, or binds NULL typed VARCHAR when the slot is empty. A value round-trips
 * unchanged: for example, "abc" becomes {'a','b','c'} and binds again as "abc".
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
 * {@code char[]} field metadata.
 */
public class CharPrimArrayField  extends QueryTableRecordFieldMeta
{

    protected CharPrimArrayField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(char[].class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        String value = resultSet.getString(columnIndex);

        // A NULL column adds nothing. An empty string is not null, so it adds a zero-length char
        // array.
        if (value == null)
        {
            return;
        }

        keyFieldValueList.add(getName(), value.toCharArray());
    }

    @Override
    public void setSharedMemoryField(byte[] objectReference, ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        String value = resultSet.getString(columnIndex);

        if (value == null)
        {
            // A NULL column sets the slot to null, so no contents from an earlier row remain.
            NativeRuntime.setNull(objectReference, slotIndex);
            return;
        }
        NativeRuntime.setReference(value.toCharArray(), objectReference, slotIndex);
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
            // The argument is stored without a cast. Its type is checked only when a binding
            // method casts the slot's value to char[].
            NativeRuntime.setReference(fieldObjectReference, objectReference, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        // The managed record is resolved to its reference first; after that, binding is the same
        // as in the byte-array overload below.
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        char[] value = (char[])NativeRuntime.getReference(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.VARCHAR);
        }
        else
        {
            // String.valueOf(char[]) copies the characters into a new String, so {'h','i'} is
            // bound as "hi".
            statement.setString(parameterIndex, String.valueOf(value));
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
            byte[] objectReference,
        int parameterIndex)
        throws SQLException
    {
        char[] value = (char[])NativeRuntime.getReference(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.VARCHAR);
        }
        else
        {
            statement.setString(parameterIndex, String.valueOf(value));
        }
    }
}
