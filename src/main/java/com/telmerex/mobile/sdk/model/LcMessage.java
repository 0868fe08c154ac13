/*
 * Holds one proximity message (versions, source and destination, an optional file reference,
 * application ids, radio interface and a byte payload) and turns it into a JSONObject. The
 * no-argument constructor sets defaults, and the full constructor runs it first and then
 * overwrites every field. toJson reads each value through the getters, writes the file reference
 * as a nested object only when one is present, and writes the payload as Base64 last. equals and
 * hashCode use six fields and leave out both version numbers and the radio interface.
 */
package com.telmerex.mobile.sdk.model;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.channel.ChannelType;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.core.CoreUtils;
import com.telmerex.mobile.sdk.json.MessageDestination;
import com.telmerex.mobile.sdk.json.MessageSource;

/**
 * A message for exchanging application data with participants in a proximity interaction.
 */
public final class LcMessage {
    /**
     * Property names used by toJson; they are assigned once in the static block below, before any
     * instance exists.
     */
    static private String storageVersionKey;
    static private String lcMessageVersionKey;
    static private String sourceKey;
    static private String destinationKey;
    static private String dataKey;
    static private String fileInfoKey;
    static private String fileNameKey;
    static private String mobileAppIdKey;
    static private String mobileAppInstanceIdKey;
    static private String rfInterfaceKey;

    private byte[] data;
    private int storageVersion;
    private int lcMessageVersion;
    private MessageSource source;
    private MessageDestination destination;
    /**
     * These three fields have package access, so other classes in this package can read or replace
     * them without the getters.
     */
    FileName fileInfo;
    private long mobileAppId;
    String mobileAppInstanceId;
    ChannelType rfInterface;

    static {
        storageVersionKey = "storageVersion";
        lcMessageVersionKey = "lcMessageVersion";
        sourceKey = "source";
        destinationKey = "destination";
        dataKey = "data";
        fileInfoKey = "fileInfo";
        fileNameKey = "fileName";
        mobileAppIdKey = "mobileAppId";
        mobileAppInstanceIdKey = "mobileAppInstanceId";
        rfInterfaceKey = "rfInterface";
    }

    /**
     * Default constructor.
     */
    public LcMessage() {
        // Defaults give a usable empty message: versions 1, UNKNOWN source, destination and
        // interface, no file, empty instance id and a zero-length payload, so getData never
        // returns null for a default message.
        this.storageVersion = 1;
        this.lcMessageVersion = 1;
        this.source = MessageSource.UNKNOWN;
        this.destination = MessageDestination.UNKNOWN;
        this.fileInfo = null;
        this.mobileAppId = 0;
        this.mobileAppInstanceId = "";
        this.data = new byte[0];
        this.rfInterface = ChannelType.UNKNOWN;
    }

    /**
     * Constructor for the class.
     */
    public LcMessage(int storageVersion, int lcMessageVersion,
                     MessageSource source, MessageDestination destination, FileName fileInfo, long mobileAppId,
                     String mobileAppInstanceId, ChannelType rfInterfaceBase, byte[] data) {
        // The defaults run first, but every field is then replaced, so null arguments other than
        // data are stored as given; a null data throws NullPointerException at the clone.
        this();
        this.storageVersion = storageVersion;
        this.lcMessageVersion = lcMessageVersion;
        this.source = source;
        this.destination = destination;
        this.fileInfo = fileInfo;
        this.mobileAppId = mobileAppId;
        this.mobileAppInstanceId = mobileAppInstanceId;
        // Stores a copy so that later changes to the caller's array do not alter the message;
        // getData copies again on the way out.
        this.data = data.clone();
        this.rfInterface = rfInterfaceBase;
    }

    /**
     * @return the int storage version.
     */
    public int getStorageVersion() {
        return this.storageVersion;
    }

    /**
     * @return the int lc message version.
     */
    public int getLcMessageVersion() {
        return this.lcMessageVersion;
    }

    /**
     * @return the source of the message according to the enum MessageSource.
     */
    public MessageSource getSource() {
        return this.source;
    }

    /**
     * @return the message receiver specified by the data block.
     */
    public MessageDestination getDestination() {
        return this.destination;
    }

    /**
     * @return the file information of the LC Message.
     */
    public FileName getFileInfo() {
        return this.fileInfo;
    }

    /**
     * @return the long mobile application id.
     */
    public long getMobileAppId() {
        return this.mobileAppId;
    }

