/*
 * Builds the column layout of a query table type from its runtime type descriptor.
 * createRecordMeta wraps a builder whose constructor does all the work, and QueryTableRecordMeta
 * reads the result through the getters. Columns fall into three bands: the fields of the identity
 * key (the first unique key) in key order, then the remaining fields in slot order, then the null
 * indicator fields. Each field meta is made once and shared between the column list and every key
 * that names the field. An undefined type makes construction fail with ConfigurationException.
 */
package com.tibco.ep.dtm.store.file.querytable.meta;

import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.TypeDescriptor.FieldDescriptor;
import com.kabira.platform.TypeDescriptor.KeyDescriptor;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;
import com.tibco.ep.dtm.store.file.meta.RecordKeyMeta;
import com.tibco.ep.dtm.store.file.meta.RecordMetaBuilder;
import com.tibco.ep.dtm.store.file.meta.RecordMetaFactory;
import com.tibco.ep.dtm.store.file.querytable.meta.field.QueryTableRecordFieldFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory of query table record meta-data, one per configured type.
 */
public class QueryTableRecordMetaFactory implements RecordMetaFactory {

    private static final Logger LOG = LoggerFactory.getLogger(QueryTableRecordMetaFactory.class);

    @Override
    public JDBCRecordMeta createRecordMeta(String typeName) throws ConfigurationException {
        return new QueryTableRecordMeta(new QueryTableRecordMetaBuilder(typeName));
    }

    /**
     * Builds the fields and keys of a query table type from its type descriptor.
     */
    public static class QueryTableRecordMetaBuilder implements RecordMetaBuilder {

        private final String typeName;
        /**
         * Column order; a field appears here once, however many keys name it.
         */
        private final List<RecordFieldMeta> fields = new ArrayList<>();
        private final List<RecordKeyMeta> keys = new ArrayList<>();
        /**
         * Stays null when the type declares no unique key.
         */
        private RecordKeyMeta identityKey = null;

        public QueryTableRecordMetaBuilder(String typeName) throws ConfigurationException {
            this.typeName = typeName;
            TypeDescriptor typeDescriptor = TypeDescriptor.getDescriptor(typeName);
            if (typeDescriptor == null) {
                throw new ConfigurationException("Type " + typeName + " is not defined");
            }

            /* one field meta per slot; a string field in a unique key gets a null indicator */
            Map<String, RecordFieldMeta> fieldsByName = new HashMap<>();
            // Built before the keys are walked, so a field named in several keys resolves to one
            // shared meta instance.
            for (FieldDescriptor fieldDescriptor : typeDescriptor.getFields()) {
                fieldsByName.put(fieldDescriptor.getName(), QueryTableRecordFieldFactory.getRecordField(
                        typeDescriptor, fieldDescriptor, isUniqueKeyField(typeDescriptor, fieldDescriptor)));
            }

            // The identity key is the first unique key. QueryTableRecordMeta reads key field p and
            // field p from the same column p + 1, so its fields come first, in key order.
            for (KeyDescriptor keyDescriptor : typeDescriptor.getKeys()) {
                RecordFieldMeta[] keyFields = new RecordFieldMeta[keyDescriptor.getFields().length];
                for (int p = 0; p < keyFields.length; p++) {
                    keyFields[p] = fieldsByName.get(keyDescriptor.getFields()[p].getName());
                }
                RecordKeyMeta key = new RecordKeyMeta(keyDescriptor.getName(), keyFields);
                keys.add(key);
                // Only the first unique key in declaration order qualifies; later unique keys
                // still go into keys but do not change the column order.
                if (identityKey == null && keyDescriptor.isUnique()) {
                    identityKey = key;
                    // For a type whose slots run customer (slot 0) through line and code (slots 14
                    // and 15), ByCodeLine puts code and line at columns 0 and 1, and customer
                    // follows at column 2.
                    fields.addAll(List.of(keyFields));
                }
            }
            for (FieldDescriptor fieldDescriptor : typeDescriptor.getFields()) {
                RecordFieldMeta field = fieldsByName.get(fieldDescriptor.getName());
                // Skips the identity key fields already placed, so none of them appears twice.
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }

            // Null indicators are read by alias, so they follow the type's own fields.
            for (RecordFieldMeta field : new ArrayList<>(fields)) {
                if (field.hasNullIndicatorField()) {
                    fields.add(field.getNullIndicatorField());
                }
            }
            LOG.debug("Record meta for {}: {} columns, identity key {}", typeName, fields.size(),
                    identityKey == null ? null : identityKey.getName());
        }

        /**
         * True when the field belongs to any unique key, not only the identity key; List.contains
         * compares FieldDescriptor instances with equals.
         */
        private static boolean isUniqueKeyField(TypeDescriptor typeDescriptor, FieldDescriptor fieldDescriptor) {
            for (KeyDescriptor keyDescriptor : typeDescriptor.getKeys()) {
                if (keyDescriptor.isUnique() && List.of(keyDescriptor.getFields()).contains(fieldDescriptor)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getTypeName() {
            return typeName;
        }

        @Override
        public RecordFieldMeta[] getFields() {
            // Returns a fresh array on each call, so callers cannot change the builder's lists.
            return fields.toArray(new RecordFieldMeta[0]);
        }

        @Override
        public RecordKeyMeta[] getKeys() {
            return keys.toArray(new RecordKeyMeta[0]);
        }

        @Override
        public RecordKeyMeta getIdentityKey() {
            return identityKey;
        }
    }
}
