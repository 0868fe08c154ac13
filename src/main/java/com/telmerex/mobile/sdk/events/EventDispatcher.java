/*
 * Turns core-side inputs into the public API types and delivers them to listeners held in six
 * bounded lists. Each fire method returns at once when its list is empty, converts its inputs
 * once, then submits one Callable per listener to a shared cached pool and returns without
 * waiting. The two connect methods are the exception: they wait for each task in turn. File events
 * go to the base list and reader events to the reader list, and in both the V2 or V1 interface is
 * chosen per listener by instanceof. Exceptions thrown inside a try, or by a listener inside its
 * task, never reach the caller, but a conversion done before the try can still throw.
 */
package com.telmerex.mobile.sdk.events;

import com.telmerex.mobile.sdk.common.AddressingMode;
import com.telmerex.mobile.sdk.common.ChannelType;
import com.telmerex.mobile.sdk.common.MessageMode;
import com.telmerex.mobile.sdk.common.ResultListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.mapping.NeonFileConverter;
import com.telmerex.mobile.sdk.mapping.StatusFactory;
import com.telmerex.mobile.sdk.model.ActivationRequest;
import com.telmerex.mobile.sdk.model.SubFile;
import com.telmerex.mobile.sdk.model3.SdkStatus;
import com.telmerex.mobile.sdk.core.CoreService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fans SDK events out to registered listeners. Each listener call runs as a separate task on a
 * shared thread pool, so callbacks never run on the caller's thread. Apart from the connect
 * events, neither the order between listeners nor the order between successive events is fixed.
 */
public class EventDispatcher
{
    /**
     * Read only by the four file read and write fire methods, which look up the stored request
     * through getAllMediums. A null core fails inside their try blocks, so those events are
     * dropped without any error reaching the caller.
     */
    private CoreService core;
    
    /**
     * Only the base list is locked: its adds and removes hold the dispatcher lock, and
     * fireBackendFileChanged loops over a copy taken under that lock. The connect fire loops run
     * over a copy of the reader list, so a listener may unregister from its connect event. The
     * other fire loops iterate these LinkedLists directly, so callers must not change a list while
     * such a loop runs over it.
     */
    private LinkedList<TelmerexMobileSdkBaseEventListener> baseListeners;
    /**
     * Entries here are typed only as the base interface. Dispatch picks the V2 interface by
     * instanceof and casts everything else to the V1 reader interface.
     */
    private LinkedList<TelmerexMobileSdkBaseEventListener> readerListeners;
    /**
     * Like the password list, this list is typed with its own listener interface, so its fire
     * methods call listeners directly with no instanceof step. It uses the same null, duplicate
     * and cap rules as the other lists.
     */
    private LinkedList<TelmerexMobileSdkRegistrationEventListener> registrationListeners;
    private LinkedList<TelmerexMobileSdkEventListener> sdkListeners;
    private LinkedList<TelmerexMobileSdkSynchronizeEventListener> synchronizeListeners;
    private LinkedList<TelmerexMobileSdkPasswordEventListener> passwordListeners;

    /**
     * Cached pool: idle threads are reused and new ones are created on demand, so a burst of
     * events can run many listener calls at once.
     */
    private ExecutorService executor;

    /**
     * The core is stored as given with no null check. All six lists and the pool are created here
     * and kept for the life of the dispatcher.
     */
    public EventDispatcher(CoreService core)
    {
        this.core = core;
        
        // Every list starts empty, and each fire method checks its own list for emptiness before
        // it converts anything. Until a listener is added, nothing is converted or submitted.
        this.baseListeners = new LinkedList<>();
        this.readerListeners = new LinkedList<>();
        this.registrationListeners = new LinkedList<>();
        this.sdkListeners = new LinkedList<>();
        this.synchronizeListeners = new LinkedList<>();
        this.passwordListeners = new LinkedList<>();
        this.executor = Executors.newCachedThreadPool();
    }
    
    /**
     * Holds the dispatcher lock, the same lock taken by removeBaseListener, removeListener and the
     * snapshot step in fireBackendFileChanged.
     */
    public synchronized void addBaseListener(TelmerexMobileSdkBaseEventListener listener)
    {
        // A null listener is ignored, so no null ever enters the list. Fire methods can therefore
        // call every entry without a null check.
        if (listener == null)
        {
            return;
        }
        // contains() uses equals(). Adding a listener again leaves its old position as it is, so
        // it does not become newer for eviction.
        if (this.baseListeners.contains(listener))
        {
            // Returning here keeps each listener in the list at most once, so one event reaches
            // one listener exactly once.
            return;
        }

        // drop the oldest listener once the list is full
        if (this.baseListeners.size() > 50)
        {
            // remove() takes the head, which is the earliest added entry. Because the test is >
            // 50, a list holds at most 51: at 50 entries a new listener is added without eviction,
            // and at 51 one is evicted first.
            this.baseListeners.remove();
        }
        
        // The new entry goes to the tail. The list stays in registration order, with the oldest
        // entry at the head, where the eviction step removes it.
        this.baseListeners.add(listener);
    }
    