    /**
     * @return the mobile application instance id String.
     */
    public String getMobileAppInstanceId() {
        return this.mobileAppInstanceId;
    }

    public ChannelType getRfInterface() {
        return rfInterface;
    }

    /**
     * @return array of byte which represents the data of the LC message.
     */
    public byte[] getData() {
        return this.data.clone();
    }

    @Override
    public String toString() {
        // Shows only the payload length, never its bytes, along with source and destination.
        return "LC Message with " + this.data.length + " bytes, source: "
                + this.source + " / destination: " + this.destination;
    }

    /**
     * Object comparison based on the following fields:
     * <ul>
     * <li>source</li>
     * <li>destination</li>
     * <li>data</li>
     * <li>fileInfo</li>
     * <li>mobileAppId</li>
     * <li>mobileAppInstanceId</li>
     * </ul>
     */
    @Override
    public boolean equals(Object o) {
        // Two messages that differ only in storage version, message version or radio interface are
        // equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LcMessage that = (LcMessage) o;

        if (this.source != that.getSource()) return false;
        if (this.destination != that.getDestination()) return false;
        // Arrays.equals compares by content, so two separate arrays with the same bytes match.
        if (!Arrays.equals(this.data, that.getData())) return false;
        // A missing file reference matches only another missing one; otherwise FileName.equals
        // compares project id and file id.
        if ((this.fileInfo == null)) {
            if (that.getFileInfo() != null) {
                return false;
            }
        } else if (!this.fileInfo.equals(that.getFileInfo())) return false;
        if (this.mobileAppId != that.getMobileAppId()) return false;
        return Objects.equals(this.mobileAppInstanceId, that.getMobileAppInstanceId());
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal messages hash the same; source and
        // destination must be non-null, or the hashCode calls on them throw.
        int result = 359;
        result = 31 * result + this.source.hashCode();
        result = 31 * result + this.destination.hashCode();
        result = 31 * result + ((this.data != null) ? Arrays.hashCode(this.data) : 0);
        result = 31 * result + (this.fileInfo != null ? this.fileInfo.hashCode() : 0);
        result = 31 * result + (Long.valueOf(this.mobileAppId).hashCode());
        result = 31 * result + (this.mobileAppInstanceId != null ? this.mobileAppInstanceId.hashCode() : 0);
        return result;
    }

    public static JSONObject toJson(LcMessage lcMessage) throws JSONException {
        JSONObject jsonLcMessage = new JSONObject();

        jsonLcMessage.put(storageVersionKey, lcMessage.getStorageVersion());
        jsonLcMessage.put(lcMessageVersionKey, lcMessage.getLcMessageVersion());
        jsonLcMessage.put(sourceKey, lcMessage.getSource());
        jsonLcMessage.put(destinationKey, lcMessage.getDestination());
        jsonLcMessage.put(mobileAppIdKey, lcMessage.getMobileAppId());
        jsonLcMessage.put(mobileAppInstanceIdKey, lcMessage.getMobileAppInstanceId());

        String rfInterface;
        // BLE and HCE are written by name, and every other interface value is written as
        // "UNKNOWN"; a null interface throws NullPointerException in the switch.
        switch (lcMessage.getRfInterface()) {
            case BLE:
                rfInterface = "BLE";
                break;
            case HCE:
                rfInterface = "HCE";
                break;
            default:
                rfInterface = "UNKNOWN";
        }
        jsonLcMessage.put(rfInterfaceKey, rfInterface);

        // Produces {"fileInfo":{"fileName":{"projectId":..,"fileId":..}}}, and the key is left out
        // entirely when there is no file reference.
        if (lcMessage.getFileInfo() != null) {
            JSONObject jsonFileName = FileName.toJson(lcMessage.getFileInfo());
            JSONObject jsonFileInfo = new JSONObject();
            jsonFileInfo.put(fileNameKey, jsonFileName);

            jsonLcMessage.put(fileInfoKey, jsonFileInfo);
        }

        byte[] data = lcMessage.getData();
        if (data == null) {
            throw new JSONException("Data must not be null");
        }

        try {
            // Encoding failures are rethrown as JSONException carrying the error's text, so
            // callers deal with a single exception type.
            jsonLcMessage.put(dataKey, CoreUtils.encodeBase64(data));
        } catch (EncodingException ce) {
            throw new JSONException(ce.getError().toString());
        }

        return jsonLcMessage;
    }
}
