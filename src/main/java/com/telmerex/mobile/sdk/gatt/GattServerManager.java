package com.telmerex.mobile.sdk.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.bluetooth2.ReaderDevice;
import com.telmerex.mobile.sdk.plugin.ConnectionError;
import com.telmerex.mobile.sdk.plugin.PluginException;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Runs one GATT server and forwards its callbacks to the request handler. Only the write and read
 * characteristic UUIDs below are served; any other characteristic is refused.
 */
public class GattServerManager extends BluetoothGattServerCallback {

    private Context context;
    private ConnectionListener connectionListener;
    private BluetoothManager bluetoothManager;

    private GattRequestHandler requestHandler;

    private final Object lock = new Object();
    private BluetoothGattServer gattServer;

    /**
     * Allows one pending addService at a time. The permit is taken in addService and given back in
     * onServiceAdded when the stack reports the result.
     */
    private final Semaphore permit = new Semaphore(1);

    private final UUID writeCharacteristicUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private final UUID readCharacteristicUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");


    /**
     * Failures while sending are swallowed, so a dropped link never throws back into the Bluetooth
     * callback thread.
     */
    private void sendResponseWithData(BluetoothDevice device, int requestId, int offset, byte[] data) {
        try {
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, data);
        } catch (Exception ignored) {
        }
    }

    private void sendStatusResponse(BluetoothDevice device, int requestId, int status) {
        try {
            gattServer.sendResponse(device, requestId, status, 0, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Waits at most 1000 ms for the permit. An interrupt while waiting also becomes a
     * GeneralError.
     */
    private void acquirePermit() throws PluginException {
        try {
            if (!permit.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                throw new PluginException(ConnectionError.GeneralError);
            }
        } catch (Exception ex) {
            throw new PluginException(ConnectionError.GeneralError);
        }
    }

    private void releasePermit() {
        permit.release();
    }


    /**
     * Sets the context, Bluetooth manager and request handler used by the server.
     *
     * @param context          Android application context
     * @param bluetoothManager Android bluetooth manager
     * @param requestHandler   Request handler
     */
    public void initialize(Context context, BluetoothManager bluetoothManager, GattRequestHandler requestHandler) {
        this.context = context;
        this.requestHandler = requestHandler;
        this.bluetoothManager = bluetoothManager;
    }

    /**
     * Sets a listener instance which is notified about any device connections or disconnections.
     * Only one listener can be set.
     *
     * @param connectionListener ConnectionListener instance
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Opens the GATT server, trying up to three times, and clears its services.
     *
     * @return true if the server is open, otherwise false.
     */
    public boolean startServer() {
        // The loop makes up to three open attempts with 100 ms between them. retry goes 1→2
        // (sleep), 2→3 (sleep), 3→4 (stop), so a full failure costs about 200 ms. A server that is
        // already open is kept.
        synchronized (lock) {
            int retry = 1;
            while (gattServer == null
                    && (gattServer = bluetoothManager.openGattServer(context, this)) == null
                    && ++retry < 4) {
                try {
                    // An interrupt is swallowed and the next attempt starts at once.
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }

            if (gattServer != null) {
                // This runs even when the server was already open, so every previously added
                // service is dropped.
                gattServer.clearServices();
                return true;
            }

            return false;
        }
    }

    /**
     * Closes the GATT server.
     */
    public void closeServer() {
        synchronized (lock) {
            if (gattServer == null) {
                return;
            }

            gattServer.close();
            gattServer = null;
        }
    }

    /**
     * Adds a service to the GATT server.
     * The outcome is reported later through onServiceAdded.
     *
     * @param service Instance of the service to be added
     * @return true if the request to add the service was accepted,
     * otherwise false.
     */
    public boolean addService(BleService service) {
        synchronized (lock) {
            try {
                acquirePermit();
            } catch (Exception ex) {
                return false;
            }
            try {
                // On true the permit stays held until onServiceAdded. The next addService blocks
                // until then, or fails after 1000 ms.
                boolean result = gattServer.addService(service.getService());

                if (!result) {
                    releasePermit();
                }

                return result;

            } catch (Exception ex) {
                releasePermit();
                return false;
            } catch (Throwable t) {
                releasePermit();
                throw t;
            }
        }
    }

    public boolean removeService(BleService service) {
        synchronized (lock) {
            try {
                acquirePermit();
            } catch (Exception ignored) {
                return false;
            }
            try {
                return gattServer.removeService(service.getService());
            } catch (Exception ignored) {
                return false;
            } finally {
                releasePermit();
            }
        }
    }

    public boolean connectDevice(ReaderDevice device) {
        synchronized (lock) {
            try {
                // autoConnect false asks for a direct connection attempt.
                return gattServer.connect(device.getDevice(), false);
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    public boolean disconnectDevice(ReaderDevice device) {
        synchronized (lock) {
            try {
                // Reports true whenever cancelConnection did not throw; the actual disconnect
                // arrives later in onConnectionStateChange.
                gattServer.cancelConnection(device.getDevice());
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice rawDevice, int status, int newState) {
        // Events with a non-success status are dropped entirely, including disconnects.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        // The listener is read once, so a concurrent setConnectionListener cannot change it
        // between the null check and the call.
        ConnectionListener listener = connectionListener;

        if (listener != null) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onDeviceConnected(rawDevice);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onDeviceDisconnected(rawDevice);
            }
        }
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        // The permit is released before reporting, so the handler can start the next addService
        // from inside reportServiceAdded without waiting.
        releasePermit();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            requestHandler.reportServiceAdded(service.getUuid(), true);
        } else {
            requestHandler.reportServiceAdded(service.getUuid(), false);
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean prepareWrite, boolean responseNeeded, int offset, byte[] value) {
        UUID serviceUuid = characteristic.getService().getUuid();

        // Sanity check
        if (!characteristic.getUuid().equals(writeCharacteristicUuid)) {
            sendStatusResponse(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            return;
        }

        ReaderDevice dev = requestHandler.getSession(device);
        if (dev == null) {
            if (responseNeeded)
                sendStatusResponse(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            return; // no session for this device
        }

        // Update respective service uuid field of the session object
        dev.setServiceUuid(serviceUuid);

        // Send response if needed
        if (responseNeeded) {
            // The response echoes the received bytes at the request offset.
            sendResponseWithData(device, requestId, offset, value);
        }

        // Pass the incoming data and update the device reader
        if (!requestHandler.handleWrite(dev, offset, value, !prepareWrite)) {
            dev.setWriteRejected(true);
        }
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // Respond OK
        sendStatusResponse(device, requestId, BluetoothGatt.GATT_SUCCESS);

        // A cancelled prepared write is not passed to the handler.
        if (!execute)
            return;

        ReaderDevice dev = requestHandler.getSession(device);
        if (dev == null)
            return; // no session for this device

        // Pass the execute write and update the device reader
        if (!requestHandler.handleWrite(dev, 0, null, true)) {
            dev.setWriteRejected(true);
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        // Sanity check
        if (!characteristic.getUuid().equals(readCharacteristicUuid)) {
            sendStatusResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return;
        }

        UUID serviceUuid = characteristic.getService().getUuid();

        ReaderDevice dev = requestHandler.getSession(device);
        if (dev == null) {
            sendStatusResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return; // no session for this device
        }

        // Set the service uuid of the selected service
        dev.setServiceUuid(serviceUuid);

        // Refuse the read if the last write was not accepted, and reset the flag
        boolean wasRejected = dev.isWriteRejected();
        // The flag is cleared before the check, so a rejected write refuses only the one read that
        // follows.
        dev.setWriteRejected(false);
        if (wasRejected) {
            sendStatusResponse(dev.getDevice(), requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return;
        }

        // Collect new data
        byte[] value = requestHandler.handleRead(dev, offset);
        if (value == null) {
            sendStatusResponse(dev.getDevice(), requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return;
        }

        // Send the data
        sendResponseWithData(dev.getDevice(), requestId, 0, value);

        // A response shorter than the MTU ends the transfer
        if (value.length < dev.getMtu()) {
            requestHandler.endTransfer(dev);
        }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        requestHandler.updateMtu(device, mtu);
    }

    public boolean isRunning() {
        return (gattServer != null);
    }
}
