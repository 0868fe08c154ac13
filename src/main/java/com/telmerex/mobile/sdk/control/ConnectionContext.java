package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.channel2.SecureChannel;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.apdu.CommandHandler;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.ResultCode;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is managing the connection context for each reader.
 * The job of this class is to store context specific parameters like the interface the message came from, the address and similar.
 * It also handles all the message queues for messages waiting to be sent to the reader.
 * @see RfStateManager
 */
public class ConnectionContext {

    /**
     * The interface the context belongs to. It is defined once on construction.
     * @see ConnectionContext#ConnectionContext(PluginInterfaceSource)
     */
    private final PluginInterfaceSource deviceType;

    /**
     * The secure channel boss of this connection.
     */
    private SecureChannel service = null;

    /** Plain queue for outgoing bluetooth peripheral messages */
    private final Queue blePeripheralPlainQueue;

    /** Encrypted queue for outgoing bluetooth peripheral messages */
    private final Queue blePeripheralEncryptedQueue;

    /** Standard queue for outgoing bluetooth peripheral messages */
    private final Queue blePeripheralQueue;

    /**
     * Plain message queue for outgoing bluetooth central messages.
     */
    private final Queue bleCentralPlainQueue;

    /**
     * Encrypted message queue for outgoing bluetooth central messages.
     */
    private final Queue bleCentralEncryptedQueue;

    /**
     * Standard message queue for outgoing bluetooth central messages.
     */
    private final Queue bleCentralQueue;

    /**
     * Plain message queue for outgoing HCE messages.
     */
    private final Queue hcePlainQueue;

    /**
     * Encrypted message queue for outgoing HCE messages.
     */
    private final Queue hceEncryptedQueue;

    /**
     * Standard message queue for outgoing HCE messages.
     */
    private final Queue hceQueue;

    /**
     * Tag 1 Buffer
     * @see ConnectionContext#getTagData()
     * @see ConnectionContext#clearTagBuffer()
     * @see ConnectionContext#appendTagData(byte[])
     */
    private final ByteArrayOutputStream tagBuffer;

    /**
     * The reference to the context lock object.
     */
    private final Object lock;

    /**
     * The context sequence number.
     * @see ConnectionContext#setSequenceNumber(int)
     * @see ConnectionContext#getSequenceNumber()
     */
    private int sequenceNumber;

    /**
     * Four byte header.
     * @see ConnectionContext#setHeader(byte, byte, byte, byte)
     */
    private byte[] headerBytes;

    /**
     * Flag telling if there are messages in the queues.
     * @see ConnectionContext#setBusy(boolean)
     * @see ConnectionContext#isBusy()
     */
    private boolean busy;

    /** Flag that is only ever reset to false. */
    private boolean reservedFlag;

    /**
     * Represents the flag for checking if a certain context is active or not.
     */
    private boolean active;

    /**
     * Session id of the parent RF state.
     */
    private long sessionId;

    /**
     * Address of the reader stored within the context.
     */
    private UUID uuid;

    /**
     * The addressing mode for the bluetooth connection.
     * @see AddressingMode2
     */
    private AddressingMode2 connectionState;

    /**
     * Flag if an answer is pending.
     * @see ConnectionContext#isPendingAnswer()
     */
    private boolean pendingAnswer;

    /**
     * The flag for fragmented messages. If true, the full message is not available and such must be added with the next chunk.
     * @see ConnectionContext#isFragmentPending()
     */
    private boolean fragmentPending;

    /** Completion flag */
    private boolean completed;

    /** Flag if the context has been waiting longer than 2 seconds */
    private boolean longDelay;

    /**
     * Queue for partial Operations.
     */
    private LinkedList operationQueue;

    /** Time of last activity */
    private long lastActivity;

    /** Reader state */
    private CommandHandler.ReaderState state;

    /** Result of the last operation. */
    private CommandHandler.KeyType lastResult;

    /**
     * Set only through setQueued() and reset(). While true, queueTime holds the moment it was set.
     */
    private boolean queued;

    /**
     * Milliseconds since the epoch at the time setQueued(true) was called, or 0 when not queued.
     * toString() prints this value as the ticket number.
     */
    private long queueTime;

