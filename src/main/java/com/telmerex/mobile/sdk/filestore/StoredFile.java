/*
 * Holds one stored file record in memory: header bytes, file id and linked id, file size,
 * radio-interface bits, key hashes and keys, a data block in 16-byte pages and an optional
 * precondition digest. Instances come only from fromJson, which checks each field of a JSON
 * description, or fromBytes, which parses the fixed binary layout that toBytes writes. Both
 * factories set valid, and toBytes requires it. readData and writeData copy page-aligned ranges of
 * the data block, and writeData and updatePrecondition keep the precondition as a digest of the
 * current data. Format version 1 records end with a CRC32 over all preceding bytes.
 */
package com.telmerex.mobile.sdk.filestore;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.ShtFilename;

import lombok.SneakyThrows;

public class StoredFile {

    /**
     * Version 1 adds a CRC32 trailer, while 2 and 3 are read without one; fromJson always sets 3
     * and the constructor leaves -1.
     */
    private int formatVersion;

    private ShtFilename fileId;
    private ShtFilename linkedFileId;
    private long fileSize;
    private byte fileType;

    private byte accessFlags;
    private short headerByteA;
    private short headerByteB;
    private short headerByteC;
    private short headerByteD;

    /**
     * Bit 0x01 and bit 0x02 flag the two radio interfaces read from JSON; the binary form stores
     * this as 16 bits.
     */
    private int rfInterfaces;

    private byte[] keyK2ROHash;
    private byte[] keyK2RWHash;
    private byte[] keyK2WOHash;
    private byte[] keyK2EHash;
    private byte[] keyDeriveInfo;

    private byte[] keyRO;
    private byte[] keyRW;
    private byte[] keyWO;

    private int preconditionLength;
    private long physicalDataSize;
    /**
     * Length of data as an int; fromBytes clamps a physicalDataSize above Integer.MAX_VALUE to
     * that maximum.
     */
    private int dataCapacity;

    private byte[] data;
    private byte[] precondition;

    private boolean valid;
    private boolean dirty;
    private boolean smallFile;
    private boolean hasPrecondition;
    private boolean reserved;
    /**
     * True when no linked id is set or it equals fileId; setLinkedFileId recomputes it.
     */
    private boolean idMatches;
    /**
     * Taken from the store record in fromBytes; files built from JSON keep 0.
     */
    private long timestamp;

    /**
     * Treats the last 4 bytes as the stored CRC and the rest as payload; a mismatch throws, so
     * true is the only normal return. Input shorter than 4 bytes makes copyOfRange throw
     * IllegalArgumentException, which fromBytes wraps.
     */
    private static boolean verifyCrc(byte[] data) throws FileFormatException {
        byte[] payloadData = Arrays.copyOfRange(data, 0, data.length - 4);
        int calcolatedCrc = ByteUtils.crc32(payloadData);
        int crc = ByteUtils.bytesToInt(Arrays.copyOfRange(data, data.length - 4, data.length));

        if (calcolatedCrc != crc) {
            throw new FileFormatException("wrong crc value " + calcolatedCrc);
        }

        return true;
    }

    private synchronized void markDirty() {
        dirty = true;
    }

    /**
     * Private so instances come only from the factories; arrays are pre-sized to their binary
     * field widths and valid stays false until a factory finishes.
     */
    private StoredFile() {
        formatVersion = -1;
        fileType = -1;
        accessFlags = 0;
        headerByteA = 0;
        headerByteB = 0;
        headerByteC = 0;
        headerByteD = 0;

        fileId = null;
        linkedFileId = null;
        fileSize = 0;

        keyK2ROHash = new byte[16];
        keyK2RWHash = new byte[16];
        keyK2WOHash = new byte[16];

        keyK2EHash = new byte[16];
        keyDeriveInfo = new byte[4];
        keyRO = new byte[16];
        keyRW = new byte[16];
        keyWO = new byte[16];

        preconditionLength = 0;
        physicalDataSize = 0;
        data = new byte[0];
        precondition = new byte[0];
        valid = false;
        dirty = false;
        smallFile = false;
        hasPrecondition = false;
        reserved = false;
        idMatches = false;

        rfInterfaces = 0;

        timestamp = 0;
    }

