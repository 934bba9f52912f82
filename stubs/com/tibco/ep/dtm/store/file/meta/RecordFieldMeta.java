// Stand-in for the host's store framework: a field of a record and its column.
package com.tibco.ep.dtm.store.file.meta;

import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings.SerializationStrategy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class RecordFieldMeta {

    private final String name;
    private final Class<?> type;
    private final String alias;
    private boolean keyField;
    private SerializationStrategy serializationStrategy;

    public RecordFieldMeta(String name, Class<?> type, String alias) {
        this.name = name;
        this.type = type;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the column name.
     */
    public String getAlias() {
        return alias;
    }

    public Class<?> getType() {
        return type;
    }

    public FieldType getFieldType() {
        return FieldType.getFieldType(type);
    }

    /**
     * @return whether the field is in any key of its type.
     */
    public boolean isKeyField() {
        return keyField;
    }

    void setKeyField() {
        keyField = true;
    }

    public boolean hasNullIndicatorField() {
        return false;
    }

    public RecordFieldMeta getNullIndicatorField() {
        return null;
    }

    public SerializationStrategy getSerializationStrategy() {
        return serializationStrategy;
    }

    void setSerializationStrategy(SerializationStrategy serializationStrategy) {
        this.serializationStrategy = serializationStrategy;
    }

    /**
     * Sets the object's slot from the column.
     */
    public abstract void setSharedMemoryField(byte[] objRef, ResultSet resultSet, int columnIndex) throws SQLException;

    /**
     * Sets the object's slot to a value.
     */
    public abstract void setSharedMemoryField(byte[] objRef, Object value);

    /**
     * Binds the value in the object's slot to a statement parameter.
     */
    public abstract void setStatementParameter(PreparedStatement statement, byte[] objectReference, int parameterIndex)
            throws SQLException;
}
