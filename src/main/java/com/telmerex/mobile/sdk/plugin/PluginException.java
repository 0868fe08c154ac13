/*
 * Exception carrying a ConnectionError; every constructor builds a message that starts with
 * "Plugin Error:" and the error's toString text.
 */
package com.telmerex.mobile.sdk.plugin;

/**
 * @hide
 */
public class PluginException extends Exception {

    private ConnectionError error;

    public PluginException(ConnectionError error) {
        super("Plugin Error:" + error);
        this.error = error;
    }

    public PluginException(ConnectionError error, String message) {
        // For example, Timeout with "no reply" gives "Plugin Error:Timeout:no reply".
        super("Plugin Error:" + error + ":" + message);
        this.error = error;
    }

    public PluginException(ConnectionError error, Throwable throwable) {
        // The throwable appears only as text; it is not set as the cause.
        super("Plugin Error:" + error + ":" + throwable);
        this.error = error;
    }

    public ConnectionError getError() {
        return error;
    }
}
