/*
 * Holds the reader state for one transport peer: connection and security flags, the reader state
 * value, the selected file, six message queues and a tag accumulation buffer. Session builds a
 * channel with its transport and then calls bindQueues to give it one slot's SecureSession and
 * queues. Until bindQueues runs, the queues, the buffer and the crypto session are null, so reset,
 * the queue and tag buffer methods and setState(ready) all need it first. Traffic is routed by
 * transport (BLE or HCE) and, for messages, also by MessageMode. Moving to the ready state also
 * resets the bound crypto session.
 */
package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.command.SecureSession;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.ResultCode;
import com.telmerex.mobile.sdk.control.ContextException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.reader.CommandProcessor;
import com.telmerex.mobile.sdk.reader.CommandProcessor.KeyType;
import com.telmerex.mobile.sdk.reader.CommandProcessor.ReaderState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.UUID;

/**
 * Keeps all reader related state information for a plugin interface peer.
 */
public class Channel {
    private UUID uuid;
    private boolean secure;
    private boolean connected;
    private boolean busy;
    private boolean notificationPending;
    private ReaderState state;
    private CommandProcessor.KeyType lastCommand;
    /**
     * Set only by bindQueues. setState(ready) calls reset on it, so it must be bound before any
     * move to ready.
     */
    private SecureSession cryptoSession = null;
    /**
     * These six queues are references to one Session slot's queues, not copies, so clearing or
     * polling here changes that slot; they stay null until bindQueues.
     */
    private Queue<byte[]> blePlainQueue = null;
    private Queue<byte[]> bleEncryptedQueue = null;
    private Queue<byte[]> bleServiceQueue = null;
    private Queue<byte[]> hcePlainQueue = null;
    private Queue<byte[]> hceEncryptedQueue = null;
    private Queue<byte[]> hceServiceQueue;
    private FileId file;
    private PluginInterfaceSource transport;
    /**
     * Collects tag data across writeTagBuffer calls and is capped at 5120 bytes; bindQueues
     * creates it empty with an initial capacity of 200.
     */
    private ByteArrayOutputStream tagBuffer;
    private int retries;
    private byte[] statusBytes;
    private AddressingMode addressingMode;
    private long identifier;

    /**
     * Creates a channel based on the transport selected.
     *
     * @param transportData the plugin interface used by the reader.
     */
    public Channel(PluginInterfaceSource transportData) {
        // The transport is fixed for the channel's life: it chooses the queues in selectQueue and
        // selectServiceQueue, and it is the only field that equals and hashCode compare.
        transport = transportData;

        identifier = 0;
        uuid = new UUID(0, 0);
        file = null;
        notificationPending = false;
        connected = false;
        secure = false;
        retries = 0;
        statusBytes = null;
        addressingMode = AddressingMode.Unknown;
        // The state is assigned directly rather than through setState, because setState(ready)
        // would call reset on cryptoSession, which is still null here.
        state = ReaderState.eLC_State_ready;
    }

    /**
     * Set application data to the current channel.
     *
     * @param secureSession
     * @param blePlainMessages
     * @param bleEncryptedMessages
     * @param bleServiceMessages
     * @param hcePlainMessages
     * @param hceEncryptedMessages
     * @param hceServiceMessages
     */
    public void bindQueues(SecureSession secureSession,
                           Queue<byte[]> blePlainMessages,
                           Queue<byte[]> bleEncryptedMessages,
                           Queue<byte[]> bleServiceMessages,
                           Queue<byte[]> hcePlainMessages,
                           Queue<byte[]> hceEncryptedMessages,
                           Queue<byte[]> hceServiceMessages) {
        cryptoSession = secureSession;
        // Each bind replaces the tag buffer with a fresh empty one and clears the busy flag.
        tagBuffer = new ByteArrayOutputStream(200);
        busy = false;
        blePlainQueue = blePlainMessages;
        bleEncryptedQueue = bleEncryptedMessages;
        bleServiceQueue = bleServiceMessages;
        hcePlainQueue = hcePlainMessages;
        hceEncryptedQueue = hceEncryptedMessages;
        hceServiceQueue = hceServiceMessages;
    }

