/*
 * Connects the SDK to two radio libraries: an NFC host card emulation library and a BLE channel.
 * Calls from the SDK are sent to the matching library by interface source. These cover service
 * add, enable, disable and remove, RSSI and power settings, and BLE connect and disconnect. Each
 * library is created lazily and set up at most once per successful init. Callbacks from both
 * libraries arrive through the HceLibListener and InterfaceListener methods, have their library
 * enums converted to config types, and go either to the state forwarder (status, connect,
 * disconnect, removal, raw data, errors) or to the command handler (APDU processing). setup has to
 * run before any path that reads the three collaborators; initBle, for instance, reads the config
 * provider's secondary buffer.
 */
package com.telmerex.mobile.sdk.apdu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telmerex.mobile.sdk.blechannel.BleChannel;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.ResultCode;
import com.telmerex.mobile.sdk.control.RfException;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.hce.HceException;
import com.telmerex.mobile.sdk.hce.HceLib;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.plugin.ConnectionError;
import com.telmerex.mobile.sdk.plugin.HceLibListener;
import com.telmerex.mobile.sdk.plugin.InterfaceListener;
import com.telmerex.mobile.sdk.plugin.InterfaceType;
import com.telmerex.mobile.sdk.plugin.LibSource;
import com.telmerex.mobile.sdk.channel.LibTypes.LibState;
import com.telmerex.mobile.sdk.plugin.PluginException;
import com.telmerex.mobile.sdk.plugin.PowerLevel;
import com.telmerex.mobile.sdk.util.ByteUtils;

import java.util.UUID;

public class ReaderBridge implements HceLibListener, InterfaceListener {

    /**
     * Used only when creating the HCE library and when initializing the BLE channel.
     */
    private final Context context;

    /**
     * The three collaborators stay null until setup runs. stateListener receives interface state,
     * connection, removal, data and error events. dataHandler decides on and processes APDU
     * commands. configProvider supplies the BLE secondary buffer and decides whether a device
     * removal is published.
     */
    private ReaderEventForwarder stateListener;
    private CommandHandler dataHandler;
    private RfStateManager configProvider;

    /**
     * These are assigned before their init call. If init throws, the field still holds the new but
     * uninitialized instance while its flag stays false, and the next init attempt replaces it.
     */
    private HceLib hceInterface;
    private BleChannel bleInterface;

    /**
     * A flag is true only after its library's init sequence finished without an exception. A
     * failed attempt leaves it false, so every later call that inits lazily tries again with a
     * fresh instance.
     */
    private boolean hceInitialized = false;
    private boolean bleInitialized = false;

    /**
     * Stores the context only; neither library exists until startInterfaces or the first call that
     * inits lazily.
     */
    public ReaderBridge(Context argContext) {
        this.context = argContext;
    }

    /**
     * Must be called before startInterfaces. Otherwise initBle hits the null configProvider,
     * catches the exception and leaves BLE uninitialized without reporting it.
     */
    public void setup(ReaderEventForwarder argStateListener,
            CommandHandler argDataHandler,
            RfStateManager argConfigProvider) {
        this.stateListener = argStateListener;
        this.dataHandler = argDataHandler;
        this.configProvider = argConfigProvider;
    }

    /**
     * Each init is a no-op once it has succeeded, and failures are swallowed, so callers learn the
     * outcome only through isInterfaceEnabled or isBleEnabled. HCE is left deactivated at the end
     * of its init.
     */
    public void startInterfaces() {
        initBle();
        initHce();
    }

    /**
     * Each field is read once into a local before use. The init flags are not reset, so later
     * calls keep using the same stopped instances instead of creating new ones.
     */
    public void stopInterfaces() {
        // stop both interfaces, failures are ignored
        try {
            BleChannel tmpBleInterface = bleInterface;
            if (tmpBleInterface != null)
                tmpBleInterface.stop();
        } catch (Exception ignored) {
        }

        try {
            HceLib tmpHceInterface = hceInterface;
            if (tmpHceInterface != null)
                tmpHceInterface.deactivate();
        } catch (Exception ignored) {
        }
    }

