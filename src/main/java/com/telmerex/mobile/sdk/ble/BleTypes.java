/*
 * Groups the state and code enums shared across the BLE package. Every enum except AttError keeps
 * a private int code that only toString reads, mapping it to a readable label with a fallback
 * string for any other value. AttError instead exposes its code through getValue. The
 * BleCharacteristic constructor switches on BleAccess to pick GATT properties and permissions.
 */
package com.telmerex.mobile.sdk.ble;

final class BleTypes {

    public enum BleState {

        /**
         * Codes fall in three blocks separated by blank lines: 0 to 6, 7 to 13, and 14 to 18 for
         * the error constants and Unknown. Each code is unique, so toString maps codes to labels
         * one to one.
         */
        BleStateReset(0),
        BleStateTurningOff(1),
        BleStateTurningOffForced(2),
        BleStateWaitForRadio(3),
        BleStateBleAdapterReady(4),
        BleStateInitDone(5),
        BleStateDisabled(6),

        BleStateIdle(7),
        BleStateAdvertising(8),
        BleStateScanning(9),
        BleStateConnecting(10),
        BleStateConnected(11),
        BleStateDisconnecting(12),
        BleStateDisconnected(13),

        BleStateErrorNotActivated(14),
        BleStateErrorNotSupported(15),
        BleStateErrorGattServerNotFound(16),
        BleStateErrorGeneral(17),
        BleStateUnknown(18);

        /**
         * Set once in the constructor and never changed. toString switches on this value rather
         * than on the constant itself, so two constants with the same code would share a label.
         */
        private int code;

        BleState(int code) {

            this.code = code;
        }


        public String toString() {
            switch (code) {

                case 0:
                    return "Ble State Reset";
                case 1:
                    return "Ble State Turning off";
                case 2:
                    return "Ble State Turning off forced";
                case 3:
                    return "Ble State Wait For Radio";
                case 4:
                    return "Ble State Ble Adapter Ready";
                case 5:
                    return "Ble State Init Done";
                case 6:
                    return "Ble State Disabled";
                case 7:
                    return "Ble State Idle";
                case 8:
                    return "Ble State Advertising";
                case 9:
                    return "Ble State Scanning";
                case 10:
                    return "Ble State Connecting";
                case 11:
                    return "Ble State Connected";
                case 12:
                    return "Ble State Disconnecting";
                case 13:
                    return "Ble State Disconnected";
                case 14:
                    return "Ble State Error Not Activated";
                case 15:
                    return "Ble State Error Not Supported";
                case 16:
                    return "Ble State Error Gatt Server Not Found";
                case 17:
                    return "Ble State Error General";
                case 18:
                    return "Ble State Unknown";
                default:
                    break;
            }
            return "Unknown State";
        }

    }

    public enum BleAccess {

        /**
         * BleCharacteristic rejects NotSet with BleException2, so a characteristic always needs
         * one of the three other values.
         */
        BleAccessNotSet(0),
        BleAccessReadOnly(1),
        BleAccessWriteOnly(2),
        /**
         * ReadWrite sets both the read and the write property and permission bits in
         * BleCharacteristic.
         */
        BleAccessReadWrite(3);

        private int code;

        BleAccess(int code) {
            this.code = code;
        }

        public String toString() {
            switch (code) {
                case 0:
                    return "BLE Access Not Set";
                case 1:
                    return "BLE Access Read Only";
                case 2:
                    return "BLE Access Write Only";
                case 3:
                    return "BLE Access Read/Write";
                default:
                    break;
            }

            return "Unknown State";
        }
    }

    public enum BleServiceState {

        /**
         * Codes run 0 to 5 in declaration order, matching ordinal(), though only toString reads
         * them.
         */
        ServiceStateInit(0),
        ServiceStateAdded(1),
        ServiceStateEnabling(2),
        ServiceStateEnabled(3),
        ServiceStateEnabled_BLE_not_ready(4),
        ServiceStateDisabled(5);

        private int code;

        BleServiceState(int code) {
            this.code = code;
        }

        public String toString() {
            switch (code) {
                case 0:
                    return "BLE Service State Init";
                case 1:
                    return "BLE Service State Added";
                case 2:
                    return "BLE Service State Enabling";
                case 3:
                    return "BLE Service State Enabled";
                case 4:
                    return "BLE Service State Enabled, BLE not ready";
                case 5:
                    return "BLE Service State Disabled";
                default:
                    break;
            }

            return "Unknown State";
        }
    }

    /**
     * These codes are not BluetoothProfile's connection states, where 0 means disconnected and 2
     * means connected, so a platform state has to be mapped by meaning, not by number.
     */
    public enum BleConnectionState {

        BleConnectionStateConnecting(0),
        BleConnectionStateConnected(1),
        BleConnectionStateDisconnected(2);

        private int code;

        BleConnectionState(int code) {
            this.code = code;
        }

        public String toString() {
            switch (code) {

                case 0:
                    return "BLE State connecting";
                case 1:
                    return "BLE State connected";
                case 2:
                    return "BLE State disconnected";
                default:
                    break;
            }
            return "Unknown Status";
        }
    }

    public enum BleAdapterState {

        /**
         * Codes 10 to 13 match BluetoothAdapter's STATE_OFF, STATE_TURNING_ON, STATE_ON and
         * STATE_TURNING_OFF; Unknown uses 0, which lies outside that range.
         */
        BleAdapterStateUnknown(0),
        BleAdapterStateOff(10),
        BleAdapterStateTurningOn(11),
        BleAdapterStateOn(12),
        BleAdapterStateTurningOff(13);

        private int code;

        BleAdapterState(int code) {
            this.code = code;
        }

        public String toString() {
            switch (code) {

                case 0:
                    return "BLE Adapter State Unknown";
                case 10:
                    return "BLE Adapter State Off";
                case 11:
                    return "BLE Adapter Turning On";
                case 12:
                    return "BLE Adapter State On";
                case 13:
                    return "BLE Adapter Turning Off";
                default:
                    break;
            }

            return "Unknown Ble Adapter State";
        }
    }

    /**
     * Codes 0x01 to 0x11 follow the ATT protocol's error numbering, and 0x00 stands for success,
     * as Android's GATT_SUCCESS does.
     */
    public enum AttError {

        AttErrorSuccess(0x00),
        AttErrorInvalidHandle(0x01),
        AttErrorReadNotPermitted(0x02),
        AttErrorWriteNotPermitted(0x03),
        AttErrorInvalidPdu(0x04),
        AttErrorInsufficientAuthentication(0x05),
        AttErrorRequestNotSupported(0x06),
        AttErrorInvalidOffset(0x07),
        AttErrorInsufficientAuthorization(0x08),
        AttErrorPrepareQueueFull(0x09),
        AttErrorAttributeNotFound(0x0a),
        AttErrorAttributeNotLong(0x0b),
        AttErrorInsufficientEncryptionKeySize(0x0c),
        AttErrorInvalidAttributeValueLength(0x0d),
        AttErrorUnlikelyError(0x0e),
        AttErrorInsufficientEncryption(0x0f),
        AttErrorUnsupportedGroupType(0x10),
        AttErrorInsufficientResources(0x11);

        private int code;

        AttError(int code) {
            this.code = code;
        }

        /**
         * Returns the int a GATT response status expects, such as 0x07 for an invalid offset.
         * Unlike the other enums here, there is no toString mapping.
         */
        public int getValue() {
            return this.code;
        }
    }

}
