/*
 * Queues outgoing LC messages in a store reached through a Callback and keeps a local count of
 * them, refusing new entries once that count reaches 50000. Every public method runs under one
 * private lock. Each method turns a CoreException from the store into a BufferException carrying
 * the same status. The count starts at zero and matches the store only after refreshCount; enqueue
 * adds one per stored message and removeSent subtracts what the store reports as removed.
 */
package com.telmerex.mobile.sdk.buffer;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.MessageOrigin;
import com.telmerex.mobile.sdk.model2.MessageType;

import org.json.JSONArray;

public class MessageBuffer {

	private Callback store;
	/**
	 * Local tally that is read from the store only in refreshCount; otherwise it reflects only
	 * changes made through this class.
	 */
	private int count;
	private int removedCount;
	private final Object lock;

	public MessageBuffer(Callback callback) {
		this.store = callback;
		this.count = 0;
		this.removedCount = 0;
		this.lock = new Object();
	}

	public void refreshCount() throws BufferException {
		synchronized (lock) {
			try {
				this.count = store.getLcMessageCounter();
			} catch (CoreException e) {
				throw new BufferException(e.getStatus());
			}
		}
	}

	public void enqueue(MessageType messageType, MessageOrigin origin, FileName fileName,
	                    long timestamp, String instanceId, TransportType transportType,
	                    byte[] payload
	) throws BufferException
	{
		synchronized (lock) {
			try {
				// size() takes the same lock again, which Java allows because monitors are
				// reentrant. The limit is checked against the local count, so before refreshCount
				// a store that already holds messages is treated as empty.
				if (size() < 50000) {
					LcMessage message = new LcMessage(
						1,1,messageType,origin,fileName,timestamp,
						instanceId,transportType,payload
					);
					store.storeLcMessage(message);
					this.count++;
				} else {
					SdkStatus2 status = ErrorFactory.createError(
							ErrorCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL,"LC Message " +
							"Buffer for Backend is full"
					);
					throw new BufferException(status);
				}
			} catch (CoreException e) {
				throw new BufferException(e.getStatus());
			}

		}
	}

	public void trim() throws BufferException {
		synchronized (lock) {
			try {
				store.markLcMessagePending(819200);
			} catch (CoreException e) {
				throw new BufferException(e.getStatus());
			}
		}
	}

	public JSONArray getMessages() throws BufferException {
		synchronized (lock) {
			try {
				return store.fetchPendingLcMessages();
			} catch (CoreException e) {
				throw new BufferException(e.getStatus());
			}
		}
	}

	public void removeSent() throws BufferException {
		synchronized (lock) {
			try {
				this.removedCount = store.removePendingLcMessages();
				// Example: a count of 120 with 40 reported removed leaves 80.
				this.count -= removedCount;
			} catch (CoreException e) {
				throw new BufferException(e.getStatus());
			}
		}
	}

	public int size() {
		synchronized (lock) {
			return this.count;
		}
	}
}
