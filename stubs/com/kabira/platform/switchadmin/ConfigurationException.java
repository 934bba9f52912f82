// Stand-in for the host runtime: a configuration that cannot be loaded or activated.
package com.kabira.platform.switchadmin;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
