package com.telmerex.mobile.sdk.ble2;

import com.telmerex.mobile.sdk.ble.BleManager;
import com.telmerex.mobile.sdk.ble3.BleServiceState;
import com.telmerex.mobile.sdk.gatt.GattServerManager;
import com.telmerex.mobile.sdk.plugin.InterfaceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the registry of BLE services and their Android registration. Registry membership follows
 * BleService.equals (UUID plus interface). The Android GATT service is keyed by UUID alone, so
 * entries sharing a UUID share one Android registration.
 */
public class BleServiceManager {

    /**
     * Data synchronization lock object
     */
    private final Object lock = new Object();

    /**
     * Receiver of service registration results
     */
    private final BleManager callback;

    /**
     * Registry of active BLE Services
     */
    private final List<BleService> services;

    /**
     * Wrapper to internal Android classes
     */
    private final GattServerManager adapter;

    /**
     * Create an instance of {@link BleServiceManager} with an empty service registry
     */
    public BleServiceManager(final BleManager callback, final GattServerManager adapter) {
        this.services = new ArrayList<>(10);
        this.callback = callback;
        this.adapter = adapter;
    }

    /**
     * Checks whether the BLE Service is under the control of the {@link BleServiceManager}
     * and whether it is certified by the device.
     *
     * @param serviceUuid BLE service to check activation status
     * @return {@code true} only when service is registered, otherwise {@code false}
     */
    private boolean isServiceActive(final UUID serviceUuid) {
        // Returns true if any entry with this UUID is registered, even a different entry than the
        // caller's.
        for (BleService service : services) {
            if (service.getUuid().equals(serviceUuid)) {
                if (service.isRegistered()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for a duplicate, which leaves the existing entry and its state untouched.
     */
    private boolean registerService(BleService service) {
        synchronized (lock) {
            if (containsService(service)) {
                return false;
            } else {
                services.add(service);
                return true;
            }
        }
    }

    private void unregisterService(BleService service) {
        synchronized (lock) {
            services.remove(service);
        }
    }

    private boolean containsService(BleService service) {
        synchronized (lock) {
            return services.contains(service);
        }
    }

    /**
     * Returns the first entry with this UUID, or null. When two entries differ only in interface,
     * which one is found depends on insertion order.
     */
    private BleService findService(final UUID uuid) {
        synchronized (lock) {
            for (BleService service : services) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }
    }

    private BleService lookupService(final UUID uuid) {
        synchronized (lock) {
            for (BleService service : this.services) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }
    }

    /**
     * Returns the registered instance equal to the argument. It can be a different object from the
     * argument.
     */
    private BleService findMatching(BleService service) {
        synchronized (lock) {
            for (BleService s : services) {
                if (s.equals(service)) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Registers the service at Android and sets a reference to the service in the list of
     * active services.
     *
     * @param service  BLE service to register
     * @param adapterOn {@code true} if the adapter is on, otherwise the service is only pre-enabled
     * @return {@code true} if registered while BLE is available, otherwise {@code false}
     */
    public boolean enable(final BleService service, final boolean adapterOn) {
        boolean result = false;

        if (adapterOn) {
            // A duplicate makes enable return false with no callback.
            if (this.registerService(service)) {
                service.setState(BleServiceState.PreEnabled);

                if (isServiceActive(service.getUuid()) == false) {  // Service not yet registered at Android
                    // Registered is set before adding, so a later entry with the same UUID sees
                    // the service as active and does not add it again.
                    service.setRegistered(true);

                    // A successful add is not reported here; only a false return triggers
                    // onServiceAdded with false.
                    if (!adapter.addService(service)) {
                        service.setRegistered(false);
                        this.unregisterService(service);
                        callback.reportServiceAdded(service.getUuid(), false);
                    }
                } else {
                    callback.reportServiceAdded(service.getUuid(), true);
                }
                result = true;
            }
        } else {
            // Without BLE the service is only stored as PreEnabled_No_BLE for enableAll. The
            // result is false even when stored.
            if (this.registerService(service)) {
                service.setState(BleServiceState.PreEnabled_No_BLE);
                result = false;
            }
        }
        return result;
    }

    /**
     * Removes the service from the list of active services and deregisters it from Android.
     * This operation requires that the {@link BleServiceManager} maintains a reference to the service
     *
     * @param s BLE service to be removed
     * @return {@code true} if service had been removed successfully at Android, otherwise {@code false}
     */
    public boolean disable(BleService s) {
        boolean result;
        BleService service;

        // Works on the registered instance, so an equal but distinct argument still finds the
        // entry.
        service = findMatching(s);
        if (service == null) {
            return false;
        }
        this.unregisterService(service);

        // Android removal happens only when no other entry still uses this UUID. Otherwise the
        // shared GATT service stays up and the result is true.
        BleService remaining = this.findService(service.getUuid());
        if (remaining == null) {
            try {
                result = adapter.removeService(service);
            } catch (Exception ex) {
                result = false;
            }
        } else {
            if (service.isRegistered()) {
                service.setRegistered(false);
                remaining.setRegistered(true);
            }
            result = true;
        }

        // The state goes on the caller's object while the callback receives the registered
        // instance. These differ when s is only equal, not identical.
        s.setState(BleServiceState.Disabled);
        callback.notifyServiceRemoved(service, result);

        return result;
    }

    /**
     * Deregisters all services from Android.
     * In any case, service registry will be empty when this operation returns
     */
    public void disableAll() {
        // Iterates a copy because disable removes from the registry. The nested locking works
        // because synchronized is reentrant.
        synchronized (lock) {
            List<BleService> copyOfServices = new ArrayList<>(10);
            copyOfServices.addAll(services);

            for (BleService service : copyOfServices) {
                this.disable(service);
            }
        }
    }

    /**
     * Runs only while the adapter is running. It promotes every PreEnabled_No_BLE entry the same
     * way enable does.
     */
    public void enableAll() {
        if (adapter.isRunning()) {
            synchronized (lock) {
                for (BleService service : services) {
                    if (service.getState() == BleServiceState.PreEnabled_No_BLE) {
                        service.setState(BleServiceState.PreEnabled);

                        if (isServiceActive(service.getUuid()) == false) {
                            service.setRegistered(true);
                            // A failed add is reported as in enable.
                            if (!adapter.addService(service)) {
                                service.setRegistered(false);
                                callback.reportServiceAdded(service.getUuid(), false);
                            }
                        } else {
                            callback.reportServiceAdded(service.getUuid(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes Enabled services off Android but keeps them in the registry as PreEnabled_No_BLE, so
     * enableAll can restore them.
     */
    public void suspendServices() {
        synchronized (lock) {
            for (BleService service : services) {
                if (service.getState() == BleServiceState.Enabled) {
                    boolean result;

                    // Only one entry per UUID is registered. Once it is removed and cleared, other
                    // entries with the same UUID report true without another removal.
                    if (service.isRegistered()) {
                        result = adapter.removeService(service);

                        // Ready for re-registration at Android
                        service.setRegistered(false);
                    } else {
                        result = true;
                    }
                    service.setState(BleServiceState.PreEnabled_No_BLE);
                    callback.notifyServiceRemoved(service, result);
                }
            }
        }
    }

    public BleService getService(final UUID serviceUuid) {
        return this.lookupService(serviceUuid);
    }

    /**
     * Checks whether an effective service is available for the given interface and returns a result
     *
     * @return {@code true} only when service is enabled, otherwise {@code false}
     */
    public boolean hasEnabledService(final InterfaceType ifType) {
        // Only the Enabled state counts; PreEnabled entries do not.
        synchronized (lock) {
            for (BleService service : services) {
                if (service.getState() == BleServiceState.Enabled) {
                    if (service.getInterfaceType() == ifType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