    /**
     * SneakyThrows lets the FileFormatException checks below escape without a throws clause;
     * FileObjectManager.createFromJson catches them as Exception.
     */
    @SneakyThrows
    protected static StoredFile fromJson(final JSONObject sfJson, ShtFilename fileNameLinked) {
        StoredFile retValue = new StoredFile();

        // Fixed at 3, so toBytes never appends a CRC for files built from JSON.
        retValue.formatVersion = 3;
        retValue.fileId = ShtFilename.fromJson(sfJson.getJSONObject("fileName"));
        // Must follow the fileId assignment, because setLinkedFileId compares the linked id
        // against fileId to set idMatches.
        retValue.setLinkedFileId(fileNameLinked);

        // 4294967295 is the largest value the unsigned 32-bit size field written by toBytes can
        // hold.
        if ((retValue.fileSize = sfJson.getLong("fileSize")) > 4294967295L) {
            throw new FileFormatException("File size too large.");
        }

        int type = sfJson.getInt("fileType");
        // Values up to 255 fit the one-byte field; the mask keeps the low byte, e.g. 200 is stored
        // as 0xC8.
        if (type > 255) {
            throw new FileFormatException("File type too large.");
        }
        retValue.fileType = (byte) (type & 0xff);

        // flatten rfInterfaces
        RfInterfaces interfaces = RfInterfaces.fromJson(sfJson.getJSONObject("rfInterfaces"));

        retValue.rfInterfaces = 0;
        // Example: BLE and HCE both present give 0x03; neither gives 0.
        if (interfaces.isBleHardware()) {
            retValue.rfInterfaces |= 0x01;
        }
        if (interfaces.isHceHardware()) {
            retValue.rfInterfaces |= 0x02;
        }

        // Each hash and key must decode from hex to exactly 16 bytes, and keyDeriveInfo to 4,
        // matching the widths toBytes writes.
        if ((retValue.keyK2ROHash = ByteUtils.hexToBytes(sfJson.getString("keyK2ROHash"))) == null || retValue.keyK2ROHash.length != 16) {
            throw new FileFormatException("Key Hash K2ARO not valid");
        }

        if ((retValue.keyK2RWHash = ByteUtils.hexToBytes(sfJson.getString("keyK2RWHash"))) == null || retValue.keyK2RWHash.length != 16) {
            throw new FileFormatException("Key Hash K2ARW not valid");
        }

        if ((retValue.keyK2WOHash = ByteUtils.hexToBytes(sfJson.getString("keyK2WOHash"))) == null || retValue.keyK2WOHash.length != 16) {
            throw new FileFormatException("Key Hash K2AWO not valid");
        }

        if ((retValue.keyK2EHash = ByteUtils.hexToBytes(sfJson.getString("keyK2EHash"))) == null || retValue.keyK2EHash.length != 16) {
            throw new FileFormatException("Key Hash K2E not valid");
        }

        if ((retValue.keyDeriveInfo = ByteUtils.hexToBytes(sfJson.getString("keyDeriveInfo"))) == null || retValue.keyDeriveInfo.length != 4) {
            throw new FileFormatException("KDF not valid");
        }

        if ((retValue.keyRO = ByteUtils.hexToBytes(sfJson.getString("keyRO"))) == null || retValue.keyRO.length != 16) {
            throw new FileFormatException("Key RO not valid");
        }

        if ((retValue.keyRW = ByteUtils.hexToBytes(sfJson.getString("keyRW"))) == null || retValue.keyRW.length != 16) {
            throw new FileFormatException("Key RW not valid");
        }

        if ((retValue.keyWO = ByteUtils.hexToBytes(sfJson.getString("keyWO"))) == null || retValue.keyWO.length != 16) {
            throw new FileFormatException("Key WO not valid");
        }

        if ((retValue.data = ByteUtils.hexToBytes(sfJson.getString("data"))) == null) {
            throw new FileFormatException("data not valid");
        }

        // Data must be whole 16-byte pages and at least fileSize long; e.g. fileSize 20 with 32
        // data bytes passes, but with 16 bytes it fails.
        retValue.dataCapacity = retValue.data.length;
        if ((retValue.physicalDataSize = retValue.data.length) % 16 != 0) {
            throw new FileFormatException("The physical date size not page aligned.");
        }

        if (retValue.physicalDataSize < retValue.fileSize) {
            throw new FileFormatException("The physical data size is smaller than the file size.");
        }

        // An absent precondition key gives an empty array; a present but undecodable one fails the
        // whole parse.
        if (sfJson.has("precondition")) {
            retValue.hasPrecondition = true;
            if ((retValue.precondition = ByteUtils.hexToBytes(sfJson.getString("precondition"))) == null) {
                throw new FileFormatException("Precondition is found but not valid");
            }
        } else {
            retValue.hasPrecondition = false;
            retValue.precondition = new byte[0];
        }

        retValue.preconditionLength = retValue.precondition.length;
        // Example: 65535 counts as small, 65536 does not.
        retValue.smallFile = (retValue.fileSize <= 65535L) ? true : false;
        retValue.valid = true;

        return retValue;
    }

