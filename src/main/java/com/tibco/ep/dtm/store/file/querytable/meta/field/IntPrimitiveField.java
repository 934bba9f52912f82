/*
 * Maps a primitive int field to a SQL INTEGER column; because the field can never hold null,
 * values are read and bound without any NULL handling.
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

public class IntPrimitiveField extends QueryTableRecordFieldMeta
{
  protected IntPrimitiveField(TypeDescriptor type, TypeDescriptor.FieldDescriptor desc)
  {
    super(int.class, desc);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#fillKeyFieldValue(com.kabira.platform.KeyFieldValueList, java.sql.ResultSet, int)
   */
  @Override
  public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet rs, int columnIndex) throws SQLException
  {
    // getInt returns 0 for a SQL NULL column, so a NULL here becomes a key value of 0 instead of
    // being skipped.
    keyFields.add(getName(), rs.getInt(columnIndex));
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
    // The managed object's reference bytes locate the slot, and the primitive read always yields a
    // value.
    int value = NativeRuntime.getInteger(objRef, this.slotIndex);
    statement.setInt(index, value);
  }
  

}
