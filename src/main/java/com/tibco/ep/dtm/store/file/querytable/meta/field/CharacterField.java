/*
 * Maps a nullable Character record field to and from a JDBC string column. Reads call getString
 * and keep only its first character, treating both NULL and an empty string as no value. Binding
 * sends the character as a one-character String, or a NULL typed CHAR when the slot is empty.
 * Because an empty string reads as null, a row holding "" and a row holding NULL load identically.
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
 * {@link Character} field metadata.
 */
public class CharacterField
    extends QueryTableRecordFieldMeta
{

    protected CharacterField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(Character.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        String value = resultSet.getString(columnIndex);

        // An empty string is skipped like NULL, because charAt(0) would throw on it. For "xyz",
        // only 'x' is added and the rest is dropped.
        if (value == null || value.isEmpty())
        {
            return;
        }
        keyFieldValueList.add(getName(), value.charAt(0));
    }

    @Override
    public void setSharedMemoryField(byte[] objectReference, ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        String value = resultSet.getString(columnIndex);

        if (value == null || value.isEmpty())
        {
            // NULL or empty sets the slot to null, so no earlier value stays.
            NativeRuntime.setNull(objectReference, slotIndex);
            return;
        }
        NativeRuntime.setChar(value.charAt(0),  objectReference, slotIndex);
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
            // The cast unboxes the argument, so anything other than a Character throws
            // ClassCastException.
            NativeRuntime.setChar((Character)fieldObjectReference, objectReference, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        // The managed record is resolved to its reference first, then bound exactly as in the
        // byte-array overload below.
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        Character value = NativeRuntime.getCharacterRef(objectReference, slotIndex);

        if (value == null)
        {
            // An empty slot is bound as NULL typed CHAR. A value such as 'q' is bound through
            // setString as "q".
            statement.setNull(parameterIndex, Types.CHAR);
        }
        else
        {
            statement.setString(parameterIndex, String.valueOf(value));
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
            byte[] objectReference,
        int parameterIndex)
        throws SQLException
    {
        Character value = NativeRuntime.getCharacterRef(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.CHAR);
        }
        else
        {
            statement.setString(parameterIndex, String.valueOf(value));
        }
    }
}
