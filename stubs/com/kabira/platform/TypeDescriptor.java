// Stand-in for the host runtime: a type defined in shared memory, its fields (one slot each) and keys.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shape of a shared memory type: fields in slot order and its keys, looked up by type name.
 */
public class TypeDescriptor {

    private static final Map<String, TypeDescriptor> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<Class<?>> slotClasses = new ArrayList<>();
    private final List<KeyDescriptor> keys = new ArrayList<>();

    public TypeDescriptor(String name) {
        this.name = name;
    }

    /**
     * Adds a field in the next slot.
     */
    public TypeDescriptor addField(String fieldName, Class<?> slotClass) {
        fields.add(new FieldDescriptor(fieldName, fields.size()));
        slotClasses.add(slotClass);
        return this;
    }

    /**
     * Adds a key over fields already added, in the order given.
     */
    public TypeDescriptor addKey(String keyName, boolean unique, String... fieldNames) {
        FieldDescriptor[] keyFields = new FieldDescriptor[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            keyFields[i] = getField(fieldNames[i]);
            if (keyFields[i] == null) {
                throw new IllegalArgumentException("Key " + keyName + ": no field " + fieldNames[i] + " in " + name);
            }
        }
        keys.add(new KeyDescriptor(keyName, unique, keyFields));
        return this;
    }

    /**
     * Makes the type known to the runtime.
     */
    public TypeDescriptor define() {
        TYPES.put(name, this);
        return this;
    }

    /**
     * @return the defined type, or null.
     */
    public static TypeDescriptor getDescriptor(String typeName) {
        return TYPES.get(typeName);
    }

    public String getName() {
        return name;
    }

    public FieldDescriptor[] getFields() {
        return fields.toArray(new FieldDescriptor[0]);
    }

    public FieldDescriptor getField(String fieldName) {
        for (FieldDescriptor field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public KeyDescriptor[] getKeys() {
        return keys.toArray(new KeyDescriptor[0]);
    }

    public Class<?> getSlotClass(int slotIndex) {
        return slotClasses.get(slotIndex);
    }

    /**
     * A field and its slot.
     */
    public static class FieldDescriptor {
        private final String name;
        private final int slotIndex;

        FieldDescriptor(String name, int slotIndex) {
            this.name = name;
            this.slotIndex = slotIndex;
        }

        public String getName() {
            return name;
        }

        public int getSlotIndex() {
            return slotIndex;
        }
    }

    /**
     * A key: its fields in key order, unique or not.
     */
    public static class KeyDescriptor {
        private final String name;
        private final boolean unique;
        private final FieldDescriptor[] fields;

        KeyDescriptor(String name, boolean unique, FieldDescriptor[] fields) {
            this.name = name;
            this.unique = unique;
            this.fields = fields;
        }

        public String getName() {
            return name;
        }

        public boolean isUnique() {
            return unique;
        }

        public FieldDescriptor[] getFields() {
            return fields;
        }
    }
}
