/*
 * Maps a nullable Long field between a SQL BIGINT column and a slot in a shared-memory object.
 * Values come in from result set columns, either as key field values or written into the slot.
 * They go out as statement parameters read from the slot, with SQL NULL and an empty slot mapped
 * to each other in both directions.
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

public class LongField extends QueryTableRecordFieldMeta
{
  protected LongField(TypeDescriptor type, TypeDescriptor.FieldDescriptor desc)
  {
    super(Long.class, desc);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#fillKeyFieldValue(com.kabira.platform.KeyFieldValueList, java.sql.ResultSet, int)
   */
  @Override
  public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet rs, int columnIndex) throws SQLException
  {
    long value = rs.getLong(columnIndex);
    // getLong yields 0 on SQL NULL, so wasNull is what separates a stored 0 from NULL; a NULL
    // column contributes no key field.
    if (rs.wasNull())
    {
      return;
    }
    keyFields.add(getName(), value);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setSharedMemoryField(byte[], java.sql.ResultSet, int)
   */
  @Override
  public void setSharedMemoryField(byte[] obj, ResultSet rs, int columnIndex) throws SQLException
  {
    long value = rs.getLong(columnIndex);
    if (rs.wasNull())
    {
      // On NULL the slot is set to null, so no earlier value stays.
      NativeRuntime.setNull(obj, slotIndex);
      return;
    }
    // set the shared memory slot 
    NativeRuntime.setLong(value, obj, slotIndex);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setSharedMemoryField(byte[], java.lang.Object)
   */
  @Override
  public void setSharedMemoryField(byte[] obj, Object object)
  {
    if (object == null)
    {
      NativeRuntime.setNull(obj, slotIndex);
    }
    else
    {
      // The cast requires a Long, so any other type throws ClassCastException; the value is
      // unboxed before being stored.
      NativeRuntime.setLong((Long)object, obj, slotIndex);
    }
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setStatementParameter(java.sql.PreparedStatement, java.lang.Object, int)
   */
  @Override
  public void setStatementParameter(PreparedStatement statement, Object object, int index)
    throws SQLException, IOException, IllegalAccessException
  {
    byte[] objRef = ManagedObject.getObjectReference(object);
    assert objRef != null;
    // getLongRef returns null for an empty slot, which is bound as a typed BIGINT NULL instead of
    // being passed to setLong, where unboxing a null would throw.
    Long value = NativeRuntime.getLongRef(objRef, this.slotIndex);
    if (value == null)
    {
      statement.setNull(index, Types.BIGINT); 
    }
    else
    {
      statement.setLong(index, value);
    }
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setStatementParameter(java.sql.PreparedStatement, byte[], int)
   */
  @Override
  public void setStatementParameter(PreparedStatement statement, byte[] objectRef, int index)
    throws SQLException
  {
    // Same binding as the overload above, for callers that already hold the object reference
    // bytes.
    Long value = NativeRuntime.getLongRef(objectRef, this.slotIndex);
    if (value == null)
    {
      statement.setNull(index, Types.BIGINT); 
    }
    else
    {
      statement.setLong(index, value);
    }
  }

}