    /**
     * Synchronized like addBaseListener, so a removal cannot overlap the copy that
     * fireBackendFileChanged takes.
     */
    public synchronized void removeBaseListener(TelmerexMobileSdkBaseEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        // Duplicates are never added, so at most one equal entry exists and the single remove
        // below clears it. Equality is decided by equals(), as in the add.
        if (!this.baseListeners.contains(listener))
        {
            return;
        }
        this.baseListeners.remove(listener);
    }

    /**
     * Accepts any base listener and does not check that it implements a reader interface. An entry
     * that implements neither reader interface is still stored, and its cast fails inside each
     * task. The failure stays in the discarded Future, so that listener simply receives no reader
     * events.
     */
    public void addReaderListener(TelmerexMobileSdkBaseEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (this.readerListeners.contains(listener))
        {
            return;
        }
        
        // drop the oldest listener once the list is full
        if (this.readerListeners.size() > 50)
        {
            // This is the same eviction as in the base list. At 51 entries the head, the longest
            // registered reader listener, is dropped before the new one is appended.
            this.readerListeners.remove();
        }
        
        // This appends at the tail, so for the non-blocking events tasks are submitted in
        // registration order. The connect methods also call listeners in this order.
        this.readerListeners.add(listener);
    }
    
    /**
     * This method is not synchronized, so it does not take the dispatcher lock that guards the
     * base list.
     */
    public void removeReaderListener(TelmerexMobileSdkBaseEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (!this.readerListeners.contains(listener))
        {
            return;
        }
        // Removes the single equal entry. A connect event already in progress keeps using its own
        // copy of the list, so the removed listener can still get that event.
        this.readerListeners.remove(listener);
    }

    /**
     * The parameter type already fixes the interface. Registration fire methods therefore call
     * entries directly with no cast.
     */
    public void addRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (this.registrationListeners.contains(listener))
        {
            return;
        }
        
        // drop the oldest listener once the list is full
        if (this.registrationListeners.size() > 50)
        {
            // The cap works as in the other lists: a 51st listener is added without eviction, and
            // the 52nd push evicts the head first.
            this.registrationListeners.remove();
        }
        
