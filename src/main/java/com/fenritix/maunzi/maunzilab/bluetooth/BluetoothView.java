/*
 * Drives the robot connection panel: it scans over Bluetooth LE for devices named MAUNZI or
 * starting with MZ, connects to one, asks it for its cube list and shows the reported cubes, then
 * turns the blocks on the coding board into packets and sends them. startBluetooth starts a pass.
 * The scan callback, a 10 s scan timeout and a 100 ms poll timer then decide whether to connect,
 * hand off to another panel or show an error layer, and connectDevice posts the connect, which
 * arms a 10 s connect timeout. When the BleManager reports the connection finished, getCubeList
 * sends a request packet and 2.5 s later draws the cubes if the manager's data is ready. The
 * confirm button runs sendSelectedCubes and then fades the panel out and starts playback, while
 * finishBleView stops scanning, disconnects and removes the pending scan, connect, timeout and
 * cube-list callbacks. setMaunziBle must be called before startBluetooth or any button, since the
 * BLE calls here go through that field.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockMover;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockView;
import com.fenritix.maunzi.maunzilab.fitstandmain.FrameAnimator;
import com.fenritix.maunzi.maunzilab.util.BleManager;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothView extends RelativeLayout  {

    /**
     * Maps each matching device address to its advertised name for the current pass.
     * startBluetooth clears it so each pass counts devices afresh, and the scan callback uses it
     * to ignore repeated reports of one device.
     */
    HashMap<String, String> deviceNames;
    /**
     * Address the next connect uses. The scan callback and connectDevice write it; connectRunnable
     * and the mode-1 connect paths read it.
     */
    String deviceAddress;
    /**
     * Chosen by startBluetooth. 1 counts devices and hands off when two are found, 2 connects to
     * the stored last address, and any other value connects to the first matching device.
     */
    public int connectMode;

    // bluetooth services
    BleManager maunziBle;
    ScanCallback scanCallback;

    /**
     * Per-type counters, in getCubeTypeName's index order, that createCubeView increments for the
     * selected and unselected rows. getCubeList resets both before each redraw.
     */
    int[] countListCubeUp;
    int[] countListCubeDown;
    /**
     * Distinct matching devices seen this pass. It is counted only in mode 1, so the scan timer's
     * auto-connect, which needs a count of exactly 1, can only fire in that mode.
     */
    int scanWinCnt = 0;
    /**
     * Cleared after the mode-1 handoff to another panel so that later devices in the same scan
     * don't repeat it. startBluetooth sets it back.
     */
    boolean scanActive = true;

    DeviceInfoCallback deviceInfoCallback;
    DisconnectCallback disconnectCallback;

    /**
     * Created on the first scan and reused afterwards, so removeCallbacks here and in
     * finishBleView can cancel the pending scanWinTimeout.
     */
    public Handler scanWinHandler;
    /**
     * Fires 10 s after a scan starts. It stops the scan and drops any connection attempt. In mode
     * 1 it shows layer 5 if no matching device was found, or connects if exactly one was found.
     * Two or more devices never reach here, because the scan callback removes this runnable when
     * the second device appears; in other modes it removes it when the first device appears.
     */
    final Runnable scanWinTimeout = new Runnable() {
        @Override
        public void run() {
            maunziBle.stopScan();
            maunziBle.disconnect(888);
            if (connectMode == 1){
                MaunziLogger.logInfo("startBluetooth scanWinCnt:"+scanWinCnt);
                if (scanWinCnt < 1){
                    BlockCodingActivity.setVisibleLayView(5);
                } else if (scanWinCnt == 1){
                    connectDevice(deviceAddress,"4");
                }

            } else {
                MaunziLogger.logInfo("startBleRun");
                BlockCodingActivity.setVisibleLayView(6);
            }


        }
    };

    /**
     * Created lazily by the first connect. Its 10 s runnable shows layer 7 if BleManager still
     * reports no connection.
     */
    Handler connectTimeoutHandler;
    final Runnable connectTimeoutRunnable = () -> onConnectTimeout();

    Handler handler;
    /**
     * Connects to the deviceAddress field, which connectDevice sets to the address it is given.
     */
    final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            maunziBle.connect(deviceAddress);
            // A timeout left from an earlier connect is dropped, so only the latest attempt's 10 s
            // window counts.
            if (connectTimeoutHandler == null){
                connectTimeoutHandler = new Handler();
            } else {
                connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
            }
            connectTimeoutHandler.postDelayed(connectTimeoutRunnable, 10000);

        }
    };

    /**
     * Block tags that sendSelectedCubes turns into packets. initSupportedTypes fills it with the
     * five cube types.
     */
    ArrayList<String> supportedTypes;

    /**
     * One handler and one runnable are reused across calls, so getCubeList can cancel a pending
     * redraw before posting a new one.
     */
    private Handler cubeListHandler;
    private Runnable cubeListRunnable;

    /**
     * Static, so it holds the cancel button of whichever BluetoothView ran init last.
     */
    public static Button cancelButton;

    /**
     * Frame animation shown while connecting. startBluetooth starts it; it stops once the cubes
     * are listed or the view is finished.
     */
    private PowerImageHelper powerImageHelper;

    public BluetoothView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    // Disconnect
    private class DisconnectCallback implements BleManager.DisconnectListener {

        @Override
        public void onDisconnect() {
            MaunziLogger.logInfo("BluetoothView callbackOnDisconnect");
            // Switches to the activity's UI thread before changing layers, since Android view
            // changes must run there.
            BlockCodingActivity.instance.runOnUiThread(() -> BlockCodingActivity.setVisibleLayView(4));
        }
    }

    private class PowerImageHelper extends FrameAnimator {

        @Override
        public String frameName(int count) {
            // Frame names count from 1 with four digits: count 0 gives "power_custom0001" and
            // count 20 gives "power_custom0021".
            return String.format(Locale.ENGLISH, "%s%04d", "power_custom", count+1);
        }

        @Override
        public boolean isFrozen() {
            return false;
        }
    }


    // Connect lister
    private class DeviceInfoCallback implements BleManager.ConnectionFinishedListener {
        @Override
        public void onConnectionFinished() {
            MaunziLogger.logInfo("onDeviceInfoAvailable");
            // This connect has succeeded, so its timeout must not fire during a later one.
            connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
            getCubeList();
        }
    }

    // Scan lister
    private class ScanCallback implements BleManager.ScanResultListener{
        @Override
        public void onScanResult(com.polidea.rxandroidble2.scan.ScanResult scanResult) {
            // Devices that advertise no name are dropped before any counting.
            if (scanResult.getBleDevice().getName() == null) {
                return;
            }
            String deviceName = scanResult.getBleDevice().getName();
            MaunziLogger.logInfo("blueToothView scan callback:" + deviceName + ", "+scanResult.getBleDevice().getMacAddress());
            // The name test ignores case: "maunzi" and "Mz-Robot" both match, while "MAZE" does
            // not.
            if (deviceName.equalsIgnoreCase("MAUNZI") || deviceName.regionMatches(true, 0, "MZ", 0, 2)){
                // Of the scan results only a matching device sets the field: the latest reported robot.
                deviceAddress = scanResult.getBleDevice().getMacAddress();
                // deviceAddress is assigned before this check, so a repeated report of an
                // already-seen device still becomes the connect target, although it is not counted
                // again.
                if (deviceNames.get(deviceAddress) != null){
                    return;
                }
                deviceNames.put(deviceAddress, deviceName);

                if (connectMode == 1){
                    MaunziLogger.logInfo("WindowScanCallback scanWinCnt:"+scanWinCnt);
                    scanWinCnt = scanWinCnt + 1;
                    //2개이상 연결이면 pass
                    if (scanWinCnt > 1 && scanActive){
                        maunziBle.stopScan();
                        scanWinHandler.removeCallbacks(scanWinTimeout);
                        // Closed before the next panel opens, because finishBleView stops any scan,
                        // the scan list's own included. It does not touch scanActive.
                        finishBleView(false);
                        // The stored "last_window" value picks the next panel: an empty value
                        // opens the scan list, and anything else offers the last window.
                        SharedPreferences share = BlockCodingActivity.instance.getDefaultPrefs();
                        String lastAddr = share.getString("last_window","");
                        if (lastAddr.equalsIgnoreCase("")){
                            BlockCodingActivity.scanListView.startScanList();
                        } else {
                            BlockCodingActivity.lastWindowView.showLastWindow();
                        }
                        scanActive = false;
                    }
                } else {
                    // Every other mode stops at the first new matching device and cancels the 10 s
                    // scan timeout before connecting.
                    maunziBle.stopScan();
                    scanWinHandler.removeCallbacks(scanWinTimeout);
                    if (connectMode==2) {
                        SharedPreferences share = BlockCodingActivity.instance.getDefaultPrefs();
                        String lastAddr = share.getString("last_window","");
                        // Mode 2 ignores the device just found and connects to the second
                        // "/"-separated part of "last_window". A stored value without "/" makes
                        // index 1 throw.
                        connectDevice(lastAddr.split("/")[1], "7");
                    } else {
                        connectDevice(deviceAddress, "6");
                    }

                }
            }

        }
    }

    /**
     * Runs 10 s after connectRunnable. If BleManager.connected is still false it shows layer 7;
     * otherwise it does nothing.
     */
    private void onConnectTimeout(){
        if (!BleManager.connected){
            BlockCodingActivity.setVisibleLayView(7);
        }
    }

    /**
     * Per-block length that sendSelectedCubes adds into sequenceCnt: 9 for lighting, 7 for motor
     * and 6 for every other tag. The switch always overwrites the starting 9.
     */
    public static int getSecLength(String tag){
        MaunziLogger.logInfo("getSecLength type:"+tag);
        int secLength = 9;
        switch (tag){
            case "lighting":
                secLength = 9;
                break;
            case "motor":
                secLength = 7;
                break;
            default:
                secLength = 6;
                break;
        }
        return secLength;
    }

    /**
     * Code string that leads each block's packet fields. Any tag outside the five cube types gives
     * "".
     */
    String getCubeCode(String tag){
        String result = "";
        switch (tag){
            case "motor" :
                result = "11";
                break;
            case "angle":
                result = "14";
                break;
            case "rotation":
                result = "17";
                break;
            case "lighting":
                result = "19";
                break;
            case "cannon":
                result = "1B";
                break;
        }
        return result;
    }

    /**
     * Builds the value fields of a block's packet as "/"-joined text: two fields for motor,
     * cannon, angle and rotation, four for lighting, and "" for any other tag. This count is what
     * makes a packet six or eight fields long in sendSelectedCubes.
     */
    String getCubeValue(String tag, BlockView blockView){
        String result = "";
        switch (tag){
            case "cannon":
                // The number shown on the block, followed by a fixed "/-1" that fills the second
                // field.
                result = ((TextView)blockView.findViewById(R.id.tv_block_1)).getText().toString()+"/-1";

                break;
            case "motor" :
                int value1 = Integer.parseInt(((TextView)blockView.findViewById(R.id.tv_block_1)).getText().toString());
                int value2 = Integer.parseInt(((TextView)blockView.findViewById(R.id.tv_block_2)).getText().toString());
                int direct1 = (int)((ImageView)blockView.findViewById(R.id.img_block_1)).getRotation();
                int direct2 = (int)((ImageView)blockView.findViewById(R.id.img_block_2)).getRotation();
                // A direction image turned 180 degrees stores the value as 256 minus it, so 30
                // becomes 226.
                value1 = direct1 == 180 ? 256-value1 : value1;
                value2 = direct2 == 180 ? 256-value2 : value2;
                // The second block value comes first: tv_block_2's value, then tv_block_1's.
                result = value2+"/"+value1;

                break;
            case "angle":
            case "rotation":
                int value = Integer.parseInt(((TextView)blockView.findViewById(R.id.tv_block_1)).getText().toString());
                int dirct = (int)((ImageView)blockView.findViewById(R.id.img_block_1)).getRotation();
                // Here the reversed direction is a -90 rotation, and 0 stays 0 rather than
                // becoming 256. For example, 45 turned -90 is sent as 211.
                value = dirct == -90 && value != 0 ? 256-value : value;
                result = value+"/-1";

                break;
            case "lighting":
                BlockMover controller = blockView.controller;
                boolean isOn = controller.lightOn;
                int state = isOn ?  1 : 0;
                // When the light is on, the color comes from the controller's "h&s&l" string, with
                // saturation and lightness in percent. "120&100&50" gives h 120, s 1.0 and l 0.5,
                // which HSLToColor turns into 0/255/0, sent as "2/0/255/0".
                if (state == 1){
                    int red = 255;
                    int green = 255;
                    int blue = 255;
                    float[] hsl = {0,0,0};
                    String hslStr = controller.hsl;
                    if (hslStr != ""){
                        String[] hsls = hslStr.split("&");
                        MaunziLogger.logInfo("BluetoothView getData hslStr" + hsls);
                        // A string with fewer than three parts is treated as all zeros, which
                        // gives black.
                        if (hsls.length < 3) {
                            hsls = new String[]{"0", "0", "0"};
                        }
                        float h = Float.parseFloat(hsls[0]);
                        float s = Float.parseFloat(hsls[1])/100;
                        float l = Float.parseFloat(hsls[2])/100;
                        hsl = new float[]{h, s, l};
                    }
                    // HSL zeros give black, and the 255 starting values are always replaced by
                    // this color.
                    int color = ColorUtils.HSLToColor(hsl);
                    red = Color.red(color);
                    green = Color.green(color);
                    blue = Color.blue(color);
                    result = "2/"+red+"/"+green+"/"+blue;
                } else {
                    // Off sends "0/0/0/0": four fields, like the on case, so lighting packets keep
                    // eight fields either way.
                    result = state + "/0/0/0";
                }

                break;
        }
        return result;
    }

    //idx 0:motor, 1:angle, 2:rotation, 3:lighting, 4:cannon
    int[] typeCounts = {0,0,0,0,0};

    /**
     * Stores the block number from a tag like "motor_1" in the type's typeCounts slot. Each call
     * overwrites, so the slot holds the number of the last block of that type seen; unknown tags
     * change nothing.
     */
    void recordTypeCount(String tag, int tag2_num){
        switch (tag){
            case "motor":
                typeCounts[0] = tag2_num;
                break;
            case "angle":
                typeCounts[1] = tag2_num;
                break;
            case "rotation":
                typeCounts[2] = tag2_num;
                break;
            case "lighting":
                typeCounts[3] = tag2_num;
                break;
            case "cannon":
                typeCounts[4] = tag2_num;

        }
    }

    /**
     * Filled by sendSelectedCubes with "tag/cubeId" entries such as "motor_0/1", one per distinct
     * pair, compared ignoring case.
     */
    public ArrayList<String> selectedCubes;

    /**
     * Index order 0–4 matches BleManager.receivedLengths and decodedValues as read in
     * createCubeView and getCubeList. Any other number gives "".
     */
    String getCubeTypeName(int cubeType){
        String result = "";
        switch (cubeType){
            case 0:
                result = "motor";
                break;
            case 1:
                result = "angle";
                break;
            case 2:
                result = "rotation";
                break;
            case 3:
                result = "lighting";
                break;
            case 4:
                result = "cannon";
                break;
        }
        return result;
    }

    /**
     * Builds one 140 dp column with the type icon over a title. isSelected picks the "_o" or "_n"
     * icon. abCnt is the cube's position within its type in the manager's decoded id list, and it
     * decides the letter in the title.
     */
    LinearLayout createCubeView(boolean isSelected, String cubeName, String type, int abCnt){

        LinearLayout layout = new LinearLayout(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, this.getResources().getDisplayMetrics()), LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(10,10,10,10);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(RelativeLayout.CENTER_IN_PARENT);

        ImageView imgIcon = new ImageView(this.getContext());
        LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsImg.gravity = Gravity.CENTER;
        paramsImg.setMargins(0,0,0,20);
        imgIcon.setLayoutParams(paramsImg);

        // "down" counts separately, any other type counts with "up"
        int[] cubeCnt = type.equalsIgnoreCase("up") || !type.equalsIgnoreCase("down") ? countListCubeUp : countListCubeDown;

        int typeCnt = 0;
        int typeAbCnt = 0;

        switch (cubeName) {
            case "motor":
                imgIcon.setBackgroundResource(isSelected ? R.drawable.icon_cuberail_motor_o : R.drawable.icon_cuberail_motor_n);
                // typeCnt is how many cubes of this type the device reported. typeAbCnt only feeds
                // the log below.
                typeCnt = BleManager.receivedLengths[0];
                cubeCnt[0]++;
                typeAbCnt = cubeCnt[0];
                break;
            case "angle":
                imgIcon.setBackgroundResource(isSelected ? R.drawable.icon_cuberail_angle_o : R.drawable.icon_cuberail_angle_n);
                typeCnt = BleManager.receivedLengths[1];
                cubeCnt[1]++;
                typeAbCnt = cubeCnt[1];
                break;
            case "rotation":
                imgIcon.setBackgroundResource(isSelected ? R.drawable.icon_cuberail_rotation_o : R.drawable.icon_cuberail_rotation_n);
                typeCnt = BleManager.receivedLengths[2];
                cubeCnt[2]++;
                typeAbCnt = cubeCnt[2];
                break;
            case "lighting":
                imgIcon.setBackgroundResource(isSelected ? R.drawable.icon_cuberail_lighting_o : R.drawable.icon_cuberail_lighting_n);
                typeCnt = BleManager.receivedLengths[3];
                cubeCnt[3]++;
                typeAbCnt = cubeCnt[3];
                break;
            case "cannon":
                imgIcon.setBackgroundResource(isSelected ? R.drawable.icon_cuberail_cannon_o : R.drawable.icon_cuberail_cannon_n);
                typeCnt = BleManager.receivedLengths[4];
                cubeCnt[4]++;
                typeAbCnt = cubeCnt[4];
                break;
            default:
                break;
        }

        String ab = "";
        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(),  "Anton-Regular.ttf");

        TextView titleText = new TextView(getContext());
        titleText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics())));
        titleText.setBackgroundResource(R.drawable.roundbox_bg_full_db);
        titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);


        MaunziLogger.logInfo(String.format("type:%s, cubeName:%s, abCnt:%d", type, cubeName, typeAbCnt));

        // Each type owns a range of ids starting at tag: motor 1, angle 3, rotation 5, lighting 7
        // and cannon 9.
        int tag = -1;
        int typeIndex = -1;
        if (cubeName.equalsIgnoreCase("motor")){
            tag = 1;
            typeIndex = 0;
        } else if (cubeName.equalsIgnoreCase("angle")) {
            tag = 3;
            typeIndex = 1;
        } else if (cubeName.equalsIgnoreCase("rotation")) {
            tag = 5;
            typeIndex = 2;
        } else if (cubeName.equalsIgnoreCase("lighting")) {
            tag = 7;
            typeIndex = 3;
        } else if (cubeName.equalsIgnoreCase("cannon")) {
            tag = 9;
            typeIndex = 4;
        }

        int cubeId = 0;
        int result=0;

        // cubeName must be one of the five known types. Otherwise typeIndex stays -1 and get(-1)
        // throws. abCnt must also be below the number of ids reported for the type.
        cubeId = maunziBle.decodedValues.get(typeIndex).get(abCnt);
        // result is the id's position inside its type's range. Lighting id 8 gives 8 - 6 = 2 and
        // so " B"; an id of 0 or below leaves result 0 and no letter.
        if (cubeId > 0){
            result = cubeId - (tag-1);
        }
        switch (result){
            case 1:
                ab = " A";
                break;
            case 2:
                ab = " B";
                break;
            case 3:
                ab = " C";
                break;
            case 4:
                ab = " D";
                break;
            case 5:
                ab = " E";
                break;
            case 6:
                ab = " F";
                break;
            default:
                ab = "";
                break;
        }
        MaunziLogger.logInfo(String.format("cubeCnt:%d", typeCnt));
        // The letter is shown only when more than one cube of the type was reported, so a single
        // motor reads "motor cube".
        String cubeText = typeCnt > 1 ? cubeName+" cube"+ab : cubeName+" cube";
        titleText.setText(cubeText);

        titleText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        titleText.setGravity(RelativeLayout.CENTER_IN_PARENT);
        titleText.setPadding(0,4,0,0);
        titleText.setTypeface(custom_font);

        layout.addView(imgIcon);
        layout.addView(titleText);

        return layout;
    }

    /**
     * Adds CENTER_IN_PARENT to the two row containers so the rows sit centered once cubes are
     * added.
     */
    public void centerCubeLayouts(){
        View layoutArea = findViewById(R.id.lay_connected_cubes_down_base);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutArea.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        layoutArea = findViewById(R.id.rel_connected_cubes_up_base);
        params = (RelativeLayout.LayoutParams) layoutArea.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutArea.setLayoutParams(params);

    }

    /**
     * Milliseconds counted by the scan timer task and reset by startScanTimer. The task writes it
     * on the Timer's own thread.
     */
    private int elapsedMs = 0;

    /**
     * Sends the cube-list request and schedules one check 2.5 s later. Calling it again cancels a
     * pending check first, so only the latest request leads to a redraw. If BleManager.dataReady
     * is still false at that check, nothing is drawn and no further check is posted.
     */
    private void getCubeList(){
        MaunziLogger.logInfo("getCubeList");

        if (cubeListHandler == null) {
            cubeListHandler = new Handler();
        } else {
            cubeListHandler.removeCallbacks(cubeListRunnable);
        }

        if (cubeListRunnable == null){
            cubeListRunnable = new Runnable() {
                @Override
                public void run() {

                    if (BleManager.dataReady){
                        int[] typeCnts = BleManager.receivedLengths;
                        findViewById(R.id.lay_connected_cubes_up).setVisibility(View.GONE);
                        findViewById(R.id.lay_connected_cubes_up2).setVisibility(View.GONE);
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_up)).removeAllViews();
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_up2)).removeAllViews();
                        findViewById(R.id.lay_connected_cubes_down).setVisibility(View.GONE);
                        findViewById(R.id.lay_connected_cubes_down2).setVisibility(View.GONE);
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_down)).removeAllViews();
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_down2)).removeAllViews();
                        countListCubeUp = new int[]{0,0,0,0,0};
                        countListCubeDown = new int[]{0,0,0,0,0};
                        MaunziLogger.logInfo("countListCube : " + Arrays.toString(typeCnts));

                        int totCnt = 0;
                        LinearLayout layout;

                        // Cubes are laid out in type order. The first four overall go into the
                        // first up/down row pair and every later one into the second pair, each
                        // shown once selected in an up row and once unselected in a down row. For
                        // example, three motors and two lights put the motors and the first light
                        // in the first rows and the second light in the second.
                        for (int i = 0; i < typeCnts.length; i++){
                            if (typeCnts[i] == 0) {continue;}

                            MaunziLogger.logInfo("countListCube["+i+"]: name:"+getCubeTypeName(i)+", count:"+typeCnts[i]);
                            int abCnt = 0;
                            for (int j = 0; j < typeCnts[i]; j++){
                                totCnt++;
                                if (totCnt < 5){
                                    findViewById(R.id.lay_connected_cubes_up).setVisibility(View.VISIBLE);
                                    findViewById(R.id.lay_connected_cubes_down).setVisibility(View.VISIBLE);
                                    // j is the cube's index within its type, which createCubeView
                                    // uses to pick the reported id.
                                    abCnt = j;
                                    layout = ((LinearLayout)findViewById(R.id.lay_connected_cubes_up));
                                    layout.addView(createCubeView(true, getCubeTypeName(i), "up", abCnt));
                                    layout = ((LinearLayout)findViewById(R.id.lay_connected_cubes_down));
                                    layout.addView(createCubeView(false, getCubeTypeName(i), "down", abCnt));
                                } else {
                                    findViewById(R.id.lay_connected_cubes_up2).setVisibility(View.VISIBLE);
                                    findViewById(R.id.lay_connected_cubes_down2).setVisibility(View.VISIBLE);
                                    abCnt = j;
                                    layout = (LinearLayout)findViewById(R.id.lay_connected_cubes_up2);
                                    layout.addView(createCubeView(true, getCubeTypeName(i), "up", abCnt));
                                    layout = (LinearLayout)findViewById(R.id.lay_connected_cubes_down2);
                                    layout.addView(createCubeView(false, getCubeTypeName(i), "down", abCnt));
                                }

                            }
                        }

                        centerCubeLayouts();

                        // show & hide layout
                        ((LinearLayout) findViewById(R.id.lay_connect_bluetooth_ing)).setVisibility(View.INVISIBLE);
                        // After a successful list, the cube list with reconnect and confirm
                        // buttons replaces the connecting panel and its animation.
                        powerImageHelper.stopTimer();
                        ((LinearLayout) findViewById(R.id.lay_connected_bluetoothe_cubes)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.btn_bluetooth_connecting_cancel)).setVisibility(View.INVISIBLE);
                        ((Button) findViewById(R.id.btn_bluetooth_reconnect)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.btn_connect_bluetooth_confirm)).setVisibility(View.VISIBLE);
                    }
                }
            };
        }

        try {
            // Sleeps 500 ms on the calling thread before sending the request packet. The redraw is
            // then posted 2.5 s later, so drawing starts about 3 s after the call.
            Thread.sleep(500);
            maunziBle.sendData(PacketBuilder.padPacket("02"));
            int delay = 2500;
            cubeListHandler.postDelayed(cubeListRunnable, delay);
        } catch (InterruptedException e) {
            MaunziLogger.logException(e);
        }
    }

    /**
     * Inflates the layout and wires the three buttons to one listener. connectMode starts at 0.
     * maunziBle is not set here, so setMaunziBle must follow before any BLE use.
     */
    void init(Context context) {
        inflate(context, R.layout.activity_bluetooth, this);

        connectMode = 0;

        scanCallback = new ScanCallback();

        deviceNames = new HashMap<>();

        cancelButton = (Button) findViewById(R.id.btn_bluetooth_connecting_cancel);

        final ButtonClickListener buttonClickListener = new ButtonClickListener();
        findViewById(R.id.btn_bluetooth_connecting_cancel).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_bluetooth_reconnect).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_connect_bluetooth_confirm).setOnClickListener(buttonClickListener);

        initSupportedTypes();

        powerImageHelper = new PowerImageHelper();
        powerImageHelper.setup(context, (ImageView) findViewById(R.id.img_custom_power), 21, 0, 125);

        // A no-argument Handler binds to the looper of the thread running the constructor.
        // connectDevice posts connectRunnable through it.
        handler = new Handler();
    }

    private class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_bluetooth_connecting_cancel:
                    MaunziLogger.logInfo("btn_bluetooth_connecting_cancel");
                    // true shows the action bar again after the view is hidden.
                    finishBleView(true);

                    break;
                case R.id.btn_bluetooth_reconnect:
                    findViewById(R.id.lay_connected_cubes_up).setVisibility(View.GONE);
                    findViewById(R.id.lay_connected_cubes_up2).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_up)).removeAllViews();
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_up2)).removeAllViews();
                    findViewById(R.id.lay_connected_cubes_down).setVisibility(View.GONE);
                    findViewById(R.id.lay_connected_cubes_down2).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_down)).removeAllViews();
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_down2)).removeAllViews();
                    // Mode 0 rescans and connects to the first matching device. If a connection is
                    // still open, it just asks for the cube list again.
                    startBluetooth(0);

                    break;
                case R.id.btn_connect_bluetooth_confirm:

                    // On false the warning has already been shown, so the buttons stay as they
                    // are.
                    boolean result = sendSelectedCubes();
                    if (!result){
                        return;
                    }

                    ((Button) findViewById(R.id.btn_bluetooth_reconnect)).setVisibility(View.INVISIBLE);
                    ((Button) findViewById(R.id.btn_connect_bluetooth_confirm)).setVisibility(View.INVISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0f);
                    alphaAnimation.setDuration(1500);
                    // setFillAfter keeps the faded state after the 1.5 s fade.
                    alphaAnimation.setFillAfter(true);

                    ((RelativeLayout)findViewById(R.id.rel_connected_cubes_up_base)).startAnimation(alphaAnimation);
                    ((LinearLayout)findViewById(R.id.lay_button_bluetooth)).startAnimation(alphaAnimation);

                    // After 2.5 s the view is hidden, the action bar and block icons are restored,
                    // and playback starts by clicking the play confirm button.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0f);
                            ((RelativeLayout)findViewById(R.id.rel_connected_cubes_up_base)).startAnimation(alphaAnimation);
                            ((LinearLayout)findViewById(R.id.lay_button_bluetooth)).startAnimation(alphaAnimation);
                            setVisibility(View.INVISIBLE);
                            BlockCodingActivity.actionBar.show();
                            BlockCodingActivity.updateBlockIcons(true);
                            BlockCodingActivity.playStopLayout.findViewById(R.id.btn_paly_confirm).performClick();
                        }
                    }, 2500);

                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Turns each supported block on the board into one packet and sends the packets in column
     * order. It walks columns 0–29 and, for each, the board children whose x divided by the block
     * width falls in that column, so blocks go left to right and in child order within a column;
     * blocks past column 29 are never sent. It returns false after showing a warning when no block
     * maps to a connected cube.
     */
    private boolean sendSelectedCubes(){
        selectedCubes = new ArrayList<>();
        ArrayList<String> sendList = new ArrayList<String>();
        int sequenceCnt = 0;

        int maxCnt = 30;
        for(int i = 0; i < maxCnt; i++){
            for(int j = 0; j < BlockCodingActivity.boardLayout.getChildCount(); j++){
                if(BlockCodingActivity.boardLayout.getChildAt(j) != null && BlockCodingActivity.boardLayout.getChildAt(j).getTag() != null){
                    int cubeId = -1;
                    // cube tag
                    String tag = BlockCodingActivity.boardLayout.getChildAt(j).getTag().toString().split("_")[0];
                    String tag2 = BlockCodingActivity.boardLayout.getChildAt(j).getTag().toString().split("_")[1];
                    // This runs on every column pass, not only the one matching the block.
                    recordTypeCount(tag, Integer.parseInt(tag2));
                    // blockView
                    if (!supportedTypes.contains(tag)) {
                        continue;
                    }
                    BlockView blockView = (BlockView)BlockCodingActivity.boardLayout.getChildAt(j);
                    int blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                    // Integer division: a block at x 250 with a block width of 100 is in column 2.
                    int pointX = (int)(blockView.getX() / blockWidth);
                    // calc draw cube
                    if (i == pointX){
                        int cubeIdx = Integer.parseInt(tag2);
                        int idChk = -1;
                        int idIdx = -1;
                        if (tag.equalsIgnoreCase("motor")) {
                            // Block number 0 expects the type's first id and 1 the second. Any
                            // other number expects -1, which no reported id matches.
                            idChk = cubeIdx == 0 ? 1 : cubeIdx == 1 ? 2 : -1;
                            idIdx = 0;
                        } else if (tag.equalsIgnoreCase("angle")){
                            idChk = cubeIdx == 0 ? 3 : cubeIdx == 1 ? 4 : -1;
                            idIdx = 1;
                        } else if (tag.equalsIgnoreCase("rotation")){
                            idChk = cubeIdx == 0 ? 5 : cubeIdx == 1 ? 6 : -1;
                            idIdx = 2;
                        } else if (tag.equalsIgnoreCase("lighting")){
                            idChk = cubeIdx == 0 ? 7 : cubeIdx == 1 ? 8 : -1;
                            idIdx = 3;
                        } else if (tag.equalsIgnoreCase("cannon")){
                            idChk = cubeIdx == 0 ? 9 : cubeIdx == 1 ? 10 : -1;
                            idIdx = 4;
                        }

                        ArrayList<Integer> arr_cubeId = maunziBle.decodedValues.get(idIdx);
                        // 딱 1개일경우 0번째 cubeId 사용
                        if (BleManager.receivedLengths[idIdx] == 1){
                            MaunziLogger.logDebug("AB처리","if "+tag+"큐브:"+tag2);
                            int minTagNum = Integer.parseInt(tag2);
                            for (int k = 0; k < BlockCodingActivity.railBlocks.size(); k++){
                                String minTag = BlockCodingActivity.railBlocks.get(k).getTag().toString();
                                // 이름이 같고 num이 더 작고
                                if (tag.equalsIgnoreCase(minTag.split("_")[0]) &&
                                        minTagNum > Integer.parseInt(minTag.split("_")[1]) &&
                                        BlockCodingActivity.railBlocks.get(k).blocks.size() > 0){
                                    minTagNum = Integer.parseInt(minTag.split("_")[1]);
                                }
                            }

                            MaunziLogger.logDebug("AB처리",minTagNum+", "+tag2);
                            if (minTagNum == Integer.parseInt(tag2)){
                                cubeId = maunziBle.decodedValues.get(idIdx).get(0);
                                MaunziLogger.logDebug("AB처리","minTagNum체크 true" + cubeId);
                            }

                        } else {
                            MaunziLogger.logDebug("AB처리","else "+tag+"큐브:"+tag2);

                            // Otherwise the block takes the id equal to idChk if the device
                            // reported it. With no cube of this type reported, the list is empty
                            // and cubeId stays -1.
                            for(int j2=0; j2 < arr_cubeId.size(); j2++){
                                MaunziLogger.logInfo(String.format("idChk:%d, arr_cubeId.get(j):%d", idChk, arr_cubeId.get(j2)));

                                if (idChk == arr_cubeId.get(j2)){
                                    cubeId = arr_cubeId.get(j2);
                                }
                            }
                        }

                        if (cubeId < 1){
                            continue;
                        }

                        // 현재 선택된 큐브(cubeId)
                        if (cubeId > 0){
                            String cubeIdTag = BlockCodingActivity.boardLayout.getChildAt(j).getTag().toString() + "/" + cubeId;
                            boolean isNew = true;
                            for (int k = 0; k < selectedCubes.size(); k++){
                                if (selectedCubes.get(k).equalsIgnoreCase(cubeIdTag)) {
                                    isNew = false;
                                }
                            }
                            if (isNew) {
                                selectedCubes.add(cubeIdTag);
                            }

                        }

                        String cubeVal = getCubeValue(tag, blockView);
                        MaunziLogger.logInfo("블럭 값:"+cubeVal+", tag:"+tag+", cubeId:"+cubeId);
                        int secLength = getSecLength(tag);

                        // Fields are code, column, cubeId, width in block cells, then the value
                        // fields. For example, "11/2/1/1/30/226" is a one-cell motor block in
                        // column 2 on cube 1.
                        String sendVal = getCubeCode(tag)+"/"+pointX+"/"+cubeId+"/"+(blockView.getWidth()/blockWidth)+"/"+cubeVal;
                        sendList.add(sendVal);
                        // For example, a motor block and a lighting block give sequenceCnt 7 + 9 =
                        // 16.
                        sequenceCnt += secLength;
                    }
                }
            }
        }

        // set noti
        BlockCodingActivity.warnShown[1] = false;
        final Activity instance = BlockCodingActivity.instance;
        // No block matched a connected cube, so a warning is shown, the app bar is hidden and
        // nothing is sent.
        if (sendList.size() <= 0){
            BlockCodingActivity.warnShown[1] = true;
            BlockCodingActivity.showWarnAlert(R.drawable.icon_warn, instance.getResources().getString(R.string.warn_msg4_title), instance.getResources().getString(R.string.warn_msg4_content), ContextCompat.getColor(instance, R.color.alert_warn), true, "", "", instance.getResources().getString(R.string.confirm), 4, 4, 0);
            BlockCodingActivity.setAppBarVisibility(View.INVISIBLE);
            return false;
        } else {
            BlockCodingActivity.warnShown[1] = false;
            // The total length is stored before any packet is built. Each packet carries its
            // position i in sendList.
            PacketBuilder.sequenceId = sequenceCnt;
            for (int i = 0; i < sendList.size(); i++){
                MaunziLogger.logInfo("sendList" + i +":" + sendList.get(i));
                String[] fields = sendList.get(i).split("/");
                // Only lighting values have four fields, so only lighting blocks reach eight
                // fields and use buildPacketExt; the others have six.
                if (fields.length==8){
                    maunziBle.sendData(PacketBuilder.buildPacketExt("21", fields[0], i, Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), Integer.parseInt(fields[6]), Integer.parseInt(fields[7])));
                } else {
                    maunziBle.sendData(PacketBuilder.buildPacket("21", fields[0], i, Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5])));
                }

                // A 50 ms pause between sends, taken on the UI thread that runs the click handler.
                try {Thread.sleep(50);} catch (Exception e){MaunziLogger.logErrorWithTag("",e.getMessage());}
            }

            return true;
        }

    }
    // Connect device
    public void connectDevice(String deviceAddress, String where){
        // "where" appears only in the log. Removing the runnable before reposting makes calls
        // within 10 ms collapse into one connect to the last address given.
        MaunziLogger.logInfo("connectWindow where:"+where+", deviceAddress:"+deviceAddress);
        this.deviceAddress = deviceAddress;
        if (connectRunnable != null){
            handler.removeCallbacks(connectRunnable);
        }
        handler.postDelayed(connectRunnable,10);
    }

    // Finish Ble view
    public void finishBleView(boolean actionBarCheck){
        MaunziLogger.logInfo("bleViewFinish:"+actionBarCheck);
        // Stop scanning
        maunziBle.stopScan();
        // Disconnects even when no connection was made.
        maunziBle.disconnect(78);
        // Remove callbacks from Scan Handler
        if (scanWinHandler != null) {
            scanWinHandler.removeCallbacks(scanWinTimeout);
        }

        // Remove callbacks from connect handler
        if (handler != null) {
            handler.removeCallbacks(connectRunnable);
        }

        if (connectTimeoutHandler !=null){
            connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
        }
        if (cubeListHandler != null){
            cubeListHandler.removeCallbacks(cubeListRunnable);
        }

        cancelScanTimer();
        powerImageHelper.stopTimer();

        // Set app state
        BlockCodingActivity.playState = 2;

        BlockCodingActivity.resetPlayback("2");

        // Hide bluetooth view
        this.setVisibility(View.INVISIBLE);

        // Set app bar visibility
        if (actionBarCheck){
            BlockCodingActivity.actionBar.show();
        } else {
            BlockCodingActivity.actionBar.hide();
        }
    }

    public void setMaunziBle(BleManager maunziBle){
        this.maunziBle = maunziBle;
    }

    /**
     * The order here has no effect, since the list is only checked with contains.
     */
    public void initSupportedTypes() {
        supportedTypes = new ArrayList<>();
        supportedTypes.add("motor");
        supportedTypes.add("lighting");
        supportedTypes.add("cannon");
        supportedTypes.add("angle");
        supportedTypes.add("rotation");
    }

    public void startBluetooth(int type){

        // BleView setup
        MaunziLogger.logInfo("startBluetooth:"+type);
        // The counters and the seen-device map are reset so a new pass counts from zero.
        scanWinCnt = 0;
        scanActive = true;

        connectMode = type;

        if (deviceNames !=null){
            deviceNames.clear();
        }
        else {
            deviceNames = new HashMap<>();
        }

        if (!(this.getVisibility() == View.VISIBLE)) {
            this.setVisibility(View.VISIBLE);
        }

        powerImageHelper.startTimer();
        ((LinearLayout) findViewById(R.id.lay_connect_bluetooth_ing)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.lay_connected_bluetoothe_cubes)).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.btn_bluetooth_connecting_cancel)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_bluetooth_reconnect)).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.btn_connect_bluetooth_confirm)).setVisibility(View.INVISIBLE);

        // With a connection already open, no scan runs and the cube list is requested straight
        // away.
        if (!BleManager.connected){
            MaunziLogger.logInfo("bluetoothView 스캔ㄱㄱ");


            // Init callbacks
            deviceInfoCallback = new DeviceInfoCallback();
            maunziBle.setConnectionFinishedListener(deviceInfoCallback);
            disconnectCallback = new DisconnectCallback();
            maunziBle.setDisconnectListener(disconnectCallback);

            // Start Ble scanner
            maunziBle.startScan(scanCallback);
            startScanTimer();

            // Start scan handler
            if(scanWinHandler == null) {
                scanWinHandler = new Handler();
            }

            // The 10 s scan timeout. The scan callback, the scan timer and finishBleView remove it
            // when a decision comes earlier.
            scanWinHandler.postDelayed(scanWinTimeout, 10000);

        } else {
            getCubeList();
        }
    }

    Timer scanTimer;
    /**
     * Polls every 100 ms on a Timer thread. elapsedMs is checked before it is increased, so the
     * check first passes at the tick 4.2 s after start. If exactly one device has been counted,
     * which happens only in mode 1, the task connects, cancels the 10 s timeout, stops the scan
     * and cancels itself.
     */
    public void startScanTimer(){
        cancelScanTimer();
        elapsedMs = 0;
        final int ONE_SEC = 1000;
        final int FOUR_SEC = ONE_SEC * 4;

        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (elapsedMs > FOUR_SEC && scanWinCnt == 1){
                    connectDevice(deviceAddress,"startScanChk");
                    if (scanWinHandler != null) {
                        scanWinHandler.removeCallbacks(scanWinTimeout);
                    }
                    maunziBle.stopScanQuietly(scanCallback);
                    cancelScanTimer();
                }
                elapsedMs += 100;
            }
        }, 100, 100);

    }

    /**
     * Cancels and clears the timer, and does nothing when no timer is running.
     */
    public void cancelScanTimer(){
        if (scanTimer != null){
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
    }
}
