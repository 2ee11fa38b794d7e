/*
 * Drives one Bluetooth LE link through RxAndroidBle: it scans for devices, connects by address,
 * finds the notify and write characteristics by UUID, subscribes to notifications and writes
 * hex-encoded commands. Connection state, flags and listeners are static and shared by every
 * instance, while the decoded value lists belong to each instance. connect wraps the link in
 * ReplayingShare, so the discovery, notification and write chains all reuse one connection.
 * Emitting on connectionStateSubject or calling disconnect ends that connection. Incoming bytes
 * become hex text that is parsed into per-slot value lists, and dataReady is set once all five
 * slots have arrived.
 */
package com.fenritix.maunzi.maunzilab.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.UUID;

public class BleManager  {

	/**
	 * Emitting any value here ends every connection observable built by
	 * prepareConnectionObservable through its takeUntil; triggerDisconnect is the only emitter.
	 */
	private static final PublishSubject<Boolean> connectionStateSubject = PublishSubject.create();
	private static Disposable sessionSubscription;

	public static BluetoothAdapter btAdapter;
	public static RxBleClient rxBleClient;
	private static RxBleDevice bleDevice;
	/**
	 * Shared connection from prepareConnectionObservable; disconnect sets it to null, and sendData
	 * does not write while it is null.
	 */
	private static Observable<RxBleConnection> connectionObservable;
	private static Disposable scanDisposable;
	private static Disposable stateDisposable;
	static Disposable connectionDisposable;
	private Disposable notifyDisposable;
	private static final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Set true on a CONNECTED state or when setup finishes, and false on DISCONNECTED or a
	 * connection failure; connect, sendData, enableNotifications and disconnect all branch on it.
	 */
	public static boolean connected = false;

	public static DisconnectListener disconnectListener;
	public static BluetoothGattCharacteristic notifyCharacteristic;
	public static BluetoothGattCharacteristic writeCharacteristic;

	private static ScanResultListener scanCallback;
	private static ScanFailureListener scanFailureListener;
	private static ConnectionFinishedListener connectionFinishedListener;


	/**
	 * One flag per packet slot: slots 0 and 3 come from a "201" packet, 1 from "205", 2 from "209"
	 * and 4 from "211"; dataReady needs all five to be true.
	 */
	public static boolean[] receivedFlags = {false, false, false, false, false};
	/**
	 * Counts every non-empty notification, whether or not it parses; dataReady is only considered
	 * once this exceeds three.
	 */
	public static int receiveCount = 0;
	public static int[] receivedLengths = {0, 0, 0, 0, 0, 0, 0, 0};
	public static boolean dataReady = false;


	public ArrayList<ArrayList> bufferA, bufferB, bufferC, bufferD, bufferE;
	public ArrayList<ArrayList<Integer>>decodedValues;


	// service UUID; the value itself is not kept
	static {
		UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	}
	private final static UUID writeUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private final static UUID notifyUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");


	/**
	 * The adapter and the client go into static fields, so creating a new instance replaces them
	 * for all instances.
	 */
	public BleManager(Context context) {
		MaunziLogger.logInfo("BluetoothManagerNew");
		setBtAdapter();
		setRxBleClient(context);


		bufferA = new ArrayList<ArrayList>();
		bufferB = new ArrayList<ArrayList>();
		bufferC = new ArrayList<ArrayList>();
		bufferD = new ArrayList<ArrayList>();
		bufferE = new ArrayList<ArrayList>();

		decodedValues = new ArrayList<ArrayList<Integer>>();

		// Five empty lists per buffer, so that decodedValues.set(index) in receiveData always has
		// a slot 0–4 to replace.
		for (int i=0; i<5; i++) {
			bufferA.add(new ArrayList());
			bufferB.add(new ArrayList());
			bufferC.add(new ArrayList());
			bufferD.add(new ArrayList());
			bufferE.add(new ArrayList());
			decodedValues.add(new ArrayList());
		}
	}

	public interface ScanResultListener {
		void onScanResult(ScanResult scanResult);
	}

	public interface ConnectionFinishedListener {
		void onConnectionFinished();
	}

	public interface DisconnectListener {
		void onDisconnect();
	}

	public interface ScanFailureListener {
		void onScanFailed();
	}

	private void onNotificationReceived(byte[] bytes) {
		MaunziLogger.logInfo("onNotificationReceived:"+bytes);
		receiveData(bytes);
	}

