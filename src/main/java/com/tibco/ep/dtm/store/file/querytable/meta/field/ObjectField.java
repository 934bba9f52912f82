/*
 * Maps an object-valued field between a slot in a shared-memory object and a SQL column holding
 * its Java serialized form. The field's serialization strategy decides the column's shape: BINARY
 * reads a byte array, BLOB reads a Blob stream, and both write the serialized bytes with setBytes.
 * STRING and CLOB are handled only when binding a NULL, and every other strategy path throws
 * SecondaryStoreException. Deserialization failures on the read paths are wrapped in
 * SecondaryStoreException naming the field, so callers see one exception type.
 */
package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ObjectField extends QueryTableRecordFieldMeta
{
  protected ObjectField(TypeDescriptor type, TypeDescriptor.FieldDescriptor desc)
  {
    super(type, desc);
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#fillKeyFieldValue(com.kabira.platform.KeyFieldValueList, java.sql.ResultSet, int)
   */
  @Override
  public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet rs, int columnIndex) throws SQLException
  {
    // BINARY and BLOB decode the same serialized form from different column kinds; any other
    // strategy reaches the default branch.
    switch (this.getSerializationStrategy())
    {
      case BINARY:
        // get the serialized object bytes
        byte value[] = rs.getBytes(columnIndex);
        // getBytes returns null for a SQL NULL column, so a NULL column adds no key field instead
        // of failing inside ObjectInputStream.
        if (value == null)
        {
          // null object 
          return;
        }
        // ObjectInputStream reads the stream header in its constructor, so corrupt or empty bytes
        // already fail here with an IOException that is wrapped below.
        try (   
            ByteArrayInputStream bis = new ByteArrayInputStream(value);
            ObjectInputStream ois = new ObjectInputStream(bis);)
        {
          Object deserialized = ois.readObject();
          // A serialized null is skipped the same way as a NULL column, so no key field is added.
          if (deserialized != null)
          {
            keyFields.add(getName(), deserialized);
          }
        }
        catch (IOException | ClassNotFoundException e)
        {
          // The stack trace is printed before wrapping in this BINARY branch; the BLOB branch
          // wraps without printing.
          e.printStackTrace();
          throw new SecondaryStoreException("Error trying to fillKeyFieldValue for :"+getName(), e);
        }
        break;
      case BLOB:
        // get the serialized object from blob
        Blob blob = rs.getBlob(columnIndex);
        if (blob == null)
        {
          // null object 
          return;
        }
        // Closing the ObjectInputStream also closes the blob's binary stream, while the blob
        // itself is released in the finally block.
        try (ObjectInputStream ois = new ObjectInputStream(blob.getBinaryStream());)
        {
          Object deserialized = ois.readObject();
          if (deserialized != null)
          {
            keyFields.add(getName(), deserialized);
          }
        }
        catch (IOException | ClassNotFoundException e)
        {
          throw new SecondaryStoreException("Error trying to fillKeyFieldValue for :"+getName(), e);
        }
        finally
        {
          // Releases the blob's resources whether or not the object could be read from it.
          blob.free();
        }
        break;
      default:
        // With assertions enabled this raises AssertionError; otherwise the exception below
        // reports the strategy, for example a field set to STRING, which this read path does not
        // decode.
        assert(false) : "Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName();
        throw new SecondaryStoreException("Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName());
    }
  }

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setSharedMemoryField(byte[], java.sql.ResultSet, int)
   */
  @Override
  public void setSharedMemoryField(byte[] obj, ResultSet rs, int columnIndex) throws SQLException
  {
    switch (this.getSerializationStrategy())
    {
      case BINARY:
        // get the serialized object bytes
        byte value[] = rs.getBytes(columnIndex);
        // A NULL column clears the slot so no earlier reference survives the reload.
        if (value == null)
        {
          // null object 
          NativeRuntime.setNull(obj, slotIndex);
          return;
        }
        try (   
            ByteArrayInputStream bis = new ByteArrayInputStream(value);
            ObjectInputStream ois = new ObjectInputStream(bis);)
        {
          Object deserialized = ois.readObject();
          // A serialized null leaves the slot unchanged.
          if (deserialized != null)
          {
            NativeRuntime.setReference(deserialized, obj, slotIndex);
          }
        }
        catch (IOException | ClassNotFoundException e)
        {
          e.printStackTrace();
          throw new SecondaryStoreException("Error trying to set shared memory field for :"+getName(), e);
        }
        break;
      case BLOB:
        // get the serialized object from blob
        Blob blob = rs.getBlob(columnIndex);
        if (blob == null)
        {
          // null object 
          NativeRuntime.setNull(obj, slotIndex);
          return;
        }
        try (ObjectInputStream ois = new ObjectInputStream(blob.getBinaryStream());)
        {
          Object deserialized = ois.readObject();
          // As in the BINARY branch, a serialized null leaves the slot as it was.
          if (deserialized != null)
          {
            NativeRuntime.setReference(deserialized, obj, slotIndex);
          }
        }
        catch (IOException | ClassNotFoundException e)
        {
          throw new SecondaryStoreException("Error trying to set shared memory field for :"+getName(), e);
        }
        finally
        {
          // Releases the blob's resources whether or not the object could be read from it.
          blob.free();
        }
        break;
      default:
        // With assertions enabled this raises AssertionError; otherwise the
        // SecondaryStoreException below names the strategy and the field.
        assert(false) : "Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName();
        throw new SecondaryStoreException("Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName());
    }
  }

  /**
   * Stores the given object directly as the slot's reference, or clears the slot for null, without
   * any serialization.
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
    // The slot's current reference is what gets serialized; the object argument only supplies the
    // managed object reference bytes.
    Object value = NativeRuntime.getReference(objRef, this.slotIndex);
    if (value == null)
    {
      // The SQL type of the NULL follows the strategy: VARBINARY for BINARY, and BLOB, VARCHAR or
      // CLOB for the matching strategies.
      switch (this.getSerializationStrategy())
      {
        case BINARY:
          statement.setNull(index, Types.VARBINARY);
          break;
        case BLOB:
          statement.setNull(index, Types.BLOB);
          break;
        case STRING:
          statement.setNull(index, Types.VARCHAR);
          break;
        case CLOB:
          statement.setNull(index, Types.CLOB);
          break;
        default:
          throw new SecondaryStoreException("Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName());
      }
    }
    else
    {
      switch (this.getSerializationStrategy())
      {
        case BINARY:
        case BLOB:
          // Both strategies bind the same serialized bytes, so a BLOB column receives them through
          // setBytes rather than as a Blob. An IOException from writeObject propagates to the
          // caller, as this overload declares it.
          try(
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);)
          {
            oos.writeObject(value);
            statement.setBytes(index, bos.toByteArray());
          }
          break;
        default:
          throw new SecondaryStoreException("Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName());
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldMeta#setStatementParameter(java.sql.PreparedStatement, byte[], int)
   */
  @Override
  public void setStatementParameter(PreparedStatement statement, byte[] objectRef, int index)
    throws SQLException
  {
    // This overload declares only SQLException, so serialization failures are wrapped in
    // SecondaryStoreException below instead of propagating as IOException.
    Object value = NativeRuntime.getReference(objectRef, this.slotIndex);
    if (value == null)
    {
      switch (this.getSerializationStrategy())
      {
        case BINARY:
          statement.setNull(index, Types.VARBINARY);
          break;
        case BLOB:
          statement.setNull(index, Types.BLOB);
          break;
        case STRING:
          statement.setNull(index, Types.VARCHAR);
          break;
        case CLOB:
          statement.setNull(index, Types.CLOB);
          break;
        default:
          throw new SecondaryStoreException("Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName());
      }
    }
    else
    {
      // A non-null value with STRING or CLOB reaches the default branch, even though the NULL case
      // above accepts both strategies.
      switch (this.getSerializationStrategy())
      {
        case BINARY:
        case BLOB:
          try(
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);)
          {
            oos.writeObject(value);
            statement.setBytes(index, bos.toByteArray());
          }
          catch (IOException e)
          {
            throw new SecondaryStoreException("Serialization error for "+getName(), e);
          }
          break;
        default:
          throw new SecondaryStoreException("Unimplemented Serialization Strategy "+getSerializationStrategy()+" for :"+getName());
      }
    }
  }

}
