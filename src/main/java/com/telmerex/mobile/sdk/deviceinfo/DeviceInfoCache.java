/*
 * Collects partial device info updates, folds them into one pending entry and publishes it through
 * the callback. enqueue and addFirst each add an entry and then re-merge the whole queue, so
 * publish finds a single merged entry to take. Non-forced entries are reduced with DeviceInfo.diff
 * against the callback's device info before sending, and the last sent entry is kept for
 * getCurrent. The two create methods build entries to feed in and turn CoreException into
 * DeviceInfoException.
 */
package com.telmerex.mobile.sdk.deviceinfo;

import android.os.Build;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.model2.OsType;

import java.util.concurrent.LinkedBlockingDeque;


public class DeviceInfoCache {
    private Callback callback;
    /**
     * Last entry sent by publish; clear does not reset it.
     */
    private DeviceInfo lastDeviceInfo;
    private LinkedBlockingDeque<DeviceInfo> queue;

    public DeviceInfoCache(Callback callback) {
        this.callback = callback;
        // Capacity 11. add and addFirst throw IllegalStateException when full and
        // NullPointerException on a null entry, but addFirst and enqueue re-merge, so the queue
        // holds at most one entry between calls.
        this.queue = new LinkedBlockingDeque<>(11);
        this.lastDeviceInfo = null;
    }

    // Drains the queue into one entry; later non-null values overwrite earlier ones.
    private DeviceInfo merge() {
        DeviceInfo deviceInfo = new DeviceInfo();
        boolean forced = false;
        while (!this.queue.isEmpty()) {
            DeviceInfo queued = this.queue.poll();
            if (queued.getVendor() != null) {
                deviceInfo.setVendor(queued.getVendor());
            }
            if (queued.getModel() != null) {
                deviceInfo.setModel(queued.getModel());
            }
            if (queued.getOsVersion() != null) {
                deviceInfo.setOsVersion(queued.getOsVersion());
            }
            if (queued.getSdkVersion() != null) {
                deviceInfo.setSdkVersion(queued.getSdkVersion());
            }
            if (queued.getPushType() != null) {
                deviceInfo.setPushType(queued.getPushType());
            }
            if (queued.getPushToken() != null) {
                deviceInfo.setPushToken(queued.getPushToken());
            }
            if (queued.getInterfaces() != null) {
                deviceInfo.setInterfaces(queued.getInterfaces());
            }
            if (queued.getOsType() != null) {
                deviceInfo.setOsType(queued.getOsType());
            }
            if (queued.getSecurityCategory() != null) {
                deviceInfo.setSecurityCategory(queued.getSecurityCategory());
            }
            // Forced is sticky: one forced entry anywhere in the queue makes the merged result
            // forced, so merging with unforced updates does not drop it.
            if (queued.isForced()) {
                forced = true;
            }
        }
        if (forced) {
            deviceInfo.setForced(true);
        }
        return deviceInfo;
    }

    /**
     * Drops the pending entry only; lastDeviceInfo, and so getCurrent, keep the last published
     * value.
     */
    public void clear() {
        this.queue.clear();
    }

    public DeviceInfo createSdkDeviceInfo() throws DeviceInfoException {
        try {
            // Every field comes from the callback's stored values; a CoreException from any getter
            // becomes a DeviceInfoException carrying the same status.
            return new DeviceInfo(this.callback.getStoredDeviceName(), this.callback.getStoredDeviceModel(), this.callback.getStoredOsVersion(), this.callback.getStoredSdkVersion(), this.callback.getStoredPushType(), this.callback.getPushToken(), this.callback.getStoredInterfaces(), this.callback.getOsType(), this.callback.getStoredCategory());
        } catch (CoreException e) {
            throw new DeviceInfoException(e.getStatus());
        }
    }

    public DeviceInfo createAndroidDeviceInfo() throws DeviceInfoException {
        try {
            // Vendor, model and OS version come from Build and the OS type is fixed to ANDROID.
            // Push type and token come from the callback, as in createSdkDeviceInfo.
            return new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, this.callback.getSdkVersion(), this.callback.getStoredPushType(), this.callback.getPushToken(), this.callback.getSupportedInterfaces(), OsType.ANDROID, this.callback.getCategory());
        } catch (CoreException e) {
            throw new DeviceInfoException(e.getStatus());
        }
    }

    public void addFirst(DeviceInfo deviceInfo) {
        // The new entry goes ahead of the pending merged entry, so pending values win: pending
        // model "A" plus addFirst of model "B" merges to "A", and only fields still null are
        // filled from the new entry.
        this.queue.addFirst(deviceInfo);
        this.queue.add(merge());
    }

    public void enqueue(DeviceInfo deviceInfo) {
        // Unlike addFirst, the new entry goes after the pending one, so its non-null fields
        // replace pending ones: pending model "A" plus model "B" merges to "B".
        this.queue.add(deviceInfo);
        this.queue.add(merge());
    }

    /**
     * Throws DeviceInfoException until a publish has saved data.
     */
    public DeviceInfo getCurrent() throws DeviceInfoException {
        DeviceInfo deviceInfo = this.lastDeviceInfo;
        if (deviceInfo != null) {
            return deviceInfo;
        }
        throw new DeviceInfoException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "device info should not be null"));
    }

    public void publish() throws DeviceInfoException {
        // With nothing pending, the callback is not called and lastDeviceInfo stays as it was.
        if (this.queue.isEmpty()) {
            return;
        }
        try {
            DeviceInfo next = this.queue.poll();
            if (next == null) {
                throw new DeviceInfoException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "device info should not be null"));
            }
            if (!next.isForced()) {
                // Non-forced entries are passed through DeviceInfo.diff with the callback's
                // current device info; forced entries are sent exactly as merged.
                next = DeviceInfo.diff(this.callback.getDeviceInfo(), next);
            }
            // The pending entry is already removed here, so an entry with no data left is dropped,
            // not retried, and lastDeviceInfo keeps its old value.
            if (next.hasAnyData()) {
                this.lastDeviceInfo = next;
                this.callback.sendDeviceInfo(next);
            }
        } catch (CoreException e) {
            throw new DeviceInfoException(e.getStatus());
        }
    }
}