    /**
     * Inits BLE lazily; a channel whose init failed reports false.
     */
    public boolean isBleEnabled() {
        initBle();
        // Short-circuit: isSupported is only called when init succeeded, so a failed init returns
        // false instead of touching the channel.
        return bleInitialized && bleInterface.isSupported();
    }

    /**
     * The value is passed to setRssi. Any exception, including one from an uninitialised channel,
     * gives false.
     */
    public boolean setRssi(int rssi) {
        boolean status = false;
        try {
            initBle();
            this.bleInterface.setRssi(rssi);
            status = true;
        } catch (Exception exc) { }

        return status;
    }

    /**
     * Inits BLE lazily and returns the channel's value directly. Unlike setRssi, nothing is caught
     * here, so any exception from the channel reaches the caller.
     */
    public int getRssi() {
        initBle();
        return this.bleInterface.getRssi();
    }

    /**
     * The result is whatever the channel's setPowerMode reports; no exception is caught.
     */
    public boolean setPowerLevel(PowerLevel powerLevel) {
        initBle();
        return this.bleInterface.setPowerMode(powerLevel);
    }

    /**
     * Inits BLE lazily and returns the channel's current power mode unchanged.
     */
    public PowerLevel getPowerLevel() {
        initBle();
        return this.bleInterface.getPowerMode();
    }

    /**
     * HCE reports whether the service is active. The BLE cases report whether the BLE stack
     * serves the given role. Each case initializes its interface lazily first.
     */
    public boolean isInterfaceEnabled(PluginInterfaceSource argType) {
        switch (argType) {
            case HCE:
                initHce();
                return hceInitialized && hceInterface.isActive();
            case BLE_CENTRAL:
                initBle();
                return bleInitialized
                        && bleInterface.isInterfaceReady(InterfaceType.BLE_Central);
            case BLE_PERIPHERAL:
                initBle();
                return bleInitialized
                        && bleInterface.isInterfaceReady(InterfaceType.BLE_Peripheral);
            default:
                // not implemented
                return false;
        }
    }

    /**
     * For HCE, a failed init throws RfException with ACTIVATE_INTERFACE_ERROR, while an
     * HceException from the library only yields false. BLE services are not registered here; the
     * channel's addService is called from enableService. UNKNOWN and any other source give false.
     */
    public boolean addService(long argId, AddressingMode2 argMode,
            PluginInterfaceSource argInterface)
            throws RfException {
        boolean success = false;

        // convert addressing mode to library mode
        com.telmerex.mobile.sdk.plugin.AddressingMode2 prevInterfaceMode = toLibIdMode(
                argMode);

        switch (argInterface) {
            case HCE:
                initHce();
                if (hceInitialized) {
                    try {
                        success = hceInterface.addService(argId,
                                prevInterfaceMode);
                    } catch (HceException e) {
                    }
                } else {
                    throw new RfException(
                            ResultCode.ACTIVATE_INTERFACE_ERROR,
                            "Unable to init NFC-HCE interface");
                }
                break;
            case BLE_PERIPHERAL:
            case BLE_CENTRAL:
                // nothing to activate for BLE, considered a success
                success = true;
                break;
            default:
                // not implemented
                success = false;
                break;
        }

        return success;
    }

