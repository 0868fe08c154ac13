/*
 * Bridges reader-channel calls onto a secure element manager, built as a CardStorage whose event
 * dispatcher wraps the listener callback. Callers first store a callback with setStatusListener(),
 * then build and reset the manager with disconnect(), and only then use the other calls. Most
 * methods convert SDK enums into the plugin's configuration enums, delegate one call, and turn
 * failures into PluginException. The manager, the context and the callback are fields shared by
 * all methods. authenticate(), verify() and writeFile() also wrap their manager call between the
 * callback's acquireLock() and releaseLock().
 */
package com.telmerex.mobile.sdk.plugin3;

import android.content.Context;

import com.telmerex.mobile.sdk.reader.PluginException;
import com.telmerex.mobile.sdk.reader.ReaderChannel;
import com.telmerex.mobile.sdk.secureelement.SecureElementManager;
import com.telmerex.mobile.sdk.bridge.EventDispatcher;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.PluginSettings;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.plugin.PluginFault;
import com.telmerex.mobile.sdk.plugin.PowerLevel;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.storage.CardStorage;

import java.util.ArrayList;

/**
 * Adapts the ReaderChannel calls onto a SecureElementManager and turns each PluginFault into a
 * PluginException. Most faults keep their own status; a few calls wrap the error in a
 * GENERAL_ERROR status instead.
 */
public class PluginAdapter implements ReaderChannel {

    /**
     * Only disconnect() assigns this field, so disconnect() must run before any other channel
     * call.
     */
    private SecureElementManager plugin;
    /**
     * Stored by the constructor and passed to each new CardStorage that disconnect() builds; no
     * other method reads it.
     */
    private Context context;
    /**
     * Null until setStatusListener() runs, so it must be set before authenticate(), verify() or
     * writeFile(), which call lock methods on it directly.
     */
    private Callback callback;

    /**
     * Only stores the context; no manager exists until disconnect() runs.
     */
    public PluginAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void disconnect() throws PluginException {
        // The dispatcher takes the callback held at this moment, so setStatusListener() must come
        // first for events to reach it. A later listener does not reach this dispatcher until
        // disconnect() runs again.
        EventDispatcher eventDispatcher = new EventDispatcher(callback);

        // Each call replaces the manager with a new instance, and the old one is dropped without
        // release().
        plugin = new CardStorage(context, eventDispatcher);
        // The field already holds the new manager before reset() runs, so if reset() fails the
        // field keeps that manager.
        try {
            plugin.reset();
        } catch (Exception exception) {
            SdkStatus2 status;

            status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while init plugin", exception);
            throw new PluginException(status);
        }
    }

    @Override
    public void setStatusListener(Callback callback) {
        // The lock calls read this field each time they run, so a new listener takes part in
        // locking at once, even before disconnect() runs again.
        this.callback = callback;
    }

    @Override
    public void sendCommand(SecurityCategory2 category) throws PluginException {

        // A null category throws NullPointerException from the switch before the manager is
        // called.
        try {
            final PluginSecurityCategory pluginCategory;

            // The mapping is one to one. The default branch rejects any constant not listed here
            // instead of passing null on.
            switch (category) {
                case NONE:
                    pluginCategory = PluginSecurityCategory.NONE;
                    break;
                case NO_PROTECTION:
                    pluginCategory = PluginSecurityCategory.NO_PROTECTION;
                    break;
                case SW_PROTECTION:
                    pluginCategory = PluginSecurityCategory.SW_PROTECTION;
                    break;
                case OS_PROTECTION:
                    pluginCategory = PluginSecurityCategory.OS_PROTECTION;
                    break;
                case HW_PROTECTION:
                    pluginCategory = PluginSecurityCategory.HW_PROTECTION;
                    break;
                default:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while init plugin communication");
                    throw new PluginException(status);
            }

            // For example, SW_PROTECTION maps to PluginSecurityCategory.SW_PROTECTION and is
            // passed to setState(). A fault from setState() does not keep its own status and
            // becomes a GENERAL_ERROR with the cause attached.
            plugin.setState(pluginCategory);
        } catch (PluginFault exception) {
            SdkStatus2 status;

            status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while starting plugin communication", exception);
            throw new PluginException(status);
        }
    }

