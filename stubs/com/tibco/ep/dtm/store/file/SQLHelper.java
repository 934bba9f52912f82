// Stand-in for the host's store framework: SQL naming.
package com.tibco.ep.dtm.store.file;

public class SQLHelper {

    /**
     * @return the name in upper case, with each character that an SQL identifier cannot hold as "_".
     */
    public static String getSQLSafeName(String name) {
        return name.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
    }
}