    /**
     * For HCE, this enables a service that the library already knows. For BLE, the service is
     * registered on the channel with the role taken from the source. A BLE init failure throws,
     * but an HCE init failure returns false.
     */
    public boolean enableService(long argId, AddressingMode2 argMode,
            PluginInterfaceSource argInterface)
            throws RfException {
        boolean success = false;

        // convert addressing mode to library mode
        com.telmerex.mobile.sdk.plugin.AddressingMode2 prevInterfaceMode = toLibIdMode(
                argMode);

        // Unlike addService, a failed HCE init here returns false instead of throwing.
        switch (argInterface) {
            case HCE:
                initHce();
                if (hceInitialized) {
                    try {
                        success = hceInterface.enableService(argId, prevInterfaceMode);
                    } catch (HceException e) {
                    }
                } else {
                    return false;
                }
                break;
            case BLE_PERIPHERAL:
                initBle();
                if (bleInitialized) {
                    try {
                        // A PluginException is translated, not swallowed. InterfaceOverload
                        // becomes INTERFACE_OVERLOAD; any other error becomes
                        // ACTIVATE_INTERFACE_ERROR. The original exception is not attached.
                        success = bleInterface.addService(argId, InterfaceType.BLE_Peripheral,
                                        prevInterfaceMode);
                    } catch (PluginException e) {
                        if (e.getError() == ConnectionError.InterfaceOverload) {
                            throw new RfException(
                                    ResultCode.INTERFACE_OVERLOAD,
                                    "BLE Peripheral interface is started too frequently");
                        } else {
                            throw new RfException(
                                    ResultCode.ACTIVATE_INTERFACE_ERROR,
                                    "Activation on BLE Peripheral interface failed");
                        }
                    }
                } else {
                    throw new RfException(
                            ResultCode.ACTIVATE_INTERFACE_ERROR,
                            "Unable to init BLE interface");
                }
                break;
            case BLE_CENTRAL:
                initBle();
                if (bleInitialized) {
                    try {
                        // Same mapping as the peripheral case. Only the role and the error message
                        // differ.
                        success = bleInterface.addService(argId, InterfaceType.BLE_Central,
                                        prevInterfaceMode);
                    } catch (PluginException e) {
                        if (e.getError() == ConnectionError.InterfaceOverload) {
                            throw new RfException(
                                    ResultCode.INTERFACE_OVERLOAD,
                                    "BLE Central interface is started too frequently");
                        } else {
                            throw new RfException(
                                    ResultCode.ACTIVATE_INTERFACE_ERROR,
                                    "Activation on BLE Central interface failed");
                        }
                    }
                } else {
                    throw new RfException(
                            ResultCode.ACTIVATE_INTERFACE_ERROR,
                            "Unable to init BLE interface");
                }
                break;
            default:
                // not implemented
                success = false;
                break;
        }

        return success;
    }

    /**
     * Only HCE is handled, and it is not initialized here. If HCE was never initialized, the
     * result is false and no library is created. Both BLE sources fall into the default case and
     * give false.
     */
    public boolean disableService(long argId, AddressingMode2 argMode,
            PluginInterfaceSource argInterface) {
        boolean success = false;

        // convert addressing mode to library mode
        com.telmerex.mobile.sdk.plugin.AddressingMode2 prevInterfaceMode = toLibIdMode(
                argMode);

        switch (argInterface) {
            case HCE:
                if (hceInitialized) {
                    try {
                        success = hceInterface.disableService(argId,
                                prevInterfaceMode);
                    } catch (HceException e) {
                    }
                } else {
                    return false;
                }
                break;
            default:
                // not implemented
                success = false;
                break;
        }

        return success;
    }