        this.registrationListeners.add(listener);
    }
    
    /**
     * A listener that is not registered leaves the list unchanged, and nothing tells the caller
     * whether a removal happened.
     */
    public void removeRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (!this.registrationListeners.contains(listener))
        {
            return;
        }
        this.registrationListeners.remove(listener);
    }

    /**
     * SDK listeners receive activation, deactivation and RF interface change events. This add
     * follows the same null, duplicate and cap rules.
     */
    public void addSdkListener(TelmerexMobileSdkEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (this.sdkListeners.contains(listener))
        {
            return;
        }
        
        // drop the oldest listener once the list is full
        if (this.sdkListeners.size() > 50)
        {
            // Removes the head, the listener that has gone longest without being evicted.
            // Re-adding an existing listener does not move it, so its age is unchanged.
            this.sdkListeners.remove();
        }
        
        this.sdkListeners.add(listener);
    }
    
    /**
     * Removal uses equals(). A listener object that is equal but distinct from the registered one
     * removes the registered entry.
     */
    public void removeSdkListener(TelmerexMobileSdkEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (!this.sdkListeners.contains(listener))
        {
            return;
        }
        this.sdkListeners.remove(listener);
    }
    
    /**
     * Synchronize listeners get both the start and the done events from the two synchronize fire
     * methods.
     */
    public void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (this.synchronizeListeners.contains(listener))
        {
            return;
        }
        
        // drop the oldest listener once the list is full
        if (this.synchronizeListeners.size() > 50)
        {
            // Eviction as in the other lists. With 51 synchronize listeners, a new registration
            // drops the first one added.
            this.synchronizeListeners.remove();
        }
        
        this.synchronizeListeners.add(listener);
    }
    
    /**
     * Removing a listener does not cancel tasks already submitted for it, so it may still receive
     * an event that was fired before the removal.
     */
    public void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (!this.synchronizeListeners.contains(listener))
        {
            return;
        }
        this.synchronizeListeners.remove(listener);
    }
    
    /**
     * Password listeners are the only ones whose emptiness changes a return value.
     * fireReaderPasswordRequest returns false when this list is empty.
     */
    public void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (this.passwordListeners.contains(listener))
        {
            return;
        }

        // drop the oldest listener once the list is full
        if (this.passwordListeners.size() > 50)
        {
            // Eviction as in the other lists. An evicted password listener stops getting requests
            // without being told.
            this.passwordListeners.remove();
        }

        this.passwordListeners.add(listener);
    }

    /**
     * Removing the last password listener makes fireReaderPasswordRequest return false from then
     * on.
     */
    public void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (!this.passwordListeners.contains(listener))
        {
            return;
        }
        this.passwordListeners.remove(listener);
    }

    /**
     * The file comes straight from the given request. Unlike the read and write events, the core's
     * list is not consulted.
     */
    public void fireBackendFileChanged(final ActivationRequest request)
    {
        // The check comes first so that an event nobody listens to costs no conversion or lookup.
        if (this.baseListeners.isEmpty())
        {
            return;
        }
        // The try covers both the conversion and the submits. If toNeonFile throws, no task is
        // submitted and the caller sees nothing.
        try
        {
            // Converted once, before the loop, so every listener gets the same TelmerexNeonFile
            // instance.
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(request);
            final List<TelmerexMobileSdkBaseEventListener> listeners;
            // The copy frees the lock before any submit. A listener removed after the copy still
            // receives this event, and one added after the copy does not.
            synchronized (this)
            {
                listeners = new LinkedList<>(this.baseListeners);
            }
            // Tasks are submitted in list order, but the cached pool may run them at the same
            // time, so listeners cannot rely on one another finishing first.
            for (final TelmerexMobileSdkBaseEventListener listener : listeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // V2 is tested first. A listener that implements both file interfaces gets
                        // only the V2 call, never both.
                        if (listener instanceof TelmerexNeonFileEventListenerV2)
                        {
                            TelmerexNeonFileEventListenerV2 l = (TelmerexNeonFileEventListenerV2) listener;
                            l.backendFileChangedEvent(neonFile);
                        }
                        else
                        {
                            // Any entry that is not V2 is cast to V1. For an entry of neither
                            // type, this throws ClassCastException inside the task only.
                            TelmerexNeonFileEventListener l = (TelmerexNeonFileEventListener) listener;
                            l.backendFileChangedEvent(neonFile);
                        }
                        return null;
                    }
                };
                // Nothing reads the Future from submit. Anything a listener throws, including a
                // failed cast for a listener of neither interface, stays inside that Future and
                // never reaches the caller.
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The status is converted before any listener runs, and every listener then sees the same
     * converted object.
     */
    public void fireBackendRequestAddFileDone(final SdkStatus status)
    {
        if (this.baseListeners.isEmpty())
        {
            return;
        }
        // The status mapping sits outside the try. A null status, or a factory that throws,
        // propagates to the caller and no task is submitted.
        final TelmerexMobileSdkStatus sdkStatus;
        // An OK status maps to OK. Any other status maps to the add-file error code, and the
        // original status is passed along to the factory.
        if (status.isOk())
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.OK, status);
        }
        else
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.REQUEST_ADD_FILE_FAILED, status);
        }
        try
        {
            // Unlike fireBackendFileChanged, this loop walks the live base list rather than a copy
            // taken under the lock.
            for (final TelmerexMobileSdkBaseEventListener listener : this.baseListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // The interface is chosen per listener at run time inside the task, using
                        // the same V2-first rule as the file changed event.
                        if (listener instanceof TelmerexNeonFileEventListenerV2)
                        {
                            TelmerexNeonFileEventListenerV2 l = (TelmerexNeonFileEventListenerV2) listener;
                            l.backendRequestAddFileDoneEvent(sdkStatus);
                        }
                        else
                        {
                            TelmerexNeonFileEventListener l = (TelmerexNeonFileEventListener) listener;
                            l.backendRequestAddFileDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Mirrors the add-file done event. Only the failure code differs.
     */
    public void fireBackendRequestRemoveFileDone(final SdkStatus status)
    {
        if (this.baseListeners.isEmpty())
        {
            return;
        }
        final TelmerexMobileSdkStatus sdkStatus;
        // isOk() decides the code. For example, a status that is not OK becomes
        // REQUEST_REMOVE_FILE_FAILED wrapped around that same status.
        if (status.isOk())
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.OK, status);
        }
        else
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.REQUEST_REMOVE_FILE_FAILED, status);
        }
        try
        {
            for (final TelmerexMobileSdkBaseEventListener listener : this.baseListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        if (listener instanceof TelmerexNeonFileEventListenerV2)
                        {
                            TelmerexNeonFileEventListenerV2 l = (TelmerexNeonFileEventListenerV2) listener;
                            l.backendRequestRemoveFileDoneEvent(sdkStatus);
                        }
                        else
                        {
                            TelmerexNeonFileEventListener l = (TelmerexNeonFileEventListener) listener;
                            l.backendRequestRemoveFileDoneEvent(sdkStatus);
                        }
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reports a file read for a request that the core still holds. The file sent is built from the
     * core's stored copy.
     */
    public void fireReaderReadFile(final ActivationRequest request, final ChannelType channelType, long localTransactionNumber, long globalTransactionNumber)
    {
        if (this.baseListeners.isEmpty())
        {
            return;
        }
        try
        {
            // The event carries the core's stored entry that equals the given request, not the
            // request object itself. A request the core no longer holds produces no event.
            List<ActivationRequest> allMediums = this.core.getAllMediums();
            // indexOf matches by equals(). For example, if the core holds [A, B] and the request
            // equals B, the index is 1 and B's stored entry is converted.
            int index = allMediums.indexOf(request);
            if (index == -1)
            {
                return;
            }
            // Unlike the sub-file variants, nothing checks this conversion for null. If the
            // converter returns null, listeners receive null as the file.
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(allMediums.get(index));
            // This conversion runs inside the try. A null channelType therefore throws here, is
            // swallowed, and no read event is sent.
            final RfInterface rfInterface = this.toRfInterface(channelType);
            for (final TelmerexMobileSdkBaseEventListener listener : this.baseListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        if (listener instanceof TelmerexNeonFileEventListenerV2)
                        {
                            TelmerexNeonFileEventListenerV2 l = (TelmerexNeonFileEventListenerV2) listener;
                            l.readerReadFileEvent(neonFile, rfInterface);
                        }
                        else
                        {
                            TelmerexNeonFileEventListener l = (TelmerexNeonFileEventListener) listener;
                            l.readerReadFileEvent(neonFile, rfInterface);
                        }
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fires only when the parent request is still held by the core and both the file and the sub
     * file convert to non-null values.
     */
    public void fireReaderReadSubFile(final SubFile subFile, final ActivationRequest request, final ChannelType channelType, long localTransactionNumber, long globalTransactionNumber)
    {
        if (this.baseListeners.isEmpty())
        {
            return;
        }
        try
        {
            // Same lookup as fireReaderReadFile. The parent file comes from the core's stored
            // entry, not from the argument.
            List<ActivationRequest> allMediums = this.core.getAllMediums();
            int index = allMediums.indexOf(request);
            if (index == -1)
            {
                return;
            }
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(allMediums.get(index));
            // If either conversion yields null, no listener hears of the sub file.
            if (neonFile == null)
            {
                return;
            }
            final TelmerexNeonSubFile neonSubFile = NeonFileConverter.toNeonSubFile(subFile);
            if (neonSubFile == null)
            {
                return;
            }
            // The channel is converted after the null checks. A null channelType only matters when
            // there is something to send, and it is then swallowed by the catch.
            final RfInterface rfInterface = this.toRfInterface(channelType);
            // Only V2 listeners are scheduled here, so a base list holding only V1 listeners
            // submits no task at all.
            for (final TelmerexMobileSdkBaseEventListener listener : this.baseListeners)
            {
                // sub file events exist only for V2 listeners
                if (!(listener instanceof TelmerexNeonFileEventListenerV2))
                {
                    continue;
                }
                 // The cast is made before the task is built, and the instanceof test above means
                 // it cannot fail. The task captures the typed reference.
                 TelmerexNeonFileEventListenerV2 v2 = (TelmerexNeonFileEventListenerV2) listener;
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // The sub file comes first and its parent file second, matching the V2
                        // signature order.
                        v2.readerReadSubFileEvent(neonSubFile, neonFile, rfInterface);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same lookup and conversion as fireReaderReadFile, but it calls the write callback.
     */
    public void fireReaderWriteFile(final ActivationRequest request, final ChannelType channelType, long localTransactionNumber, long globalTransactionNumber)
    {
        if (this.baseListeners.isEmpty())
        {
            return;
        }
        try
        {
            List<ActivationRequest> allMediums = this.core.getAllMediums();
            // A request that the core does not hold gives -1, and the method returns without
            // notifying anyone.
            int index = allMediums.indexOf(request);
            if (index == -1)
            {
                return;
            }
            // The stored entry is converted once, and the same TelmerexNeonFile is shared by all
            // tasks.
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(allMediums.get(index));
            final RfInterface rfInterface = this.toRfInterface(channelType);
            for (final TelmerexMobileSdkBaseEventListener listener : this.baseListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        if (listener instanceof TelmerexNeonFileEventListenerV2)
                        {
                            TelmerexNeonFileEventListenerV2 l = (TelmerexNeonFileEventListenerV2) listener;
                            l.readerWriteFileEvent(neonFile, rfInterface);
                        }
                        else
                        {
                            TelmerexNeonFileEventListener l = (TelmerexNeonFileEventListener) listener;
                            l.readerWriteFileEvent(neonFile, rfInterface);
                        }
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The write counterpart of fireReaderReadSubFile. It has the same lookup, the same null checks
     * and the same V2-only delivery.
     */
    public void fireReaderWriteSubFile(final SubFile subFile, final ActivationRequest request, final ChannelType channelType, long localTransactionNumber, long globalTransactionNumber)
    {
        if (this.baseListeners.isEmpty())
        {
            return;
        }
        try
        {
            List<ActivationRequest> allMediums = this.core.getAllMediums();
            int index = allMediums.indexOf(request);
            if (index == -1)
            {
                return;
            }
            final TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(allMediums.get(index));
            // As with reads, a null file or sub file ends the dispatch with no event.
            if (neonFile == null)
            {
                return;
            }
            final TelmerexNeonSubFile neonSubFile = NeonFileConverter.toNeonSubFile(subFile);
            if (neonSubFile == null)
            {
                return;
            }
            // Computed once and shared by every V2 task. For BLE the value is RfInterface.BLE, and
            // for a channel other than BLE or HCE it is null.
            final RfInterface rfInterface = this.toRfInterface(channelType);
            for (final TelmerexMobileSdkBaseEventListener listener : this.baseListeners)
            {
                // sub file events exist only for V2 listeners
                if (!(listener instanceof TelmerexNeonFileEventListenerV2))
                {
                    continue;
                }
                 // The instanceof check just above guarantees the cast succeeds, so only V2
                 // listeners ever get a task.
                 TelmerexNeonFileEventListenerV2 v2 = (TelmerexNeonFileEventListenerV2) listener;
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        v2.readerWriteSubFileEvent(neonSubFile, neonFile, rfInterface);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reader events read the reader list, not the base list, so a listener must be added through
     * addReaderListener to receive them.
     */
    public void fireReaderLcMessage(final byte[] data, final MessageMode messageMode, final ChannelType channelType)
    {
        if (this.readerListeners.isEmpty())
        {
            return;
        }
        // Both conversions run outside the try. A null channelType or messageMode makes the switch
        // throw NullPointerException to the caller before any task is submitted.
        final RfInterface rfInterface = this.toRfInterface(channelType);
        final LcMessageMode lcMessageMode = this.toLcMessageMode(messageMode);
        try
        {
            // Walks the live reader list. Tasks are submitted in registration order but may run
            // concurrently.
            for (final TelmerexMobileSdkBaseEventListener listener : this.readerListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        if (listener instanceof TelmerexReaderEventListenerV2)
                        {
                            TelmerexReaderEventListenerV2 l = (TelmerexReaderEventListenerV2) listener;
                            // Every listener gets the same data array. A listener that changes its
                            // contents changes what the other listeners see, possibly while they
                            // are running.
                            l.readerLcMessageEvent(data, lcMessageMode, rfInterface);
                        }
                        else
                        {
                            // A listener that is not V2 is treated as V1. The V1 call receives the
                            // same data, mode and interface as the V2 call.
                            TelmerexReaderEventListener l = (TelmerexReaderEventListener) listener;
                            l.readerLcMessageEvent(data, lcMessageMode, rfInterface);
                        }
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A polling event carries no data, only the converted mode and interface, for example PLAIN
     * and BLE.
     */
    public void fireReaderLcMessagePolling(final MessageMode messageMode, final ChannelType channelType)
    {
        if (this.readerListeners.isEmpty())
        {
            return;
        }
        // Outside the try. A null channelType or messageMode throws NullPointerException to the
        // caller.
        final RfInterface rfInterface = this.toRfInterface(channelType);
        final LcMessageMode lcMessageMode = this.toLcMessageMode(messageMode);
        try
        {
            for (final TelmerexMobileSdkBaseEventListener listener : this.readerListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        if (listener instanceof TelmerexReaderEventListenerV2)
                        {
                            TelmerexReaderEventListenerV2 l = (TelmerexReaderEventListenerV2) listener;
                            l.readerLcMessagePollingEvent(lcMessageMode, rfInterface);
                        }
                        else
                        {
                            TelmerexReaderEventListener l = (TelmerexReaderEventListener) listener;
                            l.readerLcMessagePollingEvent(lcMessageMode, rfInterface);
                        }
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A blocking variant: the caller returns only after every reader listener has finished, or
     * after the first one fails.
     */
    public void fireReaderConnect(final long readerId, final int statusCode, final ChannelType channelType)
    {
        if (this.readerListeners.isEmpty())
        {
            return;
        }
        // Converted outside the try, so a null channelType throws to the caller before any
        // listener is called.
        final RfInterface rfInterface = this.toRfInterface(channelType);
        try
        {
            for (final TelmerexMobileSdkBaseEventListener listener : new LinkedList<>(this.readerListeners))
            {
                // get() waits on each task, so listeners run one at a time in copy order on pool
                // threads. A listener that throws ends the loop through the catch, and later
                // listeners miss the event. Since get has no timeout, a listener that never
                // returns keeps the caller waiting.
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        if (listener instanceof TelmerexReaderEventListenerV2)
                        {
                            TelmerexReaderEventListenerV2 l = (TelmerexReaderEventListenerV2) listener;
                            // The reader connect event always reports mobile-app-id addressing.
                            // fireReaderConnectProject is the project-id variant.
                            l.readerConnectEvent(readerId, TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID, statusCode, rfInterface);
                        }
                        else
                        {
                            // The V1 call receives the same readerId, addressing mode, statusCode
                            // and interface as the V2 call.
                            TelmerexReaderEventListener l = (TelmerexReaderEventListener) listener;
                            l.readerConnectEvent(readerId, TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID, statusCode, rfInterface);
                        }
                        return null;
                    }
                };
                // wait for each listener before notifying the next one
                executor.submit(callable).get();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Identical to fireReaderConnect except for the addressing mode, which is fixed to
     * LC_PROJECT_ID.
     */
    public void fireReaderConnectProject(final long readerId, final int statusCode, final ChannelType channelType)
    {
        if (this.readerListeners.isEmpty())
        {
            return;
        }
        final RfInterface rfInterface = this.toRfInterface(channelType);
        try
        {
            // Iterates a copy of the list, so a listener may remove itself during the blocking
            // callback without disturbing this loop.
            for (final TelmerexMobileSdkBaseEventListener listener : new LinkedList<>(this.readerListeners))
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        if (listener instanceof TelmerexReaderEventListenerV2)
                        {
                            TelmerexReaderEventListenerV2 l = (TelmerexReaderEventListenerV2) listener;
                            // LC_PROJECT_ID is hard-coded, whatever mode the caller may have in
                            // mind.
                            l.readerConnectEvent(readerId, TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID, statusCode, rfInterface);
                        }
                        else
                        {
                            TelmerexReaderEventListener l = (TelmerexReaderEventListener) listener;
                            l.readerConnectEvent(readerId, TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID, statusCode, rfInterface);
                        }
                        return null;
                    }
                };
                // wait for each listener before notifying the next one
                executor.submit(callable).get();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Delivers an int value together with the converted interface. Only V2 reader listeners are
     * notified.
     */
    public void fireReaderAddedLcMessage(final int data, final ChannelType channelType)
    {
        if (this.readerListeners.isEmpty())
        {
            return;
        }
        // Outside the try, so a null channelType throws even when every registered reader listener
        // is V1.
        final RfInterface rfInterface = this.toRfInterface(channelType);
        try
        {
            for (final TelmerexMobileSdkBaseEventListener listener : this.readerListeners)
            {
                // this event exists only for V2 listeners
                if (!(listener instanceof TelmerexReaderEventListenerV2))
                {
                    continue;
                }
                // This event has no V1 form, so V1 reader listeners are skipped.
                TelmerexReaderEventListenerV2 v2 = (TelmerexReaderEventListenerV2) listener;
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // The int value is passed through as given, with no conversion.
                        v2.readerAddedLcMessageEvent(data, rfInterface);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    public void fireBackendRegistrationStartDone(final SdkStatus status)
    {
        if (this.registrationListeners.isEmpty())
        {
            return;
        }
        final TelmerexMobileSdkStatus sdkStatus;
        // Start and finish of registration share the REGISTRATION_FAILED code for any status that
        // is not OK.
        if (status.isOk())
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.OK, status);
        }
        else
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.REGISTRATION_FAILED, status);
        }
        try
        {
            // Walks the live registration list. Each listener gets its own task, and all share one
            // status object.
            for (final TelmerexMobileSdkRegistrationEventListener listener : this.registrationListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.backendRegistrationStartDoneEvent(sdkStatus);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The outcome of the registration finish step. It is mapped exactly like the start step.
     */
    public void fireBackendRegistrationFinishedDone(final SdkStatus status)
    {
        if (this.registrationListeners.isEmpty())
        {
            return;
        }
        final TelmerexMobileSdkStatus sdkStatus;
        // The status mapping happens outside the try, so a null status throws NullPointerException
        // to the caller.
        if (status.isOk())
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.OK, status);
        }
        else
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.REGISTRATION_FAILED, status);
        }
        try
        {
            for (final TelmerexMobileSdkRegistrationEventListener listener : this.registrationListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.backendRegistrationFinishedDoneEvent(sdkStatus);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Unregistration has its own failure code, UNREGISTER_FAILED, unlike the two registration
     * steps.
     */
    public void fireBackendUnregisterDone(final SdkStatus status)
    {
        if (this.registrationListeners.isEmpty())
        {
            return;
        }
        final TelmerexMobileSdkStatus sdkStatus;
        // For example, a failed unregister status becomes UNREGISTER_FAILED wrapped around the
        // original status.
        if (status.isOk())
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.OK, status);
        }
        else
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.UNREGISTER_FAILED, status);
        }
        try
        {
            for (final TelmerexMobileSdkRegistrationEventListener listener : this.registrationListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.backendUnregisterDoneEvent(sdkStatus);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * sdkId is passed to each listener unchanged.
     */
    public void fireSdkActivated(final long sdkId, final AddressingMode addressingMode, final ChannelType channelType)
    {
        if (this.sdkListeners.isEmpty())
        {
            return;
        }
        // Both values are computed once per event and shared by every listener.
        final TelmerexMobileSdkFileAddressingMode fileAddressingMode = this.toFileAddressingMode(addressingMode);
        final RfInterface rfInterface = this.toRfInterface(channelType);
        try
        {
            // Walks the live SDK list, submitting one task per listener.
            for (final TelmerexMobileSdkEventListener listener : this.sdkListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.sdkActivatedEvent(sdkId, fileAddressingMode, rfInterface);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same conversions as fireSdkActivated. A null addressingMode or channelType throws to the
     * caller.
     */
    public void fireSdkDeactivated(final long sdkId, final AddressingMode addressingMode, final ChannelType channelType)
    {
        if (this.sdkListeners.isEmpty())
        {
            return;
        }
        // For example, ProjectIdMode becomes LC_PROJECT_ID, and any unlisted mode becomes
        // LC_MOBILE_APP_ID.
        final TelmerexMobileSdkFileAddressingMode fileAddressingMode = this.toFileAddressingMode(addressingMode);
        final RfInterface rfInterface = this.toRfInterface(channelType);
        try
        {
            for (final TelmerexMobileSdkEventListener listener : this.sdkListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.sdkDeactivatedEvent(sdkId, fileAddressingMode, rfInterface);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    public void fireSdkRfInterfaceChange(final ChannelType channelType, final ResultListener rfState)
    {
        if (this.sdkListeners.isEmpty())
        {
            return;
        }
        // A channel other than BLE or HCE makes this null, so listeners can get a null interface
        // together with a non-null state.
        final RfInterface rfInterface = this.toRfInterface(channelType);
        // ResultListener values without a case here reach listeners as UNKNOWN, never as null.
        final RfInterfaceState state = this.toRfInterfaceState(rfState);
        try
        {
            for (final TelmerexMobileSdkEventListener listener : this.sdkListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.sdkRfInterfaceChangeEvent(rfInterface, state);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Converts nothing, so the only exceptions possible here come from the loop and submit, and
     * the catch swallows them.
     */
    public void fireBackendSynchronizeStart()
    {
        if (this.synchronizeListeners.isEmpty())
        {
            return;
        }
        try
        {
            for (final TelmerexMobileSdkSynchronizeEventListener listener : this.synchronizeListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.backendSynchronizeStartEvent();
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Like the other done events, a status that is not OK maps to this event's own error code,
     * here SYNCHRONIZE_FAILED.
     */
    public void fireBackendSynchronizeDone(final SdkStatus status)
    {
        if (this.synchronizeListeners.isEmpty())
        {
            return;
        }
        final TelmerexMobileSdkStatus sdkStatus;
        if (status.isOk())
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.OK, status);
        }
        else
        {
            sdkStatus = StatusFactory.createStatus(TelmerexMobileSdkError.SYNCHRONIZE_FAILED, status);
        }
        try
        {
            // Every synchronize listener gets the same status object, built once before the loop.
            for (final TelmerexMobileSdkSynchronizeEventListener listener : this.synchronizeListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        listener.backendSynchronizeDoneEvent(sdkStatus);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Has an empty body. Lists and the pool are left as they are, so registered listeners still
     * receive events after reset.
     */
    public void reset()
    {
    }

    /**
     * Returns false only when no password listener is registered. True means tasks were handed to
     * the pool: it returns before any listener has run and says nothing about what the listeners
     * did.
     */
    public boolean fireReaderPasswordRequest(final byte[] data, final ChannelType channelType)
    {
        if (this.passwordListeners.isEmpty())
        {
            return false;
        }

        // Outside the try. A null channelType throws NullPointerException instead of returning
        // true or false.
        final RfInterface rfInterface = this.toRfInterface(channelType);
        try
        {
            for (final TelmerexMobileSdkPasswordEventListener listener : this.passwordListeners)
            {
                Callable<Void> callable = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // Every listener receives the same data array, so a change made by one
                        // listener is visible to the others.
                        listener.readerPasswordRequestEvent(data, rfInterface);
                        return null;
                    }
                };
                executor.submit(callable);
            }
        }
        catch (Exception e)
        {
        }
        // Reached whenever the list was non-empty, even when the loop ended early in the catch.
        return true;
    }

    /**
     * Removes the listener from every list it appears in, whatever interface it was added under. A
     * listener that appears in no list leaves them all unchanged.
     */
    public synchronized void removeListener(TelmerexMobileSdkBaseEventListener listener)
    {
        // A null argument matches nothing, because no list ever stores null, so all six lists stay
        // unchanged.
        if (this.baseListeners.contains(listener))
        {
            this.baseListeners.remove(listener);
        }
        if (this.readerListeners.contains(listener))
        {
            this.readerListeners.remove(listener);
        }
        if (this.registrationListeners.contains(listener))
        {
            this.registrationListeners.remove(listener);
        }
        if (this.sdkListeners.contains(listener))
        {
            this.sdkListeners.remove(listener);
        }
        if (this.synchronizeListeners.contains(listener))
        {
            this.synchronizeListeners.remove(listener);
        }
        if (this.passwordListeners.contains(listener))
        {
            this.passwordListeners.remove(listener);
        }
    }

    /**
     * Modes other than PLAIN and ENCRYPTED_MACED_FILE_KEYS become null, and listeners receive that
     * null. A null mode throws NullPointerException from the switch.
     */
    private LcMessageMode toLcMessageMode(MessageMode messageMode)
    {
        // For example, PLAIN maps to LcMessageMode.PLAIN. Any value not listed falls through to
        // null.
        switch (messageMode)
        {
            case PLAIN:
                return LcMessageMode.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
            default:
                // The null is not filtered out later. The LC message and polling fire methods pass
                // it on to listeners.
                return null;
        }
    }

    /**
     * Any mode other than ProjectIdMode falls back to mobile-app-id addressing, so listeners never
     * see null here. A null mode still throws NullPointerException from the switch.
     */
    private TelmerexMobileSdkFileAddressingMode toFileAddressingMode(AddressingMode addressingMode)
    {

        switch (addressingMode)
        {
            case ProjectIdMode:
                return TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID;
            // This case returns the same value as the default, so MobileAppIdMode and every
            // unlisted mode produce LC_MOBILE_APP_ID.
            case MobileAppIdMode:
                return TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID;
            default:
                return TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID;
        }
    }

    /**
     * Only BLE and HCE have an RF interface. Every other channel reaches listeners as a null
     * RfInterface, and a null channelType throws NullPointerException from the switch.
     */
    private RfInterface toRfInterface(ChannelType channelType)
    {

        switch (channelType)
        {
            case BLE:
                return RfInterface.BLE;
            case HCE:
                // The names differ here: the HCE channel is reported to listeners as NFC_HCE.
                return RfInterface.NFC_HCE;
            default:
                // For every channel other than BLE and HCE, callers pass this null on to their
                // listeners unchanged.
                return null;
        }
    }

    /**
     * Like the other mappings, a null rfState throws NullPointerException from the switch instead
     * of reaching the default branch.
     */
    private RfInterfaceState toRfInterfaceState(ResultListener rfState)
    {
        switch (rfState)
        {
            // The hardware states are renamed: NOT_HW_ENABLED becomes NOT_HARDWARE_ENABLED and
            // HW_ENABLED becomes HARDWARE_ENABLED.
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
                // This fallback is why fireSdkRfInterfaceChange never sends a null state for a
                // non-null rfState.
                return RfInterfaceState.UNKNOWN;
        }
    }
}
