package com.ixdarex.android.apps.mobile_key;

/**
 * MobileKeyManager's name for the module's callbacks: the same contract as MobileKeyInterface.
 */
public interface MobileKeyLibInterface extends MobileKeyInterface {
}
