/*
 * Checks the app's side of the robot link. Two tests connect the application's single BleManager
 * to a robot built by RobotStandIn and watch how cube-list packets fill decodedValues and
 * receivedLengths, and how lost links are reported; a third compares PacketBuilder's hex strings
 * byte by byte. BleManager keeps state in static fields (receiveCount, receivedFlags, dataReady,
 * connected), so the tests reset them first and disconnect in a finally block.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.fenritix.maunzi.maunzilab.RobotStandIn;
import com.fenritix.maunzi.maunzilab.fitstandmain.ApplicationManuziLAB;
import com.fenritix.maunzi.maunzilab.util.BleManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packets the robot and the app exchange: BleManager's decode and PacketBuilder's layouts. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    @Test
    public void cubeListPacketsFillTheirSlotsAndMalformedOnesAreIgnored() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleManager ble = ApplicationManuziLAB.bleManager;
        AtomicBoolean ready = new AtomicBoolean();
        ble.setConnectionFinishedListener(() -> ready.set(true));
        ble.setDisconnectListener(() -> {});
        // two motors, no angle cube, a rotation, a lighting and a cannon cube
        RobotStandIn robot = new RobotStandIn("MAUNZI", "00:11:22:33:44:77", 1, 2, 6, 7, 10);
        // These statics can be left set by an earlier test, so they are reset before connecting.
        BleManager.receiveCount = 0;
        Arrays.fill(BleManager.receivedFlags, false);
        BleManager.dataReady = false;
        try {
            ble.connect(robot.address);
            assertTrue(PlayTest.await(ready::get, 10000));
            // one packet of the list is not the list; the app listens a moment after the link is
            // up, so the robot repeats it till it is heard
            assertTrue(PlayTest.await(() -> {
                robot.send(new byte[]{0x02, 0x05, 0x01, 0x03});
                // The loop resends until slot 1 reads [3]. A single list packet fills its slot but
                // leaves dataReady false.
                return ble.decodedValues.get(1).equals(Collections.singletonList(3));
            }, 10000));
            assertFalse(BleManager.dataReady);
            // After the app sends "0200", the full list arrives. It replaces slot 1's earlier [3]
            // with an empty list and sets dataReady.
            ble.sendData(PacketBuilder.padPacket("02"));
            // 02 01 02 01 02 0d 01 07 carries the motor slot and, after it, the lighting slot
            assertTrue(PlayTest.await(() -> ble.decodedValues.get(4).equals(Collections.singletonList(10)), 10000));
            assertTrue(BleManager.dataReady);
            List<List<Integer>> cubes = Arrays.asList(Arrays.asList(1, 2), Collections.emptyList(),
                    Collections.singletonList(6), Collections.singletonList(7), Collections.singletonList(10));
            assertEquals(cubes, ble.decodedValues);
            // Lengths per slot follow the list: two motor ids, no angle ids, and one id each in
            // the other three slots.
            assertArrayEquals(new int[]{2, 0, 1, 1, 1}, Arrays.copyOf(BleManager.receivedLengths, 5));

            robot.send(new byte[]{0x02, 0x05, 0x03, 0x03});             // three angle ids announced, one sent
            robot.send(new byte[]{0x02, 0x01, 0x02, 0x01});             // motor part cut short
            robot.send(new byte[]{0x02, 0x03, 0x01, 0x05});             // unknown type
            robot.send(new byte[]{0x02});                               // too short
            robot.send(new byte[]{0x02, 0x11, 0x01, 0x09});             // valid: cannon 9
            // The valid cannon packet is sent last. Waiting for it gives the four bad packets
            // their turn first; afterwards slots 0 to 3 and every length are unchanged, including
            // slot 4's length of 1 now that it holds 9 instead of 10.
            assertTrue(PlayTest.await(() -> ble.decodedValues.get(4).equals(Collections.singletonList(9)), 10000));
            assertEquals(cubes.subList(0, 4), ble.decodedValues.subList(0, 4));
            assertArrayEquals(new int[]{2, 0, 1, 1, 1}, Arrays.copyOf(BleManager.receivedLengths, 5));
        } finally {
            // Freeing the shared manager's link here keeps the next test from starting while still
            // connected.
            ble.disconnect(0);
            PlayTest.await(() -> !BleManager.connected, 5000);
        }
    }

    @Test
    public void eachConnectReportsALostLinkAsOftenAsTheFirst() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager ble = ApplicationManuziLAB.bleManager;
        AtomicBoolean ready = new AtomicBoolean();
        AtomicInteger lost = new AtomicInteger();
        ble.setConnectionFinishedListener(() -> ready.set(true));
        ble.setDisconnectListener(lost::incrementAndGet);
        RobotStandIn robot = new RobotStandIn("MAUNZI", "00:11:22:33:44:78", 1);
        // Holds the number of lost-link reports for each of the two rounds. Equal counts mean the
        // second connect reports the drop neither more nor less often than the first.
        int[] reports = new int[2];
        try {
            for (int i = 0; i < 2; i++) {
                ready.set(false);
                lost.set(0);
                ble.connect(robot.address);
                assertTrue(PlayTest.await(ready::get, 10000));
                // The drop is raised from the robot's GATT shadow, not by the app.
                shadowOf(robot.gatt).notifyDisconnection(robot.address);
                assertTrue(PlayTest.await(() -> lost.get() > 0 && !BleManager.connected, 5000));
                // A plain 300 ms wait, so that any late duplicate report is counted too.
                PlayTest.await(() -> false, 300);   // and any later report
                reports[i] = lost.get();
            }
        } finally {
            ble.disconnect(0);
        }
        assertEquals(reports[0], reports[1]);
    }

    @Test
    public void packetsAreLaidOutPerBlockType() {
        // "02" is padded to "0200", while "22" and "24" stay as given.
        assertEquals("0200", PacketBuilder.padPacket("02"));
        assertEquals("22", PacketBuilder.padPacket("22"));
        assertEquals("24", PacketBuilder.padPacket("24"));

        // Fixing the sequence id makes the first packet's header bytes predictable: 0x2a gives
        // "2a".
        PacketBuilder.sequenceId = 0x2a;
        // 21, then on the first packet only: sequence id, 00, 21; port, section length, cube id,
        // column, (motor: length | 00), field count, type, values
        assertEquals("21" + "2a0021" + "00" + "07" + "01" + "02" + "01" + "03" + "11" + "32" + "e2",
                PacketBuilder.buildPacket("21", "11", 0, 2, 1, 1, 50, 226));              // motor
        // A non-motor block writes 00 where the motor writes its length, and the -1 second value
        // adds no byte. That gives 6 bytes and section length 06, with 226 as e2.
        assertEquals("21" + "01" + "06" + "04" + "03" + "00" + "02" + "14" + "e2",
                PacketBuilder.buildPacket("21", "14", 1, 3, 4, 1, 226, -1));              // angle
        assertEquals("21" + "02" + "06" + "05" + "04" + "00" + "02" + "17" + "1e",
                PacketBuilder.buildPacket("21", "17", 2, 4, 5, 1, 30, -1));               // rotation
        // The type string is copied as given, so upper-case "1B" stays upper-case.
        assertEquals("21" + "03" + "06" + "09" + "05" + "00" + "02" + "1B" + "02",
                PacketBuilder.buildPacket("21", "1B", 3, 5, 9, 0, 2, -1));                // cannon
        // buildPacketExt carries four values, here 2, 0, 0 and 255, written as 02 00 00 ff. That
        // raises the field count to 05 and the section length to 09.
        assertEquals("21" + "2a0021" + "00" + "09" + "07" + "06" + "00" + "05" + "19" + "02" + "00" + "00" + "ff",
                PacketBuilder.buildPacketExt("21", "19", 0, 6, 7, 0, 2, 0, 0, 255));      // lighting, blue
        assertEquals("21" + "04" + "09" + "08" + "07" + "00" + "05" + "19" + "00" + "00" + "00" + "00",
                PacketBuilder.buildPacketExt("21", "19", 4, 7, 8, 0, 0, 0, 0, 0));        // lighting, off
    }
}