	private void onNotificationSetupFailure(Throwable throwable) {
		MaunziLogger.logError("onNotificationSetupFailure:"+throwable.getMessage());
	}

	/**
	 * Notifies the failure listener when one is set; doFinally in scanBleDevices then runs
	 * onScanCompleted, which clears scanDisposable.
	 */
	private void onScanFailure(Throwable throwable) {
		MaunziLogger.logInfo(  "onScanFailure:"+throwable.getMessage());
		if (scanFailureListener != null) {
			scanFailureListener.onScanFailed();
		}
		if (throwable instanceof BleScanException)
		{
		}
	}

	private void onWriteFailure(Throwable throwable) {
		MaunziLogger.logInfo(  "onWriteFailure :"+throwable.getMessage());
	}

	private void onWriteSuccess() {
		MaunziLogger.logInfo(  "onWriteSuccess");
	}


	/**
	 * Builds a connection without auto-connect that stops when connectionStateSubject emits.
	 * ReplayingShare keeps one underlying connection for all subscribers and hands the latest
	 * RxBleConnection to any that subscribe later, such as sendData's firstOrError. bleDevice must
	 * already be set by setBleDevice.
	 */
	private Observable<RxBleConnection> prepareConnectionObservable() {
		MaunziLogger.logInfo("prepareConnectionObservable");
		return bleDevice.establishConnection(false)
				.takeUntil(connectionStateSubject)
				.compose(ReplayingShare.instance());
	}


	private void receiveData(byte[] values) {
		MaunziLogger.logInfo("receiveData "+values);

		if (values == null || values.length == 0) {
			return;
		}

		// BigInteger reads the bytes as a signed big-endian number, so a leading zero digit is
		// dropped, and a first byte of 0x80 or more gives text starting with "-", which matches no
		// case below. For example, bytes 20 50 20 A0 B0 give "205020a0b0".
		String hexString = new BigInteger(values).toString(16);
		MaunziLogger.logDebug("BluetoothLog", "SUB : " + hexString);

		receiveCount++;
		MaunziLogger.logInfo("받아온 hexText 값:"+ hexString);

		// the first three hex digits select the packet type, the next two give the value count
		String fragment = hexString.length() >= 3 ? hexString.substring(0, 3) : "";
		// Example "201010a00010b0": the length "01" at 3 gives [0x0a] from 5..7, the two digits at
		// 7..9 are skipped, and the length "01" at 9 gives [0x0b] from 11..13, filling slots 0 and
		// 3.
		switch (fragment) {
			case "201": {
				int firstLength = parseLengthField(hexString, 3);
				if (firstLength < 0 || hexString.length() < 5+firstLength*2) {
					MaunziLogger.logError("receiveData malformed packet:"+hexString);
					break;
				}
				// Slot 0 is recorded before the second block is checked, so a packet whose second
				// block is malformed still keeps its first.
				receivedFlags[0] = true;
				receivedLengths[0] = firstLength;
				decodedValues.set(0, parseHexValues(receivedLengths[0], hexString.substring(5, 5+receivedLengths[0]*2)));

				// a second block follows in the same packet
				int secondLength = parseLengthField(hexString, 7+receivedLengths[0]*2);
				if (secondLength < 0 || hexString.length() < 9+receivedLengths[0]*2+secondLength*2) {
					MaunziLogger.logError("receiveData malformed packet:"+hexString);
					break;
				}
				receivedFlags[3] = true;
				receivedLengths[3] = secondLength;
				decodedValues.set(3, parseHexValues(receivedLengths[3], hexString.substring(9+receivedLengths[0]*2, 9+receivedLengths[0]*2+receivedLengths[3]*2)));

				break;
			}
			case "205":
				storeSingleBlock(hexString, 1);
				break;
			case "209":
				storeSingleBlock(hexString, 2);
				break;
			case "211":
				storeSingleBlock(hexString, 4);
				break;

		}

		// The flags stay set across packets in this class, so any later packet can complete the
		// set once more than three packets have been counted.
		if (receiveCount>3) {
			boolean flagAll = true;
			for (boolean flag : receivedFlags) {
				if (!flag) {
					flagAll = false;
					break;
				}
			}
			if (flagAll) {
				dataReady = true;
			}
		}
	}


