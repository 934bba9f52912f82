// Stand-in for the host runtime: an object completed with a unique key that another object holds.
package com.kabira.platform;

public class ObjectNotUniqueError extends Error {

    public ObjectNotUniqueError(String message) {
        super(message);
    }
}
