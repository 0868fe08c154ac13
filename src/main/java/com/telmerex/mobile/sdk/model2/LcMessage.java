/*
 * Holds one LC message: its version numbers, source and destination, the file it refers to, the
 * app id and instance id, the transport, and the payload bytes. toJson turns it into a JSONObject.
 * toJson reads only through the getters and writes each field under the static key names. It hands
 * the file to FileName.toJson and the payload to ErrorFactory.encode. There are no setters, but
 * fileInfo, mobileAppInstanceId and rfInterface are package-private, so code in the same package
 * can reassign them. equals and hashCode use the same six fields, so equal messages hash alike.
 */
package com.telmerex.mobile.sdk.model2;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.device.TransportType;

/**
 * The LC Message class represents a LC message.
 *
 */
public final class LcMessage {
    /**
     * These key names are shared by every toJson call and are set once in the static block.
     */
    private static String storageVersionKey;
    private static String lcMessageVersionKey;
    private static String sourceKey;
    private static String destinationKey;
    private static String dataKey;
    private static String fileInfoKey;
    private static String fileNameKey;
    private static String mobileAppIdKey;
    private static String mobileAppInstanceIdKey;
    private static String rfInterfaceKey;
    private int storageVersion;
    private int lcMessageVersion;
    private MessageType source;
    private MessageOrigin destination;
    private byte[] data;
    /**
     * The FileName is stored as given, without a copy, so the caller's later FileName setter calls
     * change this message and its equals and hashCode results.
     */
    FileName fileInfo;
    private long mobileAppId;
    String mobileAppInstanceId;
    TransportType rfInterface;

    static {
        LcMessage.storageVersionKey = "storageVersion";
        LcMessage.lcMessageVersionKey = "lcMessageVersion";
        LcMessage.sourceKey = "source";
        LcMessage.destinationKey = "destination";
        LcMessage.dataKey = "data";
        LcMessage.fileInfoKey = "fileInfo";
        LcMessage.fileNameKey = "fileName";
        LcMessage.mobileAppIdKey = "mobileAppId";
        LcMessage.mobileAppInstanceIdKey = "mobileAppInstanceId";
        LcMessage.rfInterfaceKey = "rfInterface";
    }

    /**
     * Only data is checked, through clone. The other arguments may be null, but a null source or
     * destination makes hashCode throw, and a null rfInterface makes toJson throw.
     */
    public LcMessage(int storageVersion, int lcMessageVersion, MessageType source, MessageOrigin destination, FileName fileInfo, long mobileAppId, String mobileAppInstanceId, TransportType rfInterface, byte[] data) {
        super();
        this.storageVersion = storageVersion;
        this.lcMessageVersion = lcMessageVersion;
        this.source = source;
        this.destination = destination;
        this.fileInfo = fileInfo;
        this.mobileAppId = mobileAppId;
        this.mobileAppInstanceId = mobileAppInstanceId;
        // Copied here and again in getData, so outside code never shares this array. A null data
        // throws NullPointerException.
        this.data = data.clone();
        this.rfInterface = rfInterface;
    }

    public static JSONObject toJson(LcMessage message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LcMessage.storageVersionKey, message.getStorageVersion());
        json.put(LcMessage.lcMessageVersionKey, message.getLcMessageVersion());
        // The enum constants themselves are put, not their name strings.
        json.put(LcMessage.sourceKey, message.getSource());
        json.put(LcMessage.destinationKey, message.getDestination());
        json.put(LcMessage.mobileAppIdKey, message.getMobileAppId());
        json.put(LcMessage.mobileAppInstanceIdKey, message.getMobileAppInstanceId());
        // Stays the written value for any transport constant the switch does not list.
        String rfInterfaceName = "UNKNOWN";
        // A null rfInterface throws NullPointerException here. Constants not listed stay
        // "UNKNOWN", and BLE_PERIPHERAL is written as "BLE".
        switch(message.getRfInterface()) {
            case BLE_PERIPHERAL: {
                rfInterfaceName = "BLE";
                break;
            }
            case BLE_CENTRAL: {
                rfInterfaceName = "BLE_CENTRAL";
                break;
            }
            case HCE: {
                rfInterfaceName = "HCE";
                break;
            }
        }

