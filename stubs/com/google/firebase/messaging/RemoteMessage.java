package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (not part of the project): the SDK's
 * handlePushMessage reads only getCollapseKey(), by reflection on this class name.
 */
public class RemoteMessage {
    private final String collapseKey;

    public RemoteMessage(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public String getCollapseKey() {
        return collapseKey;
    }
}
