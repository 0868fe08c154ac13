/*
 * Most operations report through a Started, Completed and Failed triple. Unregistration has only
 * Started and Completed, and the two key callbacks that complete carry the key list. The
 * implementer also supplies the Android context.
 */
package com.ixdarex.android.apps.mobile_key;

import android.content.Context;

import java.util.ArrayList;

/**
 * Callbacks of the mobile-key module to the hotel app.
 */
public interface MobileKeyInterface {

    /**
     * HotelExample returns the Robolectric application here.
     */
    Context getApplicationContext();

    void onDeviceInitializationStarted();

    void onDeviceInitializationCompleted(Object result);

    void onDeviceInitializationFailed(String error);

    void onRegistrationStarted();

    void onRegistrationCompleted(Object result);

    void onRegistrationFailed(String error);

    void onUnRegistrationStarted();

    void onUnRegistrationCompleted(Object result);

    void onKeyRequestStarted();

    void onKeyRequestCompleted(ArrayList<MobileWalletKey> keys);

    void onKeyRequestFailed(String error);

    void onKeysRefreshStarted();

    void onKeysRefreshCompleted(ArrayList<MobileWalletKey> keys);

    void onKeysRefreshFailed(String error);

    void onLockAccessStarted();

    void onLockAccessGranted();

    void onLockAccessFailed(String error);
}
