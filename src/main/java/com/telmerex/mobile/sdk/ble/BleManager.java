/*
 * Connects the Android Bluetooth adapter, a GATT server, an advertising stack and a scanning stack
 * to one BleListener. initialize must run first, because it creates every collaborator in order
 * and then registers a broadcast receiver for adapter changes. Each adapter change becomes an
 * AdapterState and a LibEvent that is sent to both roles, and it starts or stops the GATT server
 * and the services. Enabled services decide whether advertising or scanning runs. Found readers
 * that pass the RSSI threshold become sessions, and GATT writes are gathered per session, handed
 * to the listener, and the reply is served back in MTU-sized reads.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.bluetooth.ConnectionListener;
import com.telmerex.mobile.sdk.bluetooth.ConnectionManager;
import com.telmerex.mobile.sdk.bluetooth2.ExchangeBuffer;
import com.telmerex.mobile.sdk.bluetooth2.ReaderDevice;
import com.telmerex.mobile.sdk.bluetooth3.AdvertiseListener;
import com.telmerex.mobile.sdk.bluetooth3.BleAdvertiseCallback;
import com.telmerex.mobile.sdk.bluetooth3.BleScanCallback;
import com.telmerex.mobile.sdk.bluetooth3.ScanListener;
import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.ble2.BleServiceManager;
import com.telmerex.mobile.sdk.ble3.AdapterState;
import com.telmerex.mobile.sdk.ble3.BleConnectionError;
import com.telmerex.mobile.sdk.ble3.BleServiceState;
import com.telmerex.mobile.sdk.ble3.LibEvent;
import com.telmerex.mobile.sdk.gatt.GattRequestHandler;
import com.telmerex.mobile.sdk.gatt.GattServerManager;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;
import com.telmerex.mobile.sdk.plugin.ConnectionError;
import com.telmerex.mobile.sdk.plugin.InterfaceType;
import com.telmerex.mobile.sdk.plugin.PluginException;
import com.telmerex.mobile.sdk.plugin.PowerLevel;

import java.util.UUID;

public class BleManager implements GattRequestHandler, ConnectionListener, AdvertiseListener, ScanListener
{
    /**
     * The three role UUIDs are filled by initUuids and passed to the stacks in initialize.
     */
    private UUID projectUuid;
    private UUID centralUuid;
    private UUID peripheralUuid;
    /**
     * Set in initialize to the high advertising power, in line with the default powerLevel.
     */
    private int initialTxPowerLevel;
    // readers found with a weaker signal than this are not reported
    private int rssi = -70;
    private PowerLevel powerLevel = PowerLevel.High;

    private Context context;
    private BleListener listener;
    private boolean legacyMode;
    private boolean supported;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The raw adapter state handled last, used to drop repeated broadcasts; initialize sets it to
     * Integer.MAX_VALUE so that the first check always proceeds.
     */
    private int lastAdapterState;
    /**
     * isAdapterOn and therefore enableServices and addService go by this value.
     */
    private AdapterState adapterState;

    private GattServerManager gattServer;
    private BleAdvertiseCallback peripheralStack;
    private BleScanCallback centralStack;

    private BleServiceManager serviceManager;
    private ConnectionManager connectionRegistry;

    private void initUuids()
    {
        // The project and peripheral UUIDs are built with address 0 in project id mode, one for
        // each role.
        projectUuid = BleService.buildUuid(0, InterfaceType.BLE_Central, AddressingMode2.ProjectIdMode);
        centralUuid = uuidFromShort(64791);
        peripheralUuid = BleService.buildUuid(0, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode);
    }

    private UUID uuidFromShort(int shortValue)
    {
        try
        {
            // The value is masked to its low 16 bits and written as four hex digits into the
            // Bluetooth base UUID, e.g. 0x180F gives 0000180F-0000-1000-8000-00805F9B34FB; on any
            // failure null is returned.
            return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortValue & 0xFFFF));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /// report new LibEvent state
    private void notifyListener(InterfaceType interfaceType, LibEvent state)
    {
        listener.onStateChanged(interfaceType, state);
    }

    /// check if the bluetooth adapter is available and can be used.
    private boolean isAdapterOn()
    {
        return adapterState == AdapterState.On;
    }

    /// adapter state has changed. May be initiated by the bluetooth adapter
    /// (~ this.checkAdapterState()) or self initiated (~ legacy mode)
    private void onAdapterStateChanged(AdapterState state)
    {
        adapterState = state;
        // Unknown means there is nothing to report, so the transitional TurningOn and TurningOff
        // states and Unknown end without a listener call.
        LibEvent newState = LibEvent.Unknown;

        switch (state)
        {
            case On:
                // An On adapter is only reported ready once the GATT server starts; if the start
                // fails, the adapter is reported as NotSupported.
                newState = gattServer.startServer() ? LibEvent.InitDone : LibEvent.NotSupported;
                break;

            case Off:
                gattServer.closeServer();
                newState = LibEvent.NotActivated;
                break;

            case TurningOn:
                break;

            case TurningOff:
                break;

            case NotSupported:
                newState = LibEvent.NotSupported;
                break;

            case NotAuthorized:
                newState = LibEvent.NotAuthorized;
                break;

            case Unknown:
                break;
        }

        // report to listener
        if (newState == LibEvent.Unknown)
        {
            return;
        }

        // Adapter-level events apply to both roles, so the same event is sent twice, peripheral
        // first.
        notifyListener(InterfaceType.BLE_Peripheral, newState);
        notifyListener(InterfaceType.BLE_Central, newState);
    }

    /// receiver for adapter change
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            String action = intent.getAction();
            if (action == null || !action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                return;
            }

            // The current state is read from the adapter itself rather than from the intent
            // extras.
            checkAdapterState();
        }
    };

    /// check the state of the bluetooth adapter (state has changed)
    private void checkAdapterState()
    {
        int state = bluetoothAdapter.getState();
        // Broadcasts that repeat the last handled state are ignored, so listeners get one event
        // for each real change.
        if (state == lastAdapterState)
        {
            return;
        }

        lastAdapterState = state;
        switch (state)
        {
            case BluetoothAdapter.STATE_ON:
                onAdapterStateChanged(AdapterState.On);
                // Services are enabled after onAdapterStateChanged, because enableServices needs
                // the GATT server that the On branch starts.
                enableServices();
                break;

            case BluetoothAdapter.STATE_OFF:
                // Services are deactivated and the stacks stopped before the Off state resets
                // gattServer, because updateServiceState() does nothing once gattServer is not
                // ready.
                onAdapterOff();
                onAdapterStateChanged(AdapterState.Off);
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                onAdapterStateChanged(AdapterState.TurningOn);
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                onAdapterStateChanged(AdapterState.TurningOff);
                break;

            default:
                onAdapterStateChanged(AdapterState.Unknown);
                break;
        }
    }

    /// determine if bluetooth features are available (device may not support BLE or software and
    ///     is not available at the moment)
    private boolean hasBleFeature()
    {
        // The result is true only when an adapter exists and either the system feature flag is set
        // or a BluetoothManager was obtained.
        boolean result = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!result)
        {
            // feature flag missing: fall back to the presence of the bluetooth manager
            result = bluetoothManager != null;
        }

        result = (bluetoothAdapter != null) && result;
        return result;
    }

    /// enable services. Called on adapter state change
    private void enableServices()
    {
        if (!isAdapterOn())
        {
            return;
        }

        // Enabling goes ahead only when the adapter is On and the GATT server started.
        if (!gattServer.isRunning())
        {
            return;
        }

        serviceManager.enableAll();
    }

    /// manage services on adapter shutdown
    private void onAdapterOff()
    {
        // Services are suspended rather than disabled, and the following calls stop advertising
        // and scanning for roles left without an enabled service.
        serviceManager.suspendServices();
        updateServiceState(InterfaceType.BLE_Peripheral);
        updateServiceState(InterfaceType.BLE_Central);
    }

    /// enable scan/advertising when addressing modes are active. Otherwise disable
    private void updateServiceState(InterfaceType interfaceType)
    {
        // Without a running GATT server the stacks are left as they are, so callers that need them
        // stopped must act before the server closes.
        if (!gattServer.isRunning())
        {
            return;
        }

        // A role runs only while at least one enabled service exists for it: advertising for the
        // peripheral and scanning for the central.
        boolean wantActive = serviceManager.hasEnabledService(interfaceType);
        if (wantActive)
        {
            if (interfaceType == InterfaceType.BLE_Peripheral)
            {
                peripheralStack.startAdvertising();
            }
            else if (interfaceType == InterfaceType.BLE_Central)
            {
                centralStack.startScan();
            }
        }
        else
        {
            if (interfaceType == InterfaceType.BLE_Peripheral)
            {
                peripheralStack.stopAdvertising();
            }
            else if (interfaceType == InterfaceType.BLE_Central)
            {
                centralStack.stopScan();
            }
        }
    }

    /// register a service
    private boolean addService(BleService service) throws PluginException
    {
        boolean adapterActive = this.isAdapterOn();
        // Central services are refused with InterfaceOverload while the scan stack reports a rate
        // limit; peripheral services are never refused here.
        if ((service.getInterfaceType() == InterfaceType.BLE_Central) && centralStack.isRateLimited())
        {
            throw new PluginException(ConnectionError.InterfaceOverload);
        }

        // The service manager is told whether the adapter is on when the service is enabled.
        return serviceManager.enable(service, adapterActive);
    }

    /// remove a service
    private boolean removeService(BleService service)
    {
        // If the manager does not disable the service, false is returned and the stacks are left
        // untouched.
        if (!serviceManager.disable(service))
        {
            return false;
        }

        updateServiceState(service.getInterfaceType());
        return true;
    }

    /// remove services
    private void stopServices()
    {
        // Every service is disabled, and then both roles are reconciled so that advertising and
        // scanning stop.
        serviceManager.disableAll();
        updateServiceState(InterfaceType.BLE_Peripheral);
        updateServiceState(InterfaceType.BLE_Central);
    }

    /// library setup
    public void initialize(Context context, BleListener listener, byte[] challenge, boolean legacyMode) throws PluginException
    {
        this.context = context;
        this.listener = listener;
        this.legacyMode = legacyMode;

        // Integer.MAX_VALUE is not an adapter state, so the first checkAdapterState always acts.
        this.lastAdapterState = Integer.MAX_VALUE;
        this.adapterState = AdapterState.Unknown;
        // The advertising power the peripheral stack starts with, matching powerLevel High.
        this.initialTxPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;

        try
        {
            // The UUIDs must exist before the stacks are configured with them below.
            initUuids();

            bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
            {
                // Without the Bluetooth system service nothing can be built; this exception is
                // caught below and wrapped again as a general error.
                throw new PluginException(ConnectionError.GeneralError, "No Bluetooth Support found");
            }

            // gattServer must exist before the service and connection managers, which are built on
            // it.
            gattServer = new GattServerManager();
            gattServer.initialize(this.context, bluetoothManager, this);
            bluetoothAdapter = bluetoothManager.getAdapter();

            serviceManager = new BleServiceManager(this, gattServer);
            // The challenge bytes are handed to the connection manager along with the GATT server
            // and this manager as its listener.
            connectionRegistry = new ConnectionManager(gattServer, challenge, this);

            peripheralStack = new BleAdvertiseCallback();
            peripheralStack.configure(bluetoothAdapter, this, legacyMode, peripheralUuid, initialTxPowerLevel);

            centralStack = new BleScanCallback();
            centralStack.configure(bluetoothAdapter, this, legacyMode, centralUuid, projectUuid);

            if (this.legacyMode)
            {
                // legacy mode: all BLE parts of the plugin are disabled
                onAdapterStateChanged(AdapterState.Off);
            }
            else
            {
                // In legacy mode supported stays false, so isInterfaceReady always returns false
                // there.
                supported = hasBleFeature();
                if (!supported)
                {
                    onAdapterStateChanged(AdapterState.NotSupported);
                }
                else
                {
                    // Sends the adapter's current state to the listener at once and, if it is
                    // already on, starts the server and the services.
                    checkAdapterState();
                }
            }
        }
        catch (Exception ex)
        {
            // any setup error is reported as a general error
            throw new PluginException(ConnectionError.GeneralError, ex);
        }

        // register receiver
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered only after setup succeeds, because a failure above throws
        // before this point.
        this.context.registerReceiver(stateReceiver, f);
    }

    /// library shutdown
    public void shutdown() throws PluginException
    {
        // Only the services and stacks are stopped here.
        stopServices();
    }

    /// return true when BLE is supported otherwise false
    public boolean isSupported()
    {
        return supported;
    }

    /// return true when the role's mode (advertising or scanning) is on otherwise false
    public boolean isInterfaceReady(InterfaceType interfaceType)
    {
        // When BLE is unsupported, both roles report not ready without asking the stacks.
        if (!supported)
        {
            return false;
        }

        switch (interfaceType)
        {
            case BLE_Peripheral:
                return peripheralStack.isActive();

            case BLE_Central:
                return centralStack.isActive();

            default:
                break;
        }

        return false;
    }

    /// add a service to enable a certain addressing mode
    public boolean addService(long address, InterfaceType interfaceType, AddressingMode2 addressingMode) throws PluginException
    {
        BleService newService = new BleService(address, interfaceType, addressingMode);
        return addService(newService);
    }

    /// remove a service/addressing mode
    public boolean removeService(long address, InterfaceType interfaceType, AddressingMode2 addressingMode) throws PluginException
    {
        // A fresh BleService is built from the same address, interface and mode, so removal
        // depends on how the service manager matches services.
        BleService newService = new BleService(address, interfaceType, addressingMode);
        return removeService(newService);
    }

    /// RSSI connection threshold (signed byte range) applied to found readers
    public void setRssi(int rssi) throws PluginException
    {
        // Values must fit a signed byte, -128 to 127; e.g. -129 throws, while -128 is accepted.
        if ((rssi > 127) || (rssi < -128))
        {
            throw new PluginException(ConnectionError.GeneralError, "RSSI value out of range");
        }

        this.rssi = rssi;
    }

    public int getRssi()
    {
        return rssi;
    }

    /// output power of the advertising, used from its next start
    public boolean setPowerMode(PowerLevel powerLevel)
    {
        // Returns false for a null level or before initialize has created the peripheral stack.
        if ((powerLevel == null) || (peripheralStack == null))
        {
            return false;
        }

        int txPowerLevel;
        switch (powerLevel)
        {
            case UltraLow:
                txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
                break;
            case Low:
                txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
                break;
            case Medium:
                txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
                break;
            default:
                // High, and any other level, maps to the high advertising power.
                txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                break;
        }

        // The stack only stores the level; the stored powerLevel changes only after the stack has
        // been given it.
        peripheralStack.setTxPowerLevel(txPowerLevel);
        this.powerLevel = powerLevel;
        return true;
    }

    public PowerLevel getPowerMode()
    {
        return powerLevel;
    }

    /// connect to BLE device on central mode
    public boolean connectDevice(BluetoothDevice device, int timeoutMillis) throws PluginException
    {
        // Delegates to the connection manager, which needs initialize to have run.
        return this.connectionRegistry.connect(device, timeoutMillis);
    }

    /// disconnect device
    public boolean disconnect(UUID sessionId) throws PluginException
    {
        return this.connectionRegistry.disconnect(sessionId);
    }

    @Override
    public void onAdvertisingResult(boolean wasStarted)
    {
        // A failed advertising start is reported as a general error for the peripheral role.
        notifyListener(InterfaceType.BLE_Peripheral, wasStarted ? LibEvent.Advertising : LibEvent.GeneralError);
    }

    @Override
    public void onAdvertisingStopped()
    {
        notifyListener(InterfaceType.BLE_Peripheral, LibEvent.Idle);
    }


    @Override
    public void onScanStarted(boolean wasStarted)
    {
        // A failed scan start is reported as a general error for the central role.
        notifyListener(InterfaceType.BLE_Central, wasStarted ? LibEvent.Scanning : LibEvent.GeneralError);
    }

    @Override
    public void onScanStopped(boolean wasStopped)
    {
        LibEvent state = wasStopped ? LibEvent.Idle : LibEvent.GeneralError;
        // Every pending connection is aborted whenever scanning stops, whether or not the stop
        // succeeded.
        connectionRegistry.abortAll();
        notifyListener(InterfaceType.BLE_Central, state);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, boolean isTelmerexDevice, SparseArray<byte[]> manufacturerData, int rssi, int txPowerLevel, long timestampMillis)
    {
        // Weaker readers are dropped before any session is made; with the default threshold of
        // -70, a reading of -75 is dropped and -70 is kept.
        if (rssi < this.rssi)
        {
            return;
        }

        // A device that gets no session handle is neither reported nor connected.
        ReaderDevice handle = connectionRegistry.createSession(device, InterfaceType.BLE_Central);
        if (handle == null)
        {
            return;
        }

        // A device already being connected is not reported again; its connection attempt is
        // retried.
        boolean isConnecting = connectionRegistry.isActiveFor(device);
        if (isConnecting)
        {
            connectionRegistry.retryConnect(device);
            return;
        }

        // report to plugin user
        listener.onDeviceDiscovered(handle.getInterfaceType(), manufacturerData, isTelmerexDevice, timestampMillis, rssi, txPowerLevel, handle.getReaderUuid(), device);
    }

    @Override
    public void onSessionCreated(ReaderDevice device)
    {
        listener.onSessionStarted(device.getReaderUuid(), device.getInterfaceType());
    }

    @Override
    public void onSessionLost(ReaderDevice device)
    {
        listener.onSessionEnded(device.getReaderUuid(), device.getInterfaceType());
    }

    @Override
    public void onSessionFailed(ReaderDevice device, BleConnectionError error, String message)
    {
        // Session failures are always reported for the central role, whatever the session's own
        // interface type is.
        listener.onSessionError(device.getReaderUuid(), InterfaceType.BLE_Central, error, message);
    }

    @Override
    public void updateMtu(BluetoothDevice remote, int newMtu)
    {
        ReaderDevice session = connectionRegistry.getSession(remote);
        if (session == null)
        {
            return;
        }

        // The stored MTU later bounds the size of each chunk returned by handleRead.
        session.setMtu(newMtu);
    }

    @Override
    public void reportServiceAdded(UUID serviceUuid, boolean wasAdded)
    {
        BleService service = serviceManager.getService(serviceUuid);
        if (service == null)
        {
            // An unknown service UUID is treated as a failed add, so the listener gets false with
            // a null service.
            wasAdded = false;
        }

        if (wasAdded)
        {
            // A service counts as Enabled only once the GATT server confirms it, and only then are
            // its role's stacks started.
            service.setState(BleServiceState.Enabled);
        }

        // report to application
        listener.onServiceAdded(service, wasAdded);

        if (wasAdded)
        {
            updateServiceState(service.getInterfaceType());
        }
    }

    public void notifyServiceRemoved(BleService service, boolean removed)
    {
        listener.onServiceRemoved(service);
    }

    @Override
    public boolean handleWrite(ReaderDevice session, int offset, byte[] value, boolean complete)
    {
        try
        {
            // Writes are accepted only for a known, Enabled service; otherwise false is returned
            // and nothing is buffered.
            BleService service = serviceManager.getService(session.getServiceUuid());
            if (service == null)
            {
                return false;
            }

            if (service.getState() != BleServiceState.Enabled)
            {
                return false;
            }

            // The session takes the service's role, which later listener calls report for this
            // session.
            session.setInterfaceType(service.getInterfaceType());
            ExchangeBuffer buffer = session.getBuffer();

            if (value != null)
            {
                // Each part is stored at its offset in the session's request buffer; a rejected
                // part fails the whole write.
                if (!buffer.writeRequest(offset, value))
                {
                    return false;
                }
            }

            // more data expected: only collect it
            if (!complete)
            {
                return true;
            }

            // Once the final part arrives, the whole gathered request goes to the listener, and a
            // null reply fails the write.
            byte[] response = listener.onDataReceived(service, buffer.readAllRequest(), session.getReaderUuid());
            if (response == null)
            {
                return false;
            }

            // The reply is stored so that later handleRead calls can serve it in chunks.
            if (!buffer.writeResponse(response))
            {
                return false;
            }

            return true;
        }
        catch (Exception writeEx)
        {
            // Any exception during the write is turned into a failed write rather than passed on.
            return false;
        }
    }

    @Override
    public byte[] handleRead(ReaderDevice session, int offset)
    {
        byte[] response;

        try
        {
            // Reads follow the same service checks as writes and return null when they fail.
            BleService service = serviceManager.getService(session.getServiceUuid());
            if (service == null)
            {
                return null;
            }

            if (service.getState() != BleServiceState.Enabled)
            {
                return null;
            }

            ExchangeBuffer buffer = session.getBuffer();
            // Returns the part of the stored reply that starts at offset, bounded by the session's
            // MTU.
            response = buffer.readResponse(offset, session.getMtu());
        }
        catch (Exception readEx)
        {
            // An exception while reading gives null, like a failed check.
            response = null;
        }

        return response;
    }

    @Override
    public void endTransfer(ReaderDevice session)
    {
        BleService service = serviceManager.getService(session.getServiceUuid());
        if (service == null)
        {
            // For an unknown service the stored reply is left in the buffer and the listener is
            // not told.
            return;
        }

        // The response is read before the buffer is cleared.
        byte[] response = session.getBuffer().readAllResponse();
        session.getBuffer().clearResponse();

        listener.onTransferEnded(service, response, session.getReaderUuid());
    }

    @Override
    public ReaderDevice getSession(BluetoothDevice remote)
    {
        // The GATT layer looks up sessions through the connection manager, the same registry that
        // updateMtu uses.
        return connectionRegistry.getSession(remote);
    }
}
