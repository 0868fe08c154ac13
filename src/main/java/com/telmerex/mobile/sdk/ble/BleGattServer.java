package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.telmerex.mobile.sdk.ble.BleConfig.BleLibMode;
import com.telmerex.mobile.sdk.ble.BleTypes.AttError;
import com.telmerex.mobile.sdk.ble.BleTypes.BleAdapterState;
import com.telmerex.mobile.sdk.ble.BleTypes.BleConnectionState;
import com.telmerex.mobile.sdk.ble.BleTypes.BleServiceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class BleGattServer extends BluetoothGattServerCallback {

    private final static BleLog log = BleLog.getInstance();

    private BluetoothGattServer gattServer;
    private BluetoothManager bluetoothManager;
    private BleAdapterProvider adapterMonitor;
    private BleDeviceTracker deviceTracker;
    private Context context;
    private GattServerListener listener;

    private BleConnectionState connectionState;
    private List<BleService> services;

    private BleCharacteristic lastWriteCharacteristic;
    private BleCharacteristic lastReadCharacteristic;
    private BleService lastReadService;

    // for read and write
    private boolean writeInProgress;
    private boolean longWriteStarted;
    private boolean readInProgress;
    private boolean readAllowed;
    private int readOffset;
    private volatile int readPayloadSize = 22;

    private BleLibMode mode;
    /**
     * One-permit semaphore that allows a single outstanding asynchronous service add:
     * addGattService takes the permit and onServiceAdded gives it back on the handler thread. A
     * second add waits up to 1000 ms for it and then fails.
     */
    private Semaphore operationLock;
    private final Object serverLock;
    private final Object servicesLock;
    private HandlerThread handlerThread;
    private Handler handler;

    public BleGattServer(Context context,
                         BluetoothManager bluetoothManager,
                         BleAdapterProvider adapterMonitor,
                         BleDeviceTracker deviceTracker,
                         GattServerListener listener) {
        gattServer = null;
        this.bluetoothManager = null;
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.adapterMonitor = adapterMonitor;
        this.deviceTracker = deviceTracker;
        serverLock = new Object();
        servicesLock = new Object();
        this.listener = listener;
        // The list is capacity 50 and synchronized per call, but iteration is still guarded by
        // servicesLock.
        services = Collections.synchronizedList(new ArrayList<BleService>(50));

        lastReadService = null;
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        longWriteStarted = false;
        writeInProgress = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;
        operationLock = new Semaphore(1);
        mode = BleLibMode.BleLibModeMaster;
        connectionState = BleConnectionState.BleConnectionStateDisconnected;
        handlerThread = new HandlerThread("com.telmerex.mobile.sdk.plugin.telmerex_reader.ble.ble_lib");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * open the GATT server
     * @throws BleException
     */
    public void open() throws BleException {
        synchronized (serverLock) {
            // Up to five openGattServer attempts; a 100 ms pause follows the third and fourth
            // failed attempts. An exception aborts at once with no retry.
            int counter = 0;

            // we open a new gatt server only if there isn't an open one
            // check if we have a GATT server
            if (gattServer != null) return;
            connectionState = BleConnectionState.BleConnectionStateDisconnected;

            while (null == gattServer) {
                try {
                    gattServer = this.bluetoothManager.openGattServer(context, this);
                } catch (Exception e) {
                    throw new BleException(e);
                }
                counter++;
                if (counter > 4)
                    break;
                else if (counter > 2)
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
            }
            if (null == gattServer)
                throw new BleException("No Gatt Server found");

            // A newly opened server starts empty, so every service must be enabled again to be
            // published.
            gattServer.clearServices();
        }
    }

    /**
     * close the GATT server
     */
    public void close() {
        synchronized (serverLock) {
            if (gattServer == null)
                return;

            try {
                gattServer.close();
            } catch (Exception e) {
            }


            connectionState = BleConnectionState.BleConnectionStateDisconnected;
            readPayloadSize = 22;
            gattServer = null;

        }
    }

    /**
     *
     * @return true if at least one service is enabled.
     */
    public boolean areAllServicesEnabled() {
        synchronized (servicesLock) {
            for (BleService service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled)
                    return true;
            }
            return false;
        }
    }

    /**
     * remove all services from GATT Server
     */
    public void removeAllServices() {
        synchronized (serverLock) {
            synchronized (servicesLock) {
                // UUIDs are copied first because removeService removes from the list being iterated.
                ArrayList<UUID> uuids = new ArrayList<>(services.size());
                for (BleService service : services) {
                    uuids.add(service.getUuid());
                }

                for (UUID id : uuids) {
                    try {
                        removeService(id);
                    } catch (BleException2 e) {
                        // ignored
                    }
                }

            }
        }
    }

    /**
     *
     * @return true if the adapter is on
     */
    public boolean isAdapterOn() {
        if (adapterMonitor.getAdapterState() == BleAdapterState.BleAdapterStateOn)
            return true;
        else return false;
    }


    /**
     * set the Slave or Master mode in the lib
     * @param mode the parameter can be Slave or Master
     */
    public void setMode(BleLibMode mode) {
        this.mode = mode;
    }

    /**
     * reset all service and characteristic buffer
     */
    public void reset() {
        // Clears per-operation state and characteristic buffers; service states and the server
        // stay as they are.
        lastReadService = null;
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        longWriteStarted = false;
        writeInProgress = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;
        connectionState = BleConnectionState.BleConnectionStateDisconnected;
        synchronized (servicesLock) {
            for (BleService service : services) {
                for (BleCharacteristic characteristic : service.getCharacteristics()) {
                    characteristic.reset();
                }
            }
        }
    }

    /**
     * add a BleService to the lib
     * @param service the BleService to add
     * @throws ServiceAlreadyAddedException
     */
    public void addService(BleService service) throws ServiceAlreadyAddedException {
        synchronized (servicesLock) {
            boolean contains = false;
            for (BleService srv : services) {
                if (srv.getUuid().equals(service.getUuid())) {
                    contains = true;
                }
            }

            if (contains)
                throw new ServiceAlreadyAddedException("Service already found.");

            // Only recorded in the list; enableService publishes it to the server.
            service.setState(BleServiceState.ServiceStateAdded);
            services.add(service);
        }
    }

    /**
     * enable a BleService and add it to the GATT Server and client side
     * @param uuid The UUID of the service to enable
     * @return true if the service was successful added
     * @throws BleException
     * @throws ServiceNotFoundException
     * @throws ServiceStateException
     */
    public boolean enableService(UUID uuid) throws BleException, ServiceNotFoundException, ServiceStateException {
        synchronized (serverLock) {
            BleService service = findService(uuid);

            if (service == null)
                throw new ServiceNotFoundException("Service " + uuid + "not found");

            BleServiceState currState = service.getState();
            // Re-enabling an Enabled service adds it to the server again. Enabling and any other
            // state are rejected.
            if (currState == BleServiceState.ServiceStateAdded ||
                    currState == BleServiceState.ServiceStateDisabled ||
                    currState == BleServiceState.ServiceStateEnabled ||
                    currState == BleServiceState.ServiceStateEnabled_BLE_not_ready) {
                // its ok we can continue;
            } else {
                throw new ServiceStateException("Service in wrong state: " + currState);
            }


            // With the adapter off or no server, the service waits in BLE_not_ready, and
            // enableServicesWaitingForAdapter retries it later.
            if (!isAdapterOn()) {
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            if (!isServerOpen()) {
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            return addGattService(service);
        }
    }

    /**
     * disableService disables the service without removing it from the list.
     * @param uuid
     * @return true if the service was successful disabled
     * @throws BleException2
     */
    public boolean disableService(UUID uuid) throws BleException2 {
        synchronized (serverLock) {
            BleService service = findService(uuid);
            if (service == null)
                return false;

            // Marked Disabled even when no server is open; false then means nothing was removed
            // from the server.
            service.setState(BleServiceState.ServiceStateDisabled);


            if (!isServerOpen())
                return false;

            return removeGattService(service);
        }
    }

    /**
     * remove a service from the list
     * @param uuid the id of the service to remove
     * @throws BleException2
     * @throws ServiceNotFoundException
     */
    public void removeService(UUID uuid) throws BleException2 {

        synchronized (serverLock) {
            synchronized (servicesLock) {
                BleService service = findService(uuid);
                if (service == null)
                    throw new ServiceNotFoundException("Service not found");

                // Only Enabled services are on the GATT server; others are just dropped from the list.
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    disableService(uuid);
                }

                services.remove(service);
            }
        }
    }

    /**
     * check if this service has been added in the list. The disable services are added to the
     * list
     * @param uuid the UUID of the service to chek
     * @return true if this service was added in the list
     * @throws BleException2
     */
    public boolean hasService(UUID uuid) throws BleException2 {
        synchronized (servicesLock) {
            if (findService(uuid) == null)
                return false;
            else return true;
        }
    }

    /**
     * stop the library and change the state of enabled services to waiting for the adapter.
     * @throws BleException2
     */
    public void stop() throws BleException2 {
        // Taking and giving back the permit waits up to 1000 ms for an outstanding service add.
        try {
            acquireLock();
            releaseLock();
        } catch (BleException e) {
            // the outstanding add did not finish in time
        }

        synchronized (serverLock) {
            synchronized (servicesLock) {
                for (BleService service : services) {
                    // Removed from the server, then parked in BLE_not_ready so a later
                    // enableServicesWaitingForAdapter re-adds them.
                    if (service.getState() == BleServiceState.ServiceStateEnabled) {
                        disableService(service.getUuid());
                        service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                    }
                }
            }
        }
    }

    /**
     *
     * @return the list of the services
     */
    public List<BleService> getServices() {
        synchronized (servicesLock) {
            // Callers get the live list, not a copy.
            return services;
        }
    }

    /**
     * enable the services that are in the waiting enabled state.
     * @throws BleException2
     */
    public void enableServicesWaitingForAdapter() throws BleException2 {
        synchronized (serverLock) {
            if (!isAdapterOn())
                return;

            // UUIDs are collected under servicesLock and enabled after it is released. Each enable
            // waits for the previous add's onServiceAdded to give back the permit.
            ArrayList<UUID> uuids = new ArrayList<>(10);

            synchronized (servicesLock) {

                for (BleService service : services) {
                    if (service.getState() == BleServiceState.ServiceStateEnabled_BLE_not_ready) {
                        uuids.add(service.getUuid());
                    }
                }
            }

            for (UUID id : uuids) {
                enableService(id);
            }
        }
    }

    /**
     * change the state of the waiting services to enabled
     * @throws BleException2
     */
    public void finishEnablingServices() throws BleException2 {
        ArrayList<BleService> enabledServices = new ArrayList<>(10);

        synchronized (servicesLock) {
            for (BleService service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabling) {
                    service.setState(BleServiceState.ServiceStateEnabled);
                    enabledServices.add(service);
                }
            }
        }

        // Listeners run outside servicesLock, so they may call back into this class.
        for (BleService service : enabledServices) {
            if (listener != null)
                listener.onServiceEnabled(service);
        }
    }


    /**
     * disable all services and clear the list
     * @throws BleException2
     */
    public void disableAllServices() throws BleException2 {
        if (null == gattServer)
            throw new BleException("No Valid GATT Server found");

        ArrayList<BleService> enabledServices = new ArrayList<>(10);
        synchronized (servicesLock) {
            for (BleService service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    enabledServices.add(service);
                }
            }
        }


        for (BleService service : enabledServices) {
            disableService(service.getUuid());
        }

        synchronized (servicesLock) {
            services.clear();
        }
    }

    /**
     * initiate a connection with a device
     * @param bleDevice
     * @return true if the connection was initiated
     * @throws BleException
     */
    public boolean connect(final BleDevice bleDevice) throws BleException {
        boolean result;

        if (null == gattServer)
            throw new BleException("No Valid GATT Server found");

        if (bleDevice == null)
            throw new BleException("No Valid device found");

        if (!bleDevice.isValid())
            throw new BleException("No Valid device found");


        try {
            // autoConnect false asks for a direct connection. The device is tracked as soon as the
            // request is accepted, before the link is up.
            result = gattServer.connect(bleDevice.getDevice(), false);
        } catch (Exception e) {
            throw new BleException(e);
        }

        if (!result)
            throw new BleException("Error while connecting to device.");

        deviceTracker.setConnectedDevice(bleDevice);

        return result;
    }

    /**
     * close the active connection if any
     * @throws BleException
     */
    public void disconnect() throws BleException {
        BleDevice connectedDevice = deviceTracker.getConnectedDevice();
        if (null == gattServer)
            throw new BleException("No Valid GATT Server found");

        if (connectedDevice == null)
            throw new BleException("No Valid device found");

        if (!connectedDevice.isValid())
            throw new BleException("No Valid device found");

        try {
            gattServer.cancelConnection(connectedDevice.getDevice());
        } catch (Exception e) {
            throw new BleException(e);
        }

        // The tracker is cleared right after the cancel request, before any disconnect callback.
        deviceTracker.clearConnectedDevice();
    }

    /**
     * write data to a defined characteristic inside the given service.
     * @param serviceUuid
     * @param characteristicUuid
     * @param data
     * @param offset
     * @return true if the written was successful
     * @throws ServiceNotFoundException
     * @throws ServiceStateException
     * @throws CharacteristicNotFoundException
     */
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data, int offset) throws ServiceNotFoundException, ServiceStateException, CharacteristicNotFoundException {
        BleService service = findService(serviceUuid);
        if (service == null)
            throw new ServiceNotFoundException("Service not found");
        if (service.getState() != BleServiceState.ServiceStateEnabled)
            throw new ServiceStateException("Service in wrong state");

        BleCharacteristic characteristic = null;
        ArrayList<BleCharacteristic> characteristics = service.getCharacteristics();
        for (BleCharacteristic currCharacteristic : characteristics) {
            if (currCharacteristic.getUuid().equals(characteristicUuid)) {
                characteristic = currCharacteristic;
                break;
            }
        }

        if (characteristic == null)
            throw new CharacteristicNotFoundException("Characteristic not found");

        // Uses the same write-then-swap sequence as a completed client write.
        characteristic.write(data, offset);
        characteristic.swapBuffers();

        return true;
    }


    /**
     * check if the GattServer is open
     * @return true if the gattServer is open
     */
    public boolean isServerOpen() {
        if (gattServer == null)
            return false;
        else return true;
    }

    /**
     * clear the cached service and characteristics of the pending operations
     */
    public void clearPendingCharacteristics() {
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        lastReadService = null;
    }

    /**
     *
     * @return the UUID of the actual connected device
     */
    public UUID getDeviceUuid() {
        return deviceTracker.getConnectedDeviceId();
    }

    @Override
    public void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState) {
        // Posted to the handler thread, so state changes are processed in order and off the binder
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    // In slave mode, a disconnect of the tracked device clears the tracker, and a
                    // repeated CONNECTED while already connected is dropped without a listener
                    // call.
                    if (mode == BleLibMode.BleLibModeSlave) {
                        switch (newState) {
                            case BluetoothProfile.STATE_DISCONNECTED: {
                                final BleDevice connectedDevice = deviceTracker.getConnectedDevice();
                                if (connectedDevice != null) {
                                    if (device.equals(connectedDevice.getDevice())) {
                                        deviceTracker.clearConnectedDevice();
                                    }
                                }
                                break;
                            }
                            case BluetoothProfile.STATE_CONNECTED: {
                                if (connectionState == BleConnectionState.BleConnectionStateConnected)
                                    return;
                                break;
                            }
                        }
                    }

                    // While a valid device is tracked, events from other devices are ignored. With
                    // none tracked, any device's event changes the state.
                    final BleDevice connectedDevice = deviceTracker.getConnectedDevice();
                    if (connectedDevice != null) {

                        // only if the mac address of the device is the same we change the state of the connection
                        if (connectedDevice.isValid()) {
                            if (!connectedDevice.getDevice().equals(device))
                                return;
                        }
                    }

                    // A failed status leaves the state unchanged and notifies no one. Other new
                    // states still notify with the unchanged state.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }


                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED: {
                            connectionState = BleConnectionState.BleConnectionStateConnected;
                            break;
                        }
                        case BluetoothProfile.STATE_DISCONNECTED: {
                            connectionState = BleConnectionState.BleConnectionStateDisconnected;
                            readPayloadSize = 22;
                            break;
                        }
                    }

                    if (listener != null)
                        listener.onConnectionStateChanged(connectionState);


                } catch (Exception e) {
                    // Nothing to do
                }
            }
        });
    }

    @Override
    public void onServiceAdded(final int status, final BluetoothGattService service) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // Gives back the permit taken in addGattService, whatever the status.
                        releaseLock();
                    } catch (BleException e) {
                        // Good to have. Add service is an async operation. We wait till adding is finished.
                    }

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }

                    // If the service has left the list meanwhile, findService returns null and the
                    // exception is swallowed, so no listener call is made.
                    BleService foundService;
                    synchronized (servicesLock) {
                        foundService = findService(service.getUuid());
                        foundService.setState(BleServiceState.ServiceStateEnabling);
                    }

                    if (listener != null)
                        listener.onServiceAdded(foundService);
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        });
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device,
                                            int requestId,
                                            int offset,
                                            BluetoothGattCharacteristic characteristic) {
        // Read and write requests run on the binder thread directly, not on the handler thread.
        BleDevice connectedDevice = deviceTracker.getConnectedDevice();

        // without a connected device there is nothing to answer
        if (connectedDevice == null)
            return;

        if (device == null)
            return;

        // Any rejection below sends an ATT error and cancels the connection.
        try {
            // only the connected device may read
            if (!connectedDevice.getDevice().equals(device))
                throw new BleException(AttError.AttErrorInsufficientResources);

            // we get the service of the requested characteristic
            BleService service = findServiceForRead(characteristic.getService().getUuid());

            // No service found for a read request. The service must be added first.
            if (service == null)
                throw new BleException(AttError.AttErrorInvalidHandle);

            if (service.getState() != BleServiceState.ServiceStateEnabled)
                throw new BleException(AttError.AttErrorInvalidHandle);

            BleCharacteristic attachedCharacteristic = findReadCharacteristic(service, characteristic.getUuid());

            // we check the Characteristic valid ?
            if (attachedCharacteristic == null)
                throw new BleException(AttError.AttErrorInvalidHandle);

            // we prepare for long read
            lastReadService = service;
            lastReadCharacteristic = attachedCharacteristic;

            // we check if the offset is bigger then the total data we can read
            if (!isOffsetValid(offset, attachedCharacteristic.getReadLength())) {
                throw new BleException(AttError.AttErrorInvalidOffset);
            }

            // we check if more data remains after this packet
            boolean moreDataInOnePakage = fitsInMtu(offset, attachedCharacteristic.getReadLength());

            // before we start to send the data back we check if the user will allow it
            if (!readInProgress) {
                readInProgress = true;
                readOffset = offset;

                if (listener != null) {
                    readAllowed = listener.onCharacteristicRead(service, attachedCharacteristic, connectedDevice.getId(), readOffset);
                } else {
                    readAllowed = false;
                }
            }

            // if the user doesn't allow the reading we will not send any data back
            if (!readAllowed) {
                // A denied read is answered with success and no data, not an error, so the link
                // stays up.
                sendResponse(requestId, 0, null);
                // the read operation was canceled, now we reset the state machine
                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
                return;
            }

            // we send the data back
            sendResponse(requestId, offset, attachedCharacteristic.getReadDataFrom(offset));

            // if no more data remains we call the complete for the BleService user
            if (!moreDataInOnePakage) {
                if (listener != null) {
                    listener.onCharacteristicReadComplete(service, attachedCharacteristic, connectedDevice.getId(), readOffset);
                }

                // the read operation is complete now we reset the state machine
                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
            }

        } catch (BleException e) {
            sendErrorAndDisconnect(requestId, device, e.getAttError().getValue());
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {

        if (device == null)
            return;

        // With no tracked device, the first writer becomes the tracked device. Requests from any
        // other device are then rejected and that device is disconnected.
        if (deviceTracker.getConnectedDevice() == null)
            deviceTracker.setConnectedBluetoothDevice(device);

        BleDevice connectedDevice = deviceTracker.getConnectedDevice();

        if (connectedDevice == null)
            return;

        BleCharacteristic attachedCharacteristic = null;
        try {

            if (!connectedDevice.getDevice().equals(device))
                throw new BleException(AttError.AttErrorWriteNotPermitted);

            // The service cache is shared by reads and writes. lastReadService also holds the
            // service of a pending prepared write, which onExecuteWrite reports to the listener.
            BleService service = findServiceForRead(characteristic.getService().getUuid());

            if (service == null)
                throw new BleException(AttError.AttErrorInvalidHandle);
            if (service.getState() != BleServiceState.ServiceStateEnabled)
                throw new BleException(AttError.AttErrorInvalidHandle);

            attachedCharacteristic = findWriteCharacteristic(service, characteristic.getUuid());

            if (attachedCharacteristic == null)
                throw new BleException(AttError.AttErrorInvalidHandle);

            lastReadService = service;
            lastWriteCharacteristic = attachedCharacteristic;

            // we check if the Write is prepared
            if (!preparedWrite && writeInProgress) {
                longWriteStarted = false;
                writeInProgress = false;
                // if the write operation is canceled we clear the output buffer to avoid half written buffers
                attachedCharacteristic.reset();
            }

            if (preparedWrite && !longWriteStarted) {
                longWriteStarted = true;
                writeInProgress = true;
            }

            // The fragment must end within capacity. Example: capacity 100, offset 90, 12 bytes
            // gives 102, which is rejected.
            if ((offset + value.length) > attachedCharacteristic.getCapacity())
                throw new BleException(AttError.AttErrorInvalidHandle);

            attachedCharacteristic.write(value, offset);
            // Offset and value are echoed back, as prepared-write fragments require.
            sendResponse(requestId, offset, value);

            // A plain write completes at once. Prepared fragments stay unswapped and unreported
            // until onExecuteWrite.
            if (!preparedWrite && !writeInProgress) {
                attachedCharacteristic.swapBuffers();
                if (listener != null)
                    listener.onCharacteristicWrite(service, attachedCharacteristic, connectedDevice.getId(), offset);
            }

        } catch (BleException e) {
            // A failed write drops any partial write data so it can never be swapped in.
            if (attachedCharacteristic != null) {
                attachedCharacteristic.clearWriteBuffer();
            }

            sendErrorAndDisconnect(requestId, device, e.getAttError().getValue());
        }
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        // descriptor requests are not handled
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device,
                                         int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded,
                                         int offset, byte[] value) {
        // descriptor requests are not handled
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // Cancel, or no pending prepared write, only clears the write flags; nothing is swapped or
        // reported.
        if (!execute) {
            writeInProgress = false;
            longWriteStarted = false;
            return;
        }

        if (!writeInProgress) {
            writeInProgress = false;
            longWriteStarted = false;
            return;
        }

        if (lastWriteCharacteristic == null) {
            writeInProgress = false;
            longWriteStarted = false;
            return;
        }

        try {
            final BleDevice connectedDevice = deviceTracker.getConnectedDevice();

            // if we get this call we can make the write to the char valid
            lastWriteCharacteristic.swapBuffers();
            sendResponse(requestId, 0, null);

            if (listener != null)
                listener.onCharacteristicWrite(lastReadService, lastWriteCharacteristic, connectedDevice.getId(), 0);

        } catch (Exception e) {
            return;
        } finally {
            // reset the write state machine
            writeInProgress = false;
            longWriteStarted = false;
        }
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        readPayloadSize = mtu - 1;
    }


    // Private method
    private boolean isOffsetValid(int offset, int dataSize) {
        // An offset equal to the data size is valid and yields an empty tail; only larger offsets
        // are rejected.
        return offset > dataSize ? false : true;
    }

    // true if data remains after the packet sent from this offset
    private boolean fitsInMtu(int offset, int dataSize) {
        // True when data remains after this packet; readPayloadSize is the read response payload,
        // 22 at the default ATT MTU of 23 and MTU - 1 after a negotiated change. At the default,
        // with 50 bytes: offsets 0 and 22 leave more, offset 44 is the last. With
        // exactly 22 bytes, offset 0 still counts as "more", so completion comes on a second read
        // at offset 22 with an empty tail.
        return (offset + readPayloadSize) <= dataSize ? true : false;
    }

    private void sendResponse(int requestId, int offset, byte[] data) {
        // Always answers the tracked device with status 0 (GATT_SUCCESS), whatever device asked.
        // Callers must have checked that a device is tracked.
        gattServer.sendResponse(deviceTracker.getConnectedDevice().getDevice(), requestId, 0, offset, data);
    }

    /**
     * Clears all per-operation state so the next request starts with no cached read or write. The
     * 100 ms pause lets the error response go out before the link is cancelled. The device tracker
     * is not cleared here.
     */
    private void sendErrorAndDisconnect(int requestId, BluetoothDevice device, int errorCode) {
        lastWriteCharacteristic = null;
        lastReadCharacteristic = null;
        lastReadService = null;
        longWriteStarted = false;
        readInProgress = false;
        writeInProgress = false;
        readAllowed = false;
        readOffset = 0;
        byte[] emptyBuffer = new byte[0];
        gattServer.sendResponse(device, requestId, errorCode, 0, emptyBuffer);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {

        }
        gattServer.cancelConnection(device);
    }

    private BleService findServiceForRead(UUID serviceUuid) {
        if (lastReadService != null && lastReadService.getUuid().equals(serviceUuid)) {
            return lastReadService;
        } else {
            return findService(serviceUuid);
        }
    }

    private BleCharacteristic findWriteCharacteristic(BleService service, UUID characteristicUuid) {

        // A cached characteristic is reused only if it still belongs to the given service;
        // otherwise the list is searched.
        if (lastWriteCharacteristic != null &&
                lastWriteCharacteristic.getUuid().equals(characteristicUuid) &&
                service.getCharacteristics().contains(lastWriteCharacteristic)) {
            return lastWriteCharacteristic;
        }

        return findCharacteristic(service, characteristicUuid);
    }

    private BleCharacteristic findReadCharacteristic(BleService service, UUID characteristicUuid) {

        if (lastReadCharacteristic != null &&
                lastReadCharacteristic.getUuid().equals(characteristicUuid) &&
                service.getCharacteristics().contains(lastReadCharacteristic)) {
            return lastReadCharacteristic;
        }

        return findCharacteristic(service, characteristicUuid);
    }

    /**
     * On success the permit stays held after return until onServiceAdded runs; only a failure
     * releases it here. The service becomes Enabling there and Enabled only in
     * finishEnablingServices.
     */
    private boolean addGattService(final BleService service) throws BleException {
        synchronized (serverLock) {

            acquireLock();

            try {
                BluetoothGattService bluetoothGattService = service.getGattService();

                if (bluetoothGattService == null)
                    throw new BleException("Gatt service is null");

                final boolean result = gattServer.addService(bluetoothGattService);
                if (!result)
                    throw new BleException("Error while add Gatt Service");

                return result;
            } catch (Exception e) {
                releaseLock();
                throw new BleException(e);
            }

        }
    }

    /**
     * Removal is handled synchronously, so the permit is taken and given back within this call.
     * The listener is notified on the handler thread, queued behind earlier posted callbacks.
     */
    private boolean removeGattService(final BleService service) throws BleException {
        synchronized (serverLock) {
            acquireLock();
            try {
                final boolean result = gattServer.removeService(service.getGattService());
                if (!result)
                    throw new BleException("Error during Gatt Service removal");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onServiceRemoved(service);
                    }
                });

                return result;
            } catch (Exception e) {
                throw new BleException(e);
            } finally {
                releaseLock();
            }

        }
    }

    private BleService findService(UUID serviceUuid) {
        synchronized (servicesLock) {
            for (BleService service : services) {
                if (service.getUuid().equals(serviceUuid)) {
                    return service;
                }
            }
        }

        return null;
    }


    private BleCharacteristic findCharacteristic(BleService service, UUID characteristicUid) {
        for (BleCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().equals(characteristicUid))
                return characteristic;
        }

        return null;
    }

    /**
     * Both timeout and interruption surface as BleException.
     */
    private void acquireLock() throws BleException {
        boolean result = false;
        try {
            result = operationLock.tryAcquire(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new BleException("Error while acquire the lock");
        }

        if (!result)
            throw new BleException("Error while acquire the lock");
    }

    /**
     * Semaphore.release never checks that a permit was taken, so each unmatched call adds a permit
     * and lets more than one add run at once.
     */
    private void releaseLock() throws BleException {
        try {
            operationLock.release();
        } catch (Exception e) {
            throw new BleException("Error while release the lock");
        }
    }
}