    /**
     * Layout read below: version (2 bytes), type, access flags, four header bytes, 16-byte file
     * id, 4-byte size, 2-byte interface bits, four 16-byte hashes, 4-byte derive info, three
     * 16-byte keys, 4-byte precondition length and 4-byte physical size; data and precondition
     * follow at offset 154.
     */
    public static StoredFile fromBytes(long timestamp, byte[] data, ShtFilename fileNameLinked) throws FileFormatException {
        if (data == null) {
            throw new FileFormatException("File data is null");
        }
        StoredFile retVal = new StoredFile();

        try {
            int version = parseVersion(data);
            // Read before the version is checked, so a record shorter than 3 bytes fails here and
            // is wrapped by the catch below.
            byte fileType = data[2];

            // version 1 carries a trailing CRC32
            if (version == 1) {
                // The CRC covers every byte before the last four; when the length fields match the
                // record, those four lie past the precondition and are never copied into data or
                // precondition.
                verifyCrc(data);
            } else if (version != 2 && version != 3) {
                throw new FileFormatException("Unknown Storage version " + version);
            }

            retVal.timestamp = timestamp;
            retVal.formatVersion = version;
            retVal.fileType = fileType;
            retVal.accessFlags = data[3];
            // Each byte widens into a short with sign extension; toBytes writes only the low 8
            // bits back, so the original byte is restored.
            retVal.headerByteA = data[4];
            retVal.headerByteB = data[5];
            retVal.headerByteC = data[6];
            retVal.headerByteD = data[7];

            byte[] filename = Arrays.copyOfRange(data, 8, 24);
            retVal.fileId = new ShtFilename(filename);

            retVal.fileSize = ByteUtils.bytesToUInt32(Arrays.copyOfRange(data, 24, 28));
            retVal.rfInterfaces = ByteUtils.bytesToUInt16(Arrays.copyOfRange(data, 28, 30));

            retVal.keyK2ROHash = Arrays.copyOfRange(data, 30, 46);
            retVal.keyK2RWHash = Arrays.copyOfRange(data, 46, 62);
            retVal.keyK2WOHash = Arrays.copyOfRange(data, 62, 78);
            retVal.keyK2EHash = Arrays.copyOfRange(data, 78, 94);
            retVal.keyDeriveInfo = Arrays.copyOfRange(data, 94, 98);

            retVal.keyRO = Arrays.copyOfRange(data, 98, 114);
            retVal.keyRW = Arrays.copyOfRange(data, 114, 130);
            retVal.keyWO = Arrays.copyOfRange(data, 130, 146);

            retVal.preconditionLength = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 146, 150));
            retVal.hasPrecondition = retVal.preconditionLength > 0;
            retVal.physicalDataSize = ByteUtils.bytesToUInt32(Arrays.copyOfRange(data, 150, 154));

            // link this storage object to the given fileNameLinked and compute the idMatches flag
            retVal.setLinkedFileId(fileNameLinked);

