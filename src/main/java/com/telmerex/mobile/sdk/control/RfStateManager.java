/*
 * Holds the shared RF state: two byte buffers copied on every get and set, a map of
 * `PluginSettings` entries keyed by `ShtFilename`, and one `ConnectionContext` per interface type
 * created in the constructor. Contexts are claimed and released by UUID, and `awaitAccess` polls
 * `canCoexist` to order interfaces that want the same file. The interface work runs under the
 * static `mapLock`. A separate busy/waiting/blocked gate (`acquire`, `release`, `checkNotBusy`,
 * `setBlocked`) is guarded by the static `flagLock`. Because both locks are static, every instance
 * shares them, while the entry methods take neither lock.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.apdu.CommandHandler;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSettings;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.filestore.FileBusyException;
import com.telmerex.mobile.sdk.model.ShtFilename;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;

public class RfStateManager {

    /**
     * Both buffers start empty and are replaced, not modified, by the setters; each getter returns
     * a fresh copy.
     */
    private byte[] primaryBuffer;
    private byte[] secondaryBuffer;

    /**
     * Maps ShtFilename to PluginSettings and is used without either lock.
     */
    private final HashMap entriesByFile;
    /**
     * After construction this map is only read, always under mapLock.
     */
    private final HashMap interfacesByType;


    public RfStateManager() throws CipherException {
        // Pre-initialize one interface context per interface type for later use.
        this.primaryBuffer = new byte[0];
        this.secondaryBuffer = new byte[0];
        this.entriesByFile = new HashMap();
        this.interfacesByType = new HashMap(4);
        this.interfacesByType.put(PluginInterfaceSource.LC, new ConnectionContext(PluginInterfaceSource.LC));
        this.interfacesByType.put(PluginInterfaceSource.BLE_PERIPHERAL, new ConnectionContext(PluginInterfaceSource.BLE_PERIPHERAL));
        this.interfacesByType.put(PluginInterfaceSource.BLE_CENTRAL, new ConnectionContext(PluginInterfaceSource.BLE_CENTRAL));
        this.interfacesByType.put(PluginInterfaceSource.HCE, new ConnectionContext(PluginInterfaceSource.HCE));
        // The access gate starts open, with nothing busy, waiting or blocked.
        this.waiting = false;
        this.busy = false;
        this.blocked = false;
    }


    public byte[] getPrimaryBuffer() {
        return this.primaryBuffer.clone();
    }


    public void setPrimaryBuffer(byte[] buffer) {
        this.primaryBuffer = buffer.clone();
    }


    public byte[] getSecondaryBuffer() {
        return this.secondaryBuffer.clone();
    }


    public void setSecondaryBuffer(byte[] buffer) {
        this.secondaryBuffer = buffer.clone();
    }




    /**
     * Returns null for any type without a context, including a null key.
     */
    public ConnectionContext getInterface(PluginInterfaceSource interfaceType) {
        ConnectionContext candidate;
        Object lock = RfStateManager.mapLock;
        synchronized (lock) {
            candidate = (ConnectionContext) this.interfacesByType.get(interfaceType);
        }
        return candidate;
    }


    /**
     * Succeeds only when the context is active and owned by connectionId, and then it is
     * deactivated and reset. An inactive context, another owner or an unknown type gives false.
     */
    public boolean releaseInterface(PluginInterfaceSource interfaceType, UUID connectionId) {
        ConnectionContext interfaceContext;
        Object lock = RfStateManager.mapLock;
        synchronized (lock) {
            // getInterface takes mapLock again; Java monitors are reentrant, so this does not
            // block.
            ConnectionContext typeContext = this.getInterface(interfaceType);
            interfaceContext = typeContext;
            if (typeContext == null) {
                return false;
            }
            if (interfaceContext.isActive()) {
                UUID currentId = interfaceContext.getUuid();
                if (currentId.equals(connectionId)) {
                    interfaceContext.deactivate();
                    interfaceContext.reset();
                    return true;
                }
                return false;
            }
        }
        return false;
    }


    /**
     * A context whose UUID is null cannot be claimed, which is checked before locking. An already
     * active context succeeds only for its current owner, so repeating a claim with the same id
     * returns true without reactivating; otherwise the id is recorded and the context activated.
     */
    public boolean claimInterface(ConnectionContext interfaceContext, UUID connectionId) {
        if (interfaceContext == null) {
            return false;
        }
        if (interfaceContext.getUuid() == null) {
            return false;
        }
        synchronized (RfStateManager.mapLock) {
            if (interfaceContext.isActive()) {
                UUID currentId = interfaceContext.getUuid();
                return currentId.equals(connectionId);
            }
            interfaceContext.setUuid(connectionId);
            interfaceContext.activate();
            return true;
        }
    }


    // Checks whether no other interface holds a conflicting operation on one of this context's files.
    private boolean canCoexist(ConnectionContext interfaceContext) {
        boolean canCoexist;
        Object lock = RfStateManager.mapLock;
        synchronized (lock) {
            if (interfaceContext != null) {
                boolean readOnly = true;
                Collection collection = this.interfacesByType.values();
                Iterator iterator = collection.iterator();
                while (iterator.hasNext()) {
                    ConnectionContext other = (ConnectionContext) iterator.next();
                    if (!other.equals(interfaceContext)) {
                        Queue queue = interfaceContext.getOperationQueue();
                        ShtFilename operation = other.peekOperation();
                        // A conflict is considered only when the other context's head operation is
                        // among this context's queued operations.
                        if (queue.contains(operation)) {
                            boolean checkPending = other.checkPending();
                            if (checkPending) {
                                // When both are queued, the one queued earlier goes first: with
                                // this queueTime 1000 and the other's 900, 1000 > 900 and false is
                                // returned; equal times let this context through. A context not
                                // yet queued always yields to a queued one.
                                boolean queued = other.isQueued();
                                if (queued) {
                                    boolean otherQueued = interfaceContext.isQueued();
                                    if (!otherQueued) {
                                        return false;
                                    }
                                    long queueTime = interfaceContext.getQueueTime();
                                    long otherQueueTime = other.getQueueTime();
                                    if (queueTime > otherQueueTime) {
                                        return false;
                                    }
                                } else {
                                    CommandHandler.KeyType lastResult = other.getLastResult();
                                    // Two contexts whose last results are both the read-only key
                                    // type may share the file.
                                    CommandHandler.KeyType keyType = CommandHandler.KeyType.eLC_KeyType_RO;
                                    if (lastResult == keyType) {
                                        CommandHandler.KeyType lastResult2 = interfaceContext.getLastResult();
                                        if (lastResult2 == keyType) {
                                            continue;
                                        }
                                    }
                                    // A non-queued other with a long delay is evicted (reset and
                                    // marked completed) and scanning goes on, so a check can
                                    // change another interface's state.
                                    boolean longDelay = other.isLongDelay();
                                    if (longDelay) {
                                        other.reset();
                                        other.markCompleted();
                                    } else {
                                        return false;
                                    }
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                }
                // Reached only when no conflict returned early; readOnly is never changed, so this
                // is true.
                canCoexist = readOnly;
            } else {
                canCoexist = false;
            }
        }
        return canCoexist;
    }


    /**
     * The timeout is in seconds and 0.0 means no limit. For example, timeout 1.5 gives a 1500 ms
     * limit, checked after each 200 ms sleep, so the loop gives up after the sleep that passes
     * 1500 ms (about the eighth) without a final check. The queued flag is cleared only on
     * success, so it stays set after a timeout.
     */
    public boolean awaitAccess(ConnectionContext interfaceContext, double timeout) {
        long start = System.currentTimeMillis();
        boolean waitIndefinitely = false;
        if (timeout == 0.0) {
            waitIndefinitely = true;
        }
        boolean canAccess = this.canCoexist(interfaceContext);
        if (!canAccess) {
            interfaceContext.setQueued(true);
        }
        while (!canAccess) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException interruptedException) {
                // Ignore
            }
            if (!waitIndefinitely && System.currentTimeMillis() - start > (long) (timeout * 1000.0)) {
                break;
            }
            canAccess = this.canCoexist(interfaceContext);
        }
        if (canAccess) {
            boolean queued = interfaceContext.isQueued();
            if (queued) {
                interfaceContext.setQueued(false);
            }
        }
        return canAccess;
    }




    /**
     * While blocked is true, acquire cannot succeed; a caller that has already acquired is not
     * affected.
     */
    public void setBlocked(boolean blocked) {
        Object object = RfStateManager.flagLock;
        synchronized (object) {
            this.blocked = blocked;
        }
    }


    /**
     * Replaces any entry with an equal key, and the fifth PluginSettings argument is always true
     * here.
     */
    public void addEntry(ShtFilename key, boolean container, boolean writable, boolean locked) {
        PluginSettings entry = new PluginSettings(key, container, writable, locked, true);
        this.entriesByFile.put(key, entry);
    }


    public void removeEntry(ShtFilename key) {
        this.entriesByFile.remove(key);
    }


    public void clearEntries() {
        this.entriesByFile.clear();
    }


    public PluginSettings getEntry(ShtFilename key) {
        boolean hasKey = this.entriesByFile.containsKey(key);
        if (hasKey) {
            return (PluginSettings) this.entriesByFile.get(key);
        }
        return null;
    }


    /**
     * Returns the first writable entry, or null. HashMap iteration order is unspecified, so with
     * several writable entries the one returned is not fixed.
     */
    public PluginSettings findReadyEntry() {
        PluginSettings entry = null;
        Collection collection = this.entriesByFile.values();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            PluginSettings candidate = (PluginSettings) iterator.next();
            boolean writable = candidate.isWritable();
            if (writable) {
                entry = candidate;
                break;
            }
        }
        return entry;
    }


    /**
     * Considers only locked entries and compares fileId with the key's project id; the first match
     * in HashMap order wins, or null is returned.
     */
    public PluginSettings findEntryById(long fileId) {
        PluginSettings match = null;
        Collection values = this.entriesByFile.values();
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            PluginSettings candidate = (PluginSettings) iterator.next();
            boolean locked = candidate.isLocked();
            if (locked) {
                ShtFilename key = candidate.getKey();
                long projectId = key.getProjectId();
                if (projectId == fileId) {
                    match = candidate;
                    break;
                }
            }
        }
        return match;
    }


    /**
     * Sets every busy context whose head operation equals filename back to the ready state;
     * contexts that are not busy are left alone.
     */
    public void markReady(ShtFilename filename) {
        Object lock = RfStateManager.mapLock;
        synchronized (lock) {
            Collection values = this.interfacesByType.values();
            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                ConnectionContext interfaceContext = (ConnectionContext) iterator.next();
                boolean busyState = interfaceContext.isBusyState();
                if (busyState) {
                    ShtFilename operation = interfaceContext.peekOperation();
                    if (filename.equals(operation)) {
                        interfaceContext.setState(CommandHandler.ReaderState.eLC_State_ready);
                    }
                }
            }
        }
    }


    /**
     * Polls the blocked flag every 10 ms, and each failed attempt sets waiting, which makes
     * checkNotBusy fail until release. Example: retries runs from 0 to 20 over the failed
     * attempts, giving 21 attempts and about 210 ms before false is returned.
     */
    public boolean acquire() {
        int retries = 0;
        boolean acquired = false;
        do {
            Object object2 = RfStateManager.flagLock;
            synchronized (object2) {
                boolean flag = this.blocked;
                if (!flag) {
                    this.busy = true;
                    acquired = true;
                } else {
                    this.waiting = true;
                }
            }
            if (acquired) break;
            try {
                Thread.sleep(10L);
            } catch (InterruptedException interruptedException) {
                // An interrupted wait does not count as a retry
                continue;
            }
            retries++;
        } while (retries <= 20);
        return acquired;
    }


    /**
     * Clears busy and waiting whether or not acquire succeeded, and leaves blocked untouched.
     */
    public void release() {
        Object object = RfStateManager.flagLock;
        synchronized (object) {
            this.busy = false;
            this.waiting = false;
        }
    }


    /**
     * True only when no caller holds the gate and no acquire has failed since the last release;
     * otherwise FileBusyException is thrown without appearing in the signature.
     */
    public boolean checkNotBusy() {
        boolean inUse;
        boolean isBusy;
        Object object = RfStateManager.flagLock;
        synchronized (object) {
            inUse = !this.busy;
            isBusy = !this.waiting;
            inUse = inUse && isBusy;
        }
        if (inUse) {
            return true;
        }
        throw sneakyThrow(new FileBusyException("Concurrent file access"));
    }


    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Static, so all instances share this one lock for the interface map and contexts.
     */
    private static final Object mapLock = new Object();

    /**
     * Set by a failed acquire attempt and cleared only by release.
     */
    private boolean waiting;

    /**
     * Set by a successful acquire and cleared by release.
     */
    private boolean busy;

    /**
     * Changed only through setBlocked.
     */
    private boolean blocked;

    /**
     * Static lock for the waiting, busy and blocked flags. It is separate from mapLock, so gate
     * checks never wait on interface arbitration.
     */
    private static final Object flagLock = new Object();

}
