/*
 * Callback for the outcome of starting or stopping BLE advertising.
 */
package com.telmerex.mobile.sdk.bluetooth3;

public interface AdvertiseListener {

	void onAdvertisingResult(boolean success);

	void onAdvertisingStopped();
}
