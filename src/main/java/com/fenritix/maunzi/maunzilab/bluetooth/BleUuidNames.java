/*
 * A static lookup table from full 128-bit Bluetooth LE UUID strings to readable names for two
 * services and two characteristics, filled once by the static initializer; the heart rate
 * measurement UUID is also a public field.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import java.util.HashMap;

public class BleUuidNames {
    private static HashMap<String, String> uuidNames = new HashMap<>();
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";

    static {
        // services
        uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        // characteristics
        uuidNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");


    }

}
