/*
 * Maps an enum-typed field between a SQL INTEGER column holding the constant's ordinal and a
 * reference slot in a shared-memory object. Reads turn the column value into the constant at that
 * index of the field type's enum constants, either as a key field value or as the slot's
 * reference. Writes bind the ordinal of the slot's constant, or an INTEGER NULL for an empty slot.
 * For an enum declaring A, B, C, storing C binds 2 and reading 2 yields C again, so stored rows
 * decode correctly only while the declaration order of the constants stays the same.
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

public class EnumField extends QueryTableRecordFieldMeta
{
  protected EnumField(TypeDescriptor type, TypeDescriptor.FieldDescriptor desc)
  {
    super(type, desc);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#fillKeyFieldValue(com.kabira.platform.KeyFieldValueList, java.sql.ResultSet, int)
   */
  @Override
  public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet rs, int columnIndex) throws SQLException
  {
    // 0-based index
    int enumOrdinal = rs.getInt(columnIndex);
    // getInt returns 0 for SQL NULL, so wasNull must be checked after the read to tell NULL apart
    // from the first constant; on NULL no key field is added.
    if (rs.wasNull())
    {
      return;
    }
    // getEnumConstants lists the constants in declaration order, so the ordinal read from the
    // column indexes straight into this array.
    Enum<?>[] values = (Enum<?>[])this.getType().getEnumConstants();
    // must have a value 
    assert values != null;
    // These checks run only with assertions enabled; otherwise an ordinal beyond the array
    // surfaces as ArrayIndexOutOfBoundsException.
    assert enumOrdinal < values.length;
    assert values[enumOrdinal] != null;
    keyFields.add(getName(), values[enumOrdinal]);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setSharedMemoryField(byte[], java.sql.ResultSet, int)
   */
  @Override
  public void setSharedMemoryField(byte[] obj, ResultSet rs, int columnIndex) throws SQLException
  {
    // 0-based index
    int enumOrdinal = rs.getInt(columnIndex);
    if (rs.wasNull())
    {
      // On NULL the slot is set to null, so no earlier value stays.
      NativeRuntime.setNull(obj, slotIndex);
      return;
    }
    Enum<?>[] values = (Enum<?>[])this.getType().getEnumConstants();
    // must have a value 
    assert values != null;
    assert enumOrdinal < values.length;
    assert values[enumOrdinal] != null;
    NativeRuntime.setReference(values[enumOrdinal], obj, slotIndex); 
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
      NativeRuntime.setReference(object, obj, slotIndex); 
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
    // The slot holds a reference, read back as the enum constant; its ordinal is the integer that
    // gets stored.
    Enum<?> eValue = (Enum<?>)NativeRuntime.getReference(objRef, this.slotIndex);
    if (eValue == null)
    {
      statement.setNull(index, Types.INTEGER); 
    }
    else
    {
      statement.setInt(index, eValue.ordinal());
    }
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setStatementParameter(java.sql.PreparedStatement, byte[], int)
   */
  @Override
  public void setStatementParameter(PreparedStatement statement, byte[] objectRef, int index)
    throws SQLException
  {
    Enum<?> eValue = (Enum<?>)NativeRuntime.getReference(objectRef, this.slotIndex);
    if (eValue == null)
    {
      statement.setNull(index, Types.INTEGER); 
    }
    else
    {
      statement.setInt(index, eValue.ordinal());
    }
  }
  
}
