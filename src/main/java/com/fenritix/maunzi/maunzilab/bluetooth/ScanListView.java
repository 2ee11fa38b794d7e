/*
 * A panel that scans for Bluetooth LE devices through BleManager and lists in a grid those named
 * "MAUNZI" or starting with "MZ", ignoring case. It then connects to the device at selectedIndex.
 * setMaunziBle has to be called before startScanList, restartScan or connectSelected, because they
 * use maunziBle directly. startScanList registers the connect and disconnect listeners, resets the
 * list and adapter, and starts the scan; ScanCallback appends each new MAC once. Two Handlers
 * drive delayed work: one shows the empty-list layout after scanTimeout, and the other is the
 * connect watchdog that connectSelected arms and finishScan cancels.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilab.util.BleManager;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import ble.scan.window.list.adapter.WindowListAdapter;
import ble.scan.window.list.model.WindowItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanListView extends RelativeLayout implements  View.OnClickListener{
    /**
     * -1 means nothing is chosen; connectSelected accepts only 0 to devices.size() - 1.
     */
    public int selectedIndex = -1;

    Button useButton, refreshButton;
    Button refreshCenterButton, backButton;
    Button connectButton;
    Button disconnectButton;

    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    WindowListAdapter adapter;
    ArrayList<WindowItem> devices;

    BleManager maunziBle;
    RelativeLayout noneWindowLayout, scanListLayout;
    TextView selectedWindowText;
    ProgressDialog progressDialog;
    Handler handler, timeoutHandler;
    private Context context;
    boolean connectTimedOut;
    /**
     * Delay in milliseconds before noneWindowChecker decides whether any device was found.
     */
    int scanTimeout = 5000;
    boolean scanning;

    ScanCallback scanCallback;
    /**
     * MAC address to name, used so repeated scan results for the same MAC add only one list entry.
     */
    HashMap<String, String> deviceNames;

    /**
     * Set once the grid reaches 4 columns, so later results don't replace the layout manager
     * again.
     */
    boolean gridFixed = false;

    public ScanListView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Shows the empty-list layout if no device has been added by the time it runs.
     */
    private final Runnable noneWindowChecker = new Runnable() {
        @Override
        public void run() {
            MaunziLogger.logInfo("scanChkRun");
            setNoneWindowVisible(devices.size() > 0  ? false : true);
        }
    };

    void initViews(Context context) {
        this.context = context;

        // The layout must be inflated before any findViewById below can find its views.
        inflate(context, R.layout.view_scan_list, this);
        MaunziLogger.logInfo("ScanListView init");

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("wating...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Horizontal);

        // These callback fields are declared further down; startScanList registers them with
        // BleManager.
        connectCallback = new ConnectCallback();
        disconnectCallback = new DisconnectCallback();
        selectedWindowText = (TextView) findViewById(R.id.sel_win);
        selectedWindowText.setText("");

        scanCallback = new ScanCallback();
        devices = new ArrayList<>();
        recyclerView = ((RecyclerView) findViewById(R.id.list_window));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        scanListLayout = (RelativeLayout) findViewById(R.id.rel_scanlist);
        noneWindowLayout = (RelativeLayout) findViewById(R.id.rel_none_window);

        setNoneWindowVisible(false);
        layoutManager = new GridLayoutManager(this.context, 1);

        recyclerView.setLayoutManager(layoutManager);
        // adapter is still null here; the list gets a real adapter only in restartScan or
        // startScanList.
        recyclerView.setAdapter(adapter);

        connectButton = (Button) findViewById(R.id.btn_connect);
        disconnectButton = (Button) findViewById(R.id.btn_disconnect);

        refreshButton = ((Button) findViewById(R.id.btn_refresh));
        useButton = ((Button) findViewById(R.id.btn_use));
        refreshCenterButton = ((Button) findViewById(R.id.btn_refresh_center));
        backButton = (Button) findViewById(R.id.btn_back);

        refreshButton.setOnClickListener(this);
        useButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);

        refreshCenterButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        findViewById(R.id.btn_bon_ble).setOnClickListener(this);

        deviceNames = new HashMap<>();
    }

    /**
     * Blocks the calling thread for 200 ms, then rebuilds the adapter over the cleared list.
     * Unlike startScanList, it doesn't re-register listeners or set scanning. The progress dialog
     * stays up until the first matching result arrives or a connection finishes.
     */
    public void restartScan() {
        setNoneWindowVisible(false);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        devices.clear();
        deviceNames.clear();
        gridFixed = false;
        adapter = new WindowListAdapter(devices, BlockCodingActivity.instance, this);
        recyclerView.setAdapter(adapter);
        selectedWindowText.setText("");

        postNoneWindowCheck();
        progressDialog.show();
        maunziBle.startScan(scanCallback);
    }

    /**
     * Each call drops any pending check and starts the wait again. For example, calls at 0 s and
     * at 3 s give one check at 8 s. The Handler is created on first use and bound to the calling
     * thread's Looper.
     */
    public void postNoneWindowCheck() {
        setNoneWindowVisible(false);
        if (handler == null)
            handler = new Handler();
        else
            handler.removeCallbacks(noneWindowChecker);

        //scanTimeout 후 윈도우 없음 상태 체크
        handler.postDelayed(noneWindowChecker, scanTimeout);
    }


    /**
     * Watchdog for connectSelected: after connectTimeout, if BleManager still reports no
     * connection, it hides the dialog and shows layer 8.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectTimedOut = true;

            if(!BleManager.connected) {
                progressDialog.hide();
                BlockCodingActivity.setVisibleLayView(8);
            }
        }
    };

    private int connectTimeout = 5000;

    public void connectSelected() {

        // With two devices, an index of 2 or -1 shows a toast and returns before any timer or
        // connect call.
        if(devices.size() <= selectedIndex || selectedIndex < 0) {
            Toast.makeText(context, "\uc120\ud0dd\ub41c \uc708\ub3c4\uc6b0 \uc5c6\uc74c", Toast.LENGTH_SHORT).show();
            return;
        }

        //검색 선택을 위해 watchdog 타이머 가동
        if (timeoutHandler == null)
            timeoutHandler = new Handler();
        else
            timeoutHandler.removeCallbacks(timeoutRunnable);


        // Any earlier watchdog was removed above, so only one is pending and it measures from this
        // connect attempt.
        timeoutHandler.postDelayed(timeoutRunnable, connectTimeout);

        // The scan is stopped before connecting, so no new results change the list during the
        // attempt.
        maunziBle.stopScanQuietly(scanCallback);
        maunziBle.connect(devices.get(selectedIndex).getAddress());
        progressDialog.show();
    }

    public void disconnectDevice() {
        maunziBle.disconnect(1);
    }

    public void finishScan(boolean backPressed) {
        MaunziLogger.logInfo("finishScanList");

        // Both pending runnables are cancelled so that neither fires after the panel is hidden.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);

        if (handler != null)
            handler.removeCallbacks(noneWindowChecker);

        // Back shows the action bar again; a finish after a successful connect keeps it hidden.
        if(backPressed)
            BlockCodingActivity.actionBar.show();
        else
            BlockCodingActivity.actionBar.hide();

        setVisibility(View.GONE);
        maunziBle.stopScan();
    }

    public void startScanList() {
        MaunziLogger.logInfo("startScanList maunziBle:"  + maunziBle);
        BlockCodingActivity.actionBar.hide();

        setVisibility(View.VISIBLE);
        // ConnectCallback acts only while this flag is true and clears it on the first result it
        // handles.
        scanning = true;
        useButton.setEnabled(true);
        refreshButton.setEnabled(true);

        // The listeners are registered again on every open, so this panel receives the connection
        // results.
        maunziBle.setConnectionFinishedListener(connectCallback);
        maunziBle.setDisconnectListener(disconnectCallback);

        if (devices == null)
            devices = new ArrayList<>();
        else
            devices.clear();

        gridFixed = false;
        adapter = new WindowListAdapter(devices, BlockCodingActivity.instance, this);
        recyclerView.setAdapter(adapter);

        if(deviceNames == null)
            deviceNames = new HashMap<>();
        else
            deviceNames.clear();

        postNoneWindowCheck();

        maunziBle.startScan(scanCallback);
    }


    /**
     * Adds each matching device once and resizes the grid to fit: the 1st, 2nd and 3rd devices
     * give 1, 2 and 3 columns, the 4th switches to 4 columns and sets gridFixed, and later devices
     * keep 4.
     */
    private class ScanCallback implements BleManager.ScanResultListener {
        @Override
        public void onScanResult(com.polidea.rxandroidble2.scan.ScanResult result) {
            // A result whose device name is null is dropped before it is recorded, so it can't be
            // matched or listed.
            if (result.getBleDevice().getName() == null)
                return;

            String name = result.getBleDevice().getName();
            String mac  = result.getBleDevice().getMacAddress();
            MaunziLogger.logInfo("\uac80\uc0c9\ub41c \ub514\ubc14\uc774\uc2a4:" + name);

            // regionMatches compares the first two characters ignoring case, so "mz01" matches; a
            // name shorter than two characters doesn't.
            if(name.equalsIgnoreCase("MAUNZI") || name.regionMatches(true, 0, "MZ", 0, 2)) {
                if (deviceNames.get(mac) != null)
                    return;

                deviceNames.put(mac, name);
                // The first matching device hides the progress dialog shown by restartScan or
                // connectSelected.
                progressDialog.hide();
                if (devices == null)
                    return;

                WindowItem device = new WindowItem();
                device.setAddress(mac);
                device.setName(name);
                devices.add(device);

                if(devices.size() < 4) {
                    gridFixed = false;
                    layoutManager = new GridLayoutManager(context, devices.size());
                    recyclerView.setLayoutManager(layoutManager);
                }
                else if(!gridFixed) {
                    gridFixed = true;
                    layoutManager = new GridLayoutManager(context, 4);
                    recyclerView.setLayoutManager(layoutManager);
                }

                adapter.refresh();
                setNoneWindowVisible(false);
            }
        }
    }

    private ConnectCallback connectCallback;
    private DisconnectCallback disconnectCallback;

    private class ConnectCallback implements BleManager.ConnectionFinishedListener {

        @Override
        public void onConnectionFinished() {
            // Handles only the first result after startScanList. On failure it shows layer 9. On
            // success it may save the device under "last_window" in the default preferences,
            // starts bluetoothView and closes the panel.
            MaunziLogger.logInfo("ScanListView \ucf5c\ubc31\uc774 \ub4e4\uc5b4\uc634" + BleManager.connected + ", " + scanning);
            if (!scanning) {
                MaunziLogger.logInfo("ScanListView \ucf5c\ubc31 \ub9ac\ud134:" + BleManager.connected + ", " + scanning);
                return;
            }

            scanning = false;
            progressDialog.hide();
            useButton.setEnabled(true);
            refreshButton.setEnabled(true);


            if(BleManager.connected) {
                // 최종적으로 접속 OK *********
                MaunziLogger.logInfo("last_window \uc800\uc7a5:" + devices.get(selectedIndex).getName() + "/" + devices.get(selectedIndex).getAddress());
                // "MAUNZI" is saved in full. Other names are cut to 13 characters, so
                // "MZ-ABCDEFGHIJKL" is saved as "MZ-ABCDEFGHIJ/" plus the address. Names shorter
                // than 13 characters are not saved.
                if(devices.get(selectedIndex).getName().equalsIgnoreCase("MAUNZI")) {
                    SharedPreferences.Editor editor = BlockCodingActivity.instance.getDefaultPrefs().edit();
                    editor.putString(
                                    "last_window",
                                    devices.get(selectedIndex).getName() + "/" + devices.get(selectedIndex).getAddress())
                            .apply();
                }
                else if(devices.get(selectedIndex).getName().length() >= 13){
                    SharedPreferences.Editor editor = BlockCodingActivity.instance.getDefaultPrefs().edit();
                    editor.putString(
                                    "last_window",
                                    devices.get(selectedIndex).getName().substring(0, 13) + "/" + devices.get(selectedIndex).getAddress())
                            .apply();
                }

                // finishScan(false) runs after startBluetooth and keeps the action bar hidden.
                BlockCodingActivity.bluetoothView.startBluetooth(0);
                finishScan(false);
            }
            else

                BlockCodingActivity.setVisibleLayView(9);

        }
    }


    private class DisconnectCallback implements BleManager.DisconnectListener {

        @Override
        public void onDisconnect() {
            // Any disconnect reported by BleManager shows layer 0, whether or not the panel is
            // visible.
            BlockCodingActivity.setVisibleLayView(0);
            MaunziLogger.logInfo("ScanListView callbackOnDisconnect");
        }
    }


    public void setMaunziBle(BleManager maunziBle) {
        this.maunziBle = maunziBle;
    }

    /**
     * The scan list and the empty-list layout are always toggled together, so exactly one of them
     * is shown.
     */
    public void setNoneWindowVisible(boolean isVisible) {
        if(isVisible) {                             // 윈도우 없는상태 보여줌
            scanListLayout.setVisibility(View.GONE);
            noneWindowLayout.setVisibility(View.VISIBLE);
        }
        else {                                      // 윈도우 없는상태 안보임
            scanListLayout.setVisibility(View.VISIBLE);
            noneWindowLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Both refresh buttons restart the scan, and both "use" and "connect" run the same guarded
        // connectSelected.
        switch(view.getId()) {
            case R.id.btn_refresh:
            case R.id.btn_refresh_center:
                restartScan(); break;
            case R.id.btn_use:
            case R.id.btn_connect:
                connectSelected(); break;

            case R.id.btn_disconnect:disconnectDevice(); break;
            case R.id.btn_back: finishScan(true); break;
            default: break;
        }
    }
}
