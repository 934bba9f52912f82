/*
 * Maps a java.util.Date record field to and from a JDBC TIMESTAMP column. Reads call getTimestamp,
 * where a null result means SQL NULL, and build a new Date from its millisecond time for the key
 * list or the slot. Binding wraps the slot's Date in a new Timestamp with the same milliseconds,
 * or binds NULL typed TIMESTAMP when the slot is empty. Only millisecond precision survives the
 * round trip.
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
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * {@link Date} field metadata.
 */
public class DateField
    extends QueryTableRecordFieldMeta
{

    protected DateField(TypeDescriptor cachedTypeDescriptor,
        TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        super(Date.class, fieldDescriptor);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFieldValueList,
        ResultSet resultSet,
        int columnIndex)
        throws SQLException
    {
        Timestamp value = resultSet.getTimestamp(columnIndex);

        if (value == null)
        {
            return;
        }
        // Copying through getTime produces a plain Date rather than the Timestamp subclass. For
        // example, a Timestamp of 10:00:00.123456789 becomes a Date at 10:00:00.123, losing the
        // sub-millisecond digits.
        keyFieldValueList.add(getName(), new Date(value.getTime()));
    }

    @Override
    public void setSharedMemoryField(byte[] objectReference, ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        Timestamp value = resultSet.getTimestamp(columnIndex);

        if (value == null)
        {
            // On NULL the slot is set to null, so no earlier value stays.
            NativeRuntime.setNull(objectReference, slotIndex);
            return;
        }
        NativeRuntime.setReference(
            new Date(value.getTime()), objectReference, slotIndex);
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
            // The cast makes a non-Date argument throw ClassCastException. A Timestamp passes the
            // cast because it extends Date, and it is passed on as given.
            NativeRuntime.setReference((Date)fieldObjectReference, objectReference, slotIndex);
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
        Object recordObjectReference,
        int parameterIndex)
        throws SQLException, IOException, IllegalAccessException
    {
        // The managed record is resolved to its reference first, then bound as in the overload
        // below.
        final byte[] objectReference = ManagedObject.getObjectReference(recordObjectReference);
        assert objectReference != null;
        Date value = (Date)NativeRuntime.getReference(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.TIMESTAMP);
        }
        else
        {
            // A new Timestamp is built from the Date's milliseconds because setTimestamp requires
            // a Timestamp, not a Date.
            statement.setTimestamp(parameterIndex, new Timestamp(value.getTime()));
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement,
            byte[] objectReference,
        int parameterIndex)
        throws SQLException
    {
        Date value = (Date)NativeRuntime.getReference(objectReference, slotIndex);

        if (value == null)
        {
            statement.setNull(parameterIndex, Types.TIMESTAMP);
        }
        else
        {
            statement.setTimestamp(parameterIndex, new Timestamp(value.getTime()));
        }
    }
}
