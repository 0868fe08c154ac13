package stub.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a door reader on Bluetooth LE (the device is not part of the project). It plays the
 * GATT client against the SDK's GATT server as it reaches the phone through the Bluetooth stack
 * stand-in (BleReaderRadio): it finds the advertised service and its write and read
 * characteristics, connects, writes a reader frame ([length][command]...) to the write
 * characteristic (as a long write, prepared parts and an execute, when it does not fit one write
 * request) and reads the answer from the read characteristic in MTU-sized chunks until a chunk
 * comes back shorter than the MTU.
 */
public class BleReader implements ReaderLink {
    static final UUID WRITE_CHARACTERISTIC = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    static final UUID READ_CHARACTERISTIC = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

    private final BluetoothDevice device;
    private BleReaderRadio.GattServer server;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    // ATT payload per read: the MTU less the 3-byte header the phone keeps back
    private int chunk = 22;
    private int requestId = 0;

    public BleReader(String address) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Looks for the phone's advertising and then, as service discovery does, for a service on the
     * phone's GATT server that holds both characteristics.
     *
     * @return the service UUID, or null when the phone does not advertise or serves none
     */
    public UUID findService() {
        server = BleReaderRadio.GattServer.current;
        if (BleReaderRadio.Advertiser.getData() == null || server == null || server.isClosed()) {
            return null;
        }
        for (BluetoothGattService service : server.services()) {
            writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC);
            readCharacteristic = service.getCharacteristic(READ_CHARACTERISTIC);
            if (writeCharacteristic != null && readCharacteristic != null) {
                return service.getUuid();
            }
        }
        return null;
    }

    /** The service UUIDs in the phone's advertising, or null when it does not advertise. */
    public List<ParcelUuid> advertisedServices() {
        return BleReaderRadio.Advertiser.getData() == null ? null : BleReaderRadio.Advertiser.getData().getServiceUuids();
    }

    public void connect() {
        server.notifyConnection(device);
    }

    public void disconnect() {
        server.notifyDisconnection(device);
    }

    /** Negotiates the ATT MTU, as a reader does right after connecting. */
    public void requestMtu(int mtu) {
        callback().onMtuChanged(device, mtu);
        chunk = mtu - 1;
    }

    /**
     * Writes one frame and reads the answer.
     *
     * @return the answer, or null when the phone refused the write or a read
     */
    @Override
    public byte[] transceive(byte[] frame) {
        // a write request carries MTU - 3 bytes, a prepared part MTU - 5
        int size = frame.length <= chunk - 2 ? frame.length : chunk - 4;
        List<byte[]> responses;
        for (int offset = 0; offset < frame.length; offset += size) {
            int before = server.getResponses().size();
            callback().onCharacteristicWriteRequest(device, ++requestId, writeCharacteristic, size < frame.length, true, offset,
                    java.util.Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + size)));
            responses = server.getResponses();
            if (responses.size() == before || responses.get(responses.size() - 1) == null) {
                return null;
            }
        }
        if (size < frame.length) {
            callback().onExecuteWrite(device, ++requestId, true);
        }

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while (true) {
            int before = server.getResponses().size();
            callback().onCharacteristicReadRequest(device, ++requestId, answer.size(), readCharacteristic);
            responses = server.getResponses();
            byte[] part = responses.size() == before ? null : responses.get(responses.size() - 1);
            if (part == null) {
                return null;
            }
            answer.write(part, 0, part.length);
            if (part.length < chunk) {
                return answer.toByteArray();
            }
        }
    }

    private BluetoothGattServerCallback callback() {
        return server.getGattServerCallback();
    }
}
