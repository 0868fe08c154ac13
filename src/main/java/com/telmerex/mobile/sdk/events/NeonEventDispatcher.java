/*
 * Turns SDK-internal callbacks about stored files, readers, LC messages, passwords, backend
 * registration and synchronization, and RF interface state into calls on public listener
 * interfaces. Callers register listeners through the add methods, which fill seven lists kept from
 * construction on. Each notify method returns early when its list is empty, maps internal values
 * (status, transport, auth key, addressing mode, device state) to public enums, and then submits
 * one task per listener to a cached thread pool. Most notify methods return without waiting for
 * listeners. The two connect methods wait for each listener in turn, and the reader file methods
 * first look the file up in the store passed to the constructor.
 */
package com.telmerex.mobile.sdk.events;

import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.convert.ErrorMapper;
import com.telmerex.mobile.sdk.convert.NeonFileConverter;
import com.telmerex.mobile.sdk.convert.ReaderFoundReportImpl;
import com.telmerex.mobile.sdk.convert.ReaderReportMapper;
import com.telmerex.mobile.sdk.device.AddressingMode2;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.DeviceStatus;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.model2.SubFile;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fans SDK-internal events out to registered public listeners. There are seven listener lists, one
 * per listener interface. Each event is converted to the public API types once and then handed to
 * every listener of the matching list on the executor. The lists are plain LinkedLists with no
 * locking.
 */
public class NeonEventDispatcher {

    /**
     * Store handed to the constructor; the four reader file and sub-file notify methods call its
     * getFiles() to find the stored copy of the file before converting it.
     */
    private Callback neonFileStore;

    /**
     * Filled only by addNeonFileListener with TelmerexNeonFileEventListener objects, which is why
     * the notify methods can cast it to that element type; base and V2 sub-file events both use
     * this list.
     */
    private LinkedList fileListeners;
    /**
     * Holds ReaderEventListener objects added by addReaderListener; connect, connect-failed,
     * disconnect and reader-found events read it.
     */
    private LinkedList readerListeners;
    /**
     * Holds TelmerexReaderEventListener objects; besides LC message events, the two connect
     * methods notify this list after readerListeners.
     */
    private LinkedList lcMessageListeners;
    /**
     * Receives RF interface activated, deactivated and changed events.
     */
    private LinkedList sdkListeners;
    /**
     * Receives registration start, finish and unregister results.
     */
    private LinkedList backendListeners;
    private LinkedList synchronizeListeners;
    private LinkedList passwordListeners;

    /**
     * Created once in the constructor; as a cached pool it may run the tasks of one event on
     * several threads at once, so outside the connect methods listeners of one event have no
     * guaranteed order.
     */
    private ExecutorService executor;

    /**
     * The add methods evict only when size is strictly greater than this, so a list can reach 51
     * entries: at 51 the head is dropped and the new one added, leaving 51 again.
     */
    static final int MAX_LISTENERS = 50;



    /**
     * Register TelmerexNeonFileEventListener.
     */
    public void addNeonFileListener(TelmerexNeonFileEventListener listener) {
        // A null listener is ignored without error, so no list ever holds null.
        if (listener == null){
            return;
        }
        // contains() compares with equals(); adding an already registered listener returns early
        // and keeps its original place in the list.
        if (fileListeners.contains(listener)) {
            return;
        }
        // Worked case: with 50 entries nothing is evicted and the list grows to 51; the next add
        // finds 51 > 50 and evicts first.
        if (fileListeners.size() > MAX_LISTENERS) {
            // No-argument remove() takes the head, which is the earliest registration still
            // present.
            fileListeners.remove();
        }
        fileListeners.add(listener);
    }

    /**
     * Remove TelmerexNeonFileEventListener.
     */
    public void removeNeonFileListener(TelmerexNeonFileEventListener listener) {
        // Null and unregistered listeners are both silent no-ops.
        if (listener == null){
            return;
        }
        if (!fileListeners.contains(listener)) {
            return;
        }
        // remove(Object) drops the first equal entry; since add rejects duplicates there is at
        // most one.
        fileListeners.remove(listener);
    }

