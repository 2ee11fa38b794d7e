/*
 * Plays saved boards on robots from the project list through BlockCodingActivity's Bluetooth
 * panel. openProject saves a board and opens it; robots built by RobotStandIn answer through
 * Robolectric's Bluetooth shadows and record every packet written to them. Tests tap panel
 * buttons, poll views and BlockCodingActivity.playState with await, and compare the recorded
 * packets with PacketBuilder's output. Before each test Bluetooth is on and location granted;
 * after it the shared bleManager is disconnected.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.RobotStandIn;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilab.fitstandmain.ApplicationManuziLAB;
import com.fenritix.maunzi.maunzilab.fitstandmain.ProjectListActivity;
import com.fenritix.maunzi.maunzilab.util.BleManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 10 (connect and play) and 11 (pick a robot), from the project list to the robot. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    // As BlockCodingActivity.saveProject writes it: a motor block in column 0 (first value 30
    // forward, second 50 back) and a red lighting block in column 1, 2 s; rail rows are 80 px apart.
    private static final String MOTOR_AND_LIGHT = "{0=motor_0/0/64/0/88/30/-50, 1=lighting_0/80/144/80/168/true/0&100&50, "
            + "cubeNameInRail=motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2, time=2}";
    // A cannon block (value 2) in column 0, 1 s.
    private static final String ONE_CANNON = "{0=cannon_0/0/64/160/248/2/-1, "
            + "cubeNameInRail=motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2, time=1}";

    /**
     * The Bluetooth and preference state set before each test lives on this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openProject; every tap and visibility check goes through it.
     */
    private BlockCodingActivity coding;

    @Before
    public void bluetoothOnAndLocationGranted() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("permission_chk_pop", true).commit();
    }

    @After
    public void dropAnyLink() throws InterruptedException {
        // The application's bleManager is shared by every test, so a link left up here would carry
        // into the next test.
        ApplicationManuziLAB.bleManager.disconnect(0);
        await(() -> !BleManager.connected, 5000);
    }

    @Test
    public void playConnectsToTheRobotShowsItsCubesSendsTheBoardPlaysAndStops() throws Exception {
        openProject(MOTOR_AND_LIGHT);
        RobotStandIn robot = new RobotStandIn("MAUNZI", "00:11:22:33:44:55", 1, 7);

        // The robot exists before this tap, while the headset is created only once a scan callback
        // is registered below.
        tap(R.id.btn_paly_confirm);
        // another device nearby advertises after the robot
        assertTrue(await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000));
        RobotStandIn headset = new RobotStandIn("Headset", "00:11:22:33:44:66");
        // The connect-confirm button showing marks the end of the search and the connection.
        assertTrue(await(() -> visible(R.id.btn_connect_bluetooth_confirm), 20000));

        // Cube ids 1 and 7 appear as "motor cube" and "lighting cube", in that order.
        assertEquals(Arrays.asList("motor cube", "lighting cube"), cubeTitles());
        // Frames only as the clock moves, so the play takes its seconds.
        ShadowChoreographer.setPaused(true);
        tap(R.id.btn_connect_bluetooth_confirm);
        // At the end the screen stays free while the link waits playTimeoutMs to drop.
        assertTrue(await(() -> BlockCodingActivity.playState == 0, 20000));
        assertTrue(await(() -> BlockCodingActivity.playState == 2, 20000));
        long end = SystemClock.uptimeMillis();
        assertTrue(await(() -> robot.gatt != null && shadowOf(robot.gatt).isClosed(), 20000));
        // At least playTimeoutMs passes between the end of the play and the link closing.
        assertTrue(SystemClock.uptimeMillis() - end >= coding.playTimeoutMs);
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idle();        // the screen takes the dropped link

        // motor: column 0, cube 1, one column (64 px narrowed by the margins: 48 / 80 = 0), its
        // second value 50 first, then the first value 30 sent as 256 - 30; lighting: column 1,
        // cube 7, on, red. The sequence id is 7 + 9.
        PacketBuilder.sequenceId = 7 + 9;
        // The expected order is the list request, the motor and lighting blocks, then 22 and 24.
        // The built packets are lowercased to match the form the robot records.
        List<String> expected = Arrays.asList("0200",
                PacketBuilder.buildPacket("21", "11", 0, 0, 1, 0, 50, 226).toLowerCase(),
                PacketBuilder.buildPacketExt("21", "19", 1, 1, 7, 0, 2, 255, 0, 0).toLowerCase(),
                "22", "24");
        assertEquals(expected, robot.written);
        // The headset was never connected to.
        assertNull(headset.gatt);

        // Play again at once. The first connect's 10 s timeout, at least 2 s old (the program's
        // length), is gone: 9 s into the new search the panel still searches. Cancelled there, the
        // next play connects and plays a second time.
        tap(R.id.btn_paly_confirm);
        // The looper advances 9 s of clock time without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(visible(R.id.lay_bluetooth));
        assertFalse(visible(R.id.alert_none_maunzi));
        tap(R.id.btn_bluetooth_connecting_cancel);
        tap(R.id.btn_paly_confirm);
        assertTrue(await(() -> visible(R.id.btn_connect_bluetooth_confirm), 20000));
        tap(R.id.btn_connect_bluetooth_confirm);
        // The second play writes the same five packets again, which doubles the count.
        assertTrue(await(() -> robot.written.size() == 2 * expected.size(), 20000));
    }

    @Test
    public void stopSendsTheStopPacketAndDropsTheLinkAfterTheWaitWithTheScreenFree() throws Exception {
        openProject(MOTOR_AND_LIGHT);
        RobotStandIn robot = new RobotStandIn("MAUNZI", "00:11:22:33:44:55", 1, 7);
        ShadowChoreographer.setPaused(true);
        tap(R.id.btn_paly_confirm);
        assertTrue(await(() -> visible(R.id.btn_connect_bluetooth_confirm), 20000));
        tap(R.id.btn_connect_bluetooth_confirm);
        assertTrue(await(() -> BlockCodingActivity.playState == 0, 20000));

        tap(R.id.btn_paly_confirm);
        long stop = SystemClock.uptimeMillis();
        assertEquals(2, BlockCodingActivity.playState);
        assertTrue(await(() -> shadowOf(robot.gatt).isClosed(), 20000));
        assertTrue(SystemClock.uptimeMillis() - stop >= coding.playTimeoutMs);
        assertEquals(Arrays.asList("22", "24"), robot.written.subList(robot.written.size() - 2, robot.written.size()));
    }

    @Test
    public void playAsksToTurnBluetoothOnThenForLocation() throws Exception {
        openProject(ONE_CANNON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        tap(R.id.btn_paly_confirm);
        ShadowActivity.IntentForResult enable = shadowOf(coding).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tap(R.id.btn_paly_confirm);
        ShadowActivity.PermissionsRequest location = shadowOf(coding).getLastRequestedPermission();
        assertEquals(10000, location.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, location.requestedPermissions);
        assertFalse(visible(R.id.lay_bluetooth));
    }

    @Test
    public void noRobotShowsTheNoneFoundNoticeAndClosesThePanel() throws Exception {
        openProject(ONE_CANNON);

        tap(R.id.btn_paly_confirm);
        assertTrue(visible(R.id.lay_bluetooth));
        assertTrue(await(() -> visible(R.id.alert_none_maunzi), 20000));
        assertEquals(coding.getString(R.string.ble_none_found), ((TextView) coding.findViewById(R.id.alert_none_maunzi)).getText().toString());

        assertTrue(await(() -> !visible(R.id.alert_none_maunzi), 5000));
        assertFalse(visible(R.id.lay_bluetooth));
        assertTrue(BlockCodingActivity.actionBar.isShowing());
    }

    @Test
    public void twoRobotsArePickedFromTheListRememberedAndReconnectedFromTheLastRobotPanel() throws Exception {
        RobotStandIn maunzi = new RobotStandIn("MAUNZI", "00:11:22:33:44:01", 1);
        RobotStandIn other = new RobotStandIn("MZA1B2C3D4E5F", "00:11:22:33:44:02", 3, 9);
        openProject(ONE_CANNON);

        tap(R.id.btn_paly_confirm);
        RecyclerView list = coding.findViewById(R.id.list_window);
        assertTrue(await(() -> visible(R.id.lay_scanlist) && list.getChildCount() == 2, 20000));
        List<String> names = new ArrayList<>();
        View chosen = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.txt_window_name)).getText().toString();
            names.add(name);
            if (name.equals("MZA1B2C3D4E5F")) chosen = list.getChildAt(i);
        }
        // Sorted before comparing, so the order of the rows does not matter.
        names.sort(null);
        assertEquals(Arrays.asList("MAUNZI", "MZA1B2C3D4E5F"), names);

        chosen.performClick();
        tap(R.id.btn_use);
        assertTrue(await(() -> visible(R.id.btn_connect_bluetooth_confirm), 20000));
        assertEquals(Arrays.asList("angle cube", "cannon cube"), cubeTitles());
        assertEquals("MZA1B2C3D4E5F/00:11:22:33:44:02",
                PreferenceManager.getDefaultSharedPreferences(app).getString("last_window", ""));
        assertFalse(visible(R.id.lay_scanlist));

        // play it through; the link drops at the end
        tap(R.id.btn_connect_bluetooth_confirm);
        assertTrue(await(() -> shadowOf(other.gatt).isClosed(), 20000));
        shadowOf(Looper.getMainLooper()).idle();        // the screen takes the dropped link

        // next play: the last-robot panel offers the remembered robot
        tap(R.id.btn_paly_confirm);
        assertTrue(await(() -> visible(R.id.lay_lastwindow), 20000));
        // The stored name is shown with spaces after 2, 5, 7 and 9 characters: MZ, A1B, 2C, 3D,
        // 4E5F.
        assertEquals("MZ A1B 2C 3D 4E5F", ((TextView) coding.findViewById(R.id.txt_last_window)).getText().toString());
        tap(R.id.btn_ok);
        assertTrue(await(() -> visible(R.id.btn_connect_bluetooth_confirm), 20000));
        assertTrue(shadowOf(other.gatt).isConnected());
        assertEquals(Arrays.asList("angle cube", "cannon cube"), cubeTitles());
        // One "0200" list request is sent per connect, so there are two.
        assertEquals(2, other.written.stream().filter("0200"::equals).count());
        // The first robot was never connected to.
        assertNull(maunzi.gatt);
    }

    private void openProject(String saved) throws Exception {
        ProjectListActivity projects = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        // A project is added first. The board string then goes under key "0", and the first menu
        // entry opens it.
        projects.findViewById(R.id.btn_project_add).performClick();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("0", saved).commit();
        ((ViewGroup) projects.findViewById(R.id.lay_menu)).getChildAt(0).performClick();
        Intent open = shadowOf(projects).getNextStartedActivity();
        // The board opens with the list's own Intent, as the list would start it.
        coding = Robolectric.buildActivity(BlockCodingActivity.class, open).setup().get();
        // restoreProject shows the save button once the saved blocks are placed
        assertTrue(await(() -> visible(R.id.btn_save_project), 5000));
    }

    private void tap(int id) {
        coding.findViewById(id).performClick();
    }

    private boolean visible(int id) {
        return coding.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> cubeTitles() {
        // In each connected-cube entry the title is child 1.
        List<String> titles = new ArrayList<>();
        ViewGroup row = coding.findViewById(R.id.lay_connected_cubes_up);
        for (int i = 0; i < row.getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return titles;
    }

    // The library works on its own threads; what the app sees arrives on the main looper.
    static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        // Polls every 10 ms, each time idling 10 ms of the main looper and sleeping 10 ms of real
        // time. After ms of wall time it returns false instead of throwing, so callers wrap it in
        // assertTrue, and await(() -> false, n) serves as a plain wait.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }
}
