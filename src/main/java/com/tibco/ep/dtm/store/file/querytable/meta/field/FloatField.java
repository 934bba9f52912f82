/*
 * Maps a nullable Float field between a SQL REAL column and a slot in a shared-memory object.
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

public class FloatField extends QueryTableRecordFieldMeta
{
  protected FloatField(TypeDescriptor type, TypeDescriptor.FieldDescriptor desc)
  {
    super(Float.class, desc);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#fillKeyFieldValue(com.kabira.platform.KeyFieldValueList, java.sql.ResultSet, int)
   */
  @Override
  public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet rs, int columnIndex) throws SQLException
  {
    float value = rs.getFloat(columnIndex);
    // getFloat yields 0 on SQL NULL, so wasNull is what separates a stored 0.0 from NULL; a NULL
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
    float value = rs.getFloat(columnIndex);
    if (rs.wasNull())
    {
      // On NULL the slot is set to null, so no earlier value stays.
      NativeRuntime.setNull(obj, slotIndex);
      return;
    }
    // set the shared memory slot 
    NativeRuntime.setFloat(value, obj, slotIndex);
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
      // The cast requires a Float, so any other type throws ClassCastException; the value is
      // unboxed before being stored.
      NativeRuntime.setFloat((Float)object, obj, slotIndex);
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
    // getFloatRef returns null for an empty slot, which is bound as a typed REAL NULL instead of
    // being passed to setFloat, where unboxing a null would throw.
    Float fValue = NativeRuntime.getFloatRef(objRef, this.slotIndex);
    if (fValue == null)
    {
      statement.setNull(index, Types.REAL); 
    }
    else
    {
      statement.setFloat(index, fValue);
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
    Float fValue = NativeRuntime.getFloatRef(objectRef, this.slotIndex);
    if (fValue == null)
    {
      statement.setNull(index, Types.REAL); 
    }
    else
    {
      statement.setFloat(index, fValue);
    }
  }

}
