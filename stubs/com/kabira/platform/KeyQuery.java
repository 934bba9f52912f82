// Stand-in for the host runtime: a query on a key, searching the complete objects in memory.
package com.kabira.platform;

import java.util.Map;
import java.util.Objects;

/**
 * Finds the object whose key fields equal the values defined.
 */
public class KeyQuery<T> {

    private final String typeName;
    private final String keyName;
    private KeyFieldValueList values = new KeyFieldValueList();

    KeyQuery(String typeName, String keyName) {
        this.typeName = typeName;
        this.keyName = keyName;
    }

    public void defineQuery(KeyFieldValueList keyFieldValueList) {
        values = keyFieldValueList;
    }

    /**
     * @return the one match, or null.
     */
    @SuppressWarnings("unchecked")
    public T getSingleResult(LockMode lockMode) {
        for (NativeRuntime.SMObject object : NativeRuntime.completeObjects(typeName)) {
            boolean matches = true;
            for (Map.Entry<String, Object> value : values.values.entrySet()) {
                TypeDescriptor.FieldDescriptor field = object.type.getField(value.getKey());
                if (field == null) {
                    throw new IllegalArgumentException("Key " + keyName + ": no field " + value.getKey() + " in " + typeName);
                }
                matches &= Objects.deepEquals(object.slots[field.getSlotIndex()], value.getValue());
            }
            if (matches) {
                Transaction.lock(object, lockMode);
                return (T) object.handle;
            }
        }
        return null;
    }
}