    /**
     * Also removes the HCE service. For BLE, a PluginException from removeService
     * yields false instead of being thrown.
     */
    public boolean removeService(long argId, AddressingMode2 argMode,
            PluginInterfaceSource argInterface) {
        boolean success = false;

        // convert addressing mode to library mode
        com.telmerex.mobile.sdk.plugin.AddressingMode2 prevInterfaceMode = toLibIdMode(
                argMode);

        // The BLE cases undo the channel registration that enableService made for the same role.
        // An HceException in the HCE case is swallowed and leaves success false.
        switch (argInterface) {
            case BLE_PERIPHERAL:
                initBle();
                if (bleInitialized) {
                    try {
                        success = bleInterface.removeService(argId, InterfaceType.BLE_Peripheral,
                                        prevInterfaceMode);
                    } catch (PluginException e) {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            case BLE_CENTRAL:
                initBle();
                if (bleInitialized) {
                    try {
                        success = bleInterface.removeService(argId, InterfaceType.BLE_Central,
                                        prevInterfaceMode);
                    } catch (PluginException e) {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            case HCE:
                initHce();
                if (hceInitialized) {
                    try {
                        success = hceInterface.removeService(argId,
                                prevInterfaceMode);
                    } catch (HceException e) {
                    }
                } else {
                    return false;
                }
                break;
            default:
                // not implemented
                success = false;
                break;
        }

        return success;
    }

    /**
     * BLE is not initialized here; the channel must already exist from startInterfaces or an
     * earlier BLE call. The device comes from the scan report and the timeout is passed on
     * unchanged. Only a PluginException becomes false; other exceptions propagate.
     */
    public boolean connectBle(ReaderReport argScanResult,
            int argTimeoutMillis) {
        boolean success = false;
        try {
            success = bleInterface.connect(argScanResult.getDevice(),
                        argTimeoutMillis);
        } catch (PluginException e) {
            success = false;
        }

        return success;
    }

    // helper to init HCE
    // initializes only once
    private void initHce() {
        // The callback is set before init runs, so the library has its listener from the start.
        // The flag is set before deactivate. If deactivate throws, the catch resets the flag, and
        // the whole init counts as failed and is retried with a new instance on the next call.
        try {
            if (!hceInitialized) {
                hceInterface = new HceLib(context);
                hceInterface.setCallback(this);
                hceInterface.init();
                hceInitialized = true;
                // disable it immediately
                hceInterface.deactivate();
            }
        } catch (Exception e) {
            hceInitialized = false;
        }
    }

    // helper to init BLE
    // initializes only once
    private void initBle() {
        // This bridge is passed as the channel's listener, together with the config provider's
        // secondary buffer. Any exception, including one from a null configProvider, leaves the
        // flag false.
        try {
            if (!bleInitialized) {
                bleInterface = new BleChannel();
                bleInterface.init(context, this,
                        configProvider.getSecondaryBuffer());
                bleInitialized = true;
            }
        } catch (Exception e) {
            bleInitialized = false;
        }
    }

    /**
     * Like connectBle, relies on a BLE channel created earlier. A PluginException is reported
     * as false.
     */
    public boolean disconnectBle(UUID argUuid) {
        boolean success = false;
        try {
            success = bleInterface.disconnect(argUuid);
        } catch (PluginException e) {
            success = false;
        }

        return success;
    }

    /**
     * Only the HCE source is acted on; the other sources do nothing. HCE is never initialized
     * here, so this call cannot create the library.
     */
    public void forwardHceData(PluginInterfaceSource argType, long argId,
            AddressingMode2 argIdMode, UUID argUuid, byte[] apdu) {
        // convert addressing mode to library mode
        com.telmerex.mobile.sdk.plugin.AddressingMode2 prevInterfaceMode = toLibIdMode(
                argIdMode);
        // forward data to apdu sender
        if (argType == PluginInterfaceSource.HCE) {
            // The flag is captured before the send. When HCE is not initialized, the APDU is still
            // given to any instance left by a failed init, and it also goes to finishCommand.
            // finishCommand gets the unconverted config addressing mode, while the library gets
            // the converted one.
            boolean initHce = !hceInitialized;
            if (hceInterface != null)
                hceInterface.sendApdu(argId, prevInterfaceMode,
                        apdu);
            // pass data to the command handler when the HCE interface was not
            // initialized
            if (initHce)
                dataHandler.finishCommand(argId, argIdMode, argType, argUuid, apdu);
        }
    }

    /*
     * convert discovery source (NFC, BLE) to interface type (HCE,
     * BLE_CENTRAL...)
     */
    private PluginInterfaceSource toDeviceFromSource(
            LibSource argType) {
        // A BLE library source always maps to BLE_PERIPHERAL. So the source-based callbacks
        // (onLibStatus, removeDevice, connect, disconnect, canProcess, sendData, receiveData)
        // never report BLE_CENTRAL; only the interface-based callbacks can do that.
        PluginInterfaceSource type;
        switch (argType) {
            case LibSourceHce:
                type = PluginInterfaceSource.HCE;
                break;
            case LibSourceBle:
                type = PluginInterfaceSource.BLE_PERIPHERAL;
                break;
            default:
                type = PluginInterfaceSource.UNKNOWN;
                break;
        }
        return type;
    }

    /**
     * Unlike the source mapping, this one tells central from peripheral, because InterfaceType
     * carries the role. Any other type becomes UNKNOWN.
     */
    private PluginInterfaceSource toDeviceFromInterface(InterfaceType argType) {
        PluginInterfaceSource type;
        switch (argType) {
            case NFC_HCE:
                type = PluginInterfaceSource.HCE;
                break;
            case BLE_Peripheral:
                type = PluginInterfaceSource.BLE_PERIPHERAL;
                break;
            case BLE_Central:
                type = PluginInterfaceSource.BLE_CENTRAL;
                break;
            default:
                type = PluginInterfaceSource.UNKNOWN;
                break;
        }
        return type;
    }

    /*
     * convert library state to interface state
     */
    private InterfaceState toInterfaceState(
            LibState argStatus) {
        // Each library state maps to the config state of the same name. LibStateUnknown and any
        // state not listed fall through to InterfaceStateUnknown.
        switch (argStatus) {
            case LibStateConnected:
                return InterfaceState.InterfaceStateConnected;
            case LibStateDisabled:
                return InterfaceState.InterfaceStateDisabled;
            case LibStateDisconnected:
                return InterfaceState.InterfaceStateDisconnected;
            case LibStateEnabled:
                return InterfaceState.InterfaceStateEnabled;
            case LibStateErrorGeneral:
                return InterfaceState.InterfaceStateErrorGeneral;
            case LibStateErrorNotActivated:
                return InterfaceState.InterfaceStateErrorNotActivated;
            case LibStateErrorNotSupported:
                return InterfaceState.InterfaceStateErrorNotSupported;
            case LibStateInitDone:
                return InterfaceState.InterfaceStateInitDone;
            case LibStateUnknown:
            default:
                return InterfaceState.InterfaceStateUnknown;
        }
    }

    /**
     * The result starts as MobileAppIdMode, so any config mode other than the two listed keeps
     * that value. For example, Unknown converts to MobileAppIdMode. A null mode throws
     * NullPointerException at the switch.
     */
    private com.telmerex.mobile.sdk.plugin.AddressingMode2 toLibIdMode(
            AddressingMode2 argMode) {
        com.telmerex.mobile.sdk.plugin.AddressingMode2 tmpMode = com.telmerex.mobile.sdk.plugin.AddressingMode2.MobileAppIdMode;
        switch (argMode) {
            case MobileAppIdMode:
                tmpMode = com.telmerex.mobile.sdk.plugin.AddressingMode2.MobileAppIdMode;
                break;
            case ProjectIdMode:
                tmpMode = com.telmerex.mobile.sdk.plugin.AddressingMode2.ProjectIdMode;
                break;
        }

        return tmpMode;
    }

    /**
     * Library modes other than the two listed become Unknown. A round trip is therefore not
     * lossless: config Unknown goes to library MobileAppIdMode and comes back as MobileAppIdMode.
     */
    private AddressingMode2 toConfigIdMode(
            com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode) {
        AddressingMode2 tmpMode = AddressingMode2.Unknown;
        switch (argMode) {
            case MobileAppIdMode:
                tmpMode = AddressingMode2.MobileAppIdMode;
                break;
            case ProjectIdMode:
                tmpMode = AddressingMode2.ProjectIdMode;
                break;
        }

        return tmpMode;
    }

    /**
     * A library status update is published as an interface state for the source's mapped type; for
     * BLE that type is always BLE_PERIPHERAL.
     */
    @Override
    public void onLibStatus(LibSource argLibrarySource,
            LibState argStatus) {
        PluginInterfaceSource tmpType = toDeviceFromSource(argLibrarySource);
        InterfaceState tmpSt = toInterfaceState(argStatus);
        // publish the interface state
        stateListener.onInterfaceState(tmpType, tmpSt);
    }

    @Override
    public void removeDevice(LibSource argSource, UUID argId) {
        PluginInterfaceSource tmpType = toDeviceFromSource(argSource);
        if (configProvider.releaseInterface(tmpType, argId)) {
            stateListener.onDeviceRemoved(tmpType, argId);
        }
    }

    @Override
    public void connect(LibSource argSource,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode) {
        PluginInterfaceSource tmpType = toDeviceFromSource(argSource);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);
        stateListener.onConnected(argTransactionId, tmpMode, tmpType);
    }

    @Override
    public void disconnect(LibSource argSource,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode) {
        PluginInterfaceSource tmpType = toDeviceFromSource(argSource);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);
        stateListener.onDisconnected(argTransactionId, tmpMode, tmpType);
    }

    @Override
    public boolean canProcess(LibSource argSource,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode,
            UUID argId) {
        PluginInterfaceSource tmpType = toDeviceFromSource(argSource);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);

        return dataHandler.canProcess(argTransactionId, tmpMode, tmpType, argId);
    }

    @Override
    public void sendData(LibSource argSource,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode,
            byte[] apdu, UUID argId) {
        PluginInterfaceSource tmpType = toDeviceFromSource(argSource);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);

        dataHandler.processCommand(argTransactionId, tmpMode, tmpType, argId, apdu);
    }

