/*
 * Holds per-session data: derive info and a precondition kept as copies, a map from FileId to
 * FileState, and up to two RF interface slots. Each slot pairs a SecureChannel with six byte-array
 * queues (plain, encrypted and service, for both BLE and HCE), all created by initChannels.
 * initChannels must run before getRfInterface, because registration reads those lists by slot
 * index.
 */
package com.telmerex.mobile.sdk.bridge.operation;

import com.telmerex.mobile.sdk.channel2.SecureChannel;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.common.plugin.types.FileState;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SessionState {

    private byte[] deriveInfo;
    /**
     * Starts as an empty array, so getPrecondition works before any set.
     */
    private byte[] precondition = {};

    private HashMap<FileId, FileState> fileStates;
    private ArrayList<RfInterface2> rfInterfaces;

    private ArrayList<SecureChannel> readerChannels;
    private ArrayList<Queue<byte[]>> hceEncryptedQueues;
    private ArrayList<Queue<byte[]>> hceServiceQueues;
    private ArrayList<Queue<byte[]>> bleEncryptedQueues;
    private ArrayList<Queue<byte[]>> bleServiceQueues;
    private ArrayList<Queue<byte[]>> hcePlainQueues;
    private ArrayList<Queue<byte[]>> blePlainQueues;

    public SessionState() {
        fileStates = new HashMap<>();
        rfInterfaces = new ArrayList<>(2);

        readerChannels = new ArrayList<>(2);
        hceEncryptedQueues = new ArrayList<>(2);
        hceServiceQueues = new ArrayList<>(2);
        bleEncryptedQueues = new ArrayList<>(2);
        bleServiceQueues = new ArrayList<>(2);
        hcePlainQueues = new ArrayList<>(2);
        blePlainQueues = new ArrayList<>(2);
    }

    public void initChannels() throws Exception {

        // Creates two slots, and index i of each list belongs to slot i.
        for (int channelIndex = 0; channelIndex < 2; channelIndex++) {
            readerChannels.add(new SecureChannel());
            blePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            bleEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            bleServiceQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hcePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hceEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hceServiceQueues.add(new ConcurrentLinkedQueue<byte[]>());
        }
    }

    public void setDeriveInfo(byte[] deriveInfo) {
        if (deriveInfo == null) {
            return;
        }

        // A null argument is ignored and the previous value is kept; the array is cloned both on
        // set and on get.
        this.deriveInfo = deriveInfo.clone();
    }
    public byte[] getDeriveInfo() {
        if (deriveInfo == null) {
            return new byte[0];
        }

        return deriveInfo.clone();
    }

    public byte[] getPrecondition() {
        return precondition.clone();
    }
    public void setPrecondition(byte[] precondition) {
        // The argument must be non-null, since it is cloned.
        this.precondition = precondition.clone();
    }

    public RfInterface2 getRfInterface(PluginInterfaceSource rfInterfaceId) {
        // Looking up an interface also registers it, and null means both slots are already taken
        // by other interfaces.
        int rfIndex = registerRfInterface(rfInterfaceId);
        if (rfIndex == -1) {
            return null;
        }

        return rfInterfaces.get(rfIndex);
    }

    private int registerRfInterface(PluginInterfaceSource rfInterfaceId) {
        //... if this method reached we should have channels infrastructure initialized and users should not exceed 2 reader channels
        RfInterface2 rfInterface = new RfInterface2(rfInterfaceId);

        int rfIndex = rfInterfaces.size();
        // Matching relies on RfInterface2.equals. On a match, the new object is discarded and the
        // slot of the stored one is returned.
        int knownIndex = rfInterfaces.indexOf(rfInterface);

        // The first new id gets slot 0 and a second, different id gets slot 1. A third different
        // id gets -1, while repeating the first id still returns 0.
        if (knownIndex == -1 && rfIndex >= 2) {
            return -1;
        }

        if (knownIndex == -1) {
            knownIndex = rfIndex;
            rfInterface.attachChannels(readerChannels.get(knownIndex), blePlainQueues.get(knownIndex), bleEncryptedQueues.get(knownIndex), bleServiceQueues.get(knownIndex), hcePlainQueues.get(knownIndex), hceEncryptedQueues.get(knownIndex), hceServiceQueues.get(knownIndex));
            // knownIndex equals the list size here, so this appends and keeps each list index
            // equal to its slot index.
            rfInterfaces.add(knownIndex, rfInterface);
        }

        return knownIndex;
    }

    public void putFileState(FileId fileName, boolean active, boolean isDefault, boolean projectDefault, boolean isUpdate) {
        FileState fileState = new FileState(fileName, active, isDefault, projectDefault, isUpdate);
        fileStates.put(fileName, fileState);
    }

    /**
     * Replaces an existing state while keeping its update flag and returns true; an unknown file
     * is not added, and false is returned.
     */
    public boolean updateFileState(FileId fileName, boolean active, boolean isDefault, boolean projectDefault) {
        boolean isUpdate = false;
        FileState state = getFileState(fileName);

        if (state != null) {
            isUpdate = state.isUpdate(); // keeps update flag
            FileState updated = new FileState(fileName, active, isDefault, projectDefault, isUpdate);
            fileStates.put(fileName, updated);

            isUpdate = true;
        }

        return isUpdate;
    }

    public void removeFileState(FileId fileName) {
        fileStates.remove(fileName);
    }

    public FileState getFileState(FileId fileName) {
        // Returns null for a file with no state.
        FileState info = null;

        if (fileStates.containsKey(fileName)) {
            info = fileStates.get(fileName);
        }

        return info;
    }

    /**
     * HashMap order is unspecified, so with several active states any one of them may be returned;
     * null is returned when none is active.
     */
    public FileState findActiveFileState() {
        FileState fstate = null;

        for (FileState fs : fileStates.values()) {
            // find first found
            if (fs.isActive()) {
                fstate = fs;
                break;
            }
        }

        return fstate;
    }

    /**
     * Returns a project-default state whose inner id array length equals the argument, or null.
     * The order among several matches is unspecified, as above.
     */
    public FileState findFileStateByLength(long fileLength) {
        FileState fstate = null;

        for (FileState fs : fileStates.values()) {
            // find first found
            if (fs.isProjectDefault() && fs.getFileId().getFileId().length == fileLength) {
                fstate = fs;
                break;
            }
        }

        return fstate;
    }
}