        json.put(LcMessage.rfInterfaceKey, rfInterfaceName);
        // Nested as {"fileInfo": {"fileName": {...}}}. The key is omitted when fileInfo is null.
        if(message.getFileInfo() != null) {
            JSONObject fileNameJson = FileName.toJson(message.getFileInfo());
            JSONObject fileInfoJson = new JSONObject();
            fileInfoJson.put(LcMessage.fileNameKey, fileNameJson);
            json.put(LcMessage.fileInfoKey, fileInfoJson);
        }

        // getData hands back a fresh copy of the payload, so the encoder cannot change the stored
        // bytes.
        byte[] messageData = message.getData();
        if(messageData != null) {
            try {
                json.put(LcMessage.dataKey, ErrorFactory.encode(messageData));
            }
            catch(EncodingException e) {
                // Encoding errors are rethrown as JSONException with the error's text.
                throw new JSONException(e.getError().toString());
            }

            // The JSON is returned only after the encoded payload has been added, so every
            // returned object has the data key.
            return json;
        }

        throw new JSONException("Data must not be null");
    }

    public int getStorageVersion() {
        return this.storageVersion;
    }

    public int getLcMessageVersion() {
        return this.lcMessageVersion;
    }

    public MessageType getSource() {
        return this.source;
    }

    public MessageOrigin getDestination() {
        return this.destination;
    }

    public FileName getFileInfo() {
        return this.fileInfo;
    }

    public long getMobileAppId() {
        return this.mobileAppId;
    }

    public String getMobileAppInstanceId() {
        return this.mobileAppInstanceId;
    }

    public TransportType getRfInterface() {
        return this.rfInterface;
    }

    public byte[] getData() {
        return this.data.clone();
    }

    public String toString() {
        // Prints the payload length, not its bytes. data is never null after construction, so
        // reading length here does not throw.
        return "LC Message with " + this.data.length + " bytes, source: " + this.source + " / destination: " + this.destination;
    }

    /**
     * storageVersion, lcMessageVersion and rfInterface are not compared. hashCode leaves out the
     * same three, which keeps the two consistent.
     */
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(other == null) {
            return false;
        }

        if(LcMessage.class != other.getClass()) {
            return false;
        }

        LcMessage that = (LcMessage)other;
        // Enum constants are compared by identity, which matches their equality.
        if(this.source != that.getSource()) {
            return false;
        }

        if(this.destination != that.getDestination()) {
            return false;
        }

        // getData returns a copy, so the arrays are compared by content.
        if(!Arrays.equals(this.data, that.getData())) {
            return false;
        }

        // Two null fileInfo values match. Otherwise FileName.equals compares the project id and
        // the file id bytes.
        if(this.fileInfo == null) {
            if(that.getFileInfo() != null) {
                return false;
            }
        }
        else if(!this.fileInfo.equals(that.getFileInfo())) {
            return false;
        }

        if(this.mobileAppId != that.getMobileAppId()) {
            return false;
        }

        // A null mobileAppInstanceId equals only another null one.
        if(!Objects.equals(this.mobileAppInstanceId, that.getMobileAppInstanceId())) {
            return false;
        }

        return true;
    }

    /**
     * Each step multiplies the running value by 31 (0x1F) and adds the next field's hash. Enum
     * hashCode is identity-based, so the result is consistent within one process but can differ
     * between runs.
     */
    public int hashCode() {
        int partHash;
        int instanceIdHash = 0;
        // source and destination must be non-null, or hashing throws.
        int result = (this.source.hashCode() + 11129) * 0x1F + this.destination.hashCode();
        if(this.data != null) {
            partHash = Arrays.hashCode(this.data);
        }
        else {
            partHash = 0;
        }

        // The trailing multiply means fileInfo's hash is added to an already scaled value. The
        // next line multiplies again before adding mobileAppId.
        result = (result * 0x1F + partHash) * 0x1F;
        if(this.fileInfo != null) {
            partHash = this.fileInfo.hashCode();
        }
        else {
            partHash = 0;
        }

        // Long's hashCode folds the high half onto the low half, so mobileAppId 1 and 4294967296
        // (2^32) both hash to 1.
        result = (result + partHash) * 0x1F + Long.valueOf(this.mobileAppId).hashCode();
        if(this.mobileAppInstanceId != null) {
            instanceIdHash = this.mobileAppInstanceId.hashCode();
        }

        // A null mobileAppInstanceId adds 0, matching equals, which treats two nulls as equal.
        return result * 0x1F + instanceIdHash;
    }
}
