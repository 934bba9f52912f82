package com.tibco.ep.dtm.store.file.querytable.meta.field;

import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.TypeDescriptor.FieldDescriptor;
import com.tibco.ep.dtm.store.file.meta.FieldType;

/**
 *
 * <P>Factory class for building QueryTableRecordFieldMeta objects.
 *
 */
public class QueryTableRecordFieldFactory {
    /**
     * Get an appropriate QueryTableRecordFieldMeta for a given field of a TypeDescriptor.
     *
     * @param typeDescriptor
     * @param fieldDescriptor
     * @param isUniqueKeyField
     * @return a new QueryTableRecordFieldMeta object of the appropriate type for the field.
     */
    static public QueryTableRecordFieldMeta getRecordField(
            TypeDescriptor typeDescriptor,
            FieldDescriptor fieldDescriptor,
            boolean isUniqueKeyField)
    {
        // The field type comes from the slot class in the type descriptor, so the field
        // descriptor's slot index must belong to this type descriptor.
        var fieldTypeCode = FieldType.getFieldType(
                typeDescriptor.getSlotClass(
                        fieldDescriptor.getSlotIndex()));
        // A primitive type and its boxed form build the same field class here, so both share one
        // set of read and write rules.
        switch (fieldTypeCode)
        {
        case BYTE_PRIMITIVE:
            return new ByteField(typeDescriptor, fieldDescriptor);
        case SHORT_PRIMITIVE:
            return new ShortField(typeDescriptor, fieldDescriptor);
        case INT_PRIMITIVE:
            return new IntegerField(typeDescriptor, fieldDescriptor);
        case LONG_PRIMITIVE:
            return new LongField(typeDescriptor, fieldDescriptor);
        case FLOAT_PRIMITIVE:
            return new FloatField(typeDescriptor, fieldDescriptor);
        case DOUBLE_PRIMITIVE:
            return new DoubleField(typeDescriptor, fieldDescriptor);
        case BOOLEAN_PRIMITIVE:
            return new BooleanField(typeDescriptor, fieldDescriptor);
        case CHAR_PRIMITIVE:
            return new CharacterField(typeDescriptor, fieldDescriptor);
        case BYTE:
            return new ByteField(
                    typeDescriptor,
                    fieldDescriptor);
        case SHORT:
            return new ShortField(
                    typeDescriptor,
                    fieldDescriptor);
        case INTEGER:
            return new IntegerField(typeDescriptor, fieldDescriptor);
        case LONG:
            return new LongField(typeDescriptor, fieldDescriptor);
        case FLOAT:
            return new FloatField(typeDescriptor, fieldDescriptor);
        case DOUBLE:
            return new DoubleField(typeDescriptor, fieldDescriptor);
        case BOOLEAN:
            return new BooleanField(typeDescriptor, fieldDescriptor);
        case CHARACTER:
            return new CharacterField(typeDescriptor, fieldDescriptor);
        case STRING:
            StringField fieldMeta = new StringField(typeDescriptor, fieldDescriptor);
            // Only string fields in a unique key get a null indicator. Any other string field
            // writes a null value as SQL NULL.
            if (isUniqueKeyField) {
                // String fields are allowed to be listed as part of a unique key so
                // that uniqueness will be evaluated over the whole-key. Because a
                // database does not allow null fields in a unique key, embedded
                // length fields are supported for key fields. The embedded length
                // field contains the size of the data to be stored in a key field
                // allowing us to distinguish "" from null.  The value of the
                // embedded length field is -1 if the value of the string key field
                // is null.
                NullIndicatorField nullIndicator = new NullIndicatorField(fieldMeta);
                // The indicator must be attached before the field is returned. StringField chooses
                // between writing "" and SQL NULL by whether an indicator is present.
                fieldMeta.setNullIndicatorField(nullIndicator);
            }
            return fieldMeta;
        case DATE:
            return new DateField(typeDescriptor, fieldDescriptor);
        case ENUM:
            return new EnumField(typeDescriptor, fieldDescriptor);
        case CHAR_PRIMITIVE_ARRAY:
            return new CharPrimArrayField(typeDescriptor, fieldDescriptor);
        case BYTE_PRIMITIVE_ARRAY:
            return new BytePrimArrayField(typeDescriptor, fieldDescriptor);
        // Any field type not matched above is handled as a generic object field.
        default:
            return new ObjectField(typeDescriptor, fieldDescriptor);
        }
    }
}