    /**
     * Resets the channel to {@code ReaderState.eLC_State_ready} (see {@code ReaderState})
     * and clears all queues.
     */
    public void reset() {
        // Going through setState also resets the crypto session; this and the clears below need
        // bindQueues to have run.
        updateState(ReaderState.eLC_State_ready);
        blePlainQueue.clear();
        bleEncryptedQueue.clear();
        bleServiceQueue.clear();
        hcePlainQueue.clear();
        hceEncryptedQueue.clear();
        hceServiceQueue.clear();
        tagBuffer.reset();
    }

    /**
     * Empties only the two service queues and leaves the plain and encrypted message queues as
     * they are.
     */
    public void clearServiceQueues() {
        bleServiceQueue.clear();
        hceServiceQueue.clear();
    }

    public void resetTagBuffer() {
        tagBuffer.reset();
    }

    public void updateState(ReaderState state) {
        setState(state);
    }

    /**
     * Returns a message {@code pollType} from a previously filled message queue head.
     *
     * @param pollType the type of message queue to poll from.
     * @return head message of queue.
     */
    public byte[] pollMessage(MessageMode pollType) {
        byte[] message;

        // Only PLAIN and ENCRYPTED_MACED_FILE_KEYS on BLE or HCE select a queue; any other
        // combination gives null, which is treated as an empty queue.
        Queue<byte[]> queue = selectQueue(getTransport(), pollType);
        message = queue == null ? null : queue.poll();
        if (message == null) {
            // An empty array, not null, signals that nothing was queued, so callers test the
            // length.
            message = new byte[0];
        }

        return message;
    }

    /**
     * Writes a message with type {@code pushType} to a message queue tail.
     *
     * @param pushType the type of message queue to push to.
     * @param message the message to be pushed.
     * @throws ContextException if the queue to push to is full.
     */
    public void enqueueMessage(MessageMode pushType, byte[] message) throws ContextException {
        Queue<byte[]> queue = selectQueue(getTransport(), pushType);
        // An unsupported transport or mode yields no queue, and the message is dropped without an
        // error.
        if (queue != null) {
            // verify queue size
            if (queue.size() < 5000) {
                // The size is checked before adding, so a queue holds at most 5000 entries: at
                // 4999 the add succeeds, and at 5000 the call throws LC_MESSAGE_QUEUE_FULL.
                queue.add(message);
            } else {
                throw new ContextException(ResultCode.LC_MESSAGE_QUEUE_FULL, "Queue full..current queue size: " + queue.size());
            }
        }
    }

    public byte[] pollServiceMessage() {
        byte[] message;

        Queue<byte[]> queue = selectServiceQueue(getTransport());
        // Same empty-array convention as pollMessage; a transport other than BLE or HCE always
        // reads as empty.
        message = queue == null ? null : queue.poll();
        if (message == null) {
            message = new byte[0];
        }

        return message;
    }

    public void enqueueServiceMessage(byte[] message) throws ContextException {
        Queue<byte[]> queue = selectServiceQueue(getTransport());
        // Same 5000-entry cap and silent drop for an unknown transport as enqueueMessage, but
        // reported as LC_SERVICE0_QUEUE_FULL.
        if (queue != null) {
            // verify queue size
            if (queue.size() < 5000) {
                queue.add(message);
            } else {
                throw new ContextException(ResultCode.LC_SERVICE0_QUEUE_FULL, "Queue full..current queue size: " + queue.size());
            }
        }
    }

    public void writeTagBuffer(byte[] data) throws ContextException {
        try {
            tagBuffer.write(data);
        } catch (IOException e) {
            // A failed write also empties the buffer, so no partial data is kept.
            tagBuffer.reset();
            throw new ContextException(ResultCode.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + e.toString());
        }

        // The check runs after the write, and an overflow discards everything collected, not just
        // the last chunk: 5000 bytes held plus a 200-byte write gives 5200 > 5120, so the buffer
        // is emptied and the call throws. A total of exactly 5120 is accepted.
        if (tagBuffer.size() > 5120) {
            tagBuffer.reset();
            throw new ContextException(ResultCode.GENERAL_ERROR, "Lc Service Tag 1 buffer full");
        }
    }

