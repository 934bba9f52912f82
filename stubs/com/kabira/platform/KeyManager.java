// Stand-in for the host runtime: creates key queries and keeps unique keys unique.
package com.kabira.platform;

/**
 * Key queries over the objects of one type.
 */
public class KeyManager<T> {

    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
        return createKeyQuery(type.getName(), keyName);
    }

    public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
        return new KeyQuery<>(typeName, keyName);
    }

    /**
     * Re-indexes an object whose key fields changed.
     *
     * @throws ObjectNotUniqueError if a changed unique key is now taken.
     */
    public static void updateIndexes(byte[] objRef) {
        NativeRuntime.checkUnique(NativeRuntime.lookup(objRef));
    }
}