    /**
     * Register ReaderEventListener.
     */
    public void addReaderListener(ReaderEventListener listener) {
        // Same null, duplicate and eviction rules as addNeonFileListener, applied to
        // readerListeners.
        if (listener == null) {
            return;
        }
        if (readerListeners.contains(listener)) {
            return;
        }
        // Evicts the oldest reader listener once the list holds 51.
        if (readerListeners.size() > MAX_LISTENERS) {
            readerListeners.remove();
        }
        readerListeners.add(listener);
    }

    /**
     * Remove ReaderEventListener.
     */
    public void removeReaderListener(ReaderEventListener listener) {
        if (listener == null) {
            return;
        }
        if (!readerListeners.contains(listener)) {
            return;
        }
        readerListeners.remove(listener);
    }

    /**
     * Register TelmerexReaderEventListener.
     */
    public void addLcMessageListener(TelmerexReaderEventListener listener) {
        // Same rules as the other add methods; despite the method name the list accepts any
        // TelmerexReaderEventListener, and V2 objects also get readerAddedLcMessageEvent.
        if (listener == null) {
            return;
        }
        if (lcMessageListeners.contains(listener)) {
            return;
        }
        if (lcMessageListeners.size() > MAX_LISTENERS) {
            lcMessageListeners.remove();
        }
        lcMessageListeners.add(listener);
    }

    /**
     * Remove TelmerexReaderEventListener.
     */
    public void removeLcMessageListener(TelmerexReaderEventListener listener) {
        if (listener == null) {
            return;
        }
        if (!lcMessageListeners.contains(listener)) {
            return;
        }
        lcMessageListeners.remove(listener);
    }

    /**
     * Register TelmerexMobileSdkEventListener.
     */
    public void addSdkListener(TelmerexMobileSdkEventListener listener) {
        // Same registration rules, applied to the RF interface event list.
        if (listener == null) {
            return;
        }
        if (sdkListeners.contains(listener)) {
            return;
        }
        if (sdkListeners.size() > MAX_LISTENERS) {
            sdkListeners.remove();
        }
        sdkListeners.add(listener);
    }

    /**
     * Remove TelmerexMobileSdkEventListener.
     */
    public void removeSdkListener(TelmerexMobileSdkEventListener listener) {
        if (listener == null) {
            return;
        }
        if (!sdkListeners.contains(listener)) {
            return;
        }
        sdkListeners.remove(listener);
    }

    /**
     * Register TelmerexMobileSdkRegistrationEventListener.
     */
    public void addBackendListener(TelmerexMobileSdkRegistrationEventListener listener) {
        // Same registration rules, applied to the registration event list.
        if (listener == null) {
            return;
        }
        if (backendListeners.contains(listener)) {
            return;
        }
        if (backendListeners.size() > MAX_LISTENERS) {
            backendListeners.remove();
        }
        backendListeners.add(listener);
    }

    /**
     * Remove TelmerexMobileSdkRegistrationEventListener.
     */
    public void removeBackendListener(TelmerexMobileSdkRegistrationEventListener listener) {
        if (listener == null) {
            return;
        }
        if (!backendListeners.contains(listener)) {
            return;
        }
        backendListeners.remove(listener);
    }

