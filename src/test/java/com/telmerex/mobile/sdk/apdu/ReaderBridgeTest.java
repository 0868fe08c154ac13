package com.telmerex.mobile.sdk.apdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.plugin3.PluginAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

import stub.reader.BleReaderRadio;

/**
 * The BLE settings the SDK core hands its plugin (RSSI threshold, output power) reach the BLE
 * layer through PluginAdapter, CardStorage and ReaderBridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class})
public class ReaderBridgeTest {

    @Test
    public void anRssiThresholdOutOfRangeIsRefusedByTheBleLayer() throws Exception {
        RecordingSdk.newProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PluginAdapter plugin = new PluginAdapter(RuntimeEnvironment.getApplication());
        // as SdkController.start sets its plugin up; the core's side takes the interface events
        plugin.setStatusListener((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        plugin.disconnect();

        assertTrue(plugin.setRssi(-70));
        assertEquals(-70, plugin.getRssi());
        // the BLE layer takes a signed byte only
        assertFalse(plugin.setRssi(-200));
        assertEquals(-70, plugin.getRssi());
    }
}
