// Stand-in for the host runtime: a store's configuration that cannot be used.
package com.kabira.platform.switchconfig;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
