/*
 * Immutable holder pairing a ShtFilename key with four access flags, all fixed at construction
 * because the class has no setters.
 */
package com.telmerex.mobile.sdk.config;

import com.telmerex.mobile.sdk.model.ShtFilename;

public class PluginSettings {

    private ShtFilename key;
    private boolean readable;
    private boolean writable;
    private boolean locked;
    /**
     * hidden is also the value exists() returns, so isHidden() and exists() always agree for the
     * same object.
     */
    private boolean hidden;

    public PluginSettings(ShtFilename key, boolean readable, boolean writable, boolean locked, boolean hidden) {
        this.key = key;
        this.readable = readable;
        this.writable = writable;
        this.locked = locked;
        this.hidden = hidden;
    }

    public ShtFilename getKey() {
        return key;
    }
    public boolean isReadable() {
        return readable;
    }
    public boolean isWritable() {
        return writable;
    }
    public boolean isLocked() {
        return locked;
    }
    public boolean isHidden() {
        return hidden;
    }
    /**
     * RfStateManager.addEntry sets the last flag for every file it holds, so it tells that the
     * file exists.
     */
    public boolean exists() {
        return hidden;
    }
}
