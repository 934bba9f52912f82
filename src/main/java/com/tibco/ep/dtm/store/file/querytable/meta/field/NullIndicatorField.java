package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Synthetic Short column paired with a source field, recording -1 when the source slot is null and
 * 0 otherwise.
 */
public class NullIndicatorField extends QueryTableRecordFieldMeta
{
  private static final String FIELD_SUFFIX = "_NULLIND";
  private QueryTableRecordFieldMeta m_sourceField;
  
  protected NullIndicatorField(QueryTableRecordFieldMeta field)
  {
    // Name and alias both get the suffix. For example, a source named "price" gives
    // "price_NULLIND".
    super(Short.class, field.getName()+FIELD_SUFFIX, field.getAlias()+FIELD_SUFFIX);
    m_sourceField = field;
  }

  /**
   * Lets callers tell this derived column apart from fields that map to a slot of their own.
   */
  public boolean isNullIndicatorField()
  {
    return true;
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#fillKeyFieldValue(com.kabira.platform.KeyFieldValueList, java.sql.ResultSet, int)
   */
  @Override
  /* A NullIndicatorField is never used for population of KeyFields */
  public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet rs, int columnIndex) throws SQLException {}

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setSharedMemoryField(byte[], java.sql.ResultSet, int)
   */
  @Override
  /* A NullIndicatorField is never used for population of shared memory fields */
  public void setSharedMemoryField(byte[] obj, ResultSet rs, int columnIndex) throws SQLException {}

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setSharedMemoryField(byte[], java.lang.Object)
   */
  @Override
  /* A NullIndicatorField is never used for population of shared memory fields */
  public void setSharedMemoryField(byte[] obj, Object object) {}

  /**
   * Add the parameter for null indicator.
   * Indicator value is either 0 for NOT NULL, or -1 for NULL
   * 
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setStatementParameter(java.sql.PreparedStatement, java.lang.Object, int)
   */
  @Override
  public void setStatementParameter(PreparedStatement statement, Object object, int index)
    throws SQLException, IOException, IllegalAccessException
  {
    byte[] objRef = ManagedObject.getObjectReference(object);
    assert objRef != null;
    // Delegates to the byte-reference overload so the 0 and -1 rule is kept in one place.
    setStatementParameter(statement, objRef, index);
  }

  /**
   * Add the parameter for null indicator.
   * Indicator value is either 0 for NOT NULL, or -1 for NULL
   * 
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setStatementParameter(java.sql.PreparedStatement, byte[], int)
   */
  @Override
  public void setStatementParameter(PreparedStatement statement, byte[] objectRef, int index)
    throws SQLException
  {
    // Check the source field's slot for null
    String sValue = (String)NativeRuntime.getReference(objectRef, m_sourceField.getSlotIndex());
    // The source slot is cast to String, so it must hold a String or null; any other type throws
    // ClassCastException.
    if (sValue == null)
    {
      // NULL
      statement.setShort(index, (short)-1); 
    }
    else
    {
      // Not NULL
      statement.setShort(index, (short)0); 
    }
  }

}
