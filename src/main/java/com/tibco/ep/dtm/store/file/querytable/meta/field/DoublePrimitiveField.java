/*
 * Maps a primitive double record field between JDBC rows and its record slot, with no null state.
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
 * {@code double} field metadata.
 */
public class DoublePrimitiveField
    extends QueryTableRecordFieldMeta
{

    protected DoublePrimitiveField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(double.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        // getDouble returns 0.0 for a NULL column, and nothing checks wasNull, so such a row adds
        // 0.0 under this field's name.
        keyFieldValueList.add(getName(), resultSet.getDouble(columnIndex));
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        // This uses the primitive getter, unlike the other primitive fields, which read a boxed
        // value and assert that it is non-null. The value goes straight to setDouble.
        double value = NativeRuntime.getDouble(objectReference, slotIndex);

        statement.setDouble(parameterIndex, value);
    }
}
