package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.TypeDescriptor.FieldDescriptor;
import com.tibco.ep.dtm.store.file.SQLHelper;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;
import com.tibco.ep.dtm.store.file.meta.field.jdbc.JDBCFieldAccessor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * <P>An abstract class for representing fields in a query table row.
 *
 */
public abstract class QueryTableRecordFieldMeta
extends RecordFieldMeta
implements JDBCFieldAccessor
{
    /**
     * Subclasses read and write shared memory at this index. It holds NO_SLOT for fields built
     * without a field descriptor.
     */
    protected final int slotIndex; // shared memory slot index

    public static final int NO_SLOT = -1; // if a QueryTableRecordFieldMeta does not correspond to
                             // a shared memory slot

    /**
     * Generate an alias for a field by padding the field name with slot index information.
     * The purpose is to make the query entity class and query table column names match to
     * support composite field queries with the same name as the parent.  For example, a
     * query like this, SELECT * From eo.self WHERE self.self.name = 'test'.
     *
     * Following is the field alias string format: {FIELD_NAME uppercased} "_" {Slot Index}
     *
     * @param fieldDescriptor
     * @return field alias as string
     */
    private static String generateAlias(FieldDescriptor fieldDescriptor)
    {
        // Example: a field named "name" at slot 3 gives "NAME_3" before the SQL-safe conversion.
        // The slot suffix keeps a nested field from taking the same column name as a parent field
        // with the same name.
        String str = fieldDescriptor.getName().toUpperCase() + "_"
                + fieldDescriptor.getSlotIndex();
        return SQLHelper.getSQLSafeName(str);
    }

    /**
     * QueryTableRecordFieldMeta constructor.
     *
     * @param typeDescriptor
     * @param fieldDescriptor
     */
    protected QueryTableRecordFieldMeta(
            TypeDescriptor typeDescriptor,
            FieldDescriptor fieldDescriptor)
    {
        // The field's class is taken from the slot class in the type descriptor, not from the
        // subclass.
        super(
                fieldDescriptor.getName(),
                typeDescriptor.getSlotClass(
                        fieldDescriptor.getSlotIndex()),
                generateAlias(fieldDescriptor));
        slotIndex = fieldDescriptor.getSlotIndex();
    }

    /**
     * QueryTableRecordFieldMeta constructor.
     *
     * @param type
     * @param fieldDescriptor
     */
    protected QueryTableRecordFieldMeta(
            Class<?> type,
            FieldDescriptor fieldDescriptor)
    {
        // The caller supplies the class. ShortField, for example, passes Short.class whatever the
        // slot holds.
        super(fieldDescriptor.getName(), type, generateAlias(fieldDescriptor));
        slotIndex = fieldDescriptor.getSlotIndex();
    }

    /**
     * QueryTableRecordFieldMeta constructor. This constructor is
     * used for fields that do not refer to slots in a managed object.
     * For example: KEY subkeys, the UUID rowkey, and the OID rowkey field.
     *
     * @param type
     * @param fieldName
     * @param fieldAlias
     */
    protected QueryTableRecordFieldMeta(
            Class<?> type,
            String fieldName,
            String fieldAlias)
    {
        super(fieldName, type, fieldAlias);
        // -1 is not a slot, so fields built this way must not pass slotIndex to shared memory
        // calls.
        slotIndex = NO_SLOT;
    }

    /**
     * This default throws unchecked, so only subclasses that override it can be loaded back from a
     * result set.
     */
    @Override
    public void setSharedMemoryField(
            byte[] objRef,
            ResultSet resultSet,
            int columnIndex)
                    throws SQLException
    {
        throw new RuntimeException(
                "setSharedMemoryField() not implemented for class " + getClass().getName());
    }

    @Override
    public void setSharedMemoryField(byte[] objRef, Object value)
    {
        throw new RuntimeException(
                "setSharedMemoryField(byte[],Object) not implemented for class " + getClass().getName());
    }

    @Override
    public void setStatementParameter(
            PreparedStatement statement,
            byte[] objectReference,
            int parameterIndex)
                    throws SQLException
    {
        throw new RuntimeException(
                "setStatementParameter(byte[]) not implemented for class " + getClass().getName());
    }
    
    /**
     * Returns NO_SLOT (-1) for fields that do not map to a managed object slot.
     */
    public int getSlotIndex()
    {
        return slotIndex;
    }
}