            retVal.dataCapacity = retVal.physicalDataSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) retVal.physicalDataSize;

            // 0x9A is 154, the sum of the fixed header widths above.
            final int index = 0x9A;
            final int indexToData = index + retVal.dataCapacity;
            final int indexToPreCondition = indexToData + retVal.preconditionLength;

            // copyOfRange pads with zeros when a range runs past the record's end, so a record
            // shorter than its length fields claim is not rejected here; a start beyond the end
            // throws and is wrapped.
            retVal.data = Arrays.copyOfRange(data, index, indexToData);
            retVal.precondition = Arrays.copyOfRange(data, indexToData, indexToPreCondition);

            retVal.smallFile = (retVal.fileSize <= 65535L) ? true : false;
            retVal.valid = true;

        } catch (Exception e) {
            throw new FileFormatException(e);
        }
        return retVal;
    }

    /**
     * Writes fields in the same order and widths that fromBytes reads; an object that no factory
     * finished is refused.
     */
    public static byte[] toBytes(StoredFile sfObject) throws FileFormatException {
        byte[] retValue;

        if (sfObject.valid == false) {
            throw new FileFormatException("Object not valid");
        }

        ByteArrayOutputStream byteArrayo1 = new ByteArrayOutputStream();
        try {
            byteArrayo1.write(ByteUtils.uint16ToBytes(sfObject.formatVersion));
            byteArrayo1.write(sfObject.fileType);
            byteArrayo1.write(sfObject.accessFlags);
            // write(int) emits only the low byte of each short.
            byteArrayo1.write(sfObject.headerByteA);
            byteArrayo1.write(sfObject.headerByteB);
            byteArrayo1.write(sfObject.headerByteC);
            byteArrayo1.write(sfObject.headerByteD);
            byteArrayo1.write(sfObject.fileId.toBytes());
            byteArrayo1.write(ByteUtils.uint32ToBytes(sfObject.fileSize));
            byteArrayo1.write(ByteUtils.uint16ToBytes(sfObject.rfInterfaces));

            byteArrayo1.write(sfObject.keyK2ROHash);
            byteArrayo1.write(sfObject.keyK2RWHash);
            byteArrayo1.write(sfObject.keyK2WOHash);
            byteArrayo1.write(sfObject.keyK2EHash);
            byteArrayo1.write(sfObject.keyDeriveInfo);

            byteArrayo1.write(sfObject.keyRO);
            byteArrayo1.write(sfObject.keyRW);
            byteArrayo1.write(sfObject.keyWO);

            byteArrayo1.write(ByteUtils.intToBytes(sfObject.preconditionLength));
            byteArrayo1.write(ByteUtils.uint32ToBytes(sfObject.physicalDataSize));

            // data is written at its full array length with the precondition right after it, which
            // is where fromBytes looks for it: 154 plus physicalDataSize.
            byteArrayo1.write(sfObject.data);
            byteArrayo1.write(sfObject.precondition);

            // format version 1 gets a trailing CRC32
            if (sfObject.formatVersion == 1) {
                // The CRC is taken over the bytes written so far and appended as 4 bytes, which is
                // what verifyCrc checks on reading.
                byte[] payload = byteArrayo1.toByteArray();
                int crc32 = ByteUtils.crc32(payload);
                byte[] crcData = ByteUtils.intToBytes(crc32);
                byteArrayo1.write(crcData);
            }
        } catch (Exception e) {
            throw new FileFormatException(e);
        }
        retValue = byteArrayo1.toByteArray();

        return retValue;
    }

    /**
     * Example: bytes 00 03 give 3 and 00 01 give 1; fromBytes accepts only 1, 2 and 3.
     */
    private static int parseVersion(byte[] data) throws FileFormatException {
        int retVal = 0;

        try {
            byte[] versionBytes = Arrays.copyOfRange(data, 0, 2);
            retVal = ((versionBytes[0] << 8) & 0xff) + versionBytes[1];

        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw new FileFormatException(e);
        }
        return retVal;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final boolean isIdMatching() {
        return this.idMatches;
    }

    public final ShtFilename getFileId() {
        return this.fileId;
    }

    public final ShtFilename getLinkedFileId() {
        return this.linkedFileId;
    }

    public final boolean isSmallFile() {
        return this.smallFile;
    }

    public final long getFileSize() {
        return this.fileSize;
    }

    public final byte getFileType() {
        return this.fileType;
    }

    /**
     * Bit 0 is passed for the first three constructor arguments and bit 1 for the fourth; e.g.
     * 0x01 gives true, true, true, false.
     */
    public final RfInterfaces getRfInterfaces() {
        boolean bluetooth = ((this.rfInterfaces & 1) == 1);
        boolean NFC = ((this.rfInterfaces & 2) == 2);

        RfInterfaces retVal = new RfInterfaces(bluetooth, bluetooth, bluetooth, NFC);
        return retVal;
    }

    /**
     * Key and hash getters return clones, so callers cannot change the stored arrays.
     */
    public final byte[] getKeyK2ROHash() {
        return this.keyK2ROHash.clone();
    }

    public final byte[] getKeyK2RWHash() {
        return this.keyK2RWHash.clone();
    }

    public final byte[] getKeyK2WOHash() {
        return this.keyK2WOHash.clone();
    }

    public final byte[] getKeyK2EHash() {
        return this.keyK2EHash.clone();
    }

    public final byte[] getKeyDeriveInfo() {
        return this.keyDeriveInfo.clone();
    }

    public final byte[] getKeyRO() {
        return this.keyRO.clone();
    }

    public final byte[] getKeyRW() {
        return this.keyRW.clone();
    }

    public final byte[] getKeyWO() {
        return this.keyWO.clone();
    }

    public final long getPhysicalDataSize() {
        return this.physicalDataSize;
    }

    public final boolean hasPrecondition() {
        return this.hasPrecondition;
    }

    public final byte[] getPrecondition() {
        return this.precondition.clone();
    }

    /**
     * Replaces any earlier precondition with a digest of the current data and marks it present, so
     * the next toBytes writes the new length and bytes; digest failures are wrapped.
     */
    public final void updatePrecondition() throws FileFormatException {
        try {
            this.precondition = ByteUtils.digest(this.data);
        } catch (Exception e) {
            throw new FileFormatException(e);
        }

        this.preconditionLength = this.precondition.length;
        this.hasPrecondition = true;
    }

    /**
     * A null filename clears the link and counts as a match; otherwise idMatches is true only when
     * it equals fileId.
     */
    public final void setLinkedFileId(ShtFilename filename) {
        this.linkedFileId = filename;
        this.idMatches = true;

        if (filename != null) {
            if (!filename.equals(this.fileId)) {
                this.idMatches = false;
            }
        }
    }

    /**
     * Offset and length are truncated to int. Both must be non-negative multiples of the 16-byte
     * page, and offset plus length may not exceed physicalDataSize.
     */
    public byte[] readData(long offset, long length) throws FileFormatException {
        byte[] retVal;
        int start = (int) offset;
        int count = (int) length;

        if (this.data == null) {
            throw new FileFormatException("Data is null..no valid object");
        }
        if (start < 0) {
            throw new FileFormatException("offset out of range");
        }
        if (count < 0) {
            throw new FileFormatException("length out of range");
        }

        if (start % 16 != 0) {
            throw new FileFormatException("offset not page aligned");
        }
        if (count % 16 != 0) {
            throw new FileFormatException("Length not page aligned");
        }

        // Summing as long keeps a large start plus count from wrapping negative and slipping past
        // the bound check.
        if ((long) start + count > this.physicalDataSize) {
            throw new FileFormatException("expected length (" + count + ") > file length (" + this.physicalDataSize + ")");
        }

        // Example: with physicalDataSize 48, offset 16 and length 32 pass, while length 48 fails.
        retVal = new byte[count];

        System.arraycopy(this.data, start, retVal, 0, count);
        return retVal;
    }

    /**
     * Only the offset is checked for range and alignment; a block reaching past dataCapacity makes
     * System.arraycopy throw IndexOutOfBoundsException, and a start past dataCapacity makes
     * copyOfRange throw IllegalArgumentException, neither wrapped.
     */
    public void writeData(long offset, byte[] data) throws FileFormatException {
        int start = (int) offset;

        if (data == null) {
            throw new FileFormatException("Data is null..no valid object");
        }
        if (start < 0) {
            throw new FileFormatException("offset out of range");
        }
        if (start % 16 != 0) {
            throw new FileFormatException("offset not page aligned");
        }
        if (data.length % 16 != 0) {
            throw new FileFormatException("data is not page aligend");
        }

        // skip writing of unchanged data
        byte[] oldData = Arrays.copyOfRange(this.data, start, start + (this.dataCapacity - start));

        // oldData runs from start to dataCapacity, so the write is skipped only when data equals
        // that whole tail; e.g. capacity 64, start 32 and a 16-byte block never match and are
        // written.
        if (Arrays.equals(data, oldData)) {
            return;
        }
        // A changed block marks the object dirty, is copied in, and triggers a fresh precondition
        // digest over the whole data.
        markDirty();
        System.arraycopy(data, 0, this.data, start, data.length);

        updatePrecondition();
        return;
    }
    
    /**
     * Equality and hashCode use only the file id, so two objects for the same file with different
     * contents are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        StoredFile that = (StoredFile) obj;

        return getFileId().equals(that.getFileId());
    }

    @Override
    public int hashCode() {
        return (fileId != null ? fileId.hashCode() : 0);
    }
}
