/*
 * Models a file identifier as a project id plus at least 12 id bytes, and converts it between
 * three forms: a 16-byte array (4 big-endian project id bytes, then 12 id bytes), that array in
 * Base64 as a filename, and a JSON object with projectId and a Base64 fileId. setFileId copies the
 * array it is given and getFileId returns a copy, so callers cannot change the stored bytes.
 * fromFilename decodes Base64 and passes the bytes to the byte constructor, which splits them with
 * parseProjectId and extractFileId. Failures surface as ConfigParseException, except in fromJson,
 * which rewraps them as JSONException.
 */
package com.telmerex.mobile.sdk.model3;

import android.util.Base64;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unique id of a file, represented by 24 hex encoded characters (= 96 bit).
 */
public final class FileId {

    private long projectId;
    private byte[] fileId = new byte[] {};
    private String filename;


    /**
     * Fields are set first because toBytes reads them; the filename cached here is recomputed by
     * getFilename on every call.
     */
    public FileId(final long projectId,final byte[] fileId) throws ConfigParseException{
        this.setProjectId(projectId);
        this.setFileId(fileId);
        byte[] tmp = this.toBytes();

        try {
            filename = Base64.encodeToString(tmp, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new ConfigParseException("Error while generating Filename object",e);
        }


    }

    public FileId(byte[] data) throws ConfigParseException{
        this(parseProjectId(data),extractFileId(data));
    }

    public String getFilename() throws ConfigParseException{
        this.filename = Base64.encodeToString(toBytes(), Base64.NO_WRAP);
        return this.filename;
    }

    /**
     * Converts the file Id into the filename bytes
     */
    public byte[] toBytes() throws ConfigParseException{

        byte[] out = new byte[16];

        try {
            // Writes only the low 32 bits of projectId, most significant byte first, e.g. 258
            // gives 00 00 01 02.
            out[0] = (byte) (projectId >> 24 & 0xff);
            out[1] = (byte) (projectId >> 16 & 0xff);
            out[2] = (byte) (projectId >> 8 & 0xff);
            out[3] = (byte) (projectId >> 0 & 0xff);

            // Copies only the first 12 id bytes, so extra bytes accepted by setFileId never reach
            // the filename.
            System.arraycopy(this.fileId, 0, out, 4, 12);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigParseException("Error while generating filename",e);
        }

        return out;
    }
    /**
     * Unique id of the file.
     */
    public byte[] getFileId() {
        return this.fileId.clone();
    }

    public void setFileId(byte[] fileId) throws ConfigParseException {

        if (fileId == null) {
            throw new ConfigParseException("FileId is not valid (null)");
        }

        // Only a lower bound is enforced: a longer array is stored whole and takes part in equals
        // and toString, but toBytes uses just its first 12 bytes.
        if (fileId.length < 12) {
            throw new ConfigParseException("File ID is expected to be 12 bytes long, not " + fileId.length);
        }

        this.fileId = fileId.clone();
    }

    public long getProjectId() {
        return this.projectId;
    }

    public void setProjectId(final long projectId) {
        this.projectId = projectId;
    }


    /*
        Helpers
     */
    public static final FileId fromJson(final JSONObject data) throws JSONException, ConfigParseException {
        try {
            final long projectId = data.getLong("projectId");

            // Caps the value at the unsigned 32-bit maximum, which is the range the 4 project id
            // bytes of toBytes can hold.
            if(projectId > 4294967295L) {
                throw new ConfigParseException("Project ID to big > 4294967295");
            }

            byte[] tmp = null;
            try {
                tmp = Base64.decode(data.getString("fileId"), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new ConfigParseException("Error while decoding FileId: " + e.getLocalizedMessage());
            }
            // Unlike setFileId, JSON input must decode to exactly 12 bytes.
            if (tmp == null || tmp.length != 12) {
                throw new ConfigParseException("File Id not valid");
            }
            return new FileId(projectId, tmp);
        } catch (ConfigParseException e) {
            // Only ConfigParseException is converted here, so JSONException from getLong or
            // getString passes through unchanged and callers handle one exception type.
            throw new JSONException(e.getLocalizedMessage());
        }

    }

    public static JSONObject toJson(final FileId fileId) throws JSONException, ConfigParseException{
        JSONObject json = new JSONObject();
        try {
            json.put("projectId", fileId.getProjectId());
            // The JSON keeps the project id and the id bytes separate, unlike the filename, which
            // packs both into one 16-byte Base64 string.
            json.put("fileId", Base64.encodeToString(fileId.getFileId(),Base64.NO_WRAP));


        } catch (Exception e) {
            throw new ConfigParseException("Error while encoding FileId: " + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Creates a FileId out of a Base64 encoded filename string
     */
    public static final FileId fromFilename(final String filename) throws ConfigParseException{
        FileId out = null;

        try {
            byte[] tmp = Base64.decode(filename,Base64.NO_WRAP);
            // Any failure, such as invalid Base64 or an array too short for parseProjectId, is
            // reported as ConfigParseException with the cause's message.
            out = new FileId(tmp);
        } catch (Exception e) {
            throw new ConfigParseException("Error while converting filename to bytes " + e.getLocalizedMessage());
        }

        return out;
    }


    /*
    Helpers
     */
    private static byte[] extractFileId(final byte[] data) throws ConfigParseException {
        try {
            // copyOfRange pads with zeros past the array's end, e.g. a 10-byte input yields bytes
            // 4 to 9 followed by six zeros, which passes the 12-byte check; bytes after index 15
            // are dropped.
            return Arrays.copyOfRange(data, 4, 16);
        } catch (Exception e) {
            throw new ConfigParseException(e);
        }
    }

    /**
     * Extracts the Project Id out of the byte array
     */
    private static long parseProjectId(final byte[] data) throws ConfigParseException {

        if (data.length < 4) {
            throw new ConfigParseException("byte data must be >=4 not " + data.length);
        }

        //Parsing to unsigned long value
        final int len = 4;
        long value = 0;
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF stops sign extension, so bytes FF 00 00 01 give 4278190081 rather
            // than a negative number.
            value = (value << 8) | (((int) data[i] & 0xFF));
        }

        return value;
    }

    private static String bytesToHex(final byte[] bytes) {

        if (null == bytes) {
            return "";
        }
        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Two uppercase hex digits per byte, e.g. bytes 0A FF give "0AFF".
            hexString.append(String.format("%02X", bytes[i]));
        }
        return hexString.toString();
    }

    @Override
    public String toString() {
        return "Project Id: " + projectId + " FileId: " + bytesToHex(this.fileId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileId fileId1 = (FileId) o;

        // Id bytes are compared by content, so two instances built from equal arrays are equal.
        return projectId == fileId1.projectId && Arrays.equals(fileId, fileId1.fileId);

    }

    @Override
    public int hashCode() {
        int result = 19;
        // Uses the same two fields as equals, so equal instances hash alike.
        result += 42 * result + (fileId != null ? Arrays.hashCode(fileId) : 474747);
        result += 23 * result + Long.valueOf(projectId).hashCode();
        return result;
    }
}