    /**
     * Parameterized constructor for the connection context. The interface identification is kept and the UUID starts as a zero UUID.
     *
     * @param deviceType [in] The name of the interface for which the context is created.
     * @throws CipherException On initialization failure.
     * @see ConnectionContext#reset()
     * @see PluginInterfaceSource
     */
    public ConnectionContext(final PluginInterfaceSource deviceType) throws CipherException {
        // Final, and the only field used by equals() and hashCode(). Two contexts for the same
        // interface compare equal even when their UUID or session id differ.
        this.deviceType = deviceType;

        // create the lock...
        this.lock = new Object();

        // reset the session...
        this.sessionId = 0;

        // create an initial (zero) version of a UUID...
        this.uuid = new UUID(0, 0);

        // default for the connection mode...
        this.connectionState = AddressingMode2.Unknown;

        // default that nothing is pending...
        this.pendingAnswer = false;

        // initial value that a new context is non active...
        this.active = false;

        // create the initial instance of the secure channel service...
        this.service = new SecureChannel();

        // initialize the queues...
        this.blePeripheralPlainQueue = new ConcurrentLinkedQueue<byte[]>();
        // ConcurrentLinkedQueue lets producers and consumers use these queues without taking the
        // context lock. Its size() walks the whole queue, so the 5000-entry check costs time in
        // proportion to the queue length.
        this.blePeripheralEncryptedQueue = new ConcurrentLinkedQueue<byte[]>();
        this.blePeripheralQueue = new ConcurrentLinkedQueue<byte[]>();
        this.bleCentralPlainQueue = new ConcurrentLinkedQueue<byte[]>();
        this.bleCentralEncryptedQueue = new ConcurrentLinkedQueue<byte[]>();
        this.bleCentralQueue = new ConcurrentLinkedQueue<byte[]>();
        this.hcePlainQueue = new ConcurrentLinkedQueue<byte[]>();
        this.hceEncryptedQueue = new ConcurrentLinkedQueue<byte[]>();
        this.hceQueue = new ConcurrentLinkedQueue<byte[]>();

        // create the buffer for tag data
        this.tagBuffer = new ByteArrayOutputStream(200); // limited to 5K on append

        // initial value that no messages are pending...
        this.busy = false;
        this.reservedFlag = false;

        // reset the context...
        this.reset();
    }