    @Override
    public void reset() throws PluginException {
        try {
            // Unlike most pass-through methods, a fault here becomes a GENERAL_ERROR with the
            // cause attached. The field keeps the released manager until disconnect() builds a new
            // one.
            plugin.release();
        } catch (PluginFault exception) {
            SdkStatus2 status;

            status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while starting plugin communication", exception);
            throw new PluginException(status);
        }
    }

    @Override
    public ArrayList listDevices() throws PluginException {
        ArrayList list;

        // A PluginFault keeps its own status, but a null list is reported as a GENERAL_ERROR.
        try {
            // The raw ArrayList from listEntries() is returned as the same reference, with no
            // check on its element type.
            list = plugin.listEntries();

            if (list == null) {
                SdkStatus2 status;

                status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new PluginException(status);
            }
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }

        return list;
    }

    @Override
    public PluginSettings createSession(ShtFilename filename) throws PluginException {
        PluginSettings pluginSettings;

        try {
            // The filename goes to getStatus() unchanged, and the same null rule as in
            // listDevices() turns a missing answer into a GENERAL_ERROR.
            pluginSettings = plugin.getStatus(filename);

            if (pluginSettings == null) {
                SdkStatus2 status;

                status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new PluginException(status);
            }
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }

        return pluginSettings;
    }