    @Override
    public void receiveData(LibSource argSource,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode,
            byte[] apdu, UUID argId) {
        PluginInterfaceSource tmpType = toDeviceFromSource(argSource);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);

        dataHandler.finishCommand(argTransactionId, tmpMode, tmpType, argId, apdu);
    }

    @Override
    public void onInterfaceConnected(UUID argDeviceId, InterfaceType argInterface) {
    }

    @Override
    public void onInterfaceDisconnected(UUID argDeviceId, InterfaceType argInterface) {
        PluginInterfaceSource tmpType = toDeviceFromInterface(argInterface);
        if (configProvider.releaseInterface(tmpType, argDeviceId)) {
            stateListener.onDeviceRemoved(tmpType, argDeviceId);
        }
    }

    @Override
    public void onInterfaceStatus(InterfaceType argInterface,
            LibState argStatus) {
        PluginInterfaceSource tmpType = toDeviceFromInterface(argInterface);
        InterfaceState tmpSt = toInterfaceState(argStatus);
        // publish the interface state
        stateListener.onInterfaceState(tmpType, tmpSt);
    }

    @Override
    public void startInterface(InterfaceType argInterface,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode) {
        PluginInterfaceSource tmpType = toDeviceFromInterface(argInterface);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);
        stateListener.onConnected(argTransactionId, tmpMode, tmpType);
    }

    @Override
    public void stopInterface(InterfaceType argInterface,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode) {
        PluginInterfaceSource tmpType = toDeviceFromInterface(argInterface);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);
        stateListener.onDisconnected(argTransactionId, tmpMode, tmpType);
    }

    @Override
    public byte[] transmit(InterfaceType argInterface,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode,
            byte[] argApdu, UUID argDeviceId) {
        PluginInterfaceSource tmpType = toDeviceFromInterface(argInterface);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);

        return dataHandler.processCommand(argTransactionId, tmpMode, tmpType, argDeviceId, argApdu);
    }

    @Override
    public void receive(InterfaceType argInterface,
            long argTransactionId, com.telmerex.mobile.sdk.plugin.AddressingMode2 argMode,
            byte[] argApdu, UUID argDeviceId) {
        PluginInterfaceSource tmpType = toDeviceFromInterface(argInterface);
        AddressingMode2 tmpMode = toConfigIdMode(argMode);
        dataHandler.finishCommand(argTransactionId, tmpMode, tmpType, argDeviceId, argApdu);
    }

    @Override
    public void onDataReceived(InterfaceType argSource, byte[] argData,
            boolean argIsComplete, long argTimestamp,
            int argRssi, int argTxPowerLevel, UUID argDeviceId, BluetoothDevice argDevice) {
        PluginInterfaceSource tmpType = toDeviceFromInterface(argSource);

        // Data, timestamp, RSSI, transmit power and device are passed on unchanged; only the
        // interface type is converted.
        stateListener.onDataReceived(argData, argIsComplete, argTimestamp, argRssi, argTxPowerLevel, argDeviceId, argDevice, tmpType);
    }

    @Override
    public void onError(ConnectionError argError, String
            argDescription, UUID argDeviceId, InterfaceType argSource) {

        PluginInterfaceSource tmpType = toDeviceFromInterface(argSource);

        // resolve error code from ble lib to configuration error code
        SdkStatus2 status = null;
        if (argError == ConnectionError.Timeout) {
            status = ByteUtils.describeError(
                    ResultCode.CONNECTION_FAILED_TIMEOUT, argDescription);
        } else if (argError == ConnectionError.AbortedByApp) {
            status = ByteUtils.describeError(
                    ResultCode.CONNECTION_FAILED_ABORTED_BY_APP,
                    argDescription);
        } else {
            status = ByteUtils.describeError(ResultCode.GENERAL_ERROR, "");
        }

        // handle error
        stateListener.onError(status, tmpType, argDeviceId);
    }
}