	/**
	 * Parses a one-block packet: two decimal length digits at 3–4, then that many two-digit hex
	 * values from 5. For example, "205020a0b0" gives length 2 and [10, 11]. A malformed packet is
	 * logged and leaves the slot untouched.
	 */
	private void storeSingleBlock(String hexString, int index) {
		int length = parseLengthField(hexString, 3);
		if (length < 0 || hexString.length() < 5+length*2) {
			MaunziLogger.logError("receiveData malformed packet:"+hexString);
			return;
		}
		receivedFlags[index] = true;
		receivedLengths[index] = length;
		decodedValues.set(index, parseHexValues(receivedLengths[index], hexString.substring(5, 5+receivedLengths[index]*2)));
	}

	// reads the two decimal digits at start, or returns -1 when they are missing or not digits
	private static int parseLengthField(String hexString, int start) {
		if (start < 0 || hexString.length() < start + 2) {
			return -1;
		}
		char high = hexString.charAt(start);
		char low = hexString.charAt(start + 1);
		if (high < '0' || high > '9' || low < '0' || low > '9') {
			return -1;
		}
		// The digits are read as decimal even though the text is hex, so "12" means 12 and not 18,
		// and a hex letter there fails the check above.
		return (high - '0') * 10 + (low - '0');
	}


	/**
	 * Uses low-latency mode, reports every match and applies an empty filter, so every advertising
	 * device reaches scanCallback on the main thread. doFinally runs onScanCompleted after
	 * completion, error or dispose. scanCallback must be set first, as startScan does.
	 */
	private void scanBleDevices() {
		MaunziLogger.logInfo("scanBleDevices");
		ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
		settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		scanDisposable = rxBleClient.scanBleDevices(
				settingsBuilder.build()
				,new ScanFilter.Builder().build()
		)
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally(() -> this.onScanCompleted())
				.subscribe(scanCallback::onScanResult, throwable -> this.onScanFailure(throwable));
	}


	/**
	 * Clearing scanDisposable here is what makes isScanning return false after stopScan or a
	 * failed scan.
	 */
	private void onScanCompleted() {
		MaunziLogger.logInfo("dispose ");
		scanDisposable = null;
		if(sessionSubscription!=null)sessionSubscription.dispose();
		onReset();
	}

	/**
	 * Ends the link by firing the takeUntil in prepareConnectionObservable instead of disposing
	 * each subscriber.
	 */
	private void triggerDisconnect() {
		MaunziLogger.logInfo("triggerDisconnect");
		connectionStateSubject.onNext(true);
	}

	private void onReset() {
	}

	/**
	 * Turns each pair of hex digits into one byte, so "0A1f" gives {0x0A, 0x1F}. The input needs
	 * an even length, because an odd one makes charAt(i+1) throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
		MaunziLogger.logInfo("hexStringToByteArray");
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}

		return data;
	}

	private boolean isScanning() {
		MaunziLogger.logInfo("isScanning");
		return scanDisposable != null;
	}

	/**
	 * Receives the notify characteristic found after discovery and takes the write characteristic
	 * from the same service.
	 */
	private void onConnected(BluetoothGattCharacteristic characteristic) {
		setCharacteristics(characteristic.getService());
		MaunziLogger.logInfo("Hey, connection has been established! " + characteristic.getService().getUuid());
		onConnectionFinished();
	}


	private void onWriteResult(byte[] ba) {
		onWriteSuccess();
	}

	/**
	 * disconnectListener is called without a null check, so it must be set before connecting; the
	 * same holds in onConnectionFailure.
	 */
	private void onConnectionStateChanged(RxBleConnection.RxBleConnectionState state) {
		MaunziLogger.logInfo("observeConnectionStateChanges:"+state.name());
		switch (state) {
			case DISCONNECTED:
				connected = false;
				disconnectListener.onDisconnect();
				break;
			case CONNECTED:
				connected = true;
				break;
			default:
				break;
		}
	}

	private void onConnectionFailure(Throwable throwable) {
		MaunziLogger.logInfo("onConnectionFailure:"+throwable.getMessage());
		connected = false;
		disconnectListener.onDisconnect();
	}

	/**
	 * Marks the link as up before enableNotifications, which does nothing unless connected is
	 * true; connectionFinishedListener must also be set.
	 */
	private void onConnectionFinished() {
		MaunziLogger.logInfo("onConnectionFinished");
		connected = true;
		enableNotifications();
		connectionFinishedListener.onConnectionFinished();
	}




