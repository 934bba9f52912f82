/*
 * Maps a primitive boolean record field between JDBC rows and its record slot; unlike the boxed
 * variant, it has no null state to preserve.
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
 * {@code boolean} field metadata.
 */
public class BooleanPrimitiveField
    extends QueryTableRecordFieldMeta
{

    protected BooleanPrimitiveField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(boolean.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        // There is no wasNull check here. Because getBoolean returns false for a NULL column, such
        // a row adds false under this field's name.
        keyFieldValueList.add(getName(), resultSet.getBoolean(columnIndex));
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        Boolean value = NativeRuntime.getBooleanRef(objectReference, slotIndex);
        // The slot is expected to always hold a value. This assert runs only when assertions are
        // enabled; otherwise a null would fail when unboxed for setBoolean.
        assert value != null;

        statement.setBoolean(parameterIndex, value);
    }
}
