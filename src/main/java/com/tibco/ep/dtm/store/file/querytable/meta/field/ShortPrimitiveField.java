/*
 * Binds a primitive short slot of a managed object to JDBC: key columns go into key-value lists,
 * and the slot value becomes a statement parameter. Only these two operations are overridden; the
 * other accessors fall back to the base class, which throws RuntimeException.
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

/**
 *
 * <P>Query table representation of a primitive short field in a managed object.
 *
 */
public class ShortPrimitiveField
extends QueryTableRecordFieldMeta
{
    protected ShortPrimitiveField(
            TypeDescriptor typeDescriptor,
            FieldDescriptor fieldDescriptor)
    {
        super(short.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(
            KeyFieldValueList keyFields,
            ResultSet resultSet,
            int columnIndex)
                    throws SQLException
    {
        // There is no wasNull check here: a NULL column arrives as 0 from getShort and is added as
        // key value 0.
        short shortValue = resultSet.getShort(columnIndex);
        keyFields.add(getName(), shortValue);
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
        byte[] objRef = ManagedObject.getObjectReference(record);
        assert objRef != null;
        // A primitive slot is expected to hold a value, so the boxed read is asserted non-null
        // before it is unboxed into setShort.
        Short shortValue = NativeRuntime.getShortRef(objRef, slotIndex);
        assert shortValue != null;
        statement.setShort(parameterIndex, shortValue);
    }
}
