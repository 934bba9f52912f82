// Stand-in for the host's store framework: the lock on a whole type, held by the transaction.
package com.tibco.ep.dtm.store.file.derby;

import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;

public class TableLock {

    public static void lockTable(String typeName, LockMode lockMode) {
        Transaction.lock(tableOf(typeName), lockMode);
    }

    /**
     * @return the lock the calling transaction holds on the type's table, or null.
     */
    public static LockMode getLockMode(String typeName) {
        return Transaction.getLockMode(tableOf(typeName));
    }

    private static String tableOf(String typeName) {
        return "table " + typeName;
    }
}