    @Override
    public boolean authenticate(long keyId, com.telmerex.mobile.sdk.device.AddressingMode2 addrMode, TransportType interfaceType) throws PluginException {
        AddressingMode2 pluginAddrMode;
        PluginInterfaceSource pluginRfInterfaceType;

        // Both switches run before acquireLock(), so a rejected UNKNOWN or Unknown value throws
        // WRONG_PARAMETER without taking the lock. A null interfaceType or addrMode throws
        // NullPointerException from its switch.
        try {
            switch (interfaceType) {
                case BLE_PERIPHERAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_PERIPHERAL;
                    break;
                case BLE_CENTRAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_CENTRAL;
                    break;
                case HCE:
                    pluginRfInterfaceType = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unsupported interface to activate.");
                    throw new PluginException(status);
                // Interface constants not listed here reach openChannel() as null.
                default:
                    pluginRfInterfaceType = null;
            }

            // The parameter has the device package's AddressingMode2 type, while the local
            // variable has the config package's type of the same name, so each constant is mapped
            // across by name.
            switch (addrMode) {
                case ProjectIdMode:
                    pluginAddrMode = AddressingMode2.ProjectIdMode;
                    break;
                case MobileAppIdMode:
                    pluginAddrMode = AddressingMode2.MobileAppIdMode;
                    break;
                case Unknown:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new PluginException(status);
                default:
                    pluginAddrMode = null;
            }

            // If acquireLock() fails, its status is passed on and releaseLock() is not called,
            // since nothing was acquired.
            try {
                callback.acquireLock();
            } catch (CoreException exception) {
                throw new PluginException(exception.getStatus());
            }

            // For example, keyId 5 with ProjectIdMode and HCE becomes openChannel(5,
            // ProjectIdMode, HCE), and this call runs while the lock is held.
            boolean result = plugin.openChannel(keyId, pluginAddrMode, pluginRfInterfaceType);

            // A false result closes the bracket here. On true, acquireLock() is left unmatched by
            // this method.
            if (!result) {
                callback.releaseLock();
            }

            return result;
        } catch (PluginFault exception) {
            callback.releaseLock();
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public boolean verify(long keyId, com.telmerex.mobile.sdk.device.AddressingMode2 addrMode, TransportType interfaceType) throws PluginException {
        AddressingMode2 pluginAddrMode;
        PluginInterfaceSource pluginRfInterfaceType;

        try {
            switch (interfaceType) {
                case BLE_PERIPHERAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_PERIPHERAL;
                    break;
                case BLE_CENTRAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_CENTRAL;
                    break;
                case HCE:
                    pluginRfInterfaceType = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unsupported interface to deactivate.");
                    throw new PluginException(status);
                default:
                    // As in authenticate(), unlisted interface constants reach closeChannel() as
                    // null.
                    pluginRfInterfaceType = null;
            }

            switch (addrMode) {
                case ProjectIdMode:
                    pluginAddrMode = AddressingMode2.ProjectIdMode;
                    break;
                case MobileAppIdMode:
                    pluginAddrMode = AddressingMode2.MobileAppIdMode;
                    break;
                case Unknown:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new PluginException(status);
                default:
                    pluginAddrMode = null;
            }

            try {
                callback.acquireLock();
            } catch (CoreException exception) {
                throw new PluginException(exception.getStatus());
            }

            boolean result = plugin.closeChannel(keyId, pluginAddrMode, pluginRfInterfaceType);

            if (!result) {
                callback.releaseLock();
            }

            return result;
        } catch (PluginFault exception) {
            callback.releaseLock();
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public void writeFile(SdkFile file) throws PluginException {
        // Set only after acquireLock() succeeds, so the FileNameException catch can tell whether
        // the lock needs releasing.
        boolean locked = false;
        try {
            // The ShtFilename constructor can throw FileNameException before acquireLock() has run.
            // The catch below then skips releaseLock().
            ShtFilename createdFilename = new ShtFilename(file.getFileId().getProjectId(), file.getFileId().getFileId());

            // A failing acquireLock() passes its status on without releaseLock(), and the
            // CoreException does not reach the catches below.
            try {
                callback.acquireLock();
            } catch (CoreException exception) {
                throw new PluginException(exception.getStatus());
            }
            locked = true;

            // The three protection flags are read from the file and passed unchanged, in the order
            // read, write, delete.
            plugin.configure(createdFilename, file.isReadProtected(), file.isWriteProtected(), file.isDeleteProtected());
        } catch (FileNameException exception) {
            if (locked) {
                callback.releaseLock();
            }
            SdkStatus2 status;

            status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while generate filename", exception);

            throw new PluginException(status);
        } catch (PluginFault exception) {
            callback.releaseLock();
            throw new PluginException(exception.getStatus());
        }

        // The success path closes the bracket here, and each caught fault closes it in its own
        // catch.
        callback.releaseLock();
    }

    @Override
    public void writeData(byte[] bytes) throws PluginException {
        try {
            // Bytes go to the manager with no null or length check, and a fault keeps its own
            // status.
            plugin.writeData(bytes);
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public void transmit(byte[] bytes) throws PluginException {
        try {
            // Delegates to writeResponse() on the manager, and a fault keeps its own status.
            plugin.writeResponse(bytes);
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public void close() throws PluginException {
        try {
            // close() delegates to activate() on the manager, and a fault keeps its own status.
            // This method takes no lock.
            plugin.activate();
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public void exchange(byte[] bytes, AuthKey messageMode, TransportType interfaceType) throws PluginException {
        MessageMode pluginMsgMode;
        PluginInterfaceSource pluginRfInterfaceType = null;

        try {
            // The message mode is checked first, so an unsupported mode is rejected before the
            // interface is looked at. For example, PLAIN with BLE_CENTRAL becomes sendFrame(bytes,
            // PLAIN, BLE_CENTRAL).
            switch (messageMode) {
                case PLAIN:
                    pluginMsgMode = MessageMode.PLAIN;
                    break;
                case ENCRYPTED_MACED_FILE_KEYS:
                    pluginMsgMode = MessageMode.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                default:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unsupported message mode");
                    throw new PluginException(status);
            }

            // Interface constants not listed here reach sendFrame as null.
            switch (interfaceType) {
                case BLE_PERIPHERAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_PERIPHERAL;
                    break;
                case BLE_CENTRAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_CENTRAL;
                    break;
                case HCE:
                    pluginRfInterfaceType = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unsupported interface for message.");
                    throw new PluginException(status);
                default:
                    pluginRfInterfaceType = null;
            }

            // No lock is taken around sendFrame(), unlike the channel and file calls.
            plugin.sendFrame(bytes, pluginMsgMode, pluginRfInterfaceType);

        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public void exchangeWithTimeout(byte[] bytes, TransportType interfaceType, long timeout) throws PluginException {
        PluginInterfaceSource pluginRfInterfaceType = null;

        try {
            // This switch has no default branch, so a constant not listed keeps the initial null.
            // Only UNKNOWN is rejected.
            switch (interfaceType) {
                case BLE_PERIPHERAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_PERIPHERAL;
                    break;
                case BLE_CENTRAL:
                    pluginRfInterfaceType = PluginInterfaceSource.BLE_CENTRAL;
                    break;
                case HCE:
                    pluginRfInterfaceType = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    SdkStatus2 status;

                    status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unsupported interface for password.");
                    throw new PluginException(status);
            }

            // The timeout is passed to the plugin without range checks, so zero or negative values
            // reach the plugin unchanged.
            plugin.sendTimed(bytes, timeout, pluginRfInterfaceType);
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public RfInterfaces getInfo() throws PluginException {

        try {
            // The busy flag and the three pending-state queries are separate calls. RfInterfaces
            // takes them in this order: busy, BLE peripheral, BLE central, HCE.
            boolean isBusy = plugin.isBusy();
            boolean isBlePeripheralInterfaceActive = plugin.hasPending(PluginInterfaceSource.BLE_PERIPHERAL);
            boolean isBleCentralInterfaceActive = plugin.hasPending(PluginInterfaceSource.BLE_CENTRAL);
            boolean isHCEInterfaceActive = plugin.hasPending(PluginInterfaceSource.HCE);

            return new RfInterfaces(isBusy, isBlePeripheralInterfaceActive, isBleCentralInterfaceActive, isHCEInterfaceActive);
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public void selectSlot(ReaderReport reader, int keyId) throws PluginException {
        try {
            // The reader report and the int keyId go to setLevel() unchanged, with no range check
            // on keyId.
            plugin.setLevel(reader, keyId);
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public String resolveAlias(String alias) throws PluginException {
        // Holds whatever readProperty() returns for the alias.
        String PID;

        // Any exception from readProperty becomes a GENERAL_ERROR. A null result is returned as
        // is, with no validity check like the one in listDevices().
        try {
            PID = plugin.readProperty(alias);
        } catch (Exception exception) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while exchange data with plugin", exception);
            throw new PluginException(status);
        }

        return PID;
    }

    @Override
    public void initialize() throws PluginException {
        // This wraps any exception, not just PluginFault, in a GENERAL_ERROR with the cause
        // attached.
        try {
            // This calls the manager's own initialize(), which is separate from the reset() that
            // disconnect() runs, so the manager must already have been built.
            plugin.initialize();
        } catch (Exception exception) {
            SdkStatus2 status;

            status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", exception);
            throw new PluginException(status);
        }
    }


    @Override
    public boolean setRssi(int rssiThreshold) throws PluginException {
        try {
            // The threshold is passed without a range check, and the manager's boolean answer is
            // returned unchanged.
            return plugin.setRssi(rssiThreshold);
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public int getRssi() throws PluginException {
        try {
            // Returns the manager's value unchanged, and a fault keeps its own status.
            return plugin.getRssi();
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public boolean setPowerLevel(PowerLevel level) throws PluginException {
        try {
            // The level goes to the manager unchanged, a null included, and its boolean answer is
            // returned as is.
            return plugin.setPowerLevel(level);
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }

    @Override
    public PowerLevel getPowerLevel() throws PluginException {
        try {
            // Returns the manager's PowerLevel unchanged, and a fault keeps its own status.
            return plugin.getPowerLevel();
        } catch (PluginFault exception) {
            throw new PluginException(exception.getStatus());
        }
    }
}
