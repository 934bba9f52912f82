// Stand-in for the host runtime: the Java handle of an object in shared memory.
package com.kabira.platform;

/**
 * A handle on a shared memory object, holding the object's reference.
 */
public class ManagedObject {

    private final byte[] objectReference;

    /**
     * Creates the shared memory object of the named type behind this handle.
     */
    protected ManagedObject(String typeName) {
        objectReference = NativeRuntime.allocate(typeName, this);
    }

    /**
     * @return the reference behind an object handle.
     */
    public static byte[] getObjectReference(Object object) {
        return ((ManagedObject) object).objectReference;
    }
}
