package com.telmerex.mobile.sdk.bridge.operation;

import com.telmerex.mobile.sdk.channel2.SecureChannel;
import com.telmerex.mobile.sdk.common.plugin.types.ResultCode;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;

import java.util.Queue;

/**
 * One reader interface (BLE or HCE) of a session: its secure channel, the queues of messages
 * waiting for the reader, and the reader exchange running on it (active, with the file's
 * identifier and addressing mode). A reader's command processing sets those, as 001
 * reader/CommandProcessor does on operation/Channel; no 005 class runs reader commands, so they
 * keep their defaults and deactivation goes through the RF manager.
 * Two interfaces are equal when they use the same transport.
 */
public class RfInterface2 {

    private final PluginInterfaceSource transport;
    private boolean active;
    private long identifier;
    private AddressingMode addressingMode;

    private SecureChannel secureChannel;
    private Queue<byte[]> blePlainQueue;
    private Queue<byte[]> bleEncryptedQueue;
    private Queue<byte[]> bleServiceQueue;
    private Queue<byte[]> hcePlainQueue;
    private Queue<byte[]> hceEncryptedQueue;
    private Queue<byte[]> hceServiceQueue;

    public RfInterface2(PluginInterfaceSource transport) {
        this.transport = transport;
        this.active = false;
        this.identifier = 0;
        this.addressingMode = AddressingMode.Unknown;
    }

    /**
     * Binds the slot's secure channel and message queues (shared from the session).
     */
    public void attachChannels(SecureChannel secureChannel,
                               Queue<byte[]> blePlainMessages,
                               Queue<byte[]> bleEncryptedMessages,
                               Queue<byte[]> bleServiceMessages,
                               Queue<byte[]> hcePlainMessages,
                               Queue<byte[]> hceEncryptedMessages,
                               Queue<byte[]> hceServiceMessages) {
        this.secureChannel = secureChannel;
        this.blePlainQueue = blePlainMessages;
        this.bleEncryptedQueue = bleEncryptedMessages;
        this.bleServiceQueue = bleServiceMessages;
        this.hcePlainQueue = hcePlainMessages;
        this.hceEncryptedQueue = hceEncryptedMessages;
        this.hceServiceQueue = hceServiceMessages;
    }

    public boolean isActive() {
        return active;
    }

    public long getIdentifier() {
        return identifier;
    }

    public AddressingMode getAddressingMode() {
        return addressingMode;
    }

    public void markDeactivated(boolean deactivated) {
        this.active = !deactivated;
    }

    /**
     * Queues an LC message for the reader; a queue holds at most 5000 messages.
     */
    public void sendLcMessage(MessageMode mode, byte[] message) throws ProtocolException {
        Queue<byte[]> queue = null;
        if (transport == PluginInterfaceSource.BLE) {
            queue = (mode == MessageMode.PLAIN) ? blePlainQueue : bleEncryptedQueue;
        } else if (transport == PluginInterfaceSource.HCE) {
            queue = (mode == MessageMode.PLAIN) ? hcePlainQueue : hceEncryptedQueue;
        }
        offer(queue, message, ResultCode.LC_MESSAGE_QUEUE_FULL);
    }

    /**
     * Queues a service tag password for the reader.
     */
    public void sendServiceTagPw(byte[] password) throws ProtocolException {
        Queue<byte[]> queue = null;
        if (transport == PluginInterfaceSource.BLE) {
            queue = bleServiceQueue;
        } else if (transport == PluginInterfaceSource.HCE) {
            queue = hceServiceQueue;
        }
        offer(queue, password, ResultCode.LC_SERVICE0_QUEUE_FULL);
    }

    private static void offer(Queue<byte[]> queue, byte[] message, ResultCode fullCode) throws ProtocolException {
        if (queue == null) {
            return;
        }
        if (queue.size() >= 5000) {
            throw new ProtocolException(fullCode, "Queue full..current queue size: " + queue.size());
        }
        queue.add(message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return transport == ((RfInterface2) o).transport;
    }

    @Override
    public int hashCode() {
        return 31 * transport.hashCode();
    }
}
