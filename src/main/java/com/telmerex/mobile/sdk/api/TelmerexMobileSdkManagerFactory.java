/*
 * Exposes a static API-package entry point that obtains the SDK manager for an Android context
 * from the implementation class.
 */
package com.telmerex.mobile.sdk.api;

import android.content.Context;

import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;

public class TelmerexMobileSdkManagerFactory {

    /**
     * Delegates to SdkManagerImpl.getInstance, whose exceptions pass through unchanged.
     */
    public static TelmerexMobileSdkManager getInstance(Context context) throws TelmerexMobileSdkException {
        // This factory caches nothing itself, so whether repeated calls return one shared instance
        // depends on SdkManagerImpl.
        return SdkManagerImpl.getInstance(context);
    }

}
