package com.telmerex.mobile.sdk.json;

/**
 * The file states of the backend API ("fileStateSdk"), read with valueOf.
 */
public enum ApiFileStatus {
    available, deployInProgress, deployed, removeInProgress, removed, requestAdd, requestRemove, rejected;

    /**
     * The value sent to the backend: the constant's name, which valueOf reads back.
     */
    public String getValue() {
        return name();
    }
}
