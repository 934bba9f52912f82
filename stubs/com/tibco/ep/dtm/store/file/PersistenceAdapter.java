// Stand-in for the host's store framework: what the runtime calls on a secondary store.
package com.tibco.ep.dtm.store.file;

import com.kabira.platform.LockMode;
import com.kabira.store.KeyField;

import java.util.ArrayList;
import java.util.List;

public interface PersistenceAdapter {

    void insert(String typeName, Object object);

    void update(String typeName, Object object);

    void update(String typeName, byte[] objectReference);

    void delete(String typeName, Object object);

    /**
     * Loads the objects that a key query asks for and that memory lacks.
     *
     * @return the objects created.
     */
    List<byte[]> load(String typeName, String keyName, ArrayList<KeyField> queryData, LockMode lockMode);
}
