package com.telmerex.mobile.sdk.ble;

import com.telmerex.mobile.sdk.ble.BleConfig.BlePowerLevel;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Handles ble discovery and advertising.
 */
public interface BleDiscovery {
   
    /**
     * Start scan on Ble 
     * @param serviceUuids services to scan for, the first one is used as filter
     * @return success or failure
     */
    boolean startScan(ArrayList<UUID> serviceUuids);
    
    /**
     * Stop current ble scan
     * @return success or failure
     */
    boolean stopScan();
    
    /**
     * Restart current scan
     * @return success or failure
     */
    boolean restartScan();  

    /**
     * Start advertising on Ble 
     * @param serviceUuids service to advertise
     * @param powerLevel transmit power level
     * @return success or failure
     */
    boolean startAdvertising(ArrayList<UUID> serviceUuids, BlePowerLevel powerLevel);

    /**
     * Stop advertising on Ble 
     * @return sucess or failure
     */
    boolean stopAdvertising();
    
}
