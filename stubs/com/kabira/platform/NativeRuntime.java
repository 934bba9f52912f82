// Stand-in for the host runtime: shared memory objects, keyed by reference, one slot per field.
package com.kabira.platform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Objects in memory. A setter stores the value it is given; a getter returns the slot's value as
 * its type.
 */
public class NativeRuntime {

    private static final AtomicLong NEXT_REFERENCE = new AtomicLong(1);
    private static final Map<Long, SMObject> OBJECTS = new ConcurrentHashMap<>();

    static final class SMObject {
        final TypeDescriptor type;
        final Object[] slots;
        final ManagedObject handle;
        boolean complete;

        SMObject(TypeDescriptor type, ManagedObject handle) {
            this.type = type;
            this.slots = new Object[type.getFields().length];
            this.handle = handle;
        }
    }

    static byte[] allocate(String typeName, ManagedObject handle) {
        TypeDescriptor type = TypeDescriptor.getDescriptor(typeName);
        if (type == null) {
            throw new IllegalArgumentException("Type " + typeName + " is not defined");
        }
        long id = NEXT_REFERENCE.getAndIncrement();
        OBJECTS.put(id, new SMObject(type, handle));
        return ByteBuffer.allocate(Long.BYTES).putLong(id).array();
    }

    private static long id(byte[] objRef) {
        return ByteBuffer.wrap(objRef).getLong();
    }

    static SMObject lookup(byte[] objRef) {
        SMObject object = OBJECTS.get(id(objRef));
        if (object == null) {
            throw new IllegalStateException("No object for reference");
        }
        return object;
    }

    /**
     * Creates an object whose fields are set before {@link #completeSMObject}.
     */
    public static byte[] createSMObject(String typeName) {
        return ManagedObject.getObjectReference(new ManagedObject(typeName));
    }

    /**
     * Indexes the object's keys. A unique key that another object holds removes this object.
     *
     * @throws ObjectNotUniqueError if a unique key is taken.
     */
    public static void completeSMObject(byte[] objRef) {
        SMObject object = lookup(objRef);
        try {
            checkUnique(object);
        } catch (ObjectNotUniqueError notUnique) {
            OBJECTS.remove(id(objRef));
            throw notUnique;
        }
        object.complete = true;
    }

    static void checkUnique(SMObject object) {
        for (TypeDescriptor.KeyDescriptor key : object.type.getKeys()) {
            if (!key.isUnique()) {
                continue;
            }
            for (SMObject other : completeObjects(object.type.getName())) {
                boolean same = other != object;
                for (TypeDescriptor.FieldDescriptor field : key.getFields()) {
                    same &= Objects.deepEquals(other.slots[field.getSlotIndex()], object.slots[field.getSlotIndex()]);
                }
                if (same) {
                    throw new ObjectNotUniqueError("Key " + key.getName() + " of " + object.type.getName() + " is taken");
                }
            }
        }
    }

    static List<SMObject> completeObjects(String typeName) {
        List<SMObject> found = new ArrayList<>();
        for (SMObject object : OBJECTS.values()) {
            if (object.complete && object.type.getName().equals(typeName)) {
                found.add(object);
            }
        }
        return found;
    }

    /**
     * Drops an object from memory.
     */
    public static void deleteSMObject(byte[] objRef) {
        OBJECTS.remove(id(objRef));
    }

    public static void setReference(Object value, byte[] objRef, int slotIndex) {
        lookup(objRef).slots[slotIndex] = value;
    }

    public static Object getReference(byte[] objRef, int slotIndex) {
        return lookup(objRef).slots[slotIndex];
    }

    public static void setNull(byte[] objRef, int slotIndex) {
        lookup(objRef).slots[slotIndex] = null;
    }

    public static void setShort(short value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static void setByte(byte value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static void setBoolean(boolean value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static void setChar(char value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static void setDouble(double value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static void setFloat(float value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static void setInteger(int value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static void setLong(long value, byte[] objRef, int slotIndex) {
        setReference(value, objRef, slotIndex);
    }

    public static Short getShortRef(byte[] objRef, int slotIndex) {
        return (Short) getReference(objRef, slotIndex);
    }

    public static Byte getByteRef(byte[] objRef, int slotIndex) {
        return (Byte) getReference(objRef, slotIndex);
    }

    public static Boolean getBooleanRef(byte[] objRef, int slotIndex) {
        return (Boolean) getReference(objRef, slotIndex);
    }

    public static Character getCharacterRef(byte[] objRef, int slotIndex) {
        return (Character) getReference(objRef, slotIndex);
    }

    public static Double getDoubleRef(byte[] objRef, int slotIndex) {
        return (Double) getReference(objRef, slotIndex);
    }

    public static Float getFloatRef(byte[] objRef, int slotIndex) {
        return (Float) getReference(objRef, slotIndex);
    }

    public static Integer getIntegerRef(byte[] objRef, int slotIndex) {
        return (Integer) getReference(objRef, slotIndex);
    }

    public static Long getLongRef(byte[] objRef, int slotIndex) {
        return (Long) getReference(objRef, slotIndex);
    }

    public static double getDouble(byte[] objRef, int slotIndex) {
        return getDoubleRef(objRef, slotIndex);
    }

    public static float getFloat(byte[] objRef, int slotIndex) {
        return getFloatRef(objRef, slotIndex);
    }

    public static int getInteger(byte[] objRef, int slotIndex) {
        return getIntegerRef(objRef, slotIndex);
    }

    public static long getLong(byte[] objRef, int slotIndex) {
        return getLongRef(objRef, slotIndex);
    }
}
