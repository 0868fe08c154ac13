/*
 * Turns SDK calls into operations on a file store (`reader`), a service forwarder (`settings`) and
 * an `RfStateManager`, and reports failures as `RfException`s with a `ResultCode`. Activating an
 * interface goes through the forwarder with one retry for each of BLE peripheral, BLE central and
 * HCE. Deactivating first checks that interface's `ConnectionContext` in the state manager and
 * defers while an answer is pending. `transmit` and `writeData` look up the context for a source
 * and hand non-empty payloads to it. `shutdown` clears the file store and then resets entries, the
 * secondary buffer and the forwarder. The controller holds only its three final references; all
 * mutable state lives in the state manager and forwarder.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.apdu.ReaderEventForwarder;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSettings;
import com.telmerex.mobile.sdk.config.ResultCode;
import com.telmerex.mobile.sdk.filestore.FileFormatException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.ShtFilename;
import java.util.ArrayList;

public class RfController {

    /**
     * File store used for listing files and, on shutdown, for clearing caches and the store.
     */
    private final FileObjectManager reader;
    /**
     * Forwarder that adds, enables, disables and removes services per interface, reports
     * readiness, connects the reader and is reset on shutdown.
     */
    private final ReaderEventForwarder settings;
    /**
     * Holds the buffers, file entries and per-interface contexts this controller reads and
     * changes.
     */
    private final RfStateManager stateManager;


    public RfController(FileObjectManager manager, ReaderEventForwarder configuration, RfStateManager state) {
        this.reader = manager;
        this.settings = configuration;
        this.stateManager = state;
    }


    /**
     * The state manager keeps a clone, so later changes to the caller's array have no effect, and
     * a null array throws NullPointerException from clone.
     */
    public void setPrimaryBuffer(byte[] buffer) {
        this.stateManager.setPrimaryBuffer(buffer);
    }


    public void setSecondaryBuffer(byte[] buffer) {
        this.stateManager.setSecondaryBuffer(buffer);
    }


    /**
     * Only FileFormatException is converted, to GENERAL_ERROR with its localized message; any
     * other exception from the store passes through unchanged.
     */
    public ArrayList listFiles() throws RfException {
        try {
            ArrayList files = this.reader.listFiles();
            return files;
        } catch (FileFormatException exception) {
            String message = exception.getLocalizedMessage();
            throw new RfException(ResultCode.GENERAL_ERROR, message);
        }
    }


    /**
     * An existing entry with an equal key is replaced. Any failure becomes GENERAL_ERROR with an
     * empty detail, and the original message is dropped.
     */
    public void addFile(ShtFilename key, boolean container, boolean writable, boolean locked) throws RfException {
        try {
            this.stateManager.addEntry(key, container, writable, locked);
            return;
        } catch (Exception exception) {
            throw new RfException(ResultCode.GENERAL_ERROR);
        }
    }


    public PluginSettings getEntry(ShtFilename key) throws RfException {
        try {
            PluginSettings result = this.stateManager.getEntry(key);
            if (result == null) {
                // Thrown inside the try, so the RfException handler below catches it and rethrows
                // a new exception with the same code and detail.
                throw new RfException(ResultCode.FILE_NOT_FOUND);
            }
            return result;
        } catch (RfException exception) {
            ResultCode code = exception.getErrorCode();
            String detail = exception.getDetail();
            throw new RfException(code, detail);
        } catch (Exception exception) {
            // Any other failure, for example an unchecked exception from the lookup, loses its
            // message and becomes GENERAL_ERROR.
            throw new RfException(ResultCode.GENERAL_ERROR);
        }
    }


    /**
     * For either BLE role, a failed enable is followed by a remove and one retry, and a second
     * failure throws. HCE must be added before it is enabled. A failed add is followed by
     * disable, remove and one more add. Only HCE can return false, from its final enable.
     */
    public boolean activateInterface(long sessionId, AddressingMode2 mode, PluginInterfaceSource source) throws RfException {
        PluginInterfaceSource bleCentral;
        PluginInterfaceSource ble = PluginInterfaceSource.BLE_PERIPHERAL;
        if (source == ble) {
            boolean active = this.settings.enableService(sessionId, mode, ble);
            if (!active) {
                this.settings.removeService(sessionId, mode, ble);
                active = this.settings.enableService(sessionId, mode, ble);
                if (!active) {
                    throw new RfException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE_PERIPHERAL failed");
                }
            }
            return true;
        }
        bleCentral = PluginInterfaceSource.BLE_CENTRAL;
        if (source == bleCentral) {
            boolean active = this.settings.enableService(sessionId, mode, bleCentral);
            if (!active) {
                this.settings.removeService(sessionId, mode, bleCentral);
                active = this.settings.enableService(sessionId, mode, bleCentral);
                if (!active) {
                    throw new RfException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE_CENTRAL failed");
                }
            }
            return true;
        }
        PluginInterfaceSource hce = PluginInterfaceSource.HCE;
        if (source == hce) {
            boolean active = this.settings.addService(sessionId, mode, hce);
            if (!active) {
                this.settings.disableService(sessionId, mode, hce);
                this.settings.removeService(sessionId, mode, hce);
                active = this.settings.addService(sessionId, mode, hce);
                if (!active) {
                    throw new RfException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on HCE interface failed");
                }
            }
            return this.settings.enableService(sessionId, mode, hce);
        }
        // Reached for LC, which the state manager does hold a context for, and for any other
        // value, including null.
        throw new RfException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Unknown interface");
    }


    public boolean deactivateInterface(long sessionId, AddressingMode2 mode, PluginInterfaceSource source) throws RfException {
        PluginInterfaceSource bleCentral;
        PluginInterfaceSource ble = PluginInterfaceSource.BLE_PERIPHERAL;
        if (source == ble) {
            ConnectionContext interfaceContext = this.stateManager.getInterface(ble);
            // While this interface still awaits an answer in the same session and mode, the
            // service is left in place: the context is flagged with a fragment pending and false
            // reports that nothing was removed.
            if (interfaceContext.isPendingAnswer() && interfaceContext.getSessionId() == sessionId
                    && interfaceContext.getConnectionState() == mode) {
                interfaceContext.setFragmentPending(true);
                return false;
            }
            // A successful removal returns true and a failed one throws, so for the BLE roles
            // false only ever means the deferred case above.
            boolean result = this.settings.removeService(sessionId, mode, ble);
            if (result) {
                return result;
            }
            throw new RfException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE peripheral interface failed");
        }
        bleCentral = PluginInterfaceSource.BLE_CENTRAL;
        if (source == bleCentral) {
            ConnectionContext interfaceContext = this.stateManager.getInterface(bleCentral);
            if (interfaceContext.isPendingAnswer() && interfaceContext.getSessionId() == sessionId
                    && interfaceContext.getConnectionState() == mode) {
                interfaceContext.setFragmentPending(true);
                return false;
            }
            boolean result = this.settings.removeService(sessionId, mode, bleCentral);
            if (result) {
                return result;
            }
            throw new RfException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE central interface failed");
        }
        PluginInterfaceSource hce = PluginInterfaceSource.HCE;
        if (source == hce) {
            ConnectionContext interfaceContext = this.stateManager.getInterface(hce);
            // Same deferral check as for the BLE roles.
            if (interfaceContext.isPendingAnswer() && interfaceContext.getSessionId() == sessionId
                    && interfaceContext.getConnectionState() == mode) {
                interfaceContext.setFragmentPending(true);
                return false;
            }
            // A failed disable returns false without removing or throwing; only a failed remove
            // throws.
            boolean cleared = this.settings.disableService(sessionId, mode, hce);
            if (!cleared) {
                return false;
            }
            boolean closed = this.settings.removeService(sessionId, mode, hce);
            if (closed) {
                return true;
            }
            throw new RfException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on HCE interface failed");
        }
        // LC and any unrecognised value, including null, end here.
        throw new RfException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Unknown interface");
    }


    public boolean isReady() throws RfException {
        return this.settings.isReady();
    }


    public boolean isInterfaceReady(PluginInterfaceSource source) {
        return this.settings.isInterfaceReady(source);
    }


    /**
     * A store-clearing failure is rethrown as an RfException with GENERAL_ERROR. Either way, the finally
     * block clears the entries, empties the secondary buffer and resets the forwarder. The primary
     * buffer is kept.
     */
    public void shutdown() throws RfException {
        // Runs outside the try, so if clearing caches throws, the finally block does not run and
        // entries, buffer and forwarder are left as they were.
        this.reader.clearCaches();
        try {
            this.reader.clearStore();
        } catch (Exception exception) {
            String message = exception.getLocalizedMessage();
            throw sneakyThrow(new RfException(ResultCode.GENERAL_ERROR, message));
        } finally {
            this.stateManager.clearEntries();
            this.stateManager.setSecondaryBuffer(new byte[0]);
            this.settings.reset();
        }
    }


    public void transmit(byte[] payload, MessageMode mode, PluginInterfaceSource source) throws RfException {
        try {
            // Null for a source the state manager holds no context for; the RfException thrown
            // then is not a ContextException, so it leaves the method unchanged.
            ConnectionContext interfaceContext = this.stateManager.getInterface(source);
            if (interfaceContext == null) {
                throw new RfException(ResultCode.GENERAL_ERROR, "Invalid RfInterface");
            }
            // An empty payload is ignored without error; a null payload throws
            // NullPointerException.
            int length = payload.length;
            if (length > 0) {
                interfaceContext.offerMessage(mode, payload);
            }
        } catch (ContextException exception) {
            ResultCode code = exception.getResultCode();
            String message = exception.getLocalizedMessage();
           throw new RfException(code, message);
        }
    }


    /**
     * Same lookup and empty-payload rules as transmit, but the payload is offered as a device
     * message with no message mode.
     */
    public void writeData(byte[] payload, long sessionId, PluginInterfaceSource source) throws RfException {
        try {
            ConnectionContext interfaceContext = this.stateManager.getInterface(source);
            if (interfaceContext == null) {
                throw new RfException(ResultCode.GENERAL_ERROR, "Invalid RfInterface");
            }
            int length = payload.length;
            if (length > 0) {
                interfaceContext.offerDeviceMessage(payload);
            }
        } catch (ContextException exception) {
            ResultCode code = exception.getResultCode();
            String message = exception.getLocalizedMessage();
           throw new RfException(code, message);
        }
    }


    public void connectReader(ReaderReport reportData, int sessionId) throws RfException {
        // Only the boolean result is checked; false becomes GENERAL_ERROR with a fixed message.
        boolean success = this.settings.connectReader(reportData, sessionId);
        if (success) {
            return;
        }
        throw new RfException(ResultCode.GENERAL_ERROR, "Error while connecting to Reader");
    }


    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException, so javac needs no throws clause for the RfException.
        throw (T) thrown;
    }

}
