package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.telmerex.mobile.sdk.ble.BleTypes.BleAccess;

import java.util.Arrays;
import java.util.UUID;

/**
 * Holds the data for the Ble Characteristics.
 */
final class BleCharacteristic {

    private final static BleLog logger = BleLog.getInstance();

    private BluetoothGattCharacteristic gattCharacteristic;
    private BleAccess access;

    /**
     * Both buffers hold capacity bytes. Data is collected in writeBuffer and becomes readable only
     * after swapBuffers.
     */
    private byte[] readBuffer;
    private byte[] writeBuffer;

    private int readLength;
    private int writeLength;
    private int capacity;

    private UUID serviceUuid;
    private UUID characteristicUuid;

    /**
     * Bluetooth service characteristic
     * @param dataCapacity byte-capacity that's available
     * @param serviceUUID according UUID
     * @param charUUID according UUID
     * @param access read/write access
     * @throws BleException2 if too much data is requested (max is 250 byte), the access is not set
     *                       or the characteristic cannot be created
     */
    public BleCharacteristic(int dataCapacity, UUID serviceUUID, UUID charUUID, final BleAccess access) throws BleException2 {

        this.serviceUuid = serviceUUID;
        this.capacity = dataCapacity;
        this.access = access;
        this.characteristicUuid = charUUID;

        // The fields are assigned before this check. A negative capacity is not rejected here; new
        // byte[] then throws NegativeArraySizeException.
        if (dataCapacity > 250) {
            throw new BleException2("Capacity higher than 250 byte");
        }
        this.readBuffer = new byte[dataCapacity];
        this.writeBuffer = new byte[dataCapacity];

        this.readLength = 0;
        this.writeLength = 0;

        int charProperty = 0;
        int charPermission = 0;

        // BleAccessNotSet is rejected before the switch, so its default branch only covers values
        // added later.
        if (this.access == BleAccess.BleAccessNotSet) {
            throw new BleException2("Error during BluetoothCharacteristic init, set Access condition.");
        }

        switch (this.access) {

            case BleAccessReadOnly:
                charProperty = BluetoothGattCharacteristic.PROPERTY_READ;
                charPermission = BluetoothGattCharacteristic.PERMISSION_READ;
                break;

            case BleAccessWriteOnly:
                charProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
                charPermission = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;

            case BleAccessReadWrite:
                charProperty = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
                charPermission = BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ;
                break;

            default:
                throw new BleException2("Error during BluetoothCharacteristic init");
        }

        try {
            this.gattCharacteristic = new BluetoothGattCharacteristic(this.serviceUuid, charProperty, charPermission);
        } catch (Exception e) {
            throw new BleException2("Error during BluetoothCharacteristic init", e);
        }
    }

    /**
     * Write bytes at the given offset.
     *
     * @param bytes  bytes
     * @param offset write offset
     */
    public void write(byte[] bytes, int offset) {

        // A write that does not fit is dropped whole. With capacity 20, 8 bytes at offset 12 fit,
        // but 8 bytes at offset 13 are dropped.
        if (bytes == null || offset < 0 || offset > this.capacity
                || bytes.length > this.capacity - offset) {

            return;
        }
        // writeLength is the end of the furthest write so far, capped at capacity. For
        // example, 4 bytes at offset 0 and then 4 bytes at offset 4 give 8.
        this.writeLength = Math.min(Math.max(this.writeLength, offset + bytes.length), this.capacity);
        System.arraycopy(bytes, 0, this.writeBuffer, offset, bytes.length);
    }

    /**
     * Reset the buffers to default state.
     */
    public void reset() {

        // Only the used prefix is zeroed; bytes past each length are left as they are.
        Arrays.fill(this.writeBuffer, 0, this.writeLength, (byte) 0x00);
        this.writeLength = 0;

        Arrays.fill(this.readBuffer, 0, this.readLength, (byte) 0x00);
        this.readLength = 0;
    }

    /**
     * Reset the writebuffer to default state.
     */
    public void clearWriteBuffer() {
        Arrays.fill(this.writeBuffer, 0, this.writeLength, (byte) 0x00);
        this.writeLength = 0;
    }


    /**
     * Swap both data buffers.
     */
    public void swapBuffers() {

        // readLength is taken before clearWriteBuffer resets writeLength to 0.
        this.readLength = this.writeLength;
        final byte[] tmpBuffer = this.readBuffer;
        this.readBuffer = this.writeBuffer;
        this.writeBuffer = tmpBuffer;

        this.clearWriteBuffer();
    }

    /**
     * Read data.
     *
     * @return data
     */
    public byte[] getReadData() {
        return Arrays.copyOfRange(this.readBuffer, 0, this.readLength);
    }

    public byte[] getReadDataFrom(int offset) {
        // An offset equal to readLength yields an empty array. Out-of-range offsets also yield an
        // empty array instead of throwing.
        if (offset < 0 || offset > readLength) {
            return new byte[0];
        }
        return Arrays.copyOfRange(this.readBuffer, offset, this.readLength);
    }

    /**
     * Get length of the read data.
     */
    public int getReadLength() {
        return this.readLength;
    }

    /**
     * Get capacity.
     */
    public int getCapacity() {
        return this.capacity;
    }

    /**
     * @return Returns the uuid.
     */
    public final UUID getUuid() {
        return this.gattCharacteristic.getUuid();
    }

    /**
     * @return characteristic from Android-Bluetooth framework
     */
    public final BluetoothGattCharacteristic getCharacteristic() {
        return this.gattCharacteristic;
    }

    @Override
    public String toString() {

        StringBuilder r = new StringBuilder();
        r.append("Bluetooth Characteristic with UUID " +
                this.gattCharacteristic.getUuid() + " and " +
                this.capacity + " Bytes");

        return r.toString();
    }

    /**
     * Objects are equal when both the service UUID and the characteristic UUID match; buffers and
     * access are ignored.
     */
    @Override
    public boolean equals(Object other) {

        if ( ! (other instanceof BleCharacteristic)) { return false; }
        if (other == this) { return true; }

        BleCharacteristic b = (BleCharacteristic) other;
        if ( ! b.serviceUuid.equals(this.serviceUuid)) { return false; }
        if ( ! b.characteristicUuid.equals(this.characteristicUuid)) { return false; }

        return true;
    }

    /**
     * Uses the same two UUIDs as equals, so equal objects hash equally. A null UUID counts as 0.
     */
    @Override
    public int hashCode() {

        int hashcode = 1;
        final int prime = 181;

        int serviceHash = 0;
        if (this.serviceUuid != null) { serviceHash = this.serviceUuid.hashCode();}

        int cHash = 0;
        if (this.characteristicUuid != null) { cHash = this.characteristicUuid.hashCode();}

        hashcode = prime*hashcode + serviceHash;
        hashcode = prime*hashcode + cHash;

        return hashcode;
    }
}
