/*
 * Maps a primitive char record field to and from a one-character JDBC string column.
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

/**
 * {@code char} field metadata.
 */
public class CharPrimitiveField
    extends QueryTableRecordFieldMeta
{

    protected CharPrimitiveField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(char.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        String value = resultSet.getString(columnIndex);
        // The column is expected to hold exactly one character, but this is checked only when
        // assertions are enabled. Otherwise charAt(0) keeps the first character, so "ab" adds 'a'.
        assert value.length() == 1;

        keyFieldValueList.add(getName(), value.charAt(0));
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        // The value is read through the boxed getter. The assert below expects it to be present
        // because the field is primitive.
        Character value = NativeRuntime.getCharacterRef(objectReference, slotIndex);
        assert value != null;

        // The char is sent as a one-character String through setString, because PreparedStatement
        // has no char setter; for example, 'x' is bound as "x".
        statement.setString(parameterIndex, String.valueOf(value));
    }
}