	/**
	 * Needs rxBleClient and both listeners. A fresh device and connection observable are built on
	 * every call. If a link is already up, this call only disconnects (source 8) and the caller
	 * must call connect again.
	 */
	public void connect(String _deviceAddr) {
		MaunziLogger.logInfo("pleaseConnect deviceAddr:"+_deviceAddr +", bleDevice:"+bleDevice);

		setBleDevice(_deviceAddr);

		if (rxBleClient == null) {
			MaunziLogger.logInfo("pleaseConnect rxBleClient가 널");
		} else if (bleDevice == null) {
			MaunziLogger.logInfo("pleaseConnect bleDevice가 널");
		} else {
			 connectionObservable = prepareConnectionObservable();

			if(connected) {
				disconnect(8);
			} else {
				// Discovery and the notify-characteristic lookup run once per connection; the
				// result goes to onConnected on the main thread, and a lookup failure or a dropped
				// link goes to onConnectionFailure.
				connectionDisposable = connectionObservable
						.flatMapSingle(RxBleConnection::discoverServices)
						.flatMapSingle(services -> services.getCharacteristic(notifyUuid))
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(

								characteristic -> onConnected(characteristic),
								throwable -> this.onConnectionFailure(throwable),
								() -> this.onConnectionFinished()
						);

				disposables.add(connectionDisposable);
			}


		}

	}

	/**
	 * The source number is only logged. Disposing the connect subscription, clearing the composite
	 * (which holds the notification and write subscriptions) and emitting on the subject each
	 * release the shared connection; the subject fires only while connected is true.
	 */
	public void disconnect(int _source) {

		MaunziLogger.logInfo("pleaseDisconnect:"+_source);
		if(connectionDisposable != null) {
			MaunziLogger.logInfo("connectionDisposable.dispose\u3131\u3131\u3131\u3131");
			try {
				connectionDisposable.dispose();
			} catch (Exception e) {
				MaunziLogger.logException(e);
			}

		}

		bleDevice = null;
		connectionObservable = null;

		if(connected){
			MaunziLogger.logInfo("triggerDisconnect\u3131\u3131\u3131");
			triggerDisconnect();
		}

		MaunziLogger.logInfo("compositeDisposable clear\u3131\u3131\u3131");
		// clear disposes and removes everything that was added but leaves the composite usable, so
		// the next connect can add to it again.
		disposables.clear();
	}

