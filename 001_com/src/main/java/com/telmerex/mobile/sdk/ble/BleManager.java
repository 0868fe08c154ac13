/*
 * Maps numeric service ids and addressing modes to GATT service UUIDs, drives the BLE engine's
 * service lifecycle through those UUIDs, and turns engine callbacks into ReaderChannel
 * notifications. initialize must run first: it creates the engine and the project and mobile app
 * template UUIDs, and until it succeeds the service and data calls do nothing and return false.
 * The UUID layout depends on shared state, the current mode and the addressing mode, which
 * buildUuid writes into the third UUID group. When the engine confirms the requested mode,
 * onModeChanged rebuilds every registered service UUID. Callbacks recover the service id and
 * addressing mode from a UUID with extractId and extractIdMode.
 */
package com.telmerex.mobile.sdk.ble;

import static com.telmerex.mobile.sdk.channel.LibTypes.AddressingMode.MobileAppIdMode;
import static com.telmerex.mobile.sdk.channel.LibTypes.AddressingMode.ProjectIdMode;

import android.content.Context;
import android.os.Build;

import com.telmerex.mobile.sdk.ble.BleConfig.BleLibMode;
import com.telmerex.mobile.sdk.ble.BleConfig.BlePowerLevel;
import com.telmerex.mobile.sdk.ble.BleTypes.BleServiceState;
import com.telmerex.mobile.sdk.ble.BleTypes.BleState;
import com.telmerex.mobile.sdk.channel.LibTypes;
import com.telmerex.mobile.sdk.channel.LibTypes.LibState;
import com.telmerex.mobile.sdk.channel.ReaderChannel;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Class BleManager
 * <p/>
 * Manages the BLE services of the BLE engine and forwards BLE events to the reader channel listener.
 *
 */

 @SuppressWarnings("unused")
 final public class BleManager implements BleEventListener2 {

    private static final BleLog logger = BleLog.getInstance();
    /**
     * Passed as the source argument on every listener call, so the channel can tell these events
     * apart from those of other libraries.
     */
    private static final LibTypes.LibSource librarySource = LibTypes.LibSource.LibSourceBle;

    // application context
    private final Context context;

    // ble engine
    private BleLibEngine ble;

    // ble config mode
    private BleConfig.BleLibMode mode;

    // initialization flag
    private boolean initialized = false;

    /**
     * The same two characteristic UUIDs are used in every service, so services differ only by
     * their service UUID.
     */
    private final UUID writeCharacteristicUuid;
    private final UUID readCharacteristicUuid;

    /**
     * Set only through setListener, which rejects null; every callback checks for null, so events
     * before a listener is set are dropped.
     */
    private ReaderChannel listener = null;

    /**
     * Groups two, four and five are the same for every service UUID; only the first group (the id)
     * and the third group (mode codes) vary.
     */
    private String uuidPart2 = "0001";
    private String masterModeCode = "11";
    private String slaveModeCode = "10";
    private String projectIdCode = "00";
    private String mobileAppIdCode = "10";
    /**
     * The initial value is overwritten by each buildUuid call, which writes a two-digit mode code
     * followed by a two-digit addressing code.
     */
    private String uuidPart3 = slaveModeCode + projectIdCode;
    private String uuidPart4 = "8000";
    private String uuidPart5 = "E83935499F35";

    /**
     * onModeChanged accepts only this mode; any other mode the engine reports is ignored.
     */
    private BleConfig.BleLibMode requestedMode;
    private BleTypes.BleState bleState;

    /**
     * Template UUIDs built with id 0 and handed to the engine and its services; both are rebuilt
     * when the mode changes.
     */
    private UUID projectServiceUuid;
    private UUID mobileAppServiceUuid;


    /**
     * Remembers whether Enabled was the last radio state sent, so Enabled and Disabled are each
     * reported once per transition rather than on every engine state.
     */
    private boolean radioEnabled = false;


    public BleManager(Context mContext)
    {
        context = mContext;
        // Until the engine confirms a mode through onModeChanged, every UUID carries the master
        // code "11", even when slave mode was requested.
        mode = BleLibMode.BleLibModeMaster;
        writeCharacteristicUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
        readCharacteristicUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
        bleState = BleState.BleStateUnknown;
    }


    // public interface
    // ------------------------------------------------
    public void initialize(BleLibMode requestedMode) throws BleManagerException
    {
        this.requestedMode = requestedMode;
        // On API levels below 18 nothing more happens and no exception is thrown; initialized
        // stays false and no engine is created.
        bleState = BleState.BleStateUnknown;

        // check api level
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // ble is not supported
            initialized = false;
        }
        else
        {
            // Only BleException2 is caught here; a BleManagerException from buildUuid propagates
            // out of initialize, leaving initialized unchanged.
            try
            {
                // Build serviceUuid for project
                projectServiceUuid = buildUuid(0, ProjectIdMode);

                // Build serviceUuid for mobile app
                mobileAppServiceUuid = buildUuid(0, MobileAppIdMode);

                //Create Ble engine
                ble = new BleLibEngine(context, this);

                // initialize template uuid
                ble.setTemplateUuid(projectServiceUuid);
                // The switch to the requested mode is reported back through onModeChanged, which
                // then rebuilds the UUIDs with the right mode code.
                ble.setMode(this.requestedMode);

                initialized = true;
            }
            catch (BleException2 ex)
            {
                // If setMode fails after the engine was created, ble stays non-null, but isActive
                // still returns false because initialized is false.
                initialized = false;
            }
        }
    }

    public void release() throws BleManagerException
    {
        // Without an engine (before initialize, on API levels below 18, or on a second call), the
        // resulting exception is wrapped into BleManagerException. initialized is reset once the
        // engine is released.
        try
        {
            // release library components
            ble.release();

            // clear variables
            ble = null;
            initialized = false;
        }
        catch (Exception ex)
        {
            throw new BleManagerException("Error during Ble Lib release", ex);
        }
    }

    /**
     * Both conditions are required: an engine that reports active is ignored if initialization did
     * not finish.
     */
    public boolean isActive()
    {
        if (ble == null)
        {
            return false;
        }
        else
        {
            return ble.isActive() && initialized;
        }
    }

    /**
     * Reports the engine's mode, not the mode field; without an engine it returns slave, although
     * the field starts as master.
     */
    public BleLibMode getMode()
    {
        if (ble == null)
        {
            return BleLibMode.BleLibModeSlave;
        }

        return ble.getMode();
    }

    public void setRssi(int rssi) throws BleManagerException
    {
        // Accepted range is -128 to 127, the signed byte range; without an engine a valid value is
        // checked and then discarded.
        if ((rssi > 127) || (rssi < -128))
        {
            throw new BleManagerException("RSSI value out of range");
        }

        if (ble != null)
        {
            ble.setRssi(rssi);
        }
    }

    public int getRssi()
    {
        if (ble == null)
        {
            // Fixed fallback returned when no engine exists; it is not a measured value.
            return -70;
        }

        return ble.getRssi();
    }

    /**
     * Returns false both when there is no engine and when the engine throws; the cause is not
     * reported.
     */
    public boolean setPowerMode(BlePowerLevel powerLevel)
    {
        boolean success = false;

        if (ble != null)
        {
            try
            {
                ble.setPowerMode(powerLevel);
                success = true;
            }
            catch (Exception ex)
            {
                success = false;
            }
        }

        return success;
    }

    /**
     * Runtime exceptions pass through unchanged, including the one from the null engine before
     * initialize; checked ones are wrapped.
     */
    public BlePowerLevel getPowerMode() throws BleManagerException
    {
        try
        {
            return ble.getPowerMode();
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new BleManagerException(ex);
        }
    }

    /**
     * Returns false for null and keeps the old listener, so a listener cannot be cleared once set.
     */
    public boolean setListener(ReaderChannel newListener)
    {
        if (newListener == null)
        {
            return false;
        }

        listener = newListener;
        return true;
    }

    /**
     * Synchronized with the service methods, so stopping cannot interleave with adding, removing,
     * starting or stopping a service.
     */
    public synchronized void stop()
    {
        if (ble != null)
        {
            ble.stop();
        }
    }


    // ------------------------------------------------
    // Ble services
    // ------------------------------------------------
    public synchronized boolean addService(long serviceId, LibTypes.AddressingMode serviceMode)
            throws BleManagerException
    {
        // The UUID is built before the initialized check, so an unsupported mode throws even when
        // the manager is not initialized.
        try
        {
            UUID serviceUuid;

            // create service serviceUuid
            serviceUuid = buildUuid(serviceId, serviceMode);

            // create characteristics
            if (initialized)
            {
                // Each service gets one write-only and one read-only characteristic; the read one
                // is the target of setServiceData.
                final BleCharacteristic writeChar = new BleCharacteristic(250,
                        writeCharacteristicUuid,
                        serviceUuid,
                        BleTypes.BleAccess.BleAccessWriteOnly);

                final BleCharacteristic readChar = new BleCharacteristic(250,
                        readCharacteristicUuid,
                        serviceUuid,
                        BleTypes.BleAccess.BleAccessReadOnly);

                final ArrayList<BleCharacteristic> characteristics = new ArrayList<BleCharacteristic>(2);
                characteristics.add(writeChar);
                characteristics.add(readChar);

                // add service
                switch (serviceMode)
                {
                    // The third argument selects the template UUID matching the service's
                    // addressing mode.
                    case MobileAppIdMode:
                        ble.addService(serviceUuid, characteristics, mobileAppServiceUuid);
                        break;

                    case ProjectIdMode:
                        ble.addService(serviceUuid, characteristics, projectServiceUuid);
                        break;
                    // buildUuid rejects every mode but these two, so this branch only mirrors the
                    // project case.
                    default:
                        ble.addService(serviceUuid, characteristics, projectServiceUuid);
                        break;

                }
            }
        }
        catch (ServiceAlreadyAddedException ex)
        {
            throw new ServiceAlreadyExistsException("Service already exists", ex);
        }
        catch (BleException2 ex)
        {
            throw new BleManagerException("Failed to add service", ex);
        }
        catch (ServiceAddException ex)
        {
            throw new BleManagerException("Failed to add service", ex);
        }

        // false means initialize has not succeeded and no service was added; no exception is
        // thrown in that case.
        return initialized;
    }

    /**
     * Engine lookup and state failures become distinct BleManagerException types, so callers can
     * tell a missing service from one in the wrong state.
     */
    public synchronized boolean removeService(long serviceId, LibTypes.AddressingMode serviceMode)
            throws BleManagerException
    {
        try
        {
            // remove service
            if (initialized)
            {
                final UUID serviceUuid = buildUuid(serviceId, serviceMode);
                ble.removeService(serviceUuid);
            }
        }
        catch (ServiceNotFoundException ex)
        {
            throw new ServiceLookupException("Service not found", ex);
        }
        catch (ServiceStateException ex)
        {
            throw new ServiceWrongStateException("Service has wrong state", ex);
        }
        catch (BleException2 ex)
        {
            throw new BleManagerException("Error", ex);
        }

        return initialized;
    }

    /**
     * buildUuid runs outside the try, so its BleManagerException reaches the caller directly;
     * engine errors are translated below.
     */
    public synchronized boolean startService(long serviceId, LibTypes.AddressingMode serviceMode)
            throws BleManagerException
    {
        // create serviceUuid
        final UUID serviceUuid = buildUuid(serviceId, serviceMode);

        // start service
        try
        {
            if (!initialized)
            {
                return false;
            }

            return ble.startService(serviceUuid);
        }
        catch (ServiceNotFoundException ex)
        {
            throw new ServiceLookupException("Service not found", ex);
        }
        catch (ServiceStateException ex)
        {
            throw new ServiceWrongStateException("Service has wrong state", ex);
        }
        catch (BleException2 ex)
        {
            throw new BleManagerException("Error", ex);
        }
    }

    /**
     * Returns false without touching the engine when not initialized; otherwise the engine's
     * result is returned unchanged.
     */
    public synchronized boolean stopService(long serviceId, LibTypes.AddressingMode serviceMode)
            throws BleManagerException
    {
        try
        {
            if (!initialized)
            {
                return false;
            }

            // stop service
            final UUID serviceUuid = buildUuid(serviceId, serviceMode);
            return ble.stopService(serviceUuid);
        }
        catch (ServiceNotFoundException ex)
        {
            throw new ServiceLookupException("Service not found", ex);
        }
        catch (ServiceStateException ex)
        {
            throw new ServiceWrongStateException("Service has wrong state", ex);
        }
        catch (BleException2 ex)
        {
            throw new BleManagerException("Error", ex);
        }
    }

    /**
     * Only BleException2 is translated here; engine lookup failures are not mapped to the lookup
     * and state exceptions used by start and stop.
     */
    public synchronized boolean isServiceActive(long serviceId, LibTypes.AddressingMode serviceMode) throws BleManagerException
    {
        // create serviceUuid
        final UUID serviceUuid = buildUuid(serviceId, serviceMode);

        // query service state
        try
        {
            if (!initialized)
            {
                return false;
            }

            return ble.isServiceActive(serviceUuid);
        }
        catch (BleException2 ex)
        {
            throw new BleManagerException("Error", ex);
        }
    }


    // ------------------------------------------------
    // Data
    // ------------------------------------------------
    public boolean setServiceData(long serviceId, LibTypes.AddressingMode serviceMode, byte[] data, int size)
            throws BleManagerException
    {
        // create serviceUuid
        final UUID serviceUuid = buildUuid(serviceId, serviceMode);

        // set data
        try
        {
            // Data goes to the read characteristic, the one clients read; unlike the service calls
            // this method is not synchronized and wraps every exception, runtime ones included.
            if (!initialized)
            {
                return false;
            }

            // write to service
            return ble.setData(serviceUuid, readCharacteristicUuid, data, size);
        }
        catch (Exception ex)
        {
            throw new BleManagerException("Failed to set Data", ex);
        }
    }

    /**
     * Synchronized because it rewrites the shared uuidPart3 field, so two concurrent builds cannot
     * mix their mode codes.
     */
    private synchronized UUID buildUuid(long serviceId, LibTypes.AddressingMode serviceMode)  throws BleManagerException
    {
        try
        {
            String uuidPart1 =
                    BleUtils.toHexString(BleUtils.longToBytes(serviceId));

            // Resetting uuidPart3 here, rather than appending, keeps codes from piling up over
            // repeated calls.
            if(mode == BleLibMode.BleLibModeMaster)
            {
                //Use the Master Mode for UUID Build
                uuidPart3 = masterModeCode;
            }
            else if(mode == BleLibMode.BleLibModeSlave)
            {
                //Use the Slave Mode for UUID Build
                uuidPart3 = slaveModeCode;
            }
            else
            {
                throw new BleManagerException("Wrong Mode");
            }

            // Example: master mode with MobileAppIdMode gives third group "11"+"10" = "1110";
            // slave with ProjectIdMode gives "10"+"00" = "1000".
            switch (serviceMode)
            {
                case MobileAppIdMode:
                    //Use the mobile app code for UUID Build
                    uuidPart3 += mobileAppIdCode;
                    break;

                case ProjectIdMode:
                    // use project code
                    uuidPart3 += projectIdCode;
                    break;
                default:
                    //Error
                    throw new BleManagerException("Wrong Mode");
            }

            // A null mode reaches the catch below as the NullPointerException thrown by the
            // switch.
            final UUID serviceUuid =
                    UUID.fromString(uuidPart1 + "-" + uuidPart2 + "-" + uuidPart3 + "-" + uuidPart4 + "-" + uuidPart5);


            return serviceUuid;
        }
        catch (Exception ex)
        {
            // Every failure is wrapped, including the "Wrong Mode" exceptions thrown above, which
            // therefore arrive as the cause of an outer BleManagerException.
            final BleManagerException bleex = new BleManagerException(ex);
            throw bleex;
        }
    }

    /**
     * Returns the first UUID group as an unsigned 32-bit value; for
     * "0000002A-0001-1100-8000-E83935499F35" that is 0x2A = 42.
     */
    private long extractId(UUID serviceUuid)
    {
        return (serviceUuid.getMostSignificantBits() >>> 32);
    }

    /**
     * Shifting by 4 selects the third hex digit of the third group, which is the first digit of
     * the addressing code; for "1110" it is 1, giving MobileAppIdMode, and for "1100" it is 0. The
     * mode-code digits do not affect the result.
     */
    private LibTypes.AddressingMode extractIdMode(UUID serviceUuid)
    {
        LibTypes.AddressingMode retVal;

        // mask relevant bits
        final int bits = (int)((serviceUuid.getMostSignificantBits() >> 4)& 0x000F);
        if (bits == 1)
        {
            retVal = LibTypes.AddressingMode.MobileAppIdMode;
        }
        else
        {
            retVal = LibTypes.AddressingMode.ProjectIdMode;
        }

        return retVal;
    }

    /**
     * Listener exceptions are swallowed so that a failing listener cannot interrupt engine
     * callback processing.
     */
    private void notifyLibState(LibTypes.LibState libState)
    {
        try
        {
            if (listener != null)
            {
                listener.notifyState(librarySource, libState);
            }
        }
        catch (Exception ex)
        {
            // should be ignored
        }
    }


    // ------------------------------------------------
    // BleEventListener2 implementation
    // ------------------------------------------------
    @Override
    public void onBleStateChanged(BleTypes.BleState bleState)
    {
        // States not handled below, such as Reset, Idle and the connection steps, only update
        // bleState.
        this.bleState = bleState;

        switch (bleState)
        {
            case BleStateReset:
                break;
            case BleStateWaitForRadio:
                // Disabled is reported only if Enabled was reported before, so entering
                // WaitForRadio or Disabled repeatedly sends one notification.
                if (radioEnabled)
                {
                    notifyLibState(LibTypes.LibState.LibStateDisabled);
                    radioEnabled = false;
                }
                break;
            case BleStateBleAdapterReady:
                break;
            case BleStateDisabled:
                if (radioEnabled)
                {
                    notifyLibState(LibTypes.LibState.LibStateDisabled);
                    radioEnabled = false;
                }
                break;
            // The channel hears InitDone before service setup starts; if initServices fails, a
            // general error follows it.
            case BleStateInitDone:
                // Notify the initDone State
                notifyLibState(LibState.LibStateInitDone);

                // Now initialize all services
                try
                {
                    ble.initServices();
                }
                catch (BleException2 ex)
                {
                    notifyLibState(LibTypes.LibState.LibStateErrorGeneral);
                }
                break;
            case BleStateIdle:
                break;
            case BleStateScanning:
            case BleStateAdvertising:
                // Scanning and advertising both count as radio on; whichever comes first sends
                // Enabled once.
                if (!radioEnabled)
                {
                    notifyLibState(LibTypes.LibState.LibStateEnabled);
                    radioEnabled = true;
                }
                break;
            case BleStateConnecting:
                break;
            case BleStateConnected:
                break;
            case BleStateDisconnecting:
                break;
            case BleStateDisconnected:
                // Sends the engine's own lib state, and calls the listener directly, so exceptions
                // from it are not swallowed as in notifyLibState.
                if (listener != null)
                {
                    LibState state = ble.getLibState();
                    listener.notifyState(librarySource, state);
                }
                break;

            case BleStateErrorNotSupported:
            {
                notifyLibState(LibTypes.LibState.LibStateErrorNotSupported);
                break;
            }

            case BleStateErrorGeneral:
            case BleStateErrorGattServerNotFound:
            {
                notifyLibState(LibTypes.LibState.LibStateErrorGeneral);
                break;
            }

            case BleStateErrorNotActivated:
            {
                notifyLibState(LibTypes.LibState.LibStateErrorNotActivated);
                break;
            }

            // Any state without its own case is reported as a general error.
            default:
                notifyLibState(LibTypes.LibState.LibStateErrorGeneral);
                break;
        }
    }

    /**
     * Notify the service was added to a Gatt Server
     * @param service that was added to the GattServer
     */
    @Override
    public void onServiceAdded(BleService service)
    {
        // The channel id and addressing mode are decoded from the service UUID, so they match the
        // values given when the service was added.
        if (listener != null)
        {
            listener.openChannel(librarySource,
                                 extractId(service.getUuid()),
                                 extractIdMode(service.getUuid()));
        }
    }


    /**
     * Mirrors onServiceAdded: the same id and addressing mode decoded from the UUID close the
     * channel opened there.
     */
    @Override
    public void onServiceRemoved(BleService service)
    {
        if (listener != null)
        {
            listener.closeChannel(librarySource,
                    extractId(service.getUuid()),
                    extractIdMode(service.getUuid()));
        }
    }

    /**
     * The listener's checkAccess result is returned as the engine's answer; without a listener
     * every read is refused.
     */
    @Override
    public boolean onReadRequest(BleService service, BleCharacteristic characteristic, UUID serviceUuid, int size)
    {
        if (listener != null)
        {
            return listener.checkAccess(librarySource,
                    extractId(service.getUuid()),
                    extractIdMode(service.getUuid()),
                    serviceUuid);
        }

        return false;
    }

    /**
     * This function is called to call the data receiver
     */
    @Override
    public void onWriteRequest(BleService service, BleCharacteristic characteristic, UUID serviceUuid, int size)
    {
        // Incoming bytes are taken from the characteristic and passed on with the id and mode
        // decoded from the service UUID.
        if (listener != null)
        {
            listener.receiveData(librarySource,
                    extractId(service.getUuid()),
                    extractIdMode(service.getUuid()),
                    characteristic.getReadData(),
                    serviceUuid);
        }
    }

    /**
     * Forwards the characteristic's current bytes to the listener's sendData with the decoded id
     * and addressing mode.
     */
    @Override
    public void onValueChanged(BleService service, BleCharacteristic characteristic, UUID serviceUuid, int size)
    {
        if (listener != null)
        {
            listener.sendData(librarySource,
                    extractId(service.getUuid()),
                    extractIdMode(service.getUuid()),
                    characteristic.getReadData(),
                    serviceUuid);
        }
    }

    @Override
    public void onModeChanged(BleLibMode newMode)
    {
        // Only the mode passed to initialize is applied; the mode field changes nowhere else.
        if(newMode != requestedMode) return; //Ignore mode changes other than the requested one
        mode = newMode;

        // Build serviceUuid for project
        try
        {
            // The mode field is set first so these templates and the rebuilt service UUIDs carry
            // the new mode code.
            projectServiceUuid = buildUuid(0, ProjectIdMode);

            // Build serviceUuid for mobile app
            mobileAppServiceUuid = buildUuid(0, MobileAppIdMode);

            // initialize template uuid
            ble.setTemplateUuid(projectServiceUuid);

            //Run through all Services, and set them up with new uuid
            final ArrayList<BleService> bleServices = ble.getServices();
            // Example: a project service built in slave mode with third group "1000" becomes
            // "1100" in master mode; the id and the other groups stay the same.
            for (final BleService bleService : bleServices)
            {
                // Id and mode are read from the old UUID; extractIdMode ignores the mode code, so
                // this works whichever mode built it.
                final long id = extractId(bleService.getUuid());
                final LibTypes.AddressingMode idMode = extractIdMode(bleService.getUuid());

                // Enabled services are stopped before their UUID changes and are not restarted
                // here.
                if (bleService.getState() == BleServiceState.ServiceStateEnabled)
                {
                    // stop service if it's on
                    ble.stopService(bleService.getUuid());
                }

                //Update the UUID on the Service
                bleService.setUuid(buildUuid(id,idMode));
                // ProjectIdMode shares its branch with default, so any mode that is not the mobile
                // app mode gets the project template.
                switch(idMode)
                {
                    case ProjectIdMode:
                    default:
                    {
                        bleService.setTemplateUuid(projectServiceUuid);
                        break;
                    }
                    case MobileAppIdMode:
                    {
                        bleService.setTemplateUuid(mobileAppServiceUuid);
                        break;
                    }
                }

            }
        }
        catch (BleManagerException ex)
        {
            // A failure stops the loop, so later services keep their old UUIDs and the channel
            // gets only a general error.
            notifyLibState(LibTypes.LibState.LibStateErrorGeneral);
        }
        catch (BleException2 ex)
        {
            notifyLibState(LibTypes.LibState.LibStateErrorGeneral);
        }
    }
}
