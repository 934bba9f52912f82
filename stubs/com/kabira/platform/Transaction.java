// Stand-in for the host runtime: the calling thread's transaction and the locks it holds.
package com.kabira.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * One transaction per thread; a lock is held until the thread ends and a read lock is upgraded by
 * a write lock.
 */
public class Transaction {

    private static final ThreadLocal<Map<Object, LockMode>> LOCKS = ThreadLocal.withInitial(HashMap::new);

    public static String getIdentifier() {
        return "transaction-" + Thread.currentThread().getId();
    }

    public static void lock(Object target, LockMode lockMode) {
        LOCKS.get().merge(target, lockMode, (held, asked) -> held == LockMode.WRITELOCK ? held : asked);
    }

    /**
     * @return the lock held on the target, or null.
     */
    public static LockMode getLockMode(Object target) {
        return LOCKS.get().get(target);
    }
}
