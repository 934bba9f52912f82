// Stand-in for the host's store framework: tells which objects a store load created.
package com.tibco.ep.dtm.store.file;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionManager.class);
    private static final ThreadLocal<List<byte[]>> CREATED = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Records an object that the calling thread's load created from a row.
     */
    public static void createObject(String typeName, byte[] objRef) {
        LOG.trace("created object of type {} from the store", typeName);
        CREATED.get().add(objRef);
    }

    /**
     * @return the objects recorded since the last call, which are then forgotten.
     */
    public static List<byte[]> takeCreatedObjects() {
        List<byte[]> created = new ArrayList<>(CREATED.get());
        CREATED.get().clear();
        return created;
    }
}
