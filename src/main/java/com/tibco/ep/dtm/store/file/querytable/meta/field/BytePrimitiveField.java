/*
 * Maps a primitive byte record field between JDBC rows and its record slot, with no null state.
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
 * {@code byte} field metadata.
 */
public class BytePrimitiveField
    extends QueryTableRecordFieldMeta
{

    protected BytePrimitiveField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(byte.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        // getByte returns 0 for a NULL column, and no wasNull check follows, so such a row adds 0
        // under this field's name.
        keyFieldValueList.add(getName(), resultSet.getByte(columnIndex));
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        Byte value = NativeRuntime.getByteRef(objectReference, slotIndex);
        // A primitive slot is expected never to be null. This assert runs only when assertions are
        // enabled; otherwise a null fails when unboxed for setByte.
        assert value != null;

        statement.setByte(parameterIndex, value);
    }
}