	/**
	 * _data is hex text converted by hexStringToByteArray. Nothing is written unless connected is
	 * true and a connection observable exists. writeCharacteristic must already be set, since the
	 * first log line reads it. firstOrError takes the replayed connection, so each write reuses
	 * the current link.
	 */
	public void sendData(String _data) {
		MaunziLogger.logInfo("sendDataWrite uuid:"+writeCharacteristic.getUuid()+", isConnect:"+connected+", connectionObservable:"+connectionObservable);
		if(connected&&connectionObservable!=null) {

			byte[] ba = hexStringToByteArray(_data);
			Disposable writeDisposable = connectionObservable
					.firstOrError()
					.flatMap(ble -> ble.writeCharacteristic(writeCharacteristic, ba))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> onWriteResult(result),
							throwable -> this.onWriteFailure(throwable)

					);

			disposables.add(writeDisposable);
		}
	}

	@SuppressLint("CheckResult")
	public void setBleDevice(String address) {
		MaunziLogger.logInfo("setBleDevice");
		// rxBleClient must already exist, which the constructor ensures.
		bleDevice = rxBleClient.getBleDevice(address);

		// one watch at a time, so each state change reaches the listener once
		if (stateDisposable != null) stateDisposable.dispose();
		stateDisposable = bleDevice.observeConnectionStateChanges()
				.subscribe(
						state -> onConnectionStateChanged(state),
						throwable -> MaunziLogger.logError("observeConnectionStateChanges "+throwable.getMessage())
				);
	}

	/**
	 * Returns false when the device reports no Bluetooth adapter; isBluetoothEnabled then also
	 * answers false.
	 */
	public boolean setBtAdapter() {
		MaunziLogger.logInfo("setBtAdapter");
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			MaunziLogger.logInfo("setBtAdapter btAdapter널");
			return false;
		} else {
			return true;
		}
	}

	public void setConnectionFinishedListener(ConnectionFinishedListener listener) {
		connectionFinishedListener = listener;
	}

	public void setDisconnectListener(DisconnectListener listener) {
		disconnectListener = listener;
	}

	/**
	 * Walks every characteristic of the service and keeps the last match for each UUID; the final
	 * log reads both fields, so the service must offer both.
	 */
	public void setCharacteristics(BluetoothGattService service) {

		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			MaunziLogger.logInfo("setCharacteristic characteristic:"+characteristic.getUuid());
			if (uuidEquals(characteristic.getUuid(), notifyUuid)) {
				notifyCharacteristic = characteristic;
			} else if (uuidEquals(characteristic.getUuid(), writeUuid)) {
				writeCharacteristic = characteristic;
			} else {
				MaunziLogger.logInfo("setCharacteristic uuid pass:"+characteristic.getUuid());
			}
		}
		MaunziLogger.logInfo("setCharacteristic characteristicRx:"+notifyCharacteristic.getUuid()+", "+writeCharacteristic.getUuid());
	}

	/**
	 * setupNotification emits one Observable per subscription, and PassThroughFunction flattens it
	 * so each notification's bytes reach onNotificationReceived. Unlike the scan, connect and
	 * write chains, there is no observeOn here.
	 */
	public void enableNotifications() {

		if (connected) {
			MaunziLogger.logInfo("setNotification:"+notifyCharacteristic.getUuid());
			notifyDisposable = connectionObservable
					.flatMap(ble -> ble.setupNotification(notifyCharacteristic))
					.doOnNext(g2 -> {})
					.flatMap(PassThroughFunction.INSTANCE)
					.subscribe(
							bs -> this.onNotificationReceived(bs),
							throwable -> this.onNotificationSetupFailure(throwable)
					);

			disposables.add(notifyDisposable);
		}
	}

	public void setRxBleClient(Context context) {
		MaunziLogger.logInfo("setRxBleClient");
		rxBleClient = RxBleClient.create(context);
	}


	/**
	 * Stops any running scan first so only one scan subscription exists, then stores the listener
	 * in a static field shared by all instances.
	 */
	public void startScan(ScanResultListener scanResultListener) {

		MaunziLogger.logInfo("startScan");
		stopScan();
		BleManager.scanCallback = scanResultListener;
		scanBleDevices();

	}

	/**
	 * Disposing triggers doFinally, which clears scanDisposable through onScanCompleted.
	 */
	public void stopScan() {
		MaunziLogger.logInfo("stopScan2 scanDisposable:"+scanDisposable);
		if (isScanning()) {
			MaunziLogger.logInfo("stopScan2\u3131\u3131\u3131\u3131\u3131");
			scanDisposable.dispose();
		}
	}

	public void stopScanQuietly(ScanResultListener scanResultListener) {
		MaunziLogger.logInfo("stopScan1");
		if (isScanning()) {
			MaunziLogger.logInfo("stopScan1 scanDisposable:"+scanDisposable);
			scanDisposable.dispose();
		}
	}

	/**
	 * Compares the string forms while ignoring case, so two UUIDs match whenever their text does.
	 */
	public boolean uuidEquals(UUID uuid1, UUID uuid2) {
		if (uuid1.toString().toUpperCase().equalsIgnoreCase(uuid2.toString().toUpperCase())) {
			return true;
		}
		return false;
	}


	public boolean isBluetoothEnabled() {
		MaunziLogger.logInfo("checkEnableBt");
		if (btAdapter != null) {
			if (btAdapter.isEnabled())
				return true;
		}
		return false;
	}

	/**
	 * Reads dataLength consecutive two-digit hex groups, each 0–255; (2, "0a0b") gives [10, 11].
	 * Callers check that the text is long enough, because a short string makes substring throw.
	 */
	public ArrayList<Integer> parseHexValues (int dataLength, String hexString) {

		ArrayList<Integer> newVal = new ArrayList<Integer>();
		int startPosition = 0;
		int endPosition = 2;

		for (int i=0; i<dataLength; i++) {
			int value = Integer.decode("0x"+hexString.substring(startPosition, endPosition));
			newVal.add(value);
			startPosition+=2;
			endPosition+=2;
		}

		return newVal;
	}




}