    /**
     * Register TelmerexMobileSdkSynchronizeEventListener.
     */
    public void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        // Same registration rules, applied to the synchronization event list.
        if (listener == null) {
            return;
        }
        if (synchronizeListeners.contains(listener)) {
            return;
        }
        if (synchronizeListeners.size() > MAX_LISTENERS) {
            synchronizeListeners.remove();
        }
        synchronizeListeners.add(listener);
    }

    /**
     * Remove TelmerexMobileSdkSynchronizeEventListener.
     */
    public void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        if (listener == null) {
            return;
        }
        if (!synchronizeListeners.contains(listener)) {
            return;
        }
        synchronizeListeners.remove(listener);
    }

    /**
     * Register TelmerexMobileSdkPasswordEventListener.
     */
    public void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        // Same registration rules, applied to the password request list.
        if (listener == null) {
            return;
        }
        if (passwordListeners.contains(listener)) {
            return;
        }
        if (passwordListeners.size() > MAX_LISTENERS) {
            passwordListeners.remove();
        }
        passwordListeners.add(listener);
    }

    /**
     * Remove TelmerexMobileSdkPasswordEventListener.
     */
    public void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        if (listener == null) {
            return;
        }
        if (!passwordListeners.contains(listener)) {
            return;
        }
        passwordListeners.remove(listener);
    }


    /**
     * Converts the argument itself, unlike the reader file events, which first look the file up in
     * the store.
     */
    public void notifyBackendNeonFileChanged(SdkFile file) {

        // Returning here also skips the conversion when nobody listens.
        if (fileListeners.isEmpty()) {
            return;
        }

        // The conversion and the submits are inside the try, so an exception from
        // NeonFileConverter ends the method quietly before any listener is notified.
        try {
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(file);

            for (final TelmerexNeonFileEventListener eventListener : (LinkedList<TelmerexNeonFileEventListener>) fileListeners) {
                // submit() returns at once and its Future is dropped, so an exception thrown by
                // one listener stays in that Future and does not stop the others.
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendFileChangedEvent(neonFile);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    public void notifyBackendRequestAddNeonFileDone(SdkStatus2 status) {

        // The status is read only after this check, so with no file listeners the status is never
        // touched.
        if (fileListeners.isEmpty()) {
            return;
        }

        // Any non-OK status becomes REQUEST_ADD_FILE_FAILED. ErrorMapper combines that code
        // with the original status for the public TelmerexMobileSdkStatus.
        final TelmerexMobileSdkError sdkError = status.isOk() ? TelmerexMobileSdkError.OK : TelmerexMobileSdkError.REQUEST_ADD_FILE_FAILED;
        final TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(sdkError, status);

        // Only the loop is inside the try; an exception from isOk() or ErrorMapper above
        // propagates to the caller.
        try {
            for (final TelmerexNeonFileEventListener eventListener : (LinkedList<TelmerexNeonFileEventListener>) fileListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendRequestAddFileDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Same flow as the add-done event, delivered through backendRequestRemoveFileDoneEvent.
     */
    public void notifyBackendRequestRemoveNeonFileDone(SdkStatus2 status) {

        if (fileListeners.isEmpty()) {
            return;
        }

        // Any non-OK status becomes REQUEST_REMOVE_FILE_FAILED before mapping.
        final TelmerexMobileSdkError sdkError = status.isOk() ? TelmerexMobileSdkError.OK : TelmerexMobileSdkError.REQUEST_REMOVE_FILE_FAILED;
        final TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(sdkError, status);

        try {
            for (final TelmerexNeonFileEventListener eventListener : (LinkedList<TelmerexNeonFileEventListener>) fileListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendRequestRemoveFileDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    /**
     * timestamp and readerAdress are accepted but not passed on; listeners get only the converted
     * file and the RF interface.
     */
    public void notifyReaderReadNeonFile(SdkFile file, TransportType transportType, long timestamp, long readerAdress) {

        if (fileListeners.isEmpty()) {
            return;
        }

        try {
            // The store's current list is read on each event, so a file removed from the store
            // stops producing read events.
            List<SdkFile> neonFiles = neonFileStore.getFiles();
            // indexOf uses equals(), so the element converted below is the stored one that equals
            // the argument, not necessarily the same object.
            int index = neonFiles.indexOf(file);
            // A file not found in the store produces no event for any listener.
            if (index == -1) {
                return;
            }
            // Converted once; every listener receives the same TelmerexNeonFile instance.
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(neonFiles.get(index));

            // Transports other than the three mapped in toRfInterface give null, which listeners
            // then receive as the interface.
            final RfInterface rfInterface = toRfInterface(transportType);

            // Iterates the live list directly; adds or removes made on another thread during this
            // loop are not guarded against.
            for (final TelmerexNeonFileEventListener eventListener : (LinkedList<TelmerexNeonFileEventListener>) fileListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerReadFileEvent(neonFile, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Delivers sub-file reads only to listeners that also implement
     * TelmerexNeonFileEventListenerV2; others still get a task that does nothing.
     */
    public void notifyReaderReadNeonSubFile(SubFile subFile, SdkFile sdkFile, TransportType transportType, long timestamp, long readerAdress) {

        if (fileListeners.isEmpty()) {
            return;
        }

        try {
            List<SdkFile> neonFiles = neonFileStore.getFiles();
            // The parent file must be in the store; the sub-file itself is not looked up.
            int index = neonFiles.indexOf(sdkFile);
            if (index == -1) {
                return;
            }
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(neonFiles.get(index));
            // The sub-file is converted from the argument as given.
            final TelmerexNeonSubFile neonSubFile = NeonFileConverter.toNeonSubFile(subFile);

            final RfInterface rfInterface = toRfInterface(transportType);

            for (final TelmerexNeonFileEventListener eventListener : (LinkedList<TelmerexNeonFileEventListener>) fileListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        // instanceof is false for null, so this test also covers the null case the
                        // other tasks check explicitly.
                        if (eventListener instanceof TelmerexNeonFileEventListenerV2) {
                            ((TelmerexNeonFileEventListenerV2) eventListener).readerReadSubFileEvent(neonSubFile, neonFile, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    /**
     * Same store lookup and conversion as the read event, delivered through readerWriteFileEvent.
     */
    public void notifyReaderWriteNeonFile(SdkFile file, TransportType transportType, long timestamp, long readerAdress) {

        if (fileListeners.isEmpty()) {
            return;
        }

        try {
            List<SdkFile> neonFiles = neonFileStore.getFiles();
            int index = neonFiles.indexOf(file);
            if (index == -1) {
                return;
            }
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(neonFiles.get(index));

            final RfInterface rfInterface = toRfInterface(transportType);

            for (final TelmerexNeonFileEventListener eventListener : (LinkedList<TelmerexNeonFileEventListener>) fileListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerWriteFileEvent(neonFile, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Write counterpart of the sub-file read event; only V2 file listeners react.
     */
    public void notifyReaderWriteNeonSubFile(SubFile subFile, SdkFile sdkFile, TransportType transportType, long timestamp, long readerAdress) {

        if (fileListeners.isEmpty()) {
            return;
        }

        try {
            List<SdkFile> neonFiles = neonFileStore.getFiles();
            int index = neonFiles.indexOf(sdkFile);
            if (index == -1) {
                return;
            }
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(neonFiles.get(index));
            final TelmerexNeonSubFile neonSubFile = NeonFileConverter.toNeonSubFile(subFile);

            final RfInterface rfInterface = toRfInterface(transportType);

            for (final TelmerexNeonFileEventListener eventListener : (LinkedList<TelmerexNeonFileEventListener>) fileListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        // Non-V2 listeners skip this callback and the task returns null.
                        if (eventListener instanceof TelmerexNeonFileEventListenerV2) {
                            ((TelmerexNeonFileEventListenerV2) eventListener).readerWriteSubFileEvent(neonSubFile, neonFile, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    /**
     * Forwards raw LC message bytes together with the message mode derived from the auth key.
     */
    public void notifyReaderLcMessage(byte[] message, AuthKey authkey, TransportType transportType) {

        if (lcMessageListeners.isEmpty()) {
            return;
        }

        // These conversions run before the try, so a null transportType or authkey makes the enum
        // switch throw NullPointerException to the caller.
        final RfInterface rfInterface = toRfInterface(transportType);
        // Auth keys other than PLAIN and ENCRYPTED_MACED_FILE_KEYS map to a null mode.
        final LcMessageMode lcMessageMode = toLcMessageMode(authkey);

        try {
            // No copy is made: every listener receives the same array object the caller passed.
            final byte[] data = message;
            for (final TelmerexReaderEventListener eventListener : (LinkedList<TelmerexReaderEventListener>) lcMessageListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerLcMessageEvent(data, lcMessageMode, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Polling carries no payload, only the mode and RF interface.
     */
    public void notifyReaderLcMessagePolling(AuthKey authkey, TransportType transportType) {

        if (lcMessageListeners.isEmpty()) {
            return;
        }

        final RfInterface rfInterface = toRfInterface(transportType);
        final LcMessageMode lcMessageMode = toLcMessageMode(authkey);

        try {
            for (final TelmerexReaderEventListener eventListener : (LinkedList<TelmerexReaderEventListener>) lcMessageListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerLcMessagePollingEvent(lcMessageMode, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Only listeners that also implement TelmerexReaderEventListenerV2 receive the added-message
     * event; others get an empty task.
     */
    public void notifyReaderAddedLcMessage(int appId, TransportType transportType) {

        if (lcMessageListeners.isEmpty()) {
            return;
        }

        // Outside the try, so a null transport type reaches the caller as an exception.
        final RfInterface rfInterface = toRfInterface(transportType);

        try {
            for (final TelmerexReaderEventListener eventListener : (LinkedList<TelmerexReaderEventListener>) lcMessageListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener instanceof TelmerexReaderEventListenerV2) {
                            ((TelmerexReaderEventListenerV2) eventListener).readerAddedLcMessageEvent(appId, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    /**
     * The request bytes go unchanged and uncopied to every password listener.
     */
    public void notifyReaderPasswordRequest(byte[] message, TransportType transportType) {

        if (passwordListeners.isEmpty()) {
            return;
        }

        // Mapped before the try like the LC message events.
        final RfInterface rfInterface = toRfInterface(transportType);

        try {
            final byte[] data = message;
            for (final TelmerexMobileSdkPasswordEventListener eventListener : (LinkedList<TelmerexMobileSdkPasswordEventListener>) passwordListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerPasswordRequestEvent(data, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    /**
     * Notifies both readerListeners and lcMessageListeners, so it proceeds if either list is
     * non-empty.
     */
    public void notifyReaderConnect(UUID uuid, long timestamp, int mobileAppId, TransportType transportType) {

        if (readerListeners.isEmpty() && lcMessageListeners.isEmpty()) {
            return;
        }

        // Computed once and captured by every task below.
        final RfInterface rfInterface = toRfInterface(transportType);

        try {
            // Iterates a copy because get() blocks this thread for each listener, during which the
            // live list may change; an empty copy simply skips the loop.
            for (final ReaderEventListener eventListener : new LinkedList<ReaderEventListener>(readerListeners)) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            // The addressing mode is fixed to LC_MOBILE_APP_ID here, and
                            // mobileAppId is passed as the matching id.
                            eventListener.readerConnectEvent(timestamp, TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID, mobileAppId, uuid, rfInterface);
                        }
                        return null;
                    }
                }).get(); // wait for each listener before notifying the next
            }
            // Starts only after every reader listener has returned; if any listener throws, get()
            // raises ExecutionException, the catch ends both loops, and the remaining listeners
            // are not notified.
            for (final TelmerexReaderEventListener eventListener : new LinkedList<TelmerexReaderEventListener>(lcMessageListeners)) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        // This interface's callback takes no UUID, unlike the ReaderEventListener
                        // one.
                        eventListener.readerConnectEvent(timestamp, TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID, mobileAppId, rfInterface);
                        return null;
                    }
                }).get();
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Same sequence as notifyReaderConnect, but reports LC_PROJECT_ID with projectId as the id.
     */
    public void notifyReaderConnectProject(UUID uuid, long timestamp, int projectId, TransportType transportType) {

        if (readerListeners.isEmpty() && lcMessageListeners.isEmpty()) {
            return;
        }

        final RfInterface rfInterface = toRfInterface(transportType);

        try {
            // A copy for the same reason as in notifyReaderConnect: the thread blocks in get()
            // while the list may change.
            for (final ReaderEventListener eventListener : new LinkedList<ReaderEventListener>(readerListeners)) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerConnectEvent(timestamp, TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID, projectId, uuid, rfInterface);
                        }
                        return null;
                    }
                }).get(); // wait for each listener before notifying the next

            }
            // Runs after all reader listeners; a throwing listener ends both loops through the
            // catch below.
            for (final TelmerexReaderEventListener eventListener : new LinkedList<TelmerexReaderEventListener>(lcMessageListeners)) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        eventListener.readerConnectEvent(timestamp, TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID, projectId, rfInterface);
                        return null;
                    }
                }).get();
            }
        }
        catch (Exception e) {

        }
    }


    /**
     * Despite the name, an OK status is still delivered as TelmerexMobileSdkError.OK through the failed-event
     * callback. Any other status becomes CONNECT_TO_READER_FAILED.
     */
    public void notifyReaderConnectFailed(SdkStatus2 status, UUID uuid, TransportType transportType) {

        // Only readerListeners get this event; lcMessageListeners, though told of connects, are
        // not told of failures.
        if (readerListeners.isEmpty()) {
            return;
        }

        try {
            // Unlike most status events, the mapping is inside the try, so a failure here ends the
            // method quietly.
            final RfInterface rfInterface = toRfInterface(transportType);
            final TelmerexMobileSdkError sdkError = status.isOk() ? TelmerexMobileSdkError.OK : TelmerexMobileSdkError.CONNECT_TO_READER_FAILED;
            final TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(sdkError, status);

            for (final ReaderEventListener eventListener : (LinkedList<ReaderEventListener>) readerListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerConnectFailedEvent(sdkStatus, uuid, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Only readerListeners receive disconnects.
     */
    public void notifyReaderDisconnect(UUID uuid, TransportType transportType) {

        if (readerListeners.isEmpty()) {
            return;
        }

        try {
            final RfInterface rfInterface = toRfInterface(transportType);

            for (final ReaderEventListener eventListener : (LinkedList<ReaderEventListener>) readerListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.readerDisconnectEvent(uuid, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    public void notifyReaderFound(ReaderReport reader) {

        if (readerListeners.isEmpty()) {
            return;
        }

        try {
            // The report is mapped once and the same object goes to every listener.
            final ReaderFoundReportImpl readerFound = ReaderReportMapper.toReaderFoundReport(reader);
            // A report the mapper returns null for produces no event.
            if (readerFound == null) {
                return;
            }

            for (final ReaderEventListener eventListener : (LinkedList<ReaderEventListener>) readerListeners)  {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            // The implementation type is handed over as the public
                            // ReaderFoundReport interface.
                            eventListener.readerReceivedReaderFoundReportEvent((ReaderFoundReport) readerFound);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    public void notifyBackendRegistrationInitialized(SdkStatus2 status) {

        if (backendListeners.isEmpty()) {
            return;
        }

        // Initialization and completion of registration share one failure code,
        // REGISTRATION_FAILED, so listeners tell them apart only by which callback
        // fires.
        final TelmerexMobileSdkError sdkError = status.isOk() ? TelmerexMobileSdkError.OK : TelmerexMobileSdkError.REGISTRATION_FAILED;
        final TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(sdkError, status);

        try {
            // Each registration listener receives the same mapped status object.
            for (final TelmerexMobileSdkRegistrationEventListener eventListener : (LinkedList<TelmerexMobileSdkRegistrationEventListener>) backendListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendRegistrationStartDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Same status mapping as initialization, delivered through
     * backendRegistrationFinishedDoneEvent.
     */
    public void notifyBackendRegistrationFinished(SdkStatus2 status) {

        if (backendListeners.isEmpty()) {
            return;
        }

        final TelmerexMobileSdkError sdkError = status.isOk() ? TelmerexMobileSdkError.OK : TelmerexMobileSdkError.REGISTRATION_FAILED;
        final TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(sdkError, status);

        try {
            for (final TelmerexMobileSdkRegistrationEventListener eventListener : (LinkedList<TelmerexMobileSdkRegistrationEventListener>) backendListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendRegistrationFinishedDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Reports the unregister result to the same registration listener list.
     */
    public void notifyBackendUnregistered(SdkStatus2 status) {

        if (backendListeners.isEmpty()) {
            return;
        }

        // A non-OK status becomes UNREGISTER_FAILED.
        final TelmerexMobileSdkError sdkError = status.isOk() ? TelmerexMobileSdkError.OK : TelmerexMobileSdkError.UNREGISTER_FAILED;
        final TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(sdkError, status);

        try {
            for (final TelmerexMobileSdkRegistrationEventListener eventListener : (LinkedList<TelmerexMobileSdkRegistrationEventListener>) backendListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendUnregisterDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Has no input, so nothing is mapped; each synchronization listener just gets the start call.
     */
    public void notifyBackendSynchronizeStart() {

        if (synchronizeListeners.isEmpty()) {
            return;
        }

        try {
            for (final TelmerexMobileSdkSynchronizeEventListener eventListener : (LinkedList<TelmerexMobileSdkSynchronizeEventListener>) synchronizeListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendSynchronizeStartEvent();
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    public void notifyBackendSynchronizeDone(SdkStatus2 status) {

        if (synchronizeListeners.isEmpty()) {
            return;
        }

        // A non-OK status becomes SYNCHRONIZE_FAILED. The start event carries no
        // status at all.
        final TelmerexMobileSdkError sdkError = status.isOk() ? TelmerexMobileSdkError.OK : TelmerexMobileSdkError.SYNCHRONIZE_FAILED;
        // OK maps to OK and everything else to SYNCHRONIZE_FAILED; ErrorMapper combines that code
        // with the original status.
        final TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(sdkError, status);

        try {
            for (final TelmerexMobileSdkSynchronizeEventListener eventListener : (LinkedList<TelmerexMobileSdkSynchronizeEventListener>) synchronizeListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.backendSynchronizeDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * The addressing mode decides how listeners read the activation; see toAddressingMode for the
     * mapping.
     */
    public void notifyRfInterfaceActivated(long timestamp, AddressingMode2 mode, TransportType transportType) {

        if (sdkListeners.isEmpty()) {
            return;
        }

        // Both conversions run outside the try, so null arguments throw to the caller.
        final TelmerexMobileSdkFileAddressingMode addressingMode = toAddressingMode(mode);
        final RfInterface rfInterface = toRfInterface(transportType);

        try {
            for (final TelmerexMobileSdkEventListener eventListener : (LinkedList<TelmerexMobileSdkEventListener>) sdkListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.sdkActivatedEvent(timestamp, addressingMode, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e)
        {

        }
    }


    /**
     * Mirror of the activated event, calling sdkDeactivatedEvent with the same mapped values.
     */
    public void notifyRfInterfaceDeactivated(long timestamp, AddressingMode2 mode, TransportType transportType) {

        if (sdkListeners.isEmpty()) {
            return;
        }

        final RfInterface rfInterface = toRfInterface(transportType);
        final TelmerexMobileSdkFileAddressingMode addressingMode = toAddressingMode(mode);

        try {
            for (final TelmerexMobileSdkEventListener eventListener : (LinkedList<TelmerexMobileSdkEventListener>) sdkListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.sdkDeactivatedEvent(timestamp, addressingMode, rfInterface);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Reports a change in RF interface state rather than activation; unmapped device states arrive
     * as UNKNOWN.
     */
    public void notifyRfInterfaceChanged(TransportType transportType, DeviceStatus deviceStatus) {

        if (sdkListeners.isEmpty()) {
            return;
        }

        final RfInterface rfInterface = toRfInterface(transportType);
        // Unlike toRfInterface, this conversion has a non-null fallback.
        final RfInterfaceState rfInterfaceState = toRfInterfaceState(deviceStatus);

        try {
            for (final TelmerexMobileSdkEventListener eventListener : (LinkedList<TelmerexMobileSdkEventListener>) sdkListeners) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (eventListener != null) {
                            eventListener.sdkRfInterfaceChangeEvent(rfInterface, rfInterfaceState);
                        }
                        return null;
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }


    /**
     * Takes the shared base type and checks all seven lists, so an object implementing several
     * listener interfaces is dropped from each list it is in; null is a no-op because no list
     * holds null.
     */
    public void removeListener(TelmerexMobileSdkBaseEventListener listener) {
        if (fileListeners.contains(listener)) {
            fileListeners.remove(listener);
        }
        if (lcMessageListeners.contains(listener)) {
            lcMessageListeners.remove(listener);
        }
        if (readerListeners.contains(listener)) {
            readerListeners.remove(listener);
        }
        if (backendListeners.contains(listener)) {
            backendListeners.remove(listener);
        }
        if (sdkListeners.contains(listener)) {
            sdkListeners.remove(listener);
        }
        if (synchronizeListeners.contains(listener)) {
            synchronizeListeners.remove(listener);
        }
        if (passwordListeners.contains(listener)) {
            passwordListeners.remove(listener);
        }
    }


    /**
     * Every list and the executor are created here, before any add or notify method can run;
     * neonFileStore is stored as given and only read by the reader file events.
     */
    public NeonEventDispatcher(Callback neonFileStore) {
        this.neonFileStore = neonFileStore;

        this.fileListeners = new LinkedList();
        this.readerListeners = new LinkedList();
        this.lcMessageListeners = new LinkedList();
        this.sdkListeners = new LinkedList();
        this.backendListeners = new LinkedList();
        this.synchronizeListeners = new LinkedList();
        this.passwordListeners = new LinkedList();

        // A cached pool makes threads on demand and reuses idle ones, so the number of listeners
        // notified at once is not capped here.
        this.executor = Executors.newCachedThreadPool();
    }


    /**
     * Only two auth keys have a mode; any other value yields null, and a null authKey throws
     * NullPointerException in the switch.
     */
    private LcMessageMode toLcMessageMode(AuthKey authKey) {

        switch (authKey) {
            case PLAIN:
                return LcMessageMode.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
            default:
                return null;
        }
    }


    /**
     * ProjectIdMode maps to LC_PROJECT_ID; every other value, present or future, falls to
     * LC_MOBILE_APP_ID. A null mode throws NullPointerException.
     */
    private TelmerexMobileSdkFileAddressingMode toAddressingMode(AddressingMode2 addrMode) {

        switch (addrMode) {
            case ProjectIdMode:
                return TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID;
            default:
                return TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID;
        }
    }


    /**
     * Example: HCE becomes NFC_HCE; transports other than the three listed yield null rather than
     * an error.
     */
    private RfInterface toRfInterface(TransportType transport) {

        switch (transport) {
            case BLE_PERIPHERAL:
                return RfInterface.BLE_PERIPHERAL;
            case BLE_CENTRAL:
                return RfInterface.BLE_CENTRAL;
            case HCE:
                return RfInterface.NFC_HCE;
            default:
                return null;
        }
    }


    /**
     * Five device states map one to one by meaning; any other value becomes UNKNOWN, while null
     * throws NullPointerException in the switch.
     */
    private RfInterfaceState toRfInterfaceState(DeviceStatus state) {

        switch (state) {
            case NOT_HW_ENABLED:
                return RfInterfaceState.NOT_HARDWARE_ENABLED;
            case HW_ENABLED:
                return RfInterfaceState.HARDWARE_ENABLED;
            case NOT_SUPPORTED:
                return RfInterfaceState.NOT_SUPPORTED;
            case ACTIVATED:
                return RfInterfaceState.ACTIVATED;
            case DEACTIVATED:
                return RfInterfaceState.DEACTIVATED;
            default:
                return RfInterfaceState.UNKNOWN;
        }
    }
}
