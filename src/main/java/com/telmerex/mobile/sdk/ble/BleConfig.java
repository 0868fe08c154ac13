/*
 * Defines the library role and the advertising transmit power as enums. Each constant keeps an int
 * that toString turns into a readable label, and getLevel hands the power value to the advertise
 * settings in BleDiscoveryImpl.
 */
package com.telmerex.mobile.sdk.ble;

public final class BleConfig {

    public enum BleLibMode {

        BleLibModeSlave(0),
        BleLibModeMaster(1);

        /**
         * Read only by toString; no getter exposes it.
         */
        private int code;

        BleLibMode(int code) {

            this.code = code;
        }

        @Override
        public String toString() {
            switch (code) {

                case 0:
                    return "BLE Lib Mode Slave";
                case 1:
                    return "BLE Lib Mode Master";
                default:
                    break;
            }

            return "Unknown Ble Lib Mode";
        }

    }

    public enum BlePowerLevel {

        /**
         * Levels 3 to 0 equal AdvertiseSettings ADVERTISE_TX_POWER_HIGH down to ULTRA_LOW, so
         * setTxPowerLevel accepts getLevel unchanged.
         */
        BleLibPowerLevelHigh(3),
        BleLibPowerLevelMedium(2),
        BleLibPowerLevelLow(1),
        BleLibPowerLevelUltraLow(0);

        private int level;

        BlePowerLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return this.level;
        }

        @Override
        public String toString() {
            switch (level) {

                case 0:
                    return "BLE lib Power Level Ultra Low";
                case 1:
                    return "BLE lib Power Level Low";
                case 2:
                    return "BLE Lib Power Level Medium";
                case 3:
                    return "BLE Lib Power Level High";
                default:
                    break;
            }

            return "Unknown Power Level";
        }

    }

}
