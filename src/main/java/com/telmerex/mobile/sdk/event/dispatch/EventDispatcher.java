/*
 * Keeps one listener list per event interface (six in all) and hands SDK events to them as tasks
 * on a thread pool. Callers register through the add and remove pairs, or detach a listener from
 * every list at once with removeListener. Each dispatch method returns early when its list is
 * empty. Otherwise it translates internal model values (files, RF interface types, message and
 * addressing modes, backend results) into public API types once, then submits one task per
 * listener that share those converted values. Most dispatches return without waiting for
 * listeners; the two reader-connect dispatches instead wait for each listener in turn. Exceptions
 * thrown inside each submission try block are caught and not passed to the caller.
 */
package com.telmerex.mobile.sdk.event.dispatch;

import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.backend.response.BackendResult;
import com.telmerex.mobile.sdk.event.SdkCore;
import com.telmerex.mobile.sdk.event.model.AddressingMode;
import com.telmerex.mobile.sdk.event.model.MessageMode;
import com.telmerex.mobile.sdk.event.model.RfInterfaceType;
import com.telmerex.mobile.sdk.event.model.RfState;
import com.telmerex.mobile.sdk.event.model.file.SdkFile;
import com.telmerex.mobile.sdk.util.NeonFileConverter;
import com.telmerex.mobile.sdk.util.StatusFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EventDispatcher
{
	/**
	 * Trim threshold for every listener list. An add that finds more than 50 entries (that is, 51)
	 * first removes the head, so a list never holds more than 51 listeners.
	 */
	private final int MAX_LISTENER = 50;

	/**
	 * A cached pool starts a new thread whenever no idle one is free, so the callbacks from one
	 * dispatch can run in parallel and finish in any order.
	 */
	private ExecutorService executor;

	/**
	 * Each list keeps insertion order. The head is the oldest registration still present and is
	 * the entry dropped when the list is trimmed.
	 */
	private LinkedList<TelmerexMobileSdkEventListener> sdkListeners;
	private LinkedList<TelmerexNeonFileEventListener> fileListeners;
	private LinkedList<TelmerexReaderEventListener> readerListeners;
	private LinkedList<TelmerexMobileSdkRegistrationEventListener> registrationListeners;
	private LinkedList<TelmerexMobileSdkSynchronizeEventListener> synchronizeListeners;
	private LinkedList<TelmerexMobileSdkPasswordEventListener> passwordListeners;

	/**
	 * Source of the current file list; only the file read and file write dispatches consult it.
	 */
	private SdkCore backend;

	/**
	 * Creates empty lists and the thread pool. The backend is only stored here and is first called
	 * when a file read or write event is dispatched.
	 */
	public EventDispatcher(final SdkCore backend)
	{
		this.backend = backend;

		this.fileListeners = new LinkedList<TelmerexNeonFileEventListener>();
		this.readerListeners = new LinkedList<TelmerexReaderEventListener>();
		this.registrationListeners = new LinkedList<TelmerexMobileSdkRegistrationEventListener>();
		this.sdkListeners = new LinkedList<TelmerexMobileSdkEventListener>();
		this.synchronizeListeners = new LinkedList<TelmerexMobileSdkSynchronizeEventListener>();
		this.passwordListeners = new LinkedList<TelmerexMobileSdkPasswordEventListener>();

		this.executor = Executors.newCachedThreadPool();

	}

	/**
	 * Adds a file listener unless it is null or an equal listener is already present, so a
	 * listener receives each file event once. It shares its lock with removeFileListener and
	 * fileListenersSnapshot, so file dispatches copy a list that no add or remove is changing at
	 * that moment.
	 */
	public synchronized void addFileListener(final TelmerexNeonFileEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (this.fileListeners.contains(listener))
		{
			return;
		}

		// Drop the oldest listener once more than MAX_LISTENER are registered
		if (this.fileListeners.size() > MAX_LISTENER)
		{
			// remove() with no argument takes the head, the earliest listener still registered.
			this.fileListeners.remove();
		}

		this.fileListeners.add(listener);
	}

	/**
	 * Null and unregistered listeners are ignored. remove(Object) deletes the first equal entry,
	 * and because add refuses duplicates there is at most one such entry.
	 */
	public synchronized void removeFileListener(final TelmerexNeonFileEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (!this.fileListeners.contains(listener))
		{
			return;
		}

		this.fileListeners.remove(listener);
	}

	/**
	 * Same rules as addFileListener: null and equal duplicates are ignored, and the oldest entry
	 * is dropped when the list is over the limit.
	 */
	public void addReaderListener(final TelmerexReaderEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (this.readerListeners.contains(listener))
		{
			return;
		}

		// Drop the oldest listener once more than MAX_LISTENER are registered
		if (this.readerListeners.size() > MAX_LISTENER)
		{
			this.readerListeners.remove();
		}

		this.readerListeners.add(listener);
	}

	/**
	 * Ignores null and listeners that are not registered; otherwise removes the single equal
	 * entry.
	 */
	public void removeReaderListener(final TelmerexReaderEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (!this.readerListeners.contains(listener))
		{
			return;
		}

		this.readerListeners.remove(listener);
	}

	/**
	 * Registration listeners receive the start, finish and unregister results; null and duplicate
	 * listeners are ignored.
	 */
	public void addRegistrationListener(final TelmerexMobileSdkRegistrationEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (this.registrationListeners.contains(listener))
		{
			return;
		}

		// Drop the oldest listener once more than MAX_LISTENER are registered
		if (this.registrationListeners.size() > MAX_LISTENER)
		{
			this.registrationListeners.remove();
		}

		this.registrationListeners.add(listener);
	}

	/**
	 * Ignores null and unknown listeners; a removed listener gets no further registration results.
	 */
	public void removeRegistrationListener(final TelmerexMobileSdkRegistrationEventListener listener)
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
	 * SDK listeners receive activation, deactivation and RF interface state events.
	 */
	public void addSdkListener(final TelmerexMobileSdkEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (this.sdkListeners.contains(listener))
		{
			return;
		}

		// Drop the oldest listener once more than MAX_LISTENER are registered
		if (this.sdkListeners.size() > MAX_LISTENER)
		{
			this.sdkListeners.remove();
		}

		this.sdkListeners.add(listener);
	}

	/**
	 * Ignores null and unknown listeners.
	 */
	public void removeSdkListener(final TelmerexMobileSdkEventListener listener)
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
	 * Synchronize listeners receive the start and done notifications; null and duplicate listeners
	 * are ignored.
	 */
	public void addSynchronizeListener(final TelmerexMobileSdkSynchronizeEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (this.synchronizeListeners.contains(listener))
		{
			return;
		}

		// Drop the oldest listener once more than MAX_LISTENER are registered
		if (this.synchronizeListeners.size() > MAX_LISTENER)
		{
			this.synchronizeListeners.remove();
		}

		this.synchronizeListeners.add(listener);
	}

	/**
	 * Ignores null and unknown listeners.
	 */
	public void removeSynchronizeListener(final TelmerexMobileSdkSynchronizeEventListener listener)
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
	 * Password listeners decide what dispatchPasswordRequest returns: with none registered it
	 * returns false.
	 */
	public void addPasswordListener(final TelmerexMobileSdkPasswordEventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (this.passwordListeners.contains(listener))
		{
			return;
		}

		// Drop the oldest listener once more than MAX_LISTENER are registered
		if (this.passwordListeners.size() > MAX_LISTENER)
		{
			this.passwordListeners.remove();
		}

		this.passwordListeners.add(listener);
	}

	/**
	 * Removing the last password listener makes dispatchPasswordRequest return false from then on.
	 */
	public void removePasswordListener(final TelmerexMobileSdkPasswordEventListener listener)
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
	 * Notifies file listeners that a file changed. Each listener gets the converted file on a pool
	 * thread, and the method returns as soon as the tasks are submitted, before any listener has
	 * run.
	 */
	public void dispatchFileChanged(SdkFile file)
	{
		// The empty check comes before conversion, so with no file listeners the file is never
		// converted.
		if (this.fileListeners.isEmpty())
		{
			return;
		}

		try
		{
			// The file is converted once and the same TelmerexNeonFile is shared by every listener.
			// If the conversion throws, no listener is notified.
			final TelmerexNeonFile neonFile = NeonFileConverter.convert(file);

			// Iterating a locked copy means listeners added or removed while tasks are being
			// submitted neither disturb the loop nor take part in this event.
			for (final TelmerexNeonFileEventListener listener : this.fileListenersSnapshot())
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendFileChangedEvent(neonFile);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}

	}

	/**
	 * A successful backend result gives OK and any other gives REQUEST_ADD_FILE_FAILED. The code
	 * and the original result both go to StatusFactory, and the one status object built is shared
	 * by every listener task.
	 */
	public void dispatchRequestAddFileDone(BackendResult status)
	{
		if (this.fileListeners.isEmpty())
		{
			return;
		}

		// The initial OK is overwritten in both branches, so the code depends only on isSuccess.
		TelmerexMobileSdkError error = TelmerexMobileSdkError.OK;
		if (status.isSuccess())
		{
			error = TelmerexMobileSdkError.OK;
		}
		else
		{
			error = TelmerexMobileSdkError.REQUEST_ADD_FILE_FAILED;
		}

		final TelmerexMobileSdkStatus finalStatus = StatusFactory.create(error, status);
		try
		{
			for (final TelmerexNeonFileEventListener listener : this.fileListenersSnapshot())
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendRequestAddFileDoneEvent(finalStatus);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}

	}

	/**
	 * Same mapping as the add-file result, but a failure is reported as REQUEST_REMOVE_FILE_FAILED
	 * and listeners receive backendRequestRemoveFileDoneEvent.
	 */
	public void dispatchRequestRemoveFileDone(BackendResult status)
	{
		if (this.fileListeners.isEmpty())
		{
			return;
		}

		TelmerexMobileSdkError error = TelmerexMobileSdkError.OK;
		if (status.isSuccess())
		{
			error = TelmerexMobileSdkError.OK;
		}
		else
		{
			error = TelmerexMobileSdkError.REQUEST_REMOVE_FILE_FAILED;
		}

		final TelmerexMobileSdkStatus finalStatus = StatusFactory.create(error, status);
		try
		{
			for (final TelmerexNeonFileEventListener listener : this.fileListenersSnapshot())
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendRequestRemoveFileDoneEvent(finalStatus);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Reports a file read over the given RF interface. The argument is used only as a lookup key:
	 * indexOf finds the first entry in the backend's list that equals it, and that stored entry is
	 * what gets converted and sent.
	 */
	public void dispatchFileRead(SdkFile file, RfInterfaceType rfInterface)
	{
		if (this.fileListeners.isEmpty())
		{
			return;
		}

		try
		{
			final List<SdkFile> listFiles = this.backend.getFiles();

			int index = listFiles.indexOf(file);
			// A file the backend does not list produces no event at all; an index of -1 returns
			// before any conversion or submission.
			if (index == -1)
			{
				return;
			}

			SdkFile readFile = listFiles.get(index);
			final TelmerexNeonFile f = NeonFileConverter.convert(readFile);
			final RfInterface i = this.toRfInterface(rfInterface);

			for (final TelmerexNeonFileEventListener listener : this.fileListenersSnapshot())
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.readerReadFileEvent(f, i);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Same lookup and conversion as dispatchFileRead, but listeners receive readerWriteFileEvent.
	 */
	public void dispatchFileWrite(SdkFile file, RfInterfaceType rfInterface)
	{
		if (this.fileListeners.isEmpty())
		{
			return;
		}

		try
		{
			final List<SdkFile> listFiles = this.backend.getFiles();

			int index = listFiles.indexOf(file);

			if (index == -1)
			{
				return;
			}

			SdkFile writeFile = listFiles.get(index);
			final TelmerexNeonFile f = NeonFileConverter.convert(writeFile);
			final RfInterface i = this.toRfInterface(rfInterface);

			for (final TelmerexNeonFileEventListener listener : this.fileListenersSnapshot())
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.readerWriteFileEvent(f, i);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Passes the raw LC message bytes to reader listeners. The same array reference goes to every
	 * task, so a listener that changes its contents changes what the other listeners read.
	 */
	public void dispatchLcMessage(final byte[] message, final MessageMode messageMode, RfInterfaceType rfInterface)
	{
		if (this.readerListeners.isEmpty())
		{
			return;
		}

		final RfInterface i = this.toRfInterface(rfInterface);
		final LcMessageMode m = this.toLcMessageMode(messageMode);

		try
		{
			// Iterates the live reader list, whereas the file dispatches iterate a copy.
			for (final TelmerexReaderEventListener listener : this.readerListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.readerLcMessageEvent(message, m, i);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * The polling notification carries only the converted mode and interface, with no message
	 * payload.
	 */
	public void dispatchLcMessagePolling(MessageMode messageMode, RfInterfaceType rfInterface)
	{
		if (this.readerListeners.isEmpty())
		{
			return;
		}

		final RfInterface i = this.toRfInterface(rfInterface);
		final LcMessageMode m = this.toLcMessageMode(messageMode);

		try
		{
			for (final TelmerexReaderEventListener listener : this.readerListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.readerLcMessagePollingEvent(m, i);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Announces a reader connection with the addressing mode fixed to LC_MOBILE_APP_ID. This
	 * dispatch blocks: each task is awaited before the next is submitted, so listeners run one at
	 * a time in registration order, and the caller returns only after all of them have finished.
	 */
	public void dispatchReaderConnectMobileApp(final long readerId, final int connectionId, RfInterfaceType rfInterface)
	{
		if (this.readerListeners.isEmpty())
		{
			return;
		}

		final RfInterface i = this.toRfInterface(rfInterface);

		try
		{
			// Loops over a copy, so a listener that registers or removes listeners during its
			// callback does not alter this loop.
			for (final TelmerexReaderEventListener listener : new LinkedList<TelmerexReaderEventListener>(this.readerListeners))
			{
				Future<Void> result = this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.readerConnectEvent(readerId, TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID, connectionId, i);
						return null;
					}
				});

				// get() rethrows a listener's exception as an ExecutionException. The catch below
				// then ends the loop, so listeners after the failing one are not called.
				result.get();
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Identical to dispatchReaderConnectMobileApp except that the addressing mode passed is
	 * LC_PROJECT_ID; it blocks in the same way.
	 */
	public void dispatchReaderConnectProject(final long readerId, final int connectionId, RfInterfaceType rfInterface)
	{
		if (this.readerListeners.isEmpty())
		{
			return;
		}

		final RfInterface i = this.toRfInterface(rfInterface);

		try
		{
			for (final TelmerexReaderEventListener listener : new LinkedList<TelmerexReaderEventListener>(this.readerListeners))
			{
				Future<Void> result = this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.readerConnectEvent(readerId, TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID, connectionId, i);
						return null;
					}
				});

				result.get();
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * A failed registration start is reported as REGISTRATION_FAILED, wrapped with the backend
	 * result by StatusFactory.
	 */
	public void dispatchRegistrationStartDone(BackendResult status)
	{
		if (this.registrationListeners.isEmpty())
		{
			return;
		}

		TelmerexMobileSdkError error = TelmerexMobileSdkError.OK;
		if (status.isSuccess())
		{
			error = TelmerexMobileSdkError.OK;
		}
		else
		{
			error = TelmerexMobileSdkError.REGISTRATION_FAILED;
		}

		final TelmerexMobileSdkStatus finalStatus = StatusFactory.create(error, status);
		try
		{
			for (final TelmerexMobileSdkRegistrationEventListener listener : this.registrationListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendRegistrationStartDoneEvent(finalStatus);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * A failure here also maps to REGISTRATION_FAILED, so listeners tell start from finish only by
	 * which callback fires.
	 */
	public void dispatchRegistrationFinishedDone(BackendResult status)
	{
		if (this.registrationListeners.isEmpty())
		{
			return;
		}

		TelmerexMobileSdkError error = TelmerexMobileSdkError.OK;
		if (status.isSuccess())
		{
			error = TelmerexMobileSdkError.OK;
		}
		else
		{
			error = TelmerexMobileSdkError.REGISTRATION_FAILED;
		}

		final TelmerexMobileSdkStatus finalStatus = StatusFactory.create(error, status);
		try
		{
			for (final TelmerexMobileSdkRegistrationEventListener listener : this.registrationListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendRegistrationFinishedDoneEvent(finalStatus);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * A failed unregistration is reported as UNREGISTER_FAILED; success gives OK.
	 */
	public void dispatchUnregisterDone(BackendResult status)
	{
		if (this.registrationListeners.isEmpty())
		{
			return;
		}

		TelmerexMobileSdkError error = TelmerexMobileSdkError.OK;
		if (status.isSuccess())
		{
			error = TelmerexMobileSdkError.OK;
		}
		else
		{
			error = TelmerexMobileSdkError.UNREGISTER_FAILED;
		}

		final TelmerexMobileSdkStatus finalStatus = StatusFactory.create(error, status);
		try
		{
			for (final TelmerexMobileSdkRegistrationEventListener listener : this.registrationListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendUnregisterDoneEvent(finalStatus);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * The addressing mode goes through toFileAddressingMode, so any mode other than ProjectIdMode
	 * is reported as LC_MOBILE_APP_ID.
	 */
	public void dispatchSdkActivated(final long sdkId, final AddressingMode addressingMode, RfInterfaceType rfInterface)
	{
		if (this.sdkListeners.isEmpty())
		{
			return;
		}

		final TelmerexMobileSdkFileAddressingMode f = this.toFileAddressingMode(addressingMode);
		final RfInterface i = this.toRfInterface(rfInterface);

		try
		{
			for (final TelmerexMobileSdkEventListener listener : this.sdkListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.sdkActivatedEvent(sdkId, f, i);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Deactivation counterpart of dispatchSdkActivated, with the same mode and interface
	 * conversions.
	 */
	public void dispatchSdkDeactivated(final long sdkId, AddressingMode addressingMode, RfInterfaceType rfInterface)
	{
		if (this.sdkListeners.isEmpty())
		{
			return;
		}

		final TelmerexMobileSdkFileAddressingMode f = this.toFileAddressingMode(addressingMode);
		final RfInterface i = this.toRfInterface(rfInterface);

		try
		{
			for (final TelmerexMobileSdkEventListener listener : this.sdkListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.sdkDeactivatedEvent(sdkId, f, i);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * RF state changes go to the same SDK listeners as activation events. The state is mapped by
	 * toRfInterfaceState, which falls back to UNKNOWN.
	 */
	public void dispatchRfInterfaceChange(RfInterfaceType rfInterface, RfState rfState)
	{
		if (this.sdkListeners.isEmpty())
		{
			return;
		}

		final RfInterface i = this.toRfInterface(rfInterface);
		final RfInterfaceState s = this.toRfInterfaceState(rfState);

		try
		{
			for (final TelmerexMobileSdkEventListener listener : this.sdkListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.sdkRfInterfaceChangeEvent(i, s);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}

	}

	/**
	 * Start notification with no arguments; nothing is converted, so the loop is the only work
	 * done.
	 */
	public void dispatchSynchronizeStart()
	{
		if (this.synchronizeListeners.isEmpty())
		{
			return;
		}

		try
		{
			// Inform registered listeners
			for (final TelmerexMobileSdkSynchronizeEventListener listener : this.synchronizeListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendSynchronizeStartEvent();
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{

		}
	}

	/**
	 * A failed synchronization is reported as SYNCHRONIZE_FAILED. The status is built once before
	 * the loop and shared by all tasks.
	 */
	public void dispatchSynchronizeDone(BackendResult status)
	{
		if (this.synchronizeListeners.isEmpty())
		{
			return;
		}

		TelmerexMobileSdkError error = TelmerexMobileSdkError.OK;

		if (status.isSuccess())
		{
			error = TelmerexMobileSdkError.OK;
		}
		else
		{
			error = TelmerexMobileSdkError.SYNCHRONIZE_FAILED;
		}

		final TelmerexMobileSdkStatus finalStatus = StatusFactory.create(error, status);
		try
		{
			// Inform registered listeners
			for (final TelmerexMobileSdkSynchronizeEventListener listener : this.synchronizeListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.backendSynchronizeDoneEvent(finalStatus);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{

		}
	}

	public void reset()
	{
		// Nothing to reset
	}

	/**
	 * Returns false only when no password listener is registered. Otherwise it returns true once
	 * tasks are submitted, without waiting for or seeing any listener's answer. The password array
	 * is passed by reference to every task.
	 */
	public boolean dispatchPasswordRequest(final byte[] password, RfInterfaceType rfInterface)
	{
		if (this.passwordListeners.isEmpty())
		{
			return false;
		}

		final RfInterface i = this.toRfInterface(rfInterface);

		try
		{
			for (final TelmerexMobileSdkPasswordEventListener listener : this.passwordListeners)
			{
				this.executor.submit(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						listener.readerPasswordRequestEvent(password, i);
						return null;
					}
				});
			}
		}
		catch (final Exception ex)
		{
		}

		// True means the request was handed to listeners, not that any listener has answered it.
		return true;
	}

	/**
	 * Removes one listener from every list it appears in, so an object implementing several
	 * listener interfaces is detached in one call. A null or unregistered listener changes
	 * nothing.
	 */
	public synchronized void removeListener(final TelmerexMobileSdkBaseEventListener listener)
	{
		if (this.fileListeners.contains(listener))
		{
			this.fileListeners.remove(listener);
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
	 * Copies the file list under the same lock as addFileListener and removeFileListener, giving
	 * the file dispatch loops a stable list to iterate.
	 */
	private synchronized List<TelmerexNeonFileEventListener> fileListenersSnapshot()
	{
		return new LinkedList<TelmerexNeonFileEventListener>(this.fileListeners);
	}

	/**
	 * PLAIN and ENCRYPTED_MACED_FILE_KEYS map to the public values of the same names; any other
	 * mode yields null, which listeners then receive as the mode.
	 */
	private LcMessageMode toLcMessageMode(final MessageMode messageMode)
	{
		switch (messageMode)
		{
		case PLAIN:
			return LcMessageMode.PLAIN;

		case ENCRYPTED_MACED_FILE_KEYS:
			return LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;

		default:
			return null;
		}
	}
	
	/**
	 * Unlisted modes fall back to LC_MOBILE_APP_ID rather than null, so a non-null mode never maps
	 * to null.
	 */
	private TelmerexMobileSdkFileAddressingMode toFileAddressingMode(final AddressingMode addressingMode)
	{
		switch (addressingMode)
		{
		case ProjectIdMode:
			return TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID;

		case MobileAppIdMode:
			return TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID;

		default:
			return TelmerexMobileSdkFileAddressingMode.LC_MOBILE_APP_ID;
		}
	}
	

	/**
	 * BLE maps to BLE and HCE to NFC_HCE; any other type yields null, which is passed on to
	 * listeners as the interface.
	 */
	private RfInterface toRfInterface(final RfInterfaceType rfInterface)
	{
		switch (rfInterface)
		{
		case BLE:
			return RfInterface.BLE;

		case HCE:
			return RfInterface.NFC_HCE;

		default:
			return null;
		}
	}

	/**
	 * Each internal state maps one to one, with HW_ENABLED and NOT_HW_ENABLED becoming their
	 * HARDWARE_ENABLED forms; any other state becomes UNKNOWN.
	 */
	private RfInterfaceState toRfInterfaceState(final RfState rfState)
	{
		switch (rfState)
		{
		case ACTIVATED:
			return RfInterfaceState.ACTIVATED;

		case DEACTIVATED:
			return RfInterfaceState.DEACTIVATED;

		case NOT_SUPPORTED:
			return RfInterfaceState.NOT_SUPPORTED;

		case HW_ENABLED:
			return RfInterfaceState.HARDWARE_ENABLED;

		case NOT_HW_ENABLED:
			return RfInterfaceState.NOT_HARDWARE_ENABLED;

		default:
			return RfInterfaceState.UNKNOWN;
		}
	}
}
