/*
 * Bound service that holds a BluetoothGatt connection and turns its callbacks into broadcasts. The
 * gattCallback reports connection changes, service discovery, and characteristic reads or
 * notifications as intents whose action strings begin with a dot. When the characteristic has
 * bytes, they are attached as an extra. The gatt field is assigned from outside. The callback
 * calls discoverServices on that field, so it must hold the connection before a connected state is
 * reported. closeGatt releases the connection when clients unbind.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.UUID;

public class BluetoothService extends Service {
    // bluetooth gatt connection
    public BluetoothGatt gatt;
    /**
     * Final and built in the constructor, so it exists before any connection uses it.
     */
    public final BluetoothGattCallback gattCallback;

    /**
     * onBind hands this same binder to every client.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    ///////////////////////////////
    // Gatt Service connectivity //
    ///////////////////////////////


    public BluetoothService() {
        // UUID 문자열 형식을 확인한다.
        UUID.fromString(BleUuidNames.heartRateMeasurementUuid);

        gattCallback = new BluetoothGattCallback() {
            // Characteristic notification
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // Notifications and successful reads use the same action, so a receiver cannot
                // tell them apart by action.
                broadcastData(".ACTION_DATA_AVAILABLE", characteristic);
                MaunziLogger.logDebug("BluetoothService", "onCharacteristicChanged");
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                // A failed read broadcasts nothing.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastData(".ACTION_DATA_AVAILABLE", characteristic);
                    MaunziLogger.logDebug("BluetoothService", "onCharacteristicRead");
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                MaunziLogger.logDebug("BluetoothLog", "onConnectionStateChange ");
                // Connected: the broadcast goes out first, then service discovery starts on the
                // stored gatt field rather than on the callback's argument; the boolean result of
                // discoverServices is only logged. States other than connected and disconnected
                // are ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastAction(".ACTION_GATT_CONNECTED");
                    MaunziLogger.logInfoWithTag("BluetoothLog", "GATT server 연결");

                    // Attempts to discover services after successful connection.
                    MaunziLogger.logInfoWithTag("BluetoothLog", "서비스 발견 시작 시도:" + BluetoothService.this.gatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    MaunziLogger.logInfoWithTag("BluetoothLog", "GATT server 와의 연결 끊김.");
                    broadcastAction(".ACTION_GATT_DISCONNECTED");
                }
            }

            @Override
            // New services discovered
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A failed discovery only logs a warning; receivers hear nothing.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastAction(".ACTION_GATT_SERVICES_DISCOVERED");
                    MaunziLogger.logDebug("BluetoothLog", "received: GATT_SUCCESS" + status);
                } else {
                    MaunziLogger.logWarningWithTag("BluetoothLog", "received: GATT_SUCCESS 아님 " + status);
                }
            }
        };
    }

    private void broadcastAction(String actionTag) {
        // A plain action intent with no target package, sent through Context.sendBroadcast.
        Intent intent = new Intent(actionTag);
        sendBroadcast(intent);
    }

    private void broadcastData(String actionTag, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(actionTag);

        byte[] data = characteristic.getValue();
        // A null or empty value leaves the extra out, so receivers must handle a missing
        // ".EXTRA_DATA".
        if (data != null && data.length > 0) {
            intent.putExtra(".EXTRA_DATA", data);
        }
        sendBroadcast(intent);
    }

    public void closeGatt() {
        // Returns at once when no connection is held, so repeated calls do nothing.
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called such that resources are cleaned up properly.
        closeGatt();
        // Returns the default result, so onRebind is not requested later.
        return super.onUnbind(intent);
    }

}
