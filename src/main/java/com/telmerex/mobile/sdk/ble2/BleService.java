package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothGattService;

import com.telmerex.mobile.sdk.ble3.BleServiceState;
import com.telmerex.mobile.sdk.ble3.ServiceAccess;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;
import com.telmerex.mobile.sdk.plugin.InterfaceType;

import java.util.UUID;

/**
 * Internal wrapper class encapsulating a {@link BluetoothGattService}
 */
public class BleService {
    /**
     * Registration state of the service
     */
    private BleServiceState state;

    /**
     * GATT Service UUID
     */
    private UUID uuid;

    /**
     * Project identifier the BLE Service is a member of
     */
    private long projectId;

    /**
     * Interface this BLE Service is assigned to
     */
    private InterfaceType interfaceType;

    /**
     * ID Mode this BLE Service represents
     */
    private AddressingMode2 idMode;

    /**
     * GATT service object
     */
    private BluetoothGattService service;

    /**
     * Whether the service has been registered at Android
     */
    private boolean registered;

    /**
     * Create an instance of {@link BleService}
     *
     * @param projectId Project identifier
     * @param ifType    interface type
     * @param idMode    identification mode
     */
    public BleService(final long projectId, final InterfaceType ifType, final AddressingMode2 idMode) {
        init(projectId, ifType, idMode);
    }

    /**
     * Builds the GATT service UUID from the specified parameters
     *
     * @return service UUID, or {@code null} if it could not be built
     */
    public static UUID buildUuid(final long projectId, InterfaceType ifType, AddressingMode2 idMode) {
        UUID uuid = null;
        // The project id fills the first group as 8 hex digits, then come the interface byte and
        // the mode byte. Example: projectId 26, BLE_Central, ProjectIdMode gives
        // "0000001A-0001-1100-8000-E83935499F35".
        String format = "%08X-0001-%02X%02X-8000-E83935499F35";

        final byte ifTypeWrapper;

        // Take care that there is no 'unknown interface'
        if (ifType == InterfaceType.BLE_Peripheral) {
            ifTypeWrapper = (byte) 0x10;
        } else if (InterfaceType.BLE_Central == ifType) {
            ifTypeWrapper = (byte) 0x11;
        } else {
            // Any other interface type maps to the same byte as BLE_Peripheral, so two services
            // differing only there get the same UUID.
            ifTypeWrapper = (byte) 0x10;
        }

        // Take care that there is no 'unknown mode'
        final byte modeWrapper;

        if (idMode == AddressingMode2.MobileAppIdMode) {
            modeWrapper = (byte) 0x10;
        } else if (idMode == AddressingMode2.ProjectIdMode) {
            modeWrapper = 0x00;
        } else {
            // Any other mode maps to the same byte as MobileAppIdMode.
            modeWrapper = (byte) 0x10;
        }

        // A formatting or parse failure returns null instead of throwing.
        try {
            uuid = UUID.fromString(String.format(format, projectId, ifTypeWrapper, modeWrapper));
        } catch (Exception ex) {
            uuid = null;
        }
        return uuid;
    }

    /**
     * Builds the GATT service from the derived UUID. Every service carries the same two
     * characteristic UUIDs; only the service UUID differs.
     */
    private void init(final long projectId, final InterfaceType ifType, final AddressingMode2 idMode) {
        this.registered = false;
        this.uuid = buildUuid(projectId, ifType, idMode);

        final UUID WRITE_CHARACTERISTIC = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
        final UUID READ_CHARACTERISTIC = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

        // store service parameters
        this.projectId = projectId;
        this.interfaceType = ifType;
        this.idMode = idMode;

        BleCharacteristic write = new BleCharacteristic(WRITE_CHARACTERISTIC, ServiceAccess.WriteOnly);
        BleCharacteristic read = new BleCharacteristic(READ_CHARACTERISTIC, ServiceAccess.ReadOnly);

        // The service is primary. The write characteristic is added before the read
        // characteristic.
        BluetoothGattService service = new BluetoothGattService(this.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.service = service;

        // Add characteristic objects
        this.service.addCharacteristic(write.getCharacteristic());
        this.service.addCharacteristic(read.getCharacteristic());
        // A new service starts in Init and is not registered until the manager adds it to Android.
        this.state = BleServiceState.Init;
    }

    /**
     * Whether the service has been registered at Android.
     *
     * @return {@code true} if registered already, otherwise {@code false}
     */
    public boolean isRegistered() {
        return this.registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setState(BleServiceState state) {
        this.state = state;
    }

    public BleServiceState getState() {
        return this.state;
    }

    public long getProjectId() {
        return projectId;
    }

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public AddressingMode2 getIdMode() {
        return idMode;
    }

    public UUID getUuid() {
        return uuid;
    }

    public BluetoothGattService getService() {
        return service;
    }

    @Override
    public String toString() {
        return "TELMEREX Bluetooth Service with UUID " + this.getUuid() + " and interface " + this.interfaceType;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (!(obj instanceof BleService)) {
            return false;
        } else if (obj == this) {
            result = true;
        } else {
            BleService service = (BleService) obj;

            // Equality requires both the same UUID and the same interface type. This is the key
            // the manager's registry uses to detect duplicates.
            if (!service.uuid.equals(this.uuid)) {
                result = false;
            } else if (service.interfaceType != this.interfaceType) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        // Combines exactly the fields equals compares.
        hash = 31 * hash + (uuid != null ? uuid.hashCode() : 0);
        hash = 31 * hash + interfaceType.hashCode();

        return hash;
    }
}
