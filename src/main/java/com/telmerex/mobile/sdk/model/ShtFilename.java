package com.telmerex.mobile.sdk.model;

import android.util.Base64;

import java.util.Arrays;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The byte form is always 16 bytes: a 4-byte big-endian project ID, then a 12-byte file ID.
 * encodedFilename is those bytes in Base64 with no line breaks.
 */
public final class ShtFilename {

    private long projectId;
    private byte[] fileId = new byte[0];
    private String encodedFilename;

    /**
     * ShtFileName constructor.
     *
     * @param projectId The Project ID.
     * @param fileId    The File ID.
     */
    @SneakyThrows
    public ShtFilename(long projectId, byte[] fileId) throws FileNameException {
        // Both fields must be set before toBytes runs, because it reads them to build the encoded
        // name.
        setProjectId(projectId);
        setFileId(fileId);
        byte[] filenameBytes = toBytes();
        try {
            encodedFilename = Base64.encodeToString(filenameBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new FileNameException("Error while generating ShtFilename object", e);
        }
    }

    /**
     * ShtFileName constructor.
     *
     * @param fileName The FileName in Bytes.
     */
    public ShtFilename(byte[] fileName) throws FileNameException {
        // Arguments are evaluated left to right, so input under 4 bytes is rejected before the
        // file ID is read.
        this(extractProjectId(fileName), extractFileId(fileName));
    }

    /**
     * Creates a ShtFileName object from it's json representation. Throws JSONException if not valid
     *
     * @param json The JSON representation of a ShtFileName object.
     * @return The object created from the given JSON object.
     */
    public static final ShtFilename fromJson(JSONObject json) throws JSONException {
        try {
            long projectId = json.getLong("projectId");
            // Only the low 32 bits reach toBytes, so larger IDs are refused. For example,
            // 0x100000000 would encode as 00 00 00 00.
            if (projectId > 0xffffffffL) {
                throw new FileNameException("Project ID to big > 4294967295");
            }

            byte[] fileId;

            // A missing key or bad Base64 becomes a FileNameException here, and the outer catch
            // reports it as a JSONException.
            try {
                String fileIdBase64 = json.getString("fileId");
                fileId = Base64.decode(fileIdBase64, Base64.NO_WRAP);
            } catch (Exception e) {
                throw new FileNameException("Error while decoding FileId: " + e.getLocalizedMessage());
            }

            // JSON input must be exactly 12 bytes, which is stricter than setFileId's rule of at
            // least 12.
            if (fileId == null || fileId.length != 12) {
                throw new FileNameException("File Id not valid");
            }
            return new ShtFilename(projectId, fileId);
        }catch (FileNameException e) {
            throw new JSONException(e.getLocalizedMessage());
        }
    }

    /**
     * Creates a json representation of the given ShtFilename object.
     *
     * @param filename A ShtFileName object.
     * @return The JSON representation.
     */
    @SneakyThrows
    public static JSONObject toJson(ShtFilename filename) {
        // This is the inverse of fromJson: the project ID as a number and the file ID as Base64
        // without line breaks.
        JSONObject jsonFile = new JSONObject();
        try {
            jsonFile.put("projectId", filename.getProjectId());
            jsonFile.put("fileId", Base64.encodeToString(filename.getFileId(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new FileNameException("Error while encoding FileId: " + e.getLocalizedMessage());
        }
        return jsonFile;
    }

    /**
     * Creates a ShtFilename object from a encoded filename.
     *
     * @param s A base64 encoded ShtFilename.
     * @return The ShtFilename.
     */
    @SneakyThrows
    public static final ShtFilename fromFilename(String s) {
        try {
            // Any decode or parse failure is rethrown as FileNameException with the original
            // message.
            byte[] filenameBytes = Base64.decode(s, Base64.NO_WRAP);
            return new ShtFilename(filenameBytes);
        } catch (Exception e) {
            throw new FileNameException("Error while converting filename to bytes " + e.getLocalizedMessage());
        }
    }

    private static byte[] extractFileId(byte[] fileName) throws FileNameException {
        try {
            // copyOfRange pads with zero bytes when the input is shorter than 16, so a 4-byte name
            // gives a file ID of 12 zeros. Bytes after index 15 are ignored.
            return Arrays.copyOfRange(fileName, 4, 16);
        } catch(Exception e) {
            throw new FileNameException(e);
        }
    }

    private static long extractProjectId(byte[] fileName) throws FileNameException {
        if(fileName.length < 4) {
            throw new FileNameException("byte data must be >=4 not " + fileName.length);
        }

        long projectId = 0;

        for(int i = 0; i < 4; ++i) {
            // Reads big-endian. The mask stops negative bytes from sign-extending. Example: 12 34
            // 56 78 gives 0x12345678, which is 305419896.
            projectId = (projectId << 8) | (int) fileName[i] & 0xFF;
        }

        return projectId;
    }

    private static String toHex(final byte[] bytes) {
        // Null gives an empty string. Each byte becomes two uppercase hex digits, so {0x0A, 0xFF}
        // gives "0AFF".
        if (bytes == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            buf.append(String.format("%02X", bytes[i]));
        }
        return buf.toString();
    }

    /**
     * Returns this object's encoded filename.
     *
     * @return Base64-encoded string.
     */
    public String getFilename() {
        encodedFilename = Base64.encodeToString(toBytes(), Base64.NO_WRAP);
        return encodedFilename;
    }

    /**
     * Returns this object's filename as a byte array.
     *
     * @return The filename in bytes.
     */
    @SneakyThrows
    public byte[] toBytes() {
        byte[] fileName = new byte[16];
        try {
            // Writes the low 32 bits of projectId in big-endian order, then only the first 12
            // bytes of fileId.
            fileName[0] = (byte) ((this.projectId >> 24) & 0xff);
            fileName[1] = (byte) ((this.projectId >> 16) & 0xff);
            fileName[2] = (byte) ((this.projectId >> 8) & 0xff);
            fileName[3] = (byte) ((this.projectId & 0xff));
            System.arraycopy(this.fileId, 0, fileName, 4, 12);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new FileNameException("Error while generating filename", e);
        }
        return fileName;
    }

    /**
     * Returns this object's ID.
     *
     * @return The file ID.
     */
    public byte[] getFileId() {
        // Returns a copy, so callers cannot change the stored ID.
        return this.fileId.clone();
    }

    /**
     * Sets the given file ID on this object. The passed value must be greater or equal to 12 bytes long.
     *
     * @param fileId The input fileId.
     */
    @SneakyThrows
    public void setFileId(byte[] fileId) {
        if (fileId == null) {
            throw new FileNameException("FileId is not valid (null)");
        }
        // Longer arrays are stored whole. equals and hashCode compare the full array, even though
        // toBytes uses only the first 12 bytes.
        if (fileId.length >= 12) {
            this.fileId = fileId.clone();
        } else {
            throw new FileNameException("File ID is expected to be 12 bytes long, not " + fileId.length);
        }
    }

    /**
     * Returns this object's Project ID.
     *
     * @return The Project ID.
     */
    public long getProjectId() {
        return this.projectId;
    }

    /**
     * Sets the given Project ID on this object.
     *
     * @param projectId The Project ID.
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return The string representation.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Project Id: ").append(this.projectId);
        b.append(" FileId: ").append(toHex(fileId));
        return b.toString();
    }

    /**
     * Return true, if the given object is the same as this one.
     *
     * @param o The object to be compared with this one.
     * @return True if it has the same instance, project ID and file ID.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ShtFilename file = (ShtFilename) o;
            // Compares projectId and the contents of fileId; encodedFilename is not compared.
            result = this.projectId == file.projectId && Arrays.equals(this.fileId, file.fileId);
        }

        return result;
    }

    /**
     * Returns this object's hashcode value.
     *
     * @return The hashcode value.
     */
    public int hashCode() {
        // The null branch never applies, because fileId starts as an empty array and setFileId
        // rejects null.
        int result1 = (this.fileId != null ? Arrays.hashCode(this.fileId) : 474747) + 817;
        return result1 + (result1 * 23 + Long.valueOf(this.projectId).hashCode());
    }

}
