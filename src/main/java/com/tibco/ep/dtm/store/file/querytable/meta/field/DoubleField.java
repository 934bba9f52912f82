/*
 * Maps a nullable Double record field between a JDBC row and its record slot, treating SQL NULL
 * and a null slot as the same state. Row reads call getDouble and then wasNull, because getDouble
 * returns 0.0 for NULL and a stored 0.0 must stay distinct from no value. Binding reads the slot
 * through getDoubleRef and sends either the double or a NULL typed DOUBLE.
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
 * {@link Double} field metadata.
 */
public class DoubleField
    extends QueryTableRecordFieldMeta
{

    protected DoubleField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(Double.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        double value = resultSet.getDouble(columnIndex);

        // This check must run directly after getDouble on this column. If the key column is NULL,
        // nothing is added, rather than 0.0.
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
        double value = resultSet.getDouble(columnIndex);

        if (resultSet.wasNull())
        {
            // On NULL the slot is set to null, so no earlier value stays.
            NativeRuntime.setNull(objectReference, slotIndex);
            return;
        }
        NativeRuntime.setDouble(value,  objectReference, slotIndex);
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
            // The cast unboxes the argument, so an argument of another numeric type, such as a
            // Float, throws ClassCastException.
            NativeRuntime.setDouble((Double)fieldObjectReference, objectReference, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        // The managed record is resolved to its reference first, then the same steps as in the
        // byte-array overload below are followed.
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        Double value = NativeRuntime.getDoubleRef(objectReference, slotIndex);

        if (value == null)
        {
            // A null slot is bound as NULL typed DOUBLE. A stored 2.5 is bound as 2.5 through
            // setDouble.
            statement.setNull(parameterIndex, Types.DOUBLE);
        }
        else
        {
            statement.setDouble(parameterIndex, value);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
            byte[] objectReference,
        int parameterIndex)
        throws SQLException
    {
        Double value = NativeRuntime.getDoubleRef(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.DOUBLE);
        }
        else
        {
            statement.setDouble(parameterIndex, value);
        }
    }
}
