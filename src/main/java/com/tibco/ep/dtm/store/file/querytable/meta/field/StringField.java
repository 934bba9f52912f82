package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.TypeDescriptor.FieldDescriptor;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 *
 * <P>Query table representation of a String field in a managed object.
 *
 */
public class StringField
extends QueryTableRecordFieldMeta
{
    /**
     * Bound in place of a null string when a null indicator exists, because key columns cannot
     * hold NULL.
     */
    private static String EMPTY_STRING = "";
    /**
     * Set only for unique key fields. While this is null, null strings are bound as SQL NULL and
     * empty strings read back stay "".
     */
    private NullIndicatorField m_nullIndicatorField = null;

    protected StringField(
            TypeDescriptor typeDescriptor,
            FieldDescriptor fieldDescriptor)
    {
        super( typeDescriptor, fieldDescriptor );
    }

    @Override
    public void fillKeyFieldValue(
            KeyFieldValueList keyFields,
            ResultSet resultSet,
            int columnIndex)
                    throws SQLException
    {
        String stringValue = resultSet.getString(columnIndex);
        // The null indicator is not consulted here, so the key value is exactly what the column
        // holds, including "" or null.
        keyFields.add(getName(), stringValue);
    }

    @Override
    public void setSharedMemoryField(
            byte[] objRef,
            ResultSet resultSet,
            int columnIndex)
                    throws SQLException
    {
        String stringValue = resultSet.getString(columnIndex);

        // If the string value is zero length, we have to check to see if it's actually
        // null. If there is an embedded length field, we use that to determine whether
        // the string value is or is not null.
        if (EMPTY_STRING.equals(stringValue) && hasNullIndicatorField())
        {
            short nullIndicator = resultSet.getShort(m_nullIndicatorField.getAlias());
            // -1 marks a stored null. Any other indicator value keeps the value as "".
            if (nullIndicator == -1)
            {
                stringValue = null;
            }
        }

        // A SQL NULL column makes getString return null, and that null is stored as is.
        NativeRuntime.setReference(stringValue, objRef, slotIndex);
    }

    @Override
    public void setSharedMemoryField(byte[] objRef, Object value)
    {
        if (value == null) {
            NativeRuntime.setNull(objRef, slotIndex);
        } else {
            NativeRuntime.setReference(value, objRef, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(
            PreparedStatement statement,
            Object object,
            int parameterIndex)
                    throws SQLException,
                    IOException,
                    IllegalAccessException
    {
        byte[] objRef = ManagedObject.getObjectReference(object);
        assert objRef != null;
        // Delegates so that both overloads share the same null handling.
        setStatementParameter(statement, objRef, parameterIndex);
    }

    @Override
    public void setStatementParameter(
            PreparedStatement statement,
            byte[] objectReference,
            int parameterIndex)
                    throws SQLException
    {
        String stringValue = (String)NativeRuntime.getReference(objectReference, slotIndex);
        if (stringValue == null)
        {
            // String fields are allowed to be listed as part of a unique key so
            // that uniqueness will be evaluated over the whole-key. Because a
            // database does not allow null fields in a unique key, an embedded
            // length field is supported for key fields. The embedded length
            // field contains the size of the data to be stored in a key field
            // allowing us to distinguish "" from null when an empty string is
            // retrieved. The value of the embedded length field is -1 if the
            // value of the string key field is null.
            if (hasNullIndicatorField())
            {
                // The empty string alone cannot show null. On read, the indicator column with -1
                // turns it back into null.
                statement.setString(parameterIndex, EMPTY_STRING);
            }
            else
            {
                statement.setNull(parameterIndex, Types.VARCHAR);
            }
        }
        else
        {
            // A real empty string is also bound as "". When an indicator exists, it is what tells
            // this apart from null on read.
            statement.setString(parameterIndex, stringValue);
        }
    }

    @Override
    public boolean hasNullIndicatorField()
    {
        return m_nullIndicatorField != null;
    }

    @Override
    public RecordFieldMeta getNullIndicatorField()
    {
        return m_nullIndicatorField;
    }

    public void setNullIndicatorField(NullIndicatorField nullIndicatorField)
    {
        m_nullIndicatorField = nullIndicatorField;
    }
}