    public byte[] getTagBuffer() {
        // Returns a copy of the collected bytes; the buffer keeps them until reset or
        // resetTagBuffer.
        return tagBuffer.toByteArray();
    }

    public SecureSession getCryptoSession() {
        return cryptoSession;
    }

    public PluginInterfaceSource getTransport() {
        return transport;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Reads and clears the flag in one call, so each pending notification is reported once.
     */
    public boolean takeNotificationPending() {
        boolean pending = notificationPending;
        notificationPending = false;
        return pending;
    }

    public void setNotificationPending(boolean pending) {
        notificationPending = pending;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public ReaderState getState() {
        return state;
    }

    public void setState(ReaderState state) {
        // Only the ready state resets the crypto session; other transitions leave it untouched.
        if (state == ReaderState.eLC_State_ready) {
            cryptoSession.reset();
        }

        this.state = state;
    }

    public FileId getFile() {
        return file;
    }

    public void setFile(FileId file) {
        this.file = file;
    }
    public KeyType getLastCommand() {
        return lastCommand;
    }

    public void setLastCommand(KeyType lastCommand) {
        this.lastCommand = lastCommand;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setStatusBytes(byte status0, byte status1, byte status2, byte status3) {
        this.statusBytes = new byte[4];
        this.statusBytes[0] = status0;
        this.statusBytes[1] = status1;
        this.statusBytes[2] = status2;
        this.statusBytes[3] = status3;
    }
    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public AddressingMode getAddressingMode() {
        return addressingMode;
    }

    public void setAddressingMode(AddressingMode addressingMode) {
        this.addressingMode = addressingMode;
    }

    public boolean isInTransaction() {
        // Any state other than ready or file_selected counts as mid-transaction;
        // Session.resetChannelState uses this to pick the channels it returns to ready.
        if (state != ReaderState.eLC_State_file_selected && state != ReaderState.eLC_State_ready) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the transport is neither BLE nor HCE, or when the mode is neither PLAIN
     * nor ENCRYPTED_MACED_FILE_KEYS. Callers treat null as an empty queue on poll and as a dropped
     * message on push.
     */
    private Queue<byte[]> selectQueue(PluginInterfaceSource transport, MessageMode pollType) {
        Queue<byte[]> queue = null;

        if (transport == PluginInterfaceSource.BLE) {
            if (pollType == MessageMode.PLAIN) {
                queue = blePlainQueue;
            }
            else if (pollType == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                queue = bleEncryptedQueue;
            }
            else {
                queue = null;
            }
        }
        else if (transport == PluginInterfaceSource.HCE) {
            if (pollType == MessageMode.PLAIN) {
                queue = hcePlainQueue;
            }
            else if (pollType == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                queue = hceEncryptedQueue;
            }
            else {
                queue = null;
            }
        }

        return queue;
    }

    /**
     * Service queues are chosen by transport alone; any other transport gives null.
     */
    private Queue<byte[]> selectServiceQueue(PluginInterfaceSource transport) {
        Queue<byte[]> queue = null;

        if (transport == PluginInterfaceSource.BLE) {
            queue = bleServiceQueue;
        } else if (transport == PluginInterfaceSource.HCE) {
            queue = hceServiceQueue;
        }

        return queue;
    }

    /**
     * Two channels are equal if they use the same transport.
     *
     * @param o the object to be compared with.
     * @return boolean value as result of the equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Channel channel = (Channel) o;

        // Only the transport is compared, so Session.allocateChannel's indexOf finds the existing
        // channel for a transport whatever its state, which keeps one channel per transport.
        if (transport != channel.transport) return false;

        return true;
    }

    /**
     * Provides a hashCode based on the channel's transport.
     * @return integer value indicating the object's hashCode.
     */
    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal channels hash alike.
        int result = transport.hashCode();
        return 31 * result;
    }
}
