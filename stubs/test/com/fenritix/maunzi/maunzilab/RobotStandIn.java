// Stand-in for the robot: the app plays its programs on a Bluetooth LE robot built of cubes, a
// device that can't be had here. Built on Robolectric's Bluetooth shadows, it advertises a name and
// address, accepts the app's connection with the UART service, answers the cube-list request
// "02 00" with the cubes it is given, keeps every packet the app writes, and sends any notification
// a test gives it. Tests only.
package com.fenritix.maunzi.maunzilab;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RobotStandIn {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name, address;
    /** Every packet the app wrote, in order, as lowercase hex: "0200", "21…", "22", "24". */
    public final List<String> written = new CopyOnWriteArrayList<>();
    /** The app's latest connection (shadowOf(gatt).isConnected() / isClosed()). */
    public volatile BluetoothGatt gatt;
    private final int[] cubeIds;
    private final BluetoothDevice device;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattCallback app;

    /**
     * Bluetooth must be on. cubeIds: motor 1, 2; angle 3, 4; rotation 5, 6; lighting 7, 8;
     * cannon 9, 10. Advertises at once, to scans running now and to those started later.
     */
    public RobotStandIn(String name, String address, int... cubeIds) {
        this.name = name;
        this.address = address;
        this.cubeIds = cubeIds;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::accept);

        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Offers the UART service, watches the app's writes, and reports the link up. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                StringBuilder hex = new StringBuilder();
                for (byte b : characteristic.getValue()) hex.append(String.format("%02x", b));
                written.add(hex.toString());
                app.onCharacteristicWrite(g, characteristic, status);
                if (hex.toString().equals("0200")) {
                    for (byte[] packet : cubeList()) {
                        send(packet);
                    }
                }
            }
        });
        shadowGatt.notifyConnection(address);
    }

    /** Sends one notification to the connected app. */
    public void send(byte[] packet) {
        notify.setValue(packet);
        app.onCharacteristicChanged(gatt, notify, packet);
    }

    /**
     * The answer to "02 00", one notification per packet: 02 01 n <motor ids> 0d k <lighting ids>,
     * 02 05 n <angle ids>, 02 09 n <rotation ids>, 02 11 n <cannon ids> (BleManager.receiveData
     * skips the 0d).
     */
    public byte[][] cubeList() {
        return new byte[][]{packet(0, 3), packet(1), packet(2), packet(4)};
    }

    // type = BleManager's slot: 0 motor, 1 angle, 2 rotation, 3 lighting, 4 cannon; each is
    // written as its type byte 1 + 4 * type (01, 05, 09, 0d, 11), its count, its ids
    private byte[] packet(int... types) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        for (int type : types) {
            int[] ids = Arrays.stream(cubeIds).filter(id -> (id - 1) / 2 == type).toArray();
            out.write(1 + 4 * type);
            out.write(ids.length);
            for (int id : ids) out.write(id);
        }
        return out.toByteArray();
    }
}
