// Stand-in for the host's store framework: a secondary store operation that failed.
package com.tibco.ep.dtm.store.file;

public class SecondaryStoreException extends RuntimeException {

    public SecondaryStoreException(String message) {
        super(message);
    }

    public SecondaryStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
