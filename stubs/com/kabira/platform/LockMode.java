// Stand-in for the host runtime: how an object or table is locked.
package com.kabira.platform;

public enum LockMode {
    READLOCK,
    WRITELOCK
}
