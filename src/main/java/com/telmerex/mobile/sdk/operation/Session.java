/*
 * Holds API-wide state: file bindings keyed by FileId, up to two channels, and two prepared slots,
 * each made of a SecureSession and six ConcurrentLinkedQueue queues. initQueues fills the slots
 * and must run before getChannel, which finds the channel for a transport or claims the next free
 * slot and binds that slot's queues to it. The session key and the last response are stored and
 * returned as copies. resetChannelState links bindings back to channels by returning every channel
 * that is mid-transaction on a file to the ready state.
 */
package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.command.SecureSession;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.plugintypes.FileBinding;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.reader.CommandProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps all session relevant information API wide, like bindings and connected readers, or the
 * last response.
 */
public class Session {
    private HashMap<FileId, FileBinding> bindings;
    /**
     * Holds at most two channels; the channel at index i is bound to slot i of readers and of each
     * queue list.
     */
    private ArrayList<Channel> channels;
    private ArrayList<SecureSession> readers;
    private ArrayList<Queue<byte[]>> blePlainQueues;
    private ArrayList<Queue<byte[]>> bleEncryptedQueues;
    private ArrayList<Queue<byte[]>> bleServiceQueues;
    private ArrayList<Queue<byte[]>> hcePlainQueues;
    private ArrayList<Queue<byte[]>> hceEncryptedQueues;
    private ArrayList<Queue<byte[]>> hceServiceQueues;
    private byte[] lastResponse;
    private byte[] sessionKey;
    private UUID sessionId;
    long sequence;

    public Session() {
        lastResponse = new byte[0];
        bindings = new HashMap<FileId, FileBinding>();
        channels = new ArrayList<Channel>(2);
        readers = new ArrayList<SecureSession>(2);
        blePlainQueues = new ArrayList<Queue<byte[]>>(2);
        bleEncryptedQueues = new ArrayList<Queue<byte[]>>(2);
        bleServiceQueues = new ArrayList<Queue<byte[]>>(2);
        hcePlainQueues = new ArrayList<Queue<byte[]>>(2);
        hceEncryptedQueues = new ArrayList<Queue<byte[]>>(2);
        hceServiceQueues = new ArrayList<Queue<byte[]>>(2);
    }

    /**
     * Must run once before getChannel, because allocateChannel reads the slot lists by index and
     * they stay empty until this fills both slots.
     */
    public void initQueues() throws Exception {
        for (int i = 0; i < 2; i++) {
            readers.add(new SecureSession());
            blePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            bleEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            bleServiceQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hcePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hceEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hceServiceQueues.add(new ConcurrentLinkedQueue<byte[]>());
        }

        sessionId = new UUID(0, 0);
        sequence = 0;
    }

    // varSessionKey
    public void setSessionKey(byte[] key) {
        // A null key is ignored, and any key set earlier stays in place.
        if (key == null) {
            return;
        }

        sessionKey = key.clone();
    }

    public byte[] getSessionKey() {
        // Before any key is set, an empty array is returned instead of null.
        if (sessionKey == null) {
            return new byte[0];
        }

        return sessionKey.clone();
    }

    // varLastResponse
    public byte[] getLastResponse() {
        return lastResponse.clone();
    }

    public void setLastResponse(byte[] resp) {
        lastResponse = resp.clone();
    }

    // channel methods
    public Channel getChannel(PluginInterfaceSource transportData) {
        int index = allocateChannel(transportData);
        if (index == -1) {
            return null;
        }

        return channels.get(index);
    }

    /**
     * Example: a first BLE request gets slot 0 and then HCE gets slot 1; a later BLE request finds
     * index 0 through equals, and any third transport gets -1, so getChannel returns null.
     */
    private int allocateChannel(PluginInterfaceSource transportData) {
        int index;

        // Built only as a probe for indexOf, which matches by transport; it is kept only when no
        // channel for that transport exists yet.
        Channel channel = new Channel(transportData);
        index = channels.size();
        int idx = channels.indexOf(channel);

        if (idx == -1 && index >= 2) {
            return -1;
        }

        // a new channel takes the next free slot and its queues
        if (idx == -1) {
            idx = index;
            channel.bindQueues(readers.get(idx), blePlainQueues.get(idx),
                    bleEncryptedQueues.get(idx), bleServiceQueues.get(idx),
                    hcePlainQueues.get(idx), hceEncryptedQueues.get(idx),
                    hceServiceQueues.get(idx));
            // idx equals the current size here, so add appends, and the list position matches the
            // slot whose queues were bound.
            channels.add(idx, channel);
        }

        return idx;
    }

    // binding methods
    public void addBinding(FileId fid, boolean accessAllowed, boolean active,
                           boolean mainfile) {
        FileBinding binding = new FileBinding(fid, accessAllowed, active, mainfile, true);
        bindings.put(fid, binding);
    }

    public void removeBinding(FileId fid) {
        bindings.remove(fid);
    }

    public void clearBindings() {
        bindings.clear();
    }

    public FileBinding getBinding(FileId id) {
        if (bindings.containsKey(id)) {
            return bindings.get(id);
        }

        return null;
    }

    public FileBinding getActiveBinding() {
        FileBinding ret = null;

        // HashMap order is unspecified, so when several bindings are active, which one is returned
        // is not fixed.
        for (FileBinding fb : bindings.values()) {
            if (fb.isActive()) {
                ret = fb;
                break;
            }
        }

        return ret;
    }

    public FileBinding findBindingById(long mfid) {
        FileBinding ret = null;
        for (FileBinding fb : bindings.values()) {
            if (fb.isMainfile()) {
                // Only main-file bindings are matched, by the project id of their FileId; the
                // method returns null when none match.
                if (fb.getFileId().getProjectId() == mfid) {
                    ret = fb;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Resets the state of every channel that is in a transaction on the specified {@code fid} file
     * to {@code ReaderState.eLC_State_ready}.
     *
     * @param fid the file to be reset.
     */
    public void resetChannelState(FileId fid) {
        for (Channel channel : channels) {
            // fid is the receiver of equals, so it must be non-null; a channel with no file
            // selected never matches.
            if (channel.isInTransaction() && fid.equals(channel.getFile())) {
                channel.updateState(CommandProcessor.ReaderState.eLC_State_ready);
            }
        }
    }
}
