package com.ixdarex.android.apps.mobile_key;

/**
 * A deployed key as the hotel app shows it.
 */
public class MobileWalletKey {

    public String name = null;
    public String description = null;
}
