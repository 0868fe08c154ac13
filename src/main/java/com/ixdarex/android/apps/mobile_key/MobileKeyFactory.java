/*
 * Every call except isReady returns nothing. In HotelExample, the outcomes of initialize, register
 * and the key and lock calls arrive as MobileKeyInterface callbacks.
 */
package com.ixdarex.android.apps.mobile_key;

import com.google.gson.JsonObject;

/**
 * What the hotel app calls on its mobile-key module.
 */
public interface MobileKeyFactory {

    boolean isReady();

    void initialize(JsonObject settings);

    void register(String deviceId, String reservationNumber, String lastName, String roomNumber);

    void unRegister();

    void requestKeys(Object data);

    void refreshKeys();

    void accessLock();

    void cancelLockAccess();

    void revokeKeys();

    void onDestroy();
}
