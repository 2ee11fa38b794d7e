/*
 * Panel that offers to reconnect to the last Bluetooth device, read from the "last_window"
 * preference and split on '/' into a displayed name and the value passed to connect. setMaunziBle
 * must supply the BleManager before the panel is shown. showLastWindow fills in the text, arms a
 * one-shot wait flag, and registers connect and disconnect listeners on that BleManager. Pressing
 * OK starts a connection attempt and queues a 7-second timeout. ConnectListener handles the
 * reported result, and timeoutRunnable handles the case where no connection is made. dismiss hides
 * the dialog, cancels a pending timeout and hides the panel.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilab.util.BleManager;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

public class LastWindowView extends RelativeLayout implements View.OnClickListener {

    private Context context;

    // 이전에 접속했던 장치를 표시하기 위한 텍스트
    TextView lastWindowText;
    // 재접속하거나, 다른 장치를 선택한다.
    Button selectAnotherButton;
    Button okButton;
    // 접속을 기다리는 동안 표시한다.
    ProgressDialog progressDialog;

    // 이전 접속 유무를 판별하는 핸들러.
    Handler handler;
    /**
     * ConnectListener does not remove this runnable, so after a failed result it still fires,
     * unless dismiss or another click has removed it.
     */
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            if (!ble.connected) {  // 7초 내에 접속되지 않으면 접속 실패로 간주한다.
                progressDialog.hide();
                BlockCodingActivity.setVisibleLayView(1);
            }
        }
    };

    BleManager ble;
    boolean waitingForConnect;
    private ConnectListener connectListener;
    DisconnectListener disconnectListener;


    public LastWindowView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context);
    }

    void initView(Context context) {
        this.context = context;

        inflate(context, R.layout.view_last_window, this);

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("wating...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Horizontal);

        lastWindowText = findViewById(R.id.txt_last_window); // 마지막으로 접속한 기기 정보를 텍스트로 표시.
        selectAnotherButton = findViewById(R.id.btn_sel_another); // 장치 재선택
        okButton = findViewById(R.id.btn_ok); // 이전 접속한 장치 재시도
        selectAnotherButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        connectListener = new ConnectListener();
        disconnectListener = new DisconnectListener();

        // The dialog starts hidden; onClick shows it only for the OK button.
        progressDialog.hide();
    }

    // 마지막으로 접속한 장치를 표시하고 접속 콜백을 등록한다.
    public void showLastWindow() {
        // Arms the listener for one callback; ConnectListener clears it so later callbacks are
        // ignored until the view is shown again.
        waitingForConnect = true;
        progressDialog.hide();
        okButton.setEnabled(true);
        selectAnotherButton.setEnabled(true);

        String lastWindowTextStr = BlockCodingActivity.instance.getDefaultPrefs().getString("last_window", "");
        // An empty preference gives one empty element, so index 0 always exists. Index 1, read in
        // onClick, needs a stored value that contains '/'.
        String[] lastWindow = lastWindowTextStr.split("/");
        String lastWindowNameStr = lastWindow[0];

        // "MAUNZI", in any case, is shown as stored. Other names of 13 or more characters are
        // regrouped 2-3-2-2-4, so "ABCDEFGHIJKLM" becomes "AB CDE FG HI JKLM" and characters past
        // 13 are dropped. Shorter names leave the previous text unchanged.
        if(lastWindowNameStr.equalsIgnoreCase("MAUNZI")) {
            lastWindowText.setText(lastWindowNameStr);
        } else {
            if(lastWindowNameStr.length() >= 13) {
                lastWindowNameStr = lastWindowNameStr.substring(0, 2) + " " + lastWindowNameStr.substring(2, 5) + " " + lastWindowNameStr.substring(5, 7) + " " + lastWindowNameStr.substring(7, 9) + " " + lastWindowNameStr.substring(9, 13);
                lastWindowText.setText(lastWindowNameStr);
            }
        }

        MaunziLogger.logInfo("마지막 윈도우:" + BlockCodingActivity.instance.getDefaultPrefs().getString("last_window", ""));
        MaunziLogger.logInfo("txt_last_window:" + BlockCodingActivity.instance.getDefaultPrefs().getString("last_window", "").split("/")[0]);

        // The listeners are registered on every show, so BleManager reports to this panel after
        // each call.
        ble.setConnectionFinishedListener(connectListener);
        ble.setDisconnectListener(disconnectListener);
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Both buttons stay disabled until showLastWindow enables them again, so a second tap
        // cannot start another attempt.
        okButton.setEnabled(false);
        selectAnotherButton.setEnabled(false);
        // The handler is created on the first click, on the calling thread's looper. Later clicks
        // remove any pending timeout first, so at most one is queued.
        if(handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacks(timeoutRunnable);
        }

        // 재접속을 기다리고 7초가 지나도 접속되지 않으면 실패로 처리한다.
        switch(view.getId()) {
            case R.id.btn_ok:
                handler.postDelayed(timeoutRunnable, 7000L);
                progressDialog.show();

                // 마지막 윈도우 접속 시도
                ble.connect(BlockCodingActivity.instance.getDefaultPrefs().getString("last_window", "").split("/")[1]);
                break;
            case R.id.btn_sel_another: // 다른 장치 선택 클릭
                // Switches to the scan list, then hides the panel and the action bar.
                BlockCodingActivity.scanListView.startScanList();
                dismiss(false);
                break;
        }
    }

    public void setMaunziBle(BleManager bleManager) {
        ble = bleManager;
    }

    private class ConnectListener implements BleManager.ConnectionFinishedListener {
        @Override
        public void onConnectionFinished() {
            MaunziLogger.logInfo("ScanListView 콜백이 들어옴" + ble.connected + ", " + waitingForConnect);
            // Only the first callback after showLastWindow is handled; the flag is cleared right
            // after.
            if (!waitingForConnect) {
                MaunziLogger.logInfo("ScanListView 콜백 리턴:" + ble.connected + ", " + waitingForConnect);
                return;
            }
            waitingForConnect = false;
            progressDialog.hide();

            if (ble.connected) {
                // On success, dismiss also removes the pending timeout, so the failure view is not
                // shown afterwards.
                BlockCodingActivity.bluetoothView.startBluetooth(2);

                dismiss(false);
            } else {
                // On failure, layer view 2 is shown and the queued timeout stays in place.
                BlockCodingActivity.setVisibleLayView(2);
            }
        }
    }

    private class DisconnectListener implements BleManager.DisconnectListener {
        @Override
        public void onDisconnect() {
            // Every disconnect switches to layer view 3, whether or not a connection is awaited.
            BlockCodingActivity.setVisibleLayView(3);
            MaunziLogger.logInfo("LastWindowView callbackOnDisconnect");
        }
    }

    public void dismiss(boolean showActionBar) {
        if(progressDialog.isShowing()) {
            progressDialog.hide();
        }

        if(handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        // The action bar follows the argument; both callers in this class pass false.
        if(showActionBar) {
            BlockCodingActivity.actionBar.show();
        } else {
            BlockCodingActivity.actionBar.hide();
        }

        this.setVisibility(GONE);
    }
}
