package stub.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Stand-in for the phone's Bluetooth stack under Robolectric (used with @Config(shadows = {
 * BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class })). Robolectric's own shadows
 * record services and advertising but never answer; the stack confirms an added service with
 * onServiceAdded later on a thread of its own (as Android's binder threads do) and a started
 * advertising with onStartSuccess later on the main looper. It also keeps the GATT server and the
 * advertising the stand-in door reader (BleReader) meets on air.
 */
public final class BleReaderRadio {

    private BleReaderRadio() {
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        static GattServer current;
        private static final java.util.Queue<Thread> confirming = new java.util.concurrent.ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected boolean addService(final BluetoothGattService service) {
            boolean result = super.addService(service);
            current = this;
            final BluetoothGattServerCallback callback = getGattServerCallback();
            if (callback != null) {
                Thread binder = new Thread(() -> callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service), "binder");
                confirming.add(binder);
                binder.start();
            }
            return result;
        }

        /**
         * Waits until the stack has confirmed every service added so far, then runs what that
         * posted to the main looper (the advertising's start).
         */
        public static void settle() throws InterruptedException {
            org.robolectric.shadows.ShadowLooper main = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
            main.idle();
            for (Thread binder; (binder = confirming.poll()) != null; main.idle()) {
                binder.join();
            }
        }

        /** The stack takes a direct connection attempt; the link comes up only if the reader answers. */
        @Implementation
        protected boolean connect(BluetoothDevice device, boolean autoConnect) {
            return true;
        }

        java.util.List<BluetoothGattService> services() {
            return getServices();
        }

        @Resetter
        public static void reset() {
            current = null;
            confirming.clear();
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        static AdvertiseSettings settings;
        static AdvertiseData data;
        static AdvertiseCallback callback;

        @Implementation
        @Override
        protected void startAdvertising(final AdvertiseSettings settings, AdvertiseData data, final AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            Advertiser.settings = settings;
            Advertiser.data = data;
            Advertiser.callback = callback;
            post(() -> callback.onStartSuccess(settings));
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            if (callback == Advertiser.callback) {
                Advertiser.data = null;
                Advertiser.callback = null;
            }
        }

        /** The advertising on air, or null when none runs (none runs while the adapter is not on). */
        public static AdvertiseData getData() {
            return android.bluetooth.BluetoothAdapter.getDefaultAdapter().getState() == android.bluetooth.BluetoothAdapter.STATE_ON ? data : null;
        }

        /** Settings of the last advertising started (tx power level, connectable). */
        public static AdvertiseSettings getSettings() {
            return settings;
        }

        @Resetter
        public static void reset() {
            settings = null;
            data = null;
            callback = null;
        }
    }
}