    /**
     * Selects the correct internal queue depending on the parameters.
     *
     * @param type [in] The device type.
     * @param mode [in] The mode (plain or encrypted).
     * @return Queue Reference to the correct queue.
     */
    private Queue selectQueue(final PluginInterfaceSource type, final MessageMode mode) {

        // Only PLAIN and ENCRYPTED_MACED_FILE_KEYS map to a queue, and only for BLE_PERIPHERAL,
        // BLE_CENTRAL and HCE. Any other mode or interface, LC included, yields null. Callers
        // treat null as "no queue": polling returns an empty array and offering drops the message.
        if (mode == MessageMode.PLAIN) {

            switch (type) {
                case BLE_PERIPHERAL:
                    return this.blePeripheralPlainQueue;
                case BLE_CENTRAL:
                    return this.bleCentralPlainQueue;
                case HCE:
                    return this.hcePlainQueue;
                default:
                    break;
            }
        } else if (mode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
            switch (type) {
                case BLE_PERIPHERAL:
                    return this.blePeripheralEncryptedQueue;
                case BLE_CENTRAL:
                    return this.bleCentralEncryptedQueue;
                case HCE:
                    return this.hceEncryptedQueue;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Selects the correct internal queue depending on the interface only.
     *
     * @param type [in] The device type. No MessageMode needed here.
     * @return Queue Reference to the correct queue.
     */
    private Queue selectQueue(final PluginInterfaceSource type) {

        // LC and any other interface have no standard queue and get null here.
        switch (type) {
            case BLE_PERIPHERAL:
                return this.blePeripheralQueue;
            case BLE_CENTRAL:
                return this.bleCentralQueue;
            case HCE:
                return this.hceQueue;
            default:
                break;
        }

        return null;
    }

    /**
     * Compares only the interface type. This must stay in step with hashCode(), which also uses
     * only deviceType.
     */
    private boolean isSameConnection(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ConnectionContext other = (ConnectionContext) object;
        if (deviceType == other.getDeviceType()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every interface except LC counts as a host device. A context built with a null deviceType
     * throws NullPointerException here.
     */
    public boolean isHostDevice() {

        if (this.deviceType.equals(PluginInterfaceSource.LC)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Getter for the active flag.
     *
     * @return TRUE if active, false otherwise.
     * @see ConnectionContext#active
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Used to mark the context as active.
     *
     * @see ConnectionContext#active
     */
    public void activate() {
        this.active = true;
    }

    /**
     * Used to mark the context as inactive.
     *
     * @see ConnectionContext#active
     */
    public void deactivate() {
        this.active = false;
    }

    /**
     * Get the completed flag.
     *
     * @return the completed flag.
     * @see ConnectionContext#completed
     */
    public boolean isCompleted() {

        // Read under the lock because setState() and markCompleted() write completed under the
        // same lock.
        synchronized (lock) {
            return this.completed;
        }
    }

    /**
     * Get the long delay flag.
     *
     * @return the longDelay flag.
     */
    public boolean isLongDelay() {

        synchronized (lock) {
            return this.longDelay;
        }
    }

    /**
     * For host devices, pending means the reader is not in an idle state. As a side effect,
     * longDelay is set when more than 2000 ms have passed since the last touch(). For LC, only the
     * pending answer flag counts. After reset(), lastActivity is 0, so the idle time equals the
     * current epoch time and longDelay becomes true until touch() is called.
     */
    public boolean checkPending() {

        boolean pending;

        if (this.isHostDevice()) {

            pending = this.isBusyState();

            if (pending == true) {

                // we do the checking for a host device, so check how long we waited
                if (this.getIdleTime() > 2000) {
                    this.setLongDelay(true);
                } else {
                    this.setLongDelay(false);
                }

            }
        } else {

            pending = this.isPendingAnswer();
        }

        return pending;
    }

    // SETTERS AND GETTERS
    public LinkedList getOperationQueue() {

        // Returns the live list, not a copy. Changes made through it by the caller happen outside
        // the lock.
        synchronized (lock) {
            return operationQueue;
        }
    }

    public ShtFilename peekOperation() {

        synchronized (lock) {

            // Returns null for an empty queue, so callers must check before use.
            if (operationQueue.size() > 0) {
                return (ShtFilename) operationQueue.getFirst();
            }

            return null;
        }
    }

    /**
     * Copies into a fresh list, so later changes to the caller's list do not reach the context. A
     * null argument makes addAll throw NullPointerException.
     */
    public void setOperationQueue(final LinkedList operations) {

        synchronized (lock) {

            // create a new queue, the old content will be handled by the GC...
            operationQueue = new LinkedList();

            // copy the short filenames...
            operationQueue.addAll(operations);
        }
    }

    /**
     * Replaces the whole queue with a one-element list. Any operations queued before this call are
     * dropped.
     */
    public void pushOperation(final ShtFilename filename) {

        synchronized (lock) {

            // create a new queue, the old content will be handled by the GC...
            operationQueue = new LinkedList();

            // add the short filename...
            operationQueue.addFirst(filename);
        }
    }

    /**
     * Only eLC_State_file_selected and eLC_State_ready count as idle. Every other state, and null,
     * counts as busy.
     */
    public boolean isBusyState() {

        synchronized (lock) {

            // check if we are in an idle state...
            if ((this.state != CommandHandler.ReaderState.eLC_State_file_selected) && (this.state != CommandHandler.ReaderState.eLC_State_ready)) {
                return true;
            }

            // nope, we are clear...
            return false;
        }
    }

    /**
     * Register the current timestamp as last activity in the context.
     */
    public void touch() {

        synchronized (lock) {
            // Wall-clock time. If the system clock is set back, getIdleTime() can return a
            // negative value.
            this.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Calculate the idle time of the context, based on the last registered activity.
     *
     * @return The idle time in ms. This only makes sense if the last activity within the context is correctly maintained.
     */
    public long getIdleTime() {

        synchronized (lock) {
            // Example: with lastActivity at 1,000,000 and the clock at 1,002,500, the idle time is
            // 2500 ms, which checkPending() treats as a long delay.
            return System.currentTimeMillis() - this.lastActivity;
        }
    }

    /**
     * Getter for the sequence number.
     *
     * @return The current instance of {@link #sequenceNumber}
     * @see ConnectionContext#sequenceNumber
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Setter for the sequence number.
     *
     * @param sequenceNumber: (in) The new sequence number to be stored.
     *                        {@link ConnectionContext#sequenceNumber}
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Setter for the {@link ConnectionContext#headerBytes}
     *
     * @param byte0 [in] Value of the byte. It will be used to construct a byte array of
     *           length 4.
     * @see ConnectionContext#headerBytes
     */
    public void setHeader(byte byte0, byte byte1, byte byte2, byte byte3) {

        // Allocates a new array on every call, so arrays returned from an earlier header are not
        // changed.
        headerBytes = new byte[4];

        headerBytes[0] = byte0;
        headerBytes[1] = byte1;
        headerBytes[2] = byte2;
        headerBytes[3] = byte3;

    }

    /**
     * Setter for the session id.
     *
     * @param sessionId [in] The target session id.
     * @see ConnectionContext#sessionId
     */
    public void setSessionId(final long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Getter for the session id.
     *
     * @return Session id as long.
     * @see ConnectionContext#sessionId
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Getter for the marker {@link ConnectionContext#uuid}
     *
     * @return The current instance of UUID.
     * @see ConnectionContext#uuid
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Setter for the {@link ConnectionContext#uuid}
     *
     * @param uuid: Target instance of uuid.
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Getter for the name {@link ConnectionContext#deviceType}
     *
     * @return The type of the interface as PluginInterfaceSource enum.
     * @see ConnectionContext#deviceType
     * @see PluginInterfaceSource
     */
    public PluginInterfaceSource getDeviceType() {
        return deviceType;
    }

    /**
     * Getter for the marker {@link ConnectionContext#connectionState}
     *
     * @return The current used connection addressing mode
     * @see ConnectionContext#connectionState
     */
    public AddressingMode2 getConnectionState() {
        return connectionState;
    }

    /**
     * Setter for the connection state.
     *
     * @param connectionState [in] The connection state value as enum.
     * @see ConnectionContext#connectionState
     */
    public void setConnectionState(AddressingMode2 connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Getter for the marker {@link ConnectionContext#pendingAnswer}
     *
     * @return boolean value for the pending answer.
     * @see ConnectionContext#pendingAnswer
     */
    public boolean isPendingAnswer() {
        return pendingAnswer;
    }

    /**
     * Setter for the pending answer marker. This marker is used to indicate whether the context is waiting for a particular answer or not.
     *
     * @param pendingAnswer [in] The new value of the marker.
     * @see ConnectionContext#pendingAnswer
     */
    public void setPendingAnswer(final boolean pendingAnswer) {
        this.pendingAnswer = pendingAnswer;
    }

    /**
     * Getter for the marker {@link ConnectionContext#fragmentPending}
     *
     * @return boolean value for pending fragmented response.
     * @see ConnectionContext#fragmentPending
     */
    public boolean isFragmentPending() {
        return fragmentPending;
    }

    /**
     * Setter for the marker {@link ConnectionContext#fragmentPending}
     *
     * @param fragmentPending [in] Boolean value to set the fragment pending to.
     * @see ConnectionContext#fragmentPending
     */
    public void setFragmentPending(final boolean fragmentPending) {
        this.fragmentPending = fragmentPending;
    }

    /**
     * Setter for the message queue flag.
     *
     * @param busy [in] True if there are pending tasks.
     * @see ConnectionContext#busy
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Getter for the busy flag.
     *
     * @return True if busy, false otherwise.
     * @see ConnectionContext#busy
     */
    public boolean isBusy() {
        return this.busy;
    }

    /**
     * Getter for the secure channel service reference.
     *
     * @return The secure channel object handling the context secrets.
     */
    public SecureChannel getService() {

        synchronized (lock) {
            return this.service;
        }
    }

    /**
     * Reset method for the connection context. The method will set all the markers to the default state. It will clear the queues and reset
     * the tag 1 pending response buffer.
     *
     * @see ConnectionContext#isPendingAnswer()
     * @see ConnectionContext#isFragmentPending()
     */
    public void reset() {

        // setReaderState() also clears completed and longDelay under the lock. The direct
        // assignment of state further down sets the same value again.
        CommandHandler.ReaderState defaultState = CommandHandler.ReaderState.eLC_State_ready;

        // set the initial state for the reader...
        setReaderState(defaultState);

        // reset the secure channel...
        if (this.service != null) this.service.reset();

        // clear the queues...
        if (this.blePeripheralPlainQueue != null) this.blePeripheralPlainQueue.clear();
        if (this.blePeripheralEncryptedQueue != null) this.blePeripheralEncryptedQueue.clear();
        if (this.blePeripheralQueue != null) this.blePeripheralQueue.clear();
        if (this.bleCentralPlainQueue != null) this.bleCentralPlainQueue.clear();
        if (this.bleCentralEncryptedQueue != null) this.bleCentralEncryptedQueue.clear();
        if (this.bleCentralQueue != null) this.bleCentralQueue.clear();
        if (this.hcePlainQueue != null) this.hcePlainQueue.clear();
        if (this.hceEncryptedQueue != null) this.hceEncryptedQueue.clear();
        if (this.hceQueue != null) this.hceQueue.clear();

        // reset the tag buffer...
        if (this.tagBuffer != null) this.tagBuffer.reset();

        // clear the operation queue...
        this.operationQueue = new LinkedList();

        // reset the flags...
        this.fragmentPending = false;
        this.longDelay = false;
        this.completed = false;

        // queueTime is cleared together with queued, so toString() cannot print a time left over
        // from before the reset.
        this.queued = false;
        this.queueTime = 0;

        // Reset operation data...
        this.sequenceNumber = 0;
        // Stays null after a reset until setHeader() is called.
        this.headerBytes = null;

        // reset the state...
        this.state = defaultState;

        // reset the busy flag...
        this.busy = false;
        // lastActivity is cleared next. Any idle-time check before the next touch() therefore
        // reports a long delay.
        this.reservedFlag = false;

        // reset the last activity timestamp to align it with the reset...
        this.lastActivity = 0;
    }

    /**
     * Set the long delay flag.
     *
     * @param longDelay [in] The new flag value.
     */
    public void setLongDelay(boolean longDelay) {

        synchronized (lock) {
            this.longDelay = longDelay;
        }
    }

    /**
     * Set the completed flag.
     *
     * @see ConnectionContext#completed
     */
    public void markCompleted() {

        synchronized (lock) {
            this.completed = true;
        }
    }

    /**
     * Setter for the marker
     *
     * @param queued: Target boolean value for the queued marker.
     * @see ConnectionContext#queued
     */
    public void setQueued(boolean queued) {

        synchronized (lock) {

            // The time of queueing is taken here. Passing false clears it back to 0.
            this.queued = queued;

            if (queued == true) {
                this.queueTime = System.currentTimeMillis();
            } else {
                this.queueTime = 0;
            }
        }
    }

    public boolean isQueued() {

        synchronized (lock) {
            return this.queued;
        }
    }

    public long getQueueTime() {

        synchronized (lock) {
            return this.queueTime;
        }
    }

    /**
     * Clears only the standard BLE peripheral, BLE central and HCE queues. All plain and encrypted
     * queues keep their content. reset() clears every queue.
     */
    public void clearQueues() {

        synchronized (lock) {
            this.blePeripheralQueue.clear();
            this.bleCentralQueue.clear();
            this.hceQueue.clear();
        }
    }

    public void clearTagBuffer() {

        synchronized (lock) {
            // reset() empties the buffer but keeps its allocated capacity.
            this.tagBuffer.reset();
        }
    }

    public void setReaderState(CommandHandler.ReaderState state) {
        setState(state);
    }

    public CommandHandler.ReaderState getState() {
        synchronized (lock) {
            return this.state;
        }
    }

    /**
     * Set the state of the last operation.
     *
     * @param state [in] The new state.
     * @see ConnectionContext#state
     */
    public void setState(CommandHandler.ReaderState state) {

        synchronized (lock) {

            // Every state change clears completed and longDelay, so markCompleted() only has
            // effect if it is called after the state is set.
            this.state = state;
            this.completed = false;
            this.longDelay = false;
        }
    }

    public CommandHandler.KeyType getLastResult() {

        synchronized (lock) {
            return this.lastResult;
        }
    }

    /**
     * Set the result of the last operation.
     *
     * @param result [in] The new result.
     * @see ConnectionContext#lastResult
     */
    public void setLastResult(CommandHandler.KeyType result) {

        synchronized (lock) {
            this.lastResult = result;
        }
    }

    /**
     * Method to pull a specific message type from the appropriate message queue. If the consumed queue is empty, a zero length Byte Array
     * will be returned. If not, the message at the head of the queue will be retrieved.
     *
     * @param mode [in] The message type to be retrieved. {@link MessageMode#ENCRYPTED_MACED_FILE_KEYS} returns the message polled from
     *             encrypted queue. {@link MessageMode#PLAIN} returns the message polled from plain queue. Any other mode returns a zero
     *             length array.
     * @return array containing the pulled message or a zero length array if the queue is empty.
     * @see ConnectionContext#blePeripheralPlainQueue
     * @see ConnectionContext#blePeripheralEncryptedQueue
     * @see ConnectionContext#bleCentralPlainQueue
     * @see ConnectionContext#bleCentralEncryptedQueue
     * @see ConnectionContext#hcePlainQueue
     * @see ConnectionContext#hceEncryptedQueue
     */
    public byte[] pollMessage(final MessageMode mode) {

        // The queue is chosen from the interface fixed at construction plus the requested mode. An
        // unmapped combination returns an empty array, just as an empty queue does.
        Queue queue = this.selectQueue(this.getDeviceType(), mode);

        // if no proper queue has been found, return empty message...
        if (queue == null) return new byte[0];

        // get the message from the queue...
        byte[] message = (byte[]) queue.poll();

        // check if the queue is empty...
        if (message == null) return new byte[0];

        return message;
    }

    /**
     * Method to push a message into one of the queues specified. The method will determine what queue to use based on the
     * message mode and the interface of the context.
     *
     * @param mode    [in] The identifier for the queue to be used.
     * @param message [in] The actual message to be pushed to the queue.
     * @throws ContextException When the queue already holds 5000 entries. The error info contains the queue size.
     * @see ConnectionContext#pollMessage(MessageMode)
     * @see ConnectionContext#blePeripheralPlainQueue
     * @see ConnectionContext#blePeripheralEncryptedQueue
     * @see ConnectionContext#bleCentralPlainQueue
     * @see ConnectionContext#bleCentralEncryptedQueue
     * @see ConnectionContext#hcePlainQueue
     * @see ConnectionContext#hceEncryptedQueue
     */
    public void offerMessage(final MessageMode mode, final byte[] message) throws ContextException {

        // An unmapped mode or interface drops the message silently, without an exception. The
        // limit is checked before adding, so a queue holding 4999 entries accepts one more and
        // then rejects with LC_MESSAGE_QUEUE_FULL.
        Queue queue = this.selectQueue(this.getDeviceType(), mode);

        // if no proper queue has been found, just exit...
        if (queue == null) return;

        // check the queue size...
        if (queue.size() >= 5000) {

            // we are at queue full...
            throw new ContextException(ResultCode.LC_MESSAGE_QUEUE_FULL,
                                       "Queue full..current queue size: " + queue.size());
        }

        // add data to queue...
        queue.add(message);
    }

    /**
     * Method to pull a message from the standard queue of the context interface. If the consumed queue is empty, a zero length Byte Array
     * will be returned. If not, the message at the head of the queue will be retrieved.
     *
     * @return array containing the pulled message or a zero length array if the queue is empty.
     * @see ConnectionContext#blePeripheralQueue
     * @see ConnectionContext#bleCentralQueue
     * @see ConnectionContext#hceQueue
     */
    public byte[] pollDeviceMessage() {

        // Uses the interface-only queue. LC contexts always get an empty array.
        Queue queue = this.selectQueue(this.getDeviceType());

        // if no proper queue has been found, return empty message...
        if (queue == null) return new byte[0];

        // get the message from the queue...
        byte[] message = (byte[]) queue.poll();

        // check if the queue is empty...
        if (message == null) return new byte[0];

        return message;
    }

    /**
     * Method to push a message into the standard queue of the context interface.
     *
     * @param message [in] The actual message to be pushed to the queue.
     * @throws ContextException When the queue already holds 5000 entries. The error info contains the queue size.
     * @see ConnectionContext#pollDeviceMessage()
     * @see ConnectionContext#blePeripheralQueue
     * @see ConnectionContext#bleCentralQueue
     * @see ConnectionContext#hceQueue
     */
    public void offerDeviceMessage(final byte[] message) throws ContextException {

        // Same 5000-entry limit as offerMessage(), but it reports LC_SERVICE0_QUEUE_FULL.
        Queue queue = this.selectQueue(this.getDeviceType());

        // if no proper queue has been found, just exit...
        if (queue == null) return;

        // check the queue size...
        if (queue.size() >= 5000) {

            // we are at queue full...
            throw new ContextException(ResultCode.LC_SERVICE0_QUEUE_FULL,
                                       "Queue full..current queue size: " + queue.size());
        }

        // add data to queue...
        queue.add(message);
    }

    /**
     * Method to append data to the end of the {@link ConnectionContext#tagBuffer}.
     *
     * @param data: (in) Byte Array containing another section of tag data to be
     *              placed after the already existing tag data.
     * @throws ContextException when buffer is full or an IO error occurred.
     * @see ConnectionContext#tagBuffer
     */
    public void appendTagData(byte[] data) throws ContextException {

        // add data to buffer...
        try {
            // The data is written first and the size is checked afterwards. For example, 5000
            // bytes held plus a 200-byte chunk gives 5200, which is over 5120, so the whole buffer
            // is cleared, the earlier 5000 bytes included. A null argument throws
            // NullPointerException, which is not caught here.
            this.tagBuffer.write(data);
        } catch (IOException exception) {

            // something went wrong, reset the buffer, report the error...
            this.tagBuffer.reset();

            throw new ContextException(ResultCode.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + exception.toString());
        }

        // check the size...
        if (this.tagBuffer.size() > 5120) {

            // buffer may only be 5K in size...
            this.tagBuffer.reset();

            throw new ContextException(ResultCode.GENERAL_ERROR, "Lc Service Tag 1 buffer full");
        }
    }

    /**
     * Getter for the tag data stored in the tag buffer.
     *
     * @return an array containing the tag data that was put in the connection context.
     * @see ConnectionContext#tagBuffer
     */
    public byte[] getTagData() {
        // Returns a new copy. Later appends or resets do not change arrays already returned.
        return this.tagBuffer.toByteArray();
    }

    @Override
    public int hashCode() {
        // Based only on deviceType, which matches equals().
        return this.deviceType.hashCode() * 31;
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        return isSameConnection(object);
    }

    @Override
    public String toString() {
        String typeString;
        StringBuilder sb = new StringBuilder();

        switch (this.deviceType) {
            case BLE_PERIPHERAL:
                typeString = "BLE Peripheral";
                break;

            case BLE_CENTRAL:
                typeString = "BLE Central";
                break;

            case HCE:
                typeString = "HCE";
                break;

            case LC:
                typeString = "LC";
                break;

            default:
                typeString = "Unknown";
                break;
        }

        sb.append(
                String
                        .format(Locale.getDefault(), "Connection Context with interface: %s, pending answer:%s ", typeString,
                                this.pendingAnswer));

        // getQueueTime() is a millisecond timestamp, printed here as the ticket number.
        if (this.isQueued()) {

            sb.append(
                    String.format(Locale.getDefault(), " context is queued, with ticket nr %d ", this.getQueueTime()));
        }

        return sb.toString();
    }
}
