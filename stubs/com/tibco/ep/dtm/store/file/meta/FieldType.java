// Stand-in for the host's store framework: the kinds of field a store keeps, with their columns.
package com.tibco.ep.dtm.store.file.meta;

import java.util.Date;

public enum FieldType {
    BYTE_PRIMITIVE(byte.class, "SMALLINT"),
    SHORT_PRIMITIVE(short.class, "SMALLINT"),
    INT_PRIMITIVE(int.class, "INTEGER"),
    LONG_PRIMITIVE(long.class, "BIGINT"),
    FLOAT_PRIMITIVE(float.class, "REAL"),
    DOUBLE_PRIMITIVE(double.class, "DOUBLE"),
    BOOLEAN_PRIMITIVE(boolean.class, "BOOLEAN"),
    CHAR_PRIMITIVE(char.class, "CHAR(1)"),
    BYTE(Byte.class, "SMALLINT"),
    SHORT(Short.class, "SMALLINT"),
    INTEGER(Integer.class, "INTEGER"),
    LONG(Long.class, "BIGINT"),
    FLOAT(Float.class, "REAL"),
    DOUBLE(Double.class, "DOUBLE"),
    BOOLEAN(Boolean.class, "BOOLEAN"),
    CHARACTER(Character.class, "CHAR(1)"),
    STRING(String.class, "VARCHAR(%1$d)"),
    DATE(Date.class, "TIMESTAMP"),
    ENUM(Enum.class, "INTEGER"),
    CHAR_PRIMITIVE_ARRAY(char[].class, "VARCHAR(%1$d)"),
    BYTE_PRIMITIVE_ARRAY(byte[].class, "VARCHAR(%2$d) FOR BIT DATA"),
    OBJECT(Object.class, null);

    private final Class<?> javaClass;
    private final String sqlType;

    FieldType(Class<?> javaClass, String sqlType) {
        this.javaClass = javaClass;
        this.sqlType = sqlType;
    }

    /**
     * @return the kind of a field class; a class no other kind takes is an OBJECT.
     */
    public static FieldType getFieldType(Class<?> type) {
        for (FieldType fieldType : values()) {
            if (fieldType.javaClass == type) {
                return fieldType;
            }
        }
        if (Date.class.isAssignableFrom(type)) {
            return DATE;
        }
        return type.isEnum() ? ENUM : OBJECT;
    }

    /**
     * @return the column type, or null for an OBJECT, whose column its serialization decides.
     */
    public String getSQLType(int characterLength, int binaryLength) {
        return sqlType == null ? null : String.format(sqlType, characterLength, binaryLength);
    }
}
